package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.balancers.BalancerContext;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.List;

/**
 * Uses the given parameters to figure out locations for
 * inserting a new container or a re-replicating/failover on
 * existing container.
 *
 */
public interface ContainerPlacementPolicy {

    /**
     * Selects the servers where container replicas should
     * be created.
     * @param volume : Used to get all attributes associated with this container
     * @param topologyPath : Path in the Topology tree under which placement
     *                     decisions will be made.
     * @param excludeFullServers : true if full servers should be
     * excluded from candidate list.
     * @param excludeSuspectServers : true if servers that have missed heartbeats
     * should be excluded from candidate list.
     * @param numReps : number of locations returned by this API
     * @param returnNodes : list that will be populated by this API. Cannot
     *                     be null.
     * @param excludeNodes : list of servers that should not be considered
     *                     while getting the candidate servers. Can be null in
     *                     case no servers are to be excluded.
     * @param errors : used to fill in the error conditions while returning
     *               the containers.
     */
    void selectFileServers(CLDBProto.VolumeProperties volume,
                           String topologyPath,
                           boolean excludeFullServers,
                           boolean excludeSuspectServers,
                           int numReps,
                           List<Common.Server> returnNodes,
                           List<Common.Server> excludeNodes,
                           List<Common.Server> existingNodes,
                           ContainerPlacementStatus errors,
                                 boolean isRecovery, CLDBProto.ContainerType containerType)
            throws UnsupportedOperationException;

    /**
     * Returns the server where we should failover/recover a new container replica.
     */
    Common.Server selectReplicaForRerepl(int containerSvId,
                                  int volumeId,
                                  CLDBProto.VolumeProperties volume,
                                  String topologyPath,
                                  boolean excludeFullServers,
                                  boolean excludeSuspectServers,
                                  DiskFullness lowerBound,
                                  DiskFullness upperBound,
                                  BalancerContext ctx,
                                  List<Common.Server> returnNodes,
                                  List<Common.Server> excludeNodes,
                                  ContainerPlacementStatus errors,
                                  boolean isRecovery,
                                  boolean isStreamingReplication,
                                  Common.Server masterSvId)
            throws UnsupportedOperationException;

    /**
     * Returns one server under topologyPath for a container of type cType. The flags, returnNodes,
     * excludeNodes and errors follow the rules documented for selectFileServers. Unlike
     * selectReplicaForRerepl, it takes no fullness bounds or balancer context. Every method of
     * this interface may throw UnsupportedOperationException, so callers must allow for policies
     * that do not support a given selection.
     */
    Common.Server selectMasterServer(CLDBProto.VolumeProperties volume,
                              String topologyPath,
				  CLDBProto.ContainerType cType,
                              boolean excludeFullServers,
                              boolean excludeSuspectServers,
                              List<Common.Server> returnNodes,
                              List<Common.Server> excludeNodes,
                              ContainerPlacementStatus errors, boolean isRecovery)
            throws UnsupportedOperationException;
}
