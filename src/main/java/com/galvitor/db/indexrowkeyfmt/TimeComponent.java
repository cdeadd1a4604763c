/*
 * Holds a time of day for an index key as an OTime, converting to milliseconds of the day in
 * getInt and back in setInt on every call.
 */
package com.galvitor.db.indexrowkeyfmt;

import org.ojai.types.OTime;

/**
 * Time component: milliseconds of the day as a fixed-width int.
 */
public class TimeComponent extends IntegerComponent {
  private OTime value_;

  TimeComponent(OTime value, boolean descendingOrder) {
    super(IndexRowKeyComponent.TIME, descendingOrder);
    value_ = value;
  }

  @Override
  public int getInt() {
    return value_.toTimeInMillis();
  }

  @Override
  public void setInt(int value) {
    value_ = OTime.fromMillisOfDay(value);
  }

  @Override
  public OTime getTime() {
    return value_;
  }
}
