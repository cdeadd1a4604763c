/*
 * Tracks, for one container group manager id, which container groups of each volume are pending,
 * and turns them into CGManageInfo messages. A master map is drained in batches with get(count),
 * which moves groups into a new map. getCgManageInfo then locks each group and keeps only those
 * whose table entry names this manager. It attaches gateway volume properties and puts groups it
 * cannot lock back on the master map. All public methods synchronize on the instance.
 */
package com.galvitor.fs.cldb.ec;

import com.galvitor.fs.cldb.util.HashMapLocks;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.VolumeManager;
import com.galvitor.fs.cldb.proto.CLDBProto.CGManageInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.CgTableEntry;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeToCgMap {

  private static ActiveVolumeMap volumesMap = ActiveVolumeMap.getInstance();
  private static HashMapLocks cgLocks = ContainerGroupLocks.getInstance();
  private static ContainerGroupManager cgManager = ContainerGroupManager.getInstance();
  private static Logger logger = LogManager.getLogger(VolumeToCgMap.class);

  /**
   * Compared with each table entry's manager server id. Groups managed by another server are
   * dropped.
   */
  private final long managerId;

  /**
   * Each per-volume set keeps insertion order. The order of volumes follows HashMap iteration.
   */
  private final Map<Integer, Set<Integer>> cgMap; // map of volumeId : list of containerGroups
  private final StopWatch stopwatch;

  public VolumeToCgMap(long managerId) {
    this.managerId = managerId;
    this.cgMap = new HashMap<>();
    stopwatch = new StopWatch();
  }

  public synchronized boolean isEmpty() {
    return cgMap.isEmpty();
  }

  /**
   * @param count number of container groups to copy from this map
   * @return a VolumeToCg map of containerGroups, removing those containerGroups
   * from this VolumeToCgMap
   */
  public synchronized VolumeToCgMap get(int count) {
    // Moves up to count groups. Say volume 7 holds {1,2,3} and volume 9 holds {4}. If 7 is visited
    // first, get(2) returns 7:[1,2] and leaves 7:{3}. A volume whose set empties is removed, and a
    // count of 0 returns an empty map.
    Iterator<Integer> volumeIdIter = cgMap.keySet().iterator();

    VolumeToCgMap retValue = new VolumeToCgMap(managerId);

    while (count > 0 && volumeIdIter.hasNext()) {
      Integer volumeId = volumeIdIter.next();
      Set<Integer> containerGroups = cgMap.get(volumeId);
      if (containerGroups == null) {
        volumeIdIter.remove();
        continue;
      }
      List<Integer> cgList = copyAndRemoveContainerGroups(count, containerGroups);
      if (containerGroups.size() == 0) {
        volumeIdIter.remove();
      }
      if (!cgList.isEmpty()) {
        count -= cgList.size();
        retValue.add(volumeId, cgList);
      }
    }
    return retValue;
  }

  /**
   * Each copied id is removed through the iterator, so the caller's set shrinks by the number
   * returned.
   */
  private List<Integer> copyAndRemoveContainerGroups(int numToCopy, Set<Integer> containerGroups) {
    List<Integer> cgList = new ArrayList<>();
    Iterator<Integer> iter = containerGroups.iterator();
    for (int i = 0; i < numToCopy && iter.hasNext(); i++) {
      cgList.add(iter.next());
      iter.remove();
    }

    return cgList;
  }

  /**
   * The set is created on first use, and a duplicate id is ignored.
   */
  public synchronized void add(Integer volumeId, int cgId) {
    Set<Integer> currentSet = cgMap.get(volumeId);
    if (currentSet == null) {
      currentSet = new LinkedHashSet<>();
      cgMap.put(volumeId, currentSet);
    }
    currentSet.add(cgId);
  }

  public synchronized void add(Integer volumeId, List<Integer> cgList) {
    Set<Integer> currentSet = cgMap.get(volumeId);
    if (currentSet == null) {
      currentSet = new LinkedHashSet<>();
      cgMap.put(volumeId, currentSet);
    }
    currentSet.addAll(cgList);
  }


  /**
   * Returns null when this map is empty, but returns an empty list when no volume yields a
   * message.
   */
  public synchronized List<CGManageInfo> getCgManageInfo(VolumeToCgMap masterList) {
    if (cgMap.isEmpty()) {
      return null;
    }
    List<CGManageInfo> cgManageInfoList = new ArrayList<>();
    Set<Map.Entry<Integer, Set<Integer>>> entries = cgMap.entrySet();
    for (Map.Entry<Integer, Set<Integer>> entry : entries) {
      CGManageInfo cgManageInfo = getCGManageInfo(entry.getKey(), entry.getValue(), masterList);
      if (cgManageInfo != null) {
        cgManageInfoList.add(cgManageInfo);
      }
    }
    printCgAssignList(cgManageInfoList);
    return cgManageInfoList;
  }

  private void printCgAssignList(List<CGManageInfo> cgManageInfoList) {
    logger.info("List of CGs being sent to CG manager {}", managerId);
    for (CGManageInfo cgManageInfo : cgManageInfoList) {
      // Volumes with no groups are left out of the debug output.
      if (cgManageInfo.getContainerGroupCount() > 0) {
        List<Integer> cgIds = cgManageInfo.getContainerGroupList().stream().map(cg -> cg.getContainerGroupId()).collect(Collectors.toList());
        logger.debug("volumeId: {} cgList: {}", cgManageInfo.getVolumeId(), cgIds);
      }
    }
  }

  private CGManageInfo getCGManageInfo(Integer volumeId, Set<Integer> cgList,
                                       VolumeToCgMap masterList) {
    VolumeInfoInMemory volInfo = volumesMap.getVolumeInfoInMemory(volumeId);
    if (volInfo == null) {
      logger.warn("Unable to fetch VolumeInfoMemory object for volume {} while fetch CG assign list", volumeId);
      return null;
    }

    if (cgList == null) {
      return null;
    }
    CGManageInfo.Builder cgManageInfo = CGManageInfo.newBuilder();

    cgManageInfo.setVolumeId(volInfo.getVolumeId());

    for (int cgId : cgList) {
      // CGs locked elsewhere are put back on the master list for a later pass
      if (!cgLocks.tryLock(cgId)) {
        masterList.add(volumeId, cgId);
        continue;
      }
      try {
        CgTableEntry cgTableEntry = cgManager.lookupCgTableEntry(volumeId, cgId);

        // A group with no table entry, a different manager, or no convertible ContainerGroup is
        // dropped here. It is not returned to masterList.
        if (cgTableEntry == null) {
          continue;
        }

        if (!cgTableEntry.hasManager() || cgTableEntry.getManager().getServerId() != managerId) {
          continue;
        }

        ContainerGroup cg = cgManager.cgTableEntryToContainerGroup(cgTableEntry, volInfo);
        if (cg == null) {
          continue;
        }
        cgManageInfo.addContainerGroup(cg);
      } finally {
        // The lock is released in finally, so the continue paths above also unlock.
        cgLocks.unlock(cgId);
      }
    }

    // A volume with no surviving groups yields null, and getCgManageInfo leaves it out of the
    // list.
    if (cgManageInfo.getContainerGroupCount() == 0) {
      return null;
    }

    cgManageInfo.setVolProps(VolumeManager.getInstance().prepareVolPropsForGateway(volInfo.getVolumeProperties()));

    return cgManageInfo.build();
  }

  public synchronized int size() {
    return cgMap.size();
  }
}
