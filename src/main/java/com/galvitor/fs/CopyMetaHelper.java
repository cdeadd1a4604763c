/*
 * Builds a new table whose metadata is taken from an existing source table, with a bit mask
 * choosing which parts to copy: column families, descriptor attributes, region split points and
 * access control entries. The destination descriptor starts empty and receives the selected parts
 * before the table is created. Permissions are copied only after the create call, so they are
 * applied to a table that already exists. The admin clients and the source table are closed in the
 * finally block whether the copy succeeds or fails.
 */
package com.galvitor.fs;

import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.CFPermissions;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.mapr.BaseTableMappingRules;
import org.apache.hadoop.hbase.client.mapr.TableMappingRulesFactory;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;

public class CopyMetaHelper {

  /**
   * The flags are single bits and combine with OR. For example, METATYPE_CFS | METATYPE_SPLITS is
   * 9 and copies families and splits only, while METATYPE_ALL is 15.
   */
  public static final int METATYPE_CFS = 1;
  public static final int METATYPE_ATTRS = 2;
  public static final int METATYPE_ACES = 4;
  public static final int METATYPE_SPLITS = 8;
  public static final int METATYPE_ALL = METATYPE_CFS | METATYPE_ATTRS
      | METATYPE_ACES | METATYPE_SPLITS;

  /**
   * Copies table metadata from the source table to a new table. Metadata is
   * provided using the metaTypeMask.
   */
  public static void createTable(String src, String dst, int metaTypeMask,
      Dbserver.TableAttr attr) throws IOException {

    HBaseAdminImpl hadminImpl = null;
    HBaseAdmin hbaseAdmin = null;
    HTable htSrc = null;

    // fail if HBase is not present
    try {
      // Turns a missing HBase class on the classpath into an IOException rather than a later
      // class-loading error.
      Class.forName("org.apache.hadoop.hbase.HBaseConfiguration");
    } catch (ClassNotFoundException e) {
      throw new IOException("HBase not configured");
    }

    try {

      Configuration conf = HBaseConfiguration.create();
      hbaseAdmin = new HBaseAdmin(conf);
      HTableDescriptor htdDst = new HTableDescriptor();

      // Refuses to overwrite an existing destination table.
      if (hbaseAdmin.tableExists(dst.getBytes())) {
        throw new IOException("Table " + dst + " already exists");
      }

      htSrc = new HTable(conf, src);
      HTableDescriptor htdSrc = new HTableDescriptor(
          htSrc.getTableDescriptor());
      htdDst.setName(dst.getBytes());

      // Without this bit the destination is created with no column families at all.
      if ((metaTypeMask & METATYPE_CFS) > 0) {
        // copy the column families
        for (HColumnDescriptor hcdDst : htdSrc.getColumnFamilies()) {
          htdDst.addFamily(hcdDst);
        }
      }

      if ((metaTypeMask & METATYPE_ATTRS) > 0) {
        // copy the config key-value pairs
        copyConfigValues(htdSrc, htdDst);
        // update config with fast bulk-load info
        if (attr != null && attr.hasBulkLoad()) {
          // Overrides any BULKLOAD value copied above, but only when attr is non-null and carries
          // a bulk-load setting; otherwise the copied value stays.
          htdDst.setValue("BULKLOAD", (attr.getBulkLoad()) ? "true" : "false");
        }
      }

      if ((metaTypeMask & METATYPE_SPLITS) > 0) {
        // copy the key splits
        byte[][] regionEndKeys = (byte[][]) ArrayUtils.remove(
            htSrc.getEndKeys(), htSrc.getEndKeys().length - 1);

        hbaseAdmin.createTable(htdDst, regionEndKeys);
      } else {
        hbaseAdmin.createTable(htdDst);
      }

      if ((metaTypeMask & METATYPE_ACES) > 0) {
        // copy the ACEs
        conf.set("hbase.table.namespace.mappings", "");
        BaseTableMappingRules tableMappingRule = TableMappingRulesFactory
            .create(conf);
        hadminImpl = new HBaseAdminImpl(conf, tableMappingRule);
        // Table-level permissions are read from the source and written unchanged to the
        // destination.
        Map<String, String> tablePerms = hadminImpl.getTablePermissions(src);

        hadminImpl.setTablePermissions(dst, tablePerms);

        // copy the column family ACEs
        if ((metaTypeMask & METATYPE_CFS) > 0) {
          List<CFPermissions> cfPerms = hadminImpl.getFamilyPermissions(src);
          for (CFPermissions cfPerm : cfPerms) {
            hadminImpl.setFamilyPermissions(dst, cfPerm.getFamily(), cfPerm);
          }
        }
      }
    } finally {
      // Each resource is closed only if it was opened, so a failure part way through still
      // releases what was acquired.
      if (hadminImpl != null)
        hadminImpl.close();
      if (hbaseAdmin != null)
        hbaseAdmin.close();
      if (htSrc != null)
        htSrc.close();
    }
  }

  /**
   * Converts each attribute key and value from bytes to a String and sets it on dst, overwriting
   * any entry that has the same key.
   */
  private static void copyConfigValues(HTableDescriptor src,
      HTableDescriptor dst) {
    Map<ImmutableBytesWritable, ImmutableBytesWritable> srcMap = src
        .getValues();

    Iterator it = srcMap.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry pairs = (Map.Entry) it.next();
      String key = Bytes.toString(((ImmutableBytesWritable) pairs.getKey())
          .get());
      String value = Bytes.toString(((ImmutableBytesWritable) pairs.getValue())
          .get());
      dst.setValue(key, value);
    }
  }
}
