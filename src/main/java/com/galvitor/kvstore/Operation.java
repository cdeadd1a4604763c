package com.galvitor.kvstore;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import java.util.List;

/**
 * A batch of table changes sent to the kvstore's file server as one multi-op request by apply()
 * (the request and its apply are those of cldbs3server.store.Operation). Besides inserts and
 * deletes, the batch can carry container work the file server does in the same transaction:
 * creating containers on chosen servers and deleting a snapshot's volume.
 */
public class Operation extends com.galvitor.fs.cldbs3server.store.Operation {

    public Operation(KvStoreClient kvClnt, Security.CredentialsMsg creds) {
        super(kvClnt.getTableContainer(), kvClnt, creds);
    }

    /** Number of changes queued so far. */
    public int getOpCount() {
        return req.getKvMutationMsgCount() + req.getContainerCreateCount()
            + req.getSnapshotVolumeDeleteCount();
    }

    /**
     * Queues the creation of one container on its servers (the first is the master).
     */
    public int createContainer(int cid, int volumeId, List<Common.Server> servers,
                               boolean nameContainer, boolean mirrorContainer,
                               boolean shuffleVolume, Common.ContainerReplType replType,
                               Common.SetattrMsg rootDirAttr,
                               Common.FSVolumeProperties fsVolProps, long cycleId,
                               int snapshotId, boolean statsEnabled) {
        Fileserver.KvContainerCreateMsg.Builder b = Fileserver.KvContainerCreateMsg.newBuilder()
            .setCid(cid)
            .setVolumeId(volumeId)
            .addAllServers(servers)
            .setNameContainer(nameContainer)
            .setMirrorContainer(mirrorContainer)
            .setShuffleVolume(shuffleVolume)
            .setReplType(replType)
            .setFsVolProps(fsVolProps)
            .setCycleId(cycleId)
            .setSnapshotId(snapshotId)
            .setStatsEnabled(statsEnabled);
        if (rootDirAttr != null) {
            b.setRootDirAttr(rootDirAttr);
        }
        req.addContainerCreate(b.build());
        return 0;
    }

    /**
     * Queues the creation of data containers: cids[i] on chosenServers.get(i) with cycleIds[i].
     */
    public int bulkCreateContainer(int[] cids, int volumeId, List<List<Common.Server>> chosenServers,
                                   boolean mirrorContainer, boolean shuffleVolume,
                                   Common.ContainerReplType replType,
                                   Common.FSVolumeProperties fsVolProps, long[] cycleIds,
                                   int snapshotId, boolean statsEnabled) {
        for (int i = 0; i < cids.length; i++) {
            createContainer(cids[i], volumeId, chosenServers.get(i), false, mirrorContainer,
                            shuffleVolume, replType, null, fsVolProps, cycleIds[i], snapshotId,
                            statsEnabled);
        }
        return 0;
    }

    /**
     * Queues the creation of new (stale, to be resynced) replicas of an existing container on the
     * given servers.
     */
    public int createStaleContainer(int cid, int volumeId, List<Common.Server> replicas,
                                    boolean nameContainer, boolean mirrorContainer,
                                    Common.ContainerReplType replType,
                                    Common.FSVolumeProperties fsVolProps, long cycleId,
                                    int snapshotId, boolean statsEnabled) {
        req.addContainerCreate(Fileserver.KvContainerCreateMsg.newBuilder()
            .setCid(cid)
            .setVolumeId(volumeId)
            .addAllServers(replicas)
            .setNameContainer(nameContainer)
            .setMirrorContainer(mirrorContainer)
            .setReplType(replType)
            .setFsVolProps(fsVolProps)
            .setCycleId(cycleId)
            .setSnapshotId(snapshotId)
            .setStatsEnabled(statsEnabled)
            .setStale(true)
            .build());
        return 0;
    }

    /**
     * Queues the removal of a snapshot's volume (its root container snapCid) on the master of the
     * read-write root container.
     */
    public int deleteSnapshotVolume(int rwCid, int rwVolumeId, int snapCid, int snapshotId,
                                    Common.Server rwMaster, String snapshotName) {
        req.addSnapshotVolumeDelete(Fileserver.KvSnapshotVolumeDeleteMsg.newBuilder()
            .setRwCid(rwCid)
            .setRwVolumeId(rwVolumeId)
            .setSnapCid(snapCid)
            .setSnapshotId(snapshotId)
            .setServer(rwMaster)
            .setSnapshotName(snapshotName)
            .build());
        return 0;
    }
}
