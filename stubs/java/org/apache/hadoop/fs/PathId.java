// Stand-in for the PathId class of the vendor's Hadoop file-system API (not in Apache Hadoop 2.8.5): a directory's fid and its servers.
package org.apache.hadoop.fs;

public class PathId {
  private final String fid;
  private final long[] ips;

  public PathId(String fid, long[] ips) {
    this.fid = fid;
    this.ips = ips;
  }

  public String getFid() {
    return fid;
  }

  public long[] getIPs() {
    return ips;
  }

  @Override
  public String toString() {
    return fid;
  }
}
