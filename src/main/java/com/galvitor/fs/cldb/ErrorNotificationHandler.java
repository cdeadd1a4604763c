/*
 * Handles reports that a container's write path failed, coming either from a client that could not
 * reach the container's master or from a file server whose replication chain broke. File-server
 * reports are first gated on credentials, an active reporting server and CLDB readiness; client
 * reports are gated on the container being read-write and on readiness. Both paths then take the
 * per-container lock from ActiveContainersMap, copy the stored ContainerInfo into a
 * MutableContainerInfo, move failed replicas out of the active list, raise epochs or elect a new
 * master, and persist the result through ContainerUpdater before unlocking. Cascade and star
 * replication take separate paths.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.replication.RoleBalancer;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every collaborator is a process-wide singleton looked up once at construction, so an instance
 * only sees the objects that exist when it is built. Both public entry points and all helpers run
 * against the same locked container, and no instance state changes after construction apart from
 * the shared static metrics.
 */
public class ErrorNotificationHandler {

    private static final Logger LOG = LogManager.getLogger(ErrorNotificationHandler.class);
    private final ActiveVolumeMap volumeMap;
    /**
     * A field initializer runs before the constructor body, so the constructor can already read
     * the volume map and credentials from this server object.
     */
    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
    /**
     * Credentials attached to the replies built by both entry points. The star-path builder starts
     * a fresh response and does not set them.
     */
    private final Security.CredentialsMsg cldbCreds;
    private final CLDBConfiguration conf;
    private final ActiveContainersMap containersMap;
    private final Containers containers;
    private final Topology topology;
    /**
     * Static, so all instances share one reference, and each construction overwrites it with the
     * current CLDBMetricsHolder instance.
     */
    private static CLDBMetrics metrics;
    /**
     * Queue of file-server commands not yet sent. A report is refused while the reporting storage
     * pool still has a command queued for the container.
     */
    private final ContainerCommandsQueue cntrCmdsQueue;

    /**
     * Pulls each dependency from its holder or singleton in turn. The order only matters for
     * cldbServer, which the field initializer has already set.
     */
    public ErrorNotificationHandler() {

        this.volumeMap = cldbServer.getVolumeMap();
        this.cldbCreds = cldbServer.getCldbCreds();
        this.conf = CLDBConfigurationHolder.getInstance();
        this.containersMap  = ActiveContainersMap.getInstance();
        this.containers = Containers.getInstance();
        this.topology = Topology.getInstance();
        // Assigned through the class name because the field is static; the last constructed
        // instance decides what every instance counts into.
        ErrorNotificationHandler.metrics = CLDBMetricsHolder.getInstance();
        this.cntrCmdsQueue = ContainerCmdsQueue.getInstance();

    }

    /**
     * Gate for file-server reports, checked in this order: credentials, then a known and active
     * reporting server, then CLDB read-write state. Each failed gate returns its own status (1,
     * 119, 3) without touching any container. Only a request that passes all three reaches the
     * locked overload.
     */
    CLDBProto.FileServerContainerOnFileServerFailResponse processWriteFailureReportFromFs(
            CLDBProto.FileServerContainerOnFileServerFailRequest req) {

        // A request that fails the file-server credential check gets status 1 before any topology
        // lookup.
        if (!cldbServer.requestFromFileServer(req.getCreds())) {
            return CLDBProto.FileServerContainerOnFileServerFailResponse.newBuilder()
                    .setCreds(cldbCreds)
                    .setStatus(1)
                    .build();
        }

        // Unknown file servers should not hold containers..ignore
        FileServer fs = topology.getFileServerFromId(req.getServerId());
        // An unknown server id and a server that is registered but inactive are treated the same,
        // with status 119.
        if (fs == null || !fs.isActive()) {
            LOG.warn(cldbServer.unknownFileServerLogMessage(
                    "FileServerContainerOnFileServerFail"));
            return CLDBProto.FileServerContainerOnFileServerFailResponse.newBuilder()
                    .setCreds(cldbCreds)
                    .setStatus(119)
                    .build();
        }

        int containerId = req.getContainer().getCid();
        // Kvstore containers pass even while the master is not yet read-write, because the CLDB
        // volume must be repairable before that state is reached. All other containers get status
        // 3 until it is.
        if (!ActiveContainersMap.isKvStoreContainer(containerId) && !conf.isMasterReadWrite()) {
            return CLDBProto.FileServerContainerOnFileServerFailResponse.newBuilder()
                    .setCreds(cldbCreds)
                    .setStatus(3)
                    .build();
        }

        // Passes along the FileServer already resolved here, so the overload reads the reporting
        // server from it without another topology lookup.
        return processWriteFailureReportFromFs(fs, req);
    }


    /**
     * Client report that a container's master could not be reached. After resolving which master
     * the client means and checking readiness, the locked section does one of four things. It
     * returns the location if no master address is known. It corrects a stale master. It asks for
     * a retry while the master is still healthy or still within its registration grace time.
     * Otherwise it fails the master over.
     */
    CLDBProto.ContainerOnFileServerFailResponse processWriteFailureReportFromClients(
            CLDBProto.ContainerOnFileServerFailRequest req, Common.IPAddress client) {

        CLDBProto.ContainerOnFileServerFailResponse.Builder resp = CLDBProto.ContainerOnFileServerFailResponse.newBuilder()
                                                                   .setCreds(cldbCreds);

        // Stays null when the request names a server id that has no known properties. Such a
        // request only gets the container's location back and never triggers a failover.
        Common.IPAddress masterIp = null;
        // A server id in the request takes precedence over the raw fileServer address. The address
        // is only read when no id is present.
        if (req.hasServerId()) {
            CLDBProto.FileServerProperties masterFsProps = topology.getFileServerProperties(req.getServerId());
            if (masterFsProps == null) {
                LOG.warn(" Could not find Properties for the file server of erring container{}",req.getServerId());
            } else {
                masterIp = Util.getIPAddressFromFileServerProperties(masterFsProps);
            }
        } else {
            masterIp = req.getFileServer();
        }

        int containerId = req.getContainerId();
        // Only read-write containers can have their master failed over; any other id gets status
        // 22 before locking.
        if (!Containers.isRWContainer(containerId)) {
            LOG.warn("Container error notification from {} is not for a RW container {} Ignoring request",
                    Util.printIPAddress(client), containerId);
            return resp.setStatus(22).build();
        }

        // Kvstore containers always allow updates. For other containers the configuration flag
        // decides, read only after confirming the master is read-write. An uninitialized CLDB
        // returns the same status 22 used for a non-RW container.
        boolean updatesAllowed = true;
        if (!ActiveContainersMap.isKvStoreContainer(containerId)) {
            if (!conf.isMasterReadWrite()) {
                LOG.debug("CLDB not yet initialized. Requesting to retry container error notification");
                return resp.setStatus(22).build();
            }
            updatesAllowed = conf.allowUpdates.get();
        }

        // The lock is held for every lookup and update below; the finally block releases it on
        // each of the many early returns.
        lockContainer(containerId);
        try {
            // A container missing from the active map and one whose location cannot be resolved
            // for the requested IP class both yield status 2.
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
            if (cInfo == null) {
                return resp.setStatus(2).build();
            }

            // The IP class defaults to INTERNAL_ONLY. It selects which of the servers' addresses
            // appear in the ContainerInfo returned to the client.
            Common.IPType ipType = Common.IPType.INTERNAL_ONLY;
            if (req.hasIpType()) {
                ipType = req.getIpType();
            }
            cInfo = containers.containerLookupWithIPClassLocation(cInfo, ipType);
            if (cInfo == null) {
                return resp.setStatus(2).build();
            }

            // With no master address to compare, nothing is failed over and the client simply gets
            // the current location with status 0.
            if (masterIp == null) {
                resp.setContainer(cInfo)
                        .setStatus(0);
                return resp.build();
            }

            // The source cluster name is added only for mirror volumes. A volume missing from the
            // in-memory map, or one without properties, leaves the field unset instead of failing
            // the request.
            if (req.getNeedsrcClusterNames()) {
                VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
                CLDBProto.VolumeProperties vProps = null;
                if (volInfo != null) {
                    vProps = volInfo.getVolumeProperties();
                }
                if (vProps != null && vProps.getIsMirrorVol()) {
                    CLDBProto.MirrorInfo mInfo = vProps.getMirrorInfo();
                    resp.setSrcClusterName(mInfo.getSrcClusterName());
                }
            }

            if (!Util.ipBelongsToServer(cInfo.getMServer(), masterIp)) {
                // The client thinks an older master failed but we have already
                // failed over to a new master. Return the newMaster info as the error
                // location unless the client knows about this new master
                CLDBProto.ContainerInfo fixedCInfo = containers.fixContainerInfoForMaster(cInfo);
                // If the corrected info has no master at all, the second test cannot match and
                // status 0 is returned with the corrected info.
                if ( fixedCInfo.hasMServer() && Util.ipBelongsToServer(fixedCInfo.getMServer(), masterIp)) {
                    // Set the ecode so client knows to retry..
                    resp.setContainer(fixedCInfo).setStatus(11);
                } else {
                    resp.setContainer(fixedCInfo).setStatus(0);
                }
                return resp.build();
            }

            // It is possible that master fileserver was deleted but it's
            // not strange to continue with retracting the container from it anyway.
            //
            // 1. Client reports container connect error because master is not
            //    active anymore and container is moved to another fileserver
            //    (all pending replicas may be inactive!).
            // 2. Fileserver is recreated later on and has old record in containerInfo

            FileServer mFs = topology.getFileServerFromId(cInfo.getMServer().getServerId());

            // Logged before any health check, so reports that end in a retry are recorded too,
            // subject to canLogFailureMsg when the master is still known.
            logMasterFailureReport(mFs, client, containerId, masterIp);
            // Don't allow failure of master too quickly
            boolean skipHBCheck = req.getSkipHBCheck();
            // Maintenance on the master also skips the heartbeat check. A master missing from the
            // topology keeps whatever the request asked for.
            if (mFs != null && !skipHBCheck) {
            	skipHBCheck = mFs.isUnderMaintenance();
            }
            MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
            // Index 0 of the active server list is the current master. Both the health check and
            // the failover below act on it.
            MutableServer currentMaster = mCInfo.getServers().get(0);
            // A master whose storage pool still looks valid is not failed over. The client gets
            // status 11 with the corrected location, and nothing is persisted.
            if (!skipHBCheck && isReplicaValid(currentMaster)) {
                logMasterStillHeartbeating(client, containerId, currentMaster);
                CLDBProto.ContainerInfo fixedCInfo = containers.fixContainerInfoForMaster(cInfo);
                resp.setContainer(fixedCInfo).setStatus(11);
                return resp.build();

            }

            // Grace period when updates are disallowed and the master's storage pool is unknown or
            // unregistered. For example, becoming master at 1000 ms and a report at 61000 ms gives
            // 60000 ms elapsed. With a 120000 ms threshold that returns status 11. When the clock
            // reads at or before the become-master time, or once the pool has registered, failover
            // goes ahead.
            if (!skipHBCheck && !updatesAllowed) {
                    StoragePool sp = topology.getStoragePool( currentMaster.getSpid() );
                    if (sp == null || !sp.hasRegistered()) {
                        long curTime = System.currentTimeMillis();
                        long readWriteTime = CLDBServerHolder.getInstance().getBecomeMasterTime();
                        if (curTime > readWriteTime) {
                            long elapsedTime = curTime - readWriteTime;
                            if (elapsedTime < conf.getContainerFailureHeartbeatThreshold()) {
                                if (LOG.isDebugEnabled()) {
                                    LOG.debug("Client {} reported failure of container {} on master " +
                                          "fileserver {} but fileserver did not have enough time " +
                                          "to register. Requesting client to retry",
                                          Util.printIPAddress(client), containerId,
                                          Util.printIPAddresses(currentMaster.getServer()));
                                }
                                return resp.setStatus(11).build();
                            }
                        }
                    }
            }


            if (LOG.isDebugEnabled()) {
                LOG.debug("Marking fileServer {} for container {} as INVALID to choose next available master",
                        Util.printIPAddresses(currentMaster.getServer()), containerId);
            }
            // Choose next valid server
            int initialActiveReplicaCount = mCInfo.getActiveServerCount();
            boolean electedNewMaster = mCInfo.failoverMasterLocked();

            if (initialActiveReplicaCount > 0) {
                CLDBProto.ContainerInfo newCInfo;
                // A successful election is persisted with a log message naming the client, and the
                // updated info is returned with status 0 so the client can go straight to the new
                // master.
                if (electedNewMaster) {
                    mCInfo.setLogMsg("Client " + Util.printIPAddress(client)
                            + " reported master failure");
                    newCInfo = getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
                    return resp.setStatus(0).setContainer(newCInfo).build();
                } else {
                    // No new master could be elected. For erasure-coded volumes the container
                    // group manager is also told of the error. In every case the invalidated
                    // master is persisted, and the client gets status 11.
                    int volumeId = cInfo.getVolumeId();
                    VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volumeId);
                    if (volInfo != null) {
                        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
                        if (volProps != null && volProps.getVolumetype() == Common.VolumeType.ErasureCoded) {
                            ContainerGroupManager.getInstance().processContainerErrorReport(cInfo.getContainerId());
                        }
                    }
                    mCInfo.setLogMsg("Client " + Util.printIPAddress(client) + " reported failure, could not " +
                            "failover master");
                    getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
                }

                return resp.setStatus(11).build();
            }

            // We tried to electNewMaster, failed soo don't tell client
            // to retry. Just return the cInfo and let them figure out what
            // to do
            mCInfo.setLogMsg("Client " + Util.printIPAddress(client)
                    + " reported failure, could not failover master and no more valid replicas exist");
            // The container had no active replicas to begin with. The state is still persisted so
            // the failed master is recorded, and the resulting info goes back with status 0 and no
            // retry.
            CLDBProto.ContainerInfo newCInfo = getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
            return resp.setStatus(0).setContainer(newCInfo).build();
        } finally {
            unlockContainer(containerId);
        }
    }

    /**
     * A replica counts as valid only if its storage pool is known and its last heartbeat is not
     * flagged invalid. When the replica's stored pool info carries an online count, that count
     * must equal the pool's current one. Without a count, the pool must have been online longer
     * than Util.FIVE_MIN. Any mismatch or short uptime makes the replica invalid, which lets
     * failover proceed.
     */
    private boolean isReplicaValid(MutableServer s) {
        Common.StoragePoolInfo spInfo = s.getServer().getSpInfo();
        StoragePool sp = topology.getStoragePool(s.getSpid());
        if (sp == null) {
            return false;
        }
        if (spInfo.hasOnlineCount()) {
            if (spInfo.getOnlineCount() != sp.getOnlineCount()) {
                LOG.debug("Replica count {} does not match SP count {} for spid {}",
                        spInfo.getOnlineCount(),sp.getOnlineCount(), s.getSpid());
                return false;
            }
            return !sp.lastHeartBeatInvalid();
        } else {
            // We are not sure if we have got complete information about the SP
            long onlineTimeMillis = sp.getOnlineTime() * 1000L;
            if (onlineTimeMillis <= Util.FIVE_MIN) {
                LOG.debug("SP {} is online for a short time (ms) {}",s.getSpid(),onlineTimeMillis);
                return false;
            }
            return !sp.lastHeartBeatInvalid();
        }
    }

    /**
     * Debug-only message for the case where a client reported a master that is still heartbeating.
     */
    private void logMasterStillHeartbeating(Common.IPAddress client, int containerId,
                             MutableServer currentMaster) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Client {} reported failure of container {} on master " +
                                  "fileserver {} but StoragePool {} is heartbeating. Requesting client to retry",
                          Util.printIPAddress(client), containerId,
                          Util.printIPAddresses(currentMaster.getServer()),currentMaster.getSpid());
        }
    }

    /**
     * The guard on info level avoids building address strings when the message would be dropped. A
     * master still in the topology can suppress the message through canLogFailureMsg; a removed
     * master always logs.
     */
    private void logMasterFailureReport(FileServer mFs, Common.IPAddress client, int containerId,
                             Common.IPAddress masterIp) {
        if (LOG.isInfoEnabled()) {
            boolean canLogMsg = true;
            if (mFs != null) {
                canLogMsg = mFs.canLogFailureMsg();
            }
            if (canLogMsg) {
                LOG.info("Client {} reported failure of container {} on master fileServer {}",
                        Util.printIPAddress(client),
                        containerId,
                        (masterIp == null) ? " (unknown ip)" : Util.printIPAddress(masterIp));
            }
        }
    }

    /**
     * Fetched on each use rather than stored, so updates always go through the current
     * ContainerUpdater singleton.
     */
    private ContainerUpdater getContainerUpdater() {
        return ContainerUpdater.getInstance();
    }


    /**
     * Locked handling of a file server's report that a peer replica failed. After the counter and
     * log, it rejects non-RW containers. Under the lock it rejects reporters in the wrong state,
     * works out whether epochs may be raised under the volume's minimum replication, then
     * branches. Star containers take one path. For cascade chains it checks for resyncing upstream
     * replicas, a tail reporter, a failed immediate downstream, or another failure.
     */
    private CLDBProto.FileServerContainerOnFileServerFailResponse processWriteFailureReportFromFs(
            FileServer reportingFs,
            CLDBProto.FileServerContainerOnFileServerFailRequest req) {

        CLDBProto.FileServerContainerOnFileServerFailResponse.Builder resp = CLDBProto.FileServerContainerOnFileServerFailResponse.newBuilder()
                                                                                                            .setCreds(cldbCreds);

        // Counted for every report that passed the entry gate, including ones rejected below.
        metrics.numFileServerContainerFailureReports.inc();

        int containerId = req.getContainer().getCid();
        String spid = req.getContainer().getSpId();

        Common.Server reportingServer = reportingFs.getServer();
        // Resolved by id from the request and left null when the failed server is no longer in the
        // topology. Later branches treat null as the server having already been removed.
        FileServer failedServerFs = topology.getFileServerFromId(req.getFailedServerId());
        Common.Server failedServer = failedServerFs != null ? failedServerFs.getServer() : null;

        // A failed server that is unknown always logs; a known one may suppress the line through
        // canLogFailureMsg.
        if (failedServerFs == null || failedServerFs.canLogFailureMsg()) {
            LOG.info("[container failure report] cid: {} reporting fs: {} sp: {} failing server: {}",
                    containerId,
                    Containers.printOneIpAddress(reportingServer),
                    spid,
                    Containers.printOneIpAddress(failedServer));
        }

        // Checked before taking the lock, so a report for a non-RW container never contends for
        // it.
        if (!Containers.isRWContainer(containerId)) {
            LOG.warn("Ignoring container failure report for non-rw cid {}", containerId);
            return resp.setStatus(22).build();
        }

        lockContainer(containerId);
        try {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
            if (cInfo == null) {
                return resp.setStatus(2).build();
            }

            // A kvstore report from the fileserver on this CLDB's own node, while the kvstore has
            // no master, is accepted with status 0 and changes nothing.
            if (ActiveContainersMap.isKvStoreContainer(containerId) &&
                    !CLDBServerHolder.getInstance().kvstoreHasMaster() &&
                    reportingFs.getPliId() == conf.getServerId() ) {

                if (LOG.isInfoEnabled()) {
                    LOG.info("Local kvstore {} reported failure of {} for container {} when CLDB is not read write. Ignoring the request",
                        Util.printIPAddresses(reportingServer),Util.printIPAddresses(failedServer),containerId);
                }
                return resp.setStatus(0).build();
            }

            MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);

            // A container without a master has no chain to repair, so the reporter gets status 119
            // and no state changes.
            if (mCInfo.getMaster() == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServer {} reported failure of container {} on StoragePool {} on server {} but container has no master",
                            Util.printIPAddresses(reportingServer),
                            containerId,
                            spid,
                            Util.printIPAddresses(failedServer));
                }

                return resp.setStatus(119).build();
            }

            // Reporting server could have been marked for deletion while it's failure
            // reporting operation was still in progress. Fail the request in that case
            if (inUnusedList(reportingServer.getServerId(), spid, mCInfo)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServer {} reporting failure is marked for deletion after " +
                            "container {} has enough copies. Failing the request",
                            Util.printIPAddresses(reportingServer),containerId);
                }
                return resp.setStatus(19).build();
            }

            // A reporter already in the inactive list is told with status 19 not to wait for
            // anyone. Per the existing note, this is expected only for star replication.
            if (inInactiveList(reportingServer.getServerId(), spid, mCInfo)) {
                // this should happen only in case of star replication, else the server would have
                // already endPchainOp
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServer {} reported failure of star replicated container {} on StoragePool {} " +
                            "on server {} but itself is inactive asking it to complete op",
                            Util.printIPAddresses(reportingServer),
                            containerId,
                            spid,
                            Util.printIPAddresses(failedServer));
                }
                return resp.setWaitForNext(false).setStatus(19).build();
            }

            // Index of the reporter in the active list, matched on both storage pool id and server
            // id. It is the anchor for every downstream lookup below, so -1 must be rejected
            // first.
            int reportingServerIndex = mCInfo.getIndexInServers(spid, reportingServer.getServerId());
            if (reportingServerIndex == -1) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServer {} reported failure of star replicated container {} on StoragePool {} " +
                            "on server {} but itself is not in active list returning error",
                            Util.printIPAddresses(reportingServer),
                            containerId,
                            spid,
                            Util.printIPAddresses(failedServer));
                }
                return resp.setWaitForNext(false).setStatus(19).build();
            }

            // CLDB is asking this tail replica to change it's role. If the role change has not
            // happened yet, then mFS should abondon the replication path and clear any
            // state it has (probably by re-electing itself if needed)
            if (isTailReplica(reportingServerIndex, mCInfo)
                    && RoleBalancer.getInstance().isRoleBalancingInProgress(containerId)) {
                LOG.info("[failure report] rbal in progress...telling tail to abandon replication cid: {} reportingFs: {} failedServer: {}",
                        containerId, Util.printServer(reportingServer),
                        Util.printServer(failedServer));
                // During role balancing the tail is told to drop the replication path with status
                // 19, leaving the chain state unchanged.
                return resp.setWaitForNext(false).setStatus(19).build();
            }

            // Do not take any action if there is any command pending for the reporting
            // FileServer at this point
            CLDBProto.FileServerCommand pendingCmd = cntrCmdsQueue.getFileServerContainerWorkUnit(spid, containerId);
            // A command already queued for this storage pool and container takes precedence. The
            // report is refused with status 119 until that command has been delivered.
            if (pendingCmd != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServer {} reported failure of container {} on StoragePool {} " +
                            "on server {} but itself has work pending",
                            Util.printIPAddresses(reportingServer),
                            containerId,
                            spid,
                            Util.printIPAddresses(failedServer));
                }
                return resp.setStatus(119).build();
            }

            CLDBProto.VolumeProperties volProps;
            // Kvstore containers keep updatesAllowed true and take their minimum from the CLDB
            // volume. Other containers read it from their volume, and a missing volume ends the
            // request with status 2.
            int minRepl = 1;
            boolean updatesAllowed = true;
            boolean isStrongMinReplEnforced = false;
            if (!ActiveContainersMap.isKvStoreContainer(containerId)) {
                volProps = volumeMap.getVolumeProperties(mCInfo.getVolumeId());
                if (volProps == null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("FileServerContainerOnFileServerFail CID: {} on fileserver {} reported failure of fileserver {} on non-existent volume {}",
                                containerId,
                                Util.printIPAddresses(reportingServer),
                                Util.printIPAddresses(failedServer),
                                mCInfo.getVolumeId());
                    }

                    return resp.setStatus(2).build();
                }
                minRepl = volumeMap.getMinReplForContainer(cInfo, volProps);
                // Strong enforcement needs the volume flag and the server's confirmation that
                // enforcement is in effect. When on, it keeps updates allowed even if the
                // configuration disallows them, leaving the numeric minimum check below it to
                // guard copy counts.
                isStrongMinReplEnforced = volProps.hasEnforceMinReplication() &&
                    CLDBServerHolder.getInstance().isEnforceMinReplicationInEffect(volProps);
                if (!conf.allowUpdates.get() && !isStrongMinReplEnforced) {
                    updatesAllowed = false;
                }
            } else {
                minRepl = CLDBServerHolder.getInstance().getMinReplForCLDBVolume();
            }
            // Re-derives permission when the configuration disallows updates. Permission stays
            // true for minRepl of 1 or less, when the replicas at the latest epoch other than the
            // failed one reach minRepl, or when every active replica counts and none are inactive.
            // For example, minRepl 3 with three active replicas at the latest epoch, one of them
            // failed, gives numValid 2 and numActive 3, so updates are refused.
            if (!updatesAllowed) {
                updatesAllowed = true;
                if (minRepl > 1) {
                    int numValid = 0;
                    int numActive = mCInfo.getServers().size();

                    // The failed replica does not count.
                    for (MutableServer ms: mCInfo.getServers()) {
                        // Only replicas at the latest epoch count, and the failed server's id is
                        // excluded even if it is still in the active list.
                        if (ms.getEpoch() == mCInfo.getLatestEpoch() &&
                                ms.getServerId() != req.getFailedServerId()) {
                            numValid++;
                        }
                    }

                    if (numValid < minRepl) {
                       if (numActive != numValid || mCInfo.getInactiveServers().size() != 0) {
                           updatesAllowed = false;
                       }
                    }
                }
            }

            // Star containers skip the chain-walking logic below and are handled by the
            // master-only star path.
            if (cInfo.getType() == Common.ContainerReplType.STAR) {
                return processStarContainerFailureReport(reportingServer, mCInfo, req, updatesAllowed, isStrongMinReplEnforced, minRepl);
            } else {
                // Only replicas from the master down to the reporter are scanned, so a resyncing
                // replica below the reporter does not trigger this branch.
                int resyncingReplicaIndex = getResyncingReplica(reportingServerIndex, mCInfo);
                if (resyncingReplicaIndex >= 0) {
                    // We found a replica in the chain that still is not done resysncing,
                    // so fail the RPC. Client will ask the reporting
                    // replica to continue the write. No need to change epoch as
                    // we are reporting upstream replica is bad which
                    // this is not part of pchain
                    mCInfo.checkCascadedChainSanity(resyncingReplicaIndex, reportingServerIndex);
                    logMessageAboutResyncingReplica(containerId, spid, reportingServer,
                            failedServer, mCInfo.getServers().get(resyncingReplicaIndex));
                    // The resyncing replica and those after it are made inactive and persisted;
                    // the epoch is left alone because the reporter is not blaming a member of the
                    // current write path.
                    mCInfo.makeAllReplicasInactive(resyncingReplicaIndex);
                    getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
                    // Ask the client to not wait, this replica will come and
                    // end the op on this replica
                    return resp.setWaitForNext(false).setStatus(119).build();
                }


                // The reporter is the last active replica. Its epoch, and those of the replicas
                // above it, are raised so the chain can finish without the failed server. Under
                // strong enforcement, too few replicas at the highest epoch returns status 1001
                // before anything is changed or persisted.
                if (reportingServerIndex == mCInfo.getServers().size() - 1) {
                    // Server that is reporting error is the tail. Client can stop,
                    // since no one else is expected to us to write
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("FileServer {} reported failure of container {} " +
                                "on StoragePool {} on server {} but itself is in end of chain " +
                                "asking it to not wait for anyone and complete op",
                                Util.printIPAddresses(reportingServer),
                                containerId,
                                spid,
                                Util.printIPAddresses(failedServer));
                    }
                    // bump up the epoch of all the replicas in chain
                    // We can bump up epoch only if there are enough valid
                    // servers. With this failed replica inactive there are at
                    // at least 2 copies before this update, after the update
                    // there is at least one (can't be less than 1)
                    int nrServerAtHighestEpoch = mCInfo.getNumValidActiveServersAtHighestEpoch();
                    if (isStrongMinReplEnforced && nrServerAtHighestEpoch < minRepl) {
                        return resp.setWaitForNext(false).setStatus(1001).build();
                    }
                    mCInfo.updateEpochAll(reportingServerIndex,false);
                    getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
                    return resp.setStatus(0).setWaitForNext(false).build();
                }

                /**
                 * When we come here, there are downstream servers for this replica
                 */
                MutableServer downStreamNode = mCInfo.getServers().get(reportingServerIndex + 1);

                // failed server is the down stream
                if (failedServer != null && failedServer.getServerId() == downStreamNode.getServerId()) {
                    // The failed server is the reporter's immediate successor, which needs the
                    // resync, verify and reconnect handling in the helper.
                    return processDownstreamSameAsFailingServer(containerId, cInfo, mCInfo, spid, reportingServer, failedServer,
                            downStreamNode, reportingServerIndex, updatesAllowed, isStrongMinReplEnforced, minRepl, req, resp);
                } else {
                    /**
                     * failed server is not same as down stream that is failing, so downstream
                     * replica is already valid.
                     */

                    if (!updatesAllowed) {
                        if (LOG.isDebugEnabled()) {
                              LOG.debug("[container failure report] cid: {} reportingFs: {} failedServer: {}...Updating epoch will cause number " +
                                      "of valid copies to fall below min repl factor." +
                                      "requesting caller to retry",
                                    containerId,
                                    Util.printIPAddresses(reportingServer),
                                    failedNodeInfo(req.getFailedServerId(), failedServer));
                        }
                        return resp.setStatus(119).build();
                    }

                    if (failedServer == null) {
                        // The failed server is no longer known. Cleanup and move on
                        LOG.info("[container failure report] cid: {} spId: {} reportingFs: {} failedServerId: {}...but the failed server has already been removed",
                                containerId,
                                spid,
                                Util.printIPAddresses(reportingServer),
                                req.getFailedServerId());
                        /* We have to break it into 2 steps: first update the epoch
                         * on chain to check number valid servers at highest epoch and
                         * then do the actual update
                         */
                        mCInfo.makeAllReplicasInactive(reportingServerIndex+1);
                        // The inactivation is applied first so the count reflects the shortened
                        // chain. When the count is too low, the inactivation alone is persisted
                        // and status 1001 returned without raising epochs.
                        int nrServerAtHighestEpoch = mCInfo.getNumValidActiveServersAtHighestEpoch();
                        if (isStrongMinReplEnforced && nrServerAtHighestEpoch < minRepl) {
                            getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
                            return resp.setWaitForNext(false).setStatus(1001).build();
                        }
                        // bump up the epoch of all the replicas in chain
                        // We can bump up epoch only if there are enough valid
                        // servers. With this failed replica inactive there are at
                        // least one copy, since master is always heartbeating
                        mCInfo.updateEpochAll(reportingServerIndex,false);
                        // checkpoint in-memory object
                        getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
                        // Status is left at the builder's default; the reporter is told not to
                        // wait because nothing follows it after the inactivation.
                        return resp.setWaitForNext(false).build();
                    }

                    // Look at down server and if their heart is not beating,
                    // select a active replica that is valid
                    int dsReplicaIdx = reportingServerIndex + 1;
                    // The index is never incremented, so the loop ends only when the replica at
                    // dsReplicaIdx is heartbeating or the active list no longer extends past it.
                    while (dsReplicaIdx < mCInfo.getServers().size()) {
                        MutableServer downStream = mCInfo.getServers().get(dsReplicaIdx);
                        if (mCInfo.isServerHeartbeating(downStream)) {
                            break;
                        }
                        mCInfo.moveReplicaFromActiveToInactive(dsReplicaIdx);
                    }

                    /* We have to break it into 2 steps: first update the epoch
                     * on chain to check number valid servers at highest epoch and
                     * then do the actual update
                     */
                    int nrServerAtHighestEpoch = mCInfo.getNumValidActiveServersAtHighestEpoch();
                    // The pruned chain is persisted even when the copy count blocks the epoch
                    // change, so dead downstream replicas stay recorded as inactive.
                    if (isStrongMinReplEnforced && nrServerAtHighestEpoch < minRepl) {
                        getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
                        return resp.setWaitForNext(false).setStatus(1001).build();
                    }
                    // Epochs are raised through the last remaining active replica, which after
                    // pruning is either the first heartbeating downstream or the reporter itself.
                    mCInfo.updateEpochAll(mCInfo.getServers().size()-1,false);

                    // Every downstream replica was pruned, leaving the reporter as tail, so it
                    // finishes without waiting.
                    if (reportingServerIndex == mCInfo.getServers().size()-1) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("[container failure report] cid: {} spId: {} reportingFs: {} failedServer: {}...but no other replica in the chain is heartbeating, asking it to continue",
                                    containerId,
                                    spid,
                                    Util.printIPAddresses(reportingServer),
                                    Util.printIPAddresses(failedServer));
                        }
                        getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
                        return resp.setStatus(0).setWaitForNext(false).build();
                    }

                    // The next replica is valid active replica
                    // at this point since the server itself is alive _but_ other failed
                    // (or unknown to fileserver), it will have a connecting
                    // server in it's next replica
                    MutableServer nextReplica = mCInfo.getServers().get(reportingServerIndex + 1);
                    // A downstream replica that is not resyncing gets a reconnect command toward
                    // the reporter. The reporter is told to wait for it, with the chain sequence
                    // number and the server it should expect. A replica already resyncing needs no
                    // command, and the reporter does not wait.
                    if (!nextReplica.getResync()) {

                        if (LOG.isDebugEnabled()) {
                            LOG.debug("[container failure report] cid: {} spId: {} reportingFs: {} failedServer: {}...next server in chain {} is not yet connected. requesting it to reconnect with reportingFs",
                                    containerId,
                                    spid,
                                    Util.printIPAddresses(reportingServer),
                                    Util.printIPAddresses(failedServer),
                                    Util.printOneIpAddress(nextReplica.getIPAddresses()));
                        }

                        CLDBProto.FileServerCommand.Builder reconnect = ContainerUtils.makeFileServerCommandReconnect(containerId,
                                nextReplica.getSpid(),
                                reportingServer, failedServer, cInfo.getType());
                        mCInfo.askReplicaToReconnect(reportingServerIndex + 1, reconnect);

                        resp.setStatus(0).setWaitForNext(true)
                                .setConnectingSeqNumber(mCInfo.getChainSeqNumber())
                                .setConnectingFileServer(nextReplica.getServer());
                    } else {

                        if (LOG.isDebugEnabled()) {
                            LOG.debug("[container failure report] cid: {} spId: {} reportingFs: {} failedServer: {}...next replica in chain {} is already resycing with reporing server",
                                    containerId,
                                    spid,
                                    Util.printIPAddresses(reportingServer),
                                    Util.printIPAddresses(failedServer),
                                    Util.printOneIpAddress(nextReplica.getIPAddresses()));
                        }
                        // The downstream replica is in the process of
                        // reconnecting with server that reported error to this
                        // CLDB. Ask the failure reporter to not wait for the
                        // new replica
                        resp.setStatus(0).setWaitForNext(false);
                    }
                    // Persisted once for both outcomes, which also queues the reconnect command
                    // attached by askReplicaToReconnect.
                    getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
                    return resp.build();
                }
            }
        } finally {
            unlockContainer(containerId);
        }
    }

    /**
     * Prints the failed server's addresses when it is still known, otherwise just the id from the
     * request.
     */
    private String failedNodeInfo(long failedServerId, Common.Server failedServer) {
        return failedServer != null ? Util.printIPAddresses(failedServer) : "with id " + failedServerId;
    }

    /**
     * -1 from the lookup means the server and storage pool pair is not among the container's
     * unused servers.
     */
    private boolean inUnusedList(long serverId, String spId, MutableContainerInfo mCInfo) {
        return mCInfo.getIndexInUnUsedServers(spId, serverId) != -1;
    }

    /**
     * -1 from the lookup means the server and storage pool pair is not in the inactive list.
     */
    private boolean inInactiveList(long serverId, String spId, MutableContainerInfo mCInfo) {
        return mCInfo.getIndexInInactiveServers(spId, serverId) != -1;
    }

    /**
     * Handles a report naming the reporter's immediate downstream as failed. Checks run in order:
     * upstream-mismatch reconnect, verify the downstream really stopped heartbeating, update
     * permission, then a resyncing downstream. Otherwise it prunes the downstream and any dead
     * replicas after it, raises epochs and reconnects the next live replica. Every path that
     * changes state persists it before returning.
     */
    private CLDBProto.FileServerContainerOnFileServerFailResponse processDownstreamSameAsFailingServer(int containerId,
                                                                                                       CLDBProto.ContainerInfo cInfo,
                                                                                                       MutableContainerInfo mCInfo,
                                                                                                       String spid,
                                                                                                       Common.Server reportingServer,
                                                                                                       Common.Server failedServer,
                                                                                                       MutableServer downStreamNode,
                                                                                                       int reportingServerIndex,
                                                                                                       boolean updatesAllowed,
                                                                                                       boolean isStrongMinReplEnforced, int minRepl,
                                                                                                       CLDBProto.FileServerContainerOnFileServerFailRequest req,
                                                                                                       CLDBProto.FileServerContainerOnFileServerFailResponse.Builder resp) {
        // fileserver under which the replica is residing is down. Move
        // onto the next replica
        // If a PChain request was rejected directly from the master, then the upstream's epoch
        // would be highest. So, this server would refuse to continue the request and makes it
        // the upstream's job to fix the epoch to continue.
        if (req.hasFailureCause() && req.getFailureCause() == Common.OpFailureCause.UPSTREAM_MISMATCH &&
            !downStreamNode.getResync()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("FileServer {} reported failure of container {} on StoragePool {} on fileserver {} " +
                              "- the downstream rejected the op due to mismatched upstream. " +
                              "Requesting to reconnect with fileserver {}",
                          Util.printIPAddresses(reportingServer),
                          containerId,
                          spid,
                          Util.printIPAddresses(failedServer),
                          Util.printIPAddresses(reportingServer));
            }
            // The downstream is only asked to reconnect to the reporter; no replica is made
            // inactive and no epoch changes, because the downstream itself is alive.
            CLDBProto.FileServerCommand.Builder reconnect =
                ContainerUtils.makeFileServerCommandReconnect(containerId,
                                                              downStreamNode.getSpid(), reportingServer,
                                                              failedServer, cInfo.getType());
            mCInfo.askReplicaToReconnect(reportingServerIndex + 1, reconnect);
            getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
            return resp.setStatus(0).setWaitForNext(true)
                .setConnectingSeqNumber(mCInfo.getChainSeqNumber())
                .setConnectingFileServer(downStreamNode.getServer()).build();
        }

        // When the reporter asks for verification and the downstream still heartbeats, status 17
        // is returned and nothing is changed.
        if (req.getVerifyFailure()) {
            if (mCInfo.isServerHeartbeating(downStreamNode)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServerContainerOnFileServerFail CID: {} on SP {} failed fileserver {} still heartbeating. Asking fileserver {} to try again",
                            containerId,
                            spid,
                            Util.printIPAddresses(failedServer),
                            Util.printIPAddresses(reportingServer));
                }

                return resp.setStatus(17).build();
            }
        }

        // Without permission, raising the epoch could drop the valid copy count below the minimum,
        // so the caller gets status 119 and the chain is untouched.
        if (!updatesAllowed) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("FileServerContainerOnFileServerFail CID: {} on fileserver {} reported failure of fileserver {}. " +
                    "CLDB does not allow updating epoch and updating epoch will result in number " +
                    "of valid copies for this container to fall below min replication factor of volume." +
                    " Requesting caller to retry",
                    containerId,
                    Util.printIPAddresses(reportingServer),
                    Util.printIPAddresses(failedServer));
            }
            return resp.setStatus(119).build();
        }

        // A resyncing downstream is not yet valid, so it is dropped alone and epochs are raised
        // only through the reporter. Replicas after it are left as they are.
        if (downStreamNode.getResync()) {
            // If the replica is currently syncing, then don't bother with any
            // downstream replicas as the current replica that is being synced
            // is anyway not valid yet.
            mCInfo.moveReplicaFromActiveToInactive(reportingServerIndex + 1);
            // Bump up epoch all the way to master
            int nrServerAtHighestEpoch = mCInfo.getNumValidActiveServersAtHighestEpoch();
            if (isStrongMinReplEnforced && nrServerAtHighestEpoch < minRepl) {
                getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
                return resp.setWaitForNext(false).setStatus(1001).build();
            }
            mCInfo.updateEpochAll(reportingServerIndex, false);
            getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
            return resp.setStatus(0).setWaitForNext(false).build();
        }

        // Look if the current downstream replica
        // has downstream servers up. If no other server
        // is alive, move this server to inactive and have
        // your upstream go-ahead
        mCInfo.moveReplicaFromActiveToInactive(reportingServerIndex + 1);

        // move the current servers upstream
        int dsReplicaIdx = reportingServerIndex + 1;
        // Same pruning as in the cascade caller: the index never advances, so the loop stops at
        // the first heartbeating replica or when no replica remains at that position.
        while (dsReplicaIdx < mCInfo.getServers().size()) {
            MutableServer downStream = mCInfo.getServers().get(dsReplicaIdx);
            if (mCInfo.isServerHeartbeating(downStream)) {
                break;
            }
            mCInfo.moveReplicaFromActiveToInactive(dsReplicaIdx);
        }
        // Under strong enforcement the pruning is persisted but epochs are not raised when too few
        // replicas remain at the highest epoch, and status 1001 is returned.
        int nrServerAtHighestEpoch = mCInfo.getNumValidActiveServersAtHighestEpoch();
        if (isStrongMinReplEnforced && nrServerAtHighestEpoch < minRepl) {
            getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
            return resp.setWaitForNext(false).setStatus(1001).build();
        }
        // Captured after pruning, so numActiveServers - 1 is the new tail, and both the epoch
        // range and the tail test below use the shortened chain.
        int numActiveServers = mCInfo.getServers().size();
        mCInfo.updateEpochAll(numActiveServers - 1,false);

        // Looked up again after the active list changed, instead of trusting the index computed
        // before pruning.
        reportingServerIndex = mCInfo.getIndexInServers(spid, reportingServer.getServerId());
        // Tail of chain could get failed if none of their down stream
        // fileservers are alive
        if (reportingServerIndex < numActiveServers - 1) {
            // a new replica has been added after reporting
            // server. Ask it to hook in
            MutableServer nextConnectingServer = mCInfo.getServers().get(reportingServerIndex + 1);
            // A surviving downstream that is not resyncing is told to reconnect to the reporter,
            // and the reporter waits for it. One already resyncing needs no command, and the
            // reporter does not wait.
            if (!nextConnectingServer.getResync()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServer {} reported failure of container {} on StoragePool {} on fileserver {} " +
                            "requesting new fileServer {} to reconnect with fileserver {}",
                            Util.printIPAddresses(reportingServer),
                            containerId,
                            spid,
                            Util.printIPAddresses(failedServer),
                            Util.printOneIpAddress(nextConnectingServer.getIPAddresses()),
                            Util.printIPAddresses(reportingServer));
                }

                CLDBProto.FileServerCommand.Builder reconnect =
                        ContainerUtils.makeFileServerCommandReconnect(containerId,
                                nextConnectingServer.getSpid(), reportingServer, failedServer, cInfo.getType());
                mCInfo.askReplicaToReconnect(reportingServerIndex + 1, reconnect);
                resp.setStatus(0).setWaitForNext(true)
                        .setConnectingSeqNumber(mCInfo.getChainSeqNumber())
                        .setConnectingFileServer(nextConnectingServer.getServer());
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServer {} reported failure of container {} on StoragePool {} on fileserver {} "
                            + "New fileServer {} is in state {}",
                            Util.printIPAddresses(reportingServer),
                            containerId,
                            spid,
                            Util.printIPAddresses(failedServer),
                            Util.printOneIpAddress(nextConnectingServer.getIPAddresses()),
                            nextConnectingServer.getState());
                }

                resp.setStatus(0).setWaitForNext(false);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("FileServer {} reported failure of container {} on StoragePool {} on fileserver {} " +
                        "which is at end of chain. Requesting reporter not to wait",
                        Util.printIPAddresses(reportingServer),
                        containerId,
                        spid,
                        Util.printIPAddresses(failedServer));
            }
            // Nothing survives after the reporter, so it becomes the tail and completes on its
            // own.
            resp.setStatus(0).setWaitForNext(false);
        }

        // Persists the pruning, epoch change and any reconnect command in a single update.
        getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
        return resp.build();
    }

    /**
     * Logged at warn level regardless of settings. The resyncing replica's addresses appear twice,
     * once as the resyncing server and once as the point downstream of which replicas are
     * invalidated.
     */
    private void logMessageAboutResyncingReplica(int containerId, String spid, Common.Server reportingServer,
                                                 Common.Server failedServer, MutableServer resycingReplica) {
        LOG.warn("FileServer {} reported failure of container {} on StoragePool {} on server {}. " +
                "One of the fileServers {} in the chain has a resync command still pending. " +
                "Failing the RPC, and marking all replicas downstream of {} as invalid",
                Util.printIPAddresses(reportingServer),containerId,spid, Util.printIPAddresses(failedServer),
                Util.printIPAddresses(resycingReplica.getServer()),
                Util.printIPAddresses(resycingReplica.getServer()));
    }


    /**
     * Returns the lowest index from 0 through activeServerIndex, inclusive, whose replica is
     * resyncing, or -1 when none is. For example, servers [A, B resyncing, C] with
     * activeServerIndex 2 returns 1, and with activeServerIndex 0 returns -1.
     */
    private int getResyncingReplica(int activeServerIndex, MutableContainerInfo mCInfo) {
        for (int i = 0; i <= activeServerIndex; i++) {
            MutableServer s = mCInfo.getServers().get(i);
            if (s.getResync()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * In a cascade only the last active replica is the tail. In a star every non-master index
     * counts, since each replica takes writes straight from the master. For example, index 1 of
     * three is a tail for STAR but not for CASCADE. Any other type is never a tail.
     */
    private boolean isTailReplica(int reportingServerIndex, MutableContainerInfo mCInfo) {
        switch(mCInfo.getType()) {
        case CASCADE:
            return reportingServerIndex == mCInfo.getServers().size() - 1;
        case STAR:
            return reportingServerIndex != 0;
        default:
            return false;
        }
    }

    /**
     * Star-container report, accepted only from the master at index 0. A failed server missing
     * from the topology only gets the minimum-copy check. Otherwise the failed replica is made
     * inactive after verify and permission checks. Kvstore containers may trigger a CLDB shutdown,
     * and surviving replicas get a raised epoch when enough copies remain.
     */
    private CLDBProto.FileServerContainerOnFileServerFailResponse processStarContainerFailureReport(Common.Server fileServer,
                                                                                                          MutableContainerInfo mCInfo,
                                                                                                          CLDBProto.FileServerContainerOnFileServerFailRequest req,
                                                                                                          boolean updatesAllowed,
                                                                                                          boolean isStrongMinReplEnforced,
                                                                                                          int minRepl) {
        CLDBProto.FileServerContainerOnFileServerFailResponse.Builder resp = CLDBProto.FileServerContainerOnFileServerFailResponse.newBuilder();

        int containerId = req.getContainer().getCid();
        String spid = req.getContainer().getSpId();
        FileServer failedServerFs = topology.getFileServerFromId( req.getFailedServerId() );
        // With the failed server gone there is nothing to inactivate. The reply depends only on
        // the copy count at the highest epoch, and no state is persisted.
        if (failedServerFs == null) {
            int nrServerAtHighestEpoch = mCInfo.getNumValidActiveServersAtHighestEpoch();
            LOG.info("FileServer {} reported failure of star replicated container {} with strongMinReplEnforced: {} minRepl: {} highest epoch servers: {} on StoragePool {} on server {} but has been removed",
                         Containers.printOneIpAddress(fileServer),containerId,isStrongMinReplEnforced,minRepl,
                         nrServerAtHighestEpoch,spid,req.getFailedServerId());
            // Not enough copies at the highest epoch, so we return to the client
            // with an error asking them to try again
            if (isStrongMinReplEnforced && nrServerAtHighestEpoch < minRepl) {
                return resp.setWaitForNext(false).setStatus(1001).build();
            }
            return resp.setWaitForNext(false).build();
        }
        Common.Server failedServer = failedServerFs.getServer();
        int activeServerIndex = mCInfo.getIndexInServers(spid, fileServer.getServerId());
        // Only the master at index 0 may drive star failure handling. Any other reporter is itself
        // moved to inactive and persisted, leaving the next master to handle the failure, and gets
        // status 19.
        if ( activeServerIndex != 0 ) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("FileServer {} reported failure of star replicated container {} on StoragePool {} on server {} but this " +
                         "FileServer is not master. Returning error.",
                         Util.printIPAddresses(fileServer),containerId,spid, Util.printIPAddresses(failedServer));
            }
             // Move the reporting replica to inactive;
             // let the next master do the failing tasks
             mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
             getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
             return resp.setWaitForNext(false).setStatus(19).build();
        }
        // Looked up by server id alone; -1 means the failed server is not among the active
        // replicas. In that case the verify and permission checks are skipped and the code goes
        // straight to the epoch steps.
        int failedServerIndex = mCInfo.getIndexInServers(failedServer.getServerId());

        if (failedServerIndex != -1) {

            // A failed server that still heartbeats when verification is requested gets status 17
            // with nothing changed.
            if (req.getVerifyFailure()) {

                MutableServer failedMFs = mCInfo.getServers().get(failedServerIndex);
                if (mCInfo.isServerHeartbeating(failedMFs)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("FileServerContainerOnFileServerFail CID: {} on StoragePool {} failed fileserver {} still heartbeating. Asking fileserver {} to try again",
                                containerId,
                                spid,
                                Util.printIPAddresses(failedServer),
                                Util.printIPAddresses(fileServer));
                    }

                    return resp.setStatus(17).build();
                }
            }

            if (!updatesAllowed) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServerContainerOnFileServerFail CID: {} on fileserver {} reported failure of fileserver {}. " +
                        "CLDB does not allow updating epoch and updating epoch will result in number " +
                        "of valid copies for this container to fall below min replication factor of volume." +
                        " Requesting caller to retry",
                        containerId,
                        Util.printIPAddresses(fileServer),
                        Util.printIPAddresses(failedServer));
                }
                return resp.setStatus(119).build();

            }
            // Dropped only after both checks pass, so a refused report leaves the active list
            // unchanged.
            mCInfo.moveReplicaFromActiveToInactive(failedServerIndex);

        }

        // For the CLDB's own volume, epochs are raised with the flag set to true and the returned
        // copy count is checked against the CLDB minimum. Falling short shuts the CLDB down and
        // returns status 119 without persisting.
        if (ActiveContainersMap.isKvStoreContainer(containerId)) {
            // only strong consistency is implemented for the CLDB
            // volume.
            CLDBServer cldb = CLDBServerHolder.getInstance();
            int guaranteedMin = cldb.getMinReplForCLDBVolume();
            int nCopies = mCInfo.updateEpochAll(mCInfo.getServers().size() - 1, true);
            if (nCopies < guaranteedMin) {
                String msg = "FileServer " + Util.printIPAddresses(fileServer) +
                             " reported failure of star replicated container " + containerId +
                             " on StoragePool " + spid + " on server " + Util.printIPAddresses(failedServer) +
                             ". This will cause the CLDB volume's replication (" + nCopies +
                             ") to go below the min replication factor (" + guaranteedMin + ").";
                LOG.warn(msg);
                cldb.getCLDB().shutdown(msg, null);
                return resp.setWaitForNext(false).setStatus(119).build();
            }
        }

        // We can bump up epoch only if there are enough valid
        // servers.
        int nrServerAtHighestEpoch = mCInfo.getNumValidActiveServersAtHighestEpoch();
        // Under strong enforcement the inactivation is persisted without raising epochs, and the
        // master gets status 1001.
        if (isStrongMinReplEnforced && nrServerAtHighestEpoch < minRepl) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("FileServer {} reported failure of star replicated container {} with strongMinReplEnforced: {} minRepl: {} highest epoch servers: {} on StoragePool {} " +
                         "on server {} doesn't have enough copies to go ahead",
                         Containers.printOneIpAddress(fileServer),
                         containerId,isStrongMinReplEnforced,minRepl,
                         nrServerAtHighestEpoch,spid, req.getFailedServerId());
            }
            getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
            return resp.setWaitForNext(false).setStatus(1001).build();
        }

        // Epochs are raised across all remaining active replicas; for kvstore containers this is a
        // second call after the strict check above.
        mCInfo.updateEpochAll(mCInfo.getServers().size()-1, false);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Container {} on StoragePool {} is star replicated, asking FileServer {} to continue without waiting.",
                    containerId,spid, Util.printIPAddresses(fileServer));
        }
        // Persists the inactivation and epoch change; the master is told to continue without
        // waiting because star replicas do not reconnect to one another.
        getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
        return resp.setStatus(0).setWaitForNext(false).build();
    }


    /**
     * Per-container lock held in ActiveContainersMap. Each caller releases it in a finally block,
     * so it must not be taken anywhere that lacks that release.
     */
    private void lockContainer(int containerId) {
        containersMap.lockContainer(containerId);
    }

    /**
     * Releases the lock taken by lockContainer for the same container id.
     */
    private void unlockContainer(int containerId) {
        containersMap.unlockContainer(containerId);
    }
}
