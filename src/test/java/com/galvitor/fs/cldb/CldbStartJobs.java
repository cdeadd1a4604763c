/*
 * Checks a started CLDB end to end: over its RPC programs, through its HTTP status page, through
 * its JMX counters read by a child JVM, and by reading its volume table back through the
 * file-system client. Every test works against the one cluster the suite starts, through
 * CldbCluster's call, lookup, creds and master. Volumes, config values and alarms a test makes are
 * therefore seen by other tests unless the test removes them. The volume test runs its steps in a
 * strict order, because each step names what the step before it left behind.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static com.galvitor.fs.cldb.CldbCluster.lookup;
import static com.galvitor.fs.cldb.CldbCluster.master;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

/** The started CLDB: read-write master, file-server membership, volumes, cluster state and config, counters, alarms. */
public class CldbStartJobs {
    /**
     * Passes only if CldbCluster left a non-null master response flagged as master. The zkconnect
     * string and the cluster summary are then cross-checked over ClusterInfoProc and on the status
     * page.
     */
    @Test
    public void becomesReadWriteMasterWithRootVolume() throws Exception {
        // The null check comes first, so a cluster that never became master fails with this
        // message rather than with a NullPointerException.
        assertTrue("CLDB did not become read-write master: " + master, master != null && master.getIsMaster());
        assertEquals("127.0.0.1:5181", master.getZkconnect());

        // These credentials carry only the uid of the operating-system user running the JVM, read
        // through UnixSystem, not the shared creds message.
        CLDBProto.ClusterInfoResponse info = CLDBProto.ClusterInfoResponse.parseFrom(
            call(CLDBProto.CLDBProg.ClusterInfoProc, CLDBProto.ClusterInfoRequest.newBuilder()
                .setCreds(Security.CredentialsMsg.newBuilder()
                    .setUid((int) new com.sun.security.auth.module.UnixSystem().getUid())).build()));
        assertEquals(0, info.getStatus());
        assertEquals("127.0.0.1:5181", info.getZkConnectString());
        // Exactly one live file server is expected: the one the cluster started.
        assertEquals(1, info.getClusterNumLiveFileServers());
        assertTrue(info.getClusterCapacitySizeMB() > 0);   // the file server's storage pool counts
        // mapr.cldb.internal, the root volume and the two S3 volumes; all but the first are mounted
        assertEquals(4, info.getVolSummary().getTotalCount());
        assertEquals(3, info.getVolSummary().getMountedCount());

        // The CLDB's HTTP page on port 7221 must answer 200 and show both the read-write master
        // state and the root volume's name.
        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:7221/cldb.jsp").openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("MASTER_READ_WRITE") && html.contains("mapr.cluster.root"));
        }
    }

    /**
     * Asks FileServerListProc for three columns only. The columns field is a bit set in which each
     * NodeInfo field number n selects bit 1 << n, so field numbers 3, 5 and 7 would give 8 | 32 |
     * 128 = 168.
     */
    @Test
    public void listsTheHeartbeatingFileServer() throws Exception {
        CLDBProto.FileServerListResponse list = CLDBProto.FileServerListResponse.parseFrom(
            call(CLDBProto.CLDBProg.FileServerListProc, CLDBProto.FileServerListRequest.newBuilder().setCreds(creds)
                .setColumns((1L << CLDBProto.NodeInfo.FSHB_VALUE) | (1L << CLDBProto.NodeInfo.Ip_VALUE)
                    | (1L << CLDBProto.NodeInfo.Id_VALUE)).build()));
        System.out.println("FSLIST " + list);
        assertEquals(0, list.getStatus());
        assertEquals(1, list.getInfoCount());
        // The only server's first address must carry the file server's port 5660. Its last
        // heartbeat must be under 30 seconds old, which shows it is still heartbeating and not
        // merely registered.
        assertEquals(5660, list.getInfo(0).getAddress(0).getPort());
        assertTrue(list.getInfo(0).getLastHeartbeatSec() < 30);
    }

    @Test
    public void filtersTheFileServerListOnTheNfs4DownAlarm() throws Exception {
        // the file server has no NFS4-down alarm: a filter on that column for 0 keeps it
        CLDBProto.FileServerListResponse list = CLDBProto.FileServerListResponse.parseFrom(
            call(CLDBProto.CLDBProg.FileServerListProc, CLDBProto.FileServerListRequest.newBuilder().setCreds(creds)
                .setColumns(1L << CLDBProto.NodeInfo.Id_VALUE).addFilter(com.galvitor.fs.cli.proto.CLIProto.Filter.newBuilder()
                    .setFieldId(CLDBProto.NodeInfo.ServiceNFS4DownAlarm_VALUE)
                    .setFieldVal(com.galvitor.fs.cli.proto.CLIProto.FieldVal.newBuilder().setValSignedInteger32(0))).build()));
        assertEquals(0, list.getStatus());
        assertEquals(1, list.getInfoCount());
    }

    /**
     * Takes one volume through its life in a fixed order, checking each step with lookup: create,
     * list, mount under the root volume, unmount, a refused rename, a good rename, remove.
     */
    @Test
    public void createsMountsRenamesAndRemovesAVolume() throws Exception {
        // Only the name is set in the properties. The root container id in the response is then
        // matched against what lookup reports.
        CLDBProto.VolumeCreateResponse created = CLDBProto.VolumeCreateResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeCreateProc, CLDBProto.VolumeCreateRequest.newBuilder()
                .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName("jobs.vol"))
                .setCreds(creds).build()));
        System.out.println("VOLCREATE " + created);
        assertEquals(created.getErrMsg(), 0, created.getStatus());
        CLDBProto.VolumeLookupResponse info = lookup("jobs.vol");
        assertEquals(0, info.getStatus());
        System.out.println("ROOTCONTAINER " + info.getVolInfo().getRootContainer());
        // the root container is placed on the file server, which masters it
        assertEquals(created.getVolProperties().getRootContainerId(), info.getVolInfo().getRootContainer().getContainerId());
        assertEquals(5660, info.getVolInfo().getRootContainer().getMServer().getIps(0).getPort());

        // Lists volumes with only the volumeName column bit set. It requires only that jobs.vol is
        // among them, since volumes from other tests share the cluster.
        CLDBProto.VolumeListResponse list = CLDBProto.VolumeListResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeListProc, CLDBProto.VolumeListRequest.newBuilder().setCreds(creds)
                .setColumns(1L << CLDBProto.VolumeInfoFields.volumeName_VALUE).build()));
        System.out.println("VOLLIST total " + list.getTotal() + " status " + list.getStatus());
        assertEquals(0, list.getStatus());
        assertTrue(list.getVolumesList().stream().anyMatch(v -> v.getVolProperties().getVolumeName().equals("jobs.vol")));

        // Mount and unmount both name the root volume as parent, so its id is fetched first; the
        // mount path /jobs sits under it.
        int rootVolumeId = lookup("mapr.cluster.root").getVolInfo().getVolumeId();
        CLDBProto.VolumeMountResponse mounted = CLDBProto.VolumeMountResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeMountProc, CLDBProto.VolumeMountRequest.newBuilder().setVolumeName("jobs.vol")
                .setMountDir("/jobs").setParentVolumeId(rootVolumeId).setCreds(creds).build()));
        System.out.println("VOLMOUNT " + mounted.getStatus() + " " + mounted.getErrMsg());
        assertEquals(mounted.getErrMsg(), 0, mounted.getStatus());
        assertTrue(lookup("jobs.vol").getVolInfo().getVolProperties().getMounted());
        CLDBProto.VolumeUnMountResponse unmounted = CLDBProto.VolumeUnMountResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeUnMountProc, CLDBProto.VolumeUnMountRequest.newBuilder().setVolumeName("jobs.vol")
                .setParentVolumeId(rootVolumeId).setCreds(creds).build()));
        System.out.println("VOLUNMOUNT " + unmounted.getStatus() + " " + unmounted.getErrMsg());
        assertEquals(unmounted.getErrMsg(), 0, unmounted.getStatus());
        // Unmount must clear the mounted flag that the mount set.
        assertTrue(!lookup("jobs.vol").getVolInfo().getVolProperties().getMounted());

        assertEquals(22, CLDBProto.VolumeRenameResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeRenameProc,
            CLDBProto.VolumeRenameRequest.newBuilder().setVolumeName("jobs.vol").setNewVolumeName("jobs vol")
                .setCreds(creds).build())).getStatus());   // a space is not allowed in a volume name
        // Status 2 for the name with a space shows that the refused rename created nothing under
        // the new name.
        assertEquals(2, lookup("jobs vol").getStatus());
        CLDBProto.VolumeRenameResponse renamed = CLDBProto.VolumeRenameResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeRenameProc, CLDBProto.VolumeRenameRequest.newBuilder().setVolumeName("jobs.vol")
                .setNewVolumeName("jobs.vol2").setCreds(creds).build()));
        System.out.println("VOLRENAME " + renamed.getStatus());
        assertEquals(0, renamed.getStatus());
        // After the good rename the old name no longer resolves, so the remove must use the new
        // name.
        assertEquals(2, lookup("jobs.vol").getStatus());
        CLDBProto.VolumeRemoveResponse removed = CLDBProto.VolumeRemoveResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeRemoveProc, CLDBProto.VolumeRemoveRequest.newBuilder().setVolumeName("jobs.vol2")
                .setCreds(creds).build()));
        System.out.println("VOLREMOVE " + removed.getStatus());
        assertEquals(0, removed.getStatus());
        // After removal the new name gives the same status 2 as the old one.
        assertEquals(2, lookup("jobs.vol2").getStatus());
    }

    /**
     * Reads the CLDB state with a default request that carries no credentials, then writes a
     * config value and reads it back by key.
     */
    @Test
    public void reportsStateAndSetsConfig() throws Exception {
        CLDBProto.DumpInfoResponse state = CLDBProto.DumpInfoResponse.parseFrom(
            call(CLDBProto.CLDBProg.QueryCldbStateProc, CLDBProto.ClusterInfoRequest.getDefaultInstance()));
        System.out.println("CLDBSTATE " + state.getStateInfo().getCldbState());
        assertEquals(CLDBProto.CldbStateInfo.CldbStateEnum.CLDB_IS_MASTER_READ_WRITE, state.getStateInfo().getCldbState());

        String key = "cldb.max.inodes.volume.alarm.thresh";
        CLDBProto.CLDBConfigResponse set = CldbCluster.setConfig(key, "12345678");
        System.out.println("CONFIGSET " + set.getStatus() + " " + set.getErrorString());
        assertEquals(set.getErrorString(), 0, set.getStatus());
        // setLoad(true) with only the key set asks for the stored value, which comes back as a
        // string in the first param's values.
        CLDBProto.CLDBConfigResponse got = CLDBProto.CLDBConfigResponse.parseFrom(
            call(CLDBProto.CLDBProg.CLDBConfigProc, CLDBProto.CLDBConfigRequest.newBuilder().setLoad(true).setCreds(creds)
                .setParams(CLDBProto.CLDBConfigParams.newBuilder().addParams(
                    CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys(key))).build()));
        System.out.println("CONFIGGET " + got.getStatus() + " " + got.getParams());
        assertEquals(0, got.getStatus());
        assertEquals("12345678", got.getParams().getParams(0).getValues());
    }

    /**
     * Asserts only that the config write succeeds for an address whose domain is in upper case.
     */
    @Test
    public void acceptsASenderEmailWithAnUpperCaseDomain() throws Exception {
        CLDBProto.CLDBConfigResponse set = CldbCluster.setConfig("mapr.smtp.sender.email", "jobs@example.COM");
        System.out.println("SENDEREMAIL " + set.getStatus() + " " + set.getErrorString());
        assertEquals(set.getErrorString(), 0, set.getStatus());
    }

    /** CLDBJmxDump's one reading of the named figures on the CLDB's JMX port, run as the README runs it. */
    static String jmxDump(String... names) throws Exception {
        // Starts a second JVM on this JVM's classpath, running the dump class with -n 1 followed
        // by the requested figure names.
        List<String> cmd = new ArrayList<String>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
            "com.galvitor.fs.cldb.counters.CLDBJmxDump", "-n", "1"));
        cmd.addAll(Arrays.asList(names));
        // Standard error is merged into standard output, so any error text from the child ends up
        // in the returned string and in assertion messages.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        // CLDB_HOME points the dump at the cluster's run directory.
        pb.environment().put("CLDB_HOME", CldbCluster.run.getPath());
        Process p = pb.start();
        // Output is read to end of stream before waitFor. Otherwise the child could block on a
        // full output pipe while the parent waits for it to exit.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /**
     * Polls the dump once a second for up to 30 seconds until three valid masters appear. It then
     * asserts all four figures against the last output, so a timeout fails with that output as the
     * message.
     */
    @Test
    public void countsContainerMastersAndTheMachine() throws Exception {
        // the containers of mapr.cluster.root and the two S3 volumes have valid masters (the CLDB's own is not
        // counted); the file server's heartbeats carry this machine's CPUs and memory
        String out = "";
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                && !Pattern.compile("valid Masters :3\\b").matcher(out).find(); Thread.sleep(1000)) {
            out = jmxDump("mas", "bm", "ccc", "cmc");
        }
        System.out.println("JMXDUMP " + out);
        // Becoming Master must be exactly 0. The CPU and memory figures need only a nonzero first
        // digit, so 8 or 16384 pass and 0 fails.
        for (String figure : new String[] {"valid Masters :3\\b", "Becoming Master :0\\b", "Cpu Total :[1-9]",
                "Memory Capacity MB :[1-9]"}) {
            assertTrue(out, Pattern.compile(figure).matcher(out).find());
        }
    }

    /**
     * Raises one cluster alarm and then clears it, checking the alarm list after each update.
     */
    @Test
    public void raisesListsAndClearsAnAlarm() throws Exception {
        Common.AlarmId id = Common.AlarmId.CLUSTER_ALARM_CLUSTERGROUP_ENDPOINTS_UPDATED;
        assertEquals(0, updateAlarm(id, true));
        assertTrue(alarmRaised(id));
        assertEquals(0, updateAlarm(id, false));
        assertTrue(!alarmRaised(id));
    }

    /**
     * Sends a single cluster-type alarm with the given id: raise true sets its state, false clears
     * it. The RPC status is returned for the caller to assert.
     */
    static int updateAlarm(Common.AlarmId id, boolean raise) throws Exception {
        CLDBProto.AlarmUpdateResponse r = CLDBProto.AlarmUpdateResponse.parseFrom(
            call(CLDBProto.CLDBProg.AlarmUpdateProc, CLDBProto.AlarmUpdateRequest.newBuilder().setCreds(creds)
                .addAlarms(Common.AlarmMsg.newBuilder().setAlarmType(Common.AlarmType.CLUSTER_ALARM).setAlarmId(id)
                    .setAlarmState(raise).setAlarmDesc("raised by the test")).build()));
        System.out.println("ALARMUPDATE " + raise + " " + r.getStatus());
        return r.getStatus();
    }

    /**
     * Asks for all alarms of the cluster type and returns true only if the given id appears with
     * its state set. An alarm listed as cleared and an alarm that is absent both give false.
     */
    static boolean alarmRaised(Common.AlarmId id) throws Exception {
        CLDBProto.AlarmLookupResponse r = CLDBProto.AlarmLookupResponse.parseFrom(
            call(CLDBProto.CLDBProg.AlarmLookupProc, CLDBProto.AlarmLookupRequest.newBuilder().setCreds(creds)
                .addAlarms(Common.AlarmMsg.newBuilder().setAlarmType(Common.AlarmType.CLUSTER_ALARM)).build()));
        System.out.println("ALARMLIST " + r.getStatus() + " " + r.getAlarmsList().stream()
            .map(a -> a.getAlarmId() + "=" + a.getAlarmState()).collect(java.util.stream.Collectors.toList()));
        // The lookup status is asserted here, so a failed lookup fails the test instead of reading
        // as not raised.
        assertEquals(0, r.getStatus());
        return r.getAlarmsList().stream().anyMatch(a -> a.getAlarmId() == id && a.getAlarmState());
    }

    /**
     * Volume table rows are keyed by volume id as an unsigned integer key. Id 0 is used below as
     * the key a scan starts from.
     */
    static Fileserver.KvStoreKey volumeKey(int id) {
        return Fileserver.KvStoreKey.newBuilder().setType(Common.FSKeyType.UintKey).setIntKey(id).build();
    }

    /**
     * Finds the volume properties table by walking a path on the file server, then reads it
     * through the file-system client three ways: a point lookup, a scan from key 0, and a one-key
     * range scan.
     */
    @Test
    public void clientReadsTheCldbsVolumeTableOnTheFileServer() throws Exception {
        // The client's local directory is set before FileSystem.get creates the client.
        System.setProperty("maprfs.local.dir", new File(CldbCluster.run, "client").getPath());
        Configuration conf = new Configuration();
        // Hadoop uses the class named by fs.maprfs.impl for the maprfs scheme, which is why the
        // cast on the next line holds.
        conf.set("fs.maprfs.impl", MapRFileSystem.class.getName());
        MapRFileSystem fs = (MapRFileSystem) FileSystem.get(java.net.URI.create("maprfs:///"), conf);
        Common.FidMsg dir = Common.FidMsg.newBuilder().setCid(1).setCinum(16).setUniq(2).build();   // the store's root
        // The table's fid is resolved by a path walk from the store's root directory, sent through
        // TierJobs.fileServer.
        Common.FidMsg table = Fileserver.PathWalkResponse.parseFrom(TierJobs.fileServer(Fileserver.FSProg.PathWalkProc,
            Fileserver.PathWalkRequest.newBuilder().setParent(dir).setPath("/.kvstoretables6.2.0/volumePropertiesTable")
                .build())).getChild();
        // The fid is written as cid.cinum.uniq, the same form as the path /1.16.2 used below; the
        // client addresses the table as a path of that string.
        String fid = table.getCid() + "." + table.getCinum() + "." + table.getUniq();
        int root = lookup("mapr.cluster.root").getVolInfo().getVolumeId();

        // A point lookup by the root volume's id must return that volume's serialized properties.
        Fileserver.KvstoreLookupResponse row = fs.lookupKV(new Path("/" + fid), volumeKey(root));
        assertEquals(0, row.getStatus());
        assertEquals("mapr.cluster.root", CLDBProto.VolumeProperties.parseFrom(row.getValue()).getVolumeName());
        // A scan of the table's fid starting at key 0 must include the three system volumes. Only
        // containment is checked, because other volumes may exist.
        Fileserver.KvstoreScanResponse all = fs.scanKVGivenFid(new Path("/"), table, volumeKey(0), null);
        List<String> names = new ArrayList<String>();
        for (Fileserver.KvMsg m : all.getKvMsgList()) {
            names.add(CLDBProto.VolumeProperties.parseFrom(m.getValue()).getVolumeName());
        }
        assertTrue(names.toString(), all.getStatus() == 0
            && names.containsAll(Arrays.asList("mapr.cldb.internal", "mapr.cluster.root", "mapr.s3.server")));
        // Start and end are the same serialized key, and exactly one row with the root id is
        // expected, so this range includes its end key.
        Fileserver.KvstoreScanResponse one = Fileserver.KvstoreScanResponse.parseFrom(
            fs.scanKV(null, fid, volumeKey(root).toByteArray(), volumeKey(root).toByteArray(), 0));
        assertEquals(1, one.getKvMsgCount());
        assertEquals(root, one.getKvMsg(0).getKey().getIntKey());

        // a directory is no key-value file: the file server's EINVAL
        assertEquals(22, fs.lookupKV(new Path("/1.16.2"), volumeKey(root)).getStatus());
        // The same status 22 comes from a scan that gives the directory's fid as the table.
        assertEquals(22, fs.scanKVGivenFid(new Path("/"), dir, volumeKey(0), null).getStatus());
    }
}
