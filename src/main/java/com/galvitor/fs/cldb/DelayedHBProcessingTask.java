/*
 * Runnable that, for each storage pool info in the given list, looks up the matching pool in the
 * shared topology and refreshes both the load tracker's entry for it and its label statistics;
 * fsId is stored but only read back through the getter.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.List;

public class DelayedHBProcessingTask implements Runnable {

    private final Topology topology;
    private final Long fsId;
    private final List<Common.StoragePoolInfo> spList;

    public DelayedHBProcessingTask(Long fsId, List<Common.StoragePoolInfo> spList) {
        this.fsId = fsId;
        this.spList = spList;
        this.topology = Topology.getInstance();
    }

    @Override
    public void run() {
        for (Common.StoragePoolInfo spinfo : spList) {
            StoragePool sp =
                    topology.getStoragePool(spinfo.getSpId());
            // An id with no pool in the topology yields null, and that entry is skipped without
            // any update.
            if (sp != null) {
                topology.getLoadTracker().updateStoragePool(sp);
                sp.updateLabelStats();
            }
        }
    }

    public Long getFsId() {
        return fsId;
    }

}
