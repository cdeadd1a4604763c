/*
 * Runs a daemon thread that periodically moves container replicas between storage pools so their
 * disk usage evens out. Each pass is gated by a startup delay, a configured interval and a
 * cluster-wide move throttle. A pass clears the balancer context, rebuilds the load tracker's
 * fullness bins, then optionally refills pools waiting to be refilled, balances volumes, and moves
 * containers out of pools in fuller bins into pools in emptier ones. Candidates on a source pool
 * are filtered for movability and replica health, grouped by size and recent activity, and tried
 * inactive-and-big first. Each scheduled move is recorded in the move tracker, and the balancer
 * lock is held while a pool is worked on.
 */
package com.galvitor.fs.cldb.balancers;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ContainerAllocator;
import com.galvitor.fs.cldb.ContainerCmdsQueue;
import com.galvitor.fs.cldb.ContainerCommandsQueue;
import com.galvitor.fs.cldb.ContainerReplicasManager;
import com.galvitor.fs.cldb.ContainerUpdater;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.MutableContainerInfo;
import com.galvitor.fs.cldb.SpVolCidScanner;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerSizeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.ClusterStats;
import com.galvitor.fs.cldb.topology.DiskFullness;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.LoadTracker;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common.ContainerReplType;
import com.galvitor.fs.proto.Common.Server;
import com.galvitor.kvstore.KvStoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton worker thread; all its collaborators are fetched once from their own singletons in the
 * private constructor, so the balancer keeps no per-pass state beyond two timestamps.
 */
public class DiskBalancer extends Thread {
    public static final Logger LOG = LogManager.getLogger(DiskBalancer.class);
    /**
     * Separate named logger that only receives the periodic fullness-list dump written by
     * checkStoragePools.
     */
    private final Logger DBLOG = LogManager.getLogger("CLDBDiskBalancerLogger");
    /**
     * Per source pool cap on the out-transit percentage; once a pool's out-transit percentage
     * reaches 2 it is neither picked as a source nor given further moves in the current loop.
     */
    public final long confMaxOutTransitPercentage = 2;
    /**
     * Per source pool cap on containers already moving out; a pool with 2 or more outgoing
     * containers is skipped as a source.
     */
    public final long confMaxOutTransitContainers = 2;

    private ActiveContainersMap containersMap;
    private ActiveVolumeMap volumeMap;
    private Containers containers;
    private Table tableStore;
    private final Topology topology;
    private CLDBConfiguration conf;
    private final LoadTracker loadTracker;
    private final ContainerCommandsQueue cntrCmdsQueue;
    private final StoragePoolManager spManager;
    private final ContainerMoveTracker containerMoveTracker;
    private final BalancerContext balancerContext;
    /**
     * Lock obtained from BalancerLock and held while containers are picked and scheduled for one
     * source pool or one refill destination, so those steps do not interleave with other holders
     * of the same lock.
     */
    private ReentrantLock diskBalancerLock;
    /**
     * Time of the last average and below-average bin pass; it starts at 0, so the first eligible
     * check after startup always finds the frequency elapsed.
     */
    private long belowAvgBinsBalancingTime;

    /**
     * Time the fullness dump was last completed; starting at 0 makes the first pass print the
     * dump.
     */
    private long lastPrintedTime = 0;
    private DiskBalancer() {
        super("DBal");
        topology = Topology.getInstance();
        containersMap = ActiveContainersMap.getInstance();
        tableStore = Table.getInstance();
        containers = Containers.getInstance();
        conf = CLDBConfigurationHolder.getInstance();
        volumeMap = ActiveVolumeMap.getInstance();
        loadTracker = topology.getLoadTracker();
        cntrCmdsQueue = ContainerCmdsQueue.getInstance();
        spManager = StoragePoolManager.getInstance();
        containerMoveTracker = ContainerMoveTracker.getInstance();
        balancerContext = DiskBalancerContext.getInstance();
        diskBalancerLock = BalancerLock.getInstance();
    }

    private static DiskBalancer s_instance = null;

    /**
     * Lazily creates the single instance under the class lock and marks it daemon before it can be
     * started, so the thread never keeps the JVM alive; the caller still has to call start().
     */
    public static synchronized DiskBalancer getInstance() {
        if (s_instance == null) {
            s_instance = new DiskBalancer();
            s_instance.setDaemon(true);
        }
        return s_instance;
    }

    /**
     * Reports whether the container is currently recorded as moving by the move tracker.
     */
    public boolean balanceInProgess(int cid) {
        return containerMoveTracker.isInTransit(cid);
    }

    /**
     * Move priority classes; each id is both the index of a list built by classifyContainers and
     * the order lists are tried in, so inactive big containers (id 0) are tried first and MAX is
     * only the list count.
     */
    public enum ContainerListType {INACTIVE_BIG(0), INACTIVE_SMALL(1),ACTIVE_BIG(2),ACTIVE_SMALL(3),MAX(4);

        private final int id;
        ContainerListType(int id) {this.id = id;}

        public int id() { return id; }
    }

    @Override
    public void run() {
        // Seconds accumulated since the last full pass; it is also compared against the startup
        // delay, so the first pass after startup comes as soon as both thresholds are met.
        int sleepSec = 0;
        boolean waitingForStartup = true;
        while (true) {
            try {
                // The loop ticks once a minute; every configured interval is effectively rounded
                // up to a whole number of minutes.
                Thread.sleep(60*1000);
                sleepSec += 60;
                // Once the startup delay has passed this stays false, because the helper ANDs with
                // the previous value. Example: startup delay 300 s keeps waiting for ticks at 60
                // to 240 and stops at 300.
                waitingForStartup = shouldWaitForClusterStartup(waitingForStartup, sleepSec);
                if (waitingForStartup) {
                    continue;
                }
                // Active moves are checked on every tick after startup, even on ticks where no
                // balancing pass runs.
                containerMoveTracker.checkActiveMoves();
                // Example: interval 600 s and startup 300 s; ticks at 360 to 540 only check moves,
                // the tick at 600 resets the counter and runs a pass.
                if (sleepSec >= conf.cldbDiskBalancerSleepIntervalSec()) {
                    sleepSec = 0;
                }
                else {
                    continue;
                }
                // A nonzero result from setMaxActiveMoves, or the throttle already being hit,
                // skips the whole pass until the next interval.
                if (containerMoveTracker.setMaxActiveMoves() != 0 || reachedThrottlingLimit()) {
                    //Skip this run and try again on the next round
                    continue;
                }
                //clear the balancer context only if some balancing is enabled
                if(conf.isStoragePoolRefillUtilityEnabled() || conf.isVolumeBalancingEnabled() || conf.isDiskBalancerEnabled()) {
                    // The context and fullness lists are rebuilt only when a balancer will use
                    // them, so stale projected sizes from the previous pass are dropped before new
                    // decisions.
                    balancerContext.getFactory().clear();
                    loadTracker.populateFullnessLists();
                }
                if (conf.isStoragePoolRefillUtilityEnabled()) {
                    balanceNewStoragePools();
                }
                // Throttling is rechecked between stages because each stage may schedule moves
                // that use up the cluster-wide budget.
                if (reachedThrottlingLimit()) {
                    continue;
                }
                if (conf.isVolumeBalancingEnabled()) {
                    VolumeBalancer.getInstance().balanceVolumes();
                }
                // The disk balancer stage runs only if the throttle still has room and disk
                // balancing is enabled; refilling and volume balancing can run without it.
                if (reachedThrottlingLimit() || !conf.isDiskBalancerEnabled()) {
                    continue;
                }
                //Run checkStoragePools only if Disk Balancing is enabled
                checkStoragePools();
            }
            catch (KvStoreException e) {
                // A key-value store failure is treated as fatal for the whole CLDB, not just this
                // thread.
                CLDBServerHolder.getInstance().getCLDB().shutdown("KvStoreException: in DiskBalancerThread. Shutting down CLDB " + e.getLocalizedMessage(), e);
            }
            catch (OutOfMemoryError oom) {
                CLDBServerHolder.getInstance().handleOOM(oom);
            }
            catch (Throwable t) {
                // Any other error is logged and the loop keeps running on the next tick.
                LOG.error("DiskbalancerThread error", t);
            }
        }
    }

    /**
     * True only while still waiting and the accumulated seconds are below the configured startup
     * delay.
     */
    private boolean shouldWaitForClusterStartup(boolean waitingForStartup, int sleepSec) {
        return waitingForStartup && sleepSec < conf.cldbBalancerStartupIntervalSec();
    }

    /**
     * iterate from highest bin to lowest
     * @param endBin end bin (inclusive)
     * @param startBin start bin (inclusive)
     * @param threshold threshold used to select storage pools in each bin
     */
    private void moveContainersFromSp(int endBin, int startBin, int threshold) {
        // Destinations always range from bin 0 up to the bin just below the source, so a container
        // only ever moves to a strictly emptier bin.
        int LOWEST_BIN = 0;
        if (reachedThrottlingLimit()) {
            return;
        }
        // Walks bins from fullest to emptiest; callers pass a startBin of at least 1, so bin - 1
        // never goes below 0.
        for (int bin = endBin; bin >= startBin; bin--) {
            List<StoragePool> storagePools = loadTracker.getStoragePools(bin, threshold);
            // Within a bin, pools are tried in descending used percentage, so the fullest pool
            // sheds containers first.
            Collections.sort(storagePools, SpUsedPercentComparator.getInstance());
            for (StoragePool sp : storagePools) {
                // Leaves only the current bin; the outer loop still visits lower bins, but the
                // throttle check at the top of the next source call returns at once in
                // moveContainersFromSp? No, each further bin's pools each hit this break
                // immediately.
                if (reachedThrottlingLimit()) {
                    break;
                }
                moveContainersFromSp(sp, loadTracker.getDiskFullnessBin(LOWEST_BIN), loadTracker.getDiskFullnessBin(bin - 1));
            }
        }
    }

    /**
     *
     * @param srcSp storage pool to move containers from
     * @param minLevel containers cannot move to a SP less than this
     * @param maxLevel        : max bin where container can be moved to
     */
    private void moveContainersFromSp(StoragePool srcSp, DiskFullness minLevel, DiskFullness maxLevel) {
        // A pool with recent container deletions is skipped as a source, since its reported usage
        // may not yet reflect the freed space.
        if (srcSp.hadRecentContainerDeletes()) {
            LOG.debug("Ignoring SP {} as a source...Had recent container deletions", srcSp.getSpId());
            return;
        }

        LOG.debug("Trying to move containers out of SP {}", srcSp.getSpId());
        // The lock covers selection, classification and scheduling for this pool, and is released
        // in finally even when no container is movable.
        diskBalancerLock.lock();
        try {
            List<ContainerInfo> movableContainers = getMovableContainers(srcSp);
            if (movableContainers == null || movableContainers.isEmpty()) {
                LOG.debug("No movable containers are present on SP {}", srcSp.getSpId());
                return;
            }
            List<List<ContainerSizeInfo>> csListInfos = classifyContainers(movableContainers);

            int numMoved = 0;
            // Lists are taken in ContainerListType order and both loops stop as soon as the pool
            // reaches its out-transit cap or the cluster throttle, so a pool may give up only part
            // of its candidates per pass.
            for (int i = 0; i < ContainerListType.MAX.id() && !reachedContainerMoveLimit(srcSp); i++) {
                List<ContainerSizeInfo> clist = csListInfos.get(i);
                for (int j = 0; j < clist.size() && !reachedContainerMoveLimit(srcSp); j++) {
                    if (moveContainer(clist.get(j), srcSp, minLevel, maxLevel)) {
                        numMoved++;
                    }
                }
            }
            if (numMoved > 0) {
                LOG.info("Moved {} containers from sp {}", numMoved, srcSp.getSpId());
            }
        } finally {
            diskBalancerLock.unlock();
        }

    }

    /**
     * True once the pool's out-transit percentage reaches the cap or the cluster-wide move
     * throttle is hit.
     */
    private boolean reachedContainerMoveLimit(StoragePool sp) {
        return (sp.outTransitPercentage() >= confMaxOutTransitPercentage || reachedThrottlingLimit());
    }

    /**
     * Returns the candidates to move out of a pool, or null when the pool is blocked, already at
     * an out-transit cap, or has nothing eligible; each filter narrows the list from the previous
     * one.
     */
    private List<ContainerInfo> getMovableContainers(StoragePool srcSp) {
        //check if we are allowed to pick this SP as a source....
        FileServer fs = topology.getFileServerFromId(srcSp.getFileServerId());
        if (fs != null && fs.blocksMovesOut()) {
            LOG.debug("[SP blocked as a source] SP: {} fileserver {}", srcSp.getSpId(), Util.printIPAddresses(fs.getIPAddressList()));
            return null;
        }

        // Uses >=, so a pool already sending 2 containers is not picked.
        if (srcSp.getOutTransitContainersCount() >= confMaxOutTransitContainers) {
            LOG.debug("[No of out transit containers equals maximum value] sp: {} max allowed: {}", srcSp.getSpId(), confMaxOutTransitContainers);
            return null;
        }

        if (srcSp.outTransitPercentage() >= confMaxOutTransitPercentage) {
            LOG.debug("[Out transit %age equals maximum value]sp: {} max allowed: {}", srcSp.getSpId(), confMaxOutTransitPercentage);
            return null;
        }

        List<Integer> cidList = SpVolCidScanner.getInstance().getAllContainersOnStoragePool(srcSp.getSpId());
        if (cidList == null || cidList.size() == 0) {
            LOG.debug("No containers found on sp {}", srcSp.getSpId());
            return null;
        }
        List<ContainerInfo> allContainersOnSp = getContainersInfo(cidList);
        if (allContainersOnSp == null || allContainersOnSp.isEmpty()) {
            LOG.debug("Unable to obtain ContainerInfo for any of the containers on SP {}", srcSp.getSpId());
            return null;
        }
        List<ContainerInfo> movableContainers = getMovableContainers(allContainersOnSp);
        if (movableContainers == null || movableContainers.isEmpty()) {
            LOG.debug("No movable containers on SP {}...a few of them are probably being moved", srcSp.getSpId());
            return null;
        }
        List<ContainerInfo> cInfoList = getContainersWithEnoughValidReplicas(movableContainers);
        if (cInfoList == null || cInfoList.isEmpty()) {
            // Without containers that have enough valid replicas, a pool is only used as a source
            // when at least 90 percent full and sending nothing; for example a pool at 92 percent
            // with 0 outgoing containers falls through to the fallback.
            if (srcSp.getDiskUsedPercentage() < 90 || srcSp.getOutTransitContainersCount() > 0) {
                return null;
            }
            //SP is nearly full and has no outgoing moves.
            //We can try picking up the inactive ones
            cInfoList = getInActiveContainersOnSp(movableContainers, srcSp);

        }
        return cInfoList;
    }

    /**
     * Keeps containers whose volume is known and which the move tracker allows to move; containers
     * with no in-memory volume info are dropped silently.
     */
    private List<ContainerInfo> getMovableContainers(List<ContainerInfo> cInfoList) {
        List<ContainerInfo> returnList = new ArrayList<ContainerInfo>(cInfoList.size());
        for (ContainerInfo cInfo : cInfoList) {
            VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
            if (vm == null) {
                continue;
            }
            if (containerMoveTracker.canMoveContainer(cInfo, vm, null)) {
                returnList.add(cInfo);
            }
        }
        return returnList;
    }

    /**
     * Try to move the container out of the source SP to a SP
     * whose level lies between minLevel and maxLevel
     * @param csinfo size info of the container to move
     * @param srcSp storage pool to move the container from
     * @param minLevel containers cannot move to a SP less than this
     * @param maxLevel max bin where container can be moved to
     * @return true if the container move was scheduled
     */
    private boolean moveContainer(ContainerSizeInfo csinfo, StoragePool srcSp, DiskFullness minLevel,
                                  DiskFullness maxLevel) {
        // Size used for all accounting is the actual size minus chain-purged size, as computed by
        // getContainerSize.
        int cid = csinfo.getContainerId();
        int containerSize = getContainerSize(csinfo);
        // Containers no longer valid in the volume map are not moved.
        if (!volumeMap.isValidCid(cid)) {
            return false;
        }

        if (conf.preventVolumeSkewByDbal()) {
            // With skew prevention on, the negative size asks whether the pool would become
            // underweight for this container's volume after losing it; for example removing 500 MB
            // that drops the pool below its share rejects the move.
            if (balancerContext.isSpUnderWeight(cid, srcSp.getSpId(), -containerSize)) {
                LOG.debug("Moving cid {} of size {} out of SP {} wud cause SP to be underweight",
                        cid, containerSize, srcSp.getSpId());
                if (LOG.isTraceEnabled()) {
                    VolumeDistributionInfo distributionInfo = balancerContext.getVolDistributionInfo(cid);
                    if (distributionInfo != null) {
                        LOG.trace(distributionInfo.getDistributionInfo(srcSp.getSpId()));
                    }
                }
                return false;
            }
        }

        // The replica manager chooses a destination pool whose fullness lies between minLevel and
        // maxLevel; the returned array is read as destination first, then source.
        Server[] servers = ContainerReplicasManager.getInstance().moveContainer(cid,containerSize,
                srcSp.getSpId(), minLevel, maxLevel, null, null, balancerContext);
        // A null array or missing destination means no suitable destination was found and nothing
        // was scheduled.
        if (servers == null || servers[0] == null) {
            return false;
        }
        Server destServer = servers[0];
        Server srcServer = servers[1];
        logContainerMoveMsg(cid, containerSize, srcSp, destServer);
        // Registers the move so later calls to isInTransit, canMoveContainer and the throttle see
        // it.
        containerMoveTracker.setTransitState(cid, containerSize, srcSp.getSpId(), srcSp.getFileServerId(),
                destServer.getSpInfo().getSpId(), destServer.getServerId(), srcServer.getServerId());
        // Projected sizes are moved from source to destination in the balancer context so later
        // skew checks in the same pass account for this move.
        balancerContext.addContainerSize(cid, srcSp.getSpId(), -containerSize);
        StoragePool destSp = topology.getStoragePool(destServer.getChosenSp());
        // The destination pool may be absent from the topology, in which case only the source side
        // of the context is adjusted.
        if (destSp != null) {
            balancerContext.addContainerSize(cid, destSp.getSpId(), containerSize);
        }
        return true;
    }

    /**
     * Builds the log line only when info logging is on and the container is still found; if the
     * destination pool is unknown its raw id is printed instead.
     */
    private void logContainerMoveMsg(int cid, int containerSize, StoragePool srcSp, Server destServer) {
        if (LOG.isInfoEnabled()) {
            StoragePool destSp = topology.getStoragePool(destServer.getSpInfo().getSpId());
            ContainerInfo cInfo = containersMap.containerLookup(cid);
            if (cInfo != null) {
                StringBuilder sb = new StringBuilder("ClusterAvg " + ClusterStats.getInstance().getClusterUsedPercentage())
                        .append(" moving container of size " + containerSize + " MB")
                        .append(" from " + srcSp.printable(topology))
                        .append(" to ");
                if (destSp != null) {
                    sb.append(destSp.printable(topology));
                }
                else {
                    sb.append(destServer.getSpInfo().getSpId());
                }
                LOG.info(containers.printContainerInfoWithContext(cInfo, sb));
            }
        }
    }

    private void checkStoragePools() {
        // Balancing needs at least two active servers to have somewhere to move replicas.
        if (topology.getNumActiveServers() <= 1) {
            return;
        }

        // The dump start and end lines are printed only when the log frequency has elapsed, and
        // lastPrintedTime is reset only after the end line.
        if (diskBalancerLogFreqeuncyElapsed()) {
            DBLOG.info("... DiskBalancer dump start ...");
            loadTracker.printFullnessListsInfo(topology);
        }

        //Balance SPs in higher levels first
        moveContainersFromSp(loadTracker.getNumLevels() - 1, loadTracker.getAvgBinIndex() + 1,
                conf.cldbDiskBalancerThresholdPercentage());
        //Based on time elapsed, try balancing the average and below average levels
        if (canBalanceBelowAvgBins() && avgBinsBalancingFrequencyElapsed()) {
            LOG.info("Balancing SPs in the average and below-average bins");
            // The lower bound of 1 keeps bin 0 from being a source, since it has no lower bin to
            // move into.
            moveContainersFromSp(loadTracker.getAvgBinIndex(), 1, conf.getLowerBinsBalancingThreshold());
            // The timestamp is set after the round even if no container moved, so the next such
            // round waits the full frequency.
            belowAvgBinsBalancingTime = System.currentTimeMillis();
        }

        if (diskBalancerLogFreqeuncyElapsed()) {
            DBLOG.info("... DiskBalancer dump end ...");
            lastPrintedTime = System.currentTimeMillis();
        }
    }


    //pick up a new SP and move containers to this SP
    private void balanceNewStoragePools() {
        // Pools are processed round robin: each is taken from the head, and after a successful
        // move it goes back to the tail, so every pool receives one container per turn.
        List<StoragePool> workingSet = spManager.getSPsToBeRefilled();
        if (workingSet.isEmpty()) {
            LOG.debug("No SPs to be refilled. Returning !");
            return;
        }
        // The loop ends when every pool has failed a move or become ineligible, or when the
        // throttle is reached.
        while (!workingSet.isEmpty()) {
            //Stop refilling if throttling limit has been reached
            if (reachedThrottlingLimit()) {
                LOG.debug("Reached throttling limit. Aborting SP refill moves");
                return;
            }
            StoragePool destSp = workingSet.remove(0);
            LOG.debug("Attempting to fill StorgePool {}", destSp.getSpId());
            // The lock is taken per destination attempt, so other holders can run between refill
            // moves.
            diskBalancerLock.lock();
            try {
                // Short-circuit order matters: a move is only attempted on a pool that passes the
                // eligibility checks; a pool that fails either step is dropped from the working
                // set.
                if (canMoveContainersToSp(destSp) && moveContainerToSp(destSp) == 0) {
                    //successfully moved a container to the SP.
                    //Add it back to the working set
                    workingSet.add(destSp);
                }
            }finally {
                diskBalancerLock.unlock();
            }
        }
    }

    /**
     * Rejects a refill destination that is incompatible with the cluster's DARE setting, already
     * in its destination bin, on a file server that blocks incoming moves, or over its in-transit
     * limit.
     */
    private boolean canMoveContainersToSp(StoragePool destSp) {
        if (!topology.isSpDareCompatible(destSp)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Dare is enforced on cluster and SP not dare enabled {}", destSp.printable(topology));
            }
            return false;
        }

        // Reaching the destination bin is the normal end of refilling for a pool.
        if (loadTracker.isSpInDestinationBin(destSp)) {
            LOG.info("[Refilling Complete] {}", destSp.printable(topology));
            //SP is not added back to the working set
            return false;
        }
        FileServer fs = topology.getFileServerFromId(destSp.getFileServerId());
        if (fs != null && fs.blocksMovesIn()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(" Fileserver {} is blocked as destination for moves", Util.printIPAddresses(fs.getIPAddressList()));
            }
            return false;
        }
        int maxInTransitContainers = conf.getMaxInTransitContainersPerSp();
        // A limit of 0 or less disables this check; because the test is >, a pool with exactly the
        // limit still qualifies, for example limit 4 and 4 containers in transit.
        if (maxInTransitContainers > 0 && destSp.getInTransitContainersCount() > maxInTransitContainers) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[NumInTransitCntrs ({}) > MaxInTransitValue ({})",
                        destSp.getInTransitContainersCount(), maxInTransitContainers);
            }
            return false;
        }
        return true;
    }

    /**
     * move a container to this storage pool
     * @param destSp
     * @return 0 on success, -1 on failure
     */
    private int moveContainerToSp(StoragePool destSp) {
        return moveContainerToSp(destSp, loadTracker.getAvgBinIndex(),
                loadTracker.getNumLevels() - 1);
    }

    /**
     * move a container to this storage pool
     * @param destSp
     * @param lowestBin
     * @param highestBin
     * @return 0 on success, -1 on failure
     */
    private int moveContainerToSp(StoragePool destSp, int lowestBin, int highestBin) {
        LoadTracker tracker = topology.getLoadTracker();
        // Without initialized bins there is no source to choose from, so the refill attempt fails.
        if (tracker.isNotInitialized()) {
            LOG.error("StoragePool bins have not been initialized");
            return -1;
        }

        // Holds the tracker's monitor while scanning bins so the bin membership used here is not
        // changed by other users of the tracker during the scan.
        synchronized (tracker) {
            for (int level = highestBin; level >= lowestBin; level--) {
                // Stops at the first bin that yields a move, so at most one container is moved per
                // call.
                if (moveContainerFromBin(destSp, level) == 0) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Move a container to destSp from a SP in this bin, trying the fullest SPs first
     * @param destSp storage pool to move the container to
     * @param binIndex bin to pick the source SP from
     * @return 0 on success, -1 on failure
     */
    private int moveContainerFromBin(StoragePool destSp, int binIndex) {
        LOG.debug("Attempting to move containers from Level {}", Integer.valueOf(binIndex));
        // A threshold of 0 is passed here, unlike the threshold used by checkStoragePools.
        List<StoragePool> storagePools = loadTracker.getStoragePools(binIndex, 0);
        Collections.sort(storagePools, SpUsedPercentComparator.getInstance());
        for (StoragePool srcSp: storagePools) {
            if (!canMoveAContainerFromSp(srcSp)) {
                continue;
            }
            if (moveAContainerFromSp(srcSp, destSp, binIndex) == 0) {
                // After a successful move the source pool is requeued so the tracker can place it
                // according to its new state.
                loadTracker.requeueStoragePool(srcSp);
                return 0;
            }
        }
        LOG.debug("Could not move containers from Level {}", Integer.valueOf(binIndex));
        return -1;
    }

    /**
     * A source must be on a known, active file server with valid heartbeats for both server and
     * pool, have a Server object, not block outgoing moves, and be under both out-transit caps.
     */
    private boolean canMoveAContainerFromSp(StoragePool srcSp) {
        LOG.debug("Attempting to move containers from SP {}", srcSp.getFormattedString(topology));
        FileServer srcFs = topology.getFileServerFromId(srcSp.getFileServerId());

        if (srcFs == null) {
            LOG.debug("Skipping SP: Null Source FS");
            return false;
        }

        if (!srcFs.isActive() || srcFs.lastHeartBeatInvalid()) {
            LOG.debug("Skipping SP: FS is either InActive or Last Invalid Heartbeat");
            return false;
        }

        if (srcSp.lastHeartBeatInvalid()) {
            LOG.debug("Skipping SP: Last Invalid SP Heartbeat");
            return false;
        }

        Server server = srcFs.getServer();
        if (server == null) {
            LOG.debug("Skipping SP: Could not obtainer Server object for FS");
            return false;
        }

        if (srcFs.blocksMovesOut()) {
            LOG.debug("Skipping SP: Container moves blocked on the SP");
            return false;
        }

        if (srcSp.getOutTransitContainersCount() >= confMaxOutTransitContainers) {
            LOG.debug("Skipping SP: NumOutTransitContainers ({}) > MaxOutTransitContainers ({})",
                    srcSp.getOutTransitContainersCount(), confMaxOutTransitContainers);
            return false;
        }

        if (srcSp.outTransitPercentage() >= confMaxOutTransitPercentage) {
            LOG.debug("Skipping SP: OutTransit % ({}) > MaxOutTransit % ({})",
                    srcSp.outTransitPercentage(), confMaxOutTransitPercentage);
            return false;
        }

        return true;
    }

    /**
     * Moves at most one container from srcSp into destSp and returns 0 once one is scheduled, or
     * -1 when the pool has no eligible container.
     */
    private int moveAContainerFromSp(StoragePool srcSp, StoragePool destSp, int srcSpLevel) {
        List<Integer> cidList = SpVolCidScanner.getInstance().getAllContainersOnStoragePool(srcSp.getSpId());
        if (cidList == null || cidList.isEmpty()) {
            LOG.debug("Skipping {} No containers are present on the SP", srcSp.getFormattedString(topology));
            return -1;
        }
        List<ContainerInfo> allContainers = getContainersInfo(cidList);
        if (allContainers == null || allContainers.isEmpty()) {
            return -1;
        }
        List<ContainerInfo> movableContainers = getMovableContainers(allContainers);
        if (movableContainers == null || movableContainers.isEmpty()) {
            return -1;
        }
        List<ContainerInfo> cInfoList = getContainersWithEnoughValidReplicas(movableContainers);
        if (cInfoList == null || cInfoList.isEmpty()) {
            return -1;
        }

        List<List<ContainerSizeInfo>> csListInfos = classifyContainers(cInfoList);
        for (int i = 0; i< ContainerListType.MAX.id(); i++) {
            List<ContainerSizeInfo> clist = csListInfos.get(i);
            for (ContainerSizeInfo csinfo: clist) {
                int cid = csinfo.getContainerId();
                int containerSize = getContainerSize(csinfo);

                // The destination file server is looked up for every candidate; if it has
                // disappeared the whole attempt fails.
                FileServer destFs = topology.getFileServerFromId(destSp.getFileServerId());
                if (destFs == null) {
                    return -1;
                }
                //Check to ensure that this move does not take the destSp
                //level above srcSp level
                int destSpUsedPercentage = destSp.computeUsedPercentage(containerSize);
                int newLevel = loadTracker.getFullness(destSpUsedPercentage).id();
                if (newLevel >= srcSpLevel) {
                    LOG.debug("Skipping cid {}: Move will cause destSp to move to srcSp Level", cid);
                    continue;
                }
                Server[] servers = moveContainer(cid, destFs, destSp.getSpId());
                if (servers != null && servers[0] != null) {
                    // In-transit counts on the destination pool and server are raised so
                    // canMoveContainersToSp sees the pending move.
                    destSp.addInTransitContainer(cid, containerSize);
                    destFs.addInTransitContainer(cid, containerSize);
                    // For this path the array is resync source first and new replica second, the
                    // reverse of the order used by the replica manager path.
                    Server destServer = servers[1];
                    Server resyncSrcServer = servers[0];
                    logContainerMoveMessage(cid, containerSize, srcSp, destSp);
                    containerMoveTracker.setTransitState(cid, containerSize, srcSp.getSpId(), srcSp.getFileServerId(),
                            destServer.getSpInfo().getSpId(), destServer.getServerId(), resyncSrcServer.getServerId());
                    return 0;
                }
            }
        }

        return -1;
    }

    private void logContainerMoveMessage(int cid, int containerSize, StoragePool srcSp, StoragePool destSp) {
        if (LOG.isInfoEnabled()) {
            ContainerInfo cInfo = containersMap.containerLookup(cid);
            if (cInfo != null) {
                StringBuilder sb = new StringBuilder("Moving container of size " + containerSize + " MB")
                        .append(" from " + srcSp.printable(topology))
                        .append(" to " + destSp.printable(topology));
                LOG.info(containers.printContainerInfoWithContext(cInfo,sb));
            }
        }
    }

    /**
     * Returns four lists indexed by ContainerListType id; containers without size info or with an
     * effective size of 0 are left out.
     */
    private List<List<ContainerSizeInfo>> classifyContainers(List<ContainerInfo> cInfoList) {
        List<List<ContainerSizeInfo>> csListInfos = new ArrayList<List<ContainerSizeInfo>>(ContainerListType.MAX.id());
        for (int i = 0; i< ContainerListType.MAX.id(); i++) {
            csListInfos.add(new ArrayList<ContainerSizeInfo>());
        }
        // One timestamp is used for the whole batch so every container is judged against the same
        // moment.
        long curTime = System.currentTimeMillis();
        for (ContainerInfo cInfo : cInfoList) {

            ContainerSizeInfo csInfo = getContainerUsageInfo(cInfo.getContainerId());
            if (csInfo == null) {
                LOG.debug("cannot move container {}...missing container size info", cInfo.getContainerId());
                continue;
            }
            if (getContainerSize(csInfo) == 0) {
                continue;
            }
            csListInfos.get(getContainerType(csInfo, curTime)).add(csInfo);
        }

        for (List<ContainerSizeInfo> cList : csListInfos) {
            // Shuffling inside each class spreads choices so repeated passes do not keep trying
            // the same containers first.
            Collections.shuffle(cList);
        }
        return csListInfos;
    }

    /**
     * Returns the resync source and the new replica, or null if the container must not move now;
     * every exit after lockContainer goes through the finally unlock.
     */
    private Server[] moveContainer(int cid, FileServer destFs, String destSpId) {
        /*
         * 1) map container to cid
         * 2) check if this is a writable container
         * 3) Find out whether the container has enough copies in the active list
         * 4) Check if the source and destination are in the same topology if containers is restricted to a topology
         * 5) check if the existing container is a master or a replica
         * 6) check if the source contains is currently in resync.
         * 7) Send a replace to move the active copy to the new server
         * 8) Send the command
         * 9) Update the container info / master if we moving the master container
         */

        if (ActiveContainersMap.isKvStoreContainer(cid)) {
            return null;
        }
        if (!Containers.isRWContainer(cid)) {
            return null;
        }
        LOG.debug("Attempting to move container {} to SP {}", Integer.valueOf(cid), destSpId);
        containersMap.lockContainer(cid);
        try {
            ContainerInfo cInfo = containersMap.containerLookup(cid);
            if (cInfo == null) {
                LOG.debug("Skipping cid {}: cInfo is NULL", cid);
                return null;
            }
            if (cInfo.getAServersCount() == 0) {
                LOG.debug("Skipping cid {}: Active Server count is Zero", cid);
                return null;
            }

            // All active replicas must be in sync before the move is carried out
            int validActiveReplicas = 0;
            // A replica is valid only if it is not resyncing and is at the container's latest
            // epoch.
            for (Server activeReplica : cInfo.getAServersList()) {
                if (!activeReplica.getResync() && activeReplica.getEpoch() == cInfo.getLatestEpoch()) {
                    validActiveReplicas++;
                }
            }
            // Any active replica that is not valid blocks the move; for example 3 active replicas
            // with 2 valid gives 2 < 3 and the container is skipped.
            if (validActiveReplicas < cInfo.getAServersCount()) {
                LOG.debug("Skipping cid {}: Resync in progress", cid);
                return null;
            }
            if (cInfo.getMServer() == null) {
                LOG.debug("Skipping cid {}: Missing Master", cid);
                return null;
            }

            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
            if (volInfo == null) {
                LOG.debug("Skipping cid {}: Missing VolumeInfoInMemory", cid);
                return null;
            }
            VolumeProperties volProp = volInfo.getVolumeProperties();
            if (volProp.getLocalVolume()) {
                LOG.debug("Skipping cid {}: Cid belongs to a local volume", cid);
                return null;
            }
            //Skip containers with more valid replicas than the replication factor
            int numReplica = volumeMap.getNumReplForContainer(cInfo, volProp);
            // With more valid replicas than the replication factor the container is skipped here.
            if (validActiveReplicas > numReplica) {
                LOG.debug("Skipping cid {}: Valid replicas greater than repl factor", cid);
                return null;
            }
            //Check for topology
            if (!topology.isServerPartOfTopology(destFs, volProp.getTopology().getTopologyRestricted())) {
                LOG.debug("Skipping cid {}: Cid belong to a different topology", cid);
                return null;
            }
            Server resyncSrcServer = null;
            // For STAR replication the master is the resync source; otherwise the last server in
            // the active list is used.
            if (cInfo.getType() == ContainerReplType.STAR) {
                resyncSrcServer = cInfo.getMServer();
            }
            else {
                resyncSrcServer = cInfo.getAServers(cInfo.getAServersCount() - 1);
            }
            FileServer resyncSrcFs = topology.getFileServerFromId(resyncSrcServer.getServerId());
            if (resyncSrcFs == null) {
                LOG.debug("Skipping cid {}: Resync FileSever is null", cid);
                return null;
            }
            if (!resyncSrcFs.isActive()) {
                LOG.debug("Skipping cid {}: Resync FileSever is not active", cid);
                return null;
            }
            // Reserves a resync slot on the source server; when the server reports no capacity the
            // container is skipped.
            if (!resyncSrcFs.addContainerAsResyncSource(cid)) {
                LOG.debug("Skipping cid {}: Resync souce cannot handle more resyncs", cid);
                return null; //can't add any more containers
            }
            return scheduleContainerMove(cInfo, volInfo, destFs.getServer(), destSpId, resyncSrcServer, resyncSrcFs);
        } finally {
            containersMap.unlockContainer(cid);
        }
    }

    /**
     * Resets any queued work units for this container on the destination server's pools, creates
     * the new replica in resync state, then commits the updated container info with the old one
     * for comparison and queues the work.
     */
    private Server[] scheduleContainerMove(ContainerInfo cInfo, VolumeInfoInMemory volInfo, Server destServer,
                                           String destSpId, Server resyncSrcServer, FileServer resyncSrcFs) {
        FileServer destFs = topology.getFileServerFromId(destServer.getServerId());
        cntrCmdsQueue.resetFileServerContainerWorkUnits(destFs.getStoragePools(), cInfo.getContainerId());
        ContainerInfo newCInfo = ContainerAllocator.getInstance().createReplicas(cInfo, containers.setResyncState(destServer, destSpId),
                                    volInfo.getFSVolumeProperties(),
                                    volInfo.getVolumeProperties());
        // If replica creation fails, the resync-source reservation made by the caller is released
        // before returning null.
        if (newCInfo == null) {
            resyncSrcFs.clearOutTransitContainerInfo(cInfo.getContainerId());
            return null;
        }
        ContainerUpdater.getInstance().updateContainerInfoAndQueueWorkUnits(new MutableContainerInfo(newCInfo, cInfo));
        // The new replica is taken as the last entry in the updated active server list.
        return new Server[]{resyncSrcServer, newCInfo.getAServers(newCInfo.getAServersCount() - 1)};
    }

    private boolean reachedThrottlingLimit() {
        return containerMoveTracker.reachedThrottlingLimit();
    }

    /**
     *
     * @return true if the balancer log must be printed
     */
    private boolean diskBalancerLogFreqeuncyElapsed() {
        // Uses >=, so a frequency of 0 prints the dump on every pass.
        return (System.currentTimeMillis() - lastPrintedTime) >= conf.getLoadTrackerInfoLogFrequency();
    }

    private boolean avgBinsBalancingFrequencyElapsed() {
        // Uses a strict >, so the round runs only once more than the configured frequency has
        // passed.
        return System.currentTimeMillis() - belowAvgBinsBalancingTime > conf.belowAvgBinsBalancingFrequency();
    }

    //Check to ensure that there is sufficient bandwidth across the cluster
    //for avg and below average SPs to be balanced
    private boolean canBalanceBelowAvgBins() {
        // Example: with a maximum of 10 active moves, below-average bins are balanced only while
        // fewer than 5 moves are active.
        return containerMoveTracker.getNumActiveMoves() <
            containerMoveTracker.getMaxActiveMoves() * 0.5;
    }

    private void dumpList(List<ContainerSizeInfo> clist) {
        if (!LOG.isDebugEnabled()) {
            return;
        }
        for (ContainerSizeInfo csinfo : clist) {
            LOG.debug("cid: {} size: {} MB lastModified: {}",
                    csinfo.getContainerId(), getContainerSize(csinfo),
                    new Date(csinfo.getMtime()).toString());
        }

    }

    /**
     * Returns the size info from the containers map, or null when absent, which makes
     * classifyContainers skip the container.
     */
    private ContainerSizeInfo getContainerUsageInfo(int cid) {
        ContainerSizeInfo csinfo = containersMap.containerSizeInfoLookup(cid);
        if (csinfo == null) {
            LOG.debug("containerSizeInfo not found for container {}", Integer.valueOf(cid));
            return null;
        }
        return csinfo;
    }

    /**
     * Orders pools by disk used percentage, highest first; for example 90 and 70 gives -1, so the
     * 90 percent pool sorts ahead.
     */
    private static class SpUsedPercentComparator implements Comparator<StoragePool> {
        private static final Comparator<StoragePool> INSTANCE = new SpUsedPercentComparator();
        static Comparator<StoragePool> getInstance() { return INSTANCE; }
        @Override
        public int compare(StoragePool sp1, StoragePool sp2) {
            int sp1Used = sp1.getDiskUsedPercentage();
            int sp2Used = sp2.getDiskUsedPercentage();
            if (sp1Used == sp2Used) {
                return 0;
            }
            return (sp1Used > sp2Used) ? -1 : 1;
        }
    }

    /**
     * Resolves container ids to their info, dropping ids with no info or no in-memory volume info;
     * the order of the input list is kept.
     */
    private List<ContainerInfo> getContainersInfo(List<Integer> cidList) {
        List<ContainerInfo> cInfoList = new ArrayList<ContainerInfo>(cidList.size());
        for (Integer cid: cidList) {
            ContainerInfo cInfo = containersMap.containerLookup(cid);
            if (cInfo == null) {
                continue;
            }
            VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
            if (vm == null) {
                continue;
            }
            cInfoList.add(cInfo);
        }
        return cInfoList;
    }

    /**
     * Keeps containers whose volume reports that enough active replicas are present.
     */
    private List<ContainerInfo> getContainersWithEnoughValidReplicas(List<ContainerInfo> cInfoList) {
        List<ContainerInfo> returnList = new ArrayList<>(cInfoList.size());
        for (ContainerInfo cInfo : cInfoList) {
            VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
            if (vm == null) {
                continue;
            }
            if (vm.enoughActiveReplicasPresent(cInfo)) {
                returnList.add(cInfo);
            }
        }
        return returnList;
    }

    //Get containers whose replica on this SP is in the inactive list
    private List<ContainerInfo> getInActiveContainersOnSp(List<ContainerInfo> cInfoList, StoragePool sp) {
        List<ContainerInfo> returnList = new ArrayList<>(cInfoList.size());
        for (ContainerInfo cInfo : cInfoList) {
            VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
            if (vm == null) {
                continue;
            }
            if (isStoragePoolReplicaInActive(cInfo, sp)) {
                returnList.add(cInfo);
            }
        }
        return returnList;
    }

    private boolean isStoragePoolReplicaInActive(ContainerInfo cinfo, StoragePool sp) {
        boolean found = false;
        // Compares pool ids of the inactive replicas and stops at the first match.
        for (int i = 0; i < cinfo.getIServersCount() && !found; i++) {
            String spid = cinfo.getIServers(i).getSpInfo().getSpId();
            if (spid.equals(sp.getSpId())) {
                found = true;
            }
        }
        return found;
    }


    public int getContainerType(ContainerSizeInfo csinfo, long curTime) {
        boolean recentlyActive = wasContainerRecentlyModified(csinfo, curTime);
        int sizeMB = getContainerSize(csinfo);
        // A container is big at three quarters of the configured container size or more; with
        // 32768 MB configured the cutoff is 3 * 32768 / 4 = 24576 MB, so a 25000 MB container is
        // big.
        boolean bigContainer = (sizeMB >= (3 * CLDBConfigurationHolder.getInstance().cldbContainerSizeMB() / 4)) ? true : false;

        if (recentlyActive) {
            if (bigContainer) {
                return ContainerListType.ACTIVE_BIG.id();
            }
            else {
                return ContainerListType.ACTIVE_SMALL.id();
            }
        }
        else {
            if (bigContainer) {
                return ContainerListType.INACTIVE_BIG.id();
            }
            else {
                return ContainerListType.INACTIVE_SMALL.id();
            }
        }
    }

    /**
     * Containers without an mtime count as inactive; otherwise the configured seconds are turned
     * into milliseconds. Example: a 3600 s setting and a change 600 s ago gives 600000 < 3600000,
     * so the container is active.
     */
    private static boolean wasContainerRecentlyModified(ContainerSizeInfo csinfo, long curTime) {
        if (!csinfo.hasMtime()) {
            return false;
        }
        return (curTime - csinfo.getMtime()) < CLDBConfigurationHolder.getInstance().cldbRoleBalancerSkipContainerActiveSec() * 1000 ;
    }

    /**
     * Effective size in MB is the actual size minus the chain-purged size; a result of 0 excludes
     * the container from moves.
     */
    private int getContainerSize(ContainerSizeInfo sizeInfo) {
        return Util.getContainerActualSize(sizeInfo) - sizeInfo.getChainPurgedSizeMB();
    }
}
