/*
 * Applies the reconnect-complete reports that a file server sends for each storage pool, updating
 * each container's replica list. Reports are first grouped by the table hash of the container id
 * and by storage pool. The groups are then visited in circular order, starting from a group
 * derived from the reporting server's id. Each container is try-locked, and its report is turned
 * into replica-state changes by processReconnectCompletionReport. Changes are gathered into
 * batches and handed to the container updater, and locks are released after each batch. Reports
 * whose lock fails, or that cannot be handled in the current master mode, are returned to the
 * caller grouped by storage pool.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerReconnectInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand.FileServerWork;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerContainerReconnectCompleteOnStoragePool;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.proto.Common.ContainerReplType;
import com.galvitor.fs.proto.Common.Server;
import com.galvitor.fs.proto.Common.Server.ReplicaState;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReconnectHandler {
    private static final Logger LOG = LogManager.getLogger(ReconnectHandler.class);
    /**
     * Number of table buckets; Table.tableHash results index arrays of this size, so they must
     * stay below it.
     */
    private final int maxTables = 17;
    private final CLDBConfiguration conf;
    private final ActiveContainersMap containersMap;
    /**
     * Per-storage-pool command queue for file servers, used both to find the reconnect command
     * awaiting a reply and to queue follow-up commands.
     */
    private final ContainerCommandsQueue cntrCmdsQueue = ContainerCmdsQueue.getInstance();

    public ReconnectHandler() {
        conf = CLDBConfigurationHolder.getInstance();
        containersMap = ActiveContainersMap.getInstance();
    }

    /**
     * Created eagerly when the class loads, so the configuration and container-map singletons are
     * fetched at that point.
     */
    private static ReconnectHandler s_instance = new ReconnectHandler();

    public static ReconnectHandler getInstance() {
        return s_instance;
    }

    /**
     * Returns null when no report was skipped, otherwise the skipped reports rebuilt per storage
     * pool. acrStatus records that a batch was written, and its log-flush flag is cleared when the
     * last batch is written without skipLogFlush. Any failure is wrapped in an Exception and
     * thrown after the held locks are released; batches written earlier are not undone here.
     */
    public List<FileServerContainerReconnectCompleteOnStoragePool> processReconnectCompleteList(List<FileServerContainerReconnectCompleteOnStoragePool> spContainers, FileServer reportingFs,
                                                                                                boolean skipLogFlush, ACRStatus acrStatus) throws Exception {
        Hashtable<String, List<ContainerReconnectInfo>> skippedMsgs = new Hashtable<String, List<ContainerReconnectInfo>>();
        Exception exp = null;
        List<Hashtable<String, List<ContainerReconnectInfo>>> reconnectByTable = new ArrayList<Hashtable<String, List<ContainerReconnectInfo>>>(maxTables);
        String logMsg = null;
        if (LOG.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append(reportingFs.printable()).append(" reconnect response");
            logMsg = sb.toString();
        }
        boolean moreToProcess = true;
        // Marks which buckets hold at least one report; a bucket's flag is cleared once visited,
        // which is what ends the walk.
        boolean[] tablesToProcess = new boolean[maxTables];
        for (int i = 0; i < maxTables; i++) {
            tablesToProcess[i] = false;
            reconnectByTable.add(new Hashtable<String, List<ContainerReconnectInfo>>());
        }

        // Total reports across all pools; compared with numProcessed to tell whether the current
        // batch is the last.
        int numContainers = 0;

        for (FileServerContainerReconnectCompleteOnStoragePool spContainer : spContainers) {
            String spid = spContainer.getSpId();
            numContainers += spContainer.getReconnectContainersList().size();
            for (ContainerReconnectInfo reconnect : spContainer.getReconnectContainersList()) {
                // Group by the container's table hash, then by storage pool id, keeping each
                // pool's reports in arrival order.
                int tableId = Table.tableHash(reconnect.getCid());
                tablesToProcess[tableId] = true;
                Hashtable<String, List<ContainerReconnectInfo>> reconnectBySp = reconnectByTable.get(tableId);
                List<ContainerReconnectInfo> tmp = reconnectBySp.get(spid);
                if (tmp == null) {
                    tmp = new ArrayList<ContainerReconnectInfo>();
                    reconnectBySp.put(spid, tmp);
                }
                tmp.add(reconnect);
            }
        }

        // Start from the bucket hashed from the low 32 bits of the server id. The start bucket may
        // be empty; it is then visited with no work and the walk moves on. With no reports at all,
        // only that empty bucket is visited and null is returned.
        int curTable = Table.tableHash((int) (reportingFs.getFileServerId() & 0x00000000FFFFFFFFL));
        // Containers locked for the current batch; cleared, with their locks released, after each
        // batch write and at the end of each bucket.
        Set<Integer> lockedCids = new HashSet<Integer>();
        List<MutableContainerInfo> cInfoList = new ArrayList<MutableContainerInfo>();
        int numProcessed = 0;
        while (moreToProcess) {
            Hashtable<String, List<ContainerReconnectInfo>> reconnectBySp = reconnectByTable.get(curTable);
            cInfoList.clear();
            lockedCids.clear();
            try {
                Enumeration<String> e = reconnectBySp.keys();
                while (e.hasMoreElements()) {
                    String spid = e.nextElement();
                    for (ContainerReconnectInfo reconnect : reconnectBySp.get(spid)) {
                        int containerId = reconnect.getCid();

                        // If we cannot obtain the lock to process this container, we add it to the
                        // list of skipped reconnects returned to the caller.
                        boolean processCid = false;
                        // Counted before the lock attempt, so skipped reports also count toward
                        // numProcessed.
                        numProcessed++;
                        // A container reported twice in one batch is already in lockedCids, so its
                        // second report is skipped instead of being locked again. Once a batch
                        // write releases the lock, a later report for it can lock it anew.
                        if (!lockedCids.contains(containerId)) {
                            if (tryLockContainer(containerId)) {
                                processCid = true;
                                lockedCids.add(containerId);

                            }
                        }

                        // A false result means the report cannot be handled in the current mode;
                        // it joins the skipped list while its lock stays held until the batch
                        // ends.
                        if (processCid)
                            processCid = processReconnectCompletionReport(containerId, spid,
                                reconnect.getStatus(),
                                reconnect.getReconnectToServer(), reconnect.getReplaceNodeServer(),
                                reportingFs, cInfoList);

                        if (!processCid) {
                            List<ContainerReconnectInfo> skippedReconnects = skippedMsgs.get(spid);
                            if (skippedReconnects == null) {
                                skippedReconnects = new ArrayList<ContainerReconnectInfo>();
                                skippedMsgs.put(spid, skippedReconnects);
                            }
                            skippedReconnects.add(reconnect);

                        } else {
                            // Write in batches of 20 changed containers so locks are not held
                            // across a large report. Example: with 50 reports that each add a
                            // change, batches of 20 and 20 are written here and the last 10 in the
                            // finally below.
                            if (cInfoList.size() >= 20) {
                                try {
                                    // Passed as the skip-flush argument, true while reports remain
                                    // unvisited or when the caller asked to skip, so only the
                                    // final batch of an unskipped run flushes.
                                    boolean moreCids = (numContainers > numProcessed);
                                    getContainerUpdater().batchUpdateContainerInfoAndQueueWorkUnits(cInfoList, null, null, logMsg, skipLogFlush || moreCids);
                                    acrStatus.setDidIO(true);
                                    // we are done and skipLogFlush is false, turn off the flush flag
                                    if (!moreCids && !skipLogFlush)
                                        acrStatus.setNeedsLogFlush(false);
                                } catch (Throwable dre) {
                                    dre.printStackTrace();
                                    exp = new Exception(dre);
                                } finally {
                                    // The throw reaches the outer catch, which keeps this first
                                    // exception. The outer finally then releases the locks still
                                    // held and rethrows it.
                                    if (exp != null) {
                                        throw exp;
                                    }
                                    cInfoList.clear();
                                    unlockCids(lockedCids);
                                }

                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Only the first failure is kept; a failure rethrown from a batch write has
                // already set exp and is not wrapped again.
                if (exp == null) {
                    t.printStackTrace();
                    exp = new Exception(t);
                }
            } finally {
                try {
                    if (exp != null) {
                        throw exp;
                    }
                    // Write what remains of this bucket's batch before moving on, so no lock is
                    // held across buckets.
                    if (!cInfoList.isEmpty()) {
                        boolean moreCids = (numContainers > numProcessed);
                        getContainerUpdater().batchUpdateContainerInfoAndQueueWorkUnits(cInfoList, null, null, logMsg, skipLogFlush || moreCids);
                        acrStatus.setDidIO(true);
                        // we are done and skipLogFlush is false, turn off the flush flag
                        if (!moreCids && !skipLogFlush)
                            acrStatus.setNeedsLogFlush(false);
                    }
                } catch (Throwable t) {
                    if (exp == null) {
                        t.printStackTrace();
                        exp = new Exception(t);
                    }
                } finally {
                    cInfoList.clear();
                    unlockCids(lockedCids);
                    if (exp != null) {
                        throw exp;
                    }
                }
            }

            // Advance to the next flagged bucket in circular order. Example: starting at 5 with
            // only buckets 2 and 9 flagged, the walk visits 5, 9, then 2. From 2 the search wraps
            // back to 2, whose flag is now false, so the loop stops.
            tablesToProcess[curTable] = false;
            int nextTable = (curTable + 1) % maxTables;
            while ((nextTable != curTable) && !tablesToProcess[nextTable]) {
                nextTable = (nextTable + 1) % maxTables;
            }
            curTable = nextTable;
            moreToProcess = tablesToProcess[curTable];
        }

        return skippedMsgs.isEmpty() ? null : buildSkippedCidsBySp(skippedMsgs);
    }

    /**
     * Builds one message per storage pool that has skipped reports, in the hashtable's key order.
     */
    private List<FileServerContainerReconnectCompleteOnStoragePool> buildSkippedCidsBySp(Hashtable<String, List<ContainerReconnectInfo>> skippedMsgs) {
        List<FileServerContainerReconnectCompleteOnStoragePool> skippedList = new ArrayList<FileServerContainerReconnectCompleteOnStoragePool>();
        FileServerContainerReconnectCompleteOnStoragePool b;
        List<ContainerReconnectInfo> skippedReconnects;
        for (String spid : skippedMsgs.keySet()) {
            skippedReconnects = skippedMsgs.get(spid);
            if (skippedReconnects != null && skippedReconnects.size() > 0) {
                b = FileServerContainerReconnectCompleteOnStoragePool.newBuilder().setSpId(spid).addAllReconnectContainers(skippedReconnects).build();
                skippedList.add(b);
            }
        }
        return skippedList;
    }

    /**
     * Decides the replica-state change for one report and appends the changed container to
     * cInfoList; the caller must hold the container's lock. Returns false only when the master is
     * not read-write and the container is not the KvStore container. All other paths return true,
     * including reports that are ignored or answered with an invalid-container command.
     */
    private boolean processReconnectCompletionReport(int containerId, String spid, int status, Server reconnectedToServer, Server replaceNodeServer,
                                                     FileServer reportingFs, List<MutableContainerInfo> cInfoList) {
        Server reportingServer = reportingFs.getServer();
        LOG.debug("Processing reconnect complete report cid: {} sp: {} reportingFs: {}", containerId, spid, Util.printIPAddresses(reportingServer));
        // Snapshot containers are acknowledged without any change, so they are never returned as
        // skipped.
        if (!Containers.isRWContainer(containerId)) {
            LOG.warn("[reconnect complete report] ignoring snapshot container {}, spId: {}", containerId, spid);
            return true;
        }

        // while this CLDB is not in ReadWrite mode, the KvStore is the only container that we care about.
        if (!isKvStoreContainer(containerId) && !conf.isMasterReadWrite())
            return false;

        // An unknown container gets its pending command on this pool dropped and is reported back
        // to the file server as invalid.
        ContainerInfo cInfo = containersMap.containerLookup(containerId);
        if (cInfo == null) {
            cntrCmdsQueue.clearFileServerContainerWorkUnit(spid, containerId);

            cntrCmdsQueue.addFileServerWorkUnit(spid, ContainerUtils.makeFileServerCommandInValidContainer(containerId, spid));
            return true;
        }
        // State changes are recorded on this wrapper, which the caller writes in its next batch.
        MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);

        // -1 when the reporting server is not among the container's active replicas on this pool.
        int activeServerIndex = mCInfo.getIndexInServers(spid, reportingServer.getServerId());

        FileServerCommand pendingCommand = cntrCmdsQueue.getCommandAwaitingReply(spid, containerId);

        // With no reconnect command awaiting a reply, the report is unsolicited; if the reporting
        // replica is active, makeAllReplicasInactive is applied from its position.
        if (pendingCommand == null || pendingCommand.getWork() != FileServerWork.SERVER_RECONNECT) {
            // No reconnect is awaiting a reply for this container
            if (activeServerIndex != -1) {
                mCInfo.makeAllReplicasInactive(activeServerIndex);
                cInfoList.add(mCInfo);
            }
            return true;

        } else {
            // This is a reply to a container reconnect.
            // Remove the container from pending queue
            cntrCmdsQueue.clearFileServerContainerWorkUnit(spid, containerId);

            // A reporting server already listed as inactive gets no change.
            int inactiveServerIndex = mCInfo.getIndexInInactiveServers(spid, reportingServer.getServerId());
            if (inactiveServerIndex != -1) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("reporting fs {} is in inactive list for container {} on StoragePool {} "
                        + "Ignoring reconnect complete message", Util.printIPAddresses(reportingServer),
                        containerId, spid);
                }
                return true;
            }

            // The server is neither active nor inactive, so it is told its replica is invalid.
            if (activeServerIndex == -1) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServer {} is not in active server list for container {} on StoragePool {} "
                        + "Mark replica invalid", Util.printIPAddresses(reportingServer),
                        containerId, spid);
                }

                cntrCmdsQueue.addFileServerWorkUnit(spid, ContainerUtils
                    .makeFileServerCommandInValidContainer(containerId, spid));
                return true;
            }

            // For STAR replication, the whole list is made inactive from position 0 without
            // checking upstream.
            if (cInfo.getType() == ContainerReplType.STAR) {
                mCInfo.makeAllReplicasInactive(0);
                cInfoList.add(mCInfo);

                return true;
            }

            // At index 0 there is no upstream node it could have reconnected to, so the reconnect
            // is not confirmed.
            if (activeServerIndex == 0) {
                // Node is head of chain: mark all downstream replicas inactive.
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServer {} reported reconnect for container {} on StoragePool {} to node {} "
                        + "replacing node {} But is at head of chain. Marking all downstream nodes INVALID "
                        + "and clearing master", Util.printIPAddresses(reportingServer),
                        containerId, spid, Util.printIPAddresses(reconnectedToServer),
                        Util.printIPAddresses(replaceNodeServer));
                }
                mCInfo.makeAllReplicasInactive(0);
                cInfoList.add(mCInfo);
                return true;

            } else {
                // Check the upstream node.  If it does not match the reconnected-to server, invalidate
                // the chain from the reporting node down.
                Server upStreamServer = mCInfo.getServers().get(activeServerIndex - 1).getServer();
                MutableServer mFileServer = mCInfo.getServers().get(activeServerIndex);

                // The reconnect must name the replica directly before the reporter in the server
                // list, compared by server id.
                if (reconnectedToServer.getServerId() != upStreamServer.getServerId()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("FileServer {} reported reconnect complete for container {} on StoragePool {} "
                                + "to reconnect server {} but upstream node is {} Marking all downstream replicas invalid ",
                            Util.printIPAddresses(reportingServer), containerId,
                            spid, Util.printIPAddresses(reconnectedToServer),
                            Util.printIPAddresses(upStreamServer));
                    }
                    mCInfo.makeAllReplicasInactive(activeServerIndex);
                    cInfoList.add(mCInfo);
                    return true;
                }

                // Any non-zero status is treated as a failed reconnect.
                if (status != 0) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("FileServer {} reported reconnect failue for container {} on sp {}"
                            + "...Making all downstream replicas invalid", Util.printIPAddresses(reportingServer),
                            containerId, spid);
                    }
                    mCInfo.makeAllReplicasInactive(activeServerIndex);
                    cInfoList.add(mCInfo);
                    return true;
                } else {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(
                            "FileServer {} for container {} on StoragePool {} RECONNECT confirmed.",
                            Util.printIPAddresses(reportingServer), containerId, spid);
                    }

                    // The only path that marks a replica VALID: the upstream server matched and
                    // the status was zero.
                    mFileServer.setState(ReplicaState.VALID);
                    cInfoList.add(mCInfo);
                    return true;
                }
            }
        }
    }

    private void unlockContainer(int containerId) {
        containersMap.unlockContainer(containerId);
    }

    private boolean tryLockContainer(int containerId) {
        return containersMap.tryLockContainer(containerId);
    }

    /**
     * Each id is removed before it is unlocked, so the set ends empty and a later call cannot
     * unlock the same container twice.
     */
    private void unlockCids(Set<Integer> lockedCids) {
        Iterator<Integer> iter = lockedCids.iterator();
        while (iter.hasNext()) {
            Integer cid = iter.next();
            iter.remove();
            unlockContainer(cid);

        }
    }

    private ContainerUpdater getContainerUpdater() {
        return ContainerUpdater.getInstance();
    }

    /**
     * Compares against the KvStore container id read from configuration on each call.
     */
    private boolean isKvStoreContainer(int containerId) {
        return containerId == CLDBConfigurationHolder.getInstance().getKvStoreCID();
    }
}
