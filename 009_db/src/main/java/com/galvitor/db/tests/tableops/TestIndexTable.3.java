package com.galvitor.db.tests.tableops;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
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

  /**
   * These are shared by every test here, and no test assigns them, so they must be set before any
   * test runs.
   */
  private static Table table;
  private static Collection<IndexDesc> tableIndexList;

  @Test
  public void testUpdatesWithNoIndexImpact() throws Exception {
    // The millisecond suffix gives each run its own index name.
    String i1 = "TestIndexTable-testUpdatesWithNoIndexImpact-"+ Long.toString(System.currentTimeMillis());
    removeUnneededRow();
    IndexDesc i1Desc = createIndex(table, i1 , "a.b.c" , "a.c.d");
    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("b.c.d", "bcd")
      .setOrReplace("a.d.e","ace")
      .setOrReplace("y.x.y","yxy");
    int count =10;
    // Shifting 10 left by one gives 20, so the loop writes keys key10 through key19 and rows ends
    // at 10.
    int maxkey = count <<1;
    int rows =0;
    while (count < maxkey) {
      // The key is built before count is incremented, so the first key is key10.
      String key = "key"+Integer.toString(count++);  
      table.update(key,mut);
      rows++;
    }
    
    table.flush();

    // Without this wait, the index table may not yet reflect the updates just flushed, and the
    // count below would be wrong.
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    DocumentStream ds = indexTable.find();
    int rc =0;
    for (Document d : ds) {
      rc++;
      // The mutation sets none of a.b.c or a.c.d, so each index row is expected to hold exactly
      // one field.
      Assert.assertEquals(1, d.size());
    }
    // Every updated key gets an index row, even one that sets no indexed or included field.
    Assert.assertEquals(rows,rc);
  }

  @Test
  public void testConditionFilterString() throws Exception {

    Document doc = null;
    // This takes the first index in the shared list. Its data must hold exactly one row with
    // name.last "Harris" and name.first "Sam".
    IndexDesc indexTableDesc = tableIndexList.iterator().next();
    Table indexTable = MapRDBImpl.getIndexTable(indexTableDesc);

    QueryCondition qc = MapRDBImpl.newCondition().is("name.last", QueryCondition.Op.EQUAL, "Harris").build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    // next() throws NoSuchElementException when nothing matched. Together with the assertFalse
    // below, this checks for exactly one match.
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // No row's last name is "Eugene", so nothing matches.
    qc = MapRDBImpl.newCondition().is("name.last", QueryCondition.Op.EQUAL, "Eugene").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    ArrayList<String> blockList = new ArrayList<String>();
    blockList.add("Sam");
    blockList.add("Fisher");
    blockList.add("Harris");
    qc = MapRDBImpl.newCondition().in("name.last", blockList).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // remove(2) uses the int overload and drops the element at position 2, "Harris", not a string.
    // Only Sam and Fisher remain, so no row is expected.
    blockList.remove(2);
    qc = MapRDBImpl.newCondition().in("name.last", blockList).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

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

    // No row matches both "Liu" and "Eugene".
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

  @Test
  public void testConditionFilterNoBinaryComparator() throws Exception {

    Document doc = null;
    String i1 = "TestIndexTable-testConditionInteger-"+ Long.toString(System.currentTimeMillis());
    removeUnneededRow();
    // a.b.c is indexed in descending order ahead of p.q, and a.c.d is carried as an included
    // field.
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c:desc,p.q", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("p.q", 35)
      .setOrReplace("a.c.d", 100)
      .setOrReplace("e", 1000);
    // Row "key" has no a.b.c, yet the notExists query below still finds it in the index with p.q
    // and a.c.d.
    table.update("key", mut);

    table.flush();
    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);

    QueryCondition qc = MapRDBImpl.newCondition().exists("a.b.c").build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    // No row has a.b.c yet, so exists finds nothing.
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

    // update and set value for exists check
    mut.setOrReplace("a.b.c", "xyz")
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
    Assert.assertEquals("xyz", doc.getString("a.b.c"));
    Assert.assertEquals(12, doc.getInt("a.c.d"));
    Assert.assertEquals(20, doc.getInt("p.q"));
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition().typeOf("a.b.c", Value.Type.INT).build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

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

    // "xyz" has size 3, so an EQUAL 5 size check matches nothing, while the check for 3 below
    // matches key1.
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

    // ".*m.*" does not match "xyz", but ".*y.*" further down does.
    qc = MapRDBImpl.newCondition().matches("a.b.c", ".*m.*").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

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
    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    // check not exist
    qc = MapRDBImpl.newCondition().exists("a.b.c").build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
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


    // a.b.c is now the int 5 instead of a string, so the typeOf results flip compared with the
    // checks above.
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

  @Test
  public void testConditionFilterInteger() throws Exception {

    Document doc = null;
    // This uses the same name prefix as testConditionFilterNoBinaryComparator, so only the
    // millisecond suffix keeps the two index names apart.
    String i1 = "TestIndexTable-testConditionInteger-"+ Long.toString(System.currentTimeMillis());
    IndexDesc i1Desc = createIndex(table, i1, "a.b.c,p.q", "a.c.d");

    DocumentMutation mut = MapRDBImpl.newMutation();
    mut.setOrReplace("a.b.c", 5)
      .setOrReplace("p.q", 35)
      .setOrReplace("a.c.d", 100)
      .setOrReplace("e", 1000);
    table.update("key", mut);
    // Reusing the mutation replaces the values. "key" holds a.b.c=5, p.q=35, a.c.d=100, and key1
    // holds 11, 20, 12. Every expected count below rests on these numbers.
    mut.setOrReplace("a.b.c", 11)
      .setOrReplace("p.q", 20)
      .setOrReplace("a.c.d", 12)
      .setOrReplace("e", 18);
    table.update("key1", mut);

    table.flush();

    DBTests.waitForIndexFlush(table.getPath());

    Table indexTable = MapRDBImpl.getIndexTable(i1Desc);
    QueryCondition qc = MapRDBImpl.newCondition().is("a.b.c", QueryCondition.Op.EQUAL, 5).build();
    DocumentStream stream = indexTable.find(qc);
    Iterator<Document> itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.LESS, 10)
            .is("a.c.d", QueryCondition.Op.GREATER_OR_EQUAL, 50)
            .close()
            .build();
    // The projection keeps only a.b.c (plus the id), so reading a.c.d must throw
    // NoSuchElementException.
    stream = indexTable.find(qc, new String[] {"a.b.c"});
    itr = stream.iterator();
    doc = itr.next();
    Assert.assertEquals(5, doc.getInt("a.b.c"));
    Assert.assertEquals("key", doc.getIdString());
    try {
      doc.getInt("a.c.d");
      Assert.fail("Expect NoSuchElementException");
    } catch (NoSuchElementException e) {
    }
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // Only key1 has a.c.d below 15 (12 against 100).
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
      doc.getInt("p.q");
      Assert.fail("Expect NoSuchElementException");
    } catch (NoSuchElementException e) {
    }
    System.out.println(doc);
    Assert.assertFalse(itr.hasNext());

    // 1 <= a.b.c < 10 matches only "key" (5). The same range is repeated below in the other order,
    // with and without the projection.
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

    // Neither 5 nor 11 is below 3.
    qc = MapRDBImpl.newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.LESS, 3)
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 1)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    qc = MapRDBImpl.newCondition()
            .and()
            .is("a.b.c", QueryCondition.Op.LESS, 3)
            .is("p.q", QueryCondition.Op.GREATER_OR_EQUAL, 41)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // Only "key" has a.b.c < 10, and its p.q of 35 is above 20.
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

    // Both rows (5 and 11) satisfy >= 5, so next() is called twice.
    qc = MapRDBImpl.newCondition()
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 5)
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    doc = itr.next();
    System.out.println(doc);
    doc = itr.next();
    System.out.println(doc);

    // 11 falls in neither branch, so only "key" (5 <= 7) is returned.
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

    qc = MapRDBImpl.newCondition()
            .or()
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 12)
            .is("a.b.c", QueryCondition.Op.LESS_OR_EQUAL, 2)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

    // key1 has p.q exactly 20, which fails LESS 20 but passes LESS_OR_EQUAL 20 in the next query.
    qc = MapRDBImpl.newCondition()
            .or()
            .is("a.b.c", QueryCondition.Op.GREATER_OR_EQUAL, 12)
            .is("p.q", QueryCondition.Op.LESS, 20)
            .close()
            .build();
    stream = indexTable.find(qc);
    itr = stream.iterator();
    Assert.assertFalse(itr.hasNext());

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

    // Only "key" has a.c.d of at least 25 (100).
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
}
