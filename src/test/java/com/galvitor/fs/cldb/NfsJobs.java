/*
 * Registers a fake NFS server directly with the CLDB and checks that it was turned away. It then
 * checks, through admin RPCs sent with creds, that the server is not listed and that a virtual IP
 * range cannot be added. The registration goes over its own binding with raw Rpc.sendRequest,
 * while the listings and the add use call.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static org.junit.Assert.assertEquals;

import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import org.junit.Test;

/** NFS servers and virtual IPs: without a licence naming NFS an NFS server is sent away, and adding virtual IPs needs NFS HA. */
public class NfsJobs {
    @Test
    public void refusesAnUnlicensedNfsServerAndVirtualIps() throws Exception {
        // A separate binding to port 7222 with the server key type, so the registration travels as
        // a server request rather than through call.
        long server = RpcNative.createBindingFor(0x7f000001, 7222, "my.cluster.com", Security.ServerKeyType.ServerKey_VALUE);
        CLDBProto.FileServerRegisterResponse reg = CLDBProto.FileServerRegisterResponse.parseFrom(Rpc.sendRequest(server,
            Common.MapRProgramId.CldbProgramId_VALUE, CLDBProto.CLDBProg.FileServerRegisterProc_VALUE, CLDBProto.FileServerRegisterRequest.newBuilder()
                .setNfsServer(true).setFileServerId(0x5e5e0001L)
                .setHostname("jobs-nfs").setBuildVersion("0.0.0").setHeartBeatIntervalMilliSec(1000)
                .addServerAddresses(Common.IPAddress.newBuilder().setHost(0x7f000001).setPort(2049))
                .addDevices(Common.InterfaceInfo.newBuilder().setDevicename("eth0").setMacaddress("02:00:00:00:00:01")
                    .setIp(0x7f000001L)).build()));
        System.out.println("NFSREG " + reg);
        // no licence names NFS: the server is told to shut down and is not listed
        assertEquals(0, reg.getStatus());
        // The refusal comes as the first file server command, not as an error status, so the test
        // checks both.
        assertEquals(CLDBProto.FileServerCommand.FileServerWork.SHUTDOWN_NO_LICENSE, reg.getFileServerCmds(0).getWork());
        // Lists NFS nodes with a column mask holding only the bit at Id's enum value. An empty
        // list shows the refused server was not kept.
        CLDBProto.FileServerListResponse nodes = CLDBProto.FileServerListResponse.parseFrom(
            call(CLDBProto.CLDBProg.FileServerListProc, CLDBProto.FileServerListRequest.newBuilder().setCreds(creds)
                .setNfsnodes(true).setColumns(1L << CLDBProto.NodeInfo.Id_VALUE).build()));
        assertEquals(0, nodes.getStatus());
        assertEquals(0, nodes.getInfoCount());

        CLDBProto.ListVirtualIpResponse vips = CLDBProto.ListVirtualIpResponse.parseFrom(call(CLDBProto.CLDBProg.ListVirtualIpProc,
            CLDBProto.ListVirtualIpRequest.newBuilder().setCreds(creds).build()));
        System.out.println("VIPLIST " + vips);
        assertEquals(0, vips.getStatus());
        // Asks for a two-address range under a 24-bit netmask. Status and message are printed
        // before the 10010 assertion, so a different answer shows in the log.
        CLDBProto.AddVirtualIpResponse added = CLDBProto.AddVirtualIpResponse.parseFrom(call(CLDBProto.CLDBProg.AddVirtualIpProc,
            CLDBProto.AddVirtualIpRequest.newBuilder().setCreds(creds).setVIpConfig(CLDBProto.VirtualIPInfo.newBuilder()
                .setVIpStart(0x7f000a01L).setVIpEnd(0x7f000a02L).setNetmask(0xffffff00L)).build()));
        System.out.println("VIPADD " + added.getStatus() + " " + added.getErrMsg());
        assertEquals(10010, added.getStatus());
    }
}
