package com.galvitor.db.tests.tableops;

import com.galvitor.db.MetaTable;
import com.galvitor.db.Table;
import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;
import org.ojai.types.OTime;

@Category(ClusterTest.class)
public class TestIndexTable extends BaseTest {

  private static Table table;

  @Test
  public void testCastToBool() throws Exception {
    String i1 = "TestIndexTable-testCastToBool-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(b@BOOLEAN)'", null);

    // One mutation is reused for every row, so each setOrReplace on "b" replaces the previous
    // value and each row gets only the value set just before its update.
    DocumentMutation mut = MapRDBImpl.newMutation();

    mut.setOrReplace("b", (short)25);
    table.update("fromShort", mut);

    mut.setOrReplace("b", 0);
    table.update("fromInt", mut);

    mut.setOrReplace("b", 1L);
    table.update("fromLong", mut);

    mut.setOrReplace("b", 0.0f);
    table.update("fromFloat", mut);

    mut.setOrReplace("b", 9.0d);
    table.update("fromDouble", mut);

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

    // A null field stays null in the index rather than casting to false, which the typeOf NULL
    // query at the end relies on.
    mut.setNull("b");
    table.update("fromNull", mut);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    MetaTable indexMetaTable = indexTable.getMetaTable();
    // The nine true inputs are 25, 1L, 9.0d, "true", "YeS", "On", "Y", "t" and "1", so nonzero
    // numbers and the listed words in any letter case cast to true.
    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, true).build();
    List<ScanRange> scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, true).build();
    int docs = 0;
    // The count is not reset per range, so the expected order and the total of 9 span all ranges
    // seen so far.
    for (ScanRange range : scanRanges) {
      System.out.println(range.getCondition());
      // ANDing the range condition with qc limits each find to that one scan range of the index.
      QueryCondition finalCond = MapRDBImpl.newCondition().and().condition(qc).condition(range.getCondition()).close().build();
      DocumentStream ds = indexTable.find(finalCond);
      Iterator<Document> dsItr = ds.iterator();
      while (dsItr.hasNext()) {
        Document doc = dsItr.next();
        ++docs;
        // Rows sharing one index key come back ordered by row id, so the true rows arrive
        // alphabetically ("fromDouble" before "fromLong" and so on).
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

    // The eight false inputs are 0, 0.0f, "faLse", "no", "OFf", "n", "F" and "0".
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, false).build();
    scanRanges = indexMetaTable.getScanRanges(qc);
    Assert.assertNotNull(scanRanges);

    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, false).build();
    for (ScanRange range : scanRanges) {
      QueryCondition finalCond = MapRDBImpl.newCondition().and().condition(qc).condition(range.getCondition()).close().build();
      DocumentStream ds = indexTable.find(finalCond);
      Iterator<Document> dsItr = ds.iterator();
      // Unlike the true loop, the count restarts for every range here.
      docs = 0;
      while (dsItr.hasNext()) {
        Document doc = dsItr.next();
        ++docs;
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

    // Exactly one row, "fromNull", must have a NULL "$0"; a second next() would mean null was
    // indexed twice.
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
    table.insertOrReplace("k1", doc);
    // The same document is reused and "b" becomes a plain string, so k2 casts cleanly while k1,
    // with an array in "b", must be left out of the index.
    doc.set("a", "astring").set("b", "bstring");
    table.insertOrReplace("k2", doc);
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    Iterator<Document> dsItr = indexTable.find().iterator();
    int docs = 0;
    Document Doc;
    while (dsItr.hasNext()) {
      Doc = dsItr.next();
      // Only k1 and k2 are counted, because the table is shared with the other tests and its index
      // may hold their rows too.
      if (Doc.getId().equals("k1") ||  Doc.getId().equals("k2")) {
        ++docs;
      }
    }
    // A count of 1 means k2 was indexed and k1, whose cast failed, was not.
    Assert.assertEquals(1, docs);
  }

  @Test
  public void testCompositeCastFailure2() throws Exception {
    String i1 = "TestIndexTable-testCompositeCastFailure-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a@STRING),$CAST(b@STRING)'", null);
    //cast of an array should fail. Make sure that such docs are not in the index.
    Document doc = MapRDBImpl.newDocument().set("a[0]", 1).set("a[1]", 2).set("b", "bstring");
    table.insertOrReplace("k1", doc);
    // Here "a" is replaced by a string, so only k1's array in "a" fails the cast.
    doc.set("a", "astring").set("b", "bstring");
    table.insertOrReplace("k2", doc);
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());
    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    Iterator<Document> dsItr = indexTable.find().iterator();
    int docs = 0;
    Document Doc;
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
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(y@STRING)'", null);
    IndexDesc i2Desc = createIndex(table, i2, "'$CAST(z@BOOLEAN)'", null);

    DocumentMutation mut = MapRDBImpl.newMutation();
    // The casts go both ways: boolean "y" is indexed as the strings "false"/"true", and string "z"
    // is indexed as booleans.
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
    while (dsItr.hasNext()) {
      Doc = dsItr.next();
      if (Doc.getId().equals("truekey") ||  Doc.getId().equals("falsekey")) {
        ++docs;
      }
    }
    Assert.assertEquals(2, docs);

    // On the string index the match must be the string "false", not the boolean false.
    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, "false").build();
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

    // On the boolean index the match must be the boolean false, not the string.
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
    // Casting the strings "5" and "11" to INT makes the index compare them as numbers, so 11 sorts
    // after 5 even though the string "11" sorts before "5".
    IndexDesc i1Desc = createIndex(table, i1, "'$CAST(a.b.c@INT)'", "'a.c.d'");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", "5").setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    mut.setOrReplace("a.b.c", "11").setOrReplace("a.c.d", 12).setOrReplace("e", 13);
    table.update("key1", mut);
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Only "key" (cast value 5) matches, so one row is expected.
    QueryCondition qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc, new String[] {"$0"});
    Iterator<Document> itr = stream.iterator();
    Document doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // The range 1 <= $0 < 10 holds only 5; the next two blocks repeat it with the clauses
    // reordered to show clause order does not change the result.
    qc = MapRDBImpl.newCondition().and()
                              .is("$0", QueryCondition.Op.LESS, 10)
                              .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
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

    qc = MapRDBImpl.newCondition().and()
                              .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
                              .is("$0", QueryCondition.Op.LESS, 10)
                              .close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // Neither 5 nor 11 lies in 1 <= $0 < 3, so the result is empty.
    qc = MapRDBImpl.newCondition().and()
                              .is("$0", QueryCondition.Op.LESS, 3)
                              .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 1)
                              .close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // Both 5 and 11 are >= 5, so two rows are read.
    qc = MapRDBImpl.newCondition().is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 5).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    doc = itr.next();
    System.out.println(doc);

    // Only 5 satisfies either side (5 <= 7; 11 is neither >= 12 nor <= 7).
    qc = MapRDBImpl.newCondition().or()
                              .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 12)
                              .is("$0", QueryCondition.Op.LESS_OR_EQUAL, 7)
                              .close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);

    // No value is >= 12 or <= 2, so the OR returns nothing.
    qc = MapRDBImpl.newCondition().or()
                              .is("$0", QueryCondition.Op.GREATER_OR_EQUAL, 12)
                              .is("$0", QueryCondition.Op.LESS_OR_EQUAL, 2)
                              .close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());
  }

  private void runQueryAndCheckResults(Table indexTable, QueryCondition qc, String[] expectedIds) throws Exception {
    runQueryAndCheckResults(indexTable, qc, expectedIds, null);
  }

  /**
   * With fieldDescList set, qc must be a ConditionImpl, and partition keys are written into qc
   * itself.
   */
  private void runQueryAndCheckResults(Table indexTable,
                                       QueryCondition qc,
                                       String[] expectedIds,
                                       List<IndexFieldDesc> fieldDescList) throws Exception {
    if (fieldDescList != null) {
      ConditionImpl cond = (ConditionImpl) qc;
      cond.setPartitionKeys(fieldDescList);
    }
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    // The stream must be empty exactly when no ids are expected.
    Assert.assertTrue((expectedIds.length == 0 && !itr.hasNext()) || (expectedIds.length != 0 && itr.hasNext()));
    if (expectedIds.length == 0) {
      return;
    }

    HashMap<String, Integer> ei = new HashMap<String, Integer>();
    for (int i = 0; i < expectedIds.length; i++) {
      ei.put(expectedIds[i], 0);
    }
    // Reads exactly expectedIds.length rows and checks only that each id is expected; order is not
    // checked, and any extra row fails the hasNext check after the loop.
    for (int i = 0; i < expectedIds.length; i++) {
      Document doc = itr.next();
      System.out.println("0. id = " + doc.getIdString());
      Assert.assertTrue(ei.containsKey(doc.getIdString()));
    }
    Assert.assertFalse(itr.hasNext());
  }

  private void runQueries(Table indexTable,
                          QueryCondition qc,
                          String[] expectedIds,
                          List<IndexFieldDesc> fieldDescList) throws Exception {
    // The plain query must run first, because the second call writes partition keys into the same
    // qc.
    runQueryAndCheckResults(indexTable, qc, expectedIds);
    runQueryAndCheckResults(indexTable, qc, expectedIds, fieldDescList);
  }

  // a ":-1" suffix marks the field as indexed in descending order
  private String getIndexAddFieldSpecification(String indexedField, boolean descending) {
    return indexedField + (descending ? ":-1" : "");
  }

  /**
   * Builds a two-field index, with the leading field ascending or descending, and checks that time
   * equality and range queries return the same rows with or without partition keys.
   */
  private void testQueryConditionOnTime(String indexedField0,
                                        String indexedField1,
                                        boolean firstIndexedFieldIsDescending) throws Exception {
    String i1 = "TestIndexTable-testQueryConditionOnTime-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc =
        createIndex(table,
                    i1,
                    getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending),
                    getIndexAddFieldSpecification(indexedField1, false));

    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 10;
    DocumentMutation mut = MapRDBImpl.newMutation();
    for (int i = 0; i < numberOfDocs; i++) {
      // Row idN gets time 20:12:0N, so id0..id9 hold 20:12:00 to 20:12:09; this string form only
      // works while numberOfDocs is at most 10.
      mut.setOrReplace(indexedField0, OTime.parse("20:12:0" + i))
          .setOrReplace(indexedField1, 100)
          .setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.EQUAL, OTime.parse("20:12:05")).build(),
        new String[]{"id5"},
        fieldDescList);

    // 20:12:55 is later than every stored time, so equality and >= both return nothing.
    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.EQUAL, OTime.parse("20:12:55")).build(),
        new String[]{},
        fieldDescList);

    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.LESS_OR_EQUAL, OTime.parse("20:12:05")).build(),
        new String[]{"id0", "id1", "id2", "id3", "id4", "id5"},
        fieldDescList);

    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.LESS, OTime.parse("20:12:05")).build(),
        new String[]{"id0", "id1", "id2", "id3", "id4"},
        fieldDescList);

    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER_OR_EQUAL, OTime.parse("20:12:05")).build(),
        new String[]{"id5", "id6", "id7", "id8", "id9"},
        fieldDescList);

    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER, OTime.parse("20:12:05")).build(),
        new String[]{"id6", "id7", "id8", "id9"},
        fieldDescList);

    runQueries(indexTable,
        MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER_OR_EQUAL, OTime.parse("20:12:55")).build(),
        new String[]{},
        fieldDescList);


    // A repeated identical equality must still return one row, not a duplicate.
    runQueries(indexTable,
        MapRDBImpl.newCondition().
            and()
              .is(indexedField0, QueryCondition.Op.EQUAL, OTime.parse("20:12:05"))
              .is(indexedField0, QueryCondition.Op.EQUAL, OTime.parse("20:12:05"))
            .close().build(),
        new String[]{"id5" },
        fieldDescList);

    // Two different equalities on one field cannot both hold, so the result is empty; this check
    // runs only without partition keys.
    runQueryAndCheckResults(indexTable,
        MapRDBImpl.newCondition().
            and()
              .is(indexedField0, QueryCondition.Op.EQUAL, OTime.parse("20:12:05"))
              .is(indexedField0, QueryCondition.Op.EQUAL, OTime.parse("20:12:07"))
            .close().build(),
        new String[]{});
  }

  @Test
  public void testConditionOnTime() throws Exception {
    boolean firstIndexedFieldIsDescending = true;
    // Both orders of the leading indexed field are run, so range queries are checked against
    // ascending and descending index keys.
    testQueryConditionOnTime("a.b.c", "a.c.d", firstIndexedFieldIsDescending); // leading indexed field descending
    firstIndexedFieldIsDescending = false;
    testQueryConditionOnTime("a.b.c", "a.c.d", firstIndexedFieldIsDescending); // leading indexed field ascending
  }


}
