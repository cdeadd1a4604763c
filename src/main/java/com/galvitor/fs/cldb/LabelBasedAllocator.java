package com.galvitor.fs.cldb;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.tedutils.TedServer;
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
import com.galvitor.fs.cldb.topology.StorageLabelManager;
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
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process-wide implementation of ContainerAllocatorInf. Every collaborator is fetched from its own
 * singleton once, in the constructor, and kept for the life of the instance, so the create, assign
 * and re-replication paths all share the same topology, volume map, container map and key-value
 * table handles.
 */
public class LabelBasedAllocator implements ContainerAllocatorInf {
    private static final Logger LOG = LogManager.getLogger(LabelBasedAllocator.class);
    /**
     * Set lazily by getInstance under the class lock, so concurrent first callers share a single
     * instance.
     */
    private static LabelBasedAllocator s_instance;

    private final CLDBServer cldbServer;
    private final Topology topology;
    private final TopoGraph topoGraph;
    private final ActiveVolumeMap volumeMap;
    private final VolumeManager volumeManager;
    private final CLDBConfiguration conf;
    private final Containers containers;
    private final ActiveContainersMap containersMap;
    private final Table tableStore;
    private final ContainerCommandsQueue cntrCmdsQueue;
    private final CLDBMetrics metrics;
    private final ContainerPlacementPolicy containerAllocatorRR;
    private final ContainerPlacementPolicy containerAllocatorRandom;
    private final Security.CredentialsMsg cldbCreds;
    private final ExecutorService cntrCreatePool;
    private final AeMap aeMap;
    /**
     * Not final because it arrives through init after construction; it stays null until then, and
     * the entry points that call cldb.isRunning would throw a NullPointerException if used before
     * init.
     */
    private CLDB cldb;
    private final TableRootCidPlacementPolicy cidOneAllocator;
    /**
     * Holds the value Util.elapsedTimeGreaterThan returned the last time logMsg wrote its message;
     * logMsg only logs again once that helper reports a gap of at least Util.FIVE_MIN, which keeps
     * the ignore-writer message from flooding the log.
     */
    private long lastMoreContainersLogMsg = 0;
    private final RWCidAllocator rwCidAllocator;
    private final StorageLabelManager labelManager;
    /**
     * May be null; populateCntrTypeOnTed checks for that before asking it about enabled events.
     */
    private TedServer tServer;
    private final VerificationCache verificationCache;

    /**
     * Private so instances only come from getInstance. cldbServer is fetched first because the
     * volume map, CLDB credentials and accounting-entity map are all read from it.
     */
    private LabelBasedAllocator() {
        this.cldbServer = CLDBServerHolder.getInstance();
        this.topology = Topology.getInstance();
        this.topoGraph = TopoGraph.getInstance();
        this.volumeMap = cldbServer.getVolumeMap();
        this.conf = CLDBConfigurationHolder.getInstance();
        this.containersMap = ActiveContainersMap.getInstance();
        this.tableStore = Table.getInstance();
        this.containers = Containers.getInstance();
        this.containerAllocatorRR = RoundRobinContainerPlacementPolicy.getInstance();
        this.containerAllocatorRandom = DefaultContainerPlacementPolicy.getInstance();
        this.cntrCmdsQueue = ContainerCmdsQueue.getInstance();
        this.metrics = CLDBMetricsHolder.getInstance();
        this.cldbCreds = cldbServer.getCldbCreds();
        this.aeMap = cldbServer.getAeMap();
        this.cntrCreatePool = CLDBThreadPools.getInstance().getCntrCreatePool();
        this.volumeManager = VolumeManager.getInstance();
        this.cidOneAllocator = TableRootCidPlacementPolicy.getInstance();
        this.rwCidAllocator = RWCidAllocator.getInstance();
        this.verificationCache = VerificationCache.getInstance();
        this.labelManager = StorageLabelManager.getInstance();
        tServer = CLDBServerHolder.getInstance().getTedServer();
    }

    /**
     * Stores the CLDB handle that createNewContainers, containerAssign and
     * assignContainerForTablet consult through cldb.isRunning before doing any work, so this must
     * be called before any of them.
     */
    @Override
    public void init(CLDB cldb) {
        this.cldb = cldb;
    }

    /**
     * Returned as the interface type; synchronized so that two threads racing on the first call
     * cannot both construct the allocator.
     */
    public static synchronized ContainerAllocatorInf getInstance() {
        if (s_instance == null) {
            s_instance = new LabelBasedAllocator();
            return s_instance;
        }
        return s_instance;
    }

    /**
     * Public create entry point. Checks run cheapest first: container type, configuration switch,
     * CLDB state, then volume validation under the volume lock. The lock is released before the
     * slow placement and creation in containersCreateWithRetry, and taken again only to record the
     * resulting containers in the volume and container maps. Success returns status 0 with the
     * configured container size.
     */
    @Override
    public CLDBProto.ContainerCreateResponse createNewContainers(CLDBProto.ContainerCreateRequest req,
                                                                 Common.IPAddress writer) throws Exception {
        CLDBProto.ContainerCreateResponse.Builder resp = CLDBProto.ContainerCreateResponse.newBuilder()
                .setCreds(cldbCreds);
        // A missing type, InvalidType and NameSpaceContainer are all rejected with 22, so
        // namespace containers are not created through this entry point; containersCreateWithRetry
        // handles them when called directly.
        if (!req.hasContainerType() || req.getContainerType() == CLDBProto.ContainerType.InvalidType
                || req.getContainerType() == CLDBProto.ContainerType.NameSpaceContainer) {
            LOG.error("Invalid Container Type");
            return resp.setStatus(22).build();
        }

        // When the configuration disallows RW container creation, the request fails with 10010
        // before the volume is even looked up.
        if (!conf.isRWContainerCreateAllowed()) {
            LOG.info("[container create failure] volume: {} ret_status: {}...container creation disabled...restart CLDB by commenting variable cldb.container.create.enabled in cldb.conf",
                    req.getVolumeID(), 10010);
            return resp.setStatus(10010).build();
        }
        if (!cldb.isRunning()) {
            LOG.info("[container create failure] volume: {} cldb_state: {}...cldb not in initializedstate yet",
                    req.getVolumeID(), cldb.getCLDBState());
            return resp.setStatus(11).build();
        }
        VolumeInfoInMemory volInfo = null;
        CLDBProto.VolumeProperties volProps = null;
        // -1 marks a request without a source mirror container; shouldCreateContainersTogether and
        // buildContainerInfo both test for exactly -1.
        int mirrorContainerId = -1;
        int creatorContainerId = 0;
        Common.GuidMsg creatorVolumeUuid = null;
        int volumeId = req.getVolumeID();

        // The volume lock covers only the lookup, validation and the reading of mirror fields; the
        // values captured here are used after it is released.
        volumeMap.volumesLock.lock(volumeId);
        try {
            volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            if (volInfo == null) {
                LOG.info("[container create failure] volume: {} ret_status: {}...missing volume_info_in_memory",
                        volumeId, 2);
                return resp.setStatus(2).build();
            }
            volProps = volInfo.getVolumeProperties();
            int retval = validateContainerCreateRequest(req, volProps, volInfo);
            if (retval != 0) {
                return resp.setStatus(retval).build();
            }
            // The creator container id and volume uuid are copied only for VTRwConvertibleMirror
            // volumes; for every other volume they stay 0 and null even when a source mirror id is
            // given.
            if (req.hasSrcMirrorContainerId()) {
                mirrorContainerId = req.getSrcMirrorContainerId();
                if (volProps.getVolumetype() == Common.VolumeType.VTRwConvertibleMirror) {
                    creatorContainerId = req.getCreatorContainerId();
                    creatorVolumeUuid = req.getCreatorVolumeUuid();
                }
            }
            // Clearing the writer for mirror volumes means getLocalFileServerIds returns null
            // later, so no writer-local placement is attempted for them.
            if (volProps.getIsMirrorVol()) {
                writer = null;
            }
        } finally {
            volumeMap.volumesLock.unlock(volumeId);
        }

        // May block this thread for five minutes when the volume-level TED action 1000 is enabled.
        invokeTedAction(volumeId);
        Status retStatus = new Status();
        // Runs after the type check above, so a type substituted by a TED event is not
        // re-validated here.
        req = populateCntrTypeOnTed(req);

        List<CLDBProto.ContainerInfo> clist = containersCreateWithRetry(req, volProps, writer, mirrorContainerId,
                creatorContainerId, creatorVolumeUuid, volInfo.getFSVolumeProperties(), req.getCreds(), retStatus);
        if (clist == null || clist.isEmpty()) {
            LOG.info("[container create failure] volume: {} ret_status: {}", volProps.getVolumeName(),
                    retStatus.getErrno());
            // Only 28 is passed through to the caller; any other errno, for example 3 from failed
            // cid generation, is reported as 5.
            int error = retStatus.getErrno() == 28 ? 28 : 5;
            return resp.setStatus(error).build();
        }
        // The volume is looked up again because it may have been removed while the lock was
        // released; in that case 2 is returned and the containers in clist are not recorded by
        // this method.
        volumeMap.volumesLock.lock(volumeId);
        try {
            volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            if (volInfo == null) {
                return resp.setStatus(2).build();
            }

            // Each created container is recorded while the volume lock is held, so the assign
            // cache, container counts and container map change together for the volume.
            for (CLDBProto.ContainerInfo cInfo: clist) {
                recordNewContainerInfo(cInfo, resp);
            }
            return resp.setStatus(0)
                    .setContainerSizeMB(conf.cldbContainerSizeMB()).build();
        } finally {
            volumeMap.volumesLock.unlock(volumeId);
        }
    }

    /**
     * Returns the request unchanged when there is no TED server or no container-type event is
     * enabled; otherwise it rebuilds the protobuf request with the new type, since built messages
     * cannot be modified in place.
     */
    private CLDBProto.ContainerCreateRequest populateCntrTypeOnTed(CLDBProto.ContainerCreateRequest req) {
        if (tServer != null) {
            CLDBProto.ContainerType cntrType = getCntrTypeOnTed();

            if (cntrType != null) {
                req = CLDBProto.ContainerCreateRequest.newBuilder(req).setContainerType(cntrType).build();
            }
        }
        return req;
    }

    /**
     * Event 1411 is checked first and forces MetaDataContainer; otherwise event 1412 picks
     * DataContainer or MetaDataContainer with equal odds from nextInt(2), which yields 0 or 1;
     * with neither enabled the result is null and the request keeps its type.
     */
    private CLDBProto.ContainerType getCntrTypeOnTed() {
        if (tServer.eventEnabled(1411)) {
            return CLDBProto.ContainerType.MetaDataContainer;
        } else if (tServer.eventEnabled(1412)) {
            Random r = new Random();
            int randomNext = r.nextInt(2);
            if (randomNext == 1) {
                return CLDBProto.ContainerType.DataContainer;
            } else {
                return CLDBProto.ContainerType.MetaDataContainer;
            }

        } else {
            return null;
        }
    }

    /**
     * Called only from createNewContainers while it holds the volume lock. The container enters
     * the assign cache under its master server, the per-type count grows by one, and the container
     * map gains both the container and an empty size record, after which it is added to the
     * response.
     */
    private void recordNewContainerInfo(CLDBProto.ContainerInfo cInfo, CLDBProto.ContainerCreateResponse.Builder resp) {
        volumeMap.addContainerToAssignCache(cInfo.getVolumeId(), cInfo.getContainerId(), 0, cInfo.getMServer());
        volumeMap.incrNumContainers(cInfo.getVolumeId(), cInfo.getContainerType());
        containersMap.addNewContainer(cInfo);
        containersMap.addEmptyContainerSizeInfo(cInfo.getVolumeId(), cInfo.getContainerId());
        resp.addContainerInfos(cInfo);
        LOG.info("ContainerCreate {}",
                Util.printInitialContainerInfo(cInfo));
    }

    /**
     * Test hook: when TED action 1000 is enabled for the volume, the create is delayed by 300000
     * ms, that is five minutes; an interruption or any other exception just ends the delay early.
     */
    private void invokeTedAction(int volumeId) {
        if (cldbServer.volTedActionEnabled(1000, volumeId)) {
            try {
                LOG.info("Ted event enabled. Delaying the container create");
                Thread.sleep(300000);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns 0 when the request may proceed, otherwise the first failing status in this order: 1
     * for missing credentials or rights, 13 for a read-only or converting volume, 2 for a missing
     * accounting entity, 122 for quota, and 22 for a bad container count. For example, an
     * unauthorized request for 0 containers gets 1, not 22.
     */
    private int validateContainerCreateRequest(CLDBProto.ContainerCreateRequest req, CLDBProto.VolumeProperties volProps,
                                               VolumeInfoInMemory volInfo) {
        if (!req.hasCreds() || !volumeManager.canPerformAction(volProps, req.getCreds(),
                SecurityCommandHelper.VOLUME_CONTAINER_CREATE_DELETE_MASK, null)) {
            LOG.info("[container create failure] volume: {} ret_status: {}...insufficient privileges",
                    volProps.getVolumeName(), 1);
            return 1;
        }

        CLDBProto.MirrorInfo mInfo = volProps.getMirrorInfo();
        // A read-only volume is allowed only when it is a mirror volume, while any volume whose
        // mirror status is STATE_CONVERT_STARTED is rejected regardless of the read-only flag.
        if ((volProps.getReadOnly() && !volProps.getIsMirrorVol())
                || (mInfo
                .getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED)) {
            LOG.info("[container create failure] volume: {} ret_status: {}...volume is readonly or " +
                            "mirror <-> rw conversion in progress", volProps.getVolumeName(),
                    13);
            return 13;
        }

        AeMap.AeInfoInMemory aeInfo = aeMap.getAeInfoInMemory(volProps.getVolumeAe());
        if (aeInfo == null) {
            LOG.info("[container create failure] volume: {} ret_status: {}...unable to fetch accounting entity",
                    volProps.getVolumeName(), 2);
            return 2;
        }

        if (checkQuota(volInfo, aeInfo) != 0) {
            LOG.info("[container create failure] volume: {} ret_status: {}...exceeded quota",
                    volProps.getVolumeName(), 122);
            return 122;
        }

        // The requested count must lie in 1..100 inclusive; 0 and 101 both return 22.
        if (req.getNumContainers() < 1 || req.getNumContainers() > 100) {
            LOG.info("[container create failure] volume: {} ret_status: {}...invalid num of containers in the " +
                            "request...min: {} max: {} requested: {}", volProps.getVolumeName(),
                    22, 1, 100,
                    req.getNumContainers());
            return 22;
        }

        // A source mirror id of -1 counts as absent; with a real source mirror id exactly one
        // container may be requested, so srcMirror 7 with 2 containers returns 22.
        if (req.hasSrcMirrorContainerId() && req.getSrcMirrorContainerId() != -1 &&
                req.getNumContainers() != 1) {
            LOG.info("[container create failure] volume: {} ret_status: {}...src_mirror_cid specified...but " +
                            "requested num of containers is more than valid value (1)...requested: {}",
                    volProps.getVolumeName(), 22, req.getNumContainers());
            return 22;
        }

        return 0;
    }

    /* Class used to encapsulate writer's info */
    private class WriterInfo {
        /**
         * Fields of WriterInfo, the result holder shared by the two writer-resolution helpers.
         * status 0 means the other fields are usable; volProps and numLocalSps are filled only by
         * the local-volume helper, ip may stay null, and ignoreWriter keeps its default false
         * unless a helper sets it.
         */
        public int status;
        Common.IPAddress hostInfo;
        CLDBRpcCommonUtils.IpAddr ip;
        public CLDBProto.VolumeProperties volProps;
        public int numLocalSps;
        public boolean ignoreWriter;
    }

    /**
     * Assign entry point: validates the volume, resolves who the writer is and how many containers
     * to hand out, then either assigns while honoring the writer under spread limits or falls
     * through to cache-plus-create. Per-master assign locks guard cache selection and creation,
     * and every successful path records the number of recent assigns for the writer address so
     * later calls can decide whether to keep honoring it.
     */
    @Override
    public CLDBProto.ContainerAssignResponse containerAssign(CLDBProto.ContainerAssignRequest req) throws Exception {
        CLDBProto.ContainerAssignResponse.Builder resp =
                CLDBProto.ContainerAssignResponse.newBuilder()
                        .setCreds(cldbCreds);
        if (!cldb.isRunning()) {
            return resp.setStatus(11).build();
        }

        int volumeId = req.getVolumeID();
        // Unlike the create path, the volume is read here without taking the volume lock.
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            LOG.info("[container assign failure] volume_id: {} missing volume_info_in_memory object...ret_status: {}",
                    volumeId, 2);
            return resp.setStatus(2).build();
        }

        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        int validationStatus = validateAssignContainersRequest(volProps, volInfo, req);
        if (validationStatus != 0) {
            return resp.setStatus(validationStatus).build();
        }

        // needMetaContainers alone chooses the type; every other request is treated as a
        // data-container request.
        CLDBProto.ContainerType cntrType = req.getNeedMetaContainers() ?
                CLDBProto.ContainerType.MetaDataContainer : CLDBProto.ContainerType.DataContainer;
        WriterInfo writerInfo;
        // For local volumes with replication one the writer is the file server named by the
        // volume's topology, not the requesting client, and the volume properties may come back
        // with an updated topology that the rest of this method then uses.
        if (Volumes.isLocalVolumeWithReplOne(volProps)) {
            writerInfo = getWriterValuesForLocalVolumeWrite(volProps);
            if (writerInfo.status != 0) {
                return resp.setStatus(writerInfo.status).build();
            }
            volProps = writerInfo.volProps;
        } else {
            writerInfo = getWriterValuesForNonLocalVolumeWrite(req, volProps, volInfo, cntrType);
            if (writerInfo.status != 0) {
                return resp.setStatus(writerInfo.status).build();
            }
        }

        Common.IPAddress writer = writerInfo.hostInfo;
        CLDBRpcCommonUtils.IpAddr writerIP = writerInfo.ip;
        boolean ignoreWriter = writerInfo.ignoreWriter;
        LOG.trace("ContainerAssign: req cntrType {} ignoreWriter: {}", cntrType, ignoreWriter);
        // A negative result comes from determineNumContainers when the volume has no room for even
        // one container and is reported as 122.
        int numContainers = determineNumContainers(req, volProps, volInfo, writerInfo.numLocalSps);

        if (numContainers < 0) {
            LOG.info("[container assign failure] volume: {} num containers to be assigned < 0...ret_status: {}",
                    volProps.getVolumeName(), 122);
            return resp.setStatus(122).build();
        }
        int maxContainersAllowed = Integer.MAX_VALUE;
        int status = 0;
        LOG.debug("[assigning containers] volume: {} writer: {} ignore_writer: {} num_containers: {}",
                volProps.getVolumeName(), Util.printIPAddress(writer), ignoreWriter, numContainers);

        // The spread-limited path runs only when the writer is honored, the volume is not local,
        // its limit-spread flag and the global switch are both on, and restrictSpreadForVolume
        // judges the cluster large enough.
        if (!ignoreWriter && limitVolumeSpread(volProps) && restrictSpreadForVolume(volProps)) {
            maxContainersAllowed = getMaxContainerAllowed(volInfo, cntrType);
            // The volume total is shifted right by 10, that is divided by 1024 rounding down,
            // before looking up the spread entry; a total of 10240 gives 10, and the entry's
            // maxContainersPerAssign then caps this request's count.
            ContainerSpread spread = ActiveVolumeMap.getContainerSpread(volInfo.getTotal() >> 10);
            if (spread != null) {
                numContainers = Math.min(numContainers, spread.maxContainersPerAssign);
            }

            // A non-null result is a finished response: either containers were created for the
            // writer below the limit, or containers for this writer were found in the cache. Null
            // means the volume was at its limit and the cache held nothing for this writer.
            CLDBProto.ContainerAssignResponse retval = assignContainerHonoringWriter(volInfo, volProps, cntrType,
                    writer, writerIP, numContainers, maxContainersAllowed, req, resp);
            if (retval != null) {
                LOG.debug("[container assign] volume: {}...returning the cids assigned from cache", volProps.getVolumeName());
                return retval;
            }
            LOG.debug("[container assign] volume: {}...unable to get containers from cache...will create new ones", volProps.getVolumeName());
            // A writer with fewer recent assigns than the active-writer threshold is dropped for
            // this request, while a busy writer has its recent-assign count cleared and keeps
            // being honored in the create below.
            int numRecentAssigns = volumeMap.getRecentAssigns(writerIP, volInfo.getVolumeId(), cntrType);
            if (numRecentAssigns < conf.getActiveWriterThreshold()) {
                ignoreWriter = true;
            } else {
                volumeMap.forgetWriter(writerIP, volInfo.getVolumeId(), cntrType);
            }
        }

        // With both the address and the IP cleared, cache selection, creation and the assign lock
        // below all use the writer-less variant.
        if (ignoreWriter) {
            writer = null;
            writerIP = null;
        }

        LOG.debug("[container assign] volume: {} ignore_writer: {}...creating {} new ones",
                volProps.getVolumeName(), ignoreWriter, numContainers);
        List<CLDBProto.ContainerInfo> assignedContainers = new ArrayList<>(numContainers);
        // The per-master assign lock is taken for a valid writer address, or the one for a null
        // address when there is no writer. The unlock below tests the same condition, so lock and
        // unlock stay paired.
        if (writerIP == null || writerIP.isValid()) {
            volumeMap.lockAssignsOnMaster(volumeId, writerIP);
        }
        try {
            if (ignoreWriter && hasContainerAllocFactor(volProps)) {
                // Keep at least max(numContainers, min(allocFactor, 2 * activeSPCount)) containers in the assign cache.
                int numContainersToBeInCache =
                        Math.max(numContainers,
                                Math.min(volProps.getContainerAllocationFactor(),
                                        volumeMap.getActiveStoragePoolCount(volProps) * 2));
                // Worked example of the target: numContainers 3, allocation factor 10 and 4 active
                // storage pools give max(3, min(10, 8)) = 8; with 5 usable containers in the
                // cache, 3 more are created before selection.
                int numContainersInCache = volInfo.getUsableContainersCount(cntrType);
                if (numContainersInCache < numContainersToBeInCache) {
                    int numContainersToCreate = numContainersToBeInCache - numContainersInCache;
                    // createOnlyOnReservation is false, so the create goes ahead even when no
                    // reservation could be made against the limit.
                    status = createRequiredContainers(volInfo, req.getSizeMB(), numContainersToCreate,
                            maxContainersAllowed, writer, false, cntrType);
                    if (status != 0) {
                        LOG.error("ContainerAssign: Volume {}",
                                volProps.getVolumeName() + " could not create new containers for " +
                                        Util.printIPAddress(req.getClient()));
                        return resp.setStatus(status).build();
                    }
                }
                // Selection runs after the possible refill; an empty result turns into status 2
                // for the caller.
                assignedContainers = volInfo.selectContainers(cntrType, writerIP, 0,
                        numContainers, null);
                if (assignedContainers.size() == 0) {
                    status = 2;
                }
            } else {
                // Takes what the cache has for writerIP and creates only the shortfall; the list
                // passed in is filled by the callee.
                status = assignAndCreateContainers(assignedContainers, volInfo, cntrType, req.getSizeMB(), numContainers, maxContainersAllowed, writerIP, writer, false);
            }
        } finally {
            if (writerIP == null || writerIP.isValid()) {
                volumeMap.unlockAssignsOnMaster(volumeId, writerIP);
            }
        }
        if (assignedContainers.size() == 0) {
            LOG.warn("Could not assign and create new containers for volume {} client: {}",
                    volProps.getVolumeName(), Util.printIPAddress(req.getClient()));
            return resp.setStatus(status).build();
        }
        LOG.debug("[container assign] volume: {}...returning assigned and created containers", volProps.getVolumeName());
        resp.addAllContainers(assignedContainers);
        // Recent assigns are counted against writerIP, which is null when the writer was ignored.
        volumeMap.incRecentAssigns(writerIP, volumeId,
                assignedContainers.size(), cntrType);
        return resp.setStatus(0).setContainerSizeMB(conf.cldbContainerSizeMB()).setContainerBufferSizeMB(conf.cldbContainerAssignBufferSizeMB()).build();
    }

    /**
     * Same checks as the create path minus the container-count and conversion checks, plus a
     * required client: 2 for missing properties or accounting entity, 1 for rights, 13 for a
     * read-only volume (mirror or not), 122 for quota and 22 without a client.
     */
    private int validateAssignContainersRequest(CLDBProto.VolumeProperties volProps, VolumeInfoInMemory volInfo,
                                               CLDBProto.ContainerAssignRequest req) {
        if (volProps == null) {
            return 2;
        }

        if (!req.hasCreds() || !volumeManager.canPerformAction(volProps, req.getCreds(),
                SecurityCommandHelper.VOLUME_CONTAINER_CREATE_DELETE_MASK, null)) {
            return 1;
        }


        String volumeName = volProps.getVolumeName();
        if (volProps.getReadOnly()) {
            LOG.info("[container assign failure] volume: {} is read-only...ret_status: {}", volumeName,
                    13);
            return 13;
        }

        AeMap.AeInfoInMemory aeInfo = aeMap.getAeInfoInMemory(volProps.getVolumeAe());
        if (aeInfo == null) {
            LOG.info("[container assign failure] volume: {} missing accounting entity...ret_status: {}",
                    volumeName, 2);
            return 2;
        }

        if (checkQuota(volInfo, aeInfo) != 0) {
            LOG.info("[container assign failure] volume: {} exceeded quota...ret_status: {}", volumeName,
                    122);
            return 122;
        }

        // The client is required because getWriterValuesForNonLocalVolumeWrite reads its host
        // address unconditionally.
        if (!req.hasClient()) {
            LOG.info("[container assign failure] volume: {} missing client information...ret_status: {}",
                    volumeName, 22);
            return 22;
        }
        return 0;
    }

    /**
     * Metadata containers are capped by a fixed configured limit whatever the volume size; data
     * containers by the spread entry for the volume total divided by 1024, with no cap when the
     * total has no entry.
     */
    private int getMaxContainerAllowed(VolumeInfoInMemory volInfo, CLDBProto.ContainerType cntrType) {
        if (cntrType == CLDBProto.ContainerType.MetaDataContainer) {
            return conf.getMetaContainerLimit();
        }
        ContainerSpread spread = ActiveVolumeMap.getContainerSpread(volInfo.getTotal() >> 10);
        if (spread == null) {
            return Integer.MAX_VALUE;
        }
        return spread.maxContainers;
    }

    /**
     * An allocation factor of 0 is treated the same as an unset one.
     */
    private boolean hasContainerAllocFactor(CLDBProto.VolumeProperties volProps) {
        return volProps.hasContainerAllocationFactor()
                && volProps.getContainerAllocationFactor() != 0 ;
    }

    /**
     * Resolves the requesting client to file servers of this cluster; the status is 0 on every
     * path here, and the outcome is expressed only through ip and ignoreWriter.
     */
    private WriterInfo getWriterValuesForNonLocalVolumeWrite(CLDBProto.ContainerAssignRequest req,
                                                             CLDBProto.VolumeProperties volProps, VolumeInfoInMemory volInfo,
                                                             CLDBProto.ContainerType cntrType) {
        WriterInfo writerInfo = new WriterInfo();
        CLDBRpcCommonUtils.IpAddr clientIpAddr = new CLDBRpcCommonUtils.IpAddr();
        if(req.getClient().hasHostIpAddr()) {
            clientIpAddr.copyFrom(req.getClient().getHostIpAddr());
        } else {
            clientIpAddr.copyFrom(Integer.valueOf(req.getClient().getHost()));
        }
        writerInfo.hostInfo = req.getClient();
        // The writer is ignored when its address maps to no file server or the first mapped server
        // has no known node IP; otherwise mustIgnoreWriterInAssign decides from all the mapped
        // file servers.
        List<Long> writerFsIds = getWriterFsIds(writerInfo.hostInfo);
        if (writerFsIds == null || writerFsIds.isEmpty()) {
            LOG.debug("[Ignoring writer -- does not belong to cluster]  volume: {} writer: {}",
                    volProps.getVolumeName(), Util.printIPAddress(writerInfo.hostInfo));
            writerInfo.ignoreWriter = true;
        } else {
            writerInfo.ip = topology.getNodeIpFromId(writerFsIds.get(0));
            if (writerInfo.ip == null) {
                writerInfo.ignoreWriter = true;
            } else {
                writerInfo.ignoreWriter = mustIgnoreWriterInAssign(writerInfo.hostInfo, writerFsIds, volInfo, cntrType);
            }
        }
        writerInfo.status = 0;
        return writerInfo;
    }

    /**
     * Builds the writer for a local volume with replication one from the volume's own host.
     * Returns 22 when no live file server matches the topology or none of the node's file servers
     * is heartbeating, 119 when a non-heartbeating server does not require failing the assign, and
     * 119 when the live servers have no active storage pools.
     */
    private WriterInfo getWriterValuesForLocalVolumeWrite(CLDBProto.VolumeProperties volProps) {
        WriterInfo writerInfo = new WriterInfo();
        int numLocalSps = 0;
        volProps = checkHostnameAndUpdateLocalVolumeTopology(volProps);
        FileServer localFileServer = getFileServerForLocalVolume(volProps);
        if (localFileServer == null) {
            writerInfo.status = 22;
            return writerInfo;
        }

        CLDBRpcCommonUtils.IpAddr ip = topology.getNodeIpFromId(localFileServer.getFileServerId());
        // The port is cleared so the lookup below goes by address alone and returns every file
        // server instance on that node rather than a single one.
        Common.IPAddress hostInfo = Common.IPAddress.newBuilder(localFileServer.getIPAddressList().get(0)).clearPort().build();
        CLDBRpcCommonUtils.IpAddr localFSIpAddr = new CLDBRpcCommonUtils.IpAddr();
        localFSIpAddr.copyFrom(hostInfo);
        List<Long> localFsIds = topology.getClusterNode(localFSIpAddr);
        boolean foundValidLocFs = false;
        int retval = 22;
        // Active storage pools are summed across all heartbeating instances on the node; a single
        // heartbeating instance is enough to make the node valid, but retval only changes to 119
        // when some non-heartbeating instance says the assign should not fail.
        for (int i = 0; i < localFsIds.size(); i++) {
            localFileServer = topology.getFileServerFromId(localFsIds.get(i));
            if (localFileServer == null) {
                continue;
            }
            if (!localFileServer.lastHeartBeatInvalid()) {
                foundValidLocFs = true;
                numLocalSps += topology.getNumActiveStoragePoolsOnFileServer(localFsIds.get(i));
            } else {
                LOG.debug("Writer: {} Volume {} Fileserver not heartbeating", Util.printIPAddress(hostInfo), volProps.getVolumeId());
                if(!localFileServer.shouldFailContainerAssign()) {
                    retval = 119;
                }
            }
        }
        if (!foundValidLocFs) {
            writerInfo.status = retval;
            return writerInfo;
        }

        if (numLocalSps == 0) {
            writerInfo.status = 119;
            return writerInfo;
        }
        writerInfo.status = 0;
        writerInfo.ip = ip;
        writerInfo.volProps = volProps;
        writerInfo.hostInfo = hostInfo;
        writerInfo.numLocalSps = numLocalSps;
        writerInfo.ignoreWriter = false;
        return writerInfo;
    }

    /**
     * Below the per-type container limit the writer gets newly created containers; at or above it,
     * only containers already in the cache for the writer's node can be handed out, and null tells
     * the caller to fall back to the writer-less path.
     */
    private CLDBProto.ContainerAssignResponse assignContainerHonoringWriter(VolumeInfoInMemory volInfo, CLDBProto.VolumeProperties volProps,
                                                                            CLDBProto.ContainerType cntrType,
                                                                            Common.IPAddress writer, CLDBRpcCommonUtils.IpAddr writerIP,
                                                                            int numContainers, int maxContainersAllowed, CLDBProto.ContainerAssignRequest req,
                                                                            CLDBProto.ContainerAssignResponse.Builder resp) throws Exception {
        // The volume total divided by 1024 is used here only for logging.
        long volSizeGB = volInfo.getTotal() / 1024;
        int curContainerCount = volInfo.getNumContainers(cntrType);
        // Below the container limit, new containers are created honoring the writer.
        if (curContainerCount < maxContainersAllowed) {
            return allocAndReturnNewContainers(volProps, volInfo.getVolumeId(), volSizeGB, volInfo, cntrType, curContainerCount,
                    maxContainersAllowed, numContainers, writerIP, writer, req, resp);
        }

        List<CLDBProto.ContainerInfo> assignedContainers = null;
        // This lock is taken separately from the one containerAssign takes later, since the caller
        // holds no assign lock at this point.
        volumeMap.lockAssignsOnMaster(volInfo.getVolumeId(), writerIP);
        try {
            assignedContainers = volInfo.selectContainers(cntrType, writerIP, 0,
                    numContainers, null);
        } finally {
            volumeMap.unlockAssignsOnMaster(volInfo.getVolumeId(), writerIP);
        }

        if (assignedContainers == null || assignedContainers.isEmpty()) {
            return null;
        }
        if (LOG.isDebugEnabled()) {
            List<Integer> assignedCids = assignedContainers.stream().map(c -> c.getContainerId()).collect(Collectors.toList());
            LOG.debug("[container assign] volume: {} assigning cids: {}", volProps.getVolumeName(), assignedCids);
        }
        resp.addAllContainers(assignedContainers);
        volumeMap.incRecentAssigns(writerIP, volInfo.getVolumeId(),
                assignedContainers.size(), cntrType);
        return resp.setStatus(0).setContainerSizeMB(conf.cldbContainerSizeMB()).setContainerBufferSizeMB(conf.cldbContainerAssignBufferSizeMB()).build();
    }

    /**
     * With a non-zero port the result is a one-element list or null; without a port it is every
     * file server id on the address. Callers treat null and empty the same way.
     */
    private List<Long> getWriterFsIds(Common.IPAddress writer) {
        List<Long> writerFsIds = null;
        CLDBRpcCommonUtils.IpAddr writerIpAddr = new CLDBRpcCommonUtils.IpAddr();
        writerIpAddr.copyFrom(writer);
        if (writer.hasPort() && writer.getPort() != 0) {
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
     * Starts from the request's count, or for a local volume with replication one from the smaller
     * of its active storage pools and the default, then caps it so count times the assign buffer
     * fits in the available space. Example: buffer 128, available 300, requested 4 gives 512 >
     * 300, so 300/128 = 2; available 100 gives 0, raised to 1 because space remains; available 0
     * gives -122.
     */
    private int determineNumContainers(CLDBProto.ContainerAssignRequest req, CLDBProto.VolumeProperties volProps,
                                       VolumeInfoInMemory volInfo, int numLocalSps) {
        int numContainers = 0;
        if (req.hasNumContainers()) {
            numContainers = req.getNumContainers();
        } else if (Volumes.isLocalVolumeWithReplOne(volProps)) {
            numContainers = Math.min(numLocalSps, conf.getCldbDefaultContainersCreateCount());
        } else {
            numContainers = conf.getCldbDefaultContainersCreateCount();
        }

        if (numContainers * conf.cldbContainerAssignBufferSizeMB() > volInfo.getAvailable()) {
            // The available value is cast to int before the division, and a negative available
            // value can produce zero or a negative count; the caller rejects any negative result.
            numContainers = (int) (volInfo.getAvailable()) / conf.cldbContainerAssignBufferSizeMB();
            if(numContainers == 0 && volInfo.getAvailable() > 0) {
                numContainers = 1;
            }

            if (numContainers == 0) {
                return -122;
            }
        }

        return numContainers;
    }

    /**
     * First tries cache plus creation honoring the writer with createOnlyOnReservation set, so a
     * volume whose reservation fails gets status 1 back. On exactly status 1 the remaining count
     * is retried without a writer and without needing a reservation, under the writer-less assign
     * lock. Recent assigns are recorded even when nothing was assigned, with a count of zero.
     */
    private CLDBProto.ContainerAssignResponse allocAndReturnNewContainers(CLDBProto.VolumeProperties volProps, int volumeId, long volSizeGB, VolumeInfoInMemory volInfo,
                                                                          CLDBProto.ContainerType cntrType, int curContainerCount, int maxContainersAllowed, int numContainers,
                                                                          CLDBRpcCommonUtils.IpAddr writerIP, Common.IPAddress writer, CLDBProto.ContainerAssignRequest req,
                                                                          CLDBProto.ContainerAssignResponse.Builder resp) throws Exception {
        List<CLDBProto.ContainerInfo> assignedContainers = new ArrayList<>(numContainers);
        LOG.debug("ContainerAssign: Cannot create new containers. Volume {} Volume size: {}GB Containers already created: {} Max allowed: {}", volProps.getVolumeName(), volSizeGB, curContainerCount, maxContainersAllowed);
        int status;
        volumeMap.lockAssignsOnMaster(volumeId, writerIP);
        try {
            status = assignAndCreateContainers(assignedContainers, volInfo, cntrType,
                    req.getSizeMB(), numContainers, maxContainersAllowed, writerIP, writer, true);
        } finally {
            volumeMap.unlockAssignsOnMaster(volumeId, writerIP);
        }
        if (status == 1) {
            // If we could not create containers on ideal machine try it on some other machine
            int numRemaining = numContainers - assignedContainers.size();
            volumeMap.lockAssignsOnMaster(volumeId, null);
            try {
                status = assignAndCreateContainers(assignedContainers, volInfo, cntrType,
                        req.getSizeMB(), numRemaining, maxContainersAllowed, null, null, false);
            } finally {
                volumeMap.unlockAssignsOnMaster(volumeId, null);
            }
        }
        if (assignedContainers.size() == 0) {
            LOG.error("ContainerAssign: could not create new containers. Volume: {} Client: {}", volProps.getVolumeName(), Util.printIPAddress(req.getClient()));
            volumeMap.incRecentAssigns(writerIP, volumeId,
                    assignedContainers.size(), cntrType);
            return resp.setStatus(status).build();
        }

        if (LOG.isDebugEnabled()) {
            for (CLDBProto.ContainerInfo c : assignedContainers) {
                LOG.debug("ContainerAssign: Assigning Cid {} for writer {}", c.getContainerId(), Util.printIPAddress(req.getClient()));
            }
        }
        resp.addAllContainers(assignedContainers);
        volumeMap.incRecentAssigns(writerIP, volumeId,
                assignedContainers.size(), cntrType);
        return resp.setStatus(0).setContainerSizeMB(conf.cldbContainerSizeMB()).setContainerBufferSizeMB(conf.cldbContainerAssignBufferSizeMB()).build();
    }

    /**
     * True only when the volume is not local, its limit-spread flag is set and spread limiting is
     * enabled in configuration; any one of these failing disables the limit.
     */
    private boolean limitVolumeSpread(CLDBProto.VolumeProperties volProps) {
        return !(volProps.getLocalVolume() || !volProps.getLimitVolumeSpread() || !conf.isLimitVolumeSpreadEnabled());
    }

    /**
     * Assigns one container for a new tablet next to the source container. Checks go in order,
     * returning 11, 22, 2, 1, 13, 2 or 122; a request whose sizeMB exceeds the volume's available
     * space also gets 122. A metadata request from a name container is placed without regard to
     * the source, while other requests choose a master related to the source's replica chain; any
     * placement failure returns 2.
     */
    @Override
    public CLDBProto.ContainerAssignForTabletResponse assignContainerForTablet(CLDBProto.ContainerAssignForTabletRequest req) throws Exception {
        CLDBProto.ContainerAssignForTabletResponse.Builder resp = CLDBProto.ContainerAssignForTabletResponse.newBuilder();
        if (!cldb.isRunning()) {
            return resp.setStatus(11).build();
        }
        if (!req.hasSrcCid()) {
            LOG.debug("ContainerAssignForTablet : srcCid not provided");
            return resp.setStatus(22).build();
        }
        CLDBProto.ContainerInfo srcCInfo = containersMap.containerLookup(req.getSrcCid());
        if (srcCInfo == null) {
            LOG.debug("ContainerAssignForTablet : srcCid {} does not exist{}", req.getSrcCid());
            return resp.setStatus(2).build();
        }
        if (!srcCInfo.hasMServer()) {
            LOG.debug("ContainerAssignForTablet : srcCid {} has no master{}", req.getSrcCid());
            return resp.setStatus(2).build();
        }
        int volumeId = srcCInfo.getVolumeId();
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            LOG.debug("ContainerAssignForTablet : srcCid {} volume does not exist{}", req.getSrcCid());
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
            LOG.debug("ContainerAssignForTablet : srcCid {} volume {} AE: {} AE not found", req.getSrcCid(), volProps.getVolumeName(), Util.aeKeyToString(volProps.getVolumeAe()));
            return resp.setStatus(2).build();
        }

        if (checkQuota(volInfo, aeInfo) != 0) {
            LOG.debug("ContainerAssignForTablet : srcCid {} volume {} Quota exceeded for volume {}", req.getSrcCid(), volProps.getVolumeName(), volProps.getVolumeName());
            return resp.setStatus(122).build();
        }

        if (req.getSizeMB() > volInfo.getAvailable()) {
            LOG.debug("ContainerAssignForTablet : srcCid {} volume {} Quota exceeded for volume {}", req.getSrcCid(), volProps.getVolumeName(), volProps.getVolumeName());
            return resp.setStatus(122).build();
        }
        CLDBProto.ContainerType cntrType = req.getNeedMetaContainer() ?
                CLDBProto.ContainerType.MetaDataContainer : CLDBProto.ContainerType.DataContainer;
        // The source placement is ignored only when a metadata container is requested for a source
        // that is a name container.
        boolean ignoreWriter = req.getNeedMetaContainer() && srcCInfo.getNameContainer();
        LOG.trace("ContainerAssignForTablet: req cntrType {} ignoreWriter: {}", cntrType, ignoreWriter);
        CLDBProto.ContainerInfo cinfo;
        if (ignoreWriter) {
            cinfo = assignMCIgnoringWriterForTablet(volInfo, req.getSizeMB());
        } else {
            cinfo = chooseMasterAndAssignForTablet(volInfo, cntrType, true, true, srcCInfo, req.getSizeMB());
        }
        if (cinfo == null) {
            return resp.setStatus(2).build();
        }

        LOG.debug("ContainerAssignForTablet : src {} assigned {}", containers.printContainerInfo(srcCInfo), containers.printContainerInfo(cinfo));
        return resp.setContainerInfo(cinfo).build();
    }

    /**
     * Creates the requested containers and returns their infos, or null on an invalid type, a
     * failed writer-only placement, failed cid generation or a vanished volume. Pre-generated ids
     * first go through one bulk create when allowed; whatever is left is created in parallel
     * tasks. retStatus carries the errno the caller reports, and every container returned has been
     * written to the container tables.
     */
    @Override
    public List<CLDBProto.ContainerInfo> containersCreateWithRetry(CLDBProto.ContainerCreateRequest req,
                                                                   CLDBProto.VolumeProperties volProps, Common.IPAddress writer,
                                                                   int mirrorContainerId, int creatorContainerId,
                                                                   Common.GuidMsg creatorVolumeUuid,
                                                                   Common.FSVolumeProperties fsVolProps,
                                                                   Security.CredentialsMsg creds, Status retStatus) throws Exception {
        final int volumeId = req.getVolumeID();
        boolean useWriterFs = false;
        List<FileServer> localFileServers = null;
        CLDBProto.ContainerType cntnrType = req.hasContainerType() ? req.getContainerType() : null;

        if (cntnrType == null || cntnrType == CLDBProto.ContainerType.InvalidType) {
            LOG.error("For volume: {} invalid cntnr type:  has: {} type: {}",
                    volumeId, req.hasContainerType(), cntnrType);
            return null;
        }

        int chunkSize = req.getSizeMB();
        int numContainers = req.getNumContainers();

        LOG.debug("[container create] volume: {} num_containers: {} conatinerType: {} writer: {}",
                volProps.getVolumeName(), numContainers, cntnrType, Util.printIPAddress(writer));
        int replFactor = volProps.getReplicationPolicy().getNumReplicas();
        // A replication factor of zero or less from the volume policy is replaced with the
        // configured default for this request only.
        if (replFactor <= 0) {
            LOG.info("[container create] volume: {}...invalid repl factor {}...defaulting to {}",
                    volProps.getVolumeName(), replFactor, conf.cldbVolumesDefaultReplication());
            replFactor = conf.cldbVolumesDefaultReplication();
        }
        /*
         * For local volumes(repl 1) and for root container containers must be created on the node
         * which is the part of the local volume.
         */
        boolean rootContainer = cntnrType == CLDBProto.ContainerType.NameSpaceContainer;
        // A null writer yields null here, so no writer-local placement is attempted.
        List<Long> localFsIds = getLocalFileServerIds(writer);
        if (localFsIds != null && !localFsIds.isEmpty()) {
            localFileServers = getValidLocalFileServers(volProps, localFsIds, cntnrType);
            if (!localFileServers.isEmpty()) {
                LOG.debug("[container create] volume: {} list of fs on writer: {}",
                        volProps.getVolumeName(),
                        localFileServers.stream().map(fs -> fs.getFileServerId()).collect(Collectors.toList()));
            }
            // Local volumes with replication one, and root containers of local volumes, may only
            // be created on the writer; when every writer file server is blacklisted for the label
            // the request fails with errno 28.
            boolean mustCreateOnWriter = mustCreateOnWriter(volProps, rootContainer);

            if(mustCreateOnWriter) {
                deleteBlackListedServer(localFileServers, labelManager.getLabelId(volProps, cntnrType));
                if(localFileServers.isEmpty()) {
                    retStatus.setErrno(28);
                    LOG.info("[container create failure] volume: {} must_create_on_writer: {} retval: {}...no " +
                            "eligible local fs", volProps.getVolumeName(), true, 28);
                    return null;
                }
            }
            // Writer file servers are used whenever any eligible one remains, even when creating
            // on the writer is not required.
            useWriterFs = !localFileServers.isEmpty();
        }
        // Left as all zeros when ids are not pre-generated; a zero id tells each
        // ContainerCreateExecutor to allocate its own id.
        long[] newContainerIds = new long[numContainers];
        // Ids are pre-generated when writer servers are used or the volume's topology is not above
        // the almost-full percentage; without them neither the bulk path nor fixed ids are used.
        boolean preGenerateContainerIds =  shouldGenerateCids(volProps, useWriterFs);
        if (preGenerateContainerIds) {
            newContainerIds = getNewContainerIds(numContainers);
            if (newContainerIds == null) {
                LOG.info("[container create failure] volume: {}...unable to generate container ids",
                        volProps.getVolumeName());
                retStatus.setErrno(3);
                return null;
            }
        }
        List<CLDBProto.ContainerInfo> newContainersInfo = new ArrayList<>(numContainers);
        int numContainersRemaining = numContainers;
        // Bulk creation needs pre-generated ids, configuration support, a non-root container, no
        // source mirror and more than one container; a request for one container always goes
        // through the parallel path.
        if (shouldCreateContainersTogether(preGenerateContainerIds, rootContainer, mirrorContainerId, numContainers)) {
            List<List<Common.Server>> containersLocations =
                    selectServersAndBulkCreateContainer(volProps, cntnrType, writer, localFileServers, replFactor,
                            newContainerIds);
            List<Fileserver.ContainerErrorInfo> failedCreates = null;
            // A null location list means placement failed for some container, so nothing is
            // bulk-created and all containers fall through to the parallel path with their
            // pre-generated ids.
            if (containersLocations != null) {
                failedCreates = bulkContainerCreateOnServers(newContainerIds, null,
                        volProps.getVolumeId(), containersLocations, fsVolProps, volProps, creds,
                        newContainersInfo, cntnrType);
            }
            numContainersRemaining -= newContainersInfo.size();
            // Servers that failed with status 28 are blacklisted for the label. When some
            // containers are still missing, the remaining count is recomputed from the distinct
            // failed cids, and those leading slots of newContainerIds are zeroed so the parallel
            // tasks allocate fresh ids; for example failures on cids 7, 7 and 9 give 2 remaining,
            // with slots 0 and 1 set to 0.
            if (failedCreates != null) {
                blackListServersWithoutEnoughSpace(failedCreates, labelManager.getLabelId(volProps, cntnrType));
                if (numContainersRemaining > 0) {
                    numContainersRemaining = determineRemainingContainers(newContainerIds, failedCreates);
                }
            }
        }
        
        // One task per remaining container, each with its own Status so the errno of every create
        // can be read back; all tasks share the same writer file server list.
        if (numContainersRemaining > 0) {
            List<Future<CLDBProto.ContainerInfo>> resultList = new ArrayList<>(numContainersRemaining);
            List<Status> statusList = new ArrayList<>(numContainersRemaining);
            for (int i = 0; i < numContainersRemaining; i++) {
                Status statusItem = new Status();
                Callable<CLDBProto.ContainerInfo> workItem =
                        new ContainerCreateExecutor(volProps, fsVolProps, writer,
                                useWriterFs? localFileServers : null,
                                cntnrType, mirrorContainerId, creatorContainerId, creatorVolumeUuid,
                                replFactor, chunkSize, Util.getLowerIntFromLong(newContainerIds[i]),
                                creds, statusItem);
                statusList.add(i, statusItem);
                Future<CLDBProto.ContainerInfo> result = cntrCreatePool.submit(workItem);
                resultList.add(result);
            }
            // Blocks until every submitted task finishes, in submission order.
            waitForContainerCreateTasks(numContainersRemaining, newContainersInfo, resultList, statusList, retStatus);
        }
        VolumeInfoInMemory volInfo = null;
        // Root containers skip the volume check, leaving volInfo null, which also makes
        // insertNewContainersInfo skip the create-thread decrement.
        if (!rootContainer) {
            // A volume that vanished or is marked for removal makes the whole create fail, and the
            // created containers are not written to the container tables.
            volInfo = isValidVolume(volumeId, newContainersInfo);
            if (volInfo == null) {
                return null;
            }
        }
        // Containers are written in batches of ContainerUtils.maxContainersPerCreate for the
        // replication factor; this call may shrink newContainersInfo, so the list returned holds
        // only the persisted containers.
        insertNewContainersInfo(volumeId, volInfo, newContainersInfo, ContainerUtils.maxContainersPerCreate(replFactor));
        return newContainersInfo;
    }

    /**
     * Removes through the iterator so the list can be edited while it is walked without a
     * ConcurrentModificationException.
     */
    private void deleteBlackListedServer(List<FileServer> localFileServers, int labelId) {
        Iterator<FileServer> iter = localFileServers.iterator();
        while (iter.hasNext()) {
            FileServer writerFs = iter.next();
            if(writerFs.isBlackListedForCreates(labelId)) {
                iter.remove();
            }
        }
    }

    /**
     * True only for local volumes, and then when replication is one or the container is the root
     * container.
     */
    private boolean mustCreateOnWriter(CLDBProto.VolumeProperties volProps, boolean rootContainer) {
        return volProps.getLocalVolume() &&
                ( volProps.getReplicationPolicy().getNumReplicas() == 1 ||
                        rootContainer);
    }

    /*
     * This function builds a list of fileservers on which container create
     * can be tried. Selection of fileservers for create is based on :
     *  1. Fileserver should be an active fileserver
     *  2. Disk usage of fileserver.
     *  3. Fileserver should be part of the topology assigned to volume.
     */
    private List<FileServer> getValidLocalFileServers(CLDBProto.VolumeProperties volProps, List<Long> fsIds,
                                                      CLDBProto.ContainerType cntrType) {
        // A writer file server qualifies under whichever of the master or slaves topology contains
        // its location, checked in that order; one outside both is skipped. It must then be below
        // the topology's disk-use average threshold, heartbeating, not blacklisted for the label
        // and, when label-based storage is enabled, carry the label.
        List<FileServer> localFileServers = new ArrayList<>();
        String masterTopology = Volumes.getMasterTopology(volProps);
        String slavesTopology = Volumes.getSlavesTopology(volProps);
        for (int i = 0; i < fsIds.size(); i++) {
            FileServer writerFs = topology.getFileServerFromId(fsIds.get(i));
            if (writerFs == null) {
                LOG.debug("local fs {} on writer is out of cluster", fsIds.get(i));
                continue;
            }
            String writerLocation = writerFs.getLocation();
            String topo = null;

            if (Topology.isSubTreeOf(writerLocation, masterTopology)) {
                topo = masterTopology;
            } else if (Topology.isSubTreeOf(writerLocation, slavesTopology)) {
                topo = slavesTopology;
            } else {
                continue;
            }
            // The disk-use percentage of the matched topology is the baseline that almostDiskFull
            // compares this server against.
            int topoAvg = topoGraph.getDiskUsedPercentage(topo);
            if (!writerFs.almostDiskFull(topoAvg) && !writerFs.lastHeartBeatInvalid()) {
                if (writerFs.isBlackListedForCreates(labelManager.getLabelId(volProps, cntrType))) {
                    continue;
                }
                if (conf.isLabelBasedStorageEnabled()) {
                    int labelId = labelManager.getLabelId(volProps, cntrType);
                    if(!writerFs.hasLabel(labelId)) {
                        continue;
                    }
                }
                localFileServers.add(writerFs);
            }
        }
        return localFileServers;
    }

    /**
     * Same lookup as getWriterFsIds, except that a null host returns null instead of failing.
     */
    private List<Long> getLocalFileServerIds(Common.IPAddress host) {

        if(host == null) {
            return null;
        }
        CLDBRpcCommonUtils.IpAddr hostIpAddr = new CLDBRpcCommonUtils.IpAddr();
        hostIpAddr.copyFrom(host);
        List<Long> fsids = null;
        if (host.hasPort() && host.getPort() != 0) {
            Long tmp = topology.getClusterNode(hostIpAddr, host.getPort());
            if (tmp != null) {
                fsids = new ArrayList<Long>(1);
                fsids.add(tmp);
            }
        } else {
            fsids = topology.getClusterNode(hostIpAddr);
        }
        return fsids;
    }

    /**
     * Returns the volume under its lock and increments its create-thread count, which
     * insertNewContainersInfo later decrements; a missing or removed volume instead drops the new
     * cids from the verification cache and returns null without incrementing.
     */
    private VolumeInfoInMemory isValidVolume(int volumeId,
                                             List<CLDBProto.ContainerInfo> newContainersInfo) {
        VolumeInfoInMemory volInfo = null;
        try {
            volumeMap.volumesLock.lock(volumeId);
            volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
            if (volInfo == null || volInfo.markedForRemoval()) {
                for (CLDBProto.ContainerInfo cInfo: newContainersInfo) {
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

    /*
     *  Retrieve the result of container creation operation from threads.
     */
    private void waitForContainerCreateTasks(int numContainersRemaining,
                                             List<CLDBProto.ContainerInfo> newContainersInfo,
                                             List<Future<CLDBProto.ContainerInfo>> resultList,
                                             List<Status> statusList, Status retStatus) {
        // An errno from a later task overwrites one from an earlier task. A task that threw is
        // logged and contributes no container, and its Status is not read.
        for (int i = 0; i < numContainersRemaining; i++) {
            CLDBProto.ContainerInfo cinfo = null;
            try {
                cinfo = resultList.get(i).get();
                if(statusList.get(i).getErrno() != 0) {
                    retStatus.setErrno(statusList.get(i).getErrno());
                }
            } catch (Throwable t) {
                LOG.error("Exception during fetching result from container creation task", t);
            }
            if (cinfo != null) {
                newContainersInfo.add(cinfo);
            }
        }
    }

    /*
     * Bulk create of containers may succeed on few fileservers but fail on few others
     * due to not enough space to create a container. Those containers which have failed
     * during bulk create are sent for parallel container create operations.
     */
    private int determineRemainingContainers(long[] cids,
                                             List<Fileserver.ContainerErrorInfo> failedCreates) {
        // Counts each distinct failed cid once and zeroes that many leading slots in cids; which
        // cids failed does not matter, only how many.
        int numContainersRemaining = 0;
        for (int i = 0; i < failedCreates.size(); i++) {
            if (!isDuplicateFailedCid(i, failedCreates)) {
                // The same cid may be reported more than once, so each failed cid is counted once.
                cids[numContainersRemaining] = 0;
                numContainersRemaining++;
            }
        }
        return numContainersRemaining;
    }

    /**
     * True when the cid at index i already appeared at an earlier index, so only its first
     * occurrence is counted.
     */
    private boolean isDuplicateFailedCid(int i, List<Fileserver.ContainerErrorInfo> failedCreates) {
        int failedCid = failedCreates.get(i).getCid();
        for (int j = 0; j < i; j++) {
            if (failedCid == failedCreates.get(j).getCid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allocates one id per container. When cid reuse is off, only the lower int of the final id is
     * persisted as the maximum created RW cid, so the whole batch costs one table write; a failed
     * write makes the method return null.
     */
    private long[] getNewContainerIds(int numContainers) throws Exception {
        long[] newContainerIds = new long[numContainers];

        for (int i = 0; i < numContainers; i++) {
            newContainerIds[i] = rwCidAllocator.allocateId();
            if (!conf.isCidReuseInEffect() && i == numContainers - 1) {
                int lastCid = Util.getLowerIntFromLong(newContainerIds[numContainers - 1]);
                int status = tableStore.persistMaxCreatedRWCid(lastCid);
                if (status != 0) {
                    LOG.warn("[container create failure] unable to update info about allocated cid " +
                            "in KvStore...retval: {}", status);
                    return null;
                }
            }
        }
        return newContainerIds;
    }

    /**
     * Writes the containers in slices of batchSize. On the first failing slice, that slice and
     * every later one are removed from the list and from the verification cache; for example 7
     * containers with batch size 3 and a failing second slice keep only the first 3. The
     * create-thread count is decremented in all cases.
     */
    private void insertNewContainersInfo(int volumeId, VolumeInfoInMemory volInfo, List<CLDBProto.ContainerInfo> newContainersInfo, int batchSize) {
        int size = newContainersInfo.size();
        try {
            for (int start = 0; start < size; start = start + batchSize) {
                int end = Math.min(size, start + batchSize);
                int status = getRWContainerDbHandle().createContainerUpdateMetadata(newContainersInfo.subList(start, end));
                if (status != 0) {
                    LOG.warn("Table update failed with status {}", status);
                    // Drop every container from start on; remove from the end so indexes stay valid.
                    for (int i = size - 1; i >= start; i--) {
                        verificationCache.remove(newContainersInfo.get(i).getContainerId());
                        newContainersInfo.remove(i);
                    }
                    break;
                }
            }
        } finally {
            decrContainerCreateThreads(volumeId, volInfo);
        }
    }

    /**
     * A null volInfo, as for root containers, means nothing was incremented, so nothing is
     * decremented.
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

    /*
     * These criteria represents background check which is always required before
     * container create action.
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
                (topology.getDiskUsedPercentage(topo) > conf.cldbClusterAlmostFullPercentage())) {
            return false;
        }
        return true;
    }

    /*
     * These criteria represents background check which is always required before
     * bulk container create action.
     */
    private boolean shouldCreateContainersTogether(boolean generateCids, boolean rootContainer,
                                                   int mirrorContainerId, int numContainers) {
        // All five conditions must hold; for example a mirror create with mirrorContainerId 12
        // always takes the parallel path.
        return generateCids &&
                conf.isBulkContainerCreateSupported() &&
                !rootContainer &&
                mirrorContainerId == -1 &&
                numContainers > 1;
    }

    /*
     * Return an instance of algorithm to be used for container allocation
     * based on the configuration.
     */
    @Override
    public ContainerPlacementPolicy getContainerAllocator() {
        // Selector 0 picks by cluster size: round robin up to 100 nodes, random above, so 150
        // nodes get the random policy. Selector 1 always means round robin, and any other value
        // means random.
        int type = conf.cldbContainerAllocSelectorAlgo();
        int maxNumNodesForRR = 100;
        // Default algorithm is decided based on the number of nodes in the cluster
        if(type == 0) {
            if (topology.getNumNodes() <= maxNumNodesForRR) {
                return containerAllocatorRR;
            } else {
                return containerAllocatorRandom;
            }
        } else if(type == 1) {
            return containerAllocatorRR;
        } else {
            return containerAllocatorRandom;
        }
    }

    /**
     * Fills containers with cache entries for nodeIp first and returns 0 when that suffices.
     * Otherwise it reserves the shortfall against maxContainersAllowed and, unless a reservation
     * was required and none was granted (status 1, cache entries kept in the list), asks
     * createNewContainers for the whole shortfall. It returns 0 whenever the list is non-empty,
     * including entries from an earlier call, else the create status.
     */
    private int assignAndCreateContainers(List<CLDBProto.ContainerInfo> containers, VolumeInfoInMemory volInfo,
                                          CLDBProto.ContainerType cntrType, int sizeMB, int numContainers, int maxContainersAllowed,
                                          CLDBRpcCommonUtils.IpAddr nodeIp, Common.IPAddress writer, boolean createOnlyOnReservation) throws Exception {
        List<CLDBProto.ContainerInfo> assignedContainers = volInfo.selectContainers(cntrType, nodeIp, 0,
                numContainers, null);
        containers.addAll(assignedContainers);
        if (assignedContainers.size() >= numContainers) {
            LOG.debug("[container assign/create] volume: {} returning required containers {} from cache...ret_status: {}",
                    volInfo.getVolumeName(), numContainers, 0);
            return 0;
        }
        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        numContainers -= assignedContainers.size();
        LOG.debug("[container assign/create] volume: {} num_assigned_from_cache: {} attempting_to_create: {} writer: {}",
                volProps.getVolumeName(), assignedContainers.size(), numContainers, Util.printIPAddress(writer));
        // The reservation count is handed back by unReserveContainersToCreate as soon as the
        // create returns, so it limits concurrent creates rather than the final count.
        int numReserved = volInfo.reserveContainersToCreate(cntrType, numContainers, maxContainersAllowed);
        if (numReserved == 0 && createOnlyOnReservation) {
            LOG.warn("[container creation failure] volume: {}...could not reserve containers...max_allowed: {} " +
                            "current_count: {} ret_status: {}", volProps.getVolumeName(),
                    maxContainersAllowed, volInfo.getNumContainers(cntrType), 1);
            return 1;
        }
        // Goes through the full public create path, with the CLDB's own credentials, while the
        // caller still holds the per-master assign lock.
        CLDBProto.ContainerCreateResponse cresp = createNewContainers(volProps.getVolumeId(),
                sizeMB, numContainers, writer, cldbCreds, cntrType);
        volInfo.unReserveContainersToCreate(cntrType, numReserved);

        if (cresp.getStatus() == 0) {
            containers.addAll(cresp.getContainerInfosList());
            if (LOG.isDebugEnabled()) {
                List<Integer> newCids = cresp.getContainerInfosList().stream().map(c -> c.getContainerId()).collect(Collectors.toList());
                LOG.debug("[container creation] volume: {} new containers: {}", volProps.getVolumeName(), newCids);
            }
        } else {
            LOG.warn("[container assign] volume: {}...failed to create new containers. retval: {}...will return " +
                            "containers obtained from cache", volProps.getVolumeName(), cresp.getStatus());
        }

        if (!containers.isEmpty()) {
            return 0;
        }
        return cresp.getStatus();
    }

    /**
     * Reserves and creates without touching the cache, then returns 1 when a required reservation
     * failed, 28 when the create reported 28, 2 whenever nothing was created for any other reason
     * (including a status 0 with zero containers), and 0 otherwise.
     */
    private int createRequiredContainers(VolumeInfoInMemory volInfo, int sizeMB, int numContainers, int maxContainersAllowed,
                                         Common.IPAddress writer, boolean createOnlyOnReservation, CLDBProto.ContainerType cntrType) throws Exception {
        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        LOG.debug("ContainerCreate: Volume {} trying to create {} new containers for writer {}",
                volProps.getVolumeName(), numContainers, Util.printIPAddress(writer));
        int numReserved = volInfo.reserveContainersToCreate(cntrType, numContainers, maxContainersAllowed);
        if (numReserved == 0 && createOnlyOnReservation) {
            LOG.debug("ContainerCreate: Cannot reserve containers for volume {} maxAllowed {} current container count {} volume size {}MB",
                    volProps.getVolumeName(), maxContainersAllowed, volInfo.getNumContainers(cntrType), volInfo.getTotal());
            return 1;
        }
        CLDBProto.ContainerCreateResponse cresp = createNewContainers(volProps.getVolumeId(),
                sizeMB, numContainers, writer, cldbCreds, cntrType);
        volInfo.unReserveContainersToCreate(cntrType, numReserved);
        int numCreated = 0;
        int retCode = cresp.getStatus();
        if (cresp.getStatus() == 0) {
            numCreated = cresp.getContainerInfosCount();
            LOG.debug("ContainerCreate: Volume {} created {} new containers for writer {}", volProps.getVolumeName(), numCreated, Util.printIPAddress(writer));
        } else {
            LOG.error("ContainerCreate: Volume {} failed to create new containers for writer {} Error {}", volProps.getVolumeName(), Util.printIPAddress(writer), cresp.getStatus());
        }
        if (numCreated == 0 && retCode != 28) {
            retCode = 2;
        }
        return retCode;
    }


    /**
     * Picks a master for the tablet's container and returns one cached container from it, retrying
     * up to 100 times. Each round chooses a master, holds that master's assign lock, refills its
     * cache if needed, then selects while excluding servers of the source chain, loosening the
     * exclusion step by step, and finally creates 10 containers once before giving up on that
     * master.
     */
    private CLDBProto.ContainerInfo chooseMasterAndAssignForTablet(VolumeInfoInMemory volInfo,
                                                                   CLDBProto.ContainerType cntrType,
                                                                   boolean honorTopology,
                                                                   boolean honorLabel,
                                                                   CLDBProto.ContainerInfo srcCInfo,
                                                                   int sizeMB) throws Exception {
        ContainerPlacementPolicy allocator = getContainerAllocator();
        int srcCid = srcCInfo.getContainerId();
        int volumeId = srcCInfo.getVolumeId();
        long srcMasterFsid= srcCInfo.getMServer().getServerId();
        List<Common.Server> preferredServers = new ArrayList<>();
        List<Common.Server> excludeServers = new ArrayList<>();
        /* choose chain locations other than master */
        int i = 0;
        // The first server in the source's active list is excluded from the master choice and the
        // remaining chain servers are preferred.
        for (Common.Server s : srcCInfo.getAServersList()) {
            if (i == 0) {
                excludeServers.add(s);
            } else {
                preferredServers.add(s);
            }
            i++;
        }

        List<Long>excludeFsIds = new ArrayList<Long>(i);
        int retryCnt = 0;
        final int MAX_RETRIES = 100;
        while (retryCnt++ < MAX_RETRIES) {
            CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
            ContainerPlacementStatus status = new ContainerPlacementStatus();
            Common.Server master = null;
            // For a local volume the master is the volume's own file server and the preferred list
            // is cleared; with replication one and no usable master there is nothing else to try,
            // so null is returned.
            if (volProps.getLocalVolume()) {
                master = getLocalVolumeMaster(volProps, cntrType);
                if (master == null && volProps.getReplicationPolicy().getNumReplicas() == 1) {
                    /* Could not get a usable master  and repl is 1(cant create another copy) */
                    return null;
                }
                preferredServers.clear();
            }
            if (master == null) {
                Collections.shuffle(preferredServers);
                // DARE checks are requested for every volume except the one holding the key-value
                // store.
                boolean checkDare = conf.getKvStoreVID() != volProps.getVolumeId();
                String preferredTopology = volProps.getTopology().getTopologyRestricted();
                master = allocator.selectMasterServer(volProps,
                        preferredTopology,
                        cntrType,
                        honorTopology, honorLabel,
                        preferredServers, excludeServers, status, checkDare);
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
            volumeMap.lockAssignsOnMaster(volumeId, nodeIp);
            try {
                int refillNeeded = volInfo.assignCacheRefillNeeded(cntrType, nodeIp, masterId);
                // A failed refill skips to the next round; the continue still passes through the
                // finally block, so the assign lock is released.
                if (refillNeeded != 0) {
                    /* Prefetch more containers for the master */
                    metrics.tabletContainerCreated.inc(refillNeeded);
                    CLDBProto.ContainerCreateResponse cresp = createNewContainers(volumeId,
                            sizeMB, refillNeeded,
                            Util.getIPAddress(master, false),
                            cldbCreds, cntrType);
                    if (cresp.getStatus() != 0) {
                        continue;
                    }
                }
                excludeFsIds.clear();
                i = 0;
                // Chain servers other than the master are excluded: the first always, the others
                // only when the cluster has more than 8 nodes. With chain A, B, C on 5 nodes only
                // A is excluded; on 10 nodes all three are.
                int numNodes = topology.getNumNodes();
                //chain locations other than master have to be avoided
                for (Common.Server s : srcCInfo.getAServersList()) {
                    if(s.getServerId() != masterId) {
                        if ((i == 0) || (numNodes > 8)) {
                            excludeFsIds.add(s.getServerId());
                        }
                    }
                    i++;
                }
                boolean didCreates = false;
                while (true) {
                    // Selection and the voucher are made together inside one synchronized block on
                    // volInfo, so the chosen container gets its size voucher before another thread
                    // synchronizing on the same object can pick.
                    synchronized (volInfo) {
                        List<CLDBProto.ContainerInfo> containers = volInfo.selectContainers(cntrType, nodeIp,
                                masterId, 1, excludeFsIds);
                        if (containers != null && containers.size() > 0) {
                            CLDBProto.ContainerInfo cinfo = containers.get(0);
                            volInfo.addAssignVoucherForContainer(cinfo.getContainerId(), sizeMB);
                            return cinfo;
                        }
                    }
                    // Exclusion is loosened in two steps: more than one excluded server becomes
                    // only the source master, and a single excluded server becomes none.
                    if (excludeFsIds.size() > 1){
                        excludeFsIds.clear();
                        excludeFsIds.add(srcMasterFsid);
                        continue;
                    }
                    if (excludeFsIds.size() > 0){
                        excludeFsIds.clear();
                        continue;
                    }
                    // Creation happens at most once per round; after it, an empty exclusion list
                    // with no container found ends the round.
                    if (didCreates) {
                        break;
                    }
                    /* Prefetch more containers for the master */
                    metrics.tabletContainerCreated.inc(10);
                    // Ten containers are created on the chosen master; a failed create ends this
                    // round without a container.
                    CLDBProto.ContainerCreateResponse cresp = createNewContainers(volumeId,
                            sizeMB, 10, Util.getIPAddress(master, false),
                            cldbCreds, cntrType);
                    if (cresp.getStatus() != 0) {
                        break;
                    }
                    didCreates = true;
                    excludeFsIds.clear();
                    // After creating, every chain server other than the master is excluded again,
                    // whatever the cluster size, and the loosening steps repeat.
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

    /*
     * Not taking a tablet readlock: assignAndCreateContainers does not look at
     * ContainersMap, so the srcCid is not locked here.
     */
    private CLDBProto.ContainerInfo assignMCIgnoringWriterForTablet(VolumeInfoInMemory volInfo, int sizeMB)
            throws Exception {

        // Exactly one metadata container is requested under the writer-less assign lock, limited
        // by the configured metadata-container cap; any nonzero status becomes null.
        final CLDBProto.ContainerType cntrType = CLDBProto.ContainerType.MetaDataContainer;
        final int maxContainersAllowed = getMaxContainerAllowed(volInfo, cntrType);
        final int volumeId = volInfo.getVolumeId();
        volumeMap.lockAssignsOnMaster(volumeId, null);
        try {
            List<CLDBProto.ContainerInfo> assignedContainers = new ArrayList<>();
            // Ask allocator to come up with new set of containers.
            int status = assignAndCreateContainers(assignedContainers, volInfo,
                            cntrType, sizeMB, 1, maxContainersAllowed, null, null, false);
            if (status != 0) {
                 return null;
            }
            return assignedContainers.get(0);
        } finally {
            volumeMap.unlockAssignsOnMaster(volumeId, null);
        }
    }

    /**
     * Returns true when no writer file server is usable or the volume already has many containers
     * relative to its largest size. A server is usable when it is inside the volume topology, not
     * almost full, heartbeating, has storage capacity, carries the label when labels are enabled
     * and is not blacklisted; the first usable one ends the scan.
     */
    private boolean mustIgnoreWriterInAssign(Common.IPAddress writer,
                                             List<Long> fsids,
                                             VolumeInfoInMemory volInfo,
                                             CLDBProto.ContainerType cntrType) {
        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if (fsids == null || fsids.isEmpty()) {
            LOG.debug("[container assign] ignoring writer {}...outside cluster", Util.printIPAddress(writer));
            return true;
        }
        boolean foundValidFileServer = false;

        String volumeTopology = volProps.getTopology().getTopologyRestricted();
        for (int i = 0; i < fsids.size(); i++) {
            FileServer writerFs = topology.getFileServerFromId(fsids.get(i));
            if (writerFs == null) {
                continue;
            }
            String writerLocation = writerFs.getLocation();

            if (!Topology.isSubTreeOf(writerLocation, volumeTopology)) {
                LOG.trace("[container assign] ignoring fs {} on writer...outside volume topology",
                        Util.printOneIpAddress(writerFs.getServer()));
                continue;
            }
            int topoAvg = topology.getDiskUsedPercentage(volumeTopology);
            if (writerFs.almostDiskFull(topoAvg)) {
                LOG.trace("[container assign] ignoring fs {} on writer...almost full. used %: {} topo_avg: {}",
                        Util.printOneIpAddress(writerFs.getServer()),
                        writerFs.diskUsedPercentage(), topoAvg);
                continue;
            }
            if (writerFs.lastHeartBeatInvalid()) {
                LOG.trace("[container assign] ignoring fs {} on writer...not heartbeating",
                        Util.printOneIpAddress(writerFs.getServer()));
                continue;
            }
            if (!writerFs.hasStorageCapacity()) {
                LOG.trace("[container assign] ignoring fs {} on writer...no active SPs/storage capacity",
                        Util.printOneIpAddress(writerFs.getServer()));
                continue;
            }
            if (conf.isLabelBasedStorageEnabled()) {
                int volumeLabel = labelManager.getLabelId(volProps, cntrType);
                if(!writerFs.hasLabel(volumeLabel)) {
                    continue;
                }
            }
            if (writerFs.isBlackListedForCreates(labelManager.getLabelId(volProps, cntrType))) {
                continue;
            }

            foundValidFileServer = true;
            break;
        }
        if (!foundValidFileServer) {
            LOG.debug("[container assign] ignoring writer {}...no eligible local fs",
                    Util.printIPAddress(writer));
            return true;
        }

        // Containers beyond 10 per node count as full. Example with 20 nodes, 260 containers, a
        // 32768 MB container size and a 50 percent usage setting: 60 * 32768 * 50 / 100 = 983040,
        // and the writer is ignored when that exceeds the volume's largest size seen so far.
        if (volProps.hasMaxSizeSeenSoFar()) {
            int numCreated = volInfo.getNumAllContainers();
            if (numCreated > topology.getNumNodes() * 10) {
                int fullContainers = numCreated -
                        topology.getNumNodes() * 10;
                if (fullContainers * conf.cldbContainerSizeMB() *
                        conf.getCldbFullContainersUsagePercentage()/100 >
                         volProps.getMaxSizeSeenSoFar()) {
                    logMsg(writer, volProps, volProps.getMaxSizeSeenSoFar(), numCreated);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs at most once per Util.FIVE_MIN interval, and only when info logging is enabled, because
     * it runs on every assign that ignores a busy writer.
     */
    private void logMsg(Common.IPAddress writer, CLDBProto.VolumeProperties volProps,
                        long volMaxSize, int numCreated) {
        if (LOG.isInfoEnabled()) {
            long timeElapsed = Util.elapsedTimeGreaterThan(lastMoreContainersLogMsg, Util.FIVE_MIN);
            if (timeElapsed != 0) {
                lastMoreContainersLogMsg = timeElapsed;
                LOG.info("ContainerAssign ignore Writer " + Util.printIPAddress(writer) + " for volume, "
                        + volProps.getVolumeName() + " with max size, " + volMaxSize + " and with " + numCreated
                        + " containers");
            }
        }
    }

    /**
     * Counts the requested containers in the metric before creating, so it reflects attempts
     * rather than successes, then routes through the public createNewContainers with the given
     * writer.
     */
    private CLDBProto.ContainerCreateResponse createNewContainers(int volumeId, int chunkSize,
                                                                  int numContainers, Common.IPAddress writer, Security.CredentialsMsg creds, CLDBProto.ContainerType cntrType) throws Exception {
        metrics.containerCreated.inc(numContainers);

        CLDBProto.ContainerCreateRequest.Builder req = CLDBProto.ContainerCreateRequest.newBuilder()
                .setCreds(creds)
                .setVolumeID(volumeId)
                .setSizeMB(chunkSize)
                .setNumContainers(numContainers)
                .setContainerType(cntrType);
        return createNewContainers(req.build(), writer);
    }

    /*
     * For a bulk create operation, the following api takes care of choosing a list of
     * fileservers for each container(cid). Bulk create is done before the actual operation
     * to create containers takes place.
     */
    private List<List<Common.Server>> selectServersAndBulkCreateContainer(CLDBProto.VolumeProperties volProps,
                                                                          CLDBProto.ContainerType cntrType, Common.IPAddress writer,
                                                                          List<FileServer> localFileServers, int replFactor,
                                                                          long[] newContainerIds) throws Exception {
        // A local volume with replication one and no writer file server fails at once. Each id
        // then gets its own location list, with the first replica on the next writer instance when
        // one exists; a container with no location fails the whole call, while fewer replicas than
        // the factor are accepted and only logged.
        LOG.trace("volumeId: {} replication: {} writer: {} num containers to alloc: {}",
               volProps.getVolumeId(), replFactor, Util.printIPAddress(writer), newContainerIds.length);

        if (volProps.getLocalVolume() &&
                volProps.getReplicationPolicy().getNumReplicas() == 1 &&
                (localFileServers == null || localFileServers.isEmpty())) {
            LOG.warn("[bulk container creation failure] local_volume_repl1: {} empty local fileservers", volProps.getVolumeName());
            return null;
        }
        List<List<Common.Server>> selectedServers = new ArrayList<>(newContainerIds.length);
        // The same MemoryConstants.s_ServerList is passed as the exclusion list for every
        // container.
        List<Common.Server> excludeServers = MemoryConstants.s_ServerList;
        FileServer writerFs = null;
        int numCandidates = 0;
        if (localFileServers != null) {
            numCandidates = localFileServers.size();
        }
        for (int i = 0; i < newContainerIds.length; i++) {
            if (numCandidates > 0) {
                writerFs = getNextInstance(localFileServers);
            }
            List<Common.Server> containerLocs = selectContainerLocations(volProps, writer, writerFs, replFactor, excludeServers, cntrType);
            if (containerLocs.size() == 0) {
                LOG.warn("[bulk container creation failure] volume: {}...unable to select location for {}th container", volProps.getVolumeName(), i);
                return null;
            }
            if (containerLocs.size() != replFactor) {
                LOG.info("Unable to find enough replicas for {}th container {}", i, newContainerIds[i]);
            }
            List<Common.Server> tmp = populateEpochAndClearCommands(newContainerIds[i], containerLocs);
            selectedServers.add(tmp);
        }
        return selectedServers;
    }

    /**
     * Copies each server with epoch 3, matching the epoch and chain sequence buildContainerInfo
     * writes. For each server known to the topology it also resets queued work units for this cid
     * on its storage pools, records its location and counts one create; an unknown server only
     * gets the epoch.
     */
    private List<Common.Server> populateEpochAndClearCommands(long containerId, List<Common.Server> containerLocs) {
        List<Common.Server> tmp = new ArrayList<Common.Server>(containerLocs.size());
        for (Common.Server replica : containerLocs) {
            Common.Server.Builder sb = Common.Server.newBuilder(replica).setEpoch(3);
            FileServer fs = topology.getFileServerFromId(replica.getServerId());
            if (fs != null) {
                int strippedCid = Util.getLowerIntFromLong(containerId);
                cntrCmdsQueue.resetFileServerContainerWorkUnits(fs.getStoragePools(), strippedCid);
                sb.setTopology(fs.getLocation());
                fs.incrContainerCreates();
            }
            tmp.add(sb.build());
        }
        return tmp;
    }

    /**
     * Only failures with status 28 blacklist a server, and only for the given label and when the
     * server still reports storage capacity.
     */
    private void blackListServersWithoutEnoughSpace(List<Fileserver.ContainerErrorInfo> failedCreates, int labelId) {
        for (Fileserver.ContainerErrorInfo cntrErr : failedCreates) {
            if (cntrErr.getStatus() == 28) {
                Common.Server server = cntrErr.getServerIp();
                FileServer ffs = topology.getFileServerFromId(server.getServerId());
                if (ffs != null) {
                    if(ffs.hasStorageCapacity()) {
                        ffs.blackListLabel(labelId);
                    }
                }
            }
        }
    }

    /**
     * The writer's server, when present, goes first and so becomes the master in
     * buildContainerInfo; the allocator then adds servers until numReplicas, honoring topology and
     * label and starting from the list that already holds the writer.
     */
    private List<Common.Server> selectContainerLocations(CLDBProto.VolumeProperties volProps,
                                                         Common.IPAddress writer, FileServer writerFs, int numReplicas,
                                                         List<Common.Server> excludeServers,
                                                         CLDBProto.ContainerType cntrType) throws Exception {
        List<Common.Server> containerLocs = new ArrayList<>(numReplicas);
        if (writerFs != null) {
            LOG.debug("[container_create] volume: {}...selecting first replica of a container on writer {}",
                    volProps.getVolumeName(), Util.printIPAddress(writer));
            containerLocs.add(writerFs.getServer());
        }

        if (containerLocs.size() < numReplicas) {
            ContainerPlacementStatus status = new ContainerPlacementStatus();
            ContainerPlacementPolicy allocator = getContainerAllocator();
            boolean checkDare = conf.getKvStoreVID() != volProps.getVolumeId();
            allocator.selectFileServers(volProps, volProps.getTopology().getTopologyRestricted(), true, true,
                    numReplicas, containerLocs, null, excludeServers, status, checkDare, cntrType);
        }
        return containerLocs;
    }

    /*
     * Get the master location for local volume
     */
    private Common.Server getLocalVolumeMaster(CLDBProto.VolumeProperties volProps,
                                               CLDBProto.ContainerType cntrType) {
        // Returns null when the volume's file server is missing or blacklisted for the label; a
        // topology mismatch is corrected first, which may rewrite the volume in the volume map.
        volProps = checkHostnameAndUpdateLocalVolumeTopology(volProps);
        FileServer fs = getFileServerForLocalVolume(volProps);
        if (fs == null) {
            return null;
        }
        if (fs.isBlackListedForCreates(labelManager.getLabelId(volProps, cntrType))) {
            return null;
        }
        return fs.getServer();
    }

    /*
     * In case, the configured local topology is assigned to a different node than requested
     * we should update the volume topology.
     */
    private CLDBProto.VolumeProperties checkHostnameAndUpdateLocalVolumeTopology(CLDBProto.VolumeProperties volProps) {
        // Non-local volumes and servers without a location are returned unchanged. Otherwise the
        // master topology is compared with the parent of the server's location, and a mismatch
        // rewrites the volume topology to that parent.
        if (!volProps.getLocalVolume()) {
            return volProps;
        }
        FileServer fs = getFileServerForLocalVolume(volProps);
        if (fs == null) {
            LOG.error("ContainerAssign could not find any valid fileservers for local volume {}", volProps.getVolumeName());
            return volProps;
        }
        if (fs.getLocation() == null) {
            return volProps;
        }
        String topo = Volumes.getMasterTopology(volProps);
        String myTopo = Topology.getParentInTopology(fs.getLocation());
        if (!topo.equals(myTopo)) {
            return updateLocalVolumeTopology(volProps, fs);
        }
        return volProps;
    }

    /**
     * Runs under the volume lock. The local topology field is replaced when present, otherwise the
     * main topology, and the new properties go into the volume map and are returned; an absent
     * location returns the input unchanged.
     */
    private CLDBProto.VolumeProperties updateLocalVolumeTopology(CLDBProto.VolumeProperties volProps, FileServer fs) {
        volumeMap.volumesLock.lock(volProps.getVolumeId());
        try {
            String myTopo = fs.getLocation();
            if (myTopo == null) {
                return volProps;
            }
            myTopo = Topology.getParentInTopology(myTopo);
            CLDBProto.VolumeTopology localVolTopology =
                    CLDBProto.VolumeTopology.newBuilder().setTopologyRestricted(myTopo).build();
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

    /*
     * Get the FileServer object based on the topology provided in volProps
     * property.
     */
    private FileServer getFileServerForLocalVolume(CLDBProto.VolumeProperties volProps) {
        // Takes the host name from the last segment of the master topology and returns the first
        // heartbeating file server on that host whose own host name matches exactly, or null.
        String hostName = getHostnameFromMasterTopology(volProps);
        if (hostName == null) {
            return null;
        }

        Server s = topology.getServer(hostName);
        if (s == null || !s.hasFileServers() || s.getIPAddress() == null) {
            LOG.error("getFileServerForLocalVolume local volume {} Could not find fileServer object " +
                    "based on volume topology and hostname {}", volProps.getVolumeName(), hostName);
            return null;
        }
        Long[] fsids = s.getFileServerIds();
        for (int i = 0; i < fsids.length; i++) {
            FileServer fs = topology.getFileServerFromId(fsids[i]);
            if (fs == null || fs.lastHeartBeatInvalid()) {
                continue;
            }
            if (fs.getHostName().equals(hostName)) {
                return fs;
            }
        }
        return null;
    }

    /**
     * For "/data/nodeA" the split gives "", "data" and "nodeA", so "nodeA" is returned;
     * String.split drops trailing empty strings, so a trailing slash gives the same result.
     */
    private String getHostnameFromMasterTopology(CLDBProto.VolumeProperties volProps) {
        String masterTopology = Volumes.getMasterTopology(volProps);
        String topoPathParts[] = masterTopology.split("/");
        return topoPathParts[topoPathParts.length-1];
    }

    private boolean restrictSpreadForVolume(CLDBProto.VolumeProperties volProps) {
        // The product is computed in long so large node and volume counts cannot overflow int; 500
        // nodes times 40 volumes is 20000. Below the large-cluster limit spread is never
        // restricted; above it, only volumes whose topology holds more nodes than the configured
        // limit are.
        long product = ((long) topology.getNumNodes() * volumeMap.getNonLocalVolumeCount());
        if (product < conf.getLargeClusterLimit()) {
            return false;
        }
        String topo = volProps.getTopology().getTopologyRestricted();
        if (topology.getNumNodesInTopology(topo) > conf.getTopologyNodesLimit()) {
            return true;
        }
        return false;
    }

    /**
     * The accounting-entity quota is checked before the volume quota and the first nonzero status
     * is returned; callers only compare the result with 0.
     */
    private int checkQuota(VolumeInfoInMemory volInfo, AeMap.AeInfoInMemory aeInfo) {
        int status = aeMap.checkAEQuota(aeInfo);
        if (status != 0) {
            return status;
        }
        return volumeMap.checkVolumeQuota(volInfo);
    }

    /*
     * For RF: create an extra replica of the container on a newly selected location,
     * update the container info and queue the resync work units.
     */
    @Override
    public Common.Server[] createExtraCopy(int containerId, int containerSize,
                                           CLDBProto.VolumeProperties volProps, String preferredTopology, boolean honorTopology,
                                           boolean honorLabel, Common.FSVolumeProperties fsVolProps,
                                           ContainerPlacementStatus status, boolean allowSameRack,
                                           boolean allowSameNode) {

        // Holds the container lock for the whole operation. On success it returns two servers: the
        // last active server of the updated info, which is the newly appended replica, and the
        // resync source. Every failure returns null with the reason in status when one was given.
        containersMap.lockContainer(containerId);
        try {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);

            if (cInfo == null) {
                setStatus(status, ContainerPlacementStatus.ErrorCode.NonRetriableError, "Missing ContainerInfo");
                return null;
            }
            if (!canCreateExtraCopy(cInfo, status)) {
                return null;
            }

            // Source is the current master, or last active server
            Common.Server resyncSrc = determineResyncSource(cInfo, status);
            if (resyncSrc == null) {
                return null;
            }
            // The source file server is looked up again because determineResyncSource registered
            // the container on it and that registration must be released if no replica is created.
            FileServer resyncSrcFs = topology.getFileServerFromId(resyncSrc.getServerId());
            CLDBProto.ContainerInfo newCInfo = selectLocationAndCreateReplica(cInfo, containerSize, volProps,
                    preferredTopology, honorTopology, honorLabel, fsVolProps, status, allowSameRack, allowSameNode);
            if (newCInfo == null) {
                // Clear the resync source's transit state for this container
                resyncSrcFs.clearOutTransitContainerInfo(containerId);
                return null;
            }
            MutableContainerInfo mCInfo = new MutableContainerInfo(newCInfo, cInfo);
            getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
            // setStoragePoolInfo appends the new replica after the existing active servers, so the
            // last entry is the new location.
            return new Common.Server[]{newCInfo.getAServers(newCInfo.getAServersCount() - 1), resyncSrc};
        } finally {
            containersMap.unlockContainer(containerId);
        }
    }

    /**
     * Tolerates a null status so callers without a status object can still use the shared error
     * paths.
     */
    private void setStatus(ContainerPlacementStatus status,
                           ContainerPlacementStatus.ErrorCode errorCode,
                           String errorMsg) {
        if (status != null) {
            status.setErrorCode(errorCode);
            status.appendMsg(errorMsg);
        }
    }

    /**
     * For STAR containers the master is the resync source, for others the last active server. The
     * source must have a known file server that is active and has a free resync slot; the slot is
     * taken here by addContainerAsResyncSource.
     */
    private Common.Server determineResyncSource(CLDBProto.ContainerInfo cInfo,
                                                ContainerPlacementStatus status) {
        Common.Server resyncSrc = (cInfo.getType() == Common.ContainerReplType.STAR) ?
                cInfo.getMServer() : cInfo.getAServers(cInfo.getAServersCount() - 1);
        if (resyncSrc == null) {
            setStatus(status, ContainerPlacementStatus.ErrorCode.NonRetriableError,
                    "Unable to determine resync source...dump container info for details");
            return null;
        }
        FileServer resyncSrcFs = topology.getFileServerFromId(resyncSrc.getServerId());
        if (resyncSrcFs == null) {
            String errorMsg = "Missing FileServer object for FS with id " + resyncSrc.getServerId();
            setStatus(status, ContainerPlacementStatus.ErrorCode.NonRetriableError, errorMsg) ;
            return null;
        }
        if (!resyncSrcFs.isActive()) {
            String errorMsg = "Resync source " + resyncSrcFs.printable() + " is not active";
            setStatus(status, ContainerPlacementStatus.ErrorCode.NonRetriableError, errorMsg) ;
            return null;
        }
        if (!resyncSrcFs.addContainerAsResyncSource(cInfo.getContainerId())) {
            String errorMsg = "Resync source " +  resyncSrcFs.printable() + " cannot accept more resyncs";
            setStatus(status, ContainerPlacementStatus.ErrorCode.ResyncSrcSlotsUnavailable, errorMsg) ;
            return null;
        }
        return resyncSrc;
    }

    /**
     * All three conditions are permanent for this attempt, so each failure is reported as
     * NonRetriableError.
     */
    private boolean canCreateExtraCopy(CLDBProto.ContainerInfo cInfo, ContainerPlacementStatus status) {
        if (cInfo.getAServersCount() == 0) {
            setStatus(status, ContainerPlacementStatus.ErrorCode.NonRetriableError,
                    "Empty list of active replicas");
            return false;
        }
        if (cInfo.getMServer() == null) {
            setStatus(status, ContainerPlacementStatus.ErrorCode.NonRetriableError, "Missing Master");
            return false;
        }

        if (!containers.hasHeartBeatingActiveServers(cInfo, true)) {
            setStatus(status, ContainerPlacementStatus.ErrorCode.NonRetriableError,
                    "No active heartbeating replicas at highest epoch");
            return false;
        }
        return true;
    }

    /**
     * Indirection to ContainerUpdater's singleton used by createExtraCopy.
     */
    private ContainerUpdater getContainerUpdater() {
        return ContainerUpdater.getInstance();
    }

    /*
     * Select a new location for the container to satisfy replication factor
     * and create the replica on the newly selected location.
     */
    private CLDBProto.ContainerInfo selectLocationAndCreateReplica(CLDBProto.ContainerInfo cInfo, int containerSize,
                                                                   CLDBProto.VolumeProperties volProps,
                                                                   String preferredTopology, boolean honorTopology,
                                                                   boolean honorLabel,
                                                                   Common.FSVolumeProperties fsVolProps,
                                                                   ContainerPlacementStatus status, boolean allowSameRack,
                                                                   boolean allowSameNode) {
        // Servers already holding the container are taken from its container group for EC
        // containers, or from its active and inactive lists otherwise. Up to 6 locations are
        // tried; each failed one is cleaned up and excluded on the next try, and the container's
        // unused servers are also excluded for non-EC containers.
        int containerId = cInfo.getContainerId();
        List<Common.Server> chosenServers = new ArrayList<Common.Server>();
        if (isEcContainer(cInfo)) {
            ContainerGroupManager cgManager = ContainerGroupManager.getInstance();
            chosenServers.addAll(cgManager.getContainerGroupLocations(cInfo.getVolumeId(), cInfo.getEcCgId()));
            LOG.debug("createReplica for ec Cid: {} cgId {} numCGServers {}", containerId, cInfo.getEcCgId(), chosenServers.size());
        } else {
            chosenServers.addAll(cInfo.getAServersList());
            chosenServers.addAll(cInfo.getIServersList());
        }

        List<Common.Server> failedServers = new ArrayList<>();
        // Retry so that unused servers will get filtered out
        final int maxRetries = 6;
        for (int nretries = 0; nretries < maxRetries; nretries++) {
            // These servers will not be selected for replication
            List<Common.Server> excludeServers = new ArrayList<>();
            if (!isEcContainer(cInfo)) {
                excludeServers.addAll(cInfo.getUServersList());
            }
            excludeServers.addAll(failedServers);

            Common.Server newReplica = selectReplicaLocation(cInfo, containerSize, volProps, preferredTopology,
                    honorTopology, honorLabel, chosenServers, excludeServers, failedServers,
                    cInfo.getUServersList().size(), allowSameRack, allowSameNode, status);

            // RetriableError only replaces ErrNoError, so a more specific code already set by the
            // allocator is kept.
            if (newReplica == null) {
                LOG.debug("[Failing replication] Unable to select location for container {}", containers.printContainerInfo(cInfo));
                if (status != null && status.getErrorCode() == ContainerPlacementStatus.ErrorCode.ErrNoError) {
                    status.setErrorCode(ContainerPlacementStatus.ErrorCode.RetriableError);   // a looser placement may find one
                }
                return null;
            }
            // A chosen SP or server that is in the container's unused list must be handled before creating the replica.
            if (cInfo.getUServersList().size() > 0) {
                // A chosen storage pool that appears in the unused list ends the attempt after
                // cleanup. A chosen server that appears in the unused list first has that unused
                // entry removed, and creation continues with the updated info.
                MutableContainerInfo mdInfo = new MutableContainerInfo(cInfo);
                if (newReplica.hasChosenSp() &&
                        mdInfo.getIndexInUnUsedServers(newReplica.getChosenSp()) != -1) {
                    handleSelectedReplicaInUnusedList(containerId, newReplica,
                            chosenServers.size() + excludeServers.size(), preferredTopology);
                    return null;
                }
                int index = mdInfo.getIndexInUnUsedServers(newReplica.getServerId());
                if (index != -1) {
                    cInfo = handleSelectedReplicaOnUnusedServer(containerId, newReplica, mdInfo, index);
                    if(cInfo == null) {
                        return null;
                    }
                }
            }
            // At this stage new location is found...clear replication state from chosen location.
            containers.removeContainerCommands(containerId, newReplica);
            // The resync state for the new location comes from containers.setResyncState and is
            // passed as the replica list to createReplicas.
            CLDBProto.ContainerInfo newCInfo = createReplicas(cInfo,
                    containers.setResyncState(newReplica), fsVolProps, volProps);
            if (newCInfo != null) {
                return newCInfo;
            }
            // The key-value store container's chosen location is not cleaned up; any other failed
            // location has its in-transit state cleared before it joins failedServers.
            if (!conf.isKvStoreCid(containerId)) {
                containerCreateCopyCleanup(newReplica, containerId);
            }
            failedServers.add(newReplica);
        }
        return null;
    }

    private boolean isEcContainer(CLDBProto.ContainerInfo cInfo) {
        return cInfo.hasEcCgId();
    }

    /**
     * Removes the unused entry at index from the container info and persists it through the
     * updater; when that fails the chosen server's in-transit state is cleared, except for the
     * key-value store container, and null is returned.
     */
    private CLDBProto.ContainerInfo handleSelectedReplicaOnUnusedServer(int containerId, Common.Server altServer,
                                                                        MutableContainerInfo mdInfo, int index) {
        LOG.debug("Removing an unused replica from the server {} selected for replication of cid {}", Util.printIPAddresses(altServer), containerId);
        CLDBProto.ContainerInfo newCInfo = containers.getContainerUpdater().updateContainerLocationInfo(mdInfo, Arrays.asList(mdInfo.removeUnUsedServer(index)),
                MasterHeartbeatVerifier.getInstance());
        if (newCInfo == null) {
            LOG.warn("ContainerCreateCopy: Could not cleanup unused replicas for container: {}", newCInfo);
            boolean isKvStoreCid = containerId == conf.getKvStoreCID();
            /*
             * No cleanup on the alt server for the kvstore cid
             */
            if (isKvStoreCid) {
                return null;
            } else {
                containerCreateCopyCleanup(altServer, containerId);
            }
            return null;
        }
        return newCInfo;
    }

    /**
     * The replication attempt is abandoned either way. The log level only shows whether the
     * topology had more nodes than the servers already chosen or excluded, and the chosen
     * location's in-transit state is cleared unless it is the key-value store container.
     */
    private void handleSelectedReplicaInUnusedList(int containerId, Common.Server altServer,
                                                   int numExcludedServers, String volTopology) {
        boolean isKvStoreCid = containerId == conf.getKvStoreCID();
        TopoGraph.NodeSelector ns = topoGraph.getNodeSelector(volTopology);
        if (ns != null) {
            if (ns.numNodes() > numExcludedServers) {
                LOG.info("[Ignoring container replication] cid: {} An sp in unused list was chosen by allocator", containerId);
            } else {
                LOG.debug("[Ignoring container replication] cid: {}  An sp in unused list was chosen by allocator " +
                        "as no other nodes are available in topology {}", containerId, volTopology);
            }
        }

        /* no cleanup for the kvstore cid */
        if (!isKvStoreCid) {
            containerCreateCopyCleanup(altServer, containerId);
        }
    }

    /**
     * The key-value store container uses cidOneAllocator without topology or label rules, EC
     * containers use ECPlacementPolicy, and all others use the configured allocator. When the
     * first pass finds nothing and the container has unused servers, a second pass excludes only
     * the failed servers, which makes unused servers eligible again; the caller handles that case
     * afterwards. An allocator exception yields null.
     */
    private Common.Server selectReplicaLocation(CLDBProto.ContainerInfo cInfo, int containerSize,
                                                CLDBProto.VolumeProperties volProps, String volTopology, boolean honorTopology,
                                                boolean honorLabel, List<Common.Server> chosenServers,
                                                List<Common.Server> excludeServers, List<Common.Server> failedServers,
                                                int numUnusedServers, boolean allowSameRack, boolean allowSameNode,
                                                ContainerPlacementStatus status) {
        int containerId = cInfo.getContainerId();
        Common.Server newCopyLocation = null;
        if(containerId == conf.getKvStoreCID()) {
            List<Common.Server> servers = new ArrayList<>();
            cidOneAllocator.selectFileServers(volProps, volTopology, false, false, 1, servers,
                    chosenServers, excludeServers, status, false,
                    CLDBProto.ContainerType.NameSpaceContainer);
            if (servers.size() == 0 && numUnusedServers != 0) {
                cidOneAllocator.selectFileServers(volProps, volTopology, false, false, 1, servers,
                        chosenServers, failedServers, status, false,
                        CLDBProto.ContainerType.NameSpaceContainer);
            }
            if (servers.size() != 0) {
                newCopyLocation = servers.get(0);
            }
        } else {
            if (cInfo.hasEcCgId()) {
                ContainerPlacementPolicy allocator = ECPlacementPolicy.getInstance();
                newCopyLocation = allocator.selectReplicaForRerepl(containerId,
                        containerSize, volProps, volTopology, honorTopology, honorLabel, null, null, null,
                        chosenServers, excludeServers, status, allowSameRack, allowSameNode, null);
            } else {
                ContainerPlacementPolicy allocator = getContainerAllocator();
                try {
                    newCopyLocation = allocator.selectReplicaForRerepl(containerId,
                            containerSize, volProps, volTopology, honorTopology, honorLabel, null, null, null,
                            chosenServers, excludeServers, status, allowSameRack, allowSameNode, null);
                    if (newCopyLocation == null && numUnusedServers != 0) {
                        newCopyLocation = allocator.selectReplicaForRerepl(containerId,
                                containerSize, volProps, volTopology, honorTopology, honorLabel, null, null, null,
                                chosenServers, failedServers, status, allowSameRack, allowSameNode, null);
                    }
                } catch (Exception e) {
                    return null;
                }
            }
        }
        return newCopyLocation;
    }

    /**
     * Clears the container's in-transit mark on both the chosen file server and its chosen storage
     * pool, skipping whichever of them the topology no longer knows.
     */
    private void containerCreateCopyCleanup(Common.Server replica, int containerId) {
        FileServer fs = topology.getFileServerFromId(replica.getServerId());
        if (fs != null) {
            fs.clearInTransitContainer(containerId);
        }
        StoragePool sp = topology.getStoragePool(replica.getChosenSp());
        if (sp != null) {
            sp.clearInTransitContainer(containerId);
        }
    }

    /**
     * The only way insertNewContainersInfo reaches RWContainerDB; it is package-private and not
     * final, so a subclass in the same package can return another handle.
     */
    RWContainerDB getRWContainerDbHandle() {
        return RWContainerDB.getInstance();
    }

    /*
     * Pick the next fileserver instance on the writer node; the primary instance
     * keeps track of which instance is next.
     */
    private FileServer getNextInstance(List<FileServer> localFileServers) {
        // The first entry's primary instance is found through getPliId when the entry itself is
        // not primary, and it picks an index into localFileServers from the list size; a missing
        // primary returns null, which callers treat as having no writer server.
        FileServer fs = localFileServers.get(0);
        if (!fs.isPrimaryInstance()) {
            fs = topology.getFileServerFromId(fs.getPliId());
        }
        if (fs == null) {
            return null;
        }
        int nextInstance = fs.getNextInstance(localFileServers.size());
        return localFileServers.get(nextInstance);
    }

    /**
     * Creates one container in a pool thread. The writer instance is chosen when the task is
     * built, in the submitting thread, so successive tasks can receive different instances through
     * getNextInstance.
     */
    private class ContainerCreateExecutor implements Callable<CLDBProto.ContainerInfo> {
        private final CLDBProto.VolumeProperties volProps;
        private final Common.FSVolumeProperties fsVolProps;
        private final Common.IPAddress writer;
        private FileServer writerFs;
        private final CLDBProto.ContainerType cntnrType;
        private final int mirrorContainerId;
        private final int creatorContainerId;
        private final Common.GuidMsg creatorVolumeUuid;
        private final int replFactor;
        private final int chunkSize;
        private final long containerId;
        private final Security.CredentialsMsg creds;
        private final Status retStatus;

        ContainerCreateExecutor(CLDBProto.VolumeProperties volProps, Common.FSVolumeProperties fsVolProps,
                                Common.IPAddress writer, List<FileServer> localFileServers,
                                CLDBProto.ContainerType cntnrType, int mirrorContainerId,
                                int creatorContainerId,
                                Common.GuidMsg creatorVolumeUuid, int replFactor,
                                int chunkSize, int containerId,
                                Security.CredentialsMsg creds, Status status) {
            this.volProps = volProps;
            this.fsVolProps = fsVolProps;
            this.writer = writer;
            this.writerFs = null;
            if (localFileServers != null && !localFileServers.isEmpty()) {
                writerFs = getNextInstance(localFileServers);
            }
            this.cntnrType = cntnrType;
            this.mirrorContainerId = mirrorContainerId;
            this.creatorContainerId = creatorContainerId;
            this.creatorVolumeUuid = creatorVolumeUuid;
            this.replFactor = replFactor;
            this.chunkSize = chunkSize;
            this.containerId = containerId;
            this.creds = creds;
            this.retStatus = status;
        }

        /**
         * The thread is tagged as a local ContainerCreate caller for the duration of the create,
         * and the tag is removed in finally so pool threads do not keep it for later tasks.
         */
        @Override
        public CLDBProto.ContainerInfo call() throws Exception {
            try {
                CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.ContainerCreate);
                return selectServersAndCreateContainer(volProps, fsVolProps, writerFs, cntnrType, mirrorContainerId,
                        creatorContainerId, creatorVolumeUuid, replFactor,
                        containerId, retStatus);
            } finally {
                cldbServer.removeLocalhostCaller();
            }
        }

        /**
         * Makes up to 5 attempts. Each attempt picks locations while excluding servers that failed
         * earlier, allocates a cid when none is set, and tries the create; a failure blacklists
         * servers that reported 28, adds the failed servers to the exclusion list and resets the
         * cid so the next attempt gets a fresh id. A local volume with replication one and no
         * writer server fails at once with errno 28.
         */
        private CLDBProto.ContainerInfo selectServersAndCreateContainer (CLDBProto.VolumeProperties volProps,
                                                                         Common.FSVolumeProperties fsVolProps, FileServer writerFs,
                                                                         CLDBProto.ContainerType cntnrType, int mirrorContainerId,
                                                                         int creatorContainerId,
                                                                         Common.GuidMsg creatorVolumeUuid, int replFactor,
                                                                         long containerId, Status retStatus) throws Exception {
            boolean isRootContainer = cntnrType == CLDBProto.ContainerType.NameSpaceContainer;
            List<Common.Server> failedServers = new ArrayList<>();
            List<Common.Server> failedServersInIter = new ArrayList<>();
            int volumeId = volProps.getVolumeId();
            String volumeName = volProps.getVolumeName();
            if (volProps.getLocalVolume() &&
                    volProps.getReplicationPolicy().getNumReplicas() == 1 &&
                    writerFs == null) {
                LOG.error("[container create failure] volume: {}...null value for " +
                        "the FS on which to create a container for local volume with repl 1", volProps.getVolumeName());
                retStatus.setErrno(28);
                return null;
            }

            for (int attempt = 0; attempt < 5; attempt++) {
                LOG.debug("[container create] volume: {} attempt_no: {}", volumeName, attempt);
                List<Common.Server> containerLocs = selectContainerLocations(volProps, writer,
                        writerFs, replFactor, failedServers, cntnrType);
                if (containerLocs == null || containerLocs.isEmpty()) {
                    logNotEnoughServersMsg(volumeId);
                    continue;
                }
                // A zero id means allocate now; for example the first attempt uses a pre-generated
                // id, while any retry after a failure always allocates a new one.
                containerId = containerId == 0 ? allocContainerId() : containerId;
                if (containerId == 0) {
                    LOG.info("[container create failure] volume: {}...unable to allocate new cid", volProps.getVolumeName());
                    return null;
                }
                List<Common.Server> selectedServers = populateEpochAndClearCommands(containerId, containerLocs);
                for (Common.Server server : selectedServers) {
                    LOG.debug("[selectServersAndCreateContainer] Selected Server: " + Util.printIPAddresses(server));
                }
                failedServersInIter.clear();
                Common.ContainerReplType replType = getReplType(volProps);
                if (LOG.isDebugEnabled()) {
                    printLocations(containerId, volumeName, containerLocs, attempt);
                }
                CLDBProto.ContainerInfo cInfo = createContainerOnChosenServers(containerId, volumeId, selectedServers, failedServersInIter,
                        cntnrType, mirrorContainerId, creatorContainerId, creatorVolumeUuid,
                        fsVolProps, volProps, replType, retStatus);
                if (cInfo != null) {
                    if (isRootContainer && (replType == Common.ContainerReplType.CASCADE)) {
                        LOG.info("[container create] volume: {} created cascade type root container {}",
                                volProps.getVolumeName(), cInfo.getContainerId());
                    }
                    return cInfo;
                }

                if (!failedServersInIter.isEmpty() && LOG.isDebugEnabled()) {
                    printFailureLocations(containerId, volumeName, attempt, failedServersInIter);
                }
                // Only servers that failed in this attempt, and only when the create reported
                // errno 28, are blacklisted.
                if (retStatus.getErrno() == 28) {
                    blackListFailedServers(failedServersInIter);
                }
                failedServers.addAll(failedServersInIter);
                containerId = 0;
                // Without a writer server there is no writer-specific decision to make, so the
                // next attempt starts at once.
                if (writerFs == null) {
                    continue;
                }

                if (mustHonorWriter()) {
                    // If honoring writer, bail out if creation on the writer failed for lack of space
                    if (retStatus.getErrno() == 28 && inFailedServers(writerFs, failedServers)) {
                        // When the writer must be honored, a status 28 failure that involved the
                        // writer ends all attempts, since no other server may be used.
                        LOG.info("[container create failure] volume: {} must_create_on_writer: {} retval: {} writer: {}", volumeName,
                                true, 28, Util.printOneIpAddress(writerFs.getServer()));
                        return null;
                    }
                } else if (isWriterAlmostFull(writerFs, volProps) || inFailedServers(writerFs, failedServers)){
                    // When the writer is optional, an almost full or failed writer is dropped so
                    // later attempts place every replica through the allocator.
                    writerFs = null;
                }
            }
            return null;
        }

        /**
         * Builds the space-separated list only inside the debug guard checked by the caller.
         */
        private void printLocations(long cid, String volumeName, List<Common.Server> locations, int attempt) {
            StringBuilder locationsStr = new StringBuilder();
            for (Common.Server location : locations){
                locationsStr.append(" ").append(Util.printOneIpAddress(location));
            }
            LOG.debug("[container create] volume: {} attempt: {} cid: {} chosen_replica_locations: {}",
                    volumeName, attempt, cid, locationsStr.toString());
        }

        private void printFailureLocations(long cid, String volumeName, int attempt, List<Common.Server> locations) {
            StringBuilder locationsStr = new StringBuilder();
            for (Common.Server location : locations){
                locationsStr.append(" ").append(Util.printOneIpAddress(location));
            }
            LOG.debug("[container create] volume: {} attempt: {} cid: {}...creation failed on " +
                    "locations: {}", volumeName, attempt, cid, locationsStr.toString());
        }

        /**
         * Allocates one id and, when cid reuse is off, persists its lower int as the maximum
         * created RW cid; a failed write returns 0, which the caller treats as allocation failure.
         */
        private long allocContainerId() throws Exception{
            long containerId = rwCidAllocator.allocateId();
            if (!conf.isCidReuseInEffect()) {
                int retval = tableStore.persistMaxCreatedRWCid(Util.getLowerIntFromLong(containerId));
                if (retval != 0) {
                    LOG.warn("[container create failure] unable to update info about allocated cid in KvStore...retval: {}",
                            retval);
                    return 0;
                }
            }
            return containerId;
        }

        /**
         * Reads this task's volume properties, so the logged topology is the volume's main
         * topology.
         */
        private void logNotEnoughServersMsg(int volumeId) {
            if (!LOG.isDebugEnabled()) {
                return;
            }
            LOG.debug("[unable to choose fileservers for container creation...retrying] volume_id: {} " +
                    "topology: {} num_fileservers in topology: {}", volumeId, volProps.getTopology().getTopologyRestricted(),
                    topology.getNumActiveServers());
        }

        /**
         * Compares the writer's disk use with the average of the volume's main topology.
         */
        private boolean isWriterAlmostFull(FileServer writerFs, CLDBProto.VolumeProperties volProps) {
            String topo = volProps.getTopology().getTopologyRestricted();
            int topoAvg = topology.getDiskUsedPercentage(topo);
            return writerFs.almostDiskFull(topoAvg);
        }

        /**
         * Matches by Util.compareServers against the writer's server, so every failure recorded in
         * any attempt counts.
         */
        private boolean inFailedServers(FileServer writerFs, List<Common.Server> failedServers) {
            for (Common.Server failed : failedServers) {
                if (Util.compareServers(failed, writerFs.getServer())) {
                    LOG.error("containerCreateRetry : create failed on local node with ENOSPC");
                    return true;
                }
            }
            return false;
        }

        /**
         * Same rule as mustCreateOnWriter, evaluated on this task's volume and container type.
         */
        private boolean mustHonorWriter() {
            boolean mustHonorWriter = false;
            if (volProps.getLocalVolume()) {
                mustHonorWriter = (volProps.getReplicationPolicy().getNumReplicas() == 1) ||
                        cntnrType == CLDBProto.ContainerType.NameSpaceContainer;
            }
            return mustHonorWriter;
        }

        /**
         * The label id comes from this task's volume and type; servers without storage capacity
         * are left off the blacklist.
         */
        private void blackListFailedServers(List<Common.Server> failedServers) {
            LOG.info("[container create] blacklisting fileserver on which container creation failed");
            for(Common.Server server : failedServers) {
                FileServer fs = topology.getFileServerFromId(server.getServerId());
                if (fs != null && fs.hasStorageCapacity()) {
                    fs.blackListLabel(labelManager.getLabelId(volProps, cntnrType));
                }
            }
        }

        /**
         * Defaults to CASCADE, with STAR for metadata containers. Namespace containers get STAR
         * unless TED event 1201 is enabled. For data and metadata containers a data-container type
         * set in the volume policy overrides both, so a metadata container in such a volume uses
         * the policy type.
         */
        private Common.ContainerReplType getReplType(CLDBProto.VolumeProperties volProps) {
            Common.ContainerReplType replType = Common.ContainerReplType.CASCADE;
            if (cntnrType == CLDBProto.ContainerType.MetaDataContainer) {
                replType = Common.ContainerReplType.STAR;
            }
            if (cntnrType == CLDBProto.ContainerType.NameSpaceContainer) {
                if (volumeManager.isTedEventEnabled(1201)) {
                    replType = Common.ContainerReplType.CASCADE;
                } else {
                    replType = Common.ContainerReplType.STAR;
                }
            } else if (volProps.hasReplicationPolicy() && volProps.getReplicationPolicy().hasDataContainerReplType()) {
                replType = volProps.getReplicationPolicy().getDataContainerReplType();
            }
            return replType;
        }

        /*
         * Given a cid and a list of fileservers (chosenServers), the following method creates
         * a container on those fileservers.
         * Return a CLDBProto.ContainerInfo if a cid was created.
         */
        private CLDBProto.ContainerInfo createContainerOnChosenServers(long containerId, int volumeId,
                                                                       List<Common.Server> servers,
                                                                       List<Common.Server> failedServers,
                                                                       CLDBProto.ContainerType cntrType,
                                                                       int mirrorContainerId,
                                                                       int creatorContainerId,
                                                                       Common.GuidMsg creatorVolumeUuid,
                                                                       Common.FSVolumeProperties fsVolProps,
                                                                       CLDBProto.VolumeProperties volProps,
                                                                       Common.ContainerReplType replType,
                                                                       Status retStatus) {
            // The cid enters the verification cache before the create and is removed on every
            // failure path here; on success it stays in the cache. A create with fewer storage
            // pool infos than servers counts as failed.
            int status = -1;
            retStatus.setErrno(0);
            verificationCache.put(Util.getLowerIntFromLong(containerId),
                    Util.getLowerIntFromLong(containerId));
            boolean mirrorContainer = false;
            // The mirror flag comes from the FS volume properties, and only when a source mirror
            // id was given.
            if (mirrorContainerId != -1) {
                mirrorContainer = fsVolProps.getIsmirror();
            }

            boolean nameContainer = cntrType == CLDBProto.ContainerType.NameSpaceContainer;
            boolean shuffleVolume = nameContainer && volProps.getShuffleVolume();
            Common.SetattrMsg rootDirAttr = null;
            // Root directory attributes are not built for mirror containers
            if (nameContainer && !mirrorContainer) {
                rootDirAttr = buildRootDirAttr(volProps);
            }

            Operation op = new Operation(tableStore.getKVClient(), tableStore.getCldbCredentials());
            long cycleId = ActiveVolumeMap.getInstance().getCycleId(volumeId);
            // A zero cycle id is replaced with Util.makeLongFromInts(1, 0) before the create.
            if (cycleId == 0) {
                cycleId = Util.makeLongFromInts(1, 0);
                LOG.trace("cycleid is zero get default cycleId {} for volumeId {}", cycleId, volumeId);
            }
            op.createContainer(Util.getLowerIntFromLong(containerId), volumeId, servers,
                    nameContainer, mirrorContainer,
                    shuffleVolume, replType, rootDirAttr, fsVolProps, cycleId, labelManager.getLabelId(volProps,
                    cntrType), volProps.getIsStatsEnabled());

            List<Fileserver.KvStoreMultiopResponse> resp = new ArrayList<>();
            status = op.apply(resp);
            if (status != 0) {
                cleanupContainerCreateState(status, containerId, failedServers, resp);
                return null;
            }
            if (resp.size() == 0) {
                LOG.error("Missing response to Container create Op...Failing container creation");
                verificationCache.remove(Util.getLowerIntFromLong(containerId));
                return null;
            }
            Fileserver.KvStoreMultiopResponse kvResp = resp.get(0);
            if (kvResp.getSpInfosCount() < servers.size()) {
                logErrorMessage(servers, kvResp);
                verificationCache.remove(Util.getLowerIntFromLong(containerId));
                return null;
            }
            // Replica failures are not checked here (checkReplicaFailures is false), since the
            // storage pool count was already compared with the server count.
            return buildContainerInfo(containerId, volumeId, cntrType, replType, servers, mirrorContainerId,
                    creatorContainerId, creatorVolumeUuid, false, kvResp.getSpInfosList());
        }

        private void logErrorMessage(List<Common.Server> servers, Fileserver.KvStoreMultiopResponse kvResp) {
            if (LOG.isErrorEnabled()){
                LOG.error("Container create did not return StoragePool information  for all servers. Container was created " +
                        "on {} servers, and the StoragePool information was returned for {} servers. Not updating the table" +
                        " since we dont have enough  information to update the container location table",
                        servers.size(), kvResp.getSpInfosCount());
            }
        }

        /**
         * The failing server from the first response is recorded for this attempt, and its error
         * status becomes the errno that decides blacklisting.
         */
        private void cleanupContainerCreateState(int status, long containerId, List<Common.Server> failedServers,
                                                 List<Fileserver.KvStoreMultiopResponse> resp) {
            Common.Server failedServer = resp.get(0).getContainerErrorInfo().getServerIp();
            LOG.error("[Container create failure] status: {} container: {} failed_server: {}" +
                            " error: {}", status, containerId,
                    Util.printOneIpAddress(failedServer), resp.get(0).getContainerErrorInfo().getStatus());
            failedServers.add(Common.Server.newBuilder(failedServer).build());
            verificationCache.remove(Util.getLowerIntFromLong(containerId));
            retStatus.setErrno(resp.get(0).getContainerErrorInfo().getStatus());
        }

        /**
         * The current time is split into whole seconds and units of 100 microseconds; 1234 ms
         * gives sec 1 and husec 2340. The chunk size in MB is shifted left by 20 to get bytes, so
         * 256 becomes 268435456. Owner and group default to the caller's uid and first gid.
         */
        private Common.SetattrMsg buildRootDirAttr(CLDBProto.VolumeProperties volProps) {
            long createTime = System.currentTimeMillis();

            int sec = (int) (createTime/1000);
            int husec = (int) ((createTime % 1000) * 10);
            Common.FileTimeMsg time = Common.FileTimeMsg.newBuilder()
                    .setSec(sec)
                    .setHusec(husec)
                    .build();
            Common.SetattrMsg.Builder attrBuilder = Common.SetattrMsg.newBuilder()
                    .setMode(volProps.getRootDirPerms())
                    .setUid(volProps.hasRootDirUser() ? volProps.getRootDirUser() : creds.getUid())
                    .setGid(volProps.hasRootDirGroup() ? volProps.getRootDirGroup() : creds.getGids(0))
                    .setChunkSize(chunkSize << 20)
                    .setAtime(time)
                    .setMtime(time)
                    .setCtime(time);

            if (volProps.hasRootDirCompositePolicyId()) {
                attrBuilder.setCompositePolicyId(volProps.getRootDirCompositePolicyId());
            }
            return attrBuilder.build();
        }
    }

    /**
     * Creates all containers in one key-value operation. Returns null for an invalid type or
     * mismatched lengths, otherwise the list of failed creates, which may be null. When there is
     * no response, or the storage pool count differs from the total replica count, every cid is
     * dropped from the verification cache and no container is built.
     */
    @Override
    public List<Fileserver.ContainerErrorInfo> bulkContainerCreateOnServers(long[] newContainerIds,
                                                                            int[] mirrorCidList, int volumeId,
                                                                            List<List<Common.Server>> chosenServers,
                                                                            Common.FSVolumeProperties fsVolProps,
                                                                            CLDBProto.VolumeProperties volProps,
                                                                            Security.CredentialsMsg creds,
                                                                            List<CLDBProto.ContainerInfo> newContainerInfos,
                                                                            CLDBProto.ContainerType cntrType) {
        if (cntrType == CLDBProto.ContainerType.InvalidType || cntrType == CLDBProto.ContainerType.NameSpaceContainer) {
            LOG.error("Invalid Container Type {}.", cntrType);
            return null;
        }
        if (newContainerIds.length != chosenServers.size()) {
            return null;
        }
        LOG.debug("Requesting bulk container create Op...");
        int totalReplicas = 0;
        long[] cycleIdList  = new long[newContainerIds.length];
        for (int i = 0; i < newContainerIds.length; i++) {
            int cid =  Util.getLowerIntFromLong(newContainerIds[i]);
            verificationCache.put(cid, cid);
            totalReplicas += chosenServers.get(i).size();
            // One cycle id per container is collected even though all of them belong to the same
            // volume.
            cycleIdList[i] = ActiveVolumeMap.getInstance().getCycleId(volumeId);
            if(LOG.isDebugEnabled()) {
                printChosenLocationsInfo(cid, chosenServers.get(i));
            }
        }
        Common.ContainerReplType replType = Common.ContainerReplType.CASCADE;
        if (cntrType == CLDBProto.ContainerType.MetaDataContainer) {
            replType = Common.ContainerReplType.STAR;
        }
        // The replication type follows the same rule as getReplType for data and metadata
        // containers, including the policy override.
        if (volProps.hasReplicationPolicy() && volProps.getReplicationPolicy().hasDataContainerReplType()) {
            replType = volProps.getReplicationPolicy().getDataContainerReplType();
        }

        List<Fileserver.KvStoreMultiopResponse> resp = new ArrayList<>();
        Operation op = new Operation(tableStore.getKVClient(), tableStore.getCldbCredentials());
        op.bulkCreateContainer(stripGenerationId(newContainerIds), volumeId, chosenServers,
                false, false, replType, fsVolProps, cycleIdList,
                labelManager.getLabelId(volProps, cntrType), volProps.getIsStatsEnabled());

        int status = op.apply(resp);
        // A nonzero status is only logged, because the response is still parsed for the containers
        // that were created.
        if (status != 0) {
            LOG.info("'bulkCreateContainer' unsucessful...it might have succeeded partially in creating " +
                    "a few containers");
        }
        Fileserver.KvStoreMultiopResponse kvResp = null;
        List<Fileserver.ContainerErrorInfo> failedCreates = null;
        boolean completeFailure = (resp.size() == 0);
        if (!completeFailure) {
            kvResp = resp.get(0);
            int failedCount = kvResp.getFailedContainerCreatesCount();
            if (failedCount > 0) {
                failedCreates = new ArrayList<>(kvResp.getFailedContainerCreatesList());
            }
            LOG.debug("kvResp.getSpInfosCount: {} totalReplicas: {} failedCount: {}",
                    kvResp.getSpInfosCount(), totalReplicas, failedCount);
            completeFailure = (kvResp.getSpInfosCount() != totalReplicas);
        }
        if (completeFailure) {
            LOG.error("bulkContainerCreateOnServers: unable to create any of the containers");
            // Remove all container ids since all of them were added to verificationCache.
            for (int i = 0; i < newContainerIds.length; i++) {
                verificationCache.remove(Util.getLowerIntFromLong(newContainerIds[i]));
            }
            return failedCreates;
        }

        // Storage pool infos come back flat, in container order. Replica counts 3, 3 and 2 take
        // slices [0,3), [3,6) and [6,8) of 8 infos; a container with any missing storage pool id
        // is dropped and its cid removed from the verification cache.
        int spIdx = 0;
        for (int i = 0; i < newContainerIds.length; i++) {
            List<Common.Server> replicas = chosenServers.get(i);
            List<Common.StoragePoolInfo> spInfos = kvResp.getSpInfosList().subList(spIdx,
                    spIdx + replicas.size());
            CLDBProto.ContainerInfo cInfo = buildContainerInfo(newContainerIds[i], volumeId, cntrType, replType,
                    replicas, -1, 0, null, true, spInfos);
            if (cInfo != null) {
                newContainerInfos.add(cInfo);
            } else {
                LOG.info("Could not create all replicas for container {}", newContainerIds[i]);
                verificationCache.remove(Util.getLowerIntFromLong(newContainerIds[i]));
            }
            spIdx += replicas.size();
        }
        return failedCreates;
    }

    /**
     * Splits the long id into the cid (lower int) and generation id (higher int), and uses chain
     * sequence and epoch 3. Each server is listed as active with its storage pool info, its
     * topology and cluster uuid cleared, and the first is also the master. spInfos must hold at
     * least one entry per server. Null is returned only when checkReplicaFailures is set and some
     * server has no storage pool id.
     */
    public CLDBProto.ContainerInfo buildContainerInfo(long containerId, int volumeId, CLDBProto.ContainerType cntrType,
                                                      Common.ContainerReplType replType, List<Common.Server> servers,
                                                      int mirrorCid, int creatorContainerId,
                                                      Common.GuidMsg creatorVolumeUuid, boolean checkReplicaFailures,
                                                      List<Common.StoragePoolInfo> spInfos) {
        CLDBProto.ContainerInfo.Builder builder = CLDBProto.ContainerInfo.newBuilder()
                .setContainerId(Util.getLowerIntFromLong(containerId))
                .setGenerationId(Util.getHigherIntFromLong(containerId))
                .setVolumeId(volumeId)
                .setChainSeqNumber(3L)
                .setLatestEpoch(3)
                .setType(replType);
        CLDBProto.ContainerInfo.Builder cinfoBuilder = builder;
        // A real source mirror id records the mirror and creator fields; -1 instead marks the
        // container to use its actual creator id.
        if (mirrorCid != -1) {
            cinfoBuilder.setMirrorContainer(mirrorCid);
            cinfoBuilder.setCreatorContainerId(creatorContainerId);
            if (creatorVolumeUuid != null) {
                cinfoBuilder.setCreatorVolumeUuid(creatorVolumeUuid);
            }
        } else {
            cinfoBuilder.setUseActualCreatorId(true);
        }

        if (cntrType == CLDBProto.ContainerType.NameSpaceContainer) {
            cinfoBuilder.setNameContainer(true);
        }
        cinfoBuilder.setContainerType(cntrType);
        boolean createdContainer = true;
        for (int i = 0; i < servers.size(); i++) {
            Common.Server server = servers.get(i);
            Common.StoragePoolInfo spInfo = Common.StoragePoolInfo.newBuilder(spInfos.get(i))
                    .clearClusterUuid().build();
            Common.Server sb = Common.Server.newBuilder(server).clearTopology().
                    clearSpInfo().setSpInfo(spInfo).build();
            if (i == 0) {
                cinfoBuilder.setMServer(sb);
            }
            cinfoBuilder.addAServers(sb);
            createdContainer = createdContainer && spInfo.hasSpId();
            if (spInfo.hasSpId()) {
                LOG.debug("created replica {} for cid {} on SP: {} Server: {}", i, containerId,
                        spInfo.getSpId(), Util.printIPAddresses(servers.get(i)));
            } else {
                LOG.warn("[container create] missing sp info in container creation response cid: {} " +
                        "location: {}", containerId, Util.printIPAddresses(servers.get(i)));
            }
        }
        if (!createdContainer && checkReplicaFailures) {
            return null;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("buildContainerInfo: {}", Util.printContainerInfoWithServerId(cinfoBuilder.build()));
        }
        return cinfoBuilder.build();
    }

    /**
     * Builds the list only when the caller has already checked that debug logging is on.
     */
    private void printChosenLocationsInfo(int cid, List<Common.Server> chosenServers) {
        StringBuilder chosenLocations = new StringBuilder();
        for (Common.Server chosenLocation : chosenServers) {
            chosenLocations.append(Util.printOneIpAddress(chosenLocation) + " ");
        }
        LOG.debug("cid: {} chosen replica locations: {}", cid, chosenLocations);
    }

    /*
     * Kv store does not understand newcid(genID + cid)...so strip generation number from the cid.
     */
    private int[] stripGenerationId(long[] newContainerIds) {

        // A null input returns null; otherwise each id is reduced to its lower int, the plain cid.
        if (newContainerIds == null) {
            return null;
        }
        int[] strippedCids = new int[newContainerIds.length];
        for (int i = 0; i < newContainerIds.length; i++ ) {
                strippedCids[i] = Util.getLowerIntFromLong(newContainerIds[i]);
        }
        return strippedCids;
    }

    /**
     * Create replicas on the specified locations for the given container.
     * The caller has to clear the transit states explicitly in case of failure.
     */
    @Override
    public CLDBProto.ContainerInfo createReplicas(CLDBProto.ContainerInfo oldCInfo,
                                                  List<Common.Server> replicas, Common.FSVolumeProperties fsVolProps, CLDBProto.VolumeProperties volProps) {
        // Creates the replicas as stale containers, checks that one storage pool info came back
        // per replica, and builds the new info. The key-value store container stops there; every
        // other container has its location info and storage pool keys written in a second
        // operation. Every return after the verification-cache put removes the cid again.
        int status = -1;
        if (oldCInfo == null) {
            LOG.debug("[unable to create replica] null cinfo argument");
            return null;
        }

        int containerId = oldCInfo.getContainerId();
        int volumeId = oldCInfo.getVolumeId();
        verificationCache.put(containerId, containerId);
        Fileserver.KvStoreMultiopResponse kvResp = null;
        Operation op = new Operation(tableStore.getKVClient(), tableStore.getCldbCredentials());
        List<Fileserver.KvStoreMultiopResponse> resp = new ArrayList<Fileserver.KvStoreMultiopResponse>();
        op.createStaleContainer(containerId, volumeId,
                replicas, oldCInfo.getNameContainer(),
                isMirrorContainer(oldCInfo), oldCInfo.getType(), fsVolProps,
                ActiveVolumeMap.getInstance().getCycleId(volumeId), labelManager.getLabelId(volProps,
                        oldCInfo.getContainerType()), volProps.getIsStatsEnabled());
        status = op.apply(resp);
        if (status != 0) {
            verificationCache.remove(containerId);
            printFailureInfo(containerId, status, replicas);
            return null;
        }

        kvResp = resp.get(0);
        if (kvResp.getSpInfosCount() < replicas.size()) {
            LOG.error("Failing replication of container {}...Container created on {} servers SP info returned for {} servers",
                    containerId, replicas.size(), kvResp.getSpInfosCount());
            verificationCache.remove(containerId);
            return null;
        }
        Operation spInfoOp = new Operation(tableStore.getKVClient(), tableStore.getCldbCredentials());
        CLDBProto.ContainerInfo newCInfo = setStoragePoolInfo(oldCInfo,replicas, fsVolProps, kvResp, spInfoOp);
        /* Done with creating the replica, skip updating the container location info for the kvstore cid */

        if (conf.isKvStoreCid(containerId)) {
            LOG.info("...created replica of kvstore cid...");
            verificationCache.remove(containerId);
            return newCInfo;
        }
        RWContainerDB.getInstance().insertContainerLocationInfo(spInfoOp, newCInfo);
        status = spInfoOp.apply(null);
        metrics.storagePoolUpdate.inc();
        verificationCache.remove(containerId);
        if (status != 0) {
            LOG.warn("Container replica create failed: status: {} cid: {}", status, containerId);
            return null;
        }
        return newCInfo;
    }

    /**
     * Starts from the old info and appends each new replica as an active server with its storage
     * pool info, clearing topology, chosen pool and cluster uuid. Storage pool to container keys
     * are queued in spInfoOp for all but the key-value store container, and an unknown pool is
     * only logged.
     */
    private CLDBProto.ContainerInfo setStoragePoolInfo(CLDBProto.ContainerInfo oldCInfo,
                                                       List<Common.Server> replicas, Common.FSVolumeProperties fsVolProps,
                                                       Fileserver.KvStoreMultiopResponse kvResp, Operation spInfoOp) {
        CLDBProto.ContainerInfo.Builder cinfoBuilder = CLDBProto.ContainerInfo.newBuilder(oldCInfo);
        for (int i = 0; i < replicas.size(); i++) {
            Common.Server server = replicas.get(i);
            Common.StoragePoolInfo spInfo = Common.StoragePoolInfo.newBuilder(kvResp.getSpInfos(i))
                    .clearClusterUuid().build();
            Common.Server.Builder sb = Common.Server.newBuilder(server).clearTopology().
                    clearSpInfo().clearChosenSp().setSpInfo(spInfo);
            cinfoBuilder.addAServers(sb.build());
            if (!conf.isKvStoreCid(oldCInfo.getContainerId())) {
                boolean added = tableStore.addSPContainerKey(spInfoOp, spInfo.getSpId(),
                        oldCInfo.getContainerId(), fsVolProps.getVolumeId());
                if (!added) {
                    LOG.warn("Unknown sp {} not adding SPContainerMap key for cid: {} volumeId: {}",
                            spInfo.getSpId(), oldCInfo.getContainerId(), fsVolProps.getVolumeId());
                }
            }
        }
        return cinfoBuilder.build();
    }

    /**
     * Both -1 and 0 mean the container has no mirror source.
     */
    private boolean isMirrorContainer(CLDBProto.ContainerInfo oldCInfo) {
        return (oldCInfo.hasMirrorContainer() && oldCInfo.getMirrorContainer() != -1 && oldCInfo.getMirrorContainer() != 0);
    }

    /**
     * The per-replica lines are written only when more than one replica was requested.
     */
    private void printFailureInfo(int containerId, int status, List<Common.Server> replicas) {
        if (!LOG.isInfoEnabled()) {
            return;
        }
        LOG.info("Creation of replicas failed for container {} with status {}", containerId, status);
        if (replicas.size() > 1) {
            for (Common.Server s : replicas) {
                LOG.info("One of the replica locations is: {} serverId: {}", Util.getIPAddress(s, false), s.getServerId());
            }
        }
    }
}
