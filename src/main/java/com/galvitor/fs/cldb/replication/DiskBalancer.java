/*
 * Balances disk usage across storage pools by moving containers out of fuller pools, either on
 * request through moveContainerFromSp or from a daemon thread that wakes each minute. getInstance
 * returns one shared instance, and startDiskBalancer must install the container, volume, table and
 * topology collaborators before anything else uses them. Each started move becomes a work item in
 * activeContainerMoves, keyed by container id, and is counted on its source pool. The thread polls
 * the allocator until the move ends, then clears transit marks, updates the stats, and either
 * drops the item or holds it while updates stay blocked. Move starts serialize on one shared lock.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ContainerAllocator;
import com.galvitor.fs.cldb.ContainerMoveStatus;
import com.galvitor.fs.cldb.ContainerReplicasManager;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ActiveContainerMove;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerSizeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.DiskFullness;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.LoadTracker;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.proto.Common.Server;
import com.galvitor.fs.proto.Common.StoragePoolInfo;
import com.galvitor.kvstore.KvStoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiskBalancer {

    /**
     * Buckets used to order move candidates. Each id doubles as an index into the per-pool
     * candidate lists, so lower ids are tried first: inactive before active, and big before small
     * within each.
     */
    enum ContainerListType {
        INACTIVE_BIG(0),
        INACTIVE_SMALL(1),
        ACTIVE_BIG(2),
        ACTIVE_SMALL(3),
        /**
         * MAX is not a container category; its id gives the number of lists to allocate, so a new
         * category needs an id below it and MAX must be renumbered.
         */
        MAX(4);  // max number of container list types

        private final int id;
        ContainerListType(int id) { this.id = id; }
        public int id() { return id; }
    }

    public static final Log LOG = LogFactory.getLog(DiskBalancer.class);
    /**
     * A separate named logger that receives only the periodic fullness dump written by
     * checkStoragePools.
     */
    private final Log DBLOG = LogFactory.getLog("CLDBDiskBalancerLogger");
    
   /**
    * Created lazily by getInstance; constructing it does not start the thread.
    */
   private static DiskBalancer s_instance = null;

    /**
     * Per-pool caps applied when choosing sources: a pool stops being a source once its
     * out-transit percentage reaches 2 or it already has 2 containers moving out. Both are fixed
     * values here, not read from configuration.
     */
    public final long confMaxOutTransitPercentage = 2;
    public final long confMaxOutTransitContainers = 2;

    /**
     * Shared with the thread so that an explicit move and a planning pass on a pool never
     * interleave their map and transit updates.
     */
    private ReentrantLock diskBalancerLock;
    private DiskBalancerThread diskBalancerThread;

    private ActiveContainersMap containersMap;
    private ActiveVolumeMap volumeMap;
    private Containers containers;
    private Table tableStore;
    private Topology topology;
    private CLDBConfiguration conf;
    /**
     * Cluster-wide cap on concurrent moves, recomputed by the thread on each planning round. It
     * stays 0 until the first round, and moveContainerFromSp does not consult it.
     */
    private int maxActiveMoves;

    // map for containers currently being moved
    // we track it so that we do not try to move 
    // the same container again
    private Map<Integer, MoveContainerWorkItem> activeContainerMoves = 
        new ConcurrentHashMap<Integer, MoveContainerWorkItem>();

    // stats
    private long numMBMoved;
    /**
     * Counts only moves that checkActiveMoves saw succeed. The balancer thread writes these and
     * getMetrics reads them; timeOfLastMove stays 0 until the first success.
     */
    private long numContainersMoved;
    private long timeOfLastMove;

    // whether to skip containers active in the last number of 
    // milliseconds
    private long skipIfActiveInLastNumMillis;


    /**
     * Builds the lock and the thread object, handing the same lock to the thread. Collaborators
     * stay null until startDiskBalancer.
     */
    private DiskBalancer() {
        this.diskBalancerLock = new ReentrantLock();
        this.diskBalancerThread = new DiskBalancerThread(diskBalancerLock);
        this.timeOfLastMove = 0;
        this.numContainersMoved = 0;
        this.numMBMoved = 0;
    }

    // Given a container id, return whether this container is a valid
    // container for rebalance or not.
    private boolean canMoveContainer(int cid,
                                     ContainerInfo cinfo,
                                     ContainerSizeInfo csinfo,
                                     VolumeInfoInMemory vm,
                                     StoragePool sp,
                                     boolean checkValidReplicaCount,
                                     boolean checkSpInInvalList,
                                     StringBuilder errMsg) {
        // The checks run in a fixed order and the first failure wins: its reason is logged at
        // debug level, appended to errMsg when the caller passed one, and false is returned.
        if (ActiveContainersMap.isKvStoreContainer(cid)) {
            String errStr = "container " + cid + " is a kvstore container";
            if (LOG.isDebugEnabled()) {
                LOG.debug("CanMoveContainer : failed as " + errStr);
            }
            if (errMsg != null) {
                errMsg.append(errStr);
            }
            return false;
        }

        // check if there is already a move in progress for this container
        if (activeContainerMoves.get(cid) != null) {
            // A container that already has a work item, including one kept only while updates are
            // blocked, is not picked again until checkActiveMoves or updatesBlocked removes it.
            String errStr = "container " + cid + " , already has a balance in progress";
            if (LOG.isDebugEnabled()) {
                LOG.debug("CanMoveContainer : failed as " + errStr);
            }
            if (errMsg != null) {
                errMsg.append(errStr);
            }
            return false;
        }
        
        // A container without a master server is rejected before its volume properties are read.
        if (!cinfo.hasMServer()) {
            String errStr = "ContainerId " + cid + " does not have master";
            if (LOG.isDebugEnabled()) {
                LOG.debug("CanMoveContainer : failed as " + errStr);
            }
            if (errMsg != null) {
                errMsg.append(errStr);
            }
            return false;
        }

        // check if the container is a local volume container
        // containers for local volumes never move
        VolumeProperties volProp = vm.getVolumeProperties();
        // Local-volume containers are rejected whatever the other flags say.
        if (volProp.getLocalVolume()) {
            String errStr = "container " + cid + " belongs to a local volume";
            if (LOG.isDebugEnabled()) {
                LOG.debug("CanMoveContainer : failed as " + errStr);
            }
            if (errMsg != null) {
                errMsg.append(errStr);
            }
            return false;
        }

        // do not move containers that do not
        // have replication level number of replicas
        int replicaCount = volumeMap.getNumReplForContainer(cinfo, 
                                                  vm.getVolumeProperties());
        // The required count comes from volumeMap for this container and volume. Example: with 3
        // required and 3 active servers, one of them resyncing, the first test passes but only 2
        // count as valid, so the container is rejected for resyncs in progress.
        if (checkValidReplicaCount) {
            int activeRepl = cinfo.getAServersCount();
            if (activeRepl < replicaCount) {
                String errStr = "container " + cid + " is under-replicated";
                if (LOG.isDebugEnabled()) {
                    LOG.debug("CanMoveContainer : failed as " + errStr);
                }
                if (errMsg != null) {
                    errMsg.append(errStr);
                }
                return false;
            }

            int validActiveReplicas = 0;

            for (Server server : cinfo.getAServersList()) {
                if (!server.getResync()) {
                    validActiveReplicas++;
                }
            }

            if (validActiveReplicas < replicaCount) {
                String errStr = "container " + cid + " has some active resyncs in-progress";
                if (LOG.isDebugEnabled()) {
                    LOG.debug("CanMoveContainer : failed as " + errStr);
                }
                if (errMsg != null) {
                    errMsg.append(errStr);
                }
                return false;
            }
        }

        // Second-pass mode accepts only containers whose inactive server list names this pool, so
        // sp must be non-null here. A match returns true with no further checks.
        if (checkSpInInvalList) {
            boolean isStale = false;
            for (int i=0; i < cinfo.getIServersCount(); i++) {
                String spid = cinfo.getIServers(i).getSpInfo().getSpId();
                if (spid.equals(sp.getSpId())) {
                    isStale = true;
                    break;
                }
            }
            if (!isStale) {
                String errStr = "container " + cid + " SP " + sp.getSpId() + 
                                                " is not in inactive list";
                if (LOG.isDebugEnabled()) {
                    LOG.debug("CanMoveContainer : for " + errStr);
                }
                if (errMsg != null) {
                    errMsg.append(errStr);
                }
                return false;
            }
            return true;
        }

        return true;
    }

    /*
     * Move given container from given sp's fileserver to the fileserver toFsid
     * if hasToServer is set, otherwise to a destination picked by the replicas manager.
     * returns
     * 0 if container move is started
     * 22 - invalid parameter, eg container does not exist, or the move failed.
     */

    public int moveContainerFromSp(int cid, StoragePool sp, long toFsid, boolean hasToServer, StringBuilder errMsg) {
        // Held for the whole request, so the lookups, the move start and the map insert form one
        // step relative to planning passes. The finally block releases the lock on every early
        // return.
        this.diskBalancerLock.lock();
        try {

            String destLocation = null;
            // Only the destination fileserver's location is handed to the replicas manager; toFsid
            // appears again only in the failure message.
            if (hasToServer) {
                FileServer fs = topology.getFileServerFromId(toFsid);
                if (fs == null) {
                    String errStr = "CID: " + cid + " toServerId " + toFsid + " fileserver object doesn't exist";
                    if (LOG.isInfoEnabled()) {
                        LOG.info("MoveContainerFromSp " + errStr);
                    }
                    errMsg.append(errStr);
                    return 22;
                }
                destLocation = fs.getLocation();
            }

            // errMsg is appended to without a null check on each failure path, and sp is
            // dereferenced below, so callers must pass both.
            ContainerInfo cinfo = this.containersMap.containerLookup(cid);
            if (cinfo == null) {
                String errStr = "CID: " + cid + " doesn't exist";
                if (LOG.isInfoEnabled()) {
                    LOG.info("MoveContainerFromSp " + errStr);
                }
                errMsg.append(errStr);
                return 22;
            }
            
            int volumeId = cinfo.getVolumeId();
            VolumeInfoInMemory vm = this.volumeMap.getVolumeInfoInMemory(volumeId);
            if (vm == null) {
                String errStr = "CID: " + cid + " volume " + volumeId + " doesn't exist";
                if (LOG.isInfoEnabled()) {
                    LOG.info("MoveContainerFromSp " + errStr);
                }
                errMsg.append(errStr);
                return 22;
            }

            ContainerSizeInfo csinfo = this.containersMap.containerSizeInfoLookup(cid);
            if (csinfo == null) {
                String errStr = "CID: " + cid + " size info does not exist";
                if (LOG.isInfoEnabled()) {
                    LOG.info("MoveContainerFromSp " + errStr);
                }
                errMsg.append(errStr);
                return 22;
            }

            // check if we can move this contaienr
            if (!this.canMoveContainer(cid, cinfo, csinfo, vm, null, true, false, errMsg)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("MoveContainerFromSp CID: " + cid + " containermove not possible");
                }
                return 22;
            }

            // This size in MB is stored on the work item and later added to the pools' moved-out
            // and moved-in totals when the move ends.
            int sizeMB = Util.getContainerActualSize(csinfo);

            // No fullness-bin bounds are given, unlike in the planner's call. The first element
            // returned is the destination and the second is recorded as the resync source.
            Server[] servers = 
                ContainerReplicasManager.getInstance().containerMove(cid,
                                                                     sizeMB,
                                                                     sp.getSpId(),
                                                                     sp.getFileServerId(),
                                                                     null,
                                                                     null,
                                                                     destLocation,
                                                                     errMsg);
            Server toServer = null;
            Server fromServer = null;
            if (servers != null) {
                toServer = servers[0];
                fromServer = servers[1];
            }
            // A null array or a null destination means no move started, so nothing is recorded for
            // the container. The failure text is appended after a newline to whatever the replicas
            // manager call left in errMsg.
            if (toServer == null) {
                String errStr = "CID: " + cid + " container move from fsid " + sp.getFileServerId() +
                                " to fsid " + toFsid + " failed";
                if (LOG.isErrorEnabled()) {
                    LOG.info("MoveContainerFromSp " + errStr);
                }
                errMsg.append("\n" + errStr);
                return 22;
            }

            // Argument order is from pool, from server, to pool, to server, resync source. The
            // destination server id is taken from the returned server, not from toFsid.
            MoveContainerWorkItem wi =
                new MoveContainerWorkItem(cid, sizeMB, sp.getSpId(), 
                                          sp.getFileServerId(), 
                                          toServer.getSpInfo().getSpId(), toServer.getServerId(),
                                          fromServer.getServerId());
            // Counting the container on the source pool feeds the per-pool out-transit caps in the
            // planner; the map entry below is what canMoveContainer checks.
            diskBalancerThread.setInTransit(wi);

            this.activeContainerMoves.put(cid, wi);
        } finally {
            this.diskBalancerLock.unlock();
        }

        return 0;
    }

    /**
     * Synchronized so that concurrent first callers share one instance. The thread is started
     * separately by startDiskBalancer, which must run only once because Thread.start throws on a
     * second call.
     */
    public synchronized static DiskBalancer getInstance() {
      if (s_instance == null) {
        s_instance = new DiskBalancer();
      }
      return s_instance;
    }

    /**
     * Must run before any other use: it installs the collaborators every method dereferences,
     * takes the configuration holder into conf and starts the thread. The thread's first work
     * comes only after its initial one-minute sleep.
     */
    public void startDiskBalancer(Containers containers,
                                  ActiveContainersMap containersMap,
                                  ActiveVolumeMap volumeMap,
                                  Table tableStore,
                                  Topology topology) {
        this.containersMap = containersMap;
        this.tableStore = tableStore;
        this.containers = containers;
        this.conf = CLDBConfigurationHolder.getInstance();
        this.volumeMap = volumeMap;
        this.topology = topology;
        diskBalancerThread.startThread();
    }
    
    /**
     * Returns true while any work item exists, including one kept only because updates are
     * blocked.
     */
    public boolean balanceInProgess(int cid) {
        if (this.activeContainerMoves.get(cid) == null) {
            return false;
        }
        return true;
    }

    /*
     * Return true if updates are blocked 
     * for this container. If updates are blocked
     * for more than a certain time period, updates
     * are considered unblocked.
     */
    public boolean updatesBlocked(int cid) {
        // optimization
        if (this.activeContainerMoves.get(cid) == null) {
            // Unsynchronized fast path: ConcurrentHashMap allows the read, and a missing entry
            // needs no locking.
            return false;
        }

        // Re-reads under the map's monitor, the same one checkActiveMoves holds while changing
        // items, so an item cannot change state between this read and the removal.
        synchronized (this.activeContainerMoves) {
            MoveContainerWorkItem wi = this.activeContainerMoves.get(cid);
            if (wi != null) {
                if (wi.updatesBlocked) {
                    // Once containers reports that the block has lasted long enough, the entry is
                    // dropped here, so the caller sees updates unblocked without waiting for the
                    // next thread pass.
                    boolean unblock = 
                        containers.checkContainerUnblockUpdates(wi.cid, wi.updatesBlockedSince);
                    if (unblock) {
                        // unblock updates
                        activeContainerMoves.remove(wi.cid);
                        return false;
                    } else {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Builds a reporting snapshot over the concurrent map. Each endpoint is a copy of the
     * fileserver's Server with its pool info replaced by just the pool id. An endpoint whose
     * fileserver or Server is gone is left unset in the message.
     */
    public List<ActiveContainerMove> getActiveContainerMoves() {
        List<ActiveContainerMove> acList = new ArrayList<ActiveContainerMove>();
        for (MoveContainerWorkItem wi : this.activeContainerMoves.values()) {
            Server fromServer = null;
            Server toServer = null;

            FileServer fromFs = topology.getFileServerFromId(wi.fromFsid);
            if (fromFs != null) {
               Server s = fromFs.getServer();
               if (s != null) {
                   StoragePoolInfo spInfo = StoragePoolInfo.newBuilder().setSpId(wi.fromSpid).build();
                   fromServer = Server.newBuilder(s).clearSpInfo().setSpInfo(spInfo).build();
               }
            }
            FileServer toFs = topology.getFileServerFromId(wi.toFsid);
            if (toFs != null) {
                Server s = toFs.getServer();
                if (s != null) {
                    StoragePoolInfo spInfo = StoragePoolInfo.newBuilder().setSpId(wi.toSpid).build();
                    toServer = Server.newBuilder(s).clearSpInfo().setSpInfo(spInfo).build();
                }
            }
            ActiveContainerMove.Builder moveBuilder =
                ActiveContainerMove.newBuilder()
                .setContainerId(wi.cid)
                .setSizeMB(wi.sizeMB)
                .setUpdatesBlocked(wi.updatesBlocked)
                .setUpdatesBlockedSince(wi.updatesBlockedSince);
            if (fromServer != null) {
                moveBuilder.setFrom(fromServer);
            }
            if (toServer != null) {
                moveBuilder.setTo(toServer);
            }
            ActiveContainerMove move = moveBuilder.build();
            acList.add(move);
        }
        return acList;
    }

    public MetricsProto.DiskBalancerMetrics getMetrics() {
        return MetricsProto.DiskBalancerMetrics.newBuilder()
            .setNumContainersMoved(numContainersMoved)
            .setNumMBMoved(numMBMoved)
            .setTimeOfLastMove(timeOfLastMove)
            .build();
    }

    /**
     * Orders pools by used percentage, highest first. Example: sp1 at 70 and sp2 at 85 returns 1,
     * which places sp1 after sp2. Equal percentages keep their order because Collections.sort is
     * stable.
     */
    class SpUsedPercentComparator implements Comparator<StoragePool> {
        public int compare(StoragePool sp1, StoragePool sp2) {
            int sp1Used = sp1.getDiskUsedPercentage();
            int sp2Used = sp2.getDiskUsedPercentage();

            // sort in descending order, the max used percent is at 
            // head of list
            if (sp2Used > sp1Used) {
                return 1;
            } else if (sp2Used < sp1Used) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    ////////////////////////////////////////////////////////
    // remembers a container move that is in progress
    ////////////////////////////////////////////////////////
    class MoveContainerWorkItem {
        /**
         * Records one started move: source pool and server, destination pool and server, the
         * server that sources the resync, and the block state set by checkActiveMoves.
         */
        private int cid;
        private int sizeMB;
        private long fromFsid;  
        private long toFsid;
        private String fromSpid;
        private String toSpid;
        /**
         * Set only after the copy has ended with updates blocked; updatesBlockedSince then holds
         * that moment in milliseconds, and is 0 otherwise.
         */
        private boolean updatesBlocked;
        private long updatesBlockedSince;
        private long resyncSrcFsid;

        MoveContainerWorkItem(int cid, int sizeMB,
                              String fromSpid, long fromFsid,
                              String toSpid, long toFsid,
                              long resyncSrcFsid) {
            this.cid = cid;
            this.sizeMB = sizeMB;
            this.fromSpid = fromSpid;
            this.fromFsid = fromFsid;
            this.toSpid = toSpid;
            this.toFsid = toFsid;
            this.updatesBlocked = false;
            this.updatesBlockedSince = 0;
            this.resyncSrcFsid = resyncSrcFsid;
        }
    }

    /**
     * Runs the balancing loop on a daemon thread named DBal and shares the outer lock with
     * moveContainerFromSp.
     */
    class DiskBalancerThread implements Runnable {

        private Thread thread;
        private ReentrantLock diskBalancerLock;
        /**
         * Time of the last below-average pass. Starting at 0 lets the first eligible round pass
         * the frequency check.
         */
        private long belowAvgBinsBalancingTime;
        /**
         * When the fullness dump was last written; starting at 0 makes the first planning round
         * write one.
         */
        private long lastPrintedTime;

        DiskBalancerThread(ReentrantLock lock) {
            this.lastPrintedTime = 0;
            this.thread = new Thread(this, "DBal");
            // Daemon status keeps this thread from holding the JVM open at shutdown.
            this.thread.setDaemon(true);
            this.diskBalancerLock = lock;
        }

        void startThread() {
            this.thread.start();
        }

        public void run() {
            // Time is counted in whole minutes of sleep, not by the wall clock, so work done
            // between sleeps is not counted.
            boolean waitingForStartup = true;
            int sleepSec = 0;
            int nIterations = 0;
            // Each iteration starts with a one-minute sleep, so the first completion check comes
            // at least a minute after start.
            while (true) {
              try {
                // sleep for a minute
                Thread.sleep(60000);
                sleepSec += 60;


                // check active moves here, once the startup interval has passed
                if (waitingForStartup && (sleepSec < conf.cldbBalancerStartupIntervalSec())) {
                    continue;
                }
                waitingForStartup = false;

                // check if any moves are completed
                checkActiveMoves();

                // Completion checks run every minute, but planning runs only once sleepSec reaches
                // the sleep interval. Example: with a 120 second interval, moves are checked each
                // minute and planned every second minute. The counter includes the startup
                // minutes, so the first eligible round plans at once when startup exceeded the
                // interval.
                if (sleepSec < conf.cldbDiskBalancerSleepIntervalSec()) {
                    continue;
                }
                //reset sleep time handled
                sleepSec = 0;

                // A paused balancer still runs the completion check above, so moves already
                // started are still finished and cleared.
                if (conf.cldbDiskBalancerPaused()) {
                    continue;
                }

                // No nodes means nothing to balance. sleepSec was already reset, so the next
                // attempt waits a full interval.
                int numServers = topology.getNumNodes();
                if (numServers == 0) {
                    continue;
                }

                // The cap below is the configured percentage of nodes, truncated, plus one, so at
                // least one move is always allowed. Example: 10 percent of 25 nodes is 2.5,
                // truncated to 2, giving 3 concurrent moves.
                if (LOG.isDebugEnabled()) {
                    if (activeContainerMoves.size() != 0) {
                        LOG.debug("Number of disk balancer moves in progress: " +
                                  activeContainerMoves.size());
                    }
                }
                // max active moves is computed
                // from percentage and number of nodes
                maxActiveMoves = 
                (int)((conf.cldbDiskBalancerMaxSwitchesInPercentageOfNodes()*numServers)/100.0) + 1;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("maximum active moves: " + maxActiveMoves);
                }
                // Planning is skipped while all slots are in use; slots free up only as completed
                // items are removed.
                if (activeContainerMoves.size() >= maxActiveMoves) {
                    continue;
                }
                // Converted from seconds to milliseconds for comparison with container mtimes in
                // wasContainerRecentlyModified.
                skipIfActiveInLastNumMillis =
                    conf.cldbRoleBalancerSkipContainerActiveSec()*1000;

                // number of times we have iterated since last log
                nIterations++;

                // check storage pools for space balance
                checkStoragePools();

                // if we have cycled for several iterations, clear can log move 
                // status from each storage pool
                if (nIterations == 10) {
                    nIterations = 0;
                    List<StoragePool> sps = topology.getAllStoragePools();
                    for (StoragePool sp : sps) {
                        sp.setLogCannotMoveMsg(true);
                    }
                }
              } catch (KvStoreException e) {
                 CLDBServerHolder.getInstance().getCLDB()
                     .shutdown("KvStoreException: in DiskBalancerThread. Shutting down CLDB " + e.getLocalizedMessage(), e);
	          } catch (OutOfMemoryError oom) {
	              CLDBServerHolder.getInstance().handleOOM(oom);
              } catch (Throwable t) {
                  if (LOG.isErrorEnabled()) {
                      LOG.error("DiskbalancerThread error", t);
                  }
              }
           }
        }

        // whenever we move a container we remember it to avoid
        // considering it for moves again and again
        void setInTransit(MoveContainerWorkItem wi) {
          // Only the source pool's out-transit list is updated here, with the container's size.
          // clearInTransit also clears in-transit marks on the destination fileserver and pool,
          // which this method does not set.
          StoragePool sp = topology.getStoragePool(wi.fromSpid);
          if (sp != null) {
            sp.addOutTransitContainer(wi.cid, wi.sizeMB);
          }
        }

        // when a container move completes we clear it from 
        // the in-transit list
        private void clearInTransit(MoveContainerWorkItem wi) {
          // Called once for each finished move, whether or not it succeeded. Each lookup is
          // null-checked, so a pool or fileserver that is gone by now is skipped.
          FileServer fs = topology.getFileServerFromId(wi.toFsid);
          if (fs != null) {
              fs.clearInTransitContainer(wi.cid);
          }
          
          StoragePool sp = topology.getStoragePool(wi.fromSpid);
          if (sp != null) {
            sp.clearOutTransitContainer(wi.cid);
            sp.addMoveOutMB(wi.sizeMB);
          }
          sp = topology.getStoragePool(wi.toSpid);
          if (sp != null) {
            sp.clearInTransitContainer(wi.cid);
            sp.addMoveInMB(wi.sizeMB);
          }
          // The resync source taken from the replicas manager's second server drops this container
          // from its resync destinations.
          fs = topology.getFileServerFromId(wi.resyncSrcFsid);
          if (fs != null) {
              fs.removeResyncDestination(wi.cid);
          }
        }

        private void checkActiveMoves() {

            // Holding the map's monitor keeps updatesBlocked from acting on an item while it
            // changes state. Removals during the loop are allowed because ConcurrentHashMap
            // iterators do not throw on concurrent modification.
            synchronized (activeContainerMoves) {
                for (MoveContainerWorkItem wi : activeContainerMoves.values()) {
                    if (!wi.updatesBlocked) {
                        // The allocator fills in inProgress, success and blockUpdates on this
                        // status object.
                        ContainerMoveStatus status = new ContainerMoveStatus();
                        // check whether the move of the container has completed
                        ContainerAllocator.getInstance().checkContainerMove(wi.cid,
                                                                            wi.fromSpid,
                                                                            wi.fromFsid,
                                                                            wi.toSpid,
                                                                            wi.toFsid,
                                                                            status);
                        // replication in progress
                        if (status.inProgress) {
                            continue;
                        }
                        // move completed
                        if (status.success) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Completed balancing container:");
                                LOG.debug("cid: " + wi.cid + ";" +
                                          "fromSpid: " + wi.fromSpid + ";" +
                                          "fromFsId: " + wi.fromFsid + ";" +
                                          "toSpid: " + wi.toSpid + ";" +
                                          "toFsid: " + wi.toFsid);
                            }
                            // Only successful moves count toward the stats; a failed move falls
                            // through to the same clearing and removal.
                            numContainersMoved++;
                            numMBMoved += wi.sizeMB;
                            timeOfLastMove = System.currentTimeMillis();    
                        }
                        clearInTransit(wi);

                        // updates to this container are blocked, 
                        // mark to be removed when unblocked
                        if (status.blockUpdates) {
                            // The item stays in the map, so the container is not picked again and
                            // updatesBlocked reports true until containers allows the unblock.
                            wi.updatesBlocked = true;
                            wi.updatesBlockedSince = System.currentTimeMillis();
                        } else {
                            // remove any work item present for the container
                            activeContainerMoves.remove(wi.cid);
                        }
                    } else {
                        // Blocked items are not rechecked with the allocator. They leave the map
                        // only when containers reports that the block, timed from
                        // updatesBlockedSince, has expired.
                        boolean unblock = containers.checkContainerUnblockUpdates(wi.cid,
                                                        wi.updatesBlockedSince);
                        if (unblock) {
                            activeContainerMoves.remove(wi.cid);
                        }
                    }
                }
            }
        }

        // try to move some containers from storage pools in
        // storage pool bin indices from [lowestSrc,highestSrc]
        // to destination bins from lowestDst up to one below the source bin
        private void moveContainersFromSp(int highestSrc,
                                          int lowestSrc,
                                          int lowestDst,
                                          int threshold) {
            // Walks source bins from highestSrc down to lowestSrc. For each pool the load tracker
            // returns at that level and threshold, it tries moves into bins lowestDst through
            // level-1, so containers go only to emptier bins. Example: with sources 7 down to 5
            // and lowestDst 0, level 7 targets bins 0 to 6 and level 5 targets bins 0 to 4.
            List<StoragePool> storagePools;
            if (activeContainerMoves.size() >= maxActiveMoves) {
                // we don't want to fill up all throttle slots just by active planning
                return;
            }

            LoadTracker loadTracker = topology.getLoadTracker();

            // for each level of storage pool fullness
            // try to find a suitable container to move
            for (int level = highestSrc; level >= lowestSrc; level--) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Trying to balance storage pools in level " + level);
                }
                storagePools = loadTracker.getStoragePools(level, threshold);
                // sort array based on fullness percentage
                // so that we try find container on sp that is most full first
                Collections.sort(storagePools, new SpUsedPercentComparator());
                // The fullest pools are tried first. The cap is rechecked before each pool because
                // every call can add moves.
                for (StoragePool sp : storagePools) {
                    if (activeContainerMoves.size() >= maxActiveMoves) {
                        // we don't want to fill up all throttle slots just by active planning
                        break;
                    }
                    // The cluster used percentage is passed only for the move log line.
                    moveContainersFromSp(sp,
                                        loadTracker.getDiskFullnessBin(lowestDst), 
                                        loadTracker.getDiskFullnessBin(level-1),
                                        topology.getClusterUsedPercentage());
                }
            }
        }

        /**
         * Picks candidate containers from one pool and starts moves into pools whose fullness lies
         * between minLevel and maxLevel. It stops when the pool's out-transit percentage cap or
         * the cluster cap is reached.
         */
        private void moveContainersFromSp(final StoragePool sp, final DiskFullness minLevel, final DiskFullness maxLevel, final int clusterAvg) {
            boolean done = false;

            // Pools with recent container deletes are skipped before the lock is taken.
            if (sp.hadRecentContainerDeletes()) {
                // skip storage pools that recently had container deletes
                if (LOG.isDebugEnabled()) {
                    LOG.debug("moveSomeContainersFromSp : ignoring since sp " +
                           sp.getSpId() + " recently had some container deletes");
                }
                return;
            }

            diskBalancerLock.lock();
            try {
                // A missing fileserver does not stop the pass; only an existing one that blocks
                // moves out does.
                FileServer fs = topology.getFileServerFromId(sp.getFileServerId());
                if (fs != null) {
                    if (fs.blocksMovesOut()) {
                        // the fileserver is blocked as a source for moves
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("moveSomeContainersFromSp : ignoring since sp " +
                                      sp.getSpId() + " fileserver " + 
                                      Util.printIPAddresses(fs.getIPAddressList()) + " is blocked as a source for moves");
                        }
                        return;
                    }
                }

                // Check whether we exceeded max number of in flight source replicas.
                // If the storage pool already has maximum inflight number of active replicas
                // we do not allow this storage pool to be a source for more moves
                if (sp.outTransitNumContainers() >= confMaxOutTransitContainers) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[No of out transit containers equals maximum value]" +
                            "sp: " + sp.getSpId() + " max allowed: " + confMaxOutTransitContainers);
                    }
                    return;
                }
                // Check whether we exceeded max in flight BW
                if (sp.outTransitPercentage() >= confMaxOutTransitPercentage) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("[Out transit %age equals maximum value]" +
                            "sp: " + sp.getSpId() + " max allowed: " + confMaxOutTransitPercentage);
                    }
                    return;
                }

                // Both out-transit caps are checked only here on entry; inside the candidate loop
                // only the percentage cap and the cluster cap end the pass. Only read-write
                // containers on the pool are candidates, and a null or empty list ends the pass.
                List<Integer> cIds = tableStore.rwContainersOnStoragePool(sp.getSpId());
                if (cIds == null || cIds.size() == 0) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("moveSomeContainersFromSp : no containers found on sp " +
                               sp.getSpId());
                    }
                    return;
                }

                // One list per category, indexed by ContainerListType id, so list 0 holds inactive
                // big containers.
                int nlists = ContainerListType.MAX.id();
                List<List<ContainerSizeInfo>> csListInfos = new ArrayList<List<ContainerSizeInfo>>(nlists);
                for (int i=0; i<nlists; i++) {
                    List<ContainerSizeInfo> clist = new ArrayList<ContainerSizeInfo>();
                    csListInfos.add(clist);
                }

                int ncidsFound = 0;
                // One timestamp for the whole pass, so every container's recency is judged against
                // the same instant.
                long curTime = System.currentTimeMillis();
                for (int cid : cIds) {
                    // First pass: full replica checks, no inactive-list requirement, and no pool
                    // passed, since that mode does not use one.
                    ContainerSizeInfo csInfo = getContainerUsageInfo(cid, null, true, false);
                    if (csInfo == null) {
                        continue;
                    }
                    csListInfos.get(getContainerType(csInfo, curTime)).add(csInfo);
                    ncidsFound++;
                }

                // Example: a pool at 92 percent with nothing moving out goes on to the second
                // pass; at 89 percent, or with one container moving out, it returns.
                if (ncidsFound == 0) {
                    // No candidates found. If the sp is at least 90% used and has no
                    // containers moving out, try again with the containers that have
                    // this storage pool in their inactive list.
                    if (sp.getDiskUsedPercentage() >= 90 &&
                            sp.outTransitNumContainers() <= 0) {
                        if (sp.canLogCannotMoveMsg()) {
                            if (LOG.isWarnEnabled()) {
                                LOG.warn("moveSomeContainersFromSp : " +
                                        "no candidate containers found " + sp.getSpId() + " in first pass, " + 
                                        "will check for candidates among inactive " +
                                        " containers in second pass");
                            }
                        }
                    } else {
                        if (sp.canLogCannotMoveMsg()) {
                            if (LOG.isWarnEnabled()) {    
                                LOG.warn("moveSomeContainersFromSp : no candidate containers found " + sp.getSpId());
                            }
                        }
                        return;
                    }
                    // The second pass skips the replica-count checks and keeps only containers
                    // whose inactive server list names this pool. The lists are still empty, so
                    // ncidsFound counts again from 0.
                    for (int cid : cIds) {
                        ContainerSizeInfo csInfo =
                            getContainerUsageInfo(cid, sp, false, true);
                        if (csInfo == null) {
                            continue;
                        }
                        csListInfos.get(getContainerType(csInfo, curTime)).add(csInfo);
                        ncidsFound++;
                    }
                    if (ncidsFound == 0) {
                        if (sp.canLogCannotMoveMsg()) {
                            if (LOG.isWarnEnabled()) {    
                                LOG.warn("moveSomeContainersFromSp : " +
                                        "no candidate containers found in second pass also " + sp.getSpId());
                            }
                        }
                        return;
                    }
                }

                int numMoved = 0;
                // find candidate containers to move from this sp
                // try moving container along the hierarchy in the order
                // inactive_big, inactive_small, active_big, active_small.
                for (int i=0; i<nlists; i++) {
                    List<ContainerSizeInfo> clist = csListInfos.get(i);
                    if (clist.isEmpty()) {
                        continue;
                    }
                    // Shuffling randomizes picks within a category, so repeated passes over a pool
                    // do not always try the same container first.
                    Collections.shuffle(clist);
                    for (ContainerSizeInfo csinfo : clist) {
                        int cid = csinfo.getContainerId();
                        // Destinations are limited to the given fullness range and no location is
                        // passed. A null result or a null destination means this container found
                        // no target, and the next one is tried.
                        int sizeMB = Util.getContainerActualSize(csinfo);
                        // move container to new 
                        Server[] servers = 
                                ContainerReplicasManager.getInstance().containerMove(cid,
                                                                     sizeMB,
                                                                     sp.getSpId(),
                                                                     sp.getFileServerId(),
                                                                     minLevel,
                                                                     maxLevel,
                                                                     null,
                                                                     null);
                        Server toServer = null;
                        Server fromServer = null;
                        if (servers != null) {
                            toServer = servers[0];
                            fromServer = servers[1];
                        }
                        
                        if (toServer == null) {
                            continue;
                        }
                        
                        // Null if topology does not know the pool; it is used only for the log
                        // text.
                        StoragePool toSp = topology.getStoragePool(toServer.getSpInfo().getSpId());

                        if (LOG.isInfoEnabled()) {
                            ContainerInfo info = containersMap.containerLookup(cid);
                            if (info != null) {
                                StringBuilder sb = new StringBuilder("ClusterAvg ");
                                sb.append(clusterAvg);
                                sb.append(" moving container of size ");
                                sb.append(sizeMB);
                                sb.append("MB from ");
                                sb.append(sp.printable(topology));
                                sb.append(" to ");
                                if (toSp != null) {
                                    sb.append(toSp.printable(topology));
                                } else {
                                    sb.append(toServer.getSpInfo().getSpId());
                                }
                                
                                String msg = containers.printContainerInfoWithContext(info, sb);
                                LOG.info(msg);
                            }
                        }

                        // Registered the same way as an explicit move: the source pool's transit
                        // mark first, then the map entry that stops the container from being
                        // chosen again.
                        MoveContainerWorkItem wi =
                            new MoveContainerWorkItem(cid, sizeMB, sp.getSpId(), sp.getFileServerId(),
                                                      toServer.getSpInfo().getSpId(), toServer.getServerId(),
                                                      fromServer.getServerId());
                        setInTransit(wi);

                        activeContainerMoves.put(cid, wi);

                        // After each start the two stop conditions are checked, and done carries
                        // the break out of the outer category loop as well.
                        numMoved++;

                        // Check whether we exceeded max in flight BW for input param sp
                        // once maximum inflight BW for the sp is reached we stop moving containers from this sp
                        if (sp.outTransitPercentage() >= confMaxOutTransitPercentage) {
                            done = true;
                            break;
                        }
                        // we have exceeded the maximum number
                        // of allowed moves for this cluster
                        if (activeContainerMoves.size() >= maxActiveMoves) {
                            done = true;
                            break;
                        }
                    }
                    if (done) {
                        break;
                    }
                }

                // The warning is issued only when no list produced a started move, and only if the
                // pool's log flag allows it.
                if (numMoved == 0) {
                    if (sp.canLogCannotMoveMsg()) {
                        if (LOG.isWarnEnabled()) {    
                            LOG.warn("moveSomeContainersFromSp : could not move any containers from sp "
                                     + sp.getSpId());
                        }
                    }
                }
            } finally {
                diskBalancerLock.unlock();
            }
        }

        // Balance storage pools by moving containers from the fuller
        // bins to the less full bins.
        private void checkStoragePools() {

            // Bin 0 is the destination floor for both passes.
            int UNDERUSED_BIN = 0;
            // With one active server or none, there is no other node to receive containers.
            if (topology.getNumActiveServers() <= 1) {
                return;
            }

            // The dump goes to DBLOG when the log frequency has elapsed or balancer logging is
            // forced to 1. lastPrintedTime is updated only at the end, so the start, the lists and
            // the end of one dump are written in the same round.
            if (diskBalancerLogFreqeuncyElapsed() || conf.cldbBalancerLogging() == 1) {
                DBLOG.info("... DiskBalancer dump start ...");
            }

           LoadTracker loadTracker = topology.getLoadTracker();
           // The fullness lists are rebuilt from the topology every round, before any bin index is
           // read.
           loadTracker.populateFullnessLists(topology);
           
           if (diskBalancerLogFreqeuncyElapsed() || conf.cldbBalancerLogging() == 1) {
            loadTracker.printFullnessListsInfo(topology);
           }

           // try moving containers starting from the most full bin that is 
           // above the average bin to the least full bins
           moveContainersFromSp(loadTracker.getNumLevels()-1,
                                loadTracker.getAvgBinIndex()+1, 
                                UNDERUSED_BIN, conf.cldbDiskBalancerThresholdPercentage());

           // balance storage pools that are in the average and below-average bins
           if (canBalanceBelowAvgBins() && avgBinsBalancingFrequencyElapsed()) {
               if (LOG.isInfoEnabled()) {
                   LOG.info("Balancing SPs in the average and below-average bins");
               }
               // Average and below-average pools, down to bin 1, may move containers into bin 0
               // using the lower-bins threshold; bin 0 is never a source. Example: with average
               // bin 3, levels 3, 2 and 1 are tried, targeting bins 0 to 2, 0 to 1, and 0.
               moveContainersFromSp(loadTracker.getAvgBinIndex(), 
                                    1, 
                                    UNDERUSED_BIN, conf.getLowerBinsBalancingThreshold());
               // Recorded only when this pass runs, so avgBinsBalancingFrequencyElapsed spaces
               // these passes by the configured frequency.
               this.belowAvgBinsBalancingTime = System.currentTimeMillis();
           }

            if (diskBalancerLogFreqeuncyElapsed() || conf.cldbBalancerLogging() == 1) {
                DBLOG.info("... DiskBalancer dump end ...");
                lastPrintedTime = System.currentTimeMillis();
            }
        }

        /**
         * Both interval checks compare the milliseconds elapsed since a recorded time with a
         * configured value. This one uses >=, while avgBinsBalancingFrequencyElapsed uses a strict
         * >.
         */
        private boolean diskBalancerLogFreqeuncyElapsed() {
            return (System.currentTimeMillis() - lastPrintedTime >= conf.getLoadTrackerInfoLogFrequency());
        }

        private boolean avgBinsBalancingFrequencyElapsed() {
            return (System.currentTimeMillis() - this.belowAvgBinsBalancingTime) >
                            conf.belowAvgBinsBalancingFrequency();
        }

        private boolean canBalanceBelowAvgBins() {
            // Below-average balancing needs fewer active moves than half the cap. Example: a cap
            // of 3 gives 1.5, so it runs with 0 or 1 moves active; a cap of 1 gives 0.5, so it
            // runs only with none.
            return (activeContainerMoves.size() < 0.5*maxActiveMoves);
        }

        private boolean wasContainerRecentlyModified(ContainerSizeInfo csinfo, long curTime) {
            // A container without an mtime counts as inactive, which places it in an earlier-tried
            // list.
            if (!csinfo.hasMtime()) {
                return false;
            }
            // Active means modified strictly inside the skip window. Example: with a 600000 ms
            // window, an mtime 599999 ms ago is active and one 600000 ms ago is not.
            if ((curTime - csinfo.getMtime()) < skipIfActiveInLastNumMillis) {
                return true;
            }
            return false;
        }

        private int getContainerType(ContainerSizeInfo csinfo, long curTime) {
            boolean recentlyActive = wasContainerRecentlyModified(csinfo, curTime);
            int sizeMB = Util.getContainerActualSize(csinfo);
            boolean bigContainer = false;
            // Big means at least three quarters of the configured container size, using integer
            // division. Example: a 30000 MB setting gives a 22500 MB cutoff, so a 22499 MB
            // container counts as small.
            if (sizeMB >= ((3*conf.cldbContainerSizeMB())/4)) {
                bigContainer = true;
            }

            // Recency outranks size, so any recently modified container lands in an active list
            // whatever its size.
            if (recentlyActive) {
                if (bigContainer) {
                    return ContainerListType.ACTIVE_BIG.id();
                }
                return ContainerListType.ACTIVE_SMALL.id(); 
            }
            if (bigContainer) {
                return ContainerListType.INACTIVE_BIG.id();
            }
            return ContainerListType.INACTIVE_SMALL.id();
        }

        private void dumpList(List<ContainerSizeInfo> clist) {
            // Writes nothing unless debug logging is enabled; otherwise logs one line per
            // container with its id, actual size and mtime as a date.
            if (!LOG.isDebugEnabled()) {
                return;
            }
            for (ContainerSizeInfo csinfo : clist) {
                StringBuilder sb = new StringBuilder();
                sb.append("cid: ");
                sb.append(csinfo.getContainerId());
                sb.append(" size: ");
                sb.append(Util.getContainerActualSize(csinfo));
                sb.append(" MB ");
                sb.append(" lastModified: ");
                sb.append(new Date(csinfo.getMtime()).toString());
                LOG.debug(sb.toString());
            }
        }
        /**
         * Looks up the container, its volume and its size info, and returns null if any is missing
         * or canMoveContainer rejects it. Failure reasons go only to the debug log, since no
         * errMsg is passed. The two flags select between the planner's first and second pass.
         */
        private ContainerSizeInfo getContainerUsageInfo(int cid,
                                                        StoragePool sp,
                                                        boolean checkValidReplicaCount,
                                                        boolean checkSpInInvalList) {
            ContainerInfo cinfo = containersMap.containerLookup(cid);
            if (cinfo == null) {
                 if (LOG.isDebugEnabled()) {
                    LOG.debug("moveSomeContainersFromSp : failed as container "
                        + cid + " not found");
                }
                 return null;
            }

            int volumeId = cinfo.getVolumeId();

            VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volumeId);
            if (vm == null)  {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("moveSomeContainersFromSp : " +
                        "Faild to fetch VolumeInfoInMemory for volume Id: " + volumeId);
                }
                return null;
            }

            ContainerSizeInfo csinfo = containersMap.containerSizeInfoLookup(cid);
            if (csinfo == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("moveSomeContainersFromSp : container "
                             + cid + " containerSizeInfo not found");
                }
                return null;
            }

            // check whether we can move this container
            if (!canMoveContainer(cid,
                                  cinfo, 
                                  csinfo,
                                  vm,
                                  sp, checkValidReplicaCount, checkSpInInvalList, null)) {
                return null;
            }
            return csinfo;
        }
    }
}
