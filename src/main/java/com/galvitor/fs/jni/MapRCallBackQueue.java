package com.galvitor.fs.jni;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Where finished async requests are handed back: each entry is a request and its outcome (null, or
 * the exception it failed with).
 */
public class MapRCallBackQueue {
  public static class Completion {
    public final Object request;
    public final Object reply;

    Completion(Object request, Object reply) {
      this.request = request;
      this.reply = reply;
    }
  }

  private final LinkedBlockingQueue<Completion> done = new LinkedBlockingQueue<Completion>();

  public void add(LinkedList<Object> requests, LinkedList<Object> replies) {
    for (int i = 0; i < requests.size(); i++) {
      done.add(new Completion(requests.get(i), replies.get(i)));
    }
  }

  /** The next finished request, waiting for one. */
  public Completion take() throws InterruptedException {
    return done.take();
  }

  /** The next finished request, or null when none is waiting. */
  public Completion poll() {
    return done.poll();
  }
}
