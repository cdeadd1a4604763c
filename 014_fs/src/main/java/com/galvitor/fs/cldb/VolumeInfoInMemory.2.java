package com.galvitor.fs.cldb;

import com.galvitor.baseutils.tedutils.TedProcIdRetMap;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.filefilter.FileFilterManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeInfoInMemory implements Filterable {
    private static final Logger LOG = LogManager.getLogger(VolumeInfoInMemory.class);
    private static final VolumeManager volumeManager = VolumeManager.getInstance();

    private int numCntrCreateThreads;
    private int aeId;

    private int[] tedEvents;
    private Object volPropsCmd;

    private Object tierVolPropsCmd;

    private final CLDBConfiguration conf;

    private TedProcIdRetMap procIdToTedRetVal;

    private VolumeAlarms alarms;
    /**
     * These hold the labels sent with the last raise of each label alarm. They are emptied when
     * the alarm is cleared.
     */
    private final HashSet<String> lastFullLabels;
    private final HashSet<String> lastAlmostFullLabels;
    private int lastLowestReplForUnderReplicatedAlarms;

    private Map<String, CLDBProto.Note> volumeNotesMap;

    private boolean markedForRemoval;
    // true if this volume has one or more containers
    // which are not part of the current logical topology
    private boolean partlyOutOfTopology;

    private byte[] serializedFileFilterProp;

    public void enableTedEventOnce(int id, Integer procid , Integer retval) {
        int volEventId = getVolEventId(id);
        // The event id maps to slot id - 1000, e.g. 1005 to slot 5. Ids past the end of tedEvents
        // are ignored. Callers must pass ids of at least 1000.
        if (volEventId >= tedEvents.length) {
            return;
        }
        // -1 marks the event as enabled once; disableTedEvent sets the slot back to 0.
        tedEvents[volEventId] = -1;
        LOG.info("Enabling ted event " + id);
        if (procid != null && retval != null) {
            procIdToTedRetVal.addToTedRetValMap(procid, retval);
        }
        return;
    }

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
        return id - 1000;
    }

    private CLDBProto.VolumeProperties updateAuditVolumeQuota(CLDBProto.VolumeProperties volProperties) {
        // Null means the volume's current properties are used. Protobuf messages are immutable, so
        // the result is a new message and the input is left as it was.
        if (volProperties == null) volProperties = volumeProperties;
        // For an audit volume, set the advisory quota to the configured audit data log size.
        if (volProperties.getIsAuditVolume()) {
            return CLDBProto.VolumeProperties.newBuilder(volProperties)
                    .setVolumeQuotaAdvisorySizeMB(conf.auditDataLogSize()).build();
        }
        return volProperties;
    }

    private CLDBProto.VolumeProperties updateVolumeType(CLDBProto.VolumeProperties volProperties) {
        if (volProperties == null) volProperties = volumeProperties;
        // A type that is already set is kept. Otherwise mirrors become VTMirror and all others
        // VTRW, with no regard to the rw-mirror feature that getVolumetype checks.
        if (volProperties.hasVolumetype()) {
            return volProperties;
        }

        Common.VolumeType volType = Common.VolumeType.VTRW;
        if (volProperties.getIsMirrorVol()) {
            volType = Common.VolumeType.VTMirror;
        }
        return CLDBProto.VolumeProperties.newBuilder(volProperties).setVolumetype(volType).build();
    }

    // Mirror volumes may carry their mirror schedule id in the schedule_id field.
    // Move it to the mirror_schedule_id field and clear schedule_id.
    private CLDBProto.VolumeProperties updateOldVolumeSchedules(CLDBProto.VolumeProperties volProperties) {
        if (volProperties == null) volProperties = volumeProperties;
        // This matches only when volumetype is explicitly set. A mirror whose type is still unset
        // is returned unchanged, so the type must already be filled in, as updateVolumeType does.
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

    private CLDBProto.VolumeProperties volumeProperties;

    private Lock volumeLock;

    private final AeMap aeMap;
    private final TierGatewayHandler tierGatewayHandler;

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

    AeMap.AeInfoInMemory getAeInfoInMemory() {
        return aeMap.getAeInfoInMemory(aeId);
    }

    //Procedure to restore namespace replication values to replication policy.
    private CLDBProto.VolumeProperties restoreNamespaceReplication(CLDBProto.VolumeProperties volProps) {
        // When namespace replication is disabled, the namespace counts are taken from the
        // replication policy, e.g. 3 replicas with a minimum of 2 give namespace counts of 3 and
        // 2.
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
     * Clears fields that are unused or at their default before the properties are stored. Getters
     * on a cleared proto field return the default, so readers see the same values.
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

    private void optimizeNamespaceReplication(CLDBProto.VolumeProperties.Builder volPropsBuilder) {
        if (!isNamespaceReplicationEnabled()) {
            volPropsBuilder.clearNumNamespaceReplicas();
            volPropsBuilder.clearGuaranteedMinNamespaceReplicas();
        }
    }

    // Estimates the initial size of the volume from the number of containers it owns.
    private long getInitMaxSizeSeenSoFar(CLDBProto.VolumeProperties volProperties) {
        final int numCreatedContainers = getNumAllContainers();
        // For example, 10 containers at 32768 MB each give an initial estimate of 327680 MB.
        final long maxVolSize = numCreatedContainers * conf.cldbContainerSizeMB();

        LOG.debug("Initial maxSizeSeenSoFar value is {} for volume {} with {} containers",
                maxVolSize, volProperties.getVolumeName(), numCreatedContainers);
        return maxVolSize;
    }

    public Common.FSVolumeProperties getFSVolumeProperties() {
        return getFSVolumePropertiesInternal();
    }

    /**
     * Unlike isVolumeDataEncrypted, this ignores the mfs.feature.dare flag and, for old volumes,
     * checks conf.isDareEnabled() rather than ENABLE_CLUSTER_DARE.
     */
    public boolean isVolumeDareEnabled() {
        if (volumeProperties.hasDareEnabled()) {
            return volumeProperties.getDareEnabled();
        }
        // Old volumes do not have the dareEnabled attribute.
        // Their flag is based on updateOldVolumesDareEnabled and dare enabled
        return conf.isDareEnabled() && conf.isOldVolumesDareEnabled();
    }

    private boolean isVolumeDataEncrypted() {
        if (!conf.isFeatureEnabled("mfs.feature.dare") ) {
            return false;
        }
        // An explicit per-volume flag takes precedence over the cluster settings, but only once
        // the dare feature is enabled.
        if (volumeProperties.hasDareEnabled()) {
            return volumeProperties.getDareEnabled();
        }
        // Old volumes do not have the dareEnabled attribute.
        return conf.ENABLE_CLUSTER_DARE && conf.isOldVolumesDareEnabled();
    }

    private Common.FSVolumeProperties getFSVolumePropertiesInternal() {
        boolean volFull = false;
        // A quota of 0 means no quota. The volume counts as full only when usage is strictly above
        // the quota, e.g. 1025 MB used against a 1024 MB quota. Either the volume or its AE being
        // over quota marks it full.
        if (volumeProperties.getVolumeQuotaSizeMB() > 0L) {
            volFull = getUsed() > volumeProperties.getVolumeQuotaSizeMB();
        }
        boolean aeFull = false;
        final AeMap.AeInfoInMemory aeProps = getAeInfoInMemory();
        if (aeProps.getAeProperties().getQuotaSizeMB() > 0L) {
            aeFull = aeProps.getAeUsed() > aeProps.getAeProperties().getQuotaSizeMB();
        }
        // Reset on every call, so a volume whose file filters were removed stops carrying the old
        // serialized filter. Only the first filter id is serialized, although all ids are added to
        // the properties below.
        serializedFileFilterProp = null;
        if (volumeProperties.getFileFilterIdsCount() > 0) {
            final int filterId = volumeProperties.getFileFilterIds(0);
            serializedFileFilterProp =
                FileFilterManager.getInstance().getFsFileFilterProps(filterId).toByteArray();
        }
        VolumeManager volumeManager = VolumeManager.getInstance();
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
        // The creator UUID is sent only when both of its id halves are present.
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
        // Namespace replicas are sent only when namespace replication is enabled; otherwise the
        // field is left unset.
        if (isNamespaceReplicationEnabled()) {
            vBuilder.setNumNamespaceReplicas(volumeProperties.getNumNamespaceReplicas());
        }
        if (volumeProperties.getIsMirrorVol() && volumeProperties.hasMirrorInfo()) {
            CLDBProto.MirrorInfo mInfo = volumeProperties.getMirrorInfo();
            String sName = mInfo.getSrcVolumeName();
            vBuilder.setSrcVolumeName(sName);
            vBuilder.setSrcClusterName(mInfo.getSrcClusterName());
        }
        vBuilder.setVolumetype(getVolumetype());
        if (volumeProperties.hasIsWorm())
            vBuilder.setIsWorm(volumeProperties.getIsWorm());
        if (volumeProperties.hasWormConfig()) {
            vBuilder.setCommitTimeMinutes(volumeProperties.getWormConfig().getCommitTimeMinutes());
            vBuilder.setRetentionPeriodDays(volumeProperties.getWormConfig().getRetentionPeriodDays());
        }
        if (volumeNotesMap != null && volumeNotesMap.size() > 0) {
            // The scan runs over a copied list of the values. A single unresolved note sets the
            // flag; otherwise the flag stays unset.
            List<CLDBProto.Note> notes = new ArrayList<>(volumeNotesMap.values());
            for (CLDBProto.Note note : notes) {
                if (note.getState() == CLDBProto.NoteStateEnum.NOTE_STATE_UNRESOLVED) {
                    vBuilder.setAreNotesUnresolved(true);
                    break;
                }
            }
        }
        if (isVolumeDataEncrypted()) {
            vBuilder.setDareEnabled(true);
        }
        // An unset offload flag is sent as false. The tier id is sent only when offload is on.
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
            // Any backend type other than EC_STORE is reported as a cache volume.
            if (CLDBProto.TierRelationships.BackendVolumeType.EC_STORE ==
                    volumeProperties.getTierRelationships().getBackendVolumeType()) {
                vBuilder.setIsEcVolume(true);
            } else {
                vBuilder.setIsCacheVolume(true);
            }

            // A backend volume without this flag is treated as skipping wire security for
            // tier-internal operations, the opposite of the false default used for
            // wireSecurityEnabled.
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
        return volProps;
    }

    private Common.VolumeType getVolumetype() {
        if (volumeProperties.hasVolumetype()) {
            return volumeProperties.getVolumetype();
        }
        if (volumeProperties.getIsMirrorVol()) {
            // Volumes without a stored type are mapped to the convertible types when the rw-mirror
            // feature is enabled.
            return conf.rwMirrorFeatureEnabled() ? Common.VolumeType.VTRwConvertibleMirror : Common.VolumeType.VTMirror;
        } else {
            return conf.rwMirrorFeatureEnabled() ? Common.VolumeType.VTRwConvertible : Common.VolumeType.VTRW;
        }
    }

    public Object getVolumePropertiesCmd() {
        // Built on first use only; after that it changes only when getFSVolumeProperties rebuilds
        // it.
        if (volPropsCmd == null) {
            synchronized (this) {
                if (volPropsCmd == null) {
                    getFSVolumePropertiesInternal();
                }
            }
        }
        return volPropsCmd;
    }

    public Object getTierVolumePropertiesCmd() {
        // Tiered mirrors and EC-tier volumes without tier relationships get null, and nothing is
        // cached, so a later call can still build the command. Callers must handle null.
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

    public void setPartlyOutOfTopology(boolean val) {
        // An unchanged value returns without taking the volume lock.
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
        volumeLock.lock();
        try {
            final AeMap.AeInfoInMemory aeProps = aeMap.getAeInfoInMemory(newKey);
            // The volume's current usage is moved in MB from the old AE's total to the new one's.
            aeProps.addAndGet(this.getUsed());

            Integer iVal = aeMap.getAeIdFromAeKey(newKey);
            if (iVal != null) {
                aeId = iVal;
            } else {
                // An AE key that maps to no id falls back to the cluster owner uid, so aeId never
                // keeps the old AE's id after a move.
                int defOwnerId = Cluster.getInstance().getOwnerUid();
                LOG.warn("updateAeProps could not fetch aeId for Volumename {}, Volume id {}. Previous value {}. Setting aeId to {}",
                    this.getVolumeName(),
                    this.getVolumeId(),
                    aeId,
                    defOwnerId);
                aeId = defOwnerId;
            }
            // Usage is added to the new AE before it is taken from the old one, all under the
            // volume lock. When both keys are the same, the two steps cancel out.
            aeMap.getAeInfoInMemory(oldKey).addAndGet(-1 * this.getUsed());
        } finally {
            volumeLock.unlock();
        }
    }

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

    private void raiseVolumeInternalLabelFullAlarm(Common.AlarmId alarmId, String alarmMsg, HashSet<String> volumeLabels,
                                                   HashSet<String> lastTimeLabels) {
        // A volume with no alarm handle silently skips label alarms.
        if (alarms == null) {
            return;
        }

        // Re-raised only when the alarm is inactive or the label set differs from the last raise
        // (set equality, order ignored). This stops the same labels from being raised again and
        // again.
        if (!alarms.getAlarmState(alarmId) || !lastTimeLabels.equals(volumeLabels)) {
            lastTimeLabels.clear();
            lastTimeLabels.addAll(volumeLabels);

            alarms.raiseAlarm(alarmId, alarmMsg, true);
        }
    }

    public void clearVolumeLabelFullAlarm() {
        if (alarms == null) {
            return;
        }

        alarms.clearAlarm(Common.AlarmId.VOLUME_ALARM_LABEL_FULL);
        // Forgetting the labels makes the next raise fire even if it names the same labels.
        lastFullLabels.clear();
    }

    public void clearVolumeLabelAlmostFullAlarm() {
        if (alarms == null) {
            return;
        }

        alarms.clearAlarm(Common.AlarmId.VOLUME_ALARM_LABEL_ALMOST_FULL);
        lastAlmostFullLabels.clear();
    }

    public void raiseVolumeUnderReplicatedAlarm(int lowestRepl, List<CLDBProto.ContainerInfo> underReplicatedContainers) {
        if (alarms == null) {
            return;
        }
        // Re-raised only when the alarm is inactive or the lowest replica count has changed since
        // the last raise.
        if (!alarms.getAlarmState(Common.AlarmId.VOLUME_ALARM_DATA_UNDER_REPLICATED)
                || lastLowestReplForUnderReplicatedAlarms != lowestRepl) {
            String alarmDesc = "Volume desired replication is " +
                    volumeProperties.getReplicationPolicy().getNumReplicas() +
                    ", current replication is " + lowestRepl;
            // The namespace count appears in the message only when it differs from the data count.
            // For example, desired 3, namespace 2 and current 1 give "desired
            // replication:nsreplication is 3:2, current replication is 1".
            if (volumeProperties.getReplicationPolicy().getNumReplicas() != volumeProperties.getNumNamespaceReplicas()) {
                alarmDesc = "Volume desired replication:nsreplication is " +
                    volumeProperties.getReplicationPolicy().getNumReplicas() + ":" +
                    volumeProperties.getNumNamespaceReplicas() + ", current replication is " + lowestRepl;
            }
            boolean raised = alarms.raiseAlarm(Common.AlarmId.VOLUME_ALARM_DATA_UNDER_REPLICATED, alarmDesc, true);
            // Recorded even when raiseAlarm reports it did not raise, so the same count is not
            // retried.
            lastLowestReplForUnderReplicatedAlarms = lowestRepl;
            // The container list is logged only when the alarm was actually raised and at least
            // one container is listed.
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
}
