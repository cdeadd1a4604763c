package com.galvitor.utils;

/**
 * Non-cryptographic hashing for spreading keys.
 */
public class Crypto {
  static final long FNV_OFFSET_BASIS_64 = 0xCBF29CE484222325L;
  static final long FNV_PRIME_64 = 1099511628211L;

  /**
   * 64-bit FNV-1a of the eight bytes of val, low byte first, made non-negative (Long.MIN_VALUE
   * stays as it is).
   */
  public static long fnvHash64(long val) {
    long hash = FNV_OFFSET_BASIS_64;
    for (int i = 0; i < 8; i++) {
      long octet = val & 0x00ff;
      val = val >> 8;
      hash = hash ^ octet;
      hash = hash * FNV_PRIME_64;
    }
    return Math.abs(hash);
  }
}
