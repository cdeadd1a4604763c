/*
 * Holds a timestamp for an index key as an OTimestamp, converting to milliseconds since the epoch
 * in getLong; setLong makes a new OTimestamp each time.
 */
package com.galvitor.db.indexrowkeyfmt;

import org.ojai.types.OTimestamp;

/**
 * Timestamp component: milliseconds since the epoch as a fixed-width long.
 */
public class TimestampComponent extends IntegerComponent {
  private OTimestamp value_;

  TimestampComponent(OTimestamp value, boolean descendingOrder) {
    super(IndexRowKeyComponent.TIMESTAMP, descendingOrder);
    value_ = value;
  }

  @Override
  public long getLong() {
    return value_.getMillis();
  }

  @Override
  public void setLong(long value) {
    value_ = new OTimestamp(value);
  }

  @Override
  public OTimestamp getTimestamp() {
    return value_;
  }
}
