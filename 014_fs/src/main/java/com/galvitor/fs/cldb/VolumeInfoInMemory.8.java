package com.galvitor.fs.cldb;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.alarms.AlarmKey;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.ec.ContainerGroupCache;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.proto.Common;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeInfoInMemory implements Filterable {

  private static final Logger LOG = LogManager.getLogger(VolumeInfoInMemory.class);

  private Lock volumeLock;
  private Lock snapshotsLock;
  private long gatewayId;
  private CLDBProto.VolumeTierStats volTierStats;
  private long offloaded;
  private long purged;
  private CLDBProto.VolumeProperties volumeProperties;
  private Map<Integer, Integer> ssRemovalInProgress;
  private Hashtable<Integer, CLDBProto.SnapshotInfo> snapshotInfos;
  private final Table tableStore;
  private final ActiveVolumeMap activeVolumeMap;
  private final TierGatewayHandler tierGatewayHandler;
  private ContainerGroupCache cgCache;
  private VolumeTieringInfo volTieringInfo;

  private void populateTieredProperites(int volumeId,
                                        BitSet columns,
                                        CLDBProto.VolumeInfo.Builder vol) {
    try {
      CLDBProto.OffloadTask offloadTask = TierTaskStore.getInstance().offloadRecallTaskLookup(getVolumeId());
      CLDBProto.VolumeTierStats volTierStats = getVolumeTierStats();
      // The abort flag is set whenever tiering is suspended, whether or not any column was
      // requested.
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
        TierGateway tg = tierGatewayHandler.getTierGateway(gatewayId);
        if (tg != null && tg.getIPAddressList() != null && tg.getIPAddressList().size() > 0) {
          vol.addAllGatewayIps(tg.getIPAddressList());
        }
      }

      // Populate tier stats for this volume
      if (volTierStats != null) {
        // With a stats object present, a requested field it lacks is reported as 0; with no stats
        // object, the fields stay unset.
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

  private void addTierParams(CLDBProto.VolumeInfo.Builder vol,
                             BitSet columns,
                             CLDBProto.VolumeProperties.Builder volProps,
                             CLDBProto.VolumeProperties savedVolProps) {

    CLDBProto.VolumeTieringProperties volTierProps = (savedVolProps.hasTierProps() ? savedVolProps.getTierProps() : null);
    
    // With no stored tier properties, volProps is left untouched and the offload flag is not set.
    if (volTierProps == null)
      return;

    if (volTierProps.hasTierId()) {
      // Tier name and type are filled whenever the tier is found, whatever the columns request.
      CLDBProto.TierProperties tierProps = TierManager.getInstance().tierLookup(volTierProps.getTierId());
      if(tierProps != null && tierProps.hasTierName()) {
        vol.setTierName(tierProps.getTierName());
      }
      if (tierProps != null && tierProps.hasTierType()) {
        vol.setTierType(tierProps.getTierType());
      }
    }

    // The stored tier properties are replaced by a fresh copy holding only the requested fields.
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
    // A day is 86400 seconds and the integer division truncates, so 259200 gives 3 and 100000
    // gives 1.
    if (volTierProps.hasRecallExpiryTime() &&
            columns.get(CLDBProto.VolumeInfoFields.tierRecallExpiryTime.getNumber())) {
      // stored in seconds, reported in days
      newTierProps.setRecallExpiryTime(volTierProps.getRecallExpiryTime() / 86400L);
    }
    volProps.setTierProps(newTierProps.build());
  }

  private void addEcParams(BitSet columns,
                           CLDBProto.VolumeProperties.Builder volProps,
                           CLDBProto.VolumeProperties savedVolProps) {

    // Tier relationships are copied whatever the columns request.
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

  private void addAlarms(BitSet columns,
                         CLDBProto.VolumeInfo.Builder vol,
                         VolumeAlarms alarmsObj) {

    // A null alarms object adds no alarms at all, pluggable ones included.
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
    // Pluggable alarm ids are tested against the same bitset as the field numbers, so they share
    // that numbering.
    for (Common.PluggableAlarm pluggableAlarm : pluggableAlarms.getVolumeAlarms()) {
      if (columns.get(pluggableAlarm.getId())) {
        // The key pairs the pluggable alarm with this volume's uniquifier.
        vol.addVolumeAlarms(alarmsObj.fetchAlarm(new AlarmKey(pluggableAlarm, alarmsObj.getUniquifier())));
      }
    }
  }

  /**
   * The lock covers only the lookup; the caller uses the returned message after it is released.
   */
  CLDBProto.SnapshotInfo getSnapshotInfo(Integer snapshotId) {
    snapshotsLock.lock();
    try {
      return snapshotInfos.get(snapshotId);
    } finally {
      snapshotsLock.unlock();
    }
  }

  public CLDBProto.SnapshotInfo removeSnapshotInfo(CLDBProto.SnapshotInfo sInfo,
                                                   int volumeId,
                                                   Status retStatus) {

    // The mark result is kept so that a failed removal undoes only a mark set by this call, and
    // leaves an existing mark in place.
    boolean markedForRemoval = markForRemoval(sInfo.getSnapshotId());
    CLDBProto.SnapshotInfo updatedInfo = snapshotRemoveInternal(getVolumeProperties(), sInfo, retStatus);
    if (updatedInfo == null) {
      if (markedForRemoval) {
        unMarkRemoval(sInfo.getSnapshotId());
      }
      // Errno 5 is used only when the removal path set no error, so a specific code such as 1 for
      // an in-progress restore is passed through unchanged.
      if (retStatus.getErrno() == 0)
        retStatus.setErrno(5);  // EIO
      return null;
    }
    // The purge lock is already released here; the volume lock is then taken around snapshotsLock
    // and the object monitor, so those three are always taken in that order.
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
    int snapshotId = sInfo.getSnapshotId();
    // The per-snapshot purge lock covers both the restore check and the database removal, and the
    // finally block releases it on every path, including the early return.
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

  private void removeSnapshotInfo(Integer snapshotId) {

    snapshotsLock.lock();
    try {
      // ssRemovalInProgress is guarded by this object's monitor and set back to null once empty,
      // so null means no removal is pending.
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
    // This runs outside snapshotsLock and runs even when the id was not in snapshotInfos.
    decrNumSnapshots();
  }

  /*
   * Sums the owned size of the snapshots created after the previous
   * snapshot and up to the current one.
   */
  public long getDataSizeToMirror(Integer prevSnapshotId, Integer curSnapshotId) {
    // The result is 0 when the current id is 0, the current snapshot is unknown, or a nonzero
    // previous id is unknown. A null id throws when unboxed.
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
        // The window is (prev create time, current create time]. With create times 10, 20 and 30,
        // prev at 10 and current at 30, the snapshots at 20 and 30 are summed. A previous id of 0
        // starts the window at 0.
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

  public long getOffloaded() {
    return offloaded;
  }

  public long getPurged() {
    return purged;
  }

  /**
   * Creation is synchronized so only one cache is ever built. With create false this returns null
   * until some caller has built it.
   */
  public synchronized ContainerGroupCache getContainerGroupCache(boolean create) {
    if (cgCache == null && create)
      cgCache = new ContainerGroupCache(this);
    return cgCache;
  }

  /**
   * The raw replica count is checked first; then resyncing servers are excluded. With a factor of
   * 3 and three active servers, one of them resyncing, only 2 count and the result is false.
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

  public synchronized boolean isTieringSuspensionInProgress() {
    // Every state other than Released counts as in progress, including Suspended.
    return (volTieringInfo.suspendVolAssignTaskState != CLDBProto.SuspendVolTieringTaskStates.Released);
  }
  public void setSuspendTieringCookie(long cookie) {
    volTieringInfo.suspendTieringCookie = cookie;
  }
  public long getSuspendTieringCookie() {
    return volTieringInfo.suspendTieringCookie;
  }
  public void resetSuspendTieringCookie() {
    // -1 marks the absence of a cookie, so a real cookie can never be -1.
    volTieringInfo.suspendTieringCookie = -1L;
  }
  public boolean hasSuspendTieringCookie() {
    return (volTieringInfo.suspendTieringCookie != -1L);
  }

  public synchronized boolean isVolumeTieringSuspended() {
    // Suspended means either the in-memory state is Suspended or the stored properties name an
    // owner other than NoOwner.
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
      // When the flag already matches, nothing is written and 0 is returned.
      if (value == volumeProperties.getIsBalancingInProgress()) {
        return (0);
      }

      CLDBProto.VolumeProperties newVolumeProperties = 
          CLDBProto.VolumeProperties.newBuilder(volumeProperties)
          .setIsBalancingInProgress(value).build();

      // Memory is updated only after the table write returns 0, so a failed write leaves both as
      // they were, and its status is returned.
      int status = tableStore.updateVolumeProperties(newVolumeProperties);
      if  (status == 0)
        volumeProperties = newVolumeProperties;
      return(status);
    } finally {
      volumeLock.unlock();
    }
  }
  public boolean isSnapshotRestoreInProgress() {
    CLDBProto.VolumeProperties volProp = getVolumeProperties();
    if (volProp.hasSnapshotRestoreInfo() &&
            volProp.getSnapshotRestoreInfo().getInProgress()) {
      return(true);
    } else {
      return(false);
    }
  }
}
