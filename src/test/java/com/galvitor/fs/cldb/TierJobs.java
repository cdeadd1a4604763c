/*
 * Tests tiering at the CLDB: tiers and their meta volumes, offload rules and schedules, volumes
 * that use them, suspend and resume, revoke from a gateway, erasure-coded volumes, and a full
 * offload and recall through a gateway process. The CLDB is reached two ways: through call with
 * the shared creds, and through asServer on a binding with the server key type. Over asServer the
 * test acts as a gateway itself, registering, sending heartbeats and reporting task status.
 * Whether a tier or rule is in use is checked by trying to remove it; the answer is 1000 while a
 * volume still refers to it. Steps that depend on timing poll with fixed limits.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static com.galvitor.fs.cldb.CldbCluster.lookup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fileserver.KvService;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.mastgateway.MASTGateway;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.google.protobuf.ByteString;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Tiering: a tier and an offload rule, a volume offloading to them, suspended, resumed and revoked without a gateway. */
public class TierJobs {
    /**
     * Made once at class load with the server key type. Every gateway-side request in asServer
     * goes through it.
     */
    static final long server = RpcNative.createBindingFor(0x7f000001, 7222, "my.cluster.com", Security.ServerKeyType.ServerKey_VALUE);

    /**
     * Turns on the named feature and fails the test with the CLDB's message if the request is
     * refused. createTier calls it for every tier, so the call must also answer 0 when the feature
     * is already on.
     */
    static void enable(String feature) throws Exception {
        CLDBProto.FeatureEnableResponse r = CLDBProto.FeatureEnableResponse.parseFrom(call(CLDBProto.CLDBProg.FeatureEnableProc,
            CLDBProto.FeatureEnableRequest.newBuilder().setCreds(creds).addFeatures(feature).build()));
        assertEquals(r.getErrMsg(), 0, r.getStatus());
    }

    /** Creates the tier with its meta volume NAME.meta mounted at /NAME.meta; returns its lookup. */
    static CLDBProto.TierLookupResponse createTier(CLDBProto.TierProperties.Builder props) throws Exception {
        enable("mfs.feature.storage.tiering.support");
        String name = props.getTierName();
        // The meta volume's name and path come from the tier name: tier jobs.tier gets volume
        // jobs.tier.meta at /jobs.tier.meta. The builder passed in is changed in place.
        CLDBProto.TierCreateResponse created = CLDBProto.TierCreateResponse.parseFrom(call(CLDBProto.CLDBProg.TierCreateProc,
            CLDBProto.TierCreateRequest.newBuilder().setCreds(creds).setTierProperties(props.setMetaVolumeName(name + ".meta")
                .setMetaVolumePath("/" + name + ".meta")).build()));
        System.out.println("TIERCREATE " + created.getStatus() + " " + created.getErrMsg());
        assertEquals(created.getErrMsg(), 0, created.getStatus());
        // The lookup gives callers the tier id and meta volume id that the CLDB assigned.
        CLDBProto.TierLookupResponse tier = tierLookup(name);
        assertEquals(0, tier.getStatus());
        return tier;
    }

    static CLDBProto.TierLookupResponse tierLookup(String name) throws Exception {
        return CLDBProto.TierLookupResponse.parseFrom(call(CLDBProto.CLDBProg.TierLookupProc,
            CLDBProto.TierLookupRequest.newBuilder().setCreds(creds).setTierName(name).build()));
    }

    /**
     * Returns the raw status, so tests can expect 1000 while the tier is in use and 0 once it is
     * free.
     */
    static int removeTier(String name) throws Exception {
        return CLDBProto.TierRemoveResponse.parseFrom(call(CLDBProto.CLDBProg.TierRemoveProc,
            CLDBProto.TierRemoveRequest.newBuilder().setTierName(name).setCreds(creds).build())).getStatus();
    }

    /**
     * Same as removeTier but for a rule: 1000 while a volume uses it, 0 once it is removed.
     */
    static int removeRule(String name) throws Exception {
        return CLDBProto.OffloadRuleRemoveResponse.parseFrom(call(CLDBProto.CLDBProg.OffloadRuleRemoveProc,
            CLDBProto.OffloadRuleRemoveRequest.newBuilder().setRuleName(name).setCreds(creds).build())).getStatus();
    }

    @Test
    public void tiersAVolumeAndSuspendsResumesAndRevokesIt() throws Exception {
        CLDBProto.TierLookupResponse tier = createTier(CLDBProto.TierProperties.newBuilder().setTierName("jobs.tier")
            .setTierType(CLDBProto.TierType.COLD_TIER).setUrl("http://127.0.0.1:9000/jobs"));
        // The tier's database volume must be the meta volume that createTier asked for.
        assertEquals(lookup("jobs.tier.meta").getVolInfo().getVolumeId(), tier.getTierProperties().getDbVolumeId());

        // The rule is created by name with expression s>1M. The lookup below reads back the rule's
        // id, which the volume refers to.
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

        // The volume turns offload on and names the tier and the rule by their ids.
        CLDBProto.VolumeCreateResponse vol = CLDBProto.VolumeCreateResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeCreateProc,
            CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds).setVolProperties(CLDBProto.VolumeProperties.newBuilder()
                .setVolumeName("jobs.tiered").setIsTierOffloadEnable(true).setTierProps(CLDBProto.VolumeTieringProperties.newBuilder()
                    .setTierId(tier.getTierProperties().getTierId()).setRuleId(ruleInfo.getRuleProps().getRuleId()))).build()));
        System.out.println("TIEREDVOL " + vol.getStatus() + " " + vol.getErrMsg());
        assertEquals(vol.getErrMsg(), 0, vol.getStatus());
        // the volume uses the tier and the rule: they count it and are not removed while it does
        assertEquals(1, tierLookup("jobs.tier").getNumVols());
        // A single lookup of the rule must report it in use.
        assertTrue(CLDBProto.OffloadRuleLookupResponse.parseFrom(call(CLDBProto.CLDBProg.OffloadRuleLookupProc,
            CLDBProto.OffloadRuleLookupRequest.newBuilder().setCreds(creds).setRuleName("jobs.rule").build())).getInUse());
        // Both removals answer 1000 because jobs.tiered still uses the tier and the rule.
        assertEquals(1000, removeRule("jobs.rule"));
        assertEquals(1000, removeTier("jobs.tier"));
        // an offload schedule and the rule given again, as the volume already has them, stay in use
        int schedule = ScheduleJobs.schedule(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP.CREATE,
            ScheduleJobs.hourly("jobs.tiersched").build(), creds).getPolicies(0).getPolicyId();
        // The same update is sent twice. The second time, the schedule and rule match what the
        // volume already holds, and both sends must still answer 0.
        for (int i = 0; i < 2; i++) {
            assertEquals(0, CLDBProto.VolumeUpdateResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeUpdateProc,
                CLDBProto.VolumeUpdateRequest.newBuilder().setCreds(creds).setVolProperties(CLDBProto.VolumeProperties.newBuilder()
                    .setVolumeName("jobs.tiered").setTierProps(CLDBProto.VolumeTieringProperties.newBuilder().setScheduleId(schedule)
                        .setRuleId(ruleInfo.getRuleProps().getRuleId()))).build())).getStatus());
        }
        // Still 1000 after the repeated updates, and the schedule's removal is refused the same
        // way.
        assertEquals(1000, removeRule("jobs.rule"));
        assertEquals(1000, ScheduleJobs.schedule(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP.REMOVE,
            CLDBProto.Policy.newBuilder().setPolicyId(schedule).build(), creds).getStatus());

        // Suspends with the SuspendResume owner. The state read right after must already be
        // Suspended.
        CLDBProto.SuspendVolTieringResp suspended = CLDBProto.SuspendVolTieringResp.parseFrom(call(
            CLDBProto.CLDBProg.SuspendVolTieringProc, CLDBProto.SuspendVolTieringReq.newBuilder().setCreds(creds)
                .setVolumeName("jobs.tiered").setRevokeSmOwner(CLDBProto.RevokeSmOwner.SuspendResume).build()));
        System.out.println("SUSPEND " + suspended.getStatus() + " " + suspended.getErrMsg());
        assertEquals(suspended.getErrMsg(), 0, suspended.getStatus());
        assertEquals(CLDBProto.SuspendVolTieringTaskStates.Suspended, tieringState("jobs.tiered"));
        // Resumes with the same owner; this request carries no creds.
        CLDBProto.ResumeVolTieringResp resumed = CLDBProto.ResumeVolTieringResp.parseFrom(call(
            CLDBProto.CLDBProg.ResumeVolTieringProc, CLDBProto.ResumeVolTieringReq.newBuilder().setVolumeName("jobs.tiered")
                .setRevokeSmOwner(CLDBProto.RevokeSmOwner.SuspendResume).build()));
        System.out.println("RESUME " + resumed.getStatus() + " " + resumed.getErrMsg());
        assertEquals(resumed.getErrMsg(), 0, resumed.getStatus());

        // a tier gateway registers, takes the volume, pauses its job and gives it back to the revoke
        long gw = 0x6a6a0001L;
        // Registers the test as a gateway with a fixed server id and one address on port 8660,
        // through the server binding. The gateway list must then show that id with 8660 as its
        // first IP's port.
        CLDBProto.FileServerRegisterResponse reg = CLDBProto.FileServerRegisterResponse.parseFrom(asServer(
            CLDBProto.CLDBProg.FileServerRegisterProc, CLDBProto.FileServerRegisterRequest.newBuilder()
                .setServerType(CLDBProto.ServerType.MAST_GATEWAY).setFileServerId(gw).setHostname("jobs-gw")
                .addFeaturesEnabled("mfs.feature.container.sharding.support")
                .addServerAddresses(Common.IPAddress.newBuilder().setHost(0x7f000001).setPort(8660)).build()));
        assertEquals(0, reg.getStatus());
        CLDBProto.TierGatewayListResponse gws = CLDBProto.TierGatewayListResponse.parseFrom(call(
            CLDBProto.CLDBProg.TierGatewayListProc, CLDBProto.TierGatewayListRequest.getDefaultInstance()));
        assertTrue(gws.toString(), gws.getGatewayInfosList().stream().anyMatch(g -> g.getServerId() == gw && g.getIps(0).getPort() == 8660));
        // Status starts at 11 so the loop runs at least once. Each round sends a heartbeat as the
        // gateway, answers the CLDB's commands and tries the revoke again, for up to 40 rounds 500
        // ms apart.
        int status = 11;
        for (int i = 0, vn = 0; i < 40 && status == 11; i++, Thread.sleep(500)) {
            // The heartbeat reports the assigned-volumes version last received. vn starts at 0 and
            // then follows the versions in the CLDB's assigned-volume commands.
            CLDBProto.FileServerHeartbeatResponse hb = CLDBProto.FileServerHeartbeatResponse.parseFrom(asServer(
                CLDBProto.CLDBProg.FileServerHeartbeatProc, CLDBProto.FileServerHeartbeatRequest.newBuilder()
                    .setServerType(CLDBProto.ServerType.MAST_GATEWAY).setFileServerId(gw).setAssignedVolsVn(vn).build()));
            for (CLDBProto.FileServerCommand c : hb.getFileServerCmdsList()) {
                for (CLDBProto.AssignedVolsCommand a : c.getGwCmd().getAssignedVolsList()) {
                    vn = a.getAssignedVolsVn();
                }
                // Each abort command is answered with OFFLOAD_ABORT_END and status 0 for that
                // command's volume and op.
                for (CLDBProto.TierJobAbortCommand a : c.getGwCmd().getAbortCmdsList()) {
                    assertEquals(0, CLDBProto.UpdateTaskStatusResponse.parseFrom(asServer(CLDBProto.CLDBProg.UpdateTaskStatusProc,
                        CLDBProto.UpdateTaskStatusRequest.newBuilder().setOp(a.getOp()).setOTask(CLDBProto.OffloadTask.newBuilder()
                            .setVolId(a.getVolumeId()).setGatewayId(gw).setOp(a.getOp())
                            .setState(CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END).setStatus(0)).build())).getStatus());
                }
            }
            // Revokes with the VolumeConversion owner. An answer of 11 sends the loop round again;
            // any other answer ends it and must be 0.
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
        // The volume is removed while the gateway is gone. The tier and rule are not removed
        // afterwards.
        assertEquals(0, CLDBProto.VolumeRemoveResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeRemoveProc,
            CLDBProto.VolumeRemoveRequest.newBuilder().setVolumeName("jobs.tiered").setCreds(creds).build())).getStatus());
    }

    @Test
    public void removesATierWhoseMetaVolumeIsGone() throws Exception {
        createTier(CLDBProto.TierProperties.newBuilder().setTierName("jobs.gonetier")
            .setTierType(CLDBProto.TierType.COLD_TIER).setUrl("http://127.0.0.1:9000/jobs-gone"));
        // Force removal deletes the meta volume and leaves the tier record without it.
        assertEquals(0, CLDBProto.VolumeRemoveResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeRemoveProc,
            CLDBProto.VolumeRemoveRequest.newBuilder().setVolumeName("jobs.gonetier.meta").setForceRemove(true)
                .setCreds(creds).build())).getStatus());
        // Removing the tier must still succeed; a lookup afterwards answers 2.
        assertEquals(0, removeTier("jobs.gonetier"));
        assertEquals(2, tierLookup("jobs.gonetier").getStatus());
    }

    @Test
    public void createsAnErasureCodedVolumeWithItsEcStore() throws Exception {
        // An EC tier, created with no URL.
        int tierId = createTier(CLDBProto.TierProperties.newBuilder().setTierName("jobs.ectier")
            .setTierType(CLDBProto.TierType.EC_TIER)).getTierProperties().getTierId();
        // offloaded on a schedule: the volume gives its tier back when it is removed (one without, at its purge)
        int schedule = ScheduleJobs.schedule(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP.CREATE,
            ScheduleJobs.hourly("jobs.ecoffload").build(), creds).getPolicies(0).getPolicyId();
        // The volume has two data columns and one parity column, and uses the tier by id with a
        // schedule instead of a rule.
        CLDBProto.VolumeCreateResponse vol = CLDBProto.VolumeCreateResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeCreateProc,
            CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds).setVolProperties(CLDBProto.VolumeProperties.newBuilder()
                .setVolumeName("jobs.ecvol").setIsTierOffloadEnable(true).setNumECDataColumns(2).setNumECParityColumns(1)
                .setTierProps(CLDBProto.VolumeTieringProperties.newBuilder().setTierId(tierId).setScheduleId(schedule))).build()));
        System.out.println("ECVOL " + vol.getStatus() + " " + vol.getErrMsg());
        assertEquals(vol.getErrMsg(), 0, vol.getStatus());
        System.out.println("ECTIER numVols " + tierLookup("jobs.ectier").getNumVols());
        // the EC store the CLDB makes beside it (mounted, without a path) holds the container groups
        CLDBProto.VolumeLookupResponse store = lookup("mapr.internal.ec.jobs.ecvol." + vol.getVolProperties().getVolumeId());
        // The store is found by a fixed prefix, the volume name, a dot and the volume id; for
        // example, jobs.ecvol with id 300 ends in .jobs.ecvol.300.
        assertEquals(0, store.getStatus());
        // The store carries the volume's data column count.
        assertEquals(2, store.getVolInfo().getVolProperties().getNumECDataColumns());
        // Only the status of the container group list is checked, not its contents.
        CLDBProto.VolumeCGListResponse cgs = CLDBProto.VolumeCGListResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeCGListProc,
            CLDBProto.VolumeCGListRequest.newBuilder().setVolumeId(store.getVolInfo().getVolumeId()).build()));
        assertEquals(0, cgs.getStatus());

        assertEquals(0, CLDBProto.VolumeRemoveResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeRemoveProc,
            CLDBProto.VolumeRemoveRequest.newBuilder().setVolumeName("jobs.ecvol").setCreds(creds).build())).getStatus());
        // The tier removal comes right after the volume removal and must already answer 0.
        assertEquals(0, removeTier("jobs.ectier"));
        // Prints the store's lookup status after the removal without asserting it.
        System.out.println("ECSTORE after remove " + lookup(store.getVolInfo().getVolProperties().getVolumeName()).getStatus());
    }

    /**
     * The MAST gateway started as the README says: a tiered volume's table is offloaded to the tier's
     * bucket folder and recalled, and once the volume is removed the gateway deletes its copy and the
     * CLDB lets the rule and the tier go.
     */
    @Test
    public void aMastGatewayOffloadsRecallsAndDeletesAVolume() throws Exception {
        // Gives the gateway an empty config file in the run directory's conf folder, overwriting
        // any file already there.
        File run = CldbCluster.run.getAbsoluteFile(), conf = new File(run, "conf/mastgateway.conf");
        Files.write(conf.toPath(), new byte[0]);
        // Starts the gateway in a separate JVM using the current java binary and classpath. Its
        // arguments are the config path, port 8661 and a log path; its home environment variable
        // points at the run directory.
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), MASTGateway.class.getName(), conf.getPath(), "8661",
            new File(run, "logs/mastgateway.log").getPath());
        pb.environment().put("MAPR_HOME", run.getPath());
        // Standard error is merged into standard output, and both go to a file in logs.
        Process gateway = pb.redirectErrorStream(true).redirectOutput(new File(run, "logs/mastgateway.out")).start();
        try {
            boolean registered = false;
            // Waits up to about 60 s for a gateway whose first IP uses port 8661, the port given
            // to the process started above.
            for (int i = 0; i < 60 && !registered; i++, Thread.sleep(1000)) {
                registered = CLDBProto.TierGatewayListResponse.parseFrom(call(CLDBProto.CLDBProg.TierGatewayListProc,
                    CLDBProto.TierGatewayListRequest.getDefaultInstance())).getGatewayInfosList().stream()
                    .anyMatch(g -> g.getIps(0).getPort() == 8661);
            }
            assertTrue(registered);
            int tierId = createTier(CLDBProto.TierProperties.newBuilder().setTierName("jobs.mast")
                .setTierType(CLDBProto.TierType.COLD_TIER).setUrl("http://127.0.0.1:9000/jobs-bucket")).getTierProperties().getTierId();
            assertEquals(0, CLDBProto.OffloadRuleCreateResponse.parseFrom(call(CLDBProto.CLDBProg.OffloadRuleCreateProc,
                CLDBProto.OffloadRuleCreateRequest.newBuilder().setCreds(creds).setRuleProps(CLDBProto.OffloadRuleProperties
                    .newBuilder().setRuleName("jobs.mastrule").setExpression("s>0")).build())).getStatus());
            int ruleId = CLDBProto.OffloadRuleLookupResponse.parseFrom(call(CLDBProto.CLDBProg.OffloadRuleLookupProc,
                CLDBProto.OffloadRuleLookupRequest.newBuilder().setCreds(creds).setRuleName("jobs.mastrule").build()))
                .getRuleProps().getRuleId();
            // Keeps the volume properties from the create response; the volume id and root
            // container id below come from them.
            CLDBProto.VolumeProperties vol = CLDBProto.VolumeCreateResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeCreateProc,
                CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds).setVolProperties(CLDBProto.VolumeProperties.newBuilder()
                    .setVolumeName("jobs.mastvol").setIsTierOffloadEnable(true).setTierProps(CLDBProto.VolumeTieringProperties
                        .newBuilder().setTierId(tierId).setRuleId(ruleId))).build())).getVolProperties();
            int parent = lookup("mapr.cluster.root").getVolInfo().getVolumeId();
            // Mounts under the root volume at /jobs.mastvol. The unmount before removal uses the
            // same parent.
            assertEquals(0, CLDBProto.VolumeMountResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeMountProc,
                CLDBProto.VolumeMountRequest.newBuilder().setVolumeName("jobs.mastvol").setMountDir("/jobs.mastvol")
                    .setParentVolumeId(parent).setCreds(creds).build())).getStatus());

            // a table of my own in the volume's root container on the file server, with one row
            Common.FidMsg root = Common.FidMsg.newBuilder().setCid(vol.getRootContainerId()).setCinum(16).setUniq(2).build();
            // Retries the table create once a second, up to 30 times, while the status is not 0.
            Fileserver.CreateKvstoreResponse table = null;
            for (int i = 0; i < 30 && (table == null || table.getStatus() != 0); i++, Thread.sleep(1000)) {
                table = Fileserver.CreateKvstoreResponse.parseFrom(fileServer(Fileserver.FSProg.CreateKvstoreProc,
                    Fileserver.CreateKvstoreRequest.newBuilder().setParent(root).setName("rows")
                        .setSattr(Common.SetattrMsg.newBuilder().setKeyType(Common.FSKeyType.UintKey)).build()));
            }
            assertEquals(0, table.getStatus());
            // Uses one row with uint key 7, written by a single set mutation on the new table's
            // fid.
            Fileserver.KvStoreKey key = Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.UintKey).setIntKey(7).build();
            assertEquals(0, Fileserver.KvStoreMultiopResponse.parseFrom(fileServer(Fileserver.FSProg.KvMultiopProc,
                Fileserver.KvStoreMultiopRequest.newBuilder().addKvMutationMsg(Fileserver.KvMutationMsg.newBuilder().setSetOp(true)
                    .setKvSetMsg(Fileserver.KvSetMsg.newBuilder().setFid(table.getChild()).setKey(key)
                        .setValue(ByteString.copyFromUtf8("tiered bytes")))).build())).getStatus());
            // The same lookup request is sent after the offload and again after the recall.
            Fileserver.KvstoreLookupRequest row = Fileserver.KvstoreLookupRequest.newBuilder().setFid(table.getChild()).setKey(key).build();

            // offload: the row goes to the bucket folder, the table stays without it; recall brings it back
            File volume = new File(run, "mastgateway-data/jobs-bucket/" + vol.getVolumeId());
            tierJob(vol.getVolumeId(), CLDBProto.VolumeTierOp.OFFLOAD);
            // The gateway stores data under its data folder by bucket, then volume id; the table
            // becomes the file kv-<cinum> inside c<root container id>, for example c2049/kv-258.
            File copy = new File(volume, "c" + vol.getRootContainerId() + "/kv-" + table.getChild().getCinum());
            assertTrue(new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).contains("tiered bytes"));
            // After the offload the row lookup answers 2.
            assertEquals(2, lookupRow(row).getStatus());
            tierJob(vol.getVolumeId(), CLDBProto.VolumeTierOp.RECALL);
            // After the recall the row's value is back in the table.
            assertEquals("tiered bytes", lookupRow(row).getValue().toStringUtf8());

            // removal: the volume purge (made to run every minute, without the hour's wait after the CLDB
            // became master) has the gateway delete the volume's data on the tier, revokes the volume
            // from it and lets go of the rule and the tier
            config("cldb.volumes.purge.frequency", "1");
            // With a purge delay of 0, the removed volume is purged on the next one-minute pass.
            config("cldb.purge.delay.hours", "0");
            assertEquals(0, CLDBProto.VolumeUnMountResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeUnMountProc,
                CLDBProto.VolumeUnMountRequest.newBuilder().setVolumeName("jobs.mastvol").setParentVolumeId(parent)
                    .setCreds(creds).build())).getStatus());
            assertEquals(0, CLDBProto.VolumeRemoveResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeRemoveProc,
                CLDBProto.VolumeRemoveRequest.newBuilder().setVolumeName("jobs.mastvol").setCreds(creds).build())).getStatus());
            // Waits up to 150 s for the gateway to delete the volume's folder.
            for (int i = 0; i < 150 && volume.exists(); i++) {
                Thread.sleep(1000);
            }
            assertTrue(!volume.exists());
            // Both start at 1000, meaning in use. Each removal is retried once a second, up to 200
            // times. An answer other than 1000 is kept, so that removal is not sent again.
            int ruleRemoved = 1000, tierRemoved = 1000;
            for (int i = 0; i < 200 && (ruleRemoved == 1000 || tierRemoved == 1000); i++, Thread.sleep(1000)) {
                ruleRemoved = ruleRemoved != 1000 ? ruleRemoved : removeRule("jobs.mastrule");
                tierRemoved = tierRemoved != 1000 ? tierRemoved : removeTier("jobs.mast");
            }
            assertEquals(0, ruleRemoved);
            assertEquals(0, tierRemoved);
        } finally {
            // Stops the gateway and waits for it to exit, then puts back a purge frequency of 60
            // and a delay of 1 hour, even when the test fails.
            gateway.destroy();
            gateway.waitFor();
            config("cldb.volumes.purge.frequency", "60");
            config("cldb.purge.delay.hours", "1");
        }
    }

    /** Starts a tier job on the volume once its gateway takes it, and waits until the gateway ends it. */
    static void tierJob(int volumeId, CLDBProto.VolumeTierOp op) throws Exception {
        // The start request is retried once a second, up to 60 times, while it answers 11.
        // triggerNow asks for the job right away. If every try answers 11, the assertion below
        // fails with the CLDB's message.
        CLDBProto.StartVolumeTierOpResponse started = null;
        for (int i = 0; i < 60 && (started == null || started.getStatus() == 11); i++, Thread.sleep(1000)) {
            started = CLDBProto.StartVolumeTierOpResponse.parseFrom(call(CLDBProto.CLDBProg.StartVolumeTierOpProc,
                CLDBProto.StartVolumeTierOpRequest.newBuilder().setVolumeId(volumeId).setOp(op).setTriggerNow(true)
                    .setCreds(creds).build()));
        }
        assertEquals(started.getErrMsg(), 0, started.getStatus());
        // Polls the job every 500 ms, up to 60 times, while it is in OFFLOAD_INIT or
        // OFFLOAD_START.
        CLDBProto.OffloadTask job = null;
        for (int i = 0; i < 60 && (job == null || job.getState() == CLDBProto.OffloadTaskState.OFFLOAD_INIT
                || job.getState() == CLDBProto.OffloadTaskState.OFFLOAD_START); i++, Thread.sleep(500)) {
            job = CLDBProto.GetTierJobStatusResponse.parseFrom(call(CLDBProto.CLDBProg.GetTierJobStatusProc,
                CLDBProto.GetTierJobStatusRequest.newBuilder().setVolId(volumeId).setCreds(creds).build())).getOTask();
        }
        System.out.println("TIERJOB " + job);
        // The job that ended must be the op that was asked for, and it must be in OFFLOAD_END.
        assertEquals(op, job.getOp());
        assertEquals(CLDBProto.OffloadTaskState.OFFLOAD_END, job.getState());
    }

    /**
     * Reaches the file server on port 5660 through KvService rather than through an RPC binding.
     */
    static byte[] fileServer(Fileserver.FSProg proc, com.google.protobuf.MessageLite req) throws Exception {
        return KvService.callServer(Common.IPAddress.newBuilder().setHost(0x7f000001).setPort(5660).build(), proc, req);
    }

    static Fileserver.KvstoreLookupResponse lookupRow(Fileserver.KvstoreLookupRequest row) throws Exception {
        return Fileserver.KvstoreLookupResponse.parseFrom(fileServer(Fileserver.FSProg.KvstoreLookupProc, row));
    }

    /**
     * Changes a CLDB setting and fails the test on a nonzero status.
     */
    static void config(String key, String value) throws Exception {
        assertEquals(0, CldbCluster.setConfig(key, value).getStatus());
    }

    /**
     * Unlike call, this goes through the server-key binding made at class load.
     */
    static byte[] asServer(CLDBProto.CLDBProg proc, com.google.protobuf.MessageLite req) throws Exception {
        return Rpc.sendRequest(server, Common.MapRProgramId.CldbProgramId_VALUE, proc.getNumber(), req);
    }

    /**
     * Reads the volume's suspend state with no creds, and fails the test with the CLDB's message
     * on a nonzero status.
     */
    static CLDBProto.SuspendVolTieringTaskStates tieringState(String volume) throws Exception {
        CLDBProto.SuspendTieringStatusResp r = CLDBProto.SuspendTieringStatusResp.parseFrom(call(
            CLDBProto.CLDBProg.SuspendTieringStatusProc, CLDBProto.SuspendTieringStatusReq.newBuilder().setVolumeName(volume).build()));
        System.out.println("SUSPENDSTATUS " + r.getStatus() + " " + r.getState() + " " + r.getErrMsg());
        assertEquals(r.getErrMsg(), 0, r.getStatus());
        return r.getState();
    }
}
