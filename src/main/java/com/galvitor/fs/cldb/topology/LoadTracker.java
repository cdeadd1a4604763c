/*
 * Sorts active storage pools into fullness bins by disk used percentage. The bin bounds come from
 * the cluster-wide used percentage and the configured bin sizes. The bins cover 0 to 100 in order:
 * below-average bins, one average bin around the cluster average, above-average bins up to the
 * overused threshold, then overused bins up to 100. populateFullnessLists recomputes the bounds
 * and then moves only the pools whose bin changed. updateStoragePool rebins a single pool, unless
 * the cluster average has drifted far enough since the last rebuild to need a full repopulation.
 * Each pool stores its bin index, with -1 meaning unbinned, and that index is kept in step with
 * the bin lists under the instance lock.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoadTracker {
  public static final Logger LOG = LogManager.getLogger(LoadTracker.class);
  /**
   * Separate named logger that receives the bin layout dumps from printFullnessListsInfo.
   */
  private final Logger DBLOG = LogManager.getLogger("CLDBDiskBalancerLogger");
  private static final int SPFULL_PERCENTAGE = 100;
  public static final int MAX_BIN_SIZE = 20;
  /**
   * A bin's position in this list equals its level id, because bins are created with their index
   * and are only appended to or truncated from the end.
   */
  private List<DiskFullness> fullnessLists;
  /**
   * Cluster used percentage at the last rebuild; a value of zero forces a rebuild on the next
   * update.
   */
  private int previousClusterAverage;
  /**
   * Index of the average bin, which equals the number of below-average bins.
   */
  private int averageBinIndex;
  private int belowAvgBinSize;
  private int avgBinSize;
  private int aboveAvgBinSize;
  private int overusedBinSize;
  private int overusedThreshold;

  private class StoragePoolBinsCount {
    int numBelowAvgBins;
    int numAboveAvgBins;
    int numOverusedBins;
    int avgBinUpperBound;
    int avgBinLowerBound;
  }

  private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  private final ClusterStats clusterStats;
  private final StoragePoolBinsCount binsCount;

  private static LoadTracker s_instance = new LoadTracker();

  public static LoadTracker getInstance() {
    return s_instance;
  }

  private LoadTracker() {
    // Disk Balancer Data Structures
    fullnessLists = new ArrayList<>();
    binsCount = new StoragePoolBinsCount();

    clusterStats = ClusterStats.getInstance();
  }

  public int getNumLevels() {
    return fullnessLists.size();
  }

  public int getAvgBinIndex() {
    return averageBinIndex;
  }

  public DiskFullness getDiskFullnessBin(int i) {
    // An out-of-range level yields null rather than an exception.
    if (i < 0 || i >= getNumLevels()) {
      return null;
    }
    return fullnessLists.get(i);
  }

  public void populateFullnessLists() {
    StoragePoolManager spManager = StoragePoolManager.getInstance();
    // IDs whose pools are already in the correct bin are removed from this set, so after the scan
    // it holds only pools that are new or need moving.
    Set<String> splist = spManager.getActiveStoragePoolIds();

    synchronized (this) {
      // Bounds are recomputed before the scan so each pool is checked against the new layout.
      initFullnessLists();
      // Perform minimal checking and only move the nodes that are in the wrong list
      for (int level = 0; level < getNumLevels(); level++) {
        Iterator<StoragePool> iterator = getStoragePools(level).iterator();
        while (iterator.hasNext()) {
          StoragePool sp = iterator.next();
          // Pools that are no longer active are dropped from their bin and marked unbinned.
          if (!splist.contains(sp.getSpId())) {
            sp.setDiskFullnessLevel(-1);
            fullnessLists.get(level).remove(sp);
          } else {
            DiskFullness diskFulness = getFullness(sp.getDiskUsedPercentage());
            
            // A percentage that no bin covers maps to -1, which never equals a real level, so such
            // a pool is taken out of its bin.
            int newLevel = diskFulness == null ? -1 : diskFulness.id();
            if (level == newLevel) {
              splist.remove(sp.getSpId());
              continue;
            }
            // Misbinned pools are unbinned here but stay in splist, so the loop below places them
            // into their new bin.
            sp.setDiskFullnessLevel(-1);
            fullnessLists.get(level).remove(sp);
          }
        }
      }
      // Add any new storage pools to the fullness list
      for (String spId: splist) {
        // Each remaining pool goes into the bin that matches its current percentage.
        rebinStoragePool(spManager.getStoragePool(spId));
      }
    }
  }

  public synchronized void printFullnessListsInfo(Topology topology) {
    DBLOG.info("Cluster Average: " + clusterStats.getClusterUsedPercentage());
    DBLOG.info("[Average Bin Bounds] Lower Bound: " + binsCount.avgBinLowerBound +
        " Upper Bound: " + binsCount.avgBinUpperBound);
    DBLOG.info("[BelowAvg Bins Info] size: " + belowAvgBinSize +
      " count: " + binsCount.numBelowAvgBins);
    DBLOG.info("[AboveAvg Bins Info] size: " + aboveAvgBinSize +
      " count: " + binsCount.numAboveAvgBins);
    DBLOG.info("[Overused Bins Info] size: " + overusedBinSize +
      " count: " + binsCount.numOverusedBins);
    for (int level = 0; level < getNumLevels(); level++) {
      DBLOG.info("Level " + level + ": Percentage [" +
       fullnessLists.get(level).getLowerBound() + ", " +
       fullnessLists.get(level).getUpperBound() + ")");
      DBLOG.info("Storage Pools:");
      for (StoragePool sp : fullnessLists.get(level).getSpList()) {
        DBLOG.info("id: " + sp.getSpId() + " capacity: " + sp.getCapacitySizeMB() +
         " used %age: " +sp.getDiskUsedPercentage() +
         " fs: " + topology.getFileServerString(sp.getFileServerId()));
      }
    }
  }

  public synchronized void updateStoragePool(StoragePool sp) {
    // A full repopulation recomputes the bounds and rebins every active pool, so no single-pool
    // rebin is done in that case.
    if (isFullnessListsRecomputationNeeded()) {
      populateFullnessLists();
    } else {
      rebinStoragePool(sp);
    }
  }

  // retrieve list of SP of specified disk fullness (used percentage)
  public List<StoragePool> getStoragePools(int level, int threshold) {
    return fullnessLists.get(level).getStoragePools(threshold);
  }

  public List<StoragePool> getStoragePools(int level) {
    return fullnessLists.get(level).getStoragePools(0);
  }

  public int getNumActiveStoragePoolsAtLevel(DiskFullness level) {
    return level.getNumActiveStoragePools();
  }

  // Find storage percentage used given %age
  public DiskFullness getFullness(int used) {
    synchronized (this) {
      if (fullnessLists == null) {
        LOG.warn("Premature Call to getFullness()...Storage Pools buckets have not" +
           " been initialized yet");
        return null;
      }
      // Linear scan over half-open ranges [lower, upper); with the example layout below, 37 falls
      // in [35, 45).
      for (int level = 0; level < getNumLevels(); level++) {
        if (used >= fullnessLists.get(level).getLowerBound() &&
            used < fullnessLists.get(level).getUpperBound()) {
          return fullnessLists.get(level);
        } else if (used == SPFULL_PERCENTAGE &&
             fullnessLists.get(level).getUpperBound() == SPFULL_PERCENTAGE) {
          return fullnessLists.get(level);
        }
      }
    }
    return null;
  }

  synchronized void removeStoragePool(StoragePool sp) {
    // Remove this SP from the fullness list
    int level = sp.diskFullnessLevel();
    // Level -1 means the pool is in no bin, so there is nothing to remove.
    if (level == -1) {
      return;
    }
    fullnessLists.get(level).remove(sp);
    sp.setDiskFullnessLevel(-1);
  }

  // Remove or Add a storage pool from the fullness list
  public synchronized void requeueStoragePool(StoragePool sp) {
    // Removing first resets the level to -1, so the rebin that follows re-adds the pool even when
    // its bin is unchanged.
    removeStoragePool(sp);
    updateStoragePool(sp);
  }

  private boolean isFullnessListsRecomputationNeeded() {
    int diff = clusterStats.getClusterUsedPercentage() - previousClusterAverage;
    int clusterAvgDiffForRepopulate = conf.clusterAvgDiffForRepopulate();
    // Rebuild when never populated, or when the average has moved by at least the configured
    // amount in either direction. With a previous value of 40 and a setting of 5, a current 45 or
    // 35 triggers a rebuild and 44 does not. A last average of exactly 0 also counts as never
    // populated.
    return (previousClusterAverage == 0 || diff <= -clusterAvgDiffForRepopulate
      || diff >= clusterAvgDiffForRepopulate);
  }

  private void rebinStoragePool(StoragePool sp) {
    DiskFullness diskFulness = getFullness(sp.getDiskUsedPercentage());
    int newLevel = diskFulness == null ? -1 : diskFulness.id();
    // An unchanged level is a no-op; otherwise removeStoragePool reads the old stored level before
    // it is overwritten.
    if (sp.diskFullnessLevel() != newLevel) {
      LOG.trace("[Re-binning Storage Pool] spId: {} oldLevel: {} newLevel: {}",
        sp.getSpId(), sp.diskFullnessLevel(), newLevel);
      removeStoragePool(sp);
      sp.setDiskFullnessLevel(newLevel);
      fullnessLists.get(newLevel).add(sp);
    }
  }

  private void initFullnessLists() {
    int clusterAvg = clusterStats.getClusterUsedPercentage();

    // Bin sizes and the threshold must be loaded before the counts are computed from them.
    readDiskBalancerConfiguration();
    // Compute the average bin bounds
    computeStoragePoolBinsCount(clusterAvg, binsCount);
    // The list is resized before any bounds are set, so the setters index into a list of exactly
    // the computed size. Pools left in resized bins keep their old levels until
    // populateFullnessLists rechecks them.
    addOrClearStoragePoolBins(getBinsCount(binsCount));
    // Each setter returns the next free index, chaining the bins in ascending order so the average
    // bin sits right after the below-average ones.
    int nextIndex = setBelowAverageBinsBounds(0, binsCount.avgBinLowerBound);
    averageBinIndex = nextIndex;
    nextIndex = setAverageBinBounds(nextIndex, binsCount.avgBinLowerBound,
      binsCount.avgBinUpperBound);
    nextIndex = setAboveAverageBinsBounds(nextIndex, binsCount.avgBinUpperBound);
    nextIndex = setOverusedBinsBounds(nextIndex, binsCount.avgBinUpperBound);
    validateFullnessListsComputation(nextIndex, getBinsCount(binsCount));
    // Recorded last, as the baseline for isFullnessListsRecomputationNeeded.
    previousClusterAverage = clusterAvg;
  }

  // Very basic sanity check of the computed bins
  private void validateFullnessListsComputation(int lastIndex, int binsCount) {
    // The setters must have filled exactly as many bins as were allocated; any mismatch shuts the
    // CLDB down.
    if (lastIndex != binsCount) {
      LOG.fatal("[FullnessLists size != computed bins count]  computed value: " +
        binsCount + " bins updated: " + lastIndex);
      CLDBServerHolder.getInstance().getCLDB()
          .shutdown("FullnessLists size != computed bins count", new Exception());
    }
    // Check if there is any overlap or leakage
    for (int index = 1; index < lastIndex; index++) {
      int lowerBound = fullnessLists.get(index).getLowerBound();
      int upperBound = fullnessLists.get(index - 1).getUpperBound();
      if (lowerBound != upperBound) {
        LOG.fatal("[Leakage in FullnessLists Bounds] Bin Index: " + index +
          " Lower Bound: " + lowerBound + " Prev Bin Upper Bound: " + upperBound);
          CLDBServerHolder.getInstance().getCLDB()
          .shutdown("Leakage in FullnessLists Bounds", new Exception());
      }
    }
    if (fullnessLists.get(0).getLowerBound() != 0) {
      LOG.fatal("Lower Bound of First Bin is not Zero");
      CLDBServerHolder.getInstance().getCLDB()
          .shutdown("Lower Bound of First Bin is not Zero", new Exception());
    }
    if (fullnessLists.get(lastIndex - 1).getUpperBound() != SPFULL_PERCENTAGE) {
      LOG.fatal("Upper Bound of Last Bin is not 100");
      CLDBServerHolder.getInstance().getCLDB().shutdown("Upper Bound of Last Bin is not 100", new Exception());
    }
  }

  private void computeStoragePoolBinsCount(int clusterAvg, StoragePoolBinsCount binsCount) {
    // Compute the number of various bins
    if (clusterAvg >= overusedThreshold) {
      binsCount.avgBinUpperBound = clusterAvg;
      // At or above the threshold, the average bin becomes [average - overused size, average) and
      // there are no above-average bins. With an average of 92 and a size of 5 this gives [87,
      // 92), followed by [92, 97) and [97, 100).
      binsCount.avgBinLowerBound = Math.max(0, (clusterAvg - overusedBinSize));
      binsCount.numOverusedBins = (SPFULL_PERCENTAGE - binsCount.avgBinUpperBound +
         overusedBinSize - 1) / overusedBinSize;
      binsCount.numAboveAvgBins = 0;
    } else {
      binsCount.avgBinUpperBound = Math
          .min(overusedThreshold, clusterAvg + avgBinSize / 2);
      binsCount.avgBinLowerBound = Math.max(0, clusterAvg - avgBinSize / 2);
      binsCount.numOverusedBins = (SPFULL_PERCENTAGE - overusedThreshold +
           overusedBinSize - 1) / overusedBinSize;
      binsCount.numAboveAvgBins = (overusedThreshold - binsCount.avgBinUpperBound +
           aboveAvgBinSize - 1) / aboveAvgBinSize;
    }

    binsCount.numBelowAvgBins = 
         (binsCount.avgBinLowerBound + belowAvgBinSize - 1) / belowAvgBinSize;
  }

  private int getBinsCount(StoragePoolBinsCount binsCount) {
    // The 1 counts the single average bin, so the total is never below one.
    return 1 + binsCount.numOverusedBins + binsCount.numAboveAvgBins + binsCount.numBelowAvgBins;
  }

  private void readDiskBalancerConfiguration() {
    // Compute the size of different types of bins
    belowAvgBinSize = conf.getDBalBelowAvgBinSize();
    avgBinSize = conf.getDBalAvgBinSize();
    aboveAvgBinSize = conf.getDBalAboveAvgBinSize();
    overusedBinSize = conf.getOverusedBinSize();
    overusedThreshold = conf.getDBalSpOverusedThreshold();
  }

  private int setOverusedBinsBounds(int index, int avgBinUpperBound) {
    // Setup the bounds for overused bins
    for (int lowerBound = Math.max(avgBinUpperBound, overusedThreshold); lowerBound < SPFULL_PERCENTAGE;
        lowerBound += overusedBinSize) {
      fullnessLists.get(index).setLowerBound(lowerBound);
      fullnessLists.get(index).setUpperBound(
         Math.min(lowerBound + overusedBinSize, SPFULL_PERCENTAGE));
      index++;
    }
    return index;
  }

  private int setAboveAverageBinsBounds(int index, int avgBinUpperBound) {
    // No bins are made when the average bin already reaches the threshold; the last bin is clipped
    // to the threshold.
    for (int lowerBound = avgBinUpperBound; lowerBound < overusedThreshold;
         lowerBound += aboveAvgBinSize) {
      fullnessLists.get(index).setLowerBound(lowerBound);
      fullnessLists.get(index).setUpperBound(
          Math.min(lowerBound + aboveAvgBinSize, overusedThreshold));
      index++;
    }
    return index;
  }

  private int setAverageBinBounds(int index, int avgBinLowerBound, int avgBinUpperBound) {
    fullnessLists.get(index).setLowerBound(avgBinLowerBound);
    fullnessLists.get(index).setUpperBound(avgBinUpperBound);
    index++;
    return index;
  }

  private int setBelowAverageBinsBounds(int index, int avgBinLowerBound) {
    // Setup the bounds for below average bins
    for (int lowerBound = 0; lowerBound < avgBinLowerBound; lowerBound += belowAvgBinSize) {
      fullnessLists.get(index).setLowerBound(lowerBound);
      fullnessLists.get(index).setUpperBound(Math.min(lowerBound + belowAvgBinSize, avgBinLowerBound));
      index++;
    }
    return index;
  }

  private void addOrClearStoragePoolBins(int newBinCount) {
    // When the counts match, the existing bins and their pools are left untouched.
    if (newBinCount == getNumLevels()) {
      return;
    }
    int startingSpCount = getStoragePoolCount();
    if (newBinCount > getNumLevels()) {
      // Add n number of bins
      for (int index = getNumLevels(); index < newBinCount; index++) {
        fullnessLists.add(new DiskFullness(index));
      }
    } else {
      // Shrink the number of bins
      // Copy storage pools from the bins which are being removed
      for (int index = newBinCount; index < getNumLevels(); index++) {
        List<StoragePool> spList = fullnessLists.get(index).getSpList();
        for (StoragePool sp : spList) {
          sp.setDiskFullnessLevel(newBinCount - 1);
        }
        fullnessLists.get(newBinCount - 1).getSpList().addAll(spList);
      }
      fullnessLists.subList(newBinCount, getNumLevels()).clear();
    }
    int newSpCount = getStoragePoolCount();
    // The total pool count must be the same after the resize; any difference shuts the CLDB down.
    if (newSpCount != startingSpCount) {
      LOG.fatal("[Storage pools lost from fullnessLists during recast] " +
        "original count: " + startingSpCount + " new count: " + newSpCount);
        CLDBServerHolder.getInstance().getCLDB().
           shutdown("Storage pools lost from fullnessLists during recast", new Exception());
    }
  }

  private int getStoragePoolCount() {
    int totalSps = 0;
    for (int i = 0; i < fullnessLists.size(); i++) {
      totalSps += fullnessLists.get(i).getSpList().size();
    }
    return totalSps;
  }

  public boolean isNotInitialized() {
    // True until the first populateFullnessLists creates the bins.
    return fullnessLists.size() == 0;
  }

  public synchronized boolean isSpInDestinationBin(StoragePool destSp) {
    // True for pools in the bin just below the average bin or in any higher bin; with an average
    // index of 4, levels 3 and up qualify.
    return (destSp.diskFullnessLevel() >= getAvgBinIndex() - 1);
  }
}
