package com.galvitor.fs.jni;

/**
 * A row lookup: the row key and the families wanted (null for all). The table fills in the
 * result and its length in bytes.
 */
public class MapRGet {
  public byte[] key;
  public int[] families;
  public int maxVersions = MapRConstants.RowConstants.DEFAULT_MAX_VERSIONS;
  public MapRResult result;
  public int length;

  public MapRGet(byte[] key) {
    this.key = key;
  }

  public MapRGet(byte[] key, int[] families) {
    this.key = key;
    this.families = families;
  }

  public MapRResult getResult() {
    return result;
  }
}
