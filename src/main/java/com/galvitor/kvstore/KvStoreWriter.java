package com.galvitor.kvstore;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Applies operations in the background, in the order they were handed over, so the caller does
 * not wait for the file server. A failed apply is logged and the next operation goes on.
 */
public class KvStoreWriter {
    private static final Logger LOG = LogManager.getLogger(KvStoreWriter.class);

    private final LinkedBlockingQueue<Operation> queue = new LinkedBlockingQueue<Operation>();

    public KvStoreWriter() {
        Thread t = new Thread("KvStoreWriter") {
            @Override
            public void run() {
                while (true) {
                    Operation op;
                    try {
                        op = queue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    try {
                        int status = op.apply();
                        if (status != 0) {
                            LOG.warn("Background kvstore operation failed with status {}", status);
                        }
                    } catch (Exception e) {
                        LOG.warn("Background kvstore operation failed", e);
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public void addOp(Operation op) {
        queue.add(op);
    }
}
