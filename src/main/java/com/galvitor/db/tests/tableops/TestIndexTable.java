/*
 * Exercises secondary index tables on a live cluster: each test writes documents to a primary
 * table, creates or reuses an index through the table index add CLI command, waits for the index,
 * then opens it as a Table and checks what a plain scan or a QueryCondition returns. The checks
 * cover row order, projections, type casts, hash partitions and ACEs. Before every test,
 * startupBefore rebuilds the shared static table, adds one index keyed on name.last, name.first
 * and salary with age included, and loads five rows user001 to user005; cleanupAfter closes the
 * table and deletes it by name. The static tableIndexList is filled by startupBefore and
 * overwritten by each createIndex call, so tests that read its first entry do so before adding any
 * index of their own. Index reads come only after the writes are flushed and waitForIndexFlush has
 * returned, and tests that count every index row or match rows lacking a field first call
 * removeUnneededRow.
 */
package com.galvitor.db.tests.tableops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.galvitor.db.Table;
import com.galvitor.db.exceptions.AccessDeniedException;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.CommitContextHelper;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.jni.IndexSyncStateTracker;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.hadoop.fs.Path;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import static org.junit.Assert.assertTrue;
import com.galvitor.fs.proto.Dbserver.DBAccessType;
import org.ojai.types.ODate;
import org.ojai.types.OTimestamp;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import com.galvitor.db.MetaTable;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.ojai.types.OTime;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.MapRDB;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.Constants;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.fs.FSTests;
import java.nio.ByteBuffer;

/**
 * Placed in the ClusterTest category because every test creates real tables, and most of them also
 * run CLI commands through TestCluster.
 */
@Category(ClusterTest.class)
public class TestIndexTable extends BaseTest {
    /**
     * Used only for debug, info, trace and error messages; no assertion depends on anything it
     * logs.
     */
    private static final Logger _logger = LoggerFactory.getLogger(TestIndexTable.class);

    /**
     * Name of the shared primary table that startupBefore recreates before each test and
     * cleanupAfter deletes after it.
     */
    private static final String TABLE_NAME = "testtable-TestIndexTable";
    /**
     * Static, yet replaced by startupBefore before every test; the two update-time tests point it
     * at a table of their own, and cleanupAfter then closes whatever it refers to.
     */
    private static Table table;

    /**
     * Name of the index that startupBefore adds on name.last, name.first and salary, with age
     * included.
     */
    private static final String INDEX_NAME = "testindex-TestIndexTable";
    /**
     * Index list of the most recently indexed table: set by startupBefore and overwritten by every
     * createIndex call. Tests that take its first entry do so straight after startup, before any
     * createIndex call of their own.
     */
    private static Collection<IndexDesc> tableIndexList;

    /**
     * Runs the index add command for tab, waits for the schema update, then looks the new index up
     * by exact name among all of tab's indexes. Returns null when no index of that name is listed,
     * a case the hashed-index tests handle by waiting and calling getIndex.
     */
    private IndexDesc createIndex(Table tab,
                                  String indexName,
                                  String indexedFields,
                                  String nonIndexedFields, boolean isHashed, int numHashPartitions)
            throws Exception {

        // With indexName i1, indexedFields a, nonIndexedFields b and isHashed false this yields
        // -path <tab path> -index i1 -indexedfields a -includedfields b; a null nonIndexedFields
        // drops the -includedfields part, and isHashed true with 10 partitions appends -hashed
        // true -numhashpartitions 10.
        String indexCreateCommand = "maprcli table index add " +
                " -path " + tab.getPath() +
                " -index " + indexName +
                " -indexedfields " + indexedFields +
                (nonIndexedFields == null ? "" : " -includedfields " + nonIndexedFields)+
                ((isHashed) ? " -hashed true -numhashpartitions " + Integer.toString(numHashPartitions) : "");

        // The command runs against the cluster, and the field specs are passed through unchanged,
        // so quoting such as the single quotes around $CAST specs is up to the caller.
        TestCluster.runCommand(indexCreateCommand);

        // Placed before the lookup so the index list is read only after the schema update that the
        // command causes.
        DBTests.waitForSchemaUpdate();

        // Side effect on shared state: replaces tableIndexList with the full index list of tab,
        // not just the new index, which later code in the same test may read.
        tableIndexList =  DBTests.admin().getTableIndexes(tab.getPath(), true );

        // Exact name match; the first equal name wins, and if nothing matches the method falls
        // through to return null.
        for (IndexDesc idx : tableIndexList) {
            if ( idx.getIndexName().equals(indexName))
                return idx;
        }
        return null;

    }

    /**
     * Shorthand for a plain index: isHashed false with zero hash partitions, so the command gets
     * no -hashed option.
     */
    private IndexDesc createIndex(Table tab,
                                  String indexName,
                                  String indexedFields,
                                  String nonIndexedFields )
            throws Exception {

        // Delegates with 0 partitions; the count is unused when isHashed is false, since the
        // hashed suffix is then the empty string.
        return createIndex(tab, indexName, indexedFields, nonIndexedFields, false, 0);
    }

    /**
     * Same exact-name lookup as in createIndex, but it runs no command and leaves tableIndexList
     * untouched. Returns null when the name is not listed.
     */
    private IndexDesc getIndex(Table table, String indexName) throws DBException, IOException {

        // Fresh listing of tab's indexes on each call, so an index added since the last
        // createIndex call is visible here.
        Collection<IndexDesc> indexList =  DBTests.admin().getTableIndexes(table.getPath(), true);
        for (IndexDesc idx : indexList) {
            if ( idx.getIndexName().equals(indexName))
                return idx;
        }
        return null;
    }

    /**
     * Deletes the five rows startupBefore loaded, so indexes built on the shared table afterwards
     * hold only the test's own rows. Callers are tests that count every index row or query for
     * rows lacking a field, since user001 to user005 would otherwise add rows to those results.
     */
    private void removeUnneededRow() {

        table.delete("user001");
        table.delete("user002");
        table.delete("user003");
        table.delete("user004");
        table.delete("user005");
        // Flushed at once so the deletes reach the table before the test writes its own rows or
        // adds an index.
        table.flush() ;
    }

    /**
     * Runs before each test: recreates the shared table, adds the startup index, loads five rows
     * and waits for the index, so every test begins from the same table and index contents.
     */
    @Before
    public void startupBefore() throws Exception {
        // Column family map passed to createOrReplaceTable, pairing cf1, cf2 and cf3 with the
        // field paths a.b, x.y and x.y.z.
        HashMap<String, String> cfMap = new HashMap<>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        // Passed as split keys; they are exactly the five ids the seed rows below use.
        String[] splitKeys = { "user001", "user002", "user003", "user004", "user005" };

        table = DBTests.createOrReplaceTable(TABLE_NAME, cfMap, splitKeys);
        // Set once here on the shared table; tests that write through table inherit this setting.
        table.setOption(Table.TableOption.BUFFERWRITE, false);

        // Leading key name.last, then name.first, then salary, with age as an included field. The
        // order spec mixes the forms 1, ASC and asc. Full scans of this index later expect the
        // seed rows in name.last order.
        TestCluster.runCommand("maprcli table index add" +
                " -path " + table.getPath() +
                " -index " + INDEX_NAME + " -indexedfields name.last:1,name.first:ASC,salary:asc" +
                " -includedfields age" );


        // The index must be registered before the list below is read, or the list could lack it.
        DBTests.waitForSchemaUpdate();

        // Fills the shared list that testSimpleScan, the ACE tests and testConditionFilterString
        // read their index from.
        tableIndexList =  DBTests.admin().getTableIndexes(table.getPath(), true);

        // Five seed rows; sorted by name.last they come out as user005, user003, user004, user001,
        // user002, the order every full scan of the startup index asserts.
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user001\", \"age\":43, \"salary\":43000, \"name\": {\"first\":\"Sam\", \"last\":\"Harris\"}}"));
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user002\", \"age\":12, \"salary\":340000, \"name\": {\"first\":\"Leon\", \"last\":\"Russel\"}}"));
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user003\", \"age\":87, \"salary\":9999999, \"name\": {\"first\":\"David\", \"last\":\"Bowie\"}}"));
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user004\", \"age\":56, \"salary\":7, \"name\": {\"first\":\"Bob\", \"last\":\"Dylan\"}}"));
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user005\", \"age\":54, \"salary\":123, \"name\": {\"first\":\"David\", \"last\":\"Ackert\"}}"));
        // Writes are flushed before the wait, so the wait below covers all five rows.
        table.flush();

        // After this returns, a test's first read of the startup index is expected to see all five
        // seed rows.
        DBTests.waitForIndexFlush(table.getPath());
    }

    /**
     * Runs after each test and does nothing when table was never set. It deletes by TABLE_NAME
     * only, so tables a test creates under other names are left to that test.
     */
    @After
    public void cleanupAfter() throws IOException, Exception
    {
        if ( table != null) {
            // Closed before the delete so no open handle remains on the table being removed.
            table.close();
            DBTests.deleteTables(TABLE_NAME);
        }
    }

    /**
     * Checks NOT_EQUAL on an index whose key field holds values of different types and is missing
     * from some rows.
     */
    @Test
    public void testOmniTypeNotEquals() throws IOException, Exception {

        String testTable = "testtable-testOmniTypeNotEquals" ;

        // The table is created, indexed and closed first, then reopened for the writes, so every
        // row goes into a table that already has index i1 on a with b included.
        try(Table t = DBTests.createOrReplaceTable(testTable)) {
            t.setOption(Table.TableOption.BUFFERWRITE, false);
            createIndex(t, "i1", "a", "b");
        }

        IndexDesc indexTableDesc = null;
        try(Table t = DBTests.getTable(testTable)) {

            // Rows 1 to 4 give a an int, a double, a string and a boolean; rows 5 and 6 have no a
            // at all, and only row 5 has the included field b.
            t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"1\",\"a\":1}"));
            t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"2\",\"a\":2.04}"));
            t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"3\",\"a\":\"three\"}"));
            t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"4\",\"a\":false}"));
            t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"5\",\"b\":true}"));
            t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"6\",\"c\":true}"));
            t.flush();
            // Writes are flushed and the index waited on before the index list is read below.
            DBTests.waitForIndexFlush(t.getPath());

            // The table has only the one index, so the first entry is i1.
            indexTableDesc = (DBTests.admin().getTableIndexes(t.getPath(), true)).iterator().next() ;
        }

        // a != 1 excludes only row 1; every other row either has a different value or type at a,
        // or no a.
        QueryCondition qc = MapRDBImpl.newCondition()
                .is("a", QueryCondition.Op.NOT_EQUAL, 1)
                .build();

        // The index table is opened on its own, and the condition runs against index rows rather
        // than the primary table.
        try(Table i = MapRDBImpl.getIndexTable(indexTableDesc)) {

            try(DocumentStream stream = i.find(qc)) {
                int count = 0 ;
                // Only the number of rows matters, so each document is discarded after being
                // counted.
                for (@SuppressWarnings("unused") Document d : stream)
                {
                    count++ ;
                }
                // 5 counts rows 2 to 6: the three whose a is another value or type plus both rows
                // with no a, so rows lacking the key field still have index rows here and satisfy
                // NOT_EQUAL.
                Assert.assertEquals(5, count);
            }
        }
    }

    /**
     * Checks that replacing a whole document drops its old index entry: the table ends with one
     * row, and its index must hold exactly one row too.
     */
    @Test
    public void testBug29167() throws IOException, Exception {

        String testTable = "testBug29167" ;
        // Each of a, b and c goes to its own column family, so the indexed fields a.inta, b.intb
        // and c.intc sit in different families.
        HashMap<String, String> cfMap = new HashMap<>();
        cfMap.put("cf1", "a");
        cfMap.put("cf2", "b");
        cfMap.put("cf3", "c");
        Table t = DBTests.createOrReplaceTable(testTable, cfMap);
        // Buffered writes are turned off on this table, as on the shared one.
        t.setOption(Table.TableOption.BUFFERWRITE, false);
        // Bound 1 runs the body once, writing only user0 with all three fields set.
        for (int i = 0; i < 1; i++ ) {
            t.insertOrReplace(
                    MapRDBImpl.newDocument("{\"_id\":\"user" + i + "\", \"a\":{\"inta\":11},\"b\":{\"intb\":12},\"c\":{\"intc\":13}}"));
        }
        // Closed before createIndex, which reads only the path from the Table object.
        t.close();

        // The index is added after user0 exists with all three fields, so it starts from that row.
        IndexDesc indexTableDesc = createIndex(t, "i1", "a.inta,b.intb,c.intc", null);

        t = DBTests.getTable(testTable);
        // insertOrReplace replaces the whole document: after this loop user0 holds only a.inta 21,
        // and after the next one only c.intc 23.
        for (int i = 0; i < 1; i++ ) {
            t.insertOrReplace(
                    MapRDBImpl.newDocument("{\"_id\":\"user" + i + "\", \"a\":{\"inta\":21}}"));
        }

        for (int i = 0; i < 1; i++ ) {
            t.insertOrReplace(
                    MapRDBImpl.newDocument("{\"_id\":\"user" + i + "\", \"c\":{\"intc\":23}}"));
        }
        // The two replaces go in with no flush call; the wait alone comes before the index is
        // read.
        DBTests.waitForIndexFlush(t.getPath());

        // Walks every index of the table; here that is only i1.
        Iterator<IndexDesc> idxItr = DBTests.admin().getTableIndexes(t.getPath(), true).iterator();
        while (idxItr.hasNext() ) {
            indexTableDesc = idxItr.next();
            Table i = MapRDBImpl.getIndexTable(indexTableDesc);
            // Full scan with no condition, counting every index row.
            Iterator<Document> dsItr = i.find().iterator();

            int docs = 0;
            while (dsItr.hasNext()) {
                docs++;
                Document document = dsItr.next();

            }
            i.close();
            // Exactly 1 row: the two replaces must leave a single index row for user0, not one per
            // version it passed through.
            assertEquals(1, docs);
        }
        t.close();

    }

    /**
     * Checks the write-tracking calls and the wait for indexes to catch up with tracked writes,
     * then counts the index rows.
     */
    @Test
    public void testRyowAPIs() throws IOException, Exception {

        String testTable = "testtable-testRyowAPIs" ;
        Table t = DBTests.createOrReplaceTable(testTable);
        t.setOption(Table.TableOption.BUFFERWRITE, false);
        // Closed before createIndex, which reads only the path from the Table object.
        t.close();
        IndexDesc indexTableDesc = createIndex(t, "i1", "a", null);

        t = DBTests.getTable(testTable);
        // The tracking calls are reached through the implementation class, so the table must be of
        // that type.
        MapRDBTableImpl tI = (MapRDBTableImpl) t;

        // Tracking must be on before the first insert so that write is included in ctx1.
        tI.beginTrackingWrites();

        try {
            // A second begin while tracking is already on must throw IllegalStateException;
            // reaching fail means it did not.
            tI.beginTrackingWrites();
            fail("beginTrackingWrites() should have thrown exception");
        } catch (IllegalStateException e) {
            // do nothing
        }

        // The one write tracked under ctx1; it has the indexed field a set to 1.
        t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user001\", \"age\":43, \"salary\":43000, \"a\":1}"));

        // Ends tracking and returns a context string for the writes made since
        // beginTrackingWrites.
        String ctx1 = tI.endTrackingWrites();

        try {
            // Ending when no tracking is active must throw DBException.
            tI.endTrackingWrites();
            fail("endTrackingWrites() should have thrown exception");
        } catch (DBException e) {
            // do nothing
        }

        // Starts tracking again from ctx1 rather than from scratch, before the bulk writes.
        tI.beginTrackingWrites(ctx1);

        int numRows = 5000 ;
        // Ids run user002 to user005000 for i from 2 to 5000, so none repeats user001 and the
        // table ends with 1 + 4999 = 5000 rows, each with a set.
        for (int i = 2; i <= numRows; i++ ) {
            t.insertOrReplace(
                    MapRDBImpl.newDocument("{\"_id\":\"user00" + i + "\", \"age\":43, \"salary\":43000, \"a\":"  + i +"}"));
        }

        String ctx2 = tI.endTrackingWrites();
        Path path = t.getPath();
        // ctx2 is decoded into the commit context that the tracker needs to tell when the indexes
        // have caught up with those writes.
        IndexSyncStateTracker trkr = tI.createIndexSyncStateTracker(CommitContextHelper.DecodeCommitContext(ctx2));

        int totalWaitTime = 0;
        // Polls for at most 60 s of summed sleeps; each sleep is the tracker's estimate capped at
        // 5000 ms, so estimates of 12000 then 3000 sleep 5000 then 3000, 8000 ms in all.
        while(totalWaitTime < (60 * 1000) && !trkr.haveIndexesSynced()) {

            long waitMs = (trkr.getEstimatedWaitMs() > 5000) ? 5000 : trkr.getEstimatedWaitMs();
            Thread.sleep(waitMs);
            totalWaitTime += waitMs;
        }

        // Checked once more after the loop, since the loop can also stop because the 60 s ran out.
        if (!trkr.haveIndexesSynced()) {
            fail("Indexes not synced after " +  totalWaitTime/1000 + " secs");
        }
        t.close();

        // The path was saved before close so the index can still be looked up afterwards; the
        // table has only i1.
        indexTableDesc = (DBTests.admin().getTableIndexes(path, true)).iterator().next() ;

        Table i = MapRDBImpl.getIndexTable(indexTableDesc);
        Iterator<Document> dsItr = i.find().iterator();

        int docs = 0;
        while (dsItr.hasNext()) {
            docs++;
            dsItr.next();
        }

        // All 5000 rows have a, so each must appear once in the index.
        assertEquals(numRows, docs);

    }

    /**
     * Scans an index that never received any row.
     */
    @Test
    public void testScanHang() throws IOException, Exception {

        Table t = DBTests.createOrReplaceTable("testtable-testScanHang");
        t.setOption(Table.TableOption.BUFFERWRITE, false);

        TestCluster.runCommand("maprcli table index add" +
                " -path " + t.getPath() +
                " -index i1 -indexedfields a");

        // numRows is 0, so this loop body never runs and no row is written before the scan.
        int numRows = 0 ;
        for (int i = 0; i < numRows; i++ ) {
            t.insertOrReplace(
                    MapRDBImpl.newDocument("{\"_id\":\"user00" + i + "\", \"age\":43, \"salary\":43000, \"a\":"  + i +"}"));
        }

        t.flush();
        DBTests.waitForIndexFlush(t.getPath());

        // The table has only i1, so the first listed index is the one to scan.
        IndexDesc indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next() ;

        Table i = MapRDBImpl.getIndexTable(indexTableDesc);
        Iterator<Document> dsItr = i.find().iterator();

        int docs = 0;
        while (dsItr.hasNext()) {
            docs++;
            dsItr.next();
        }

        // scanning an empty index table must end without hanging
        assertEquals(numRows, docs );
    }

    /**
     * Checks that increment and decrement updates, including one on a key that does not exist yet,
     * keep the index row count right.
     */
    @Test
    public void testMutation() throws IOException, Exception {

        Table t = DBTests.createOrReplaceTable("testtable-testMutation");
        t.setOption(Table.TableOption.BUFFERWRITE, false);

        // Index i1 on a with b included.
        TestCluster.runCommand("maprcli table index add" +
                " -path " + t.getPath() +
                " -index i1 -indexedfields a -includedfields b");

        final int numRows = 4;

        // user001 has a and b, user002 only a, user003 only the included field b.
        t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user001\",\"a\":25,\"b\":20}"));
        t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user002\",\"a\":15}"));
        t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user003\",\"b\":20}"));
        t.flush();

        // After these three updates: user001 has a 5 and b 19, user002 has a 10, and user003 has b
        // 19 and still no a.
        t.update("user001",  MapRDBImpl.newMutation().decrement("a", 20).decrement("b", 1));
        t.update("user002",  MapRDBImpl.newMutation().decrement("a", 5));
        t.update("user003",  MapRDBImpl.newMutation().decrement("b", 1));

        // updating a document that doesn't exist inserts it, and the index must see that insert too
        t.update("user004",  MapRDBImpl.newMutation().increment("a", 20).decrement("b", 1));

        // Flushes the four updates, user004 included, before waiting on the index.
        t.flush();
        DBTests.waitForIndexFlush(t.getPath(), 120 * 1000L);

        // The table has only i1, so the first listed index is the one to scan.
        IndexDesc indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next() ;

        Table i = MapRDBImpl.getIndexTable(indexTableDesc);
        Iterator<Document> dsItr = i.find().iterator();

        int docs = 0;
        while (dsItr.hasNext()) {
            dsItr.next();
            docs++;
        }

        // 4 counts user001 to user004, so user003, which has no a, is still counted.
        assertEquals(numRows, docs);
    }

    /**
     * Full scan of the startup index: rows come back in name.last order and each row carries its
     * indexed fields and _id.
     */
    @Test
    public void testSimpleScan() throws IOException {

        Document doc = null;
        // Taken from the list startupBefore filled; this test adds no index, so this is the
        // startup index.
        IndexDesc indexTableDesc = tableIndexList.iterator().next() ;
        // Both the index table and the stream are closed by try-with-resources once the checks
        // finish.
        try (Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
             DocumentStream stream = indexTable.find())
        {
            Iterator<Document> itr = stream.iterator();

            // First row is user005, whose name.last sorts lowest of the five.
            assertNotNull(doc = itr.next());
            assertEquals("user005", doc.getIdString());
            assertEquals("Ackert", doc.getString("name.last"));
            assertEquals("David", doc.getString("name.first"));
            // salary is read back from the index row, so indexed fields are stored in it and not
            // only used for ordering.
            assertEquals(123, doc.getInt("salary"));

            // Second in name.last order is user003; its first name equals user005's, so only
            // name.last sets this order.
            assertNotNull(doc = itr.next());
            assertEquals("user003", doc.getIdString());
            assertEquals("Bowie", doc.getString("name.last"));
            assertEquals("David", doc.getString("name.first"));
            assertEquals(9999999, doc.getInt("salary"));

            assertNotNull(doc = itr.next());
            assertEquals("user004", doc.getIdString());
            assertEquals("Dylan", doc.getString("name.last"));
            assertEquals("Bob", doc.getString("name.first"));
            assertEquals(7, doc.getInt("salary"));

            assertNotNull(doc = itr.next());
            assertEquals("user001", doc.getIdString());
            assertEquals("Harris", doc.getString("name.last"));
            assertEquals("Sam", doc.getString("name.first"));
            assertEquals(43000, doc.getInt("salary"));

            assertNotNull(doc = itr.next());
            assertEquals("user002", doc.getIdString());
            assertEquals("Russel", doc.getString("name.last"));
            assertEquals("Leon", doc.getString("name.first"));
            assertEquals(340000, doc.getInt("salary"));

            // Exactly five rows, one per seed row.
            assertFalse(itr.hasNext());
        }
    }

    /**
     * Ignored test: sets traverse and read ACEs on the default family to one other user, expects
     * the index scan to fail with AccessDeniedException, then gives both back to root, sleeps and
     * expects the usual five-row scan.
     */
    @Ignore("http://bugs.example/show_bug.cgi?id=26999")
    @Test
    public void testScanCFAces() throws IOException, InterruptedException {

        // change the aces
        DBTests.setCFAce(DBTests.getTablePath(TABLE_NAME), "default", Dbserver.DBAccessType.FamilyTraverseData, "u:mapr");
        // Both family ACEs now name the other user, so the scan below is expected to be refused.
        DBTests.setCFAce(DBTests.getTablePath(TABLE_NAME), "default", Dbserver.DBAccessType.FamilyReadData, "u:mapr");
        // expects access denied exception
        Document doc = null;
        // The startup index from the shared list, as no index has been added in this test.
        IndexDesc indexTableDesc = tableIndexList.iterator().next() ;
        try (Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
             DocumentStream stream = indexTable.find()) {
            Iterator<Document> itr = stream.iterator();
            try {
                // The access check is expected on the first next(); getIdString is never reached
                // when it throws.
                itr.next().getIdString();
                // assertNotNull(null) fails at once, so passing this line means next() did not
                // throw.
                assertNotNull(null);
            } catch (AccessDeniedException e) {
                // The expected outcome; the message is only logged.
                _logger.debug("index scan failed with an exception: " + e.getMessage());
            }
        }

        // revert the aces
        DBTests.setCFAce(DBTests.getTablePath(TABLE_NAME), "default", Dbserver.DBAccessType.FamilyTraverseData, "u:root");
        // Read goes back to root, after traverse on the line before.
        DBTests.setCFAce(DBTests.getTablePath(TABLE_NAME), "default", Dbserver.DBAccessType.FamilyReadData, "u:root");

        // Sleeps 200 s before scanning again, so the rescan happens well after the restored ACEs
        // were set.
        Thread.sleep(200 * 1000);
        // scan should work
        try (Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
             DocumentStream stream = indexTable.find())
        {
            Iterator<Document> itr = stream.iterator();

            // With access back, the five rows must return in the usual name.last order.
            assertNotNull(doc = itr.next());
            assertEquals("user005", doc.getIdString());

            assertNotNull(doc = itr.next());
            assertEquals("user003", doc.getIdString());

            assertNotNull(doc = itr.next());
            assertEquals("user004", doc.getIdString());

            assertNotNull(doc = itr.next());
            assertEquals("user001", doc.getIdString());

            assertNotNull(doc = itr.next());
            assertEquals("user002", doc.getIdString());

            assertFalse(itr.hasNext());
        }
    }

  /**
   * Ignored test: only the family read ACE moves to another user, leaving traverse as it was; the
   * scan is expected to fail, then read is given back to root and, after a 200 s sleep, the scan
   * must succeed.
   */
  @Ignore("http://bugtracker.example/show_bug.cgi?id=27406")
  @Test
  public void testScanCFAcesNoTraverse() throws IOException, InterruptedException {
    //Switch OFF the family traverse ACE.
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", DBAccessType.FamilyReadData, "u:mapr");

    // Holds each row read in the final scan.
    Document d = null;

    // The startup index from the shared list, as no index has been added in this test.
    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    try(Table indexTable = MapRDBImpl
                               .getIndexTable(indexTableDesc)) {
      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        try {
          // The first next() is where AccessDeniedException is expected; the assert after it fails
          // the test if no exception came.
          itr.next().getIdString();
          // expect exception on calling next()
          assertNotNull(null);
        } catch(AccessDeniedException ae){
          _logger.debug("index scan failed with an exception: "+ ae.getMessage());
        }
      }
    }

    //verify that on switching back ACEs, it works correctly
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", DBAccessType.FamilyReadData, "u:root");

    // Sleep for waiting long enough in order to ensure to pick up the refreshed ACE policy.
    Thread.sleep(200000);

    // Second scan after read was restored and the sleep has passed.
    try(Table indexTable = MapRDBImpl
            .getIndexTable(indexTableDesc)) {

      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        // Same five rows in name.last order as in testSimpleScan.
        assertNotNull(d = itr.next());
        assertEquals("user005", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user003", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user004", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user001", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user002", d.getIdString());
        assertFalse(itr.hasNext());
      }
    }
  }
  /**
   * Moves only the family traverse ACE to another user and leaves read unchanged; the scan must
   * still return all five rows in order. There is no restore step, since cleanupAfter deletes the
   * table.
   */
  @Test
  public void testScanCFAcesOnlyTraverse() throws IOException {
    //Set the family traverse ACE.
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", DBAccessType.FamilyTraverseData, "u:mapr");

    // Holds each row read in the scan below.
    Document d = null;

    // The startup index from the shared list, as no index has been added in this test.
    IndexDesc indexTableDesc = tableIndexList.iterator().next();

    try(Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc)) {
      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        // No AccessDeniedException is expected here; the full scan must go through.
        assertNotNull(d = itr.next());
        assertEquals("user005", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user003", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user004", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user001", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user002", d.getIdString());
        assertFalse(itr.hasNext());
      }
    }
  }
  /**
   * Ignored test: gives read and traverse on name to another user while read on name.first and
   * name.last stays with root; the scan is expected to fail, then traverse on name goes back to
   * root and all five rows are expected.
   */
  @Ignore("http://bugtracker.example/show_bug.cgi?id=27408")
  @Test
  public void testScanCFAcesParentTraverse() throws IOException {
    //Set the ACE with both traverse and read permission on the parent field
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name", DBAccessType.ColumnReadData, "u:mapr");
    // Traverse on the parent name is the ACE that is later given back to root.
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name", DBAccessType.ColumnTraverseData, "u:mapr");
    // Leaf read ACEs stay with root, so only the parent's ACEs differ from the defaults.
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first", DBAccessType.ColumnReadData, "u:root");
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.last", DBAccessType.ColumnReadData, "u:root");

    Document d = null;

    // The startup index from the shared list, as no index has been added in this test.
    IndexDesc indexTableDesc = tableIndexList.iterator().next();

    //scan the index table and verify that user doesn't have permission to view the data
    try(Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc)) {

      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        try {
          // The access check is expected on this first next().
          itr.next().getIdString();
          // expect exception on calling next()
          assertNotNull(null);
        } catch(AccessDeniedException ae){
          _logger.debug("index scan failed with an exception: "+ ae.getMessage());
        }
      }
    }

    //now switch the parent traverse ACE back
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name", DBAccessType.ColumnTraverseData, "u:root");

    //scan the index table and verify the projection of fields, for which user has ACE
    try(Table indexTable = MapRDBImpl
            .getIndexTable(indexTableDesc)) {
      // Rescan with no sleep after restoring the traverse ACE, unlike the family ACE tests.
      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        assertNotNull(d = itr.next());
        assertEquals("user005", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user003", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user004", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user001", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user002", d.getIdString());
        assertFalse(itr.hasNext());
      }
    }
  }
  /**
   * Ignored test: moves read on the indexed leaf name.first to another user, expects the scan to
   * fail, then gives it back to root and expects all five rows.
   */
  @Ignore("http://bugtracker.example/show_bug.cgi?id=27409")
  @Test
  public void testScanCFAcesLeafRead() throws IOException {
    //Test for acls on leaf nodes
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first", DBAccessType.ColumnReadData, "u:mapr");
    // Holds each row read in the final scan.
    Document d = null;

    // The startup index from the shared list, as no index has been added in this test.
    IndexDesc indexTableDesc = tableIndexList.iterator().next();

    //scan the index table and verify that user doesn't have permission to view the data
    try(Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc)) {

      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        try {
          // The access check is expected on this first next().
          itr.next().getIdString();
          // expect exception on calling next()
          assertNotNull(null);
        } catch(AccessDeniedException ae){
          _logger.debug("index scan failed with an exception: "+ ae.getMessage());
        }
      }
    }

    //now switch the leaf read ACE back
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first", DBAccessType.ColumnReadData, "u:root");

    //scan the index table and verify the projection of fields, for which user has ACE
    try(Table indexTable = MapRDBImpl
            .getIndexTable(indexTableDesc)) {
      // Rescan right after giving read on name.first back to root.
      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        assertNotNull(d = itr.next());
        assertEquals("user005", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user003", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user004", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user001", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user002", d.getIdString());
        assertFalse(itr.hasNext());
      }
    }
  }
  /**
   * Moves the traverse ACE on the included field age to another user; the scan must still return
   * all five rows in name.last order.
   */
  @Test
  public void testScanCFAcesColTraverse() throws IOException {
    //Set the traverse ACE on a single column
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "age", DBAccessType.ColumnTraverseData, "u:mapr");
    // Holds each row read in the scan below.
    Document d = null;

    // The startup index from the shared list, as no index has been added in this test.
    IndexDesc indexTableDesc = tableIndexList.iterator().next();

    //scan the index table and verify the projection of fields, for which user has ACE
    try(Table indexTable = MapRDBImpl
            .getIndexTable(indexTableDesc)) {
      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        // No exception is expected: the traverse ACE on age alone does not block the scan.
        assertNotNull(d = itr.next());
        assertEquals("user005", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user003", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user004", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user001", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user002", d.getIdString());
        assertFalse(itr.hasNext());
      }
    }
  }
  /**
   * Ignored test: sets a read ACE on name.first.init.a, a path below the string leaf name.first in
   * the seed rows, expects the scan to fail, then resets it to root and expects all five rows.
   */
  @Ignore("http://bugtracker.example/show_bug.cgi?id=27407")
  @Test
  public void testScanCFShortPath() throws IOException {
    //Set the ACE with read permission on the short path
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first.init.a", DBAccessType.ColumnReadData, "u:mapr");
    // Holds each row read in the final scan.
    Document d = null;
    // The startup index from the shared list, as no index has been added in this test.
    IndexDesc indexTableDesc = tableIndexList.iterator().next();

    //scan the index table and verify that user doesn't have permission to view the data
    try(Table indexTable = MapRDBImpl
            .getIndexTable(indexTableDesc)) {

      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        try {
          // The access check is expected on this first next().
          itr.next().getIdString();
          // expect exception on calling next()
          assertNotNull(null);
        } catch(AccessDeniedException ae){
          _logger.debug("index scan failed with an exception: "+ ae.getMessage());
        }
      }
    }

    //now switch the short path read ACE back
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first.init.a", DBAccessType.ColumnReadData, "u:root");

    //scan the index table and verify the projection of fields, for which user has ACE
    try(Table indexTable = MapRDBImpl
            .getIndexTable(indexTableDesc)) {
      // Rescan right after the ACE on the deep path went back to root.
      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        assertNotNull(d = itr.next());
        assertEquals("user005", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user003", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user004", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user001", d.getIdString());
        assertNotNull(d = itr.next());
        assertEquals("user002", d.getIdString());
        assertFalse(itr.hasNext());
      }
    }
  }
  /**
   * Builds an index over rows that already exist and checks the rows it ends up with.
   */
  @Test
  public void testInitialIndexSync() throws Exception {
    // Seed rows are removed so the scan below sees only key10 to key19.
    removeUnneededRow();
    // Millisecond timestamp suffix gives a new index name on each run.
    String i1 = "TestIndexTable" + "-testInitialIndexSync-"
            + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = null;
    Document doc = null;
    int count;
    int maxkey;
    String key;

    // One document, reused as the value for every key written below.
    Document d2 = MapRDBImpl.newDocument();
    d2.set("a.b.c", "abc").set("a.c.d", "acd");
    doc = d2;
    count = 10;
    // count << 1 doubles 10 to 20, so the loop writes key10 to key19, all with the same document.
    maxkey = count << 1;
    while (count < maxkey) {
      key = "key" + Integer.toString(count++);
      table.insert(key, doc);
    }
    // Rows are flushed before the index is created, so the index starts from ten existing rows.
    table.flush();

    // And the index, now that the keys are there
    i1Desc = this.createIndex(table, i1, "a.b.c", "a.c.d");

    // wait for initial index sync to finish
    DBTests.waitForIndexFlush(table.getPath());
    // Trigger index scan query and verify the contents.

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Every row has a.b.c equal to abc, so rows with equal keys are expected in _id order, key10
    // first.
    DocumentStream ds = indexTable.find();

    Iterator<Document> itr = ds.iterator();

    // The index must hold at least one row after the initial sync.
    assertTrue(itr.hasNext());
    count = 10;
    while (itr.hasNext()) {
      Document d = itr.next();
      // count advances with each row, so the nth row must be key(10+n); the loop checks each row
      // returned but does not itself check the count reaches 20.
      assertEquals("key" + Integer.toString(count++), d.getIdString());
      assertEquals("abc", d.getString("a.b.c"));
      assertEquals("acd", d.getString("a.c.d"));
    }
  }
  /**
   * Checks initial sync and ordering when the key field holds dates and timestamps.
   */
  @Test
  public void testInitialIndexSyncWithDates() throws Exception {
    // Seed rows are removed so only key0 to key4 are in the index.
    removeUnneededRow();
    String i1 = "TestIndexTable" + "-testInitialIndexSyncWithDates-"
            + Long.toString(System.currentTimeMillis());
    ODate date0 = ODate.parse("2012-02-02");
    ODate date1 = ODate.parse("2012-02-03");
    OTimestamp ts0 = OTimestamp.parse("2012-02-03T10:00:00.000Z");
    OTimestamp ts1 = OTimestamp.parse("2012-02-03T09:00:00.000Z");
    OTimestamp ts2 = OTimestamp.parse("2012-02-01T19:00:00.000Z");

    int i = 0;
    int count = 5;
    Document[] doc = new Document[count];
    // a.b.c holds two ODate values followed by three OTimestamp values, with a.c.d the same in
    // every row.
    doc[i++] = MapRDBImpl.newDocument().set("a.b.c", date0).set("a.c.d", "acd");
    doc[i++] = MapRDBImpl.newDocument().set("a.b.c", date1).set("a.c.d", "acd");
    doc[i++] = MapRDBImpl.newDocument().set("a.b.c", ts0).set("a.c.d", "acd");
    doc[i++] = MapRDBImpl.newDocument().set("a.b.c", ts1).set("a.c.d", "acd");
    doc[i++] = MapRDBImpl.newDocument().set("a.b.c", ts2).set("a.c.d", "acd");

    // insert the document
    for (i = 0; i < count; ++i) {
      // Rows are written key0 to key4 in array order: date0, date1, ts0, ts1, ts2.
      table.insert("key" + Integer.toString(i), doc[i]);
    }
    // Flushed before the index is created, so the index is built from existing rows.
    table.flush();

    // And the index, now that the keys are there
    IndexDesc i1Desc = this.createIndex(table, i1, "a.b.c", "a.c.d");

    // wait for initial index sync to finish
    DBTests.waitForIndexFlush(table.getPath());
    // Trigger index scan query and verify the contents.

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    DocumentStream ds = indexTable.find();

    Iterator<Document> itr = ds.iterator();

    assertTrue(itr.hasNext());
    Document d = itr.next();

    // compareTo returning 0 checks equal values; both dates sort ahead of every timestamp.
    assertEquals(date0.compareTo(d.getDate("a.b.c")), 0);
    assertTrue(itr.hasNext());
    d = itr.next();
    assertEquals(date1.compareTo(d.getDate("a.b.c")), 0);
    assertTrue(itr.hasNext());
    d = itr.next();
    // Timestamps come back earliest first, ts2, ts1, ts0, the reverse of their insert order.
    assertEquals(ts2.compareTo(d.getTimestamp("a.b.c")), 0);
    assertTrue(itr.hasNext());
    d = itr.next();
    assertEquals(ts1.compareTo(d.getTimestamp("a.b.c")), 0);
    assertTrue(itr.hasNext());
    d = itr.next();
    assertEquals(ts0.compareTo(d.getTimestamp("a.b.c")), 0);
  }

  /**
   * Checks that updates touching only fields outside the index still leave one bare index row per
   * row.
   */
  @Test
  public void testUpdatesWithNoIndexImpact() throws Exception {
    String i1 = "TestIndexTable-testUpdatesWithNoIndexImpact-"+ Long.toString(System.currentTimeMillis());
    // Seed rows are removed so the row count below equals the number of updated keys.
    removeUnneededRow();
    // Index on a.b.c with a.c.d included; the mutation below touches neither field.
    IndexDesc i1Desc = createIndex(table, i1 , "a.b.c" , "a.c.d");
    DocumentMutation mut = MapRDBImpl.newMutation();
    // b.c.d, a.d.e and y.x.y are all outside the index.
    mut.setOrReplace("b.c.d", "bcd")
      .setOrReplace("a.d.e","ace")
      .setOrReplace("y.x.y","yxy");
    int count =10;
    int maxkey = count <<1;
    int rows =0;
    // count goes 10 to 19, so key10 to key19 are updated and rows ends at 10; update on a missing
    // key creates the row.
    while (count < maxkey) {
      String key = "key"+Integer.toString(count++);  
      table.update(key,mut);
      rows++;
    }
    
    // Flushed before waiting, so the index wait covers all ten updates.
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    DocumentStream ds = indexTable.find();
    int rc =0;
    // Counts index rows while checking each one.
    for (Document d : ds) {
      rc++;
      // Size 1 means the index row holds only _id, since neither the indexed field nor the
      // included field was written.
      Assert.assertEquals(1, d.size());
    }
    // One index row per updated key; no seed rows remain.
    Assert.assertEquals(rows,rc);
  }
  /**
   * Runs string equality, in() and AND filters on the startup index.
   */
  @Test
  public void testConditionFilterString() throws Exception {

    Document doc = null;
    // The startup index from the shared list, as no index has been added in this test.
    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc);

    // Equality on the leading key with user001's last name; exactly one seed row has it.
    QueryCondition qc = MapRDBImpl.newCondition().is("name.last", QueryCondition.Op.EQUAL, "Harris").build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // A last name that no seed row has, so no rows.
    qc = MapRDBImpl.newCondition().is("name.last", QueryCondition.Op.EQUAL, "Eugene").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    ArrayList<String> blockList = new ArrayList<String>();
    blockList.add("Sam");
    blockList.add("Fisher");
    blockList.add("Harris");
    // in() with three values, only the third of which is a seed row's last name; one row.
    qc = MapRDBImpl.newCondition().in("name.last", blockList).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // remove(2) takes the int overload and drops the element at position 2, the one matching
    // value, leaving two values that match no row.
    blockList.remove(2);
    qc = MapRDBImpl.newCondition().in("name.last", blockList).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // Both conditions hold for user001's last and first names together; one row.
    qc = MapRDBImpl.newCondition()
            .and()
            .is("name.last", QueryCondition.Op.EQUAL, "Harris")
            .is("name.first", QueryCondition.Op.EQUAL, "Sam")
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // A name pair no seed row has, so no rows.
    qc = MapRDBImpl.newCondition()
            .and()
            .is("name.last", QueryCondition.Op.EQUAL, "Liu")
            .is("name.first", QueryCondition.Op.EQUAL, "Eugene")
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());


  }
  /**
   * Checks exists, notExists, typeOf, sizeOf and matches on an index, before and after a row with
   * the key field comes and goes.
   */
  @Test
  public void testConditionFilterNoBinaryComparator() throws Exception {

    Document doc = null;
    String i1 = "TestIndexTable-testConditionInteger-"+ Long.toString(System.currentTimeMillis());
    // Seed rows go first: notExists below must match only key, and user001 to user005 lack a.b.c
    // too.
    removeUnneededRow();
    // a.b.c descending then p.q as keys, with a.c.d included.
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c:desc,p.q", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    // key gets p.q and a.c.d but no a.b.c; e is outside the index.
    mut.setOrReplace("p.q", 35)
      .setOrReplace("a.c.d", 100)
      .setOrReplace("e", 1000);
    table.update("key", mut);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);

    // No row has a.b.c yet, so exists matches nothing.
    QueryCondition qc = MapRDBImpl.newCondition().exists("a.b.c").build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // check not exist
    qc = MapRDBImpl.newCondition().notExists("a.b.c").build();
    // key is returned with its other index fields though a.b.c is absent.
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key", doc.getIdString());
    Assert.assertEquals(100, doc.getInt("a.c.d"));
    Assert.assertEquals(35, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // update and set value for exists check
    mut.setOrReplace("a.b.c", "xyz")
      .setOrReplace("p.q", 20)
      .setOrReplace("a.c.d", 12)
      .setOrReplace("e", 18);
    // The same mutation object now also sets a.b.c to xyz; key1 is expected to end with a.b.c xyz,
    // p.q 20 and a.c.d 12.
    table.update("key1", mut);
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    // Only key1 has a.b.c now.
    qc = MapRDBImpl.newCondition().exists("a.b.c").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // xyz is a string, so typeOf INT matches nothing.
    qc = MapRDBImpl.newCondition().typeOf("a.b.c", Value.Type.INT).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // Returns key1 only: key, with no a.b.c, is not expected to satisfy notTypeOf.
    qc = MapRDBImpl.newCondition().notTypeOf("a.b.c", Value.Type.INT).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // typeOf STRING picks key1, whose a.b.c is text.
    qc = MapRDBImpl.newCondition().typeOf("a.b.c", Value.Type.STRING).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // sizeOf counts the string's characters: xyz has 3, so EQUAL 5 matches nothing and EQUAL 3
    // below matches key1.
    qc = MapRDBImpl.newCondition().sizeOf("a.b.c", QueryCondition.Op.EQUAL, 5).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().sizeOf("a.b.c", QueryCondition.Op.EQUAL, 3).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // xyz contains no m.
    qc = MapRDBImpl.newCondition().matches("a.b.c", ".*m.*").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // notMatches also returns only key1; key, which lacks the field, is again left out.
    qc = MapRDBImpl.newCondition().notMatches("a.b.c", ".*m.*").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // xyz contains y, so key1 matches.
    qc = MapRDBImpl.newCondition().matches("a.b.c", ".*y.*").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    // this would remove index row key1 and first example will show up again
    table.delete("key1");
    // Flushed before the wait so the index drops key1's row before the next reads.
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    // check not exist
    qc = MapRDBImpl.newCondition().exists("a.b.c").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    // With key1 gone no row has a.b.c again.
    Assert.assertFalse(itr.hasNext());
    // check not exist
    qc = MapRDBImpl.newCondition().notExists("a.b.c").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key", doc.getIdString());
    Assert.assertEquals(100, doc.getInt("a.c.d"));
    Assert.assertEquals(35, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());


    // key1 comes back with a.b.c as the int 5, so the type checks flip: STRING matches nothing,
    // notTypeOf STRING and typeOf INT match key1.
    mut.setOrReplace("a.b.c", 5)
      .setOrReplace("p.q", 20)
      .setOrReplace("a.c.d", 12)
      .setOrReplace("e", 18);
    table.update("key1", mut);
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());
    qc = MapRDBImpl.newCondition().exists("a.b.c").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals(5, doc.getInt("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().typeOf("a.b.c", Value.Type.STRING).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().notTypeOf("a.b.c", Value.Type.STRING).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals(5, doc.getInt("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().typeOf("a.b.c", Value.Type.INT).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertEquals("key1", doc.getIdString());
    Assert.assertEquals(5, doc.getInt("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

  }
  /**
   * Runs integer ranges, AND and OR filters and projections on a two-key index.
   */
  @Test
  public void testConditionFilterInteger() throws Exception {

    Document doc = null;
    String i1 = "TestIndexTable-testConditionInteger-"+ Long.toString(System.currentTimeMillis());
    // Seed rows stay in the table here; they have none of a.b.c, p.q or a.c.d, so none of the
    // conditions below matches them.
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c,p.q", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    // key gets a.b.c 5, p.q 35 and a.c.d 100; key1 below gets 11, 20 and 12.
    mut.setOrReplace("a.b.c", 5)
      .setOrReplace("p.q", 35)
      .setOrReplace("a.c.d", 100)
      .setOrReplace("e", 1000);
    table.update("key", mut);
    mut.setOrReplace("a.b.c", 11)
      .setOrReplace("p.q", 20)
      .setOrReplace("a.c.d", 12)
      .setOrReplace("e", 18);
    table.update("key1", mut);

    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Only key has a.b.c 5.
    QueryCondition qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // a.b.c < 10 picks key (5), and its a.c.d of 100 passes >= 50; key1 fails both.
    qc = MapRDBImpl.newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.LESS, 10)
            .is("a.c.d", QueryCondition.Op.GREATER_OR_EQUAL, 50)
            .close()
            .build();
    // Projects only a.b.c, so a.c.d is absent from the result though the filter used it.
    stream = indexTable.find(qc, new String[] {"a.b.c"});
    itr = stream.iterator();
    doc = itr.next();
    Assert.assertEquals(5, doc.getInt("a.b.c"));
    Assert.assertEquals("key", doc.getIdString());
    try {
      // getInt on a path missing from the document throws NoSuchElementException; the empty catch
      // is the expected path.
      doc.getInt("a.c.d");
      Assert.fail("Expect NoSuchElementException");
    } catch (NoSuchElementException e) {
    }
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // Filter only on included a.c.d: 12 < 15 picks key1, and 100 does not pass.
    qc = MapRDBImpl.newCondition().is("a.c.d", QueryCondition.Op.LESS, 15).build();
    stream = indexTable.find(qc, new String[] {"a.b.c"});
    itr = stream.iterator();
    doc = itr.next();
    Assert.assertEquals(11, doc.getInt("a.b.c"));
    Assert.assertEquals("key1", doc.getIdString());
    try {
      doc.getInt("a.c.d");
      Assert.fail("Expect NoSuchElementException");
    } catch (NoSuchElementException e) {
    }
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // key passes both: 5 < 10 and 35 >= 20; key1 fails the first.
    qc = MapRDBImpl.newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.LESS, 10)
            .is("p.q", QueryCondition.Op.GREATER_OR_EQUAL, 20)
            .close()
            .build();
    stream = indexTable.find(qc, new String[] {"a.b.c"});
    itr = stream.iterator();
    doc = itr.next();
    Assert.assertEquals(5, doc.getInt("a.b.c"));
    Assert.assertEquals("key", doc.getIdString());
    try {
      // p.q was used in the filter but not projected, so reading it must throw.
      doc.getInt("p.q");
      Assert.fail("Expect NoSuchElementException");
    } catch (NoSuchElementException e) {
    }
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // Range 1 <= a.b.c < 10 written upper bound first; key only.
    qc = MapRDBImpl.newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.LESS, 10)
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
            .close()
            .build();
    stream = indexTable.find(qc, new String[] {"a.b.c"});
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // Same range with the bounds in the other order and no projection; the next query repeats it
    // unchanged.
    qc = MapRDBImpl.newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
            .is("a.b.c", QueryCondition.Op.LESS, 10)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());
    qc = MapRDBImpl.newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
            .is("a.b.c", QueryCondition.Op.LESS, 10)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // The range from 1 up to but not including 3 holds neither 5 nor 11.
    qc = MapRDBImpl.newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.LESS, 3)
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // a.b.c < 3 already rules out both rows.
    qc = MapRDBImpl.newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.LESS, 3)
            .is("p.q", QueryCondition.Op.GREATER_OR_EQUAL, 41)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // key matches: 5 < 10 and 35 > 20.
    qc = MapRDBImpl.newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.LESS, 10)
            .is("p.q", QueryCondition.Op.GREATER, 20)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);

    // Both rows qualify, 5 and 11, so two next calls succeed.
    qc = MapRDBImpl.newCondition()
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 5)
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    doc = itr.next();
    System.out.println(doc);

    // OR: 11 fails both arms, 5 passes <= 7, so only key.
    qc = MapRDBImpl.newCondition()
            .or()
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 12)
            .is("a.b.c", QueryCondition.Op.LESS_OR_EQUAL, 7)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);

    // Neither 5 nor 11 is >= 12 or <= 2.
    qc = MapRDBImpl.newCondition()
            .or()
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 12)
            .is("a.b.c", QueryCondition.Op.LESS_OR_EQUAL, 2)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // No a.b.c reaches 12, and p.q values 35 and 20 are not < 20.
    qc = MapRDBImpl.newCondition()
            .or()
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 12)
            .is("p.q", QueryCondition.Op.LESS, 20)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // key1's p.q 20 passes <= 20; key passes neither arm.
    qc = MapRDBImpl.newCondition()
            .or()
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 12)
            .is("p.q", QueryCondition.Op.LESS_OR_EQUAL, 20)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // Only key has a.c.d >= 25 (100 against key1's 12).
    qc = MapRDBImpl.newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
            .is("a.c.d", QueryCondition.Op.GREATER_OR_EQUAL, 25)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());
  }

  /**
   * Checks which fields come back for different projections on an index with two keys and two
   * included fields.
   */
  @Test
  public void testIndexProjection() throws Exception {

    String i1 = "TestIndexTable-testConditionInteger-" + Long.toString(System.currentTimeMillis());
    // Keys a.b.c and p.q, included a.c.d and m.n; m.n is a number in key and a map in key1.
    IndexDesc i1Desc =  createIndex(table, i1, "a.b.c,p.q", "a.c.d,m.n");

    /* create few documents */
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5)
        .setOrReplace("p.q", 35)
        .setOrReplace("a.c.d", 100)
        .setOrReplace("m.n", 717)
        .setOrReplace("e", 1000);
    // key: a.b.c 5, p.q 35, a.c.d 100, m.n 717.
    table.update("key", mut);

    /* another one */
    mut.setOrReplace("a.b.c", 11)
        .setOrReplace("p.q", 20)
        .setOrReplace("a.c.d", 12)
        .setOrReplace("m.n", (Map) MapRDBImpl.newDocument().set("z", 818))
        .setOrReplace("e", 18);
    // key1: a.b.c 11, p.q 20, a.c.d 12, and m.n holding a map with z 818.
    table.update("key1", mut);

    /* flush */
    table.flush();

    /* wait for all the records to get flushed into index */
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);

    /* a.b.c = 5 */
    QueryCondition qc = MapRDBImpl.newCondition()
        .is("a.b.c", QueryCondition.Op.EQUAL, 5)
        .build();

    // No projection: every indexed and included field comes back.
    DocumentStream stream = indexTable.find(qc);

    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    assertEquals("key", doc.getIdString());
    assertEquals(5, doc.getInt("a.b.c"));
    assertEquals(100, doc.getInt("a.c.d"));
    assertEquals(35, doc.getInt("p.q"));
    assertEquals(717, doc.getInt("m.n"));
    assertFalse(itr.hasNext());

    /* 1 <= a.b.c < 10 */
    qc = MapRDBImpl.newCondition()
        .and()
          .is("a.b.c", QueryCondition.Op.LESS, 10)
          .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
        .close()
        .build();

    stream = indexTable.find(qc, new String[] {"a.b.c"});

    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertEquals("key", doc.getIdString());
    assertEquals(5, doc.getInt("a.b.c"));
    /* size=2, 1 = "_ID" & 2 = "a.b.c" */
    assertEquals (doc.size(), 2);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition()
        .and()
        .is("a.b.c", QueryCondition.Op.LESS, 10)
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
        .close()
        .build();

    // An included field can be projected alone, giving _id and a.
    stream = indexTable.find(qc, new String[] {"a.c.d"});

    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertEquals("key", doc.getIdString());
    assertEquals(100, doc.getInt("a.c.d"));
    /* size=2, 1 = "_ID" & 2 = "a.c.d" */
    assertEquals (doc.size(), 2);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition()
        .and()
        .is("a.b.c", QueryCondition.Op.LESS, 10)
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
        .close()
        .build();

    // Top-level size 3: _id, a and p.
    stream = indexTable.find(qc, new String[] {"a.b.c", "p.q"});

    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertEquals("key", doc.getIdString());
    assertEquals(5, doc.getInt("a.b.c"));
    assertEquals(35, doc.getInt("p.q"));
    assertEquals (doc.size(), 3);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition()
        .and()
        .is("a.b.c", QueryCondition.Op.LESS, 10)
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
        .close()
        .build();

    // _id, a and m, size 3; m.n is the number 717 in this row.
    stream = indexTable.find(qc, new String[] {"a.b.c", "m.n"});

    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertEquals("key", doc.getIdString());
    assertEquals(5, doc.getInt("a.b.c"));
    assertEquals(717, doc.getInt("m.n"));
    assertEquals (doc.size(), 3);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition()
        .is("a.b.c", QueryCondition.Op.EQUAL, 11)
        .build();

    // Projects a path inside key1's m.n map; the result nests z under m and n, so the top level is
    // just _id and m.
    stream = indexTable.find(qc, new String[] {"m.n.z"});

    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertEquals(818, doc.getInt("m.n.z"));
    assertEquals (doc.size(), 2);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition()
        .is("a.b.c", QueryCondition.Op.EQUAL, 11)
        .build();

    // m.n.p is not in key1's map: the row still comes back, checked only for its _id.
    stream = indexTable.find(qc, new String[] {"m.n.p"});

    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition()
        .is("a.b.c", QueryCondition.Op.EQUAL, 11)
        .build();

    // u.f.o is in neither the index nor the row; the matched row is still returned.
    stream = indexTable.find(qc, new String[] {"u.f.o"});

    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition()
        .is("a.b.c", QueryCondition.Op.EQUAL, 11)
        .build();

    // Projecting _id alone still returns the matching row.
    stream = indexTable.find(qc, new String[] {"_id"});

    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertFalse(itr.hasNext());

  }
  /**
   * Writes a map and an array into the key fields, then scalar values, and checks what the index
   * matches each time.
   */
  @Test
  public void testErrorEncoding() throws Exception {

    String i1 = "TestIndexTable-testConditionInteger-" + Long.toString(System.currentTimeMillis());
    // Seed rows stay; none has a.b.c, so they never match the conditions.
    IndexDesc i1Desc =  createIndex(table, i1, "a.b.c,p.q", "a.c.d");

    /* create a document whose indexed fields have mismatching types */
    DocumentMutation mut = MapRDBImpl.newMutation();
    // a.b.c gets a map and p.q an array instead of scalars; a.c.d and e get plain numbers.
    mut.setOrReplace("a.b.c", (Map) MapRDBImpl.newDocument().set("eliu", 5))
        .setOrReplace("p.q", Arrays.asList("o", "p", "q"))
        .setOrReplace("a.c.d", 100)
        .setOrReplace("e", 1000);

    table.update("key", mut);


    /* flush */
    table.flush();

    /* wait for all the records to get flushed into index */
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);

    /* a.b.c = 5 */
    QueryCondition qc = MapRDBImpl.newCondition()
        .is("a.b.c", QueryCondition.Op.EQUAL, 5)
        .build();

    DocumentStream stream = indexTable.find(qc, new String[] {"a.b.c"});

    Iterator<Document> itr = stream.iterator();
    // No row matches a.b.c = 5; the 5 inside the map at a.b.c does not count.
    assertFalse(itr.hasNext());

    /* correct values for "a.b.c" and "p.q" */
    mut.setOrReplace("a.b.c", 11)
        .setOrReplace("p.q", "Eugene")
        .setOrReplace("a.c.d", 12)
        .setOrReplace("e", 18);
    // Overwrites key with scalar key values, 11 for a.b.c and a string for p.q.
    table.update("key", mut);

    /* wait for all the records to get flushed into index */
    DBTests.waitForIndexFlush(table.getPath());

    qc = MapRDBImpl.newCondition()
        .and()
        .is("a.b.c", QueryCondition.Op.GREATER, 10)
        .is("p.q", QueryCondition.Op.EQUAL, "Eugene")
        .close()
        .build();

    stream = indexTable.find(qc, new String[] {"a.b.c"});

    itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    // One row, key, now with a.b.c 11 > 10 and the matching p.q.
    assertFalse(itr.hasNext());

  }
  /**
   * Casts four fields to INT, LONG, FLOAT and DOUBLE and checks the cast values stored for each
   * source type.
   */
  @Test
  public void testCastToNumeric() throws Exception {


    String i1 = "TestIndexTable-testCastToNumeric-" + Long.toString(System.currentTimeMillis());
    // Four cast keys over i, l, f and d; queries name them $0 to $3 in that order. The whole spec
    // is wrapped in single quotes.
    IndexDesc i1Desc =  createIndex(table, i1, "'$CAST(i@INT),$CAST(l@LONG),$CAST(f@FLOAT),$CAST(d@DOUBLE)'", null);

    /* create few documents */
    DocumentMutation mut = MapRDBImpl.newMutation();
    // The string 1357 in all four fields, read as a number by each cast.
    mut.setOrReplace("i", "1357")
        .setOrReplace("l", "1357")
        .setOrReplace("f", "1357")
        .setOrReplace("d", "1357");
    table.update("fromString", mut);

      mut = MapRDBImpl.newMutation();
      // 32767, exact in every target type.
      mut.setOrReplace("i", 32767)
          .setOrReplace("l", 32767)
          .setOrReplace("f", 32767)
          .setOrReplace("d", 32767);
      table.update("fromShort", mut);

      mut = MapRDBImpl.newMutation();
      // Integer.MAX_VALUE, 2147483647, exact as INT and LONG but rounded as FLOAT.
      mut.setOrReplace("i", Integer.MAX_VALUE)
          .setOrReplace("l", Integer.MAX_VALUE)
          .setOrReplace("f", Integer.MAX_VALUE)
          .setOrReplace("d", Integer.MAX_VALUE);
      table.update("fromInt", mut);

      mut = MapRDBImpl.newMutation();
      // Long.MAX_VALUE in every field; its INT cast is checked below.
      mut.setOrReplace("i", Long.MAX_VALUE)
          .setOrReplace("l", Long.MAX_VALUE)
          .setOrReplace("f", Long.MAX_VALUE)
          .setOrReplace("d", Long.MAX_VALUE);
      table.update("fromLong", mut);

      mut = MapRDBImpl.newMutation();
      // A float value in every field.
      mut.setOrReplace("i", (float) 31400)
          .setOrReplace("l", (float) 31400)
          .setOrReplace("f", (float) 31400)
          .setOrReplace("d", (float) 31400);
      table.update("fromFloat", mut);

      mut = MapRDBImpl.newMutation();
      // A double with a fraction; INT and LONG keep the whole part 3.
      mut.setOrReplace("i", 3.142345678)
          .setOrReplace("l", 3.142345678)
          .setOrReplace("f", 3.142345678)
          .setOrReplace("d", 3.142345678);
      table.update("fromDouble", mut);

      mut = MapRDBImpl.newMutation();
      // Booleans only in i and l; f and d stay unset for this row.
      mut.setOrReplace("i", true)
          .setOrReplace("l", false);
      table.update("fromBool", mut);

      mut = MapRDBImpl.newMutation();
      // Byte buffers holding the text 1000000, expected to read as that number in every cast.
      mut.setOrReplace("i", Bytes.toByteBuffer("1000000"))
          .setOrReplace("l", Bytes.toByteBuffer("1000000"))
          .setOrReplace("d", Bytes.toByteBuffer("1000000"))
          .setOrReplace("f", Bytes.toByteBuffer("1000000"));
      table.update("fromBinary", mut);

      mut = MapRDBImpl.newMutation();
      // Explicit nulls in all four fields.
      mut.setNull("i")
          .setNull("l")
          .setNull("d")
          .setNull("f");
      table.update("fromNull", mut);

    /* flush */
    table.flush();

    /* wait for all the records to get flushed into index */
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Used to turn conditions on the cast keys into scan ranges.
    MetaTable indexMetaTable = indexTable.getMetaTable();

    QueryCondition qc = MapRDBImpl.newCondition()
        .is("$0", QueryCondition.Op.EQUAL, 1357)
        .build();

    // getScanRanges derives index key ranges from the condition on $0; the first range's condition
    // is then ANDed with the user condition to form the query.
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);

    QueryCondition userCond = MapRDBImpl.newCondition()
        .is("$0", QueryCondition.Op.EQUAL, 1357)
        .build();

    // User filter plus the key range of the first scan range.
    QueryCondition finalCond = MapRDBImpl.newCondition()
        .and()
        .condition(userCond)
        .condition(scanRanges.get(0).getCondition())
      .close()
      .build();

    Iterator<Document> dsItr = indexTable.find(finalCond).iterator();
    Document doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromString", doc.getIdString());
    // $1 to $3 of the same row hold the string's value as long, float and double.
    assertEquals(1357L, doc.getLong("$1"));
    assertEquals(1357.0, doc.getFloat("$2"), 0);
    assertEquals(1357.0, doc.getDouble("$3"), 0);

    qc = MapRDBImpl.newCondition()
        .is("$0", QueryCondition.Op.EQUAL, 32767)
        .build();

    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);

    userCond = MapRDBImpl.newCondition()
        .is("$0", QueryCondition.Op.EQUAL, 32767)
        .build();

    finalCond = MapRDBImpl.newCondition()
        .and()
        .condition(userCond)
        .condition(scanRanges.get(0).getCondition())
        .close()
        .build();

    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromShort", doc.getIdString());
    assertEquals(32767L, doc.getLong("$1"));
    assertEquals(32767.0, doc.getFloat("$2"), 0);
    assertEquals(32767.0, doc.getDouble("$3"), 0);

    // Queried directly with a condition on $1, without scan ranges.
    qc = MapRDBImpl.newCondition()
        .is("$1", QueryCondition.Op.EQUAL, Integer.MAX_VALUE)
        .build();

    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromInt", doc.getIdString());
    assertEquals(2147483647L, doc.getLong("$1"));
    // A float keeps 24 significant bits, so 2147483647 rounds up to 2147483648.0.
    assertEquals(2147483648.0, doc.getFloat("$2"), 0);
    assertEquals(2147483647.0, doc.getDouble("$3"), 0);

    qc = MapRDBImpl.newCondition()
        .is("$1", QueryCondition.Op.EQUAL, Long.MAX_VALUE)
        .build();

    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromLong", doc.getIdString());
    // Long.MAX_VALUE is 0x7FFFFFFFFFFFFFFF; keeping its low 32 bits, all ones, gives the int -1,
    // the same as a Java (int) cast.
    assertEquals(-1, doc.getInt("$0"));
    // 9.223372036854776E18 is 2^63, the nearest float and double to Long.MAX_VALUE.
    assertEquals(9.223372036854776E18, doc.getFloat("$2"), 0);
    assertEquals(9.223372036854776E18, doc.getDouble("$3"), 0);

    // Scan ranges come from a condition on $0, while the user filter below is on $2.
    qc = MapRDBImpl.newCondition()
        .is("$0", QueryCondition.Op.EQUAL, (float) 31400)
        .build();

    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);

    userCond = MapRDBImpl.newCondition()
        .is("$2", QueryCondition.Op.EQUAL, (float) 31400)
        .build();

    finalCond = MapRDBImpl.newCondition()
        .and()
        .condition(userCond)
        .condition(scanRanges.get(0).getCondition())
        .close()
        .build();

    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromFloat", doc.getIdString());
    // 31400 is exact in every target type.
    assertEquals(31400, doc.getInt("$0"));
    assertEquals(31400.0, doc.getLong("$1"), 0);
    assertEquals(31400.0, doc.getDouble("$3"), 0);

    // 3.142345678 cast to INT is 3, so the ranges come from $0 = 3 while the user filter uses the
    // full double on $3.
    qc = MapRDBImpl.newCondition()
        .is("$0", QueryCondition.Op.EQUAL, 3)
        .build();

    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);

    userCond = MapRDBImpl.newCondition()
        .is("$3", QueryCondition.Op.EQUAL, 3.142345678)
        .build();

    finalCond = MapRDBImpl.newCondition()
        .and()
        .condition(userCond)
        .condition(scanRanges.get(0).getCondition())
        .close()
        .build();

    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromDouble", doc.getIdString());
    assertEquals(3, doc.getInt("$0"));
    assertEquals(3.0, doc.getLong("$1"), 0);
    // 3.142345678 stored as a FLOAT and read back as a double gives 3.142345666885376, the nearest
    // float.
    assertEquals(3.142345666885376, doc.getFloat("$2"), 0);

    // true in i casts to INT 1; false in l casts to LONG 0.
    qc = MapRDBImpl.newCondition()
        .is("$0", QueryCondition.Op.EQUAL, 1)
        .build();

    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromBool", doc.getIdString());
    assertEquals(0L, doc.getLong("$1"));

    // The binary text 1000000 is matched through the INT key.
    qc = MapRDBImpl.newCondition()
        .is("$0", QueryCondition.Op.EQUAL,  1000000)
        .build();

    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromBinary", doc.getIdString());
    assertEquals(1000000, doc.getLong("$1"));
    assertEquals(1000000.0, doc.getFloat("$2"), 0);
    assertEquals(1000000.0, doc.getDouble("$3"), 0);

    // Only fromNull has NULL at $0; rows with no i at all, such as the seed rows, are not expected
    // to match.
    qc = MapRDBImpl.newCondition()
        .typeOf("$0", Value.Type.NULL)
        .build();

    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromNull", doc.getIdString());
    assertEquals(Value.Type.NULL, doc.getValue("$1").getType());
    assertEquals(Value.Type.NULL, doc.getValue("$2").getType());
    assertEquals(Value.Type.NULL, doc.getValue("$3").getType());

  }

  // Involves tests which have casting  between different primitive data types  
  @Test
  public void testCastCompositeIndexesString() throws Exception {
    // Timestamp suffix gives a new index name on each run.
    String i1 = "TestIndexTable-testCastCompIndexesString-"+Long.toString(System.currentTimeMillis());
    // create composite index cast to string type.
    IndexDesc i1Desc = createIndex(table,i1,"'$CAST(a@STRING),$CAST(b@STRING),$CAST(c@STRING(8)'",null);

    // insert all the different types
    DocumentMutation mut = MapRDBImpl.newMutation();
    
    /* Insert simple int field types */
    mut.setOrReplace("a",1234).setOrReplace("b",56).setOrReplace("c", 111122223);  
    // Row k1: ints throughout; c, 111122223, has 9 digits, so its 8-character cast keeps 11112222.
    table.update("k1",mut);
    // k2 reuses the mutation with new values; c, 12345678, already fits 8 characters.
    mut.setOrReplace("a",1).setOrReplace("b", 2345678).setOrReplace("c", 12345678);  
    table.update("k2",mut);
    
    /* Insert float-boolean field types */
    mut.setOrReplace("a",1.2345678901234567890e35f).setOrReplace("b", false).setOrReplace("c", true);  
    // k3: a float and two booleans, stored as their text forms.
    table.update("k3",mut);
    
    /* Insert boolean -  string field types */
    mut.setOrReplace("a",true).setOrReplace("b", "bval").setOrReplace("c", "stringlengthmorethan8");  
    // k4: c's text is longer than 8 characters and is cut to its first 8.
    table.update("k4",mut);
    
    /* Insert long - double field types */
    mut.setOrReplace("a",Long.MAX_VALUE).setOrReplace("b", 1.2345678901234567890e35).setOrReplace("c", 1.2345678901234567890e35);  
    // k5: Long.MAX_VALUE and two doubles; c keeps only the first 8 characters of the double's
    // text.
    table.update("k5",mut);
    
    /* Insert byte type */
    mut.setOrReplace("a",Bytes.toByteBuffer("testStringA")).setOrReplace("b", Bytes.toByteBuffer("testStringB")).setOrReplace("c", Bytes.toByteBuffer("testStringC"));  
    // k6: byte buffers read as the text they hold, with c cut to 8 characters.
    table.update("k6",mut);
   
    /* Insert Date field types */
    ODate date1 = ODate.parse("1977-05-20");
    ODate date2 = ODate.parse("2006-02-07");
    mut.setOrReplace("a",date1).setOrReplace("b", date2).setOrReplace("c", date2);  
    // days: dates stored as their text, with c keeping 8 of 10 characters.
    table.update("days",mut);
    
	/* Insert Time field types */
    OTime t1 = OTime.parse("09:01:39.001");
    OTime t2 = OTime.parse("23:59:25.234");
    mut.setOrReplace("a",t1).setOrReplace("b", t2).setOrReplace("c", t2);  
    // times: c keeps 8 characters, which drops the milliseconds.
    table.update("times",mut);

    /* Insert timestamp field types */
    OTimestamp ts1 = OTimestamp.parse("2017-06-17T13:30:05.999Z");
    OTimestamp ts2 = OTimestamp.parse("1947-08-15T00:05:59.156Z");
    mut.setOrReplace("a",ts1).setOrReplace("b", ts2).setOrReplace("c", ts2);  
    // timestamps row; c keeps the first 8 characters of the timestamp text.
    table.update("timestamps",mut);

    /* Insert null field type */
    mut.setNull("a").setNull("b");
    // null row: a and b set to null.
    table.update("null",mut);

    // flush the table.
    table.flush();

    // Do not execute query before flushing out all data to the index table!
    DBTests.waitForIndexFlush(table.getPath());

    // Open the index table to check if keys are inserted correctly
    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Used to turn the first condition into scan ranges.
    MetaTable indexMetaTable = indexTable.getMetaTable();

    QueryCondition qc;
    Iterator<Document> dsItr;
    Document doc;
    List<ScanRange> scanRanges;
    QueryCondition userCond;
    QueryCondition finalCond;

    // Test:05 INT or LONG case. Expect Scan range
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1234").build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
     
    userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1234").build();
    // Scan ranges from the string condition on $0, ANDed with the same condition.
    finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("k1",doc.getIdString());
    Assert.assertEquals("56",doc.getString("$1"));
    // The 9-digit value in c comes back as its first 8 digits.
    Assert.assertEquals("11112222",doc.getString("$2"));
    
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("k2",doc.getIdString());
    Assert.assertEquals("2345678",doc.getString("$1"));
    Assert.assertEquals("12345678",doc.getString("$2"));

    // Test:06 FLOAT, BOOLEAN  Expect JSONfied strings
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1.2345679e+35").build();
    // The float text has 8 significant digits, 1.2345679e+35, not the 17 a double would give.
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("k3",doc.getIdString());
    Assert.assertEquals("false",doc.getString("$1"));
    Assert.assertEquals("true",doc.getString("$2"));

    // Test:07 Boolean, String Expect JSONfied strings.
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "true").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("k4",doc.getIdString());
    Assert.assertEquals("bval",doc.getString("$1"));
    // stringlengthmorethan8 cut to 8 characters gives stringle.
    Assert.assertEquals("stringle",doc.getString("$2"));

    // Test:08 INTerger or LONG, DOUBLE Expect String 
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "9223372036854775807").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("k5",doc.getIdString());
    // The double in b keeps 17 significant digits, 1.2345678901234568e+35, and c gets the first 8
    // characters of that text.
    Assert.assertEquals("1.2345678901234568e+35",doc.getString("$1"));
    Assert.assertEquals("1.234567",doc.getString("$2"));

    // Test:09 BYTE Expect string
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "testStringA").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("k6",doc.getIdString());
    Assert.assertEquals("testStringB",doc.getString("$1"));
    // Binary in b comes back whole as text; c gives testStri.
    Assert.assertEquals("testStri",doc.getString("$2"));

    // Test:10 Date Expect only "yyyy-MM-dd" 
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "1977-05-20").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("days",doc.getIdString());
    Assert.assertEquals("2006-02-07",doc.getString("$1"));
    Assert.assertEquals("2006-02-",doc.getString("$2"));

    // Test:11 Time Expect only "HH:mm:ss.SSS" 
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "09:01:39.001").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("times",doc.getIdString());
    Assert.assertEquals("23:59:25.234",doc.getString("$1"));
    // The time in c loses its last 4 characters, the dot and milliseconds.
    Assert.assertEquals("23:59:25",doc.getString("$2"));

    // Test:12 Timestamp
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "2017-06-17T13:30:05.999Z").build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("timestamps",doc.getIdString());
    Assert.assertEquals("1947-08-15T00:06:00.-844Z",doc.getString("$1"));
    Assert.assertEquals("1947-08-",doc.getString("$2"));

    // Test:13 Null 
    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("null",doc.getIdString());
    // The row with null a and b holds NULL at $1 as well.
    Assert.assertEquals(Value.Type.NULL,doc.getValue("$1").getType());

  }
  // This tests casting from INT/LONG/STRING/TIMESTAMP/DATE/BINARY/NULL
  @Test
  public void testCastToTimestamp() throws Exception {
    // Timestamp suffix gives a new index name on each run.
    String i1 = "TestIndexTable-testCastToTimestamp-"+Long.toString(System.currentTimeMillis());
    // create index and cast to timestamp type.
    IndexDesc i1Desc = createIndex(table,i1,"'$CAST(a@TIMESTAMP)'",null);

    // insert all the different types
    DocumentMutation mut = MapRDBImpl.newMutation();
    // 732000 ms is 12 min 12 s past the epoch, the instant test 01 queries.
    mut.setOrReplace("a",732000);
    table.update("fromInt",mut);

    /* This records translates to "2017-06-17T12:12:12.456Z" */
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a",1497701532456L);
    table.update("fromLong",mut);

    mut = MapRDBImpl.newMutation();
    // Text with a space between date and time, expected to read as the same instant in UTC.
    mut.setOrReplace("a","2006-02-07 12:36:02.750");
    table.update("fromString",mut);

    OTimestamp ts = OTimestamp.parse("1977-01-02T04:59:59.267Z");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a",ts);
    table.update("fromTimestamp",mut);

    ODate date = ODate.parse("1977-05-20");
    mut = MapRDBImpl.newMutation();
    // A date is expected to become midnight UTC of that day.
    mut.setOrReplace("a",date);
    table.update("fromDate",mut);

    mut = MapRDBImpl.newMutation();
    // A byte buffer holding text in the same form as fromString.
    mut.setOrReplace("a",Bytes.toByteBuffer("2020-12-31 20:20:20.020"));
    table.update("fromBinary",mut);

    mut = MapRDBImpl.newMutation();
    mut.setNull("a");
    table.update("fromNull",mut);

    // flush the table.
    table.flush();

    // Do not execute query before flushing out all data to the index table!
    DBTests.waitForIndexFlush(table.getPath());

    // Open the index table to check if keys are inserted correctly
    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Used to turn the first condition into scan ranges.
    MetaTable indexMetaTable = indexTable.getMetaTable();

    QueryCondition qc;
    Iterator<Document> dsItr;
    Document doc;
    List<ScanRange> scanRanges;
    QueryCondition userCond;
    QueryCondition finalCond;

    // Test:01 Expect int
    OTimestamp ts1 = OTimestamp.parse("1970-01-01T00:12:12.000Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
     
    userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    // Ranges from the $0 timestamp condition, combined with it by AND.
    finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromInt",doc.getIdString());
    
    // Test:02 Expect Timestamp
    ts1 = OTimestamp.parse("2017-06-17T12:12:12.456Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromLong",doc.getIdString());

    // Test:03 Expect TS
    ts1 = OTimestamp.parse("2006-02-07T12:36:02.750Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromString",doc.getIdString());

    // Test:04 TimestampASJSONTAG Expect
    ts1 = OTimestamp.parse("1977-01-02T04:59:59.267Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromTimestamp",doc.getIdString());

    // Test:07 DATEASJSONTAG
    ts1 = OTimestamp.parse("1977-05-20T00:00:00.000Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromDate",doc.getIdString());

    // Test:08 BINARY
    ts1 = OTimestamp.parse("2020-12-31T20:20:20.020Z");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, ts1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromBinary",doc.getIdString());

    // Test:09 Null 
    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    // Only the explicit null row is expected; seed rows, with no a, do not match.
    Assert.assertEquals("fromNull",doc.getIdString());

  }
  // This tests casting from INT/LONG/STRING/TIMESTAMP/DATE/TIME/NULL
  @Test
  public void testCastToTime() throws Exception {
    // Timestamp suffix gives a new index name on each run.
    String i1 = "TestIndexTable-testCastToTime-"+Long.toString(System.currentTimeMillis());
    // create index and cast to time type.
    IndexDesc i1Desc = createIndex(table,i1,"'$CAST(a@TIME)'",null);

    // insert all the different types
    DocumentMutation mut = MapRDBImpl.newMutation();
    // 100000 ms, expected as a time of day 100 s after midnight.
    mut.setOrReplace("a",100000);
    table.update("fromInt",mut);

    /* This records translates to "23:30:40.123" */
    mut = MapRDBImpl.newMutation();
    // 84640123 ms is 84640.123 s: 82800 s make 23 h, and the remaining 1840 s are 30 min 40 s.
    mut.setOrReplace("a",84640123L);
    table.update("fromLong",mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a","10:01:02.750");
    // Text in time-of-day form, parsed as that time.
    table.update("fromString",mut);

    OTimestamp ts = OTimestamp.parse("1977-01-02T04:59:59.267Z");
    mut = MapRDBImpl.newMutation();
    // A timestamp keeps only its time of day in UTC, 04:59:59.267.
    mut.setOrReplace("a",ts);
    table.update("fromTimestamp",mut);

    ODate date = ODate.parse("1977-05-20");
    mut = MapRDBImpl.newMutation();
    // A date carries no time, so it is expected at midnight.
    mut.setOrReplace("a",date);
    table.update("fromDate",mut);

    OTime t1;
    t1 = OTime.parse("12:00:00.000");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a",t1);
    table.update("fromTime",mut);

    mut = MapRDBImpl.newMutation();
    mut.setNull("a");
    table.update("fromNull",mut);

    // flush the table.
    table.flush();

    // Do not execute query before flushing out all data to the index table!
    DBTests.waitForIndexFlush(table.getPath());

    // Open the index table to check if keys are inserted correctly
    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Used to turn the first condition into scan ranges.
    MetaTable indexMetaTable = indexTable.getMetaTable();

    QueryCondition qc;
    Iterator<Document> dsItr;
    Document doc;
    List<ScanRange> scanRanges;
    QueryCondition userCond;
    QueryCondition finalCond;

    // Test:01 Expect int 100000/1000 => 100.000 => 00:01:40
    OTime time1 = OTime.parse("00:01:40.000");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
     
    userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    // Ranges from the $0 time condition, combined with it by AND.
    finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromInt",doc.getIdString());
    
    // Test:02 Expect Time
    time1 = OTime.parse("23:30:40.123");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromLong",doc.getIdString());

    // Test:03 Expect Time
    time1 = OTime.parse("10:01:02.750");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromString",doc.getIdString());

    // Test:04 TimestampASJSONTAG Expect
    time1 = OTime.parse("04:59:59.267");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromTimestamp",doc.getIdString());

    // Test:05 DATEASJSONTAG
    time1 = OTime.parse("00:00:00.000");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromDate",doc.getIdString());

    // Test:06 TIMEASJSONTAG
    time1 = OTime.parse("12:00:00.000");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, time1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromTime",doc.getIdString());

    // Test:09 Null 
    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromNull",doc.getIdString());

  }
  // This tests casting from INT/LONG/STRING/TIMESTAMP/DATE/NULL
  @Test
  public void testCastToDate() throws Exception {
    // Timestamp suffix gives a new index name on each run.
    String i1 = "TestIndexTable-testCastToDate-"+Long.toString(System.currentTimeMillis());
    // create index and cast to date type.
    IndexDesc i1Desc = createIndex(table,i1,"'$CAST(a@DATE)'",null);

    // insert all the different types
    DocumentMutation mut = MapRDBImpl.newMutation();
    // 100000 ms is under the 86400000 ms in a day, so this row lands on the epoch day itself.
    mut.setOrReplace("a",100000);
    table.update("fromInt",mut);

    /* This records translates to "2017-06-16" */
    mut = MapRDBImpl.newMutation();
    // 1497651277000 ms over 86400000 gives day 17333 past the epoch with 80077000 ms left over,
    // which the cast drops.
    mut.setOrReplace("a",1497651277000L);
    table.update("fromLong",mut);

    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a","2000-12-31");
    // Text already in date form, parsed as that date.
    table.update("fromString",mut);

    OTimestamp ts = OTimestamp.parse("1977-01-02T04:30:45.267Z");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a",ts);
    // The time of day is dropped, leaving the timestamp's date in UTC.
    table.update("fromTimestamp",mut);

    ODate date = ODate.parse("1977-05-20");
    mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a",date);
    table.update("fromDate",mut);

    mut = MapRDBImpl.newMutation();
    mut.setNull("a");
    table.update("fromNull",mut);

    // flush the table.
    table.flush();

    // Do not execute query before flushing out all data to the index table!
    DBTests.waitForIndexFlush(table.getPath());

    // Open the index table to check if keys are inserted correctly
    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Used to turn the first condition into scan ranges.
    MetaTable indexMetaTable = indexTable.getMetaTable();

    QueryCondition qc;
    Iterator<Document> dsItr;
    Document doc;
    List<ScanRange> scanRanges;
    QueryCondition userCond;
    QueryCondition finalCond;

    // Test:01 Expect Date 1970-01-01
    ODate date1 = ODate.parse("1970-01-01");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);
     
    userCond = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    // Ranges from the $0 date condition, combined with it by AND.
    finalCond = MapRDBImpl.newCondition().and().condition(userCond).condition(scanRanges.get(0).getCondition()).close().build();
    dsItr = indexTable.find(finalCond).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromInt",doc.getIdString());
    
    // Test:02 Expect 2017-06-16
    date1 = ODate.parse("2017-06-16");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromLong",doc.getIdString());

    // Test:03 Expect date
    date1 = ODate.parse("2000-12-31");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromString",doc.getIdString());

    // Test:04 Date 
    date1 = ODate.parse("1977-01-02");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromTimestamp",doc.getIdString());

    // Test:07 DATEASJSONTAG
    date1 = ODate.parse("1977-05-20");
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, date1).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromDate",doc.getIdString());

    // Test:09 Null 
    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromNull",doc.getIdString());

  }

  /**
   * Casts one field to BOOLEAN from numbers and strings and checks which rows come out true, false
   * and null.
   */
  @Test
  public void testCastToBool() throws Exception {
    String i1 = "TestIndexTable-testCastToBool-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(b@BOOLEAN)'", null);

    DocumentMutation mut = MapRDBImpl.newMutation();

    mut.setOrReplace("b", (short)25);
    // The same mutation object sets b again before each update; each row is expected to get the
    // value set just before it.
    table.update("fromShort", mut);

    mut.setOrReplace("b", 0);
    table.update("fromInt", mut);

    mut.setOrReplace("b", 1L);
    table.update("fromLong", mut);

    // Numbers: short 25, long 1 and double 9.0 are nonzero and expected true; int 0 and float 0.0
    // expected false.
    mut.setOrReplace("b", 0.0f);
    table.update("fromFloat", mut);

    mut.setOrReplace("b", 9.0d);
    table.update("fromDouble", mut);

    // Strings in any case: true, yes, on, y, t and 1 are expected true; false, no, off, n, f and 0
    // false, per the rows the queries below return.
    mut.setOrReplace("b", "true");
    table.update("fromTrue", mut);

    mut.setOrReplace("b", "YeS");
    table.update("fromYes", mut);

    mut.setOrReplace("b", "On");
    table.update("fromOn", mut);

    mut.setOrReplace("b", "Y");
    table.update("fromY", mut);

    mut.setOrReplace("b", "t");
    table.update("fromT", mut);

    mut.setOrReplace("b", "1");
    table.update("fromOne", mut);

    mut.setOrReplace("b", "faLse");
    table.update("fromFalse", mut);

    mut.setOrReplace("b", "no");
    table.update("fromNo", mut);

    mut.setOrReplace("b", "OFf");
    table.update("fromOff", mut);

    mut.setOrReplace("b", "n");
    table.update("fromN", mut);

    mut.setOrReplace("b", "F");
    table.update("fromF", mut);

    mut.setOrReplace("b", "0");
    table.update("fromZero", mut);

    mut.setNull("b");
    table.update("fromNull", mut);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();
    // Scan ranges are asked for $0 = true, and each range is then scanned with the same condition
    // ANDed in.
    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, true).build();
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, true).build();
    int docs = 0;
    for (ScanRange range : scanRanges) {
      System.out.println(range.getCondition());
      QueryCondition finalCond = MapRDBImpl.newCondition().and().condition(qc).condition(range.getCondition()).close().build();
      DocumentStream ds = indexTable.find(finalCond);
      Iterator<Document> dsItr = ds.iterator();
      while (dsItr.hasNext()) {
        Document doc = dsItr.next();
        ++docs;
        // Nine true rows are expected in id order: fromDouble first, and fromOn before fromOne
        // since it is a prefix of it.
        switch (docs) {
          case 1: Assert.assertEquals("fromDouble", doc.getIdString());
                  break;
          case 2: Assert.assertEquals("fromLong", doc.getIdString());
                  break;
          case 3: Assert.assertEquals("fromOn", doc.getIdString());
                  break;
          case 4: Assert.assertEquals("fromOne", doc.getIdString());
                  break;
          case 5: Assert.assertEquals("fromShort", doc.getIdString());
                  break;
          case 6: Assert.assertEquals("fromT", doc.getIdString());
                  break;
          case 7: Assert.assertEquals("fromTrue", doc.getIdString());
                  break;
          case 8: Assert.assertEquals("fromY", doc.getIdString());
                  break;
          case 9: Assert.assertEquals("fromYes", doc.getIdString());
                  break;
        }
      }
      Assert.assertEquals(9, docs);
    }

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, false).build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, false).build();
    for (ScanRange range : scanRanges) {
      QueryCondition finalCond = MapRDBImpl.newCondition().and().condition(qc).condition(range.getCondition()).close().build();
      DocumentStream ds = indexTable.find(finalCond);
      Iterator<Document> dsItr = ds.iterator();
      docs = 0;
      while (dsItr.hasNext()) {
        Document doc = dsItr.next();
        ++docs;
        // Eight false rows in id order: fromF, fromFalse, fromFloat, fromInt, fromN, fromNo,
        // fromOff, fromZero.
        switch (docs) {
          case 1: Assert.assertEquals("fromF", doc.getIdString());
                  break;
          case 2: Assert.assertEquals("fromFalse", doc.getIdString());
                  break;
          case 3: Assert.assertEquals("fromFloat", doc.getIdString());
                  break;
          case 4: Assert.assertEquals("fromInt", doc.getIdString());
                  break;
          case 5: Assert.assertEquals("fromN", doc.getIdString());
                  break;
          case 6: Assert.assertEquals("fromNo", doc.getIdString());
                  break;
          case 7: Assert.assertEquals("fromOff", doc.getIdString());
                  break;
          case 8: Assert.assertEquals("fromZero", doc.getIdString());
                  break;
        }
      }
      Assert.assertEquals(8, docs);
    }

    // fromNull holds NULL; the seed rows, which lack b, are not expected to match.
    qc = MapRDBImpl.newCondition().typeOf("$0", Value.Type.NULL).build();
    Iterator<Document> dsItr = indexTable.find(qc).iterator();
    Document doc = dsItr.next();
    Assert.assertFalse(dsItr.hasNext());
    Assert.assertEquals("fromNull", doc.getIdString());
  }
  @Test
  public void testCompositeCastFailure1() throws Exception {
    String i1 = "TestIndexTable-testCompositeCastFailure-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a@STRING),$CAST(b@STRING)'", null);
    //cast of an array should fail. Make sure that such docs are not in the index.
    Document doc = MapRDBImpl.newDocument().set("a", "astring").set("b[0]", 1).set("b[1]",2);
    // k1 has an array at b, which the STRING cast cannot turn into text, so k1 is expected to have
    // no index row.
    table.insertOrReplace("k1", doc);
    // The same Document object is reused: setting b to a string replaces the array for k2.
    doc.set("a", "astring").set("b", "bstring");
    table.insertOrReplace("k2", doc);
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    Iterator<Document> dsItr = indexTable.find().iterator();
    int docs = 0;
    Document Doc;
    // Only k1 and k2 are counted, since seed rows also sit in this index; 1 means only k2 has a
    // row.
    while (dsItr.hasNext()) {
      Doc = dsItr.next();
      if (Doc.getId().equals("k1") ||  Doc.getId().equals("k2")) {
        ++docs;
      }
    }
    Assert.assertEquals(1, docs);
  }
  @Test
  public void testCompositeCastFailure2() throws Exception {
    String i1 = "TestIndexTable-testCompositeCastFailure-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a@STRING),$CAST(b@STRING)'", null);
    //cast of an array should fail. Make sure that such docs are not in the index.
    Document doc = MapRDBImpl.newDocument().set("a[0]", 1).set("a[1]", 2).set("b", "bstring");
    // Here the array is at a, the first key field, while b is plain text.
    table.insertOrReplace("k1", doc);
    // Reused Document: a now becomes a string, so k2 has castable values in both fields.
    doc.set("a", "astring").set("b", "bstring");
    table.insertOrReplace("k2", doc);
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    Iterator<Document> dsItr = indexTable.find().iterator();
    int docs = 0;
    Document Doc;
    // Only k1 and k2 are counted; 1 means the array row was left out.
    while (dsItr.hasNext()) {
      Doc = dsItr.next();
      if (Doc.getId().equals("k1") ||  Doc.getId().equals("k2")) {
        ++docs;
      }
    }
    Assert.assertEquals(1, docs);
  }
  @Test
  public void testCastBoolString() throws Exception {
    String i1 = "TestIndexTable-testCastBoolToString-" + Long.toString(System.currentTimeMillis());
    String i2 = "TestIndexTable-testCastStringToBool-" + Long.toString(System.currentTimeMillis());
    // i1 turns the boolean y into text and i2 turns the text z into a boolean, over the same two
    // rows.
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(y@STRING)'", null);
    IndexDesc i2Desc = createIndex(table, i2, "'$CAST(z@BOOLEAN)'", null);

    DocumentMutation mut = MapRDBImpl.newMutation();
    // falsekey and truekey each set y and z to the same truth value in the two forms.
    mut.setOrReplace("y", false).setOrReplace("z", "false");
    table.update("falsekey", mut);
    mut.setOrReplace("y", true).setOrReplace("z", "true");
    table.update("truekey", mut);
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    Iterator<Document> dsItr = indexTable.find().iterator();
    int docs = 0;
    Document Doc;
    // Only the two test rows are counted, since seed rows are in this index too.
    while (dsItr.hasNext()) {
      Doc = dsItr.next();
      if (Doc.getId().equals("truekey") ||  Doc.getId().equals("falsekey")) {
        ++docs;
      }
    }
    Assert.assertEquals(2, docs);

    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "false").build();
    // The text key is queried with a string value, as the cast produced text.
    dsItr = indexTable.find(qc, new String[]{"$0"}).iterator();
    Document doc = dsItr.next();
    Assert.assertEquals("falsekey", doc.getIdString());
    Assert.assertFalse(dsItr.hasNext());

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "true").build();
    dsItr = indexTable.find(qc, new String[]{"$0"}).iterator();
    doc = dsItr.next();
    Assert.assertEquals("truekey", doc.getIdString());
    Assert.assertFalse(dsItr.hasNext());

    indexTable = MapRDBImpl.getIndexTable(i2Desc);
    dsItr = indexTable.find().iterator();
    docs = 0;
    while (dsItr.hasNext()) {
      Doc = dsItr.next();
      if (Doc.getId().equals("truekey") ||  Doc.getId().equals("falsekey")) {
        ++docs;
      }
    }
    Assert.assertEquals(2, docs);

    // i2 is queried with boolean values, while i1 was queried with their text.
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, false).build();
    dsItr = indexTable.find(qc, new String[]{"$0"}).iterator();
    doc = dsItr.next();
    Assert.assertEquals("falsekey", doc.getIdString());
    Assert.assertFalse(dsItr.hasNext());

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, true).build();
    dsItr = indexTable.find(qc, new String[]{"$0"}).iterator();
    doc = dsItr.next();
    Assert.assertEquals("truekey", doc.getIdString());
    Assert.assertFalse(dsItr.hasNext());
  }
  @Test
  public void testConditionFilterCast() throws Exception {
    String i1 = "TestIndexTable-testConditionInteger-" + Long.toString(System.currentTimeMillis());
    // Casts a.b.c to INT; the included field a.c.d is also wrapped in single quotes.
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a.b.c@INT)'", "'a.c.d'");

    DocumentMutation mut = MapRDBImpl.newMutation();
    // a.b.c holds the text 5, and 11 for key1 below; conditions on $0 compare them as numbers.
    mut.setOrReplace("a.b.c", "5").setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    mut.setOrReplace("a.b.c", "11").setOrReplace("a.c.d", 12).setOrReplace("e", 13);
    table.update("key1", mut);
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // $0 = 5 matches only key, whose text 5 became the int 5.
    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc, new String[] {"$0"});
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // Range from 1 up to but not including 10 holds only key's 5.
    qc = MapRDBImpl.newCondition().and()
                              .is("$0", QueryCondition.Op.LESS, 10)
                              .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
       .close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // Same range with the bounds in the other order; the next query repeats it.
    qc = MapRDBImpl.newCondition().and()
      .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
      .is("$0", QueryCondition.Op.LESS, 10)
                              .close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and()
                              .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
                              .is("$0", QueryCondition.Op.LESS, 10)
                              .close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // The range from 1 up to but not including 3 holds neither 5 nor 11.
    qc = MapRDBImpl.newCondition().and()
                              .is("$0", QueryCondition.Op.LESS, 3)
                              .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
                              .close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // Both 5 and 11 are >= 5, so two next calls succeed.
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 5).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    doc = itr.next();
    System.out.println(doc);

    // 5 <= 7 gives key; 11 fails both arms.
    qc = MapRDBImpl.newCondition().or()
                              .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 12)
                              .is("$0", QueryCondition.Op.LESS_OR_EQUAL, 7)
                              .close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);

    // Neither 5 nor 11 is >= 12 or <= 2.
    qc = MapRDBImpl.newCondition().or()
                              .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 12)
                              .is("$0", QueryCondition.Op.LESS_OR_EQUAL, 2)
                              .close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());
  }
  /**
   * Runs the query with no partition keys set.
   */
  private void runQueryAndCheckResults(Table indexTable, QueryCondition qc, String[] expectedIds) throws Exception {
    runQueryAndCheckResults(indexTable, qc, expectedIds, null);
  }
  /**
   * Runs qc on indexTable and checks the returned ids against expectedIds as a set. A non-null
   * fieldDescList first sets those fields as partition keys on qc.
   */
  private void runQueryAndCheckResults(Table indexTable,
                                       QueryCondition qc,
                                       String[] expectedIds,
                                       List<IndexFieldDesc> fieldDescList) throws Exception {
    if (fieldDescList != null) {
      // Sets the index's fields as partition keys on the condition object itself, so qc stays
      // changed for any later use.
      ConditionImpl cond = (ConditionImpl) qc;
      cond.setPartitionKeys(fieldDescList);
    }
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    // Expected empty must give no rows; expected non-empty must give at least one.
    Assert.assertTrue((expectedIds.length == 0 && !itr.hasNext()) || (expectedIds.length != 0 && itr.hasNext()));
    if (expectedIds.length == 0) {
      return;
    }

    // Used as a set of ids: the check is membership only, so rows may come in any order.
    HashMap<String, Integer> ei = new HashMap<String, Integer>();
    for (int i = 0; i < expectedIds.length; i++) {
      ei.put(expectedIds[i], 0);
    }
    // Reads exactly as many rows as ids were expected; fewer rows make next() throw
    // NoSuchElementException, and extra rows fail the hasNext check after the loop.
    for (int i = 0; i < expectedIds.length; i++) {
      Document doc = itr.next();
      System.out.println("0. id = " + doc.getIdString());
      Assert.assertTrue(ei.containsKey(doc.getIdString()));
    }
    Assert.assertFalse(itr.hasNext());
  }
  /**
   * Runs the same condition twice, first plain, then with partition keys set. The order matters:
   * the second call changes qc, so the plain run has to come first.
   */
  private void runQueries(Table indexTable,
                          QueryCondition qc,
                          String[] expectedIds,
                          List<IndexFieldDesc> fieldDescList) throws Exception {
    runQueryAndCheckResults(indexTable, qc, expectedIds);
    runQueryAndCheckResults(indexTable, qc, expectedIds, fieldDescList);
  }
  // a ":-1" suffix marks the field as indexed in descending order
  private String getIndexAddFieldSpecification(String indexedField, boolean descending) {
    // For example (a.b.c, true) gives a.b.c:-1, and (a.c.d, false) gives a.c.d unchanged.
    return indexedField + (descending ? ":-1" : "");
  }
  /**
   * Builds an index whose leading field holds OTime values, optionally descending, and runs
   * equality and range queries through runQueries.
   */
  private void testQueryConditionOnTime(String indexedField0,
                                        String indexedField1,
                                        boolean firstIndexedFieldIsDescending) throws Exception {
    // Timestamp suffix gives a new index name, so the two calls from testConditionOnTime build two
    // indexes.
    String i1 = "TestIndexTable-testQueryConditionOnTime-" + Long.toString(System.currentTimeMillis());
    // indexedField1 goes in as the included field, despite its name; passing false leaves it as
    // the bare path.
    IndexDesc i1Desc =
        createIndex(table,
                    i1,
                    getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending),
                    getIndexAddFieldSpecification(indexedField1, false));

    // The indexed fields' descriptions, later set as partition keys on each condition.
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 10;
    DocumentMutation mut = MapRDBImpl.newMutation();
    for (int i = 0; i < numberOfDocs; i++) {
      // Ten rows id0 to id9 with times 20:12:00 to 20:12:09, one second apart; field 1 and e are
      // the same in every row.
      mut.setOrReplace(indexedField0, OTime.parse("20:12:0" + i))
          .setOrReplace(indexedField1, 100)
          .setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Only id5 has 20:12:05.
    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.EQUAL, OTime.parse("20:12:05")).build(),
        new String[]{"id5"},
        fieldDescList);

    // No row has 20:12:55; the latest stored time is 20:12:09.
    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.EQUAL, OTime.parse("20:12:55")).build(),
        new String[]{},
        fieldDescList);

    // <= 20:12:05 holds id0 to id5.
    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.LESS_OR_EQUAL, OTime.parse("20:12:05")).build(),
        new String[]{"id0", "id1", "id2", "id3", "id4", "id5"},
        fieldDescList);

    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.LESS, OTime.parse("20:12:05")).build(),
        new String[]{"id0", "id1", "id2", "id3", "id4"},
        fieldDescList);

    // >= 20:12:05 holds id5 to id9.
    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER_OR_EQUAL, OTime.parse("20:12:05")).build(),
        new String[]{"id5", "id6", "id7", "id8", "id9"},
        fieldDescList);

    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER, OTime.parse("20:12:05")).build(),
        new String[]{"id6", "id7", "id8", "id9"},
        fieldDescList);

    // Nothing is at or after 20:12:55.
    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER_OR_EQUAL, OTime.parse("20:12:55")).build(),
        new String[]{},
        fieldDescList);


    // The same equality twice reduces to that one value.
    runQueries(indexTable,
        MapRDBImpl.newCondition().
            and()
              .is(indexedField0, QueryCondition.Op.EQUAL, OTime.parse("20:12:05"))
              .is(indexedField0, QueryCondition.Op.EQUAL, OTime.parse("20:12:05"))
            .close().build(),
        new String[]{"id5" },
        fieldDescList);

    // Two different equalities on one field cannot both hold, and this case gets only the plain
    // run.
    runQueryAndCheckResults(indexTable,
        MapRDBImpl.newCondition().
            and()
              .is(indexedField0, QueryCondition.Op.EQUAL, OTime.parse("20:12:05"))
              .is(indexedField0, QueryCondition.Op.EQUAL, OTime.parse("20:12:07"))
            .close().build(),
        new String[]{});
  }
  /**
   * Runs the time checks with a descending and then an ascending leading field. The second call
   * builds a new index over the same rows; its updates rewrite id0 to id9 with equal values.
   */
  @Test
  public void testConditionOnTime() throws Exception {
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnTime("a.b.c", "a.c.d", firstIndexedFieldIsDescending); // leading indexed field descending
    firstIndexedFieldIsDescending = false;
    testQueryConditionOnTime("a.b.c", "a.c.d", firstIndexedFieldIsDescending); // leading indexed field ascending
  }

  /**
   * Same checks as the time version with the text values id0 to id9 in the leading field, compared
   * in string order.
   */
  private void testQueryConditionOnString(String indexedField0, String indexedField1, boolean firstIndexedFieldIsDescending) throws Exception {
    String i1 = "TestIndexTable-testQueryConditionOnString-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending), getIndexAddFieldSpecification(indexedField1, false));
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 10;
    DocumentMutation mut = MapRDBImpl.newMutation();

    for (int i = 0; i < numberOfDocs; ++i) {
      // Each row gets its own id as the leading field's text, with the second field and e the same
      // in every row.
      mut.setOrReplace(indexedField0, "id" + i).setOrReplace(indexedField1, 100).setOrReplace("e", 1000);
      table.update("id" + i, mut);
     }
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    QueryCondition qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.EQUAL, "id5").build();
    runQueries(indexTable, qc, new String[]{"id5"}, fieldDescList);

    // No row holds id99.
    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.EQUAL, "id99").build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.LESS_OR_EQUAL, "id5").build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4", "id5"}, fieldDescList);

    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.LESS, "id5").build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER_OR_EQUAL, "id5").build();
    runQueries(indexTable, qc, new String[]{"id5", "id6", "id7", "id8", "id9"}, fieldDescList);

    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER, "id5").build();
    runQueries(indexTable, qc, new String[]{"id6", "id7", "id8", "id9"}, fieldDescList);

    // id99 sorts after id9, since id9 is its prefix, so nothing is >= id99.
    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER_OR_EQUAL, "id99").build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().and().is(indexedField0, QueryCondition.Op.EQUAL, "id5").is(indexedField0, QueryCondition.Op.EQUAL, "id5").close().build();
    runQueries(indexTable, qc, new String[]{"id5"}, fieldDescList);

    // Two different equalities on one field cannot both hold, and this case gets only the plain
    // run.
    qc = MapRDBImpl.newCondition().and().is(indexedField0, QueryCondition.Op.EQUAL, "id5").is(indexedField0, QueryCondition.Op.EQUAL, "id7").close().build();
    runQueryAndCheckResults(indexTable, qc, new String[]{});
  }
  @Test
  public void testConditionOnString() throws Exception {
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnString("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
    firstIndexedFieldIsDescending = false;
    testQueryConditionOnString("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
  }
  /**
   * Five rows hold the text xyz in the leading field and five lack it; checks exists, type, size
   * and pattern conditions.
   */
  private void testQueryConditionOnNoneBinaryComparator(String indexedField0, String indexedField1, boolean firstIndexedFieldIsDescending) throws Exception {
    String i1 = "TestIndexTable-testQueryConditionOnInt-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending), getIndexAddFieldSpecification(indexedField1, false));
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();
    int numberOfDocs = 5;
    DocumentMutation mut = MapRDBImpl.newMutation();
    for (int i = 0; i < numberOfDocs; ++i) {
      // id0 to id4 get xyz, the second field 100 and e.
      mut.setOrReplace(indexedField0, "xyz").setOrReplace(indexedField1, 100).setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }
    // A fresh mutation, so id5 to id9 get no leading field at all.
    mut = MapRDBImpl.newMutation();
    for (int i = 5; i < 5+numberOfDocs; ++i) {
      mut.setOrReplace(indexedField1, i).setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    QueryCondition qc = MapRDBImpl.newCondition().exists(indexedField0).build();
    // Only id0 to id4 have the field.
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    // Only the five rows without the field; this is why the calling test removes the seed rows,
    // which lack it too.
    qc = MapRDBImpl.newCondition().notExists(indexedField0).build();
    runQueries(indexTable, qc, new String[]{"id5", "id6", "id7", "id8", "id9"}, fieldDescList);

    qc = MapRDBImpl.newCondition().typeOf(indexedField0, Value.Type.STRING).build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    // Rows without the field are not expected to satisfy notTypeOf, so the result is empty.
    qc = MapRDBImpl.newCondition().notTypeOf(indexedField0, Value.Type.STRING).build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().typeOf(indexedField0, Value.Type.INT).build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().notTypeOf(indexedField0, Value.Type.INT).build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    // xyz is 3 characters long, so EQUAL 3 and LESS 5 match id0 to id4 while EQUAL 5 matches
    // nothing.
    qc = MapRDBImpl.newCondition().sizeOf(indexedField0, QueryCondition.Op.EQUAL, 3L).build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    qc = MapRDBImpl.newCondition().sizeOf(indexedField0, QueryCondition.Op.EQUAL, 5L).build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().sizeOf(indexedField0, QueryCondition.Op.LESS, 5L).build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    // xyz has no m, so matches is empty and notMatches returns the five rows that hold the field.
    qc = MapRDBImpl.newCondition().matches(indexedField0, ".*m.*").build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().notMatches(indexedField0, ".*m.*").build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);
  }
  /**
   * Same checks with the ints 0 to 9 in the leading field, ascending or descending.
   */
  private void testQueryConditionOnInt(String indexedField0, String indexedField1, boolean firstIndexedFieldIsDescending) throws Exception {
    String i1 = "TestIndexTable-testQueryConditionOnInt-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending), getIndexAddFieldSpecification(indexedField1, false));
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 10;
    DocumentMutation mut = MapRDBImpl.newMutation();

    for (int i = 0; i < numberOfDocs; ++i) {
      mut.setOrReplace(indexedField0, i).setOrReplace(indexedField1, 100).setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    QueryCondition qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.EQUAL, 5).build();
    runQueries(indexTable, qc, new String[]{"id5"}, fieldDescList);

    // 99 is above the largest stored value 9.
    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.EQUAL, 99).build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.LESS_OR_EQUAL, 5).build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4", "id5"}, fieldDescList);

    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.LESS, 5).build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER_OR_EQUAL, 5).build();
    runQueries(indexTable, qc, new String[]{"id5", "id6", "id7", "id8", "id9"}, fieldDescList);

    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER, 5).build();
    runQueries(indexTable, qc, new String[]{"id6", "id7", "id8", "id9"}, fieldDescList);

    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER_OR_EQUAL, 99).build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().and().is(indexedField0, QueryCondition.Op.EQUAL, 5).is(indexedField0, QueryCondition.Op.EQUAL, 5).close().build();
    runQueries(indexTable, qc, new String[]{"id5"}, fieldDescList);

    // Two different equalities on one field cannot both hold, and this case gets only the plain
    // run.
    qc = MapRDBImpl.newCondition().and().is(indexedField0, QueryCondition.Op.EQUAL, 5).is(indexedField0, QueryCondition.Op.EQUAL, 7).close().build();
    runQueryAndCheckResults(indexTable, qc, new String[]{});
  }
  @Test
  public void testConditionOnInt() throws Exception {
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnInt("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
    firstIndexedFieldIsDescending = false;
    testQueryConditionOnInt("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
  }
  @Test
  public void testConditionOnNoneBinaryComparator() throws Exception {
    // Seed rows are removed so notExists returns only id5 to id9.
    removeUnneededRow();
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnNoneBinaryComparator("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
    firstIndexedFieldIsDescending = false;
    testQueryConditionOnNoneBinaryComparator("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
  }
  /**
   * Equality and range checks on a key written a.b.c:-1, with one row at 5.
   */
  @Test
  public void testConditionFilterIntegerDesc() throws Exception {
    String i1 = "TestIndexTable-testConditionFilterIntegerDesc-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c:-1", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5).setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    QueryCondition qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // No row has 7.
    qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 5).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // Nothing reaches 7 with the key descending either.
    qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and().is("a.b.c", QueryCondition.Op.EQUAL, 5).is("a.b.c", QueryCondition.Op.EQUAL, 5).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // Two different equalities on one field cannot both hold.
    qc = MapRDBImpl.newCondition().and().is("a.b.c", QueryCondition.Op.EQUAL, 5).is("a.b.c", QueryCondition.Op.EQUAL, 7).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());
  }
  /**
   * Filters only on the included a.c.d, then with the indexed a.b.c ANDed in.
   */
  @Test
  public void testConditionFilterNonIndexed() throws Exception {
    String i1 = "TestIndexTable-testConditionNonindexed-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5).setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // The included field alone as the filter; key has 100.
    QueryCondition qc = MapRDBImpl.newCondition().is("a.c.d", QueryCondition.Op.EQUAL, 100).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.c.d", QueryCondition.Op.EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and().is("a.c.d", QueryCondition.Op.EQUAL, 100).is("a.b.c", QueryCondition.Op.EQUAL, 5).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // a.c.d matches but a.b.c 7 does not, so no row.
    qc = MapRDBImpl.newCondition().and().is("a.c.d", QueryCondition.Op.EQUAL, 100).is("a.b.c", QueryCondition.Op.EQUAL, 7).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());
}
  /**
   * Same filters with the key written a.b.c:DESC and a second row whose a.c.d is 12.
   */
  @Test
  public void testConditionFilterNonIndexedDesc() throws Exception {
    String i1 = "TestIndexTable-testConditionNonindexedDesc-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c:DESC", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5).setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    mut.setOrReplace("a.b.c", 11).setOrReplace("a.c.d", 12).setOrReplace("e", 13);
    table.update("key1", mut);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Only key has a.c.d 100; key1 has 12.
    QueryCondition qc = MapRDBImpl.newCondition().is("a.c.d", QueryCondition.Op.EQUAL, 100).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.c.d", QueryCondition.Op.EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and().is("a.c.d", QueryCondition.Op.EQUAL, 100).is("a.b.c", QueryCondition.Op.EQUAL, 5).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().and().is("a.c.d", QueryCondition.Op.EQUAL, 100).is("a.b.c", QueryCondition.Op.EQUAL, 7).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());
  }
  /**
   * The included a.c.d holds a map, and a condition on a.c.d.z reaches inside it; key has z 5,
   * key1 z 4.
   */
  @Test
  public void testConditionFilterMap() throws Exception {
    String i1 = "TestIndexTable-testConditionMap-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.c.d", (Map)MapRDBImpl.newDocument().set("z",5)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    mut.setOrReplace("a.c.d", (Map)MapRDBImpl.newDocument().set("z", 4)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key1", mut);
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Only key's map has z equal to 5.
    QueryCondition qc = MapRDBImpl.newCondition().is("a.c.d.z", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.c.d.z", QueryCondition.Op.EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());
  }
  /**
   * The included a.c.d holds an array, and a.c.d[0] picks its first element, 5 for key and 6 for
   * key1.
   */
  @Test
  public void testConditionFilterList() throws Exception {
    String i1 = "TestIndexTable-testConditionList-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.c.d", Arrays.asList(5,9)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    mut.setOrReplace("a.c.d", Arrays.asList(6,4)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key1", mut);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Only key's array starts with 5.
    QueryCondition qc = MapRDBImpl.newCondition().is("a.c.d[0]", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().is("a.c.d[0]", QueryCondition.Op.EQUAL, 7).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());
  }

    /**
     * Fills a hashed index partly before and partly after it is created, then scans it with no
     * condition.
     */
    @Test
    public void testHashedIndexPutsAndScanNoQueryCondition() throws Exception {
        Assert.assertNotNull(table);

        // Seed rows are removed so the row count below equals insCount.
        removeUnneededRow();

        String i1Name = "i1-testHashedIndexPutsAndScanNoQueryCondition";
        IndexDesc i1Desc;
        // startKey 1000, endKey1 1500, endKey2 2000.
        int numRows = 1000;

        int startKey = numRows;
        int endKey1 = startKey + numRows/2;
        int endKey2 = startKey*2;

        int insCount = 0;
        // 500 rows, key1000 to key1499, exist before the index.
        for (int i = startKey; i < endKey1; ++i) {
            Document d = MapRDBImpl.newDocument()
                    .set("a.b.c", "abc" + Integer.toString(i))
                    .set("a.b.d", "abd" + Integer.toString(i))
                    .set("w.x.y", "xyz" + Integer.toString(i));
            table.insert("key" + Integer.toString(i), d);
            ++insCount;
        }
        table.flush();

        // Create the index
        i1Desc = createIndex(table, i1Name, "a.b.c", "w.x.y", true, 10);
        // A null lookup is retried by name after waiting for the index.
        if (i1Desc == null) {
            DBTests.waitForIndexFlush(table.getPath());
            i1Desc = getIndex(table, i1Name);
        }
        // The index was requested with isHashed true and 10 partitions.
        Assert.assertTrue(i1Desc.isHashed());

        // Starts at endKey1 + 1, so key1500 is never written: 499 rows here, 999 in all.
        for (int i = endKey1 + 1; i < endKey2; ++i) {
            Document d = MapRDBImpl.newDocument()
                    .set("a.b.c", "abc" + Integer.toString(i))
                    .set("a.b.d", "abd" + Integer.toString(i))
                    .set("w.x.y", "xyz" + Integer.toString(i));
            table.insert("key" + Integer.toString(i), d);
            ++insCount;
        }
        table.flush();

        DBTests.waitForIndexFlush(table.getPath());

        Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
        DocumentStream stream = indexTable.find();
        Iterator<Document> itr = stream.iterator();
        Assert.assertTrue(itr.hasNext());
        int count = 0;

        // Make sure we get insCount' rows
        while (itr.hasNext()) {
            Document d = itr.next();
            String key = d.getIdString();
            // Keys are key plus the number; both fields must end in that same number.
            String ordinal = key.substring("key".length());
            Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
            Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
            ++count;
        }
        // 999 index rows: every written row and none of the deleted seed rows.
        Assert.assertEquals(count, insCount);
    }
    /**
     * Checks scan ranges built from conditions on the key of a hashed index with 3 partitions:
     * their count and the rows they return.
     */
    @Test
    public void testHashedIndexScanWithQueryConditionOnPartitionKey() throws Exception {
        Assert.assertNotNull(table);

        // Seed rows are removed so the exists count below equals the rows written.
        removeUnneededRow();

        String i1Name = "i1-testHashedIndexPutsAndScanNoQueryCondition";
        IndexDesc i1Desc;
        // startKey 10000, endKey1 15000, endKey2 20000; every number has 5 digits, so string order
        // of the keys matches numeric order.
        int numRows = 10000;

        int startKey = numRows;
        int endKey1 = startKey + numRows/2;
        int endKey2 = startKey*2;

        int insCount = 0;
        for (int i = startKey; i < endKey1; ++i) {
            Document d = MapRDBImpl.newDocument()
                    .set("a.b.c", "abc" + Integer.toString(i))
                    .set("a.b.d", "abd" + Integer.toString(i))
                    .set("w.x.y", "xyz" + Integer.toString(i));
            table.insert("key" + Integer.toString(i), d);
            ++insCount;
        }
        table.flush();

        // Create the index
        i1Desc = createIndex(table, i1Name, "a.b.c", "w.x.y", true, 3);
        if (i1Desc == null) {
            DBTests.waitForIndexFlush(table.getPath());
            i1Desc = getIndex(table, i1Name);
        }
        Assert.assertTrue(i1Desc.isHashed() && (i1Desc.getNumHashPartitions() > 0));
        DBTests.waitForIndexFlush(table.getPath());

        // Second half, 15000 to 19999, written after the index exists; 10000 rows in all.
        for (int i = endKey1; i < endKey2; ++i) {
            Document d = MapRDBImpl.newDocument()
                    .set("a.b.c", "abc" + Integer.toString(i))
                    .set("a.b.d", "abd" + Integer.toString(i))
                    .set("w.x.y", "xyz" + Integer.toString(i));
            table.insert("key" + Integer.toString(i), d);
            ++insCount;
        }
        table.flush();

        DBTests.waitForIndexFlush(table.getPath());

        Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
        MetaTable indexMetaTable = indexTable.getMetaTable();

        // ::::::: TEST GREATER, LESS operator
        _logger.info("Testing GREATER, LESS operators");
        int scanCount = 0;
        // scanStart 10000 + 500 = 10500 and scanStop 15000 - 1000 = 14000.
        int scanStart = startKey + numRows/20;
        int scanStop = endKey1 - numRows/10;
        QueryCondition qc = MapRDBImpl.newCondition()
                .and()
                .is("a.b.c", QueryCondition.Op.GREATER, "abc" + Integer.toString(scanStart))
                .is("a.b.c", QueryCondition.Op.LESS, "abc" + Integer.toString(scanStop))
                .close()
                .build();
        List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
        Assert.assertNotNull(scanRanges);
        Assert.assertEquals(3, scanRanges.size());            // numbe of hash partitions for the index, 3

        List<String> keys = new ArrayList<String>();

        // Filter on the included w.x.y < xyz13990, tighter than the key bound 14000.
        QueryCondition userCond = MapRDBImpl.newCondition()
                .and()
                .is("w.x.y", QueryCondition.Op.LESS, "xyz" + Integer.toString(scanStop-10))
                .close()
                .build();

        // Each range's condition is ANDed with the user filter, and the hits from all ranges are
        // summed.
        for (ScanRange range : scanRanges) {
            QueryCondition finalCond = MapRDBImpl.newCondition()
                    .and()
                    .condition(userCond)
                    .condition(range.getCondition())
                    .close()
                    .build();
            DocumentStream ds = indexTable.find(finalCond);

            Iterator<Document> itr = ds.iterator();
            while (itr.hasNext()) {
            Document d = itr.next();
                String key = d.getIdString();
                String ordinal = key.substring("key".length());
                Assert.assertTrue((ordinal.compareTo(Integer.toString(scanStart)) > 0) && (ordinal.compareTo(Integer.toString(scanStop-10)) < 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();
        }
        // Ids 10501 to 13989: 13990 - 10501 = 3489 rows.
        Assert.assertEquals(scanCount, (scanStop-10) - (scanStart+1));

        // ::::::: TEST GREATER_OR_EQUAL, LESS_OR_EQUAL operator
        _logger.info("Testing GREATER_OR_EQUAL, LESS_OR_EQUAL operators");
        scanCount = 0;
        scanStart = startKey + numRows/20;
        // scanStop becomes 20000 - 1000 = 19000 for the inclusive bounds.
        scanStop = endKey2 - numRows/10;
        keys.clear();
        qc = MapRDBImpl.newCondition()
                .and()
                .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, "abc" + Integer.toString(scanStart))
                .is("a.b.c", QueryCondition.Op.LESS_OR_EQUAL, "abc" + Integer.toString(scanStop))
                .close()
                .build();
        scanRanges = indexMetaTable.getScanRanges(qc);
        Assert.assertNotNull(scanRanges);
        Assert.assertEquals(3, scanRanges.size());            // numbe of hash partitions for the index, 3

        userCond = MapRDBImpl.newCondition()
                .and()
                .is("w.x.y", QueryCondition.Op.LESS, "xyz" + Integer.toString(scanStop-10))
                .close()
                .build();

        for (ScanRange range : scanRanges) {
            QueryCondition finalCond = MapRDBImpl.newCondition()
                    .and()
                    .condition(userCond)
                    .condition(range.getCondition())
                    .close()
                    .build();
            DocumentStream ds = indexTable.find(finalCond);
            Iterator<Document> itr = ds.iterator();
            while (itr.hasNext()) {
                Document d = itr.next();
                String key = d.getIdString();
                String ordinal = key.substring("key".length());
                Assert.assertTrue((ordinal.compareTo(Integer.toString(scanStart)) >= 0) && (ordinal.compareTo(Integer.toString(scanStop-10)) < 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();
        }
        // Ids 10500 to 18989, since the user filter drops 18990 and above: 18990 - 10500 = 8490.
        Assert.assertEquals(((scanStop-10) - scanStart), scanCount);

        // ::::::: TEST EQUAL operator
        _logger.info("Testing EQUAL operators");
        scanCount = 0;
        scanStart = startKey + numRows/20;
        scanStop = endKey2 - numRows/10;
        keys.clear();
        // OR of two equalities; each one gets a range per partition.
        qc = MapRDBImpl.newCondition()
                .or()
                .is("a.b.c", QueryCondition.Op.EQUAL, "abc" + Integer.toString(scanStart))
                .is("a.b.c", QueryCondition.Op.EQUAL, "abc" + Integer.toString(scanStop))
                .close()
                .build();
        scanRanges = indexMetaTable.getScanRanges(qc);
        Assert.assertNotNull(scanRanges);
        Assert.assertEquals(6, scanRanges.size());            // number for hash partitions for the index * 2 = 6

        for (ScanRange range : scanRanges) {
            // Only the range condition is passed to find, so each range's condition is expected to
            // carry the equality itself.
            DocumentStream ds = indexTable.find(range.getCondition());
            Iterator<Document> itr = ds.iterator();
            while (itr.hasNext()) {
                Document d = itr.next();
                String key = d.getIdString();
                String ordinal = key.substring("key".length());
                Assert.assertTrue((ordinal.compareTo(Integer.toString(scanStart)) == 0) || (ordinal.compareTo(Integer.toString(scanStop)) == 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();
        }
        // Just the two equal ids, 10500 and 19000.
        Assert.assertEquals(2, scanCount);

        // ::::::: TEST EXISTS operator
        _logger.info("Testing EXISTS api");
        scanCount = 0;
        scanStart = startKey + numRows/20;
        scanStop = endKey2 - numRows/10;
        keys.clear();
        qc = MapRDBImpl.newCondition().exists("a.b.c").build();
        scanRanges = indexMetaTable.getScanRanges(qc);
        Assert.assertNotNull(scanRanges);
        // exists gives a single range here, not one per partition.
        Assert.assertEquals(1, scanRanges.size());

        for (ScanRange range : scanRanges) {
            DocumentStream ds = indexTable.find(range.getCondition());
            Iterator<Document> itr = ds.iterator();
            while (itr.hasNext()) {
                Document d = itr.next();
                String key = d.getIdString();
                String ordinal = key.substring("key".length());
                Assert.assertTrue((ordinal.compareTo(Integer.toString(startKey)) >= 0) && (ordinal.compareTo(Integer.toString(endKey2)) < 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();

        }
        // All 10000 rows, 10000 to 19999.
        Assert.assertEquals(endKey2-startKey, scanCount);

        // ::::::: TEST complex query - non-partition key condition
        _logger.info("Testing non-partition key condition.");
        scanCount = 0;
        scanStart = startKey + numRows/20;
        scanStop = endKey2 - numRows/10;
        keys.clear();
        // Nested AND: key > abc10500, w.x.y < xyz19000 and key < abc18990.
        qc = MapRDBImpl.newCondition()
                .and()
                .and()
                .is("a.b.c", QueryCondition.Op.GREATER, "abc" + Integer.toString(scanStart))
                .is("w.x.y", QueryCondition.Op.LESS, "xyz" + Integer.toString(scanStop))
                .close()
                .and()
                    .is("a.b.c", QueryCondition.Op.LESS, "abc" + Integer.toString(scanStop-10))
                .close()
                .close()
                .build();
        scanRanges = indexMetaTable.getScanRanges(qc);
        Assert.assertNotNull(scanRanges);
        Assert.assertEquals(3, scanRanges.size());            // number for hash partitions for the index

        for (ScanRange range : scanRanges) {
            DocumentStream ds = indexTable.find(range.getCondition());
            Iterator<Document> itr = ds.iterator();
            while (itr.hasNext()) {
                Document d = itr.next();
                String key = d.getIdString();
                String ordinal = key.substring("key".length());
                Assert.assertTrue((ordinal.compareTo(Integer.toString(scanStart)) > 0) && (ordinal.compareTo(Integer.toString(scanStop-10)) < 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();
        }
        // Ids 10501 to 18989: 18990 - 10501 = 8489; the w.x.y bound of 19000 removes nothing more.
        Assert.assertEquals((scanStop-10) - (scanStart+1), scanCount);
    }
    /**
     * Ignored test: the same range checks as the 3-partition test on 100000000 rows, all written
     * after the index exists.
     */
    @Ignore("Enable manually, run and disable when done - long running test")
    @Test
    public void testHashedIndexScanWithQueryConditionOnPartitionKeyXL() throws Exception {
        Assert.assertNotNull(table);

        String i1Name = "i1-testHashedIndexPutsAndScanWithQueryConditionOnPartitionKeyXL";
        IndexDesc i1Desc;
        // Keys run 100000000 to 199999999, all 9 digits, so string order matches numeric order,
        // and startKey * 2 = 200000000 still fits an int.
        int numRows = 100000000;

        int startKey = numRows;
        int endKey1 = startKey + numRows/2;
        int endKey2 = startKey*2;

        int insCount = 0;
        // Create the index
        i1Desc = createIndex(table, i1Name, "'\"a.b.c\"'", "'\"w.x.y\"'", true, 3);
        if (i1Desc == null) {
            DBTests.waitForIndexFlush(table.getPath());
            i1Desc = getIndex(table, i1Name);
        }
        System.err.println(i1Desc.getIndexName());
        Assert.assertTrue(i1Desc.isHashed() && (i1Desc.getNumHashPartitions() > 0));
        DBTests.waitForIndexFlush(table.getPath());

        for (int i = startKey; i < endKey2; ++i) {
            Document d = MapRDBImpl.newDocument()
                    .set("a.b.c", "abc" + Integer.toString(i))
                    .set("a.b.d", "abd" + Integer.toString(i))
                    .set("w.x.y", "xyz" + Integer.toString(i));
            table.insert("key" + Integer.toString(i), d);
            ++insCount;
        }
        table.flush();

        DBTests.waitForIndexFlush(table.getPath());

        Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
        MetaTable indexMetaTable = indexTable.getMetaTable();

        // ::::::: TEST GREATER, LESS operator
        _logger.info("Testing GREATER, LESS operators");
        int scanCount = 0;
        int scanStart = startKey + numRows/20;
        int scanStop = endKey1 - numRows/10;
        QueryCondition qc = MapRDBImpl.newCondition()
                .and()
                .is("a.b.c", QueryCondition.Op.GREATER, "abc" + Integer.toString(scanStart))
                .is("a.b.c", QueryCondition.Op.LESS, "abc" + Integer.toString(scanStop))
                .close()
                .build();
        List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
        Assert.assertNotNull(scanRanges);

        List<String> keys = new ArrayList<String>();

        for (ScanRange range : scanRanges) {
            DocumentStream ds = indexTable.find(range.getCondition());
            Iterator<Document> itr = ds.iterator();
            while (itr.hasNext()) {
                Document d = itr.next();
                String key = d.getIdString();
                String ordinal = key.substring("key".length());
                Assert.assertTrue((ordinal.compareTo(Integer.toString(scanStart)) > 0) && (ordinal.compareTo(Integer.toString(scanStop)) < 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();
        }
        // scanStart 105000000 and scanStop 140000000; strict bounds give scanStop - (scanStart +
        // 1) rows.
        Assert.assertEquals(scanCount, scanStop - (scanStart+1));

        // ::::::: TEST GREATER_OR_EQUAL, LESS_OR_EQUAL operator
        _logger.info("Testing GREATER_OR_EQUAL, LESS_OR_EQUAL operators");
        scanCount = 0;
        scanStart = startKey + numRows/20;
        scanStop = endKey2 - numRows/10;
        keys.clear();
        qc = MapRDBImpl.newCondition()
                .and()
                .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, "abc" + Integer.toString(scanStart))
                .is("a.b.c", QueryCondition.Op.LESS_OR_EQUAL, "abc" + Integer.toString(scanStop))
                .close()
                .build();
        scanRanges = indexMetaTable.getScanRanges(qc);
        Assert.assertNotNull(scanRanges);

        for (ScanRange range : scanRanges) {
            DocumentStream ds = indexTable.find(range.getCondition());
            Iterator<Document> itr = ds.iterator();
            while (itr.hasNext()) {
                Document d = itr.next();
                String key = d.getIdString();
                String ordinal = key.substring("key".length());
                Assert.assertTrue((ordinal.compareTo(Integer.toString(scanStart)) >= 0) && (ordinal.compareTo(Integer.toString(scanStop)) <= 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();
        }
        // Inclusive bounds give scanStop - scanStart + 1 rows, written scanStop - (scanStart - 1).
        Assert.assertEquals((scanStop - (scanStart-1)), scanCount);

        // ::::::: TEST EQUAL operator
        _logger.info("Testing EQUAL operators");
        scanCount = 0;
        scanStart = startKey + numRows/20;
        scanStop = endKey2 - numRows/10;
        keys.clear();
        qc = MapRDBImpl.newCondition()
                .or()
                .is("a.b.c", QueryCondition.Op.EQUAL, "abc" + Integer.toString(scanStart))
                .is("a.b.c", QueryCondition.Op.EQUAL, "abc" + Integer.toString(scanStop))
                .close()
                .build();
        scanRanges = indexMetaTable.getScanRanges(qc);
        Assert.assertNotNull(scanRanges);

        for (ScanRange range : scanRanges) {
            DocumentStream ds = indexTable.find(range.getCondition());
            Iterator<Document> itr = ds.iterator();
            while (itr.hasNext()) {
                Document d = itr.next();
                String key = d.getIdString();
                String ordinal = key.substring("key".length());
                Assert.assertTrue((ordinal.compareTo(Integer.toString(scanStart)) == 0) || (ordinal.compareTo(Integer.toString(scanStop)) == 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();
        }
        // Just the two equal ids.
        Assert.assertEquals(2, scanCount);

        // ::::::: TEST EXISTS operator
        _logger.info("Testing EXISTS api");
        scanCount = 0;
        scanStart = startKey + numRows/20;
        scanStop = endKey2 - numRows/10;
        keys.clear();
        qc = MapRDBImpl.newCondition().exists("a.b.c").build();
        scanRanges = indexMetaTable.getScanRanges(qc);
        Assert.assertNotNull(scanRanges);

        for (ScanRange range : scanRanges) {
            DocumentStream ds = indexTable.find(range.getCondition());
            Iterator<Document> itr = ds.iterator();
            while (itr.hasNext()) {
                Document d = itr.next();
                String key = d.getIdString();
                String ordinal = key.substring("key".length());
                Assert.assertTrue((ordinal.compareTo(Integer.toString(startKey)) >= 0) && (ordinal.compareTo(Integer.toString(endKey2)) < 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();

        }
        // Every row written, 100000000 of them.
        Assert.assertEquals(endKey2-startKey, scanCount);

        // ::::::: TEST complex query - non-partition key condition
        _logger.info("Testing non-partition key condition.");
        scanCount = 0;
        scanStart = startKey + numRows/20;
        scanStop = endKey2 - numRows/10;
        keys.clear();
        qc = MapRDBImpl.newCondition()
                .and()
                .and()
                .is("a.b.c", QueryCondition.Op.GREATER, "abc" + Integer.toString(scanStart))
                .is("w.x.y", QueryCondition.Op.LESS, "xyz" + Integer.toString(scanStop))
                .close()
                .and()
                .is("a.b.c", QueryCondition.Op.LESS, "abc" + Integer.toString(scanStop-10))
                .close()
                .close()
                .build();
        scanRanges = indexMetaTable.getScanRanges(qc);
        Assert.assertNotNull(scanRanges);

        for (ScanRange range : scanRanges) {
            DocumentStream ds = indexTable.find(range.getCondition());
            Iterator<Document> itr = ds.iterator();
            while (itr.hasNext()) {
                Document d = itr.next();
                String key = d.getIdString();
                String ordinal = key.substring("key".length());
                Assert.assertTrue((ordinal.compareTo(Integer.toString(scanStart)) > 0) && (ordinal.compareTo(Integer.toString(scanStop-10)) < 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();
        }
        // Strict lower bound and key < scanStop - 10 give (scanStop - 10) - (scanStart + 1) rows.
        Assert.assertEquals((scanStop-10) - (scanStart+1), scanCount);
    }

  /**
   * Ignored test: indexes the last-modified time alone and runs the helper's LESS, EQUAL and
   * GREATER_OR_EQUAL checks.
   */
  @Ignore("Disabled due to bug 27001 - update TS indexing not supported in 6.0")
  @Test
  public void testUpdateTimeOnlyIndexScanWithCondition() throws Exception {
    // The shared table is deleted, and table is pointed at a new one, which cleanupAfter later
    // closes.
    if (MapRDBImpl.tableExists(table.getPath().toString())) {
      MapRDBImpl.deleteTable(table.getPath().toString());
    }

    String myTableName = "testUpdateTimeOnlyIndexScanWithCondition-table";
    table = DBTests.createOrReplaceTable(myTableName);

    String indexName = "testUpdateTimeOnlyIndexScanWithCondition-index";
    // The index key is the row's last-modified time, read back from index rows under $$timestamp.
    String indexedFields = "'$$timestamp'";
    String nonIndexedFields = "x.y,a.b";

    IndexDesc idxDesc = createIndex(table, indexName,
        indexedFields, nonIndexedFields);
    _logger.trace("Index " + indexName + " created for table " + table.getName()
        + " on  indexed fields " + indexedFields + " and non-indexed fields "
        + nonIndexedFields);

    int count = 10;
    // The second call writes 40 rows: key0 to key9 are replaced with newer times and key10 to
    // key39 are added.
    testUpdateTimeIndexHelper(count, indexName, idxDesc);
    // test with more data
    testUpdateTimeIndexHelper((count << 2), indexName, idxDesc);
  }
  /**
   * Ignored test: same checks with a composite key, the last-modified time then a.b.
   */
  @Ignore("Disabled due to bug 27001 - update TS indexing not supported in 6.0")
  @Test
  public void testUpdateTimeCompositeIndexScanWithCondition() throws Exception {
    if (MapRDBImpl.tableExists(table.getPath().toString())) {
      MapRDBImpl.deleteTable(table.getPath().toString());
    }

    String myTableName = "testUpdateTimeCompositeIndexScanWithCondition-table";
    table = DBTests.createOrReplaceTable(myTableName);

    String indexName = "testUpdateTimeIndexScanWithCondition-index";
    // Composite key: the timestamp first, then a.b.
    String indexedFields = "'$$timestamp,a.b'";
    String nonIndexedFields = "x.y";

    IndexDesc idxDesc = createIndex(table, indexName,
        indexedFields, nonIndexedFields);
    _logger.trace("Index " + indexName + " created for table " + table.getName()
        + " on  indexed fields " + indexedFields + " and non-indexed fields "
        + nonIndexedFields);


    int count = 10;
    testUpdateTimeIndexHelper(count, indexName, idxDesc);
    // test with more data
    testUpdateTimeIndexHelper((count << 2), indexName, idxDesc);
  }
  /**
   * Inserts count rows one second apart, scans the index once to take the middle row's timestamp,
   * then checks LESS, EQUAL and GREATER_OR_EQUAL against it.
   */
  private void testUpdateTimeIndexHelper(int count, String indexName, IndexDesc idxDesc) throws Exception {
    // Each row is flushed and followed by a 1 s sleep, so every row gets a different timestamp.
    for (int i = 0; i < count; ++i) {
      Document d = MapRDBImpl.newDocument().set("a.b", i);
      String key = "key" + Integer.toString(i);
      table.insertOrReplace(key, d);
      table.flush();
      // give some time for lmd to change :
      // since lmd can be in the order of the second, we might try
      // to find a lmd in between which will fail.
      Thread.sleep(1000);
      _logger.trace("Inserted document: ( " + key + ", " + d.toString() + " )");
    }

    Table indexTable = MapRDBImpl.getIndexTable(idxDesc);
    DocumentStream ds = indexTable.find();
    Iterator<Document> itr = ds.iterator();

    int resCount = 0;
    int lesser = 0, greater = 0;
    OTimestamp refTime = null;
    while (itr.hasNext()) {
      Document d = itr.next();
      OTimestamp ts = d.getTimestamp("$$timestamp");
      // With count 10: positions 0 to 4 are lesser (5), position 5 gives refTime, and positions 6
      // to 9 are greater (4). This relies on the scan returning rows in timestamp order.
      if (resCount < count/2) {
        ++lesser;
      } else if (resCount == count/2) {
        refTime = ts;
      } else {
        ++greater;
      }

      _logger.trace("Received Document " + Integer.toString(resCount) + ":" + d.getIdString() + ", " + d.asJsonString());
      ++resCount;
    }
    ds.close();

    // test LESS
    QueryCondition cond = MapRDBImpl.newCondition().is(Constants.LAST_MODIFIED_TIMESTAMP_FP,
        QueryCondition.Op.LESS, refTime).build();
    // The LESS query names the field through Constants.LAST_MODIFIED_TIMESTAMP_FP and expects as
    // many rows as lesser.
    ds = indexTable.find(cond);
    itr = ds.iterator();
    resCount = 0;
    while (itr.hasNext()) {
      Document d = itr.next();
      Assert.assertTrue(refTime.compareTo(
          d.getTimestamp("$$timestamp")) > 0);
      ++resCount;
    }
    Assert.assertEquals(lesser, resCount);
    ds.close();
    _logger.trace("LESS ok");

    // test EQUAL
    cond = MapRDBImpl.newCondition().is("$$timestamp",
        QueryCondition.Op.EQUAL, refTime).build();
    ds = indexTable.find(cond);
    itr = ds.iterator();
    resCount = 0;
    while (itr.hasNext()) {
      Document d = itr.next();
      Assert.assertTrue(refTime.compareTo(
          d.getTimestamp("$$timestamp")) == 0);
      ++resCount;
    }
    // Distinct timestamps leave exactly one row equal to refTime.
    Assert.assertEquals(1, resCount);
    ds.close();
    _logger.trace("EQUAL ok");

    //test GREATER | EQUAL
    // compose with another non-lmd field value to reduce result set
    int too_much = 9;
    // a.b < 9 may drop some later rows, so the count is only bounded: at most greater + 1, the +1
    // being the refTime row.
    cond = MapRDBImpl.newCondition().
        and().
        is("$$timestamp", QueryCondition.Op.GREATER_OR_EQUAL, refTime).
        is("a.b", QueryCondition.Op.LESS, too_much).
        close()
        .build();
    ds = indexTable.find(cond);
    itr = ds.iterator();
    resCount = 0;
    while (itr.hasNext()) {
      Document d = itr.next();
      Assert.assertTrue(refTime.compareTo(
          d.getTimestamp("$$timestamp")) <= 0);
      Assert.assertTrue(d.getInt("a.b") < too_much);
      ++resCount;
    }
    Assert.assertTrue(resCount <= (greater + 1));
    ds.close();
    _logger.trace("GREATER_OR_EQUAL ok");
  }
  /**
   * Ignored test: expects a new index to report one tablet.
   */
  @Test
  @Ignore("Enable after Bugzilla Bug 27311 is fixed.")
  public void testIndexTabletInfos() throws Exception {
    Assert.assertNotNull(table);
    String indexName = "testIndexTabletInfos-index";
    IndexDesc i1Desc = createIndex(table, indexName, "a.b.c", "a.c.d");
    MapRDBIndexImpl index = (MapRDBIndexImpl)MapRDBImpl.getIndexTable(i1Desc);
    TabletInfo[] tablets = index.getTabletInfos();
    Assert.assertEquals(1, tablets.length);
  }
  /**
   * Creates a binary table through the CLI and expects getTableIndexes on it to throw DBException.
   */
  @Test
  public void testWithNonJsonTable() throws Exception {
    Path tPath = DBTests.getTablePath("binarytable1");
    // A table already at this path is deleted first, so the create command starts from a free
    // path.
    if(FSTests.maprfs().exists(tPath)) {
      _logger.info("Table {} exists, deleting.", tPath);
      FSTests.maprfs().delete(tPath);
    }
    String tableCreateCommand = "maprcli table create -path "+tPath.toString()+" -tabletype binary";
    TestCluster.runCommand(tableCreateCommand);
    try {
      DBTests.admin().getTableIndexes(tPath, true);
      // Reached only if no exception was thrown.
      Assert.fail("Expected DBException");
    } catch(DBException e) {

    }

    // The binary table is deleted here, since cleanupAfter deletes only TABLE_NAME.
    FSTests.maprfs().delete(tPath);
  }
  /**
   * Checks sizeOf on an index key that holds binary values in some rows and a string in another.
   */
  @Test
  public void testIndexSizeOf() throws Exception {
    String indexName = "testIndexSizeOf-index";
    IndexDesc i1desc = createIndex(table, indexName, "a", "w.x.y");

    // The index table is opened before the inserts and read only after the wait.
    Table index = MapRDBImpl.getIndexTable(i1desc);

    // key1 is binary of 5 bytes, key2 a string of 5 characters, key3 binary of 3, key4 binary of
    // 6.
    String val = "aaaaa";
    byte[] byteVal = val.getBytes();
    Document d1 = MapRDBImpl.newDocument().set("a", ByteBufs.wrap(byteVal));
    Document d2 = MapRDBImpl.newDocument().set("a", "bbbbb");

    String val2 = "ccc";
    byte[] byteVal2 = val2.getBytes();
    Document d3 = MapRDBImpl.newDocument().set("a", ByteBufs.wrap(byteVal2));

    String val3 = "dddddd";
    byte[] byteVal3 = val3.getBytes();
    Document d4 = MapRDBImpl.newDocument().set("a", ByteBufs.wrap(byteVal3));

    // insert
    try {
      table.insert("key1", d1);
      table.insert("key2", d2);
      table.insert("key3", d3);
      table.insert("key4", d4);
      table.flush();
    } catch(Exception e) {
      Assert.fail();
    }

    DBTests.waitForIndexFlush(table.getPath());
    // get rows from the index
    QueryCondition cond = MapRDBImpl.newCondition().sizeOf("a", QueryCondition.Op.GREATER, 4l).build();
    // sizeOf > 4 applies to binary length and string length alike: key1, key2 and key4 pass, key3
    // does not.
    DocumentStream ds = index.find(cond);
    Iterator<Document> itr = ds.iterator();
    int count =0;
    while (itr.hasNext()) {
      Document doc = itr.next();
      // key1 is binary with length 5
      if(doc.getIdString().equals("key1")) {
        ByteBuffer value = doc.getBinary("a");
        Assert.assertTrue(Arrays.equals(value.array(), byteVal));
      } else if(doc.getIdString().equals("key2")) { //key2 is a string, with length 5
        String value = doc.getString("a");
        Assert.assertEquals("bbbbb", value);
      } else {
        // key4 is length 6
        Assert.assertEquals("key4",doc.getIdString());
        ByteBuffer value = doc.getBinary("a");
        Assert.assertTrue(Arrays.equals(value.array(), byteVal3));
      }
      count++;
    }
    // 3 rows; seed rows lack a and do not match.
    Assert.assertEquals(3, count);
  }
  /**
   * A row with neither the indexed a.b nor the included x.y is inserted and then deleted; the
   * index must end empty.
   */
  @Test
  public void testBug29117() throws Exception {
    String tabName = "/testBug29117";
    Table tab = DBTests.createOrReplaceTable(tabName);
    Assert.assertNotNull(tab);
    IndexDesc i1Desc = createIndex(tab, "i1", "a.b", "x.y");
    Document doc = MapRDB.newDocument().set("x.z", "xz");
    tab.insertOrReplace("key4", doc);
    // Waits after the insert and again after the delete, so the scan comes after both changes.
    DBTests.waitForIndexFlush(tab.getPath());
    tab.delete("key4");
    DBTests.waitForIndexFlush(tab.getPath());
    MapRDBIndexImpl index1 = (MapRDBIndexImpl)MapRDBImpl.getIndexTable(i1Desc);
    DocumentStream ds = index1.find();
    Iterator<Document> itr = ds.iterator();
    // No row at all remains in the index.
    Assert.assertFalse(itr.hasNext());
  }
  /**
   * key1 has the key field, then loses it in a full replace, then gets it back; one index row must
   * remain.
   */
  @Test
  public void testRowReinsert() throws Exception {
    String tabName = "/testRowReinsert-test";
    Table tab = DBTests.createOrReplaceTable(tabName);
    Assert.assertNotNull(tab);
    IndexDesc i1Desc = createIndex(tab, "i1", "a.a_int", null);
    DBTests.waitForIndexFlush(tab.getPath());
    // Builds a document that is not stored or used afterwards.
    MapRDB.newDocument().set("a.a_int", 11);
    try {
      tab.insertOrReplace("key1", MapRDB.newDocument().set("a.a_int", 11));
      tab.insertOrReplace("key1", MapRDB.newDocument().set("a.b_int", 11));
      tab.insertOrReplace("key1", MapRDB.newDocument().set("a.a_int", 11));
    } catch(Exception e) {
      _logger.error("Insert failed: " + e.getMessage());
      throw e;
    }
    DBTests.waitForIndexFlush(tab.getPath());
    MapRDBIndexImpl index1 = (MapRDBIndexImpl)MapRDBImpl.getIndexTable(i1Desc);
    DocumentStream ds = index1.find();
    Iterator<Document> itr = ds.iterator();
    int numDocs = 0;
    while(itr.hasNext()) {
      numDocs++;
      itr.next();
    }
    // Exactly 1: the key field's removal and return leave a single row for key1.
    Assert.assertEquals(1, numDocs);
  }
  /**
   * Two indexes on one table, each checked after updates that change only its own key field.
   */
  @Test
  public void testMultiIndex() throws Exception {
    String tabName = "/testMultiIndex-test";
    Table tab = DBTests.createOrReplaceTable(tabName);
    Assert.assertNotNull(tab);
    IndexDesc i1Desc = createIndex(tab, "i1", "a", null);
    IndexDesc i2Desc = createIndex(tab, "i2", "b", null);
    DBTests.waitForIndexFlush(tab.getPath());
    // One row, indexed by i1 on a and by i2 on b; a and then b change in separate updates.
    Document d1 = MapRDB.newDocument().set("a", 11).set("b", 22).set("c", 33);
    tab.insertOrReplace("1", d1);
    tab.flush();
    tab.update("1", MapRDBImpl.newMutation().setOrReplace("a", 111));
    tab.flush();
    tab.update("1", MapRDBImpl.newMutation().setOrReplace("b", 222));
    tab.flush();
    DBTests.waitForIndexFlush(tab.getPath());

    MapRDBIndexImpl index1 = (MapRDBIndexImpl)MapRDBImpl.getIndexTable(i1Desc);
    DocumentStream ds = index1.find();
    int count =0 ;
    for(Document d : ds) {
      count++;
    }
    // The old a value 11 must not leave a second row in i1.
    Assert.assertEquals(1, count);

    MapRDBIndexImpl index2 = (MapRDBIndexImpl)MapRDBImpl.getIndexTable(i2Desc);
    ds = index2.find();
    count = 0 ;
    for(Document d : ds) {
      count++;
    }
    // The old b value 22 must not leave a second row in i2.
    Assert.assertEquals(1, count);
  }

    /**
     * Four indexes with overlapping paths under a.b, checked against four rows whose shape at a.b
     * differs, then again after every row is replaced.
     */
    @Test
    public void testIndexWithNestedFields() throws Exception {

        String tabName = "/testIndexWithNestedFields-test";
        Table tab = DBTests.createOrReplaceTable(tabName);
        Assert.assertNotNull(tab);

        // i2 keys on a.b itself; i1, i3 and i4 key on a.b.c with a.b and deeper paths included.
        IndexDesc i1Desc = createIndex(tab, "i1", "a.b.c", "a.b,a.b.d");
        IndexDesc i2Desc = createIndex(tab, "i2", "a.b", "a.b.c,a.b.d");
        IndexDesc i3Desc = createIndex(tab, "i3", "a.b.c", "a.b.c.d,a.b,a.b.d");
        IndexDesc i4Desc = createIndex(tab, "i4", "a.b.c", "a.b.d,a.b,a.b.d.e,a.b.d.f");

        DBTests.waitForIndexFlush(tab.getPath());

        /*
         * doc1 should match i1 i3, i4
         */
        Document doc1 = MapRDB.newDocument().set("a.b.c", 1000).set("a.b.d", 2000);
        Document doc1cleanup = MapRDB.newDocument().set("a.b.c", 1001).set("a.b.d", 2001);

        /*
         * doc2 should match i1, i2, i3, i4
         */
        Document doc2 = MapRDB.newDocument().set("a.b", 100);
        Document doc2cleanup = MapRDB.newDocument().set("a.b", 101);

        /*
         * doc3 should not match any index
         */
        Document doc3 = MapRDB.newDocument().set("a.b.c.d", 3000).set("a.b.d", 4000);
        Document doc3cleanup = MapRDB.newDocument().set("a.b.c.d", 3001).set("a.b.d", 4001);

        /*
         * doc4 should match i1, i3, i4
         */
        Document doc4 = MapRDB.newDocument().set("a.b.c", 5000).set("a.b.d.e", 6000).set("a.b.d.f", 7000);
        Document doc4cleanup = MapRDB.newDocument().set("a.b.c", 5001).set("a.b.d.e", 6001).set("a.b.d.f", 7001);

        try {
            tab.insertOrReplace("key1",doc1);
            tab.insertOrReplace("key2",doc2);
            tab.insertOrReplace("key3",doc3);
            tab.insertOrReplace("key4",doc4);
            tab.flush();
        } catch (Exception e) {
            _logger.error("Insert failed: " + e.getMessage());
            throw e;
        }

        DBTests.waitForIndexFlush(tab.getPath());

        // Three rows: key3 has a.b.c only as a map holding d and is expected to be absent.
        MapRDBIndexImpl index1 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i1Desc);
        DocumentStream ds = index1.find();
        Iterator<Document> itr = ds.iterator();
        int numDocs = 0;
        while (itr.hasNext()) {
            numDocs ++;
            Document readDoc = itr.next();
            switch(readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals(1000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(2000, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals(100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    // Assert.fail throws, so the missing break after it never lets control fall
                    // into the next case.
                    Assert.fail();
                case "key4":
                    Assert.assertEquals(5000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(6000, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals(7000, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals(3, numDocs);
        ds.close();

        // i2 keys on a.b: key1 and key4 hold a map there and are expected to be left out, leaving
        // key2 with the number 100.
        MapRDBIndexImpl index2 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i2Desc);
        ds = index2.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs ++;
            Document readDoc = itr.next();
            switch(readDoc.getString("_id")) {
                case "key1":
                    Assert.fail();
                case "key2":
                    Assert.assertEquals(100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.fail();
                case "key4":
                    Assert.fail();

                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals(1, numDocs);
        ds.close();

        // i3 includes the deeper a.b.c.d, yet key3 is still expected to be absent.
        MapRDBIndexImpl index3 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i3Desc);
        ds = index3.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs ++;
            Document readDoc = itr.next();
            switch(readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals(1000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(2000, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals(100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.fail();
                case "key4":
                    Assert.assertEquals(5000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(6000, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals(7000, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals(3, numDocs);
        ds.close();

        // i4 includes a.b.d.e and a.b.d.f, read back from key4.
        MapRDBIndexImpl index4 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i4Desc);
        ds = index4.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs ++;
            Document readDoc = itr.next();
            switch(readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals(1000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(2000, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals(100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.fail();
                case "key4":
                    Assert.assertEquals(5000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(6000, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals(7000, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals(3, numDocs);
        ds.close();

        // Replaces all four rows with values one higher, to check that each index swaps the old
        // row for the new one rather than adding a second.
        try {
            tab.insertOrReplace("key1",doc1cleanup);
            tab.insertOrReplace("key2",doc2cleanup);
            tab.insertOrReplace("key3",doc3cleanup);
            tab.insertOrReplace("key4",doc4cleanup);
            tab.flush();
        } catch (Exception e) {
            _logger.error("Insert failed: " + e.getMessage());
            throw e;
        }

        DBTests.waitForIndexFlush(tab.getPath());

        // Reuses the index tables opened above; counts match the first pass with every value up by
        // one.
        ds = index1.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs ++;
            Document readDoc = itr.next();
            switch(readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals(1001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(2001, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals(101, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.fail();
                case "key4":
                    Assert.assertEquals(5001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(6001, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals(7001, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals(3, numDocs);
        ds.close();

        ds = index2.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs ++;
            Document readDoc = itr.next();
            switch(readDoc.getString("_id")) {
                case "key1":
                    Assert.fail();
                case "key2":
                    Assert.assertEquals(101, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.fail();
                case "key4":
                    Assert.fail();

                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals(1, numDocs);
        ds.close();

        ds = index3.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs ++;
            Document readDoc = itr.next();
            switch(readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals(1001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(2001, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals(101, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.fail();
                case "key4":
                    Assert.assertEquals(5001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(6001, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals(7001, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals(3, numDocs);
        ds.close();

        ds = index4.find();
        itr = ds.iterator();
        numDocs = 0;
        while (itr.hasNext()) {
            numDocs ++;
            Document readDoc = itr.next();
            switch(readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals(1001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(2001, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals(101, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    Assert.fail();
                case "key4":
                    Assert.assertEquals(5001, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(6001, readDoc.getInt("a.b.d.e"));
                    Assert.assertEquals(7001, readDoc.getInt("a.b.d.f"));
                    break;
                default:
                    Assert.fail();
            }
        }
        Assert.assertEquals(3, numDocs);
        ds.close();
    }
    /**
     * Checks the order of index rows when the leading key holds different types, an explicit null,
     * or is missing.
     */
    @Test
    public void testNullIsLast() throws Exception {
        String testTable = "testtable-testNullIsLast";
        Table t = DBTests.createOrReplaceTable(testTable);
        Assert.assertNotNull(t);

        // Composite key a then b.
        IndexDesc i1Desc = createIndex(t, "idx", "a,b", null);

        DocumentMutation mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", 100000);
        t.update("fromInt", mut);

        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("b", "abcd");
        // fromMissing has b but no a.
        t.update("fromMissing", mut);

        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", "10:01:02.750");
        t.update("fromString", mut);

        ODate date = ODate.parse("1977-05-20");
        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", date);
        t.update("fromDate", mut);

        OTime t1 = OTime.parse("12:00:00.000");
        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", t1);
        t.update("fromTime", mut);

        OTimestamp ts = OTimestamp.parse("1977-01-02T04:59:59.267Z");
        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("a", ts);
        t.update("fromTimestamp", mut);

        mut = MapRDBImpl.newMutation();
        mut.setNull("a");
        t.update("fromNull", mut);

        t.flush();
        DBTests.waitForIndexFlush(t.getPath());
        Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
        // The full scan must return, in this order: the string, the date, the time, the timestamp,
        // the int, the explicit null, and last the row with no a.
        Iterator<Document> dsItr = indexTable.find().iterator();

        // check the sort order
        Document doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromString", doc.getIdString());

        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromDate", doc.getIdString());

        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromTime", doc.getIdString());

        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromTimestamp", doc.getIdString());

        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromInt", doc.getIdString());

        doc = dsItr.next();
        Assert.assertTrue(dsItr.hasNext());
        Assert.assertEquals("fromNull", doc.getIdString());

        doc = dsItr.next();
        Assert.assertFalse(dsItr.hasNext());
        Assert.assertEquals("fromMissing", doc.getIdString());

        // This test's own table is deleted here, since cleanupAfter deletes only TABLE_NAME.
        DBTests.deleteTables(testTable);
    }
}
