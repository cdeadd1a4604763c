package com.galvitor.config;

import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TypesafeConfig implements Config {
    private static final Logger log = LoggerFactory.getLogger(TypesafeConfig.class);
    private final com.typesafe.config.Config conf;

    public TypesafeConfig() {
        this.conf = ConfigFactory.load();
    }

    public TypesafeConfig(String resourceBasename) {
        this.conf = ConfigFactory.load(resourceBasename);
    }

    @Override
    public List<?> getList(String confKey) {
        // Lists have no caller-supplied default, so a missing key returns null.
        return getConfigValue(confKey, (List) null);
    }

    @Override
    public Integer getInt(String confKey, Integer defaultValue) {
        try {
            return conf.getInt(confKey);
        } catch (ConfigException.Missing e) {
            log.debug("A configuration value for '{}' wasn't found, using default value {}.", confKey, defaultValue);
            return defaultValue;
        }
    }

    @Override
    public String getString(String confKey, String defaultValue) {
        return getConfigValue(confKey, defaultValue);
    }

    @Override
    public Boolean getBoolean(String confKey, Boolean defaultValue) {
        try {
            return conf.getBoolean(confKey);
        } catch (ConfigException.Missing e) {
            log.debug("A configuration value for '{}' wasn't found, using default value {}.", confKey, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Only a missing key yields the default; other configuration errors propagate.
     */
    private <T> T getConfigValue(String confKey, T defaultValue) {
        try {
            // The cast is unchecked, so a value of another type surfaces as ClassCastException
            // where the caller uses it.
            return (T) conf.getValue(confKey).unwrapped();
        } catch (ConfigException.Missing e) {
            log.debug("A configuration value for '{}' wasn't found, using default value {}.", confKey, defaultValue);
            return defaultValue;
        }
    }
}
