/*
 * Buffers container size records per table stripe and writes them to the key-value store in
 * batches, and queues volumes whose maximum size must be recomputed. enqueue appends to the stripe
 * list chosen by Table.stripeIdx and writes the batch once it is full; flush forces one stripe
 * out. The IdleFlusher thread calls idleFlush about once a second, which drains stripes not
 * flushed since its previous pass and then updates each queued volume. Each stripe list serves as
 * its own lock.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.kvstore.Operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class WriteBackSizeUpdater {
  private final Table tableStore;

  private final List<List<CLDBProto.ContainerSizeInfo>> stripeLists;

  private final HashSet<Integer> volumeMaxSizeSet;
  private final HashSet<Integer> volumeSet;

  /**
   * One flag per stripe, set by size-triggered or caller flushes and cleared by each idle pass, so
   * a stripe just written is left alone by the next idle pass.
   */
  private final boolean[] stripeFlushedRecently;

  private final int nstripes;
  private final int maxMutationsPerStripe;

  private final IdleFlusher idleFlusher;

  WriteBackSizeUpdater(Table tableStore, int maxMutations) {
    this.tableStore = tableStore;

    nstripes = tableStore.getNumStripes();
    maxMutationsPerStripe = maxMutations;

    stripeLists = new ArrayList<List<CLDBProto.ContainerSizeInfo>>(nstripes);

    volumeMaxSizeSet = new HashSet<Integer>();
    volumeSet = new HashSet<Integer>();

    stripeFlushedRecently = new boolean[nstripes];
    for (int i = 0; i < nstripes; i++) {
      List<CLDBProto.ContainerSizeInfo> clist = new ArrayList<CLDBProto.ContainerSizeInfo>();
      stripeLists.add(clist);
      stripeFlushedRecently[i] = false;
    }

    idleFlusher = new IdleFlusher(this);
    idleFlusher.start();
  }

  public void enqueueVolumeUpdate(final int volumeId) {
    synchronized(volumeMaxSizeSet) {
      volumeMaxSizeSet.add(volumeId);
    }
  }
  public int enqueue(CLDBProto.ContainerSizeInfo csinfo) {
    int status = 0;

    int stripeIdx = Table.stripeIdx(csinfo.getContainerId());
    List<CLDBProto.ContainerSizeInfo> clist = stripeLists.get(stripeIdx);

    synchronized(clist) {
      clist.add(csinfo);

      // Example: with maxMutationsPerStripe 100, the 100th record writes all 100 and empties the
      // list.
      if (clist.size() == maxMutationsPerStripe) {
        stripeFlushedRecently[stripeIdx] = true;
        status = containerSizeUpdate(clist);
        clist.clear();
      }
    }

    return status;
  }

  /**
   * Forces out the container's whole stripe, not only that container's records.
   */
  public int flush(int containerId) {
    int stripeIdx = Table.stripeIdx(containerId);
    return flushStripe(stripeIdx, false);
  }

  private int flushStripe(int stripeIdx, boolean idleFlush) {
    int status = 0;

    List<CLDBProto.ContainerSizeInfo> clist = stripeLists.get(stripeIdx);

    synchronized(clist) {
      if (clist.size() > 0) {
        status = containerSizeUpdate(clist);
        clist.clear();
      }

      /* If this is an idle flush, we don't want to update the flag */
      if (!idleFlush) {
        stripeFlushedRecently[stripeIdx] = true;
      }
    }

    return status;
  }

  // flushes all available work items to the backing store
  private void idleFlush() {

    for (int i = 0; i < nstripes; i++) {
      // The flag is read and cleared in one step, so a stripe skipped now is drained on the
      // following pass if no caller flushes it again.
      boolean doFlush = !stripeFlushedRecently[i];
      stripeFlushedRecently[i] = false;

      if (doFlush) {
        flushStripe(i, true);
      }
    }

    volumeSet.clear();

    synchronized(volumeMaxSizeSet) {
      volumeSet.addAll(volumeMaxSizeSet);
      volumeMaxSizeSet.clear();
    }

    for (Integer volId : volumeSet) {
      tableStore.updateVolumeMaxSize(volId);
    }
  }

  public int containerSizeUpdate(List<CLDBProto.ContainerSizeInfo> cslist) {
    if (cslist == null || cslist.size() == 0) {
      return 0;
    }
    // All records of a batch share one Operation with log flush skipped, and the op is handed to
    // the kv store writer instead of applied here, so the returned 0 says nothing about the store
    // write.
    Operation op = new Operation(tableStore.getKVClient(), tableStore.getCldbCredentials());
    op.setSkipLogFlush(true);
    for (CLDBProto.ContainerSizeInfo csinfo : cslist) {
      RWContainerDB.getInstance().insertContainerSizeInfo(op, csinfo);
    }
    CLDBServerHolder.getInstance().getKvStoreWriter().addOp(op);
    return 0;
  }

  class IdleFlusher extends Thread {
    WriteBackSizeUpdater wbupdater;

    public IdleFlusher(WriteBackSizeUpdater wbupdater) {
      this.wbupdater = wbupdater;
    }

    public void run() {
      while (true) {
        try {
          // With one-second passes, a record in a quiet stripe waits at most about two passes
          // before being written.
          Thread.sleep(1000);
          wbupdater.idleFlush();
        } catch (InterruptedException e) {
          ActiveContainersMap.LOG.debug("IdleFlusher wakeup");
        } catch (Throwable t) {
          ActiveContainersMap.LOG.error("IdleFlusher error", t);
        }
      }
    }
  }
}
