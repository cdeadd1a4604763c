/*
 * Drives accounting entities, volume quotas, object store accounts and the cluster disk limit
 * through CLDB RPCs sent with creds. Each change is read back through the matching lookup RPC. One
 * test also writes through the file server directly, pushing a volume with a 1 MB quota over its
 * limit, then waits for the CLDB to raise the alarm.
 */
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
import com.galvitor.fs.proto.Fileserver;
import com.google.protobuf.ByteString;

import org.junit.Test;

/** Accounting entities and quotas: a volume's user entity, its quotas, the volume's own quotas. */
public class QuotaJobs {
    @Test
    public void setsEntityAndVolumeQuotas() throws Exception {
        // The key held in user, with a name of this test's own. Creating the volume with it as the
        // volume's entity is what puts the volume into that entity.
        CLDBProto.AeKey user = CLDBProto.AeKey.newBuilder().setType(false).setName("quota.jobs.user").build();
        CLDBProto.VolumeCreateResponse created = CLDBProto.VolumeCreateResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeCreateProc, CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds)
                .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName("quota.jobs.vol")
                    .setVolumeAe(user)).build()));
        assertEquals(created.getErrMsg(), 0, created.getStatus());

        // Gives the entity a 100 MB quota and a 50 MB advisory quota.
        CLDBProto.AeModifyResponse modified = CLDBProto.AeModifyResponse.parseFrom(
            call(CLDBProto.CLDBProg.AeModifyProc, CLDBProto.AeModifyRequest.newBuilder().setCreds(creds)
                .addAes(CLDBProto.AeProperties.newBuilder().setAeKey(user).setQuotaSizeMB(100)
                    .setQuotaAdvisorySizeMB(50)).build()));
        assertEquals(0, modified.getStatus());
        // The lookup names no keys and so answers all entities. findFirst().get() throws if this
        // test's entity is missing, and the test fails there.
        CLDBProto.AeLookupResponse entities = CLDBProto.AeLookupResponse.parseFrom(
            call(CLDBProto.CLDBProg.AeLookupProc, CLDBProto.AeLookupRequest.newBuilder().setCreds(creds).build()));
        assertEquals(0, entities.getStatus());
        CLDBProto.AeProperties ae = entities.getAePropertyList().stream()
            .filter(p -> p.getAeKey().getName().equals("quota.jobs.user")).findFirst().get();
        assertEquals(100, ae.getQuotaSizeMB());
        // One volume is counted: the one created above with this entity.
        assertEquals(1, ae.getAeVolumeCount());

        CLDBProto.VolumeUpdateResponse updated = CLDBProto.VolumeUpdateResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeUpdateProc, CLDBProto.VolumeUpdateRequest.newBuilder().setCreds(creds)
                .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName("quota.jobs.vol")
                    .setVolumeQuotaSizeMB(10).setVolumeQuotaAdvisorySizeMB(5)).build()));
        assertEquals(updated.getErrMsg(), 0, updated.getStatus());
        CLDBProto.VolumeProperties props = lookup("quota.jobs.vol").getVolInfo().getVolProperties();
        assertEquals(10, props.getVolumeQuotaSizeMB());
        assertEquals(5, props.getVolumeQuotaAdvisorySizeMB());

        // an entity change refused for a later field leaves the volume out of the other entity
        CLDBProto.AeKey other = user.toBuilder().setName("quota.jobs.other").build();
        // Pairs the entity change with a replication timeout of -1, which is refused with 22. Both
        // entities' counts are checked afterwards, so a half-applied change would show as 1 in
        // other or 0 in user.
        CLDBProto.VolumeUpdateResponse refused = CLDBProto.VolumeUpdateResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeUpdateProc, CLDBProto.VolumeUpdateRequest.newBuilder().setCreds(creds)
                .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName("quota.jobs.vol")
                    .setVolumeAe(other).setReReplicationTimeOutSec(-1)).build()));
        assertEquals(22, refused.getStatus());
        assertEquals(0, aeVolumes(other).getVolPropsCount());
        assertEquals(1, aeVolumes(user).getVolPropsCount());
        // the volume's own entity given again keeps the volume in it
        CLDBProto.VolumeUpdateResponse same = CLDBProto.VolumeUpdateResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeUpdateProc, CLDBProto.VolumeUpdateRequest.newBuilder().setCreds(creds)
                .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName("quota.jobs.vol")
                    .setVolumeAe(user)).build()));
        // Giving the same entity again must not count the volume twice: the count stays 1.
        assertEquals(same.getErrMsg(), 0, same.getStatus());
        assertEquals(1, aeVolumes(user).getVolPropsCount());
    }

    /**
     * The number of volume properties in the answer is the number of volumes the CLDB files under
     * the key.
     */
    static CLDBProto.AeLookupVolumeListResponse aeVolumes(CLDBProto.AeKey ae) throws Exception {
        return CLDBProto.AeLookupVolumeListResponse.parseFrom(call(CLDBProto.CLDBProg.AeLookupVolumeListProc,
            CLDBProto.AeLookupVolumeListRequest.newBuilder().setCreds(creds).setKey(ae).build()));
    }

    /** A remove that names no entity is refused as invalid. */
    @Test
    public void aRemoveOfNoEntityAnswersAnError() throws Exception {
        CLDBProto.AeRemoveResponse removed = CLDBProto.AeRemoveResponse.parseFrom(
            call(CLDBProto.CLDBProg.AeRemoveProc, CLDBProto.AeRemoveRequest.newBuilder().setCreds(creds).build()));
        assertEquals(removed.getErrMsg(), 22, removed.getStatus());
    }

    /** An object store account's label changed by name: the label id follows the name; an unknown name is refused. */
    @Test
    public void modifiesAnAccountsLabelByName() throws Exception {
        // The account is keyed by its object store account id alone. props stays a builder so
        // later steps can change the label and send it again.
        CLDBProto.AeKey key = CLDBProto.AeKey.newBuilder().setObjectStoreAccountId(4711).build();
        CLDBProto.AeProperties.Builder props = CLDBProto.AeProperties.newBuilder().setAeKey(key).setObjStoreProperties(
            CLDBProto.AeObjectStoreProperties.newBuilder().setAccountName("quota.jobs.acct").setLabelName("default"));
        CLDBProto.AeCreateResponse created = CLDBProto.AeCreateResponse.parseFrom(call(CLDBProto.CLDBProg.AeCreateProc,
            CLDBProto.AeCreateRequest.newBuilder().setCreds(creds).setAeProps(props).build()));
        assertEquals(created.getErrMsg(), 0, created.getStatus());
        // Changes the label inside props in place. The next addAes builds the message from props
        // as it is at that moment, so it carries the new label name.
        props.getObjStorePropertiesBuilder().setLabelName("anywhere");
        assertEquals(0, CLDBProto.AeModifyResponse.parseFrom(call(CLDBProto.CLDBProg.AeModifyProc,
            CLDBProto.AeModifyRequest.newBuilder().setCreds(creds).addAes(props).build())).getStatus());
        // Looks the account up by its key alone; the first property in the answer is this
        // account's.
        CLDBProto.AeLookupResponse found = CLDBProto.AeLookupResponse.parseFrom(call(CLDBProto.CLDBProg.AeLookupProc,
            CLDBProto.AeLookupRequest.newBuilder().setCreds(creds).addKeys(key).build()));
        assertEquals(Integer.MAX_VALUE, found.getAeProperty(0).getObjStoreProperties().getLabelId());   // the anywhere label's id
        props.getObjStorePropertiesBuilder().setLabelName("quota.jobs.nolabel");
        // The same builder, now naming a label that does not exist, must be refused with 22.
        assertEquals(22, CLDBProto.AeModifyResponse.parseFrom(call(CLDBProto.CLDBProg.AeModifyProc,
            CLDBProto.AeModifyRequest.newBuilder().setCreds(creds).addAes(props).build())).getStatus());
    }

    /** The cluster's disk limit: a get answers the limit a set gave. */
    @Test
    public void setsAndGetsTheClusterDiskLimit() throws Exception {
        // Holds only creds and the disk resource. The set below works on a clone, so its request
        // type and limit never reach the get.
        CLDBProto.RLimitRequest.Builder req = CLDBProto.RLimitRequest.newBuilder().setCreds(creds)
            .setResource(CLDBProto.RLimitResourceType.DISK_RESOURCE);
        CLDBProto.ResourceUsageLimit limit = CLDBProto.ResourceUsageLimit.newBuilder().setValue(777)
            .setUnit(CLDBProto.ResourceUsageUnit.MB).build();
        CLDBProto.RLimitResponse set = CLDBProto.RLimitResponse.parseFrom(call(CLDBProto.CLDBProg.RLimitSetRequestProc,
            req.clone().setRequestType(CLDBProto.RLimitRequestType.SET_REQUEST).setLimit(limit).build()));
        assertEquals(set.getErrMsg(), 0, set.getStatus());
        CLDBProto.RLimitResponse got = CLDBProto.RLimitResponse.parseFrom(call(CLDBProto.CLDBProg.RLimitGetRequestProc,
            req.setRequestType(CLDBProto.RLimitRequestType.GET_REQUEST).build()));
        assertEquals(got.getErrMsg(), 0, got.getStatus());
        // Message equality compares every field, so the get must give back exactly value 777 and
        // unit MB.
        assertEquals(limit, got.getDiskUsage().getLimit());
    }

    /** Data written to a volume's container beyond its quota: the file server's size report raises the alarm. */
    @Test
    public void volumeOverQuotaRaisesAlarm() throws Exception {
        // A 1 MB volume quota, so the 3 MB written below is three times the limit.
        CLDBProto.VolumeCreateResponse created = CLDBProto.VolumeCreateResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeCreateProc, CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds)
                .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName("quota.alarm.vol")
                    .setVolumeQuotaSizeMB(1)).build()));
        assertEquals(created.getErrMsg(), 0, created.getStatus());
        int cid = lookup("quota.alarm.vol").getVolInfo().getVolProperties().getRootContainerId();

        // a client writes 3 MB into a table in the volume's root directory, on the file server
        long fs = RpcNative.createBindingFor(0x7f000001, 5660, "my.cluster.com", -1);
        int fsProg = Common.MapRProgramId.FileServerProgramId.getNumber();
        // Creates table t with unsigned-integer keys under the root directory of container cid.
        // The response's child fid names the table and is the target of the write.
        Fileserver.CreateKvstoreResponse table = Fileserver.CreateKvstoreResponse.parseFrom(Rpc.sendRequest(fs, fsProg,
            Fileserver.FSProg.CreateKvstoreProc.getNumber(), Fileserver.CreateKvstoreRequest.newBuilder().setName("t")
                .setParent(Common.FidMsg.newBuilder().setCid(cid).setCinum(16).setUniq(2))
                .setSattr(Common.SetattrMsg.newBuilder().setKeyType(Common.FSKeyType.UintKey)).build()));
        assertEquals(0, table.getStatus());
        // A single set of key 1 to a value of 3 << 20 zero bytes, which is 3,145,728 bytes.
        Fileserver.KvStoreMultiopResponse written = Fileserver.KvStoreMultiopResponse.parseFrom(Rpc.sendRequest(fs,
            fsProg, Fileserver.FSProg.KvMultiopProc.getNumber(), Fileserver.KvStoreMultiopRequest.newBuilder()
                .addKvMutationMsg(Fileserver.KvMutationMsg.newBuilder().setSetOp(true).setKvSetMsg(
                    Fileserver.KvSetMsg.newBuilder().setFid(table.getChild()).setValue(ByteString.copyFrom(new byte[3 << 20]))
                        .setKey(Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.UintKey).setIntKey(1))))
                .build()));
        assertEquals(0, written.getStatus());

        // Asks only for volume alarms on this volume.
        CLDBProto.AlarmLookupRequest ask = CLDBProto.AlarmLookupRequest.newBuilder().setCreds(creds)
            .addAlarms(Common.AlarmMsg.newBuilder().setAlarmType(Common.AlarmType.VOLUME_ALARM)
                .setAlarmEntity("quota.alarm.vol")).build();
        boolean raised = false;
        // Checks once at the start, then sleeps 500 ms in the update clause after each miss, for
        // up to 30 s. raised needs the quota-exceeded id with its state set, so a cleared alarm of
        // that id does not count.
        for (long end = System.currentTimeMillis() + 30_000; !raised && System.currentTimeMillis() < end; Thread.sleep(500)) {
            raised = CLDBProto.AlarmLookupResponse.parseFrom(call(CLDBProto.CLDBProg.AlarmLookupProc, ask)).getAlarmsList()
                .stream().anyMatch(a -> a.getAlarmId() == Common.AlarmId.VOLUME_ALARM_QUOTA_EXCEEDED && a.getAlarmState());
        }
        assertTrue(raised);
    }
}
