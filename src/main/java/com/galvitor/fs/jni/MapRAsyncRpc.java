package com.galvitor.fs.jni;

import java.util.LinkedList;

/**
 * A table request that may complete later: it keeps the caller's request object and the queue
 * its completion goes to.
 */
public class MapRAsyncRpc {
  protected Object request;
  protected MapRCallBackQueue cbq;

  public Object getAsyncRequest() {
    return request;
  }

  /** Hands the finished requests and their outcomes to the queue, when there is one. */
  public void callback(LinkedList<Object> requests, LinkedList<Object> replies) {
    if (cbq != null) {
      cbq.add(requests, replies);
    }
  }
}
