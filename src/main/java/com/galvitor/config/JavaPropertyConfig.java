/*
 * Reads configuration from JVM system properties and converts each text value to the requested
 * type, falling back to the caller's default when the property is absent.
 */
package com.galvitor.config;

import java.util.Arrays;
import java.util.List;

public class JavaPropertyConfig implements Config {

    @Override
    public Integer getInt(String confKey, Integer defaultValue) {
        String propVal = System.getProperty(confKey);
        if (propVal != null)
            return Integer.valueOf(propVal);
        return defaultValue;
    }

    @Override
    public String getString(String confKey, String defaultValue) {
        String propVal = System.getProperty(confKey);
        return propVal != null ? propVal : defaultValue;
    }

    @Override
    public Boolean getBoolean(String confKey, Boolean defaultValue) {
        String propVal = System.getProperty(confKey);
        if (propVal != null)
            return Boolean.valueOf(propVal);
        return defaultValue;
    }

    @Override
    public List<?> getList(String confKey) {
        String propVal = System.getProperty(confKey);
        if (propVal != null)
            return Arrays.asList(propVal.split(","));
        return null;
    }
}
