/*
 * Acts as a process-wide singleton that holds the CLDB's handles to its key-value metadata tables,
 * together with the read, write and scan helpers built on them. The client and the metadata path
 * are set up first by initMetadataPath. initKvClient then builds the table handles, and
 * createAndOpenTables creates and opens them when create is true, or only opens them otherwise;
 * every table name is resolved to a path through the metadata version handler. Writes are queued
 * on an Operation and sent with apply, often in batches of 20 mutations, and most writers return
 * the store's integer status. On a read-only slave, lookups go through timed per-key caches that
 * use a map lock plus a per-entry lock, and a background thread sweeps those caches every minute.
 */
package com.galvitor.fs.cldb.table;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.util.HashMapLocks;
import com.galvitor.fs.cldb.util.Util;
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
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ClusterEpochManager;
import com.galvitor.fs.cldb.RWContainerDB;
import com.galvitor.fs.cldb.SnapshotDB;
import com.galvitor.fs.cldb.VolumeMetricsCollector;
import com.galvitor.fs.cldb.alarms.AlarmGroups;
import com.galvitor.fs.cldb.alarms.AlarmInstanceManager;
import com.galvitor.fs.cldb.ec.ContainerGroupDB;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.tier.VolumeTierStatsStore;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import java.io.IOException;
import java.util.ArrayList;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.util.CldbUtils;
import java.util.Objects;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import java.util.Collections;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.alarms.ClearedAlarms;
import com.galvitor.fs.cldb.proto.CLDBProto.VirtualIPInfo;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmMsg;
import com.galvitor.fs.proto.Common.AlarmType;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.proto.Fileserver.KvMsg;
import com.galvitor.fs.proto.License.AddCRLRequest;
import com.galvitor.fs.proto.License.ClusterKey;
import com.galvitor.fs.proto.License.LicenseInfo;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.volumemirror.CreatorContainerIdentifier;
import java.util.TreeMap;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.SnapcidAllocator;
import java.util.HashMap;

public class Table {
    private static final Logger LOG = LogManager.getLogger(Table.class);
    /**
     * Created when the class loads. The private constructor runs init, so the configuration, locks
     * and empty caches exist before any caller can reach a table method through getInstance.
     */
    private static Table s_instance = new Table();
    public static int MAX_SNAPFIELDINFO = 0;
    /**
     * Configuration holder read by nearly every method here. It is static, but it is assigned in
     * init, which runs from the constructor of the static instance, so it is set as soon as the
     * class is loaded.
     */
    private static CLDBConfiguration conf;
    /**
     * Factory for the hashed-string tables. initKvClient sets it before the hashed handles are
     * created, and createAndOpenHashedTables uses it to open them.
     */
    static HashedStringKvFactory hashedKvFactory;
    /**
     * Credentials stored by initMetadataPath and passed to every Operation and table handle built
     * here, so all reads and writes run under the same identity.
     */
    private Security.CredentialsMsg cldbCredentials;
    public volatile boolean isTableReady;

    /**
     * Number of separate tables used for stripe info
     */
    public static final int numStripeTables = 16;
    /**
     * Count of the older per-index storage pool container tables. getOldSPTableIdx maps an SP
     * index to one of these, and initKvClient builds one handle for each.
     */
    public static final int numOldSpTables = 16;
    /**
     * Appears only in the shutdown message. The size check in shutdownIfValueSizeExceedLimit
     * compares against 2048 - 48, which is also 2000.
     */
    private static final int maxKvStoreValueSizeSupported = 2000;

    public Lock openTableAndSetCLDBModeLock = null;

    /**
     * Locks held while purging volumes and snapshots
     */
    public HashMapLocks purgeVolumeLocks;
    public HashMapLocks purgeSnapshotLocks;

    /**
     * Client for the key-value store, built once in initMetadataPath. Every Operation, table
     * handle and helper database opened here shares it.
     */
    private KvStoreClient kvClnt;
    /**
     * Adds, removes and looks up volume and tier name and path rows in both the plain and the
     * hashed tables. It is obtained in initKvClient, so any volume or tier write needs that call
     * first.
     */
    private HashedStringHelper hashedStringHelper;
    /**
     * Creates, removes and renames tables by path, using the same client that initMetadataPath
     * builds.
     */
    private KvStoreAdmin kvAdmin;

    /**
     * Maps storage pool ids to the numeric indexes used by the per-index key format. It is set
     * from outside through setTopology and must be set before any per-index scan or the upgrade
     * copy runs.
     */
    Topology topology;
    /**
     * Address of the store the handles were last built for. initKvClient compares against it so
     * that a repeated call for the same store does not rebuild the handles.
     */
    Common.IPAddress localKvStore;
    boolean kvstoresInitialized;
    /**
     * Highest storage pool index reserved on disk. loadStoragePoolProperties loads it from key 0,
     * and updateStoragePoolAttrs raises it in steps of 100.
     */
    Long maxSpIdxUsed;
    /**
     * Guards the check-and-raise of maxSpIdxUsed, so two writers that both see a low watermark do
     * not each reserve a new range.
     */
    private final Object maxSpIdxLock = new Object();
    Common.GuidMsg clusterUuid;

    /**
     * Counters for skipped container updates, batch updates, deletes, and storage pool scans in
     * progress.
     */
    CLDBMetrics metrics;
    /**
     * Keyed by storage pool index. Key 0 holds no pool; its serverId field carries the
     * reserved-index watermark.
     */
    private KvStore<Long> spPropertiesTable;

    // Volume related tables
    KvStore<Integer> volumePropertiesTable;
    KvStore<Integer> volumeQuotaTable;
    /**
     * The plain name-to-id and path-to-id tables are opened only when hashed string support is
     * off. The hashed variants are always opened, and the helper decides which of the two it uses.
     */
    KvStore<String> volumePathTable;
    KvTable<String> hashedVolumePathTable;
    KvStore<String> volumeNameTable;
    KvTable<String> hashedVolumeNameTable;
    KvStore<Integer> volumeAtimeTable;

    // Tiering related tables
    private KvStore<Integer> tierEncryptionKeyTable;
    private KvStore<Integer> tierPropertiesTable;
    /**
     * Opened only when hashed string support is off. hashedTierNameTable is always opened, and the
     * helper picks between the two.
     */
    KvStore<String> tierNameTable;
    KvTable<String> hashedTierNameTable;
    private KvStore<Integer> offloadRulePropsTable;
    /**
     * Maps a rule name to an OffloadRuleTableId message that carries the rule's numeric id.
     */
    private KvStore<String> offloadRuleNameTable;
    private KvStore<Integer> volumeTierStats;

    // Replication Gateway configuration table
    KvStore<String> dbReplGatewayConfigTable;

    // Volume UUID table
    KvStore<Long> volumeUUIDTable;

    /**
     * Keyed by AE id. getMaxAeId reads its largest key, and aeProperties lists every row.
     */
    KvStore<Integer> aePropertiesTable;

    /**
     * String-keyed by property name. insertClusterProperties uses the cluster's own name as the
     * key by default.
     */
    KvStore<String> clusterPropertiesTable;

    // FileServerPropertiesTable
    KvStore<Long> fileServerPropertiesTable;

    // AlarmConfig table
    KvStore<Integer> alarmConfigTable;
    KvStore<Integer> pluggableAlarmConfigTable;

    // Alarm tables
    KvStore<Integer> clusterAlarmsTable;
    /**
     * Keyed by a long that packs the volume id and the alarm id, so all alarms of one volume form
     * a single key range for loadAlarmsForVolume.
     */
    KvStore<Long> volumeAlarmsTable;
    /**
     * Uses the same packed long key as volume alarms, with the AE id in place of the volume id.
     */
    KvStore<Long> aeAlarmsTable;
    /**
     * Keyed by the entity name followed by the decimal alarm id, which is why loadAlarmsForNode
     * strips the hostname to recover the id.
     */
    KvStore<String> nodeAlarmsTable;
    KvStore<String> pluggableAlarmsTable;

    // CLDBConfig table
    private ConfigTable configTable;

    /**
     * Keyed by resource id, with a ResourceUsageLimit message as the value. loadRLimits reads it
     * in full.
     */
    KvStore<Integer> rlimitTable;

    // StoragePoolContainerMap table
    KvStore<String> storagePoolContainerMapTable;
    /**
     * Handles for the per-index layout used before the improved fanout. initKvClient fills one
     * handle per old table, in index order.
     */
    List<KvStore<String>> oldStoragePoolContainerMapTables;

    // MirrorVolume Table
    KvStore<String> mirrorVolumesMapTable;

    /**
     * Keyed by strings built from the volume id, the container id and both halves of the creator
     * volume uuid. The values are dummy messages, so only the key carries data.
     */
    KvStore<String> rwmirrorVolumesNewContainersMapTable;
    /**
     * Legacy map keyed by a long that packs the volume id and the container id. It is read and
     * purged alongside the string-keyed table.
     */
    KvStore<Long> mirrorVolumesNewContainersMapTable;

    // nfsHA table
    private KvStore<Long> nfsVirtualIps;
    /**
     * Keyed by a virtual IP as a long. The value is the preferred interface for that IP.
     */
    KvStore<Long> nfsVirtualIpPreferredMacTable;

    private KvStore<String> dialHomeTable;
    /**
     * Keyed by volume id. Holds the volume's ACEs, which are written with volume create and with
     * combined updates.
     */
    private KvStore<Integer> volumeAceKvStore;

    /**
     * The single row key under which the dial-home config is stored.
     */
    private static final String DIAL_HOME_KEY = "DialHomeKey";
    /**
     * Keyed by snapshot id plus cluster name. The rows are presence-only and list remote snapshots
     * that are still to be deleted.
     */
    KvStore<String> remoteSnapshotDeleteTable;

    /**
     * Keyed by volume note keys that begin with the volume id, so one volume's notes form a
     * contiguous range that a range scan can collect.
     */
    KvStore<String> volumeNotesTable;

    /**
     * Maps a name to a long value wrapped in a CLDBTimeKeeperValue message.
     */
    KvStore<String> timeKeeperTable;

    /**
     * Shared empty value for rows whose key alone carries the data, such as UUID markers, mirror
     * map entries and container map entries.
     */
    CLDBProto.DummyProtobuf dummyProtoBuf = null;

    // UnreachableFS table
    KvStore<Long> unreachableFSIdTable;
    
    /**
     * Slave-side reader of the unreachable file server table. createUnreachableFSIDTable opens it
     * instead of the master handle when not creating.
     */
    UnreachableNodesTable slaveUnreachableFSIDTable;

    // ClusterKey table
    private static final String ClusterKeyStr = "ClusterKey";
    /**
     * Holds one row, stored under the key ClusterKey.
     */
    KvStore<String> clusterKeyTable;

    // Licenses table
    KvStore<String> licensesTable;

    // Revoked certificates (CRL) table
    KvStore<String> crlTable;

    /**
     * Default root volume name, read from the shared cluster defaults in init.
     */
    String clusterRootVolumeName;

    /**
     * Resolves table names to paths and tracks the metadata version. initMetadataPath must set it
     * before any table is looked up, created, removed or renamed.
     */
    CLDBMetadataVersionHandler  metadataVersionHandler;

    /**
     * Set only after the metadata version is initialized. Once set, later calls to
     * initMetadataPath return at once.
     */
    boolean metadataPathInitialized;

    /**
     * Maps a hostname to its external IPs. It is kept in step with each write and removal of file
     * server properties.
     */
    private Map<String, List<CLDBRpcCommonUtils.IpAddr>> externalIpMap;

    /**
     * This and the other refresh periods are compared against System.currentTimeMillis values, so
     * 60000 means one minute.
     */
    public static final int SLAVE_CONFIG_REFRESH_MSECS = 60000;
    /**
     * Slave cache of config values by parameter name, filled by getConfigOnSlave.
     */
    Map<String, CLDBConfigEntry> slaveConfigMap;
    /**
     * A cached config value with its fill time. An addedTime of 0 marks an entry that has never
     * been filled.
     */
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

        /**
         * Valid while now is at most addedTime plus one minute: an entry filled at T serves until
         * T+60000 inclusive. An addedTime of 0 is never valid against a real clock, so the entry
         * is refetched.
         */
        boolean isValid(long now) {
            if (addedTime + SLAVE_CONFIG_REFRESH_MSECS >= now) {
                return true;
            }
            return false;
        }
    }

    public static final int SLAVE_FSPROPS_REFRESH_MSECS = 60000;
    /**
     * Slave cache of file server properties keyed by server id. Each entry keeps raw bytes and
     * parses them on every hit, so callers get their own message.
     */
    Map<Long, FileServerPropertiesEntry> slaveFsIdToPropsMap;
    /**
     * Null data stands for a row that was missing or could not be parsed. The fill time decides
     * whether that null is served again or refetched.
     */
    class FileServerPropertiesEntry {
        byte[] data = null;
        long addedTime = 0;

        void fillCache(byte[] fsData, long now) {
            data = fsData;
            addedTime = now;
        }

        /**
         * Returns null both for null data and for bytes that fail to parse.
         */
        CLDBProto.FileServerProperties getProperties() {
            if (data == null) {
                return null;
            }
            try {
                return CLDBProto.FileServerProperties.parseFrom(data);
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
    /**
     * Slave cache of volume name to id. Names that are not found are stored with time 0, so the
     * next call reads the table again.
     */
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

		VolumeIdEntry() {
			addedTime = 0L;
		}
    }

    public static final int SLAVE_VOLPROPS_REFRESH_MSECS = 60000;
    /**
     * Slave cache of volume properties by id. The stored bytes have already been converted to the
     * new ACL format.
     */
    Map<Integer, VolumePropertiesEntry> slaveVolIdToPropsMap;
    private class VolumePropertiesEntry {
        byte[] data = null;
        long addedTime = 0;

        void fillCache(byte[] voldata, long now) {
            data = voldata;
            addedTime = now;
        }

        /**
         * Null data fails to parse here, and that exception is caught like a bad message, so null
         * is returned in both cases.
         */
        CLDBProto.VolumeProperties getProperties() {
            try {
                return CLDBProto.VolumeProperties.parseFrom(data);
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

		VolumePropertiesEntry() {
			data = null;
			addedTime = 0L;
		}
    }
    
    public static final int SLAVE_TIERNAME_REFRESH_MSECS = 60000;
    /**
     * Slave cache of tier name to id. A result of -1 is cached for the full minute like any other
     * value.
     */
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
    /**
     * Slave cache of tier properties by id. A missing row is cached as null data.
     */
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
                return CLDBProto.TierProperties.parseFrom(data);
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
    /**
     * Slave cache of offload rule name to id. Names that are not found are not stored, while parse
     * failures cache -1.
     */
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
    /**
     * Slave cache of offload rule properties by id. Missing rows are stored with time 0 so they
     * are refetched.
     */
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
                return CLDBProto.OffloadRuleProperties.parseFrom(data);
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
    /**
     * Slave cache of mirror volume id lists, keyed by the start key of the source volume's range.
     */
    Map<String, MirrorIdsEntry> slaveMirrorIdsMap;
    class MirrorIdsEntry {
        List<Integer> ids = null;
        long addedTime = 0;

        /**
         * Keeps the given list object itself, so later cache hits hand that same list back to
         * callers.
         */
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

		MirrorIdsEntry() {
			ids = null;
			addedTime = 0L;
		}
    }

    /**
     * Compared against milliseconds like the other periods, so 600000 keeps storage pool entries
     * for ten minutes.
     */
    public static final int SLAVE_SPPROPS_REFRESH_SECS = 600000;
    /**
     * Slave cache of storage pool properties keyed by SP index.
     */
    Map<Long, StoragePoolPropertiesEntry> slaveSPPropertiesMap;

    class StoragePoolPropertiesEntry {
        byte[] data = null;
        long addedTime = 0;

        void fillCache(byte[] spData, long now) {
            data = spData;
            addedTime = now;
        }

        /**
         * Expands the stored spid on every read, so a cache hit returns the same spid form as a
         * fresh table lookup.
         */
        CLDBProto.StoragePoolProperties getProperties() {
            try {
                CLDBProto.StoragePoolProperties spProps = CLDBProto.StoragePoolProperties.parseFrom(data);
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
     * Background sweeper. Once a minute it drops expired entries from the slave caches, and it
     * ends itself once those caches are empty.
     */
    private class ClearSlaveCaches extends Thread {
        ClearSlaveCaches() {
            super("ClearSlaveCaches");
        }

        @Override
        public void run() {
            // Runs pass after pass. An interrupted sleep is ignored and the pass simply starts
            // early.
            while(true) {
                try {
                    Thread.sleep(60000); // Sleep for 1 min
                } catch (Exception e) {}

                // One timestamp is taken per pass, so every entry in the pass is judged against
                // the same instant.
                long now = System.currentTimeMillis();

                Iterator<FileServerPropertiesEntry> fsVals = slaveFsIdToPropsMap.values().iterator();
                while (fsVals.hasNext()) {
                    FileServerPropertiesEntry ent = fsVals.next();
                    // Entries with addedTime 0 are placeholders or not-found markers and are left
                    // in place; their next read refills them.
                    if (ent.addedTime != 0L &&
                            ent.isValid(now) == false) {
                        // Checked again under the entry's lock. A reader that refilled the entry
                        // in the meantime has moved addedTime forward, so the recheck keeps it.
                        synchronized(ent) {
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

                // The RW container DB keeps its own slave cache and sweeps it here with the same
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

                // The thread stops only when every map tested here is empty, including the RW
                // container DB's cache and the config map.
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
     * Each call starts a new sweeper thread, and each one ends on its own once the caches drain.
     */
    public void clearSlaveCaches() {
        new ClearSlaveCaches().start();
    }

    // Copies storagePoolContainerMap entries of known SPs into the tables indexed by SP index
    public void reWriteSPContainersMapTable()

        throws Exception {

        // Nothing is read unless both the size-reduction layout and the rewrite-on-upgrade setting
        // are on.
        if (!conf.getOnDiskContainerSizeReductionEnabled()) {
            return;
        }

        if (!conf.getTablesNeedRewriteOnUpgrade()) {
            return;
        }

        Scanner spScan = null;

        // These two 32-character bounds bracket every spid string, so the scan covers the whole
        // string-keyed map table.
        String startSp = "00000000000000000000000000000000";
        String endSp = "ffffffffffffffffffffffffffffffff";

        String startKey = TableUtils.getStoragePoolContainerKey(startSp, 0, 0);
        String endKey = TableUtils.getStoragePoolContainerKey(endSp, Integer.MAX_VALUE, Integer.MAX_VALUE);

        // Keys-only scan, because each key carries the spid, volume id and container id and the
        // value is a dummy.
        spScan = storagePoolContainerMapTable.getScanner(startKey, endKey, true);
        Fileserver.KvMsg msg = null;
        int nKeysCopied = 0;
        int nKeysDropped = 0;
        int numOps = 0;
        Operation op = new Operation(kvClnt, cldbCredentials);
        // Records which unknown spids have already been logged, so each one is warned about once
        // while every dropped row is still counted.
        Set<String> unknownSps = new HashSet<String>();
        // Reused buffer for the binary key. getSPContainerMapKey fills it and returns how many
        // bytes are in use, and only that length is turned into a key.
        byte varKeyArr[] = new byte[50];
        while ((msg = spScan.next()) != null) {
            String spKey = msg.getKey().getVarKey().toStringUtf8();
            String parts[] = TableUtils.getFileServerContainerKeyParts(spKey);
            String spid = parts[0];
            Long spIdx = topology.getStoragePoolIndex(spid);
            if (spIdx == null) {
                if (!unknownSps.contains(spid)) {
                    unknownSps.add(spid);
                    LOG.warn("Found storagePoolContainerMap entries for unknown SP {}. Not copying these entries " +
                            "since the SP is unknown", spid);
                }
                nKeysDropped++;
                continue;
            }
            // Chooses one of the 16 old tables from the SP index; getOldSPTableIdx shows how.
            int spTableId = getOldSPTableIdx(spIdx);
            Integer volid = Integer.valueOf(parts[1]);
            Integer cid = Integer.valueOf(parts[2]);

            int varKeyLen = TableUtils.getSPContainerMapKey(varKeyArr, spIdx, volid, cid);
            Fileserver.KvStoreKey kvStoreKey = KvDatabaseOp.getKey(varKeyArr, varKeyLen);

            // Writes the same dummy value as the source row, because only the new binary key
            // matters.
            op.insert(oldStoragePoolContainerMapTables.get(spTableId), kvStoreKey, dummyProtoBuf.toByteString());
            numOps++;
            nKeysCopied++;
            // Applies after every 20 inserts, skipping the log flush each time, so no single
            // Operation grows without bound. For example, 45 rows go out as 20 and 20 here and
            // then 5 after the loop.
            if (numOps >= 20) {
                op.setSkipLogFlush(true);
                op.apply();
                op = new Operation(kvClnt, cldbCredentials);
                numOps = 0;
            }
        }

        // Sends the last partial batch, also without a flush. When the row count is an exact
        // multiple of 20, nothing is left and no apply runs.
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
     * A failure in init is only logged. The instance still exists, with whatever init set before
     * the error.
     */
    private Table() {
        try {
            init();
        } catch (Exception e) {
            LOG.fatal("Fatal error while trying to create an instance of Table", e);
        }
    }

    /**
     * Sets up defaults, locks and empty concurrent caches. There is no store access here, so it
     * can run during class loading.
     */
    private void init() throws Exception {
        clusterRootVolumeName = Common.MapRClusterDefaults.getDefaultInstance().getClusterRootName();

        // A single empty-value message, reused for presence-only rows.
        dummyProtoBuf = CLDBProto.DummyProtobuf.newBuilder().setDummyField(0).build();
        conf = CLDBConfigurationHolder.getInstance();
        purgeVolumeLocks = new HashMapLocks();
        purgeSnapshotLocks = new HashMapLocks();
        openTableAndSetCLDBModeLock = new ReentrantLock();

        // Concurrent maps let slave readers fetch entries without locking. Creating a missing
        // entry is still done under the map's own monitor by each lookup method.
        slaveConfigMap = new ConcurrentHashMap<String, CLDBConfigEntry>();
        externalIpMap = new ConcurrentHashMap<String, List<CLDBRpcCommonUtils.IpAddr>>();
        slaveFsIdToPropsMap = new ConcurrentHashMap<Long, FileServerPropertiesEntry>();
        slaveVolNameToIdMap = new ConcurrentHashMap<String, VolumeIdEntry>();
        slaveVolIdToPropsMap = new ConcurrentHashMap<Integer, VolumePropertiesEntry>();
        slaveMirrorIdsMap = new ConcurrentHashMap<String, MirrorIdsEntry>();
        slaveSPPropertiesMap = new ConcurrentHashMap<Long, StoragePoolPropertiesEntry>();
        slaveTierNameToIdMap = new ConcurrentHashMap<String, TierIdEntry>();
        slaveTierIdToPropsMap = new ConcurrentHashMap<Integer, TierPropertiesEntry>();
        slaveOffloadRuleNameToIdMap = new ConcurrentHashMap<String, OffloadRuleIdEntry>();
        slaveOffloadRuleIdToPropsMap = new ConcurrentHashMap<Integer, OffloadRulePropertiesEntry>();

        metrics = CLDBMetricsHolder.getInstance();

        localKvStore = null;
        kvstoresInitialized = false;

        // Stays at 0 until loadStoragePoolProperties reads the stored watermark.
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
        // Synchronized with initKvClient, which calls this method, so only one thread builds the
        // client and the version handler.
        if (metadataPathInitialized) {
            LOG.info("CLDB metadata path is already initialized, so skipping it");
            return;
        }

        LOG.info("initializing metadata path from kvstore: {}", Util.printIPAddress(kvStore));

        CLDBRpcCommonUtils.IpAddr tableHostIpAddr = new CLDBRpcCommonUtils.IpAddr();
        // Uses the full host address when the message carries one, and falls back to the plain
        // host field otherwise.
        if (kvStore.hasHostIpAddr()) {
            tableHostIpAddr.copyFrom(kvStore.getHostIpAddr());
        } else {
            tableHostIpAddr.copyFrom(kvStore.getHost());
        }

        // The metadata tables live in this one configured container, and the client is told not to
        // delete it.
        int tableContainer = conf.getKvStoreCID();

        try {
            List<Integer> kvStorePorts = CLDBServerHolder.getInstance().getLocalKvStorePorts();
            kvClnt = new KvStoreClient(clusterName, tableContainer, tableHostIpAddr, kvStorePorts,
                                       true, cldbCredentials, conf.getNumRpcThreads(),
                    conf.getCLDBPort(), conf.getCoreSiteXmlPath());
            kvClnt.setNoDelete(tableContainer, true);
            KvStoreFactory.getInstance().setKvClnt(kvClnt);
        } catch (UnsatisfiedLinkError e) {
            // Both a missing native library and any other failure ask the CLDB to shut down,
            // passing the cause along.
            CLDBServerHolder.getInstance().getCLDB().shutdown("Unable to load MapRClient native library ", e);
        } catch (Exception e) {
            CLDBServerHolder.getInstance().getCLDB().shutdown("Exception during initializing KvStoreClient: ", e);
        }

        this.cldbCredentials = cldbCredentials;
        // The factory also gets the credentials, so the tables it creates use the same identity.
        KvStoreFactory.getInstance().setCldbCredentials(cldbCredentials);
        kvAdmin = new KvStoreAdmin(kvClnt);

        // metadataPathInitialized becomes true only when version setup succeeds, so a failed
        // attempt is retried by the next call.
        try {
            metadataVersionHandler = CLDBMetadataVersionHandler.getInstance(kvClnt);
            metadataVersionHandler.initVersion();
            metadataPathInitialized = true;
            LOG.info("Successfully initialized metadata path from kvstore: {}", Util.printIPAddress(kvStore));
        } catch (Exception e) {
            CLDBServerHolder.getInstance().getCLDB().shutdown("Fail to initialized metadata path ", e);
        }
    }


    // helper functions
    public static int stripeIdx(int containerId) {
        // Treats the id as unsigned, so negative ids still land in range. For example, -1 becomes
        // 4294967295, which shifts to 268435455 and lands in stripe 15.
        long uId = containerId & 0x00000000ffffffffL;
        // Dropping the low 4 bits makes 16 consecutive ids share a stripe: ids 0 to 15 give 0, ids
        // 16 to 31 give 1, and id 50 gives 3.
        long i = uId >> 4;
        // Spreads the shifted value over the 16 stripe tables. Id 2049 shifts to 128, which is
        // stripe 0.
        long idx = i % numStripeTables;
        return (int) idx;
    }
    public static int tableHash(int containerId) {
        // Slot 0 is reserved for kvstore containers. Every other container lands in slots 1
        // through 16, one above its stripe.
        if (ActiveContainersMap.isKvStoreContainer(containerId)) {
            return 0;
        }
        return stripeIdx(containerId) + 1;
    }
    /**
     * Builds every table handle for the given store, first making sure the metadata path exists. A
     * repeated call for the same store only signals a role change to the version handler. The
     * handles are created here but not opened; createAndOpenTables opens them next.
     */
    public synchronized void initKvClient(String clusterName, Common.IPAddress kvStore,
            Security.CredentialsMsg cldbCredentials) throws Exception {
        if (!metadataPathInitialized) {
            LOG.info("initKvClient: initializing metadata path");
            initMetadataPath(clusterName, kvStore, cldbCredentials);
        }

        // Matches only when the handles were already built for this same store address.
        if (Util.compareIPAddress(localKvStore, kvStore)) {
            LOG.info("initKvClient, localKvtore is same a kvStore, already initialized: {}",
                    Util.printIPAddress(kvStore));
            metadataVersionHandler.cldbRoleChange();
            return;
        }
        LOG.info("initKvClient, initializing for kvstore: {}",
                Util.printIPAddress(kvStore));

        // Recorded before the handles are built, so a later call for this address skips rebuilding
        // them.
        localKvStore = kvStore;
        hashedStringHelper = HashedStringHelper.getInstance();
        hashedKvFactory = new HashedStringKvFactory(KvStoreFactory.getInstance());

        // The container, snapshot, group and tier helper databases share the client and set up
        // their own handles on it.
        RWContainerDB.getInstance().initTables(kvClnt, cldbCredentials, numStripeTables);
        SnapshotDB.getInstance().initTables(kvClnt, cldbCredentials, numStripeTables);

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
        // The hashed handles come from the factory rather than from KvStore directly.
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

        // The slave reader is built alongside the master handle, and createUnreachableFSIDTable
        // decides which of the two gets opened.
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
        // The config table is initialized here but opened separately by createAndOpenConfigTable.
        configTable = ConfigTable.getInstance();
        configTable.initTable();
        rlimitTable = new KvStore<>(kvClnt, cldbCredentials);
        storagePoolContainerMapTable = new KvStore<>(kvClnt, cldbCredentials);
        // Initialize old tables for upgrade purpose.
        oldStoragePoolContainerMapTables = new ArrayList<>(numOldSpTables);
        // One handle per old per-index table, added in index order, so the value from
        // getOldSPTableIdx can be used as a list position.
        for (int i = 0; i < numOldSpTables; ++i) {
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

        // These managers set up their own handles on the shared client.
        StorageLabelManager.getInstance().initTables();
        ClusterEpochManager.getInstance().initTable();
        FileFilterTable.getInstance().initTable();
        SpCntrMapHelper.getInstance().initTables();
    }
    private String getTablePath(String tableName) {
        // Every table name passes through the version handler, so it resolves under the handler's
        // current metadata path. This is why initMetadataPath must come first.
        return metadataVersionHandler.getTablePath(tableName);
    }
    public void upgradeMetadataVersion() {
        LOG.info("Optimize Volume KvStore Feature is enabled, attempting metadata upgrade");
        metadataVersionHandler.upgradeMetadataVersion();
        LOG.info("Metadata upgrade successfully done");
    }
    public int getNumStripes() {
        return numStripeTables;
    }
    int getOldSPTableIdx(long spIdx) {
        // Dividing by 64 makes 64 consecutive SP indexes share a table. Index 200 gives 3, and
        // index 1100 gives 17, which wraps to table 1 after the modulo below.
        spIdx >>= 6;
        long idx = spIdx % numOldSpTables;
        return (int) idx;
    }
    /**
     * Gets the CLDB Volume Properties.
     *
     * @return Volume properties Protobuffer
     * @throws Exception
     */
    public CLDBProto.VolumeProperties getCLDBVolumeProperties() throws Exception  {
        // Opens without retrying, so a missing table can be reported as null instead of blocking
        // the caller.
        int status = openTableNoRetry(
                "volumePropertiesTable",
                volumePropertiesTable, Common.FSKeyType.UintKey_VALUE);

        if (status == 2) {
            // table does not exist
            return null;
        } else if (status != 0) {
            throw new IOException("KvStore returned error "+status+" while trying to open a table" );
        }
        // Reads the properties of the kvstore volume itself, by its configured volume id.
        return volumePropertiesLookup(conf.getKvStoreVID());
    }
    /**
     * Removes each striped location and size table and the old string container map, lets the RW
     * container DB redo its own tables, and then recreates the container map table.
     */
    public void deleteOldTablesOnUpgrade() throws Exception {
        for (int i = 0; i < numStripeTables; ++i) {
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
        // Passing create as true makes this loop until the table exists and is open.
        createAndOpenTable("storagePoolContainersMapTable", storagePoolContainerMapTable,
                Common.FSKeyType.VarKey_VALUE, true);
    }
    /**
     * The metadata path must be created or opened before the config table that lives inside it.
     */
    public void createAndOpenConfigTable(Common.IPAddress kvStore, boolean create) throws Exception {
        metadataVersionHandler.createAndOpenMetadataPath(create);
        LOG.info("Init Config Table forMaster: {}", create);
        configTable.createAndOpenTable(create);
    }
    /**
     * Opens every table in a fixed order, creating it first when create is true: the helper
     * databases first, then this class's tables, then other managers' tables, and the hashed
     * tables last. Tables opened through createAndOpenTableBasedOnRole may fail quietly when not
     * creating; any other failure propagates to the caller.
     */
    public void createAndOpenTables(Common.IPAddress kvStore, boolean create) throws Exception {
        if (create) {
            LOG.info("KvStore Init : Creating Tables");
        } else {
            LOG.info("KvStore Init: Opening Tables");
        }

        RWContainerDB.getInstance().createAndOpenTables(create, numStripeTables);
        SnapshotDB.getInstance().createAndOpenTables(create, numStripeTables);
        ContainerGroupDB.getInstance().createAndOpenTable(create, numStripeTables);
        TierTaskStore.getInstance().createAndOpenTables(create);
        VolumeTierStatsStore.getInstance().createAndOpenTables(create);

        createAndOpenTable("spPropertiesTable",
                spPropertiesTable, Common.FSKeyType.LongKey_VALUE, create);
        createAndOpenTable("volumePropertiesTable",
                volumePropertiesTable, Common.FSKeyType.UintKey_VALUE, create);
        // Which tier and which name or path tables are opened depends on the hashed string
        // setting; see the two helpers below.
        createAndOpenTierTables(create);
        createAndOpenVolNamePathTable(create);
        createAndOpenTable("volumeUUIDTable",
                volumeUUIDTable, Common.FSKeyType.LongKey_VALUE, create);
        createAndOpenTable("volumeAtimeTable",
                volumeAtimeTable, Common.FSKeyType.UintKey_VALUE, create);
        createAndOpenTable("volumeQuotaTable",
                volumeQuotaTable, Common.FSKeyType.UintKey_VALUE, create);
        // A role-based open tolerates a missing table when not creating, so a slave can still come
        // up without this table.
        createAndOpenTableBasedOnRole("dbReplGatewayConfigTable",
                dbReplGatewayConfigTable, Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTable("aeProperties",
                aePropertiesTable, Common.FSKeyType.UintKey_VALUE, create);
        createAndOpenTable("clusterProperties",
                clusterPropertiesTable, Common.FSKeyType.VarKey_VALUE, create);
        createAndOpenTable("fileServerPropertiesTable",
                fileServerPropertiesTable, Common.FSKeyType.LongKey_VALUE, create);
        // When creating, this table is always removed and rebuilt.
        createUnreachableFSIDTable(create);
        createAndOpenTable("storagePoolContainersMapTable",
                storagePoolContainerMapTable, Common.FSKeyType.VarKey_VALUE, create);
        // The old per-index tables are opened only until the improved fanout upgrade is marked as
        // done.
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

        // The hashed tables are opened last, through the factory.
        createAndOpenHashedTables(create);
    }
    private void createAndOpenVolNamePathTable(boolean create) throws Exception {
        // With hashed support on, the plain tables are neither created nor opened, and their
        // handles stay unopened.
        if (!conf.isHashedStringSupportEnabled()) {
            createAndOpenTable("volumeNameTable",
                    volumeNameTable, Common.FSKeyType.VarKey_VALUE, create);
            createAndOpenTable("volumePathTable",
                    volumePathTable, Common.FSKeyType.VarKey_VALUE, create);
        }
    }
    private void createAndOpenOldSpIdxTables(boolean create) throws Exception {
        // After the fanout upgrade these tables are not opened, and their handles stay unopened.
        if (!conf.isSpCntrMapImprovedFanoutCompleted()) {
            for (int i = 0; i < numOldSpTables; ++i) {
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
     * Same as createAndOpenTable, but any failure is logged and dropped.
     */
    void createAndOpenTableNoException(String tableName, KvStore<?> table,
                                       int keyType, boolean create)  {
        try {
            createAndOpenTable(tableName, table, keyType, create);
        } catch (Exception e) {
            LOG.info("Ignoring exception during the creation/opening of a KvStore table" + e);
        }
    }

    /**
     * With create true a failure is rethrown; without it the failure is logged and the handle
     * stays unopened.
     */
    public void createAndOpenTableBasedOnRole(String tableName, KvStore<?> table, int keyType, boolean create)
            throws Exception {
        // On Slave skip throwing exceptions since we might have never seen the tables.
        // Slave CLDB needs to be up to fulfill client's lookup requests.
        try{
            createAndOpenTable(tableName, table, keyType, create);
        } catch(Exception e) {
            if (create) {
                LOG.info("throwing exception on master " + e);
                throw e;
            } else {
                // we are on slave and failed to open up the table.
                LOG.info("Ignoring exception on slave during creation/opening of a KvStore table "+ e);
            }
        }
    }
    /**
     * Makes one open attempt. Status 0 means the table is open, 2 is returned without a warning,
     * 19 is thrown, and any other status is logged and returned.
     */
    public int openTableNoRetry(String tName, KvStore<?> table, int keyType) throws Exception {
        int status = 1;
        LOG.debug("KvStore openTableNoRetry: Opening table {}", tName);

        status = lookupTable(tName,table);
        if (status != 0) {
            if(status==19) {
                throw new Exception("KvStore returned error " + status +
                        " while trying to open a table");
            }
            if(status!=2)
                LOG.warn("Table : Open of KvStore table {} failed with status {}", tName, status);
        }
        return status;
    }
    /**
     * With create true, first tries a plain open and returns if it works. Otherwise it creates and
     * then opens, retrying every 10 seconds on create statuses other than 0, 17, 19 and 30, and
     * throwing on 19 or 30. Without create, it makes one open attempt and throws on any nonzero
     * status.
     */
    public void createAndOpenTable(String tName, KvStore<?> table, int keyType, boolean create)
            throws Exception {
        int status = 1;

        if (create) {
            LOG.debug("KvStore createAndOpenTable: Creating table {}", tName);
            //Check if the table already exists, we can catch the exception coming from openTableNoRetry if any
            // and then create the table without any issues
            try {
                status = openTableNoRetry(tName, table, keyType);
                if(status == 0)
                    return;
            } catch(Exception e) {
                //We can safely catch the exception and then do a table open below
            }
        }

        // status starts at 1, or holds the failed open's status, so the loop body always runs at
        // least once.
        while (status != 0) {
            if (create) {
                // mode 432 is octal 0660
                status = createTable(tName, null,  null, 432, keyType);
                // Status 17 from create is handled like success and falls through to the open.
                if (status != 0 && status != 17) {
                    if(status==19 || status==30) {
                        throw new Exception("KvStore returned error " + status +
                                " while creating a table");
                    }
                    LOG.warn("Creation of KvStore table {} failed with status {} " +
                            ".Sleeping for 10 seconds and retrying", tName, status);
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) { }
                    continue;
                }
            }

            LOG.debug("KvStore createAndOpenTable: Opening table {}", tName);
            // An open failure after a create is not retried; it leaves the loop with an exception.
            status = lookupTable(tName,table);
            if (status != 0) {
                throw new Exception("KvStore returned error " + status +
                        " while trying to open the table " + tName);
            }
        }
    }
    /**
     * Keeps retrying every 10 seconds until the open returns 0 or 2, throwing only on 19. The
     * caller learns from 2 that the table is absent.
     */
    private int openTable(String tName, KvStore<?> tableKv) throws Exception {
        int status = -1;

        while (status != 0 && status != 2) {
            status = lookupTable(tName,tableKv);
            // Statuses 0 and 2 end the loop at the while test.
            if((status==0) || (status==2)) continue;
            if(status==19) {
                throw new Exception("KvStore returned error " + status +
                        " while opening a table");
            }
            LOG.warn("Opening of KvStore table {} failed with status {} sleeping for 10 seconds and retrying",
                    tName, status);
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) { }
        }
        return status;
    }
    public int lookupTable(String tName, KvStore<?> tableKv) {
        return tableKv.open(getTablePath(tName));
    }
    public int createTable(String tName, String userOwner, String groupOwner,
            int mode, int type) {
        return kvAdmin.create(getTablePath(tName), userOwner, groupOwner, mode, type);
    }
    public int removeTable(String tableName) {
        return kvAdmin.remove(getTablePath(tableName));
    }
    public int rename(String src, String dest) {
        return kvAdmin.rename(getTablePath(src), getTablePath(dest));
    }
    /**
     * Queues one SP-to-container row on op without applying it. The old layout writes a string key
     * straight into the single map table; the new layout delegates to SpCntrMapHelper and returns
     * its result.
     */
    public boolean addSPContainerKey(Operation op, String spid, int cid, int volid) {
        if (!conf.getOnDiskContainerSizeReductionEnabled()) {
            String key = TableUtils.getStoragePoolContainerKey(spid, cid, volid);
            op.insert(storagePoolContainerMapTable, key, dummyProtoBuf);
            return true;
        }
        return SpCntrMapHelper.getInstance().addSPContainerKey(op, spid, cid, volid);
    }
    /**
     * Mirrors addSPContainerKey with a delete. In the old layout it always returns true.
     */
    public boolean removeSPContainerKey(Operation op, String spid, int cid, int volid) {
        if (!conf.getOnDiskContainerSizeReductionEnabled()) {
            String key = TableUtils.getStoragePoolContainerKey(spid, cid, volid);
            op.delete(storagePoolContainerMapTable, key);
            return true;
        }
        return SpCntrMapHelper.getInstance().removeSPContainerKey(op, spid, cid, volid);
    }
    public int getMaxAeId() {
        return getMaxIdFromTable(aePropertiesTable);
    }
    /**
     * Returns the largest int key of the table, or -1 when the table is empty.
     */
    public int getMaxIdFromTable(KvStore<Integer> table) {
        Fileserver.KvStoreKey maxKey = table.getMaxKey();
        if (maxKey == null) {
            // If key is null then table is empty, so return -1
            return -1;
        }

        return maxKey.getIntKey();
    }
    /**
     * Scans every long key from 0 to Long.MAX_VALUE.
     */
    public Scanner getFileServerPropertiesScanner(boolean keysOnly) {
        return fileServerPropertiesTable.getScanner(
                Long.valueOf(0L), Long.valueOf(Long.MAX_VALUE), keysOnly);
    }
    /**
     * Returns the stored list itself, or null for a host that has no entry.
     */
    public List<CLDBRpcCommonUtils.IpAddr> getHostToExternalIps(String hostName) {
        return externalIpMap.get(hostName);
    }
    /**
     * Replaces the host's external IP list. The old entry is removed first, so a message with no
     * external IPs leaves no entry behind. Messages without a hostname are ignored.
     */
    public void addToexternalIpMap(CLDBProto.FileServerProperties fsProps) {
        if(!fsProps.hasHostname()) { return; }

        removeFromExternalIpMap(fsProps);

        if(fsProps.getExternalIpsCount() == 0) { return; }

        List<CLDBRpcCommonUtils.IpAddr> ipList = new ArrayList<CLDBRpcCommonUtils.IpAddr>();
        // Copies each IPAddress into the RPC utility's address type.
        for(Common.IPAddress ip :fsProps.getExternalIpsList() ) {
            CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
            ipAddr.copyFrom(ip);
            ipList.add(ipAddr);
        }

        String name = fsProps.getHostname();
        externalIpMap.put(name, ipList);
    }
    public void removeFromExternalIpMap(CLDBProto.FileServerProperties fsProps) {
        if(!fsProps.hasHostname()) { return; }

        externalIpMap.remove(fsProps.getHostname());
    }
    /**
     * On a read-only slave this goes through the timed cache. Otherwise it reads the table
     * directly and returns null when the row is missing or does not parse.
     */
    public CLDBProto.FileServerProperties getFileServerProperties(Long fileServerId) {

        if(conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            return getFileServerPropertiesOnSlave(fileServerId);
        }

        CLDBProto.FileServerProperties fsProps = null;
        byte[] data = null;

        try{
            data = fileServerPropertiesTable.lookup(fileServerId);
            if (data == null) return null;
            fsProps = CLDBProto.FileServerProperties.parseFrom(data);
        } catch(com.google.protobuf.InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException: during lookup for fileServer: {}",fileServerId);
            return null;
        }
        return fsProps;
    }
    /**
     * Reads the map without locking, creates a placeholder under the map's monitor if none is
     * there, and then serves or refills the entry under its own monitor. Only one thread at a time
     * reads the table for a given server id.
     */
    private CLDBProto.FileServerProperties getFileServerPropertiesOnSlave(Long fileServerId) {

        long now = System.currentTimeMillis();

        //Try reading from the map without the table lock
        // If there is no entry , we create one and now we need to grab a lock and fill it in.
        FileServerPropertiesEntry fsPropsEntry = slaveFsIdToPropsMap.get(fileServerId);
        CLDBProto.FileServerProperties fsProps = null;

        if (fsPropsEntry == null) {
            //grab a global lock and see if there is no entry in the map which can happen if we are currently building the cache.
            //If there is still no entry the place a placeholder entry.
            synchronized(slaveFsIdToPropsMap) {
                fsPropsEntry = slaveFsIdToPropsMap.get(fileServerId);
                if (fsPropsEntry == null) {
                    fsPropsEntry = new FileServerPropertiesEntry();
                    slaveFsIdToPropsMap.put(fileServerId, fsPropsEntry);
                }
            }
        }

        //Now grab a local lock  which is for only this particular fsid
        //synchronize in the remote possibility that someone has invalidated the value
        //while we were waiting for the global lock above.
        synchronized(fsPropsEntry) {
            // A hit within the minute is parsed fresh from the stored bytes.
            if (fsPropsEntry.isValid(now)) {
                return fsPropsEntry.getProperties();
            }
            byte[] data = null;
            try{
                data = fileServerPropertiesTable.lookup(fileServerId);
                if (data == null) {
                    // Time 0 means the missing row is not cached, so the next call reads the table
                    // again.
                    fsPropsEntry.fillCache(null, 0);
                    return null;
                }
                fsProps = CLDBProto.FileServerProperties.parseFrom(data);
                fsPropsEntry.fillCache(data, now);
            } catch(com.google.protobuf.InvalidProtocolBufferException ie) {
                LOG.warn("InvalidProtocolBufferException during lookup for fileServer: {}", fileServerId);
                // An unparseable row is cached as null for a full minute.
                fsPropsEntry.fillCache(null, now);
            }
            return fsProps;
        }
    }
    /**
     * Rejects a null message with 22 and may shut down the CLDB for an oversized value, then
     * writes one row. The external IP map is updated before apply, whatever status the write
     * returns.
     */
    public int addFileServerProperties(Long fileServerId, CLDBProto.FileServerProperties fsProps, boolean skipLogFlush) {
        int status;

        if (fsProps == null)
            return 22;

        // if debug is enabled prints the file server properties
        if (LOG.isDebugEnabled()) {
            LOG.debug("Ctx: add Single, fsProps: " + CldbUtils.printFSProperties(fsProps));
        }

        // if the size of value we are going to write is more than KvStore supports, shut down CLDB
        shutdownIfValueSizeExceedLimit(fsProps);


        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(fileServerPropertiesTable, fileServerId, fsProps, false);
        addToexternalIpMap(fsProps);

        op.setSkipLogFlush(skipLogFlush);
        status = op.apply();
        if (status != 0) {
            LOG.warn("addFileServerPropertites for fileServerId: {} failed", fileServerId);
        }
        return status;
    }
    // Writes the properties in batches of 20; only the last batch flushes the log.
    public int addFileServerProperties(Map<Long, CLDBProto.FileServerProperties> newProps) {
        int status = 0;
        Operation op = new Operation(kvClnt, cldbCredentials);
        int numEntries = 0;
        int numDone = 0;

        for(Long fsId : newProps.keySet()) {
            CLDBProto.FileServerProperties props = newProps.get(fsId);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ctx: add Multiple, fsProps: " + CldbUtils.printFSProperties(props));
            }
            shutdownIfValueSizeExceedLimit(props);

            op.insert(fileServerPropertiesTable, fsId, props, false);
            addToexternalIpMap(props);
            numEntries++;
            numDone++;

            // With 45 entries, the batches at 20 and 40 skip the flush and the last 5 are flushed
            // after the loop. With exactly 40 entries, the second batch has numDone equal to the
            // size, so it flushes.
            if (numEntries >= 20) {
                if (numDone < newProps.size()) {
                    op.setSkipLogFlush(true);
                }
                status = op.apply();
                if (status != 0) {
                    LOG.warn("Update of FileServer Properties failed with status {}", status);
                    // Stops at the first failed batch. Batches already applied stay written, and
                    // so do the external IP map updates made so far.
                    return status;
                }
                op = new Operation(kvClnt, cldbCredentials);
                numEntries = 0;
            }
        }

        // The tail batch keeps the default flush.
        if (numEntries != 0 ) {
            status = op.apply();
            if (status != 0) {
                LOG.warn("Update of FileServer Properties failed with status {}", status);

            }
        }
        return status;
    }
    private void shutdownIfValueSizeExceedLimit(CLDBProto.FileServerProperties fsProps) {
        // if the size of value we are going to write is greater than what KvStore
        // supports, shut down CLDB
        if (fsProps.getSerializedSize() > 2048-48) {
            // The message names the server, its IPs, the serialized size and the 2000-byte limit,
            // which is the same 2048 - 48 tested above.
            String msg = "FileServer: fs:  " + fsProps.getServerId() + 
                " IP: " + Util.printIPAddresses(fsProps.getIpsList()) +  
                " length is: " + (fsProps.getSerializedSize())  + 
                " what KvStore supports: " + maxKvStoreValueSizeSupported   +
                "   As a workaround  shutdown node, bring up CLDB and then run maprcli node remove command for that node" +
                " Shutting down CLDB";
            LOG.warn(msg);
            CLDBServerHolder.getInstance().getCLDB().shutdown(msg, null);
        }
    }
    public int removeFileServerProperty(Long fileServerId) {
        //Get the file server props so that we can remove them from the external Ip map.
        CLDBProto.FileServerProperties fsprops = getFileServerProperties(fileServerId);
        if (fsprops != null) {
            removeFromExternalIpMap(fsprops);
        }
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.delete(fileServerPropertiesTable, fileServerId);
        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table: removeFileServerPropertites for fileServerId: {} status: {}",
                    fileServerId, status);
        }
        return status;
    }
    private void createUnreachableFSIDTable(boolean create) throws Exception {
        // On create the table is removed and recreated, so it starts empty after each such setup.
        if (create) {
            LOG.info("Deleting and recreating Unreachable FSId table {}",
                    "unreachableFSIdTable");
            removeTable("unreachableFSIdTable");
            createAndOpenTable("unreachableFSIdTable", unreachableFSIdTable,
                    Common.FSKeyType.LongKey.getNumber(), create);
        } else {
            // Without create, the slave reader opens the table instead of the master handle.
            slaveUnreachableFSIDTable.openTable();
        }
    }
    public int persistUnreachableFileServerId(Long fileServerId, CLDBProto.DummyProtobuf dummyprbuf) {
        // Returns 1 without writing unless this CLDB is the read-write master.
        if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
            return 1;
        }
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(unreachableFSIdTable, fileServerId, dummyprbuf, false);
        op.setSkipLogFlush(true);

        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table: persistUnreachableFileServerId for fileServerId: {} failed",
                    fileServerId);
        }
        return status;
    }
    public int removeUnreachableFileServerId(Long fileServerId) {
        if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
            return 1;
        }
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.delete(unreachableFSIdTable, fileServerId);
        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table: removeUnreachableFileServerId for fileServerId: {} failed with status: {}",
                    fileServerId, status);
        }
        return status;
    }
    /**
     * Returns true if fileServerId is present in unreachableFSIDTable
     * This method should only be used on slave CLDB
     */
    public boolean isUnreachableFSIdOnSlave(Long fileServerId) {
        // Uses the slave reader, which is opened only on the non-create path.
        return slaveUnreachableFSIDTable.isKeyExists(fileServerId);
    }
    public int dbReplGatewayConfigSet(String clusterName, String gatewayConfig) {
        // Null arguments return 22 without writing.
        if (clusterName == null || gatewayConfig == null) {
            return 22;
        }
        Operation op = new Operation(kvClnt, cldbCredentials);
        Fileserver.KvStoreKey key = dbReplGatewayConfigTable.parseKvStoreKey(clusterName);
        // The config string is stored as raw UTF-8 bytes, with no message wrapper.
        ByteString valBytes = ByteString.copyFromUtf8(gatewayConfig);
        op.insert(dbReplGatewayConfigTable, key, valBytes);
        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table: dbReplGatewayConfigSet for cluster: {} failed",
                    clusterName);
        }
        return status;
    }
    public Scanner dbReplGatewayConfigScanner() {
        // Returns null when the handle has no fid, meaning it was never opened, or when the table
        // has no keys at all.
        if(dbReplGatewayConfigTable.getFid() == null) 
            return null;
        // Starts at the empty-string key, so the scan covers every cluster name up to the largest
        // key.
        Fileserver.KvStoreKey startKey = dbReplGatewayConfigTable.parseKvStoreKey("");
        Fileserver.KvStoreKey endKey = dbReplGatewayConfigTable.getMaxKey(); 
        if(endKey == null) 
            return null;
        return dbReplGatewayConfigTable.getScanner(startKey, endKey, false);
    }
    public String dbReplGatewayConfigGet(String clusterName) {
        byte[] data = null;
        data = dbReplGatewayConfigTable.lookup(clusterName);
        if (data == null) {
            LOG.debug("Table : Unable to find GatewayConfig for cluster {}", clusterName);
            return null;
        }
        // Decodes the bytes with the platform default charset.
        return new String(data);
    }
    public int dbReplGatewayConfigDelete(String clusterName) {
        if (clusterName == null) {
            return 22;
        }
        byte[] data = null;
        data = dbReplGatewayConfigTable.lookup(clusterName);
        // A missing row returns 2 without queuing a delete.
        if (data == null) {
            return 2;
        }
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.delete(dbReplGatewayConfigTable, clusterName);
        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table: dbReplGatewayConfigDelete for cluster: {}" ,
                    (clusterName + " failed"));
        }
        return status;
    }
    /**
     * Divides the transaction limit by the updates each container costs, which is replFactor plus
     * 4. If the limit were 140, replFactor 3 would allow 20 containers; any remainder is dropped.
     */
    public int maxContainersPerCreate(int replFactor) {
        int maxUpdates = Common.MapRSharedConfigInfo.getDefaultInstance()
            .getMaxKvStoreOpsInTransaction();

        // updates per container: one per replica plus 4 extra
        int updatesPerContainer = replFactor + 4;
        return maxUpdates/updatesPerContainer; 
    }
    // Convenience function to get storagePoolContainerKey
    public String getStoragePoolContainerKey(String spid, int cid, int volumeId) {
        return TableUtils.getStoragePoolContainerKey(spid, cid, volumeId);
    }
    /**
     * Uses the same map-then-entry locking as the file server cache. Every result is cached with
     * the current time, including a missing row, and the window is ten minutes.
     */
    public CLDBProto.StoragePoolProperties getSPPropertiesFromIdxOnSlave(long idx) {

        byte[] data = null;
        CLDBProto.StoragePoolProperties spProps = null;
        long now = System.currentTimeMillis();
        StoragePoolPropertiesEntry spPropsEntry = null;

        //Try reading from the map without the table lock
        // If there is no entry , we create one and now we need to grab a lock and fill it in.
        spPropsEntry = slaveSPPropertiesMap.get(idx);
        if (spPropsEntry == null) {
            //grab a global lock and see if there is no entry in the map which can happen if we are currently building the cache.
            //If there is still no entry the place a placeholder entry.
            synchronized(slaveSPPropertiesMap) {
                spPropsEntry = slaveSPPropertiesMap.get(idx);
                if (spPropsEntry == null) {
                    spPropsEntry = new StoragePoolPropertiesEntry();
                    slaveSPPropertiesMap.put(idx, spPropsEntry);
                }
            }
        }

        //Now grab a local lock  which is for only this particular spidx
        //synchronize in the remote possibility that someone has invalidated the value
        //while we were waiting for the global lock above.
        synchronized(spPropsEntry) {
            if (spPropsEntry.isValid(now)) {
                return spPropsEntry.getProperties();
            }

            try {
                data = spPropertiesTable.lookup(idx);
                if (data != null) {
                    spProps = CLDBProto.StoragePoolProperties.parseFrom(data);
                    // The returned message carries the expanded spid. The cache keeps the raw
                    // bytes and expands them again on each hit.
                    String spid = Util.expandSpId(spProps.getSpid());
                    spProps = CLDBProto.StoragePoolProperties
                            .newBuilder(spProps).setSpid(spid).build();
                } else {
                    LOG.warn("Lookup on the SP table for {} returned null on the slave CLDB", idx);
                    //Make the data null on the cache so that readers know that .
                    data = null;
                }
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("InvalidProtocolBufferException while parsing sp properties for {}", idx);
                data = null;
            }
            spPropsEntry.fillCache(data, now);
            return spProps;
        }
    }
    /**
     * Queues location rows and SP container keys on one Operation and applies it once. Returns 0
     * without writing when nothing was queued.
     */
    public int batchContainerUpdate(List<CLDBProto.ContainerInfo> strippedCInfos,
            List<String> spTableKeys, List<String> delSpTableKeys,
            boolean skipLogFlush) {

        boolean applyNeeded = false;
        Operation op = new Operation(kvClnt, cldbCredentials);

        op.setSkipLogFlush(skipLogFlush);

        // Here before updating, check whether the container has
        // been recently updated and can be skipped
        for (CLDBProto.ContainerInfo cInfo: strippedCInfos) {

            // Containers flagged to skip their on-disk update are counted and left out of the
            // write.
            if (cInfo.hasContainerInMemoryMetaData() &&
                cInfo.getContainerInMemoryMetaData().getSkipOnDiskUpdate()) {
                LOG.debug("batchContainerUpdate: Skipping table update for cid: {}",
                        cInfo.getContainerId());
                metrics.skipContainerOnDiskUpdate.inc();
                continue;
            }


            applyNeeded = true;
            getRWContainerDBHandle().insertContainerLocationInfo(op, cInfo);
        }

        if (spTableKeys != null) {
            for (String spKey: spTableKeys) {
                // Each key splits into spid, volume id and container id, in that order.
                String parts[] = TableUtils.getFileServerContainerKeyParts(spKey);
                String spid = parts[0];
                Integer volid = Integer.valueOf(parts[1]);
                Integer cid = Integer.valueOf(parts[2]);
                // In the new layout a false result leaves only this key out; the rest of the batch
                // still goes through.
                boolean added = addSPContainerKey(op, spid, cid, volid);
                if (added) {
                    applyNeeded = true;
                } else {
                    LOG.warn("batchContainerUpdate: Unknown spid {} not adding SPContainer key for {} in volume {}",
                            spid, cid, volid);
                }
            }
        }

        if (delSpTableKeys != null) {
            for (String spKey: delSpTableKeys) {
                String parts[] = TableUtils.getFileServerContainerKeyParts(spKey);
                String spid = parts[0];
                Integer volid = Integer.valueOf(parts[1]);
                Integer cid = Integer.valueOf(parts[2]);
                removeSPContainerKey(op, spid, cid, volid);
                // Deletes always mark the batch as needing an apply, whatever the helper returns.
                applyNeeded = true;
            }
            // Counted once per call that has a non-null delete list, even an empty one.
            metrics.storagePoolDelete.inc();
       }
       if (applyNeeded == false) {
            return 0;
       }

       metrics.batchcontainerupdate.inc();
       if (!skipLogFlush) {
           metrics.batchcontainerupdateLogFlush.inc();
       }
       return op.apply();
    }

	/**
	 * Rewrites one container's location and deletes the SP container keys of servers that no
	 * longer hold a replica, all in one apply.
	 */
	public int updateContainerLocationInfo(CLDBProto.ContainerInfo newCInfo, 
			List<Common.Server> unUsedServers) {
		Operation op = new Operation(kvClnt, cldbCredentials);

		RWContainerDB containerDBHandle = getRWContainerDBHandle();

		containerDBHandle.insertContainerLocationInfo(op, newCInfo);	

		// remove the old spid<->container values for the servers which 
		// doesn't have any replicas of this container now
		for (Common.Server server : unUsedServers) {
			removeSPContainerKey(op, server.getSpInfo().getSpId(), 
					newCInfo.getContainerId(), newCInfo.getVolumeId());
		}

		// Counted on every call, including when unUsedServers is empty.
		metrics.storagePoolDelete.inc();

		return op.apply();
	}
	public int clusterRemove(String name) {
		LOG.debug("Table : Request to remove cluster properties with key : {}", name);

		Operation op = new Operation(kvClnt, cldbCredentials);
		op.delete(clusterPropertiesTable, name);

		return op.apply();
	}
	public int insertClusterProperties(CLDBProto.ClusterProperties cluster) {
		// Uses the cluster's own name as the key.
		return insertClusterProperties(cluster, cluster.getName());
	}
	public int insertClusterProperties(CLDBProto.ClusterProperties cluster, String key) {
		LOG.debug("Table : Request to update properties of cluster with key : {}", key);

		Operation op = new Operation(kvClnt, cldbCredentials);
		op.insert(clusterPropertiesTable, key, cluster);

		return op.apply();
	}
	/**
	 * True when the UUID has a row; only its presence is stored.
	 */
	public boolean volumeUUIDExists(long uuid) {
		byte[] data = null;
		data = volumeUUIDTable.lookup(uuid); 
		if(data == null)
			return false;
		else
			return true;
	}
	/**
	 * Writes a new volume's properties, name and mount rows, atime, quota and UUID marker, plus
	 * optional ACEs, tier key and mirror map row, all in one Operation.
	 */
	public int volumeCreate(CLDBProto.VolumeProperties volProps, Common.VolumeAces volumeAces, Security.Key tierKey) {
		int volumeId = volProps.getVolumeId();
		LOG.debug("Table : Request to create volume with name : {} with ID {} root container {}",volProps.getVolumeName(), volumeId, volProps.getRootContainerId());

		// The quota starts from the volume's configured size, with 0 MB used.
		CLDBProto.VolumeQuotaInfo volumeQuota = CLDBProto.VolumeQuotaInfo.newBuilder().setVolumeQuotaSizeMB(volProps.getVolumeQuotaSizeMB()).setVolumeUsedSizeMB(0L).build();

		long aTime = System.currentTimeMillis();
		CLDBProto.VolumeTableAtime volAtime = CLDBProto.VolumeTableAtime.newBuilder().setAtime(aTime).build();

		Operation op = new Operation(kvClnt, cldbCredentials);
		int status;

		try {
			op.insert(volumePropertiesTable, volumeId, volProps, false);
            // The final true marks the name as new. A nonzero status returns before anything is
            // applied.
            status = hashedStringHelper.addVolumeNameAndMountToOp(
                    op, volProps.getVolumeName(),
                    volProps.hasMountDir() ? volProps.getMountDir() : null,
                    volumeId, true /*newVolume*/);
			if (status != 0) {
				LOG.error("volumeCreate: addVolumeNameAndMountToOp failed: {} volId: {}", volProps.getVolumeName(), volumeId);
				return status;
			} 
            
            op.insert(volumeAtimeTable, volumeId, volAtime, false);
			op.insert(volumeQuotaTable, volumeId, volumeQuota, false);
			op.insert(volumeUUIDTable, volProps.getVolumeUUID(), dummyProtoBuf, false);
            if (volumeAces != null) {
                op.insert(volumeAceKvStore, volumeId, volumeAces, false);
            }

			if (tierKey != null) { 
				op.insert(tierEncryptionKeyTable, volumeId, tierKey);
			}

			if (volProps.getIsMirrorVol()) {
				CLDBProto.MirrorInfo mirrorInfo = volProps.getMirrorInfo();

				// The key joins the source volume, the source cluster and this volume's id, so
				// volumeMirrorIdsForRwVolume can range-scan all mirrors of one source.
				String volumeMirrorsMapKey = TableUtils.getMirrorVolumesMapKey(mirrorInfo.getSrcVolumeName(),
						mirrorInfo.getSrcClusterName(), volProps.getVolumeId());
				op.insert(mirrorVolumesMapTable, volumeMirrorsMapKey, dummyProtoBuf);
			}

			status = op.apply();
		}
		finally {
			// Runs on every exit, including the early return after a helper failure.
			op.cleanUpForHashedStringTables();
		}

		return status;
	}
	/**
	 * Range-scans mirror map keys for the given source from id 0 to Integer.MAX_VALUE and returns
	 * the third key part of each as a mirror volume id. Slaves use the cached variant instead.
	 */
	public List<Integer> volumeMirrorIdsForRwVolume(String volName, String srcClusterName) {
		if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return volumeMirrorIdsForRwVolumeOnSlave(volName, srcClusterName);
		}
		List<Integer> mirrorVolIds = new ArrayList<Integer>();
		// Fetch volume mirror ids for a source volume and source cluster name.
		// The start and end keys bound the range of mirror volume ids of the source volume.
		String startKey = TableUtils.getMirrorVolumesMapKey(volName,
				srcClusterName, 0);

		String endKey = TableUtils.getMirrorVolumesMapKey(volName,
				srcClusterName, Integer.MAX_VALUE);

		Scanner mirrorVolumes = mirrorVolumesMapTable.getScanner(startKey, endKey, true);

		Fileserver.KvMsg msg;
		while ((msg = mirrorVolumes.next()) != null) {
			String volumeMirrorKey = msg.getKey().getVarKey().toStringUtf8();
			String[] keyParts = TableUtils.getMirrorVolumesMapKeyParts(volumeMirrorKey);
			int mirrorVolId = Integer.parseInt(keyParts[2]);
			mirrorVolIds.add(mirrorVolId);
		}
		mirrorVolumes.close();

		return mirrorVolIds;
	}
	// This API is used only on slave. It will use cached map.
	private List<Integer> volumeMirrorIdsForRwVolumeOnSlave(String volName, String srcClusterName) {
		long now = System.currentTimeMillis();

		// Fetch volume mirror ids for a source volume and source cluster name.
		// The start and end keys bound the range of mirror volume ids of the source volume.
		String startKey = TableUtils.getMirrorVolumesMapKey(volName,
				srcClusterName, 0);

		String endKey = TableUtils.getMirrorVolumesMapKey(volName,
				srcClusterName, Integer.MAX_VALUE);

		// The range start key alone identifies the source volume and cluster, so it serves as the
		// cache key.
		MirrorIdsEntry mirrorIdsEntry = slaveMirrorIdsMap.get(startKey);
		if (mirrorIdsEntry == null) {
			synchronized(slaveMirrorIdsMap) {
				mirrorIdsEntry = slaveMirrorIdsMap.get(startKey);
				if(null==mirrorIdsEntry) {
					mirrorIdsEntry = new MirrorIdsEntry();
					slaveMirrorIdsMap.put(startKey, mirrorIdsEntry);
				}
			}
		}

		List<Integer> mirrorVolIds = new ArrayList<Integer>();
		synchronized(mirrorIdsEntry) {
			if (mirrorIdsEntry.isValid(now)) {
				// Returns the cached list itself, so all callers share one list object until it
				// expires.
				return mirrorIdsEntry.ids;
			}

			Scanner mirrorVolumes = mirrorVolumesMapTable.getScanner(startKey, endKey, true);

			Fileserver.KvMsg msg;
			while ((msg = mirrorVolumes.next()) != null) {
				String volumeMirrorKey = msg.getKey().getVarKey().toStringUtf8();
				String[] keyParts = TableUtils.getMirrorVolumesMapKeyParts(volumeMirrorKey);
				int mirrorVolId = Integer.parseInt(keyParts[2]);
				mirrorVolIds.add(mirrorVolId);
			}
			mirrorVolumes.close();
			// An empty result is cached for a minute like any other.
			mirrorIdsEntry.fillCache(mirrorVolIds, now);
		}

		return mirrorVolIds;
	}
	/**
	 * Marks the volume and any backend volumes delete-in-progress and removes its atime, quota,
	 * mirror, name and mount rows. The properties and UUID rows stay for volumePurge. Returns true
	 * only when the write succeeded and a root container was passed.
	 */
	public boolean volumeRemove(
            CLDBProto.VolumeProperties volProps, 
            CLDBProto.ContainerInfo rootContainer, 
            List<CLDBProto.VolumeProperties> backendVolsPropsList) {

		int volumeId = volProps.getVolumeId();
		LOG.info("volumeRemove: For volume: {} id: {} rootContainerNull: {}", volProps.getVolumeName(), volumeId, rootContainer==null);

		Operation op = new Operation(kvClnt, cldbCredentials);
		int status;

        // If the volume is not yet marked, tieringSuspendedBy is also cleared; an already-marked
        // message is written unchanged.
        if (!volProps.getDeleteInProg()) {
            volProps = CLDBProto.VolumeProperties
                .newBuilder(volProps).setDeleteInProg(true).clearTieringSuspendedBy().build();
        }

		try {
			op.insert(volumePropertiesTable, volumeId, volProps, false);

            if(backendVolsPropsList != null) {
                for (CLDBProto.VolumeProperties backendVolProps: backendVolsPropsList) {
                    // Null entries in the backend list are skipped.
                    if (backendVolProps == null) {
                        continue;
                    }
                    CLDBProto.VolumeProperties newBackVolProps = CLDBProto.VolumeProperties
                        .newBuilder(backendVolProps).setDeleteInProg(true).build();
                    op.insert(volumePropertiesTable, newBackVolProps.getVolumeId(), newBackVolProps, false);
                }
            }

            op.delete(volumeAtimeTable, volumeId);
			op.delete(volumeQuotaTable, volumeId);

			if (volProps.getIsMirrorVol()) {
				CLDBProto.MirrorInfo mirrorInfo = volProps.getMirrorInfo();

				String volumeMirrorsMapKey = TableUtils.getMirrorVolumesMapKey(mirrorInfo.getSrcVolumeName(),
						mirrorInfo.getSrcClusterName(), volProps.getVolumeId());
				op.delete(mirrorVolumesMapTable,  volumeMirrorsMapKey);

			}

			status = hashedStringHelper.addDeleteToOpForVol(op, volumeNameTable,
					hashedVolumeNameTable, volProps.getVolumeName());
			if (status != 0) {
				LOG.error("volumeRemove: Insert of volume: {} id: {} failed", volProps.getVolumeName(), volumeId);
				// A helper failure returns false before anything is applied.
				return false;
			}

			if (volProps.hasMountDir()) {
				status = hashedStringHelper.addDeleteToOpForVol(op, volumePathTable,
						hashedVolumePathTable, volProps.getMountDir());	
				if (status != 0) {
					LOG.error("volumeRemove: Insert of volume Path: {} id: {} failed", volProps.getMountDir(), volumeId);
					return false;
				}
            }
            
			status = op.apply();
		} finally {
			op.cleanUpForHashedStringTables();
		}

		// A null root container makes the result false even after a successful write.
		if (!((status == 0) && (rootContainer != null))) {
			LOG.error("volumeRemove: volume: {} id: {} failed", volProps.getVolumeName(), volumeId);
			return false; 
		}

		return true;
	}
	public boolean isVolumeRemoveCompleted(CLDBProto.VolumeProperties volProps) {
		// volumeRemove deletes the name row, so its absence means the removal went through.
		Integer lookedupId = hashedStringHelper.lookupVolId(volumeNameTable, hashedVolumeNameTable,
				volProps.getVolumeName());
		return (lookedupId == null);
	}
	public int volumePurge(final CLDBProto.VolumeProperties volProps) {

		// This anonymous subclass's instance initializer queues both deletes as op is built.
		Operation op = new Operation(kvClnt, cldbCredentials) {{
			delete(volumePropertiesTable, volProps.getVolumeId());
			delete(volumeUUIDTable, volProps.getVolumeUUID());

		}};

		return op.apply();

	}
    public int updateVolumeMaxSize(int volumeId) {

        int status = 0;
		// Only volumes present in the in-memory map are flushed; otherwise 0 is returned and
		// nothing is written.
		VolumeInfoInMemory volInfo =
			CLDBServerHolder.getInstance().getVolumeMap().getVolumeInfoInMemory(volumeId);

		if (volInfo != null) {
            status = volInfo.flushVolumeProperties();
		}

        return status;
    }
	/**
	 * Rewrites the properties row and, through the helper, the name and mount rows. A helper
	 * failure returns before anything is applied.
	 */
	public int updateVolumeProperties(CLDBProto.VolumeProperties volume) {

		int volumeId = volume.getVolumeId();
		LOG.debug("Updating VolumeProperties for volume: {} with id: {}", volume.getVolumeName(), volumeId);

		Operation op = new Operation(kvClnt, cldbCredentials);
		int status;

		try {
			op.insert(volumePropertiesTable, volumeId, volume, false);
            status = hashedStringHelper.addVolumeNameAndMountToOp(
                op, volume.getVolumeName(),
                volume.hasMountDir() ? volume.getMountDir() : null,
                volumeId);
                
			if (status != 0) {
				LOG.error("updateVolumeProperties: addVolumeNameAndMountToOp failed: {} volId: {}", volume.getVolumeName(), volumeId);
				return status;
			}
			status = op.apply();
		}
		finally {
			op.cleanUpForHashedStringTables();
		}

		return status;
	}
	// Updates only the volume properties table, without the name and path tables.
	public int updateVolumePropertiesTableOnly(final CLDBProto.VolumeProperties volProps) {

		int volumeId = volProps.getVolumeId();
		LOG.debug("Updating VolumeProperties only for volume: {} id: {}", volProps.getVolumeName(), volumeId);

		Operation op = new Operation(kvClnt, cldbCredentials);
		op.insert(volumePropertiesTable, volumeId, volProps);

		return op.apply();

	}
	public int updateVolumeAtime(int volumeId, long aTime)
	{
		int status = 0;
		LOG.debug("Updating volume Atime for volume ID : {}", volumeId);
		CLDBProto.VolumeTableAtime volAtime = CLDBProto.VolumeTableAtime.newBuilder().setAtime(aTime).build();

		Operation op = new Operation(kvClnt, cldbCredentials);
		op.insert(volumeAtimeTable, volumeId, volAtime, false);
		// Frequent update, so skip the log flush for it.
		op.setSkipLogFlush(true);
		status = op.apply();
		return status;
	}
	/**
	 * Returns -1 for a null or unknown name; slaves answer from the cache.
	 */
	public int volumeIdFromName(String volName) {
		if(volName==null) {
			return -1;
		}
		if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return volumeIdFromNameOnSlave(volName);
		}
		Integer lookedupId = hashedStringHelper.lookupVolId(volumeNameTable,
				hashedVolumeNameTable, volName);
		return (lookedupId==null) ? -1 : lookedupId;
	}
	private int volumeIdFromNameOnSlave(String volName) {
		long now = System.currentTimeMillis();

		// Placeholder creation and refill use the same two-level locking as the other slave
		// caches.
		VolumeIdEntry volIdEntry = slaveVolNameToIdMap.get(volName);
		if (volIdEntry == null) {
			synchronized(slaveVolNameToIdMap) {
				volIdEntry = slaveVolNameToIdMap.get(volName);
				if(null==volIdEntry) {
					volIdEntry = new VolumeIdEntry();
					slaveVolNameToIdMap.put(volName, volIdEntry);
				}
			}
		}

		int volId = -1;
		Integer lookedupId;
		synchronized(volIdEntry) {
			if (volIdEntry.isValid(now)) {
				return volIdEntry.id;
			}
			lookedupId = hashedStringHelper.lookupVolId(volumeNameTable,
					hashedVolumeNameTable, volName);
			volId = (lookedupId==null) ? -1 : lookedupId;

			// dont cache in cases where volume is not found:
			// a negative cache would let one create a volume
			// and not operate on it for 1 minute.
			if (volId == -1) {
				volIdEntry.fillCache(volId, 0);
				return volId;
			}
			volIdEntry.fillCache(volId, now);
		}
		return volId;	
	}
	/**
	 * There is no slave cache for paths, so every call reads the table.
	 */
	public int volumeIdFromPath(String volPath) {
		if(volPath==null) {
			return -1;
		}		
		Integer lookedupId = hashedStringHelper.lookupVolId(volumePathTable,
				hashedVolumePathTable, volPath);
		return (lookedupId==null) ? -1 : lookedupId;
	}
	public CLDBProto.VolumeProperties volumePropertiesLookup(String volName) {
		// Goes from name to id and then from id to properties; an unknown name gives null.
		int volId = volumeIdFromName(volName);
		if(volId==-1) {
			return null;
		}
		return volumePropertiesLookup(volId);
	}
	/**
	 * On the master this reads the row directly; a missing or unparseable row yields null.
	 */
	public CLDBProto.VolumeProperties volumePropertiesLookup(int volumeId) {
		if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return volumePropertiesLookupOnSlave(volumeId);
		}
		byte [] data = null;
		CLDBProto.VolumeProperties volProperties = null;
		try {
			data = volumePropertiesTable.lookup(volumeId);
			if (data == null)
				LOG.debug("Table : Could not get volume properties for volumeID : {}", volumeId);
			else
				volProperties = CLDBProto.VolumeProperties.parseFrom(data);
		} catch (InvalidProtocolBufferException e) {
			LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer in volumeLookup for volume {}", volumeId);
		}
		return volProperties;
	}
	// cheking the local cache on slave O_RDONLY CLDB
	private CLDBProto.VolumeProperties volumePropertiesLookupOnSlave(int volumeId) {

		long now = System.currentTimeMillis();

		VolumePropertiesEntry volPropEntry;

		volPropEntry = slaveVolIdToPropsMap.get(volumeId);	
		if (volPropEntry == null) {
			synchronized(slaveVolIdToPropsMap) {
				volPropEntry = slaveVolIdToPropsMap.get(volumeId);
				if(null==volPropEntry) {
					volPropEntry = new VolumePropertiesEntry();
					slaveVolIdToPropsMap.put(volumeId, volPropEntry);
				}
			}
		}

		byte[] data = null;
		CLDBProto.VolumeProperties volProperties = null;
		synchronized(volPropEntry) {
			if (volPropEntry.isValid(now)) {
				return volPropEntry.getProperties();
			}

			try {
				data = volumePropertiesTable.lookup(volumeId);
				if (data == null) {
					LOG.debug("Table : Could not get volume properties for volumeID : {}", volumeId);
					// Missing rows are not cached.
					volPropEntry.fillCache(null, 0);
					return null;
				}

				volProperties = CLDBProto.VolumeProperties.parseFrom(data);
                // Old-format ACLs get VOLUME_ADMIN added wherever full control is allowed and are
                // then marked as new format.
                if (volProperties != null && volProperties.hasAcl() && (!volProperties.hasNewAclFormat() || !volProperties.getNewAclFormat())) { 
                    volProperties = CLDBProto.VolumeProperties.newBuilder(volProperties).setAcl(updateVolAdminAcls(volProperties.getAcl().toBuilder())).setNewAclFormat(true).build();
                }
				// The converted bytes are what gets cached, so later hits skip the conversion.
				data = volProperties.toByteArray(); 
			} catch (InvalidProtocolBufferException ie) {
				LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer in volumeLookup for volume {}", volumeId);
				// A parse failure caches null data for a minute, and getProperties then yields
				// null.
				data = null;
			}
			volPropEntry.fillCache(data, now);
		}
		return volProperties;
	}
	/*
	 * Scan the table for the last key and return the first unused key after it.
	 */
	public int getNextIntKey(KvStore<Integer> table){
		// Walks the whole table to find the last key the scan returns.
		Scanner scanner = table.getScanner(0, false);
		Fileserver.KvMsg msg = null;
		Fileserver.KvMsg lastMsg = null;

		while ((msg = scanner.next()) != null) {
			lastMsg = msg; 
		}

		int startKey = 0;
		if (lastMsg != null) {
			startKey = lastMsg.getKey().getIntKey();
		}

		LOG.error("getNextIntKey start with key {}", startKey);

		int currentKey = startKey;
		byte[] data = null;

		// Loop till we find unused key.
		do {
			// Probes forward from that last key: if the last key is 5 and key 6 is free, 6 comes
			// back.
			currentKey++;

			// Keep the intKey a non-negative number
			// so reset the intKey to 0 if it reaches the int limit MAX_VALUE.
			if (currentKey == Integer.MAX_VALUE) {
				// When the probe reaches Integer.MAX_VALUE it wraps to 0, so the search can reuse
				// low keys.
				currentKey = 0;
			}

			data = table.lookup(currentKey);

			// The first key with no row is returned. A full lap back to the start ends the loop
			// and returns 0, which tierCreate and offloadRuleCreate treat as no id being left.
			if (data == null) {
				LOG.error("getNextIntKey return key {}", currentKey);
				return currentKey;
			}
		} while (currentKey != startKey);

		// We should never reach here. The data in the table must be in a bad state!
		return 0;
	}
	public Security.Key getTierEncryptionKey(int volumeId) {
		byte [] data = null;
		Security.Key key = null;
		try {
			data = tierEncryptionKeyTable.lookup(volumeId);
			if (data == null) {
				LOG.debug("Table : Could not get tier key for volume {}", volumeId);
			} else {
				key = Security.Key.parseFrom(data);
			}
		} catch (InvalidProtocolBufferException e) {
			LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer in getTierEncryptionKey for volume {}", volumeId);
		}
		return key;
	}

    /**
     * Uses the given tier id or, when it is 0, allocates one with getNextIntKey; an allocation of
     * 0 returns 28. Writes the properties with the id set, together with the name row, in one
     * apply.
     */
    public int tierCreate(CLDBProto.TierProperties tierProps) {
         // - Add entry to TierPropsTable
        //getInput from tierProps
        int tierId = tierProps.getTierId();
        String tierName = tierProps.getTierName();
        if (tierId == 0) {
            tierId = getNextIntKey(tierPropertiesTable);
        }
        if (tierId == 0) {
            LOG.error("Table: Can not create more tier Max limit reached");
            return 28;
        }
        LOG.debug("Table : Request to create tier with name : {} with ID {}",
                  tierProps.getTierName(), tierId);

        Operation op = new Operation (this.kvClnt, this.cldbCredentials);
        // Update tier Props to have TierId
        CLDBProto.TierProperties newTierProps = CLDBProto.TierProperties.newBuilder (tierProps).setTierId (tierId).build ();
        try {
            op.insert (this.tierPropertiesTable, tierId, newTierProps);
            // Add to tier name table

            int status = hashedStringHelper.addInsertToOpForTier(op,tierNameTable,hashedTierNameTable,tierName,tierId,true);
            if (status != 0) {
                LOG.error("tierCreate: addInsertToOp failed for tier: {} tierId: {}",tierName,tierId);
                return status;
            }

            return op.apply();
        } finally {
          op.cleanUpForHashedStringTables();
        }
    }
    /**
     * Reads the tier first, because the name row is keyed by name, then deletes both rows
     * together. A helper failure returns -1.
     */
    public int tierRemove(int tierId) {

        Operation op = new Operation (this.kvClnt, this.cldbCredentials);
        CLDBProto.TierProperties props = tierPropertiesLookup(tierId);
        String tierName = props.getTierName();
        try {
            // remove from tier properties and tier name table.
            op.delete(this.tierPropertiesTable, tierId);

            int status = hashedStringHelper.addDeleteToOpForTier(op,tierNameTable,hashedTierNameTable,tierName);
            if (status != 0) {
                LOG.error("tierRemove: Removal for tier:{} tierId: {} failed",tierName,tierId);
                return -1;
            }
            return op.apply();
        } finally {
            op.cleanUpForHashedStringTables();
        }
    }
    /**
     * Overwrites the properties row only; the name tables are not touched here.
     */
    public int updateTierProperties(CLDBProto.TierProperties tierProps) {
        int tierId  = tierProps.getTierId();
        LOG.debug("Table : Updating tier : {} ID : {}", tierProps.getTierName(), tierId);
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(tierPropertiesTable, tierId, tierProps);
        return op.apply();
    }
    /**
     * Goes from name to id and then from id to properties; an unknown name gives null.
     */
    public CLDBProto.TierProperties tierPropertiesLookup(String tierName) {
        int tierId = tierIdFromName(tierName);
        if (tierId == -1) {
            return null;
        }
        return tierPropertiesLookup(tierId);
    }
    public CLDBProto.TierProperties tierPropertiesLookup(int tierId) {
        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            return tierPropertiesLookupOnSlave(tierId);
        }

        byte  data[] = null;
        CLDBProto.TierProperties tierProps = null;
        try {
            data = tierPropertiesTable.lookup(tierId);
            if (data == null) {
                LOG.debug("Table : Could not get tier properties for {}", tierId);
            } else {
                tierProps = CLDBProto.TierProperties.parseFrom(data);
            }
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer " +
                    "in tierLookup for tier {}", tierId);
        }
        return tierProps;
    }
    /**
     * Caches every result for a minute, including a missing row as null data.
     */
    public CLDBProto.TierProperties tierPropertiesLookupOnSlave(int tierId) {
        long now = System.currentTimeMillis();
        TierPropertiesEntry tierEntry = slaveTierIdToPropsMap.get(tierId);
        if (tierEntry == null) {
           synchronized(slaveTierIdToPropsMap) {
               tierEntry = slaveTierIdToPropsMap.get(tierId);
               if (tierEntry == null) {
                   tierEntry = new TierPropertiesEntry();
                   slaveTierIdToPropsMap.put(tierId, tierEntry);
               }
           }
        }

        byte  data[] = null;
        CLDBProto.TierProperties tierProps = null;

        synchronized (tierEntry) {
            if (tierEntry.isValid(now) == true) {
                return tierEntry.getProperties();
            }

            try {
                data = tierPropertiesTable.lookup(tierId);
                if (data == null) {
                    LOG.debug("Table : Could not get tier properties for {}", tierId);
                } else {
                    tierProps = CLDBProto.TierProperties.parseFrom(data);
                }
            } catch (InvalidProtocolBufferException ie) {
                LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer {}", tierId);
                data = null;
            }
            tierEntry.fillCache(data, now);
            return tierProps;
        }
    }
    public int tierIdFromName(String tierName) {
        if (tierName == null) {
            return -1;
        }
        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            return tierIdFromNameOnSlave(tierName);
        }

        Integer lookedupId = hashedStringHelper.lookupTierId(tierNameTable,hashedTierNameTable,tierName);
        return lookedupId == null ? -1 : lookedupId;
    }
    /**
     * Caches -1 as well, so a tier created after a miss may stay unknown here for up to a minute.
     */
    private int tierIdFromNameOnSlave(String tierName) {
        TierIdEntry tierIdEntry = slaveTierNameToIdMap.get(tierName);
        if (tierIdEntry == null) {
            synchronized (slaveTierNameToIdMap) {
                tierIdEntry = slaveTierNameToIdMap.get(tierName);
                if (tierIdEntry == null) {
                    tierIdEntry = new TierIdEntry();
                    slaveTierNameToIdMap.put(tierName, tierIdEntry);
                }
            }
        }

        long now = System.currentTimeMillis();
        int tierId = -1;

        synchronized (tierIdEntry) {
            if (tierIdEntry.isValid(now) == true) {
                return tierIdEntry.id;
            }

            Integer lookedupId = hashedStringHelper.lookupTierId(tierNameTable, hashedTierNameTable, tierName);
            tierId = lookedupId == null ? -1 : lookedupId;
            tierIdEntry.fillCache(tierId, now);
            return tierId;
        }
    }
    /**
     * Rows that fail to parse are skipped with a warning.
     */
    public List<CLDBProto.TierProperties> getTierList() {
        List<CLDBProto.TierProperties> tierList = new ArrayList<CLDBProto.TierProperties>();
        byte  data[] = null;

        Scanner tierScanner = tierPropertiesTable.getScanner (false);
        Fileserver.KvMsg msg;
        while ((msg = tierScanner.next()) != null) {
            try {
                data  = msg.getValue().toByteArray();
                if (data == null)
                {
                    LOG.debug("Table : Got null value for {}", msg.getKey().getIntKey());
                    continue;
                }
                CLDBProto.TierProperties tierProps = CLDBProto.TierProperties.parseFrom(data);
                tierList.add(tierProps);
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("InvalidProtocolBufferException : Protocol buffer exception during tierList for path");
            }
        }
        tierScanner.close ();
        return tierList;
    }
    /**
     * Allocates an id the same way as tierCreate, then writes the properties and a name row
     * holding an OffloadRuleTableId in one apply.
     */
    public int offloadRuleCreate(CLDBProto.OffloadRuleProperties ruleProps) {
        int ruleId = ruleProps.getRuleId();
        String ruleName = ruleProps.getRuleName();
        if (ruleId == 0) {
            ruleId = getNextIntKey(offloadRulePropsTable);
        }
        if (ruleId == 0) {
            LOG.error("Table: Can not create more rules Max limit reached");
            return 28;
        }
        LOG.debug("Table : Request to create offloadRule with name : {} with ID {}",
                  ruleProps.getRuleName(), ruleId);

        Operation op = new Operation (this.kvClnt, this.cldbCredentials);
        CLDBProto.OffloadRuleTableId tableId =
                           CLDBProto.OffloadRuleTableId.newBuilder().setRuleId(ruleId).build();
        // Update rule Props to have ruleId
        CLDBProto.OffloadRuleProperties newRuleProps = CLDBProto.OffloadRuleProperties.newBuilder (ruleProps).setRuleId (ruleId).build ();
        op.insert (this.offloadRulePropsTable, ruleId, newRuleProps);
        // Add to offloadRule name table
        op.insert (this.offloadRuleNameTable, ruleName, tableId);
        return op.apply();
    }
    /**
     * The rule's name comes from its properties and is needed to delete the name row.
     */
    public int offloadRuleRemove(int ruleId) {
        Operation op = new Operation (this.kvClnt, this.cldbCredentials);
        CLDBProto.OffloadRuleProperties props = offloadRulePropsLookup(ruleId);
        String ruleName = props.getRuleName();
        // remove from offload rule properties and rule name table.
        op.delete(this.offloadRulePropsTable, ruleId);
        op.delete(this.offloadRuleNameTable, ruleName);
        return op.apply();
    }
    public int updateOffloadRuleProperties(CLDBProto.OffloadRuleProperties ruleProps) {
        int ruleId  = ruleProps.getRuleId();
        LOG.debug("Table : Updating offloadRule : {} ID : {}", ruleProps.getRuleName(), ruleId);
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(offloadRulePropsTable, ruleId, ruleProps);
        return op.apply();
    }
    public CLDBProto.OffloadRuleProperties offloadRulePropsLookup(String ruleName) {
        int ruleId = offloadRuleIdFromName(ruleName);
        if (ruleId == -1) {
            return null;
        }
        return offloadRulePropsLookup(ruleId);
    }
    public CLDBProto.OffloadRuleProperties offloadRulePropsLookup(int ruleId) {
        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            return offloadRulePropsLookupOnSlave(ruleId);
        }

        byte  data[] = null;
        CLDBProto.OffloadRuleProperties ruleProps = null;
        try {
            data = offloadRulePropsTable.lookup(ruleId);
            if (data == null) {
                LOG.debug("Table : Could not get offloadRule properties for {}", ruleId);
            } else {
                ruleProps = CLDBProto.OffloadRuleProperties.parseFrom(data);
            }
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer " +
                    "in offloadRuleLookup for rule {}", ruleId);
        }
        return ruleProps;
    }
    /**
     * Missing rows are stored with time 0 and refetched next time; parse failures cache null for a
     * minute.
     */
    public CLDBProto.OffloadRuleProperties offloadRulePropsLookupOnSlave(int ruleId) {
        long now = System.currentTimeMillis();
        OffloadRulePropertiesEntry ruleEntry = slaveOffloadRuleIdToPropsMap.get(ruleId);
        if (ruleEntry == null) {
            synchronized(slaveOffloadRuleIdToPropsMap) {
                ruleEntry = slaveOffloadRuleIdToPropsMap.get(ruleId);
                if (ruleEntry == null) {
                    ruleEntry = new OffloadRulePropertiesEntry();
                    slaveOffloadRuleIdToPropsMap.put(ruleId, ruleEntry);
                }
            }
        }

        byte  data[] = null;
        CLDBProto.OffloadRuleProperties ruleProps = null;

        synchronized (ruleEntry) {
            if (ruleEntry.isValid(now) == true) {
                return ruleEntry.getProperties();
            }

            try {
                data = offloadRulePropsTable.lookup(ruleId);
                if (data == null) {
                    LOG.debug("Table : Could not get offloadRule properties for {}", ruleId);
                    ruleEntry.fillCache(null, 0);
                    return null;
                } else {
                    ruleProps = CLDBProto.OffloadRuleProperties.parseFrom(data);
                }
            } catch (InvalidProtocolBufferException ie) {
                LOG.warn("InvalidProtocolBufferException : Error while  parsing protocol buffer {}", ruleId);
                data = null;
            }
            ruleEntry.fillCache(data, now);
            return ruleProps;
        }
    }
    /**
     * Reads the OffloadRuleTableId stored under the name. A missing row gives -1, and a parse
     * failure also gives -1.
     */
    public int offloadRuleIdFromName(String ruleName) {
        if (ruleName == null) {
            return -1;
        }
        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            return offloadRuleIdFromNameOnSlave(ruleName);
        }

        byte  data[] = null;
        int id = -1;
        data = offloadRuleNameTable.lookup(ruleName);
        if (data == null) {
            return -1;
        }

        try {
            CLDBProto.OffloadRuleTableId ruleId = CLDBProto.OffloadRuleTableId.parseFrom(data);
            id = ruleId.getRuleId();
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer {}", ruleName);
        }
        return id;
    }
    private int offloadRuleIdFromNameOnSlave(String ruleName) {
        long now = System.currentTimeMillis();
        OffloadRuleIdEntry ruleIdEntry = slaveOffloadRuleNameToIdMap.get(ruleName);
        if (ruleIdEntry == null) {
            synchronized(slaveOffloadRuleNameToIdMap) {
                ruleIdEntry = slaveOffloadRuleNameToIdMap.get(ruleName);
                if (ruleIdEntry == null) {
                    ruleIdEntry = new OffloadRuleIdEntry();
                    slaveOffloadRuleNameToIdMap.put(ruleName, ruleIdEntry);
                }
            }
        }

        byte  data[] = null;
        // initialize id to -1. This is cached and returned if the stored
        // entry can not be parsed.
        int ruleId = -1;

        synchronized (ruleIdEntry) {
            if (ruleIdEntry.isValid(now) == true) {
                return ruleIdEntry.id;
            }

            try {
                data = offloadRuleNameTable.lookup(ruleName);
                if (data == null) {
                    // A missing name returns before fillCache, so nothing is cached for it.
                    return -1;
                }

                CLDBProto.OffloadRuleTableId ruleTableId = CLDBProto.OffloadRuleTableId.parseFrom(data);
                ruleId = ruleTableId.getRuleId();
            } catch (InvalidProtocolBufferException ie) {
                LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer {}", ruleName);
            }
            // A parse failure caches -1 for the minute.
            ruleIdEntry.fillCache(ruleId, now);
            return ruleId;
        }
    }
    public List<CLDBProto.OffloadRuleProperties> offloadRuleList() {
        List<CLDBProto.OffloadRuleProperties> ruleList =
                               new ArrayList<CLDBProto.OffloadRuleProperties>();
        byte  data[] = null;

        Scanner ruleScanner = offloadRulePropsTable.getScanner (false);
        Fileserver.KvMsg msg;
        while ((msg = ruleScanner.next()) != null) {
            try {
                data  = msg.getValue().toByteArray();
                if (data == null)
                {
                    LOG.debug("Table : Got null value for {}", msg.getKey().getIntKey());
                    continue;
                }
                CLDBProto.OffloadRuleProperties ruleProps =
                                CLDBProto.OffloadRuleProperties.parseFrom(data);
                ruleList.add(ruleProps);
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("InvalidProtocolBufferException : Protocol buffer exception " +
                       "during ruleList for path");
            }
        }
        ruleScanner.close ();
        return ruleList;
    }
    /**
     * The master answers from its in-memory configuration, while a slave reads the config table
     * through a one-minute cache.
     */
    public String getConfigValue(String configParam) {
        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            return getConfigOnSlave(configParam);
        }
        return conf.getProperty(configParam);
    }
    private String getConfigOnSlave(String configParam) {
        long now = System.currentTimeMillis();
        CLDBConfigEntry configEntry = slaveConfigMap.get(configParam);
        if (configEntry == null) {
           synchronized(slaveConfigMap) {
               configEntry = slaveConfigMap.get(configParam);
               if (configEntry == null) {
                   configEntry = new CLDBConfigEntry();
                   slaveConfigMap.put(configParam, configEntry);
               }
           }
        }

        String configValue = null;

        synchronized (configEntry) {
            if (configEntry.isValid(now) == true) {
                return configEntry.getValue();
            }

            try {
                configValue = lookupConfig(configParam);
            } catch (Exception e) {
                LOG.error("Error in reading config parameter {}", configParam);
            }
            configEntry.fillValue(configValue, now);
            return configValue;
        }
    }
    /**
     * if the ACL has VOLUME_FULL_CONTROL enabled then turn on VOLUME_ADMIN
     */
    public Security.AccessControlList.Builder updateVolAdminAcls(Security.AccessControlList.Builder inputBuilder) {
        // Builds a new list rather than editing the input builder.
        Security.AccessControlList.Builder outputBuilder = Security.AccessControlList.newBuilder();
        // With full control at bit f and admin at bit a, an allow of 1<<f becomes (1<<f)|(1<<a).
        // Entries without the full-control bit are copied unchanged.
        int fcMask = 1 << Common.VolumeActions.VOLUME_FULL_CONTROL.getNumber();
        int adminMask = 1 << Common.VolumeActions.VOLUME_ADMIN.getNumber();
        Security.AclEntry.Builder aclBuilder = null;
        for (Security.AclEntry entry : inputBuilder.getAclList()) {
            int allow = entry.getAllow();
            if ((allow & fcMask) != 0) {
                allow |= adminMask;
            }
            aclBuilder = Security.AclEntry.newBuilder(entry).setAllow(allow);
            outputBuilder.addAcl(aclBuilder.build());
        }
        return outputBuilder;
    }

    /**
     * Returns the volume info from the table.
     * Returns null if the volume doesn't exist.
     */
    public CLDBProto.VolumeInfo volumeLookup(int volumeId, ActiveVolumeMap volumeMap) {
        CLDBProto.VolumeInfo.Builder vInfo = CLDBProto.VolumeInfo.newBuilder();
        byte[] data = null;
        byte[] data2 = null;
        byte[] adata = null;

        CLDBProto.VolumeProperties volProperties = null;
        CLDBProto.VolumeQuotaInfo volQuota = null;
        CLDBProto.VolumeTableAtime volAtime = null;

        try {
            // Get the values of the volume's properties, quota and atime.
            data = volumePropertiesTable.lookup(volumeId);
            // A volume without properties, marked for delete, or missing its quota or atime row is
            // reported as absent.
            if (data == null) {
                LOG.debug("Table : Could not get volume properties for volumeID : {}", volumeId);
                return null;
            }
            volProperties = CLDBProto.VolumeProperties.parseFrom(data);
            if (volProperties.getDeleteInProg()) {
                LOG.debug("Table : volumeID : {} is marked for delete.", volumeId);
                return null;
            }

            data2 = volumeQuotaTable.lookup(volumeId);
            if (data2 == null) {
                LOG.debug("Table : Could not get volume quota info for volumeID : {}", volumeId);
                return null;
            }
            volQuota = CLDBProto.VolumeQuotaInfo.parseFrom(data2);

            adata = volumeAtimeTable.lookup(volumeId);
            if (adata == null) {
                LOG.debug("Table : Could not get volume atime info for volumeID : {}", volumeId);
                return null;
            }
            volAtime = CLDBProto.VolumeTableAtime.parseFrom(adata);
            if (volAtime.hasAtime()) {
                vInfo.setAtime(volAtime.getAtime());
            }

            if (volProperties.hasLabelId()) {
            }

            vInfo.setVolProperties(volProperties);
            vInfo.setVolQuota(volQuota);
            vInfo.setVolumeId(volumeId);

            // The root container info is added only when the RW container DB has it.
            CLDBProto.ContainerInfo rootContainer =
                    getRWContainerDBHandle().
                            getContainerInfo(vInfo.getVolProperties().getRootContainerId());
            if (rootContainer != null) {
                vInfo.setRootContainer(rootContainer);
            }

            //calculate the snapshot size
            List<CLDBProto.SnapshotInfo> snapshots =
                    SnapshotDB.getInstance().snapshotList(volumeId);
            // Sums the owned sizes: snapshots of 10 MB and 25 MB give 35. With no snapshots the
            // field is left unset.
            if (snapshots != null && !snapshots.isEmpty()) {
                long snapSize = 0L;
                for (CLDBProto.SnapshotInfo snapshot : snapshots) {
                    snapSize += snapshot.getSnapshotOwnedSizeMB();
                }
                vInfo.setVolumeSnapshotsOwnedSizeMB(snapSize);
            }
        } catch (InvalidProtocolBufferException e) {
            // On a parse error, the fields set so far are built and returned rather than null.
            LOG.warn("InvalidProtocolBufferException : " +
                     "Error while parsing protocol buffer in volumeLookup for volume {}", volumeId);
        }

        return vInfo.build();
    }
    /**
     * Both bounds are inclusive: with a range of 5 to 10, ids 5 and 10 are both in.
     */
    public static boolean containerInRange(Integer cid, Integer minCid, Integer maxCid) {
        if (cid < minCid)
            return false;
        if (cid > maxCid)
            return false;

        return true;
    }
    public List<Common.ContainersOnStoragePool>
    missingContainersOfVolumeOnStoragePool (int volumeId, String spid, List<Integer> reportedContainers, Integer minCid, Integer maxCid) {
        List<String> spList = new ArrayList<>();

        // Wraps the single spid in a list for missingContainersOfVolume.
        spList.add(spid);
        return missingContainersOfVolume(volumeId, spList, reportedContainers, minCid, maxCid);
    }
    /**
     * Find out all containers of a volume
     */
    public List<Common.ContainersOnStoragePool>
    findAllContainersOfVolumeOnStoragePools(int volumeId, List<String> spList) {
        List<Integer>                   reportedContainers = new ArrayList<>();
        // With no reported containers and the full cid range, every container found counts as
        // missing, so the result lists all of them.
        return missingContainersOfVolume(volumeId, spList, reportedContainers, 0, Integer.MAX_VALUE);
    }
    /**
     * Scans each known SP's binary keys for this volume between minCid and maxCid and reports the
     * cids that are not in the reported list. Unknown spids are skipped, and SPs with nothing
     * missing are left out.
     */
    private List<Common.ContainersOnStoragePool> missingContainersOfVolumeNew (int volumeId, List<String> spIds, List<Integer> reportedContainers, Integer minCid, Integer maxCid) {
        List<Common.ContainersOnStoragePool> missingContainers = new ArrayList<>();
        byte[]  startKey = new byte[50];
        byte[]  endKey = new byte[50];
        Scanner spScan;
        // Reused for each key. After parsing, index 1 holds the volume id and index 2 the
        // container id.
        Long parts[] = new Long[3];
        int     startKeyLen;
        int     endKeyLen;

        for (String spid : spIds) {
            LOG.debug("Find missing containers in range {} to {} for volume {} on StoragePool {}", minCid, maxCid, volumeId, spid);
            Long spIdx = topology.getStoragePoolIndex(spid);
            if (spIdx == null) {
                LOG.debug("missingContainersOfVolume: skipping unknown SP {}", spid);
                continue;
            }
            startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, volumeId, minCid);
            endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, volumeId, maxCid);
            spScan = this.getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
            // Counts scans in progress: it goes up before the scan and back down once the scanner
            // is closed.
            metrics.storagePoolScan.inc();
            Common.ContainersOnStoragePool.Builder missingCidsOnSp = Common.ContainersOnStoragePool.newBuilder().setSpId(spid);
            Fileserver.KvMsg msg;

            while ((msg = spScan.next()) != null) {

                byte[] bArr = msg.getKey().getVarKey().toByteArray();
                TableUtils.getSPContainerMapKeyParts(bArr, parts);

                int cid = parts[2].intValue();
                if (!reportedContainers.contains(cid)) {
                    LOG.debug("Table : On spid {} Container {} not present on report adding it to missing list", spid, cid);

                    Common.ContainerIdentity c = Common.ContainerIdentity.newBuilder().setCid(cid).build();
                    missingCidsOnSp.addContainers(c);
                }
            }

            if (missingCidsOnSp.getContainersCount() > 0) {
                missingContainers.add(missingCidsOnSp.build());
            }
            spScan.close();
            metrics.storagePoolScan.dec();
        }

        return missingContainers;
    }
    private List<Common.ContainersOnStoragePool>
    missingContainersOfVolume (int volumeId, List<String> spIds, List<Integer> reportedContainers, Integer minCid, Integer maxCid) {
        // The new layout bounds the cid range in the key itself. The old layout scans every cid of
        // the volume and filters with containerInRange.
        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            return missingContainersOfVolumeNew(volumeId, spIds, reportedContainers, minCid, maxCid);
        }

        List<Common.ContainersOnStoragePool> missingContainers = new ArrayList<>();
        for (String spid : spIds) {
            LOG.debug("Find missing containers for volume {} on StoragePool {}", volumeId, spid);
            String startKey =
                    TableUtils.getStoragePoolContainerKey(spid, 0, volumeId);
            String endKey =
                    TableUtils.getStoragePoolContainerKey(spid, Integer.MAX_VALUE, volumeId);

            Scanner storagePoolContainers =
                    storagePoolContainerMapTable.getScanner(startKey, endKey, true);

            metrics.storagePoolScan.inc();
            Fileserver.KvMsg msg;
            Common.ContainersOnStoragePool.Builder missingCidsOnSp = Common.ContainersOnStoragePool.newBuilder().setSpId(spid);
            while ((msg = storagePoolContainers.next()) != null) {
                String storagePoolContainer = msg.getKey().getVarKey().toStringUtf8();
                String[] storagePoolContainerParts =
                        TableUtils.getFileServerContainerKeyParts(storagePoolContainer);

                // Keys that do not split into spid, volume and container are skipped.
                if (storagePoolContainerParts.length != 3) {
                    LOG.info("Table : Malformed storagePoolContainer in table {} Ignoring entry.", storagePoolContainer);
                    continue;
                }

                Integer containerId = Integer.valueOf(storagePoolContainerParts[2]);
                if (!containerInRange(containerId, minCid, maxCid)) {
                    continue;
                }

                // Check if the CID is missing from given list of FileServer reported containers
                if (!reportedContainers.contains(containerId)) {
                    LOG.debug("Table : Got SPContainer {} Container {} not present on report adding it to missing list", storagePoolContainer, containerId);
                    Common.ContainerIdentity c = Common.ContainerIdentity.newBuilder().setCid(containerId).build();
                    missingCidsOnSp.addContainers(c);
                }
            }

            metrics.storagePoolScan.dec();

            if (missingCidsOnSp.getContainersCount() > 0) {
                missingContainers.add(missingCidsOnSp.build());
            }
            storagePoolContainers.close();
        }
        return missingContainers;
    }
    /**
     * Find out all containers of a volume on specified fileserver
     */
    private List<Common.ContainersOnStoragePool>
    allContainersOfVolumeOnFileServerNew(List<String> spIds, int volumeId, Set<Integer> excludeCid, Set<Integer> includeOnlyCid) {
        List<Common.ContainersOnStoragePool> containers = new ArrayList<>();
        byte[]  startKey = new byte[50];
        byte[]  endKey = new byte[50];
        Scanner spScan;
        Long parts[] = new Long[3];
        int     startKeyLen;
        int     endKeyLen;

        for (String spid : spIds) {
            // Unknown spids are skipped, and SPs with no matching container are left out of the
            // result.
            Long spIdx = topology.getStoragePoolIndex(spid);
            if (spIdx == null) {
                LOG.debug("allContainersOfVolumeOnFileServer: Skipping unknown spid {}", spid);
                continue;
            }
            startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, volumeId, 0);
            endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, volumeId, Integer.MAX_VALUE);
            spScan = this.getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
            metrics.storagePoolScan.inc();
            Common.ContainersOnStoragePool.Builder cidsOnSp = Common.ContainersOnStoragePool.newBuilder().setSpId(spid);
            Fileserver.KvMsg msg;

            // Fetch all the store pool entries for the volume.
            while ((msg = spScan.next()) != null) {
                byte[] bArr = msg.getKey().getVarKey().toByteArray();
                TableUtils.getSPContainerMapKeyParts(bArr, parts);

                int cid = parts[2].intValue();
                if (excludeCid.contains(cid)) {
                    continue;
                }

                if (!includeOnlyCid.isEmpty()) {
                    if (!includeOnlyCid.contains(cid)) {
                        continue;
                    }
                }

                Common.ContainerIdentity c = Common.ContainerIdentity.newBuilder().setCid(cid).build();
                cidsOnSp.addContainers(c);
            }

            spScan.close();

            metrics.storagePoolScan.dec();
            if (cidsOnSp.getContainersCount() > 0) {
                containers.add(cidsOnSp.build());
            }
        }
        return containers;
    }
    public List<Common.ContainersOnStoragePool>
    allContainersOfVolumeOnFileServer(List<String> spIds, int volumeId, Set<Integer> excludeCid, Set<Integer> includeOnlyCid) {
        // Passing both filters non-empty is refused with null.
        if (excludeCid != null && includeOnlyCid != null && !excludeCid.isEmpty() && !includeOnlyCid.isEmpty()) {
            LOG.error("For Containers of volume on fileserver, include and exclude set both can't be non-empty");
            return null;
        }

        // Null filters become empty sets, and an empty include set means no include filter is
        // applied.
        if (excludeCid == null) {
            excludeCid = Collections.emptySet();
        }

        if (includeOnlyCid == null) {
            includeOnlyCid = Collections.emptySet();
        }

        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            return allContainersOfVolumeOnFileServerNew(spIds, volumeId, excludeCid, includeOnlyCid);
        }

        List<Common.ContainersOnStoragePool> containers = new ArrayList<>();
        for (String spid : spIds) {
            String startKey = TableUtils.getStoragePoolContainerKey(spid, 0, volumeId);
            String endKey = TableUtils.getStoragePoolContainerKey(spid, Integer.MAX_VALUE, volumeId);
            Scanner storagePoolContainers =
                    storagePoolContainerMapTable.getScanner(startKey, endKey, true);

            metrics.storagePoolScan.inc();
            Fileserver.KvMsg msg;

            Common.ContainersOnStoragePool.Builder cidsOnSp = Common.ContainersOnStoragePool.newBuilder();
            cidsOnSp.setSpId(spid);

            while ((msg = storagePoolContainers.next()) != null) {
                String storagePoolContainer = msg.getKey().getVarKey().toStringUtf8();
                String[] storagePoolContainerParts =
                        TableUtils.getFileServerContainerKeyParts(storagePoolContainer);
                if (storagePoolContainerParts.length != 3) {
                    LOG.debug("allContainersOfVolumeOnFileServer : Malformed fileServerContainer in table {} Ignoring entry.", storagePoolContainer);
                    continue;
                }
                try {
                    Integer containerId = Integer.valueOf(storagePoolContainerParts[2]);
                    if (excludeCid.contains(containerId)) {
                        continue;
                    }

                    if (!includeOnlyCid.isEmpty()) {
                        if (!includeOnlyCid.contains(containerId)) {
                            continue;
                        }
                    }

                    Common.ContainerIdentity c = Common.ContainerIdentity.newBuilder().setCid(containerId).build();
                    cidsOnSp.addContainers(c);
                } catch (NumberFormatException e) {
                    LOG.debug("allContainersOfVolumeOnFileServer : Malformed containerId in table {} Ignoring entry", storagePoolContainer);
                }
            }
            metrics.storagePoolScan.dec();
            storagePoolContainers.close();
            if (cidsOnSp.getContainersCount() > 0) {
                containers.add(cidsOnSp.build());
            }
        }

        return containers;
    }
    /**
     * Collects the distinct volume ids found across the given SPs' binary keys; unknown spids are
     * skipped.
     */
    private  Set<Integer>
    volumesOnFileServerNew (List<String> spIds) {
        Set<Integer> volumeIds = new HashSet<>();

        byte[]  startKey = new byte[50];
        byte[]  endKey = new byte[50];
        Scanner spScan;
        Long parts[] = new Long[3];
        int     startKeyLen;
        int     endKeyLen;

        for (String spid: spIds) {
            Long spIdx = topology.getStoragePoolIndex(spid);
            if (spIdx == null) {
                LOG.debug("volumesOnFileServer: Skipping unknown spid {}", spid);
                continue;
            }
            startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, 0, 0);
            endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, Integer.MAX_VALUE, Integer.MAX_VALUE);
            spScan = this.getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
            metrics.storagePoolScan.inc();
            Fileserver.KvMsg msg;

            // Fetch all the storage pool entries for all volumes.
            while ((msg = spScan.next()) != null) {
                byte[] bArr = msg.getKey().getVarKey().toByteArray();
                TableUtils.getSPContainerMapKeyParts(bArr, parts);
                int volid = parts[1].intValue();

                volumeIds.add(volid);
            }
            metrics.storagePoolScan.dec();
            spScan.close();
        }
        return volumeIds;
    }
    /**
     * Returns the set of volume ids that have any container on the given SPs, read from whichever
     * key layout is active.
     */
    public Set<Integer> volumesOnFileServer(List<String> spIds) {
        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            return volumesOnFileServerNew(spIds);
        }

        Set<Integer> volumeIds = new HashSet<>();
        for (String spid : spIds) {
            String startKey = TableUtils.getStoragePoolContainerKey(spid, 0, 0);
            String endKey = TableUtils.getStoragePoolContainerKey(spid, Integer.MAX_VALUE, Integer.MAX_VALUE);
            Scanner storagePoolContainers = storagePoolContainerMapTable.getScanner(startKey, endKey, true);
            metrics.storagePoolScan.inc();
            Fileserver.KvMsg msg;
            while ((msg = storagePoolContainers.next()) != null) {
                String storagePoolContainer = msg.getKey().getVarKey().toStringUtf8();
                String[] storagePoolContainerParts =
                        TableUtils.getFileServerContainerKeyParts(storagePoolContainer);
                if (storagePoolContainerParts.length != 3) {
                    LOG.debug("VolumesOnFileServer : Malformed fileServerContainer in table {} Ignoring entry.", storagePoolContainer);
                    continue;
                }
                try {
                    Integer volumeId = Integer.valueOf(storagePoolContainerParts[1]);
                    volumeIds.add(volumeId);
                } catch (NumberFormatException e) {
                    LOG.debug("VolumesOnFileServer : Malformed containerId in table {} Ignoring entry", storagePoolContainer);
                }
            }
            metrics.storagePoolScan.dec();
            storagePoolContainers.close();
        }
        return volumeIds;
    }
    /**
     * Covers every key of the spid, across all volumes and containers, in the old string layout.
     */
    public Scanner getScannerForSPContainerMapTable(String spid) {
        String startKey =
                TableUtils.getStoragePoolContainerKey(spid, 0, 0);
        String endKey =
                TableUtils.getStoragePoolContainerKey(spid, Integer.MAX_VALUE, Integer.MAX_VALUE);

        return storagePoolContainerMapTable.getScanner(startKey, endKey, true);
    }
    /**
     * Routes to SpCntrMapHelper, which picks the table for the SP index.
     */
    public Scanner getSPTableScanner(byte[] startKey, int startKeyLen, byte[] endKey, int endKeyLen, long spIdx) {
        return SpCntrMapHelper.getInstance().getSPTableScanner(spIdx, startKey, startKeyLen, endKey, endKeyLen);
    }
    /**
     * Returns a list of the containers in the specified storage pools.
     */
    private List<Common.ContainerIdentity>
    containersOnFileServerNew(List<String> spIds) {
        // Lists each entry with its cid, spid and volume id; unknown spids are skipped.
        List<Common.ContainerIdentity> containers = new ArrayList<>();
        byte[]  startKey = new byte[50];
        byte[]  endKey = new byte[50];
        Scanner spScan;
        Long parts[] = new Long[3];
        int     startKeyLen;
        int     endKeyLen;

        for (String spid : spIds) {
            Long spIdx = topology.getStoragePoolIndex(spid);
            if (spIdx == null) {
                LOG.debug("containersOnFileServer: Skipping unknown spid {}", spid);
                continue;
            }
            startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, 0, 0);
            endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, Integer.MAX_VALUE, Integer.MAX_VALUE);
            spScan = this.getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
            metrics.storagePoolScan.inc();
            Fileserver.KvMsg msg;

            while ((msg = spScan.next()) != null) {
                byte[] bArr = msg.getKey().getVarKey().toByteArray();
                TableUtils.getSPContainerMapKeyParts(bArr, parts);

                int cid = parts[2].intValue();
                int volid = parts[1].intValue();

                Common.ContainerIdentity c = Common.ContainerIdentity.newBuilder().setCid(cid).setSpId(spid).setVolId(volid).build();

                containers.add(c);
            }
            spScan.close();
            metrics.storagePoolScan.dec();
        }
        return containers;
    }
    public List<Common.ContainerIdentity>
    containersOnFileServer(List<String> spIds) {
        if (conf.getOnDiskContainerSizeReductionEnabled()) {
            return containersOnFileServerNew(spIds);
        }

        List<Common.ContainerIdentity> containers = new ArrayList<>();
        for (String spid : spIds) {
            String startKey = TableUtils.getStoragePoolContainerKey(spid, 0, 0);
            String endKey = TableUtils.getStoragePoolContainerKey(spid, Integer.MAX_VALUE, Integer.MAX_VALUE);

            Scanner storagePoolContainers = storagePoolContainerMapTable.getScanner(startKey, endKey, true);
            metrics.storagePoolScan.inc();

            Fileserver.KvMsg msg;
            while ((msg = storagePoolContainers.next()) != null) {
                String storagePoolContainer = msg.getKey().getVarKey().toStringUtf8();
                String[] storagePoolContainerParts = TableUtils.getFileServerContainerKeyParts(storagePoolContainer);

                if (storagePoolContainerParts.length != 3) {
                    LOG.debug("Malformed fileServerContainer in table {}", storagePoolContainer);
                    continue;
                }

                try {
                    Integer containerId = Integer.valueOf(storagePoolContainerParts[2]);

                    Integer volId = Integer.valueOf(storagePoolContainerParts[1]);
                    Common.ContainerIdentity c = Common.ContainerIdentity.newBuilder().setCid(containerId).setSpId(spid).setVolId(volId).build();
                    containers.add(c);
                } catch (NumberFormatException e) {
                    LOG.debug("Malformed containerId in table {}", storagePoolContainer);
                }
            }
            metrics.storagePoolScan.dec();
            storagePoolContainers.close();
        }
        return containers;
    }
    private List<Integer>
    rwContainersOnStoragePoolNew(String spid) {
        List<Integer>       cids = new ArrayList<>();
        Long spIdx = topology.getStoragePoolIndex(spid);
        // An unknown spid gives an empty list.
        if (spIdx == null) {
            LOG.debug("containersOnFileServer: Skipping unknown spid {}", spid);
            return cids;
        }

        byte[]  startKey = new byte[50];
        byte[]  endKey = new byte[50];
        Long parts[] = new Long[3];
        int     startKeyLen;
        int     endKeyLen;

        startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, 0, 0);
        endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, Integer.MAX_VALUE, Integer.MAX_VALUE);
        Scanner scanner = this.getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
        metrics.storagePoolScan.inc();
        Fileserver.KvMsg msg;

        while ((msg = scanner.next()) != null) {
            byte[] bArr = msg.getKey().getVarKey().toByteArray();
            TableUtils.getSPContainerMapKeyParts(bArr, parts);

            cids.add(parts[2].intValue());
        }
        scanner.close();
        metrics.storagePoolScan.dec();
        return cids;
    }

    /**
     * Whether a storage pool has containers created on it or not
     * @param spIdx : Long
     * @return boolean
     */
    public boolean hasContainersOnSP(long spIdx) {
        // With the old layout no scan is done and true is returned.
        if(!conf.getOnDiskContainerSizeReductionEnabled()) {
            return true;
        }

        byte[] startKey = new byte[50];
        byte[] endKey = new byte[50];

        int startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, 0, 0);
        int endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, Integer.MAX_VALUE, Integer.MAX_VALUE);

        Scanner spScan = getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
        metrics.storagePoolScan.inc();
        // One entry is enough to answer the question.
        boolean hasContainers = (spScan.next() != null);
        spScan.close();
        metrics.storagePoolScan.dec();

        return hasContainers;
    }
    /**
     * Delete all containers of given SP from the KV table.
     */
    public int deleteContainerMapKeysInSp(long spIdx) {
        SpCntrMapHelper spCntrMapHelper = SpCntrMapHelper.getInstance();
        return spCntrMapHelper.deleteAllContainersOfSp(spIdx);
    }
    /**
     * Returns the cids on one SP, using whichever key layout is active.
     */
    public List<Integer> rwContainersOnStoragePool(final String spId) {
        if(conf.getOnDiskContainerSizeReductionEnabled()) {
            return rwContainersOnStoragePoolNew(spId);
        }

        List<Integer> cIds = new ArrayList<Integer>();
        String startKey = TableUtils.getStoragePoolContainerKey(spId, 0, 0);
        String endKey = TableUtils.getStoragePoolContainerKey(spId, Integer.MAX_VALUE, Integer.MAX_VALUE);
        Scanner storagePoolContainers = storagePoolContainerMapTable.getScanner(startKey, endKey, true);
        metrics.storagePoolScan.inc();
        Fileserver.KvMsg msg = null;
        while ((msg = storagePoolContainers.next()) != null) {
            String storagePoolContainer = msg.getKey().getVarKey().toStringUtf8();
            String[] storagePoolContainerParts = TableUtils.getFileServerContainerKeyParts(storagePoolContainer);
            if (storagePoolContainerParts.length != 3) {
                LOG.debug("Malformed fileServerContainer in table {}", storagePoolContainer);
                continue;
            }

            try {
                Integer containerId = Integer.valueOf(storagePoolContainerParts[2]);
                cIds.add(containerId);
            } catch (NumberFormatException e) {
                LOG.debug("Malformed containerId in table {}", storagePoolContainer);
            }
        }
        metrics.storagePoolScan.dec();
        storagePoolContainers.close();
        return cIds;
    }
    /**
     * Writes the new properties, adds the new name and deletes the old one in one apply. The mount
     * row is left as it is.
     */
    public int volumeRename(CLDBProto.VolumeProperties oldVol, CLDBProto.VolumeProperties newVol) {
        Operation op = new Operation(kvClnt, cldbCredentials);
        try {
            op.insert(volumePropertiesTable, newVol.getVolumeId(), newVol, false);

            int status = hashedStringHelper.addInsertToOpForVol(op, volumeNameTable, hashedVolumeNameTable,
                          newVol.getVolumeName(), newVol.getVolumeId());
            if (status != 0) {
                LOG.error("volumeRename: addInsertToOp failed for volumeName: {} volId: {}",
                          newVol.getVolumeName(), newVol.getVolumeId());
                return status;
            }

            status = hashedStringHelper.addDeleteToOpForVol(op, volumeNameTable, hashedVolumeNameTable,
                                                            oldVol.getVolumeName());
            if (status != 0) {
                LOG.error("volumeRename: addDeleteToOp failed for volumeName: {}", oldVol.getVolumeName());
                return status;
            }

            return op.apply();
        } finally {
            op.cleanUpForHashedStringTables();
        }
    }
    /**
     * Rewrites the properties row and, through the helper, the name and mount rows in one apply.
     */
    public int mirrorVolumeModeChange(int volumeId, CLDBProto.VolumeProperties vol) {
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(volumePropertiesTable, volumeId, vol, false);
        int status = hashedStringHelper.addVolumeNameAndMountToOp(op, vol.getVolumeName(),
                                   vol.hasMountDir() ? vol.getMountDir() : null, vol.getVolumeId());
        if (status != 0) {
            LOG.error("mirrorVolumeModeChange: addVolumeNameAndMountToOp failed: {} volId: {}",
                      vol.getVolumeName(), vol.getVolumeId());
            return status;
        }
        return op.apply();
    }
    /**
     * Passes null for the old mount path and for all the optional rows.
     */
    public int volumeUpdate(int volumeId, CLDBProto.VolumeProperties volProps) {
        return volumeUpdate(volumeId, volProps, null);
    }
    public int volumeUpdate(int volumeId, CLDBProto.VolumeProperties volProps, String oldMountPath) {
        return volumeUpdate(volumeId, volProps, oldMountPath, null, null, null, null, null);
    }
    /**
     * Writes the properties and the name and mount rows. It can also remove an old mount path and
     * write a note, a tier key and up to two backend volumes, all in one apply.
     */
    public int volumeUpdate(int volumeId, CLDBProto.VolumeProperties volProps, String oldMountPath, String noteKey,
                            CLDBProto.Note note, Security.Key tierKey, CLDBProto.VolumeProperties backendVolProps1,
                            CLDBProto.VolumeProperties backendVolProps2) {
        Operation op = new Operation(kvClnt, cldbCredentials);
        try {
            op.insert(volumePropertiesTable, volumeId, volProps);

            int status = hashedStringHelper.addVolumeNameAndMountToOp(op, volProps.getVolumeName(),
                         volProps.hasMountDir() ? volProps.getMountDir() : null, volProps.getVolumeId());
            if (status != 0) {
                LOG.error("volumeUpdate: addVolumeNameAndMountToOp failed: {} volId: {}",
                          volProps.getVolumeName(), volProps.getVolumeId());
                return status;
            }

            //Delete the old Volume mount Path
            if (oldMountPath != null) {
                status = hashedStringHelper.addDeleteToOpForVol(op, volumePathTable,
                                            hashedVolumePathTable, oldMountPath);
                if (status != 0) {
                    LOG.error("volumeUpdate: Insert of old volume Path: {} failed:  {} volId: {}",
                              oldMountPath, volProps.getVolumeName(), volProps.getVolumeId());
                    return status;
                }

            }

            // A note is written only when both its key and its body are given.
            if ((noteKey != null) && (note != null)) {
                op.insert(volumeNotesTable, noteKey, note);
            }

            if (tierKey != null) {
                op.insert(tierEncryptionKeyTable, volumeId, tierKey);
            }

            if (backendVolProps1 != null) {
                op.insert(volumePropertiesTable, backendVolProps1.getVolumeId(), backendVolProps1);
            }

            if (backendVolProps2 != null) {
                op.insert(volumePropertiesTable, backendVolProps2.getVolumeId(), backendVolProps2);
            }

            return op.apply();
        } finally {
            op.cleanUpForHashedStringTables();
        }
    }
    /**
     * Looks up a cluster property stored in the cluster properties table
     * @param name - property name
     * @return the property, or null if it is missing or cannot be parsed
     */
    public CLDBProto.ClusterProperties getClusterProperty(String name) {
        if(name == null) {
            LOG.info("null argument to the function getClusterProperty");
            return null;
        }

        CLDBProto.ClusterProperties cp = null;

        try {
            byte[] data = clusterPropertiesTable.lookup(name);
            if (data == null) {
                LOG.debug("Lookup for cluster property {} returned null", name);
                return null;
            }
    
            cp =  CLDBProto.ClusterProperties.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("Unable to lookup cluster properties for {}", name, e);
            return null;
        }
        return cp;
    }
    /**
     * Fills spList with every SP's properties by index and returns the reserved-index watermark
     * read from key 0, which is at least 1.
     */
    public Long loadStoragePoolProperties(final Map<Long, CLDBProto.StoragePoolProperties> spList) {
        CLDBProto.StoragePoolProperties spProps;
        Scanner scan = spPropertiesTable.getScanner(Long.valueOf(0L), false);

        Long maxKey = 0l;
        Long spIdx = 0l;
        for (Fileserver.KvMsg msg = scan.next(); msg != null; msg = scan.next()) {
            spIdx = msg.getKey().getLongKey();

            try {
                spProps = CLDBProto.StoragePoolProperties.parseFrom(msg.getValue());
                // Key 0 is not a pool; its serverId field holds the highest reserved index.
                if (spIdx == 0) {
                    maxKey = spProps.getServerId();
                }else {
                    spList.put(spIdx, spProps);
                }
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("Could not parse StoragePoolProperties for SP with index {}", spIdx, e);
            }
        }
        scan.close();

        /*
         * Update the currently allocated maxSpIdx in the class so that any other updates to the table adhere to this max
         */
        maxSpIdxUsed = Math.max(maxKey, 1l);  // Max key has to be atleast 1 to account that 0 is kept special index
        return maxSpIdxUsed;
    }
    /**
     * Writes one SP's properties. If the index is beyond the reserved watermark, it also raises
     * the watermark at key 0 in the same apply.
     */
    public int updateStoragePoolAttrs(Long spIdx, CLDBProto.StoragePoolProperties spProps, boolean skipLogFlush,
                                      boolean verifyKey) {
        int status = 0;
	    boolean updateDone = false;

        // An index below the manager's on-disk start asks the CLDB to shut down with this error.
        if (spIdx < StoragePoolManager.getInstance().getOnDiskStartSPIndex()) {
            String error = "updateSPInfo: Invalid spIdx: " + spIdx +
                    " for SP: " + spProps.getSpid() + " of FSID: " + spProps.getServerId();
            CLDBServerHolder.getInstance().getCLDB().shutdown(error, new Exception(error));
        }

        // This anonymous subclass's initializer queues the insert and sets the flush flag as op is
        // built.
        Operation op = new Operation(kvClnt, cldbCredentials) {{
            insert(Table.this.spPropertiesTable, spIdx, spProps, verifyKey);
            setSkipLogFlush(skipLogFlush);
        }};

        if(spIdx > maxSpIdxUsed) {
            // Checked again under the lock, so two writers that both saw a low watermark raise it
            // only once.
            synchronized (maxSpIdxLock) {
                if(spIdx > maxSpIdxUsed) {
                    // Reserves 100 indexes ahead. With the watermark at 1, writing index 5 stores
                    // 105, and indexes 6 through 105 then write no watermark.
                    Long maxSpIdx = spIdx + 100;  // Batch allocations
                    CLDBProto.StoragePoolProperties maxKey = CLDBProto.StoragePoolProperties.newBuilder().setServerId(maxSpIdx).build();
                    op.insert(spPropertiesTable, 0l, maxKey, false);
                    status = op.apply();
                    updateDone = true;
                    maxSpIdxUsed = maxSpIdx;
                }
            }
        }

        // When the watermark was raised, op has already gone out with both rows.
        if (!updateDone) {
            status = op.apply();
        }
        if (status != 0){
            LOG.warn("Updating properties of spid {} failed with error {}", Util.expandSpId(spProps.getSpid()), status);
        }



        return status;
    }
    /**
     * Deletes one SP's row, passing the flush flag through.
     */
    public int removeSPInfo(Long spIdx, boolean skipLogFlush) {
        Operation op = new Operation(kvClnt, cldbCredentials);

        int status = 0;
        op.delete(spPropertiesTable, spIdx);
        op.setSkipLogFlush(skipLogFlush);
        status = op.apply();

        if (status != 0){
            LOG.warn("Removing sp with index {} failed with error {}", spIdx, status);
        }
        return status;
    }
    /**
     * Initial capacity for the scan list, not a limit.
     */
    final int NUM_EXPECTED_VOLUMES = 50000;
    /**
     * Upper bound for string-key scans that start from the empty string.
     */
    private static final String HashMaxKey = "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz";
    public List<CLDBProto.VolumeProperties> scanVolumeProperties() {
        final List<CLDBProto.VolumeProperties> vols = new ArrayList<CLDBProto.VolumeProperties>(NUM_EXPECTED_VOLUMES);
        CLDBProto.VolumeProperties props = null;

        final long startTime = System.currentTimeMillis();

        Scanner scan = volumePropertiesTable.getScanner(0, false);

        Fileserver.KvMsg msg = null;
        while ((msg = scan.next()) != null) {
            try {
                props = CLDBProto.VolumeProperties.parseFrom(msg.getValue());
                if (props != null) {
                    vols.add(props);
                }
            } catch (InvalidProtocolBufferException e) {
                 LOG.warn("Unable to parse volume properties for volume {}", msg.getKey().getIntKey(),  e);
            }
        }
        scan.close();

        final long endTime = System.currentTimeMillis();

        LOG.info("Read information about {} volumes in {}ms", vols.size(), (endTime - startTime));

        return vols;
    }
    /**
     * Returns a concurrent map of volume id to atime; unparseable rows are left out.
     */
    public Map<Integer, Long> scanVolumeAtime() {
        Map<Integer, Long> volAtimeMap = new ConcurrentHashMap<>();

        final long startTime = System.currentTimeMillis();

        Scanner scanner = volumeAtimeTable.getScanner(0, false);

        Fileserver.KvMsg msg = null;
        while ((msg = scanner.next()) != null) {
            int volumeId = msg.getKey().getIntKey();
            try {
                 CLDBProto.VolumeTableAtime aTime  =
                    CLDBProto.VolumeTableAtime.parseFrom(msg.getValue());
                if (aTime != null) {
                    volAtimeMap.put(volumeId, aTime.getAtime());
                }
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("Unable to parse volume atime for volume {}", volumeId);
            }
        }
        scanner.close();

        final long endTime = System.currentTimeMillis();

        LOG.info("Read information about {} volume atimes in {}ms", volAtimeMap.size(), (endTime - startTime));

        return volAtimeMap;
    }
    public KvStoreClient getKVClient() {
        return kvClnt;
    }
    public int probe() throws Exception{
        return kvClnt.probe();
    }
    public Security.CredentialsMsg getCldbCredentials() {
        return cldbCredentials;
    }
    /**
     * Add/update an AE
     * @param id - AE Id
     * @param aeProps - AE properties
     * @return - Status code 0 on success , non-0 on failure.
     */
    public int addUpdateAe(int id, CLDBProto.AeProperties aeProps) {
        LOG.debug("Table : Request to add/update AE: {} id: {}", Util.aeKeyToString(aeProps.getAeKey()), id);
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(aePropertiesTable, id, aeProps, false);

        int status = op.apply();

        return status;
    }
    /**
     * Remove an AE
     * @param id - AE Id
     * @return - Status code 0 on success , non-0 on failure.
     */
    public int removeAe(int id, boolean skipLogFlush) {
        LOG.debug("Table : Request to remove aeId: {}", id);
        Operation op  = new Operation(kvClnt, cldbCredentials);
        op.delete(aePropertiesTable, id);
        op.setSkipLogFlush(skipLogFlush);
        return op.apply();
    }
    public List<CLDBProto.AeProperties> aeProperties()
    {
        List<CLDBProto.AeProperties> aes = new ArrayList<>();
        Integer startKey = 0;

        // Keys-only scan. Each AE is then read by aeLookup, which adds null for a row that
        // vanished in between.
        Scanner scan = aePropertiesTable.getScanner(startKey, true);
        Fileserver.KvMsg msg = null;
        while ((msg = scan.next()) != null) {
            int aeId = msg.getKey().getIntKey();
            aes.add(aeLookup(aeId));
        }
        scan.close();
        return aes;
    }
    /**
     * Lookup an AE
     * @param aeId - AE Id
     * @return AE Propeties for the given id.
     */
    public CLDBProto.AeProperties aeLookup(int aeId) {
        CLDBProto.AeProperties props = null;
        try {
            byte[] data = null;
            data = aePropertiesTable.lookup(aeId);
            if (data == null) {
                LOG.warn("Table : Could not get AE Properties for Id : {}", aeId);
                return null;
            }
            props = CLDBProto.AeProperties.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer in aeLookup for AE {}", aeId);
        }
        return props;
    }
    /**
     * True only when cldb.reduce.container.size and cldb.copied.tables.upgrade are both the
     * integer 1. A missing or non-numeric value gives false.
     */
    public boolean checkSizeReductionEnabled() {
        String val = lookupConfig("cldb.reduce.container.size");
        if(val == null) {
            return false;
        }
        boolean sizeReducionEnabled = false;
        try {
            if(Integer.valueOf(val) == 1) {
                sizeReducionEnabled = true;
            }
        } catch (NumberFormatException npe) {
            // ignore
        }
        if(!sizeReducionEnabled) {
            return false;
        }
        val = lookupConfig("cldb.copied.tables.upgrade");
        if (val == null) {
            return false;
        }
        try {
            return Integer.valueOf(val) == 1;
        } catch (NumberFormatException npe) {
            return false;
        }
    }
    /**
     * Lookup RLimit
     * @param resId - Resource Id
     * @return ResourceUsageLimit for the given id.
     */
    private CLDBProto.ResourceUsageLimit getRLimitUsage(int resId) {
        LOG.debug("getRLmitUsage: Request to get rlimit for resource id {}", resId);
        CLDBProto.ResourceUsageLimit usageLimit = null;

        try {
            byte[] data = null;
            data = rlimitTable.lookup(resId);
            if (data == null) {
                return null;
            }
            usageLimit = CLDBProto.ResourceUsageLimit.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException : invalid protocol buffer exception parsing data for resource id {}", resId);
        }
        return usageLimit;
    }
    public void loadRLimits(Map<Integer, CLDBProto.ResourceUsageLimit> cache) {
        // Keys-only scan. Each value is read by getRLimitUsage, and rows that are gone or
        // unparseable are skipped.
        Scanner scan = rlimitTable.getScanner(0, Integer.MAX_VALUE, true);
        Fileserver.KvMsg msg;
        while ((msg = scan.next()) != null) {
            Integer resId = msg.getKey().getIntKey();
            CLDBProto.ResourceUsageLimit usage = getRLimitUsage(resId);
            if(usage != null) {
                cache.put(resId, usage);
            }
        }
        scan.close();
    }
    /**
     * Set the resource usage limit for the given resource id
     * @param resId - Resource Id
     * @param usageLimit - Resource usage limit
     * @return - Status code 0 on success , non-0 on failure.
     */
    public int setRLimitUsage(int resId, CLDBProto.ResourceUsageLimit usageLimit) {
        LOG.debug("setRLimitUsage: Request to change resource limit for {}", resId);
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(rlimitTable, resId, usageLimit, false);
        int status = op.apply();
        return status;
    }
    /**
     * Insert/Update an alarm config
     * @param alarmId - Alarm Id
     * @param config  - Alarm configuration
     * @return - Status code 0 on success , non-0 on failure.
     */
    @Deprecated
    public int updateAlarmConfig(Common.AlarmId alarmId, Common.AlarmConfigMsg config) {
        return updateAlarmConfig(alarmId.getNumber(), config);
    }
    public int updateAlarmConfig(int alarmId, Common.AlarmConfigMsg config) {
        LOG.debug("Table : Request to add/update config for alarm: {}", alarmId);
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(alarmConfigTable, alarmId, config, false);

        int status = op.apply();

        return status;
    }
    /**
     * Adds or updates a pluggable alarm
     *
     * @param alarmName name of the pluggable alarm
     * @param alarm the alarm itself
     * @return - Status code 0 on success , non-0 on failure.
     */
    public int insertAlarm(String alarmName, Common.PluggableAlarm alarm) {
        LOG.debug("Table : Request to add new pluggable alarm: {}", alarm.getName());

        // Pluggable alarms are stored without a group name, so clear it here
        alarm = alarm.toBuilder().clearGroupName().build();

        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(pluggableAlarmsTable, alarmName, alarm);
        int status = op.apply();
        return status;
    }
    public int removePluggableAlarm(String alarmName) {
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.delete(pluggableAlarmsTable, alarmName);
        int status = op.apply();
        return status;
    }
    public Map<String, Common.PluggableAlarm> getPluggableAlarms() {
        Map<String, Common.PluggableAlarm> ret = new ConcurrentHashMap<String, Common.PluggableAlarm>();
        // Each parsed alarm gets its group filled in by PluggableAlarms.initAlarmGroup, because it
        // is stored without one.
        Scanner scan = pluggableAlarmsTable.getScanner("", HashMaxKey, false);
        Fileserver.KvMsg msg;
        while ((msg = scan.next()) != null) {
            try {
                String key = msg.getKey().getVarKey().toStringUtf8();
                Common.PluggableAlarm pa = Common.PluggableAlarm.parseFrom(msg.getValue());
                pa = PluggableAlarms.initAlarmGroup(pa);
                ret.put(key, pa);
            } catch (InvalidProtocolBufferException ipbe) {
                LOG.warn("InvalidProtocolBufferException : Error while parsing alarm protobuf id: {}", msg.getKey().getLongKey());
            }
        }
        scan.close();
        return ret;
    }
    /**
     * Lookup a specific alarm config .
     * @param alarmId - Alarm Id
     * @return - Alarm config
     */
    @Deprecated
    public Common.AlarmConfigMsg fetchAlarmConfig(Common.AlarmId alarmId) {
        return fetchAlarmConfig(alarmId.getNumber());
    }
    public Common.AlarmConfigMsg fetchAlarmConfig(int alarmId) {
        Common.AlarmConfigMsg config = null;
        try {
            byte[] data = null;
            data = alarmConfigTable.lookup(alarmId);
            if (data == null) {
                return null;
            }
            config = Common.AlarmConfigMsg.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer in alarmConfigLookup for alarm {}", alarmId);
        }
        return config;
    }
    /**
     * Update the local alarm table based on state change
     * @param sId - Server Id raising the alarm
     * @param alarmEntity - Entity the alarm is raised for
     * @param alarmId - Alarm ID
     * @param alarmType - Alarm type
     * @param msg - Alarm message
     * @param offlineOp - check if the operation is happening when the CLDB is offline.
     * @return - Status code 0 on success , non-0 on failure.
     */
    public int updateAlarm(Integer sId, String alarmEntity, Common.AlarmId alarmId,
                           Common.AlarmType alarmType, Common.AlarmMsg msg, boolean offlineOp) {
        return updateAlarm(sId, alarmEntity, alarmId.getNumber(), alarmType, msg, offlineOp);
    }
    public int updateAlarm(Integer sId, String alarmEntity, int alarmId,
                           Common.AlarmType alarmType, Common.AlarmMsg msg, boolean offlineOp) {
        return updateAlarm(sId, alarmEntity, alarmId, alarmType, msg, offlineOp, null);
    }

    /**
     * Picks the table and key by alarm type and queues the write. When a cleared alarm is given
     * and history is on, it adds the history update to the same op. It then applies the op now or
     * hands it to the writer.
     */
    public int updateAlarm(Integer sId, String alarmEntity, int alarmId, AlarmType alarmType, AlarmMsg msg, boolean offlineOp, AlarmMsg clearedAlarm) 
    {
    	LOG.debug("Table : Request to add/update alarm: {}", alarmId);
    	
    	// The group name is not stored; it is filled in from the alarm id on lookup.
    	msg = msg.toBuilder().clearGroupName().build();
    	
        Operation op = new Operation(kvClnt, this.cldbCredentials);
    	
        if (alarmType == AlarmType.CLUSTER_ALARM) {
        	op.insert(clusterAlarmsTable, alarmId, msg, false);
        } else if (alarmType == AlarmType.NODE_ALARM) {
        	// Node alarms key on the entity name plus the decimal id: host n1 with alarm 42 gives
        	// n142.
        	String key = alarmEntity + Integer.toString(alarmId);
        	op.insert(nodeAlarmsTable, key, msg);
        } else if (alarmType == AlarmType.VOLUME_ALARM) {
            // Volume and AE alarms pack sId and alarmId into one long.
            Long key = Util.makeLongFromInts(sId, alarmId);
            op.insert(volumeAlarmsTable, key, msg, false);
        } else if (alarmType == AlarmType.AE_ALARM) {
            Long key = Util.makeLongFromInts(sId, alarmId);
            op.insert(aeAlarmsTable, key, msg, false);
        } else {
        	// An unknown alarm type returns -1 without writing.
        	return -1;
        }
        
        if (clearedAlarm != null) {
            if (!CLDBConfigurationHolder.getInstance().isAlarmHistoryDisabled()) {
                ClearedAlarms.getInstance().updateAlarmInOp(clearedAlarm, op);
            }
        }
     
        int status = 0;
        
        if (offlineOp) {
        	// Offline, the op goes to the KvStoreWriter and 0 is returned without applying it
        	// here.
        	CLDBServerHolder.getInstance().getKvStoreWriter().addOp(op);
        } else {        	
        	status = op.apply(); 
        }
        
        return status;
    }
    public int removeAlarm(Integer sId, String alarmEntity, AlarmId alarmId, AlarmType alarmType, boolean offlineOp) 
    {
        return removeAlarm(sId, alarmEntity, alarmId.getNumber(), alarmType, offlineOp);
    }
	public int removeAlarm(Integer sId,String alarmEntity, int alarmId, AlarmType alarmType, boolean offlineOp) 
    {
		return removeAlarm(sId, alarmEntity, alarmId, alarmType, offlineOp, null);
	}
    /**
     * Mirrors updateAlarm, with deletes in place of inserts.
     */
    public int removeAlarm(Integer sId, String alarmEntity, int alarmId, AlarmType alarmType, boolean offlineOp, AlarmMsg clearedAlarm) 
    {
    	LOG.debug("Table : Request to clear alarm: {}", alarmId);
        Operation op = new Operation(kvClnt, this.cldbCredentials);
    	
        if (alarmType == AlarmType.CLUSTER_ALARM) {
        	op.delete(clusterAlarmsTable, alarmId);
        } else if (alarmType == AlarmType.NODE_ALARM) {
        	String key = alarmEntity + Integer.toString(alarmId);
        	op.delete(nodeAlarmsTable, key);
        } else if (alarmType == AlarmType.VOLUME_ALARM) {
            Long key = Util.makeLongFromInts(sId, alarmId);
            op.delete(volumeAlarmsTable, key);
        } else if (alarmType == AlarmType.AE_ALARM) {
            Long key = Util.makeLongFromInts(sId, alarmId);
            op.delete(aeAlarmsTable, key);
        } else {
        	return -1;
        }
                
        int status = 0;        
        if (clearedAlarm != null) {
            if (!CLDBConfigurationHolder.getInstance().isAlarmHistoryDisabled()) {
                ClearedAlarms.getInstance().updateAlarmInOp(clearedAlarm, op);
            }
        } 
        if (offlineOp) {
        	CLDBServerHolder.getInstance().getKvStoreWriter().addOp(op);
        } else {        	
        	status = op.apply();
        }
        return status;
    }
    public AlarmMsg lookupAlarm(Integer sId, String alarmEntity, AlarmId alarmId, AlarmType alarmType) 
    {
        return lookupAlarm(sId, alarmEntity, alarmId.getNumber(), alarmType);
    }
    /**
     * Returns null for a missing row or an unknown type. The group is filled in from the id,
     * because it is not stored.
     */
    public AlarmMsg lookupAlarm(Integer sId, String alarmEntity, int alarmId, AlarmType alarmType) 
    {
        AlarmMsg msg = null;
        
        try {
        	byte[] data = null;
        	if (alarmType == AlarmType.CLUSTER_ALARM) {
        		data = clusterAlarmsTable.lookup(alarmId);
        	} else if (alarmType == AlarmType.NODE_ALARM) {
        		data = nodeAlarmsTable.lookup(alarmEntity + Integer.toString(alarmId));
        	} else if (alarmType == AlarmType.VOLUME_ALARM) {
                Long key = Util.makeLongFromInts(sId, alarmId);
                data = volumeAlarmsTable.lookup(key);
        	} else if (alarmType == AlarmType.AE_ALARM) {
                Long key = Util.makeLongFromInts(sId, alarmId);
                data = aeAlarmsTable.lookup(key);        		
        	}
            if(data != null) {
                msg = AlarmMsg.parseFrom(data);
                msg = Alarms.initAlarmGroup(msg);
            }
        } catch (InvalidProtocolBufferException e) {
        	LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer for alarm type {}", alarmType.getNumber() + " and alarm id " + alarmId);
        }
        
        return msg;
    }
    /**
     * Loads every stored alarm of one volume into alarms and returns how many were loaded. Keys of
     * other volumes, unknown alarm ids and unparseable messages are skipped.
     */
    public int loadAlarmsForVolume(Alarms alarms, int volumeId) 
    {
    	// The start and end keys hold the volume id in the high half and alarm ids 0 through
    	// Integer.MAX_VALUE in the low half.
    	Long startKey = Util.makeLongFromInts(volumeId, 0);
    	Long endKey = Util.makeLongFromInts(volumeId, Integer.MAX_VALUE);
    	
    	Scanner scan = volumeAlarmsTable.getScanner(startKey, endKey, false);
    	KvMsg kv;
    	AlarmId alarmId = null;
    	AlarmMsg msg = null;
    	int numAlarms = 0;
    	
    	while((kv = scan.next()) != null) {
    		Long volumeKey = kv.getKey().getLongKey();
    		
            if (volumeId != Util.getHigherIntFromLong(volumeKey)) {
                LOG.warn("loadAlarmsForVolume: scanner gave me an alarm for volume {} while scanning for alarms for volume {}. Ignoring this alarm", 
                		Util.getHigherIntFromLong(volumeKey), volumeId);
                continue; 
            }
            
    		// valueOf returns null for numbers this enum does not know.
    		alarmId = AlarmId.valueOf(Util.getLowerIntFromLong(volumeKey));
    		
    		if(alarmId == null) {
    			LOG.warn("loadAlarmsForVolume: got an unknown alarm {}", 
    					Util.getLowerIntFromLong(volumeKey) + " for volume " + volumeId + 
    					". This is expected when an older CLDB loads alarms stored by a newer CLDB");
    			continue;
    		}
    		
            msg = null;
        	try {
        		msg = AlarmMsg.parseFrom(kv.getValue());
        	} catch (InvalidProtocolBufferException ipbe) {
        		LOG.warn("InvalidProtocolBufferException : Error while parsing alarm protobuf for volume {} and alarm id {}", volumeId, alarmId.getNumber());
        	}
        	
        	if(msg == null) {
        		LOG.warn("loadAlarmsForVolume: Unable to parse alarm msg for alarm {} for volume {}", alarmId.toString(), volumeId);
        		continue;
        	}
        	
        	alarms.initAlarm(alarmId, msg);     	
        	numAlarms++;
        }
    	
    	scan.close();
    	
    	return numAlarms;
    }
    /**
     * Accepts only a two-character suffix that does not start with 0, such as 42, but not 07 or
     * 420.
     */
    private boolean isValidNodeAlarm(String strNodeAlarm)
    {
        // strNodeAlarm is 2 character string representing the node alarm id.
        if ( (strNodeAlarm.length() == 2) && (strNodeAlarm.charAt(0) != '0') ) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Scans from hostname+0000 to hostname+9999 and loads each alarm whose key is the hostname
     * followed by a valid two-digit id.
     */
    public int loadAlarmsForNode(Alarms alarms, String hostname) 
    {
    	String startKey = hostname + "0000";
    	String endKey = hostname + "9999";
    	Scanner scan = nodeAlarmsTable.getScanner(startKey, endKey, false);
    	KvMsg kv;
    	AlarmId alarmId = null;
    	AlarmMsg msg = null;
    	int numAlarms = 0;
    	
    	while((kv = scan.next()) != null) {
            String alarmKey = kv.getKey().getVarKey().toStringUtf8();
            boolean validAlarm = false;

            if (!alarmKey.startsWith(hostname)) {
                LOG.warn("loadAlarmsForNode: Scanner returned alarm with key {} while scanning for node alarms for node {} Ignoring this alarm", 
                		alarmKey, hostname);
                continue; 
            } 

            try {
                // Keys of longer hostnames that share this prefix fall in the range too; their
                // suffix is longer than two characters, so isValidNodeAlarm rejects them.
                String substr = alarmKey.substring(hostname.length());
                if ( isValidNodeAlarm(substr) ) {
                    alarmId = AlarmId.valueOf(Integer.parseInt(substr));
                    validAlarm = (alarmId != null);
                } else {
                    LOG.debug("Scanner returned alarm with key {} while scanning for node alarms for node {}. Ignoring this alarm", 
                              alarmKey, hostname);
                }
            } catch (NumberFormatException nfe) {
                LOG.warn("Unable to determine alarmId for alarm key {}", alarmKey, nfe);
            }

            if (validAlarm != true) {
        			LOG.warn("Got an unknown alarm {} for node {}. This is expected when an older CLDB loads alarms stored by a newer CLDB", 
        					alarmKey, hostname);
        			continue;
        	}
        	
            msg = null;
        	try {
        		msg = AlarmMsg.parseFrom(kv.getValue());
        	} catch (InvalidProtocolBufferException ipbe) {
        		LOG.warn("Error while parsing alarm protobuf for node {} and alarm id {}", hostname, alarmId.getNumber());
        	}
        	
        	if(msg == null) {
        		LOG.warn("Unable to parse alarm msg for alarm {} for node {}", alarmId.toString(), hostname);
        		continue;
        	}
        	
        	// If no instance id was stored, add the default MFS port as the instance id.
        	if(msg.getInstanceIdsCount() == 0) {
        		msg = AlarmMsg.newBuilder(msg).addInstanceIds(conf.DEFAULT_MFS_PORT).build();
        	}
        	
        	alarms.initAlarm(alarmId, msg);        	
        	numAlarms++;
        }
    	
    	scan.close();
    	
    	return numAlarms;
    }
    /**
     * Returns virtual IPs sorted by their long value. Each one is read again by key, so a row
     * removed between the scan and the read maps to null.
     */
    public Map<Long, VirtualIPInfo> getVirtualIPs()
    {
    	TreeMap<Long, VirtualIPInfo> ips = new TreeMap<Long, VirtualIPInfo>();
    	
    	Scanner scan = nfsVirtualIps.getScanner(0L, Long.MAX_VALUE, true);
    	KvMsg msg;
    	
    	while((msg = scan.next()) != null) {
            Long vIp = msg.getKey().getLongKey();
            VirtualIPInfo v = fetchAndParsevIP(vIp, nfsVirtualIps);
            ips.put(vIp, v);
    	}
    	
    	scan.close();
    	
    	return ips;
    }
    /**
     * Logs and returns null for a missing row.
     */
    private VirtualIPInfo fetchAndParsevIP(Long id, KvStore<Long> store) 
    {
    	VirtualIPInfo vIpInfo = null;
    	
        try {
            byte[] data = null;            

            data = store.lookup(id);
            
            if (data == null) {                
                LOG.warn("Table : Could not get VirtualIPs : {}", id);
                return null;
            }            
            
            vIpInfo = VirtualIPInfo.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("Error while parsing protobuf for vip {}", id, e);
        }
         
    	return vIpInfo;
    }
	public KvStore<Long> getNfsVipKvstore() {
		return nfsVirtualIps;
	}
	public int addVirtualIpConfig(Long vIpInt, VirtualIPInfo vIpInfo)
	{		
		Operation op = new Operation(kvClnt, this.cldbCredentials);
		op.insert(nfsVirtualIps, vIpInt, vIpInfo, false);		
		
		return op.apply();
	}
	public int removeVirtualIp(Long vIpInt)
	{
		Operation op = new Operation(kvClnt, this.cldbCredentials);
		op.delete(nfsVirtualIps, vIpInt);
		
		return op.apply();
	}
	/**
	 * fromStale is passed to the lookup. A parse failure is logged and null is returned.
	 */
	public ClusterKey getClusterKey(boolean fromStale) {		
		ClusterKey ck = null;
		try {
			byte[] data = clusterKeyTable.lookup("ClusterKey", fromStale);
			if (data != null) {
				ck = ClusterKey.parseFrom(data);
			}
		} catch (InvalidProtocolBufferException e) {
			LOG.warn("[clusterKeyTable lookup failure] key: {} fromStale: {}",
					"ClusterKey", fromStale, e);
		}
		return ck;
	}
	public int setClusterKey(ClusterKey ck)
	{
		Operation op = new Operation(kvClnt, this.cldbCredentials);		
		op.insert(clusterKeyTable, "ClusterKey", ck);

		return op.apply();
	}
	public Map<String, LicenseInfo> getLicenses(boolean fromStale)
	{
		Map<String, LicenseInfo> newLicenses = new TreeMap<String, LicenseInfo>();
			getLicensesFromTable(licensesTable, newLicenses, fromStale);

		return newLicenses;
	}
	/**
	 * Each license is read again by its hash key with the given fromStale flag and stored under
	 * that hash.
	 */
	public void getLicensesFromTable(KvStore<String> t, Map<String, LicenseInfo> licenses, boolean fromStale)
	{
		
		// The empty string and the string of z characters bound the scan over all hashes.
		Scanner scan = t.getScanner("", "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz", false);
		KvMsg msg;
		LicenseInfo l;
		String hash;
		
    	while ((msg = scan.next()) != null) {
    		hash = msg.getKey().getVarKey().toStringUtf8();
    		l = getLicense(t, hash, fromStale);
    		licenses.put(hash, l);
    	}
    	
    	scan.close();
	}
	public LicenseInfo getLicense(String key) {
		return getLicense(licensesTable, key, false);
	}
	private LicenseInfo getLicense(KvStore<String> t, String key, boolean fromStale) {				
		LicenseInfo lInfo = null;
		try {
			byte[] data = t.lookup(key, fromStale);
			if (data != null) {
				lInfo = LicenseInfo.parseFrom(data);
			}
		} catch (InvalidProtocolBufferException ibe) {
			if (fromStale) {
				LOG.warn("InvalidProtocolBufferException: Error while parsing protobuf from stale container for license key {}", key);				
			} else {
				LOG.warn("InvalidProtocolBufferException: Error while parsing protobuf for license key {}", key);	
			}
		}
		return lInfo;
	}
	public int storeLicense(String key, LicenseInfo lic)
	{
		Operation op = new Operation(kvClnt, this.cldbCredentials);
		op.insert(licensesTable, key, lic);
		
		return op.apply();		
	}
	public int removeLicense(String key) {
		Operation op = new Operation(kvClnt, this.cldbCredentials);
		op.delete(licensesTable, key);
		
		return op.apply();				
	}
	/**
	 * Appends the CRL text of each row; a row that fails to parse adds null.
	 */
	public void getCRLs(List<String> crls) 
	{		
		Scanner scan = crlTable.getScanner("", "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz", false);
		KvMsg msg;
		String hash;
		
    	while ((msg = scan.next()) != null) {
    		hash = msg.getKey().getVarKey().toStringUtf8();
    		crls.add(getCRL(hash));
		}
		
		scan.close();
    	
	}
	private String getCRL(String key) {
		String crl = null;
		try {			
			byte[] data = crlTable.lookup(key);
			AddCRLRequest req = AddCRLRequest.parseFrom(data);
			crl = req.getCrl();
		} catch (InvalidProtocolBufferException ibe) {
			LOG.warn("Error while parsing protobuf in getCRL: {}", key);					
		}
		return crl;
	}
	/**
	 * Builds a separate client to the given store. If both tables exist and a cluster key can be
	 * read from the stale copy, it fills licenses from the stale license table and returns the
	 * key; otherwise it returns null.
	 */
	public ClusterKey getLicDataFromStaleContainer(String clusterName, 
			CLDBConfiguration c, IPAddress kvStore, CredentialsMsg creds, Map<String, LicenseInfo> licenses)
			throws Exception {
        IpAddr tableHostIpAddr = new IpAddr();
	      if (kvStore.hasHostIpAddr()) {
	            tableHostIpAddr.copyFrom(kvStore.getHostIpAddr());
	         } else {
	            // Without a full host address, the host field is passed as an integer.
	            tableHostIpAddr.copyFrom(Integer.valueOf(kvStore.getHost()));
	      }
        LOG.info("[getLicDataFromStaleContainer]: Kvstore IpAddr: " + tableHostIpAddr.toString());
        int tablePort = kvStore.getPort();
        int tableContainer = c.getKvStoreCID();
        
        KvStoreClient clnt = null;
        KvStore<String> tempClstKeyTable = null;
        KvStore<String> tempLicTable = null;
        
        // A failure to build the client is only logged and leads to the null return below.
        try {
           int kvOpsRpcsServerIdx = conf.getNumRpcThreads();
           clnt = new KvStoreClient(clusterName, tableContainer, tableHostIpAddr, 
               tablePort, true, creds, kvOpsRpcsServerIdx, conf.getCLDBPort(), 
               conf.getCoreSiteXmlPath());
           clnt.setNoDelete(tableContainer, true);
        } catch (UnsatisfiedLinkError e) {
           LOG.error("CLDB HA Check: Unable to load MapRClient native library", e);
        } catch (Exception e) {
           LOG.error("CLDB HA Check: Unable to load MapRClient native library", e);
        }
        
        if (clnt == null) {
           return null;
        }
        
        tempClstKeyTable = new KvStore<String>(clnt, creds);
        tempLicTable = new KvStore<String>(clnt, creds);
        
        // Status 2 from openTable means the table does not exist.
        if (openTable("ClusterKeyTable", tempClstKeyTable) == 2) {
           return null;
        }
        
        if (openTable("LicenseTable", tempLicTable) == 2) {
                       LOG.warn("CLDB HA check: 0 licenses found");
                       return null;
                       }
        
        ClusterKey ck = null;
        try {
            byte[] data = tempClstKeyTable.lookup("ClusterKey", true);
            if (data != null) {
                ck = ClusterKey.parseFrom(data);
            }
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException: Error while parsing protobuf in getLicDataFromStaleContainer for {}", "ClusterKey");
        } 
        
        if (ck == null) {
           return null;
        }
        
		getLicensesFromTable(tempLicTable, licenses, true);
		
		return ck;
	}
	/**
	 * Keyed by the request's hash, and the whole request message is stored.
	 */
	public int storeCRL(AddCRLRequest req)
	{
		Operation op = new Operation(kvClnt, cldbCredentials);
		op.insert(crlTable, req.getHash(), req);
		
		return op.apply();		
	}
	/**
	 * Deletes every legacy new-container row of a volume in batches of 20, rereading from just
	 * past the last container each round until a read returns nothing. It stops at the first
	 * failed apply.
	 */
	public int removeNewMirrorContainersFromMap(int volId)
	{
		int cid = 0, status, startCid = 0, numEntries;
		int maxEntriesPerOperation = 20;
		List<CreatorContainerIdentifier> containers = null;
		Long key;
		Operation op;
		
		do {
            containers = getNewMirrorContainers(volId, startCid, Integer.MAX_VALUE);
			numEntries = 0;
			op = new Operation(kvClnt, cldbCredentials);
			
			for(int i = 0; i < containers.size(); i++) {
				cid = containers.get(i).getCid();
				key = Util.makeLongFromInts(volId, cid);
				op.delete(mirrorVolumesNewContainersMapTable, key);
				numEntries++;
				// Applies at 20 deletes or at the last entry, so 45 rows go out as 20, 20 and 5.
				if (numEntries >= maxEntriesPerOperation || i == containers.size() - 1) {
					status = op.apply();
					if (status != 0) {
						LOG.warn("Table mirrorVolumesNewContainersMap: Remove entry table operation failed with status {}", status);
						return status;
					}
					// The next read starts after the last listed container, so the following round
					// sees only rows not yet covered.
					startCid = containers.get(containers.size() - 1).getCid() + 1;
					op = new Operation(kvClnt, cldbCredentials);
					numEntries = 0;
				}
			}
		} while (containers.size() > 0);
		
		return 0;
	}
	/**
	 * Uses the same batching as the legacy removal, over the string-keyed table whose keys include
	 * the creator uuid. With useOldAndNewLists, the legacy rows are removed first and their status
	 * is not checked.
	 */
	public int removeRwNewMirrorContainersFromMap(int volId, boolean useOldAndNewLists)
	{
		int cid, status, startCid = 0, numEntries;
		long uuidHi, uuidLo;
		int maxEntriesPerOperation = 20;
		List<CreatorContainerIdentifier> containers = null;
		String key;
		Operation op;
		
		if (useOldAndNewLists == true) {
		      removeNewMirrorContainersFromMap(volId);
		}
		
		do {
			// false keeps the legacy table out of this list.
			containers = getRwNewMirrorContainers(volId, startCid, Integer.MAX_VALUE, false);
			numEntries = 0;
			op = new Operation(kvClnt, cldbCredentials);
			
			for(int i = 0; i < containers.size(); i++) {
				cid = containers.get(i).getCid();
				uuidHi = containers.get(i).getUuid().getId640();
				uuidLo = containers.get(i).getUuid().getId641();
				key = TableUtils.getRwMirrorNewContainersMapKey(volId, cid, uuidHi, uuidLo);
				op.delete(rwmirrorVolumesNewContainersMapTable, key);
				numEntries++;
				if (numEntries >= maxEntriesPerOperation || i == containers.size() - 1) {
					status = op.apply();
					if (status != 0) {
						LOG.warn("Table mirrorVolumesNewContainersMap: Remove entry table operation failed with status {}", status);
						return status;
					}
					startCid = containers.get(containers.size() - 1).getCid() + 1;
					op = new Operation(kvClnt, cldbCredentials);
					numEntries = 0;
				}
			}
		} while (containers.size() > 0);
		
		return 0;
	}

    // at various points.
    public int addRwNewMirrorContainersToMap(int volId, boolean purgeBeforeAdd,
            List<CreatorContainerIdentifier> newContainers, boolean useOldAndNewLists) {

        // The optional purge removes existing rows first; if it fails, the call ends with its
        // status.
        if (purgeBeforeAdd) {
            int ret = removeRwNewMirrorContainersFromMap(volId, useOldAndNewLists);
            if (ret != 0) {
                return ret;
            }
        }

        int NUM_ENTRIES_PER_OP = 20;
        int numEntries = 0;
        Operation op = new Operation(kvClnt, cldbCredentials);

        for (int i = 0; i < newContainers.size(); i++) {
            int cid = newContainers.get(i).getCid();

            // A null creator uuid is written as halves 0 and 0.
            long id640 = 0, id641 = 0;

            // creator volume uuid may be null
            if (newContainers.get(i).getUuid() != null) {
                id640 = newContainers.get(i).getUuid().getId640();
                id641 = newContainers.get(i).getUuid().getId641();
            }

            String key = TableUtils.getRwMirrorNewContainersMapKey(volId, cid, id640, id641);
            op.insert(rwmirrorVolumesNewContainersMapTable, key, dummyProtoBuf /* empty value */ );

            // Applies after every 20 inserts and at the last container, so 25 containers go out as
            // 20 then 5. An empty list writes nothing and returns 0.
            if (++numEntries < NUM_ENTRIES_PER_OP && i != (newContainers.size()-1)) {
                continue;
            }

            // hit the limit of num of entries in a single operation
            int status = op.apply();
            if (status != 0) {
                LOG.warn("Table mirrorVolumesNewContainersMap: Add new entry table operation failed with status {}", status);
                return status;
            }
            op = new Operation(kvClnt, cldbCredentials);
            numEntries = 0;
        }
        return 0;
    }
    /**
     * Reads up to maxCount legacy rows of the volume from startCid on. Each gets a creator uuid
     * with both halves 0, because the legacy key has none. An unopened table yields an empty list.
     */
    public List<CreatorContainerIdentifier> getNewMirrorContainers(int volId,
            int startCid, int maxCount) {
        Common.GuidMsg creatorVolumeUuid = Common.GuidMsg.newBuilder().setId640(0).setId641(0).build();
        List<CreatorContainerIdentifier> containerList = new ArrayList<CreatorContainerIdentifier>();

        Integer endCid = Integer.MAX_VALUE;
        int numEntries = 0;
        Long startKey = Util.makeLongFromInts(volId, startCid);
        Long endKey = Util.makeLongFromInts(volId, endCid);
        Fileserver.KvMsg m = null;

        // Shortcut for when the table doesn't exist
        if (mirrorVolumesNewContainersMapTable.getFid() == null) {
            return containerList;
        }

        Scanner s = mirrorVolumesNewContainersMapTable.getScanner(startKey, endKey, true /*key only*/);
        while (((m = s.next()) != null) && numEntries < maxCount) {
            // The container id is the low half of the long key.
            CreatorContainerIdentifier entry =
                new CreatorContainerIdentifier(
                        Util.getLowerIntFromLong(m.getKey().getLongKey()), creatorVolumeUuid);
            containerList.add(entry);
            ++numEntries;
        }
        s.close();
        return containerList;
    }
    /**
     * With useOldAndNewLists, starts from the legacy rows and returns them alone if they already
     * fill maxCount. It then adds string-keyed rows from startCid on, whose keys split into
     * volume, container and the two uuid halves.
     */
    public List<CreatorContainerIdentifier> getRwNewMirrorContainers(int volId,
            int startCid, int maxCount, boolean useOldAndNewLists) {
        List<CreatorContainerIdentifier> containerList = null;
        Scanner s;
        int numEntries = 0;

        if (useOldAndNewLists) {
            containerList = getNewMirrorContainers(volId, startCid, maxCount);
            if (containerList.size() == maxCount) {
                return containerList;
            }
        } else {
            containerList = new ArrayList<CreatorContainerIdentifier>();
        }

        String endKey = TableUtils.getRwMirrorNewContainersMapKey(volId,
                Integer.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
        String startKey =
          TableUtils.getRwMirrorNewContainersMapKey(volId, startCid, 0, 0);
        Fileserver.KvMsg m = null;

        s = rwmirrorVolumesNewContainersMapTable.getScanner(startKey, endKey,
                true /*key only*/);
        while (((m = s.next()) != null) && numEntries < maxCount) {
            String rwNewContainersMapKey = m.getKey().
                                            getVarKey().toStringUtf8();
            String[] rwNewContainersMapKeyParts =
                   TableUtils.getRwNewContainersMapKeyParts(
                        rwNewContainersMapKey);
            if (rwNewContainersMapKeyParts.length != 4) {
                LOG.info("getRwNewMirrorContainers: Malformed key found in table {} Ignoring entry.",
                        rwNewContainersMapKey);
                continue;
            }
            Integer cid = null;
            Long id640 = null;
            Long id641 = null;
            try {
                cid = Integer.valueOf(rwNewContainersMapKeyParts[1]);
                id640 = Long.valueOf(rwNewContainersMapKeyParts[2]);
                id641 = Long.valueOf(rwNewContainersMapKeyParts[3]);
                Common.GuidMsg creatorVolumeUuid = Common.GuidMsg.newBuilder().setId640(id640).setId641(id641).build();
                containerList.add(
                        new CreatorContainerIdentifier(cid.intValue(),
                            creatorVolumeUuid));
                ++numEntries;
            } catch (NumberFormatException nfe) {
                LOG.info("getRwNewMirrorContainers: Malformed key found in table {} Ignoring entry.",
                        rwNewContainersMapKey);
            }
        }
        s.close();
        return containerList;
    }
    /**
     * Raises an integer config value to min and never lowers it: with a current value of 1000 and
     * min 800, nothing is written and 0 is returned. When the config table write succeeds, both
     * the property and the mutable map are updated.
     */
    public int setMinInConfCommon(String key, int min) {
        CLDBProto.CLDBConfigParams.CLDBConfigParam param1;
        CLDBProto.CLDBConfigParams params;
        int status;
        int curVal;
        String str;

        // Expects the key to be present in mutableConfigs; no default is applied here.
        curVal = conf.mutableConfigs.get(key).intValue();

        if (curVal >= min)
            return 0;
        str = Integer.toString(min);

        param1 = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys(key)
                .setValues(str)
                .build();
        params = CLDBProto.CLDBConfigParams.newBuilder().addParams(param1).build();

        status = updateConfig(params);
        if (status == 0) {
            conf.setProperty(key, str);
            conf.mutableConfigs.put(key, Integer.valueOf(min));
        }
        return status;
    }
    public synchronized int setMinSnapContainerIdInConf(int min) {
        Objects.requireNonNull(conf);
        return setMinInConfCommon("cldb.min.snap.containerid", min);
    }
    /**
     * Rounds the cid up to a multiple of 64 before raising the minimum: cid 100 gives 163 & ~63,
     * which is 128, and cid 128 stays 128.
     */
    public int persistMaxCreatedRWCid(int cid) {
        Objects.requireNonNull(conf);
        // round up to a multiple of 64
        return setMinInConfCommon("cldb.min.containerid", ((cid + 63) & ~0x3f));
    }
    /*
     * Retrieve the dialhome config from the table
     */
    public CLDBProto.DialHomeConfig getDialHomeConfig() {
       try {
           // Checks existence first, so a missing config returns null without parsing.
           if (!dialHomeTable.exists("DialHomeKey")) {
               return null;
           }
           byte[] data = dialHomeTable.lookup("DialHomeKey");
           return CLDBProto.DialHomeConfig.parseFrom(data);
       } catch (InvalidProtocolBufferException ibe) {
          LOG.warn("InvalidProtocolBufferException: Error while parsing protobuf " +
                    "in getDialHomeConfig for key {}", "DialHomeKey");
       }
       return null;
    }
    /*
     * update the dialhome config
     */
    public int persistDialHomeConfig(CLDBProto.DialHomeConfig dc) {
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(dialHomeTable, "DialHomeKey", dc);
        return op.apply();
    }
    /**
     * Deletes preferred-interface rows in batches of 20 and applies the remainder at the end.
     * Returns the first failing status.
     */
    public int removeVIPsFromPreferredMacList(ArrayList<Long> removeVipList) {
        int status = 0;
        int numEntries = 0;

        Operation op = new Operation(kvClnt, cldbCredentials);

        for (Long v : removeVipList) {
                op.delete(nfsVirtualIpPreferredMacTable, v);

            if (++numEntries < 20) {
                continue;
            }

            status = op.apply();
            if (status != 0) {
                LOG.warn("Table : nfsVirtualIpPreferredMacTable Remove entry table operation failed with status {}", status);
                return status;
            }
            op = new Operation(kvClnt, cldbCredentials);
            numEntries = 0;
        }

        if (numEntries > 0) {

        status = op.apply();
        if (status != 0) {
            LOG.warn("Table : nfsVirtualIpPreferredMacTable Remove entry table operation failed with status {}", status);
                return status;
            }
        }
        return 0;
    }
    /**
     * Writes the same interface for every address from vIP to vIpEnd inclusive, in batches of 20
     * plus a final one, so 50 addresses go out as 20, 20 and 10. If vIP is above vIpEnd, nothing
     * is written.
     */
    public int addVIPsToPreferredMacList(Long vIP, long vIpEnd, Common.InterfaceInfo macaddress) {
        int APPLY_MUTATIONS_LIMIT = 20;
        int status = 0;
        int numEntries = 0;

        Operation op = new Operation(kvClnt, cldbCredentials);

        for (Long v = vIP; v <= vIpEnd; ++v) {
            op.insert(nfsVirtualIpPreferredMacTable, v, macaddress, false);

            if (++numEntries < APPLY_MUTATIONS_LIMIT && v != vIpEnd) {
                continue;
            }

            status = op.apply();
            if (status != 0) {
                LOG.warn("Table : nfsVirtualIpPreferredMacTable Addentry entry {} table operation failed with status {}", v , status);
                        return status;
            }
            op = new Operation(kvClnt, cldbCredentials);
            numEntries = 0;
        }
        return 0;
    }
    public Map<Long, Common.InterfaceInfo> getNfsVIpPreferredMacMap() throws InvalidProtocolBufferException {
        Map<Long, Common.InterfaceInfo> macmap = new HashMap<Long, Common.InterfaceInfo>();
        com.galvitor.kvstore.Scanner s;
        Fileserver.KvMsg msg;

        s = nfsVirtualIpPreferredMacTable.getScanner(Long.valueOf(0), Long.valueOf(Long.MAX_VALUE), false);
        while ((msg = s.next()) != null) {
            Long vip = msg.getKey().getLongKey();
            Common.InterfaceInfo mac = Common.InterfaceInfo.parseFrom(msg.getValue());
            // Rows with an empty MAC address are left out. A row that fails to parse throws to the
            // caller.
            if (!mac.getMacaddress().equalsIgnoreCase("")) {
                macmap.put(vip, mac);
            }
        }
        s.close();
        return macmap;
    }
    /**
     * Hands out a bare Operation on the shared client and credentials, for callers that build
     * their own batches.
     */
    public Operation createOperation(boolean skipLogFlush) {
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.setSkipLogFlush(skipLogFlush);
        return op;
    }
    public int addRemoteSnapshotToDelete(int snapshotId, String clusterName)
    {
        Operation op = new Operation(kvClnt, cldbCredentials);

        String key = TableUtils.getSnapIdClusterNameKey(snapshotId, clusterName);

        op.insert(remoteSnapshotDeleteTable, key, dummyProtoBuf /* empty value */ );

        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table : remoteSnapshotDeleteTable {} with snapshot id {} and cluster name {} failed with status {}", snapshotId, clusterName, status);
        }
        return status;
    }
    public int removeRemoteSnapshotToDelete(int snapshotId, String clusterName)
    {
        Operation op = new Operation(kvClnt, cldbCredentials);

        String key = TableUtils.getSnapIdClusterNameKey(snapshotId, clusterName);

        op.delete(remoteSnapshotDeleteTable, key);

        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table : remoteSnapshotDeleteTable remove entry with snapshot id {} and cluster name {} failed with status {}", snapshotId, clusterName, status);
        }
        return status;
    }
    public List<String> getRemoteSnapshotsToDelete()
    {
        List<String> remoteSnapshotsToDelete = new ArrayList<String>();
        Scanner scanner;
        Fileserver.KvMsg msg;
        // Keys-only scan. Each key is returned as it is, with the snapshot id and cluster name
        // still joined.
        scanner = remoteSnapshotDeleteTable.getScanner("", 
                "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz", true);
        while ((msg = scanner.next()) != null) {
             String key = msg.getKey().getVarKey().toStringUtf8();
             remoteSnapshotsToDelete.add(key);
        }
        scanner.close();
        return remoteSnapshotsToDelete;
    }
    public KvStore<Integer> getVolumeAcesKvStore() {
        return volumeAceKvStore;
    }
    /**
     * Initial capacity only.
     */
    final int NUM_EXPECTED_NOTES = 50000;
    public List<CLDBProto.NoteEntry> scanVolumenoteEntries() {
        List<CLDBProto.NoteEntry> noteEntries = new ArrayList<CLDBProto.NoteEntry>(NUM_EXPECTED_NOTES);
        int numNotes = 0;
        long startTime = System.currentTimeMillis();
        // Shortcut for when the table doesn't exist
        if (volumeNotesTable.getFid() == null) {
            return noteEntries;
        }

        com.galvitor.kvstore.Scanner scan = volumeNotesTable.getScanner(false);
        Fileserver.KvMsg msg = null;
        while ((msg = scan.next()) != null) {
            CLDBProto.NoteEntry ent = null;
            String noteKey = msg.getKey().getVarKey().toStringUtf8();
            CLDBProto.Note note = null;
            try {
                note = CLDBProto.Note.parseFrom(msg.getValue());
            } catch (InvalidProtocolBufferException ibe) {
                LOG.warn("Unable to parse volume note {}", noteKey);
                continue;
            }
            if (note == null) {
                continue;
            }
            ent = CLDBProto.NoteEntry.newBuilder().setNoteName(noteKey)
                                        .setNote(note).build();
            noteEntries.add(ent);
            numNotes++;
        }
        scan.close();
        if (numNotes > 0) {
            long now = System.currentTimeMillis();

            LOG.info("Read information about {} volumenotes in {}ms", numNotes, (now - startTime));
        }
        return noteEntries;
    }
    /**
     * Writes the properties and the name and mount rows, plus optional ACEs, tier key and two
     * backend volumes, in one apply, and cleans up hashed-string state on every exit.
     */
    public int updateVolPropsAndVolumeAces (int volumeId,
                                            CLDBProto.VolumeProperties volProps,
                                            Common.VolumeAces volumeAces,
                                            Security.Key tierKeyPassed,
                                            CLDBProto.VolumeProperties backendVolProps1,
                                            CLDBProto.VolumeProperties backendVolProps2) {
        Operation op = new Operation(kvClnt, cldbCredentials);
        try {
            op.insert(volumePropertiesTable, Integer.valueOf(volumeId), volProps, false);
    
            // prepare operation for the volumeNamesTable
            int status = hashedStringHelper.addVolumeNameAndMountToOp(op, volProps.getVolumeName(),
                    volProps.hasMountDir() ? volProps.getMountDir() : null,
                    volProps.getVolumeId());
            if (status != 0) {
                LOG.error("updateVolPropsAndVolumeAces: addVolumeNameAndMountToOp failed: {}",
                    volProps.getVolumeName() + " volId: " + volProps.getVolumeId());
                return status;
            }
            if (volumeAces != null) {
                op.insert(volumeAceKvStore, Integer.valueOf(volProps.getVolumeId()), volumeAces, false);
            }
    
            if (tierKeyPassed != null) {
                op.insert(tierEncryptionKeyTable, Integer.valueOf(volumeId), tierKeyPassed);
            }
            // update the backend volumes also
            if (backendVolProps1 != null) {
                op.insert(volumePropertiesTable, Integer.valueOf(backendVolProps1.getVolumeId()), backendVolProps1);
            }
            if (backendVolProps2 != null) {
                op.insert(volumePropertiesTable, Integer.valueOf(backendVolProps2.getVolumeId()), backendVolProps2);
            }
            status = op.apply();
            return status;
        } finally {
            op.cleanUpForHashedStringTables();
        }
    }
    /**
     * Stops at the first key whose embedded volume id differs, so rows past the volume's range are
     * not collected.
     */
    private List<String> rangescanVolumenoteKeysForVolume(String startKey, String endKey, int volId) {
        List<String> noteKeys = new ArrayList<String>();
        // Shortcut for when the table doesn't exist
        if (volumeNotesTable.getFid() == null) {
            return noteKeys;
        }

        com.galvitor.kvstore.Scanner scan = volumeNotesTable.getScanner(startKey, endKey, true);
        Fileserver.KvMsg msg = null;
        int numKeys = 0;
        long startTime = System.currentTimeMillis();
        while ((msg = scan.next()) != null) {
            String noteKey = msg.getKey().getVarKey().toStringUtf8();
            int vid = Util.getVolIdFromVolumenoteKey(noteKey);
            if (vid != volId) {
                break;
            }
            noteKeys.add(noteKey);
            numKeys++;
        }
        scan.close();
        if (numKeys > 0) {
            long now = System.currentTimeMillis();
            LOG.info("rangescanVolumenoteKeysForVolume : Read {} volumenote keys in {}ms", numKeys, (now - startTime));
        }
        return noteKeys;
    }
    private List<String> scanVolumenoteKeysForVolume(int volId) {
        String startKey = Util.getVolumenoteKey(volId, "");
        String endKey = null;
        // volId + 1 overflows for the largest volume id; use the table's max key then
        if (volId + 1 > volId) {
            // For example, volume 7 scans from volume 7's key up to volume 8's key.
            endKey = Util.getVolumenoteKey(volId+1, "");
        } else {
            Fileserver.KvStoreKey maxKey = null;
            try {
                maxKey = volumeNotesTable.getMaxKey();
            } catch (Exception e) {
                maxKey = null;
                LOG.error("Exception during volumeNotesTable getMaxKey for volId {}", volId, e);
            }
            endKey = maxKey.getVarKey().toStringUtf8();
        }
        return rangescanVolumenoteKeysForVolume(startKey, endKey, volId);
    }
    /**
     * Deletes all notes of one volume in batches of 20. A failed batch stops the loop, and because
     * the counter was reset, no trailing apply runs after it.
     */
    public int removeNotesForVolume(int volId) {
        List<String> noteKeys = scanVolumenoteKeysForVolume(volId);
        LOG.debug("Table: removeNotesForVolume found {} keys in volumeNotesTable for volId {}",
            noteKeys.size(), volId);
        if (noteKeys.size() == 0) {
            return 0;
        }
        Operation op = new Operation(kvClnt, cldbCredentials);
        int numMutations = 0;
        int status = 0;
        for (String key : noteKeys) {
            op.delete(volumeNotesTable, key);
            if (++numMutations >= 20) {
                status = op.apply();
                numMutations = 0;
                if (status != 0) {
                    break;
                }
                op = new Operation(kvClnt, cldbCredentials);
            }
        }
        if (numMutations > 0) {
            status = op.apply();
        }

        if (status != 0) {
            LOG.error("Table : removeNotesForVolume volumeNotesTable failed to delete {} notes for volume id {} Failed with status {}",
                noteKeys.size(), volId, status);
        }

        return status;
    }
    /**
     * Skips the log flush for these updates.
     */
    public int updateTimeKeeperTable(String key, long value) {
        CLDBProto.CLDBTimeKeeperValue msg = CLDBProto.CLDBTimeKeeperValue.newBuilder().setValue(value).build();
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(timeKeeperTable, key, msg);
        op.setSkipLogFlush(true);

        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table: updateTimeKeeperTable update failed");
        }
        return status;
    }
    /**
     * Returns null for a missing or unparseable row.
     */
    public Long lookupTimeKeeperTable(String key) {
        byte[] data = null;
        Long lVal = null;
        try {
            data = timeKeeperTable.lookup(key);
            if (data != null) {
                lVal = CLDBProto.CLDBTimeKeeperValue.parseFrom(data).getValue();
            }
        } catch (InvalidProtocolBufferException ibe) {
            LOG.warn("InvalidProtocolBufferException: Protocol buffer exception during lookup for key: {}", key);
        }
        return lVal;
    }
    private RWContainerDB getRWContainerDBHandle() {
        return RWContainerDB.getInstance();
    }
    /**
     * Check if the rw value of the form <cid.genid> looks sane
     *
     * @return true  : if sane
     *         false : otherwise
     */
    private boolean isRWCidValSane(String val) {
        boolean rwTupleValSane = false;
        try {
            if (val != null) {
                int idx = val.indexOf((int)'.');
                if (idx != -1) {
                    int rwCid = Integer.parseInt(val.substring(0, idx));
                    // Takes everything after the dot. An empty generation, as in 2049., fails to
                    // parse and counts as not sane.
                    int rwGen = Integer.parseInt(val.substring(idx+1, val.length()));
                    int minRWCid = Containers.CONTAINER_ID_MIN;
                    int maxRWCid = Containers.CONTAINER_ID_MAX;
                    // sane Cid range for rw containers
                    if (rwCid > minRWCid && rwCid <= maxRWCid) {
                        // sane generation for rw containers
                        if (rwGen >= 0) {
                            rwTupleValSane = true;
                        }
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            // not integers in <cid.genid> - expected values are integers
            // so  this is not rwTupleValSane
        }
        return rwTupleValSane;
    }
    /**
     * Check if the snap value of the form <cid.genid> looks sane
     *
     * @return true  : if sane
     *         false : otherwise
     */
    private boolean isSnapCidValSane(String val) {
        boolean snapTupleValSane = false;
        try {
            if (val != null) {
                int idx = val.indexOf((int)'.');
                if (idx != -1) {
                    int snapCid = Integer.parseInt(val.substring(0, idx));
                    int snapGen = Integer.parseInt(val.substring(idx+1, val.length()));
                    // sane Cid range for snap containers
                    if (snapCid > SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN &&
                            snapCid <= SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX) {
                        // sane generation for snap containers
                        if (snapGen >= 0) {
                            snapTupleValSane = true;
                        }
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            // not integers in <cid.genid> - expected values are integers
            // so  this is not snapTupleValSane
        }
        return snapTupleValSane;
    }
    /**
     * Check if cldb.cidgenerator.min.* are populated with sane values
     * signifying cid reuse is in effect
     */
    public boolean isCIDReuseInEffect() {
        String val = null;
        Objects.requireNonNull(conf);

        // check if RW cid generator value looks sane
        val = lookupConfig("cldb.cidgenerator.min.containerid");
        if (val == null) {
            return false;
        }
        boolean rwCIDAvailable = isRWCidValSane(val);
        if (!rwCIDAvailable) {
            return false;
        }

        // check if snap cid generator value looks sane
        val = lookupConfig("cldb.cidgenerator.min.snap.containerid");
        if (val == null) {
            return false;
        }
        boolean snapCIDAvailable = isSnapCidValSane(val);
        if (!snapCIDAvailable) {
            return false;
        }
        return true;
    }
    public KvStore<Long> getSpPropertiesTable() {
        return spPropertiesTable;
    }
    /**
     * Config reads and writes all go to ConfigTable, which createAndOpenConfigTable must have
     * opened.
     */
    public String lookupConfig(String param) {
        return configTable.lookupConfig(param);
    }
    public CLDBProto.CLDBConfigParams lookupConfigAll() {
        return configTable.lookupConfigAll();
    }
    public int updateConfig(CLDBProto.CLDBConfigParams configParams) {
        return configTable.updateConfig(configParams);
    }
    /**
     * Queues every volume's properties on one Operation and applies it once.
     */
    public int updateVolPropsAtomically(List<CLDBProto.VolumeProperties> volPropsList) {
        Operation op = new Operation(kvClnt, cldbCredentials);

        for (CLDBProto.VolumeProperties volProps : volPropsList) {
            op.insert(volumePropertiesTable, Integer.valueOf(volProps.getVolumeId()), volProps);
        }

        return op.apply();
    }
    /**
     * Delegates the string table conversion to the hashed helper.
     */
    public void convertStringTables() {
        hashedStringHelper.convertStringTables();
    }
    /**
     * Delegates the per-index table upgrade to SpCntrMapUpgradeHelper.
     */
    public void convertSpTables() {
        SpCntrMapUpgradeHelper.getInstance().doUpgrade();
    }
}
