package com.galvitor.fs.cldb;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.TierGateway;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * In-memory state of one volume. volumeLock guards the properties and gateway fields. atomicOpLock
 * guards the usage counters, object counts and quota message flags, whose getters read without a
 * lock.
 */
public class VolumeInfoInMemory implements Filterable {

  private static final Logger LOG = LogManager.getLogger(VolumeInfoInMemory.class);
  private static final ActiveContainersMap containersMap = ActiveContainersMap.getInstance();
  private static final StorageLabelManager storageLabelMgr = StorageLabelManager.getInstance();

  private Lock volumeLock;
  private Lock atomicOpLock;
  private boolean isTierOffloadEnable;
  private boolean rebootSeqNoUpdated;
  private long rebootSeqNo;
  private long sequenceNo;
  private long gatewayId;
  private CLDBProto.TierGatewayAssignState gwAssignState;
  private long proposedGwId;
  private long assignmentEpoch;
  private long lastGwDeadTime;
  private long lastGwId;
  private long owned;
  private long shared;
  private long logicalUsed;
  private long totalData;
  private long offloaded;
  private long purged;
  private int numFile;
  private int numDir;
  private int numFidMap;
  private int numTable;
  private int numS3Bucket;
  private int numNonMetaContainers;
  private int numMetaContainers;
  private long cldbVolSnapshotsOwnedSize;
  private boolean quotaFullMessageSent;
  private boolean quotaEmptyMessageSent;
  private VolumeAlarms alarms;
  private CLDBProto.VolumeProperties volumeProperties;
  private final CLDBConfiguration conf;
  private final Table tableStore;
  private final ActiveVolumeMap activeVolumeMap;
  private final AeMap aeMap;
  private ContainerAssignInterface dataCntrAssigner;
  private ContainerAssignInterface metaCntrAssigner;
  private S3VolumeCache s3VolumeCache;

  /**
   * Persists the id to the volume properties table only. The in-memory gatewayId field is left
   * unchanged; setGatewayId updates that field and persists nothing.
   */
  public int recordGatewayId(long gwId) {
    int status = -1;
    volumeLock.lock();
    try {
      volumeProperties = CLDBProto.VolumeProperties.newBuilder(volumeProperties).setGatewayId(gwId).build();

      status = tableStore.updateVolumePropertiesTableOnly(optimizeVolPropsForTable(volumeProperties));
      logAvMsgDebug("Recording gatewayId: " + gwId);
    } finally {
      volumeLock.unlock();
    }
    return status;
  }

  public void setGatewayId(long gwId) {
    volumeLock.lock();
    try {
      gatewayId = gwId;
      logAvMsgDebug("Setting gatewayId to: " + gatewayId);
    } finally {
      volumeLock.unlock();
    }
  }

  /**
   * Wall clock milliseconds, used as the start of the rescheduling delay in
   * getUpdateTaskSchedTime.
   */
  public void setLastGwDeadTime() {
    volumeLock.lock();
    try {
      lastGwDeadTime = System.currentTimeMillis();
    } finally {
      volumeLock.unlock();
    }
  }

  public void setLastGwId(long gwId) {
    volumeLock.lock();
    try {
      lastGwId = gwId;
    } finally {
      volumeLock.unlock();
    }
  }

  /*
   * After a gateway change, tasks are held back until the new gateway has had a few
   * heartbeats' time since the old one died. Returns the scheduled time in seconds,
   * or -1 when tasks can be scheduled now.
   */
  public long getUpdateTaskSchedTime() {
    volumeLock.lock();
    // These reads happen after lock() but before the try, so any exception here would leave
    // volumeLock held.
    long currTimeMs = System.currentTimeMillis();
    long schedTimeMs = -1;
    long newGwId = gatewayId;
    try {
      // Applies only when a previous gateway id (0 or above) is recorded and differs from the
      // current one. For example, with 3 heartbeats of 10 s each, tasks wait until lastGwDeadTime
      // + 30000 ms. The value is then returned as seconds.
      if (lastGwId >= 0 && lastGwId != newGwId) {
        schedTimeMs = lastGwDeadTime + conf.getParamDeadGatewayJobReschedNewGwHeartbeats()
            * conf.getParamGatewayHeartbeatSeconds() * 1000;
        if (currTimeMs > schedTimeMs) {
          schedTimeMs = -1;
        } else {
          logAvMsg("Not Ready for resched, last gwId: " + lastGwId + ", new gwId: " + newGwId + ", curr: "
              + currTimeMs + " , schedMs: " + schedTimeMs);
        }
      } else {
        schedTimeMs = -1;
      }
    } finally {
      volumeLock.unlock();
    }
    // Only a positive time is converted to seconds; -1 passes through unchanged as the "ready now"
    // marker.
    if (schedTimeMs > 0) {
      schedTimeMs /= 1000;
    }
    return schedTimeMs;
  }

  /**
   * Ready exactly when getUpdateTaskSchedTime returns a negative value.
   */
  public boolean readyForTaskSchedOnGw() {
    long schedTime = getUpdateTaskSchedTime();
    return (schedTime < 0);
  }

  /**
   * Set without a lock; it is only ever a wall clock time in milliseconds.
   */
  public void resetAssignmentEpoch() {
    assignmentEpoch = System.currentTimeMillis();
  }

  public long getAssignmentEpoch() {
    return assignmentEpoch;
  }

  public int getNumECParityColumns() {
    return volumeProperties.getNumECParityColumns();
  }

  public int getNumECLocalParityColumns() {
    return volumeProperties.getNumECLocalParityColumns();
  }

  public int getNumECDataColumns() {
    return volumeProperties.getNumECDataColumns();
  }
  
  public int getECStripeDepthMB() {
    return volumeProperties.getEcStripeDepthMB();
  }

  public int getECContainerSizeMB() {
    // falls back to the default EC container size of 32 GB
    return (volumeProperties.hasEcContainerSizeMB() && volumeProperties.getEcContainerSizeMB() != 0)
            ? volumeProperties.getEcContainerSizeMB() : 32768;
  }
  
  public int getMinRepl() {
    return volumeProperties.getReplicationPolicy().getGuaranteedMinReplicas();
  }

  public int getDesiredRepl() {
    return volumeProperties.getReplicationPolicy().getNumReplicas();
  }

  public String getNameContainerLabel() {
    return storageLabelMgr.getLabelName(volumeProperties, CLDBProto.ContainerType.NameSpaceContainer);
  }
  
  public String getDataContainerLabel() {
    return storageLabelMgr.getLabelName(volumeProperties, CLDBProto.ContainerType.DataContainer);
  }
  
  /**
   * Returns null when there are no tier relationships. The EC label and topology getters then
   * return an empty string.
   */
  private CLDBProto.VolumeProperties getBackEndVolProps() {
    CLDBProto.TierRelationships tierRelationship = volumeProperties.getTierRelationships();
    if (tierRelationship == null) {
      return null;
    }
    return activeVolumeMap.getVolumeProperties(tierRelationship.getBackendEcVolumeId());

  }
  public String getEcLabelName() {
    CLDBProto.VolumeProperties backendVolProps = getBackEndVolProps();
    if (backendVolProps == null) {
      return "";
    }
    return storageLabelMgr.getLabelName(backendVolProps, CLDBProto.ContainerType.DataContainer);
  }

  public String getEcTopology() {
    CLDBProto.VolumeProperties backendVolProps = getBackEndVolProps();
    if (backendVolProps == null) {
      return "";
    }
    return backendVolProps.getTopology().getTopologyRestricted();
  }

  public String getTopology() {
    return volumeProperties.getTopology().getTopologyRestricted();
  }

  /**
   * -1 when the volume has no accessible entity or that entity has no object store account id.
   */
  public int getObjectStoreAccountId() {
    if (volumeProperties.hasVolumeAe() && volumeProperties.getVolumeAe().hasObjectStoreAccountId()) {
      return volumeProperties.getVolumeAe().getObjectStoreAccountId();
    }
    return -1;
  }

  public long getGatewayId() {
    volumeLock.lock();
    try {
      return gatewayId;
    } finally {
      volumeLock.unlock();
    }
  }

  /**
   * Builds all four gateway fields under one lock hold so the snapshot is consistent.
   */
  public CLDBProto.VolumeTierGatewayState getGatewayState() {
    volumeLock.lock();
    try {
      return CLDBProto.VolumeTierGatewayState.newBuilder()
           .setGatewayId(gatewayId)
           .setAssignState(gwAssignState)
           .setProposedGwId(proposedGwId)
           .setAssignmentEpoch(assignmentEpoch)
           .build();
    } finally {
      volumeLock.unlock();
    }

  }
  public int clearGatewayState() {
    int status = 1;
    volumeLock.lock();
    try {
      gatewayId = TierGateway.INVALID_TIER_GATEWAY_ID;
      proposedGwId = TierGateway.INVALID_TIER_GATEWAY_ID;
      gwAssignState = CLDBProto.TierGatewayAssignState.NONE;
      CLDBProto.VolumeProperties volProperties = getVolumeProperties();
      volProperties = CLDBProto.VolumeProperties.newBuilder(volProperties).clearGatewayId().build();
      // The in-memory properties are replaced even when the store update fails. The returned
      // status is the only sign of that failure.
      status = tableStore.updateVolumeProperties(optimizeVolPropsForTable(volProperties));
      if (status != 0) {
        LOG.error("Error occurred while updating KV store for clear gw state for volume .{}", getVolumeId());
      }
      volumeProperties = volProperties;
    } finally {
      volumeLock.unlock();
    }
    return status;
  }
  /**
   * Returns 0 while tier offload is disabled. The first call after this object is created, or any
   * call once sequenceNo reaches 0xFFFF_FFFF, takes the persisted rebootSeqNo, adds one, stores it
   * back and restarts sequenceNo at 0. Ids from earlier runs therefore fall under a lower reboot
   * sequence. The status of the store update is not checked.
   */
  public long getCycleId() {
    volumeLock.lock();
    long cycid = 0;
    try {
      if (!isTierOffloadEnable) {
        return cycid; 
      }

      if (rebootSeqNoUpdated && sequenceNo < 0xFFFF_FFFFL) {
          return (GenerateCycleId());
      }

      rebootSeqNo = volumeProperties.getRebootSeqNo();
      rebootSeqNo = rebootSeqNo + 1;
      sequenceNo = 0;
      volumeProperties = CLDBProto.VolumeProperties.newBuilder(volumeProperties).setRebootSeqNo(rebootSeqNo).build();
      tableStore.updateVolumeProperties(optimizeVolPropsForTable(volumeProperties));

      rebootSeqNoUpdated = true;
      return (GenerateCycleId());
    } finally {
      volumeLock.unlock();
    }
  }

  /**
   * Old path names are removed before the new ones are added. Then the renamed properties are
   * persisted, the alarm entity is renamed, and the in-memory copy is replaced last.
   */
  void volumeRename(CLDBProto.VolumeProperties oldVolProps, CLDBProto.VolumeProperties newVolProps) {
    volumeLock.lock();
    try {
      newVolProps = fixNumSnapshotsInVolumeProperties(newVolProps);
      activeVolumeMap.updatePathNameMaps(oldVolProps, false);
      activeVolumeMap.updatePathNameMaps(newVolProps, true);

      this.tableStore.updateVolumeProperties(optimizeVolPropsForTable(newVolProps));
      alarms.setAlarmEntity(newVolProps.getVolumeName());
      volumeProperties = newVolProps;
    } finally {
      volumeLock.unlock();
    }
  }

  public void setOwned(long val) {
    atomicOpLock.lock();
    try {
      owned = val;
    } finally {
      atomicOpLock.unlock();
    }
  }
  
  public void setTotalData(long val) {
    atomicOpLock.lock();
    try {
      totalData = val;
    } finally {
      atomicOpLock.unlock();
    }
  }

  public void setPurged(long val) {
    atomicOpLock.lock();
    try {
      purged = val;
    } finally {
      atomicOpLock.unlock();
    }
  }

  public void setOffloaded(long val) {
    atomicOpLock.lock();
    try {
      offloaded = val;
    } finally {
      atomicOpLock.unlock();
    }
  }

  public void setShared(long val) {
    atomicOpLock.lock();
    try {
      shared = val;
    } finally {
      atomicOpLock.unlock();
    }
  }
  
  public void setLogicalUsed(long val) {
    atomicOpLock.lock();
    try {
      logicalUsed = val;
    } finally {
      atomicOpLock.unlock();
    }
  }

  /**
   * Every container type other than metadata is counted as non-meta.
   */
  public void setNumContainers(CLDBProto.ContainerType cType, int val) {
    atomicOpLock.lock();
    try {
      if (cType == CLDBProto.ContainerType.MetaDataContainer) {
        numMetaContainers = val;
      } else {
        numNonMetaContainers = val;
      }
    } finally {
      atomicOpLock.unlock();
    }
  }

  public void setCldbVolSnapshotsOwnedSize(long val) {
    atomicOpLock.lock();
    cldbVolSnapshotsOwnedSize = val;
    atomicOpLock.unlock();
  }

  public boolean getQuotaEmptyMessageSent() {
    return quotaEmptyMessageSent;
  }

  public void setQuotaEmptyMessageSent(boolean val) {
    atomicOpLock.lock();
    try {
      quotaEmptyMessageSent = val;
    } finally {
      atomicOpLock.unlock();
    }
  }

  public boolean getQuotaFullMessageSent() {
    return quotaFullMessageSent;
  }

  public void setQuotaFullMessageSent(boolean val) {
    atomicOpLock.lock();
    try {
      quotaFullMessageSent = val;
    } finally {
      atomicOpLock.unlock();
    }
  }

  /**
   * Returns the owned size before the delta is added; updateContainerSize uses it to compute the
   * actual change.
   */
  private long getAndAddOwnedSize(long delta) {
    atomicOpLock.lock();
    long prevSize = owned;
    owned = owned + delta;
    atomicOpLock.unlock();
    return prevSize;
  }
  
  private long addTotalDataAndGet(long delta) {
    atomicOpLock.lock();
    try {
      totalData = totalData + delta;
    } finally {
      atomicOpLock.unlock();
    }
    return totalData;
  }

  private long addPurgedAndGet(long delta) {
    atomicOpLock.lock();
    try {
      purged = purged + delta;
    } finally {
      atomicOpLock.unlock();
    }
    return purged;
  }

  private long addOffloadedAndGet(long delta) {
    atomicOpLock.lock();
    try {
      offloaded = offloaded + delta;
    } finally {
      atomicOpLock.unlock();
    }
    return offloaded;
  }


  private long getAndAddSharedSize(long delta) {
    atomicOpLock.lock();
    long prevSize = shared;
    shared = shared + delta;
    atomicOpLock.unlock();
    return prevSize;
  }

  private long getAndAddLogicalSize(long delta) {
    atomicOpLock.lock();
    long prevSize = logicalUsed;
    logicalUsed = logicalUsed + delta;
    atomicOpLock.unlock();
    return prevSize;
  }

  private int getNumFile() {
    return numFile;
  }
  /**
   * The count setters return the previous value.
   */
  private int setNumFile(int val) {
    atomicOpLock.lock();
    int prevCount = numFile;
    numFile = val;
    atomicOpLock.unlock();
    return prevCount;
  }

  private int getNumDir() {
    return numDir;
  }
  private int setNumDir(int val) {
    atomicOpLock.lock();
    int prevCount = numDir;
    numDir = val;
    atomicOpLock.unlock();
    return prevCount;
  }

  private int getNumFidMap() {
    return numFidMap;
  }
  private int setNumFidMap(int val) {
    atomicOpLock.lock();
    int prevCount = numFidMap;
    numFidMap = val;
    atomicOpLock.unlock();
    return prevCount;
  }
  private int getNumTable() {
    return numTable;
  }
  private int setNumTable(int val) {
    atomicOpLock.lock();
    int prevCount = numTable;
    numTable = val;
    atomicOpLock.unlock();
    return prevCount;
  }

  int getNumS3Buckets() {
    return numS3Bucket;
  }
  private int setNumS3Buckets(int val) {
    atomicOpLock.lock();
    int prevCount = numS3Bucket;
    numS3Bucket = val;
    atomicOpLock.unlock();
    return prevCount;
  }


  boolean getVolDeleteMarker() {
    return volumeProperties.getPrepareForDelete();
  }

  void updateContainerSize(ContainerSizeInfoBuilder newSzB,
                           String spId, long fsid, long mtime) {

    int containerId = newSzB.getCid();
    long prevOwnedSize;
    long prevSharedSize;
    Long volOwnedSizeDiff;
    Long volSharedSizeDiff;


    volumeLock.lock();
    try {
      int containerActualSize = Util.getContainerActualSize(newSzB.getContainerOwnedSizeMB(),
                                                            newSzB.getContainerSharedSizeMB(),
                                                            newSzB.getContainerChainSizeMB());

      // firstAdd is false because this is a size refresh for a container that may already be
      // cached. Namespace and unknown containers have no assigner and are ignored.
      addContainerToAssignCache(containerId, containerActualSize, fsid, spId, false);


      CLDBProto.ContainerSizeInfo csInfo = ActiveContainersMap.getInstance().containerSizeInfoLookup(containerId);

      // A container with no stored size info returns here before any counter moves.
      // containerSizeUpdate below is also skipped, so no baseline gets recorded for it.
      if (csInfo == null) {
        return;
      }


      // Each counter moves by the difference between the reported size and the size last stored
      // for this container. For example, owned going from 100 MB to 150 MB adds 50 to owned.
      prevOwnedSize = getAndAddOwnedSize(newSzB.getContainerOwnedSizeMB() - csInfo.getOwnedSizeMB());

      prevSharedSize = getAndAddSharedSize(newSzB.getContainerSharedSizeMB() - csInfo.getSharedSizeMB());

      getAndAddLogicalSize(newSzB.getContainerLogicalSizeMB() - csInfo.getLogicalSizeMB());

      volOwnedSizeDiff = Long.valueOf(getOwned() - prevOwnedSize);
      volSharedSizeDiff = Long.valueOf(getShared() - prevSharedSize);

      addTotalDataAndGet(newSzB.getChainDataSizeMB() - csInfo.getChainDataSizeMB());


      addOffloadedAndGet(newSzB.getChainOffloadedSizeMB() - csInfo.getChainOffloadedSizeMB());

      addPurgedAndGet(newSzB.getChainPurgedSizeMB() - csInfo.getChainPurgedSizeMB());



      updateS3VolumeStats(newSzB);

      // The accessible entity is charged with the combined owned and shared change of this volume,
      // not the logical or chain sizes.
      getAeInfoInMemory().addAndGet(volOwnedSizeDiff + volSharedSizeDiff);
    } finally {
      volumeLock.unlock();
    }

    // The baseline is replaced only after all deltas are applied. Each later report is then diffed
    // against this one, so a size is never counted twice.
    ActiveContainersMap.getInstance().containerSizeUpdate(newSzB, mtime);

    updateMaxSizeSeenSoFar(getUsed());
  }

  private void updateS3VolumeStats(ContainerSizeInfoBuilder newSzB) {
    int containerId = newSzB.getCid();
    // Only the name container reports file, directory, fid map, table and bucket counts, and only
    // volumes with tracked stats keep them.
    if (!isVolumeStatsTracked() || containerId != getNameContainerId()) {
      return;
    }

    setNumFile(newSzB.getNumFile());
    setNumDir(newSzB.getNumDir());
    setNumFidMap(newSzB.getNumFidMap());
    setNumTable(newSzB.getNumTable());
    setNumS3Buckets(newSzB.getNumS3Bucket());

    // The S3 bucket cache is fed only for object store entities, and never for the account root
    // volume.
    if (aeMap.isObjectStoreAe(this.getAeKey()) && !isS3AccountRootVolume()) {
      s3VolumeCache.updateBucketCount(getVolumeId(), this.getAeKey(), newSzB.getNumS3Bucket());
    }
  }

  /**
   * Removes the volume's whole current used size from its accessible entity, then re-checks that
   * entity's quota.
   */
  void decrementVolumeSizeFromAE() {
    volumeLock.lock();
    try {
      AeMap.AeInfoInMemory aeInfo = getAeInfoInMemory();
      aeInfo.addAndGet(-getUsed());
      aeMap.checkAEQuota(aeInfo);
    } finally {
      volumeLock.unlock();
    }
  }

  public int getUsableContainersCount(CLDBProto.ContainerType cntrType) {
    ContainerAssignInterface cntrAssigner = getContainerAssigner(cntrType);
    if (cntrAssigner == null) {
      return 0;
    }
    return cntrAssigner.getUsableContainersCount();
  }

  List<CLDBProto.ContainerInfo> selectContainers(CLDBProto.ContainerType cntrType,
                                                 CLDBRpcCommonUtils.IpAddr nodeIp,
                                                 long fsid,
                                                 int numContainers,
                                                 List<Long> excludeFsids) {
    ContainerAssignInterface cntrAssigner = getContainerAssigner(cntrType);
    if (cntrAssigner == null) {
      return Collections.emptyList();
    }
    return cntrAssigner.selectContainers(nodeIp, fsid, numContainers, excludeFsids);
  }

  int assignCacheRefillNeeded(CLDBProto.ContainerType cntrType,
                              CLDBRpcCommonUtils.IpAddr nodeIp,
                              long fsId) {
    ContainerAssignInterface cntrAssigner = getContainerAssigner(cntrType);
    if (cntrAssigner == null) {
      return 0;
    }
    return cntrAssigner.assignCacheRefillNeeded(nodeIp, fsId);
  }

  boolean addContainerToAssignCache(int containerId, int containerSize, long fsId, String spId) {
    return addContainerToAssignCache(containerId, containerSize, fsId, spId, true);
  }

  boolean addContainerToAssignCache(int containerId, int containerSize, long fsId, String spId, boolean firstAdd) {
    ContainerAssignInterface cntrAssigner = getContainerAssigner(containerId);
    if (cntrAssigner == null) {
      return false;
    }
    return cntrAssigner.addContainerToAssignCache(containerId, containerSize, fsId, spId, firstAdd);
  }

  void removeContainerFromAssignCache(int containerId, long fsId, String spId) {
    removeContainerFromAssignCache(containerId, fsId, spId, false);
  }
  /**
   * Returns -1 when the container has no assigner.
   */
  public int removeContainerFromAssignCache(int containerId, long fsId, String spId, boolean onlyIfInactive) {
    ContainerAssignInterface cntrAssigner = getContainerAssigner(containerId);
    if (cntrAssigner == null) {
      return -1;
    }
    return cntrAssigner.removeContainerFromAssignCache(containerId, fsId, spId, onlyIfInactive);
  }
  public boolean isContainerInAssignCache(int containerId, long fsid) {
    ContainerAssignInterface cntrAssigner = getContainerAssigner(containerId);
    if (cntrAssigner == null) {
      return false;
    }
    return cntrAssigner.isContainerInAssignCache(containerId, fsid);
  }

  public void addAssignVoucherForContainer(int containerId, int assignSizeMB) {
    ContainerAssignInterface cntrAssigner = getContainerAssigner(containerId);
    if (cntrAssigner == null) {
      return;
    }
    cntrAssigner.addAssignVoucherForContainer(containerId, assignSizeMB);
  }

  /**
   * Requires both the data and the metadata assigner to be set.
   */
  void purgeAssignVouchers() {
    ContainerAssignInterface cntrAssigner = getContainerAssigner(CLDBProto.ContainerType.DataContainer);
    cntrAssigner.purgeAssignVouchers();
    cntrAssigner = getContainerAssigner(CLDBProto.ContainerType.MetaDataContainer);
    cntrAssigner.purgeAssignVouchers();
  }

  public List<CLDBProto.ActiveAssignVoucher> getAssignVouchers() {
    ContainerAssignInterface cntrAssigner = getContainerAssigner(CLDBProto.ContainerType.DataContainer);
    List<CLDBProto.ActiveAssignVoucher> assignVoucherList = cntrAssigner.getAssignVouchers();
    cntrAssigner = getContainerAssigner(CLDBProto.ContainerType.MetaDataContainer);
    // A null data list means the metadata list is returned alone. Otherwise the metadata vouchers
    // are appended to the data list in place, so that list must be mutable.
    if (assignVoucherList == null) {
      return cntrAssigner.getAssignVouchers();
    }

    assignVoucherList.addAll(cntrAssigner.getAssignVouchers());
    return assignVoucherList;
  }

  /**
   * A container id missing from the active map also yields no assigner.
   */
  private ContainerAssignInterface getContainerAssigner(int containerId) {
    CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
    return (cInfo == null) ? null : getContainerAssigner(cInfo.getContainerType());
  }

  /**
   * Namespace containers have no assigner. Callers then fall back to 0, an empty list, false or
   * -1.
   */
  private ContainerAssignInterface getContainerAssigner(CLDBProto.ContainerType cntrType) {
    switch (cntrType) {
      case NameSpaceContainer:
        return null;
      case DataContainer:
        return dataCntrAssigner;
      case MetaDataContainer:
        return metaCntrAssigner;
      default:
        return null;
    }
  }

  void updateMaxSizeSeenSoFar(long newVolumeSize) {
    // Fast path read without the lock: the method returns when the recorded maximum is already at
    // least the new size.
    if (volumeProperties.hasMaxSizeSeenSoFar() && volumeProperties.getMaxSizeSeenSoFar() >= newVolumeSize)
      return;
    volumeLock.lock();
    try {
      // When no maximum has been recorded yet, the value is seeded from getInitMaxSizeSeenSoFar
      // rather than from the size passed in.
      newVolumeSize = (volumeProperties.hasMaxSizeSeenSoFar()) ? newVolumeSize : getInitMaxSizeSeenSoFar(volumeProperties);
      LOG.debug("Updating maxSizeSeenSoFar value as {} for volume {}", newVolumeSize, volumeProperties.getVolumeName());
      volumeProperties = CLDBProto.VolumeProperties.newBuilder(volumeProperties).setMaxSizeSeenSoFar(newVolumeSize).build();
      ActiveContainersMap.getInstance().volumeMaxSizeUpdate(volumeProperties.getVolumeId());
    } finally {
      volumeLock.unlock();
    }

  }
}
