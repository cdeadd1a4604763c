package com.galvitor.db.tests.tableops;
import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;

@Category(ClusterTest.class)
public class TestIndexTable extends BaseTest {

  private static Table table;

  private void testQueryConditionOnString(String indexedField0, String indexedField1, boolean firstIndexedFieldIsDescending) throws Exception {
    // The millisecond suffix gives each call its own index name, so the descending and ascending
    // passes of one test each build a separate index.
    String i1 = "TestIndexTable-testQueryConditionOnString-" + Long.toString(System.currentTimeMillis());
    // Only the leading field's order varies between passes; the second field is always ascending,
    // and both passes expect the same rows.
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending), getIndexAddFieldSpecification(indexedField1, false));
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();

    int numberOfDocs = 10;
    // One mutation is reused: each setOrReplace on the same path replaces the previous value, so
    // each update carries the current i.
    DocumentMutation mut = MapRDBImpl.newMutation();

    for (int i = 0; i < numberOfDocs; ++i) {
      // The indexed value equals the row key ("id" + i), so the expected id lists are also the
      // expected values. With single digits, string order matches numeric order: "id0" < ... <
      // "id9".
      mut.setOrReplace(indexedField0, "id" + i).setOrReplace(indexedField1, 100).setOrReplace("e", 1000);
      table.update("id" + i, mut);
     }
    table.flush();
    // Queries read the index table, so both the table flush and the index flush must finish first,
    // or recent updates may be missing from results.
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    QueryCondition qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.EQUAL, "id5").build();
    runQueries(indexTable, qc, new String[]{"id5"}, fieldDescList);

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

    // "id99" sorts after "id9" as a string, since "id9" is a prefix of it, so no row is greater or
    // equal.
    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER_OR_EQUAL, "id99").build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    // ANDing a condition with itself must give the same single row as the condition alone.
    qc = MapRDBImpl.newCondition().and().is(indexedField0, QueryCondition.Op.EQUAL, "id5").is(indexedField0, QueryCondition.Op.EQUAL, "id5").close().build();
    runQueries(indexTable, qc, new String[]{"id5"}, fieldDescList);

    // Two different equalities on one field cannot both hold, so the result must be empty.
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

  private void testQueryConditionOnNoneBinaryComparator(String indexedField0, String indexedField1, boolean firstIndexedFieldIsDescending) throws Exception {
    String i1 = "TestIndexTable-testQueryConditionOnInt-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, getIndexAddFieldSpecification(indexedField0, firstIndexedFieldIsDescending), getIndexAddFieldSpecification(indexedField1, false));
    List<IndexFieldDesc> fieldDescList = i1Desc.getIndexedFields();
    int numberOfDocs = 5;
    DocumentMutation mut = MapRDBImpl.newMutation();
    for (int i = 0; i < numberOfDocs; ++i) {
      mut.setOrReplace(indexedField0, "xyz").setOrReplace(indexedField1, 100).setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }
    // A fresh mutation is needed here: the reused one still holds indexedField0 = "xyz", which
    // would give id5..id9 the leading field too.
    mut = MapRDBImpl.newMutation();
    for (int i = 5; i < 5+numberOfDocs; ++i) {
      // Rows id5..id9 get only the second field and "e", so they lack indexedField0 entirely.
      mut.setOrReplace(indexedField1, i).setOrReplace("e", 1000);
      table.update("id" + i, mut);
    }

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    QueryCondition qc = MapRDBImpl.newCondition().exists(indexedField0).build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    qc = MapRDBImpl.newCondition().notExists(indexedField0).build();
    // Only the rows written without the leading field match notExists.
    runQueries(indexTable, qc, new String[]{"id5", "id6", "id7", "id8", "id9"}, fieldDescList);

    qc = MapRDBImpl.newCondition().typeOf(indexedField0, Value.Type.STRING).build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    qc = MapRDBImpl.newCondition().notTypeOf(indexedField0, Value.Type.STRING).build();
    // Rows missing the field are expected to fail notTypeOf as well, so this returns nothing even
    // though id5..id9 have no STRING there.
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().typeOf(indexedField0, Value.Type.INT).build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().notTypeOf(indexedField0, Value.Type.INT).build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    // "xyz" has size 3, so EQUAL 3 and LESS 5 match id0..id4, and EQUAL 5 matches none.
    qc = MapRDBImpl.newCondition().sizeOf(indexedField0, QueryCondition.Op.EQUAL, 3L).build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    qc = MapRDBImpl.newCondition().sizeOf(indexedField0, QueryCondition.Op.EQUAL, 5L).build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().sizeOf(indexedField0, QueryCondition.Op.LESS, 5L).build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);

    // "xyz" contains no 'm', so matches finds nothing and notMatches finds every row that has the
    // field.
    qc = MapRDBImpl.newCondition().matches(indexedField0, ".*m.*").build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().notMatches(indexedField0, ".*m.*").build();
    runQueries(indexTable, qc, new String[]{"id0", "id1", "id2", "id3", "id4"}, fieldDescList);
  }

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

    // 99 exceeds the largest stored value, 9, so nothing is returned.
    qc = MapRDBImpl.newCondition().is(indexedField0, QueryCondition.Op.GREATER_OR_EQUAL, 99).build();
    runQueries(indexTable, qc, new String[]{}, fieldDescList);

    qc = MapRDBImpl.newCondition().and().is(indexedField0, QueryCondition.Op.EQUAL, 5).is(indexedField0, QueryCondition.Op.EQUAL, 5).close().build();
    runQueries(indexTable, qc, new String[]{"id5"}, fieldDescList);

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
    // This runs once, before both passes of the non-binary-comparator checks.
    removeUnneededRow();
    boolean firstIndexedFieldIsDescending = true;
    testQueryConditionOnNoneBinaryComparator("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
    firstIndexedFieldIsDescending = false;
    testQueryConditionOnNoneBinaryComparator("a.b.c", "a.c.d", firstIndexedFieldIsDescending);
  }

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
    // A single row, "key", is written with a.b.c = 5. The checks below expect exactly one hit for
    // conditions it meets and none otherwise.
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    // next() throws if the stream is empty, so together with the assertFalse below this checks for
    // exactly one result.
    Document doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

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

    // 7 is above the only stored value, 5, so GREATER_OR_EQUAL 7 returns nothing.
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

    qc = MapRDBImpl.newCondition().and().is("a.b.c", QueryCondition.Op.EQUAL, 5).is("a.b.c", QueryCondition.Op.EQUAL, 7).close().build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());
  }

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
    // The condition is only on a.c.d, the second field of the index, and not on its leading field
    // a.b.c.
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

    // Both parts hold for "key" (a.c.d = 100, a.b.c = 5), so exactly one row is expected. The next
    // query swaps a.b.c to 7 and must return none.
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

  @Test
  public void testConditionFilterNonIndexedDesc() throws Exception {
    String i1 = "TestIndexTable-testConditionNonindexedDesc-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c:DESC", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5).setOrReplace("a.c.d", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    // The reused mutation has all three paths replaced, so "key1" gets 11, 12 and 13. Only "key"
    // has a.c.d = 100.
    mut.setOrReplace("a.b.c", 11).setOrReplace("a.c.d", 12).setOrReplace("e", 13);
    table.update("key1", mut);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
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

  @Test
  public void testConditionFilterMap() throws Exception {
    String i1 = "TestIndexTable-testConditionMap-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    // The cast picks the Map overload of setOrReplace, storing a.c.d as a nested map with field z.
    // "key" gets z = 5 and "key1" gets z = 4.
    mut.setOrReplace("a.c.d", (Map)MapRDBImpl.newDocument().set("z",5)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    mut.setOrReplace("a.c.d", (Map)MapRDBImpl.newDocument().set("z", 4)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key1", mut);
    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // This reaches inside the indexed map value. Only "key" has z = 5, and no row has z = 7.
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

  @Test
  public void testConditionFilterList() throws Exception {
    String i1 = "TestIndexTable-testConditionList-" + Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    // a.c.d holds a list: [5, 9] for "key" and [6, 4] for "key1".
    mut.setOrReplace("a.c.d", Arrays.asList(5,9)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key", mut);
    mut.setOrReplace("a.c.d", Arrays.asList(6,4)).setOrReplace("a.b.c", 100).setOrReplace("e", 1000);
    table.update("key1", mut);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    // Index 0 selects the first element. Only "key" starts with 5, and no list starts with 7.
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


}
