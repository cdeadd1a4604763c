package com.galvitor.fs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The client's background thread while a file system is open: it pushes the buffered puts of the
 * open tables once a second, so an async put reaches the table without an explicit flush.
 */
public class BackgroundWork {
  private static final Log LOG = LogFactory.getLog(BackgroundWork.class);
  private static final long PERIOD_MS = 1000;
  private static Thread worker;

  public static synchronized void init() {
    if (worker != null) return;
    worker = new Thread("MapRFS background work") {
      @Override
      public void run() {
        while (!isInterrupted()) {
          try {
            Thread.sleep(PERIOD_MS);
          } catch (InterruptedException e) {
            return;
          }
          try {
            Inode.flushAllTables();
          } catch (Throwable t) {
            LOG.error("Background flush failed: " + t);
          }
        }
      }
    };
    worker.setDaemon(true);
    worker.start();
  }

  public static synchronized void close() {
    if (worker != null) {
      worker.interrupt();
      worker = null;
    }
  }
}
