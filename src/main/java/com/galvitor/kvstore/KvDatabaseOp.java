package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;

/**
 * A batch of inserts and deletes over one or more tables of the same database, carried out
 * together by apply(). The adding calls only queue the change and return 0.
 */
public interface KvDatabaseOp {
    int apply();

    void setSkipLogFlush(boolean skipLogFlush);

    int insert(KvTable<Integer> kv, Integer key, MessageLite value, boolean verifyKey);

    int insert(KvTable<Long> kv, Long key, MessageLite value, boolean verifyKey);

    int insert(KvTable<String> kv, String key, MessageLite value, boolean verifyKey);

    int insert(KvTable<String> kv, String key, MessageLite value);

    int insert(KvTable<String> kv, String key, String value);

    int insert(KvTable<ByteString> kv, ByteString key, MessageLite value);

    int insert(KvTable<?> kv, Fileserver.KvStoreKey key, ByteString value);

    int delete(KvTable<Integer> kv, Integer key);

    int delete(KvTable<Long> kv, Long key);

    int delete(KvTable<String> kv, String key);

    int delete(KvTable<ByteString> kv, ByteString key);

    int delete(KvTable<?> kv, Fileserver.KvStoreKey key);

    int hashedKeyInsert(KvTable<String> kv, String key, int value);

    int hashedKeyInsert(KvTable<String> kv, String key, int value,
                        boolean skipCollisionCountUpdate, boolean verifyKey);

    int hashedKeyInsertCollisionCount(KvTable<String> kv);

    int hashedKeyDelete(KvTable<String> kv, String key);

    /** Releases what hashed-key calls hold when the operation is dropped without apply(). */
    void cleanUpForHashedStringTables();

    /**
     * A VarKey made of the first keyLen bytes of buf.
     */
    static Fileserver.KvStoreKey getKey(byte[] buf, int keyLen) {
        return Fileserver.KvStoreKey.newBuilder()
            .setType(Common.FSKeyType.VarKey)
            .setVarKey(ByteString.copyFrom(buf, 0, keyLen))
            .build();
    }
}
