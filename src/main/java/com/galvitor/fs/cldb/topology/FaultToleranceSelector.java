package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.proto.Common;

import java.util.HashMap;
import java.util.List;

/**
 * Rules for choosing file servers for a container's replicas. selectLocations fills the caller's
 * locations list and returns how many servers it chose, which can be fewer than numReps. The
 * canSelect overloads test one candidate against servers already chosen.
 */
public interface FaultToleranceSelector {

    // ***********************/
    // selectLocation methods
    // ***********************/

    /**
     * For a new container creation, select the maximum of the number of locations
     * that can be retrieved. Returns the total number of locations
     * that can be satisfied following the selection policy.
     *
     * @param availableSpaceMB : Minimum available space to consider a disk for
     *                         container placement.
     * @param numReps          : Number of locations that should be retrieved
     * @param servers          : List of mfs servers that can be used
     * @param locations        : List that receives the selected locations
     * @return : Number of locations that were selected following the policy.
     */
    int selectLocations(int availableSpaceMB,
                        int numReps,
                        List<FileServer> servers,
                        List<FileServer> locations,
                        boolean isRecovery)
            throws UnsupportedOperationException;

    /**
     * Used in re-replication to check if the fs can be selected
     * for creating a replica for container.
     */
    boolean canSelect(FileServer fs,
                      List<FileServer> nodes,
                      boolean isRecovery);

    /**
     * @param nodePath          : Topology path of the candidate server
     * @param nodes             : List of mfs servers that have been selected
     */
    boolean canSelect(FileServer fs,
                      String nodePath,
                      List<Common.Server> nodes,
                      boolean isRecovery,
                      int minRacks, HashMap<String, List<Integer>> racksMap);
}
