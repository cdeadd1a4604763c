/*
 * Builds human-readable text and audit change lists for the CLDB. These cover diffs of volume
 * properties, principal permissions and volume access expressions, plus log dumps of file-server
 * properties and of JVM and process memory figures. getChangedVolProps walks the optional fields
 * of the incoming properties and emits an old/new KeyValue only for fields the request sets. It
 * hands ACL diffs to getChangedPermissions, which formats masks through getPermString and wraps
 * each change through getChangedPerms. getChangedAces separately compares per-access-type
 * expressions, tagged policy ids and enforcement flags. All methods are static; class-level state
 * is limited to the logger, the formatter built at class load and the millisecond constants.
 */
package com.galvitor.fs.cldb.util;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AclKeyValue;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.fs.cldb.security.ACL;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.baseutils.utils.GetStringsForAuditOps;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CldbUtils {
    private static final Logger LOG = LogManager.getLogger(CldbUtils.class);

    /**
     * Configured once in the static block below: English locale and pattern "#.##", with no
     * grouping separator, so 1234.5 prints as "1234.5".
     */
    private static final DecimalFormat decimalFormat;
    static {
        // The English locale fixes the decimal separator to '.', whatever the host's default
        // locale is.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);
        decimalFormat = (DecimalFormat) numberFormat;
        // "#.##" keeps at most two fraction digits and drops trailing zeros, e.g. 3.14159 gives
        // "3.14", 2.50 gives "2.5" and 2.0 gives "2".
        decimalFormat.applyPattern("#.##");
    }

    /**
     * Durations in milliseconds: SEC is 1000, MIN 60000, FIVE_MIN 300000. MIN and FIVE_MIN are
     * computed once at class initialisation, so assigning SEC later does not change them.
     */
    public static int SEC = 1000;
    public static int MIN = 60 * SEC;
    public static int FIVE_MIN = 5 * MIN;

    /**
     * With printLocation false, every entry is " host:port;" on one line, e.g. two servers give "2
     * entries: a:1; b:2;". With true, each entry goes on its own tab-indented line followed by ":
     * location;". An empty list yields "... empty" instead of a count.
     */
    public static String printFileServerList(List<FileServer> fsList, boolean printLocation) {
        StringBuilder sb = new StringBuilder();
        if (fsList.size() == 0) {
            sb.append("... empty");
        } else {
            sb.append(fsList.size() + " entries:");
            for (FileServer fs : fsList) {
                if (printLocation) {
                    sb.append("\n\t");
                } else {
                    sb.append(" ");
                }
                sb.append(fs.getHostName() + ":" + fs.getHostPort());
                if (printLocation) {
                    sb.append(": " + fs.getLocation());
                }
                sb.append(";");
            }
        }
        return sb.toString();
    }

    // Returns a list of changed volProperties properties.
    public static List<KeyValue> getChangedVolProps(
            CLDBProto.VolumeProperties oldProps, CLDBProto.VolumeProperties newProps,
            boolean markMandatoryFields) {
        // Each check below runs only when newProps has the field set, so a partial update reports
        // just the fields it carries. Protobuf getters on oldProps return the field default when
        // unset, so a field set for the first time is reported against that default.
        List<KeyValue> changedValues = new ArrayList<>();

        if (newProps.hasVolumeQuotaSizeMB() && oldProps.getVolumeQuotaSizeMB() != newProps.getVolumeQuotaSizeMB()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.quota.toString(),
                    oldProps.getVolumeQuotaSizeMB(),
                    newProps.getVolumeQuotaSizeMB()));
        }
        if (newProps.hasVolumeQuotaAdvisorySizeMB() &&
                oldProps.getVolumeQuotaAdvisorySizeMB() != newProps.getVolumeQuotaAdvisorySizeMB()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.advisoryquota.toString(),
                    oldProps.getVolumeQuotaAdvisorySizeMB(),
                    newProps.getVolumeQuotaAdvisorySizeMB()));
        }

        if (newProps.hasMirrorThrottle() && oldProps.getMirrorThrottle() != newProps.getMirrorThrottle()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.mirrorThrottle.toString(),
                    oldProps.getMirrorThrottle(),
                    newProps.getMirrorThrottle()));
        }

        if (newProps.hasAudited() && oldProps.getAudited() != newProps.getAudited()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.audited.toString(),
                    oldProps.getAudited(),
                    newProps.getAudited()));
        }

        if (newProps.hasForceAudit() && oldProps.getForceAudit() != newProps.getForceAudit()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.forceAudit.toString(),
                    oldProps.getForceAudit(),
                    newProps.getForceAudit()));
        }

        if (newProps.hasCoalesceInterval() &&
                oldProps.getCoalesceInterval() != newProps.getCoalesceInterval()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.coalesceInterval.toString(),
                    oldProps.getCoalesceInterval(),
                    newProps.getCoalesceInterval()));
        }

        // Unlike the other numeric fields, the disabled-operation masks are converted to text
        // through GetStringsForAuditOps.getDisabledOps before being recorded.
        if (newProps.hasFsAuditDisabledOperations() &&
                oldProps.getFsAuditDisabledOperations()!= newProps.getFsAuditDisabledOperations()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.fsAuditDisabledOperations.toString(),
                                           GetStringsForAuditOps.getDisabledOps(oldProps.getFsAuditDisabledOperations()),
                                           GetStringsForAuditOps.getDisabledOps(newProps.getFsAuditDisabledOperations())));
        }

        if (newProps.hasWireSecurityEnabled() &&
                oldProps.getWireSecurityEnabled() != newProps.getWireSecurityEnabled()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.wireSecurityEnabled.toString(),
                    oldProps.getWireSecurityEnabled(),
                    newProps.getWireSecurityEnabled()));
        }

        if (newProps.hasSchedulingPolicyId() && oldProps.getSchedulingPolicyId() != newProps.getSchedulingPolicyId()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.schedule.toString(),
                    oldProps.getSchedulingPolicyId(),
                    newProps.getSchedulingPolicyId()));
        }

        if (newProps.hasMirrorSchedulingPolicyId() &&
                oldProps.getMirrorSchedulingPolicyId() != newProps.getMirrorSchedulingPolicyId()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.mirrorSchedule.toString(),
                    oldProps.getMirrorSchedulingPolicyId(),
                    newProps.getMirrorSchedulingPolicyId()));
        }

        // Once a replication policy is present, both replica counts are compared through their
        // getters with no per-field presence check. For example, old 3 and new 2 yields
        // numReplicas 3 → 2, and minReplicas is checked on its own.
        if (newProps.hasReplicationPolicy()) {
            CLDBProto.ReplicationPolicy oldPolicy = oldProps.getReplicationPolicy();
            CLDBProto.ReplicationPolicy newPolicy = newProps.getReplicationPolicy();
            if (oldPolicy.getNumReplicas() != newPolicy.getNumReplicas()) {
                changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.numReplicas.toString(),
                        oldPolicy.getNumReplicas(),
                        newPolicy.getNumReplicas()));
            }
            if (oldPolicy.getGuaranteedMinReplicas() != newPolicy.getGuaranteedMinReplicas()) {
                changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.minReplicas.toString(),
                        oldPolicy.getGuaranteedMinReplicas(),
                        newPolicy.getGuaranteedMinReplicas()));
            }
        }

        // Only the name of the VolumeAe message is compared; its other fields do not produce
        // entries.
        if (newProps.hasVolumeAe() &&
                !oldProps.getVolumeAe().getName().equals(newProps.getVolumeAe().getName())) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.aeName.toString(),
                    oldProps.getVolumeAe().getName(),
                    newProps.getVolumeAe().getName()));
        }


        // String-valued fields are compared with equals, while numeric and boolean ones use !=.
        if (newProps.hasMountDir() && !oldProps.getMountDir().equals(newProps.getMountDir())) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.localPath.toString(),
                    oldProps.getMountDir(),
                    newProps.getMountDir()));
        }
        if (newProps.hasMaxInodesAlarmThreshold() &&
                oldProps.getMaxInodesAlarmThreshold() != newProps.getMaxInodesAlarmThreshold()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.maxinodesalarmthreshold.toString(),
                    oldProps.getMaxInodesAlarmThreshold(),
                    newProps.getMaxInodesAlarmThreshold()));
        }

        if (newProps.hasMaxNsSizeMbAlarmThreshold() &&
                oldProps.getMaxNsSizeMbAlarmThreshold() != newProps.getMaxNsSizeMbAlarmThreshold()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.maxnssizembalarmthreshold.toString(),
                    oldProps.getMaxNsSizeMbAlarmThreshold(),
                    newProps.getMaxNsSizeMbAlarmThreshold()));
        }

        // readOnly is recorded as the strings "1" and "0" rather than as booleans, as are
        // isTierOffloadEnable and tier encryption further down.
        if (newProps.hasReadOnly() && oldProps.getReadOnly() != newProps.getReadOnly()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.readOnly.toString(),
                    oldProps.getReadOnly() ? "1" : "0",
                    newProps.getReadOnly() ? "1" : "0"));
        }

        // Only getTopologyRestricted is diffed, and the change is recorded under the rackPath key.
        if (newProps.hasTopology() && !oldProps.getTopology().getTopologyRestricted().equals(
                newProps.getTopology().getTopologyRestricted())) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.rackPath.toString(),
                    oldProps.getTopology().getTopologyRestricted(),
                    newProps.getTopology().getTopologyRestricted()));
        }

        // A mirror source name is compared only when both the nested MirrorInfo and that
        // particular name are set in the new properties.
        if (newProps.hasMirrorInfo()) {
            CLDBProto.MirrorInfo newInfo = newProps.getMirrorInfo();
            CLDBProto.MirrorInfo oldInfo = oldProps.getMirrorInfo();
            if (newInfo.hasSrcVolumeName() && !oldInfo.getSrcVolumeName().equals(newInfo.getSrcVolumeName())) {
                changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.mirrorSrcVolume.toString(),
                        oldInfo.getSrcVolumeName(),
                        newInfo.getSrcVolumeName()));
            }
            if (newInfo.hasSrcClusterName() && !oldInfo.getSrcClusterName().equals(newInfo.getSrcClusterName())) {
                changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.mirrorSrcClusterName.toString(),
                        oldInfo.getSrcClusterName(),
                        newInfo.getSrcClusterName()));
            }
        }
        // This may add several entries, one per principal whose mask changed, in
        // getChangedPermissions' order; true selects volume action names for the masks.
        if (newProps.hasAcl()) {
            changedValues.addAll(getChangedPermissions(oldProps.getAcl(), newProps.getAcl(), true));
        }

        if (newProps.hasNumNamespaceReplicas() && oldProps.getNumNamespaceReplicas() != newProps.getNumNamespaceReplicas()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.namespaceContainerNumReplicas.toString(),
                    oldProps.getNumNamespaceReplicas(),
                    newProps.getNumNamespaceReplicas()));
        }

        if (newProps.hasGuaranteedMinNamespaceReplicas() && oldProps.getGuaranteedMinNamespaceReplicas() !=
                newProps.getGuaranteedMinNamespaceReplicas()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.namespaceContainerMinReplicas.toString(),
                    oldProps.getGuaranteedMinNamespaceReplicas(),
                    newProps.getGuaranteedMinNamespaceReplicas()));
        }

        if (newProps.hasNameContainerDataThreshold() && oldProps.getNameContainerDataThreshold()
                != newProps.getNameContainerDataThreshold()) {
            changedValues.add(new KeyValue (CLDBProto.VolumeInfoFields.nameContainerDataThreshold.toString(),
                    oldProps.getNameContainerDataThreshold(),
                    newProps.getNameContainerDataThreshold()));
        }

        if (newProps.hasEnforceMinReplication() && oldProps.getEnforceMinReplication()
                != newProps.getEnforceMinReplication()) {
            changedValues.add(new KeyValue
                    ( CLDBProto.VolumeInfoFields.enforceMinReplication.toString(),
                            oldProps.getEnforceMinReplication(),
                            newProps.getEnforceMinReplication()));
        }

        if (newProps.hasContainerAllocationFactor() && oldProps.getContainerAllocationFactor() != newProps.getContainerAllocationFactor()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.containerAllocationFactor.toString(),
                    oldProps.getContainerAllocationFactor(), newProps.getContainerAllocationFactor()));
        }

        if (newProps.hasAllowGrant() && oldProps.getAllowGrant() != newProps.getAllowGrant()) {
            changedValues.add(new KeyValue
                    (CLDBProto.VolumeInfoFields.allowGrant.toString(),
                            oldProps.getAllowGrant(),
                            newProps.getAllowGrant()));
        }

        if (newProps.hasReReplicationTimeOutSec() && oldProps.getReReplicationTimeOutSec() != newProps.getReReplicationTimeOutSec()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.reReplicationTimeOutSec.toString(), oldProps.getReReplicationTimeOutSec(), newProps.getReReplicationTimeOutSec()));
        }

        if (newProps.hasCriticalReReplicationTimeOutSec() && oldProps.getCriticalReReplicationTimeOutSec() != newProps.getCriticalReReplicationTimeOutSec()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.criticalReReplicationTimeOutSec.toString(), oldProps.getCriticalReReplicationTimeOutSec(), newProps.getCriticalReReplicationTimeOutSec()));
        }

        if (newProps.hasIsTierOffloadEnable() && oldProps.getIsTierOffloadEnable() !=newProps.getIsTierOffloadEnable()) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.isTierEnable.toString(), oldProps.getIsTierOffloadEnable()?"1":"0", newProps.getIsTierOffloadEnable()?"1":"0"));
        }

        // Each tier sub-field needs its own presence flag inside TierProps. The compaction message
        // is read without a presence check of its own, so only its individual has flags decide.
        if (newProps.hasTierProps()) {
            if (newProps.getTierProps().hasTierId() && oldProps.getTierProps().getTierId() != newProps.getTierProps().getTierId()) {
                changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.tierId.toString(), oldProps.getTierProps().getTierId(), newProps.getTierProps().getTierId()));
            }

            if (newProps.getTierProps().hasRuleId() && oldProps.getTierProps().getRuleId() != newProps.getTierProps().getRuleId()) {
                changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.tierRuleId.toString(), oldProps.getTierProps().getRuleId(), newProps.getTierProps().getRuleId()));
            }

            if (newProps.getTierProps().hasScheduleId() && oldProps.getTierProps().getScheduleId() != newProps.getTierProps().getScheduleId()) {
                changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.tierScheduleId.toString(), oldProps.getTierProps().getScheduleId(), newProps.getTierProps().getScheduleId()));
            }

            if (newProps.getTierProps().hasTierEncryption() && oldProps.getTierProps().getTierEncryption() != newProps.getTierProps().getTierEncryption()) {
                changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.isTierEncryptionEnable.toString(), oldProps.getTierProps().getTierEncryption()? "1":"0", newProps.getTierProps().getTierEncryption()?"1":"0"));
            }

            if (newProps.getTierProps().hasRecallExpiryTime() && oldProps.getTierProps().getRecallExpiryTime() != newProps.getTierProps().getRecallExpiryTime()) {
                changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.tierRecallExpiryTime.toString(), oldProps.getTierProps().getRecallExpiryTime(), newProps.getTierProps().getRecallExpiryTime()));
            }

            CLDBProto.CompactionProperties oldCompactionProps = oldProps.getTierProps().getCompactionProps();
            CLDBProto.CompactionProperties newCompactionProps = newProps.getTierProps().getCompactionProps();

            if (newCompactionProps.hasScheduleId() && oldCompactionProps.getScheduleId() != newCompactionProps.getScheduleId()) {
                changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.compactionScheduleId.toString(), oldCompactionProps.getScheduleId(), newCompactionProps.getScheduleId()));
            }

            if (newCompactionProps.hasOverheadPercentage() && oldCompactionProps.getOverheadPercentage() != newCompactionProps.getOverheadPercentage()) {
                changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.compactionOverhead.toString(), oldCompactionProps.getOverheadPercentage(), newCompactionProps.getOverheadPercentage()));
            }

            // EC stripe depth needs its own flag; the EC topology is compared with equals as a
            // whole value.
            if (newProps.getTierProps().hasEcVolProps()) {
                CLDBProto.ECVolumeProperties oldEcVolProps = oldProps.getTierProps().getEcVolProps();
                CLDBProto.ECVolumeProperties newEcVolProps = newProps.getTierProps().getEcVolProps();
                if (newEcVolProps.hasEcStripeDepthMB() && oldEcVolProps.getEcStripeDepthMB() != newEcVolProps.getEcStripeDepthMB()) {
                    changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.ecStripeDepthMB.toString(), oldEcVolProps.getEcStripeDepthMB(), newEcVolProps.getEcStripeDepthMB()));
                }
                if (newEcVolProps.hasEcTopology() && !oldEcVolProps.getEcTopology().equals(newEcVolProps.getEcTopology())) {
                    changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.ecTopology.toString(), oldEcVolProps.getEcTopology(), newEcVolProps.getEcTopology()));
                }
            }
        }

        // Both column counts must be present. A change in either emits an ecScheme entry formatted
        // as data+parity, or as data+(parity−local)+local when local parity is nonzero. Example:
        // data 6, parity 3, local 1 gives "6+2+1"; data 4, parity 2 with no local parity gives
        // "4+2".
        if (newProps.hasNumECDataColumns() && newProps.hasNumECParityColumns()) {
            if (oldProps.getNumECDataColumns() != newProps.getNumECDataColumns() || oldProps.getNumECParityColumns() != newProps.getNumECParityColumns()) {
                String newEcSchema;
                if (newProps.hasNumECLocalParityColumns() && newProps.getNumECLocalParityColumns() != 0) {
                    // Local parity is subtracted from the total parity count so the three parts
                    // appear separately, e.g. 3 − 1 = 2 in the example above.
                    int numEcPC = newProps.getNumECParityColumns() - newProps.getNumECLocalParityColumns();
                    newEcSchema = newProps.getNumECDataColumns() + "+" + numEcPC + "+" + newProps.getNumECLocalParityColumns();
                } else {
                    newEcSchema = newProps.getNumECDataColumns() + "+" + newProps.getNumECParityColumns();
                }
                // The old schema is reported as an empty string
                String oldEcSchema = "";
                changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.ecScheme.toString(), oldEcSchema, newEcSchema));
            }
        }

        // With markMandatoryFields set, dareEnabled is always appended, even when old and new are
        // equal, so callers can rely on it being in the list.
        if ( markMandatoryFields || ( newProps.hasDareEnabled() && newProps.getDareEnabled() != oldProps.getDareEnabled() ) ) {
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.dareEnabled.toString(), oldProps.getDareEnabled(), newProps.getDareEnabled()));
        }

        // A data-container label entry is added whenever the request carries a label, even if
        // unchanged. The old name is resolved through StorageLabelManager for data containers
        // rather than read from oldProps directly.
        if (newProps.hasLabel()) {
            String newLabel = newProps.hasLabel()? newProps.getLabel() : StorageLabelManager.getInstance().getLabelName(newProps, CLDBProto.ContainerType.DataContainer);
            String oldLabel = StorageLabelManager.getInstance().getLabelName(oldProps, CLDBProto.ContainerType.DataContainer);
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.dataContainerLabel.toString(), oldLabel, newLabel));
        }

        // Same rule for the name-container label, resolved for NameSpaceContainer.
        if (newProps.hasNameCntrLabel()) {
            String newLabel = newProps.hasNameCntrLabel()? newProps.getNameCntrLabel() : StorageLabelManager.getInstance().getLabelName(newProps, CLDBProto.ContainerType.NameSpaceContainer);
            String oldLabel = StorageLabelManager.getInstance().getLabelName(oldProps, CLDBProto.ContainerType.NameSpaceContainer);
            changedValues.add(new KeyValue(CLDBProto.VolumeInfoFields.nameContainerLabel.toString(), oldLabel, newLabel));
        }

        // Entries come out in the fixed order of the checks above, with any ACL entries in the
        // middle.
        return changedValues;
    }

    // Returns list of changed KeyValue pair.
    // Arguments:
    // oldAcl: List of old ACEs
    // newAcl: List of updated ACEs
    // isVolumeAcl: if ACE is for volume. If false, ACE is for cluster.
    public static List<KeyValue> getChangedPermissions(Security.AccessControlList oldAcl,
            Security.AccessControlList newAcl, boolean isVolumeAcl) {
        // Builds principal-id to allow-mask maps for both lists; if a principal appears twice in
        // one list, the later entry's mask wins. A null list counts as empty, so every entry on
        // the other side is reported as added or removed.
        List<KeyValue> changedPerms = new ArrayList<>();
        Map<Integer, Integer> oldPerms = new HashMap<Integer, Integer>();
        Map<Integer, Integer> newPerms = new HashMap<Integer, Integer>();

        if (oldAcl != null) {
            for (Security.AclEntry entry : oldAcl.getAclList()) {
                oldPerms.put(entry.getPrincipal().getPrincId(), entry.getAllow());
            }
        }

        if (newAcl != null) {
            for (Security.AclEntry entry: newAcl.getAclList()) {
                newPerms.put(entry.getPrincipal().getPrincId(), entry.getAllow());
            }
        }

        // First pass: principals removed (new mask null) or whose mask changed. intValue compares
        // the numbers, not the Integer objects.
        for (Map.Entry<Integer, Integer> perm : oldPerms.entrySet()) {
            int id = perm.getKey();
            boolean isUid = ACL.isUid(id);
            if (newPerms.get(id) == null || perm.getValue().intValue() != newPerms.get(id).intValue()) {
                changedPerms.add(getChangedPerms(id, perm.getValue(), newPerms.get(id), isUid, isVolumeAcl));
            }
        }

        // Second pass: principals present only in the new list, with a null old mask; principals
        // with equal masks on both sides yield nothing. Example: old {u1:3, g2:1} and new {u1:7,
        // u5:1} give u1 3→7, g2 1→null and u5 null→1. Order within each pass follows HashMap
        // iteration, which is unspecified.
        for (Map.Entry<Integer, Integer> perm : newPerms.entrySet()) {
            int id = perm.getKey();
            boolean isUid = ACL.isUid(id);
            if (oldPerms.get(id) == null) {
                changedPerms.add(getChangedPerms(id, oldPerms.get(id), perm.getValue(), isUid, isVolumeAcl));
            }
        }

        return changedPerms;
    }

    /**
     * Formats both masks and wraps them in an AclKeyValue. A null mask stays null, so the record
     * shows on which side the principal is absent.
     */
    private static KeyValue getChangedPerms(int id, Integer oldPerms, Integer newPerms,
            boolean isUid, boolean isVolumeAcl) {
        String oldPermString = getPermString(oldPerms, isVolumeAcl);
        String newPermString = getPermString(newPerms, isVolumeAcl);
        // Group entries are reported by their gid.
        if (!isUid) {
            id = ACL.getGid(id);
        }
        return new AclKeyValue(id, oldPermString, newPermString, isUid);
    }

    // Formats the permission mask as a comma-separated list of quoted action names.
    private static String getPermString(Integer perm, boolean isVolumeAcl) {
        // Null means no entry on this side and is passed through, so a missing principal stays
        // distinguishable from one whose mask formats to an empty list and gives "".
        if (perm == null) {
            return null;
        }

        // The object type decides which action names formatActionMask maps the bits to: volume
        // actions when isVolumeAcl is true, cluster actions otherwise.
        CLDBProto.SecureObjectType obj;
        if (isVolumeAcl) {
            obj = CLDBProto.SecureObjectType.OBJECT_TYPE_VOLUME;
        } else {
            obj = CLDBProto.SecureObjectType.OBJECT_TYPE_CLUSTER;
        }

        List<String> perms = SecurityCommandHelper.formatActionMask(perm, obj, true);
        int size = perms.size();

        StringBuilder sb = new StringBuilder();
        String quote = "\"";
        String comma = ",";
        // Each name is quoted and a comma goes between names but not after the last, e.g. names x
        // and y become "x","y".
        for (int index = 0; index < size; index++) {
            sb.append(quote);
            sb.append(perms.get(index));
            sb.append(quote);
            if (index != size-1) {
                sb.append(comma);
            }
        }
        return sb.toString();
    }

    // Given oldAces and newAces, get the list of changed Aces
    public static List<KeyValue> getChangedAces(Common.VolumeAces oldAces, Common.VolumeAces newAces) {
        // Keyed by access type, so if oldAces lists one type twice, only the last entry is
        // compared.
        List<KeyValue> changedAces = new ArrayList<>();

        Map<Common.VolumeActions, Common.VolumeAceEntry> volumeAcesMap = new HashMap<>();

        //Saves old Acls in a map
        for (Common.VolumeAceEntry volumeAceEntry: oldAces.getAcesList()) {
            volumeAcesMap.put(volumeAceEntry.getAccessType(), volumeAceEntry);
        }

        // Only access types present in newAces are examined, so each result entry here is a new or
        // changed type.
        for (Common.VolumeAceEntry volumeAceEntry: newAces.getAcesList()) {
            // Compares if the values are equal
            Common.VolumeAceEntry oldAceEntry = volumeAcesMap.get(volumeAceEntry.getAccessType());
            // Expressions are compared as UTF-8 text ignoring case; an equal pair is skipped
            // before any AceHelper call.
            if ((oldAceEntry != null) && (volumeAceEntry.getExpr().toStringUtf8().equalsIgnoreCase(oldAceEntry.getExpr().toStringUtf8()))) {
                continue;
            }

            // Both expressions go through AceHelper.toInfix before being recorded. If either
            // conversion throws IOException, the warning is logged, that access type is left out
            // and the loop continues with the next one.
            try {
                // If the prop is being set for the first time, return an empty string
                String oldAceExpr = "";
                if (oldAceEntry != null) {
                    oldAceExpr = AceHelper.toInfix(oldAceEntry.getExpr().toStringUtf8());
                }
                String newAceExpr = AceHelper.toInfix(volumeAceEntry.getExpr().toStringUtf8());
                changedAces.add(new KeyValue(volumeAceEntry.getAccessType().name(), oldAceExpr, newAceExpr));
            } catch ( IOException e) {
                LOG.warn("Found an invalid old or new Ace Expr");
            }
        }

        //check for the tagged policies in oldAces and newAces.
        Set<Integer> oldPolicies = new HashSet<>(oldAces.getPolicyIdsList());
        // Policy ids are compared as sets, so reordering or repeating ids is not a change, but the
        // recorded strings keep each list's order. For example, [1, 2] against [2, 1] yields
        // nothing, while [1] against [1, 3] yields "[1]" → "[1, 3]".
        Set<Integer> newPolicies = new HashSet<>(newAces.getPolicyIdsList());

        if (!(oldPolicies.equals(newPolicies))) {
            String oldPolicyStr = Arrays.toString(oldAces.getPolicyIdsList().toArray());
            String newPolicyStr = Arrays.toString(newAces.getPolicyIdsList().toArray());
            changedAces.add(new KeyValue("VolumeTaggedPolicies",  oldPolicyStr, newPolicyStr));
        }

        // Check is Volume's EnforceModes has changed or not
        if (oldAces.getEnforcePolicies() != newAces.getEnforcePolicies() || oldAces.getEnforceAces() != newAces.getEnforceAces()) {
            // The entry is triggered by a difference in enforcePolicies or enforceAces; the
            // audit-only flag is passed to Util only to name each mode.
            String oldEnforcementMode = Util.getVolumeEnforcementModeName(oldAces.getEnforcePolicies(), oldAces.getEnforceAces(), oldAces.getEnableAuditOnlyPolicyCheck());
            String newEnforcementMode = Util.getVolumeEnforcementModeName(newAces.getEnforcePolicies(), newAces.getEnforceAces(), newAces.getEnableAuditOnlyPolicyCheck());
            changedAces.add(new KeyValue("VolumeEnforcementMode", oldEnforcementMode, newEnforcementMode));
        }

        return changedAces;
    }

    // Get the Xmx memory in MB from the JVM input arguments, falling back to the heap maximum.
    public static long getXmxMemory(){
        // Zero means no usable -Xmx was found, and the heap fallback below runs whenever it is
        // still zero after parsing.
        long xmxValueMB = 0;

        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> listOfArguments = runtimeMxBean.getInputArguments();
        try {
            // An argument such as -Xmx4g matches because characters 1 to 3 are "Xmx"; the size
            // digits start at index 4.
            for(String argument : listOfArguments) {
                // Only the first -Xmx argument is considered.
                if( argument.length() > 4 && argument.substring(1,4).equals("Xmx")){
                    // Suffix "m" is read as megabytes and "g" as gigabytes times 1024, e.g.
                    // -Xmx512m gives 512 and -Xmx4g gives 4096. Any other suffix leaves zero but
                    // still ends the search.
                    if ( argument.substring( argument.length() - 1 ).equals("m")) {
                        xmxValueMB = Long.valueOf(
                                argument.substring(4, argument.length() - 1));
                    } else if (argument.substring(argument.length() - 1).equals("g")) {
                        xmxValueMB = Long.valueOf(
                                argument.substring(4, argument.length() - 1)) * 1024;
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // A non-numeric size makes Long.valueOf throw NumberFormatException; it is logged here
            // and the value stays zero, so the fallback applies.
            LOG.warn("Could not collect Xmx parameter from runtime, error : {}", e.getMessage());
        }
        if(xmxValueMB == 0) {
            xmxValueMB = getMaxXmxViaMemUtils();
        }
        return xmxValueMB;
    }

    private static long getMaxXmxViaMemUtils() {
        MemoryMXBean memMXBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage memoryUsage = memMXBean.getHeapMemoryUsage();
        // For example, 4,294,967,296 bytes becomes 4096. If the JVM reports an undefined maximum
        // (-1), the arithmetic shift keeps it at -1.
        return memoryUsage.getMax()>>20; // gets into MB numbers.
    }

    // Returns the resident set size (VmRSS) of this process in MB, read from /proc/self/status.
    public static long getLatestVmRSS() {
        // Stays 0 when the file cannot be read or has no VmRSS line, in which case the method
        // returns 0 MB.
        long vmRSS = 0;
        try {
            File fin = new File("/proc/self/status");
            FileInputStream fis = new FileInputStream(fin);

            //Construct BufferedReader from InputStreamReader
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));

            String line = null;
            while ((line = br.readLine()) != null) {
                // A status line reads like "VmRSS:    123456 kB", so splitting on ':' leaves the
                // padded value and unit in words[1].
                String[] words = line.split(":");
                if (words[0].equals("VmRSS")) {
                    if (words[1] != null && !words[1].isEmpty()) {
                        // Trimming and taking the text before the first space isolates the
                        // kilobyte count, 123456 in the example.
                        vmRSS = Integer.valueOf(words[1].trim().split(" ")[0]);
                        LOG.debug("CLDB current memory usage (VmRSS) : {} MB", vmRSS/1024);
                        break;
                    }
                }
            }

            br.close();
        } catch (Exception e) {
            // Any failure is logged without the exception details and the method returns 0.
            LOG.error("Error in collecting memory usage (VmRSS).");
        }
        // Kilobytes become megabytes by integer division, e.g. 123456 / 1024 = 120, with the
        // remainder truncated.
        return ( vmRSS / 1024 );
    }

    /**
     * MemoryUsage.toString supplies the init, used, committed and max figures for the heap and
     * non-heap pools.
     */
    public static String getMemoryUsageString() {
        MemoryMXBean memMXBean = ManagementFactory.getMemoryMXBean();
        StringBuilder sb = new StringBuilder();
        sb.append("CLDB heap memory stats: ");
        sb.append(memMXBean.getHeapMemoryUsage());
        sb.append(". non heap memory stats: ");
        sb.append(memMXBean.getNonHeapMemoryUsage());
        sb.append(" .");
        return sb.toString();
    }

    /**
     * Each field is appended as " Label value" only when present, or when its repeated list is
     * non-empty, so an empty message yields "".
     */
    public static String printFSProperties(CLDBProto.FileServerProperties fsp) {
        StringBuilder sb = new StringBuilder();

        if (fsp.hasServerId()) {
            sb.append(" serverId ");
            sb.append(fsp.getServerId());
        }
        if (fsp.hasTopology()) {
            sb.append(" Topology ");
            sb.append(fsp.getTopology());
        }
        if (fsp.hasHostname()) {
            sb.append(" Hostname ");
            sb.append(fsp.getHostname());
        }
        if (fsp.getIpsCount() != 0) {
            sb.append(" ips ");
            // Formatting of the IP list is left to Util.printIPAddressesWithHostname.
            sb.append(Util.printIPAddressesWithHostname(fsp.getIpsList()));
        }
        if (fsp.getSpIdsCount() != 0) {
            // Spids are numbered from zero in list order; the index follows the label directly and
            // the Util.expandSpId text is appended with no separator.
            int k = 0;
            for (String spid : fsp.getSpIdsList()) {
                sb.append(" spid" + k);
                sb.append(Util.expandSpId(spid));
                k++;
            }
        }
        if (fsp.getSecondaryPortsCount() != 0) {
            // Secondary ports use the same zero-based numbering, with the port appended right
            // after the indexed label.
            int k = 0;
            for (int port : fsp.getSecondaryPortsList()) {
                sb.append(" secPort" + k);
                sb.append(port);
                k++;
            }
        }
        // Nested messages are written into the same builder by the helpers below rather than
        // returned as strings.
        if (fsp.hasNodeConfiguration()) {
            dumpMfsNodeConfiguration(fsp.getNodeConfiguration(), sb);
        }
        if (fsp.hasMfsInstancesInfo()) {
            dumpMfsInstancesInfo(fsp.getMfsInstancesInfo(), sb);
        }
        if (fsp.hasBuildVersion()) {
            sb.append(" BuildVersion ");
            sb.append(fsp.getBuildVersion());
        }
        if (fsp.hasPatchVersion()) {
            sb.append(" PatchVersion ");
            sb.append(fsp.getPatchVersion());
        }
        if (fsp.hasMarkMaintenanceTime()) {
            sb.append(" MarkMaintenanceTime ");
            sb.append(fsp.getMarkMaintenanceTime());
        }
        if (fsp.hasMarkMaintenanceTimeOutMin()) {
            sb.append(" MarkMaintenanceTimeOutMin ");
            sb.append(fsp.getMarkMaintenanceTimeOutMin());
        }
        if (fsp.hasBadServerId()) {
            sb.append(" BadServerId ");
            sb.append(fsp.getBadServerId());
        }
        if (fsp.hasBlockMovesOut()) {
            sb.append(" BlockMovesOut ");
            sb.append(fsp.getBlockMovesOut());
        }
        if (fsp.hasBlockMovesIn()) {
            sb.append(" BlockMovesIn ");
            sb.append(fsp.getBlockMovesIn());
        }
        if (fsp.hasMaxContainers()) {
            sb.append(" MaxContainers ");
            sb.append(fsp.getMaxContainers());
        }
        if (fsp.hasTopologyIncludesInstance()) {
            sb.append(" TopologyIncludesInstance ");
            sb.append(fsp.getTopologyIncludesInstance());
        }
        if (fsp.hasPliId()) {
            sb.append(" PliId ");
            sb.append(fsp.getPliId());
        }
        return sb.toString();
    }

    /**
     * Appends the " MfsNodeConfig " marker even when none of its fields is set, then each count
     * that is present.
     */
    private static void dumpMfsNodeConfiguration(CLDBProto.MfsNodeConfiguration nc,
                                                 StringBuilder sb) {
        sb.append(" MfsNodeConfig ");
        if (nc.hasNumCpus()) {
            sb.append(" NumCpus ");
            sb.append(nc.getNumCpus());
        }
        if (nc.hasAvailableMemory()) {
            sb.append(" AvailableMemory ");
            sb.append(nc.getAvailableMemory());
        }
        if (nc.hasNumSps()) {
            sb.append(" NumSps ");
            sb.append(nc.getNumSps());
        }
        if (nc.hasNumInstances()) {
            sb.append(" NumInstances ");
            sb.append(nc.getNumInstances());
        }
        if (nc.hasNumSSDSps()) {
            sb.append(" NumSSDSps ");
            sb.append(nc.getNumSSDSps());
        }
    }

    /**
     * Same pattern for instances info: the marker is always written, each field only when set.
     */
    private static void dumpMfsInstancesInfo(CLDBProto.MfsInstancesInfo ii,
                                             StringBuilder sb) {
        sb.append(" MfsInstancesInfo ");
        if (ii.hasNumSpsPerInstance()) {
            sb.append(" NumSpsPerInstance ");
            sb.append(ii.getNumSpsPerInstance());
        }
        if (ii.hasNumInstances()) {
            sb.append(" NumInstances ");
            sb.append(ii.getNumInstances());
        }
        if (ii.hasNumReportedInstances()) {
            sb.append(" NumReportedInstances ");
            sb.append(ii.getNumReportedInstances());
        }
        if (ii.hasMemoryPerInstance()) {
            sb.append(" MemoryPerInstance ");
            sb.append(ii.getMemoryPerInstance());
        }
    }
}
