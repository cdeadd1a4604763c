/*
 * Keeps the CLDB's view of one storage pool: its id, index and owning file server, heartbeat and
 * online tracking, reported used and capacity sizes, the sizes of containers moving in or out,
 * move and re-replication counters, and its label. Heartbeat reports arrive through updateStats,
 * which refreshes the sizes and recomputes diskUsedPercentage. The in/out-transit maps keep
 * running MB totals under the object's monitor, and every change to them recomputes the
 * percentage. A separate ReentrantLock, exposed through lock/unlock, guards label changes and the
 * pushing of used/capacity deltas into LabelStats. That push depends on prevUsed and prevCapacity
 * always holding the values last sent.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StoragePool {
  private static final Logger logger = LogManager.getLogger(StoragePool.class);

  private static final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();
  private static final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance(); 
  private String spid;
  private int onlineCount;
  /**
   * Kept in seconds: getOnlineTime compares it with currentTimeMillis()/1000.
   */
  private long upSince; // time of last online event.
  private long idx; // corresponds to MapR sp index name
  private long fileServerId;
  private long lastHeartBeat;
  private boolean offlined;
  private boolean reportedByFileserver;
  private boolean reReplicated;
  private boolean deleteInProgress;
  private boolean refillInProgress;// Set when a refill for the SP is in progress.
  private boolean detectedUnreportedEmptyOnCLDBStartup; // if at startup, the SP is not reported as per SP list in the heartbeat and 
                                                        // usedsize is 0.
  private boolean spIdxOnDisk;

  private boolean dareEnabled; 

  private int numDisks;
  private long usedSizeMB; // stored as reported by FS
  /**
   * prevUsed and prevCapacity hold the sizes last pushed to LabelStats, so updateLabelStats can
   * send only the difference.
   */
  private long prevUsed; // previously reported size used for label stats
  private long capacitySizeMB; // stored as reported by FS
  private long prevCapacity; // previously reported size used for label stats
  private int diskUsedPercentage;
  /**
   * Stays -1 until setDiskFullnessLevel is called; printable shows it as binIndex.
   */
  private int diskFullnessLevel;
  /**
   * Separate from the object monitor that guards the transit maps and counters; it is held only
   * around LabelStats updates in setLabel and updateLabelStats.
   */
  private ReentrantLock spLock;
  private long inTransitMB;
  private long outTransitMB;

  /**
   * Maps container id to size in MB; add and clear keep inTransitMB and outTransitMB equal to the
   * sums of these maps.
   */
  private Map<Integer, Long> inTransitContainers;
  private Map<Integer, Long> outTransitContainers;

  /**
   * Set by every clearOutTransitContainer call, even when the container was not tracked;
   * hadRecentContainerDeletes reads it.
   */
  private long lastContainersDeletedTime;

  private long moveInMB;
  private long moveOutMB;
  private long rereplMB;
  private int moveIn;
  private int moveOut;
  private int rerepl;
  private boolean hasPrevStats;
  private long prevMoveInMB;
  private long prevMoveOutMB;
  private long prevRereplMB;
  private int prevMoveIn;
  private int prevMoveOut;
  private int prevRerepl;

  private int  label;
  private boolean spCntrMapOnImprovedFanoutTable;

  public boolean isSpCntrMapOnImprovedFanoutTable() {
    return spCntrMapOnImprovedFanoutTable;
  }

  public void setSpCntrMapOnImprovedFanoutTable(boolean spCntrMapOnImprovedFanoutTable) {
    this.spCntrMapOnImprovedFanoutTable = spCntrMapOnImprovedFanoutTable;
  }



  private static final LabelStats labelStats = LabelStats.getInstance();

  /**
   * Sets the defaults that the public constructor builds on: one disk, fullness level -1, zero
   * sizes and new transit maps. Each construction increments the storage-pool metric.
   */
  private StoragePool(String spid,
                           long fileServerId,
                           long idx,
                           boolean idxOnDisk) {
    this.spid = spid;
    this.idx = idx;

    this.onlineCount = 0;
    this.upSince = 0;

    this.spIdxOnDisk = idxOnDisk;

    this.fileServerId = fileServerId;
    this.lastHeartBeat = 0;
    this.offlined = false;
    this.reportedByFileserver = false;
    this.reReplicated = false;
    this.detectedUnreportedEmptyOnCLDBStartup = false;

    this.usedSizeMB = 0;
    this.capacitySizeMB = 0;
    this.diskUsedPercentage = 0;
    this.diskFullnessLevel = -1;
    this.inTransitMB = 0;
    this.outTransitMB = 0;
    this.inTransitContainers = new HashMap<Integer, Long>();
    this.outTransitContainers = new HashMap<Integer, Long>();
    this.lastContainersDeletedTime = 0;

    this.hasPrevStats = false;

    this.moveIn = 0;
    this.moveInMB = 0;

    this.moveOut = 0;
    this.moveOutMB = 0;

    this.rerepl = 0;
    this.rereplMB = 0;

    this.dareEnabled = false;
    this.numDisks = 1;

    metrics.noOfSPs.inc();
    this.spLock = new ReentrantLock();
  }

  public StoragePool(String spid,
                     long fileServerId,
                     long idx,
                     boolean idxOnDisk,
                     int label, boolean spCntrMapOnImprovedFanoutTable) {
    this(spid, fileServerId, idx, idxOnDisk);
    this.label = label;
    this.spCntrMapOnImprovedFanoutTable = spCntrMapOnImprovedFanoutTable;

    // Used and capacity are still 0 at this point, which matches the initial
    // prevUsed/prevCapacity, so the first updateLabelStats sends the full reported sizes as its
    // delta.
    labelStats.initSpStats(spid, label, usedSizeMB, capacitySizeMB);
    logger.info("Created StoragePool object for spId {} with label {}", spid, label);
  }

  public void setNumDisks(int ndisks) {
    this.numDisks = ndisks;
  }

  public int getNumDisks() {
    return this.numDisks;
  }

  public void setDareEnabled() {
    this.dareEnabled = true;
  }

  public boolean isDareEnabled() {
    return this.dareEnabled;
  }

  public long getIdx() {
    return idx;
  }
  public void setIdx(long idx) {
    this.idx = idx;
  }

  public void setIdxOnDisk(boolean val) {
    spIdxOnDisk = val;
  }

  public boolean getIdxOnDisk() {
    return spIdxOnDisk;
  }

  public void lock() {
    spLock.lock();
  }

  public void unlock() {
    spLock.unlock();
  }

  /**
   * A report without a capacity is ignored entirely, so even the heartbeat time is not refreshed.
   * A valid report clears the offlined flag and the re-replicated flag, and lowers the
   * re-replication metric when that flag was set. The percentage is recomputed under the monitor
   * because the transit methods change its inputs under the same monitor.
   */
  public void updateStats(Common.StoragePoolInfo info) {
    if (!info.hasCapacitySizeMB()) {
      return;
    }
    lastHeartBeat = System.currentTimeMillis();
    offlined = false;

    if (reReplicated) {
      metrics.spReReplicate.inc(-1);
    }
    reReplicated = false;
    usedSizeMB = info.getUsedSizeMB();

    capacitySizeMB = info.getCapacitySizeMB();

    synchronized (this) {
      updateDiskUsedPercentage();
    }

    return;
  }

  /**
   * Each call counts one online event and restarts the online clock from spUpSince.
   */
  public void spOnlineSince(long spUpSince) {
    this.upSince = spUpSince;
    this.onlineCount++;
  }

  public int getOnlineCount() {
    return this.onlineCount;
  }

  /**
   * Example: with now at 1000 s and upSince at 940 s it returns 60; an upSince later than now
   * returns 0.
   */
  public long getOnlineTime() {
    long now = System.currentTimeMillis()/1000;

    // scrub a negative time to 0
    if (now < this.upSince) {
      return 0;
    }
    return now - this.upSince;
  }

  /**
   * Counts in-transit MB as used. Example: used 600, in-transit 200 and capacity 1000 give 80;
   * used 1100 gives 130, which is capped to 100. A zero capacity gives 100. Every caller holds the
   * monitor.
   */
  private void updateDiskUsedPercentage() {
    if (capacitySizeMB == 0) {
      diskUsedPercentage = 100;
    }
    else {
      int usedPercent = (int)((usedSizeMB + inTransitMB) * 100 / capacitySizeMB);
      diskUsedPercentage = Math.min(100, usedPercent);
    }
  }

  public int diskFullnessLevel() {
    return diskFullnessLevel;
  }

  void setDiskFullnessLevel(int level) {
    diskFullnessLevel = level;
  }

  /**
   * Example: capacity 1000, used 700 and in-transit 200 leave 100 free; when used plus in-transit
   * exceeds capacity, the result is 0 rather than negative.
   */
  public long freeMB() {
    long usedMB = usedSizeMB + inTransitMB;
    if (usedMB > capacitySizeMB) {
      return 0;
    }
    return capacitySizeMB - usedMB;
  }

  public long inTransitMB() {
    return inTransitMB;
  }

  public long outTransitMB() {
    return outTransitMB;
  }

  /**
   * Uses integer division, so 15 MB out of 1000 gives 1; a zero capacity gives 0.
   */
  public int outTransitPercentage() {
    if (capacitySizeMB == 0) {
      return 0;
    }
    return (int)(outTransitMB * 100 / capacitySizeMB);
  }

  /**
   * Re-adding a tracked cid replaces its old size instead of counting it twice. Example: cid 5
   * added at 100 and then at 150 raises inTransitMB by 150 in total, not 250.
   */
  public synchronized void addInTransitContainer(int cid, long sizeMB) {
    Long oldMB = inTransitContainers.put(cid, sizeMB);
    if (oldMB != null) {
      inTransitMB -= oldMB;
    }
    inTransitMB += sizeMB;
    updateDiskUsedPercentage();
  }

  /**
   * An untracked cid leaves the totals and the percentage unchanged.
   */
  public synchronized void clearInTransitContainer(int cid) {
    Long oldMB = inTransitContainers.remove(cid);
    if (oldMB != null) {
      inTransitMB -= oldMB;
      updateDiskUsedPercentage();
    }
  }

  public synchronized void addOutTransitContainer(int cid, long sizeMB) {
    Long oldMB = outTransitContainers.put(cid, sizeMB);
    if (oldMB != null) {
      outTransitMB -= oldMB;
    }
    outTransitMB += sizeMB;
    updateDiskUsedPercentage();
  }

  /**
   * The delete timestamp is updated even when cid was not tracked.
   */
  public synchronized void clearOutTransitContainer(int cid) {
    Long oldMB = outTransitContainers.remove(cid);
    if (oldMB != null) {
      outTransitMB -= oldMB;
      updateDiskUsedPercentage();
    }
    lastContainersDeletedTime = System.currentTimeMillis();
  }

  public synchronized int getInTransitContainersCount() {
    return inTransitContainers.size();
  }

  public synchronized int getOutTransitContainersCount() {
    return outTransitContainers.size();
  }

  /**
   * A deletion counts as recent for 60 seconds after the last clearOutTransitContainer call. With
   * the initial timestamp of 0, it returns false until the first such call.
   */
  public boolean hadRecentContainerDeletes() {
    return (System.currentTimeMillis() <= lastContainersDeletedTime +
            60000L);
  }

  /**
   * The count and the MB total change together under the monitor; the getters read them without
   * locking.
   */
  public void addMoveInMB(long sizeMB) {
    synchronized (this) {
      moveIn++;
      moveInMB += sizeMB;
    }
  }

  public int getMoveIn() {
    return moveIn;
  }

  public long getMoveInMB() {
    return moveInMB;
  }

  public void addMoveOutMB(long sizeMB) {
    synchronized (this) {
      moveOut++;
      moveOutMB += sizeMB;
    }
  }

  public int getMoveOut() {
    return moveOut;
  }

  public long getMoveOutMB() {
    return moveOutMB;
  }

  public void addRereplMB(long sizeMB) {
    synchronized (this) {
      rerepl++;
      rereplMB += sizeMB;
    }
  }

  public long getRerepl() {
    return rerepl;
  }

  public long getRereplMB() {
    return rereplMB;
  }

  public long getFileServerId() {
    return fileServerId;
  }

  public String getSpId() {
    return spid;
  }

  public long getCapacitySizeMB() {
    return capacitySizeMB;
  }

  public long getUsedSizeMB() {
    return usedSizeMB;
  }

  public void setFileServerId(long fileServerId) {
    this.fileServerId = fileServerId;
  }

  public int getDiskUsedPercentage() {
    return diskUsedPercentage;
  }
  public boolean hasRegistered() {
    return (lastHeartBeat != 0);
  }

  /**
   * If no heartbeat was ever recorded, lastHeartBeat is 0 and the result is the number of seconds
   * since the epoch.
   */
  public int getTimeSinceLastHeartbeat() {
    return (int)((System.currentTimeMillis() - lastHeartBeat)/1000);
  }

  /**
   * A pool never heard from is aged from the time this CLDB became master rather than from the
   * epoch.
   */
  public int lastHeartBeatSinceCLDBFailover() {
    if (lastHeartBeat == 0) {
      long masterSince = CLDBServerHolder.getInstance().getBecomeMasterTime();
      return (int) ((System.currentTimeMillis() - masterSince) / 1000);
    }
    return getTimeSinceLastHeartbeat();
  }

  public void setLastHeartBeat(long hbTime) {
    lastHeartBeat = hbTime;
  }

  /**
   * Invalid only when the age in seconds is strictly greater than the missed-heartbeat threshold.
   */
  public boolean lastHeartBeatInvalid() {
    return (lastHeartBeatSinceCLDBFailover() >
            CLDBServerHolder.getInstance().getMissedHeartbeatThresholdSeconds());
  }

  public boolean isHeartBeating() {
    return (!lastHeartBeatInvalid());
  }

  public boolean isReportedByFileserver() {
    return reportedByFileserver;
  }

  /**
   * Only a true value clears the unreported-empty-at-startup flag; false leaves that flag as it
   * was.
   */
  public void setReportedByFileserver(boolean val) {
    this.reportedByFileserver = val;
    if (val && detectedUnreportedEmptyOnCLDBStartup) {
      detectedUnreportedEmptyOnCLDBStartup = false;
    }
  }
  public boolean getOfflined() {
    return offlined;
  }

  public void setOfflined(boolean val) {
    this.offlined = val;
  }

  public boolean getReReplicated() {
    return reReplicated;
  }

  /**
   * The metric is incremented only on a false-to-true change; updateStats decrements it when a
   * report clears the flag.
   */
  public void setReReplicated(boolean val) {
    if (!reReplicated && val) {
      metrics.spReReplicate.inc();
    }
    reReplicated = val;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder(spid);

    return sb.toString();
  }

  public String printable(Topology topology) {
    StringBuilder sb = new StringBuilder("sp ");
    sb.append(spid);
    sb.append(" on fs ");
    sb.append(topology.getFileServerString(fileServerId));
    sb.append(" binIndex: ");
    sb.append(diskFullnessLevel);
    sb.append(" [ % ");
    sb.append(diskUsedPercentage);
    sb.append(" u ");
    sb.append(usedSizeMB);
    sb.append(" c ");
    sb.append(capacitySizeMB);
    sb.append(" in ");
    sb.append(inTransitMB);
    sb.append(" out ");
    sb.append(outTransitMB);
    sb.append("] ");

    return sb.toString();
  }

  public String getFormattedString(Topology topology) {
    StringBuilder sb = new StringBuilder("sp ");
    sb.append(spid);
    sb.append(" fs: ");
    sb.append(topology.getFileServerString(fileServerId));
    return sb.toString();
  }

  public boolean hasPrevStats() {
    return hasPrevStats;
  }

  public int getPrevMoveIn() {
    return prevMoveIn;
  }

  public long getPrevMoveInMB() {
    return prevMoveInMB;
  }

  public int getPrevMoveOut() {
    return prevMoveOut;
  }

  public long getPrevMoveOutMB() {
    return prevMoveOutMB;
  }

  public int getPrevRerepl() {
    return prevRerepl;
  }

  public long getPrevRereplMB() {
    return prevRereplMB;
  }

  /**
   * Copies the current counters into the prev fields without resetting the live counters, so later
   * differences are cumulative since creation.
   */
  public void saveStats() {
    hasPrevStats = true;

    prevMoveIn = moveIn;
    prevMoveInMB = moveInMB;

    prevMoveOut = moveOut;
    prevMoveOutMB = moveOutMB;

    prevRerepl = rerepl;
    prevRereplMB = rereplMB;
  }

  boolean getRefillInProgress() {
    return refillInProgress;
  }

  /**
   * Returns the previous value, so a caller can tell whether it was the one that changed the flag.
   */
  boolean setRefillInProgress(boolean value) {
    boolean prevValue = refillInProgress;
    refillInProgress = value;
    return prevValue;
  }

  boolean isUnreportedEmptyOnCLDBStartup() {
    return detectedUnreportedEmptyOnCLDBStartup;
  }

  void setDetectedUnreportedEmptyOnCLDBStartup(boolean value) {
    detectedUnreportedEmptyOnCLDBStartup = value;
  }

  boolean getDeleteInProgress() {
    return deleteInProgress;
  }

  boolean setDeleteInProgress(boolean value) {
     boolean prevValue = deleteInProgress;
     deleteInProgress = value;
     return prevValue;
  }

  public CLDBProto.StoragePoolProperties.Builder getMutableProperties() {
    // The spid is shortened through Util.shrinkSpId before it is stored in the properties.
    CLDBProto.StoragePoolProperties.Builder sp = CLDBProto.StoragePoolProperties.newBuilder().setSpid(Util.shrinkSpId(spid)).setServerId(fileServerId).setDeleteInProg(deleteInProgress).setRefillInProgress(refillInProgress).setLabelId(label).setSpCntrOnImprovedFanoutTable(spCntrMapOnImprovedFanoutTable);
    return sp;
  }

  /**
   * Unlike updateDiskUsedPercentage, this ignores inTransitMB and uses only usedSizeMB plus delta;
   * a zero capacity gives 100.
   */
  public int computeUsedPercentage(long delta) {
    synchronized (this) {
      if (capacitySizeMB == 0) {
        return 100;
      }
      return Math.min(100, (int) ((usedSizeMB + delta) * 100 / capacitySizeMB));
    }
  }

  /**
   * The current in-transit total plus the new container, minus any size already recorded for the
   * same cid. Example: in-transit 300, cid 7 already at 100 and a new size of 150 give 350; with
   * used 500 and capacity 1000 that is 85%. That percentage is mapped to a fullness level, whose
   * id is compared with maxLevel.
   */
  public synchronized boolean wouldExceedMaxSpLevel(int cid, int newContainerSize, int maxLevel) {
    long inTransitSize = inTransitMB + newContainerSize;
    if (inTransitContainers.get(cid) != null) {
      inTransitSize = inTransitSize - inTransitContainers.get(cid);
    }
    DiskFullness diskFulness = LoadTracker.getInstance().getFullness(computeUsedPercentage(inTransitSize, usedSizeMB));
    return (diskFulness.id() > maxLevel);
  }

  private int computeUsedPercentage(long intransitSize, long currentUsedSize) {
    if (capacitySizeMB == 0) {
      return 100;
    }
    int usedPercent = (int)((currentUsedSize + intransitSize) * 100 / capacitySizeMB);
    return Math.min(100, usedPercent);
  }

  public int getLabel() {
    return label;
  }

  // SPs that serve the ANYWHERE pseudo label can host containers of any label.
  public boolean hasLabel(int labelId) {
    // The ANYWHERE label id matches every pool, whatever its own label.
    if (labelId == Common.MapRClusterDefaults.getDefaultInstance().getAnywhereLabelId()) {
      return true;
    }
    return (label == labelId);
  }

  /**
   * Moves the sizes last pushed, not the current sizes, from the old label to the new one while
   * holding spLock. This keeps LabelStats consistent with the deltas that updateLabelStats will
   * send later.
   */
  public void setLabel(int newLabel) {
    lock();
    try {
      // remove old label stats
      labelStats.removeSp(spid, label, prevUsed, prevCapacity);

      labelStats.initSpStats(spid, newLabel, prevUsed, prevCapacity);
      // repoint to the new label
      label = newLabel;
    } finally {
      unlock();
    }

    logger.info("setting the label of SP {} to {}", spid, label);
  }

  // Updates label zone stats
  public void updateLabelStats() {
    if (!conf.isLabelBasedStorageEnabled()) {
      return;
    }

    // if the usage report has not changed, we just avoid any work
    if (usedSizeMB == prevUsed && capacitySizeMB == prevCapacity) {
      return;
    }

    lock();
    try {
      long newUsed = usedSizeMB;
      long newCapacity = capacitySizeMB;

      // Sends only the change. Example: prevUsed 400 and a current usedSizeMB of 550 add 150 to
      // the label's used total.
      labelStats.updateSpStats(spid, label, newUsed- prevUsed, newCapacity- prevCapacity);

      prevUsed = newUsed;
      prevCapacity = newCapacity;
    } finally {
      unlock();
    }
  }
  /**
   * Removes the sizes last pushed to LabelStats; this call does not take spLock.
   */
  public void removeLabelStats() {
    labelStats.removeSp(spid, label, prevUsed, prevCapacity);
  }
}
