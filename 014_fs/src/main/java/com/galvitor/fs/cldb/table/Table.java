package com.galvitor.fs.cldb.table;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.HashMapLocks;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.KvStoreFactory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.HashedStringKvFactory;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreAdmin;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Table {
    private static final Logger LOG = LogManager.getLogger(Table.class);
    /**
     * Created eagerly when the class loads. The constructor swallows any init() failure, so this
     * instance always exists even if some fields were never set.
     */
    private static Table s_instance = new Table();
    public static int MAX_SNAPFIELDINFO = 0;
    private static CLDBConfiguration conf;
    static HashedStringKvFactory hashedKvFactory;
    private Security.CredentialsMsg cldbCredentials;
    public volatile boolean isTableReady;

    /**
     * Number of separate tables used for stripe info
     */
    public static final int numStripeTables = 16;
    public static final int numOldSpTables = 16;
    private static final int maxKvStoreValueSizeSupported = 2000;

    public Lock openTableAndSetCLDBModeLock = null;

    /**
     * Locks held while purging volumes and snapshots
     */
    public HashMapLocks purgeVolumeLocks;
    public HashMapLocks purgeSnapshotLocks;

    private KvStoreClient kvClnt;
    private HashedStringHelper hashedStringHelper;
    private KvStoreAdmin kvAdmin;

    Topology topology;
    Common.IPAddress localKvStore;
    boolean kvstoresInitialized;
    Long maxSpIdxUsed;
    Common.GuidMsg clusterUuid;

    CLDBMetrics metrics;
    private KvStore<Long> spPropertiesTable;

    // Volume related tables
    KvStore<Integer> volumePropertiesTable;
    KvStore<Integer> volumeQuotaTable;
    KvStore<String> volumePathTable;
    KvTable<String> hashedVolumePathTable;
    KvStore<String> volumeNameTable;
    KvTable<String> hashedVolumeNameTable;
    KvStore<Integer> volumeAtimeTable;

    // Tiering related tables
    private KvStore<Integer> tierEncryptionKeyTable;
    private KvStore<Integer> tierPropertiesTable;
    KvStore<String> tierNameTable;
    KvTable<String> hashedTierNameTable;
    private KvStore<Integer> offloadRulePropsTable;
    private KvStore<String> offloadRuleNameTable;
    private KvStore<Integer> volumeTierStats;

    // Replication Gateway configuration table
    KvStore<String> dbReplGatewayConfigTable;

    // Volume UUID table
    KvStore<Long> volumeUUIDTable;

    KvStore<Integer> aePropertiesTable;

    KvStore<String> clusterPropertiesTable;

    // FileServerPropertiesTable
    KvStore<Long> fileServerPropertiesTable;

    // AlarmConfig table
    KvStore<Integer> alarmConfigTable;
    KvStore<Integer> pluggableAlarmConfigTable;

    // Alarm tables
    KvStore<Integer> clusterAlarmsTable;
    KvStore<Long> volumeAlarmsTable;
    KvStore<Long> aeAlarmsTable;
    KvStore<String> nodeAlarmsTable;
    KvStore<String> pluggableAlarmsTable;

    // CLDBConfig table
    private ConfigTable configTable;

    KvStore<Integer> rlimitTable;

    // StoragePoolContainerMap table
    KvStore<String> storagePoolContainerMapTable;
    List<KvStore<String>> oldStoragePoolContainerMapTables;

    // MirrorVolume Table
    KvStore<String> mirrorVolumesMapTable;

    KvStore<String> rwmirrorVolumesNewContainersMapTable;
    KvStore<Long> mirrorVolumesNewContainersMapTable;

    // nfsHA table
    private KvStore<Long> nfsVirtualIps;
    KvStore<Long> nfsVirtualIpPreferredMacTable;

    private KvStore<String> dialHomeTable;
    private KvStore<Integer> volumeAceKvStore;

    private static final String DIAL_HOME_KEY = "DialHomeKey";
    KvStore<String> remoteSnapshotDeleteTable;

    KvStore<String> volumeNotesTable;

    KvStore<String> timeKeeperTable;

    CLDBProto.DummyProtobuf dummyProtoBuf = null;

    // UnreachableFS table
    KvStore<Long> unreachableFSIdTable;
    
    UnreachableNodesTable slaveUnreachableFSIDTable;

    // ClusterKey table
    private static final String ClusterKeyStr = "ClusterKey";
    KvStore<String> clusterKeyTable;

    // Licenses table
    KvStore<String> licensesTable;

    // Revoked certificates (CRL) table
    KvStore<String> crlTable;

    String clusterRootVolumeName;

    CLDBMetadataVersionHandler  metadataVersionHandler;

    boolean metadataPathInitialized;

    private Map<String, List<CLDBRpcCommonUtils.IpAddr>> externalIpMap;

    public static final int SLAVE_CONFIG_REFRESH_MSECS = 60000;
    Map<String, CLDBConfigEntry> slaveConfigMap;
    class CLDBConfigEntry {
        long addedTime = 0;
        String value;

        String getValue() {
            return value;
        }

        void fillValue(String configValue, long now) {
            value = configValue;
            addedTime = now;
        }

        boolean isValid(long now) {
            // Valid up to and including 60000 ms after the fill. An entry filled at 1000 is still
            // valid at 61000 and stale at 61001. An entry never filled has addedTime 0 and is
            // stale.
            if (addedTime + SLAVE_CONFIG_REFRESH_MSECS >= now) {
                return true;
            }
            return false;
        }
    }

    public static final int SLAVE_FSPROPS_REFRESH_MSECS = 60000;
    Map<Long, FileServerPropertiesEntry> slaveFsIdToPropsMap;
    class FileServerPropertiesEntry {
        byte[] data = null;
        long addedTime = 0;

        void fillCache(byte[] fsData, long now) {
            data = fsData;
            addedTime = now;
        }

        /**
         * A null buffer or one that fails to parse yields null rather than an exception.
         */
        CLDBProto.FileServerProperties getProperties() {
            if (data == null) {
                return null;
            }
            try {
                CLDBProto.FileServerProperties fsProps = CLDBProto.FileServerProperties.parseFrom(data);
                return fsProps;
            } catch (Exception e) {
                return null;
            }
        }

        boolean isValid(long now) {
            if (addedTime + SLAVE_FSPROPS_REFRESH_MSECS >= now) {
                return true;
            }
            return false;
        }
    }

    public static final int SLAVE_VOLNAME_REFRESH_MSECS = 60000;
    Map<String, VolumeIdEntry> slaveVolNameToIdMap;
    class VolumeIdEntry {
        int id;
        long addedTime = 0;

        void fillCache(int volId, long now) {
            id = volId;
            addedTime = now;
        }

        boolean isValid(long now) {
            if (addedTime + SLAVE_VOLNAME_REFRESH_MSECS >= now) {
                return true;
            }
            return false;
        }
    }

    public static final int SLAVE_VOLPROPS_REFRESH_MSECS = 60000;
    Map<Integer, VolumePropertiesEntry> slaveVolIdToPropsMap;
    private class VolumePropertiesEntry {
        byte[] data = null;
        long addedTime = 0;

        void fillCache(byte[] voldata, long now) {
            data = voldata;
            addedTime = now;
        }

        /**
         * Any parse failure, including on a buffer never filled, is reported as null.
         */
        CLDBProto.VolumeProperties getProperties() {
            try {
                CLDBProto.VolumeProperties volProps = CLDBProto.VolumeProperties.parseFrom(data);
                return volProps;
            } catch (Exception e) {
                return null;
            }
        }

        boolean isValid(long now) {
            if (addedTime + SLAVE_VOLPROPS_REFRESH_MSECS >= now) {
                return true;
            }
            return false;
        }
    }
    
    public static final int SLAVE_TIERNAME_REFRESH_MSECS = 60000;
    Map<String, TierIdEntry> slaveTierNameToIdMap;
    class TierIdEntry {
        int id;
        long addedTime = 0;

        void fillCache(int tierId, long now) {
            id = tierId;
            addedTime = now;
        }

        boolean isValid(long now) {
            if (addedTime + SLAVE_TIERNAME_REFRESH_MSECS >= now) {
                return true;
            }
            return false;
        }
    }
    
    public static final int SLAVE_TIERPROPS_REFRESH_MSECS = 60000;
    Map<Integer, TierPropertiesEntry> slaveTierIdToPropsMap;
    class TierPropertiesEntry {
        byte[] data = null;
        long addedTime = 0;

        void fillCache(byte[] tierdata, long now) {
            data = tierdata;
            addedTime = now;
        }

        CLDBProto.TierProperties getProperties() {
            try {
                CLDBProto.TierProperties tierProps = CLDBProto.TierProperties.parseFrom(data);
                return tierProps;
            } catch (Exception e) {
                return null;
            }
        }

        boolean isValid(long now) {
            if (addedTime + SLAVE_TIERPROPS_REFRESH_MSECS >= now) {
                return true;
            }
            return false;
        }
    }
    
    public static final int SLAVE_RULENAME_REFRESH_MSECS = 60000;
    Map<String, OffloadRuleIdEntry> slaveOffloadRuleNameToIdMap;
    class OffloadRuleIdEntry {
        int id;
        long addedTime = 0;

        void fillCache(int ruleId, long now) {
            id = ruleId;
            addedTime = now;
        }

        boolean isValid(long now) {
            if (addedTime + SLAVE_RULENAME_REFRESH_MSECS >= now) {
                return true;
            }
            return false;
        }
    }
    
    public static final int SLAVE_RULEPROPS_REFRESH_MSECS = 60000;
    Map<Integer, OffloadRulePropertiesEntry> slaveOffloadRuleIdToPropsMap;
    class OffloadRulePropertiesEntry {
        byte[] data = null;
        long addedTime = 0;

        void fillCache(byte[] ruledata, long now) {
            data = ruledata;
            addedTime = now;
        }

        CLDBProto.OffloadRuleProperties getProperties() {
            try {
                CLDBProto.OffloadRuleProperties ruleProps = CLDBProto.OffloadRuleProperties.parseFrom(data);
                return ruleProps;
            } catch (Exception e) {
                return null;
            }
        }

        boolean isValid(long now) {
            if (addedTime + SLAVE_RULEPROPS_REFRESH_MSECS >= now) {
                return true;
            }
            return false;
        }
    }

    public static final int SLAVE_MIRRORIDS_REFRESH_MSECS = 60000;
    Map<String, MirrorIdsEntry> slaveMirrorIdsMap;
    class MirrorIdsEntry {
        List<Integer> ids = null;
        long addedTime = 0;

        void fillCache(List<Integer> mirrorsIds, long now) {
            ids = mirrorsIds;
            addedTime = now;
        }

        boolean isValid(long now) {
            if (addedTime + SLAVE_MIRRORIDS_REFRESH_MSECS >= now) {
                return true;
            }
            return false;
        }
    }

    /**
     * Despite the name, this is compared against System.currentTimeMillis() values, so 600000
     * means ten minutes in milliseconds. That is ten times longer than the other slave caches.
     */
    public static final int SLAVE_SPPROPS_REFRESH_SECS = 600000;
    Map<Long, StoragePoolPropertiesEntry> slaveSPPropertiesMap;

    class StoragePoolPropertiesEntry {
        byte[] data = null;
        long addedTime = 0;

        void fillCache(byte[] spData, long now) {
            data = spData;
            addedTime = now;
        }

        CLDBProto.StoragePoolProperties getProperties() {
            try {
                CLDBProto.StoragePoolProperties spProps = CLDBProto.StoragePoolProperties.parseFrom(data);
                // Callers get the expanded spid form. The cached bytes keep whatever form was
                // stored.
                String spid = Util.expandSpId(spProps.getSpid());
                spProps = CLDBProto.StoragePoolProperties.newBuilder(spProps).setSpid(spid).build();
                return spProps;
            } catch (Exception e) {
                return null;
            }
        }

        boolean isValid(long now) {
            if (addedTime + SLAVE_SPPROPS_REFRESH_SECS >= now) {
                return true;
            }
            return false;
        }
    }

    /**
     * Background pruner for the slave caches. It wakes every 60 s, drops entries whose validity
     * window has passed, and exits once every watched cache is empty.
     */
    private class ClearSlaveCaches extends Thread {
        ClearSlaveCaches() {
            super("ClearSlaveCaches");
        }

        @Override
        public void run() {
            while(true) {
                try {
                    // An interrupt only cuts this wait short. It does not stop the thread.
                    Thread.sleep(60000); // Sleep for 1 min
                } catch (Exception e) {}

                long now = System.currentTimeMillis();

                Iterator<FileServerPropertiesEntry> fsVals = slaveFsIdToPropsMap.values().iterator();
                while (fsVals.hasNext()) {
                    FileServerPropertiesEntry ent = fsVals.next();
                    // Entries with addedTime 0 were never filled and are left alone. The staleness
                    // check runs first without the lock to keep the common case cheap.
                    if (ent.addedTime != 0L &&
                            ent.isValid(now) == false) {
                        synchronized(ent) {
                            // Checked again under the entry's monitor, so an entry refilled under
                            // that monitor after the first check is kept.
                            if (ent.isValid(now) == false) {
                                fsVals.remove();
                            }
                        }
                    }
                }

                Iterator<VolumeIdEntry> volIdVals = slaveVolNameToIdMap.values().iterator();
                while (volIdVals.hasNext()) {
                    VolumeIdEntry ent = volIdVals.next();
                    if (ent.addedTime != 0L && ent.isValid(now) == false) {
                        synchronized(ent) {
                            if (ent.isValid(now) == false) {
                                volIdVals.remove();
                            }
                        }
                    }
                }

                Iterator<VolumePropertiesEntry> volPropVals = slaveVolIdToPropsMap.values().iterator();
                while (volPropVals.hasNext()) {
                    VolumePropertiesEntry ent = volPropVals.next();
                    if (ent.addedTime != 0L && ent.isValid(now) == false) {
                        synchronized(ent) {
                            if (ent.isValid(now) == false) {
                                volPropVals.remove();
                            }
                        }
                    }
                }

                Iterator<MirrorIdsEntry> mIdVals = slaveMirrorIdsMap.values().iterator();
                while (mIdVals.hasNext()) {
                    MirrorIdsEntry ent = mIdVals.next();
                    if (ent.addedTime != 0L && ent.isValid(now) == false) {
                        synchronized(ent) {
                            if (ent.isValid(now) == false) {
                                mIdVals.remove();
                            }
                        }
                    }
                }

                // The container-info slave cache is pruned by its own handle, using the same
                // timestamp.
                getRWContainerDBHandle().clearSlaveCache(now);

                Iterator<StoragePoolPropertiesEntry> spVals = slaveSPPropertiesMap.values().iterator();
                while (spVals.hasNext()) {
                    StoragePoolPropertiesEntry ent = spVals.next();
                    if (ent.addedTime != 0L && ent.isValid(now) == false) {
                        synchronized (ent) {
                            if (ent.isValid(now) == false) {
                                spVals.remove();
                            }
                        }
                    }
                }

                // slaveConfigMap is never pruned in this loop, so any entry in it keeps the thread
                // running. The tier and offload-rule maps are not part of this condition.
                if (slaveFsIdToPropsMap.size() == 0 &&
                        slaveVolNameToIdMap.size() == 0 &&
                        slaveVolIdToPropsMap.size() == 0 &&
                        slaveMirrorIdsMap.size() == 0 &&
                        getRWContainerDBHandle().getSlaveContainerInfosMap() == 0 &&
                        slaveConfigMap.size() == 0 &&
                        slaveSPPropertiesMap.size() == 0) {
                    LOG.info("Stopping thread to clear slave caches");
                    return;
                }
            }
        }
    }

    /**
     * Each call starts a separate pruning thread.
     */
    public void clearSlaveCaches() {
        new ClearSlaveCaches().start();
    }

    // Copies storagePoolContainerMap entries of known SPs into the tables indexed by SP index
    public void reWriteSPContainersMapTable()

        throws Exception {

        // The copy runs only when on-disk container size reduction is enabled and the
        // configuration asks for tables to be rewritten on upgrade.
        if (!conf.getOnDiskContainerSizeReductionEnabled()) {
            return;
        }

        if (!conf.getTablesNeedRewriteOnUpgrade()) {
            return;
        }

        Scanner spScan = null;

        // An all-zero spid with volume and container 0, and an all-f spid with both set to
        // Integer.MAX_VALUE, bound the scan so it covers every map entry.
        String startSp = "00000000000000000000000000000000";
        String endSp = "ffffffffffffffffffffffffffffffff";

        String startKey = TableUtils.getStoragePoolContainerKey(startSp, 0, 0);
        String endKey = TableUtils.getStoragePoolContainerKey(endSp, Integer.MAX_VALUE, Integer.MAX_VALUE);

        spScan = storagePoolContainerMapTable.getScanner(startKey, endKey, true);
        Fileserver.KvMsg msg = null;
        int nKeysCopied = 0;
        int nKeysDropped = 0;
        int numOps = 0;
        // Inserts are grouped into Operations of up to 20 and applied as each batch fills.
        Operation op = new Operation(kvClnt, cldbCredentials);
        // Unknown spids are logged once each but counted on every skipped key.
        Set<String> unknownSps = new HashSet<String>();
        // Reused for every key. getSPContainerMapKey returns how many bytes of it form the current
        // key.
        byte varKeyArr[] = new byte[50];
        while ((msg = spScan.next()) != null) {
            String spKey = msg.getKey().getVarKey().toStringUtf8();
            // Parts are spid, volume id and container id, in that order. A non-numeric id makes
            // Integer.valueOf throw and ends the copy.
            String parts[] = TableUtils.getFileServerContainerKeyParts(spKey);
            String spid = parts[0];
            Long spIdx = topology.getStoragePoolIndex(spid);
            // Entries whose SP is missing from the topology have no index to file them under, so
            // they are dropped rather than copied.
            if (spIdx == null) {
                if (!unknownSps.contains(spid)) {
                    unknownSps.add(spid);
                    LOG.warn("Found storagePoolContainerMap entries for unknown SP {}. Not copying these entries " +
                            "since the SP is unknown", spid);
                }
                nKeysDropped++;
                continue;
            }
            // The SP index chooses which of the old per-index tables receives the key.
            int spTableId = getOldSPTableIdx(spIdx);
            Integer volid = Integer.valueOf(parts[1]);
            Integer cid = Integer.valueOf(parts[2]);

            int varKeyLen = TableUtils.getSPContainerMapKey(varKeyArr, spIdx, volid, cid);
            Fileserver.KvStoreKey kvStoreKey = KvDatabaseOp.getKey(varKeyArr, varKeyLen);

            // Only the key carries information. The value is the shared placeholder message.
            op.insert(oldStoragePoolContainerMapTables.get(spTableId), kvStoreKey, dummyProtoBuf.toByteString());
            numOps++;
            nKeysCopied++;
            // With 45 entries this applies batches of 20 and 20, and the remaining 5 are applied
            // after the loop.
            if (numOps >= 20) {
                // Each batch is applied without forcing a log flush.
                op.setSkipLogFlush(true);
                op.apply();
                op = new Operation(kvClnt, cldbCredentials);
                numOps = 0;
            }
        }

        // Applies the final partial batch. Nothing is applied when no keys were copied.
        if (numOps > 0) {
            op.setSkipLogFlush(true);
            op.apply();
        }

        LOG.info("Copied {} spContainerMap entries to new tables", nKeysCopied);
        if (nKeysDropped > 0) {
            LOG.warn("Dropped {} spContainerMap entries since the spids are unknown", nKeysDropped);
        }

        spScan.close();
    }

    public static Table getInstance() {
        return s_instance ;
    }

    public void setTopology(Topology topology) {
        this.topology = topology;
    }

    /**
     * Private so that s_instance is the only instance. init() failures are logged as fatal but not
     * rethrown.
     */
    private Table() {
        try {
            init();
        } catch (Exception e) {
            LOG.fatal("Fatal error while trying to create an instance of Table", e);
        }
    }

    private void init() throws Exception {
        clusterRootVolumeName = Common.MapRClusterDefaults.getDefaultInstance().getClusterRootName();

        // Placeholder value written for keys whose value carries no data, as in the SP container
        // map rewrite.
        dummyProtoBuf = CLDBProto.DummyProtobuf.newBuilder().setDummyField(0).build();
        conf = CLDBConfigurationHolder.getInstance();
        purgeVolumeLocks = new HashMapLocks();
        purgeSnapshotLocks = new HashMapLocks();
        openTableAndSetCLDBModeLock = new ReentrantLock();

        // Concurrent maps are needed because the pruning thread iterates and removes entries while
        // request threads insert.
        slaveConfigMap = new ConcurrentHashMap<String, CLDBConfigEntry>();
        externalIpMap = new ConcurrentHashMap<String, List<CLDBRpcCommonUtils.IpAddr>>();
        slaveFsIdToPropsMap = new ConcurrentHashMap<Long, FileServerPropertiesEntry>();
        slaveVolNameToIdMap = new ConcurrentHashMap<String, VolumeIdEntry>();
        slaveVolIdToPropsMap = new ConcurrentHashMap<Integer, VolumePropertiesEntry>();
        slaveMirrorIdsMap = new ConcurrentHashMap<String, MirrorIdsEntry>();
        slaveSPPropertiesMap = new ConcurrentHashMap<Long, StoragePoolPropertiesEntry>();

        metrics = CLDBMetricsHolder.getInstance();

        // The kvstore connection and metadata path start unset. initMetadataPath fills them in
        // later.
        localKvStore = null;
        kvstoresInitialized = false;

        maxSpIdxUsed = new Long(0);

        clusterUuid = null;
        metadataVersionHandler = null;
        metadataPathInitialized = false;
    }

    public void setClusterUuid(Common.GuidMsg clusterUuid) {
        this.clusterUuid = clusterUuid;
    }

    /**
     * Initialize the metadata path of CLDB if it is not initialized already. If InitMetadatapath is already done then
     * it will avoid re-initializing metadata.
     * @param clusterName
     * @param kvStore ipaddress of kvstore master
     */
    public synchronized void initMetadataPath(String clusterName, Common.IPAddress kvStore,
                                              Security.CredentialsMsg cldbCredentials) {
        // The method is synchronized and this flag is set only after the version is initialized
        // successfully, so the setup runs at most once.
        if (metadataPathInitialized) {
            LOG.info("CLDB metadata path is already initialized, so skipping it");
            return;
        }

        LOG.info("initializing metadata path from kvstore: {}", Util.printIPAddress(kvStore));

        CLDBRpcCommonUtils.IpAddr tableHostIpAddr = new CLDBRpcCommonUtils.IpAddr();
        // The host IP address is preferred when present, otherwise the plain host is used.
        if (kvStore.hasHostIpAddr()) {
            tableHostIpAddr.copyFrom(kvStore.getHostIpAddr());
        } else {
            tableHostIpAddr.copyFrom(kvStore.getHost());
        }

        int tableContainer = conf.getKvStoreCID();

        try {
            List<Integer> kvStorePorts = CLDBServerHolder.getInstance().getLocalKvStorePorts();
            kvClnt = new KvStoreClient(clusterName, tableContainer, tableHostIpAddr, kvStorePorts,
                                       true, cldbCredentials, conf.getNumRpcThreads(),
                    conf.getCLDBPort(), conf.getCoreSiteXmlPath());
            // Marks the table container with the no-delete flag on the client.
            kvClnt.setNoDelete(tableContainer, true);
            KvStoreFactory.getInstance().setKvClnt(kvClnt);
        } catch (UnsatisfiedLinkError e) {
            CLDBServerHolder.getInstance().getCLDB().shutdown("Unable to load MapRClient native library ", e);
        } catch (Exception e) {
            CLDBServerHolder.getInstance().getCLDB().shutdown("Exception during initializing KvStoreClient: ", e);
        }

        // Credentials are recorded here and handed to the factory for later kvstore operations.
        this.cldbCredentials = cldbCredentials;
        KvStoreFactory.getInstance().setCldbCredentials(cldbCredentials);
        // The admin handle wraps the same client created above.
        kvAdmin = new KvStoreAdmin(kvClnt);

        try {
            metadataVersionHandler = CLDBMetadataVersionHandler.getInstance(kvClnt);
            // metadataPathInitialized becomes true only if this call does not throw. Any failure
            // is passed to CLDB shutdown instead.
            metadataVersionHandler.initVersion();
            metadataPathInitialized = true;
            LOG.info("Successfully initialized metadata path from kvstore: {}", Util.printIPAddress(kvStore));
        } catch (Exception e) {
            CLDBServerHolder.getInstance().getCLDB().shutdown("Fail to initialized metadata path ", e);
        }
    }

}
