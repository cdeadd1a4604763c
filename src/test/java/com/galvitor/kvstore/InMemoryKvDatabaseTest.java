/*
 * Exercises the in-memory key-value database. A table is created and opened, and writes are queued
 * on an operator and become visible only when apply runs. Scans, deletes, key counts and
 * left-neighbour lookups then read the applied state. A second test checks that one failing insert
 * drops every insert queued with it.
 */
package com.galvitor.kvstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import org.junit.Test;

public class InMemoryKvDatabaseTest {
    /**
     * Builds a credentials message holding only the uid; the tests use it as a distinguishable
     * value whose serialized bytes the lookups compare against.
     */
    private static Security.CredentialsMsg msg(int uid) {
        return Security.CredentialsMsg.newBuilder().setUid(uid).build();
    }

    @Test
    public void putGetScanDelete() throws Exception {
        KvDatabaseFactory db = new InMemoryKvDatabase();
        KvTable<Integer> t = db.create();
        db.createAndOpenTable("t", t, Common.FSKeyType.UintKey.getNumber(), true);

        KvDatabaseOp op = db.getOperator();
        // Keys go in out of order (30, 10, 20) so that the scan below shows they come back sorted.
        for (int k : new int[] {30, 10, 20}) {
            op.insert(t, k, msg(k), false);
        }
        assertNull(t.lookup(10));               // nothing before apply
        assertEquals(0, op.apply());
        assertArrayEquals(msg(20).toByteArray(), t.lookup(20));

        // Both 10 and 20 come back, so this scan includes its stop key, while 30 lies beyond it.
        KvTableScanner s = t.getScanner(10, 20, false);
        assertEquals(10, s.next().getKey().getIntKey());
        assertEquals(20, s.next().getKey().getIntKey());
        assertNull(s.next());

        op = db.getOperator();
        op.delete(t, 20);
        op.apply();
        assertNull(t.lookup(20));
        assertEquals(2, t.getKeyCnt());
        // After 20 is deleted, keys 10 and 30 remain, and the left neighbour of 25 is 10.
        Fileserver.KvMsg left = t.getLeftNearValue(25);
        assertEquals(10, left.getKey().getIntKey());
    }

    /** An insert with verifyKey on an existing key fails the whole operation, nothing applied. */
    @Test
    public void verifyKeyFailsWholeOperation() throws Exception {
        KvDatabaseFactory db = new InMemoryKvDatabase();
        KvTable<Long> t = db.create();
        db.createAndOpenTable("t", t, Common.FSKeyType.LongKey.getNumber(), true);
        KvDatabaseOp op = db.getOperator();
        op.insert(t, 1L, msg(1), false);
        op.apply();

        op = db.getOperator();
        op.insert(t, 2L, msg(2), false);
        op.insert(t, 1L, msg(9), true);
        // The second insert has verifyKey set and hits the existing key 1, so apply returns 17 and
        // the earlier queued insert of key 2 is dropped with it.
        assertEquals(17, op.apply());
        assertNull(t.lookup(2L));
        assertArrayEquals(msg(1).toByteArray(), t.lookup(1L));
    }
}
