package com.galvitor.db.rowcol;

/**
 * A time in milliseconds with a uniquifier that orders writes within the same millisecond.
 */
public class TimeAndUniq {
  private long time;
  private int uniq;

  public TimeAndUniq() {
  }

  public TimeAndUniq(long time, int uniq) {
    this.time = time;
    this.uniq = uniq;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public int getUniq() {
    return uniq;
  }

  public void setUniq(int uniq) {
    this.uniq = uniq;
  }

  @Override
  public String toString() {
    return time + "." + uniq;
  }
}
