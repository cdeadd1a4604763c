package com.galvitor.fs.cldbs3server.group;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of scanning the group name table: every name seen, the rows still flagged in progress,
 * and the largest groupId. maxGid stays 0 unless it is set.
 */
class GroupNamePendingTxn {

    List<String> gNamesInUse;              // all gNames found in the group name table
    List<GroupNameRow> createTxns;         // gNames found which are flagged in_progress
    int maxGid;                           // maximum groupId found

    public GroupNamePendingTxn() {
        gNamesInUse = new ArrayList<>();
        createTxns = new ArrayList<>();
    }

    List<GroupNameRow> getCreateTxns() {
        return createTxns;
    }

    int getMaxGid() {
        return maxGid;
    }

    void addCreateTxns(GroupNameRow txn) {
        createTxns.add(txn);
    }

    void setMaxGid(int maxGid) {
        this.maxGid = maxGid;
    }

    void addToGnamesInUse(String gName) {
        gNamesInUse.add(gName);
    }

    List<String> getGnamesInUse() {
        return gNamesInUse;
    }

}
