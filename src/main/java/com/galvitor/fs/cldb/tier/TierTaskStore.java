/*
 * Keeps one TierTask record per volume in a key-value table keyed by the volume id, and mirrors
 * each record on the volume's in-memory info. The expected order is initTables, then
 * createAndOpenTables, then scanAndBuildCacheForTierTasks to load the stored records into memory.
 * Lookups read only the in-memory copy. Writes go to the table first and update memory only when
 * the apply returns 0. A record holds a current and an external copy of both the offload/recall
 * task and the compaction task. The add methods merge a new task into the existing record. The
 * canAccept methods check an incoming task against the stored current tasks through
 * TierTaskWrapper.
 */
package com.galvitor.fs.cldb.tier;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TierTaskStore {
    private static final Logger LOG = LogManager.getLogger(TierTaskStore.class);
    /**
     * Created eagerly when the class loads, so the kv fields stay null until initTables runs on
     * this instance.
     */
    private static TierTaskStore s_instance = new TierTaskStore();

    public static TierTaskStore getInstance() {
        return s_instance;
    }

    private TierTaskStore() {
    }

    private static CLDBConfiguration conf;
    private KvStoreClient kvClnt;
    private Security.CredentialsMsg cldbCredentials;
    private final Table tableStore = Table.getInstance();
    private final ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();

    /**
     * Handle to the persisted table of tasks, keyed by volume id; it is null until initTables
     * assigns it.
     */
    KvStore<Integer> volumeTierTask;

    private void init() {
        TierTaskStore.conf = CLDBConfigurationHolder.getInstance();
    }

    /**
     * Must run before createAndOpenTables and before any scan, add or remove, since those use this
     * handle, the client and the credentials. Calling it again replaces all three.
     */
    public void initTables(KvStoreClient kvClnt_, Security.CredentialsMsg cldbCredentials_) {
        init();

        kvClnt = kvClnt_;
        cldbCredentials = cldbCredentials_;
        volumeTierTask = new KvStore<>(kvClnt, cldbCredentials);
    }

    /**
     * The table name and the unsigned-int key type are fixed here; isActive is passed through so
     * the table layer can act by role.
     */
    public void createAndOpenTables(boolean isActive) throws Exception {
        tableStore.createAndOpenTableBasedOnRole("volumeTierTaskTable", volumeTierTask,
                Common.FSKeyType.UintKey.getNumber(), isActive);
    }

    /**
     * Walks every stored record and attaches the parsed task to the volume's in-memory info.
     * Records for volumes not in the volume map are logged and skipped, and a record that fails to
     * parse is logged while the scan goes on. totalTasks counts only the attached ones: for
     * example, 5 records with one unknown volume and one unparsable value log a total of 3.
     */
    public void scanAndBuildCacheForTierTasks() {
        Scanner tierScanner = volumeTierTask.getScanner(false);
        Fileserver.KvMsg msg;
        CLDBProto.TierTask tierTask = null;
        int totalTasks = 0;
        long startTime = System.currentTimeMillis();
        byte[] data = null;

        while ((msg = tierScanner.next()) != null) {
            try {
                data = msg.getValue().toByteArray();
                int volId = msg.getKey().getIntKey();
                if (data == null) {
                    LOG.error("scanning TierTask kvStore, got null value for volume:{}", volId);
                    continue;
                }
                VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
                if (volInfo == null) {
                    LOG.error("scanAndBuildCacheForTierTasks on nonexistent volume:{}", volId);
                    continue;
                }
                // Parsing comes after the volume check, so records for unknown volumes are never
                // parsed.
                tierTask = CLDBProto.TierTask.parseFrom(data);
                volInfo.setTierTask(tierTask);
                totalTasks++;
            } catch (InvalidProtocolBufferException e) {
                LOG.error("exception while iterating over TierTask kvStore", e);
            }
        }
        tierScanner.close();
        long endTime = System.currentTimeMillis();
        LOG.info("scanAndBuildCacheForTierTasks, total volume:{}, total time taken:{} ms", totalTasks, endTime-startTime);
    }

    /**
     * Reads memory only. It returns null both for an unknown volume and for a volume with no task,
     * so callers cannot tell the two cases apart from the result.
     */
    public CLDBProto.TierTask lookupTierTask(int volumeId) {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId, true);
        if (volInfo == null) {
            LOG.debug("lookupTierTask on nonexistent volume:{}", volumeId);
            return null;
        }
        return volInfo.getTierTask();
    }

    /**
     * The whole record is replaced, so callers pass an already merged TierTask. An unknown volume
     * returns 2 without touching the table; otherwise the apply status is returned. Memory is set
     * only after a 0 status, so a failed write leaves the old in-memory task in place.
     */
    private int addTierTask(int volumeId, CLDBProto.TierTask otTask) {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId, true);
        if (volInfo == null) {
            LOG.error("addTierTask on volume:{} which does not exist in cluster", volumeId);
            return 2;
        }
        LOG.debug("addTierTask for volume {}", volumeId);
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(volumeTierTask, volumeId, otTask);
       int status = op.apply();
        if (status != 0) {
            LOG.error("addTierTask failed, volume:{}, err:{}", volumeId, status);
            return status;
        }
        volInfo.setTierTask(otTask);
        return status;
    }

    /**
     * Follows the same order as addTierTask: the table delete must succeed before the in-memory
     * task is cleared, and an unknown volume returns 2.
     */
    public int removeTierTask(int volumeId) {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId, true);
        if (volInfo == null) {
            LOG.error("removeTierTask on volume:{} which does not exist in cluster", volumeId);
            return 2;
        }
        LOG.debug("removeTierTask for volume {}", volumeId);

        Operation op = new Operation(kvClnt, cldbCredentials);
        op.delete(volumeTierTask, volumeId);
        int status = op.apply();
        if (status != 0) {
            LOG.debug("removeTierTask failed, volume {}, err:{}", volumeId, status);
            return status;
        }
        volInfo.setTierTask(null);
        return status;
    }

    /**
     * Builds the new record from the existing one, so the compaction fields carry over and only
     * the current offload/recall task is swapped. The external copy is written when there was no
     * record or when replaceExternal is true. For example, with a stored external task X, a call
     * with Y and replaceExternal false stores current Y and external X. A first call for a volume
     * sets both copies to orTask.
     */
    public int addOffloadTask(int volumeId, CLDBProto.OffloadTask orTask, boolean replaceExternal) {
        LOG.debug("addOffloadTask for volume {}", volumeId);
        CLDBProto.TierTask.Builder newTTaskB = null;
        CLDBProto.TierTask tTask = lookupTierTask(volumeId);

        if (tTask == null) {
            newTTaskB = CLDBProto.TierTask.newBuilder();
        } else {
            newTTaskB = CLDBProto.TierTask.newBuilder(tTask).clearOffloadRecallTask();
        }
        // Setting the new OR request
        newTTaskB.setOffloadRecallTask(orTask);
        if ((tTask == null) || (replaceExternal)) {
            // this is the external request, set the external state as well
            newTTaskB.setExtOffloadRecallTask(orTask);
        }
        return addTierTask(volumeId, newTTaskB.build());
    }

    /**
     * Mirrors addOffloadTask for the compaction fields; the offload/recall fields of an existing
     * record carry over unchanged.
     */
    public int addCompactionTask(int volumeId, CLDBProto.CompactionTask cTask, boolean replaceExternal) {
        LOG.debug("addCompactionTask for volume {}", volumeId);
        CLDBProto.TierTask.Builder newTTaskB = null;
        CLDBProto.TierTask tTask = lookupTierTask(volumeId);

        if (tTask == null) {
            newTTaskB = CLDBProto.TierTask.newBuilder();
        } else {
            newTTaskB = CLDBProto.TierTask.newBuilder(tTask).clearCompactionTask();
        }
        // Setting the new compaction request
        newTTaskB.setCompactionTask(cTask);

        if ((tTask == null) || (replaceExternal)) {
            // this is the external request, set the external state as well
            newTTaskB.setExtCompactionTask(cTask);
        }
        return addTierTask(volumeId, newTTaskB.build());
    }

    /**
     * Returns a rebuilt message equal to the stored current offload/recall task, or null when the
     * volume has no record or the field is unset.
     */
    public CLDBProto.OffloadTask offloadRecallTaskLookup(int volumeId) {
        CLDBProto.OffloadTask orTask = null;
        CLDBProto.TierTask tierTask = lookupTierTask(volumeId);

        if ((tierTask != null) && (tierTask.hasOffloadRecallTask())) {
            orTask = CLDBProto.OffloadTask.newBuilder(tierTask.getOffloadRecallTask()).build();
        }
        return orTask;
    }

    /**
     * Same as offloadRecallTaskLookup, but it reads the external copy.
     */
    public CLDBProto.OffloadTask offloadRecallExtTaskLookup(int volumeId) {
        CLDBProto.OffloadTask orTask = null;
        CLDBProto.TierTask tierTask = lookupTierTask(volumeId);

        if ((tierTask != null) && (tierTask.hasExtOffloadRecallTask())) {
            orTask = CLDBProto.OffloadTask.newBuilder(tierTask.getExtOffloadRecallTask()).build();
        }
        return orTask;
    }

    /**
     * Get the external compaction task
     * @return the compaction task, or null if no valid task
     */
    public CLDBProto.CompactionTask compactionExtTaskLookup(int volumeId) {
        CLDBProto.CompactionTask cTask = null;
        CLDBProto.TierTask tTask = lookupTierTask(volumeId);

        if ((tTask != null) && (tTask.hasExtCompactionTask())) {
            cTask = CLDBProto.CompactionTask.newBuilder(tTask.getExtCompactionTask()).build();
        }
        return cTask;
    }

    /**
     * Get the compaction related  task
     * @return the compaction task, or null if no valid task
     */
    public CLDBProto.CompactionTask compactionTaskLookup(int volumeId) {
        CLDBProto.CompactionTask cTask = null;
        CLDBProto.TierTask tTask = lookupTierTask(volumeId);

        if ((tTask != null) && (tTask.hasCompactionTask())) {
            // Rebuilding from the stored message yields an equal copy.
            CLDBProto.CompactionTask.Builder newCTB = CLDBProto.CompactionTask.newBuilder(tTask.getCompactionTask());
            cTask = newCTB.build();
        }
        return cTask;
    }

    /**
     * Only the current copies, not the external ones, are compared, and a missing record or field
     * is passed as null. The incoming task is checked against the stored offload/recall task
     * first, then against the stored compaction task. The second check runs only when the first
     * finds no conflict, and retStatus goes to whichever checks run. It returns true only when
     * neither check reports a conflict.
     */
    public boolean canAcceptNewOffloadState(int volId, CLDBProto.OffloadTask inORTask, boolean externalRequest,
                                            ConflictCheckStatus retStatus) {
        CLDBProto.OffloadTask oldORTask = null;
        CLDBProto.CompactionTask oldCompTask = null;
        CLDBProto.TierTask oldTierTask = lookupTierTask(volId);
        if (oldTierTask != null) {
            oldORTask = (oldTierTask.hasOffloadRecallTask()) ? oldTierTask.getOffloadRecallTask() : null;
            oldCompTask = (oldTierTask.hasCompactionTask()) ? oldTierTask.getCompactionTask() : null;
        }

        // Check the incoming OR offload request, with the old OR
        if (TierTaskWrapper.isORConflictWithOR(oldORTask, inORTask, externalRequest, retStatus) == true) {
            // Fills the log's old-state slot when nothing was stored.
            String oldState = (oldORTask != null) ? oldORTask.getState().name() : " -- No OLD TASK";
            LOG.info("isOffloadTaskStatePermissible:Offload task for volume {} state {} conflicts with already" +
                    " pending offload in state {}",
                    volId, inORTask.getState().name(), oldState);
            return false;
        }
        // Check the incoming offload request, with the old Compaction
        if (TierTaskWrapper.isORConflictWithCompaction(oldCompTask, inORTask, externalRequest, retStatus) == true) {
            String oldState = (oldCompTask != null) ? oldCompTask.getState().name() : " -- No OLD TASK";
            LOG.info("isOffloadTaskStatePermissible:Offload task for volume {} state {} conflicts with already" +
                    " pending compaction in state {}",
                    volId, inORTask.getState().name(), oldState);
            return false;
        }
        return true;
    }

    /**
     * Same scheme as canAcceptNewOffloadState, but for an incoming compaction task: it is checked
     * against the stored offload/recall task first, then against the stored compaction task.
     */
    public boolean canAcceptNewCompactionState(int volId, CLDBProto.CompactionTask inCompTask, boolean externalRequest,
                                               ConflictCheckStatus retStatus) {
        CLDBProto.OffloadTask oldORTask = null;
        CLDBProto.CompactionTask oldCompTask = null;
        CLDBProto.TierTask oldTierTask = lookupTierTask(volId);
        if (oldTierTask != null) {
            oldORTask = (oldTierTask.hasOffloadRecallTask()) ? oldTierTask.getOffloadRecallTask() : null;
            oldCompTask = (oldTierTask.hasCompactionTask()) ? oldTierTask.getCompactionTask() : null;
        }

        // Check the incoming Compaction Request, with the old OR
        if (TierTaskWrapper.isCompactionConflictWithOR(oldORTask, inCompTask, externalRequest, retStatus) == true) {
            String oldState = (oldORTask != null) ? oldORTask.getState().name() : " -- No OLD TASK";
            LOG.info("isCompactionTaskStatePermissible:Compaction task for volume {} state {} conflicts with already" +
                            " pending offload in state {}",
                    volId, inCompTask.getState().name(), oldState);
            return false;
        }
        // Check the incoming Compaction Request, with the old Compaction request
        if (TierTaskWrapper.isCompactionConflictWithCompaction(oldCompTask, inCompTask, externalRequest, retStatus) == true) {
            String oldState = (oldCompTask != null) ? oldCompTask.getState().name() : " -- No OLD TASK";
            LOG.info("isCompactionTaskStatePermissible:Compaction task for volume {} state {} " +
                            "conflicts with already" + " pending compaction in state {}",
                    volId, inCompTask.getState().name(), oldState);
            return false;
        }
        return true;
    }

}
