package com.galvitor.kvstore;

import com.google.protobuf.MessageLite;
import com.galvitor.fs.proto.Security;

/**
 * Connection to the file server that holds a key-value store container.
 */
public interface KvClientInterface {
    /** The container holding the store (its name container). */
    int getTableContainer();

    Security.CredentialsMsg getCredentials();

    /**
     * Sends one request of the file server program and returns the serialized reply.
     */
    byte[] sendRequest(int procedureId, MessageLite request) throws Exception;
}
