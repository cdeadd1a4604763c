package com.galvitor.baseutils;

/**
 * Printable form of binary keys.
 */
public class BinaryString {
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /** Two lower-case hex digits per byte, e.g. {0x0a, (byte) 0xff} gives "0aff". */
  public static String toStringHex(byte[] bytes) {
    if (bytes == null) {
      return "null";
    }
    char[] out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
      out[2 * i + 1] = HEX[bytes[i] & 0xf];
    }
    return new String(out);
  }
}
