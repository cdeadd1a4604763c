/*
 * Allocates and assigns containers for volumes, and adds extra replicas to existing containers.
 * createNewContainers validates a request under the per-volume lock and then releases it to call
 * containersCreateWithRetry. That method either creates pregenerated container ids in one bulk
 * key-value operation or submits one ContainerCreateExecutor task per container to a thread pool,
 * then persists the results in batches. containerAssign and assignContainerForTablet hand out
 * containers already cached for a volume and call back into createNewContainers when too few are
 * available, holding per-writer or per-master assign locks. createExtraCopy and createReplicas add
 * resync replicas under the container lock. init must run before any request method, since every
 * one of them reads the stored CLDB's state.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.ec.ECPlacementPolicy;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.ContainerPlacementPolicy;
import com.galvitor.fs.cldb.topology.ContainerPlacementStatus;
import com.galvitor.fs.cldb.topology.DefaultContainerPlacementPolicy;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.RoundRobinContainerPlacementPolicy;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.TableRootCidPlacementPolicy;
import com.galvitor.fs.cldb.topology.TopoGraph;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * State is held in singletons fetched once at construction; the only mutable fields are the CLDB
 * reference set by init and the timestamp that rate-limits one info message.
 */
public class ContainerAllocator implements ContainerAllocatorInf
{
    /**
     * Used as maxContainersAllowed when no spread limit applies; being Integer.MAX_VALUE, no
     * container count can reach it.
     */
    public static final int ANYWHERE = Integer.MAX_VALUE;
    private static final Logger LOG = LogManager.getLogger(ContainerAllocator.class);
    /**
     * Set on the first getInstance call and read under the class monitor after that.
     */
    private static ContainerAllocatorInf s_instance = null;
    private final CLDBServer cldbServer;
    private final Topology topology;
    private final TopoGraph topoGraph;
    private final ActiveVolumeMap volumeMap;
    private final VolumeManager volumeManager;
    private final CLDBConfiguration conf;
    private final Containers containers;
    private final ActiveContainersMap containersMap;
    private final Table tableStore;
    /**
     * Used to reset the pending work units on every storage pool of a server chosen for a new
     * container id.
     */
    private final ContainerCommandsQueue cntrCmdsQueue ;
    private final CLDBMetrics metrics;
    /**
     * Returned by getContainerAllocator for selector algorithm 1, or for algorithm 0 on clusters
     * of at most 100 nodes.
     */
    private final ContainerPlacementPolicy containerAllocatorRR;
    /**
     * Returned by getContainerAllocator for any selector algorithm other than 0 or 1, or for
     * algorithm 0 on clusters larger than 100 nodes.
     */
    private final ContainerPlacementPolicy containerAllocatorRandom;
    /**
     * Attached to every create and assign response, and used as the credentials for creates this
     * class starts itself through createNewContainer.
     */
    private final Security.CredentialsMsg cldbCreds;
    /**
     * Runs ContainerCreateExecutor tasks when containers are created one at a time instead of in
     * bulk.
     */
    private final ExecutorService cntrCreatePool;
    private final AeMap aeMap;
    /**
     * Not final and null until init runs; each request method calls cldb.isRunning() first, so
     * init must be called before them.
     */
    private CLDB cldb;
    private final TableRootCidPlacementPolicy cidOneAllocator;
    /**
     * Reference time for logMsg, which emits its message only when Util.FIVE_MIN has elapsed since
     * this value.
     */
    private long lastMoreContainersLogMsg = 0;
    private final RWCidAllocator rwCidAllocator;
    /**
     * Holds a container id from the moment a create or replica operation is issued until it fails
     * or its result is recorded.
     */
    private final VerificationCache verificationCache;

    /**
     * Only collects singletons; volumeMap, cldbCreds and aeMap are read from the CLDBServer
     * instance, so CLDBServerHolder must already hold it when this runs.
     */
    private ContainerAllocator() {
        cldbServer = CLDBServerHolder.getInstance();
        topology = Topology.getInstance();
        topoGraph = TopoGraph.getInstance();
        volumeMap = cldbServer.getVolumeMap();
        conf = CLDBConfigurationHolder.getInstance();
        containersMap = ActiveContainersMap.getInstance();
        tableStore = com.galvitor.fs.cldb.table.Table.getInstance();
        containers = Containers.getInstance();
        containerAllocatorRR = RoundRobinContainerPlacementPolicy.getInstance();
        containerAllocatorRandom = DefaultContainerPlacementPolicy.getInstance();
        cntrCmdsQueue = ContainerCmdsQueue.getInstance();
        metrics = CLDBMetricsHolder.getInstance();
        cldbCreds = cldbServer.getCldbCreds();
        aeMap = cldbServer.getAeMap();
        cntrCreatePool = CLDBThreadPools.getInstance().getCntrCreatePool();
        volumeManager = VolumeManager.getInstance();
        cidOneAllocator = TableRootCidPlacementPolicy.getInstance();
        rwCidAllocator = RWCidAllocator.getInstance();
        verificationCache = VerificationCache.getInstance();
    }

    @Override
    public void init(CLDB cldb) {
        // Stored for the isRunning checks that open createNewContainers, containerAssign and
        // assignContainerForTablet.
        this.cldb = cldb;
    }

    /**
     * The first call stores whatever LabelBasedAllocator.getInstance() returns and every later
     * call returns that same object; being synchronized, concurrent first calls cannot store two.
     */
    public static synchronized ContainerAllocatorInf getInstance() {
        if (s_instance == null) {
            s_instance = LabelBasedAllocator.getInstance();
        }
        return s_instance;
    }

    /**
     * Runs in three phases: lookup and validation under the volume lock, container creation with
     * no volume lock held, then recording the results under the lock again. The volume is looked
     * up a second time in the last phase because it can be removed while creation runs; in that
     * case status 2 is returned.
     */
    @Override
    public CLDBProto.ContainerCreateResponse createNewContainers(CLDBProto.ContainerCreateRequest req, Common.IPAddress writer)
        throws Exception {

        CLDBProto.ContainerCreateResponse.Builder resp = CLDBProto.ContainerCreateResponse.newBuilder().setCreds(cldbCreds);

        // A missing type, InvalidType or NameSpaceContainer gives status 22 here, although
        // containersCreateWithRetry itself accepts NameSpaceContainer as a root container when
        // called directly.
        if (!req.hasContainerType() || ((req.getContainerType() == CLDBProto.ContainerType.InvalidType) ||
                                        (req.getContainerType() == CLDBProto.ContainerType.NameSpaceContainer))) {
            LOG.error("Invalid Container Type");
            return resp.setStatus(22).build();
        }

        // Status 10010 is returned when the configuration does not allow read-write container
        // creation.
        if (!conf.isRWContainerCreateAllowed()) {
            return resp.setStatus(10010).build();
        }

        if (!cldb.isRunning()) {
            LOG.debug("ContainerCreate: VID: {} No FileServers or CLDB not initialized. CLDB State {}",
                req.getVolumeID(), cldb.getCLDBState());
            return resp.setStatus(11).build();
        }

        // The defaults passed on when the request names no source mirror: mirror id -1, creator id
        // 0 and no creator volume uuid.
        VolumeInfoInMemory volInfo = null;
        CLDBProto.VolumeProperties volProps = null;
        int mirrorContainerId = -1;
        int creatorContainerId = 0;
        Common.GuidMsg creatorVolumeUuid = null;
        int volumeId = req.getVolumeID();
        // The lock covers only the lookup, validation and copying of request fields; it is
        // released in finally before the slow creation step.
        volumeMap.volumesLock.lock(volumeId);
        try {
            volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            if (volInfo == null) {
                return resp.setStatus(1).build();
            }
            volProps = volInfo.getVolumeProperties();
            int retval = validateContainerCreateRequest(req, volProps, volInfo);
            if (retval != 0) {
                return resp.setStatus(retval).build();
            }

            // The creator container id and creator volume uuid are copied only for
            // VTRwConvertibleMirror volumes; for other volumes they keep their defaults even when
            // a mirror id is given.
            if (req.hasSrcMirrorContainerId()) {
                mirrorContainerId = req.getSrcMirrorContainerId();
                if (volProps.getVolumetype() == Common.VolumeType.VTRwConvertibleMirror) {
                    creatorContainerId = req.getCreatorContainerId();
                    creatorVolumeUuid = req.getCreatorVolumeUuid();
                }
            }

            // For mirror volumes the writer is dropped, so placement does not try to put the first
            // copy on the requesting node.
            if (volProps.getIsMirrorVol()) {
                writer = null;
            }
        } finally {
            volumeMap.volumesLock.unlock(volumeId);
        }
        // May sleep for 300000 milliseconds, five minutes; it runs after the volume lock is
        // released, so the volume is not held during the delay.
        invokeTedAction(volumeId);
        // Collects the last nonzero errno reported by a creation task.
        Status retStatus = new Status();
        List<CLDBProto.ContainerInfo> clist = containersCreateWithRetry(req, volProps, writer,
                                          mirrorContainerId, creatorContainerId,
                                          creatorVolumeUuid,
                                          volInfo.getFSVolumeProperties(),
                                          req.getCreds(), retStatus);
        // No created containers maps to status 28 when a task reported 28, and to 5 for every
        // other failure.
        if ((clist == null) || clist.isEmpty()) {
            LOG.error("Could not create a container for volume {}", volProps.getVolumeName());
            int error = (retStatus.getErrno() == 28) ? 28 : 5;
            return resp.setStatus(error).build();
        }
        // Relocked only to record the new containers; they already exist on the fileservers by
        // this point.
        volumeMap.volumesLock.lock(volumeId);
        try {
            volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            if (volInfo == null) {
                // Status 2 when the volume disappeared while the containers were being created.
                return resp.setStatus(2).build();
            }

            // Each created container goes into the assign cache, the volume counts, the active
            // container map and the response, all under the same volume lock.
            for (CLDBProto.ContainerInfo cInfo : clist) {
                recordNewContainerInfo(cInfo, resp);
            }
        } finally {
            volumeMap.volumesLock.unlock(volumeId);
        }
        // Success also tells the caller the configured container size.
        return resp.setStatus(0).setContainerSizeMB(conf.cldbContainerSizeMB()).build();
    }

    /**
     * Puts a newly created container into the volume's assign cache under its master server with
     * the value 0 as passed, counts it by type, adds it to the active container map with an empty
     * size record, and appends it to the response being built.
     */
    private void recordNewContainerInfo(CLDBProto.ContainerInfo cInfo, CLDBProto.ContainerCreateResponse.Builder resp) {
        volumeMap.addContainerToAssignCache(cInfo.getVolumeId(),
                                            cInfo.getContainerId(), 0,
                                            cInfo.getMServer());
        volumeMap.incrNumContainers(cInfo.getVolumeId(), cInfo.getContainerType());
        containersMap.addNewContainer(cInfo);
        containersMap.addEmptyContainerSizeInfo(cInfo.getVolumeId(), cInfo.getContainerId());
        resp.addContainerInfos(cInfo);
        LOG.info("ContainerCreate {}", Util.printInitialContainerInfo(cInfo));
    }

    /**
     * When the volume-level TED action is enabled for this volume, the create is delayed by
     * sleeping; any exception from the sleep is ignored, so an interrupted sleep simply ends the
     * delay early.
     */
    private void invokeTedAction(int volumeId) {
        if (cldbServer.volTedActionEnabled(1000, volumeId)) {
            try {
                LOG.info("Ted event enabled. Delaying the container create");
                Thread.sleep(300000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the status of the first failed check, in this order: permission 1, read-only or
     * conversion 13, missing accounting entity 2, quota 122, container count 22, mirror id with
     * more than one container 22; 0 means the request may proceed.
     */
    private int validateContainerCreateRequest(CLDBProto.ContainerCreateRequest req,
                                               CLDBProto.VolumeProperties volProps,
                                               VolumeInfoInMemory volInfo) {
        // A request without credentials fails the permission check just as a request whose
        // credentials lack the container create/delete right does.
        if (!req.hasCreds() || !volumeManager.canPerformAction(volProps, req.getCreds(),
                SecurityCommandHelper.VOLUME_CONTAINER_CREATE_DELETE_MASK, null)) {
            return 1;
        }
        CLDBProto.MirrorInfo mInfo = volProps.getMirrorInfo();
        // A read-only volume is refused only when it is not a mirror volume, so mirrors can still
        // get containers; a volume whose mirror conversion has started is refused either way.
        if ((volProps.getReadOnly() && !volProps.getIsMirrorVol()) || (mInfo.getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED)) {
            LOG.debug("ContainerCreate volume {} Readonly/convertsion in progress, unable to create container", volProps.getVolumeName());
            return 13;
        }
        AeMap.AeInfoInMemory aeInfo = aeMap.getAeInfoInMemory(volProps.getVolumeAe());
        if (aeInfo == null) {
            LOG.debug("ContainerCreate: VID: {} AE: {} AE not found", volProps.getVolumeId(),
                    Util.aeKeyToString(volProps.getVolumeAe()));
            return 2;
        }
        // checkQuota checks the accounting entity quota first and then the volume quota, and any
        // nonzero result becomes status 122.
        if (checkQuota(volInfo, aeInfo) != 0) {
            LOG.debug("ContainerCreate: Quota exceeded");
            return 122;
        }

        // Accepts 1 to 100 containers inclusive; for example, 0 or 101 give status 22.
        if ((req.getNumContainers() < 1) || req.getNumContainers() > 100) {
            LOG.debug("ContainerCreate: invalid numContainers {} should be between 1 and {}",
                      req.getNumContainers(),
                      100);
            return 22;
        }

        // A request that names a real source mirror container (anything but -1) must create
        // exactly one container, since only one mirror id is carried through.
        if (req.hasSrcMirrorContainerId() && (req.getSrcMirrorContainerId() != -1) &&
            (req.getNumContainers() != 1)) {
            LOG.debug("ContainerCreate: mirrorContainerId {} is provided, " +
                      "the create request has invalid numContainers {}",
                      req.getSrcMirrorContainerId(),
                      req.getNumContainers());
            return 22;
        }
        return 0;
    }

    /**
     * Carries the outcome of resolving the writer for an assign. status 0 means continue; the
     * local-volume path fills ip, hostInfo, volProps and numLocalSps, while the non-local path
     * fills hostInfo, ip and ignoreWriter.
     */
    private class WriterInfo {
        public int status;
        CLDBRpcCommonUtils.IpAddr ip;
        Common.IPAddress hostInfo;
        public CLDBProto.VolumeProperties volProps;
        public int numLocalSps;
        public boolean ignoreWriter;
    }

    /**
     * Checks state, permission, read-only, accounting entity, quota and client fields, resolves
     * the writer, sizes the request, optionally limits how far the volume spreads, and then
     * selects cached containers or creates new ones under the assign lock for the writer's node
     * or, without a writer, for the whole volume.
     */
    @Override
    public CLDBProto.ContainerAssignResponse containerAssign(CLDBProto.ContainerAssignRequest req)
        throws Exception {

        CLDBProto.ContainerAssignResponse.Builder resp = CLDBProto.ContainerAssignResponse.newBuilder().setCreds(cldbCreds);
        if (!cldb.isRunning()) {
            return resp.setStatus(11).build();
        }

        int volumeId = req.getVolumeID();

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            return resp.setStatus(1).build();
        }
        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        // Uses the same create/delete permission mask as container creation, and gives status 1 on
        // failure.
        if (!req.hasCreds() || !volumeManager.canPerformAction(volProps, req.getCreds(),
                SecurityCommandHelper.VOLUME_CONTAINER_CREATE_DELETE_MASK, null)) {
            return resp.setStatus(1).build();
        }

        String volumeName = volProps.getVolumeName();

        // Unlike creation, assigning has no exception for mirror volumes: any read-only volume
        // gets status 13.
        if (volProps.getReadOnly()) {
            LOG.debug("Vol {} is read-only, not assigning containers", volumeName);
            return resp.setStatus(13).build();
        }

        AeMap.AeInfoInMemory aeInfo = aeMap.getAeInfoInMemory(volProps.getVolumeAe());
        if (aeInfo == null) {
            LOG.debug("Missing accounting entity (AE) for volume {}", volumeName);
            return resp.setStatus(2).build();
        }
        if (checkQuota(volInfo, aeInfo) != 0) {
            LOG.debug("Quota exceeded for volume {}", volumeName);
            return resp.setStatus(122).build();
        }
        // Client information is required even for local volumes, whose writer is taken from the
        // volume's own node rather than from the client.
        if (!req.hasClient()) {
            LOG.debug("Missing client information in container assign request");
            return resp.setStatus(22).build();
        }

        // Assigns only hand out data containers.
        CLDBProto.ContainerType cntrType = CLDBProto.ContainerType.DataContainer;
        Common.IPAddress writer;
        CLDBRpcCommonUtils.IpAddr writerIP;
        int status;
        boolean ignoreWriter;
        int numLocalSps = 0;

        // For local volumes with one replica the writer is always the volume's own node and is
        // never ignored; volProps may be replaced by a copy whose topology was updated to where
        // that node now sits.
        if (Volumes.isLocalVolumeWithReplOne(volProps)) {
            WriterInfo writerInfo = getWriterValuesForLocalVolumeWrite(volProps);
            if (writerInfo.status != 0) {
                return resp.setStatus(writerInfo.status).build();
            }
            writer = writerInfo.hostInfo;
            writerIP = writerInfo.ip;
            volProps = writerInfo.volProps;
            numLocalSps = writerInfo.numLocalSps;
            ignoreWriter = false;
        } else {
            // For other volumes the client is the writer, and it is ignored when it is not a
            // cluster node or is not a usable place for the volume.
            WriterInfo writerInfo = getWriterValuesForNonLocalVolumeWrite(req, volProps, volInfo);
            if (writerInfo.status != 0) {
                return resp.setStatus(writerInfo.status).build();
            }
            writer = writerInfo.hostInfo;
            writerIP = writerInfo.ip;
            ignoreWriter = writerInfo.ignoreWriter;
        }

        // A negative count means the volume has no space left at all.
        int numContainers = determineNumContainers(req, volProps, volInfo, numLocalSps);
        // not enough space to allocate containers
        if (numContainers < 0) {
            return resp.setStatus(122).build();
        }
        int maxContainersAllowed = Integer.MAX_VALUE;
        boolean canCreateContainers = true;
        status = 0;
        // Spread limiting applies only when the writer is honored, the volume is non-local with
        // spread limiting on, the feature is enabled in config, and restrictSpreadForVolume finds
        // the cluster large.
        if (!ignoreWriter && limitVolumeSpread(volProps) && restrictSpreadForVolume(volProps)) {
            // The volume total is divided by 1024 (the same value assignContainerHonoringWriter
            // logs as GB) to look up the allowed spread.
            ContainerSpread spread = ActiveVolumeMap.getContainerSpread(volInfo.getTotal()>>10);
            // No spread entry for this size means no cap on the container count.
            if (spread == null) {
                maxContainersAllowed = ANYWHERE;
            } else {
                maxContainersAllowed = spread.maxContainers;
                // A spread entry caps both the volume's total container count and how many
                // containers a single assign may hand out.
                numContainers = Math.min(numContainers, spread.maxContainersPerAssign);
            }
            // A non-null result is a complete response for the writer; null means containers could
            // not be handed out that way and the code falls through to the general path.
            CLDBProto.ContainerAssignResponse retval = assignContainerHonoringWriter(volInfo,
                    volProps, writer, writerIP, numContainers, maxContainersAllowed, req, resp);
            if (retval != null) {
                return retval;
            }
            // Decides whether the writer is busy: below the active-writer threshold it is ignored
            // from here on, at or above it its recent-assign count is reset and it stays the
            // writer.
            int numRecentAssigns = volumeMap.getRecentAssigns(writerIP, volInfo.getVolumeId(),
                                                              cntrType);
            if (numRecentAssigns < conf.getActiveWriterThreshold()) {
                ignoreWriter = true;
            } else {
                // Reset the recent assigns of an active writer
                volumeMap.forgetWriter(writerIP, volInfo.getVolumeId(), CLDBProto.ContainerType.DataContainer);
            }
        }

        // Clearing both values sends the selection and the lock below to the volume-wide path that
        // uses a null node IP.
        if (ignoreWriter) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ignoring writer {}",
                          Util.printIPAddress(writer));
            }
            writer = null;
            writerIP = null;
        }
        List<CLDBProto.ContainerInfo> assignedContainers = new ArrayList<CLDBProto.ContainerInfo>(numContainers);
        // Per-writer assign locking applies to a valid, non-empty writer IP, or to the volume-wide
        // lock of a null IP when there is no writer; the same test guards the unlock.
        if ((writerIP == null) || (!writerIP.isEmpty() && writerIP.isValid())) {
            volumeMap.lockAssignsOnMaster(volumeId, writerIP);
        }
        try {
            // With a nonzero allocation factor and no writer, the volume's cache is first topped
            // up to a target size and then containers are selected from it.
            if (ignoreWriter && volProps.hasContainerAllocationFactor() && volProps.getContainerAllocationFactor() != 0) {
                // Target is max(requested, min(factor, twice the active storage pools)); for
                // example, 3 requested, factor 20 and 4 pools give max(3, min(20, 8)) = 8, so a
                // cache holding 5 needs 3 more created.
                int numContainersToBeInCache = Math.max(numContainers,
                    Math.min(volProps.getContainerAllocationFactor(), 2 * volumeMap.getActiveStoragePoolCount(volProps)));
                int numContainersInCache = volInfo.getUsableContainersCount(cntrType);
                if (numContainersInCache < numContainersToBeInCache) {
                    int numContainersToCreate = numContainersToBeInCache - numContainersInCache;
                    // A failed top-up returns its status at once; the finally block still releases
                    // the assign lock.
                    status = createRequiredContainers(volInfo, req.getSizeMB(), numContainersToCreate, maxContainersAllowed,
                            writer, false/*createOnlyOnReserve*/, cntrType);
                    if (status != 0) {
                        LOG.error("ContainerAssign: Volume {} could not create new containers for {}", volProps.getVolumeName(),
                                Util.printIPAddress(req.getClient()));
                        return resp.setStatus(status).build();
                    }
                }
                // Selected with no writer node IP and master id 0, so any cached container of the
                // volume qualifies.
                assignedContainers = volInfo.selectContainers(cntrType, writerIP, 0, numContainers, null);
                // Status 2 when the cache still has nothing to give after the top-up.
                if (assignedContainers.size() == 0) {
                    status = 2;
                }
            } else {
                // Selects what the cache already has for this writer and creates only the
                // shortfall, with no requirement to reserve first.
                status = assignAndCreateContainers(assignedContainers, volInfo, req.getSizeMB(), numContainers,
                                                   maxContainersAllowed, writerIP, writer,
                                                   false/*createOnlyOnReserve*/,
                                                   true/*tryToCreateContainers*/);
            }
        } finally {
            // The same test as the lock above, so every lock taken here is released exactly once
            // and no unlock happens without a lock.
            if ((writerIP == null) || (!writerIP.isEmpty() && writerIP.isValid())) {
                volumeMap.unlockAssignsOnMaster(volumeId, writerIP);
            }
        }

        // The status returned here comes from the chosen path above; for example, 2 when nothing
        // could be selected after a top-up.
        if (assignedContainers.size() == 0) {
            LOG.error("ContainerAssign: Volume {} could not assign containers for {}", volProps.getVolumeName(),
                      Util.printIPAddress(req.getClient()));
            return resp.setStatus(status).build();
        }

        if (LOG.isDebugEnabled()) {
            for (CLDBProto.ContainerInfo c : assignedContainers) {
                LOG.debug("Assigning {} for writer {}",
                          c.getContainerId(),
                          Util.printIPAddress(req.getClient()));
            }
        }

        resp.addAllContainers(assignedContainers);
        // The recent-assign count recorded here is what the active-writer threshold above compares
        // against on later assigns.
        volumeMap.incRecentAssigns(writerIP, volumeId, assignedContainers.size(), cntrType);
        // Success also reports the container size and the buffer size the client should reserve
        // per container.
        return resp.setStatus(0)
            .setContainerSizeMB(conf.cldbContainerSizeMB())
            .setContainerBufferSizeMB(conf.cldbContainerAssignBufferSizeMB())
            .build();
    }

    /**
     * Never fails: the status is always 0, and every problem with the writer only sets
     * ignoreWriter so the assign goes on without honoring it.
     */
    private WriterInfo getWriterValuesForNonLocalVolumeWrite(CLDBProto.ContainerAssignRequest req,
                                                             CLDBProto.VolumeProperties volProps,
                                                             VolumeInfoInMemory volInfo) {
        WriterInfo writerInfo = new WriterInfo();
        writerInfo.hostInfo = req.getClient();
        // Check if the writer machine belongs to the right toplogy. Ignore the writer if it does
        // not belong to the volume topology
        List<Long> writerFsIds = getWriterFsIds(writerInfo.hostInfo);
        if ((writerFsIds == null) || writerFsIds.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[Ignoring writer -- does not belong to cluster]  volume: {} writer: {}",
                          volProps.getVolumeName(),
                          Util.printIPAddress(writerInfo.hostInfo));
            }
            writerInfo.ignoreWriter = true;
        } else {
            // Only the first fileserver id found on the writer's address is used to get the node
            // IP that keys locks and recent-assign counts.
            writerInfo.ip = topology.getNodeIpFromId(writerFsIds.get(0));
            if (writerInfo.ip == null) {
                writerInfo.ignoreWriter = true;
            } else {
                // The writer is honored only when one of its fileservers is usable for this volume
                // and the cluster-fullness test in mustIgnoreWriterInAssign does not trip.
                writerInfo.ignoreWriter = mustIgnoreWriterInAssign(writerInfo.hostInfo, writerFsIds, volInfo);
            }
        }
        writerInfo.status = 0;
        return writerInfo;
    }

    /**
     * Finds the fileserver named by the volume's topology, then walks every fileserver instance on
     * that host, counting the active storage pools of those that heartbeat; status 22, 119 or 0
     * tells the caller whether to go on.
     */
    private WriterInfo getWriterValuesForLocalVolumeWrite(CLDBProto.VolumeProperties volProps) {
        WriterInfo writerInfo = new WriterInfo();
        int numLocalSps = 0;
        // Run first so that a local volume whose node moved within the topology gets its topology
        // rewritten before the fileserver lookup.
        volProps = checkHostnameAndUpdateLocalVolumeTopology(volProps);
        FileServer localFileServer = getFileServerForLocalVolume(volProps);
        if (localFileServer == null) {
            writerInfo.status = 22;
            return writerInfo;
        }
        // Taken from the fileserver found through the volume topology, before the loop below
        // reuses localFileServer for each instance on the host.
        CLDBRpcCommonUtils.IpAddr ip = topology.getNodeIpFromId(localFileServer.getFileServerId());
        // The port is cleared so that getClusterNode returns every fileserver instance on the
        // host, not one instance.
        Common.IPAddress hostInfo = Common.IPAddress.newBuilder(localFileServer.getIPAddressList().get(0))
            .clearPort().build();
        CLDBRpcCommonUtils.IpAddr hostIpAddr = new CLDBRpcCommonUtils.IpAddr();
        hostIpAddr.copyFrom(hostInfo);
        List<Long> localFsIds = topology.getClusterNode(hostIpAddr);
        boolean foundValidLocFs = false;
        // Starts at 22; a non-heartbeating instance that need not fail assigns changes it to 119,
        // and it is returned only when no instance is usable.
        int retval = 22;
        for (int i = 0; i < localFsIds.size(); i++) {
            localFileServer = topology.getFileServerFromId(localFsIds.get(i));
            if (localFileServer != null) {
                if (localFileServer.lastHeartBeatInvalid()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Writer: {} Volume {} Fileserver not heartbeating",
                                  Util.printIPAddress(hostInfo),
                                  volProps.getVolumeId());
                    }
                    /*
                     * A fileserver that need not fail container assigns gets 119 (ESTALE),
                     * so the client retries the request with CLDB.
                     */
                    if (!localFileServer.shouldFailContainerAssign()) {
                        retval =  119;
                    }
                } else {
                    foundValidLocFs = true;
                    numLocalSps += topology.getNumActiveStoragePoolsOnFileServer(localFsIds.get(i).longValue());
                }
            }
        }
        if (!foundValidLocFs) {
            writerInfo.status = retval;
            return writerInfo;
        }
        // Instances heartbeat but none has an active storage pool, so the client gets 119 and
        // retries.
        if (numLocalSps == 0) {
            writerInfo.status = 119;
            return writerInfo;
        }
        writerInfo.status = 0;
        writerInfo.ip = ip;
        writerInfo.volProps = volProps;
        writerInfo.hostInfo = hostInfo;
        writerInfo.numLocalSps = numLocalSps;
        return writerInfo;
    }

    /**
     * Below the volume's container cap it hands out cached containers and creates new ones for
     * this writer; at or above the cap it only hands out cached ones. It returns null when nothing
     * could be handed out at the cap, so the caller can retry without the writer.
     */
    private CLDBProto.ContainerAssignResponse assignContainerHonoringWriter(VolumeInfoInMemory volInfo,
                                                 CLDBProto.VolumeProperties volProps, Common.IPAddress writer,
                                                 CLDBRpcCommonUtils.IpAddr writerIP, int numContainers,
                                                 int maxContainersAllowed, CLDBProto.ContainerAssignRequest req,
                                                 CLDBProto.ContainerAssignResponse.Builder resp) throws Exception {
        // getTotal() divided by 1024, logged as GB.
        long volSizeGB = volInfo.getTotal() / 1024;
        // -1 is to discount the Metadata container
        int curContainerCount = volInfo.getNumNonMetaContainers() - 1;
        // Under the cap, the result of allocAndReturnNewContainers is returned even when it is a
        // failure status.
        if (curContainerCount < maxContainersAllowed) {
            return allocAndReturnNewContainers(volProps, volInfo.getVolumeId(), volSizeGB, volInfo, curContainerCount,
                    maxContainersAllowed, numContainers, writerIP, writer, req, resp);
        }
        if (curContainerCount >= maxContainersAllowed) {
            List<CLDBProto.ContainerInfo> assignedContainers = new ArrayList<CLDBProto.ContainerInfo>(numContainers);
            volumeMap.lockAssignsOnMaster(volInfo.getVolumeId(), writerIP);
            try {
                // Creation is disabled here, so a shortfall only leaves fewer containers in the
                // list; the status is not used.
                assignAndCreateContainers(assignedContainers, volInfo, req.getSizeMB(), numContainers, maxContainersAllowed,
                        writerIP, writer, false /* do not createOnlyOnReserve */, false /* do not try to create containers if required */);
            } finally {
                volumeMap.unlockAssignsOnMaster(volInfo.getVolumeId(), writerIP);
            }
            if (assignedContainers.size() > 0) {
                if (LOG.isDebugEnabled()) {
                    for (CLDBProto.ContainerInfo c : assignedContainers) {
                        LOG.debug("Assigning {} for writer {}",
                                c.getContainerId(),
                                Util.printIPAddress(req.getClient()));
                    }
                }
                resp.addAllContainers(assignedContainers);
                volumeMap.incRecentAssigns(writerIP, volInfo.getVolumeId(), assignedContainers.size(), CLDBProto.ContainerType.DataContainer);
                return resp.setStatus(0).setContainerSizeMB(conf.cldbContainerSizeMB()).
                setContainerBufferSizeMB(conf.cldbContainerAssignBufferSizeMB()).build();
            }
        }
        return null;
    }

    /**
     * A nonzero port identifies one fileserver instance and yields at most one id; without a port
     * every instance on the address is returned. The result is null when a ported lookup finds
     * nothing, and may be empty otherwise.
     */
    private List<Long> getWriterFsIds(Common.IPAddress writer) {
        List<Long> writerFsIds = null;
        CLDBRpcCommonUtils.IpAddr writerIpAddr = new CLDBRpcCommonUtils.IpAddr();
        writerIpAddr.copyFrom(writer);
        if (writer.hasPort() && (writer.getPort() != 0)) {
            Long tmp = topology.getClusterNode(writerIpAddr, writer.getPort());
            if (tmp != null) {
                writerFsIds = new ArrayList<Long>(1);
                writerFsIds.add(tmp);
            }
        } else {
            writerFsIds = topology.getClusterNode(writerIpAddr);
        }
        return writerFsIds;
    }

    /**
     * Takes the requested count, or for local replication-one volumes the smaller of the local
     * storage pool count and the configured default, or else the default, then shrinks it to what
     * the available space covers at one assign buffer per container.
     */
    private int determineNumContainers(CLDBProto.ContainerAssignRequest req, CLDBProto.VolumeProperties volProps,
                                       VolumeInfoInMemory volInfo, int numLocalSps) {
        int numContainers = 0;
        if (req.hasNumContainers()) {
            numContainers = req.getNumContainers();
        } else if (Volumes.isLocalVolumeWithReplOne(volProps)) {
            /*
             * If there is only one replica and the volume is local with replication 1, create just as many containers
             * as the number of SPs in the node
             */
            numContainers = Math.min(numLocalSps, conf.getCldbDefaultContainersCreateCount());
        } else {
            numContainers = conf.getCldbDefaultContainersCreateCount();
        }
        // For example, with a 1024 MB buffer, 3 containers and 2500 MB available: 3072 > 2500, so
        // the count becomes 2500 / 1024 = 2; with 500 MB available it becomes 0 and is raised to
        // 1.
        if ((numContainers * conf.cldbContainerAssignBufferSizeMB()) > volInfo.getAvailable()) {
            numContainers = (int)volInfo.getAvailable() / conf.cldbContainerAssignBufferSizeMB();
            if ((numContainers == 0) && (volInfo.getAvailable() > 0)) {
                numContainers = 1;
            }
            // Only a volume with no available space at all reaches -122, which the caller turns
            // into status 122.
            if (numContainers == 0)
                return -122;
        }
        return numContainers;
    }

    /**
     * First assigns under the writer's lock with creation limited to reserved slots; if
     * reservation failed (status 1), assigns the rest under the volume-wide lock, with no writer
     * and no reservation needed. For example, 4 requested with 1 found in the first pass leaves 3
     * for the second.
     */
    private CLDBProto.ContainerAssignResponse allocAndReturnNewContainers(CLDBProto.VolumeProperties volProps, int volumeId,
                                long volSizeGB, VolumeInfoInMemory volInfo, int curContainerCount, int maxContainersAllowed,
                                int numContainers, CLDBRpcCommonUtils.IpAddr writerIP, Common.IPAddress writer,
                                CLDBProto.ContainerAssignRequest req, CLDBProto.ContainerAssignResponse.Builder resp) throws Exception {
        List<CLDBProto.ContainerInfo> assignedContainers = new ArrayList<CLDBProto.ContainerInfo>(numContainers);
        LOG.debug("ContainerAssign: Cannot create new containers. Volume {} Volume size: {}GB Containers already created: {} Max allowed: {}",
                volProps.getVolumeName(), volSizeGB, curContainerCount, maxContainersAllowed);
        // try locking on writer ip first
        volumeMap.lockAssignsOnMaster(volumeId, writerIP);
        int status;
        try {
            status = assignAndCreateContainers(assignedContainers, volInfo, req.getSizeMB(), numContainers, maxContainersAllowed,
                    writerIP, writer, true, true);
        } finally {
            volumeMap.unlockAssignsOnMaster(volumeId, writerIP);
        }

        // Status 1 is what assignAndCreateContainers returns when reservation fails, though a
        // create that fails with status 1 also leads here.
        if (status == 1) {
            int numRemaining = numContainers - assignedContainers.size();
            volumeMap.lockAssignsOnMaster(volumeId, null);
            try {
                status = assignAndCreateContainers(assignedContainers, volInfo, req.getSizeMB(), numRemaining, maxContainersAllowed,
                        null, null, false, true);
            } finally {
                volumeMap.unlockAssignsOnMaster(volumeId, null);
            }
        }

        if (assignedContainers.size() == 0) {
            LOG.error("ContainerAssign: could not create new containers. Volume: {} Client: {}", volProps.getVolumeName(),
                    Util.printIPAddress(req.getClient()));
            // Records a count of zero for this writer before returning the failure status.
            volumeMap.incRecentAssigns(writerIP, volumeId, assignedContainers.size(), CLDBProto.ContainerType.DataContainer);
            return resp.setStatus(status).build();
        }

        if (LOG.isDebugEnabled()) {
            for (CLDBProto.ContainerInfo c : assignedContainers) {
                LOG.debug("ContainerAssign: Assigning Cid {} for writer {}",
                          c.getContainerId(),
                          Util.printIPAddress(req.getClient()));
            }
        }

        resp.addAllContainers(assignedContainers);
        volumeMap.incRecentAssigns(writerIP, volumeId, assignedContainers.size(), CLDBProto.ContainerType.DataContainer);
        return resp.setStatus(0).setContainerSizeMB(conf.cldbContainerSizeMB()).
        setContainerBufferSizeMB(conf.cldbContainerAssignBufferSizeMB()).build();
    }

    /**
     * True only for non-local volumes that ask for spread limiting while the feature is enabled in
     * config.
     */
    private boolean limitVolumeSpread(CLDBProto.VolumeProperties volProps) {
        return (!volProps.getLocalVolume() &&
                volProps.getLimitVolumeSpread() &&
                conf.isLimitVolumeSpreadEnabled());
    }

    /**
     * Picks a container for a tablet split from the source container's volume, trying to give it a
     * master other than the source's first replica and to keep it off the source's other replicas.
     * The success response carries the container info only.
     */
    @Override
    public CLDBProto.ContainerAssignForTabletResponse assignContainerForTablet(CLDBProto.ContainerAssignForTabletRequest req)
        throws Exception {

        CLDBProto.ContainerAssignForTabletResponse.Builder resp = CLDBProto.ContainerAssignForTabletResponse.newBuilder();
        if (!cldb.isRunning()) {
            return resp.setStatus(11).build();
        }

        if (!req.hasSrcCid()) {
            LOG.debug("ContainerAssignForTablet : srcCid not provided");
            return resp.setStatus(22).build();
        }

        // The source container must exist and have a master, and its volume must still be present;
        // each of these failures gives status 2.
        CLDBProto.ContainerInfo srcCInfo = containersMap.containerLookup(req.getSrcCid());
        if (srcCInfo == null) {
            LOG.debug("ContainerAssignForTablet : srcCid {}" , req.getSrcCid() + " does not exist");
            return resp.setStatus(2).build();
        }

        if (!srcCInfo.hasMServer()) {
            LOG.debug("ContainerAssignForTablet : srcCid {} has no master" , req.getSrcCid());
            return resp.setStatus(2).build();
        }

        int volumeId = srcCInfo.getVolumeId();
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            LOG.debug("ContainerAssignForTablet : srcCid {} volume does not exist", req.getSrcCid());
            return resp.setStatus(2).build();
        }

        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if (!req.hasCreds() || !volumeManager.canPerformAction(volProps, req.getCreds(),
                SecurityCommandHelper.VOLUME_CONTAINER_CREATE_DELETE_MASK, null)) {
            return resp.setStatus(1).build();
        }

        if (volProps.getReadOnly()) {
            LOG.debug("ContainerAssignForTablet : srcCid {} volume {} Readonly volume", req.getSrcCid(), volProps.getVolumeName());
            return resp.setStatus(13).build();
        }

        AeMap.AeInfoInMemory aeInfo = aeMap.getAeInfoInMemory(volProps.getVolumeAe());
        if (aeInfo == null) {
            LOG.debug("ContainerAssignForTablet : srcCid {} volume {} " +
                             "AE: {} AE not found",
                      req.getSrcCid(),
                      volProps.getVolumeName(),
                      Util.aeKeyToString(volProps.getVolumeAe()));
            return resp.setStatus(2).build();
        }
        if (checkQuota(volInfo, aeInfo) != 0) {
            LOG.debug("ContainerAssignForTablet : srcCid {} volume {} Quota exceeded for volume {}",
                    req.getSrcCid(),
                    volProps.getVolumeName(),
                    volProps.getVolumeName());
            return resp.setStatus(122).build();
        }

        // Status 122 when the tablet size asked for exceeds the space still available in the
        // volume, even though the quota check passed.
        if (req.getSizeMB() > volInfo.getAvailable()) {
            LOG.debug("ContainerAssignForTablet : srcCid {} volume {} Quota exceeded for volume {}",
                      req.getSrcCid(),
                      volProps.getVolumeName(),
                      volProps.getVolumeName());
            return resp.setStatus(122).build();
        }

        CLDBProto.ContainerInfo cinfo = null;
        // null means no master could be chosen or no container could be assigned within the
        // retries.
        cinfo = chooseMasterAndAssignForTablet(volInfo, srcCInfo, req.getSizeMB());
        if (cinfo == null) {
            return resp.setStatus(2).build();
        }

        LOG.debug("ContainerAssignForTablet : src {} assigned {}", containers.printContainerInfo(srcCInfo),
                containers.printContainerInfo(cinfo));
        return resp.setContainerInfo(cinfo).build();
    }

    /**
     * Creates numContainers containers of the request's type and returns those that were both
     * created and written to the container table. Ids are pregenerated when the writer's node is
     * used or the topology is not almost full; with pregenerated ids and bulk support, containers
     * are created in one operation first, and any left over are created singly on the pool.
     */
    @Override
    public List<CLDBProto.ContainerInfo> containersCreateWithRetry(CLDBProto.ContainerCreateRequest req,
                                                            CLDBProto.VolumeProperties volProps,
                                                            Common.IPAddress writer,
                                                            int mirrorContainerId, int creatorContainerId,
                                                            Common.GuidMsg creatorVolumeUuid,
                                                            Common.FSVolumeProperties fsVolProps,
                                                            Security.CredentialsMsg creds,
                                                            Status retStatus)
        throws Exception {

        if (!req.hasContainerType()) {
            LOG.error("ContainerType not set");
            return null;
        }

        CLDBProto.ContainerType cntnrType = req.getContainerType();
        // MetaDataContainer and InvalidType are refused, while NameSpaceContainer is accepted and
        // handled as a volume root container.
        if ((cntnrType == CLDBProto.ContainerType.InvalidType) || (cntnrType == CLDBProto.ContainerType.MetaDataContainer)) {
            LOG.error("Invalid Container Type");
            return null;
        }

        int volumeId = req.getVolumeID();
        int chunkSize = req.getSizeMB();
        int numContainers = req.getNumContainers();
        boolean rootContainer = (cntnrType == CLDBProto.ContainerType.NameSpaceContainer);

        if (LOG.isDebugEnabled()) {
            LOG.debug("[ContainerCreateRetry] volId: {} ChunkSize: {} numContainers: {} writer: {}",
                             volumeId, chunkSize, numContainers, Util.printIPAddress(writer));
        }

        // A replication count of zero or less falls back to the configured default.
        int replication = volProps.getReplicationPolicy().getNumReplicas();
        if (replication <= 0) {
            LOG.debug("[ContainerCreateRetry] Invalid repl factor, defaulting to {}",
                             conf.cldbVolumesDefaultReplication());
            replication = conf.cldbVolumesDefaultReplication();
        }

        boolean useWriterFs = false;
        List<FileServer> localFileServers = null;
        // Resolving the writer fills localFileServers with the writer's usable instances; a
        // nonzero errno (28 when a local volume has none left) aborts with null.
        if (writer != null) {
            localFileServers = new ArrayList<FileServer>();
            useWriterFs = shouldUseWriterFs(writer, volProps, rootContainer, localFileServers, retStatus);
            if (retStatus.getErrno() != 0) {
                return null;
            }
        }

        // All zeros unless pregenerated; a zero id makes ContainerCreateExecutor allocate its own
        // id once it has servers.
        long[] newContainerIds = new long[numContainers];
        // When the topology is almost full and the writer is not used, ids stay zero, so an id is
        // allocated only after servers have been found.
        boolean preGenerateContainerIds = shouldGenerateCids(volProps, useWriterFs);
        if (preGenerateContainerIds) {
           newContainerIds = getNewContainerIds(numContainers);
           if (newContainerIds == null) {
                return null;
           }
        }

        boolean allContainersCreated = false;
        List<CLDBProto.ContainerInfo> newContainersInfo = new ArrayList<CLDBProto.ContainerInfo>(numContainers);
        int numContainersRemaining = numContainers;

        // Bulk creation needs pregenerated ids, bulk support in config, a non-root container, no
        // source mirror and more than one container.
        if (shouldCreateContainersEnmasse(preGenerateContainerIds, rootContainer, mirrorContainerId, numContainers)) {
            List<Fileserver.ContainerErrorInfo> failedCreates = selectServersAndBulkCreateContainer(volProps, fsVolProps,
                                         writer, useWriterFs ? localFileServers : null, replication, creds,
                                         newContainerIds,
                                         MemoryConstants.s_invalidMirrorCids10,
                                         newContainersInfo, cntnrType);
            LOG.trace("Printing info about created containers...");
            printContainersInfo(newContainersInfo);
            // Everything is done only when every pregenerated id produced a recorded container.
            allContainersCreated = (newContainersInfo.size() == newContainerIds.length);
            // With failure details the remaining count is the number of distinct failed ids;
            // without them it stays at numContainers.
            if (!allContainersCreated && failedCreates != null) {
                numContainersRemaining = determineNumRemainingContainers(newContainerIds, failedCreates);
            }
        }

        if (!allContainersCreated) {
            // Fallback path: one task per remaining container, each with its own Status so task
            // errors do not overwrite one another.
            List<Future<CLDBProto.ContainerInfo>> resultList =
                new ArrayList<Future<CLDBProto.ContainerInfo>>(numContainersRemaining);
            List<Status> statusList = new ArrayList<Status>(numContainersRemaining);
            for (int i = 0; i < numContainersRemaining; i++) {
                Status statusItem = new Status();
                Callable<CLDBProto.ContainerInfo> workItem =
                     new ContainerCreateExecutor(volProps, fsVolProps, writer,
                                                 useWriterFs ? localFileServers : null,
                                                 rootContainer,
                                                 mirrorContainerId,
                                                 creatorContainerId,
                                                 creatorVolumeUuid,
                                                 replication,
                                                 chunkSize, Util.getLowerIntFromLong(newContainerIds[i]), creds,
                                                 statusItem);
                statusList.add(i, statusItem);
                Future<CLDBProto.ContainerInfo> result = cntrCreatePool.submit(workItem);
                resultList.add(result);
            }
            // Blocks until every submitted task finishes, collecting the containers that were
            // created.
            waitForContainerCreateTasks(numContainersRemaining, newContainersInfo, resultList, statusList, retStatus);
        }

        VolumeInfoInMemory volInfo = null;
        // Root containers skip the volume check, so volInfo stays null and no create-thread count
        // is taken or released for them.
        if (!rootContainer) {
            // On success the volume's create-thread count is raised here and lowered again in
            // insertNewContainersInfo.
            volInfo = isValidVolume(volumeId, newContainersInfo);
            if (volInfo == null) {
                return null;
            }
        }
        // Writes the new containers to the container table; on a table failure the list is trimmed
        // to what was written.
        insertNewContainersInfo(volumeId, volInfo, newContainersInfo, replication);

        return  newContainersInfo;
    }

    /**
     * Returns the volume only when it exists and is not marked for removal, raising its
     * create-thread count under the volume lock; otherwise the new ids are removed from the
     * verification cache and null is returned.
     */
    private VolumeInfoInMemory isValidVolume(int volumeId, List<CLDBProto.ContainerInfo> newContainersInfo) {
        VolumeInfoInMemory volInfo = null;
        try {
            volumeMap.volumesLock.lock(volumeId);
            volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            if (volInfo == null || volInfo.markedForRemoval()) {
                for (CLDBProto.ContainerInfo cInfo : newContainersInfo) {
                    verificationCache.remove(cInfo.getContainerId());
                }
                return null;
            }
            volInfo.incrCntrCreateThreads();
        } finally {
           volumeMap.volumesLock.unlock(volumeId);
        }
        return volInfo;
    }

    /**
     * Waits on each future in order; a task that threw is logged and skipped. The last nonzero
     * task errno is copied to retStatus, and since each create attempt resets its errno, a task
     * whose final attempt succeeded reports 0.
     */
    private void waitForContainerCreateTasks(int numContainersRemaining,
                                            List<CLDBProto.ContainerInfo> newContainersInfo,
                                            List<Future<CLDBProto.ContainerInfo>> resultList,
                                            List<Status> statusList,
                                            Status retStatus) {
        for (int i = 0; i < numContainersRemaining; i++) {
            CLDBProto.ContainerInfo cinfo = null;
            try {
                // get() blocks until the task ends; if the task threw, its status entry is not
                // read.
                cinfo = resultList.get(i).get();
                if (statusList.get(i).getErrno() != 0) {
                    retStatus.setErrno(statusList.get(i).getErrno());
                }
            } catch (Throwable t) {
                LOG.error("Exception when trying to create container", t);
            }
            if (cinfo != null) {
                newContainersInfo.add(cinfo);
            }
        }
    }

    /**
     * Counts distinct failed ids, as one id can fail on several replicas, and zeroes that many
     * leading entries of newContainerIds so the fallback tasks allocate fresh ids. For example,
     * failures for ids 7, 7 and 9 give 2 and zero entries 0 and 1.
     */
    private int determineNumRemainingContainers(long[] newContainerIds,
                                      List<Fileserver.ContainerErrorInfo> failedCreates) {
        int numContainersRemaining = 0;
        for (int i = 0; i < failedCreates.size(); i++) {
            int failedCid = failedCreates.get(i).getCid();
            boolean dupFailedCid = false;
            for (int j = 0; j < i; j++) {
                if (failedCid == failedCreates.get(j).getCid()) {
                    dupFailedCid = true;
                    break;
                }
            }
            if (!dupFailedCid) {
                /* invalidate newContainerIds so we fall back to singular container create for them */
                newContainerIds[numContainersRemaining] = 0;
                numContainersRemaining++;
            }
        }
        LOG.debug("Could not bulk create all containers, " +
                         "falling back to create {} remaining containers", numContainersRemaining);
        return numContainersRemaining;
    }

    /**
     * Allocates one id per container; when ids are not reused, the last allocated id is persisted
     * as the highest created read-write id before any of them is used, and a failed write returns
     * null so none of them is used.
     */
    private long[] getNewContainerIds(int numContainers) throws Exception {
        long[] newContainerIds = new long[numContainers];
        for (int i = 0; i < numContainers; i++) {
            newContainerIds[i] = rwCidAllocator.allocateId();
        }
        if (!conf.isCidReuseInEffect()) {
           int status = tableStore.persistMaxCreatedRWCid(Util.getLowerIntFromLong(newContainerIds[numContainers - 1]));
            if (status != 0) {
                LOG.warn("containerCreateRetry : table update failed {}", status);
                return null;
            }
        }
        return newContainerIds;
    }

    /**
     * Writes container metadata in batches of maxContainersPerCreate(replication). If a batch
     * fails, it and every later container are removed from the list and the verification cache,
     * keeping only batches already written; for example, 25 containers in batches of 10 where the
     * second batch fails leave 10. The volume's create-thread count is always released.
     */
    private void insertNewContainersInfo(int volumeId, VolumeInfoInMemory volInfo,
                                         List<CLDBProto.ContainerInfo> newContainersInfo, int replication) {
        try {
            if (newContainersInfo.size() != 0) {
                int createsPerIter = ContainerUtils.maxContainersPerCreate(replication);
                if (newContainersInfo.size() > createsPerIter) {
                    int clistIdx = 0;
                    int left = newContainersInfo.size();
                    while (left != 0) {
                        // A new list per batch holds the ncreates containers starting at clistIdx.
                        List<CLDBProto.ContainerInfo> tmpList = new ArrayList<CLDBProto.ContainerInfo>();
                        int ncreates = Math.min(createsPerIter, left);
                        for (int i = 0; i < ncreates; i++) {
                            CLDBProto.ContainerInfo cInfo = newContainersInfo.get(clistIdx+i);
                            tmpList.add(cInfo);
                        }
                        int status = getRWContainerDbHandle().createContainerUpdateMetadata(tmpList);
                        if (status != 0) {
                            LOG.warn("Table update failed with status {}", status);
                            // Removing at clistIdx each time shifts the next container into that
                            // slot, so the loop empties the tail.
                            while (clistIdx < newContainersInfo.size()) {
                                int cid = newContainersInfo.get(clistIdx).getContainerId();
                                verificationCache.remove(cid);
                                newContainersInfo.remove(clistIdx);
                            }
                            // Only the containers recorded so far are returned to the caller.
                            break;
                        }
                        clistIdx += ncreates;
                        left -= ncreates;
                    }
                } else {
                    // At most one batch: a failure empties the whole list, so the caller sees no
                    // containers.
                    int status = getRWContainerDbHandle().createContainerUpdateMetadata(newContainersInfo);
                    if (status != 0) {
                        LOG.warn("containerCreateWithRetry : table update failed {}", status);
                        newContainersInfo.clear();
                    }
                }
            }
        } finally {
            decrContainerCreateThreads(volumeId, volInfo);
        }
    }

    /**
     * Skipped when volInfo is null, the case for root containers, which never raised the count.
     */
    private void decrContainerCreateThreads(int volumeId, VolumeInfoInMemory volInfo) {
        if (volInfo != null) {
            volumeMap.volumesLock.lock(volumeId);
            try {
                volInfo.decrCntrCreateThreads();
            } finally {
               volumeMap.volumesLock.unlock(volumeId);
            }
        }
    }

    /**
     * Logs each container's generation id, container id and replica addresses, only at trace
     * level.
     */
    private void printContainersInfo(List<CLDBProto.ContainerInfo> clist) {
        if (!LOG.isTraceEnabled())
            return;
        StringBuffer sb = new StringBuffer();
        for (CLDBProto.ContainerInfo cInfo : clist) {
            sb.setLength(0);
            sb.append("cid: " + cInfo.getGenerationId() + "." + cInfo.getContainerId());
            sb.append(" replicas: ");
            for (Common.Server replica : cInfo.getAServersList()) {
                sb.append(Util.printIPAddresses(replica) + ";");
            }
            LOG.trace(sb.toString());
        }
    }

    /**
     * Returns true when the writer's node is used; otherwise false only when the local topology,
     * or else the volume topology, is fuller than the almost-full threshold. Returning false also
     * rules out bulk creation.
     */
    private boolean shouldGenerateCids(CLDBProto.VolumeProperties volProps, Boolean useWriterFs) {
        if (useWriterFs) {
            return true;
        }
        String topo;
        if (volProps.hasLocalTopology()) {
            topo = volProps.getLocalTopology().getTopologyRestricted();
        } else {
            topo = volProps.getTopology().getTopologyRestricted();
        }
        if (topo != null &&
           topology.getDiskUsedPercentage(topo) > conf.cldbClusterAlmostFullPercentage()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the writer's fileservers should take the first copy, filling
     * localFileServers with the usable ones. For local volumes with one replica, and for root
     * containers of local volumes, instances blacklisted for the volume's label are dropped, and
     * none left sets errno 28.
     */
    private boolean shouldUseWriterFs(Common.IPAddress writer,
                                      CLDBProto.VolumeProperties volProps,
                                      boolean rootContainer,
                                      List<FileServer> localFileServers,
                                      Status retStatus) {
        CLDBRpcCommonUtils.IpAddr writerIpAddr = new CLDBRpcCommonUtils.IpAddr();
        writerIpAddr.copyFrom(writer);
        List<Long> fsids = null;
        // A nonzero port picks one fileserver instance; otherwise every instance on the writer's
        // address is considered.
        if (writer.hasPort() && (writer.getPort() != 0)) {
            Long tmp = topology.getClusterNode(writerIpAddr, writer.getPort());
            if (tmp != null) {
                fsids = new ArrayList<Long>(1);
                fsids.add(tmp);
            }
        } else {
            fsids = topology.getClusterNode(writerIpAddr);
        }

        if ((fsids == null) || fsids.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[containersCreateWithRetry] Ignoring Writer {} ...is out of cluster.",
                                  Util.printIPAddress(writer));
            }
            return false;
        }
        // For local volumes this never returns true, so the empty-list check below is what rejects
        // them.
        if (mustIgnoreWriterInCreate(writer, fsids, volProps, localFileServers)) {
            return false;
        }
        if (volProps.getLocalVolume() && ((volProps.getReplicationPolicy().getNumReplicas() == 1) ||
            rootContainer)) {
            // Iterator.remove drops entries during the walk without breaking the iteration.
            Iterator<FileServer> iter = localFileServers.iterator();
            while (iter.hasNext()) {
                FileServer writerFs = iter.next();
                /*
                 * Filter the blacklisted fileservers from the
                 * fileservers list...so that they are skipped
                 * during server selection.
                 */
                if (writerFs.isBlackListedForCreates(volProps.getLabelId())) {
                    LOG.error("[containerCreateRetry] Local volume {} local node blacklisted for container creates",
                              volProps.getVolumeName());
                   iter.remove();
               }
            }
            if (localFileServers.isEmpty()) {
                LOG.error("[Failing containersCreatsWithRetry] Local volume {} has no local instances available",
                       volProps.getVolumeName());
                retStatus.setErrno(28);
                return false;
            }
        }
        return true;
    }

    private boolean shouldCreateContainersEnmasse(boolean generateCids, boolean rootContainer,
                                                  int mirrorContainerId, int numContainers) {
        return (generateCids &&
               conf.isBulkContainerCreateSupported() &&
               !rootContainer &&
               (mirrorContainerId == -1) &&
               (numContainers > 1));
    }

    /**
     * Algorithm 0 uses round robin up to 100 nodes and random placement above that, 1 always uses
     * round robin, and any other value uses random placement; for example, algorithm 0 on 150
     * nodes uses random placement.
     */
    @Override
    public ContainerPlacementPolicy getContainerAllocator() {
        int type = conf.cldbContainerAllocSelectorAlgo();
        final int maxNumNodesForRR = 100;

        if (type == 0) {
            if (topology.getNumNodes() <= maxNumNodesForRR) {
                return containerAllocatorRR;
            }
            else {
                return  containerAllocatorRandom;
            }
        }
        else if (type == 1) {
            return containerAllocatorRR;
        }
        else {
            return containerAllocatorRandom;
        }
    }

    /**
     * Appends cached containers for the node, then creates the shortfall. Returns 0 when enough
     * were cached, 11 when short and creation is not allowed, 1 when reservation is required but
     * nothing was reserved, otherwise the create status, turned into 2 when nothing at all was
     * found or created unless it was 28.
     */
    private int assignAndCreateContainers(List<CLDBProto.ContainerInfo> containers, VolumeInfoInMemory volInfo,
                         int sizeMB, int numContainers, int maxContainersAllowed,
                         CLDBRpcCommonUtils.IpAddr nodeIpAddr, Common.IPAddress writer,
                         boolean createOnlyOnReservation, boolean canCreateContainers) throws Exception {
        // Selection is keyed by the writer's node IP with master id 0 and no excluded fileservers.
        List<CLDBProto.ContainerInfo> assignedContainers = volInfo.selectContainers(CLDBProto.ContainerType.DataContainer,
                                                       nodeIpAddr, 0, numContainers, null);
        // Containers found here stay in the caller's list whatever happens in the creation step.
        containers.addAll(assignedContainers);

        if (assignedContainers.size() >= numContainers) {
            return 0;
        }

        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        Common.IPAddress client = cldbServer.getThreadLocalIPAddress();
        logDebugMsg(volProps, writer, nodeIpAddr, client, assignedContainers.size());

        if (!canCreateContainers) {
            return 11;
        }

        // Only the shortfall is created; for example, 5 requested with 2 cached asks for 3.
        numContainers -= assignedContainers.size();
        if (LOG.isDebugEnabled()) {
            LOG.debug("ContainerAssign: Volume {} trying to create {} new containers for writer {}",
                            volProps.getVolumeName(), numContainers, Util.printIPAddress(writer));
        }

        CLDBProto.ContainerType cntrType = CLDBProto.ContainerType.DataContainer;
        // Reservation is bounded by maxContainersAllowed and may cover fewer than asked; without
        // createOnlyOnReservation the full shortfall is still requested.
        int numReserved = volInfo.reserveContainersToCreate(cntrType, numContainers,
                                                                        maxContainersAllowed);
        if ((numReserved == 0) && createOnlyOnReservation) {
            LOG.debug("ContainerAssign: Cannot reserve containers for volume {} maxAllowed {} cur container count {} volume size {}MB",
                    volProps.getVolumeName(), maxContainersAllowed, volInfo.getNumNonMetaContainers() - 1,
                    volInfo.getTotal());
            return 1;
        }

        // Goes through createNewContainers, which validates, creates and records the containers
        // under the volume lock; the caller holds only the assign lock.
        CLDBProto.ContainerCreateResponse cresp = createNewContainer(volProps.getVolumeId(), sizeMB,
                                           numContainers, writer, cldbCreds,
                                           CLDBProto.ContainerType.DataContainer);
        // Reservations last only for the create call and are released whatever its outcome.
        volInfo.unReserveContainersToCreate(cntrType, numReserved);
        int numCreated = 0;
        int retCode = cresp.getStatus();
        if (cresp.getStatus() == 0) {
            containers.addAll(cresp.getContainerInfosList());
            numCreated = cresp.getContainerInfosCount();
            if (LOG.isDebugEnabled()) {
                LOG.debug("ContainerAssign: Volume {} created {} new containers for writer {}",
                          volProps.getVolumeName(), numCreated, Util.printIPAddress(writer));
            }
        } else {
            LOG.error("ContainerAssign: Volume {} failed to create new containers for writer {} Error {}",
                      volProps.getVolumeName(), Util.printIPAddress(writer), cresp.getStatus());
        }
        // For example, a create status of 5 with nothing cached or created becomes 2, while 28 is
        // passed through.
        if ((numCreated == 0) && (assignedContainers.size() == 0)
            && (retCode != 28)) {
            retCode = 2;
        }
        return retCode;
    }

    /**
     * Creates containers so the caller can select them from the volume afterwards, without
     * returning them. Returns 1 when reservation is required and none was made, otherwise the
     * create status, turned into 2 when none were created unless it was 28.
     */
    private int createRequiredContainers(VolumeInfoInMemory volInfo,
                         int sizeMB, int numContainers, int maxContainersAllowed,
                         Common.IPAddress writer, boolean createOnlyOnReservation,
                         CLDBProto.ContainerType cntrType) throws Exception {
        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if (LOG.isDebugEnabled()) {
            LOG.debug("ContainerCreate: Volume {} trying to create {} new containers for writer {}",
                            volProps.getVolumeName(), numContainers, Util.printIPAddress(writer));
        }

        int numReserved = volInfo.reserveContainersToCreate(cntrType, numContainers,
                                                                        maxContainersAllowed);
        if ((numReserved == 0) && createOnlyOnReservation) {
            LOG.debug("ContainerCreate: Cannot reserve containers for volume {} maxAllowed {} current container count {} volume size {}MB",
                    volProps.getVolumeName(), maxContainersAllowed, volInfo.getNumNonMetaContainers() - 1,
                    volInfo.getTotal());
            return 1;
        }

        CLDBProto.ContainerCreateResponse cresp = createNewContainer(volProps.getVolumeId(), sizeMB,
                                           numContainers, writer, cldbCreds, cntrType);
        volInfo.unReserveContainersToCreate(cntrType, numReserved);
        int numCreated = 0;
        int retCode = cresp.getStatus();
        if (cresp.getStatus() == 0) {
            numCreated = cresp.getContainerInfosCount();
            if (LOG.isDebugEnabled()) {
                LOG.debug("ContainerCreate: Volume {} created {} new containers for writer {}",
                          volProps.getVolumeName(), numCreated, Util.printIPAddress(writer));
            }
        } else {
            LOG.error("ContainerCreate: Volume {} failed to create new containers for writer {} Error {}",
                      volProps.getVolumeName(), Util.printIPAddress(writer), cresp.getStatus());
        }
        if ((numCreated == 0) && (retCode != 28)) {
            retCode = 2;
        }
        return retCode;
    }

    /**
     * Logs how many containers the cache had before creating more, naming the writer, the node IP
     * when one is known, and the calling client.
     */
    private void logDebugMsg(CLDBProto.VolumeProperties volProps,
                             Common.IPAddress writer,
                             CLDBRpcCommonUtils.IpAddr nodeIpAddr,
                             Common.IPAddress client,
                             int numSelectedContainers) {

        if (nodeIpAddr == null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("ContainerAssign: Volume {} has {} in cache for writer {} " +
                                "Trying to create new containers for client {}",
                                volProps.getVolumeName(),
                                numSelectedContainers, Util.printIPAddress(writer),
                                Util.printIPAddress(client));
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("ContainerAssign: Volume {} has {} in cache for node ip {} " +
                                "(with IP {} Trying to create new containers for client {}",
                                volProps.getVolumeName(),
                                numSelectedContainers, nodeIpAddr.toString(),
                                Util.printIPAddress(writer) + ").", Util.printIPAddress(client));
            }
        }
    }

    /**
     * Chooses a master (the local node for local volumes, otherwise preferring the source's
     * non-first replicas and excluding its first), tops up that master's cache, then picks one
     * container there while avoiding the source's replicas. Exclusions are relaxed step by step
     * and 10 containers are created once when none is found. Each of up to 100 rounds holds the
     * assign lock on the chosen master's node.
     */
    private CLDBProto.ContainerInfo chooseMasterAndAssignForTablet(VolumeInfoInMemory volInfo,
                         CLDBProto.ContainerInfo srcCInfo, int sizeMB) throws Exception {
        ContainerPlacementPolicy allocator = getContainerAllocator();
        int srcCid = srcCInfo.getContainerId();
        int volumeId = srcCInfo.getVolumeId();
        long srcMasterFsid = srcCInfo.getMServer().getServerId();

        // Prefer the source's non-master replicas for the new master, exclude the first replica
        List<Common.Server> preferredServers = new ArrayList<Common.Server>();
        List<Common.Server> excludeServers = new ArrayList<Common.Server>();
        int i = 0;
        // The first listed replica of the source is excluded as master and the rest are preferred.
        for (Common.Server s : srcCInfo.getAServersList()) {
            if (i == 0) {
                excludeServers.add(s);
            } else {
                preferredServers.add(s);
            }
            i++;
        }
        List<Long> excludeFsIds = new ArrayList<Long>(i);

        int retryCnt = 0;
        int MAX_RETRIES = 100;

        while (retryCnt++ < MAX_RETRIES) {
            CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
            ContainerPlacementStatus status = new ContainerPlacementStatus();
            Common.Server master = null;

            // A local volume's master is its own node, and preferences are dropped; a
            // replication-one local volume with no usable local node gives up at once.
            if (volProps.getLocalVolume()) {
                master = getLocalVolumeMaster(volProps);
                if ((master == null) && (volProps.getReplicationPolicy().getNumReplicas() == 1)) {
                    return null;
                }
                preferredServers.clear();
            }

            if (master == null) {
                // Shuffled so repeated tablet splits spread their masters over the preferred
                // replicas.
                Collections.shuffle(preferredServers);
                // The DARE check is skipped only for the key-value store volume.
                boolean checkDare = (conf.getKvStoreVID() != volProps.getVolumeId());
                String volumeTopology = volProps.getTopology().getTopologyRestricted();
                master = allocator.selectMasterServer(volProps, volumeTopology,
                                     CLDBProto.ContainerType.DataContainer,
                                     true, true, preferredServers,
                                     excludeServers, status, checkDare);
            }

            if (master == null) {
                LOG.debug("ContainerAssignForTablet : SrcCid {} Failed to choose a master", srcCid);
                return null;
            }
            long masterId = master.getServerId();
            CLDBRpcCommonUtils.IpAddr nodeIp = topology.getNodeIpFromId(masterId);
            if (nodeIp == null) {
                LOG.debug("ContainerAssignForTablet : SrcCid {} Failed to choose master that is valid", srcCid);
                return null;
            }

            // Cache refill, selection and any creation for this master all happen under its assign
            // lock, released in finally each round.
            volumeMap.lockAssignsOnMaster(volumeId, nodeIp);
            try {
                // A nonzero result is the number of containers to create on this master before
                // selecting; a failed create moves on to the next round.
                int refillNeeded = volInfo.assignCacheRefillNeeded(CLDBProto.ContainerType.DataContainer,
                                                                   nodeIp, masterId);
                if (refillNeeded != 0) {
                    metrics.tabletContainerCreated.inc(refillNeeded);
                    CLDBProto.ContainerCreateResponse cresp = createNewContainer(volumeId, sizeMB,
                            refillNeeded, Util.getIPAddress(master, false),
                            cldbCreds, CLDBProto.ContainerType.DataContainer);
                    if (cresp.getStatus() != 0) {
                        continue;
                    }
                }

                excludeFsIds.clear();
                i = 0;
                int numNodes = topology.getNumNodes();
                // Excludes source replicas other than the master: always the first, and all of
                // them when the cluster has more than 8 nodes. For example, with replicas A, B, C
                // and 5 nodes only A is excluded; with 12 nodes A, B and C are.
                for (Common.Server s : srcCInfo.getAServersList()) {
                    if (s.getServerId() != masterId) {
                        if ((i == 0) || (numNodes > 8)) {
                            excludeFsIds.add(s.getServerId());
                        }
                    }
                    i++;
                }
                boolean didCreates = false;
                while (true) {
                    // Selection and the voucher run under the volInfo monitor so another tablet
                    // assign cannot take the same container between them.
                    synchronized (volInfo) {
                    List<CLDBProto.ContainerInfo> containers =
                        volInfo.selectContainers(CLDBProto.ContainerType.DataContainer, nodeIp,
                                masterId, 1, excludeFsIds);
                    if ((containers != null) && (containers.size() > 0)) {
                        CLDBProto.ContainerInfo cinfo = containers.get(0);
                        // Records a voucher for sizeMB on the chosen container before returning
                        // it.
                        volInfo.addAssignVoucherForContainer(cinfo.getContainerId(), sizeMB);
                        return cinfo;
                    }
                    }
                    // Relaxation order: several exclusions shrink to the source master alone, a
                    // single exclusion is dropped, and only with none left are containers created.
                    if (excludeFsIds.size() > 1) {
                        excludeFsIds.clear();
                        // we have valid source fsid
                        excludeFsIds.add(srcMasterFsid);
                        continue;
                    } else if (excludeFsIds.size() > 0) {
                        excludeFsIds.clear();
                        continue;
                    }
                    // Containers are created at most once per round; a second empty pass ends the
                    // round.
                    if (didCreates) {
                        break;
                    }
                    // no containers available
                    // create some new containers
                    metrics.tabletContainerCreated.inc(10L);
                    CLDBProto.ContainerCreateResponse cresp = createNewContainer(volumeId, sizeMB,
                            10, Util.getIPAddress(master, false),
                            cldbCreds, CLDBProto.ContainerType.DataContainer);
                    if (cresp.getStatus() != 0) {
                        break;
                    }
                    didCreates = true;
                    excludeFsIds.clear();
                    // After creating, every source replica other than the master is excluded
                    // again, without the 8-node rule, and the relaxation restarts from there.
                    for (Common.Server s : srcCInfo.getAServersList()) {
                        if (s.getServerId() != masterId) {
                            excludeFsIds.add(s.getServerId());
                        }
                    }
                }
            } finally {
                volumeMap.unlockAssignsOnMaster(volumeId, nodeIp);
            }
        }
        LOG.debug("ContainerAssignForTablet : srcCid {} Could not assign containers.", srcCid);
        return null;
    }

    // check if hostname for this writer or any of the replicas for volumes
    // topology is included in the list
    private boolean mustIgnoreWriterInAssign(Common.IPAddress writer, List<Long> fsids, VolumeInfoInMemory volInfo) {
        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if (fsids == null || fsids.isEmpty()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("ContainerAssign ignore Writer {}, out of cluster",
                          Util.printIPAddress(writer));
            }
            return true;
        }

        String volumeTopology = volProps.getTopology().getTopologyRestricted();
        boolean foundValidFileServer = false;
        for (int i = 0; i < fsids.size(); i++) {
            FileServer writerFs = topology.getFileServerFromId(fsids.get(i));
            if (writerFs != null) {
                String writerLocation = writerFs.getLocation();
                if (!Topology.isSubTreeOf(writerLocation, volumeTopology)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("ContainerAssign ignore Writer {}, outside volume topology",
                                 Util.printIPAddress(writer));
                    }
                } else {
                    // The topology average is recomputed for each candidate and passed to
                    // almostDiskFull as the reference.
                    int topoAvg = topology.getDiskUsedPercentage(volumeTopology);
                    if (writerFs.almostDiskFull(topoAvg)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("ContainerAssign ignore Writer {} for volume {}, " +
                                             "almost disk full({}) topologyAvg({})",
                                      Util.printIPAddress(writer),
                                      volProps.getVolumeName(),
                                      writerFs.diskUsedPercentage(),
                                      topoAvg);
                        }
                    } else if (writerFs.lastHeartBeatInvalid()) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("ContainerAssign ignore Writer {} for volume {}." +
                                             " Fileserver is not heartbeating.",
                                             Util.printIPAddress(writer),
                                             volProps.getVolumeName());
                        }
                    } else if (!writerFs.hasStorageCapacity()) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("ContainerAssign ignore Writer {} for volume {}," +
                                             " has no active SPs, must ignore the writer.",
                                             Util.printIPAddress(writer),
                                             volProps.getVolumeName());
                        }
                    } else {
                        foundValidFileServer = true;
                        break;
                    }
                }
            }
        }

        if (!foundValidFileServer) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("mustIgnoreWriterInAssign: ignore writer {} for volume {} as there is no available local FileServer",
                           Util.printIPAddress(writer),
                           volProps.getVolumeName());
            }
            return true;
        }

        // Ignore writers if it seems that the cluster is getting more full than it
        // should be.

        if (volProps.hasMaxSizeSeenSoFar()) {
            // Beyond 10 containers per node the rest count as full. For example, 5 nodes and 60
            // containers give 10 full ones; with 1000 MB containers at 80%, 10 * 1000 * 80 / 100 =
            // 8000, so a largest recorded size under 8000 ignores the writer.
            int numCreated = volInfo.getNumNonMetaContainers();
            if (numCreated > (topology.getNumNodes() * 10)) {
                int fullContainers = numCreated - (topology.getNumNodes() * 10);
                // The long cast comes before the multiplications, and the division by 100 is
                // applied to the whole product.
                long expectedFullCntrSize = (long) fullContainers * conf.cldbContainerSizeMB() *
                    conf.getCldbFullContainersUsagePercentage()/100;
                if (expectedFullCntrSize > volProps.getMaxSizeSeenSoFar()) {
                    logMsg(writer, volProps, volProps.getMaxSizeSeenSoFar(), numCreated);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs at info level at most once per Util.FIVE_MIN, storing the nonzero value from
     * Util.elapsedTimeGreaterThan as the new reference time.
     */
    private void logMsg(Common.IPAddress writer, CLDBProto.VolumeProperties volProps,
                        long volMaxSize, int numCreated) {
        if (LOG.isInfoEnabled()) {
            long timeElapsed = Util.elapsedTimeGreaterThan(
                lastMoreContainersLogMsg, Util.FIVE_MIN);
            if (timeElapsed != 0) {
                lastMoreContainersLogMsg = timeElapsed;
                LOG.info("ContainerAssign ignore Writer {} for volume, {} " +
                    "with max size, {} and with {} containers",
                    Util.printIPAddress(writer), volProps.getVolumeName(),
                    volMaxSize, numCreated);
            }
        }
    }

    /**
     * Creates containers through the full createNewContainers path, with its type, permission and
     * quota checks, so the given credentials must pass them; the metric counts the requested
     * containers before the outcome is known.
     */
    private CLDBProto.ContainerCreateResponse createNewContainer(int volumeId, int chunkSize, int numContainers,
                Common.IPAddress writer, Security.CredentialsMsg creds,
                CLDBProto.ContainerType cntrType) throws Exception {
        metrics.containerCreated.inc(numContainers);
        CLDBProto.ContainerCreateRequest.Builder req = CLDBProto.ContainerCreateRequest.newBuilder().setCreds(creds).setVolumeID(volumeId)
            .setSizeMB(chunkSize).setContainerType(cntrType).setNumContainers(numContainers);
        return createNewContainers(req.build(), writer);
    }

    /**
     * Picks replica servers for each pregenerated id, with the first copy rotated over the
     * writer's local instances, then creates all of them in one bulk operation and blacklists
     * servers that report 28. Returns null, with nothing created, when a local replication-one
     * volume has no local instances or an id gets no server; the caller then creates every
     * container singly.
     */
    private List<Fileserver.ContainerErrorInfo> selectServersAndBulkCreateContainer(CLDBProto.VolumeProperties volProps,
                                    Common.FSVolumeProperties fsVolProps,
                                    Common.IPAddress writer,
                                    List<FileServer> localFileServers,
                                    int replication,
                                    Security.CredentialsMsg creds,
                                    long[] newContainerIds,
                                    int[] mirrorCidList,
                                    List<CLDBProto.ContainerInfo> newContainersInfo,
                                    CLDBProto.ContainerType cntrType) throws Exception {

        if (LOG.isTraceEnabled()) {
            LOG.trace("volumeId: {} replication: {} writer: {} num containers to alloc: {}",
                       volProps.getVolumeId(),
                       replication,
                       Util.printIPAddress(writer),
                       newContainerIds.length);
        }
        FileServer writerFs;

        if (volProps.getLocalVolume() && volProps.getReplicationPolicy().getNumReplicas() == 1) {
            if ((localFileServers == null) || localFileServers.isEmpty()) {
                LOG.error("No fileservers available for local volume {}", volProps.getVolumeName());
                return null;
            }
        }
        List<List<Common.Server>> selectedServers = new ArrayList<List<Common.Server>>(newContainerIds.length);
        // The same shared list object is passed as both the chosen and the excluded servers for
        // every container.
        List<Common.Server> chosenServers = MemoryConstants.s_ServerList;
        List<Common.Server> excludeServers = MemoryConstants.s_ServerList;
        List<Common.Server> replicas = new ArrayList<Common.Server>(replication);
        writerFs = null;
        int numCandidates = 0;
        if (localFileServers != null) {
            numCandidates = localFileServers.size();
        }
        for (int i = 0; i < newContainerIds.length; i++) {
            replicas.clear();
            // With local instances, getNextInstance picks which one takes the first copy of this
            // container.
            if (numCandidates > 0) {
                writerFs = getNextInstance(localFileServers);
            }
            selectServers(volProps, writer, writerFs, replication, replicas, chosenServers, excludeServers);

            if (replicas.size() == 0) {
                LOG.warn("Unable to select location for {}th container...failing bulk creation{}", i);
                return null;
            }
            // Fewer replicas than requested are logged but the container is still created with the
            // servers found.
            if (replicas.size() != replication) {
                LOG.info("Unable to find enough replicas for newContainerIds[{}]: {}",
                          i, newContainerIds[i]);
            }
            List<Common.Server> tmp = new ArrayList<Common.Server>(replicas.size());
            selectedServers.add(tmp);
            for (Common.Server s : replicas) {
                // Epoch 3 matches the latest epoch the bulk create records for each container.
                Common.Server.Builder sb = Common.Server.newBuilder(s).setEpoch(3);
                FileServer fs = topology.getFileServerFromId(s.getServerId());
                if (fs != null) {
                    List<String> sps = fs.getStoragePools();
                    // Work units on every storage pool of the server are reset for this container
                    // id before it is created there.
                    cntrCmdsQueue.resetFileServerContainerWorkUnits(sps, Util.getLowerIntFromLong(newContainerIds[i]));
                    sb.setTopology(fs.getLocation());
                }
                tmp.add(sb.build());
            }
        }

        List<Fileserver.ContainerErrorInfo> failedCreates =
            bulkContainerCreateOnServers(newContainerIds, mirrorCidList, volProps.getVolumeId(), selectedServers,
                                         fsVolProps, volProps, creds, newContainersInfo, cntrType);
        // failedCreates is null when there are no failure details; otherwise servers that failed
        // with 28 are blacklisted for the volume's label.
        if (failedCreates != null) {
            blackListServersWithoutEnoughSpace(failedCreates, volProps.getLabelId());
        }
        return failedCreates;
    }

    /**
     * Blacklists, for this label, each server that failed a create with 28 while still reporting
     * storage capacity; isBlackListedForCreates with the label is what create placement checks
     * later.
     */
    private void blackListServersWithoutEnoughSpace(List<Fileserver.ContainerErrorInfo> failedCreates, int labelId) {
        for (Fileserver.ContainerErrorInfo cntrErr : failedCreates) {
            if (cntrErr.getStatus() == 28) {
                Common.Server server = cntrErr.getServerIp();
                FileServer ffs = topology.getFileServerFromId(server.getServerId());
                if (ffs != null && ffs.hasStorageCapacity()) {
                    LOG.info("Blacklisting server that does not have enough space {}",
                              Util.printIPAddress(Util.getIPAddress(server, false)));
                    ffs.blackListLabel(labelId);
                }
            }
        }
    }

    /**
     * Puts the writer's fileserver first when given, then asks the current placement policy to
     * fill servers up to numReplicas within the volume topology.
     */
    private void selectServers(CLDBProto.VolumeProperties volProps,
                               Common.IPAddress writer,
                               FileServer writerFs,
                               int numReplicas,
                               List<Common.Server> servers,
                               List<Common.Server> chosenServers,
                               List<Common.Server> excludeServers) throws Exception {
        if (writerFs != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Adding container with first copy for writer {} on {}",
                          Util.printIPAddress(writer),
                          Util.printIPAddresses(writerFs.getServer()));
            }
            servers.add(writerFs.getServer());
        }

        if (servers.size() < numReplicas) {  // need more nodes
            ContainerPlacementStatus status = new ContainerPlacementStatus();
            ContainerPlacementPolicy allocator = getContainerAllocator();
            boolean checkDare = (conf.getKvStoreVID() != volProps.getVolumeId());
            allocator.selectFileServers(volProps,
                           volProps.getTopology().getTopologyRestricted(),
                           true, true, numReplicas, servers,
                           chosenServers, excludeServers,
                           status, checkDare, CLDBProto.ContainerType.DataContainer);
        }
    }

    /**
     * Returns the server of the fileserver named by the local volume's topology, or null when none
     * heartbeats or it is blacklisted for the volume's label.
     */
    private Common.Server getLocalVolumeMaster(CLDBProto.VolumeProperties volProps) {
        volProps = checkHostnameAndUpdateLocalVolumeTopology(volProps);
        FileServer fs = getFileServerForLocalVolume(volProps);
        if (fs == null) {
            return null;
        }

        if (fs.isBlackListedForCreates(volProps.getLabelId())) {
            LOG.debug("getLocalVolumeMaster {} Fileserver is blacklisted for container creates.",
                      volProps.getVolumeName());
            return null;
        }
        return fs.getServer();
    }

    /**
     * For local volumes, compares the volume's master topology with the parent, from
     * Topology.getParentInTopology, of its fileserver's location, and rewrites the volume topology
     * when they differ. Non-local volumes and volumes whose fileserver or location is not found
     * are returned unchanged.
     */
    private CLDBProto.VolumeProperties checkHostnameAndUpdateLocalVolumeTopology(CLDBProto.VolumeProperties volProps) {
        if (!volProps.getLocalVolume()) {
            return volProps;
        }
        String topo = Volumes.getMasterTopology(volProps);
        FileServer fs = getFileServerForLocalVolume(volProps);
        if (fs == null) {
            LOG.error("ContainerAssign could not find any valid fileservers for local volume {}", volProps.getVolumeName());
            return volProps;
        }
        if (fs.getLocation() == null) {
            return volProps;
        }
        String myTopo = fs.getLocation();
        if (myTopo != null) {
            myTopo =  Topology.getParentInTopology(myTopo);
        }
        if (!topo.equals(myTopo)) {
            volProps = updateLocalVolumeTopology(volProps, fs);
        }
        return volProps;
    }

    /**
     * Rewrites, under the volume lock, the local topology when the volume has one and otherwise
     * the main topology, to the parent of the fileserver's location, and stores the new properties
     * in the volume map. The unlock reads the id from the new properties, which keep the same
     * volume id.
     */
    private CLDBProto.VolumeProperties updateLocalVolumeTopology(CLDBProto.VolumeProperties volProps, FileServer fs) {
        volumeMap.volumesLock.lock(volProps.getVolumeId());
        try {
            String myTopo = fs.getLocation();
            if (myTopo == null) {
                return volProps;
            }
            myTopo =  Topology.getParentInTopology(myTopo);
            CLDBProto.VolumeTopology localVolTopology = CLDBProto.VolumeTopology.newBuilder().setTopologyRestricted(myTopo).build();
            CLDBProto.VolumeProperties newProps = null;
            if (volProps.hasLocalTopology()) {
                newProps = CLDBProto.VolumeProperties.newBuilder(volProps).setLocalTopology(localVolTopology).build();
            } else {
                newProps = CLDBProto.VolumeProperties.newBuilder(volProps).setTopology(localVolTopology).build();
            }
            volumeMap.updateVolume(newProps);
            volProps = newProps;
        } finally {
           volumeMap.volumesLock.unlock(volProps.getVolumeId());
        }
        return volProps;
    }

    /**
     * Treats the last path element of the volume's master topology as a hostname, for example
     * host1 from /a/b/host1, and returns the first fileserver instance on that host that
     * heartbeats and reports that hostname; null otherwise.
     */
    private FileServer getFileServerForLocalVolume(CLDBProto.VolumeProperties volProps) {
        String topo = Volumes.getMasterTopology(volProps);
        String[] topoPathParts = topo.split("/");
        String hostName = topoPathParts[topoPathParts.length-1];
        LOG.debug("getFileServerForLocalVolume local volume {} Could not find " +
                          "fileServerInfo based on volume topology {}. Now trying " +
                          "with hostname {}", volProps.getVolumeName(), topo, hostName);
        Server s = topology.getServer(hostName);
        if (s == null || !s.hasFileServers() || (s.getIPAddress() == null)) {
            LOG.error("getFileServerForLocalVolume local volume {} Could not find " +
                          "fileServerInfo based on volume topology and hostname {}",
                      volProps.getVolumeName(), hostName);
            return null;
        }
        Long[] fsids = s.getFileServerIds();
        // Note that there could be multiple instances of the FileServer on
        // the same host.
        for (int i = 0; i < fsids.length; i++) {
            FileServer fs = topology.getFileServerFromId(fsids[i]);
            if (fs != null && !fs.lastHeartBeatInvalid() && fs.getHostName().equals(hostName)) {
                return fs;
            }
        }
        return null;
    }

    /**
     * Spread is restricted only on large clusters: nodes times non-local volumes, computed in long
     * so it cannot overflow, must reach the large-cluster limit, and the volume topology must hold
     * more nodes than the topology node limit. For example, 100 nodes and 50 volumes give 5000.
     */
    private boolean restrictSpreadForVolume(CLDBProto.VolumeProperties volProps) {
        long product = (long)topology.getNumNodes() * volumeMap.getNonLocalVolumeCount();
        if (product < conf.getLargeClusterLimit()) {
            return false;
        }

        String topo = volProps.getTopology().getTopologyRestricted();
        return (topology.getNumNodesInTopology(topo) >
                conf.getTopologyNodesLimit());
    }

    /**
     * Adds every writer instance that sits inside the volume topology (or, for a local volume with
     * more than one replica, inside its data topology), is not almost full, heartbeats and is not
     * blacklisted, to localFileServers. Local volumes never get true; for others true means no
     * instance qualified.
     */
    private boolean mustIgnoreWriterInCreate(Common.IPAddress writer, List<Long> fsids,
                                             CLDBProto.VolumeProperties volProps,
                                             List<FileServer> localFileServers) {
       String dataTopology = null;
       String volumeTopology;
       if (volProps.getLocalVolume() && volProps.hasLocalTopology()) {
           volumeTopology = volProps.getLocalTopology().getTopologyRestricted();
           if (volProps.getReplicationPolicy().getNumReplicas() > 1) {
               // The other copies may be placed in the volume's data topology
               dataTopology = volProps.getTopology().getTopologyRestricted();
           }
        } else {
            volumeTopology = volProps.getTopology().getTopologyRestricted();
        }
        boolean foundLocalFileServer = false;
        for (int i = 0; i < fsids.size(); i++) {
            Long fsId = fsids.get(i);
            String topo = volumeTopology;
            FileServer writerFs = topology.getFileServerFromId(fsId);
            if (writerFs == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("ContainerCreate fileserver {}" +
                              " for Writer {} ,out of cluster", fsId,
                              Util.printIPAddress(writer));
                }
            } else {
                String writerLocation = writerFs.getLocation();
                // A writer outside the local topology gets a second chance against the data
                // topology, which is also then used for the disk-use average.
                boolean outSideVolTopo = !Topology.isSubTreeOf(writerLocation, topo);
                if (outSideVolTopo && (dataTopology != null)) {
                    topo = dataTopology;
                    outSideVolTopo = !Topology.isSubTreeOf(writerLocation, topo);
                }
                if (outSideVolTopo) {
                    LOG.debug("ContainerCreate ignore Writer {}, outside volume topology",
                              writerFs.printable());
                } else {
                    int topoAvg = topology.getDiskUsedPercentage(topo);
                    if (writerFs.almostDiskFull(topoAvg)) {
                        LOG.debug("ContainerCreate ignore Writer {} for volume {} , " +
                                         "almost disk full({}) topologyAvg({})",
                                         writerFs.printable(),
                                         volProps.getVolumeName(),
                                         writerFs.diskUsedPercentage(),
                                         topoAvg);
                    } else if (writerFs.lastHeartBeatInvalid()) {
                         LOG.debug("ContainerCreate ignore Writer {} for volume {}." +
                                     " Fileserver is not heartbeating.",
                                     writerFs.printable(), volProps.getVolumeName());
                    } else if (writerFs.isBlackListedForCreates(volProps.getLabelId())) {
                        LOG.debug("ContainerCreate ignore Writer {}, blacklisted for container creates",
                                  writerFs.printable());
                    } else {
                        foundLocalFileServer = true;
                        localFileServers.add(writerFs);
                     }
                }
            }
        }

        if (volProps.getLocalVolume()) {
            return false;
        }
        return !foundLocalFileServer;
    }

    /**
     * Returns the accounting entity quota status when nonzero, otherwise the volume quota status.
     */
    private int checkQuota(VolumeInfoInMemory volInfo, AeMap.AeInfoInMemory aeInfo) {
        int status = aeMap.checkAEQuota(aeInfo);
        if (status != 0) {
            return status;
        }

        return volumeMap.checkVolumeQuota(volInfo);

    }

    /**
     * Adds one resync replica to an existing container and returns the new replica's server
     * followed by the resync source, or null when the container is missing, unfit, has no usable
     * source or no replica could be created. The container lock is held throughout.
     */
    @Override
    public Common.Server[] createExtraCopy(int containerId, int containerSize,
                                           CLDBProto.VolumeProperties volProps,
                                           String volTopology, boolean honorTopology, boolean honorLabel,
                                           Common.FSVolumeProperties fsVolProps,
                                           ContainerPlacementStatus status,
                                           boolean allowSameRack, boolean allowSameNode) {
        // Hold the container lock while the extra copy is created.
        containersMap.lockContainer(containerId);
        try {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
            if (cInfo == null) {
                return null;
            }

            if (!canCreateExtraCopy(cInfo)) {
                return null;
            }

            Common.Server resyncSrc = determineResyncSource(cInfo, status);
            if (resyncSrc == null) {
                return null;
            }
            // The source slot taken in determineResyncSource is released below when no replica
            // gets created.
            FileServer resyncSrcFs = topology.getFileServerFromId(resyncSrc.getServerId());

            // return the newly created server and the source server
            CLDBProto.ContainerInfo newCInfo = null;
            newCInfo = createReplica(cInfo, containerSize, volProps, volTopology, honorTopology, honorLabel, fsVolProps,
                                     status, allowSameRack, allowSameNode);
            if (newCInfo == null) {
                resyncSrcFs.clearOutTransitContainerInfo(containerId);
                return null;
            }
            // Built from the new and old infos so the updater can queue work for the new replica.
            MutableContainerInfo mCInfo = new MutableContainerInfo(newCInfo, cInfo);
            getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
            // The new replica is last in the active list because buildContainerInfo appends the
            // new servers after the existing ones.
            return (new Common.Server[] { newCInfo.getAServers(newCInfo.getAServersCount() - 1),
                                          resyncSrc });
        } finally {
            containersMap.unlockContainer(containerId);
        }
    }

    /**
     * STAR containers resync from the master and all others from the last active server. The
     * source must be known, active and accept this container as a resync source; when it has no
     * slots free, the status gets ResyncSrcSlotsUnavailable.
     */
    private Common.Server determineResyncSource(CLDBProto.ContainerInfo cInfo, ContainerPlacementStatus status) {
        Common.Server resyncSrc = (cInfo.getType() == Common.ContainerReplType.STAR) ? cInfo.getMServer() :
                                           cInfo.getAServers(cInfo.getAServersCount() - 1);
        if (resyncSrc == null) {
            return null;
        }
        FileServer resyncSrcFs = topology.getFileServerFromId(resyncSrc.getServerId());
        if (resyncSrcFs == null) {
            return null;
        }

        if (!resyncSrcFs.isActive()) {
            if (resyncSrcFs.canLogFailureMsg()) {
                LOG.info("ContainerCreateCopy : Resync source {} is not active " +
                        "for container {} Ignoring container replicate",
                        resyncSrcFs.printable(), cInfo.getContainerId());
            }
            return null;
        }

        if (!resyncSrcFs.addContainerAsResyncSource(cInfo.getContainerId())) {
            if (resyncSrcFs.canLogFailureMsg()) {
                LOG.info("ContainerCreateCopy : Resync source {} cannot accept more resyncs for " +
                        "container{} Ignoring container replicate",
                        resyncSrcFs.printable(), cInfo.getContainerId());
            }
            if (status != null) {
                status.setErrorCode(ContainerPlacementStatus.ErrorCode.ResyncSrcSlotsUnavailable);
            }
            return null;
        }

        return resyncSrc;
    }

    /**
     * A copy is made only when the container has active servers, a master, and a heartbeating copy
     * at the highest epoch.
     */
    private boolean canCreateExtraCopy(CLDBProto.ContainerInfo cInfo) {
        if (cInfo.getAServersCount() == 0) {
            // the container is not active
            LOG.debug("ContainerCreateCopy : Unable to find servers in active list {}" +
                            " Ignoring container replicate",
                      containers.printContainerInfo(cInfo));
            return false;
        }

        if (cInfo.getMServer() == null) {
            LOG.debug("ContainerCreateCopy : Unable to find master for container {}" +
                            " Ignoring container replicate",
                      containers.printContainerInfo(cInfo));
            return false;
        }

        if (!containers.hasHeartBeatingActiveServers(cInfo, true)) {
            LOG.debug("ContainerCreateCopy : No copy at highest epoch that is heartbeating for container {}" +
                            " Ignoring container replicate",
                      containers.printContainerInfo(cInfo));
            return false;
        }
        return true;
    }

    private ContainerUpdater getContainerUpdater() {
        return ContainerUpdater.getInstance();
    }

    /**
     * Makes up to 6 attempts to place and create one resync replica, excluding unused servers and
     * servers that failed earlier attempts. An SP chosen from the unused list ends the attempt; a
     * chosen server holding an unused replica has that replica removed first. Every failure clears
     * in-transit state, except for the key-value store container.
     */
    private CLDBProto.ContainerInfo createReplica(CLDBProto.ContainerInfo cInfo, int containerSize,
                                                  CLDBProto.VolumeProperties volProps, String volTopology,
                                                  boolean honorTopology, boolean honorLabel,
                                                  Common.FSVolumeProperties fsVolProps,
                                                  ContainerPlacementStatus status,
                                                  boolean allowSameRack,
                                                  boolean allowSameNode) {
        int containerId = cInfo.getContainerId();
        boolean isKvStore = containerId == conf.getKvStoreCID();
        boolean isEcContainer = cInfo.hasEcCgId();

        // EC containers pass their container group's locations; others pass their current active
        // and inactive servers.
        List<Common.Server> chosenServers = new ArrayList<Common.Server>();
        if (isEcContainer) {
            ContainerGroupManager cgManager = ContainerGroupManager.getInstance();
            chosenServers.addAll(cgManager.getContainerGroupLocations(cInfo.getVolumeId(), cInfo.getEcCgId()));
            LOG.debug("createReplica for ec Cid: {} cgId {} numCGServers {}",
                            containerId, cInfo.getEcCgId(), chosenServers.size());
        } else {
            chosenServers.addAll(cInfo.getAServersList());
            chosenServers.addAll(cInfo.getIServersList());
        }

        List<Common.Server> failedServers = new ArrayList<Common.Server>();
        // try 6 times to create a replica
        int maxRetries = 6;
        for (int nretries = 0; nretries < maxRetries; nretries++) {
            List<Common.Server> excludeServers = new ArrayList<Common.Server>();
            if (!isEcContainer) {
                // Unused servers are excluded only for non-EC containers; servers that failed an
                // earlier attempt are always excluded.
                excludeServers.addAll(cInfo.getUServersList());
            }

            excludeServers.addAll(failedServers);

            Common.Server newCopyServer = selectReplicaLocation(cInfo, containerSize,
                                                 volProps, volTopology, honorTopology,
                                                 honorLabel, chosenServers, excludeServers,
                                                 failedServers,
                                                 cInfo.getUServersList().size(),
                                                 allowSameRack, allowSameNode, status);
            if (newCopyServer == null) {
                LOG.debug("Unable to select servers for {}" +
                                 " Ignoring container replicate",
                                  containers.printContainerInfo(cInfo));
                return null;
            }

            // The unused-server checks run only when the container has unused servers.
            if (cInfo.getUServersList().size() > 0) {
                MutableContainerInfo mdInfo = new MutableContainerInfo(cInfo);
                // An SP already in the unused list was picked, so the replica is abandoned rather
                // than placed on a storage pool that already holds an unused copy.
                if (newCopyServer.hasChosenSp() && (mdInfo.getIndexInUnUsedServers(newCopyServer.getChosenSp()) != -1)) {
                    handleSelectedReplicaInUnusedList(containerId, newCopyServer, chosenServers.size() + excludeServers.size(), volTopology);
                    return null;
                }

                int index = mdInfo.getIndexInUnUsedServers(newCopyServer.getServerId());
                if (index != -1) {
                    // cInfo is replaced by the updated info without the unused replica, so the
                    // replica is created against current state.
                    cInfo = handleSelectedReplicaOnUnusedServer(containerId, newCopyServer, mdInfo, index);
                    if (cInfo == null) {
                         return null;
                    }
                }
            }

            // clean up the list
            containers.removeContainerCommands(containerId, newCopyServer);

            List<Common.Server> newServers = new ArrayList<Common.Server>();
            // The new replica is created in resync state at epoch 2.
            newServers.add(Common.Server.newBuilder(newCopyServer)
                                   .setResync(true)
                                   .setState(Common.Server.ReplicaState.RESYNC)
                                   .setEpoch(2).build());
            CLDBProto.ContainerInfo newCInfo = createReplicas(cInfo, newServers, fsVolProps, volProps);
            if (newCInfo != null) {
                return newCInfo;
            }

            // Only the first failed attempt is logged at warn level.
            if (nretries == 0) {
                LOG.warn("Could not create replicas for container: {}",
                              containerId);
            }

            if (!isKvStore) {
                containerCreateCopyCleanup(newCopyServer, containerId);
            }

            // The server is excluded from the next attempt, and is the fallback pool that
            // selectReplicaLocation tries when unused servers exist.
            failedServers.add(newCopyServer);
        }
        return null;
    }

    /**
     * Removes the unused replica at index from the container through the updater; on failure it
     * logs, clears the server's in-transit state (except for the key-value store container) and
     * returns null.
     */
    private CLDBProto.ContainerInfo handleSelectedReplicaOnUnusedServer(int containerId, Common.Server altServer,
                                                                        MutableContainerInfo mdInfo, int index) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Removing an unused replica from the server {} selected for replication of cid {}",
                      Util.printIPAddresses(altServer), containerId);
        }
        CLDBProto.ContainerInfo newCInfo = containers.getContainerUpdater().updateContainerLocationInfo(mdInfo,
                                                         Arrays.asList(mdInfo.removeUnUsedServer(index)),
                                                         MasterHeartbeatVerifier.getInstance());
        if (newCInfo == null) {
            LOG.warn("ContainerCreateCopy: Could not cleanup unused replicas for container: {}", containerId);

            // Discard the selected server
            boolean isKvStoreCid = (containerId == conf.getKvStoreCID());
            if (!isKvStoreCid) {
                containerCreateCopyCleanup(altServer, containerId);
            }
            return null;
        }
        return newCInfo;
    }

    /**
     * Logs at info level when the topology has more nodes than the servers already chosen or
     * excluded and at debug level otherwise, then clears in-transit state except for the key-value
     * store container.
     */
    private void handleSelectedReplicaInUnusedList(int containerId, Common.Server altServer, int numExcludedServers, String volTopology) {
        boolean isKvStoreCid = (containerId == conf.getKvStoreCID());
        TopoGraph.NodeSelector ns = topoGraph.getNodeSelector(volTopology);
        if (ns != null) {
            if (ns.numNodes() > numExcludedServers) {
                LOG.info("[Ignoring container replication] cid: {} An sp in unused list was chosen by allocator", containerId);
            } else {
                LOG.debug("[Ignoring container replication] cid: {} An sp in unused list was chosen by allocator as no other nodes are available in topology {}", containerId, volTopology);
            }
        }

        if (!isKvStoreCid) {
            containerCreateCopyCleanup(altServer, containerId);
        }
    }

    /**
     * The key-value store container uses its own policy to pick one server with topology and label
     * ignored; EC containers use the EC policy; all others use the current placement policy.
     * Without EC, when the first try finds nothing and unused servers exist, a second try excludes
     * only the failed servers, which makes unused servers eligible again.
     */
    private Common.Server selectReplicaLocation(CLDBProto.ContainerInfo cInfo, int containerSize,
                                               CLDBProto.VolumeProperties volProps, String volTopology,
                                               boolean honorTopology, boolean honorLabel,
                                               List<Common.Server> chosenServers,
                                               List<Common.Server> excludeServers,
                                               List<Common.Server> failedServers, int numUnusedServers,
                                               boolean allowSameRack, boolean allowSameNode,
                                               ContainerPlacementStatus status) {
        int containerId = cInfo.getContainerId();
        Common.Server newCopyLocation = null;
        boolean isKvStoreCid = (containerId == conf.getKvStoreCID());
        List<Common.Server> servers = new ArrayList<Common.Server>();

        if (isKvStoreCid) {
            cidOneAllocator.selectFileServers(volProps, volTopology, false,
                         false, 1, servers, chosenServers, excludeServers,
                         status, false, CLDBProto.ContainerType.NameSpaceContainer);

            /*
             * If we failed on excludeServers list, try from failedServer list for re-replication only.
             * This would ensure the ability to try placing on failed ones for
             * re-replication to avoid permanent loss of cid 1.
             */
            if (servers.size() == 0 && numUnusedServers != 0) {
                cidOneAllocator.selectFileServers(volProps, volTopology, false,
                             false, 1, servers, chosenServers, failedServers,
                             status, false, CLDBProto.ContainerType.NameSpaceContainer);
            }
            if (servers.size() != 0) {
                newCopyLocation = servers.get(0);
            }
        } else {
            ContainerPlacementPolicy allocator;

            if (cInfo.hasEcCgId()) {
                allocator = ECPlacementPolicy.getInstance();

                newCopyLocation = allocator.selectReplicaForRerepl(containerId, containerSize,
                                           volProps, volTopology, honorTopology, honorLabel,
                                           null /* missingPolicy */,
                                           null /* missingPolicyType */,
                                           null /* missingPolicyLabel */,
                                           chosenServers, excludeServers, status,
                                           allowSameRack, allowSameNode, null /* container size info */);
            } else {
                // Exceptions from the placement policy are treated as no location found.
                allocator = getContainerAllocator();
                try {
                    newCopyLocation = allocator.selectReplicaForRerepl(containerId, containerSize,
                                          volProps, volTopology, honorTopology,
                                          honorLabel, null /* missingPolicy */,
                                          null /* missingPolicyType */,
                                          null /* missingPolicyLabel */,
                                          chosenServers,
                                          excludeServers, status, allowSameRack, allowSameNode, null /* container size info */);
                    /*
                     * If we failed on excludeServers list, try from failedServer list for re-replication only.
                     * This would ensure the ability to try placing on failed ones.
                     */
                    if (newCopyLocation == null && numUnusedServers != 0) {
                        newCopyLocation = allocator.selectReplicaForRerepl(containerId, containerSize,
                                                     volProps, volTopology, honorTopology,
                                                     honorLabel, null /* missingPolicy */,
                                                     null /* missingPolicyType */,
                                                     null /* missingPolicyLabel */,
                                                     chosenServers,
                                                     failedServers, status, allowSameRack,
                                                     allowSameNode, null);
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return newCopyLocation;
    }

    /**
     * Clears the container's in-transit mark on the server's fileserver and on its chosen storage
     * pool, each when it is known.
     */
    private void containerCreateCopyCleanup(Common.Server altServer, int containerId) {
        // clear in transit container from fileserver
        FileServer fs = topology.getFileServerFromId(altServer.getServerId());
        if (fs != null) {
            fs.clearInTransitContainer(containerId);
        }

        // clear in transit container from sp
        StoragePool sp = topology.getStoragePool(altServer.getChosenSp());
        if (sp != null) {
            sp.clearInTransitContainer(containerId);
        }
    }

    /**
     * Package-private accessor for the read-write container table used by insertNewContainersInfo.
     */
    RWContainerDB getRWContainerDbHandle() {
        return RWContainerDB.getInstance();
    }

    /**
     * Rotates the first copy over local fileserver instances: the primary instance (looked up by
     * its id when the first entry is not primary) gives the next index into the list. The list
     * must not be empty; null is returned when the primary is unknown.
     */
    private FileServer getNextInstance(List<FileServer> localFileServers) {
        FileServer fs = localFileServers.get(0);
        if (!fs.isPrimaryInstance()) {
            long pliId = fs.getPliId();
            fs = topology.getFileServerFromId(pliId);
        }
        if (fs == null) {
            return fs;
        }
        int nextInstance = fs.getNextInstance(localFileServers.size());
        return localFileServers.get(nextInstance);
    }

    /**
     * Creates one container on the pool; the writer instance is picked when the task is
     * constructed, on the submitting thread.
     */
    private class ContainerCreateExecutor implements Callable<CLDBProto.ContainerInfo>
    {
        private final CLDBProto.VolumeProperties volProps;
        private final Common.FSVolumeProperties fsVolProps;
        private final Common.IPAddress writer;
        private FileServer writerFs;
        private final boolean rootContainer;
        private final int mirrorContainerId;
        private final int creatorContainerId;
        private final Common.GuidMsg creatorVolumeUuid;
        private final int replication;
        private final int chunkSize;
        /**
         * 0 means the task allocates an id after it has found servers.
         */
        private final long containerId;
        private final Security.CredentialsMsg creds;
        private final Status retStatus;

        ContainerCreateExecutor(CLDBProto.VolumeProperties volProps,
                                Common.FSVolumeProperties fsVolProps,
                                Common.IPAddress writer,
                                List<FileServer> localFileServers,
                                boolean rootContainer,
                                int mirrorContainerId,
                                int creatorContainerId,
                                Common.GuidMsg creatorVolumeUuid,
                                int replication,
                                int chunkSize,
                                int containerId,
                                Security.CredentialsMsg creds,
                                Status status) {
            this.volProps = volProps;
            this.fsVolProps = fsVolProps;
            this.writer = writer;
            this.writerFs = null;
            if (localFileServers != null && !localFileServers.isEmpty()) {
                this.writerFs = getNextInstance(localFileServers);
            }
            this.rootContainer = rootContainer;
            this.mirrorContainerId = mirrorContainerId;
            this.creatorContainerId = creatorContainerId;
            this.creatorVolumeUuid = creatorVolumeUuid;
            this.replication = replication;
            this.chunkSize = chunkSize;
            this.containerId = containerId;
            this.creds = creds;
            this.retStatus = status;
        }

        @Override
        public CLDBProto.ContainerInfo call() throws Exception {
            try {
                // Marks the pool thread as a container-create caller for the call and clears it in
                // finally, since pool threads are reused.
                CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.ContainerCreate);
                return selectServersAndCreateContainer(volProps, fsVolProps, writer, writerFs,
                                                rootContainer, mirrorContainerId,
                                                creatorContainerId, creatorVolumeUuid,
                                                replication, chunkSize, containerId, creds, retStatus);
            } finally {
                cldbServer.removeLocalhostCaller();
            }
        }

        /**
         * Makes up to 5 attempts, each choosing servers (writer first), allocating an id if
         * needed, and creating the container with the chosen replication type. After a failure,
         * servers reporting 28 are blacklisted for the label, failed servers are excluded, the id
         * is dropped, and the writer is kept or dropped by the rules below.
         */
        private CLDBProto.ContainerInfo selectServersAndCreateContainer(CLDBProto.VolumeProperties volProps,
                                              Common.FSVolumeProperties fsVolProps,
                                              Common.IPAddress writer,
                                              FileServer writerFs,
                                              boolean rootContainer,
                                              int mirrorContainerId,
                                              int creatorContainerId,
                                              Common.GuidMsg creatorVolumeUuid,
                                              int replication,
                                              int chunkSize,
                                              long containerId,
                                              Security.CredentialsMsg creds,
                                              Status retStatus)
            throws Exception {
            List<Common.Server> failedServers = new ArrayList<Common.Server>();
            List<Common.Server> failedServersInIter = new ArrayList<Common.Server>();
            List<Common.Server> chosenServers = new ArrayList<Common.Server>();
            int volumeId = volProps.getVolumeId();
            FileServer fs;
            CLDBProto.ContainerInfo cInfo = null;

            // A local replication-one volume has no other place to go, so it fails at once without
            // its writer instance.
            if (volProps.getLocalVolume() && (volProps.getReplicationPolicy().getNumReplicas() == 1) && (writerFs == null)) {
                LOG.error("ContainerCreateRetry: Failed to select server for local volume {}",
                          volProps.getVolumeName());
                return null;
            }

            // Don't choose failed servers
            for (int retryCount = 0; retryCount < 5;) {
                retryCount++;
                List<Common.Server> servers = new ArrayList<Common.Server>();

                // place the first copy on the writer's fileserver
                if (writerFs != null) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("ContainerCreateRetry: Creating container with first copy for writer {} on {}",
                                  Util.printIPAddress(writer),
                                  Util.printIPAddresses(writerFs.getServer()));
                    }
                    servers.add(writerFs.getServer());
                }

                LOG.debug("ContainerCreateRetry: Trying to select {} number of nodes for volume {}, topology {}",
                                 replication, volProps.getVolumeName(),
                                 volProps.getTopology().getTopologyRestricted());
                if (servers.size() < replication) {  // Don't have a writer, or couldn't give me enough servers
                    ContainerPlacementStatus status = new ContainerPlacementStatus();
                    ContainerPlacementPolicy allocator = getContainerAllocator();
                    boolean checkDare = (conf.getKvStoreVID() != volProps.getVolumeId());
                    // Placement is asked for the NameSpaceContainer type for root containers and
                    // the DataContainer type for all others.
                    CLDBProto.ContainerType cType = (rootContainer) ? CLDBProto.ContainerType.NameSpaceContainer :
                                    CLDBProto.ContainerType.DataContainer;
                    allocator.selectFileServers(volProps, volProps.getTopology().getTopologyRestricted(),
                                 true, true, replication, servers,
                                 chosenServers, failedServers, status,
                                 checkDare, cType);
                }

                if (LOG.isTraceEnabled()) {
                    LOG.trace("[ContainerCreateExecutor] Selected " + servers.size() + " nodes");
                    LOG.trace("servers list: " + Util.printServerList(servers));
                    LOG.trace("failedServers list: " + Util.printServerList(failedServers));
                }

                // Nothing selected means the next attempt runs without allocating an id.
                if (servers == null || (servers.size() == 0)) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("ContainerCreateRetry: VID: {}" +
                                          " Topology: {} Unable to chose any FileServers for containerCreate. " +
                                          "Retrying selection. Number of fileServers in topology {}",
                                          volumeId, volProps.getTopology().getTopologyRestricted(),
                                          topology.getNumActiveServers());
                    }
                    continue;
                }

                if (containerId == 0) {
                    // Not pre-generated
                    containerId = rwCidAllocator.allocateId();
                    // With ids not reused, each allocated id is persisted as the highest created
                    // read-write id before the container exists; a failed write ends the task.
                    if (!conf.isCidReuseInEffect()) {
                        int status  = tableStore.persistMaxCreatedRWCid(Util.getLowerIntFromLong(containerId));
                        if (status != 0) {
                            LOG.error("containerCreateRetry : table update failed {}", status);
                            return null;
                        }
                    }
                }

                // Set epoch for servers
                List<Common.Server> selectedServers = new ArrayList<Common.Server>();
                for (Common.Server server : servers) {
                    // Epoch 3 matches the latest epoch set in createContainersOnChosenServers, and
                    // each server's create counter is raised.
                    Common.Server.Builder sb = Common.Server.newBuilder(server).setEpoch(3);
                    fs = topology.getFileServerFromId(server.getServerId());
                    if (fs != null) {
                       List<String> sps = fs.getStoragePools();
                       cntrCmdsQueue.resetFileServerContainerWorkUnits(sps, Util.getLowerIntFromLong(containerId));
                       sb.setTopology(fs.getLocation());
                       fs.incrContainerCreates();
                    }
                    selectedServers.add(sb.build());
                }

                //Create a container on the newly generated server list
                failedServersInIter.clear();
                // Data containers use the volume's configured replication type when there is one,
                // and CASCADE otherwise.
                Common.ContainerReplType replType = Common.ContainerReplType.CASCADE;
                if (rootContainer) {
                    // Name containers use STAR unless TED event 1201 is enabled
                    if (!volumeManager.isTedEventEnabled(1201)) {
                        replType = Common.ContainerReplType.STAR;
                    }
                } else {
              if (volProps.hasReplicationPolicy() && volProps.getReplicationPolicy().hasDataContainerReplType()) {
                replType = volProps.getReplicationPolicy().getDataContainerReplType();
              }
                }
                cInfo = createContainersOnChosenServers(containerId, volumeId, selectedServers,
                                                        failedServersInIter, rootContainer,
                                                        mirrorContainerId,
                                                        creatorContainerId,
                                                        creatorVolumeUuid,
                                                        fsVolProps, volProps, chunkSize,
                                                        creds, replType, retStatus);

                if (cInfo != null) {
                    if (rootContainer && (replType == Common.ContainerReplType.CASCADE)) {
                        LOG.info("Created rootContainer {}, replType: {}", cInfo.getContainerId(), replType);
                    }
                    break;
                }

                if (retStatus.getErrno() == 28) {
                    for (Common.Server server : failedServersInIter) {
                        FileServer ffs = topology.getFileServerFromId(server.getServerId());

                        // Only servers that failed with 28 while still reporting storage capacity
                        // are blacklisted for the label.
                        if (ffs != null && ffs.hasStorageCapacity()) {
                            if (LOG.isInfoEnabled()) {
                                LOG.info("Blacklisting fileserver {} since it failed container create with ENOSPC",
                                          Util.getIPAddress(server, false));
                            }
                            ffs.blackListLabel(volProps.getLabelId());
                        }
                    }
                }
                failedServers.addAll(failedServersInIter);
                LOG.debug("ContainerCreateRetry: Could not create container on all " +
                                 "servers, excluding failed server and retrying container create");
                // Even a pregenerated id is dropped, so the next attempt uses a fresh id.
                containerId = 0; // Reset the container id, so we can get the new container ids further.
                if (writerFs != null) {
                    boolean mustHonorWriter = false;
                    if (volProps.getLocalVolume()) {
                        if (volProps.getReplicationPolicy().getNumReplicas() == 1) {
                            mustHonorWriter = true;
                        } else if (rootContainer) {
                            // Name containers of local volumes also honor the writer
                            mustHonorWriter = true;
                        }
                    }

                    if (mustHonorWriter) {
                        // Give up if the writer's node itself failed with ENOSPC
                        if (retStatus.getErrno() == 28) {
                            // Only a 28 failure on the writer's own server ends the task; other
                            // failures keep the mandatory writer for the next attempt.
                            for (Common.Server failed : failedServers) {
                                if (Util.compareServers(failed, writerFs.getServer())) {
                                    LOG.error("containerCreateRetry : create failed on local node" +
                                         " with ENOSPC");
                                    return null;
                                }
                            }
                        }
                    } else {
                        // A writer that is not mandatory is dropped when it is almost full
                        // relative to the topology average or when its server failed, and
                        // placement falls to the other nodes.
                        String topo = volProps.getTopology().getTopologyRestricted();
                        int topoAvg = topology.getDiskUsedPercentage(topo);
                        if (writerFs.almostDiskFull(topoAvg)) {
                            writerFs = null; // Ignore writerFs...select nodes in the cluster based on other criteria
                        } else {
                            for (Common.Server failed : failedServers) {
                                if (Util.compareServers(failed, writerFs.getServer())) {
                                    writerFs = null; // Filesever that created the container is bad. Let's select from other nodes in the cluster
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return cInfo;
        }

        /**
         * Builds the container info, puts the id in the verification cache, creates the container
         * on all servers in one key-value operation, and from the response fills in each server's
         * storage pool, with the first server as master. Every failure removes the id from the
         * cache and returns null, adding the failing server to failedServers when one is reported.
         */
        private CLDBProto.ContainerInfo createContainersOnChosenServers(long containerId, int volumeId,
                                                                List<Common.Server> servers,
                                                                List<Common.Server> failedServers,
                                                                boolean nameContainer, int mirrorContainerId,
                                                                int creatorContainerId,
                                                                Common.GuidMsg creatorVolumeUuid,
                                                                Common.FSVolumeProperties fsVolProps,
                                                                CLDBProto.VolumeProperties volProperties,
                                                                int chunkSizeMB, Security.CredentialsMsg creds,
                                                                Common.ContainerReplType replType,
                                                                Status retStatus) {
            // Converts the chunk size in MB to bytes for the root directory attributes.
            long chunkSize = chunkSizeMB*1024*1024;
            int status = -1;
            // Reset so only this attempt's failure reaches the caller.
            retStatus.setErrno(0);
            verificationCache.put(Util.getLowerIntFromLong(containerId), Util.getLowerIntFromLong(containerId));
            // The lower int of the 64-bit id is the container id and the higher int its
            // generation; epoch and chain sequence both start at 3.
            CLDBProto.ContainerInfo.Builder builder = CLDBProto.ContainerInfo.newBuilder()
                    .setContainerId(Util.getLowerIntFromLong(containerId))
                    .setGenerationId(Util.getHigherIntFromLong(containerId))
                    .setVolumeId(volumeId)
                    .setChainSeqNumber(3L)
                    .setLatestEpoch(3);

            CLDBProto.ContainerInfo.Builder cinfoBuilder = builder;
            boolean mirrorContainer = false;

            if (mirrorContainerId != -1) {
                cinfoBuilder.setMirrorContainer(mirrorContainerId);
                cinfoBuilder.setCreatorContainerId(creatorContainerId);
                if (creatorVolumeUuid != null) {
                    cinfoBuilder.setCreatorVolumeUuid(creatorVolumeUuid);
                }
                // Whether the container is a mirror comes from the filesystem volume properties,
                // not from the mirror id.
                mirrorContainer = fsVolProps.getIsmirror();
            } else {
                cinfoBuilder.setUseActualCreatorId(true);
            }

            if (nameContainer) {
                cinfoBuilder.setNameContainer(true);
            }

            boolean shuffleVolume = false;
            if (nameContainer && volProperties.getShuffleVolume()) {
                shuffleVolume = true;
            }

            cinfoBuilder.setType(replType);
            Common.SetattrMsg rootDirAttr = null;

            // Root directory attributes are only sent for name containers that are not mirrors.
            if (nameContainer && !mirrorContainer) {

                long createTime = System.currentTimeMillis();
                // For example, 1234567 ms gives sec 1234 and husec (567 * 10) = 5670.
                int sec = (int)(createTime/1000);
                int husec = (int)((createTime%1000) * 10);
                Common.FileTimeMsg.Builder timeBuilder = Common.FileTimeMsg.newBuilder().setSec(sec).setHusec(husec);
                Common.FileTimeMsg time = timeBuilder.build();

                Common.SetattrMsg.Builder attrBuilder = Common.SetattrMsg.newBuilder()
                        .setMode(volProperties.getRootDirPerms())
                        .setUid((volProperties.hasRootDirUser()) ? volProperties.getRootDirUser() : creds.getUid())
                        .setGid((volProperties.hasRootDirGroup()) ? volProperties.getRootDirGroup() : creds.getGids(0))
                        .setChunkSize(chunkSize)
                        .setAtime(time)
                        .setMtime(time)
                        .setCtime(time);
                if (volProperties.hasRootDirCompositePolicyId()) {
                    attrBuilder.setCompositePolicyId(volProperties.getRootDirCompositePolicyId());
                }
                rootDirAttr = attrBuilder.build();
            }

            Operation op = new Operation(tableStore.getKVClient(), tableStore.getCldbCredentials());
            long cycleId = ActiveVolumeMap.getInstance().getCycleId(volumeId);
            // A volume with no cycle id gets the value built from ints 1 and 0.
            if (cycleId == 0) {
                cycleId = Util.makeLongFromInts(1, 0);
                LOG.debug("cycleid is zero get default cycleId {} for volumeId {}",cycleId, volumeId );
            }
            op.createContainer(Util.getLowerIntFromLong(containerId),
                volumeId,
                servers,
                nameContainer,
                mirrorContainer,
                shuffleVolume,
                replType,
                rootDirAttr,
                fsVolProps,
                cycleId,
                0,
                volProperties.getIsStatsEnabled());


            List<Fileserver.KvStoreMultiopResponse> resp = new ArrayList<Fileserver.KvStoreMultiopResponse>();
            status = op.apply(resp);
            if (status != 0) {
                // We hit an error. We need to exclude the failed server from the list and retry
                // We can't trust the servers list, instead depend on resp to read the error information
                LOG.error("Table : Container create failed: status:{} for container {} Failed Server: {} with error {}",
                          status, containerId, Util.getIPAddress(resp.get(0).getContainerErrorInfo().getServerIp(), false),
                          resp.get(0).getContainerErrorInfo().getStatus());

                // Only the one failed server named in the first response is excluded; the rest of
                // this server list stays eligible.
                Common.Server failedServer = Common.Server.newBuilder(resp.get(0).getContainerErrorInfo().getServerIp()).build();
                if (servers.size() > 1) {
                    for (Common.Server s : servers) {
                        LOG.info("Table : Container create failed for container {} One of server is {} serverid {}", containerId, Util.getIPAddress(s, false), s.getServerId());
                    }
                }
                failedServers.add(failedServer);
                verificationCache.remove(Util.getLowerIntFromLong(containerId));
                retStatus.setErrno(resp.get(0).getContainerErrorInfo().getStatus());
                return null;
            }
            // We update the table cntr location table only if all the servers
            // created the containers and the response for all the operation is returned
            // Other wise we might end up with incomplete replica information in the
            // cntr location table.
            if (resp.size() == 0) {
                // No server is added to failedServers here, so the next attempt may choose the
                // same servers.
                LOG.error("Container create operation does not have a response. Not updating the " +
                        "table since we dont have enough information  to update " +
                        "the container location table");
                verificationCache.remove(Util.getLowerIntFromLong(containerId));
                return null;
            }

            Fileserver.KvStoreMultiopResponse kvResp = resp.get(0);
            // One storage pool info per server is needed, matched by position to the servers list.
            if (kvResp.getSpInfosCount() < servers.size()) {
                LOG.error("Container create did not return StoragePool information for all servers." +
                        " Container was created on {} servers, and the StoragePool information was returned for {} servers." +
                        " Not updating the table since we dont have enough information to update " +
                        "the container location table", servers.size(), kvResp.getSpInfosCount());
                verificationCache.remove(Util.getLowerIntFromLong(containerId));
                return null;
            }

            for (int i = 0; i < servers.size(); i++) {
                Common.Server server = servers.get(i);

                // The cluster uuid and the server topology are cleared before the info is stored
                // in the container info.
                Common.StoragePoolInfo spInfo = Common.StoragePoolInfo.newBuilder(kvResp.getSpInfos(i)).clearClusterUuid().build();
                Common.Server sb = Common.Server.newBuilder(server).clearTopology().clearSpInfo().setSpInfo(spInfo).build();
                if (i == 0) {
                     cinfoBuilder.setMServer(sb);
                }
                cinfoBuilder.addAServers(sb);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Created container {} on StoragePool {} Server {}",
                              containerId, spInfo.getSpId(), Util.printIPAddresses(servers.get(i)));
                }
            }
            return cinfoBuilder.build();
        }
    }

    /**
     * Creates the given containers in one bulk operation. Containers created on
     * all their replicas are added to {@code newContainerInfos}.
     *
     * @param newContainerIds array of new container Ids
     * @param mirrorCidList  mirror cids corresponing to the new containerIds
     * @param volumeId       volume id
     * @param chosenServers  list of servers(including sps) for creation of containers
     * @param newContainerInfos newly created container info returned
     * @return error information for the containers that failed, including the
     *         server on which the error happened and the error code; null when
     *         there is no such information or the arguments are invalid.
     */
    @Override
    public List<Fileserver.ContainerErrorInfo> bulkContainerCreateOnServers(long newContainerIds[],
                                                                   int[] mirrorCidList,
                                                                   int volumeId,
                                                                   List<List<Common.Server>> chosenServers,
                                                                   Common.FSVolumeProperties fsVolProps,
                                                                   CLDBProto.VolumeProperties volProperties,
                                                                   Security.CredentialsMsg creds,
                                                                   List<CLDBProto.ContainerInfo> newContainerInfos,
                                                                   CLDBProto.ContainerType cntrType) {
        // Namespace and invalid types are refused because this path only builds data container
        // infos.
        if ((cntrType == CLDBProto.ContainerType.InvalidType) ||
            (cntrType == CLDBProto.ContainerType.NameSpaceContainer)) {
            LOG.error("Invalid Container type: {} for volumeId {} " +
                    "for bulkContainerCreate", cntrType, volumeId);
            return null;
        }

        // Each id needs its own replica list, matched by position.
        if (newContainerIds.length != chosenServers.size()) {
            return null;
        }
        boolean mirrorContainer = false;
        if (mirrorCidList != null) {
            // The mirror list may be longer than the id list; a first entry of -1 means none are
            // mirrors, otherwise every entry in the whole list must be a real id.
            if (newContainerIds.length > mirrorCidList.length) {
                return null;
            }
            mirrorContainer = (mirrorCidList[0] != -1);

            if (mirrorContainer) {
                for (int i = 1; i < mirrorCidList.length; i++) {
                    if (mirrorCidList[i] == -1) {
                        LOG.error("bulkContainerCreateOnServers: invalid mirror cid passed");
                        return null;
                    }
                }
            }
        }

        LOG.debug("Requesting bulk container create Op...");

        int totalReplicas = 0;
        long[] cycleIdList = new long[newContainerIds.length];

        // Every id is put in the verification cache before the operation, and the same volume
        // cycle id is looked up for each.
        for (int i = 0; i < newContainerIds.length; i++) {
            int cid = Util.getLowerIntFromLong(newContainerIds[i]);
            verificationCache.put(cid, cid);
            totalReplicas += chosenServers.get(i).size();
            cycleIdList[i] = ActiveVolumeMap.getInstance().getCycleId(volumeId);
            if (LOG.isDebugEnabled()) {
                printChosenLocationsInfo(cid, chosenServers.get(i));
            }
        }
        Common.ContainerReplType replType = Common.ContainerReplType.CASCADE;
        if (volProperties.hasReplicationPolicy() &&
        volProperties.getReplicationPolicy().hasDataContainerReplType()) {
            replType = volProperties.getReplicationPolicy().getDataContainerReplType();
        }

        List<Fileserver.KvStoreMultiopResponse> resp = new ArrayList<Fileserver.KvStoreMultiopResponse>();
        Operation op = new Operation(tableStore.getKVClient(), tableStore.getCldbCredentials());
        // Only the lower ints of the ids are sent, without generation.
        op.bulkCreateContainer(stripGenerationId(newContainerIds), volumeId,
                               chosenServers, mirrorContainer, false,
                               replType,
                               fsVolProps, cycleIdList,
                               0,
                               volProperties.getIsStatsEnabled());
        int status = op.apply(resp);
        if (status != 0) {
            LOG.info("'bulkCreateContainer' unsucessful...it might have succeeded partially in creating a few containers");
        }
        Fileserver.KvStoreMultiopResponse kvResp = null;
        List<Fileserver.ContainerErrorInfo> failedCreates = null;
        // Complete failure means no response, or a storage pool info count that differs from the
        // total replica count; then every id leaves the cache and any failure details are
        // returned.
        boolean completeFailure = resp.size() == 0;
        if (!completeFailure) {
            kvResp = resp.get(0);

            int failedCount = kvResp.getFailedContainerCreatesCount();
            if (failedCount > 0) {
                failedCreates = new ArrayList<Fileserver.ContainerErrorInfo>(failedCount);
                failedCreates.addAll(kvResp.getFailedContainerCreatesList());
            }

            LOG.debug("kvResp.getSpInfosCount: {} totalReplicas: {} failedCount: {}",
                              kvResp.getSpInfosCount(), totalReplicas, failedCount);
            completeFailure = kvResp.getSpInfosCount() != totalReplicas;
        }
        if (completeFailure) {
            /* could not create even one container */
            LOG.error("bulkContainerCreateOnServers: unable to create any of the containers");
            for (int i = 0; i < newContainerIds.length; i++) {
               verificationCache.remove(Util.getLowerIntFromLong(newContainerIds[i]));
            }
            return failedCreates;
        }
        int spIdx = 0;
        // spIdx walks the flattened storage pool infos; for example, replica counts 3, 3 and 2 use
        // entries 0-2, 3-5 and 6-7, for a total of 8.
        for (int i = 0; i < newContainerIds.length; i++) {
            List<Common.Server> replicas = chosenServers.get(i);
            CLDBProto.ContainerInfo.Builder builder = CLDBProto.ContainerInfo.newBuilder()
                    .setContainerId(Util.getLowerIntFromLong(newContainerIds[i]))
                    .setGenerationId(Util.getHigherIntFromLong(newContainerIds[i]))
                    .setVolumeId(volumeId)
                    .setChainSeqNumber(3L)
                    .setLatestEpoch(3)
                    .setType(replType);
            CLDBProto.ContainerInfo.Builder cinfoBuilder = builder;

            if (mirrorContainer) {
                cinfoBuilder.setMirrorContainer(mirrorCidList[i]);
            } else {
                cinfoBuilder.setUseActualCreatorId(true);
            }
            boolean createdContainer = true;
            for(int j = 0; j < replicas.size(); j++) {
                Common.Server tmp = replicas.get(j);
                Common.StoragePoolInfo spInfo = Common.StoragePoolInfo
                        .newBuilder(kvResp.getSpInfos(spIdx + j)).clearClusterUuid().build();
                Common.Server s = Common.Server.newBuilder(tmp).clearSpInfo()
                    .clearTopology().setSpInfo(spInfo).build();
                if (j == 0) {
                    cinfoBuilder.setMServer(s);
                }
                cinfoBuilder.addAServers(s);
                // An entry without an SP id marks a replica that was not created, and one such
                // replica is enough to drop the whole container.
                createdContainer = createdContainer && (spInfo.hasSpId());
                if (spInfo.hasSpId()) {
                    LOG.debug("created replica {} for cid {} on spId: {}", j,
                                  newContainerIds[i], spInfo.getSpId());
                } else {
                    LOG.debug("Unable to get spId info during container creation for replica {} of cid {}", j,
                                                newContainerIds[i]);
                }
            }
            spIdx += replicas.size();
            if (createdContainer) {
                // container created successfully on all-replicas
                newContainerInfos.add(cinfoBuilder.build());
            } else {
                LOG.info("Could not create all replicas for container {}", newContainerIds[i]);
                verificationCache.remove(Util.getLowerIntFromLong(newContainerIds[i]));
            }
         }
        return failedCreates;
    }

    private void printChosenLocationsInfo(int cid, List<Common.Server> chosenServers) {
        StringBuilder chosenLocations = new StringBuilder();
        for (Common.Server chosenLocation: chosenServers) {
             chosenLocations.append(Util.printOneIpAddress(chosenLocation) +
                  " ");
        }
        LOG.debug("cid: {} chosen replica locations: {}", cid, chosenLocations);
    }

    /**
     * Keeps only the lower int of each id; a null array gives null.
     */
    private int[] stripGenerationId(long newContainerIds[]) {
        if (newContainerIds == null) {
            return null;
        }
        int strippedCids[] = new int[newContainerIds.length];
        for (int i = 0; i < newContainerIds.length; i++) {
            strippedCids[i] =  Util.getLowerIntFromLong(newContainerIds[i]);
        }
        return strippedCids;
    }

    /**
     * Creates stale replicas of an existing container on the given servers, then, except for the
     * key-value store container, writes the container location with the new servers and their
     * storage-pool keys in a second operation. The id is removed from the verification cache on
     * every path once it was added.
     */
    @Override
    public CLDBProto.ContainerInfo createReplicas(CLDBProto.ContainerInfo oldCInfo, List<Common.Server> replicas,
                                                  Common.FSVolumeProperties fsVolProps, CLDBProto.VolumeProperties volProps) {
        int status = -1;
        if (oldCInfo == null) {
            LOG.debug("[unable to create replica] null cinfo argument");
            return null;
        }

        int containerId = oldCInfo.getContainerId();
        boolean isKvStoreCid = (containerId == conf.getKvStoreCID());
        int volumeId = oldCInfo.getVolumeId();

        verificationCache.put(containerId, containerId);
        Fileserver.KvStoreMultiopResponse kvResp = null;
        Operation op = new Operation(tableStore.getKVClient(), tableStore.getCldbCredentials());
        List<Fileserver.KvStoreMultiopResponse> resp = new ArrayList<Fileserver.KvStoreMultiopResponse>();
        op.createStaleContainer(containerId,
                               volumeId,
                               replicas,
                               oldCInfo.getNameContainer(),
                               isMirrorContainer(oldCInfo),
                               oldCInfo.getType(),
                               fsVolProps,
                               ActiveVolumeMap.getInstance().getCycleId(volumeId),
                               0,
                               volProps.getIsStatsEnabled());
        status = op.apply(resp);
        if (status != 0) {
            verificationCache.remove(containerId);
            printFailureInfo(containerId, status, replicas);
            return null;
        }
        kvResp = resp.get(0);

        // One storage pool info is needed per new replica, matched by position.
        if (kvResp.getSpInfosCount() < replicas.size()) {
            LOG.error("Failing replication of container {}...Container created on {} servers SP info returned for {} servers",
                      containerId, replicas.size(), kvResp.getSpInfosCount());
            verificationCache.remove(containerId);
            return null;
        }

        Operation op1 = new Operation(tableStore.getKVClient(), tableStore.getCldbCredentials());
        CLDBProto.ContainerInfo newCInfo = buildContainerInfo(oldCInfo, replicas, fsVolProps, kvResp, op1);
        // The key-value store container's new info is returned without writing its location to the
        // table.
        if (isKvStoreCid) {
           LOG.info("...created replica of kvstore cid...");
           verificationCache.remove(containerId);
           return newCInfo;
        }

        RWContainerDB.getInstance().insertContainerLocationInfo(op1, newCInfo);
        status = op1.apply(null);

        // The metric is counted before the write status is checked.
        metrics.storagePoolUpdate.inc();
        verificationCache.remove(containerId);
        if (status != 0) {
            LOG.warn("Container replica create failed: status: {} cid: {}", status, containerId);
            return null;
        }

        return newCInfo;
    }

    /**
     * Copies the old info and appends each new server with its returned storage pool and with
     * topology and chosen SP cleared; for other than the key-value store container, it also adds a
     * storage-pool-to-container key to op1, logging SPs the table does not know.
     */
    private CLDBProto.ContainerInfo buildContainerInfo(CLDBProto.ContainerInfo oldCInfo, List<Common.Server> replicas,
                                                       Common.FSVolumeProperties fsVolProps, Fileserver.KvStoreMultiopResponse kvResp, Operation op1) {
        boolean isKvStoreCid = (oldCInfo.getContainerId() == conf.getKvStoreCID());
        CLDBProto.ContainerInfo.Builder cinfoBuilder = CLDBProto.ContainerInfo.newBuilder(oldCInfo);
        for (int i = 0; i < replicas.size(); i++) {
            Common.Server server = replicas.get(i);

            Common.StoragePoolInfo spInfo = Common.StoragePoolInfo.newBuilder(kvResp.getSpInfos(i)).clearClusterUuid().build();
            Common.Server.Builder sb = Common.Server.newBuilder(server).clearTopology().clearSpInfo().clearChosenSp().setSpInfo(spInfo);
            cinfoBuilder.addAServers(sb.build());

            if (!isKvStoreCid) {
                  boolean added = tableStore.addSPContainerKey(op1, spInfo.getSpId(), oldCInfo.getContainerId(),
                                                               fsVolProps.getVolumeId());
                  if (!added) {
                      LOG.warn("Unknown sp {} not adding SPContainerMap key for cid: {} volumeId: {}",
                                spInfo.getSpId(), oldCInfo.getContainerId(), fsVolProps.getVolumeId());
                  }
            }
        }
        return cinfoBuilder.build();
    }

    /**
     * Both -1 and 0 mean the container has no mirror container.
     */
    private boolean isMirrorContainer(CLDBProto.ContainerInfo oldCInfo) {
        return (oldCInfo.hasMirrorContainer() &&
                (oldCInfo.getMirrorContainer() != -1) &&
                (oldCInfo.getMirrorContainer() != 0));
    }

    /**
     * Logs the failure at info level, and lists each replica location only when more than one was
     * attempted.
     */
    private void printFailureInfo(int containerId, int status, List<Common.Server> replicas) {
        if (!LOG.isInfoEnabled())
            return;

        LOG.info("Creation of replicas failed for container {} " +
                        "with status {}", containerId, status);
        if (replicas.size() > 1) {
            for (Common.Server s : replicas) {
                LOG.info("One of the replica locations is: {} serverId: {}",
                              Util.getIPAddress(s, false),
                              s.getServerId());
            }
        }
    }
}
