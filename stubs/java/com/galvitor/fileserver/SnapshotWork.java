// Stand-in for the file server's snapshot work: makes a volume's snapshot containers with the CLDB and restores containers from them.
package com.galvitor.fileserver;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A snapshot container is a copy of its read-write container, held like any container, with a file
 * "snapshot" (read-write cid and snapshot id) beside its data. Restore statuses wait for the next
 * activity report.
 */
class SnapshotWork {
    interface Cldb {
        byte[] call(CLDBProto.CLDBProg proc, MessageLite req, Class<?> resp) throws Exception;
    }

    private final KvService kv;
    private final File dataDir;
    private final long serverId;
    private final Cldb cldb;
    private final Map<Integer, CLDBProto.FileserverSnapRestoreVolStatus.Builder> restored =
        new LinkedHashMap<Integer, CLDBProto.FileserverSnapRestoreVolStatus.Builder>();

    SnapshotWork(KvService kv, File dataDir, long serverId, Cldb cldb) {
        this.kv = kv;
        this.dataDir = dataDir;
        this.serverId = serverId;
        this.cldb = cldb;
    }

    /**
     * VOLUME_CREATE_SNAPSHOT: SnapshotCreateInit, then SnapshotCreateAllocCids until the CLDB has no
     * more containers, copying each read-write container this server masters into its snapshot
     * container; SnapshotCreateDone tells the outcome. Returns the status.
     */
    int create(CLDBProto.FSVolumeCreateSnapshot s, Security.CredentialsMsg creds) throws Exception {
        CLDBProto.SnapshotCreateInitResponse init = CLDBProto.SnapshotCreateInitResponse.parseFrom(cldb.call(
            CLDBProto.CLDBProg.SnapshotCreateInitProc, CLDBProto.SnapshotCreateInitRequest.newBuilder()
                .setSnapshotName(s.getSnapshotName()).setVolumeId(s.getVolumeId()).setCreds(creds)
                .setExpirationTime(s.getExpirationTime()).setIsMirrorSnapshot(s.getIsMirrorSnapshot()).build(),
            CLDBProto.SnapshotCreateInitResponse.class));
        if (init.getStatus() != 0) {
            System.out.println("FileServer: snapshot " + s.getSnapshotName() + " refused: " + init.getStatus());
            return init.getStatus();
        }
        int snapId = init.getSnapId(), status = copy((int) init.getRwRootCid(), init.getSnapRootCid(), snapId);
        int lastSnapCid = 0;
        for (boolean more = true; more && status == 0; ) {
            CLDBProto.SnapshotCreateAllocCidsResponse a = CLDBProto.SnapshotCreateAllocCidsResponse.parseFrom(cldb.call(
                CLDBProto.CLDBProg.SnapshotCreateAllocCidsProc, CLDBProto.SnapshotCreateAllocCidsRequest.newBuilder()
                    .setVolumeId(s.getVolumeId()).setSnapId(snapId).setStartSnapContainerId(lastSnapCid)
                    .setNumContainers(100).setCreds(creds).build(),
                CLDBProto.SnapshotCreateAllocCidsResponse.class));
            status = a.getStatus();
            for (int i = 0; status == 0 && i < a.getSnapCidsCount(); i++) {
                lastSnapCid = a.getSnapCids(i);
                boolean mine = i >= a.getMasterServersCount() || a.getMasterServers(i).getServerId() == serverId;
                if (mine && lastSnapCid != init.getSnapRootCid()) {
                    status = copy(a.getRwCids(i), lastSnapCid, snapId);
                }
            }
            more = a.getHasMoreContainers() && a.getSnapCidsCount() > 0;
        }
        CLDBProto.SnapshotCreateDoneResponse done = CLDBProto.SnapshotCreateDoneResponse.parseFrom(cldb.call(
            CLDBProto.CLDBProg.SnapshotCreateDoneProc, CLDBProto.SnapshotCreateDoneRequest.newBuilder()
                .setSnapId(snapId).setVolumeId(s.getVolumeId()).setSnapCreateStatus(status).setCreds(creds).build(),
            CLDBProto.SnapshotCreateDoneResponse.class));
        System.out.println("FileServer: snapshot " + s.getSnapshotName() + " (" + snapId + ") made: " + status
            + ", done answered " + done.getStatus());
        return status != 0 ? status : done.getStatus();
    }

    private int copy(int rwCid, int snapCid, int snapId) throws IOException {
        int st = kv.copyContainer(rwCid, snapCid);
        if (st == 0) {
            Files.write(new File(dataDir, "c" + snapCid + "/snapshot").toPath(),
                (rwCid + " " + snapId).getBytes(StandardCharsets.UTF_8));
        }
        return st;
    }

    /** The snapshot container of read-write container rwCid in snapshot snapId, 0 if none is held. */
    private int snapCid(int rwCid, int snapId) throws IOException {
        String want = rwCid + " " + snapId;
        File[] dirs = dataDir.listFiles();
        for (File d : dirs == null ? new File[0] : dirs) {
            File f = new File(d, "snapshot");
            if (d.getName().matches("c[0-9]+") && f.isFile()
                    && new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim().equals(want)) {
                return Integer.parseInt(d.getName().substring(1));
            }
        }
        return 0;
    }

    /** Whether cid is a snapshot container (never reported as a read-write one). */
    boolean isSnapshot(int cid) {
        return new File(dataDir, "c" + cid + "/snapshot").isFile();
    }

    /** CONTAINER_SNAPSHOT_RESTORE: each container's data becomes its snapshot container's. */
    synchronized void restore(CLDBProto.FSContainerSnapRestore r) throws IOException {
        for (Common.ContainerIdentity ci : r.getContainersList()) {
            int snap = snapCid(ci.getCid(), r.getSnapshotId());
            int st = snap == 0 ? 2 : kv.copyContainer(snap, ci.getCid());
            CLDBProto.FileserverSnapRestoreVolStatus.Builder v = restored.get(ci.getVolId());
            if (v == null) {
                v = CLDBProto.FileserverSnapRestoreVolStatus.newBuilder().setVolumeId(ci.getVolId());
                restored.put(ci.getVolId(), v);
            }
            v.addCntrs(CLDBProto.FileServerSnapRestoreCntrStatus.newBuilder().setCid(ci.getCid())
                .setSnapshotRestoreEpoch(r.getSnapshotRestoreEpoch()).setStatus(st));
        }
    }

    /** The restore statuses since the last call, for the activity report. */
    synchronized List<CLDBProto.FileserverSnapRestoreVolStatus> takeRestored() {
        List<CLDBProto.FileserverSnapRestoreVolStatus> l = new ArrayList<CLDBProto.FileserverSnapRestoreVolStatus>();
        for (CLDBProto.FileserverSnapRestoreVolStatus.Builder b : restored.values()) {
            l.add(b.build());
        }
        restored.clear();
        return l;
    }
}
