package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;

/**
 * Shared base for snapshot tables. The relation and info tables are fetched from the SnapshotDB
 * singleton on every call, so subclasses see its current tables rather than ones captured at
 * construction.
 */
public abstract class SnapshotDatabaseCommon {
    /**
     * Lazy table access without relying on user to call
     * OldSnapshotDB#initTables.
     */
    protected final Table tableStore = Table.getInstance();
    /**
     * A valid but unused {@link com.galvitor.fs.cldb.proto.CLDBProto.DummyProtobuf}. This
     * is necessary for any calls to
     * {@link com.galvitor.kvstore.KvStore#insertOrReplace(Object, com.galvitor.fs.proto.Fileserver.ValueMsg)}
     * or
     * {@link com.galvitor.kvstore.KvStore#checkAndReplace(Object, Object, com.google.protobuf.Message)}
     * which require an otherwise unused non-null protobuf default instance
     * object.
     */
    protected final CLDBProto.DummyProtobuf dummyProtobuf = CLDBProto.DummyProtobuf.newBuilder()
            .setDummyField(0).build();

    protected final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    protected KvStore<Long> volIdToSnapIdRelation() {
        return SnapshotDB.getInstance().getVolIdToSnapIdRelation();
    }

    protected KvStore<String> volIdToSnapNameRelation() {
        return SnapshotDB.getInstance().getVolIdToSnapNameRelation();
    }

    protected KvStore<Integer> snapshotInfoTable() {
        return SnapshotDB.getInstance().getSnapshotInfoTable();
    }

    /**
     * Client and credentials come from the shared Table singleton, not from this object.
     */
    protected KvStoreClient kvClient() {
        return tableStore.getKVClient();
    }

    protected Security.CredentialsMsg cldbCredentials() {
        return tableStore.getCldbCredentials();
    }
}
