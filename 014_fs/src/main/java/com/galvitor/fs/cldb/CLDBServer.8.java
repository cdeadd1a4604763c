package com.galvitor.fs.cldb;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.AclUtil;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.tier.VolumeTierStatsStore;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
  private static final Logger LOG;

  Table tableStore;
  CLDBConfiguration conf;

  /**
   * Maps an id to its blacklist expiry time. Ids without an entry are not blacklisted.
   */
  Map<Integer, Long> blacklistedAes;

  private CLDBProto.CLDBConfigParams.CLDBConfigParam getConfigParam(final String key, final int value) {
    return getConfigParam(key, Integer.toString(value));
  }

  /**
   * Runs at most once per cluster: it returns 0 without changes once the table reports CID reuse
   * in effect. It is synchronized so two callers cannot build and store the params at the same
   * time.
   */
  private synchronized int bringCidReuseInEffect() {
    if (tableStore.isCIDReuseInEffect()) {
      return 0;
    }
    // The generator floors are never below CONTAINER_ID_MIN + 1 or SNAPSHOT_CONTAINER_ID_MIN + 1,
    // even when the DBs report a lower or empty maximum.
    int max_cid = Containers.CONTAINER_ID_MIN + 1;
    int rw_max_cid = Math.max(RWContainerDB.getInstance().getMaxContainerId(), max_cid);
    String rwCid_str = Integer.toString(rw_max_cid) + ".0";
    int max_dead_cid = SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN + 1;
    int rw_max_dead_cid = Math.max(SnapshotDB.getInstance().getMaxSnapcid(), max_dead_cid);
    String deadCid_str = Integer.toString(rw_max_dead_cid) + ".0";

    CLDBProto.CLDBConfigParams.Builder configParamsBuilder = CLDBProto.CLDBConfigParams.newBuilder();
    CLDBProto.CLDBConfigParams params =
        configParamsBuilder.addParams(getConfigParam("cldb.min.containerid", Containers.CONTAINER_ID_MAX))
        .addParams(getConfigParam("cldb.min.snap.containerid", SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX))
        .addParams(getConfigParam("cldb.cidgenerator.min.containerid", rwCid_str))
        .addParams(getConfigParam("cldb.cidgenerator.min.snap.containerid", deadCid_str))
        .build();
    // The in-memory config is changed only after the kvstore update returns 0. On failure nothing
    // is applied, the status is returned, and the next call tries the whole set again.
    int status = tableStore.updateConfig(params);
    String msg = "";
    if (status == 0) {
      // Now update the in-memory configs as well
      for (CLDBProto.CLDBConfigParams.CLDBConfigParam param : params.getParamsList()) {
        // Keys are lowercased before they go into conf and the mutable maps.
        String key = param.getKeys().toLowerCase();
        String value = param.getValues();
        // A dot in the value sends it to mutableConfigsStrings and skips parseInt. The ".0" suffix
        // on the generator values is what routes them there, e.g. a max container id of 5000 is
        // stored as "5000.0". The two dotless min values are parsed as ints.
        int idx = value.indexOf('.');
        msg += key + ":" + value + ", ";
        conf.setProperty(key, value);
        if (idx != -1) {
          conf.mutableConfigsStrings.put(key, value);
        } else {
          int intVal = Integer.parseInt(value);
          conf.mutableConfigs.put(key, Integer.valueOf(intVal));
        }
      }
    }

    if (LOG.isWarnEnabled()) {
      LOG.warn("CID reuse is in effect now, initialized values- " + msg);
    }
    return status;
  }

  private CLDBProto.CLDBConfigParams.CLDBConfigParam getConfigParam(final String key, final String value) {
    return CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys(key).setValues(value).build();
  }


  /**
   * Add the given volProps to the cache. Volumes that are being deleted or whose backend volume
   * is being created are put in purgeList; those among them that have a tier are added after
   * all the others.
   */
  private void processScannedVolumes(List<CLDBProto.VolumeProperties> volProps,
                                     List<CLDBProto.VolumeProperties> purgeList,
                                     Map<Integer, Long> volAtimeMap,
                                     List<Integer> replTypeChangeList) throws IOException {
    List<CLDBProto.VolumeProperties> volPropsToBeAddedInLast = new ArrayList<>();

    // The flag is read once, so every volume in this scan gets its volume AE upgraded. The done
    // marker is written only after the whole scan.
    final boolean cldbUpgradeDoneForAeTypeComparator =
            (conf.cldbUpgradeFixForAeKeyComparatorDone() == 1);

    long startTime = System.currentTimeMillis();

    // Add the valid volumes in the cache. Also, populate purgeList with the volumes to be deleted.
    for (CLDBProto.VolumeProperties origVolProp : volProps) {
      CLDBProto.VolumeProperties volProp = origVolProp;
      if (volProp == null) {
        continue;
      }

      // Volumes being deleted or having their backend created go into the cache with false flags
      // and atime 0, and into purgeList. They skip the replication, balance, ACL and AE steps
      // below.
      if (volProp.getDeleteInProg() || volProp.getBackendVolumeCreateInProg()) {
        if (volumeManager.hasTier(volProp)) {
          // Tier volumes are added after all the others.
          volPropsToBeAddedInLast.add(volProp);
        } else {
          purgeList.add(volProp);
          volumeMap.addVolume(volProp, false, false, 0L);
          tierGatewayHandler.onNewActiveVolume(volProp.getVolumeId());
          LOG.debug("[initCache]: Volume {} marked for deletion", volProp.getVolumeId());
        }
        continue;
      }

      // Replication type conversion takes precedence: a volume flagged for both conversion and
      // balancing goes only to replTypeChangeList.
      if (volProp.getReplTypeConversionInProgress()) {
        replTypeChangeList.add(volProp.getVolumeId());
      } else if (volProp.getIsBalancingInProgress()) {
        volumeManager.addToBalanceList(volProp.getVolumeId());
      }

      // Upgrade volume acls
      if (volProp.hasAcl() && (!volProp.hasNewAclFormat() || !volProp.getNewAclFormat())) {
        volProp = CLDBProto.VolumeProperties.newBuilder(volProp)
                .setAcl(tableStore.updateVolAdminAcls(volProp.getAcl().toBuilder()))
                .setNewAclFormat(true)
                .build();
      }

      // Initialize the atime for this volume.
      Long aTime = volAtimeMap.get(volProp.getVolumeId());
      // A volume without a stored atime is cached with 0, the value assignAtimeForOlderVolumes
      // treats as unassigned.
      if (aTime == null) {
        aTime = 0L;
      }

      if (!cldbUpgradeDoneForAeTypeComparator && volProp.hasVolumeAe()) {
        aeMap.upgradeVolumeAe(volProp.getVolumeAe(), volProp.getVolumeId());
      }

      volumeMap.addVolume(volProp, true, false, aTime);

      if (volumeManager.isECStore(volProp)) {
        ContainerGroupManager.getInstance().scheduleInValidCgDeletion(volProp.getVolumeId());
      }
    }

    // Tier volumes marked for deletion are appended to purgeList only after all non-tier ones, so
    // they come last in that list.
    for (CLDBProto.VolumeProperties volProp : volPropsToBeAddedInLast) {
      purgeList.add(volProp);
      volumeMap.addVolume(volProp, false, false, 0L);
      LOG.debug("[initCache]: Volume marked for deletion", volProp.getVolumeId());
      tierGatewayHandler.onNewActiveVolume(volProp.getVolumeId());
    }

    scanAndPopulateTierProps();

    volumeMap.propagateVolPropsToDependentVolumes();

    // This call is made after every volume is added, as the s3 cache needs aekeys to be intialized,
    // for the active volumes.
    addVolumeToS3Cache(volProps);

    TierTaskStore.getInstance().scanAndBuildCacheForTierTasks();

    VolumeTierStatsStore.getInstance().scanAndBuildCacheForVolumeTierStats();

    long elapsedTime = System.currentTimeMillis() - startTime;
    // Load time is logged only when it exceeds 5000 ms.
    if (elapsedTime > 5000 && LOG.isInfoEnabled()) {
      LOG.info("Time taken to load " + volProps.size() + " volumes in memory is " +
              elapsedTime + "ms");
    }

    // markAeTypeComparatorUpgradeDone clears the defunct AE map first. If persisting the marker
    // fails, the flag stays unset and the next scan upgrades all volume AEs again.
    if(!cldbUpgradeDoneForAeTypeComparator) {
      markAeTypeComparatorUpgradeDone();
    }
  }

  /*
   * Add volume to S3VolumeCache if its ae is an object store ae
   */
  void addVolumeToS3Cache(CLDBProto.VolumeProperties volProp) {
    if (volProp == null) {
      return;
    }

    List<CLDBProto.VolumeProperties> volProps = new ArrayList<>();
    volProps.add(volProp);
    addVolumeToS3Cache(volProps);
  }

  private void addVolumeToS3Cache(List<CLDBProto.VolumeProperties> volProps) {
    for (CLDBProto.VolumeProperties volProp : volProps) {
      if (volProp == null) {
        continue;
      }

      int volId = volProp.getVolumeId();
      if (volProp.getDeleteInProg() || volProp.getBackendVolumeCreateInProg()) {
        LOG.debug("addVolumeToS3Cache: skipping invalid, or deleted volume:{} ",
                volId);
        continue;
      }

      // Volumes not yet in volumeMap are logged and skipped, so this must run after they have been
      // added.
      VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
      if (volInfo == null) {
        LOG.error("addVolumeToS3Cache: skipping invalid volume:{}", volId);
        continue;
      }

      CLDBProto.AeKey aeKey = volInfo.getAeKey();

      if ((aeKey != null) && (aeMap.isObjectStoreAe(aeKey))) {
        S3VolumeCache.getInstance().addVolume(aeKey, volInfo.getVolumeId());
      }
    }
  }

  /*
   * Returns the blacklist expiry time for an Ae. Expiry time is 0 if AE is not in blacklist
   */
  public long getBlacklistTime(int userId) {
    // Returns 0 when the id has no entry, the same value as "not blacklisted".
    Long blacklistTime = blacklistedAes.get(userId);
    return blacklistTime == null ? 0 : blacklistTime.longValue();
  }

  /**
   * Get the blacklisted aes with their expiry times.
   */
  public Map<Integer, Long> getBlacklistInfo() {
    // Returns the field itself, so callers see later changes and any change they make affects this
    // server's map.
    return blacklistedAes;
  }

  /**
   * Each step checks its own done flag or feature flag, so rerunning this at every start redoes
   * only unfinished work. Steps run in the order written, and an exception stops the rest.
   */
  private synchronized void handleUpgrades() throws Exception {
    updateMinReplication();
    removeEmptyAclEntries();
    cluster.updateDelegatedAdminAcls();
    updateMaxInodesPerVolume();
    assignAtimeForOlderVolumes();

    copyCldbTables();

    upgradeMetadataVersion();

    convertStringTables();
    convertSpTables();
  }

  private void copyCldbTables() throws Exception {
    if (!conf.getTablesNeedRewriteOnUpgrade()) {
      return;
    }

    // If on disk container size reduction feature is not enabled, then do not copy the
    // table and don't delete the old table
    if (!conf.getOnDiskContainerSizeReductionEnabled()) {
      return;
    }

    tableStore.reWriteSPContainersMapTable();

    // Update params in kvstore
    CLDBProto.CLDBConfigParams.CLDBConfigParam param =
        CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
            .setKeys("cldb.copied.tables.upgrade")
            .setValues("1").build();
    CLDBProto.CLDBConfigParams params =
        CLDBProto.CLDBConfigParams.newBuilder()
            .addParams(param).build();

    int status = tableStore.updateConfig(params);
    // If the marker cannot be persisted, the old tables are kept, so they are never deleted
    // without a persisted record of the copy.
    if (status != 0) {
      LOG.error("Could not update config to indicate that the old tables are copied. " +
          "Got error " + status + " on the update operation");
      return;
    }

    conf.tablesCopiedOnUpgrade();
    if (LOG.isInfoEnabled()) {
      LOG.info("On disk space reduction feature enabled, and tables copied. " +
          "Deleting the old tables");
    }

    tableStore.deleteOldTablesOnUpgrade();
  }

  private void upgradeMetadataVersion() {
    if (!conf.isOptimizeVolumeKvStoresFeatureEnabled()) {
      LOG.info("Optimize Volume KvStore Feature is disabled, skipping metadata upgrade");
      return;
    }

    tableStore.upgradeMetadataVersion();
  }

  private void convertStringTables() throws Exception {
    if (conf.isHashedStringSupportEnabled()) {
      LOG.info("convertStringTables: Hashed String Support already enabled, Tables already converted.");
      return;
    }

    if (conf.isOptimizeVolumeKvStoresFeatureEnabled() && !CLDBConfiguration.STOP_STRING_TABLE_CONVERSION) {
      LOG.info("Conversion of String Tables needed, Starting it");
      tableStore.convertStringTables();
      LOG.info("Conversion of String Tables Finished");
    } else {
      LOG.info("Optimize volume kvstores feature is not enabled or CLDB intends not to use it" +
              ", feature: " + conf.isOptimizeVolumeKvStoresFeatureEnabled() + " conf Disable: {}" +
              CLDBConfiguration.STOP_STRING_TABLE_CONVERSION);
    }
  }

  private void convertSpTables() throws Exception {
    if (conf.isSpCntrMapImprovedFanoutCompleted()) {
      LOG.info("Conversion of SP tables is already completed");
      return;
    }

    if (conf.isOptimizeVolumeKvStoresFeatureEnabled() && !CLDBConfiguration.STOP_NEW_SP_TABLE_CONVERSION) {
      LOG.info("Conversion of SP Tables needed, Attempting it");
      tableStore.convertSpTables();
      LOG.info("Attempt of Conversion of SP Tables Done");
    } else {
      LOG.info("Optimize volume kvstores feature is not enabled or CLDB intends not to use it" +
                      ", feature: " + conf.isOptimizeVolumeKvStoresFeatureEnabled() + " conf Disable: {}" +
              CLDBConfiguration.STOP_NEW_SP_TABLE_CONVERSION);
    }
  }

  // Functionality to update the max inodes per volume in system generated
  // alarm thresholds.
  private void updateMaxInodesPerVolume() throws IOException {
    // Do the set operation only once.
    if (conf.cldbUpgradeFixForMaxInodesPerVolumeDone() == 1) {
      return;
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("updateMaxInodesPerVolume : updating max inodes per volume");
    }

    // Only the exact value 20000000 is raised to 50000000. Any other threshold is left as is but
    // still marked done. If the kvstore update fails, nothing is marked and the next start tries
    // again.
    if (conf.cldbMaxInodePerVolumeAlarmThreshold() == 20000000L) {
      CLDBProto.CLDBConfigParams.CLDBConfigParam param =
              CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                      .setKeys("cldb.max.inodes.volume.alarm.thresh")
                      .setValues(String.valueOf(50000000))
                      .build();
      CLDBProto.CLDBConfigParams params =
              CLDBProto.CLDBConfigParams.newBuilder()
                      .addParams(param).build();
      int status = tableStore.updateConfig(params);
      if (status != 0) {
        LOG.error("Could not update config {} in kvstore, error: {}",
                "cldb.max.inodes.volume.alarm.thresh", status);
      } else {
        conf.mutableConfigs.put("cldb.max.inodes.volume.alarm.thresh",
                50000000);
        updateMaxInodesPerVolumeDone();
      }
    } else {
      updateMaxInodesPerVolumeDone();
    }
  }

  private void updateMaxInodesPerVolumeDone() throws IOException {
    // Update to disk table to indicate this is done.
    CLDBProto.CLDBConfigParams.CLDBConfigParam param =
            CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                    .setKeys("cldb.upgrade.fix.max.inodes.per.volume")
                    .setValues("1").build();
    CLDBProto.CLDBConfigParams params =
            CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
    int status = tableStore.updateConfig(params);
    if (status != 0) {
      LOG.error("Could not update config {} in kvstore, error: {}",
              "cldb.upgrade.fix.max.inodes.per.volume", status);
    } else {
      // The in-memory flag is set only after the disk write succeeds.
      conf.setIntegerProperty("cldb.upgrade.fix.max.inodes.per.volume",
              1);
    }
  }

  private void markAeTypeComparatorUpgradeDone() throws IOException {
    aeMap.clearDefunctAeMap();
    CLDBProto.CLDBConfigParams.CLDBConfigParam param =
            CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                    .setKeys("cldb.upgrade.fix.aekey.comparator.aetype")
                    .setValues("1").build();
    CLDBProto.CLDBConfigParams params =
            CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
    int status = tableStore.updateConfig(params);
    if (status == 0) {
      conf.setIntegerProperty(
              "cldb.upgrade.fix.aekey.comparator.aetype", 1);
    } else {
      LOG.error("Could not update config " +
              "cldb.upgrade.fix.aekey.comparator.aetype" +
              " in kvstore, error: " + status);
    }
  }

  // Iterates over all the volumes to delete the empty acl entries
  //created in earlier releases.
  private void removeEmptyAclEntries() throws IOException {
    final int removeEmptyAclsDone = conf.cldbUpgradeFixForEmptyAclsDone();

    // Do the set operation only once.
    if (removeEmptyAclsDone == 1) {
      return;
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("removeEmptyAclEntries : deleting empty acl entries created in earlier releases");
    }

    int status = 0;
    // Iterate over all the volumes and delete the empty acls
    for (int volumeId : volumeMap.getVolumeIds()) {
      VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volumeId);
      if (vm == null) {
        LOG.error("removeEmptyAclEntries : Failed to fetch VolumeInfoInMemory for volume Id: " +
                volumeId);
        continue;
      }

      // Ignore the kvstore volume.
      if (volumeId == conf.getKvStoreVID()) {
        continue;
      }

      CLDBProto.VolumeProperties volProp = vm.getVolumeProperties();
      if (volProp == null) {
        continue;
      }

      if (!volProp.hasAcl() || ! AclUtil.hasEmptyAcls(volProp.getAcl())) {
        continue;
      }

      CLDBProto.VolumeProperties newVolProp = CLDBProto.VolumeProperties.newBuilder(volProp)
              .setAcl(AclUtil.purgeEmptyAclEntries(volProp.getAcl().toBuilder()))
              .build();

      if(LOG.isInfoEnabled()) {
        LOG.info("removeEmptyAclEntries : VolumeName: " + volProp.getVolumeName()  +
                ". Purged empty acls.");
      }

      // The table is written before the cache, so the cache never holds props that failed to
      // persist.
      status = tableStore.volumeUpdate(volumeId, volumeMap.optimizeVolPropsForTable(newVolProp));
      if (status != 0) {
        LOG.error("removeEmptyAclEntries: VolumeName: " + volProp.getVolumeName() +
                " Unable to update volume properties in table. status: " + status);
        // The first failure stops the volume loop. The cluster ACLs are still purged, but the done
        // flag is not set, so the next start rescans. Volumes already purged no longer have empty
        // ACLs and are skipped.
        break;
      }

      volumeMap.updateVolume(newVolProp);
    }

    // Purge the empty acl entries from the cluster acls as well.
    cluster.removeEmptyAclEntries();

    if (status == 0) {
      fixEmptyAclsDone();
    }
  }

  private void fixEmptyAclsDone() throws IOException{
    // Set this in our configuration cache
    conf.setIntegerProperty("cldb.upgrade.fix.empty.acls", 1);

    // Update to disk table to indicate this is done.
    CLDBProto.CLDBConfigParams.CLDBConfigParam param =
            CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                    .setKeys("cldb.upgrade.fix.empty.acls")
                    .setValues("1").build();
    CLDBProto.CLDBConfigParams params =
            CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
    int status = tableStore.updateConfig(params);
    if (status != 0) {
      LOG.error("Could not update config {} in kvstore, error: {}",
              "cldb.upgrade.fix.empty.acls", status);
    }
  }

  private void assignAtimeForOlderVolumes() throws IOException {
    final int assignAtimeForOlderVolumesDone =
            conf.cldbUpgradeFixForAssignAtimeForOlderVolumesDone();

    // Do the set operation only once.
    if (assignAtimeForOlderVolumesDone == 1) {
      return;
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("assignAtimeForOlderVolumes : assigning default atime for older volumes");
    }

    // All older volumes get the same timestamp, and only those whose atime is 0 are changed.
    long aTime = System.currentTimeMillis();
    // Iterate over all the volumes and assign default atime
    for (int volumeId : volumeMap.getVolumeIds()) {
      VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volumeId);
      if (vm == null) {
        LOG.error("assignAtimeForOlderVolumes : Failed to fetch VolumeInfoInMemory for volume Id: " +
                volumeId);
        continue;
      }

      if (vm.getAtime() == 0L) {
        vm.updateAtime(aTime);
        tableStore.updateVolumeAtime(volumeId, aTime);
      }
    }

    // Marked done unconditionally once the loop finishes.
    fixAssignAtimeForOlderVolumesDone();
  }

  private void fixAssignAtimeForOlderVolumesDone() throws IOException {
    // Set this in our configuration cache
    conf.setIntegerProperty("cldb.upgrade.fix.atime.oldervolumes", 1);

    // Update to disk table to indicate this is done.
    CLDBProto.CLDBConfigParams.CLDBConfigParam param =
            CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                    .setKeys("cldb.upgrade.fix.atime.oldervolumes")
                    .setValues("1").build();
    CLDBProto.CLDBConfigParams params =
            CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
    int status = tableStore.updateConfig(params);
    if (status != 0) {
      LOG.error("Could not update config {} in kvstore, error: {}",
              "cldb.upgrade.fix.atime.oldervolumes", status);
    }
  }


  ActiveVolumeMap volumeMap;
  AeMap aeMap;


  private VolumeManager volumeManager;

  private Cluster cluster;

  private TierGatewayHandler tierGatewayHandler;

}
