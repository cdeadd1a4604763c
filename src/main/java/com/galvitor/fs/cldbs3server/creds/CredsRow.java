/*
 * Wraps one protobuf credentials row together with a set of column names to write and a set to
 * remove, and turns them into a db payload. The getters read the protobuf row; the CredsHelper
 * builders choose the column sets, and addColumnsToPut and addColumnsToDelete can widen them.
 * getPutPayload encodes only the values whose column is in the put set, so the sets, not which
 * protobuf fields are set, decide what reaches the table.
 */
package com.galvitor.fs.cldbs3server.creds;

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

class CredsRow {
  /**
   * Protobuf messages are immutable, and this class has no setter, so a changed row means building
   * a new protobuf and a new CredsRow.
   */
  private CLDBS3ServerProto.CLDBS3CredsRow row;
  private HashSet<String> columnsToPut;
  private HashSet<String> columnsToDelete;

  public CredsRow(CLDBS3ServerProto.CLDBS3CredsRow row) {
    this.row = row;
    this.columnsToPut = new HashSet<>();
    this.columnsToDelete = new HashSet<>();
  }

  public CredsRow(CLDBS3ServerProto.CLDBS3CredsRow row,
                  Collection<String> columnsToPut,
                  Collection<String> columnsToDelete) {
    this.row = row;
    // The column sets are copied, so later changes to the caller's collections do not reach this
    // row.
    this.columnsToPut = new HashSet<>(columnsToPut);
    this.columnsToDelete = new HashSet<>(columnsToDelete);
  }

  public CLDBS3ServerProto.CLDBS3CredsRow getOnDiskRow() {
    return row;
  }

  public String getAccessKey() {
    return row.getAccessKey();
  }

  public String getSecretKey() {
    return row.getSecretKey();
  }

  public long getUid() {
    return row.getUserId();
  }

  public String getDomainName() {
    return row.getDomainName();
  }

  public long getExpTime() {
    return row.getExpTime();
  }

  public boolean isActive() {
    return row.getIsActive();
  }

  public boolean isTmpKey() {
    return row.getIsTmpKey();
  }

  public long getVersionNumber() {
    return row.getVersionNumber();
  }

  public long getLastUsedTime() {
    return row.getLastUsedTime();
  }

  /**
   * Adds to the existing set; duplicate names collapse, and a name placed in both sets makes
   * getPutPayload fail.
   */
  void addColumnsToPut(Collection<String> columns) {
    this.columnsToPut.addAll(columns);
  }

  void addColumnsToDelete(Collection<String> columns) {
    this.columnsToDelete.addAll(columns);
  }

  S3DBPayload getPutPayload(S3Status status) {
    // Status is set to 0 up front, so an earlier error code from the caller is overwritten when
    // the sets do not conflict.
    status.setStatus(0);
    Set<String> intersection = new HashSet<>(columnsToPut);
    // Example: put {isActive, uid} with delete {isActive} leaves {isActive} here, giving status 5
    // and a null payload.
    intersection.retainAll(columnsToDelete);
    if (!intersection.isEmpty()) {
      status.setStatus(5);
      status.setMsg("Columns can't be in both put and delete: " +
          intersection.toString());
      return null;
    }
    List<String> deleteColumns = new ArrayList<>(columnsToDelete);
    Map<String, byte[]> valueMap = new HashMap<>();

    // Each put column is encoded from the protobuf value even when that field was never set, so an
    // unset field writes its default, for example 0 for expTime.
    if (columnsToPut.contains(CredsHelper.CREDS_COLUMN_SEC_KEY)) {
      valueMap.put(CredsHelper.CREDS_COLUMN_SEC_KEY,
          S3ServerDbStore.getBytesFromAsciiString(getSecretKey()));
    }
    if (columnsToPut.contains(CredsHelper.CREDS_COLUMN_UID)) {
      valueMap.put(CredsHelper.CREDS_COLUMN_UID,
          S3ServerDbStore.getBytesFromLong(getUid()));
    }
    if (columnsToPut.contains(CredsHelper.CREDS_COLUMN_DOMAIN)) {
      valueMap.put(CredsHelper.CREDS_COLUMN_DOMAIN,
          S3ServerDbStore.getBytesFromAsciiString(getDomainName()));
    }
    if (columnsToPut.contains(CredsHelper.CREDS_COLUMN_EXP_TIME)) {
      valueMap.put(CredsHelper.CREDS_COLUMN_EXP_TIME,
          S3ServerDbStore.getBytesFromLong(getExpTime()));
    }
    if (columnsToPut.contains(CredsHelper.CREDS_COLUMN_IS_ACTIVE)) {
      valueMap.put(CredsHelper.CREDS_COLUMN_IS_ACTIVE,
          S3ServerDbStore.getBytesFromBoolean(isActive()));
    }
    if (columnsToPut.contains(CredsHelper.CREDS_COLUMN_IS_TMP_KEY)) {
      valueMap.put(CredsHelper.CREDS_COLUMN_IS_TMP_KEY,
          S3ServerDbStore.getBytesFromBoolean(isTmpKey()));
    }
    if (columnsToPut.contains(CredsHelper.CREDS_COLUMN_VERSION_NUMBER)) {
      valueMap.put(CredsHelper.CREDS_COLUMN_VERSION_NUMBER,
          S3ServerDbStore.getBytesFromLong(getVersionNumber()));
    }
    if (columnsToPut.contains(CredsHelper.CREDS_COLUMN_LAST_USE_TIME)) {
      valueMap.put(CredsHelper.CREDS_COLUMN_LAST_USE_TIME,
          S3ServerDbStore.getBytesFromLong(getLastUsedTime()));
    }
    // The delete columns are passed as a list beside the encoded values, and the store removes
    // them in the same Put call.
    return new S3DBPayload(valueMap, deleteColumns);
  }

  @Override
  public String toString() {
    // Omits the secret key and version number; dump appends the column sets.
    StringBuilder sb = new StringBuilder(" accessKey:  ")
        .append(getAccessKey())
        .append(" userId: ")
        .append(getUid())
        .append(" domainName: ")
        .append(getDomainName())
        .append(" expTime: ")
        .append(getExpTime())
        .append(" isActive: ")
        .append(isActive())
        .append(" isTmpKey: ")
        .append(isTmpKey())
        .append(" lastUsedTime: ")
        .append(getLastUsedTime());

    return sb.toString();
  }

  public String dump() {
    StringBuilder sb = new StringBuilder(this.toString());
    sb.append(" putColumns: ");
    sb.append(new ArrayList(columnsToPut));
    sb.append(" delColumns: ");
    sb.append(new ArrayList(columnsToDelete));
    return sb.toString();
  }
}
