/*
 * Drives a mirror volume's life cycle through CLDB RPCs. A source volume and a mirror volume that
 * names it are created, mirroring is started by name or by volume id, and stops are sent the same
 * two ways. After each start or stop the tests poll the mirror volume's looked-up mirror info
 * until it reports completion or a cleared stop flag. mirrorInfo is the shared probe that mirror
 * and stopById poll. ReplicationJobs also calls mirror, so its 30 s wait and zero-status assertion
 * apply there too. Each test uses volume names of its own.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static com.galvitor.fs.cldb.CldbCluster.lookup;
import static com.galvitor.fs.cldb.SnapshotJobs.createVolume;
import static com.galvitor.fs.cldb.SnapshotJobs.mkdir;
import static com.galvitor.fs.cldb.SnapshotJobs.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorInfo.MirrorStatus;

import org.junit.Test;

/** Mirrors: a mirror volume of a volume, its mirroring started (the data copied), its status, its stop. */
public class MirrorJobs {
    /**
     * Digs the mirror info out of a full volume lookup. Every call is a new RPC, so repeated calls
     * see status changes the CLDB made in between.
     */
    static CLDBProto.MirrorInfo mirrorInfo(String volume) throws Exception {
        return lookup(volume).getVolInfo().getVolProperties().getMirrorInfo();
    }

    /** Starts mirroring the mirror volume; its mirror info once complete (or after 30 s). */
    static CLDBProto.MirrorInfo mirror(String volume) throws Exception {
        // Names the volume by name only; the two-argument form adds the cluster, mirror type and
        // both credentials.
        return mirror(volume, CLDBProto.MirrorStartRequest.newBuilder().setVolumeName(volume));
    }

    /** The same with the caller's start request, which names the volume by name or by id. */
    static CLDBProto.MirrorInfo mirror(String volume, CLDBProto.MirrorStartRequest.Builder req) throws Exception {
        // Sets the cluster name, the live mirror type and creds as both source and destination on
        // the caller's builder. Protobuf builders change in place, so a builder the caller reuses
        // keeps these fields.
        CLDBProto.MirrorStartResponse started = CLDBProto.MirrorStartResponse.parseFrom(call(CLDBProto.CLDBProg.MirrorStartProc,
            req.setClusterName("my.cluster.com")
                .setMirrorType(CLDBProto.MirrorType.MIRROR_TYPE_LIVE).setDestCreds(creds).setSrcCreds(creds).build()));
        assertEquals(0, started.getStatus());
        // Polls every 500 ms for at most 30 s and stops as soon as the status is complete. For
        // example, completion at 1.2 s is seen on the fourth check, after three sleeps. A timeout
        // is not an error here: the info is read once more and returned, and the caller's
        // assertion decides.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                && mirrorInfo(volume).getMirrorStatus() != MirrorStatus.STATE_MIRROR_COMPLETE; ) {
            Thread.sleep(500);
        }
        // Fresh lookup, because the loop condition does not keep its last answer.
        CLDBProto.MirrorInfo mi = mirrorInfo(volume);
        System.out.println("MIRRORINFO " + mi);
        return mi;
    }

    @Test
    public void mirrorsAVolumeAndStops() throws Exception {
        CLDBProto.VolumeInfo src = createVolume("mirror.src", null);
        assertEquals(0, mkdir(src.getRootContainer().getContainerId(), "data"));
        CLDBProto.VolumeInfo dst = createVolume("mirror.dst", CLDBProto.MirrorInfo.newBuilder()
            .setSrcVolumeName("mirror.src").setSrcClusterName("my.cluster.com").setSrcVolumeId(src.getVolumeId())
            .setSrcRootContainerId(src.getRootContainer().getContainerId()).build());
        // The source gets its data directory before the mirror exists. The mirror is created with
        // mirror info naming the source's name, id and root container, but nothing is copied yet.
        // So walking for data in the mirror answers 2 here and 0 after mirroring.
        assertEquals(2, walk(dst.getRootContainer().getContainerId(), "data"));

        CLDBProto.MirrorInfo mi = mirror("mirror.dst");
        assertEquals(MirrorStatus.STATE_MIRROR_COMPLETE, mi.getMirrorStatus());
        assertTrue(mi.getLastSuccessfulMirrorTime() > 0);
        assertEquals(0, walk(dst.getRootContainer().getContainerId(), "data"));   // the source's data copied

        // The separate mirror status RPC reports the state as a string and a percentage, which are
        // checked to agree with the completed mirror info.
        CLDBProto.VolumeMirrorStatusResponse status = CLDBProto.VolumeMirrorStatusResponse.parseFrom(call(
            CLDBProto.CLDBProg.MirrorStatusProc, CLDBProto.VolumeMirrorStatusRequest.newBuilder().setVolName("mirror.dst")
                .setCreds(creds).build()));
        assertEquals(0, status.getStatus());
        assertEquals("COMPLETE", status.getMirrorState());
        assertEquals(100, status.getPercentComplete());

        // A zero status only means the stop was accepted; the stop-in-progress flag is what shows
        // it finished.
        CLDBProto.MirrorStopResponse stopped = CLDBProto.MirrorStopResponse.parseFrom(call(CLDBProto.CLDBProg.MirrorStopProc,
            CLDBProto.MirrorStopRequest.newBuilder().setVolumeName("mirror.dst").setDestCreds(creds).setSrcCreds(creds)
                .build()));
        assertEquals(0, stopped.getStatus());
        // Polls the flag every 500 ms for up to 10 s. The loop never fails on its own: the
        // assertion after it does.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end
                && mirrorInfo("mirror.dst").getStopMirrorInProgress(); ) {
            Thread.sleep(500);
        }
        assertTrue(!mirrorInfo("mirror.dst").getStopMirrorInProgress());
    }

    /** A source volume and a mirror volume of it: the mirror volume. */
    static CLDBProto.VolumeInfo mirrorPair(String source, String mirror) throws Exception {
        // The source gets no mirror info; the mirror gets mirror info pointing at the source's id
        // and root container. Mirroring is not started, so callers that need data copied call
        // mirror afterwards.
        CLDBProto.VolumeInfo src = createVolume(source, null);
        return createVolume(mirror, CLDBProto.MirrorInfo.newBuilder()
            .setSrcVolumeName(source).setSrcClusterName("my.cluster.com").setSrcVolumeId(src.getVolumeId())
            .setSrcRootContainerId(src.getRootContainer().getContainerId()).build());
    }

    @Test
    public void aStopByVolumeIdClearsItsFlag() throws Exception {
        // Mirrors first, so the stop meets a volume whose last mirror run completed.
        CLDBProto.VolumeInfo dst = mirrorPair("mirror.idsrc", "mirror.iddst");
        assertEquals(MirrorStatus.STATE_MIRROR_COMPLETE, mirror("mirror.iddst").getMirrorStatus());
        stopById("mirror.iddst", dst.getVolumeId());
    }

    /** Stops the mirror of the volume naming only its id: its stop flag is cleared (within 10 s). */
    static void stopById(String volume, int volumeId) throws Exception {
        // The request carries only the volume id, no name, so the CLDB has to find the volume from
        // the id. The name argument is used only for the lookups that poll the stop flag.
        assertEquals(0, CLDBProto.MirrorStopResponse.parseFrom(call(CLDBProto.CLDBProg.MirrorStopProc,
            CLDBProto.MirrorStopRequest.newBuilder().setVolumeId(volumeId).setDestCreds(creds).setSrcCreds(creds)
                .build())).getStatus());
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end
                && mirrorInfo(volume).getStopMirrorInProgress(); ) {
            Thread.sleep(500);
        }
        assertTrue(!mirrorInfo(volume).getStopMirrorInProgress());
    }

    @Test
    public void aStartByVolumeIdCompletes() throws Exception {
        CLDBProto.VolumeInfo dst = mirrorPair("mirror.startsrc", "mirror.startdst");
        // The start request names only the id; mirror fills in the other fields and polls by the
        // name.
        assertEquals(MirrorStatus.STATE_MIRROR_COMPLETE, mirror("mirror.startdst",
            CLDBProto.MirrorStartRequest.newBuilder().setVolumeId(dst.getVolumeId())).getMirrorStatus());
    }

    @Test
    public void aStopByVolumeIdWithoutAJobClearsItsFlag() throws Exception {
        CLDBProto.VolumeInfo dst = mirrorPair("mirror.stopsrc", "mirror.stopdst");
        // No mirror was ever started here, yet the stop must still answer 0 and leave the flag
        // clear.
        stopById("mirror.stopdst", dst.getVolumeId());
    }

    @Test
    public void theConnectionsUserDecidesAContainerMirrorUpdate() throws Exception {
        // the owner's own call whose body names another user: the owner, who is admin, is asked
        int cid = lookup("mapr.cluster.root").getVolInfo().getRootContainer().getContainerId();
        // Goes through call like the other requests, but the body carries SecurityJobs.OTHER's
        // creds instead of creds. cid is the root container of a volume that is already there, so
        // nothing needs creating first.
        assertEquals(0, CLDBProto.ContainerMirrorUpdateResponse.parseFrom(call(CLDBProto.CLDBProg.ContainerMirrorUpdateProc,
            CLDBProto.ContainerMirrorUpdateRequest.newBuilder().setCreds(SecurityJobs.OTHER).addContainerMirrorInfos(
                CLDBProto.ContainerMirrorInfo.newBuilder().setContainerId(cid)).build())).getStatus());
    }

    @Test
    public void fixingAMissingPromotedVolumeAnswersNotFound() throws Exception {
        // No test here creates mirror.none, so the fix request targets a volume the CLDB does not
        // have, and status 2 is expected.
        assertEquals(2, CLDBProto.VolumeFixPromotedResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeFixPromotedProc,
            CLDBProto.VolumeFixPromotedRequest.newBuilder().setVolumeName("mirror.none").build())).getStatus());
    }
}
