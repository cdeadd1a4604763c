// Stand-in for the vendor's HBase table-mapping rules: which table names are path-named tables of the file system, and their paths.
package org.apache.hadoop.hbase.client.mapr;

import org.apache.hadoop.fs.Path;

public abstract class BaseTableMappingRules {
  /** The path of the file-system table the name stands for, or null for an HBase table. */
  public abstract Path getMaprTablePath(String tableName);

  public boolean isMapRTable(String tableName) {
    return getMaprTablePath(tableName) != null;
  }
}
