/*
 * Describes one field of a secondary index: its path as text, a position index, a sort order and
 * whether it is functional or on mtime. One constructor takes a parsed FieldPath and a protobuf
 * sort order, converts both and caches the FieldPath; the other stores the text directly, and
 * getFieldPath parses it on first use.
 */
package com.galvitor.db.impl.index;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.utils.JsonUtils;

import org.ojai.FieldPath;
import org.ojai.json.JsonOptions;

import java.util.Objects;

public class IndexFieldDescImpl implements IndexFieldDesc {
  private final Order sortOrder;
  private final String fieldPathStr;
  private final boolean onMTime;
  private final boolean functional;
  private final String functionName;
  /**
   * Not part of equals or hashCode, so descriptors at different positions with the same path
   * compare equal.
   */
  private int fieldPathIdx;

  @JsonIgnore
  private transient FieldPath fieldPath;

  public IndexFieldDescImpl(FieldPath fp, int fpIdx, Dbserver.SIndexInfo.SIndexOrder orderProto,
      boolean isFunctional, boolean isOnMTime) {
    // This route never sets a function name; a null fp yields a null path string, and a null
    // orderProto makes the switch in toSortOder throw NullPointerException.
    this(asPathString(fp), fpIdx, toSortOder(orderProto), isFunctional, isOnMTime, null);
    this.fieldPath = fp;
  }

  public IndexFieldDescImpl(String fieldPathStr, int fpIdx,
                            Order sortOrder, boolean isFunctional, boolean isOnMTime,
                            String indexFunction) {
    this.fieldPathStr = fieldPathStr;
    this.fieldPathIdx = fpIdx;
    this.sortOrder = sortOrder;
    this.functional = isFunctional;
    this.onMTime = isOnMTime;
    this.functionName = indexFunction;
  }

  public String getFieldPathStr() {
    return fieldPathStr;
  }

  public int getFieldPathIdx() {
    return fieldPathIdx;
  }

  /**
   * Parses once and caches: a descriptor holding "a.b" parses on the first call and returns the
   * same object afterwards; with no path text it returns null.
   */
  public FieldPath getFieldPath() {
    if (fieldPath == null && fieldPathStr != null) {
      fieldPath = FieldPath.parseFrom(fieldPathStr);
    }
    return fieldPath;
  }

  public Order getSortOrder() {
    return sortOrder;
  }

  public boolean isFunctional() {
    return functional;
  }

  public boolean isOnMTime() {
    return onMTime;
  }

  @Override
  public String toString() {
    // onMTime and the function name are left out, and sortOrder must be non-null since its
    // toString is called.
    return "{"
        // OJAI util's JSON value formatting is needed for converting assorted primitive-types into JSON values.
        // Though, fieldPathStr is of String-type, it needs formatting to yield a proper JSON string
        // with quotes around it.
        + "\"fieldPath\":" + JsonUtils.toJsonValue(fieldPathStr) + ", "
        + "\"sortOrder\":" + JsonUtils.toJsonValue(sortOrder.toString()) + ", "
        + "\"isFunctional\":" + functional
        + "}";
  }

  public String getFunctionName() {
    return functionName;
  }

  /**
   * Only ASC and DESC are accepted; any other constant throws IllegalArgumentException during
   * construction.
   */
  private static Order toSortOder(Dbserver.SIndexInfo.SIndexOrder siSortOrder) {
    switch (siSortOrder) {
      case ASC:
        return Order.Asc;
      case DESC:
        return Order.Desc;
      default:
        throw new IllegalArgumentException("Unsupported sort order: " + siSortOrder);
    }
  }

  private static String asPathString(FieldPath fp) {
    return fp == null ? null : fp.asPathString();
  }

  public String asJsonString() {
    return MapRDBImpl.newDocument(this).asJsonString();
  }

  public String asJsonString(JsonOptions options) {
    return MapRDBImpl.newDocument(this).asJsonString(options);
  }

  /**
   * Ignores fieldPathIdx and the cached FieldPath, so equality rests on the path text, not on
   * which constructor built the object.
   */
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
    IndexFieldDescImpl other = (IndexFieldDescImpl) obj;
    if (fieldPathStr == null) {
      if (other.fieldPathStr != null) {
        return false;
      }
    } else if (!fieldPathStr.equals(other.fieldPathStr)) {
      return false;
    }
    if (functionName == null) {
      if (other.functionName != null) {
        return false;
      }
    } else if (!functionName.equals(other.functionName)) {
      return false;
    }
    if (functional != other.functional) {
      return false;
    }
    if (onMTime != other.onMTime) {
      return false;
    }
    if (sortOrder != other.sortOrder) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects.hash(fieldPathStr, functionName, functional, onMTime, sortOrder);
  }

  /**
   * Yields null path, order and function name with both flags true and index 0; toString on it
   * throws because sortOrder is null.
   */
  public IndexFieldDescImpl() {
    this(null /* fieldPathStr */,
        0 /* fieldPathIdx */,
        null /* sortOrder */,
        true /* functional */,
        true /* isOnMTime */,
        null /* indexFunction */);
  }
}
