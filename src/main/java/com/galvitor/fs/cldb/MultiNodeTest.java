/*
 * Starts a CLDB with replication 3 on port 7222, waits until three file servers are listed, then
 * creates one 64 MB container in volume 11 and checks that it was placed on three active servers.
 * The class is marked @Ignore and its method has no @Test annotation. Any startup failure or bad
 * reply fails through Assert, and the cluster is stopped once the create checks run.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.proto.CLDBProto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Ignore;

@Ignore
public class MultiNodeTest {

  public static final Logger LOG = LogManager.getLogger(MultiNodeTest.class);
  /**
   * Create the test case
   *
   * @param testName name of the test case
   */
  public MultiNodeTest(String testName) {
  }

  protected void setUp() {
  }

  protected void tearDown() {
  }

  /**
   * Test container create on cluster of 3 nodes
   */
  public void testMultiNodeContainerCreate() {
    ClusterForTest cluster = null;
    CLDBServer server = null;
    int desiredReplication = 3;
    try {
      cluster = new ClusterForTest(7222, desiredReplication);
      cluster.start();
      server = cluster.getCLDBServer();
      cluster.initClientRPC();

    } catch(Exception e) {
      System.out.println("CLDB start failed");
      Assert.assertTrue(false);
    }
    CLDBProto.FileServerListRequest fsList = CLDBProto.FileServerListRequest.newBuilder().build();
    int numFileServersToExpect = 3;
    byte[] data = null;
    CLDBProto.FileServerListResponse resp = null;
    // send few times until we find 3 servers
    do {
      data = cluster.sendClientRPC(CLDBProto.CLDBProg.FileServerListProc.getNumber(), fsList);
      Assert.assertTrue(data != null);
      try {
        resp = CLDBProto.FileServerListResponse.parseFrom(data);
      } catch(InvalidProtocolBufferException e) {
        Assert.assertTrue(false);
        continue;
      }
      Assert.assertTrue(resp.getStatus() == 0);
    } while (resp.getInfoCount() != numFileServersToExpect);

    CLDBProto.ContainerCreateRequest cReq = CLDBProto.ContainerCreateRequest.newBuilder()
            .setSizeMB(64)
            .setVolumeID(11)
            .build();
    data = cluster.sendClientRPC(CLDBProto.CLDBProg.ContainerCreateProc.getNumber(), cReq);
    Assert.assertTrue(data != null);
    CLDBProto.ContainerCreateResponse cResp;
    CLDBProto.ContainerInfo cInfo;
    try {
      cResp = CLDBProto.ContainerCreateResponse.parseFrom(data);
      Assert.assertTrue(cResp.getStatus() == 0);
      // Only the first container info in the response is checked.
      cInfo = cResp.getContainerInfos(0);
      Assert.assertTrue(cInfo != null);
      Assert.assertTrue(cInfo.getContainerId() != -1);
      // The active server count must equal the requested replication of 3.
      Assert.assertTrue(cInfo.getAServersCount() == desiredReplication);
    } catch(InvalidProtocolBufferException e) {
      Assert.assertTrue(false);
    } finally {
      // Reached whether or not the create checks above pass.
      cluster.stop();
    }
  }
}
