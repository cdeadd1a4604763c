package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static com.galvitor.fs.cldb.CldbCluster.lookup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorInfo.MirrorStatus;
import com.galvitor.fs.proto.Common;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import org.junit.Test;

/**
 * A second file server (another node): the CLDB's replication scan gives a two-copy volume's container its
 * second copy there, a master change hands the master role to that copy, a one-copy volume's container
 * is moved there, and a mirror of it on the first server copies its data from there.
 */
public class ReplicationJobs {
    static final long SECOND = 0x2222aaaa2222aaaaL;

    static CLDBProto.ContainerInfo container(int cid) throws Exception {
        return CLDBProto.ContainerLookupResponse.parseFrom(call(CLDBProto.CLDBProg.ContainerLookupProc,
            CLDBProto.ContainerLookupRequest.newBuilder().addContainerId(cid).setCreds(creds).build())).getContainers(0);
    }

    /**
     * Container cid's info once it passes the check, else the last seen. Within 180 s: the replication
     * scan's first pass comes 120 s (cldb.replication.tablescan.interval.sec) after the CLDB became
     * master, whatever the setting is changed to later.
     */
    static CLDBProto.ContainerInfo await(int cid, Predicate<CLDBProto.ContainerInfo> check) throws Exception {
        CLDBProto.ContainerInfo c = container(cid);
        for (long end = System.currentTimeMillis() + 180_000; !check.test(c) && System.currentTimeMillis() < end;
                Thread.sleep(500)) {
            c = container(cid);
        }
        return c;
    }

    static boolean valid(CLDBProto.ContainerInfo c, int servers) {
        return c.getAServersCount() == servers
            && c.getAServersList().stream().allMatch(s -> s.getState() == Common.Server.ReplicaState.VALID);
    }

    static void config(String key, String value) throws Exception {
        CLDBProto.CLDBConfigResponse set = CLDBProto.CLDBConfigResponse.parseFrom(call(CLDBProto.CLDBProg.CLDBConfigProc,
            CLDBProto.CLDBConfigRequest.newBuilder().setCreds(creds).setParams(CLDBProto.CLDBConfigParams.newBuilder()
                .addParams(CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys(key).setValues(value)))
                .build()));
        assertEquals(set.getErrorString(), 0, set.getStatus());
    }

    /** The role balancer's report gives its tolerances as set (replica count 1, size 0 by default). */
    @Test
    public void reportsRoleBalancerTolerances() throws Exception {
        CLDBProto.DumpInfoResponse info = CLDBProto.DumpInfoResponse.parseFrom(call(CLDBProto.CLDBProg.DumpInfoProc,
            CLDBProto.DumpInfoRequest.newBuilder().setDumpOp(CLDBProto.DumpInfoRequest.DumpOp.RBAL_BALANCING_INFO_OP)
                .setRbalBalancingInfoRequest(CLDBProto.RBalBalancingInfoRequest.getDefaultInstance()).build()));
        assertEquals(0, info.getStatus());
        assertEquals(1, info.getBalancingInfo().getToleranceCount());
        assertEquals(0, info.getBalancingInfo().getToleranceSizeFactor());
    }

    @Test
    public void reReplicatesAndSwitchesMaster() throws Exception {
        CLDBProto.VolumeCreateResponse created = CLDBProto.VolumeCreateResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeCreateProc, CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds)
                .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName("repl.jobs.two").setReplicationPolicy(
                    CLDBProto.ReplicationPolicy.newBuilder().setNumReplicas(2).setGuaranteedMinReplicas(1)))
                .build()));
        assertEquals(created.getErrMsg(), 0, created.getStatus());
        int cid = lookup("repl.jobs.two").getVolInfo().getVolProperties().getRootContainerId();
        assertTrue(valid(await(cid, c -> valid(c, 1)), 1));
        created = CLDBProto.VolumeCreateResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeCreateProc,
            CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds).setVolProperties(CLDBProto.VolumeProperties
                .newBuilder().setVolumeName("repl.jobs.one").setReplicationPolicy(
                    CLDBProto.ReplicationPolicy.newBuilder().setNumReplicas(1).setGuaranteedMinReplicas(1)))
                .build()));
        assertEquals(created.getErrMsg(), 0, created.getStatus());
        int one = lookup("repl.jobs.one").getVolInfo().getVolProperties().getRootContainerId();
        long first = await(one, c -> valid(c, 1)).getAServers(0).getServerId();
        // a mirror of it, mastered on this first server, which fetches the data once the source is on the second
        assertEquals(0, SnapshotJobs.mkdir(one, "data"));
        int mirror = SnapshotJobs.createVolume("repl.jobs.mirror", CLDBProto.MirrorInfo.newBuilder()
            .setSrcVolumeName("repl.jobs.one").setSrcClusterName("my.cluster.com").setSrcRootContainerId(one)
            .setSrcVolumeId(lookup("repl.jobs.one").getVolInfo().getVolumeId()).build()).getRootContainer().getContainerId();
        // the CLDB's own volume gets a copy on the second server too: its minimum of one copy, set by hand, is kept
        // (else the CLDB raises it to two 2 minutes later), so the cluster still restarts once that server is gone
        assertEquals(0, CLDBProto.VolumeUpdateResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeUpdateProc,
            CLDBProto.VolumeUpdateRequest.newBuilder().setCreds(creds).setVolProperties(CLDBProto.VolumeProperties.newBuilder()
                .setVolumeName("mapr.cldb.internal").setReplicationPolicy(CLDBProto.ReplicationPolicy.newBuilder()
                    .setGuaranteedMinReplicas(1))).build())).getStatus());

        // a second file server on another node (127.0.0.2:5661) with its own host id, name and data
        File dir = new File(CldbCluster.run, "fs2");
        dir.mkdirs();
        Files.write(new File(dir, "hostid").toPath(), (Long.toHexString(SECOND) + "\n").getBytes());
        Files.write(new File(dir, "hostname").toPath(), "node2.local\n".getBytes());
        ProcessBuilder pb = new ProcessBuilder("java", "-Dmapr.home.dir=" + CldbCluster.run, "-Drpc.listen.address=127.0.0.2",
            "-cp", System.getProperty("java.class.path"), "com.galvitor.fileserver.FileServer", "5661",
            new File(dir, "data").getPath(), "my.cluster.com", "")
            .redirectErrorStream(true).redirectOutput(new File(CldbCluster.run, "logs/fileserver2.log"));
        pb.environment().put("MAPR_HOSTID_FILE", new File(dir, "hostid").getPath());
        pb.environment().put("MAPR_HOSTNAME_FILE", new File(dir, "hostname").getPath());
        Process second = pb.start();
        try {
            // scans every second; the new server may take every under-replicated container of the cluster at once
            config("cldb.replication.tablescan.interval.sec", "1");
            config("cldb.replication.max.in.transit.containers.per.sp", "64");
            CLDBProto.ContainerInfo c = await(cid, x -> valid(x, 2));
            assertTrue(c.toString(), valid(c, 2) && c.getAServersList().stream().anyMatch(s -> s.getServerId() == SECOND));

            // the master (on the first server's storage pool) gives its role to the copy on the second
            CLDBProto.ContainerSwitchMasterResponse switched = CLDBProto.ContainerSwitchMasterResponse.parseFrom(
                call(CLDBProto.CLDBProg.ContainerSwitchMasterProc, CLDBProto.ContainerSwitchMasterRequest.newBuilder()
                    .setCreds(creds).setCid(cid).setMasterSpid(c.getMServer().getSpInfo().getSpId()).build()));
            assertEquals(0, switched.getStatus());
            c = await(cid, x -> x.getMServer().getServerId() == SECOND && valid(x, 2));
            assertTrue(c.toString(), c.getMServer().getServerId() == SECOND && valid(c, 2));

            // the one-copy volume's container is moved from the first server to the second; the move tracker
            // (each minute once the balancers' startup wait is over) then removes the copy left on the first
            config("cldb.balancer.startup.interval.sec", "60");
            CLDBProto.ContainerMoveReplicaResponse moved = CLDBProto.ContainerMoveReplicaResponse.parseFrom(
                call(CLDBProto.CLDBProg.ContainerMoveReplicaProc, CLDBProto.ContainerMoveReplicaRequest.newBuilder()
                    .setCreds(creds).setCid(one).setFromServer(Long.toString(first)).setToServer(SECOND).build()));
            assertEquals(moved.getErrorMessage(), 0, moved.getStatus());
            c = await(one, x -> valid(x, 1) && x.getAServers(0).getServerId() == SECOND);
            assertTrue(c.toString(), valid(c, 1) && c.getAServers(0).getServerId() == SECOND);

            assertEquals(2, SnapshotJobs.walk(mirror, "data"));
            assertEquals(MirrorStatus.STATE_MIRROR_COMPLETE, MirrorJobs.mirror("repl.jobs.mirror").getMirrorStatus());
            assertEquals(0, SnapshotJobs.walk(mirror, "data"));
        } finally {
            config("cldb.replication.tablescan.interval.sec", "120");
            config("cldb.replication.max.in.transit.containers.per.sp", "4");
            config("cldb.balancer.startup.interval.sec", "1800");
            for (String v : new String[] {"repl.jobs.two", "repl.jobs.one", "repl.jobs.mirror"}) {
                call(CLDBProto.CLDBProg.VolumeRemoveProc,
                    CLDBProto.VolumeRemoveRequest.newBuilder().setVolumeName(v).setCreds(creds).build());
            }
            second.destroy();
            second.waitFor();
            TierJobs.asServer(CLDBProto.CLDBProg.FileServerUnRegisterProc,
                CLDBProto.FileServerUnRegisterRequest.newBuilder().setFileServerId(SECOND).build());
        }
    }
}
