/*
 * Manages erasure-coded container groups for backend volumes: it creates them, hands them out to
 * clients, looks them up, seals and unseals them, moves their manager gateway and deletes them. A
 * new group is built in fixed steps: pick a manager gateway, allocate containers through
 * ECPlacementPolicy, write the group row and container rows to the KV tables, fill the in-memory
 * maps and the volume's ContainerGroupCache, then queue a CONTAINER_GROUP_MANAGE command to that
 * gateway. Gateway and client reports come back through processCgReport, processGatewayReport,
 * processClientReport and verifyCGReport, which update stats, rebuild lists, the manager or the
 * sealed flag. All of these work under a per-group lock from cgLocks and read the cache before the
 * KV store. A group id is the id of its first container, so getVolumeId and
 * lookupCgTableEntry(int) find the volume by looking that id up as a container.
 */
package com.galvitor.fs.cldb.ec;

import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.fsrpcutils.Utils;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.util.HashMapLocks;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.AeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ContainerAllocator;
import com.galvitor.fs.cldb.ContainerUpdater;
import com.galvitor.fs.cldb.ContainerUtils;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.ECTierManager;
import com.galvitor.fs.cldb.GatewayWorkAllocator;
import com.galvitor.fs.cldb.MutableContainerInfo;
import com.galvitor.fs.cldb.MutableServer;
import com.galvitor.fs.cldb.PurgeExecutor;
import com.galvitor.fs.cldb.RWContainerDB;
import com.galvitor.fs.cldb.ServerCommandsQueue;
import com.galvitor.fs.cldb.Status;
import com.galvitor.fs.cldb.TierGatewayHandler;
import com.galvitor.fs.cldb.VerificationCache;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.VolumeManager;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.replication.ContainerCreationTracker;
import com.galvitor.fs.cldb.replication.ReplicationHandlerThread;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Eagerly built singleton. Every collaborator is fetched once in the constructor, so the other
 * singletons must be usable by the time this class loads.
 */
public class ContainerGroupManager {
  private final Logger logger = LogManager.getLogger(ContainerGroupManager.class);
  private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  private final Table tableStore = Table.getInstance();
  private final Topology topology = Topology.getInstance();
  private final ActiveVolumeMap volumeMap;
  private final AeMap aeMap;
  private final ActiveContainersMap containersMap;
  private final CLDBMetrics metrics;
  private final Containers containerMgr;
  private final RWContainerDB containerDb;
  private final VerificationCache verificationCache;
  private final ECPlacementPolicy ecAllocator;
  private final ServerCommandsQueue gatewayWorkQueue;
  private final ContainerGroupDB cgDatabase;
  private final CLDBMetrics cldbMetrics;
  /**
   * Lock table keyed by group id. Methods that read, change and write back a group entry hold the
   * lock for that id across the whole sequence, so two reports for the same group cannot
   * interleave.
   */
  private final HashMapLocks cgLocks;
  private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
  /**
   * Gateway id to group map that setAssignList takes and removes before it falls back to reading
   * the database.
   */
  private final Map<Long, VolumeToCgMap> startupList;
  private final VolumeManager volumeManager;
  /**
   * Group ids still marked createInProgress and waiting to be purged. Access goes through
   * synchronized blocks on the set itself in addToPurgeList, removeFromPurgeList and getPurgeList.
   */
  private HashSet<Integer> purgeList;
  public final static int INVALID_CGID = 0;
  public final static String NumActiveCgContainers = "cldb.num.active.cg.containers";

  private ContainerGroupManager() {
    volumeMap = ActiveVolumeMap.getInstance();
    aeMap = AeMap.getInstance();
    containersMap = ActiveContainersMap.getInstance();
    metrics = CLDBMetricsHolder.getInstance();
    containerMgr = Containers.getInstance();
    containerDb = RWContainerDB.getInstance();
    cgDatabase = ContainerGroupDB.getInstance();
    cldbMetrics = CLDBMetricsHolder.getInstance();
    verificationCache = VerificationCache.getInstance();
    ecAllocator = ECPlacementPolicy.getInstance();
    gatewayWorkQueue = GatewayWorkAllocator.getInstance();
    cgLocks = ContainerGroupLocks.getInstance();;
    startupList = new ConcurrentHashMap<>();
    volumeManager = VolumeManager.getInstance();
    purgeList = new HashSet<>();
  }

  /**
   * Built when the class loads, so getInstance only returns this object and never constructs one.
   */
  private static ContainerGroupManager INSTANCE = new ContainerGroupManager();

  public synchronized static ContainerGroupManager getInstance() {
    return INSTANCE;
  }

  /**
   * Hands out container groups to a client of an EC backend volume: first groups already in the
   * volume's cache, then new ones until the target from getNumCgToAssign is met. The whole step
   * runs under the volume lock, so assignment and creation for one volume happen one at a time.
   * Example: a target of 3 with 1 cached group creates 2 more; if the second creation fails, the
   * reply carries the 2 groups it has, with ESUCCESS.
   */
  @ContainerGroupModifier
  public CLDBProto.CGAssignResponse assignContainerGroup(CLDBProto.CGAssignRequest req,
                                                         Security.CredentialsMsg creds,
                                                         Common.IPAddress clientAddress) {
    // -1 marks a request without a volume id; it is the only value rejected before locking.
    Integer volumeId = -1;
    if (req.hasVolumeId()) {
      volumeId = req.getVolumeId();
    }
    if (volumeId == -1) {
      logger.warn("Unable to obtain volumeId for EC volume {}", volumeId);
      return CLDBProto.CGAssignResponse.newBuilder()
          .setStatus(Errno.ENOENT)
          .setErrorMsg("Missing volume by id " + volumeId)
          .build();
    }

    volumeMap.lockVolume(volumeId);
    try {
      VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
      if (volInfo == null) {
        logger.warn("Unable to assign a CG for volume {}...Missing VolumeInfoInMemory", volumeId);
        return CLDBProto.CGAssignResponse.newBuilder()
            .setStatus(Errno.ENOENT)
            .setErrorMsg("Volume with id " + volumeId + " is not present")
            .build();
      }
      // May throw when properties or tier relationships are missing; the catch below turns that
      // into ENOENT.
      int numCgToAssign = getNumCgToAssign(volumeId, volInfo.getVolumeProperties());

      List<CLDBProto.ContainerGroup> existingCgs = assignFromCache(volInfo, numCgToAssign);
      if (!existingCgs.isEmpty() && logger.isDebugEnabled()) {
        logger.debug("[CG assign request] client: {} volumeId: {} assigned existing CG: {}",
                Util.printIPAddress(clientAddress),
                volumeId,
                existingCgs.stream().map(cg -> cg.getContainerGroupId()).collect(Collectors.toList()));
      }
      logger.debug("numCgToAssign: {} Assigned {} CGs from existing ones",
              numCgToAssign, existingCgs.size());

      // Counts only the groups still missing after the cache hit.
      numCgToAssign = numCgToAssign - existingCgs.size();
      List<CLDBProto.ContainerGroup> newCgs = new ArrayList<>(numCgToAssign);
      CreateCGResult createCgResult = null;
      // create remaining CGs
      while (numCgToAssign > 0) {
        createCgResult = createContainerGroup(volInfo, creds);
        if (createCgResult.getErrCode() == Errno.ESUCCESS) {
          newCgs.add(createCgResult.getContainerGroup());
        } else {
          break;
        }
        --numCgToAssign;
      }

      if (!newCgs.isEmpty()) {
        logger.info("[CG assign request] client: {} volumeId: {} created new CGs: {}",
                Util.printIPAddress(clientAddress),
                volumeId,
                newCgs.stream().map(cg -> cg.getContainerGroupId()).collect(Collectors.toList()));
      } else if (createCgResult != null) {
        // couldn't create any new CG
        logger.info("Unable to create any new CGs. errorCode: {}",
            createCgResult.getErrCode());
      }

      // create response
      if (existingCgs.isEmpty() && newCgs.isEmpty()) {
        // getNumCgToAssign returns at least 1, so an empty cache result means the loop ran at
        // least once and createCgResult is set here.
        logger.warn("[CG Assign request] unable to assign CGs for volume {}", volumeId);
        return CLDBProto.CGAssignResponse.newBuilder()
            .setStatus(createCgResult.getErrCode())
            .setErrorMsg(createCgResult.getErrMsg())
            .build();
      }

      // The first group also goes in the single containerGroup field for callers that read only
      // one, and the full list is in assignedCG, cached groups first.
      return CLDBProto.CGAssignResponse.newBuilder()
              .setStatus(Errno.ESUCCESS)
              .setContainerGroup(!existingCgs.isEmpty() ? existingCgs.get(0) : newCgs.get(0))
              .addAllAssignedCG(existingCgs)
              .addAllAssignedCG(newCgs)
              .build();
    } catch (Exception e) {
      logger.warn("exception while assigning CGs to volume {}", volumeId, e);
      return CLDBProto.CGAssignResponse.newBuilder()
              .setStatus(Errno.ENOENT)
              .setErrorMsg(e.getMessage())
              .build();
    } finally {
      // In finally, so every early return and every exception releases the volume lock.
      volumeMap.unlockVolume(volumeId);
    }
  }

  /**
   * Works out how many groups a client gets: the frontend volume's numActiveCgContainers, or the
   * configured default when that is unset or not positive, divided by the data plus parity column
   * count. Example: 24 active containers with 4 data and 2 parity columns gives 24 / 6 = 4 groups,
   * while 4 active containers gives 0, which Math.max raises to 1.
   */
  private int getNumCgToAssign(int volumeId,
                               CLDBProto.VolumeProperties backendVolProps)
      throws Exception {

    if (backendVolProps == null) {
      throw new Exception("Null VolumeProperties value for EC backend Volume " + volumeId);
    }
    CLDBProto.TierRelationships tierRelations = backendVolProps.getTierRelationships();
    if (tierRelations == null) {
      throw new Exception("Missing TierRelationships structure for EC backend Volume " + volumeId);
    }

    CLDBProto.VolumeProperties frontendVolProps =
        volumeMap.getVolumeProperties(tierRelations.getFrontendVolumeId());
    if (frontendVolProps == null) {
      throw new Exception("Missing frontend VolumeProperties structure for EC backend Volume " + volumeId);
    }
    int numActiveContainers =
        frontendVolProps.hasNumActiveCgContainers() ? frontendVolProps.getNumActiveCgContainers() : 0;
    if (numActiveContainers <= 0) {
      numActiveContainers = conf.getNumActiveCgContainers();
    }

    int numCgContainers =
        backendVolProps.getNumECDataColumns() + backendVolProps.getNumECParityColumns();
    return Math.max(1, numActiveContainers / numCgContainers);
  }

  /**
   * Returns null when no gateway can be picked; both creation and manager reassignment treat that
   * as failure.
   */
  private TierGateway selectContainerGroupManager() {
    return ECTierManager.getInstance().selectContainerGroupManager();
  }

  /**
   * Takes up to count entries from the volume's group cache and turns each into a client-facing
   * ContainerGroup with live container info. This is the only caller here that passes true to
   * getContainerGroupCache. A null from the cache yields an empty list, not an error.
   */
  private List<CLDBProto.ContainerGroup> assignFromCache(VolumeInfoInMemory volInfo, int count) {
    ContainerGroupCache cgCache = volInfo.getContainerGroupCache(true);
    List<CLDBProto.ContainerGroup> containerGroups = new ArrayList<>();
    List<CLDBProto.CgTableEntry> cachedEntries = cgCache.assignContainerGroups(count);
    if (cachedEntries == null) {
      return containerGroups;
    }

    for (CLDBProto.CgTableEntry cgTableEntry : cachedEntries) {
      containerGroups.add(cgTableEntryToContainerGroup(cgTableEntry, volInfo));
    }
    return containerGroups;
  }

  // allocate containers for a new container group
  private CLDBProto.CGAllocResult allocContainerGroup(Integer volumeId,
                                                      Security.CredentialsMsg creds) {
    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
    if (volInfo == null) {
      logger.warn("Missing VolumeInfoInMemory for volume {} while creating a new CG", volumeId);
      return CLDBProto.CGAllocResult.newBuilder()
              .setStatus(Errno.ENOENT)
              .setErrorMsg("Volume with id " + volumeId + " is not present")
              .build();
    }
    CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
    if (volProps == null) {
      logger.warn("Missing VolumeProperties for volume {} while creating a new CG", volumeId);
      return CLDBProto.CGAllocResult.newBuilder()
              .setStatus(Errno.ENOENT)
              .setErrorMsg("Missing properties for Volume with id " + volumeId)
              .build();
    }
    AeMap.AeInfoInMemory aeInfo = aeMap.getAeInfoInMemory(volProps.getVolumeAe());
    if (aeInfo == null) {
      logger.warn("Missing Accounting Entity for volume {} while creating a new CG", volProps.getVolumeName());
      String msg = "Mising accounting entity (AE) for volume " + volumeId +
                   " with AE key " + Util.aeKeyToString(volProps.getVolumeAe());
      return CLDBProto.CGAllocResult.newBuilder()
              .setStatus(Errno.ENOENT)
              .setErrorMsg(msg)
              .build();
    }
    if (volumeMap.checkVolumeQuota(volInfo) != 0) {
      logger.warn("Exceeded volume quoate for volume {} while creating a new CG", volProps.getVolumeName());
      String msg = "Exceeded quota for volume with id " + volumeId;
      return CLDBProto.CGAllocResult.newBuilder()
              .setStatus(122)
              .setErrorMsg(msg)
              .build();
    }

    Status createStatus = new Status();
    List<CLDBProto.ContainerInfo> newContainersInfo =
        ecAllocator.allocContainerGroup(
            volProps,
            volInfo.getFSVolumeProperties(),
            creds,
            createStatus);

    if (newContainersInfo == null || newContainersInfo.size() == 0) {
      String errorMsg = createStatus.getErrorMsg();
      // Without a message from the allocator, the errno text of its status code is used instead.
      if (errorMsg == null) {
        errorMsg = Errno.toString(createStatus.getErrno());
      }
      return CLDBProto.CGAllocResult.newBuilder()
              .setStatus(10003)
              .setErrorMsg(errorMsg)
              .build();
    }

    return CLDBProto.CGAllocResult.newBuilder()
            .addAllContainers(newContainersInfo)
            .setStatus(Errno.ESUCCESS)
            .build();
  }

  // inserting container group information into the KV store tables
  private CLDBProto.CgTableEntry persistInDatabase(
          int volumeId,
          VolumeInfoInMemory volInfo,
          List<CLDBProto.ContainerInfo> newContainersInfo,
          CLDBProto.CgTableEntry cgTableEntry) {

    int retval = cgDatabase.insertContainerGroup(volumeId, cgTableEntry, false);
    if (retval != Errno.ESUCCESS) {
      logger.warn("unable to insert entry in ContainerGroup table...error: {}", Errno.toString(retval));
      return null;
    }

    CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
    // persist the container info in the containers table
    retval = insertContainersInfo(newContainersInfo,
            volProps.getReplicationPolicy().getNumReplicas());
    if (retval != Errno.ESUCCESS) {
      logger.warn("unable to insert containerInfo...error: {}", Errno.toString(retval));
      return null;
    }

    // initCgTableEntry created the entry with createInProgress set; this copy clears it to record
    // a finished creation.
    CLDBProto.CgTableEntry updatedCgTableEntry = CLDBProto.CgTableEntry.newBuilder(cgTableEntry).
        clearCreateInProgress().build();

    TedServer tedSrv = cldbServer.getTedServer();
    if (tedSrv != null) {
      // When event 1001 is enabled, the stored entry keeps createInProgress set, so the group
      // looks like an unfinished creation and is later picked up by scheduleInValidCgDeletion.
      if (tedSrv.eventEnabled(1001)) {
        logger.info("CREATE_INVALID_CONTAINER_GROUP enabled for: {}", volProps.getVolumeName());
        updatedCgTableEntry = CLDBProto.CgTableEntry.newBuilder(cgTableEntry).
            setCreateInProgress(true).build();
      }
    }
    // populate table entries
    retval = cgDatabase.insertImmutablePart(volumeId, updatedCgTableEntry);
    if (retval != Errno.ESUCCESS) {
      logger.warn("unable to insert containerGroup...error: {}", Errno.toString(retval));
      return null;
    }

    // update in-memory container state
    for (CLDBProto.ContainerInfo cInfo : newContainersInfo) {
      volInfo.incrNumContainers(cInfo.getContainerType());
      containersMap.addNewContainer(cInfo);
      containersMap.addEmptyContainerSizeInfo(cInfo.getVolumeId(), cInfo.getContainerId());
    }

    // Queues every createInProgress group of the volume for purge, including the one just written
    // under event 1001.
    if (tedSrv != null) {
      if (tedSrv.eventEnabled(1001)) {
        logger.info("CREATE_INVALID_CONTAINER_GROUP invalid CGs will be purged : {}", volProps.getVolumeName());
        scheduleInValidCgDeletion(volumeId);
        logger.info("CG Purge list : {}", getPurgeList());
      }
    }
    return updatedCgTableEntry;
  }

  /**
   * Queues a CONTAINER_GROUP_MANAGE command for the given gateway. A null or empty list counts as
   * success and queues nothing, and a queueing exception is logged and returned as 1003.
   */
  private int queueBecomeCgManagerCmd(
      List<CLDBProto.CGManageInfo> cgManageInfoList,
      Long gatewayId) {
    if (cgManageInfoList == null || cgManageInfoList.size() == 0) {
      return Errno.ESUCCESS;
    }
    try {
      gatewayWorkQueue.addFileServerWorkUnit(gatewayId, buildBecomeCgManagerCommand(cgManageInfoList));
      logQueueBecomeCgManagerCmdInfo(gatewayId, cgManageInfoList);
    } catch (Exception e) {
      logger.error("Unable to queue BECOME_ECGROUP_MANAGER command", e);
      return 1003;
    }
    return Errno.ESUCCESS;
  }

  private void logQueueBecomeCgManagerCmdInfo(long gatewayId,
                                              List<CLDBProto.CGManageInfo> cgManageInfoList) {
    logger.info("Queued BecomeCGManager command to gateway {} for following CGs:", gatewayId);
    for (CLDBProto.CGManageInfo cgManageInfo : cgManageInfoList) {
      List<Integer> cgIds = cgManageInfo.getContainerGroupList().stream().
              map(cg -> cg.getContainerGroupId()).collect(Collectors.toList());
      logger.info("volumeName: {} cgIds: {}",
              cgManageInfo.getVolumeId(), cgIds);
    }
  }

  /**
   * Wraps every CGManageInfo into one FileServerCommand, so a single queued unit carries all
   * groups that a gateway must take over.
   */
  public CLDBProto.FileServerCommand buildBecomeCgManagerCommand(
      List<CLDBProto.CGManageInfo> cgManagerInfoList) {
    return CLDBProto.FileServerCommand.newBuilder()
            .setWork(CLDBProto.FileServerCommand.FileServerWork.CONTAINER_GROUP_MANAGE)
            .addAllCgManageInfo(cgManagerInfoList)
            .build();
  }

  /**
   * Same contract as queueBecomeCgManagerCmd for CONTAINER_GROUP_DROP: empty input succeeds
   * without queuing, and an exception returns 1003.
   */
  private int queueDropCgCmd(List<CLDBProto.CGDropInfo> cgDropInfoList,
      Long gatewayId) {
    if (cgDropInfoList == null || cgDropInfoList.isEmpty()) {
      return Errno.ESUCCESS;
    }
    try {
      gatewayWorkQueue.addFileServerWorkUnit(gatewayId, buildDropCgCommand(cgDropInfoList));
    } catch (Exception e) {
      logger.error("Unable to queue CONTAINER_GROUP_DROP command", e);
      return 1003;
    }
    return Errno.ESUCCESS;
  }

  private CLDBProto.FileServerCommand buildDropCgCommand(List<CLDBProto.CGDropInfo> cgsToBeDropped) {
    return CLDBProto.FileServerCommand.newBuilder()
            .setWork(CLDBProto.FileServerCommand.FileServerWork.CONTAINER_GROUP_DROP)
            .addAllCgDropInfo(cgsToBeDropped)
            .build();
  }

  /**
   * Builds the stored row for a new group: the container ids in allocation order, the chosen
   * gateway as manager and createInProgress set to true. The group id is the first container's id,
   * so the list must not be empty; allocContainerGroup only reports success with a non-empty list.
   */
  private CLDBProto.CgTableEntry initCgTableEntry(List<CLDBProto.ContainerInfo> containersInfo,
                                                  TierGateway cgManager) {
    List<CLDBProto.CgContainerInfo> cidList = new ArrayList<>();
    for (CLDBProto.ContainerInfo cInfo : containersInfo) {
      CLDBProto.CgContainerInfo cgContainerInfo = CLDBProto.CgContainerInfo.newBuilder()
              .setContainerId(cInfo.getContainerId())
              .build();
      cidList.add(cgContainerInfo);
    }

    Common.Server gwServer =
        Common.Server.newBuilder()
            .setServerId(cgManager.getGatewayId())
            .addAllIps(cgManager.getIPAddressList())
            .addAllSecondaryPorts(cgManager.getSecondaryPorts())
            .build();

    return CLDBProto.CgTableEntry.newBuilder()
            .setContainerGroupId(cidList.get(0).getContainerId())
            .setManager(gwServer)
            .addAllContainersInfo(cidList)
            .setCreateInProgress(true)
            .build();
  }

  /**
   * Builds the group description sent to the new manager. It uses the same first-container id rule
   * as initCgTableEntry and the full ContainerInfo objects, not just their ids.
   */
  private CLDBProto.ContainerGroup buildContainerGroupInfo(
      List<CLDBProto.ContainerInfo> newContainersInfo,
      TierGateway cgManager,
      VolumeInfoInMemory volInfo) {
    Common.Server gwServer =
            Common.Server.newBuilder()
                    .setServerId(cgManager.getGatewayId())
                    .addAllIps(cgManager.getIPAddressList())
                    .addAllSecondaryPorts(cgManager.getSecondaryPorts())
                    .build();

    CLDBProto.ContainerGroup.Builder cgb = CLDBProto.ContainerGroup.newBuilder();
    // Stripe depth and local parity count are set only when they are non-zero, so a zero leaves
    // the field absent instead of sending 0.
    if (volInfo.getECStripeDepthMB() != 0) {
      cgb.setStripeDepthMB(volInfo.getECStripeDepthMB());
    }
    cgb.setContainerGroupId(newContainersInfo.get(0).getContainerId())
       .addAllContainersInfo(newContainersInfo)
       .setManager(gwServer)
       .setNumECParityColumns(volInfo.getNumECParityColumns())
       .setEcContainerSizeMB(volInfo.getECContainerSizeMB());
    
    if (volInfo.getNumECLocalParityColumns() != 0) {
      cgb.setNumECLocalParityColumns(volInfo.getNumECLocalParityColumns());
    }
    return cgb.build();
  }

  // stores information about containers of the group into the containers database
  private int insertContainersInfo(List<CLDBProto.ContainerInfo> newContainersInfo,
                                   int replication) {
    int createsPerIter = ContainerUtils.maxContainersPerCreate(replication);

    int numRemaining = newContainersInfo.size();
    int cidIndex = 0;
    while (numRemaining > 0) {
      List<CLDBProto.ContainerInfo> nextBatch = new ArrayList<>();
      int ncreates = Math.min(createsPerIter, numRemaining);

      for (int i =0; i < ncreates; ++i) {
        nextBatch.add(newContainersInfo.get(cidIndex +i));
      }
      int status = insertContainersInfo(nextBatch);
      if (status != Errno.ESUCCESS) {
        deleteEarlierContainers(newContainersInfo, cidIndex);
        return status;
      }
      cidIndex += ncreates;
      numRemaining -= ncreates;
    }
    return Errno.ESUCCESS;
  }

  /**
   * Writes one batch in a single KV operation. The container metrics go up before apply, whatever
   * its outcome. EEXIST means a container id is already in use and shuts the server down; any
   * failed status is returned as 1002.
   */
  private int insertContainersInfo(List<CLDBProto.ContainerInfo> cInfos) {
    Operation op = new Operation(this.tableStore.getKVClient(),
                                 this.tableStore.getCldbCredentials());
    RWContainerDB.getInstance().populateContainerCreateOp(op, cInfos);

    metrics.numContainers.inc(cInfos.size());
    metrics.storagePoolUpdate.inc();
    int status = op.apply();
    if (status != Errno.ESUCCESS) {
      if (status == Errno.EEXIST) {
        String error = "One of the container identities might have been in use";
        // duplicate container identities are fatal, shut down the CLDB
        CLDBServerHolder.getInstance().getCLDB().shutdown(error, new Exception(error));
      } else {
        logger.info("kvstore update failed with status {}", status);
      }
      status = 1002;
    }

    // remove any stale entries for containers present in the cache
    for (CLDBProto.ContainerInfo cinfo : cInfos) {
      verificationCache.remove(cinfo.getContainerId());
    }
    return status;
  }

  // delete earlier containers if a new container create fails
  private void deleteEarlierContainers(List<CLDBProto.ContainerInfo> newContainersInfo, int cidIndex) {
    int i=0;
    for ( ; i<cidIndex; ++i) {
      int retval = containerDb.deleteContainer(newContainersInfo.get(i), false);
      if (retval != Errno.ESUCCESS) {
        logger.error("[container_deletion] cid: {} context: abort_container_group_creation",
                     newContainersInfo.get(i).getContainerId());
      }
      containerMgr.deleteContainerCopies(newContainersInfo.get(i));
    }

    for (; i < newContainersInfo.size(); ++i) {
      int cid = newContainersInfo.get(i).getContainerId();
      verificationCache.remove(cid);
    }

    newContainersInfo.clear();
  }

  /**
   * Deletes a group under its lock. The volume is found by looking up cgId as a container id. With
   * skipNonEmptyCg set, a group holding data gets EBUSY and is left alone. The cache entry is
   * dropped even when some container removals fail, and only a 1002 from removeCgContainers stops
   * the group row from being deleted.
   */
  public int deleteContainerGroup(Integer cgId, boolean skipNonEmptyCg) {
    cgLocks.lock(cgId);
    try {
      int volumeId = getVolumeId(cgId);
      if (volumeId == -1) {
        logger.info("Unable to delete CG {}...could not get a valid volume id", cgId);
        return Errno.EINVAL;
      }
      VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volumeId);
      if (volInfo == null) {
        logger.info("Unable to delete CG {}.. could not get volInfo for cgId ", cgId);
        return Errno.ENOENT;
      }
      CLDBProto.CgTableEntry cgTableEntry = lookupCgTableEntry(volumeId, cgId);
      if (cgTableEntry == null) {
        logger.info("Unable to delete CG {}...could not get CG table entry", cgId);
        return Errno.ENOENT;
      }

      if (skipNonEmptyCg && !isCgEmpty(cgTableEntry)) {
        return Errno.EBUSY;
      }

      int retval  = removeCgContainers(cgId, cgTableEntry.getContainersInfoList());

      removeFromCgCache(volumeId, cgTableEntry);
      if (retval == 1002) {
        return retval;
      }
      retval = cgDatabase.deleteContainerGroup(volumeId, cgId);
      return retval;
    } finally {
      cgLocks.unlock(cgId);
    }
  }

  /**
   * Containers without size info count as empty. A single container whose actual size is above
   * zero makes the group non-empty.
   */
  private boolean isCgEmpty(CLDBProto.CgTableEntry cgTableEntry) {
    for (CLDBProto.CgContainerInfo cgCntrInfo : cgTableEntry.getContainersInfoList()) {
      CLDBProto.ContainerSizeInfo sizeInfo = containersMap.containerSizeInfoLookup(cgCntrInfo.getContainerId());
      if (sizeInfo == null) {
        continue;
      }
      if (Util.getContainerActualSize(sizeInfo) > 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Missing cache is not an error; only a missing volume returns EINVAL.
   */
  private int removeFromCgCache(int volumeId, CLDBProto.CgTableEntry cgTableEntry) {
    VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volumeId);
    if (volInfo == null) {
      return Errno.EINVAL;
    }
    ContainerGroupCache cgCache = volInfo.getContainerGroupCache(false);
    if (cgCache != null) {
      cgCache.remove(cgTableEntry);
    }
    return Errno.ESUCCESS;
  }

  /**
   * Deletes each member container. Any failure is logged, but only status 1002 stops the loop;
   * other failures let the remaining deletes run, and the method still returns ESUCCESS.
   */
  private int removeCgContainers(int cgId, List<CLDBProto.CgContainerInfo> containersInfoList) {
    for (CLDBProto.CgContainerInfo cInfo : containersInfoList) {
      int status = Containers.getInstance().deleteContainer(cInfo.getContainerId());
      if (status != Errno.ESUCCESS) {
        logger.info("[CG delete] Unable to remove container {} of CG {}",
                cInfo.getContainerId(), cgId);
      }
      if (status == 1002) {
        return status;
      }
    }
    return Errno.ESUCCESS;
  }

  /**
   * Client lookup by any container id of a group: the container's ecCgId names the group, which is
   * built from cache or KV. needSizeInfo fills in container sizes. A request with needUnsealed set
   * to true goes to processCgUnsealRequest, so the reply carries an unsealed group with a manager.
   */
  public CLDBProto.CGLookupResponse lookupContainerGroup(CLDBProto.CGLookupRequest req, Common.IPAddress requestFrom) {
    if (!req.hasCid()) {
      logger.warn("Missing container group id in the request from client {}", Util.printIPAddress(requestFrom));
      return CLDBProto.CGLookupResponse.newBuilder()
          .setStatus(Errno.EINVAL)
          .setErrorMsg("Missing cid in the request to lookup a ContainerGroup")
          .build();
    }
    CLDBProto.ContainerInfo cInfo = ActiveContainersMap.getInstance().containerLookup(req.getCid());
    if (cInfo == null) {
      logger.warn("Unable to lookup ContainerInfo for cid/cgId {}", req.getCid());
      return CLDBProto.CGLookupResponse.newBuilder()
          .setStatus(Errno.EINVAL)
          .setErrorMsg("Unable to look ContainerInfo for cid " + req.getCid())
          .build();
    }
    if (!cInfo.hasEcCgId()) {
      logger.warn("Invalid cgId {}...cid/cgId is not an EC volume container", req.getCid());
      return CLDBProto.CGLookupResponse.newBuilder()
          .setStatus(Errno.EINVAL)
          .setErrorMsg("Volume is not an EC Volume for the cid " + req.getCid())
          .build();
    }

    boolean needSizeInfo = req.hasNeedSizeInfo() ? req.getNeedSizeInfo(): false;
    CLDBProto.ContainerGroup containerGroup = lookupContainerGroup(cInfo.getVolumeId(),
                                                                   cInfo.getEcCgId(),
                                                                   needSizeInfo);
    if (containerGroup == null) {
      return CLDBProto.CGLookupResponse.newBuilder()
          .setStatus(Errno.ENOENT)
          .setErrorMsg("Unable to lookup container group for cid " + req.getCid())
          .build();
    }

    // An absent needUnsealed counts as false and the group is returned as it is, sealed or not.
    if (!req.hasNeedUnsealed() || !req.getNeedUnsealed()) {
      return CLDBProto.CGLookupResponse.newBuilder()
          .setStatus(Errno.ESUCCESS)
          .setContainerGroup(containerGroup)
          .build();
    }

    return processCgUnsealRequest(cInfo.getEcCgId(), cInfo.getVolumeId(), containerGroup);
  }

  private CLDBProto.ContainerGroup lookupContainerGroup(int volumeId, int cgId) {
    return lookupContainerGroup(volumeId, cgId, false);
  }

  /**
   * Returns null when the volume or the group entry cannot be found; the group comes from cache or
   * KV through lookupCgTableEntry.
   */
  private CLDBProto.ContainerGroup lookupContainerGroup(int volumeId, int cgId, boolean needSizeInfo) {
    VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volumeId);
    if (volInfo == null) {
      logger.warn("Missing VolumeInfoInMemory for volumeId: {} cgId: {}", volumeId, cgId);
      return null;
    }
    CLDBProto.CgTableEntry cgTableEntry = lookupCgTableEntry(volInfo, cgId);
    if (cgTableEntry == null) {
      logger.warn("Unable to lookup CG entry for cgId: {} volumeId: {}...returning null", cgId, volumeId);
      return null;
    }
    return cgTableEntryToContainerGroup(cgTableEntry, volInfo, needSizeInfo);
  }

  /**
   * Checks every requested group first and answers EINVAL with no data if any one is unknown.
   * Results then go through a HashMap, so duplicate ids appear once and the output order does not
   * follow the request.
   */
  public CLDBProto.CGRackResponse getRackPerContainer(CLDBProto.CGRackRequest cgReq){
    List<Integer> cgidList = cgReq.getCgidList();
    HashMap<Integer, Integer> cgIdVolIdMap = new HashMap<Integer, Integer>();
    for (Integer cgid : cgidList) {
      int volId = getVolumeId(cgid); 
      if (lookupContainerGroup(volId, cgid) == null){
        return CLDBProto.CGRackResponse.newBuilder().setStatus(Errno.EINVAL).build();
      } else {
        cgIdVolIdMap.put(cgid, volId);
      }
    }

    List<CLDBProto.CGRack> cgRackList = new ArrayList<CLDBProto.CGRack>();
    for (Map.Entry<Integer, Integer> cgidVolid : cgIdVolIdMap.entrySet()) {
      Integer cgid = cgidVolid.getKey();
      Integer volid = cgidVolid.getValue();
      List<CLDBProto.CidRack> cidRackList = new ArrayList<CLDBProto.CidRack>();
      HashMap<String, List<Integer>> cidsPerRacks = getContainersPerRack(volid, cgid, -1);
      for (Map.Entry<String, List<Integer>> cidsPerRack : cidsPerRacks.entrySet()) {
        for (Integer cid : cidsPerRack.getValue()) {
          String rack = cidsPerRack.getKey();
          CLDBProto.CidRack.Builder cidRackb = CLDBProto.CidRack.newBuilder();
          cidRackb.setCid(cid);
          cidRackb.setRack(rack);
          cidRackList.add(cidRackb.build());
        }
      }

      CLDBProto.CGRack.Builder cgRb = CLDBProto.CGRack.newBuilder();
      cgRb.setCgId(cgid);
      cgRb.setVolId(volid);
      cgRb.addAllCidRack(cidRackList);
      cgRackList.add(cgRb.build());
    }

    return CLDBProto.CGRackResponse.newBuilder()
        .setStatus(Errno.ESUCCESS)
        .addAllCgRack(cgRackList)
        .build();
  }

  /**
   * Maps each rack path to the ids of group containers that have an active or inactive replica
   * there, skipping excludeCid and servers the topology does not know. A container is added once
   * per replica, so two replicas in one rack list it twice there. Unused servers are not counted.
   */
  public HashMap<String, List<Integer>> getContainersPerRack(int volumeId, int cgId, int excludeCid){
    List<Common.Server> servers = new ArrayList<Common.Server>();
    HashMap<String, List<Integer>> cidsPerRack = new HashMap<String, List<Integer>>(); 

    CLDBProto.ContainerGroup cgroup = lookupContainerGroup(volumeId, cgId);
    List<CLDBProto.ContainerInfo> cInfos = cgroup.getContainersInfoList();
    for (CLDBProto.ContainerInfo cInfo : cInfos) {
      if (cInfo.getContainerId() == excludeCid) {
        continue;
      }
      servers.clear();
      servers.addAll(cInfo.getAServersList());
      servers.addAll(cInfo.getIServersList());

      Iterator<Common.Server> iter = servers.iterator();
      while (iter.hasNext()) {
        Common.Server ns = iter.next();
        FileServer fs = topology.getFileServerFromId(ns.getServerId());
        if (fs == null)
          continue;

        String rack =  Topology.getRackPathFromLocation(fs.getLocation());
        List<Integer> containers = cidsPerRack.get(rack);
        if (containers == null) {
          containers = new ArrayList<Integer>();
          cidsPerRack.put(rack, containers);
        }
        containers.add(new Integer(cInfo.getContainerId()));
      }

    }
    return cidsPerRack;
  }

  /**
   * Collects active, inactive and unused servers of every container in the group. A server holding
   * several containers appears once for each of them.
   */
  public List<Common.Server> getContainerGroupLocations(int volumeId, int cgId){
    List<Common.Server> servers = new ArrayList<Common.Server>();

    // Get the container group.
    CLDBProto.ContainerGroup cgroup = lookupContainerGroup(volumeId, cgId);
    List<CLDBProto.ContainerInfo> cInfos = cgroup.getContainersInfoList();
    for (CLDBProto.ContainerInfo cInfo : cInfos) {
      servers.addAll(cInfo.getAServersList());
      servers.addAll(cInfo.getIServersList());
      servers.addAll(cInfo.getUServersList());
    }
    return servers;
  }

  /**
   * Treats cgId as a container id and returns the entry of the group that container belongs to, or
   * null when the container is unknown or not an EC container.
   */
  public CLDBProto.CgTableEntry lookupCgTableEntry(int cgId) {
    CLDBProto.ContainerInfo cInfo = ActiveContainersMap.getInstance().containerLookup(cgId);
    if (cInfo == null) {
      return null;
    }
    if (!cInfo.hasEcCgId()) {
      return null;
    }

    return lookupCgTableEntry(cInfo.getVolumeId(), cInfo.getEcCgId());
  }

  /**
   * -1 is the value getVolumeId returns when it fails, so it is rejected here without a map
   * lookup.
   */
  CLDBProto.CgTableEntry lookupCgTableEntry(int volumeId, int cgId) {
    if (volumeId == -1) {
      return null;
    }
    VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volumeId);
    if (volInfo == null) {
      return null;
    }
    return lookupCgTableEntry(volInfo, cgId);
  }

  /**
   * Looks in the volume's group cache first. On a miss it reads the KV store and, when a cache
   * exists, adds the result with false so later lookups hit the cache.
   */
  private  CLDBProto.CgTableEntry lookupCgTableEntry(VolumeInfoInMemory volInfo, int cgId) {
    // first check the cg cache
    ContainerGroupCache cgCache = volInfo.getContainerGroupCache(false);
    if (cgCache != null) {
      CLDBProto.CgTableEntry cgTableEntry = cgCache.lookup(cgId);
      if (cgTableEntry != null) {
             return cgTableEntry;
      }
    }
    logger.debug("Missing entry in CG cache for cgId: {} volume: {}...will lookup KvStore",
        cgId, volInfo.getVolumeName());
        
    // if not found then look into the KV store
    CLDBProto.CgTableEntry cg = cgDatabase.lookupContainerGroup(volInfo.getVolumeId(), cgId);
    if ( cg != null && cgCache != null) {
        cgCache.add(cg, false);
    }
    return cg;
  }

  CLDBProto.ContainerGroup cgTableEntryToContainerGroup(
          CLDBProto.CgTableEntry cgTableEntry, VolumeInfoInMemory volInfo) {
    return cgTableEntryToContainerGroup(cgTableEntry, volInfo, false);
  }

  /**
   * Turns a stored entry into a client ContainerGroup. Each member is swapped for its live
   * ContainerInfo, with size data when needSizeInfo is set and isRebuildInProgress for containers
   * in the rebuild list. A member missing from the container map becomes a stub holding only its
   * id and marks the whole group degraded. Stripe counts come from the entry; parity, size and
   * stripe depth come from the volume.
   */
  private CLDBProto.ContainerGroup cgTableEntryToContainerGroup(CLDBProto.CgTableEntry cgTableEntry,
                                                                VolumeInfoInMemory volInfo,
                                                                boolean needSizeInfo) {
    boolean degraded = false;
      List<CLDBProto.ContainerInfo> cInfoList = new ArrayList<>();
      for (CLDBProto.CgContainerInfo cgContainerInfo : cgTableEntry.getContainersInfoList()) {
        CLDBProto.ContainerInfo cInfo =
                ActiveContainersMap.getInstance().containerLookup(cgContainerInfo.getContainerId());
        if (cInfo == null) {
          degraded = true;
          cInfoList.add(CLDBProto.ContainerInfo.newBuilder()
                  .setContainerId(cgContainerInfo.getContainerId())
                  .build());
        } else {
          if (needSizeInfo) {
            cInfo =  ActiveContainersMap.getInstance().populateContainerSize(cInfo);
          }
          boolean underRebuild = cgTableEntry.getCntrsBeingRebuiltList().contains(cInfo.getContainerId());
          if (underRebuild) {
            cInfo = CLDBProto.ContainerInfo.newBuilder(cInfo)
                    .setIsRebuildInProgress(underRebuild)
                    .build();
          }
          cInfoList.add(cInfo);
        }
      }

    CLDBProto.ContainerGroup.Builder cgb = CLDBProto.ContainerGroup.newBuilder();
    if (volInfo.getECStripeDepthMB() != 0) {
      cgb.setStripeDepthMB(volInfo.getECStripeDepthMB());
    }
    cgb.setContainerGroupId(cgTableEntry.getContainerGroupId())
       .setIsSealed(cgTableEntry.getIsSealed())
       .setIsDegraded(degraded)
       .setNumECParityColumns(volInfo.getNumECParityColumns())
       .setEcContainerSizeMB(volInfo.getECContainerSizeMB())
       .setNumValidStripes(cgTableEntry.getNumValidStripes())
       .setNumStripes(cgTableEntry.getNumStripes())
       .setNumStripesToRecover(cgTableEntry.getNumStripesToRecover())
       .setNumStripesInRebuild(cgTableEntry.getNumStripesInRebuild())
       .addAllNumDegradedStripes(cgTableEntry.getNumDegradedStripesList())
       .addAllContainersInfo(cInfoList)
       .addAllCntrsBeingRebuilt(cgTableEntry.getCntrsBeingRebuiltList());
    // Sealed entries have their manager cleared, so the manager field is only copied when the
    // entry still holds one.
    if (cgTableEntry.hasManager() && cgTableEntry.getManager() != null) {
      cgb.setManager(cgTableEntry.getManager());
    }
    if (volInfo.getNumECLocalParityColumns() != 0) {
      cgb.setNumECLocalParityColumns(volInfo.getNumECLocalParityColumns());
    }
    return cgb.build();
  }

  public void processContainerErrorReport(int cid) {
  }

  /**
   * Handles a rebuild-complete message for one EC container while holding its group's lock. Sealed
   * groups are acknowledged without change. Otherwise the container is added to the rebuild list
   * only once, the state becomes REBUILD, and an EC_CONTAINER_UP command goes to the recorded
   * manager.
   */
  public int processBMCompleteMessage(Integer containerId, CLDBProto.ContainerInfo cInfo) {
    // lock CG id for cid
    //   if sealed CG then skip
    //   else if not yet in the under rebuild list, add it and mark the CG as under rebuild
    //   queue up commands to mark container up
    cgLocks.lock(cInfo.getEcCgId());
    try {
      CLDBProto.CgTableEntry cgTableEntry = lookupCgTableEntry(cInfo.getVolumeId(), cInfo.getEcCgId());
      if (cgTableEntry == null) {
        logger.error("Unable to lookup container group for ec container {}", containerId);
        return Errno.EINVAL;
      }

      if (cgTableEntry.hasIsSealed() && cgTableEntry.getIsSealed()) {
        logger.debug("Recevied BM complete message for sealed EC container {}", cInfo.getContainerId());
        return Errno.ESUCCESS;
      }

      if (!cgTableEntry.getCntrsBeingRebuiltList().contains(containerId)) {
        List<Integer> cntrsBeingRebuilt = new ArrayList<>(cgTableEntry.getCntrsBeingRebuiltList());
        cntrsBeingRebuilt.add(containerId);
        CLDBProto.CgTableEntry updateCgTableEntry = CLDBProto.CgTableEntry.
            newBuilder(cgTableEntry).
            clearCntrsBeingRebuilt().
            addAllCntrsBeingRebuilt(cntrsBeingRebuilt).
            setState(CLDBProto.CGState.REBUILD).
            build();
        updateCgTableEntry(updateCgTableEntry, cInfo.getVolumeId());
      }

      Common.Server cgManager = cgTableEntry.hasManager() ? cgTableEntry.getManager() : null;
      if (cgManager == null) {
        logger.error("Unable to queue contianer cmd during BM response processing for cid: {}...Missing manager for cgId {}",
                     containerId, cInfo.getEcCgId());
        return Errno.EINVAL;
      }

      // The manager comes from the entry read before the update, which changed only the rebuild
      // list and state, so it is still the current manager.
      return queueContainerUpCommand(cInfo.getEcCgId(), Arrays.asList(containerId), cgManager);
    } finally {
      cgLocks.unlock(cInfo.getEcCgId());
    }
  }

  /**
   * Sends EC_CONTAINER_UP for the listed containers to the group's manager. It fails with EINVAL
   * if that gateway is no longer in the topology or its stored Server has no IPs, and with 1003 if
   * queueing throws.
   */
  int queueContainerUpCommand(int cgId, List<Integer> containerIds, Common.Server cgManager) {
    TierGateway gateway = topology.getTierGateway(cgManager.getServerId());
    if (gateway == null) {
      logger.error("[unable to queue container up cmd] Missing TierGateway for gatewayId: {}", cgManager.getServerId());
      return Errno.EINVAL;
    }
    if (cgManager.getIpsList().isEmpty()) {
      logger.error("[unable to queue container up cmd] Missing IPs in 'Server' for cgManager {}",
                   cgManager.getServerId());
      return Errno.EINVAL;
    }

    CLDBProto.CGContainerUpCommand containerUpInfo = CLDBProto.CGContainerUpCommand.newBuilder()
            .setContainerGroupId(cgId)
            .addAllContainerIds(containerIds)
            .build();

    CLDBProto.FileServerCommand cgScanCommand =
            CLDBProto.FileServerCommand.newBuilder()
                    .setWork(CLDBProto.FileServerCommand.FileServerWork.EC_CONTAINER_UP)
                    .setCgContainerUp(containerUpInfo)
                    .build();
    try {
      logger.info("[queued container up command] cgId: {} gateway: {}",
              cgId, Util.printIPAddresses(cgManager));
      gatewayWorkQueue.addFileServerWorkUnit(cgManager.getServerId(), cgScanCommand);
    } catch (Exception e) {
      logger.error("Unable to queue EC_CONTAINER_UP command", e);
      return 1003;
    }
    return Errno.ESUCCESS;
  }

  /**
   * Only the seal request part of a gateway report is handled here; a report without one gets an
   * empty response.
   */
  public CLDBProto.EcGatewayReportResponse processGatewayReport(CLDBProto.EcGatewayReport report) {
    CLDBProto.EcGatewayReportResponse.Builder resp = CLDBProto.EcGatewayReportResponse.newBuilder();

    if (report.hasSealRequest()) {
      resp.setContainerSealResponse(processCgSealRequest(report.getSealRequest()));
    }

    return resp.build();
  }

  /**
   * The status starts as success and becomes 10003 as soon as any group fails; the failed ids are
   * listed, and the other groups are still processed.
   */
  private CLDBProto.EcContainerSealResponse processCgSealRequest(CLDBProto.EcContainerSealRequest sealRequest) {
    CLDBProto.EcContainerSealResponse.Builder sealResp =
            CLDBProto.EcContainerSealResponse.newBuilder().setStatus(Errno.ESUCCESS);
    for (int cgId : sealRequest.getCgList()) {
      processCgSealRequest(cgId, sealResp);
    }
    return sealResp.build();
   }

  /**
   * Seals one group under its lock. The entry is read straight from the KV store, and a group in
   * REBUILD state is refused. The sealed copy, with its manager cleared, is written to KV and the
   * old entry is dropped from the cache, so the next lookup reloads the sealed version. A missing
   * volume or cache after the write still leaves the seal in place.
   */
  @ContainerGroupModifier
  private void processCgSealRequest(int cgId, CLDBProto.EcContainerSealResponse.Builder sealResp) {

    cgLocks.lock(cgId);
    try {
      int volumeId = getVolumeId(cgId);
      if (volumeId == -1) {
        sealResp.addFailedCg(cgId);
        sealResp.setStatus(10003);
        return;
      }

      CLDBProto.CgTableEntry cgTableEntry = cgDatabase.lookupContainerGroup(volumeId, cgId);
      if (cgTableEntry == null) {
        sealResp.addFailedCg(cgId);
        sealResp.setStatus(10003);
        return;
      }

      if (cgTableEntry.hasState() && cgTableEntry.getState() == CLDBProto.CGState.REBUILD) {
        logger.warn("Got seal request when CG {} is under rebuild", cgId);
        sealResp.addFailedCg(cgId);
        sealResp.setStatus(10003);
        return;
      }

      int retval = cgDatabase.insertContainerGroup(volumeId, getSealedCgTableEntry(cgTableEntry));
      if (retval != Errno.ESUCCESS) {
        logger.warn("Unable to update the sealed CG entry in KvStore...cgId: {}",
                cgTableEntry.getContainerGroupId());
        sealResp.addFailedCg(cgId);
        sealResp.setStatus(10003);
        return;
      }

      VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volumeId);
      if (volInfo == null) {
        return;
      }

      ContainerGroupCache cgCache = volInfo.getContainerGroupCache(false);
      if (cgCache == null) {
        return;
      }
      cgCache.remove(cgTableEntry);
    } finally {
      cgLocks.unlock(cgId);
    }
  }

  private CLDBProto.CgTableEntry getSealedCgTableEntry(CLDBProto.CgTableEntry cgTableEntry) {
    logger.debug("Sealing the CG {}", cgTableEntry.getContainerGroupId());
    return CLDBProto.CgTableEntry.newBuilder(cgTableEntry)
            .clearManager()
            .setIsSealed(true)
            .build();
  }

  /**
   * Clears only the sealed flag and keeps the old manager; callers then call assignNewManager to
   * set the current one.
   */
  private CLDBProto.CgTableEntry getUnsealedCgTableEntry(CLDBProto.CgTableEntry cgTableEntry) {
    return CLDBProto.CgTableEntry.newBuilder(cgTableEntry)
        .setIsSealed(false)
        .build();
  }

  /**
   * Serves a lookup that needs an unsealed group. If the snapshot the caller built is already
   * unsealed and has a manager, it is returned as it is. Otherwise the entry is read from KV,
   * unsealed and given a new manager, which persists it and queues the manage command. When the
   * new manager cannot be assigned and retCode still reads ESUCCESS, 11 is reported so the reply
   * never shows success without a group.
   */
  @ContainerGroupModifier
  private CLDBProto.CGLookupResponse processCgUnsealRequest(int cgId, int volumeId,
                                                            CLDBProto.ContainerGroup containerGroup) {
    VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volumeId);
    if (volInfo == null) {
      logger.warn("Missing VolumeInfoInMemory for volumeId: {} cgId: {}", volumeId, cgId);
      return null;
    }

    cgLocks.lock(cgId);
    try {
      // Checks the snapshot built before the lock was taken, not a fresh read of the entry.
      if (!containerGroup.getIsSealed() && containerGroup.hasManager() && containerGroup.getManager() != null) {
        return CLDBProto.CGLookupResponse.newBuilder()
                .setStatus(Errno.ESUCCESS)
                .setContainerGroup(containerGroup)
                .build();
      }

      logger.info("Unsealing ContainerGroup volumeId: {} cgId: {}", volumeId, cgId);
      CLDBProto.CgTableEntry cgTableEntry = cgDatabase.lookupContainerGroup(volumeId, cgId);
      if (cgTableEntry == null) {
        return CLDBProto.CGLookupResponse.newBuilder()
                .setStatus(10003)
                .setErrorMsg("Missing cid in the request to lookup a ContainerGroup" + cgId)
                .build();
      }

      ReturnCode retCode = new ReturnCode();
      cgTableEntry = assignNewManager(volumeId, getUnsealedCgTableEntry(cgTableEntry), retCode);
      if (cgTableEntry == null) {
        logger.info("Unable to assign a new manager due to inactive current gateway");
        return CLDBProto.CGLookupResponse.newBuilder()
            .setStatus(retCode.getRetCode() == Errno.ESUCCESS ? 11 : retCode.getRetCode())
            .setErrorMsg("Unable to unseal and assign a new manager for cid " + cgId)
            .build();
      }
      CLDBProto.ContainerGroup.Builder cg = CLDBProto.ContainerGroup.newBuilder(cgTableEntryToContainerGroup(cgTableEntry, volInfo));
      return CLDBProto.CGLookupResponse.newBuilder()
          .setStatus(Errno.ESUCCESS)
          .setContainerGroup(cg.build()).build();
    } finally {
      cgLocks.unlock(cgId);
    }
  }

  public CLDBProto.EcClientReportResponse processClientReport(CLDBProto.EcClientReport clientRreport) {
    CLDBProto.EcClientReportResponse.Builder resp = CLDBProto.EcClientReportResponse.newBuilder();

    processGwErrorReport(clientRreport.getGwErrorList(), resp);
    return resp.build();
  }

  private void processGwErrorReport(List<CLDBProto.EcGatewayError> gwErrorList,
                                    CLDBProto.EcClientReportResponse.Builder resp) {
    for (CLDBProto.EcGatewayError gwError : gwErrorList) {
      resp.addGwErrorResponse(processGwErrorReport(gwError));
    }
  }

  /**
   * INCORRECT_GW and UNREACHABLE_GW are handled the same way; any other error kind gets EINVAL.
   */
  private CLDBProto.EcGatewayErrorResponse processGwErrorReport(CLDBProto.EcGatewayError gwError) {
    switch (gwError.getError()) {
    case INCORRECT_GW:
    case UNREACHABLE_GW:
      return processUnreachableGwReport(gwError);
    default:
      return CLDBProto.EcGatewayErrorResponse.newBuilder()
              .setStatus(Errno.EINVAL)
              .build();
    }
  }

  // implementation of ReturnCode (used to return error code information)
  // when assignNewManager() is invoked
  static class ReturnCode {
    private int retCode;

    public int getRetCode() {
      return retCode;
    }

    public void setRetCode(int retCode) {
      this.retCode = retCode;
    }
  }

  /**
   * Handles a client's report that it could not reach a group's manager. If the reported gateway
   * is no longer the manager, the client gets the current one. If the manager is missing, not
   * heartbeating, or the group is sealed, a new manager is assigned and the group unsealed. If the
   * result is still the reported gateway, status 11 tells the client to retry it. Example: the
   * client reports gateway 5, gateway 5 is still heartbeating, so the reply carries gateway 5 with
   * 11.
   */
  private CLDBProto.EcGatewayErrorResponse processUnreachableGwReport(CLDBProto.EcGatewayError gwError) {
    int cgId = gwError.getCgId();
    Common.Server reportedGw = gwError.getGateway();
    logger.info("[GW unreachable report] cgId: {} client: {} reportedGw: {}",
        cgId,
        Util.printIPAddress(cldbServer.getThreadLocalIPAddress()),
        Util.printOneIpAddress(reportedGw));

    CLDBProto.ContainerInfo cInfo = ActiveContainersMap.getInstance().containerLookup(cgId);
    if (cInfo == null || !cInfo.hasEcCgId()) {
      return CLDBProto.EcGatewayErrorResponse.newBuilder().setStatus(Errno.EINVAL).build();
    }

    Common.Server newCgManager = null;
    cgLocks.lock(cgId);
    try {
      CLDBProto.CgTableEntry cgEntry = lookupCgTableEntry(cInfo.getVolumeId(), cgId);
      if (cgEntry == null) {
        return CLDBProto.EcGatewayErrorResponse.newBuilder().setStatus(Errno.EINVAL).build();
      }
      // When the entry has no manager this check is skipped, so control falls to the reassignment
      // below.
      if (cgEntry.hasManager() && (reportedGw.getServerId() != cgEntry.getManager().getServerId())) {
        logger.info("reported gw: {} is not manager for cgId:{}, ignoring report by client: {}",
                Util.printOneIpAddress(reportedGw),
                cgId,
                Util.printIPAddress(cldbServer.getThreadLocalIPAddress()));
        return CLDBProto.EcGatewayErrorResponse.newBuilder()
                .setNewGateway(cgEntry.getManager())
                .setStatus(Errno.ESUCCESS)
                .build();
      }

      // check whether the reported gateway is active and healthy
      if (!cgEntry.hasManager() || !isHeartBeating(cgEntry.getManager()) || cgEntry.getIsSealed()) {
        // assign a new manager
        logger.info("Reported cg manager {} is not heartbearting...assigning another manager for cg: {}",
            Util.printOneIpAddress(reportedGw), cgId);
        if (cgEntry.getIsSealed()) {
          logger.info("Unseal ContainerGroup volumeId: {} cgId: {}", cInfo.getVolumeId(), cgId);
        }

        ReturnCode retCode = new ReturnCode();
        cgEntry = assignNewManager(cInfo.getVolumeId(), getUnsealedCgTableEntry(cgEntry), retCode);
        if (cgEntry == null) {
          logger.error("Unable to assign a new manager for cgId: {} due to inactive current gateway", cgId);
          return CLDBProto.EcGatewayErrorResponse.newBuilder()
                  .setStatus(retCode.getRetCode() == Errno.ESUCCESS ? 11 : retCode.getRetCode())
                  .build();
        }
      }

      newCgManager = cgEntry.getManager();
    } finally {
      cgLocks.unlock(cgId);
    }

    int retCode = Errno.ESUCCESS;
    if (newCgManager.getServerId() == reportedGw.getServerId()) {
      logger.info("gw: {} is alive and heartbearting for cgId: {}...telling client to retry",
              Util.printOneIpAddress(reportedGw), cgId);
      retCode = 11;
    } else {
      logger.info("assigned a new cg manager: {} for cg: {}", Util.printOneIpAddress(newCgManager), cgId);
    }

    return CLDBProto.EcGatewayErrorResponse.newBuilder()
            .setNewGateway(newCgManager)
            .setStatus(retCode)
            .build();
  }

  /**
   * A gateway missing from the topology counts as not heartbeating.
   */
  private boolean isHeartBeating(Common.Server currentGw) {
    TierGateway cgManager = topology.getTierGateway(currentGw.getServerId());
    if (cgManager == null) {
      return false;
    }
    return cgManager.isHeartbeating();
  }

  /**
   * Picks a gateway, records it as the group's manager in KV and cache, and queues
   * CONTAINER_GROUP_MANAGE so the gateway takes the group over. It returns the updated entry, or
   * null with retCode set for a missing volume or no gateway. The callers shown hold the group
   * lock around this call.
   */
  @ContainerGroupModifier
  CLDBProto.CgTableEntry assignNewManager(int volumeId, CLDBProto.CgTableEntry cgEntry, ReturnCode retCode) {
    VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volumeId);
    if (volInfo == null) {
      logger.info("unable to assign new manager for cg {}...missing VolumeInfoInMemory object", cgEntry.getContainerGroupId());
      if (retCode != null) {
        retCode.setRetCode(Errno.EINVAL);
      }
      return null;
    }

    TierGateway cgManager = selectContainerGroupManager();
    if (cgManager == null) {
      logger.info("unable to assign a new manager for cg {}...no available gateways", cgEntry.getContainerGroupId());
      if (retCode != null) {
        retCode.setRetCode(19);
      }
      return null;
    }

    // Null IP or port lists are left out, not copied, so the Server still builds with just the
    // gateway id.
    Common.Server.Builder gwServerBuilder = Common.Server.newBuilder().setServerId(cgManager.getGatewayId());
    List<Common.IPAddress> ipList = cgManager.getIPAddressList();
    if (ipList != null) {
      gwServerBuilder.addAllIps(ipList);
    }
    List<Integer> secondaryPorts = cgManager.getSecondaryPorts();
    if (secondaryPorts != null) {
      gwServerBuilder.addAllSecondaryPorts(secondaryPorts);
    }
    Common.Server gwServer = gwServerBuilder.build();

    CLDBProto.CgTableEntry newCgTableEntry = CLDBProto.CgTableEntry.newBuilder(cgEntry)
            .setManager(gwServer)
            .build();
    int retval = cgDatabase.insertContainerGroup(volumeId, newCgTableEntry);
    if (retval != Errno.ESUCCESS) {
      logger.info("unable to assign a new manager for cg {}...could not insert CG in KvStore", cgEntry.getContainerGroupId());
      return null;
    }

    ContainerGroupCache cgCache = volInfo.getContainerGroupCache(false);
    if (cgCache != null) {
      cgCache.add(newCgTableEntry, true);
    }

    CLDBProto.ContainerGroup cg = cgTableEntryToContainerGroup(newCgTableEntry, volInfo);
    CLDBProto.CGManageInfo cgMangeInfo = CLDBProto.CGManageInfo.newBuilder()
            .setVolumeId(volumeId)
            .addContainerGroup(cg)
            .setVolProps(volumeManager.prepareVolPropsForGateway(volInfo.getVolumeProperties()))
            .build();
    queueBecomeCgManagerCmd(Arrays.asList(cgMangeInfo), cgManager.getGatewayId());
    logger.info("Assigned new manager {} to cg: {}", Util.printOneIpAddress(gwServer), newCgTableEntry.getContainerGroupId());
    return newCgTableEntry;
  }

  /**
   * Under the container lock, gives an EC container a new master replica when it has no active
   * servers. It reads the container's actual size for placement, writes the new container info and
   * queues its work, and records the in-transit copy with the creation tracker. It returns null
   * when there is nothing to do or placement fails.
   */
  CLDBProto.ContainerInfo allocMaster(int containerId, int volumeId,
                                              CgReplState cgReplState, List<Common.Server> excludeList) {
    containersMap.lockContainer(containerId);
    try {
      CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
      if (cInfo == null) {
        logger.info("unable to allocate a new master for container {}...missing ContainerInfo", containerId);
        return null;
      }

      CLDBProto.ContainerSizeInfo sizeInfo = containersMap.containerSizeInfoLookup(containerId);
      if (sizeInfo == null) {
        logger.info("unable to allocate a new master for container {}...missing ContainerSizeInfo", containerId);
        return null;
      }

      // Both a master and at least one active server must be present to skip; either one missing
      // leads to a new allocation.
      if (cInfo.getMServer() != null && cInfo.getAServersCount() > 0) {
        logger.info("skipping allocating new master for container {}...master already present", containerId);
        return null;
      }
      int containerSize = Util.getContainerActualSize(sizeInfo);
      CLDBProto.ContainerInfo newCInfo =  allocMasterWithRetry(cInfo, containerSize, volumeId, cgReplState, excludeList);
      if (newCInfo == null) {
        return null;
      }
      MutableContainerInfo mCInfo = new MutableContainerInfo(newCInfo, cInfo);
      ContainerUpdater.getInstance().updateContainerInfoAndQueueWorkUnits(mCInfo);
      ContainerCreationTracker.getInstance().add(cInfo.getContainerId(), containerSize,
              newCInfo.getMServer().getSpInfo().getSpId(),
              newCInfo.getMServer().getServerId(),
              ReplicationHandlerThread.CopyCallerContext.CONTAINER_GROUP_MASTER_COPY);
      return newCInfo;
    } finally {
      containersMap.unlockContainer(containerId);
    }
  }

  /**
   * Places the master in two passes. Pass one excludes every server already used by the group plus
   * excludeList. Pass two takes this container's unused servers out of the exclusions and passes
   * their storage pool ids, so a server that already holds a stale unused replica may be chosen.
   * If it is, that replica is purged before the new master is created. Each failed creation rolls
   * back the tracker's in-transit entry for that location.
   */
  private CLDBProto.ContainerInfo allocMasterWithRetry(CLDBProto.ContainerInfo cInfo,
                                                                int containerSize, int volumeId,
                                                                CgReplState cgReplState,
                                                                List<Common.Server> excludeList) {
    VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volumeId);
    if (volInfo == null) {
      logger.info("unable to alloc new master for cid {}...missing VolumeInfoInMemory for volume: {}",
          cInfo.getContainerId(),
          volumeId);
      return null;
    }
    List<Common.Server> excludeServers = populatePassOneExcludeList(cgReplState, excludeList);
    Common.Server masterLocation = ecAllocator.selectMasterLocation(cInfo.getContainerId(), containerSize,
            volInfo.getVolumeProperties(),  false, true,
            Collections.unmodifiableList(excludeServers), null);
    if (masterLocation != null) {
      CLDBProto.ContainerInfo newCInfo = createMasterReplica(cInfo, masterLocation, volInfo);
      if (newCInfo != null) {
        return newCInfo;
      }
      ContainerCreationTracker.getInstance().rollbackInTransitInfo(masterLocation, cInfo.getContainerId());
    }

    logger.debug("Executing second pass to create master for cid {} on unused servers", cInfo.getContainerId());
    // now try to see if unused servers can ease the strict placement policy
    excludeServers = removeServers(excludeServers, cInfo.getUServersList());
    masterLocation = ecAllocator.selectMasterLocation(cInfo.getContainerId(), containerSize,
            volInfo.getVolumeProperties(),  false, true,
            excludeServers, getUnusedSps(cInfo));
    if (masterLocation == null) {
      logger.info("Unable to select a master location for container {}", cInfo.getContainerId());
      return null;
    }

    if (cInfo.getUServersList().size() > 0) {
      MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
      int index = mCInfo.getIndexInUnUsedServers(masterLocation.getServerId());
      if (index != -1) {
        logger.info("selected a server in unused list for master...cid: {} server: {}",
            cInfo.getContainerId(), Utils.PrintServerIpAddress(masterLocation));
        // delete replica on unused server
        int cid = cInfo.getContainerId();
        cInfo = purgeReplicaOnUnusedSp(cInfo.getContainerId(), masterLocation, mCInfo, index);
        if (cInfo == null) {
          logger.info("failing creation of new master for cid {}...unable to purge selected unused replica on server {}",
              cid,
              Utils.PrintServerIpAddress(masterLocation));
          return null;
        }
      }
    }

    CLDBProto.ContainerInfo newCInfo = createMasterReplica(cInfo, masterLocation, volInfo);
    if (newCInfo == null) {
      logger.warn("Unable to persist new master info in KvStore for EC container {}...bailing out", cInfo.getContainerId());
      ContainerCreationTracker.getInstance().rollbackInTransitInfo(masterLocation, cInfo.getContainerId());
    }

    logger.info("created a new master for EC cid: {} on server: {} and sp: {}",
        cInfo.getContainerId(),
        Util.printIPAddresses(masterLocation),
        masterLocation.getChosenSp());
    return newCInfo;
  }

  /**
   * Removes from superSet, in place, every entry whose server id matches one in deleteList, and
   * returns the same list. Matching is by server id only, so every replica entry on that server
   * goes.
   */
  private List<Common.Server> removeServers(List<Common.Server> superSet, List<Common.Server> deleteList) {
    if (superSet == null || deleteList == null) {
      return superSet;
    }

    for (Common.Server s : deleteList) {
      Iterator<Common.Server> iter = superSet.iterator();
      while (iter.hasNext()) {
        Common.Server next = iter.next();
        if (s.getServerId() == next.getServerId()) {
          iter.remove();
        }
      }
    }

    return superSet;
  }

  /**
   * Removes the unused-server entry at index and writes the new container location. On failure it
   * logs and rolls back the tracker entry for masterLocation, except for the KV store's own
   * container id, where neither happens.
   */
  private CLDBProto.ContainerInfo purgeReplicaOnUnusedSp(int containerId,
                                                         Common.Server masterLocation,
                                                         MutableContainerInfo mCInfo,
                                                         int index) {
    CLDBProto.ContainerInfo newCInfo = ContainerUpdater.getInstance().updateContainerLocationInfo(mCInfo,
        Arrays.asList(new MutableServer[]{mCInfo.removeUnUsedServer(index)}));
    if (newCInfo == null && containerId != conf.getKvStoreCID()) {
      logger.warn("Could not cleanup unused replicas for container: {}", containerId);
      ContainerCreationTracker.getInstance().rollbackInTransitInfo(masterLocation, containerId);
    }
    return newCInfo;
  }

  /**
   * Storage pool ids of the container's unused replicas, passed to the second placement pass so
   * those pools may be chosen.
   */
  private  List<String> getUnusedSps(CLDBProto.ContainerInfo cInfo) {
    return cInfo.getUServersList().stream().map(e -> e.getSpInfo().getSpId()).collect(Collectors.toList());
  }
  
  /**
   * Builds a new list, so later removals do not touch the lists held by cgReplState.
   */
  private List<Common.Server> populatePassOneExcludeList(CgReplState cgReplState, List<Common.Server> excludeList) {
    List<Common.Server> excludeServers = new ArrayList<>();
    excludeServers.addAll(cgReplState.getActiveServers());
    excludeServers.addAll(cgReplState.getInactiveServers());
    excludeServers.addAll(cgReplState.getUnusedServers());
    excludeServers.addAll(excludeList);
    return excludeServers;
  }

  /**
   * Creates the master replica one epoch past the latest. Example: latest epoch 7 gives the server
   * and the container epoch 8. Commands still queued for this container on the chosen server are
   * removed first. The first active server in the result becomes the master.
   */
  private CLDBProto.ContainerInfo createMasterReplica(CLDBProto.ContainerInfo oldCInfo,
                                                                  Common.Server masterLocation,
                                                                  VolumeInfoInMemory volInfo) {
    // delete stale entries if any for the master location
    Containers.getInstance().removeContainerCommands(oldCInfo.getContainerId(), masterLocation);
    Common.Server masterServer = Common.Server.newBuilder(masterLocation)
        .setEpoch(oldCInfo.getLatestEpoch() + 1)
        .build();

    CLDBProto.ContainerInfo cInfoWithUpdatedEpoch = CLDBProto.ContainerInfo.newBuilder(oldCInfo)
        .setLatestEpoch(oldCInfo.getLatestEpoch() + 1)
        .build();

    CLDBProto.ContainerInfo newCInfo =
        ContainerAllocator.getInstance().createReplicas(cInfoWithUpdatedEpoch, masterServer,
            volInfo.getFSVolumeProperties(), volInfo.getVolumeProperties());
    if (newCInfo == null) {
      return null;
    }
    return CLDBProto.ContainerInfo.newBuilder(newCInfo)
        .setMServer(newCInfo.getAServers(0))
        .build();
  }

  /**
   * Applies a gateway's per-group reports, each under its group lock. Groups whose recorded
   * manager is another gateway are collected and sent one CONTAINER_GROUP_DROP command after the
   * loop. For the rest, stats and rebuild data are merged into the entry, written to KV and then
   * updated in the cache only if cached. A failing step skips only that group.
   */
  @ContainerGroupModifier
  public void processCgReport(CLDBProto.ECGReport ecgReport, TierGateway reportingGw) {
    if (ecgReport == null) {
      return;
    }

    List<CLDBProto.CGDropInfo> staleCgs = new ArrayList<CLDBProto.CGDropInfo>();
    CLDBProto.CgTableEntry cgTableEntry = null;

    for (CLDBProto.CGReport cgReport : ecgReport.getCgReportList()) {
      int cgId = cgReport.getCgId();
      cgLocks.lock(cgId);
      try {

        int volumeId = getVolumeId(cgId);
        if (volumeId == -1) {
          logger.warn("[cg stats update] Got Invalid volume id for cgId {}", cgId);
          continue;
        }

        VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
          continue;
        }

        // lookup cg table entry
        cgTableEntry = lookupCgTableEntry(volumeId, cgId);
        if (cgTableEntry == null) {
          logger.warn("[cg stats update] Unable to fetch cg table entry for cgId {}", cgId);
          continue;
        }

        // check that reporting gateway is the correct manager
        if (cgTableEntry.getManager().getServerId() != reportingGw.getGatewayId()) {
          CLDBProto.CGDropInfo cgDropInfo =  CLDBProto.CGDropInfo.newBuilder()
                  .setCgId(cgTableEntry.getContainerGroupId())
                  .build();
          staleCgs.add(cgDropInfo);
          logDroppedCgInfo(cgTableEntry, reportingGw);
          continue;
        }

        cgTableEntry = processCgReport(cgReport, cgTableEntry);
        if (cgTableEntry == null) {
          continue;
        }

        // update the kvStore
        int retval = cgDatabase.insertContainerGroup(volumeId, cgTableEntry);
        if (retval != Errno.ESUCCESS) {
          logger.warn("[cg stats update] Unable to update cg database for cgId {}", cgId);
          continue;
        }

        // update cache
        ContainerGroupCache cgCache = volInfo.getContainerGroupCache(false);
        if (cgCache == null) {
          continue;
        }
        cgCache.updateIfPresent(cgTableEntry);
      } finally {
        cgLocks.unlock(cgId);
      }
    }

    if (staleCgs.isEmpty()) {
      return;
    }

    queueDropCgCmd(staleCgs, reportingGw.getGatewayId());
  }

  private void logDroppedCgInfo(CLDBProto.CgTableEntry cgTableEntry,
                                TierGateway reportingGw) {
    if (logger.isDebugEnabled()) {
      Common.IPAddress reportingGwIp = null;
      if (reportingGw.getIPAddressList() != null) {
        reportingGwIp = reportingGw.getIPAddressList().get(0);
      }

      logger.debug("mismatch between recorded gw {} & reporting gw {}...telling reporting gw to drop CG {}",
              Util.printOneIpAddress(cgTableEntry.getManager()),
              Util.printIPAddress(reportingGwIp),
              cgTableEntry.getContainerGroupId());
    }
  }

  /**
   * Merges stats first and then the rebuild report; either part may be missing.
   */
  private CLDBProto.CgTableEntry processCgReport(CLDBProto.CGReport cgReport,
                                                 CLDBProto.CgTableEntry cgTableEntry) {
    if (cgReport.hasCgStats()) {
      cgTableEntry = updateCgStats(cgTableEntry, cgReport.getCgStats());
    }
    if (cgReport.hasRebuildReport()) {
      cgTableEntry = processCgRebuildReport(cgTableEntry, cgReport.getRebuildReport());
    }
    return cgTableEntry;
  }

  /**
   * Removes the containers reported as rebuilt from the rebuild list and from the creation
   * tracker. Example: the list [5, 7, 9] with 7 rebuilt leaves [5, 9] and the state unchanged.
   * When the list becomes empty the state is cleared, which ends REBUILD, so seal requests are
   * accepted again.
   */
  private CLDBProto.CgTableEntry processCgRebuildReport(CLDBProto.CgTableEntry cgTableEntry,
                                                        CLDBProto.CGRebuildReport rebuildReport) {
    if (rebuildReport.getCntrsRebuiltCount() == 0) {
      return cgTableEntry;
    }

    logger.info("received rebuild complete report for contaners {}", rebuildReport.getCntrsRebuiltList());
    ContainerCreationTracker.getInstance().removeRebuiltContainers(rebuildReport.getCntrsRebuiltList());
    List<Integer> updatedList = new ArrayList<>(cgTableEntry.getCntrsBeingRebuiltList());

    updatedList.removeAll(rebuildReport.getCntrsRebuiltList());

    CLDBProto.CgTableEntry.Builder updatedCgTableEntry =
            CLDBProto.CgTableEntry.newBuilder(cgTableEntry)
            .clearCntrsBeingRebuilt()
            .addAllCntrsBeingRebuilt(updatedList);
    if (updatedCgTableEntry.getCntrsBeingRebuiltCount() == 0) {
      updatedCgTableEntry.clearState();
    }

    return updatedCgTableEntry.build();
  }

  private int getNumDegradedStripelets(CLDBProto.CGStats cgStats) {
    int n=0;
    for (int nd : cgStats.getNumDegradedStripesList()) {
      n  += nd;
    }
    return n;
  }

  /**
   * Copies the gateway's stripe counts into the entry. The degraded-stripe list is always cleared
   * and copied back only when its entries sum to more than zero. Example: [0, 0, 0] is stored as
   * an empty list.
   */
  private CLDBProto.CgTableEntry updateCgStats(CLDBProto.CgTableEntry cgTableEntry,
                                               CLDBProto.CGStats cgStats) {
    CLDBProto.CgTableEntry.Builder updatedCgTableEntry = CLDBProto.CgTableEntry.newBuilder(cgTableEntry)
            .clearNumDegradedStripes()
            .setNumStripes(cgStats.getNumStripes())
            .setNumStripesInRebuild(cgStats.getNumStripesInRebuild())
            .setNumStripesToRecover(cgStats.getNumStripesToRecover())
            .setNumValidStripes(cgStats.getNumValidStripes());

    if (getNumDegradedStripelets(cgStats) != 0) {
      updatedCgTableEntry.addAllNumDegradedStripes(cgStats.getNumDegradedStripesList());
    }
    return updatedCgTableEntry.build();
  }

  /**
   * Looks cgId up as a container id. It returns -1 when the container is unknown or has no ecCgId,
   * and callers test for that value.
   */
  private int getVolumeId(int cgId) {
    CLDBProto.ContainerInfo cInfo = ActiveContainersMap.getInstance().containerLookup(cgId);
    if (cInfo == null || !cInfo.hasEcCgId()) {
      return -1;
    }
    return cInfo.getVolumeId();
  }

  /**
   * Lists a volume's groups one page at a time from startGroupId. A volume name takes precedence
   * over an id, and the page size defaults to 128. hasMoreCGroups is true whenever a full page
   * comes back, so a last page that is exactly full is followed by an empty one.
   */
  public CLDBProto.VolumeCGListResponse getVolumeCGList(CLDBProto.VolumeCGListRequest req) {
    CLDBProto.VolumeCGListResponse.Builder resp = CLDBProto.VolumeCGListResponse.newBuilder();

    int volumeId = -1;
    if (req.hasVolumeName()) {
      volumeId = volumeMap.getVolumeIdFromName(req.getVolumeName());
    } else if (req.hasVolumeId()) {
      volumeId = req.getVolumeId();
    }
    if (volumeId == -1) {
      return resp.setStatus(Errno.ENOENT).build();
    }

    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
    if (volInfo == null) {
      return resp.setStatus(Errno.ENOENT).build();
    }

    int numGroups = req.hasNumCGroups() ? req.getNumCGroups() : 128;
    List<CLDBProto.CgTableEntry> containerGroups = ContainerGroupDB.getInstance().getContainerGroups(volumeId, req.getStartGroupId(), numGroups);
    for (CLDBProto.CgTableEntry cgEntry : containerGroups) {
      resp.addContainerGroups(cgTableEntryToContainerGroup(cgEntry, volInfo, true));
    }

    resp.setHasMoreCGroups(containerGroups.size() >= numGroups);
    return  resp.setStatus(Errno.ESUCCESS).build();
  }

  /**
   * Admin request to create 1 to 100 groups for a frontend volume. The frontend name is mapped to
   * its EC store backend volume, and groups are created there under the backend volume lock. Each
   * failure is logged and the loop still makes every requested attempt. The reply is always
   * ESUCCESS, with the created ids and their count in the message.
   */
  public CLDBProto.CGCreateResponse createContainerGroups(CLDBProto.CGCreateRequest req, Security.CredentialsMsg creds) {
    int cgCount = req.getCount();
    if (cgCount < 1 || cgCount > 100) {
      return CLDBProto.CGCreateResponse.newBuilder()
          .setStatus(Errno.EINVAL)
          .setErrorMsg("Valid count is required to create container groups.")
          .build();
    }

    String volumeName = req.getVolumeName();
    int frontendVolumeId = volumeManager.getVolumeIdFromName(volumeName);
    if (frontendVolumeId == -1) {
      logger.error("Unable to obtain frontendVolumeId for EC volume {}", volumeName);
      return CLDBProto.CGCreateResponse.newBuilder()
          .setStatus(Errno.ENOENT)
          .setErrorMsg("Volume: " + volumeName + " does not exist.")
          .build();
    }

    VolumeInfoInMemory frontendVolInfo = volumeMap.getVolumeInfoInMemory(frontendVolumeId);
    if (frontendVolInfo == null) {
      return CLDBProto.CGCreateResponse.newBuilder()
          .setStatus(Errno.ENOENT)
          .setErrorMsg("VolInfo for volume: " + volumeName + " could not be found.")
          .build();
    }

    CLDBProto.VolumeProperties ecStoreVolProps = getECStoreVolProps(frontendVolInfo.getVolumeProperties());


    if (ecStoreVolProps == null) {
      return CLDBProto.CGCreateResponse.newBuilder()
          .setStatus(Errno.EINVAL)
          .setErrorMsg("Volume: " + frontendVolumeId + " does not support erasure coding.")
          .build();
    }
    int backendVolumeId = ecStoreVolProps.getVolumeId();
    VolumeInfoInMemory backendVolInfo = volumeMap.getVolumeInfoInMemory(backendVolumeId);
    if (backendVolInfo == null) {
      logger.info("Unable to create CGs for volume {}...Missing VolumeInfoInMemory", volumeName);
      return CLDBProto.CGCreateResponse.newBuilder()
          .setStatus(Errno.ENOENT)
          .setErrorMsg("backendVolInfo for volume: " + volumeName + " could not found.")
          .build();
    }

    List<Integer> containerGroupList = new ArrayList<Integer>();
    volumeMap.lockVolume(backendVolumeId);
    try {
      while (cgCount > 0) {
        CreateCGResult createCGResult = createContainerGroup(backendVolInfo, creds);
        if (createCGResult.getErrCode() == Errno.ESUCCESS) {
          int containerGroupId = createCGResult.getContainerGroup().getContainerGroupId();
          logger.info("Created one ec container group, containerGroupId : {}", containerGroupId);
          containerGroupList.add(containerGroupId);
        } else {
          logger.error("Failed to create one container group, error : " + createCGResult.getErrCode());
        }
        --cgCount;
      }
    } finally {
      volumeMap.unlockVolume(backendVolumeId);
    }

    return CLDBProto.CGCreateResponse.newBuilder()
        .setStatus(Errno.ESUCCESS)
        .setErrorMsg(containerGroupList.size() + " container groups created.")
        .addAllContainerGroupIds(containerGroupList)
        .build();
  }

  /**
   * Returns null for volumes without an EC tier, which the caller reports as EINVAL.
   */
  private CLDBProto.VolumeProperties getECStoreVolProps(CLDBProto.VolumeProperties frontendVolProps) {
    return volumeManager.hasECTier(frontendVolProps) ? volumeManager.getECStoreVolProps(frontendVolProps) : null;
  }

  /**
   * Immutable outcome of one creation attempt; containerGroup is null whenever errCode is not
   * ESUCCESS.
   */
  final class CreateCGResult {
    private final int errCode;
    private final String errMsg;
    private final CLDBProto.ContainerGroup containerGroup;

    public CreateCGResult(int errCode, String errMsg, CLDBProto.ContainerGroup containerGroup) {
      this.errCode = errCode;
      this.errMsg = errMsg;
      this.containerGroup = containerGroup;
    }

    public int getErrCode() {
      return errCode;
    }

    public String getErrMsg() {
      return errMsg;
    }

    public CLDBProto.ContainerGroup getContainerGroup() {
      return containerGroup;
    }
  }

  /**
   * Creates one group. The manager is picked before any container is allocated, so having no
   * gateway costs nothing. After allocation it builds and persists the entry, adds it to the
   * cache, and queues the manage command with the prepared volume properties. The metric goes up
   * only on success. Both callers shown hold the volume lock around this call.
   */
  private CreateCGResult createContainerGroup(VolumeInfoInMemory volInfo, Security.CredentialsMsg creds) {
    if (volInfo == null) {
      return new CreateCGResult(Errno.ENOENT, "VolumeInfo could not be found", null);
    }
    TierGateway cgManager = selectContainerGroupManager();
    if (cgManager == null) {
      logger.info("Unable to select a CG manager during the creation of a CG for volume {}", volInfo.getVolumeName());
      return new CreateCGResult(10003,
          "Unable to select manager for EC container group",
          null);
    }

    CLDBProto.CGAllocResult cgAllocResult = allocContainerGroup(volInfo.getVolumeId(), creds);
    if (cgAllocResult.getStatus() != Errno.ESUCCESS) {
      logger.info("Unable to allocate containers for a new CG for volume {}", volInfo.getVolumeName());
      return new CreateCGResult(cgAllocResult.getStatus(),
          "Unable to allocate containers for the container group",
          null);
    }

    CLDBProto.CgTableEntry cgTableEntry = initCgTableEntry(cgAllocResult.getContainersList(), cgManager);

    CLDBProto.CgTableEntry dbEntry = persistInDatabase(
        volInfo.getVolumeId(),
        volInfo,
        new ArrayList<>(cgAllocResult.getContainersList()),
        cgTableEntry);
    if (dbEntry == null) {
      logger.error("Unable to persist information about a new CG in KV store...volumeName: {}", volInfo.getVolumeName());
      return new CreateCGResult(3,
          "Internal cldb error: Unable to write to KV tables",
          null);
    }

    ContainerGroupCache cgCache = volInfo.getContainerGroupCache(false);
    if (cgCache != null) {
      cgCache.add(dbEntry, true);
    }

    // send notification to gateway to become the manager for the new CG
    CLDBProto.ContainerGroup containerGroup = buildContainerGroupInfo(
        cgAllocResult.getContainersList(),
        cgManager,
        volInfo);
    CLDBProto.CGManageInfo cgManageInfo = CLDBProto.CGManageInfo.newBuilder()
        .setVolumeId(volInfo.getVolumeId())
        .addContainerGroup(containerGroup)
        .setVolProps(volumeManager.prepareVolPropsForGateway(volInfo.getVolumeProperties()))
        .build();
    queueBecomeCgManagerCmd(Arrays.asList(cgManageInfo), cgManager.getGatewayId());
    logger.info("Created EC container group with id {} for volume {}", containerGroup.getContainerGroupId(),
        volInfo.getVolumeName());
    cldbMetrics.numContainerGroups.set(cldbMetrics.numContainerGroups.get() + 1);
    return new CreateCGResult(Errno.ESUCCESS, "", containerGroup);
  }

  /**
   * Writes the entry to KV and then updates the cache only if the group is already there; it never
   * adds an entry. A missing volume returns EINVAL before any write.
   */
  public int updateCgTableEntry(CLDBProto.CgTableEntry newEntry, int volumeId) {
    VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().getVolumeInfoInMemory(volumeId);
    if (volInfo == null) {
      return Errno.EINVAL;
    }

    int retval = cgDatabase.insertContainerGroup(volumeId, newEntry);
    if (retval != Errno.ESUCCESS) {
      return retval;
    }

    ContainerGroupCache cgCache = volInfo.getContainerGroupCache(false);
    if (cgCache != null) {
      cgCache.updateIfPresent(newEntry);
    }

    return Errno.ESUCCESS;
  }

  /**
   * Called for a gateway at registration. It takes the groups waiting in startupList, or reads
   * from the database the groups that gateway manages, and hands them to the TierGateway as its
   * assign list. The list may be null when neither source has any.
   */
  public synchronized void setAssignList(long managerId) {
    TierGateway tierGateway = Topology.getInstance().getTierGateway(managerId);
    if (tierGateway == null) {
      logger.info("Missing TierGateway entry for gateway {}",
          managerId);
      return;
    }

    VolumeToCgMap cgMap = startupList.remove(managerId);
    if (cgMap == null) {
      cgMap = ContainerGroupDB.getInstance().getContainerGroups(managerId, true);
    }

    int numCgEntries = 0;
    if (cgMap != null) {
      numCgEntries = cgMap.size();
    }

    logger.info("No of CGs to be assigned at the time of registration for gateway {} are {}", managerId, numCgEntries);
    tierGateway.setAssignList(cgMap);
  }

  private CLDBProto.CgTableEntry clearCGManager(CLDBProto.CgTableEntry cgTableEntry) {
    logger.debug("Clearing the CG {} Manager", cgTableEntry.getContainerGroupId());
    return CLDBProto.CgTableEntry.newBuilder(cgTableEntry)
        .clearManager()
        .build();
  }

  /**
   * Checks a gateway's claims against stored entries, each under its group lock. Owned ids that
   * are unknown or recorded under another manager go on the drop list. For rebuild reports, a
   * rebuilt list that differs as a set from the recorded rebuild list clears the group's manager
   * and drops the group, but only if that write succeeded. Example: [3, 3] against [3] counts as
   * equal, since both containsAll checks pass.
   */
  public CLDBProto.CGReportResponse verifyCGReport(CLDBProto.CGReportRequest req) {
    if (req == null || !req.hasGatewayId()) {
      return CLDBProto.CGReportResponse.newBuilder().setStatus(Errno.EINVAL).build();
    }

    if (req.getOwnedCgIdList().size() == 0 && req.getCgReportList().size() == 0) {
      return CLDBProto.CGReportResponse.newBuilder().setStatus(Errno.ESUCCESS).build();
    }

    TierGateway manager = TierGatewayHandler.getInstance().getTierGateway(req.getGatewayId());
    if (manager ==  null) {
      logger.error("Gateway not registered with serverId:{}", req.getGatewayId());
      return CLDBProto.CGReportResponse.newBuilder().setStatus(Errno.EINVAL).build();
    }

    logger.info("CGReportVerify, cg list size:{}", req.getCgReportList().size());
    CLDBProto.CGReportResponse.Builder resp = CLDBProto.CGReportResponse.newBuilder().setStatus(Errno.ESUCCESS);

    for (int cgId : req.getOwnedCgIdList()) {
      cgLocks.lock(cgId);
      try {
        CLDBProto.CgTableEntry cgTableEntry = lookupCgTableEntry(cgId);
        if (cgTableEntry == null) {
          logger.warn("[CGReport] cgId:{} is not present in cldb, asking gateway:{} to drop it",
              cgId, manager.printable());
          resp.addDropCgId(cgId);
          continue;
        }

        if (cgTableEntry.getManager().getServerId() != req.getGatewayId()) {
          logger.error("[CGReport] cgId:{} should not be owned by gateway:{}, asking gateway to drop it, actual owned by gateway:{}",
              cgId, manager.printable(), cgTableEntry.getManager().getServerId());
          resp.addDropCgId(cgId);
        }
      } finally {
        cgLocks.unlock(cgId);
      }
    }

    for (CLDBProto.CGRebuildReport cgReport : req.getCgReportList()) {
      int cgId = cgReport.getCgId();
      cgLocks.lock(cgId);
      try {
        CLDBProto.CgTableEntry cgTableEntry = lookupCgTableEntry(cgId);
        if (cgTableEntry == null) {
          logger.warn("[CGReport] cgId:{} is not present in cldb, asking gateway:{} to drop it",
              cgId, manager.printable());
          resp.addDropCgId(cgId);
          continue;
        }

        if (cgTableEntry.getManager().getServerId() != req.getGatewayId()) {
          logger.error("[CGReport] cgId:{} should not be owned by gateway:{}, asking gateway to drop it, actual owned by gateway:{}",
              cgId, manager.printable(), cgTableEntry.getManager().getServerId());
          resp.addDropCgId(cgId);
          continue;
        }

        if (cgReport.getCntrsRebuiltList().containsAll(cgTableEntry.getCntrsBeingRebuiltList())
            && cgTableEntry.getCntrsBeingRebuiltList().containsAll(cgReport.getCntrsRebuiltList())) {
          continue;
        }

        if (updateCgTableEntry(clearCGManager(cgTableEntry), getVolumeId(cgId)) == Errno.ESUCCESS) {
          logger.error("[CGReport] For cgId:{} there is difference in rebuildCntrsList between CLDB and CGManager. Asking gateway:{} to drop it",
              cgId, manager.printable());
          resp.addDropCgId(cgId);
        }
      } finally {
        cgLocks.unlock(cgId);
      }
    }

    return resp.build();
  }

  /**
   * Queues the same EC_VOLUME_DELETE command to every gateway. The first queueing failure returns
   * -1, and gateways earlier in the loop keep their queued command.
   */
  public int startEcStoreDeletion(int volumeId) {
    CLDBProto.FileServerCommand releaseCGCommand =
        CLDBProto.FileServerCommand.newBuilder()
            .setWork(CLDBProto.FileServerCommand.FileServerWork.EC_VOLUME_DELETE)
            .addEcVolumeIds(volumeId)
            .build();

    for (Long gatewayId : ECTierManager.getInstance().getAllGatewaysById()) {
      try {
        gatewayWorkQueue.addFileServerWorkUnit(gatewayId, releaseCGCommand);
      }catch (Exception e){
        logger.error("Unable to queue EC_VOLUME_DELETEfor command for volumeId : {} to gateway: {}", volumeId, gatewayId, e);
        return -1;
      }
    }
    return 0;
  }

  /**
   * Scans every group of the volume in the database and adds those still marked createInProgress
   * to the purge list.
   */
  public void scheduleInValidCgDeletion(int volumeId) {
    logger.info("Populating invalid CGs of volume {} to the CG purge list", volumeId);
    List<CLDBProto.CgTableEntry> containerGroups = ContainerGroupDB.getInstance().getContainerGroups(volumeId);
    for (CLDBProto.CgTableEntry cgEntry : containerGroups) {
      if (cgEntry == null) {
        continue;
      }
      if (cgEntry.getCreateInProgress()) {
        logger.info("adding invalid CG {} to the purge list", cgEntry.getContainerGroupId());
        addToPurgeList(cgEntry.getContainerGroupId());
      }
    }
  }

  public void addToPurgeList(Integer cgId) {
    synchronized (purgeList) {
      purgeList.add(cgId);
    }
  }

  public void removeFromPurgeList(Integer cgId) {
    synchronized (purgeList) {
      purgeList.remove(cgId);
    }
  }

  /**
   * Returns a copy so callers can iterate without holding the set's lock while other threads
   * change it.
   */
  private List<Integer> getPurgeList() {
    synchronized (purgeList) {
      return new ArrayList<>(purgeList);
    }
  }

  /**
   * Submits one PurgeExecutor per listed id to the cleanup pool. Ids stay in the list until
   * removeFromPurgeList is called, so each call submits every listed id again.
   */
  public void submitCGPurgeTask() {
    for (Integer invalidCgId : getPurgeList()) {
      cldbServer.getCleanupPool().submit(new PurgeExecutor(invalidCgId, PurgeExecutor.CONTAINERGROUP));
    }
  }
}
