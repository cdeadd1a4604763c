package com.galvitor.fs;

/**
 * One access control expression of a file or directory: the access it governs and the boolean
 * expression over users, groups and the public ("u:name", "g:name", "p", joined by &, | and !).
 */
public class MapRFileAce {
  /** The accesses an ACE can govern; files use the first three, directories the rest. */
  public enum AccessType {
    READFILE, WRITEFILE, EXECUTEFILE, READDIR, ADDCHILD, DELETECHILD, LOOKUPDIR
  }

  private final AccessType accessType;
  private String booleanExpression = "";

  public MapRFileAce(AccessType accessType) {
    this.accessType = accessType;
  }

  public AccessType getAccessType() {
    return accessType;
  }

  public String getBooleanExpression() {
    return booleanExpression;
  }

  public void setBooleanExpression(String booleanExpression) {
    this.booleanExpression = booleanExpression;
  }

  @Override
  public String toString() {
    return accessType.name().toLowerCase() + ":" + booleanExpression;
  }
}
