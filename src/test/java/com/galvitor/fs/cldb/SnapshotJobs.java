/*
 * Walks one volume's snapshots through their whole life, using both the file server and the CLDB.
 * The file server, over its own binding, makes and removes entries, walks paths and takes
 * snapshots; the CLDB lists, filters, restores and removes them. Path helpers take a container id
 * and use the fid with cinum 16 and uniq 2 in that container as the parent. The same entry can
 * therefore be walked in the live volume's root container and in the snapshot's root container.
 * Volume creation waits until the CLDB reports a master for the root container. The main test
 * drops the purge delay to zero and sets it back to one hour in a finally block.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static com.galvitor.fs.cldb.CldbCluster.lookup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;

import org.junit.Test;

/** Snapshots: made by the file server that masters the volume's root container, listed, restored, removed. */
public class SnapshotJobs {
    /**
     * Binding to the file server, made on the first fs call and then reused. Zero means it has not
     * been made yet.
     */
    static long fsBinding;

    /**
     * Sends a request under the file server program id over that binding and returns the raw reply
     * bytes.
     */
    static byte[] fs(Fileserver.FSProg proc, com.google.protobuf.MessageLite req) throws Exception {
        if (fsBinding == 0) {
            fsBinding = RpcNative.createBindingFor(0x7f000001, 5660, "my.cluster.com", -1);
        }
        return Rpc.sendRequest(fsBinding, Common.MapRProgramId.FileServerProgramId.getNumber(), proc.getNumber(), req);
    }

    /**
     * The fid with cinum 16 and uniq 2 in container cid. Every path helper uses it as the parent,
     * so names are resolved from there.
     */
    static Common.FidMsg root(int cid) {
        return Common.FidMsg.newBuilder().setCid(cid).setCinum(16).setUniq(2).build();
    }

    /**
     * Returns only the status. The test expects 0 while the entry exists and 2 after it is
     * removed.
     */
    static int walk(int cid, String path) throws Exception {
        return Fileserver.PathWalkResponse.parseFrom(fs(Fileserver.FSProg.PathWalkProc, Fileserver.PathWalkRequest
            .newBuilder().setParent(root(cid)).setPath(path).setCreds(creds).build())).getStatus();
    }

    /**
     * A non-null mirror makes a mirror volume with that mirror info; otherwise the volume is made
     * read-write convertible.
     */
    static CLDBProto.VolumeInfo createVolume(String name, CLDBProto.MirrorInfo mirror) throws Exception {
        CLDBProto.VolumeProperties.Builder p = CLDBProto.VolumeProperties.newBuilder().setVolumeName(name);
        if (mirror != null) {
            p.setIsMirrorVol(true).setMirrorInfo(mirror);
        } else {
            p.setVolumetype(Common.VolumeType.VTRwConvertible);   // a volume its snapshots can be restored to
        }
        CLDBProto.VolumeCreateResponse r = CLDBProto.VolumeCreateResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeCreateProc,
            CLDBProto.VolumeCreateRequest.newBuilder().setVolProperties(p).setCreds(creds).build()));
        assertEquals(r.getErrMsg(), 0, r.getStatus());
        // Re-reads the lookup every 500 ms for up to 30 s, until the root container's master lists
        // an IP. The final lookup is returned even if time ran out.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                && lookup(name).getVolInfo().getRootContainer().getMServer().getIpsCount() == 0; ) {
            Thread.sleep(500);   // the root container's master is chosen after the file server's next report
        }
        return lookup(name).getVolInfo();
    }

    static int mkdir(int cid, String name) throws Exception {
        return Fileserver.MkdirResponse.parseFrom(fs(Fileserver.FSProg.MkdirProc, Fileserver.MkdirRequest.newBuilder()
            .setParent(root(cid)).setName(name).setCreds(creds).build())).getStatus();
    }

    /**
     * The snapshot is taken by the file server, addressed by volume id, not by the CLDB. Only the
     * status comes back.
     */
    static int snapshot(CLDBProto.VolumeInfo v, String name) throws Exception {
        return Fileserver.VolumeSnapshotCreateResponse.parseFrom(fs(Fileserver.FSProg.VolumeSnapshotCreateProc,
            Fileserver.VolumeSnapshotCreateRequest.newBuilder().setVolumeId(v.getVolumeId()).setSnapshotName(name)
                .setCreds(creds).build())).getStatus();
    }

    /** The volume's snapshots; null: every snapshot in the table, those marked for removal too. */
    static CLDBProto.SnapshotListResponse list(String volume) throws Exception {
        // Setting every bit of the column mask asks for all columns. A null volume leaves the name
        // list empty.
        CLDBProto.SnapshotListRequest.Builder req = CLDBProto.SnapshotListRequest.newBuilder().setColumns(-1L).setCreds(creds);
        if (volume != null) {
            req.addRwVolumeNames(volume);
        }
        return CLDBProto.SnapshotListResponse.parseFrom(call(CLDBProto.CLDBProg.SnapshotListProc, req.build()));
    }

    @Test
    public void snapshotsListsRestoresAndRemoves() throws Exception {
        // the cluster's own volume: the licence check lets its snapshots be made without a licence
        CLDBProto.VolumeInfo v = createVolume("mapr.pbs.base", null);
        // The live volume's root container id; the path helpers use it to reach the volume's
        // entries.
        int rw = v.getRootContainer().getContainerId();
        assertEquals(0, mkdir(rw, "kept"));
        assertEquals(0, snapshot(v, "s1"));

        CLDBProto.SnapshotListResponse l = list("mapr.pbs.base");
        System.out.println("SNAPLIST " + l);
        assertEquals(0, l.getStatus());
        assertEquals(1, l.getSnapshotsCount());
        CLDBProto.SnapshotInfo s = l.getSnapshots(0);
        assertEquals("s1", s.getSnapshotName());
        assertTrue(!s.getSnapshotInProgress());
        assertEquals(0, walk(s.getRootContainerId(), "kept"));   // the snapshot holds the data
        // Filters on cumulativeReclaimSizeMB >= 0. Any non-negative reclaim size passes, so the
        // count must stay 1; this checks that a filter on that field is accepted and applied.
        CLDBProto.SnapshotListResponse byReclaim = CLDBProto.SnapshotListResponse.parseFrom(call(CLDBProto.CLDBProg.SnapshotListProc,
            CLDBProto.SnapshotListRequest.newBuilder().setColumns(-1L).setCreds(creds).addRwVolumeNames("mapr.pbs.base")
                .addFilter(CLIProto.Filter.newBuilder()
                    .setFieldId(CLDBProto.SnapshotInfoFields.cumulativeReclaimSizeMB.getNumber())
                    .setOp(CLIProto.FilterOp.GE)
                    .setFieldVal(CLIProto.FieldVal.newBuilder().setValSignedInteger64(0)))
                .build()));
        assertEquals(0, byReclaim.getStatus());   // a filter on the reclaim size
        assertEquals(1, byReclaim.getSnapshotsCount());
        // The root volume's id is the parent for both the mount and the unmount below.
        int rootVolumeId = lookup("mapr.cluster.root").getVolInfo().getVolumeId();
        assertEquals(0, CLDBProto.VolumeMountResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeMountProc,
            CLDBProto.VolumeMountRequest.newBuilder().setVolumeName("mapr.pbs.base").setMountDir("/pbs")
                .setParentVolumeId(rootVolumeId).setCreds(creds).build())).getStatus());
        // The volume was just mounted at /pbs, so the path filter has a path to match.
        CLDBProto.SnapshotListResponse byPath = CLDBProto.SnapshotListResponse.parseFrom(call(CLDBProto.CLDBProg.SnapshotListProc,
            CLDBProto.SnapshotListRequest.newBuilder().setColumns(-1L).setCreds(creds).addRwVolumeNames("mapr.pbs.base")
                .addFilter(CLIProto.Filter.newBuilder()
                    .setFieldId(CLDBProto.SnapshotInfoFields.volumePath.getNumber())
                    .setFieldVal(CLIProto.FieldVal.newBuilder().setValString("/pbs")))
                .build()));
        assertEquals(0, byPath.getStatus());   // a filter on the volume's path
        assertEquals(1, byPath.getSnapshotsCount());
        assertEquals(0, CLDBProto.VolumeUnMountResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeUnMountProc,
            CLDBProto.VolumeUnMountRequest.newBuilder().setVolumeName("mapr.pbs.base").setParentVolumeId(rootVolumeId)
                .setCreds(creds).build())).getStatus());   // a mounted volume is not restored

        // Removes kept from the live volume so that the restore has something to bring back.
        assertEquals(0, Fileserver.RemoveResponse.parseFrom(fs(Fileserver.FSProg.RemoveProc, Fileserver.RemoveRequest
            .newBuilder().setParent(root(rw)).setName("kept").setCreds(creds).build())).getStatus());
        assertEquals(2, walk(rw, "kept"));
        // The restore request is made by volume name and snapshot name; its progress is read with
        // the status polls below.
        CLDBProto.SnapshotRestoreResponse restored = CLDBProto.SnapshotRestoreResponse.parseFrom(call(
            CLDBProto.CLDBProg.SnapshotRestoreProc, CLDBProto.SnapshotRestoreRequest.newBuilder()
                .setRwVolumeName("mapr.pbs.base").setSnapshotName("s1").setCreds(creds).build()));
        assertEquals(restored.getErrMsg(), 0, restored.getStatus());
        CLDBProto.SnapshotRestoreStatusInfo done = null;
        // Polls every 500 ms for up to 30 s. The total must be above 0 because a status read
        // before the restore starts can report 0 of 0 containers, and 0 == 0 would end the loop
        // too early.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            done = CLDBProto.SnapshotRestoreStatusResponse.parseFrom(call(CLDBProto.CLDBProg.SnapshotRestoreStatusProc,
                CLDBProto.SnapshotRestoreStatusRequest.newBuilder().setRwVolumeName("mapr.pbs.base").setCreds(creds)
                    .build())).getStatusInfo();
            if (done.getNumContainersTotal() > 0 && done.getNumContainersSuccess() == done.getNumContainersTotal()) {
                break;
            }
        }
        System.out.println("RESTORESTATUS " + done);
        // If the loop timed out, this compares the success count with the total and fails.
        assertEquals(done.getNumContainersTotal(), done.getNumContainersSuccess());
        assertEquals(0, walk(rw, "kept"));   // the data is back

        // without a purge delay the removed snapshot's purge drops its record at once (the whole-table list shows it till then)
        assertEquals(0, CldbCluster.setConfig("cldb.purge.delay.hours", "0").getStatus());
        try {
            CLDBProto.SnapshotRemoveResponse removed = CLDBProto.SnapshotRemoveResponse.parseFrom(call(
                CLDBProto.CLDBProg.SnapshotRemoveProc, CLDBProto.SnapshotRemoveRequest.newBuilder()
                    .setRwVolumeName("mapr.pbs.base").setSnapshotName("s1").setCreds(creds).build()));
            assertEquals(0, removed.getStatus());
            // The volume's own list is empty right after the remove. The loop below waits for the
            // record to leave the whole table.
            assertEquals(0, list("mapr.pbs.base").getSnapshotsCount());
            boolean purged = false;
            // Matches on snapshot id rather than name, so another volume's snapshot called s1
            // cannot keep the loop waiting.
            for (long end = System.currentTimeMillis() + 30_000; !purged && System.currentTimeMillis() < end; Thread.sleep(500)) {
                purged = list(null).getSnapshotsList().stream().noneMatch(i -> i.getSnapshotId() == s.getSnapshotId());
            }
            assertTrue(purged);
        } finally {
            // Puts the one-hour purge delay back even when an assertion fails; the status of this
            // call is not checked.
            CldbCluster.setConfig("cldb.purge.delay.hours", "1");
        }

        // any other volume's snapshot needs the snapshot licence, which this cluster lacks
        assertEquals(10010, snapshot(createVolume("snap.vol", null), "s1"));
    }

    @Test
    public void refusesALookupWithoutASnapshotName() throws Exception {
        // A lookup that names only the volume is refused with 22.
        assertEquals(22, CLDBProto.SnapshotLookupResponse.parseFrom(call(CLDBProto.CLDBProg.SnapshotLookupProc,
            CLDBProto.SnapshotLookupRequest.newBuilder().setRwVolumeName("mapr.cluster.root").build())).getStatus());
        assertEquals(0, CldbCluster.lookup("mapr.cluster.root").getStatus());   // the CLDB still answers
    }
}
