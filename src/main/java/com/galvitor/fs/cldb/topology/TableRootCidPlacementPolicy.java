package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.List;

/**
 * This class encapsulates the policy of how containers are to be allocated
 * based on the nodes in the cluster. Please note that this class is not
 * synchronized. It requires all the callers to make sure that all of the
 * synchronization is done prior to making a call to the methods of this
 * class.
 */
public class TableRootCidPlacementPolicy extends DefaultContainerPlacementPolicy {

    /**
     * Shared by all callers; the class keeps no per-call state apart from the CLDB server handle.
     */
    private final CLDBServer cldbServer = CLDBServerHolder.getInstance(); 
    private static TableRootCidPlacementPolicy s_instance = new TableRootCidPlacementPolicy();
    
    public static TableRootCidPlacementPolicy getInstance() {
        return s_instance;
    }
 
    @Override
    public void selectFileServers(CLDBProto.VolumeProperties volProps, String volumeTopology, 
            boolean honorTopology, boolean honorLabel, int numReplicas, 
            List<Common.Server> newLocations,List<Common.Server> chosenServers,
            List<Common.Server> excludeServers, ContainerPlacementStatus status, 
            boolean checkDare, CLDBProto.ContainerType cntrType) {
        //check if CLDB servers satisfy volme label
        //If label satistifes use that
        //If label dont satisfy use default behavior
        List<Long> cldbServers = cldbServer.getCLDBNodes(true);
        int volumeLabel = StorageLabelManager.getInstance().getLabelId(volProps, cntrType);
        // First pass takes only CLDB nodes whose file server carries the volume's storage label.
        int numAllocated = selectFileServers(numReplicas, volumeLabel, true, cldbServers,
                chosenServers, excludeServers, newLocations);
        // The second pass drops the label requirement, and runs only when label-based storage is
        // enabled. With it disabled, a shortfall goes straight to the default policy.
        if(numAllocated < numReplicas && conf.isLabelBasedStorageEnabled())
            numAllocated += selectFileServers(numReplicas - numAllocated, volumeLabel, false,
                    cldbServers, chosenServers, excludeServers, newLocations);
        if(numAllocated < numReplicas) {
            // The default policy is always called with checkDare false here, whatever the caller
            // passed. It fills newLocations up to numReplicas entries, so it adds only the replicas
            // the CLDB passes left unfilled.
            checkDare = false;
            super.selectFileServers(volProps, volumeTopology, honorTopology, honorLabel,
                    numReplicas, newLocations, chosenServers, excludeServers, status,
                    checkDare, cntrType);
        }
    }
    
    private int selectFileServers(int numReplicas, int volumeLabel, boolean honorLabel,
            List<Long> cldbServers, List<Common.Server> chosenServers,
            List<Common.Server> excludeServers, List<Common.Server> newLocations) {
        int numAllocated = 0;
        // Stops once this call has added numReplicas servers, whatever newLocations already held.
        for(int i = 0; i < cldbServers.size() && numAllocated < numReplicas; ++i) {
            Long cldbFsId = cldbServers.get(i);
            // A CLDB node is skipped if it is already chosen, excluded or picked in this round, so
            // no server is placed twice.
            if(!isListed(chosenServers, cldbFsId) && !isListed(excludeServers, cldbFsId)
                    && !isListed(newLocations, cldbFsId)) {
                // Takes the first eligible instance on that node, so at most one location is added
                // per CLDB node.
                FileServer fs = findEligibleServer(topology.getInstances(cldbFsId), volumeLabel, honorLabel);
                if(fs != null) {
                    ++numAllocated;
                    newLocations.add(fs.getServer());
                }
            }
        }
        return numAllocated;
    }

    
    /**
     * Returns the first instance that is active and has storage capacity, and that also has the
     * label when honorLabel is set. A null or empty id array gives null.
     */
    private FileServer findEligibleServer(Long[] fsids, int volumeLabel, boolean honorLabel) {
        if(fsids == null || fsids.length == 0)
            return null;
        FileServer fs = null;
        for(int i = 0; i < fsids.length; ++i) {
            fs = topology.getFileServerFromId(fsids[i]);
            if(fs != null && fs.isActive() && fs.hasStorageCapacity() &&
                    (!honorLabel || fs.hasLabel(volumeLabel)))
                return fs;
        }
        return null;
    }
    
    /**
     * A server is matched by its PliId when set, else by its server id. A null list or id never
     * matches.
     */
    private boolean isListed(List<Common.Server> excludeList, Long cldbFsId) {
        if(excludeList == null || cldbFsId == null)
            return false;
        for(Common.Server s : excludeList) {
            long fsid = s.hasPliId() ? s.getPliId() : s.getServerId();
            if(fsid == cldbFsId.longValue())
                return true;
        }
       return false;
    }
}
