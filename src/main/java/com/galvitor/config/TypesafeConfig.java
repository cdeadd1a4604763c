/*
 * Reads configuration through the Typesafe Config library and funnels every lookup through one
 * helper that returns the caller's default when the key is missing. Typed getters use the
 * library's own accessors, while string and list lookups return the raw unwrapped value cast to
 * the requested type.
 */
package com.galvitor.config;

import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypesafeConfig implements Config {
    private static final Logger log = LoggerFactory.getLogger(TypesafeConfig.class);
    private final com.typesafe.config.Config conf;

    public TypesafeConfig() {
        // Loads the library's default application configuration merged with system properties.
        this.conf = ConfigFactory.load();
    }

    public TypesafeConfig(String resourceBasename) {
        this.conf = ConfigFactory.load(resourceBasename);
    }

    @Override
    public List<?> getList(String confKey) {
        // The cast picks the two-argument helper, so the list comes from the unwrapped value
        // rather than a typed accessor.
        return getConfigValue(confKey, (List) null);
    }

    @Override
    public Integer getInt(String confKey, Integer defaultValue) {
        return getConfigValue(confKey, defaultValue, conf::getInt);
    }

    @Override
    public String getString(String confKey, String defaultValue) {
        return getConfigValue(confKey, defaultValue);
    }

    @Override
    public Boolean getBoolean(String confKey, Boolean defaultValue) {
        return getConfigValue(confKey, defaultValue, conf::getBoolean);
    }

    private <T> T getConfigValue(String confKey, T defaultValue) {
        // Returns the plain Java form of the value, such as a String, Number, List or Map.
        return getConfigValue(confKey, defaultValue, key -> (T) conf.getValue(key).unwrapped());
    }

    /**
     * Only a missing key falls back to the default; other configuration errors, such as a value of
     * the wrong type, propagate to the caller.
     */
    private <T> T getConfigValue(String confKey, T defaultValue, Function<String, T> getter) {
        try {
            return getter.apply(confKey);
        } catch (ConfigException.Missing e) {
            log.debug("A configuration value for '{}' wasn't found, using default value {}.", confKey, defaultValue);
            return defaultValue;
        }
    }
}
