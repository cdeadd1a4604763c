/*
 * Keeps the alarm-group registry: each group is a protobuf config holding alarm ids and email
 * addresses, stored in one kv-store table and mirrored in two static maps (group name to config,
 * and alarm id to owning group). getInstance builds the singleton lazily and seeds the three
 * default group names with empty configs. Callers must then set the pluggable alarms handle and
 * call createAndOpenTables before initAlarmGroups, because the startup scan reads alarmGroupsTable
 * and default seeding resolves pluggable alarm names. At startup every stored group is loaded into
 * memory; if none is read, the built-in default grouping is written and loaded. CLI updates gather
 * changed configs into a pending map, persist it with a single operation, and touch memory only if
 * that write succeeds. Lookups answer which group owns an alarm (falling back to the warn group),
 * which emails an alarm notifies, and raised and muted counts per default group.
 */
package com.galvitor.fs.cldb.alarms;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroup;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateRequest.UpdateDelta;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateResponse;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.cli.proto.CLIProto.Limiter;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmType;
import com.galvitor.fs.proto.Fileserver.KvMsg;
import com.galvitor.fs.proto.Fileserver.KvStoreKey;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All group state lives in static fields, so the single instance from getInstance is a handle onto
 * them. The only per-object state is alarmGroupsTable.
 */
public class AlarmGroups implements Filterable {
    // Default alarm groups
    public static final String ALARM_GROUP_INFO = "cldb.alarm.group.info";
    public static final String ALARM_GROUP_WARN = "cldb.alarm.group.warn";
    public static final String ALARM_GROUP_ERROR = "cldb.alarm.group.error";

    /**
     * Every getGroupForAlarm overload returns this group when an alarm has no id and no name, or
     * when its id has no entry in AlarmIdToGroupMap.
     */
    public static final String ALARM_GROUP_DEFAULT = ALARM_GROUP_WARN;

    // empty email is used as a placeholder in the table for an alarm
    // group, so that the group name remains persistent even when the
    // email list for the group becomes empty.
    private static final String EMPTY_EMAIL_PLACEHOLDER = "";

    private static final Logger LOG = LogManager.getLogger(AlarmGroups.class);

    /**
     * Volatile so that the unlocked first read in getInstance sees a fully constructed instance
     * under double-checked locking.
     */
    private static volatile AlarmGroups instance = null;
    /**
     * Guards instance creation only; updateAlarmGroup synchronizes on the instance itself instead.
     */
    private static Object instanceGuard = new Object();

    /**
     * Set in createInstance. It supplies the kv client, the credentials and the write operations
     * used for the alarm group table.
     */
    private static Table tableStore;
    private static CLDBConfiguration conf;
    /**
     * Resolves pluggable alarm names to numeric ids and back. It stays null until
     * setPluggableAlarmsHandle is called, and default seeding, updates and name lookups all
     * dereference it.
     */
    private static PluggableAlarms pluggableAlarmsHandle;

    /**
     * Built-in grouping of AlarmId numbers, filled by the constructor. When the table is empty,
     * setDefaultAlarmGroups adds pluggable ids into these same sets in place.
     */
    private static Map<String, Set<Integer>> defaultAlarmGroupToAlarmIdsMap = new ConcurrentHashMap<String, Set<Integer>>();
    /**
     * Adds one id to the group's set, creating the set on first use. Its only caller is the
     * constructor, which runs inside createInstance under instanceGuard.
     */
    private static void addToDefaultAlarmGroupToAlarmIdsMap (String grpName, Integer alarmId) {
        Set<Integer> intSet = defaultAlarmGroupToAlarmIdsMap.get(grpName);
        if (intSet == null) {
            intSet = new HashSet<Integer>();
            defaultAlarmGroupToAlarmIdsMap.put(grpName, intSet);
        }
        intSet.add(alarmId);
        return;
    }

    // each default alarm group and the set of pluggable alarm names mapped to it.
    private static Map<String, Set<String>> defaultAlarmGroupToPluggableAlarmNamesMap = new ConcurrentHashMap<String, Set<String>>();
    /**
     * Uses the same get-or-create pattern as the id map, but keys alarms by name, because
     * pluggable ids are known only once pluggableAlarmsHandle can resolve them.
     */
    private static void addToDefaultAlarmGroupToPAlarmNamesMap (String grpName, String alarmName) {
        Set<String> strSet = defaultAlarmGroupToPluggableAlarmNamesMap.get(grpName);
        if (strSet == null) {
            strSet = new HashSet<String>();
            defaultAlarmGroupToPluggableAlarmNamesMap.put(grpName, strSet);
        }
        strSet.add(alarmName);
        return;
    }

    /**
     * Group name to current config. Every lookup reads this map. Entries are put only by
     * createInstance, scanAlarmGroups and updateInMemoryAlarmGroupConfigMap, and none of the shown
     * code removes a key.
     */
    private static Map<String, Common.AlarmGroupConfigMsg> AlarmGroupsMap;

    /**
     * Reverse index from alarm id to the one group that holds it. Each id maps to a single group,
     * so whichever group is written last for an id owns it.
     */
    private static Map<Integer, String> AlarmIdToGroupMap;

    /**
     * A single k-v store is maintained for all alarm groups,
     * where the key = group name, value = AlarmGroupConfigMsg
     * (emails and alarm ids of the group).
     */
    private KvStore<String> alarmGroupsTable;

    /**
     * Registers the built-in defaults, filing each alarm under the info, warn or error group.
     * These maps are read only by setDefaultAlarmGroups, which runs when the table yields no
     * groups.
     */
    private AlarmGroups() {
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_INFO, AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.CLUSTER_ALARM_UNASSIGNED_VIRTUAL_IPS.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.CLUSTER_ALARM_LICENSE_NEAR_EXPIRATION.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.CLUSTER_ALARM_LICENSE_EXPIRED.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.CLUSTER_ALARM_CLUSTER_ALMOST_FULL.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.CLUSTER_ALARM_CLUSTER_FULL.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_INFO, AlarmId.CLUSTER_ALARM_LICENSE_MAXNODES_EXCEEDED.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.CLUSTER_ALARM_NEW_FEATURES_DISABLED.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.CLUSTER_ALARM_TOO_MANY_SNAPSHOT_CONTAINERS.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.CLUSTER_ALARM_CLDB_HEAPSIZE.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.CLUSTER_ALARM_SMTP_UPDATE_PASSWORD.getNumber());

        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_DEBUG_LOGGING.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_MFS_THROTTLING_RPCS.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.NODE_ALARM_DISK_FAILURE.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_VERSION_MISMATCH.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_TIME_SKEW.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_CLDB_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_FILESERVER_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_JT_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_TT_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_HBMASTER_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_HBREGION_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_NFS_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_NFS4_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_WEBSERVER_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_HOSTSTATS_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_ROOT_PARTITION_FULL.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_OPT_MAPR_FULL.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.NODE_ALARM_CORE_PRESENT.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.NODE_ALARM_HIGH_MFS_MEMORY.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.NODE_ALARM_PAM_MISCONFIGURED.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_TT_LOCALDIR_FULL.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.NODE_ALARM_NO_HEARTBEAT.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.NODE_ALARM_MAPRUSER_MISMATCH.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_DUPLICATE_HOSTID.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_METRICS_WRITE_PROBLEM.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.NODE_ALARM_TOO_MANY_CONTAINERS.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_INCORRECT_TOPOLOGY_ALARM.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_HUE_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_HTTPFS_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_BEESWAX_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_HIVEMETA_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_HS2_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_OOZIE_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_HB_PROCESSING_SLOW.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_ELASTICSEARCH_DOWN.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.NODE_ALARM_SERVICE_ELASTICSEARCH_EXCP.getNumber());

        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.VOLUME_ALARM_SNAPSHOT_FAILURE.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.VOLUME_ALARM_MIRROR_FAILURE.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.VOLUME_ALARM_DATA_UNDER_REPLICATED.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.VOLUME_ALARM_DATA_UNAVAILABLE.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.VOLUME_ALARM_QUOTA_EXCEEDED.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.VOLUME_ALARM_NO_NODES_IN_TOPOLOGY.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.VOLUME_ALARM_TOPOLOGY_ALMOST_FULL.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.VOLUME_ALARM_TOPOLOGY_FULL.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.VOLUME_ALARM_INODES_EXCEEDED.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.VOLUME_ALARM_DATA_CONTAINERS_NONLOCAL.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.VOLUME_ALARM_CANNOT_MIRROR.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_WARN, AlarmId.AE_ALARM_AEADVISORY_QUOTA_EXCEEDED.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.AE_ALARM_AEQUOTA_EXCEEDED.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_ERROR, AlarmId.VOLUME_ALARM_EC_DATA_UNAVAILABLE.getNumber());
        addToDefaultAlarmGroupToAlarmIdsMap(ALARM_GROUP_INFO, AlarmId.CLUSTER_ALARM_CLUSTERGROUP_ENDPOINTS_UPDATED.getNumber());

        // Pluggable alarms are listed by name. getPluggableAlarmsIds resolves their numeric ids
        // later through pluggableAlarmsHandle.
        addToDefaultAlarmGroupToPAlarmNamesMap(ALARM_GROUP_ERROR, "VOLUME_ALARM_TABLE_REPL_ERROR");
        addToDefaultAlarmGroupToPAlarmNamesMap(ALARM_GROUP_WARN, "VOLUME_ALARM_TABLE_REPL_LAG_HIGH");
        addToDefaultAlarmGroupToPAlarmNamesMap(ALARM_GROUP_WARN, "VOLUME_ALARM_TABLE_REPL_ASYNC");
        addToDefaultAlarmGroupToPAlarmNamesMap(ALARM_GROUP_ERROR, "VOLUME_ALARM_TABLE_INDEX_ERROR");
        addToDefaultAlarmGroupToPAlarmNamesMap(ALARM_GROUP_WARN, "VOLUME_ALARM_TABLE_INDEX_LAG_HIGH");
        addToDefaultAlarmGroupToPAlarmNamesMap(ALARM_GROUP_ERROR, "VOLUME_ALARM_TABLE_INDEX_ENCODING_ERROR");
        addToDefaultAlarmGroupToPAlarmNamesMap(ALARM_GROUP_WARN, "VOLUME_ALARM_TABLE_LARGE_ROW_WARNING");
        addToDefaultAlarmGroupToPAlarmNamesMap(ALARM_GROUP_ERROR, "NODE_ALARM_MEMORY_ALLOCATION_EXCEEDED");
        addToDefaultAlarmGroupToPAlarmNamesMap(ALARM_GROUP_WARN, "NODE_ALARM_MEMORY_SWAPPING");
        addToDefaultAlarmGroupToPAlarmNamesMap(ALARM_GROUP_ERROR, "NODE_ALARM_NUM_INSTANCES_MISMATCH");
        addToDefaultAlarmGroupToPAlarmNamesMap(ALARM_GROUP_ERROR, "NODE_ALARM_NO_DISK_ATTACHED");
        addToDefaultAlarmGroupToPAlarmNamesMap(ALARM_GROUP_INFO, "NODE_ALARM_TINY_BUCKET_FLUSH");
    }

    /**
     * Double-checked locking: once instance is set, the fast path returns without locking. The
     * re-check under instanceGuard stops two racing first callers from each building an instance.
     */
    public static AlarmGroups getInstance() {
        if (instance != null) {
            return instance;
        } else {
            synchronized (instanceGuard) {
                if (instance == null) {
                    instance = createInstance();
                }
            }
            return instance;
        }
    }

    /**
     * Reassigns the static maps, so nothing may read them before the first getInstance. The three
     * default names are seeded with empty configs so that updates and getAlarmGroupInfo find them
     * before any scan. A scanned row with the same name later overwrites its seed.
     */
    private static AlarmGroups createInstance() {
        AlarmGroups tmp = new AlarmGroups();
        AlarmGroupsMap = new ConcurrentHashMap<String, Common.AlarmGroupConfigMsg>();
        AlarmIdToGroupMap = new ConcurrentHashMap<Integer, String>();
        tableStore = Table.getInstance();
        conf = CLDBConfigurationHolder.getInstance();
        // One empty message can back all three keys because protobuf messages are immutable.
        Common.AlarmGroupConfigMsg emptyConfigMsg = Common.AlarmGroupConfigMsg.newBuilder().build();
        AlarmGroupsMap.put(ALARM_GROUP_ERROR, emptyConfigMsg);
        AlarmGroupsMap.put(ALARM_GROUP_WARN, emptyConfigMsg);
        AlarmGroupsMap.put(ALARM_GROUP_INFO, emptyConfigMsg);
        return tmp;
    }

    /**
     * Must be called before initAlarmGroups and before any update or name lookup, because those
     * paths dereference pluggableAlarmsHandle.
     */
    public void setPluggableAlarmsHandle (PluggableAlarms pa) {
        pluggableAlarmsHandle = pa;
    }

    /**
     * Requires createAndOpenTables to have run first, because the scan reads alarmGroupsTable.
     */
    public void initAlarmGroups() {
        scanAlarmGroups();
    }

    /**
     * Opens the table with variable-length keys, which matches group names used as keys.
     * createTable is passed through to the role-based open.
     */
    public void createAndOpenTables(boolean createTable) throws Exception {
        alarmGroupsTable = new KvStore(tableStore.getKVClient(), tableStore.getCldbCredentials());
        tableStore.createAndOpenTableBasedOnRole("alarmGroupsTable", alarmGroupsTable, Common.FSKeyType.VarKey_VALUE, createTable);
    }

    /**
     * Loads every stored group into memory. A null max key is treated as an empty table, so the
     * scan is skipped. Rows that fail to parse are logged, skipped and not counted. If the count
     * stays zero, the built-in defaults are written.
     */
    private void scanAlarmGroups() {
        int numGrps = 0;
        long startTime = System.currentTimeMillis();
        KvStoreKey endKey = alarmGroupsTable.getMaxKey();
        if (endKey != null) {
            KvStoreKey startKey = alarmGroupsTable.parseKvStoreKey(EMPTY_EMAIL_PLACEHOLDER);
            Scanner scan = alarmGroupsTable.getScanner(startKey, endKey, false);
            KvMsg msg = null;
            while ((msg = scan.next()) != null) {
                String grpName = msg.getKey().getVarKey().toStringUtf8();
                Common.AlarmGroupConfigMsg grpConfig = null;
                try {
                    grpConfig = Common.AlarmGroupConfigMsg.parseFrom(msg.getValue());
                } catch (InvalidProtocolBufferException e) {
                    LOG.warn("Unable to parse alarm group for {}", grpName);
                }
                if (grpConfig == null) {
                    continue;
                }
                // For a group with no alarm ids, the placeholder email is stripped, so a group
                // stored as the placeholder alone loads with an empty email list. A group that has
                // alarm ids keeps its email list exactly as stored.
                if (grpConfig.getAlarmIdsCount() == 0) {
                    Set<String> em = new HashSet<String>(grpConfig.getEmailsList());
                    Common.AlarmGroupConfigMsg.Builder grpConfigB = Common.AlarmGroupConfigMsg.newBuilder(grpConfig);
                    em.remove(EMPTY_EMAIL_PLACEHOLDER);
                    grpConfig = grpConfigB.clearEmails().addAllEmails(em).build();
                }
                // For the default names, this replaces the empty seed put by createInstance.
                AlarmGroupsMap.put(grpName, grpConfig);
                // If two stored groups list the same id, the group scanned later becomes its
                // owner, because the later put wins.
                if (grpConfig.getAlarmIdsCount() > 0) {
                    for (int alarmId: grpConfig.getAlarmIdsList()) {
                        AlarmIdToGroupMap.put(alarmId, grpName);
                    }
                }
                LOG.debug("scanAlarmGroups: Added alarm group {} alarmIds :{} emails :{}", grpName, grpConfig.getAlarmIdsList(), grpConfig.getEmailsList().toString());
                numGrps++;
            }
            scan.close();
            long now = System.currentTimeMillis();
            LOG.info("scanAlarmGroups: Read information about {} alarm groups in {}ms", numGrps, (now - startTime));
        }
        // Zero covers both an empty table and a table in which no row parsed.
        if (numGrps == 0) {
            setDefaultAlarmGroups();
        }
    }

    /**
     * Builds each default group from its built-in ids plus its resolved pluggable ids, with no
     * emails. All three groups are persisted in one operation and loaded into memory only if that
     * write succeeds. Each default group has entries from the constructor, so the sets fetched
     * here are non-null. addAll grows those static sets themselves, not copies.
     */
    private void setDefaultAlarmGroups() {
        Set<String> alarmNames = defaultAlarmGroupToPluggableAlarmNamesMap.get(ALARM_GROUP_ERROR);
        Set<Integer> alarmIds = defaultAlarmGroupToAlarmIdsMap.get(ALARM_GROUP_ERROR);
        Map<String, Common.AlarmGroupConfigMsg> alarmGroupMap = new HashMap<String, Common.AlarmGroupConfigMsg>();
        alarmIds.addAll(getPluggableAlarmsIds(alarmNames));
        alarmGroupMap.put(AlarmGroups.ALARM_GROUP_ERROR, Common.AlarmGroupConfigMsg.newBuilder().clearAlarmIds().addAllAlarmIds(alarmIds).build());
        alarmIds = defaultAlarmGroupToAlarmIdsMap.get(ALARM_GROUP_WARN);
        alarmNames = defaultAlarmGroupToPluggableAlarmNamesMap.get(ALARM_GROUP_WARN);
        alarmIds.addAll(getPluggableAlarmsIds(alarmNames));
        alarmGroupMap.put(AlarmGroups.ALARM_GROUP_WARN, Common.AlarmGroupConfigMsg.newBuilder().clearAlarmIds().addAllAlarmIds(alarmIds).build());
        alarmIds = defaultAlarmGroupToAlarmIdsMap.get(ALARM_GROUP_INFO);
        alarmNames = defaultAlarmGroupToPluggableAlarmNamesMap.get(ALARM_GROUP_INFO);
        alarmIds.addAll(getPluggableAlarmsIds(alarmNames));
        alarmGroupMap.put(AlarmGroups.ALARM_GROUP_INFO, Common.AlarmGroupConfigMsg.newBuilder().clearAlarmIds().addAllAlarmIds(alarmIds).build());
        // If the write fails, memory keeps the empty seeds from createInstance and the three
        // groups report no alarms.
        int status = persistAlarmConfigs(alarmGroupMap);
        if (status == 0) {
            updateInMemoryAlarmGroupConfigMap(alarmGroupMap);
        }
    }

    /**
     * Resolves each name through pluggableAlarmsHandle and collects the returned ids without
     * checking them. A null name set yields an empty set.
     */
    private Set<Integer> getPluggableAlarmsIds(Set<String> alarmNames) {
        Set<Integer> alarmIds = new HashSet<Integer>();
        if (alarmNames != null) {
            for (String alarmName : alarmNames) {
                int aid = pluggableAlarmsHandle.getNumericAlarmId(alarmName);
                alarmIds.add(aid);
            }
        }
        return alarmIds;
    }

    /**
     * Writes every entry of the map through one Operation and returns the apply status. Callers
     * treat 0 as success. A null, empty or more-than-30-entry map returns -1 without writing. A
     * config with neither ids nor emails is stored as the placeholder email alone, so the group's
     * key stays in the table.
     */
    private int persistAlarmConfigs(Map<String, Common.AlarmGroupConfigMsg> alarmGroupMap) {
        int status = -1;
        if (alarmGroupMap == null || alarmGroupMap.size() == 0) {
            return status;
        }
        // protect against buggy or naive calling code
        if (alarmGroupMap.size() > 30) {
            LOG.error("Unexpected alarmGroupMap size recieved");
            return status;
        }
        Operation op = tableStore.createOperation(false);
        for (Map.Entry<String, Common.AlarmGroupConfigMsg> entry : alarmGroupMap.entrySet()) {
            // Example: removing the last alarm from a group that has no emails gives zero ids and
            // zero emails, so the placeholder-only message is written for that key.
            if (entry.getValue().getAlarmIdsCount() <= 0 && entry.getValue().getEmailsCount() <= 0) {
                // This is to take care of emailsList that becomes empty.
                Common.AlarmGroupConfigMsg dummyAlarmConfigMsg = Common.AlarmGroupConfigMsg.newBuilder().addEmails(EMPTY_EMAIL_PLACEHOLDER).build();
                op.insert(alarmGroupsTable, entry.getKey(), dummyAlarmConfigMsg);
            } else {
                op.insert(alarmGroupsTable, entry.getKey(), entry.getValue());
            }
        }
        // One apply covers every insert queued above, so a single status stands for the whole map.
        status = op.apply();
        if (status != 0) {
            LOG.error("setAlarmGroup: failed to update alarm group");
        }
        return status;
    }

    /**
     * Call this only after a successful persist, so memory never holds a config the table lacks.
     * Id-to-group entries that still point at a group for ids it no longer holds are dropped, and
     * entries are added or overwritten for every id in each config.
     */
    private void updateInMemoryAlarmGroupConfigMap(Map<String, Common.AlarmGroupConfigMsg> alarmGroupMap) {
        for (Map.Entry<String, Common.AlarmGroupConfigMsg> entry : alarmGroupMap.entrySet()) {
            Common.AlarmGroupConfigMsg oldConfig = AlarmGroupsMap.get(entry.getKey());
            if (oldConfig != null) {
                for (int alarmId : oldConfig.getAlarmIdsList()) {
                    // The two-argument remove drops the id only while it still points at this
                    // group. Example: moving id 7 from warn to error with error handled first maps
                    // 7 to error; warn's old list then tries remove(7, warn), which does nothing
                    // because 7 now maps to error.
                    AlarmIdToGroupMap.remove(alarmId, entry.getKey());
                }
            }
            AlarmGroupsMap.put(entry.getKey(), entry.getValue());
            Common.AlarmGroupConfigMsg grpConfig = entry.getValue();
            for (int alarmId : grpConfig.getAlarmIdsList()) {
                AlarmIdToGroupMap.put(alarmId, entry.getKey());
            }
        }
    }

    /**
     * Replaces the builder's id list with the set's contents, starting a new message if the
     * builder is null. The set's iteration order becomes the stored order of ids.
     */
    private Common.AlarmGroupConfigMsg.Builder setAlarms(
            Common.AlarmGroupConfigMsg.Builder gcBuilder, Set<Integer> alarmSet) {
        if (gcBuilder == null) {
            gcBuilder = Common.AlarmGroupConfigMsg.newBuilder();
        }
        return gcBuilder.clearAlarmIds().addAllAlarmIds(alarmSet);
    }

    /**
     * Replaces the email list while enforcing the placeholder rule. A null or empty set is stored
     * as the placeholder alone; with more than one entry, the placeholder is dropped. The caller's
     * set is modified in place, so updateAlarmGroup's emSet afterwards reflects this.
     */
    private Common.AlarmGroupConfigMsg.Builder setEmails(
            Common.AlarmGroupConfigMsg.Builder gcBuilder, Set<String> emailSet) {
        if (gcBuilder == null) {
            gcBuilder = Common.AlarmGroupConfigMsg.newBuilder();
        }
        if (emailSet == null) {
            emailSet = new HashSet<String>();
        }
        // protect against empty email
        if (emailSet.isEmpty()) {
            emailSet.add(EMPTY_EMAIL_PLACEHOLDER);
        } else if (emailSet.size() > 1) {
            // remove EMPTY_EMAIL_PLACEHOLDER as it is not needed and
            // the UX would never want to see it.
            emailSet.remove(EMPTY_EMAIL_PLACEHOLDER);
        }
        return gcBuilder.clearEmails().addAllEmails(emailSet);
    }

    private String dumpAlarmGroupTuple(AlarmGroup tuple) {
        return "Alarm group:" + tuple.getGroupName() + ", emails:" +
                tuple.getEaTuple().getEmailsList().toString() + ", Alarms: " +
                tuple.getEaTuple().getAlarmsList().toString();
    }

    /**
     * Unions the emails of every group whose id list contains alarmId; the set removes duplicates
     * across groups, so the result order is unspecified. The method scans configs directly instead
     * of using AlarmIdToGroupMap, so every group listing the id contributes. An alarm that is in
     * no group yields an empty list.
     */
    public List<String> getEmailsForAlarm(Integer alarmId) {
        Set<String> emails = new HashSet<String>();
        StringBuilder msg = new StringBuilder("AlarmId:" + alarmId + ", alarmGroup:");
        for (String grpName : AlarmGroupsMap.keySet()) {
            Common.AlarmGroupConfigMsg config = AlarmGroupsMap.get(grpName);
            Set<Integer> alarmSet = new HashSet<Integer>(config.getAlarmIdsList());
            if (alarmSet.contains(alarmId)) {
                msg.append(grpName + ",");
                emails.addAll(config.getEmailsList());
            }
        }
        // Group names are always appended to msg, but the email set is appended and logged only
        // when debug logging is on.
        if (LOG.isDebugEnabled()) {
            msg.append(" emails:" + emails.toString());
            LOG.debug("getEmailsForAlarm: {}", msg.toString());
        }
        return new ArrayList<String>(emails);
    }

    /**
     * Built-in AlarmId enum values win; only numbers the enum does not define are passed to
     * pluggableAlarmsHandle. Callers treat a null result as an unknown id.
     */
    private String getAlarmNameFromId(Integer aId) {
        AlarmId alarmId = AlarmId.valueOf(aId.intValue());
        String aName = null;
        if (alarmId != null) {
            aName = alarmId.name();
        } else {
            aName = pluggableAlarmsHandle.getPluggableAlarmName(aId);
        }
        return aName;
    }

    /**
     * Validity is decided by InternetAddress parsing followed by validate(); an AddressException
     * from either step marks the address invalid.
     */
    private boolean isValidEmail(String em) {
        boolean valid = true;
        try {
            InternetAddress iAddr = new InternetAddress(em);
            iAddr.validate();
        } catch (AddressException ex) {
            valid = false;
        }
        return valid;
    }

    /**
     * Retrieve all the alarm groups.
     * @param req Input request.
     * @return Alarm Group List response.
     */
    public AlarmGroupListResponse.Builder getAlarmGroups(AlarmGroupListRequest req) throws Exception {
        AlarmGroupListResponse.Builder resp = AlarmGroupListResponse.newBuilder();
        List<AlarmGroup> alarmGroupList = new ArrayList<AlarmGroup>(AlarmGroupsMap.size());
        // Iterates the live concurrent map without locking, so the listing may or may not reflect
        // an update running at the same time. Ids whose name cannot be resolved are logged and
        // left out instead of failing the request.
        for (String grpName : AlarmGroupsMap.keySet()) {
            AlarmGroup.Builder aGroup = AlarmGroup.newBuilder().setGroupName(grpName);
            Common.AlarmGroupConfigMsg cMsg = AlarmGroupsMap.get(grpName);
            if (cMsg == null) {
                LOG.debug("getAlarmGroups: AlarmGroupConfigMsg not found for {}", grpName);
                continue;
            }
            AlarmGroup.EmailsAlarmsTuple.Builder eaTuple = AlarmGroup.EmailsAlarmsTuple.newBuilder();
            eaTuple.addAllEmails(cMsg.getEmailsList());
            List<String> alarmList = new ArrayList<String>(cMsg.getAlarmIdsCount());
            for (Integer aId : cMsg.getAlarmIdsList()) {
                String aName = getAlarmNameFromId(aId);
                if (aName == null) {
                    LOG.error("getAlarmGroups: for alarmgroup {} failed to find alarm with id {}", grpName, aId);
                    continue;
                }
                eaTuple.addAlarms(aName);
            }
            aGroup.setEaTuple(eaTuple);
            LOG.debug("getAlarmGroups: for group name {} group tuple {}", grpName, dumpAlarmGroupTuple(aGroup.build()));
            alarmGroupList.add(aGroup.build());
        }
        Limiter limiter = null;
        if (req.hasLimiter()) {
            limiter = req.getLimiter();
        }
        // Paging applies to the map's iteration order, which is not guaranteed to be sorted by
        // group name.
        alarmGroupList = FilterUtil.getSubList(alarmGroupList, limiter);

        resp.addAllAlarmGroups(alarmGroupList);
        // Status is always 0; failures surface only as thrown exceptions.
        return resp.setStatus(0);
    }

    /**
     * Update an alarm group by applying the given email and alarm deltas.
     * Emails are added to or removed from this group only; an email may belong to several groups.
     * An alarm added to this group is moved out of the group it belonged to before.
     * @param req Alarm Group to update.
     * @return AlarmGroupUpdate response.
     */
    public synchronized AlarmGroupUpdateResponse.Builder updateAlarmGroup(AlarmGroupUpdateRequest req) throws Exception {
        // Collects every config this request changes, keyed by group name. The target group and
        // any group an alarm is moved out of are then persisted together, and memory is updated
        // only after that write succeeds. Each validation failure returns early, before anything
        // is written.
        Map<String, Common.AlarmGroupConfigMsg> pendingUpdateConfigMap =
                new HashMap<String, Common.AlarmGroupConfigMsg>();
        AlarmGroupUpdateResponse.Builder resp = AlarmGroupUpdateResponse.newBuilder();
        String groupName = req.getGroupName();
        Common.AlarmGroupConfigMsg inMemConfig = AlarmGroupsMap.get(groupName);
        // Returns status 2 for an unknown name. Groups are never created here, so only names
        // already in AlarmGroupsMap can be updated.
        if (inMemConfig == null) {
            return resp.setStatus(2).setErrMsg("No AlarmGroup found by name " + groupName);
        }
        // Starts from the in-memory emails and applies adds before removes, so an address that
        // appears in both lists ends up removed. One invalid address rejects the whole request
        // with status 22.
        Set<String> emSet = new HashSet<String>(inMemConfig.getEmailsList());
        if (req.hasEmail()) {
            UpdateDelta ud = req.getEmail();
            for (String em : ud.getToAddList()) {
                if (isValidEmail(em)) {
                    emSet.add(em);
                } else {
                    return resp.setStatus(22).setErrMsg("Invalid email " + em);
                }
            }
            for (String em : ud.getToRemoveList()) {
                emSet.remove(em);
            }
            Common.AlarmGroupConfigMsg.Builder configBuilder = Common.AlarmGroupConfigMsg.newBuilder(inMemConfig);
            configBuilder = setEmails(configBuilder, emSet);
            pendingUpdateConfigMap.put(groupName, configBuilder.build());
        }
        // Holds the group's current ids. Once an add has produced a pending config for this group,
        // it is replaced by that config's ids, so removals apply on top of the adds. Example: ids
        // {1,2}, add 3, remove 1 gives pending {1,2,3} and then {2,3}.
        Set<Integer> aIdSet = new HashSet<Integer>(inMemConfig.getAlarmIdsList());
        if (req.hasAlarm()) {
            UpdateDelta ud = req.getAlarm();
            for (String alarmName : ud.getToAddList()) {
                // A result of -1 marks an unknown name. The method returns a fresh status-22
                // response, and all pending changes are discarded.
                int aid = pluggableAlarmsHandle.getNumericAlarmId(alarmName);
                if (aid == -1) {
                    return AlarmGroupUpdateResponse.newBuilder().setStatus(22).setErrMsg("Invalid Alarm " + alarmName);
                } else {
                    // AlarmIdToGroupMap gives the persisted owner. If the owner is this group,
                    // nothing is done. If another group owns the id, it is taken out of that group
                    // and added here. If no group owns it, it is simply added.
                    String oldGroup = AlarmIdToGroupMap.get(aid);
                    if (oldGroup != null) {
                        if (oldGroup.equals(groupName)) {
                            continue;
                        } else {
                            pendingUpdateConfigMap = removeFromUpdatePendingConfigMap(oldGroup, aid, pendingUpdateConfigMap);
                            pendingUpdateConfigMap = addToUpdatePendingConfigMap(groupName, aid, pendingUpdateConfigMap);
                        }
                    } else {
                        pendingUpdateConfigMap = addToUpdatePendingConfigMap(groupName, aid, pendingUpdateConfigMap);
                    }
                }
            }
            Common.AlarmGroupConfigMsg addedConf = pendingUpdateConfigMap.get(groupName);
            if (addedConf != null) {
                aIdSet = new HashSet<Integer>(addedConf.getAlarmIdsList());
            }
            // Records only that a remove was requested, even for ids the group does not hold, so
            // the group's ids are rewritten whenever toRemove is non-empty.
            boolean removeList = false;
            for (String alarmName : ud.getToRemoveList()) {
                int aid = pluggableAlarmsHandle.getNumericAlarmId(alarmName);
                if (aid == -1) {
                    return AlarmGroupUpdateResponse.newBuilder().setStatus(22).setErrMsg("Invalid Alarm " + alarmName);
                }
                aIdSet.remove(aid);
                removeList = true;
            }
            if (removeList) {
                // Prefers the pending config when an email change or an add has already produced
                // one, so those changes are kept and only the id list is replaced.
                Common.AlarmGroupConfigMsg conf = pendingUpdateConfigMap.get(groupName);
                if (conf == null) {
                    conf = AlarmGroupsMap.get(groupName);
                }
                if (conf != null) {
                    Common.AlarmGroupConfigMsg.Builder configBuilder = Common.AlarmGroupConfigMsg.newBuilder(conf);
                    configBuilder = setAlarms(configBuilder, aIdSet);
                    pendingUpdateConfigMap.put(groupName, configBuilder.build());
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            String msg = "";
            if (emSet != null && emSet.size() > 0) {
                msg += "Emails:" + emSet.toString();
            }
            if (aIdSet != null && aIdSet.size() > 0) {
                msg += "AlarmIds:" + aIdSet.toString();
            }
            LOG.debug("updateAlarmGroup: updating alarmGroup:" + groupName +
                    " with values " + msg);
        }
        // An empty pending map (no deltas, or only adds of ids the group already owns) makes
        // persist return -1 without writing. That case is not reported, because the response goes
        // back without a status set.
        int status = persistAlarmConfigs(pendingUpdateConfigMap);
        if (status == 0) {
            updateInMemoryAlarmGroupConfigMap(pendingUpdateConfigMap);
        } else if (!pendingUpdateConfigMap.isEmpty()) {
            resp.setStatus(status).setErrMsg("Failed to update alarm group " + groupName);
        }
        return resp;
    }

    /**
     * Adds alarmId to the group's config. The pending version is read first so that earlier
     * changes in the same request accumulate; otherwise the in-memory config is used. Ids pass
     * through a set, so an existing id is not duplicated. An unknown group leaves the map
     * unchanged, and a null map is returned as null.
     */
    private Map<String, Common.AlarmGroupConfigMsg> addToUpdatePendingConfigMap(String groupName, int alarmId,
           Map<String, Common.AlarmGroupConfigMsg> pendingUpdateConfigMap) {
        if (pendingUpdateConfigMap == null) {
            return null;
        }
        Common.AlarmGroupConfigMsg conf = pendingUpdateConfigMap.get(groupName);
        if (conf == null) {
            conf = AlarmGroupsMap.get(groupName);
        }
        if (conf == null) {
            return pendingUpdateConfigMap;
        }
        Common.AlarmGroupConfigMsg.Builder configBuilder = Common.AlarmGroupConfigMsg.newBuilder(conf);
        Set<Integer> confAidSet = new HashSet<Integer>(conf.getAlarmIdsList());
        confAidSet.add(alarmId);
        configBuilder = setAlarms(configBuilder, confAidSet);
        pendingUpdateConfigMap.put(groupName, configBuilder.build());
        return pendingUpdateConfigMap;
    }

    /**
     * Works like addToUpdatePendingConfigMap but drops alarmId. Removing an id the group lacks
     * still puts an unchanged copy of its config into the pending map.
     */
    private Map<String, Common.AlarmGroupConfigMsg> removeFromUpdatePendingConfigMap(String groupName, int alarmId,
            Map<String, Common.AlarmGroupConfigMsg> pendingUpdateConfigMap) {
        if (pendingUpdateConfigMap == null) {
            return null;
        }
        Common.AlarmGroupConfigMsg conf = pendingUpdateConfigMap.get(groupName);
        if (conf == null) {
            conf = AlarmGroupsMap.get(groupName);
        }
        if (conf == null) {
            return pendingUpdateConfigMap;
        }
        Common.AlarmGroupConfigMsg.Builder configBuilder = Common.AlarmGroupConfigMsg.newBuilder(conf);
        Set<Integer> confAidSet = new HashSet<Integer>(conf.getAlarmIdsList());
        confAidSet.remove(alarmId);
        configBuilder = setAlarms(configBuilder, confAidSet);
        pendingUpdateConfigMap.put(groupName, configBuilder.build());
        return pendingUpdateConfigMap;
    }

    /**
     * Returns the live in-memory config without reading the table, or null for an unknown name.
     */
    public Common.AlarmGroupConfigMsg getAlarmGroupConfig(String groupName) {
        return AlarmGroupsMap.get(groupName);
    }

    public Object getValueInData(CLIProto.Filter filter) {
        return null;
    }

    public Object getValueInFilter(CLIProto.Filter filter) {
        return null;
    }

    /**
     * An alarm id is resolved through its enum name before a free-form alarm name is used. With
     * neither present, the default warn group is returned without a lookup.
     */
    public String getGroupForAlarm(Common.AlarmMsg aMsg) {
        String alarmName = null;
        if (aMsg.hasAlarmId()) {
            alarmName = aMsg.getAlarmId().name();
        } else if (aMsg.hasAlarmName()) {
            alarmName = aMsg.getAlarmName();
        }
        if (alarmName != null) {
            return getGroupForAlarm(alarmName);
        } else {
            LOG.debug("getGroupForAlarm: returning default alarm group {}", ALARM_GROUP_DEFAULT);
            return ALARM_GROUP_DEFAULT;
        }
    }

    /**
     * Resolves the name to an id through pluggableAlarmsHandle, then looks up the group by that
     * id.
     */
    public String getGroupForAlarm(String alarmName) {
        return getGroupForAlarm(pluggableAlarmsHandle.getNumericAlarmId(alarmName));
    }

    /**
     * Any id without an owner entry, including ids of alarms never assigned to a group, gets
     * ALARM_GROUP_DEFAULT.
     */
    public String getGroupForAlarm(int alarmId) {
        if (AlarmIdToGroupMap.containsKey(alarmId)) {
            return AlarmIdToGroupMap.get(alarmId);
        }
        LOG.debug("getGroupForAlarm: returning default alarm group {} for alarmId: {}", ALARM_GROUP_DEFAULT, alarmId);
        return ALARM_GROUP_DEFAULT;
    }

    /**
     * groupName must be present in AlarmGroupsMap, because its config is dereferenced without a
     * null check. The method sums the raised and muted counts from Alarms over the group's alarms,
     * skipping ids with no name and, when alarmType is non-null, alarms of other types. Example:
     * two matching alarms raised 1 and 2 times give numRaised 3.
     */
    private AlarmGroupInfo getAlarmGroupInfo(String groupName, AlarmType alarmType) {
        int numRaised = 0;
        int numMuted = 0;
        Common.AlarmGroupConfigMsg grpCfg = AlarmGroupsMap.get(groupName);
        for (Integer alarmId : grpCfg.getAlarmIdsList()) {
            String alarmname = getAlarmNameFromId(alarmId);
            if (alarmname == null) {
                LOG.warn("getAlarmGroupInfo: Alarm name not found for alarmId {}", alarmId);
                continue;
            }
            if ((alarmType != null) && (AlarmsUtil.getAlarmType(alarmname) != alarmType)) {
                continue;
            }
            numRaised += Alarms.getNumRaisedAlarm(alarmname);
            numMuted += Alarms.getNumMutedAlarm(alarmname);
        }
        return AlarmGroupInfo.newBuilder().setGroupName(groupName).setNumRaised(numRaised)
            .setNumMuted(numMuted).build();
    }

    /**
     * Retrieve alarm groups info for all the alarm groups.
     * @return List of AlarmGroupInfo.
     */
    public List<AlarmGroupInfo> getAlarmGroupInfos(AlarmType alarmType) {
        // Reports only the three default groups, in info, warn, error order, regardless of any
        // other groups. The literals equal the ALARM_GROUP_* constants. A null alarmType counts
        // alarms of every type.
        List<AlarmGroupInfo> alarmGroupInfos = new ArrayList<AlarmGroupInfo>(3);
        alarmGroupInfos.add(getAlarmGroupInfo("cldb.alarm.group.info", alarmType));
        alarmGroupInfos.add(getAlarmGroupInfo("cldb.alarm.group.warn", alarmType));
        alarmGroupInfos.add(getAlarmGroupInfo("cldb.alarm.group.error", alarmType));
        return alarmGroupInfos;
    }
}
