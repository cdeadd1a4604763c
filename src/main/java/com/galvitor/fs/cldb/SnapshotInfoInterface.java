/*
 * Contract for snapshot metadata. It fetches a snapshot's info by id and name, or by id with a
 * deep-copy choice, and can return all infos at once. It lists snapshots of one volume, of given
 * ids or of all, with a field selection and filters. Other calls insert, delete or remove infos
 * and map a snapshot id to its volume id. Seed calls set the snapcid and snapshot id counters,
 * which the current and new snapshot id calls read and advance.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;

import java.util.BitSet;
import java.util.List;

public interface SnapshotInfoInterface {

    public CLDBProto.SnapshotInfo getSnapshotInfo(int snapshotId, String snapshotName);

    public CLDBProto.SnapshotInfo getSnapshotInfo(int snapshotId, boolean isDeepCopy);

    public List<CLDBProto.SnapshotInfo> getAllSnapshotInfoValues();

    public CLDBProto.SnapshotInfo snapshotRemove(CLDBProto.VolumeProperties vProp,
                                                 CLDBProto.SnapshotInfo sInfo,
                                                 Status status);

    public int insertSnapshotInfo(CLDBProto.SnapshotInfo snapInfo);

    public List<CLDBProto.SnapshotInfo> snapshotList(int volumeId);

    /**
     * Each filtered overload declares InvalidFilterException, so a filter that cannot be applied
     * surfaces as that checked exception rather than an empty list.
     */
    public List<CLDBProto.SnapshotInfo> snapshotList(List<Integer> fids,
                                                     BitSet fields,
                                                     List<CLIProto.Filter> filters)
            throws InvalidFilterException;

    public List<CLDBProto.SnapshotInfo> snapshotList(List<Integer> fids,
                                                     BitSet fields,
                                                     List<CLIProto.Filter> filters,
                                                     boolean waitForUpdate) throws InvalidFilterException;

    public List<CLDBProto.SnapshotInfo> snapshotList(BitSet fields,
                                                     List<CLIProto.Filter> filters)
            throws InvalidFilterException;

    public int deleteSnapshotInfo(CLDBProto.SnapshotInfo snapInfo);

    public Integer getVolumeIdFromSnapId(Integer snapId);

    public void initSnapcidSeed(Integer newSeed);

    public void initSnapshotIdSeed(Integer newSnapId);

    public int getCurrentSnapshotId();

    public int getNewSnapshotId();
}
