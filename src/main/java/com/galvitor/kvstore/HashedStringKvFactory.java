package com.galvitor.kvstore;

/**
 * Makes HashedStringKvStore tables over the VarKey tables of another database.
 */
public class HashedStringKvFactory implements KvDatabaseFactory {
    private final KvDatabaseFactory base;

    public HashedStringKvFactory(KvDatabaseFactory base) {
        this.base = base;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> KvTable<T> create() {
        return (KvTable<T>) new HashedStringKvStore(base.<String>create());
    }

    @Override
    public <T> void createAndOpenTable(String tableName, KvTable<T> table, int keyType,
                                      boolean create) throws Exception {
        base.createAndOpenTable(tableName, ((HashedStringKvStore) table).getTable(), keyType, create);
    }

    @Override
    public <T> void createAndOpenTableBasedOnRole(String tableName, KvTable<T> table, int keyType,
                                                  boolean create) throws Exception {
        base.createAndOpenTableBasedOnRole(tableName, ((HashedStringKvStore) table).getTable(),
                                           keyType, create);
    }

    @Override
    public KvDatabaseOp getOperator() {
        return base.getOperator();
    }
}
