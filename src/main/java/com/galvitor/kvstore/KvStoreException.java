package com.galvitor.kvstore;

/**
 * Unchecked failure of a key-value store call: the RPC could not be sent, or the server answered
 * with an error status that the caller cannot handle by a return value.
 */
public class KvStoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KvStoreException(String message) {
        super(message);
    }

    public KvStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}
