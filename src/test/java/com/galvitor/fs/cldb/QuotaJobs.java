package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static com.galvitor.fs.cldb.CldbCluster.lookup;
import static org.junit.Assert.assertEquals;

import com.galvitor.fs.cldb.proto.CLDBProto;

import org.junit.Test;

/** Accounting entities and quotas: a volume's user entity, its quotas, the volume's own quotas. */
public class QuotaJobs {
    @Test
    public void setsEntityAndVolumeQuotas() throws Exception {
        CLDBProto.AeKey user = CLDBProto.AeKey.newBuilder().setType(false).setName("quota.jobs.user").build();
        CLDBProto.VolumeCreateResponse created = CLDBProto.VolumeCreateResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeCreateProc, CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds)
                .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName("quota.jobs.vol")
                    .setVolumeAe(user)).build()));
        assertEquals(created.getErrMsg(), 0, created.getStatus());

        CLDBProto.AeModifyResponse modified = CLDBProto.AeModifyResponse.parseFrom(
            call(CLDBProto.CLDBProg.AeModifyProc, CLDBProto.AeModifyRequest.newBuilder().setCreds(creds)
                .addAes(CLDBProto.AeProperties.newBuilder().setAeKey(user).setQuotaSizeMB(100)
                    .setQuotaAdvisorySizeMB(50)).build()));
        assertEquals(0, modified.getStatus());
        CLDBProto.AeLookupResponse entities = CLDBProto.AeLookupResponse.parseFrom(
            call(CLDBProto.CLDBProg.AeLookupProc, CLDBProto.AeLookupRequest.newBuilder().setCreds(creds).build()));
        assertEquals(0, entities.getStatus());
        CLDBProto.AeProperties ae = entities.getAePropertyList().stream()
            .filter(p -> p.getAeKey().getName().equals("quota.jobs.user")).findFirst().get();
        assertEquals(100, ae.getQuotaSizeMB());
        assertEquals(1, ae.getAeVolumeCount());

        CLDBProto.VolumeUpdateResponse updated = CLDBProto.VolumeUpdateResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeUpdateProc, CLDBProto.VolumeUpdateRequest.newBuilder().setCreds(creds)
                .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName("quota.jobs.vol")
                    .setVolumeQuotaSizeMB(10).setVolumeQuotaAdvisorySizeMB(5)).build()));
        assertEquals(updated.getErrMsg(), 0, updated.getStatus());
        CLDBProto.VolumeProperties props = lookup("quota.jobs.vol").getVolInfo().getVolProperties();
        assertEquals(10, props.getVolumeQuotaSizeMB());
        assertEquals(5, props.getVolumeQuotaAdvisorySizeMB());
    }
}
