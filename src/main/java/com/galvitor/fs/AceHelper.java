package com.galvitor.fs;

import com.galvitor.fs.proto.Dbserver;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Names of the table permissions a column family or a column carries, by access type: the name
 * CFPermissions files an access control expression under (addCFPermission, addColPermission).
 */
public class AceHelper {
  public static final Map<Dbserver.DBAccessType, String> cfPermissionMap;
  public static final Map<Dbserver.DBAccessType, String> colPermissionMap;

  static {
    Map<Dbserver.DBAccessType, String> cf = new EnumMap<>(Dbserver.DBAccessType.class);
    cf.put(Dbserver.DBAccessType.FamilyReadData, "readdata");
    cf.put(Dbserver.DBAccessType.FamilyTraverseData, "traversedata");
    cfPermissionMap = Collections.unmodifiableMap(cf);

    Map<Dbserver.DBAccessType, String> col = new EnumMap<>(Dbserver.DBAccessType.class);
    col.put(Dbserver.DBAccessType.ColumnReadData, "readdata");
    col.put(Dbserver.DBAccessType.ColumnTraverseData, "traversedata");
    colPermissionMap = Collections.unmodifiableMap(col);
  }
}
