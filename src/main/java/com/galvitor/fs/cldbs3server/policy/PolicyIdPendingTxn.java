/*
 * Collects the policy-id rows gathered for one pending transaction, in separate delete and
 * attach/detach lists kept in insertion order, plus a maxPid value that callers set and read back.
 */
package com.galvitor.fs.cldbs3server.policy;

import java.util.ArrayList;
import java.util.List;

class PolicyIdPendingTxn {
  List<PolicyIdRow> deletedTxns = new ArrayList<PolicyIdRow>();
  List<PolicyIdRow> attachDetachTxn = new ArrayList<PolicyIdRow>();
  int maxPid;

  public PolicyIdPendingTxn() {
  }

  List<PolicyIdRow> getDeleteTxns() {
    return deletedTxns;
  }
  List<PolicyIdRow> getAttachDetachTxns() {
    return attachDetachTxn;
  }
  int getMaxPid() {
    return maxPid;
  }
  void addDeleteTxns(PolicyIdRow txn) {
    deletedTxns.add(txn);
  }
  void addAttachDetachTxns(PolicyIdRow txn) {
    attachDetachTxn.add(txn);
  }
  void setMaxPid(int pid) {
    maxPid = pid;
  }
}
