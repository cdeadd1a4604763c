/*
 * Stores one TierTask record per volume id in a KV store table, keeps an in-memory cache of copies
 * of those records, and decides whether a requested offload/recall or compaction state may be
 * applied given the stored record. initTables has to run before createAndOpenTables and before any
 * lookup or write, because it builds the KvStore handle and saves the client and credentials that
 * every Operation uses. Each writer reads the current record from the store, rebuilds it with one
 * sub-task replaced or cleared, and then writes or deletes the whole record through addTierTask or
 * removeTierTask, which also refresh the cache. The two canAccept methods read the stored record
 * and run two conflict tables each; a rejection is reported through a ConflictCheckStatus.
 */
package com.galvitor.fs.cldb.tier;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.TierGatewayHandler;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//
// Keeps the per-volume Tier Tasks (offload/recall and compaction) in the KV store
// and a cache of them in memory.
//
public class TierTable {
    private static final Logger LOG = LogManager.getLogger(TierTable.class);
    /**
     * Built eagerly when the class loads, and getInstance returns this same object every time. The
     * constructor is still public, so a separately constructed instance would have its own cache
     * and store handle.
     */
    private static TierTable s_instance = new TierTable();
    /**
     * Static, so the value is shared by every instance even though init assigns it through an
     * instance reference.
     */
    private static CLDBConfiguration conf;
    /**
     * Stays null until initTables runs; each Operation built in addTierTask and removeTierTask
     * takes it together with cldbCredentials.
     */
    private KvStoreClient kvClnt;
    private Security.CredentialsMsg cldbCredentials;
    /**
     * Shared table helper that createAndOpenTables uses to create or open the backing table for
     * volumeTierTask.
     */
    private final Table tableStore = Table.getInstance();
    /**
     * Integer keys are volume ids and values are serialized TierTask messages. This field is null
     * until initTables, and the scanner, lookup and every write go through it.
     */
    KvStore<Integer> volumeTierTask;
    /**
     * Guards every access to tierTaskCache. Store reads in taskCacheLookup run while it is held,
     * but store writes in addTierTask and removeTierTask run after it is released.
     */
    private Object ttCacheLock;
    /**
     * A plain HashMap that is not thread-safe on its own, so every get, put and remove in this
     * class happens inside synchronized (ttCacheLock).
     */
    private HashMap<Integer, CLDBProto.TierTask> tierTaskCache = new HashMap<Integer, CLDBProto.TierTask>();


    public static TierTable getInstance() {
        return s_instance;
    }

    public TierTable() {
        // The lock object is created per instance, so two TierTable instances would not block each
        // other.
        ttCacheLock  = new Object();
    }

    /**
     * Fills the static configuration from the shared holder, and is called at the start of
     * initTables.
     */
    private void init() {
        this.conf = CLDBConfigurationHolder.getInstance();
    }

    /**
     * Must come before createAndOpenTables, because that method passes on the volumeTierTask
     * handle created here. Calling it again replaces the client, the credentials and the store
     * handle but leaves any cached entries in place.
     */
    public void initTables(KvStoreClient kvClnt, Security.CredentialsMsg cldbCredentials) {

        init();
        this.kvClnt = kvClnt;
        this.cldbCredentials = cldbCredentials;

        // Only creates the handle; the table itself is created or opened later by
        // createAndOpenTables.
        volumeTierTask   = new KvStore<Integer>(kvClnt, cldbCredentials);
    }

    /**
     * Opens the table under the name volumeTierTaskTable with unsigned-integer keys, matching the
     * int volume ids used as keys elsewhere. The create flag and any exception are passed straight
     * through.
     */
    public void createAndOpenTables(boolean create) throws Exception {
        tableStore.createAndOpenTableBasedOnRole("volumeTierTaskTable",
                volumeTierTask, Common.FSKeyType.UintKey.getNumber(), create);
    }

    /**
     * Walks every record in the table through one scanner. Only next is usable: it returns null at
     * the end of the scan instead of relying on hasNext, so callers loop until they get null.
     */
    private class TableIterator implements Iterator<CLDBProto.TierTask> {
        private Scanner taskScanner;

        public TableIterator() {
            // The scanner is opened in the constructor, so each new TableIterator starts its own
            // pass over the table.
            taskScanner = volumeTierTask.getScanner(false);
        }

        @Override
        public boolean hasNext() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }

        @Override
        public CLDBProto.TierTask next() {
            Fileserver.KvMsg msg;
            CLDBProto.TierTask tTask = null;
            // A null KvMsg from the scanner means no records are left.
            if ((msg = taskScanner.next()) == null) {
                return null;
            }
            try {
                byte[] data = null;
                data = msg.getValue().toByteArray();
                if (data == null) {
                    LOG.debug("TierTaskList : Got null value for {} ", msg.getKey().getIntKey());
                    return null;
                }
                // Decodes the stored bytes back into a TierTask. On InvalidProtocolBufferException
                // the warning below is logged and tTask stays null, and that null is what gets
                // returned.
                tTask = CLDBProto.TierTask.parseFrom(data);
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("Error fetching tierTaskList", e);
            }
            return tTask;
        }

        @Override
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException();
        }
    }

    // Returns the List of all Tier Tasks in the store
    public List<CLDBProto.TierTask> getTaskList() {
        // Builds a new list on each call by scanning the store, not the cache, so the result
        // reflects the persisted records.
        List<CLDBProto.TierTask> ttList = new ArrayList<CLDBProto.TierTask>();

        TableIterator iter = new TableIterator();

        CLDBProto.TierTask tTask = null;
        while ((tTask = iter.next()) != null) {
            ttList.add(tTask);
        }

        return ttList;
    }

    // Returns the List of current Offload Tasks under progress
    public List<CLDBProto.OffloadTask> offloadRecallTaskList() {
        List<CLDBProto.OffloadTask> ortList = new ArrayList<CLDBProto.OffloadTask>();

        TableIterator iter = new TableIterator();

        CLDBProto.TierTask tTask = null;
        while ((tTask = iter.next()) != null) {
            if (tTask.hasOffloadRecallTask()) {
                // Rebuilding through a builder yields an OffloadTask equal to the stored one, and
                // that is what goes into the list.
                CLDBProto.OffloadTask.Builder newORTB = CLDBProto.OffloadTask.newBuilder(tTask.getOffloadRecallTask());
                ortList.add(newORTB.build());
            }
        }

        return ortList;
    }

    /**
     * Reads straight from the store and bypasses the cache. It returns null both when the volume
     * has no record and when the bytes fail to parse. Every writer and every conflict check starts
     * from this method, so they all act on the persisted version.
     */
    public CLDBProto.TierTask tierTaskLookup(int volId) {
        CLDBProto.TierTask tTask = null;
        byte[] data;
        try{
            // The int volume id is the key, the same key that addTierTask inserts under and
            // removeTierTask deletes.
            data = volumeTierTask.lookup(volId);
            if (data == null) {
                LOG.debug("tierTaskLookup: Could not get tier task for volume {}", volId);
            } else {
                tTask = CLDBProto.TierTask.parseFrom(data);
            }
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("Error parsing protocol buffer in tierTaskLookup for volume " + volId, e);
        }
        return tTask;
    }

    // Look up the current offload task version for a given volume id
    public CLDBProto.OffloadTask offloadRecallTaskLookup(int volId) {
        CLDBProto.OffloadTask orTask = null;
        CLDBProto.TierTask tTask = tierTaskLookup(volId);
        if ((tTask != null) &&
                tTask.hasOffloadRecallTask()) {
            CLDBProto.OffloadTask.Builder newORTB = CLDBProto.
                    OffloadTask.newBuilder(tTask.getOffloadRecallTask());
            orTask = newORTB.build();
        }
        return orTask;
    }

    // Look up the external offload task version for a given volume id
    public CLDBProto.OffloadTask offloadRecallExtTaskLookup(int volId) {
        CLDBProto.OffloadTask orTask = null;
        CLDBProto.TierTask tTask = tierTaskLookup(volId);
        if ((tTask != null) &&
                tTask.hasExtOffloadRecallTask()) {
            CLDBProto.OffloadTask.Builder newORTB = CLDBProto.
                    OffloadTask.newBuilder(tTask.getExtOffloadRecallTask());
            orTask = newORTB.build();
        }
        return orTask;
    }

    /**
     * Returns the cached record, filling the cache from the store on a miss. When the store has no
     * record, an empty TierTask with every field unset is cached and returned, so this method
     * never returns null. Later calls keep returning that empty message until addTierTask or
     * removeTierTask changes the entry.
     */
    public CLDBProto.TierTask taskCacheLookup(int volId) {
        CLDBProto.TierTask ret = null;
        synchronized (ttCacheLock) {
            // Each new Integer is a distinct object, but HashMap matches keys with equals, so a
            // lookup for volume 7 finds the entry that was put under another boxed 7.
            ret = tierTaskCache.get(new Integer(volId));
            if (ret == null) {
                // Cache Miss
                CLDBProto.TierTask tTask = tierTaskLookup(volId);
                // A null from the store becomes an empty TierTask here, and that empty message is
                // what gets cached.
                ret = taskCopyForCache(tTask);
                tierTaskCache.put(new Integer(volId), ret);
            }
        }
        return ret;
    }

    /**
     * A null input produces a new default TierTask, and a non-null input produces an equal message
     * rebuilt through a builder.
     */
    private CLDBProto.TierTask taskCopyForCache(CLDBProto.TierTask inp) {
        if (inp == null ) {
            return CLDBProto.TierTask.newBuilder().build();
        }
        return CLDBProto.TierTask.newBuilder(inp).build();
    }

    //
    // Add the given Tier Task to the store and the cache
    private int addTierTask(int volId, CLDBProto.TierTask tTask) {
        LOG.debug("addTierTask: add Tier task for volume {}", volId);
        synchronized (ttCacheLock) {
            CLDBProto.TierTask taskc = taskCopyForCache(tTask);
            tierTaskCache.put(new Integer(volId), taskc);
        }
        // A fresh Operation is built for each call from the client and credentials saved by
        // initTables. insert stores the message under volId, and apply runs the operation.
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(volumeTierTask, volId, tTask);
        return op.apply();
    }

    // Remove the Tier Task for a given volume id from the store and the cache
    public int removeTierTask(int volId) {
        LOG.debug("removeTierTask: remove Tier task for volume {}", volId);
        synchronized (ttCacheLock) {
            tierTaskCache.remove(new Integer(volId));
        }
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.delete(volumeTierTask, volId);
        return op.apply();
    }

    //
    // Add the given Tier Task to the store if it has an Offload task or a compaction task,
    // otherwise remove the Tier Task from the store
    private int addORDeleteTierTask(int volId, CLDBProto.TierTask tTask) {
        if (tTask.hasOffloadRecallTask() ||
                tTask.hasCompactionTask()) {
            LOG.debug("addORDeleteTierTask: add Tier task for volume {}", volId);
            return addTierTask(volId, tTask);
        }
        LOG.debug("addORDeleteTierTask: delete Tier task for volume {}", volId);
        return removeTierTask(volId);
    }

    //
    // Add the given Offload Task to the Tier Task and add the Tier Task to the store
    // Store Table Index: volume ID: This (volume Id, Tier Task) combination is persisted
    // into the store
    //
    public int addOffloadTask(int volId, CLDBProto.OffloadTask orTask, boolean updateExternalTask) {
        LOG.debug("addOffloadTask: add offload task for volume {}", volId);
        CLDBProto.TierTask.Builder newTTaskB;
        // Read from the store, not the cache, so the merge starts from the persisted record.
        CLDBProto.TierTask tTask = tierTaskLookup(volId);
        if(tTask == null) {
            newTTaskB = CLDBProto.TierTask.newBuilder();
        } else {
            newTTaskB = CLDBProto.TierTask.newBuilder(tTask).clearOffloadRecallTask();
        }
        newTTaskB.setOffloadRecallTask(orTask);
        // Set External task only for a new Tier Task
        // or if the caller wants to update the external status.
        if ((tTask == null) ||
                updateExternalTask) {
            newTTaskB.setExtOffloadRecallTask(orTask);
        }
        return addTierTask(volId, newTTaskB.build());
    }

    //
    // Remove the Offload Task from the volume's Tier Task and store the rest,
    // or delete the Tier Task if nothing else is pending.
    public void removeOffloadTask(int volId) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("removeOffloadTask : remove offload task for volume {}", volId);
        }

        CLDBProto.TierTask tTask = tierTaskLookup(volId);
        // With no stored record there is nothing to clear, so neither the store nor the cache is
        // touched.
        if (tTask == null) {
            return;
        }

        CLDBProto.TierTask.Builder newTTaskB = CLDBProto.TierTask.newBuilder(tTask).clearOffloadRecallTask();
        addORDeleteTierTask(volId, newTTaskB.build());
    }

    //
    // Depending on the current state of an Offload/Recall state machine in the store for a given volume and the given
    // new state of an offload task, let caller know if we can proceed (returns true) or we can't proceed further(false)
    //
    public boolean canAcceptNewOffloadState(int volId, CLDBProto.OffloadTask newORTask,
                                            boolean isExternal, ConflictCheckStatus retStatus) {
        CLDBProto.OffloadTask oldORTask = null;
        CLDBProto.CompactionTask oldCompTask = null;
        CLDBProto.TierTask oldTierTask = tierTaskLookup(volId);
        // With no stored record both old tasks stay null, and each helper then handles the
        // no-old-task case on its own.
        if (oldTierTask != null) {
            oldORTask = (oldTierTask.hasOffloadRecallTask() ?
                    oldTierTask.getOffloadRecallTask() : null);
            oldCompTask = (oldTierTask.hasCompactionTask() ?
                    oldTierTask.getCompactionTask() : null);
        }
        // Check conflict between new Offload/Recall task or we can't accept an OR task
        if (isORConflictWithOR(oldORTask, newORTask, isExternal, retStatus)) {
            String oldState = (oldORTask != null ?
                    oldORTask.getState().name() : " -- No OLD TASK");
            LOG.info("isOffloadTaskStatePermissible:Offload task for volume {} " +
                            "state {} conflicts with already pending offload in state {}",
                    volId, newORTask.getState().name(), oldState);
            return false;
        }

        // Check if new Offload Recall task confilcts with pending compaction task or we can't accept an OR task
        if (isORConflictWithCompaction(oldCompTask, newORTask, isExternal, retStatus)) {
            String oldState = (oldCompTask != null ?
                    oldCompTask.getState().name() : " -- No OLD TASK");
            LOG.info("isOffloadTaskStatePermissible:Offload task for volume {} " +
                            "state {} conflicts with already pending compaction in state {}",
                    volId, newORTask.getState().name(), oldState);
            return false;
        }

        return true;
    }

    // Checks if the (new, old) offload state pair conflicts.
    // This API returns TRUE if there is a conflict with the offload state request.
    private boolean isORConflictWithOR(CLDBProto.OffloadTask oldORTask,
                                       CLDBProto.OffloadTask newORTask,
                                       boolean isExternal,
                                       ConflictCheckStatus retStatus) {
        CLDBProto.OffloadTaskState newState = newORTask.getState();

        // With no earlier offload, only OFFLOAD_INIT can begin a job; every later state is
        // rejected with code 2, because there is nothing for it to follow.
        if (oldORTask == null) {
            // No pending offload tasks for this volume
            switch (newState) {
                case OFFLOAD_INIT:
                    return false;
                case OFFLOAD_START:
                case OFFLOAD_END:
                case OFFLOAD_FAIL:
                case OFFLOAD_ABORT_START:
                case OFFLOAD_ABORT_END:
                case OFFLOAD_PAUSED:
                    retStatus.setErrorStatus(2,
                            "No Offload Job Running", "Offload State: "
                                    + newState.name()
                                    + " Conflict since no old state");
                    return true;
                default:
                    break;
            }
        }

        CLDBProto.VolumeTierOp newOp = newORTask.getOp();
        CLDBProto.VolumeTierOp oldOp = oldORTask.getOp();
        CLDBProto.OffloadTaskState oldState = oldORTask.getState();
        // Together with the next check, any new VOLUME_DELETE is accepted whatever the old op or
        // state, whether the old op is a delete or not.
        if ((newOp == CLDBProto.VolumeTierOp.VOLUME_DELETE) &&
                (oldOp != CLDBProto.VolumeTierOp.VOLUME_DELETE)) {
            // We always let volume delete Op go through
            return false;
        }

        if (newOp == CLDBProto.VolumeTierOp.VOLUME_DELETE) {
            // Both ops are volume delete: the new one overrides the old one
            // whatever the old state is
            return false;
        }

        // At this point the new op is not a delete, so an old delete in any state blocks it with
        // code 2.
        if (oldOp == CLDBProto.VolumeTierOp.VOLUME_DELETE) {
            retStatus.setErrorStatus(2,
                    "Volume Under Deletion", "New Offload Op: "
                            + newOp.name() + " state: " + newState.name()
                            + " Conflict with old Op: " + oldOp.name()
                            + " old state: " + oldState.name());
            return true;
        }

        switch (newState) {
            // A new job may be scheduled only once the previous one has ended, failed or finished
            // aborting, or when it repeats INIT. A running START, ABORT_START or PAUSED state is
            // rejected with code 17.
            case OFFLOAD_INIT:
                switch (oldState) {
                    case OFFLOAD_INIT:
                    case OFFLOAD_END:
                    case OFFLOAD_FAIL:
                    case OFFLOAD_ABORT_END:
                        // Valid
                        return false;
                    case OFFLOAD_START:
                    case OFFLOAD_ABORT_START:
                    case OFFLOAD_PAUSED:
                        retStatus.setErrorStatus(17,
                                "Offload job under progress", "Offload State: "
                                        + newState.name()
                                        + " Conflicts with existing offload state: "
                                        + oldState.name());
                        return true;
                    default:
                        break;
                }
                break;
            // START follows INIT or repeats START, so a repeated start report is accepted; any
            // finished, aborting or paused old state is rejected with code 22.
            case OFFLOAD_START:
                switch (oldState) {
                    case OFFLOAD_INIT:
                    case OFFLOAD_START:
                        // valid
                        return false;
                    case OFFLOAD_END:
                    case OFFLOAD_FAIL:
                    case OFFLOAD_ABORT_START:
                    case OFFLOAD_ABORT_END:
                    case OFFLOAD_PAUSED:
                        retStatus.setErrorStatus(22,
                                "No Offload job running", "Offload State: "
                                        + newState.name()
                                        + " Conflicts with existing offload state: "
                                        + oldState.name());
                        return true;
                    default:
                        break;
                }
                break;
            // END is accepted only after START or as a repeated END; every other old state is
            // rejected with code 22.
            case OFFLOAD_END:
                switch (oldState) {
                    case OFFLOAD_INIT:
                    case OFFLOAD_FAIL:
                    case OFFLOAD_ABORT_START:
                    case OFFLOAD_ABORT_END:
                    case OFFLOAD_PAUSED:
                        // Invalid
                        retStatus.setErrorStatus(22,
                                "No Offload Job Running", "Offload State: "
                                        + newState.name()
                                        + " Conflicts with existing offload state: "
                                        + oldState.name());
                        return true;
                    case OFFLOAD_START:
                    case OFFLOAD_END:
                        // Valid
                        return false;
                    default:
                        break;
                }
                break;
            // FAIL may follow INIT or START, or repeat FAIL; it is rejected with code 22 once the
            // job has ended, is aborting or is paused.
            case OFFLOAD_FAIL:
                switch (oldState) {
                    case OFFLOAD_INIT:
                    case OFFLOAD_START:
                    case OFFLOAD_FAIL:
                        // Valid
                        return false;
                    case OFFLOAD_END:
                    case OFFLOAD_ABORT_START:
                    case OFFLOAD_ABORT_END:
                    case OFFLOAD_PAUSED:
                        retStatus.setErrorStatus(22,
                                "No Offload Job Running", "Offload State: "
                                        + newState.name()
                                        + " Conflicts with existing offload state: "
                                        + oldState.name());
                        return true;
                    default:
                        break;
                }
                break;
            // An abort can start only for a job that is running or paused. An old INIT gets code
            // 11, an abort already in progress gets code 17, and any finished state gets code 22.
            case OFFLOAD_ABORT_START:
                switch (oldState) {
                    case OFFLOAD_INIT:
                        retStatus.setErrorStatus(11,
                                "Scheduled offload not started yet", "Offload State: "
                                        + newState.name()
                                        + " Conflicts with existing offload state: "
                                        + oldState.name());
                        return true;
                    case OFFLOAD_START:
                    case OFFLOAD_PAUSED:
                        // Valid
                        return false;
                    case OFFLOAD_END:
                    case OFFLOAD_FAIL:
                    case OFFLOAD_ABORT_END:
                        retStatus.setErrorStatus(22,
                                "No Offload Job Running", "Offload State: "
                                        + newState.name()
                                        + " Conflicts with existing offload state: "
                                        + oldState.name());
                        return true;
                    case OFFLOAD_ABORT_START:
                        retStatus.setErrorStatus(17,
                                "Offload Abort already under progress", "Offload State: "
                                        + newState.name()
                                        + " Conflicts with existing offload state: "
                                        + oldState.name());
                        return true;
                    default:
                        break;
                }
                break;
            // ABORT_END is accepted after ABORT_START or PAUSED. After FAIL it is accepted only
            // for an internal request whose old task has a status that TierGatewayHandler reports
            // as retriable; all other old states get code 22.
            case OFFLOAD_ABORT_END:
                switch (oldState) {
                    case OFFLOAD_INIT:
                    case OFFLOAD_START:
                    case OFFLOAD_END:
                    case OFFLOAD_ABORT_END:
                        // Invalid
                        retStatus.setErrorStatus(22,
                                "Offload Abort not in progress", "Offload State: "
                                        + newState.name()
                                        + " Conflicts with existing offload state: "
                                        + oldState.name());
                        return true;
                    case OFFLOAD_FAIL:
                        // This is the only place in this method where isExternal changes the
                        // outcome: an external caller can never move FAIL to ABORT_END.
                        if (!isExternal &&
                                oldORTask.hasStatus() &&
                                TierGatewayHandler.
                                        isRetriableOffloadError(oldORTask.getStatus())) {
                            // Internal abort of an offload that failed with a retriable error
                            return false;
                        }
                        // Invalid
                        retStatus.setErrorStatus(22,
                                "Offload Abort not in progress", "Offload State: "
                                        + newState.name()
                                        + " Conflicts with existing offload state: "
                                        + oldState.name());
                        return true;
                    case OFFLOAD_ABORT_START:
                        // Valid
                        return false;
                    case OFFLOAD_PAUSED:
                        // Valid
                        return false;
                    default:
                        break;
                }
                break;
            // Every listed old state is rejected with code 22, so a new PAUSED offload state is
            // never accepted.
            case OFFLOAD_PAUSED:
                switch (oldState) {
                    case OFFLOAD_INIT:
                    case OFFLOAD_START:
                    case OFFLOAD_END:
                    case OFFLOAD_FAIL:
                    case OFFLOAD_ABORT_START:
                    case OFFLOAD_ABORT_END:
                    case OFFLOAD_PAUSED:
                        retStatus.setErrorStatus(22,
                                "Offload Pause not supported yet", "Offload State: "
                                        + newState.name()
                                        + " Conflicts with existing offload state: "
                                        + oldState.name());
                        return true;
                    default:
                        break;
                }
                break;
        }
        // Reached only for state pairs the switch does not return on, which counts as a conflict.
        return true;
    }

    // Checks if the new offload state conflicts with the pending compaction task,
    // returns false if the offload is permitted
    private boolean isORConflictWithCompaction(CLDBProto.CompactionTask oldCompTask,
                                               CLDBProto.OffloadTask newORTask,
                                               boolean isExternal,
                                               ConflictCheckStatus retStatus) {
        CLDBProto.OffloadTaskState newState = newORTask.getState();

        if (oldCompTask == null) {
            switch (newState) {
                case OFFLOAD_FAIL:
                case OFFLOAD_END:
                case OFFLOAD_ABORT_END:
                case OFFLOAD_INIT:
                case OFFLOAD_START:
                case OFFLOAD_ABORT_START:
                case OFFLOAD_PAUSED:
                    // No Old Compaction Task is running
                    // So no conflict
                    return false;
            }
        }

        CLDBProto.VolumeTierOp newOp = newORTask.getOp();
        // Checked before any compaction state is read, so a volume delete goes ahead even while a
        // compaction is running.
        if (newOp == CLDBProto.VolumeTierOp.VOLUME_DELETE) {
            // We always let volume delete Op go through
            return false;
        }

        CLDBProto.CompactionTaskState oldState = oldCompTask.getState();
        switch (newState) {
            // The only new offload state that can conflict with a compaction; for example,
            // OFFLOAD_INIT while compaction is in COMPACTION_START returns true with code 17.
            case OFFLOAD_INIT:
                switch (oldState) {
                    case COMPACTION_INIT:
                    case COMPACTION_START:
                    case COMPACTION_ABORT_START:
                    case COMPACTION_PAUSED:
                        retStatus.setErrorStatus(17,
                                "Volume Compaction under progress", "Offload State: "
                                        + newState.name()
                                        + " Conflicts with existing compaction state: "
                                        + oldState.name());
                        return true;
                    case COMPACTION_FAIL:
                    case COMPACTION_END:
                    case COMPACTION_ABORT_END:
                        return false;
                    default:
                        break;
                }
                break;
            case OFFLOAD_START:
                switch (oldState) {
                    case COMPACTION_INIT:
                    case COMPACTION_START:
                    case COMPACTION_ABORT_START:
                    case COMPACTION_PAUSED:
                    case COMPACTION_FAIL:
                    case COMPACTION_END:
                    case COMPACTION_ABORT_END:
                        // Valid
                        return false;
                    default:
                        break;
                }
                break;
            case OFFLOAD_END:
                switch (oldState) {
                    case COMPACTION_INIT:
                    case COMPACTION_START:
                    case COMPACTION_ABORT_START:
                    case COMPACTION_ABORT_END:
                    case COMPACTION_PAUSED:
                    case COMPACTION_FAIL:
                    case COMPACTION_END:
                        return false;
                    default:
                        break;
                }
                break;
            case OFFLOAD_FAIL:
                switch (oldState) {
                    case COMPACTION_INIT:
                    case COMPACTION_START:
                    case COMPACTION_ABORT_START:
                    case COMPACTION_ABORT_END:
                    case COMPACTION_PAUSED:
                    case COMPACTION_FAIL:
                    case COMPACTION_END:
                        return false;
                    default:
                        break;
                }
                break;
            case OFFLOAD_ABORT_START:
                switch (oldState) {
                    case COMPACTION_INIT:
                    case COMPACTION_START:
                    case COMPACTION_ABORT_START:
                    case COMPACTION_ABORT_END:
                    case COMPACTION_PAUSED:
                    case COMPACTION_FAIL:
                    case COMPACTION_END:
                        return false;
                    default:
                        break;
                }
                break;
            case OFFLOAD_ABORT_END:
                switch (oldState) {
                    case COMPACTION_INIT:
                    case COMPACTION_START:
                    case COMPACTION_ABORT_START:
                    case COMPACTION_ABORT_END:
                    case COMPACTION_PAUSED:
                    case COMPACTION_FAIL:
                    case COMPACTION_END:
                        return false;
                    default:
                        break;
                }
                break;
            case OFFLOAD_PAUSED:
                switch (oldState) {
                    case COMPACTION_INIT:
                    case COMPACTION_START:
                    case COMPACTION_ABORT_START:
                    case COMPACTION_ABORT_END:
                    case COMPACTION_PAUSED:
                    case COMPACTION_FAIL:
                    case COMPACTION_END:
                        return false;
                    default:
                        break;
                }
                break;
        }
        return true;
    }

    //
    // From the Tier Task, find the compaction task under progress in the store
    //
    public CLDBProto.CompactionTask compactionTaskLookup(int volId) {
        CLDBProto.CompactionTask cTask = null;
        CLDBProto.TierTask tTask = tierTaskLookup(volId);
        if ((tTask != null) &&
                tTask.hasCompactionTask()) {
            CLDBProto.CompactionTask.Builder newCTB = CLDBProto.CompactionTask.newBuilder(tTask.getCompactionTask());
            cTask = newCTB.build();
        }
        return cTask;
    }

    // Look up the external compaction task version for a given volume id
    public CLDBProto.CompactionTask compactionExtTaskLookup(int volId) {
        CLDBProto.CompactionTask cTask = null;
        CLDBProto.TierTask tTask = tierTaskLookup(volId);
        if ((tTask != null) &&
                tTask.hasExtCompactionTask()) {
            CLDBProto.CompactionTask.Builder newCTB = CLDBProto.
                    CompactionTask.newBuilder(tTask.getExtCompactionTask());
            cTask = newCTB.build();
        }
        return cTask;
    }

    //
    // Add the given compaction Task to the Tier Task and add the Tier Task to the store
    // Store Table Index: volume ID: This (volume Id, Tier Task) combination is persisted
    // into the store
    //
    public int addCompactionTask(int volId, CLDBProto.CompactionTask cTask, boolean updateExternalTask) {
        LOG.debug("addCompactionTask: add compaction task for volume {}", volId);
        CLDBProto.TierTask.Builder newTTaskB;
        CLDBProto.TierTask tTask = tierTaskLookup(volId);
        if (tTask == null) {
            newTTaskB = CLDBProto.TierTask.newBuilder();
        } else {
            newTTaskB = CLDBProto.TierTask.newBuilder(tTask).clearCompactionTask();
        }
        newTTaskB.setCompactionTask(cTask);
        // Set External task only for a new Tier Task
        // or if the caller wants to update the external status.
        if ((tTask == null) ||
                updateExternalTask) {
            newTTaskB.setExtCompactionTask(cTask);
        }
        return addTierTask(volId, newTTaskB.build());
    }

    //
    // Remove the compaction Task from the volume's Tier Task and store the rest,
    // or delete the Tier Task if nothing else is pending.
    //
    public void removeCompactionTask(int volId) {
        LOG.debug("removeCompactionTask : remove compaction task for volume {}", volId);
        CLDBProto.TierTask tTask = tierTaskLookup(volId);
        if (tTask == null) {
            return;
        }

        CLDBProto.TierTask.Builder newTTaskB = CLDBProto.TierTask.newBuilder(tTask).clearCompactionTask();
        addORDeleteTierTask(volId, newTTaskB.build());
    }

    //
    // Depending on the current state of a compaction task in the store for a given volume and the given
    // new state of a compaction task, let caller know if we can proceed (returns true) or we can't proceed further(false)
    //
    public boolean canAcceptNewCompactionState(int volId, CLDBProto.CompactionTask newCompTask,
                                               boolean isExternal, ConflictCheckStatus retStatus) {
        CLDBProto.OffloadTask oldORTask = null;
        CLDBProto.CompactionTask oldCompTask = null;
        CLDBProto.TierTask oldTierTask = tierTaskLookup(volId);
        if (oldTierTask != null) {
            oldORTask = (oldTierTask.hasOffloadRecallTask() ?
                    oldTierTask.getOffloadRecallTask() : null);
            oldCompTask = (oldTierTask.hasCompactionTask() ?
                    oldTierTask.getCompactionTask() : null);
        }
        // Check conflict between new compaction task and pending offload task
        if (isCompactionConflictWithOR(oldORTask, newCompTask, isExternal, retStatus)) {
            String oldState = (oldORTask != null ?
                    oldORTask.getState().name() : " -- No OLD TASK");
            LOG.info("isCompactionTaskStatePermissible:Compaction task for volume {} " +
                            "state {} conflicts with already pending offload in state {}",
                    volId, newCompTask.getState().name(), oldState);
            return false;
        }

        // Check if new compaction task conflicts with old compaction task
        if (isCompactionConflictWithCompaction(oldCompTask, newCompTask, isExternal, retStatus)) {
            String oldState = (oldCompTask != null ?
                    oldCompTask.getState().name() : " -- No OLD TASK");
            LOG.info("isCompactionTaskStatePermissible:Compaction task for volume {} " +
                            "state {} conflicts with already pending compaction in state {}",
                    volId, newCompTask.getState().name(), oldState);
            return false;
        }

        return true;
    }

    // Checks if a new compaction state is permitted when there is an ongoing
    // volume offload or recall task.
    // This API returns true to indicate that the new compaction state is impermissible.
    private boolean isCompactionConflictWithOR(CLDBProto.OffloadTask oldORTask,
                                               CLDBProto.CompactionTask newCompTask,
                                               boolean isExternal,
                                               ConflictCheckStatus retStatus) {
        CLDBProto.CompactionTaskState newState = newCompTask.getState();

        if (oldORTask == null) {
            // No pending offload tasks for this volume
            switch (newState) {
                case COMPACTION_INIT:
                    return false;
                case COMPACTION_START:
                case COMPACTION_END:
                case COMPACTION_FAIL:
                case COMPACTION_ABORT_START:
                case COMPACTION_ABORT_END:
                case COMPACTION_PAUSED:
                    // No Offload/Recall task is running
                    // So no conflict
                    return false;
            }
        }

        CLDBProto.VolumeTierOp oldOp = oldORTask.getOp();
        // The old op is checked before any state, so a pending delete blocks even a compaction
        // report such as COMPACTION_END.
        if (oldOp == CLDBProto.VolumeTierOp.VOLUME_DELETE) {
            retStatus.setErrorStatus(2,
                    "Volume Under Deletion", "Conflict, Volume under deletion, "
                            + "can't allow compaction state: " + newState.name());
            return true;
        }

        CLDBProto.OffloadTaskState oldState = oldORTask.getState();
        switch (newState) {
            case COMPACTION_INIT:
                switch (oldState) {
                    case OFFLOAD_END:
                    case OFFLOAD_FAIL:
                    case OFFLOAD_ABORT_END:
                        // Valid
                        return false;
                    case OFFLOAD_INIT:
                    case OFFLOAD_START:
                    case OFFLOAD_ABORT_START:
                    case OFFLOAD_PAUSED:
                        retStatus.setErrorStatus(17,
                                "Volume offload under progress", "Compaction State: "
                                        + newState.name()
                                        + " Conflicts with existing offload task state: "
                                        + oldState.name());
                        return true;
                    default:
                        break;
                }
                break;
            case COMPACTION_START:
                switch (oldState) {
                    case OFFLOAD_INIT:
                    case OFFLOAD_START:
                    case OFFLOAD_END:
                    case OFFLOAD_FAIL:
                    case OFFLOAD_ABORT_START:
                    case OFFLOAD_ABORT_END:
                    case OFFLOAD_PAUSED:
                        return false;
                    default:
                        break;
                }
                break;
            case COMPACTION_END:
                switch (oldState) {
                    case OFFLOAD_INIT:
                    case OFFLOAD_START:
                    case OFFLOAD_END:
                    case OFFLOAD_FAIL:
                    case OFFLOAD_ABORT_START:
                    case OFFLOAD_ABORT_END:
                    case OFFLOAD_PAUSED:
                        return false;
                    default:
                        break;
                }
                break;
            case COMPACTION_FAIL:
                switch (oldState) {
                    case OFFLOAD_INIT:
                    case OFFLOAD_START:
                    case OFFLOAD_END:
                    case OFFLOAD_FAIL:
                    case OFFLOAD_ABORT_START:
                    case OFFLOAD_ABORT_END:
                    case OFFLOAD_PAUSED:
                        return false;
                    default:
                        break;
                }
                break;
            case COMPACTION_ABORT_START:
                switch (oldState) {
                    case OFFLOAD_INIT:
                    case OFFLOAD_START:
                    case OFFLOAD_END:
                    case OFFLOAD_FAIL:
                    case OFFLOAD_ABORT_START:
                    case OFFLOAD_ABORT_END:
                    case OFFLOAD_PAUSED:
                        return false;
                    default:
                        break;
                }
                break;
            case COMPACTION_ABORT_END:
                switch (oldState) {
                    case OFFLOAD_INIT:
                    case OFFLOAD_START:
                    case OFFLOAD_END:
                    case OFFLOAD_FAIL:
                    case OFFLOAD_ABORT_START:
                    case OFFLOAD_ABORT_END:
                    case OFFLOAD_PAUSED:
                        return false;
                    default:
                        break;
                }
                break;
            case COMPACTION_PAUSED:
                switch (oldState) {
                    case OFFLOAD_INIT:
                    case OFFLOAD_START:
                    case OFFLOAD_END:
                    case OFFLOAD_FAIL:
                    case OFFLOAD_ABORT_START:
                    case OFFLOAD_ABORT_END:
                    case OFFLOAD_PAUSED:
                        return false;
                    default:
                        break;
                }
                break;
        }
        return true;
    }

    // Checks if the (new, old) compaction state pair conflicts,
    // returns false if the compaction is permitted
    private boolean isCompactionConflictWithCompaction(CLDBProto.CompactionTask oldCompTask,
                                                       CLDBProto.CompactionTask newCompTask,
                                                       boolean isExternal,
                                                       ConflictCheckStatus retStatus) {
        CLDBProto.CompactionTaskState newState = newCompTask.getState();

        if (oldCompTask == null) {
            // No pending compaction tasks for this volume
            switch (newState) {
                case COMPACTION_INIT:
                    return false;
                case COMPACTION_START:
                case COMPACTION_END:
                case COMPACTION_FAIL:
                case COMPACTION_ABORT_START:
                case COMPACTION_ABORT_END:
                case COMPACTION_PAUSED:
                    retStatus.setErrorStatus(2,
                            "No Compaction Job Running", "Compaction State: "
                                    + newState.name()
                                    + " Conflict since no old state");
                    return true;
            }
        }

        CLDBProto.CompactionTaskState oldState = oldCompTask.getState();
        switch (newState) {
            // A new compaction may be scheduled after the old one has ended, failed or finished
            // aborting, or when it repeats INIT; a running START, ABORT_START or PAUSED state gets
            // code 17.
            case COMPACTION_INIT:
                switch (oldState) {
                    case COMPACTION_INIT:
                    case COMPACTION_END:
                    case COMPACTION_FAIL:
                    case COMPACTION_ABORT_END:
                        // Valid
                        return false;
                    case COMPACTION_START:
                    case COMPACTION_ABORT_START:
                    case COMPACTION_PAUSED:
                        retStatus.setErrorStatus(17,
                                "Compaction job under progress", "Compaction State: "
                                        + newState.name()
                                        + " Conflicts with existing compaction task state: "
                                        + oldState.name());
                        return true;
                    default:
                        break;
                }
                break;
            // START is accepted after INIT or as a repeat of START; any finished, aborting or
            // paused old state gets code 22.
            case COMPACTION_START:
                switch (oldState) {
                    case COMPACTION_INIT:
                    case COMPACTION_START:
                        // Valid
                        return false;
                    case COMPACTION_END:
                    case COMPACTION_FAIL:
                    case COMPACTION_ABORT_START:
                    case COMPACTION_ABORT_END:
                    case COMPACTION_PAUSED:
                        retStatus.setErrorStatus(22,
                                "No Compactiion job running", "Compaction State: "
                                        + newState.name()
                                        + " Conflicts with existing compaction task state: "
                                        + oldState.name());
                        return true;
                    default:
                        break;
                }
                break;
            // END is accepted only after START or as a repeated END; every other old state gets
            // code 22.
            case COMPACTION_END:
                switch (oldState) {
                    case COMPACTION_END:
                    case COMPACTION_START:
                        return false;
                    case COMPACTION_INIT:
                    case COMPACTION_ABORT_START:
                    case COMPACTION_FAIL:
                    case COMPACTION_ABORT_END:
                    case COMPACTION_PAUSED:
                        retStatus.setErrorStatus(22,
                                "No Compaction Job Running", "Compaction State: "
                                        + newState.name()
                                        + " Conflicts with existing compaction task state: "
                                        + oldState.name());
                        return true;
                    default:
                        break;
                }
                break;
            // FAIL is accepted after INIT or START, or as a repeated FAIL; it is refused with code
            // 22 after END, during an abort or while paused.
            case COMPACTION_FAIL:
                switch (oldState) {
                    case COMPACTION_INIT:
                    case COMPACTION_START:
                    case COMPACTION_FAIL:
                        // Valid
                        return false;
                    case COMPACTION_END:
                    case COMPACTION_ABORT_START:
                    case COMPACTION_ABORT_END:
                    case COMPACTION_PAUSED:
                        retStatus.setErrorStatus(22,
                                "No Compaction Job Running", "Compaction State: "
                                        + newState.name()
                                        + " Conflicts with existing compaction task state: "
                                        + oldState.name());
                        return true;
                    default:
                        break;
                }
                break;
            // An abort may start only from START or PAUSED. An old INIT gets code 11, a repeated
            // ABORT_START gets code 17, and a finished state gets code 22.
            case COMPACTION_ABORT_START:
                switch (oldState) {
                    case COMPACTION_INIT:
                        retStatus.setErrorStatus(11,
                                "Scheduled compaction not started yet", "Compaction State: "
                                        + newState.name()
                                        + " Conflicts with existing compaction task state: "
                                        + oldState.name());
                        return true;
                    case COMPACTION_START:
                    case COMPACTION_PAUSED:
                        // Valid
                        return false;
                    case COMPACTION_END:
                    case COMPACTION_FAIL:
                    case COMPACTION_ABORT_END:
                        retStatus.setErrorStatus(22,
                                "No Compaction Job Running", "Compaction State: "
                                        + newState.name()
                                        + " Conflicts with existing compaction task state: "
                                        + oldState.name());
                        return true;
                    case COMPACTION_ABORT_START:
                        retStatus.setErrorStatus(17,
                                "Compaction Abort already under progress", "Compaction State: "
                                        + newState.name()
                                        + " Conflicts with existing compaction task state: "
                                        + oldState.name());
                        return true;
                    default:
                        break;
                }
                break;
            // ABORT_END is accepted after ABORT_START or PAUSED. After FAIL it is accepted only
            // for an internal request whose old task has a status that Compactor reports as
            // retriable; for example, an external request after FAIL always gets code 22.
            case COMPACTION_ABORT_END:
                switch (oldState) {
                    case COMPACTION_INIT:
                    case COMPACTION_START:
                    case COMPACTION_END:
                    case COMPACTION_ABORT_END:
                        // Invalid
                        retStatus.setErrorStatus(22,
                                "Compaction Abort not in progress", "Compaction State: "
                                        + newState.name()
                                        + " Conflicts with existing compaction task state: "
                                        + oldState.name());
                        return true;
                    case COMPACTION_FAIL:
                        if (!isExternal &&
                                oldCompTask.hasStatus() &&
                                Compactor.isRetriableCompactionError(oldCompTask.getStatus())) {
                            // Internal abort of a compaction that failed with a retriable error
                            return false;
                        }
                        // Invalid
                        retStatus.setErrorStatus(22,
                                "Compaction Abort not in progress", "Compaction State: "
                                        + newState.name()
                                        + " Conflicts with existing compaction task state: "
                                        + oldState.name());
                        return true;
                    case COMPACTION_ABORT_START:
                        // Valid
                        return false;
                    case COMPACTION_PAUSED:
                        // Valid
                        return false;
                    default:
                        break;
                }
                break;
            // Every listed old state is refused with code 22, so a new COMPACTION_PAUSED state is
            // never accepted.
            case COMPACTION_PAUSED:
                switch (oldState) {
                    case COMPACTION_INIT:
                    case COMPACTION_START:
                    case COMPACTION_END:
                    case COMPACTION_FAIL:
                    case COMPACTION_ABORT_START:
                    case COMPACTION_ABORT_END:
                    case COMPACTION_PAUSED:
                        retStatus.setErrorStatus(22,
                                "Compaction Pause not supported yet", "Compaction State: "
                                        + newState.name()
                                        + " Conflicts with existing compaction task state: "
                                        + oldState.name());
                        return true;
                    default:
                        break;
                }
                break;

        }
        // Reached only for state pairs that no case above returns on, and treated as a conflict.
        return true;
    }
}
