/*
 * Wraps one stored group-id row, which holds a group id, its IAM group record and a
 * delete-in-progress flag, together with the column names to write and to remove when it is
 * stored. The getters read straight from the wrapped proto. getPutPayload builds a store payload
 * from the two column sets, and toString and dump format the row for logs.
 */
package com.galvitor.fs.cldbs3server.group;

import com.galvitor.fs.cldbs3server.S3Status;
import com.galvitor.fs.cldbs3server.store.S3DBPayload;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.iam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class GroupIdRow {
    private CLDBS3ServerProto.CLDBS3GroupIdRow row;

    /**
     * Names in columnsToPut take their values from the wrapped row when getPutPayload runs, and
     * names in columnsToDelete are removed from the store. No name may appear in both sets.
     */
    private HashSet<String> columnsToPut;
    private HashSet<String> columnsToDelete;

    public GroupIdRow(CLDBS3ServerProto.CLDBS3GroupIdRow row) {
        this.row = row;
        this.columnsToPut = new HashSet<>();
        this.columnsToDelete = new HashSet<>();
    }

    public GroupIdRow(CLDBS3ServerProto.CLDBS3GroupIdRow row, Collection<String> putColumns,
            Collection<String> delColumns) {
        this.row = row;
        // The given collections are copied into new sets, so later changes to them do not affect
        // this row.
        this.columnsToPut = new HashSet<>(putColumns);
        this.columnsToDelete = new HashSet<>(delColumns);
    }

    public CLDBS3ServerProto.CLDBS3GroupIdRow getOnDiskRow() {
        return row;
    }

    public long getGid() {
        return row.getGroupId();
    }

    public String getGroupName() {
        return row.getGInfo().getName();
    }

    public iam.IAMGroupRecord getGroupRecord() {
        return row.getGInfo();
    }
    public List<Long> getUsers() {
        return getGroupRecord().getUsersList();
    }

    public List<Integer> getPolicies() {
        return getGroupRecord().getPolicyIdsList();
    }

    public boolean isDeleteInProgress() {
        // The presence check makes an unset field read as false.
        return row.hasDeleteInProgress() && row.getDeleteInProgress();
    }

    /**
     * Returns putPayload for the row to be persisted in the database
     */
    S3DBPayload getPutPayload(S3Status status) {
        status.setStatus(0);

        // For example, if both sets contain the ginfo column, the method returns null with code 5
        // and a message naming that column.
        Set<String> intersection = new HashSet<>(columnsToPut);
        intersection.retainAll(columnsToDelete);
        if (!intersection.isEmpty()) {
            status.setStatus(5);
            status.setMsg("Columns can't be in both put and delete: " + intersection.toString());
            return null;
        }

        List<String> deleteColumns = new ArrayList<>(columnsToDelete);
        Map<String, byte[]> valueMap = new HashMap<>();

        // Only the ginfo and delete-in-progress columns produce values. Any other name in
        // columnsToPut adds nothing to the map.
        if (columnsToPut.contains(GroupHelper.GID_COLUMN_GINFO)) {
            valueMap.put(GroupHelper.GID_COLUMN_GINFO, getGroupRecord().toByteArray());
        }

        if (columnsToPut.contains(GroupHelper.GID_COLUMN_DELETE_IN_PROGRESS)  ){
            valueMap.put(GroupHelper.GID_COLUMN_DELETE_IN_PROGRESS,
                    S3ServerDbStore.getBytesFromBoolean(isDeleteInProgress()));
        }

        return new S3DBPayload(valueMap, deleteColumns);
    }


    // Override the toString method to convert the group id information to String
    @Override
    public String toString() {
        // Leaves out the delete flag and the column sets; dump adds them.
        StringBuilder sb = new StringBuilder (" groupId:  ");
        sb.append(getGid());

        iam.IAMGroupRecord gInfo = row.getGInfo();
        sb.append(" groupName: ");
        sb.append(gInfo.getName());
        sb.append(" policyIds: ");
        sb.append(gInfo.getPolicyIdsList());
        sb.append(" users: ");
        sb.append(gInfo.getUsersList());

        return sb.toString();
    }

    /**
     * Row dump for debugging
     */
    public String dump() {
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
