/*
 * A process-wide factory, created eagerly, that builds KvStore tables and Operation objects and
 * hands table opening to the Table singleton. Each new object takes the client and credentials
 * current at that moment. So setKvClnt and setCldbCredentials must run before create or
 * getOperator.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvDatabaseFactory;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.Operation;

public class KvStoreFactory implements KvDatabaseFactory {
    private KvStoreClient kvClnt;
    private Security.CredentialsMsg cldbCredentials;

    private KvStoreFactory() {
    }

    private static KvStoreFactory s_instance;

    static {
        s_instance = new KvStoreFactory();
    }

    public static KvStoreFactory getInstance() {
        return s_instance;
    }

    public KvStoreClient getKvClnt() {
        return kvClnt;
    }

    public void setKvClnt(KvStoreClient kvClnt) {
        this.kvClnt = kvClnt;
    }

    public Security.CredentialsMsg getCldbCredentials() {
        return cldbCredentials;
    }

    public void setCldbCredentials(Security.CredentialsMsg cldbCredentials) {
        this.cldbCredentials = cldbCredentials;
    }

    @Override
    public <T> KvTable<T> create() {
        return new KvStore(kvClnt, cldbCredentials);
    }

    /**
     * Each Table call casts the given table to KvStore, so any other KvTable implementation fails
     * with ClassCastException.
     */
    @Override
    public <T> void createAndOpenTable(String tableName, KvTable<T> table, int keyType, boolean create) throws Exception {
        Table.getInstance().createAndOpenTable(tableName, (KvStore) table, keyType, create);
    }

    /**
     * Returns Table's int result unchanged; unlike the other open methods it overrides nothing
     * from the factory interface.
     */
    public <T> int openTableNoRetry(String tableName, KvTable<T> table, int keyType) throws Exception {
        return Table.getInstance().openTableNoRetry(tableName, (KvStore) table, keyType);
    }

    @Override
    public KvDatabaseOp getOperator() {
        return new Operation(kvClnt, cldbCredentials);
    }

    @Override
    public <T> void createAndOpenTableBasedOnRole(String tableName, KvTable<T> table, int keyType, boolean create) throws Exception {
        Table.getInstance().createAndOpenTableBasedOnRole(tableName,(KvStore) table, keyType, create);
    }
}
