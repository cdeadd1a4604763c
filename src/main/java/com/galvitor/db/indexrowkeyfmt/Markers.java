/*
 * Defines the one-byte markers that open each encoded row key component, chosen so that comparing
 * keys byte by byte as unsigned values orders them first by type and then by value. Each
 * descending marker is the bitwise complement of its ascending one, which reverses the order for a
 * descending field; for example, STRING 0x08 becomes 0xF7.
 */
package com.galvitor.db.indexrowkeyfmt;

public class Markers {


  //////////////////////////////////////////////////////////////////////
  // MARKER VALUES FOR DIFFERENT ROW KEY COMPONENT TYPES
  // THE MAIN PURPOSE IS FOR A LEXICOGRAPHICAL SORT TO
  // ALSO BE A SEMANTIC SORT
  //////////////////////////////////////////////////////////////////////

  public static final byte ROWKEY_COMPONENT_SEPARATOR                 = (byte) 0b00000000;


  // missingMarker < nullMarker < booleanMarker < byteMarker < numMarker
  public static final byte ROWKEY_COMPONENT_MARKER_MISSING_FIRST      = (byte) 0b00000100;
  /**
   * The LAST values reuse the complements of the FIRST values, so MISSING_FIRST_DESC equals
   * MISSING_LAST and MISSING_LAST_DESC equals MISSING_FIRST; a switch can list only the two FIRST
   * labels, since duplicate case constants do not compile.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_MISSING_FIRST_DESC = (byte) 0b11111011;
  public static final byte ROWKEY_COMPONENT_MARKER_MISSING_LAST       = (byte) 0b11111011;
  public static final byte ROWKEY_COMPONENT_MARKER_MISSING_LAST_DESC  = (byte) 0b00000100;
  /**
   * Null follows the same reuse one step above missing: 0x05 ascending and its complement 0xFA.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_NULL_FIRST         = (byte) 0b00000101;
  public static final byte ROWKEY_COMPONENT_MARKER_NULL_FIRST_DESC    = (byte) 0b11111010;
  public static final byte ROWKEY_COMPONENT_MARKER_NULL_LAST          = (byte) 0b11111010;
  public static final byte ROWKEY_COMPONENT_MARKER_NULL_LAST_DESC     = (byte) 0b00000101;

  /**
   * False sorts below true ascending (0x06, 0x07); the complements 0xF9 and 0xF8 put true first in
   * descending order.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_BOOLEAN_FALSE      = (byte) 0b00000110;
  public static final byte ROWKEY_COMPONENT_MARKER_BOOLEAN_TRUE       = (byte) 0b00000111;
  public static final byte ROWKEY_COMPONENT_MARKER_BOOLEAN_FALSE_DESC = (byte) 0b11111001;
  public static final byte ROWKEY_COMPONENT_MARKER_BOOLEAN_TRUE_DESC  = (byte) 0b11111000;

  /**
   * String and byte array take 0x08 and 0x09 ascending, and date, time and timestamp take 0x0A to
   * 0x0C, all below every number marker.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_STRING             = (byte) 0b00001000;
  public static final byte ROWKEY_COMPONENT_MARKER_STRING_DESC        = (byte) 0b11110111;
  public static final byte ROWKEY_COMPONENT_MARKER_BYTE_ARRAY         = (byte) 0b00001001;
  public static final byte ROWKEY_COMPONENT_MARKER_BYTE_ARRAY_DESC    = (byte) 0b11110110;

  public static final byte ROWKEY_COMPONENT_MARKER_DATE               = (byte) 0b00001010;
  public static final byte ROWKEY_COMPONENT_MARKER_DATE_DESC          = (byte) 0b11110101;
  public static final byte ROWKEY_COMPONENT_MARKER_TIME               = (byte) 0b00001011;
  public static final byte ROWKEY_COMPONENT_MARKER_TIME_DESC          = (byte) 0b11110100;
  public static final byte ROWKEY_COMPONENT_MARKER_TIMESTAMP          = (byte) 0b00001100;
  public static final byte ROWKEY_COMPONENT_MARKER_TIMESTAMP_DESC     = (byte) 0b11110011;

  /**
   * Number markers run from 0x5A for negative infinity to 0xA5 for positive infinity, with the
   * magnitude classes in between in increasing order.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_INFINITY  = (byte) 0b01011010;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_HUGE      = (byte) 0b01011011;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_LARGE     = (byte) 0b01011100;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_MEDIUM    = (byte) 0b01111100;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_SMALL     = (byte) 0b01111101;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_TINY      = (byte) 0b01111110;

  /**
   * Zero sits at 0x80; no ascending marker takes 0x7F, which is ZERO_DESC.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_ZERO                = (byte) 0b10000000;

  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_TINY       = (byte) 0b10000001;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_SMALL      = (byte) 0b10000010;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_MEDIUM     = (byte) 0b10000011;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_LARGE      = (byte) 0b10100011;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_HUGE       = (byte) 0b10100100;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_INFINITY   = (byte) 0b10100101;

  /**
   * Both NaN markers sit above positive infinity ascending, and their complements 0x4F and 0x4E
   * sit below every descending number marker.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_NAN       = (byte) 0b10110000;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_NAN       = (byte) 0b10110001;

  /**
   * Complementing maps the number range onto itself, so NEGATIVE_INFINITY_DESC has the value of
   * POSITIVE_INFINITY and NEGATIVE_HUGE_DESC that of POSITIVE_HUGE.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_INFINITY_DESC = (byte) 0b10100101;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_HUGE_DESC     = (byte) 0b10100100;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_LARGE_DESC    = (byte) 0b10100011;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_MEDIUM_DESC   = (byte) 0b10000011;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_SMALL_DESC    = (byte) 0b10000010;
  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_TINY_DESC     = (byte) 0b10000001;

  public static final byte ROWKEY_COMPONENT_MARKER_ZERO_DESC               = (byte) 0b01111111;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_TINY_DESC      = (byte) 0b01111110;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_SMALL_DESC     = (byte) 0b01111101;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_MEDIUM_DESC    = (byte) 0b01111100;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_LARGE_DESC     = (byte) 0b01011100;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_HUGE_DESC      = (byte) 0b01011011;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_INFINITY_DESC  = (byte) 0b01011010;

  public static final byte ROWKEY_COMPONENT_MARKER_NEGATIVE_NAN_DESC      = (byte) 0b01001111;
  public static final byte ROWKEY_COMPONENT_MARKER_POSITIVE_NAN_DESC      = (byte) 0b01001110;

  /**
   * Shares 0xFF, the largest unsigned byte, with SEPARATOR_ONES_COMPLEMENT; the decoder looks for
   * it at the first component's position.
   */
  public static final byte ROWKEY_COMPONENT_MARKER_ERROR                = (byte) 0b11111111;

  /**
   * Complement of SEPARATOR, 0x00.
   */
  public static final byte ROWKEY_COMPONENT_SEPARATOR_ONES_COMPLEMENT   = (byte) 0b11111111;

}
