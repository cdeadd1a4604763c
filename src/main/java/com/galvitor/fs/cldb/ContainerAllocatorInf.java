/*
 * Declares the CLDB's container allocation service: creating and assigning containers for
 * requests, creating containers with retries and in bulk on servers, picking servers for extra
 * copies and creating replicas. Callers reach the one shared implementation through getInstance,
 * and init hands that implementation the CLDB it works with.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.ContainerPlacementPolicy;
import com.galvitor.fs.cldb.topology.ContainerPlacementStatus;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import java.util.Arrays;
import java.util.List;

public interface ContainerAllocatorInf {
    /**
     * Fields in an interface are implicitly public, static and final, so this is bound once, when
     * the interface is initialized, to ContainerAllocator's instance, and getInstance always
     * returns that same object.
     */
    static ContainerAllocatorInf currentAllocator = ContainerAllocator.getInstance();

    public static ContainerAllocatorInf getInstance() {
        return currentAllocator;
    }

    void init(CLDB cldb);

    ContainerPlacementPolicy getContainerAllocator();

    CLDBProto.ContainerCreateResponse createNewContainers(CLDBProto.ContainerCreateRequest cCreateReq, Common.IPAddress clientIP) throws Exception;

    CLDBProto.ContainerAssignResponse containerAssign(CLDBProto.ContainerAssignRequest cAssignReq) throws Exception;

    List<CLDBProto.ContainerInfo> containersCreateWithRetry(CLDBProto.ContainerCreateRequest createReqParams, CLDBProto.VolumeProperties rpcContext, Common.IPAddress clientIP, int repRetryCount, int numRequired, Common.GuidMsg sCreatorGuid, Common.FSVolumeProperties mutableProps, Security.CredentialsMsg sCredentials, Status status) throws Exception;

    List<Fileserver.ContainerErrorInfo> bulkContainerCreateOnServers(long[] containerIds, int[] copys, int primID,
                                                                     List<List<Common.Server>> allReplicaList,
                                                                     Common.FSVolumeProperties mutableProps,
                                                                     CLDBProto.VolumeProperties stripeMatchProps,
                                                                     Security.CredentialsMsg sCredentials,
                                                                     List<CLDBProto.ContainerInfo> containers,
                                                                     CLDBProto.ContainerType cType);

    CLDBProto.ContainerAssignForTabletResponse assignContainerForTablet(CLDBProto.ContainerAssignForTabletRequest cAssignReq) throws Exception;

    Common.Server[] createExtraCopy(int numExtraReplicas, int replBase, CLDBProto.VolumeProperties vport, String replMbSpid,
                                    boolean recommissionRequired, boolean isDependent, Common.FSVolumeProperties volprops,
                                    ContainerPlacementStatus containerPlacementStatus, boolean fromClosure, boolean isResync);

    CLDBProto.ContainerInfo createReplicas(CLDBProto.ContainerInfo cInfo, List<Common.Server> replicaList, Common.FSVolumeProperties containerProps, CLDBProto.VolumeProperties volProp);

    /**
     * Convenience form for one server: Arrays.asList wraps it in a fixed-size one-element list and
     * the call goes to the list overload, so implementations only need to handle lists.
     */
    default CLDBProto.ContainerInfo createReplicas(CLDBProto.ContainerInfo cInfo, Common.Server server, Common.FSVolumeProperties containerProps, CLDBProto.VolumeProperties volProp) {
        return createReplicas(cInfo, Arrays.asList(server), containerProps, volProp);
    }
}
