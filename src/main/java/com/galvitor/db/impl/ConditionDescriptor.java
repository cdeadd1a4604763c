package com.galvitor.db.impl;

import com.galvitor.fs.proto.Dbfilters.FilterMsg;
import com.google.common.collect.ImmutableMap;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

import org.ojai.FieldPath;

/**
 * The serialized form of a condition (its FilterMsg) with the field paths it reads, per column
 * family id.
 */
public class ConditionDescriptor {
  private final FilterMsg filterMsg;
  private final Map<Integer, ? extends Set<FieldPath>> familyFieldPathsMap;
  private final ByteBuffer serialized;

  public ConditionDescriptor(FilterMsg filterMsg, Map<Integer, ? extends Set<FieldPath>> familyFieldPathsMap) {
    this.filterMsg = filterMsg;
    this.familyFieldPathsMap = familyFieldPathsMap;
    this.serialized = ByteBuffer.wrap(filterMsg.toByteArray());
  }

  /**
   * A descriptor of already serialized bytes (an empty buffer for the empty condition).
   */
  public ConditionDescriptor(ByteBuffer serialized) {
    this.filterMsg = null;
    this.familyFieldPathsMap = ImmutableMap.<Integer, Set<FieldPath>>of();
    this.serialized = serialized;
  }

  public FilterMsg getFilterMsg() {
    return filterMsg;
  }

  public Map<Integer, ? extends Set<FieldPath>> getFamilyFieldPathsMap() {
    return familyFieldPathsMap;
  }

  /**
   * The serialized FilterMsg, as a buffer of its own positioned at 0.
   */
  public ByteBuffer getSerialized() {
    return serialized.duplicate();
  }

  public boolean equals(ConditionDescriptor other) {
    return other != null && serialized.equals(other.serialized);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof ConditionDescriptor && equals((ConditionDescriptor) obj);
  }

  @Override
  public int hashCode() {
    return serialized.hashCode();
  }
}
