package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerResyncCompleteInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand.FileServerWork;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerContainerResyncCompleteOnStoragePool;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common.ContainerReplType;
import com.galvitor.fs.proto.Common.Server;
import com.galvitor.fs.proto.Common.Server.ReplicaState;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Processes resync-complete reports from fileservers and tracks the first out-of-space resync
 * failure per container and storage pool. The single instance is built when the class loads.
 * init() must run before any report is processed, because the head-of-chain path reads
 * acrProcessor. As a TimerTask, run() only purges the failure map.
 */
public class ResyncHandler extends TimerTask {
  private static final Logger LOG = LogManager.getLogger(ResyncHandler.class);

  // Number of tables used for table hashing.
  // See Table.tableHash().
  private final int maxTables = 17;

  private final CLDBServer cldbServer;

  private final CLDBConfiguration conf;

  private final Topology topology;

  private final ActiveContainersMap containersMap;

  private final ActiveVolumeMap volumeMap;

  private final ContainerCommandsQueue cntrCmdsQueue;

  /**
   * Used to look up force master tasks
   */
  private ACRProcessor acrProcessor;
  /*
   * Map records the time of ENOSPC failures during resync for each container and storage pool
   */
  private final HashMap<ResyncFailContainerInfo, Long> containerResyncFailCount;

  /**
   * Metrics provider
   */
  private final CLDBMetrics metrics;

  public ResyncHandler() {
    this.metrics = CLDBMetricsHolder.getInstance();
    this.conf = CLDBConfigurationHolder.getInstance();
    this.cldbServer = CLDBServerHolder.getInstance();
    this.topology = Topology.getInstance();
    this.cntrCmdsQueue = ContainerCmdsQueue.getInstance();
    this.containersMap = ActiveContainersMap.getInstance();
    this.volumeMap = ActiveVolumeMap.getInstance();
    this.containerResyncFailCount = new HashMap<ResyncFailContainerInfo, Long>();
  }

  /**
   * Initialize the ACR processor.
   */
  void init() {
    this.acrProcessor = ACRProcessor.getInstance();
  }

  private static ResyncHandler s_instance = new ResyncHandler();

  /**
   * Returns a singleton of the ResyncHandler
   * @return a singleton of the ResyncHandler
   */
  public static ResyncHandler getInstance() {
    return s_instance;
  }

  /**
   * The main routine that processes the Resync Reports
   */
  public List<CLDBProto.FileServerContainerResyncCompleteOnStoragePool>
  processResyncCompleteList(
      List<CLDBProto.FileServerContainerResyncCompleteOnStoragePool> spContainers,
      FileServer fs,
      boolean skipLogFlush,
      ACRStatus acrStatus) throws Exception {

    // Holds the first failure seen. Every finally block rethrows it, so later batches are never
    // written once one has failed.
    Exception exp = null;
    boolean moreTables;
    List<FileServerContainerResyncCompleteOnStoragePool> skippedList = null;    
      
    /* Records resync messages that could not be processed,
     * either because the container could not be locked
     * or because the CLDB is not read-write.
     */
    Hashtable<String, List<CLDBProto.ContainerResyncCompleteInfo>> skippedMsgs = null;

    /* hold resync container messages for each hash table
     * indexed by hash table number which is hashtable of
     * hashtable for each SP ID
     */
    List<Hashtable<String, List<CLDBProto.ContainerResyncCompleteInfo>>> resyncsByTable;
    resyncsByTable = new ArrayList<Hashtable<String, List<CLDBProto.ContainerResyncCompleteInfo>>>(maxTables);

    String logMsg = null;
    if (LOG.isInfoEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append(fs.printable());
      sb.append(" resync response");
      logMsg = sb.toString();
    }

    boolean[] tablesToProcess = new boolean[maxTables];

    for (int i = 0; i < maxTables; i++) {
      // initially no table to process
      tablesToProcess[i] = false;
      // initialize all tables
      resyncsByTable.add(new Hashtable<String, List<ContainerResyncCompleteInfo>>());
    }

    Hashtable<String, List<ContainerResyncCompleteInfo>> resyncsBySp = null;
    List<ContainerResyncCompleteInfo> tmp = null;
    String spid = null;
    Enumeration<String> e = null;
    int numContainers = 0;
    
    // Group the resyncs by tableID and then by Storage Pool
    for (FileServerContainerResyncCompleteOnStoragePool spContainer : spContainers) {
      spid = spContainer.getSpId();
      numContainers += spContainer.getResyncContainersList().size();
      for (ContainerResyncCompleteInfo resyncInfo : spContainer.getResyncContainersList()) {
        // Get table number for the container ID from the list passed
        int containerId = resyncInfo.getCid();
        int tableId = Table.tableHash(containerId);
        tablesToProcess[tableId] = true;
        resyncsBySp = resyncsByTable.get(tableId);
        tmp = resyncsBySp.get(spid);
        if (tmp == null) {          
          tmp = new ArrayList<ContainerResyncCompleteInfo>();
          resyncsBySp.put(spid, tmp);
        }
        tmp.add(resyncInfo);
      }
    }
    
    // start processing from the table hash of the FS serverId
    // and rotate around the remaining tables
    int t = (int)(0xFFFFFFFFL & fs.getFileServerId());
    int curTable = Table.tableHash(t);
    Set<Integer> lockedCids = new HashSet<Integer>();
    List<MutableContainerInfo> cInfoList = new ArrayList<MutableContainerInfo>();
    int numProcessed = 0;

    do {
      /* process the resyncs of the cids in this table,
       * locking each container before it is updated.
       */
      resyncsBySp = resyncsByTable.get(curTable);

      cInfoList.clear();
      lockedCids.clear();
      // Locks taken in this pass are always released in the finally block below, even when a batch
      // write fails.
      try {
        e = resyncsBySp.keys();
        while (e.hasMoreElements()) {
          spid = e.nextElement();
          for (ContainerResyncCompleteInfo resyncInfo : resyncsBySp.get(spid)) {
            int containerId = resyncInfo.getCid();
            boolean processCid = false;
            // numProcessed counts every report in the request, including skipped ones. Comparing
            // it with numContainers tells a batch whether more reports remain.
            numProcessed++;
            /* Skip updating the container if
             * it has already been updated
             * in this step/request.
             */
            if (!lockedCids.contains(containerId)) {
              if (tryLockContainer(containerId)) {
                processCid = true;
                lockedCids.add(containerId);
              }
            }
            // Remember the list size before processResyncComplete() to detect
            // whether it added an update
            int oldSize = cInfoList.size();
            long chainSeqNumber = 0;
            if (resyncInfo.hasChainSeqNumber()) {
              chainSeqNumber = resyncInfo.getChainSeqNumber();
            }
            if (processCid) {
              processCid = processResyncComplete(containerId, spid,
                  resyncInfo.getStatus(), chainSeqNumber, resyncInfo.getMasterFileServerId(),
                  fs, cInfoList);
            }
            // false means either the lock was not obtained, or the CLDB is not read-write for a
            // non-kvstore container. These reports are returned to the caller untouched, grouped
            // by storage pool.
            if (!processCid) {
              /* Add container to list of skipped ones,
               * indexed by its spID
               */
              if (skippedMsgs == null) {
                skippedMsgs = new Hashtable<String, List<CLDBProto.ContainerResyncCompleteInfo>>();
              }
              List<ContainerResyncCompleteInfo> skippedResyncs = skippedMsgs.get(spid);
              if (skippedResyncs == null) {                
                skippedResyncs = new ArrayList<ContainerResyncCompleteInfo>();
                skippedMsgs.put(spid, skippedResyncs);
              }
              skippedResyncs.add(resyncInfo);
              continue;
            }
            // The kvstore container's update is taken out of the batch and written by itself right
            // away. That write comes before postProcessResyncCompleteForCLDBVolume() checks
            // whether this CLDB can become read-write. Its lock stays held until the next
            // unlockCids().
            if (isKvStoreContainer(containerId)) {
              // This is kvstore container, so flush it now
              int n = cInfoList.size();
              if (n == oldSize) {
                // nothing was updated for the kvstore container
                continue;
              }
              MutableContainerInfo mCInfo = cInfoList.remove(n-1);
              getContainerUpdater().updateContainerInfoAndQueueWorkUnits(mCInfo);
              postProcessResyncCompleteForCLDBVolume(containerId, fs);
              continue;
            }
            // Batches are written every 20 updates, and locks are held until then. The log flush
            // is deferred while reports remain. For example, with 45 reports and 20 processed,
            // moreCids is true. needsLogFlush is cleared only by a write that flushed.
            if (cInfoList.size() >= 20) {
              try {
                boolean moreCids = (numContainers > numProcessed);
                getContainerUpdater().batchUpdateContainerInfoAndQueueWorkUnits(
                    cInfoList,
                    null, null,
                    logMsg,
                    skipLogFlush || moreCids);
                acrStatus.setDidIO(true);
                if (!moreCids && !skipLogFlush) {
                  acrStatus.setNeedsLogFlush(false);
                }
              } catch(Throwable e1) {
                e1.printStackTrace();
                exp = new Exception(e1);
              } finally {
                if (exp != null) {
                  throw exp;
                }
                cInfoList.clear();
                // Unlocking here also empties lockedCids. A later report for the same container in
                // this table can then lock it again, after its earlier update has been written.
                unlockCids(lockedCids);
              }
            }
          }
        }
      } catch (Throwable e2) {
        if (exp == null) {
          e2.printStackTrace();
          exp = new Exception(e2);
        }
      } finally {
        if (exp != null) {
          unlockCids(lockedCids);
          throw exp;
        }
        try {
          if(!cInfoList.isEmpty()) {
            boolean moreCids = (numContainers > numProcessed);
            getContainerUpdater().batchUpdateContainerInfoAndQueueWorkUnits(
                cInfoList,
                null, null,
                logMsg,
                skipLogFlush || moreCids);
            acrStatus.setDidIO(true);
            if (!moreCids && !skipLogFlush) {
              acrStatus.setNeedsLogFlush(false);
            }
          }
        } catch(Throwable e3) {
          if (exp == null) {
            e3.printStackTrace();
            exp = new Exception(e3);
          }
        } finally {
          if (exp != null) {
            unlockCids(lockedCids);
            throw exp;
          }
          cInfoList.clear();
          // Whatever remains of the current table is written here with the same flush rule, and
          // then every lock from the pass is released.
          unlockCids(lockedCids);
        }
      }

      // mark the current table complete, and find the next table that needs to be processed
      tablesToProcess[curTable] = false;
      
      // move to the next table, wrapping around
      int nextTable = (curTable + 1) % maxTables;
      while (nextTable != curTable &&
          !tablesToProcess[nextTable]) {
        nextTable = (nextTable + 1) % maxTables;
      }
      curTable = nextTable;

      moreTables = tablesToProcess[curTable];
    } while (moreTables);

    // skippedList stays null when every report was handled. Otherwise it holds one entry per
    // storage pool that had skipped reports.
    if (skippedMsgs != null) {
      skippedList = new ArrayList<FileServerContainerResyncCompleteOnStoragePool>();
      for (String sp : skippedMsgs.keySet()) {
        List<ContainerResyncCompleteInfo> skippedResyncs = skippedMsgs.get(sp);
        if (skippedResyncs != null && skippedResyncs.size() > 0) {
          FileServerContainerResyncCompleteOnStoragePool.Builder builder = 
                         FileServerContainerResyncCompleteOnStoragePool.newBuilder();
          builder.setSpId(sp);
          builder.addAllResyncContainers(skippedResyncs);          
          skippedList.add(builder.build());
        }
      }
    }
    return skippedList;
  }

  /**
   * Returns false only when the report must be retried later. true means the report is consumed.
   * An update to write is signalled by appending to cInfoList, not by the return value.
   */
  private boolean processResyncComplete(int containerId,
                                        String spid,
                                        int resyncStatus,
                                        long chainSeqNumber,
                                        long resyncedFromServerId,
                                        FileServer fs,
                                        List<MutableContainerInfo> cInfoList) {
    int fsIndex;
    int newEpoch;

    Server fileServer = fs.getServer();
    LOG.debug("ResyncComplete report for cid: {} SP: {} FS: {} resyncStatus = {}",
        containerId, spid, Util.printIPAddresses(fileServer), resyncStatus);

    // Reports for non read-write container ids are dropped, not retried.
    if (!Containers.isRWContainer(containerId)) {
      LOG.warn("Ignoring resynnc complete report for snapcid: {} on SP: {}",
          containerId, spid);
      return true;
    }
    // Only the kvstore container is handled while the CLDB is not read-write. This is needed so
    // the CLDB can reach read-write state.
    if (!isKvStoreContainer(containerId)) {
      if (!conf.isMasterReadWrite()) {
        return false;
      }
    }
    if (cldbServer.nodeTedActionEnabled(7, fs)) {
      LOG.info("Ted Event: Ignoring Resync response for Container ID:{} from server:{}",
          containerId, fs.printable());
      return true;
    }

    ContainerInfo cInfo = containersMap.containerLookup(containerId);
    // The container is unknown, so its pending work on the storage pool is cleared and the replica
    // is told it is invalid.
    if (cInfo == null) {
      // The CLDB does not even own this container. Perhaps this is
      // a leftover container and fileserver should delete it.
      cntrCmdsQueue.clearFileServerContainerWorkUnit(spid, containerId);
      FileServerCommand invalid =
        ContainerUtils.makeFileServerCommandInValidContainer(containerId, spid);
      cntrCmdsQueue.addFileServerWorkUnit(spid, invalid);
      return true;
    }

    MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
    // Both indexes are -1 when the replica is absent from that list.
    int activeServerIndex = mCInfo.getIndexInServers(spid, fileServer.getServerId());
    int inActiveServerIndex =
      mCInfo.getIndexInInactiveServers(spid, fileServer.getServerId());

    FileServerCommand pendingCommand = 
      cntrCmdsQueue.getFileServerContainerWorkUnit(spid, containerId);
    FileServerCommand lastResyncCommand = null;
    if (lastResyncCommand == null) {
      List<FileServerCommand> resyncCmds = 
        cntrCmdsQueue.getAllResyncWorkUnits(spid, containerId);
      if (resyncCmds != null && resyncCmds.size() > 0) {
        int len = resyncCmds.size();
        lastResyncCommand = resyncCmds.get(len-1);
      }
    }

    if (isKvStoreContainer(containerId)         &&
        !conf.isMasterReadWrite()               &&
        cInfo.hasMServer()                      &&
        fs.getFileServerId() == cInfo.getMServer().getServerId()) {
      // The CLDB is not read-write yet, so the report from the
      // local kvstore is ignored.
      LOG.info("Local kvstore {} for container {} reported resync complete when " +
          "CLDB is not read-write. Ignoring the message", 
          Util.printIPAddresses(fileServer),
          containerId);
      return true;
    }
    // No work is queued for this replica. A success whose source matches its upstream, the
    // previous replica in the chain or index 0 for STAR, is treated as already applied. Any other
    // report moves the replica to inactive, or sends an invalid command if it is already inactive.
    if (pendingCommand == null) {
      // Is the resync message a duplicate one?
      if (resyncStatus == 0 && activeServerIndex > 0) {
        int upStreamIndex = activeServerIndex - 1;
        if (cInfo.getType() == ContainerReplType.STAR) {
          // For star the server at index 0 is always the primary
          upStreamIndex = 0;
        }
        Server upStreamServer =
          mCInfo.getServers().get(upStreamIndex).getServer();
        if (upStreamServer.getServerId() == resyncedFromServerId) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("FileServer {} reported successful resync complete for "+
                "container {} on StoragePool {} from resync master {} . Ignoring "+
                "the duplicate resync completion.",
                Util.printIPAddresses(fileServer),
                containerId,
                spid,
                resyncedFromServerId);
          }
          return true;
        }
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("FileServer {} for container {} on StoragePool {} did not have resync work. "+
            "Marking it invalid",
            Util.printIPAddresses(fileServer), containerId, spid);
      }
      if (activeServerIndex != -1) {
        mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
        cInfoList.add(mCInfo);
      } else if (inActiveServerIndex != -1){
        FileServerCommand invalid =
          ContainerUtils.makeFileServerCommandInValidContainer(containerId, spid);
        cntrCmdsQueue.addFileServerWorkUnit(spid, invalid);
      }
      return true;
    }

    // Work is pending, but it is not a resync, so the report does not answer it.
    if (pendingCommand.getWork() != FileServerWork.SERVER_RESYNC) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("FileServer {} for container {} on StoragePool {} state was {}."+
            "Expected it to be {}  Marking it INVALID ",
            Util.printIPAddresses(fileServer), containerId, spid, pendingCommand.getWork(),
            FileServerWork.SERVER_RESYNC);
      }
      if (activeServerIndex != -1) {
        mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
        cInfoList.add(mCInfo);
      } else if (inActiveServerIndex != -1){
        FileServerCommand invalid =
          ContainerUtils.makeFileServerCommandInValidContainer(containerId, spid);
        cntrCmdsQueue.addFileServerWorkUnit(spid, invalid);
      }
      return true;
    }

    // Staleness is checked only when the report carries a sequence number and a resync is queued.
    // If the last command has no number, the report is never stale. For example, a report with 5
    // against a last command with 7 is ignored, and only the matching work unit is cleared.
    if (chainSeqNumber != 0 && lastResyncCommand != null) {
      long expSeqNumber = chainSeqNumber;
      if (lastResyncCommand.hasChainSeqNumber()) {
        expSeqNumber = lastResyncCommand.getChainSeqNumber();
      }
      if (chainSeqNumber < expSeqNumber) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("FileServer {} reported resync complete for container {} on StoragePool {} "+
              "with sequence number {} but expected sequence number is {} "+
              "Ignoring the resync success response.",
              Util.printIPAddresses(fileServer), containerId, spid,
              chainSeqNumber, expSeqNumber);
        }
        cntrCmdsQueue.clearMatchingFileServerContainerWorkUnit(spid, containerId,
            chainSeqNumber, pendingCommand);
        return true;
      }
    }

    // Remove previous entry for this resync from the list
    cntrCmdsQueue.clearFileServerContainerWorkUnit(spid, containerId);

    // The entry is appended unchanged, so the container is still rewritten in the batch.
    fsIndex = inActiveServerIndex;
    if (fsIndex != -1) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("FileServer {} is in inactive list for container {} on StoragePool {} "+
            "Ignoring resync complete message",
            Util.printIPAddresses(fileServer), containerId, spid);
      }
      cInfoList.add(mCInfo);
      return true;
    }

    if (activeServerIndex == -1) {
      // The FileServer is not present in the Replicas List
      if (LOG.isDebugEnabled()) {
        LOG.debug("FileServer {} is not in active server list for container {} on StoragePool {} "+
            "Mark replica invalid",
            Util.printIPAddresses(fileServer), containerId, spid);
      }

      FileServerCommand invalid =
        ContainerUtils.makeFileServerCommandInValidContainer(containerId, spid);
      cntrCmdsQueue.addFileServerWorkUnit(spid, invalid);
      cInfoList.add(mCInfo);
      return true;
    }

    MutableServer mFileServer;

    /* The replica that reported resync completion is at the
     * head of the active chain.
     */
    if (activeServerIndex == 0 ) {
      if (isKvStoreContainer(containerId))     {
        LOG.error("FileServer: {} reported resync complete for container {}"
                + " on StoragePool {} but fileserver is at head of chain."
                + " Receiving INVALID resync signal. Stopping CLDB",
                Util.printIPAddresses(fileServer), containerId, spid);
        String reason =
          "FileServer: "+Util.printIPAddresses(fileServer)+
          " reported resync complete for container "+ containerId +
          " on StoragePool " + spid +
          " but fileserver is at head of chain. Receiving INVALID " +
          " resync signal. Stopping CLDB";
        // This should not happen. It is a disastrous situation
        CLDBServerHolder.getInstance().getCLDB().shutdown(reason, null);
      }
      
      mFileServer = mCInfo.getServers().get(activeServerIndex);
      if (mCInfo.getMaster() != null && 
          mCInfo.getMaster().getServerId() == mFileServer.getServerId()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("FileServer {} reported resync completion for container {} "+
              "on StoragePool {} from {} and is scheduled to become master. "+
              "Ignoring message", 
              fs.printable(), containerId, spid, resyncedFromServerId);
        }
        cInfoList.add(mCInfo);
        return true;
      }
      // Becoming master requires the replica to hold the latest epoch. Any force-master task for
      // the container must also not record data loss on this storage pool.
      if (mCInfo.getLatestEpoch() == mFileServer.getEpoch()) {
        boolean canBecomeMaster = false;
        ACRProcessor.ForceMasterForContainerValue fmContainerValue =
          acrProcessor.getForceMasterTask(containerId);
        if (fmContainerValue == null) {
          canBecomeMaster = true;
        } else if (!fmContainerValue.DidStoragePoolLoseData(spid)) {
          // ACR value may be present. However, it does not matter.
          canBecomeMaster = true;
        }
        if (canBecomeMaster) {
          if(LOG.isDebugEnabled()) {
            LOG.debug("FileServer {} reported resync completed for container {} "+
                "on StoragePool {} from {} but is at head of chain and can become "+
                "master. Asking this node to become master",
                Util.printIPAddresses(fileServer), containerId, spid, resyncedFromServerId);
          }
          CLDBProto.FSMasterForContainer.Builder becomeMaster =
            ContainerUtils.makeFSMasterForContainer(false, cInfo.getType(), true);
          mCInfo.setMaster(mFileServer, becomeMaster);
          if (mCInfo.getType() == ContainerReplType.STAR) {
            // For STAR, make all replicas after the one at index 0 inactive
            mCInfo.makeAllReplicasInactive(1);
          }
          cInfoList.add(mCInfo);
          return true;
        }
      } 
      if (LOG.isDebugEnabled()) {
        LOG.debug("FileServer {} reported resync completed for container {} "+
            "on StoragePool {} from {} but is at head of chain. Marking it as "+
            "INVALID and trying to pick a new master",
            Util.printIPAddresses(fileServer), containerId, spid, resyncedFromServerId);
      }
      mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
      cInfoList.add(mCInfo);
      return true;
    }

    // A failed resync never marks the replica valid.
    if (resyncStatus != 0) {
      // The first out-of-space failure time is recorded for this pair. The replica is made
      // inactive using the configured containerEnospcNumSkipAcr value, and a master is chosen if
      // the container has none.
      if ((resyncStatus == 28 /* 28 is ENOSPC */) &&
          !isKvStoreContainer(containerId)) {
        /*
         * Note: the local kvstore container is excluded here.
         */
      	updateContainerResyncFail(spid, containerId);
        /*
         * Resync failed due to lack of space. Make the
         * container inactive on this replica.
         */
      	mCInfo.makeActiveReplicaInactive(activeServerIndex, conf.containerEnospcNumSkipAcr());
        /*
         * Select a new master if there is none.
         */
        if (mCInfo.getMaster() == null) {
          mCInfo.selectNewMaster();
        }
        cInfoList.add(mCInfo);
        return true;
      }
      boolean status = true;
      // Other failures ask the replica to resync again from the previous replica. If that cannot
      // be arranged, the replica is moved to inactive instead. For the kvstore container this also
      // shuts the CLDB down.
      status = mCInfo.askReplicaResyncFromPrev(activeServerIndex);

      /* Ask the replica to resync from the upstream/master node.
       * If we are unable to do so, it means there is a problem
       * with the fileserver being asked to resync from it.
       */
      if (status == false) {
        if (isKvStoreContainer(containerId)) {
          CLDBServerHolder.getInstance().getCLDB().shutdown(
                "FileServer "+Util.printIPAddresses(fileServer)+
                " reported resync failure for container " + containerId +
                " on StoragePool " +spid+
                " Failed to ask it to resync from Master node. " +
                "Something wrong with local copy. Shutting down CLDB.",
                null);
        }
        if (LOG.isDebugEnabled()) {
          LOG.debug("FileServer {} for container {} on StoragePool {} RESYNC "+
              "failed with err {}. Cannot resync from upstream/master node, "+
              "marking container invalid.",
              Util.printIPAddresses(fileServer), containerId, spid, resyncStatus);
        }
        activeServerIndex = mCInfo.getIndexInServers(spid, fileServer.getServerId());
        mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.debug("FileServer {} for container {} on StoragePool {} RESYNC "+
              "failed with err {} FileServer asked to resync from upstream/master "+
              "node.",
              Util.printIPAddresses(fileServer), containerId, spid, resyncStatus);
        }
      }
      cInfoList.add(mCInfo);
      return true;
    }

    mFileServer = mCInfo.getServers().get(activeServerIndex);
    // activeServerIndex is at least 1 here, so the index is never negative.
    int upStreamIndex = activeServerIndex - 1;
    if (cInfo.getType() == ContainerReplType.STAR) {
      // For star the server at index 0 is always the primary
      upStreamIndex = 0;
    }
    Server upStreamServer =
      mCInfo.getServers().get(upStreamIndex).getServer();

    // The reported source must be the expected upstream, otherwise the resync does not count.
    if (upStreamServer.getServerId() != resyncedFromServerId) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("FileServer {} reported resync complete for container {} on "+
            "StoragePool {} from resync master {} but resync master should be {} "+
            "Marking replica invalid ",
            Util.printIPAddresses(fileServer),
            containerId,
            spid,
            resyncedFromServerId,
            upStreamServer.getServerId());
      }
      mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
      cInfoList.add(mCInfo);
      return true;
    }
    if (cInfo.getType() == ContainerReplType.STAR) {
      MutableServer master = mCInfo.getMaster();
      if (master == null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("FileServer {} reported resync complete for container {} on "+
              "StoragePool {} from resync master for star container {} but star "+
              "container has no master. Marking replica invalid ",
              Util.printIPAddresses(fileServer),
              containerId,
              spid,
              resyncedFromServerId);
        }
        mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
        cInfoList.add(mCInfo);
        return true;
      }
      if (master.getServerId() != resyncedFromServerId) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("FileServer {} reported resync complete for container {} on "+
              "StoragePool {} from resync master for star container {} but master "+
              "of star container is {}. Marking replica invalid ",
              Util.printIPAddresses(fileServer),
              containerId,
              spid,
              resyncedFromServerId,
              master.getServerId());
        }
        mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
        cInfoList.add(mCInfo);
        return true;
      }
    } else {
      // In a chain, an upstream that is itself still resyncing cannot have supplied valid data.
      if (upStreamServer.getResync()) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("FileServer {} reported resync complete for container {} on "+
              "StoragePool {} from resync master {} but resync master is in resync. "+
              "Marking replica invalid ",
              Util.printIPAddresses(fileServer),
              containerId,
              spid,
              resyncedFromServerId);
        }
        mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
        cInfoList.add(mCInfo);
        return true;
      }
    }
    // The epoch becomes the larger of the two. For example, replica 4 and upstream 6 give 6. In a
    // chain, every replica after this one is then made inactive.
    mFileServer.setState(ReplicaState.VALID);
    newEpoch = Math.max(mFileServer.getEpoch(), upStreamServer.getEpoch());
    mFileServer.setEpoch(newEpoch);
    if (cInfo.getType() != ContainerReplType.STAR) {
      mCInfo.makeAllReplicasInactive(activeServerIndex+1);
    }
    cInfoList.add(mCInfo);

    // Counters for Resync
    this.metrics.acrSuccessfulResyncCount.inc();

    return true;
  }
   

  /**
   * After a kvstore container resync completes, tries to make this CLDB read-write
   * @param containerId the kvstore container id
   * @param fs the fileserver that reported the resync completion
   */
  private void postProcessResyncCompleteForCLDBVolume(int containerId, FileServer fs) {

    /*
     * Nothing to do if the report came from this CLDB's own fileserver.
     */
    if (fs.getFileServerId() == conf.getServerId()) {
      return;
    }
    // Check if we can become ReadWrite CLDB now ?
    ContainerInfo cInfo = this.containersMap.containerLookup(containerId);
    // The read-write attempt uses the first IP address of the name container's master.
    if (cInfo.hasMServer()) {
      CLDBServerHolder.getInstance().tryBecomeReadWrite(
          cInfo.getMServer().getIpsList().get(0));
    } else {
      // This is really bad. Shutdown the CLDB
      CLDBServerHolder.getInstance().getCLDB().shutdown(
          "Process resync complete for CLDB volume name container. There is no master for the volume's name container",
          null);
    }
  }
 
  private void unlockContainer (int key) {
    containersMap.unlockContainer(Integer.valueOf(key));
  }
  
  private boolean tryLockContainer(int key) {
    return containersMap.tryLockContainer(Integer.valueOf(key));
  }
  
  /**
   * Each id is removed from the set before it is unlocked, so the set is always empty afterwards.
   */
  private void unlockCids(Set<Integer> lockedCids) {
    Iterator<Integer> iter = lockedCids.iterator();
    while (iter.hasNext()) {
      Integer cid = iter.next();
      // remove it from the set & unlock it
      iter.remove();
      unlockContainer(cid);
    }
  }
  /**
   * Helper to retrieve the container updater
   * @return the container updater
   */
  private ContainerUpdater getContainerUpdater() {
    return ContainerUpdater.getInstance();
  }

  /**
   * Checks if the container is a kvstore container.
   *
   * @param containerId the container Id
   * @return true if this is a kvstore container, false otherwise.
   */
  private boolean isKvStoreContainer( int containerId)
  {
    return containerId == CLDBConfigurationHolder.getInstance().getKvStoreCID();
  }
  /**
   * Checks if the container has reached the max number of resync
   * failures caused by lack of disk space, i.e. whether at least
   * containerResyncNoSpaceFailWait minutes have passed since the
   * recorded failure.
   * @param spid the storage pool id
   * @param cid the container id
   */
  public synchronized boolean hasResyncFailuresReachedMaxLimit(String spid, int cid) {
  	
  	// Despite the name, this is time based. It returns true once the configured number of whole
  	// minutes has passed since the first recorded failure. For example, with failTime 119999 ms
  	// ago the elapsed time is 1 minute.
  	ResyncFailContainerInfo cidResyncFailInfo = 
  			new ResyncFailContainerInfo(spid, cid);
  	Long failTime = containerResyncFailCount.get(cidResyncFailInfo);
  	if (failTime == null) {
  		// no entry
  		return false;
  	}
  	long curTime = System.currentTimeMillis();
  	// A recorded time in the future, for instance after a clock step back, restarts the wait from
  	// now.
  	if (curTime < failTime) {
  		// the failTime is in the future, adjust to now
  		containerResyncFailCount.put(cidResyncFailInfo, curTime);
  		return false;
  	}
  	long elapsedTime = (curTime - failTime)/ (60 * 1000);
  	if (elapsedTime >= conf.getContainerResyncNoSpaceFailWait()) {
  		return true;
  	}
  	return false;
  }
  /**
   * Remove the invalid entries from containerResyncFailCount
   * An invalid entry is the one where the container info or its volume
   * is not found, or when the number of valid replicas is
   * greater than or equal to the min repl.
   * The timer task calls this method periodically
   */
  private synchronized void purgeInvalidEntries() {
  	
  	LOG.trace("...Purging invalid entries...");
  	// An entry is dropped when its container or volume is gone, or when the container again has at
  	// least the minimum number of valid replicas.
  	Iterator<ResyncFailContainerInfo> iter = containerResyncFailCount.keySet().iterator();
  	while (iter.hasNext()) {
  		ResyncFailContainerInfo cidResyncFailInfo = iter.next();
		int cid = cidResyncFailInfo.getContainerId();
  		String spid = cidResyncFailInfo.getSpId();
  		ContainerInfo cInfo = containersMap.containerLookupWithoutLocations(cid);
  		if (cInfo == null) {
  			iter.remove();
  			continue;
  		} 
  		VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
  		if (volInfo == null) {
  			iter.remove();
  			continue;
  		}
      int minRepls = volumeMap.getMinReplForContainer(cInfo, volInfo.getVolumeProperties());
  		
  		if (Containers.getNumValidReplicas(cInfo) >= minRepls) {
  			if (LOG.isDebugEnabled()) {
  				LOG.debug("resetting resync failure count for container {} on storage pool {}", cid, spid);
  			}
  			iter.remove();
  		}
  	}
  }
  /**
   * Records the time of the first resync failure caused by lack of
   * disk space for the given container-sp id combination
   * @param spid the storage pool id
   * @param cid the container id
   */
  private synchronized void updateContainerResyncFail(String spid, int cid) {

  	ResyncFailContainerInfo cidResyncFailInfo = 
  			new ResyncFailContainerInfo(spid, cid);
  	// Only the first failure time is stored. Repeated failures do not restart the wait measured in
  	// hasResyncFailuresReachedMaxLimit().
  	Long failTime = containerResyncFailCount.get(cidResyncFailInfo);
  	if (failTime == null) {
  		failTime = new Long( System.currentTimeMillis());
  		containerResyncFailCount.put(cidResyncFailInfo, failTime);
              if (LOG.isInfoEnabled()) {
  		    StoragePool sp = topology.getStoragePool(spid);
  		    FileServer fs = topology.getFileServerFromId(sp.getFileServerId());
  		    LOG.info("Resync for cid {} on server {} failed due to lack of disk space at time {}",
  				cid, fs.printable(), failTime);
              }
  	}
  }

  /**
   * A timer task to periodically purge the information stored in
   * containerResyncFailCount
   */
  @Override
  public void run() {
  	// Shares the instance monitor with the other synchronized methods, so purging never runs at
  	// the same time as a map read or update.
  	purgeInvalidEntries();
  }   
}
