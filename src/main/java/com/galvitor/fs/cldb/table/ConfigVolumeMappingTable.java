/*
 * Keeps in-memory reverse indexes from a configuration object's ID to the set of volume IDs that
 * use it, one index per configuration kind such as tiers, offload rules, offload schedules and
 * compaction schedules. getInstance lazily creates one instance per name. Each instance takes a
 * lock keyed on the config ID around every access to that ID's set. refreshConfigMappings fills
 * the indexes from volume properties, and inUse reports whether any volume still refers to a given
 * ID.
 */
package com.galvitor.fs.cldb.table;

import com.galvitor.fs.cldb.util.HashMapLocks;
import com.galvitor.fs.cldb.TierManager;
import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigVolumeMappingTable {
  private static final Logger logger = LogManager.getLogger(ConfigVolumeMappingTable.class);

  public static final String TIER_NAME = "Tier";
  public static final String OFFLOADRULE_NAME        = "OffloadRule";
  public static final String TIERSCHEDULE_NAME       = "OffloadSchedule";
  public static final String COMPACTIONSCHEDULE_NAME = "CompactionSchedule";

  /**
   * One table per configuration name; the constants above are the names used here, but any other
   * string also gets its own table.
   */
  private static ConcurrentHashMap<String, ConfigVolumeMappingTable> s_instances = new ConcurrentHashMap<>();

  private ConcurrentHashMap<Integer, Set<Integer>> configToVolumeMap = null;
  private HashMapLocks                             configLocks       = null;
  /**
   * Shared across all names and taken only on the creation path, after the lock-free lookup
   * misses.
   */
  private static final ReentrantLock              instanceLock      = new ReentrantLock();


  public static ConfigVolumeMappingTable getInstance(String configName) {
    ConfigVolumeMappingTable s_instance = s_instances.get(configName);
    if (s_instance != null)
      return s_instance;

    instanceLock.lock();
    // Checked again under the lock so that two threads asking for the same new name end up with
    // one instance.
    s_instance = s_instances.get(configName);
    if (s_instance != null) {
      instanceLock.unlock();
      return s_instance;
    }

    s_instance = new ConfigVolumeMappingTable();
    s_instances.put(configName, s_instance);
    instanceLock.unlock();

    return s_instance;
  }

  /**
   * ConfigVolumeMappingTable private constructor. get an instance of this class using getInstance();
   */
  private ConfigVolumeMappingTable() {
    configToVolumeMap = new ConcurrentHashMap<>();
    configLocks = new HashMapLocks();
  }

  /**
   * Returns the IDs of the volumes mapped to the given config.
   * @return a copy of the volume IDs mapped to the config.
   */
  public List<Integer> getVolumeIDs(int configId) {
    configLocks.lock(configId);

    // copy under the lock so the caller gets a stable snapshot
    Set<Integer> volumeIds = configToVolumeMap.get(configId);
    Set<Integer> tempvolumeIds = new HashSet<>();
    if(volumeIds != null) {
      // Because the set is copied, later adds or removes do not change the returned list, whose
      // order is not defined.
      tempvolumeIds.addAll(volumeIds);
    }
    List<Integer> volList = new ArrayList<>(tempvolumeIds);

    configLocks.unlock(configId);

    return volList;
  }

  public boolean inUse(int configId) {
    configLocks.lock(configId);
    
    try {
      Set<Integer> volumeIds = configToVolumeMap.get(configId);
      // An ID with no set and an ID with an empty set both count as unused.
      return (volumeIds != null ? volumeIds.size() > 0 : false);
    } finally {
      configLocks.unlock(configId);
    }
  }

  public void addVolumeToConfigMap(int configId, int volumeId) {
    configLocks.lock(configId);
    Set<Integer> volumeIds = configToVolumeMap.get(configId);
    // The set is created on first use of a config ID; adding the same volume twice leaves a single
    // entry.
    if(volumeIds == null) {
      volumeIds = new HashSet<>();
      configToVolumeMap.put(configId, volumeIds);
    }
    volumeIds.add(volumeId);
    configLocks.unlock(configId);

    if(logger.isDebugEnabled()) {
      logger.debug("Added volume {} to configId {}, volumeIds[{}]", volumeId, configId, volumeIds);
    }
  }

  public void removeVolumeFromConfigMap(int configId, int volumeId) {
    configLocks.lock(configId);
    Set<Integer> volumeIds = configToVolumeMap.get(configId);
    if(volumeIds != null) {
      volumeIds.remove(volumeId);

      // Dropping the emptied set keeps the map limited to IDs that still have volumes; a removal
      // under an unknown ID does nothing.
      if(volumeIds.size() == 0) {
        //all volumes deleted for the config, remove the mapping
        configToVolumeMap.remove(configId);
      }
    }
    configLocks.unlock(configId);

    if(logger.isDebugEnabled()) {
      logger.debug("Removed volume {} to configId {}, volumeIds[{}]", volumeId, configId, volumeIds);
    }
  }

  /**
   * Only adds entries and never clears existing ones, so volumes absent from volPropsList keep any
   * mappings already present.
   */
  public static void refreshConfigMappings(List<CLDBProto.VolumeProperties> volPropsList) {
    CLDBProto.VolumeTieringProperties volTierProps = null;
    int volumeId = 0;

    //volume entry must have tiering properties
    for(CLDBProto.VolumeProperties volProp : volPropsList) {
      if(!volProp.hasTierProps()) {
        continue;
      }

      // A volume being deleted is indexed only while its tier still exists; other volumes are
      // indexed without any tier lookup.
      if(volProp.getDeleteInProg()) {
        //the tier of a volume being deleted must still exist, else skip this volume entry
        if(TierManager.getInstance().tierLookup(volProp.getTierProps().getTierId()) == null) {
          logger.warn("refreshConfigMappings: tier could not found for volume: {}", volProp.getVolumeName());
          continue;
        }
        logger.info("refreshConfigMappings: Adding config volume map entries for one delete volume:{}", volProp.getVolumeName());
      }

      volTierProps = volProp.getTierProps();
      volumeId = volProp.getVolumeId();
      // Each tiering property present adds the volume under the matching table; for example a
      // volume with tier 3 and rule 7 appears under Tier ID 3 and OffloadRule ID 7.
      if(volTierProps.hasTierId()) {
        ConfigVolumeMappingTable.getInstance(ConfigVolumeMappingTable.TIER_NAME)
          .addVolumeToConfigMap(volTierProps.getTierId(), volumeId);
      }
      if(volTierProps.hasRuleId()) {
        ConfigVolumeMappingTable.getInstance(ConfigVolumeMappingTable.OFFLOADRULE_NAME)
          .addVolumeToConfigMap(volTierProps.getRuleId(), volumeId);
      }
      if(volTierProps.hasScheduleId()) {
        ConfigVolumeMappingTable.getInstance(ConfigVolumeMappingTable.TIERSCHEDULE_NAME)
          .addVolumeToConfigMap(volTierProps.getScheduleId(), volumeId);
      }
      // The compaction schedule ID lives inside the nested compaction properties, so both levels
      // must be present.
      if(volTierProps.hasCompactionProps() && volTierProps.getCompactionProps().hasScheduleId()) {
        ConfigVolumeMappingTable.getInstance(ConfigVolumeMappingTable.COMPACTIONSCHEDULE_NAME)
          .addVolumeToConfigMap(volTierProps.getCompactionProps().getScheduleId(), volumeId);
      }
    }
  }
}
