/*
 * Exercises the CLDB's state-record procedures and its config checking through CldbCluster.call
 * against the running cluster. The first test opens the installer's table through a temporarily
 * swapped KvStoreClient. It then adds, reads and removes an installer record and adds and reads an
 * infra record, each keyed by cluster name. The second test sends a config value that is not a
 * number and checks that the CLDB still answers a volume lookup.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static com.galvitor.fs.cldb.CldbCluster.lookup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStoreClient;

import org.junit.Test;

/** The installer's and the infrastructure's state records of this cluster. */
public class AdminJobs {
    @Test
    public void keepsInstallerAndInfraStateRecords() throws Exception {
        // the installer makes its table; the CLDB only opens it
        CLDBRpcCommonUtils.IpAddr ip = new CLDBRpcCommonUtils.IpAddr();
        ip.copyFrom(Integer.valueOf(0x7f000001));
        com.sun.security.auth.module.UnixSystem us = new com.sun.security.auth.module.UnixSystem();
        // The factory's current client is saved here and put back in finally, so the other jobs in
        // this JVM keep the client they had.
        KvStoreClient before = KvStoreFactory.getInstance().getKvClnt();
        KvStoreFactory.getInstance().setKvClnt(new KvStoreClient("my.cluster.com", 1, ip, 5660, true,
            Security.CredentialsMsg.newBuilder().setUid((int) us.getUid()).addGids((int) us.getGid()).build(), 2, 7222, null));
        try {
            new MapRDbUtils().Init("/var/mapr/installerdir/installerstates", "DefaultCf", "E");
        } finally {
            KvStoreFactory.getInstance().setKvClnt(before);
        }

        // One record is reused for both stores with different checksums, 42 for the installer and
        // 7 for infra, so each read shows which store answered.
        CLDBProto.StateRecord rec = CLDBProto.StateRecord.newBuilder().setClusterName("my.cluster.com").setCksum(42).build();
        CLDBProto.InstallerStateAddResponse added = CLDBProto.InstallerStateAddResponse.parseFrom(
            call(CLDBProto.CLDBProg.InstallerStateAddProc, CLDBProto.InstallerStateAddRequest.newBuilder().setCreds(creds)
                .setRecord(rec).build()));
        assertEquals(added.getErrMsg(), 0, added.getStatus());
        CLDBProto.InstallerStateGetResponse got = CLDBProto.InstallerStateGetResponse.parseFrom(
            call(CLDBProto.CLDBProg.InstallerStateGetProc, CLDBProto.InstallerStateGetRequest.newBuilder().setCreds(creds)
                .setClustername("my.cluster.com").build()));
        assertEquals(got.getErrMsg(), 0, got.getStatus());
        // The checksum read back must be the 42 added above.
        assertEquals(42, got.getRecord().getCksum());

        CLDBProto.InfraStateAddResponse infra = CLDBProto.InfraStateAddResponse.parseFrom(
            call(CLDBProto.CLDBProg.InfraStateAddProc, CLDBProto.InfraStateAddRequest.newBuilder().setCreds(creds)
                .setRecord(rec.toBuilder().setCksum(7)).build()));
        assertEquals(infra.getErrMsg(), 0, infra.getStatus());
        assertEquals(7, CLDBProto.InfraStateGetResponse.parseFrom(call(CLDBProto.CLDBProg.InfraStateGetProc,
            CLDBProto.InfraStateGetRequest.newBuilder().setCreds(creds).setClustername("my.cluster.com").build()))
            .getRecord().getCksum());
        // the owner's own call whose body names another user: the owner is asked
        assertEquals(7, CLDBProto.InfraStateGetResponse.parseFrom(call(CLDBProto.CLDBProg.InfraStateGetProc,
            CLDBProto.InfraStateGetRequest.newBuilder().setCreds(SecurityJobs.OTHER).setClustername("my.cluster.com").build()))
            .getRecord().getCksum());

        CLDBProto.InstallerStateRemoveResponse removed = CLDBProto.InstallerStateRemoveResponse.parseFrom(
            call(CLDBProto.CLDBProg.InstallerStateRemoveProc, CLDBProto.InstallerStateRemoveRequest.newBuilder().setCreds(creds)
                .setClustername("my.cluster.com").build()));
        assertEquals(removed.getErrMsg(), 0, removed.getStatus());
        // After removal, reading the record no longer answers 0; the test pins the status to 2.
        assertEquals(2, CLDBProto.InstallerStateGetResponse.parseFrom(call(CLDBProto.CLDBProg.InstallerStateGetProc,
            CLDBProto.InstallerStateGetRequest.newBuilder().setCreds(creds).setClustername("my.cluster.com").build())).getStatus());
    }

    /** A config value the handler fails to parse answers an error; the CLDB keeps serving. */
    @Test
    public void aConfigValueThatIsNoNumberAnswersAnError() throws Exception {
        CLDBProto.CLDBConfigResponse set = CLDBProto.CLDBConfigResponse.parseFrom(call(CLDBProto.CLDBProg.CLDBConfigProc,
            CLDBProto.CLDBConfigRequest.newBuilder().setCreds(creds).setParams(CLDBProto.CLDBConfigParams.newBuilder()
                .addParams(CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys("DBAL.AVG.BIN.SIZE").setValues("ten")))
                .build()));
        // Any non-zero status passes; the exact error code is not pinned.
        assertTrue(set.getStatus() != 0);
        // A lookup still answering 0 shows that the rejected config call left the CLDB serving.
        assertEquals(0, lookup("mapr.cluster.root").getStatus());
    }
}
