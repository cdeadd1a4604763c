package com.galvitor.fs.beans;

import java.util.Collections;
import java.util.Map;

/**
 * The query service settings of a cluster, as kept in its ZooKeeper: whether the service is
 * enabled, the ZooKeeper it was read from, and the connection parameters
 * (/queryservice/connection/NAME -> value).
 */
public class QueryServiceParam {
  private final boolean enabled;
  private final String zookeeperConnect;
  private final Map<String, String> connectionParams;

  public QueryServiceParam(boolean enabled, String zookeeperConnect, Map<String, String> connectionParams) {
    this.enabled = enabled;
    this.zookeeperConnect = zookeeperConnect;
    this.connectionParams = Collections.unmodifiableMap(connectionParams);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getZookeeperConnect() {
    return zookeeperConnect;
  }

  public Map<String, String> getConnectionParams() {
    return connectionParams;
  }

  @Override
  public String toString() {
    return "QueryServiceParam{enabled=" + enabled + ", zookeeperConnect=" + zookeeperConnect
        + ", connectionParams=" + connectionParams + "}";
  }
}
