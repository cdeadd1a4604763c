/*
 * Holds a date for an index key as an ODate, converting to days since the epoch in getInt and back
 * in setInt on every call.
 */
package com.galvitor.db.indexrowkeyfmt;

import org.ojai.types.ODate;

/**
 * Date component: days since the epoch as a fixed-width int.
 */
public class DateComponent extends IntegerComponent {
  private ODate value_;

  DateComponent(ODate value, boolean descendingOrder) {
    super(IndexRowKeyComponent.DATE, descendingOrder);
    value_ = value;
  }

  @Override
  public int getInt() {
    return value_.toDaysSinceEpoch();
  }

  @Override
  public void setInt(int value) {
    value_ = ODate.fromDaysSinceEpoch(value);
  }

  @Override
  public ODate getDate() {
    return value_;
  }
}
