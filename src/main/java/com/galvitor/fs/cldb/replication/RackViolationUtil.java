/*
 * Decides whether a container's copies meet rack reliability for its volume. isRackViolated counts
 * the distinct racks holding copies, skipping the first server of a local volume. It reports
 * compliance when that count reaches either the number of racks in the volume's rack topology or
 * the expected copy count, which is one less than desired replication for local volumes. All
 * inputs are read from the singleton Topology and ActiveVolumeMap at call time, and a debug line
 * describes each check.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.TopoGraph;
import com.galvitor.fs.cldb.topology.Topology;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RackViolationUtil {
    private static Logger LOG = LogManager.getLogger(RackViolationUtil.class);


    //local volume -> 1 copy + desiredRepl
    //non-local volume -> 0 copy  + desiredRepl

    //lets consider rack is violated by default, Also consider cnt = localvolume-1
    //logic is
    // 1. if numberOfRacksContainingCopies >= numberOfRacks ---> valid
    // 2. if numberOfRacksContainingCopies >= desiredRepl  ---> valid
    // 3. else rack is violated
    //
    public static boolean isRackViolated(CLDBProto.VolumeProperties volProps, CLDBProto.ContainerInfo cInfo) {
        Topology topology =  Topology.getInstance();
        ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());

        int desiredRepl = volumeMap.getNumReplForContainer(cInfo, volProps);
        // Example: a local volume with desired replication 3 needs copies on 2 distinct racks; a
        // non-local one needs 3.
        int expectedRepl = (!volProps.getLocalVolume()) ? desiredRepl : desiredRepl - 1;

        int rackCount = topology.getNumRacksInRackTopology(volProps);

        int copiesOnDifferentRack = getNumberOfCopiesOnDifferentRack(volProps, cInfo);


        boolean isRackViolated = true;

        // Example: with 2 racks in the topology, copies on 2 racks comply even when 3 are desired.
        // With 4 racks and desired 3, copies on 3 racks comply through the second test.
        if (copiesOnDifferentRack >= rackCount) {
            isRackViolated = false;
        } else if (copiesOnDifferentRack >= expectedRepl) {
            isRackViolated = false;
        }


        logRackViolatedMessage(cInfo, volInfo, rackCount, copiesOnDifferentRack, isRackViolated);
        return isRackViolated;
    }

    private static int getNumberOfCopiesOnDifferentRack(CLDBProto.VolumeProperties volProps, CLDBProto.ContainerInfo cInfo) {
        List<Long> serverList = new ArrayList<Long>();
        for(int idx = 0; idx < cInfo.getAServersCount(); idx++) {
            //getServer 0 is master for local volume, ignore servers at idx=0 for local volume
            if((volProps.getLocalVolume() && idx==0)) {
                continue;
            }
            serverList.add(cInfo.getAServersList().get(idx).getServerId());
        }

        Set<String> currentRackSet = new HashSet<String>();
        Iterator<Long> itr = serverList.iterator();
        while(itr.hasNext()) {
            FileServer fs = Topology.getInstance().getFileServerFromId(itr.next());
            // Server ids unknown to Topology are skipped, so their copies count toward no rack;
            // the set keeps each rack path once.
            if((fs != null) && (!currentRackSet.contains(fs.getPathToRack()))) {
                String rack = fs.getPathToRack();
                currentRackSet.add(rack);
            }
        }

        // Counts racks, not copies: three copies on two racks give 2.
        return currentRackSet.size();
    }


    private static void logRackViolatedMessage(CLDBProto.ContainerInfo cInfo, VolumeInfoInMemory volInfo, int numRacks,
                                        int copiesOnDifferentRack, boolean rackReliabilityViolated)
    {
        // Returning early when debug is off skips the volume, topology and node-count lookups
        // below.
        if (!LOG.isDebugEnabled()) return;
        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        String topo = volProps.getTopology().getTopologyRestricted();
        String localTopo = "None";
        // The local topology is printed only for local volumes that have one; all others show
        // "None".
        if (volProps.getLocalVolume() && volProps.hasLocalTopology())
        {
            localTopo = volProps.getLocalTopology().getTopologyRestricted();
        }

        int numNodes = TopoGraph.getInstance().getNumNodesInAllTopology(cInfo);

        StringBuilder sb = new StringBuilder("Rack Reliability check for")
                                             .append(" topo:").append(topo)
                                             .append(" localTopo:").append(localTopo)
                                             .append(" numRacks:").append(numRacks)
                                             .append(" copiesOnDifferentRack:").append(copiesOnDifferentRack)
                                             .append(" numNodes:").append(numNodes);
        LOG.debug(Containers.getInstance().printContainerInfoWithContext(cInfo, sb));
        if (rackReliabilityViolated)
        {
            LOG.debug("Rack Rebliability is violated for container {}", cInfo.getContainerId());
        }
    }
}
