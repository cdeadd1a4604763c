/*
 * Holds the in-memory state of one volume: its stored properties, snapshot list, size and
 * container counters, alarms, tier gateway assignment and tiering locks. The constructor
 * normalises the loaded properties and registers the volume with the AE, path, mirror, parent and
 * label maps; init() must then run before container assignment works. Size counters are guarded by
 * atomicOpLock, most property rewrites by volumeLock, the snapshot map by snapshotsLock, the
 * revoke lock state by revokeReqLock, and scan errors, the tier task and the pending op by the
 * object monitor. Properties are written through optimizeVolPropsForTable, which strips fields the
 * in-memory copy keeps. The same object answers CLI filter queries through getValueInData and
 * getValueInFilter and builds full or column-selected VolumeInfo replies.
 */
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
import com.galvitor.fs.cldb.filefilter.FileFilterManager;
import com.galvitor.fs.proto.Common;
import java.util.ArrayList;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import java.util.Collections;
import com.galvitor.fs.cldb.alarms.AlarmKey;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.security.UnixUserGroupHelper;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import com.galvitor.fs.cldb.ec.ContainerGroupDB;
import java.util.BitSet;
import com.galvitor.fs.cldb.tier.TierTaskStore;

public class VolumeInfoInMemory implements Filterable {

  private final static Logger LOG = LogManager.getLogger(VolumeInfoInMemory.class);

  /**
   * The three singletons are fetched once for the class: containersMap maps a container id to its
   * type when an assigner is chosen and gives root container sizes, storageLabelMgr turns
   * properties into label names and ids, and volumeManager answers tier and EC questions about a
   * set of properties.
   */
  private final static ActiveContainersMap containersMap = ActiveContainersMap.getInstance();
  private final static StorageLabelManager storageLabelMgr = StorageLabelManager.getInstance();
  private final static VolumeManager volumeManager = VolumeManager.getInstance();

  private static final long INT_MAX = 4294967295L; /* 2^32-1 */
  /**
   * Three per-volume ReentrantLocks split the state: volumeLock guards most rewrites of
   * volumeProperties and the gateway fields, snapshotsLock guards snapshotInfos, and atomicOpLock
   * guards the size and count counters. Reentrancy matters because addContainerSizeToVolume holds
   * atomicOpLock while updateS3VolumeStats takes it again through the private counter setters.
   */
  private Lock volumeLock;
  private Lock snapshotsLock;
  private Lock atomicOpLock;

  /**
   * Set only through updateAtime; reports include it as atime only when it is nonzero, so zero
   * means no time was recorded.
   */
  private long aTime; // last modification time of container or last access happened
  /**
   * Copied once from the loaded properties; while false, getCycleId returns 0 without touching
   * rebootSeqNo or sequenceNo.
   */
  private boolean isTierOffloadEnable;
  /**
   * False until the first getCycleId after load persists a bumped rebootSeqNo; from then on cycle
   * ids combine rebootSeqNo and sequenceNo through Util.makeLongFromInts, and sequenceNo rises by
   * one per id.
   */
  private boolean rebootSeqNoUpdated;
  private long rebootSeqNo; // Seq No. until which reboot happened, set at CLDB start stable
  private long sequenceNo; // last operation Seq No. for debugging
  /**
   * Gateway currently owning the volume, or TierGateway.INVALID_TIER_GATEWAY_ID when none; read
   * and written under volumeLock and compared with lastGwId by getUpdateTaskSchedTime.
   */
  private long gatewayId;
  /**
   * Assignment progress for the gateway; the constructor starts it at ASSIGNING when a gateway id
   * was stored and at NONE otherwise, and moving into ASSIGNED stamps assignmentEpoch.
   */
  private CLDBProto.TierGatewayAssignState gwAssignState;
  private long proposedGwId;
  private boolean revokeExplicit; // true: revoke during gw rebalance, retain vol owner gw for 1 min if revoke
  private boolean deleteCacheVolFromGw;
  /**
   * Wall-clock milliseconds at which gwAssignState last moved into ASSIGNED from another state; 0
   * until that happens.
   */
  private long assignmentEpoch;
  private long lastGwDeadTime; // last timestamp when volume owning GW was reported as dead or expired
  /**
   * Gateway that owned the volume before the current one; a negative value, or one equal to
   * gatewayId, lets tasks be scheduled at once.
   */
  private long lastGwId;
  /**
   * Set by setIsStaleAssignment, cleared by resetIsStaleAssignment and read by isAssignmentStaled;
   * no other method here changes it.
   */
  private boolean isStaleAssignment;
  /**
   * Last accepted tier statistics, null until the first report; updateVolumeTierStats merges into
   * it and rejects stale reports, while setTierStats replaces it without any checks.
   */
  private CLDBProto.VolumeTierStats volTierStats;
  /**
   * Size counters in MB, as getVolumeQuotaInfoLocked labels them; they start at 0 on load, are
   * rebuilt from container reports by addContainerSizeToVolume and updateContainerSize, and are
   * changed under atomicOpLock.
   */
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
  /**
   * Counts every container that is not a metadata container, so it includes the name container;
   * getNumContainers subtracts one for it when asked for data containers.
   */
  private int numNonMetaContainers;
  private int numMetaContainers;

  /**
   * Only getSnapshotOwned of the KV store volume reads this; every other volume sums the owned
   * sizes of its snapshot infos instead.
   */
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

  /**
   * Numeric id of the volume's accountable entity, resolved from the AE key; when the AE map has
   * no id for the key it falls back to the cluster owner uid, both at load and in updateAeProps.
   */
  private int aeId;

  /**
   * Four TED event slots indexed by event id minus 1000; a slot holds 0 for off, 1 for on and -1
   * for fire once, as isTedEventEnabled reads them.
   */
  private int[] tedEvents;
  /**
   * Records process id to return value pairs given to enableTedEvent and enableTedEventOnce, and
   * drops a process id on disableTedEvent.
   */
  private TedProcIdRetMap procIdToTedRetVal;

  /* volume alarms */
  private VolumeAlarms alarms;
  /**
   * Label sets that the last label-full and label-almost-full alarms were raised for; a new raise
   * with the same set while the alarm is active is skipped.
   */
  private final HashSet<String> lastFullLabels;
  private final HashSet<String> lastAlmostFullLabels;
  /**
   * Lowest replication named in the last under-replicated alarm, or -1 at load and after a clear
   * so that the next report always raises.
   */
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
  /**
   * True only when the loaded properties already carried numNamespaceReplicas; when false, the
   * namespace replica fields are copied from the replication policy in memory and removed again
   * before every table write.
   */
  private boolean namespaceReplicationEnabled;

  /**
   * Immutable protobuf message replaced as a whole on every change, so a reader that takes the
   * reference sees one consistent version even without holding a lock.
   */
  private CLDBProto.VolumeProperties volumeProperties;
  private CLDBProto.TierTask tierTask; // tierTask in progress
  /**
   * Cached file-server command built by getFSVolumePropertiesInternal; it is rebuilt every time
   * that method runs, and getVolumePropertiesCmd builds it on first use.
   */
  private Object volPropsCmd;
  /**
   * Cached tier command from the tier gateway handler; built lazily by getTierVolumePropertiesCmd
   * or rebuilt at any time by makeTierVolumePropsCmd.
   */
  private Object tierVolPropsCmd;

  /* only used in migrate file filter */
  private Map<Integer, Integer> ssRemovalInProgress;

  /**
   * Snapshots of this volume keyed by snapshot id; writers hold snapshotsLock, and the size of
   * this map is what the fixNumSnapshots helpers write into numSnapshots.
   */
  private Hashtable<Integer, CLDBProto.SnapshotInfo> snapshotInfos;
  HashSet<Integer> mountedVolumes;

  /**
   * Container counts per replication factor, index 0 to 10, filled by updateVolumeReplicationList
   * and turned into percentages by getVolumeReplicationInfo.
   */
  private int[] replicationList;

  // Map Used to store VolumeName/VolumeNote and ScheduleName/ScheduleNote for this volume
  private Map<String, CLDBProto.Note> volumeNotesMap;


  private final CLDBConfiguration conf;

  private final Table tableStore;
  private final ActiveVolumeMap activeVolumeMap;
  private final AeMap aeMap;
  private final TierGatewayHandler tierGatewayHandler;
  /**
   * Last scan error report; all five fields are written together under the object monitor, and
   * hasScanErr decides whether getScanErrInfo returns anything.
   */
  private int numScans;
  private int scanErr;
  private long scanErrTime;
  private String scanErrMsg;
  private boolean hasScanErr;
  /**
   * Created on demand by getContainerGroupCache(true) under the object monitor; null until then.
   */
  private ContainerGroupCache cgCache;
  /**
   * Monitor for the revoke state machine lock: revokeInProgress, revokeState and the owner in
   * volTieringInfo are handled inside it, except for the owner read in the log line of
   * forceRemoveRevokeSmLock.
   */
  private Object revokeReqLock;
  private CLDBProto.TierGatewayRevokeTaskStates revokeState;
  /**
   * A flag acting as a non-blocking lock token; the holder is identified by a RevokeSmOwner value
   * rather than a thread, so any thread may release it on behalf of that owner.
   */
  private boolean revokeInProgress;
  /**
   * Only stored and returned here; nothing in this class changes it on its own.
   */
  private int expiredSnapCounter;

  /**
   * Tiering bookkeeping kept beside the persisted properties: the revoke lock owner and the
   * suspend state machine with its job cookie.
   */
  private class VolumeTieringInfo {
    /**
     * Holder of the revoke lock; release only clears revokeInProgress, so after release this still
     * names the last owner, which revokeSmStateStr reports.
     */
    private CLDBProto.RevokeSmOwner revokeSmOwner = CLDBProto.RevokeSmOwner.NoOwner;
    // if job if suspended, keep track of job cookies for extend/release
    public CLDBProto.SuspendVolTieringTaskStates suspendVolAssignTaskState;
    /**
     * -1 means no cookie is held; hasSuspendTieringCookie and resetSuspendTieringCookie use the
     * same value.
     */
    public long suspendTieringCookie = -1;

    /**
     * Starts Suspended when the stored properties name a suspender other than NoOwner and Released
     * otherwise, so a suspension recorded in the table carries over into memory on load.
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
  /**
   * Restore task stored by addSnapshotRestoreInfo through setSnapshotRestoreVolumeTaskLocked;
   * MarkSnapshotRestoreDone does not clear it.
   */
  private SnapshotRestoreVolumeTask snapRestoreVolumeTask;
  /**
   * File-filter properties serialized by getFSVolumePropertiesInternal, or null when no filter is
   * attached or that method has not run yet.
   */
  private byte[] serializedFileFilterProp;
  /**
   * Assigners for data and metadata containers, null until init() runs; name containers have no
   * assigner at all.
   */
  private ContainerAssignInterface dataCntrAssigner;
  private ContainerAssignInterface metaCntrAssigner;
  /**
   * Tier encryption key loaded lazily from the table store by getTierEncryptionKey and then kept
   * for the life of this object.
   */
  private Security.Key encryptionKey;
  private S3VolumeCache s3VolumeCache;
  /**
   * The one scheduled tier op allowed per volume; TIEROP_NONE means the slot is free. Read and
   * written under the object monitor.
   */
  private CLDBProto.VolumeTierOp pendingScheduledOpType;

  /**
   * Builds the in-memory volume from stored properties and its snapshot list, then registers it
   * with the shared maps; AE, path, mirror and parent registration is skipped when deleteInProg is
   * set. The stored properties pass through a fixed normalisation chain before being kept, and
   * init() must follow before container assignment works.
   */
  VolumeInfoInMemory(CLDBProto.VolumeProperties volProperties,
                     List<CLDBProto.SnapshotInfo> snapshotInfos,
                     boolean newVolume) {
    // Copy whose numSnapshots equals the size of the snapshot list, e.g. a stored 5 with 3 infos
    // becomes 3; it supplies the AE key and the name and id used in the AE lookup, its warning and
    // the parent registration.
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
    // Must read the raw argument before restoreNamespaceReplication runs below, because that step
    // fills numNamespaceReplicas in and would make every volume look enabled.
    this.namespaceReplicationEnabled = volProperties.hasNumNamespaceReplicas();
    this.aeId = 0;

    // Null when the AE map has no id for this key, which leads to the owner uid fallback below.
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
    // Infos with the same snapshot id overwrite each other, so the last one in the list wins.
    for (CLDBProto.SnapshotInfo sInfo : snapshotInfos) {
      this.snapshotInfos.put(sInfo.getSnapshotId(), sInfo);
    }

    this.alarms = new VolumeAlarms(volProperties.getVolumeId(),
            volProperties.getVolumeName(),
            this.tableStore, newVolume);
    lastLowestReplForUnderReplicatedAlarms = -1;

    this.lastFullLabels = new HashSet<String>();
    this.lastAlmostFullLabels = new HashSet<String>();

    // Eleven slots, one per replication factor from 0 to 10, matching the loop bound in
    // updateVolumeReplicationList.
    replicationList = new int[1 + 10];

    this.mountedVolumes = new HashSet<Integer>();

    // A volume being deleted stays in memory but is not counted in its AE nor entered into the
    // path-name maps, and the two checks below also skip the mirror and parent maps for it.
    if (volProperties.getDeleteInProg() == false) {
      AeMap.AeInfoInMemory aeInfo = getAeInfoInMemory();
      aeInfo.addVolumeId(volProperties.getVolumeId());
      this.activeVolumeMap.updatePathNameMaps(volProperties, true);
    }
    this.quotaFullMessageSent = false;
    this.quotaEmptyMessageSent = false;
    this.ssRemovalInProgress = null;

    // Mirror volumes are indexed by the name of their data-generator source volume together with
    // the source cluster name.
    if (volProperties.hasMirrorInfo() && (volProperties.getDeleteInProg() == false)) {
      this.activeVolumeMap.updateMirrorVolumesMap(volProperties.getMirrorInfo().getDataGeneratorSrcVolumeName(),
              volProperties.getMirrorInfo().getSrcClusterName(),
              volProperties.getVolumeId(), true);
    }

    // register children in parent volumes.
    if (volProperties.getMounted() && volProperties.hasParentVolumeId() && (volProperties.getDeleteInProg() == false)) {
      // Only mounted volumes that have a parent are counted, and the parent is referenced by its
      // volume id.
      activeVolumeMap.incrNumChildrenVolumesRef(volProperties.getParentVolumeId(), fixedVolProperties.getVolumeId());
    }

    this.partlyOutOfTopology = false;
    this.numCntrCreateThreads = 0;
    this.markedForRemoval = false;
    this.volPropsCmd = null;
    this.tierVolPropsCmd = null;
    // Normalisation chain, each step returning either the same message or a rebuilt copy: default
    // volume type, mirror schedule move, audit advisory quota, then namespace replica fill-in.
    // None of these changes is written to the table here.
    volProperties = updateVolumeType(volProperties);
    volProperties = updateOldVolumeSchedules(volProperties);
    volProperties = updateAuditVolumeQuota(volProperties);
    volProperties = restoreNamespaceReplication(volProperties);
    this.volumeProperties = volProperties;
    if (volProperties.hasIsTierOffloadEnable()) {
      this.isTierOffloadEnable = volProperties.getIsTierOffloadEnable();
    }
    this.gatewayId = TierGateway.INVALID_TIER_GATEWAY_ID;
    if (volProperties.hasGatewayId()) {
      this.gatewayId = volProperties.getGatewayId();
    }
    // A stored gateway id restarts assignment at ASSIGNING with proposedGwId equal to it; without
    // one both ids stay invalid and the state is NONE.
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
    this.lastGwId = TierGateway.INVALID_TIER_GATEWAY_ID;
    this.isStaleAssignment = false;
    volumeNotesMap = null;
    this.revokeExplicit = false;
    this.deleteCacheVolFromGw = false;

    // Four slots cover volume event ids 1000 to 1003; larger ids are ignored by every TED method.
    tedEvents = new int[4];
    procIdToTedRetVal = new TedProcIdRetMap();
    // The revoke request state starts as completed and the revoke lock as free.
    revokeState = CLDBProto.TierGatewayRevokeTaskStates.RevokeTaskCompleted;
    revokeReqLock = new Object();
    revokeInProgress = false;
    // Built from the normalised properties, so the initial suspend state follows the stored
    // tieringSuspendedBy.
    this.volTieringInfo = new VolumeTieringInfo(volumeProperties);
    compactionAbortedForFlush = false;
    this.expiredSnapCounter = 0;
    // Adds this volume to the label statistics for its data container label and for its name
    // container label.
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
   * Creates the data and metadata assigners, each bound to this volume. Until it has run the
   * assigner lookups give null, so the container methods that null-check fall back to 0, false or
   * an empty list.
   */
  void init() {
    dataCntrAssigner = new ContainerAssign(this, CLDBProto.ContainerType.DataContainer);
    metaCntrAssigner = new ContainerAssign(this, CLDBProto.ContainerType.MetaDataContainer);
  }

  /**
   * Records a scan error report under the object monitor and marks it present; the debug log is
   * written after the monitor is released.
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
   * Only hides the report; the stored numbers stay until the next setScanErrInfo overwrites them.
   */
  public void clearScanErr() {
    synchronized (this) {
      hasScanErr = false;
    }
  }

  /**
   * Returns null when no error is marked, otherwise a message built under the monitor so all four
   * fields come from the same report.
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
   * First file filter id attached to the volume, or 0 when there is none; later ids in the list
   * are not returned.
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
   * Rewrites the EC column counts in memory only; a local parity count of 0 leaves whatever value
   * the properties had, e.g. arguments (2, 0, 4) keep an earlier local parity of 1.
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

  /**
   * Sets the stripe depth in memory only; nothing is written to the table here.
   */
  public void updateEcStripeDepthMB(int ecStripeDepthMB) {
    this.volumeProperties =
            CLDBProto.VolumeProperties.newBuilder(this.volumeProperties).setEcStripeDepthMB(ecStripeDepthMB).build();
    LOG.info("Updated ecStripeDepthMB for volume: {} ecStripeDepthMB: {}", getVolumeId(), ecStripeDepthMB);
  }

  // This returns the current pending op
  public CLDBProto.VolumeTierOp getPendingScheduledOp() {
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
      // The slot is taken only when free; a caller learns whether it won by comparing the returned
      // op with newOp, e.g. with OFFLOAD pending, asking for any other op returns OFFLOAD.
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
      // Clears without checking which op is pending or who set it.
      pendingScheduledOpType = CLDBProto.VolumeTierOp.TIEROP_NONE;
      LOG.debug("clear pending op, volId: {}", getVolumeId());
    }
  }

  // Reads tierTask and returns compaction in-progress status
  public boolean isCompactionRunning() {
    // A missing compaction task counts as COMPACTION_END, so no task means not running. The method
    // reads tierTask directly, so setTierTask must have stored a task first.
    boolean ctcTerminal = false;
    CLDBProto.CompactionTaskState cState = CLDBProto.CompactionTaskState.COMPACTION_END;
    synchronized (this) {
      CLDBProto.CompactionTask cTask = null;
      if (tierTask.hasCompactionTask() == true) {
        cTask = tierTask.getCompactionTask();
        cState = cTask.getState();
      }
      // Only END, FAIL and ABORT_END are terminal; every other compaction state is reported as
      // running.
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
    boolean offloadTerminal = false;
    CLDBProto.OffloadTaskState oState = CLDBProto.OffloadTaskState.OFFLOAD_END;
    synchronized (this) {
      CLDBProto.OffloadTask oTask = null;
      // A recall task in the same slot is ignored: only an OFFLOAD op contributes its state,
      // otherwise the default OFFLOAD_END makes it terminal.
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
   * True only when both the offload and the compaction side are terminal, using the same rules as
   * isOffloadRunning and isCompactionRunning but inside one monitor hold, so both are read from
   * the same tierTask.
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
   * Called on a backend volume with its frontend's properties: copies
   * skipWireSecurityForTierInternalOps when the frontend sets it, and honorRackReliability when
   * the frontend has an EC tier and sets it. The result is kept in memory only.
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
   * Checks one TED event slot. A value of 1 stays on; a value of -1 reports true once and resets
   * to 0, e.g. after enableTedEventOnce(1002) the first call for 1002 returns true and the second
   * false. Ids past 1003 always read as off.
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
   * Turns the slot on until disabled and, when both are given, records the process id with the
   * return value to use.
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


    /**
     * Same as enableTedEvent but stores -1, which isTedEventEnabled consumes on its first true.
     */
    public void enableTedEventOnce(int id, Integer procid , Integer retval) {
        int volEventId = getVolEventId(id);
        if (volEventId >= tedEvents.length) {
            return;
        }
        tedEvents[volEventId] = -1;
        LOG.info("Enabling ted event " + id);
        if (procid != null && retval != null) {
            procIdToTedRetVal.addToTedRetValMap(procid, retval);
        }
        return;
    }
    /**
     * Turns the slot off and forgets the process id when one is given; the return value map is
     * keyed by process id only.
     */
    public void disableTedEvent(int id, Integer procid) {
        int volEventId = getVolEventId(id);
        if (volEventId >= tedEvents.length) {
            return;
        }
        tedEvents[volEventId] = 0;
        LOG.info("Disabling ted event " + id);
        if (procid != null) {
            procIdToTedRetVal.removeProcId(procid);
        }
    }
    // Volume TED event ids start at 1000
    private int getVolEventId(int id) {
        // Example: id 1001 maps to slot 1 and id 1003 to the last slot, 3.
        return id - 1000;
    }
    /**
     * For audit volumes the advisory quota is overwritten with the configured audit data log size
     * on each load; other volumes pass through unchanged. A null argument means the current
     * properties.
     */
    private CLDBProto.VolumeProperties updateAuditVolumeQuota(CLDBProto.VolumeProperties volProperties) {
        if (volProperties == null) volProperties = volumeProperties;
        // For an audit volume, set the advisory quota to the configured audit data log size.
        if (volProperties.getIsAuditVolume()) {
            return CLDBProto.VolumeProperties.newBuilder(volProperties)
                    .setVolumeQuotaAdvisorySizeMB(conf.auditDataLogSize()).build();
        }
        return volProperties;
    }
    /**
     * Leaves an existing volume type alone; otherwise picks VTMirror for mirror volumes and VTRW
     * for all others, without the convertible types that getVolumetype may choose.
     */
    private CLDBProto.VolumeProperties updateVolumeType(CLDBProto.VolumeProperties volProperties) {
        if (volProperties == null) volProperties = volumeProperties;
        if (volProperties.hasVolumetype()) {
            return volProperties;
        }

        Common.VolumeType volType = Common.VolumeType.VTRW;
        if (volProperties.getIsMirrorVol()) {
            volType = Common.VolumeType.VTMirror;
        }
        return CLDBProto.VolumeProperties.newBuilder(volProperties).setVolumetype(volType).build();
    }
    // Move it to the mirror_schedule_id field and clear schedule_id.
    private CLDBProto.VolumeProperties updateOldVolumeSchedules(CLDBProto.VolumeProperties volProperties) {
        if (volProperties == null) volProperties = volumeProperties;
        // Only a VTMirror volume that still has schedulingPolicyId is rewritten; e.g. schedule 12
        // becomes mirrorSchedulingPolicyId 12 and the plain schedule id is cleared.
        if (volProperties.hasVolumetype()
                && Common.VolumeType.VTMirror.equals(volProperties.getVolumetype())
                && volProperties.hasSchedulingPolicyId()
        ) {
            return CLDBProto.VolumeProperties.newBuilder(volProperties)
                    .setMirrorSchedulingPolicyId(volProperties.getSchedulingPolicyId())
                    .clearSchedulingPolicyId()
                    .build();
        }

        return volProperties;
    }
    public int getVolumeId() {
        return volumeProperties.getVolumeId();
    }
    public int getNameContainerId() {
        return volumeProperties.getRootContainerId();
    }
    public String getVolumeName() {
        return volumeProperties.getVolumeName();
    }
    public String getVolumePath() {
        return volumeProperties.getMountDir();
    }
    /**
     * Looks the AE up by the cached aeId, so it follows updateAeProps rather than re-reading the
     * AE key in the properties.
     */
    AeMap.AeInfoInMemory getAeInfoInMemory() {
        return aeMap.getAeInfoInMemory(aeId);
    }
    //Procedure to restore namespace replication values to replication policy.
    private CLDBProto.VolumeProperties restoreNamespaceReplication(CLDBProto.VolumeProperties volProps) {
        // When namespace replication is off the namespace counts mirror the replication policy,
        // e.g. a policy of 3 replicas with minimum 2 yields numNamespaceReplicas 3 and
        // guaranteedMinNamespaceReplicas 2; enabled volumes keep their own values.
        if (isNamespaceReplicationEnabled()) {
            return volProps;
        }
        CLDBProto.VolumeProperties.Builder volPropsBuilder = CLDBProto.VolumeProperties.newBuilder(volProps);
        volPropsBuilder.setNumNamespaceReplicas(
                volPropsBuilder.getReplicationPolicy().getNumReplicas());
        volPropsBuilder.setGuaranteedMinNamespaceReplicas(
                volPropsBuilder.getReplicationPolicy().getGuaranteedMinReplicas());
        return volPropsBuilder.build();
    }
    /**
     * Produces the form written to the table: namespace replica fields are dropped when disabled,
     * backend volumes lose skipWireSecurityForTierInternalOps, EC-tier volumes lose EC properties
     * through ECTierManager, and flags that read false are cleared instead of stored. The
     * in-memory properties keep all of these fields.
     */
    CLDBProto.VolumeProperties optimizeVolPropsForTable(CLDBProto.VolumeProperties volProps) {
        VolumeManager volumeManager = VolumeManager.getInstance();
        ECTierManager ecTierManager = ECTierManager.getInstance();
        CLDBProto.VolumeProperties.Builder volPropsBuilder = CLDBProto.VolumeProperties.newBuilder(volProps);
        if (!isNamespaceReplicationEnabled()) {
            optimizeNamespaceReplication(volPropsBuilder);
        }
        if (volumeManager.isBackendVolume(volProps)) {
            volPropsBuilder.clearSkipWireSecurityForTierInternalOps();
        }
        if (volumeManager.hasECTier(volProps)) {
            ecTierManager.clearEcProperties(volPropsBuilder);
        }
        if (!volProps.hasIsS3AccountsRoot()) {
            volPropsBuilder.clearIsS3AccountsRoot();
        }
        if (!volProps.getAllowS3Bucket()) {
            volPropsBuilder.clearAllowS3Bucket();
        }
        if (!volProps.getIsStatsEnabled()) {
            volPropsBuilder.clearIsStatsEnabled();
        }
        if (!volProps.getAllowS3WormBucket()) {
            volPropsBuilder.clearAllowS3WormBucket();
        }

        return volPropsBuilder.build();
    }
    /**
     * Clears both namespace replica fields; it repeats the enabled check, so for an enabled volume
     * it changes nothing.
     */
    private void optimizeNamespaceReplication(CLDBProto.VolumeProperties.Builder volPropsBuilder) {
        if (!isNamespaceReplicationEnabled()) {
            volPropsBuilder.clearNumNamespaceReplicas();
            volPropsBuilder.clearGuaranteedMinNamespaceReplicas();
        }
    }
    // Estimates the initial size of the volume from the number of containers it owns.
    private long getInitMaxSizeSeenSoFar(CLDBProto.VolumeProperties volProperties) {
        final int numCreatedContainers = getNumAllContainers();
        // Example: 10 containers with a configured container size of 32768 MB give 327680 MB.
        final long maxVolSize = numCreatedContainers * conf.cldbContainerSizeMB();

        LOG.debug("Initial maxSizeSeenSoFar value is {} for volume {} with {} containers",
                maxVolSize, volProperties.getVolumeName(), numCreatedContainers);
        return maxVolSize;
    }
    public Common.FSVolumeProperties getFSVolumeProperties() {
        return getFSVolumePropertiesInternal();
    }
    /**
     * An explicit dareEnabled in the properties wins; a volume without the attribute counts as
     * enabled only when cluster DARE and the old-volumes option are both on.
     */
    public boolean isVolumeDareEnabled() {
        if (volumeProperties.hasDareEnabled()) {
            return volumeProperties.getDareEnabled();
        }
        // Old volumes do not have the dareEnabled attribute.
        // Their flag is based on updateOldVolumesDareEnabled and dare enabled
        return conf.isDareEnabled() && conf.isOldVolumesDareEnabled();
    }
    /**
     * Gated on the mfs.feature.dare feature first, so with the feature off this is false even when
     * the properties say true; for volumes without the attribute it reads conf.ENABLE_CLUSTER_DARE
     * instead of conf.isDareEnabled.
     */
    private boolean isVolumeDataEncrypted() {
        if (!conf.isFeatureEnabled("mfs.feature.dare") ) {
            return false;
        }
        if (volumeProperties.hasDareEnabled()) {
            return volumeProperties.getDareEnabled();
        }
        // Old volumes do not have the dareEnabled attribute.
        return conf.ENABLE_CLUSTER_DARE && conf.isOldVolumesDareEnabled();
    }
    /**
     * Builds the view of the volume sent to file servers and, as side effects, refreshes
     * serializedFileFilterProp and the cached volPropsCmd. Quota full is set when the volume or
     * its AE is over a nonzero quota, e.g. quota 1000 MB with used 1001 MB is full, while quota 0
     * never is.
     */
    private Common.FSVolumeProperties getFSVolumePropertiesInternal() {
        boolean volFull = false;
        if (volumeProperties.getVolumeQuotaSizeMB() > 0L) {
            volFull = getUsed() > volumeProperties.getVolumeQuotaSizeMB();
        }
        boolean aeFull = false;
        final AeMap.AeInfoInMemory aeProps = getAeInfoInMemory();
        if (aeProps.getAeProperties().getQuotaSizeMB() > 0L) {
            aeFull = aeProps.getAeUsed() > aeProps.getAeProperties().getQuotaSizeMB();
        }
        // Reset first so a volume whose filter was removed no longer reports the old bytes.
        serializedFileFilterProp = null;
        if (volumeProperties.getFileFilterIdsCount() > 0) {
            final int filterId = volumeProperties.getFileFilterIds(0);
            serializedFileFilterProp =
                FileFilterManager.getInstance().getFsFileFilterProps(filterId).toByteArray();
        }
        VolumeManager volumeManager = VolumeManager.getInstance();
        // Absent optional fields get fixed defaults here: mirror throttle true, force audit and
        // wire security false, atime update interval 0.
        Common.FSVolumeProperties.Builder vBuilder = Common.FSVolumeProperties.newBuilder()
                .setVolumeId(volumeProperties.getVolumeId())
                .setQuotaFull(volFull || aeFull)
                .setReadOnly(volumeProperties.getReadOnly())
                .setMounted(volumeProperties.getMounted()).setMountDir(volumeProperties.getMountDir())
                .setPseudomounted(volumeProperties.getPseudoMounted())
                .setNamecid(volumeProperties.getRootContainerId())
                .setDbReplLagSecAlarmThresh(volumeProperties.getDbReplLagSecAlarmThresh())
                .setDbIndexLagSecAlarmThresh(volumeProperties.getDbIndexLagSecAlarmThresh())
                .setVolumeName(volumeProperties.getVolumeName())
                .setNumReplicas(volumeProperties.getReplicationPolicy().getNumReplicas())
                .setInGfsck(volumeProperties.getInGfsck())
                .setMirrorThrottle(volumeProperties.hasMirrorThrottle() ? 
                                     volumeProperties.getMirrorThrottle() : true)
                .setIsmirror(volumeProperties.getIsMirrorVol())
                .setAudited(volumeProperties.getAudited())
                .setForceAudit(volumeProperties.hasForceAudit() ?
                                     volumeProperties.getForceAudit() : false)
                .setWireSecurityEnabled(volumeProperties.hasWireSecurityEnabled() ?
                                        volumeProperties.getWireSecurityEnabled() : false)
                .setCoalesceInterval(volumeProperties.getCoalesceInterval())
                .setFsAuditDisabledOperations(volumeProperties.getFsAuditDisabledOperations())
                .setMetricsEnabled(volumeProperties.getMetricsEnabled())
                .setSnapshotRestoreEpoch(volumeProperties.getSnapshotRestoreEpoch())
                .setNameContainerDataThreshold(volumeProperties.getNameContainerDataThreshold())
                .setAtimeUpdateIntervalSecs(volumeProperties.hasAtimeUpdateIntervalSecs()
                        ? volumeProperties.getAtimeUpdateIntervalSecs() : 0)
                .setIsLocalVolume(volumeProperties.getLocalVolume())
                .addAllFileFilterIds(volumeProperties.getFileFilterIdsList())
                .setAllowS3Bucket(volumeProperties.getAllowS3Bucket())
                .setAllowS3WormBucket(volumeProperties.getAllowS3WormBucket());
        // The creator UUID is sent only when both of its id fields are present.
        if (volumeProperties.hasCreatorVolumeUuid() &&
            volumeProperties.getCreatorVolumeUuid().hasId640() &&
            volumeProperties.getCreatorVolumeUuid().hasId641()) {
          vBuilder.setCreatorVolumeUUID(volumeProperties.getCreatorVolumeUuid());
        }
        if (volumeProperties.hasAllowReadForExecute()) {
          vBuilder.setAllowReadForExecute(volumeProperties.getAllowReadForExecute());
        }

        LOG.debug("Volume : {}, MetricsEnabled : {} FsAuditDisabledOperations : {}",
                volumeProperties.getVolumeName(), volumeProperties.getMetricsEnabled(),
                volumeProperties.getFsAuditDisabledOperations());

        com.galvitor.fs.proto.Common.VolumeAces volumeAces = volumeManager.getVolumeDataAces(volumeProperties);
        if (volumeAces != null) vBuilder.setVolumeAces(volumeAces);
        if (volumeProperties.getDeleteInProg()) {
            vBuilder.setDeleteInProg(true);
        }
        if (volumeProperties.hasTenantCreds()) {
            vBuilder.setTenantCreds(volumeProperties.getTenantCreds());
        }
        // The namespace replica count is sent only for volumes with namespace replication enabled.
        if (isNamespaceReplicationEnabled()) {
            vBuilder.setNumNamespaceReplicas(volumeProperties.getNumNamespaceReplicas());
        }
        if (volumeProperties.getIsMirrorVol() && volumeProperties.hasMirrorInfo()) {
            CLDBProto.MirrorInfo mInfo = volumeProperties.getMirrorInfo();
            String sName = mInfo.getSrcVolumeName();
            vBuilder.setSrcVolumeName(sName);
            vBuilder.setSrcClusterName(mInfo.getSrcClusterName());
        }
        // Uses getVolumetype, so a missing type is derived from the mirror flag and the read-write
        // mirror feature.
        vBuilder.setVolumetype(getVolumetype());
        if (volumeProperties.hasIsWorm())
            vBuilder.setIsWorm(volumeProperties.getIsWorm());
        if (volumeProperties.hasWormConfig()) {
            vBuilder.setCommitTimeMinutes(volumeProperties.getWormConfig().getCommitTimeMinutes());
            vBuilder.setRetentionPeriodDays(volumeProperties.getWormConfig().getRetentionPeriodDays());
        }
        // Any single unresolved note sets the flag; resolved notes alone leave it unset.
        if (volumeNotesMap != null && volumeNotesMap.size() > 0) {
            List<CLDBProto.Note> notes = new ArrayList<>(volumeNotesMap.values());
            for (CLDBProto.Note note : notes) {
                if (note.getState() == CLDBProto.NoteStateEnum.NOTE_STATE_UNRESOLVED) {
                    vBuilder.setAreNotesUnresolved(true);
                    break;
                }
            }
        }
        // Encryption is flagged only when on; otherwise the field is left absent.
        if (isVolumeDataEncrypted()) {
            vBuilder.setDareEnabled(true);
        }
        // The tier id is sent only when offload is enabled; a volume without the offload attribute
        // is sent as not enabled.
        if (volumeProperties.hasIsTierOffloadEnable()) {
          vBuilder.setIsTierOffloadEnable(volumeProperties.getIsTierOffloadEnable());
          if (volumeProperties.getIsTierOffloadEnable()) {
            vBuilder.setTierId(volumeProperties.getTierProps().getTierId());
          }
        } else {
          vBuilder.setIsTierOffloadEnable(false);
        }
        vBuilder.setHasECTier(volumeProperties.hasTierProps() && volumeProperties.getTierProps().hasEcVolProps());

        // Only set for backend volumes, which carry a backend volume type
        if (volumeProperties.hasTierRelationships() && volumeProperties.getTierRelationships().hasBackendVolumeType()) {
            // EC_STORE backends are marked as EC volumes and every other backend type as a cache
            // volume; for backends skipWireSecurityForTierInternalOps defaults to true when
            // absent.
            if (CLDBProto.TierRelationships.BackendVolumeType.EC_STORE ==
                    volumeProperties.getTierRelationships().getBackendVolumeType()) {
                vBuilder.setIsEcVolume(true);
            } else {
                vBuilder.setIsCacheVolume(true);
            }

            boolean skipWSForTierInternalOps = volumeProperties.hasSkipWireSecurityForTierInternalOps() ?
            volumeProperties.getSkipWireSecurityForTierInternalOps() :  true;
            vBuilder.setSkipWireSecurityForTierInternalOps(skipWSForTierInternalOps);
            LOG.debug("For BE Volume: {} volume Id: {} backend volume has skipWireSecurityForTierInternalOps: {}",
                    volumeProperties.getVolumeName(), volumeProperties.getVolumeId(), skipWSForTierInternalOps);
        }

        if (volumeProperties.hasSnapshotRestoreInfo()) {
          vBuilder.setSnapshotRestoreInfo(volumeProperties.getSnapshotRestoreInfo());
        }

        final Common.FSVolumeProperties volProps = vBuilder.build();
        // make props command
        volPropsCmd = ContainerUtils.makeFileServerVolumeProperties(volProps);
        // Returns the message itself; the command built from it stays cached in volPropsCmd and
        // replaces whatever getVolumePropertiesCmd held before.
        return volProps;
    }
    /**
     * Prefers the stored type; for properties without one it returns the read-write convertible
     * variants when the rwMirror feature is on, e.g. a mirror volume becomes
     * VTRwConvertibleMirror.
     */
    private Common.VolumeType getVolumetype() {
        if (volumeProperties.hasVolumetype()) {
            return volumeProperties.getVolumetype();
        }
        if (volumeProperties.getIsMirrorVol()) {
            return conf.rwMirrorFeatureEnabled() ? Common.VolumeType.VTRwConvertibleMirror : Common.VolumeType.VTMirror;
        } else {
            return conf.rwMirrorFeatureEnabled() ? Common.VolumeType.VTRwConvertible : Common.VolumeType.VTRW;
        }
    }
    /**
     * Double-checked lazy build: the first caller to find no command builds one under the object
     * monitor; later callers get the cached one until getFSVolumeProperties rebuilds it.
     */
    public Object getVolumePropertiesCmd() {
        if (volPropsCmd == null) {
            synchronized (this) {
                if (volPropsCmd == null) {
                    getFSVolumePropertiesInternal();
                }
            }
        }
        return volPropsCmd;
    }
    /**
     * Tiered mirror and EC-tier volumes without tier relationships get null instead of a command;
     * any other volume gets the lazily built cached command.
     */
    public Object getTierVolumePropertiesCmd() {
        if ((volumeManager.isTieredMirror(volumeProperties) || volumeManager.hasECTier(volumeProperties)) &&
            !volumeProperties.hasTierRelationships())
        {
            LOG.debug("TierRelationship isn't available for volume:{}", volumeProperties.getVolumeId());
            return null;
        }

        if (tierVolPropsCmd == null) {
            synchronized (this) {
                if (tierVolPropsCmd == null) {
                    makeTierVolumePropsCmd();
                }
            }
        }
        return tierVolPropsCmd;
    }
    /**
     * Rebuilds without checking the cache, replacing any tier command built earlier.
     */
    public void makeTierVolumePropsCmd() {
        tierVolPropsCmd = tierGatewayHandler.makeTierVolumePropsCmd(this);
    }
    public VolumeAlarms getAlarmHandle() {
        return alarms;
    }
    public void markVolumeForRemoval() {
        markedForRemoval = true;
    }
    public boolean markedForRemoval() {
        return markedForRemoval;
    }
    /**
     * Skips the lock when the value is already set; only a real change takes volumeLock.
     */
    public void setPartlyOutOfTopology(boolean val) {
        if (partlyOutOfTopology == val) {
            return;
        }
        volumeLock.lock();
        try {
            partlyOutOfTopology = val;
        } finally {
            volumeLock.unlock();
        }
    }
    /**
     * Both counters return the value after the change, e.g. two increments from 0 return 1 and
     * then 2.
     */
    public int decrCntrCreateThreads() {
        this.numCntrCreateThreads--;
        return numCntrCreateThreads;
    }
    public int incrCntrCreateThreads() {
        this.numCntrCreateThreads++;
        return numCntrCreateThreads;
    }
    public int numCntrCreateThreads() {
        return this.numCntrCreateThreads;
    }
    // On an AE update, update volume obj and the AE map
    public void updateAeProps(CLDBProto.AeKey oldKey, CLDBProto.AeKey newKey) {
        // Moves this volume's used size between AEs: the new AE gains it first, aeId is
        // re-resolved with the owner uid fallback, then the old AE loses it. Example: used 500 MB
        // gives +500 to the new AE and -500 to the old one.
        volumeLock.lock();
        try {
            final AeMap.AeInfoInMemory aeProps = aeMap.getAeInfoInMemory(newKey);
            aeProps.addAndGet(this.getUsed());

            Integer iVal = aeMap.getAeIdFromAeKey(newKey);
            if (iVal != null) {
                aeId = iVal;
            } else {
                int defOwnerId = Cluster.getInstance().getOwnerUid();
                LOG.warn("updateAeProps could not fetch aeId for Volumename {}, Volume id {}. Previous value {}. Setting aeId to {}",
                    this.getVolumeName(),
                    this.getVolumeId(),
                    aeId,
                    defOwnerId);
                aeId = defOwnerId;
            }
            aeMap.getAeInfoInMemory(oldKey).addAndGet(-1 * this.getUsed());
        } finally {
            volumeLock.unlock();
        }
    }
    /**
     * Passes true as the extra raiseAlarm argument, the same form the label and under-replication
     * paths use.
     */
    public void reraiseVolumeAlarm(Common.AlarmId alarmId, String alarmMsg) {
        alarms.raiseAlarm(alarmId, alarmMsg, true);
    }
    public void raiseVolumeAlarm(Common.AlarmId alarmId, String alarmMsg) {
        alarms.raiseAlarm(alarmId, alarmMsg);
    }
    public void clearVolumeAlarm(Common.AlarmId alarmId) {
        alarms.clearAlarm(alarmId);
    }
    public boolean getVolumeAlarmState(Common.AlarmId alarmId) {
        return alarms.getAlarmState(alarmId);
    }
    public void raiseVolumeLabelFullAlarm(String alarmMsg, HashSet<String> volumeLabels) {
        raiseVolumeInternalLabelFullAlarm(Common.AlarmId.VOLUME_ALARM_LABEL_FULL, alarmMsg, volumeLabels, lastFullLabels);

    }
    public void raiseVolumeLabelAlmostFullAlarm(String alarmMsg, HashSet<String> volumeLabels) {
        raiseVolumeInternalLabelFullAlarm(Common.AlarmId.VOLUME_ALARM_LABEL_ALMOST_FULL, alarmMsg, volumeLabels, lastAlmostFullLabels);
    }
    /**
     * Shared by the label-full and almost-full alarms: it raises again when the alarm is not
     * active or the label set changed, and remembers a copy of the new set. Example: active with
     * {a} and now {a, b} raises; active with {a} again does nothing.
     */
    private void raiseVolumeInternalLabelFullAlarm(Common.AlarmId alarmId, String alarmMsg, HashSet<String> volumeLabels,
                                                   HashSet<String> lastTimeLabels) {
        if (alarms == null) {
            return;
        }

        if (!alarms.getAlarmState(alarmId) || !lastTimeLabels.equals(volumeLabels)) {
            lastTimeLabels.clear();
            lastTimeLabels.addAll(volumeLabels);

            alarms.raiseAlarm(alarmId, alarmMsg, true);
        }
    }
    /**
     * Clearing also forgets the remembered labels, so the next raise fires even for the same set.
     */
    public void clearVolumeLabelFullAlarm() {
        if (alarms == null) {
            return;
        }

        alarms.clearAlarm(Common.AlarmId.VOLUME_ALARM_LABEL_FULL);
        lastFullLabels.clear();
    }
    public void clearVolumeLabelAlmostFullAlarm() {
        if (alarms == null) {
            return;
        }

        alarms.clearAlarm(Common.AlarmId.VOLUME_ALARM_LABEL_ALMOST_FULL);
        lastAlmostFullLabels.clear();
    }
    /**
     * Raises when the alarm is inactive or the lowest replication changed. The text also names the
     * namespace replication when it differs, e.g. desired 3, namespace 2 and lowest 1 give
     * "desired replication:nsreplication is 3:2, current replication is 1".
     */
    public void raiseVolumeUnderReplicatedAlarm(int lowestRepl, List<CLDBProto.ContainerInfo> underReplicatedContainers) {
        if (alarms == null) {
            return;
        }
        if (!alarms.getAlarmState(Common.AlarmId.VOLUME_ALARM_DATA_UNDER_REPLICATED)
                || lastLowestReplForUnderReplicatedAlarms != lowestRepl) {
            String alarmDesc = "Volume desired replication is " +
                    volumeProperties.getReplicationPolicy().getNumReplicas() +
                    ", current replication is " + lowestRepl;
            if (volumeProperties.getReplicationPolicy().getNumReplicas() != volumeProperties.getNumNamespaceReplicas()) {
                alarmDesc = "Volume desired replication:nsreplication is " +
                    volumeProperties.getReplicationPolicy().getNumReplicas() + ":" +
                    volumeProperties.getNumNamespaceReplicas() + ", current replication is " + lowestRepl;
            }
            boolean raised = alarms.raiseAlarm(Common.AlarmId.VOLUME_ALARM_DATA_UNDER_REPLICATED, alarmDesc, true);
            // Remembered even when raiseAlarm reports nothing new, so the same lowest value does
            // not lead to another raise.
            lastLowestReplForUnderReplicatedAlarms = lowestRepl;
            // The container list is logged only when raiseAlarm returns true and the list is not
            // empty.
            if (raised && underReplicatedContainers.size() > 0) {
                String logMsg = "Volume: " + volumeProperties.getVolumeName() +
                        ", under-replicated containers: ";
                for (CLDBProto.ContainerInfo cinfo : underReplicatedContainers) {
                    logMsg += cinfo.getContainerId() + " ";
                }
                LOG.info(logMsg);
            }
        }
    }

    public void clearVolumeUnderReplicatedAlarm() {
        if (alarms == null) {
            return;
        }

        alarms.clearAlarm(Common.AlarmId.VOLUME_ALARM_DATA_UNDER_REPLICATED);
        lastLowestReplForUnderReplicatedAlarms = -1;
    }
    /**
     * Metadata plus non-metadata containers, so the name container is included in the total.
     */
    public int getNumAllContainers() {
        return numMetaContainers + numNonMetaContainers;
    }
    public int getNumNonMetaContainers() {
        return numNonMetaContainers;
    }
    public int getNumMetaContainers() {
        return numMetaContainers;
    }
    /**
     * Name containers always count as one; data containers are the non-metadata count minus that
     * one, e.g. 5 non-metadata containers give 4 data containers; metadata has its own counter.
     */
    public int getNumContainers(CLDBProto.ContainerType cntrType) {
        switch (cntrType) {
            case NameSpaceContainer:
                return 1;
            case DataContainer:
                return numNonMetaContainers - 1;
            case MetaDataContainer:
                return numMetaContainers;
            default:
                return 0;
        }
    }
    long getOwned() {
        return owned;
    }
    public long getShared() {
        return shared;
    }
    /**
     * Owned plus the owned size of all snapshots; getSnapshotOwned takes snapshotsLock while
     * atomicOpLock is held here, so these two locks are taken in that order.
     */
    public long getTotal() {
        long retVal = 0;
        atomicOpLock.lock();
        try {
            retVal = owned + getSnapshotOwned();
        } finally {
            atomicOpLock.unlock();
        }
        return retVal;
    }
    public long getTotalData() {
        return totalData;
    }
    /**
     * Example: owned 100, snapshot owned 30 and shared 50 give 100 + 50 = 150.
     */
    public long getTotalUsed() {
        // consider owned plus max of shared and snapshotSize
        return owned + Math.max(getSnapshotOwned(), shared);
    }
    /**
     * Owned plus shared, read under atomicOpLock so both values come from the same update.
     */
    public long getUsed() {
        long retVal = 0;
        atomicOpLock.lock();
        try {
            retVal = owned + shared;
        } finally {
            atomicOpLock.unlock();
        }
        return retVal;
    }
    public long getLogicalUsed() {
        return logicalUsed;
    }
    /**
     * A quota of 0 means unlimited and returns Long.MAX_VALUE; otherwise quota minus used, floored
     * at 0, e.g. quota 1000 with used 400 gives 600 and used 1200 gives 0.
     */
    long getAvailable() {
        if (volumeProperties.getVolumeQuotaSizeMB() == 0) {
            return Long.MAX_VALUE;
        }

        if (volumeProperties.getVolumeQuotaSizeMB() < getUsed()) {
            return 0;
        }

        return volumeProperties.getVolumeQuotaSizeMB() - getUsed();
    }
    /**
     * Returns the current immutable message; changing the volume means building a copy and storing
     * it through one of the setter methods here.
     */
    public CLDBProto.VolumeProperties getVolumeProperties() {
        return volumeProperties;
    }
    public long getAtime() {
        return aTime;
    }
    public void updateAtime(long aTime) {
        volumeLock.lock();
        try {
            this.aTime = aTime;
        } finally {
            volumeLock.unlock();
        }
    }
    /**
     * Reserves up to numToCreate creations without passing maxAllowed, counting existing and
     * already reserved containers. Example: max 10, existing 6, reserved 3 and request 5 leave 1
     * free, so 1 is reserved and 4 are now held. The existing count is read before the lock is
     * taken.
     */
    public int reserveContainersToCreate(CLDBProto.ContainerType cntrType, int numToCreate, int maxAllowed) {
        int currentCount = getNumContainers(cntrType);
        if (currentCount >= maxAllowed) {
            return 0;
        }

        // Get number pending create
        int numAvailable = maxAllowed - currentCount;
        atomicOpLock.lock();
        try {
            int numReserved = numReservedForCreate.getOrDefault(cntrType, 0);
            numAvailable -= numReserved;
            if (numAvailable <= 0) {
                return 0;
            }

            // Reserve what we have avaialable
            numToCreate = Math.min(numAvailable, numToCreate);
            numReservedForCreate.put(cntrType, numReserved + numToCreate);
            return numToCreate;
        } finally {
            atomicOpLock.unlock();
        }
    }
    /**
     * Releases reservations; if fewer are held than asked, nothing is released at all, e.g. 2 held
     * and 3 asked leaves 2.
     */
    public void unReserveContainersToCreate(CLDBProto.ContainerType cntrType, int num) {

        atomicOpLock.lock();

        try {
            int numReserved = numReservedForCreate.getOrDefault(cntrType, 0);
            if (numReserved < num) {
                return;
            }
            numReservedForCreate.put(cntrType, numReserved - num);
        } finally {
            atomicOpLock.unlock();
        }
    }
    /**
     * Copies exactly eleven entries, index 0 to 10, so the list must hold at least that many.
     */
    public void updateVolumeReplicationList(List<Integer> replicationList) {
        volumeLock.lock();
        try {
            for (int i = 0; i <= 10; i++) {
                this.replicationList[i] = replicationList.get(i);
            }
        } finally {
            volumeLock.unlock();
        }
    }
    /**
     * Changes the advisory quota in memory only; the table keeps the old value until the
     * properties are next written.
     */
    public void updateVolumeAdvisoryQuota(int quotaInMB) {

        volumeLock.lock();
        try {

            // update the volume properties
            volumeProperties = CLDBProto.VolumeProperties.newBuilder(volumeProperties).setVolumeQuotaAdvisorySizeMB(quotaInMB).build();

        } finally {
            volumeLock.unlock();
        }
    }
    /**
     * Takes no lock itself, so callers hold volumeLock; a null argument means the current
     * properties. Recalled size is offloaded minus purged, e.g. 500 offloaded and 200 purged
     * report 300. File, directory, fid map, table and bucket counts are added only for volumes
     * with stats tracking.
     */
    CLDBProto.VolumeQuotaInfo getVolumeQuotaInfoLocked(CLDBProto.VolumeProperties volProperties) {

        if (volProperties == null) {
            volProperties = volumeProperties;
        }

        CLDBProto.VolumeQuotaInfo.Builder volQuotaB = CLDBProto.VolumeQuotaInfo.newBuilder()
                .setVolumeQuotaSizeMB(volProperties.getVolumeQuotaSizeMB())
                .setVolumeAdvisoryQuotaSizeMB(volProperties.getVolumeQuotaAdvisorySizeMB())
                .setVolumeUsedSizeMB(getUsed())
                .setVolumeLogicalUsedSizeMB(logicalUsed)
                .setVolumeOwnedSizeMB(owned)
                .setVolumeSharedSizeMB(shared)
                .setVolumeDataSizeMB(totalData)
                .setVolumePurgedSizeMB(purged)
                .setVolumeRecalledSizeMB(offloaded - purged);

        if (isVolumeStatsTracked()) {
            volQuotaB.setNumFile(numFile)
                    .setNumDir(numDir)
                    .setNumFidMap(numFidMap)
                    .setNumTable(numTable)
                    .setNumS3Bucket(numS3Bucket);
        }
        return volQuotaB.build();
    }
    CLDBProto.VolumeQuotaInfo getVolumeQuotaInfo() {
        volumeLock.lock();
        try {
            return getVolumeQuotaInfoLocked(null);
        } finally {
            volumeLock.unlock();
        }
    }
    /**
     * Collects properties, quota, AE and replication under volumeLock, then looks up the root
     * container and notes outside it. Returns null only when needsCid is true and the root
     * container is unknown; a negative root container size is left out.
     */
    CLDBProto.VolumeInfo getFullVolumeInfo(boolean needsCid) {

        CLDBProto.VolumeInfo.Builder volInfo = CLDBProto.VolumeInfo.newBuilder();
        int rootCid = 0;

        volumeLock.lock();

        try {
            CLDBProto.VolumeQuotaInfo volQuota = getVolumeQuotaInfoLocked(volumeProperties);

            volInfo.setVolProperties(getVolPropsWithDefaultValues(volumeProperties))
                    .setVolQuota(volQuota)
                    .setVolumeId(volumeProperties.getVolumeId())
                    .setAeProperty(getAeInfoInMemory().aePropertiesWithSize())
                    .setPartlyOutOfTopology(partlyOutOfTopology)
                    .setNumMetaContainers(getNumMetaContainers());
            if (aTime != 0) {
                volInfo.setAtime(aTime);
            }

            rootCid = volumeProperties.getRootContainerId();

            volInfo.setVolumeSnapshotsOwnedSizeMB(getSnapshotOwned());
            volInfo.addAllVolumeReplication(getVolumeReplicationInfo());

        } finally {
            volumeLock.unlock();
        }


        CLDBProto.ContainerInfo rootContainerInfo = ActiveContainersMap.getInstance().containerLookup(rootCid);
        // Return error if caller needs container info
        if (needsCid && rootContainerInfo == null) {
            return null;
        }

        if (rootContainerInfo != null) {
            volInfo.setRootContainer(rootContainerInfo);
        }

        int csize = ActiveContainersMap.getInstance().getContainerSize(rootCid);
        if (csize >= 0) {
            volInfo.setRootContainerSizeMB(csize);
        }

        List<CLDBProto.NoteEntry> notes = getNoteEntries();
        if (notes.size() > 0) {
            volInfo.addAllNotes(notes);
        }

        // Gateway IPs are added only when the stored gateway id resolves to a gateway with at
        // least one address.
        if (volumeProperties.hasGatewayId()) {
            TierGateway tg = tierGatewayHandler.getTierGateway(volumeProperties.getGatewayId());
            if ((tg != null) && (tg.getIPAddressList() != null) && (tg.getIPAddressList().size() > 0)) {
                volInfo.addAllGatewayIps(tg.getIPAddressList());
            }
        }

        return volInfo.build();
    }
    /**
     * Fills display values: the default auto-offload threshold for EC-tier volumes without one,
     * label names in place of label ids when label storage is on and a name resolves, and the
     * container count from the in-memory counters.
     */
    private CLDBProto.VolumeProperties getVolPropsWithDefaultValues(CLDBProto.VolumeProperties volProps) {
        CLDBProto.VolumeProperties.Builder fullVolProps = CLDBProto.VolumeProperties.newBuilder(volProps);

        // Fill in the default auto-offload threshold for volumes with an EC tier
        if (VolumeManager.getInstance().hasECTier(volProps) && !volProps.hasAutoOffloadThresholdGB()) {
            fullVolProps.setAutoOffloadThresholdGB(conf.getAutoOffloadThresholdSizeGB());
        }

        if (conf.isLabelBasedStorageEnabled()) {
            String label = storageLabelMgr.getLabelName(volProps, CLDBProto.ContainerType.DataContainer);
            if (label != null) {
                fullVolProps.setLabel(label);
                fullVolProps.clearLabelId();
            }

            label = storageLabelMgr.getLabelName(volProps, CLDBProto.ContainerType.NameSpaceContainer);
            if (label != null) {
                fullVolProps.setNameCntrLabel(label);
                fullVolProps.clearNameCntrLabelId();
            }
        }
        fullVolProps.setNumContainers(getNumAllContainers());

        return fullVolProps.build();
    }
    boolean isNamespaceReplicationEnabled() {
        return namespaceReplicationEnabled;
    }
    /**
     * Nothing here turns the flag off again; once on, restoreNamespaceReplication and
     * optimizeVolPropsForTable leave the namespace fields as they are.
     */
    void enableNamespaceReplication() {
        namespaceReplicationEnabled = true;
    }
    /**
     * The default form recounts numSnapshots from the snapshot map before writing.
     */
    void setVolumeProperties(CLDBProto.VolumeProperties newVolProperties) {
        setVolumeProperties(newVolProperties, true);
    }
    /**
     * Writes the optimized properties first and swaps the in-memory copy only when the table
     * returns 0, so a failed write keeps the old properties; the kept copy has its namespace
     * fields restored.
     */
    void setVolumeProperties(CLDBProto.VolumeProperties newVolProperties, boolean fixSnapshotsCount) {
        volumeLock.lock();
        try {
            if (fixSnapshotsCount) {
                newVolProperties = fixNumSnapshotsInVolumeProperties(newVolProperties);
            }
            int status = tableStore.updateVolumeProperties(optimizeVolPropsForTable(newVolProperties));
            if (status == 0) {
                volumeProperties = restoreNamespaceReplication(newVolProperties);
            }
        } finally {
            volumeLock.unlock();
        }
    }
    /**
     * Builds the id from the current numbers and then advances sequenceNo; callers hold
     * volumeLock, as getCycleId does.
     */
    private long GenerateCycleId() {
        long cycleId;

        cycleId = Util.makeLongFromInts(rebootSeqNo, sequenceNo);
        sequenceNo++;
        return cycleId;
    }
    /**
     * Runs under revokeReqLock. A free lock is granted to any owner; a held lock is granted again
     * only for a reentrant request from the same owner, so a non-reentrant repeat by the holder
     * fails.
     */
    private boolean getRevokeSmLockInternal(CLDBProto.RevokeSmOwner owner, boolean reentrant) {

        if (!revokeInProgress) {
            revokeInProgress = true;
            volTieringInfo.revokeSmOwner = owner;
            logAvMsgDebug("SML: Granted lock to owner: " + owner.name());
            return true;
        }

        if ((reentrant == true) && (volTieringInfo.revokeSmOwner == owner)) {
            logAvMsgDebug("SML: Lock already held by owner: " + owner.name());
            return true;
        }

        return false;
    }
    /*
     * Get revoke SM lock involves acquiring lock and then checking if this volume is suspended
     * if volume suspended, return failure, otherwise return ok. 
     */
    public int getRevokeSmLock(CLDBProto.RevokeSmOwner owner) {
        return getRevokeSmLock(owner, false);
    }
    public int getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner owner) {
        return getRevokeSmLock(owner, true);
    }
    /**
     * Never waits: it returns 37 at once when another owner holds the lock. After taking it, a
     * tieringSuspendedBy of NoOwner or of this owner returns 0, while suspension by another owner
     * releases the lock again and returns 1.
     */
    public int getRevokeSmLock(CLDBProto.RevokeSmOwner owner, boolean reentrant) {
    
        synchronized (revokeReqLock) {
            if (getRevokeSmLockInternal(owner, reentrant) == true) {
                CLDBProto.VolumeProperties volProps = getVolumeProperties();
                
                // If tiering suspended, return appropriate completion status
                if (volProps.hasTieringSuspendedBy()) {
                    if ((volProps.getTieringSuspendedBy() == CLDBProto.RevokeSmOwner.NoOwner)
                            || (volProps.getTieringSuspendedBy() == owner)) {
                        return 0; // tiering allowed for this owner.
                    } else {
                        LOG.debug("getRevokeSmLock, volume:{} suspended by other than:{}, currently suspended by:{}", 
                                volProps.getVolumeName(), owner.name(), volProps.getTieringSuspendedBy().name());
                        releaseRevokeSmLock(owner);
                        return 1; // suspended
                    }
                }
                return 0; // not suspended
            }
        }
        
        return 37; // TryAgain. 
    }
    /**
     * True only while the lock is held and the recorded owner matches.
     */
    public boolean holdingRevokeSmLock(CLDBProto.RevokeSmOwner owner) {

        boolean retval;

        synchronized (revokeReqLock) {
            if (revokeInProgress && volTieringInfo.revokeSmOwner == owner) {
                retval = true;
            } else {
                retval = false;
            }
        }

        return retval;
    }
    /**
     * Quiet release: returns false without an error log when the lock is free or held by another
     * owner.
     */
    public boolean releaseIfHeld(CLDBProto.RevokeSmOwner owner) {

        boolean releaseLock;

        synchronized (revokeReqLock) {

            if (revokeInProgress && volTieringInfo.revokeSmOwner == owner) {
                revokeInProgress = false;
                logAvMsgDebug("SML: Releasing lock, because same owner, owner: " + owner.name());
                releaseLock = true;
            } else {

                if (revokeInProgress) {
                    logAvMsgDebug("SML: Not releasing lock, because owner differ, lockOwner: " + volTieringInfo.revokeSmOwner.name() + ", requesing owner: "
                            + owner.name());
                } else {
                    logAvMsgDebug("SML: Lock not held, not releasing, requesting owner: " + owner.name());
                }

                releaseLock = false;
            }
        }

        return releaseLock;
    }
    /**
     * Strict release: a free lock or an owner mismatch is logged at info and returns false; the
     * owner field keeps its value after release.
     */
    public boolean releaseRevokeSmLock(CLDBProto.RevokeSmOwner owner) {

        synchronized (revokeReqLock) {

            if (!revokeInProgress || volTieringInfo.revokeSmOwner != owner) {
                logAvMsg(
                        "SML: Error release of lock, lockHeld: " + revokeInProgress + "  lockOwner: " + volTieringInfo.revokeSmOwner.name() + ", requester: "
                                + owner.name());
                return false;
            }

            if (revokeInProgress) {
                revokeInProgress = false;
                logAvMsgDebug("SML: Released revoke lock, owner: " + owner.name());
                return true;
            }
        }

        logAvMsgDebug("SML: Error, token release requested when token is not held");
        return false;

    }
    /**
     * Frees the lock whatever the owner; the owner is logged before the monitor is taken and is
     * left unchanged.
     */
    public void forceRemoveRevokeSmLock() {

        LOG.info("forceRemoveRevokeSmLock, force reset RevokeSM for volume:{}, present owner :{}", getVolumeId(), volTieringInfo.revokeSmOwner.name());

        synchronized (revokeReqLock) {
            revokeInProgress = false;
        }

        return;
    }
    public boolean revokeInProgress() {

        boolean retval;

        synchronized (revokeReqLock) {
            retval = revokeInProgress;
        }

        return retval;
    }
    public CLDBProto.RevokeSmOwner revokeSmOwner() {

        CLDBProto.RevokeSmOwner owner;

        synchronized (revokeReqLock) {
            owner = volTieringInfo.revokeSmOwner;
        }

        return owner;
    }
    /**
     * When the lock is free the owner printed is the last holder, since release does not reset it.
     */
    public String revokeSmStateStr() {

        synchronized (revokeReqLock) {
            if (revokeInProgress) {
                return "lock held: " + revokeInProgress + ", owner: " + volTieringInfo.revokeSmOwner.name();
            } else {
                return "lock held: " + revokeInProgress + ", last owner: " + volTieringInfo.revokeSmOwner.name();
            }
        }
    }
    public CLDBProto.TierGatewayRevokeTaskStates getRevokeReqState() {
        CLDBProto.TierGatewayRevokeTaskStates retVal;
        synchronized (revokeReqLock) {
            retVal = revokeState;
        }

        return retVal;
    }
    /**
     * Any state may follow any other; the new state is stored without a transition check and
     * logged.
     */
    public void setRevokeReqState(CLDBProto.TierGatewayRevokeTaskStates newState) {
        synchronized (revokeReqLock) {
            revokeState = newState;
            logAvMsgDebug("Revoke state changed, state: " + newState.name());
        }
    }
    public int getTierWeight() {
        return 1;
    }
    public void setRevokeExplicit(boolean _revokeExplicit) {
        volumeLock.lock();
        try {
            revokeExplicit = _revokeExplicit;
            logAvMsg("Setting revokeExplicit as : " + this.revokeExplicit);
        } finally {
            volumeLock.unlock();
        }
    }
    /**
     * Each read is also logged at info level.
     */
    public boolean getRevokeExplicit() {
        volumeLock.lock();
        try {
            logAvMsg("Returning revokeExplicit as : " + this.revokeExplicit);
            return revokeExplicit;
        } finally {
            volumeLock.unlock();
        }
    }
    public void setDeleteCacheVolFromGw(boolean _deleteCacheVolFromGw) {
        volumeLock.lock();
        try {
            deleteCacheVolFromGw = _deleteCacheVolFromGw;
            logAvMsg("Setting deleteCacheVolFromGw as : " + this.deleteCacheVolFromGw);
        } finally {
            volumeLock.unlock();
        }
    }
    public boolean getDeleteCacheVolFromGw() {
        volumeLock.lock();
        try {
            return deleteCacheVolFromGw;
        } finally {
            volumeLock.unlock();
        }
    }
    //------------------------------------------------------------------------------------------------------------------
    public CLDBProto.VolumeTierStats getVolumeTierStats() {
        return volTierStats;
    }
    /**
     * Accepts a tier statistics report only when its seq carries both requestNum and gatewayUniq;
     * otherwise returns 22. From the same gateway a report needs a higher request number than the
     * stored one, e.g. stored 7 rejects 7 and accepts 8, while a report from another gateway is
     * accepted whatever its number. Present fields overwrite and absent ones keep their stored
     * values.
     */
    public int updateVolumeTierStats(CLDBProto.VolumeTierStats iTierStats) {

        volumeLock.lock();
        try {
            CLDBProto.VolumeTierStats.Builder newTierStats = null;
            CLDBProto.VolumeTierStats oldTierStats = this.getVolumeTierStats();
            int volId = getVolumeId();
            // Discard stats from older events
            if (!iTierStats.hasSeq() || !iTierStats.getSeq().hasRequestNum() || !iTierStats.getSeq().hasGatewayUniq()) {
                // all required params for validation not set
                LOG.error("updateVolumeTierStats, stats doesn't contain required parameters for validation, volId: {}", volId);
                return 22;
            }

            if (oldTierStats != null) {
                // For same gateway, validate the seq number
                if (oldTierStats.getSeq().getGatewayUniq().equals(iTierStats.getSeq().getGatewayUniq())) {
                    // stats received for smaller request on same gw, current stats must have higher request number.
                    if (oldTierStats.getSeq().getRequestNum() >= iTierStats.getSeq().getRequestNum()) {
                        LOG.error("updateVolumeTierStats, volumeId:{}, skipping stale stats, stored req num:{}, new req num:{}", volId,
                                oldTierStats.getSeq().getRequestNum(), iTierStats.getSeq().getRequestNum());
                        return 22;
                    }
                }
                newTierStats = CLDBProto.VolumeTierStats.newBuilder(oldTierStats);
            } else {
                newTierStats = CLDBProto.VolumeTierStats.newBuilder();
            }

            // update various fields
            newTierStats.setSeq(iTierStats.getSeq());

            newTierStats.setVolId(volId);

            if (iTierStats.hasMfsDataSize()) {
                newTierStats.setMfsDataSize(iTierStats.getMfsDataSize());
            }
            if (iTierStats.hasTierDataSize()) {
                newTierStats.setTierDataSize(iTierStats.getTierDataSize());
            }
            if (iTierStats.hasGarbageTierDataSize()) {
                newTierStats.setGarbageTierDataSize(iTierStats.getGarbageTierDataSize());
            }
            if (iTierStats.hasOffloadAvgThroughput()) {
                newTierStats.setOffloadAvgThroughput(iTierStats.getOffloadAvgThroughput());
            }
            if (iTierStats.hasRecallAvgThroughput()) {
                newTierStats.setRecallAvgThroughput(iTierStats.getRecallAvgThroughput());
            }
            if (iTierStats.hasJobProgressInPercentage()) {
                newTierStats.setJobProgressInPercentage(iTierStats.getJobProgressInPercentage());
            }
            if (iTierStats.hasCurrJobOffloadedDataSize()) {
                newTierStats.setCurrJobOffloadedDataSize(iTierStats.getCurrJobOffloadedDataSize());
            }
            if (iTierStats.hasCurrJobRecalledDataSize()) {
                newTierStats.setCurrJobRecalledDataSize(iTierStats.getCurrJobRecalledDataSize());
            }
            if (iTierStats.hasCurrJobReclaimedDataSize()) {
                newTierStats.setCurrJobReclaimedDataSize(iTierStats.getCurrJobReclaimedDataSize());
            }

            // Only the job progress of the compaction stats is merged; other stored compaction
            // fields are kept.
            if (iTierStats.hasCompactionStats()) {

                CLDBProto.CompactionTierStats iCompactionStats = iTierStats.getCompactionStats();
                CLDBProto.CompactionTierStats.Builder newCompactionStats = null;

                if ((oldTierStats != null) && oldTierStats.hasCompactionStats()) {
                    newCompactionStats = CLDBProto.CompactionTierStats.newBuilder(oldTierStats.getCompactionStats());
                } else {
                    newCompactionStats = CLDBProto.CompactionTierStats.newBuilder();
                }
                newCompactionStats.setJobProgressInPercentage(iCompactionStats.getJobProgressInPercentage());

                newTierStats.setCompactionStats(newCompactionStats.build());
            }

            this.volTierStats = newTierStats.build();
        } finally {
            volumeLock.unlock();
        }

        return 0;
    }
    public int setProposedGwId(long gwId) {
        volumeLock.lock();
        this.proposedGwId = gwId;
        logAvMsgDebug("Setting proposedGwId: " + gwId);
        volumeLock.unlock();

        return 0;
    }
    public long getProposedGwId() {
        long gwId = 0;
        volumeLock.lock();
        gwId = this.proposedGwId;
        volumeLock.unlock();

        return gwId;
    }
    /**
     * Moving into ASSIGNED from any other state restamps assignmentEpoch; setting ASSIGNED again
     * while already ASSIGNED keeps the old stamp.
     */
    public void setGwAssignState(CLDBProto.TierGatewayAssignState st) {
        volumeLock.lock();
        if (gwAssignState != CLDBProto.TierGatewayAssignState.ASSIGNED && st == CLDBProto.TierGatewayAssignState.ASSIGNED) {
            resetAssignmentEpoch();
        }
        gwAssignState = st;
        logAvMsgDebug("Setting state to " + st.toString());
        volumeLock.unlock();
    }

  /**
   * Stores the gateway id in the in-memory properties and writes them through
   * updateVolumePropertiesTableOnly, returning its status; memory is updated even if the write
   * fails, and the gatewayId field itself is left to setGatewayId.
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
   * Records the current wall-clock time, which starts the wait computed by getUpdateTaskSchedTime.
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
    // Example: 3 heartbeats of 10 seconds after a death at T ms give T + 30000; before that time
    // the method returns it in seconds, after it -1. The value returned is the deadline itself,
    // not the time left.
    volumeLock.lock();
    long currTimeMs = System.currentTimeMillis();
    long schedTimeMs = -1;
    long newGwId = gatewayId;
    try {
      // With no previous gateway recorded (negative id) or the same gateway back, there is nothing
      // to wait for.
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
    if (schedTimeMs > 0) {
      schedTimeMs /= 1000;
    }
    return schedTimeMs;
  }
  /**
   * True when getUpdateTaskSchedTime returns -1.
   */
  public boolean readyForTaskSchedOnGw() {
    long schedTime = getUpdateTaskSchedTime();
    return (schedTime < 0);
  }
  /**
   * Takes no lock itself; setGwAssignState calls it while holding volumeLock.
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
  /**
   * Both label names are resolved by the storage label manager from the current properties on each
   * call.
   */
  public String getNameContainerLabel() {
    return storageLabelMgr.getLabelName(volumeProperties, CLDBProto.ContainerType.NameSpaceContainer);
  }
  public String getDataContainerLabel() {
    return storageLabelMgr.getLabelName(volumeProperties, CLDBProto.ContainerType.DataContainer);
  }
  /**
   * Resolves the EC backend volume through activeVolumeMap by the backend id in the tier
   * relationships; null when that volume is not loaded.
   */
  private CLDBProto.VolumeProperties getBackEndVolProps() {
    CLDBProto.TierRelationships tierRelationship = volumeProperties.getTierRelationships();
    if (tierRelationship == null) {
      return null;
    }
    return activeVolumeMap.getVolumeProperties(tierRelationship.getBackendEcVolumeId());

  }
  /**
   * Empty string when the backend volume is unknown.
   */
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
  /**
   * Restricted topology path of this volume; getEcTopology gives the backend volume's.
   */
  public String getTopology() {
    return volumeProperties.getTopology().getTopologyRestricted();
  }
  /**
   * -1 for volumes whose AE has no object store account.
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
   * All four fields are read under one lock hold, so they describe a single moment.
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
  /**
   * Resets the three gateway fields in memory, then writes properties without gatewayId; the
   * in-memory properties are replaced even when the write fails, and the write status is returned.
   */
  public int clearGatewayState() {
    int status = 1;
    volumeLock.lock();
    try {
      gatewayId = TierGateway.INVALID_TIER_GATEWAY_ID;
      proposedGwId = TierGateway.INVALID_TIER_GATEWAY_ID;
      gwAssignState = CLDBProto.TierGatewayAssignState.NONE;
      CLDBProto.VolumeProperties volProperties = getVolumeProperties();
      volProperties = CLDBProto.VolumeProperties.newBuilder(volProperties).clearGatewayId().build();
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
   * Returns 0 when offload is disabled. The first call after load, or once sequenceNo reaches
   * 0xFFFFFFFF, takes the stored rebootSeqNo plus one, persists it and restarts sequenceNo at 0;
   * e.g. a stored 4 gives ids from (5, 0), then (5, 1).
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
   * Drops the old path-name entries before adding the new ones, persists the new properties with a
   * fixed snapshot count and renames the alarm entity, all under volumeLock; the in-memory copy is
   * swapped whatever the write status.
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
  /**
   * Plain setters for the size counters; each takes atomicOpLock, so getUsed and getTotal, which
   * sum two counters under it, see whole updates.
   */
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
   * Any type other than metadata, including name containers, goes to the non-metadata counter.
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
  /**
   * The quota message flags are read without a lock and set under atomicOpLock.
   */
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
   * Returns the value before the delta, so updateContainerSize can measure how far the counter
   * moved.
   */
  private long getAndAddOwnedSize(long delta) {
    atomicOpLock.lock();
    long prevSize = owned;
    owned = owned + delta;
    atomicOpLock.unlock();
    return prevSize;
  }
  /**
   * Returns the counter as read after the lock is released.
   */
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
   * The count setters return the previous value; the private getters read without a lock.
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
  /**
   * Reflects prepareForDelete in the properties, a flag separate from deleteInProg.
   */
  boolean getVolDeleteMarker() {
    return volumeProperties.getPrepareForDelete();
  }
  /**
   * Applies a container size report as deltas against the container's previously stored size info:
   * e.g. stored owned 100 and reported 150 add 50 to owned, and the AE gets the owned plus shared
   * change. A container without stored size info only updates the assign cache. The new size is
   * stored and maxSizeSeenSoFar raised after volumeLock is released.
   */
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

      // Passes firstAdd false, unlike the four-argument overload.
      addContainerToAssignCache(containerId, containerActualSize, fsid, spId, false);


      CLDBProto.ContainerSizeInfo csInfo = ActiveContainersMap.getInstance().containerSizeInfoLookup(containerId);

      if (csInfo == null) {
        return;
      }


      prevOwnedSize = getAndAddOwnedSize(newSzB.getContainerOwnedSizeMB() - csInfo.getOwnedSizeMB());

      prevSharedSize = getAndAddSharedSize(newSzB.getContainerSharedSizeMB() - csInfo.getSharedSizeMB());

      getAndAddLogicalSize(newSzB.getContainerLogicalSizeMB() - csInfo.getLogicalSizeMB());

      volOwnedSizeDiff = Long.valueOf(getOwned() - prevOwnedSize);
      volSharedSizeDiff = Long.valueOf(getShared() - prevSharedSize);

      addTotalDataAndGet(newSzB.getChainDataSizeMB() - csInfo.getChainDataSizeMB());


      addOffloadedAndGet(newSzB.getChainOffloadedSizeMB() - csInfo.getChainOffloadedSizeMB());

      addPurgedAndGet(newSzB.getChainPurgedSizeMB() - csInfo.getChainPurgedSizeMB());



      updateS3VolumeStats(newSzB);

      getAeInfoInMemory().addAndGet(volOwnedSizeDiff + volSharedSizeDiff);
    } finally {
      volumeLock.unlock();
    }

    // Runs after the deltas because it overwrites the stored size info they were computed from.
    ActiveContainersMap.getInstance().containerSizeUpdate(newSzB, mtime);

    updateMaxSizeSeenSoFar(getUsed());
  }
  /**
   * Only the name container's report carries file, directory, fid map, table and bucket counts,
   * and only volumes with stats tracking keep them. Bucket counts are also pushed to the S3 cache
   * for object-store AE volumes other than the account root.
   */
  private void updateS3VolumeStats(ContainerSizeInfoBuilder newSzB) {
    int containerId = newSzB.getCid();
    if (!isVolumeStatsTracked() || containerId != getNameContainerId()) {
      return;
    }

    setNumFile(newSzB.getNumFile());
    setNumDir(newSzB.getNumDir());
    setNumFidMap(newSzB.getNumFidMap());
    setNumTable(newSzB.getNumTable());
    setNumS3Buckets(newSzB.getNumS3Bucket());

    if (aeMap.isObjectStoreAe(this.getAeKey()) && !isS3AccountRootVolume()) {
      s3VolumeCache.updateBucketCount(getVolumeId(), this.getAeKey(), newSzB.getNumS3Bucket());
    }
  }
  /**
   * Removes this volume's used size from its AE and rechecks the AE quota.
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
  /**
   * Name containers have no assigner, so they report 0.
   */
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
  /**
   * First-insertion form; the container report path uses firstAdd false instead.
   */
  boolean addContainerToAssignCache(int containerId, int containerSize, long fsId, String spId) {
    return addContainerToAssignCache(containerId, containerSize, fsId, spId, true);
  }
  /**
   * The assigner is chosen by the container's type in the active container map; unknown containers
   * and name containers return false.
   */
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
   * -1 when no assigner exists for the container; otherwise the assigner's result.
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
   * Purges vouchers of both assigners; both must exist, so init() has to have run.
   */
  void purgeAssignVouchers() {
    ContainerAssignInterface cntrAssigner = getContainerAssigner(CLDBProto.ContainerType.DataContainer);
    cntrAssigner.purgeAssignVouchers();
    cntrAssigner = getContainerAssigner(CLDBProto.ContainerType.MetaDataContainer);
    cntrAssigner.purgeAssignVouchers();
  }
  /**
   * Appends the metadata vouchers to the list the data assigner returned; if that list is null,
   * the metadata list is returned on its own.
   */
  public List<CLDBProto.ActiveAssignVoucher> getAssignVouchers() {
    ContainerAssignInterface cntrAssigner = getContainerAssigner(CLDBProto.ContainerType.DataContainer);
    List<CLDBProto.ActiveAssignVoucher> assignVoucherList = cntrAssigner.getAssignVouchers();
    cntrAssigner = getContainerAssigner(CLDBProto.ContainerType.MetaDataContainer);
    if (assignVoucherList == null) {
      return cntrAssigner.getAssignVouchers();
    }

    assignVoucherList.addAll(cntrAssigner.getAssignVouchers());
    return assignVoucherList;
  }
  /**
   * Null for unknown container ids and for name containers.
   */
  private ContainerAssignInterface getContainerAssigner(int containerId) {
    CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
    return (cInfo == null) ? null : getContainerAssigner(cInfo.getContainerType());
  }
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
  /**
   * Skips the lock when the stored maximum already covers the new size. When no maximum was stored
   * yet, the estimate from the container count replaces the given size, e.g. 4 containers of 32768
   * MB set 131072 even if used is 900. The value stays in memory until flushVolumeProperties.
   */
  void updateMaxSizeSeenSoFar(long newVolumeSize) {
    if (volumeProperties.hasMaxSizeSeenSoFar() && volumeProperties.getMaxSizeSeenSoFar() >= newVolumeSize)
      return;
    volumeLock.lock();
    try {
      newVolumeSize = (volumeProperties.hasMaxSizeSeenSoFar()) ? newVolumeSize : getInitMaxSizeSeenSoFar(volumeProperties);
      LOG.debug("Updating maxSizeSeenSoFar value as {} for volume {}", newVolumeSize, volumeProperties.getVolumeName());
      volumeProperties = CLDBProto.VolumeProperties.newBuilder(volumeProperties).setMaxSizeSeenSoFar(newVolumeSize).build();
      ActiveContainersMap.getInstance().volumeMaxSizeUpdate(volumeProperties.getVolumeId());
    } finally {
      volumeLock.unlock();
    }

  }

    /**
     * Writes the current in-memory properties, including any maxSizeSeenSoFar raised since the
     * last write, and returns the table status.
     */
    public int flushVolumeProperties() {
        int status = 0;
        LOG.debug("Flushing maxSizeSeenSoFar for volume {}", getVolumeName());
        volumeLock.lock();
        try {
            status = tableStore.updateVolumeProperties(optimizeVolPropsForTable(volumeProperties));
        } finally {
            volumeLock.unlock();
        }
        return status;
    }
    /**
     * Counts a new container in memory and, unless the in-cache count feature is on, bumps
     * numContainers in the properties and writes them. InvalidType is logged and ignored.
     */
    public void incrNumContainers(CLDBProto.ContainerType cType) {
        if (cType == CLDBProto.ContainerType.InvalidType) {
            LOG.error("ContainerType not inited");
            return;
        }
        atomicOpLock.lock();
        try {
            if (cType == CLDBProto.ContainerType.MetaDataContainer) {
                numMetaContainers++;
            } else {
                numNonMetaContainers++;
            }
        } finally {
            atomicOpLock.unlock();
        }

        // counts are kept only in memory when this feature is on
        if (conf.isFeatureEnabled("cldb.feature.volumenumcntrs.incache.enabled")) {
            return;
        }

        volumeLock.lock();
        try {
            int numContainers = volumeProperties.getNumContainers();
            numContainers++;
            volumeProperties = CLDBProto.VolumeProperties.newBuilder(volumeProperties)
                    .setNumContainers(numContainers)
                    .build();
            tableStore.updateVolumeProperties(optimizeVolPropsForTable(volumeProperties));
        } finally {
            volumeLock.unlock();
        }
    }
    /**
     * Same steps as incrNumContainers for a container that was removed.
     */
    void decrNumContainers(CLDBProto.ContainerType cType) {
        if (cType == CLDBProto.ContainerType.InvalidType) {
            LOG.error("ContainerType not inited");
            return;
        }
        atomicOpLock.lock();
        try {
            if (cType == CLDBProto.ContainerType.MetaDataContainer) {
                numMetaContainers--;
            } else {
                numNonMetaContainers--;
            }
        } finally {
            atomicOpLock.unlock();
        }

        // counts are kept only in memory when this feature is on
        if (conf.isFeatureEnabled("cldb.feature.volumenumcntrs.incache.enabled")) {
            return;
        }

        volumeLock.lock();
        try {
            int numContainers = volumeProperties.getNumContainers();
            numContainers--;
            volumeProperties = CLDBProto.VolumeProperties.newBuilder(volumeProperties)
                    .setNumContainers(numContainers)
                    .build();
            tableStore.updateVolumeProperties(optimizeVolPropsForTable(volumeProperties));
        } finally {
            volumeLock.unlock();
        }
    }
    /**
     * Uses the volume alarm uniquifier so the key names this volume's alarm.
     */
    private Integer getAlarmState(Common.AlarmId id) {
        return getAlarmState(new AlarmKey(id, alarms.getUniquifier()));
    }
    //true returned as 1 and false returned as 0
    private Integer getAlarmState(AlarmKey key) {
        LOG.debug("getAlarmState called for alarm id : {}", key);
        // A missing alarm, or one without a state, reads as 0.
        Common.AlarmMsg.Builder builder = alarms.fetchAlarm(key);
        if (builder == null || !builder.hasAlarmState()) {
            return new Integer(0);
        }
        boolean state = builder.getAlarmState();
        return (state == true) ?  new Integer(1) : new Integer(0);
    }
    /**
     * Example: 4 data, 3 parity and 1 local parity give "4+2+1", since the middle number is parity
     * minus local parity; without local parity, 4 and 2 give "4+2". Empty when offload is off or
     * the counts are missing.
     */
    String getPrintableEcScheme() {
        //EX: "N1+N2+N3"
        String result = "";
        if (!volumeProperties.getIsTierOffloadEnable()) {
            return result;
        }

        if (volumeProperties.hasNumECDataColumns()
            && volumeProperties.hasNumECParityColumns()) {
            if (volumeProperties.hasNumECLocalParityColumns()) {
                result =  volumeProperties.getNumECDataColumns() + "+"
                + (volumeProperties.getNumECParityColumns()
                    - volumeProperties.getNumECLocalParityColumns()) + "+"
                + volumeProperties.getNumECLocalParityColumns();
            } else {
                result = volumeProperties.getNumECDataColumns() + "+"
                + volumeProperties.getNumECParityColumns();
            }
        }

        return result;
    }
    /**
     * Returns the value of one volume field for a CLI filter, typed to match getValueInFilter.
     * Field ids that are not volume fields are tried as pluggable alarms, giving 0 or 1; anything
     * else returns null.
     */
    public Object getValueInData(CLIProto.Filter filter) {
        int field  = filter.getFieldId();
        CLDBProto.VolumeInfoFields info = ActiveVolumeMap.getVolumeInfo(field);
        if (info != null) {
            CLDBProto.VolumeTieringProperties volTierProps = volumeProperties.getTierProps();
            switch (info) {
                case owner:
                    return (new UnixUserGroupHelper().getUsername(volumeProperties.getOwnerId()));
                case numReplicas:
                    return getDesiredRepl();
                case minReplicas:
                    return getMinRepl();
                case rackPath:
                    return (getTopology());
                case readOnly:
                    return (volumeProperties.getReadOnly() ? 1 : 0);
                case mountDir:
                    return volumeProperties.getMountDir();
                case volumeName:
                    return volumeProperties.getVolumeName();
                case mounted:
                    return (volumeProperties.getMounted() ? 1 : 0);
                case quota:
                    return volumeProperties.getVolumeQuotaSizeMB();
                case used:
                    // Read without atomicOpLock, unlike getUsed.
                    return	(owned + shared);
                case logicalUsed:
                    return	logicalUsed;
                case snapshotUsed:
                    // Snapshot owned minus shared, e.g. 80 and 30 give 50.
                    return	(getSnapshotOwned() - shared);
                case totalUsed:
                    return	(owned + getSnapshotOwned());
                case advisoryquota:
                    return	(volumeProperties.getVolumeQuotaAdvisorySizeMB());
                case aeName:
                    return	(volumeProperties.getVolumeAe().getName());
                case aeType:
                    return	(volumeProperties.getVolumeAe().getType() ? 1 :0);
                case schedule:
                    return	(volumeProperties.getSchedulingPolicyId());
                case mirrorSchedule:
                    return	(volumeProperties.getMirrorSchedulingPolicyId());
                case volumeType:
                    return	(volumeProperties.getIsMirrorVol() ? 1 : 0);
                case mirrorSrcVolume:
                    return	(volumeProperties.getMirrorInfo().getSrcVolumeName());
                // Non-mirror volumes give -1; otherwise complete states give 0, running states 1,
                // failure 2 and any other status -1.
                case mirrorStatus:
                    if (!volumeProperties.getIsMirrorVol())
                        return (-1);
                    switch (volumeProperties.getMirrorInfo().getMirrorStatus()) {
                    case STATE_MIRROR_COMPLETE:
                    case STATE_CONVERT_COMPLETE:
                        return (0);
                    case STATE_MIRROR_STARTED:
                    case STATE_MIRROR_RESYNC_INPROGRESS:
                    case STATE_MIRROR_ROLLFORWARD_INPROGRESS:
                    case STATE_CONVERT_STARTED:
                        return (1);
                    case STATE_MIRROR_FAILED:
                        return (2);
                    default:
                        return (-1);
                    }
                case lastSuccessfulMirrorTime:
                    if (!volumeProperties.getIsMirrorVol())
                        return (-1);
                    return	(volumeProperties.getMirrorInfo().getLastSuccessfulMirrorTime());
                case mirrorPercentComplete:
                    if (!volumeProperties.getIsMirrorVol())
                        return (-1);
                    return	(volumeProperties.getMirrorInfo().getPercentComplete());
                case dataSizeToMirror:
                    if (!volumeProperties.getIsMirrorVol())
                        return (-1);
                    return	(volumeProperties.getMirrorInfo().getDataSizeToMirror());
                case dataSizeMirrored:
                    if (!volumeProperties.getIsMirrorVol())
                        return (-1);
                    return	(volumeProperties.getMirrorInfo().getDataSizeMirrored());
                case mirrorErrorCode:
                    return	(volumeProperties.getMirrorInfo().getErrorCode());
                case snapshotcount:
                    return (volumeProperties.getNumSnapshots());
                case volumeId:
                    return (volumeProperties.getVolumeId());
                // Lowest replication factor with a nonzero share of containers, or -1 when none
                // has one.
                case listReplicas:
                    {
                        List<CLDBProto.VolumeReplicationInfo> rfList = getVolumeReplicationInfo();
                        for(int i = 0; i < rfList.size(); i++) {
                            if (rfList.get(i).getPercent() > 0) {
                                return i;
                            }
                        }
                        return -1;
                    }
                // Prefers the current name in the policies table over the name stored in the
                // properties.
                case scheduleName:
                    {
                        CLDBProto.Policy policy = PoliciesTable.getInstance()
                                .getPolicyById(volumeProperties.getSchedulingPolicyId());
                        if (policy != null && policy.hasPolicyName()) {
                            return policy.getPolicyName();
                        }
                        return volumeProperties.getSchedulingPolicyName();
                    }
                // Alarm fields give 1 when the alarm is raised and 0 otherwise.
                case SnapshotFailureAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_SNAPSHOT_FAILURE);
                case MirrorFailureAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_MIRROR_FAILURE);
                case DataUnderReplicatedAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_DATA_UNDER_REPLICATED);
                case DataUnavailableAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_DATA_UNAVAILABLE);
                case AdvisoryQuotaExceededAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED);
                case QuotaExceededAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_QUOTA_EXCEEDED);
                case NoNodesInTopologyAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_NO_NODES_IN_TOPOLOGY);
                case AlmostFullTopologyAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_ALMOST_FULL);
                case FullTopologyAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_FULL);
                case InodesExceededAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_INODES_EXCEEDED);
                case BecomeMasterStuckAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_BECOME_MASTER_STUCK);
                case ContainersNonLocalAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_DATA_CONTAINERS_NONLOCAL);
                case CannotMirrorAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_CANNOT_MIRROR);
                case OffloadRecallFailureAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_OFFLOAD_RECALL_FAILURE);
                case CompactionFailureAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_COMPACTION_FAILURE);
                case DegradedEcStripesAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_DEGRADED_EC_STRIPES);
                case CriticallyDegradedEcStripesAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_CRITICALLY_DEGRADED_EC_STRIPES);
                case EcDataUnavailableAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_EC_DATA_UNAVAILABLE);
                case SnaprestoreMaxretriesExceededAlarm:
                    return getAlarmState(Common.AlarmId.VOLUME_ALARM_SNAPRESTORE_MAXRETRIES_EXCEEDED);
                case mirrorSrcClusterName:
                    return	(volumeProperties.getMirrorInfo().getSrcClusterName());
                case mirrorSrcVolumeId:
                    return (volumeProperties.getMirrorInfo().getSrcVolumeId());
                case mirrorDataGeneratorSrcVolumeName:
                    return	(volumeProperties.getMirrorInfo().getDataGeneratorSrcVolumeName());
                case mirrorDataGeneratorSrcVolumeId:
                    return	(volumeProperties.getMirrorInfo().getDataGeneratorSrcVolumeId());
                case mirrorDataGeneratorSrcClusterName:
                    return	(volumeProperties.getMirrorInfo().getDataGeneratorSrcClusterName());
                case mirrorId:
                    if (!volumeProperties.getIsMirrorVol())
                        return (-1);
                    return	(volumeProperties.getMirrorInfo().getMirrorId());
                case nextMirrorId:
                    if (!volumeProperties.getIsMirrorVol())
                        return (-1);
                    return	(volumeProperties.getMirrorInfo().getNextMirrorId());
                case nameContainerSize:
                    return (ActiveContainersMap.getInstance().getContainerSize(volumeProperties.getRootContainerId()));
                case needsGfsck:
                    return (volumeProperties.getNeedsGfsck());
                case partlyOutOfTopology:
                    return partlyOutOfTopology ? (1) : (0);
                case numContainers:
                    return getNumAllContainers();
                case numMetaContainers:
                    return getNumMetaContainers();
                case namespaceContainerNumReplicas:
                    return volumeProperties.getNumNamespaceReplicas();
                case namespaceContainerMinReplicas:
                    return volumeProperties.getGuaranteedMinNamespaceReplicas();
                case noteEntries:
                    return getNoteEntries();
                case isWorm:
                    return (volumeProperties.getIsWorm());
                case wormConfig:
                    return (volumeProperties.getWormConfig());
                case commitMinutes:
                    if (volumeProperties.hasWormConfig()) {
                        return volumeProperties.getWormConfig().getCommitTimeMinutes();
                    } else {
                        return -1;
                    }
                case retentionDays:
                    if (volumeProperties.hasWormConfig()) {
                        return volumeProperties.getWormConfig().getRetentionPeriodDays();
                    } else {
                        return -1;
                    }
                case hasNotes:
                    if ((volumeNotesMap != null) && (volumeNotesMap.size() != 0)) {
                        return true;
                    } else {
                        return false;
                    }
                case unresolvedNotes:
                    if ((volumeNotesMap != null) && (volumeNotesMap.size() != 0)) {
                        for (CLDBProto.Note note : volumeNotesMap.values()) {
                            if (note.getState() == CLDBProto.NoteStateEnum.NOTE_STATE_UNRESOLVED) {
                                return true;
                            }
                        }
                        return false;
                    } else {
                        return false;
                    }
                case fixCreatorId:
                    return (volumeProperties.getUseActualCreatorId());
                case wireSecurityEnabled:
                    if (volumeProperties.hasWireSecurityEnabled()) {
                        return volumeProperties.getWireSecurityEnabled() ? 1 : 0;
                    } else {
                        return 0;
                    }
                case dareEnabled:
                    return isVolumeDareEnabled() ? 1 : 0;
                case tierId:
                    // Tier fields return null rather than 0 when the volume has no tier
                    // properties.
                    if (volumeProperties.hasTierProps() && volumeProperties.getTierProps().hasTierId()) {
                        return volumeProperties.getTierProps().getTierId();
                    }
                    return null;
                case isTierEnable:
                    if (volumeProperties.hasIsTierOffloadEnable()) {
                        return volumeProperties.getIsTierOffloadEnable() ? 1 : 0;
                    }
                    return 0;
                case tierRuleId:
                    if (volumeProperties.hasTierProps() && volumeProperties.getTierProps().hasRuleId()) {
                        return volumeProperties.getTierProps().getRuleId();
                    }
                    return null;
                case isTierEncryptionEnable:
                    if (volumeProperties.hasTierProps() && volumeProperties.getTierProps().hasTierEncryption()) {
                        return volumeProperties.getTierProps().getTierEncryption() ? 1 : 0;
                    }
                    return null;
                case backendVolumeType:
                    if (volumeProperties.hasTierRelationships() &&
                        volumeProperties.getTierRelationships().hasBackendVolumeType()) {
                        return volumeProperties.getTierRelationships().getBackendVolumeType().getNumber();
                    } else {
                        return null;
                    }
                case tierName:
                    // The tier name comes from TierManager by id; an unknown tier gives null.
                    if (volTierProps == null || !volTierProps.hasTierId()) {
                        return null;
                    }
                    CLDBProto.TierProperties tierProps = TierManager.getInstance().tierLookup(volTierProps.getTierId());
                    if (tierProps != null && tierProps.hasTierName()) {
                        return tierProps.getTierName();
                    } else {
                        return null;
                    }
                case tierType:
                    if (volTierProps == null) {
                        return null;
                    }
                    tierProps = TierManager.getInstance().tierLookup(volTierProps.getTierId());
                    if (tierProps == null || !tierProps.hasTierType()) {
                        return null;
                    }
                    CLDBProto.TierType tt = tierProps.getTierType();
                    // Cold and EC tiers get short names; other tier types use their enum name.
                    if (tt == CLDBProto.TierType.COLD_TIER) {
                        return "cold";
                    } else if (tt == CLDBProto.TierType.EC_TIER) {
                        return "ectier";
                    } else {
                        return tt.toString();
                    }
                case allowReadForExecute:
                    return (volumeProperties.getAllowReadForExecute() ? 1 : 0);
                case numEcDataColumns:
                    return (volumeProperties.getNumECDataColumns());
                case numEcParityColumns:
                    return (volumeProperties.getNumECParityColumns());
                case numEcLocalParityColumns:
                    return (volumeProperties.getNumECLocalParityColumns());
                case createTime:
                    return ((volumeProperties.hasCreateTime()) ?
                            volumeProperties.getCreateTime() : null);
                case dataContainerLabel:
                    return getDataContainerLabel();
                case nameContainerLabel:
                    return getNameContainerLabel();
                case volumeAccessTime:
                    return getAtime();
                case ecScheme:
                    return getPrintableEcScheme();
                case objectStoreAccountId:
                    if (volumeProperties.hasVolumeAe()
                        && volumeProperties.getVolumeAe().hasObjectStoreAccountId()) {
                        return volumeProperties.getVolumeAe().getObjectStoreAccountId();
                    }
                    return -1;
                case objectStoreVolume:
                    if (!volumeProperties.hasVolumeAe()) {
                        return false;
                    }

                    return volumeProperties.getVolumeAe().hasObjectStoreAccountId();

                case honorRackReliability:
                    return volumeProperties.getHonorRackReliability();
            }
        } else {
            // Pluggable alarm value
            PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
            AlarmKey alarmKey = pluggableAlarms.getAlarmKeyById(field, alarms.getUniquifier());
            if (alarmKey != null) {
                return getAlarmState(alarmKey);
            }
        }
        return null;
    }
    /**
     * Extracts the comparison value from the filter in the type getValueInData returns for the
     * same field: strings, signed 32-bit, booleans, signed 64-bit or unsigned 32-bit. Fields not
     * listed, such as noteEntries, give null.
     */
    public Object getValueInFilter(CLIProto.Filter filter) {
        CLDBProto.VolumeInfoFields info = ActiveVolumeMap.getVolumeInfo(filter.getFieldId());
        if (info != null) {
            switch (info) {
                case owner:
                case rackPath:
                case mountDir:
                case volumeName:
                case aeName:
                case mirrorSrcVolume:
                case scheduleName:
                case mirrorSrcClusterName:
                case mirrorDataGeneratorSrcVolumeName:
                case mirrorDataGeneratorSrcClusterName:
                case tierName:
                case tierType:
                case dataContainerLabel:
                case nameContainerLabel:
                case ecScheme:
                    return filter.getFieldVal().getValString();
                case numReplicas:
                case minReplicas:
                case readOnly:
                case mounted:
                case aeType:
                case schedule:
                case mirrorSchedule:
                case volumeType:
                case mirrorStatus:
                case mirrorPercentComplete:
                case mirrorErrorCode:
                case snapshotcount:
                case volumeId:
                case listReplicas:
                case SnapshotFailureAlarm:
                case MirrorFailureAlarm:
                case DataUnderReplicatedAlarm:
                case DataUnavailableAlarm:
                case AdvisoryQuotaExceededAlarm:
                case QuotaExceededAlarm:
                case NoNodesInTopologyAlarm:
                case AlmostFullTopologyAlarm:
                case FullTopologyAlarm:
                case InodesExceededAlarm:
                case BecomeMasterStuckAlarm:
                case ContainersNonLocalAlarm:
                case CannotMirrorAlarm:
                case OffloadRecallFailureAlarm:
                case CompactionFailureAlarm:
                case DegradedEcStripesAlarm:
                case CriticallyDegradedEcStripesAlarm:
                case EcDataUnavailableAlarm:
                case SnaprestoreMaxretriesExceededAlarm:
                case mirrorSrcVolumeId:
                case mirrorDataGeneratorSrcVolumeId:
                case partlyOutOfTopology:
                case numContainers:
                case numMetaContainers:
                case namespaceContainerNumReplicas:
                case wireSecurityEnabled:
                case dareEnabled:
                case tierId:
                case isTierEnable:
                case tierRuleId:
                case isTierEncryptionEnable:
                case backendVolumeType:
                case allowReadForExecute:
                case numEcDataColumns:
                case numEcParityColumns:
                case objectStoreAccountId:
                    return filter.getFieldVal().getValSignedInteger32();
                case needsGfsck:
                case isWorm:
                case fixCreatorId:
                case objectStoreVolume:
                    return filter.getFieldVal().getValBoolean();
                case quota:
                case used:
                case logicalUsed:
                case snapshotUsed:
                case totalUsed:
                case advisoryquota:
                case lastSuccessfulMirrorTime:
                case dataSizeToMirror:
                case dataSizeMirrored:
                case nameContainerSize:
                case createTime:
                case volumeAccessTime:
                    return filter.getFieldVal().getValSignedInteger64();
                case commitMinutes:
                case retentionDays:
                    return filter.getFieldVal().getValUnsignedInteger32();
                case honorRackReliability:
                    return filter.getFieldVal().getValBoolean();
            }
        } else {
            // Pluggable alarm
            PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
            // Pluggable alarm values are compared as signed 32-bit integers.
            if (pluggableAlarms.getAlarmKeyById(filter.getFieldId(), alarms.getUniquifier()) != null) {
                return filter.getFieldVal().getValSignedInteger32();
            }
        }
        return null;
    }
    /**
     * Sets deleteInProg in memory only and returns the properties read after the lock is released.
     */
    public CLDBProto.VolumeProperties markVolumeInCoreForDelete() {
        volumeLock.lock();
        try {
            volumeProperties = CLDBProto.VolumeProperties.newBuilder(volumeProperties)
                    .setDeleteInProg(true).build();
        } finally {
            volumeLock.unlock();
        }
        return volumeProperties;
    }

  // Return array of volume notes names and their corresponding notes.
  private List<CLDBProto.NoteEntry> getNoteEntries() {
    // An empty list, never null, when the volume has no notes.
    if (volumeNotesMap == null) {
      return new ArrayList<CLDBProto.NoteEntry>(0);
    }
    Set<String> notenameSet = volumeNotesMap.keySet();
    List<CLDBProto.NoteEntry> noteEntries = new ArrayList<CLDBProto.NoteEntry>(notenameSet.size());
    if (notenameSet.size() == 0) {
      return noteEntries;
    }
    for (String name : notenameSet) {
      CLDBProto.NoteEntry ent = CLDBProto.NoteEntry.newBuilder().setNoteName(name).setNote(volumeNotesMap.get(name)).build();
      noteEntries.add(ent);
    }
    LOG.debug("getNoteEntries: returning {} entries", noteEntries.size());
    return noteEntries;
  }
  CLDBProto.Note getNoteByName(String noteName) {
    if (volumeNotesMap == null) {
      return null;
    }
    return volumeNotesMap.get(noteName);
  }
  /**
   * Creates the concurrent map on first use and replaces any note with the same name; memory only.
   */
  void updateNoteIncore(String noteName, CLDBProto.Note note) {
    if (volumeNotesMap == null) {
      volumeNotesMap = new ConcurrentHashMap<String, CLDBProto.Note>();
    }
    volumeNotesMap.put(noteName, note);
    LOG.debug(
        "Note updated on volume {}{} Note name: {}",
        getVolumeName(),
        note.getState() == CLDBProto.NoteStateEnum.NOTE_STATE_UNRESOLVED ? ". Added new note."
                                                                              : ". Resolved note.",
        noteName);
  }
  /**
   * numSnapshots is set from the list size, e.g. 3 infos give 3.
   */
  private CLDBProto.VolumeProperties fixNumSnapshotsInVolumeProperties(
      CLDBProto.VolumeProperties volProperties, List<CLDBProto.SnapshotInfo> snapshotInfos) {
    return CLDBProto.VolumeProperties.newBuilder(volProperties).setNumSnapshots(snapshotInfos.size()).build();
  }
  /**
   * Counts the current snapshot map instead of a given list.
   */
  private CLDBProto.VolumeProperties fixNumSnapshotsInVolumeProperties(CLDBProto.VolumeProperties volProperties) {
    return CLDBProto.VolumeProperties.newBuilder(volProperties).setNumSnapshots(snapshotInfos.size()).build();
  }
  /**
   * The map change and the count update take snapshotsLock and then volumeLock one after the
   * other, never nested.
   */
  void addSnapshotInfo(CLDBProto.SnapshotInfo sInfo) {
    snapshotsLock.lock();
    try {
      snapshotInfos.put(sInfo.getSnapshotId(), sInfo);
    } finally {
      snapshotsLock.unlock();
    }
    incrNumSnapshots();
  }
  // Replaces the stored info of a snapshot without changing the snapshot count.
  void updateSnapshotInfo(CLDBProto.SnapshotInfo sInfo) {
    snapshotsLock.lock();
    try {
      snapshotInfos.put(sInfo.getSnapshotId(), sInfo);
    } finally {
      snapshotsLock.unlock();
    }
  }
  // return true if it was the first to mark it
  private boolean markForRemoval(Integer snapshotId) {
    // Example: the first call for snapshot 7 stores it and returns true; a second call finds it
    // and returns false.
    Integer prevId = null;
    synchronized (this) {
      if ((ssRemovalInProgress != null) && ssRemovalInProgress.containsKey(snapshotId)) {
        prevId = ssRemovalInProgress.get(snapshotId);
      } else {
        if (ssRemovalInProgress == null) {
          ssRemovalInProgress = new HashMap<>();
        }
        prevId = ssRemovalInProgress.put(snapshotId, snapshotId);
      }
    }
    return (prevId == null);
  }
  /**
   * The map is dropped once it is empty, so a null map means no removal is in progress.
   */
  void unMarkRemoval(Integer snapshotId) {
    synchronized (this) {
      if (ssRemovalInProgress != null) {
        ssRemovalInProgress.remove(snapshotId);
        if (ssRemovalInProgress.isEmpty()) {
          ssRemovalInProgress = null;
        }
      }
    }
  }
  // returns true if the snapshots lock could not be taken or the snapshot is being removed
  boolean updateSnapshotContainerSize(
      int snapId, int snapCid, int ownedSizeMB, int sharedSizeMB) {
    // Waits at most 10 ms for snapshotsLock; an interrupt leaves gotLock false and takes the same
    // return-true path as a timeout.
    boolean gotLock = false;
    try {
      gotLock = snapshotsLock.tryLock(10, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // ignore this exception as gotLock must be false
    }
    if (!gotLock) {
      return true;
    }
    try {
      CLDBProto.SnapshotInfo snapInfo = snapshotInfos.get(snapId);
      // Unknown snapshot ids return false; only the lock timeout and a pending removal return
      // true.
      if (snapInfo == null) {
        // Might have beeen marked for removal if deleted earlier
        return false;
      }

      synchronized (this) {
        if ((ssRemovalInProgress != null)
            && ssRemovalInProgress.containsKey(snapInfo.getSnapshotId())) {
          return true;
        }
      }
      // SnapshotDB computes the new info; null keeps the old one in memory.
      CLDBProto.SnapshotInfo newSnapshotInfo =
          SnapshotDB.getInstance().updateContainerSize(snapCid, ownedSizeMB, sharedSizeMB, snapInfo);
      if (newSnapshotInfo != null) {
        snapshotInfos.put(newSnapshotInfo.getSnapshotId(), newSnapshotInfo);
      }
      return false;
    } finally {
      snapshotsLock.unlock();
    }
  }
  /**
   * Updates the size information of a snapshot for all the given snapshot
   * containers in one batch.
   */
  boolean updateBatchSnapshotContainerSize(
      int snapId, ArrayList<CLDBProto.FileServerActiveContainerReportRequest.SnapshotContainer> sCntrs) {
    // Try lock to prevent the snapshot removal to happen concurrently
    boolean gotLock = false;
    // Same lock wait and return rules as updateSnapshotContainerSize, but all containers of the
    // snapshot are applied in one SnapshotDB call.
    try {
      gotLock = snapshotsLock.tryLock(10, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // ignore this exception as gotLock must be false
    }
    if (!gotLock) {
      return true;
    }
    try {
      CLDBProto.SnapshotInfo snapInfo = snapshotInfos.get(snapId);
      if (snapInfo == null) {
        // Might have beeen marked for removal if deleted earlier
        return false;
      }

      synchronized (this) {
        if ((ssRemovalInProgress != null)
            && ssRemovalInProgress.containsKey(snapInfo.getSnapshotId())) {
          return true;
        }
      }
      CLDBProto.SnapshotInfo newSnapshotInfo =
          SnapshotDB.getInstance().updateContainersSize(snapInfo, sCntrs);
      if (newSnapshotInfo != null) {
        snapshotInfos.put(newSnapshotInfo.getSnapshotId(), newSnapshotInfo);
        LOG.debug("FileServerActiveContainerReport SnapshotContainerSizeUpdate: "
                + "snapshot ID: {} new owned sizeMB: {} new shared sizeMB: {}",
                snapId, newSnapshotInfo.getSnapshotOwnedSizeMB(), newSnapshotInfo.getSnapshotSharedSizeMB());
      } else {
        LOG.debug("Error updating snapshot info in table");
      }
      return false;
    } finally {
      snapshotsLock.unlock();
    }
  }
  /**
   * Returns 22 for an unknown snapshot and 0 when the delete time is unchanged; otherwise the info
   * is written through SnapshotDB first and cached only when that returns 0, and any other status
   * is passed back.
   */
  int updateSnapshotDeleteTime(int snapId, long deleteTime) {
    snapshotsLock.lock();
    try {
      CLDBProto.SnapshotInfo snapInfo = snapshotInfos.get(snapId);
      if (snapInfo == null) {
            // Might have been removed already
        return 22;
      }
      if (snapInfo.getDeleteTime() == deleteTime) {
            // nothing to do
        return 0;
      }
      CLDBProto.SnapshotInfo newSInfo = CLDBProto.SnapshotInfo.newBuilder(snapInfo).setDeleteTime(deleteTime).build();
      int status = SnapshotDB.getInstance().insertSnapshotInfo(newSInfo);
      if (status == 0) {
        snapshotInfos.put(newSInfo.getSnapshotId(), newSInfo);
      } else {
        LOG.debug(
            "Error updating snapshot info for {} in table status:{}",
            newSInfo.getSnapshotId(),
            status);
        return status;
      }
    } finally {
      snapshotsLock.unlock();
    }
    return 0;
  }
  // returns an unmodifiable copy of the snapshot infos
  public Collection<CLDBProto.SnapshotInfo> getSnapshotInfosImmutable() {
    snapshotsLock.lock();
    try {
      // Copies the values under the lock, so later changes to the map do not show through.
      return Collections.unmodifiableCollection(new ArrayList<>(snapshotInfos.values()));
    } finally {
      snapshotsLock.unlock();
    }
  }
  /**
   * Integer percentages of containers per replication factor, rounded down, so they may sum to
   * less than 100; e.g. counts 2 at factor 2 and 1 at factor 3 give 66 and 33. Returns an empty
   * list when no containers are counted, and reads replicationList without a lock.
   */
  List<CLDBProto.VolumeReplicationInfo> getVolumeReplicationInfo() {
    List<CLDBProto.VolumeReplicationInfo> replList = new ArrayList<>();
    int numContainers = 0;
    for (int rf = 0; rf < replicationList.length; rf++) {
      numContainers += replicationList[rf];
    }
    if (numContainers == 0) {
      return replList;
    }
    for (int rf = 0; rf < replicationList.length; rf++) {
      int percent = (100 * replicationList[rf]) / numContainers;
      CLDBProto.VolumeReplicationInfo vrInfo = CLDBProto.VolumeReplicationInfo.newBuilder().setRf(rf).setPercent(percent).build();
      replList.add(vrInfo);
    }
    return replList;
  }
  /**
   * Recounts from the snapshot map rather than adding one, and writes only when the count changed
   * and the in-cache snapshot count feature is off.
   */
  private void incrNumSnapshots() {
    volumeLock.lock();
    try {
      int numSnapshots = volumeProperties.getNumSnapshots();
      volumeProperties = fixNumSnapshotsInVolumeProperties(volumeProperties);
      if (conf.isFeatureEnabled("cldb.feature.volumenumsnapshots.incache.enabled")) {
        return;
      }
      if (numSnapshots != volumeProperties.getNumSnapshots()) {
        tableStore.updateVolumeProperties(optimizeVolPropsForTable(volumeProperties));
      }
    } finally {
      volumeLock.unlock();
    }
  }
  /**
   * Same recount as incrNumSnapshots, used after a snapshot info is removed.
   */
  private void decrNumSnapshots() {
    volumeLock.lock();
    try {
      int numSnapshots = volumeProperties.getNumSnapshots();
      volumeProperties = fixNumSnapshotsInVolumeProperties(volumeProperties);
      if (conf.isFeatureEnabled("cldb.feature.volumenumsnapshots.incache.enabled")) {
        return;
      }
      if (numSnapshots != volumeProperties.getNumSnapshots()) {
        tableStore.updateVolumeProperties(optimizeVolPropsForTable(volumeProperties));
      }
    } finally {
      volumeLock.unlock();
    }
  }
  /**
   * The KV store volume reports the size set through setCldbVolSnapshotsOwnedSize; every other
   * volume sums owned sizes over its snapshot infos under snapshotsLock.
   */
  public long getSnapshotOwned() {
    long owned = 0;
    int volumeId = getVolumeId();
    if (volumeId == conf.getKvStoreVID()) {
      owned += cldbVolSnapshotsOwnedSize;
    } else {
      snapshotsLock.lock();
      for (CLDBProto.SnapshotInfo sInfo : snapshotInfos.values()) {
        owned += sInfo.getSnapshotOwnedSizeMB();
      }
      snapshotsLock.unlock();
    }
    return owned;
  }
  public void addContainerSizeToVolume(CLDBProto.ContainerType cType, ContainerSizeInfoBuilder newSzB) {
    // The container count is bumped before atomicOpLock is taken; the size counters then change
    // together under atomicOpLock. The AE total is updated after the
    // lock is released and adds owned plus shared MB.
    incrNumContainers(cType);
    atomicOpLock.lock();
    try {
      owned += newSzB.getContainerOwnedSizeMB();
      shared += newSzB.getContainerSharedSizeMB();
      logicalUsed += newSzB.getContainerLogicalSizeMB();
      totalData += newSzB.getChainDataSizeMB();
      offloaded += newSzB.getChainOffloadedSizeMB();
      purged += newSzB.getChainPurgedSizeMB();
      updateS3VolumeStats(newSzB);
    } finally {
      atomicOpLock.unlock();
    }
    getAeInfoInMemory().addAndGet(newSzB.getContainerOwnedSizeMB() + newSzB.getContainerSharedSizeMB());
  }
  public boolean isPartlyOutOfTopology() {
    return partlyOutOfTopology;
  }
  /**
   * Returns a modifiable copy; changes to it do not reach the map.
   */
  public Collection<CLDBProto.SnapshotInfo> getSnapshotInfos() {
    snapshotsLock.lock();
    try {
      return new ArrayList<>(snapshotInfos.values());
    } finally {
      snapshotsLock.unlock();
    }
  }
  public int getAeId() {
    return aeId;
  }

  /* return a volinfo for this volume.
   * param: bitset of the fields that the caller wants.
   */
  CLDBProto.VolumeInfo getVolInfo(BitSet columns) {
    // Starts from an empty properties builder and copies only fields whose bit is set in columns,
    // plus the parent fid when present and, for mounted volumes, the parent volume id whatever the
    // bits say.
    CLDBProto.VolumeInfo.Builder retval = CLDBProto.VolumeInfo.newBuilder();
    CLDBProto.VolumeProperties.Builder volProps = CLDBProto.VolumeProperties.newBuilder();
    CLDBProto.VolumeProperties savedVolProps = this.getVolumeProperties();
    if (savedVolProps.hasParentFid()) {
      Common.FidMsg parentFid = Common.FidMsg.newBuilder(savedVolProps.getParentFid()).build();
      volProps.setParentFid(parentFid);
    }
    if (savedVolProps.getMounted()) {
      volProps.setParentVolumeId(savedVolProps.getParentVolumeId());
    }
    if (columns.get(CLDBProto.VolumeInfoFields.dataRobustnessPercentage_VALUE) && volumeManager.hasECTier(savedVolProps)) {
      List<Integer> dataRobustnessPercentages = populateDataRobustnessInfo(savedVolProps);
      if (dataRobustnessPercentages != null) {
        retval.addAllDataRobustnessPercentage(dataRobustnessPercentages);
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.volumeAces_VALUE)) {
      Common.VolumeAces volumeAces = VolumeManager.getInstance().getVolumeDataAces(savedVolProps);
      if (volumeAces != null) {
        retval.setVolumeAces(volumeAces);
      }
    }
    if (columns.get(CLDBProto.VolumeInfoFields.owner_VALUE)) {
      volProps.setOwnerId(savedVolProps.getOwnerId());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.aeName_VALUE) ||
            columns.get(CLDBProto.VolumeInfoFields.aeType_VALUE)) {
      if (savedVolProps.hasVolumeAe()) {
        CLDBProto.AeKey key = CLDBProto.AeKey.newBuilder().setName(savedVolProps.getVolumeAe().getName()).
                setType(savedVolProps.getVolumeAe().getType()).build();
        volProps.setVolumeAe(key);
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.volumeId_VALUE)) {
      int volId = savedVolProps.getVolumeId();
      volProps.setVolumeId(volId);
      retval.setVolumeId(volId);
    }

    if (columns.get(CLDBProto.VolumeInfoFields.dataContainerRepltype_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.numReplicas_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.minReplicas_VALUE)) {
      volProps.setReplicationPolicy(savedVolProps.getReplicationPolicy());
    }

    // Namespace values come from the replication policy unless namespace replication is enabled.
    if (columns.get(CLDBProto.VolumeInfoFields.namespaceContainerNumReplicas_VALUE)) {
      int val;
      val = savedVolProps.getReplicationPolicy().getNumReplicas();
      if (this.isNamespaceReplicationEnabled()) {
        val = savedVolProps.getNumNamespaceReplicas();
      }
      volProps.setNumNamespaceReplicas(val);
    }

    if (columns.get(CLDBProto.VolumeInfoFields.namespaceContainerMinReplicas_VALUE)) {
      int val;
      val = savedVolProps.getReplicationPolicy().getGuaranteedMinReplicas();
      if (this.isNamespaceReplicationEnabled()) {
        val = savedVolProps.getGuaranteedMinNamespaceReplicas();
      }
      volProps.setGuaranteedMinNamespaceReplicas(val);
    }

    if (columns.get(CLDBProto.VolumeInfoFields.nameContainerDataThreshold_VALUE)) {
      volProps.setNameContainerDataThreshold(savedVolProps.getNameContainerDataThreshold());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.AtimeUpdateInterval_VALUE)) {
      if (savedVolProps.hasAtimeUpdateIntervalSecs()) {
        volProps.setAtimeUpdateIntervalSecs(savedVolProps.getAtimeUpdateIntervalSecs());
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.atimeTrackingStartTime_VALUE)) {
      if (savedVolProps.hasAtimeTrackingStartTimeSecs()) {
        volProps.setAtimeTrackingStartTimeSecs(savedVolProps.getAtimeTrackingStartTimeSecs());
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.enforceMinReplication_VALUE)) {
      volProps.setEnforceMinReplication(savedVolProps.getEnforceMinReplication());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.allowGrant_VALUE)) {
      volProps.setAllowGrant(savedVolProps.getAllowGrant());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.replTypeConversionInProgress_VALUE)) {
      volProps.setReplTypeConversionInProgress(savedVolProps.getReplTypeConversionInProgress());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.rackPath_VALUE)) {
      volProps.setTopology(savedVolProps.getTopology());
      if (savedVolProps.hasLocalVolume()) {
        volProps.setLocalVolume(savedVolProps.getLocalVolume());
      }
      if (savedVolProps.hasLocalTopology()) {
        volProps.setLocalTopology(savedVolProps.getLocalTopology());
      }
      // The rack path column also carries the replication policy when numReplicas was not asked
      // for.
      if (!columns.get(CLDBProto.VolumeInfoFields.numReplicas_VALUE)) {
        volProps.setReplicationPolicy(savedVolProps.getReplicationPolicy());
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.readOnly_VALUE)) {
      volProps.setReadOnly(savedVolProps.getReadOnly());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.mountDir_VALUE)) {
      volProps.setMountDir(savedVolProps.getMountDir());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.volumeName_VALUE)) {
      volProps.setVolumeName(savedVolProps.getVolumeName());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.mirrorThrottle_VALUE)) {
      if (savedVolProps.hasMirrorThrottle()) {
        volProps.setMirrorThrottle(savedVolProps.getMirrorThrottle());
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.volumeAccessTime_VALUE)) {
      if (getAtime() != 0) {
        retval.setAtime(getAtime());
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.limitSpread_VALUE)) {
      if (savedVolProps.hasLimitVolumeSpread()) {
        volProps.setLimitVolumeSpread(savedVolProps.getLimitVolumeSpread());
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.isAuditVolume_VALUE)) {
      volProps.setIsAuditVolume(savedVolProps.getIsAuditVolume());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.audited_VALUE)) {
      volProps.setAudited(savedVolProps.getAudited());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.forceAudit_VALUE)) {
      volProps.setForceAudit(savedVolProps.getForceAudit());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.coalesceInterval_VALUE)) {
      volProps.setCoalesceInterval(savedVolProps.getCoalesceInterval());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.fsAuditDisabledOperations_VALUE)) {
      volProps.setFsAuditDisabledOperations(savedVolProps.getFsAuditDisabledOperations());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.mounted_VALUE)) {
      volProps.setMounted(savedVolProps.getMounted());
    }

    populateVolumeQuotaColumns(columns, retval, volProps, savedVolProps);

    if (columns.get(CLDBProto.VolumeInfoFields.wireSecurityEnabled_VALUE)) {
      volProps.setWireSecurityEnabled(savedVolProps.getWireSecurityEnabled());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.skipWireSecurityForTierInternalOps_VALUE)) {
      volProps.setSkipWireSecurityForTierInternalOps(savedVolProps.getSkipWireSecurityForTierInternalOps());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.listReplicas_VALUE)) {
      retval.addAllVolumeReplication(getVolumeReplicationInfo());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.schedule_VALUE) &&
            savedVolProps.hasSchedulingPolicyId()) {
      PoliciesTable policyTable = PoliciesTable.getInstance();
      CLDBProto.Policy policy = policyTable.getPolicyById(savedVolProps.getSchedulingPolicyId());
      if (policy != null && policy.hasPolicyName()) {
        volProps.setSchedulingPolicyName(policy.getPolicyName());
        volProps.setSchedulingPolicyId(savedVolProps.getSchedulingPolicyId());
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.mirrorSchedule_VALUE) &&
            savedVolProps.hasMirrorSchedulingPolicyId()) {
      volProps.setMirrorSchedulingPolicyId(savedVolProps.getMirrorSchedulingPolicyId());
    }

    // Snapshot columns bring the whole quota info and the snapshot count; the snapshot owned size
    // is added only when positive.
    if (columns.get(CLDBProto.VolumeInfoFields.snapshotcount_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.snapshotUsed_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.totalUsed_VALUE)) {
      CLDBProto.VolumeQuotaInfo vQuota = getVolumeQuotaInfo();
      retval.setVolQuota(vQuota);
      volProps.setNumSnapshots(savedVolProps.getNumSnapshots());
      long ssOwned = this.getSnapshotOwned();
      if (ssOwned > 0) {
        retval.setVolumeSnapshotsOwnedSizeMB(ssOwned);
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.volumeType_VALUE)) {
      volProps.setIsMirrorVol(savedVolProps.getIsMirrorVol());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.mirrorType_VALUE)) {
      volProps.setVolumetype(savedVolProps.getVolumetype());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.mirrorSrcVolume_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.lastSuccessfulMirrorTime_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.mirrorPercentComplete_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.dataSizeToMirror_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.dataSizeMirrored_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.mirrorStatus_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.mirrorErrorCode_VALUE)) {
      volProps.setMirrorInfo(savedVolProps.getMirrorInfo());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.nameContainerSize_VALUE)) {
      int csize = containersMap.getContainerSize(
              this.getVolumeProperties().getRootContainerId());
      if (csize >= 0) {
        retval.setRootContainerSizeMB(csize);
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.needsGfsck_VALUE)) {
      volProps.setNeedsGfsck(savedVolProps.getNeedsGfsck());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.maxinodesalarmthreshold_VALUE)) {
      volProps.setMaxInodesAlarmThreshold(savedVolProps.getMaxInodesAlarmThreshold());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.maxnssizembalarmthreshold_VALUE)) {
      volProps.setMaxNsSizeMbAlarmThreshold(savedVolProps.getMaxNsSizeMbAlarmThreshold());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.dbReplLagSecAlarmThresh_VALUE)) {
      volProps.setDbReplLagSecAlarmThresh(savedVolProps.getDbReplLagSecAlarmThresh());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.dbIndexLagSecAlarmThresh_VALUE)) {
      volProps.setDbIndexLagSecAlarmThresh(savedVolProps.getDbIndexLagSecAlarmThresh());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.partlyOutOfTopology_VALUE)) {
      retval.setPartlyOutOfTopology(isPartlyOutOfTopology());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.numContainers_VALUE)) {
      volProps.setNumContainers(getNumAllContainers());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.numMetaContainers_VALUE)) {
      retval.setNumMetaContainers(getNumMetaContainers());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.reReplicationTimeOutSec_VALUE)) {
      volProps.setReReplicationTimeOutSec(savedVolProps.getReReplicationTimeOutSec());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.criticalReReplicationTimeOutSec_VALUE)) {
      volProps.setCriticalReReplicationTimeOutSec(savedVolProps.getCriticalReReplicationTimeOutSec());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.fixCreatorId_VALUE)) {
      volProps.setUseActualCreatorId(savedVolProps.getUseActualCreatorId());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.createTime_VALUE) && savedVolProps.hasCreateTime()) {
      volProps.setCreateTime(savedVolProps.getCreateTime());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.metricsEnabled_VALUE) && savedVolProps.hasMetricsEnabled()) {
      volProps.setMetricsEnabled(savedVolProps.getMetricsEnabled());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.snapshotRestoreEpoch_VALUE) && savedVolProps.hasSnapshotRestoreEpoch()) {
      volProps.setSnapshotRestoreEpoch(savedVolProps.getSnapshotRestoreEpoch());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.containerAllocationFactor_VALUE)) {
      volProps.setContainerAllocationFactor(savedVolProps.getContainerAllocationFactor());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.dareEnabled_VALUE)) {
      volProps.setDareEnabled(this.isVolumeDareEnabled());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.allowReadForExecute_VALUE)) {
      // These two read the current volumeProperties field rather than the saved copy used above.
      volProps.setAllowReadForExecute(volumeProperties.getAllowReadForExecute());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.isInternal_VALUE)) {
      volProps.setIsInternal(volumeProperties.getIsInternal());
    }

    // Add tier, EC and alarm params if they are required as per the BitSet.
    addTierParams(retval, columns, volProps, savedVolProps);
    addEcParams(columns, volProps, savedVolProps);
    addAlarms(columns, retval, getAlarmHandle());

    int volumeId = savedVolProps.getVolumeId();
    // Tier job and statistics fields are filled only for volumes with tier properties.
    if (savedVolProps.hasTierProps()) {
      populateTieredProperites(volumeId, columns, retval);
    }

    if (columns.get(CLDBProto.VolumeInfoFields.dataContainerLabel_VALUE)) {
      String label =
              storageLabelMgr.getLabelName(volumeProperties, CLDBProto.ContainerType.DataContainer);
      if (label != null) {
        volProps.setLabel(label);
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.nameContainerLabel_VALUE)) {
      String label =
              storageLabelMgr.getLabelName(volumeProperties, CLDBProto.ContainerType.NameSpaceContainer);
      if (label != null) {
        volProps.setNameCntrLabel(label);
      }
    }

    // The volume id is set on the reply even when its column was not requested.
    retval.setVolProperties(volProps.build());
    retval.setVolumeId(volumeId);
    return retval.build();
 }
  /**
   * Any quota or usage column pulls the full quota info under volumeLock, plus the quota and
   * advisory quota values when the properties have them.
   */
  private void populateVolumeQuotaColumns(BitSet columns, CLDBProto.VolumeInfo.Builder retval,
          CLDBProto.VolumeProperties.Builder volProps, CLDBProto.VolumeProperties savedVolProps) {
    if (columns.get(CLDBProto.VolumeInfoFields.quota_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.advisoryquota_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.used_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.logicalUsed_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.totalUsed_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.totalData_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.totalPurged_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.totalLocal_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.totalRecall_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.numFile_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.numDir_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.numFidMap_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.numTable_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.numS3Bucket_VALUE)) {
      CLDBProto.VolumeQuotaInfo q = getVolumeQuotaInfo();
      retval.setVolQuota(q);
      if (savedVolProps.hasVolumeQuotaSizeMB()) {
        volProps.setVolumeQuotaSizeMB(savedVolProps.getVolumeQuotaSizeMB());
      }
      if (savedVolProps.hasVolumeQuotaAdvisorySizeMB()) {
        volProps.setVolumeQuotaAdvisorySizeMB(savedVolProps.getVolumeQuotaAdvisorySizeMB());
      }
    }
  }
  /**
   * Computes, for an EC-tier frontend, the share of stripes in each slot of the backend's
   * degraded-stripe counts, the last slot holding perfect stripes; the array has parity columns
   * plus two slots. Locally held data counts as perfect frontend stripes. Returns null when the
   * backend is unknown or no stripes exist.
   */
  private List<Integer> populateDataRobustnessInfo(CLDBProto.VolumeProperties frontendVolProps) {
    CLDBProto.TierRelationships tierRelationship = frontendVolProps.getTierRelationships();
    if (tierRelationship == null) {
      return null;
    }
    int backendVolumeId = tierRelationship.getBackendEcVolumeId();
    CLDBProto.VolumeProperties backendVolProps = activeVolumeMap.getVolumeProperties(backendVolumeId);
    if (backendVolProps == null) {
      LOG.warn("unable to fetch VolumeProperties of EC backend of volume {} backend_volumeid: {}",
              frontendVolProps.getVolumeName(), backendVolumeId);
      return null;
    }
    int totalStripes = 0;
    int stripesCount[] = new int[backendVolProps.getNumECParityColumns() + 2];
    List<CLDBProto.CgTableEntry> containerGroups = ContainerGroupDB.getInstance().getContainerGroups(backendVolumeId);
    for (CLDBProto.CgTableEntry cg : containerGroups) {
      // total stripes to be calculated irrespective of whether perf/degraded container
      totalStripes += addCgStripesCount(cg, stripesCount, frontendVolProps.getVolumeName());
    }
    // Example: backend parity 2 gives 4 slots; one group with 10 valid stripes and degraded counts
    // [2, 3] adds 2 to slot 0, 3 to slot 1, 7 to the last and 12 to the total; 25 frontend stripes
    // make the total 37 and the last slot 32, so the percentages are 5, 8, 0 and 86.
    int numFrontendStripes = (int) getNumFrontendStripes(backendVolProps);
    totalStripes += numFrontendStripes;
    if (totalStripes == 0) {
      return null;
    }
    stripesCount[stripesCount.length - 1] += numFrontendStripes;
    List<Integer> retval = new ArrayList<>(stripesCount.length);
    for (int i = 0; i < stripesCount.length; i++) {
      retval.add(stripesCount[i] * 100 / totalStripes);
    }
    return retval;
  }
  /**
   * Stripe size in MB: stripe depth, 4 when unset, times data columns, e.g. 4 times 6 is 24.
   */
  private int getStripeFactor(CLDBProto.VolumeProperties volProps) {
    int ecStripeDepthMB = volProps.hasEcStripeDepthMB() ? volProps.getEcStripeDepthMB() :
            4;
    return ecStripeDepthMB * volProps.getNumECDataColumns();
  }
  /**
   * Adds one group's degraded counts into stripesCount slot by slot and its perfect stripes into
   * the last slot. Slot 0 counts are added to the group total, while the other slots are
   * subtracted from the valid stripes to give perfect stripes.
   */
  private int addCgStripesCount(CLDBProto.CgTableEntry cg, int[] stripesCount, String volumeName) {
    int numCgStripes = cg.getNumValidStripes();
    int numCgDegradedCount = 0;
    for (int i = 0; i < cg.getNumDegradedStripesCount(); i++) {
      stripesCount[i] += cg.getNumDegradedStripes(i);
      if (i == 0) {
        numCgStripes += cg.getNumDegradedStripes(i);
      } else {
        numCgDegradedCount += cg.getNumDegradedStripes(i);
      }
    }
    stripesCount[stripesCount.length - 1] += cg.getNumValidStripes() - numCgDegradedCount;
    LOG.trace("[data_robustness_percentage] volume: {} cgId: {} num_stripes: {} valid_stripes: {}" +
                    " degraded_stripes_counts: {} perfect_stripes: {}",
            volumeName, cg.getContainerGroupId(), cg.getNumStripes(), cg.getNumValidStripes(),
            cg.getNumDegradedStripesList(), (cg.getNumValidStripes() - numCgDegradedCount));
    return numCgStripes;
  }
  /**
   * Local data not yet offloaded divided by the stripe size, e.g. (1000 - 200) / 24 = 33 stripes.
   */
  private long getNumFrontendStripes(CLDBProto.VolumeProperties volProps) {
    return (getUsed() - getOffloaded()) / getStripeFactor(volProps);
  }

  /**
   * Fills tier job, gateway and tier statistics columns; any exception is logged and the fields
   * not yet set stay empty.
   */
  private void populateTieredProperites(int volumeId,
                                        BitSet columns,
                                        CLDBProto.VolumeInfo.Builder vol) {
    try {
      CLDBProto.OffloadTask offloadTask = TierTaskStore.getInstance().offloadRecallTaskLookup(getVolumeId());
      CLDBProto.VolumeTierStats volTierStats = getVolumeTierStats();
      if(isVolumeTieringSuspended())
        vol.setAbortInternalInProgress(true);

      //populate job info for this volume
      if (offloadTask != null) {
        if (columns.get(CLDBProto.VolumeInfoFields.tierJobType.getNumber()) && offloadTask.hasOp()) {
          vol.setTierJobType(offloadTask.getOp());
        }
        if (columns.get(CLDBProto.VolumeInfoFields.tierJobState.getNumber()) && offloadTask.hasState()) {
          vol.setTierJobState(offloadTask.getState());
          if (offloadTask.hasStatus()) {
            vol.setTierJobStatusCode(offloadTask.getStatus());
          }
          if (offloadTask.hasNRetry()) {
            vol.setTierJobNRetry(offloadTask.getNRetry());
          }
        }
        if (columns.get(CLDBProto.VolumeInfoFields.tierJobStartTime.getNumber()) && offloadTask.hasStartTime()) {
          vol.setTierJobStartTime(offloadTask.getStartTime());
        }
        if (columns.get(CLDBProto.VolumeInfoFields.tierJobEndTime.getNumber()) && offloadTask.hasEndTime()) {
          vol.setTierJobEndTime(offloadTask.getEndTime());
        }
        if (columns.get(CLDBProto.VolumeInfoFields.gatewayIps.getNumber()) && offloadTask.getIpsCount() > 0) {
          vol.addAllGatewayIps(offloadTask.getIpsList());
        }
      }

      // Fill in the gateway info for this volume
      if (vol.getGatewayIpsCount() == 0) {
        // Falls back to the current gateway's addresses when the job gave none.
        TierGateway tg = tierGatewayHandler.getTierGateway(gatewayId);
        if (tg != null && tg.getIPAddressList() != null && tg.getIPAddressList().size() > 0) {
          vol.addAllGatewayIps(tg.getIPAddressList());
        }
      }

      // Populate tier stats for this volume
      if (volTierStats != null) {
        // Requested statistics absent from the report are reported as 0.
        if (columns.get(CLDBProto.VolumeInfoFields.tierJobProgress.getNumber())) {
          if (volTierStats.hasJobProgressInPercentage()) {
            vol.setTierJobProgress(volTierStats.getJobProgressInPercentage());
          }
          else {
            vol.setTierJobProgress(0);
          }
        }
        if (columns.get(CLDBProto.VolumeInfoFields.tierJobTotalTierSizeMB.getNumber())) {
          if (volTierStats.hasTierDataSize()) {
            vol.setTierJobTotalTierSizeMB(volTierStats.getTierDataSize());
          }
          else {
            vol.setTierJobTotalTierSizeMB(0);
          }
        }
        if (columns.get(CLDBProto.VolumeInfoFields.tierOffloadAvgThroughputMBPS.getNumber())) {
          if (volTierStats.hasOffloadAvgThroughput()) {
            vol.setTierOffloadAvgThroughputMBPS(volTierStats.getOffloadAvgThroughput());
          }
          else {
            vol.setTierOffloadAvgThroughputMBPS(0);
          }
        }
        if (columns.get(CLDBProto.VolumeInfoFields.tierRecallAvgThroughputMBPS.getNumber())) {
          if (volTierStats.hasRecallAvgThroughput()) {
            vol.setTierRecallAvgThroughputMBPS(volTierStats.getRecallAvgThroughput());
          }
          else {
            vol.setTierRecallAvgThroughputMBPS(0);
          }
        }
      }
    } catch (Exception e) {
      LOG.error("Exception while getting getTierJobStatus, error ", e);
    }
  }
  /**
   * Copies tier name and type from TierManager and the requested tier property fields into a fresh
   * tier properties message; any volume with tier properties is shown with offload enabled.
   */
  private void addTierParams(CLDBProto.VolumeInfo.Builder vol,
                             BitSet columns,
                             CLDBProto.VolumeProperties.Builder volProps,
                             CLDBProto.VolumeProperties savedVolProps) {

    CLDBProto.VolumeTieringProperties volTierProps = (savedVolProps.hasTierProps() ? savedVolProps.getTierProps() : null);
    
    if (volTierProps == null)
      return;

    if (volTierProps.hasTierId()) {
      CLDBProto.TierProperties tierProps = TierManager.getInstance().tierLookup(volTierProps.getTierId());
      if(tierProps != null && tierProps.hasTierName()) {
        vol.setTierName(tierProps.getTierName());
      }
      if (tierProps != null && tierProps.hasTierType()) {
        vol.setTierType(tierProps.getTierType());
      }
    }

    CLDBProto.VolumeTieringProperties.Builder newTierProps = CLDBProto.VolumeTieringProperties.newBuilder();
    volProps.setIsTierOffloadEnable(true);
    if (volTierProps.hasTierId() && columns.get(CLDBProto.VolumeInfoFields.tierId.getNumber())) {
      newTierProps.setTierId(volTierProps.getTierId());
    }
    if (volTierProps.hasRuleId() && columns.get(CLDBProto.VolumeInfoFields.tierRuleId.getNumber())) {
      newTierProps.setRuleId(volTierProps.getRuleId());
    }
    if (volTierProps.hasScheduleId() && columns.get(CLDBProto.VolumeInfoFields.tierScheduleId.getNumber())) {
      newTierProps.setScheduleId(volTierProps.getScheduleId());
    }
    if(volTierProps.hasTierEncryption() &&
            columns.get(CLDBProto.VolumeInfoFields.isTierEncryptionEnable.getNumber())) {
      newTierProps.setTierEncryption(volTierProps.getTierEncryption());
    }
    // Example: 172800 seconds are reported as 2 days; integer division drops partial days.
    if (volTierProps.hasRecallExpiryTime() &&
            columns.get(CLDBProto.VolumeInfoFields.tierRecallExpiryTime.getNumber())) {
      // stored in seconds, reported in days
      newTierProps.setRecallExpiryTime(volTierProps.getRecallExpiryTime() / 86400L);
    }
    volProps.setTierProps(newTierProps.build());
  }
  /**
   * Tier relationships are copied whatever was requested; EC columns and stripe depth only when
   * asked for and present.
   */
  private void addEcParams(BitSet columns,
                           CLDBProto.VolumeProperties.Builder volProps,
                           CLDBProto.VolumeProperties savedVolProps) {

    if (savedVolProps.hasTierRelationships()) {
      volProps.setTierRelationships(savedVolProps.getTierRelationships());
    }

    // add extra EC params
    if (columns.get(CLDBProto.VolumeInfoFields.ecScheme.getNumber()) &&
            savedVolProps.hasNumECDataColumns() && savedVolProps.hasNumECParityColumns()) {
      volProps.setNumECDataColumns(savedVolProps.getNumECDataColumns());
      volProps.setNumECParityColumns(savedVolProps.getNumECParityColumns());
      if (savedVolProps.hasNumECLocalParityColumns())
        volProps.setNumECLocalParityColumns(savedVolProps.getNumECLocalParityColumns());
    }
    if (columns.get(CLDBProto.VolumeInfoFields.ecStripeDepthMB.getNumber()) &&
            savedVolProps.hasEcStripeDepthMB()) {
      volProps.setEcStripeDepthMB(savedVolProps.getEcStripeDepthMB());
    }
    if (columns.get(CLDBProto.VolumeInfoFields.ecBackendVolumeName.getNumber()) &&
            savedVolProps.hasEcStripeDepthMB()) {
      volProps.setEcStripeDepthMB(savedVolProps.getEcStripeDepthMB());
    }
  }
  /**
   * Adds each requested built-in alarm and every requested pluggable volume alarm, whose id is its
   * bit index in columns.
   */
  private void addAlarms(BitSet columns,
                         CLDBProto.VolumeInfo.Builder vol,
                         VolumeAlarms alarmsObj) {

    if (alarmsObj == null) {
      return;
    }
    if (columns.get(CLDBProto.VolumeInfoFields.SnapshotFailureAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_SNAPSHOT_FAILURE));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.MirrorFailureAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_MIRROR_FAILURE));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.DataUnderReplicatedAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_DATA_UNDER_REPLICATED));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.DataUnavailableAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_DATA_UNAVAILABLE));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.AdvisoryQuotaExceededAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.QuotaExceededAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_QUOTA_EXCEEDED));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.NoNodesInTopologyAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_NO_NODES_IN_TOPOLOGY));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.AlmostFullTopologyAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_ALMOST_FULL));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.FullTopologyAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_TOPOLOGY_FULL));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.InodesExceededAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_INODES_EXCEEDED));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.BecomeMasterStuckAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_BECOME_MASTER_STUCK));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.ContainersNonLocalAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_DATA_CONTAINERS_NONLOCAL));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.CannotMirrorAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_CANNOT_MIRROR));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.OffloadRecallFailureAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_OFFLOAD_RECALL_FAILURE));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.CompactionFailureAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_COMPACTION_FAILURE));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.DegradedEcStripesAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_DEGRADED_EC_STRIPES));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.CriticallyDegradedEcStripesAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_CRITICALLY_DEGRADED_EC_STRIPES));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.EcDataUnavailableAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_EC_DATA_UNAVAILABLE));
    }
    if (columns.get(CLDBProto.VolumeInfoFields.SnaprestoreMaxretriesExceededAlarm.getNumber())) {
      vol.addVolumeAlarms(alarmsObj.fetchAlarm(Common.AlarmId.VOLUME_ALARM_SNAPRESTORE_MAXRETRIES_EXCEEDED));
    }
    // add pluggable alarms
    PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
    for (Common.PluggableAlarm pluggableAlarm : pluggableAlarms.getVolumeAlarms()) {
      if (columns.get(pluggableAlarm.getId())) {
        vol.addVolumeAlarms(alarmsObj.fetchAlarm(new AlarmKey(pluggableAlarm, alarmsObj.getUniquifier())));
      }
    }
  }
  /**
   * Looked up under snapshotsLock; null for unknown ids.
   */
  CLDBProto.SnapshotInfo getSnapshotInfo(Integer snapshotId) {
    snapshotsLock.lock();
    try {
      return snapshotInfos.get(snapshotId);
    } finally {
      snapshotsLock.unlock();
    }
  }
  /**
   * Marks the snapshot as being removed so size updates back off, removes it through SnapshotDB,
   * then drops it from memory under the volume lock. On failure the mark is undone only if this
   * call set it, and errno defaults to 5 when nothing else set one.
   */
  public CLDBProto.SnapshotInfo removeSnapshotInfo(CLDBProto.SnapshotInfo sInfo,
                                                   int volumeId,
                                                   Status retStatus) {

    boolean markedForRemoval = markForRemoval(sInfo.getSnapshotId());
    CLDBProto.SnapshotInfo updatedInfo = snapshotRemoveInternal(getVolumeProperties(), sInfo, retStatus);
    if (updatedInfo == null) {
      if (markedForRemoval) {
        unMarkRemoval(sInfo.getSnapshotId());
      }
      if (retStatus.getErrno() == 0)
        retStatus.setErrno(5);  // EIO
      return null;
    }
    activeVolumeMap.volumesLock.lock(volumeId);
    try {
      removeSnapshotInfo(Integer.valueOf(sInfo.getSnapshotId()));
    } finally {
      activeVolumeMap.volumesLock.unlock(volumeId);
    }
    return updatedInfo;
  }
  /**
   * Internal method to remove snapshot, done while holding the snapshot's purge lock.
   * Refuses to remove a snapshot that is currently being restored.
   */
  private CLDBProto.SnapshotInfo snapshotRemoveInternal(CLDBProto.VolumeProperties volProps,
                                                        CLDBProto.SnapshotInfo sInfo,
                                                        Status retStatus) {
    // Rereads the snapshot from SnapshotDB under its purge lock; if it is gone, null is returned
    // and the caller treats that as a failure.
    int snapshotId = sInfo.getSnapshotId();
    Table.getInstance().purgeSnapshotLocks.lock(snapshotId);
    try {
      if(isSnapshotRestoreInProgress() &&
              volProps.hasSnapshotRestoreInfo() &&
              (snapshotId == (volProps.getSnapshotRestoreInfo().getSnapshotId()))) {
        LOG.error("restore operation is in progress for given snapshot {}, snapshotId: {}",
                sInfo.getSnapshotName(), snapshotId);
        retStatus.setErrno(1);
        retStatus.setErrorMsg("restore operation is in progress for given snapshot " +
                            sInfo.getSnapshotName());
        return null;
      }

      /*
       * Get the most up to date information for this snapshot.
       */
      sInfo = SnapshotDB.getInstance().getSnapshotInfo(snapshotId, true);
      if (sInfo != null) {
        sInfo = SnapshotDB.getInstance().snapshotRemove(volProps, sInfo, retStatus);
        // cancel any pending size update for the removed snapshot
        SnapshotSizeProcessor.getInstance().cancelSizeUpdate(snapshotId);
      }
      return sInfo;
    } finally {
      Table.getInstance().purgeSnapshotLocks.unlock(snapshotId);
    }
  }
  /**
   * Clears the removal mark and the map entry together under snapshotsLock, then recounts the
   * snapshots under volumeLock.
   */
  private void removeSnapshotInfo(Integer snapshotId) {

    snapshotsLock.lock();
    try {
      synchronized(this) {
        if (ssRemovalInProgress != null) {
          ssRemovalInProgress.remove(snapshotId);
          if (ssRemovalInProgress.isEmpty()) {
            ssRemovalInProgress = null;
          }
        }
      }
      snapshotInfos.remove(snapshotId);
    } finally {
      snapshotsLock.unlock();
    }
    decrNumSnapshots();
  }
  /*
   * Sums the owned size of the snapshots created after the previous
   * snapshot and up to the current one.
   */
  public long getDataSizeToMirror(Integer prevSnapshotId, Integer curSnapshotId) {
    // Example: previous created at 100 and current at 300, with snapshots at 200 of 20 MB and 300
    // of 30 MB, gives 50. A previous id of 0 starts from the beginning; an unknown previous or
    // current id gives 0. The sum is kept in an int.
    int dataSizeMB = 0;
    if (curSnapshotId == 0)
      return (dataSizeMB);
    snapshotsLock.lock();
    try {
      CLDBProto.SnapshotInfo curSnapshotInfo = snapshotInfos.get(curSnapshotId);
      if (curSnapshotInfo != null) {
        long prevSnapCreateTime = 0;
        CLDBProto.SnapshotInfo prevSnapshotInfo = null;
        if (prevSnapshotId != 0) {
          prevSnapshotInfo = snapshotInfos.get(prevSnapshotId);
          if (prevSnapshotInfo != null) {
            prevSnapCreateTime = prevSnapshotInfo.getCreateTime();
          } else return (dataSizeMB);
        }
        long curSnapCreateTime = curSnapshotInfo.getCreateTime();
        for (Map.Entry<Integer, CLDBProto.SnapshotInfo> snapEntry : snapshotInfos.entrySet()) {
          CLDBProto.SnapshotInfo snapInfo = snapEntry.getValue();
          long snapCreateTime = snapInfo.getCreateTime();
          if (snapCreateTime > prevSnapCreateTime &&
              snapCreateTime <= curSnapCreateTime) {
            dataSizeMB += snapInfo.getSnapshotOwnedSizeMB();
          }
        }
      } else {
        return (dataSizeMB);
      }
    } finally {
      snapshotsLock.unlock();
    }
    return (dataSizeMB);
  }
  /**
   * Offloaded and purged are read without atomicOpLock.
   */
  public long getOffloaded() {
    return offloaded;
  }
  public long getPurged() {
    return purged;
  }
  /**
   * Creates the cache only when asked and none exists; otherwise it may return null.
   */
  public synchronized ContainerGroupCache getContainerGroupCache(boolean create) {
    if (cgCache == null && create)
      cgCache = new ContainerGroupCache(this);
    return cgCache;
  }
  /**
   * Both the number of active servers and the number not resyncing must reach the replication
   * factor, e.g. factor 3 with three active servers, one of them resyncing, is not enough.
   */
  public boolean enoughActiveReplicasPresent(CLDBProto.ContainerInfo cinfo) {
    int replFactor = activeVolumeMap.getNumReplForContainer(cinfo, getVolumeProperties());
    if (cinfo.getAServersCount() < replFactor)
      return false;

    int validActiveReplicas = 0;
    for (Common.Server server : cinfo.getAServersList()) {
      if (!server.getResync())
        validActiveReplicas++;
    }
    return validActiveReplicas >= replFactor;
  }
  public synchronized void setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates volTieringState) {
    volTieringInfo.suspendVolAssignTaskState = volTieringState;
  }
  public synchronized CLDBProto.SuspendVolTieringTaskStates getSuspendTieredVolumeState() {
    return volTieringInfo.suspendVolAssignTaskState;
  }
  /**
   * Any state other than Released, including transitional ones, counts as in progress.
   */
  public synchronized boolean isTieringSuspensionInProgress() {
    return (volTieringInfo.suspendVolAssignTaskState != CLDBProto.SuspendVolTieringTaskStates.Released);
  }
  /**
   * The cookie accessors take no lock, unlike the suspend state accessors.
   */
  public void setSuspendTieringCookie(long cookie) {
    volTieringInfo.suspendTieringCookie = cookie;
  }
  public long getSuspendTieringCookie() {
    return volTieringInfo.suspendTieringCookie;
  }
  public void resetSuspendTieringCookie() {
    volTieringInfo.suspendTieringCookie = -1L;
  }
  public boolean hasSuspendTieringCookie() {
    return (volTieringInfo.suspendTieringCookie != -1L);
  }
  /**
   * Suspended either by the in-memory state machine or by a suspender other than NoOwner recorded
   * in the properties.
   */
  public synchronized boolean isVolumeTieringSuspended() {
    return (volTieringInfo.suspendVolAssignTaskState == CLDBProto.SuspendVolTieringTaskStates.Suspended) ||
            (getVolumeProperties().hasTieringSuspendedBy() &&
                    getVolumeProperties().getTieringSuspendedBy() != CLDBProto.RevokeSmOwner.NoOwner);
  }
  /* 
   * Set isBalancingInProgress bit in volume properties 
   */ 
  public int setBalancingInProgressFlag(Integer volumeId, boolean value) {
    volumeLock.lock();
    try {
      if (value == volumeProperties.getIsBalancingInProgress()) {
        return (0);
      }

      CLDBProto.VolumeProperties newVolumeProperties = 
          CLDBProto.VolumeProperties.newBuilder(volumeProperties)
          .setIsBalancingInProgress(value).build();

      int status = tableStore.updateVolumeProperties(newVolumeProperties);
      if  (status == 0)
        volumeProperties = newVolumeProperties;
      return(status);
    } finally {
      volumeLock.unlock();
    }
  }
  /**
   * True only while restore info exists with inProgress set.
   */
  public boolean isSnapshotRestoreInProgress() {
    CLDBProto.VolumeProperties volProp = getVolumeProperties();
    if (volProp.hasSnapshotRestoreInfo() &&
            volProp.getSnapshotRestoreInfo().getInProgress()) {
      return(true);
    } else {
      return(false);
    }
  }

    /*
     * True for the CLDB store volume, internal tier volumes and tier
     * backend volumes.
     */
    public boolean isSpecialVolumeForSnapshotRestore() {
        // Matches the default store volume name from the cluster defaults, names with the internal
        // tier prefix, or any volume with a backend volume type.
        CLDBProto.VolumeProperties volProp = getVolumeProperties();
        if (volProp.getVolumeName().equals(
                Common.MapRClusterDefaults.getDefaultInstance().getCldbStoreName())
                || volProp.getVolumeName().startsWith("mapr.internal.tier")
                || (volProp.hasTierRelationships() &&
                    volProp.getTierRelationships().hasBackendVolumeType()) ) {
            return true;
        }

        return false;
    }
    public void setSnapshotRestoreVolumeTaskLocked(
            SnapshotRestoreVolumeTask srVolumeTask) {
        this.snapRestoreVolumeTask = srVolumeTask;
    }
    public SnapshotRestoreVolumeTask getSnapshotRestoreVolumeTask() {
        return this.snapRestoreVolumeTask;
    }
    /**
     * Starts a snapshot restore: under the volume lock and the snapshot's purge lock it rejects
     * deleting volumes (2), a restore already running (17) and mounted volumes when the
     * configuration requires unmounting (1). It then records the restore, sets needsGfsck,
     * read-only and a new restore epoch, writes them, tells file servers and stores the task. Any
     * exception returns false.
     */
    public boolean addSnapshotRestoreInfo(int volumeId, int snapshotId,
            boolean needsGfsck, Status retStatus,
            SnapshotRestoreVolumeTask srVolumeTask) {
        retStatus.setErrno(0);
        activeVolumeMap.volumesLock.lock(volumeId);
        Table.getInstance().purgeSnapshotLocks.lock(snapshotId);

        try {
            CLDBProto.VolumeProperties volProp = getVolumeProperties();
            if (volProp.getDeleteInProg()) {
                LOG.debug("[SnapRestore] Volume: {} is marked for delete",
                        volumeId);
                retStatus.setErrno(2);
                retStatus.setErrorMsg("volume is marked for delete");
                return false;
            }

            if (isSnapshotRestoreInProgress()) {
                retStatus.setErrno(17);
                retStatus.setErrorMsg("snapshot restore instance already "
                        + "running for given volume");
                return false;
            }

            if (conf.allowSnapshotRestoreOnUnmountOnly() && volProp.getMounted()) {
                retStatus.setErrno(1);
                retStatus.setErrorMsg("volume is not unmounted");
                return false;
            }

            // The new epoch comes from ClusterEpochManager.compareAndGet given the current one.
            long currSREpoch = volProp.getSnapshotRestoreEpoch();
            long newSREpoch = ClusterEpochManager.getInstance()
                    .compareAndGet(currSREpoch);

            Common.SnapshotRestoreInfo.Builder srInfo = Common.SnapshotRestoreInfo
                    .newBuilder().setSnapshotId(snapshotId).setInProgress(true)
                    .setStatus(0);
            CLDBProto.VolumeProperties newVolProps = CLDBProto.VolumeProperties
                    .newBuilder(volProp).setSnapshotRestoreInfo(srInfo.build())
                    .setNeedsGfsck(needsGfsck).setReadOnly(true)
                    .setSnapshotRestoreEpoch(newSREpoch).build();

            // Written once through volumeUpdate and, on success, again through
            // setVolumeProperties, which also refreshes memory.
            int status = tableStore.volumeUpdate(volumeId,
                    optimizeVolPropsForTable(newVolProps));
            if (status == 0) {
                setVolumeProperties(newVolProps);
            }

            // getFSVolumeProperties also rebuilds the cached command before the message is queued.
            Common.FSVolumeProperties fsVolProps = getFSVolumeProperties();
            if (fsVolProps != null) {
                LOG.info("[SnapRestore] Volume: {} is marked for snapshot restore"
                        + ", Multicasting VOLUME_PROPERTIES message", volumeId);
                VolumeManager volumeManager = VolumeManager.getInstance();
                volumeManager.queueVolumePropertiesMessage(this);
            }
            setSnapshotRestoreVolumeTaskLocked(srVolumeTask);
        } catch (Exception e) {
            LOG.error("[SnapRestore] Exception in queuing command for volume: {}", volumeId);
            return false;
        } finally {
            activeVolumeMap.volumesLock.unlock(volumeId);
            Table.getInstance().purgeSnapshotLocks.unlock(snapshotId);
        }
        return true;
    }
    /*
     * Mark snapshotRestore done for volume (clears the in-progress flag and
     * the read-only state, and sends the new properties to FS).
     */
    public void MarkSnapshotRestoreDone(int volumeId) {
        // Does nothing for deleting volumes or when no restore is in progress; otherwise keeps the
        // snapshot id and status but clears the flag and read-only, writes, and queues new
        // properties for file servers.
        activeVolumeMap.volumesLock.lock(volumeId);
        try {
            CLDBProto.VolumeProperties volProp = getVolumeProperties();
            if (volProp.getDeleteInProg())
                return;

            if (isSnapshotRestoreInProgress() == false) {
                LOG.error(
                        "[SnapRestore] Failed to mark status as operation is not running, volumeId: {}",
                        volumeId);
                return;
            }

            Common.SnapshotRestoreInfo oldSRInfo = volProp
                    .getSnapshotRestoreInfo();
            Common.SnapshotRestoreInfo.Builder newSRInfo = Common.SnapshotRestoreInfo
                    .newBuilder(oldSRInfo).setInProgress(false);
            // we don't set error if any
            CLDBProto.VolumeProperties newVolProps = CLDBProto.VolumeProperties
                    .newBuilder(volProp).setSnapshotRestoreInfo(newSRInfo.build())
                    .setReadOnly(false).build();

            int status = tableStore.volumeUpdate(volumeId,
                    optimizeVolPropsForTable(newVolProps));
            if (status == 0) {
                setVolumeProperties(newVolProps);
            }

            Common.FSVolumeProperties fsVolProps = getFSVolumeProperties();
            if (fsVolProps != null) {
                LOG.info("[SnapRestore] volune: {} is done with snapshot restore, Multicasting VOLUME_PROPERTIES message",
                        volumeId);
                VolumeManager volumeManager = VolumeManager.getInstance();
                volumeManager.queueVolumePropertiesMessage(this);
            }
        } catch (Exception e) {
            LOG.error("[SnapRestore] Exception in queuing command for volume: {}", volumeId);
        } finally {
            activeVolumeMap.volumesLock.unlock(volumeId);
        }
    }
    /**
     * Fetches the key from the table store once and caches it; returns a new Key built from the
     * cached one, or null when tier encryption is off.
     */
    public Security.Key getTierEncryptionKey() {
        if (volumeProperties.hasTierProps()
                && volumeProperties.getTierProps().hasTierEncryption()
                && volumeProperties.getTierProps().getTierEncryption()) {
            if (encryptionKey == null)
                encryptionKey = tableStore.getTierEncryptionKey(getVolumeId());
            Security.Key copyKey = Security.Key.newBuilder(
                    encryptionKey).build();
            return copyKey;
        } else {
            return null;
        }
    }
    /**
     * Set and read under the object monitor, the same monitor the task status checks use.
     */
    public void setTierTask(CLDBProto.TierTask tierTask) {
        synchronized (this) {
            this.tierTask = tierTask;
        }
    }
    public CLDBProto.TierTask getTierTask() {
        CLDBProto.TierTask tTask = null ;
        synchronized (this) {
            tTask = this.tierTask ;
        }
        return tTask;
    }
    /**
     * Replaces the stats without the sequence checks of updateVolumeTierStats.
     */
    public void setTierStats(CLDBProto.VolumeTierStats volTierStats) {
        this.volTierStats = volTierStats;
    }
    public void setIsStaleAssignment() {
        this.isStaleAssignment = true;
    }
    public void resetIsStaleAssignment() {
        this.isStaleAssignment = false;
    }
    public boolean isAssignmentStaled() {
        return this.isStaleAssignment;
    }
}
