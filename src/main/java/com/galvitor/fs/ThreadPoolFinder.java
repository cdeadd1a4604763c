package com.galvitor.fs;

import java.util.concurrent.ExecutorService;

/** Picks the thread pool that runs a request, by its call context. */
public interface ThreadPoolFinder {
    ExecutorService getThreadPool(RpcCallContext c);
}
