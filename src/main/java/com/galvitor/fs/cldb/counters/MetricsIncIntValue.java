package com.galvitor.fs.cldb.counters;

import org.apache.hadoop.metrics.util.MetricsIntValue;
import org.apache.hadoop.metrics.util.MetricsRegistry;

public class MetricsIncIntValue extends MetricsIntValue {

    /**
     * This class is used add a counter that cannot be set directly, but only incremented.
     * Useful for when multiple modules are updating a counter.
     */
    public MetricsIncIntValue(final String nam, final MetricsRegistry registry, final String description) {
        super(nam, registry, description);
    }

    public MetricsIncIntValue(final String nam, final MetricsRegistry registry) {
        super(nam, registry);
    }

   /**
    * Synchronized, so each read-add-set runs whole against other inc calls on this instance. The
    * int sum wraps past Integer.MAX_VALUE, and a negative argument decreases it.
    */
   synchronized public void inc(int newValue) {
        int currentValue = super.get();
        super.set(currentValue + newValue);
    }

    synchronized public void inc() {
        int currentValue = super.get();
        super.set(currentValue + 1);
    }
}
