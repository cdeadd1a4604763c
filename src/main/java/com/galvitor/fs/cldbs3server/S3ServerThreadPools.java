/*
 * Builds one growing RPC handler thread pool and hands it to every caller. initThreadPools sizes
 * the pool from the worker count, registers it with the health monitor, and starts that monitor.
 * getThreadPool returns null until initThreadPools has run.
 */
package com.galvitor.fs.cldbs3server;

import com.galvitor.baseutils.threadpool.GrowingThreadPool;
import com.galvitor.baseutils.threadpool.HealthCheckMonitor;
import com.galvitor.baseutils.threadpool.ThreadPoolGrowth;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.RpcCallContext;

import java.util.concurrent.ExecutorService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class S3ServerThreadPools {
  private final static Log LOG = LogFactory.getLog(S3ServerThreadPools.class);

  public static int SEC = Util.SEC; //in ms
  public static int MIN = Util.MIN; //in ms
  public static int CLDB_MAX_RPC_THREADS = 200;

  private int numWorkerThreads;
  private ExecutorService rpcHandlersThreadPool;

  private static S3ServerThreadPools s_instance;

  public synchronized static S3ServerThreadPools getInstance() {
    if (null == s_instance) {
      s_instance = new S3ServerThreadPools();
    }
    return s_instance;
  }

  public void initThreadPools(int numWorkerThreads, HealthCheckMonitor healthMonitor) {
    this.numWorkerThreads = numWorkerThreads;
    initRpcThreadPool(numWorkerThreads);
    healthMonitor.monitorHealth((GrowingThreadPool)rpcHandlersThreadPool);
    healthMonitor.start();
  }

  private void initRpcThreadPool(int numWorkerThreads) {
    // Seven growth stages. Trace with numWorkerThreads 10: the first arguments are 10, 20, 30 and
    // 40 with increment 10, then 50 with increment 20, then 70 with increment 40. Each stage's
    // fifth argument is half its increment. The last stage is a catch-all.
    ThreadPoolGrowth[] tpGrowth = new ThreadPoolGrowth[7];
    int threadCountIncr = numWorkerThreads;
    int threadCount = numWorkerThreads;
    tpGrowth[0] = new ThreadPoolGrowth(threadCount, 100, threadCountIncr, MIN, threadCountIncr/2);

    threadCount += threadCountIncr;
    tpGrowth[1] = new ThreadPoolGrowth(threadCount, 300, threadCountIncr, MIN, threadCountIncr/2);

    threadCount += threadCountIncr;
    tpGrowth[2] = new ThreadPoolGrowth(threadCount, 600, threadCountIncr, 2*MIN, threadCountIncr/2);

    threadCount += threadCountIncr;
    tpGrowth[3] = new ThreadPoolGrowth(threadCount, SEC, threadCountIncr, 5*MIN, threadCountIncr/2);

    threadCount += threadCountIncr;
    threadCountIncr = 2*numWorkerThreads;
    tpGrowth[4] = new ThreadPoolGrowth(threadCount, 2*SEC, threadCountIncr, 5*MIN, threadCountIncr/2);

    threadCount += threadCountIncr;
    threadCountIncr = 4*numWorkerThreads;
    tpGrowth[5] = new ThreadPoolGrowth(threadCount, 4*SEC, threadCountIncr, 5*MIN, threadCountIncr/2);

    // Integer.MAX_VALUE with a zero increment closes the table, so any count past the earlier
    // stages matches this entry.
    tpGrowth[6] = new ThreadPoolGrowth(Integer.MAX_VALUE, 100, 0, 100, 0);
    GrowingThreadPool tp = new GrowingThreadPool("CldbS3Server", numWorkerThreads, tpGrowth);
    // The pool is capped at 200 whatever the stages say. With 50 workers the stage counts run 50,
    // 100, 150, 200, 250 and 350, so the stages past 200 are bounded by this cap.
    tp.setMaxPoolSize(200);
    rpcHandlersThreadPool = tp;
  }

  /**
   * rpcContext is ignored, so every request shares the single pool.
   */
  public ExecutorService getThreadPool(RpcCallContext rpcContext) {
    return rpcHandlersThreadPool;
  }

}
