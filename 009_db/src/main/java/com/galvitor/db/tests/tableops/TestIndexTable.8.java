package com.galvitor.db.tests.tableops;
import com.galvitor.db.MetaTable;
import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exercises hashed secondary indexes: rows are inserted, a hashed index on a.b.c that includes
 * w.x.y is created, more rows are inserted, and the index table is then read both whole and
 * through per-partition scan ranges.
 */
@Category(ClusterTest.class)
public class TestIndexTable extends BaseTest {
    private static final Logger _logger = LoggerFactory.getLogger(TestIndexTable.class);

    private static Table table = null;

    @Test
    public void testHashedIndexPutsAndScanNoQueryCondition() throws Exception {
        // All tests share this static table, so a missing table fails here with a clear message
        // instead of a NullPointerException later.
        Assert.assertNotNull(table);

        removeUnneededRow();

        String i1Name = "i1-testHashedIndexPutsAndScanNoQueryCondition";
        IndexDesc i1Desc;
        int numRows = 1000;

        // Ordinals run from numRows to 2*numRows-1, so they all have the same number of digits
        // (1000..1999 here). That keeps the string order of "key", "abc" and "xyz" values the same
        // as numeric order, which the range bounds and compareTo checks depend on.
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
        i1Desc = createIndex(table, i1Name, "a.b.c", "w.x.y", true, 10);
        // When createIndex returns null, the descriptor is looked up by name after waiting for the
        // index flush.
        if (i1Desc == null) {
            DBTests.waitForIndexFlush(table.getPath());
            i1Desc = getIndex(table, i1Name);
        }
        Assert.assertTrue(i1Desc.isHashed());

        // This starts at endKey1+1, so key1500 is never written: 500 rows go in before the index
        // exists and 499 after, for an insCount of 999.
        for (int i = endKey1 + 1; i < endKey2; ++i) {
            Document d = MapRDBImpl.newDocument()
                    .set("a.b.c", "abc" + Integer.toString(i))
                    .set("a.b.d", "abd" + Integer.toString(i))
                    .set("w.x.y", "xyz" + Integer.toString(i));
            table.insert("key" + Integer.toString(i), d);
            ++insCount;
        }
        table.flush();

        // Waits so that the index table reflects the rows just inserted before it is read.
        DBTests.waitForIndexFlush(table.getPath());

        Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
        DocumentStream stream = indexTable.find();
        Iterator<Document> itr = stream.iterator();
        // An empty index fails here instead of passing the count check with zero rows.
        Assert.assertTrue(itr.hasNext());
        int count = 0;

        // Make sure we get insCount' rows
        while (itr.hasNext()) {
            Document d = itr.next();
            String key = d.getIdString();
            // Index rows carry the base row id "keyNNNN", so stripping the prefix gives the
            // ordinal used to check both the indexed and the included field.
            String ordinal = key.substring("key".length());
            Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
            Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
            ++count;
        }
        // The index has to hold rows inserted both before and after it was created.
        Assert.assertEquals(count, insCount);
    }

    @Test
    public void testHashedIndexScanWithQueryConditionOnPartitionKey() throws Exception {
        Assert.assertNotNull(table);

        removeUnneededRow();

        String i1Name = "i1-testHashedIndexPutsAndScanNoQueryCondition";
        IndexDesc i1Desc;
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

        // Unlike the first test, this starts at endKey1 with no gap, so all 10000 ordinals
        // 10000..19999 exist. The EXISTS count below depends on that.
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
        int scanStart = startKey + numRows/20;
        int scanStop = endKey1 - numRows/10;
        // With numRows=10000: scanStart=10500 and scanStop=14000. Both bounds are exclusive and
        // apply only to the indexed field.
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

        // This extra filter on the included field is tighter than the range's upper bound. It caps
        // the results at ordinal 13989 because w.x.y carries the same ordinal as a.b.c.
        QueryCondition userCond = MapRDBImpl.newCondition()
                .and()
                .is("w.x.y", QueryCondition.Op.LESS, "xyz" + Integer.toString(scanStop-10))
                .close()
                .build();

        for (ScanRange range : scanRanges) {
            // Each partition's range condition is ANDed with the user filter, so every partition
            // is filtered the same way.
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
                // Lexical compareTo is valid here only because all ordinals have the same width.
                Assert.assertTrue((ordinal.compareTo(Integer.toString(scanStart)) > 0) && (ordinal.compareTo(Integer.toString(scanStop-10)) < 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();
        }
        // Ordinals 10501..13989: 13990 - 10501 = 3489 rows across all three partitions.
        Assert.assertEquals(scanCount, (scanStop-10) - (scanStart+1));

        // ::::::: TEST GREATER_OR_EQUAL, LESS_OR_EQUAL operator
        _logger.info("Testing GREATER_OR_EQUAL, LESS_OR_EQUAL operators");
        scanCount = 0;
        scanStart = startKey + numRows/20;
        scanStop = endKey2 - numRows/10;
        keys.clear();
        // scanStop becomes 19000, and both bounds are now inclusive. The user filter still caps
        // results below 18990.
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
        // Ordinals 10500..18989: 18990 - 10500 = 8490 rows.
        Assert.assertEquals(((scanStop-10) - scanStart), scanCount);

        // ::::::: TEST EQUAL operator
        _logger.info("Testing EQUAL operators");
        scanCount = 0;
        scanStart = startKey + numRows/20;
        scanStop = endKey2 - numRows/10;
        keys.clear();
        // Both 10500 and 19000 lie within the inserted 10000..19999, so each matches exactly one
        // row.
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
            // Only the range condition is applied, so each range has to select its own equality
            // match by itself.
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
        // The test expects an existence check to give a single range, unlike the per-partition
        // ranges that the bounded conditions give.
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
        // Every row this test inserted, 20000 - 10000 = 10000.
        Assert.assertEquals(endKey2-startKey, scanCount);

        // ::::::: TEST complex query - non-partition key condition
        _logger.info("Testing non-partition key condition.");
        scanCount = 0;
        scanStart = startKey + numRows/20;
        scanStop = endKey2 - numRows/10;
        keys.clear();
        // a.b.c > abc10500 AND w.x.y < xyz19000 AND a.b.c < abc18990. Because w.x.y mirrors a.b.c,
        // the w.x.y bound is implied by a.b.c < 18990, so only the a.b.c bounds decide the result.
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
            // No separate filter is added here, so the count below expects the range conditions to
            // carry the a.b.c bounds.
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
        // Ordinals 10501..18989: 18990 - 10501 = 8489 rows.
        Assert.assertEquals((scanStop-10) - (scanStart+1), scanCount);
    }

    /**
     * Inserts 100 million rows.
     */
    @Ignore("Enable manually, run and disable when done - long running test")
    @Test
    public void testHashedIndexScanWithQueryConditionOnPartitionKeyXL() throws Exception {
        Assert.assertNotNull(table);

        String i1Name = "i1-testHashedIndexPutsAndScanWithQueryConditionOnPartitionKeyXL";
        IndexDesc i1Desc;
        // Ordinals 100000000..199999999 all have nine digits, and endKey2 = 200000000 still fits
        // in an int. Any numRows above 1073741823 would overflow startKey*2.
        int numRows = 100000000;

        int startKey = numRows;
        int endKey1 = startKey + numRows/2;
        int endKey2 = startKey*2;

        // Unlike the other tests, every row here is inserted after the index is created, in a
        // single loop.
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
        // There is no assertion on the number of ranges here, so the check below depends only on
        // the rows returned.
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
                // With no user filter, the qc bounds apply directly: both are exclusive, 105000000
                // and 140000000.
                Assert.assertTrue((ordinal.compareTo(Integer.toString(scanStart)) > 0) && (ordinal.compareTo(Integer.toString(scanStop)) < 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();
        }
        // 140000000 - 105000001 = 34999999 rows.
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
                // Both ends are inclusive here, including scanStop = 190000000.
                Assert.assertTrue((ordinal.compareTo(Integer.toString(scanStart)) >= 0) && (ordinal.compareTo(Integer.toString(scanStop)) <= 0));
                Assert.assertEquals(d.getString("a.b.c"), "abc" + ordinal);
                Assert.assertEquals(d.getString("w.x.y"), "xyz" + ordinal);
                keys.add(key);
                ++scanCount;
            }
            keys.sort(null);
            ds.close();
        }
        // Ordinals 105000000..190000000 inclusive: 190000000 - 104999999 = 85000001 rows.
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
        // All 100000000 inserted rows.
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
        // Ordinals 105000001..189999989: 189999990 - 105000001 = 84999989 rows.
        Assert.assertEquals((scanStop-10) - (scanStart+1), scanCount);
    }
}
