package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static com.galvitor.fs.cldb.CldbCluster.lookup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import org.junit.Test;

/** Tiering: a tier and an offload rule, a volume offloading to them, suspended, resumed and revoked without a gateway. */
public class TierJobs {
    static final long server = RpcNative.createBindingFor(0x7f000001, 7222, "my.cluster.com", Security.ServerKeyType.ServerKey_VALUE);

    static void enable(String feature) throws Exception {
        CLDBProto.FeatureEnableResponse r = CLDBProto.FeatureEnableResponse.parseFrom(call(CLDBProto.CLDBProg.FeatureEnableProc,
            CLDBProto.FeatureEnableRequest.newBuilder().setCreds(creds).addFeatures(feature).build()));
        assertEquals(r.getErrMsg(), 0, r.getStatus());
    }

    /** Creates the tier with its meta volume NAME.meta mounted at /NAME.meta; returns its lookup. */
    static CLDBProto.TierLookupResponse createTier(CLDBProto.TierProperties.Builder props) throws Exception {
        enable("mfs.feature.storage.tiering.support");
        String name = props.getTierName();
        CLDBProto.TierCreateResponse created = CLDBProto.TierCreateResponse.parseFrom(call(CLDBProto.CLDBProg.TierCreateProc,
            CLDBProto.TierCreateRequest.newBuilder().setCreds(creds).setTierProperties(props.setMetaVolumeName(name + ".meta")
                .setMetaVolumePath("/" + name + ".meta")).build()));
        System.out.println("TIERCREATE " + created.getStatus() + " " + created.getErrMsg());
        assertEquals(created.getErrMsg(), 0, created.getStatus());
        CLDBProto.TierLookupResponse tier = tierLookup(name);
        assertEquals(0, tier.getStatus());
        return tier;
    }

    static CLDBProto.TierLookupResponse tierLookup(String name) throws Exception {
        return CLDBProto.TierLookupResponse.parseFrom(call(CLDBProto.CLDBProg.TierLookupProc,
            CLDBProto.TierLookupRequest.newBuilder().setCreds(creds).setTierName(name).build()));
    }

    static int removeTier(String name) throws Exception {
        return CLDBProto.TierRemoveResponse.parseFrom(call(CLDBProto.CLDBProg.TierRemoveProc,
            CLDBProto.TierRemoveRequest.newBuilder().setTierName(name).setCreds(creds).build())).getStatus();
    }

    static int removeRule(String name) throws Exception {
        return CLDBProto.OffloadRuleRemoveResponse.parseFrom(call(CLDBProto.CLDBProg.OffloadRuleRemoveProc,
            CLDBProto.OffloadRuleRemoveRequest.newBuilder().setRuleName(name).setCreds(creds).build())).getStatus();
    }

    @Test
    public void tiersAVolumeAndSuspendsResumesAndRevokesIt() throws Exception {
        CLDBProto.TierLookupResponse tier = createTier(CLDBProto.TierProperties.newBuilder().setTierName("jobs.tier")
            .setTierType(CLDBProto.TierType.COLD_TIER).setUrl("http://127.0.0.1:9000/jobs"));
        assertEquals(lookup("jobs.tier.meta").getVolInfo().getVolumeId(), tier.getTierProperties().getDbVolumeId());

        CLDBProto.OffloadRuleCreateResponse rule = CLDBProto.OffloadRuleCreateResponse.parseFrom(call(
            CLDBProto.CLDBProg.OffloadRuleCreateProc, CLDBProto.OffloadRuleCreateRequest.newBuilder().setCreds(creds)
                .setRuleProps(CLDBProto.OffloadRuleProperties.newBuilder().setRuleName("jobs.rule").setExpression("s>1M")).build()));
        System.out.println("RULECREATE " + rule.getStatus() + " " + rule.getErrMsg());
        assertEquals(rule.getErrMsg(), 0, rule.getStatus());
        CLDBProto.OffloadRuleLookupResponse ruleInfo = CLDBProto.OffloadRuleLookupResponse.parseFrom(call(
            CLDBProto.CLDBProg.OffloadRuleLookupProc,
            CLDBProto.OffloadRuleLookupRequest.newBuilder().setCreds(creds).setRuleName("jobs.rule").build()));
        assertEquals(0, ruleInfo.getStatus());
        assertEquals("s>1M", ruleInfo.getRuleProps().getExpression());

        CLDBProto.VolumeCreateResponse vol = CLDBProto.VolumeCreateResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeCreateProc,
            CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds).setVolProperties(CLDBProto.VolumeProperties.newBuilder()
                .setVolumeName("jobs.tiered").setIsTierOffloadEnable(true).setTierProps(CLDBProto.VolumeTieringProperties.newBuilder()
                    .setTierId(tier.getTierProperties().getTierId()).setRuleId(ruleInfo.getRuleProps().getRuleId()))).build()));
        System.out.println("TIEREDVOL " + vol.getStatus() + " " + vol.getErrMsg());
        assertEquals(vol.getErrMsg(), 0, vol.getStatus());
        // the volume uses the tier and the rule: they count it and are not removed while it does
        assertEquals(1, tierLookup("jobs.tier").getNumVols());
        assertTrue(CLDBProto.OffloadRuleLookupResponse.parseFrom(call(CLDBProto.CLDBProg.OffloadRuleLookupProc,
            CLDBProto.OffloadRuleLookupRequest.newBuilder().setCreds(creds).setRuleName("jobs.rule").build())).getInUse());
        assertEquals(1000, removeRule("jobs.rule"));
        assertEquals(1000, removeTier("jobs.tier"));

        CLDBProto.SuspendVolTieringResp suspended = CLDBProto.SuspendVolTieringResp.parseFrom(call(
            CLDBProto.CLDBProg.SuspendVolTieringProc, CLDBProto.SuspendVolTieringReq.newBuilder().setCreds(creds)
                .setVolumeName("jobs.tiered").setRevokeSmOwner(CLDBProto.RevokeSmOwner.SuspendResume).build()));
        System.out.println("SUSPEND " + suspended.getStatus() + " " + suspended.getErrMsg());
        assertEquals(suspended.getErrMsg(), 0, suspended.getStatus());
        assertEquals(CLDBProto.SuspendVolTieringTaskStates.Suspended, tieringState("jobs.tiered"));
        CLDBProto.ResumeVolTieringResp resumed = CLDBProto.ResumeVolTieringResp.parseFrom(call(
            CLDBProto.CLDBProg.ResumeVolTieringProc, CLDBProto.ResumeVolTieringReq.newBuilder().setVolumeName("jobs.tiered")
                .setRevokeSmOwner(CLDBProto.RevokeSmOwner.SuspendResume).build()));
        System.out.println("RESUME " + resumed.getStatus() + " " + resumed.getErrMsg());
        assertEquals(resumed.getErrMsg(), 0, resumed.getStatus());

        // a tier gateway registers, takes the volume, pauses its job and gives it back to the revoke
        long gw = 0x6a6a0001L;
        CLDBProto.FileServerRegisterResponse reg = CLDBProto.FileServerRegisterResponse.parseFrom(asServer(
            CLDBProto.CLDBProg.FileServerRegisterProc, CLDBProto.FileServerRegisterRequest.newBuilder()
                .setServerType(CLDBProto.ServerType.MAST_GATEWAY).setFileServerId(gw).setHostname("jobs-gw")
                .addFeaturesEnabled("mfs.feature.container.sharding.support")
                .addServerAddresses(Common.IPAddress.newBuilder().setHost(0x7f000001).setPort(8660)).build()));
        assertEquals(0, reg.getStatus());
        CLDBProto.TierGatewayListResponse gws = CLDBProto.TierGatewayListResponse.parseFrom(call(
            CLDBProto.CLDBProg.TierGatewayListProc, CLDBProto.TierGatewayListRequest.getDefaultInstance()));
        assertTrue(gws.toString(), gws.getGatewayInfosList().stream().anyMatch(g -> g.getServerId() == gw && g.getIps(0).getPort() == 8660));
        int status = 11;
        for (int i = 0, vn = 0; i < 40 && status == 11; i++, Thread.sleep(500)) {
            CLDBProto.FileServerHeartbeatResponse hb = CLDBProto.FileServerHeartbeatResponse.parseFrom(asServer(
                CLDBProto.CLDBProg.FileServerHeartbeatProc, CLDBProto.FileServerHeartbeatRequest.newBuilder()
                    .setServerType(CLDBProto.ServerType.MAST_GATEWAY).setFileServerId(gw).setAssignedVolsVn(vn).build()));
            for (CLDBProto.FileServerCommand c : hb.getFileServerCmdsList()) {
                for (CLDBProto.AssignedVolsCommand a : c.getGwCmd().getAssignedVolsList()) {
                    vn = a.getAssignedVolsVn();
                }
                for (CLDBProto.TierJobAbortCommand a : c.getGwCmd().getAbortCmdsList()) {
                    assertEquals(0, CLDBProto.UpdateTaskStatusResponse.parseFrom(asServer(CLDBProto.CLDBProg.UpdateTaskStatusProc,
                        CLDBProto.UpdateTaskStatusRequest.newBuilder().setOp(a.getOp()).setOTask(CLDBProto.OffloadTask.newBuilder()
                            .setVolId(a.getVolumeId()).setGatewayId(gw).setOp(a.getOp())
                            .setState(CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END).setStatus(0)).build())).getStatus());
                }
            }
            status = CLDBProto.RevokeVolumeFromGatewayResponse.parseFrom(call(CLDBProto.CLDBProg.RevokeVolumeFromGatewayProc,
                CLDBProto.RevokeVolumeFromGatewayRequest.newBuilder().setVolumeId(vol.getVolProperties().getVolumeId())
                    .setRevokeSmOwner(CLDBProto.RevokeSmOwner.VolumeConversion).build())).getStatus();
            System.out.println("REVOKE " + status + " " + hb.getFileServerCmdsList());
        }
        assertEquals(0, status);

        // the gateway leaves and the volume is removed (its tier and rule stay in use until its purge has a gateway
        // delete its data on the tier)
        assertEquals(0, CLDBProto.FileServerUnRegisterResponse.parseFrom(asServer(CLDBProto.CLDBProg.FileServerUnRegisterProc,
            CLDBProto.FileServerUnRegisterRequest.newBuilder().setFileServerId(gw).setTierGateway(true).build())).getStatus());
        assertEquals(0, CLDBProto.VolumeRemoveResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeRemoveProc,
            CLDBProto.VolumeRemoveRequest.newBuilder().setVolumeName("jobs.tiered").setCreds(creds).build())).getStatus());
    }

    @Test
    public void createsAnErasureCodedVolumeWithItsEcStore() throws Exception {
        int tierId = createTier(CLDBProto.TierProperties.newBuilder().setTierName("jobs.ectier")
            .setTierType(CLDBProto.TierType.EC_TIER)).getTierProperties().getTierId();
        // offloaded on a schedule: the volume gives its tier back when it is removed (one without, at its purge)
        int schedule = ScheduleJobs.schedule(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP.CREATE,
            ScheduleJobs.hourly("jobs.ecoffload").build(), creds).getPolicies(0).getPolicyId();
        CLDBProto.VolumeCreateResponse vol = CLDBProto.VolumeCreateResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeCreateProc,
            CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds).setVolProperties(CLDBProto.VolumeProperties.newBuilder()
                .setVolumeName("jobs.ecvol").setIsTierOffloadEnable(true).setNumECDataColumns(2).setNumECParityColumns(1)
                .setTierProps(CLDBProto.VolumeTieringProperties.newBuilder().setTierId(tierId).setScheduleId(schedule))).build()));
        System.out.println("ECVOL " + vol.getStatus() + " " + vol.getErrMsg());
        assertEquals(vol.getErrMsg(), 0, vol.getStatus());
        System.out.println("ECTIER numVols " + tierLookup("jobs.ectier").getNumVols());
        // the EC store the CLDB makes beside it (mounted, without a path) holds the container groups
        CLDBProto.VolumeLookupResponse store = lookup("mapr.internal.ec.jobs.ecvol." + vol.getVolProperties().getVolumeId());
        assertEquals(0, store.getStatus());
        assertEquals(2, store.getVolInfo().getVolProperties().getNumECDataColumns());
        CLDBProto.VolumeCGListResponse cgs = CLDBProto.VolumeCGListResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeCGListProc,
            CLDBProto.VolumeCGListRequest.newBuilder().setVolumeId(store.getVolInfo().getVolumeId()).build()));
        assertEquals(0, cgs.getStatus());

        assertEquals(0, CLDBProto.VolumeRemoveResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeRemoveProc,
            CLDBProto.VolumeRemoveRequest.newBuilder().setVolumeName("jobs.ecvol").setCreds(creds).build())).getStatus());
        assertEquals(0, removeTier("jobs.ectier"));
        System.out.println("ECSTORE after remove " + lookup(store.getVolInfo().getVolProperties().getVolumeName()).getStatus());
    }

    static byte[] asServer(CLDBProto.CLDBProg proc, com.google.protobuf.MessageLite req) throws Exception {
        return Rpc.sendRequest(server, Common.MapRProgramId.CldbProgramId_VALUE, proc.getNumber(), req);
    }

    static CLDBProto.SuspendVolTieringTaskStates tieringState(String volume) throws Exception {
        CLDBProto.SuspendTieringStatusResp r = CLDBProto.SuspendTieringStatusResp.parseFrom(call(
            CLDBProto.CLDBProg.SuspendTieringStatusProc, CLDBProto.SuspendTieringStatusReq.newBuilder().setVolumeName(volume).build()));
        System.out.println("SUSPENDSTATUS " + r.getStatus() + " " + r.getState() + " " + r.getErrMsg());
        assertEquals(r.getErrMsg(), 0, r.getStatus());
        return r.getState();
    }
}
