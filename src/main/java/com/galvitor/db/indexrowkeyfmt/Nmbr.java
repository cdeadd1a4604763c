/*
 * Tests the index row key format on numbers. generate picks a type and a value, init sets the sort
 * directions and drops earlier results, encode builds the row key and keeps the component bytes,
 * decode reads the key back, and checkDecodingCorrectness compares the decoded value with the
 * original. The calls must come in that order, because decode reads the key made by encode and the
 * check reads the component made by decode. compareTo orders instances by numeric value regardless
 * of type.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A random number of a random numeric type (byte, short, int, long, float, double), encoded as a
 * one-component index row key and decoded back. getEncoding returns the encoded component alone
 * (without the key prefix, primary key and type tail), so equal values of different types encode
 * the same.
 */
public class Nmbr implements Comparable<Nmbr> {
  private static final Logger _logger = LoggerFactory.getLogger(Nmbr.class);
  private static final String PRIMARY_KEY = "E";

  private byte type_;          // IndexRowKeyComponent.BYTE .. DOUBLE
  private long longValue_;
  private double doubleValue_;
  private boolean[] descendingOrder_;
  private byte[] rowKey_;
  private byte[] encoding_;
  private IndexRowKeyComponent decoded_;

  public void generate() {
    ThreadLocalRandom r = ThreadLocalRandom.current();
    // This relies on the six type constants being consecutive from BYTE, as isIntegral does with
    // its test against FLOAT.
    type_ = (byte) (IndexRowKeyComponent.BYTE + r.nextInt(6));
    switch (type_) {
      case IndexRowKeyComponent.BYTE:
        longValue_ = (byte) r.nextInt();
        break;
      case IndexRowKeyComponent.SHORT:
        longValue_ = (short) r.nextInt();
        break;
      case IndexRowKeyComponent.INT:
        longValue_ = r.nextInt();
        break;
      case IndexRowKeyComponent.LONG:
        // Shifting right by a random 0 to 63 bits spreads the magnitudes: a shift of 60 leaves a
        // value in -8..7, while a shift of 0 keeps the full long range.
        longValue_ = r.nextLong() >> r.nextInt(64);
        break;
      case IndexRowKeyComponent.FLOAT:
        // Scales a value in -0.5..0.5 by a power of ten from 10^-30 to 10^29 (the bound is
        // exclusive), which stays inside float range before rounding to float.
        doubleValue_ = (float) ((r.nextDouble() - 0.5) * Math.pow(10, r.nextInt(-30, 30)));
        break;
      default:
        doubleValue_ = (r.nextDouble() - 0.5) * Math.pow(10, r.nextInt(-300, 300));
        break;
    }
  }

  private boolean isIntegral() {
    return type_ < IndexRowKeyComponent.FLOAT;
  }

  private BigDecimal asBigDecimal() {
    // new BigDecimal(double) keeps the exact binary value, so a long beyond 2^53 still compares
    // correctly with a double.
    return isIntegral() ? BigDecimal.valueOf(longValue_) : new BigDecimal(doubleValue_);
  }

  public void init(boolean[] descendingOrder) {
    descendingOrder_ = descendingOrder;
    rowKey_ = null;
    encoding_ = null;
    decoded_ = null;
  }

  public void encode() {
    IndexRowKeyEncoder encoder = new IndexRowKeyEncoder(descendingOrder_);
    encoder.setPrimaryKey(PRIMARY_KEY);
    switch (type_) {
      case IndexRowKeyComponent.BYTE:
        encoder.setComponent(0, (byte) longValue_);
        break;
      case IndexRowKeyComponent.SHORT:
        encoder.setComponent(0, (short) longValue_);
        break;
      case IndexRowKeyComponent.INT:
        encoder.setComponent(0, (int) longValue_);
        break;
      case IndexRowKeyComponent.LONG:
        encoder.setComponent(0, longValue_);
        break;
      case IndexRowKeyComponent.FLOAT:
        encoder.setComponent(0, (float) doubleValue_);
        break;
      default:
        encoder.setComponent(0, doubleValue_);
        break;
    }
    // The buffer is sized by the encoder's estimate, and the row key is then cut to the size that
    // getRowKey reports.
    byte[] buf = new byte[encoder.getEstimatedEncodingSize()];
    int size = encoder.getRowKey(buf);
    // For example, a 12-byte key with primary key E keeps bytes 1 through 9, dropping the leading
    // type byte and the two trailing bytes.
    rowKey_ = Arrays.copyOfRange(buf, 0, size);
    // type byte, component, primary key, one original-type byte
    encoding_ = Arrays.copyOfRange(rowKey_, 1, size - PRIMARY_KEY.length() - 1);
  }

  public void decode() {
    IndexRowKeyDecoder decoder = new IndexRowKeyDecoder();
    decoder.init(descendingOrder_);
    decoder.setRowKey(rowKey_);
    decoded_ = decoder.getComponent(0);
    // A key whose decoded primary key is not E fails here, before the value is checked.
    if (!PRIMARY_KEY.equals(new String(decoder.getPrimaryTableRowKey()))) {
      throw new AssertionError("primary key decoded wrong for " + this);
    }
  }

  public void checkDecodingCorrectness() {
    boolean ok;
    switch (type_) {
      case IndexRowKeyComponent.BYTE:
        // These casts lose nothing, because generate already stored each value narrowed to its
        // type.
        ok = decoded_.getByte() == (byte) longValue_;
        break;
      case IndexRowKeyComponent.SHORT:
        ok = decoded_.getShort() == (short) longValue_;
        break;
      case IndexRowKeyComponent.INT:
        ok = decoded_.getInt() == (int) longValue_;
        break;
      case IndexRowKeyComponent.LONG:
        ok = decoded_.getLong() == longValue_;
        break;
      case IndexRowKeyComponent.FLOAT:
        ok = decoded_.getFloat() == (float) doubleValue_;
        break;
      default:
        ok = decoded_.getDouble() == doubleValue_;
        break;
    }
    if (!ok) {
      print();
      throw new AssertionError("decoded value differs for " + this);
    }
  }

  public byte[] getEncoding() {
    return encoding_;
  }

  @Override
  public int compareTo(Nmbr other) {
    if (isIntegral() && other.isIntegral()) {
      // Two integral values compare as longs directly; if either side is a float or a double, the
      // comparison goes through BigDecimal.
      return Long.compare(longValue_, other.longValue_);
    }
    return asBigDecimal().compareTo(other.asBigDecimal());
  }

  public void print() {
    _logger.error("{}", this);
  }

  @Override
  public String toString() {
    return "Nmbr[type=" + type_ + ", value=" + (isIntegral() ? String.valueOf(longValue_) : String.valueOf(doubleValue_))
        + ", encoding=" + (encoding_ == null ? "null" : Arrays.toString(encoding_)) + "]";
  }
}
