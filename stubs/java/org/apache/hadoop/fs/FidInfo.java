// Stand-in for the FidInfo class of the vendor's Hadoop file-system API (not in Apache Hadoop 2.8.5): a file id with its servers.
package org.apache.hadoop.fs;

public class FidInfo {
  public int cid;
  public int cinum;
  public int uniq;
  public long[] ips;

  public FidInfo(int cid, int cinum, int uniq, long[] ips) {
    this.cid = cid;
    this.cinum = cinum;
    this.uniq = uniq;
    this.ips = ips;
  }

  /** The same file: the same cid, cinum and uniq, whatever servers each copy lists. */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FidInfo)) {
      return false;
    }
    FidInfo f = (FidInfo) o;
    return cid == f.cid && cinum == f.cinum && uniq == f.uniq;
  }

  @Override
  public int hashCode() {
    return (cid * 31 + cinum) * 31 + uniq;
  }

  @Override
  public String toString() {
    return cid + "." + cinum + "." + uniq;
  }
}
