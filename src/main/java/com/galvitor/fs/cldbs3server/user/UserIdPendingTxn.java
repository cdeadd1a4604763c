/*
 * Accumulates pending user-id row work for a caller: UserIdRow entries queued as deletes or as
 * group changes, plus a maxUid value.
 */
package com.galvitor.fs.cldbs3server.user;

import java.util.ArrayList;
import java.util.List;

class UserIdPendingTxn {

  List<UserIdRow> deletedTxns   = new ArrayList<>();
  List<UserIdRow> groupTxn      = new ArrayList<>();

  int maxUid;

  /**
   * These return the live lists, not copies, so callers can change them in place.
   */
  List<UserIdRow> getDeleteTxns()   { return deletedTxns;   }
  List<UserIdRow> getGroupTxns()    { return groupTxn;      }
  int getMaxUid() { return maxUid; }

  void addDeleteTxns(UserIdRow txn) { deletedTxns.add(txn);          }
  void addGroupTxns (UserIdRow txn) { groupTxn.add(txn);             }
  void setMaxUid(int uid)           { maxUid = uid;                  }

  public UserIdPendingTxn() {}
};
