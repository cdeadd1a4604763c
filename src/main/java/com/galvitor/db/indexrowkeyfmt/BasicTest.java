/*
 * Exercises the index row-key encoder and decoder together. Most tests build an IndexRowKeyEncoder
 * with per-component sort directions, set a primary key and components, and write a key into a
 * buffer sized by getEstimatedEncodingSize. The bytes that getRowKey reports writing are then fed
 * to an IndexRowKeyDecoder initialised with the same directions. Round-trip tests check that
 * components and the primary table row key come back unchanged. Ordering tests compare encoded
 * keys with an unsigned byte-wise memcmp, checking that byte order follows value order, that
 * descending components reverse it, and that a flag moves nulls first or last. A prefix-range test
 * and timing loops drive the range and throughput paths.
 */
package com.galvitor.db.indexrowkeyfmt;

import com.galvitor.db.impl.ConditionNode;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encoders are either given their directions in the constructor or created empty and configured
 * through init. Tests that reuse one encoder for several keys call resetComponents before setting
 * the next key's components.
 */
@Category(SimpleTest.class)
public class BasicTest extends BaseTest{

  private static final Logger _logger = LoggerFactory.getLogger(BasicTest.class);

  private static final String  state = "CAMPZ";
  private static final String  county = "Santa Clara";
  private static final String  city = "San Jose";
  private static final String  rk = "EMP0001";
  private static final String  prk = "E";

  /**
   * Round trip of a single ascending string component. getRowKey returns how many bytes it wrote,
   * and only that many bytes are copied out for the decoder, so any unused tail of the
   * estimated-size buffer is never decoded.
   */
  @Test
  public void testSingleString() {
    String rowKey = "row";
    int numComponents = 1;
    boolean descendingOrder[] = {false};
    String addressState = "CA";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder);
    encoder.setPrimaryKey(rowKey);

    // Add an field
    encoder.setComponent(0, addressState.getBytes());

    // Build row key
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder(false);
    dec.init(descendingOrder);
    
    dec.setRowKey(Arrays.copyOfRange(encodedKey, 0, encodedKeySize));

    // getString declares the checked UnsupportedEncodingException, so string reads are wrapped.
    // The catch only prints to stdout, and the primary-key assertion after it runs either way.
    try {
      Assert.assertTrue(addressState.equals(dec.getComponent(0).getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    Assert.assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * Places an OArray at position 1 between two strings. The decoder then reports type 16 on
   * component 0 with an error record: idx 1 is the position where the array was set, and id is -2.
   * The primary key still decodes.
   */
  @Test
  public void testArrayField() {
    String rowKey = "row";
    int numComponents = 3;
    boolean descendingOrder[] = {false, false, false};
    OArray a = new OArray(0);
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder);
    encoder.setPrimaryKey(rowKey);

    // Add an field
    encoder.setComponent(0, "CAMPZ".getBytes());
    encoder.setComponent(1, a);
    encoder.setComponent(2, "San Jose".getBytes());

    // Build row key
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);
    encodedKey = Arrays.copyOfRange(encodedKey, 0, encodedKeySize);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(descendingOrder);
    
    dec.setRowKey(Arrays.copyOfRange(encodedKey, 0, encodedKeySize));
    Assert.assertTrue(dec.getComponent(0).getType() == 16);
    Assert.assertTrue(dec.getComponent(0).getError().id == -2);
    Assert.assertTrue(dec.getComponent(0).getError().idx == 1);
    Assert.assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * Same shape as testArrayField, but with an OMap at the last position. The error idx follows the
   * map to 2, and the id is -1 rather than the -2 seen for an array.
   */
  @Test
  public void testMapField() {
    String rowKey = "row";
    int numComponents = 3;
    boolean descendingOrder[] = {false, false, false};
    OMap m = new OMap(0);
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder);
    encoder.setPrimaryKey(rowKey);

    // Add an field
    encoder.setComponent(0, "CAMPZ".getBytes());
    encoder.setComponent(1, "Santa Clara".getBytes());
    encoder.setComponent(2, m);

    // Build row key
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);
    encodedKey = Arrays.copyOfRange(encodedKey, 0, encodedKeySize);

    // Decode row key 
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(descendingOrder);
    
    dec.setRowKey(Arrays.copyOfRange(encodedKey, 0, encodedKeySize));
    Assert.assertTrue(dec.getComponent(0).getType() == 16);
    Assert.assertTrue(dec.getComponent(0).getError().id == -1);
    Assert.assertTrue(dec.getComponent(0).getError().idx == 2);
    Assert.assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * A zero-length string component must decode back to an empty string without disturbing the
   * primary key stored after it.
   */
  @Test
  public void testEmptyString() {
    String rowKey = "row";
    int numComponents = 1;
    boolean descendingOrder[] = {false};
    String emptyStr = "";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder);
    encoder.setPrimaryKey(rowKey);

    // Add an field
    encoder.setComponent(0, emptyStr.getBytes());

    // Build row key
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);

    // Decode and check
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(descendingOrder);
    
    dec.setRowKey(Arrays.copyOfRange(encodedKey, 0, encodedKeySize));
    try {
      Assert.assertTrue(emptyStr.equals(dec.getComponent(0).getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    Assert.assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * Two adjacent ascending strings of different lengths must each decode to their own value. This
   * shows that the boundary between components is recovered from the encoding alone.
   */
  @Test
  public void testMultiString() {
    String rowKey = "row";
    int numComponents = 2;
    boolean descendingOrder[] = {false, false};
    String addressState = "CA";
    String nameFirst = "Maximilian";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder);
    encoder.setPrimaryKey(rowKey);

    // Add the address state and first name
    encoder.setComponent(0, addressState.getBytes());
    encoder.setComponent(1, nameFirst.getBytes());

    // Build row key
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);

    // Decode row key
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(descendingOrder);
    
    dec.setRowKey(Arrays.copyOfRange(encodedKey, 0, encodedKeySize));
    try {    
      Assert.assertTrue(addressState.equals(dec.getComponent(0).getString()));
      Assert.assertTrue(nameFirst.equals(dec.getComponent(1).getString()));
    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    Assert.assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * Booleans with mixed directions ({false, true, true, false}) must decode to the stored values
   * whatever each component's direction is. Here the primary key is "xyz" instead of "row".
   */
  @Test
  public void testMultiBoolean() {
    String rowKey = "xyz";
    int numComponents = 4;
    boolean descendingOrder[] = {false, true, true, false};
    boolean field0 = true;
    boolean field1 = true;
    boolean field2 = false;
    boolean field3 = false;

    // Construct encoder
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder);
    encoder.setPrimaryKey(rowKey);

    // Set fields
    encoder.setComponent(0, field0);
    encoder.setComponent(1, field1);
    encoder.setComponent(2, field2);
    encoder.setComponent(3, field3);

    // Build row key
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);

    // Decode and check
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(descendingOrder);
    
    dec.setRowKey(Arrays.copyOfRange(encodedKey, 0, encodedKeySize));
    Assert.assertTrue(field0 == dec.getComponent(0).getBoolean());
    Assert.assertTrue(field1 == dec.getComponent(1).getBoolean());
    Assert.assertTrue(field2 == dec.getComponent(2).getBoolean());
    Assert.assertTrue(field3 == dec.getComponent(3).getBoolean());
    Assert.assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * Twelve components mixing booleans, timestamps, dates, times and Null values, with directions
   * varying per position. The shared counter i keeps each read at the same index as its write.
   */
  @Test
  public void testMultiField() {
    String rowKey = "row";
    int numComponents = 10;
    // Twelve direction flags, one for each of the twelve setComponent calls below, in the same
    // order.
    boolean descendingOrder[] = {false, false, true, false, true, false, true, true, true, false, false, false};
    int i = 0;
    boolean  field0 = true;
    OTimestamp  field1 = OTimestamp.parse("2012-02-02T09:00:00.000Z");
    OTimestamp  field2 = OTimestamp.parse("2100-02-02T11:00:00.123Z");
    ODate field3 = ODate.parse("2010-02-01");
    ODate field4 = ODate.parse("1957-02-01");
    OTime  field5 = OTime.parse("11:22:33");
    OTime  field6 = OTime.parse("22:33:55");
    boolean  field7 = true;
    boolean  field8 = false;
    // Null values go in at positions 9 and 11. They are checked on decode by type (instanceof
    // NullComponent), not through a value getter.
    Null    field9 = new Null();
    boolean  field10 = false;
    Null field11 = new Null();

    // Encoder object
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder);
    encoder.setPrimaryKey(rowKey);

    // Add fields
    encoder.setComponent(i++, field0);
    encoder.setComponent(i++, field1);
    encoder.setComponent(i++, field2);
    encoder.setComponent(i++, field3);
    encoder.setComponent(i++, field4);
    encoder.setComponent(i++, field5);
    encoder.setComponent(i++, field6);
    encoder.setComponent(i++, field7);
    encoder.setComponent(i++, field8);
    encoder.setComponent(i++, field9);
    encoder.setComponent(i++, field10);
    encoder.setComponent(i++, field11);

    // Build row key
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);

    // Decode row key and verify
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(descendingOrder);
    
    // Reset so the reads below walk the components in the same order they were written.
    i = 0;
    dec.setRowKey(Arrays.copyOfRange(encodedKey, 0, encodedKeySize));
    Assert.assertTrue(field0 == dec.getComponent(i++).getBoolean());
    // Timestamps, dates and times are compared with compareTo == 0, which checks that the decoded
    // value equals the original.
    Assert.assertTrue(field1.compareTo(dec.getComponent(i++).getTimestamp()) == 0);
    Assert.assertTrue(field2.compareTo(dec.getComponent(i++).getTimestamp()) == 0);
    Assert.assertTrue(field3.compareTo(dec.getComponent(i++).getDate()) == 0);
    Assert.assertTrue(field4.compareTo(dec.getComponent(i++).getDate()) == 0);
    Assert.assertTrue(field5.compareTo(dec.getComponent(i++).getTime()) == 0);
    Assert.assertTrue(field6.compareTo(dec.getComponent(i++).getTime()) == 0);
    Assert.assertTrue(field7 == dec.getComponent(i++).getBoolean());
    Assert.assertTrue(field8 == dec.getComponent(i++).getBoolean());
    Assert.assertTrue(dec.getComponent(i++) instanceof NullComponent);
    Assert.assertTrue(field10 == dec.getComponent(i++).getBoolean());
    Assert.assertTrue(dec.getComponent(i++) instanceof NullComponent);
    Assert.assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * Builds three keys that share a primary key and differ only in components; the middle key has a
   * null first component. The keys are compared byte-wise under each setting of the null-placement
   * flag passed to init.
   */
  @Test
  public void testMultiFieldWithNull() {
    int numComponents = 3;
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder();
    boolean descendingOrder[] = {false, false, false};
    boolean nullFirst0 = false;
    boolean nullFirst1 = true;
    // These local arrays shadow the static fields of the same names for the rest of this method.
    String[] state = {"CA1", "CA2", "CA3"};
    String[] county = {"SC1", "SC2", "SC3"};
    String[] city = {"Gilroy1", "Gilroy2", "Gilroy3"};
    Null nl = new Null();
    byte[][] encodedKey = new byte[3][];


    // Null placement flag false: with the ascending directions above, a null component is expected
    // to sort after real values.
    encoder.init(descendingOrder, nullFirst0, false, 0);
    for(int i = 0; i < 3; i++) {
      // The encoder is reused across keys, so components from the previous iteration are cleared
      // before new ones are set.
      encoder.resetComponents();
      if(i == 1) { 
        encoder.setComponent(0, nl);
      } else {
        encoder.setComponent(0, state[i].getBytes());
      }
      encoder.setComponent(1, county[i].getBytes());
      encoder.setComponent(2, city[i].getBytes());
      // All three keys use "EMP0001", so the order between them is decided by the components
      // alone.
      encoder.setPrimaryKey("EMP0001");
      encodedKey[i] = new byte[encoder.getEstimatedEncodingSize()];
      int encodedKeySize = encoder.getRowKey(encodedKey[i]);
      encodedKey[i] = Arrays.copyOfRange(encodedKey[i], 0, encodedKeySize);
    }

    // Key 0 ("CA1") is less than key 2 ("CA3") at the first component. Key 1 has a null there, and
    // with nulls last it sorts after both.
    Assert.assertTrue(memcmp(encodedKey[0], encodedKey[1]) < 0);
    Assert.assertTrue(memcmp(encodedKey[0], encodedKey[2]) < 0);
    Assert.assertTrue(memcmp(encodedKey[1], encodedKey[2]) > 0);

    // Re-initialising with the flag true should move the null component ahead of real values; the
    // keys are rebuilt from scratch.
    encoder.init(descendingOrder, nullFirst1, false, 0);
    for(int i = 0; i < 3; i++) {
      encoder.resetComponents();
      if(i == 1) { 
        encoder.setComponent(0, nl);
      } else {
        encoder.setComponent(0, state[i].getBytes());
      }
      encoder.setComponent(1, county[i].getBytes());
      encoder.setComponent(2, city[i].getBytes());
      encoder.setPrimaryKey("EMP0001");
      encodedKey[i] = new byte[encoder.getEstimatedEncodingSize()];
      int encodedKeySize = encoder.getRowKey(encodedKey[i]);
      encodedKey[i] = Arrays.copyOfRange(encodedKey[i], 0, encodedKeySize);
    }

    // Now key 1 (null) sorts before both keys 0 and 2, while keys 0 and 2 keep their relative
    // order.
    Assert.assertTrue(memcmp(encodedKey[0], encodedKey[1]) > 0);
    Assert.assertTrue(memcmp(encodedKey[0], encodedKey[2]) < 0);
    Assert.assertTrue(memcmp(encodedKey[1], encodedKey[2]) < 0);

  }

  /**
   * Declares three ascending directions but sets only components 0 and 1. The unset component 2
   * must decode with type 2, and the set components and primary key must still decode intact.
   */
  @Test
  public void testMultiStringMissing() {
    String rowKey = "row";
    int numComponents = 3;
    boolean descendingOrder[] = {false, false, false};
    String addressState = "CA";
    String nameFirst = "John";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder);
    encoder.setPrimaryKey(rowKey);

    // Add the address state and first name
    encoder.setComponent(0, addressState.getBytes());
    encoder.setComponent(1, nameFirst.getBytes());

    // Build row key;
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);
    encodedKey = Arrays.copyOfRange(encodedKey, 0, encodedKeySize);

    // Decode row key
    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(descendingOrder);
    dec.setRowKey(Arrays.copyOfRange(encodedKey, 0, encodedKeySize));
    
    try {
      Assert.assertTrue(addressState.equals(dec.getComponent(0).getString()));
      Assert.assertTrue(nameFirst.equals(dec.getComponent(1).getString()));

    } catch (UnsupportedEncodingException e) {
      System.out.println("UTF-8 encoding is not supported");
    }
    Assert.assertTrue(dec.getComponent(2).getType() == 2);
    Assert.assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * Uses the setComponent overload that takes an explicit length, with a descending direction and
   * missingAndNullFirst in the constructor. The length is String.length(), which matches the byte
   * count here because "CA" is ASCII.
   */
  @Test
  public void testSingleByteArray() {
    String rowKey = "row";
    int numComponents = 1;
    boolean descendingOrder[] = {true};
    boolean missingAndNullFirst = true;
    String addressState = "CA";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder, missingAndNullFirst);
    encoder.setPrimaryKey(rowKey);

    // Add an field
    encoder.setComponent(0, addressState.getBytes(), addressState.length());

    // Build row key
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);
    encodedKey = Arrays.copyOfRange(encodedKey, 0, encodedKeySize);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(descendingOrder);
    dec.setRowKey(Arrays.copyOfRange(encodedKey, 0, encodedKeySize));

    // getByteArray returns raw bytes, which are turned back into a String with the platform
    // default charset for comparison.
    Assert.assertTrue(addressState.equals(new String(dec.getComponent(0).getByteArray())));
    Assert.assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * Two descending byte-array components set with explicit lengths must decode to their original
   * bytes in order.
   */
  @Test
  public void testMultiByteArray() {
    String rowKey = "row";
    int numComponents = 2;
    boolean descendingOrder[] = {true, true};
    boolean missingAndNullFirst = true;
    String addressState = "CA";
    String nameFirst = "John";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder, missingAndNullFirst);
    encoder.setPrimaryKey(rowKey);

    // Add the address state and first name
    encoder.setComponent(0, addressState.getBytes(), addressState.length());
    encoder.setComponent(1, nameFirst.getBytes(), nameFirst.length());

    // Build row key
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);
    encodedKey = Arrays.copyOfRange(encodedKey, 0, encodedKeySize);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(descendingOrder);
    dec.setRowKey(Arrays.copyOfRange(encodedKey, 0, encodedKeySize));

    Assert.assertTrue(addressState.equals(new String(dec.getComponent(0).getByteArray())));
    Assert.assertTrue(nameFirst.equals(new String(dec.getComponent(1).getByteArray())));
    Assert.assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * Three descending directions with only two components set. As in testMultiStringMissing, the
   * unset third component must decode with type 2.
   */
  @Test
  public void testMultiByteArrayMissing() {
    String rowKey = "row";
    int numComponents = 3;
    boolean descendingOrder[] = {true, true, true};
    boolean missingAndNullFirst = true;
    String addressState = "CA";
    String nameFirst = "John";
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder, missingAndNullFirst);
    encoder.setPrimaryKey(rowKey);

    // Add the address state and first name
    encoder.setComponent(0, addressState.getBytes(), addressState.length());
    encoder.setComponent(1, nameFirst.getBytes(), nameFirst.length());

    // Build row key;
    byte[] encodedKey = new byte[encoder.getEstimatedEncodingSize()];
    int encodedKeySize = encoder.getRowKey(encodedKey);

    IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
    dec.init(descendingOrder);
    dec.setRowKey(Arrays.copyOfRange(encodedKey, 0, encodedKeySize));

    Assert.assertTrue(addressState.equals(new String(dec.getComponent(0).getByteArray())));
    Assert.assertTrue(nameFirst.equals(new String(dec.getComponent(1).getByteArray())));
    Assert.assertTrue(dec.getComponent(2).getType() == 2);
    Assert.assertTrue(rowKey.equals(new String(dec.getPrimaryTableRowKey())));
  }

  /**
   * Exhaustive round trip of every byte value under two configurations: ascending with
   * missingAndNullFirst false, and descending with it true. That is 256 × 2 = 512 encode/decode
   * pairs.
   */
  @Test
  public void test1ByteField() {
    int i;
    int j;

    int     numComponents                 = 1;
    IndexRowKeyEncoder enc             	 = new IndexRowKeyEncoder();
    boolean[][] descendingOrder           = {{false}, {true}};
    boolean[] missingAndNullFirst        = {false, true};
    byte out;

    // i runs 0 through 255 and the cast wraps values from 128 upward to negatives, so all 256 byte
    // values are covered; for example, (byte) 200 is -56.
    for(i = 0; i <= 255; i++) {
      for(j = 0; j < 2; j++) {
        enc.init(descendingOrder[j], missingAndNullFirst[j], false, 0);
        enc.resetComponents();
        byte in = (byte) i;
        enc.setComponent(0, in);
        enc.setPrimaryKey("EMP0001".getBytes());
        byte[] encodedBuf = new byte[enc.getEstimatedEncodingSize()];
        int encodedSize = enc.getRowKey(encodedBuf);
        // A fresh decoder is created each iteration, while the single encoder is reconfigured with
        // init and cleared with resetComponents.
        IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
        dec.init(descendingOrder[j]);
        dec.setRowKey(Arrays.copyOfRange(encodedBuf, 0, encodedSize));
        IndexRowKeyComponent comp1 = dec.getComponent(0);
        out = comp1.getByte();
        Assert.assertTrue(out == in);
        byte compRk[] = dec.getPrimaryTableRowKey();
        Assert.assertTrue(new String(compRk).equals("EMP0001"));
      } 
    }
  }

  /**
   * Exhaustive round trip of all 65536 short values in both configurations, 131072 pairs in all.
   * The cast wraps high values to negatives, for example (short) 40000 = 40000 − 65536 = -25536.
   */
  @Test
  public void test1ShortField() {
    int i;
    int j;

    int     numComponents                 = 1;
    IndexRowKeyEncoder enc             	 = new IndexRowKeyEncoder();
    boolean[][] descendingOrder           = {{false}, {true}};
    boolean[] missingAndNullFirst        = {false, true};
    short out;

    for(i = 0; i <= 65535; i++) {
      for(j = 0; j < 2; j++) {
        enc.init(descendingOrder[j], missingAndNullFirst[j], false, 0);
        enc.resetComponents();
        short in = (short) i;
        enc.setComponent(0, in);
        enc.setPrimaryKey("EMP0001".getBytes());
        byte[] encodedBuf = new byte[enc.getEstimatedEncodingSize()];
        int encodedSize = enc.getRowKey(encodedBuf);
        IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
        dec.init(descendingOrder[j]);
        dec.setRowKey(Arrays.copyOfRange(encodedBuf, 0, encodedSize));
        IndexRowKeyComponent comp1 = dec.getComponent(0);
        out = comp1.getShort();
        Assert.assertTrue(out == in);
        byte compRk[] = dec.getPrimaryTableRowKey();
        Assert.assertTrue(new String(compRk).equals("EMP0001"));
      } 
    }
  }

  /**
   * Round trips a fixed sample of 16 ints in both configurations: zero, small positives, two large
   * positives and nine negatives ending at -1.
   */
  @Test
  public void test1IntField() {
    int     i;
    int     j;

    int     numComponents                 = 1;
    IndexRowKeyEncoder enc             	 = new IndexRowKeyEncoder();
    int[] values                          = {0, 1, 3, 5, 9, 858993459, 1431655765, -1717986919, -1431655766,
                                             -1414812757, -1145324613, -1010580541, -858993460, -572662307,
                                             -286331154, -1};
    boolean[][] descendingOrder           = {{false}, {true}};
    boolean[] missingAndNullFirst        = {false, true};
    int out;

    for(i = 0; i < values.length; i++) {
      for(j = 0; j < 2; j++) {
        enc.init(descendingOrder[j], missingAndNullFirst[j], false, 0);
        enc.resetComponents();
        int in = values[i];
        enc.setComponent(0, in);
        enc.setPrimaryKey("EMP0001".getBytes());
        byte[] encodedBuf = new byte[enc.getEstimatedEncodingSize()];
        int encodedSize = enc.getRowKey(encodedBuf);
        IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
        dec.init(descendingOrder[j]);
        dec.setRowKey(Arrays.copyOfRange(encodedBuf, 0, encodedSize));
        IndexRowKeyComponent comp1 = dec.getComponent(0);
        out = comp1.getInt();
        Assert.assertTrue(out == in);
        byte compRk[] = dec.getPrimaryTableRowKey();
        Assert.assertTrue(new String(compRk).equals("EMP0001"));
      } 
    }
  }

  /**
   * Round trips a fixed sample of 16 longs the same way: seven non-negative values and nine
   * negatives ending at -1, each checked ascending and descending.
   */
  @Test
  public void test1LongField() {
    int     i;
    int     j;

    int     numComponents                 = 1;
    IndexRowKeyEncoder enc             	 = new IndexRowKeyEncoder();
    long[] values                         =
    {0,  1,  3,  5,  9,  3689348814741910323L, 6148914691236517205L, -7378697629483820647L,
     -6148914691236517206L, -6076574518398440533L, -4919131752989213765L, -4340410370284600381L,
     -3689348814741910324L, -2459565876494606883L, -1229782938247303442L, -1};
    boolean[][] descendingOrder           = {{false}, {true}};
    boolean[] missingAndNullFirst        = {false, true};
    long out;

    for(i = 0; i < values.length; i++) {
      for(j = 0; j < 2; j++) {
        enc.init(descendingOrder[j], missingAndNullFirst[j], false, 0);
        enc.resetComponents();
        long in = values[i];
        enc.setComponent(0, in);
        enc.setPrimaryKey("EMP0001".getBytes());
        byte[] encodedBuf = new byte[enc.getEstimatedEncodingSize()];
        int encodedSize = enc.getRowKey(encodedBuf);
        IndexRowKeyDecoder dec = new IndexRowKeyDecoder();
        dec.init(descendingOrder[j]);
        dec.setRowKey(Arrays.copyOfRange(encodedBuf, 0, encodedSize));
        IndexRowKeyComponent comp1 = dec.getComponent(0);
        out = comp1.getLong();
        Assert.assertTrue(out == in);
        byte compRk[] = dec.getPrimaryTableRowKey();
        Assert.assertTrue(new String(compRk).equals("EMP0001"));
      } 
    }
  }

  /**
   * Encodes a single byte-array component with primary key "row" and returns the whole
   * estimated-size buffer. The result is not cut to the length getRowKey returns.
   */
  private byte[] getRK(IndexRowKeyEncoder enc, byte[] value) {
    String rowKey = "row";
    enc.resetComponents();
    enc.setPrimaryKey(rowKey);
    enc.setComponent(0, value);
    byte[] encodedKey = new byte[enc.getEstimatedEncodingSize()];
    enc.getRowKey(encodedKey);
    return encodedKey;
  }

  /**
   * For each prefix and each of the two configurations, asks the encoder for the row-key range
   * that covers keys whose first component starts with that prefix. It then checks that an encoded
   * key with a matching value falls inside the range and one with a non-matching value falls
   * outside it. The prefixes cover the lowest byte value, ordinary letters and the highest byte
   * value (0xFF, written as -1).
   */
  @Test
  public void testRowKeyRangeForPrefixMatch() {
    int     i;
    int     j;
    int     numComponents                 = 1;
    IndexRowKeyEncoder enc             	 = new IndexRowKeyEncoder();
    byte[][] prefix = {{0, 0, 0}, {'a', 'b', 'c'}, {(byte)-1, (byte)-1, (byte)-1}};
    byte[][] matching = {{0, 0, 0, 0}, {'a', 'b', 'c', 'd'}, {(byte)-1, (byte)-1, (byte)-1, 0}};
    byte[][] nonmatching = {{0, 0}, {'a', 'b', 'x'}, {(byte)-1, (byte)-1}};
    boolean[][] descendingOrder           = {{false}, {true}};
    boolean[] missingAndNullFirst        = {false, true};

    for(i = 0; i < prefix.length; i++) {
      for(j = 0; j < 2; j++) {
        enc.init(descendingOrder[j], missingAndNullFirst[j], false, 0);
        enc.resetComponents();
        // Only the first returned range is checked.
        List<ConditionNode.RowkeyRange> ranges = enc.getRowKeyRangeForPrefixMatch(prefix[i], 0);
        ConditionNode.RowkeyRange range = ranges.get(0);
        byte startRow[] = range.getStartRow();
        byte stopRow[] = range.getStopRow();
        byte encodedMatching[] = getRK(enc, matching[i]);
        // The start row is inclusive: a matching key may equal it or sort after it.
        Assert.assertTrue(memcmp(startRow, encodedMatching) <= 0);
        // The stop row is exclusive: a matching key must sort strictly before it. An empty stop
        // row passes this check and acts as no upper bound.
        Assert.assertTrue(memcmp(stopRow, encodedMatching) > 0 || stopRow.length == 0);
        byte encodedNonMatching[] = getRK(enc, nonmatching[i]);
        // A non-matching key must lie either before the start row or at or after the stop row. For
        // the 0xFF prefix, the non-matching value is the two-byte {0xFF, 0xFF}, which is shorter
        // than the prefix.
        Assert.assertTrue(memcmp(startRow, encodedNonMatching) > 0 ||
                          memcmp(stopRow, encodedNonMatching) <= 0);
      } 
    }
  }

  /**
   * Unsigned lexicographic comparison of two byte arrays. Masking with 0xFF makes byte 0x01
   * compare below 0xFF: 1 − 255 = -254, whereas signed bytes would give 1 > -1.
   */
  private static int memcmp(byte b1[], byte b2[]) {

    int sz = b1.length < b2.length ? b1.length : b2.length;
    for (int i = 0; i < sz; i++) {
      if (b1[i] != b2[i]) {
        return (b1[i] & 0xFF) - (b2[i] & 0xFF);
      }
    }
    // When one array is a prefix of the other, the shorter one sorts first; for example, {1,2}
    // against {1,2,3} gives 2 − 3 = -1.
    return b1.length - b2.length;
  }

  /**
   * Creates 1 << 15 = 32768 Nmbr objects and sorts them with Arrays.sort, which orders them by
   * their compareTo. For each direction it encodes all of them, decodes all of them, checks each
   * decode, and then checks that every adjacent pair's encodings compare the same way as the
   * values.
   */
  private void run32K() {
    final int NUMBER_COUNT = 1 << 15;
    Nmbr[] arr = new Nmbr[NUMBER_COUNT];
    boolean[][] descendingOrder           = {{false}, {true}};    

    for (int i = 0; i < NUMBER_COUNT; ++i) {
      arr[i] = new Nmbr();
      arr[i].generate();
    }

    Arrays.sort(arr);

    for (int j = 0; j < 2; j++) { // encode and decode correctness checked for both ascending & descending order
      for (int k = 0; k < NUMBER_COUNT; ++k) {
        // The direction is set on every element before encoding, so each pass encodes all values
        // again under the new order.
        arr[k].init(descendingOrder[j]);
        arr[k].encode();
      }
      for (int k = 0; k < NUMBER_COUNT; ++k) {
        arr[k].decode();
      }
      for (int k = 0; k < NUMBER_COUNT; ++k) {
        arr[k].checkDecodingCorrectness();
      }

      for (int k = 0; k < NUMBER_COUNT; ++k) {
        if (k + 1 < NUMBER_COUNT) {
          int memCmpResult = memcmp(arr[k].getEncoding(), arr[k + 1].getEncoding());
          int compareResult = arr[k].compareTo(arr[k + 1]);

          // In a descending pass, the value comparison is negated, so a correctly reversed
          // encoding yields matching signs.
          if (j != 0) { // Descending
            compareResult *= -1;
          }

          boolean bothZero = ((memCmpResult == 0) && (compareResult == 0));
          boolean bothLTZero = ((memCmpResult < 0) && (compareResult < 0));
          boolean bothGTZero = ((memCmpResult > 0) && (compareResult > 0));
          // Example: if arr[k] < arr[k+1], compareTo is negative. An ascending pass then needs
          // memcmp < 0, and a descending pass, after negation, needs memcmp > 0. Equal values must
          // encode to identical bytes.
          boolean testSucceeded = bothZero || ((j == 0) ? bothLTZero : bothGTZero);
          if (!testSucceeded) {
            _logger.error("FAILURE for {} element: memCmpResult = {}, compareResult = {}!\n", k, memCmpResult, compareResult);
            arr[k].print();
            arr[k + 1].print();
          }
          Assert.assertTrue(testSucceeded);
        }
      }
    }
  }

  /**
   * Runs the sort-order check 40 times: 40 × 32768 = 1,310,720 generated values, each encoded and
   * decoded in both directions.
   */
  @Test
  public void testMemcmparability() {
    for (int i = 0; i < 40; i++) {
      run32K();
    }
  }

  /**
   * Timing helper for a single int component. It encodes the same value repeatedly into a reused
   * 32-byte buffer, then optionally decodes that buffer repeatedly. Results are discarded; only
   * throughput matters.
   */
  private void run32KperformanceNumeric(boolean aDescending, boolean aRunEncoder, boolean aRunDecoder) {
    long i64 = 8613303245920329198L;
    int i32 = 2005440938;
    byte encodedKey[] = new byte[32];
    int NUM_COMPONENTS = 1;
    int NUMERIC_COUNT = 1 << 15;
    boolean[] descendingOrder  = {aDescending};
    boolean missingAndNullFirst = true;
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder, missingAndNullFirst);
    // Defaults to one encode, so the buffer holds a key even when only decoding is being timed.
    int numEncoders = 1;

    if (aRunEncoder) {
      numEncoders = NUMERIC_COUNT;
    }

    for (int i = 0; i < numEncoders; i++) {
      encoder.resetComponents();
      encoder.setComponent(0, i32);
      encoder.setPrimaryKey("E");
      encoder.getRowKey(encodedKey);
    }

    IndexRowKeyDecoder decoder = new IndexRowKeyDecoder();
    if (aRunDecoder) { 
      decoder.init(descendingOrder);
      for (int i = 0; i < NUMERIC_COUNT; i++) {
        // The whole 32-byte buffer is passed rather than a trimmed copy, and the same bytes are
        // decoded every iteration.
        decoder.setRowKey(encodedKey);
        decoder.getComponent(0);
      }
    }
  }

  /**
   * Ascending variant of the numeric timing helper.
   */
  private void run32KperformanceNumericAsc(boolean aRunEncoder, boolean aRunDecoder) {
    run32KperformanceNumeric(false, aRunEncoder, aRunDecoder);
  }

  /**
   * Descending variant of the numeric timing helper.
   */
  private void run32KperformanceNumericDesc(boolean aRunEncoder, boolean aRunDecoder) {
    run32KperformanceNumeric(true, aRunEncoder, aRunDecoder);
  }

  /**
   * Timing helper that encodes and then decodes the same ten-character string component 32768
   * times each, using a reused 32-byte buffer.
   */
  private void run32KperformanceString(boolean aDescending) {
    String sr = "abcdefghij";
    byte encodedKey[] = new byte[32];
    int NUM_COMPONENTS = 1;
    int STRING_COUNT = 1 << 15;
    boolean[] descendingOrder  = {aDescending};
    boolean missingAndNullFirst = true;
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder, missingAndNullFirst);
    for (int i = 0; i < STRING_COUNT; i++) {
      encoder.resetComponents();
      encoder.setComponent(0, sr.getBytes());
      encoder.setPrimaryKey("E");
      encoder.getRowKey(encodedKey);
    }

    IndexRowKeyDecoder decoder = new IndexRowKeyDecoder();

    decoder.init(descendingOrder);
    for (int i = 0; i < STRING_COUNT; i++) {
      decoder.setRowKey(encodedKey);
      decoder.getComponent(0);
    }
  }

  private void run32KperformanceStringAsc() {
    run32KperformanceString(false);
  }

  private void run32KperformanceStringDesc() {
    run32KperformanceString(true);
  }

  /**
   * Times two blocks of 1024 helper calls, ascending then descending. Each call does 32768
   * encodes, so each block does 1024 × 32768 = 33,554,432, with decoding switched off. Elapsed
   * nanoseconds are divided by 1,000,000 to get milliseconds and logged; nothing is asserted.
   */
  @Test
  public void testPerformance() {
    long tstart = System.nanoTime();

    for (int i = 0; i < 1024; i++) {
      boolean runEncoder = true;
      boolean runDecoder = false;
      run32KperformanceNumericAsc(runEncoder, runDecoder);
    }

    long tend = System.nanoTime();
    long elapsed = tend - tstart;
    elapsed = (elapsed / 1000000);
    _logger.info("int64 Encoding Asc of 32M rows took {} ms", elapsed);

    tstart = System.nanoTime();
    for (int i = 0; i < 1024; i++) {
      boolean runEncoder = true;
      boolean runDecoder = false;
      run32KperformanceNumericDesc(runEncoder, runDecoder);
    }
    tend = System.nanoTime();
    elapsed = tend - tstart;
    elapsed = (elapsed / 1000000);
    _logger.info("int64 Encoding Desc of 32M rows took {} ms", elapsed);
  }
}
