package com.galvitor.fs.cldb.table;

import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ClusterEpochManager;
import com.galvitor.fs.cldb.KvStoreFactory;
import com.galvitor.fs.cldb.RWContainerDB;
import com.galvitor.fs.cldb.SnapshotDB;
import com.galvitor.fs.cldb.VolumeMetricsCollector;
import com.galvitor.fs.cldb.alarms.AlarmGroups;
import com.galvitor.fs.cldb.alarms.AlarmInstanceManager;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.ec.ContainerGroupDB;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.tier.VolumeTierStatsStore;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.HashedStringKvFactory;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.KvTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Table {
    private static final Logger LOG = LogManager.getLogger(Table.class);
    private static CLDBConfiguration conf;
    static HashedStringKvFactory hashedKvFactory = null;

    private KvStoreClient kvClnt;
    private HashedStringHelper hashedStringHelper;
    Common.IPAddress localKvStore;

    // helper functions
    public static int stripeIdx(int containerId) {
        // Maps a container id to one of 16 stripes, 0..15. The id is widened as unsigned so that
        // negative ids still land in range. The shift keeps each run of 16 consecutive ids in one
        // stripe: 293 gives 293>>4 = 18, and 18 % 16 = 2. An id of -1 becomes 0xffffffff and gives
        // 15.
        long uId = containerId & 0x00000000ffffffffL;
        long i = uId >> 4;
        long idx = i % 16L;
        return (int) idx;
    }

    /**
     * Slot 0 is kept for containers for which isKvStoreContainer holds. Every other container maps
     * to its stripe plus one, so the result is in 0..16.
     */
    public static int tableHash(int containerId) {
        if (ActiveContainersMap.isKvStoreContainer(containerId)) {
            return 0;
        }
        return stripeIdx(containerId) + 1;
    }

    /**
     * Synchronized so that concurrent callers never build the table handles twice. A repeated call
     * with the same kvStore only signals a role change and keeps the existing handles. A different
     * kvStore rebuilds every handle.
     */
    public synchronized void initKvClient(String clusterName, Common.IPAddress kvStore,
            Security.CredentialsMsg cldbCredentials) throws Exception {
        // The metadata path is set up once and before anything else, because table paths are
        // resolved through metadataVersionHandler.
        if (!metadataPathInitialized) {
            LOG.info("initKvClient: initializing metadata path");
            initMetadataPath(clusterName, kvStore, cldbCredentials);
        }

        // A repeat call for the store already recorded in localKvStore returns early. localKvStore
        // is assigned below, before any handle is built.
        if (Util.compareIPAddress(localKvStore, kvStore)) {
            LOG.info("initKvClient, localKvtore is same a kvStore, already initialized: {}",
                    Util.printIPAddress(kvStore));
            metadataVersionHandler.cldbRoleChange();
            return;
        }
        LOG.info("initKvClient, initializing for kvstore: {}",
                Util.printIPAddress(kvStore));

        localKvStore = kvStore;
        hashedStringHelper = HashedStringHelper.getInstance();
        // The factory is static and must exist before the hashed tables below are created.
        // createAndOpenHashedTables uses the same factory later.
        hashedKvFactory = new HashedStringKvFactory(KvStoreFactory.getInstance());

        // The stripe count passed here must agree with getNumStripes and with the loops over the
        // old per-stripe tables.
        RWContainerDB.getInstance().initTables(kvClnt, cldbCredentials, 16);
        SnapshotDB.getInstance().initTables(kvClnt, cldbCredentials, 16);

        ContainerGroupDB.getInstance().initTables(kvClnt, cldbCredentials);
        TierTaskStore.getInstance().initTables(kvClnt, cldbCredentials);
        VolumeTierStatsStore.getInstance().initTables(kvClnt, cldbCredentials);

        spPropertiesTable = new KvStore<>(kvClnt, cldbCredentials);
        volumePropertiesTable = new KvStore<>(kvClnt, cldbCredentials);
        volumePathTable = new KvStore<>(kvClnt, cldbCredentials);
        volumeUUIDTable = new KvStore<>(kvClnt, cldbCredentials);
        volumeNameTable = new KvStore<>(kvClnt, cldbCredentials);
        volumeAtimeTable = new KvStore<>(kvClnt, cldbCredentials);
        volumeQuotaTable = new KvStore<>(kvClnt, cldbCredentials);
        hashedVolumeNameTable = hashedKvFactory.create();
        hashedVolumePathTable = hashedKvFactory.create();

        tierEncryptionKeyTable = new KvStore<>(kvClnt, cldbCredentials);
        tierPropertiesTable = new KvStore<>(kvClnt, cldbCredentials);
        tierNameTable = new KvStore<>(kvClnt, cldbCredentials);
        hashedTierNameTable = hashedKvFactory.create();
        offloadRulePropsTable = new KvStore<>(kvClnt, cldbCredentials);
        offloadRuleNameTable = new KvStore<>(kvClnt, cldbCredentials);

        dbReplGatewayConfigTable = new KvStore<>(kvClnt, cldbCredentials);

        aePropertiesTable = new KvStore<>(kvClnt, cldbCredentials);

        fileServerPropertiesTable = new KvStore<>(kvClnt, cldbCredentials);
        unreachableFSIdTable = new KvStore<>(kvClnt, cldbCredentials);

        slaveUnreachableFSIDTable =
                new UnreachableNodesTable("unreachableFSIdTable", kvClnt, cldbCredentials,
                        60000);
        alarmConfigTable = new KvStore<>(kvClnt, cldbCredentials);
        pluggableAlarmConfigTable = new KvStore<>(kvClnt, cldbCredentials);
        clusterAlarmsTable = new KvStore<>(kvClnt, cldbCredentials);
        volumeAlarmsTable = new KvStore<>(kvClnt, cldbCredentials);
        aeAlarmsTable = new KvStore<>(kvClnt, cldbCredentials);
        nodeAlarmsTable = new KvStore<>(kvClnt, cldbCredentials);
        pluggableAlarmsTable = new KvStore<>(kvClnt, cldbCredentials);
        configTable = ConfigTable.getInstance();
        // The config table is only initialized here. It is opened separately through
        // createAndOpenConfigTable.
        configTable.initTable();
        rlimitTable = new KvStore<>(kvClnt, cldbCredentials);
        storagePoolContainerMapTable = new KvStore<>(kvClnt, cldbCredentials);
        // Initialize old tables for upgrade purpose.
        oldStoragePoolContainerMapTables = new ArrayList<>(16);
        // Handles are added in index order, so get(i) is the handle later opened as
        // spContainersMapTable + i.
        for (int i = 0; i < 16; ++i) {
            oldStoragePoolContainerMapTables.add(i, new KvStore<>(kvClnt, cldbCredentials));
        }
        mirrorVolumesMapTable = new KvStore<>(kvClnt, cldbCredentials);
        remoteSnapshotDeleteTable = new KvStore<>(kvClnt, cldbCredentials);
        volumeNotesTable = new KvStore<>(kvClnt, cldbCredentials);
        timeKeeperTable = new KvStore<>(kvClnt, cldbCredentials);
        clusterPropertiesTable = new KvStore<>(kvClnt, cldbCredentials);
        rwmirrorVolumesNewContainersMapTable = new KvStore<>(kvClnt, cldbCredentials);
        mirrorVolumesNewContainersMapTable = new KvStore<>(kvClnt, cldbCredentials);
        nfsVirtualIps = new KvStore<>(kvClnt, cldbCredentials);
        nfsVirtualIpPreferredMacTable = new KvStore<>(kvClnt, cldbCredentials);
        clusterKeyTable = new KvStore<>(kvClnt, cldbCredentials);
        licensesTable = new KvStore<>(kvClnt, cldbCredentials);
        crlTable = new KvStore<>(kvClnt, cldbCredentials);
        dialHomeTable = new KvStore<>(kvClnt, cldbCredentials);
        volumeAceKvStore = new KvStore<>(kvClnt, cldbCredentials);

        // These managers build their handles after the tables above. Their create and open steps
        // come later, in createAndOpenTables.
        StorageLabelManager.getInstance().initTables();
        ClusterEpochManager.getInstance().initTable();
        FileFilterTable.getInstance().initTable();
        SpCntrMapHelper.getInstance().initTables();
    }

    private KvStore<Long> spPropertiesTable;
    KvStore<Integer> volumePropertiesTable;
    KvStore<Integer> volumeQuotaTable;
    // volumes are identified by paths as well as by names
    KvStore<String> volumePathTable;
    KvTable<String> hashedVolumePathTable;
    KvStore<String> volumeNameTable;
    KvTable<String> hashedVolumeNameTable;
    KvStore<Integer> volumeAtimeTable;
    private KvStore<Integer> tierEncryptionKeyTable;
    private KvStore<Integer> tierPropertiesTable;
    KvStore<String> tierNameTable;
    KvTable<String> hashedTierNameTable;
    private KvStore<Integer> offloadRulePropsTable;
    private KvStore<String> offloadRuleNameTable;
    KvStore<String> dbReplGatewayConfigTable;
    KvStore<Long> volumeUUIDTable;
    KvStore<Integer> aePropertiesTable;
    KvStore<String> clusterPropertiesTable;
    KvStore<Long> fileServerPropertiesTable;
    KvStore<Integer> alarmConfigTable;
    KvStore<Integer> pluggableAlarmConfigTable;
    KvStore<Integer> clusterAlarmsTable;
    KvStore<Long> volumeAlarmsTable;
    KvStore<Long> aeAlarmsTable;
    KvStore<String> nodeAlarmsTable;
    KvStore<String> pluggableAlarmsTable;
    private ConfigTable configTable;
    KvStore<Integer> rlimitTable;
    KvStore<String> storagePoolContainerMapTable;
    List<KvStore<String>> oldStoragePoolContainerMapTables;
    KvStore<String> mirrorVolumesMapTable;
    KvStore<String> rwmirrorVolumesNewContainersMapTable;
    KvStore<Long> mirrorVolumesNewContainersMapTable;
    private KvStore<Long> nfsVirtualIps;
    KvStore<Long> nfsVirtualIpPreferredMacTable;
    private KvStore<String> dialHomeTable;
    private KvStore<Integer> volumeAceKvStore;
    KvStore<String> remoteSnapshotDeleteTable;
    KvStore<String> volumeNotesTable;
    KvStore<String> timeKeeperTable;
    KvStore<Long> unreachableFSIdTable;
    UnreachableNodesTable slaveUnreachableFSIDTable;
    KvStore<String> clusterKeyTable;
    KvStore<String> licensesTable;
    KvStore<String> crlTable;

    CLDBMetadataVersionHandler metadataVersionHandler;
    boolean metadataPathInitialized = false;

    private String getTablePath(String tableName) {
        return metadataVersionHandler.getTablePath(tableName);
    }

    public void upgradeMetadataVersion() {
        LOG.info("Optimize Volume KvStore Feature is enabled, attempting metadata upgrade");
        metadataVersionHandler.upgradeMetadataVersion();
        LOG.info("Metadata upgrade successfully done");
    }

    public int getNumStripes() {
        return 16;
    }

    /**
     * Picks one of the 16 old storage-pool map tables. Each run of 64 consecutive spIdx values
     * shares a table: 200 >> 6 = 3, and 3 % 16 = 3. The result is in 0..15 only for a non-negative
     * spIdx, because the value is not widened as unsigned.
     */
    int getOldSPTableIdx(long spIdx) {
        spIdx >>= 6;
        long idx = spIdx % 16L;
        return (int) idx;
    }

    /**
     * Gets the CLDB Volume Properties.
     *
     * @return Volume properties Protobuffer
     * @throws Exception
     */
    public CLDBProto.VolumeProperties getCLDBVolumeProperties() throws Exception  {
        // Only the volume properties table is opened here. The lookup key is the kv store volume
        // id from conf, so conf must be set before this call. A status of 2 yields null instead of
        // an exception, and any other non-zero status throws.
        int status = openTableNoRetry(
                "volumePropertiesTable",
                volumePropertiesTable, Common.FSKeyType.UintKey_VALUE);

        if (status == 2) {
            // table does not exist
            return null;
        } else if (status != 0) {
            throw new IOException("KvStore returned error "+status+" while trying to open a table" );
        }
        return volumePropertiesLookup(conf.getKvStoreVID());
    }
    
    /**
     * Drops the 16 per-stripe location and size tables and the old storage-pool map. It then
     * recreates the map under the same name, which is why the removal has to come first.
     */
    public void deleteOldTablesOnUpgrade() throws Exception {
        for (int i = 0; i < 16; ++i) {
            LOG.info("Deleting old container location table {}", "containerLocationTable"
                    + i);
            removeTable("containerLocationTable" + i);
            LOG.info("Deleting old container size table {}", "containerSizeTable" + i);
            removeTable("containerSizeTable" + i);
        }
        LOG.info("Deleting old spContainerMap table {}", "storagePoolContainersMapTable"); 
        removeTable("storagePoolContainersMapTable");

        LOG.info("Recreating tables {} and {}", "containerLocationTable",
                "containerSizeTable");
        getRWContainerDBHandle().removeOldTables();

        LOG.info("Recreating table {}", "storagePoolContainersMapTable");
        // create is forced to true because the table was removed just above.
        createAndOpenTable("storagePoolContainersMapTable", storagePoolContainerMapTable,
                Common.FSKeyType.VarKey_VALUE, true);
    }

    /**
     * The metadata path is created or opened before the config table, because table paths resolve
     * under it. The kvStore argument is not read.
     */
    public void createAndOpenConfigTable(Common.IPAddress kvStore, boolean create) throws Exception {
        metadataVersionHandler.createAndOpenMetadataPath(create);
        LOG.info("Init Config Table forMaster: {}", create);
        configTable.createAndOpenTable(create);
    }

    /**
     * When create is true the tables are created; otherwise they are only opened. Each name string
     * is the table's name in the store, so renaming one points the handle at a different table.
     * The key type passed with each name stays fixed for that table.
     */
    public void createAndOpenTables(Common.IPAddress kvStore, boolean create) throws Exception {
        if (create) {
            LOG.info("KvStore Init : Creating Tables");
        } else {
            LOG.info("KvStore Init: Opening Tables");
        }

        RWContainerDB.getInstance().createAndOpenTables(create, 16);
        SnapshotDB.getInstance().createAndOpenTables(create, 16);
        ContainerGroupDB.getInstance().createAndOpenTable(create, 16);
        TierTaskStore.getInstance().createAndOpenTables(create);
        VolumeTierStatsStore.getInstance().createAndOpenTables(create);

        createAndOpenTable("spPropertiesTable",
                spPropertiesTable, Common.FSKeyType.LongKey_VALUE, create);
        createAndOpenTable("volumePropertiesTable",
                volumePropertiesTable, Common.FSKeyType.UintKey_VALUE, create);
        // Whether the tier name table and the volume name and path tables are opened depends on
        // conf flags; the helpers check them.
        createAndOpenTierTables(create);
        createAndOpenVolNamePathTable(create);
        createAndOpenTable("volumeUUIDTable",
                volumeUUIDTable, Common.FSKeyType.LongKey_VALUE, create);
        createAndOpenTable("volumeAtimeTable",
                volumeAtimeTable, Common.FSKeyType.UintKey_VALUE, create);
        createAndOpenTable("volumeQuotaTable",
                volumeQuotaTable, Common.FSKeyType.UintKey_VALUE, create);
        createAndOpenTableBasedOnRole("dbReplGatewayConfigTable",
                dbReplGatewayConfigTable, Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTable("aeProperties",
                aePropertiesTable, Common.FSKeyType.UintKey_VALUE, create);
        createAndOpenTable("clusterProperties",
                clusterPropertiesTable, Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTable("fileServerPropertiesTable",
                fileServerPropertiesTable, Common.FSKeyType.LongKey_VALUE, create);
        createUnreachableFSIDTable(create);
        // This map table is always opened. The old per-stripe copies that follow are opened only
        // until the fan-out change is completed.
        createAndOpenTable("storagePoolContainersMapTable",
                storagePoolContainerMapTable, Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenOldSpIdxTables(create);
        createAndOpenTable("remoteSnapshotDeleteTable",
                remoteSnapshotDeleteTable, Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTableBasedOnRole("volumeNotesTable", volumeNotesTable,
                Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTableBasedOnRole("timeKeeperTable", timeKeeperTable,
                Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTable("mirrorVolumesMapTable",
                mirrorVolumesMapTable, Common.FSKeyType.VarKey_VALUE, create);

        // mirrorVolumesNewContainersMapTable
        createAndOpenTable("rwmirrorVolumesNewContainersMapTable",
                rwmirrorVolumesNewContainersMapTable, Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTableBasedOnRole("mirrorVolumesNewContainersMapTable",
                mirrorVolumesNewContainersMapTable, Common.FSKeyType.LongKey_VALUE, create);

        createAndOpenTable("alarmConfigTable",
                alarmConfigTable, Common.FSKeyType.UintKey_VALUE, create);
        createAndOpenTable("pluggableAlarmConfigTable",
                pluggableAlarmConfigTable, Common.FSKeyType.UintKey_VALUE, create);
        createAndOpenTable("clusterAlarmsTable",
                clusterAlarmsTable, Common.FSKeyType.UintKey_VALUE, create);
        createAndOpenTable("volumeAlarmsTable",
                volumeAlarmsTable, Common.FSKeyType.LongKey_VALUE, create);
        createAndOpenTable("aeAlarmsTable",
                aeAlarmsTable, Common.FSKeyType.LongKey_VALUE, create);
        createAndOpenTable("nodeAlarmsTable",
                nodeAlarmsTable, Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTable("pluggableAlarmsTable",
                pluggableAlarmsTable, Common.FSKeyType.VarKey_VALUE, create);
        AlarmGroups.getInstance().createAndOpenTables(create);
        createAndOpenTable("rlimitConfigTable",
                rlimitTable,Common.FSKeyType.UintKey_VALUE, create);
        createAndOpenTable("NFSvirtualIPs",
                nfsVirtualIps, Common.FSKeyType.LongKey_VALUE, create);
        createAndOpenTable("NFSvirtualIPPreferredMac",
                nfsVirtualIpPreferredMacTable, Common.FSKeyType.LongKey_VALUE, create);

        createAndOpenTable("ClusterKeyTable",
                clusterKeyTable, Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTable("LicenseTable",
                licensesTable, Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTable("CRLTable",
                crlTable, Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTable("DialHomeTable",
                dialHomeTable, Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTableBasedOnRole("VolumeAceKvStore",
                volumeAceKvStore, Common.FSKeyType.UintKey_VALUE, create);

        // Alarm Instance related tables
        AlarmInstanceManager.getInstance().createAndOpenTables(create);

        StorageLabelManager.getInstance().createAndOpenTables(create);
        ClusterEpochManager.getInstance().createAndOpenTable(create);
        FileFilterTable.getInstance().createAndOpenTables(create);
        SpCntrMapHelper.getInstance().createAndOpenTables(create);
        VolumeMetricsCollector.getInstance().createAndOpenTables(create);

        // Hashed tables are opened last, and always, whether or not hashed string support is
        // enabled.
        createAndOpenHashedTables(create);
    }

    private void createAndOpenVolNamePathTable(boolean create) throws Exception {
        // When hashed string support is enabled, the plain name and path tables are neither
        // created nor opened, and their handles stay unopened.
        if (!conf.isHashedStringSupportEnabled()) {
            createAndOpenTable("volumeNameTable",
                    volumeNameTable, Common.FSKeyType.VarKey_VALUE, create);
            createAndOpenTable("volumePathTable",
                    volumePathTable, Common.FSKeyType.VarKey_VALUE, create);
        }
    }

    private void createAndOpenOldSpIdxTables(boolean create) throws Exception {
        // The 16 old per-stripe tables are opened only while the improved fan-out is not
        // completed. After that, their handles stay unopened.
        if (!conf.isSpCntrMapImprovedFanoutCompleted()) {
            for (int i = 0; i < 16; ++i) {
                createAndOpenTable("spContainersMapTable" + i,
                        oldStoragePoolContainerMapTables.get(i),
                        Common.FSKeyType.VarKey_VALUE, create);
            }
        }
    }

    private void createAndOpenTierTables(boolean create) throws Exception {
        createAndOpenTableBasedOnRole("tierEncryptionTable",
                tierEncryptionKeyTable, Common.FSKeyType.UintKey_VALUE, create);
        createAndOpenTableBasedOnRole("tierPropertiesTable",
                tierPropertiesTable, Common.FSKeyType.UintKey_VALUE, create);

        // The same rule applies as for volume names: tierNameTable is skipped when hashed string
        // support is enabled.
        if (!conf.isHashedStringSupportEnabled()) {
            createAndOpenTableBasedOnRole("tierNameTable",
                    tierNameTable, Common.FSKeyType.VarKey_VALUE, create);
        }

        createAndOpenTableBasedOnRole("offloadRulePropsTable",
                offloadRulePropsTable, Common.FSKeyType.UintKey_VALUE, create);
        createAndOpenTableBasedOnRole("offloadRuleNameTable",
                offloadRuleNameTable, Common.FSKeyType.VarKey_VALUE, create);
    }

    private void createAndOpenHashedTables(boolean create) throws Exception {
        hashedKvFactory.createAndOpenTableBasedOnRole("hashedVolumeNameTable",
                hashedVolumeNameTable, Common.FSKeyType.VarKey_VALUE, create);
        hashedKvFactory.createAndOpenTableBasedOnRole("hashedVolumePathTable",
                hashedVolumePathTable, Common.FSKeyType.VarKey_VALUE, create);
        hashedKvFactory.createAndOpenTableBasedOnRole("hashedTierNameTable",
                hashedTierNameTable, Common.FSKeyType.VarKey_VALUE, create);
    }

    /**
     * Any exception from create or open is logged and dropped, so the caller cannot tell whether
     * the table is usable.
     */
    void createAndOpenTableNoException(String tableName, KvStore<?> table,
                                       int keyType, boolean create)  {
        try {
            createAndOpenTable(tableName, table, keyType, create);
        } catch (Exception e) {
            LOG.info("Ignoring exception during the creation/opening of a KvStore table" + e);
        }
    }
}
