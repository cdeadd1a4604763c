package com.galvitor.fs.tables;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The access expressions of one column family: per permission for the family as a whole, and per
 * column and permission for its columns.
 */
public class CFPermissions {
  private final String family;
  private final Map<String, String> cfPermissions = new LinkedHashMap<String, String>();
  private final Map<String, Map<String, String>> colPermissions = new LinkedHashMap<String, Map<String, String>>();

  public CFPermissions(String family) {
    this.family = family;
  }

  public String getFamily() {
    return family;
  }

  /** Sets the expression of the permission (e.g. "readdata") on the family. */
  public void addCFPermission(String permission, String ace) {
    cfPermissions.put(permission, ace);
  }

  /** Sets the expression of the permission on one column of the family. */
  public void addColPermission(String column, String permission, String ace) {
    Map<String, String> perms = colPermissions.get(column);
    if (perms == null) {
      perms = new LinkedHashMap<String, String>();
      colPermissions.put(column, perms);
    }
    perms.put(permission, ace);
  }

  /** Permission to expression, for the family. */
  public Map<String, String> getCFPermissions() {
    return cfPermissions;
  }

  /** Column to (permission to expression). */
  public Map<String, Map<String, String>> getColPermissions() {
    return colPermissions;
  }

  @Override
  public String toString() {
    return family + " " + cfPermissions + " " + colPermissions;
  }
}
