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

/**
 * Cluster test of index tables. Each test starts from a fresh TABLE_NAME with five rows and one
 * index, rebuilt by startupBefore, and some tests also build their own table.
 */
@Category(ClusterTest.class)
public class TestIndexTable extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(TestIndexTable.class);

    private static final String TABLE_NAME = "testtable-TestIndexTable";
    private static Table table;

    private static final String INDEX_NAME = "testindex-TestIndexTable";
    private static Collection<IndexDesc> tableIndexList;

    /**
     * Adds the index through the maprcli command line, then returns its descriptor, or null if no
     * index of that name is listed. It also overwrites the shared tableIndexList with this table's
     * indexes.
     */
    private IndexDesc createIndex(Table tab,
                                  String indexName,
                                  String indexedFields,
                                  String nonIndexedFields, boolean isHashed, int numHashPartitions)
            throws Exception {

        String indexCreateCommand = "maprcli table index add " +
                " -path " + tab.getPath() +
                " -index " + indexName +
                " -indexedfields " + indexedFields +
                (nonIndexedFields == null ? "" : " -includedfields " + nonIndexedFields)+
                ((isHashed) ? " -hashed true -numhashpartitions " + Integer.toString(numHashPartitions) : "");

        TestCluster.runCommand(indexCreateCommand);

        // The index list is read only after the schema change has been applied, so the new index
        // can be found.
        DBTests.waitForSchemaUpdate();

        tableIndexList =  DBTests.admin().getTableIndexes(tab.getPath(), true );

        for (IndexDesc idx : tableIndexList) {
            if ( idx.getIndexName().equals(indexName))
                return idx;
        }
        return null;

    }

    private IndexDesc createIndex(Table tab,
                                  String indexName,
                                  String indexedFields,
                                  String nonIndexedFields )
            throws Exception {

        return createIndex(tab, indexName, indexedFields, nonIndexedFields, false, 0);
    }

    /**
     * Matches on exact index name and returns null when nothing matches.
     */
    private IndexDesc getIndex(Table table, String indexName) throws DBException, IOException {

        Collection<IndexDesc> indexList =  DBTests.admin().getTableIndexes(table.getPath(), true);
        for (IndexDesc idx : indexList) {
            if ( idx.getIndexName().equals(indexName))
                return idx;
        }
        return null;
    }

    private void removeUnneededRow() {

        table.delete("user001");
        table.delete("user002");
        table.delete("user003");
        table.delete("user004");
        table.delete("user005");
        table.flush() ;
    }

    @Before
    public void startupBefore() throws Exception {
        HashMap<String, String> cfMap = new HashMap<>();
        cfMap.put("cf1", "a.b");
        cfMap.put("cf2", "x.y");
        cfMap.put("cf3", "x.y.z");
        // Each user id is a split key, so the five rows land in separate tablets.
        String[] splitKeys = { "user001", "user002", "user003", "user004", "user005" };

        table = DBTests.createOrReplaceTable(TABLE_NAME, cfMap, splitKeys);
        // Writes go out unbuffered, so the later flush is not what makes them visible.
        table.setOption(Table.TableOption.BUFFERWRITE, false);

        // The three indexed fields are listed in this order and all sort ascending; "1", "ASC" and
        // "asc" are all used for that here. age is stored in the index but not indexed.
        TestCluster.runCommand("maprcli table index add" +
                " -path " + table.getPath() +
                " -index " + INDEX_NAME + " -indexedfields name.last:1,name.first:ASC,salary:asc" +
                " -includedfields age" );


        DBTests.waitForSchemaUpdate();

        tableIndexList =  DBTests.admin().getTableIndexes(table.getPath(), true);

        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user001\", \"age\":43, \"salary\":43000, \"name\": {\"first\":\"Sam\", \"last\":\"Harris\"}}"));
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user002\", \"age\":12, \"salary\":340000, \"name\": {\"first\":\"Leon\", \"last\":\"Russel\"}}"));
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user003\", \"age\":87, \"salary\":9999999, \"name\": {\"first\":\"David\", \"last\":\"Bowie\"}}"));
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user004\", \"age\":56, \"salary\":7, \"name\": {\"first\":\"Bob\", \"last\":\"Dylan\"}}"));
        table.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user005\", \"age\":54, \"salary\":123, \"name\": {\"first\":\"David\", \"last\":\"Ackert\"}}"));
        table.flush();

        // Tests scan the index directly, so the index must have caught up with the five rows
        // first.
        DBTests.waitForIndexFlush(table.getPath());
    }

    @After
    public void cleanupAfter() throws IOException, Exception
    {
        if ( table != null) {
            table.close();
            DBTests.deleteTables(TABLE_NAME);
        }
    }

    @Test
    public void testOmniTypeNotEquals() throws IOException, Exception {

        String testTable = "testtable-testOmniTypeNotEquals" ;

        try(Table t = DBTests.createOrReplaceTable(testTable)) {
            t.setOption(Table.TableOption.BUFFERWRITE, false);
            createIndex(t, "i1", "a", "b");
        }

        IndexDesc indexTableDesc = null;
        try(Table t = DBTests.getTable(testTable)) {

            t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"1\",\"a\":1}"));
            t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"2\",\"a\":2.04}"));
            t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"3\",\"a\":\"three\"}"));
            t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"4\",\"a\":false}"));
            t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"5\",\"b\":true}"));
            t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"6\",\"c\":true}"));
            t.flush();
            DBTests.waitForIndexFlush(t.getPath());

            // This table has only index i1, so the first descriptor is that index.
            indexTableDesc = (DBTests.admin().getTableIndexes(t.getPath(), true)).iterator().next() ;
        }

        QueryCondition qc = MapRDBImpl.newCondition()
                .is("a", QueryCondition.Op.NOT_EQUAL, 1)
                .build();

        try(Table i = MapRDBImpl.getIndexTable(indexTableDesc)) {

            try(DocumentStream stream = i.find(qc)) {
                int count = 0 ;
                for (@SuppressWarnings("unused") Document d : stream)
                {
                    count++ ;
                }
                // Five is three rows whose a differs from 1 (2.04, "three", false) plus rows 5 and
                // 6, which have no a at all. Index rows lacking the field must count as not equal.
                Assert.assertEquals(5, count);
            }
        }
    }

    @Test
    public void testBug29167() throws IOException, Exception {

        String testTable = "testBug29167" ;
        HashMap<String, String> cfMap = new HashMap<>();
        cfMap.put("cf1", "a");
        cfMap.put("cf2", "b");
        cfMap.put("cf3", "c");
        Table t = DBTests.createOrReplaceTable(testTable, cfMap);
        t.setOption(Table.TableOption.BUFFERWRITE, false);
        // This loop runs once (i = 0 only), so there is a single document, user0.
        for (int i = 0; i < 1; i++ ) {
            t.insertOrReplace(
                    MapRDBImpl.newDocument("{\"_id\":\"user" + i + "\", \"a\":{\"inta\":11},\"b\":{\"intb\":12},\"c\":{\"intc\":13}}"));
        }
        t.close();

        // The index spans fields held in three column families.
        IndexDesc indexTableDesc = createIndex(t, "i1", "a.inta,b.intb,c.intc", null);

        t = DBTests.getTable(testTable);
        // Each insertOrReplace rewrites user0 with only one of the indexed fields. The old index
        // entry must go away, so exactly one entry is left.
        for (int i = 0; i < 1; i++ ) {
            t.insertOrReplace(
                    MapRDBImpl.newDocument("{\"_id\":\"user" + i + "\", \"a\":{\"inta\":21}}"));
        }

        for (int i = 0; i < 1; i++ ) {
            t.insertOrReplace(
                    MapRDBImpl.newDocument("{\"_id\":\"user" + i + "\", \"c\":{\"intc\":23}}"));
        }
        DBTests.waitForIndexFlush(t.getPath());

        Iterator<IndexDesc> idxItr = DBTests.admin().getTableIndexes(t.getPath(), true).iterator();
        while (idxItr.hasNext() ) {
            indexTableDesc = idxItr.next();
            Table i = MapRDBImpl.getIndexTable(indexTableDesc);
            Iterator<Document> dsItr = i.find().iterator();

            int docs = 0;
            while (dsItr.hasNext()) {
                docs++;
                Document document = dsItr.next();

            }
            assertEquals(1, docs);
        }

    }

    @Test
    public void testRyowAPIs() throws IOException, Exception {

        String testTable = "testtable-testRyowAPIs" ;
        Table t = DBTests.createOrReplaceTable(testTable);
        t.setOption(Table.TableOption.BUFFERWRITE, false);
        t.close();
        IndexDesc indexTableDesc = createIndex(t, "i1", "a", null);

        t = DBTests.getTable(testTable);
        MapRDBTableImpl tI = (MapRDBTableImpl) t;

        // Starting tracking a second time while it is already active must throw
        // IllegalStateException.
        tI.beginTrackingWrites();

        try {
            tI.beginTrackingWrites();
            fail("beginTrackingWrites() should have thrown exception");
        } catch (IllegalStateException e) {
            // do nothing
        }

        t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user001\", \"age\":43, \"salary\":43000, \"a\":1}"));

        // ctx1 covers only the user001 write. Calling end again with no tracking active must throw
        // DBException.
        String ctx1 = tI.endTrackingWrites();

        try {
            tI.endTrackingWrites();
            fail("endTrackingWrites() should have thrown exception");
        } catch (DBException e) {
            // do nothing
        }

        // Tracking resumes from ctx1, so ctx2 covers user001 as well as the rows below.
        tI.beginTrackingWrites(ctx1);

        int numRows = 5000 ;
        // Ids user002 through user005000 are all distinct. Together with user001 that gives
        // numRows = 5000 index entries.
        for (int i = 2; i <= numRows; i++ ) {
            t.insertOrReplace(
                    MapRDBImpl.newDocument("{\"_id\":\"user00" + i + "\", \"age\":43, \"salary\":43000, \"a\":"  + i +"}"));
        }

        String ctx2 = tI.endTrackingWrites();
        Path path = t.getPath();
        IndexSyncStateTracker trkr = tI.createIndexSyncStateTracker(CommitContextHelper.DecodeCommitContext(ctx2));

        int totalWaitTime = 0;
        // Gives up after 60 s in total.
        while(totalWaitTime < (60 * 1000) && !trkr.haveIndexesSynced()) {

            // Each sleep is capped at 5 s, so a large estimate cannot run past the overall limit
            // by much.
            long waitMs = (trkr.getEstimatedWaitMs() > 5000) ? 5000 : trkr.getEstimatedWaitMs();
            Thread.sleep(waitMs);
            totalWaitTime += waitMs;
        }

        // The loop also ends on timeout, so the sync state is checked again before the scan.
        if (!trkr.haveIndexesSynced()) {
            fail("Indexes not synced after " +  totalWaitTime/1000 + " secs");
        }
        t.close();

        indexTableDesc = (DBTests.admin().getTableIndexes(path, true)).iterator().next() ;

        Table i = MapRDBImpl.getIndexTable(indexTableDesc);
        Iterator<Document> dsItr = i.find().iterator();

        int docs = 0;
        while (dsItr.hasNext()) {
            docs++;
            dsItr.next();
        }

        assertEquals(numRows, docs);

    }

    @Test
    public void testScanHang() throws IOException, Exception {

        Table t = DBTests.createOrReplaceTable("testtable-testScanHang");
        t.setOption(Table.TableOption.BUFFERWRITE, false);

        TestCluster.runCommand("maprcli table index add" +
                " -path " + t.getPath() +
                " -index i1 -indexedfields a");

        // With zero rows this loop never runs, and the index stays empty.
        int numRows = 0 ;
        for (int i = 0; i < numRows; i++ ) {
            t.insertOrReplace(
                    MapRDBImpl.newDocument("{\"_id\":\"user00" + i + "\", \"age\":43, \"salary\":43000, \"a\":"  + i +"}"));
        }

        t.flush();
        DBTests.waitForIndexFlush(t.getPath());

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

    @Test
    public void testMutation() throws IOException, Exception {

        Table t = DBTests.createOrReplaceTable("testtable-testMutation");
        t.setOption(Table.TableOption.BUFFERWRITE, false);

        TestCluster.runCommand("maprcli table index add" +
                " -path " + t.getPath() +
                " -index i1 -indexedfields a -includedfields b");

        // Four entries: user001 (a 5, b 19), user002 (a 10), user003 (b 19, no a, yet still
        // indexed) and user004 (a 20, b -1).
        final int numRows = 4;

        t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user001\",\"a\":25,\"b\":20}"));
        t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user002\",\"a\":15}"));
        t.insertOrReplace(MapRDBImpl.newDocument("{\"_id\":\"user003\",\"b\":20}"));
        t.flush();

        t.update("user001",  MapRDBImpl.newMutation().decrement("a", 20).decrement("b", 1));
        t.update("user002",  MapRDBImpl.newMutation().decrement("a", 5));
        t.update("user003",  MapRDBImpl.newMutation().decrement("b", 1));

        // updating a document that doesn't exist inserts it, and the index must see that insert too
        t.update("user004",  MapRDBImpl.newMutation().increment("a", 20).decrement("b", 1));

        t.flush();
        // Waits up to 120 s here, longer than the other tests, because the index must reflect
        // update mutations.
        DBTests.waitForIndexFlush(t.getPath(), 120 * 1000L);

        IndexDesc indexTableDesc = DBTests.admin().getTableIndexes(t.getPath(), true).iterator().next() ;

        Table i = MapRDBImpl.getIndexTable(indexTableDesc);
        Iterator<Document> dsItr = i.find().iterator();

        int docs = 0;
        while (dsItr.hasNext()) {
            dsItr.next();
            docs++;
        }

        assertEquals(numRows, docs);
    }

    @Test
    public void testSimpleScan() throws IOException {

        Document doc = null;
        // startupBefore creates only INDEX_NAME, so the first descriptor is that index.
        IndexDesc indexTableDesc = tableIndexList.iterator().next() ;
        try (Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
             DocumentStream stream = indexTable.find())
        {
            Iterator<Document> itr = stream.iterator();

            // The index scan is ordered by name.last: Ackert, Bowie, Dylan, Harris, Russel. That
            // gives ids user005, user003, user004, user001, user002, which is not the primary-key
            // order.
            assertNotNull(doc = itr.next());
            assertEquals("user005", doc.getIdString());
            assertEquals("Ackert", doc.getString("name.last"));
            assertEquals("David", doc.getString("name.first"));
            assertEquals(123, doc.getInt("salary"));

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

            assertFalse(itr.hasNext());
        }
    }

    @Ignore("http://bugs.example/show_bug.cgi?id=26999")
    @Test
    public void testScanCFAces() throws IOException, InterruptedException {

        // change the aces
        DBTests.setCFAce(DBTests.getTablePath(TABLE_NAME), "default", Dbserver.DBAccessType.FamilyTraverseData, "u:mapr");
        // Read and traverse on the default family are limited to user mapr, which should deny the
        // index scan.
        DBTests.setCFAce(DBTests.getTablePath(TABLE_NAME), "default", Dbserver.DBAccessType.FamilyReadData, "u:mapr");
        // expects access denied exception
        Document doc = null;
        IndexDesc indexTableDesc = tableIndexList.iterator().next() ;
        try (Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
             DocumentStream stream = indexTable.find()) {
            Iterator<Document> itr = stream.iterator();
            try {
                itr.next().getIdString();
                // Reached only if next() succeeds. Passing null makes the test fail in that case.
                assertNotNull(null);
            } catch (AccessDeniedException e) {
                _logger.debug("index scan failed with an exception: " + e.getMessage());
            }
        }

        // revert the aces
        DBTests.setCFAce(DBTests.getTablePath(TABLE_NAME), "default", Dbserver.DBAccessType.FamilyTraverseData, "u:root");
        // Access goes back to user root, and the same scan must then succeed.
        DBTests.setCFAce(DBTests.getTablePath(TABLE_NAME), "default", Dbserver.DBAccessType.FamilyReadData, "u:root");

        // Waits 200 s before retrying the scan.
        Thread.sleep(200 * 1000);
        // scan should work
        try (Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc);
             DocumentStream stream = indexTable.find())
        {
            Iterator<Document> itr = stream.iterator();

            // Same name.last order as testSimpleScan.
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
}
