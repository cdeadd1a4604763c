/*
 * Integration tests that run JSON document operations against a live cluster table store: single
 * and streamed writes, finds with projections and conditions, mutations, conditional writes,
 * multi-family layouts and admin calls. Most tests share one table, created once in
 * startupBeforeClass with buffered writes off and _id excluded from reads, and dropped in
 * cleanupAfterClass. Tests that need their own column-family layout or options create and drop a
 * separate table. Because the shared table outlives each test and streamTests deletes every row in
 * it, each test first writes or mutates the rows it asserts on. getMedRecord builds the standard
 * sample document and also refills the static values list that testGets compares against. Helpers
 * without @Test run only through testMapRDB or testRecordWriterWithTable, where later steps rely
 * on rows and counters left by earlier ones.
 */
package com.galvitor.db.tests.tableops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.MapRDB;
import com.galvitor.db.Table;
import com.galvitor.db.Table.TableOption;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.OpNotPermittedException;
import com.galvitor.db.exceptions.TableClosedException;
import com.galvitor.db.exceptions.TableExistsException;
import com.galvitor.db.exceptions.TableNotFoundException;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.impl.MapRDBTableImplHelper;
import com.galvitor.db.ojai.DBDocumentBuilder;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.db.util.ByteBufs;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.exceptions.EncodingException;
import org.ojai.exceptions.StreamInUseException;
import org.ojai.store.DocumentMutation;
import org.ojai.store.OpListener;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.DocumentExistsException;
import org.ojai.store.exceptions.FailedOp;
import org.ojai.store.exceptions.MultiOpException;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ClusterTest category lets JUnit category filters select or skip this class as a whole, which
 * matters because every test here talks to a running cluster.
 */
@Category(ClusterTest.class)
public class TestMapRDBWithCluster extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestMapRDBWithCluster.class);
  /**
   * Name of the shared table; projectionTest and excepTests also derive their own /tmp table paths
   * from it, so renaming it renames those too.
   */
  private static final String TABLE_NAME = "testtable-TestMapRDBWithCluster";
  private static final String TABLE_DEL = "testtable-myTableDel";
  private static final String TABLE_WRITER = "testtable-testwriter";
  /**
   * Milliseconds that testReducer sleeps after its insert and after its update, before it reads
   * the row back.
   */
  public static final int MAP_CLIENT_FLUSH_INTERVAL = 3000;
  /**
   * Filled from the user.name system property during class setup and used only to build the "u:"
   * access expression in testFilterListWithColumnAce_Bug28387.
   */
  private static String user;
  /**
   * One table handle shared by every test in the class and by main; arrayDeleteTest and
   * tableReadWriteBackTest set options on it again, and those settings persist for the remaining
   * tests of the run.
   */
  private static Table sharedStaticTable;
  /**
   * Matches rows whose map.LIST exists and is an array and whose map.int equals 50000, which every
   * row built by getMedRecord satisfies. JUnit 4 builds a fresh instance for each test method, so
   * the reassignments in testScans and testRowIndex do not carry over between tests, but inside
   * testMapRDB the reassignment in testScans comes after asyncReadTests and testGets have used
   * this original value.
   */
  QueryCondition condition = MapRDBImpl.newCondition()
      .and()
      .exists("map.LIST")
      .typeOf("map.LIST", Value.Type.ARRAY)
      .is("map.int", QueryCondition.Op.EQUAL, 50000)
      .close()
      .build();

  @BeforeClass
  public static void startupBeforeClass() throws IOException {
    // Every test that uses sharedStaticTable writes into this one table, so its options below
    // apply to all of them unless a test changes them.
    sharedStaticTable = DBTests.createOrReplaceTable(TABLE_NAME);

    // verify the default EXCLUDEID and BUFFERWRITE options of this table
    assertEquals(sharedStaticTable.getOption(TableOption.EXCLUDEID).getBoolean(), false);
    // These two assertions fix the starting state the class expects from a newly created table; if
    // defaults change, setup fails here before any test runs.
    assertEquals(sharedStaticTable.getOption(TableOption.BUFFERWRITE).getBoolean(), true);

    // Disable BUFFERWRITE and enable EXCLUDEID for this table
    sharedStaticTable.setOption(TableOption.BUFFERWRITE, false);
    sharedStaticTable.setOption(TableOption.EXCLUDEID, true);
    assertEquals(sharedStaticTable.getOption(TableOption.BUFFERWRITE).getBoolean(), false);
    assertEquals(sharedStaticTable.getOption(TableOption.EXCLUDEID).getBoolean(), true);

    // Looking the table up again by name checks that name-based lookup resolves to the table just
    // created, by comparing the two names.
    Table getTbl = DBTests.getTable(TABLE_NAME);
    assertEquals(sharedStaticTable.getName(), getTbl.getName());
    // Read once here because the ACE test needs a concrete user name to grant column read access.
    user = System.getProperty("user.name");
  }

  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    // The null check skips closing and deleting when setup failed before the table handle was
    // assigned.
    if (sharedStaticTable != null) {
      sharedStaticTable.close();
      DBTests.deleteTables(TABLE_NAME);
    }
  }

  // Helper method to return a writer to create a test record
  private DBDocumentBuilder createAndPrepareWriter() {
    // innerRecord is used twice below: as the last element of map.array and as the value of the
    // field record.inner, so its val1, val2 and list appear in both places.
    Document innerRecord = MapRDBImpl.newDocument();
    innerRecord.set("val1", 144.21f);
    innerRecord.set("val2", (short) 256);

    List<Object> l = new ArrayList<Object>();
    l.add(OTime.parse("07:30:35.999"));
    // BigDecimal built from a double literal carries the binary expansion of that double, not the
    // short decimal text; no test here asserts on this element.
    l.add(new BigDecimal(4444.1928282));
    innerRecord.set("list", l);

    // The builder calls must nest: addNewMap opens the root, putNewMap opens "map", putNewArray
    // opens "array", and each endArray or endMap closes the innermost open container, so moving an
    // end call changes which container later puts land in.
    DBDocumentBuilder writer = new DBDocumentBuilder();
    writer.addNewMap();
    // Keys given to the builder, such as "a.x" here and "record.inner" below, are stored as single
    // field names, which is why readers in testDBDocumentWriterCRUD quote them with backticks.
    writer.put("a.x", "a string");
    writer.put("bool", true);
    writer.put("long", 999111666L);
    writer.putNewMap("map");
    writer.put("bool", true);
    writer.put("date", ODate.parse("2013-12-12"));
    // map.array ends up as [timestamp, byte 111, int 1234, innerRecord], so map.array[3].val2 is
    // 256 and map.array[3].list[0] is the OTime value set above.
    writer.putNewArray("array");
    writer.add(OTimestamp.parse("2013-10-15T14:20:25.111-07:00"));
    writer.add((byte) 111);
    writer.add(1234);
    writer.add(innerRecord);
    writer.endArray();
    writer.put("float", 123.456f);
    writer.endMap();
    // Written after endMap closes "map", so this field sits at the root beside "map", not inside
    // it.
    writer.put("record.inner", innerRecord);
    writer.endMap();
    return writer;
  }

  public void testDBDocumentWriterCRUD() throws IOException, Exception {
    Table myTab = DBTests.createOrReplaceTable(TABLE_WRITER);
    DBDocumentBuilder writer = createAndPrepareWriter();
    Document r = writer.getDocument();
    // The backticks make the path one field named "a.x" rather than the nested path a then x,
    // matching how the builder stored it.
    assertEquals("a string", r.getString("`a.x`"));

    // insert keys 1, 2 and 3; key 2 is deleted later
    myTab.insertOrReplace("key1", r);
    myTab.insertOrReplace("key2", r);
    // Set after key1 and key2 were written, so the test expects only key3 to carry p.q.
    r.set("p.q", 333456700L);
    myTab.insertOrReplace("key3", r);
    myTab.flush();
    Document newRec = myTab.findById("key1");
    _logger.info("Checking with assert");
    assertEquals("a string", newRec.getString("`a.x`"));
    assertEquals(999111666L, newRec.getLong("long"));
    assertEquals(true, newRec.getBoolean("map.bool"));
    if (newRec.getBoolean("map.bool")) {
      _logger.info("Got boolean as true");
    }
    newRec = myTab.findById("key2");
    // Index 2 of map.array is the int 1234; indexes 0, 1 and 3 hold the timestamp, the byte and
    // innerRecord.
    assertEquals(1234, newRec.getInt("map.array[2]"));
    assertEquals(OTimestamp.parse("2013-10-15T14:20:25.111-07:00"), newRec.getTimestamp("map.array[0]"));
    assertEquals(256L, newRec.getShort("map.array[3].val2"));
    assertEquals(OTime.parse("07:30:35.999"), newRec.getTime("map.array[3].list[0]"));
    // Only the first segment is quoted, so the path is field "record.inner" followed by its child
    // val1; the float 144.21f is compared with a tolerance because it widens to a double that is
    // not exactly 144.21.
    assertEquals(144.21, newRec.getFloat("`record.inner`.val1"), 0.00001);
    _logger.info("All asserts with get() record passed");

    myTab.delete("key2");
    newRec = myTab.findById("key3");
    assertEquals(333456700L, newRec.getLong("p.q"));
    assertEquals(111L, newRec.getByte("map.array[1]"));
    newRec = myTab.findById("key2");

    // After key2 is deleted only key1 and key3 remain, so the scan must yield exactly two
    // documents.
    DocumentStream stream = myTab.find();
    Iterator<Document> iter = stream.iterator();
    int count = 0;
    while (iter.hasNext()) {
      iter.next();
      count++;
    }
    assertEquals(2, count);
    myTab.close();
    // The table is dropped at the end so testIdWithRecordWriter, which reuses the same name,
    // starts from its own fresh table.
    DBTests.deleteTables(TABLE_WRITER);
  }

  public void testIdWithRecordWriter() throws Exception {
    Table myTab = DBTests.createOrReplaceTable(TABLE_WRITER);
    myTab.setOption(TableOption.EXCLUDEID, false);
    DBDocumentBuilder writer = createAndPrepareWriter();
    Document rec = writer.getDocument();
    rec.set("_id", "k1");
    myTab.insertOrReplace(rec);

    writer = createAndPrepareWriter();
    rec = writer.getDocument();
    rec.set("_id", "k2");
    myTab.insertOrReplace(rec);

    Document newRec = myTab.findById("k1");
    assertEquals(true, newRec.getBoolean("bool"));

    newRec = myTab.findById("k2");
    // IdCodec.asString turns the stored _id Value back into the string key, so this checks the id
    // written with the document is the one read back.
    assertEquals("k2", IdCodec.asString(newRec.getValue("_id")));
    myTab.close();
    DBTests.deleteTables(TABLE_WRITER);
  }

  /**
   * Writes ten rows KEY1 to KEY8, KEYa and KEYb from one document, plus an eleventh row keyed by a
   * field value. testGets, testScans and asyncReadTests read these keys, and streamTests calls
   * this first so its row counts start from a non-empty table.
   */
  public void putRecords() throws IOException {
    Document putRec = getMedRecord();
    sharedStaticTable.insertOrReplace("KEY1", putRec);
    sharedStaticTable.insertOrReplace("KEY2", putRec);
    sharedStaticTable.insertOrReplace("KEY3", putRec);
    sharedStaticTable.insertOrReplace("KEY4", putRec);
    sharedStaticTable.insertOrReplace("KEY5", putRec);
    sharedStaticTable.insertOrReplace("KEY6", putRec);
    sharedStaticTable.insertOrReplace("KEY7", putRec);
    sharedStaticTable.insertOrReplace("KEY8", putRec);
    sharedStaticTable.insertOrReplace("KEYa", putRec);
    // The office field is added after KEYa was written, so among these rows only KEYb carries it;
    // the office projection check in testScans counts exactly one match because of this.
    putRec.set("office", "mapr");
    sharedStaticTable.insertOrReplace("KEYb", putRec);
    // A fresh record drops the office field again before the field-keyed write.
    putRec = getMedRecord();
    // This overload takes the row key from the named field of the document, here the "string"
    // field, so the row key is its text value, which the next line reads back by.
    sharedStaticTable.insertOrReplace(putRec, "string");
    Document readRecord1 = sharedStaticTable.findById(putRec.getString("string"));
    assertNotNull(readRecord1);
    try {
      // map.int holds the int 50000, and the test expects an EncodingException when a numeric
      // field is used as the row key; fail() catches the case where the write is accepted.
      sharedStaticTable.insertOrReplace(putRec, "map.int");
      fail();
    } catch (EncodingException ee) {
    }
  }

  void testGets() throws IOException {
    for (int i = 0; i < 1000; i++) {

      DBDocumentImpl readRecord = (DBDocumentImpl) sharedStaticTable.findById("KEY1");

      assertEquals(readRecord.getValue("map").getType(), Value.Type.MAP);
      assertEquals(Boolean.valueOf(readRecord.getBoolean("map.boolean")), Boolean.valueOf(true));
      assertEquals(readRecord.getString("map.string"), "string");
      // getByte returns a byte that widens to long for this comparison, so 100L matches the byte
      // 100 stored by getMedRecord.
      assertEquals(readRecord.getByte("map.byte"), 100L);
      assertEquals(readRecord.getShort("map.short"), 10000L);
      assertEquals(readRecord.getInt("map.int"), 50000L);
      assertEquals(readRecord.getLong("map.long"), 12345678999L);
      assertEquals(readRecord.getFloat("map.float"), 10.1234F, 0d);
      assertEquals(readRecord.getDouble("map.double"), 10.1234567891, 0d);

      // values is the static list most recently filled by getMedRecord, so this comparison holds
      // only because putRecords called getMedRecord before this method ran.
      List<Object> l = readRecord.getValue("map.LIST").getList();
      assertEquals(values, l);

      assertEquals(Boolean.valueOf(readRecord.getBoolean("boolean")), Boolean.valueOf(false));
      assertEquals(readRecord.getValue("string").getType(), Value.Type.STRING);
      assertEquals(readRecord.getByte("byte"), 100L);
      // map.boolarray was stored as [false, true, true], so index 0 is false and index 2 is true.
      assertEquals(false, Boolean.valueOf(readRecord.getBoolean("map.boolarray[0]")));
      assertEquals(true, Boolean.valueOf(readRecord.getBoolean("map.boolarray[2]")));

      // A conditional get with projection: the row passes the class-level condition because
      // getMedRecord rows have the array map.LIST and map.int 50000, and only map and byte are
      // returned.
      Document readRecord1 = sharedStaticTable
          .findById("KEY1", condition, new String[]{"map", "byte"});
      assertNotNull(readRecord1);

      // KEYb also passes the condition, and projecting office returns a non-null document because
      // KEYb is the one row that has that field.
      readRecord1 = sharedStaticTable
          .findById("KEYb", condition, new String[]{"office"});
      assertNotNull(readRecord1);
    }
    _logger.info("Get and cond get done.");
  }

  void testScans() throws IOException {
    DocumentStream rs = sharedStaticTable.find();
    Iterator<Document> itrs = rs.iterator();
    int count = 0;

    while (itrs.hasNext()) {
      Document readRecord = itrs.next();
      count++;
    }
    _logger.info("Scan completed - got " + count + " records.");

    sharedStaticTable.delete("KEY1");
    sharedStaticTable.delete("KEYa");
    rs = sharedStaticTable.find();
    itrs = rs.iterator();
    count = 0;

    while (itrs.hasNext()) {
      itrs.next();
      count++;
    }
    _logger.info("Scan completed after 2 records delete - got " + count + " records.");

    // With only office projected, rows lacking the field are expected to come back as empty
    // documents, and the row that has it comes back with one field, so size is 0 or 1 and only the
    // latter is counted.
    rs = sharedStaticTable.find(new String[]{"office"});
    itrs = rs.iterator();
    count = 0;
    while (itrs.hasNext()) {
      Document readRecord = itrs.next();
      if (readRecord.getString("office") == null) {
        assertEquals(readRecord.size(), 0);
      } else if (readRecord.getString("office").equals("mapr")) {
        assertEquals(readRecord.size(), 1);
        count += 1;
      } else {
        _logger.info("Incorrect result for scan: " + readRecord);
        // assertEquals(true, false) forces a failure for any office value other than the one
        // putRecords wrote on KEYb.
        assertEquals(true, false);
      }
    }
    _logger.info("Scan with projection completed - got " + count + " records.");
    assertEquals(1, count);

    // scan with cond
    condition = MapRDBImpl.newCondition()
        .and()
        .exists("_id")
        .exists("map.LIST")
        .typeOf("map.LIST", Value.Type.ARRAY)
        .is("map.int", QueryCondition.Op.EQUAL, 50000)
        .close()
        .build();

    rs = sharedStaticTable.find(condition, new String[] {"boolean", "map.LIST"});
    itrs = rs.iterator();
    count = 0;
    while (itrs.hasNext()) {
      Document readRecord = itrs.next();
      assertEquals(Boolean.valueOf(readRecord.getBoolean("boolean")), Boolean.valueOf(false));
      assertNull(readRecord.getValue("Friends"));
      assertNull(readRecord.getValue("map.int"));
      assertNotNull(readRecord.getValue("map.LIST"));
      assertEquals(2, readRecord.size());
      count += 1;
    }
    _logger.info("Scan with cond & projection completed - got " + count + " records.");

    // negative test of conditional find
    condition = MapRDBImpl.newCondition()
        .and()
        .exists("map.LIST")
        .typeOf("map.LIST", Value.Type.ARRAY)
        .is("map.int", QueryCondition.Op.EQUAL, 50000)
        .close()
        .build();

    // Negative condition - bad field name
    condition = MapRDBImpl.newCondition()
        .and()
        .exists("map.LIST")
        .typeOf("map.non-existing field", Value.Type.ARRAY)
        .is("map.int", QueryCondition.Op.EQUAL, 50000)
        .close()
        .build();

    // typeOf on a path that no row has cannot be satisfied, and the and-group needs all three
    // clauses, so the stream is expected to be empty.
    rs = sharedStaticTable.find(condition, new String[] {"boolean", "map.LIST"});
    itrs = rs.iterator();
    assertFalse(itrs.hasNext());

  }

  @Test
  public void testReducer() throws IOException, InterruptedException {
    Document putRec = new DBDocumentImpl();
    putRec.set("a.b", 1).set("a.c", 2).set("a.d", 3).set("a.e", 4).set("a.f", 5);

    sharedStaticTable.insertOrReplace("KEYR", putRec);
    Thread.sleep(MAP_CLIENT_FLUSH_INTERVAL);
    DocumentMutation mutRec = MapRDBImpl.newMutation();
    mutRec.delete("a.c").delete("a.f");

    // One update applies both deletes to the stored row, leaving a.b, a.d and a.e.
    sharedStaticTable.update("KEYR", mutRec);

    Thread.sleep(MAP_CLIENT_FLUSH_INTERVAL);
    Document readRecord = sharedStaticTable.findById("KEYR");

    assertEquals(readRecord.getInt("a.b"), 1L);
    assertEquals(readRecord.getInt("a.d"), 3L);
    assertEquals(readRecord.getInt("a.e"), 4L);

    assertNull(readRecord.getValue("a.c"));
    assertNull(readRecord.getValue("a.f"));

    // Removing KEYR keeps this test's row out of later scans of the shared table.
    sharedStaticTable.delete("KEYR");
  }

  /**
   * These counters belong to the test instance and are updated from myOpListener callbacks;
   * testMapRDB compares them once its helpers have run.
   */
  int numAsyncIssued = 0;
  int numAsyncSucc = 0;
  int numAsyncFail = 0;

  /**
   * Counts the outcome of each asynchronous find: a non-null document counts as success, while a
   * null document or an exception both count as failure, so testMapRDB fails if any of the four
   * keys is missing or filtered out.
   */
  class myOpListener implements OpListener {
    @Override
    public void onSuccess(Document record) {
      if (record != null) {
        _logger.info("Async read success: " + ((DBDocumentImpl) record).getIdAsString());
        ++numAsyncSucc;
      } else {
        _logger.info("Async read: no record found");
        ++numAsyncFail;
      }
    }

    @Override
    public void onFailure(Exception e) {
      _logger.info("Async read fail : " + e.getMessage());
      ++numAsyncFail;
    }
  }

  void asyncReadTests() throws IOException {
    OpListener myOp = new myOpListener();
    sharedStaticTable.findById(myOp, "KEY1");
    sharedStaticTable.findById(myOp, "KEY2", condition);
    sharedStaticTable.findById(myOp, "KEY3", condition, new String[]{"map", "byte"});
    sharedStaticTable.findById(myOp, "KEY4", new String[]{"string"});
    // Set by hand to the number of async calls above, so adding or removing a call needs this
    // count changed too.
    numAsyncIssued = 4;
  }

  @Test
  public void recordMutTest2() throws IOException {
    Document r = getMedRecord();
    sharedStaticTable.insertOrReplace("RecordMutKey", r);
    r = sharedStaticTable.findById("RecordMutKey");
    assertEquals(r.getInt("Scores[1]"), 20L);
    assertEquals(r.getString("Friends[0]"), "Alice");
    assertEquals(r.getByte("map.byte"), 100L);
    assertEquals(r.getShort("map.short"), 10000L);
    assertEquals(r.getLong("map.long"), 12345678999L);
    assertEquals(r.getInt("map.LIST2[3][2]"), 1500L);

    // The 5000-byte buffer is filled and then rewound so the append reads it from position 0;
    // without the rewind its remaining length would be zero.
    ByteBuffer buf = ByteBuffer.allocate(5000);
    for (int i = 0; i < 5000; i++) {
      buf.put((byte) 55);
    }

    buf.rewind();
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.increment("Scores[1]", 3.2)
        .append("Friends[0]", " Smith")
        .increment("map.byte", 5.5)
        .increment("map.short", 20000.2)
        .delete("map.int")
        .delete("map.long")
        .setOrReplace("map.newfield", "THIS IS NEW")
        .increment("map.LIST2[3][2]", (byte) 120)
        .append("binary3", buf)
        .increment("NewField.field1.bytefield", (byte) 30)
        .increment("NewField.field1.shortfield", (short) 12345)
        .increment("NewField.field1.intfield", 567890123)
        .increment("NewField.field1.longfield", 7777777777777777L)
        .increment("NewField.field1.floatfield", 10.12345f)
        .increment("NewField.field1.doublefield", 111111.111111);

    sharedStaticTable.update("RecordMutKey", mutation);
    sharedStaticTable.flush();

    r = sharedStaticTable.findById("RecordMutKey");
    // The test expects the fractional part of the double increment to be dropped, so the int field
    // stays 23 rather than 23.2.
    assertEquals(r.getInt("Scores[1]"), 23L);
    assertEquals(r.getString("Friends[0]"), "Alice Smith");
    assertEquals(r.getByte("map.byte"), 105L);
    assertEquals(r.getShort("map.short"), 30000L);

    // Deleted fields are expected to read back as absent, not as nulls stored in the row.
    assertEquals(r.getValue("map.int"), null);
    assertEquals(r.getValue("map.long"), null);

    assertEquals(r.getString("map.newfield"), "THIS IS NEW");
    assertEquals(r.getInt("map.LIST2[3][2]"), 1620L);
    // Each NewField.field1 child did not exist before, so increment is expected to create it with
    // the increment value and its own type.
    assertEquals(30L, r.getByte("NewField.field1.bytefield"));
    assertEquals(12345L, r.getShort("NewField.field1.shortfield"));
    assertEquals(567890123L, r.getInt("NewField.field1.intfield"));
    assertEquals(7777777777777777L, r.getLong("NewField.field1.longfield"));
    assertEquals(10.12345f, r.getFloat("NewField.field1.floatfield"), 0.0f);
    assertEquals(111111.111111, r.getDouble("NewField.field1.doublefield"), 0.0f);

    // binary3 started as the 100 bytes 0 to 99 from getMedRecord and gained 5000 bytes of 55, so
    // its first 100 bytes must be unchanged and the appended bytes begin at index 100.
    ByteBuffer b = r.getBinary("binary3");
    for (int i = 0; i < 100; i++) {
      assertEquals(b.get(i), (byte) i);
    }

    for (int i = 100; i < 5000; i++) {
      assertEquals(b.get(i), (byte) 55);
    }

    _logger.info("recordmutation test2 completed");
  }

  @Test
  public void testMultiCFGet() throws Exception {
    Table multiCFTable = DBTests.createOrReplaceTable("multiCFGet-TestMapRDBWithCluster",
        ImmutableMap.of(
            "f1", "a.b",
            "f2", "a.b.c.d",
            "f3", "a.b.c",
            "f4", "x.a.b.c"));
    // Buffered writes are switched off so the single insert below is visible to the first findById
    // without a flush.
    multiCFTable.setOption(TableOption.BUFFERWRITE, false);
    Document r = MapRDBImpl.newDocument();
    r.set("b", 0);
    r.set("a.b.x", 5L);
    r.set("a.b.c.d.e", 10L);
    r.set("a.b.d", 2749)
        .set("a.bb.d", "abd")
        .set("a.b.c.e", "abce")
        .set("x.a.b.c", "xabc")
        .set("x.aa.b.c", "xabc")
        .set("y.a.b.c", "yabc")
        .set("c.d", 3021.f);
    multiCFTable.insertOrReplace("key", r);
    // "a.b" CF family
    r = multiCFTable.findById("key", new String[]{"a.b"});
    assertEquals(5L, r.getLong("a.b.x"));
    assertEquals(10L, r.getLong("a.b.c.d.e"));
    assertEquals(2749L, r.getInt("a.b.d"));
    assertEquals("abce", r.getString("a.b.c.e"));
    assertNull(r.getString("x.a.b.c"));
    assertNull(r.getString("x.aa.b.c"));
    assertNull(r.getString("y.a.b.c"));
    assertNull(r.getValue("b"));
    assertNull(r.getString("a.bb.d"));
    assertNull(r.getValue("c.d"));
    // "a.b.c" CF family
    r = multiCFTable.findById("key", new String[]{"a.b.c"});
    assertEquals(10L, r.getLong("a.b.c.d.e"));
    assertEquals("abce", r.getString("a.b.c.e"));
    assertNull(r.getValue("a.b.x"));
    assertNull(r.getValue("b"));
    // columns of "x" family should not be in the result
    assertNull(r.getString("x.a.b.c"));
    assertNull(r.getString("x.aa.b.c"));
    assertNull(r.getString("y.a.b.c"));
    assertNull(r.getString("a.bb.d"));
    assertNull(r.getValue("c.d"));
    // multiple CF projection
    r = multiCFTable.findById("key", new String[]{"c.d", "a.bb", "x.aa", "x.a.b"});
    assertEquals(3021.f, r.getFloat("c.d"), 0.f);
    assertEquals("abd", r.getString("a.bb.d"));
    assertEquals("xabc", r.getString("x.aa.b.c"));
    assertEquals("xabc", r.getString("x.a.b.c"));
    assertNull(r.getValue("b"));
    assertNull(r.getValue("a.b.x"));
    assertNull(r.getValue("a.b.c.d.e"));
    assertNull(r.getValue("a.b.d"));
    assertNull(r.getValue("a.b.c.e"));
    assertNull(r.getValue("y.a.b.c"));
    // projection of the empty path
    r = multiCFTable.findById("key", new String[]{""});
    assertEquals(5L, r.getLong("a.b.x"));
    assertEquals(10L, r.getLong("a.b.c.d.e"));
    assertEquals(2749L, r.getInt("a.b.d"));
    assertEquals("abce", r.getString("a.b.c.e"));
    assertEquals(0L, r.getInt("b"));
    assertEquals("abd", r.getString("a.bb.d"));

    // test exclude embedded cf
    ((MapRDBTableImpl)multiCFTable).setExcludeEmbeddedFamily(true);

    r = multiCFTable.findById("key", new String[]{"a.b"});
    // a.b.x lives directly in family f1, so it is still returned when embedded families are
    // excluded.
    assertEquals(5, r.getLong("a.b.x"));
    // "a.b.c.d.e" was not retrieved because "a.b.c.d" is its own column family
    assertNull(r.getValue("a.b.c.d.e"));
    // "b" was not retrieved because the default column family was excluded
    assertNull(r.getValue("b"));

    // The table is closed and dropped so later runs of this test can recreate it under the same
    // name.
    multiCFTable.close();
    DBTests.deleteTables("multiCFGet-TestMapRDBWithCluster");
  }

  /**
   * The test passes only if some exception escapes, which here is expected from incrementing the
   * string field Name; any earlier exception would also satisfy it.
   */
  @Test(expected=Exception.class)
  public void mutateIncNonNumberTypes() throws IOException{
    Document r = MapRDBImpl.newDocument();
    r.set("Name", "Alice");

    sharedStaticTable.insertOrReplace("mutateIncNonNumberTypesKey", r);
    r = sharedStaticTable.findById("mutateIncNonNumberTypesKey");
    assertEquals(r.getString("Name"), "Alice");

    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.increment("Name", 3.2);
    sharedStaticTable.update("mutateIncNonNumberTypesKey", mutation);
    sharedStaticTable.flush();
  }

  @Test
  public void mutateIncConflictingPath() throws IOException{
    Document r = MapRDBImpl.newDocument();
    String key = "key";
    r.set("field1.field2[0]", 50)
     .set("field1.field2[1]", 100)
     .set("field1.field2[2]", 150);

    sharedStaticTable.insertOrReplace(key, r);
    r = sharedStaticTable.findById("key");
    assertEquals(r.getInt("field1.field2[0]"), 50);
    assertEquals(r.getInt("field1.field2[1]"), 100);
    assertEquals(r.getInt("field1.field2[2]"), 150);

    // Conflicting array vs non array
    DocumentMutation mutation = MapRDBImpl.newMutation();
    // field1.field2 is an array, so a numeric increment on the array itself is expected to fail
    // when the update or flush runs.
    mutation.increment("field1.field2", 3.2);
    boolean opFailed = false;
    try{
      sharedStaticTable.update(key, mutation);
      sharedStaticTable.flush();
    } catch (Exception e){
      opFailed=true;
    }
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(opFailed));

    mutation = MapRDBImpl.newMutation();
    // This path continues through an array as if it were a map, which is also expected to fail.
    mutation.increment("field1.field2.field3.field4", 3.2);
    opFailed = false;
    try{
      sharedStaticTable.update(key, mutation);
      sharedStaticTable.flush();
    } catch (Exception e){
      opFailed=true;
    }
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(opFailed));

    // Array with index out of bound
    mutation = MapRDBImpl.newMutation();
    // Index 5 is past the three stored elements, yet the test expects this increment to succeed
    // rather than fail.
    mutation.increment("field1.field2[5]", 3.2);
    opFailed = false;
    try{
      sharedStaticTable.update(key, mutation);
      sharedStaticTable.flush();
    } catch (Exception e){
      opFailed=true;
    }
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(opFailed));
  }

  @Test
  public void mutateIncLargeValue() throws IOException{
    Document r = MapRDBImpl.newDocument();
    long v = 1165513391666352928L;
    int inc = 1001;
    String key = "key";
    r.set("A", v).set("B", v);
    sharedStaticTable.insertOrReplace(key, r);
    r = sharedStaticTable.findById("key");
    assertEquals(r.getLong("A"), v);
    assertEquals(r.getLong("B"), v);

    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.increment("A", inc).increment("B", inc);
    sharedStaticTable.update(key, mutation);
    sharedStaticTable.flush();
    r = sharedStaticTable.findById("key");
    assertEquals(r.getLong("A"), v + inc);
    assertEquals(r.getLong("B"), v + inc);
  }

  @Test
  public void mutateDecValues() throws IOException{
    Document r = MapRDBImpl.newDocument();
    long v1 = 1165513391666352928L;
    byte v2 = (byte)127;
    short v3 = 999;
    int v4 = 32700;
    double v5 = 1838464645001.0;
    long decr1 = 1001;
    byte decr2 = 7;
    short decr3 = 111;
    int decr4 = 11224;
    double decr5 = 1111.9999;
    String key = "key";

    r.set("long", v1).set("byte", v2).set("short", v3).set("int", v4).set("double", v5);
    sharedStaticTable.insertOrReplace(key, r);
    r = sharedStaticTable.findById("key");
    assertEquals(r.getLong("long"), v1);
    assertEquals(r.getByte("byte"), v2);
    assertEquals(r.getShort("short"), v3);
    assertEquals(r.getInt("int"), v4);
    assertEquals(r.getDouble("double"), v5, 0.0f);

    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.decrement("long", decr1)
            .decrement("byte", decr2)
            .decrement("short", decr3)
            .decrement("int", decr4)
            .decrement("double", decr5)
            .decrement("x.y", decr1);
    sharedStaticTable.update(key, mutation);
    sharedStaticTable.flush();
    r = sharedStaticTable.findById("key");
    assertEquals(r.getLong("long"), v1 - decr1);
    assertEquals(r.getByte("byte"), v2 - decr2);
    assertEquals(r.getShort("short"), v3 - decr3);
    assertEquals(r.getInt("int"), v4 - decr4);
    assertEquals(r.getDouble("double"), v5 - decr5, 0.0f);
    assertEquals(r.getLong("x.y"), -decr1);
  }

  @Test
  public void mutateIncLongMAX() throws IOException{
    Document r = MapRDBImpl.newDocument();
    long v = 1165513391666352928L;
    long inc = Long.MAX_VALUE;
    String key = "key";
    r.set("byte", (byte) 100)
            .set("short", (short) 12345)
            .set("int", 12345678)
            .set("long", v)
            .set("float", (float) 12345.123)
            .set("double", 111111111.1111111);
    sharedStaticTable.insertOrReplace(key, r);
    r = sharedStaticTable.findById("key");

    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.increment("byte", inc).increment("short", inc).increment("int", inc)
            .increment("long", inc).increment("float", inc).increment("double", inc);
    sharedStaticTable.update(key, mutation);
    sharedStaticTable.flush();
    r = sharedStaticTable.findById("key");
    assertEquals(r.getByte("byte"), (byte)(100 + inc));
    assertEquals(r.getShort("short"), (short)(12345 + inc));
    assertEquals(r.getInt("int"), (int) (12345678 + inc));
    assertEquals(r.getLong("long"), v + inc);
    assertEquals(r.getFloat("float"), 12345.123f + inc, 0.0f);
    assertEquals(r.getDouble("double"), 111111111.1111111 + inc, 0.0f);

  }

  @Test
  public void mutateAppendTest() throws IOException{
    Document r = MapRDBImpl.newDocument();
    // The bytes 0 to 99 make it easy to check later that the original prefix survives the append.
    byte[] b = new byte[100];
    for(int i = 0; i < 100; i++){
      b[i] = (byte)i;
    }
    String key = "key";

    r.set("bytes", b)
            .set("string", "Hello ")
            .set("double1" , 50.505)
            .set("double2", 50000.505)
            .setArray("array",new int[]{10,20,30,40})
            .setArray("array2",new int[]{10,20,30,40});

    sharedStaticTable.insertOrReplace(key, r);
    r = sharedStaticTable.findById("key");
    assertEquals("Hello ", r.getString("string"));
    assertEquals(10L,r.getInt("array[0]"));
    assertEquals(20L, r.getInt("array[1]"));
    assertEquals(30L, r.getInt("array[2]"));
    assertEquals(40L, r.getInt("array[3]"));
    assertEquals(10L,r.getInt("array2[0]"));
    assertEquals(20L, r.getInt("array2[1]"));
    assertEquals(30L, r.getInt("array2[2]"));
    assertEquals(40L, r.getInt("array2[3]"));
    assertEquals(50.505, r.getDouble("double1"), 0.0f);
    assertEquals(50000.505, r.getDouble("double2"), 0.0f);
    ByteBuffer bread = r.getBinary("bytes");
    for(int i = 0; i < 100; i++){
      assertEquals((byte)i,bread.get());
    }

    DocumentMutation mutation = MapRDBImpl.newMutation();
    byte[] newBytes = new byte[50];
    for(int i = 0; i < 50; i++){
      newBytes[i] = (byte)204;
    }
    // Values read back from the row are reused as mutation operands: newpath2.string gets the
    // string value and double2 gets double1's value.
    Value val = r.getValue("string");
    Value val2 = r.getValue("double1");
    // Worked result: bytes grows from 100 to 150, string becomes "Hello world", array gains W1, W2
    // and 500 at indexes 4 to 6, and the three newpath fields are created by append because they
    // did not exist.
    mutation.append("bytes", newBytes)
            .append("string", "world")
            .append("array", Arrays.asList(new Object[]{"W1", "W2", 500}))
            .append("newpath.bytes", newBytes)
            .append("newpath.string", "hello world")
            .append("newpath.array", Arrays.asList(new Object[]{"W1", "W2", 500}))
            // new entry
            .setOrReplace("newpath2.string", val)
            .set("double2", val2)
            .setOrReplace("array2[1]", "NEW ARRAY ELEMENT")
            .setOrReplace("array2[2]", 5000.00);
    sharedStaticTable.update(key, mutation);
    sharedStaticTable.flush();
    r = sharedStaticTable.findById("key");
    // The appended "world" joins the stored "Hello " directly, so the trailing space of the
    // original value supplies the gap.
    assertEquals("Hello world", r.getString("string"));
    assertEquals(10L,r.getInt("array[0]"));
    assertEquals(20L, r.getInt("array[1]"));
    assertEquals(30L, r.getInt("array[2]"));
    assertEquals(40L, r.getInt("array[3]"));
    assertEquals("W1", r.getString("array[4]"));
    assertEquals("W2", r.getString("array[5]"));
    assertEquals(500L, r.getInt("array[6]"));
    assertEquals(10L,r.getInt("array2[0]"));

    assertEquals("NEW ARRAY ELEMENT", r.getString("array2[1]"));
    assertEquals(5000.00, r.getDouble("array2[2]"), 0.0f);
    assertEquals(40L, r.getInt("array[3]"));
    // After the append the first 100 bytes must still be 0 to 99 and the next 50 must each be 204
    // cast to a byte.
    bread = r.getBinary("bytes");
    for(int i = 0; i < 100; i++){
      assertEquals((byte)i,bread.get());
    }
    for(int i = 0; i < 50; i++){
      assertEquals(((byte)204), bread.get());
    }
    bread = r.getBinary("newpath.bytes");
    for(int i = 0; i < 50; i++){
      assertEquals(((byte)204), bread.get());
    }

    assertEquals(("hello world"), r.getString("newpath.string"));
    assertEquals("Hello ", r.getString("newpath2.string"));
    assertEquals(50.505, r.getDouble("double1"), 0.0f);
    assertEquals(50.505, r.getDouble("double2"), 0.0f);
    assertEquals("W1", r.getString("newpath.array[0]"));
    assertEquals("W2", r.getString("newpath.array[1]"));
    assertEquals(500L, r.getInt("newpath.array[2]"));
    assertEquals(500L, r.getInt("newpath.array[2]"));
  }

  @Test
  public void recordMutTests() throws IOException {
    sharedStaticTable.insertOrReplace("KEY2M", getMedRecord());
    DBDocumentImpl readRecord = (DBDocumentImpl) sharedStaticTable.findById("KEY2M");
    assertEquals(readRecord.getInt("map.int"), 50000L);

    Map<String, Object> locations = Maps.newHashMap();
    locations.put("office", "111 abc");
    locations.put("school", "222 def");
    locations.put("vacation", "333 ghi");

    DocumentMutation mutRec = MapRDBImpl.newMutation();
    mutRec
        .setOrReplace("a.int", 111)
        .delete("binary3")
        .delete("map.string")
        .setOrReplace("map.string", "abcd")
        .setOrReplace("map.boolean", true)
        .setOrReplace("map.long", 123456789101112L)
        .setOrReplace("map.time", new OTime(3600L))
        .setOrReplace("map.timestamp", new OTimestamp(50000000L));

    sharedStaticTable.update("KEY2M", mutRec);
    sharedStaticTable.flush();
    readRecord = (DBDocumentImpl) sharedStaticTable.findById("KEY2M");
    assertNotNull(readRecord);
    assertNull(readRecord.getValue("binary3"));
    assertEquals(readRecord.getInt("a.int"), 111L);
    // map.int is not touched by the mutation, so it must keep the 50000 from getMedRecord.
    assertEquals(readRecord.getInt("map.int"), 50000L);
    assertEquals(readRecord.getString("map.string"), "abcd");
    assertEquals(readRecord.getLong("map.long"), 123456789101112L);
    assertEquals(Boolean.valueOf(readRecord.getBoolean("map.boolean")), Boolean.valueOf(true));
    assertEquals(61203600L, readRecord.getTime("map.time").toTimeInMillis());
    assertEquals(50000000L, readRecord.getTimestamp("map.timestamp").getMillis());
    // The row is removed so later scans of the shared table do not include it.
    sharedStaticTable.delete("KEY2M");
  }

  @Test
  public void recordMutMergeTests() throws IOException {
    Document d = MapRDBImpl.newDocument();
    d.set("a.b", 100).set("a.c", 200).set("a.d[0]", 1).set("a.d[1]", 2);
    sharedStaticTable.insertOrReplace("KEY1", d);

    Document d2 = MapRDBImpl.newDocument();
    d2.set("d[0]", 3).set("d[1]", 4).set("e.e1", 300).set("f.f1", 400);
    sharedStaticTable.insertOrReplace("KEY2", d2);
    sharedStaticTable.flush();

    // Reading KEY2 back gives the document as stored, which is what gets merged; with EXCLUDEID on
    // for the shared table it carries no _id field.
    d2 = sharedStaticTable.findById("KEY2");

    DocumentMutation m = MapRDBImpl.newMutation();
    m.merge("a", d2);

    sharedStaticTable.update("KEY1", m);
    sharedStaticTable.flush();

    d = sharedStaticTable.findById("KEY1");
    assertEquals(100L, d.getInt("a.b"));
    assertEquals(200L, d.getInt("a.c"));
    assertEquals(1L, d.getInt("a.d[0]"));
    assertEquals(2L, d.getInt("a.d[1]"));
    assertEquals(3L, d.getInt("a.d[2]"));
    assertEquals(4L, d.getInt("a.d[3]"));
    assertEquals(300L, d.getInt("a.e.e1"));
    assertEquals(400L, d.getInt("a.f.f1"));
  }

  @Test
  public void overlappingMutationTests() throws IOException{
    Document d2 = MapRDBImpl.newDocument();
    d2.set("d[0]", 3).set("d[1]", 4).set("e.e1", 300).set("f.f1", 400);
    List<Integer> x = new ArrayList<>();
    x.add(100);
    x.add(200);

    DocumentMutation m = MapRDBImpl.newMutation();
    m.set("a.maptomap", d2).set("a.maptoarray", d2).set("a.maptoscalar", d2)
            .set("a.arraytomap", x).set("a.arraytoarray", x).set("a.arraytoscalar", x)
            .set("a.scalartomap", 10).set("a.scalartoarray", 10).set("a.scalartoscalar", 10);

    m.set("a.maptomap.x1", 100).set("a.maptoarray[5]", 100).set("a.maptoscalar", 100)
            .set("a.arraytomap.x1", 200).set("a.arraytoarray[5]", 200).set("a.arraytoscalar", 200)
            .set("a.scalartomap.x1", 300).set("a.scalartoarray[5]", 300).set("a.scalartoscalar", 300);

    sharedStaticTable.update("KEY1", m);
    sharedStaticTable.flush();

    Document d = sharedStaticTable.findById("KEY1");
    assertEquals(100L, d.getInt("a.maptomap.x1"));
    assertEquals(100L, d.getInt("a.maptoarray[0]"));
    assertEquals(100L, d.getInt("a.maptoscalar"));
    assertEquals(200L, d.getInt("a.arraytomap.x1"));
    assertEquals(200L, d.getInt("a.arraytoarray[0]"));
    assertEquals(200L, d.getInt("a.arraytoscalar"));
    assertEquals(300L, d.getInt("a.scalartomap.x1"));
    assertEquals(300L, d.getInt("a.scalartoarray[0]"));
    assertEquals(300L, d.getInt("a.scalartoscalar"));
  }

  @Test
  public void nestedCFTest() throws IOException, Exception {
    Map<String, String> cfPath = new LinkedHashMap<String, String>();
    Table mcfTable = null;
    String mcfName = "multiCF-TestMapRDBWithCluster";
    cfPath.put("cf1", "`l1`");
    cfPath.put("cf2", "`l1`.l2");
    cfPath.put("cf3", "`l1`.l2.l3");
    cfPath.put("cf4", "`l1`.`l2`.l3.l4");
    cfPath.put("cf5", "`l1`.l2.l3.`l4`.l5");
    mcfTable = DBTests.createOrReplaceTable(mcfName, cfPath);
    MapRDBTableImplHelper.toRowConstraint( (MapRDBTableImpl)mcfTable, new String[]{"l1.l2"});

    mcfTable.close();
    DBTests.deleteTables(mcfName);
  }

  @Test
  public void checkAndMutateTest() throws IOException {
    Document r = getMedRecord();
    sharedStaticTable.insertOrReplace("CheckAndMutateKey", r);
    r = sharedStaticTable.findById("CheckAndMutateKey");
    assertEquals(r.getInt("Scores[1]"), 20L);
    assertEquals(r.getString("Friends[0]"), "Alice");
    assertEquals(r.getByte("map.byte"), 100L);
    assertEquals(r.getShort("map.short"), 10000L);
    assertEquals(r.getLong("map.long"), 12345678999L);
    assertEquals(r.getInt("map.LIST2[3][2]"), 1500L);

    ByteBuffer buf = ByteBuffer.allocate(5000);
    for (int i = 0; i < 5000; i++) {
      buf.put((byte) 55);
    }

    buf.rewind();
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.increment("Scores[1]", 3.2)
        .append("Friends[0]", " Smith")
        .increment("map.byte", 5.5)
        .increment("map.short", 20000.2)
        .delete("map.int")
        .delete("map.long")
        .setOrReplace("map.newfield", "THIS IS NEW")
        .increment("map.LIST2[3][2]", (byte) 120)
        .append("binary3", buf)
        .increment("NewField.field1.field2", 50000L);

    QueryCondition c = MapRDBImpl.newCondition();
    c.and()
        .is("Friends[0]", QueryCondition.Op.EQUAL, "Alice")
        .is("map.long", QueryCondition.Op.LESS,  5)
        .close()
        .build();

    // The and-group fails on its map.long clause, so checkAndMutate returns false and none of the
    // mutation is applied, which the reads below confirm field by field.
    boolean conditionSuccess = sharedStaticTable.checkAndMutate("CheckAndMutateKey", c, mutation);
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(conditionSuccess));

    r = sharedStaticTable.findById("CheckAndMutateKey");
    assertEquals(r.getInt("Scores[1]"), 20L);
    assertEquals(r.getString("Friends[0]"), "Alice");
    assertEquals(r.getByte("map.byte"), 100L);
    assertEquals(r.getShort("map.short"), 10000L);
    assertEquals(r.getLong("map.long"), 12345678999L);
    assertEquals(r.getInt("map.LIST2[3][2]"), 1500L);

    c = MapRDBImpl.newCondition();
    c.and()
        .is("Friends[0]", QueryCondition.Op.EQUAL, "Alice")
        .is("map.long", QueryCondition.Op.GREATER,  5)
        .close()
        .build();

    // The same mutation object is reused; it was not applied the first time, so this call produces
    // the worked values checked next.
    conditionSuccess = sharedStaticTable.checkAndMutate("CheckAndMutateKey", c, mutation);
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(conditionSuccess));

    r = sharedStaticTable.findById("CheckAndMutateKey");
    assertEquals(r.getInt("Scores[1]"), 23L);
    assertEquals(r.getString("Friends[0]"), "Alice Smith");
    assertEquals(r.getByte("map.byte"), 105L);
    assertEquals(r.getShort("map.short"), 30000L);

    assertEquals(r.getValue("map.int"), null);
    assertEquals(r.getValue("map.long"), null);

    assertEquals(r.getString("map.newfield"), "THIS IS NEW");
    assertEquals(r.getInt("map.LIST2[3][2]"), 1620L);

    ByteBuffer b = r.getBinary("binary3");
    for (int i = 0; i < 100; i++) {
      assertEquals(b.get(i), (byte) i);
    }

    for (int i = 100; i < 5000; i++) {
      assertEquals(b.get(i), (byte) 55);
    }

    // simple checkAndMutate
    mutation = MapRDBImpl.newMutation();
    mutation.increment("Scores[1]", 3.2)
            .set("Friends[0]", "Bob")
            .increment("map.byte", 5000);

    c = MapRDBImpl.newCondition();
    c.and()
            .is("Friends[0]", QueryCondition.Op.EQUAL, "Alice Smith")
            .is("map.short", QueryCondition.Op.GREATER,  5000)
            .close()
            .build();
    conditionSuccess = sharedStaticTable.checkAndMutate("CheckAndMutateKey", c, mutation);
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(conditionSuccess));

    r = sharedStaticTable.findById("CheckAndMutateKey");
    assertEquals(r.getInt("Scores[1]"), 26L);
    assertEquals(r.getString("Friends[0]"), "Bob");
    // The third mutation does not touch map.short, so it keeps the 30000 from the second one.
    assertEquals(r.getShort("map.short"), 30000L);

    assertEquals(r.getValue("map.int"), null);
    assertEquals(r.getValue("map.long"), null);

    assertEquals(r.getString("map.newfield"), "THIS IS NEW");
    assertEquals(r.getInt("map.LIST2[3][2]"), 1620L);

    b = r.getBinary("binary3");
    for (int i = 0; i < 100; i++) {
      assertEquals(b.get(i), (byte) i);
    }

    for (int i = 100; i < 5000; i++) {
      assertEquals(b.get(i), (byte) 55);
    }
  }

  @Test
  public void checkAndDeleteTestBug19227() throws IOException {
    Document r = new DBDocumentImpl()
        .set("stairway_to_level1.stairway_to_level2.stairway_to_level3.stairway_to_level4.stairway_to_level5.stairway_to_level6." +
            "stairway_to_level7.stairway_to_level8.stairway_to_level9.stairway_to_level10.level10_a174_string.r1stringpath", "r1string");
    sharedStaticTable.insertOrReplace("CheckAndDeleteKey", r);
    r = sharedStaticTable.findById("CheckAndDeleteKey");
    assertEquals(r.getString("stairway_to_level1.stairway_to_level2.stairway_to_level3.stairway_to_level4.stairway_to_level5.stairway_to_level6." +
        "stairway_to_level7.stairway_to_level8.stairway_to_level9.stairway_to_level10.level10_a174_string.r1stringpath"), "r1string");

    QueryCondition c = MapRDBImpl.newCondition().is("stairway_to_level1.stairway_to_level2.stairway_to_level3.stairway_to_level4.stairway_to_level5.stairway_to_level6." +
        "stairway_to_level7.stairway_to_level8.stairway_to_level9.stairway_to_level10.level10_a174_string.r1stringpath", QueryCondition.Op.NOT_EQUAL , "r1string").build();

    // The stored value equals "r1string", so NOT_EQUAL is false and the row must survive.
    boolean conditionSuccess = sharedStaticTable.checkAndDelete("CheckAndDeleteKey", c);
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(conditionSuccess));

    r = sharedStaticTable.findById("CheckAndDeleteKey");
    assertEquals(r.getString("stairway_to_level1.stairway_to_level2.stairway_to_level3.stairway_to_level4.stairway_to_level5.stairway_to_level6." +
        "stairway_to_level7.stairway_to_level8.stairway_to_level9.stairway_to_level10.level10_a174_string.r1stringpath"), "r1string");

    // Negative test: this should be false, because the key does not exist
    conditionSuccess = sharedStaticTable.checkAndDelete("CheckAndDeleteKey1111", c);
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(conditionSuccess));

    // the record must still be present
    r = sharedStaticTable.findById("CheckAndDeleteKey");
    assertEquals(r.getString("stairway_to_level1.stairway_to_level2.stairway_to_level3.stairway_to_level4.stairway_to_level5.stairway_to_level6." +
        "stairway_to_level7.stairway_to_level8.stairway_to_level9.stairway_to_level10.level10_a174_string.r1stringpath"), "r1string");

    c = MapRDBImpl.newCondition().is("stairway_to_level1.stairway_to_level2.stairway_to_level3.stairway_to_level4.stairway_to_level5.stairway_to_level6." +
        "stairway_to_level7.stairway_to_level8.stairway_to_level9.stairway_to_level10.level10_a174_string.r1stringpath", QueryCondition.Op.EQUAL , "r1string").build();


    // Negative test: this should still be false, because of the key mismatch
    conditionSuccess = sharedStaticTable.checkAndDelete("CheckAndDeleteKeyKKKK", c);
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(conditionSuccess));

    // Right key and a condition that holds, so the row is deleted and the next read returns null.
    conditionSuccess = sharedStaticTable.checkAndDelete("CheckAndDeleteKey", c);
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(conditionSuccess));

    r = sharedStaticTable.findById("CheckAndDeleteKey");
    assertEquals(null, r);
  }

  @Test
  public void checkAndDeleteTest() throws IOException {
    Document r = getMedRecord();
    sharedStaticTable.insertOrReplace("CheckAndDeleteKey", r);
    r = sharedStaticTable.findById("CheckAndDeleteKey");

    assertEquals(r.getInt("Scores[1]"), 20L);
    assertEquals(r.getString("Friends[0]"), "Alice");
    assertEquals(r.getByte("map.byte"), 100L);
    assertEquals(r.getShort("map.short"), 10000L);
    assertEquals(r.getLong("map.long"), 12345678999L);
    assertEquals(r.getInt("map.LIST2[3][2]"), 1500L);

    ByteBuffer buf = ByteBuffer.allocate(5000);
    for (int i = 0; i < 5000; i++) {
      buf.put((byte) 55);
    }

    QueryCondition c = MapRDBImpl.newCondition();
    c.and().
        is("Friends[0]", QueryCondition.Op.EQUAL, "Alice")
        .is("map.long", QueryCondition.Op.LESS,  5)
        .close()
        .build();

    boolean conditionSuccess = sharedStaticTable.checkAndDelete("CheckAndDeleteKey", c);
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(conditionSuccess));

    // check the record is unchanged
    r = sharedStaticTable.findById("CheckAndDeleteKey");
    assertEquals(r.getInt("Scores[1]"), 20L);
    assertEquals(r.getString("Friends[0]"), "Alice");
    assertEquals(r.getByte("map.byte"), 100L);
    assertEquals(r.getShort("map.short"), 10000L);
    assertEquals(r.getLong("map.long"), 12345678999L);
    assertEquals(r.getInt("map.LIST2[3][2]"), 1500L);

    c = MapRDBImpl.newCondition();
    c.and().
        is("Friends[0]", QueryCondition.Op.EQUAL, "Alice")  // there is matching string
        .is("map.long", QueryCondition.Op.GREATER,  5)
        .close()
        .build();

    // the document should be deleted
    conditionSuccess = sharedStaticTable.checkAndDelete("CheckAndDeleteKey", c);
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(conditionSuccess));

    r = sharedStaticTable.findById("CheckAndDeleteKey");
    // findById returns null for a deleted row, which is what this assertion expects.
    assertEquals(r, null);
  }

  @Test
  public void checkAndReplaceTest() throws IOException {
    Document r = MapRDBImpl.newDocument()
        .set("seq", 100)
        .setArray("array", new int[] {1,2,3});
    sharedStaticTable.insertOrReplace("CheckAndReplaceKey", r);

    // The shared table does not buffer writes, and the flush adds nothing the condition check
    // depends on beyond that.
    sharedStaticTable.flush();
    QueryCondition c = MapRDBImpl.newCondition()
        .is("seq", QueryCondition.Op.EQUAL, 100)
        .build();

    r = MapRDBImpl.newDocument()
        .set("seq", 101)
        .setArray("array", new int[] {3,4,5});
    // should update the document
    boolean conditionSuccess = sharedStaticTable.checkAndReplace("CheckAndReplaceKey", c, r);
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(conditionSuccess));

    // check the replaced value
    r = sharedStaticTable.findById("CheckAndReplaceKey");
    assertEquals(r.getInt("array[1]"), 4L);

    r = getMedRecord();
    sharedStaticTable.insertOrReplace("CheckAndReplaceKey", r);
    r = sharedStaticTable.findById("CheckAndReplaceKey");

    assertEquals(r.getInt("Scores[1]"), 20L);
    assertEquals(r.getString("Friends[0]"), "Alice");
    assertEquals(r.getByte("map.byte"), 100L);
    assertEquals(r.getShort("map.short"), 10000L);
    assertEquals(r.getLong("map.long"), 12345678999L);
    assertEquals(r.getInt("map.LIST2[3][2]"), 1500L);

    ByteBuffer buf = ByteBuffer.allocate(5000);
    for (int i = 0; i < 5000; i++) {
      buf.put((byte) 55);
    }

    Document newRecord = MapRDBImpl.newDocument();
    newRecord.set("user", "bill")
        .set("address", "mountain view");

    c = MapRDBImpl.newCondition();
    c.and().
        is("Friends[0]", QueryCondition.Op.EQUAL, "Alice")
        .is("map.long", QueryCondition.Op.LESS,  5)
        .close()
        .build();

    // make sure document is NOT changed
    conditionSuccess = sharedStaticTable.checkAndReplace("CheckAndReplaceKey", c, newRecord);
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(conditionSuccess));

    // check still the old
    r = sharedStaticTable.findById("CheckAndReplaceKey");
    assertEquals(r.getInt("Scores[1]"), 20L);
    assertEquals(r.getString("Friends[0]"), "Alice");
    assertEquals(r.getByte("map.byte"), 100L);
    assertEquals(r.getShort("map.short"), 10000L);
    assertEquals(r.getLong("map.long"), 12345678999L);
    assertEquals(r.getInt("map.LIST2[3][2]"), 1500L);

    c = MapRDBImpl.newCondition();
    c.and().
        is("Friends[0]", QueryCondition.Op.EQUAL, "Alice")
        .is("map.long", QueryCondition.Op.GREATER,  5)
        .close()
        .build();

    // make sure document is changed to newRecord
    conditionSuccess = sharedStaticTable.checkAndReplace("CheckAndReplaceKey", c, newRecord);
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(conditionSuccess));

    r = sharedStaticTable.findById("CheckAndReplaceKey");
    // Replacement swaps the whole document, so the getMedRecord fields are expected to be gone and
    // only user and address remain.
    assertEquals(r.getString("user"), "bill");
    assertEquals(r.getString("address"), "mountain view");
  }

  @Test
  public void streamTests() throws IOException {
    putRecords();
    DocumentStream rs = sharedStaticTable.find();
    int count = 0;
    Iterator<Document> itrs = rs.iterator();
    while (itrs.hasNext()) {
      itrs.next();
      count++;
    }
    int init_count = count;
    assertTrue(init_count != 0);
    // DocumentStream insertOrReplace
    rs = sharedStaticTable.find(); // stream across full table
    // Writing every row back with insertOrReplace must not change the row count, since each
    // streamed row replaces itself.
    sharedStaticTable.insertOrReplace(rs);
    rs = sharedStaticTable.find();
    itrs = rs.iterator();
    count = 0;
    while (itrs.hasNext()) {
      itrs.next();
      count++;
    }
    assertEquals(init_count, count);

    // test multiop failures
    ((MapRDBTableImpl)sharedStaticTable).testMulitOpExIdx = 4;
    rs = sharedStaticTable.find();
    try {
      sharedStaticTable.insertOrReplace(rs);
    } catch (MultiOpException mope) {
      Iterator<FailedOp> failedRecItr = mope.iterator();
      while(failedRecItr.hasNext()) {
        FailedOp frec = failedRecItr.next();
        Document rec = frec.getDocument();
        Exception exc = frec.getException();
        _logger.info("Got failed record: key=" + ((DBDocumentImpl)rec).getIdAsString() + ", msg='" + exc.getMessage() + "'");
      }
      count = 0;
      itrs = rs.iterator();
      while (itrs.hasNext()) {
        itrs.next();
        count++;
      }
      assertEquals(init_count - 8, count);
    }
    ((MapRDBTableImpl)sharedStaticTable).testMulitOpExIdx = 0;

    // insert
    Document putRec = getMedRecord();
    // KEYb1 is a new key, so insert adds one row; this is the +1 in the later count checks.
    sharedStaticTable.insert("KEYb1", putRec);
    Document readRecord1 = sharedStaticTable.findById("KEYb1");
    assertNotNull(readRecord1);
    try {
      // insert requires the key to be absent; KEYb was written by putRecords, so
      // DocumentExistsException is expected.
      sharedStaticTable.insert("KEYb", putRec); // should fail
      fail("Should get error that KEYb already exists.");
    } catch(DocumentExistsException ee) {
    }
    readRecord1 = sharedStaticTable.findById("KEYb");
    assertNotNull(readRecord1);

    // replace
    putRec.set("month", "may");
    // replace needs an existing row; KEYa exists from putRecords, and projecting the new month
    // field confirms the replacement landed.
    sharedStaticTable.replace("KEYa", putRec);
    readRecord1 = sharedStaticTable.findById("KEYa", new String[] {"month"});
    assertNotNull(readRecord1);

    // DocumentStream insert
    rs = sharedStaticTable.find();
    // Every streamed row already exists, so the row count stays at init_count + 1, the extra row
    // being KEYb1.
    sharedStaticTable.insert(rs);
    count = 0;
    rs = sharedStaticTable.find();
    itrs = rs.iterator();
    while (itrs.hasNext()) {
      itrs.next();
      count++;
    }
    assertEquals(init_count + 1, count);

    // DocumentStream replace
    rs = sharedStaticTable.find();
    sharedStaticTable.replace(rs);
    count = 0;
    rs = sharedStaticTable.find();
    itrs = rs.iterator();
    while (itrs.hasNext()) {
      itrs.next();
      count++;
    }
    assertEquals(init_count + 1, count);

    // DocumentStream delete
    rs = sharedStaticTable.find();
    // Deletes every row the scan returns, leaving the shared table empty for any test that runs
    // after this one.
    sharedStaticTable.delete(rs);
    count = 0;
    rs = sharedStaticTable.find();
    itrs = rs.iterator();
    while (itrs.hasNext()) {
      itrs.next();
      count++;
    }
    assertEquals(0, count);

    _logger.info("Streaming API tests completed.");
  }

  @Test
  public void projectionTest() throws IOException, Exception {
    String PROJ_TEST_TABLE_NAME = "/tmp" + "/" + TABLE_NAME + "-ProjectionTest";
    Table table = null;
    // Any table left at this path by an earlier run is removed first, so createTable below does
    // not throw TableExistsException.
    DBTests.admin().deleteTable(PROJ_TEST_TABLE_NAME);
    table = MapRDBImpl.createTable(PROJ_TEST_TABLE_NAME);
    try {
      table.setOption(TableOption.BUFFERWRITE, false);

      // Test projections work properly in presence of deep paths.
      Document rec = new DBDocumentImpl()
          .set("a", "val-a")
          .set("b.a", "val-b.a")
          .set("b.b.a", "val-b.b.a")
          .set("b.b.b.a", "val-b.b.b.a");
      table.insert("row-1", rec);
      table.flush();

      // Condition matching and projecting the record
      QueryCondition c = MapRDBImpl.newCondition()
          .is("b.b.b.a", QueryCondition.Op.EQUAL, "val-b.b.b.a")
          .build();
      // The condition tests b.b.b.a but the projection omits it, so the document must carry _id
      // and the three projected fields and not b.b.b.a.
      Document d = table.findById("row-1", c, new String[]{"a", "b.a", "b.b.a"});
      assertEquals("row-1", ((DBDocumentImpl)d).getIdAsString());
      assertEquals("val-a", d.getString("a"));
      assertEquals("val-b.a", d.getString("b.a"));
      assertEquals("val-b.b.a", d.getString("b.b.a"));
      assertNull(d.getString("b.b.b.a"));

      // Condition matching but not projecting the record
      c = MapRDBImpl.newCondition()
          .exists("b.b")
          .build();
      // The condition tests only that b.b exists, while the projection asks for b.b.b.a alone, so
      // the other three fields must be absent.
      d = table.findById("row-1", c, new String[]{"b.b.b.a"});
      assertEquals("row-1", ((DBDocumentImpl)d).getIdAsString());
      assertNull(d.getString("a"));
      assertNull(d.getString("b.a"));
      assertNull(d.getString("b.b.a"));
      assertEquals("val-b.b.b.a", d.getString("b.b.b.a"));
    } finally {
      // The finally block closes and drops the table even when an assertion fails, so the next run
      // starts clean.
      table.close();
      DBTests.admin().deleteTable(PROJ_TEST_TABLE_NAME);
    }
  }

  @Test
  public void excepTests() throws IOException, Exception {
    String EXCEP_TABLE_NAME = "/tmp" + "/" + TABLE_NAME + "1";
    Table table = null;
    try {
      table = MapRDBImpl.createTable(EXCEP_TABLE_NAME);
      table.setOption(TableOption.BUFFERWRITE, false);

      // intentionally create the table again to get TableExistsException error
      table = MapRDBImpl.createTable(EXCEP_TABLE_NAME);
      fail("No TableExistsException!");
    } catch (TableExistsException tfe) {
      _logger.info("TableExistsException - done");
      table.close();
      DBTests.admin().deleteTable(EXCEP_TABLE_NAME);
    }
    // deleteTable returns false here because the table was already removed in the catch block
    // above.
    assertFalse(DBTests.admin().deleteTable(EXCEP_TABLE_NAME) );


    /* Test for non-existing table. */
    try {
      table = MapRDBImpl.createTable(EXCEP_TABLE_NAME);
      table.setOption(TableOption.BUFFERWRITE, false);
      table.close();
      DBTests.admin().deleteTable(EXCEP_TABLE_NAME);
      // The handle was closed and its table deleted just before, so this read must raise one of
      // the two caught exceptions.
      table.findById("KEY1");
      fail("No TableNotFoundException for get!");
    } catch (TableNotFoundException re) {
      _logger.info("TableNotFoundException for get - done");
    } catch (TableClosedException re) {
      _logger.info("TableNotFoundException for get - done");
    }

    try {
      // non-existing table scan
      table = MapRDBImpl.createTable(EXCEP_TABLE_NAME);
      table.setOption(TableOption.BUFFERWRITE, false);
      table.close();
      DBTests.admin().deleteTable(EXCEP_TABLE_NAME);
      // The exception may come from find itself or from iterating, so the loop drains the stream
      // before fail is reached.
      DocumentStream rs = table.find();
      Iterator<Document> itrs = rs.iterator();
      while (itrs.hasNext()) {
        itrs.next();
      }
      fail("No TableNotFoundException for scan!");
    } catch (TableNotFoundException re) {
      _logger.info("TableNotFoundException for scan - done");
    } catch (TableClosedException te) {
      _logger.info("TableNotFoundException for scan - done");
    }

    /* Test for checkAndMutate on non-existing table. */
    QueryCondition c = MapRDBImpl.newCondition()
        .is("map.long", QueryCondition.Op.LESS, 5)
        .build();
    DocumentMutation m = MapRDBImpl.newMutation().increment("Scores[1]", 3);

    try {
      table = MapRDBImpl.createTable(EXCEP_TABLE_NAME);
      table.setOption(TableOption.BUFFERWRITE, false);
      table.close();
      DBTests.admin().deleteTable(EXCEP_TABLE_NAME);
      // putRec is built but not passed to checkAndMutate; the call that must fail uses the
      // condition and mutation prepared above.
      Document putRec = new DBDocumentImpl();
      putRec.set("onlyone", 1);
      table.checkAndMutate("OO1", c, m);
      fail("No TableNotFoundException for CaM!");
    } catch (TableNotFoundException re) {
      _logger.info("TableNotFoundException for CheckAndMutate - done");
    } catch (TableClosedException te) {
      _logger.info("TableNotFoundException for CheckAndMutate - done");
    }

    /* Test for non-existing table update. */
    try {
      table = MapRDBImpl.createTable(EXCEP_TABLE_NAME);
      table.setOption(TableOption.BUFFERWRITE, false);
      table.close();
      DBTests.admin().deleteTable(EXCEP_TABLE_NAME);
      Document putRec = new DBDocumentImpl();
      putRec.set("onlyone", 1);
      table.insertOrReplace("OO", putRec);
      fail("No TableNotFoundException for put!");
    } catch (TableNotFoundException re) {
      _logger.info("TableNotFoundException for put - done");
    } catch (TableClosedException te) {
      _logger.info("TableNotFoundException for put - done");
    }
  }


  /**
   * Holds the map.LIST contents of the last document built by getMedRecord; testGets compares
   * against it, so it is only valid after getMedRecord has run in the same JVM.
   */
  static List<Object> values;
  /**
   * Builds the standard sample document used by many tests: top-level Scores, Friends, binary3,
   * Time, Date, boolean, string, byte, NAME and a null field, and a map holding scalars of each
   * numeric type plus the lists LIST, LIST2, Array2 and boolarray. As a side effect it replaces
   * the static values list.
   */
  public static Document getMedRecord() {

    Document rec = new DBDocumentImpl();
    rec.setArray("Scores", new int[]{10 ,20 ,30})
       .setArray("Friends", new Object[]{"Alice", "Bob", new Integer(10)})
       .set("map.boolean", true)
       .set("map.string", "string")
       .set("map.byte", (byte)100)
       .set("map.short", (short)10000)
       .set("map.int", 50000)
       .set("map.long", 12345678999L)
       .set("map.float", (float)10.12340)
       .set("map.double", 10.1234567891)
       .setArray("map.Array2", new Object[]{new Double("-2321232.1234312"),new Long(-50000L), new Integer(10)})
       .setNull("NULL");

    // 100 bytes holding 0 to 99; the buffer is rewound so the stored value starts at byte 0, which
    // the binary checks in the mutation tests rely on.
    ByteBuffer bbuf = ByteBuffer.allocate(100);
    for (int i = 0; i < bbuf.capacity(); i++) {
      bbuf.put((byte)i);
    }
    bbuf.rewind();

    rec.set("binary3", bbuf)
        .set("Time", new OTime(1000*10000L))
        .set("Date", new ODate(1000*432000L));

    rec.set("boolean", false);
    rec.set("string", "stringstrinstringstring");
    rec.set("byte", (byte)100);

    // A new list is built on every call, so values always refers to the list placed in the latest
    // document.
    values = new ArrayList<Object>();
    values.add("Field1");
    values.add(new Integer(500));
    values.add(new Double(5555.5555));

    rec.set("map.LIST", values);

    ArrayList<Object> values2 = new ArrayList<Object>();
    values2.add("Field1");
    values2.add(new Integer(500));
    values2.add(new Double(5555.5555));
    // The fourth element of LIST2 is an int array, which is how map.LIST2[3][2] reads 1500 in the
    // mutation tests.
    values2.add(new int[]{500,1000,1500, 2000});

    rec.set("map.LIST2", values2);
    rec.set("NAME", "ALICE");
    boolean ba[] = new boolean[3];
    ba[0] = false;
    ba[1] = true;
    ba[2] = true;
    rec.setArray("map.boolarray", ba);
    return rec;
  }

  @Test
  public void put513() throws IOException {
    int[] ia = new int[513];
    for(int i = 0; i < 513; i++){
      ia[i] = i;
    }
    Document rec = new DBDocumentImpl().setArray("513array", ia);

    sharedStaticTable.insertOrReplace("put513", rec);
    Document readRecordi = sharedStaticTable.findById("put513");

    sharedStaticTable.delete("put513");
    List<Object> a = readRecordi.getList("513array");
    assertNotNull(a);
    assertEquals(1, a.get(1));
    assertEquals(512, a.get(512));
    assertEquals(0, a.get(0));
  }

  @Test
  public void putLargeArrayField() throws IOException{
    String key = "largeArrayField";
    Document rec = new DBDocumentImpl();
    rec.set("Segment[0][1][2][3][4][5][6][7][8][9][10][11][12][13][14][15][16][17]", 100);

    sharedStaticTable.insertOrReplace(key, rec);
    sharedStaticTable.flush();
    Document readRecord = sharedStaticTable.findById(key);
    assertEquals(100L, readRecord.getInt("Segment[0][1][2][3][4][5][6][7][8][9][10][11][12][13][14][15][16][17]"));
  }

  @Test
  public void testBinaryIdOps() throws IOException {

    Document r1 = MapRDBImpl.newDocument().set("short", (short) 30);
    byte[] byts = new byte[] {'A', 'B', 'C', 'D', 'E'};
    ByteBuffer robb = ByteBuffer.wrap(byts).asReadOnlyBuffer();
    sharedStaticTable.insertOrReplace(robb, r1);
    try {
      DocumentStream rs = sharedStaticTable.find();
      // A DocumentStream allows one iterator; asking for a second is expected to throw
      // StreamInUseException.
      rs.iterator();
      rs.iterator().hasNext();
      fail("Should have reported error multiple iters on stream.");
    } catch (StreamInUseException e) {
    }

    byte[] bytes = "binaryId".getBytes(Charsets.UTF_8);
    // The rewind keeps position at 0 so the full eight bytes form the key; the same buffer is then
    // reused for increment, find and delete.
    ByteBuffer bb = (ByteBuffer) ByteBufs.wrap(bytes).rewind();
    sharedStaticTable.insertOrReplace(bb, r1);
    // The stored short is 30, so incrementing by 5 must read back as 35.
    sharedStaticTable.increment(bb, "short", (short) 5);
    Document r = sharedStaticTable.findById(bb);
    assertNotNull(r);
    assertEquals(35L, r.getShort("short"));
    sharedStaticTable.delete(bb);

    r1 = MapRDBImpl.newDocument().set("short", (short) 30).set("_id", "abc");
    try {
      // The document _id "abc" differs from the key argument, so IllegalArgumentException is
      // expected and the row must not be written, which the null read below checks.
      sharedStaticTable.insertOrReplace("binaryId", r1);
      fail("Should have reported error for mismatched '_id' values.");
    } catch (IllegalArgumentException e) {
    }
    r = sharedStaticTable.findById("binaryId");
    assertNull(r);

    r1 = MapRDBImpl.newDocument().set("short", (short) 30).set("_id", "binaryId");
    try {
      sharedStaticTable.insertOrReplace("binaryId", r1);
    } catch (IllegalArgumentException ie) {
      fail("Should not report error for matching '_id' values.");
    }
    r = sharedStaticTable.findById("binaryId");
    assertNotNull(r);
    sharedStaticTable.delete("binaryId");

    // row key size check
    try {
      // randomAlphanumeric(100000) yields 488890 characters, far past the key size this test
      // expects to be accepted, so IllegalArgumentException must be thrown before fail is reached.
      String id = randomAlphanumeric(100000);
      sharedStaticTable.insertOrReplace(id, r1);
      sharedStaticTable.flush();
      fail("No IllegalArgumentException for large row key!");
    } catch(IllegalArgumentException iae) {
      _logger.info("32K rowkey size check - done");
    }
  }

  @Ignore
  public void testUseField() throws IOException, Exception {
    String OrderTable = "useField-TestMapRDBWithCluster";
    Table orderTable = null;
    orderTable = DBTests.createOrReplaceTable(OrderTable);
    orderTable.setOption(TableOption.BUFFERWRITE, false);
    orderTable.setOption(TableOption.EXCLUDEID, true);

    // The loop runs once, writing a single row KEY0 whose int field holds the text "0".
    for (int i = 0; i < 1; i++) {
      Document doc = new DBDocumentImpl().set("abc", "aaa").set("int", Integer.toString(i));
      orderTable.insertOrReplace("KEY"+i, doc);
    }

    Table useTable = DBTests.createOrReplaceTable(OrderTable+1);
    useTable.setOption(TableOption.BUFFERWRITE, false);
    useTable.setOption(TableOption.EXCLUDEID, true);

    DocumentStream ds = orderTable.find();
    try {
      useTable.insertOrReplace(ds, "int");
      fail("Expected IllegalArgumentException.");
    } catch (IllegalArgumentException e) {
    }

    orderTable.close();
    DBTests.deleteTables(OrderTable);
    useTable.close();
    DBTests.deleteTables(OrderTable + 1);
  }

  /**
   * Letters used by getDeepField to build path segments.
   */
  private String alphabet = "abcdefghijklmnopqrstuvwxyz";
  /**
   * Builds a dotted path from depth alone, since (int) Math.random() truncates a value below 1 to
   * 0, making rev true and idx equal to i. Worked: depth 3 gives start 3 and end 6, so "w.e.f";
   * depth 0 gives start 0 and end 0, no segments, and the fallback "z.y.u.0"; depth 24 gives start
   * 4 and end 2, also the fallback "z.y.u.24".
   */
  private String getDeepField(int depth) {
    String field = "";
    int start = depth % 5;
    int count = 0;
    boolean rev = (((int) Math.random()) % 22 < 10) ? true : false;
    for (int i = start; i < (start + depth) % 26; i++) {
      int idx = (i + (int) Math.random()) % 26;
      if (count == 0) {
        field += ((rev == true)?alphabet.charAt(25-idx):alphabet.charAt(idx));
      } else {
        field += "."+((rev == true)?alphabet.charAt(idx):alphabet.charAt(25-idx));
      }
      count++;
    }
    // When the loop bounds leave no segments, a fixed prefix plus the depth still gives a usable,
    // distinct path.
    if (field.equals("")) {
      field = "z.y.u." + (depth + ((int) Math.random())%111);
    }
    return field;
  }

  @Test
  public void testRowIndexOrderDeepDocs() throws IOException {
    String riTabName = "ri3-TestMapRDBWithCluster";
    Table riTable = DBTests.createOrReplaceTable(riTabName);
    riTable.setOption(TableOption.BUFFERWRITE, false);
    riTable.setOption(TableOption.EXCLUDEID, true);

    Document rec = new DBDocumentImpl();
    String bigStr = "";
    for (int j = 0; j < 65536; j++) {
      bigStr += "s";
    }
    String[] fields = new String[100];
    for (int i = 0; i < 100; i++) {
      String field = getDeepField((i + ((int) Math.random())) % 26);
      fields[i] = field;
      rec.set(field, bigStr);
    }

    riTable.insertOrReplace("KEYRI", rec);
    riTable.flush();
    try {
      // A 9-second pause after the flush before reading; an interrupt only shortens it.
      Thread.sleep(9000);
    } catch(InterruptedException ie) {
    }
    Document readRecordi = riTable.findById("KEYRI", new String[]{fields[0], fields[20], fields[21], fields[30], fields[31], fields[50], fields[99]});
    assertEquals(readRecordi.size(), 3);
    riTable.close();
    DBTests.deleteTables(riTabName);
  }

  @Test
  public void testRowIndex() throws IOException {
    String riTabName = "ri-TestMapRDBWithCluster";
    Table riTable = DBTests.createOrReplaceTable(riTabName);
    riTable.setOption(TableOption.BUFFERWRITE, false);
    riTable.setOption(TableOption.EXCLUDEID, true);

    Document rec = new DBDocumentImpl();
    // 1000 copies of "string" give a 6000-character value for the string field.
    String bigStr = "";
    for (int j = 0; j < 1000; j++) {
      bigStr += "string";
    }
    for(int j = 0; j < 2500; j++) {
      // Scores j holds 1020304050607080 + j, so Scores18 is 1020304050607098, Scores12 is ...092
      // and Scores33 is ...113, as asserted below.
      rec.set("Scores"+j, 1020304050607080L+j)
              .set("Friends", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz")
              .set("map.boolean", false)
              .set("map.string", "string")
              .set("map.byte", (byte) 100)
              .set("map.short", (short) 10000)
              .set("map.int", 50000)
              .set("map.long", 12345678999L)
              .set("map.float", (float) 10.1234)
              .set("map.double", 10.1234567891)
              .set("map.Array2", "000000000.11111111111111111111avbdfgsderwe");

      ByteBuffer bbuf = ByteBuffer.allocate(1000);
      for (int i = 0; i < bbuf.capacity(); i++) {
        bbuf.put((byte) i);
      }
      List values = new ArrayList<Object>();
      values.add("Field1");
      values.add(new Integer(500));
      values.add(new Double(5555.5555));

      ArrayList<Object> values2 = new ArrayList<Object>();
      values2.add("Field1");
      values2.add(new Integer(500));
      values2.add(new Double(5555.5555));
      values2.add(new int[]{500, 1000, 1500, 2000});

      bbuf.rewind();

      rec.set("binary3", bbuf)
              .set("Time", new OTime(1000 * 10000L))
              .set("Date", new ODate(1000 * 432000L))
              .set("boolean", false)
              .set("string", bigStr)
              .set("byte", (byte) 100)
              .set("map.LIST", "values")
              .set("map.LIST2", 500100015002000L)
              .set("NAME"+j, "A"+j)
              .setArray("ScoresA"+j, new int[]{10, 20, 30, 40, 50, 60})
              .setArray("FriendsA",new Object[]{"AA","BB", "CC", "DD",new Integer(10)})
              .set("mapA.LIST", values)
              .set("mapA.LIST2", values2);
    }
    riTable.insertOrReplace("KEYRI", rec);
    riTable.flush();
    try {
      Thread.sleep(9000);
    } catch(InterruptedException ie) {
    }

    // Reassigns the instance condition field; JUnit builds a fresh instance per test, so this
    // reaches no other test.
    condition = MapRDBImpl.newCondition().is("byte", QueryCondition.Op.EQUAL, (byte)100).build();
    // The list includes booleAAn, which the row does not have, alongside ScoresA22[1] and
    // mapA.LIST2[1], single elements of array fields.
    Document readRecord1 = riTable.findById("KEYRI", condition, new String[] {"booleAAn", "FriendsA", "boolean", "Scores18",
        "byte", "Scores12", "Scores33", "NAME31", "NAME14", "NAME42" , "Scores44", "map.LIST2", "ScoresA18", "ScoresA22[1]", "mapA.LIST2[1]"});

    assertNotNull(readRecord1);
    assertEquals(readRecord1.getLong("Scores18"), 1020304050607098L);
    assertEquals(readRecord1.getLong("Scores12"), 1020304050607092L);
    assertEquals(readRecord1.getLong("Scores33"), 1020304050607113L);
    assertEquals(readRecord1.getString("NAME42"), "A42");
    assertEquals(readRecord1.getLong("map.LIST2"), 500100015002000L);
    /* fields that were not projected must not exist in the result */
    assertNull(readRecord1.getValue("NAME4"));
    assertNull(readRecord1.getValue("Scores11"));
    assertNotNull(readRecord1.getList("mapA.LIST2"));
    assertNull(readRecord1.getValue("NAME4"));
    List<Object> s18 = readRecord1.getList("ScoresA18");
    assertNotNull(s18);
    assertEquals(10, s18.get(0));
    assertEquals(20, s18.get(1));
    assertEquals(30, s18.get(2));
    assertNull(readRecord1.getList("ScoresA17"));
    assertNotNull(readRecord1.getList("FriendsA"));
    assertEquals(100L, readRecord1.getByte("byte"));
    assertEquals("A14", readRecord1.getString("NAME14"));
    assertNull(readRecord1.getString("NAME30"));
    riTable.close();
    DBTests.deleteTables(riTabName);
  }

  /**
   * Concatenates the decimal strings of 0 to size - 1, so the length grows faster than size: for
   * 100000 it is 10 + 180 + 2700 + 36000 + 450000 = 488890 characters.
   */
  private String randomAlphanumeric(int size) {
    String ret = "";
    for (int i = 0; i < size; i++) {
      ret += String.valueOf(i);
    }
    return ret;
  }

  @Test
  public void testCheckAndReplaceMCF() throws IOException, Exception {
    String capmcfName = "cApMCF-TestMapRDBWithCluster";
    Table capmcfTable = null;
    String field1 = "x.y.z";
    String field2 = "a.b.c.d.e";

    if (DBTests.admin().tableExists(capmcfName)) {
      DBTests.admin().deleteTable(capmcfName);
    }
    Map<String, String> cfNamePaths = new HashMap<String, String>();
    cfNamePaths.put("cf1", field1);
    cfNamePaths.put("cf2", field2);

    capmcfTable = DBTests.createOrReplaceTable(capmcfName, cfNamePaths);
    capmcfTable.setOption(TableOption.BUFFERWRITE, false);
    capmcfTable.setOption(TableOption.EXCLUDEID, true);

    // Nested newDocument calls build the a.b subtree: c.d.e = 1024, c.f, and g; record1 wraps it
    // under a with h, plus i at the root.
    Document subRecord = MapRDBImpl.newDocument()
          .set("c", MapRDBImpl.newDocument()
          .set("d", MapRDBImpl.newDocument()
          .set("e", 1024))
          .set("f", "a.b.c"))
          .set("g", "a.b");
    Document record1 = MapRDBImpl.newDocument()
        .set("a", MapRDBImpl.newDocument().set("b", subRecord).set("h", "a"))
        .set("i", "root");
    capmcfTable.insertOrReplace("record1", record1);

    _logger.debug("Found record: {}", capmcfTable.findById("record1"));

    QueryCondition condition = MapRDBImpl.newCondition()
        .and()
        .notExists(field1)
        .is(field2, QueryCondition.Op.NOT_EQUAL, 1023)
        .close().build();
    Document newRecord = MapRDBImpl.newDocument().set(field1, "x.y");

    assertTrue(capmcfTable.checkAndReplace("record1", condition, newRecord));

    capmcfTable.close();
    DBTests.admin().deleteTable(capmcfName);
  }

  @Test
  public void testMultiCFGetWithEmptyCF() throws Exception {
    Table multiCFTable = DBTests.createOrReplaceTable("multiCFEmpty-TestMapRDBWithCluster",
        ImmutableMap.of(
            "f1", "a.b.c.d"));
    multiCFTable.setOption(TableOption.BUFFERWRITE, false);
    Document r = MapRDBImpl.newDocument();
    // The later set of a.b.c.x is expected, per the assertion on a.b.c.x, to leave a.b.c as a map.
    r.set("a.b.c", 5);
    r.set("a.x", "aaa");
    r.set("a.b.x", "a.b.x");
    r.set("a.b.c.x", "a.b.c.x");

    multiCFTable.insertOrReplace("key", r);
    r = multiCFTable.findById("key");

    assertEquals("a.b.c.x", r.getString("a.b.c.x"));
    assertEquals("a.b.x", r.getString("a.b.x"));
    assertEquals("aaa", r.getString("a.x"));

    DocumentStream r2 = multiCFTable.find();
    Iterator<Document> iter = r2.iterator();
    while (iter.hasNext()) {
      r = iter.next();
      assertEquals("a.b.c.x", r.getString("a.b.c.x"));
      assertEquals("a.b.x", r.getString("a.b.x"));
      assertEquals("aaa", r.getString("a.x"));
    }

    multiCFTable.close();
    DBTests.deleteTables("multiCFEmpty-TestMapRDBWithCluster");
  }

  @Test
  public void testProjAndCond() throws IOException, Exception {
    Table tablepc = DBTests.createOrReplaceTable("projCond");
    tablepc.setOption(TableOption.EXCLUDEID, true);
    tablepc.setOption(TableOption.BUFFERWRITE, false);
    String newStr = "newstr";
    for (int i = 0; i < 10; i++) {
      Document record = MapRDBImpl.newDocument();
      record.set("a.b", 1);
      if (i > 6) {
        record.set(newStr, newStr);
      }
      tablepc.insertOrReplace("recId" + i, record);
    }

    QueryCondition cpc = MapRDBImpl.newCondition().is("a.b", QueryCondition.Op.EQUAL, 1).build();
    Document readRecordi = null;
    DocumentStream rs = tablepc.find(cpc, new String[]{newStr});
    Iterator<Document> itrs = rs.iterator();
    int count = 0;

    while (itrs.hasNext()) {
      count++;
      readRecordi = itrs.next();
    }
    // Every row matches a.b == 1, so all ten are streamed even though seven of them have nothing
    // left after projection.
    assertEquals(10, count);

    Document rr = tablepc.findById("recId1", cpc, new String[]{newStr});
    assertNull(rr);
    rr = tablepc.findById("recId7", cpc, new String[]{newStr});
    assertNotNull(rr);

    Document record = MapRDBImpl.newDocument().set("a.b.c.d", 1).set("a.b.c.q", 2);
    tablepc.insertOrReplace("recId", record);
    cpc = MapRDBImpl.newCondition().is("a.b.c.q", QueryCondition.Op.EQUAL, 2).build();
    // The condition field a.b.c.q decides the match but is not projected, so only a.b.c.d comes
    // back; the next call swaps the roles.
    rr = tablepc.findById("recId", cpc, new String[]{"a.b.c.d"});
    assertNotNull(rr);
    assertEquals(1, rr.getInt("a.b.c.d"));
    assertNull(rr.getValue("a.b.c.q"));
    rr = tablepc.findById("recId", cpc, new String[]{"a.b.c.q"});
    assertNotNull(rr);
    assertEquals(2, rr.getInt("a.b.c.q"));
    assertNull(rr.getValue("a.b.c.d"));

    // The replacement turns a.b.c into an array [1, 2] beside a.b.q.e, to check conditions on map
    // fields and on array elements against an array projection.
    record = MapRDBImpl.newDocument().set("a.b.c[0]", 1).set("a.b.c[1]", 2).set("a.b.q.e", 3);
    tablepc.insertOrReplace("recId", record);
    cpc = MapRDBImpl.newCondition().is("a.b.q.e", QueryCondition.Op.EQUAL, 3).build();
    rr = tablepc.findById("recId", cpc, new String[]{"a.b.c"});
    assertNotNull(rr);
    assertNull(rr.getValue("a.b.q.e"));
    cpc = MapRDBImpl.newCondition().is("a.b.c[1]", QueryCondition.Op.EQUAL, 2).build();
    rr = tablepc.findById("recId", cpc, new String[]{"a.b.c"});
    assertNotNull(rr);
    assertEquals(2, rr.getInt("a.b.c[1]"));
    assertEquals(1, rr.getInt("a.b.c[0]"));

    tablepc.close();
    DBTests.deleteTables("projCond");
  }

  @Test
  public void testArrayDeletes() throws IOException, Exception {
    Table table = DBTests.createOrReplaceTable("arrayDelete-TMWC");
    table.setOption(TableOption.EXCLUDEID, true);
    table.setOption(TableOption.BUFFERWRITE, false);
    Document record = MapRDBImpl.newDocument();
    List<Object> o1 = new ArrayList<>();
    o1.add(1);
    o1.add("2");
    o1.add(3);
    List<Object> o2 = new ArrayList<>();
    o2.add("A");
    o2.add("B");
    o1.add(o2);
    record.set("a.b", o1);
    record.set("a.c", "hello");
    table.insertOrReplace("recId", record);
    table.flush();
    DocumentMutation mutation = MapRDBImpl.newMutation();
    mutation.delete("a.b[0]");
    mutation.delete("a.b[1]");
    mutation.delete("a.b[2]");
    table.update("recId", mutation);
    table.findById("recId");
  }

  @Test
  public void testArrayWithProjectionAndCondition() throws IOException, Exception {
    Table table = DBTests.createOrReplaceTable("testArrayWithProjectionAndCondition-table");
    Document record = MapRDBImpl.newDocument();
    List<Object> list0 = new ArrayList<Object>();
    list0.add("00");
    list0.add("01");
    list0.add("02");
    List<Object> list1 = new ArrayList<Object>();
    list1.add("10");
    list1.add("11");
    list1.add("12");
    List<Object> list2 = new ArrayList<Object>();
    list2.add("20");
    list2.add("21");
    list2.add("22");
    List<Object> listOfLists = new ArrayList<Object>();
    listOfLists.add(list0);
    listOfLists.add(list1);
    listOfLists.add(list2);
    record.set("a", listOfLists);
    table.insertOrReplace("key1", record);
    table.flush();

    Document readDoc = table.findById("key1");
    assertEquals("00", readDoc.getString("a[0][0]"));
    assertEquals("01", readDoc.getString("a[0][1]"));
    assertEquals("02", readDoc.getString("a[0][2]"));
    assertEquals("10", readDoc.getString("a[1][0]"));
    assertEquals("11", readDoc.getString("a[1][1]"));
    assertEquals("12", readDoc.getString("a[1][2]"));
    assertEquals("20", readDoc.getString("a[2][0]"));
    assertEquals("21", readDoc.getString("a[2][1]"));
    assertEquals("22", readDoc.getString("a[2][2]"));

    QueryCondition cond1 = MapRDBImpl.newCondition().exists("a").build();
    // Projecting a[1][1] must return that one element and none of its neighbours, even from the
    // same inner list.
    readDoc = table.findById("key1", cond1, new String[]{"a[1][1]"});
    assertEquals("11", readDoc.getString("a[1][1]"));
    assertNull(readDoc.getValue("a[0][0]"));
    assertNull(readDoc.getValue("a[0][1]"));
    assertNull(readDoc.getValue("a[0][2]"));
    assertNull(readDoc.getValue("a[1][0]"));

    QueryCondition cond2 = MapRDBImpl.newCondition().sizeOf("a", QueryCondition.Op.EQUAL, 3).build();
    // Two elements from different inner lists are projected together, and every other element must
    // be absent.
    readDoc = table.findById("key1", cond2, new String[]{"a[2][0]", "a[0][1]"});
    assertEquals("01", readDoc.getString("a[0][1]"));
    assertEquals("20", readDoc.getString("a[2][0]"));
    assertNull(readDoc.getValue("a[0][0]"));
    assertNull(readDoc.getValue("a[0][2]"));
    assertNull(readDoc.getValue("a[1][0]"));
    assertNull(readDoc.getValue("a[1][1]"));
    assertNull(readDoc.getValue("a[1][2]"));
    assertNull(readDoc.getValue("a[2][1]"));
    assertNull(readDoc.getValue("a[2][2]"));

    QueryCondition cond3 = MapRDBImpl.newCondition().typeOf("a[1][1]", Value.Type.STRING).build();
    readDoc = table.findById("key1", cond3, new String[]{"a[0][0]"});
    assertEquals("00", readDoc.getString("a[0][0]"));
    assertNull(readDoc.getValue("a[0][1]"));
    assertNull(readDoc.getValue("a[0][2]"));
    assertNull(readDoc.getValue("a[1][0]"));
    assertNull(readDoc.getValue("a[1][1]"));
    assertNull(readDoc.getValue("a[1][2]"));
    assertNull(readDoc.getValue("a[2][0]"));
    assertNull(readDoc.getValue("a[2][1]"));
    assertNull(readDoc.getValue("a[2][2]"));
  }

  @Test
  public void testMultiCF() throws IOException, Exception {
    Document putRec = null;
    Document readRecordi = null;
    Map<String, String> cfPath = new HashMap<String, String>();
    Table mcfTable = null;
    DocumentStream rs = null;
    Iterator<Document> itrs = null;
    String mcfName = "multiCF-TestMapRDBWithCluster";
    DocumentMutation m = null;
    // set up multi-cf
    cfPath.put("cf1", "a.b");
    cfPath.put("cf2", "a.b.c");
    cfPath.put("cf3", "a");
    cfPath.put("cf4", "a.b.c.d");
    mcfTable = DBTests.createOrReplaceTable(mcfName, cfPath);
    mcfTable.setOption(TableOption.BUFFERWRITE, false);

    // Nested documents place one field at each family level: a.b.c.d.e, a.b.c.f, a.b.g, a.h and
    // root i.
    Document record1 = MapRDBImpl.newDocument()
          .set("a", MapRDBImpl.newDocument()
          .set("b", MapRDBImpl.newDocument()
          .set("c", MapRDBImpl.newDocument()
          .set("d", MapRDBImpl.newDocument()
          .set("e", "a.b.c.d"))
          .set("f", "a.b.c"))
          .set("g", "a.b"))
          .set("h", "a"))
          .set("i", "root");
    mcfTable.insertOrReplace("record1", record1);
    mcfTable.flush();

    readRecordi= mcfTable.findById("record1");
    assertNotNull(readRecordi);
    assertEquals("root", readRecordi.getString("i"));
    assertEquals("a.b.c.d", readRecordi.getString("a.b.c.d.e"));
    rs = mcfTable.find();
    itrs = rs.iterator();
    while (itrs.hasNext()) {
      readRecordi= itrs.next();
      assertNotNull(readRecordi);
      assertEquals("root", readRecordi.getString("i"));
      assertEquals("a.b.c.d", readRecordi.getString("a.b.c.d.e"));
    }
    mcfTable.close();

    // five nested column family levels
    cfPath = new HashMap<String, String>();
    cfPath.put("f1", "l1");
    cfPath.put("f5", "l1.l2.l3.l4.l5");
    cfPath.put("f2", "l1.l2");
    cfPath.put("f3", "l1.l2.l3");
    cfPath.put("f4", "l1.l2.l3.l4");

    mcfTable = DBTests.createOrReplaceTable(mcfName, cfPath);
    mcfTable.setOption(TableOption.BUFFERWRITE, false);

    putRec = new DBDocumentImpl().set("bool", true)
        .set("l1.bool", true)
        .set("l1.l2.bool", false)
        .set("l1.l2.l3.bool", true)
        .set("l1.l2.l3.l4.bool", false)
        .set("l1.l2.l3.l4.l5.bool", false)
        .set("l1.l2.l3.l4.l5.l6.l7.bool", true)
        .set("l1.l2.l3.l4.l5.l6.l7.l8.bool", false)
        .set("l1.l2.l3.l4.l5.l6.l7.l8.l9.bool", true);
    // Fields below l5 sit inside family f5, and the reads check values at several family levels.
    mcfTable.insertOrReplace("MultiCF", putRec);
    readRecordi = mcfTable.findById("MultiCF");

    assertNotNull(readRecordi);
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(readRecordi.getBoolean("bool")));
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(readRecordi.getBoolean("l1.bool")));
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(readRecordi.getBoolean("l1.l2.bool")));
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(readRecordi.getBoolean("l1.l2.l3.bool")));
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(readRecordi.getBoolean("l1.l2.l3.l4.bool")));

    // This insertOrReplace replaces the whole MultiCF row with a.b.c alone, before set and then
    // setOrReplace change that one field.
    putRec = new DBDocumentImpl().set("a.b.c", "abc");
    mcfTable.insertOrReplace("MultiCF", putRec);
    m = MapRDBImpl.newMutation().set("a.b.c", "cba");
    mcfTable.update("MultiCF", m);

    readRecordi = mcfTable.findById("MultiCF");
    assertNotNull(readRecordi);
    assertEquals("cba", readRecordi.getString("a.b.c"));

    m = MapRDBImpl.newMutation().setOrReplace("a.b.c", "zyxcba");
    mcfTable.update("MultiCF", m);

    readRecordi = mcfTable.findById("MultiCF");
    assertNotNull(readRecordi);
    assertEquals("zyxcba", readRecordi.getString("a.b.c"));

    mcfTable.close();
    cfPath = new HashMap<String, String>();
    cfPath.put("f1", "p.q");
    cfPath.put("f2", "d.e");
    cfPath.put("f3", "a.b.c");

    mcfTable = DBTests.createOrReplaceTable(mcfName, cfPath);
    mcfTable.setOption(TableOption.BUFFERWRITE, false);
    _logger.info(" MAP: " + ((MapRDBTableImpl)mcfTable).idPathMap());

    putRec = new DBDocumentImpl().set("a.b.c", "abc").set("m.n", "mn").set("d.e", "de").set("p.q", "pq");
    mcfTable.insertOrReplace("MultiCF",putRec);
    readRecordi = mcfTable.findById("MultiCF");
    assertNotNull(readRecordi);
    // a.b lives in the default family while a.b.c is family f3, and a.b must still read back as a
    // map holding c.
    assertEquals(Value.Type.MAP, readRecordi.getValue("a.b").getType());
    assertEquals("mn", readRecordi.getString("m.n"));
    assertEquals("pq", readRecordi.getString("p.q"));
    assertEquals("abc", readRecordi.getString("a.b.c"));
    // projection across several column families
    readRecordi = mcfTable.findById("MultiCF", new String[] {"m.n", "a", "p.q", "a.b", "a.b.c", "d", "p"});
    assertNotNull(readRecordi);
    assertNotNull(readRecordi.getValue("d.e"));
    assertNotNull(readRecordi.getValue("p.q"));
    assertEquals("de", readRecordi.getString("d.e"));
    assertEquals("mn", readRecordi.getString("m.n"));
    assertEquals("pq", readRecordi.getString("p.q"));
    // scan
    rs = mcfTable.find();
    itrs = rs.iterator();
    int count = 0;
    while (itrs.hasNext()) {
      readRecordi = itrs.next();
      assertEquals("pq", readRecordi.getString("p.q"));
      assertEquals("mn", readRecordi.getString("m.n"));
      assertEquals("abc", readRecordi.getString("a.b.c"));
      count++;
    }
    assertEquals(1, count);

    cfPath.clear();
    cfPath = new HashMap<String, String>();
    cfPath.put("f1", "a.b");
    cfPath.put("f2", "a.b.c.d");
    mcfTable.close();
    mcfTable = DBTests.createOrReplaceTable(mcfName, cfPath);
    mcfTable.setOption(TableOption.BUFFERWRITE, false);

    putRec = new DBDocumentImpl().set("a.b.c.d.e", "abcde");
    mcfTable.insertOrReplace("MultiCF", putRec);
    readRecordi = mcfTable.findById("MultiCF", new String[]{"a.b", "a.b.c", "a.b.c.d.e"});
    assertNotNull(readRecordi);
    assertEquals(Value.Type.MAP, readRecordi.getValue("a.b").getType());
    assertEquals("abcde", readRecordi.getString("a.b.c.d.e"));

    cfPath = new HashMap<String, String>();
    cfPath.put("f1", "p.q");
    cfPath.put("f2", "d.e");
    cfPath.put("f3", "a.b.c");

    mcfTable.close();
    mcfTable = DBTests.createOrReplaceTable(mcfName, cfPath);
    mcfTable.setOption(TableOption.BUFFERWRITE, false);
    putRec = new DBDocumentImpl().set("a.b.c", "abc").set("m.n", "mn").set("d.e", "de").set("p.q", "pq");
    mcfTable.insertOrReplace("MultiCF", putRec);
    // mutate through column families
    m = MapRDBImpl.newMutation().set("a.b.c", "cba").set("a.b.x", "xba").set("p.q", "qp");
    mcfTable.update("MultiCF", m);
    readRecordi = mcfTable.findById("MultiCF", new String[]{"a.b.c", "a.b.x"});
    assertNotNull(readRecordi);
    assertEquals("cba", readRecordi.getString("a.b.c"));
    assertEquals("xba", readRecordi.getString("a.b.x"));

    m = MapRDBImpl.newMutation().setOrReplace("a.b.c", (short) 1111)
        .setOrReplace("a.b.x", (short) 222)
        .setOrReplace("p.q", (short) -32203);
    mcfTable.update("MultiCF", m);
    readRecordi = mcfTable.findById("MultiCF", new String[]{"a.b.c", "a.b.x"});
    assertNotNull(readRecordi);
    assertEquals(1111L, readRecordi.getShort("a.b.c"));
    assertEquals(222L, readRecordi.getShort("a.b.x"));

    cfPath = new HashMap<String, String>();
    cfPath.put("f1", "p.q");
    cfPath.put("f2", "d.e");
    cfPath.put("c3", "a.b.c");
    mcfTable.close();
    mcfTable = DBTests.createOrReplaceTable(mcfName, cfPath);
    mcfTable.setOption(TableOption.BUFFERWRITE, false);

    putRec = new DBDocumentImpl().set("d.e", (short) 33).set("p.q", (short) 44).set("a.m", (short) 55).set("a.b.c", (short)11).set("a.b.x", (short)22);
    mcfTable.insertOrReplace("MultiCF", putRec);
    readRecordi = mcfTable.findById("MultiCF", new String[] {"p.q", "a.b"});
    assertNotNull(readRecordi);
    assertEquals(22L, readRecordi.getShort("a.b.x"));
    assertEquals(44L, readRecordi.getShort("p.q"));

    // Worked: a.b.c 11 + 11 = 22 and a.b.x 22 + 22 = 44; p.q becomes 88 but is not checked.
    m = MapRDBImpl.newMutation().increment("a.b.c", (short)11).increment("a.b.x", (short)22).increment("p.q", (short)44);
    mcfTable.update("MultiCF", m);
    readRecordi = mcfTable.findById("MultiCF", new String[] {"a.b.c", "a.b.x", "a.m" });
    assertNotNull(readRecordi);
    assertEquals(22L, readRecordi.getShort("a.b.c"));
    assertEquals(44L, readRecordi.getShort("a.b.x"));

    // close and recreate the table with the same column families
    mcfTable.close();

    mcfTable = DBTests.createOrReplaceTable(mcfName, cfPath);
    mcfTable.setOption(TableOption.BUFFERWRITE, false);

    // This time a.b is a scalar, so nothing can sit under a.b.c, and projecting a.b.c must return
    // nothing while a.b returns 11.
    putRec = new DBDocumentImpl().set("a.b", (short) 11).set("p.q", (short) -32203);
    mcfTable.insertOrReplace("MultiCF", putRec);
    readRecordi = mcfTable.findById("MultiCF", new String[] {"a.b.c", "a.b"});
    assertNotNull(readRecordi);
    assertNull(readRecordi.getValue("a.b.c"));
    assertEquals(11L, readRecordi.getShort("a.b"));

    cfPath = new HashMap<String, String>();
    cfPath.put("f1", "p.q");
    cfPath.put("f2", "d.e");
    cfPath.put("f3", "a.b.c");

    mcfTable.close();
    mcfTable = DBTests.createOrReplaceTable(mcfName, cfPath);
    mcfTable.setOption(TableOption.BUFFERWRITE, false);

    putRec = new DBDocumentImpl().set("a.b.c", (short) 111)
        .set("p.q", (short) 222)
        .set("d.e", (short) 333)
        .set("a.b.x", (short) 444);
    mcfTable.insertOrReplace("MultiCF", putRec);

    // x.y.z is absent and d.e holds 333, so every row matches; the projection of d must come back
    // as a map.
    QueryCondition condition = MapRDBImpl.newCondition()
        .and()
        .notExists("x.y.z")
        .is("d.e", QueryCondition.Op.EQUAL, 333)
        .close()
        .build();

    rs = mcfTable.find(condition, new String[]{"a.b.x", "a.b.c", "d"});
    itrs = rs.iterator();
    count = 0;
    while (itrs.hasNext()) {
      readRecordi = itrs.next();
      assertEquals(111L, readRecordi.getShort("a.b.c"));
      assertEquals(444L, readRecordi.getShort("a.b.x"));
      assertEquals(Value.Type.MAP, readRecordi.getValue("d").getType());
      count++;
    }
    assertEquals(1, count);

    readRecordi = mcfTable.findById("MultiCF", condition, new String[]{"a.b.x", "a.b.c", "d"});
    assertEquals(111L, readRecordi.getShort("a.b.c"));
    assertEquals(444L, readRecordi.getShort("a.b.x"));
    assertEquals(Value.Type.MAP, readRecordi.getValue("d").getType());

    mcfTable.close();
    DBTests.deleteTables(mcfName);
  }

  @Test
  public void testMultiCF2() throws IOException, Exception {
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("f1", "a.b");
    cfPath.put("f2", "b.c");
    Table mcfTable = DBTests.createOrReplaceTable("multiCF-TestMapRDBWithCluster2", cfPath);
    mcfTable.setOption(TableOption.BUFFERWRITE, false);

    Document r = MapRDBImpl.newDocument();
    r.set("a.h", "a")
        .set("a.b.c.d.e", "a.b.c.d")
        .set("a.b.c.f", "a.b.c")
        .set("a.b.g", "a.b")
        .set("b.c.f1", "f1")
        .set("b.c.f2", "f2")
        .set("i", "root");
    mcfTable.insertOrReplace("key", r);
    mcfTable.flush();

    r = mcfTable.findById("key");

    DocumentMutation m = MapRDBImpl.newMutation();
    m.delete("a.b.c.d")
        .delete("b.c");
    mcfTable.update("key", m);
    mcfTable.flush();
    r = mcfTable.findById("key");
    assertEquals("a", r.getString("a.h"));
    assertEquals("a.b.c", r.getString("a.b.c.f"));
    assertEquals("a.b", r.getString("a.b.g"));
    assertEquals("root", r.getString("i"));
    assertNull(r.getValue("b.c"));
    assertNull(r.getValue("a.b.c.d"));
  }

  @Test
  public void testIdOnlyProjectAfterRowDelete() throws Exception {
    String tableName = "table-id-project-after-row-del";
    // A fresh 1 MiB buffer has position 0 and limit at capacity, so each key row carries the whole
    // buffer, making the rows large.
    ByteBuffer buf = ByteBuffer.allocate(1*1024*1024);

    Document r1;
    Document r2;
    DBTests.admin().deleteTable(tableName);
    Table table = DBTests.createOrReplaceTable(tableName);
    r1 = MapRDBImpl.newDocument();
    r1.set("field1", 100);
    table.insertOrReplace("id1", r1);

    r2 = MapRDBImpl.newDocument();
    r2.set("field1", 200);
    table.insertOrReplace("id2", r2);

    Document d = MapRDBImpl.newDocument();
    d.set("field1", buf);

    for(int i=0; i<50; i++) {
      table.insertOrReplace("key"+i, d);
    }
    table.flush();
    // make sure cached data has flushed to disk.
    Thread.sleep(15000);

    DocumentStream stream = table.find(new String[] {"_id"});
    Iterator<Document> iter = stream.iterator();
    int count = 0;
    while(iter.hasNext()) {
      iter.next();
      ++count;
    }
    assertEquals(52, count);

    // delete a row
    table.delete("id1");

    for(int i=50; i<100; i++) {
      table.insertOrReplace("key"+i, d);
    }
    table.flush();
    // The 15-second pause after the flush gives the store time before the scan; the assertions
    // only need the row set to be final.
    Thread.sleep(15000);

    stream = table.find(new String[] {"_id"});
    iter = stream.iterator();
    count = 0;
    while(iter.hasNext()) {
      d = iter.next();
      assertNotEquals("id1", ((DBDocumentImpl) d).getIdAsString());
      ++count;
    }
    assertEquals(101, count);
    table.close();
    DBTests.deleteTables(tableName);
  }

  @Test
  public void testMapRDB() throws IOException, InterruptedException, Exception {
    putRecords();
    asyncReadTests();
    testGets();
    testScans();
    // verify that all Async operations were successful
    assertEquals(numAsyncIssued, numAsyncSucc);
    assertEquals(0, numAsyncFail);
  }

  @Test
  public void testRecordWriterWithTable() throws Exception {
    testDBDocumentWriterCRUD();
    testIdWithRecordWriter();
  }

  @Test
  public void testEmptyRecord() throws IOException, InterruptedException, Exception {
    Table table = DBTests.createOrReplaceTable("emptyrecord-table");
    table.setOption(TableOption.EXCLUDEID, true);
    table.setOption(TableOption.BUFFERWRITE, false);
    Document putRec = MapRDBImpl.newDocument();
    table.insertOrReplace("key", putRec);
    table.flush();
    Document r2 = table.findById("key");
    assertNotNull(r2);
    Map<String, Object> m = r2.getMap("");
    assertEquals(0, m.size());
  }

  @Test
  public void testIdRemoval() throws IOException, InterruptedException, Exception {
    Table table = DBTests.createOrReplaceTable("table");
    table.setOption(TableOption.EXCLUDEID, false);
    table.setOption(TableOption.BUFFERWRITE, false);
    Document putRec = MapRDBImpl.newDocument();
    table.insertOrReplace("key", putRec);
    table.flush();
    Document r2 = table.findById("key");
    Assert.assertEquals("key", IdCodec.asString(r2.getId()));
    r2.delete("_id");
    Assert.assertNull(r2.getId());
    Assert.assertNull(r2.getValue("_id"));
  }

  @Test
  public void testMapRDBWithProjectionAndDeletes() throws Exception {
    Table tableDel = DBTests.createOrReplaceTable(TABLE_DEL);
    tableDel.setOption(TableOption.BUFFERWRITE, false);
    Document putRec = getMedRecord();
    tableDel.insertOrReplace("KEY1a", putRec);
    tableDel.insertOrReplace("KEY2a", putRec);
    tableDel.insertOrReplace("KEY3a", putRec);

    DBDocumentImpl readRecord = (DBDocumentImpl) tableDel.findById("KEY1a");
    // These Java assert statements are checked only when the JVM runs with assertions enabled; the
    // JUnit assertions that follow are always checked.
    assert (readRecord != null);
    tableDel.delete("KEY1a");
    readRecord = (DBDocumentImpl) tableDel.findById("KEY1a");
    assert (readRecord == null);

    readRecord = (DBDocumentImpl) tableDel.findById("KEY2a", new String[]{"decimal", "map.long", "Friends", "map.Array2[1]"});
    assertEquals(readRecord.getIdAsString(), "KEY2a");
    assertEquals(readRecord.getLong("map.long"), 12345678999L);
    assertEquals(readRecord.getString("Friends[0]"), "Alice");
    assertEquals(readRecord.getString("Friends[1]"), "Bob");
    assertEquals(readRecord.getInt("Friends[2]"), 10L);
    assertEquals(readRecord.getLong("map.Array2[1]"), -50000L);
    assert (readRecord.getValue("internal") == null);

    // The projected document is re-keyed so the later insertOrReplace under KEY4a agrees with the
    // document _id.
    readRecord.setId("KEY4a");
    tableDel.insertOrReplace("KEY4a", readRecord);
    readRecord = (DBDocumentImpl) tableDel.findById("KEY4a");
    assertEquals(readRecord.getLong("map.long"), 12345678999L);
    assertEquals(readRecord.getString("Friends[0]"), "Alice");
    assertEquals(readRecord.getString("Friends[1]"), "Bob");
    assertEquals(readRecord.getInt("Friends[2]"), 10L);
    assertEquals(readRecord.getLong("map.Array2[0]"), -50000L);
    tableDel.delete("KEY2a");
    tableDel.delete("KEY3a");
    tableDel.delete("KEY4a");

    tableDel.close();
    DBTests.deleteTables(TABLE_DEL);
  }

  @Test
  public void readModifyWriteTest() throws Exception {
    String TableName = "testtable-readmodifywrite";
    String TableName2 = "testtable-readmodifywrite2";
    
    
    Table table = DBTests.createOrReplaceTable(TableName);
    Table table2 = DBTests.createOrReplaceTable(TableName2);
    // This table buffers writes, so the flush after the loop is what makes all 1000 rows visible
    // to the scan.
    table.setOption(TableOption.BUFFERWRITE, true);

    Document putRec = getMedRecord();
    for (int i = 0; i < 1000; i++) {
      String key = "KEY-" + i;
      table.insertOrReplace(key, putRec);
    }
    table.flush();

    Iterator<Document> iter = table.find().iterator();
    int getCount = 0;
    while (iter.hasNext()){
      Document r = iter.next();
      r.set("_id", "NEWKEY" + (getCount));
      getCount++;
      
      r.delete("map.int").delete("map.LIST[1]").set("NEWFIELD", "THIS IS REALLY A NEW FIELD BELIEVE ME");

      table2.insertOrReplace(r);
    }
    assertEquals(1000L, getCount);
    
    table.flush();
    table2.flush();

      // Keys built as NEWKEY plus a number compare greater than "NEWKEY" and less than "NEWKEZ",
      // so the range selects exactly the copied rows.
      QueryCondition condition = MapRDBImpl.newCondition().and().is("_id", QueryCondition.Op.GREATER, "NEWKEY").is("_id", QueryCondition.Op.LESS, "NEWKEZ").close().build();

    iter = table2.find(condition).iterator();
    getCount = 0;
    while (iter.hasNext()){
      Document r = iter.next();
      getCount++;

      assertNull(r.getValue("map.int"));
      assertEquals(r.getDouble("map.LIST[1]"), new Double(5555.5555).doubleValue(), 0.0f);
      assertEquals(r.getString("NEWFIELD"), "THIS IS REALLY A NEW FIELD BELIEVE ME");
    }
    
    assertEquals(1000L, getCount);

    DBTests.deleteTables(TableName);
    DBTests.deleteTables(TableName2);
  }

  @Test
  public void booleanValueTest() throws Exception {
    String TableName = "testtable-booleanvalue";
    Table table = DBTests.createOrReplaceTable(TableName);
    table.setOption(TableOption.BUFFERWRITE, false );

    Document r1 = MapRDBImpl.newDocument()
        .set("true", true)
        .set("false", false)
        .set("booleanarray[0]", false)
        .set("booleanarray[1]", true)
        .set("booleanarray[2]", true)
        .set("booleanarray[3]", false);
    table.insertOrReplace("r1", r1);
    Document r1get = table.findById("r1");
    _logger.info("Document is " + r1get);
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(r1get.getBoolean("true")));
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(r1get.getBoolean("false")));
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(r1get.getBoolean("booleanarray[0]")));
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(r1get.getBoolean("booleanarray[1]")));
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(r1get.getBoolean("booleanarray[2]")));
    assertEquals(Boolean.valueOf(false), Boolean.valueOf(r1get.getBoolean("booleanarray[3]")));

    DBTests.deleteTables(TableName);
  }

  @Test
  public void nullValueTest() throws Exception {
    String TableName = "nullvaluetest-table";
    Table table = DBTests.createOrReplaceTable(TableName);
    table.setOption(TableOption.BUFFERWRITE, false );

    Document r1 = MapRDBImpl.newDocument()
        .set("level0_a3_array", Arrays.asList(new String[] {null, "A"}))
        .setNull("level0_a4_long");

    table.insertOrReplace("r1", r1);
    Document r1get = table.findById("r1");
    assertEquals(Value.Type.NULL, r1get.getValue("level0_a3_array[0]").getType());
    assertEquals("A", r1get.getString("level0_a3_array[1]"));
    assertEquals(Value.Type.NULL, r1get.getValue("level0_a4_long").getType());
    _logger.info("Document is " + r1get);

    DBTests.deleteTables(TableName);
  }

  @Test
  public void nestedRecordTest() throws Exception {
    Document r = MapRDBImpl.newDocument();
    r.setNull("a")
        .set("A", Arrays.asList(new String[] {"A", "B", "C"}));
    Document r2 = MapRDBImpl.newDocument();
    r2.setNull("a").set("A[0]", Arrays.asList(new String[] {"C", "B", "A"}));
    sharedStaticTable.insertOrReplace("record1", r);
    DocumentMutation m = MapRDBImpl.newMutation();
    m.set("A", r2.getList("A[0]"));
    sharedStaticTable.update("record1", m);
  }

  @Test
  public void testIncrement() throws Exception {
    sharedStaticTable.increment("K1", "a.byte", (byte) 100);
    sharedStaticTable.increment("K1", "a.short",(short) 100);
    sharedStaticTable.increment("K1", "a.int", 100);
    sharedStaticTable.increment("K1", "a.long", 100L);
    sharedStaticTable.increment("K1", "a.float", 100.1f);
    sharedStaticTable.increment("K1", "a.double", 100.1);
    sharedStaticTable.flush();
    Document r = sharedStaticTable.findById("K1");
    assertEquals(100L, r.getByte("a.byte"));
    assertEquals(100L, r.getShort("a.short"));
    assertEquals(100L, r.getInt("a.int"));
    assertEquals(100L, r.getLong("a.long"));
    assertEquals(100.1f, r.getFloat("a.float"), 0.0f);
    assertEquals(100.1, r.getDouble("a.double"), 0.0f);
  }
  @Test
  public void wideRecordTest() throws Exception {
    Document r = MapRDBImpl.newDocument();
    for (int i = 0; i < 50000; i++) {
      r.set("field" + i, "a");
    }
    sharedStaticTable.insertOrReplace("widerowkey", r);
    sharedStaticTable.flush();
    Document r2 = sharedStaticTable.findById("widerowkey");
    for (int i = 0; i < 50000; i++) {
      assertEquals("a", r2.getString("field" + i));
    }
  }

  @Test
  public void arrayDeleteTest() throws Exception {
    Document r = MapRDBImpl.newDocument();
    r.set("a.b[0]", 1)
        .set("a.b[1]", "2")
        .set("a.b[2]", 3)
        .set("a.b[3][0]", "A")
        .set("a.b[3][1]", "B")
        .set("a.b[3][2]", "C");
    sharedStaticTable.setOption(TableOption.EXCLUDEID, true);
    sharedStaticTable.insertOrReplace("arraydeletekey", r);
    sharedStaticTable.flush();
    Document r2 = sharedStaticTable.findById("arraydeletekey");
    assertEquals(r, r2);
    DocumentMutation m = MapRDBImpl.newMutation();
    m.append("a.b[1]", "dummystring1");
    m.append("a.b[3][0]", "dummystring2");
    m.append("a.b[3][1]", "dummystring3");
    sharedStaticTable.update("arraydeletekey", m);
    Document r3 = sharedStaticTable.findById("arraydeletekey");
    assertEquals("2dummystring1", r3.getString("a.b[1]"));
    assertEquals("Adummystring2", r3.getString("a.b[3][0]"));
    assertEquals("Bdummystring3", r3.getString("a.b[3][1]"));
  }
  @Test
  public void docAsValueTest() throws Exception {
    Document r = MapRDBImpl.newDocument();
    r.set("Name", "XXX");
    sharedStaticTable.insertOrReplace("key", r);
    sharedStaticTable.flush();
    Document r2 = MapRDBImpl.newDocument()
        .set("type", "Home")
        .set("street", "123 Example Street")
        .set("city", "sanjose");
    DocumentMutation m = MapRDBImpl.newMutation();
    m.setOrReplace("address", r2);
    m.append("addresses", Arrays.asList(new Object[] {r2}));
    sharedStaticTable.update("key", m);
    Document d3 = sharedStaticTable.findById("key");
    assertEquals("Home", d3.getString("address.type"));
    assertEquals("123 Example Street", d3.getString("address.street"));
    assertEquals("sanjose", d3.getString("address.city"));
    assertEquals("Home", d3.getString("addresses[0].type"));
    assertEquals("123 Example Street", d3.getString("addresses[0].street"));
    assertEquals("sanjose", d3.getString("addresses[0].city"));
  }
  @Test
  public void setNullTest() throws Exception {
    Document r = MapRDBImpl.newDocument();
    r.set("f1", "abc");
    sharedStaticTable.insertOrReplace("nullkey1", r);
    sharedStaticTable.flush();
    DocumentMutation m = MapRDBImpl.newMutation();
    m.set("f2", 1000).setNull("f3");
    sharedStaticTable.update("nullkey1", m);
    sharedStaticTable.flush();
    Document d = sharedStaticTable.findById("nullkey1");
    assertEquals(1000L, d.getInt("f2"));
    assertEquals(Value.Type.NULL, d.getValue("f3").getType());
  }
  @Test
  public void incNonExistingRow() throws Exception {
    String key1 = "inc-non-existing-row1";
    String key2 = "inc-non-existing-row2";
    sharedStaticTable.delete(key1);
    sharedStaticTable.delete(key2);
    sharedStaticTable.flush();
    DocumentMutation m = MapRDBImpl.newMutation();
    m.increment("a.b.c.inc", 100);
    sharedStaticTable.update(key1, m);
    sharedStaticTable.flush();
    Document d = sharedStaticTable.findById(key1);
    assertEquals(100L , d.getInt("a.b.c.inc"));
    sharedStaticTable.increment(key2, "a.b.c.inc", 200);
    sharedStaticTable.flush();
    d = sharedStaticTable.findById(key2);
    assertEquals(200L , d.getInt("a.b.c.inc"));
  }

  @Test
  public void setIDJsonStringTest() throws Exception {
    String jsonString = "{ \"_id\": \"a\", \"f1\" :30}";
    Document r = MapRDBImpl.newDocument(jsonString);
    sharedStaticTable.insertOrReplace(r);
    sharedStaticTable.flush();
    Document d = sharedStaticTable.findById("a");
    assertEquals(30.0, d.getDouble("f1"), 0);
  }

  @Test
  public void nonAsciiStringTest() throws Exception {
    // Backticks quote the field name so the whole string is one segment; the values are plain
    // strings.
    String k1 = "`\u0900\u0901\u0902\u0903`";
    String v1 = "\u0420\u0421\u0422";
    String k2 = "`\u0500\u0501\u0502\u0503`";
    String v2 = "\u0720\u0471\u0722";
    Document r = MapRDBImpl.newDocument();
    r.set(k1, v1);
    // k2 plus an index writes into an array field named by the quoted string.
    r.set(k2 + "[0]", v2);
    r.set(k2 + "[1]", v1);
    sharedStaticTable.insertOrReplace("nonascii", r);
    sharedStaticTable.flush();
    Document d = sharedStaticTable.findById("nonascii");
    assertEquals(v1, d.getString(k1));
    assertEquals(v2, d.getString(k2 + "[0]"));
    assertEquals(v1, d.getString(k2 + "[1]"));
  }

  @Test
  public void arrayMutationTest() throws Exception {
    String key = "arrayMutationKey";
    Document r = MapRDBImpl.newDocument();
    r.set("string", "str")
        .set("f0", 10)
        .set("f1", Arrays.asList(new String[] {"a", "b"}));
    sharedStaticTable.insertOrReplace(key, r);
    sharedStaticTable.flush();
    DocumentMutation m = MapRDBImpl.newMutation();
    m.setOrReplace("string.a.b.c", "newstring");
    m.setOrReplace("f1[0]", "new field");
    m.setOrReplace("f1[5]", "append to array");
    m.setOrReplace("f1[5000]", 5000);
    m.increment("a.b[100][200].c[300]", 100);
    m.increment("a.b[100][2500000].c[30]", 101);
    sharedStaticTable.update(key, m);
    Document d = sharedStaticTable.findById(key);
    assertEquals("newstring", d.getString("string.a.b.c"));
    assertEquals(10L, d.getInt("f0"));
    assertEquals("new field", d.getString("f1[0]"));
    assertEquals("b", d.getString("f1[1]"));
    assertEquals("append to array", d.getString("f1[2]"));
    assertEquals(5000L, d.getInt("f1[3]"));
    assertEquals(100L, d.getInt("a.b[0][0].c[0]"));
    assertEquals(101L, d.getInt("a.b[0][1].c[0]"));
  }

  @Test
  public void MFarrayMutationTest() throws Exception {
    Table multiCFTable = DBTests.createOrReplaceTable("multiCF-TestArrayMutation"
            , ImmutableMap.of("f1", "f1"));
    String key = "arrayMutationKey";
    Document r = MapRDBImpl.newDocument();
    r.set("string", "str")
            .set("f1", Arrays.asList(new String[] {"a", "b"}));
    multiCFTable.insertOrReplace(key, r);
    multiCFTable.flush();
    DocumentMutation m = MapRDBImpl.newMutation();
    m.setOrReplace("string.a.b.c", "newstring");
    m.setOrReplace("f1[0]", "new field");
    m.setOrReplace("f1[5]", "append to array");
    m.setOrReplace("f1[5000]", 5000);
    m.increment("a.b[100][200].c[300]", 100);
    m.increment("a.b[100][2500000].c[30]", 101);
    multiCFTable.update(key, m);
    Document d = multiCFTable.findById(key);
    assertEquals("newstring", d.getString("string.a.b.c"));
    assertEquals("new field", d.getString("f1[0]"));
    assertEquals("b", d.getString("f1[1]"));
    assertEquals("append to array", d.getString("f1[2]"));
    assertEquals(5000L, d.getInt("f1[3]"));
    assertEquals(100L, d.getInt("a.b[0][0].c[0]"));
    assertEquals(101L, d.getInt("a.b[0][1].c[0]"));
  }

  @Test
  public void veryLargeKeySmallValue() throws Exception {
    Random rand = new Random();
    int keySize = 30 * 1024;
    int keyCount = 1000;
    int numVariableBytes = (int) Math.log10(keyCount);
    int numStartBytes = rand.nextInt(keySize - numVariableBytes + 1);
    int numEndBytes = keySize - numVariableBytes - numStartBytes;
    byte[] startBuf = new byte[numStartBytes];
    byte[] endBuf = new byte[numEndBytes];
    rand.nextBytes(startBuf);
    rand.nextBytes(endBuf);
    ByteBuffer[] rowKeyArray = new ByteBuffer[keyCount];
    for (int i = 0; i < keyCount; i++) {
      String varStr = String.format("%03d", i);
      rowKeyArray[i] = ByteBuffer.allocate(keySize);
      rowKeyArray[i].put(startBuf);
      rowKeyArray[i].put(varStr.getBytes("UTF-8"));
      rowKeyArray[i].put(endBuf);
      // Position is reset to 0 so the whole 30720-byte buffer is used as the key by the write,
      // read and delete below.
      rowKeyArray[i].position(0);
    }
    byte[][] valueArray = new byte[keyCount][10];
    for (int i = 0; i < keyCount; i++) {
      rand.nextBytes(valueArray[i]);
      Document r = MapRDBImpl.newDocument();
      r.set("k", valueArray[i]);
      sharedStaticTable.insertOrReplace(rowKeyArray[i], r);
    }
    sharedStaticTable.flush();
    for (int i = 0; i < keyCount; i++) {
      Document d = sharedStaticTable.findById(rowKeyArray[i]);
      ByteBuffer b = d.getBinary("k");
      // The value is compared through its backing array, which must be exactly the 10 bytes
      // written.
      byte[] v = b.array();
      assertEquals(v.length, valueArray[i].length);
      for (int j = 0; j < v.length; j++) {
        assertEquals(v[j], valueArray[i][j]);
      }
      sharedStaticTable.delete(rowKeyArray[i]);
    }
    sharedStaticTable.flush();
  }

  @Test
  public void veryLargeRow() throws Exception {
    String rowKey = "veryLargeRow";
    byte[] value = new byte[30 * 1024 * 1024];
    for (int i = 0; i < value.length; i++) {
      value[i] = 0x10;
    }
    Document r = MapRDBImpl.newDocument();
    r.set("k", value);
    sharedStaticTable.insertOrReplace(rowKey, r);
    sharedStaticTable.flush();
    Document d = sharedStaticTable.findById(rowKey);
    ByteBuffer b = d.getBinary("k");
    byte[] v = b.array();
    assertEquals(v.length, value.length);
    for (int i = 0; i < v.length; i++) {
      assertEquals(v[i], value[i]);
    }
    sharedStaticTable.delete(rowKey);
    sharedStaticTable.flush();
  }

  @Test
  public void arrayUpdateTest() throws Exception {
    String rowKey = "arrayUpdateRow";
    Document r = MapRDBImpl.newDocument();
    r.set("Array[10][20][30]", 100);
    sharedStaticTable.insertOrReplace(rowKey, r);
    sharedStaticTable.flush();
    DocumentMutation m = MapRDBImpl.newMutation();
    m.set("A", 200);
    sharedStaticTable.update(rowKey, m);
    sharedStaticTable.flush();
    Document d = sharedStaticTable.findById(rowKey);
    assertEquals(100L, d.getInt("Array[10][20][30]"));
    assertEquals(200L, d.getInt("A"));
    sharedStaticTable.delete(rowKey);
    sharedStaticTable.flush();
  }

  @Test
  public void fieldNameWithSpaceTest() throws Exception {
    String k1 = "Field 1 2 3 4 ";
    String v1 = "Value 1 2 3 4 ";
    String k2 = "Field 2.Field 3";
    String v2 = "V2";
    Document r = MapRDBImpl.newDocument();
    r.set(k1, v1);
    r.set(k2 + "[0]", v2);
    r.set(k2 + "[1]", v1);
    sharedStaticTable.insertOrReplace("nonascii", r);
    sharedStaticTable.flush();
    Document d = sharedStaticTable.findById("nonascii");
    assertEquals(v1, d.getString(k1));
    assertEquals(v2, d.getString(k2 + "[0]"));
    assertEquals(v1, d.getString(k2 + "[1]"));
  }

  @Test
  public void tableReadWriteBackTest() throws Exception {
    sharedStaticTable.setOption(TableOption.BUFFERWRITE, false);
    for (int i = 0; i < 1000 * 10; i++) {
      String key = "readwritebackkey";
      DocumentMutation m = MapRDBImpl.newMutation();
      m.setOrReplace("field1",100);
      m.setOrReplace("field2",200);
      sharedStaticTable.update(key,m);
      m = MapRDBImpl.newMutation();
      m.setOrReplace("field3",300);
      m.setOrReplace("field4",400);
      sharedStaticTable.update(key,m);
    }
    sharedStaticTable.flush();
    DBTests.admin().deleteTable("/tmp/readwritebacktable");
    Table destTable = DBTests.admin().createTable("/tmp/readwritebacktable");
    destTable.insertOrReplace(sharedStaticTable.find());
    destTable.flush();
  }
  @Test
  public void adminCRUDTest() throws Exception {
    String admTbl = "/AdminTABLE";
    TableDescriptor td = MapRDBImpl.newTableDescriptor(admTbl)
            .setSplitSize(512)
            .setAutoSplit(false)
            .setBulkLoad(false);
    FamilyDescriptor familyDesc = MapRDBImpl.newDefaultFamilyDescriptor()
            .setCompression(FamilyDescriptor.Compression.ZLIB)
            .setTTL(3600);
    td.addFamily(familyDesc);
    FamilyDescriptor familyDesc2 = MapRDBImpl.newFamilyDescriptor()
            .setName("cf1")
            .setJsonFieldPath("a")
            .setInMemory(true)
            .setCompression(FamilyDescriptor.Compression.None)
            .setTTL(24*60*60);//one day ttl
    td.addFamily(familyDesc2);

    // The cast to AdminImpl reaches methods such as alterFamily and deleteFamily that the test
    // calls on this admin.
    AdminImpl testAdmin = (AdminImpl)MapRDBImpl.newAdmin();
    if(testAdmin.tableExists(admTbl)) {
      testAdmin.deleteTable(admTbl);
    }
    Table ctable = null;
    try {
      //Create should not work with ttl for multiple CF.
      ctable = testAdmin.createTable(td);
      fail("Should get error that TTL cannot be used with  multi family.");
    } catch(OpNotPermittedException e) {
    }
    // The second descriptor drops the TTLs, so the same two-family layout is accepted by
    // createTable.
    td = MapRDBImpl.newTableDescriptor(admTbl)
            .setSplitSize(512)
            .setAutoSplit(false)
            .setBulkLoad(false);
    familyDesc = MapRDBImpl.newDefaultFamilyDescriptor()
            .setCompression(FamilyDescriptor.Compression.ZLIB);
    familyDesc2 = MapRDBImpl.newFamilyDescriptor()
            .setName("cf1")
            .setJsonFieldPath("a")
            .setInMemory(true)
            .setCompression(FamilyDescriptor.Compression.None);
    td.addFamily(familyDesc);
    td.addFamily(familyDesc2);
    //now create with multiple CF
    ctable = testAdmin.createTable(td);
    FamilyDescriptor familyDesc21 =MapRDBImpl.newFamilyDescriptor()
            .setName("cf11")
            .setJsonFieldPath("a.c")
            .setInMemory(true)
            .setCompression(FamilyDescriptor.Compression.None)
            .setTTL(24*60*60);//one day ttl
    TableDescriptor t1 = testAdmin.getTableDescriptor(admTbl);
    t1.addFamily(familyDesc21);
    try {
      //altering the table should fail when families are involved.
      testAdmin.alterTable(t1);
      fail("Should get error that alterTable cannot be used to alter family.");
    } catch(OpNotPermittedException e) {
    }
    try {
      FamilyDescriptor familyDesc3 = MapRDBImpl.newFamilyDescriptor()
              .setName("default1").setTTL(100);
      testAdmin.alterFamily(admTbl, "default", familyDesc3);
      fail("Should get error that default cannot be altered.");
    } catch(OpNotPermittedException e) {
    }

    try {
      testAdmin.deleteFamily(admTbl, "default");
      fail("Should get error that default cannot be deleted.");
    } catch(OpNotPermittedException e) {
    }

    Document r = MapRDBImpl.newDocument();
    r.set("a.b", "ab");

    ctable.insertOrReplace("admKey", r);
    ctable.flush();
    Document d = ctable.findById("admKey");
    assertEquals("ab", d.getString("a.b"));
    assertNull(d.getValue("f3"));
    // recreate the table with a column family for "a.b.c"
    td = MapRDBImpl.newTableDescriptor(admTbl)
            .setSplitSize(512)
            .setAutoSplit(false)
            .setBulkLoad(false);;
    familyDesc = MapRDBImpl.newDefaultFamilyDescriptor()
            .setCompression(FamilyDescriptor.Compression.ZLIB);
    td.addFamily(familyDesc);
    familyDesc = MapRDBImpl.newFamilyDescriptor()
            .setName("f1")
            .setJsonFieldPath("a.b.c");
    td.addFamily(familyDesc);

    testAdmin = (AdminImpl)MapRDBImpl.newAdmin();
    if(testAdmin.tableExists(admTbl)) {
      testAdmin.deleteTable(admTbl);
    }
    ctable = testAdmin.createTable(td);
    r = MapRDBImpl.newDocument().set("a.b.c", "abc").set("def", "def");

    ctable.insertOrReplace("admKey", r);
    ctable.flush();

    try {
      // deleting a column family is not permitted
      testAdmin.deleteFamily(ctable.getPath(), "f1");
      fail("Should get error that column family delete is not permitted");
    } catch (OpNotPermittedException e) {
    }
    d = ctable.findById("admKey");
    assertNotNull(d);
    assertEquals("def", d.getString("def"));
    ctable.close();
    testAdmin.deleteTable(admTbl);

    // Create the table again
    ctable = testAdmin.createTable(td);
    ctable.insertOrReplace("admKey", r);
    ctable.flush();
    try {
      // deleting a column family is not permitted
      testAdmin.deleteFamily(ctable.getPath(), "f1");
      fail("Should get error that column family delete is not permitted");
    } catch (OpNotPermittedException e) {
    }
    DocumentStream stream = ctable.find();
    Iterator<Document> iter = stream.iterator();
    int count = 0;
    while (iter.hasNext()) {
      d = iter.next();
      assertEquals("def", d.getString("def"));
      count++;
    }
    assertEquals(1, count);

    ctable.close();
    testAdmin.deleteTable(admTbl);
  }

  @Test
  public void testNestedCFProj() throws Exception {
    Table mcfOrderTable = null;
    String mcfOrderName = "multiCFProj-TestMapRDBWithCluster";
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf1", "a.b.c.d");
    cfPath.put("cf2", "a.b");

    Document doc = MapRDBImpl.newDocument();
    doc.set("a.b.h", "abh").set("a.b.c.g", "abcg")
        .set("a.b.c.d.e", "abcde").set("a.b.c.d.f", "abcdf")
        .set("a.b.i", "abi").set("i", "i");

    mcfOrderTable = DBTests.createOrReplaceTable(mcfOrderName, cfPath);
    mcfOrderTable.setOption(TableOption.BUFFERWRITE, false);
    mcfOrderTable.setOption(TableOption.EXCLUDEID, true);
    mcfOrderTable.insertOrReplace("order", doc);

    Document readDoc = null;
    // a.b.c.g is in family a.b, and projecting it must not pull in the nested family at a.b.c.d.
    readDoc = mcfOrderTable.findById("order", new String[] {"a.b.c.g"});
    assertEquals("abcg", readDoc.getString("a.b.c.g"));
    assertNull(readDoc.getValue("a.b.c.d"));

    readDoc = mcfOrderTable.findById("order", new String[] {"a.b.h"});
    assertEquals("abh", readDoc.getString("a.b.h"));
    assertNull(readDoc.getValue("a.b.c.d"));

    readDoc = mcfOrderTable.findById("order", new String[] {"a.b"});
    assertNull(readDoc.getValue("i"));
    assertEquals("abcg", readDoc.getString("a.b.c.g"));
    assertEquals("abcde", readDoc.getString("a.b.c.d.e"));

    readDoc = mcfOrderTable.findById("order", new String[] {"a.b.c.d.e"});
    assertNull(readDoc.getValue("a.b.c.g"));
    assertEquals("abcde", readDoc.getString("a.b.c.d.e"));
    assertNull(readDoc.getValue("a.b.h"));

    // Projecting a.b.c returns its direct field g and the whole nested family a.b.c.d, but not
    // a.b's other fields h and i.
    readDoc = mcfOrderTable.findById("order", new String[] {"a.b.c"});
    assertEquals("abcg", readDoc.getString("a.b.c.g"));
    assertEquals("abcde", readDoc.getString("a.b.c.d.e"));
    assertNull(readDoc.getValue("a.b.i"));
    assertNull(readDoc.getValue("a.b.h"));
    assertNull(readDoc.getValue("i"));

    readDoc = mcfOrderTable.findById("order", new String[] {""});
    assertEquals("abcg", readDoc.getString("a.b.c.g"));
    assertEquals("abcde", readDoc.getString("a.b.c.d.e"));
    assertEquals("abi", readDoc.getString("a.b.i"));
    assertEquals("i", readDoc.getString("i"));

    mcfOrderTable.close();
    DBTests.deleteTables(mcfOrderName);
  }

  /**
   * Returns a string of 1024 'a' characters.
   */
  private String getStr() {
    String str = "";
    for (int i = 0; i < 1024; i++) {
      str += "a";
    }
    return str;
  }

  @Ignore
  public void loopTest() throws Exception {
    String mcfOrderName = "/loopTest-TestMapRDBWithCluster";
    Table mcfOrderTable = MapRDBImpl.createTable(mcfOrderName);
    mcfOrderTable.setOption(TableOption.BUFFERWRITE, false);
    int num = 10000000;
    int per = 100000;

    Document putRec = getMedRecord();
    for (int i = 0; i < num; i++) {
      mcfOrderTable.insertOrReplace("KEY" + i, putRec);
      if (i != 0 && i%per == 0) {
        System.out.println("Put iter " + i);
      }
    }

    DocumentStream stream = mcfOrderTable.find();
    Iterator<Document> iter = stream.iterator();
    int count = 0;
    while ( count < num*10 ) {
      if (count != 0 && count % num == 0) {
        stream = mcfOrderTable.find();
        iter = stream.iterator();
      }
      while( iter.hasNext()) {
        iter.next();
        if (count != 0 && count % per == 0) {
          System.out.println("Scan iter " + count);
        }
        count++;
      }
    }
    mcfOrderTable.close();
  }

  @Test
  public void testFieldOrderMultiCF() throws Exception {
    Table mcfOrderTable = null;
    String mcfOrderName = "multiCFOrder-TestMapRDBWithCluster";
    Map<String, String> cfPath = new HashMap<String, String>();
    cfPath.put("cf1", "a.b");
    cfPath.put("cf2", "x.y");
    cfPath.put("cf3", "stairway_to_level1.stairway_to_level2");

    mcfOrderTable = DBTests.createOrReplaceTable(mcfOrderName, cfPath);
    mcfOrderTable.setOption(TableOption.BUFFERWRITE, false);
    mcfOrderTable.setOption(TableOption.EXCLUDEID, true);

    Document doc = MapRDBImpl.newDocument();
    doc.set("a.b.l1", "1")
       .set("a.b.l4.a", "11")
       .set("a.b.l4.b", "12")
       .set("a.b.l5", "5");

    mcfOrderTable.insertOrReplace("order", doc);

    Document readDoc = mcfOrderTable.findById("order");

    Map<String, Object> map = readDoc.getMap("");
    Map<String, Object> putMap = doc.getMap("");
    assertEquals(Boolean.valueOf(true), Boolean.valueOf(putMap.equals(map)));
    mcfOrderTable.close();
    DBTests.deleteTables(mcfOrderName);
  }

  @Test
  public void testPeriodicFlusher() throws Exception {
    Path tableName = DBTests.getTablePath("/periodicFlusher-TestMapRDBWithCluster-" + System.currentTimeMillis());
    AdminImpl testAdmin;
    testAdmin = (AdminImpl)MapRDBImpl.newAdmin();
    TableDescriptor td = MapRDBImpl.newTableDescriptor(tableName)
            .setAutoSplit(false)
            .setBulkLoad(false);
    FamilyDescriptor familyDesc = MapRDBImpl.newDefaultFamilyDescriptor()
            .setCompression(FamilyDescriptor.Compression.ZLIB);
    td.addFamily(familyDesc);
    FamilyDescriptor familyDesc2 = MapRDBImpl.newFamilyDescriptor()
            .setName("cf1")
            .setJsonFieldPath("a");

    td.addFamily(familyDesc2);
    // Nine split keys give ten key ranges for the rows written below.
    String[] splitKeyString = {"key11", "key21", "key31", "key41", "key51", "key61", "key71", "key81", "key91"};
    Table table = testAdmin.createTable(td, splitKeyString);
    table.setOption(TableOption.BUFFERWRITE, true);
    //insert records
    int cnt = 1;
    Document doc = MapRDBImpl.newDocument()
        .set("a.b", "String1")
        .set("x.y.z", "String2")
        .set("a.c.d.e.f", true)
        .setArray("a.c.d.arr1", new Object[]{"String1", 2, "Three", false});
    for ( ; cnt < 10; cnt++) {
      // String concatenation, not arithmetic: for cnt = 1 the key is "key" + 10 + 2 = "key102".
      // Since "key102" sorts before "key11" and "key202" falls between "key11" and "key21", the
      // nine keys land in nine different ranges.
      String key = "key"+cnt*10+2;
      table.insertOrReplace(key, doc);
    }
    Thread.sleep(3000);
    _logger.info("Sleeping for 3000 milliseconds for flusher to run.");
    Table table2 = MapRDBImpl.getTable(tableName);
    // cnt is 10 after the write loop, so the pre-decrement makes this loop read back keys for cnt
    // 9 down to 1, the same nine written above.
    for (cnt--; cnt > 0; cnt--) {
      Document readDoc = null;
      String key = "key"+cnt*10+2;
      readDoc = table2.findById(key);
      assertNotNull(readDoc);
      assertEquals("String1", readDoc.getString("a.b"));
      assertEquals("String2", readDoc.getString("x.y.z"));
      assertEquals(Boolean.valueOf(true), Boolean.valueOf(readDoc.getBoolean("a.c.d.e.f")));
      assertEquals("String1", readDoc.getString("a.c.d.arr1[0]"));
      assertEquals(2, readDoc.getInt("a.c.d.arr1[1]"));
      assertEquals("Three", readDoc.getString("a.c.d.arr1[2]"));
      assertEquals(Boolean.valueOf(false), Boolean.valueOf(readDoc.getBoolean("a.c.d.arr1[3]")));
    }
  }

  @Test
  public void testBug19105() throws Exception {
    Table table = null;
    String tableName = "testBug19105-TestMapRDBWithCluster";
    try {
      table = DBTests.createOrReplaceTable(tableName);
      // Set ByteBuffer
      ByteBuffer bb = ByteBuffer.allocate(4).putInt(300);

      Map map = new HashMap<String, Object>();
      map.put("A", "AA");
      map.put("BB", ByteBuffer.allocate(4).putInt(500) );

      table.insertOrReplace("record1", MapRDBImpl.newDocument()
          .set("bb", bb)
          .set("bbmap", map)
          .set("other", 1000) );

      table.insertOrReplace("record2", MapRDBImpl.newDocument()
          .set("bb", bb)
          .set("bbmap", map)
          .set("other", 1000));

      table.flush();

      QueryCondition condition = MapRDBImpl.newCondition()
          .and()
          .is("bb", QueryCondition.Op.EQUAL, bb)
          .equals("bbmap", map)
          .close().build();

      DocumentStream results = table.find(condition);
      int nresults = 0;
      for (Document record : results) {
        nresults++;
      }
      assertEquals(nresults, 2);

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      if (table != null) {
        table.close();
      }
    }
  }

  @Test
  public void test26338_ascii() throws Exception
  {
    String tableName = "testBug26338-ascii-TestMapRDBWithCluster";
    Table table = DBTests.createOrReplaceTable(tableName);
    table.setOption(TableOption.BUFFERWRITE, false );

    Document r1 = MapRDBImpl.newDocument();
    r1.set("v", 1);
    table.insertOrReplace("a", r1);

    Document r2 = MapRDBImpl.newDocument();
    r2.set("v", 2);
    table.insertOrReplace("b", r2);

    Document r3 = MapRDBImpl.newDocument();
    r3.set("v", 3);
    table.insertOrReplace("c", r3);

    Document r4 = MapRDBImpl.newDocument();
    r4.set("v", 4);
    table.insertOrReplace("cc", r4);

    Document r5 = MapRDBImpl.newDocument();
    r4.set("v", 5);
    table.insertOrReplace("bd", r5);

    Document r6 = MapRDBImpl.newDocument();
    r6.set("v", 6);
    table.insertOrReplace("cc0", r5);

    table.flush();

    QueryCondition condition = MapRDBImpl.newCondition()
        .or()
        .is("_id", QueryCondition.Op.EQUAL, "a")
        .is("_id", QueryCondition.Op.EQUAL, "b")
        .is("_id", QueryCondition.Op.EQUAL, "c")
        .is("_id", QueryCondition.Op.EQUAL, "cc")
        .close().build();

    DocumentStream results = table.find(condition);
    int nresults = 0;
    for (Document record : results) {
      // The counter doubles as the expected position, so the switch checks both the id and the
      // value of each result in order.
      switch (++nresults) {
      case 1:
        assertEquals(record.getIdString(), "a");
        assertEquals(1L, (long) record.getInt("v") );
        break;
      case 2:
        assertEquals(record.getIdString(), "b");
        assertEquals(2L, (long) record.getInt("v") );
        break;
      case 3:
        assertEquals(record.getIdString(), "c");
        assertEquals(3L, (long) record.getInt("v") );
        break;
      case 4:
        assertEquals(record.getIdString(), "cc");
        assertEquals(4L, (long) record.getInt("v") );
        break;
      }
    }
    assertEquals(4L, (long) nresults );
    table.close();
  }

  @Test
  public void test26338_binary() throws Exception
  {
    String tableName = "testBug26338-binary-TestMapRDBWithCluster";
    Table table = DBTests.createOrReplaceTable(tableName);
    table.setOption(TableOption.BUFFERWRITE, false );

    ByteBuffer id1 = ByteBuffer.allocate(4);
    id1.put((byte) 12)
        .put((byte) 13)
        .put((byte) 14)
        .put((byte) 15);
    // Each rewind resets position to 0 so the full four bytes serve as both row key and condition
    // value.
    id1.rewind();

    Document r1 = MapRDBImpl.newDocument();
    r1.set("v", 1);
    table.insertOrReplace(id1, r1);

    ByteBuffer id2 = ByteBuffer.allocate(4);
    id2.put((byte) 12)
        .put((byte) 13)
        .put((byte) 14)
        .put((byte) 17);
    id2.rewind();

    Document r2 = MapRDBImpl.newDocument();
    r2.set("v", 2);
    table.insertOrReplace(id2, r2);

    ByteBuffer id3 = ByteBuffer.allocate(4);
    id3.put((byte) 12)
        .put((byte) 13)
        .put((byte) 14)
        .put((byte) 19);
    id3.rewind();

    Document r3 = MapRDBImpl.newDocument();
    r3.set("v", 3);
    table.insertOrReplace(id3, r3);


    ByteBuffer id4 = ByteBuffer.allocate(4);
    id4.put((byte) 12)
        .put((byte) 13)
        .put((byte) 14)
        .put((byte) 255);
    id4.rewind();

    Document r4 = MapRDBImpl.newDocument();
    r4.set("v", 4);
    table.insertOrReplace(id4, r4);


    // This five-byte key starts with all four bytes of id4, so only an exact match on id4 keeps it
    // out of the results.
    ByteBuffer id5 = ByteBuffer.allocate(5);
    id5.put((byte) 12)
        .put((byte) 13)
        .put((byte) 14)
        .put((byte) 255)
        .put((byte) 0x00);
    id5.rewind();

    Document r5 = MapRDBImpl.newDocument();
    r5.set("e", 5);
    table.insertOrReplace(id5, r5);


    ByteBuffer id6 = ByteBuffer.allocate(4);
    id6.put((byte) 12)
        .put((byte) 13)
        .put((byte) 14)
        .put((byte) 18);
    id6.rewind();

    Document r6 = MapRDBImpl.newDocument();
    r6.set("v", 6);
    table.insertOrReplace(id6, r6);

    table.flush();

    QueryCondition condition = MapRDBImpl.newCondition()
        .or()
        .is("_id", QueryCondition.Op.EQUAL, id1)
        .is("_id", QueryCondition.Op.EQUAL, id2)
        .is("_id", QueryCondition.Op.EQUAL, id3)
        .is("_id", QueryCondition.Op.EQUAL, id4)
        .close().build();

    DocumentStream results = table.find(condition);
    int nresults = 0;
    for (Document record : results) {
      switch (++nresults) {
      case 1:
        assertEquals(1L, (long) record.getInt("v") );
        break;
      case 2:
        assertEquals(2L, (long) record.getInt("v") );
        break;
      case 3:
        assertEquals(3L, (long) record.getInt("v") );
        break;
      case 4:
        assertEquals(4L, (long) record.getInt("v") );
        break;
      }
    }
    assertEquals(4L, (long) nresults );
    table.close();
  }

  @Test
  public void testFilterListWithColumnAce_Bug28387() throws Exception
  {
    String tName = "/testFilterListWithColumnAce_Bug28387";
    Table t1 = DBTests.createOrReplaceTable(tName);
    assertNotNull(t1);
    // "u:" plus the user name forms the access expression giving this user column read access to
    // open in the default family.
    DBTests.setFieldAce(t1.getPath(), "default", "open" , Dbserver.DBAccessType.ColumnReadData, "u:"+user);
    int nRecords = 2000;
    int rec = 0;
    int openRec = 0;
    for (rec = 0; rec < nRecords; rec++) {
      Document doc = MapRDB.newDocument()
          .set("business_id", "business"+Integer.toString(rec))
          .set("open", (rec % 3 == 0));
        if ((rec % 3) == 0) {
          openRec++;
        }
      t1.insert("key" + Integer.toString(rec), doc);
    }
    t1.flush();
    QueryCondition cond = MapRDB.newCondition()
        .is("open", QueryCondition.Op.EQUAL, true)
        .build();
    DocumentStream ds = t1.find(cond);
    Iterator<Document> itr = ds.iterator();
    int readCount = 0;
    while(itr.hasNext())
    {
      Document readDoc = itr.next();
      assertTrue(readDoc.getBoolean("open"));
      readCount++;
    }
    assertEquals(openRec, readCount);
  }

  /**
   * Runs setup, testMapRDB, testMapRDBWithProjectionAndDeletes and cleanup directly, outside
   * JUnit; setup must come first because both tests rely on sharedStaticTable.
   */
  public static void main(String[] args) throws Exception {
    _logger.info("Testing");
    startupBeforeClass();
    TestMapRDBWithCluster t = new TestMapRDBWithCluster();
    t.testMapRDB();
    t.testMapRDBWithProjectionAndDeletes();
    cleanupAfterClass();
  }
}
