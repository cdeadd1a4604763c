/*
 * Wraps one protobuf policy-name row, which holds the policy id, a validity flag and an optional
 * create transaction, with sets of column names to write and to remove. Callers add names through
 * addColumnsToPut and addColumnsToDelete, then call getPutPayload, which builds the database
 * payload from the current proto values. The two sets must not overlap by then.
 */
package com.galvitor.fs.cldbs3server.policy;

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

class PolicyNameRow {

  private CLDBS3ServerProto.CLDBS3PolicyNameRow row;
  private HashSet<String> columnsToPut;
  private HashSet<String> columnsToDelete;

  public PolicyNameRow(CLDBS3ServerProto.CLDBS3PolicyNameRow row) {
    this.row = row;
    this.columnsToPut = new HashSet<String>();
    this.columnsToDelete = new HashSet<String>();
  }

  public PolicyNameRow(CLDBS3ServerProto.CLDBS3PolicyNameRow row, Collection<String> columnsToPut, Collection<String> columnsToDelete) {
    this.row = row;
    this.columnsToPut = new HashSet<String>(columnsToPut);
    this.columnsToDelete = new HashSet<String>(columnsToDelete);
  }

  public CLDBS3ServerProto.CLDBS3PolicyNameRow getOnDiskRow() {
    return row;
  }

  public String  getPolicyName() {
    return row.getPolicyName();
  }

  public int getPid() {
    return row.getPolicyId();
  }

  public boolean isValid() {
    return row.getIsValid();
  }

  public boolean isTxnInProgress() {
    return row.hasInProgress();
  }

  public CLDBS3ServerProto.PolicyCreateTxnInProgress getTxnInProgress() {
    return row.getInProgress();
  }

  /**
   * Both sets ignore repeated names, so adding the same column twice has no further effect.
   */
  void addColumnsToPut(Collection<String> columns) {
    this.columnsToPut.addAll(columns);
  }
  void addColumnsToDelete(Collection<String> columns) {
    this.columnsToDelete.addAll(columns);
  }

  /**
   * Status is reset to 0 first; when a column sits in both sets, status becomes 5 with the
   * overlapping names and null is returned. For example, put {pid, isValid} with delete
   * {inProgress} yields two values and one delete column. Put names other than the three handled
   * here are dropped.
   */
  S3DBPayload getPutPayload(S3Status status) {
    status.setStatus(0);
    Set<String> intersection = new HashSet<String>(columnsToPut);
    intersection.retainAll(columnsToDelete);
    if (!intersection.isEmpty()) {
      status.setStatus(5);
      status.setMsg("Columns can't be in both put and delete: " + intersection.toString());
      return null;
    }
    List<String> deleteColumns = new ArrayList<String>(columnsToDelete);
    Map<String, byte[]> valueMap = new HashMap<String, byte[]>();
    if (columnsToPut.contains(PolicyHelper.PN_COLUMN_PID) == true) {
      valueMap.put(PolicyHelper.PN_COLUMN_PID, S3ServerDbStore.getBytesFromInteger(getPid()));
    }
    if (columnsToPut.contains(PolicyHelper.PN_COLUMN_IS_VALID) == true) {
      valueMap.put(PolicyHelper.PN_COLUMN_IS_VALID, S3ServerDbStore.getBytesFromBoolean(isValid()));
    }
    if (columnsToPut.contains(PolicyHelper.PN_COLUMN_IN_PROGRESS) == true) {
      // The create transaction is written as serialized proto bytes, while pid and isValid use the
      // store's integer and boolean encoders.
      valueMap.put(PolicyHelper.PN_COLUMN_IN_PROGRESS, getTxnInProgress().toByteArray());
    }
    return new S3DBPayload(valueMap, deleteColumns);
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(" policyName: ");
    sb.append(getPolicyName());

    sb.append(" policyId: ");
    sb.append(getPid());

    sb.append(" isValid: ");
    sb.append(isValid());

    return sb.toString();
  } 
  /**
   * Adds to toString whether a create transaction is present and the pending column names, printed
   * in hash-set order.
   */
  public String dump() {
    StringBuilder sb = new StringBuilder(this.toString());

    sb.append(" inProgress: ");
    sb.append(isTxnInProgress());

    sb.append(" putColumns: ");
    sb.append(new ArrayList<String>(columnsToPut));
    sb.append(" delColumns: ");
    sb.append(new ArrayList<String>(columnsToDelete));

    return sb.toString();
  } 
}
