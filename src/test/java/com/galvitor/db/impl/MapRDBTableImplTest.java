/*
 * Exercises document tables end to end through one AdminImpl built in the class setup. Every test
 * creates its tables under a JUnit temporary folder and turns write buffering off before writing
 * rows. The tests then check point reads, projections, condition scans, mutations, conditional
 * deletes and dropping a table. Two helpers consume scan results: one only counts the documents
 * and the other lists their ids in scan order. One test calls the static index key builder
 * directly to fix the sort order of value kinds.
 */
package com.galvitor.db.impl;

import static org.junit.Assert.*;

import com.galvitor.db.Table;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.DocumentExistsException;

/** Document tables over the client's table stand-in (rows kept under a local directory). */
public class MapRDBTableImplTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();
  private static AdminImpl admin;

  @BeforeClass
  public static void open() throws Exception {
    // The native directory comes from the build's native.dir property, else target/native. Data
    // goes under the temporary folder, which JUnit creates empty for this class and removes
    // afterwards.
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", dir.getRoot().getAbsolutePath());
    Configuration conf = new Configuration();
    // Maps the maprfs scheme to the file system class, so the admin reaches it through Hadoop's
    // configuration.
    conf.set("fs.maprfs.impl", com.galvitor.fs.MapRFileSystem.class.getName());
    admin = new AdminImpl(conf);
  }

  private static int count(Iterable<Document> docs) {
    int n = 0;
    // Counts by advancing the iterator in the loop's update step; the documents themselves are
    // never read.
    for (Iterator<Document> it = docs.iterator(); it.hasNext(); it.next()) {
      n++;
    }
    return n;
  }

  @Test
  public void writeReadScanUpdateDelete() throws Exception {
    Table t = admin.createTable("/crud");
    // With write buffering off, the reads right after the inserts need no flush in between.
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    for (int i = 0; i < 10; i++) {
      // Writes ten rows, k0 to k9, each with n = i and a nested map m holding s = "v" + i.
      t.insertOrReplace("k" + i, MapRDBImpl.newDocument().set("n", i).set("m.s", "v" + i));
    }
    assertEquals("v3", t.findById("k3").getString("m.s"));
    // Projecting only n leaves m.s out of the returned document, so its value reads as null.
    assertNull(t.findById("k3", "n").getValue("m.s"));

    QueryCondition c = MapRDBImpl.newCondition().is("n", QueryCondition.Op.GREATER_OR_EQUAL, 7).build();
    // Before the update below, only k7, k8 and k9 have n of 7 or more, hence 3 matches.
    assertEquals(3, count(t.find(c)));

    // One mutation does two things: the increment turns the stored 3 into 13, and the set adds m.t
    // beside the existing m.s.
    t.update("k3", MapRDBImpl.newMutation().increment("n", 10).set("m.t", true));
    Document d = t.findById("k3");
    assertEquals(13, d.getInt("n"));
    assertTrue(d.getBoolean("m.t"));

    try {
      // insert, unlike insertOrReplace, must refuse an id that already holds a document.
      t.insert("k1", MapRDBImpl.newDocument().set("n", 0));
      fail("insert over an existing document");
    } catch (DocumentExistsException e) {
      // expected
    }
    // k2 holds n = 2, so the condition n == 5 fails, false comes back and the row stays until the
    // plain delete.
    assertFalse(t.checkAndDelete("k2", MapRDBImpl.newCondition().is("n", QueryCondition.Op.EQUAL, 5).build()));
    t.delete("k2");
    assertNull(t.findById("k2"));
    // Ten rows minus the deleted k2 leaves 9.
    assertEquals(9, count(t.find()));
    t.close();
    // The second delete of the same path returns false instead of throwing.
    assertTrue(admin.deleteTable("/crud"));
    assertFalse(admin.deleteTable("/crud"));
  }

  private static String ids(Table t, QueryCondition c) {
    StringBuilder sb = new StringBuilder();
    for (Document d : t.find(c)) {
      // Ids are joined with single spaces in scan order, so each assertion on the string also
      // checks the order.
      sb.append(sb.length() == 0 ? "" : " ").append(d.getIdString());
    }
    return sb.toString();
  }

  /** Three rows: r1 and r3 hold class1 and a route of 11 miles or more; geo of r1 is {lat:1, lon:2}. */
  private static Table conditionRows(String path) throws Exception {
    Table t = admin.createTable(path);
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    // routes is a list of one-key maps; r1's routes are 5 and 12 miles.
    t.insertOrReplace("r1", MapRDBImpl.newDocument().set("geo.lat", 1).set("geo.lon", 2)
        .set("tags", java.util.Arrays.<Object>asList("class1", "class2"))
        .set("routes", java.util.Arrays.<Object>asList(Collections.singletonMap("mi", 5), Collections.singletonMap("mi", 12))));
    t.insertOrReplace("r2", MapRDBImpl.newDocument().set("geo.lat", 1).set("geo.lon", 3)
        .set("tags", java.util.Arrays.<Object>asList("class2"))
        .set("routes", java.util.Arrays.<Object>asList(Collections.singletonMap("mi", 3))));
    // r3 sets no geo.lon, so its geo map is just {lat:1}.
    t.insertOrReplace("r3", MapRDBImpl.newDocument().set("geo.lat", 1)
        .set("tags", java.util.Arrays.<Object>asList("class1"))
        .set("routes", java.util.Arrays.<Object>asList(Collections.singletonMap("mi", 11))));
    return t;
  }

  @Test
  public void mapAndArrayOperandsCompareTheWholeValue() throws Exception {
    Table t = conditionRows("/wholevalues");
    java.util.Map<String, Object> geo = new java.util.HashMap<String, Object>();
    geo.put("lat", 1);
    geo.put("lon", 2);
    // equals with a map operand compares the whole geo value, so only r1's {lat:1, lon:2} matches.
    assertEquals("r1", ids(t, MapRDBImpl.newCondition().equals("geo", geo).build()));
    // r2 ({lat:1, lon:3}) and r3 ({lat:1}) both differ from the operand as a whole map, so both
    // match notEquals.
    assertEquals("r2 r3", ids(t, MapRDBImpl.newCondition().notEquals("geo", geo).build()));
    // An array operand matches only a tags list equal to ["class2"], so r1's ["class1","class2"]
    // is left out.
    assertEquals("r2", ids(t, new com.galvitor.db.util.ConditionParser().parseCondition("{\"$eq\":{\"tags\":[\"class2\"]}}")));
    t.close();
  }

  @Test
  public void emptyIndexPathSegmentMatchesAnyElement() throws Exception {
    Table t = conditionRows("/anyelement");
    // The empty [] segment tests each list element, so a row matches if any of its tags equals
    // class1.
    assertEquals("r1 r3", ids(t, MapRDBImpl.newCondition().is("tags[]", QueryCondition.Op.EQUAL, "class1").build()));
    // r1 matches through its 12-mile route and r3 through its 11-mile route; r2's only route is 3
    // miles.
    assertEquals("r1 r3", ids(t, MapRDBImpl.newCondition().is("routes[].mi", QueryCondition.Op.GREATER_OR_EQUAL, 11).build()));
    t.close();
  }

  @Test
  public void indexKeysSortNullAndMissingLastAndSkipMaps() {
    // A single key component with asc false, so the asserted order (binary, number, null, missing)
    // is the order under that setting.
    boolean[] asc = {false};
    List<FieldPath> a = Collections.singletonList(FieldPath.parseFrom("a"));
    byte[] pk = {1};
    byte[][] keys = {
        MapRDBTableImpl.indexKey(asc, a, pk, MapRDBImpl.newDocument().set("a", new byte[] {9})),
        MapRDBTableImpl.indexKey(asc, a, pk, MapRDBImpl.newDocument().set("a", 5)),
        MapRDBTableImpl.indexKey(asc, a, pk, MapRDBImpl.newDocument().setNull("a")),
        MapRDBTableImpl.indexKey(asc, a, pk, MapRDBImpl.newDocument()) };
    for (int i = 1; i < keys.length; i++) {
      assertTrue(Bytes.compareTo(keys[i - 1], keys[i]) < 0);
    }
    // A map stored under a yields no key at all, so indexKey returns null for such a row.
    assertNull(MapRDBTableImpl.indexKey(asc, a, pk, MapRDBImpl.newDocument().set("a.b", 1)));
  }

  @Test
  public void binaryAndLongIdsScanInByteOrder() throws Exception {
    Table t = admin.createTable("/binids");
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    // A 400-byte id made of 0x80 bytes checks that a long id is stored whole and can be read back.
    byte[] longId = new byte[400];
    java.util.Arrays.fill(longId, (byte) 0x80);
    // As unsigned bytes, {1,0x7f} sorts before {1,0xff}, which sorts before the 0x80 id, so
    // insertion order differs from key order.
    byte[][] ids = { {1, (byte) 0xff}, {1, 0x7f}, longId };
    for (int i = 0; i < ids.length; i++) {
      t.insertOrReplace(java.nio.ByteBuffer.wrap(ids[i]), MapRDBImpl.newDocument().set("v", i));
    }
    assertEquals(2, t.findById(java.nio.ByteBuffer.wrap(longId)).getInt("v"));
    // Ids strictly greater than {1,0x7f} are {1,0xff} (v 0) and then the long id (v 2), returned
    // in byte order.
    QueryCondition c = MapRDBImpl.newCondition().is("_id", QueryCondition.Op.GREATER,
        java.nio.ByteBuffer.wrap(ids[1])).build();
    Iterator<Document> it = t.find(c).iterator();
    assertEquals(0, it.next().getInt("v"));
    assertEquals(2, it.next().getInt("v"));
    assertFalse(it.hasNext());
    t.close();
  }
}
