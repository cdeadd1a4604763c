package com.galvitor.baseutils;

import java.util.BitSet;

/**
 * Column selections of the list requests as BitSets: bit n selects column n. The older requests
 * carry the selection as a 64-bit mask, the newer ones as bytes (bit n is bit n % 8 of byte
 * n / 8, the layout of BitSet.toByteArray()).
 */
public class BitSetBytesHelperUtils {

  public static BitSet convert(long mask) {
    return BitSet.valueOf(new long[] {mask});
  }

  public static BitSet fromByteArray(byte[] bytes) {
    return BitSet.valueOf(bytes);
  }
}
