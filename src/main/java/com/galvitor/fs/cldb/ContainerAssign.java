package com.galvitor.fs.cldb;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ActiveAssignVoucher;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerSizeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerType;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common.ContainerIdentity;
import com.galvitor.fs.proto.Common.ContainersOnStoragePool;
import com.galvitor.fs.proto.Common.MapRClusterDefaults;
import com.galvitor.fs.proto.Common.Server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// This class has the method to identify and assign containers to a volume from
// the cache of containers in the CLDB
class ContainerAssign implements ContainerAssignInterface {
    private static final Logger LOG =
        LogManager.getLogger(ContainerAssign.class);
    private final static CLDBConfiguration conf =
        CLDBConfigurationHolder.getInstance();
    private final static Random randGenerator = new Random();
    private final static ActiveContainersMap containersMap =
        ActiveContainersMap.getInstance();
    private final static CLDBMetrics metrics =
        CLDBMetricsHolder.getInstance();
    private final static Topology topology =
        Topology.getInstance();
    /**
     * Target number of cached containers per node that assignCacheRefillNeeded tries to reach.
     */
    private final static int LRU_CONTAINER_SIZE = 10;
    /**
     * Guards instances, allAssignContainers, allUnusableAssignContainers and assignVouchers. All
     * reads and writes of them happen with this lock held.
     */
    private Lock assignLock;

    private VolumeProperties volumeProperties;
    private VolumeInfoInMemory volInfo;
    private int volumeId;
    private String volumeName;
    // type of the containers being assigned
    private ContainerType cntrType;

    /* The containersOnAnyFileServer object has a list of all the containers in the assign cache
     * of the volume
     */
    private ContainersOnAnyFileServer allAssignContainers;
    /**
     * Containers taken out of the rotation because they could not serve assigns; audits move them
     * back once they can.
     */
    private Set<Integer> allUnusableAssignContainers;
    // containers in the assign cache for the volume. stored per node
    private Map<IpAddr, InstancesOnNodes> instances;

    // This map is used to maintain assign vouchers for the current tick
    private Map<Integer, ContainerAssignVoucher> assignVouchers;

    public ContainerAssign(VolumeInfoInMemory volInfo,
                           ContainerType cntrType) {
        this.allAssignContainers = new ContainersOnAnyFileServer();
        this.allUnusableAssignContainers = new HashSet<>();
        this.instances = new Hashtable<>();
        this.assignLock = new ReentrantLock();

        this.cntrType = cntrType;
        this.volInfo = volInfo;
        this.volumeProperties = volInfo.getVolumeProperties();

        this.volumeId = volInfo.getVolumeId();
        this.volumeName = volInfo.getVolumeName();
    }

    public boolean addContainerToAssignCache(int containerId, int containerSize, long fsid, String spId, boolean firstAdd) {
        assignLock.lock();
        try {
            IpAddr nodeIp = topology.getNodeIpFromId(fsid);
            if (nodeIp == null) { // this should never happen
                return false;
            }
            if (firstAdd) {
                // With firstAdd, a container below the empty-size limit joins the volume-wide
                // rotation once. Any larger container is parked in the unusable set until an audit
                // finds it can serve assigns again.
                if (containerSize < conf.cldbContainerEmptySizeMB()) {
                    if (!allAssignContainers.containsContainer(containerId)) {
                        allAssignContainers.addContainer(containerId);
                        // An empty list is handled apart because Random.nextInt(0) throws
                        // IllegalArgumentException.
                        if (allAssignContainers.getAssignCacheSize() == 0) { // add at head of list
                            allAssignContainers.addToAssignCache(containerId);
                        } else { // add to any place in the list.
                            // A random slot spreads newly found containers through the rotation
                            // instead of always placing them at the head or tail.
                            int slot = randGenerator.nextInt(allAssignContainers.getAssignCacheSize());
                            allAssignContainers.addToAssignCache(slot, containerId);
                        }
                    }
                } else { // add to list of unusable containers.
                    this.allUnusableAssignContainers.add(containerId);
                }
            }
            // we are keeping track of the disk space the active assign vouchers
            // already hold. if containers can't accommodate the remaining assign vouchers
            // don't consider that node.
            containerSize += getAssignVoucherSize(containerId);
            // Sizes already reserved by assign vouchers count as used. For example, 900 MB used
            // plus 200 MB of vouchers counts as 1100 MB against the empty-size limit.
            if (containerSize >= conf.cldbContainerEmptySizeMB()) {
                return false;
            }
            InstancesOnNodes instNodes = instances.get(nodeIp);
            // The first container seen for a node is always accepted, without the per-node or
            // per-pool capacity check below.
            if (instNodes == null) {
                instNodes = new InstancesOnNodes();
                instances.put(nodeIp, instNodes);
                instNodes.add(fsid, spId, containerId);
                return true;
            }
            // check if the cid is already in the cache
            if (instNodes.containsContainer(fsid, containerId)) {
                return false;
            }

            // A container is accepted while the node holds fewer than its maximum, or when
            // canAddMore allows it for that storage pool.
            if (instNodes.getNumContainers() < instNodes.getMaxContainersInAssignCache() ||
                instNodes.canAddMore (fsid, spId)) {
                LOG.debug("{} Adding container {} to assigned cache of fsId {}",
                          getLogPrefix(), containerId, fsid);
                instNodes.add(fsid, spId, containerId);
            } else {
                return false;
            }
        } finally {
            assignLock.unlock();
        }
        return true;
    }

    /**
     * Returns -1 for an unknown node and -2 when onlyIfInactive is set and the node's cache was
     * used within the inactivity threshold. Every other case returns 0, including a container that
     * was not cached.
     */
    public int removeContainerFromAssignCache(int containerId, long fsId, String spId, boolean onlyIfInactive) {
        assignLock.lock();
        try {
            IpAddr nodeIp = topology.getNodeIpFromId(fsId);
            if (nodeIp == null) { // this should never happen
                return -1;
            }

            InstancesOnNodes instNodes = instances.get(nodeIp);
            if (instNodes == null) {
                return 0;
            }

            if (!instNodes.containsContainer(fsId, containerId)) {
                return 0;
            }

            if (onlyIfInactive) {
                LOG.debug("{} [Tring to remove container from AssignCache for RBal] cid: {} fsId: {}",
                          getLogPrefix(), containerId, fsId);
                // selectContainersOnFs refreshes the last access time, so a node that is still
                // getting assigns keeps its cache contents.
                if (wasAssignCacheAccessedRecently(instNodes)) {
                    return -2;
                } else {
                    LOG.debug("{} Succeeded in removing container {} from AssignCache for role balancing",
                              getLogPrefix(), containerId);
                }
            }

            boolean retval = instNodes.removeContainer(fsId, spId, containerId);
            if (retval) {
                LOG.debug("{} Removed container {} from the Assign Cache",
                          getLogPrefix(), containerId);
                if (instNodes.isEmpty()) {
                    // no more containers of this volume in the cache for this node.
                    instances.remove(nodeIp);
                }
            }
        } finally {
            assignLock.unlock();
        }
        return 0;
    }

    /**
     * Counts cache entries that can serve assigns but does not evict those that can't.
     * Unusable-set entries that recovered are moved back to the tail of the rotation and counted.
     */
    public int getUsableContainersCount() {
        // get the topoAvg to find the used disk percentage for non-local volumes
        int topoAvg = volumeProperties.getLocalVolume() ? 0:
                topology.getDiskUsedPercentage(volumeProperties.getTopology().getTopologyRestricted());
        // topoAvg is computed before the lock is taken, so the topology query does not run under
        // assignLock.
        int usableContainersCount = 0;
        assignLock.lock();
        try {
            ContainersOnAnyFileServer cFs = this.allAssignContainers;
            // read allAssignContainers
            int assignCacheSize = cFs.getAssignCacheSize();
            for (int i = 0; i < assignCacheSize; i++) {
                int cid = cFs.getAtPosition(i);
                if (canCntrServeNewAssign(cid, topoAvg)) {
                    usableContainersCount++;
                }
            }
            // audit the unusable containers.
            Iterator<Integer> iterator = this.allUnusableAssignContainers.iterator();
            while(iterator.hasNext()) {
                int cid = iterator.next();
                if (!canCntrServeNewAssign(cid, topoAvg)) {
                    continue;
                }
                iterator.remove();
                this.allUnusableAssignContainers.remove(cid);
                if(!this.allAssignContainers.containsContainer(cid)) {
                    this.allAssignContainers.addContainer(cid);
                    this.allAssignContainers.addToAssignCache(cid);
                }
                usableContainersCount++;
            }
        } finally {
            assignLock.unlock();
        }
        return usableContainersCount;
    }

    // check the container to see if it is possible to serve assign
    // it is not usable if
    // 1. if the cid is not found
    // 2. cid has reached the max size limit
    // 3. master storage pool is not heartbeating
    // 4. file server is not found
    // 5. the disks of the file server are almost full on the label
    private boolean canCntrServeNewAssign(int cid, int topoAvg) {
        ContainerInfo cInfo = lookupContainerAndCheckAssign(cid);
        // Volumes with no label are checked against the cluster default "anywhere" label.
        final int label = (volumeProperties.hasLabelId() ? volumeProperties.getLabelId() :
                MapRClusterDefaults.getDefaultInstance().getAnywhereLabelId());

        if (cInfo == null) {
            return false;
        }

        FileServer fs = topology.getFileServerFromId(cInfo.getMServer().getServerId());
        if (fs == null) {
            return false;
        }

        // Don't assign containers if the topology to which we are trying to assign is nearly full at the label level
        if (!volumeProperties.getLocalVolume() && fs.almostDiskFullOnLabel(topoAvg,label)) {
            return false;
        }

        return true;
    }

    private ContainerInfo lookupContainerAndCheckAssign(int cid) {
        ContainerInfo cInfo = this.containersMap.containerLookup(cid);
        ContainerSizeInfo csInfo = this.containersMap.containerSizeInfoLookup(cid);
        if ((cInfo == null) || (csInfo == null) || !cInfo.hasMServer()) {
            return null;
        }
        // containers reaching the max container size are not allowed. so it is
        // not needed to send them for assignment
        long containerSz = Util.getContainerActualSize(csInfo) + conf.cldbContainerAssignBufferSizeMB();
        containerSz += getAssignVoucherSize(cid);

        if (containerSz >= conf.cldbContainerSizeMB()) {
            LOG.debug("{} Container {} has exceeded the size limit of {} MB. A new container will be allocated",
                      getLogPrefix(), cid, conf.cldbContainerSizeMB());
            return null;
        }

        String masterSp = cInfo.getMServer().getSpInfo().getSpId();
        if (!StoragePoolManager.getInstance().isStoragePoolHeartbeating(masterSp)) {
            return null;
        }

        return cInfo;
    }

    int getAssignVoucherSize(int containerId) {
        int voucherSizeMB = 0;
        if (this.assignVouchers != null) {
            ContainerAssignVoucher voucher = this.assignVouchers.get(containerId);
            if (voucher != null) {
                voucherSizeMB += voucher.inactiveSizeMB + voucher.activeSizeMB;
            }
        }
        return voucherSizeMB;
    }

    private boolean wasAssignCacheAccessedRecently(InstancesOnNodes instNodes) {
        long elapsedTime = System.currentTimeMillis() - instNodes.getLastAccessTime();

        LOG.debug("{} elapsed time: {} lastAccessTime: {}",
                  getLogPrefix(), elapsedTime, instNodes.getLastAccessTime());

        // elapsedTime is in milliseconds, so the threshold is compared as milliseconds. An access
        // exactly at the threshold still counts as recent.
        return (elapsedTime <= conf.getAssignCacheInactivityThreshold());
    }

    public boolean isContainerInAssignCache(int containerId, long fsid) {
        assignLock.lock();
        try {
            IpAddr nodeIp = topology.getNodeIpFromId(fsid);
            if (nodeIp == null) { // this should never happen
                return false;
            }

            InstancesOnNodes instNodes = instances.get(nodeIp);
            if (instNodes == null) {
                return false;
            } else {
                return instNodes.containsContainer(fsid, containerId);
            }
        } finally {
            assignLock.unlock();
        }
    }

    /**
     * Reservations add up within a tick. The map is created on first use, so assignVouchers stays
     * null until a voucher exists.
     */
    public void addAssignVoucherForContainer(int containerId, int assignSizeMB) {
        assignLock.lock();
        try {
            ContainerAssignVoucher voucher = null;
            if (this.assignVouchers == null) {
                this.assignVouchers = new HashMap<>();
            } else {
                voucher = this.assignVouchers.get(containerId);
            }
            if (voucher == null) {
                voucher = new ContainerAssignVoucher();
                assignVouchers.put(containerId, voucher);
            }

            voucher.activeSizeMB += assignSizeMB;
        } finally {
            assignLock.unlock();
        }
    }
    // get all assign vouchers
    public List<ActiveAssignVoucher> getAssignVouchers() {
        List<ActiveAssignVoucher> assignList = new ArrayList<>();
        assignLock.lock();
        try {
            if (this.assignVouchers == null) {
                return assignList;
            }
            Iterator it = assignVouchers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                Integer cid = (Integer)pairs.getKey();
                ContainerAssignVoucher voucher = (ContainerAssignVoucher)pairs.getValue();
                ActiveAssignVoucher avc = ActiveAssignVoucher.newBuilder().setContainerId(cid).setActiveSizeMB(
                        voucher.activeSizeMB).setInactiveSizeMB(voucher.inactiveSizeMB).build();
                assignList.add(avc);
            }
        } finally {
            assignLock.unlock();
        }
        return assignList;
    }

    public void purgeAssignVouchers() {
        assignLock.lock();
        try {
            if (this.assignVouchers == null) {
                return;
            }
            // accept the assignment in this tick and discard old active assign vouchers.
            Iterator<Map.Entry<Integer, ContainerAssignVoucher>> iter =
                    assignVouchers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, ContainerAssignVoucher> pairs = iter.next();
                Integer cid = pairs.getKey();
                ContainerAssignVoucher voucher = pairs.getValue();
                // Each purge is one tick. Active reservations become inactive, and a voucher with
                // nothing added since the last purge is dropped. For example, adding 100 MB gives
                // active 100; the first purge leaves inactive 100, and the second purge removes
                // the voucher.
                voucher.inactiveSizeMB = voucher.activeSizeMB; // accept active into inactive vouchers
                voucher.activeSizeMB = 0; // set active to 0
                // if inactive & active vouchers are empty remove the cid from the map
                if (voucher.inactiveSizeMB + voucher.activeSizeMB == 0) {
                    LOG.debug("{} Discarding assign vouchers for container {}",
                              getLogPrefix(), cid);
                    iter.remove();
                }
            }
        } finally {
            assignLock.unlock();
        }
    }

    /**
     * fsid 0 means every file server on the node. The result is how many containers are still
     * missing from LRU_CONTAINER_SIZE after scanning. For example, 4 cached plus 3 found by the
     * scan returns 3. The scan also fills the cache as a side effect.
     */
    public int assignCacheRefillNeeded(IpAddr nodeIp, long fsid) {
        // The file server list is resolved before the lock is taken.
        List<Long> fsIds = null;
        if (fsid == 0) {
            fsIds = topology.getClusterNode(nodeIp);
        } else {
            fsIds = new ArrayList<Long>(1);
            fsIds.add(fsid);
        }

        assignLock.lock();
        try {
            int numFound = 0;
            int totalFound = 0;
            InstancesOnNodes instNodes = instances.get(nodeIp);
            if (instNodes != null) {
                numFound = instNodes.getNumContainers();
            }

            if (numFound < LRU_CONTAINER_SIZE) { // fetch some containers if needed.
                // fetch containers serving volume on instance till LRU_CONTAINER_SIZE
                // are obtained.
                List<ContainerInfo> scanList = null;
                scanList = scanContainersForAssigns(fsIds, LRU_CONTAINER_SIZE - numFound);
                if (scanList != null) {
                    numFound += scanList.size();
                }
            }

            totalFound += numFound;
            if (totalFound >= LRU_CONTAINER_SIZE) {
                return 0;
            } else {
                return (LRU_CONTAINER_SIZE - totalFound);
            }
        } finally {
            assignLock.unlock();
        }
    }

    // this is needed in two use cases
    // 1. if the assign cache is empty select appropriate containers that serve the volume and
    //    add to the cache
    // 2. if the caller needs additional containers that the cache cannot provide.
    private List<ContainerInfo> scanContainersForAssigns(List<Long> fsIds,
                                                         int numContainers) {
        // Returns null, not an empty list, when the volume has no containers of this type on these
        // file servers.
        List<ContainersOnStoragePool> containersOfVolume =
            getContainersOfVolumeOnFs(fsIds);
        if (containersOfVolume.size() == 0) {
            // No containers serving the volume on this file server
            return null;
        }
        List<ContainerInfo> scanList = new ArrayList<ContainerInfo>();
        // Shuffling changes which pool is tried first, so repeated scans do not keep favouring the
        // same storage pool.
        Collections.shuffle(containersOfVolume);
        // Array for keeping track of the containers we have already picked from a sp list
        int[] indexes = new int[containersOfVolume.size()];
        int numFinishedSps = 0; // to keep track if all the sps have been explored
        int numContainerAssigns = 0;
        // out of all the containers serving the volume on the file server
        // choose numContainers, taking at most one per storage pool per round.
        while (numFinishedSps < containersOfVolume.size()) {
            numFinishedSps = 0;
            for (int k = 0; k < containersOfVolume.size(); k++) {
                ContainersOnStoragePool csp = containersOfVolume.get(k);
                // iterate over the set of containers running on csp
                int i = indexes[k];
                if (i < csp.getContainersCount()) {
                    // we have not iterated over all the containers yet
                    for (; i < csp.getContainersCount(); i++) {
                        // two types of checks are made
                        // 1. if the container is accepting new assigns
                        // 2. if the container already serves sufficient number of assigns
                        ContainerIdentity c = csp.getContainers(i);
                        int cid = c.getCid();
                        LOG.trace("{} [scanContainersForAssigns] considering cid {} to be added to assign cache",
                                  getLogPrefix(), cid);

                        ContainerInfo cInfo = this.containersMap.containerLookup(cid);
                        ContainerSizeInfo csInfo = this.containersMap.containerSizeInfoLookup(cid);
                        if ((cInfo == null) || (csInfo == null) ||
                            (cInfo.getContainerType() != this.cntrType) ||
                            !cInfo.hasMServer()) {
                            continue;
                        }
                        long fsid = cInfo.getMServer().getServerId();

                        if (fsIds.contains(fsid)) {
                            // This re-takes assignLock while callers may already hold it;
                            // ReentrantLock allows that, and a plain non-reentrant lock would
                            // deadlock here.
                            boolean ret = addContainerToAssignCache(cid,
                                    Util.getContainerActualSize(csInfo),
                                    fsid, cInfo.getMServer().getSpInfo().getSpId(), true);
                            if (ret) {
                                LOG.trace("{} [scanContainersForAssigns] Added cid {} to assign cache",
                                          getLogPrefix(), cid);
                                numContainerAssigns++;

                                if (scanList.size() < numContainers) {
                                    scanList.add(cInfo);
                                }
                                break;
                            }
                        }
                    }
                    // A successful add breaks out with i still on the added container, so the next
                    // round resumes one past it; a pool scanned to its end keeps i equal to the
                    // count and is counted as finished in the following round.
                    indexes[k] = i == csp.getContainersCount() ? i : i+1;
                } else {
                    numFinishedSps++;
                }
            }

            // if we have found numContainers and we have
            // added at least as many containers as there are storage pools we will exit the loop
            if ((scanList.size() == numContainers) &&
                (numContainerAssigns >= containersOfVolume.size())) {
                break;
            }
        }
        return scanList;
    }

    // get the list of containers of the volume on the storage pools of the file servers
    // from the appropriate Spvolcid cache.
    private List<ContainersOnStoragePool> getContainersOfVolumeOnFs(List<Long> fsIds) {

        List<ContainersOnStoragePool> containersOfVolume =
            new ArrayList<ContainersOnStoragePool>();

        // Unknown file servers are skipped. The scan metric grows by the number of storage pools
        // examined on each file server.
        for (long fsid : fsIds) {
            FileServer fs = topology.getFileServerFromId(fsid);
            if (fs == null) {
                continue;
            }

            List<ContainersOnStoragePool> containersOnInstance;
            // Fetch containers from the appropriate cache of SpVolCidScanner
            if (this.cntrType == ContainerType.MetaDataContainer) {
                containersOnInstance =
                        SpVolCidScanner.getInstance().
                                metaContainersOfVolumeOnFileServer(fs.getStoragePools(),
                                        volumeId);
            } else {
                containersOnInstance =
                        SpVolCidScanner.getInstance().
                                nonMetaContainersOfVolumeOnFileServer(fs.getStoragePools(),
                                    volumeId);
            }
            metrics.containerAssignScan.inc(fs.getStoragePools().size());

            containersOfVolume.addAll(containersOnInstance);
        }
        return containersOfVolume;
    }

    /*
     * Two instances in which this api is invoked.
     * 1. An elastic volume creation
     * 2. An existing volume loading request new containers from CLDB
     */
    public List<ContainerInfo> selectContainers(IpAddr nodeIp,
                                                long fsid,
                                                int numContainers,
                                                List<Long> excludeFsids) {
        List<ContainerInfo> cInfos = new ArrayList<>();
        // A null nodeIp, or one whose string form is empty, selects from the volume-wide rotation
        // instead of a specific node.
        String nodeIpToString = (nodeIp != null ? nodeIp.toString() : "");
        LOG.trace("{} [request to assign containers from cache] fs: {} volume: {} num_containers: {}",
                  getLogPrefix(), nodeIpToString, volumeName, numContainers);

        // if an IP address is not specified select containers on any file server.
        if (nodeIpToString.isEmpty()) {
            selectContainersOnAny(cInfos, numContainers);
        } else {
            selectContainersOnFs(nodeIp, fsid, cInfos, numContainers,
                    excludeFsids);
        }
        LOG.trace("{} assigned {} containers from cache...fs: {} volume: {}",
                getLogPrefix(), cInfos == null ? 0 : cInfos.size(), nodeIpToString, volumeName);
        return cInfos;
    }

    /**
     * The cache acts as a rotation. Each entry is taken from the head, and a usable one is put
     * back at the tail, so successive calls spread assigns across containers. The loop bound is
     * read once, so each entry is visited at most once per call.
     */
    private void selectContainersOnAny(List<ContainerInfo> cInfos,
                                       int numContainers) {
        int topoAvg = 0;
        // get the topoAvg to find the used disk percentage
        if (!volumeProperties.getLocalVolume()) {
            String volTopology = volumeProperties.getTopology().getTopologyRestricted();
            // Unlike getUsableContainersCount, a labelled volume here is measured against usage on
            // its label, not the whole topology.
            if (volumeProperties.hasLabelId()) {
                topoAvg = topology.getLabelUsedPercentage(volTopology, volumeProperties.getLabelId());
            } else {
                topoAvg = topology.getDiskUsedPercentage(volTopology);
            }
        }
        assignLock.lock();
        try {
            ContainersOnAnyFileServer cFs = this.allAssignContainers;

            LOG.trace("{} assign cache : select for unspecified fs, volume {} "
                    + "number of containers in assign cache {}",
                    getLogPrefix(),
                    volumeName,
                    cFs.getAssignCacheSize());

            int assignCacheSize = cFs.getAssignCacheSize();
            for (int i = 0; i < assignCacheSize; i++) {
                int cid = cFs.removeFirstElemFromAssignCache();
                ContainerInfo cInfo = containersMap.containerLookup(cid);

                if ((cInfo != null) && canCntrServeNewAssign(cid, topoAvg)){
                        cInfos.add(cInfo); // add to the result list
                        cFs.appendToAssignCache(cid);
                        if (cInfos.size() >= numContainers) {
                            break;
                        }
                } else {
                    // A container that fails the checks leaves the rotation but is kept in the
                    // unusable set, where a later audit can bring it back.
                    cFs.removeFromContainersList(cid);
                    // the container can't serve new assigns
                    this.allUnusableAssignContainers.add(cid);
                }
            }
            // audit the unusable containers only if we don't have enough usable
            if (cInfos.size() >= numContainers) {
                return;
            }
            Iterator<Integer> iterator = this.allUnusableAssignContainers.iterator();
            while(iterator.hasNext() && (cInfos.size() < numContainers)) {
                int cid = iterator.next();

                ContainerInfo cInfo = containersMap.containerLookup(cid);
                if ((cInfo != null) && canCntrServeNewAssign(cid, topoAvg)) {
                    iterator.remove();
                    this.allUnusableAssignContainers.remove(cid);
                    if(!this.allAssignContainers.containsContainer(cid)) {
                        this.allAssignContainers.addContainer(cid);
                        this.allAssignContainers.addToAssignCache(cid);
                    }
                    cInfos.add(cInfo);
                }
            }
        } finally {
            assignLock.unlock();
            // Enable trace setting to see which containers are returned
            if (LOG.isTraceEnabled()) {
                for (ContainerInfo cinfo: cInfos) {
                    LOG.trace("{} assign cache : select for unspecified fs, volume {} assigned container {}",
                            getLogPrefix(), volumeName, cinfo.getContainerId());
                }
            }
        }
    }

    private void selectContainersOnFs(IpAddr nodeIp,
                                              long fsid, List<ContainerInfo> cInfos,
                                              int numContainers,
                                              List<Long> excludeFsids) {

        List<Long> fsIds = null;
        if (fsid == 0) {
            fsIds = topology.getClusterNode(nodeIp);
        } else {
            // A non-zero fsid limits both the cache iterator and the scan to that single file
            // server.
            fsIds = new ArrayList<Long>(){{add(fsid);}};
        }

        assignLock.lock();
        try {
            InstancesOnNodes instNodes = instances.get(nodeIp);

            if (instNodes != null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("assign cache : select for node {} volume {} " +
                            "number of containers in assign cache {}",
                            nodeIp.toString(),
                            volumeName,
                            instNodes.getNumContainers());
                }

                // select containers from the List of Containers on the instance
                Iterator<Integer> iterator = fsid == 0? instNodes.iterator():
                                                        instNodes.iterator(fsIds);
                while (iterator.hasNext()) {
                    int cid = iterator.next();
                    ContainerInfo cinfo = lookupContainerAndCheckAssign(cid);
                    // Entries that are gone, too full or have a non-heartbeating master are
                    // evicted from the node's cache.
                    if (cinfo == null) {
                        // The container was not found or can't serve new assigns.
                        // remove from the assign cache and pick up the
                        // next one
                        iterator.remove();
                        continue;
                    }
                    long masterId = cinfo.getMServer().getServerId();

                    if (!fsIds.contains(masterId)) {
                        // Master has moved to another file server since we added
                        // the container to the assign cache.
                        iterator.remove();
                        continue;
                    }

                    // skip containers that have a replica on an excluded file server
                    if (matchInExcludeList(cinfo, excludeFsids)) {
                        LOG.debug("{} assign cache : select for fs {} volume {} "
                                + "skip cid {}, has replica in exclude-list",
                                getLogPrefix(),
                                nodeIp.toString(),
                                volumeName, cinfo.getContainerId());
                        continue;
                    }

                    instNodes.consume(iterator);
                    cInfos.add(cinfo);
                    if (cInfos.size() >= numContainers) {
                        break;
                    }
                }
                // The node entry is dropped once empty, but the access time below is still
                // recorded on the object already fetched.
                if (instNodes.isEmpty()) {
                    // no more containers of this volume in the cache for this node.
                    instances.remove(nodeIp);
                }
                // update the Assign Cache Inactivity time
                LOG.debug("{} Setting last access time for assign cache of volume {}",
                          getLogPrefix(), volumeName);
                instNodes.setLastAccessTime(System.currentTimeMillis());
            }
        } finally {
            assignLock.unlock();
        }

        // The scan runs after assignLock is released; it takes the lock itself for each container
        // it adds.
        if (cInfos.size() < numContainers) {
            // we ran out of containers on this file server. get more containers
            // for this volume.
            List<ContainerInfo> scanList = null;
            scanList = scanContainersForAssigns(fsIds, numContainers - cInfos.size());

            if (scanList == null || scanList.isEmpty()) {
                return;
            }
            LOG.trace("{} assign cache : scan containers for fs {} volume {} "
                    + "returned {} number of containers",
                    getLogPrefix(),
                    fsIds.get(0),
                    volumeName,
                    scanList.size());
            for (ContainerInfo ci : scanList) {
                // Scanned containers with a replica on an excluded server were already added to
                // the cache by the scan; they are just not returned.
                if (matchInExcludeList(ci, excludeFsids)) {
                    continue;
                }
                cInfos.add(ci);
                if (cInfos.size() >= numContainers) {
                    break;
                }
            }
        }
    }

    private boolean matchInExcludeList(ContainerInfo ci, List<Long> excludeFsids) {
        // A null or empty exclude list never excludes anything.
        if ((excludeFsids == null) || (excludeFsids.size() == 0)) {
            return false;
        }
        for (long e : excludeFsids) {
            if (nodeServingContainer(e, ci)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both the A-server and I-server lists are checked, so any replica on the file server is a
     * match.
     */
    private boolean nodeServingContainer(long fsId, ContainerInfo cInfo) {
        List<Server> servers = new ArrayList<>();
        servers.addAll(cInfo.getAServersList());
        servers.addAll(cInfo.getIServersList());
        for (Server s : servers) {
            if (s.getServerId() == fsId) {
                return true;
            }
        }
        return false;
    }

    private String getLogPrefix() {
        switch(cntrType) {
        case DataContainer:
            return "{DC}";
        case MetaDataContainer:
            return "{MC}";
        default:
            return "{InvalidContainerAssigner}";
        }
    }
}
