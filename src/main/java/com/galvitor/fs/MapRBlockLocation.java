/*
 * Extends Hadoop's BlockLocation with three integer identifiers (cid, cinum, uniq) and an optional
 * master string. getLocation converts the native JNIBlockLocation array into these objects index
 * for index. That path uses the seven-argument constructor, so master stays null there; only the
 * eight-argument constructor sets it.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.JNIBlockLocation;

import org.apache.hadoop.fs.BlockLocation;

public class MapRBlockLocation extends BlockLocation {

  private int cid;
  private int cinum;
  private int uniq;

  /**
   * Package-private and null unless the constructor that takes a master argument was used.
   */
  String master;

  public MapRBlockLocation(String[] names, String[] hosts, long offset,
                           long length, int cid, int cinum, int uniq) {
    super(names, hosts, offset, length);
    this.cid = cid;
    this.cinum = cinum;
    this.uniq = uniq;
  }

  public  MapRBlockLocation(String[] names, String[] hosts, String master, long offset,
                           long length, int cid, int cinum, int uniq) {
    this(names, hosts, offset, length, cid, cinum, uniq);
    this.master = master;
  }

  public int getCid() {
    return cid;
  }

  public int getCinum() {
    return cinum;
  }

  public int getUniq() {
    return uniq;
  }

  public String getMaster() {
    return master;
  }

  /**
   * The locations the native getBlockInfo returned; null stays null.
   */
  public static MapRBlockLocation[] getLocation(JNIBlockLocation[] locs) {
    if (locs == null) {
      return null;
    }
    // Same length as the input, so an empty native array gives an empty result array.
    MapRBlockLocation[] result = new MapRBlockLocation[locs.length];
    for (int i = 0; i < locs.length; i++) {
      JNIBlockLocation l = locs[i];
      result[i] = new MapRBlockLocation(l.names, l.hosts, l.offset, l.length, l.cid, l.cinum, l.uniq);
    }
    return result;
  }
}
