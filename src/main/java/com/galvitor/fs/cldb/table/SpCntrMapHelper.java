package com.galvitor.fs.cldb.table;

import com.galvitor.fs.cldb.KvStoreFactory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvDatabaseFactory;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Routes storage-pool-to-container map keys either to the old tables held by Table or to the
 * numSpTables partitioned tables held here. The choice depends on the conversion state, the
 * optimize feature flag and a per-pool flag.
 */
public class SpCntrMapHelper {

    private static final Logger LOG = LogManager.getLogger(SpCntrMapHelper.class);

    CLDBConfiguration conf;
    Table tableStore;
    Topology topology;

    //
    // Number of tables the SP to container map is split into
    //
    public static final int numSpTables = 512;

    // Name prefix of the SP to container map tables
    public final String SP_CONTAINER_MAP_TABLE = "spContainerMapDir/spVolConMap";
    // Creates the SP to container map tables and operators
    private KvDatabaseFactory dbFactory;
    // List of SPContainer tables
    List<KvTable<String>> storagePoolContainerMapTables;

    //
    // Maps a storage pool index to one of the numSpTables partitions
    // (index modulo numSpTables).
    //
    int getTableIdx(long spIdx)
    {
        // Expects a non-negative index. For example, spIdx 1030 maps to partition 1030 % 512 = 6.
        return (int)(spIdx % SpCntrMapHelper.numSpTables);
    }

    private static SpCntrMapHelper s_instance = null;

    /**
     * Created lazily under the class lock. The constructor creates no tables, so initTables must
     * run before createAndOpenTables and before any insert, delete or scan on the new tables.
     */
    public static synchronized SpCntrMapHelper getInstance()
    {
        if (s_instance == null) {
            s_instance = new SpCntrMapHelper();
        }
        return s_instance;
    }

    private SpCntrMapHelper()
    {
        conf = CLDBConfigurationHolder.getInstance();
        tableStore = Table.getInstance();
        dbFactory = KvStoreFactory.getInstance();
        topology = Topology.getInstance();
    }

    public void initTables()
    {
        // Filled in index order so that list position i holds the store opened under the name
        // SP_CONTAINER_MAP_TABLE + i.
        storagePoolContainerMapTables = new ArrayList<>(SpCntrMapHelper.numSpTables);

        for (int i = 0; i < SpCntrMapHelper.numSpTables; i++) {
            storagePoolContainerMapTables.add(i, dbFactory.create());
        }
    }

    public void createAndOpenTables(boolean create) throws Exception
    {
        // Open the SPContainerMaps tables
        for (int i = 0; i < SpCntrMapHelper.numSpTables; i++) {
            // Table i is named with i appended to the prefix, for example
            // "spContainerMapDir/spVolConMap7". The create flag is passed through unchanged.
            dbFactory.createAndOpenTableBasedOnRole(SP_CONTAINER_MAP_TABLE + i, storagePoolContainerMapTables.get(i),
                    Common.FSKeyType.VarKey_VALUE, create);
        }
    }

    boolean addSPContainerKey(com.galvitor.kvstore.KvDatabaseOp op, String spid, int cid, int volid)
    {
        // An unknown storage pool returns false, and nothing is queued on op.
        Long spIdx = topology.getStoragePoolIndex(spid);
        if (spIdx == null) {
            return false;
        }
        // The key is encoded into a 50-byte buffer, and only the first keylen bytes become the
        // key.
        byte[] buf = new byte[50];
        int keylen = TableUtils.getSPContainerMapKey(buf, spIdx, volid, cid);
        Fileserver.KvStoreKey spContainerMapKey = KvDatabaseOp.getKey(buf, keylen);

        // This only queues work on op. The caller decides when to apply it.
        return addSPContainerKey(op, spIdx, spContainerMapKey);
    }

    /*
     * Picks the old or the new table as per configuration and,
     * while the table conversion is not done, as per the
     * storagepool's SPCntrMapOnImprovedFanoutTable value
     */
    boolean addSPContainerKey(KvDatabaseOp op, long spIdx, Fileserver.KvStoreKey spContainerMapKey)
    {
        // Insert, delete, range delete and scan all use this same decision order. Keeping them
        // identical ensures a key is deleted or scanned in the same table set it was written to.
        if (conf.isSpCntrMapTableConversionDone()) {
            return doNewSpIdxInsert(op, spIdx, spContainerMapKey);
        }

        //
        // If table conversion is not done but the optimize tables
        // flag is not set, then we are ensured that the tables are old
        //
        if (!conf.isOptimizeVolumeKvStoresFeatureEnabled()) {
            return doOldSpIdxInsert(op, spIdx, spContainerMapKey);
        }

        //
        // Looks like table conversion isn't done but the flag
        // to use improved tables is set, in which case, we need
        // to look at storagepoolInfo
        //
        StoragePool sp = topology.getStoragePoolFromIdx(spIdx);
        // A pool missing from the topology returns false, and op is left untouched.
        if (sp == null) {
            return false;
        }

        if (!sp.isSpCntrMapOnImprovedFanoutTable()) {
            return doOldSpIdxInsert(op, spIdx, spContainerMapKey);
        }

        return doNewSpIdxInsert(op, spIdx, spContainerMapKey);
    }

    private boolean doOldSpIdxInsert(KvDatabaseOp op, long spIdx, Fileserver.KvStoreKey spContainerMapKey)
    {
        // Old tables are partitioned by Table.getOldSPTableIdx, not by getTableIdx. The value is
        // the shared dummy protobuf, and all information is in the key.
        op.insert(tableStore.oldStoragePoolContainerMapTables.get(tableStore.getOldSPTableIdx(spIdx)), spContainerMapKey, tableStore.dummyProtoBuf.toByteString());

        return true;
    }

    private boolean doNewSpIdxInsert(KvDatabaseOp op, long spIdx, Fileserver.KvStoreKey spContainerMapKey)
    {
        op.insert(storagePoolContainerMapTables.get(getTableIdx(spIdx)), spContainerMapKey, tableStore.dummyProtoBuf.toByteString());

        return true;
    }

    boolean removeSPContainerKey(KvDatabaseOp op, String spid, int cid, int volid)
    {
        Long spIdx = topology.getStoragePoolIndex(spid);
        if (spIdx == null) {
            return false;
        }
        byte[] buf = new byte[50];
        int keylen = TableUtils.getSPContainerMapKey(buf, spIdx, volid, cid);
        Fileserver.KvStoreKey spContainerMapKey = KvDatabaseOp.getKey(buf, keylen);

        return removeSPContainerKey(op, spIdx, spContainerMapKey);
    }

    boolean removeSPContainerKey(KvDatabaseOp op, long spIdx, Fileserver.KvStoreKey spContainerMapKey)
    {
        if (conf.isSpCntrMapTableConversionDone()) {
            return doNewSpIdxDelete(op, spIdx, spContainerMapKey);
        }

        //
        // If table conversion is not done but the optimize tables
        // flag is not set, then we are ensured that the tables are old
        //
        if (!conf.isOptimizeVolumeKvStoresFeatureEnabled()) {
            return doOldSpIdxDelete(op, spIdx, spContainerMapKey);
        }

        //
        // Looks like table conversion isn't done but the flag
        // to use improved tables is set, in which case, we need
        // to look at storagepoolInfo
        //
        StoragePool sp = topology.getStoragePoolFromIdx(spIdx);
        if (sp == null) {
            return false;
        }

        if (!sp.isSpCntrMapOnImprovedFanoutTable()) {
            return doOldSpIdxDelete(op, spIdx, spContainerMapKey);
        }

        return doNewSpIdxDelete(op, spIdx, spContainerMapKey);
    }

    private boolean doOldSpIdxDelete(KvDatabaseOp op, long spIdx, Fileserver.KvStoreKey spContainerMapKey)
    {
        int tableIdx = tableStore.getOldSPTableIdx(spIdx);
        op.delete(tableStore.oldStoragePoolContainerMapTables.get(tableIdx), spContainerMapKey);

        return true;
    }

    private boolean doNewSpIdxDelete(KvDatabaseOp op, long spIdx, Fileserver.KvStoreKey spContainerMapKey)
    {
        op.delete(storagePoolContainerMapTables.get(getTableIdx(spIdx)), spContainerMapKey);

        return true;
    }

    /**
     * Delete all containers of a storage pool from SPContainer table.
     */
    int deleteAllContainersOfSp(long spIdx)
    {
        byte[] startBuf = new byte[50];
        byte[] endBuf = new byte[50];
        // Volume 0, container 0 gives the lowest key of this pool. Together with the end key
        // below, the range covers every entry of the pool.
        int startKeyLen = TableUtils.getSPContainerMapKey(startBuf, spIdx, 0, 0);

        // Get the last key greater than any key found in the row.
        int endKeyLen = TableUtils.getSPContainerMapKey(endBuf, spIdx, Integer.MAX_VALUE,
                Integer.MAX_VALUE);
        Fileserver.KvStoreKey startSpContainerMapKey = KvDatabaseOp.getKey(startBuf, startKeyLen);
        Fileserver.KvStoreKey endSpContainerMapKey = KvDatabaseOp.getKey(endBuf, endKeyLen);

        //
        // If table conversion is done, then there is a straight forward path
        //
        if (conf.isSpCntrMapTableConversionDone()) {
            return deleteContainersOfSpNewType(spIdx, startSpContainerMapKey, endSpContainerMapKey);
        }

        //
        // If table conversion is not done but the optimize tables
        // flag is not set, then we are ensured that the tables are old
        //
        if (!conf.isOptimizeVolumeKvStoresFeatureEnabled()) {
            return deleteContainersOfSpOldType(spIdx, startSpContainerMapKey, endSpContainerMapKey);
        }

        //
        // Looks like table conversion isn't done but the flag
        // to use improved tables is set, in which case, we need
        // to look at storagepoolInfo
        //
        StoragePool sp = topology.getStoragePoolFromIdx(spIdx);
        if (sp == null) {
            // Returns -1 when the pool is unknown or no scanner could be obtained, and 0 after the
            // deletes are applied.
            return -1;
        }

        if (!sp.isSpCntrMapOnImprovedFanoutTable()) {
            return deleteContainersOfSpOldType(spIdx, startSpContainerMapKey, endSpContainerMapKey);
        }

        return deleteContainersOfSpNewType(spIdx, startSpContainerMapKey, endSpContainerMapKey);
    }

    private int deleteContainersOfSpOldType(long spIdx, Fileserver.KvStoreKey startSpContainerMapKey, Fileserver.KvStoreKey endSpContainerMapKey)
    {
        Scanner scanner = getOldTableScanner(spIdx, startSpContainerMapKey, endSpContainerMapKey);
        if (scanner == null) {
            return -1;
        }

        int numOps = 0;
        KvDatabaseOp op = dbFactory.getOperator();

        Fileserver.KvMsg msg;
        while ((msg = scanner.next()) != null) {
            Fileserver.KvStoreKey key = msg.getKey();
            doOldSpIdxDelete(op, spIdx, key);
            // Deletes are applied in batches of 20 keys, with a fresh operator after each apply.
            // For 45 keys that means two applies of 20 here and a final apply of 5 below.
            if (++numOps >= 20) {
                op.setSkipLogFlush(true);
                op.apply();
                numOps = 0;
                op = dbFactory.getOperator();
            }
        }

        scanner.close();

        // Applies the leftover batch. It is skipped when no keys were found or the count was an
        // exact multiple of 20.
        if (numOps > 0) {
            op.setSkipLogFlush(true);
            op.apply();
        }

        return 0;
    }

    private int deleteContainersOfSpNewType(long spIdx, Fileserver.KvStoreKey startSpContainerMapKey, Fileserver.KvStoreKey endSpContainerMapKey)
    {
        Scanner scanner = getNewTableScanner(spIdx, startSpContainerMapKey, endSpContainerMapKey);
        if (scanner == null) {
            return -1;
        }

        int numOps = 0;
        KvDatabaseOp op = dbFactory.getOperator();

        Fileserver.KvMsg msg;
        while ((msg = scanner.next()) != null) {
            Fileserver.KvStoreKey key = msg.getKey();
            doNewSpIdxDelete(op, spIdx, key);
            // Same batching as the old-table path: 20 deletes per apply, then a fresh operator.
            if (++numOps >= 20) {
                op.setSkipLogFlush(true);
                op.apply();
                numOps = 0;
                op = dbFactory.getOperator();
            }
        }

        scanner.close();

        if (numOps > 0) {
            op.setSkipLogFlush(true);
            op.apply();
        }

        return 0;
    }

    /**
     * Uses the same whole-pool range as deleteAllContainersOfSp and the same routing. Returns null
     * when the pool is not in the topology.
     */
    Scanner getSPTableScanner(long spIdx)
    {
        byte[] buf1 = new byte[50];
        byte[] buf2 = new byte[50];
        int key1len = TableUtils.getSPContainerMapKey(buf1, spIdx, 0, 0);
        int key2len = TableUtils.getSPContainerMapKey(buf2, spIdx, Integer.MAX_VALUE, Integer.MAX_VALUE);

        return getSPTableScanner(spIdx, buf1, key1len, buf2, key2len);
    }

    Scanner getSPTableScanner(long spIdx, byte[] buf1, int key1len, byte[] buf2, int key2len)
    {
        Fileserver.KvStoreKey key1 = KvDatabaseOp.getKey(buf1, key1len);
        Fileserver.KvStoreKey key2 = KvDatabaseOp.getKey(buf2, key2len);

        //
        // If table conversion is done, then there is a straight forward path
        //
        if (conf.isSpCntrMapTableConversionDone()) {
            return getNewTableScanner(spIdx, key1, key2);
        }

        //
        // If table conversion is not done but the optimize tables
        // flag is not set, then we are ensured that the tables are old
        //
        if (!conf.isOptimizeVolumeKvStoresFeatureEnabled()) {
            return getOldTableScanner(spIdx, key1, key2);
        }

        //
        // Looks like table conversion isn't done but the flag
        // to use improved tables is set, in which case, we need
        // to look at storagepoolInfo
        //
        StoragePool sp = topology.getStoragePoolFromIdx(spIdx);
        if (sp == null) {
            return null;
        }

        if (!sp.isSpCntrMapOnImprovedFanoutTable()) {
            return getOldTableScanner(spIdx, key1, key2);
        }

        return getNewTableScanner(spIdx, key1, key2);
    }

    private Scanner getOldTableScanner(long spIdx, Fileserver.KvStoreKey startKey, Fileserver.KvStoreKey endKey)
    {
        KvStore<String> kvs = tableStore.oldStoragePoolContainerMapTables.get(tableStore.getOldSPTableIdx(spIdx));
        return kvs.getScanner(startKey, endKey, true);
    }

    private Scanner getNewTableScanner(long spIdx, Fileserver.KvStoreKey startKey, Fileserver.KvStoreKey endKey)
    {
        KvStore<String> kvs = (KvStore<String>) storagePoolContainerMapTables.get(getTableIdx(spIdx));
        return kvs.getScanner(startKey, endKey, true);
    }

    // Used to get the old table scanner
    Scanner getOldSPTableScanner(long spIdx)
    {
        // Always reads the pool's old partition, whatever the conversion state or flags. The range
        // covers every key of the pool.
        byte[] startkey = new byte[50];
        byte[] endkey = new byte[50];
        int startkeylen = TableUtils.getSPContainerMapKey(startkey, spIdx, 0, 0);
        int endkeylen = TableUtils.getSPContainerMapKey(endkey, spIdx, Integer.MAX_VALUE, Integer.MAX_VALUE);
        Fileserver.KvStoreKey startKey = KvDatabaseOp.getKey(startkey, startkeylen);
        Fileserver.KvStoreKey spContainerMapKey = KvDatabaseOp.getKey(endkey, endkeylen);
        return getOldTableScanner(spIdx, startKey, spContainerMapKey);
    }

    /**
     * Writes to the new tables unconditionally, bypassing the routing checks in addSPContainerKey.
     */
    boolean addSPContainerKeyNewTables(KvDatabaseOp op, long spIdx, Fileserver.KvStoreKey spContainerMapKey)
    {
        return doNewSpIdxInsert(op, spIdx, spContainerMapKey);
    }

}
