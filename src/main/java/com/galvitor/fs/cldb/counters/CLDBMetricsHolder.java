/*
 * Keeps one shared CLDBMetrics; the no-argument getter returns null until the two-argument getter
 * first creates it.
 */
package com.galvitor.fs.cldb.counters;

public class CLDBMetricsHolder
{
  private static volatile CLDBMetrics s_instance;

  public static CLDBMetrics getInstance() {
    return s_instance;
  }

  /**
   * Later calls ignore their arguments and return the first instance.
   */
  public static synchronized CLDBMetrics getInstance(String ident, String hostname) {
    if (s_instance == null) {
      s_instance = new CLDBMetrics(ident, hostname);
      return s_instance;
    } else {
      return s_instance;
    }
  }
}
