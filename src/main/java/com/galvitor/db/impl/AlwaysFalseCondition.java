/*
 * A leaf condition node for the literal false. It reports false to visitors and prints as
 * "(false)". It serializes to a filter message carrying an empty AlwaysFalseFilterProto and no
 * field paths, and it adds no projections.
 */
package com.galvitor.db.impl;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableMap;
import com.galvitor.fs.proto.Dbfilters;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.ojai.FieldPath;
import org.ojai.annotation.API;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A condition that always evaluates to false.
 */
@API.Internal
class AlwaysFalseCondition extends ConditionNode {
  static Logger logger = LoggerFactory.getLogger(AlwaysFalseCondition.class);

  /**
   * Shared by every instance: a one-element list whose single entry is the inherited
   * FULL_TABLE_RANGE, built once in the static block.
   */
  static final List<List<RowkeyRange>> llrr;
  static {
      llrr = Arrays.asList(FULL_TABLE_RANGE);
  }

  public AlwaysFalseCondition(QueryCondition topLevelCondition) {
    super(topLevelCondition);
  }

  boolean checkAndPrune() {
    // Nothing to prune at this node.
    return false;
  }

  void addProjections(Set<FieldPath> proj) {}

  void visit(ConditionVisitor visitor) {
    visitor.booleanLiteral(false);
  }

  StringBuilder expressionBuilder(StringBuilder sb) {
     // The expression form is the tree form at level 0, so both produce "(false)".
     return treeBuilder(sb, 0);
  }

  StringBuilder treeBuilder(StringBuilder sb, int level) {
    // The level argument is ignored because a literal has no children to indent.
    return (sb.append('(').append("false").append(')'));
  }

  StringBuilder jsonBuilder(StringBuilder sb) {
     // Appends the fixed text "{[ ]}"; nothing in it depends on this node.
     return (sb.append('{').append('[').append(' ').append(']').append('}'));
  }

  ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap, MapRDBIndexImpl index) {
      // The index argument is dropped, so an index never changes the descriptor.
      return getDescriptor(pathIdMap);
  }

  ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap) {
      // Create filter proto with empty serialized state and return the descriptor.
      Dbfilters.AlwaysFalseFilterProto conditionFilter = Dbfilters.AlwaysFalseFilterProto.newBuilder().build();
      // The message is tagged with this fixed id, and its state is the bytes of an empty proto.
      Dbfilters.FilterMsg filterMsg = Dbfilters.FilterMsg.newBuilder()
              .setId("d71875e1")
              .setSerializedState(conditionFilter.toByteString())
              .build();
      // The path map is left empty because the literal reads no fields; pathIdMap is never
      // consulted.
      ImmutableMap.Builder<Integer, Set<FieldPath>> mapBuilder = new ImmutableMap.Builder<Integer, Set<FieldPath>>();
      return (new ConditionDescriptor(filterMsg, mapBuilder.build()));
  }

  List<List<RowkeyRange>> getRowkeyRanges() {
      return llrr;
  }

}
