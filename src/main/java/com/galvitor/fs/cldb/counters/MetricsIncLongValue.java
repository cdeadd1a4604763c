/*
 * Extends a Hadoop long metric with increment and decrement operations built from the inherited
 * get and set.
 */
package com.galvitor.fs.cldb.counters;

import org.apache.hadoop.metrics.util.MetricsLongValue;
import org.apache.hadoop.metrics.util.MetricsRegistry;

public class MetricsIncLongValue extends MetricsLongValue {

  public MetricsIncLongValue(String nam, MetricsRegistry registry, String description) {
    super(nam, registry, description);
  }

  public MetricsIncLongValue(String nam, MetricsRegistry registry) {
    super(nam, registry);
  }

  /**
   * Read and write happen under this object's lock, so concurrent inc and dec calls on one
   * instance keep every update; inc(3) on 5 gives 8, and a negative argument subtracts.
   */
  public synchronized void inc(long newValue) {
    long currentValue = super.get();
    super.set(currentValue + newValue);
  }

  public synchronized void inc() {
    long currentValue = super.get();
    super.set(currentValue + 1);
  }

  public synchronized void dec() {
    long currentValue = super.get();
    super.set(currentValue - 1);
  }

}
