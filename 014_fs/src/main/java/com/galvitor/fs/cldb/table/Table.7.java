package com.galvitor.fs.cldb.table;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Table {
    private static final Logger LOG = LogManager.getLogger(Table.class);

    private static CLDBConfiguration conf;
    private Security.CredentialsMsg cldbCredentials;
    private KvStoreClient kvClnt;
    private HashedStringHelper hashedStringHelper;
    Long maxSpIdxUsed;
    CLDBMetrics metrics;
    private KvStore<Long> spPropertiesTable;
    
    KvStore<Integer> volumePropertiesTable;
    KvStore<String> volumePathTable;
    KvTable<String> hashedVolumePathTable;
    KvStore<String> volumeNameTable;
    KvTable<String> hashedVolumeNameTable;
    KvStore<Integer> volumeAtimeTable;
    private KvStore<Integer> tierEncryptionKeyTable;
    KvStore<Integer> aePropertiesTable;
    KvStore<String> clusterPropertiesTable;
    KvStore<Integer> alarmConfigTable;

    KvStore<String> pluggableAlarmsTable;
    
    KvStore<Integer> rlimitTable;

     KvStore<String> storagePoolContainerMapTable;

    KvStore<String> volumeNotesTable;

    /**
     * Whether a storage pool has containers created on it or not
     * @param spIdx : Long
     * @return boolean
     */
    public boolean hasContainersOnSP(long spIdx) {
        // With on-disk container size reduction off, this always answers true, so callers treat
        // every storage pool as possibly holding containers.
        if(!conf.getOnDiskContainerSizeReductionEnabled()) {
            return true;
        }

        // Key buffers are filled in place by getSPContainerMapKey, which returns how many bytes it
        // used; only that prefix is passed to the scanner.
        byte[] startKey = new byte[50];
        byte[] endKey = new byte[50];

        // Bounds (0, 0) and (Integer.MAX_VALUE, Integer.MAX_VALUE) make the scan range cover every
        // container entry of this one storage pool.
        int startKeyLen = TableUtils.getSPContainerMapKey(startKey, spIdx, 0, 0);
        int endKeyLen = TableUtils.getSPContainerMapKey(endKey, spIdx, Integer.MAX_VALUE, Integer.MAX_VALUE);

        Scanner spScan = getSPTableScanner(startKey, startKeyLen, endKey, endKeyLen, spIdx);
        metrics.storagePoolScan.inc();
        // Only the first entry is read; one hit is enough to answer, so the scanner is closed
        // without draining it.
        boolean hasContainers = (spScan.next() != null);
        spScan.close();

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
     * Picks the key layout by config: the enabled path uses rwContainersOnStoragePoolNew, the rest
     * of this method walks the string-keyed map.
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
            // A key that does not split into exactly three parts is skipped, not failed; the
            // container id is taken from the third part.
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
        // The scan counter is raised before the walk and lowered after it, so it counts scans in
        // progress.
        metrics.storagePoolScan.dec();
        storagePoolContainers.close();
        return cIds;
    }

    /**
     * The property insert, the new-name insert and the old-name delete are queued on one Operation
     * and only take effect together at apply().
     */
    public int volumeRename(CLDBProto.VolumeProperties oldVol, CLDBProto.VolumeProperties newVol) {
        Operation op = new Operation(kvClnt, cldbCredentials);
        try {
            op.insert(volumePropertiesTable, newVol.getVolumeId(), newVol, false);

            int status = hashedStringHelper.addInsertToOpForVol(op, volumeNameTable, hashedVolumeNameTable,
                          newVol.getVolumeName(), newVol.getVolumeId());
            // On an early return the queued inserts are never applied; the finally block still
            // runs cleanUpForHashedStringTables.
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

    public int mirrorVolumeModeChange(int volumeId, CLDBProto.VolumeProperties vol) {
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(volumePropertiesTable, volumeId, vol, false);
        // A missing mount dir is passed as null so only the volume name entry is added.
        int status = hashedStringHelper.addVolumeNameAndMountToOp(op, vol.getVolumeName(),
                                   vol.hasMountDir() ? vol.getMountDir() : null, vol.getVolumeId());
        if (status != 0) {
            LOG.error("mirrorVolumeModeChange: addVolumeNameAndMountToOp failed: {} volId: {}",
                      vol.getVolumeName(), vol.getVolumeId());
            return status;
        }
        return op.apply();
    }

    public int volumeUpdate(int volumeId, CLDBProto.VolumeProperties volProps) {
        return volumeUpdate(volumeId, volProps, null);
    }

    public int volumeUpdate(int volumeId, CLDBProto.VolumeProperties volProps, String oldMountPath) {
        return volumeUpdate(volumeId, volProps, oldMountPath, null, null, null, null, null);
    }

    /**
     * Every optional argument may be null; each non-null one adds its write to the same Operation,
     * so all of them commit in one apply() or none do.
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

            // A note is written only when both its key and its body are given; either one alone is
            // ignored.
            if ((noteKey != null) && (note != null)) {
                op.insert(volumeNotesTable, noteKey, note);
            }

            if (tierKey != null) {
                // The tier key is stored under the volume id of the volume being updated, not of a
                // backend volume.
                op.insert(tierEncryptionKeyTable, volumeId, tierKey);
            }

            // Backend volume properties are keyed by their own volume ids, which may differ from
            // volumeId.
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
        // A null name is logged and answered with null, the same as a missing or unparseable
        // property.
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
     * Index 0 is reserved: its serverId field holds the highest storage pool index handed out so
     * far, and it is never put into spList.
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
                if (spIdx == 0) {
                    maxKey = spProps.getServerId();
                }else {
                    spList.put(spIdx, spProps);
                }
            } catch (InvalidProtocolBufferException e) {
                // An entry that does not parse is logged and left out of spList; the scan goes on.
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

    public int updateStoragePoolAttrs(Long spIdx, CLDBProto.StoragePoolProperties spProps, boolean skipLogFlush,
                                      boolean verifyKey) {
        int status = 0;
	    boolean updateDone = false;

        // An index below the on-disk start index asks the CLDB to shut down.
        if (spIdx < StoragePoolManager.getInstance().getOnDiskStartSPIndex()) {
            String error = "updateSPInfo: Invalid spIdx: " + spIdx +
                    " for SP: " + spProps.getSpid() + " of FSID: " + spProps.getServerId();
            CLDBServerHolder.getInstance().getCLDB().shutdown(error, new Exception(error));
        }

        // The instance initializer queues the property insert and sets the log flush flag while
        // the Operation is built.
        Operation op = new Operation(kvClnt, cldbCredentials) {{
            insert(Table.this.spPropertiesTable, spIdx, spProps, verifyKey);
            setSkipLogFlush(skipLogFlush);
        }};

        // Checked again after taking the lock so that only one caller moves the high-water mark
        // for a given crossing.
        if(spIdx > maxSpIdxUsed) {
            synchronized (maxSpIdxUsed) {
                if(spIdx > maxSpIdxUsed) {
                    // Indexes are reserved in steps of 100 above the requested one. Example: with
                    // maxSpIdxUsed 1 and spIdx 5, key 0 is set to 105, and indexes up to 105 need
                    // no further write to key 0.
                    Long maxSpIdx = spIdx + 100;  // Batch allocations
                    CLDBProto.StoragePoolProperties maxKey = CLDBProto.StoragePoolProperties.newBuilder().setServerId(maxSpIdx).build();
                    // The new high-water mark goes into the same Operation as the pool's
                    // properties, so both are written by a single apply().
                    op.insert(spPropertiesTable, 0l, maxKey, false);
                    status = op.apply();
                    updateDone = true;
                    // The in-memory mark changes only after apply() has run; it is not checked
                    // against status.
                    maxSpIdxUsed = maxSpIdx;
                }
            }
        }

        // Apply here only when the reservation branch did not already apply the same Operation, so
        // the insert is never sent twice.
        if (!updateDone) {
            status = op.apply();
        }
        if (status != 0){
            LOG.warn("Updating properties of spid {} failed with error {}", Util.expandSpId(spProps.getSpid()), status);
        }



        return status;
    }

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
     * Only the starting capacity of the list scanVolumeProperties returns; more volumes than this
     * still fit.
     */
    final int NUM_EXPECTED_VOLUMES = 50000;
    /**
     * Used as the upper bound key when scanning the pluggable alarms table from the empty string.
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
                // A record that does not parse is logged and left out, so the list can hold fewer
                // volumes than the table has rows.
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

    public Map<Integer, Long> scanVolumeAtime() {
        // Returned as a ConcurrentHashMap so callers can change it from several threads.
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

        // Each scanned key is looked up again through aeLookup; a missing or unparseable row
        // yields null, so the list can hold null entries.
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
     * Both cldb.reduce.container.size and cldb.copied.tables.upgrade must read as the integer 1; a
     * missing or non-numeric value in either gives false.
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
            // A missing row is reported as null without logging; a row that does not parse also
            // gives null, but with a warning.
            if (data == null) {
                return null;
            }
            usageLimit = CLDBProto.ResourceUsageLimit.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException : invalid protocol buffer exception parsing data for resource id {}", resId);
        }
        return usageLimit;
    }

    /**
     * Entries are only added or replaced in cache; entries whose rows no longer exist are not
     * removed.
     */
    public void loadRLimits(Map<Integer, CLDBProto.ResourceUsageLimit> cache) {
        Scanner scan = rlimitTable.getScanner(0, Integer.MAX_VALUE, true);
        Fileserver.KvMsg msg;
        while ((msg = scan.next()) != null) {
            Integer resId = msg.getKey().getIntKey();
            // Each scanned key is read again by lookup; rows that are missing or unparseable are
            // skipped.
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
        // The row key is alarmName, not the name inside the alarm message.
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
        // The scan runs from the empty key to HashMaxKey, and the returned map is keyed by the
        // stored row key.
        Scanner scan = pluggableAlarmsTable.getScanner("", HashMaxKey, false);
        Fileserver.KvMsg msg;
        while ((msg = scan.next()) != null) {
            try {
                String key = msg.getKey().getVarKey().toStringUtf8();
                Common.PluggableAlarm pa = Common.PluggableAlarm.parseFrom(msg.getValue());
                // The group name cleared on insert is filled in here before the alarm is handed
                // out.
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
            // Both a missing row and a row that does not parse give null.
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

    /**
     * Delegates to the overload with one more trailing argument, set to null.
     */
    public int updateAlarm(Integer sId, String alarmEntity, int alarmId,
                           Common.AlarmType alarmType, Common.AlarmMsg msg, boolean offlineOp) {
        return updateAlarm(sId, alarmEntity, alarmId, alarmType, msg, offlineOp, null);
    }
}
