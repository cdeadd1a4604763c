package com.galvitor.fs.gateway.conf;

import java.io.IOException;
import java.util.Properties;

/**
 * Lazily creates the one shared gateway configuration.
 */
public class GatewayConfigurationHolder {
    private static GatewayConfiguration s_instance;

    private GatewayConfigurationHolder() {
    }

    /**
     * Returns null until getInstance(Properties) has completed once.
     */
    public static GatewayConfiguration getInstance() {
        return s_instance;
    }

    /**
     * The first call builds the configuration from props; later calls ignore their props.
     */
    public static synchronized GatewayConfiguration getInstance(Properties props) throws IOException {
        if (s_instance == null) {
            s_instance = new GatewayConfiguration(props);
        }
        return s_instance;
    }
}
