package com.galvitor.kvstore;

import com.galvitor.fs.proto.Fileserver;

/**
 * A table of keys of type T (Integer for UintKey, Long for LongKey, String or ByteString for
 * VarKey) with protobuf-encoded values.
 */
public interface KvTable<T> {
    String getTableName();

    byte[] lookup(T key);

    byte[] lookup(T key, boolean allowStaleRead);

    Fileserver.KvstoreLookupNearResponse lookupNear(T key);

    Fileserver.KvMsg getLeftNearValue(T key);

    Fileserver.KvStoreKey getMinKey();

    Fileserver.KvStoreKey getMaxKey();

    int getKeyCnt();

    T getKeyFromKvStoreKey(Fileserver.KvStoreKey key);

    KvTableScanner getScanner(T startKey, T endKey, boolean keysOnly);

    KvTableScanner getScanner(T startKey, boolean keysOnly);

    KvTableScanner getScanner(boolean keysOnly);

    void close();
}
