/*
 * Runs one real request and reply between two JVMs over the RPC layer. start() launches Server as
 * a child process and reads the port it prints. It then writes a one-line cluster configuration
 * that points test.cluster at that port and initialises the CLDB client utilities from it. The
 * tests send a container lookup, which the child answers with the id it was sent, and two calls
 * that must end in RpcRejectedException. stop() closes the child's stdin, which ends its read loop
 * and the process.
 */
package com.galvitor.fs;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.proto.Common;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Two JVMs on 127.0.0.1: the second one runs Server.main below, started with this JVM's java and
 * class path (ProcessBuilder); it exports the CLDB program through Rpc.initializeRpcServer and
 * Rpc.exportProgram, answers ContainerLookupProc and rejects every other procedure. It prints its
 * port and ends when its stdin closes.
 */
public class RpcTest {
  /**
   * Both JVMs compute this from the same enum, so the program the child exports and the program
   * every client call names agree.
   */
  private static final int CLDB_PROG = Common.MapRProgramId.CldbProgramId.getNumber();
  private static Process server;
  private static int port;

  public static class Server {
    public static void main(String[] args) throws Exception {
      // Runs for each incoming call. Exceptions are only printed to stderr, which the parent
      // inherits, so a failing handler shows up in the test output.
      RpcProgram cldb = (c, request) -> {
        try {
          if (c.procedureId != CLDBProto.CLDBProg.ContainerLookupProc.getNumber()) {
            Rpc.rejectCall(c);
            return;
          }
          CLDBProto.ContainerLookupRequest req = CLDBProto.ContainerLookupRequest.parseFrom(request);
          // The reply carries back the first requested container id, so 2049 sent by
          // requestAndReplyBetweenTwoJvms comes back as 2049.
          Rpc.sendReply(c, CLDBProto.ContainerLookupResponse.newBuilder().setStatus(0)
              .addContainers(CLDBProto.ContainerInfo.newBuilder().setContainerId(req.getContainerId(0))).build());
        } catch (Exception e) {
          e.printStackTrace();
        }
      };
      int p = Rpc.initializeRpcServer("TestCLDB", 0, 2, "test.cluster", new RpcExport[0], null, 0, 0, 0);
      Rpc.exportProgram(CLDB_PROG, cldb, 0);
      // The parent skips stdout lines until one starts with this exact prefix. The flush makes the
      // line reach it before the read loop below blocks.
      System.out.println("PORT " + p);
      System.out.flush();
      // read returns -1 only once the parent closes the pipe in stop(); until then this loop keeps
      // the server alive.
      while (System.in.read() >= 0) {
      }
      System.exit(0);   // the default pool's idle threads would keep the JVM for a minute
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    String java = System.getProperty("java.home") + "/bin/java";
    // The same java binary and class path let the child load Server and the RPC classes as this
    // JVM does. Inherited stderr puts the child's stack traces in the test log.
    server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Server.class.getName())
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
    String line;
    // If the child exits before printing its port, readLine returns null and startsWith throws,
    // which fails the class setup.
    while (!(line = out.readLine()).startsWith("PORT ")) {
    }
    port = Integer.parseInt(line.substring("PORT ".length()));
    File home = Files.createTempDirectory("rpctest").toFile();
    new File(home, "conf").mkdir();
    Files.write(new File(home, "conf/mapr-clusters.conf").toPath(),
        ("test.cluster secure=false 127.0.0.1:" + port + "\n").getBytes());
    // Set before initInstanceForCldb, which is where the conf directory made above is looked for.
    System.setProperty("mapr.home.dir", home.getPath());
    CLDBRpcCommonUtils.getInstance().initInstanceForCldb();   // reads the file written above
  }

  @AfterClass
  public static void stop() throws Exception {
    // Closing the child's stdin ends its read loop so it exits; waitFor returns once it has.
    server.getOutputStream().close();
    server.waitFor();
  }

  @Test(timeout = 60000)
  public void requestAndReplyBetweenTwoJvms() throws Exception {
    CLDBProto.ContainerLookupRequest req = CLDBProto.ContainerLookupRequest.newBuilder().addContainerId(2049).build();
    byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest("test.cluster", CLDB_PROG,
        CLDBProto.CLDBProg.ContainerLookupProc.getNumber(), req, CLDBProto.ContainerLookupResponse.class);
    CLDBProto.ContainerLookupResponse resp = CLDBProto.ContainerLookupResponse.parseFrom(data);
    assertEquals(0, resp.getStatus());
    assertEquals(2049, resp.getContainers(0).getContainerId());
  }

  @Test(timeout = 60000)
  public void rejectedCallsReachTheCaller() throws Exception {
    CLDBProto.ContainerLookupRequest req = CLDBProto.ContainerLookupRequest.newBuilder().addContainerId(1).build();
    // VolumeLookupProc is under the same program number, but the handler rejects every procedure
    // other than ContainerLookupProc.
    try {   // rejected by the program
      CLDBRpcCommonUtils.getInstance().sendRequest("test.cluster", CLDB_PROG,
          CLDBProto.CLDBProg.VolumeLookupProc.getNumber(), req, CLDBProto.VolumeLookupResponse.class);
      fail("the server's rejection did not reach the caller");
    } catch (RpcNative.RpcRejectedException expected) {
    }
    try {   // rejected by the transport: nobody exported program 9999
      Rpc.sendRequest(Rpc.createBindingFor(0x7f000001, port, "test.cluster", -1), 9999, 1, req);
      fail("a call to an unexported program was answered");
    } catch (RpcNative.RpcRejectedException expected) {
    }
  }
}
