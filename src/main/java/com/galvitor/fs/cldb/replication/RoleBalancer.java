/*
 * Moves the master, intermediate and tail roles of container replicas between storage pools so
 * that each pool carries a share set by a RoleBalancerStrategy. A daemon thread wakes every minute
 * and prunes finished switches from activeRoleSwitches. Once the startup and sleep intervals have
 * passed, it groups data containers per eligible volume, and each volume's root name container
 * across all volumes, into per-pool ContainersList buckets. It then asks each pool to shed masters
 * and, for cascade chains, to take on tails, through ReplicaChainManager. Concurrent switches are
 * capped by throttleOnActiveSwitches, and a pass aborts once its time limit runs out.
 * activeRoleSwitches is also read by callers that ask about blocked updates, alarms and
 * diagnostics, and startRoleBalancer must run before the thread can do any work.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.ReplicaChainManager;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.RBalSpBalancingInfo;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common.ContainerReplType;
import com.galvitor.fs.proto.Common.Server;
import com.galvitor.kvstore.KvStoreException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Singleton reached only through getInstance; its handles to containers, volumes, topology and
 * configuration stay null until startRoleBalancer assigns them.
 */
public class RoleBalancer {
    private static final Logger LOG = LogManager.getLogger(RoleBalancer.class);
    /**
     * Separate logger that receives the detailed before/after dumps whenever role balancer logging
     * is switched on in the configuration, independent of LOG's level.
     */
    private static final Logger RBLOG = LogManager.getLogger("CLDBRoleBalancerLogger");

    // One balancer iteration runs for at most 15 minutes.
    private static final long ROLE_BALANCER_EXPIRATION_TIME = 15*60*1000;

    /**
     * Volume whose name matches this, ignoring case, is never balanced by skipBalancingForVolume.
     */
    static final private String CLDB_VOLUME_NAME = "mapr.cldb.internal";

    /**
     * Created with the singleton but started only by startRoleBalancer.
     */
    private RoleBalancerThread roleBalancerThread;
    private ActiveContainersMap containersMap;
    private ActiveVolumeMap volumeMap;
    private Containers containers;
    private Topology topology;
    private CLDBConfiguration conf;
    /**
     * Recomputed at the start of every pass from the node count; throttleOnActiveSwitches waits
     * while activeRoleSwitches holds this many entries or more.
     */
    private int maxActiveSwitches;
    /**
     * Milliseconds; a container whose size info shows an mtime newer than this is left alone by
     * wasContainerRecentlyModified.
     */
    private long skipIfActiveInLastNumMillis;
    /**
     * Set at the start of each pass; every expiry check measures elapsed time from this value.
     */
    private long balancerIterationStartTime;
    /**
     * Flipped after every pass so name and data containers take turns going first.
     */
    private boolean balanceNameContainersFirst;
    /**
     * These counters and timeOfLastSwitch change only in checkActiveSwitches, when a finished
     * switch entry is deleted, and are reported by getMetrics.
     */
    private long numNameContainerSwitches;
    private long numDataContainerSwitches;
    private long timeOfLastSwitch;
    /**
     * Keyed by container id, one entry per switch still in flight; entries come from successful
     * switches and recordBalancingInfo and leave through checkActiveSwitches or
     * areAlarmsInhibited.
     */
    private Map<Integer, RoleSwitchWorkItem> activeRoleSwitches = new ConcurrentHashMap<Integer, RoleSwitchWorkItem>();
    private StoragePoolManager spManager;

    private final ReplicaChainManager replicaChainMgr;

    // Internal Structures

    private class RoleBalancerThread implements Runnable {
        /**
         * Daemon thread, so it does not keep the process alive; the name "RBal" identifies it in
         * thread dumps.
         */
        Thread thread = new Thread(this, "RBal");

        RoleBalancerThread() {
            thread.setDaemon(true);
        }

        void startThread() {
            thread.start();
        }

        @Override
        public void run() {
            // sleepSec counts seconds since the last balancing pass and keeps counting through the
            // startup wait, so a startup interval at least as long as the sleep interval leads to
            // a pass as soon as startup ends.
            boolean waitingForStartup = true;
            int sleepSec = 0;
            while (true) {
                try {
                    Thread.sleep(60000);
                    sleepSec += 60;
                    // Example: with a startup interval of 600 and a sleep interval of 900, the
                    // first minutes only sleep, pruning starts at 600 seconds, and the first pass
                    // runs at 900.
                    if (waitingForStartup && (sleepSec < conf.cldbBalancerStartupIntervalSec())) {
                        continue;
                    }

                    waitingForStartup = false;
                    // Pruning runs every minute after startup even when no pass is due, so
                    // finished switches leave the map and the counters move between passes.
                    checkActiveSwitches();
                    if (sleepSec < conf.cldbRoleBalancerSleepIntervalSec()) {
                        continue;
                    }
                    sleepSec = 0;

                    boolean moreWorkPending = false;
                    do {
                        // Check if CLDB Role Balancer Has been paused
                        if (conf.cldbRoleBalancerPaused()) {
                            break;
                        }

                        int numServers = topology.getNumNodes();
                        // With one node there is no other pool to hand a role to.
                        if (numServers <= 1) {
                            break;
                        }

                        balancerIterationStartTime = System.currentTimeMillis();
                        // Example: 5 percent of 40 nodes gives 2.0, truncated to 2, plus 1 is 3
                        // concurrent switches; 5 percent of 10 nodes gives 0.5, truncated to 0,
                        // plus 1 is 1, so the cap is never below one.
                        maxActiveSwitches = (int)(((double)conf.cldbRoleBalancerMaxSwitchesInPercentageOfNodes() * numServers) / 100) + 1;
                        skipIfActiveInLastNumMillis = conf.cldbRoleBalancerSkipContainerActiveSec() * 1000;

                        boolean dumpInfo = conf.isRoleBalancerLoggingOn();
                        // Each container type goes first on alternate passes, so the type cut
                        // short when one pass expires starts first in the next.
                        if (balanceNameContainersFirst) {
                            balanceNameContainerRoles(dumpInfo);
                            balanceDataContainerRoles(dumpInfo);
                        } else {
                            balanceDataContainerRoles(dumpInfo);
                            balanceNameContainerRoles(dumpInfo);
                        }

                        balanceNameContainersFirst = !balanceNameContainersFirst;

                        // An expired iteration may have left work undone, so run another one
                        if (balancerIterationExpired()) {
                            moreWorkPending = true;
                        } else {
                            moreWorkPending = false;
                        }

                    } while (moreWorkPending);

                } catch (KvStoreException kvse) {
                    CLDBServerHolder.getInstance().getCLDB().shutdown(
                            "KvStoreException: in RoleBalancerThread. Shutting down CLDB " + kvse.getLocalizedMessage(),
                            kvse);
                } catch (OutOfMemoryError oom) {
                    CLDBServerHolder.getInstance().handleOOM(oom);
                } catch (Throwable t) {
                    LOG.error("RoleBalancerThread error", t);
                }
            }
        }
    }

    /**
     * One in-flight switch; creationTime is passed to the Containers queries as the moment the
     * switch began, and tailFsid is the server whose replica gave up its master or intermediate
     * role.
     */
    private class RoleSwitchWorkItem {
        private int cid;
        private boolean isNameContainer;
        private long tailFsid;
        private long creationTime;

        RoleSwitchWorkItem(int cid, boolean isNm, long tailFsid) {
            this.cid = cid;
            this.isNameContainer = isNm;
            this.tailFsid = tailFsid;
            this.creationTime = System.currentTimeMillis();
        }

        /**
         * Updates count as blocked until Containers reports they may be unblocked for this cid and
         * start time.
         */
        private boolean areUpdatesBlocked() {
            return !containers.canUnblockUpdates(cid, creationTime);
        }

        private boolean canDeleteBalancingEntry() {
            return containers.canDeleteBalancingEntry(cid, creationTime);
        }

        private boolean areAlarmsInhibited() {
            return containers.areAlarmsInhibited(cid, creationTime);
        }
    }

    /**
     * Per-storage-pool view of one balancing scope, which is a single volume for data containers
     * and every root name container for name containers. Each cid this pool holds sits in exactly
     * one role list, and all sizes are in MB from containerSizeMap.
     */
    abstract class ContainersList {
        /**
         * Distinct from -1, which means only that one cid was skipped; -2 makes callers stop
         * balancing the whole scope.
         */
        static final protected int ABORT_ROLEBALANCING = -2;

        String spId;
        /**
         * Server id of the first replica seen on this pool while bucketing; it is passed to
         * ReplicaChainManager as the source server of a switch.
         */
        long fsId;
        /**
         * Float because NameContainers keeps an average of namespace replica counts;
         * DataContainers stores the volume's whole replica count.
         */
        float replFactor;
        CidList masters;
        CidList tails;
        /**
         * Shared by every pool bucketed in the same pass, so each cid's size is looked up once and
         * all pools count the same size for it.
         */
        Map<Integer, Integer> containerSizeMap;
        protected RoleBalancerStrategy balancingStrategy;
        // IP Address of an arbitrary node in this storage pool
        String hostAddress;
        /**
         * Count and total MB of this pool's masters that the volume still lists in its assign
         * cache; these are only reported, not used for balancing.
         */
        private int assignCacheCntrsCount;
        private long assignCacheCntrsSize;

        /**
         * Insertion-ordered set of cids with a running total of their sizes in MB, so size checks
         * need no rescans.
         */
        protected class CidList {
            private Set<Integer> cids;
            private long dataSize;

            public CidList() {
                this.cids = new LinkedHashSet<Integer>();
                this.dataSize = 0;
            }

            long getDataSize() {
                return dataSize;
            }

            int getNumContainers() {
                return cids.size();
            }

            /**
             * Returns -1 for a duplicate and leaves the total unchanged, ABORT_ROLEBALANCING when
             * no size can be found, and 0 once the cid is added and its size counted.
             */
            int add(int cid) {
                if (cids.contains(cid)) {
                    return -1;
                }

                // Sizes are fetched once and cached in the shared map, so later adds of the same
                // cid on other pools reuse the value.
                Integer cidSize = containerSizeMap.get(cid);
                if (cidSize == null) {
                    cidSize = getCidSize(cid);
                    if (cidSize == null) {
                        return ABORT_ROLEBALANCING;
                    }
                    containerSizeMap.put(cid, cidSize);
                }

                cids.add(cid);
                this.dataSize += cidSize;
                return 0;
            }

            /**
             * Returns -1 and leaves the total alone if the cid is absent, so removing a cid from a
             * list it was never in is harmless.
             */
            int remove(int cid) {
                if (cids.remove(cid)) {
                    subtractCidSize(cid);
                    return 0;
                }
                return -1;
            }

            /**
             * Adjusts only the running total and never the set; callers pair it with
             * Iterator.remove, which bypasses remove's size bookkeeping.
             */
            void subtractCidSize(int cid) {
                Integer cidSize = containerSizeMap.get(cid);
                if (cidSize != null) {
                    this.dataSize -= cidSize;
                }
            }

            Iterator<Integer> iterator() {
                return cids.iterator();
            }
        }

        // Methods that may be specific to the container type
        abstract long totalSize();
        abstract int numContainers();

        // Generic methods
        int getNumMasters() {
            return masters.getNumContainers();
        }

        long getSizeofMasters() {
            return masters.getDataSize();
        }

        int getNumTails() {
            return tails.getNumContainers();
        }

        long getSizeofTails() {
            return tails.getDataSize();
        }

        public abstract CLDBProto.RBalSpBalancingInfo getSpBalancingInfo();

        /**
         * Produces lines like the pool address, the replication factor, then "[Containers] C: 12
         * S: 3400", "[M] C: 5 D: 4 S: ... D: ..." and "[T] ...", where C is a count, S a size in
         * MB and D the desired value; fields not set in the message are left out.
         */
        String getFormattedSpBalancingInfo(CLDBProto.RBalSpBalancingInfo spInfo) {
            StringBuilder str = new StringBuilder();
            String separator = System.getProperty("line.separator");
            if (spInfo.hasSpId()) {
                str.append(getFormattedSpAddress(this.spId));
                str.append(separator);
            }

            if (spInfo.hasReplFactor()) {
                str.append(spInfo.getReplFactor());
                str.append(separator);
            }

            str.append("[Containers]");
            if (spInfo.hasNumContainers()) {
                str.append(" C: " + spInfo.getNumContainers());
            }

            if (spInfo.hasSizeofContainers()) {
                str.append(" S: " + spInfo.getSizeofContainers());
            }
            str.append(separator);

            str.append("[M]");
            if (spInfo.hasNumMasters()) {
                str.append(" C: " + spInfo.getNumMasters());
            }

            if (spInfo.hasDesiredNumMasters()) {
                str.append(" D: " + spInfo.getDesiredNumMasters());
            }

            if (spInfo.hasSizeofMasters()) {
                str.append(" S: " + spInfo.getSizeofMasters());
            }

            if (spInfo.hasDesiredSizeofMasters()) {
                str.append(" D: " + spInfo.getDesiredSizeofMasters());
            }

            str.append(separator);

            str.append("[T]");
            if (spInfo.hasNumTails()) {
                str.append(" C: " + spInfo.getNumTails());
            }

            if (spInfo.hasDesiredNumTails()) {
                str.append(" D: " + spInfo.getDesiredNumTails());
            }

            if (spInfo.hasSizeofTails()) {
                str.append(" S: " + spInfo.getSizeofTails());
            }

            if (spInfo.hasDesiredSizeofTails()) {
                str.append(" D: " + spInfo.getDesiredSizeofTails());
            }

            return str.toString();
        }

        // Dumps the replicas info
        protected void printReplicasInfo(boolean dumpInfo) {
            // The message is built only when debug is on or a dump was asked for, since
            // getSpBalancingInfo runs the strategy's calculations.
            if (LOG.isDebugEnabled() || dumpInfo) {
                RBalSpBalancingInfo spBalancingInfo = getSpBalancingInfo();
                String msg = getFormattedSpBalancingInfo(spBalancingInfo);
                LOG.debug(msg);
                if (dumpInfo) {
                    RBLOG.info(msg);
                }
            }
        }

        /**
         * A cid's master may move only if it has not changed recently, still has its master on
         * this pool, has another active replica, optionally has as many active replicas as the
         * replication factor, and is not empty. The checks run on fresh lookups, because the
         * buckets are a snapshot taken earlier in the pass.
         */
        protected boolean canChangeMasterReplicaRole(CLDBProto.ContainerInfo cInfo,
                boolean checkForReplFactor, long curTime) {
            int cid = cInfo.getContainerId();
            if (wasContainerRecentlyModified(cid, curTime)) {
                LOG.debug("Skipping Cid {} Container was modified recently", cid);
                return false;
            }

            if (!cInfo.hasMServer() || cInfo.getMServer().getSpInfo() == null) {
                LOG.debug("Skipping Cid {} Master not present", cid);
                return false;
            }

            // The bucket was built earlier in the pass, so the master may have moved since;
            // comparing the current master pool with this pool catches that.
            if (!this.spId.equalsIgnoreCase(cInfo.getMServer().getSpInfo().getSpId())) {
                LOG.debug("Skipping Cid {} Master has changed", cid);
                return false;
            }

            // A switch needs at least one other active replica to take the master role.
            if (cInfo.getAServersCount() <= 1) {
                LOG.debug("Skipping Cid {} Container has too few active replicas", cid);
                return false;
            }

            // Example: a volume with 3 replicas and a container with only 2 active is skipped when
            // the caller asks for this check.
            if (checkForReplFactor && cInfo.getAServersCount() < this.replFactor) {
                LOG.debug("Skipping Cid {} Container has too few active replicas", cid);
                return false;
            }

            // Avoid balancing empty containers
            if (this.containerSizeMap.get(cid) == 0) {
                LOG.debug("Skipping Cid {} Container is of size 0", cid);
                return false;
            }
            return true;
        }

        public int getAssignCacheCntrsCount() {
            return assignCacheCntrsCount;
        }

        public void incAssignCacheCntrsCount(int value) {
            assignCacheCntrsCount += value;
        }

        public long getAssignCacheCntrsSize() {
            return assignCacheCntrsSize;
        }

        public void incAssignCacheCntrsSize(long value) {
            assignCacheCntrsSize += value;
        }
    }

    /**
     * Per-pool buckets of the volumes' root name containers; here a pool holds masters and tails
     * only, and only the master count is balanced.
     */
    private class NameContainers extends ContainersList {
        /**
         * Running sum of the namespace replica counts passed to addContainer; replFactor is this
         * sum divided by the number of cids held.
         */
        private float cumulativeReplFactor;

        NameContainers(String spId, long fsId, RoleBalancerStrategy balancingStrategy) {
            this.spId = spId;
            this.fsId = fsId;
            this.balancingStrategy = balancingStrategy;
            masters = new CidList();
            tails = new CidList();
        }

        /**
         * Must run before addContainer, because adding a cid reads containerSizeMap.
         */
        void init(Map<Integer, Integer> containerSizeMap, String hostAddress) {
            this.containerSizeMap = containerSizeMap;
            this.hostAddress = hostAddress;
        }

        void addContainer(ContainerInfo cInfo, int replicationFactor) {
            assert(replicationFactor != 0);

            int cid = cInfo.getContainerId();
            // A replica on this pool is a master only if the container's current master is on this
            // pool; every other replica here counts as a tail.
            if (cInfo.hasMServer() && this.spId.equalsIgnoreCase(cInfo.getMServer().getSpInfo().getSpId())) {
                masters.add(cid);
            } else {
                tails.add(cid);
            }

            // Example: adding root containers of volumes with 3 and 2 namespace replicas gives a
            // sum of 5 over 2 cids, so replFactor is 2.5.
            cumulativeReplFactor += replicationFactor;
            this.replFactor = cumulativeReplFactor / numContainers();
        }

        @Override
        public int numContainers() {
            return (masters.getNumContainers() + tails.getNumContainers());
        }

        @Override
        public long totalSize() {
            return (masters.getDataSize() + tails.getDataSize());
        }

        @Override
        public CLDBProto.RBalSpBalancingInfo getSpBalancingInfo() {
            CLDBProto.RBalSpBalancingInfo.Builder spBalancingInfoBuilder = CLDBProto.RBalSpBalancingInfo.newBuilder();
            spBalancingInfoBuilder.setSpId(this.spId);
            spBalancingInfoBuilder.setHostAddress(hostAddress);
            spBalancingInfoBuilder.setReplFactor(this.replFactor);
            spBalancingInfoBuilder.setNumContainers(this.numContainers());
            spBalancingInfoBuilder.setSizeofContainers(this.totalSize());
            spBalancingInfoBuilder.setAssignCacheCntrsCount(this.getAssignCacheCntrsCount());
            spBalancingInfoBuilder.setAssignCacheCntrsSize(this.getAssignCacheCntrsSize());
            balancingStrategy.populateMastersInfo(this, spBalancingInfoBuilder);
            return spBalancingInfoBuilder.build();
        }

        /**
         * Walks this pool's masters in insertion order, moving each to another pool until the
         * strategy says enough masters are gone, a switch aborts, or the masters run out. Returns
         * ABORT_ROLEBALANCING on abort and 0 otherwise, because one cid that cannot move is only
         * skipped.
         */
        int reduceMasters(Map<String, NameContainers> spIdToNameContainers, boolean dumpInfo) {
            if (balancingStrategy.shouldReduceMasters(this)) {
                if (dumpInfo) {
                    RBLOG.info("Reducing Masters on StoragePool {}", getFormattedSpAddress(this.spId));
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Reducing Masters on StoragePool {}", getFormattedSpAddress(this.spId));
                }

                printReplicasInfo(dumpInfo);
            }

            int retval = 0;
            // Kept only to log how many MB of masters the loop moved.
            long initialSize = masters.getDataSize();
            long curTime = System.currentTimeMillis();
            Iterator<Integer> iterator = this.masters.iterator();
            // The strategy is asked again before each cid because every switch changes this pool's
            // counts and sizes.
            while (iterator.hasNext() && balancingStrategy.shouldReduceMasters(this)) {
                // Exit on abort as well
                if (retval == ABORT_ROLEBALANCING) {
                    break;
                }

                int cid = iterator.next();
                retval = switchMasterToTail(cid, spIdToNameContainers, dumpInfo, curTime);
                if (retval == 0) {
                    // Iterator.remove avoids a ConcurrentModificationException on the
                    // LinkedHashSet, but it skips CidList's size bookkeeping, so the size is taken
                    // off here; the order of the two calls does not matter because subtractCidSize
                    // only reads the map.
                    this.masters.subtractCidSize(cid);
                    iterator.remove();
                    continue;
                }
            }

            if (initialSize > masters.getDataSize()) {
                RBLOG.info("{} Reduced the size of NC masters by {} MB",
                        getFormattedSpAddress(this.spId),
                        (initialSize - this.masters.getDataSize()));
            }

            return retval == ABORT_ROLEBALANCING ? retval : 0;
        }

        /**
         * Tries to hand the master role of one name container to another replica. Returns 0 on
         * success, -1 when the cid is skipped, and ABORT_ROLEBALANCING when the pass time ran out
         * while waiting for a free switch slot.
         */
        private int switchMasterToTail(int cid,
                Map<String, NameContainers> spIdToNameContainers,
                boolean dumpInfo, long curTime) {
            // Fresh lookup with locations, since the master and the active list may have changed
            // after bucketing.
            ContainerInfo cInfo = containersMap.containerLookup(cid);
            if (cInfo == null) {
                LOG.debug("Skipping Cid {} ContainerInfo not found", cid);
                return -1;
            }

            // Name containers skip the replication factor check, so any container with two or more
            // active replicas qualifies.
            if (!canChangeMasterReplicaRole(cInfo, false, curTime)) {
                return -1;
            }

            if (cInfo.getMServer().getSpInfo().getSpId() == null) {
                return -1;
            }

            // Position 0 is skipped and the other active replicas are tried in list order; the
            // first one on a heartbeating, known pool that the strategy lets take one more master
            // becomes the new master.
            for (int i = 1; i < cInfo.getAServersCount(); ++i) {
                String newMasterSpId = cInfo.getAServers(i).getSpInfo().getSpId();
                if (!spManager.isStoragePoolHeartbeating(newMasterSpId)) {
                    continue;
                }

                long newMasterFsId = cInfo.getAServers(i).getServerId();
                NameContainers newMasterSpContainers = spIdToNameContainers.get(newMasterSpId);
                if (newMasterSpContainers == null) {
                    LOG.debug("Skipping Cid {} Has unknown replica {}", cid, newMasterSpId);
                } else if (!balancingStrategy.canAddOneMaster(newMasterSpContainers, cid)) {
                        LOG.debug("Skipping Cid {} replica {} has too many masters", cid, newMasterSpId);
                } else {
                    // Throttling may wait up to the pass's time limit, so expiry is checked again
                    // right after it.
                    throttleOnActiveSwitches();
                    if (balancerIterationExpired(System.currentTimeMillis())) {
                        return ABORT_ROLEBALANCING;
                    }

                    if (dumpInfo) {
                        RBLOG.info("[Before Switch] {}", containers.printContainerInfo(cInfo));
                    }

                    String logMsg = null;
                    if (LOG.isInfoEnabled()) {
                        logMsg = "[Switching Master] Name cid " + cid +
                                " from " + getFormattedSpAddress(this.spId) +
                                " to " + getFormattedSpAddress(newMasterSpContainers.spId);
                    }
                    // Name containers always use the star-style master switch here, whatever the
                    // volume's data replication type.
                    boolean retval = ReplicaChainManager.getInstance().switchMasterForStar(
                            cid, this.fsId, newMasterFsId, true, logMsg);
                    if (retval) {
                        if (dumpInfo) {
                            RBLOG.info("[Switching Master] Name cid {} from {} to {}",
                                    cid,
                                    getFormattedSpAddress(this.spId),
                                    getFormattedSpAddress(newMasterSpContainers.spId));

                            ContainerInfo updatedCInfo = containersMap.containerLookup(cid);
                            if (updatedCInfo != null) {
                                RBLOG.info("[After Switch] {}", containers.printContainerInfo(updatedCInfo));
                            }
                        }
                        // Recorded only after a successful switch; tailFsid is this pool's server,
                        // which has just given up the master role.
                        activeRoleSwitches.put(cid, new RoleSwitchWorkItem(cid, cInfo.getNameContainer(), fsId));
                        // This pool only gains the cid as a tail; the caller's iterator removes it
                        // from masters. The new master pool's lists change here too, so its
                        // strategy checks reflect the switch.
                        moveFromMastersToTails(cid);
                        newMasterSpContainers.moveFromTailsToMasters(cid);
                        return 0;
                    }
                }
            }

            return -1;
        }

        /**
         * Only adds to tails, because reduceMasters is iterating masters and removes the cid
         * through its iterator.
         */
        private void moveFromMastersToTails(int cid) {
            this.tails.add(cid);
        }

        /**
         * Used on the receiving pool: the cid leaves its tails, with the size taken off, and joins
         * its masters.
         */
        private void moveFromTailsToMasters(int cid) {
            this.tails.remove(cid);
            this.masters.add(cid);
        }
    }

    /**
     * Per-pool buckets of one volume's data containers. Cascade chains add an intermediate role
     * between master and tail, and both masters and tails are balanced.
     */
    private class DataContainers extends ContainersList {
        /**
         * Only filled for CASCADE volumes, where it holds replicas that are neither the master nor
         * the last in the chain.
         */
        CidList intermediateCids;
        /**
         * Replication type read when bucketing began; balancing aborts if the volume's current
         * type no longer matches it, or if a container has a different type.
         */
        ContainerReplType replType;
        VolumeInfoInMemory vm;

        DataContainers(String spId, long fsId, RoleBalancerStrategy balancingStrategy) {
            this.spId = spId;
            this.fsId = fsId;
            this.balancingStrategy = balancingStrategy;
            masters = new CidList();
            intermediateCids = new CidList();
            tails = new CidList();
        }

        void init(VolumeInfoInMemory vm, ContainerReplType initialReplType,
                Map<Integer, Integer> containerSizeMap, String hostAddress) {
            this.hostAddress = hostAddress;
            this.containerSizeMap = containerSizeMap;
            this.vm = vm;
            this.replType = initialReplType;
            // Whole replica count from the volume's policy, used by the active-replica checks.
            this.replFactor = getReplFactor(vm);
        }

        /**
         * idx is the replica's position in the container's active server list, so its role can be
         * told apart in a cascade chain. Returns -1 without adding anything when the container's
         * type differs from the volume's, and that makes bucketing give up on the volume.
         */
        int addContainer(ContainerInfo cInfo, int idx) {
            // Log every replication type mismatch that aborts balancing.
            if (cInfo.getType() != replType) {
                RBLOG.info("[ReplType Mismatch] Volume Name: {} ReplType: {} ContainerId: {} ReplType: {}",
                        vm.getVolumeName(), replType, cInfo.getContainerId(), cInfo.getType());
                return -1;
            }

            int cid = cInfo.getContainerId();
            // Example for CASCADE chain A, B, C with master on A: pool A records a master, B at
            // index 1 an intermediate, C at index 2 a tail. For STAR, every non-master replica is
            // a tail.
            if (cInfo.hasMServer() && this.spId.equalsIgnoreCase(cInfo.getMServer().getSpInfo().getSpId())) {
                masters.add(cid);
            } else if (this.replType == ContainerReplType.CASCADE) {
                if (idx == cInfo.getAServersCount() - 1) {
                    tails.add(cid);
                } else {
                    intermediateCids.add(cid);
                }
            } else {
                tails.add(cid);
            }

            return 0;
        }

        @Override
        int numContainers() {
            return (masters.getNumContainers() + intermediateCids.getNumContainers() + tails.getNumContainers());
        }

        @Override
        long totalSize() {
            return (masters.getDataSize() + intermediateCids.getDataSize() + tails.getDataSize());
        }

        @Override
        public CLDBProto.RBalSpBalancingInfo getSpBalancingInfo() {
            CLDBProto.RBalSpBalancingInfo.Builder spBalancingInfoBuilder = CLDBProto.RBalSpBalancingInfo.newBuilder();
            spBalancingInfoBuilder.setSpId(this.spId);
            spBalancingInfoBuilder.setHostAddress(hostAddress);
            spBalancingInfoBuilder.setNumContainers(this.numContainers());
            spBalancingInfoBuilder.setSizeofContainers(this.totalSize());
            spBalancingInfoBuilder.setAssignCacheCntrsCount(this.getAssignCacheCntrsCount());
            spBalancingInfoBuilder.setAssignCacheCntrsSize(this.getAssignCacheCntrsSize());
            balancingStrategy.populateMastersInfo(this, spBalancingInfoBuilder);
            balancingStrategy.populateTailsInfo(this, spBalancingInfoBuilder);
            return spBalancingInfoBuilder.build();
        }

        /**
         * Same walk as the name container version, plus two checks before every cid: it aborts if
         * a replication type conversion has started or if the volume's type no longer matches the
         * type seen when bucketing.
         */
        int reduceMasters(Map<String, DataContainers> spIdToDataContainers, boolean dumpInfo) {
            if (balancingStrategy.shouldReduceMasters(this)) {
                if (dumpInfo) {
                    RBLOG.info("Reducing Masters on StoragePool {}", getFormattedSpAddress(this.spId));
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Reducing Masters on StoragePool {}", getFormattedSpAddress(this.spId));
                }

                printReplicasInfo(dumpInfo);
            }

            long initialSize = masters.getDataSize();
            int retval = 0;
            long curTime = System.currentTimeMillis();
            Iterator<Integer> iterator = this.masters.iterator();
            CLDBProto.VolumeProperties volProps = this.vm.getVolumeProperties();
            while (iterator.hasNext() && balancingStrategy.shouldReduceMasters(this)) {
                // Exit on abort as well
                if (retval == ABORT_ROLEBALANCING) {
                    break;
                }

                if (volProps.getReplTypeConversionInProgress()) {
                    LOG.info("[RBal Abort] Volume {}: ReplType conversion in progress",
                            this.vm.getVolumeProperties().getVolumeName());
                    retval = ABORT_ROLEBALANCING;
                    break;
                }

                if (getReplType(vm) != replType) {
                    LOG.info("[RBal Abort] Volume {}: Replication type has changed",
                            this.vm.getVolumeProperties().getVolumeName());
                    retval = ABORT_ROLEBALANCING;
                    break;
                }

                int cid = iterator.next();
                // The replication factor check is off here, so a master may move even when fewer
                // replicas than the factor are active.
                retval = switchMasterToTail(cid, spIdToDataContainers, dumpInfo, false, curTime);
                if (retval == 0) {
                    // Iterator.remove skips CidList's size bookkeeping, so the size is taken off
                    // by hand.
                    iterator.remove();
                    masters.subtractCidSize(cid);
                    continue;
                }
            }

            if (initialSize > masters.getDataSize()) {
                RBLOG.info("{} Reduced the size of masters by {} MB",
                        getFormattedSpAddress(this.spId),
                        (initialSize - masters.getDataSize()));
            }

            return retval == ABORT_ROLEBALANCING ? retval : 0;
        }

        /**
         * Works in two phases: first it turns this pool's intermediate replicas into tails, then,
         * if still short, it moves masters to tails when the strategy allows giving one up.
         * Returns ABORT_ROLEBALANCING on abort, -1 if a conversion started during phase one, and 0
         * otherwise; the caller stops the volume on any nonzero result.
         */
        int increaseTails(Map<String, DataContainers> spIdToDataContainers, boolean dumpInfo) {
            if (balancingStrategy.shouldIncreaseTails(this)) {
                if (dumpInfo) {
                    RBLOG.info("Increasing Tails on StoragePool {}", getFormattedSpAddress(this.spId));
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Increasing Tails on StoragePool {}", getFormattedSpAddress(this.spId));
                }

                printReplicasInfo(dumpInfo);
            }

            int retval = 0;
            long initialSize = tails.getDataSize();
            long curTime = System.currentTimeMillis();
            Iterator<Integer> iterator = this.intermediateCids.iterator();
            CLDBProto.VolumeProperties volProps = this.vm.getVolumeProperties();
            while (iterator.hasNext() && balancingStrategy.shouldIncreaseTails(this)) {
                // Exit on abort as well
                if (retval == ABORT_ROLEBALANCING) {
                    break;
                }

                if (volProps.getReplTypeConversionInProgress()) {
                    LOG.info("Skipping Volume {}: ReplType conversion in progress", volProps.getVolumeName());
                    // This returns -1 rather than the abort code, but
                    // balanceDataContainerRolesForVolume treats any nonzero result the same and
                    // stops work on the volume.
                    return -1;
                }

                if (getReplType(vm) != replType) {
                    LOG.info("Aborting role balancing as the replication type has changed");
                    retval = ABORT_ROLEBALANCING;
                    break;
                }

                int cid = iterator.next();
                retval = switchIntermediateToTail(cid, spIdToDataContainers, dumpInfo, curTime);
                if (retval == 0) {
                    iterator.remove();
                    intermediateCids.subtractCidSize(cid);
                    continue;
                }
            }

            // retval carries over from phase one, so an abort there also makes this loop break
            // before touching any master.
            iterator = this.masters.iterator();
            while (iterator.hasNext() && balancingStrategy.shouldIncreaseTails(this)) {
                // Exit on abort as well
                if (retval == ABORT_ROLEBALANCING) {
                    break;
                }

                if (getReplType(vm) != replType) {
                    LOG.info("Aborting role balancing as the replication type has changed");
                    retval = ABORT_ROLEBALANCING;
                    break;
                }

                int cid = iterator.next();

                // Unlike reduceMasters, each master must also pass the strategy's per-cid check,
                // so a tail is not gained by leaving this pool short of masters.
                if (!balancingStrategy.canReduceOneMaster(this, cid)) {
                    continue;
                }

                // The replication factor check is on here, so a master only moves when the
                // container has at least as many active replicas as the volume's factor.
                retval = switchMasterToTail(cid, spIdToDataContainers, dumpInfo, true, curTime);
                if (retval == 0) {
                    masters.subtractCidSize(cid);
                    iterator.remove();
                    continue;
                }
            }

            // Logged only when tails grew; the difference is in MB.
            if (initialSize < tails.getDataSize()) {
                LOG.info("{} Increased Tails by {} MB",
                        getFormattedSpAddress(this.spId),
                        (tails.getDataSize() - initialSize));
            }
            return retval == ABORT_ROLEBALANCING ? retval : 0;
        }

        /**
         * Picks the pool that will receive the master role, or null. Example: for CASCADE,
         * maxIndex is 1, so only the next replica in the chain can become master; for STAR with 3
         * active replicas, positions 1 and 2 are both tried, in order.
         */
        private DataContainers selectNewMaster(CLDBProto.ContainerInfo cInfo,
                Map<String, DataContainers> spIdToDataContainers) {
            int maxIndex = this.replType == ContainerReplType.CASCADE ?
                    1 : cInfo.getAServersCount() - 1;

            for (int i = 1; i <= maxIndex; ++i) {
                String newMasterSpId = cInfo.getAServers(i).getSpInfo().getSpId();
                if (!spManager.isStoragePoolHeartbeating(newMasterSpId)) {
                    continue;
                }

                DataContainers newMasterContainers = spIdToDataContainers.get(newMasterSpId);
                if (newMasterContainers != null &&
                        balancingStrategy.canAddOneMaster(newMasterContainers, cInfo.getContainerId())) {
                    return newMasterContainers;
                }
            }

            return null;
        }

        /**
         * Moves a data container's master away from this pool. Returns 0 on success, -1 when the
         * cid is skipped, and ABORT_ROLEBALANCING if the pass expired while it waited for a free
         * switch slot.
         */
        private int switchMasterToTail(int cid,
                Map<String, DataContainers> spIdToDataContainers,
                boolean dumpInfo, boolean checkForReplFactor, long curTime) {
            ContainerInfo cInfo = containersMap.containerLookup(cid);
            if (cInfo == null) {
                LOG.debug("Skipping Cid {}: ContainerInfo not found", cid);
                return -1;
            }

            if (!canChangeMasterReplicaRole(cInfo, checkForReplFactor, curTime)) {
                return -1;
            }

            // canChangeMasterReplicaRole has just confirmed that this pool id matches this.spId,
            // ignoring case.
            String spId = cInfo.getMServer().getSpInfo().getSpId();
            // The cid is taken out of the volume's assign cache before a new master is sought, so
            // this happens even when the switch is later skipped; any nonzero result skips the
            // cid.
            if (vm.removeContainerFromAssignCache(cid, this.fsId, spId, true) != 0) {
                return -1;
            }

            DataContainers newMasterContainers = selectNewMaster(cInfo, spIdToDataContainers);
            if (newMasterContainers == null) {
                LOG.debug("Skipping cid {} No Replica could be switched as the Master", cid);
                return -1;
            }

            DataContainers currentTailContainers = null;
            // With more than two replicas in a cascade chain, making this replica the tail turns
            // the current tail into an intermediate, so that pool's bucket must be known
            // beforehand.
            if ((this.replType == ContainerReplType.CASCADE) &&
                    (cInfo.getAServersCount() > 2)) {
                String tailSpId = cInfo.getAServers(cInfo.getAServersCount() - 1).getSpInfo().getSpId();
                // The master pool also holds the last replica, so moving the master to the tail
                // would not change which pools hold the roles.
                if (spId.equalsIgnoreCase(tailSpId)) {
                    LOG.debug("Skipping Cid {}: Container is already a tail", cInfo.getContainerId());
                    return -1;
                }

                currentTailContainers = spIdToDataContainers.get(tailSpId);
                if (currentTailContainers == null) {
                    LOG.debug("Skipping Cid {} Has unknown replica {}", cid, tailSpId);
                    return -1;
                }
            }

            throttleOnActiveSwitches();
            if (balancerIterationExpired(System.currentTimeMillis())) {
                return ABORT_ROLEBALANCING;
            }

            if (dumpInfo) {
                RBLOG.info("[Before Switch (M->T)]{}", containers.printContainerInfo(cInfo));
            }

            String logMsg = null;
            if (LOG.isInfoEnabled()) {
                StringBuilder sb = new StringBuilder("Switching master for Cid " + cid);
                sb.append(" from Storage Pool " + spId).
                        append(" to Storage Pool " + newMasterContainers.spId);
                logMsg = sb.toString();
            }
            boolean retval = false;
            // Cascade moves this replica to the end of the chain, and the next replica becomes
            // master. Star switches the master directly to the chosen pool's server.
            if (this.replType == ContainerReplType.CASCADE) {
                retval = replicaChainMgr.makeTailReplica(
                        cid, this.fsId, true, logMsg);
            } else {
                retval = replicaChainMgr.switchMasterForStar(
                        cid, this.fsId, newMasterContainers.fsId, true, logMsg);
            }

            if (retval) {
                activeRoleSwitches.put(cid, new RoleSwitchWorkItem(cid, cInfo.getNameContainer(), this.fsId));
                if (dumpInfo) {
                    RBLOG.info("Moving the master from {} to {}",
                            getFormattedSpAddress(spId),
                            getFormattedSpAddress(newMasterContainers.spId));
                    ContainerInfo _cInfo = containersMap.containerLookup(cid);
                    if (_cInfo != null) {
                        RBLOG.info("[After Switch (M->T)]{}", containers.printContainerInfo(_cInfo));
                    }
                }

                // Example: chain A, B, C becomes B, C, A, so A gains a tail, B is made master, and
                // C is moved to intermediate; the caller's iterator removes the cid from A's
                // masters.
                moveFromMastersToTails(cid);
                newMasterContainers.moveToMastersList(cid);
                if (currentTailContainers != null) {
                    currentTailContainers.moveToIntermediateList(cid);
                }
                return 0;
            }

            return -1;
        }

        /**
         * Makes this pool's intermediate replica the chain's tail, and the old tail becomes an
         * intermediate. Returns 0, -1, or ABORT_ROLEBALANCING with the same meanings as
         * switchMasterToTail.
         */
        private int switchIntermediateToTail(int cid,
                Map<String, DataContainers> spIdToDataContainers,
                boolean dumpInfo, long curTime) {
            ContainerInfo cInfo = containersMap.containerLookup(cid);
            if (cInfo == null) {
                LOG.debug("Skipping Cid {} ContainerInfo not found", cid);
                return -1;
            }

            if (!canChangeIntermediateReplicaRole(cInfo, curTime)) {
                return -1;
            }

            // The last active server is the current tail; if it is already on this pool, nothing
            // would change.
            String tailSpId = cInfo.getAServers(cInfo.getAServersCount()-1).getSpInfo().getSpId();
            if (this.spId.equalsIgnoreCase(tailSpId)) {
                return -1;
            }

            DataContainers currentTailContainers = spIdToDataContainers.get(tailSpId);
            if (currentTailContainers == null) {
                LOG.debug("Skipping Cid {} Has unknown replica {}", cid, tailSpId);
                return -1;
            }

            // The strategy must allow the current tail pool to lose one tail, so this pool's gain
            // does not unbalance it.
            if (!balancingStrategy.canReduceOneTail(currentTailContainers, cid)) {
                LOG.debug("Skipping Cid {} Current TailSP {} has too few tails", cid, tailSpId);
                return -1;
            }

            throttleOnActiveSwitches();
            if (balancerIterationExpired(System.currentTimeMillis())) {
                return ABORT_ROLEBALANCING;
            }

            if (dumpInfo) {
                RBLOG.info("[Switch Roles] (I<->T) (D)CInfo(Before): {}", containers.printContainerInfo(cInfo));
            }

            String logMsg = null;
            if (LOG.isInfoEnabled()) {
                StringBuilder sb = new StringBuilder("[Switch Roles] (I<->T) Cid(D): " + cid);
                sb.append(" Src SP: " + currentTailContainers.spId).
                append(" Dst SP: " + this.spId);
                logMsg = sb.toString();
            }

            boolean retval = replicaChainMgr.makeTailReplica(cid, this.fsId, true, logMsg);
            if (retval) {
                if (dumpInfo) {
                    RBLOG.info("[Switch Roles] (I<->T) Completed. Cid(D) {} Src SP: {} Dst SP: {}",
                            cid, currentTailContainers.spId, this.spId);
                    ContainerInfo updatedCInfo = containersMap.containerLookup(cid);
                    if (updatedCInfo != null) {
                        RBLOG.info("[Switch Roles] (I<->T) CInfo(After): {}",
                                containers.printContainerInfo(updatedCInfo));
                    }
                }

                activeRoleSwitches.put(cid, new RoleSwitchWorkItem(cid, cInfo.getNameContainer(), this.fsId));
                // Only added here; increaseTails removes the cid from intermediates through its
                // iterator.
                moveFromIntermediatesToTails(cid);
                currentTailContainers.moveToIntermediateList(cid);
                return 0;
            }

            return -1;
        }

        private void moveFromIntermediatesToTails(int cid) {
            this.tails.add(cid);
        }

        private void moveFromMastersToTails(int cid) {
            this.tails.add(cid);
        }

        /**
         * Clears the cid from every list first, so it ends up in exactly one; CidList.remove
         * subtracts the size only where the cid was actually present.
         */
        private void moveToMastersList(int cid) {
            this.masters.remove(cid);
            this.tails.remove(cid);
            this.intermediateCids.remove(cid);
            this.masters.add(cid);
        }

        /**
         * Same clearing as moveToMastersList, so a pool whose tail or master was displaced holds
         * the cid once, as an intermediate.
         */
        private void moveToIntermediateList(int cid) {
            this.masters.remove(cid);
            this.tails.remove(cid);
            this.intermediateCids.remove(cid);
            this.intermediateCids.add(cid);
        }

        /**
         * Looser than the master check: there is no need for the master to sit on this pool.
         * Instead, the container needs a master and at least replFactor active replicas.
         */
        private boolean canChangeIntermediateReplicaRole(CLDBProto.ContainerInfo cInfo, long curTime) {
            int cid = cInfo.getContainerId();

            // Avoid balancing empty containers
            if (this.containerSizeMap.get(cid) == 0) {
                LOG.debug("Skipping Cid {} Container is of size 0", cid);
                return false;
            }

            if (wasContainerRecentlyModified(cid, curTime)) {
                LOG.debug("Skipping Cid {} Container was modified recently", cid);
                return false;
            }

            if (!cInfo.hasMServer()) {
                LOG.debug("Skipping Cid {} Master not present", cid);
                return false;
            }

            // Example: a volume with 3 replicas and only 2 active is skipped, because the chain
            // has lost a member.
            if (cInfo.getAServersCount() < replFactor) {
                LOG.debug("Skipping Cid {} Container has too few active replicas", cid);
                return false;
            }

            return true;
        }
    }

    /**
     * Totals for one volume across all its pools, plus the pool map; built fresh for each
     * balancing pass or each info request.
     */
    private class VolumeBalancingInfo {
        private Map<String, DataContainers> spIdToDataContainers = new HashMap<String, DataContainers>();

        private int assignCacheCntrsCount;
        private long assignCacheCntrsSize;
        /**
         * Data containers whose size lookup returned 0 MB; reported only, since such containers
         * are never switched.
         */
        private int zeroSizeCntrsCount;

        public VolumeBalancingInfo() {
        }

        Map<String, DataContainers> getContainersMap() {
            return spIdToDataContainers;
        }

        public int getAssignCacheCntrsCount() {
            return assignCacheCntrsCount;
        }

        public void incAssignCacheCntrsCount(int value) {
            assignCacheCntrsCount += value;
        }

        public long getAssignCacheCntrsSize() {
            return assignCacheCntrsSize;
        }

        public void incAssignCacheCntrsSize(long value) {
            assignCacheCntrsSize += value;
        }

        public int getZeroSizeCntrsCount() {
            return zeroSizeCntrsCount;
        }

        public void incZeroSizeCntrsCount(int value) {
            zeroSizeCntrsCount += value;
        }
    }

    /**
     * Private so the singleton stays the only instance; the switch counters start at zero with
     * each CLDB process.
     */
    private RoleBalancer() {
        this.roleBalancerThread = new RoleBalancerThread();
        this.timeOfLastSwitch = 0;
        this.numNameContainerSwitches = 0;
        this.numDataContainerSwitches = 0;
        replicaChainMgr = ReplicaChainManager.getInstance();
    }

    /**
     * Created when the class loads, before the server handles exist; see startRoleBalancer.
     */
    private static RoleBalancer INSTANCE = new RoleBalancer();

    public static RoleBalancer getInstance() {
        return INSTANCE;
    }

    /**
     * Caches the server handles before starting the thread, so the thread never sees them null.
     * Calling it twice would start the same Thread twice, which Java rejects with
     * IllegalThreadStateException.
     */
    public void startRoleBalancer() {
        CLDBServer cldbServer = CLDBServerHolder.getInstance();
        containers = cldbServer.getContainersHandle();
        containersMap = cldbServer.getActiveContainersMap();
        volumeMap = cldbServer.getVolumeMap();
        topology = cldbServer.getTopologyHandle();
        conf = CLDBConfigurationHolder.getInstance();
        spManager = StoragePoolManager.getInstance();

        balanceNameContainersFirst = true;
        roleBalancerThread.startThread();
    }

    /**
     * Snapshot of in-flight switches for diagnostics, each with the server that gave up its role
     * and the time updates were first blocked.
     */
    public List<CLDBProto.ActiveContainerRoleSwitch> getActiveContainerRoleSwitches() {
        List<CLDBProto.ActiveContainerRoleSwitch> acList = new ArrayList<CLDBProto.ActiveContainerRoleSwitch>();

        for (RoleSwitchWorkItem wi: activeRoleSwitches.values()) {
            FileServer fs = this.topology.getFileServerFromId(wi.tailFsid);
            CLDBProto.ActiveContainerRoleSwitch asw = CLDBProto.ActiveContainerRoleSwitch.newBuilder().
                    setContainerId(wi.cid).setTail(fs.getServer()).setUpdatesBlockedSince(wi.creationTime).build();
            acList.add(asw);
        }

        return acList;
    }

    /**
     * The unlocked get is a fast path for the common case with no entry. The locked recheck shares
     * the map's monitor with checkActiveSwitches and areAlarmsInhibited, so a concurrent deletion
     * cannot happen between the lookup and the blocked check.
     */
    public boolean updatesBlocked(int cid) {
        if (activeRoleSwitches.get(cid) == null) {
            return false;
        }

        synchronized (activeRoleSwitches) {
            RoleSwitchWorkItem wi = activeRoleSwitches.get(cid);
            if (wi == null) {
                return false;
            }

            return wi.areUpdatesBlocked();
        }
    }

    public boolean isRoleBalancingInProgress(int cid) {
        return (activeRoleSwitches.get(cid) != null);
    }

    /**
     * Counters come from checkActiveSwitches, so a switch counts only after its entry is deleted
     * there.
     */
    public MetricsProto.RoleBalancerMetrics getMetrics() {
        return MetricsProto.RoleBalancerMetrics.newBuilder().
                setNumDataContainerSwitches(this.numDataContainerSwitches).
                setNumNameContainerSwitches(this.numNameContainerSwitches).
                setTimeOfLastSwitch(this.timeOfLastSwitch).
                build();
    }

    /**
     * Missing size info counts as recently modified, so the cid is skipped; size info without an
     * mtime counts as idle. Example: with a 300 second window, an mtime 100 seconds old is recent
     * and is skipped.
     */
    private boolean wasContainerRecentlyModified(int cid, long curTime) {
        CLDBProto.ContainerSizeInfo csinfo = containersMap.containerSizeInfoLookup(cid);
        if (csinfo == null) {
            return true;
        }

        if (!csinfo.hasMtime()) {
            return false;
        }

        return (curTime - csinfo.getMtime() < skipIfActiveInLastNumMillis);
    }

    /**
     * A volume is skipped when any test below holds: it is the KvStore volume, a local volume, or
     * the volume named by CLDB_VOLUME_NAME; it has no usable replication policy, or only one data
     * and one namespace replica; its type is neither STAR nor CASCADE; it is a mirror that is not
     * finished; or it is in gfsck.
     */
    private boolean skipBalancingForVolume(CLDBProto.VolumeProperties volProp) {
        // Skip balancing for KvStore
        if (volProp.getVolumeId() == conf.getKvStoreVID()) {
            return true;
        }

        if (volProp.getLocalVolume()) {
            return true;
        }

        if (CLDB_VOLUME_NAME.equalsIgnoreCase(volProp.getVolumeName())) {
            return true;
        }

        if (!volProp.hasReplicationPolicy()) {
            return true;
        }

        if (volProp.getReplicationPolicy().getNumReplicas() <= 0) {
            LOG.warn("Invalid Number of Replicas ({}) for Volume {}",
                    volProp.getReplicationPolicy().getNumReplicas(), volProp.getVolumeName());
            return true;
        }

        // Only a volume with single replicas for both data and namespace is skipped; if either
        // count is above one, there is still a role to balance.
        if ((volProp.getReplicationPolicy().getNumReplicas() == 1) &&
                (volProp.getNumNamespaceReplicas() == 1)) {
            return true;
        }

        // A policy without a data replication type passes this test, and getReplType then treats
        // the volume as CASCADE.
        if (volProp.getReplicationPolicy().hasDataContainerReplType()) {
            ContainerReplType replType = volProp.getReplicationPolicy().getDataContainerReplType();
            if ((replType != ContainerReplType.STAR) &&
                    (replType != ContainerReplType.CASCADE)) {
                return true;
            }
        }

        // A mirror volume is balanced only once its last mirror run has completed or failed; while
        // a mirror is running or its state is unknown, it is left alone.
        if (volProp.getIsMirrorVol()) {
            if (!volProp.hasMirrorInfo() ||
                    !volProp.getMirrorInfo().hasMirrorStatus()) {
                return true;
            }
            CLDBProto.MirrorInfo.MirrorStatus status = volProp.getMirrorInfo().getMirrorStatus();
            if ((status != CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_COMPLETE) &&
                    (status != CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_FAILED)) {
                return true;
            }
        }

        if ((volProp.hasInGfsck()) && (volProp.getInGfsck())) {
            LOG.debug("skipping balancing volume for volume:{} as it is in gfsck mode", volProp.getVolumeId());
            return true;
        }
        return false;
    }

    /**
     * Balances each eligible volume in turn and stops starting new volumes once the pass time runs
     * out.
     */
    private void balanceDataContainerRoles(boolean dumpInfo) {
        if (dumpInfo) {
            RBLOG.info("RoleBalancer data container roles dump start ...");
        }

        for (int volumeId : volumeMap.getVolumeIds()) {
            VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volumeId);
            if (vm == null) {
                LOG.debug("Missing VolumeInfoInMemory for Volume: {}", volumeId);
                continue;
            }

            CLDBProto.VolumeProperties volProp = vm.getVolumeProperties();
            if (volProp == null) {
                continue;
            }

            if (skipBalancingForVolume(volProp)) {
                continue;
            }

            // Checked here so the volume is not bucketed at all; the bucketing and balancing loops
            // check again, since a conversion may start midway.
            if (volProp.getReplTypeConversionInProgress()) {
                LOG.info("Skipping Volume {}: ReplType conversion in progress",
                        volProp.getVolumeName());
                continue;
            }

            balanceDataContainerRolesForVolume(vm, dumpInfo);
            if (balancerIterationExpired()) {
                break;
            }
        }

        if (dumpInfo) {
            RBLOG.info("RoleBalancer data container roles dump end ...");
        }
    }

    /**
     * Reduces masters on every heartbeating pool, then, for cascade volumes, increases tails. Any
     * nonzero result from a pool stops all work on this volume for the pass.
     */
    private void balanceDataContainerRolesForVolume(VolumeInfoInMemory vm, boolean dumpInfo) {
        String msg = "Balancing Roles of Volume " + vm.getVolumeProperties().getVolumeName();
        if (dumpInfo) {
            RBLOG.info(msg);
        }
        LOG.debug(msg);

        VolumeBalancingInfo volumeBalancingInfo = new VolumeBalancingInfo();
        Map<String, DataContainers> spIdToDataContainers = volumeBalancingInfo.spIdToDataContainers;

        // A nonzero result, from a conversion in progress or a container of another type, means no
        // switches for this volume in this pass.
        if (bucketizeDataContainersForVolume(vm, volumeBalancingInfo) != 0) {
            return;
        }

        // HashMap order, so which pool sheds masters first is not fixed from pass to pass.
        for (DataContainers spContainers : spIdToDataContainers.values()) {
            if (!this.spManager.isStoragePoolHeartbeating(spContainers.spId)) {
                continue;
            }

            if (spContainers.reduceMasters(spIdToDataContainers, dumpInfo) == 0) {
                continue;
            }

            // Abort role balancing
            return;
        }

        // Increase Tails only if it makes sense
        if ((getReplType(vm) == ContainerReplType.CASCADE) &&
                (getReplFactor(vm) != 2)) {
            for (DataContainers spContainers : spIdToDataContainers.values()) {
                if (!this.spManager.isStoragePoolHeartbeating(spContainers.spId)) {
                    continue;
                }

                if (spContainers.increaseTails(spIdToDataContainers, dumpInfo) == 0) {
                    continue;
                }

                // Abort Role Balancing
                return;
            }
        }
    }

    /**
     * Fills volBalancingInfo with one DataContainers per storage pool that holds any replica of
     * the volume's data containers. Returns -1 when a conversion is in progress or a container's
     * type differs from the volume's, and 0 otherwise.
     */
    private int bucketizeDataContainersForVolume(VolumeInfoInMemory vm, VolumeBalancingInfo volBalancingInfo) {
        ContainerReplType initialReplType = getReplType(vm);
        Map<String, DataContainers> spIdToDataContainers = volBalancingInfo.getContainersMap();
        // Count-based unless the configured strategy name is "BySize", compared ignoring case.
        RoleBalancerStrategy balancingStrategy = new RoleBalancerStrategyByCount();
        if (conf.getRoleBalancingStrategy().equalsIgnoreCase("BySize")) {
            balancingStrategy = new RoleBalancerStrategyBySize();
        }

        List<Integer> volumeContainers = volumeMap.getVolumeContainerIds(vm.getVolumeId());
        // One size cache for the whole volume, shared by all its pool buckets.
        Map<Integer, Integer> containerSizeMap = new HashMap<Integer, Integer>(volumeContainers.size());
        CLDBProto.VolumeProperties volProps = vm.getVolumeProperties();
        for (Integer cid : volumeContainers) {
            // No role balancing while the volume's replication type is being converted.
            if (volProps.getReplTypeConversionInProgress()) {
                LOG.info("Skipping Volume {}: ReplType conversion in progress",
                        volProps.getVolumeName());
                return -1;
            }

            // The lookup without locations is enough here, since only the active list and master
            // are read; the switch methods later do full lookups.
            ContainerInfo cInfo = containersMap.containerLookupWithoutLocations(cid);
            if (cInfo == null) {
                LOG.debug("Lookup failed for containerId {}", cid);
                continue;
            }

            // Name containers are balanced separately, and a container with no master, or a master
            // without a server id, has no role to move.
            if (cInfo.getNameContainer() || !cInfo.hasMServer() || !cInfo.getMServer().hasServerId()) {
                continue;
            }

            // Integer.equals also handles a null size, which is not counted as zero.
            if (Integer.valueOf(0).equals(getCidSize(cid))) {
                volBalancingInfo.incZeroSizeCntrsCount(1);
            }

            // Counts positions in the active server list, which addContainer uses to tell
            // intermediates from the tail.
            int idx = 0;
            for (Server server : cInfo.getAServersList()) {
                String spId = server.getSpInfo().getSpId();
                DataContainers spContainers = spIdToDataContainers.get(spId);
                if (spContainers == null) {
                    // The first replica seen on a pool fixes that bucket's server id and host
                    // address.
                    spContainers = new DataContainers(spId, server.getServerId(), balancingStrategy);
                    spContainers.init(vm, initialReplType, containerSizeMap, Containers.printOneIpAddress(server));
                    spIdToDataContainers.put(spId, spContainers);
                }

                // If one of the containers is found to have a different replication type,
                // we abort role balancing for this volume.
                if (spContainers.addContainer(cInfo, idx++) != 0) {
                    return -1;
                }

                // Only the master's entry is checked against the assign cache, so each cid adds to
                // these totals at most once; a missing size counts as 0 MB.
                if ((server.getServerId() == cInfo.getMServer().getServerId()) &&
                        (vm.isContainerInAssignCache(cid, cInfo.getMServer().getServerId()))) {
                    volBalancingInfo.incAssignCacheCntrsCount(1);
                    spContainers.incAssignCacheCntrsCount(1);
                    Integer cidSizeMB = getCidSize(cid);
                    long cidSize = (cidSizeMB == null) ? 0 : cidSizeMB;
                    volBalancingInfo.incAssignCacheCntrsSize(cidSize);
                    spContainers.incAssignCacheCntrsSize(cidSize);
                }
            }
        }

        return 0;
    }

    /**
     * Buckets the root container of every eligible volume by storage pool, always using the
     * size-based strategy. Always returns 0; root containers that cannot be found are simply left
     * out.
     */
    private int bucketizeNameContainers(Map<String, NameContainers> spIdToNameContainers) {
        Map<Integer, Integer> containerSizeMap = new HashMap<Integer, Integer>();
        RoleBalancerStrategy balancingStrategy = new RoleBalancerStrategyBySize();
        for (int volumeId : volumeMap.getVolumeIds()) {
            VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volumeId);
            if (vm == null) {
                LOG.debug("Missing VolumeInfoInMemory for Volume: {}", volumeId);
                continue;
            }

            CLDBProto.VolumeProperties volProp = vm.getVolumeProperties();
            if (volProp == null) {
                continue;
            }

            if (skipBalancingForVolume(volProp)) {
                continue;
            }

            // Only the root container of each volume is balanced as a name container.
            ContainerInfo cInfo = containersMap.containerLookup(volProp.getRootContainerId());
            if (cInfo == null) {
                continue;
            }

            for (Server server : cInfo.getAServersList()) {
                String spId = server.getSpInfo().getSpId();
                NameContainers nameContainers = spIdToNameContainers.get(spId);
                if (nameContainers == null) {
                    nameContainers = new NameContainers(spId, server.getServerId(), balancingStrategy);
                    nameContainers.init(containerSizeMap, Containers.printOneIpAddress(server));
                    spIdToNameContainers.put(spId, nameContainers);
                }
                // Each pool that holds a replica records the container as master or tail, adding
                // the volume's namespace replica count to its average.
                nameContainers.addContainer(cInfo, volProp.getNumNamespaceReplicas());
            }
        }

        return 0;
    }

    /**
     * The abort result of reduceMasters is not checked here, but an expired pass is caught by the
     * check after each pool.
     */
    private void balanceNameContainerRoles(boolean dumpInfo) {
        String msg = "Start of RoleBalancing of Name Containers";
        if (dumpInfo) {
            RBLOG.info(msg);
        }
        LOG.debug(msg);

        Map<String, NameContainers> spIdToNameContainers = new HashMap<String, NameContainers>();
        bucketizeNameContainers(spIdToNameContainers);

        for (NameContainers spContainers : spIdToNameContainers.values()) {
            spContainers.reduceMasters(spIdToNameContainers, dumpInfo);
            if (balancerIterationExpired()) {
                break;
            }
        }

        msg = "End of RoleBalancing of Name Containers";
        if (dumpInfo) {
            RBLOG.info(msg);
        }
        LOG.debug(msg);
    }

    // Removes finished switches and updates the switch counters
    private void checkActiveSwitches() {
        // Shares the map's monitor with updatesBlocked and areAlarmsInhibited. Removing entries
        // while iterating is allowed because ConcurrentHashMap iterators are weakly consistent.
        synchronized(activeRoleSwitches) {
            for (RoleSwitchWorkItem wi : activeRoleSwitches.values()) {
                if (wi.canDeleteBalancingEntry()) {
                    if (wi.isNameContainer) {
                        ++numNameContainerSwitches;
                    } else {
                        ++numDataContainerSwitches;
                    }

                    timeOfLastSwitch = System.currentTimeMillis();
                    this.activeRoleSwitches.remove(wi.cid);
                }
            }
        }
    }

    private boolean balancerIterationExpired() {
        return balancerIterationExpired(System.currentTimeMillis());
    }

    /**
     * Example: a pass that started 900001 ms ago has expired; one at exactly 900000 ms has not.
     */
    private boolean balancerIterationExpired(long curTime) {
        return ((curTime - balancerIterationStartTime) > ROLE_BALANCER_EXPIRATION_TIME);
    }

    /**
     * While the in-flight count is at or above maxActiveSwitches, waits 15 seconds at a time,
     * pruning finished switches after each wait. It returns once there is room or the pass has
     * expired, so callers must check expiry afterwards.
     */
    private void throttleOnActiveSwitches() {
        int checkIntervalMilliSec = 15*1000;
        while (true) {
            try {
                if (activeRoleSwitches.size() >= maxActiveSwitches) {
                    Thread.sleep(checkIntervalMilliSec);
                    // We clean for dead switches
                    checkActiveSwitches();
                    if (balancerIterationExpired()) {
                        break;
                    }
                } else {
                    break;
                }
            } catch (InterruptedException ie) {
                continue;
            }
        }
    }

    /**
     * Size in MB, owned plus shared; null when there is no size info, which CidList.add turns into
     * ABORT_ROLEBALANCING.
     */
    private Integer getCidSize(int cid) {
        CLDBProto.ContainerSizeInfo csInfo = containersMap.containerSizeInfoLookup(cid);
        if (csInfo == null) {
            LOG.debug("Unable to lookup containerSizeInfo for cid {}", cid);
            return null;
        }

        return (csInfo.getOwnedSizeMB() + csInfo.getSharedSizeMB());
    }

    /**
     * A policy without a data replication type counts as CASCADE.
     */
    private ContainerReplType getReplType(VolumeInfoInMemory vm) {
        CLDBProto.ReplicationPolicy replPolicy = vm.getVolumeProperties().getReplicationPolicy();
        return replPolicy.hasDataContainerReplType() ?
                replPolicy.getDataContainerReplType() :
                    ContainerReplType.CASCADE;
    }

    private int getReplFactor(VolumeInfoInMemory vm) {
        return vm.getVolumeProperties().getReplicationPolicy().getNumReplicas();
    }

    /**
     * Example output: "[StoragePool: sp1, IP: Unknown]" when the topology has no file server for
     * the pool.
     */
    private String getFormattedSpAddress(String spId) {
        String spInfo = "[StoragePool: " + spId;
        FileServer fileServer =
            this.topology.getFileServerFromSpid(spId);
        if (fileServer == null) {
            return spInfo + ", IP: Unknown]";
        }
        return (spInfo + ", IP: " + Util.printIPAddresses(fileServer.getServer()) + "]");
    }

    /**
     * Fills resp with tolerance settings and, when requested, per-pool breakdowns for one volume
     * and for name containers. The response status is 2 when the request carries no role balancer
     * section, and 0 otherwise.
     */
    public CLDBProto.DumpInfoResponse getBalancingInfo(CLDBProto.DumpInfoRequest req,
            CLDBProto.DumpInfoResponse.Builder resp) {
        CLDBProto.RBalBalancingInfo.Builder rbalBalancingInfoBuilder = CLDBProto.RBalBalancingInfo.newBuilder();

        if (!req.hasRbalBalancingInfoRequest()) {
            return resp.setStatus(2).build();
        }

        CLDBProto.RBalBalancingInfoRequest balancingInfoReq = req.getRbalBalancingInfoRequest();

        rbalBalancingInfoBuilder.setToleranceCount(conf.getRbalReplicasCountTolerance());
        rbalBalancingInfoBuilder.setToleranceSizeFactor(conf.getRbalMastersSizeTolerance());

        if (balancingInfoReq.getNeedVolumeInfo()) {
            CLDBProto.BalancingInfo volumeInfo = getVolumeBalancingInfo(req);
            if (volumeInfo != null) {
                rbalBalancingInfoBuilder.setVolumeBalancingInfo(volumeInfo);
            }
        }

        if (balancingInfoReq.getNeedNameCntrsInfo()) {
            CLDBProto.BalancingInfo nameCntrsInfo = getNameCntrsBalancingInfo();
            if (nameCntrsInfo != null) {
                rbalBalancingInfoBuilder.setNameCntrsBalancingInfo(nameCntrsInfo);
            }
        }

        resp.setBalancingInfo(rbalBalancingInfoBuilder.build());
        return resp.setStatus(0).build();
    }

    /**
     * Runs the same bucketing as a balancing pass, but makes no switches; status 22, 2 or 61 marks
     * the failure cases below, and 0 marks success.
     */
    private CLDBProto.BalancingInfo getVolumeBalancingInfo(CLDBProto.DumpInfoRequest req) {
        CLDBProto.BalancingInfo.Builder balancingInfo = CLDBProto.BalancingInfo.newBuilder();

        if (!req.hasVolumeName()) {
            LOG.info("[RBal Info] Missing Volume Name in the Request");
            return balancingInfo.setStatus(22).build();
        }

        String volumeName = req.getVolumeName();
        int volumeId = volumeMap.getVolumeIdFromName(volumeName);
        if (volumeId == -1) {
            LOG.info("[RBal Info] Invalid Volume Name in the Request");
            return balancingInfo.setStatus(2).build();
        }

        VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volumeId);
        if (vm == null) {
            LOG.info("[RBal Info] Missing VolumeInfoInMemory for Volume {}", volumeName);
            return balancingInfo.setStatus(2).build();
        }

        CLDBProto.VolumeProperties volProp = vm.getVolumeProperties();
        if (volProp == null) {
            LOG.info("[RBal Info] Missing Volume Props for Volume {}", volumeName);
            return balancingInfo.setStatus(2).build();
        }

        if (skipBalancingForVolume(volProp)) {
            LOG.info("[RBal Info] Balancer Does Not Balance Volume {}", volumeName);
            return balancingInfo.setStatus(22).build();
        }

        VolumeBalancingInfo volBalancingInfo = new VolumeBalancingInfo();
        Map<String, DataContainers> spIdToDataContainers = volBalancingInfo.getContainersMap();
        // A nonzero result here means a conversion is in progress or a container has another type,
        // and the response gets status 61.
        if (bucketizeDataContainersForVolume(vm, volBalancingInfo) != 0) {
            LOG.debug("Unable to Bucketize Data Containers for Volume: {}", volumeName);
            return balancingInfo.setStatus(61).build();
        }

        for (String spId : spIdToDataContainers.keySet()) {
            DataContainers dataContainers = spIdToDataContainers.get(spId);
            if (dataContainers == null) {
                continue;
            }

            balancingInfo.addSpBalancingInfo(dataContainers.getSpBalancingInfo());
        }

        balancingInfo.setAssignCacheCntrsCount(volBalancingInfo.getAssignCacheCntrsCount());
        balancingInfo.setAssignCacheCntrsSize(volBalancingInfo.getAssignCacheCntrsSize());
        balancingInfo.setZeroSizeCntrsCount(volBalancingInfo.getZeroSizeCntrsCount());

        if (LOG.isDebugEnabled()) {
            printBalancingInfo(balancingInfo, volumeName);
        }

        return balancingInfo.setStatus(0).build();
    }

    /**
     * Debug-only dump of the per-pool fields, each printed only when set in the message.
     */
    private void printBalancingInfo(CLDBProto.BalancingInfo.Builder balancingInfo, String volName) {
        if (volName != null) {
            LOG.debug("Balancing Info for Volume: {}", volName);
        }
        for (CLDBProto.RBalSpBalancingInfo spBalancingInfo : balancingInfo.getSpBalancingInfoList()) {
            if (spBalancingInfo.hasSpId()) {
                LOG.debug("SP Id: {}", spBalancingInfo.getSpId());
            }

            if (spBalancingInfo.hasNumContainers()) {
                LOG.debug("NumContainers: {}", spBalancingInfo.getNumContainers());
            }

            if (spBalancingInfo.hasSizeofContainers()) {
                LOG.debug("ContainersSize: {}", spBalancingInfo.getSizeofContainers());
            }

            if (spBalancingInfo.hasNumMasters()) {
                LOG.debug("NumMasters: {}", (spBalancingInfo.getNumMasters()
                                            + " DesiredNumMasters: " + spBalancingInfo.getDesiredNumMasters()));
            }

            if (spBalancingInfo.hasSizeofMasters()) {
                LOG.debug("Masters Size: {} Desired Size: {}",
                        spBalancingInfo.getSizeofMasters(), spBalancingInfo.getDesiredSizeofMasters());
            }

            if (spBalancingInfo.hasNumTails()) {
                LOG.debug("NumTails: {} DesiredNumTails: {}",
                        spBalancingInfo.getNumTails(), spBalancingInfo.getDesiredNumTails());
            }

            if (spBalancingInfo.hasSizeofTails()) {
                LOG.debug("Tails Size: {} Desired Size: {}",
                        spBalancingInfo.getSizeofTails(), spBalancingInfo.getDesiredSizeofTails());
            }
        }
    }

    /**
     * Read-only view of the name container buckets; bucketizeNameContainers always returns 0, so
     * this builds with status 0.
     */
    private CLDBProto.BalancingInfo getNameCntrsBalancingInfo() {
        CLDBProto.BalancingInfo.Builder balancingInfo = CLDBProto.BalancingInfo.newBuilder();
        Map<String, NameContainers> spIdToNameContainers = new HashMap<String, NameContainers>();
        if (bucketizeNameContainers(spIdToNameContainers) != 0) {
            return balancingInfo.setStatus(61).build();
        }

        for (String spId : spIdToNameContainers.keySet()) {
            NameContainers nameContainers = spIdToNameContainers.get(spId);
            if (nameContainers == null) {
                continue;
            }

            balancingInfo.addSpBalancingInfo(nameContainers.getSpBalancingInfo());
        }

        return balancingInfo.setStatus(0).build();
    }

    /**
     * Same test as isRoleBalancingInProgress.
     */
    public boolean isBalancingInProgress(int cid) {
        return (activeRoleSwitches.get(cid) != null);
    }

    /**
     * Lets other code record a switch it made itself, so updates and alarms for the cid are
     * handled as for the balancer's own switches; an existing entry for the cid is replaced.
     */
    public void recordBalancingInfo(int cid, boolean isNameContainer, long fsId) {
        LOG.info("recording role balancing info for cid: {} isNameContainer: {}", cid, isNameContainer);
        activeRoleSwitches.put(cid, new RoleSwitchWorkItem(cid, isNameContainer, fsId));
    }

    /**
     * Alarms stay inhibited while the entry exists and cannot yet be deleted. A deletable entry is
     * removed here, and unlike checkActiveSwitches, that removal does not add to the switch
     * counters or timeOfLastSwitch.
     */
    public boolean areAlarmsInhibited(int cid) {
        if (activeRoleSwitches.get(cid) == null) {
            return false;
        }

        synchronized(activeRoleSwitches) {
            RoleSwitchWorkItem wi = activeRoleSwitches.get(cid);
            if (wi == null) {
                return false;
            }

            boolean canDelete = wi.canDeleteBalancingEntry();
            if (canDelete) {
                activeRoleSwitches.remove(wi.cid);
            }
            return !canDelete;
        }
    }
}
