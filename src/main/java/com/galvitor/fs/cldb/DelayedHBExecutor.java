package com.galvitor.fs.cldb;

import com.galvitor.fs.proto.Common;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DelayedHBExecutor extends ThreadPoolExecutor {

  public static final Logger LOG = LogManager.getLogger(DelayedHBExecutor.class);

  // List of FileServer Ids for which binning task is in progress
  private Set<Long> fileServerIds = Collections.synchronizedSet(new HashSet<Long>(10));

  public DelayedHBExecutor() {
    // One worker with an unbounded queue, so tasks run one at a time in submission order. The
    // keep-alive has no effect when core and max sizes are equal.
    super(1, 1, Long.MAX_VALUE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
  }

  void execute(Long fsId,
      List<Common.StoragePoolInfo> spList) {
    // A heartbeat that arrives while its server's task is queued or running is dropped, together
    // with its spList.
    if (!fileServerIds.add(fsId)) {
      // Task is already in progress for file server id, no need to schedule
      return;
    }
    LOG.trace("Scheduling binning task for fsId: {}", fsId);
    super.execute(new DelayedHBProcessingTask(fsId, spList));
  }

  @Override
  protected void afterExecute(Runnable runnable, Throwable throwable) {
    super.afterExecute(runnable, throwable);

    if (throwable != null) {
      LOG.warn("Exception in DelayedHBProcessingTask", throwable);
    }

    // Remove the fsId from the set, HB can be processed in a new task
    fileServerIds.remove(((DelayedHBProcessingTask) runnable).getFsId());
  }
}
