/*
 * Converts integers and floats of any width into one sign, base-2 exponent and 64-bit fraction
 * form and back, and writes that form as bytes whose unsigned order follows numeric order,
 * reversed when descendingOrder_ is set. The constructors normalize the input. encode writes a
 * one-byte marker for zero or infinity and otherwise defers to encodeNumber, which picks a marker
 * by exponent range and appends the exponent and fraction with trailing zero bytes trimmed. decode
 * and calculateEncodingSize read the marker to learn the sign, and use the separator_ byte that
 * encodeNumber chose for that sign. decodeNumber restores the fields, and the getters turn them
 * back into primitive values.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.nio.ByteBuffer;

public class NumericComponent extends IndexRowKeyComponent 
{
  // Bit patterns for singles
  private static final int FLOAT_EXPONENT_BIAS   = 127;
  private static final int FLOAT_EXPONENT_MASK   = 0x7F800000;
  private static final int FLOAT_MANTISSA_SIZE   = 23;
  private static final int FLOAT_MANTISSA_MASK   = 0x007FFFFF;

  // Bit patterns for doubles
  private static final int  DOUBLE_EXPONENT_BIAS   = 1023;
  private static final long DOUBLE_EXPONENT_MASK   = 0x7FF0000000000000L;
  private static final int  DOUBLE_MANTISSA_SIZE   = 52;
  private static final long DOUBLE_MANTISSA_MASK   = 0x000FFFFFFFFFFFFFL;
  
  private static final long THIRTY_TWO_LSB_MASK  = 0x00000000FFFFFFFF;
  
  private static final int exponentSize = 2;
  private static final int mantissaSize = 8;
  private static final int ENCODING_SIZE_ESTIMATE = 26;
  private byte origType_;
  private short exponent_;   // normalized base 2 exponent
  private long mantissa_;    // normalized mantissa: the fraction bits following the implicit leading 1
  private boolean isNegative_;
  private boolean isInfinity_;
  private boolean isNaN_;
  private boolean isZero_;
  int encodingSize_;
  
  @Override
  public byte getMarker(boolean biggest)
  {
     // Biggest returns the positive-NaN marker when ascending and the negative-infinity marker
     // when descending. Smallest returns the negative-infinity marker when ascending and the
     // complemented positive-NaN marker when descending.
     if (descendingOrder_)
       return biggest ? (byte)0xA5 : (byte)0x4E;
     else 
       return biggest ? (byte)0xB1 : (byte)0x5A; 
  }
  
  private int encodeNumber(ByteBuffer buf)
  {
    // Scratch space for at most a 2-byte exponent and an 8-byte fraction, written big-endian.
    final int BUFFER_SIZE = 20;
    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

    byte b;

    // Allocate markers for each component of the floating point number
    if (exponent_ < 0) {   // abs(x) < 1.0
      // Values below 1 keep their exponent explicitly. Written as a big-endian signed short, -1
      // (0xFFFF) sorts above -2 (0xFFFE), which matches 0.5 > 0.25.
      b = (byte)0x82;  
      buffer.putShort(exponent_);
      buffer.putLong(mantissa_);
    }
    else {
      // Exponents of 32 and up share marker 0xA3 and carry their exponent bytes. A float NaN has
      // exponent 128 but must take the NaN branch instead.
      if (exponent_ >= 32 && !isNaN_) {     // abs(x) >=  2^32
     // we don't care for long vs int or byte vs short in the index
        b = (byte)0xA3;
        buffer.putShort(exponent_);
        buffer.putLong(mantissa_);
      }
      else {                    // abs(x) <  2^32 or NaN
      // we don't differentiate between byte, short, int or long in the index 
        b = isNaN_ ? (isNegative_ ? (byte)0xB0 : (byte)0xB1) : (byte)(0x83 + exponent_);
        // Exponents 0 to 31 are folded into the marker as 0x83 to 0xA2, so only the fraction
        // follows. For example, 5 has exponent 2, marker 0x85 and fraction 0x4000000000000000.
        buffer.putLong(mantissa_);
      }
    }

    // Trailing zero bytes are dropped, which leaves the single byte 0x40 for 5. decodeNumber pads
    // them back with zeros.
    int bufferContentSize = buffer.position() - 1;
    while(bufferContentSize >= 0 && buffer.get(bufferContentSize) == 0)
      bufferContentSize--;

    bufferContentSize++;

    int encodingSize = 0;

    // Negative values in ascending order and positive values in descending order are written in
    // ones' complement, so that larger magnitudes sort first. For example, ~0x85 = 0x7A falls
    // below the zero marker 0x80.
    if ( (isNegative_ && !descendingOrder_) || (!isNegative_ && descendingOrder_) )
    {
      buf.put((byte)~b);
      if (bufferContentSize > 0)
      {
        encodingSize =  encodeByteArrayOnesComplement(buffer.array(), bufferContentSize, buf);
        assert(encodingSize != 0);
      }
      // The separator is recorded per sign so that calculateEncodingSize can later find the end of
      // this component by searching for the same byte.
      separator_ = (byte)0xFF;
    }
    else
    {
      buf.put(b);
      if (bufferContentSize > 0)
      {
        encodingSize = encodeByteArray(buffer.array(), bufferContentSize, buf);
        assert(encodingSize != 0);
      }
      separator_ = (byte)0x00;
    }
    // Adds the marker byte to the count returned by the array encoder.
    return encodingSize + 1;
  }

  
  private int decodeNumber(byte[] buf, int offset, int bufSize)
  {
    final int BUFFER_SIZE = 20;
    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

    // The four NaN markers cover both signs in both orders, because ones' complement turns 0xB0
    // and 0xB1 into 0x4F and 0x4E.
    isNaN_ = (buf[offset] == (byte)0xB0 || buf[offset] == (byte)0xB1 || buf[offset] == (byte)0x4F || buf[offset] == (byte)0x4E);

    // Any other marker shows its sign by which side of the zero marker it falls on: below 0x80 is
    // negative when ascending, and above 0x80 is negative when descending.
    if (isNaN_)
       isNegative_ = (buf[offset] == (byte)0xB0 || buf[offset] == (byte)0x4F);
    else 
      isNegative_ = descendingOrder_ ? (buf[offset] & 0xFF) > 0x80 : (buf[offset] & 0xFF) < 0x80;
    
    int status = 0;
    byte componentEncodingMarker;
    
    // Mirrors encodeNumber: the marker is complemented back before any comparison, and the payload
    // is decoded with the matching complement routine.
    if ( (isNegative_ && !descendingOrder_) || (!isNegative_ && descendingOrder_) )
    {
      componentEncodingMarker = (byte)~buf[offset];
      --bufSize;
      if (bufSize > 0)
        status = decodeByteArrayOnesComplement(buf, offset+1, bufSize, buffer);
    }
    else
    {
      componentEncodingMarker = buf[offset];
      --bufSize;
      if (bufSize > 0)
        status = decodeByteArray(buf, offset+1, bufSize, buffer);
    }

    if (status != 0)
      return -1;            // signals an error

    int bufferContentSize = buffer.position();
    
    // Only markers 0x82 and 0xA3 carry an exponent. The zero bytes trimmed by encodeNumber are
    // restored so that getShort and getLong read a full 10 bytes.
    if (componentEncodingMarker == (byte)0xA3 || componentEncodingMarker == (byte)0x82) {
      // exponent (2 bytes) followed by mantissa (8 bytes)
      for (int i = buffer.position(); i < 10; ++i)
        buffer.put((byte)0x00);

      buffer.position(0);
      exponent_ = buffer.getShort();
      mantissa_ = buffer.getLong();
    }
    else 
    {
      // For other markers the exponent lives in the marker itself, so 0x85 - 0x83 gives 2. A NaN
      // keeps exponent 0.
      for (int i = buffer.position(); i < 8; ++i)
        buffer.put((byte)0x00);
      buffer.position(0);
      exponent_ = isNaN_ ? (short)0 : (short)((componentEncodingMarker & 0xFF) - 0x83);
      mantissa_ = buffer.getLong();
    }
    
    setIsDecoded();
    
    return bufferContentSize + 1;  // consumed bufSizeContent + marker size 
  }
  

  
  @Override
  public int calculateEncodingSize(byte[] buf, int offset) 
  {
    // Single-byte markers end the component at once. For any other marker, the sign selects the
    // separator byte encodeNumber would have used, and findIdx's result becomes the size, or -1
    // when that byte is absent.
    switch(buf[offset])
    {
      case (byte)0x80:      // zero, ascending order (represented as a single byte)
      case (byte)0xA5:      // infinity marker (represented as a single byte)
      case (byte)0x5A:      // infinity marker (represented as a single byte)
      case (byte)0x7F:      // zero, descending order (represented as a single byte)
       encodingSize_ = 1;
       return encodingSize_;
      case (byte)0xB0:
      case (byte)0x4F:      // negative NaN markers
        isNegative_ = true;
        break;
      case (byte)0xB1:
      case (byte)0x4E:      // positive NaN markers
        isNegative_ = false;
        break;
      default:
        isNegative_ = descendingOrder_ ? (buf[offset] & 0xFF) > 0x80 : (buf[offset] & 0xFF) < 0x80;
    }
    
    boolean onesCmpl = (isNegative_ && !descendingOrder_) || (!isNegative_ && descendingOrder_);
    
    separator_ = onesCmpl ? (byte)0xFF : (byte)0x00;

    int separatorIdx = findIdx(buf, offset, separator_);
    
    encodingSize_ = (separatorIdx < 0) ? -1 : separatorIdx;
    return encodingSize_;
  }
  

  // Index of the highest set bit; u must be nonzero.
  private short findMostSignificantBit32(int u) 
  {
    assert u != 0;
    return (short)(31 - Integer.numberOfLeadingZeros(u));
  }


  /**
   * For 5 there are 61 leading zeros, which gives bit index 2.
   */
  private short findMostSignificantBit64(long u) 
  {
    assert u != 0L;
    return (short)(63 - Long.numberOfLeadingZeros(u));
  }


  /**
   * Starts as zero, which encode writes as the single zero marker.
   */
  NumericComponent(boolean descendingOrder) 
  {
    super((byte)11, descendingOrder);
    isNegative_ = false;
    isInfinity_ = false;
    isNaN_ = false;
    isZero_ = true;
    exponent_ = 0;
    mantissa_ = 0L;
    origType_ = 5;
  }
  
  NumericComponent(byte bt, boolean descendingOrder)
  {
    super((byte)11, descendingOrder);
    isNegative_ = bt < 0;
    isInfinity_ = false;
    isNaN_ = false;
    isZero_ = bt == 0;
    long aux = bt;
    if (isNegative_)
      aux = -aux;
    if (aux != 0L)
    {
      exponent_ = findMostSignificantBit64(aux);
      // Shifting left by 64 - exponent drops the leading 1 and left-aligns the fraction bits.
      // Exponent 0 (value 1) needs the guard, because Java masks a shift of 64 to 0 and the 1
      // would otherwise stay in the mantissa.
      mantissa_ = (exponent_ != 0) ? aux << (63-exponent_+1) : 0L;
    }
    origType_ = 5;
  }

  NumericComponent(short shrt, boolean descendingOrder)
  {
    super((byte)11, descendingOrder);
    isNegative_ = shrt < 0;
    isInfinity_ = false;
    isNaN_ = false;
    isZero_ = shrt == 0;
    long aux = shrt;
    if (isNegative_)
      aux = -aux;
    if (aux != 0L)
    {
      exponent_ = findMostSignificantBit64(aux);
      // Uses the same normalization as the byte constructor.
      mantissa_ = (exponent_ != 0) ? aux << (63-exponent_+1) : 0L;
    }
    origType_ = 6;
  }

  NumericComponent(int intgr, boolean descendingOrder)
  {
    super((byte)11, descendingOrder);
    isNegative_ = intgr < 0;
    isInfinity_ = false;
    isNaN_ = false;
    isZero_ = intgr == 0;
    long aux = intgr;
    if (isNegative_)
      aux = -aux;
    if (aux != 0L)
    {
      exponent_ = findMostSignificantBit64(aux);
      mantissa_ = (exponent_ != 0) ? aux << (63-exponent_+1) : 0L;
    }
    origType_ = 7;
  }

  NumericComponent(long lng, boolean descendingOrder)
  {
    super((byte)11, descendingOrder);
    isNegative_ = lng < 0L;
    isInfinity_ = false;
    isNaN_ = false;
    isZero_ = lng == 0L;
    long aux = lng;
    if (isNegative_)
      aux = -aux;
    if (aux != 0L)
    {
      exponent_ = findMostSignificantBit64(aux);
      mantissa_ = (exponent_ != 0) ? aux << (63-exponent_+1) : 0L;
    }
    origType_ = 8;
  }

  NumericComponent(float flt, boolean descendingOrder)
  {
    super((byte)11, descendingOrder);
    
    // Reads the IEEE 754 fields: an all-ones exponent means infinity when the fraction is zero and
    // NaN otherwise.
    int ui = Float.floatToRawIntBits(flt);
    isNegative_ = (ui & 0x80000000) != 0;
    if ((ui & FLOAT_EXPONENT_MASK) == FLOAT_EXPONENT_MASK)
    {
      isInfinity_ = (ui & FLOAT_MANTISSA_MASK) == 0;
      isNaN_ = !isInfinity_;
    }
    else
    {
      isInfinity_ = false;
      isNaN_ = false;
    }
    
    isZero_ = (flt == 0.0f);
    if (flt != 0.0f)
    {
      // Removing the bias gives the true exponent, so 1.5f has exponent 0. The left shift by 41
      // moves the 23 fraction bits to the top of mantissa_, and the exponent and sign bits above
      // them fall off.
      exponent_ = (short) ((ui & FLOAT_EXPONENT_MASK) >> FLOAT_MANTISSA_SIZE);
      exponent_ -= FLOAT_EXPONENT_BIAS;
      mantissa_ = ui;
      mantissa_ <<= (64 - FLOAT_MANTISSA_SIZE);
    }
    origType_ = 9;
  }
  
  NumericComponent(double dbl, boolean descendingOrder)
  {
    super((byte)11, descendingOrder);
    
    long ui = Double.doubleToRawLongBits(dbl);
    isNegative_ = (ui & 0x8000000000000000l) != 0;
    if ((ui & DOUBLE_EXPONENT_MASK) == DOUBLE_EXPONENT_MASK)
    {
      isInfinity_ = (ui & DOUBLE_MANTISSA_MASK) == 0;
      isNaN_ = !isInfinity_;
    }
    else
    {
      isInfinity_ = false;
      isNaN_ = false;
    }

    isZero_ = (dbl == 0.0);
    if (dbl != 0.0)
    {
      // Follows the float path with 11 exponent bits and 52 fraction bits, shifted left by 12.
      exponent_ = (short)((ui & DOUBLE_EXPONENT_MASK) >> DOUBLE_MANTISSA_SIZE);
      exponent_ -= DOUBLE_EXPONENT_BIAS;
      mantissa_ = ui;
      mantissa_ <<= (64 - DOUBLE_MANTISSA_SIZE);
    }
    origType_ = 10;
  }

  @Override
  public void setOrigType(byte type) 
  {
    origType_ = type;   
  }
  
  @Override
  public byte getOrigType() 
  {
    return origType_;    
  }

  @Override
  public int encode(ByteBuffer buf) 
  {
    // Zero is written as 0x80 when ascending and 0x7F when descending, which places it between the
    // complemented negative markers and the positive ones.
    if (isZero_) 
    {
      buf.put(descendingOrder_ ? (byte) 0x7f : (byte) 0x80);
      encodingSize_ = 1;
    }
    else if (isInfinity_) 
    {
      byte b;
      // 0xA5 sits above the largest finite marker 0xA3. 0x5A is its complement and falls below
      // 0x5C, the complement of 0xA3.
      if (descendingOrder_)
       b = isNegative_ ? (byte)0xA5 : (byte)0x5A;
      else
       b = isNegative_ ? (byte)0x5A : (byte)0xA5;
      buf.put(b);
      encodingSize_ = 1;
    }
    else
     encodingSize_ = encodeNumber(buf);
    return encodingSize_;
  }

  @Override
  public int decode(byte[] buf, int offset, int bufSize) 
  {
    // Zero and infinity markers take one byte. Anything else is handed to decodeNumber, which may
    // return -1.
    if ( (descendingOrder_ && buf[offset] == (byte)0x7f) || (!descendingOrder_ && buf[offset] == (byte)0x80) )
    {
      setIsDecoded();
      return 1;
    }
    isZero_ = false;

    if (descendingOrder_)
      switch (buf[offset])
      {
        case (byte)0xA5:  // -INFINITY
        {
          isNegative_ = true;
          isInfinity_ = true;
          setIsDecoded();
          return 1;
        }
        case (byte)0x5A:  // INFINITY
        {
          isInfinity_ = true;
          setIsDecoded();
          return 1;
        }
        default:
          return decodeNumber(buf, offset, bufSize);
      }
    else
      switch (buf[offset])
      {
        case (byte)0xA5:  // INFINITY
        {
          isInfinity_ = true;
          setIsDecoded();
          return 1;
        }
        case (byte)0x5A:  // -INFINITY
        {
          isNegative_ = true;
          isInfinity_ = true;
          setIsDecoded();
          return 1;
        }
        default:
          return decodeNumber(buf, offset, bufSize);
      }
  }

  @Override
  public int getEncodingSize() 
  {
    return encodingSize_;    
  }

  @Override
  public int getEncodingSizeEstimate() 
  {
    return ENCODING_SIZE_ESTIMATE;    
  }

  public boolean getIsNegative() 
  {
    return isNegative_;
  }
  
  public boolean getIsInfinity() 
  {
    return isInfinity_;
  }
  
  public boolean getIsNaN() 
  {
    return isNaN_;
  }
  
  public boolean getIsZero() 
  {
    return isZero_;
  }
  
  public short getExponent()
  {
    return exponent_;
  }
  
  public long getMantissa()
  {
    return mantissa_;
  }
  
  @Override
  public byte getByte()
  {
    // Restores the implicit leading 1 at bit 63 above the fraction, then shifts it down to bit
    // exponent_. For 5, 0xA000000000000000 >>> 61 = 5.
    byte bt = isZero_ ? 0 : (byte)((mantissa_ >>> 1 | (1l << 63)) >>> (63-exponent_));
    return isNegative_ ? (byte)-bt : bt;
  }

  @Override
  public short getShort()
  {
    short shrt = isZero_ ? 0 : (short)((mantissa_ >>> 1 | (1l << 63)) >>> (63-exponent_));
    return isNegative_ ? (short)-shrt : shrt;
  }

  @Override
  public int getInt()
  {
    int intgr = isZero_ ? 0 : (int)((mantissa_ >>> 1 | (1l << 63)) >>> (63-exponent_));
    return isNegative_ ? -intgr : intgr;
  }

  @Override
  public long getLong()
  {
    // Uses the same reconstruction as getByte without narrowing.
    long lng = isZero_ ? 0L : ((mantissa_ >>> 1 | (1l << 63)) >>> (63-exponent_));
    return isNegative_ ? -lng : lng;
  }
  
  @Override
  public float getFloat()
  {
    if (isZero_)
      return 0.0f;
    // Rebuilds the IEEE bits from the rebiased exponent and the top 23 fraction bits, so 1.5f
    // gives 127 << 23 | 0x400000.
    int ui = (int)((exponent_ + FLOAT_EXPONENT_BIAS) << FLOAT_MANTISSA_SIZE | mantissa_ >>> (64 - FLOAT_MANTISSA_SIZE));
    if (isNegative_)
      ui |= 0x80000000;
    return Float.intBitsToFloat(ui);
 }
  
  @Override
  public double getDouble()
  {
    if (isZero_)
      return 0.0d;
    // The cast to long happens before the shift by 52, which an int could not hold.
    long ui = ((long)(exponent_ + DOUBLE_EXPONENT_BIAS) << DOUBLE_MANTISSA_SIZE | mantissa_ >>> (64 - DOUBLE_MANTISSA_SIZE));
    if (isNegative_)
      ui |= 0x8000000000000000l;
    return Double.longBitsToDouble(ui);
  }
}
