/*
 * Guards and orders changes to schedule policies and their volume mappings through one shared
 * instance whose public mutators are synchronized, so a check and the table writes after it do not
 * interleave with another caller of this object. Removal is refused while the policy mapping
 * table, or the offload or compaction config mapping tables, still list volumes for the policy.
 * Creation writes the policy and then a mapping entry for its id. Names are checked
 * case-insensitively against existing snapshot-type policies before create and modify, and the
 * internal "Automatic Tiering Scheduler" policy cannot be removed or renamed to.
 */
package com.galvitor.fs.cldb.table.bo;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.ConfigVolumeMappingTable;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.cldb.table.PolicyVolumeMappingTable;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyVolumeBOF {
  private static final Logger LOG = LogManager.getLogger(PolicyVolumeBOF.class);
  private static final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  private static PolicyVolumeBOF s_instance = new PolicyVolumeBOF();

  private PolicyVolumeBOF() {
  }

  public static PolicyVolumeBOF getInstance() {
    return s_instance;
  }

  /**
   * Status 1000 with a message marks a refusal and 0 marks success; a policy id already absent
   * from the policies table also reports 0, so a repeated remove does not fail.
   */
  public synchronized void removePolicy(int policyId, CLDBProto.SchedulePolicyProcResponse.Builder respBuilder) {
    List<Integer> volumeIds = PolicyVolumeMappingTable.getInstance().getVolumeIDs(policyId);
    if (volumeIds != null && !volumeIds.isEmpty()) {
      respBuilder.setErrMsg("Cannot remove schedule, as some volumes are still using it");
      respBuilder.setStatus(1000);
      return;
    }

    // Offload and compaction usage live in separate config mapping tables selected by name; any
    // nonempty list stops removal before anything is deleted.
    volumeIds = ConfigVolumeMappingTable.getInstance("OffloadSchedule").getVolumeIDs(policyId);
    if (volumeIds != null && !volumeIds.isEmpty()) {
      LOG.error("TieringScheduleRemove : policy {} is already in use for offload, numVols: {}",
          policyId, volumeIds.size());
      respBuilder.setErrMsg("Cannot remove schedule, as some volumes are still using it");
      respBuilder.setStatus(1000);
      return;
    }

    volumeIds = ConfigVolumeMappingTable.getInstance("CompactionSchedule").getVolumeIDs(policyId);
    if (volumeIds != null && !volumeIds.isEmpty()) {
      LOG.error("TieringScheduleRemove : policy {} is already in use for compaction, numVols: {}",
          policyId, volumeIds.size());
      respBuilder.setErrMsg("Cannot remove schedule, as some volumes are still using it");
      respBuilder.setStatus(1000);
      return;
    }

    CLDBProto.Policy policy = PoliciesTable.getInstance().getPolicyById(policyId);
    if (policy == null) {
      LOG.info("policy Id: {} already deleted", policyId);
      respBuilder.setStatus(0);
      return;
    }

    // This match is exact-case, unlike the ignore-case check in modifyPolicy.
    if (policy.getPolicyName() != null &&
        policy.getPolicyName().equals("Automatic Tiering Scheduler")) {
      respBuilder.setErrMsg("Internal schedule: "
          + "Automatic Tiering Scheduler" + " removal not allowed");
      respBuilder.setStatus(1000);
      return;

    }

    // The policy row goes first and its volume mapping second, and only once every in-use check
    // and the internal-name check have passed.
    PoliciesTable.getInstance().removePolicy(policyId);

    PolicyVolumeMappingTable.getInstance().removePolicyMapping(policyId);

    respBuilder.setStatus(0);
  }

  /**
   * Returns null to reject a missing id, a name held by another snapshot policy, or the internal
   * tiering name in any case; otherwise returns whatever the table's modifyPolicy returns.
   */
  public synchronized CLDBProto.Policy modifyPolicy(CLDBProto.Policy policy) {
    if (!policy.hasPolicyId()) {
      LOG.error("modifyPolicy: Policy ID not found, ignoring modifyPolicy request");
      return null;
    }

    if (policy.getPolicyName() != null) {
      if (!checkPolicyNameForDuplicates(policy)) {
        return null;
      }
      if (policy.getPolicyName().equalsIgnoreCase("Automatic Tiering Scheduler")) {
        LOG.error("No modification allowed on policy: {}", "Automatic Tiering Scheduler");
        return null;
      }
    }

    return PoliciesTable.getInstance().modifyPolicy(policy);
  }

  public synchronized CLDBProto.Policy createPolicy(CLDBProto.Policy policy) {
    if (!checkPolicyNameForDuplicates(policy)) {
      return null;
    }

    CLDBProto.Policy createdPolicy = PoliciesTable.getInstance().createPolicy(policy);
    if (createdPolicy != null) {
      // The mapping entry is made only when the table returned a policy, so a failed create leaves
      // no mapping behind.
      PolicyVolumeMappingTable.getInstance().createPolicyMapping(createdPolicy.getPolicyId());
    }
    return createdPolicy;
  }

  public synchronized void addVolumeIdToMirrorPolicy(int volumeId, CLDBProto.Policy policy) {
    // A null policy or one without an id is logged and ignored, leaving the mapping table
    // untouched.
    if (policy == null || !policy.hasPolicyId()) {
      LOG.error("Can not add volume: {} to empty policy", volumeId);
      return;
    }

    PolicyVolumeMappingTable.getInstance().addVolumeToMirrorMap(policy.getPolicyId(), volumeId);
  }

  public synchronized void addVolumeIdToSnapshotPolicy(int volumeId, CLDBProto.Policy policy) {
    if (policy == null || !policy.hasPolicyId()) {
      LOG.error("Can not add volume: {} to empty policy", volumeId);
      return;
    }

    PolicyVolumeMappingTable.getInstance().addVolumeToSnapshotMap(policy.getPolicyId(), volumeId);
  }

  public synchronized void removeVolumeIdFromMirrorPolicy(int volumeId, CLDBProto.Policy policy) {
    if (policy == null || !policy.hasPolicyId()) {
      LOG.error("Can not remove volume: {} from empty policy", volumeId);
      return;
    }

    PolicyVolumeMappingTable.getInstance().removeFromMirrorMap(policy.getPolicyId(), volumeId);
  }

  public synchronized void removeVolumeIdFromSnapshotPolicy(int volumeId, CLDBProto.Policy policy) {
    if (policy == null || !policy.hasPolicyId()) {
      LOG.error("Can not remove volume: {} from empty policy", volumeId);
      return;
    }

    PolicyVolumeMappingTable.getInstance().removeFromSnapshotMap(policy.getPolicyId(), volumeId);
  }

  /**
   * False when a snapshot policy with a different id already has the name ignoring case; renaming
   * id 5 to "daily" passes if only id 5 is called "Daily" but fails if id 7 is, and a policy with
   * no id, as in create, fails on any match.
   */
  private boolean checkPolicyNameForDuplicates(CLDBProto.Policy policy) {
    List<CLDBProto.Policy> existingPolicies = PoliciesTable.getInstance().getAllPolicies(CLDBProto.PolicyTypeEnum.snapshot);
    for (CLDBProto.Policy existingPolicy : existingPolicies) {
      if (existingPolicy.getPolicyName().equalsIgnoreCase(policy.getPolicyName())) {
        if (!policy.hasPolicyId() || policy.getPolicyId() != existingPolicy.getPolicyId()) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Linear search over snapshot policies where the first case-insensitive match wins; -1 means
   * none matched.
   */
  public int getPolicyIdWithPolicyName(String name) {
    List<CLDBProto.Policy> existingPolicies = PoliciesTable.getInstance().getAllPolicies(CLDBProto.PolicyTypeEnum.snapshot);

    for (CLDBProto.Policy existingPolicy : existingPolicies) {
      if (existingPolicy.getPolicyName().equalsIgnoreCase(name)) {
        return existingPolicy.getPolicyId();
      }
    }

    return -1;
  }
}
