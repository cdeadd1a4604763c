/*
 * Builds a source table through the HBase admin API with one family and a split at k5, and sets
 * table and family access expressions on it. It then copies all of that metadata to a new table.
 * The copy must have two regions and the same table and family permissions. A second copy onto the
 * existing destination must fail with an "already exists" message.
 */
package com.galvitor.fs;

import static org.junit.Assert.*;

import com.galvitor.fs.tables.CFPermissions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.mapr.TableMappingRulesFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CopyMetaHelper makes a table with the source's families, splits and access expressions. */
public class CopyMetaHelperTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void copiesMetadata() throws Exception {
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", dir.getRoot().getAbsolutePath());
    Configuration conf = new Configuration();
    HBaseAdmin admin = new HBaseAdmin(conf);
    HTableDescriptor d = new HTableDescriptor(Bytes.toBytes("/msrc"));
    d.addFamily(new HColumnDescriptor("f"));
    admin.createTable(d, new byte[][] {Bytes.toBytes("k5")});
    admin.close();
    HBaseAdminImpl impl = new HBaseAdminImpl(conf, TableMappingRulesFactory.create(conf));
    impl.setTablePermissions("/msrc", Collections.singletonMap("adminaccessperm", "u:alice"));
    CFPermissions cf = new CFPermissions("f");
    cf.addCFPermission("readdata", "g:staff");
    impl.setFamilyPermissions("/msrc", "f", cf);

    CopyMetaHelper.createTable("/msrc", "/mdst", CopyMetaHelper.METATYPE_ALL, null);

    // Two start keys: the empty first one and k5, taken from the source's split.
    assertEquals(2, new HTable(conf, "/mdst").getStartKeys().length);
    assertEquals("u:alice", impl.getTablePermissions("/mdst").get("adminaccessperm"));
    List<CFPermissions> perms = impl.getFamilyPermissions("/mdst");
    assertEquals(1, perms.size());
    assertEquals("g:staff", perms.get(0).getCFPermissions().get("readdata"));
    try {
      // This call copies only families, but the destination still exists, so it must throw.
      CopyMetaHelper.createTable("/msrc", "/mdst", CopyMetaHelper.METATYPE_CFS, null);
      fail("an existing destination must be refused");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("already exists"));
    }
    impl.close();
  }
}
