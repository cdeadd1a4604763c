package com.galvitor.hadoop.mapred;

import java.util.Map;

import org.apache.hadoop.fs.PathId;

/**
 * The map-reduce directories of a node's local volume for the direct shuffle: directory name
 * ("." for the root, "output", "output.U", "spill", "spill.U") to its fid and servers.
 */
public class MapRDirectShuffleMetaData {
  private final Map<String, PathId> mapReduceDirsPathIds;

  public MapRDirectShuffleMetaData(Map<String, PathId> mapReduceDirsPathIds) {
    this.mapReduceDirsPathIds = mapReduceDirsPathIds;
  }

  public Map<String, PathId> getMapReduceDirsPathIds() {
    return mapReduceDirsPathIds;
  }
}
