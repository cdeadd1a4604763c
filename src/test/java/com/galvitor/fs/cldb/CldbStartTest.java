package com.galvitor.fs.cldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts ZooKeeper, the file-server stand-in and the CLDB with bin/start-cldb.sh on the built tree
 * (target/classes, target/native; the libraries from this JVM's class path), waits until the CLDB
 * says over RPC that it is read-write master, asks it for its cluster info and reads its page.
 */
public class CldbStartTest {
    static File run;
    static long binding;

    static void script(String name) throws Exception {
        ProcessBuilder pb = new ProcessBuilder("bash", new File("bin/" + name).getAbsolutePath(), run.getPath())
            .inheritIO();
        pb.environment().put("CLDB_CLASSPATH", System.getProperty("java.class.path"));
        assertEquals(name, 0, pb.start().waitFor());
    }

    @BeforeClass
    public static void start() throws Exception {
        run = Files.createTempDirectory(new File("target").toPath(), "cldb-run").toFile();
        script("start-cldb.sh");
        binding = RpcNative.createBindingFor(0x7f000001, 7222, "my.cluster.com", -1);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (run != null) {
            script("stop-cldb.sh");
        }
    }

    static byte[] call(CLDBProto.CLDBProg proc, com.google.protobuf.MessageLite req) throws Exception {
        return Rpc.sendRequest(binding, Common.MapRProgramId.CldbProgramId.getNumber(), proc.getNumber(), req);
    }

    @Test
    public void becomesReadWriteMasterWithRootVolume() throws Exception {
        CLDBProto.isCLDBMasterResponse master = null;
        for (long end = System.currentTimeMillis() + 150_000; System.currentTimeMillis() < end; Thread.sleep(2000)) {
            try {
                master = CLDBProto.isCLDBMasterResponse.parseFrom(
                    call(CLDBProto.CLDBProg.IsCLDBMasterProc, CLDBProto.ClusterInfoRequest.getDefaultInstance()));
                if (master.getIsMaster()) {
                    break;
                }
            } catch (java.io.IOException e) {
                // call refused while the CLDB starts
            }
        }
        assertTrue("CLDB did not become read-write master: " + master, master != null && master.getIsMaster());
        assertEquals("127.0.0.1:5181", master.getZkconnect());

        CLDBProto.ClusterInfoResponse info = CLDBProto.ClusterInfoResponse.parseFrom(
            call(CLDBProto.CLDBProg.ClusterInfoProc, CLDBProto.ClusterInfoRequest.newBuilder()
                .setCreds(Security.CredentialsMsg.newBuilder()
                    .setUid((int) new com.sun.security.auth.module.UnixSystem().getUid())).build()));
        assertEquals(0, info.getStatus());
        assertEquals("127.0.0.1:5181", info.getZkConnectString());
        assertEquals(1, info.getClusterNumLiveFileServers());
        assertTrue(info.getClusterCapacitySizeMB() > 0);   // the file server's storage pool counts
        // mapr.cldb.internal and the root volume; only the root volume is mounted
        assertEquals(2, info.getVolSummary().getTotalCount());
        assertEquals(1, info.getVolSummary().getMountedCount());

        HttpURLConnection page = (HttpURLConnection) new URL("http://127.0.0.1:7221/cldb.jsp").openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("MASTER_READ_WRITE") && html.contains("mapr.cluster.root"));
        }
    }
}
