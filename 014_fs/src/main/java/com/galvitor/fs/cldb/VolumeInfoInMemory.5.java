package com.galvitor.fs.cldb;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.alarms.AlarmKey;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.UnixUserGroupHelper;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * In-memory state of one volume: usage figures, container counts, alarms, properties and notes. It
 * answers CLI filters through Filterable by pairing getValueInData with getValueInFilter for the
 * same field id.
 */
public class VolumeInfoInMemory implements Filterable {
    private static final Logger LOG =
     LogManager.getLogger(VolumeInfoInMemory.class);
    /**
     * Guards volumeProperties and the table writes made from it.
     */
    private Lock volumeLock;
    /**
     * Guards the two in-memory container counters.
     */
    private Lock atomicOpLock;

    //volume usage
    private long owned = 0;
    /**
     * owned and shared are summed into used; shared is also subtracted from the snapshot figure.
     */
    private long shared = 0;
    private long logicalUsed = 0;


    /**
     * Split by container type, unlike the single numContainers total kept in volumeProperties.
     */
    private int numNonMetaContainers = 0;
    private int numMetaContainers = 0;

    // Alarms of this volume
    private VolumeAlarms alarms;

    /**
     * Reported to filters as 1 or 0.
     */
    private boolean partlyOutOfTopology;

    //Volume properties
    private CLDBProto.VolumeProperties volumeProperties;

    private Map<String, CLDBProto.Note> volumeNotesMap;

    private final CLDBConfiguration conf;
    private final Table tableStore;

    /**
     * Writes the current properties to the table under volumeLock, so a concurrent count update
     * cannot swap volumeProperties mid-write. Returns the table's status.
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

    public void incrNumContainers(CLDBProto.ContainerType cType) {
        // InvalidType is rejected before either lock is taken, so neither the in-memory counts nor
        // the persisted total move.
        if (cType == CLDBProto.ContainerType.InvalidType) {
            LOG.error("ContainerType not inited");
            return;
        }
        // atomicOpLock covers only the in-memory counters. volumeProperties and the table write
        // are covered separately by volumeLock below, so the two locks are never held together
        // here.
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

        // The persisted count is a single total for both container types, while the in-memory
        // counts above are split by type. Both are bumped on every valid call, so with the feature
        // off the table total should equal the sum of the two in-memory counts.
        volumeLock.lock();
        try {
            int numContainers = volumeProperties.getNumContainers();
            numContainers++;
            // Protobuf messages are immutable, so the field is swapped for a rebuilt copy. This
            // happens under volumeLock so a concurrent increment or decrement cannot read the old
            // total and lose an update.
            volumeProperties = CLDBProto.VolumeProperties.newBuilder(volumeProperties)
                    .setNumContainers(numContainers)
                    .build();
            tableStore.updateVolumeProperties(optimizeVolPropsForTable(volumeProperties));
        } finally {
            volumeLock.unlock();
        }
    }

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

        // Mirrors incrNumContainers: the single persisted total drops by one for either container
        // type. The table is not touched when the in-cache feature is on.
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


    private Integer getAlarmState(Common.AlarmId id) {
        // The key carries this volume's uniquifier, so the lookup finds this volume's instance of
        // the alarm.
        return getAlarmState(new AlarmKey(id, alarms.getUniquifier()));
    }

    //true returned as 1 and false returned as 0
    private Integer getAlarmState(AlarmKey key) {
        LOG.debug("getAlarmState called for alarm id : {}", key);
        Common.AlarmMsg.Builder builder = alarms.fetchAlarm(key);
        if (builder == null || !builder.hasAlarmState()) {
            return new Integer(0);
        }
        boolean state = builder.getAlarmState();
        return (state == true) ?  new Integer(1) : new Integer(0);
    }

    String getPrintableEcScheme() {
        //EX: "N1+N2+N3"
        String result = "";
        // Empty when tier offload is off, or when either the data or the parity column count is
        // unset.
        if (!volumeProperties.getIsTierOffloadEnable()) {
            return result;
        }

        if (volumeProperties.hasNumECDataColumns()
            && volumeProperties.hasNumECParityColumns()) {
            if (volumeProperties.hasNumECLocalParityColumns()) {
                // Total parity includes local parity, so the middle number is global parity only.
                // For example, data 4, parity 3 and local parity 1 prints "4+2+1"; data 4 and
                // parity 2 with no local parity prints "4+2".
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
     * Returns this volume's value for a CLI filter field, or null when the field is unknown or not
     * set. Many boolean properties are returned as 1 or 0, while a few (needsGfsck, isWorm,
     * fixCreatorId, hasNotes, objectStoreVolume, honorRackReliability) are returned as Boolean.
     */
    public Object getValueInData(CLIProto.Filter filter) {
        int field  = filter.getFieldId();
        // Ids outside the built-in volume fields give null here and are tried as pluggable alarm
        // ids below.
        CLDBProto.VolumeInfoFields info = ActiveVolumeMap.getVolumeInfo(field);
        if (info != null) {
            // Read once before the switch for use by tierName and tierType.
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
                // With owned 100, shared 20 and snapshot-owned 50, used is 120, snapshotUsed is 30
                // and totalUsed is 150.
                case used:
                    return	(owned + shared);
                case logicalUsed:
                    return	logicalUsed;
                case snapshotUsed:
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
                case mirrorStatus:
                    // Mirror fields guarded like this return -1 for a volume that is not a mirror,
                    // rather than the defaults stored in mirror info. mirrorErrorCode and the
                    // source names are not guarded.
                    if (!volumeProperties.getIsMirrorVol())
                        return (-1);
                    // Status collapses to 0 for complete, 1 for in progress and 2 for failed. Any
                    // other state gives -1.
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
                case listReplicas:
                    {
                        // Gives the index of the first replication entry with a nonzero percent,
                        // or -1 when there is none or the list is empty.
                        List<CLDBProto.VolumeReplicationInfo> rfList = getVolumeReplicationInfo();
                        for(int i = 0; i < rfList.size(); i++) {
                            if (rfList.get(i).getPercent() > 0) {
                                return i;
                            }
                        }
                        return -1;
                    }
                case scheduleName:
                    {
                        // The name in the policies table wins. The name stored in the volume
                        // properties is the fallback when the policy is missing or has no name.
                        CLDBProto.Policy policy = PoliciesTable.getInstance()
                                .getPolicyById(volumeProperties.getSchedulingPolicyId());
                        if (policy != null && policy.hasPolicyName()) {
                            return policy.getPolicyName();
                        }
                        return volumeProperties.getSchedulingPolicyName();
                    }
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
                    // -1 stands for no WORM config; otherwise the configured value is returned.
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
                        return true;
                    } else {
                        return false;
                    }
                case fixCreatorId:
                    return (volumeProperties.getUseActualCreatorId());
                case wireSecurityEnabled:
                    // An unset flag reads as 0, the same as disabled.
                    if (volumeProperties.hasWireSecurityEnabled()) {
                        return volumeProperties.getWireSecurityEnabled() ? 1 : 0;
                    } else {
                        return 0;
                    }
                case dareEnabled:
                    return isVolumeDareEnabled() ? 1 : 0;
                case tierId:
                    if (volumeProperties.hasTierProps() && volumeProperties.getTierProps().hasTierId()) {
                        return volumeProperties.getTierProps().getTierId();
                    }
                    return null;
                case isTierEnable:
                    // An unset flag reads as 0; tierId, tierRuleId and tier encryption instead
                    // give null when unset.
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
                    if (volTierProps == null || !volTierProps.hasTierId()) {
                        return null;
                    }
                    // Null when the tier id is unset or the tier lookup finds nothing.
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
                    // The two known tier types get short names; any other type prints as its enum
                    // name.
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
                    // -1 when the volume has no account entity or the entity has no object store
                    // account id.
                    if (volumeProperties.hasVolumeAe()
                        && volumeProperties.getVolumeAe().hasObjectStoreAccountId()) {
                        return volumeProperties.getVolumeAe().getObjectStoreAccountId();
                    }
                    return -1;
                case objectStoreVolume:
                    // A volume counts as an object store volume only when its account entity
                    // carries an object store account id.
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
            // The key is scoped by this volume's uniquifier. Ids that match no pluggable alarm
            // fall through to null.
            AlarmKey alarmKey = pluggableAlarms.getAlarmKeyById(field, alarms.getUniquifier());
            if (alarmKey != null) {
                return getAlarmState(alarmKey);
            }
        }
        return null;
    }

    /**
     * Returns the filter's operand read with the type that matches what getValueInData returns for
     * the same field. Text fields are strings; counts, ids and 1/0 flags are signed 32-bit; sizes
     * and times are signed 64-bit. Keep a new field in the same group on both sides. A field
     * missing from this switch yields null.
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
                    // These two are read as unsigned 32-bit, while getValueInData returns -1 for
                    // them when there is no WORM config.
                    return filter.getFieldVal().getValUnsignedInteger32();
                case honorRackReliability:
                    return filter.getFieldVal().getValBoolean();
            }
        } else {
            // Pluggable alarm
            PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
            // Pluggable alarm states come back from getValueInData as 1 or 0, so the operand is
            // read as a signed 32-bit value.
            if (pluggableAlarms.getAlarmKeyById(filter.getFieldId(), alarms.getUniquifier()) != null) {
                return filter.getFieldVal().getValSignedInteger32();
            }
        }
        return null;
    }

    /**
     * Only the in-memory copy is marked as being deleted; nothing is written to the table here.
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
}
