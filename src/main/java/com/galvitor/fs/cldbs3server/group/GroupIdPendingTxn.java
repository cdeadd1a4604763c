/*
 * Collects group-id rows flagged for deletion, in the order they are added, together with the
 * largest group id seen; the largest id stays 0 until setMaxGid is called.
 */
package com.galvitor.fs.cldbs3server.group;

import java.util.ArrayList;
import java.util.List;

class GroupIdPendingTxn {

    List<GroupIdRow> deleteTxns;          // groupId rows, that are flagged deletion
    int maxGid;                           // maximum groupId found

    public GroupIdPendingTxn() {
        deleteTxns = new ArrayList<>();
    }

    List<GroupIdRow> getDeleteTxns() {
        return deleteTxns;
    }

    int getMaxGid() {
        return maxGid;
    }

    void addDeleteTxns(GroupIdRow txn) {
        deleteTxns.add(txn);
    }

    void setMaxGid(int gid) {
        this.maxGid = gid;
    }
}
