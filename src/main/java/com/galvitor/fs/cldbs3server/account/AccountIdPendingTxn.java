/*
 * Collects account-id rows to delete or to modify, plus a maximum account id. The getters return
 * the live lists, so anything added later is visible to earlier callers, and maxAid stays 0 until
 * setMaxAid is called.
 */
package com.galvitor.fs.cldbs3server.account;

import java.util.ArrayList;
import java.util.List;

class AccountIdPendingTxn {

    List<AccountIdRow> deleteTxns;
    List<AccountIdRow> modifyTxns;
    int maxAid;

    public AccountIdPendingTxn() {
        deleteTxns = new ArrayList<>();
        modifyTxns = new ArrayList<>();
    }

    List<AccountIdRow> getDeleteTxns() {
        return this.deleteTxns;
    }

    List<AccountIdRow> getModifyTxns() {
        return this.modifyTxns;
    }

    int getMaxAid() {
        return this.maxAid;
    }

    void addDeleteTxns(AccountIdRow txn) {
        this.deleteTxns.add(txn);
    }

    void addModifyTxns(AccountIdRow txn) {
        this.modifyTxns.add(txn);
    }

    void setMaxAid(int aid) {
        this.maxAid = aid;
    }
}
