/*
 * Starts CLDBProxy in a separate JVM whose temporary home holds a host id, a host name, a cluster
 * file naming the cluster on a free local port, and a conf file setting cldb.port to that port.
 * Once the port accepts connections, the test opens an RPC binding to it. It then sends a
 * file-server registration, a container lookup and two volume lookups, and checks that the answers
 * follow from the registration. The process and the binding live in static fields shared by the
 * class.
 */
package com.galvitor.fs.cldb.proxy;

import static org.junit.Assert.assertEquals;

import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common;
import com.google.protobuf.MessageLite;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * proxy.CLDBProxy started from its main with a conf file (cldb.port): the local file server
 * registers with it, then it answers lookups of the CLDB volume and container 1 from that
 * registration.
 */
public class CLDBProxyTest {
  static final String CLUSTER = "my.cluster.com";
  /**
   * Written in hex to the hostid file and sent again as the file server id in the registration.
   */
  static final long SERVER_ID = 0x5a1f3c7e9b2d4608L;
  static Process proxy;
  static long binding;

  @BeforeClass
  public static void startProxy() throws Exception {
    int port;
    // Binding port 0 lets the system pick a free port, and the socket closes at once so the proxy
    // can bind that port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    File home = Files.createTempDirectory("cldb-proxy").toFile();
    new File(home, "conf").mkdir();
    Files.write(new File(home, "hostid").toPath(), Long.toHexString(SERVER_ID).getBytes());
    Files.write(new File(home, "hostname").toPath(), "localhost".getBytes());
    Files.write(new File(home, "conf/mapr-clusters.conf").toPath(),
        (CLUSTER + " secure=false 127.0.0.1:" + port + "\n").getBytes());
    File conf = new File(home, "conf/cldb.conf");
    Files.write(conf.toPath(), ("cldb.port=" + port + "\n").getBytes());
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Dmapr.home.dir=" + home, "-cp", System.getProperty("java.class.path"),
        CLDBProxy.class.getName(), conf.getPath())
        .redirectErrorStream(true).redirectOutput(new File(home, "proxy.log"));
    // Both MAPR_HOME and the mapr.home.dir property point the proxy at the temporary home.
    pb.environment().put("MAPR_HOME", home.getPath());
    proxy = pb.start();
    // Tries to connect every 200 ms for up to 60 seconds, and fails early if the proxy process has
    // exited, naming the log that holds its output.
    for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (java.io.IOException e) {
        if (System.currentTimeMillis() > end || !proxy.isAlive()) {
          throw new AssertionError("proxy did not listen on " + port + ", see " + home + "/proxy.log");
        }
      }
    }
    Rpc.initialize(0, 2, CLUSTER);
    binding = Rpc.createBindingFor(0x7f000001, port, CLUSTER, 0);
  }

  @AfterClass
  public static void stopProxy() {
    proxy.destroyForcibly();
  }

  /**
   * Sends one request under the CLDB program id with the procedure's number and returns the raw
   * reply bytes for the caller to parse.
   */
  static byte[] call(CLDBProg proc, MessageLite req) throws Exception {
    return Rpc.sendRequest(binding, Common.MapRProgramId.CldbProgramId.getNumber(), proc.getNumber(), req);
  }

  @Test
  public void servesTheCldbVolumeFromTheRegisteredFileServer() throws Exception {
    Common.IPAddress ip = Common.IPAddress.newBuilder().setHost(0x7f000001).setPort(5699).buildPartial();
    CLDBProto.FileServerRegisterResponse reg = CLDBProto.FileServerRegisterResponse.parseFrom(call(
        CLDBProg.FileServerRegisterProc, CLDBProto.FileServerRegisterRequest.newBuilder().setFileServerId(SERVER_ID)
            .addServerAddresses(ip).addSpList(Common.StoragePoolInfo.newBuilder().setSpId("SP1").buildPartial())
            .buildPartial()));
    // The lookups follow the registration in the same test because their answers are expected to
    // come from it.
    assertEquals(0, reg.getStatus());
    assertEquals("SP1", reg.getAcceptedStoragePools(0));

    CLDBProto.ContainerLookupResponse cl = CLDBProto.ContainerLookupResponse.parseFrom(call(
        CLDBProg.ContainerLookupProc, CLDBProto.ContainerLookupRequest.newBuilder().addContainerId(1).buildPartial()));
    assertEquals(0, cl.getStatus());
    // Container 1 is reported on the registered server, recognised by port 5699 from its address.
    assertEquals(5699, cl.getContainers(0).getMServer().getIps(0).getPort());

    CLDBProto.VolumeLookupResponse vl = CLDBProto.VolumeLookupResponse.parseFrom(call(CLDBProg.VolumeLookupProc,
        CLDBProto.VolumeLookupRequest.newBuilder().setVolumeName("mapr.cldb.internal").buildPartial()));
    assertEquals(0, vl.getStatus());
    assertEquals(CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_COMPLETE,
        vl.getVolInfo().getVolProperties().getMirrorInfo().getMirrorStatus());
    // Any volume other than the internal one gets status 3 instead of a lookup answer.
    assertEquals(3, CLDBProto.VolumeLookupResponse.parseFrom(call(CLDBProg.VolumeLookupProc,
        CLDBProto.VolumeLookupRequest.newBuilder().setVolumeName("users").buildPartial())).getStatus());
  }
}
