package com.galvitor.kvstore;

/**
 * Makes tables and operations of one key-value database (the file server's, or an in-memory one).
 */
public interface KvDatabaseFactory {
    <T> KvTable<T> create();

    <T> void createAndOpenTable(String tableName, KvTable<T> table, int keyType, boolean create)
        throws Exception;

    <T> void createAndOpenTableBasedOnRole(String tableName, KvTable<T> table, int keyType,
                                           boolean create) throws Exception;

    KvDatabaseOp getOperator();
}
