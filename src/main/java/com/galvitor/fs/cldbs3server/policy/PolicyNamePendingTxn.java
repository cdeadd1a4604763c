/*
 * Collects the policy-name rows to create and the policy names found in use, each in a plain list
 * that keeps insertion order and allows duplicates, plus a maxPid value that callers set and read.
 */
package com.galvitor.fs.cldbs3server.policy;

import java.util.ArrayList;
import java.util.List;

class PolicyNamePendingTxn {

  List<String> pNamesInUse = new ArrayList<String>();
  List<PolicyNameRow> createTxns = new ArrayList<PolicyNameRow>();
  int maxPid;

  public PolicyNamePendingTxn() {
  }

  List<PolicyNameRow> getPolicyEntryTxns() {
    return createTxns;
  }
  int getMaxPid() {
    return maxPid;
  }
  void addPolicyEntryTxns(PolicyNameRow txn) {
    createTxns.add(txn);
  }
  void setMaxPid(int pid) {
    maxPid = pid;
  }
  void addToPnamesInUse(String pName) {
    pNamesInUse.add(pName);
  }
  List<String> getPnamesInUse() {
    return pNamesInUse;
  }
}
