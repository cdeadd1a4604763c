/*
 * Defines typed lookups of configuration values by key, where each one-argument form delegates to
 * its two-argument form with a null default.
 */
package com.galvitor.config;

import java.util.List;

public interface Config {

    default Integer getInt(String confKey) {
        return getInt(confKey, null);
    }
    Integer getInt(String confKey, Integer defaultValue);

    default String getString(String confKey) {
        return getString(confKey, null);
    }
    String getString(String confKey, String defaultValue);

    default Boolean getBoolean(String confKey) {
        return getBoolean(confKey, null);
    }
    Boolean getBoolean(String confKey, Boolean defaultValue);

    /**
     * Takes no default, so callers must handle whatever an implementation returns for a missing
     * key.
     */
    List<?> getList(String confKey);
}
