/*
 * Tracks and repairs the container replicas that file servers report on. Reports of missing,
 * repaired and lost-response containers on one storage pool become tasks on the data-management
 * pool. Each task batch-processes its containers through a ContainerInfoWorker subclass, which
 * appends changed MutableContainerInfo objects to a list. Corrupt-container reports, lost-replica
 * removal and forced mastership run on the caller's thread. Moving a replica holds BalancerLock
 * and then the per-container lock. It picks a destination through a placement policy, reserves a
 * resync source, creates the new replica and records the move in ContainerMoveTracker. init() must
 * run before anything else, because every collaborator field is null until then.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.threadpool.TimeStampedRunnableTask;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.balancers.BalancerContext;
import com.galvitor.fs.cldb.balancers.BalancerLock;
import com.galvitor.fs.cldb.balancers.ContainerMoveTracker;
import com.galvitor.fs.cldb.balancers.DiskBalancerContext;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.ec.ECPlacementPolicy;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.ContainerPlacementPolicy;
import com.galvitor.fs.cldb.topology.ContainerPlacementStatus;
import com.galvitor.fs.cldb.topology.DiskFullness;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.kvstore.KvStoreException;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContainerReplicasManager {

    public static final Logger LOG = LogManager.getLogger(ContainerReplicasManager.class);

    /**
     * Built eagerly at class load, so getInstance never returns null, but the instance's
     * collaborator fields stay null until init() runs.
     */
    private static ContainerReplicasManager s_instance = new ContainerReplicasManager();

    public static ContainerReplicasManager getInstance() {
        return s_instance;
    }
    /**
     * These fields point to the other CLDB singletons and are filled only by init(). Any method
     * that reads them before init has run throws NullPointerException.
     */
    private Table tableStore;
    private CLDBServer cldbServer;
    private ActiveContainersMap containersMap;
    private ActiveVolumeMap volumeMap;
    private Containers containers;
    private Topology topology;
    private ContainerCommandsQueue cntrCmdsQueue;

    /**
     * Both the repaired-container and lost-response workers check this cache first. While cid is
     * present there, they return false and change nothing for that container.
     */
    private final VerificationCache verificationCache = VerificationCache.getInstance();

    /**
     * Binds each collaborator from its own getInstance. It must be called once before any report
     * or move method is used.
     */
    void init() {
        this.tableStore = Table.getInstance();
        this.cldbServer = CLDBServerHolder.getInstance();
        this.containersMap = ActiveContainersMap.getInstance();
        this.volumeMap = ActiveVolumeMap.getInstance();
        this.containers = Containers.getInstance();
        this.topology = Topology.getInstance();
        this.cntrCmdsQueue = ContainerCmdsQueue.getInstance();
    }

    /**
     * Runs the missing-container batch on the data-management pool rather than on the calling
     * thread. An empty list returns at once and creates no task.
     */
    public void processMissingContainersOffline(Common.Server server, String spid, List<Common.ContainerIdentity> missingContainers) {
        if (missingContainers.isEmpty()) {
            return;
        }
        ProcessMissingContainersOffline task = new ProcessMissingContainersOffline(cldbServer, server, spid, missingContainers);
        cldbServer.getDataMgmtPool().execute(task);
    }

    /**
     * Same hand-off as for missing containers, but with repaired container ids and the
     * repaired-container worker. An empty list creates no task.
     */
    public void processRepairedContainersOffline(Common.Server server, String spid, List<Integer> repairedContainers) {
        if (repairedContainers.isEmpty()) {
            return;
        }
        ProcessRepairedContainersOffline task = new ProcessRepairedContainersOffline(cldbServer, server, spid, repairedContainers);
        cldbServer.getDataMgmtPool().execute(task);
    }

    /**
     * Queues a ProcessLostResponsesOffline task for the reported container ids. An empty list
     * returns without creating a task.
     */
    public void processLostResponseContainersOffline(Common.Server server, String spid, List<Integer> lostResponseContainers) {
        if (lostResponseContainers.isEmpty()) {
            return;
        }
        ProcessLostResponsesOffline task = new ProcessLostResponsesOffline(cldbServer, server, spid, lostResponseContainers);
        cldbServer.getDataMgmtPool().execute(task);
    }

    /**
     * Moves the replica on spid/fsid out of the inactive or active list and into the unused list,
     * then commits the change. Returns null for an unknown container and the unchanged info when
     * nothing moved. Otherwise it returns the info produced by
     * ContainerUpdater.updateContainerInfoAndQueueWorkUnits.
     */
    public CLDBProto.ContainerInfo containerRemoveLostReplica(int containerId, String spid, long fsid,
                                                              String logMsg, List<Common.IPAddress> srcIPs) {

        // The lock covers the lookup, the list change and the commit, so no other holder of this
        // container's lock can alter the info in between. The finally releases it on every return
        // path.
        containersMap.lockContainer(containerId);
        try {

            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
            if (cInfo == null) {
                return null;
            }
            List<MutableContainerInfo> cInfoList = new ArrayList<>();
            boolean removeSuccess = containerRemoveLostReplicaLocked(containerId, spid, fsid, srcIPs, cInfo, logMsg, cInfoList);
            if (!removeSuccess) {
                // Reached only when the replica is in none of the inactive, active or unused
                // lists. In that case the storage-pool/container table key for spid is deleted.
                LOG.info(" Removing lost replica is not required for container {} on StoragePool {}", containerId, spid);
                deleteStoragePoolContainerKey(containerId, spid, cInfo);
            }
            // The list stays empty both when the replica was absent and when it was already
            // unused. In both cases the current info is returned as it is.
            if (cInfoList.size() == 0) {
                return cInfo;
            }

            // containerRemoveLostReplicaLocked appends at most one entry, so index 0 is the only
            // candidate.
            MutableContainerInfo mCInfo = cInfoList.get(0);
            return getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);

        } finally {
            containersMap.unlockContainer(containerId);
        }
    }

    /**
     * Unlike the missing, repaired and lost-response paths, this runs the batch synchronously on
     * the caller's thread. Each id goes through ReReplicateCorruptContainer, which treats the copy
     * on spid as a lost replica. Exceptions propagate to the caller; a normal return always builds
     * status 0.
     */
    CLDBProto.ContainerCorruptResponse replicateCorruptedContainers(Common.Server server, List<Integer> containerIds, String spid)
            throws Exception {

        CLDBProto.ContainerCorruptResponse.Builder resp = CLDBProto.ContainerCorruptResponse.newBuilder()
                .setCreds(cldbServer.getCldbCreds());

        BatchUpdateContainers<Integer> fixCorruptContainers = new BatchUpdateContainers<>();
        ContainerInfoWorker<Integer> ciWorker = new ReReplicateCorruptContainer();
        // The server id is masked to its low 32 bits and cast to int. For example, 0x100000005
        // becomes 5, and a low half above 0x7FFFFFFF becomes a negative int.
        fixCorruptContainers.batchProcessContainers(server, (int)(server.getServerId() & 0xFFFFFFFFL), spid, containerIds,
                                                    ciWorker);
        return resp.setStatus(0).build();
    }

    /**
     * Makes the copy on spid the master of cid. This is allowed only when the container has no
     * active servers and that copy is in the inactive or unused list. Returns status 2 for an
     * unknown container, 22 for each rejected precondition, and 0 once the update is queued.
     */
    public CLDBProto.ContainerForceMasterResponse containerForceMaster(int cid, String spid, Common.IPAddress callerIp) {
        CLDBProto.ContainerForceMasterResponse.Builder resp = CLDBProto.ContainerForceMasterResponse.newBuilder();

        containersMap.lockContainer(cid);
        try {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
            if (cInfo == null) {
                return resp.setStatus(2).build();
            }
            // Any active server at all blocks the request, so an existing active replica chain is
            // never overridden by a forced master.
            if (cInfo.getAServersCount() != 0) {
                LOG.debug("ContainerForceMaster: CId: {} Active Servers present for container {}", cid, cid);
                return resp.setStatus(22).build();
            }

            FileServer fs = topology.getFileServerFromSpid(spid);
            if (fs == null) {
                LOG.debug("ContainerForceMaster: CId: {} Server corresponding to spid {} missing.", cid, spid);
                return resp.setStatus(22).build();
            }

            MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
            // With no active chain, the copy may sit in either list; a negative index from both
            // lookups means spid holds no copy.
            int inactiveServerIndex = mCInfo.getIndexInInactiveServers(spid, fs.getServerId());
            int unUsedServerIndex = mCInfo.getIndexInUnUsedServers(spid, fs.getServerId());
            if (inactiveServerIndex < 0 && unUsedServerIndex < 0) {
                LOG.error("ContainerForceMaster: Cid: {} container is not present on spid: {} {}", cid, spid,
                        Util.printContainerInfoWithServerId(cInfo, true));
                return resp.setStatus(22).build();
            }

            // The master record is the file server's registered server, stamped with the
            // container's latest epoch and the requested storage pool id.
            Common.Server s = Common.Server.newBuilder(fs.getServer())
                    .setEpoch(mCInfo.getLatestEpoch())
                    .setSpInfo(Common.StoragePoolInfo.newBuilder().setSpId(spid))
                    .build();
            MutableServer ms = new MutableServer(s, cid);
            // The info is flagged as force-mastered before ms is installed. The list that
            // forceNewMaster returns is not used here.
            mCInfo.setHasForcedMaster(true);
            mCInfo.forceNewMaster(ms);

            // The request text is only built when warn logging is enabled, so the string
            // concatenation is skipped otherwise.
            if (LOG.isWarnEnabled()) {
                mCInfo.setLogMsg("Request from " + Util.printIPAddress(callerIp) +
                                 " to forcibly make node " + fs.printable() + " master");
                mCInfo.setLogLevel(2);
            }
            // The updated info returned here is dropped; the caller receives only the status code.
            getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);

        } finally {
            containersMap.unlockContainer(cid);
        }
        return resp.setStatus(0).build();
    }

    private ContainerUpdater getContainerUpdater() {
        return ContainerUpdater.getInstance();
    }

    /**
     * Moves the active replica on fromServerId to a new location, optionally onto the file server
     * toServerId. Returns 2 if cid is unknown and 22 for a missing master, a bad destination or a
     * source that is not active. Otherwise the private overload's code is returned. Each failure
     * appends its reason to errMsg.
     */
    public int moveContainer(int cid, long fromServerId, Long toServerId,
                             StringBuilder errMsg) {

        CLDBProto.ContainerInfo cInfo = containers.containerLookup(cid);
        if (cInfo == null) {
            errMsg.append("CID: " + cid + " container does not exist");
            return 2;
        }

        // hasMServer is tested first because a protobuf getter on an unset message field returns a
        // default instance, not null.
        if (!cInfo.hasMServer() || (cInfo.getMServer() == null)) {
            errMsg.append("CID: " + cid + " no master for container");
            return 22;
        }

        // With toServerId null, destinationNode stays null, and the placement path later falls
        // back to the volume's own topology.
        String destinationNode = null;
        if (toServerId != null) {
            destinationNode = determineDestNode(toServerId, cInfo, errMsg);
            if (destinationNode == null) {
                return 22;
            }
        }

        // Only active replicas are searched, so a copy that is inactive or unused on fromServerId
        // is rejected. The loop has no break, so if several active entries match, the last one's
        // storage pool wins.
        StoragePool fromSp = null;
        for (Common.Server server : cInfo.getAServersList()) {
            if (server.getServerId() == fromServerId) {
                fromSp = topology.getStoragePool(server.getSpInfo().getSpId());
            }
        }
        if (fromSp == null) {
            errMsg.append("CID: " + cid + " fromServerId "
                    + fromServerId
                    + " is not part of replica chain.");
            return 22;
        }

        return moveContainer(cInfo, fromSp, destinationNode, errMsg);
    }

    /**
     * Returns the topology location of file server toServerId, or null after writing to errMsg.
     * Null comes back when the server is unknown or already holds an active replica of the
     * container. Only this location string is passed on as the destination topology.
     */
    private String determineDestNode(Long toServerId, CLDBProto.ContainerInfo cInfo,
                                     StringBuilder errMsg) {
        FileServer fs = Topology.getInstance().getFileServerFromId(toServerId);
        if (fs == null) {
            errMsg.append("CID: " + cInfo.getContainerId() + " toServerId " + toServerId
                    + " fileserver object doesn't exist");
            return null;
        }
        String destinationNode = fs.getLocation();

        for (Common.Server server : cInfo.getAServersList()) {
            // toServerId is unboxed for the comparison; the caller only calls this with a non-null
            // value.
            if (server.getServerId() == toServerId) {
                errMsg.append("CID: " + cInfo.getContainerId() + " toServerId " + toServerId
                        + " is already part of replica chain");
                return null;
            }
        }
        return destinationNode;
    }


    /**
     * Holds the global BalancerLock across the whole check, place and record sequence, so other
     * holders of that lock cannot interleave with it. On success it records the transit state in
     * ContainerMoveTracker and returns 0; every failure returns 22.
     */
    private int moveContainer(CLDBProto.ContainerInfo cInfo, StoragePool srcSp, String destinationNode,
                              StringBuilder errMsg) {
        int cid = cInfo.getContainerId();

        BalancerLock.getInstance().lock();
        try {
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
            if (volInfo == null) {
                String errStr = "CID: "
                        + cid
                        + " volume "
                        + cInfo.getVolumeId()
                        + " doesn't exist";

                LOG.info("MoveContainerFromSp {}", errStr);
                errMsg.append(errStr);
                return 22;
            }
            // ContainerMoveTracker writes its own reason into errMsg when it refuses. The
            // replica-count check just below fails without adding any message.
            if (!ContainerMoveTracker.getInstance().canMoveContainer(cInfo, volInfo, errMsg)) {
                return 22;
            }
            if (!volInfo.enoughActiveReplicasPresent(cInfo)) {
                return 22;
            }

            CLDBProto.ContainerSizeInfo csinfo = containersMap.containerSizeInfoLookup(cid);
            if (csinfo == null) {
                errMsg.append("CID: " + cid + " size info does not exist");
                return 22;
            }
            // The size given to the allocator and to the tracker is the actual size derived from
            // the size info record.
            int containerSize = Util.getContainerActualSize(csinfo);

            ContainerPlacementStatus containerMoveStatus = new ContainerPlacementStatus();
            // minLevel and maxLevel are null here, and the disk balancer's context is used as the
            // balancer context for this manual move.
            Common.Server[] servers =  moveContainer(cid, containerSize,
                                                     srcSp.getSpId(), null, null,
                                                     destinationNode, containerMoveStatus,
                                                     DiskBalancerContext.getInstance());
            // The placement status text is appended on success as well as on failure, so errMsg
            // also collects the allocator's notes.
            errMsg.append(containerMoveStatus.getMessage());
            // A null array means a check or a step in the public overload failed. A null first
            // element is treated the same way.
            if (servers == null || servers[0] == null) {
                String errStr = "CID: "
                        + cid
                        + " container move from fsid "
                        + srcSp.getFileServerId()
                        + " to fsid "
                        + destinationNode
                        + " failed";
                LOG.info("MoveContainerFromSp {}", errStr);
                errMsg.append("\n" + errStr);
                return 22;
            }

            Common.Server destServer = servers[0];
            Common.Server resyncSrcServer = servers[1];
            // The move is registered under cid with the container size, the source pool and file
            // server, the destination pool and server, and the resync source's server id.
            ContainerMoveTracker.getInstance().setTransitState(cid, containerSize,
                    srcSp.getSpId(), srcSp.getFileServerId(),
                    destServer.getSpInfo().getSpId(),
                    destServer.getServerId(), resyncSrcServer.getServerId());
        } finally {
            BalancerLock.getInstance().unlock();
        }
        return 0;
    }

    /*
     * Selects a destination server for the container from the passed in container.
     * The destination server is selected based on the passed in criteria. If source
     * could not be moved, returns null.
     * If destination could not be selected, returns null.
     * Returns an array of servers, first server being the selected destination server for
     * the new replica and second server being the source server for resync.
     * For STAR containers the resync server is the container master, otherwise it is
     * the last active replica of the container.
     * */

    public Common.Server[] moveContainer(int cid, int containerSize, String srcSpId, DiskFullness minLevel,
                                         DiskFullness maxLevel, String destTopology,
                                         ContainerPlacementStatus status,
                                         BalancerContext balancerContext) {
        // A null status is replaced by a local object, so later appendMsg calls need no null
        // checks. The caller then has no way to read those messages.
        if (status == null) {
            status = new ContainerPlacementStatus();
        }

        // kvstore containers, and any cid that Containers.isRWContainer rejects, are turned away
        // before the container lock is taken.
        if (ActiveContainersMap.isKvStoreContainer(cid)) {
            String errStr = "kvstore move not supported, Ignoring container move";
            LOG.debug("ContainerMoveFrom : {}", errStr);
            if (status != null) {
                status.appendMsg(errStr);
            }
            return null;
        }

        if (!Containers.isRWContainer(cid)) {
            String errStr = "snapshot move not supported, Ignoring container move";
            LOG.debug("ContainerMoveFrom : {}", errStr);
            status.appendMsg(errStr);
            return null;
        }

        // The lock is held through validation, destination choice, resync reservation, replica
        // creation and the update, and it is released on every return by the finally.
        containersMap.lockContainer(cid);
        try {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
            // getVolumeInfo also covers a null cInfo, so the dereferences that follow are reached
            // only with a valid container.
            VolumeInfoInMemory volInfo = getVolumeInfo(cid, cInfo, status);
            if (volInfo == null) {
                return null;
            }
            CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
            if (volProps == null ) {
                return null;
            }

            // An explicit destination location, for example one passed by the manual move path,
            // overrides the volume's topology.
            if (destTopology == null) {
                destTopology = Volumes.getVolumeTopology(volProps);
            }

            /* Lists for replica selection */
            List<Common.Server> excludeServers = new ArrayList<>();
            // For non-erasure-coded containers these lists are filled by populateExcludeLists. For
            // erasure-coded ones only currentLocations is filled, excludeServers stays empty and
            // srcSpServer stays null.
            List<Common.Server> currentLocations = new ArrayList<>();
            Common.Server srcSpServer = null;

            boolean isEcContainer = cInfo.hasEcCgId();
            if (isEcContainer) {
                /* If this is an erasure coded container, the current locations is the list of containers in the ECCG */
                ContainerGroupManager cgManager = ContainerGroupManager.getInstance();
                currentLocations.addAll(cgManager.getContainerGroupLocations(cInfo.getVolumeId(), cInfo.getEcCgId()));
            } else {
                /* For non erasure coded containers the current locations are the replicas not on the
                 * source storage pool, and the replicas on the source storage pool are excluded.
                 */
                populateExcludeLists(cInfo, srcSpId, currentLocations, excludeServers);
                // An empty exclude list means no active, inactive or unused entry lives on
                // srcSpId, so there is nothing to move off that pool.
                if (excludeServers.size() == 0) {
                    String errStr = "container " + cid + "not present on spid " + srcSpId +
                            containers.printContainerInfo(cInfo) +
                            " Ignoring container move";
                    LOG.debug("containerMoveFrom : {}", errStr);
                    status.appendMsg(errStr);
                    return null;
                }
                // Only the first entry found on the source pool is passed to the allocator as
                // srcSpServer.
                srcSpServer = excludeServers.get(0);
            }

            Common.Server destServer = null;
            ContainerPlacementPolicy allocator = null;
            try {
                /* Erasure coded containers are placed with the erasure code placement policy,
                 * all others with the regular container allocator.
                 */
                allocator = isEcContainer ? ECPlacementPolicy.getInstance()
                        : ContainerAllocator.getInstance().getContainerAllocator();

                destServer = allocator.selectReplicaForRerepl(cid,
                        containerSize,
                        volProps,
                        destTopology,
                        true,
                        true,
                        minLevel,
                        maxLevel,
                        balancerContext,
                        currentLocations,
                        excludeServers,
                        status, true, true,
                        srcSpServer);
            } catch (Exception e ) {
                // Any exception from the allocator is logged and treated the same as a failed
                // selection.
                LOG.warn("Unable to select replica using allocator {}",
                        allocator.getClass().getSimpleName(), e);
                destServer = null;
            }
            if (destServer == null) {
                String errStr = "Unable to select replica for " + containers.printContainerInfo(cInfo);
                LOG.debug(errStr);
                status.appendMsg(errStr);
                return null;
            }

            // The resync source is reserved only after a destination exists. If that reservation
            // fails, the in-transit entries for cid on the destination file server and pool are
            // cleared.
            Common.Server resyncSrc = determineResyncSrcServer(cInfo, status);
            if (resyncSrc == null) {
                clearDestServerTransitInfo(destServer, cid);
                return null;
            }

            // Reset pending work units of this container on the destination fileserver's storage pools
            List<String> spsOnDestFs = topology.getFileServerFromId(destServer.getServerId()).getStoragePools();
            // Pending work units for cid are reset on every storage pool of the destination file
            // server, not only on the pool that was chosen.
            cntrCmdsQueue.resetFileServerContainerWorkUnits(spsOnDestFs, cid);

            LOG.debug("Creating a new replica for cid: {} on Server: {} and SP: {}", cid,
                      Util.printOneIpAddress(destServer), destServer.getChosenSp());
            CLDBProto.ContainerInfo newCInfo  = null;
            try {
                // The destination is passed after Containers.setResyncState. The returned info has
                // the new replica as its last active server, which is what the success return
                // reads.
                newCInfo  = ContainerAllocator
                        .getInstance()
                        .createReplicas(cInfo, containers.setResyncState(destServer),
                                     volInfo.getFSVolumeProperties(),
                                     volInfo.getVolumeProperties());
            } catch (KvStoreException e) {
                LOG.error("KvStoreException while creating replicas on MFS", e);
                newCInfo = null;
            }
            // A null result, whether from createReplicas or from the KvStoreException branch,
            // releases both reservations and marks the status as retriable.
            if (newCInfo == null) {
                rollbackTransitCounters(cid, destServer, resyncSrc, status);
                return null;
            }

            // The update is built from both the new info and the previous cInfo before being
            // committed and queued.
            getContainerUpdater().updateContainerInfoAndQueueWorkUnits(new MutableContainerInfo(newCInfo, cInfo));
            return new Common.Server[] { newCInfo.getAServers(newCInfo.getAServersCount() - 1), resyncSrc };
        } finally {
            containersMap.unlockContainer(cid);
        }
    }

    /**
     * Decides whether the container may move at all. Returns null with a reason in status if the
     * info is missing or has no active servers or no master. It also returns null if the volume is
     * not in memory, the volume is local, or it holds more valid active replicas than required.
     * The last null case is fewer valid active replicas than active entries. Otherwise it returns
     * the volume info.
     */
    private VolumeInfoInMemory getVolumeInfo(int cid, CLDBProto.ContainerInfo cInfo, ContainerPlacementStatus status) {
        if (cInfo == null) {
            String errStr = "ContainerInfo for "
                    + cid + "not found, Ignoring container move";
            status.appendMsg(errStr);
            return null;
        }

        if (cInfo.getAServersCount() == 0) {
            String errStr = "Skipping moving container " +
                            cInfo.getContainerId() + " No active replicas";
            LOG.debug(errStr);
            status.appendMsg(errStr);
            return null;
        }

        if (cInfo.getMServer() == null) {
            String errStr = "Unable to find master for container" +
                    containers.printContainerInfo(cInfo) +
                    " Ignoring container move";
            LOG.debug(errStr);
            status.appendMsg(errStr);
            return null;
        }

        VolumeInfoInMemory volInfo =
                volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());

        if (volInfo == null) {
            String errStr = "Failed to fetch VolumeInfoInMemory for volId: " +
                    cInfo.getVolumeId() +
                    "Ignoring container move";
            LOG.debug(errStr);
            status.appendMsg(errStr);
            return null;
        }
        CLDBProto.VolumeProperties volProp = volInfo.getVolumeProperties();

        if (volProp.getLocalVolume()) {
            String errStr = "skipping container " +
                    cid + " , since it belongs to a local volume";
            LOG.debug(errStr);
            status.appendMsg(errStr);
            return null;
        }

        int validActiveReplicas = getNumValidActiveReplicas(cInfo);
        // For example, with 3 copies required and 4 valid active replicas the move is skipped.
        // With 3 active entries but only 2 of them valid, the next check reports a resync in
        // progress.
        if (validActiveReplicas > volumeMap.getNumReplForContainer(cInfo, volProp)) {
            String errStr = "container " +
                    cid + ", is already over-replicated. Skipping move";
            LOG.debug(errStr);
            status.appendMsg(errStr);
            return null;
        }

        if (validActiveReplicas < cInfo.getAServersCount()) {
            String errStr = "active resync in progress " +
                    containers.printContainerInfo(cInfo) +
                    " Ignoring container move";
            LOG.debug(errStr);
            status.appendMsg(errStr);
            return null;
        }

        return volInfo;

    }

    /**
     * Counts active entries that are not resyncing and sit at the container's latest epoch. For
     * example, epochs 7, 7 and 6 with latest epoch 7 and no resync give 2.
     */
    private int getNumValidActiveReplicas(CLDBProto.ContainerInfo cInfo) {
        int validActiveReplicas = 0;
        for(Common.Server server : cInfo.getAServersList()) {
            if (!server.getResync() && (server.getEpoch() == cInfo.getLatestEpoch())) {
                validActiveReplicas++;
            }
        }
        return validActiveReplicas;
    }

    /**
     * Sorts every active, inactive and unused entry by storage pool id, compared
     * case-insensitively. Entries on srcSpId go to excludeServers and all others to chosenServers.
     * Active entries are scanned first, so the caller's excludeServers.get(0) is an active entry
     * whenever one exists on that pool.
     */
    private void populateExcludeLists(CLDBProto.ContainerInfo cInfo, String srcSpId,
                                      List<Common.Server> chosenServers,
                                      List<Common.Server> excludeServers) {
        for(Common.Server server : cInfo.getAServersList()) {
            if (server.getSpInfo().getSpId().equalsIgnoreCase(srcSpId)) {
                excludeServers.add(server);
            } else {
                chosenServers.add(server);
            }
        }
        for(Common.Server server : cInfo.getIServersList()) {
            if (server.getSpInfo().getSpId().equalsIgnoreCase(srcSpId)) {
                excludeServers.add(server);
            } else {
                chosenServers.add(server);
            }
        }
        for(Common.Server server : cInfo.getUServersList()) {
            if (server.getSpInfo().getSpId().equalsIgnoreCase(srcSpId)) {
                excludeServers.add(server);
            } else {
                chosenServers.add(server);
            }
        }
    }

    /**
     * Undoes both reservations of a failed creation. It clears the destination's in-transit
     * entries and the resync source file server's outgoing entry for cid, then flags the status as
     * retriable.
     */
    private void rollbackTransitCounters(int cid, Common.Server destServer,
                                         Common.Server resyncSrc,
                                         ContainerPlacementStatus status) {
        String errStr = "Could not create replicas for container: " + cid;
        LOG.warn("ContainerMoveFrom: {}", errStr);
        clearDestServerTransitInfo(destServer, cid);
        FileServer resyncSrcFs = topology.getFileServerFromId(resyncSrc.getServerId());
        resyncSrcFs.clearOutTransitContainerInfo(cid);
        status.setErrorCode(ContainerPlacementStatus.ErrorCode.RetriableError);
        status.appendMsg(errStr);
    }

    /**
     * Each lookup is checked on its own, so a missing file server or pool only logs a warning and
     * the other one is still cleared.
     */
    private void clearDestServerTransitInfo(Common.Server destServer, Integer cid) {

        FileServer destFs = topology.getFileServerFromId(destServer.getServerId());
        if (destFs != null) {
            destFs.clearInTransitContainer(cid);
        } else {
            LOG.warn("unable to clear transit info in dest FS: {} for cid: {}",
                     destServer.getServerId(), cid);
        }

        StoragePool destSp = topology.getStoragePool(destServer.getChosenSp());
        if (destSp != null) {
            destSp.clearInTransitContainer(cid);
        } else {
            LOG.warn("unable to clear transit info in dest SP: {} for cid: {}",
                     destServer.getChosenSp(), cid);
        }
    }

    /*
     * Reserves a resync source for the new replica for this container.
     */

    private Common.Server determineResyncSrcServer(CLDBProto.ContainerInfo cInfo, ContainerPlacementStatus status) {
        Common.Server resyncSrc = null;
        // STAR containers resync from their master; every other type resyncs from the last active
        // server.
        if (cInfo.getType() == Common.ContainerReplType.STAR) {
            resyncSrc = cInfo.getMServer();
        } else {
               // The active list is non-empty here, because getVolumeInfo has already rejected a
               // container with no active servers.
               resyncSrc = cInfo.getAServers(cInfo.getAServersCount() - 1);
        }
        FileServer resyncSrcFs = topology.getFileServerFromId(resyncSrc.getServerId());
        if (resyncSrcFs == null) {
            if (status != null) {
                status.appendMsg("Resync source server not found");
            }
            return null;
        }
        if (!resyncSrcFs.isActive()) {
            String errStr = "Resync source " +
                    resyncSrcFs.printable() +
                    " is not active for container" +
                    cInfo.getContainerId() + " Ignoring container move";
            // Logging requires both info level and the file server's canLogFailureMsg. The status
            // message is appended either way.
            if (resyncSrcFs.canLogFailureMsg() && LOG.isInfoEnabled()) {
                LOG.info("ContainerMoveFrom : {}", errStr);
            }
            if (status != null) {
                status.appendMsg(errStr);
            }
            return null;
        }
        // This is the reservation step. On success the reservation stays in place until
        // rollbackTransitCounters or the move machinery releases it. On refusal the status is also
        // marked retriable, unlike the earlier failures.
        if (!resyncSrcFs.addContainerAsResyncSource(cInfo.getContainerId())) {
            String errStr = "Resync source " +
                    resyncSrcFs.printable() +
                    " cannot accept more resyncs for container" +
                    cInfo.getContainerId() + " Ignoring container move";

            if (resyncSrcFs.canLogFailureMsg() && LOG.isInfoEnabled()) {
                LOG.info("ContainerMoveFrom : {}", errStr);
            }
            if (status != null) {
                status.setErrorCode(ContainerPlacementStatus.ErrorCode.RetriableError);
                status.appendMsg(errStr);
            }
            return null;
        }

        return resyncSrc;
    }

    /**
     * Shared by the missing and corrupt workers. It treats the reported copy on spid as a lost
     * replica, using the reporting server's id and addresses. It never returns false, and an
     * unknown container also returns true.
     */
    private boolean reReplicateContainer(int cid, String spid, Common.Server server, String logMsg,
                                         List<MutableContainerInfo> cInfoList) {

        CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
        if (cInfo == null) {
            return true;
        }

        // A false result here means the copy is in no list, so its storage-pool table key is
        // deleted just as in containerRemoveLostReplica.
        boolean removeSuccess = containerRemoveLostReplicaLocked(cid, spid,
                            server.getServerId(), server.getIpsList(), cInfo, logMsg, cInfoList);
        if (!removeSuccess) {
            LOG.info(" Rereplicate is not required for container {} on StoragePool {} from Server: {}", cid,
                     spid, Util.printIPAddresses(server));
            deleteStoragePoolContainerKey(cid, spid, cInfo);
        }
        return true;
    }

    /**
     * Searches the inactive list first, then the active list, then the unused list. An inactive or
     * active hit is moved to unused and the MutableContainerInfo is appended to cInfoList. An
     * unused hit returns true and appends nothing, and no hit returns false. Nothing is committed
     * here; callers do that.
     */
    private boolean containerRemoveLostReplicaLocked(int containerId, String spid, long fsid,
                                                     List<Common.IPAddress> srcIPs, CLDBProto.ContainerInfo cInfo,
                                                     String logMsg, List<MutableContainerInfo> cInfoList) {
        MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
        mCInfo.setLogMsg(logMsg);

        int inActiveServerIndex = mCInfo.getIndexInInactiveServers(spid, fsid);
        if (inActiveServerIndex != -1) {
            LOG.debug("ContainerRemoveLostReplica Replica {} was in inactive list for container {} , Moving to unused",
                      Util.printIPAddresses(srcIPs), containerId);
            mCInfo.moveReplicaFromInActiveToUnUsed(inActiveServerIndex);
            cInfoList.add(mCInfo);
            return true;
        }
        int activeServerIndex = mCInfo.getIndexInServers(spid, fsid);
        if (activeServerIndex != -1) {
            LOG.debug("ContainerRemoveLostReplica Replica {} was in active list for container {} , Moving to unused",
                    Util.printIPAddresses(srcIPs), containerId);
            mCInfo.makeActiveReplicaUnused(activeServerIndex, true);
            cInfoList.add(mCInfo);
            return true;

        }
        // The unused lookup matches on spid only, while the inactive and active lookups also match
        // the server id.
        int unusedServerIndex = mCInfo.getIndexInUnUsedServers(spid);
        if (unusedServerIndex != -1 ) {
            LOG.debug("ContainerRemoveLostReplica Replica {} was already in unused list for container {}",
                      Util.printIPAddresses(srcIPs), containerId);
            return true;
        }
        LOG.debug("ContainerRemoveLostReplica Replica {} not in active or inactive list for container {} " +
                  "Ignoring removing replica request", Util.printIPAddresses(srcIPs), containerId);
        return false;
    }

    /**
     * Deletes a single storage-pool/container key, built from spid, cid and the container's volume
     * id. It does this through a batch update with an empty container-info list and null as the
     * second argument.
     */
    private void deleteStoragePoolContainerKey(int cid, String spid, CLDBProto.ContainerInfo cInfo) {
        String spTableKey = tableStore.getStoragePoolContainerKey(spid, cid, cInfo.getVolumeId());
        List<String> spTableKeys = new ArrayList<>();
        spTableKeys.add(spTableKey);
        tableStore.batchContainerUpdate(MemoryConstants.s_ContainerInfoEmptyList, null, spTableKeys, false);
    }

    /**
     * Worker for repaired-container reports. Each element is the container id itself, and
     * removeSpTableKeys is not touched.
     */
    private class ReReplicateRepairedContainer extends ContainerInfoWorker<Integer> {

        @Override
        public int getCid(Integer cid) {
            return cid;
        }

        @Override
        public boolean process(int cid, String spid, Integer obj, Common.Server server,
                               List<MutableContainerInfo> cInfoList, List<String> removeSpTableKeys) {

            return checkAndFixContainerState(server, spid, cid, cInfoList);

        }

        /*
         * Marks the reported repaired replica as fixed by fsck. If no copy of the container is at
         * the highest epoch, the repaired replica is forced to become master; otherwise the
         * replica is moved to the unused list.
         */

        private boolean checkAndFixContainerState(Common.Server server, String spid, int cid,
                                                  List<MutableContainerInfo> cInfoList) {

            // This is the only false return of the method. The container is left unchanged while
            // verification of it is still pending.
            if (verificationCache.isPresent(cid)) {
                LOG.debug("CheckContainerState during container report for  container: {} from FileServer {} Container "
                        + "still in progress. Ignoring processing container report for now", cid,
                        Util.printOneIpAddress(server));
                return false;
            }

            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
            if (cInfo == null) {
                LOG.debug("CheckContainerState during container report for container: {} Container not found." +
                        "replica. Queuing CONTAINER_DELETE for container {} to FileServer {}", cid, cid,
                        Util.printOneIpAddress(server));
                // No info exists, so the delete request passes volume id 0.
                containers.deleteUnknownContainer(cid, 0, spid, server.getServerId(), true,
                                          "Unknown repaired container");
                return true;
            }

            int volumeId = cInfo.getVolumeId();
            CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(volumeId);
            // Missing volume properties leave the container unchanged and still return true.
            if (volProps == null ) {
                return true;
            }

            //Replicas of volumes in global fsck are not marked as fixed by fsck
            if (volProps.getInGfsck()) {
                LOG.info("FileServer {} reported repaired container {}. Volume {} is in Global fsck,"
                         + " not marking this copy as fixed by fsck", Util.printOneIpAddress(server),
                         cid, volProps.getVolumeName());
                return true;
            }

            // All three indices are computed once; they also decide below which list the entry is
            // removed from.
            MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
            int unUsedServerIndex = mCInfo.getIndexInUnUsedServers(spid, server.getServerId());
            int inactiveServerIndex = mCInfo.getIndexInInactiveServers(spid, server.getServerId());
            int serverIndex = mCInfo.getIndexInServers(spid, server.getServerId());

            // The list that supplies the entry is chosen in the order unused, inactive, active.
            // That entry is the one marked fixed by fsck.
            MutableServer mServer = null;
            if (unUsedServerIndex >= 0) {
                mServer = mCInfo.getUnUsedServerAt(unUsedServerIndex);
            } else if (inactiveServerIndex >= 0) {
                mServer = mCInfo.getInactiveServerAt(inactiveServerIndex);
            } else if (serverIndex >= 0) {
                LOG.debug("CheckContainerState during container report for container: {} from server {}, " +
                        "neither in unused list nor in inactive list.", cid, Util.printOneIpAddress(server));
                mServer = mCInfo.getServerAt(serverIndex);
            }
            List<MutableServer> remServers = null;
            if (mServer == null) {
                containers.deleteUnknownContainer(cid, volumeId, spid, server.getServerId(), true,
                                          "Unknown repaired container");
                return true;
            }
            // The earlier flag is kept so that an unused entry already marked fixed can be skipped
            // below without queuing any update.
            boolean wasFixedByFsck = mServer.getFixedByFsck();
            mServer.setFixedByFsck(true);

            // Counted after marking the entry. Zero means no copy is at the highest epoch, so the
            // repaired copy is promoted to master.
            int nValidCopies =  mCInfo.getNumCopiesAtHighestEpoch(true, false, false);
            LOG.debug("CheckContainerState num of copies at highest epoch for container: {} is {}", cid, nValidCopies);
            if (nValidCopies == 0) {
                // The entry is taken out of whichever list holds it and forced as master. The
                // container is then flagged fixed by fsck while the master entry's own flag is
                // cleared.
                if (unUsedServerIndex >= 0) {
                    mServer = mCInfo.removeUnUsedServer(unUsedServerIndex);
                } else if (inactiveServerIndex >= 0) {
                    mServer = mCInfo.removeInactiveServer(inactiveServerIndex);
                } else if (serverIndex >= 0) {
                    mServer = mCInfo.removeActiveReplica(serverIndex);
                }
                // The servers that forceNewMaster returns are re-added at the end to the unused
                // list, each marked delete-after-replication.
                remServers = mCInfo.forceNewMaster(mServer);

                if (LOG.isWarnEnabled()) {
                    mCInfo.setLogMsg("no valid copies at highest epoch, forcing master of repaired container");
                    mCInfo.setLogLevel(2);
                }
                mCInfo.setFixedByFsck(true);
                mServer.setFixedByFsck(false);
            } else if (serverIndex >= 0) {
                if (LOG.isWarnEnabled()) {
                    mCInfo.setLogMsg("moving repaired container from active to unused");
                    mCInfo.setLogLevel(2);
                }
                mCInfo.makeActiveReplicaUnused(serverIndex, false);
            } else if (inactiveServerIndex >= 0) {
                if (LOG.isWarnEnabled()) {
                    mCInfo.setLogMsg("moving repaired container from inactive to unused");
                    mCInfo.setLogLevel(2);
                }
                mCInfo.makeInactiveReplicaUnused(inactiveServerIndex);
            } else {
                //If the container instance was already in unused server list,
                //and it was already marked as fixed by fsck then ignore this container
                if (wasFixedByFsck) {
                    // An unused entry that was newly flagged falls through and is committed. Only
                    // one that was already flagged returns here without an update.
                    return true;
                }
            }
            // Without displaced servers the modified info is queued as it is.
            if (remServers == null) {
                cInfoList.add(mCInfo);
                return true;
            }
            // For example, if forcing the repaired copy displaces two entries, both are added as
            // unused with delete-after-replication set, in one update.
            for(MutableServer r : remServers) {
                r.setDeleteAfterRepl(true);
                mCInfo.addToUnusedList(r, false);
            }
            cInfoList.add(mCInfo);
            return true;
        }
    }


    /**
     * Worker for lost-response reports. Only an active entry on spid for this server whose state
     * is not VALID is moved to the inactive list, and everything else is left alone. It returns
     * false only while cid is in the verification cache.
     */
    class FixLostResponseContainer extends ContainerInfoWorker<Integer> {
        @Override
        public int getCid(Integer cid) {
            return cid;
        }

        @Override
        public boolean process(int cid, String spid, Integer obj, Common.Server server,
                List<MutableContainerInfo> cInfoList,
                List<String> removeSpTableKeys) {

            return checkAndFixLostResponse(server, spid, cid, cInfoList);
        }

        private boolean checkAndFixLostResponse(Common.Server server, String spid, int cid,
                List<MutableContainerInfo> cInfoList) {

            if (verificationCache.isPresent(cid)) {
                LOG.debug(
                        "checkAndFixLostResponse during container report for  container: {} from FileServer {}  Container "
                                + "still in progress. Ignoring processing container report for now",
                        cid, Util.printOneIpAddress(server));
                return false;
            }

            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
            if (cInfo == null) {
                LOG.debug("checkAndFixLostResponse: during container report for container: {} Container not found. replica. ", 
                          cid);
                return true;
            }

            MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
            // Only the active list is searched, matching both spid and the reporting server's id.
            int aIndex = mCInfo.getIndexInServers(spid, server.getServerId());
            MutableServer mServer = null;
            if (aIndex != -1) {
                mServer = mCInfo.getServerAt(aIndex);
            }
            if (mServer == null) {
                LOG.debug("checkAndFixLostResponse during container report for container: {} from server {} is not in active server list",
                        cid, Util.printOneIpAddress(server));
                return true;
            }

            // Any state other than VALID means the awaited response never came, so the replica is
            // demoted to inactive in a single update.
            if (mServer.getState() != Common.Server.ReplicaState.VALID) {
                LOG.info(
                        "checkAndFixLostResponse:For Container ID:{} on server {} sp: {} Response of {} lost, Moving Server to inactive",
                        cid, Util.printIPAddresses(server), spid, Util.replicaStateToString(mServer.getState()));

                mCInfo.moveReplicaFromActiveToInactive(aIndex);
                cInfoList.add(mCInfo);
                return true;

            }
            LOG.info("checkAndFixLostResponse:For Container ID:{} on server {} sp: {} became VALID. Nothing to do ", cid,
                    Util.printIPAddresses(server), spid);

            return true;

        }
    }

    /**
     * Each element is a ContainerIdentity, so getCid takes the id from it. The log message is
     * built only when info logging is enabled and is null otherwise.
     */
    class ReReplicateMissingContainer extends ContainerInfoWorker<Common.ContainerIdentity> {

        @Override
        public int getCid(Common.ContainerIdentity c) {
            return c.getCid();
        }

        @Override
        public boolean process(int cid, String spid, Common.ContainerIdentity obj,
                               Common.Server server, List<MutableContainerInfo> cInfoList, List<String> removeSpTableKeys) {
            String logMsg = null;
            if (LOG.isInfoEnabled()) {
                logMsg = "Container missing on " + Containers.printOneIpAddress(server);
            }
            return reReplicateContainer(cid, spid, server, logMsg, cInfoList);
        }
    }

    /**
     * Uses the same lost-replica handling as missing containers, with a fixed message that is also
     * built only at info level.
     */
    class ReReplicateCorruptContainer extends ContainerInfoWorker<Integer> {

        @Override
        public int getCid(Integer cid) {
            return cid;
        }

        @Override
        public boolean process(int cid, String spid, Integer obj,
                               Common.Server server, List<MutableContainerInfo> cInfoList,
                               List<String> removeSpTableKeys)  {
            String logMsg = null;
            if (LOG.isInfoEnabled()) {
                logMsg = "Rereplicate corrupt container";
            }
            return reReplicateContainer(cid, spid, server, logMsg, cInfoList);
        }
    }

    /**
     * Queued by processRepairedContainersOffline. arrTime records the construction time in
     * milliseconds since the epoch, and arrTime() returns it.
     */
    class ProcessRepairedContainersOffline implements TimeStampedRunnableTask {
        private CLDBServer cldbServer;
        private List<Integer> repairedContainers;
        private String spid;
        private Common.Server server;
        private long arrTime;

        ProcessRepairedContainersOffline(CLDBServer cldbServer, Common.Server server,
                                         String spid, List<Integer> clist) {
            this.cldbServer = cldbServer;
            this.repairedContainers = clist;
            this.spid = spid;
            this.server = server;
            this.arrTime = System.currentTimeMillis();
        }

        public long arrTime() {
            return this.arrTime;
        }

        @Override
        public void run() {
            try {
                // Tags the running thread with the task type for the whole batch. The finally
                // removes the tag even after an exception, so a pooled thread does not keep it.
                CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.RepairContainer);
                batchProcessRepairedContainers(server, spid, repairedContainers);
            } catch (Exception e) {
                // Any exception from the batch prints its trace to standard output and then shuts
                // down the CLDB.
                e.printStackTrace(System.out);
                cldbServer.getCLDB().shutdown("Exception while procesing repaired containers", e);
            } finally {
                cldbServer.removeLocalhostCaller();
            }
        }
        private void batchProcessRepairedContainers(Common.Server server, String spid,
                                                    List<Integer> repairedContainers) throws Exception {
            BatchUpdateContainers<Integer> fixRepairedContainers = new BatchUpdateContainers<>();
            // Same low-32-bit server id conversion as in replicateCorruptedContainers.
            fixRepairedContainers.batchProcessContainers(server, (int)(server.getServerId() & 0xFFFFFFFFL), spid,
                                                         repairedContainers, new ReReplicateRepairedContainer());
        }
    }

    /**
     * Queued by processLostResponseContainersOffline; it runs FixLostResponseContainer over the
     * ids under the LostResponse thread tag.
     */
    class ProcessLostResponsesOffline implements TimeStampedRunnableTask {
        private CLDBServer cldbServer;
        private List<Integer> lostResponseContainers;
        private String spid;
        private Common.Server server;
        private long arrTime;

        ProcessLostResponsesOffline(CLDBServer cldbServer, Common.Server server,
                                    String spid, List<Integer> clist) {
            this.cldbServer = cldbServer;
            this.lostResponseContainers = clist;
            this.spid = spid;
            this.server = server;
            this.arrTime = System.currentTimeMillis();
        }

        public long arrTime() {
            return this.arrTime;
        }

        @Override
        public void run() {
            try {
                // As in the repaired task, an exception shuts down the CLDB, and the tag is always
                // removed in the finally.
                CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.LostResponse);
                batchProcessLostResponses(server, spid, lostResponseContainers);
            } catch (Exception e) {
                e.printStackTrace(System.out);
                cldbServer.getCLDB().shutdown("Exception while procesing lost responses of containers", e);
            } finally {
                cldbServer.removeLocalhostCaller();
            }
        }

        private void batchProcessLostResponses(Common.Server server, String spid,
                                               List<Integer> lostResponseContainers) throws Exception {
            BatchUpdateContainers<Integer> fixLostResponses =  new BatchUpdateContainers<>();
            fixLostResponses.batchProcessContainers(server, (int)(server.getServerId() & 0xFFFFFFFFL),
                    spid, lostResponseContainers, new FixLostResponseContainer());
        }
    }

    /**
     * Queued by processMissingContainersOffline; it runs ReReplicateMissingContainer over each
     * reported ContainerIdentity under the MissingContainer thread tag.
     */
    class ProcessMissingContainersOffline implements TimeStampedRunnableTask {
        private CLDBServer cldbServer;
        private List<Common.ContainerIdentity> missingContainers;
        private String spid;
        private Common.Server server;
        private long arrTime;

        ProcessMissingContainersOffline(CLDBServer cldbServer, Common.Server server, String spid,
                                        List<Common.ContainerIdentity> clist) {
            this.cldbServer = cldbServer;
            this.missingContainers = clist;
            this.spid = spid;
            this.server = server;
            this.arrTime = System.currentTimeMillis();
        }

        public long arrTime() {
            return this.arrTime;
        }

        @Override
        public void run() {
            try {
                CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.MissingContainer);
                batchProcessMissingContainers(server, spid, missingContainers);
            } catch (Exception e) {
                e.printStackTrace(System.out);
                cldbServer.getCLDB().shutdown("Exception while procesing missing containers", e);
            } finally {
                cldbServer.removeLocalhostCaller();
            }
        }

        private void batchProcessMissingContainers(Common.Server server, String spid,
                                                   List<Common.ContainerIdentity> missingContainers) throws Exception {
            BatchUpdateContainers<Common.ContainerIdentity> fixMissingContainers = new BatchUpdateContainers<>();
            ContainerInfoWorker<Common.ContainerIdentity> ciWorker = new ReReplicateMissingContainer();
            // A failure here propagates to run(), which shuts down the CLDB.
            fixMissingContainers.batchProcessContainers(server, (int)(server.getServerId() & 0xFFFFFFFFL), spid, missingContainers, ciWorker);
        }
    }
}
