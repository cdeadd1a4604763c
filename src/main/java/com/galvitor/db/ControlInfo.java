package com.galvitor.db;

/**
 * What a write did to one field of a document: created it, updated it, deleted it (a replace is
 * delete and create), or appended to an array.
 */
public class ControlInfo {
  private final boolean create;
  private final boolean update;
  private final boolean delete;
  private final boolean arrayAppend;

  public ControlInfo(boolean create, boolean update, boolean delete, boolean arrayAppend) {
    this.create = create;
    this.update = update;
    this.delete = delete;
    this.arrayAppend = arrayAppend;
  }

  public boolean isCreate() {
    return create;
  }

  public boolean isUpdate() {
    return update;
  }

  public boolean isDelete() {
    return delete;
  }

  public boolean isArrayAppend() {
    return arrayAppend;
  }

  @Override
  public String toString() {
    return "ControlInfo [create=" + create + ", update=" + update + ", delete=" + delete
        + ", arrayAppend=" + arrayAppend + "]";
  }
}
