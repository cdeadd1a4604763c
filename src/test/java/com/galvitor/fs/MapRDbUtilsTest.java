package com.galvitor.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.KvStoreFactory;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.KvStoreClientTest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Row tables of the CLDB and the S3 server (MapRDbUtils) on the file-server stand-in, reached
 * through the CLDB's KvStoreClient.
 */
public class MapRDbUtilsTest {
    @BeforeClass
    public static void startServer() throws Exception {
        KvStoreFactory.getInstance().setKvClnt(KvStoreClientTest.startFileServer());
    }

    @AfterClass
    public static void stopServer() {
        KvStoreClientTest.stopServer();
    }

    private static byte[] b(String s) {
        return s.getBytes();
    }

    /** Columns of a row: added, read, deleted one by one; the last one deleted takes the row. */
    @Test
    public void columnsOfARow() throws Exception {
        String path = "/var/mapr/installerdir/installerstates";
        assertFalse(MapRDbUtils.isDbCreated(path));
        MapRDbUtils db = new MapRDbUtils();
        db.Init(path, "DefaultCf", "E");
        assertTrue(MapRDbUtils.isDbCreated(path));

        db.Put(b("c2"), b("two"));
        Map<String, byte[]> cols = new HashMap<>();
        cols.put("a", b("A"));
        cols.put("b", b("B"));
        db.Put(b("c2"), cols);                      // adds columns, keeps E
        assertArrayEquals(b("two"), db.Get(b("c2")));
        assertEquals(3, db.MultiColumnGet(b("c2")).size());

        db.Put(b("c2"), new HashMap<String, byte[]>(), Arrays.asList("a"));
        db.Delete(b("c2"), "b");
        assertEquals(1, db.MultiColumnGet(b("c2")).size());
        assertNull(db.MultiColumnGet(b("none")));

        MapRDbUtils again = new MapRDbUtils();       // reopens the same table
        again.Init(path, "DefaultCf", "E");
        again.Delete(b("c2"), "E");                 // last column: the row goes
        assertFalse(db.Exist(b("c2")));
    }
}
