/*
 * Accumulates account-name rows that have create work pending, lists of account names in use and
 * of valid accounts, and a maximum account id. The lists are live, allow duplicates and keep
 * insertion order, and maxAid stays 0 until setMaxAid is called.
 */
package com.galvitor.fs.cldbs3server.account;

import java.util.ArrayList;
import java.util.List;

class AccountNamePendingTxn {
    List<AccountNameRow> creteTxns;
    List<String> aNamesInUse;
    List<String> validAccount;
    int maxAid;

    public AccountNamePendingTxn() {
        creteTxns = new ArrayList<>();
        aNamesInUse = new ArrayList<>();
        validAccount = new ArrayList<>();
    }

    List<AccountNameRow> getCreateTxns() {
        return this.creteTxns;
    }

    List<String> getValidAccount() {
        return this.validAccount;
    }

    int getMaxAid() {
        return this.maxAid;
    }

    void addCreateTxns(AccountNameRow txn) {
        this.creteTxns.add(txn);
    }

    void setMaxAid(int aid) {
        this.maxAid = aid;
    }

    /**
     * Returns the backing list itself, so callers can change it and see any later addToAnamesInUse
     * calls.
     */
    List<String> getAcccountNamesInUse() {
        return this.aNamesInUse;
    }

    void addToAnamesInUse(String aName) {
        this.aNamesInUse.add(aName);
    }

    void addToValidAccount(String row) {
        this.validAccount.add(row);
    }
}
