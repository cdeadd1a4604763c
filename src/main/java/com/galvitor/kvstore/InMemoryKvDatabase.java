package com.galvitor.kvstore;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * A key-value database held in this process's memory, with the behaviour of the file server's:
 * tables by name, sorted keys, lookups, near lookups, scans, and operations applied all or nothing
 * (an insert with verifyKey fails the whole operation with 17 when the key exists). A database
 * made not transactional carries out each change of an operation as soon as it is added.
 */
public class InMemoryKvDatabase implements KvDatabaseFactory {
    private final boolean transactional;
    private final Map<String, Table> tables = new HashMap<String, Table>();

    public InMemoryKvDatabase() {
        this(true);
    }

    public InMemoryKvDatabase(boolean transactional) {
        this.transactional = transactional;
    }

    private static final class Table {
        final Common.FSKeyType type;
        final NavigableMap<Fileserver.KvStoreKey, ByteString> rows =
            new TreeMap<Fileserver.KvStoreKey, ByteString>(KvKeys.ORDER);

        Table(Common.FSKeyType type) {
            this.type = type;
        }
    }

    @Override
    public <T> KvTable<T> create() {
        return new MemTable<T>();
    }

    /**
     * Binds table to the database's table of that name, making it when it does not exist yet.
     */
    @Override
    public <T> void createAndOpenTable(String tableName, KvTable<T> table, int keyType,
                                      boolean create) throws Exception {
        MemTable<T> t = (MemTable<T>) table;
        synchronized (this) {
            Table data = tables.get(tableName);
            if (data == null) {
                data = new Table(Common.FSKeyType.valueOf(keyType));
                tables.put(tableName, data);
            }
            t.name = tableName;
            t.data = data;
        }
    }

    @Override
    public <T> void createAndOpenTableBasedOnRole(String tableName, KvTable<T> table, int keyType,
                                                  boolean create) throws Exception {
        createAndOpenTable(tableName, table, keyType, create);
    }

    @Override
    public KvDatabaseOp getOperator() {
        return new MemOp();
    }

    private static Fileserver.KvMsg msg(Map.Entry<Fileserver.KvStoreKey, ByteString> e,
                                        boolean keysOnly) {
        Fileserver.KvMsg.Builder b = Fileserver.KvMsg.newBuilder().setKey(e.getKey());
        if (!keysOnly) {
            b.setValue(e.getValue());
        }
        return b.build();
    }

    private class MemTable<T> implements KvTable<T> {
        String name;
        Table data;

        private Fileserver.KvStoreKey key(Object k) {
            return KvKeys.of(data.type, k);
        }

        @Override
        public String getTableName() {
            return name;
        }

        @Override
        public byte[] lookup(T key) {
            synchronized (InMemoryKvDatabase.this) {
                ByteString v = data.rows.get(key(key));
                return v == null ? null : v.toByteArray();
            }
        }

        @Override
        public byte[] lookup(T key, boolean allowStaleRead) {
            return lookup(key);
        }

        /**
         * Left: the entry at or below key; right: the first entry above it.
         */
        @Override
        public Fileserver.KvstoreLookupNearResponse lookupNear(T key) {
            synchronized (InMemoryKvDatabase.this) {
                Fileserver.KvStoreKey k = key(key);
                Map.Entry<Fileserver.KvStoreKey, ByteString> left = data.rows.floorEntry(k);
                Map.Entry<Fileserver.KvStoreKey, ByteString> right = data.rows.higherEntry(k);
                Fileserver.KvstoreLookupNearResponse.Builder b =
                    Fileserver.KvstoreLookupNearResponse.newBuilder().setStatus(0)
                        .setLeftEod(left == null).setRightEod(right == null);
                if (left != null) {
                    b.setLeftKV(msg(left, false));
                }
                if (right != null) {
                    b.setRightKV(msg(right, false));
                }
                return b.build();
            }
        }

        @Override
        public Fileserver.KvMsg getLeftNearValue(T key) {
            Fileserver.KvstoreLookupNearResponse resp = lookupNear(key);
            return resp.getLeftEod() ? null : resp.getLeftKV();
        }

        @Override
        public Fileserver.KvStoreKey getMinKey() {
            synchronized (InMemoryKvDatabase.this) {
                return data.rows.isEmpty() ? null : data.rows.firstKey();
            }
        }

        @Override
        public Fileserver.KvStoreKey getMaxKey() {
            synchronized (InMemoryKvDatabase.this) {
                return data.rows.isEmpty() ? null : data.rows.lastKey();
            }
        }

        @Override
        public int getKeyCnt() {
            synchronized (InMemoryKvDatabase.this) {
                return data.rows.size();
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public T getKeyFromKvStoreKey(Fileserver.KvStoreKey key) {
            switch (data.type) {
                case UintKey:
                    return (T) Integer.valueOf(key.getIntKey());
                case LongKey:
                    return (T) Long.valueOf(key.getLongKey());
                default:
                    return (T) key.getVarKey().toStringUtf8();
            }
        }

        private KvTableScanner scan(NavigableMap<Fileserver.KvStoreKey, ByteString> range,
                                    final boolean keysOnly) {
            final List<Fileserver.KvMsg> rows = new ArrayList<Fileserver.KvMsg>();
            for (Map.Entry<Fileserver.KvStoreKey, ByteString> e : range.entrySet()) {
                rows.add(msg(e, keysOnly));
            }
            final Iterator<Fileserver.KvMsg> it = rows.iterator();
            return new KvTableScanner() {
                @Override
                public Fileserver.KvMsg next() {
                    return it.hasNext() ? it.next() : null;
                }

                @Override
                public void close() {
                }
            };
        }

        /** Keys from startKey to endKey, both included. */
        @Override
        public KvTableScanner getScanner(T startKey, T endKey, boolean keysOnly) {
            synchronized (InMemoryKvDatabase.this) {
                Fileserver.KvStoreKey s = key(startKey);
                Fileserver.KvStoreKey e = key(endKey);
                if (KvKeys.ORDER.compare(s, e) > 0) {
                    return scan(new TreeMap<Fileserver.KvStoreKey, ByteString>(KvKeys.ORDER), keysOnly);
                }
                return scan(data.rows.subMap(s, true, e, true), keysOnly);
            }
        }

        @Override
        public KvTableScanner getScanner(T startKey, boolean keysOnly) {
            synchronized (InMemoryKvDatabase.this) {
                return scan(data.rows.tailMap(key(startKey), true), keysOnly);
            }
        }

        @Override
        public KvTableScanner getScanner(boolean keysOnly) {
            synchronized (InMemoryKvDatabase.this) {
                return scan(data.rows, keysOnly);
            }
        }

        @Override
        public void close() {
        }
    }

    /** One queued change: a row set (value non-null) or removed. */
    private static final class Change {
        final Table table;
        final Fileserver.KvStoreKey key;
        final ByteString value;
        final boolean verifyKey;

        Change(Table table, Fileserver.KvStoreKey key, ByteString value, boolean verifyKey) {
            this.table = table;
            this.key = key;
            this.value = value;
            this.verifyKey = verifyKey;
        }
    }

    private class MemOp implements KvDatabaseOp {
        private final List<Change> changes = new ArrayList<Change>();

        private int add(KvTable<?> kv, Fileserver.KvStoreKey key, ByteString value, boolean verifyKey) {
            MemTable<?> t = (MemTable<?>) kv;
            changes.add(new Change(t.data, key, value, verifyKey));
            if (!transactional) {
                return apply();
            }
            return 0;
        }

        private int add(KvTable<?> kv, Object key, ByteString value, boolean verifyKey) {
            MemTable<?> t = (MemTable<?>) kv;
            return add(kv, t.key(key), value, verifyKey);
        }

        @Override
        public int apply() {
            try {
                synchronized (InMemoryKvDatabase.this) {
                    for (Change c : changes) {
                        if (c.verifyKey && c.table.rows.containsKey(c.key)) {
                            return 17;
                        }
                    }
                    for (Change c : changes) {
                        if (c.value == null) {
                            c.table.rows.remove(c.key);
                        } else {
                            c.table.rows.put(c.key, c.value);
                        }
                    }
                    return 0;
                }
            } finally {
                changes.clear();
                cleanUpForHashedStringTables();
            }
        }

        @Override
        public void setSkipLogFlush(boolean skipLogFlush) {
        }

        @Override
        public int insert(KvTable<Integer> kv, Integer key, MessageLite value, boolean verifyKey) {
            return add(kv, (Object) key, value.toByteString(), verifyKey);
        }

        @Override
        public int insert(KvTable<Long> kv, Long key, MessageLite value, boolean verifyKey) {
            return add(kv, (Object) key, value.toByteString(), verifyKey);
        }

        @Override
        public int insert(KvTable<String> kv, String key, MessageLite value, boolean verifyKey) {
            return add(kv, (Object) key, value.toByteString(), verifyKey);
        }

        @Override
        public int insert(KvTable<String> kv, String key, MessageLite value) {
            return insert(kv, key, value, false);
        }

        @Override
        public int insert(KvTable<String> kv, String key, String value) {
            return add(kv, (Object) key, ByteString.copyFromUtf8(value), false);
        }

        @Override
        public int insert(KvTable<ByteString> kv, ByteString key, MessageLite value) {
            return add(kv, (Object) key, value.toByteString(), false);
        }

        @Override
        public int insert(KvTable<?> kv, Fileserver.KvStoreKey key, ByteString value) {
            return add(kv, key, value, false);
        }

        @Override
        public int delete(KvTable<Integer> kv, Integer key) {
            return add(kv, (Object) key, null, false);
        }

        @Override
        public int delete(KvTable<Long> kv, Long key) {
            return add(kv, (Object) key, null, false);
        }

        @Override
        public int delete(KvTable<String> kv, String key) {
            return add(kv, (Object) key, null, false);
        }

        @Override
        public int delete(KvTable<ByteString> kv, ByteString key) {
            return add(kv, (Object) key, null, false);
        }

        @Override
        public int delete(KvTable<?> kv, Fileserver.KvStoreKey key) {
            return add(kv, key, null, false);
        }

        @Override
        public int hashedKeyInsert(KvTable<String> kv, String key, int value) {
            return hashedKeyInsert(kv, key, value, false, false);
        }

        @Override
        public int hashedKeyInsert(KvTable<String> kv, String key, int value,
                                   boolean skipCollisionCountUpdate, boolean verifyKey) {
            return ((HashedStringKvStore) kv).addInsertOp(this, key, value,
                skipCollisionCountUpdate, verifyKey, lockedSet());
        }

        @Override
        public int hashedKeyInsertCollisionCount(KvTable<String> kv) {
            return ((HashedStringKvStore) kv).insertCollisionCount(this, lockedSet());
        }

        @Override
        public int hashedKeyDelete(KvTable<String> kv, String key) {
            return ((HashedStringKvStore) kv).addDeleteOp(this, key, lockedSet());
        }

        private java.util.HashSet<HashedStringKvStore> lockedSet = null;

        private java.util.HashSet<HashedStringKvStore> lockedSet() {
            if (lockedSet == null) {
                lockedSet = new java.util.HashSet<HashedStringKvStore>(1);
            }
            return lockedSet;
        }

        @Override
        public void cleanUpForHashedStringTables() {
            if (lockedSet != null) {
                for (HashedStringKvStore t : lockedSet) {
                    t.releaseUpdateLock();
                }
                lockedSet = null;
            }
        }
    }
}
