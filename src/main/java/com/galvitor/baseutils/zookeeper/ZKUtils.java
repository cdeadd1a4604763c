/*
 * Runs three ZooKeeper reads through one retry loop. Each attempt first checks that the handle's
 * session is alive, and an expired or dead session becomes ZKClosedException so the caller can
 * build a new handle. A lost connection is retried; every other KeeperException passes straight
 * out.
 */
package com.galvitor.baseutils.zookeeper;

import java.util.List;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * ZooKeeper reads that retry a lost connection up to a number of times and report a closed or
 * expired session as ZKClosedException.
 */
public class ZKUtils {

  private interface ZkCall<T> {
    T call() throws KeeperException, InterruptedException;
  }

  /**
   * retries counts attempts, not repeats: with 3, connection losses on attempts 1 and 2 are
   * swallowed and the third is rethrown, while 0 or 1 rethrows the first loss; attempts follow
   * each other with no pause.
   */
  private static <T> T withRetries(ZooKeeper zk, int retries, ZkCall<T> call)
      throws KeeperException, InterruptedException, ZKClosedException {
    for (int attempt = 1; ; attempt++) {
      // This is checked before every attempt, so a session that closes between retries ends the
      // loop here instead of making another call.
      if (zk == null || !zk.getState().isAlive()) {
        throw new ZKClosedException("ZooKeeper session is closed", null);
      }
      try {
        return call.call();
      } catch (KeeperException.SessionExpiredException e) {
        throw new ZKClosedException("ZooKeeper session expired", e);
      } catch (KeeperException.ConnectionLossException e) {
        if (attempt >= retries) {
          throw e;
        }
      }
    }
  }

  public static List<String> getZkNodeChildren(ZooKeeper zk, String path, Watcher watcher, int retries)
      throws KeeperException, InterruptedException, ZKClosedException {
    return withRetries(zk, retries, () -> zk.getChildren(path, watcher));
  }

  public static byte[] getData(ZooKeeper zk, String path, Watcher watcher, Stat stat, int retries)
      throws KeeperException, InterruptedException, ZKClosedException {
    return withRetries(zk, retries, () -> zk.getData(path, watcher, stat));
  }

  public static Stat checkZKNodeForExistence(ZooKeeper zk, String path, Watcher watcher, int retries)
      throws KeeperException, InterruptedException, ZKClosedException {
    return withRetries(zk, retries, () -> zk.exists(path, watcher));
  }
}
