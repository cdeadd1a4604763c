/*
 * Tracks which volumes are attached to each policy, keeping separate in-memory sets for snapshot
 * and mirror attachments. Unless the in-cache feature flag is set, it also keeps one persisted row
 * per policy in a key-value table. Snapshot attachments go to both memory and that row, while
 * mirror attachments live only in memory. Reads and edits of a policy's entries take that policy's
 * lock. refreshPolicyMapping rebuilds the maps from volume properties and also passes offload and
 * compaction schedules to ConfigVolumeMappingTable. In persisted mode a row must exist, made by
 * createPolicyMapping, before snapshot adds are stored.
 */
package com.galvitor.fs.cldb.table;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.util.HashMapLocks;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.Operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Single shared instance. The in-cache flag is read at construction to decide whether the table is
 * opened, and read again in each method to choose between memory only and memory plus table.
 */
public class PolicyVolumeMappingTable {

    private static final Logger LOG = LogManager.getLogger(PolicyVolumeMappingTable.class);

    /**
     * Stays null when the in-cache flag is enabled; it is only used in branches taken when that
     * flag is disabled.
     */
    private KvStore<Integer> policiesMappingTable = null;
    /**
     * Created eagerly when the class loads, so the constructor, and any table opening, runs once.
     */
    private static PolicyVolumeMappingTable s_instance = new PolicyVolumeMappingTable();
    /**
     * Values are plain HashSets; they are guarded by policyLocks for the same policy id, not by
     * the concurrent map.
     */
    private ConcurrentHashMap<Integer, Set<Integer>> policyToVolumeSnapMap = null;
    /**
     * Mirror attachments are kept here only and are never written to the table.
     */
    private ConcurrentHashMap<Integer, Set<Integer>> policyToVolumeMirrorMap = null;
    /**
     * Each lock(policyId) in this class is paired with unlock(policyId) in a finally block, so an
     * exception or early return still releases it.
     */
    private HashMapLocks policyLocks = null;
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    /*
     * Returns policy to volume mapping table object
     */
    public static PolicyVolumeMappingTable getInstance() {
        return s_instance;
    }

    private PolicyVolumeMappingTable() {

        policyToVolumeSnapMap = new ConcurrentHashMap<Integer, Set<Integer>>();
        policyToVolumeMirrorMap = new ConcurrentHashMap<Integer, Set<Integer>>();
        // The table is keyed by unsigned integer, so the int policy id is the row key.
        if (!conf.isFeatureEnabled("cldb.feature.policiesmap.incache.enabled"))
        {
            policiesMappingTable = new KvStore<>(Table.getInstance().getKVClient(), Table.getInstance().getCldbCredentials());
            Table.getInstance().createAndOpenTableNoException("policiesMappingTable", policiesMappingTable,
                    Common.FSKeyType.UintKey_VALUE, true);
        }
        policyLocks = new HashMapLocks();
    }

    private void dumpList(int policyId, List<Integer> volList)
    {
        // Returns early so the strings below are not built when info logging is off.
        if (!LOG.isInfoEnabled()) {
            return;
        }

        LOG.info("PolicyId " + policyId + " length " + volList.size());
        for (Integer v : volList) {
            LOG.info("Volumes " + v);
        }
    }

    /*
     * creates policy to volume list mapping row in table
     */
    public void createPolicyMapping(int policyId) {

        // In-cache mode has no row to create; the in-memory sets are made lazily by the add
        // methods.
        if (conf.isFeatureEnabled("cldb.feature.policiesmap.incache.enabled")) {
            return;
        }
        // The row starts with only the policy id and an empty volume list, which
        // addVolumeToSnapshotMap later extends.
        CLDBProto.PolicyVolumeMapping.Builder policyMappingBuilder = CLDBProto.PolicyVolumeMapping.newBuilder();
        policyMappingBuilder.setPolicyId(policyId);
        Operation op = new Operation(Table.getInstance().getKVClient(), Table.getInstance().getCldbCredentials());
        op.insert(policiesMappingTable, Integer.valueOf(policyId), policyMappingBuilder.build(), false);
        if (0 != op.apply()) {
            return;
        }
    }

    /*
     * Get list of volume IDs attached to a policy
     */
    public List<Integer> getVolumeIDs(int policyId) {
        policyLocks.lock(policyId);
        try {
            if (conf.isFeatureEnabled("cldb.feature.policiesmap.incache.enabled"))
            {
                // Union of both sets; for example, snapshot {1,2} and mirror {2,3} give 1, 2 and 3
                // once each, in HashSet order.
                Set<Integer> volumeIds = policyToVolumeSnapMap.get(policyId);
                Set<Integer> volumeMirrorIds= policyToVolumeMirrorMap.get(policyId);
                // The copy is made under the lock, so the returned list is detached from the live
                // sets.
                Set<Integer> tempvolumIds = new HashSet<>();
                if (volumeIds != null) {
                    tempvolumIds.addAll(volumeIds);
                }
                if (volumeMirrorIds != null) {
                    tempvolumIds.addAll(volumeMirrorIds);
                }
                return new ArrayList<Integer>(tempvolumIds);
            } else
            {
                // Persisted mode reads only the stored row, which holds snapshot attachments;
                // mirror attachments are not included here.
                byte[] volumeData = policiesMappingTable.lookup(policyId);
                if (volumeData != null) {
                    try {
                        CLDBProto.PolicyVolumeMapping policyVolumeMapping = CLDBProto.PolicyVolumeMapping.parseFrom(volumeData);
                        return policyVolumeMapping.getVolumeIdList();
                    } catch (InvalidProtocolBufferException e) {
                        LOG.error("InvalidProtocolBufferException while trying to parse out policy volume mapping for policy id: " + policyId, e);
                    }
                }
                // A missing row and an unparsable row both yield Collections.emptyList(), which
                // rejects changes.
                return Collections.emptyList();
            }
        } finally {
            policyLocks.unlock(policyId);
        }
    }
    /*
     * Add volume to policy mirror map.
     */
    public void addVolumeToMirrorMap(int policyId, int volumeId)
    {
        policyLocks.lock(policyId);
        try {
            Set<Integer> volumeIds = null;
            volumeIds = policyToVolumeMirrorMap.get(policyId);
            // The set is created under the lock, so two concurrent adds for one policy cannot each
            // install their own set.
            if (volumeIds == null) {
                volumeIds = new HashSet<>();
                policyToVolumeMirrorMap.put(policyId, volumeIds);
            }
            // HashSet ignores a volume that is already present.
            volumeIds.add(volumeId);
        } finally {
            policyLocks.unlock(policyId);
        }
    }
    /*
     * Add volume to policy snapshot map.
     */
    public void addVolumeToSnapshotMap(int policyId, int volumeId)
    {
        policyLocks.lock(policyId);
        try {
            Set<Integer> volumeIds = null;
            volumeIds = policyToVolumeSnapMap.get(policyId);
            if (volumeIds == null) {
                volumeIds = new HashSet<>();
                policyToVolumeSnapMap.put(policyId, volumeIds);
            }
            // Memory is updated first and regardless of what happens with the table below.
            volumeIds.add(volumeId);
            if (!conf.isFeatureEnabled("cldb.feature.policiesmap.incache.enabled"))
            {
                byte[] volumeData = policiesMappingTable.lookup(policyId);
                // With no stored row nothing is persisted, so createPolicyMapping must already
                // have run for this policy.
                if (volumeData != null)
                {
                    try
                    {
                        CLDBProto.PolicyVolumeMapping policyVolumeMapping = CLDBProto.PolicyVolumeMapping.parseFrom(volumeData);
                        // The id is appended to the stored list only if it is not already there,
                        // so a repeated add for stored [7, 9] leaves [7, 9], like the in-memory set.
                        if (policyVolumeMapping.getVolumeIdList().contains(volumeId)) {
                            // Returning inside try still runs the finally block, releasing the
                            // lock.
                            return;
                        }
                        // Building from the parsed row keeps the policy id and existing ids, and
                        // appends the one new id.
                        CLDBProto.PolicyVolumeMapping.Builder policyMappingBuilder = CLDBProto.PolicyVolumeMapping.newBuilder(policyVolumeMapping).addAllVolumeId(Arrays.asList(volumeId));
                        Operation op = new Operation(Table.getInstance().getKVClient(), Table.getInstance().getCldbCredentials());
                        CLDBProto.PolicyVolumeMapping pVm =  policyMappingBuilder.build();
                        // The whole rebuilt row is written back under the same policy key.
                        op.insert(policiesMappingTable, Integer.valueOf(policyId), pVm, false);
                        op.apply();
                    } catch (InvalidProtocolBufferException e) {
                        LOG.error("InvalidProtocolBufferException while trying to parse out policy volume mapping for policy id: " + policyId, e);
                    }
                }
            }
        } finally {
            policyLocks.unlock(policyId);
        }
    }

    /*
     * Remove volume from policy mirror map.
     */
    public void removeFromMirrorMap(int policyId, int volumeId)
    {
        policyLocks.lock(policyId);
        try {
            Set<Integer> volumeIds = null;
            volumeIds = policyToVolumeMirrorMap.get(policyId);
            // A missing policy or volume makes this a no-op.
            if (volumeIds != null) {
                volumeIds.remove(volumeId);
            }
        } finally {
            policyLocks.unlock(policyId);
        }

    }

    /*
     * Remove volume from policy snapshot map.
     */
    public void removeFromSnapshotMap(int policyId, int volumeId)
    {
        policyLocks.lock(policyId);
        try {
            Set<Integer> volumeIds = null;
            volumeIds = policyToVolumeSnapMap.get(policyId);
            if (volumeIds != null) {
                volumeIds.remove(volumeId);
            }
            // The table is updated whether or not the volume was in memory.
            if (!conf.isFeatureEnabled("cldb.feature.policiesmap.incache.enabled")) {

                byte[] volumeData = policiesMappingTable.lookup(policyId);

                if (volumeData != null) {
                    try {
                        CLDBProto.PolicyVolumeMapping policyVolumeMapping = CLDBProto.PolicyVolumeMapping.parseFrom(volumeData);
                        // Passing through a set drops duplicates and may reorder; for example,
                        // stored [9, 7, 9] with 9 removed becomes [7].
                        Set<Integer> existingVolumeIds = new HashSet<>(policyVolumeMapping.getVolumeIdList());
                        existingVolumeIds.remove(volumeId);
                        // A fresh builder carries only the policy id and the remaining ids; no
                        // other fields of the stored row are copied.
                        CLDBProto.PolicyVolumeMapping.Builder policyMappingBuilder = CLDBProto.PolicyVolumeMapping.newBuilder();
                        policyMappingBuilder.setPolicyId(policyId).addAllVolumeId(existingVolumeIds);
                        Operation op = new Operation(Table.getInstance().getKVClient(), Table.getInstance().getCldbCredentials());
                        CLDBProto.PolicyVolumeMapping pVm = policyMappingBuilder.build();
                        op.insert(policiesMappingTable, Integer.valueOf(policyId), pVm, false);
                        op.apply();
                    } catch (InvalidProtocolBufferException e) {
                        LOG.error("InvalidProtocolBufferException while trying to parse out policy volume mapping for policy id: "+ policyId, e);
                    }
                }

            }
        } finally {
            policyLocks.unlock(policyId);
        }
    }


    /*
     * remove policy volume mapping from table
     */

    public void removePolicyMapping(int policyId) {

        policyLocks.lock(policyId);
        try {
            // Both sets are dropped, so a later add for this policy starts from an empty set.
            policyToVolumeSnapMap.remove(Integer.valueOf(policyId));
            policyToVolumeMirrorMap.remove(Integer.valueOf(policyId));
            if (!conf.isFeatureEnabled("cldb.feature.policiesmap.incache.enabled")) {

                Operation op = new Operation(Table.getInstance().getKVClient(), Table.getInstance().getCldbCredentials());
                // Once the row is deleted, later snapshot adds are not persisted until
                // createPolicyMapping runs again.
                op.delete(policiesMappingTable, Integer.valueOf(policyId));
                op.apply();

            }
        } finally {
            policyLocks.unlock(policyId);
        }
    }

    /**
     * Refresh policy mappings from volume properties list.
     */
    public void refreshPolicyMapping(List<CLDBProto.VolumeProperties> volProps)
    {
        // No lock is held here; each add call takes its own per-policy lock, so one volume's
        // entries are added in separate steps.
        for (CLDBProto.VolumeProperties volProp : volProps) {
            //Build the policy mappings
            if (volProp.getDeleteInProg()) {
                continue;
            }
            if (volProp.hasSchedulingPolicyId()) {
                int policyId = volProp.getSchedulingPolicyId();
                // A volume is attached only if its policy still exists in PoliciesTable;
                // references to unknown ids are dropped.
                CLDBProto.Policy policy = PoliciesTable.getInstance().getPolicyById(policyId);
                if (policy != null) {
                    // In persisted mode this also appends to an existing stored row. A volume
                    // already present there is not stored again.
                    addVolumeToSnapshotMap(policyId, volProp.getVolumeId());
                }
            }

            if (volProp.hasMirrorSchedulingPolicyId()) {
                int policyId = volProp.getMirrorSchedulingPolicyId();
                CLDBProto.Policy policy = PoliciesTable.getInstance().getPolicyById(policyId);
                if (policy != null) {
                    // Mirror attachments rebuilt here exist only in memory.
                    addVolumeToMirrorMap(policyId, volProp.getVolumeId());
                }
            }
            // hasTierProps is checked first, so the schedule id is read only when tier properties
            // are set.
            if (volProp.hasTierProps() && volProp.getTierProps().hasScheduleId()) {
                int policyId = volProp.getTierProps().getScheduleId();
                CLDBProto.Policy policy = PoliciesTable.getInstance().getPolicyById(policyId);
                if (policy != null) {
                    // Offload schedules go to the mapping table instance obtained with the name
                    // "OffloadSchedule", not to this class's maps.
                    ConfigVolumeMappingTable.getInstance("OffloadSchedule").addVolumeToConfigMap(policyId,volProp.getVolumeId());
                }
            }

            // Each nested level is checked in turn before the compaction schedule id is read.
            if (volProp.hasTierProps() && volProp.getTierProps().hasCompactionProps() && volProp.getTierProps().getCompactionProps().hasScheduleId()) {
                int policyId = volProp.getTierProps().getCompactionProps().getScheduleId();
                CLDBProto.Policy policy = PoliciesTable.getInstance().getPolicyById(policyId);
                if (policy != null) {
                    ConfigVolumeMappingTable.getInstance("CompactionSchedule").addVolumeToConfigMap(policyId, volProp.getVolumeId());
                }
            }
        }
    }

}
