package com.galvitor.db.tests.tableops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.Table;
import com.galvitor.db.exceptions.AccessDeniedException;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.proto.Dbserver.DBAccessType;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.types.ODate;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * These tests share one table and its index list, so an ACE changed by one test can still be in
 * force when the next test runs.
 */
@Category(ClusterTest.class)
public class TestIndexTable extends BaseTest {

  private static final Logger _logger = LoggerFactory.getLogger(com.galvitor.db.tests.tableops.TestIndexTable.class);
  /**
   * Shared by every test. It must be set, and must hold at least one index, before any test runs.
   */
  private static Table table;
  /**
   * Each test reads only the first element. An empty collection makes iterator().next() throw
   * NoSuchElementException.
   */
  private static Collection<IndexDesc> tableIndexList;

  @Ignore("http://bugtracker.example/show_bug.cgi?id=27406")
  @Test
  public void testScanCFAcesNoTraverse() throws IOException, InterruptedException {
    //Switch OFF the family traverse ACE.
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", DBAccessType.FamilyReadData, "u:mapr");

    Document d = null;

    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    try(Table indexTable = MapRDBImpl
                               .getIndexTable(indexTableDesc)) {
      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        try {
          itr.next().getIdString();
          // expect exception on calling next()
          assertNotNull(null);
        } catch(AccessDeniedException ae){
          // AccessDeniedException is the expected outcome and is only logged. Any other exception
          // still fails the test.
          _logger.debug("index scan failed with an exception: "+ ae.getMessage());
        }
      }
    }

    //verify that on switching back ACEs, it works correctly
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", DBAccessType.FamilyReadData, "u:root");

    // Sleep for waiting long enough in order to ensure to pick up the refreshed ACE policy.
    Thread.sleep(200000);

    // A new index table handle is opened so the scan after the ACE reset does not reuse the handle
    // from the denied scan.
    try(Table indexTable = MapRDBImpl
            .getIndexTable(indexTableDesc)) {

      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        // The expected order follows the indexed values, not the row keys, so user005 comes first.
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
        // Pins the result to exactly five index rows.
        assertFalse(itr.hasNext());
      }
    }
  }

  /**
   * Only the traverse ACE is restricted here. The scan must still return all five rows, in the
   * same order as an unrestricted scan.
   */
  @Test
  public void testScanCFAcesOnlyTraverse() throws IOException {
    //Set the family traverse ACE.
    DBTests.setCFAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", DBAccessType.FamilyTraverseData, "u:mapr");

    Document d = null;

    IndexDesc indexTableDesc = tableIndexList.iterator().next();

    try(Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc)) {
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

  @Ignore("http://bugtracker.example/show_bug.cgi?id=27408")
  @Test
  public void testScanCFAcesParentTraverse() throws IOException {
    //Set the ACE with both traverse and read permission on the parent field
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name", DBAccessType.ColumnReadData, "u:mapr");
    // The read and traverse ACEs go on the parent before the child read ACEs are set.
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name", DBAccessType.ColumnTraverseData, "u:mapr");
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first", DBAccessType.ColumnReadData, "u:root");
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.last", DBAccessType.ColumnReadData, "u:root");

    Document d = null;

    IndexDesc indexTableDesc = tableIndexList.iterator().next();

    //scan the index table and verify that user doesn't have permission to view the data
    try(Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc)) {

      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        try {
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

  @Ignore("http://bugtracker.example/show_bug.cgi?id=27409")
  @Test
  public void testScanCFAcesLeafRead() throws IOException {
    //Test for acls on leaf nodes
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first", DBAccessType.ColumnReadData, "u:mapr");
    Document d = null;

    IndexDesc indexTableDesc = tableIndexList.iterator().next();

    //scan the index table and verify that user doesn't have permission to view the data
    try(Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc)) {

      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        try {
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
   * Restricting traverse on one indexed column must not hide any index row.
   */
  @Test
  public void testScanCFAcesColTraverse() throws IOException {
    //Set the traverse ACE on a single column
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "age", DBAccessType.ColumnTraverseData, "u:mapr");
    Document d = null;

    IndexDesc indexTableDesc = tableIndexList.iterator().next();

    //scan the index table and verify the projection of fields, for which user has ACE
    try(Table indexTable = MapRDBImpl
            .getIndexTable(indexTableDesc)) {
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

  @Ignore("http://bugtracker.example/show_bug.cgi?id=27407")
  @Test
  public void testScanCFShortPath() throws IOException {
    //Set the ACE with read permission on the short path
    DBTests.setFieldAce(DBTests.getTablePath("testtable-TestIndexTable"), "default", "name.first.init.a", DBAccessType.ColumnReadData, "u:mapr");
    Document d = null;
    IndexDesc indexTableDesc = tableIndexList.iterator().next();

    //scan the index table and verify that user doesn't have permission to view the data
    try(Table indexTable = MapRDBImpl
            .getIndexTable(indexTableDesc)) {

      try (DocumentStream ds = indexTable.find()) {
        Iterator<Document> itr = ds.iterator();
        try {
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

  @Test
  public void testInitialIndexSync() throws Exception {
    removeUnneededRow();
    // The time suffix gives each run a distinct index name, so createIndex does not meet a name
    // already taken.
    String i1 = "TestIndexTable" + "-testInitialIndexSync-"
            + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = null;
    Document doc = null;
    int count;
    int maxkey;
    String key;

    Document d2 = MapRDBImpl.newDocument();
    // The same document is inserted under every key, so all index entries tie on a.b.c and a.c.d.
    d2.set("a.b.c", "abc").set("a.c.d", "acd");
    doc = d2;
    count = 10;
    // maxkey = 10 << 1 = 20, so keys key10 to key19 are inserted: ten keys, all with two digits.
    maxkey = count << 1;
    while (count < maxkey) {
      key = "key" + Integer.toString(count++);
      table.insert(key, doc);
    }
    // Rows are flushed before the index exists, so they can only reach the index through the
    // initial sync, not through live updates.
    table.flush();

    // And the index, now that the keys are there
    i1Desc = this.createIndex(table, i1, "a.b.c", "a.c.d");

    // wait for initial index sync to finish
    DBTests.waitForIndexFlush(table.getPath());
    // Trigger index scan query and verify the contents.

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    DocumentStream ds = indexTable.find();

    Iterator<Document> itr = ds.iterator();

    // Without this check an empty index would pass, because the loop below would not run.
    assertTrue(itr.hasNext());
    count = 10;
    while (itr.hasNext()) {
      Document d = itr.next();
      // All indexed values tie, so the test expects ids in ascending order. This works because
      // every key has two digits, which makes text order match numeric order. Starting count below
      // 10 or going past 99 would break that match.
      assertEquals("key" + Integer.toString(count++), d.getIdString());
      assertEquals("abc", d.getString("a.b.c"));
      assertEquals("acd", d.getString("a.c.d"));
    }
  }

  @Test
  public void testInitialIndexSyncWithDates() throws Exception {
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
    // The post-increment fills doc[0] to doc[4], leaving i equal to count. The loop below then
    // reuses i.
    doc[i++] = MapRDBImpl.newDocument().set("a.b.c", date0).set("a.c.d", "acd");
    doc[i++] = MapRDBImpl.newDocument().set("a.b.c", date1).set("a.c.d", "acd");
    doc[i++] = MapRDBImpl.newDocument().set("a.b.c", ts0).set("a.c.d", "acd");
    doc[i++] = MapRDBImpl.newDocument().set("a.b.c", ts1).set("a.c.d", "acd");
    doc[i++] = MapRDBImpl.newDocument().set("a.b.c", ts2).set("a.c.d", "acd");

    // insert the document
    for (i = 0; i < count; ++i) {
      // Ids are key0 to key4. The scan below checks only values, not ids.
      table.insert("key" + Integer.toString(i), doc[i]);
    }
    table.flush();

    // And the index, now that the keys are there
    IndexDesc i1Desc = this.createIndex(table, i1, "a.b.c", "a.c.d");

    // wait for initial index sync to finish
    DBTests.waitForIndexFlush(table.getPath());
    // Trigger index scan query and verify the contents.

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    DocumentStream ds = indexTable.find();

    Iterator<Document> itr = ds.iterator();

    // The scan order comes from the a.b.c values, not from insertion order. Dates are expected
    // before timestamps, and timestamps come in ascending instant order: ts2, then ts1, then ts0.
    assertTrue(itr.hasNext());
    Document d = itr.next();

    // compareTo returns 0 only for an equal value. Passing the arguments in this order puts the 0
    // in the actual position and the comparison result in the expected position.
    assertEquals(date0.compareTo(d.getDate("a.b.c")), 0);
    assertTrue(itr.hasNext());
    d = itr.next();
    assertEquals(date1.compareTo(d.getDate("a.b.c")), 0);
    assertTrue(itr.hasNext());
    d = itr.next();
    // ts2 was inserted last but is the earliest instant, so it is the first timestamp in the scan.
    assertEquals(ts2.compareTo(d.getTimestamp("a.b.c")), 0);
    assertTrue(itr.hasNext());
    d = itr.next();
    assertEquals(ts1.compareTo(d.getTimestamp("a.b.c")), 0);
    assertTrue(itr.hasNext());
    d = itr.next();
    assertEquals(ts0.compareTo(d.getTimestamp("a.b.c")), 0);
  }
}
