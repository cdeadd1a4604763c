/*
 * Builds and hands out the executor pools that CLDB uses for RPC handling and background work,
 * behind a lazily created singleton. initThreadPools must run before any getter or getThreadPool,
 * since every pool field stays null until then. With growing pools disabled it makes plain JDK
 * executors; otherwise it builds GrowingThreadPool instances from staged growth tables and
 * registers them with a health monitor. getThreadPool routes each incoming RPC by program and
 * procedure id to a pool, and sends it to fcThreadPool instead when the chosen growing pool
 * reports it cannot take more work. Active container reports pass through an admission queue kept
 * in NodesListSet.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.SocketAddr;
import com.galvitor.baseutils.threadpool.GrowingThreadPool;
import com.galvitor.baseutils.threadpool.HealthCheckMonitor;
import com.galvitor.baseutils.threadpool.ThreadPoolGrowth;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CLDBThreadPools {
    private static final Logger LOG = LogManager.getLogger(CLDBThreadPools.class);
    /**
     * Configuration and metrics are taken from their holders when the singleton is constructed, so
     * both holders must be ready before the first getInstance call.
     */
    private CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private CLDBMetrics metrics = CLDBMetricsHolder.getInstance();

    /**
     * Set up only by initThreadPools; in the non-growing setup dataMgmtPool is this same executor.
     */
    private ExecutorService cntrCreatePool;
    private ExecutorService dataMgmtPool;
    /*
     * Since scheduled volume snapshot puts load on CLDB
     * Create snapshot asynchronously, this pool is used for rpc replies
     */
    private ExecutorService scheduledSnapshotPool;
    /*
     * This threadpool is used to asynchronously delete
     * volumes/containers/snapshots
     */
    private ExecutorService cleanupPool;
    private ScheduledExecutorService snapshotRestorePool;

    private ExecutorService fixedThreadPool;
    private ExecutorService rpcHandlersThreadPool;
    private ExecutorService fcrThreadPool;
    private ExecutorService cldbVolThreadPool;
    private ExecutorService hbThreadPool;
    private ExecutorService priorityHBThreadPool;
    private ExecutorService acrThreadPool;
    private ExecutorService fcThreadPool;
    private ExecutorService cAdminThreadPool;

    /**
     * Created only in the growing-pool branch of initThreadPools, so it stays null when growing
     * pools are disabled.
     */
    private NodesListSet acrReqNodesList;
    /**
     * Set once modifyRpcHandlersThreadPoolGrowthRate has replaced the RPC growth table, so that
     * method acts only the first time it is called.
     */
    private boolean adjustedGrowthRate;
    /**
     * Kept so that modifyRpcHandlersThreadPoolGrowthRate can rebuild the RPC growth table from the
     * same base count used at startup.
     */
    private int numWorkerThreads;

    private static CLDBThreadPools s_instance;
    /**
     * Synchronized so that concurrent first callers share one instance rather than each building
     * their own.
     */
    public static synchronized CLDBThreadPools getInstance() {
        if (s_instance == null) {
            s_instance = new CLDBThreadPools();
        }
        return s_instance;
    }

    public void initThreadPools(int numWorkerThreads, HealthCheckMonitor healthMonitor) {
        this.numWorkerThreads = numWorkerThreads;
        LOG.info("Initializing cleanup pool with {} threads", conf.getNumCleanupPoolThreads());
        cleanupPool = Executors.newFixedThreadPool(conf.getNumCleanupPoolThreads());
        LOG.info("Initializing snapshot restore pool with {} threads", conf.getNumSnapshotRestorePoolThreads());
        snapshotRestorePool = Executors.newScheduledThreadPool(conf.getNumSnapshotRestorePoolThreads());
        setScheduledSnapshotPool(Executors.newFixedThreadPool(1));
        // With a SynchronousQueue, zero core threads and an unbounded maximum, each submitted task
        // is handed to an idle thread or gets a new one, and idle threads end after 240 seconds.
        cntrCreatePool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 240, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
        // Use fcThreadPool for reject call threads
        fcThreadPool = new ThreadPoolExecutor(2, 2,
                240, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new CLDBServer.RejectCallThreadFactory());

        // Disabled path: cached and fixed JDK pools with no capacity checks, so getThreadPool
        // never diverts their requests.
        if (!conf.growingThreadPoolEnabled()) {
            fcrThreadPool = Executors.newCachedThreadPool();
            rpcHandlersThreadPool = Executors.newCachedThreadPool();
            // We will keep cldbVolThreadPool and rpcHandlersThreadPool
            // same. Note that cldbVol may take long time for processing
            // and that will affect other client callbacks like lookup and
            // heartbeat. Ideally it should either be single threaded or
            // thread pool should feedback correctly whether it can take
            // more requests or not.
            cldbVolThreadPool = rpcHandlersThreadPool;
            // Despite its name this pool serves container lookups, as routed in
            // getThreadPoolInternal, and here it is sized to the worker count.
            fixedThreadPool = Executors.newFixedThreadPool(numWorkerThreads);
            hbThreadPool = Executors.newFixedThreadPool(numWorkerThreads);
            priorityHBThreadPool = Executors.newFixedThreadPool(conf.CLDB_MAX_PRIORITY_HB_THREADS);
            cAdminThreadPool = Executors.newFixedThreadPool(conf.CLDB_MAX_C_ADMIN_THREADS);
            acrThreadPool = Executors.newFixedThreadPool(conf.CLDB_MAX_ACR_THREADS);
            // Data management work shares the unbounded container-create executor in this setup.
            dataMgmtPool = cntrCreatePool;
        } else {
            // Every pool registered below must be a GrowingThreadPool, because the health-monitor
            // calls cast each one.
            initRpcThreadPool(numWorkerThreads);
            initLookupAndCldbThreadPool();
            initFCRThreadPool();
            initHeartbeatThreadPool();
            initPriorityHeartbeatThreadPool();
            initCadminThreadPool();
            dataMgmtPool = initDataMgmtPool();
            initActiveContainerReportThreadPool();
            acrReqNodesList = new NodesListSet();
            /* Add metrics collection for thread pool health */
            healthMonitor.monitorHealth((GrowingThreadPool) rpcHandlersThreadPool);
            // In this branch cldbVolThreadPool is its own pool, built in
            // initLookupAndCldbThreadPool, not an alias of the RPC pool.
            healthMonitor.monitorHealth((GrowingThreadPool) cldbVolThreadPool);
            healthMonitor.monitorHealth((GrowingThreadPool) fixedThreadPool);
            healthMonitor.monitorHealth((GrowingThreadPool) hbThreadPool);
            healthMonitor.monitorHealth((GrowingThreadPool) priorityHBThreadPool);
            healthMonitor.monitorHealth((GrowingThreadPool) cAdminThreadPool);
            healthMonitor.monitorHealth((GrowingThreadPool) acrThreadPool);
            healthMonitor.monitorHealth((GrowingThreadPool) dataMgmtPool);
            healthMonitor.monitorHealth((GrowingThreadPool) fcrThreadPool);
            // The monitor is started only after all nine pools are registered.
            healthMonitor.start();
        }
    }

    /**
     * Stage first arguments step up by the worker count, then by doubled increments; the fifth
     * argument is always half the third. With 8 workers the first arguments are 8, 16, 24, 32, 40,
     * 56 and the third arguments 8, 8, 8, 8, 16, 32, before the closing Integer.MAX_VALUE stage.
     */
    private void initRpcThreadPool(int numWorkerThreads) {
        ThreadPoolGrowth[] tpGrowth = new ThreadPoolGrowth[7];
        int threadCount = numWorkerThreads;
        int threadCountIncr = numWorkerThreads;
        tpGrowth[0] = new ThreadPoolGrowth(threadCount, 100,
                threadCountIncr, Util.MIN, threadCountIncr/2);
        threadCount += threadCountIncr;
        tpGrowth[1] = new ThreadPoolGrowth(threadCount, 300,
                threadCountIncr, Util.MIN, threadCountIncr/2);
        threadCount += threadCountIncr;
        tpGrowth[2] = new ThreadPoolGrowth(threadCount, 600,
                threadCountIncr, 2 * Util.MIN, threadCountIncr/2);
        threadCount += threadCountIncr;
        tpGrowth[3] = new ThreadPoolGrowth(threadCount, Util.SEC,
                threadCountIncr, 5 * Util.MIN, threadCountIncr/2);
        threadCount += threadCountIncr;
        threadCountIncr *= 2;
        tpGrowth[4] = new ThreadPoolGrowth(threadCount, 2 * Util.SEC,
                threadCountIncr, 5 * Util.MIN, threadCountIncr/2);
        threadCount += threadCountIncr;
        threadCountIncr *= 2;
        tpGrowth[5] = new ThreadPoolGrowth(threadCount, 4 * Util.SEC,
                threadCountIncr, 5 * Util.MIN, threadCountIncr / 2);
        // This should not be used only - this is just to prevent dimensioning issues
        // If we ever get here, we need to assess what to do with the 'rate' params
        tpGrowth[6] = new ThreadPoolGrowth(Integer.MAX_VALUE, 100, 0, 100, 0);
        // The pool starts with numWorkerThreads threads and is capped by CLDB_MAX_RPC_THREADS
        // whatever the growth table allows.
        GrowingThreadPool tp = new GrowingThreadPool("RPC", numWorkerThreads, tpGrowth);
        tp.setMaxPoolSize(conf.CLDB_MAX_RPC_THREADS);
        rpcHandlersThreadPool = tp;
    }

    private void initFCRThreadPool() {
        ThreadPoolGrowth[] tpGrowth = new ThreadPoolGrowth[2];
        /*
         * Handles the fileserver cid map / volume / snapshot list calls.
         * Starts with 3 threads and is capped at 3.
         */
        tpGrowth[0] = new ThreadPoolGrowth(1, 10, 1, 5 * Util.MIN, 1);
        // Each growth table ends with an Integer.MAX_VALUE first argument and zero third and fifth
        // arguments, the same closing entry used in every table here.
        tpGrowth[1] = new ThreadPoolGrowth(Integer.MAX_VALUE, 100, 0, 100, 0);
        GrowingThreadPool tp = new GrowingThreadPool("FCR", 3, tpGrowth);
        tp.setMaxPoolSize(3);
        fcrThreadPool = tp;
    }

    /**
     * The one growth array is given to both the single-thread CLDB volume pool and the
     * eight-thread Lookup pool; only the Lookup pool gets a size cap here, and it becomes
     * fixedThreadPool.
     */
    private void initLookupAndCldbThreadPool() {
        ThreadPoolGrowth[] tpGrowth = new ThreadPoolGrowth[2];
        // We can start only with 1 thread
        tpGrowth[0] = new ThreadPoolGrowth(1, 100, 1, 5 * Util.MIN, 1);
        tpGrowth[1] = new ThreadPoolGrowth(Integer.MAX_VALUE, 100, 0, 100, 0);
        cldbVolThreadPool = new GrowingThreadPool("CLDB", 1, tpGrowth);
        GrowingThreadPool tp = new GrowingThreadPool("Lookup", 8, tpGrowth);
        tp.setMaxPoolSize(conf.CLDB_MAX_LOOKUP_THREADS);
        fixedThreadPool = tp;
    }

    private void initHeartbeatThreadPool() {
        ThreadPoolGrowth[] tpGrowth = new ThreadPoolGrowth[3];
        // We can start only with 1 thread
        tpGrowth[0] = new ThreadPoolGrowth(1, 100, 1, 5 * Util.MIN, 1);
        // A second stage lets the heartbeat pool step by 2 until the first argument reaches 12;
        // the pool itself starts at 6 threads.
        tpGrowth[1] = new ThreadPoolGrowth(12, 100, 2, 5 * Util.MIN, 1);
        tpGrowth[2] = new ThreadPoolGrowth(Integer.MAX_VALUE, 100, 0, 100, 0);
        GrowingThreadPool tp = new GrowingThreadPool("HB", 6, tpGrowth);
        tp.setMaxPoolSize(conf.CLDB_MAX_HB_THREADS);
        hbThreadPool = tp;
    }

    /**
     * Starts with 2 threads and is capped by the same CLDB_MAX_PRIORITY_HB_THREADS value used for
     * the fixed pool in the non-growing setup.
     */
    private void initPriorityHeartbeatThreadPool() {
        ThreadPoolGrowth[] tpGrowth = new ThreadPoolGrowth[2];
        // We can start only with 1 thread
        tpGrowth[0] = new ThreadPoolGrowth(1, 100, 1, 5 * Util.MIN, 1);
        tpGrowth[1] = new ThreadPoolGrowth(Integer.MAX_VALUE, 100, 0, 100, 0);
        GrowingThreadPool tp = new GrowingThreadPool("priorityHB", 2, tpGrowth);
        tp.setMaxPoolSize(conf.CLDB_MAX_PRIORITY_HB_THREADS);
        priorityHBThreadPool = tp;
    }

    /**
     * Admin listing calls get their own small pool, starting at 2 threads and capped by
     * CLDB_MAX_C_ADMIN_THREADS.
     */
    private void initCadminThreadPool() {
        ThreadPoolGrowth[] tpGrowth = new ThreadPoolGrowth[2];
        // We can start only with 1 thread
        tpGrowth[0] = new ThreadPoolGrowth(1, 100, 1, 5 * Util.MIN, 1);
        tpGrowth[1] = new ThreadPoolGrowth(Integer.MAX_VALUE, 100, 0, 100, 0);
        GrowingThreadPool tp = new GrowingThreadPool("cAdmin", 2, tpGrowth);
        tp.setMaxPoolSize(conf.CLDB_MAX_C_ADMIN_THREADS);
        cAdminThreadPool = tp;
    }

    /**
     * With numStripes at 16, the stage first arguments are 8 and 24. The pool starts at 8 threads,
     * is capped by CLDB_MAX_ACR_THREADS and gets its backlog from configuration.
     */
    private void initActiveContainerReportThreadPool() {
        // This is for ACR
        ThreadPoolGrowth[] tpGrowth = new ThreadPoolGrowth[3];
        // We want to start with a reasonable number of threads,
        // we will set the 'initial' number of threads to numStripes/2
        // this is just to kick start the thread pool, all the other parameters
        // are like support for the heuristic used to determine when to 'grow'
        // the pool
        int numStripes = 16;
        tpGrowth[0] = new ThreadPoolGrowth(numStripes / 2, 100, 2, 5 * Util.MIN, 1);
        tpGrowth[1] = new ThreadPoolGrowth(numStripes + numStripes / 2, 100, 1, 5 * Util.MIN, 1);
        tpGrowth[2] = new ThreadPoolGrowth(Integer.MAX_VALUE, 100, 0, 100, 0);
        GrowingThreadPool tp = new GrowingThreadPool("ACR", 8, tpGrowth);
        tp.setMaxPoolSize(conf.CLDB_MAX_ACR_THREADS);
        tp.setBacklog(conf.getAcrBacklog());
        acrThreadPool = tp;
    }

    /**
     * Starts with 2 threads and sets no maximum pool size, unlike the other growing pools.
     */
    private ExecutorService initDataMgmtPool() {
        ThreadPoolGrowth[] tpGrowth = new ThreadPoolGrowth[2];
        tpGrowth[0] = new ThreadPoolGrowth(1, 2 * Util.SEC, 1, 2 * Util.MIN, 1);
        tpGrowth[1] = new ThreadPoolGrowth(Integer.MAX_VALUE, 100, 0, 100, 0);
        return new GrowingThreadPool("DataMgmt", 2, tpGrowth);
    }

    /**
     * Returns the longest-waiting queued ACR node, or null when the queue is empty.
     */
    public SocketAddr getFirstAcrEntry() {
        return acrReqNodesList.getFirstEntry();
    }

    /**
     * Passing the current size as the search depth lets each address be found anywhere in the
     * queue; addresses that are not queued are skipped by the set check in remove.
     */
    public void cleanAcrNodeList(SocketAddr[] nodeIds) {
        for (SocketAddr socketAddr : nodeIds) {
            acrReqNodesList.remove(socketAddr, acrReqNodesList.size());
        }
    }

    /*
     * Called when all threads in the RPC pool are busy. Switches the RPC pool
     * once to a slower growth schedule, where the later stages grow by 2 threads.
     */
    public void modifyRpcHandlersThreadPoolGrowthRate() {
        // Only the first call changes anything; later calls return at once.
        if (adjustedGrowthRate) {
            return;
        }

        // The first four stages match initRpcThreadPool, but from the fifth stage the step is
        // fixed at 2. With 8 workers, stage 4 becomes (40, 2 * Util.SEC, 2, 5 * Util.MIN, 1)
        // instead of a step of 16, and the stage at 56 is dropped.
        ThreadPoolGrowth[] tpGrowth = new ThreadPoolGrowth[6];
        int threadCountIncr = numWorkerThreads;
        int threadCount = numWorkerThreads;
        tpGrowth[0] = new ThreadPoolGrowth(threadCount, 100,
                threadCountIncr, Util.MIN, threadCountIncr/2);
        threadCount += threadCountIncr;
        tpGrowth[1] = new ThreadPoolGrowth(threadCount, 300,
                threadCountIncr, Util.MIN, threadCountIncr/2);
        threadCount += threadCountIncr;
        tpGrowth[2] = new ThreadPoolGrowth(threadCount, 600,
                threadCountIncr, 2 * Util.MIN, threadCountIncr/2);
        threadCount += threadCountIncr;
        tpGrowth[3] = new ThreadPoolGrowth(threadCount, Util.SEC,
                threadCountIncr, 5 * Util.MIN, threadCountIncr/2);
        threadCount += threadCountIncr;
        threadCountIncr = 2;
        tpGrowth[4] = new ThreadPoolGrowth(threadCount, 2 * Util.SEC,
                threadCountIncr, 5 * Util.MIN, threadCountIncr/2);
        // This should not be used only - this is just to prevent dimensioning issues
        // If we ever get here, we need to assess what to do with the 'rate' params
        tpGrowth[5] = new ThreadPoolGrowth(Integer.MAX_VALUE, 100, 0, 100, 0);
        ((GrowingThreadPool)rpcHandlersThreadPool).changeGrowthRate(tpGrowth);
        LOG.info("healthCheck: reducing the growth rate of the thread pool");
        // Set only after the new table is installed on the RPC pool.
        adjustedGrowthRate = true;
    }

    public ExecutorService getDataMgmtPool() {
        return dataMgmtPool;
    }

    public ExecutorService getAcrThreadPool() {
        return acrThreadPool;
    }

    public ExecutorService getCleanupPool() {
        return cleanupPool;
    }

    public ScheduledExecutorService getSnapshotRestorePool() {
        return snapshotRestorePool;
    }

    public ExecutorService getCntrCreatePool() {
        return cntrCreatePool;
    }

    public ExecutorService getScheduledSnapshotPool() {
        return scheduledSnapshotPool;
    }

    /**
     * Called by initThreadPools with a single-thread executor.
     */
    public void setScheduledSnapshotPool(ExecutorService scheduledSnapshotPool) {
        this.scheduledSnapshotPool = scheduledSnapshotPool;
    }

    /**
     * Checks run in a fixed order: the policy and S3 programs, then procedure id validity, then
     * the target pool type, then heartbeats and ACR, and finally the general capacity check.
     */
    public ExecutorService getThreadPool(RpcCallContext rpcContext) {
        if ((rpcContext.programId == Common.MapRProgramId.PolicyServerProgramId.getNumber())
              || (rpcContext.programId == Common.MapRProgramId.CldbS3ServerProgramId.getNumber())) {
            return fcThreadPool;
        }

        // Protobuf enum valueOf returns null for a number with no matching constant, which is how
        // unknown procedure ids are detected.
        CLDBProto.CLDBProg procId = CLDBProto.CLDBProg.valueOf(rpcContext.procedureId);
        if (procId == null) {
            /*
             * An invalid procedure Id falls back to the fcThreadPool
             */
            return fcThreadPool;
        }

        ExecutorService threadPool = getThreadPoolInternal(rpcContext);
        // Plain JDK pools from the disabled setup are returned with no capacity check.
        if (!(threadPool instanceof GrowingThreadPool)) {
            return threadPool;
        }

        GrowingThreadPool gtp = (GrowingThreadPool) threadPool;
        /*
         * Heartbeats are always handed to their pool without checking
         * whether the pool can take more requests.
         */
        if ((procId == CLDBProto.CLDBProg.FileServerHeartbeatProc)
            || (procId == CLDBProto.CLDBProg.FileServerPriorityHBProc)) {
            return threadPool;
        } else if ((procId == CLDBProto.CLDBProg.FileServerActiveContainerReportProc)
                && (conf.CLDB_AVOID_ACR_STARVATION)) {
            // ACR admission is keyed by the peer's IP and port, so each fileserver endpoint holds
            // at most one place in the queue.
            SocketAddr nodeInfo = new SocketAddr(rpcContext.peerIp, rpcContext.peerPort);
            if (canProcessACR(nodeInfo, gtp)) {
                metrics.acrThreadpoolTotalAccepts.inc();
                return threadPool;
            }
            // An ACR reject is counted both in the ACR reject metric and in the general
            // rejectRpcQueued metric.
            metrics.acrThreadpoolTotalRejects.inc();
            metrics.rejectRpcQueued.inc();
            return fcThreadPool;
        }

        // Every other request, including ACR when CLDB_AVOID_ACR_STARVATION is off, is diverted to
        // fcThreadPool when the pool cannot take it.
        if (!gtp.canProcessRequest()) {
            metrics.rejectRpcQueued.inc();
            return fcThreadPool;
        }
        return threadPool;
    }

    /**
     * Admits an ACR when free slots exceed the queue length, or when the node sits within the
     * first free-slots positions of the queue. For example, 5 free slots and 3 queued admits any
     * node, dropping it from the queue if present; 2 free slots and 3 queued admits a queued node
     * only in positions 0 or 1; an unqueued node is appended and refused.
     */
    private boolean canProcessACR(SocketAddr nodeInfo, GrowingThreadPool gtp) {
        int listLen = acrReqNodesList.size();
        boolean nodePresent = acrReqNodesList.contains(nodeInfo);
        int inQueueSize = listLen;

        int numOfFreeSlots = gtp.getNumOfFreeSlots();

        // The free-slot gauge is updated on every ACR check, whatever the outcome.
        metrics.acrThreadpoolFreeSlots.set(numOfFreeSlots);

        if (numOfFreeSlots > 0) {
            if (numOfFreeSlots > inQueueSize) {
                /*
                 * It's okay for this node to process the request as the
                 * pool is free enough. But we need to remove entry for this
                 * node if it is already in the queue.
                 */
                if (nodePresent) {
                    acrReqNodesList.remove(nodeInfo, inQueueSize);
                }

                return true;
            } else {
                /*
                 * The threadpool is sort of busy with handling requests
                 */
                if (!nodePresent) {
                    acrReqNodesList.add(nodeInfo);
                    return false;
                }

                // A queued node is admitted, and removed from the queue, only if it is found
                // within the first numOfFreeSlots entries; otherwise it keeps its place and is
                // refused.
                return acrReqNodesList.remove(nodeInfo, numOfFreeSlots) ?
                    true : false;
            }
        }
        /*
         * Add only if this request is not already in the queue.
         */
        if (!nodePresent) {
            // With no free slots the node is queued once and refused, so it keeps its place for
            // later retries.
            acrReqNodesList.add(nodeInfo);
        }

        return false;
    }

    private ExecutorService getThreadPoolInternal(RpcCallContext c) {
        // CLDB volume program
        if (c.programId == 2346) {
            return cldbVolThreadPool;
        }

        // getThreadPool has already rejected unknown procedure ids before calling here, so the
        // switch receives a known constant.
        switch (CLDBProto.CLDBProg.valueOf(c.procedureId)) {
        case ContainerLookupProc:
        case ContainerRootLookupProc:
            return fixedThreadPool;
        case FileServerHeartbeatProc:
            return hbThreadPool;
        case FileServerPriorityHBProc:
            return priorityHBThreadPool;
        case FileServerActiveContainerReportProc:
            return acrThreadPool;
        case FileServerReadwriteCidMapsProc:
        case FileServerVolumeListProc:
        case FileServerSnapshotCidMapsProc:
        case FileServerSnapshotListProc:
            return fcrThreadPool;
        case VolumeListProc:
        case AlarmViewProc:
        case AlarmLookupProc:
        case FileServerListProc:
        case SnapshotListProc:
        case FileFilterListProc:
            return cAdminThreadPool;
        default:
            return rpcHandlersThreadPool;
        }
    }

  /**
   * Keeps ACR nodes in arrival order in a linked list, with a hash set for membership tests and
   * size. The capacity of 750 only sizes the set at creation and is not a limit. add, remove and
   * getFirstEntry hold the instance lock; contains and size read the set without it.
   */
  private class NodesListSet {
        private List<SocketAddr> nodeList;
        private Set<SocketAddr> nodesSet;
        private int capacity = 750;

        NodesListSet() {
            nodeList = new LinkedList<SocketAddr>();
            nodesSet = new HashSet<SocketAddr>(capacity);
        }

        /**
         * Searches only the first topLen list positions, so topLen must not exceed the list
         * length; callers pass the current size or a free-slot count that canProcessACR has found
         * to be no greater than it.
         */
        private synchronized boolean remove(SocketAddr nodeInfo, int topLen) {
            if (!nodesSet.contains(nodeInfo)) {
                return false;
            }

            for (int i = 0; i < topLen; i++) {
                // LinkedList.get walks from an end on each call, so this loop costs grows with the
                // square of topLen.
                if (nodeInfo.equals(nodeList.get(i))) {
                    nodesSet.remove(nodeInfo);
                    nodeList.remove(nodeInfo);
                    // Incrementing by -1 lowers the queue-length gauge to match the removal.
                    metrics.acrThreadpoolQueLen.inc(-1L);
                    metrics.acrThreadpoolQueRemoves.inc();
                    return true;
                }
            }
            return false;
        }

        /**
         * HashSet.add returns false for an address already present, so a duplicate never gets a
         * second list entry or a metric update.
         */
        private synchronized boolean add(SocketAddr nodeInfo) {
            if (nodesSet.add(nodeInfo)) {
                nodeList.add(nodeInfo);
                metrics.acrThreadpoolQueInserts.inc();
                metrics.acrThreadpoolQueLen.inc();
                return true;
            }
            return false;
        }

        private boolean contains(SocketAddr nodeInfo) {
            return nodesSet.contains(nodeInfo);
        }

        private synchronized SocketAddr getFirstEntry() {
            if (nodeList.size() > 0) {
                return nodeList.get(0);
            }
            return null;
        }

        private int size() {
            return nodesSet.size();
        }
    }
}
