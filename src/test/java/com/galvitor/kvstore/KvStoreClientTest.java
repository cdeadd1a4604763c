/*
 * Runs a file server in a child JVM on a free local port and drives it through KvStoreClient.
 * Tables are created, opened, renamed and removed through KvStoreAdmin, and rows are written in
 * batches through Operation. Rows are read back by lookup, exists, key count and range scan. The
 * server starts once for the whole class and is destroyed after it, so both tests share its data
 * directory and table namespace.
 */
package com.galvitor.kvstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tables on the file-server stand-in (com.galvitor.fileserver.FileServer, started in its own JVM)
 * through KvStoreClient.
 */
public class KvStoreClientTest {
    /**
     * The child JVM, kept static so stopServer can destroy it after every test has run.
     */
    private static Process server;
    private static KvStoreClient clnt;
    private static final Security.CredentialsMsg CREDS =
        Security.CredentialsMsg.newBuilder().setUid(0).addGids(0).build();

    @BeforeClass
    public static void startServer() throws Exception {
        // startFileServer is public and static so other test classes can call it; it also assigns
        // server as a side effect.
        clnt = startFileServer();
    }

    /** The file-server stand-in started in its own JVM on a free port, and a client once it answers. */
    public static KvStoreClient startFileServer() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free port; the socket is closed at once so the child
        // process can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File data = Files.createTempDirectory("fsdata").toFile();
        // Reuses this JVM's java binary and class path and turns off the server's registration
        // through a system property. The child's combined output goes to server.log in the
        // temporary data directory.
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dfileserver.register=false", "-cp", System.getProperty("java.class.path"),
            "com.galvitor.fileserver.FileServer",
            String.valueOf(port), data.getPath(), "my.cluster.com", "1")
            .redirectErrorStream(true).redirectOutput(new File(data, "server.log")).start();
        CLDBRpcCommonUtils.IpAddr ip = new CLDBRpcCommonUtils.IpAddr();
        ip.copyFrom(Integer.valueOf(0x7f000001));
        // Polls every 100 ms until a probe returns 0. Exceptions from the first 101 attempts (i
        // from 0 to 100) are swallowed, and the next exception is rethrown.
        for (int i = 0; ; i++) {
            try {
                KvStoreClient c = new KvStoreClient("my.cluster.com", 1, ip, port, true, CREDS, 4, 7222, null);
                if (c.probe() == 0) {
                    return c;
                }
            } catch (Exception e) {
                if (i > 100) {
                    throw e;
                }
            }
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void putGetScanDelete() throws Exception {
        KvStoreAdmin admin = new KvStoreAdmin(clnt);
        assertEquals(0, admin.create("/tables/names", null, null, 0660,
                                     Common.FSKeyType.VarKey.getNumber()));
        KvStore<String> t = new KvStore<String>(clnt, CREDS);
        assertEquals(0, t.open("/tables/names"));

        Operation op = new Operation(clnt, CREDS);
        // 300 keys, k000 to k299; zero-padding keeps byte order equal to numeric order, which the
        // scan check below relies on.
        for (int i = 0; i < 300; i++) {             // more than one scan page
            op.insert(t, String.format("k%03d", i), "v" + i);
        }
        assertEquals(0, op.apply());
        assertEquals("v7", new String(t.lookup("k007")));
        assertEquals(300, t.getKeyCnt());

        // Scanning k100 to k299 yields 200 rows, so both bounds are inclusive and the scan has to
        // continue across pages to return them all.
        Scanner s = t.getScanner("k100", "k299", false);
        int n = 0;
        for (Fileserver.KvMsg m; (m = s.next()) != null; n++) {
            assertEquals(String.format("k%03d", 100 + n), m.getKey().getVarKey().toStringUtf8());
        }
        assertEquals(200, n);

        op = new Operation(clnt, CREDS);
        op.delete(t, "k007");
        op.apply();
        assertNull(t.lookup("k007"));
        // k008 is checked to show that the delete removed only its own key.
        assertTrue(t.exists("k008"));
    }

    /** A missing table is reported with status 2 and a rename moves it. */
    @Test
    public void openMissingAndRename() throws Exception {
        KvStoreAdmin admin = new KvStoreAdmin(clnt);
        KvStore<Integer> t = new KvStore<Integer>(clnt, CREDS);
        assertEquals(2, t.open("/tables/ids"));
        assertEquals(0, admin.create("/tables/old", null, null, 0660,
                                     Common.FSKeyType.UintKey.getNumber()));
        // The rename must succeed onto a path that open has just reported missing; after remove,
        // the same path reports missing again.
        assertEquals(0, admin.rename("/tables/old", "/tables/ids"));
        assertEquals(0, t.open("/tables/ids"));
        assertEquals(0, admin.remove("/tables/ids"));
        assertEquals(2, t.open("/tables/ids"));
    }
}
