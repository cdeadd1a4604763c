/*
 * Collects pending user-name row work: UserNameRow entries queued for creation, a list of user
 * names added as in use, and two integers, maxUid and validCount, that callers set.
 */
package com.galvitor.fs.cldbs3server.user;

import java.util.ArrayList;
import java.util.List;

class UserNamePendingTxn {

  /**
   * These are plain ArrayLists, so duplicate names or rows are kept, and the getters return these
   * live lists.
   */
  List<String>      uNamesInUse = new ArrayList<>();
  List<UserNameRow> createTxns  = new ArrayList<>();

  int maxUid;
  int validCount;

  List<UserNameRow> getCreateTxns() { return createTxns;   }
  int    getMaxUid()                { return maxUid;       }
  int    getCount()                 { return validCount;   }

  void   addCreateTxns(UserNameRow txn) { createTxns.add(txn);   }
  void   setMaxUid(int uid)             { maxUid = uid;          }
  void   setValidCount(int count)       { validCount = count;    }
  void   addToUnamesInUse(String uName) { uNamesInUse.add(uName);}
  List<String> getUnamesInUse()         { return uNamesInUse;    }

  public UserNamePendingTxn() {}
};
