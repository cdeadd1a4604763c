/*
 * Tests schedule policies and feature enablement over CLDB RPC, both as the shared creds and as
 * the OTHER credentials taken from SecurityJobs. Policy and feature requests go through
 * SecurityJobs.callAs, with the caller's credentials set in each request, while policy fetches and
 * volume calls use CldbCluster.call. Policies are built by hourly, created, and read back either
 * from the list or, when a change must be seen at once, by id through fetch.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP;
import com.galvitor.fs.proto.Security;

import org.junit.Test;

/** Cluster administration over RPC: schedule policies (create, list, modify, remove) and feature enablement. */
public class ScheduleJobs {
    /**
     * The refused caller shared with SecurityJobs; the tests expect status 1 for its create and
     * enable requests.
     */
    static final Security.CredentialsMsg OTHER = SecurityJobs.OTHER;

    /**
     * Builds one request for op with who's credentials; policy may be null, as LIST passes it, and
     * is then left unset.
     */
    static CLDBProto.SchedulePolicyProcResponse schedule(SchedulePolicyOP op, CLDBProto.Policy policy,
                                                         Security.CredentialsMsg who) throws Exception {
        CLDBProto.SchedulePolicyProcRequest.Builder req = CLDBProto.SchedulePolicyProcRequest.newBuilder().setPolicyOp(op).setCreds(who);
        if (policy != null) {
            req.setPolicy(policy);
        }
        return CLDBProto.SchedulePolicyProcResponse.parseFrom(SecurityJobs.callAs(CLDBProto.CLDBProg.SchedulePolicyProc, req.build()));
    }

    /**
     * A snapshot policy with one hourly rule that retains for 6 units of h; the builder is
     * returned so callers can set an id before building.
     */
    static CLDBProto.Policy.Builder hourly(String name) {
        return CLDBProto.Policy.newBuilder().setPolicyName(name).setPolicyType(CLDBProto.PolicyTypeEnum.snapshot)
            .addPolicyRules(CLDBProto.PolicyRule.newBuilder().setFrequency(CLDBProto.PolicyFrequencyEnum.hourly)
                .setRetainTime(CLDBProto.PolicyRule.RetainPeriod.newBuilder().setNumberOfUnits(6)
                    .setTimeUnitsEnum(CLDBProto.RetainTimeUnitsEnum.h)));
    }

    /**
     * Returns the first listed policy with this name, or null when there is none, in which case
     * the caller's getPolicyId throws.
     */
    static CLDBProto.Policy listed(String name) throws Exception {
        CLDBProto.SchedulePolicyProcResponse list = schedule(SchedulePolicyOP.LIST, null, creds);
        assertEquals(0, list.getStatus());
        return list.getPoliciesList().stream().filter(p -> p.getPolicyName().equals(name)).findFirst().orElse(null);
    }

    /** The list is sorted anew only every few seconds; a fetch by id reads the stored policy. */
    static CLDBProto.PolicyFetchResponse fetch(int id) throws Exception {
        // Asks for one id; an id with no stored policy comes back in the missing-ids list, and the
        // create test reads that list after removal.
        return CLDBProto.PolicyFetchResponse.parseFrom(call(CLDBProto.CLDBProg.PolicyFetchProc,
            CLDBProto.PolicyFetchRequest.newBuilder().addPolicyIds(id).setCreds(creds).build()));
    }

    @Test
    public void createsListsModifiesAndRemovesASchedule() throws Exception {
        CLDBProto.SchedulePolicyProcResponse created = schedule(SchedulePolicyOP.CREATE, hourly("jobs.sched").build(), creds);
        assertEquals(created.getErrMsg(), 0, created.getStatus());
        // The id from the create reply drives every later step, and modify sends a whole policy
        // carrying that id.
        int id = created.getPolicies(0).getPolicyId();
        assertEquals(id, listed("jobs.sched").getPolicyId());

        CLDBProto.SchedulePolicyProcResponse modified = schedule(SchedulePolicyOP.MODIFY,
            hourly("jobs.sched2").setPolicyId(id).build(), creds);
        assertEquals(modified.getErrMsg(), 0, modified.getStatus());
        assertEquals("jobs.sched2", fetch(id).getPolicies(0).getPolicyName());

        CLDBProto.SchedulePolicyProcResponse removed = schedule(SchedulePolicyOP.REMOVE,
            CLDBProto.Policy.newBuilder().setPolicyId(id).build(), creds);
        assertEquals(removed.getErrMsg(), 0, removed.getStatus());
        assertEquals(java.util.Arrays.asList(id), fetch(id).getMissingPolicyIdsList());
    }

    @Test
    public void refusesADuplicateNameAndAUserWithoutFullControl() throws Exception {
        // A second create under the same name gets 17, and OTHER's create of a fresh name gets 1.
        assertEquals(0, schedule(SchedulePolicyOP.CREATE, hourly("jobs.sched.dup").build(), creds).getStatus());
        assertEquals(17, schedule(SchedulePolicyOP.CREATE, hourly("jobs.sched.dup").build(), creds).getStatus());
        assertEquals(1, schedule(SchedulePolicyOP.CREATE, hourly("jobs.sched.other").build(), OTHER).getStatus());
    }

    @Test
    public void leavesAScheduleUnusedWhenAVolumeUpdateIsRefused() throws Exception {
        // vol is the same builder the create used, so the update names the same volume, now adding
        // the policy id and a -1 re-replication timeout; the update gets 22, and the policy can
        // still be removed afterwards with 0.
        int id = schedule(SchedulePolicyOP.CREATE, hourly("jobs.sched.refused").build(), creds).getPolicies(0).getPolicyId();
        CLDBProto.VolumeProperties.Builder vol = CLDBProto.VolumeProperties.newBuilder().setVolumeName("jobs.sched.vol");
        assertEquals(0, CLDBProto.VolumeCreateResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeCreateProc,
            CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds).setVolProperties(vol).build())).getStatus());
        assertEquals(22, CLDBProto.VolumeUpdateResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeUpdateProc,
            CLDBProto.VolumeUpdateRequest.newBuilder().setCreds(creds).setVolProperties(vol.setSchedulingPolicyId(id)
                .setReReplicationTimeOutSec(-1)).build())).getStatus());
        assertEquals(0, schedule(SchedulePolicyOP.REMOVE, CLDBProto.Policy.newBuilder().setPolicyId(id).build(), creds).getStatus());
    }

    /**
     * Lists the named features as who; callers pass one name and read entry 0.
     */
    static CLDBProto.FeatureListResponse features(Security.CredentialsMsg who, String... names) throws Exception {
        return CLDBProto.FeatureListResponse.parseFrom(SecurityJobs.callAs(CLDBProto.CLDBProg.FeatureListProc,
            CLDBProto.FeatureListRequest.newBuilder().setCreds(who).addAllFeatures(java.util.Arrays.asList(names)).build()));
    }

    static CLDBProto.FeatureEnableResponse enable(Security.CredentialsMsg who, String name) throws Exception {
        return CLDBProto.FeatureEnableResponse.parseFrom(SecurityJobs.callAs(CLDBProto.CLDBProg.FeatureEnableProc,
            CLDBProto.FeatureEnableRequest.newBuilder().setCreds(who).addFeatures(name).build()));
    }

    @Test
    public void enablesAFeature() throws Exception {
        // Asserts the feature is off before enabling it, so this fails on a cluster where it is
        // already enabled; after the enable, both the reply and a fresh list must show it on.
        String name = "mfs.feature.sealfile.support";
        CLDBProto.FeatureListResponse before = features(creds, name);
        assertEquals(before.getErrMsg(), 0, before.getStatus());
        assertFalse(before.getFeatures(0).getEnabled());
        CLDBProto.FeatureEnableResponse enabled = enable(creds, name);
        assertEquals(enabled.getErrMsg(), 0, enabled.getStatus());
        assertTrue(enabled.getFeaturesList().stream().anyMatch(f -> f.getName().equals(name) && f.getEnabled()));
        assertTrue(features(creds, name).getFeatures(0).getEnabled());
    }

    @Test
    public void refusesAnUnknownFeatureAndAUserWithoutTheRight() throws Exception {
        // An unknown feature name gets 22; OTHER's enable gets 1, and the feature stays off.
        assertEquals(22, enable(creds, "mfs.feature.no.such").getStatus());
        assertEquals(1, enable(OTHER, "mfs.feature.mast.support").getStatus());
        assertFalse(features(creds, "mfs.feature.mast.support").getFeatures(0).getEnabled());
    }
}
