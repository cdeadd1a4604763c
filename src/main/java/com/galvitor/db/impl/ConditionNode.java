package com.galvitor.db.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.EnumBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.proto.Dbfilters.CompareOpProto;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojai.FieldPath;
import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryCondition.Op;

/**
 * Base node of a condition tree. Subclasses are leaves unless they override isLeaf, and report no
 * rowkey condition and non-empty unless they override those methods.
 */
@API.Internal
public abstract class ConditionNode implements Cloneable {

  static final String HASH_OF_CONDITION_FILTER = "8cbdcd12";
  static final String HASH_OF_INDEX_FILTER = "17544506";
  static final String HASH_OF_ROW_KEY_FILTER = "rk_filter";
  static final String HASH_OF_ID_FILTER = "469dbd04";
  static final String HASH_OF_ALWAYSFALSE_FILTER = "d71875e1";
  static final String HASH_OF_ALWAYSTRUE_FILTER = "7846fa80";
  static final String HASH_OF_KEYSAMPLING_FILTER = "3427db73";
  static final String HASH_OF_FILTER_LIST = "a42ebf64";
  static final String HASH_OF_NULL_COMPARATOR = "8543f5eb";
  static final String HASH_OF_BINARY_COMPARATOR = "05f39865";
  static final String HASH_OF_JSON_COMPARATOR = "45a94888";
  static final String HASH_OF_REGEX_COMPARATOR = "e2d7ba40";
  static final String HASH_OF_TYPE_COMPARATOR = "1e95fd6b";
  static final String HASH_OF_SIZE_COMPARATOR = "2e7025c4";
  static final String EMPTY_STR = "";

  static final Set<Integer> EMPTY_FIELD_IDS = ImmutableSet.of();
  static final Set<FieldPath> EMPTY_FIELD_PATHS = ImmutableSet.of();

  QueryCondition topLevelCondition;
  ConditionNode(QueryCondition cond) {
    topLevelCondition = cond;
  }
  boolean isLeaf() {
    return true;
  }

  /**
   * Starts the tree text indented by two spaces and passes the same depth on, so the root line and
   * its first level line up.
   */
  StringBuilder treeBuilder(StringBuilder sb) {
    return treeBuilder(indent(sb, 2), 2);
  }

  /*
   * Returns a descriptor of the condition tree.
   *
   * fieldPathMap - This map allocates a logical id for each field referenced by the
   * conditions in the condition tree.
   */
  abstract ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> fieldPathMap);
  abstract ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> fieldPathMap,
                                             MapRDBIndexImpl index);

  /*
   * Appends a string representation of the condition in the expression language.
   */
  abstract StringBuilder expressionBuilder(StringBuilder sb);

  /*
   * Appends a tree representation of the condition.
   */
  abstract StringBuilder treeBuilder(StringBuilder sb, int indent);

  /*
   * Appends a json representation of the condition.
   */
  abstract StringBuilder jsonBuilder(StringBuilder sb);

  abstract List<List<RowkeyRange>> getRowkeyRanges();
  
  boolean hasRowKeyCondition() {
    return false;
  }

  /*
   * Adds field paths of all fields referenced by this condition to given set.
   */
  abstract void addProjections(Set<FieldPath> fieldPaths);
  abstract void visit(ConditionVisitor visitor);

  /**
   * This is a shallow Object.clone, so the copy shares every referenced object, including
   * topLevelCondition and any child nodes.
   */
  @Override
  protected ConditionNode clone() {
    try {
      return (ConditionNode) super.clone();
    } catch (CloneNotSupportedException e) {
      // Can't happen because we implement Cloneable
      assert(false) : "Clone failed!!!";
      return null;
    }
  }

  /**
   * Only the copy is rebound to the new top-level condition; this node keeps its own.
   */
  protected ConditionNode clone(ConditionImpl topLevelCondition) {
    return clone().setTopLevelCondition(topLevelCondition);
  }

  protected ConditionNode setTopLevelCondition(ConditionImpl topLevelCondition) {
    this.topLevelCondition = topLevelCondition;
    return this;
  }
  boolean isIndex = false;
  
  void setSiIndex(boolean isSi) {
    isIndex = isSi;
  }
  
  boolean isIndex() {
    return isIndex;
  }

  /*
   * Return true if the condition is non-empty. A crude measure.
   */
  abstract boolean checkAndPrune();

  boolean isEmpty() {
    return false;
  }
  public static class RowkeyRange {
    protected final byte[] startRow;
    protected final byte[] stopRow;

    public RowkeyRange(byte[] startRow, byte[] stopRow) {
      this.startRow = startRow;
      this.stopRow = stopRow;
    }

    /**
     * A null bound is returned as an empty array, which means open-ended. equals and hashCode
     * compare the raw fields, so a null bound and an empty bound are not equal there.
     */
    public byte[] getStartRow() {
      return startRow == null ? MapRConstants.EMPTY_BYTE_ARRAY : startRow;
    }

    public byte[] getStopRow() {
      return stopRow == null ? MapRConstants.EMPTY_BYTE_ARRAY : stopRow;
    }

    @Override
    public String toString() {
      return "RowkeyRange [startRow=" + Bytes.toStringBinary(startRow) + ", stopRow="
          + Bytes.toStringBinary(stopRow) + "]";
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(startRow);
      result = prime * result + Arrays.hashCode(stopRow);
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      RowkeyRange other = (RowkeyRange) obj;
      if (!Arrays.equals(startRow, other.startRow)) {
        return false;
      }
      if (!Arrays.equals(stopRow, other.stopRow)) {
        return false;
      }
      return true;
    }

    public boolean isCoversEntireRange() {
      return (startRow == null || startRow.length == 0) && (stopRow == null || stopRow.length == 0);
    }

    /**
     * A null list counts as the whole table, as does a list holding exactly one unbounded range.
     */
    public static boolean isCoversEntireRange(List<RowkeyRange> rowkeys) {
      return rowkeys == null || (rowkeys.size() == 1 && rowkeys.get(0).isCoversEntireRange());
    }

    /**
     * Needs non-null startRow and stopRow because it reads the fields directly. It is true when
     * the range holds a single key prefix, ignoring trailing 0xFF bytes in start. For example,
     * start {01 02 FF} with stop {01 03} gives true.
     */
    public boolean isEqualOpRange() {
      // if there are some FF at the end remove them.
      int i = startRow.length - 1;
      for (; i >= 0; i--) {
        if (startRow[i] != (byte) 0xFF) {
          // found a byte which is not 0xFF
          break;
        }
      }

      // if it's all FFs then there is no range need to fill
      if (i == -1) {
        return false;
      }

      if (i != stopRow.length - 1) {
        // stopRow len is expected to be the same as startRow len
        return false;
      }

      // startRow[i] is not 0xFF here, so the byte cast never wraps to 0x00. For example, 0x7F + 1
      // becomes 0x80.
      if (stopRow[i] != (byte) (startRow[i] + 1)) {
        return false;
      }

      for (i--; i >= 0; i--) {
        if (startRow[i] != stopRow[i]) {
          return false;
        }
      }

      return true;
    }
  }

  static final char DOLLAR_CHAR = '$';
  static final char COLON_CHAR = ':';
  static final char QUOTE_CHAR = '"';
  static final char COMMA_CHAR = ',';
  static final char SPACE_CHAR = ' ';
  static final char NEWLINE_CHAR = '\n';

  static final char OPEN_BRACKET = '[';
  static final char CLOSE_BRACKET = ']';
  static final char OPEN_PARAN = '(';
  static final char CLOSE_PARAN = ')';
  static final char OPEN_MAP = '{';
  static final char CLOSE_MAP = '}';

  static StringBuilder indent(StringBuilder sb, int indent) {
    for (int i = 0; i < indent; i++) {
      sb.append(SPACE_CHAR);
    }
    return sb;
  }

  /**
   * BiMap put rejects a value that is already bound to another key, so each Op needs its own
   * CompareOpProto. The asserts below only run when assertions are enabled.
   */
  static final BiMap<QueryCondition.Op, CompareOpProto> opProtoMap =
      EnumBiMap.create(Op.class, CompareOpProto.class);
  static final Map<CompareOpProto, String> opSymbolMap;
  static final Map<CompareOpProto, String> opJsonOpMap;
  static {
    opProtoMap.put(Op.LESS, CompareOpProto.LESS);
    opProtoMap.put(Op.LESS_OR_EQUAL, CompareOpProto.LESS_OR_EQUAL);
    opProtoMap.put(Op.EQUAL, CompareOpProto.EQUAL);
    opProtoMap.put(Op.NOT_EQUAL, CompareOpProto.NOT_EQUAL);
    opProtoMap.put(Op.GREATER_OR_EQUAL, CompareOpProto.GREATER_OR_EQUAL);
    opProtoMap.put(Op.GREATER, CompareOpProto.GREATER);

    assert(opProtoMap.size() == Op.values().length) :
      "Map is missing some of the QueryCondition.Op elements";

    opSymbolMap = Maps.newEnumMap(CompareOpProto.class);
    // NO_OP is listed so that printing any CompareOpProto finds a symbol.
    opSymbolMap.put(CompareOpProto.NO_OP, "!ERR!");
    opSymbolMap.put(CompareOpProto.LESS, "<");
    opSymbolMap.put(CompareOpProto.LESS_OR_EQUAL, "<=");
    opSymbolMap.put(CompareOpProto.EQUAL, "=");
    opSymbolMap.put(CompareOpProto.NOT_EQUAL, "!=");
    opSymbolMap.put(CompareOpProto.GREATER_OR_EQUAL, ">=");
    opSymbolMap.put(CompareOpProto.GREATER, ">");

    assert(opSymbolMap.size() == CompareOpProto.values().length) :
            "Map is missing some of the CompareOpProto elements";

    opJsonOpMap = Maps.newEnumMap(CompareOpProto.class);
  }

  /**
   * calculateConditionRowkeyRange tests for this list by identity. Callers must pass this
   * constant, not an equal list of their own.
   */
  static final List<RowkeyRange> FULL_TABLE_RANGE = ImmutableList.of(
          new RowkeyRange(MapRConstants.EMPTY_BYTE_ARRAY, MapRConstants.EMPTY_BYTE_ARRAY));
  static final List<List<RowkeyRange>> FULL_TABLE_RANGE_LIST = ImmutableList.of(FULL_TABLE_RANGE);

  public List<List<RowkeyRange>> getLLRR() {
    // Fails with ClassCastException unless topLevelCondition is a ConditionImpl. For example,
    // three partition keys give three entries and none gives one. Every entry is the same shared
    // immutable list.
    int nPartitionKeys = ((ConditionImpl)topLevelCondition).getPartitionKeys().size();

    // if we have partition, the LLRR consists of as many LRR as there are partition keys.
    // if there is no partition keys availble, then full table scan (just one LRR).
    int rowkeyRangeArraySize = Math.max(nPartitionKeys, 1);
    List<List<RowkeyRange>> llrr = new ArrayList<>(rowkeyRangeArraySize);
    for (int i = 0; i < rowkeyRangeArraySize; i++) {
      llrr.add(FULL_TABLE_RANGE);
    }

    return llrr;
  }

  /**
   * The start bound sorts after the stop bound, so no rowkey falls inside EMPTY_TABLE_RANGE.
   */
  static final byte[] emptyStart = new byte[] {5};
  static final byte[] emptyStop = new byte[] {4};
  
  public static final List<RowkeyRange> EMPTY_TABLE_RANGE =
      ImmutableList.of(new RowkeyRange(emptyStart, emptyStop));

  /*
   * Compute rowkey range for the given condition (llrr).
   * For the calculation we use the families of rowkey ranges for each indexed field.
   * An equality predicate is a range with start and stop values that differ by one.
   */
  public List<RowkeyRange> calculateConditionRowkeyRange(List<List<RowkeyRange>> llrr) {
    int startSuffixLength = 0;
    int stopSuffixLength = 0;
    RowkeyRange rr = null;
    
    // get the first range collection
    List<RowkeyRange> first = llrr.get(0);
 
    // checks that we have at least one rr in range collection and collection is not a full table range
    if ( first.size() == 0 || first == FULL_TABLE_RANGE) {
      // An empty partition range list means nothing matches and is returned as is.
      return first;  // returns the range as computed from the partition key condition 
    }
    
    int i = 1;
    // this loop calculates the constant prefix for each of the equality predicate fields 
    while (i < llrr.size() && llrr.get(i).size() == 1 && llrr.get(i).get(0).isEqualOpRange()) {
      rr = llrr.get(i).get(0);
      int startRowLength = rr.getStartRow().length;
      startSuffixLength += startRowLength;
      stopSuffixLength += startRowLength;
      i++;
    }

    List<RowkeyRange> lastIndexedFieldRanges = null;
    int lastIndexedFieldNumerOfRanges = 1;
    
    if (i < llrr.size()) {
      lastIndexedFieldRanges = llrr.get(i);
      lastIndexedFieldNumerOfRanges = lastIndexedFieldRanges.size();
      // A field with no ranges matches nothing, so that empty list is the answer.
      if (lastIndexedFieldNumerOfRanges == 0) {
        return lastIndexedFieldRanges; // return the range from the condition over the last indexed field
      }
    }

    int[] startSuffixLen = new int[lastIndexedFieldNumerOfRanges];
    int[] stopSuffixLen = new int[lastIndexedFieldNumerOfRanges];
    int j;
    int lastIdx;

    // There are no ranges after the equality run. The last equality field then supplies the final
    // start/stop pair, so its stop length replaces its start length in the stop suffix.
    if (lastIndexedFieldRanges == null || 
        (lastIndexedFieldNumerOfRanges == 1 && lastIndexedFieldRanges == FULL_TABLE_RANGE)) {
      // i now points to the field which is not a post fix of start and stop
      // the last added element in the list is the last common prefix
      if (rr != null) {
        // remove from stop length start length, later add start and stop row len 
        stopSuffixLength -= rr.getStartRow().length;
        stopSuffixLength += rr.getStopRow().length;
      }
      startSuffixLen[0] = startSuffixLength;
      stopSuffixLen[0] = stopSuffixLength;
      lastIdx = i - 1;
    } else {
      lastIdx = i;
      for (j = 0; j < lastIndexedFieldNumerOfRanges; j++) {
        rr = llrr.get(i).get(j);

        startSuffixLen[j] = startSuffixLength + rr.getStartRow().length;
        stopSuffixLen[j] = stopSuffixLength + rr.getStopRow().length;
      }
    }

    // There are no equality fields and no bounded last field, so only the partition-key ranges
    // apply.
    if (startSuffixLen[0] == 0) {
      return first;  // return the range from the condition over the partition keys 
    }
    
    // here llr has the range over the first non-equality field

    ByteBuffer[] bbStartSuffix = new ByteBuffer[lastIndexedFieldNumerOfRanges];
    ByteBuffer[] bbStopSuffix = new ByteBuffer[lastIndexedFieldNumerOfRanges];

    // the purpose of this loop is to concatenate suffixes; for each range collection we create a prefix
    for (j = 0; j < lastIndexedFieldNumerOfRanges; j++) {
      // The buffer sizes must equal the bytes put below. Otherwise put throws
      // BufferOverflowException or array() keeps zero padding.
      bbStartSuffix[j] = ByteBuffer.allocate(startSuffixLen[j]);
      bbStopSuffix[j] = ByteBuffer.allocate(stopSuffixLen[j]);

      for (i = 1; i < lastIdx; i++) {
        rr = llrr.get(i).get(0);
        byte[] start = rr.getStartRow();

        bbStartSuffix[j].put(start);
        // Earlier equality fields add their start bytes to both bounds, acting as a fixed prefix.
        bbStopSuffix[j].put(start);
      }

      rr = llrr.get(i).get(j);
      byte[] start = rr.getStartRow();
      byte[] stop = rr.getStopRow();

      bbStartSuffix[j].put(start);
      bbStopSuffix[j].put(stop);
    }

    byte[][] startSuffix = new byte[lastIndexedFieldNumerOfRanges][];
    byte[][] stopSuffix = new byte[lastIndexedFieldNumerOfRanges][];

    for (j = 0; j < lastIndexedFieldNumerOfRanges; j++) {
      startSuffix[j] = bbStartSuffix[j].array();
      stopSuffix[j] = bbStopSuffix[j].array();
    }

    // scan through the partition fields cross  wise with the first non-equal field prefixes, find prefix
    List<RowkeyRange> conditionRowkeyRange = new ArrayList<RowkeyRange>();

    for (i = 0; i < first.size(); i++) {
      rr = first.get(i);
      if (rr.isEqualOpRange()) {
        for (j = 0; j < lastIndexedFieldNumerOfRanges; j++) {
          byte[] start = Bytes.concatenate(rr.getStartRow(), startSuffix[j]);
          // An equality partition range adds its start bytes as the prefix of both bounds.
          byte[] stop = Bytes.concatenate(rr.getStartRow(), stopSuffix[j]);
          conditionRowkeyRange.add(new RowkeyRange(start, stop));
        }
      } else {
        // A non-equality partition range is kept without a suffix.
        conditionRowkeyRange.add(rr);
      }
    }

    return conditionRowkeyRange;
  }
}
