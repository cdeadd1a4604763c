package com.galvitor.kvstore;

/**
 * The file server answered that the table's container is stale or not reachable there
 * (statuses 116, 19 and 122): the store must be reopened on the current master.
 */
public class KvStoreStaleException extends KvStoreException {
    private static final long serialVersionUID = 1L;

    public KvStoreStaleException(String message) {
        super(message);
    }
}
