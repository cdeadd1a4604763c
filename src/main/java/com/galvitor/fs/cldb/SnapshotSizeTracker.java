package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotSizeUpdateInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Follows one snapshot's size update: the snapshot containers (snapcids) whose sizes were asked
 * from the file servers and are still awaited. Each reported size is written to the snapshot
 * database as it arrives.
 */
public class SnapshotSizeTracker {
  private static final Log LOG = LogFactory.getLog(SnapshotSizeTracker.class);

  private final int snapshotId;
  private final int volumeId;
  private final long creationTime;
  private final Set<Integer> pendingSnapcids = new LinkedHashSet<Integer>();

  public SnapshotSizeTracker(int snapshotId, int volumeId) {
    this.snapshotId = snapshotId;
    this.volumeId = volumeId;
    this.creationTime = System.currentTimeMillis();
  }

  public int getSnapshotId() {
    return snapshotId;
  }

  public int getVolumeId() {
    return volumeId;
  }

  public long getCreationTime() {
    return creationTime;
  }

  public synchronized void addSnapcid(int snapCid) {
    pendingSnapcids.add(snapCid);
  }

  public synchronized List<Integer> getPendingSnapcids() {
    return new ArrayList<Integer>(pendingSnapcids);
  }

  /**
   * Records one snapcid's size. Returns 2 when the snapcid is not awaited (unknown or reported
   * twice), 22 when the tracker is finished with (the snapshot is gone, or this was the last
   * snapcid awaited) and 0 while more reports are awaited.
   */
  public synchronized int updateSnapcidSize(Integer snapCid, int ownedSizeMB, int sharedSizeMB) {
    if (!pendingSnapcids.remove(snapCid)) {
      return 2;
    }
    SnapshotDB snapshotDB = SnapshotDB.getInstance();
    SnapshotInfo sInfo = snapshotDB.getSnapshotInfo(snapshotId, false);
    if (sInfo == null) {
      LOG.info("Snapshot " + snapshotId + " no longer exists; dropping its size update");
      return 22;
    }
    snapshotDB.updateContainerSize(snapCid, ownedSizeMB, sharedSizeMB, sInfo);
    if (pendingSnapcids.isEmpty()) {
      LOG.debug("Size update done for snapshot " + snapshotId);
      return 22;
    }
    return 0;
  }

  public synchronized void getSizeUpdateInfo(SnapshotSizeUpdateInfo.Builder sizeUpdateInfo) {
    sizeUpdateInfo.addScheduledSnapshot(snapshotId);
  }
}
