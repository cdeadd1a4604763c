/*
 * Wraps one stored group-name row, which holds a group name, its group id, a validity flag and an
 * in-progress marker, together with the column names to write and to remove when it is stored.
 * Unlike GroupIdRow, both column sets can grow after construction. getPutPayload checks that the
 * two sets share no name and then serializes the chosen columns from the wrapped row.
 */
package com.galvitor.fs.cldbs3server.group;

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

class GroupNameRow {
    private CLDBS3ServerProto.CLDBS3GroupNameRow row;

    private HashSet<String> columnsToPut;
    private HashSet<String> columnsToDelete;

    public GroupNameRow(CLDBS3ServerProto.CLDBS3GroupNameRow row) {
        this.row = row;
        this.columnsToPut = new HashSet<>();
        this.columnsToDelete = new HashSet<>();
    }

    public GroupNameRow(CLDBS3ServerProto.CLDBS3GroupNameRow row, Collection<String> putColumns,
            Collection<String> delColumns) {
        this.row = row;
        // The given collections are copied, so later changes to them do not affect this row.
        this.columnsToPut = new HashSet<>(putColumns);
        this.columnsToDelete = new HashSet<>(delColumns);
    }

    public CLDBS3ServerProto.CLDBS3GroupNameRow getOnDiskRow() {
        return row;
    }

    public String getGroupName() {
        return row.getGroupName();
    }

    public long getGid() {
        return row.getGroupId();
    }

    public boolean isValid() {
        return row.getIsValid();
    }

    public boolean isTxnInProgress() {
        // Reports whether the in-progress field is present in the proto, whatever its stored
        // value.
        return row.hasInProgress();
    }

    /**
     * These calls add names to the sets, so calling one again with the same name has no effect.
     */
    void addColumnsToPut(Collection<String> columns) {
        columnsToPut.addAll(columns);
    }

    void addColumnsToDelete(Collection<String> columns) {
        columnsToDelete.addAll(columns);
    }

    /**
     * Returns putPayload for the row to be persisted in the database
     */
    S3DBPayload getPutPayload(S3Status status) {
        status.setStatus(0);

        // A name in both sets makes the method return null with code 5.
        Set<String> intersection = new HashSet<>(columnsToPut);
        intersection.retainAll(columnsToDelete);
        if (!intersection.isEmpty()) {
            status.setStatus(5);
            status.setMsg("Columns can't be in both put and delete: " + intersection.toString());
            return null;
        }

        List<String> deleteColumns = new ArrayList<>(columnsToDelete);
        Map<String, byte[]> valueMap = new HashMap<>();

        // Only the gid, is-valid and in-progress columns produce values. The gid is written as
        // long bytes, and the two flags as boolean bytes.
        if (columnsToPut.contains(GroupHelper.GN_COLUMN_GID)) {
            valueMap.put(GroupHelper.GN_COLUMN_GID, S3ServerDbStore.getBytesFromLong(getGid()));
        }

        if (columnsToPut.contains(GroupHelper.GN_COLUMN_IS_VALID)) {
            valueMap.put(GroupHelper.GN_COLUMN_IS_VALID, S3ServerDbStore.getBytesFromBoolean(isValid()));
        }

        if (columnsToPut.contains(GroupHelper.GN_COLUMN_IN_PROGRESS)) {
            // The value written comes from isTxnInProgress, so true is written whenever the field
            // is present.
            valueMap.put(GroupHelper.GN_COLUMN_IN_PROGRESS, S3ServerDbStore.getBytesFromBoolean(isTxnInProgress()));
        }

        return new S3DBPayload(valueMap, deleteColumns);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder (" groupName: ");
        sb.append(getGroupName());
        sb.append(" groupId: ");
        sb.append(getGid());
        sb.append(" isValid: ");
        sb.append(isValid());
        return sb.toString();
    }

    /**
     * Row dump for debugging
     */
    public String dump() {
        // Adds the in-progress marker and both column sets to the toString output.
        StringBuilder sb = new StringBuilder(toString());
        sb.append(" inProgress: ");
        sb.append(isTxnInProgress());
        sb.append(" putColumns: ");
        sb.append(new ArrayList<>(columnsToPut));
        sb.append(" delColumns: ");
        sb.append(new ArrayList<>(columnsToDelete));
        return sb.toString();
    }

}
