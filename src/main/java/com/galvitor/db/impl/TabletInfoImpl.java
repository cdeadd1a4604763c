/*
 * Describes one scan range as fixed values set once in the constructor: the condition that selects
 * it, its row key range, its host locations, its size and row estimates, and its file id. The
 * start and stop rows are read through the range.
 */
package com.galvitor.db.impl;

import com.galvitor.db.TabletInfo;
import com.galvitor.fs.proto.Common;

import java.util.Arrays;

import org.apache.hadoop.fs.FidInfo;

/**
 * A tablet, or the part of it inside a requested key range.
 */
public class TabletInfoImpl implements TabletInfo {
  private final ConditionImpl condition;
  private final ConditionNode.RowkeyRange rowkeyRange;
  private final String[] locations;
  private final long estimatedSize;
  private final long estimatedNumRows;
  private final FidInfo fid;

  public TabletInfoImpl(ConditionImpl condition, ConditionNode.RowkeyRange rowkeyRange,
      String[] locations, long estimatedSize, long estimatedNumRows, Common.FidMsg fid) {
    this.condition = condition;
    this.rowkeyRange = rowkeyRange;
    this.locations = locations;
    this.estimatedSize = estimatedSize;
    this.estimatedNumRows = estimatedNumRows;
    // The file id from the protocol message is rebuilt as a FidInfo from its three parts, with an
    // empty trailing long array.
    this.fid = new FidInfo(fid.getCid(), fid.getCinum(), fid.getUniq(), new long[0]);
  }

  @Override
  public ConditionImpl getCondition() {
    return condition;
  }

  public ConditionNode.RowkeyRange getRowKeyRange() {
    return rowkeyRange;
  }

  public byte[] getStartRow() {
    return rowkeyRange.getStartRow();
  }

  public byte[] getStopRow() {
    return rowkeyRange.getStopRow();
  }

  @Override
  public String[] getLocations() {
    // The array is returned as stored, not copied.
    return locations;
  }

  @Override
  public long getEstimatedSize() {
    return estimatedSize;
  }

  @Override
  public long getEstimatedNumRows() {
    return estimatedNumRows;
  }

  /**
   * This returns the same value as getEstimatedSize; TabletSegmentScanner reads the internal
   * estimates to divide a tablet's totals among its segments.
   */
  public long getInternalEstimatedSize() {
    return estimatedSize;
  }

  public long getInternalEstimatedNumRows() {
    return estimatedNumRows;
  }

  public FidInfo getFid() {
    return fid;
  }

  @Override
  public String toString() {
    return "TabletInfo [fid=" + fid + ", range=" + rowkeyRange + ", locations="
        + Arrays.toString(locations) + ", size=" + estimatedSize + ", rows=" + estimatedNumRows + "]";
  }
}
