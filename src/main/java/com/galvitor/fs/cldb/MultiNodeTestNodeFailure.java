/*
 * Checks how the CLDB handles a replica failure on a three-node cluster; the class is marked
 * @Ignore and the method carries no @Test annotation. Startup, the wait for three file servers and
 * the 64 MB container create follow the same steps as the single create test. The test then
 * reports the container's second active server as failed and expects status zero, waitForNext set,
 * and the third active server returned as the one to connect to. The container info from the
 * create step is carried into the failure request, so that step must succeed first.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.proto.CLDBProto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Ignore;

@Ignore
public class MultiNodeTestNodeFailure {

  public static final Logger LOG = LogManager.getLogger(MultiNodeTestNodeFailure.class);
  /**
   * Create the test case
   *
   * @param testName name of the test case
   */
  public MultiNodeTestNodeFailure(String testName) {
  }

  protected void setUp() {
  }

  protected void tearDown() {
  }

  /**
   * Test single node failure on cluster of 3 nodes
   */
  public void testMultiNodeFailure() {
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
      // Repeats with no limit until exactly three servers are listed; a null reply or nonzero
      // status fails the test.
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



    CLDBProto.ContainerCreateResponse cResp;
    // Starts null and is filled from the create reply; the failure request below reads its id and
    // servers.
    CLDBProto.ContainerInfo initialCInfo = null;
    CLDBProto.ContainerCreateRequest cReq = CLDBProto.ContainerCreateRequest.newBuilder()
            .setSizeMB(64)
            .setVolumeID(11)
            .build();
    data = cluster.sendClientRPC(CLDBProto.CLDBProg.ContainerCreateProc.getNumber(), cReq);
    Assert.assertTrue(data != null);
    try {
      cResp = CLDBProto.ContainerCreateResponse.parseFrom(data);
      Assert.assertTrue(cResp.getStatus() == 0);
      initialCInfo = cResp.getContainerInfos(0);
      Assert.assertTrue(initialCInfo != null);
      Assert.assertTrue(initialCInfo.getContainerId() != -1);
      Assert.assertTrue(initialCInfo.getAServersCount() == desiredReplication);
    } catch(InvalidProtocolBufferException e) {
      Assert.assertTrue(false);
    }
    CLDBProto.FileServerContainerOnFileServerFailResponse containerFailResp;
    CLDBProto.ContainerInfo secondCInfo = null;
    // Index 1 is the second active server; the create step asserted three servers, so indexes 1
    // and 2 exist.
    CLDBProto.FileServerContainerOnFileServerFailRequest req =
            CLDBProto.FileServerContainerOnFileServerFailRequest.newBuilder()
            .setContainerId(initialCInfo.getContainerId())
            .setFailedServerId(initialCInfo.getAServers(1).getServerId())
            .build();
    data = cluster.sendClientRPC(CLDBProto.CLDBProg.FileServerContainerOnFileServerFailProc.getNumber(), req);
    Assert.assertTrue(data != null);
    try {
      containerFailResp = CLDBProto.FileServerContainerOnFileServerFailResponse.parseFrom(data);
      Assert.assertTrue(containerFailResp.getStatus() == 0);
      // The reply must ask the caller to wait for a further step.
      Assert.assertTrue(containerFailResp.getWaitForNext() == true);
      LOG.debug("InitialContainerInfo was "
              + com.galvitor.fs.cldb.util.Util.printContainerInfoWithServerId(initialCInfo));
      LOG.debug("ConnectingFileServer is "
              + com.galvitor.fs.cldb.util.Util.printIPAddresses(containerFailResp.getConnectingServer()));
      LOG.debug("Last Server was "
              + com.galvitor.fs.cldb.util.Util.printIPAddresses(containerFailResp.getConnectingServer()));

      // The connecting server must be the third active server, index 2, of the original container.
      Assert.assertTrue(com.galvitor.fs.cldb.util.Util.compareServers(containerFailResp.getConnectingServer(),
              initialCInfo.getAServers(2)) == true);
    } catch(InvalidProtocolBufferException e) {
      Assert.assertTrue(false);
    } finally {
      // This finally covers only the last try, so stop runs once the failure report has been sent
      // and its reply parsed or rejected.
      cluster.stop();
    }
  }
}
