/*
 * Wraps one protobuf policy-id row with two sets of column names, those to write and those to
 * remove, and turns them into a database payload. Read accessors take the policy name, document,
 * attached user and group ids, the in-progress attach/detach transaction and the delete flag
 * straight from the proto. getPutPayload refuses a column named in both sets, serializes only the
 * put columns it recognises, and passes the delete columns through unchanged. toString gives a
 * short summary, while dump adds the transaction, the delete flag and the pending column names.
 */
package com.galvitor.fs.cldbs3server.policy;

import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.store.S3DBPayload;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.iam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PolicyIdRow {

  private CLDBS3ServerProto.CLDBS3PolicyIdRow row;
  /**
   * Column names fixed at construction; only the second constructor fills them, and it copies the
   * given collections, so later changes to those collections do not reach this row.
   */
  private HashSet<String> columnsToPut;
  private HashSet<String> columnsToDelete;

  public PolicyIdRow(CLDBS3ServerProto.CLDBS3PolicyIdRow row) {
    this.row = row;
    this.columnsToPut = new HashSet<String>();
    this.columnsToDelete = new HashSet<String>();
  }

  public PolicyIdRow(CLDBS3ServerProto.CLDBS3PolicyIdRow row, Collection<String> columnsToPut, Collection<String> columnsToDelete) {
    this.row = row;
    this.columnsToPut = new HashSet<String>(columnsToPut);
    this.columnsToDelete = new HashSet<String>(columnsToDelete);
  }

  public CLDBS3ServerProto.CLDBS3PolicyIdRow getOnDiskRow() {
    return row;
  }

  public int getPid() {
    return row.getPolicyId();
  }

  public String getPolicyName() {
    return row.getPolicyName();
  }
  /**
   * A policy counts as having a document only when its stored bytes are non-empty.
   */
  public boolean hasPolicyDoc() {
    return !row.getPolicyDoc().isEmpty();
  }
  public boolean hasPolicyPrincipals(){
    return row.hasPolicyPrincipals();
  }

  public iam.IAMPrincipals getPolicyPrincipals(){
    return row.getPolicyPrincipals();
  }

  /**
   * Returns an empty list when no principals are stored, so callers can iterate without a presence
   * check; getAttachedGroup does the same for group ids.
   */
  List<Long> getAttachedUser(){
    if (!hasPolicyPrincipals()) {
      return Collections.emptyList();
    }
    else {
      return getPolicyPrincipals().getUidsList();
    }
  }

  List<Long> getAttachedGroup(){
    if (!hasPolicyPrincipals()) {
      return Collections.emptyList();
    }
    else {
      return getPolicyPrincipals().getGidsList();
    }
  }

  public boolean isTxnInProgress() {
    return row.hasTxnInProgress();
  }


  public CLDBS3ServerProto.PolicyTxnInProgress getInProgressTxn(){
    return  row.getTxnInProgress();
  }

  public List<Long> getTxnAttachUsers() {
    return getInProgressTxn().getAttachUserList();
  }

  public List<Long> getTxnAttachGroups() {
    return getInProgressTxn().getAttachGroupList();
  }

  public List<Long> getTxnDetachUsers() {
    return getInProgressTxn().getDetachUserList();
  }

  public List<Long> getTxnDetachGroups() {
    return getInProgressTxn().getDetachGroupList();
  }

  /**
   * True only when the field is present and set, so an absent field reads as false.
   */
  public boolean isDeleteInProgress() {
    return (row.hasDeleteInProgress() && row.getDeleteInProgress());
  }

  /**
   * Sets status to 0 first, so a caller sees 0 unless the overlap check fails. Put-set names other
   * than the five handled below add nothing to the value map.
   */
  S3DBPayload getPutPayload(S3Status status) {
    status.setStatus(0);
    Set<String> intersection = new HashSet<String>(columnsToPut);
    intersection.retainAll(columnsToDelete);
    // A column both written and removed is refused: with put {name, doc} and delete {doc} the
    // overlap is {doc}, status becomes 5 with that set in the message, and null is returned.
    if (!intersection.isEmpty()) {
      status.setStatus(5);
      status.setMsg("Columns can't be in both put and delete: " + intersection.toString());
      return null;
    }
    List<String> deleteColumns = new ArrayList<String>(columnsToDelete);
    Map<String, byte[]> valueMap = new HashMap<String, byte[]>();
    if (columnsToPut.contains(PolicyHelper.PID_COLUMN_POLICY_NAME) == true) {
      // The name is stored as ASCII bytes; the document, principals and transaction go in as
      // serialized proto bytes, and the delete flag goes through getBytesFromBoolean.
      valueMap.put(PolicyHelper.PID_COLUMN_POLICY_NAME, S3ServerDbStore.getBytesFromAsciiString(getPolicyName()));
    }
    if (columnsToPut.contains(PolicyHelper.PID_COLUMN_POLICY_DOC) == true) {
      valueMap.put(PolicyHelper.PID_COLUMN_POLICY_DOC, row.getPolicyDoc().toByteArray());
    }
    if (columnsToPut.contains(PolicyHelper.PID_COLUMN_POLICY_PRINCIPALS) == true) {
      valueMap.put(PolicyHelper.PID_COLUMN_POLICY_PRINCIPALS, getPolicyPrincipals().toByteArray());
    }
    if (columnsToPut.contains(PolicyHelper.PID_COLUMN_TXN_IN_PROGRESS) == true) {
      valueMap.put(PolicyHelper.PID_COLUMN_TXN_IN_PROGRESS, getInProgressTxn().toByteArray());
    }
    if (columnsToPut.contains(PolicyHelper.PID_COLUMN_DELETE_IN_PROGRESS) == true) {
      valueMap.put(PolicyHelper.PID_COLUMN_DELETE_IN_PROGRESS, S3ServerDbStore.getBytesFromBoolean(isDeleteInProgress()));
    }
    return new S3DBPayload(valueMap, deleteColumns);
  }



  /**
   * Reports only whether a document exists, not its content, and lists user and group ids only
   * when principals are present.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder(" policyId:  ");
    sb.append(getPid());

    sb.append(" policyName: ");
    sb.append(getPolicyName());

    if (!hasPolicyPrincipals()) {
      sb.append(" hasPolicyPrincipals: No");
    }else {
      sb.append(" principals, ");
      sb.append(" users:  ");
      sb.append(getAttachedUser());
      sb.append(" groups:  ");
      sb.append(getAttachedGroup());
    }
    sb.append(" hasPolicyDoc: ");
    sb.append(hasPolicyDoc());

    return sb.toString();
  }

  /**
   * Extends toString with the in-progress transaction, the delete flag and the pending column
   * names; the sets are copied to lists for printing, so names appear in hash-set order.
   */
  public String dump() {
    StringBuilder sb = new StringBuilder(this.toString());
    if (isTxnInProgress() == true) {
      sb.append(" hasTxnInProgress: true ");
      CLDBS3ServerProto.PolicyTxnInProgress txn = getInProgressTxn();
      sb.append(dumpTxn(txn));
    } else {
      sb.append(" hasTxnInProgress: false");
    }
    sb.append(" deleteInProgress: ");
    sb.append(row.getDeleteInProgress());
    sb.append(" putColumns: ");
    sb.append(new ArrayList<String>(columnsToPut));
    sb.append(" delColumns: ");
    sb.append(new ArrayList<String>(columnsToDelete));
    return sb.toString();
  }

  private String dumpTxn(CLDBS3ServerProto.PolicyTxnInProgress txn) {
    StringBuilder sb = new StringBuilder(" txn: ");
    sb.append(" attachUser: ");
    sb.append(txn.getAttachUserList());
    sb.append(" attachGroup: ");
    sb.append(txn.getAttachGroupList());
    sb.append(" detachUser: ");
    sb.append(txn.getDetachUserList());
    sb.append(" detachGroup: ");
    sb.append(txn.getDetachGroupList());

    return sb.toString();
  }
};
