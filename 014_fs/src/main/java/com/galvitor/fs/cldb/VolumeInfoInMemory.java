package com.galvitor.fs.cldb;
import com.galvitor.baseutils.tedutils.TedProcIdRetMap;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.ec.ContainerGroupCache;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.LabelStats;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.proto.Security;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeInfoInMemory implements Filterable {

  private final static Logger LOG = LogManager.getLogger(VolumeInfoInMemory.class);

  private final static ActiveContainersMap containersMap = ActiveContainersMap.getInstance();
  private final static StorageLabelManager storageLabelMgr = StorageLabelManager.getInstance();
  private final static VolumeManager volumeManager = VolumeManager.getInstance();

  private static final long INT_MAX = 4294967295L; /* 2^32-1 */
  private Lock volumeLock;
  private Lock snapshotsLock;
  private Lock atomicOpLock;

  private long aTime; // last modification time of container or last access happened
  private boolean isTierOffloadEnable;
  private boolean rebootSeqNoUpdated;
  private long rebootSeqNo; // Seq No. until which reboot happened, set at CLDB start stable
  private long sequenceNo; // last operation Seq No. for debugging
  private long gatewayId;
  private CLDBProto.TierGatewayAssignState gwAssignState;
  private long proposedGwId;
  private boolean revokeExplicit; // true: revoke during gw rebalance, retain vol owner gw for 1 min if revoke
  private boolean deleteCacheVolFromGw;
  private long assignmentEpoch;
  private long lastGwDeadTime; // last timestamp when volume owning GW was reported as dead or expired
  private long lastGwId;
  private boolean isStaleAssignment;
  private CLDBProto.VolumeTierStats volTierStats;
  private long owned;
  private long shared;
  private long logicalUsed;
  private long totalData;
  private long offloaded;
  private long purged;
/* Not stored persistently, obtained from container on reload */
  private int numFile;
  private int numDir;
  private int numFidMap;
  private int numTable;
  private int numS3Bucket;
  private int numNonMetaContainers;
  private int numMetaContainers;

  private long cldbVolSnapshotsOwnedSize; // total estimated snapshot size owned by this volume

  /*
   * Map used to list the count of number of reservations made, for creation
   * of a container of said type within this volume. Decremented after assigning
   * containers to servers.
   */
  private Map<CLDBProto.ContainerType, Integer> numReservedForCreate;

  /*
   * Flag to help avoid sending quota full/empty severity messages once per volume
   */
  private boolean quotaFullMessageSent;
  private boolean quotaEmptyMessageSent;

  // number of threads trying to create containers in this volume
  private int numCntrCreateThreads;

  private int aeId;

  private int[] tedEvents;
  private TedProcIdRetMap procIdToTedRetVal;

  /* volume alarms */
  private VolumeAlarms alarms;
  private final HashSet<String> lastFullLabels;
  private final HashSet<String> lastAlmostFullLabels;
  private int lastLowestReplForUnderReplicatedAlarms;

  /* flag to mark that this volume is being removed */
  private boolean markedForRemoval;

  /*
 * whenever an entity goes out of the cluster toplogy it is maintained in a cache and any activity against
 * that entity is prevented. also, it is flagged as partlyOutOfTopology. it is checked whether partlyOutOfTopology
 * flag is set if set then it is checked whether there is any activity going on against it.
 * if there is no activity going on against it and the entity is part of the toplogy(the entitys location returns a
 * correct server) then those bits are unset.
 * if there is activity going on and/or the entity is still part of cluster entity partlyOutOfTopology will never be unset.
  */
  private boolean partlyOutOfTopology;
  private boolean namespaceReplicationEnabled;

  private CLDBProto.VolumeProperties volumeProperties;
  private CLDBProto.TierTask tierTask; // tierTask in progress
  private Object volPropsCmd;
  private Object tierVolPropsCmd;

  /* only used in migrate file filter */
  private Map<Integer, Integer> ssRemovalInProgress;

  private Hashtable<Integer, CLDBProto.SnapshotInfo> snapshotInfos;
  HashSet<Integer> mountedVolumes;

  private int[] replicationList;

  // Map Used to store VolumeName/VolumeNote and ScheduleName/ScheduleNote for this volume
  private Map<String, CLDBProto.Note> volumeNotesMap;


  private final CLDBConfiguration conf;

  private final Table tableStore;
  private final ActiveVolumeMap activeVolumeMap;
  private final AeMap aeMap;
  private final TierGatewayHandler tierGatewayHandler;
  private int numScans;
  private int scanErr;
  private long scanErrTime;
  private String scanErrMsg;
  private boolean hasScanErr;
  private ContainerGroupCache cgCache;
  private Object revokeReqLock;
  private CLDBProto.TierGatewayRevokeTaskStates revokeState;
  private boolean revokeInProgress;
  private int expiredSnapCounter;

  /**
   * Tiering suspend state kept only in memory. It is rebuilt from VolumeProperties each time this
   * object is constructed.
   */
  private class VolumeTieringInfo {
    private CLDBProto.RevokeSmOwner revokeSmOwner = CLDBProto.RevokeSmOwner.NoOwner;
    // if job if suspended, keep track of job cookies for extend/release
    public CLDBProto.SuspendVolTieringTaskStates suspendVolAssignTaskState;
    /**
     * A value of -1 means no suspend cookie is held.
     */
    public long suspendTieringCookie = -1;

    /**
     * Tiering starts as Suspended only when tieringSuspendedBy is set to an owner other than
     * NoOwner. A missing field or NoOwner both give Released.
     */
    VolumeTieringInfo(CLDBProto.VolumeProperties vp) {
      if (vp.hasTieringSuspendedBy() &&
              vp.getTieringSuspendedBy() != CLDBProto.RevokeSmOwner.NoOwner) {
        suspendVolAssignTaskState = CLDBProto.SuspendVolTieringTaskStates.Suspended;
      } else {
        suspendVolAssignTaskState = CLDBProto.SuspendVolTieringTaskStates.Released;
      }
    }
  }

  private VolumeTieringInfo volTieringInfo;
  private boolean compactionAbortedForFlush;
  private SnapshotRestoreVolumeTask snapRestoreVolumeTask;
  private byte[] serializedFileFilterProp;
  private ContainerAssignInterface dataCntrAssigner;
  private ContainerAssignInterface metaCntrAssigner;
  private Security.Key encryptionKey;
  private S3VolumeCache s3VolumeCache;
  private CLDBProto.VolumeTierOp pendingScheduledOpType;

  VolumeInfoInMemory(CLDBProto.VolumeProperties volProperties,
                     List<CLDBProto.SnapshotInfo> snapshotInfos,
                     boolean newVolume) {
    // Only the aeId lookup, its warning and the parent child-count registration use this corrected
    // copy. The properties kept in this.volumeProperties come from the original volProperties
    // after it passes through the update chain below.
    CLDBProto.VolumeProperties fixedVolProperties =
            fixNumSnapshotsInVolumeProperties(volProperties, snapshotInfos);

    this.conf = CLDBConfigurationHolder.getInstance();
    this.tableStore = Table.getInstance();
    this.activeVolumeMap = ActiveVolumeMap.getInstance();
    this.aeMap = CLDBServerHolder.getInstance().getAeMap();
    this.tierGatewayHandler = TierGatewayHandler.getInstance();
    this.snapRestoreVolumeTask = null;
    this.rebootSeqNoUpdated = false;
    this.isTierOffloadEnable = false;
    this.gwAssignState = CLDBProto.TierGatewayAssignState.NONE;

    this.volTierStats = null;
    this.rebootSeqNo = 0;
    this.sequenceNo = 0;
    this.owned = this.totalData = this.offloaded = this.purged = 0;
    this.shared = 0;
    this.logicalUsed = 0;
    this.numFile = 0;
    this.numDir = 0;
    this.numFidMap = 0;
    this.numTable = 0;
    this.numS3Bucket = 0;
    this.numNonMetaContainers = 0;
    this.numMetaContainers = 0;
    this.numReservedForCreate = new EnumMap<CLDBProto.ContainerType, Integer>(CLDBProto.ContainerType.class);
    this.atomicOpLock = new ReentrantLock();
    this.volumeLock = new ReentrantLock();
    this.snapshotsLock = new ReentrantLock();

    new Hashtable<Integer, Boolean>();
    // Enabled is decided by whether the namespace replica count is present, not by its value.
    this.namespaceReplicationEnabled = volProperties.hasNumNamespaceReplicas();
    this.aeId = 0;

    // The volume is still built when the AE key is not in the map. In that case it is attributed
    // to the cluster owner uid, and only a warning is logged.
    Integer id = this.aeMap.getAeIdFromAeKey(fixedVolProperties.getVolumeAe());

    if (id != null) {
      this.aeId = id.intValue();
    } else {
      int defOwnerId = Cluster.getInstance().getOwnerUid();
      LOG.warn("Could not fetch aeId for Volumename {}, Volume id {}. " +
                      "Setting aeId to {}", fixedVolProperties.getVolumeName(),
              fixedVolProperties.getVolumeId(), defOwnerId);
      this.aeId = defOwnerId;
    }

    this.snapshotInfos = new Hashtable<Integer, CLDBProto.SnapshotInfo>();
    for (CLDBProto.SnapshotInfo sInfo : snapshotInfos) {
      this.snapshotInfos.put(sInfo.getSnapshotId(), sInfo);
    }

    this.alarms = new VolumeAlarms(volProperties.getVolumeId(),
            volProperties.getVolumeName(),
            this.tableStore, newVolume);
    // Starts at -1, below any replication count, before any under-replication alarm is raised.
    lastLowestReplForUnderReplicatedAlarms = -1;

    this.lastFullLabels = new HashSet<String>();
    this.lastAlmostFullLabels = new HashSet<String>();

    replicationList = new int[1 + 10];

    this.mountedVolumes = new HashSet<Integer>();

    // The aeMap, path-name, mirror and parent-child registrations are all skipped for a volume
    // whose delete is in progress.
    if (volProperties.getDeleteInProg() == false) {
      AeMap.AeInfoInMemory aeInfo = getAeInfoInMemory();
      aeInfo.addVolumeId(volProperties.getVolumeId());
      this.activeVolumeMap.updatePathNameMaps(volProperties, true);
    }
    this.quotaFullMessageSent = false;
    this.quotaEmptyMessageSent = false;
    this.ssRemovalInProgress = null;

    if (volProperties.hasMirrorInfo() && (volProperties.getDeleteInProg() == false)) {
      this.activeVolumeMap.updateMirrorVolumesMap(volProperties.getMirrorInfo().getDataGeneratorSrcVolumeName(),
              volProperties.getMirrorInfo().getSrcClusterName(),
              volProperties.getVolumeId(), true);
    }

    // register children in parent volumes.
    if (volProperties.getMounted() && volProperties.hasParentVolumeId() && (volProperties.getDeleteInProg() == false)) {
      activeVolumeMap.incrNumChildrenVolumesRef(volProperties.getParentVolumeId(), fixedVolProperties.getVolumeId());
    }

    this.partlyOutOfTopology = false;
    this.numCntrCreateThreads = 0;
    this.markedForRemoval = false;
    this.volPropsCmd = null;
    this.tierVolPropsCmd = null;
    // Each update takes the previous step's result, so the stored properties carry all four
    // adjustments. Only the final value is kept.
    volProperties = updateVolumeType(volProperties);
    volProperties = updateOldVolumeSchedules(volProperties);
    volProperties = updateAuditVolumeQuota(volProperties);
    volProperties = restoreNamespaceReplication(volProperties);
    this.volumeProperties = volProperties;
    if (volProperties.hasIsTierOffloadEnable()) {
      this.isTierOffloadEnable = volProperties.getIsTierOffloadEnable();
    }
    // Stays INVALID_TIER_GATEWAY_ID when the properties carry no gateway id.
    this.gatewayId = TierGateway.INVALID_TIER_GATEWAY_ID;
    if (volProperties.hasGatewayId()) {
      this.gatewayId = volProperties.getGatewayId();
    }
    // A gateway id read from persisted properties does not count as settled. The state starts in
    // ASSIGNING, with that same id as the proposed gateway. Without a stored id, both ids are
    // INVALID and the state is NONE.
    if (this.gatewayId != TierGateway.INVALID_TIER_GATEWAY_ID) {
      this.proposedGwId = volProperties.getGatewayId();
      this.gwAssignState = CLDBProto.TierGatewayAssignState.ASSIGNING;
      LOG.debug("Got gateway id : {} proposedGwId: {}, for vol : {} gwAssignState: {}",
              this.gatewayId, this.proposedGwId, volProperties.getVolumeId(), this.gwAssignState);
    } else {
      this.proposedGwId = TierGateway.INVALID_TIER_GATEWAY_ID;
      this.gwAssignState = CLDBProto.TierGatewayAssignState.NONE;
    }
    this.assignmentEpoch = 0;
    this.lastGwDeadTime = 0;
    // Starts at -1 until a previous owning gateway is recorded.
    this.lastGwId = -1;
    this.isStaleAssignment = false;
    volumeNotesMap = null;
    this.revokeExplicit = false;
    this.deleteCacheVolFromGw = false;

    tedEvents = new int[4];
    procIdToTedRetVal = new TedProcIdRetMap();
    revokeState = CLDBProto.TierGatewayRevokeTaskStates.RevokeTaskCompleted;
    revokeReqLock = new Object();
    revokeInProgress = false;
    // This must stay after volumeProperties is assigned, because VolumeTieringInfo reads it. Any
    // earlier in the constructor the field is still null.
    this.volTieringInfo = new VolumeTieringInfo(volumeProperties);
    compactionAbortedForFlush = false;
    this.expiredSnapCounter = 0;
    // Each constructed volume is counted once against its data-container label and once against
    // its namespace-container label.
    LabelStats.getInstance().addVolumeToLabel(storageLabelMgr.getLabelId(volProperties, CLDBProto.ContainerType.DataContainer));
    LabelStats.getInstance().addNameContainerToLabel(storageLabelMgr.getLabelId(volProperties, CLDBProto.ContainerType.NameSpaceContainer));
    this.encryptionKey = null;
    numScans = 0;
    scanErr = 0;
    scanErrTime = 0;
    scanErrMsg = "None";
    hasScanErr = false;
    tierTask = null;
    s3VolumeCache = S3VolumeCache.getInstance();

    pendingScheduledOpType = CLDBProto.VolumeTierOp.TIEROP_NONE;
  }


  /**
   * This must be called after construction. Until then both container assigners are null.
   */
  void init() {
    dataCntrAssigner = new ContainerAssign(this, CLDBProto.ContainerType.DataContainer);
    metaCntrAssigner = new ContainerAssign(this, CLDBProto.ContainerType.MetaDataContainer);
  }

  /**
   * All five fields are written under the same monitor that getScanErrInfo reads with, so a reader
   * never sees a mixed report. Logging happens outside the lock.
   */
  public void setScanErrInfo(int nScans, int err, long errTime, String errMsg) {
    synchronized (this) {
      numScans = nScans;
      scanErr = err;
      scanErrTime = errTime;
      scanErrMsg = errMsg;
      hasScanErr = true;
    }
    LOG.debug("Got scan err report, volId: {}, err: {}, nscans: {}, str: {}",
            getVolumeId(), err, nScans, errMsg);
  }

  /**
   * Only the flag is cleared. The old values stay in place but are no longer returned.
   */
  public void clearScanErr() {
    synchronized (this) {
      hasScanErr = false;
    }
  }

  /**
   * Returns null when no error is recorded or after clearScanErr. The builder runs under the lock,
   * so all four fields come from the same report.
   */
  public CLDBProto.ScanErrInfo getScanErrInfo() {
    CLDBProto.ScanErrInfo info = null;
    synchronized (this) {
      if (hasScanErr) {
        info = CLDBProto.ScanErrInfo.newBuilder()
                .setNumScans(numScans)
                .setScanErr(scanErr)
                .setScanErrTime(scanErrTime)
                .setScanErrMsg(scanErrMsg).build();
      }
    }
    return info;
  }

  public void setCompactionAbortedForFlush(boolean b) {
    this.compactionAbortedForFlush = b;
  }

  public boolean compactionAbortedForFlush() {
    return this.compactionAbortedForFlush;
  }

  // Keeps track of the number of expired snaphsot related ops that have not been completed yet.
  public void setExpiredSnapCounter(int val) {
    this.expiredSnapCounter = val;
  }

  public int getExpiredSnapCounter() {
    return this.expiredSnapCounter;
  }

  /**
   * Only the first filter id is used. A volume with no filter ids returns 0.
   */
  public int getFileFilterId() {
    if (this.volumeProperties.getFileFilterIdsCount() > 0) {
      return this.volumeProperties.getFileFilterIds(0);
    }
    return 0;
  }

  public byte[] getSerializedFileFilterProp() {
    return this.serializedFileFilterProp;
  }

  /**
   * Parity and data column counts are always overwritten. A local parity count of 0 leaves any
   * earlier value untouched rather than setting it to 0.
   */
  public void updateEcScheme(int numECParityColumns, int numECLocalParityColumns, int numECDataColumns) {
    CLDBProto.VolumeProperties.Builder vpb =
            CLDBProto.VolumeProperties.newBuilder(this.volumeProperties).setNumECParityColumns(numECParityColumns)
                    .setNumECDataColumns(numECDataColumns);
    if (numECLocalParityColumns != 0) {
      vpb.setNumECLocalParityColumns(numECLocalParityColumns);
    }
    this.volumeProperties = vpb.build();
    LOG.info("Updated ec schema for volume: {}, numECParityColumns {}, numECLocalParityColumns {}, numECDataColumns {}",
            getVolumeId(), numECParityColumns, numECLocalParityColumns, numECDataColumns);
  }

  public void updateEcStripeDepthMB(int ecStripeDepthMB) {
    this.volumeProperties =
            CLDBProto.VolumeProperties.newBuilder(this.volumeProperties).setEcStripeDepthMB(ecStripeDepthMB).build();
    LOG.info("Updated ecStripeDepthMB for volume: {} ecStripeDepthMB: {}", getVolumeId(), ecStripeDepthMB);
  }

  // This returns the current pending op
  public CLDBProto.VolumeTierOp getPendingScheduledOp() {
    // Reads under the same monitor used by the set and clear methods.
    CLDBProto.VolumeTierOp op = CLDBProto.VolumeTierOp.TIEROP_NONE;
    synchronized (this) {
      op = pendingScheduledOpType;
    }
    return op;
  }

  // This is to set/lock the pending - scheduled op
  // There will be only one per volume
  // Returns current pending op if one exists
  public CLDBProto.VolumeTierOp setPendingScheduledOp(CLDBProto.VolumeTierOp newOp) {
    CLDBProto.VolumeTierOp op = CLDBProto.VolumeTierOp.TIEROP_NONE;
    synchronized (this) {
      if (pendingScheduledOpType == CLDBProto.VolumeTierOp.TIEROP_NONE) {
        pendingScheduledOpType = newOp;
        LOG.debug("set pending op, volId: {}, pending Op: {}", getVolumeId(), pendingScheduledOpType.toString());
      } else {
        LOG.debug("cannot set pending op, volId: {}, pending Op: {}, newOp: {}",
                getVolumeId(), pendingScheduledOpType.toString(), newOp.toString());
      }
      op = pendingScheduledOpType;
    }
    return op;
  }

  // This clears any pending tiering-op currently set
  public void clearPendingScheduledOp() {
    synchronized (this) {
      pendingScheduledOpType = CLDBProto.VolumeTierOp.TIEROP_NONE;
      LOG.debug("clear pending op, volId: {}", getVolumeId());
    }
  }

  // Reads tierTask and returns compaction in-progress status
  public boolean isCompactionRunning() {
    // A missing compaction task keeps the COMPACTION_END default, so it counts as not running.
    // END, FAIL and ABORT_END all count as terminal.
    boolean ctcTerminal = false;
    CLDBProto.CompactionTaskState cState = CLDBProto.CompactionTaskState.COMPACTION_END;
    synchronized (this) {
      CLDBProto.CompactionTask cTask = null;
      if (tierTask.hasCompactionTask() == true) {
        cTask = tierTask.getCompactionTask();
        cState = cTask.getState();
      }
      ctcTerminal = (cState == CLDBProto.CompactionTaskState.COMPACTION_END ||
              cState == CLDBProto.CompactionTaskState.COMPACTION_FAIL ||
              cState == CLDBProto.CompactionTaskState.COMPACTION_ABORT_END);
    }

    LOG.debug("isCompactionRunning, volId: {}, ctcRunning: {}, offState: {}, ctcState: {}",
            getVolumeId(), !ctcTerminal, cState.toString());

    return !ctcTerminal;
  }

  // Reads tierTask and returns offload in-progress status
  public boolean isOffloadRunning() {
    // Only an OFFLOAD op's state is read. A recall task, or no task at all, leaves the OFFLOAD_END
    // default, so it reports not running.
    boolean offloadTerminal = false;
    CLDBProto.OffloadTaskState oState = CLDBProto.OffloadTaskState.OFFLOAD_END;
    synchronized (this) {
      CLDBProto.OffloadTask oTask = null;
      if (tierTask.hasOffloadRecallTask() == true) {
        oTask = tierTask.getOffloadRecallTask();
        if (oTask.getOp() == CLDBProto.VolumeTierOp.OFFLOAD) {
          oState = oTask.getState();
        }
      }
      offloadTerminal = (oState == CLDBProto.OffloadTaskState.OFFLOAD_END ||
              oState == CLDBProto.OffloadTaskState.OFFLOAD_FAIL ||
              oState == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END);
    }

    LOG.debug("isOffloadRunning, volId: {}, offRunning: {}, offState: {}, ", getVolumeId(),
            !offloadTerminal, oState.toString());

    return !offloadTerminal;
  }

  /**
   * Terminal only when both the offload and compaction sides are terminal. Either side missing
   * counts as terminal for that side, with the same rules as isOffloadRunning and
   * isCompactionRunning.
   */
  public boolean isTierTaskTerminal() {
    boolean offloadTerminal = false;
    boolean ctcTerminal = false;
    CLDBProto.OffloadTaskState oState = CLDBProto.OffloadTaskState.OFFLOAD_END;
    CLDBProto.CompactionTaskState cState =
            CLDBProto.CompactionTaskState.COMPACTION_END;
    synchronized (this) {
      CLDBProto.OffloadTask oTask = null;
      if (tierTask.hasOffloadRecallTask() == true) {
        oTask = tierTask.getOffloadRecallTask();
        if (oTask.getOp() == CLDBProto.VolumeTierOp.OFFLOAD) {
          oState = oTask.getState();
        }
      }
      offloadTerminal = (oState == CLDBProto.OffloadTaskState.OFFLOAD_END ||
              oState == CLDBProto.OffloadTaskState.OFFLOAD_FAIL ||
              oState == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END);

      CLDBProto.CompactionTask cTask = null;
      if (tierTask.hasCompactionTask() == true) {
        cTask = tierTask.getCompactionTask();
        cState = cTask.getState();
      }

      ctcTerminal = (cState == CLDBProto.CompactionTaskState.COMPACTION_END ||
              cState == CLDBProto.CompactionTaskState.COMPACTION_FAIL ||
              cState == CLDBProto.CompactionTaskState.COMPACTION_ABORT_END);
    }

    LOG.debug("isTerminal, volId: {}, terminal: {}, offTerm: {}, ctcTerm: {}, offState: {}, ctcState: {}",
            getVolumeId(), (offloadTerminal && ctcTerminal), offloadTerminal, ctcTerminal, oState.toString(), cState.toString());

    return (offloadTerminal && ctcTerminal);
  }

  /**
   * Only two fields are copied from the frontend volume, and each only when the frontend has it
   * set. honorRackReliability is copied only when the frontend volume has an EC tier.
   */
  public void populateVolPropsToBackendVolumes(CLDBProto.VolumeProperties frontendVolProps) {
    CLDBProto.VolumeProperties.Builder volPropsB = CLDBProto.VolumeProperties.newBuilder(this.volumeProperties);
    boolean val;
    if (frontendVolProps.hasSkipWireSecurityForTierInternalOps() == true) {
      val = frontendVolProps.getSkipWireSecurityForTierInternalOps();
      volPropsB.setSkipWireSecurityForTierInternalOps(val);
      LOG.debug("populated skipWireSecurityForTierInternalOps for volume: {} from volume: {} val: {}",
              getVolumeId(), frontendVolProps.getVolumeId(), val);
    }

    if ((volumeManager.hasECTier(frontendVolProps) == true) &&
            (frontendVolProps.hasHonorRackReliability() == true)) {
      LOG.debug("pushing hrr from frontend: {} to backend: {}", frontendVolProps.getVolumeName(), volPropsB.getVolumeName());
      volPropsB.setHonorRackReliability(frontendVolProps.getHonorRackReliability());
    }

    this.volumeProperties = volPropsB.build();
  }

  public boolean isTierOffloadEnabled() {
    return this.isTierOffloadEnable;
  }

  public CLDBProto.AeKey getAeKey() {
    return volumeProperties.getVolumeAe();
  }

  public boolean isS3BucketCreationAllowed() {
    return this.volumeProperties.getAllowS3Bucket();
  }

  public boolean isS3AccountRootVolume() {
    return this.volumeProperties.getIsS3AccountsRoot();
  }

  public boolean isS3WormBucketAllowed() { return this.volumeProperties.getAllowS3WormBucket(); }

  public boolean isVolumeStatsTracked() {
    return this.volumeProperties.getIsStatsEnabled();
  }

  // ----------------------------------------------------------------------
  // Volume Monitoring
  // ----------------------------------------------------------------------
  private void logAvMsgDebug(final String s) {
    int volId = this.getVolumeId();
    LOG.debug("AVM: VOL: volId: {}, {}", volId, s);
  }

  private void logAvMsg(final String s) {
    int volId = this.getVolumeId();
    LOG.info("AVM: VOL: volId: {}, {}", volId, s);
  }

  /**
   * Slot values: 0 means disabled and 1 means enabled until changed. Any other value reports
   * enabled once and then resets the slot to 0, so the next call returns false. Ids whose slot
   * index is outside tedEvents always report disabled.
   */
  public boolean isTedEventEnabled(int id) {
    int volEventId = getVolEventId(id);
    if (volEventId >= tedEvents.length)
      return false;

    int val = tedEvents[volEventId];
    if (val == 0)
      return false;
    if (val == 1)
      return true;
    tedEvents[volEventId] = 0;
    return true;
  }

  /**
   * Ids whose slot index falls outside tedEvents are ignored silently. The proc/ret pair is
   * recorded only when both are non-null, and the slot is enabled either way.
   */
  public void enableTedEvent(int id, Integer proc, Integer ret) {
    int volEventId = getVolEventId(id);
    if (volEventId >= tedEvents.length)
      return;

    tedEvents[volEventId] = 1;
    LOG.info("Enabling ted event {}", id);
    if (proc != null && ret != null) {
      procIdToTedRetVal.addToTedRetValMap(proc, ret);
    }
  }

}
