/*
 * Wraps one on-disk user-name row message with sets of column names to put and to delete, which
 * grow through addColumnsToPut and addColumnsToDelete. getPutPayload checks that no column is in
 * both sets. It then encodes the chosen put columns from the row's current values and forwards the
 * delete list. toString and dump give log text, and dump also shows the in-progress flag and the
 * pending columns.
 */
package com.galvitor.fs.cldbs3server.user;

import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.store.S3DBPayload;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.proto.CLDBS3ServerProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class UserNameRow {

  private CLDBS3ServerProto.CLDBS3UserNameRow row;

  private HashSet<String> columnsToPut;
  private HashSet<String> columnsToDelete;

  public UserNameRow(CLDBS3ServerProto.CLDBS3UserNameRow row) {
    this.row = row;
    this.columnsToPut    = new HashSet<>();
    this.columnsToDelete = new HashSet<>();
  }

  public UserNameRow(CLDBS3ServerProto.CLDBS3UserNameRow row,
                     Collection<String> columnsToPut,
                     Collection<String> columnsToDelete) {
    this.row = row;
    // Copies the given collections into fresh sets, so the caller's collections stay independent
    // of this row.
    this.columnsToPut    = new HashSet<>(columnsToPut);
    this.columnsToDelete = new HashSet<>(columnsToDelete);
  }

  public CLDBS3ServerProto.CLDBS3UserNameRow getOnDiskRow() { return row; }
  public String getUserName()             { return this.row.getUserName(); }
  public long   getUid()                  { return this.row.getUserId(); }
  public boolean isValid()                { return this.row.getIsValid(); }
  /**
   * True when the in-progress field is set at all; its stored value isn't read.
   */
  public boolean isTxnInProgress()        { return this.row.hasInProgress(); }

  /**
   * Adding a name that is already present leaves the set unchanged.
   */
  void addColumnsToPut(Collection<String> columns)    {
    this.columnsToPut.addAll(columns);
  }
  void addColumnsToDelete(Collection<String> columns) {
    this.columnsToDelete.addAll(columns);
  }

  S3DBPayload getPutPayload(S3Status status) {
    // Status 0 means success; 5 with a message means an overlap was found and null is returned.
    status.setStatus(0);
    // check for duplicates in columnsToPut and columnsToDelete
    Set<String> intersection = new HashSet<>(this.columnsToPut);
    intersection.retainAll(this.columnsToDelete);
    if (!intersection.isEmpty()) {
      status.setStatus(5);
      status.setMsg("Columns can't be in both put and delete: " + intersection.toString());
      return null;
    }

    List<String> deleteColumns = new ArrayList<>(this.columnsToDelete);
    Map<String,byte[]> valueMap = new HashMap<>();

    // Example: put {UN_COLUMN_UID, UN_COLUMN_IS_VALID} and delete {UN_COLUMN_IN_PROGRESS} yield a
    // map holding the uid as long bytes and isValid as boolean bytes, plus a one-entry delete
    // list.
    if (columnsToPut.contains(UserHelper.UN_COLUMN_UID)) {
      valueMap.put(UserHelper.UN_COLUMN_UID, S3ServerDbStore.getBytesFromLong(getUid()));
    }
    if (columnsToPut.contains(UserHelper.UN_COLUMN_IS_VALID)) {
      valueMap.put(UserHelper.UN_COLUMN_IS_VALID, S3ServerDbStore.getBytesFromBoolean(isValid()));
    }
    // Stores whether the in-progress field is present, written as a boolean.
    if (columnsToPut.contains(UserHelper.UN_COLUMN_IN_PROGRESS)) {
      valueMap.put(UserHelper.UN_COLUMN_IN_PROGRESS, S3ServerDbStore.getBytesFromBoolean(isTxnInProgress()));
    }

    return new S3DBPayload(valueMap, deleteColumns);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(" userName: ");
    sb.append(getUserName());
    sb.append(" userId: ");
    sb.append(getUid());
    sb.append(" isValid: ");
    sb.append(isValid());
    return sb.toString();
  }

  public String dump() {
    StringBuilder sb = new StringBuilder(toString());
    sb.append(" inProgress: ");
    sb.append(isTxnInProgress());
    sb.append(" putColumns: ");
    sb.append(new ArrayList<>(this.columnsToPut));
    sb.append(" delColumns: ");
    sb.append(new ArrayList<>(this.columnsToDelete));

    return sb.toString();
  }
}
