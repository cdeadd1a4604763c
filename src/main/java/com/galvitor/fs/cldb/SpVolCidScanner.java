package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Answers which containers live on given storage pools, overall or for one volume, by scanning
 * the storage-pool container map of the CLDB tables. A volume's containers are split into meta
 * containers (those listed in the volume's meta container map) and the rest.
 */
public class SpVolCidScanner {
  private static final SpVolCidScanner s_instance = new SpVolCidScanner();

  public static SpVolCidScanner getInstance() {
    return s_instance;
  }

  public List<Common.ContainerIdentity> allContainersOnFileServer(List<String> spIds) {
    return Table.getInstance().containersOnFileServer(spIds);
  }

  public List<Integer> getAllContainersOnStoragePool(String spId) {
    return Table.getInstance().rwContainersOnStoragePool(spId);
  }

  public List<Common.ContainersOnStoragePool> allContainersOfVolumeOnFileServer(List<String> spIds,
      int volumeId) {
    return Table.getInstance().allContainersOfVolumeOnFileServer(spIds, volumeId,
        new HashSet<Integer>(), new HashSet<Integer>());
  }

  public List<Common.ContainersOnStoragePool> metaContainersOfVolumeOnFileServer(List<String> spIds,
      int volumeId) {
    return filterByMeta(allContainersOfVolumeOnFileServer(spIds, volumeId), volumeId, true);
  }

  public List<Common.ContainersOnStoragePool> nonMetaContainersOfVolumeOnFileServer(
      List<String> spIds, int volumeId) {
    return filterByMeta(allContainersOfVolumeOnFileServer(spIds, volumeId), volumeId, false);
  }

  /**
   * Keeps per storage pool only the containers whose meta-ness matches; pools left empty are
   * dropped.
   */
  private List<Common.ContainersOnStoragePool> filterByMeta(
      List<Common.ContainersOnStoragePool> onSps, int volumeId, boolean meta) {
    List<Common.ContainersOnStoragePool> result = new ArrayList<Common.ContainersOnStoragePool>();
    if (onSps == null) {
      return result;
    }
    RWContainerDB rwDb = RWContainerDB.getInstance();
    for (Common.ContainersOnStoragePool onSp : onSps) {
      Common.ContainersOnStoragePool.Builder b =
          Common.ContainersOnStoragePool.newBuilder().setSpId(onSp.getSpId());
      for (Common.ContainerIdentity c : onSp.getContainersList()) {
        boolean isMeta = rwDb.lookupMetaCid(volumeId, c.getCid()) != null;
        if (isMeta == meta) {
          b.addContainers(c);
        }
      }
      if (b.getContainersCount() > 0) {
        result.add(b.build());
      }
    }
    return result;
  }
}
