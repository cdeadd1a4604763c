package com.galvitor.db.indexrowkeyfmt;

import com.google.common.collect.ImmutableList;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.fs.proto.Dbfilters;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.ojai.Value;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Encodes secondary index row keys and computes the row key ranges used
 * to scan secondary indexes.
 */

public class IndexRowKeyEncoder {

    /**
     * Upper bound in bytes for a non-hashed index row key. Keys that would exceed it are replaced
     * by an error key or are not built at all.
     */
    private static final int MAX_SECONDARY_INDEX_ROW_KEY_SIZE = 32768;

    /**
     * Set by init() from the length of descendingOrder. resetComponents(true) may shrink the
     * component array to 1 without changing this field.
     */
    private int numComponents_;
    /**
     * Running total, and only ever an estimate: every setComponent and setPrimaryKey call adds to
     * it and nothing subtracts. Setting the same index twice counts it twice, so reset between
     * keys.
     */
    private int estimatedEncodingSize_;
    private boolean[] descendingOrder_;
    private boolean nullFirst_;
    /**
     * Held by reference. Later changes to the caller's array show up in the built row key.
     */
    private byte[] primaryKey_;
    private boolean primaryKeyIsSet_;
    private boolean isHashedIndex_;
    private int numHashPartitions_;

    private IndexRowKeyComponentArray indexRowKeyComponentArray_;

    /**
     * Orders OJAI values. Java nulls come first. Any two numeric types are compared by value.
     * Other mixed types are ordered by the typeEncoding table.
     */
    private static class ValueComparator implements Comparator<Value> {

        private final static int typeEncodingArraySize = 18;
        private final static byte[] typeEncoding = new byte[typeEncodingArraySize];

        static {
            // Type code 0 is unused
            typeEncoding[0] =  -1;

            // Sort order of the types; -1 marks unsupported types
            typeEncoding[1] =  -6; /* NULL */
            typeEncoding[2] =  7; /* BOOLEAN */
            typeEncoding[3] =  8; /* STRING */
            typeEncoding[4] =  -128; /* NUMBER */
            typeEncoding[5] =  -128; /* NUMBER */
            typeEncoding[6] =  -128; /* NUMBER */
            typeEncoding[7] =  -128; /* NUMBER */
            typeEncoding[8] =  -128; /* NUMBER */
            typeEncoding[9] =  -128; /* NUMBER */
            typeEncoding[10] =  -1; /* DECIMAL */
            typeEncoding[11] =  10; /* DATE */
            typeEncoding[12] =  11; /* TIME */
            typeEncoding[13] =  12; /* TIMESTAMP */
            typeEncoding[14] =  -1; /* INTERVAL */
            typeEncoding[15] =  9; /* BINARY */
            typeEncoding[16] =  -1; /* MAP */
            typeEncoding[17] =  -1; /* ARRAY */

            // This is to catch in case this class is changed and someone forgets to
            // fix this code here.
            for(int i = 0; i < typeEncodingArraySize; ++i) {
                // Every slot must be non-zero. A new type code added without a table entry makes
                // class initialization fail.
                if(typeEncoding[i] == 0) {
                    throw new IllegalStateException("typeEncoding initialization failed");
                }
            }
        }

        /**
         * Only numeric codes 4 to 9 are accepted. A long above 2^53 loses precision as a double,
         * so two distinct longs can compare equal.
         */
        private double getDouble(Value o) {
            switch(o.getType().getCode()) {
                case 4: /* BYTE */
                    return (double)o.getByte();
                case 5: /* SHORT */
                    return (double)o.getShort();
                case 6: /* INT */
                    return (double)o.getInt();
                case 7: /* LONG */
                    return (double)o.getLong();
                case 8: /* FLOAT */
                    return (double)o.getFloat();
                case 9: /* DOUBLE */
                    return o.getDouble();
                default:
                    throw new IllegalArgumentException("Invalid argument type");
            }
        }

        @Override
        public int compare(Value o1, Value o2) throws IllegalArgumentException {

            if (o1 == null) {
                if (o2 == null) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                if (o2 == null) {
                    return +1;
                }
            }

            byte type1 = o1.getType().getCode();
            byte type2 = o2.getType().getCode();

            boolean isNumeric1 = false;
            boolean isNumeric2 = false;

            switch(type1) {
                case 4: /* BYTE */
                case 5: /* SHORT */
                case 6: /* INT */
                case 7: /* LONG */
                case 8: /* FLOAT */
                case 9: /* DOUBLE */
                    isNumeric1 = true;
                    break;
                default:
                    break;
            }

            switch(type2) {
                case 4: /* BYTE */
                case 5: /* SHORT */
                case 6: /* INT */
                case 7: /* LONG */
                case 8: /* FLOAT */
                case 9: /* DOUBLE */
                    isNumeric2 = true;
                    break;
                default:
                    break;
            }

            // Mixed numeric types compare by value, e.g. INT 3 against DOUBLE 3.0 gives 0. NaN is
            // neither greater nor smaller than anything, so it compares equal to every number.
            if (isNumeric1 && isNumeric2) {
                // All numeric types are compared as doubles
                double d1 = this.getDouble(o1);
                double d2 = this.getDouble(o2);
                return d1 > d2 ? 1 : (d1 < d2 ? -1 : 0);
            }

            // Same-type pairs never reach the table lookup. Equal unsupported types still throw in
            // the cases below. Any other equal code, e.g. 0, compares as 0.
            if (type1 == type2) {
                switch (type1) {
                    case 1: /* NULL */
                        return 0;
                    case 2: /* BOOLEAN */
                        {
                            Boolean b1 = o1.getBoolean();
                            Boolean b2 = o2.getBoolean();
                            return b1.compareTo(b2);
                        }
                    case 3: /* STRING */
                        {
                            String s1 = o1.getString();
                            String s2 = o2.getString();
                            return s1.compareTo(s2);
                        }
                    case 10: /* DECIMAL */
                        throw new IllegalArgumentException("Decimal type is not supported");
                    case 11: /* DATE */
                        {
                            ODate d1 = o1.getDate();
                            ODate d2 = o2.getDate();
                            return d1.compareTo(d2);
                        }
                    case 12: /* TIME */
                        {
                            OTime t1 = o1.getTime();
                            OTime t2  = o2.getTime();
                            return t1.compareTo(t2);
                        }
                    case 13: /* TIMESTAMP */
                        {
                            OTimestamp ts1 = o1.getTimestamp();
                            OTimestamp ts2 = o2.getTimestamp();
                            return ts1.compareTo(ts2);
                        }
                    case 14: /* INTERVAL */
                        throw new IllegalArgumentException("Interval type is not supported");
                    case 15: /* BINARY */
                        {
                            ByteBuffer bb1 = o1.getBinary();
                            ByteBuffer bb2 = o2.getBinary();
                            return bb1.compareTo(bb2);
                        }
                    case 16: /* MAP */
                        throw new IllegalArgumentException("Map type is not supported");
                    case 17: /* ARRAY */
                        throw new IllegalArgumentException("Array type is not supported");
                }
                return 0;
            }

            // A code outside 0..17 throws ArrayIndexOutOfBoundsException here instead of
            // IllegalArgumentException.
            byte typeEncoding1 = typeEncoding[type1];
            byte typeEncoding2 = typeEncoding[type2];

            if (typeEncoding1 == -1) {
                throw new IllegalArgumentException("Type " + type1 + " is not supported");
            }

            if (typeEncoding2 == -1) {
                throw new IllegalArgumentException("Type " + type2 + " is not supported");
            }

            // Byte difference widened to int, so it cannot overflow. For example, NUMBER (-128)
            // against TIMESTAMP (12) gives -140, so numbers sort before timestamps.
            return typeEncoding1 - typeEncoding2;
        }

        /**
         * Identity equality is enough because VALUE_COMPARATOR is the one shared instance.
         */
        @Override
        public boolean equals(Object obj) {
            // Singleton instance for now
            return this == obj;
        }
    }

    public static final Comparator<Value> VALUE_COMPARATOR = new ValueComparator();

    /**
     * Also serves the no-argument constructor. No other method works before init has run. The
     * descendingOrder array is kept, not copied, and its length fixes the number of components.
     */
    public void init(boolean[] descendingOrder, boolean nullFirst, boolean isHashedIndex, int numHashPartitions) {
        numComponents_ = descendingOrder.length;
        // Base estimate before any component or key is set. For example, 3 components give 3*2 + 1
        // = 7 bytes.
        estimatedEncodingSize_ = numComponents_*2 + 1;
        primaryKey_ = null;
        primaryKeyIsSet_ = false;
        descendingOrder_ = descendingOrder;
        nullFirst_ = nullFirst;
        indexRowKeyComponentArray_ = new IndexRowKeyComponentArray(numComponents_, nullFirst_);
        isHashedIndex_ = isHashedIndex;
        numHashPartitions_ = numHashPartitions;
    }

    /**
     * Constructor
     */
    public IndexRowKeyEncoder() {
    }

    /**
     * Constructor
     */
    public IndexRowKeyEncoder(boolean[] descendingOrder, boolean nullFirst, boolean isHashedIndex, int numHashPartitions) {
        init(descendingOrder, nullFirst, isHashedIndex, numHashPartitions);
    }

    public IndexRowKeyEncoder(boolean[] descendingOrder, boolean nullFirst) {
        init(descendingOrder, nullFirst, false, 0);
    }

    public IndexRowKeyEncoder(boolean[] descendingOrder) {
        init(descendingOrder, false, false, 0);
    }

    /**
     * Resets components
     */
    public void resetComponents() {
        // Uses the component array's current size, which after resetComponents(true) is 1, not
        // numComponents_.
        estimatedEncodingSize_ = indexRowKeyComponentArray_.getNumComponents()*2 + 1;
        primaryKeyIsSet_ = false;
        indexRowKeyComponentArray_.reset();
    }

    /**
     * Resets components
     * @param preservePrimaryKeySetting Indicates whether to keep or clear the primary key setting
     */
    public void resetComponents(boolean preservePrimaryKeySetting) {
        if(preservePrimaryKeySetting) {
            // Keeps the primary key across keys. For example, a 10-byte key gives 2 + 10 + 1 = 13.
            estimatedEncodingSize_ = 2;
            if(primaryKeyIsSet_) {
                estimatedEncodingSize_ += primaryKey_.length + 1;
            }
            // Remove all elements and keep room for a single component.
            indexRowKeyComponentArray_.reset();
            indexRowKeyComponentArray_.init(1);
        } else {
            estimatedEncodingSize_ = numComponents_*2 + 1;
            primaryKeyIsSet_ = false;
            indexRowKeyComponentArray_.reset();
            // Re-sizes only when a previous single-component reset shrank the array.
            if(numComponents_ != indexRowKeyComponentArray_.getNumComponents()) {
                indexRowKeyComponentArray_.init(numComponents_);
            }
        }
    }

    /**
     * Sets an error value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue Error value
     * @return this reference
     */
    private IndexRowKeyEncoder setComponent(int idx, Error componentValue) {
        // descendingOrder_[idx] also bounds idx. An index beyond the configured components throws
        // ArrayIndexOutOfBoundsException.
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user null value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue Null value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, Null componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user boolean value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue boolean value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, boolean componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    public IndexRowKeyEncoder setComponent(int idx, byte[] componentValue, int componentValueSize) {
        indexRowKeyComponentArray_.set(idx, componentValue, componentValueSize, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Stores the default component for idx. getRowKey uses this for components that were never
     * set.
     */
    public IndexRowKeyEncoder setComponent(int idx) {
        indexRowKeyComponentArray_.set(idx, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user Byte value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue Byte value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, byte componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user Short value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue Short value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, short componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user Integer value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue integer value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, int componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user Long value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue long value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, long componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user Float value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue Float value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, float componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user Double value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue Double value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, double componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user String value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue String value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, byte[] componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user Time value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue Time value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, OTime componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user Timestamp value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue Timestamp value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, OTimestamp componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user Date value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue Date value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, ODate componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user Array value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue Array value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, OArray componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets a user Map value in the row key at the given index
     *
     * @param idx is the component index
     * @param componentValue Map value
     * @return this reference
     */
    public IndexRowKeyEncoder setComponent(int idx, OMap componentValue) {
        indexRowKeyComponentArray_.set(idx, componentValue, descendingOrder_[idx]);
        estimatedEncodingSize_ += indexRowKeyComponentArray_.get(idx).getEncodingSizeEstimate();
        return this;
    }

    /**
     * Sets an Error value as the first component in the row key.
     *
     * @param e error which we want to set in the row key
     * @return this reference
     */
    public IndexRowKeyEncoder setError(Error e) {
        // The error always occupies component 0.
        setComponent(0, e);
        return this;
    }

    /**
     * Gets the estimated encoding size
     *
     * @return the estimated encoding size as a number of bytes
     */
    public int getEstimatedEncodingSize() {
        return estimatedEncodingSize_;
    }

    /**
     * Set primary Key
     *
     * @param primaryKey primary Key which we want to set in the row key
     * @return this reference
     */
    public IndexRowKeyEncoder setPrimaryKey(byte[] primaryKey) {
        if (primaryKey == null) throw new java.lang.IllegalArgumentException("primary table row key cannot be set to null");
        // The +1 is the byte that follows the key. getRowKey writes it as one type byte per
        // component, or a single 0 on the error path.
        estimatedEncodingSize_ += primaryKey.length + 1;
        primaryKey_ = primaryKey;
        primaryKeyIsSet_ = true;
        return this;
    }

    /*
     * Set primary Key
     * @param primaryKey primary Key which we want to set in the row key
     */
    public IndexRowKeyEncoder setPrimaryKey(String primaryKey) {
        if (primaryKey == null) throw new java.lang.IllegalArgumentException("primary table row key cannot be set to null");
        // Counts chars, while getBytes() below produces bytes in the platform default charset. The
        // two differ for non-ASCII keys.
        estimatedEncodingSize_ += primaryKey.length() + 1;
        primaryKey_ = primaryKey.getBytes();
        primaryKeyIsSet_ = true;
        return this;
    }

    /**
     * Gets the row key of a non-hashed index
     *
     * @param buf The row key to be written is copied to this array
     * @return the row key size, or 0 if no row key could be built
     * @throws UnsupportedOperationException if called on HashedIndex
     */
    public int getRowKey(byte[] buf) throws UnsupportedOperationException {

        if (isHashedIndex_) {
            throw new UnsupportedOperationException(
                    "getRowKey() not supported on Hashed Secondary Index.");
        }

        // No row key can be built without a primary key, so 0 is returned.
        if (!primaryKeyIsSet_) {
            return 0;
        }

        ByteBuffer bufBB = ByteBuffer.wrap(buf);
        bufBB.put((byte)15);

        byte errorCode = 0;
        int i;
        for (i=0; i < indexRowKeyComponentArray_.getNumComponents(); i++) {

            IndexRowKeyComponent errorCheckComponent;
            IndexRowKeyComponent typeCheckComponent;

            IndexRowKeyComponent rowKeyComponent = indexRowKeyComponentArray_.get(i);
            if (rowKeyComponent == null) {
                // A component that was never set gets the default component.
                setComponent(i);
                rowKeyComponent = indexRowKeyComponentArray_.get(i);

            }

            typeCheckComponent = rowKeyComponent;
            // The loop stops at the first component of type 17 or 18, leaving i at that index for
            // the Error below.
            if(typeCheckComponent.getType() == (byte)17) {
                errorCode = -2;
                break;
            }

            errorCheckComponent = rowKeyComponent;
            if(errorCheckComponent.getType() == (byte)18) {
                errorCode = -1;
                break;
            }

            // A negative size aborts the whole key, not just this component.
            int encodingSize = rowKeyComponent.encode(bufBB);
            if(encodingSize < 0) {
                // Component could not be encoded
                return 0;
            }

            Byte s = rowKeyComponent.getSeparator();
            if(s != null) {
                bufBB.put(s.byteValue());
            }
        }

        if(errorCode == 0) {
            // Projected final size: what is written so far, plus the key, plus one type byte per
            // component. Here i equals the component count, so a size error records that count as
            // its index.
            int encodingSize = bufBB.position() + primaryKey_.length +
                    indexRowKeyComponentArray_.getNumComponents();
            if(encodingSize > MAX_SECONDARY_INDEX_ROW_KEY_SIZE) {
                errorCode = 1;
            }
        }

        if (errorCode != 0) {
            // Attach the error and then add the primary key
            bufBB.position(1);
            // The index is narrowed to a byte, so an index above 127 is stored as a negative
            // value.
            Error error = new Error(errorCode, (byte)i);
            ErrorComponent errorComponent = new ErrorComponent(error);
            errorComponent.encode(bufBB);
            bufBB.put(primaryKey_);
            bufBB.put((byte)0);  // This is to mimic non-error case
        } else {
            // Add the primary key first
            bufBB.put(primaryKey_);
            for (i=0; i < indexRowKeyComponentArray_.getNumComponents(); i++) {
                bufBB.put(indexRowKeyComponentArray_.get(i).getOrigType());
            }

            // A second size check on the bytes actually written. Past the limit, no key is
            // returned.
            if(bufBB.position() > MAX_SECONDARY_INDEX_ROW_KEY_SIZE) {
                return 0;
            }
        }
        return bufBB.position();
    }

    // This function converts a KeyValue to the corresponding IndexRowKeyComponent
    private static IndexRowKeyComponent getIndexRowKeyComponent(KeyValue value, boolean descendingOrder) {
        // NULL, DECIMAL, INTERVAL, MAP and ARRAY cannot form a range bound and throw.
        switch(value.getType().getCode()) {
            case 2: /* BOOLEAN */
                return new BooleanComponent(value.getBoolean(), descendingOrder);
            case 3: /* STRING */
                // String bytes use the platform default charset, as setPrimaryKey(String) does.
                return new StringComponent(value.getString().getBytes(), descendingOrder);
            case 4: /* BYTE */
                return new NumericComponent(value.getByte(), descendingOrder);
            case 5: /* SHORT */
                return new NumericComponent(value.getShort(), descendingOrder);
            case 6: /* INT */
                return new NumericComponent(value.getInt(), descendingOrder);
            case 7: /* LONG */
                return new NumericComponent(value.getLong(), descendingOrder);
            case 8: /* FLOAT */
                return new NumericComponent(value.getFloat(), descendingOrder);
            case 9: /* DOUBLE */
                return new NumericComponent(value.getDouble(), descendingOrder);
            case 11: /* DATE */
                return new DateComponent(value.getDate(), descendingOrder);
            case 12: /* TIME */
                return new TimeComponent(value.getTime(), descendingOrder);
            case 13: /* TIMESTAMP */
                return new TimestampComponent(value.getTimestamp(), descendingOrder);
            case 15: /* BINARY */
                // Encodes only the bytes between the buffer's position and limit.
                {
                    ByteBuffer bin = value.getBinary().duplicate();
                    byte[] binBytes = new byte[bin.remaining()];
                    bin.get(binBytes);
                    return new ByteArrayComponent(binBytes, binBytes.length, descendingOrder);
                }
            default:
                throw new IllegalArgumentException("Invalid value type " + value.getType());
        }
    }

    /**
     * Two bytes hold the optional prefix and one marker byte. For example, withPrefix and plusOne
     * give {15, marker+1}.
     */
    private byte[] getInfiniteBoundary(IndexRowKeyComponent irkc, boolean withPrefix, boolean plusOne) {
        int bbLen = 2;
        ByteBuffer bb = ByteBuffer.allocate(bbLen);
        if(withPrefix) {
            bb.put((byte)15);
        }
        bb.put((byte)(irkc.getMarker(plusOne) + (plusOne ? 1 : 0)));
        return Arrays.copyOfRange(bb.array(), 0, bb.position());
    }

    private static ByteBuffer getEncodedComponent(IndexRowKeyComponent irkc, boolean withPrefix) {
        // The +1 leaves room for the leading prefix byte when withPrefix is set.
        int bbLen = irkc.getEncodingSizeEstimate() + 1;
        ByteBuffer bb = ByteBuffer.allocate(bbLen);
        if(withPrefix) {
            bb.put((byte)15);
        }
        // The size returned by encode is not checked here, unlike in getRowKey.
        irkc.encode(bb);
        Byte separator = irkc.getSeparator();
        if(separator != null) {
            bb.put(separator.byteValue());
        }
        return bb;
    }

    /**
     * Only bytes before position() are considered. Trailing 0xFF bytes are dropped, and the last
     * byte below 0xFF is incremented. For example, {0x41, 0xFF} becomes {0x42}, and {0x41, 0x42}
     * becomes {0x41, 0x43}.
     */
    private void calcPlusOne(ByteBuffer bb, boolean throwExceptionIfImpossible) {

        // Try to increment by one. If impossible to increment, we return infinity
        // which in this case is:
        // .-Infinity on the left side of the range
        // .Infinity on the right side of the range

        for (int i = bb.position() - 1; i >= 0; --i) {
            byte b = bb.get(i);

            if(b != (byte) 0xFF) {
                bb.put(i, (byte)(b+1));
                bb.position(i+1);
                // Successfully incremented by one
                return;
            }
        }

        if(throwExceptionIfImpossible) {
            throw new java.lang.IllegalArgumentException("Invalid encoding index component encoding '" +
                    java.util.Arrays.toString(bb.array()) + "'");
        } else {
            // We already copied it, just reset to zero and return
            bb.position(0);
        }
    }

    /**
     * With plusOne the bound is the smallest key above every key that starts with this encoded
     * component. The separator is included, so it is usually the byte that is bumped.
     */
    private byte[] getFiniteBoundary(IndexRowKeyComponent irkc, boolean withPrefix, boolean plusOne) {
        ByteBuffer bb = getEncodedComponent(irkc, withPrefix);
        if(plusOne) {
            calcPlusOne(bb, true /* abort if impossible */);
        }
        return Arrays.copyOfRange(bb.array(), 0, bb.position());
    }

    /**
     * Encodes one component with no leading prefix byte, e.g. for callers that compare single
     * components.
     */
    public static ByteBuffer encodeComponent(KeyValue value, boolean descendingOrder) {
        IndexRowKeyComponent irkc = getIndexRowKeyComponent(value, descendingOrder);
        return IndexRowKeyEncoder.getEncodedComponent(irkc, false /* without prefix */);
    }

    /**
     * Unsigned lexicographic byte comparison. A proper prefix sorts first, e.g. {1} against {1, 0}
     * gives -1.
     */
    private static int memcmp(byte[] b1, byte[] b2) {
        int sz = b1.length < b2.length ? b1.length : b2.length;
        for(int i = 0; i < sz; ++i) {
            if(b1[i] != b2[i]) {
                return ((b1[i] & 0xFF) - (b2[i] & 0xFF));
            }
        }
        return (b1.length - b2.length);
    }

    /**
     * Gets one row key range given the operation and comparator
     *
     * @param op compare operation comparator
     * @param value value comparator for comparison
     * @return a row key range for the applicable scan
     */
    private ConditionNode.RowkeyRange getOneRowKeyRange(Dbfilters.CompareOpProto op, KeyValue value, int indexedFieldIdx) {

            byte[] startKey;
            byte[] stopKey;
            IndexRowKeyComponent irkc = getIndexRowKeyComponent(value, descendingOrder_[indexedFieldIdx]);

            switch(op)
            {
                case EQUAL:
                    startKey = getFiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), false);
                    stopKey = getFiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), true);
                    break;

                case LESS:
                    if(descendingOrder_[indexedFieldIdx]) {
                        startKey = getFiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), true);
                        stopKey = getInfiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), true);
                    } else {
                        startKey = getInfiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), false);
                        stopKey = getFiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), false);
                    }
                    break;

                case LESS_OR_EQUAL:
                    if(descendingOrder_[indexedFieldIdx]) {
                        startKey = getFiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), false);
                        stopKey = getInfiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), true);
                    } else {
                        startKey = getInfiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), false);
                        stopKey = getFiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), true);
                    }
                    break;

                case GREATER:
                    if(descendingOrder_[indexedFieldIdx]) {
                        startKey = getInfiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), false);
                        stopKey = getFiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), false);
                    } else {
                        startKey = getFiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), true);
                        stopKey = getInfiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), true);
                    }
                    break;

                case GREATER_OR_EQUAL:
                    if(descendingOrder_[indexedFieldIdx]) {
                        startKey = getInfiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), false);
                        stopKey = getFiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), true);
                    } else {
                        startKey = getFiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), false);
                        stopKey = getInfiniteBoundary(irkc, (indexedFieldIdx == 0 ? true : false), true);
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Invalid op type " + op);

            }

            // Checked only when assertions are enabled.
            assert(memcmp(startKey, stopKey) <= 0);
            return new ConditionNode.RowkeyRange(startKey, stopKey);
    }

    /**
     * Gets a list of row key ranges given the operation
     *
     * The primary consumer of this function is the query predicate
     *
     * @param op compare operation comparator
     * @param value value comparator for comparison
     * @return a row key range for the applicable scan
     */
    public List<ConditionNode.RowkeyRange> getRowKeyRange(Dbfilters.CompareOpProto op, KeyValue value,
                                                          int indexedFieldIdx) {
        // Always a single range, wrapped in an immutable list.
        ImmutableList.Builder<ConditionNode.RowkeyRange> rowKeyRanges = new ImmutableList.Builder<ConditionNode.RowkeyRange>();
        rowKeyRanges.add(getOneRowKeyRange(op, value, indexedFieldIdx));
        return rowKeyRanges.build();
    }

    private static final byte[] emptyByteArray = new byte[0];

    private ConditionNode.RowkeyRange getOneRowKeyRangeForPrefixMatch(byte[] value, int indexedFieldIdx) {
        byte[] startKey = emptyByteArray;
        byte[] stopKey = emptyByteArray;

        if (value.length == 0) { // matching on empty prefix is a no-op
            return new ConditionNode.RowkeyRange(stopKey, startKey);
        }

        // For descending order the start bound is the encoded prefix bumped by one, and the two
        // bounds are swapped at the end.
        IndexRowKeyComponent irkcStart = new StringComponent(value, descendingOrder_[indexedFieldIdx]);
        startKey = getFiniteBoundary(irkcStart, (indexedFieldIdx == 0 ? true : false),
                descendingOrder_[indexedFieldIdx]);

        // Cloned so that incrementing does not alter the caller's array.
        ByteBuffer stop = ByteBuffer.wrap(value.clone());
        stop.position(stop.limit());
        // Increments the raw prefix before encoding. For example, "ab" gives "ac", so every string
        // starting with "ab" sorts below the stop bound. An all-0xFF prefix leaves stopKey empty.
        calcPlusOne(stop, false /* infinity will result in stopKey = emptyByteArray */);
        if(stop.position() > 0) {
            // Successfully incremented by one
            IndexRowKeyComponent irkcStop = new StringComponent(Arrays.copyOfRange(stop.array(), 0, stop.position()),
                    descendingOrder_[indexedFieldIdx]);
            stopKey = getFiniteBoundary(irkcStop, (indexedFieldIdx == 0 ? true : false),
                    descendingOrder_[indexedFieldIdx]);
        }

        if(descendingOrder_[indexedFieldIdx]) {
            assert (memcmp(stopKey, startKey) <= 0);
            return new ConditionNode.RowkeyRange(stopKey, startKey);
        } else {
            // An empty stopKey is allowed here: it is the unbounded stop from the all-0xFF case.
            assert (memcmp(startKey, stopKey) <= 0 || stopKey.length == 0);
            return new ConditionNode.RowkeyRange(startKey, stopKey);
        }
    }

    public List<ConditionNode.RowkeyRange> getRowKeyRangeForPrefixMatch(byte[] value, int indexedFieldIdx) {
        ImmutableList.Builder<ConditionNode.RowkeyRange> rowKeyRanges = new ImmutableList.Builder<ConditionNode.RowkeyRange>();
        rowKeyRanges.add(getOneRowKeyRangeForPrefixMatch(value, indexedFieldIdx));
        return rowKeyRanges.build();
    }

    /**
     * Gets the row key range to fetch rows with errors. These rows correspond to a record that has errors.
     *
     * @return a row key range for the applicable scan
     */
    public static ConditionNode.RowkeyRange getErrRowKeyRange(boolean hashIndex) {
        byte[] startKey;
        byte[] stopKey;

        // Hashed bounds are two bytes longer: they hold the two hash bytes that hashify inserts
        // after the prefix byte.
        if (hashIndex) {
            startKey = new byte[]{(byte) 15,
                                  (byte) -1,
                                  (byte) -1,
                                  (byte) -1};
            stopKey = new byte[]{(byte) 15,
                                 (byte) -1,
                                 (byte) -1,
                                 (byte) -1,
                                 (byte) -1,
                                 (byte) -1,
                                 (byte) 1};
        }
        else {
            startKey = new byte[]{(byte) 15,
                                  (byte) -1};
            stopKey = new byte[]{(byte) 15,
                                 (byte) -1,
                                 (byte) -1,
                                 (byte) -1,
                                 (byte) 1};
        }

        return new ConditionNode.RowkeyRange(startKey, stopKey);
    }

    // This function creates a hashed index row key from an existing index row key:
    // the leading prefix byte, then the two-byte hash value, then the rest of the
    // index row key after its first byte.
    public static byte[] hashify(byte[] indexRowKey, int hashValue) {
        // An empty key is rejected. With assertions disabled, copyOfRange(…, 1, 0) throws
        // IllegalArgumentException instead. This includes an empty bound, such as the unbounded
        // stop key from prefix matching.
        assert(indexRowKey.length > 0);
        // hashValue must fit in 16 unsigned bits, and negative values fail too. For example, 300
        // is written as 0x01 0x2C.
        assert(hashValue >> Byte.SIZE*2 == 0); // hashValue < (1L << Byte.SIZE*2);
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.allocate(indexRowKey.length+2);
        // The input's first byte is dropped and 15 is written in its place. The result is two
        // bytes longer than the input.
        return bb.put((byte)15)
                 .putShort((short)hashValue)
                 .put(Arrays.copyOfRange(indexRowKey, 1, indexRowKey.length))
                 .array();
    }

    // This function converts a rowkey range of an underlying Secondary Index (i.e. non-hashed) to the
    // equivalent range of the Hashed Index. The equivalence means that:
    // if a row falls in the input rowkey range of a non-hashed index, then the equivalent row will
    // fall in the output rowkey range of the corresponding hashed index range. The output rowkey
    // ranges are n (one for each partition) if there total number of partitions are n.
    // In particular, we create a rowkey range of the form:
    // start-key: non-hash-index-start-key[0] + hash + non-hash-index-start-key[1...]
    // stop-key: non-hash-index-stop-key[0] + hash + non-hash-index-stop-key[1...]
    // where hash is a number from 0 to n-1.
    private static List<ConditionNode.RowkeyRange> getHashedRowKeyRangesForOneRowkeyRange(ConditionNode.RowkeyRange rr,
                                                                                          int numPartitions) {
        ImmutableList.Builder<ConditionNode.RowkeyRange> hashedRowKeyRanges = new ImmutableList.Builder<ConditionNode.RowkeyRange>();
        // Partition numbers must stay below 65536 for hashify. A numPartitions of 0 yields no
        // ranges.
        for(int i = 0; i < numPartitions;++i) {
            byte[] startKey = hashify(rr.getStartRow(), i);
            byte[] stopKey = hashify(rr.getStopRow(), i);
            hashedRowKeyRanges.add(new ConditionNode.RowkeyRange(startKey, stopKey));
        }
        return hashedRowKeyRanges.build();
    }

    /**
     * Returns lrr.size() * numPartitions ranges, grouped by input range and then ordered by
     * partition number.
     */
    public static List<ConditionNode.RowkeyRange> getHashedRowKeyRanges(List<ConditionNode.RowkeyRange> lrr,
                                                                        int numPartitions) {
        ImmutableList.Builder<ConditionNode.RowkeyRange> hashedRowKeyRanges = new ImmutableList.Builder<ConditionNode.RowkeyRange>();
        for(ConditionNode.RowkeyRange rr : lrr) {
            hashedRowKeyRanges.addAll(getHashedRowKeyRangesForOneRowkeyRange(rr, numPartitions));
        }
        return hashedRowKeyRanges.build();
    }

}
