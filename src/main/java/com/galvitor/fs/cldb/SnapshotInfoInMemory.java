/*
 * Adapts a snapshot's SnapshotInfo to the CLI filter framework. For a filter's field id,
 * getValueInData reads the matching value out of the record and getValueInFilter reads the
 * comparison value out of the filter. Both switch over the same set of fields, so each side of a
 * filter comes from the same field id.
 */
package com.galvitor.fs.cldb;

import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;

/**
 * In-memory class to apply the filter on SnapshotInfo
 */
class SnapshotInfoInMemory implements Filterable  {

    CLDBProto.SnapshotInfo sInfo = null;

    SnapshotInfoInMemory(CLDBProto.SnapshotInfo sInfo) {
        this.sInfo = sInfo;
    }

    @Override
    public Object getValueInData(CLIProto.Filter filter) {
        int field = filter.getFieldId();
        // Most fields come straight from the stored record; the volume name and path are looked
        // up, and disk space is computed.
        switch(CLDBProto.SnapshotInfoFields.valueOf(field)) {
            case snapshotId: return this.sInfo.getSnapshotId();
            case snapshotName: return this.sInfo.getSnapshotName();
            case rwVolumeId: return this.sInfo.getRwVolumeId();
            case rwVolumeName:
                // The volume name is not in the snapshot record. It is read from the live volume
                // map by the snapshot's read-write volume id, so it reflects the volume's current
                // properties.
                CLDBProto.VolumeProperties vProps =
                        CLDBServerHolder.getInstance().getVolumeMap().getVolumeProperties(
                                this.sInfo.getRwVolumeId());
                return vProps.getVolumeName();
            case volumePath:
                // The mount path is found the same way, from the volume map at the time of
                // filtering.
                return CLDBServerHolder.getInstance().getVolumeMap().getVolumeProperties(
                        this.sInfo.getRwVolumeId()).getMountDir();
            // Disk space used is owned plus shared size; for example, 300 MB owned and 200 MB
            // shared filters as 500.
            case diskSpaceUsedMB: return this.sInfo.getSnapshotOwnedSizeMB() +
                    this.sInfo.getSnapshotSharedSizeMB();
            case creationTime: return this.sInfo.getCreateTime();
            case expiryTime: return this.sInfo.getDeleteTime();
            case cumulativeReclaimSizeMB: return this.sInfo.getSnapshotCumulativeReclaimSizeMB();
        }
        // Reached for any field id with no case above.
        return null;
    }

    @Override
    public Object getValueInFilter(CLIProto.Filter filter) {
        int snapshotInfoFieldId = filter.getFieldId();
        CLDBProto.SnapshotInfoFields enumVal = CLDBProto.SnapshotInfoFields.valueOf(snapshotInfoFieldId);
        switch(enumVal) {
            // Ids are read as 32-bit signed values, names and paths as strings, and sizes and
            // times as 64-bit signed values.
            case snapshotId:
            case rwVolumeId:
                return filter.getFieldVal().getValSignedInteger32();
            case snapshotName:
            case rwVolumeName:
            case volumePath:
                return filter.getFieldVal().getValString();
            case diskSpaceUsedMB:
            case creationTime:
            case expiryTime:
            case cumulativeReclaimSizeMB:
                return filter.getFieldVal().getValSignedInteger64();
        }
        // Fields without a case here give no filter value.
        return null;
    }
}
