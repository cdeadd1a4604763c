/*
 * Runnable that calls getContainersForDump(0) 10000 times on a shared ReplicationHandlerThread, so
 * it can run on its own thread against concurrent additions.
 */
package com.galvitor.fs.cldb.replication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class DumpTask implements Runnable {
  private static final Logger logger = LogManager.getLogger(DumpTask.class);

  private ReplicationHandlerThread handler;

  public DumpTask(ReplicationHandlerThread handler) {
    this.handler = handler;
  }

  @Override
  public void run() {
    // Each call's result is ignored.
    for (int i = 0; i < 10000; i++) {
      handler.getContainersForDump(0);
    }
  }
}
