/*
 * Declares, with no state or body, the package-private operations a container update helper must
 * provide: accepting, deleting and cleaning up containers identified by an int id and server or
 * type strings, and updating a MutableContainerInfo so that a protobuf ContainerInfo is returned.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;

import java.util.List;

/**
 * Every method is abstract, so all behaviour and any call order come from implementations.
 */
interface ContainerUpdateHelper {
    void acceptUnknownContainer(int cid, String serverName);

    ContainerInfo updateStaticContainerInfo(MutableContainerInfo containerInfo);

    ContainerInfo containerUpdateAndQueueWorkUnits(MutableContainerInfo containerInfo);

    void deleteContainer(int cid, String type, boolean removeFromReplicaMap);

    /**
     * Extends the deleteContainer parameters with servertime, fsstarttime and spName values.
     */
    void deleteUnknownContainer(int cid, int servertime, String type, long fsstarttime, boolean removeFromReplicaMap, String spName);

    void deleteUnwantedReplica(MutableContainerInfo containerInfo, String serverName);

    /**
     * Same inputs as the verified variant below, but no ContainerDeleteVerifier is passed.
     */
    ContainerInfo deleteCopiesAndContainerUpdateAndQueueWorkUnitsWithoutVerification(MutableContainerInfo containerInfo, List<MutableServer> serverList);

    /**
     * Takes a ContainerDeleteVerifier in addition to the container and server list.
     */
    ContainerInfo deleteCopiesAndContainerUpdateAndQueueWorkUnitsAfterVerification(MutableContainerInfo containerInfo, List<MutableServer> serverList, ContainerDeleteVerifier containerDeleteVerifier);

    void cleanupUnknownContainerOnSPs(List<String> spNames);
}
