package com.galvitor.fs.cldb;

import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeInfoInMemory implements Filterable {

  private static final Logger LOG = LogManager.getLogger(VolumeInfoInMemory.class);

  private Lock volumeLock;
  private Lock snapshotsLock;
  private Lock atomicOpLock;

  private long owned;
  private long shared;
  private long logicalUsed;
  private long totalData;
  private long offloaded;
  private long purged;
  private long cldbVolSnapshotsOwnedSize;

  private int aeId;
  private boolean partlyOutOfTopology;
  private CLDBProto.VolumeProperties volumeProperties;
  // Snapshots that are in the process of removal.
  private Map<Integer, Integer> ssRemovalInProgress;

  // In-memory copy of the snapshots of this volume, keyed by snapshot id
  private Hashtable<Integer, CLDBProto.SnapshotInfo> snapshotInfos;
  private int[] replicationList;
  private Map<String, CLDBProto.Note> volumeNotesMap;

  private final CLDBConfiguration conf;
  private final Table tableStore;

  // Return array of volume notes names and their corresponding notes.
  private List<CLDBProto.NoteEntry> getNoteEntries() {
    // A volume without notes has a null map, so an empty list is returned.
    if (volumeNotesMap == null) {
      return new ArrayList<CLDBProto.NoteEntry>(0);
    }
    Set<String> notenameSet = volumeNotesMap.keySet();
    List<CLDBProto.NoteEntry> noteEntries = new ArrayList<CLDBProto.NoteEntry>(notenameSet.size());
    if (notenameSet.size() == 0) {
      return noteEntries;
    }
    for (String name : notenameSet) {
      CLDBProto.NoteEntry ent = CLDBProto.NoteEntry.newBuilder().setNoteName(name).setNote(volumeNotesMap.get(name)).build();
      noteEntries.add(ent);
    }
    LOG.debug("getNoteEntries: returning {} entries", noteEntries.size());
    return noteEntries;
  }

  CLDBProto.Note getNoteByName(String noteName) {
    if (volumeNotesMap == null) {
      return null;
    }
    return volumeNotesMap.get(noteName);
  }

  void updateNoteIncore(String noteName, CLDBProto.Note note) {
    // The map is created on the first note. Notes in the unresolved state are logged as added, all
    // others as resolved.
    if (volumeNotesMap == null) {
      volumeNotesMap = new ConcurrentHashMap<String, CLDBProto.Note>();
    }
    volumeNotesMap.put(noteName, note);
    LOG.debug(
        "Note updated on volume {}{} Note name: {}",
        getVolumeName(),
        note.getState() == CLDBProto.NoteStateEnum.NOTE_STATE_UNRESOLVED ? ". Added new note."
                                                                              : ". Resolved note.",
        noteName);
  }

  /**
   * Takes the count from the given list. The other overload uses the in-memory snapshot table.
   */
  private CLDBProto.VolumeProperties fixNumSnapshotsInVolumeProperties(
      CLDBProto.VolumeProperties volProperties, List<CLDBProto.SnapshotInfo> snapshotInfos) {
    return CLDBProto.VolumeProperties.newBuilder(volProperties).setNumSnapshots(snapshotInfos.size()).build();
  }

  private CLDBProto.VolumeProperties fixNumSnapshotsInVolumeProperties(CLDBProto.VolumeProperties volProperties) {
    return CLDBProto.VolumeProperties.newBuilder(volProperties).setNumSnapshots(snapshotInfos.size()).build();
  }

  void addSnapshotInfo(CLDBProto.SnapshotInfo sInfo) {
    snapshotsLock.lock();
    try {
      snapshotInfos.put(sInfo.getSnapshotId(), sInfo);
    } finally {
      snapshotsLock.unlock();
    }
    // The count is refreshed after snapshotsLock is released, so this path never holds it together
    // with volumeLock.
    incrNumSnapshots();
  }

  // Replaces the stored info of a snapshot without changing the snapshot count.
  void updateSnapshotInfo(CLDBProto.SnapshotInfo sInfo) {
    snapshotsLock.lock();
    try {
      snapshotInfos.put(sInfo.getSnapshotId(), sInfo);
    } finally {
      snapshotsLock.unlock();
    }
  }

  // return true if it was the first to mark it
  private boolean markForRemoval(Integer snapshotId) {
    Integer prevId = null;
    synchronized (this) {
      if ((ssRemovalInProgress != null) && ssRemovalInProgress.containsKey(snapshotId)) {
        prevId = ssRemovalInProgress.get(snapshotId);
      } else {
        if (ssRemovalInProgress == null) {
          ssRemovalInProgress = new HashMap<>();
        }
        prevId = ssRemovalInProgress.put(snapshotId, snapshotId);
      }
    }
    return (prevId == null);
  }

  void unMarkRemoval(Integer snapshotId) {
    synchronized (this) {
      if (ssRemovalInProgress != null) {
        ssRemovalInProgress.remove(snapshotId);
        // The map is set back to null once empty, so every reader must check for null before using
        // it.
        if (ssRemovalInProgress.isEmpty()) {
          ssRemovalInProgress = null;
        }
      }
    }
  }

  // returns true if the snapshots lock could not be taken or the snapshot is being removed
  boolean updateSnapshotContainerSize(
      int snapId, int snapCid, int ownedSizeMB, int sharedSizeMB) {
    boolean gotLock = false;
    try {
      gotLock = snapshotsLock.tryLock(10, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // ignore this exception as gotLock must be false
    }
    if (!gotLock) {
      return true;
    }
    try {
      CLDBProto.SnapshotInfo snapInfo = snapshotInfos.get(snapId);
      if (snapInfo == null) {
        // Might have beeen marked for removal if deleted earlier
        return false;
      }

      // Size updates for a snapshot marked for removal are dropped and reported as true, so the
      // sizes are not written back while it is being deleted.
      synchronized (this) {
        if ((ssRemovalInProgress != null)
            && ssRemovalInProgress.containsKey(snapInfo.getSnapshotId())) {
          return true;
        }
      }
      CLDBProto.SnapshotInfo newSnapshotInfo =
          SnapshotDB.getInstance().updateContainerSize(snapCid, ownedSizeMB, sharedSizeMB, snapInfo);
      if (newSnapshotInfo != null) {
        snapshotInfos.put(newSnapshotInfo.getSnapshotId(), newSnapshotInfo);
      }
      return false;
    } finally {
      snapshotsLock.unlock();
    }
  }

  /**
   * Updates the size information of a snapshot for all the given snapshot
   * containers in one batch.
   */
  boolean updateBatchSnapshotContainerSize(
      int snapId, ArrayList<CLDBProto.FileServerActiveContainerReportRequest.SnapshotContainer> sCntrs) {
    // Try lock to prevent the snapshot removal to happen concurrently
    boolean gotLock = false;
    try {
      gotLock = snapshotsLock.tryLock(10, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // ignore this exception as gotLock must be false
    }
    if (!gotLock) {
      return true;
    }
    try {
      CLDBProto.SnapshotInfo snapInfo = snapshotInfos.get(snapId);
      if (snapInfo == null) {
        // Might have beeen marked for removal if deleted earlier
        return false;
      }

      synchronized (this) {
        if ((ssRemovalInProgress != null)
            && ssRemovalInProgress.containsKey(snapInfo.getSnapshotId())) {
          return true;
        }
      }
      CLDBProto.SnapshotInfo newSnapshotInfo =
          SnapshotDB.getInstance().updateContainersSize(snapInfo, sCntrs);
      if (newSnapshotInfo != null) {
        snapshotInfos.put(newSnapshotInfo.getSnapshotId(), newSnapshotInfo);
        LOG.debug("FileServerActiveContainerReport SnapshotContainerSizeUpdate: "
                + "snapshot ID: {} new owned sizeMB: {} new shared sizeMB: {}",
                snapId, newSnapshotInfo.getSnapshotOwnedSizeMB(), newSnapshotInfo.getSnapshotSharedSizeMB());
      } else {
        LOG.debug("Error updating snapshot info in table");
      }
      return false;
    } finally {
      snapshotsLock.unlock();
    }
  }

  /**
   * Returns 22 if the snapshot is not in memory and 0 if the delete time is already set. The table
   * is written first, and the in-memory copy changes only if that write returns 0. Otherwise the
   * table status is returned.
   */
  int updateSnapshotDeleteTime(int snapId, long deleteTime) {
    snapshotsLock.lock();
    try {
      CLDBProto.SnapshotInfo snapInfo = snapshotInfos.get(snapId);
      if (snapInfo == null) {
            // Might have been removed already
        return 22;
      }
      if (snapInfo.getDeleteTime() == deleteTime) {
            // nothing to do
        return 0;
      }
      CLDBProto.SnapshotInfo newSInfo = CLDBProto.SnapshotInfo.newBuilder(snapInfo).setDeleteTime(deleteTime).build();
      int status = SnapshotDB.getInstance().insertSnapshotInfo(newSInfo);
      if (status == 0) {
        snapshotInfos.put(newSInfo.getSnapshotId(), newSInfo);
      } else {
        LOG.debug(
            "Error updating snapshot info for {} in table status:{}",
            newSInfo.getSnapshotId(),
            status);
        return status;
      }
    } finally {
      snapshotsLock.unlock();
    }
    return 0;
  }

  // returns an unmodifiable copy of the snapshot infos
  public Collection<CLDBProto.SnapshotInfo> getSnapshotInfosImmutable() {
    snapshotsLock.lock();
    try {
      // The values are copied while the lock is held, so later snapshot changes do not show in the
      // returned collection.
      return Collections.unmodifiableCollection(new ArrayList<>(snapshotInfos.values()));
    } finally {
      snapshotsLock.unlock();
    }
  }

  List<CLDBProto.VolumeReplicationInfo> getVolumeReplicationInfo() {
    List<CLDBProto.VolumeReplicationInfo> replList = new ArrayList<>();
    int numContainers = 0;
    for (int rf = 0; rf < replicationList.length; rf++) {
      numContainers += replicationList[rf];
    }
    // With no containers, an empty list is returned, which also avoids dividing by zero.
    if (numContainers == 0) {
      return replList;
    }
    for (int rf = 0; rf < replicationList.length; rf++) {
      // Integer division truncates, so the percents may sum to less than 100. For example, {1, 2}
      // gives 33 and 66. The list index is used as rf.
      int percent = (100 * replicationList[rf]) / numContainers;
      CLDBProto.VolumeReplicationInfo vrInfo = CLDBProto.VolumeReplicationInfo.newBuilder().setRf(rf).setPercent(percent).build();
      replList.add(vrInfo);
    }
    return replList;
  }

  /**
   * The count is set from the size of the in-memory snapshot table rather than incremented, so
   * repeated calls give the same result.
   */
  private void incrNumSnapshots() {
    volumeLock.lock();
    try {
      int numSnapshots = volumeProperties.getNumSnapshots();
      volumeProperties = fixNumSnapshotsInVolumeProperties(volumeProperties);
      // With this feature enabled, the count is kept only in memory and never written to the
      // table.
      if (conf.isFeatureEnabled("cldb.feature.volumenumsnapshots.incache.enabled")) {
        return;
      }
      // The table is written only when the recomputed count differs from the old one.
      if (numSnapshots != volumeProperties.getNumSnapshots()) {
        tableStore.updateVolumeProperties(optimizeVolPropsForTable(volumeProperties));
      }
    } finally {
      volumeLock.unlock();
    }
  }

  private void decrNumSnapshots() {
    volumeLock.lock();
    try {
      int numSnapshots = volumeProperties.getNumSnapshots();
      volumeProperties = fixNumSnapshotsInVolumeProperties(volumeProperties);
      if (conf.isFeatureEnabled("cldb.feature.volumenumsnapshots.incache.enabled")) {
        return;
      }
      if (numSnapshots != volumeProperties.getNumSnapshots()) {
        tableStore.updateVolumeProperties(optimizeVolPropsForTable(volumeProperties));
      }
    } finally {
      volumeLock.unlock();
    }
  }

  public long getSnapshotOwned() {
    long owned = 0;
    int volumeId = getVolumeId();
    // For the kv store volume, the stored cldbVolSnapshotsOwnedSize is used instead of summing the
    // snapshot infos.
    if (volumeId == conf.getKvStoreVID()) {
      owned += cldbVolSnapshotsOwnedSize;
    } else {
      snapshotsLock.lock();
      for (CLDBProto.SnapshotInfo sInfo : snapshotInfos.values()) {
        owned += sInfo.getSnapshotOwnedSizeMB();
      }
      snapshotsLock.unlock();
    }
    return owned;
  }

  public void addContainerSizeToVolume(CLDBProto.ContainerType cType, ContainerSizeInfoBuilder newSzB) {
    // All volume counters change together under atomicOpLock. The AE total is updated after the
    // lock is released and adds owned plus shared MB.
    atomicOpLock.lock();
    try {
      incrNumContainers(cType);
      owned += newSzB.getContainerOwnedSizeMB();
      shared += newSzB.getContainerSharedSizeMB();
      logicalUsed += newSzB.getContainerLogicalSizeMB();
      totalData += newSzB.getChainDataSizeMB();
      offloaded += newSzB.getChainOffloadedSizeMB();
      purged += newSzB.getChainPurgedSizeMB();
      updateS3VolumeStats(newSzB);
    } finally {
      atomicOpLock.unlock();
    }
    getAeInfoInMemory().addAndGet(newSzB.getContainerOwnedSizeMB() + newSzB.getContainerSharedSizeMB());
  }

  public boolean isPartlyOutOfTopology() {
    return partlyOutOfTopology;
  }

  public Collection<CLDBProto.SnapshotInfo> getSnapshotInfos() {
    snapshotsLock.lock();
    try {
      return new ArrayList<>(snapshotInfos.values());
    } finally {
      snapshotsLock.unlock();
    }
  }

  public int getAeId() {
    return aeId;
  }
}
