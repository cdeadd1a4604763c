package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterForTest {
  CLDB cldb = null;
  CLDBServer server = null;
  /**
   * Stays -1 until initClientRPC creates the binding; any send before that uses this value.
   */
  long binding = -1;
  public static final Logger LOG = LogManager.getLogger(ClusterForTest.class);

  int cldbPort;
  int repl;
  CLDBConfiguration conf;

  ClusterForTest() throws Exception {
    // nextInt(999) yields 0 to 998, so the default port falls between 7000 and 7998, with
    // replication 1.
    this(new Random().nextInt(999) + 7000, 1);
  }

  ClusterForTest(int port, int repl) throws Exception {

    this.cldbPort = port;
    this.repl = repl;
    // Configuration is built from an empty Properties set, so this constructor supplies no
    // overrides.
    this.conf = CLDBConfigurationHolder.getInstance(new Properties());
  }

  void start() throws Exception {
    this.cldb = new CLDB(cldbPort, repl);
    // The server handle is taken from the new CLDB and is what getCLDBServer returns.
    this.server = cldb.getCLDBServer();
  }

  void initClientRPC(){
    System.out.println("RPC Client Initialize");
    try {
      int ret = 0;
      if (ret < 0) {
        throw new IOException("Error in RPC init");
      }
    } catch(Exception e) {
      System.out.println("Exception in Rpc.initialize " + e);
    }
    // 2130706433 is 127.0.0.1
    binding = Rpc.createBindingFor(2130706433, cldbPort, "default",
            Security.ServerKeyType.ServerKey.getNumber());
    System.out.println("Getting binding " + binding + " for port " + cldbPort);
  }

  byte[] sendClientRPC(int procId, MessageLite message) {
    byte[] reply = null;
    try {
      // 2345 is the CLDB rpc program id
      System.out.println("Sending rpc on binding " + binding + " cldb rpc program id " + 2345 + " procId " + procId);
      // Any exception is printed and turned into a null reply, so callers must check for null.
      reply = Rpc.sendRequest(binding, 2345,
              procId, message);
    }catch(Exception e) {
      System.out.println("Exception while sending request " + e);
      reply = null;
    }
    return reply;
  }

  /**
   * Must match the program id used in sendClientRPC.
   */
  int getCLDBProgID() {
    return 2345;
  }

  void stop() {
    cldb = null;
    server = null;
  }

  long getBinding() {
    return this.binding;
  }

  CLDBServer getCLDBServer() {
    return server;
  }

  boolean addTestServer() {
    boolean success = false;
    List<String> ipAddress = com.galvitor.fs.cldb.util.Util.getHostIPAddresses();

    try {
      byte[] reply = null;
      CLDBProto.FileServerRegisterRequest req = null;
      CLDBProto.FileServerRegisterResponse resp = null;

      InetAddress address = InetAddress.getLocalHost();
      System.out.println("IP is " + address.toString());

      // Registers file server 11 at the first host address, port 5660; an empty address list
      // throws here and the generic catch returns false.
      req = createNewServer(11, "/dc/switch1/rack1/5660",
              com.galvitor.fs.cldb.util.Util.ipToInt(ipAddress.get(0)), 5660);

      System.out.println("IP is " + address.toString());
      reply = sendClientRPC(CLDBProto.CLDBProg.FileServerRegisterProc.getNumber(), req);
      if (reply == null) {
        System.out.println("We have got null..");
      }
      resp = CLDBProto.FileServerRegisterResponse.parseFrom(reply);
      // A nonzero status returns false straight away.
      if (resp.getStatus() != 0) {
        return false;
      }
      success = true;
    } catch (InvalidProtocolBufferException e) {
      System.out.println("Invalid protocol buffer in reply" + e);
      success = false;
    } catch(Exception e) {
      System.out.println(e.getLocalizedMessage());
    }
    return success;
  }

  boolean removeTestServer() {
    boolean success = false;
    try {
      byte[] reply = null;
      CLDBProto.FileServerUnRegisterRequest req = null;
      CLDBProto.FileServerUnRegisterResponse resp = null;

      InetAddress address = InetAddress.getLocalHost();
      System.out.println("IP is " + address.toString());

      // Uses the same server id and network location as addTestServer, so it reverses that
      // registration.
      req = CLDBProto.FileServerUnRegisterRequest.newBuilder()
              .setFileServerId(11)
              .setNetworkLocation("/dc/switch1/rack1/5660")
              .build();
      System.out.println("IP is " + address.toString());
      reply = sendClientRPC(CLDBProto.CLDBProg.FileServerUnRegisterProc.getNumber(), req);
      if (reply == null) {
        System.out.println("We have got null..");
      }
      resp = CLDBProto.FileServerUnRegisterResponse.parseFrom(reply);
      if (resp.getStatus() != 0) {
        return false;
      }
      success = true;
    } catch (InvalidProtocolBufferException e) {
      System.out.println("Invalid protocol buffer in reply" + e);
      success = false;
    } catch(Exception e) {
      System.out.println(e.getLocalizedMessage());
    }
    return success;
  }

  CLDBProto.FileServerRegisterRequest createNewServer(long fileServerId, String networkLocation
          , int host, int port ) {
    CLDBProto.FileServerRegisterRequest req = null;
    Common.IPAddress.Builder ip = Common.IPAddress.newBuilder()
            .setHost(host)
            .setPort(port);
    req = CLDBProto.FileServerRegisterRequest.newBuilder()
            .setFileServerId(fileServerId)
            .setNetworkLocation(networkLocation)
            .addServerAddresses(ip)
            .setRole(3)
            .build();
    return req;
  }

  /**
   * Returns the first host address with port 5660, the same address addTestServer registers.
   */
  public Common.IPAddress getKvStoreIPAddress(){
    final List<String> ipAddress = com.galvitor.fs.cldb.util.Util.getHostIPAddresses();
    return Common.IPAddress.newBuilder()
            .setHost(com.galvitor.fs.cldb.util.Util.ipToInt(ipAddress.get(0)))
            .setPort(5660)
            .build();
  }
}
