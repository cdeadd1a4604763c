/*
 * Runs removal of a snapshot's invalid containers as a Callable task. The thread is tagged as an
 * invalid-snapshot caller while the removal runs, and the tag is cleared in every case.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.CLDBServer.ThreadLocalTask;
import com.galvitor.fs.proto.Common.Server;

import java.util.List;
import java.util.concurrent.Callable;

class RemoveInvalidSnapshotExecutor implements Callable<Integer> {
    private int snapId;
    private List<Integer> snapCidList;
    private String spid;
    private Server server;

    RemoveInvalidSnapshotExecutor(CLDBServer cldbServer, int snapId, List<Integer> snapCidList, String spid, Server server) {
        this.snapId = snapId;
        this.snapCidList = snapCidList;
        this.spid = spid;
        this.server = server;
    }

    @Override
    public Integer call() {
        try {
            CLDBServer.setLocalhostCaller(ThreadLocalTask.InvalidSnapshot);
            SnapshotDB.getInstance().removeInvalidSnapContainers(snapId, snapCidList, spid, server);
        } finally {
            CLDBServerHolder.getInstance().removeLocalhostCaller();
        }
        // Returns 0 when the removal returns normally; an exception from the removal propagates to
        // whoever runs the task, after the tag is cleared.
        return 0;
    }
}
