/*
 * Handles containers flagged as missing a master by creating a copy on one active server picked at
 * random from crs.masterInfo.fsIds. The number of containers processed per pass is a configured
 * percentage of the active servers.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class MasterMissingQueue extends ReplicationQueue {
    MasterMissingQueue(ReplicationManager.ReplicationPriority priority) {
        super(priority);
    }

    @Override
    boolean belongsTo(ContainerReplState crs) {
        return crs.isMasterMissing;
    }

    @Override
    int getNumContainersToProcess(CLDBConfiguration conf) {
        double resyncsPerNode = conf.getMaxResyncsInNodesPercentage()/100.0;
        // Example: a percentage of 10 with 25 active servers gives Math.round(2.5) = 3 containers
        // per pass; 0 active servers gives 0.
        return (int) Math.round(resyncsPerNode * topology.getNumActiveServers());
    }

    @Override
    boolean processReplication(ContainerReplState crs,
                               CLDBProto.ContainerInfo cInfo,
                               VolumeInfoInMemory volInfo)
    {
        if (!cInfo.hasMServer()) {
            return false;
        }

        List<Long> fsids = new ArrayList<Long>(crs.masterInfo.fsIds);
        // Shuffling a copy of the ids makes the choice random among candidates. Unknown or
        // inactive servers are skipped, and the first active one gets the copy.
        Collections.shuffle(fsids);
        for(Long fsid : fsids) {

            FileServer fs = topology.getFileServerFromId(fsid);
            if (fs != null && fs.isActive()) {
                return replHandler.createCopyOnServer(cInfo, fsid, volInfo);
            }
        }
        return false;
    }
}
