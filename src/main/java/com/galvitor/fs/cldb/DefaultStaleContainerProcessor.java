/*
 * Decides how the in-memory replica lists of a container change when a file server reports its
 * copy as stale. Each process method receives a MutableContainerInfo and, depending on the case,
 * does one of several things: it moves the reporting replica between the unused, inactive and
 * active lists, keeps, picks or clears the master, or asks the replica to resync. When it changes
 * the container, it appends it to the caller's cInfoList. A false return means the report was not
 * acted on, and several log messages on those paths say the server will retry or resend. The one
 * shared singleton keeps a map of when each unknown replica was first seen, so that such a replica
 * is only accepted after a configured wait. The isKvStoreContainer check and the resync-policy
 * helpers steer the branches.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.proto.Common;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Apart from unknownReplicas, every field holds a singleton taken at construction. Configuration
 * values are read through conf on each call rather than being cached.
 */
public class DefaultStaleContainerProcessor implements StaleContainerProcessor {
    private final static Logger LOG = LogManager.getLogger(DefaultStaleContainerProcessor.class);
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final ContainerCommandsQueue cntrCmdsQueue;
    private final Containers containers;
    private final Table tableStore = Table.getInstance();
    /**
     * Keys have the form "spid:containerId", for example "SP1:2049", and values are
     * System.currentTimeMillis() from the first time the replica was reported as unknown while
     * copies were short. An entry is only removed when its wait has expired and the replica is
     * accepted.
     */
    private final ConcurrentHashMap<String, Long> unknownReplicas;
    private final ZooKeeperClient zkClient;
    private final ContainerState containerState;

    /**
     * Every collaborator comes from a getInstance call here, so those singletons must already
     * exist when this class is first loaded.
     */
    public DefaultStaleContainerProcessor() {
        this.containers = Containers.getInstance();
        this.cntrCmdsQueue = ContainerCmdsQueue.getInstance();
        // zkClient may be null. The only use of it is a debug message in
        // processStarReplicatedContainer.
        this.zkClient = CLDBServerHolder.getInstance().zkClient;
        this.containerState = ContainerState.getInstance();
        this.unknownReplicas = new ConcurrentHashMap<>();
    }

    /**
     * Created eagerly while the class is being initialised, so the constructor above runs at the
     * first touch of this class.
     */
    private static StaleContainerProcessor s_instance = new DefaultStaleContainerProcessor();

    public static StaleContainerProcessor getInstance() {
        return s_instance;
    }


    /**
     * The replica is found at unUsedServerIndex in the unused list. The method returns true with
     * nothing changed for a server flagged delete-after-replication, and false when there is no
     * room to move it. Otherwise the replica is moved to the inactive list.
     */
    @Override
    public boolean processUnusedReplica(int containerId, String spid, MutableContainerInfo mCInfo,
                                        int unUsedServerIndex, Common.Server reportingServer, List<MutableContainerInfo> cInfoList) {
        LOG.debug("unused stale cid: {} sp: {} reporting fs: {}", containerId, spid, Util.printIPAddresses(reportingServer));
        MutableServer mFs = mCInfo.getUnUsedServerAt(unUsedServerIndex);

        // The report counts as handled, but mCInfo is not added to cInfoList, so nothing is
        // written for it.
        if (mFs.getDeleteAfterRepl()) {
            LOG.debug("[Ignoring ACR] fs marked for deletion after container has enough copies");
            return true;
        }

        // The move is only refused when both lists need pruning. If just one of them does, the
        // move still goes ahead.
        if (mCInfo.inActiveListNeedsPruning() && mCInfo.unusedListNeedsPruning()) {
            LOG.info("[No space in inactive list to move unused replica] unused stale cid: {} reporting fs: {}", containerId, Util.printIPAddresses(reportingServer));
            return false;
        }
        LOG.debug("Moving stale replica in unused list to Inactive list");

        // The replica is removed from the unused list before it is added to the inactive list, so
        // it never sits in both lists. The caller persists the result through cInfoList.
        mFs = mCInfo.removeUnUsedServer(unUsedServerIndex);
        mCInfo.addToInactiveList(mFs.getServer());
        cInfoList.add(mCInfo);

        return true;
    }

    /**
     * An unknown replica either gets deleted, when enough copies exist, or is adopted into the
     * inactive list. A container other than the kvstore one must wait out the grace period before
     * it is adopted.
     */
    @Override
    public boolean processUnknownReplica(int containerId, String spid, CLDBProto.ContainerInfo cInfo, MutableContainerInfo mCInfo,
                                         int desiredRepl, FileServer fs, CLDBProto.VolumeProperties volProps,
                                         List<String> spTableKeys, List<MutableContainerInfo> cInfoList) {
        // Pending work units for this storage pool and container are dropped on every path, even
        // when the method later returns false.
        cntrCmdsQueue.removeFileServerWorkUnits(spid, containerId);
        boolean haveEnoughCopies = containerState.haveEnoughCopies(cInfo, volProps, desiredRepl, fs);
        if (haveEnoughCopies) {
            LOG.debug("Unknown stale replica...avail replicas in topology >= desired repl. Sending delete container cmd. cid: {} spId: {} reporting fs: {}",
                    containerId, spid, Util.printIPAddresses(fs.getServer()));
            // Only a delete command is queued here. mCInfo is left unchanged and is not added to
            // cInfoList.
            containers.queueDeleteContainerCmd(containerId, spid, true);
            return true;
        } else {
            // The kvstore container skips the grace period and is accepted on its first report.
            if (!isKvStoreContainer(containerId)) {
                // Suppose the configured wait is 10 minutes and the first report comes at t0. That
                // report stores t0 and returns false. A report at t0+4 minutes returns false. A
                // report at t0+11 minutes removes the key and goes on to accept the replica.
                String key = spid + ":" + containerId;
                Long now = System.currentTimeMillis();
                Long lastSeenTime = unknownReplicas.get(key);
                if (lastSeenTime == null) {
                    unknownReplicas.put(key, now);
                    return false;
                }
                // When the clock has gone backwards, the wait restarts from now, so a negative
                // elapsed time is never compared.
                if (now < lastSeenTime) {
                    unknownReplicas.put(key, now);
                    return false;
                }
                long elapsedTime = now - lastSeenTime;
                if (elapsedTime < conf.getWaitTimeForUnknownReplicaMins() * Util.MIN) {
                    return false;
                }
                // The entry is cleared before acceptance, so a later unknown report for the same
                // key starts a new wait.
                unknownReplicas.remove(key);
            }
            containers.acceptUnknownContainer(containerId, spid);

            LOG.debug("[Adding unknown stale replica to inactive list] cid: {} spId: {} reporting fs: {}",
                    containerId, spid, Util.printIPAddresses(fs.getServer()));
            // The epoch chosen for the adopted entry is traced this way. For the kvstore container
            // with getNumReplicas() == 0 it is 3. For the kvstore container with replicas, and for
            // every other container, it is 2.
            int epoch = isKvStoreContainer(containerId) ? (mCInfo.getNumReplicas() == 0 ? 3 :
                    2) : 2;
            // The entry is built from the reporting server's message, with the epoch and the
            // storage pool id replaced.
            Common.Server s = Common.Server.newBuilder(fs.getServer()).setEpoch(epoch).setSpInfo(
                    Common.StoragePoolInfo.newBuilder().setSpId(spid)).build();
            mCInfo.addToInactiveList(s);
            cInfoList.add(mCInfo);

            // The storage pool table key is only produced for containers other than the kvstore
            // one. The caller receives it through spTableKeys.
            if (!isKvStoreContainer(containerId)) {
                String spTableKey = tableStore.getStoragePoolContainerKey(spid, containerId, mCInfo.getVolumeId());
                spTableKeys.add(spTableKey);
            }

        }
        return true;
    }

    /**
     * Handles a stale report for a container that has no master. Only a clean replica whose epoch
     * equals the container's latest epoch can take over.
     */
    @Override
    public boolean processMissingMaster(int containerId, String spid, FileServer fs, CLDBProto.ContainerInfo cInfo, MutableContainerInfo mCInfo,
                                        CLDBProto.FSMasterForContainer.Builder bmCommand, MutableServer mutableServer, boolean isClean,
                                        int activeServerIndex, int inactiveServerIndex, List<MutableContainerInfo> cInfoList) {
        LOG.debug("[Missing master for stale replica] reporting fs: {} cid: {} SP: {} replica's epoch: {} container's epoch: {}",
                Util.printIPAddresses(fs.getServer()), containerId, spid,
                mutableServer.getEpoch(),mCInfo.getLatestEpoch());
        if (isClean && (mCInfo.getLatestEpoch() == mutableServer.getEpoch())) {
            LOG.debug("Missing master for stale replica...Asking reporting server to become master");
            // If both indexes are set, both entries are removed and the inactive entry is the one
            // promoted. The reporter is removed before makeAllReplicasInactive(0), so it is not
            // part of that reset, and then it is added back as the only active replica and as
            // master.
            if (activeServerIndex != -1) {
                mutableServer = mCInfo.removeActiveReplica(activeServerIndex);
            }
            if (inactiveServerIndex != -1) {
                mutableServer = mCInfo.removeInactiveServer(inactiveServerIndex);
            }
            mCInfo.makeAllReplicasInactive(0);
            mCInfo.addActiveReplica(mutableServer);
            mCInfo.setMaster(mutableServer, bmCommand);
            cInfoList.add(mCInfo);
        } else {
            LOG.debug("[Missing master for stale replica...Reporting server cannot be the master. Will retry] reporting fs: {} cid: {} spId: {}",
                    Util.printIPAddresses(fs.getServer()), containerId, spid);
            // In this path the result depends on the indexes. An active reporter is moved to the
            // inactive list and persisted. A reporter found only in the inactive list returns
            // false with the container unchanged. A reporter in neither list returns true with
            // nothing added.
            cntrCmdsQueue.clearFileServerContainerWorkUnit(spid, containerId);
            if (activeServerIndex != -1) {
                mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
                cInfoList.add(mCInfo);
            } else if (inactiveServerIndex != -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks a replica from the inactive list to resync, but only when policy allows it. Otherwise
     * it returns false and the list is left unchanged.
     */
    @Override
    public boolean processInActiveReplica(int containerId, String spid, FileServer fs, int inactiveServerIndex, MutableContainerInfo mCInfo,
                                          MutableServer mutableServer, List<MutableContainerInfo> cInfoList) {
        LOG.debug("[Stale replica in Inactive list...asking it to resync] cid: {} spId: {}  reporting fs: {}",
                containerId, spid, Util.printIPAddresses(fs.getServer()));
        if (!isAdditionalReplicaReysncAllowed(mCInfo)) {
            LOG.debug("[Inactive Stale replica resync is not allowed] cid: {} spId: {}  reporting fs: {}",
                    containerId, spid, Util.printIPAddresses(fs.getServer()));
            return false;
        }
        // The mutableServer argument is replaced by the entry at inactiveServerIndex.
        mutableServer = mCInfo.getInactiveServers().get(inactiveServerIndex);
        boolean canResync = mCInfo.askReplicaResyncFromLastActive(mutableServer);
        if (!canResync) {
            return false;
        }
        // The replica is removed from the inactive list only after askReplicaResyncFromLastActive
        // accepts it. When that call refuses, the method returns false and the replica stays where
        // it was.
        mCInfo.removeInactiveServer(inactiveServerIndex);
        cInfoList.add(mCInfo);
        return true;
    }

    /**
     * Re-issues a resync for an active replica that is already resyncing. If no previous replica
     * can serve as its source, the replica is moved to the inactive list.
     */
    @Override
    public boolean processResyncingReplica(int containerId, String spid, FileServer fs, MutableContainerInfo mCInfo,
                                           int activeServerIndex, List<MutableContainerInfo> cInfoList) {
        LOG.debug("[stale replica is resyncing...will tell it again to resync] cid: {} spId: {}  reporting fs: {}",
                containerId, spid, Util.printIPAddresses(fs.getServer()));
        if (!isActiveReplicaResyncAllowed(mCInfo, activeServerIndex)) {
            LOG.debug("[resyncing statle replica resync not allowed] cid: {} spId: {}  reporting fs: {}",
                    containerId, spid, Util.printIPAddresses(fs.getServer()));
            return false;
        }
        boolean status = mCInfo.askReplicaResyncFromPrev(activeServerIndex);
        if (status == false) {
            LOG.debug("Could not choose new resync master for resyncing stale replica...marking it invalid");
            // The index is looked up again by storage pool id and server id, so the move uses the
            // position in the list as it stands after askReplicaResyncFromPrev.
            activeServerIndex = mCInfo.getIndexInServers(spid, fs.getServer().getServerId());
            mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
        }
        // The container is persisted on both outcomes of the resync request.
        cInfoList.add(mCInfo);
        return true;
    }

    /**
     * Handles an active replica that is neither the master nor resyncing. A tail replica is
     * re-queued to resync from the last active replica, and any other position goes to
     * processActiveMiddleReplica.
     */
    @Override
    public boolean processActiveReplica(int containerId, String spid, FileServer fs, MutableContainerInfo mCInfo,
                                        MutableServer mutableServer, int activeServerIndex, List<MutableContainerInfo> cInfoList) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("[stale container in active list...neither the master nor resyncing] cid: {} spId: {} reporting fs: {}",
                    containerId, spid, Util.printIPAddresses(fs.getServer()));
        }
        if (!isActiveReplicaResyncAllowed(mCInfo, activeServerIndex)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[Active replica resync is not allowed] stale cid: {} activeServerIndex: {} spId: {} reporting fs: {}",
                        containerId, activeServerIndex, spid, Util.printIPAddresses(fs.getServer()));
            }
            return false;
        }
        // With 3 active servers, index 2 is the tail and takes the else branch, while index 1 goes
        // to the middle-replica path.
        int numActiveServers = mCInfo.getServers().size();
        if (activeServerIndex != numActiveServers - 1) {
             return this.processActiveMiddleReplica(containerId, spid, fs, mCInfo, mutableServer, activeServerIndex, cInfoList);
        } else {
            LOG.debug("stale replica is at the end of active list...asking it to resync from prev replica");
            // The replica is removed from the active list first. If it cannot resync it is added
            // to the inactive list, so it never drops out of both lists.
            mutableServer = mCInfo.removeActiveReplica(activeServerIndex);
            boolean canResync = mCInfo.askReplicaResyncFromLastActive(mutableServer);
            if (!canResync) {
                mCInfo.addToInactiveList(mutableServer.getServer());
            }
            cInfoList.add(mCInfo);
            return true;
        }
    }

    /**
     * This path is only reached when activeServerIndex is below the last index, so
     * activeServerIndex + 1 always names the next replica downstream.
     */
    private boolean processActiveMiddleReplica(int containerId, String spid, FileServer fs, MutableContainerInfo mCInfo,
                                               MutableServer mutableServer, int activeServerIndex, List<MutableContainerInfo> cInfoList) {
        mutableServer = mCInfo.getServers().get(activeServerIndex);
        MutableServer mDownStreamFileServer = mCInfo.getServers().get(activeServerIndex + 1);
        // When the downstream replica is itself resyncing, the reporter keeps its position and
        // resyncs from the previous replica. Otherwise it is taken out of the chain and sent to
        // resync at the end.
        if (mDownStreamFileServer.getResync()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("stale container is a middle replica & downstream node is resyncing...telling mfs to resync  stale cid: {} spId: {} reporting fs: {}",
                        containerId, spid, Util.printIPAddresses(fs.getServer()));
            }
            boolean status = mCInfo.askReplicaResyncFromPrev(activeServerIndex);
            if (!status) {
                LOG.debug("Could not chose new Resync master...moving replica to inactive list");
                // The index is recomputed by storage pool id and server id before the move, just
                // as in processResyncingReplica.
                activeServerIndex = mCInfo.getIndexInServers(spid, fs.getServer().getServerId());
                mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
            }
            cInfoList.add(mCInfo);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("stale container is a middle replica...moving it to end of chain & telling mfs to resync  stale cid: {} spId: {} reporting fs: {}",
                        containerId, spid, Util.printIPAddresses(fs.getServer()));
            }
            // The remove, resync and fallback steps run in the same order as at the tail of
            // processActiveReplica.
            mutableServer = mCInfo.removeActiveReplica(activeServerIndex);
            boolean canResync = mCInfo.askReplicaResyncFromLastActive(mutableServer);
            if (!canResync) {
                mCInfo.addToInactiveList(mutableServer.getServer());
            }
            cInfoList.add(mCInfo);
        }
        return true;
    }

    /**
     * Dispatches a stale report from the current master. When the master is the only active
     * replica, the sole-master path is taken. Otherwise the downstream path is taken.
     */
    @Override
    public boolean processMasterReplica(int containerId, String spid, int desiredRepl, FileServer fs, MutableContainerInfo mCInfo,
                                        MutableServer mutableServer, int activeServerIndex, boolean isClean,
                                        CLDBProto.FSMasterForContainer.Builder bmCommand, boolean isMirrorVol,
                                        List<MutableContainerInfo> cInfoList) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("reported stale replica was the master. cid: {} spId: {} reporting fs: {}",
                    containerId, spid, Util.printIPAddresses(fs.getServer()));
        }
        if (mCInfo.getActiveServerCount() == 1) {
            return processSoleStaleMaster(containerId, spid, desiredRepl, fs, mCInfo, mutableServer, isClean, bmCommand,
                    cInfoList);

        } else {
         return processStaleMasterWithDownstreamReplicas(containerId, spid, fs, mCInfo, mutableServer, isClean,
                 bmCommand, isMirrorVol, cInfoList);
        }
    }

    /**
     * The master is read from position 0 of the active list, and the mutableServer argument is
     * ignored.
     */
    private boolean processSoleStaleMaster(int containerId, String spid, int desiredRepl, FileServer fs, MutableContainerInfo mCInfo,
                                           MutableServer mutableServer, boolean isClean, CLDBProto.FSMasterForContainer.Builder bmCommand,
                                           List<MutableContainerInfo> cInfoList) {
        mutableServer = mCInfo.getServers().get(0);
        // The master keeps its role only when it is clean and its epoch equals the latest epoch.
        // In that case the role-assignment flags are reset for desiredRepl before setMaster.
        if (mutableServer.getEpoch() == mCInfo.getLatestEpoch() && isClean) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[The stale master can continue to be the master...sending BM cmd to mfs]  cid: {} spId: {} reporting fs: {}",
                containerId, spid, Util.printIPAddresses(fs.getServer()));
            }
            mCInfo.initRoleAssignTxnFlags(desiredRepl);
            mCInfo.setMaster(mutableServer, bmCommand);
            cInfoList.add(mCInfo);
        } else {
            // current master had a data loss, propagate changes to mfs.
            if (LOG.isDebugEnabled()) {
                LOG.debug("[Setting master to null as the stale master encountered data loss... telling fs to mark it invalid] cid: {} spId: {} reporting fs: {}",
                        containerId, spid, Util.printIPAddresses(fs.getServer()));
            }
            // Otherwise the replica is made inactive and the master is cleared. The container is
            // still persisted, and the method returns true.
            mCInfo.makeActiveReplicaInactive(0, 0);
            mCInfo.clearMaster();
            cInfoList.add(mCInfo);
        }
        return true;
    }

    /**
     * Handles a stale master that has downstream replicas. Position 0 is treated as the master and
     * position 1 as its direct downstream replica.
     */
    private boolean processStaleMasterWithDownstreamReplicas(int containerId, String spid, FileServer fs, MutableContainerInfo mCInfo,
                                                             MutableServer mutableServer, boolean isClean,
                                                             CLDBProto.FSMasterForContainer.Builder bmCommand, boolean isMirrorVol,
                                                             List<MutableContainerInfo> cInfoList) {
        MutableServer mDownStreamFileServer = mCInfo.getServers().get(1);
        mutableServer = mCInfo.getServers().get(0);
        // On a mirror volume the stale master never keeps its role through this path, even when it
        // is clean and current.
        if ((mCInfo.getLatestEpoch() == mutableServer.getEpoch()) && !isMirrorVol && isClean) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("reported stale replica can continue to be the master...issuing BM cmd  cid: {} spId: {} reporting fs: {}",
                        containerId, spid, Util.printIPAddresses(fs.getServer()));
            }
            // The master is kept, makeAllReplicasInactive is given 1 rather than 0, and setMaster
            // reissues the become-master command.
            mCInfo.makeAllReplicasInactive(1);
            mCInfo.setMaster(mutableServer, bmCommand);
            cInfoList.add(mCInfo);
        } else {
            // current master had a data loss, propagate changes to mfs.
            if (mDownStreamFileServer.getResync()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("stale container (current master) encountered data loss...making it invalid  cid: {} spId: {} reporting fs: {}",
                            containerId, spid, Util.printIPAddresses(fs.getServer()));
                }
                mCInfo.moveReplicaFromActiveToInactive(0); // mark master replica invalid
                cInfoList.add(mCInfo);
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("[stale container (current master) encountered data loss...downstream copy will be made master and stale replica told to resync] stale cid: {} spId: {}  reporting fs: {} new master: {}",
                            containerId, spid, Util.printIPAddresses(fs.getServer()),
                            Util.printOneIpAddress(mDownStreamFileServer.getIPAddresses()));
                }
                // The old master is removed first, which makes the downstream replica the head of
                // the chain. Then the downstream replica is set as master, and the old master is
                // asked to resync from the last active replica. If that request fails, the old
                // master falls back to the inactive list.
                mutableServer = mCInfo.removeActiveReplica(0);
                mCInfo.setMaster(mDownStreamFileServer, bmCommand);
                boolean canResync = mCInfo.askReplicaResyncFromLastActive(mutableServer);
                if (!canResync) {
                    mCInfo.addToInactiveList(mutableServer.getServer());
                }
                cInfoList.add(mCInfo);
            }
        }
        return true;
    }

    /**
     * Handles stale reports for star-replicated containers through a series of checks, each of
     * which can return early. In order these are: a gate on CLDB mode, the no-master case, the
     * reporter staying master, a cap on parallel resyncs, an inactive reporter resyncing, an
     * active non-master reporter resyncing, and finally a stale master being replaced.
     */
    @Override
    public boolean processStarReplicatedContainer(MutableContainerInfo mCInfo, FileServer fs, String spid, int desiredRepl,
                                                  boolean isClean, boolean isMirrorVol,
                                                  CLDBProto.FSMasterForContainer.Builder becomeMaster, List<MutableContainerInfo> cInfoList,
                                                  List<String> spTableKeys) {
        int containerId = mCInfo.getContainerId();
        long fileServerId = fs.getFileServerId();
        Common.Server fileServer = fs.getServer();
        // When the reporter shows up in both lists, the inactive entry is used as mFileServer.
        int inactiveServerIndex = mCInfo.getIndexInInactiveServers(spid, fileServer.getServerId());
        int activeServerIndex = mCInfo.getIndexInServers(spid, fileServer.getServerId());
        MutableServer mFileServer = null;
        if (inactiveServerIndex != -1) {
            mFileServer = mCInfo.getInactiveServers().get(inactiveServerIndex);
        } else if (activeServerIndex != -1){
            mFileServer = mCInfo.getServers().get(activeServerIndex);
        }
        // The kvstore container passes this gate whether or not ZooKeeper is present.
        if (isKvStoreContainer(containerId)) {
            if (zkClient == null) {
                LOG.debug("ACR for container {} on StoragePool {} as Stale. CLDB not running with Zookeeper." +
                        " Accept fileserver as KvStore", containerId, spid);
            }
        } else {
            // In MASTER_REGISTER_READY mode, a report for any other container is only processed
            // when it comes from the server whose id matches conf.getServerId(). Any other server
            // gets false.
            if ((conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY) && (conf.getServerId() != fileServer.getServerId())) {
                LOG.debug("FileServer ActiveContainer Report for container {} on StoragePool {} as Stale. " +
                        "FileServer is not on host with  CLDB as Master. Waiting for FileServer to start. " +
                        "Requesting server to resend.", containerId, spid);
                return false;
            }
        }


        // This branch handles a container that has no master.
        if (mCInfo.getMaster() == null) {
            // If the kvstore container has no master while the master is read-write, the CLDB is
            // shut down and the method returns false.
            if(isKvStoreContainer(containerId) && conf.isMasterReadWrite()){
               CLDBServerHolder.getInstance().getCLDB().shutdown("CLDB is read write and kvstore container has " +
                       "no master. Shutting down", null);
               return false;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("FileServer {} reported stale star container {} on StoragePool {} which does not have master. " +
                                "FileServer's epoch is {} and container's epoch is {}",
                        Util.printIPAddresses(fileServer), containerId ,spid, mFileServer.getEpoch(),mCInfo.getLatestEpoch());
            }
            // The same takeover rule as processMissingMaster applies here: the replica must be
            // clean and its epoch must equal the latest epoch. If the reporter is in neither list,
            // nothing is removed before the reset, and mFileServer is added back as active and set
            // as master.
            if (isClean && (mCInfo.getLatestEpoch() == mFileServer.getEpoch())) {
                if (activeServerIndex != -1) {
                    mFileServer = mCInfo.removeActiveReplica(activeServerIndex);
                }
                if (inactiveServerIndex != -1) {
                    mFileServer = mCInfo.removeInactiveServer(inactiveServerIndex);
                }
                mCInfo.makeAllReplicasInactive(0);
                mCInfo.addActiveReplica(mFileServer);
                mCInfo.setMaster(mFileServer, becomeMaster);
            } else {
                // An active reporter that cannot take over is moved to the inactive list and
                // persisted. An inactive-only reporter returns false with the container unchanged.
                if (activeServerIndex != -1) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("FileServer {} reported stale star container {} on StoragePool {}" +
                                        "which cannot become master. Marking it inactive"
                                , Util.printIPAddresses(fileServer), containerId ,spid);
                    }
                    mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
                } else if (inactiveServerIndex != -1) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("FileServer {} reported stale star container {} on StoragePool {}" +
                                        " which cannot become master. Asking it to retry"
                                , Util.printIPAddresses(fileServer), containerId ,spid);
                    }
                    return false;
                }
            }
            cInfoList.add(mCInfo);
            return true;
        }

        // When the reporter is the current master, is clean, is not on a mirror volume and has the
        // latest epoch, it is re-established as the only active replica and master. This path
        // removes the reporter using activeServerIndex.
        if (isClean && !isMirrorVol && (mCInfo.getMaster().getServerId() == fileServer.getServerId()) && (mCInfo.getLatestEpoch() == mFileServer.getEpoch())) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("FileServer {} reported stale star container {} on StoragePool {}" +
                                " This node can become master. " +
                                "FileServer's epoch is {} and container's epoch is {}",
                        Util.printIPAddresses(fileServer), containerId ,spid, mFileServer.getEpoch(),mCInfo.getLatestEpoch());
            }
            mFileServer = mCInfo.removeActiveReplica(activeServerIndex);
            mCInfo.makeAllReplicasInactive(0);
            mCInfo.addActiveReplica(mFileServer);
            mCInfo.setMaster(mFileServer, becomeMaster);
            mCInfo.initRoleAssignTxnFlags(desiredRepl);
            cInfoList.add(mCInfo);
            return true;
        }
        // The parallel-resync cap only stops replicas that are not already resyncing. For example,
        // with a cap of 2 and two other replicas resyncing, an inactive reporter gets false and an
        // active reporter is moved to the inactive list.
        CLDBProto.ContainerInfo cInfo = mCInfo.getContainerInfo();
        List<Long> inResync = containers.getResyncingReplicas(cInfo);
        if (!inResync.contains(fileServerId) && (inResync.size() >= conf.cldbMaxParallelResyncsForStarContainer())) {
            if (inactiveServerIndex != -1) {
                return false;
            } else {
                mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
                cInfoList.add(mCInfo);
                return true;
            }

        }

        // An inactive reporter is asked to resync from the master. It is removed from the inactive
        // list only when a resync master is found. Otherwise the method returns false and the
        // container is unchanged.
        if (inactiveServerIndex != -1 ) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("FileServer {} reported stale star container {} on StoragePool {}" +
                        " replica was INVALID, requesting it to resync from master"
                        , Util.printIPAddresses(fileServer), containerId ,spid);
            }
            boolean foundResyncMaster = mCInfo.askReplicaResyncFromMaster(mFileServer, true);
            if (!foundResyncMaster) {
                return false;
            } else {
                // resync allowed and master found
                mFileServer = mCInfo.removeInactiveServer(inactiveServerIndex);
                mCInfo.makeAllReplicasInactive(activeServerIndex); // active index should be -1
                cInfoList.add(mCInfo);
                return true;
            }
        }
        // An active reporter that is not the master is taken out and asked to resync from the
        // master. If no resync master is found, it is added back as active and
        // makeAllReplicasInactive is called with its former index.
        if (mCInfo.getMaster().getServerId() != fileServer.getServerId()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("FileServer {} reported stale star container {} on StoragePool {}" +
                        " replica was active non-master, requesting it to resync from master"
                        , Util.printIPAddresses(fileServer), containerId ,spid);
            }
            mFileServer = mCInfo.removeActiveReplica(activeServerIndex);
            boolean foundResyncMaster = mCInfo.askReplicaResyncFromMaster(mFileServer, true);
            if (!foundResyncMaster) {
                mCInfo.addActiveReplica(mFileServer);
                mCInfo.makeAllReplicasInactive(activeServerIndex);
            }
            cInfoList.add(mCInfo);
            return true;
        }

        // the reporting replica is the master but cannot stay master.
        // if another replica can become master, make it the master,
        // otherwise mark all the replicas in-active.
        int newMasterIndex = mCInfo.getIndexOfPotentialMaster(1);
        // A result of -1 means no replica starting from index 1 qualifies. In that case every
        // replica, the reporter included, is made inactive.
        if (newMasterIndex == -1) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("FileServer {} reported stale star container {} on StoragePool {}" +
                                " No replica can become master. Marking all FileServers inactive",
                        Util.printIPAddresses(fileServer), containerId ,spid);
            }
            mCInfo.makeAllReplicasInactive(0);
            cInfoList.add(mCInfo);
            return true;
        }
        // The new master is removed before the reset to inactive, so the reset does not touch it.
        // It is then added back as the only active replica and given the become-master command.
        MutableServer mNewMaster = mCInfo.removeActiveReplica(newMasterIndex);
        if (LOG.isDebugEnabled()) {
            LOG.debug("FileServer {} reported stale star container {} on StoragePool {}" +
                            " Replica {} can become master. " +
                            "Making it master, and marking rest invalid",
                    Util.printIPAddresses(fileServer), containerId ,spid,Util.printOneIpAddress(mNewMaster.getIPAddresses()));
        }
        mCInfo.makeAllReplicasInactive(0);
        mCInfo.addActiveReplica(mNewMaster);
        mCInfo.setMaster(mNewMaster, becomeMaster);
        cInfoList.add(mCInfo);
        return true;
    }



    /**
     * Exactly one container id, the one configured by getKvStoreCID, counts as the kvstore
     * container.
     */
    private boolean isKvStoreContainer(int containerId) {
        return containerId == conf.getKvStoreCID();
    }

    /**
     * Policy for resyncing a replica from the inactive list. Name-space containers are always
     * allowed, and so is every container when neither role-assignment switch is disabled. When
     * resync role assignment is disabled, the answer is false. When only secondary role assignment
     * is disabled, resync is allowed only while at most one replica is active, so 1 active replica
     * is allowed and 2 are refused.
     */
    private boolean isAdditionalReplicaReysncAllowed(MutableContainerInfo mCInfo) {
        int cid = mCInfo.getContainerId();
        if (mCInfo.isNameSpaceContainer()) {
            return true;
        }

        if (!conf.isResyncRoleAssignmentDisabled() && !conf.isSecondaryRoleAssignmentDisabled()) {
           return true;
        }
        if (conf.isResyncRoleAssignmentDisabled()) {
            LOG.debug("Disallowing additional replica resync for cid: {}, not allowed by conf", cid);
            return false;
        }
        // The logged boolean is the same value this method returns.
        LOG.debug("Disallowing:{} additional secondary replica resync, cid: {}, not allowed by conf",
                mCInfo.getActiveServerCount() <= 1, cid);

        return (mCInfo.getActiveServerCount() <= 1);
    }

    /**
     * Follows the same order of checks as isAdditionalReplicaReysncAllowed. In its last case,
     * where only secondary role assignment is disabled, a replica at activeServerIndex 1 may
     * resync and one at 2 or beyond may not.
     */
    private boolean isActiveReplicaResyncAllowed(MutableContainerInfo mCInfo, int activeServerIndex) {
        int cid = mCInfo.getContainerId();
        if (mCInfo.isNameSpaceContainer()) {
            return true;
        }

        if (!conf.isResyncRoleAssignmentDisabled() && !conf.isSecondaryRoleAssignmentDisabled()) {
            return true;
        }

        if (conf.isResyncRoleAssignmentDisabled()) {
            LOG.debug("Disallowing active replica resync, cid: {} activeServerIndex: {}, " +
                    "not allowed by conf", cid, activeServerIndex);
            return false;
        }

        // The logged boolean equals the return value, so true means the resync is allowed.
        LOG.debug("Disallowing{} active secondary replica resync, cid: {} activeServerIndex: {}, " +
                "not allowed by conf", activeServerIndex == 1, cid, activeServerIndex);
        return (activeServerIndex == 1);

    }
}
