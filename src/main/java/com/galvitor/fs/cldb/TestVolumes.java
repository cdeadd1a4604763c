/*
 * Exercises the CLDB volume RPCs against one test cluster that all test methods share. A
 * @BeforeClass method starts the cluster, adds a test file server, makes the CLDB read-write and
 * builds the credentials; @AfterClass removes the server and stops the cluster. Each test creates
 * its own volume under a fresh random name, so no test depends on another or on the order in which
 * they run. The tests cover create, properties lookup by id, mount and unmount under the cluster
 * root volume, and a volume update whose scheduling policy id is rejected. The class is marked
 * @Ignore, so the JUnit runner skips it.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.sun.security.auth.module.UnixSystem;

import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class TestVolumes {
    /**
     * Records the create status codes, at info level in two tests and at debug level in the
     * others.
     */
    public static final Logger LOG = LogManager.getLogger(TestVolumes.class);
    /**
     * Static so that the single cluster started in setUpBeforeClass is reached by every test
     * method; it is stopped only in tearDownAfterClass.
     */
    private static ClusterForTest cluster = null;
    /**
     * Seeded from the clock so volume names differ from run to run. Names come from Long.toString,
     * so they can be negative, for example "-4213".
     */
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Built once in setUpBeforeClass and attached to every create, mount, unmount and update
     * request.
     */
    private static Security.CredentialsMsg cldbCreds;

    /**
     * The setup order matters: start, initClientRPC, add the test server, make the CLDB
     * read-write, then build the credentials. Every later RPC needs the client RPC and the
     * read-write state.
     */
    @BeforeClass
    public static void setUpBeforeClass() throws Exception {
        CLDBServer server = null;
        try {
            cluster = new ClusterForTest();
            cluster.start();
            server = cluster.getCLDBServer();
            cluster.initClientRPC();
        } catch (Exception e) {
            System.out.println("Cluster start failed");
            // A failure to start turns into a failed assertion, which aborts the class setup.
            Assert.assertTrue(false);
        }
        System.out.print("Adding fileServer");

        /* Setup virtual file servers
        */
        Assert.assertTrue(cluster.addTestServer());

        // The CLDB is made read-write once here for all tests instead of once per test.
        server.becomeReadWrite(cluster.getKvStoreIPAddress());

        UnixSystem us = new UnixSystem();
        // The uid and each gid are narrowed from long to int, in the order the operating system
        // returns them.
        int clusterOwnerUid = (int)us.getUid();
        long clusterOwnerGids[] = us.getGroups();
        Security.CredentialsMsg.Builder credsBuilder = Security.CredentialsMsg.newBuilder();
        credsBuilder.setUid(clusterOwnerUid);
        for (long gid: clusterOwnerGids) {
            credsBuilder.addGids((int)gid);
        }
        cldbCreds = credsBuilder.build();
    }
    /**
     * The test server is removed before the cluster stops. This runs once, after the last test in
     * the class.
     */
    @AfterClass
    public static void tearDownAfterClass() throws Exception {
        cluster.removeTestServer();
        cluster.stop();
    }

    /**
     * Setup the test case.
     */
    protected void setUp() {
    }

    /**
     * Shutdown the test case.
     */
    protected void tearDown() {
    }
    /**
     * Creates a volume with only a name set and expects status 0; the returned properties are not
     * checked.
     */
    @Test
    public void testVolumeCreate() {
        CLDBProto.VolumeCreateResponse resp;
        String volumeName = Long.toString(random.nextLong());
        CLDBProto.VolumeProperties volProp = CLDBProto.VolumeProperties.newBuilder().setVolumeName (volumeName)
                .build();

        CLDBProto.VolumeCreateRequest volCreate = CLDBProto.VolumeCreateRequest.newBuilder().setVolProperties (volProp)
                .setCreds(cldbCreds).build();
        byte [] data = cluster.sendClientRPC (CLDBProto.CLDBProg.VolumeCreateProc.getNumber(), volCreate);
        Assert.assertTrue (data != null);
        try {
            resp = CLDBProto.VolumeCreateResponse.parseFrom(data);
            LOG.info("Return code for volume create " + resp.getStatus());
            Assert.assertTrue (resp.getStatus () == 0);
        } catch (InvalidProtocolBufferException e) {
            Assert.assertTrue(false);
        }
    }

    @Test
    public void testVolumePropertiesLookup () {
        // -1 is only a starting value; it is replaced by the id from the create reply, which must
        // be nonzero before the lookup uses it.
        int volumeId = -1;
        String volumeName = Long.toString(random.nextLong());
        CLDBProto.VolumeProperties volProp = CLDBProto.VolumeProperties.newBuilder().setVolumeName (volumeName)
                .build();
        CLDBProto.VolumeCreateResponse volCrResp;
        CLDBProto.VolumeCreateRequest volCreate = CLDBProto.VolumeCreateRequest.newBuilder().setVolProperties (volProp)
                .setCreds(cldbCreds).build();
        byte[] data = cluster.sendClientRPC(CLDBProto.CLDBProg.VolumeCreateProc.getNumber(), volCreate);
        Assert.assertTrue (data != null);
        try {
            volCrResp = CLDBProto.VolumeCreateResponse.parseFrom(data);
            LOG.info("Return code for volume create " + volCrResp.getStatus());
            Assert.assertTrue (volCrResp.getStatus() == 0);
            volumeId = volCrResp.getVolProperties().getVolumeId();
            Assert.assertTrue(volumeId != 0);
        } catch (InvalidProtocolBufferException e) {
            Assert.assertTrue(false);
        }

        CLDBProto.VolumePropertiesLookupRequest req;
        CLDBProto.VolumePropertiesLookupResponse resp;
        // Looks the volume up by id alone, and the returned name is compared with the generated
        // one ignoring case.
        req = CLDBProto.VolumePropertiesLookupRequest.newBuilder().setVolumeId(volumeId).build();
        data = cluster.sendClientRPC(CLDBProto.CLDBProg.VolumePropertiesLookupProc.getNumber(), req);
        Assert.assertTrue (data != null);
        try {
            resp = CLDBProto.VolumePropertiesLookupResponse.parseFrom(data);
            Assert.assertTrue (resp.getStatus() == 0);
            Assert.assertTrue(volumeName.equalsIgnoreCase(resp.getVolProperties().getVolumeName()));
        } catch (InvalidProtocolBufferException e) {
            Assert.assertTrue(false);
        }
    }

    @Test
    public void testVolumeMount() {
        int volumeId = -1;
        String volumeName = Long.toString(random.nextLong());
        // The mount point is the root path followed by the name, for example "/-4213" for the name
        // "-4213".
        String mountDir = "/" + volumeName;

        CLDBProto.VolumeCreateResponse volCrResp;
        byte[] data;
        CLDBProto.VolumeProperties volProp = CLDBProto.VolumeProperties.newBuilder().setVolumeName(volumeName).build();

        CLDBProto.VolumeCreateRequest volCreate = CLDBProto.VolumeCreateRequest.newBuilder().setVolProperties(volProp)
                .setCreds(cldbCreds).build();
        data = cluster.sendClientRPC (CLDBProto.CLDBProg.VolumeCreateProc.getNumber(), volCreate);
        Assert.assertTrue (data != null);
        try {
            volCrResp = CLDBProto.VolumeCreateResponse.parseFrom(data);
            LOG.debug("Return code for volume create " + volCrResp.getStatus());
            Assert.assertTrue (volCrResp.getStatus () == 0);
            volumeId = volCrResp.getVolProperties().getVolumeId();
            Assert.assertTrue(volumeId != 0);
        } catch (InvalidProtocolBufferException e) {
            Assert.assertTrue(false);
        }

        // Looks up the cluster root volume under the default root name held by the
        // cluster-defaults message's default instance. Its volume id is used as the parent for
        // both the mount and the unmount below.
        CLDBProto.VolumeLookupRequest vlReq = CLDBProto.VolumeLookupRequest.newBuilder()
                .setVolumeName(Common.MapRClusterDefaults.getDefaultInstance().getClusterRootName())
                .build();
        CLDBProto.VolumeLookupResponse vlResp = null;
        data = cluster.sendClientRPC(CLDBProto.CLDBProg.VolumeLookupProc.getNumber(), vlReq);
        try {
            vlResp = CLDBProto.VolumeLookupResponse.parseFrom(data);
            Assert.assertTrue(vlResp.getStatus() == 0);
        } catch (InvalidProtocolBufferException e) {
            Assert.assertTrue(false);
        }

        // The mount request names the volume, its mount directory and its parent volume; it is
        // sent with the shared credentials.
        CLDBProto.VolumeMountRequest vMount = CLDBProto.VolumeMountRequest.newBuilder().setMountDir(mountDir)
            .setVolumeName(volumeName).setCreds(cldbCreds)
            .setParentVolumeId(vlResp.getVolInfo().getVolumeId())
            .build();
        data = cluster.sendClientRPC (CLDBProto.CLDBProg.VolumeMountProc.getNumber(), vMount);
        Assert.assertTrue (data != null);

        try {
            CLDBProto.VolumeMountResponse vMountResp = CLDBProto.VolumeMountResponse.parseFrom(data);
            Assert.assertTrue (vMountResp.getStatus() == 0);
        } catch (InvalidProtocolBufferException e) {
            Assert.assertTrue (false);
        }

        // After mounting, the volume's properties must show the exact mount directory, compared
        // case-sensitively, and mounted set to true.
        CLDBProto.VolumePropertiesLookupRequest vreq = CLDBProto.VolumePropertiesLookupRequest.newBuilder().setVolumeId(volumeId).build();
        data = cluster.sendClientRPC(CLDBProto.CLDBProg.VolumePropertiesLookupProc.getNumber(), vreq);
        Assert.assertTrue(data != null);
        try {
            CLDBProto.VolumePropertiesLookupResponse resp = CLDBProto.VolumePropertiesLookupResponse.parseFrom(data);
            Assert.assertTrue(resp.getStatus() == 0);
            Assert.assertTrue(volumeName.equalsIgnoreCase(resp.getVolProperties().getVolumeName()));
            Assert.assertTrue(resp.getVolProperties().getMountDir().equals(mountDir));
            Assert.assertTrue(resp.getVolProperties().getMounted());
        } catch (InvalidProtocolBufferException e) {
            Assert.assertTrue(false);
        }

        // The unmount request gives only the volume name and the parent id, with no mount
        // directory.
        CLDBProto.VolumeUnMountRequest vUnMount = CLDBProto.VolumeUnMountRequest.newBuilder().setVolumeName(volumeName)
                .setCreds(cldbCreds)
                .setParentVolumeId(vlResp.getVolInfo().getVolumeId())
                .build();
        data = cluster.sendClientRPC (CLDBProto.CLDBProg.VolumeUnMountProc.getNumber(), vUnMount);
        Assert.assertTrue (data != null);

        try {
            CLDBProto.VolumeUnMountResponse vUnMountResp = CLDBProto.VolumeUnMountResponse.parseFrom(data);
            Assert.assertTrue (vUnMountResp.getStatus() == 0);
        } catch (InvalidProtocolBufferException e) {
            Assert.assertTrue (false);
        }

        // After unmounting, mounted must be false while the stored mount directory still equals
        // mountDir, so unmounting clears the flag but keeps the path.
        vreq = CLDBProto.VolumePropertiesLookupRequest.newBuilder().setVolumeId(volumeId).build();
        data = cluster.sendClientRPC(CLDBProto.CLDBProg.VolumePropertiesLookupProc.getNumber(), vreq);
        Assert.assertTrue(data != null);
        try {
            CLDBProto.VolumePropertiesLookupResponse resp = CLDBProto.VolumePropertiesLookupResponse.parseFrom(data);
            Assert.assertTrue(resp.getStatus() == 0);
            Assert.assertTrue(volumeName.equalsIgnoreCase(resp.getVolProperties().getVolumeName()));
            Assert.assertTrue(resp.getVolProperties().getMountDir().equals(mountDir));
            Assert.assertTrue(!resp.getVolProperties().getMounted());
        } catch (InvalidProtocolBufferException e) {
            Assert.assertTrue(false);
        }
    }
    /**
     * Declares throws Exception because the update reply is parsed outside any try block, so a
     * parse failure fails the test by propagating.
     */
    @Test
    public void testVolumeScheduleModify () throws Exception {
        int                  volumeId = -1;
        String               volumeName = Long.toString( random.nextLong() );
        CLDBProto.VolumeProperties     volProp = CLDBProto.VolumeProperties.newBuilder()
                                                       .setVolumeName( volumeName )
                                                       .build();
        CLDBProto.VolumeCreateRequest  volCreate = CLDBProto.VolumeCreateRequest.newBuilder()
                                                            .setVolProperties( volProp )
                                                            .setCreds( cldbCreds )
                                                            .build();

        CLDBProto.VolumeCreateResponse volCrResp;
        byte[]               data = cluster.sendClientRPC( CLDBProto.CLDBProg.VolumeCreateProc.getNumber(), 
                                                           volCreate );
        Assert.assertTrue( data != null );

        try {
            volCrResp = CLDBProto.VolumeCreateResponse.parseFrom( data );
            LOG.debug( "Return code for volume create " + volCrResp.getStatus() );
            Assert.assertTrue( volCrResp.getStatus ()==0 );
            volumeId = volCrResp.getVolProperties().getVolumeId();
            Assert.assertTrue( volumeId!=0 );
        } catch (InvalidProtocolBufferException e) {
            Assert.assertTrue( false );
        }
 
        // Looks the new volume up by its own name; only the reply status is checked and vlResp is
        // not read afterwards.
        CLDBProto.VolumeLookupRequest  vlReq = CLDBProto.VolumeLookupRequest.newBuilder()
                                                        .setVolumeName( volumeName )
                                                        .build();
        CLDBProto.VolumeLookupResponse vlResp = null;

        data = cluster.sendClientRPC( CLDBProto.CLDBProg.VolumeLookupProc.getNumber(), vlReq );
        try {
            vlResp = CLDBProto.VolumeLookupResponse.parseFrom( data );
            Assert.assertTrue( vlResp.getStatus()==0 );
        } catch (InvalidProtocolBufferException e) {
            Assert.assertTrue( false );
        }
        // The update sets only the name and a scheduling policy id of 0x7FFFFFFE, which is
        // 2147483646, one less than Integer.MAX_VALUE.
        CLDBProto.VolumeProperties     volPropUp = CLDBProto.VolumeProperties.newBuilder()
                                                         .setVolumeName( volumeName )
                                                         .setSchedulingPolicyId( 0x7FFFFFFE )
                                                         .build();
        // Unlike the mirror state updates, this request sets no mirror operation and carries only
        // the properties and credentials.
        CLDBProto.VolumeUpdateRequest vlUpReq = CLDBProto.VolumeUpdateRequest.newBuilder().setVolProperties(volPropUp)
                .setCreds(cldbCreds)
                .build();
        CLDBProto.VolumeUpdateResponse volUpResp = null;
        data = cluster.sendClientRPC( CLDBProto.CLDBProg.VolumeUpdateProc.getNumber(), vlUpReq );
        Assert.assertNotNull( data );
        // No try surrounds this parseFrom, unlike the other replies, so malformed bytes surface as
        // an exception rather than through assertTrue(false).
        volUpResp = CLDBProto.VolumeUpdateResponse.parseFrom( data );
        Assert.assertNotNull( volUpResp );
        // An unknown scheduling policy id is rejected
        Assert.assertEquals( 22L, volUpResp.getStatus() );
    }
}
