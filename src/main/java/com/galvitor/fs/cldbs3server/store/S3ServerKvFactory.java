/*
 * Process-wide singleton that gives each new KvStore table and Operation the cid, credentials and
 * RPC helper stored by initialize. It also forwards table create and open requests to the
 * S3ServerTable singleton after casting the table to KvStore. initialize must run before create or
 * getOperator; otherwise the built objects get cid 0 and null credentials and RPC helper.
 */
package com.galvitor.fs.cldbs3server.store;

import com.galvitor.baseutils.fsrpcutils.FSRpcUtils;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvDatabaseFactory;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvTable;

public class S3ServerKvFactory implements KvDatabaseFactory {
    private int gvNCCid;
    private FSRpcUtils fsRpcUtils;
    private Security.CredentialsMsg cldbs3ServerCreds;

    private S3ServerKvFactory() {}

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static S3ServerKvFactory s_instance = new S3ServerKvFactory();

    public static S3ServerKvFactory getInstance() {
        return s_instance;
    }

    public void initialize(int cid, Security.CredentialsMsg creds, FSRpcUtils fsRpcUtils) {
        gvNCCid = cid;
        cldbs3ServerCreds = creds;
        this.fsRpcUtils = fsRpcUtils;
    }

    @Override
    public <T> KvTable<T> create() {
        return new KvStore<>(gvNCCid, cldbs3ServerCreds, fsRpcUtils);
    }

    public <T> void createAndOpenTable(String tableName, KvTable<T> table, int keyType, boolean create)
        throws Exception {
        // A table that is not a KvStore fails this cast with ClassCastException.
        S3ServerTable.getInstance().createAndOpenTable(tableName, (KvStore) table, keyType, create);
    }

    public <T> int openTableNoRetry(String tableName, KvTable<T> table, int keyType)
        throws Exception {
        return S3ServerTable.getInstance().openTableNoRetry(tableName, (KvStore) table, keyType);
    }

    @Override
    public KvDatabaseOp getOperator() {
        // Operation takes its arguments in a different order from KvStore: cid, RPC helper, then
        // credentials.
        return new Operation(gvNCCid, fsRpcUtils, cldbs3ServerCreds);
    }

    @Override
    public <T> void createAndOpenTableBasedOnRole(String tableName, KvTable<T> table,
                                                  int keyType, boolean create) throws Exception {
        S3ServerTable.getInstance().createAndOpenTableBasedOnRole(tableName, (KvStore) table,
                                                                        keyType, create);
    }
}
