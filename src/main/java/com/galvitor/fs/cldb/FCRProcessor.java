/*
 * Handles three kinds of reports that file servers send to the CLDB: read-write container maps,
 * snapshot container maps and volume lists. processFcr parses the request bytes for the given
 * procedure and passes them to a handler. Each handler first checks that the credentials come from
 * a file server and that the sender is a known, active file server. Read-write reports are
 * compared with the CLDB's table and its in-memory container map. Differences become verify,
 * invalidate or delete commands queued for file servers, or offline repair batches handed to
 * ContainerReplicasManager. Follow-up reports, in which the file server confirms missing
 * containers or replicas, drive re-replication and replica chain changes under a per-container
 * lock. Several steps are skipped when the CLDB mode is MASTER_REGISTER_READY.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfiguration.CLDBMode;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerMap;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerReadwriteCidMapsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerReadwriteCidMapsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerSnapshotCidMapsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerSnapshotCidMapsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerVolumeListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerVolumeListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common.ContainerIdentity;
import com.galvitor.fs.proto.Common.ContainerReplType;
import com.galvitor.fs.proto.Common.ContainersOnStoragePool;
import com.galvitor.fs.proto.Common.IntegerRange;
import com.galvitor.fs.proto.Common.Server;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A single lazily created instance is shared. The constructor reads CLDBServerHolder's server for
 * credentials and the Ted server, so that server must be available when getInstance is first
 * called.
 */
public class FCRProcessor {
    private static final Logger LOG = LogManager
            .getLogger(FCRProcessor.class);
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final Table tableStore = Table.getInstance();
    private final CLDBServer cldbServer;
    private final Topology topology = Topology.getInstance();
    private final ActiveContainersMap containersMap;
    private final ServerCommandsQueue fsCmdsQueue;
    private final ContainerCommandsQueue cntrCmdsQueue;
    private final Containers containers;
    /**
     * Credentials attached to every response built here, including error replies.
     */
    private final Security.CredentialsMsg cldbCreds;
    private final VerificationCache verificationCache;
    private final ActiveVolumeMap volumeMap;
    private final CLDBMetrics metrics;
    private final StoragePoolManager spManager;
    /**
     * May be null; findMissingReplicas checks for null before asking whether an event is enabled.
     */
    private final TedServer tedServer;
    /**
     * Guarded by the synchronized getInstance.
     */
    private static FCRProcessor s_instance;

    private FCRProcessor() {
        cldbServer = CLDBServerHolder.getInstance();
        containersMap = ActiveContainersMap.getInstance();
        containers = Containers.getInstance();
        cldbCreds = CLDBServerHolder.getInstance().getCldbCreds();
        fsCmdsQueue = FsCommandsQueue.getInstance();
        cntrCmdsQueue = ContainerCmdsQueue.getInstance();
        verificationCache = VerificationCache.getInstance();
        volumeMap = ActiveVolumeMap.getInstance();
        metrics = CLDBMetricsHolder.getInstance();
        spManager = StoragePoolManager.getInstance();
        tedServer = cldbServer.getTedServer();
    }

    /**
     * Synchronized so concurrent first calls create only one instance; later calls just return it.
     */
    public synchronized static FCRProcessor getInstance() {
        if (s_instance == null) {
            s_instance = new FCRProcessor();
        }
        return s_instance;
    }

    /**
     * Each of the three procedures has its own try block catching Throwable. A parse or processing
     * failure is therefore answered with the status from dumpException instead of leaving the
     * caller without a reply. Any other prog value produces no reply here.
     */
    public void processFcr(final CLDBProg prog, final RpcCallContext c, final byte[] request) throws Exception {
        StopWatch stopWatch = null;
        // Timing is optional and only updates the highest recorded processing time, logging each
        // new highest value.
        if(conf.recordContainerReportProcessingTime()) {
            stopWatch = new StopWatch();
            stopWatch.start();
        }
        try {
            switch (prog) {
                case FileServerReadwriteCidMapsProc:
                    try {
                        // The bytes are parsed inside the try, so a malformed request is answered
                        // with an error status like any other failure.
                        FileServerReadwriteCidMapsRequest fsRWMReq = FileServerReadwriteCidMapsRequest.parseFrom(request);
                        FileServerReadwriteCidMapsResponse fsRWMResp = processRWContainersFCR(fsRWMReq);
                        Rpc.sendReply(c, fsRWMResp);
                    } catch (Throwable e) {
                        int err = cldbServer.dumpException(c, e);
                        Rpc.sendReply(c, FileServerReadwriteCidMapsResponse.newBuilder().
                                setCreds(cldbCreds).setStatus(err).build());
                    }
                    break;
                case FileServerSnapshotCidMapsProc:
                    try {
                        FileServerSnapshotCidMapsRequest fsSCMReq = FileServerSnapshotCidMapsRequest.parseFrom(request);
                        FileServerSnapshotCidMapsResponse fsSCMResp = fileServerSnapshotCidMaps(fsSCMReq);
                        Rpc.sendReply(c, fsSCMResp);
                    } catch (Throwable e) {
                        int err = cldbServer.dumpException(c, e);
                        Rpc.sendReply(c, FileServerSnapshotCidMapsResponse.newBuilder().
                                setCreds(cldbCreds).setStatus(err).build());
                    }
                    break;
                case FileServerVolumeListProc:
                    try {
                        FileServerVolumeListRequest fsVLReq = FileServerVolumeListRequest.parseFrom(request);
                        FileServerVolumeListResponse fsVLresp = fileServerVolumeList(fsVLReq);
                        Rpc.sendReply(c, fsVLresp);
                    } catch (Throwable e) {
                        int err = cldbServer.dumpException(c, e);
                        Rpc.sendReply(c, FileServerVolumeListResponse.newBuilder().setCreds(cldbCreds). setStatus(err).build());
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception escaping the switch is rethrown unchanged after the finally block has
            // recorded the timing.
            throw e;
        } finally {
            if(stopWatch != null) {
                stopWatch.stop();
                // Example: if the recorded maximum is 40 and this report took 55, the maximum
                // becomes 55 and is logged; a report taking 30 leaves it unchanged.
                if(stopWatch.getTime() > metrics.maxFcrProcessingTime.get()) {
                    metrics.maxFcrProcessingTime.set(stopWatch.getTime());
                    LOG.info("[recorded current highest fcr processing time] {} msec", metrics.maxFcrProcessingTime.get());
                }
            }
        }
    }


    /**
     * Answers status 1 if the credentials are not a file server's. Otherwise it requires a known
     * active sender before the real comparison runs.
     */
    private FileServerVolumeListResponse fileServerVolumeList(FileServerVolumeListRequest req) throws Exception {
        FileServerVolumeListResponse.Builder resp =
                FileServerVolumeListResponse.newBuilder().setCreds(cldbCreds);
        // Counted before the credential check, so rejected requests are included.
        metrics.numFileServerVolumeReports.inc();

        if (!cldbServer.requestFromFileServer(req.getCreds())) {
            return resp.setStatus(1).build();
        }
        FileServer fs = topology.getFileServerFromId(req.getServerId());
        // An unknown or inactive sender gets status 0 and a fixed interval of 20 instead of the
        // configured one, and nothing is queued for it.
        if (fs == null || !fs.isActive()) {
            LOG.warn(cldbServer.unknownFileServerLogMessage("fileServerVolumeList"));
            /* fileserver is not in active list. ignore processing container report */
            return resp.setVolumeReportInterval(20).
                    setStatus(0).build();
        }
        return fileServerVolumeList(fs, req);
    }

    private FileServerReadwriteCidMapsResponse processRWContainersFCR(FileServerReadwriteCidMapsRequest req) throws Exception {
        // Counted before the credential check, like the volume report counter.
        metrics.numRWContainerReports.inc();
        FileServerReadwriteCidMapsResponse.Builder resp =
                FileServerReadwriteCidMapsResponse.newBuilder().setCreds(cldbCreds);
        if (!cldbServer.requestFromFileServer(req.getCreds())) {
            return resp.setStatus(1).build();
        }
        FileServer fs = topology.getFileServerFromId(req.getServerId());
        if (fs == null || !fs.isActive()) {
            LOG.warn(cldbServer.unknownFileServerLogMessage("fileServerReadWriteCidMaps"));

            /* fileserver is not in active list. ignore processing container report */
            return resp.setContainerReportInterval(20).
                    setStatus(0).build();
        }
        return fileServerReadWriteCidMaps(fs, req);
    }

    /**
     * Unlike the other two handlers, this one increments no metric and sets no report interval in
     * its early replies.
     */
    private FileServerSnapshotCidMapsResponse fileServerSnapshotCidMaps(FileServerSnapshotCidMapsRequest req) {
        FileServerSnapshotCidMapsResponse.Builder resp =
                FileServerSnapshotCidMapsResponse.newBuilder().setCreds(cldbCreds);
        if (!cldbServer.requestFromFileServer(req.getCreds())) {
            return resp.setStatus(1).build();
        }
        FileServer fs = topology.getFileServerFromId(req.getServerId());
        if (fs == null || !fs.isActive()) {
            LOG.warn(cldbServer.unknownFileServerLogMessage("fileServerSnapshotCidMaps"));

            /* fileserver is not in active list. ignore processing container report */
            return resp.setStatus(0).build();
        }
        // In this mode the report is accepted without processing, so containers of unknown
        // snapshots are not scheduled for deletion until the CLDB leaves MASTER_REGISTER_READY.
        if (conf.getMode() == CLDBMode.MASTER_REGISTER_READY) {
            return resp.setStatus(0).build();
        }
        return fileServerSnapshotCidMaps(fs, req);
    }

    /**
     * Process read write container report of a FileServer.
     *
     * @param fileServer (IN): the FileServer originating this request
     * @param req (IN): actual request
     * @return status of processing the request, or throw an exception.
     */
    private FileServerReadwriteCidMapsResponse fileServerReadWriteCidMaps(
            FileServer fileServer,
            FileServerReadwriteCidMapsRequest req) throws Exception {
        // Stays 0 unless a volume other than the KvStore volume is skipped in
        // MASTER_REGISTER_READY mode, which sets it to 3.
        int status = 0;
        FileServerReadwriteCidMapsResponse.Builder resp =
                FileServerReadwriteCidMapsResponse.newBuilder().setCreds(cldbCreds).
                        setContainerReportInterval(conf.cldbFileServerContainerReportIntervalSec());

        Server server = fileServer.getServer();
        // Three request kinds are handled. verifiedMissingMode is checked first, so it wins if
        // both flags are set. The two verified modes are follow-ups in which the file server
        // confirms what an earlier report flagged, and they change state only when the CLDB is
        // master read-write.
        boolean verifiedMissingMode = req.getVerifiedMissingMode();
        if (verifiedMissingMode) {
            if (conf.isMasterReadWrite()) {
                LOG.info("FS {} confirmed that it is missing some containers", fileServer.printable());
                for (ContainerMap cidMap : req.getVerifiedMissingCidMapsList()) {
                    for (ContainersOnStoragePool sps : cidMap.getSpContainersList()) {
                        // Confirmed missing containers are handled one storage pool at a time. If
                        // the CLDB's own file server lost the KvStore container, this can shut
                        // down the CLDB.
                        replicateMissingContainers(server, sps.getSpId(), sps.getContainersList());
                    }
                }
            }
            /* nothing more to process */
        } else if (req.hasVerifiedReplicasMode() && req.getVerifiedReplicasMode()) {
            if (conf.isMasterReadWrite()) {
                LOG.info("FS {} confirmed mis-match of replicas, fixing replica chains", fileServer.printable());
                for (ContainerMap cidMap : req.getVerifiedMissingReplicasList()) {
                    for (ContainersOnStoragePool sps : cidMap.getSpContainersList()) {
                        // cidMap.getId() is the volume id. Chain fixes run container by container,
                        // each under that container's lock.
                        fixContainerReplicaChain(fileServer, cidMap.getId(), sps.getSpId(), sps.getContainersList());
                    }
                }
            }
            /* nothing more to process */
        } else {
            // Normal report: for each volume, reported ids are compared per storage pool with the
            // table, and KvStore container checks are added. One verify-missing command per volume
            // is queued, then container states are checked and one verify-downstream command per
            // volume is queued. This counter sums storage-pool entries across volumes for the
            // debug log only.
            int numReplicasToVerify = 0;
            // These three lists are reused for every volume and cleared when each volume starts,
            // so entries from a previous volume never reach the next volume's command.
            List<ContainersOnStoragePool> missingContainersOfVolume = new ArrayList<>();
            List<Integer> cidsReported = new ArrayList<>();
            List<String> missingSps = new ArrayList<>();
            for (ContainerMap cidMap : req.getCidmapsList()) {
                // Volumes no longer known in memory are skipped entirely, including the state
                // checks of their containers.
                if (volumeMap.getVolumeInfoInMemory(cidMap.getId()) == null) {
                    LOG.debug("[FileServerReadwriteCidMapsProc] volume: {} is already deleted, skipping it.",
                            cidMap.getId());
                    continue;
                }

                if(LOG.isDebugEnabled()) {
                    for(String sp: fileServer.getStoragePools()) {
                        LOG.debug("Finding missing containers in StoragePool {} on FileServer {}", sp, fileServer.printable());
                    }
                }
                missingContainersOfVolume.clear();
                cidsReported.clear();
                missingSps.clear();
                // missingSps starts with every storage pool of the file server. Each pool that
                // appears in the report is removed below, so what remains are the pools that
                // reported nothing for this volume.
                missingSps.addAll(fileServer.getStoragePools());
                List<String> rootCidSps = null;
                // The KvStore volume is processed in every mode, with rootCidSps listing the pools
                // that should hold its container. Other volumes are skipped with status 3 when the
                // CLDB is in MASTER_REGISTER_READY mode.
                if (cidMap.getId() == conf.getKvStoreVID()) {
                    // Stays null for every other volume, which turns off both KvStore container
                    // checks below.
                    rootCidSps = getStoragePoolHandler().getAllStoragePoolsOfRootCid(server);
                } else if (conf.getMode() == CLDBMode.MASTER_REGISTER_READY) {
                    LOG.debug("Ignoring volume id {} as part of processing read write cidmaps since the CLDB is not read write", cidMap.getId());
                    status = 3;
                    continue;
                }

                boolean logMissingCidsMsg = false;
                for (ContainersOnStoragePool csp : cidMap.getSpContainersList()) {
                    // Rebuilt for each storage pool, so the table comparison sees only the ids
                    // that pool reported.
                    cidsReported.clear();
                    for (ContainerIdentity c : csp.getContainersList()) {
                        cidsReported.add(c.getCid());
                    }
                    missingSps.remove(csp.getSpId());
                    // The file server may limit its report to a cid range; a missing bound
                    // defaults to 0 or Integer.MAX_VALUE. Example: a range with only maxCid 500
                    // gives 0 to 500, so table containers above 500 on this pool are not treated
                    // as missing.
                    Integer minCid = 0;
                    Integer maxCid = Integer.MAX_VALUE;
                    if ( csp.hasCidRange() ) {
                        IntegerRange r = csp.getCidRange();
                        if (r.hasMinCid()) {
                            minCid = r.getMinCid();
                        }
                        if (r.hasMaxCid()) {
                            maxCid = r.getMaxCid();
                        }
                        LOG.debug("FileServerReadWriteCidMaps: FileServer {}",
                                fileServer.printable() + " sent a cid range " + minCid + " to " + maxCid +
                                        " for volume " + cidMap.getId() + " for StoragePool " + csp.getSpId());
                    }

                    // Only a master read-write CLDB consults the table; a null result means
                    // nothing is missing on this pool.
                    if (conf.isMasterReadWrite()) {
                        List<ContainersOnStoragePool> missingContainersOnSp =
                                tableStore.missingContainersOfVolumeOnStoragePool(
                                cidMap.getId(), csp.getSpId(), cidsReported, minCid, maxCid);
                        if (missingContainersOnSp != null) {
                            missingContainersOfVolume.addAll(missingContainersOnSp);
                            // Set only for misses found in the table, so the summary info log
                            // below is skipped when the only misses are KvStore container entries,
                            // which are logged as warnings instead.
                            logMissingCidsMsg = true;
                        }
                    }
                    /* container id 1 is the KvStore container */
                    if (cidMap.getId() == conf.getKvStoreVID() &&
                            Table.containerInRange(1, minCid, maxCid) &&
                            rootCidSps != null &&
                            rootCidSps.contains(csp.getSpId())) {
                        // The KvStore container is expected only if id 1 lies in the reported
                        // range and this pool holds the root container. If it was not reported, an
                        // entry with only id 1 for this pool is added.
                        boolean found = cidsReported.contains(1);
                        if (!found) {
                            LOG.warn("FileServer {} did not include the KvStore container in its FCR. Asking FileServer to confirm missing container",
                                    fileServer.printable());
                            ContainerIdentity.Builder builder = ContainerIdentity.newBuilder();
                            ContainerIdentity rootCid = builder.setCid(1).build();
                            ContainersOnStoragePool.Builder b =
                                    ContainersOnStoragePool.newBuilder().setSpId(csp.getSpId()).addContainers(rootCid);
                            missingContainersOfVolume.add(b.build());
                        }
                    }
                }

                // Pools that sent nothing for the KvStore volume are also checked. Example: pools
                // A, B and C, a report covering only A, and rootCidSps {B} leave missingSps {B,
                // C}. Only B gets an entry with container 1; C is skipped.
                if (missingSps.size() > 0 &&
                        cidMap.getId() == conf.getKvStoreVID() && rootCidSps != null) {
                    for (String sp : missingSps) {
                        if (!rootCidSps.contains(sp)) {
                            continue;
                        }
                        LOG.warn("FileServer {} did not include the KvStore container in its FCR. Asking FileServer to confirm missing container",
                                fileServer.printable());
                        ContainerIdentity.Builder builder = ContainerIdentity.newBuilder();
                        ContainerIdentity rootCid = builder.setCid(1).build();
                        ContainersOnStoragePool.Builder b =
                                ContainersOnStoragePool.newBuilder().setSpId(sp).addContainers(rootCid);
                        missingContainersOfVolume.add(b.build());
                    }
                }

                // The list is never null here. At most one verify-missing command per volume is
                // queued, combining table misses and KvStore container entries from all of the
                // volume's pools.
                if (missingContainersOfVolume != null && missingContainersOfVolume.size() > 0) {
                    if (logMissingCidsMsg && LOG.isInfoEnabled()) {
                        LOG.info("FileServer {} did not include {}  containers in FCR. Requesting node to confirm missing containers",
                                fileServer.printable(), missingContainersOfVolume.size());
                    }
                    FileServerCommand volumeContainersMissingVerifyCmd =
                            ContainerUtils.makeFileServerCommandVolumeContainersVerifyMissing(
                                    cidMap.getId(),
                                    missingContainersOfVolume);
                    // Queued by server id, so the whole file server receives the command rather
                    // than a single pool.
                    fsCmdsQueue.addFileServerWorkUnit(server.getServerId(), volumeContainersMissingVerifyCmd);
                }
                /* If CLDB not read write, do NOT process further */
                if (conf.getMode() == CLDBMode.MASTER_REGISTER_READY) {
                    // Only the KvStore volume reaches this point in MASTER_REGISTER_READY mode,
                    // since other volumes were skipped earlier. It gets missing checks but no
                    // state checks.
                    continue;
                }
                /*
                 * Check if fileserver has lost the acknowledgement for the Active->Valid
                 * state change. If found, TRY to Invalidate it.
                 */
                List<ContainersOnStoragePool> verifyReplicaChain = new ArrayList<>();
                // checkContainerState may also queue deletes and invalidations and hand off
                // offline repairs as side effects. Only containers with missing downstream
                // replicas are returned and go into the verify-downstream command.
                for (ContainersOnStoragePool csp : cidMap.getSpContainersList()) {
                    List<ContainerIdentity> toVerifyReplicas = checkContainerState(fileServer, cidMap.getId(), csp.getSpId(), csp.getContainersList());
                    if ( ( toVerifyReplicas != null ) && ( toVerifyReplicas.size() > 0 ) ) {
                        ContainersOnStoragePool tmp = ContainersOnStoragePool.newBuilder().setSpId(csp.getSpId()).addAllContainers(toVerifyReplicas).build();
                        verifyReplicaChain.add(tmp);
                    }
                }
                if(verifyReplicaChain.size() > 0) {
                    numReplicasToVerify += verifyReplicaChain.size();
                    FileServerCommand missingReplicasVerifyCmd =
                            ContainerUtils.makeFileServerCommandVolumeContainersVerifyDownstream(
                                    cidMap.getId(),
                                    verifyReplicaChain);
                    // Sent after the verify-missing command for the same volume, since both go
                    // through the same server queue in this order.
                    fsCmdsQueue.addFileServerWorkUnit(server.getServerId(), missingReplicasVerifyCmd);
                }
            }
            if (numReplicasToVerify != 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Requesting fileServer {} to verify replica chain for {} containers",
                            fileServer.printable(), numReplicasToVerify);
                }
            }
        }
        return resp.setStatus(status).build();
    }

    /**
     * Applies a file server's confirmation that downstream replicas are missing. Each container
     * stays locked for its whole check and update, and the finally block unlocks it even when a
     * continue skips the container.
     */
    private void fixContainerReplicaChain(FileServer fileServer, int volumeId, String spid, List<ContainerIdentity> containersList) {
        Server server = fileServer.getServer();
        for(ContainerIdentity c: containersList) {
            int cid = c.getCid();
            lockContainer(cid);
            try {
                // A cache entry means the container's creation is still in progress, so its chain
                // is left alone.
                if (verificationCache.get(cid) != null) {
                    LOG.warn("fixContainerReplicaChain during FCR for container: {} from FileServer {} Ignoring since container create still in progress.", cid, fileServer.printable());
                    continue;
                }
                ContainerInfo cInfo = containersMap.containerLookup(cid);
                if (cInfo == null) {
                    continue;
                }
                // Missing replicas are recomputed from the current container info rather than
                // taken from the request. Replicas that were found again or went into resync since
                // the earlier report are therefore not touched.
                List<Server> missingReplicas = findMissingReplicas(spid, c, cInfo);
                if (missingReplicas != null && missingReplicas.size() > 0) {
                    boolean fixedChain = false;
                    MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
                    String infoLogMsg = null;
                    // STAR: each missing replica that is still in the server list is moved from
                    // active to inactive; one that is not found is only logged. infoLogMsg keeps
                    // the message for the last replica moved.
                    if (mCInfo.getType() == ContainerReplType.STAR) {

                        for (Server replica : missingReplicas) {
                            int replicaIndex = mCInfo.getIndexInServers(
                                    replica.getSpInfo().getSpId(), replica.getServerId());
                            if (replicaIndex == -1) {
                                LOG.debug("fixContainerReplicaChain during container report for container: {} from FileServer {} Cannot find downstream {} in active list. Not removing this as downstream",
                                        cid, fileServer.printable(), Util.printOneIpAddress(replica));
                            } else {
                                if (LOG.isInfoEnabled()) {
                                    StringBuilder sb = new StringBuilder("FileServer ");
                                    sb.append(fileServer.printable());
                                    sb.append(" did not report ");
                                    sb.append(Util.printOneIpAddress(replica));
                                    sb.append(" as a replica");
                                    infoLogMsg = sb.toString();
                                }

                                mCInfo.moveReplicaFromActiveToInactive(replicaIndex);
                                fixedChain = true;
                            }
                        }
                    } else {
                        // Other chain types use only the first downstream id the file server
                        // reported. An id of 0, or the id of a server the topology does not know,
                        // is treated as no downstream.
                        long reportedReplicaId = c.getDownstreamReplicas(0);
                        // The reporter's own position in the chain; without it there is nothing to
                        // cut from, so the container is skipped.
                        int activeIndex = mCInfo.getIndexInServers(spid, server.getServerId());
                        if (activeIndex == -1) {
                            /* fileserver is not in active list. ignore processing container report */
                            LOG.debug("fixContainerReplicaChain during container report for container: {} from FileServer {} has missing replicas. But, fileserver is not in the active list. Ignoring",
                                    cid, fileServer.printable());
                            continue;
                        }
                        /*
                         * If the replica reported by the fileserver is known, use that info, else
                         * treat it as if no downstream replica was reported.
                         */
                        FileServer reportedFs = null;
                        Server reportedReplica = null;
                        if (reportedReplicaId != 0) {
                            reportedFs = topology.getFileServerFromId(reportedReplicaId);
                            if (reportedFs == null) {
                                reportedReplicaId = 0;
                            }
                        }
                        if (reportedReplicaId == 0) {
                            if (LOG.isInfoEnabled()) {
                                StringBuilder sb = new StringBuilder("FileServer ");
                                sb.append(fileServer.printable());
                                sb.append(" reported no downstream replicas");
                                infoLogMsg = sb.toString();
                            }
                            // Everything after the reporter is made inactive. Example: with active
                            // servers S0, S1, S2 and S3 and the reporter at index 1, the call
                            // receives index 2.
                            mCInfo.makeAllReplicasInactive(activeIndex + 1);
                            fixedChain = true;
                        } else {
                            // For a non-STAR chain, findMissingReplicas yields at most the single
                            // next server, so this is the server right after the reporter. The
                            // replicas from it to the reported downstream are handed to
                            // makeIntermediateReplicasInactive.
                            Server expectedReplica = missingReplicas.get(0);
                            reportedReplica = reportedFs.getServer();
                            long expectedReplicaId = expectedReplica.getServerId();
                            if (LOG.isInfoEnabled()) {
                                StringBuilder sb = new StringBuilder("FileServer");
                                sb.append(fileServer.printable());
                                sb.append(" reported downstream ");
                                sb.append(Util.printOneIpAddress(reportedReplica));
                                sb.append(" while expected downstream is ");
                                sb.append(Util.printOneIpAddress(expectedReplica));
                                infoLogMsg = sb.toString();
                            }
                            mCInfo.makeIntermediateReplicasInactive(expectedReplicaId, reportedReplicaId);
                            fixedChain = true;
                        }
                    }

                    // Epochs are bumped, passing the index of the last server, and the change is
                    // persisted with its work units only when the chain was actually changed.
                    if (fixedChain) {
                        mCInfo.updateEpochAll(mCInfo.getServers().size() - 1, false);
                        mCInfo.setLogMsg(infoLogMsg);
                        getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
                    }
                }
            } finally {
                unlockContainer(cid);
            }
        }
    }

    /**
     * Returns containers whose expected downstream replicas the file server did not list, with
     * those replica ids attached, or null if there are none. Along the way it deletes containers
     * the CLDB does not know. It batches fsck-repaired and lost-response containers for offline
     * handling after the loop, and invalidates replicas on pools absent from the container's
     * server lists.
     */
    private List<ContainerIdentity> checkContainerState(FileServer fileServer, int volumeId, String spid, List<ContainerIdentity> containersList) throws Exception {
        Server server = fileServer.getServer();
        List<ContainerIdentity> containersMissingReplicas = null;
        List<Integer> repairedContainers = null;
        List<Integer> containersMissingStateChangeInfo = null;
        for (ContainerIdentity c : containersList) {
            int cid = c.getCid();
            // Containers still being created are skipped for all checks in this report.
            if (verificationCache.get(cid) != null) {
                LOG.debug("CheckContainerState during container report for container: {} from FileServer {} Container still in progress. Ignoring processing container report for now", cid, fileServer.printable());
                continue;
            }

            ContainerInfo cInfo = containersMap.containerLookupWithoutLocations(cid);
            // A container unknown to the CLDB is deleted from the reporting pool and gets no
            // further checks.
            if (cInfo == null) {
                LOG.debug("CheckContainerState during container report for container: {} Container not found.replica. Queuing CONTAINER_DELETE for container {} to FileServer {}",
                        cid, cid, fileServer.printable());
                /* the container is not known to CLDB, delete it from the fileserver */
                containers.deleteUnknownContainer(cid, volumeId, spid, server.getServerId(), true, "Unknown container in FCR");
                continue;
            }
            // With replica chain correction on, a container is skipped entirely during a detected
            // cluster restart, and so is one with skipLostResponseCheck set. Both continues also
            // bypass the fsck and unknown-replica checks further down.
            if (conf.replicaChainCorrectionEnabled()) {
                if (conf.clusterRestartDetectionEnabled() && cldbServer.getInClusterRestart()) {
                    continue;
                }
                if (c.getPartOfReplicaChain()) {
                    if (c.hasSkipLostResponseCheck() && c.getSkipLostResponseCheck()) {
                        LOG.debug("checkLostResponse: Skipping Cid: {} since fileserver indicated so", cid);
                        continue;
                    }
                    // If the reporting pool's entry in the active list is in any state other than
                    // VALID, the file server is taken to have missed the reply to a state change.
                    // The container is then batched for offline handling.
                    int aIndex = ContainerMacros.indexInList(spid, cInfo.getAServersList());
                    if (aIndex != -1) {
                        Server aServer = (Server) cInfo.getAServersList().get(aIndex);
                        if (aServer.getState() != Server.ReplicaState.VALID) {
                            LOG.warn("checkContainerState:For Container ID:{} on FileServer {} sp: {} Response of {} seem to be lost. Handle offline by INVALIDATING it", cid, fileServer.printable(), spid, Util.replicaStateToString(aServer.getState()));
                            if (containersMissingStateChangeInfo == null) {
                                containersMissingStateChangeInfo = new ArrayList<>();
                            }
                            containersMissingStateChangeInfo.add(cid);
                        }
                    }
                }
                List<Server> missingReplicas = findMissingReplicas(spid, c, cInfo);
                if (missingReplicas != null && missingReplicas.size() > 0) {
                    ContainerIdentity.Builder ciB = ContainerIdentity.newBuilder().setCid(cid);
                    // CASCADE entries carry only the first missing downstream, and STAR entries
                    // carry every missing one. Other types get an entry holding just the cid.
                    if (cInfo.getType() == ContainerReplType.CASCADE) {
                        ciB.addDownstreamReplicas(missingReplicas.get(0).getServerId());
                    } else if (cInfo.getType() == ContainerReplType.STAR) {
                        LOG.info("STAR Container:{} FileServer:{} has some missing replica", cid, fileServer.printable());
                        for (Server replica : missingReplicas) {
                            ciB.addDownstreamReplicas(replica.getServerId());
                        }
                    }
                    if (containersMissingReplicas == null) {
                        containersMissingReplicas = new ArrayList<>();
                    }
                    containersMissingReplicas.add(ciB.build());
                    if (LOG.isDebugEnabled()) {
                        for (Server m : missingReplicas) {
                            FileServer mFs = topology.getFileServerFromId(m.getServerId());
                            if (mFs == null) {
                                continue;
                            }
                            LOG.debug("FileServer {} did not report {} as downstream replica for container {} Asking fileserver to verify the missing downstream replica",
                                    fileServer.printable(), mFs.printable(), cid);
                        }
                    }
                }
            }
            // Containers fixed by fsck are batched. For all others, the code checks whether the
            // reporting pool appears in any of the container's three server lists.
            if (c.getFixedbyfsck()) {
                if (repairedContainers == null) {
                    repairedContainers = new ArrayList<>();
                }
                repairedContainers.add(cid);
            } else {
                boolean unknownReplica = (getServerIndexOfSp(spid, cInfo.getAServersList()) == -1
                        && getServerIndexOfSp(spid, cInfo.getIServersList()) == -1
                        && getServerIndexOfSp(spid, cInfo.getUServersList()) == -1);
                // A pool absent from all three lists gets an invalidate command on the container
                // command queue, keyed by the storage pool id.
                if (unknownReplica) {
                    LOG.debug("ContainerReport checkContainerState: FileServer {} reported container {} which is not in any list. Queueing INVALIDATE msg",
                            fileServer.printable(), cid);
                    FileServerCommand invalidCmd = ContainerUtils.makeFileServerCommandInValidContainer(cid, spid);
                    cntrCmdsQueue.addFileServerWorkUnit(spid, invalidCmd);
                }
            }
        }
        // Both batches are handed over once per storage pool after the loop rather than once per
        // container.
        if (repairedContainers != null) {
            ContainerReplicasManager.getInstance().processRepairedContainersOffline(server, spid, repairedContainers);
        }

        if (containersMissingStateChangeInfo != null) {
            ContainerReplicasManager.getInstance().processLostResponseContainersOffline(server, spid, containersMissingStateChangeInfo);
        }
        return containersMissingReplicas;
    }

    /**
     * Handles containers that a file server confirmed missing on one storage pool. In
     * MASTER_REGISTER_READY mode, only the KvStore container has its lost replica removed, and the
     * others are just logged; otherwise the whole list goes to offline processing.
     */
    private void replicateMissingContainers(Server fileServer, String spid, List<ContainerIdentity> containerIds) throws Exception {
        // A lost KvStore container stops the CLDB only when the reporting server is this CLDB's
        // own server.
        if(fileServer.getServerId() == conf.getServerId()) {
            /*
             * lost root volume container basically causes the cldb process to fail
             */
            boolean lostKvStoreContainer = false;
            for (ContainerIdentity c : containerIds) {
                if (isKvStoreContainer(c.getCid())) {
                    lostKvStoreContainer = true;
                    break;
                }
            }
            if(lostKvStoreContainer) {
                String msg = "Local MFS "+ Util.printIPAddresses(fileServer)
                        + " reported that it lost container "
                        + conf.getKvStoreCID() + " Stopping CLDB";
                CLDBServerHolder.getInstance().getCLDB().shutdown(msg,
                        null);
            }
        }

        if (conf.getMode() == CLDBMode.MASTER_REGISTER_READY) {
            for (ContainerIdentity c : containerIds) {
                int cid = c.getCid();
                LOG.debug("Missing container containerId: {} on StoragePool {} from Server: {}",
                        cid, spid, Util.printIPAddresses(fileServer));

                if (!isKvStoreContainer(cid)) {
                    LOG.debug("MissingContainersReReplicate: Could not process container {} on StoragePool {} since the CLDB is read only. Ignoring this container",
                            cid, spid);
                } else {
                    String logMsg = null;
                    logMsg = "Rereplicate missing kvstore container";
                    ContainerReplicasManager.getInstance().containerRemoveLostReplica(cid,
                            spid,
                            fileServer.getServerId(),
                            logMsg,
                            fileServer.getIpsList());
                }
            }
            return;
        }
        ContainerReplicasManager.getInstance().processMissingContainersOffline(fileServer, spid, containerIds);
    }

    /**
     * Returns the downstream servers of the reporting pool that the file server did not list. It
     * returns null when the part-of-chain flag is absent or false, the container has no master
     * server, the pool is not in the active list, or the pool has no downstream. An empty result
     * is also returned as null.
     */
    private List<Server> findMissingReplicas(String spid, ContainerIdentity c, ContainerInfo cInfo) {
        if (!c.hasPartOfReplicaChain()) {
            return null;
        }
        if (!cInfo.hasMServer()) {
            return null;
        }
        List<Server> missingReplicas = null;

        if (c.getPartOfReplicaChain()) {
            int activeIndex = getServerIndexOfSp(spid, cInfo.getAServersList());
            if (activeIndex == -1) {
                return null;
            }
            // Example: cascade active list S0, S1, S2 with the reporter at index 0 gives
            // downstream S1; a report listing only S2 makes S1 missing.
            List<Server> downstreamReplicas = getDownstreamReplicas(activeIndex, cInfo.getAServersList(), cInfo.getType());
            if (downstreamReplicas == null) {
                return null;
            }
            for (Server m : downstreamReplicas) {
                /* if downstream is being resync'd */
                if (m.getResync()) {
                    continue;
                }
                boolean downstreamFound = false;
                for (Long replicas : c.getDownstreamReplicasList()) {
                    /* Ted event 1402: FCR_MARK_REPLICA_MISSING */
                    if (tedServer != null && tedServer.eventEnabled(1402) && !isKvStoreContainer(cInfo.getContainerId())) {
                        /* no point checking anything else */
                        LOG.debug("Ted Event: FCR_MARK_REPLICA_MISSING: Marking all replicas as Missing");
                        break;
                    }
                    // The reported Long is unboxed, so the ids are compared numerically.
                    if (replicas == m.getServerId()) {
                        downstreamFound = true;
                        break;
                    }
                }
                if (!downstreamFound) {
                    if (missingReplicas == null) {
                        missingReplicas = new ArrayList<>();
                    }
                    missingReplicas.add(m);
                }
            }
        }
        return missingReplicas;
    }


    /**
     * STAR: only the master at index 0 has downstreams, namely all the other servers; any other
     * index gives null. Other types have the single next server as downstream. Example: three
     * servers and index 2 give nextIndex 3, not below 3, so null. A one-server STAR list at index
     * 0 gives an empty list.
     */
    private List<Server> getDownstreamReplicas(int index, List<Server> servers, ContainerReplType replType) {
        List<Server> result = null;

        if (replType == ContainerReplType.STAR) {
            /* if master, then all other servers are my downstream */
            if (index == 0) {
                result = new ArrayList<Server>();
                for (int j = 1; j < servers.size(); j++) {
                    result.add(servers.get(j));
                }
            }
        } else {
            int nextIndex = index + 1;
            if (nextIndex < servers.size()) {
                result = new ArrayList<Server>();
                result.add(servers.get(nextIndex));
            }
        }
        return result;
    }

    /**
     * Linear scan returning the first index whose storage pool id matches, or -1. idx is
     * incremented before the test, so the first server is index 0.
     */
    private int getServerIndexOfSp(String spid, List<Server> servers) {
        int idx = -1;
        for (Server server : servers) {
            idx++;
            if (server.getSpInfo().getSpId().equals(spid)) {
                return idx;
            }
        }
        return -1;
    }


    /**
     * Compares the volumes the file server listed with the volumes the CLDB expects on its storage
     * pools. It asks the file server to confirm the missing containers of each expected volume it
     * did not list, and updates the access time of listed accessed volumes that are in the
     * expected set.
     */
    private FileServerVolumeListResponse fileServerVolumeList(FileServer fileServer, FileServerVolumeListRequest req) throws Exception {

        FileServerVolumeListResponse.Builder resp =
                FileServerVolumeListResponse.newBuilder().setCreds(cldbCreds).setVolumeReportInterval(conf.cldbFileServerContainerReportIntervalSec());

        Server server = fileServer.getServer();
        List<String> validSps = req.getSpIdsList();
        // If the request names no pools, the pools currently heartbeating for this file server are
        // used.
        if (validSps == null || validSps.size() == 0 ) {
            validSps = spManager.getHeartbeatingStoragePoolsOfFileServer(fileServer);
        }
        Set<Integer> fileServerVolumeIds = new HashSet<Integer>();
        fileServerVolumeIds.addAll(req.getIdsList());

        Set<Integer> fileServerVolumeAccessed = new HashSet<Integer>();
        fileServerVolumeAccessed.addAll(req.getVolAccessedList());

        Set<Integer> volumeIds = new HashSet<Integer>();
        // Outside master read-write mode the table is not read, so the expected set holds at most
        // the KvStore volume.
        if (conf.isMasterReadWrite()) {
            volumeIds.addAll(tableStore.volumesOnFileServer(validSps));
        }

        if(LOG.isDebugEnabled()) {
            LOG.debug("Processing FileServerVolumeList from fileServer: {}", Util.printIPAddresses(server));
        }

        // The KvStore volume is expected whenever this server holds a pool of the root container,
        // even if the table does not list it.
        List<String> rootCidSps = getStoragePoolHandler().getAllStoragePoolsOfRootCid(server);
        if (rootCidSps != null && rootCidSps.size() > 0) {
            volumeIds.add(conf.getKvStoreVID());
        }
        for (Integer volId : volumeIds) {
            if (volumeMap.getVolumeInfoInMemory(volId) == null) {
                LOG.debug("[FileServerVolumeListProc] volume: {} is already deleted, skipping it.", volId);
                continue;
            }
            if (!fileServerVolumeIds.contains(volId)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServer volume list from {} is missing volume {}", fileServer.printable(), volId);
                }

                List<ContainersOnStoragePool> containersOfVolume = new ArrayList<>();
                if (volId == conf.getKvStoreVID()) {
                    /*
                     * For the rootCid Volume, only the KvStore container (id 1) is reported
                     * missing, once for each StoragePool holding it.
                     */
                    for (String rootCidSp : rootCidSps) {
                        ContainerIdentity.Builder builder = ContainerIdentity.newBuilder();
                        ContainerIdentity rootCidId = builder.setCid(1).build();
                        ContainersOnStoragePool.Builder b = ContainersOnStoragePool.newBuilder();
                        b.setSpId(rootCidSp);
                        b.addContainers(rootCidId);
                        containersOfVolume.add(b.build());
                    }
                } else {
                    // Here the continue also skips the access time update for this volume.
                    if (conf.getMode() == CLDBMode.MASTER_REGISTER_READY) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("FileServer volume list from {} is missing volume {} But, CLDB is not read write mode, ignoring", Util.printIPAddresses(server), volId);
                        }
                        continue;
                    }
                    // For other volumes, every container the scanner finds for the volume on the
                    // valid pools is reported as missing.
                    containersOfVolume = SpVolCidScanner.getInstance().allContainersOfVolumeOnFileServer(validSps, volId);
                }
                if (containersOfVolume != null && containersOfVolume.size() > 0) {
                    LOG.info("FileServer {} did not report volume {} as part of FCR. Requesting node to  confirm missing containers",
                            fileServer.printable(), volId);
                    FileServerCommand cmd = ContainerUtils.makeFileServerCommandVolumeContainersVerifyMissing(volId,
                            containersOfVolume);
                    fsCmdsQueue.addFileServerWorkUnit(server.getServerId(), cmd);
                }
            }
            // Only volumes in the expected set are visited, so an accessed volume outside that set
            // gets no update.
            if (fileServerVolumeAccessed.contains(volId)) {
                containersMap.volumeAtimeUpdate(volId);
            }
        }
        return resp.setStatus(0).build();
    }

    private StoragePoolHandler getStoragePoolHandler() {
        return StoragePoolHandler.getInstance();
    }

    private FileServerSnapshotCidMapsResponse fileServerSnapshotCidMaps(FileServer fileServer,
                                                                        FileServerSnapshotCidMapsRequest req) {
        Server server = fileServer.getServer();
        // Snapshots known to SnapshotDB are left alone. For unknown snapshot ids, each storage
        // pool's reported containers are scheduled for deletion.
        for (ContainerMap cidMap : req.getCidmapsList()) {
            int snapId = cidMap.getId();
            SnapshotInfo sInfo = SnapshotDB.getInstance().getSnapshotInfo(snapId, false);
            if (sInfo != null) {
                continue;
            }

            /* containers of unknown snapshots are scheduled for deletion */
            LOG.info("ContainerReport SnapshotCidMaps: Deleting SnapshotContainers reported by FileServer: {} of unknown snapshotId {}",
                    fileServer.printable(), snapId);

            for (ContainersOnStoragePool csp : cidMap.getSpContainersList()) {
                List<Integer> snapCidsReported = new ArrayList<Integer>();
                for (ContainerIdentity container : csp.getContainersList()) {
                    snapCidsReported.add(container.getCid());
                }
                // Deletion runs asynchronously; the response below is built without waiting for
                // it.
                scheduleSnapContainersDeletion(snapId, snapCidsReported, csp.getSpId(), server);
            }
        }
        return FileServerSnapshotCidMapsResponse.newBuilder().
                setContainerReportInterval(conf.cldbFileServerContainerReportIntervalSec()).
                setCreds(cldbCreds).setStatus(0).build();
    }


    private void scheduleSnapContainersDeletion(int snapId, List<Integer> snapCidList, String spid, Server server) {
        // A pool entry with no containers submits no work.
        if (snapCidList.isEmpty()) {
            return;
        }
        Callable<Integer> workItem = new RemoveInvalidSnapshotExecutor(cldbServer, snapId, snapCidList, spid, server);
        // Runs on the cleanup pool, so snapshot deletions do not block report handling.
        CLDBThreadPools.getInstance().getCleanupPool().submit(workItem);
    }

    /**
     * Paired with unlockContainer through try/finally in fixContainerReplicaChain.
     */
    private void lockContainer(int containerId) {
        containersMap.lockContainer(containerId);
    }

    private void unlockContainer(int containerId) {
        containersMap.unlockContainer(containerId);
    }

    private ContainerUpdater getContainerUpdater() {
        return ContainerUpdater.getInstance();
    }

    /**
     * Reads the configured KvStore container id on each call.
     */
    private boolean isKvStoreContainer(int containerId) {
        return containerId == CLDBConfigurationHolder.getInstance().getKvStoreCID();
    }



}
