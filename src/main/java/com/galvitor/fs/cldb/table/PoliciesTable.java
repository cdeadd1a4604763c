/*
 * Keeps policy records as serialized protobuf messages in a key-value table keyed by integer
 * policy ID. The table is opened once, when the eager singleton is built. Reads parse the stored
 * bytes. Listing also adds volume IDs, snapshot times and a tiering flag, which live outside the
 * record. Each write goes through a single-operation batch, and a nonzero apply result becomes a
 * null return. getEquivalentPolicy ties these together: it looks for a local policy of the same
 * type whose rules match a given policy, and otherwise creates a copy under a fresh unique name.
 */
package com.galvitor.fs.cldb.table;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.SnapshotStatsManager;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.bo.PolicyVolumeBOF;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PoliciesTable {

    private static final Logger LOG = LogManager.getLogger(PoliciesTable.class);
    /**
     * Table handle shared by every read and write in this class; its keys are policy IDs.
     */
    private final KvStore<Integer> policiesTable;
    /**
     * Built when the class loads, so the backing table is created or opened before the first call
     * to getInstance returns.
     */
    private static PoliciesTable s_instance = new PoliciesTable();

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    public static PoliciesTable getInstance() {
        return s_instance;
    }

    private PoliciesTable() {
        // The table is opened with the unsigned-integer key type, which matches the int keys used
        // by lookup, insert and the scanner below.
        policiesTable = new KvStore(Table.getInstance().getKVClient(), Table.getInstance().getCldbCredentials());
        Table.getInstance().createAndOpenTableNoException("policiesTable", policiesTable,
                Common.FSKeyType.UintKey.getNumber(), true);
    }

    /**
     * Returns an existing local policy whose rule set matches that of remPolicy, ignoring name and
     * ID, or a newly created copy. A null input yields null, and so does a failed creation.
     */
    public CLDBProto.Policy getEquivalentPolicy(CLDBProto.Policy remPolicy) {
        if (remPolicy == null) {
            return null;
        }
        CLDBProto.Policy locPolicy = null;
        PoliciesTable policyTable = PoliciesTable.getInstance();
        locPolicy = policyTable.getMatchingPolicy(remPolicy);
        if (locPolicy == null) {
            // If there is no local policy with equivalent rules, create a new one and return it
            return policyTable.createMatchingPolicy(remPolicy);
        }
        return locPolicy;
    }

    /**
     * The copy keeps the type and rules of p2 but drops its ID so that a fresh one is assigned. It
     * also drops volume IDs, which getAllPolicies fills in from mapping tables rather than from
     * the stored record.
     */
    private CLDBProto.Policy createMatchingPolicy(CLDBProto.Policy p2) {
        String policyName = getUniquePolicyName("Mirror-Inherited", p2.getPolicyName());
        CLDBProto.Policy policy = CLDBProto.Policy.newBuilder(p2)
                .clearPolicyId()
                .setPolicyName(policyName)
                .clearVolumeId().build();

        policy = PolicyVolumeBOF.getInstance().createPolicy(policy);
        if (policy == null) {
            LOG.error("createMatchingPolicy: Unable to create policy. Name used {}", policyName);
        }
        return policy;
    }

    /**
     * Only snapshot-type policies are searched, and the match ignores case, so "Daily" and "daily"
     * count as the same name. Each call scans the whole table.
     */
    public CLDBProto.Policy getPolicyByName(String policyName) {
        List<CLDBProto.Policy> existingPolicies = getAllPolicies(CLDBProto.PolicyTypeEnum.snapshot);
        for (CLDBProto.Policy existingPolicy : existingPolicies) {
            if (existingPolicy.getPolicyName().equalsIgnoreCase(policyName)) {
                return existingPolicy;
            }
        }
        return null;
}

    private String getUniquePolicyName(String prefix, String name) {
        String policyName = prefix + "-" + name;
        int i = 0;
        // Example: with prefix "Mirror-Inherited" and name "hourly", if both
        // "Mirror-Inherited-hourly" and "Mirror-Inherited-hourly-1" exist, the loop stops at
        // "Mirror-Inherited-hourly-2". Each check is a full table scan.
        while(getPolicyByName(policyName) != null) {
            i++;
            policyName = prefix + "-" + name + "-" + i;
        }

        return policyName;
    }

    private CLDBProto.Policy getMatchingPolicy(CLDBProto.Policy givenPolicy) {
        if (givenPolicy == null) {
            return null;
        }
        // Only policies of the same type are candidates, and the first one in key order whose
        // rules match is returned.
        List <CLDBProto.Policy> locPolicies = PoliciesTable.getInstance().getAllPolicies(givenPolicy.getPolicyType());
        for (CLDBProto.Policy locPolicy : locPolicies) {
            if (checkRulesForEquality(locPolicy.getPolicyRulesList(), givenPolicy.getPolicyRulesList())) {
                return locPolicy;
            }
        }
        return null;
    }

    /**
     * Two lists match when they have the same size and every rule in each list has a similar rule
     * in the other. Repeats are not counted, so [A, A, B] and [A, B, B] match. Two empty lists
     * also match.
     */
    private boolean checkRulesForEquality(List<CLDBProto.PolicyRule> ruleList1, List<CLDBProto.PolicyRule> ruleList2) {
       if (ruleList1.size() != ruleList2.size()) {
            LOG.debug("checkRulesForEquality: Rule size mismatch. ruleList1:{}, ruleList2:{}", ruleList1.size(), ruleList2.size());
            return false;
        }
        for (CLDBProto.PolicyRule rule : ruleList1) {
            if (!ruleListContains(ruleList2, rule)) {
                LOG.debug("checkRulesForEquality: Rule not found in ruleList2.");
                return false;
            }
        }
        for (CLDBProto.PolicyRule rule : ruleList2) {
            if (!ruleListContains(ruleList1, rule)) {
                LOG.debug("checkRulesForEquality: Rule not found in ruleList1.");
                return false;
            }
        }
        return true;
    }

    private boolean ruleListContains(List <CLDBProto.PolicyRule> ruleList, CLDBProto.PolicyRule rule) {
        for  (CLDBProto.PolicyRule r : ruleList) {
            if (similarRules(r, rule)) {
                LOG.debug("ruleListContains: Matching rule found in list.");
                return true;
            }
        }
        LOG.debug("ruleListContains: No matching rule found in list.");
        return false;
    }

   //Checking for similarity here, can't use Object.equals...
   private boolean similarRules (CLDBProto.PolicyRule rule1, CLDBProto.PolicyRule rule2) {
       // Each of the five fields checked must be either absent from both rules or present in both
       // with equal values. Fields not checked here have no effect on the result.
       if (rule1.hasFrequency() != rule2.hasFrequency()) {
           LOG.debug("similarRules: Frequency presence differs.");
           return false;
       }
       else if (rule1.hasFrequency() && rule1.getFrequency() != rule2.getFrequency()) {
           LOG.debug("similarRules: Frequency is dissimilar.");
           return false;
       }
       if (rule1.hasDate() != rule2.hasDate()) {
           LOG.debug("similarRules: Date presence differs.");
           return false;
       }
       else if (rule1.hasDate() && !rule1.getDate().equals(rule2.getDate())) {
           LOG.debug("similarRules: Date is dissimilar.");
           return false;
       }
       if (rule1.hasTime() != rule2.hasTime()) {
           LOG.debug("similarRules: Time presence differs.");
           return false;
       }
       else if (rule1.hasTime() && rule1.getTime() != rule2.getTime()) {
           LOG.debug("similarRules: Time is dissimilar.");
           return false;
       }
       if (rule1.hasRetainTime() != rule2.hasRetainTime()) {
           LOG.debug("similarRules: RetainTime presence differs.");
           return false;
       }
       else if (rule1.hasRetainTime() && !similarRetainPeriod(rule1.getRetainTime(), rule2.getRetainTime())) {
           LOG.debug("similarRules: RetainTime is dissimilar.");
           return false;
       }
       if (rule1.hasMinutes() != rule2.hasMinutes()) {
           LOG.debug("similarRules: Minutes presence differs.");
           return false;
       }
       else if (rule1.hasMinutes() && rule1.getMinutes() != rule2.getMinutes()) {
           LOG.debug("similarRules: Minutes is dissimilar.");
           return false;
       }
       LOG.debug("similarRules: Rules are similar.");
       return true;
    }

    /**
     * Count and unit are each checked for presence and then for value. So equal durations written
     * with different units do not match.
     */
    private boolean similarRetainPeriod(CLDBProto.PolicyRule.RetainPeriod rp1, CLDBProto.PolicyRule.RetainPeriod rp2) {
       if (rp1.hasNumberOfUnits() != rp2.hasNumberOfUnits()) {
           LOG.debug("similarRules: NumberOfUnits presence differs.");
           return false;
       }
       else if (rp1.hasNumberOfUnits() && rp1.getNumberOfUnits() != rp2.getNumberOfUnits()) {
           LOG.debug("similarRules: NumberOfUnits is dissimilar.");
           return false;
       }
       if (rp1.hasTimeUnitsEnum() != rp2.hasTimeUnitsEnum()) {
           LOG.debug("similarRules: TimeUnitsEnum presence differs.");
           return false;
       }
       else if (rp1.hasTimeUnitsEnum() && rp1.getTimeUnitsEnum() != rp2.getTimeUnitsEnum()) {
           LOG.debug("similarRules: TimeUnitsEnum is dissimilar.");
           return false;
       }
       return true;
    }
    /**
     * Returns null both for a missing ID and for bytes that fail to parse, so callers cannot tell
     * the two cases apart. Each case is logged.
     */
    public CLDBProto.Policy getPolicyById(int policyId) {
        byte[] policyData = policiesTable.lookup(policyId);
        if (policyData != null) {
            try {
                return CLDBProto.Policy.parseFrom(policyData);
            } catch (InvalidProtocolBufferException e) {
                LOG.error("InvalidProtocolBufferException while trying to parse out policy with id: " + policyId, e);
                return null;
            }
        } else {
            LOG.error("getPolicyById: invalid policy id: " + policyId);
            return null;
        }
    }

    /**
     * Scans the whole key range from 0 to Integer.MAX_VALUE in key order, parsing every record and
     * keeping only those of the requested type. A null type returns an empty list without
     * scanning. Records that fail to parse are logged and skipped.
     */
    public List<CLDBProto.Policy> getAllPolicies(CLDBProto.PolicyTypeEnum policyType) {
        List<CLDBProto.Policy> policies = new ArrayList<CLDBProto.Policy>();
        Fileserver.KvMsg msg;
        if (policyType == null) {
            LOG.error("Policy type is null. Nothing to return");
            return policies;
        }
        final Scanner scanner = policiesTable.getScanner(0, Integer.MAX_VALUE, false);
        while ((msg = scanner.next()) != null) {
            int policyId = msg.getKey().getIntKey();
            ByteString byteValue = msg.getValue();
            if(byteValue == null) {
                LOG.error("Value for a policy is null for policy ID: {}", policyId);
            }
            try {
                CLDBProto.Policy policy = CLDBProto.Policy.parseFrom(byteValue);
                if (policy.getPolicyType() == policyType) {
                    // Volume IDs are gathered from three mapping tables (policy, offload schedule
                    // and compaction schedule). distinct() drops repeats while keeping first-seen
                    // order; for example, [3, 5] + [5] + [3, 9] gives [3, 5, 9].
                    List<Integer> volumeIdsWithDuplicates = PolicyVolumeMappingTable.getInstance().getVolumeIDs(policyId);
                    volumeIdsWithDuplicates.addAll(ConfigVolumeMappingTable.getInstance("OffloadSchedule").getVolumeIDs(policyId));
                    volumeIdsWithDuplicates.addAll(ConfigVolumeMappingTable.getInstance("CompactionSchedule").getVolumeIDs(policyId));
                    List<Integer> volumeIds = volumeIdsWithDuplicates.stream().distinct().collect(Collectors.toList());
                    CLDBProto.Policy.Builder newPolicy = CLDBProto.Policy.newBuilder(policy).addAllVolumeId(volumeIds);
                    // Each snapshot time is set only when the stats manager has a value for it;
                    // otherwise the field stays unset.
                    String creationTime = SnapshotStatsManager.getInstance().getCreationTime(policyId);
                    if (creationTime != null) {
                        newPolicy.setLastSnapshotCreationTime(creationTime);
                    }
                    creationTime = SnapshotStatsManager.getInstance().getDeletionTime(policyId);
                    if (creationTime != null) {
                        newPolicy.setLastSnapshotDeletionTime(creationTime);
                    }

                    // Flags the tiering scheduler by a case-insensitive name match.
                    // getTieringInternalPolicy finds it by the same name.
                    if (policy.getPolicyName() != null && policy.getPolicyName().equalsIgnoreCase("Automatic Tiering Scheduler")) {
                        newPolicy.setIsTieringInternalPolicy(true);
                    }

                    policies.add(newPolicy.build());
                }
            } catch (InvalidProtocolBufferException e) {
                LOG.error("InvalidProtocolBufferException while parsing policy for ID: " + policyId, e);
            }
        }
        return policies;
    }

    /**
     * Any ID in the input is overwritten. The new ID is one more than the largest existing key, or
     * 1 when the table reports no max key; for example, keys 1, 2 and 7 give ID 8.
     */
    public CLDBProto.Policy createPolicy(CLDBProto.Policy policy) {
        if (policy.hasPolicyId()) {
            LOG.warn("Policy ID was assigned before Policy creation: {}. Ignoring it.", policy.getPolicyId());
        }
        Fileserver.KvStoreKey maxKey = policiesTable.getMaxKey();
        int nextKey = 1;
        if (maxKey == null) {
            LOG.warn("null max policy ID. May happen only upon newly created table");
        }
        else {
            nextKey = maxKey.getIntKey() + 1;
        }
        CLDBProto.Policy.Builder policyBuilder = CLDBProto.Policy.newBuilder(policy);
        CLDBProto.Policy newPolicy = policyBuilder.setPolicyId(nextKey).build();
        Operation op = new Operation(Table.getInstance().getKVClient(), Table.getInstance().getCldbCredentials());
        // The stored record is exactly the input plus the new ID. Null is returned when apply
        // reports a nonzero status.
        op.insert(policiesTable, nextKey, newPolicy, false);
        if (op.apply() != 0) {
            return null;
        }
        return newPolicy;
    }

    /**
     * Merges onto the stored record rather than replacing it. An empty name keeps the stored name,
     * and an empty rule list keeps the stored rules, so this method cannot clear rules. All other
     * fields of the input, including its type, are ignored. Null comes back for an input without
     * an ID, an unknown ID or a failed write.
     */
    public CLDBProto.Policy modifyPolicy(CLDBProto.Policy policy) {
        if (!policy.hasPolicyId()) {
            LOG.error("modifyPolicy: Policy ID not found, ignoring modifyPolicy request");
            return null;
        }
        int policyId =  policy.getPolicyId();
        CLDBProto.Policy oldPolicy = getPolicyById(policyId);
        if (oldPolicy == null) {
            LOG.info("Invalid Policy ID {}. Ignoring modifyPolicy request", policyId);
            return null;
        }
        CLDBProto.Policy.Builder policyBuilder = CLDBProto.Policy.newBuilder(oldPolicy);
        if(null == policy.getPolicyName() || policy.getPolicyName().isEmpty()) {
            policyBuilder.setPolicyName(oldPolicy.getPolicyName());
        } else {
            policyBuilder.setPolicyName(policy.getPolicyName());
        }
        if(policy.getPolicyRulesCount() > 0) {
            // Clearing first makes the new list replace the stored rules instead of being appended
            // to them.
            policyBuilder.clearPolicyRules();
            policyBuilder.addAllPolicyRules(policy.getPolicyRulesList());
        }
        Operation op = new Operation(Table.getInstance().getKVClient(), Table.getInstance().getCldbCredentials());
        CLDBProto.Policy modifiedPolicy = policyBuilder.build();
        op.insert(policiesTable, policyId, modifiedPolicy, false);
        if (op.apply() != 0) {
            return null;
        }
        return modifiedPolicy;
    }

    /**
     * Deletes the record by key. The apply status is not passed back to the caller.
     */
    public void removePolicy(int policyId) {
        Operation op = new Operation(Table.getInstance().getKVClient(), Table.getInstance().getCldbCredentials());
        op.delete(policiesTable, policyId);
        if (op.apply() != 0) {
            return;
        }
    }

    /**
     * Returns the first snapshot-type policy in key order whose name matches the tiering scheduler
     * name, ignoring case, or null if there is none.
     */
    public CLDBProto.Policy getTieringInternalPolicy() {
        for (CLDBProto.Policy policy : getAllPolicies(CLDBProto.PolicyTypeEnum.snapshot)) {
            if (policy.getPolicyName().equalsIgnoreCase("Automatic Tiering Scheduler")) {
                return policy;
            }
        }
        return null;
    }
}
