/*
 * Processes the periodic container reports that fileservers send to the CLDB and builds the reply
 * to each one. processAcr adds response caching and timing around processAcrInternal, which
 * handles each part of the report in a fixed order: stale containers, size updates,
 * snapshot-container sizes, become-master results, resync results, reconnect results, failed
 * snapshots and snapshot-restore status. Stale containers are handled here: they are grouped by
 * table hash, locked one at a time with tryLock, checked against the stored ContainerInfo and
 * passed to a StaleContainerProcessor, with container-info updates written in batches. Containers
 * that cannot be locked or handled are returned in skipped lists so the fileserver reports them
 * again. One ACRStatus per report records whether any handler wrote data and still needs a log
 * flush, and a separate map of force-master tasks, keyed by container id, changes how stale
 * replicas are handled.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to process ActiveContainerReport (ACR) requests from fileservers
 */

public class ACRProcessor {
    private static final Logger LOG = LogManager.getLogger(ACRProcessor.class);

    public static final String ParamRecordAcrProcessingTime = "cldb.record.acr.processing.time";

    private final ActiveVolumeMap volumeMap;
    private final CLDBServer cldbServer;
    private final Security.CredentialsMsg cldbCreds;
    private final CLDBConfiguration conf;
    private final ActiveContainersMap containersMap;
    private final Table tableStore;
    private final Containers containers;
    private final CLDBMetrics metrics;
    // map to store the container's CID's and specific task's info which would tell us whether a force master is needed or not on a per SP basis.
    private final ConcurrentHashMap<Integer, ForceMasterForContainerValue> forceMasterForContainerMap;
    /**
     * Single-entry config message built once in the constructor; doLogFlush writes it through
     * tableStore.updateConfig to trigger a flush.
     */
    private final CLDBProto.CLDBConfigParams logFlushParams;

    /**
     * Number of table buckets used to group stale containers; Table.tableHash must return a value
     * from 0 to 16 because it indexes arrays of this size.
     */
    private final int maxTables = 17;

    private final ContainerCommandsQueue cntrCmdsQueue;
    private final StaleContainerProcessor defaultStaleContainerProcessor;
    private final StaleContainerProcessor ecStaleContainerProcessor;
    private final ACRMasterListProcessor masterListProcessor;
    private final ResyncHandler resyncHandler;
    private final ReconnectHandler reconnectHandler;
    private final ContainerHandler containerHandler;

    /**
     * Read once at construction, so a later configuration change does not switch response caching
     * in processAcr on or off.
     */
    private boolean acrTimeoutEnabled;

    /**
     * Created lazily by getInstance; the constructor takes all collaborators from their own
     * singletons, so those must be available before the first call.
     */
    private static ACRProcessor s_instance;

    /*
     * Private constructor
     */
    private ACRProcessor() {
        cldbServer = CLDBServerHolder.getInstance();
        volumeMap = cldbServer.getVolumeMap();
        cldbCreds = cldbServer.getCldbCreds();
        conf = CLDBConfigurationHolder.getInstance();
        containersMap = ActiveContainersMap.getInstance();
        tableStore = Table.getInstance();
        containers = Containers.getInstance();
        cntrCmdsQueue = ContainerCmdsQueue.getInstance();
        metrics = CLDBMetricsHolder.getInstance();
        forceMasterForContainerMap = new ConcurrentHashMap<Integer, ForceMasterForContainerValue>();
        CLDBProto.CLDBConfigParams.CLDBConfigParam configParam = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys("aaaa").setValues("").build();
        logFlushParams = CLDBProto.CLDBConfigParams.newBuilder().addParams(configParam).build();
        defaultStaleContainerProcessor = DefaultStaleContainerProcessor.getInstance();
        masterListProcessor = ACRMasterListProcessor.getInstance();
        resyncHandler = ResyncHandler.getInstance();
        reconnectHandler = ReconnectHandler.getInstance();
        containerHandler = ContainerHandler.getInstance();
        ecStaleContainerProcessor = EcStaleContainerProcessor.getInstance();

        acrTimeoutEnabled = conf.CLDB_HANDLE_ACR_TIMEOUT;
    }

    /**
     * Synchronized on the class so concurrent first callers cannot create two instances.
     */
    public static synchronized ACRProcessor getInstance() {
        if (s_instance == null) {
            s_instance = new ACRProcessor();
        }
        return s_instance;
    }

    /**
     * Registers this instance with the master-list processor and initializes the resync handler;
     * the constructor does neither.
     */
    public void init() {
        masterListProcessor.init(this);
        resyncHandler.init();
    }

    /*
     * Method to process an ACR request
     */
    private CLDBProto.FileServerActiveContainerReportResponse processAcrInternal(FileServer fs, CLDBProto.FileServerActiveContainerReportRequest req) throws Exception {
        // Each reply carries the CLDB credentials; status 0 is set only at the end, after every
        // list has been handled.
        CLDBProto.FileServerActiveContainerReportResponse.Builder resp = CLDBProto.FileServerActiveContainerReportResponse.newBuilder().setCreds(cldbCreds);

        // If the fileserver has not sent a heartbeat for a while,
        // then request it to re-register
        if (fs.lastHeartBeatSinceCLDBFailover() > conf.cldbFSMarkInactiveSec()) {
            LOG.info("[requesting re-registration] FileServer {} lastHB at {}", fs.printable(), fs.lastHeartBeatSinceCLDBFailover());

            // The request's lists are not processed at all; the fileserver gets status 11 and a
            // register command and must send its report again after re-registering.
            return resp.setStatus(11).addFileServerCmds(ContainerUtils.makeFileServerRegisterRequest()).build();
        }

        // These flags choose which handler may flush the log: each list skips the flush while a
        // later list in this method still has work, so only the last list processed flushes.
        boolean hasMasterResponses = req.getMasterList().getSpContainersList().size() > 0;
        boolean hasResyncResponses = req.getResynclist().getSpContainersList().size() > 0;
        boolean hasReconnectResponses = req.getReconnectList().getSpContainersList().size() > 0;

        // Shared by the stale, master, resync and reconnect handlers, which record in it whether
        // they wrote data and whether a log flush is still owed.
        ACRStatus acrStatus = new ACRStatus();

        // Stale containers are handled first and skip their own flush if any master, resync or
        // reconnect list follows.
        if (req.getStaleList().getSpContainersList().size() > 0) {
            // Stale containers
            boolean skipLogFlush = hasMasterResponses || hasResyncResponses || hasReconnectResponses;
            // A null result means nothing was skipped, so no skipped-stale list is put in the
            // response.
            List<CLDBProto.FileServerStaleContainersOnStoragePool> skippedCids = processStaleContainersList(req.getStaleList().getSpContainersList(), fs, skipLogFlush, acrStatus);
            if (skippedCids != null) {
                resp.setSkippedStaleList(CLDBProto.FileServerStaleList.newBuilder().addAllSpContainers(skippedCids));
            }
        }

        if (req.getSpContainersList().size() > 0) {
            // Container size information
            List<Common.ContainerIdentity> skippedCids = containerHandler.processSizeUpdate(req.getSpContainersList(), fs);
            if (skippedCids != null) {
                resp.setSkippedContainers(Common.CidList.newBuilder().addAllContainers(skippedCids));
            }
        }

        if (req.getSnapshotSpContainersList().size() > 0) {
            // SnapCid size information
            List<Common.ContainerIdentity> skippedCids = SnapcidSizeProcessor.getInstance().processSnapshotSizeUpdates(req.getSnapshotSpContainersList(), fs);
            if (skippedCids != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[SnapshotSize Update in ACR] Skipped Snapcids: {}", Arrays.toString(skippedCids.toArray()));
                }
                resp.setSkippedSnapshotContainers(Common.CidList.newBuilder().addAllContainers(skippedCids));
            }
        }

        // Become-master results defer the flush only to resync or reconnect lists that come after
        // them.
        if (req.getMasterList().getSpContainersList().size() > 0) {
            // Containers becoming masters
            boolean skipLogFlush = hasResyncResponses || hasReconnectResponses;
            List<CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool> skippedCids = masterListProcessor.processBecomeMasterCompleteList(req.getMasterList().getSpContainersList(), fs,
                    skipLogFlush, acrStatus);
            if (skippedCids != null) {
                resp.setSkippedMasterList(CLDBProto.FileServerBecomeMasterList.newBuilder().addAllSpContainers(skippedCids));
            }
        }

        // Resync results defer the flush only when a reconnect list follows.
        if (req.getResynclist().getSpContainersList().size() > 0) {
            // Containers the fileserver has completed resyncing of
            List<CLDBProto.FileServerContainerResyncCompleteOnStoragePool> skippedCids = resyncHandler.processResyncCompleteList(req.getResynclist().getSpContainersList(), fs,
                    hasReconnectResponses, acrStatus);
            if (skippedCids != null) {
                resp.setSkippedResyncList(CLDBProto.FileServerContainerResyncList.newBuilder().addAllSpContainers(skippedCids));
            }
        }

        // Reconnect results are processed last, so false is passed and their handler never defers
        // the flush.
        if (req.getReconnectList().getSpContainersList().size() > 0) {
            // Containers the fileserver has completed reconnecting to
            List<CLDBProto.FileServerContainerReconnectCompleteOnStoragePool> skippedCids = reconnectHandler.processReconnectCompleteList(req.getReconnectList().getSpContainersList(), fs, false,
                    acrStatus);
            if (skippedCids != null) {
                resp.setSkippedReconnectList(CLDBProto.FileServerReconnectList.newBuilder().addAllSpContainers(skippedCids));
            }
        }

        if (req.getFailedSnapshotList().getSnapsList().size() > 0) {
            // processFailedSnapshotList always returns null, so the response never carries a
            // skipped failed-snapshot list.
            List<CLDBProto.FSVolumeCreateSnapshot> skippedCids = processFailedSnapshotList(req.getFailedSnapshotList().getSnapsList(), fs);
            if (skippedCids != null) {
                resp.setSkippedFailedSnapshotList(CLDBProto.FSVolumeCreateSnapshotList.newBuilder().addAllSnaps(skippedCids));
            }
        }

        if (req.hasSnapRestoreStatus() && req.getSnapRestoreStatus().getSnapRestoresList().size() > 0) {
            // Restore status is handed to a scheduled update and not counted in ACRStatus.
            SnapshotRestoreGlobalTask.ScheduleCntrsStatusUpdate(req.getSnapRestoreStatus());
        }

        // If ACR changed any container state, flush to disk
        if ((acrStatus != null) && acrStatus.getDidIO() && acrStatus.getNeedsLogFlush()) {
            // Runs only if some handler did IO and none of the batches already cleared the flush
            // flag; for example, a report whose stale list ended with a final batch written with
            // flush on has needsLogFlush cleared and does not flush again.
            doLogFlush();
        }

        return resp.setStatus(0).build();
    }

    private void unlockContainer(int containerId) {
        containersMap.unlockContainer(containerId);
    }

    /**
     * Non-blocking: returns false at once if another thread holds the container lock, and the
     * caller then skips the container.
     */
    private boolean tryLockContainer(int containerId) {
        return containersMap.tryLockContainer(containerId);
    }

    /*
     * Method to process failed snapshots list and send alarm if necessary
     */
    private List<CLDBProto.FSVolumeCreateSnapshot> processFailedSnapshotList(List<CLDBProto.FSVolumeCreateSnapshot> snapshots, FileServer fs) {
        // Each failed snapshot whose volume is known raises the snapshot-failure alarm on that
        // volume only if the alarm is not already raised, so repeated reports produce one alarm;
        // snapshots of unknown volumes are logged at debug level and ignored.
        for (CLDBProto.FSVolumeCreateSnapshot snapshot : snapshots) {
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(snapshot.getVolumeId());
            if (volInfo == null) {
                LOG.debug("[Volume not found for Snapshot reported in failure report] volumeId : {} SnapshotName: {}", snapshot.getVolumeId(), snapshot.getSnapshotName());
                continue;
            }

            VolumeAlarms alarmObj = volInfo.getAlarmHandle();
            if ((alarmObj != null) && (!alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_SNAPSHOT_FAILURE))) {

                String alarmDesc = "Failed to create snapshot " + snapshot.getSnapshotName();
                alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_SNAPSHOT_FAILURE, alarmDesc);
            }
        }
        return null;
    }

    /*
     * Method to process stale containers list
     *
     * This method sorts the stale containers based on container id's hash. It parses through the list and processes the containers that can be locked.
     * Containers that are locked or could not be processed have their messages added to skippedMsgs, which are returned so that the fileserver
     * sends the request again.
     */
    private List<CLDBProto.FileServerStaleContainersOnStoragePool> processStaleContainersList(List<CLDBProto.FileServerStaleContainersOnStoragePool> containerListBySp, FileServer fs,
            boolean skipLogFlush, ACRStatus acrStatus) throws Exception {
        // Stays null unless at least one message was skipped; processAcrInternal treats null as
        // nothing to report back.
        List<CLDBProto.FileServerStaleContainersOnStoragePool> skippedList = null;
        Exception exp = null;
        Hashtable<String, List<CLDBProto.FileServerStaleMsg>> skippedMsgs = null;
        // One Hashtable per table bucket, each mapping a storage pool id to that pool's stale
        // messages whose cid hashes to the bucket.
        List<Hashtable<String, List<CLDBProto.FileServerStaleMsg>>> staleCntrsByTable = new ArrayList<Hashtable<String, List<CLDBProto.FileServerStaleMsg>>>(maxTables);
        String logMsg = null;

        // The log message is built only when info logging is on and is passed to every batch
        // update; otherwise null is passed.
        if (LOG.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(fs.printable());
            sb.append(" asked container role");

            logMsg = sb.toString();
        }

        // Marks buckets that hold at least one message; the traversal below visits only marked
        // buckets after the starting one.
        boolean[] tablesToProcess = new boolean[maxTables];
        for (int i = 0; i < maxTables; i++) {
            tablesToProcess[i] = false;
            staleCntrsByTable.add(new Hashtable<String, List<CLDBProto.FileServerStaleMsg>>());
        }

        Hashtable<String, List<CLDBProto.FileServerStaleMsg>> staleCntrsBySp = null;

        int numContainers = 0;
        // First, collect all the stale containers belonging to a table.
        for (CLDBProto.FileServerStaleContainersOnStoragePool spContainer : containerListBySp) {
            String spid = spContainer.getSpId();
            // Total count of messages, compared with numProcessed to tell whether more containers
            // remain after a batch.
            numContainers += spContainer.getStaleContainersList().size();

            for (CLDBProto.FileServerStaleMsg c : spContainer.getStaleContainersList()) {
                // The cid's hash picks its bucket, so all messages for the same cid end up in the
                // same bucket across storage pools.
                int tableId = Table.tableHash(c.getCid());
                tablesToProcess[tableId] = true;

                staleCntrsBySp = staleCntrsByTable.get(tableId);
                List<CLDBProto.FileServerStaleMsg> tmp = staleCntrsBySp.get(spid);
                if (tmp == null) {
                    tmp = new ArrayList<CLDBProto.FileServerStaleMsg>();
                    staleCntrsBySp.put(spid, tmp);
                }
                tmp.add(c);
            }
        }

        // Process containers one table at a time.
        // Start from the tableId that this fileserver belongs to
        int curTable = Table.tableHash((int) (fs.getFileServerId() & 0xFFFFFFFF));
        // Only when the reporting fileserver has this CLDB's own server id does handling the
        // kvstore container change the CLDB diagnostic state.
        boolean isLocalFs = (fs.getFileServerId() == conf.getServerId());
        List<MutableContainerInfo> cInfoList = new ArrayList<MutableContainerInfo>();
        List<String> spTableKeys = new ArrayList<String>();
        // Cids locked in the current batch; every path that writes or abandons a batch unlocks
        // them and empties the set.
        Set<Integer> lockedCids = new HashSet<Integer>();
        // Counts every visited message, including skipped ones, so numContainers > numProcessed
        // means messages are still unvisited.
        int numProcessed = 0;

        // Buckets are visited in a ring starting at the fileserver's own bucket, which is
        // processed even when empty; with start 5 and marked buckets 3 and 9, the order is 5, 9,
        // 3, and the loop ends when the search returns to 3, which is now unmarked.
        do {
            staleCntrsBySp = staleCntrsByTable.get(curTable);

            // Lists and locks are reset per bucket so no state from the previous bucket carries
            // over into this one.
            cInfoList.clear();
            spTableKeys.clear();
            lockedCids.clear();

            try {
                // Lock containers belonging to this tableId
                Enumeration<String> e = staleCntrsBySp.keys();
                while (e.hasMoreElements()) {
                    String spid = e.nextElement();

                    for (CLDBProto.FileServerStaleMsg c : staleCntrsBySp.get(spid)) {
                        int containerId = c.getCid();
                        boolean processCid = false;

                        numProcessed++;

                        // A cid reported twice in the same batch, for example from two storage
                        // pools, is not locked again; the second message stays unprocessed and is
                        // returned as skipped for the fileserver to resend.
                        if (!lockedCids.contains(containerId)) {
                            if (this.tryLockContainer(containerId)) {
                                processCid = true;
                                lockedCids.add(containerId);
                            }
                        }

                        if (processCid) {
                            // A missing volume id is passed as 0, which processStaleContainer
                            // treats as skipping the volume-id mismatch check.
                            int volid = 0;
                            if (c.hasVolId()) {
                                volid = c.getVolId();
                            }

                            // Updates for the container are appended to cInfoList and spTableKeys
                            // and written later in a batch; a false return means the message must
                            // be resent.
                            processCid = processStaleContainer(containerId, volid, spid, c.getClean(), fs, cInfoList, spTableKeys);
                        }

                        // Unlocked or unhandled messages are grouped by storage pool so they can
                        // be returned in the same shape as the request.
                        if (!processCid) {
                            if (skippedMsgs == null) {
                                skippedMsgs = new Hashtable<String, List<CLDBProto.FileServerStaleMsg>>();
                            }
                            List<CLDBProto.FileServerStaleMsg> msgs = skippedMsgs.get(spid);
                            if (msgs == null) {
                                msgs = new ArrayList<CLDBProto.FileServerStaleMsg>();
                                skippedMsgs.put(spid, msgs);
                            }
                            msgs.add(c);
                        } else if (isKvStoreContainer(containerId)) {
                            try {
                                // Container 1 is performance crtical
                                // Skip buffering, for container 1
                                getContainerUpdater().batchUpdateContainerInfoAndQueueWorkUnits(cInfoList, spTableKeys, null, logMsg, true);
                            } finally {
                                cInfoList.clear();
                                spTableKeys.clear();
                                // Unlocking here releases every container locked so far in the
                                // batch, not only the kvstore cid, because all their updates were
                                // just written.
                                unlockCids(lockedCids);
                            }

                            if (isLocalFs) {
                                // Runs after the write, so the local CLDB records that it now
                                // awaits the kvstore container's role response.
                                cldbServer.getDiag().setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_CID1_ROLE_RESPONSE);
                            }
                        } else {
                            // batch updates to CLDB
                            int nKvOps = cInfoList.size() + spTableKeys.size();
                            // A batch is written once container-info updates plus table keys reach
                            // 20; for example 12 infos and 8 keys trigger a write, 12 and 7 do
                            // not.
                            if (nKvOps >= 20) {
                                try {
                                    // While messages remain unvisited or a later list will flush,
                                    // the write is told to skip flushing; the last write with
                                    // flushing on clears needsLogFlush so processAcrInternal does
                                    // not flush again.
                                    boolean moreCids = (numContainers > numProcessed);
                                    getContainerUpdater().batchUpdateContainerInfoAndQueueWorkUnits(cInfoList, spTableKeys, null, logMsg, (skipLogFlush || moreCids));
                                    acrStatus.setDidIO(true);
                                    if (!moreCids && !skipLogFlush)
                                        acrStatus.setNeedsLogFlush(false);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    // The failure is wrapped and rethrown from the finally block
                                    // after the locks are released; the outer catch sees exp
                                    // already set and does not wrap it a second time.
                                    exp = new Exception(e1);
                                } finally {
                                    cInfoList.clear();
                                    spTableKeys.clear();
                                    unlockCids(lockedCids);
                                    if (exp != null)
                                        throw exp;
                                }
                            }
                        }
                    }
                } // finished processing containers from this table
            } catch (Exception e) {
                // Wraps exceptions from tryLock or processStaleContainer that were not already
                // captured.
                if (exp == null) {
                    e.printStackTrace();
                    exp = new Exception(e);
                }
            } finally {
                // On failure the locks are released and the exception propagates, so the remaining
                // buffered updates and later buckets are dropped.
                if (exp != null) {
                    unlockCids(lockedCids);
                    throw exp;
                }

                try {
                    // Writes whatever is left for this bucket, using the same flush rule as the
                    // in-loop batches, and always releases the bucket's locks afterwards.
                    if (!cInfoList.isEmpty()) {
                        boolean moreCids = (numContainers > numProcessed);
                        getContainerUpdater().batchUpdateContainerInfoAndQueueWorkUnits(cInfoList, spTableKeys, null, logMsg, (skipLogFlush || moreCids));
                        acrStatus.setDidIO(true);
                        if (!moreCids && !skipLogFlush)
                            acrStatus.setNeedsLogFlush(false);
                    }
                } catch (Exception e) {
                    if (exp == null) {
                        e.printStackTrace();
                        exp = new Exception(e);
                    }
                } finally {
                    cInfoList.clear();
                    spTableKeys.clear();
                    unlockCids(lockedCids);
                    if (exp != null)
                        throw exp;
                }
            }

            // Clearing the mark lets the ring search below end when no other bucket is marked.
            tablesToProcess[curTable] = false;

            // Select the next table
            int nextTable = (curTable + 1) % maxTables;
            // Stops at the first marked bucket, or at curTable after a full circle; curTable is
            // now unmarked, so the do-while then exits.
            while (nextTable != curTable && !tablesToProcess[nextTable])
                nextTable = (nextTable + 1) % maxTables;

            curTable = nextTable;
        } while (tablesToProcess[curTable]);

        // Storage pools with no skipped messages are left out of the returned list.
        if (skippedMsgs != null) {
            skippedList = new ArrayList<CLDBProto.FileServerStaleContainersOnStoragePool>();
            for (String spid : skippedMsgs.keySet()) {
                List<CLDBProto.FileServerStaleMsg> msgs = skippedMsgs.get(spid);
                if (msgs != null && msgs.size() > 0) {
                    CLDBProto.FileServerStaleContainersOnStoragePool.Builder b = CLDBProto.FileServerStaleContainersOnStoragePool.newBuilder();
                    b.setSpId(spid);
                    b.addAllStaleContainers(msgs);
                    skippedList.add(b.build());
                }
            }
        }
        return skippedList;
    }

    /*
     * Method to process a stale cid from ACR
     */
    private boolean processStaleContainer(int containerId, int volId, String spid, boolean isClean, FileServer fs, List<MutableContainerInfo> cInfoList, List<String> spTableKeys) {
        // Returns true when the message needs no resend, whether it was handled, ignored or its
        // container deleted, and false when the fileserver must report it again.
        long fileServerId = fs.getFileServerId();

        // Snapshot containers are ignored but reported as handled, so the fileserver does not
        // resend them.
        if (!Containers.isRWContainer(containerId)) {
            LOG.warn("Container {} in stale cid list is Snapcid. Ignoring cid", containerId);
            return true;
        }

        // A CLDB not in master read-write mode handles only the kvstore container and skips all
        // others.
        if (!isKvStoreContainer(containerId) && !conf.isMasterReadWrite()) {
            // No-op if slave & non-kvstore container
            return false;
        }

        // No stored info for the kvstore container shuts down the CLDB; any other unknown
        // container is deleted from the reporting storage pool.
        CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
        if (cInfo == null) {
            if (isKvStoreContainer(containerId)) {
                cldbServer.getCLDB().shutdown("Unable to fetch cid 1 ContainerInfo", null);
            } else {
                // Container is not known to this CLDB
                containers.deleteUnknownContainer(containerId, volId, spid, fileServerId, true, "Unknown container in ACR");
            }

            return true;
        }
        // Containers with an EC group id use the EC processor and all others use the default one;
        // every branch below calls the chosen processor.
        StaleContainerProcessor processor = (cInfo.hasEcCgId()) ? ecStaleContainerProcessor : defaultStaleContainerProcessor;

        // On a volume-id mismatch, containers other than the kvstore container are deleted and
        // processing stops; the kvstore container only logs the warning and continues.
        if (volId != 0 && volId != cInfo.getVolumeId()) {
            LOG.warn("[VolumeId mismatch. asking fs to delete container] reported by fs: {} cInfo value: {} spId: {} fs: {}", volId, cInfo.getVolumeId(), spid, Util.printIPAddresses(fs
                    .getServer()));

            if (!isKvStoreContainer(containerId)) {
                containers.deleteUnknownContainer(containerId, volId, spid, fileServerId, true, "Volume id does not match");

                return true;
            }
        }

        // Queued work units and replica-chain commands for this container on this storage pool are
        // dropped before a new role is decided.
        CLDBProto.FileServerCommand pendingCommand = cntrCmdsQueue.getFileServerContainerWorkUnit(spid, containerId);
        if (pendingCommand != null) {
            cntrCmdsQueue.clearFileServerContainerWorkUnit(spid, containerId);
        }
        cntrCmdsQueue.removeReplicaChainCommands(spid, containerId);

        // Changes are made to a mutable copy; the processors add it to cInfoList for the batch
        // write.
        MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);

        // Check if the file server is in the unused servers array for this containerId
        int unUsedServerIndex = mCInfo.getIndexInUnUsedServers(spid, fs.getServer().getServerId());
        // -1 means the server is not listed among the unused servers; other values are indexes
        // into that list.
        if (unUsedServerIndex != -1) {
            return processor.processUnusedReplica(containerId, spid, mCInfo, unUsedServerIndex, fs.getServer(), cInfoList);
        }

        // Don't ask the fileserver to clean (wipe) the container if a force master
        // is pending for it or if it is the only copy at the highest epoch
        boolean ifClean = true;
        // Starts as true and is cleared when a force master is pending or this is the only copy at
        // the highest epoch, so the replica is not wiped.
        ForceMasterForContainerValue fmContainerValue = forceMasterForContainerMap.get(containerId);

        if ((fmContainerValue != null) && fmContainerValue.isForceMaster()) {
            ifClean = false;
        }

        if (mCInfo.getNumCopiesAtHighestEpoch(true, false, false) == 1) {
            ifClean = false;
        }

        // A storage pool that earlier reported data loss for this container is skipped only when
        // ifClean is still true, so the fileserver resends until the scheduled force-master task
        // has run.
        if ((fmContainerValue != null && fmContainerValue.DidStoragePoolLoseData(spid)) && ifClean) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(
                        "FileServer {} previously reported that it lost data for container {} on StoragePool {}. The scheduled task did not kick in, hence not asking the node to become master again.",
                        Util.printIPAddresses(fs.getServer()), containerId, spid);
            }
            return false;
        }

        // Get the desired replication to note any under-replicated container
        CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(mCInfo.getVolumeId());
        // Stays 0, and isMirrorVol false, when the volume properties cannot be found.
        int desiredRepl = 0;
        boolean isMirrorVol = false;
        if (volProps != null) {
            isMirrorVol = volProps.getIsMirrorVol();
            desiredRepl = volumeMap.getNumReplForContainer(cInfo, volProps);
        }

        MutableServer mutableServer = null;
        // A server found in both lists is treated as inactive, because the inactive index is
        // checked first.
        int inactiveServerIndex = mCInfo.getIndexInInactiveServers(spid, fs.getServer().getServerId());
        int activeServerIndex = mCInfo.getIndexInServers(spid, fs.getServer().getServerId());

        if (inactiveServerIndex != -1) {
            mutableServer = mCInfo.getInactiveServers().get(inactiveServerIndex);
        } else if (activeServerIndex != -1) {
            mutableServer = mCInfo.getServers().get(activeServerIndex);
        }
        if (mutableServer == null) {
            // The fileserver appears in neither the active nor the inactive list of this
            // container.
            return processor.processUnknownReplica(containerId, spid, cInfo, mCInfo, desiredRepl, fs, volProps, spTableKeys, cInfoList);
        }

        // The become-master command uses the clean flag computed above and is handed to each
        // branch that may ask the fileserver to take a role.
        CLDBProto.FSMasterForContainer.Builder bmCommand = ContainerUtils.makeFSMasterForContainer(false, cInfo.getType(), ifClean);
        // From this point, mutableServer != null
        if (mCInfo.getReplType() == Common.ContainerReplType.STAR) {
            // STAR replication is decided before the master check and the active/inactive split.
            return processor.processStarReplicatedContainer(mCInfo, fs, spid, desiredRepl, isClean, isMirrorVol, bmCommand, cInfoList, spTableKeys);
        }

        if (mCInfo.getMaster() == null) {
            // With no master recorded, the reporting replica's index in either list is passed on.
            return processor.processMissingMaster(containerId, spid, fs, cInfo, mCInfo, bmCommand, mutableServer, isClean, activeServerIndex, inactiveServerIndex, cInfoList);
        }

        // The fileserver is in the set of inactive servers for this container
        if (inactiveServerIndex != -1) {
            // At this point the master exists and the replica is inactive.
            return processor.processInActiveReplica(containerId, spid, fs, inactiveServerIndex, mCInfo, mutableServer, cInfoList);
        }

        // okay, it is in the active server list

        mutableServer = mCInfo.getServers().get(activeServerIndex);

        // A replica that is still resyncing is handled before any master comparison.
        if (mutableServer.getResync()) {
            return processor.processResyncingReplica(containerId, spid, fs, mCInfo, activeServerIndex, cInfoList);
        }

        // The master check is by server id only, so the storage pool id of the master is not
        // compared here.
        if (mCInfo.getMaster().getServerId() != fs.getServer().getServerId()) {
            return processor.processActiveReplica(containerId, spid, fs, mCInfo, mutableServer, activeServerIndex, cInfoList);
        }

        if (mCInfo.getMaster().getServerId() == fs.getServer().getServerId()) {
            return processor.processMasterReplica(containerId, spid, desiredRepl, fs, mCInfo, mutableServer, activeServerIndex, isClean, bmCommand, isMirrorVol, cInfoList);
        }

        return true;
    }

    /*
     * Method to issue a database flush
     */
    private int doLogFlush() {
        // Writes logFlushParams only in master read-write mode and returns 0 otherwise;
        // processAcrInternal ignores the returned status.
        int status = 0;

        if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
            status = tableStore.updateConfig(logFlushParams);
        }
        return status;
    }

    /*
     * Method to unlock a list of Cids
     */
    private void unlockCids(Set<Integer> cids) {
        // Each cid is removed from the set before it is unlocked, so the set ends empty and a
        // second call in a nested finally block unlocks nothing twice.
        Iterator<Integer> cIter = cids.iterator();
        while (cIter.hasNext()) {
            Integer cid = cIter.next();
            cIter.remove();
            unlockContainer(cid.intValue());
        }
    }

    private ContainerUpdater getContainerUpdater() {
        return ContainerUpdater.getInstance();
    }

    /**
     * Reads the configured kvstore cid on every call instead of caching it.
     */
    private static boolean isKvStoreContainer(int containerId) {
        // Container '1'
        return (containerId == CLDBConfigurationHolder.getInstance().getKvStoreCID());
    }

    /*
     * Adds the force master value for a containerId. Returns the previous value for the containerId, or null if there was none
     */
    public ForceMasterForContainerValue addForceMasterTask(int containerId, ForceMasterForContainerValue val) {
        // Replaces any existing entry for the same container without cancelling that entry's
        // scheduled task.
        return forceMasterForContainerMap.put(containerId, val);
    }

    public ForceMasterForContainerValue getForceMasterTask(int containerId) {
        return forceMasterForContainerMap.get(containerId);
    }

    /*
     * removes a containerId from the force master for container task hash. It also cancels the task and then removes it out.
     */
    public ForceMasterForContainerValue removeForceMasterTask(int containerId) {
        // The entry's scheduled task is cancelled, with interruption, and its thread flag cleared
        // before the entry leaves the map.
        ForceMasterForContainerValue fmContainer = getForceMasterTask(containerId);
        if (fmContainer == null) {
            return null;
        }

        fmContainer.cancelForceMasterScheduledTask();
        fmContainer.setThreadExists(false);
        return forceMasterForContainerMap.remove(containerId);
    }

    /**
     * Per-container force-master state: whether a task thread is active, whether a force master is
     * pending, and which storage pools reported data loss.
     */
    static class ForceMasterForContainerValue {
        private boolean threadExists;
        private boolean forceMaster;
        private List<String> spsLostData;
        private ScheduledFuture forceMasterFutureTask;

        ForceMasterForContainerValue() {
            // A new value starts with its thread flag set and no force master pending.
            this.setThreadExists(true);
            this.forceMaster = false;
            this.spsLostData = new ArrayList<String>();
            this.forceMasterFutureTask = null;
        }

        boolean DidStoragePoolLoseData(String spid) {
            return spsLostData.contains(spid);
        }

        /**
         * Adding a storage pool that is already listed has no effect, so each pool appears once.
         */
        void StoragePoolLostData(String spid) {
            if (!spsLostData.contains(spid)) {
                spsLostData.add(spid);
            }
        }

        public boolean isThreadExists() {
            return threadExists;
        }

        public void setThreadExists(boolean threadExists) {
            this.threadExists = threadExists;
        }

        public boolean isForceMaster() {
            return forceMaster;
        }

        public void setForceMaster(boolean forceMaster) {
            this.forceMaster = forceMaster;
        }

        public void setForceMasterScheduledTask(ScheduledFuture task) {
            forceMasterFutureTask = task;
        }

        public void cancelForceMasterScheduledTask() {
            if (forceMasterFutureTask != null) {
                forceMasterFutureTask.cancel(true);
            }
        }

        /**
         * Reports whether the scheduled task has finished; it calls the future directly, so a task
         * must have been set first.
         */
        public boolean isDone() {
            return forceMasterFutureTask.isDone();
        }
    }

    /**
     * Returns the cached reply when the same fileserver instance resends the same request number,
     * so a retried report is not applied twice.
     */
    public CLDBProto.FileServerActiveContainerReportResponse processAcr(FileServer fs, CLDBProto.FileServerActiveContainerReportRequest req) throws Exception {
        CLDBProto.FileServerActiveContainerReportResponse resp = null;

        if (req.hasMfsUniq() && acrTimeoutEnabled) {
            resp = fs.getAcrResp(req.getRequestNum(), req.getMfsUniq());
            if (resp != null) {
                return resp;
            }
        }

        StopWatch stopWatch = null;

        // Timing is optional and only raises the recorded maximum, logging each new highest value.
        if (conf.recordContainerReportProcessingTime()) {
            stopWatch = new StopWatch();
            stopWatch.start();
        }

        try {
            resp = processAcrInternal(fs, req);
        } catch (Exception e) {
            // Exceptions propagate unchanged; no reply is cached and no stats are recorded for a
            // failed report.
            throw e;
        } finally {
            if (stopWatch != null) {
                stopWatch.stop();
                if (stopWatch.getTime() > metrics.maxAcrProcessingTime.get()) {
                    metrics.maxAcrProcessingTime.set(stopWatch.getTime());
                    LOG.info("[recorded current highest ACR processing time] {} msec", metrics.maxAcrProcessingTime.get());
                }
            }
        }

        // Counted from the request and the final reply, so statistics include a report answered
        // with the re-register status.
        updateAcrReqStats(req, resp);

        if (req.hasMfsUniq() && acrTimeoutEnabled) {
            // Stored after the stats so later resends of this request number get the same reply
            // from the cache.
            fs.setAcrResp(resp, req.getRequestNum(), req.getMfsUniq());
        }

        return resp;
    }

    /**
     * Each metric is incremented by the total number of containers across all storage pools in its
     * list; for example, two pools reporting 3 and 4 stale containers add 7 to acrStaleContainers.
     */
    private void updateAcrReqStats(CLDBProto.FileServerActiveContainerReportRequest req, CLDBProto.FileServerActiveContainerReportResponse resp) throws Exception {
        int count = 0;
        if (req.getMasterList().getSpContainersList().size() > 0) {
            for (CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool spList : req.getMasterList().getSpContainersList()) {
                count += spList.getBmContainersList().size();
            }
            metrics.acrMasterResponses.inc(count);
        }

        if (req.getStaleList().getSpContainersList().size() > 0) {
            count = 0;
            for (CLDBProto.FileServerStaleContainersOnStoragePool spContainer : req.getStaleList().getSpContainersList()) {
                count += spContainer.getStaleContainersList().size();
            }
            metrics.acrStaleContainers.inc(count);
        }

        if (req.getResynclist().getSpContainersList().size() > 0) {
            count = 0;
            for (CLDBProto.FileServerContainerResyncCompleteOnStoragePool spContainer : req.getResynclist().getSpContainersList()) {
                count += spContainer.getResyncContainersList().size();
            }
            metrics.acrResyncResponses.inc(count);
        }

        if (req.getReconnectList().getSpContainersList().size() > 0) {
            count = 0;
            for (CLDBProto.FileServerContainerReconnectCompleteOnStoragePool spContainer : req.getReconnectList().getSpContainersList()) {
                count += spContainer.getReconnectContainersList().size();
            }
            metrics.acrReconnectResponses.inc(count);
        }

        // Skipped counts come from the reply, so they cover only the stale, resync and master
        // lists that the handlers returned.
        if (resp.getSkippedStaleList().getSpContainersList().size() > 0) {
            count = 0;
            for (CLDBProto.FileServerStaleContainersOnStoragePool spContainer : resp.getSkippedStaleList().getSpContainersList()) {
                count += spContainer.getStaleContainersList().size();
            }
            metrics.acrSkippedStaleContainers.inc(count);
        }

        if (resp.getSkippedResyncList().getSpContainersList().size() > 0) {
            count = 0;
            for (CLDBProto.FileServerContainerResyncCompleteOnStoragePool spContainer : resp.getSkippedResyncList().getSpContainersList()) {
                count += spContainer.getResyncContainersList().size();
            }
            metrics.acrSkippedResyncContainers.inc(count);
        }

        if (resp.getSkippedMasterList().getSpContainersList().size() > 0) {
            count = 0;
            for (CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool spContainer : resp.getSkippedMasterList().getSpContainersList()) {
                count += spContainer.getBmContainersList().size();
            }
            metrics.acrSkippedMasterContainers.inc(count);
        }
    }
}
