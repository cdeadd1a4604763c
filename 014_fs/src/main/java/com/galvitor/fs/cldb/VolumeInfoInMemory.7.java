package com.galvitor.fs.cldb;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.ec.ContainerGroupDB;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * In-memory view of one volume that builds VolumeInfo replies holding only the fields a caller
 * asks for.
 */
public class VolumeInfoInMemory implements Filterable {
  private static final Logger LOG = LogManager.getLogger(VolumeInfoInMemory.class);

  private final static ActiveContainersMap containersMap = ActiveContainersMap.getInstance();
  private static final StorageLabelManager storageLabelMgr = StorageLabelManager.getInstance();
  private static final VolumeManager volumeManager = VolumeManager.getInstance();


  private CLDBProto.VolumeProperties volumeProperties;

  private final CLDBConfiguration conf;
  private final ActiveVolumeMap activeVolumeMap;

  /* return a volinfo for this volume.
   * param: bitset of the fields that the caller wants.
   */
  CLDBProto.VolumeInfo getVolInfo(BitSet columns) {
    // Only fields whose VolumeInfoFields bit is set in columns are copied, so unrequested fields
    // stay unset in the reply.
    CLDBProto.VolumeInfo.Builder retval = CLDBProto.VolumeInfo.newBuilder();
    CLDBProto.VolumeProperties.Builder volProps = CLDBProto.VolumeProperties.newBuilder();
    // Every copy below reads from this one VolumeProperties reference.
    CLDBProto.VolumeProperties savedVolProps = this.getVolumeProperties();
    if (savedVolProps.hasParentFid()) {
      Common.FidMsg parentFid = Common.FidMsg.newBuilder(savedVolProps.getParentFid()).build();
      volProps.setParentFid(parentFid);
    }
    // The parent volume id is copied only for a mounted volume, whatever columns asks for.
    if (savedVolProps.getMounted()) {
      volProps.setParentVolumeId(savedVolProps.getParentVolumeId());
    }
    // Robustness percentages are computed only for volumes with an EC tier, and nothing is added
    // when the helper returns null.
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
      // Any one of the three replication columns brings the whole replication policy.
      volProps.setReplicationPolicy(savedVolProps.getReplicationPolicy());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.namespaceContainerNumReplicas_VALUE)) {
      int val;
      // Namespace containers use the data replication count unless namespace replication is
      // enabled for this volume.
      val = savedVolProps.getReplicationPolicy().getNumReplicas();
      if (this.isNamespaceReplicationEnabled()) {
        val = savedVolProps.getNumNamespaceReplicas();
      }
      volProps.setNumNamespaceReplicas(val);
    }

    if (columns.get(CLDBProto.VolumeInfoFields.namespaceContainerMinReplicas_VALUE)) {
      int val;
      // Follows the same fallback as the namespace replica count above.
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
      // With rackPath the policy is copied again unless numReplicas already asked for it; copying
      // it twice just writes the same value.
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
      // An access time of 0 is left out of the reply.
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
      // The policy name and id are set together, and only when the id resolves to a policy that
      // has a name.
      if (policy != null && policy.hasPolicyName()) {
        volProps.setSchedulingPolicyName(policy.getPolicyName());
        volProps.setSchedulingPolicyId(savedVolProps.getSchedulingPolicyId());
      }
    }

    if (columns.get(CLDBProto.VolumeInfoFields.mirrorSchedule_VALUE) &&
            savedVolProps.hasMirrorSchedulingPolicyId()) {
      volProps.setMirrorSchedulingPolicyId(savedVolProps.getMirrorSchedulingPolicyId());
    }

    if (columns.get(CLDBProto.VolumeInfoFields.snapshotcount_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.snapshotUsed_VALUE)
            || columns.get(CLDBProto.VolumeInfoFields.totalUsed_VALUE)) {
      // If totalUsed is requested, the quota info is fetched here and again in
      // populateVolumeQuotaColumns, and the second fetch replaces this one.
      CLDBProto.VolumeQuotaInfo vQuota = getVolumeQuotaInfo();
      retval.setVolQuota(vQuota);
      volProps.setNumSnapshots(savedVolProps.getNumSnapshots());
      long ssOwned = this.getSnapshotOwned();
      // Snapshot-owned size is reported only when it is positive.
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
      // A negative size from the containers map is not reported.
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

    retval.setVolProperties(volProps.build());
    // The volume id is always set, even when the volumeId column was not requested.
    retval.setVolumeId(volumeId);
    return retval.build();
 }

  /**
   * Any usage, count or quota column brings the full quota info; the quota limits are added only
   * if the volume has them.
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
   * Gives one percentage per slot of the backend EC volume. Slot i counts stripes reported in
   * degraded entry i, and the last slot counts perfect stripes plus the estimated frontend
   * stripes. Returns null when the backend properties are missing or no stripes are counted.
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
    // Two more slots than parity columns, so 2 parity columns give 4 slots with the last one for
    // perfect stripes.
    int stripesCount[] = new int[backendVolProps.getNumECParityColumns() + 2];
    List<CLDBProto.CgTableEntry> containerGroups = ContainerGroupDB.getInstance().getContainerGroups(backendVolumeId);
    for (CLDBProto.CgTableEntry cg : containerGroups) {
      // total stripes to be calculated irrespective of whether perf/degraded container
      totalStripes += addCgStripesCount(cg, stripesCount, frontendVolProps.getVolumeName());
    }
    // The long stripe estimate is truncated to int here.
    int numFrontendStripes = (int) getNumFrontendStripes(backendVolProps);
    totalStripes += numFrontendStripes;
    // Returning null here also keeps the division below from dividing by zero.
    if (totalStripes == 0) {
      return null;
    }
    stripesCount[stripesCount.length - 1] += numFrontendStripes;
    List<Integer> retval = new ArrayList<>(stripesCount.length);
    for (int i = 0; i < stripesCount.length; i++) {
      // Integer division truncates, so the values can add up to less than 100. For example, counts
      // 1, 1 and 1 out of 3 give 33 each, which is 99 in total.
      retval.add(stripesCount[i] * 100 / totalStripes);
    }
    return retval;
  }

  /**
   * Data held by one full stripe, with the depth set to 4 MB when it is not configured. For
   * example, 4 MB times 6 data columns gives 24. Zero data columns gives 0, and the division in
   * getNumFrontendStripes then throws ArithmeticException.
   */
  private int getStripeFactor(CLDBProto.VolumeProperties volProps) {
    int ecStripeDepthMB = volProps.hasEcStripeDepthMB() ? volProps.getEcStripeDepthMB() :
            4;
    int stripeDepth = ecStripeDepthMB * volProps.getNumECDataColumns();
    return stripeDepth;
  }

  /**
   * Adds one container group's degraded counts into stripesCount by slot, and its perfect stripes
   * into the last slot. Returns valid stripes plus slot 0, and that value goes into the total. A
   * degraded list longer than stripesCount throws ArrayIndexOutOfBoundsException.
   */
  private int addCgStripesCount(CLDBProto.CgTableEntry cg, int[] stripesCount, String volumeName) {
    int numCgStripes = cg.getNumValidStripes();
    int numCgDegradedCount = 0;
    for (int i = 0; i < cg.getNumDegradedStripesCount(); i++) {
      stripesCount[i] += cg.getNumDegradedStripes(i);
      // Slot 0 is added to the returned total but not subtracted from the perfect stripes. Slots 1
      // and up are subtracted.
      if (i == 0) {
        numCgStripes += cg.getNumDegradedStripes(i);
      } else {
        numCgDegradedCount += cg.getNumDegradedStripes(i);
      }
    }
    // For example, 10 valid stripes with degraded counts {2, 3, 1} give a return value of 12, slot
    // 0 gets 2, and the last slot gets 10 - 4 = 6.
    stripesCount[stripesCount.length - 1] += cg.getNumValidStripes() - numCgDegradedCount;
    LOG.trace("[data_robustness_percentage] volume: {} cgId: {} num_stripes: {} valid_stripes: {}" +
                    " degraded_stripes_counts: {} perfect_stripes: {}",
            volumeName, cg.getContainerGroupId(), cg.getNumStripes(), cg.getNumValidStripes(),
            cg.getNumDegradedStripesList(), (cg.getNumValidStripes() - numCgDegradedCount));
    return numCgStripes;
  }

  private long getNumFrontendStripes(CLDBProto.VolumeProperties volProps) {
    // Local data not yet offloaded, split into whole stripes. For example, used 1000, offloaded 40
    // and a factor of 24 give 40 stripes, because the remainder is dropped.
    return (getUsed() - getOffloaded()) / getStripeFactor(volProps);
  }
}
