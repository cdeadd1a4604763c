package com.galvitor.fs.gateway;

/**
 * Holds the single GatewayServer of the process.
 */
public class GatewayServerHolder {
    private static GatewayServer s_instance;

    private GatewayServerHolder() {
    }

    /**
     * Creates the server on first use; later calls return it and ignore their arguments.
     */
    public static synchronized GatewayServer getInstance(Gateway gateway, int numWorkerThreads) throws Exception {
        if (s_instance == null) {
            s_instance = new GatewayServer(gateway, numWorkerThreads);
        }
        return s_instance;
    }
}
