/*
 * Represents one comparison of a single document field against a literal, by value, regex pattern,
 * type or size, inside a query condition tree. It turns that comparison into wire filter messages,
 * text, row key scan ranges and visitor calls. A leaf is built either from a field, operator and
 * value, or by parsing a FilterMsg id and serialized state, which reverses the encodings that
 * getDescriptor emits. getDescriptor chooses one of four encodings: row key filter, index row key
 * filter, _id filter or family-relative condition filter. The index path stores the index table
 * and a nonindexed flag on the leaf, which getComparator and buildValueComparator then read, so
 * those must run after it. calculateRowKeyRange narrows scans for comparisons on the row key or a
 * partition key, and visit replays the leaf as field, literal and operator calls.
 */
package com.galvitor.db.impl;

import static com.galvitor.fs.proto.Dbfilters.ComparatorModeProto.CMP_PATTERN;
import static com.galvitor.fs.proto.Dbfilters.ComparatorModeProto.CMP_VALUE;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.BaseEncoding;
import com.google.protobuf.ByteString;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.index.IndexFieldDesc.Order;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.db.rowcol.SerializationAction;
import com.galvitor.db.rowcol.SerializedFamilyInfo;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.proto.Dbfilters.BinaryComparatorProto;
import com.galvitor.fs.proto.Dbfilters.ComparatorModeProto;
import com.galvitor.fs.proto.Dbfilters.ComparatorProto;
import com.galvitor.fs.proto.Dbfilters.CompareOpProto;
import com.galvitor.fs.proto.Dbfilters.ConditionFilterProto;
import com.galvitor.fs.proto.Dbfilters.ConditionLeafFieldsProto;
import com.galvitor.fs.proto.Dbfilters.FilterComparatorProto;
import com.galvitor.fs.proto.Dbfilters.FilterMsg;
import com.galvitor.fs.proto.Dbfilters.IndexRowKeyFilterProto;
import com.galvitor.fs.proto.Dbfilters.NullComparatorProto;
import com.galvitor.fs.proto.Dbfilters.RegexStringComparatorProto;
import com.galvitor.fs.proto.Dbfilters.RowFilterProto;
import com.galvitor.fs.proto.Dbfilters.SizeComparatorProto;
import com.galvitor.fs.proto.Dbfilters.TypeComparatorProto;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;
import com.galvitor.utils.JsonUtils;
import com.galvitor.utils.Regexes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Pattern;

import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;
import org.ojai.Value;
import org.ojai.Value.Type;
import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryCondition.Op;
import org.ojai.util.Values;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@API.Internal
class ConditionLeaf extends ConditionNode {

  /**
   * Shared by all leaves; it is not final, so it can be reassigned.
   */
  static Logger logger = LoggerFactory.getLogger(ConditionLeaf.class);

  /**
   * The compared field; fieldStr caches its asPathString() form, and the index lookups key on that
   * string.
   */
  final FieldPath field;
  final String fieldStr;
  /**
   * Wire comparison operator; for CMP_PATTERN, EQUAL means "matches" and any other operator means
   * "not matches".
   */
  final CompareOpProto op;
  final ComparatorModeProto cmpMode;
  /**
   * A null value means the leaf compares against null, and buildValueComparator then emits a null
   * comparator. For CMP_TYPE and CMP_SIZE it holds an int: a type ordinal or a size.
   */
  final KeyValue value;
  /**
   * Set only by getDescriptor when an index table is supplied; getComparator and
   * buildValueComparator read it to choose index-aware encodings.
   */
  MapRDBIndexImpl indexTable = null;
  /**
   * Set by toIndexFilter when the field is not an index row key component, so comparators fall
   * back to the plain, non-index encoding.
   */
  boolean nonindexed = false;

  ConditionLeaf(FieldPath path, Op op, KeyValue initFrom, QueryCondition c) {
    // opProtoMap translates the OJAI Op; an Op with no entry gives null, which checkArgs rejects.
    this(path, opProtoMap.get(op), initFrom, c);
  }

  ConditionLeaf(FieldPath field, CompareOpProto op, KeyValue value, QueryCondition c) {
    // Leaves built without an explicit mode compare by value.
    this(field, op, value, CMP_VALUE, c);
  }

  ConditionLeaf(FieldPath field, Op op, KeyValue value, ComparatorModeProto cmpMode, QueryCondition c) {
    this(field, opProtoMap.get(op), value, cmpMode, c);
  }

  ConditionLeaf(FieldPath field, CompareOpProto op, KeyValue value, ComparatorModeProto cmpMode, QueryCondition c) {
    super(c);

    this.op = op;
    this.field = field;
    this.value = value;
    this.cmpMode = cmpMode;
    this.fieldStr = field.asPathString();
    // Runs last because it reads every field and also the partition keys of the top-level
    // condition.
    checkArgs();
  }

  /**
   * Rebuilds a leaf from a serialized filter. filterId selects the message type and the field: a
   * named path, the row key, or _id. The comparator name then selects how the literal is decoded
   * back into a KeyValue.
   */
  ConditionLeaf(String filterId, ByteString serializedState, QueryCondition c) {
    super(c);
    FilterComparatorProto filterComparator = null;
    try {
      switch (filterId) {
        case "8cbdcd12": {
          ConditionFilterProto proto = ConditionFilterProto.parseFrom(serializedState);
          this.field = FieldPath.parseFrom(proto.getFieldPath());
          filterComparator = proto.getFilterComparator();
          break;
        } case "rk_filter": {
          this.field = Constants.ROWKEY_FIELD_PATH;
          RowFilterProto proto = RowFilterProto.parseFrom(serializedState);
          filterComparator = proto.getFilterComparator();
          break;
        } case "469dbd04": {
          this.field = DocumentConstants.ID_FIELD;
          RowFilterProto proto = RowFilterProto.parseFrom(serializedState);
          filterComparator = proto.getFilterComparator();
          break;
        } default: {
          throw new IllegalArgumentException("Invalid filter id: " + filterId);
        }
      }

      // The operator is taken as stored; a desc-index flip made by getComparator is not undone
      // here.
      this.op = filterComparator.getCompareOp();
      // A filter with no serialized comparator yields a null value, the same as the null
      // comparator case.
      if (filterComparator.hasComparator() && filterComparator.getComparator().hasSerializedComparator()) {

        String name = filterComparator.getComparator().getName();
        ByteString state = filterComparator.getComparator().getSerializedComparator();
        switch (name) {
          case "e2d7ba40":
            // regex string comparator
            RegexStringComparatorProto regexComparator = RegexStringComparatorProto.parseFrom(state);
            this.value = DBValueBuilderImpl.KeyValueBuilder.initFrom(regexComparator.getPattern().toStringUtf8());
            break;
          case "2e7025c4":
            // size comparator
            SizeComparatorProto sizeComparator = SizeComparatorProto.parseFrom(state);
            this.value = DBValueBuilderImpl.KeyValueBuilder.initFrom(sizeComparator.getSize());
            break;
          case "45a94888":
            // binary comparator
            BinaryComparatorProto binaryComparator = BinaryComparatorProto.parseFrom(state);
            ByteBuffer encoded = binaryComparator.getComparable().asReadOnlyByteBuffer();
            // Little-endian byte order is set before decoding, matching what the row/column codec
            // reads.
            encoded.order(ByteOrder.LITTLE_ENDIAN);
            Map<Integer, ByteBuffer> bufferMap = new HashMap<>();
            bufferMap.put(Constants.DEFAULT_FAMILY_ID, encoded);
            DBDocumentImpl doc = RowcolCodec.decode(bufferMap, Constants.DEFAULT_FAMILY_MAP,
                Constants.DEFAULT_NAME_MAP);
            // The literal sits under the X field of a one-field document, mirroring how
            // buildValueComparator encodes it.
            this.value = (KeyValue) doc.getValue(ConditionLeafFieldsProto.getDefaultInstance().getXField());
            break;
          case "1e95fd6b":
            // type comparator
            TypeComparatorProto typeComparator = TypeComparatorProto.parseFrom(state);
            this.value = DBValueBuilderImpl.KeyValueBuilder.initFrom(typeComparator.getType());
            break;
          case "8543f5eb":
            // null comparator
            this.value = null;
            break;
          case "05f39865":
            // id binary comparator
            BinaryComparatorProto idBinaryComparator = BinaryComparatorProto.parseFrom(state);
            ByteString byteString = idBinaryComparator.getComparable();
            // Id comparators hold an IdCodec encoding, so the value is decoded with the same
            // codec.
            this.value = IdCodec.decode(byteString.asReadOnlyByteBuffer());
            break;
          default:
            throw new IllegalArgumentException("Invalid comparator id: " + name);
        }
      } else {
        this.value = null;
      }
      // A missing comparator mode leaves cmpMode null, which checkArgs turns into an
      // IllegalArgumentException.
      this.cmpMode = filterComparator.hasComparatorMode() ?
          filterComparator.getComparatorMode() : null;
      this.fieldStr = field.asPathString();
    } catch(IOException e) {
      // Protobuf parse failures surface as IllegalArgumentException so callers see a single
      // failure type.
      throw new IllegalArgumentException("Failed to decode message", e);
    }
    checkArgs();
  }

  CompareOpProto getOp() {
    return op;
  }

  FieldPath getField() {
    return field;
  }

  @Override
  boolean checkAndPrune() {
    // True only for a non-null value comparison on the row key or the first partition key, whose
    // operator is not NOT_EQUAL and has an OJAI Op mapping in opProtoMap.
    if ((isOnRowKey() || isOnPartitionKeyPrefix())
        && cmpMode == CMP_VALUE
        && op != CompareOpProto.NOT_EQUAL
        && opProtoMap.containsValue(op)
        && this.value != null) {
      return true;
    }
    return false;
  }

  @Override
  void addProjections(Set<FieldPath> proj) {
    proj.add(field);
  }

  @Override
  StringBuilder expressionBuilder(StringBuilder sb) {
    return treeBuilder(sb, 0);
  }

  @Override
  public String toString() {
    return expressionBuilder(new StringBuilder()).toString();
  }

  @Override
  StringBuilder treeBuilder(StringBuilder sb, int level) {
    // Each helper appends straight into sb and returns "", so the chained appends only add the
    // separators. The result looks like "(a.b > 5)" or "(TYPE_OF(a) = ...)". level is not used.
    return sb.append('(').append(getFieldStr(sb))
        .append(' ').append(getOpStr(sb))
        .append(' ').append(getValueStr(sb))
        .append(')');
  }

  /**
   * CMP_TYPE and CMP_SIZE wrap the path in a function form; any other mode throws.
   */
  private String getFieldStr(StringBuilder sb) {
    switch (cmpMode) {
      case CMP_VALUE:
      case CMP_PATTERN:
        sb.append(field.asPathString());
        break;
      case CMP_TYPE:
        sb.append("TYPE_OF(").append(fieldStr).append(')');
        break;
      case CMP_SIZE:
        sb.append("SIZE_OF(").append(fieldStr).append(')');
        break;
      default:
        throw new UnsupportedOperationException(cmpMode + " is currently not supported.");
    }
    return "";
  }

  private String getValueStr(StringBuilder sb) {
    switch (cmpMode) {
      case CMP_VALUE:
      case CMP_PATTERN:
      case CMP_SIZE:
        if (value == null) {
          sb.append("null");
        } else if (value.getType() == Value.Type.BINARY) {
          sb.append("{\"").append("$binary").append("\":")
              .append(JsonUtils.toJsonValue(value.getBinary())).append('}');
        } else {
          sb.append(Values.asJsonString(value));
        }
        break;
      case CMP_TYPE:
        // For CMP_TYPE the value is an int type code, turned back into a Value.Type name; a null
        // value would fail here.
        sb.append(Value.Type.valueOf(value.getInt()));
        break;
      default:
        throw new UnsupportedOperationException(cmpMode + " is currently not supported.");
    }
    return "";
  }

  private String getOpStr(StringBuilder sb) {
    switch (cmpMode) {
      case CMP_VALUE:
      case CMP_TYPE:
      case CMP_SIZE:
        sb.append(opSymbolMap.get(op));
        break;
      case CMP_PATTERN:
        // Pattern leaves print MATCHES for EQUAL and NOT_MATCHES for any other operator instead of
        // a symbol.
        sb.append(op == CompareOpProto.EQUAL ? "MATCHES" : "NOT_MATCHES");
        break;
      default:
        throw new UnsupportedOperationException(cmpMode + " is currently not supported.");
    }
    return "";
  }

  @Override
  StringBuilder jsonBuilder(StringBuilder sb) {
    // Produces {"<field>": {"<operator name, lower-cased>": <value>}}. getValueStr appends the
    // value itself during evaluation and returns "", after the preceding appends have already run.
    return sb.append('{')
        .append('\"').append(fieldStr).append('\"')
        .append(':')
        .append(' ')
        .append('{')
        .append('\"').append(opJsonOpMap.get(op).toLowerCase()).append('\"')
        .append(':')
        .append(' ')
        .append(getValueStr(sb))
        .append('}')
        .append('}');
  }

  @Override
  ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap) {
    return getDescriptor(pathIdMap, null);
  }

  @Override
  ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap, MapRDBIndexImpl indexTable) {
    // Order matters: a row key comparison wins even when an index table is given, and the index
    // path wins over the _id check.
    if (isOnRowKey()) {
      return toRowKeyFilter(pathIdMap);
    } else if (indexTable != null) {
      // These must be set before toIndexFilter runs, since getComparator and buildValueComparator
      // read indexTable and the index flag while building the comparator.
      this.indexTable = indexTable;
      this.setSiIndex(true);
      return toIndexFilter(pathIdMap, indexTable);
    } else if (isOnId()) {
      return toIdFieldFilter(pathIdMap);
    } else {
      return toConditionFilter(pathIdMap);
    }
  }

  boolean isOnId() {
    // Only a single-segment path counts, so "_id" matches but "a._id" does not; isOnRowKey applies
    // the same rule to "$$row_key".
    return field.getRootSegment().isLastPath()
        && DocumentConstants.ID_KEY.equals(field.getRootSegment().getNameSegment().getName());
  }

  boolean isOnRowKey() {
    return field.getRootSegment().isLastPath()
        && "$$row_key".equals(field.getRootSegment().getNameSegment().getName());
  }

  private void checkArgs() {
    if (cmpMode == null) {
      throw new IllegalArgumentException("ComparatorModeProto can not be null.");
    }
    if (op == null) {
      throw new IllegalArgumentException("CompareOpProto can not be null.");
    }
    if (field == null) {
      throw new IllegalArgumentException("FieldPath can not be null.");
    }
    // A value compared against the first partition key must be of a type the id codec supports
    if (isOnPartitionKeyPrefix() &&
        (cmpMode == CMP_VALUE || cmpMode == CMP_PATTERN) &&
        value != null &&
        !IdCodec.isSupportedType(value.getType())) {
      throw new IllegalArgumentException(String.format("A %s value can not be used for '_id' field.", value.getType()));
    }

    if (cmpMode == ComparatorModeProto.CMP_PATTERN) {
      // validates the pattern string
      Pattern.compile(value.getString());
    }
  }


  /*
   * On the wire filter format:
   * FilterMsg { id = "rk_filter",
   *             serialized_state = RowFilterProto { // condition node message
   *             }
   *           }
   */
  private ConditionDescriptor toRowKeyFilter(BiMap<FieldPath, Integer> pathIdMap) {
    // Row key comparisons use the id form of the comparator (onId = true).
    RowFilterProto rowFilter =
        RowFilterProto.newBuilder().setFilterComparator(getComparator(true)).build();

    FilterMsg filterMsg = FilterMsg.newBuilder()
        .setId("rk_filter")
        .setSerializedState(rowFilter.toByteString())
        .build();

    ImmutableMap.Builder<Integer, Set<FieldPath>> mapBuilder =
        ImmutableMap.builder();
    // Each family id maps to a singleton set holding its own path, via the inverse BiMap;
    // duplicate ids cannot occur in a BiMap.
    for (Entry<Integer, FieldPath> pathIdEntry : pathIdMap.inverse().entrySet()) {
      mapBuilder.put(pathIdEntry.getKey(), ImmutableSet.of(pathIdEntry.getValue()));
    }

    return new ConditionDescriptor(filterMsg, mapBuilder.build());
  }

  private ConditionDescriptor toIdFieldFilter(BiMap<FieldPath, Integer> pathIdMap) {

     RowFilterProto rowFilter =
        RowFilterProto.newBuilder().setFilterComparator(getComparator(true)).build();

    FilterMsg filterMsg = FilterMsg.newBuilder()
        .setId("469dbd04")
        .setSerializedState(rowFilter.toByteString())
        .build();

    ImmutableMap.Builder<Integer, Set<FieldPath>> mapBuilder =
        ImmutableMap.builder();
    for (Entry<Integer, FieldPath> pathIdEntry : pathIdMap.inverse().entrySet()) {
      mapBuilder.put(pathIdEntry.getKey(), ImmutableSet.of(pathIdEntry.getValue()));
    }

    return new ConditionDescriptor(filterMsg, mapBuilder.build());
  }

  private ConditionDescriptor toIndexFilter(BiMap<FieldPath, Integer> pathIdMap, MapRDBIndexImpl indexTable) {
    FilterMsg filterMsg = null;
    // _id is always position 0 of the index row key; getIndexRowkeyPos returns -1 when the field
    // is not a key component.
    int indexPos = isOnId() ? 0 : indexTable.getIndexRowkeyPos(fieldStr);
    if (indexPos != -1) {
      IndexRowKeyFilterProto indexFilter =
        IndexRowKeyFilterProto.newBuilder().setOnIdField(isOnId())
        .setRowKeyPosition(indexPos)
        .setFilterComparator(getComparator(isOnId())).build();
      filterMsg = FilterMsg.newBuilder().setId("17544506").setSerializedState(indexFilter.toByteString()).build();

    } else {
      // The field is not in the index key, so the leaf becomes a condition filter on the path
      // reported by the index table, in family 1, with a plain comparator because nonindexed is
      // now true.
      nonindexed = true;
      String nonindexedfp = null;
      try {
        nonindexedfp = indexTable.getNonIndexedComponentPath(fieldStr);
      } catch (IOException e) {
        throw new IllegalArgumentException("index field provided does not exist", e);
      }
      ConditionFilterProto conditionFilter =
          ConditionFilterProto.newBuilder().setFieldPath(nonindexedfp)
          .setFamilyId(1).setFilterComparator(getComparator(false)).build();
      filterMsg = FilterMsg.newBuilder().setId("8cbdcd12").setSerializedState(conditionFilter.toByteString()).build();
    }
    ImmutableMap.Builder<Integer, Set<FieldPath>> mapBuilder =
        ImmutableMap.builder();
    for (Entry<Integer, FieldPath> pathIdEntry : pathIdMap.inverse().entrySet()) {
      mapBuilder.put(pathIdEntry.getKey(), ImmutableSet.of(pathIdEntry.getValue()));
    }

    return new ConditionDescriptor(filterMsg, mapBuilder.build());
  }

  private ConditionDescriptor toConditionFilter(BiMap<FieldPath, Integer> pathIdMap) {
    /*
     * Note the following:
     * (1) field is the compound FieldPath for this leaf (like a.b.c).
     * (2) We have a mapping of FieldPath to familyId (like a.b.c => CF1)
     *
     * To generate a FilterBytes for this predicate, we have to translate the
     * compound FieldPath into a path that is relative to the "nearest"
     * family parent of field.
     */
    FieldPath fieldPath = field;
    // The default family, under the empty path, is the fallback, so it must be present in the map.
    Integer familyId = pathIdMap.get(FieldPath.EMPTY);
    if (familyId == null) {
      throw new IllegalStateException("Unable to find family id for the default column family.");
    }
    FieldPath lastParent = null;
    for (Map.Entry<FieldPath, Integer> kv : pathIdMap.entrySet()) {
      FieldPath familyPath = kv.getKey();
      if (familyPath.equals(FieldPath.EMPTY)) {
        continue;
      }

      // A non-null progeny means field lies under familyPath. Example: map {"" -> 1, "a" -> 2,
      // "a.b" -> 3} with field a.b.c ends with family 3 and path relative "c", whatever order the
      // entries come in.
      FieldSegment progeny = field.segmentAfterAncestor(familyPath);
      if (progeny != null) {
        /*
         * Go with the nearest parent in the pathIdMap: if lastParent is at or
         * above the current parent, the current parent is "nearer".
         */
        if (lastParent == null || lastParent.isAtOrAbove(familyPath)) {
          lastParent = familyPath;

          // path relative to the family, placed under the dummy field
          fieldPath = progeny.equals(FieldPath.EMPTY.getRootSegment()) ? Constants.DUMMY_FIELDPATH_V : Constants.DUMMY_FIELDPATH_V.cloneWithNewChild(progeny);
          familyId = kv.getValue();
        }
      }
    }

    ConditionFilterProto conditionFilter =
        ConditionFilterProto.newBuilder().setFieldPath(fieldPath.asPathString(false))
        .setFamilyId(familyId).setFilterComparator(getComparator(false)).build();

    FilterMsg filterMsg = FilterMsg.newBuilder().setId("8cbdcd12").setSerializedState(conditionFilter.toByteString()).build();

    // Only the chosen family and the relative path are reported as needed.
    return new ConditionDescriptor(filterMsg, ImmutableMap.of(familyId, ImmutableSet.of(fieldPath)));
  }

  private FilterComparatorProto getComparator(boolean onId) {

    // Without an index, or for non-value comparisons, or for a non-indexed field, the operator is
    // used as is.
    if (indexTable == null || nonindexed || cmpMode != ComparatorModeProto.CMP_VALUE) {
      final FilterComparatorProto.Builder filterComparator =
          FilterComparatorProto.newBuilder().setComparatorMode(cmpMode).setCompareOp(this.op);
      filterComparator.setComparator(toComparator(onId));
      return filterComparator.build();
    }
    boolean asc = false;
    CompareOpProto op = this.op;
    try {
      // _id is treated as ascending without asking the index.
      asc = "_id".equals(fieldStr) ||
                Order.Asc == indexTable.getIndexComponentOrder(fieldStr);
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to find component order", e);
    }
    // On a descending component the encoded key order is reversed, so for example "x > 5" must
    // become LESS against the encoded 5. Each test reads this.op, so only one flip applies.
    if (!asc) { // flip the comparator if index is desc.
      if (this.op.equals(CompareOpProto.GREATER)) op=CompareOpProto.LESS;
      if (this.op.equals(CompareOpProto.LESS)) op=CompareOpProto.GREATER;
      if (this.op.equals(CompareOpProto.GREATER_OR_EQUAL)) op=CompareOpProto.LESS_OR_EQUAL;
      if (this.op.equals(CompareOpProto.LESS_OR_EQUAL)) op=CompareOpProto.GREATER_OR_EQUAL;
    }
    final FilterComparatorProto.Builder filterComparator =
        FilterComparatorProto.newBuilder().setComparatorMode(cmpMode).setCompareOp(op);
    filterComparator.setComparator(toComparator(onId));
    return filterComparator.build();
  }

  private ComparatorProto toComparator(boolean onId) {
    final ComparatorProto.Builder builder = ComparatorProto.newBuilder();
    switch (cmpMode) {
      case CMP_VALUE:
        return buildValueComparator(builder, onId);
      case CMP_PATTERN:
        return buildPatternComparator(builder, onId);
      case CMP_TYPE:
        return buildTypeComparator(builder, onId);
      case CMP_SIZE:
        return buildSizeComparator(builder, onId);
      default:
        throw new UnsupportedOperationException(cmpMode + " is currently not supported.");
    }
  }

  private ComparatorProto buildSizeComparator(ComparatorProto.Builder builder, boolean onId) {
    ByteString state = SizeComparatorProto.newBuilder().setSize(value.getInt()).setOnIdField(onId).build().toByteString();
    return builder.setName("2e7025c4").setSerializedComparator(state).build();
  }

  private ComparatorProto buildPatternComparator(ComparatorProto.Builder builder, boolean onId) {
    ByteString pattern = ByteString.copyFrom(Bytes.toBytes(value.getString()));
    ByteString state = RegexStringComparatorProto.newBuilder().setPattern(pattern).setIsUTF8(true).setOnIdField(onId).build().toByteString();
    return builder.setName("e2d7ba40").setSerializedComparator(state).build();
  }

  private ComparatorProto buildTypeComparator(ComparatorProto.Builder builder, boolean onId) {
    ByteString state = TypeComparatorProto.newBuilder().setType(value.getInt()).setOnIdField(onId).build().toByteString();
    return builder.setName("1e95fd6b").setSerializedComparator(state).build();
  }

  private ComparatorProto buildValueComparator(ComparatorProto.Builder builder, boolean onId) {
    String name = null;
    ByteString state = null;

    if (value == null) {
      name = "8543f5eb";
      state = NullComparatorProto.newBuilder().build().toByteString();
    } else {
      ByteString comparable = null;
      // Id comparisons encode the literal with IdCodec, the same codec used for row keys.
      if (onId) {
        name = "05f39865";
        comparable = ByteString.copyFrom(IdCodec.encode(this.value));
      } else if (this.value != null) {
        // For an indexed key component the literal is encoded the way the index row key stores it,
        // inverted when the component is descending.
        if (isIndex && !nonindexed) {
          name = "05f39865";
          boolean isAsc = false;
          try {
            isAsc = Order.Asc == indexTable.getIndexComponentOrder(fieldStr);
          } catch (IOException e) {
            throw new IllegalArgumentException("Failed to get index component order", e);
          }
          ByteBuffer bb = IndexRowKeyEncoder.encodeComponent(this.value, !isAsc /* descending */);
          // Only the bytes written so far, up to position, form the comparable; the rest of the
          // backing array is ignored.
          comparable = ByteString.copyFrom(bb.array(), 0, bb.position());
        } else {
          // Otherwise the literal is stored as field X of a one-field document and row/column
          // encoded; the decoding constructor reverses this.
          name = "45a94888";
          ConditionLeafFieldsProto defaultInstance =
              ConditionLeafFieldsProto.getDefaultInstance();
          final Document rec = new DBDocumentImpl();
          rec.set(defaultInstance.getXField(), this.value);
          SerializedFamilyInfo[] famInfo = RowcolCodec.encode(rec, Constants.DEFAULT_FAMILY_MAP);
          assert (famInfo.length == 1);
          assert (famInfo[0].getAction() == SerializationAction.SET);
          comparable = ByteString.copyFrom(famInfo[0].getByteBuffer());
        }
      }
      state = BinaryComparatorProto.newBuilder().setComparable(comparable).setOnIdField(onId).build().toByteString();
    }

    return builder.setName(name).setSerializedComparator(state).build();
  }

  private int getPartitionKeyIdx() {
    // Matches the field's string form against each partition key name, with functional keys named
    // "$i" by position. Example: keys [a, f(b)] give names "a" and "$1"; field a returns 0, and no
    // match returns -1.
    int nPartitionKeys = ((ConditionImpl)topLevelCondition).getPartitionKeys().size();
    // index of the partition key this leaf's field is on, or -1
    String conditionFieldName = field.toString();

    for (int i = 0; i < nPartitionKeys; i++) {
      IndexFieldDesc idesc = ((ConditionImpl)topLevelCondition).getPartitionKeys().get(i);
      String partitionKeyComponentName = ((IndexFieldDescImpl)idesc).getFieldPathStr();
      if (idesc.isFunctional()) {
        partitionKeyComponentName = "$" + i;
      }

      if (partitionKeyComponentName.equals(conditionFieldName)) {
        return i;
      }
    }
    return -1;
  }

  private boolean isOnPartitionKeyPrefix() {
    // Looks only at the first partition key, so at least one partition key must exist in the
    // top-level condition.
    IndexFieldDesc idesc = ((ConditionImpl)topLevelCondition).getPartitionKeys().get(0);
    String firstPartitionKeyComponentName = ((IndexFieldDescImpl)idesc).getFieldPathStr();
    String conditionFieldName = field.toString();
    if (idesc.isFunctional()) {
      firstPartitionKeyComponentName = "$0";
    }
    return firstPartitionKeyComponentName.equals(conditionFieldName);
  }

  @Override
  List<List<RowkeyRange>> getRowkeyRanges() {
    ConditionImpl topCond = (ConditionImpl)topLevelCondition;
    // When the condition has a row key comparison elsewhere, a non-row-key leaf cannot narrow the
    // scan and returns the full table.
    if (topCond.hasRowKeyCondition() && !isOnRowKey()) {
      return FULL_TABLE_RANGE_LIST;
    } else {
      return calculateRowKeyRange();
    }
  }

  private List<List<RowkeyRange>> calculateRowKeyRange() {
    List<List<RowkeyRange>> llrr = getLLRR();
    int idx = getPartitionKeyIdx();
    // Any of these leaves the ranges from getLLRR unchanged: NOT_EQUAL, a null literal, type or
    // size modes, or a field on neither the row key nor a partition key.
    if (op == CompareOpProto.NOT_EQUAL // can't perform any shortcuts
        || this.value == null
        // only cmp-value and cmp-pattern allows shortcuts; others (cmp-type, cmp-size) do not.
        || !(cmpMode == CMP_VALUE || cmpMode == CMP_PATTERN)
        // field has to be on the row key or on a partition key
        || !(isOnRowKey() || idx >= 0)
        ) {
      return llrr;
    }

    ConditionImpl topCond = (ConditionImpl)topLevelCondition;
    // Primary table scan: a single range list that starts as the full table and is narrowed below.
    if (isOnRowKey() || !topCond.isSecondaryIndexQueryCondition()) {
      llrr = new ArrayList<List<RowkeyRange>>(1);
      llrr.add(FULL_TABLE_RANGE);
      byte[] startRow = MapRConstants.EMPTY_BYTE_ARRAY;
      byte[] stopRow = MapRConstants.EMPTY_BYTE_ARRAY;
      byte[] fieldValue = null;
      // The row key literal is already raw bytes; other fields are encoded with IdCodec, which
      // checkArgs has verified for the first partition key.
      if (field.equals(Constants.ROWKEY_FIELD_PATH)) {
        assert(this.value.getType() == Type.BINARY);
        fieldValue = Bytes.getBytes(this.value.getBinary());
      } else {
        fieldValue = IdCodec.encodeAsBytes(this.value);
      }
      switch (op) {
        case GREATER_OR_EQUAL:
          startRow = fieldValue;
          break;
        case GREATER:
          // Appending a zero byte gives the smallest key after the value. Example: value bytes
          // [61] give start [61 00], which excludes the row equal to [61].
          startRow = Bytes.appendZeroByte(fieldValue);
          break;
        case LESS_OR_EQUAL:
          // Inclusive upper bound: stop [61 00] keeps [61], since the stop row itself is excluded.
          stopRow = Bytes.appendZeroByte(fieldValue);
          break;
        case LESS:
          // The stop row is exclusive, so the value itself is left out.
          stopRow = fieldValue;
          break;
        case EQUAL:
          // EQ (field, pattern(value)) or EQ (field, value)
          if (cmpMode == CMP_PATTERN) {
            // Only the literal prefix of the regex can bound the scan; an empty prefix leaves the
            // full range.
            String prefix = Regexes.getRegexPrefix(this.value.getString());

            if (prefix.length() > 0) {
              startRow = Bytes.getBytes(IdCodec.encode(prefix));
              stopRow = Bytes.createStopKeyForPrefix(startRow);
              // When the computed stop key comes back longer than the start key, the range is left
              // open at the top.
              if (stopRow.length > startRow.length) {
                stopRow = MapRConstants.EMPTY_BYTE_ARRAY;
              }
            }
            break;
          } else {
            // EQ (field, value)
            startRow = fieldValue;
            // Example: value bytes [61] give the range [61, 61 00), which holds only the row [61].
            stopRow = Bytes.appendZeroByte(fieldValue);
          }
        // The EQUAL value case falls through to here, which only breaks.
        default:
          break;
      }

      // Compared by reference: the range is replaced only if some branch assigned a bound,
      // otherwise the full table range stays.
      if (startRow != MapRConstants.EMPTY_BYTE_ARRAY || stopRow != MapRConstants.EMPTY_BYTE_ARRAY) {
        llrr.set(0, ImmutableList.of(new RowkeyRange(startRow, stopRow)));
      }
    } else {
      final List<IndexFieldDesc> pk = topCond.getPartitionKeys();
      // Per-key sort order, along with null ordering and hashing settings, so the encoder lays out
      // keys the same way the index does.
      final boolean[] descending = new boolean[pk.size()];
      for (int i = 0; i < pk.size(); i++) {
        descending[i] = pk.get(i).getSortOrder() == Order.Desc;
      }
      final boolean nf = topCond.getMissingAndNullFirst();
      final boolean hasHashingScheme = topCond.isHashedIndexQueryCondition();
      final int numPartitions = hasHashingScheme ? topCond.getHashedIndexNumPartitions() : 0;


      final IndexRowKeyEncoder encoder
          = new IndexRowKeyEncoder(descending, nf, hasHashingScheme, numPartitions);
      // Secondary index: only the entry at this partition key's position is replaced, so the list
      // from getLLRR must have more than idx entries.
      if (op == CompareOpProto.EQUAL && cmpMode == ComparatorModeProto.CMP_PATTERN) {
        byte[] regexPrefix = Regexes.getRegexPrefix(this.value.getString()).getBytes();
        llrr.set(idx, regexPrefix.length == 0 ?
            FULL_TABLE_RANGE :
            encoder.getRowKeyRangeForPrefixMatch(regexPrefix, idx));
      } else {
        llrr.set(idx, encoder.getRowKeyRange(op, this.value, idx));
      }
    }

    return llrr;
  }

  //----------------------------------------------------------------------------
  // Visitor support
  //----------------------------------------------------------------------------

  private static final BiMap<CompareOpProto, Op> opProtoMapInverse = opProtoMap.inverse();

  private static final BaseEncoding base64UrlEncoder = BaseEncoding.base64Url();
  /**
   * Encodes the leaf's own default-family filter message as URL-safe base64; passing no index
   * table means no index state is stored on the leaf.
   */
  private String serializeBase64() {
    ConditionDescriptor condDesc = getDescriptor(Constants.DEFAULT_FAMILY_MAP, null);
    ByteBuffer condBuffer = condDesc.getSerialized();
    byte[] condBytes = new byte[condBuffer.limit() - condBuffer.position()];
    condBuffer.get(condBytes);
    return base64UrlEncoder.encode(condBytes);
  }

  @Override
  void visit(ConditionVisitor visitor) {
    // leaf has exactly one field
    visitor.field(field);

    // Calls come in postfix order: field, then any unary test, then the literal, then a binary
    // operator with arity 2.
    switch (cmpMode) {
      case CMP_PATTERN:
        // leaf has exactly one literal
        visitor.stringLiteral(this.value.getString());

        // leaf has exactly one pattern operator
        visitor.operator(op == CompareOpProto.EQUAL ? "matches" : "notMatches", 2);
        break;

      case CMP_VALUE:
        // A null value is visited as a NULL literal.
        Type valueType = value == null ? Type.NULL : value.getType();
        switch (valueType) {
          case ARRAY:
          case MAP:
            // Serialize ojai-condition using base64
            visitor.stringLiteral(this.serializeBase64());
            visitor.operator("ojai_condition", 2);
            return;
          default:
            visitValue(visitor);
            // leaf has exactly one comparison operator
            visitor.operator(opProtoMapInverse.get(op), 2);
            return;
        }

      case CMP_TYPE:
        // leaf has exactly one type test
        visitor.operator("typeOf", 1);
        // The typeOf marker has arity 1 and applies to the field just visited; the value is the
        // type code compared against it.
        visitValue(visitor);
        visitor.operator(opProtoMapInverse.get(op), 2);
        break;

      case CMP_SIZE:
        // leaf has exactly one size test
        visitor.operator("sizeOf", 1);
        visitValue(visitor);
        visitor.operator(opProtoMapInverse.get(op), 2);
        break;

      default:
        throw new IllegalStateException("unrecognized comparator mode for ConditionLeaf");
    }
  }

  private void visitValue(ConditionVisitor visitor) {
    Type valueType = value == null ? Type.NULL : value.getType();

    switch (valueType) {
      case ARRAY:
        // Array literals are not handled here; visit sends CMP_VALUE arrays to serializeBase64
        // instead.
        throw new RuntimeException("unimplemented");
      case MAP:
        visitor.mapLiteral(value.getMap());
        break;
      case BINARY:
        visitor.binaryLiteral(value.getBinary());
        break;
      case BOOLEAN:
        visitor.booleanLiteral(value.getBoolean());
        break;
      case BYTE:
        visitor.byteLiteral(value.getByte());
        break;
      case DATE:
        visitor.dateLiteral(value.getDate());
        break;
      case DECIMAL:
        visitor.decimalLiteral(value.getDecimal());
        break;
      case DOUBLE:
        visitor.doubleLiteral(value.getDouble());
        break;
      case FLOAT:
        visitor.floatLiteral(value.getFloat());
        break;
      case INT:
        visitor.intLiteral(value.getInt());
        break;
      case INTERVAL:
        visitor.intervalLiteral(value.getInterval());
        break;
      case LONG:
        visitor.longLiteral(value.getLong());
        break;
      case NULL:
        visitor.nullLiteral();
        break;
      case SHORT:
        visitor.shortLiteral(value.getShort());
        break;
      case STRING:
        visitor.stringLiteral(value.getString());
        break;
      case TIME:
        visitor.timeLiteral(value.getTime());
        break;
      case TIMESTAMP:
        visitor.timestampLiteral(value.getTimestamp());
        break;
      default:
        throw new RuntimeException("Unrecognized value type " + value.getType());
    }
  }

  @Override
  boolean hasRowKeyCondition() {
    return isOnRowKey();
  }
}
