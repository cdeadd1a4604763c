// Stand-in for the vendor's HBase table-mapping rules factory: names with a '/' are table paths; hbase.table.namespace.mappings ("NAME:DIR" or "PREFIX*:DIR", comma separated) maps other names into directories.
package org.apache.hadoop.hbase.client.mapr;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class TableMappingRulesFactory {
  public static BaseTableMappingRules create(Configuration conf) {
    final Map<String, String> mappings = new LinkedHashMap<String, String>();
    for (String m : conf.getTrimmedStrings("hbase.table.namespace.mappings")) {
      int colon = m.indexOf(':');
      if (colon > 0) {
        mappings.put(m.substring(0, colon), m.substring(colon + 1));
      }
    }
    return new BaseTableMappingRules() {
      @Override
      public Path getMaprTablePath(String tableName) {
        if (tableName.contains("/")) {
          return new Path(tableName);
        }
        for (Map.Entry<String, String> e : mappings.entrySet()) {
          String key = e.getKey();
          if (key.endsWith("*") ? tableName.startsWith(key.substring(0, key.length() - 1))
              : tableName.equals(key)) {
            return new Path(e.getValue(), tableName);
          }
        }
        return null;
      }
    };
  }
}
