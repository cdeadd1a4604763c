/*
 * Wraps an on-disk account-name protobuf row with sets of columns to write and to delete, in the
 * same shape as the account-id row but for name-keyed records. Unlike AccountIdRow, columns can be
 * added after construction. getPutPayload builds the value map for the requested columns: account
 * id and validity flag use the store's integer and boolean encoders, and the create-in-progress
 * transaction uses protobuf serialization. It rejects any column named in both sets.
 */
package com.galvitor.fs.cldbs3server.account;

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

class AccountNameRow {
    private CLDBS3ServerProto.CLDBS3AccountNameRow row;
    /**
     * Names of columns getPutPayload serializes from the row; only the account id, valid and
     * in-progress names produce values.
     */
    private HashSet<String> columnsToPut;
    private HashSet<String> columnsToDelete;

    public AccountNameRow(CLDBS3ServerProto.CLDBS3AccountNameRow row) {
        this.row = row;
        columnsToPut = new HashSet<>();
        columnsToDelete = new HashSet<>();
    }
    public AccountNameRow(CLDBS3ServerProto.CLDBS3AccountNameRow row, Collection<String> columnsToPut,
                          Collection<String> columnsToDelete) {
        this.row = row;
        this.columnsToPut = new HashSet<>(columnsToPut);
        this.columnsToDelete = new HashSet<>(columnsToDelete);
    }

    public CLDBS3ServerProto.CLDBS3AccountNameRow getOnDiskRow() {
        return row;
    }

    public String getFQAccountName() {
        return row.getFQAccountName();
    }

    public int getAid() {
        return row.getAccountId();
    }

    public boolean isValid() {
        return row.getIsValid();
    }

    public boolean isTxnInProgress() {
        return row.hasInProgress();
    }

    public CLDBS3ServerProto.AccountCreateTxnInProgress getTxnInProgress() {
        return row.getInProgress();
    }

    /**
     * Names merge into the set, so repeats collapse; a name already in the delete set is not
     * checked here, and getPutPayload rejects the conflict later.
     */
    void addColumnsToPut(Collection<String> columns) {
        columnsToPut.addAll(columns);
    }

    void addColumnsToDelete(Collection<String> columns) {
        columnsToDelete.addAll(columns);
    }

    /**
     * Same contract as the account-id row: the status is reset to 0, an overlap between put and
     * delete sets gives a nonzero status, a message and a null result, and put names with no
     * matching branch add nothing.
     */
    S3DBPayload getPutPayload(S3Status status) {
        status.setStatus(0);
        Set<String> intersection = new HashSet<>(columnsToPut);
        intersection.retainAll(columnsToDelete);
        if(!intersection.isEmpty()) {
            status.setStatus(5);
            status.setMsg("Columns can't be in both put and delete: " + intersection.toString());
            return null;
        }
        List<String> deleteColumns = new ArrayList<>(columnsToDelete);
        Map<String, byte[]> valueMap = new HashMap<>();

        if(columnsToPut.contains(AccountHelper.AN_COLUMN_AID)) {
            // The integer is encoded with the store's helper rather than protobuf, so readers of
            // this column must use the matching decoder.
            valueMap.put(AccountHelper.AN_COLUMN_AID, S3ServerDbStore.getBytesFromInteger(getAid()));
        }
        if(columnsToPut.contains(AccountHelper.AN_COLUMN_IS_VALID)) {
            valueMap.put(AccountHelper.AN_COLUMN_IS_VALID, S3ServerDbStore.getBytesFromBoolean(isValid()));
        }
        if(columnsToPut.contains(AccountHelper.AN_COLUMN_IN_PROGRESS)) {
            // If the row has no in-progress transaction, the default instance is written, which
            // serializes to an empty byte array.
            valueMap.put(AccountHelper.AN_COLUMN_IN_PROGRESS, getTxnInProgress().toByteArray());
        }
        return new S3DBPayload(valueMap, deleteColumns);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(" accountName: ");
        sb.append(getFQAccountName());
        sb.append(" accountId: ");
        sb.append(getAid());
        sb.append(" isValid: ");
        sb.append(isValid());
        return sb.toString();
    }

    /**
     * Detailed dump of the row, including the in-progress transaction and
     * the pending put and delete columns.
     *
     * @return string dump of the row
     */
    public String dump() {
        StringBuilder sb = new StringBuilder(toString());
        // The transaction detail is only built when the field is present, which keeps toStringTxn
        // from describing a default instance.
        if(!isTxnInProgress()) {
            sb.append(" inProgress: No");
        }
        else {
            sb.append(toStringTxn());
        }
        sb.append(" putColumns: ");
        sb.append(new ArrayList<>(columnsToPut));
        sb.append(" delColumns: ");
        sb.append(new ArrayList<>(columnsToDelete));
        return sb.toString();
    }

    /**
     * Reports the transaction state and which optional parts are present, not their contents.
     */
    private String toStringTxn() {
        CLDBS3ServerProto.AccountCreateTxnInProgress txn = getTxnInProgress();
        StringBuilder sb = new StringBuilder(" inProgress, ");
        sb.append(" state, ");
        sb.append(txn.getState());
        sb.append(" hasAeProps: ");
        sb.append(txn.hasAeProps());
        sb.append(" hasBucketPolicy: ");
        sb.append(txn.hasDefBucketPolicy());
        sb.append(" hasAcl: ");
        sb.append(txn.hasAcl());
        return sb.toString();
    }
}
