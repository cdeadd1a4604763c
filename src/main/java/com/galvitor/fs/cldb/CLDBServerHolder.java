/*
 * Holds one shared CLDBServer, built by the first two-argument getInstance call; later calls
 * ignore their arguments.
 */
package com.galvitor.fs.cldb;

public class CLDBServerHolder {
    private static volatile CLDBServer s_instance = null;

    /** This class should not be instantiated. Use getInstance() instead */
    private CLDBServerHolder() {
    }

    /**
     * Returns null until the two-argument getInstance has run once.
     */
    public static CLDBServer getInstance() {
        return s_instance;
    }

    public static synchronized CLDBServer getInstance(CLDB cldb, int numthreads) throws Exception {
        if (s_instance == null) {
            s_instance = new CLDBServer(cldb, numthreads);
            return s_instance;
        } else {
            return s_instance;
        }
    }
}
