/*
 * Drives one mirror volume through its mirror states over client RPC and checks how the CLDB
 * answers at each step. The test starts a ClusterForTest, adds a test file server and makes the
 * CLDB read-write. It then creates a volume marked as a mirror and sends a series of STATE_UPDATE
 * volume updates: started, the same start again, resync, roll-forward and complete. After each
 * reply it asserts on the status code and on the mirror ids. All updates address the volume by the
 * one generated name and carry the same credentials, and a finally block removes the test server
 * and stops the cluster.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;
import com.sun.security.auth.module.UnixSystem;

import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Ignore;

/**
 * Simple testing for mirror volumes
 *
 * @see ClusterForTest
 */
@Ignore
public class TestMirrors
{
  /**
   * Receives the status codes of the create and update replies at debug level.
   */
  public static final Logger LOG = LogManager.getLogger (TestMirrors.class);
  /**
   * Assigned once in testMirror and then placed in every update request, because the volume name
   * is what ties each update to the volume that was created.
   */
  String mirrorVolumeName = null;

  /**
   * Construct a test case with the specified name.
   *
   * @param name name of the test case
   *
   */

  public TestMirrors (String name)
  {
  }

  /**
   * Setup the test case.
   */
  protected void setUp ()
  {
  }

  /**
   * Shutdown the test case.
   */
  protected void tearDown ()
  {
  }
  

  /**
   * Creates a mirror volume and walks it through the mirror states.
   *
   */

  public void testMirror ()
  {
    // Declared outside the try so the later steps and the finally block can use what the setup
    // block assigned.
    ClusterForTest cluster = null;
    CLDBServer server = null;

    // The order is fixed: the cluster must be started before its server is fetched, and
    // initClientRPC must run before any sendClientRPC call.
    try {
      cluster = new ClusterForTest ();
      cluster.start ();
      server = cluster.getCLDBServer ();
      cluster.initClientRPC ();
    } catch (Exception e) {
      // Any setup exception becomes a test failure through assertTrue(false) rather than
      // propagating.
      System.out.println ("Cluster start failed");
      Assert.assertTrue (false);
    }

    System.out.print ("Adding fileServer");

    /*
     * Setup virtual file servers
     */
    Assert.assertTrue (cluster.addTestServer ());

    // The try spans every step from here on, so the cleanup in finally runs whether a step
    // completes or an assertion fails.
    try {
    // The CLDB is switched to read-write before any volume RPC is sent, using the address that the
    // cluster reports for its KV store.
    server.becomeReadWrite (cluster.getKvStoreIPAddress ());

    // The Random has a constant seed, so its nextLong gives the same value on every run and only
    // the clock changes the name. The long sum wraps on overflow and may be negative, which
    // String.valueOf keeps as a leading minus sign; for example, a time of 1000 plus a fixed long
    // of -5 gives the name "995".
    mirrorVolumeName = String.valueOf (System.currentTimeMillis() + (new Random(Long.MAX_VALUE)).nextLong());

    // Mirror data used only at create time: the source cluster name, the source root container id
    // 2049 and the source volume id 11. Together with isMirrorVol(true) below, this makes the new
    // volume a mirror.
    CLDBProto.MirrorInfo mirrorInfo = CLDBProto.MirrorInfo.newBuilder ()
      .setSrcClusterName("src.cluster.name").setSrcRootContainerId (2049)
      .setSrcVolumeId (11).build();
    CLDBProto.VolumeProperties volProp = CLDBProto.VolumeProperties.newBuilder ()
      .setVolumeName (mirrorVolumeName).setIsMirrorVol (true)
      .setMirrorInfo(mirrorInfo).build();

    // Credentials come from the operating-system user running the test. The uid and each gid are
    // narrowed from long to int, so values above the int range would be truncated.
    UnixSystem us = new UnixSystem();
    int clusterOwnerUid = (int)us.getUid();
    long clusterOwnerGids[] = us.getGroups();
    Security.CredentialsMsg.Builder credsBuilder = Security.CredentialsMsg.newBuilder();
    credsBuilder.setUid (clusterOwnerUid);
    // Groups are added in the order getGroups returns them, and any repeated gid is added again.
    for (long gid: clusterOwnerGids) {
      credsBuilder.addGids((int)gid);
    }
    // This one message is reused for the create request and for every update request below.
    Security.CredentialsMsg cldbCreds = credsBuilder.build();


    CLDBProto.VolumeCreateRequest volCreate = CLDBProto.VolumeCreateRequest.newBuilder ()
      .setVolProperties (volProp).setCreds(cldbCreds)
      .build ();

    // The reply arrives as raw bytes and is parsed by the caller; a null reply fails the test at
    // the next assertion.
    byte [] data = cluster.sendClientRPC (CLDBProto.CLDBProg.VolumeCreateProc.getNumber (),
                                          volCreate);
    Assert.assertTrue (data != null);
    try {
      CLDBProto.VolumeCreateResponse resp;
      // parseFrom throws InvalidProtocolBufferException on malformed bytes, and the catch turns
      // that into a test failure.
      resp = CLDBProto.VolumeCreateResponse.parseFrom (data);
      LOG.debug ("Return code for volume create " + resp.getStatus ());
      Assert.assertTrue (resp.getStatus () == 0);
    } catch (InvalidProtocolBufferException e) {
      Assert.assertTrue (false);
    }

    // From here on, each update carries only the volume name and the mirror fields being changed.
    // This first update starts a live mirror from source snapshot 144.
    mirrorInfo = CLDBProto.MirrorInfo.newBuilder ()
      .setMirrorType (CLDBProto.MirrorType.MIRROR_TYPE_LIVE)
      .setMirrorStatus (CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_STARTED)
      .setSrcVolSnapshotId (144)
      .build();
    volProp = CLDBProto.VolumeProperties.newBuilder ().setVolumeName (mirrorVolumeName)
      .setMirrorInfo(mirrorInfo).build();

    CLDBProto.VolumeUpdateRequest req = CLDBProto.VolumeUpdateRequest.newBuilder().
      setMirrorOp (CLDBProto.VolumeUpdateRequest.MirrorOp.STATE_UPDATE)
      .setVolProperties (volProp).setCreds(cldbCreds).build();

    data = cluster.sendClientRPC (CLDBProto.CLDBProg.VolumeUpdateProc.getNumber (),
                                          req);
    Assert.assertTrue (data != null);
    try {
      CLDBProto.VolumeUpdateResponse resp;
      resp = CLDBProto.VolumeUpdateResponse.parseFrom (data);
      LOG.debug ("Return code for volume update " + resp.getStatus ());
      Assert.assertTrue (resp.getStatus () == 0);
      // After the start, the reply must report STATE_MIRROR_STARTED with a next mirror id of 1.
      Assert.assertTrue (resp.getUpdateVolProperties().
                         getMirrorInfo().getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_STARTED);
      Assert.assertTrue (resp.getUpdateVolProperties().
                         getMirrorInfo().getNextMirrorId() == 1);
    } catch (InvalidProtocolBufferException e) {
      Assert.assertTrue (false);
    }

    // Repeating the same start update is expected to fail
    data = cluster.sendClientRPC (CLDBProto.CLDBProg.VolumeUpdateProc.getNumber (),
                                          req);
    Assert.assertTrue (data != null);
    try {
      CLDBProto.VolumeUpdateResponse resp;
      resp = CLDBProto.VolumeUpdateResponse.parseFrom (data);
      LOG.debug ("Return code for volume update " + resp.getStatus ());
      // Only the nonzero status is checked; the mirror info in this rejected reply is not
      // examined.
      Assert.assertTrue (resp.getStatus () != 0);
    } catch (InvalidProtocolBufferException e) {
      Assert.assertTrue (false);
    }

    // Moves the mirror to resync and supplies the source snapshot (100, "Test") and the
    // destination snapshot (200, "Test2").
    mirrorInfo = CLDBProto.MirrorInfo.newBuilder ()
      .setMirrorStatus (CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_RESYNC_INPROGRESS)
      .setSrcVolSnapshotId (100)
      .setSrcVolSnapshotName("Test")
      .setDestVolSnapshotId(200)
      .setDestVolSnapshotName("Test2")
      .build();
    volProp = CLDBProto.VolumeProperties.newBuilder ().setVolumeName (mirrorVolumeName)
      .setMirrorInfo(mirrorInfo).build();

    req = CLDBProto.VolumeUpdateRequest.newBuilder().
      setMirrorOp (CLDBProto.VolumeUpdateRequest.MirrorOp.STATE_UPDATE)
      .setVolProperties (volProp).setCreds(cldbCreds).build();

    data = cluster.sendClientRPC (CLDBProto.CLDBProg.VolumeUpdateProc.getNumber (),
                                          req);
    Assert.assertTrue (data != null);
    try {
      CLDBProto.VolumeUpdateResponse resp;
      resp = CLDBProto.VolumeUpdateResponse.parseFrom (data);
      LOG.debug ("Return code for volume update " + resp.getStatus ());
      Assert.assertTrue (resp.getStatus () == 0);
      Assert.assertTrue (resp.getUpdateVolProperties().
                         getMirrorInfo().getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_RESYNC_INPROGRESS);
      // The next mirror id must still be 1, so neither the rejected repeat nor the resync advanced
      // it.
      Assert.assertTrue (resp.getUpdateVolProperties().
                         getMirrorInfo().getNextMirrorId() == 1);
    } catch (InvalidProtocolBufferException e) {
      Assert.assertTrue (false);
    }

    // Roll-forward sends only the new status, with no snapshot fields.
    mirrorInfo = CLDBProto.MirrorInfo.newBuilder ()
      .setMirrorStatus (CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS)
      .build();
    volProp = CLDBProto.VolumeProperties.newBuilder ().setVolumeName (mirrorVolumeName)
      .setMirrorInfo(mirrorInfo).build();

    req = CLDBProto.VolumeUpdateRequest.newBuilder().
      setMirrorOp (CLDBProto.VolumeUpdateRequest.MirrorOp.STATE_UPDATE)
      .setVolProperties (volProp).setCreds(cldbCreds).build();

    data = cluster.sendClientRPC (CLDBProto.CLDBProg.VolumeUpdateProc.getNumber (),
                                          req);
    Assert.assertTrue (data != null);
    try {
      CLDBProto.VolumeUpdateResponse resp;
      resp = CLDBProto.VolumeUpdateResponse.parseFrom (data);
      LOG.debug ("Return code for volume update " + resp.getStatus ());
      Assert.assertTrue (resp.getStatus () == 0);
      Assert.assertTrue (resp.getUpdateVolProperties().
                         getMirrorInfo().getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS);
      Assert.assertTrue (resp.getUpdateVolProperties().
                         getMirrorInfo().getNextMirrorId() == 1);
    } catch (InvalidProtocolBufferException e) {
      Assert.assertTrue (false);
    }

    // Test mirror complete
    mirrorInfo = CLDBProto.MirrorInfo.newBuilder ()
      .setMirrorStatus (CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_COMPLETE)
      .build();
    volProp = CLDBProto.VolumeProperties.newBuilder ().setVolumeName (mirrorVolumeName)
      .setMirrorInfo(mirrorInfo).build();

    req = CLDBProto.VolumeUpdateRequest.newBuilder().
      setMirrorOp (CLDBProto.VolumeUpdateRequest.MirrorOp.STATE_UPDATE)
      .setVolProperties (volProp).setCreds(cldbCreds).build();

    data = cluster.sendClientRPC (CLDBProto.CLDBProg.VolumeUpdateProc.getNumber (),
                                          req);
    Assert.assertTrue (data != null);
    try {
      CLDBProto.VolumeUpdateResponse resp;
      resp = CLDBProto.VolumeUpdateResponse.parseFrom (data);
      LOG.debug ("Return code for volume update " + resp.getStatus ());
      Assert.assertTrue (resp.getStatus () == 0);
      Assert.assertTrue (resp.getUpdateVolProperties().
                         getMirrorInfo().getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_COMPLETE);
      // This check reads getMirrorId instead of getNextMirrorId: after completion, the volume's
      // mirror id must equal the 1 that the start step reported as the next id.
      Assert.assertTrue (resp.getUpdateVolProperties().
                         getMirrorInfo().getMirrorId() == 1);
    } catch (InvalidProtocolBufferException e) {
      Assert.assertTrue (false);
    }
    
    
    } finally {
      // The test server is removed before the cluster stops; both steps run even if an assertion
      // above failed.
      cluster.removeTestServer ();
      cluster.stop ();
    }
  }
 
}
