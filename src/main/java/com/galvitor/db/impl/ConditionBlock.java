/*
 * Holds an and/or group of child conditions in a tree and renders it in several forms: a text
 * expression, an indented tree, a JSON-like string, a protobuf filter list, and per-partition
 * lists of row-key ranges. A block is either built empty, filled with add() and then closed, or
 * decoded from a serialized FilterListProto, which closes it at once and decodes nested blocks
 * recursively. Most operations walk the children in order and combine their results by the block's
 * operator. Range merging reads the partition key count and query kind from the top-level
 * condition shared by the nodes, so that condition must be set before row-key ranges are asked
 * for.
 */
package com.galvitor.db.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.proto.Dbfilters.FilterListProto;
import com.galvitor.fs.proto.Dbfilters.FilterListProto.OperatorProto;
import com.galvitor.fs.proto.Dbfilters.FilterMsg;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ojai.FieldPath;
import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;

/** Represents a list of conditions for building Documentfilters
 *  as defined in dbfilters.proto
 */
@API.Internal
class ConditionBlock extends ConditionNode {

  /**
   * Operator joining the children; the enum's default toString is what the expression, tree and
   * JSON builders print, while getName is what the visitor receives.
   */
  enum BlockType {
    and("and"), or("or");

    private final String name;
    BlockType(String name) {
      this.name = name;
    }
    public String getName() {
      return this.name;
    }
  }

  private BlockType type;
  private List<ConditionNode> children;
  /**
   * Set by close() or by decoding; only treeBuilder reads it, to decide whether to print the
   * closing bracket.
   */
  private boolean closed = false;

  ConditionBlock(BlockType type, QueryCondition c) {
    super(c);
    this.type = type;
    this.children = Lists.newArrayList();
  }

  /**
   * MUST_PASS_ALL maps to and, and any other operator maps to or. Each FilterMsg id selects the
   * child type. An unknown id, or bytes that protobuf cannot parse, ends in
   * IllegalArgumentException.
   */
  ConditionBlock(ByteString serializedState, QueryCondition c) {
    super(c);
    try {
      FilterListProto proto = FilterListProto.parseFrom(serializedState);
      type = proto.getOperator() == OperatorProto.MUST_PASS_ALL
          ? BlockType.and : BlockType.or;
      List<ConditionNode> nodeList = new ArrayList<>(proto.getFiltersCount());
      for (FilterMsg filter : proto.getFiltersList()) {
        String nodeId = filter.getId();
        ByteString nodeState = filter.getSerializedState();
        switch (nodeId) {
          case "d71875e1":
            nodeList.add(new AlwaysFalseCondition(c));
            break;
          case "7846fa80":
            nodeList.add(new AlwaysTrueCondition(c));
            break;
          case "469dbd04":
          case "rk_filter":
          case "8cbdcd12":
          case "17544506":
            nodeList.add(new ConditionLeaf(nodeId, nodeState, c));
            break;
          // This is the same id getDescriptor writes for a block, so a serialized nested block
          // decodes back into a nested ConditionBlock.
          case "a42ebf64":
            nodeList.add(new ConditionBlock(nodeState, c));
            break;
          default:
            throw new IllegalArgumentException(
                "Unknown filter in the serialized message: " + nodeId);
        }
      }
      children = nodeList;
      closed = true;
    } catch (IOException e) {
      throw new IllegalArgumentException("Failed to decode message", e);
    }
  }

  /**
   * After the shallow copy from super.clone, the children list is replaced with deep clones bound
   * to the new top-level condition, so the copy and this block do not share a list.
   */
  @Override
  protected ConditionBlock clone(ConditionImpl topLevelCondition) {
    ConditionBlock newBlock = (ConditionBlock)super.clone();
    newBlock.setTopLevelCondition(topLevelCondition);

    newBlock.children = Lists.newArrayList();
    for(int i = 0; i < children.size(); ++i) {
      newBlock.children.add(children.get(i).clone(topLevelCondition));
    }

    return newBlock;
  }

  BlockType getType() {
    return this.type;
  }

  /**
   * No check of the closed flag is made here.
   */
  void add(ConditionNode node) {
    children.add(node);
  }

  @Override
  public boolean isEmpty() {
    return children == null || children.size() == 0;
  }

  @Override
  boolean isLeaf() {
    return false;
  }

  List<ConditionNode> getChildren() {
    return this.children;
  }

  @Override
  void addProjections(Set<FieldPath> proj) {
    for (int i = 0; i < children.size(); i++) {
      children.get(i).addProjections(proj);
    }
  }

  @Override
  public String toString() {
    return expressionBuilder(new StringBuilder()).toString();
  }

  @Override
  StringBuilder expressionBuilder(StringBuilder sb) {
    // For example, an or block with children a, b and c prints (a or b or c), and an empty block
    // prints ().
    sb.append('(');
    for (int i = 0; i < children.size(); i++) {
      children.get(i).expressionBuilder(sb);
      if (i < children.size() - 1) {
        sb.append(' ').append(type).append(' ');
      }
    }
    sb.append(')');
    return sb;
  }

  @Override
  StringBuilder treeBuilder(StringBuilder sb, int level) {
    // Children are indented two spaces per level of this block, and the closing bracket two spaces
    // less; at level 1, children get 2 spaces and the bracket 0.
    int indent = 2 * level;
    ++level;
    sb.append(type).append(" [");
    for (ConditionNode node : children) {
      sb.append('\n');
      indent(sb, indent);
      node.treeBuilder(sb, level);
    }
    if (closed) {
      sb.append('\n');
      indent(sb, indent - 2).append(']');
    }
    return sb;
  }

  @Override
  StringBuilder jsonBuilder(StringBuilder sb) {
    // Writes {"$and": [child, child]}: every child is followed by ", " and the final pair is
    // trimmed. With no children the last character is still '[', so nothing is trimmed and the
    // output is {"$and": []}.
    sb.append('{').append('"').append('$').append(type).append('"')
        .append(':').append(' ').append('[');
    for (ConditionNode node : children) {
      node.jsonBuilder(sb).append(',').append(' ');
    }
    if (sb.charAt(sb.length() - 1) != '[') {
      // trim the last two character (i.e. ", ")
      sb.delete(sb.length() - 2, sb.length());
    }
    sb.append(']').append('}');
    return sb;
  }

  @Override
  ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap) {
    return null;
  }

  /**
   * Children whose descriptor is null add neither a filter nor field paths. Field paths from the
   * remaining children are unioned per family id, and the whole list is wrapped in a FilterMsg
   * under the block id the decoding constructor recognizes.
   */
  @Override
  ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap, MapRDBIndexImpl indexTable) {
    FilterListProto.Builder builder = FilterListProto.newBuilder();
    builder.setOperator(type == BlockType.and
        ? OperatorProto.MUST_PASS_ALL
        : OperatorProto.MUST_PASS_ONE);

    Map<Integer, Set<FieldPath>> blockFamilyFieldPathsMap = Maps.newHashMap();
    for (ConditionNode filter : children) {
      ConditionDescriptor child = filter.getDescriptor(pathIdMap, indexTable);
      if (child == null) {
        continue;
      }
      builder.addFilters(child.getFilterMsg());

      Map<Integer, ? extends Set<FieldPath>> childFamilyFieldPathsMap = child.getFamilyFieldPathsMap();
      for (Map.Entry<Integer, ? extends Set<FieldPath>> childFamilyFieldPathsEntry : childFamilyFieldPathsMap.entrySet()) {
        Integer familyId = childFamilyFieldPathsEntry.getKey();
        Set<FieldPath> set = blockFamilyFieldPathsMap.get(familyId);
        if(set == null) {
          // A TreeSet keeps each family's paths sorted and drops paths repeated across children.
          blockFamilyFieldPathsMap.put(familyId, set = Sets.newTreeSet());
        }
        set.addAll(childFamilyFieldPathsEntry.getValue());
      }
    }
    FilterMsg filterMsg = FilterMsg.newBuilder()
        .setId("a42ebf64")
        .setSerializedState(builder.build().toByteString()).build();
    return new ConditionDescriptor(filterMsg, blockFamilyFieldPathsMap);
  }

  /**
   * Folds the children's ranges left to right through mergeNodeRanges, so three children merge as
   * ((c0, c1), c2). An empty block returns getLLRR() unchanged.
   */
  @Override
  List<List<RowkeyRange>> getRowkeyRanges() {
    if (children.size() == 0) {
      return getLLRR();
    }
    List<List<RowkeyRange>> nodeRanges = children.get(0).getRowkeyRanges();
    for (int i = 1; i < children.size(); i++) {
      List<List<RowkeyRange>> nextNodeRanges = children.get(i).getRowkeyRanges();
      nodeRanges = mergeNodeRanges(nodeRanges, nextNodeRanges);
    }
    return nodeRanges;
  }

  ConditionBlock close() {
    this.closed = true;
    return this;
  }

  /**
   * Only and blocks drop children: a child is removed when its own pruning leaves it empty or when
   * it is always true, since neither narrows an and. Then a lone non-leaf child is hoisted, and
   * this block takes over its children and operator. Returning true tells the caller this block
   * has no children left.
   */
  @Override
  boolean checkAndPrune() {
    ConditionNode child = null;
    if (type == BlockType.and) {
      Iterator<ConditionNode> itr = children.iterator();
      while (itr.hasNext()) {
        child = itr.next();
        if (child.checkAndPrune() || child instanceof AlwaysTrueCondition) {
          itr.remove();
        }
      }
    }
    if (children.size() == 1 && !children.get(0).isLeaf()) {
      // Every non-leaf node is cast to ConditionBlock here.
      ConditionBlock rootBlock = (ConditionBlock) children.get(0);
      this.children = rootBlock.children;
      this.type = rootBlock.type;
    }
    return children.size() == 0;
  }

  /**
   * These four helpers order row keys by the byte-wise comparison of Bytes.compareTo.
   */
  private static boolean gt(byte[] left, byte [] right) {
    return Bytes.compareTo(left, right) > 0;
  }

  private static boolean ge(byte[] left, byte [] right) {
    return Bytes.compareTo(left, right) >= 0;
  }

  private static boolean lt(byte[] left, byte [] right) {
    return Bytes.compareTo(left, right) < 0;
  }

  private static boolean le(byte[] left, byte [] right) {
    return Bytes.compareTo(left, right) <= 0;
  }

  /**
   * An empty stop row means unbounded above, and a stop equal to the other start counts as no
   * overlap, so stops act as exclusive. Returns null when the ranges do not overlap. Example:
   * [b,d) with [c, unbounded) gives [c,d), and [a,c) with [c,e) gives null.
   */
  private RowkeyRange getIntersection(RowkeyRange a, RowkeyRange b) {
    byte[] aStartRow = a.getStartRow();
    byte[] aStopRow = a.getStopRow();
    byte[] bStartRow = b.getStartRow();
    byte[] bStopRow = b.getStopRow();

    // Each range must have at least one bound; this is checked only when assertions are enabled.
    assert aStartRow.length > 0 || aStopRow.length > 0;
    assert bStartRow.length > 0 || bStopRow.length > 0;

    if (aStopRow.length == 0 && bStopRow.length == 0) {
      return le(aStartRow, bStartRow) ? b : a;
    }

    if (aStopRow.length == 0) {
      return le(bStopRow, aStartRow) ? null
          : new RowkeyRange(Bytes.maxOfStartRows(aStartRow, bStartRow), bStopRow);
    }

    if (bStopRow.length == 0) {
      return le(aStopRow, bStartRow) ? null
          : new RowkeyRange(Bytes.maxOfStartRows(aStartRow, bStartRow), aStopRow);
    }

    if (le(aStopRow, bStartRow) || le(bStopRow, aStartRow)) {
      return null;
    }

    byte[] startRow = Bytes.maxOfStartRows(aStartRow, bStartRow);
    byte[] stopRow = Bytes.minOfStopRows(aStopRow, bStopRow);
    return new RowkeyRange(startRow, stopRow);
  }

  /**
   * Sweeps two start-sorted range lists with two indexes, intersecting the current pair and then
   * advancing whichever range ends first. An empty list means no rows and wins; FULL_TABLE_RANGE,
   * matched by identity, is neutral. Example: [a,c),[e,g) with [b,f) yields [b,c) then [e,f).
   */
  private List<RowkeyRange> mergeAndRanges(List<RowkeyRange> as,
                                           List<RowkeyRange> bs) {
    if (as.size() == 0) {
      return as;
    }
    if (bs.size() == 0) {
      return bs;
    }
    if (as == FULL_TABLE_RANGE) {
      return bs;
    }
    if (bs == FULL_TABLE_RANGE) {
      return as;
    }
    List<RowkeyRange> merged = new ArrayList<>();
    for (int i = 0, j = 0; i < as.size() && j < bs.size(); ) {
      RowkeyRange a = as.get(i);
      RowkeyRange b = bs.get(j);
      byte[] aStopRow = a.getStopRow();
      byte[] bStopRow = b.getStopRow();

      RowkeyRange range = getIntersection(a, b);
      if (range != null) {
        merged.add(range);
      }

      // An unbounded stop counts as later than any bounded one; on equal stops both indexes
      // advance.
      if (aStopRow.length > 0 && (bStopRow.length == 0 ||
          lt(aStopRow, bStopRow))) {
        ++i;
      } else if (aStopRow.length == 0 && bStopRow.length > 0 ||
          gt(aStopRow, bStopRow)) {
        ++j;
      } else {
        ++i;
        ++j;
      }
    }
    return merged;
  }

  /**
   * Merges partition by partition; both inputs must hold at least max(partition key count, 1)
   * lists.
   */
  private List<List<RowkeyRange>> mergeAndRangeLists(List<List<RowkeyRange>> as,
                                                     List<List<RowkeyRange>> bs) {
    int nPartitionKeys = ((ConditionImpl) topLevelCondition).getPartitionKeys().size();
    int rowkeyRangeArraySize = Math.max(nPartitionKeys, 1);

    List<List<RowkeyRange>> llrr = new ArrayList<>(rowkeyRangeArraySize);
    for (int i = 0; i < rowkeyRangeArraySize; i++) {
      llrr.add(mergeAndRanges(as.get(i), bs.get(i)));
    }
    return llrr;
  }

  /**
   * The result spans the smaller start to the larger stop. One of the inputs is returned only when
   * both chosen bound arrays are that input's own; otherwise a new range is built.
   */
  private RowkeyRange getUnionOfIntersectingRanges(RowkeyRange a, RowkeyRange b) {
    byte[] aStartRow = a.getStartRow();
    byte[] aStopRow = a.getStopRow();
    byte[] bStartRow = b.getStartRow();
    byte[] bStopRow = b.getStopRow();

    byte[] startRow = Bytes.minOfStartRows(aStartRow, bStartRow);
    byte[] stopRow = Bytes.maxOfStopRows(aStopRow, bStopRow);

    if (aStartRow.equals(startRow) && aStopRow.equals(stopRow)) {
      return a;
    }
    if (bStartRow.equals(startRow) && bStopRow.equals(stopRow)) {
      return b;
    }

    return new RowkeyRange(startRow, stopRow);
  }

  /**
   * Expects right to start no earlier than left. The ranges join when left's stop is at or past
   * right's start, so [a,c) and [c,e) touch and later become [a,e).
   */
  private boolean areIntersectingRanges(RowkeyRange left, RowkeyRange right) {
    byte[] leftStop = left.getStopRow();
    byte[] rightStart = right.getStartRow();
    return leftStop.length == 0 && rightStart.length > 0 ||
        ge(leftStop, rightStart);
  }

  /**
   * With ranges arriving in ascending start order, this keeps merged sorted and free of overlaps:
   * it widens the last range when nextRange touches it, and appends nextRange otherwise.
   */
  private void appendToRangeList(List<RowkeyRange> merged, RowkeyRange nextRange) {
    int size = merged.size();
    RowkeyRange last = size > 0 ? merged.get(size - 1) : null;
    if (last != null && areIntersectingRanges(last, nextRange)) {
      RowkeyRange union = getUnionOfIntersectingRanges(last, nextRange);
      if (union != last) {
        merged.set(size - 1, union);
      }
    } else {
      merged.add(nextRange);
    }
  }

  /**
   * Works like the merge step of a merge sort on start rows, coalescing through appendToRangeList.
   * An empty list is neutral and FULL_TABLE_RANGE absorbs the other side. Example: [a,c) with
   * [b,d),[f,g) gives [a,c), widened to [a,d), then [f,g).
   */
  private List<RowkeyRange> mergeOrRanges(List<RowkeyRange> as,
                                          List<RowkeyRange> bs) {
    if (as.size() == 0) {
      return bs;
    }
    if (bs.size() == 0) {
      return as;
    }
    if (as == FULL_TABLE_RANGE) {
      return as;
    }
    if (bs == FULL_TABLE_RANGE) {
      return bs;
    }
    List<RowkeyRange> merged = new ArrayList<>();
    for (int i = 0, j = 0; i < as.size() || j < bs.size(); ) {
      if (i < as.size() && j < bs.size()) {
        RowkeyRange a = as.get(i);
        RowkeyRange b = bs.get(j);
        byte[] aStartRow = a.getStartRow();
        byte[] bStartRow = b.getStartRow();
        RowkeyRange nextRange;
        // On equal start rows the range from bs is taken first.
        if (lt(aStartRow, bStartRow)) {
          nextRange = a;
          ++i;
        } else {
          nextRange = b;
          ++j;
        }
        appendToRangeList(merged, nextRange);
      } else {
        // Once one list is used up, the rest of the other is appended in order and the loop ends.
        if (i == as.size()) {
          while (j < bs.size()) {
            appendToRangeList(merged, bs.get(j++));
          }
        } else {
          while (i < as.size()) {
            appendToRangeList(merged, as.get(i++));
          }
        }
        break;
      }
    }
    return merged;
  }

  private List<List<RowkeyRange>> mergeOrRangeLists(List<List<RowkeyRange>> as,
                                          List<List<RowkeyRange>> bs) {
    int nPartitionKeys = ((ConditionImpl) topLevelCondition).getPartitionKeys().size();
    int rowkeyRangeArraySize = Math.max(nPartitionKeys, 1);

    List<List<RowkeyRange>> llrr = new ArrayList<>(rowkeyRangeArraySize);
    for (int i = 0; i < rowkeyRangeArraySize; i++) {
      llrr.add(mergeOrRanges(as.get(i), bs.get(i)));
    }
    return llrr;
  }

  /**
   * Only secondary-index queries with no row-key condition get full per-partition list merging.
   * Otherwise, only the first range of each side's first list is read, and the result is a single
   * list holding one covering range: and takes the larger start and smaller stop, or takes the
   * smaller start and larger stop. Example: and of [b,d) and [c,f) gives [c,d).
   */
  private List<List<RowkeyRange>> mergeNodeRanges(List<List<RowkeyRange>> leftRanges,
                                                  List<List<RowkeyRange>> rightRanges) {
    List<List<RowkeyRange>> llrr = getLLRR();
    ConditionImpl cImpl = ((ConditionImpl) topLevelCondition);

    if (!cImpl.hasRowKeyCondition() && cImpl.isSecondaryIndexQueryCondition() ) {
      switch (type) {
        case and:
          return mergeAndRangeLists(leftRanges, rightRanges);
        case or:
          return mergeOrRangeLists(leftRanges, rightRanges);
        default:
          assert false : type + " is not handled.";
          break;
      }
      return llrr;
    }

    llrr = new ArrayList<>(1);
    llrr.add(FULL_TABLE_RANGE);

    byte[] startRow = MapRConstants.EMPTY_BYTE_ARRAY;
    byte[] stopRow = MapRConstants.EMPTY_BYTE_ARRAY;

    byte[] leftStartRow = leftRanges.get(0).get(0).getStartRow();
    byte[] leftStopRow = leftRanges.get(0).get(0).getStopRow();
    byte[] rightStartRow = rightRanges.get(0).get(0).getStartRow();
    byte[] rightStopRow = rightRanges.get(0).get(0).getStopRow();

    switch (type) {
      case and:
        startRow = Bytes.maxOfStartRows(leftStartRow, rightStartRow);
        stopRow = Bytes.minOfStopRows(leftStopRow, rightStopRow);
        break;
      case or:
        startRow = Bytes.minOfStartRows(leftStartRow, rightStartRow);
        stopRow = Bytes.maxOfStopRows(leftStopRow, rightStopRow);
        break;
      default:
        assert false : type + " is not handled.";
        break;
    }

    // Bounds are compared by identity with the shared empty-array constant; when both still are
    // that constant, the list keeps FULL_TABLE_RANGE.
    if (startRow != MapRConstants.EMPTY_BYTE_ARRAY || stopRow != MapRConstants.EMPTY_BYTE_ARRAY) {
      llrr.set(0, ImmutableList.of(new RowkeyRange(startRow, stopRow)));
    }

    return llrr;
  }

  /**
   * Post-order walk: all children are visited first, then the operator with its child count, so an
   * and of x and y reaches the visitor as x, y, and(2).
   */
  @Override
  void visit(ConditionVisitor visitor) {
    for (ConditionNode node : children) {
      node.visit(visitor);
    }
    visitor.operator(type.getName(), children.size());
  }

  /**
   * Nested blocks recurse, so a row-key condition at any depth counts. An empty block returns
   * false.
   */
  @Override
  boolean hasRowKeyCondition() {
    for (ConditionNode node : children) {
      if (node.hasRowKeyCondition()) {
        return true;
      }
    }
    return false;
  }
}
