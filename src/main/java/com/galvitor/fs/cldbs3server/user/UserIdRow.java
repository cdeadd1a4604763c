/*
 * Wraps one on-disk user-id row message with two sets of column names and turns them into a
 * database payload. Accessors read fields straight from the row and its nested user record.
 * getPutPayload rejects any column named for both put and delete. It then serializes the
 * recognized put columns from the current row and passes the delete columns through. toString and
 * dump render the row as log text, and dump adds the transaction flags and pending column sets.
 */
package com.galvitor.fs.cldbs3server.user;

import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.store.S3DBPayload;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.iam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class UserIdRow {

  private CLDBS3ServerProto.CLDBS3UserIdRow row;

  /**
   * Column names to write and to remove; because they are sets, each name appears at most once.
   */
  private HashSet<String> columnsToPut;
  private HashSet<String> columnsToDelete;

  public UserIdRow(CLDBS3ServerProto.CLDBS3UserIdRow row) {
    this.row = row;
    columnsToPut    = new HashSet<>();
    columnsToDelete = new HashSet<>();
  }

  public UserIdRow(CLDBS3ServerProto.CLDBS3UserIdRow row,
                   Collection<String> columnsToPut,
                   Collection<String> columnsToDelete) {
    this.row = row;
    // Both sets are copies of the given collections, so later changes by the caller don't reach
    // this row.
    this.columnsToPut    = new HashSet<>(columnsToPut);
    this.columnsToDelete = new HashSet<>(columnsToDelete);
  }

  public CLDBS3ServerProto.CLDBS3UserIdRow getOnDiskRow() { return this.row; }
  public long getUid()                  { return this.row.getUserId(); }
  public iam.IAMUserRecord getUserRecord()  { return this.row.getUInfo();  }
  public String getUserName()           { return this.row.getUInfo().getName(); }
  public boolean isActive()             { return this.row.getUInfo().getIsActive(); }
  public List<Long> getGroups()         { return this.row.getUInfo().getGidsList(); }
  public List<String> getAccessKeys()   { return this.row.getUInfo().getAccessKeysList(); }
  public List<Integer> getPolicies()    { return this.row.getUInfo().getPolicyIdsList(); }
  public boolean isTxnInProgress()      { return this.row.hasTxnInProgress(); }
  public CLDBS3ServerProto.UserTxnInProgress getInProgressTxn() { return this.row.getTxnInProgress(); }
  /**
   * False when the flag is absent, not only when it is stored as false.
   */
  public boolean isDeleteInProgress()   { return this.row.hasDeleteInProgress() && this.row.getDeleteInProgress(); }


  S3DBPayload getPutPayload(S3Status status) {
    // Status starts at 0 and becomes 5 only when put and delete overlap.
    status.setStatus(0);
    // check for duplicates in columnsToPut and columnsToDelete
    Set<String> intersection = new HashSet<>(this.columnsToPut);
    intersection.retainAll(this.columnsToDelete);
    // Example: put {a, b} and delete {b} leave {b}, so status is 5, the message names [b], and
    // null comes back instead of a payload.
    if (!intersection.isEmpty()) {
      status.setStatus(5);
      status.setMsg("Columns can't be in both put and delete: " + intersection.toString());
      return null;
    }

    List<String> deleteColumns = new ArrayList<>(this.columnsToDelete);
    Map<String,byte[]> valueMap = new HashMap<>();

    // Only these three column names produce values; any other name in columnsToPut adds nothing to
    // the map, while every delete column is passed through.
    if (columnsToPut.contains(UserHelper.UID_COLUMN_UINFO)) {
      valueMap.put(UserHelper.UID_COLUMN_UINFO, this.row.getUInfo().toByteArray());
    }
    if (columnsToPut.contains(UserHelper.UID_COLUMN_TXN_IN_PROGRESS)) {
      valueMap.put(UserHelper.UID_COLUMN_TXN_IN_PROGRESS,
                    getInProgressTxn().toByteArray());
    }
    if (columnsToPut.contains(UserHelper.UID_COLUMN_DELETE_IN_PROGRESS)) {
      // Writes the effective flag from isDeleteInProgress, so an absent flag is stored as false.
      valueMap.put(UserHelper.UID_COLUMN_DELETE_IN_PROGRESS,
                    S3ServerDbStore.getBytesFromBoolean(isDeleteInProgress()));
    }
    return new S3DBPayload(valueMap, deleteColumns);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(" userId:  ");
    sb.append(getUid());
    sb.append(" userName: ");
    sb.append(getUserName());
    sb.append(" isActive: ");
    sb.append(isActive());
    sb.append(" gids: ");
    sb.append(getGroups());
    sb.append(" accessKeys: ");
    sb.append(getAccessKeys());
    sb.append(" policyIds: ");
    sb.append(getPolicies());

    return sb.toString();
  }

  public String dump() {
    StringBuilder sb = new StringBuilder(toString());
    // Reports whether the in-progress message is present, not its contents.
    if (this.row.hasTxnInProgress()) {
      sb.append(" hasTxnInProgress: true");
    } else {
      sb.append(" hasTxnInProgress: false");
    }
    sb.append(" deleteInProgress: ");
    sb.append(this.row.getDeleteInProgress());
    sb.append(" putColumns: ");
    sb.append(new ArrayList<>(this.columnsToPut));
    sb.append(" delColumns: ");
    sb.append(new ArrayList<>(this.columnsToDelete));

    return sb.toString();
  }
}
