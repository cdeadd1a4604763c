/*
 * Wraps an on-disk account-id protobuf row together with two sets of column names: those whose
 * values should be written and those that should be deleted. The getters read straight from the
 * row or from its embedded account record. getPutPayload turns the put set into a map from column
 * name to bytes taken from the row, and passes the delete set through as a list. It rejects the
 * call if any column is in both sets. The sets are copied at construction and this class has no
 * method that adds to them, so the column choice is fixed once the object is built.
 */
package com.galvitor.fs.cldbs3server.account;

import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.store.S3DBPayload;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.iam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class AccountIdRow {
    /**
     * Snapshot of the stored row that getPutPayload serializes columns from; it is never replaced
     * after construction.
     */
    private CLDBS3ServerProto.CLDBS3AccountIdRow row;
    /**
     * Names of columns whose current row values go into the payload's value map; names that match
     * no branch in getPutPayload are silently skipped.
     */
    private HashSet<String> columnsToPut;
    /**
     * Names of columns the payload asks the store to delete; every name is passed through, known
     * or not.
     */
    private HashSet<String> columnsToDelete;

    /**
     * Both sets start empty, so getPutPayload on such a row yields an empty value map and an empty
     * delete list.
     */
    public AccountIdRow(CLDBS3ServerProto.CLDBS3AccountIdRow row) {
        this.row = row;
        columnsToPut = new HashSet<>();
        columnsToDelete = new HashSet<>();
    }
    public AccountIdRow(CLDBS3ServerProto.CLDBS3AccountIdRow row, Collection<String> columnsToPut,
                        Collection<String> columnsToDelete) {
        this.row = row;
        // Copying into new HashSets merges duplicate names and detaches this row from later
        // changes to the caller's collections; a null collection throws here.
        this.columnsToPut = new HashSet<>(columnsToPut);
        this.columnsToDelete = new HashSet<>(columnsToDelete);
    }

    public CLDBS3ServerProto.CLDBS3AccountIdRow getOnDiskRow() {
        return row;
    }

    public int getAid() {
        return row.getAccountId();
    }

    public iam.IAMAccountRecord getAccountRecord() {
        return row.getAInfo();
    }

    public String getAccountName() {
        return getAccountRecord().getName();
    }

    public String getDomainName() {
        return getAccountRecord().getDomain();
    }

    public long getRoot() { return getAccountRecord().getRoot(); }

    public byte[] getDefBucketPolicy() {
        // An unset field serializes to an empty array, so a row without a policy still yields
        // non-null bytes.
        return row.getDefBucketPolicy().toByteArray();
    }

    public byte[] getAccessControl() {
        return row.getAcl().toByteArray();
    }

    public boolean getAuditEnable() {
        return row.getAuditEnable();
    }

    public boolean getForceAuditEnable() {
        return row.getForceAuditEnable();
    }

    public iam.IAMAccountStatsRecord getOnDiskStats() {
        return row.getAccountStats();
    }

    public long getUserVersion() {
        return getAccountRecord().getUserVersion();
    }

    public long getGroupVersion() {
        return getAccountRecord().getGroupVersion();
    }

    public long getPolicyVersion() {
        return getAccountRecord().getPolicyVersion();
    }

    public int getMaxUid() {
        return getAccountRecord().getMaxUid();
    }

    public int getMaxGid() {
        return getAccountRecord().getMaxGid();
    }

    public int getMaxPid() {
        return getAccountRecord().getMaxPid();
    }

    /**
     * This checks whether the field is present, whereas getInProgressTxn returns the protobuf
     * default instance when it is absent, so check this first if absence matters.
     */
    public boolean isTxnInProgress() {
        return row.hasTxnInProgress();
    }

    public CLDBS3ServerProto.AccountTxnInProgress getInProgressTxn() {
        return row.getTxnInProgress();
    }

    public boolean isDeleteInProgress() {
        return row.hasDeleteInProgress();
    }

    public CLDBS3ServerProto.AccountRemoveTxnInProgress getDeleteInProgressTxn() {
        return row.getDeleteInProgress();
    }

    /**
     * The status is reset to 0 first, so a successful call always leaves 0. Example: put {ainfo,
     * acl} and delete {acl} intersect in {acl}, so the status becomes nonzero with a message
     * naming acl and the method returns null; callers must test for null before using the payload.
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

        if(columnsToPut.contains(AccountHelper.AID_TABLE_COLUMN_AINFO)) {
            valueMap.put(AccountHelper.AID_TABLE_COLUMN_AINFO, getAccountRecord().toByteArray());
        }
        if(columnsToPut.contains(AccountHelper.AID_COLUMN_DEFAULT_BUCKET_POLICY)) {
            valueMap.put(AccountHelper.AID_COLUMN_DEFAULT_BUCKET_POLICY, getDefBucketPolicy());
        }
        if(columnsToPut.contains(AccountHelper.AID_COLUMN_ACL)) {
            valueMap.put(AccountHelper.AID_COLUMN_ACL, getAccessControl());
        }
        if(columnsToPut.contains(AccountHelper.AID_COLUMN_TXN_IN_PROGRESS)) {
            // If the row has no in-progress transaction, the default instance is written, which
            // serializes to an empty byte array.
            valueMap.put(AccountHelper.AID_COLUMN_TXN_IN_PROGRESS, getInProgressTxn().toByteArray());
        }
        if(columnsToPut.contains(AccountHelper.AID_COLUMN_DELETE_IN_PROGRESS)) {
            valueMap.put(AccountHelper.AID_COLUMN_DELETE_IN_PROGRESS,getDeleteInProgressTxn().toByteArray());
        }

        if(columnsToPut.contains(AccountHelper.AID_COLUMN_STATS)) {
            valueMap.put(AccountHelper.AID_COLUMN_STATS, getOnDiskStats().toByteArray());
        }

        // Booleans are stored as a single byte, 1 for true and 0 for false.
        if(columnsToPut.contains(AccountHelper.AID_COLUMN_AUDIT_ENABLE)) {
            valueMap.put(AccountHelper.AID_COLUMN_AUDIT_ENABLE,
                    new byte[]{(byte) (getAuditEnable() ? 1 : 0)});
        }

        if(columnsToPut.contains(AccountHelper.AID_COLUMN_FORCE_AUDIT_ENABLE)) {
            valueMap.put(AccountHelper.AID_COLUMN_FORCE_AUDIT_ENABLE,
                    new byte[]{(byte) (getForceAuditEnable() ? 1 : 0)});
        }

        return new S3DBPayload(valueMap, deleteColumns);
    }



    /**
     * Only the id and account-record fields appear here; policy, ACL, audit flags, stats and the
     * column sets are left to dump.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(" accountId:  ");
        sb.append(getAid());
        sb.append(" accountName: ");
        sb.append(getAccountName());
        sb.append(" domainName: ");
        sb.append(getDomainName());

        sb.append(" root: ");
        sb.append(getRoot());

        sb.append(" userVersion: ");
        sb.append(getUserVersion());
        sb.append(" groupVersion: ");
        sb.append(getGroupVersion());
        sb.append(" policyVersion: ");
        sb.append(getPolicyVersion());

        sb.append(" maxUid: ");
        sb.append(getMaxUid());
        sb.append(" maxGid: ");
        sb.append(getMaxGid());
        sb.append(" maxPid: ");
        sb.append(getMaxPid());

        return sb.toString();
    }


    /**
     * Detailed dump of the row, including the pending put and delete columns.
     *
     * @return string dump of the row
     */
    public String dump() {
        // The delete-in-progress field is printed even when unset (as the default instance), and
        // the column sets come out in HashSet iteration order, so their order is not stable
        // between runs.
        StringBuilder sb = new StringBuilder(toString());
        sb.append(" deleteInProgress: ");
        sb.append(row.getDeleteInProgress());
        sb.append(" putColumns: ");
        sb.append(new ArrayList<>(columnsToPut));
        sb.append(" delColumns: ");
        sb.append(new ArrayList<>(columnsToDelete));
        return sb.toString();
    }

}
