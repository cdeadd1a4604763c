package com.galvitor.kvstore;

import com.galvitor.fs.proto.Fileserver;

/**
 * Walks a key range of a table in key order.
 */
public interface KvTableScanner {
    /** The next entry, or null once the range is exhausted. */
    Fileserver.KvMsg next();

    void close();
}
