package com.galvitor.db.tests.tableops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.galvitor.db.MetaTable;
import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;

/**
 * Each test builds its own index on the shared table, reads the index table directly, and checks
 * which primary rows appear and what values they carry.
 */
@Category(ClusterTest.class)
public class TestIndexTable extends BaseTest {

    /**
     * All tests share this table, so rows written by one test stay visible to the next; index
     * names get a timestamp suffix to keep them distinct.
     */
    private static Table table;

  @Test
  public void testIndexProjection() throws Exception {

    // The millisecond suffix keeps repeated runs from reusing an existing index name.
    String i1 = "TestIndexTable-testConditionInteger-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc =  createIndex(table, i1, "a.b.c,p.q", "a.c.d,m.n");

    /* create few documents */
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5)
        .setOrReplace("p.q", 35)
        .setOrReplace("a.c.d", 100)
        .setOrReplace("m.n", 717)
        .setOrReplace("e", 1000);
    table.update("key", mut);

    /* another one */
    mut.setOrReplace("a.b.c", 11)
        .setOrReplace("p.q", 20)
        .setOrReplace("a.c.d", 12)
        .setOrReplace("m.n", (Map) MapRDBImpl.newDocument().set("z", 818))
        .setOrReplace("e", 18);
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

    // With no projection the index row returns every indexed and extra field asserted below.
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

    // Projecting one field yields two entries, the id plus that field, so other index fields are
    // dropped.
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

    stream = indexTable.find(qc, new String[] {"a.b.c", "p.q"});

    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertEquals("key", doc.getIdString());
    assertEquals(5, doc.getInt("a.b.c"));
    assertEquals(35, doc.getInt("p.q"));
    // Two projected fields plus the id give a size of 3.
    assertEquals (doc.size(), 3);
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition()
        .and()
        .is("a.b.c", QueryCondition.Op.LESS, 10)
        .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
        .close()
        .build();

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

    // m.n in "key1" has no "p" member; the row is still returned, carrying only its id.
    stream = indexTable.find(qc, new String[] {"m.n.p"});

    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition()
        .is("a.b.c", QueryCondition.Op.EQUAL, 11)
        .build();

    // A path that is in neither the index nor the document still returns the matching row rather
    // than an error.
    stream = indexTable.find(qc, new String[] {"u.f.o"});

    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition()
        .is("a.b.c", QueryCondition.Op.EQUAL, 11)
        .build();

    stream = indexTable.find(qc, new String[] {"_id"});

    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    assertEquals("key1", doc.getIdString());
    assertFalse(itr.hasNext());

  }

  @Test
  public void testErrorEncoding() throws Exception {

    String i1 = "TestIndexTable-testConditionInteger-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc =  createIndex(table, i1, "a.b.c,p.q", "a.c.d");

    /* create a document whose indexed fields have mismatching types */
    DocumentMutation mut = MapRDBImpl.newMutation();
    // a.b.c is a map holding 5 and p.q is a list, so a.b.c = 5 must not match this row.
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
    assertFalse(itr.hasNext());

    /* correct values for "a.b.c" and "p.q" */
    mut.setOrReplace("a.b.c", 11)
        .setOrReplace("p.q", "Eugene")
        .setOrReplace("a.c.d", 12)
        .setOrReplace("e", 18);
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
    // Exactly one row is expected, since only "key" exists in this index.
    assertFalse(itr.hasNext());

  }

  @Test
  public void testCastToNumeric() throws Exception {


    String i1 = "TestIndexTable-testCastToNumeric-" + Long.toString(System.currentTimeMillis());
    // Cast fields are exposed in index rows by position: $0 is i as INT, $1 l as LONG, $2 f as
    // FLOAT, $3 d as DOUBLE; no extra fields are given.
    IndexDesc i1Desc =  createIndex(table, i1, "'$CAST(i@INT),$CAST(l@LONG),$CAST(f@FLOAT),$CAST(d@DOUBLE)'", null);

    /* create few documents */
    DocumentMutation mut = MapRDBImpl.newMutation();
    // Numeric strings are cast, so "1357" becomes 1357 in every column.
    mut.setOrReplace("i", "1357")
        .setOrReplace("l", "1357")
        .setOrReplace("f", "1357")
        .setOrReplace("d", "1357");
    table.update("fromString", mut);

      mut = MapRDBImpl.newMutation();
      mut.setOrReplace("i", 32767)
          .setOrReplace("l", 32767)
          .setOrReplace("f", 32767)
          .setOrReplace("d", 32767);
      table.update("fromShort", mut);

      mut = MapRDBImpl.newMutation();
      mut.setOrReplace("i", (int) Integer.MAX_VALUE)
          .setOrReplace("l", (int) Integer.MAX_VALUE)
          .setOrReplace("f", (int) Integer.MAX_VALUE)
          .setOrReplace("d", (int) Integer.MAX_VALUE);
      table.update("fromInt", mut);

      mut = MapRDBImpl.newMutation();
      mut.setOrReplace("i", (long) Long.MAX_VALUE)
          .setOrReplace("l", (long) Long.MAX_VALUE)
          .setOrReplace("f", (long) Long.MAX_VALUE)
          .setOrReplace("d", (long) Long.MAX_VALUE);
      table.update("fromLong", mut);

      mut = MapRDBImpl.newMutation();
      mut.setOrReplace("i", (float) 31400)
          .setOrReplace("l", (float) 31400)
          .setOrReplace("f", (float) 31400)
          .setOrReplace("d", (float) 31400);
      table.update("fromFloat", mut);

      mut = MapRDBImpl.newMutation();
      mut.setOrReplace("i", (double) 3.142345678)
          .setOrReplace("l", (double) 3.142345678)
          .setOrReplace("f", (double) 3.142345678)
          .setOrReplace("d", (double) 3.142345678);
      table.update("fromDouble", mut);

      mut = MapRDBImpl.newMutation();
      // Only i and l are set; true casts to 1 and false to 0.
      mut.setOrReplace("i", true)
          .setOrReplace("l", false);
      table.update("fromBool", mut);

      mut = MapRDBImpl.newMutation();
      // The buffer holds the text "1000000", which the casts turn into the number 1000000.
      mut.setOrReplace("i", Bytes.toByteBuffer("1000000"))
          .setOrReplace("l", Bytes.toByteBuffer("1000000"))
          .setOrReplace("d", Bytes.toByteBuffer("1000000"))
          .setOrReplace("f", Bytes.toByteBuffer("1000000"));
      table.update("fromBinary", mut);

      mut = MapRDBImpl.newMutation();
      // Null inputs stay NULL in every cast column and are matched with typeOf below.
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
    MetaTable indexMetaTable = indexTable.getMetaTable();

    QueryCondition qc = MapRDBImpl.newCondition()
        .is("$0", QueryCondition.Op.EQUAL, 1357)
        .build();

    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);

    QueryCondition userCond = MapRDBImpl.newCondition()
        .is("$0", QueryCondition.Op.EQUAL, 1357)
        .build();

    // ANDing with the first scan range's condition keeps the find inside that range of the index.
    QueryCondition finalCond = MapRDBImpl.newCondition()
        .and()
        .condition(userCond)
        .condition(scanRanges.get(0).getCondition())
      .close()
      .build();

    Iterator<Document> dsItr = indexTable.find(finalCond).iterator();
    Document doc = dsItr.next();
    // Only "fromString" has $0 = 1357; every other row casts to a different value or to NULL.
    assertFalse(dsItr.hasNext());
    assertEquals("fromString", doc.getIdString());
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

    qc = MapRDBImpl.newCondition()
        .is("$1", QueryCondition.Op.EQUAL, (int) Integer.MAX_VALUE)
        .build();

    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromInt", doc.getIdString());
    assertEquals(2147483647L, doc.getLong("$1"));
    // A float cannot hold 2147483647 exactly; the nearest float is 2^31 = 2147483648.0.
    assertEquals(2147483648.0, doc.getFloat("$2"), 0);
    assertEquals(2147483647.0, doc.getDouble("$3"), 0);

    qc = MapRDBImpl.newCondition()
        .is("$1", QueryCondition.Op.EQUAL, (long) Long.MAX_VALUE)
        .build();

    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromLong", doc.getIdString());
    // Narrowing Long.MAX_VALUE to INT keeps the low 32 bits, all ones, which gives -1.
    assertEquals(-1, doc.getInt("$0"));
    // 9.223372036854776E18 is 2^63, the nearest float and double to Long.MAX_VALUE.
    assertEquals(9.223372036854776E18, doc.getFloat("$2"), 0);
    assertEquals(9.223372036854776E18, doc.getDouble("$3"), 0);

    // The scan range is chosen on $0 while the user condition checks $2; both equal 31400 for
    // "fromFloat".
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
    assertEquals(31400, doc.getInt("$0"));
    // getLong widens to double here so that assertEquals can compare with a delta of 0.
    assertEquals(31400.0, doc.getLong("$1"), 0);
    assertEquals(31400.0, doc.getDouble("$3"), 0);

    // INT truncates 3.142345678 to 3, so the range uses 3 while the user condition checks the
    // exact double in $3.
    qc = MapRDBImpl.newCondition()
        .is("$0", QueryCondition.Op.EQUAL, 3)
        .build();

    scanRanges = indexMetaTable.getScanRanges(qc);
    assertNotNull(scanRanges);

    userCond = MapRDBImpl.newCondition()
        .is("$3", QueryCondition.Op.EQUAL, (double) 3.142345678)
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
    // 3.142345666885376 is the nearest float to 3.142345678, widened back to double.
    assertEquals(3.142345666885376, doc.getFloat("$2"), 0);

    qc = MapRDBImpl.newCondition()
        .is("$0", QueryCondition.Op.EQUAL, 1)
        .build();

    // Only "fromBool" casts to $0 = 1; "fromNull" has a NULL there and other rows hold larger
    // values.
    dsItr = indexTable.find(qc).iterator();
    doc = dsItr.next();
    assertFalse(dsItr.hasNext());
    assertEquals("fromBool", doc.getIdString());
    assertEquals(0L, doc.getLong("$1"));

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
}
