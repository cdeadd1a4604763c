/*
 * Wraps a stored bucket row proto together with the names of columns to write and to delete, and
 * turns those lists into an S3DBPayload for the store. The getters read straight through to the
 * proto. getPutPayload serializes each requested put column from the row into bytes keyed by
 * column name, and passes the delete names on as they are. It rejects the payload when a name is
 * in both sets.
 */
package com.galvitor.fs.cldbs3server.bucket;

import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.store.S3DBPayload;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Msicommon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class BucketRow {
  private CLDBS3ServerProto.CLDBS3BucketRow row;
  /**
   * Column names that getPutPayload serializes from row; a name here must not also be in
   * columnsToDelete, or no payload is built.
   */
  private HashSet<String> columnsToPut;
  private HashSet<String> columnsToDelete;

  public BucketRow(CLDBS3ServerProto.CLDBS3BucketRow row) {
    this.row = row;
    this.columnsToPut = new HashSet<>();
    this.columnsToDelete = new HashSet<>();
  }

  public BucketRow(CLDBS3ServerProto.CLDBS3BucketRow row,
                   Collection<String> columnsToPut,
                   Collection<String> columnsToDelete) {
    this.row = row;
    // Copies the caller's collections into new sets, so later changes by the caller do not alter
    // the pending columns, and repeated names collapse to one.
    this.columnsToPut = new HashSet<>(columnsToPut);
    this.columnsToDelete = new HashSet<>(columnsToDelete);
  }

  CLDBS3ServerProto.CLDBS3BucketRow getOnDiskRow() {
    return this.row;
  }

  String getBucketName() {
    return this.row.getBucketName();
  }

  Common.S3BucketProperties getBucketProps() {
    return this.row.getBucketProps();
  }

  boolean hasBucketStats() {
    return this.row.hasBucketStats();
  }

  Msicommon.S3BucketStats getBucketStats() {
    return this.row.getBucketStats();
  }

  boolean hasBucketRecoveryInfo() {
    return this.row.hasBucketRecoveryInfo();
  }

  Msicommon.S3BucketRecoveryInfo getBucketRecoveryInfo() {
    return this.row.getBucketRecoveryInfo();
  }

  String getOldBucketName() {
    return this.row.getOldBucketName();
  }

  boolean isValid() {
    return this.row.getIsValid();
  }

  HashSet<String> getColumnsToPut() {
    // Returns a fresh copy on each call, so callers cannot change this row's pending columns
    // through the result.
    return new HashSet<>(columnsToPut);
  }

  HashSet<String> getColumnsToDelete() {
    return new HashSet<>(columnsToDelete);
  }

  S3DBPayload getPutPayload(S3Status status) {
    // Status is set to 0 before any check, so a caller reusing an S3Status object sees success
    // even if it held an earlier error.
    status.setStatus(0);

    // Example: put {props, stats} with delete {stats} leaves {stats} here, so the result is status
    // 5 and a null payload.
    Set<String> intersection = new HashSet<>(columnsToPut);
    intersection.retainAll(columnsToDelete);
    if (!intersection.isEmpty()) {
      status.setStatus(5);
      status.setMsg("Columns can't be in both put and delete: " + intersection.toString());
      return null;
    }

    List<String> deleteColumns = new ArrayList<>(columnsToDelete);
    Map<String, byte[]> valueMap = new HashMap<>();
    // Only the five columns tested below are serialized, each from the current row. Any other name
    // in columnsToPut adds no value, while every delete name is passed through. Put {props,
    // isValid} gives a two-entry map.
    if (columnsToPut.contains(BucketHelper.BUCKET_COLUMN_BUCKETPROPS)) {
      valueMap.put(BucketHelper.BUCKET_COLUMN_BUCKETPROPS, getBucketProps().toByteArray());
    }

    if (columnsToPut.contains(BucketHelper.BUCKET_COLUMN_ISVALID)) {
      valueMap.put(BucketHelper.BUCKET_COLUMN_ISVALID, S3ServerDbStore.getBytesFromBoolean(isValid()));
    }

    if (columnsToPut.contains(BucketHelper.BUCKET_COLUMN_STATS)) {
      valueMap.put(BucketHelper.BUCKET_COLUMN_STATS, getBucketStats().toByteArray());
    }

    if (columnsToPut.contains(BucketHelper.BUCKET_COLUMN_RECOVERY)) {
      valueMap.put(BucketHelper.BUCKET_COLUMN_RECOVERY, getBucketRecoveryInfo().toByteArray());
    }

    if (columnsToPut.contains(BucketHelper.BUCKET_COLUMN_OLD_BUCKET_NAME)) {
      valueMap.put(BucketHelper.BUCKET_COLUMN_OLD_BUCKET_NAME,
          S3ServerDbStore.getBytesFromAsciiString(getOldBucketName()));
    }
    return new S3DBPayload(valueMap, deleteColumns);
  }
}
