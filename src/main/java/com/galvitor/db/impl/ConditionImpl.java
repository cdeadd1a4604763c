/*
 * Builds a tree of filter conditions for document queries through a fluent API, then freezes it
 * and works out the row-key ranges a scan needs. Leaves and nested and/or blocks are attached
 * through a stack of open groups: and()/or() push a block, close() pops it, and each new node goes
 * into the block on top, or becomes the root when there is no root yet. build() must be called
 * once, after every group is closed; it computes the ranges, can prune the tree, and is required
 * before getDescriptor, getRowkeyRanges, hashCode and equals work. Partition-key settings describe
 * the primary table or a secondary, possibly hashed, index and change how build computes ranges. A
 * built condition can also be restored from a serialized filter message.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyEncoder;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.galvitor.fs.proto.Dbfilters;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.ojai.DocumentConstants;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;
import org.ojai.types.ODate;
import org.ojai.types.OInterval;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class builds a Condition for the queries over documents.
 */
@API.Internal
public class ConditionImpl implements QueryCondition {

  private static final Logger logger = LoggerFactory.getLogger(ConditionImpl.class);
  /**
   * Placeholder text returned by asPrefix and asInfix when there is nothing to print.
   */
  private static final String EMPTY = "<EMPTY>";
  private static final String EMPTY_DOC = "{}";

  /**
   * Top of the condition tree; null means no condition, which build treats as a full-table scan.
   */
  private ConditionNode root;
  /**
   * Set once by build; after that every mutator fails in checkStateForModification and a second
   * build call throws.
   */
  private boolean built = false;
  /**
   * Open groups, innermost on top; created lazily by the first addGroup and null until then, which
   * is how checkStateForModification tells a lone leaf root from a group root.
   */
  private Stack<ConditionBlock> groupsStack;
  /**
   * Filled by build with ranges derived from the tree, or with the full-table or empty-table
   * sentinel list.
   */
  private List<ConditionNode.RowkeyRange> rowkeyRanges;
  private List<IndexFieldDesc> partitionKeys;
  private boolean secondaryIndex;
  private boolean isHashedIndex;
  /**
   * Read by build only when the hashed flag is set, to spread ranges over this many hash
   * partitions.
   */
  private int numHashPartitions;
  private boolean missingAndNullFirst;
  /**
   * Taken from the root at build time, so it stays false for an empty or unbuilt condition.
   */
  private boolean hasRowKeyCondition = false;

  public ConditionImpl() {
    setPartitionKeys();
  }

  /**
   * Restores a condition from a serialized filter: the message id picks which node type rebuilds
   * the root from the state bytes, any other id throws IllegalArgumentException, and the result is
   * built at once without pruning.
   */
  ConditionImpl(String filterHashCode, ByteString serializedState) {
    setPartitionKeys();

    switch (filterHashCode) {
    case "d71875e1":
      root = new AlwaysFalseCondition(this);
      break;
    case "7846fa80":
      root = new AlwaysTrueCondition(this);
      break;
    case "469dbd04":
    case "rk_filter":
    case "8cbdcd12":
    case "17544506":
      root = new ConditionLeaf(filterHashCode, serializedState, this);
      break;
    case "a42ebf64":
      root = new ConditionBlock(serializedState, this);
      break;
    default:
      throw new IllegalArgumentException(
          "Unknown filter in the serialized message: " + filterHashCode);
    }
    build();
  }

  /**
   * Instance field, so its initializer runs before any constructor body and is already set when
   * setPartitionKeys() reads it.
   */
  final List<IndexFieldDesc> DEFAULT_PARTITION_KEYS =
      ImmutableList.<IndexFieldDesc>of(new IndexFieldDescImpl("_id",
                                                              1,
                                                              IndexFieldDesc.Order.Asc,
                                                              false,
                                                              false,
                                                              null));

  /**
   * An empty notIn list excludes nothing and so matches every document; the empty in list below
   * matches none.
   */
  final public static QueryCondition QUERY_COND_TRUE =
      MapRDBImpl.newCondition()
          .notIn(DocumentConstants.ID_FIELD, ImmutableList.of())
          .build();

  final public static QueryCondition QUERY_COND_FALSE =
      MapRDBImpl.newCondition()
          .in(DocumentConstants.ID_FIELD, ImmutableList.of())
          .build();

  private void setPartitionKeys() {
    // Defaults used when no partition keys are set explicitly: partitioned on _id,
    // not a secondary index.
    this.partitionKeys = DEFAULT_PARTITION_KEYS;
    this.secondaryIndex = false;
    this.isHashedIndex = false;
    this.numHashPartitions = 0;
    this.missingAndNullFirst = false;
  }

  /**
   * Shortcut for a secondary index that is not hashed, has zero hash partitions and does not put
   * missing and null values first.
   */
  public ConditionImpl setPartitionKeys(List<IndexFieldDesc> partitionKs) {
    return setPartitionKeys(partitionKs, false, 0, false);
  }

  /**
   * A non-null list marks this as a secondary-index condition and stores every setting; with null,
   * the hash and ordering settings are reset while the key list and the secondary-index flag keep
   * their current values.
   */
  public ConditionImpl setPartitionKeys(List<IndexFieldDesc> partitionKs, boolean isHashed, int numHashPartitions, boolean missingAndNullFirst) {
    if (partitionKs != null) {
      this.partitionKeys = partitionKs;
      this.secondaryIndex = true;
      this.isHashedIndex = isHashed;
      this.numHashPartitions = numHashPartitions;
      this.missingAndNullFirst = missingAndNullFirst;
    } else {
      this.isHashedIndex = false;
      this.numHashPartitions = 0;
      this.missingAndNullFirst = false;
    }
    return this;
  }

  public List<IndexFieldDesc> getPartitionKeys() {
    return this.partitionKeys;
  }

  public boolean isSecondaryIndexQueryCondition() {
    return secondaryIndex;
  }

  public boolean isHashedIndexQueryCondition() {
    // The hashed flag counts only together with the secondary-index flag, so a hashed setting on
    // the primary table reads as false.
    return secondaryIndex && isHashedIndex;
  }

  public int getHashedIndexNumPartitions() {
    return numHashPartitions;
  }

  public boolean getMissingAndNullFirst() {
    return missingAndNullFirst;
  }

  @Override
  public boolean isEmpty() {
    // True when there is no root and also when the root reports itself empty; build sets the root
    // to null for an always-true or fully pruned tree.
    return root == null || root.isEmpty();
  }

  boolean hasRowKeyCondition() {
    return hasRowKeyCondition;
  }

  @Override
  public boolean isBuilt() {
    return built;
  }

  /**
   * The closing bracket is added only once built, so an unbuilt dump inside an error message shows
   * the tree still open.
   */
  public String asPrefix() {
    if (root == null) {
      return EMPTY;
    }

    StringBuilder sb = new StringBuilder();
    sb.append("[\n");
    root.treeBuilder(sb);
    if (built) {
      sb.append("\n]");
    }
    return sb.toString();
  }

  public String jsonString() {
    // An absent or empty tree renders as an empty JSON document rather than an empty string.
    if (root == null || root.isEmpty()) {
      return EMPTY_DOC;
    }

    StringBuilder sb = new StringBuilder();
    root.jsonBuilder(sb);
    return sb.toString();
  }

  /**
   * Gathers every field path the tree reads, then drops the row-key pseudo path and _id even if a
   * leaf added them; an empty condition yields an empty set.
   */
  public Set<FieldPath> getProjections() {
    Set<FieldPath> proj = new HashSet<>();
    if (!this.isEmpty()) {
      root.addProjections(proj);
    }
    // Remove the fake row key field path.
    proj.remove(Constants.ROWKEY_FIELD_PATH);
    // Remove the _id field path.
    proj.remove(DocumentConstants.ID_FIELD);

    return proj;
  }

  public String asInfix() {
    return this.isEmpty() ? EMPTY : root.expressionBuilder(new StringBuilder()).toString();
  }

  @Override
  public String toString() {
    return asInfix();
  }

  /**
   * hashCode and equals both compare descriptors encoded with the default family map, so they need
   * a built condition; getDescriptor throws IllegalStateException otherwise.
   */
  @Override
  public int hashCode() {
    return getDescriptor(Constants.DEFAULT_FAMILY_MAP, null).hashCode();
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
    ConditionImpl other = (ConditionImpl) obj;
    return getDescriptor(Constants.DEFAULT_FAMILY_MAP, null).equals(other
        .getDescriptor(Constants.DEFAULT_FAMILY_MAP, null));
  }

  @Override
  public ConditionImpl and() {
    // Opens an and block that becomes the root or a child of the innermost open group; later calls
    // add to it until close() pops it.
    return addGroup(new ConditionBlock(ConditionBlock.BlockType.and, this));
  }

  @Override
  public ConditionImpl or() {
    return addGroup(new ConditionBlock(ConditionBlock.BlockType.or, this));
  }

  @Override
  public ConditionImpl elementAnd(String arrayPath) {
    return elementAnd(FieldPath.parseFrom(arrayPath));
  }

  @Override
  public ConditionImpl elementAnd(FieldPath arrayPath) {
    // The null check runs first, so a null path gives NullPointerException instead of the
    // unsupported-operation error.
    Preconditions.checkNotNull(arrayPath);
    // No filter matches several conditions against one and the same array element.
    throw new UnsupportedOperationException("Element-wise condition blocks are not supported");
  }

  @Override
  public ConditionImpl close() {
    // Throws when no group was ever opened and when every opened group is already closed.
    if (this.groupsStack == null || this.groupsStack.isEmpty()) {
      throw new IllegalStateException("Not in a condition block.");
    }

    // Pops only the innermost group; enclosing groups stay open and keep receiving nodes.
    ConditionBlock g = this.groupsStack.pop();
    g.close();
    return this;
  }

  @Override
  public ConditionImpl build() {
    return build(false);
  }

  /**
   * Works on a fresh unbuilt copy because build refuses an already built condition; this condition
   * keeps its own tree and ranges.
   */
  public ConditionImpl cloneOptimized() {
    return this.cloneUnbuilt().build(true);
  }

  public ConditionImpl cloneUnbuilt() {
    // The fresh instance starts with default partition settings, no open groups and built set to
    // false.
    ConditionImpl cloned = new ConditionImpl();
    // Partition settings are copied only for a secondary index; for the primary table the defaults
    // set by the constructor already apply.
    if (this.isSecondaryIndexQueryCondition()) {
      cloned.setPartitionKeys(this.getPartitionKeys(), this.isHashedIndexQueryCondition(), this.getHashedIndexNumPartitions(), this.getMissingAndNullFirst());
    }
    if (this.root != null) {
      // Each node is cloned with the new owner passed in, so the copied tree is tied to the clone
      // rather than to this condition.
      cloned.root = this.root.clone(cloned);
    }
    return cloned;
  }

  @Override
  public ConditionImpl condition(QueryCondition conditionToAdd) {
    // Checks run in order null, self, unbuilt, empty, and each throws IllegalArgumentException
    // before anything here is touched.
    if (conditionToAdd == null) {
      throw new IllegalArgumentException("A null condition can not be added.");
    }

    if (conditionToAdd == this) {
      throw new IllegalArgumentException("A condition can not be added to itself");
    }

    if (!conditionToAdd.isBuilt()) {
      throw new IllegalArgumentException("The specified condition is not built\n"
          + conditionToAdd.toString());
    }

    if (conditionToAdd.isEmpty()) {
      throw new IllegalArgumentException("Can not add an empty condition");
    }

    checkStateForModification();
    // The cast throws ClassCastException for any other QueryCondition implementation.
    ConditionImpl other = (ConditionImpl) conditionToAdd;
    // Attached like any other node: it becomes the root when there is none, otherwise a child of
    // the innermost open group.
    if (this.root == null) {
      this.root = other.getRoot().clone(this);
    } else {
      this.groupsStack.peek().add(other.getRoot().clone(this));
    }
    return this;
  }

  @Override
  public ConditionImpl exists(final String path) {
    return exists(FieldPath.parseFrom(path));
  }

  @Override
  public ConditionImpl exists(final FieldPath path) {
    // exists is encoded as NOT_EQUAL against a null value; notExists below is EQUAL against null.
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.NOT_EQUAL, null, this));
  }

  @Override
  public ConditionImpl notExists(final String path) {
    return notExists(FieldPath.parseFrom(path));
  }

  @Override
  public ConditionImpl in(final String path, final List<? extends Object> listOfValue) {
    return in(FieldPath.parseFrom(path), listOfValue);
  }

  @Override
  public ConditionImpl in(final FieldPath path, final List<? extends Object> listOfValue) {
    // An empty list can match nothing, so a single always-false node takes the place of the block.
    if (listOfValue.isEmpty()) {
      return addAlwaysCondition(new AlwaysFalseCondition(this));
    }

    // (A || B || C ||....)
    final ConditionBlock inBlock = new ConditionBlock(ConditionBlock.BlockType.or, this);
    for (Object value : listOfValue) {
      inBlock.add(new ConditionLeaf(
                    path,
                    Dbfilters.CompareOpProto.EQUAL,
                    KeyValueBuilder.initFromObject(value),
                    this));
    }
    // The block is closed, pushed by addGroup and popped at once by this.close(), so the
    // open-group stack ends as it was and the block sits as a finished root or child.
    return addGroup(inBlock.close()).close();
  }

  @Override
  public ConditionImpl notIn(final String path, final List<? extends Object> listOfValue) {
     return notIn(FieldPath.parseFrom(path), listOfValue);
  }

  @Override
  public ConditionImpl notIn(final FieldPath path, final List<? extends Object> listOfValue) {
    // With nothing to exclude every document matches, so a single always-true node is added.
    if (listOfValue.isEmpty()) {
      return addAlwaysCondition(new AlwaysTrueCondition(this));
    }

    // (A && B && C ...)
    ConditionBlock notInBlock = new ConditionBlock(ConditionBlock.BlockType.and, this);
    for (Object value : listOfValue) {
      notInBlock.add(new ConditionLeaf(
                          path,
                          Dbfilters.CompareOpProto.NOT_EQUAL,
                          KeyValueBuilder.initFromObject(value),
                          this));
    }
    return addGroup(notInBlock.close()).close();
  }

  @Override
  public ConditionImpl notExists(final FieldPath path) {
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.EQUAL, null, this));
  }

  @Override
  public ConditionImpl typeOf(final String path, final Value.Type type) {
    return typeOf(FieldPath.parseFrom(path), type);
  }

  @Override
  public ConditionImpl typeOf(final FieldPath path, final Value.Type type) {
    // Compares the field's type code, widened to an int, in type-comparison mode rather than the
    // field's value.
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.EQUAL,
                                     KeyValueBuilder.initFrom((int) type.getCode()),
                                     Dbfilters.ComparatorModeProto.CMP_TYPE, this));
  }
  @Override
  public ConditionImpl notTypeOf(final String path, final Value.Type type) {
    return notTypeOf(FieldPath.parseFrom(path), type);
  }

  @Override
  public ConditionImpl notTypeOf(final FieldPath path, final Value.Type type) {
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.NOT_EQUAL,
                                     KeyValueBuilder.initFrom((int) type.getCode()),
                                     Dbfilters.ComparatorModeProto.CMP_TYPE, this));
  }

  @Override
  public ConditionImpl matches(final String path, final String regex) {
    return matches(FieldPath.parseFrom(path), regex);
  }

  @Override
  public ConditionImpl matches(FieldPath path, String regex) {
    // The regex is stored as a string value and compared in pattern mode; notMatches uses the same
    // mode with NOT_EQUAL.
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.EQUAL,
        KeyValueBuilder.initFrom(regex),
        Dbfilters.ComparatorModeProto.CMP_PATTERN, this));
  }

  @Override
  public ConditionImpl notMatches(final String path, final String regex) {
    return notMatches(FieldPath.parseFrom(path), regex);
  }

  @Override
  public ConditionImpl notMatches(FieldPath path, String regex) {
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.NOT_EQUAL,
        KeyValueBuilder.initFrom(regex),
        Dbfilters.ComparatorModeProto.CMP_PATTERN, this));
  }

  @Override
  public QueryCondition like(final String path, final String likeExpression) {
    // Each like variant turns the LIKE expression into a regex, passing the escape character when
    // given, and adds it through matches.
    return matches(path, new LikeToRegexConvertor(likeExpression).parse().getRegexString());
  }

  public QueryCondition like(final FieldPath path, final String likeExpression) {
    return matches(path, new LikeToRegexConvertor(likeExpression).parse().getRegexString());
  }

  public QueryCondition like(final String path, final String likeExpression, final Character escapeChar) {
    return matches(path, new LikeToRegexConvertor(likeExpression, escapeChar).parse().getRegexString());
  }

  public QueryCondition like(final FieldPath path, final String likeExpression,  Character escapeChar) {
    return matches(path, new LikeToRegexConvertor(likeExpression, escapeChar).parse().getRegexString());
  }

  @Override
  public QueryCondition notLike(final String path, final String likeExpression) {
    // Each notLike variant converts the expression the same way as like and adds it through
    // notMatches.
    return notMatches(path, new LikeToRegexConvertor(likeExpression).parse().getRegexString());
  }

  public QueryCondition notLike(final FieldPath path, final String likeExpression) {
    return notMatches(path, new LikeToRegexConvertor(likeExpression).parse().getRegexString());
  }

  public QueryCondition notLike(final String path, final String likeExpression, final Character escapeChar) {
    return notMatches(path, new LikeToRegexConvertor(likeExpression, escapeChar).parse().getRegexString());
  }

  public QueryCondition notLike(final FieldPath path, final String likeExpression,  Character escapeChar) {
    return notMatches(path, new LikeToRegexConvertor(likeExpression, escapeChar).parse().getRegexString());
  }

  @Override
  public QueryCondition is(final String path, final Op op, final boolean value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(final FieldPath path, final Op op, final boolean value) {
    Preconditions.checkNotNull(path);
    // Each is overload wraps the value with KeyValueBuilder and adds one leaf with the caller's
    // op; the String-path forms parse the path and delegate.
    return addLeaf(new ConditionLeaf(path, op, KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(final String path, final Op op, final String value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, String value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return addLeaf(new ConditionLeaf(path, op, KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(final String path, final Op op, final byte value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, byte value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(final String path, final Op op, final short value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, short value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(final String path, final Op op, final int value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, int value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(final String path, final Op op, final long value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, long value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(final String path, final Op op, final float value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(final FieldPath path, final Op op, final float value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(final String path, final Op op, final double value) {
    Preconditions.checkNotNull(path);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, double value) {
    Preconditions.checkNotNull(path);
    return addLeaf(new ConditionLeaf(path, op, KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, BigDecimal value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, BigDecimal value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    // The null checks run before the rejection, so null arguments still give NullPointerException
    // rather than UnsupportedOperationException.
    throw new UnsupportedOperationException("BigDecimal type not supported");
  }

  @Override
  public ConditionImpl is(final String path, final Op op, final ODate value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(final FieldPath path, final Op op, final ODate value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return addLeaf(new ConditionLeaf(path, op, KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(final String path, final Op op, final OTime value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(final FieldPath path, final Op op, final OTime value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return addLeaf(new ConditionLeaf(path, op, KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(final String path, final Op op, final OTimestamp value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, OTimestamp value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return addLeaf(new ConditionLeaf(path, op, KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl is(String path, Op op, OInterval value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, OInterval value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    // As with BigDecimal, null arguments are reported before the type is rejected.
    throw new UnsupportedOperationException("Interval type not supported");
  }

  @Override
  public ConditionImpl is(String path, Op op, ByteBuffer value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return is(FieldPath.parseFrom(path), op, value);
  }

  @Override
  public ConditionImpl is(FieldPath path, Op op, ByteBuffer value) {
    Preconditions.checkNotNull(path);
    Preconditions.checkNotNull(value);
    return addLeaf(new ConditionLeaf(path, op, KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public QueryCondition sizeOf(String path, Op op, long size) {
    return sizeOf(FieldPath.parseFrom(path), op, size);
  }

  public QueryCondition sizeOf(FieldPath path, Op op, long size) {
    // The size is compared in size mode after a cast to int, which keeps only the low 32 bits:
    // 4294967297L becomes 1.
    return addLeaf(
        new ConditionLeaf(
            path, op, KeyValueBuilder.initFrom((int)size),
                  Dbfilters.ComparatorModeProto.CMP_SIZE, this));
  }

  @Override
  public ConditionImpl equals(String path, Map<String, ? extends Object> value) {
    return equals(FieldPath.parseFrom(path), value);
  }

  @Override
  public ConditionImpl equals(FieldPath path, Map<String, ? extends Object> value) {
    // The whole map is wrapped as one value and compared for equality against the field as a
    // single leaf.
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.EQUAL,
        KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl equals(String path, List<? extends Object> value) {
    return equals(FieldPath.parseFrom(path), value);
  }

  @Override
  public ConditionImpl equals(FieldPath path, List<? extends Object> value) {
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.EQUAL,
        KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl notEquals(String path, Map<String, ? extends Object> value) {
    return notEquals(FieldPath.parseFrom(path), value);
  }

  @Override
  public ConditionImpl notEquals(FieldPath path, Map<String, ? extends Object> value) {
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.NOT_EQUAL,
        KeyValueBuilder.initFrom(value), this));
  }

  @Override
  public ConditionImpl notEquals(String path, List<? extends Object> value) {
    return notEquals(FieldPath.parseFrom(path), value);
  }

  @Override
  public ConditionImpl notEquals(FieldPath path, List<? extends Object> value) {
    return addLeaf(new ConditionLeaf(path, Dbfilters.CompareOpProto.NOT_EQUAL,
        KeyValueBuilder.initFrom(value), this));
  }

  @API.Internal
  public ConditionDescriptor getDescriptor() {
    // Uses the default family map and no index table, the same form hashCode and equals rely on.
    return this.getDescriptor(Constants.DEFAULT_FAMILY_MAP, null);
  }

  @API.Internal
  public ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap, MapRDBIndexImpl indexTable) {
    // Throws unless built; an empty condition yields the shared zero-length descriptor.
    this.checkIfBuilt();
    return this.isEmpty() ? EMPTY_DESC : root.getDescriptor(pathIdMap, indexTable);
  }

  @API.Internal
  public List<ConditionNode.RowkeyRange> getRowkeyRanges() {
    this.checkIfBuilt();
    // Returns the list build stored, which may be one of the shared sentinel lists.
    return this.rowkeyRanges;
  }

  private static final ConditionDescriptor EMPTY_DESC = new ConditionDescriptor(ByteBuffer.wrap(new byte[0]));
  @API.Internal
  public static QueryCondition parseFrom(final ByteBuffer buf) {
    try {
      // An empty buffer stands for no filter and gives an empty, built condition.
      if (buf.remaining() > 0) {
        Dbfilters.FilterMsg msg = Dbfilters.FilterMsg.parseFrom(ByteString.copyFrom(buf));
        return new ConditionImpl(msg.getId(), msg.getSerializedState());
      } else {
        return new ConditionImpl().build();
      }
    } catch (InvalidProtocolBufferException e) {
      // Protobuf parse failures surface as IllegalArgumentException with the original exception
      // attached.
      throw new IllegalArgumentException("Unable to parse the provided data.", e);
    }
  }

  @API.Internal
   public void visit(ConditionVisitor visitor) {
    // With no root the visitor is never called.
    if (root != null) {
      root.visit(visitor);
    }
  }

  ConditionNode getRoot() {
    return root;
  }

  /**
   * Adds a leaf as the root when there is none, otherwise as a child of the innermost open group;
   * a leaf is never pushed, so it cannot hold children.
   */
  private ConditionImpl addLeaf(ConditionLeaf leaf) {
    checkStateForModification();

    if (root == null) {
      root = leaf;
    } else {
      groupsStack.peek().add(leaf);
    }
    return this;
  }

  /**
   * Same placement as addLeaf, for always-true and always-false nodes.
   */
  private ConditionImpl addAlwaysCondition(ConditionNode fc) {
    checkStateForModification();

    if (root == null) {
      root = fc;
    } else {
      groupsStack.peek().add(fc);
    }
    return this;
  }

  /**
   * Unlike a leaf, the new group is also pushed, so following calls nest inside it until close().
   */
  private ConditionImpl addGroup(ConditionBlock newGroup) {
    checkStateForModification();

    if (this.groupsStack == null) {
      groupsStack = new Stack<>();
    }
    if (root == null) {
      this.root = newGroup;
    } else {
      groupsStack.peek().add(newGroup);
    }
    groupsStack.push(newGroup);
    return this;
  }

  /**
   * Freezes the condition; with optimize set, the tree is also pruned after the ranges are
   * computed.
   */
  ConditionImpl build(boolean optimize) {
    if (built) {
      throw new IllegalStateException("The condition is already built.");
    }

    // Every and()/or() needs a matching close() first; the message includes the open tree for
    // context.
    if (groupsStack != null && !groupsStack.isEmpty()) {
      throw new IllegalStateException("At least one condition group is not closed."
          + asPrefix());
    }

    // An always-true root filters nothing, so it is dropped and handled as an empty condition.
    if (root instanceof AlwaysTrueCondition) {
      root = null;
    }

    if (root == null || root.isEmpty()) {
      // No condition means the scan covers the whole table.
      rowkeyRanges = ConditionNode.FULL_TABLE_RANGE;
    } else {
      hasRowKeyCondition = root.hasRowKeyCondition();
      // The root combines its own ranges with those of its children; for an and block this
      // narrows, for an or block it widens.
      rowkeyRanges = root.calculateConditionRowkeyRange(root.getRowkeyRanges());
      // Without a row-key condition on a hashed index, each derived range is spread over the hash
      // partitions; the identity test skips this for the full-table sentinel.
      if (!this.hasRowKeyCondition() && this.isHashedIndex && (rowkeyRanges != ConditionNode.FULL_TABLE_RANGE)) {
        rowkeyRanges = IndexRowKeyEncoder.getHashedRowKeyRanges(rowkeyRanges, this.numHashPartitions);
      }

      // No matching range is replaced by the empty-table sentinel so callers still get a list that
      // denotes no rows.
      if (rowkeyRanges.isEmpty()) {
        rowkeyRanges = ConditionNode.EMPTY_TABLE_RANGE;
      }

      if (optimize) {
        // Pruning runs after the ranges are set, so they reflect the full tree; when the whole
        // tree is pruned the root becomes null and the condition reads as empty while keeping its
        // narrowed ranges.
        if (root.checkAndPrune()) {
          root = null;
        }
      }
    }

    built = true;
    // Trace output prints each range's start and stop rows in readable binary form.
    if (logger.isTraceEnabled()) {
      logger.trace("Condition ranges for condition '{}':", this.toString());
      for (int i = 0; i < rowkeyRanges.size(); i++) {
        ConditionNode.RowkeyRange rr = rowkeyRanges.get(i);
        logger.trace("start = '{}', stop = '{}'",
            Bytes.toStringBinary(rr.getStartRow()), Bytes.toStringBinary(rr.getStopRow()));
      }
    }
    return this;
  }

  private void checkIfBuilt() {
    if (!built) {
      throw new IllegalStateException("The condition is not built yet.\n" + asPrefix());
    }
  }

  /**
   * Every mutator calls this first, so a built condition cannot change.
   */
  private void checkStateForModification() {
    if (built) {
      throw new IllegalStateException("The condition is already built.");
    }

    // A single leaf root has no open group to take a second node; e.g. is("a", EQUAL, 1) followed
    // by is("b", EQUAL, 2) without and() or or() first fails here.
    if (root != null && groupsStack == null) {
      throw new IllegalArgumentException(
          "A condition can only be added as root or a child of another logical connecter.");
    }
  }
}
