/*
 * A leaf condition node for the literal true. It reports true to visitors and prints as "(true)".
 * It serializes to a filter message with an empty AlwaysTrueFilterProto as its state and no field
 * paths, and it contributes no projections.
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
 * A condition that always evaluates to true.
 */
@API.Internal
class AlwaysTrueCondition extends ConditionNode {
  static Logger logger = LoggerFactory.getLogger(AlwaysTrueCondition.class);

  /**
   * A single list shared by all instances, holding just the inherited FULL_TABLE_RANGE; the static
   * block fills it once at class load.
   */
  static final List<List<RowkeyRange>> llrr;
  static {
      llrr = Arrays.asList(FULL_TABLE_RANGE);
  }

  public AlwaysTrueCondition(QueryCondition topLevelCondition) {
    super(topLevelCondition);
  }

  boolean checkAndPrune() {
    // Nothing to prune at this node.
    return false;
  }

  void addProjections(Set<FieldPath> proj) {}

  void visit(ConditionVisitor visitor) {
    visitor.booleanLiteral(true);
  }

  StringBuilder expressionBuilder(StringBuilder sb) {
     // Delegates with level 0; the output is "(true)".
     return treeBuilder(sb, 0);
  }

  StringBuilder treeBuilder(StringBuilder sb, int level) {
    // The level is unused since this node has nothing nested below it.
    return (sb.append('(').append("true").append(')'));
  }

  StringBuilder jsonBuilder(StringBuilder sb) {
     // Writes the constant "{[ ]}" whatever the node holds.
     return (sb.append('{').append('[').append(' ').append(']').append('}'));
  }

  ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap, MapRDBIndexImpl index) {
    // The index plays no part; the result matches the one-argument form.
    return getDescriptor(pathIdMap);
  }

  ConditionDescriptor getDescriptor(BiMap<FieldPath, Integer> pathIdMap) {
      // Create filter proto with empty serialized state and return the descriptor.
      Dbfilters.AlwaysTrueFilterProto conditionFilter = Dbfilters.AlwaysTrueFilterProto.newBuilder().build();
      // The fixed id tags the message, and the serialized state is an empty AlwaysTrueFilterProto.
      Dbfilters.FilterMsg filterMsg = Dbfilters.FilterMsg.newBuilder()
              .setId("7846fa80")
              .setSerializedState(conditionFilter.toByteString())
              .build();
      // No field paths are mapped since the literal reads none, and pathIdMap is unused.
      ImmutableMap.Builder<Integer, Set<FieldPath>> mapBuilder = new ImmutableMap.Builder<Integer, Set<FieldPath>>();
      return (new ConditionDescriptor(filterMsg, mapBuilder.build()));
  }

  List<List<RowkeyRange>> getRowkeyRanges() {
      return llrr;
  }

}
