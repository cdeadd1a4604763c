/*
 * Feeds a fixed run of container ids into the given handler's replication queues, spreading them
 * across every priority in turn.
 */
package com.galvitor.fs.cldb.replication;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class AddTask implements Runnable {
  private static final Logger logger = LogManager.getLogger(AddTask.class);

  private ReplicationHandlerThread handler;

  public AddTask(ReplicationHandlerThread handler) {
    this.handler = handler;
  }

  @Override
  public void run() {
    // Adds containers to every priority queue while DumpTask dumps them in parallel.
    ReplicationManager.ReplicationPriority[] priorities =
        ReplicationManager.ReplicationPriority.values();
    for (int i = 0; i < 10000; i++) {
      // Ids run from 1 to 10000, and the priority rotates with the loop index, so id 1 and id
      // priorities.length+1 both go to the first priority.
      handler.addContainer(priorities[i % priorities.length], i + 1);
    }
  }
}
