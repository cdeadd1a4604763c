/*
 * Creates a primary table and its hidden index table under a temporary folder, describes the index
 * with IndexDescImpl and opens it with MapRDBIndexImpl. The first test checks how field paths map
 * to row-key positions, to sort orders and to id-qualified paths of included fields. The second
 * test places a first component that has no field path and checks that the named field after it
 * still gets position 1. Both tests set the native and local directory properties and bind the
 * maprfs scheme to MapRFileSystem before any table is created.
 */
package com.galvitor.db.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.impl.index.IndexDescImpl;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ojai.FieldPath;

/** An index table over the client's table stand-in, opened from its descriptor. */
public class MapRDBIndexImplTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void componentsAndIncludedFieldsResolve() throws Exception {
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", dir.getRoot().getAbsolutePath());
    Configuration conf = new Configuration();
    // Under Hadoop's fs.<scheme>.impl convention, this key makes maprfs paths resolve to
    // MapRFileSystem when AdminImpl opens tables.
    conf.set("fs.maprfs.impl", com.galvitor.fs.MapRFileSystem.class.getName());
    AdminImpl admin = new AdminImpl(conf);
    admin.createTable("/people").close();
    // the server keeps an index's rows in a hidden table beside the primary one
    admin.createTable("/.people.idx_age_state").close();

    IndexDescImpl desc = new IndexDescImpl.Builder()
        .setPrimaryTablePath(new Path("/people")).setIndexName("idx_age_state").setIndexFid("2049.40.131204")
        .addIndexedField(new IndexFieldDescImpl(FieldPath.parseFrom("age"), 1, Dbserver.SIndexInfo.SIndexOrder.ASC, false, false))
        .addIndexedField(new IndexFieldDescImpl(FieldPath.parseFrom("state"), 2, Dbserver.SIndexInfo.SIndexOrder.DESC, false, false))
        .addIncludedFields(new IndexFieldDescImpl(FieldPath.parseFrom("name"), 3, Dbserver.SIndexInfo.SIndexOrder.ASC, false, false))
        .build();
    MapRDBIndexImpl index = new MapRDBIndexImpl(conf, desc);

    // Positions count the indexed fields from 0 in the order they were added, so state is 1.
    assertEquals(1, index.getIndexRowkeyPos("state"));
    // $0 names position 0 directly. $$timestamp and the included field name have no position in
    // the row key, so each gives -1.
    assertEquals(0, index.getIndexRowkeyPos("$0"));
    assertEquals(-1, index.getIndexRowkeyPos("$$timestamp"));
    assertEquals(-1, index.getIndexRowkeyPos("name"));
    assertEquals(IndexFieldDesc.Order.Desc, index.getIndexComponentOrder("state"));
    assertEquals(IndexFieldDesc.Order.Asc, index.getIndexComponentOrder("$0"));
    // The included field name has id 3, so name becomes 3. A subpath keeps its suffix after the
    // id, whether a .first field or a [1] index.
    assertEquals("3", index.fieldPathToIdQual("name"));
    assertEquals("3.first", index.fieldPathToIdQual("name.first"));
    assertEquals("3[1]", index.getNonIndexedComponentPath("name[1]"));
    // "names" only shares a prefix with "name"
    assertNull(index.fieldPathToIdQual("names"));
    try {
      // age is an indexed field, so asking for its non-indexed path raises IOException.
      index.getNonIndexedComponentPath("age");
      fail("an indexed field is not a non-indexed one");
    } catch (IOException e) {
      // expected
    }
  }

  @Test
  public void fieldAfterUpdateTimeComponentHasItsPosition() throws Exception {
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", dir.getRoot().getAbsolutePath());
    Configuration conf = new Configuration();
    conf.set("fs.maprfs.impl", com.galvitor.fs.MapRFileSystem.class.getName());
    AdminImpl admin = new AdminImpl(conf);
    admin.createTable("/events").close();
    admin.createTable("/.events.idx_mtime_kind").close();
    IndexDescImpl desc = new IndexDescImpl.Builder()
        .setPrimaryTablePath(new Path("/events")).setIndexName("idx_mtime_kind").setIndexFid("2049.40.131205")
        .addIndexedField(new IndexFieldDescImpl(null, 0, Dbserver.SIndexInfo.SIndexOrder.ASC, false, true))
        .addIndexedField(new IndexFieldDescImpl(FieldPath.parseFrom("kind"), 1, Dbserver.SIndexInfo.SIndexOrder.ASC, false, false))
        .build();
    // The first component has a null path but still takes position 0, which leaves kind at
    // position 1.
    assertEquals(1, new MapRDBIndexImpl(conf, desc).getIndexRowkeyPos("kind"));
  }
}
