package com.galvitor.db.tests.tableops;

import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.Constants;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBIndexImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.fs.FSTests;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.hadoop.fs.Path;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestIndexTable extends BaseTest {

  private static final Logger _logger = LoggerFactory.getLogger(TestIndexTable.class);

  private static Table table;

  @Ignore("Disabled due to bug 27001 - update TS indexing not supported in 6.0")
  @Test
  public void testUpdateTimeOnlyIndexScanWithCondition() throws Exception {
    if (MapRDBImpl.tableExists(table.getPath().toString())) {
      MapRDBImpl.deleteTable(table.getPath().toString());
    }

    String myTableName = "testUpdateTimeOnlyIndexScanWithCondition-table";
    table = DBTests.createOrReplaceTable(myTableName);

    String indexName = "testUpdateTimeOnlyIndexScanWithCondition-index";
    String indexedFields = "'$$timestamp'";
    String nonIndexedFields = "x.y,a.b";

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

  @Ignore("Disabled due to bug 27001 - update TS indexing not supported in 6.0")
  @Test
  public void testUpdateTimeCompositeIndexScanWithCondition() throws Exception {
    if (MapRDBImpl.tableExists(table.getPath().toString())) {
      MapRDBImpl.deleteTable(table.getPath().toString());
    }

    String myTableName = "testUpdateTimeCompositeIndexScanWithCondition-table";
    table = DBTests.createOrReplaceTable(myTableName);

    String indexName = "testUpdateTimeIndexScanWithCondition-index";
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
   * This method writes count documents with a.b set to 0..count-1, then checks LESS, EQUAL and
   * GREATER_OR_EQUAL scans against a timestamp taken from the middle row.
   */
  private void testUpdateTimeIndexHelper(int count, String indexName, IndexDesc idxDesc) throws Exception {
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
      // Rows come back in index order, which is $$timestamp first, so the row at position count/2
      // is the reference. With count 10, rows 0-4 are lesser, row 5 sets refTime and rows 6-9 are
      // greater. The index must return more than count/2 rows, or refTime stays null and the LESS
      // query below throws.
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
    // Each row was written after a one-second sleep, so no two timestamps should be equal and
    // exactly one row matches refTime.
    Assert.assertEquals(1, resCount);
    ds.close();
    _logger.trace("EQUAL ok");

    //test GREATER | EQUAL
    // compose with another non-lmd field value to reduce result set
    int too_much = 9;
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
    // Only the reference row and rows after it can match GREATER_OR_EQUAL. The extra a.b < 9 term
    // can only drop rows, so the count is at most greater + 1, not equal to it.
    Assert.assertTrue(resCount <= (greater + 1));
    ds.close();
    _logger.trace("GREATER_OR_EQUAL ok");
  }

  @Test
  @Ignore("Enable after Bugzilla Bug 27311 is fixed.")
  public void testIndexTabletInfos() throws Exception {
    Assert.assertNotNull(table);
    String indexName = "testIndexTabletInfos-index";
    IndexDesc i1Desc = createIndex(table, indexName, "a.b.c", "a.c.d");
    MapRDBIndexImpl index = (MapRDBIndexImpl)MapRDBImpl.getIndexTable(i1Desc);
    TabletInfo[] tablets = index.getTabletInfos();
    // A newly created index on this table is expected to span exactly one tablet.
    Assert.assertEquals(1, tablets.length);
  }

  @Test
  public void testWithNonJsonTable() throws Exception {
    Path tPath = DBTests.getTablePath("binarytable1");
    // The path is removed first so that the create command does not hit an existing table.
    if(FSTests.maprfs().exists(tPath)) {
      _logger.info("Table {} exists, deleting.", tPath);
      FSTests.maprfs().delete(tPath);
    }
    String tableCreateCommand = "maprcli table create -path "+tPath.toString()+" -tabletype binary";
    TestCluster.runCommand(tableCreateCommand);
    try {
      // A binary table has no JSON indexes, so this call must throw DBException. Reaching the
      // empty catch is the passing path.
      DBTests.admin().getTableIndexes(tPath, true);
      Assert.fail("Expected DBException");
    } catch(DBException e) {

    }

    FSTests.maprfs().delete(tPath);
  }

  @Test
  public void testIndexSizeOf() throws Exception {
    String indexName = "testIndexSizeOf-index";
    IndexDesc i1desc = createIndex(table, indexName, "a", "w.x.y");

    Table index = MapRDBImpl.getIndexTable(i1desc);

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

    // The index is queried only after the index flush wait, so the four inserts are reflected
    // before counting.
    DBTests.waitForIndexFlush(table.getPath());
    // get rows from the index
    QueryCondition cond = MapRDBImpl.newCondition().sizeOf("a", QueryCondition.Op.GREATER, 4l).build();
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
    Assert.assertEquals(3, count);
  }

  @Test
  public void testBug29117() throws Exception {
    String tabName = "/testBug29117";
    Table tab = DBTests.createOrReplaceTable(tabName);
    Assert.assertNotNull(tab);
    IndexDesc i1Desc = createIndex(tab, "i1", "a.b", "x.y");
    // The document sets neither a.b nor x.y. After it is deleted, the index must hold no entry for
    // key4.
    Document doc = MapRDB.newDocument().set("x.z", "xz");
    tab.insertOrReplace("key4", doc);
    DBTests.waitForIndexFlush(tab.getPath());
    tab.delete("key4");
    DBTests.waitForIndexFlush(tab.getPath());
    MapRDBIndexImpl index1 = (MapRDBIndexImpl)MapRDBImpl.getIndexTable(i1Desc);
    DocumentStream ds = index1.find();
    Iterator<Document> itr = ds.iterator();
    Assert.assertFalse(itr.hasNext());
  }

  @Test
  public void testRowReinsert() throws Exception {
    String tabName = "/testRowReinsert-test";
    Table tab = DBTests.createOrReplaceTable(tabName);
    Assert.assertNotNull(tab);
    IndexDesc i1Desc = createIndex(tab, "i1", "a.a_int", null);
    DBTests.waitForIndexFlush(tab.getPath());
    MapRDB.newDocument().set("a.a_int", 11);
    try {
      tab.insertOrReplace("key1", MapRDB.newDocument().set("a.a_int", 11));
      // This replace drops a.a_int and the next one restores it. Either way key1 must end up with
      // exactly one index entry, not a stale one plus a new one.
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
    Assert.assertEquals(1, numDocs);
  }

  @Test
  public void testMultiIndex() throws Exception {
    String tabName = "/testMultiIndex-test";
    Table tab = DBTests.createOrReplaceTable(tabName);
    Assert.assertNotNull(tab);
    IndexDesc i1Desc = createIndex(tab, "i1", "a", null);
    IndexDesc i2Desc = createIndex(tab, "i2", "b", null);
    DBTests.waitForIndexFlush(tab.getPath());
    Document d1 = MapRDB.newDocument().set("a", 11).set("b", 22).set("c", 33);
    tab.insertOrReplace("1", d1);
    tab.flush();
    // Each update touches the field of only one index. Both indexes must still hold exactly one
    // entry for key "1" after the old values are replaced.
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
    Assert.assertEquals(1, count);

    MapRDBIndexImpl index2 = (MapRDBIndexImpl)MapRDBImpl.getIndexTable(i2Desc);
    ds = index2.find();
    count = 0 ;
    for(Document d : ds) {
      count++;
    }
    Assert.assertEquals(1, count);
  }
}
