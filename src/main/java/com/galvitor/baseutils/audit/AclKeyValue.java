package com.galvitor.baseutils.audit;

/**
 * An ACL change for one principal: the property is "uid:<id>" or "gid:<id>", the values are the
 * permission lists before and after.
 */
public class AclKeyValue extends KeyValue {
  private final int id;
  private final boolean isUid;

  public AclKeyValue(int id, String oldPerms, String newPerms, boolean isUid) {
    super((isUid ? "uid:" : "gid:") + id, oldPerms, newPerms);
    this.id = id;
    this.isUid = isUid;
  }

  public int getId() { return id; }
  public boolean isUid() { return isUid; }
}
