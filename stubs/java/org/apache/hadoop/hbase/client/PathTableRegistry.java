// Stand-in for the vendor's HBase connection registry (hbase.client.registry.impl): path tables have no HBase master, meta region or ZooKeeper node; they are always online.
package org.apache.hadoop.hbase.client;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.RegionLocations;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.TableName;

class PathTableRegistry implements ConnectionRegistry {
  @Override
  public void init(Connection connection) {
  }

  @Override
  public ServerName getActiveMaster() {
    return null;
  }

  @Override
  public RegionLocations getMetaRegionLocations() {
    return null;
  }

  @Override
  public String getClusterId() {
    return HConstants.CLUSTER_ID_DEFAULT;
  }

  @Override
  public boolean isTableOnlineState(TableName tableName, boolean enabled) {
    return enabled;
  }

  @Override
  public int getCurrentNrHRS() {
    return 0;
  }

  @Override
  public void close() {
  }
}
