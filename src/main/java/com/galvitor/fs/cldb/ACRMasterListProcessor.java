package com.galvitor.fs.cldb;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.proto.Common;
import com.galvitor.kvstore.KvStoreException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ACRMasterListProcessor {
  private static final Logger LOG = LogManager.getLogger(ACRMasterListProcessor.class);
  /**
   * This must exceed every value Table.tableHash can return, because it sizes tablesToProcess and
   * mastersByTable.
   */
  private final int maxTables = 17;
  private final ActiveVolumeMap volumeMap;
  private final CLDBServer      cldbServer = CLDBServerHolder.getInstance();
  private final CLDBConfiguration conf;
  private final ActiveContainersMap containersMap;
  private final Containers      containers;
  private final ContainerCommandsQueue cntrCmdsQueue;
  private ACRProcessor acrProcessor;
  private ContainerGroupManager cgManager;

  private ACRMasterListProcessor() {
    volumeMap = cldbServer.getVolumeMap();
    conf = CLDBConfigurationHolder.getInstance();
    containersMap = ActiveContainersMap.getInstance();
    containers    = Containers.getInstance();
    cntrCmdsQueue  = ContainerCmdsQueue.getInstance();
    cgManager  = ContainerGroupManager.getInstance();
    // Add a Threadpool instanace
    scheduledThrPoolExecutor =
        new ScheduledThreadPoolExecutor(conf.getMaxForceMasterThreads(), new ForceMasterThreadFactory());
  }

  void init(ACRProcessor acrProc) {
    this.acrProcessor = acrProc;
  }
  /**
   * The instance is built at class load, so the CLDB server, configuration and other holders must
   * already be set by then. acrProcessor stays null until init is called.
   */
  private static ACRMasterListProcessor s_instance       = new ACRMasterListProcessor();
  private        ScheduledThreadPoolExecutor scheduledThrPoolExecutor;

  public static ACRMasterListProcessor getInstance() {
    return s_instance;
  }

  public List<CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool>
  processBecomeMasterCompleteList(List<CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool> spContainers,
                                  FileServer fs, boolean skipLogFlush, ACRStatus acrStatus) throws Exception {

    List<CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool> skippedList  = null;
    Exception exp                                                                     = null;
    Hashtable<String, List<CLDBProto.ContainerBecomeMasterInfo>> skippedMsgs          = null;
    List<Hashtable<String, List<CLDBProto.ContainerBecomeMasterInfo>>> mastersByTable =
        new ArrayList<Hashtable<String, List<CLDBProto.ContainerBecomeMasterInfo>>>(maxTables);
    boolean[] tablesToProcess = new boolean[maxTables];

    for (int  i = 0; i < maxTables; i++) {
      tablesToProcess[i] = false;
      mastersByTable.add(new Hashtable<String, List<CLDBProto.ContainerBecomeMasterInfo>>());
    }
    /*
     * Transform the the become master messages into
     * Hash Table indexed by tableId, Hash Table (indexed by StoragePoolId) of list of become master messages.
     * - First dimension of hash table help improving the number of container locks we need to obtain.
     * - Second dimension of hash table is to make database updates to be in-sync.
     * .*/
    int numContainers = classifyContainersByTable(spContainers, tablesToProcess, mastersByTable);
    String logMsg = null;
    if (LOG.isInfoEnabled()) {
      logMsg = fs.printable() + " master response";
    }

    // The walk starts at the table hashed from the low 32 bits of the reporting file server's id,
    // so reports from different file servers begin at different tables.
    int curTable = Table.tableHash((int)(fs.getFileServerId() & 0xFFFFFFFFL));
    int numProcessed = 0;
    // The loop always runs once for the starting table, even if it holds no messages. After that
    // it visits only flagged tables, wrapping past the last index. It stops when no flag is left.
    // Example: start 5 with tables 2 and 9 flagged runs 5 (empty), then 9, then 2, then ends.
    do {
      Hashtable<String, List<CLDBProto.ContainerBecomeMasterInfo>> mastersBySp =
          mastersByTable.get(curTable);
      List<MutableContainerInfo> cInfoList = new ArrayList<MutableContainerInfo>();
      Set<Integer> lockedCids              = new HashSet<Integer>();
      try {
        Enumeration<String> e = mastersBySp.keys();
        while (e.hasMoreElements()) {
          String spid = e.nextElement();
          for (CLDBProto.ContainerBecomeMasterInfo bmInfo  : mastersBySp.get(spid)) {
            int containerId = bmInfo.getCid();
            // Try to obtain lock before processing each container.
            boolean processCid = false;
            // This counts every message, including skipped ones, so that it can be compared with
            // numContainers from classifyContainersByTable.
            numProcessed++;

            // A cid is locked at most once per batch. A second message for a cid already in
            // lockedCids, for example from another storage pool, is skipped and returned to the
            // caller rather than processed twice under one lock.
            if (!lockedCids.contains(containerId) && tryLockContainer(containerId)) {
              // First time seeing this cid with a lock successfully
              processCid = true;
              lockedCids.add(containerId);
            }
            // The size before processing lets the kvstore branch tell whether
            // processBecomeMasterComplete appended an entry.
            int oldSize = cInfoList.size();

            if (processCid) {
              processCid =
                  processBecomeMasterComplete(containerId, spid, bmInfo.getStatus(), fs, cInfoList);
            }

            // We carry on, with the other cids irrespective of whether we we
            // got the lock or not.
            if (!processCid) {
              if (skippedMsgs == null) {
                skippedMsgs = new Hashtable<String, List<CLDBProto.ContainerBecomeMasterInfo>>();
              }
              List<CLDBProto.ContainerBecomeMasterInfo> skippedContainers = skippedMsgs.get(spid);
              if (skippedContainers == null) {
                skippedContainers = new ArrayList<CLDBProto.ContainerBecomeMasterInfo>();
                skippedMsgs.put(spid, skippedContainers);
              }
              skippedContainers.add(bmInfo);
              // Skip this container
              continue;
            }

            // kvstore , commit immediately
            if (isKvStoreContainer(containerId)) {
              int n = cInfoList.size();
              if (n == oldSize) {
                // False alarm, NO changes
                continue;
              }
              // The entry is taken out of the list so the batch commit below does not write it a
              // second time.
              MutableContainerInfo mCInfo = cInfoList.remove(n-1);
              // XXX db txn here
              getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
              postProcessBecomeMasterForCLDBVolume(containerId);
              continue;

            }

            // Times to commit ??
            int size = cInfoList.size();
            CLDBConfiguration conf = this.conf;
            // Work is committed in batches of 20. The locks taken so far are released after each
            // commit, so later containers in the same table are locked afresh.
            if (size >= 20) {
              try {
                // Log flushing is deferred while messages remain. Only the commit that covers the
                // last message flushes, and only then is needsLogFlush cleared. Example: 45
                // messages commit at 20 and 40 without flushing, and the remainder at 45 flushes
                // unless skipLogFlush is set.
                boolean moreCids = (numContainers > numProcessed) ? true : false;
                getContainerUpdater().batchUpdateContainerInfoAndQueueWorkUnits(cInfoList, null, null,
                    logMsg, skipLogFlush || moreCids);
                acrStatus.setDidIO(true);
                if (!moreCids && !skipLogFlush) {
                  acrStatus.setNeedsLogFlush(false);
                }
              } catch (Throwable t) {
                t.printStackTrace();
                exp = new Exception(t);
              } finally {
                if (exp != null) {
                  throw exp;
                }
                cInfoList.clear();
                unlockCids(lockedCids);
              }
            }
          }
        }
      } catch (Throwable t) {
        // If exp is already set, the inner batch failure is kept, and the finally block rethrows
        // that first exception.
        if (exp == null) {
          t.printStackTrace();
          exp = new Exception(t);
        }
      } finally {
        if (exp != null) {
          unlockCids(lockedCids);
          throw exp;
        }
        // Any remainder of fewer than 20 entries is committed before moving to the next table. All
        // locks of this table are released here, so locks are never held across tables.
        try {
          if (cInfoList.isEmpty() == false) {
            boolean moreCids = (numContainers > numProcessed) ? true : false;
            getContainerUpdater().batchUpdateContainerInfoAndQueueWorkUnits(cInfoList, null, null,
                logMsg, skipLogFlush || moreCids);
            acrStatus.setDidIO(true);
            if (!moreCids && !skipLogFlush) {
              acrStatus.setNeedsLogFlush(false);
            }
          }
        } catch (Throwable t) {
          if (exp == null) {
            t.printStackTrace();
            exp = new Exception(t);
          }
        } finally {
          if (exp != null) {
            unlockCids(lockedCids);
            throw exp;
          }
          cInfoList.clear();
          unlockCids(lockedCids);
        }
      }
      tablesToProcess[curTable] = false;
      int nextTable = (curTable + 1) % maxTables;
      while (nextTable != curTable) {
        if (tablesToProcess[nextTable]) {
          break;
        }
        nextTable = (nextTable + 1) % maxTables;
      }
      curTable = nextTable;
    } while (tablesToProcess[curTable]);

    // Skipped messages are rebuilt into one proto per storage pool. The method returns null when
    // nothing was skipped.
    if (skippedMsgs != null) {
      skippedList = new ArrayList<CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool>();
      for (String spid: skippedMsgs.keySet()) {
        List<CLDBProto.ContainerBecomeMasterInfo> skippedContainers = skippedMsgs.get(spid);
        if (skippedContainers == null || skippedContainers.size() <= 0) {
          continue;
        }
        CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool.Builder tmp =
            CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool.newBuilder();
        tmp.setSpId(spid);
        tmp.addAllBmContainers(skippedContainers);
        skippedList.add(tmp.build());
      }
    }
    return skippedList;
  }

  /**
   * This returns the total message count, including duplicate cids. Every Table.tableHash value
   * must be below maxTables, or the array indexing throws.
   */
  private int classifyContainersByTable(
      List<CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool> spContainers,
      boolean [] tablesToProcess,
      List<Hashtable<String, List<CLDBProto.ContainerBecomeMasterInfo>>> mastersByTable) {
    /*
     * Transform the the become master messages into
     * Hash Table indexed by tableId, Hash Table (indexed by StoragePoolId) of list of become master messages.
     * - Tha hash table index help improving the number of container locks we need to obtain.
     * - This is to optimize the number of database updates/DB transactions.
     * .*/

    Hashtable<String, List<CLDBProto.ContainerBecomeMasterInfo>> mastersBySp = null;
    int numContainers = 0;

    for (CLDBProto.FileServerContainerBecomeMasterCompleteOnStoragePool spList : spContainers) {
      String spid = spList.getSpId();
      numContainers+=spList.getBmContainersList().size();

      for (CLDBProto.ContainerBecomeMasterInfo bmInfo  : spList.getBmContainersList()) {
        int tableId = Table.tableHash(bmInfo.getCid());
        tablesToProcess[tableId] = true;
        mastersBySp = mastersByTable.get(tableId);
        List<CLDBProto.ContainerBecomeMasterInfo> tmp = mastersBySp.get(spid);
        if (tmp == null) {
          tmp = new ArrayList<CLDBProto.ContainerBecomeMasterInfo>();
          mastersBySp.put(spid, tmp);
        }
        tmp.add(bmInfo);
      }
    }
    return numContainers;
  }

  /**
   * The kvstore cid is read from configuration on every call.
   */
  private static boolean isKvStoreContainer(int containerId) {
    return containerId == CLDBConfigurationHolder.getInstance().getKvStoreCID();
  }

  // If ContainerInfo Status is passed , decide the ForceMasterWaitTime based on ContainerInfo
  // If Container is null , then ForceMaster Wait time = conf clusters.conf ForceMasterForContainerIntervalMinutes
  // else if ContainerInfo is CLDB volume , return ClustersConf cldbForceMasterForContainerIntervalMinutes
  // if volume enforces min replication return clustersconf cldbForceMasterForStrongReplIntervalMinutes
  // else return clustersconf cldbForceMasterForContainerIntervalMinutes.
  private int getWaitTimeForForceMaster(CLDBProto.ContainerInfo cInfo) {
    int waitTime = conf.cldbForceMasterForContainerIntervalMinutes();
    if (cInfo == null || isKvStoreContainer(cInfo.getContainerId())) {
      return waitTime;
    }
    CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(cInfo.getVolumeId());
    if (volProps == null) {
      return waitTime;
    }
    if (volProps.hasEnforceMinReplication() && cldbServer.isEnforceMinReplicationInEffect(volProps)) {
      waitTime = conf.cldbForceMasterForStrongReplIntervalMinutes();
    }
    return waitTime;
  }

  /**
   * The caller must hold the lock on containerId. This returns false only for a non-kvstore
   * container while this CLDB master is not read-write, and the caller then hands the message back
   * as skipped. True means the message was consumed. Any change is appended to cInfoList for the
   * caller to commit, not written here.
   */
  private boolean processBecomeMasterComplete(int containerId, String spid, int status, FileServer fs,
                                              List<MutableContainerInfo> cInfoList) {
    Common.Server fileServer = fs.getServer();
    long fileServerId = fs.getFileServerId();

    LOG.debug("[Processing BM complete message] cid: {} spId: {} reporting fs: {}",
        containerId, spid, Util.printIPAddresses(fileServer));
    if (!Containers.isRWContainer(containerId)) {
      // drop non-RW cntr become master message
      LOG.warn("Ignoring BM complete message for non-RW cid: {}, spId: {}", containerId, spid);
      return true;
    }

    if (cldbServer.nodeTedActionEnabled(6, fs)) {
      LOG.info("Ted Event: Ignoring BM Master response for cid: {} reporting server: {}",
          containerId, fs.printable());
      return true;
    }

    if (isKvStoreContainer(containerId) == false) {
      if (conf.isMasterReadWrite() == false) {
        /* Startup master kvstore is not replated to the cluster right now,
         * no need to log any force master message for normal container
         */
        return false;
      }
    }
    // A container unknown to this CLDB has its pending work dropped and the file server is told to
    // invalidate it.
    CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
    if (cInfo == null) {
      // mark the container in inValid.
      cntrCmdsQueue.clearFileServerContainerWorkUnit(spid, containerId);
      cntrCmdsQueue.addFileServerWorkUnit(spid, ContainerUtils.makeFileServerCommandInValidContainer(containerId, spid));
      return true;
    }
    MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);

    MutableServer master = mCInfo.getMaster();
    // 61: replica reports potentially lost data
    if (status == 61) {
      LOG.info("[BM response indicating potentially lost data on fileserver] reporting fs: {} cid: {} sp: {}",
          Util.printIPAddresses(fileServer), containerId, spid);

      // A lost-data report leads to promotion only when no other server holds a VALID master entry
      // for the container.
      if (hasAnotherMaster(master, fileServerId) == false) {
        // We never got to a stage where anyone was ready to be a master.
        // Assume that this server became unreachable during the startup and the master
        // wants it to be force made the master
        if (LOG.isDebugEnabled()) {
          LOG.debug("No other valid master...Attempting to make reported replica with lost data as the master");
        }
        promoteReplicaWithLostDataAsMaster(containerId, spid, fileServer, cInfo, mCInfo);
      }

    }

    int activeServerIndex = mCInfo.getIndexInServers(spid, fileServer.getServerId());
    CLDBProto.FileServerCommand pendingCommand = cntrCmdsQueue.getFileServerContainerWorkUnit(spid, containerId);
    if (pendingCommand == null) {
      // A status of 0 from the current master with no pending work changes nothing.
      if (master != null && master.getServerId() == fileServerId && status ==0) {
        // Most likely redundant message. OR it might be the case that master lost the message or content carrying this message was lost.
        // assumptions has to be fixed if case (2) can happen.
        if (LOG.isDebugEnabled()) {
          LOG.debug("Reporting replica is already the master without pending work for container reporting fs: {} cid: {} sp: {}",
              Util.printIPAddresses(fileServer), containerId, spid);
        }
      } else {
        // MAPR_TODO.
        // 1. Remove replica of reporting fs, if it is an active entry just in case.
        // 2. skip master bounce.
        if (LOG.isDebugEnabled()) {
          LOG.debug("No pending BM command to" + " reporting replica. Marking it invalid"
              + "reporting fs: {} cid: {} sp: {}", Util.printIPAddresses(fileServer) ,
              containerId, spid);
        }
        if (activeServerIndex != -1) {
          // move it to inactive list.
          mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
          cInfoList.add(mCInfo);
        }
      }
      // stale or redundant message
      return true;
    }

    if (pendingCommand.getWork() != CLDBProto.FileServerCommand.FileServerWork.SERVER_MASTER_FOR_CONTAINER) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("[Marking reported replica as invalid] reporting fs: {} cid: {} spid: {}..."
                  + "pending command: {} expected: {}" ,
            Util.printIPAddresses(fileServer) , containerId , spid ,
            pendingCommand.getWork() , CLDBProto.FileServerCommand.FileServerWork.SERVER_MASTER_FOR_CONTAINER);
      }
      // Physically move the pending entry to inactive list as the pending command and reported stated doesn't
      // make much sense. MAPR_TODO cntr version
      if (activeServerIndex != -1) {
        mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
        cInfoList.add(mCInfo);
      }
      return true;
    }

    // The pending BM command is consumed before the checks below, so none of the later returns
    // leaves it queued.
    cntrCmdsQueue.clearFileServerContainerWorkUnit(spid, containerId);

    int inactiveServerIndex = mCInfo.getIndexInInactiveServers(spid, fileServer.getServerId());
    // An inactive replica is neither confirmed nor invalidated here.
    if (inactiveServerIndex != -1) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("[Ignoring become master report...reported replica is in inactive list]reporting fs: {} " +
            "cid: {} spid: {}", Util.printIPAddresses(fileServer), containerId, spid);
      }
      // Don't time a reposnse...can't confirm the master at this stage...
      return true;
    }

    // reporting fs has no record in active replica set
    if (activeServerIndex == -1) {
      CLDBProto.FileServerCommand invalid = ContainerUtils.makeFileServerCommandInValidContainer(containerId, spid);
      if (LOG.isDebugEnabled()) {
        LOG.debug("[reported replica is not in active list...marking it as invalid] reporting fs: {}" +
            " cid: {} spid: {}", Util.printIPAddresses(fileServer), containerId, spid);
      }
      cntrCmdsQueue.addFileServerWorkUnit(spid, invalid);
      return true;
    }

    // reported fs record may or may not be there in the active replica set
    if (mCInfo.getMaster() != null && activeServerIndex == 0) {
      /* If potentially lost data then the container is not normal
       * When this container becomes normal for strong replication, it automatically
       * Marks master to be valid, no need to do that here
       */
      if (status == 61) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("FileServer: {} reported loss of data for container: {} on StoragePool: {} Making it invalid",
              Util.printIPAddresses(fileServer), containerId, spid);
        }
        mCInfo.makeActiveReplicaInactive(activeServerIndex, 0);
        cInfoList.add(mCInfo);
        return true;
      }
      // 19: waiting on min replication
      if (status == 19) {
        /* Container cannot become master yet because it does not have min replication,
         * we need to move this replica from active list to inactive list
         */
        mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
        cInfoList.add(mCInfo);
        return true;
      }
      if (status != 0) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("[BM response] FileServer {} could not become master for" +
              " cid: {} spId: {}. Marking container stale/invalid",
              Util.printIPAddresses(fileServer), containerId, spid);
        }
        mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
        cInfoList.add(mCInfo);
        return true;
      }

      // Success mostly.
      CLDBProto.FileServerCommand.FileServerWork nextWork =
          cntrCmdsQueue.getNextFileServerContainerWork(spid, containerId);
      if (nextWork != null) {
        if (nextWork == CLDBProto.FileServerCommand.FileServerWork.SERVER_MASTER_FOR_CONTAINER) {
          // duplicate command..is it possible ?
          LOG.info("FileServer {} became master for cid: {} spId: {}." +
                  "  However, another BM command is pending is for <fs, cid, spid>. Bailing out !",
              Util.printIPAddresses(fileServer) , containerId , spid);
        } else {
          // something is seriously screwed up. mark the container as stale
          LOG.info("FileServer {} became master for cid: {} spId: {}." +
                  "  However, other non-BM commands pending for <fs, cid, spid>. Marking container stale",
              Util.printIPAddresses(fileServer) , containerId , spid);
          mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
          cInfoList.add(mCInfo);
        }
        return true;
      }
      LOG.debug("Successfully processed BM complete report for cid: {}", containerId);

      // Two step process, first do EC processing
      if (cInfo.hasEcCgId()) {
        int retval = cgManager.processBMCompleteMessage(containerId, cInfo);
        if (retval != 0) {
          LOG.error("" +
              "EC portion of BM complete report processing failed " +
              "with error code {}", retval);
        }
      }
      // Second, update ContainerInfo in database.
      MutableServer mFileServer = mCInfo.getServers().get(activeServerIndex);
      mFileServer.setState(Common.Server.ReplicaState.VALID);
      mCInfo.setMasterConfirmed(mFileServer);
      mCInfo.initRoleResponseTxnFlags();
      cInfoList.add(mCInfo);
      // The master is confirmed, so any pending or scheduled forced promotion and the fix-masters
      // entry are dropped.
      acrProcessor.removeForceMasterTask(containerId);
      containers.removeFromfixMastersList(containerId);
      return true;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("[BM response] reported replica is either not the " +
              "master entry or the first in active list. " +
              "Marking it invalid reporting fs: {} cid: {} spid: {}",
          Util.printIPAddresses(fileServer) , containerId , spid);
    }

    mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
    cInfoList.add(mCInfo);
    return true;
  } // processBecomeMasterComplete

  /**
   * With one replica the loss is recorded and no timer is set. With more replicas a single delayed
   * force-master task is scheduled; isThreadExists prevents a second one. The delay is in minutes,
   * so 30 gives 1800 s, and a wait of 0 schedules nothing. In either case the storage pool is
   * marked as having lost data.
   */
  private void promoteReplicaWithLostDataAsMaster(int containerId, String spid, Common.Server fileServer,
                                                  CLDBProto.ContainerInfo cInfo, MutableContainerInfo mCInfo) {
    if (mCInfo.getNumReplicas() == 1) {
      // This is the only replica and it reported that fact it lost data
      // force it to become master, as no more replicas are left
      if (LOG.isDebugEnabled()) {
        LOG.debug("FileServer {} could not become master for container {} on StoragePool {} "
                + "Since it lost data. This is only replica of container {} forcing it to become Master",
            Util.printIPAddresses(fileServer), containerId, spid, containers.printContainerInfo(cInfo));
      }
      // This manages state of containers and threads corresponding to each container,expires the containers and removes them from the map
      ACRProcessor.ForceMasterForContainerValue val = acrProcessor.getForceMasterTask(containerId);
      if (val == null) {
        // first time,
        // added it to the list
        val = new ACRProcessor.ForceMasterForContainerValue();
        acrProcessor.addForceMasterTask(containerId, val);
      }
      val.StoragePoolLostData(spid);
    } else {
      // Some replicas are still in active list, this replica might lose their data as well,
      // BUT if it is possible that those replica might be connecting back to cluster with good data.
      // Hence let's wait for sometime to get into situtation where all replicas indicate they lost data
      // before forcing them to become master
      if (LOG.isDebugEnabled()) {
        LOG.debug("FileServer {} could not become master for container {} on StoragePool {} "
                + "Since it lost data. {}",
            Util.printIPAddresses(fileServer), containerId, spid, containers.printContainerInfo(cInfo));
      }
      ACRProcessor.ForceMasterForContainerValue fmContainerValue = acrProcessor.getForceMasterTask(containerId);
      if (fmContainerValue == null || fmContainerValue.isThreadExists() == false) {
        if (fmContainerValue == null) {
          // first time,
          // added it to the list
          fmContainerValue = new ACRProcessor.ForceMasterForContainerValue();
          acrProcessor.addForceMasterTask(containerId, fmContainerValue);
        }
        int waitTimeForForceMaster = getWaitTimeForForceMaster(cInfo);
        // A wait of 0 minutes schedules no task and leaves the thread flag false, so a later
        // report tries scheduling again.
        if (waitTimeForForceMaster != 0) {
          ScheduledFuture futureTask =
              scheduledThrPoolExecutor.schedule(new ForceMasterForContainerTask(containerId),
              (waitTimeForForceMaster * 60), TimeUnit.SECONDS);
          fmContainerValue.setForceMasterScheduledTask(futureTask);
          fmContainerValue.setThreadExists(true);
        }
      }
      fmContainerValue.StoragePoolLostData(spid);
    }
    // This is fetched again because either branch above may have just created the entry.
    ACRProcessor.ForceMasterForContainerValue fmContainerValue = acrProcessor.getForceMasterTask(containerId);

    if (fmContainerValue != null) {
      boolean anyCopyClean = isAnyCleanCopyAvailable(fmContainerValue, mCInfo);
      // Once every known replica's storage pool has reported loss, the forced promotion happens
      // now and the scheduled task is cancelled.
      if (anyCopyClean == false) {
        LOG.info("Container ID: {}  all copies indicates loss of data , forcing non-clean copies to become master",
            containerId);
        forceMasterForContainer(mCInfo.getContainerId());
        fmContainerValue.cancelForceMasterScheduledTask();
        fmContainerValue.setThreadExists(false);
      }
    }
  }

  /**
   * This returns true as soon as any active, inactive or unused replica's storage pool has not
   * reported loss. With no replicas at all it returns false.
   */
  private boolean isAnyCleanCopyAvailable(ACRProcessor.ForceMasterForContainerValue fmContainerValue,
      MutableContainerInfo mCInfo) {
    for (MutableServer s : mCInfo.getServers()) {
      if (fmContainerValue.DidStoragePoolLoseData(s.getSpid())== false) {
        return true;
      }
    }
    for (MutableServer s : mCInfo.getInactiveServers()) {
      if (fmContainerValue.DidStoragePoolLoseData(s.getSpid())== false) {
        return true;
      }
    }

    for (MutableServer s : mCInfo.getUnUsedServers()) {
      if (fmContainerValue.DidStoragePoolLoseData(s.getSpid())== false) {
        return true;
      }
    }
    return false;
  }
  private boolean hasAnotherMaster(MutableServer master, long fileServerId) {
    return (master != null
        && master.getServerId() != fileServerId
        && master.getState() == Common.Server.ReplicaState.VALID);
  }

  private void postProcessBecomeMasterForCLDBVolume(int containerId) {
    CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
    if (cInfo.hasMServer()) {
      Common.IPAddress ipAddress = Util.getIPAddress(cInfo.getMServer(), false);
      CLDBRpcCommonUtils.SocketAddr sockAddr = new CLDBRpcCommonUtils.SocketAddr();
      sockAddr.copyFrom(ipAddress);
      CLDBServerHolder.getInstance().becomeReadWrite(sockAddr.toIPAddress());
    } else {
      /*
       * MAPR_TODO - verify why kvstore local master has no effect at this stage.
       * - This may be a place to restart CLDB.  */
      LOG.info("No master for kvstore, waiting for local kvstore to become master");
    }
  }

  /**
   * For the kvstore container this shuts down CLDB. The return value is always true.
   */
  private boolean forceMasterForContainerInternal(CLDBProto.ContainerInfo cInfo) {
    int containerId = cInfo.getContainerId();
    if (isKvStoreContainer(containerId)) {
      CLDBServerHolder.getInstance()
           .getCLDB()
           .shutdown("ForceMasterForContainer: ContainerId: " + containerId +
                " Cannot force master for KvStoreContainer." + containers.printContainerInfo(cInfo) +
                " Shutting down CLDB", null);
    }
    return true;
  }


  private void lockContainer(int containerId) {
    containersMap.lockContainer(containerId);
  }


  private void unlockContainer(int containerId) {
    containersMap.unlockContainer(containerId);
  }


  private boolean tryLockContainer(int containerId) {
    return containersMap.tryLockContainer(containerId);
  }


  /**
   * Each cid is removed as it is unlocked, so the set is empty afterwards and a second call is
   * harmless.
   */
  private void unlockCids(Set<Integer> lockedCids) {
    Iterator<Integer> iter = lockedCids.iterator();
    while (iter.hasNext()) {
      Integer cid = iter.next();
      iter.remove();
      unlockContainer(cid);
    }
  }


  private ContainerUpdater getContainerUpdater() {
    return ContainerUpdater.getInstance();
  }


  /**
   * The thread flag is cleared first so that a later lost-data report can schedule a new task.
   * Nothing is forced if there is no task entry, the container is unknown, or it already has a
   * VALID master. Otherwise the entry ends with forceMaster set to true.
   */
  private void forceMasterForContainer(int containerId) {
    LOG.info("Forcing master for container: {}", containerId);

    // Set the state.
    ACRProcessor.ForceMasterForContainerValue val = acrProcessor.getForceMasterTask(containerId);
    if (val == null) {
      LOG.debug("ForceMasterForContainer: containerId: {} Could not find"
              + " thread state. Assuming container master found",
          containerId);
      return;
    }
    val.setThreadExists(false);
    acrProcessor.addForceMasterTask(containerId, val);

    CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
    if (cInfo == null) {
      LOG.debug("ForceMasterForContainer: ContainerId: {} not found", containerId);
      return;
    }

    // Still doesnt have the master..force it.
    if (cInfo.hasMServer() && cInfo.getMServer().getState() == Common.Server.ReplicaState.VALID) {
      // master found.
      if (LOG.isDebugEnabled()) {
        LOG.debug("ForceMasterForContainer: ContainerId: {} already has Master."
            + " No need to force replica become master. {}",
            containerId, containers.printContainerInfo(cInfo));
      }
      return;
    }

    forceMasterForContainerInternal(cInfo);

    // Set the state to the final resting place
    val = acrProcessor.getForceMasterTask(containerId);
    val.setForceMaster(true);
    acrProcessor.addForceMasterTask(containerId, val);
  }

  /**
   * This is run by scheduledThrPoolExecutor as a Runnable, not by a java.util.Timer.
   */
  private class ForceMasterForContainerTask extends TimerTask {
    int containerId;
    public ForceMasterForContainerTask(int containerId) {
      this.containerId = containerId;
    }
    /**
     * A task whose entry is done exits. When the container lock is busy, the same task is
     * rescheduled in 2 s instead of blocking a pool thread.
     */
    public void run() {
      try {
        LOG.debug("ForceMasterForContainer Timer Thread processing container : {}", containerId);
        ACRProcessor.ForceMasterForContainerValue fmContainerValue = acrProcessor.getForceMasterTask(containerId);
        if (fmContainerValue.isDone() == true) {
          return;
        }
        if (tryLockContainer(containerId)) {
          try {
            forceMasterForContainer(containerId);
          } finally {
            unlockContainer(containerId);
          }
        } else {
          // Reshedule the same task.
          LOG.debug("Couldn't get ContainerLock, resheduling for 2 seconds later");
          scheduledThrPoolExecutor.schedule(this, 2, TimeUnit.SECONDS);
        }
      } catch (KvStoreException e) {
        // A kvstore failure here shuts down CLDB. Other errors are only logged, and the task is
        // not retried.
        CLDBServerHolder.getInstance().getCLDB().shutdown("Exception from Table" + e, e);
      } catch (Throwable t) {
        LOG.error("Exception during ForceMasterForContainer containerId: {}", containerId, t);
      }
    }
  }

  /**
   * Threads are numbered from 1. The counter is synchronized because the pool may create threads
   * concurrently.
   */
  private class ForceMasterThreadFactory implements ThreadFactory {
    int thrCount=0;
    String thrPrefix="ForceMasterThread-";
    ForceMasterThreadFactory() {
    }
    public Thread newThread(Runnable r) {
      int thrId=0;
      synchronized(this){
        thrCount++; thrId = thrCount;
      }
      return new Thread(r, thrPrefix + thrId);
    }
  }
}
