/*
 * Keeps one FsSnapcidQueues per file-server id in a concurrent map and creates it on the first add
 * for that id. Lookups of pending snapcids go to that file server's queue. Cancellation is sent to
 * every queue, because the caller does not know which file server holds the snapshot.
 */
package com.galvitor.fs.cldb;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SnapcidQueues {
    final Map<Long, FsSnapcidQueues> fsQueues = new ConcurrentHashMap<Long, FsSnapcidQueues>();

    public SnapcidQueues() {
    }

    int add(Long fsId, Integer snapshotId, Integer snapCid) {
        FsSnapcidQueues fsSnapcidsQ = fsQueues.get(fsId);
        if (fsSnapcidsQ == null) {
            FsSnapcidQueues newQ = new FsSnapcidQueues();
            // If two threads both saw null, putIfAbsent lets only one queue win. The loser gets
            // back the winner's queue and drops its own newQ, so each fsId keeps a single queue.
            fsSnapcidsQ = fsQueues.putIfAbsent(fsId, newQ);
            if (fsSnapcidsQ == null) {
                fsSnapcidsQ = newQ;
            }
        }
        fsSnapcidsQ.add(snapshotId, snapCid);
        return 0;
    }

    List<Integer> getPendingSnapcidsForSizeUpdate(long fsId, Integer numSnapcids) {
        FsSnapcidQueues fsSnapcidsQ = fsQueues.get(fsId);
        if (fsSnapcidsQ == null) {
            // Returns null, not an empty list, when nothing was ever added for this fsId, so
            // callers must check for null.
            return null;
        }

        return fsSnapcidsQ.getPendingSnapcidsForSizeUpdate(numSnapcids);
    }

    int cancelSizeUpdate(Integer snapshotId) {
        // Loop over all FS, the snapshot may be queued on any of them
        for (FsSnapcidQueues fsSnapcidsQ : fsQueues.values()) {
            fsSnapcidsQ.cancelSizeUpdate(snapshotId);
        }
        return 0;
    }
}
