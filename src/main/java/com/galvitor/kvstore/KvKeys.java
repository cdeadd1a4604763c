package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;

import java.util.Comparator;

/**
 * Order and conversion of table keys: UintKey compares unsigned, LongKey signed, VarKey byte by
 * byte (unsigned), a shorter key before a longer one with the same start.
 */
public final class KvKeys {
    private KvKeys() {
    }

    public static final Comparator<Fileserver.KvStoreKey> ORDER = new Comparator<Fileserver.KvStoreKey>() {
        @Override
        public int compare(Fileserver.KvStoreKey a, Fileserver.KvStoreKey b) {
            switch (a.getType()) {
                case UintKey:
                    return Integer.compareUnsigned(a.getIntKey(), b.getIntKey());
                case LongKey:
                    return Long.compare(a.getLongKey(), b.getLongKey());
                default:
                    return ByteString.unsignedLexicographicalComparator()
                        .compare(a.getVarKey(), b.getVarKey());
            }
        }
    };

    /**
     * The wire key of a caller's key for a table of the given type: a Number for UintKey and
     * LongKey, a String (UTF-8) or ByteString for VarKey.
     */
    public static Fileserver.KvStoreKey of(Common.FSKeyType type, Object key) {
        Fileserver.KvStoreKey.Builder b = Fileserver.KvStoreKey.newBuilder().setType(type);
        switch (type) {
            case UintKey:
                return b.setIntKey(((Number) key).intValue()).build();
            case LongKey:
                return b.setLongKey(((Number) key).longValue()).build();
            default:
                b.setType(Common.FSKeyType.VarKey);
                if (key instanceof ByteString) {
                    return b.setVarKey((ByteString) key).build();
                }
                return b.setVarKey(ByteString.copyFromUtf8((String) key)).build();
        }
    }
}
