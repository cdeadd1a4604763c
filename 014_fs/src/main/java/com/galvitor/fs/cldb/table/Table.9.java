package com.galvitor.fs.cldb.table;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.RWContainerDB;
import com.galvitor.fs.cldb.SnapcidAllocator;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;
import com.galvitor.volumemirror.CreatorContainerIdentifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Accesses CLDB key-value tables through Operation objects. Write methods return the apply status,
 * where 0 means success.
 */
public class Table {

    private static final Logger LOG = LogManager.getLogger(Table.class);

    /**
     * This is static, so it is shared by every instance. Methods that read it check it for null
     * first.
     */
    private static CLDBConfiguration conf;
    private Security.CredentialsMsg cldbCredentials;
    private KvStoreClient kvClnt;
    private HashedStringHelper hashedStringHelper;

    private  KvStore<Long> spPropertiesTable;

    KvStore<Integer> volumePropertiesTable;
    private KvStore<Integer> tierEncryptionKeyTable;
    private ConfigTable configTable;

    // separate maps for retrieving new containers of mirror volumes
    KvStore<String> rwmirrorVolumesNewContainersMapTable;
    KvStore<Long> mirrorVolumesNewContainersMapTable;
    KvStore<Long> nfsVirtualIpPreferredMacTable;

    private KvStore<String> dialHomeTable;

    private KvStore<Integer> volumeAceKvStore;

    // Table to track remote snapshots pending deletion
    // Key = snapshot id + cluster name
    KvStore<String> remoteSnapshotDeleteTable;

    KvStore<String> volumeNotesTable;

    KvStore<String> timeKeeperTable;

    /**
     * This is passed as the value for key-only tables, where the key holds all the data.
     */
    CLDBProto.DummyProtobuf dummyProtoBuf = null;

    // Add a list of container ids to the mirrorvolumes
    // containers list. The list is parsed and added in batched
    // operations to reduce the op size and also allow failure
    // at various points.
    public int addRwNewMirrorContainersToMap(int volId, boolean purgeBeforeAdd,
            List<CreatorContainerIdentifier> newContainers, boolean useOldAndNewLists) {

        // When the purge fails, nothing is added and its status is returned as is.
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

            // A missing creator uuid is keyed with both halves as zero.
            long id640 = 0, id641 = 0;

            // creator volume uuid may be null
            if (newContainers.get(i).getUuid() != null) {
                id640 = newContainers.get(i).getUuid().getId640();
                id641 = newContainers.get(i).getUuid().getId641();
            }

            String key = TableUtils.getRwMirrorNewContainersMapKey(volId, cid, id640, id641);
            op.insert(rwmirrorVolumesNewContainersMapTable, key, dummyProtoBuf /* empty value */ );

            // Entries are flushed every NUM_ENTRIES_PER_OP inserts and at the last container. With
            // 45 containers that is applies after 20, 40 and 45. An empty list applies nothing and
            // returns 0.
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

    public List<CreatorContainerIdentifier> getNewMirrorContainers(int volId,
            int startCid, int maxCount) {
        // Keys in the old long-keyed table carry only the volume and cid. Every entry read from it
        // gets an all-zero creator uuid.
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
        // next() is called before the count check, so one row beyond maxCount is read and dropped.
        // A maxCount of zero or less returns an empty list.
        while (((m = s.next()) != null) && numEntries < maxCount) {
            CreatorContainerIdentifier entry =
                new CreatorContainerIdentifier(
                        Util.getLowerIntFromLong(m.getKey().getLongKey()), creatorVolumeUuid);
            containerList.add(entry);
            ++numEntries;
        }
        s.close();
        return containerList;
    }

    public List<CreatorContainerIdentifier> getRwNewMirrorContainers(int volId,
            int startCid, int maxCount, boolean useOldAndNewLists) {
        List<CreatorContainerIdentifier> containerList = null;
        Scanner s;
        int numEntries = 0;

        // Old-table entries come first. A full page from the old table returns without scanning
        // the string-keyed table.
        if (useOldAndNewLists) {
            containerList = getNewMirrorContainers(volId, startCid, maxCount);
            if (containerList.size() == maxCount) {
                return containerList;
            }
        } else {
            containerList = new ArrayList<CreatorContainerIdentifier>();
        }

        // Max values in every position give an end key that bounds all keys of volId from startCid
        // upward.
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
            // A valid key splits into four parts, with the cid and the two uuid halves at indexes
            // 1 to 3. Malformed keys are logged and skipped and do not count toward maxCount.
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

    public int setMinInConfCommon(String key, int min) {
        CLDBProto.CLDBConfigParams.CLDBConfigParam param1;
        CLDBProto.CLDBConfigParams params;
        int status;
        int curVal;
        String str;

        // The key must already be in mutableConfigs, or this throws. The stored minimum only ever
        // goes up: a value at or above min returns 0 and writes nothing.
        curVal = conf.mutableConfigs.get(key).intValue();

        if (curVal >= min)
            return 0;
        str = Integer.toString(min);

        param1 = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys(key)
                .setValues(str)
                .build();
        params = CLDBProto.CLDBConfigParams.newBuilder().addParams(param1).build();

        // The config table is written first. The in-memory conf and mutableConfigs change only if
        // that write returned 0, so a failed write leaves them as they were.
        status = updateConfig(params);
        if (status == 0) {
            conf.setProperty(key, str);
            conf.mutableConfigs.put(key, Integer.valueOf(min));
        }
        return status;
    }

    /**
     * synchronized serializes calls to this method only.
     */
    public synchronized int setMinSnapContainerIdInConf(int min) {
        Objects.requireNonNull(conf);
        return setMinInConfCommon("cldb.min.snap.containerid", min);
    }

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
           // An absent key gives null without a lookup.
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

    public int removeVIPsFromPreferredMacList(ArrayList<Long> removeVipList) {
        int status = 0;
        int numEntries = 0;

        Operation op = new Operation(kvClnt, cldbCredentials);

        for (Long v : removeVipList) {
                op.delete(nfsVirtualIpPreferredMacTable, v);

            // Deletes go out in batches of 20. A partial batch is applied after the loop, and an
            // empty list applies nothing.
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

    public int addVIPsToPreferredMacList(Long vIP, long vIpEnd, Common.InterfaceInfo macaddress) {
        int APPLY_MUTATIONS_LIMIT = 20;
        int status = 0;
        int numEntries = 0;

        Operation op = new Operation(kvClnt, cldbCredentials);

        // The range is inclusive at both ends. A start above vIpEnd inserts nothing and returns 0.
        for (Long v = vIP; v <= vIpEnd; ++v) {
            op.insert(nfsVirtualIpPreferredMacTable, v, macaddress, false);

            // An apply happens every APPLY_MUTATIONS_LIMIT inserts and at vIpEnd, which flushes
            // the last partial batch.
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

        // Only keys from 0 to Long.MAX_VALUE are scanned.
        s = nfsVirtualIpPreferredMacTable.getScanner(Long.valueOf(0), Long.valueOf(Long.MAX_VALUE), false);
        while ((msg = s.next()) != null) {
            Long vip = msg.getKey().getLongKey();
            Common.InterfaceInfo mac = Common.InterfaceInfo.parseFrom(msg.getValue());
            // Entries with an empty mac address are left out of the returned map.
            if (!mac.getMacaddress().equalsIgnoreCase("")) {
                macmap.put(vip, mac);
            }
        }
        s.close();
        return macmap;
    }

    /**
     * The operation is built with this table's client and credentials. The caller applies it.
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

        // The single insert is applied at once, and its status goes back to the caller.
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
        // The scan is key-only. Keys that sort after the end string are not returned.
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
     * This is the starting capacity of the note list. It is not a limit on how many notes are
     * read.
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
                // A note that cannot be parsed is logged and skipped. The scan goes on with the
                // next key.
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
        // The timing line is logged only when at least one note was read.
        if (numNotes > 0) {
            long now = System.currentTimeMillis();

            LOG.info("Read information about {} volumenotes in {}ms", numNotes, (now - startTime));
        }
        return noteEntries;
    }

    public int updateVolPropsAndVolumeAces (int volumeId,
                                            CLDBProto.VolumeProperties volProps,
                                            Common.VolumeAces volumeAces,
                                            Security.Key tierKeyPassed,
                                            CLDBProto.VolumeProperties backendVolProps1,
                                            CLDBProto.VolumeProperties backendVolProps2) {
        Operation op = new Operation(kvClnt, cldbCredentials);
        // The finally block runs cleanUpForHashedStringTables on every exit, including the early
        // return after a failed name and mount update and any exception.
        try {
            // Volume properties, the name and mount entries, ACEs, the tier key and both backend
            // volumes go into one operation. They are written by a single apply.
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
            // Each optional argument that is null is simply not written.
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
            // This relies on note keys sorting by volume id first. The first key of another volume
            // ends the scan.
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
            // numMutations is reset before the break, so the tail check below does not apply a
            // failed operation a second time. Batches deleted before a failure stay deleted.
            if (++numMutations >= 20) {
                status = op.apply();
                numMutations = 0;
                if (status != 0) {
                    break;
                }
                op = new Operation(kvClnt, cldbCredentials);
            }
        }
        // This applies the last partial batch. With 45 keys that is the final 5.
        if (numMutations > 0) {
            status = op.apply();
        }

        if (status != 0) {
            LOG.error("Table : removeNotesForVolume volumeNotesTable failed to delete {} notes for volume id {} Failed with status {}",
                noteKeys.size(), volId, status);
        }

        return status;
    }

    public int updateTimeKeeperTable(String key, long value) {
        CLDBProto.CLDBTimeKeeperValue msg = CLDBProto.CLDBTimeKeeperValue.newBuilder().setValue(value).build();
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(timeKeeperTable, key, msg);
        // Time keeper updates skip the log flush.
        op.setSkipLogFlush(true);

        int status = op.apply();
        if (status != 0) {
            LOG.warn("Table: updateTimeKeeperTable update failed");
        }
        return status;
    }

    public Long lookupTimeKeeperTable(String key) {
        byte[] data = null;
        Long lVal = null;
        try {
            data = timeKeeperTable.lookup(key);
            // A missing key gives null, and so does a value that fails to parse.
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
                // A value looks like "2049.3": the cid comes before the first dot and the
                // generation after it. A second dot makes the generation fail to parse, so the
                // value is not sane.
                int idx = val.indexOf((int)'.');
                if (idx != -1) {
                    int rwCid = Integer.parseInt(val.substring(0, idx));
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
        // Reuse counts as in effect only when both the RW and the snap generator values are
        // present and sane. Any missing or malformed value gives false.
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

    public String lookupConfig(String param) {
        return configTable.lookupConfig(param);
    }

    public CLDBProto.CLDBConfigParams lookupConfigAll() {
        return configTable.lookupConfigAll();
    }

    public int updateConfig(CLDBProto.CLDBConfigParams configParams) {
        return configTable.updateConfig(configParams);
    }

    public int updateVolPropsAtomically(List<CLDBProto.VolumeProperties> volPropsList) {
        Operation op = new Operation(kvClnt, cldbCredentials);

        // All volumes go into one operation and are written by a single apply. An empty list still
        // applies an empty operation.
        for (CLDBProto.VolumeProperties volProps : volPropsList) {
            op.insert(volumePropertiesTable, Integer.valueOf(volProps.getVolumeId()), volProps);
        }

        return op.apply();
    }

    public void convertStringTables() {
        hashedStringHelper.convertStringTables();
    }

    public void convertSpTables() {
        SpCntrMapUpgradeHelper.getInstance().doUpgrade();
    }
}
