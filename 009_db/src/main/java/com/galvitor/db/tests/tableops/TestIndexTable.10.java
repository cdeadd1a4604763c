package com.galvitor.db.tests.tableops;

import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.Iterator;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.DocumentMutation;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestIndexTable extends BaseTest {

    private static final Logger _logger = LoggerFactory.getLogger(TestIndexTable.class);

    @Test
    public void testIndexWithNestedFields() throws Exception {

        String tabName = "/testIndexWithNestedFields-test";
        // The table is created or replaced, so each run starts from a table with no leftover rows.
        Table tab = DBTests.createOrReplaceTable(tabName);
        Assert.assertNotNull(tab);

        IndexDesc i1Desc = createIndex(tab, "i1", "a.b.c", "a.b,a.b.d");
        IndexDesc i2Desc = createIndex(tab, "i2", "a.b", "a.b.c,a.b.d");
        IndexDesc i3Desc = createIndex(tab, "i3", "a.b.c", "a.b.c.d,a.b,a.b.d");
        IndexDesc i4Desc = createIndex(tab, "i4", "a.b.c", "a.b.d,a.b,a.b.d.e,a.b.d.f");

        // Rows are written only after this wait, so the four indexes are in place before the
        // inserts they must reflect.
        DBTests.waitForIndexFlush(tab.getPath());

        /*
         * doc1 should match i1 i3, i4
         */
        Document doc1 = MapRDB.newDocument().set("a.b.c", 1000).set("a.b.d", 2000);
        // Each cleanup document reuses its source document's fields with every value one higher.
        // The second scan round then reads 1001 rather than 1000 under the same counts, which
        // shows that replaced rows have their old index entries swapped out rather than added to.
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
            // The exception is rethrown after logging, so the test still fails with the original
            // cause.
            throw e;
        }

        // Flush, then wait, so the index scans see all four rows. Without the wait, the counts
        // below would depend on timing.
        DBTests.waitForIndexFlush(tab.getPath());

        MapRDBIndexImpl index1 = (MapRDBIndexImpl) MapRDBImpl.getIndexTable(i1Desc);
        DocumentStream ds = index1.find();
        Iterator<Document> itr = ds.iterator();
        int numDocs = 0;
        while (itr.hasNext()) {
            numDocs ++;
            Document readDoc = itr.next();
            // Index rows carry the source row's _id, so each row's values are checked against the
            // document stored under that key.
            switch(readDoc.getString("_id")) {
                case "key1":
                    Assert.assertEquals(1000, readDoc.getInt("a.b.c"));
                    Assert.assertEquals(2000, readDoc.getInt("a.b.d"));
                    break;
                case "key2":
                    Assert.assertEquals(100, readDoc.getInt("a.b"));
                    break;
                case "key3":
                    // Assert.fail throws, so control never falls through from this case into the
                    // next one.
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
        // i1 must hold exactly key1, key2 and key4. key3 must have no entry.
        Assert.assertEquals(3, numDocs);
        // The stream is closed before ds is reassigned to the next index's scan.
        ds.close();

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
        // i2 is keyed on a.b, and only key2 sets a.b as a plain value. Every other document nests
        // fields under a.b, so exactly one row is expected.
        Assert.assertEquals(1, numDocs);
        ds.close();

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
        // i3 expects the same three rows and values as i1.
        Assert.assertEquals(3, numDocs);
        ds.close();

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
        // i4 expects the same three rows and values as i1.
        Assert.assertEquals(3, numDocs);
        ds.close();

        // These overwrite the same four keys. Any index that kept the old entry beside the new one
        // would fail the counts of 3, 1, 3 and 3 below.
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

    @Test
    public void testNullIsLast() throws Exception {
        String testTable = "testtable-testNullIsLast";
        Table t = DBTests.createOrReplaceTable(testTable);
        Assert.assertNotNull(t);

        // The index is keyed on a then b, with no extra fields, so row order follows a's type and
        // value first.
        IndexDesc i1Desc = createIndex(t, "idx", "a,b", null);

        DocumentMutation mut = MapRDBImpl.newMutation();
        // The int row is expected to sort after all the date and time rows, even though it was
        // written first.
        mut.setOrReplace("a", 100000);
        t.update("fromInt", mut);

        mut = MapRDBImpl.newMutation();
        mut.setOrReplace("b", "abcd");
        // This row sets only b, so a is absent altogether. That is not the same as fromNull, where
        // a is present with a null value.
        t.update("fromMissing", mut);

        mut = MapRDBImpl.newMutation();
        // This value is a string that looks like a time. It is stored as a string, so it sorts
        // with strings and not beside fromTime.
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
        Iterator<Document> dsItr = indexTable.find().iterator();

        // check the sort order
        Document doc = dsItr.next();
        // The scan must return these exact seven rows in this order: string, date, time,
        // timestamp, int, explicit null and then missing a. hasNext is asserted after every step
        // so that a short scan fails here, not in next().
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
        // Only the last row ends the scan. A row with a missing a must sort after one with an
        // explicit null.
        Assert.assertFalse(dsItr.hasNext());
        Assert.assertEquals("fromMissing", doc.getIdString());

        // This is reached only when every assertion above has passed.
        DBTests.deleteTables(testTable);
    }

}
