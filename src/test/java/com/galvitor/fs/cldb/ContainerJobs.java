/*
 * Drives the container RPCs in two ways: as a client through CldbCluster.call, and as a file
 * server through a binding made with the server key type and Rpc.sendRequest. The first test
 * creates a container in the root volume and polls its lookup until the file server reports itself
 * as VALID master. It then uses that master's server id and storage pool id in an epoch update
 * aimed at an unknown server. The second test sends register, heartbeat and unregister under
 * credentials whose uid differs from the shared creds, expecting status 1 each time.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static com.galvitor.fs.cldb.CldbCluster.lookup;
import static org.junit.Assert.assertEquals;

import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import org.junit.Test;

/** Container operations as clients and file servers call them: create, lookup (location), assign. */
public class ContainerJobs {
    /**
     * Creates a 64 MB container in the root volume and takes its id from the first container info
     * in the response.
     */
    @Test
    public void createsLooksUpAndAssignsContainers() throws Exception {
        int volumeId = lookup("mapr.cluster.root").getVolInfo().getVolumeId();
        CLDBProto.ContainerCreateResponse created = CLDBProto.ContainerCreateResponse.parseFrom(
            call(CLDBProto.CLDBProg.ContainerCreateProc, CLDBProto.ContainerCreateRequest.newBuilder()
                .setVolumeID(volumeId).setSizeMB(64).setCreds(creds).build()));
        assertEquals(0, created.getStatus());
        int cid = created.getContainerInfos(0).getContainerId();

        // the lookup callers name cids without a maximum: the new container is on the file server
        CLDBProto.ContainerLookupResponse found = CLDBProto.ContainerLookupResponse.parseFrom(
            call(CLDBProto.CLDBProg.ContainerLookupProc, CLDBProto.ContainerLookupRequest.newBuilder()
                .addContainerId(cid).setCreds(creds).build()));
        // The container must belong to the root volume, and its master's first address must carry
        // the file server's port 5660.
        assertEquals(0, found.getStatus());
        assertEquals(volumeId, found.getContainers(0).getVolumeId());
        assertEquals(5660, found.getContainers(0).getMServer().getIps(0).getPort());
        // the file server asks the new container's role, becomes its master and says so: VALID
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
                && found.getContainers(0).getMServer().getState() != Common.Server.ReplicaState.VALID; Thread.sleep(500)) {
            // Each retry repeats the same single-cid lookup. After 30 seconds the loop ends and
            // the assertion below reports the last state seen.
            found = CLDBProto.ContainerLookupResponse.parseFrom(call(CLDBProto.CLDBProg.ContainerLookupProc,
                CLDBProto.ContainerLookupRequest.newBuilder().addContainerId(cid).setCreds(creds).build()));
        }
        assertEquals(Common.Server.ReplicaState.VALID, found.getContainers(0).getMServer().getState());

        // a file server (server key) asks for containers to write a client's data to
        long server = RpcNative.createBindingFor(0x7f000001, 7222, "my.cluster.com",
            Security.ServerKeyType.ServerKey.getNumber());
        // Because the binding uses the server key type, this request reaches the CLDB the way a
        // file server's would. The client address names port 5660.
        CLDBProto.ContainerAssignResponse assigned = CLDBProto.ContainerAssignResponse.parseFrom(
            Rpc.sendRequest(server, Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProto.CLDBProg.ContainerAssignProc.getNumber(), CLDBProto.ContainerAssignRequest.newBuilder()
                    .setVolumeID(volumeId).setCreds(creds)
                    .setClient(Common.IPAddress.newBuilder().setHost(0x7f000001).setPort(5660)).build()));
        // The assigned container must belong to the requested volume.
        assertEquals(0, assigned.getStatus());
        assertEquals(volumeId, assigned.getContainers(0).getVolumeId());

        // the master asks to update the epoch towards a server the CLDB does not know: refused, the CLDB stays up
        Common.Server master = found.getContainers(0).getMServer();
        // The server id and storage pool id come from the master found above. The target server id
        // 12345 is one the CLDB has no record of, so the request must be refused with 22.
        CLDBProto.FileServerUpdateEpochResponse epoch = CLDBProto.FileServerUpdateEpochResponse.parseFrom(
            Rpc.sendRequest(server, Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProto.CLDBProg.FileServerUpdateEpochProc.getNumber(), CLDBProto.FileServerUpdateEpochRequest.newBuilder()
                    .setCreds(creds).setServerId(master.getServerId()).setToNodeServerId(12345).setContainer(
                        Common.ContainerIdentity.newBuilder().setCid(cid).setSpId(master.getSpInfo().getSpId())).build()));
        assertEquals(22, epoch.getStatus());
        // A root-volume lookup right afterwards shows the CLDB still answers.
        assertEquals(0, lookup("mapr.cluster.root").getStatus());
    }

    @Test
    public void refusesAFileServerCallingAsAnotherUser() throws Exception {
        // Uses the same server-key binding, with a uid and gid equal to the shared uid plus 4321,
        // and a file server id and port 5661 that the running file server does not use.
        long server = RpcNative.createBindingFor(0x7f000001, 7222, "my.cluster.com", Security.ServerKeyType.ServerKey_VALUE);
        Security.CredentialsMsg other = Security.CredentialsMsg.newBuilder().setUid(creds.getUid() + 4321)
            .addGids(creds.getUid() + 4321).build();
        int prog = Common.MapRProgramId.CldbProgramId.getNumber();
        // Register, heartbeat and unregister must each be refused with status 1 under those
        // credentials.
        assertEquals(1, CLDBProto.FileServerRegisterResponse.parseFrom(Rpc.sendRequest(server, prog,
            CLDBProto.CLDBProg.FileServerRegisterProc.getNumber(), CLDBProto.FileServerRegisterRequest.newBuilder()
                .setFileServerId(0x5e5e0002L).setHostname("jobs-other").addServerAddresses(Common.IPAddress.newBuilder()
                    .setHost(0x7f000001).setPort(5661)).setCreds(other).build())).getStatus());
        assertEquals(1, CLDBProto.FileServerHeartbeatResponse.parseFrom(Rpc.sendRequest(server, prog,
            CLDBProto.CLDBProg.FileServerHeartbeatProc.getNumber(), CLDBProto.FileServerHeartbeatRequest.newBuilder()
                .setFileServerId(0x5e5e0002L).setCreds(other).build())).getStatus());
        assertEquals(1, CLDBProto.FileServerUnRegisterResponse.parseFrom(Rpc.sendRequest(server, prog,
            CLDBProto.CLDBProg.FileServerUnRegisterProc.getNumber(), CLDBProto.FileServerUnRegisterRequest.newBuilder()
                .setFileServerId(0x5e5e0002L).setCreds(other).build())).getStatus());
    }
}
