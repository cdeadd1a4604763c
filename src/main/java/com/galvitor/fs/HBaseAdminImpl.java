/*
 * Reads and writes the access expressions of tables named through the HBase API, both on the whole
 * table and on its column families. Each call first turns the name into a path with tablePath,
 * then asks the file system opened in the constructor for the table's attributes or its family
 * list. close releases that file system, so no call works after it.
 */
package com.galvitor.fs;

import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.CFPermissions;
import com.galvitor.fs.tables.MapRAdmin;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.mapr.BaseTableMappingRules;

/**
 * Access expressions of file-system tables named through the HBase API: the table's own (by
 * permission name) and its column families'. The table-mapping rules turn a name into the table's
 * path; a name they leave to HBase is refused.
 */
public class HBaseAdminImpl implements Closeable {
  /**
   * Created with the object but usable only after the constructor's initialize call on the root
   * maprfs URI.
   */
  private final MapRFileSystem fs = new MapRFileSystem();
  private final BaseTableMappingRules tableMappingRule;

  public HBaseAdminImpl(Configuration conf, BaseTableMappingRules tableMappingRule)
      throws IOException {
    this.tableMappingRule = tableMappingRule;
    fs.initialize(URI.create("maprfs:///"), conf);
  }

  private Path tablePath(String tableName) throws IOException {
    // A null path is how the mapping rules leave a name to HBase; it becomes an IOException rather
    // than reaching the file system.
    Path p = tableMappingRule.getMaprTablePath(tableName);
    if (p == null) {
      throw new IOException("Table " + tableName + " is not a file-system table");
    }
    return p;
  }

  /** Permission name to access expression. */
  public Map<String, String> getTablePermissions(String tableName) throws IOException {
    // A LinkedHashMap keeps the order the ACEs came back in; if a permission name occurs twice,
    // the later expression wins.
    Map<String, String> perms = new LinkedHashMap<String, String>();
    for (Dbserver.TableAttr.TableAce ace : fs.getTableAttr(tablePath(tableName)).getAcesList()) {
      perms.put(ace.getPermission(), ace.getExpr());
    }
    return perms;
  }

  public void setTablePermissions(String tableName, Map<String, String> perms) throws IOException {
    // The attribute sent holds only the ACEs built from the map, one per entry, and no other table
    // attribute.
    Dbserver.TableAttr.Builder b = Dbserver.TableAttr.newBuilder();
    for (Map.Entry<String, String> e : perms.entrySet()) {
      b.addAces(Dbserver.TableAttr.TableAce.newBuilder().setPermission(e.getKey()).setExpr(e.getValue()));
    }
    fs.modifyTableAttr(tablePath(tableName), b.build());
  }

  public List<CFPermissions> getFamilyPermissions(String tableName) throws IOException {
    List<CFPermissions> all = new ArrayList<CFPermissions>();
    for (Dbserver.SchemaFamily sf : fs.listColumnFamily(tablePath(tableName))) {
      CFPermissions perms = new CFPermissions(sf.getName());
      for (Dbserver.SchemaFamily.FamilyAce ace : sf.getAcesList()) {
        // An ACE with an empty column belongs to the family as a whole; any other ACE is filed
        // under its column.
        if (ace.getColumn().isEmpty()) {
          perms.addCFPermission(ace.getPermission(), ace.getExpr());
        } else {
          perms.addColPermission(ace.getColumn(), ace.getPermission(), ace.getExpr());
        }
      }
      all.add(perms);
    }
    return all;
  }

  public void setFamilyPermissions(String tableName, String family, CFPermissions perms)
      throws IOException {
    new MapRAdmin(fs).setFamilyPermissions(tablePath(tableName), family, perms);
  }

  @Override
  public void close() throws IOException {
    fs.close();
  }
}
