package com.galvitor.fs.jni;

/**
 * Adds amounts to 8-byte big-endian counters of one family of a row; a missing counter starts
 * at 0.
 */
public class MapRIncrement {
  public byte[] key;
  public int family;
  public byte[][] qualifiers;
  public long[] amounts;

  public MapRIncrement(byte[] key, int family, byte[][] qualifiers, long[] amounts) {
    this.key = key;
    this.family = family;
    this.qualifiers = qualifiers;
    this.amounts = amounts;
  }
}
