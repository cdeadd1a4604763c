/*
 * Keeps one process-wide CLDBConfiguration. The first call that passes properties builds it; later
 * calls return that instance and ignore their argument.
 */
package com.galvitor.fs.cldb.conf;

import java.util.Properties;

public class CLDBConfigurationHolder {

    private static CLDBConfiguration s_instance;

    /**
     * Returns null until the Properties overload has run once.
     */
    public static CLDBConfiguration getInstance() {
        return s_instance;
    }

    public static synchronized CLDBConfiguration getInstance(Properties properties) throws Exception {
        if (s_instance == null) {
            s_instance = new CLDBConfiguration(properties);
            return s_instance;
        } else {
            return s_instance;
        }
    }

}
