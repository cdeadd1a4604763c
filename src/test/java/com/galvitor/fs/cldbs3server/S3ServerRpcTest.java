/*
 * Exports the S3 server program inside this JVM, with the owner set to the current Unix uid plus
 * two. It binds to the program over the local RPC transport and sends requests as other uids or in
 * other server states. Each request test first sets the singleton S3ServerConfiguration state,
 * since that state carries over between tests whatever their order. One test instead drives
 * S3ServerMonitorThread directly, stopping it while its thread is blocked on the monitor's lock.
 */
package com.galvitor.fs.cldbs3server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldbs3server.S3ServerConfiguration.S3ServerState;
import com.galvitor.fs.jni.RpcNative.RpcRejectedException;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountListRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccountListResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AddBucketRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AddBucketResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3RenameBucketRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3RenameBucketResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerProg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.ServerKeyType;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The S3 program as the CLDB exports it (S3Server.createInstance -> Rpc.exportProgram per RPC
 * instance), called over the RPC transport. No CLDB runs here, so initialization stops at the
 * volume lookup and the state is set by hand.
 */
public class S3ServerRpcTest {
    /**
     * The uid running the JVM, read through the JDK's UnixSystem. If it is 1000, OWNER is 1002 and
     * the refused caller, SELF + 1, is 1001, so neither caller is the owner by accident.
     */
    private static final int SELF = (int) new com.sun.security.auth.module.UnixSystem().getUid();
    private static final int OWNER = SELF + 2;
    private static long binding;

    @BeforeClass
    public static void exportProgram() throws Exception {
        // Rpc.initialize returns the port it listens on, which the binding below targets. The
        // program is exported before the binding is made, so requests find it.
        int port = Rpc.initialize(0, 4, "s3test");
        S3Server.createInstance(new S3Server.Builder().setClusterName("s3test").setCreds(creds(OWNER))
            .setNumWorkerThreads(2).setNumRpcThreads(2).setOwnerId(OWNER).setIsS3FeatureEnabled(true));
        binding = Rpc.createBindingFor(0x7f000001, port, "s3test", ServerKeyType.ServerKey.getNumber());
    }

    private static CredentialsMsg creds(int uid) {
        return CredentialsMsg.newBuilder().setUid(uid).setUserName("u" + uid).addGids(uid).build();
    }

    private static byte[] call(S3ServerProg proc, com.google.protobuf.MessageLite req) throws Exception {
        return Rpc.sendRequest(binding, MapRProgramId.CldbS3ServerProgramId.getNumber(), proc.getNumber(), req);
    }

    @Test
    public void requestOfNonOwnerIsRefused() throws Exception {
        S3ServerConfiguration.getInstance().setState(S3ServerState.S3_SERVER_MASTER);
        S3AddBucketRequest req = S3AddBucketRequest.newBuilder().setCreds(creds(SELF + 1))
            .setDomainName("primary").setAccountName("default").setBucketName("b1").build();
        S3AddBucketResponse resp = S3AddBucketResponse.parseFrom(call(S3ServerProg.S3AddBucketProc, req));
        // The non-owner gets status 1 back instead of an added bucket.
        assertEquals(1, resp.getStatus());
    }

    @Test
    public void renameOfNonOwnerIsRefused() throws Exception {
        S3ServerConfiguration.getInstance().setState(S3ServerState.S3_SERVER_MASTER);
        S3RenameBucketRequest req = S3RenameBucketRequest.newBuilder().setCreds(creds(SELF + 1))
            .setDomainName("primary").setCurrentBucketName("b1").setDesiredBucketName("b2").build();
        S3RenameBucketResponse resp = S3RenameBucketResponse.parseFrom(call(S3ServerProg.S3RenameBucketProc, req));
        assertEquals(1, resp.getStatus());
    }

    @Test
    public void removeBucketRequestThatDoesNotParseIsRejected() throws Exception {
        S3ServerConfiguration.getInstance().setState(S3ServerState.S3_SERVER_MASTER);
        try {
            // A single 0xff byte does not parse as the request message. The form with a 10000
            // timeout makes an unanswered call fail instead of hanging the test.
            Rpc.sendRequest(binding, MapRProgramId.CldbS3ServerProgramId.getNumber(),
                S3ServerProg.S3RemoveBucketProc.getNumber(), new byte[] {(byte) 0xff}, 10000);
            fail("a request that does not parse got a reply");
        } catch (RpcRejectedException e) {
            // answered with a rejection, not left waiting
        }
    }

    @Test(timeout = 90_000)
    public void monitorStopsWhileItsLoopWaitsToEnterATask() throws Exception {
        S3ServerMonitorThread monitor = new S3ServerMonitorThread();
        // Holding the monitor object's lock before starting the thread makes its loop block on
        // that lock. The poll waits until the thread reports BLOCKED, and stop is called while it
        // still is.
        synchronized (monitor) {
            monitor.startMonitorThread();
            while (monitor.getState() != Thread.State.BLOCKED) {
                Thread.sleep(10);
            }
            monitor.stopMonitorThread();
        }
        // Leaving the synchronized block releases the lock, letting the thread run on and end;
        // join waits up to 5 seconds for that.
        monitor.join(5_000);
        assertEquals(false, monitor.isAlive());
    }

    @Test
    public void masterStillInitializingAnswersEsrch() throws Exception {
        S3ServerConfiguration.getInstance().setState(S3ServerState.INITIALIZING_MASTER);
        S3AccountListRequest req = S3AccountListRequest.newBuilder().setCreds(creds(OWNER)).build();
        S3AccountListResponse resp = S3AccountListResponse.parseFrom(call(S3ServerProg.S3AccountListProc, req));
        // While the state is INITIALIZING_MASTER, even the owner's request gets status 3.
        assertEquals(3, resp.getStatus());
    }
}
