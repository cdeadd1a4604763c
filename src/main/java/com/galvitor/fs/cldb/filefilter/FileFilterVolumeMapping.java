/*
 * Tracks which volumes are tagged with each filter id, as a map from filter id to a set of volume
 * ids, with one shared instance. A set is created on the first put for an id and removed when its
 * last volume goes, so the map holds no empty sets.
 */
package com.galvitor.fs.cldb.filefilter;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/* The main purpose of this class is to ease the tracking of mapping between fileFilter and Volumes
 */
class FileFilterVolumeMapping {
  private static final Logger LOG = LogManager.getLogger(FileFilterVolumeMapping.class);
  private static FileFilterVolumeMapping s_instance = new FileFilterVolumeMapping();

  private ConcurrentHashMap<Integer, Set<Integer>> filterIdToVolumeIdsMap = null;
  private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

  static synchronized FileFilterVolumeMapping getInstance() {
    if (s_instance == null)
      s_instance = new FileFilterVolumeMapping();
    return s_instance;
  }

  private FileFilterVolumeMapping() {
    filterIdToVolumeIdsMap = new ConcurrentHashMap<Integer, Set<Integer>>();
  }

  /**
   * Returns a new set copied from the stored one, so callers may iterate over it or change it
   * without touching the map. An unknown id gives an empty set, never null.
   */
  Set<Integer> getVolumeIDs(int filterId) {
    Set<Integer> volIds = new HashSet<Integer>();
    if (filterIdToVolumeIdsMap.containsKey(filterId))
      volIds.addAll(filterIdToVolumeIdsMap.get(filterId));
    return volIds;
  }

  /**
   * Adding the same volume twice keeps a single entry, since the ids are held in a set.
   */
  void put(int filterId, int volumeId) {
    Set<Integer> volIds = filterIdToVolumeIdsMap.get(filterId);
    if(volIds == null){
      volIds = new HashSet<Integer>();
      filterIdToVolumeIdsMap.put(filterId, volIds);
    }
    volIds.add(volumeId);
  }

  void remove(int filterId, int volumeId){
    Set<Integer> volIds = filterIdToVolumeIdsMap.get(filterId);
    if(volIds == null){
      return;
    }
    volIds.remove(volumeId);
    if(volIds.isEmpty()) {
      filterIdToVolumeIdsMap.remove(filterId);
    }
  }
}
