/*
 * Caches SSH sessions per user and host so that tasks reuse a live session. Each manager serves
 * one user. A static registry gives out one manager per user name, and a separate default manager
 * is built at class load for the current user. Every access to either map goes through a
 * synchronized method.
 */
package com.galvitor.fs.utils.ssh;

import com.google.common.collect.Maps;
import com.jcraft.jsch.JSchException;

import java.util.Map;

public class SSHSessionManager {
  private static final Map<String, SSHSessionManager> sessionManagerMap = Maps.newHashMap();
  private static final String CURRENT_USER;
  private static final SSHSessionManager DEFAULT_SESSION_MANAGER;

  static {
    String envUserName = System.getenv("MAPR_TEST_USER_NAME");
    // The environment variable wins over the JVM's user.name property, and root is used only when
    // both are absent.
    CURRENT_USER = (envUserName != null) ? envUserName : System.getProperty("user.name", "root");
    DEFAULT_SESSION_MANAGER = new SSHSessionManager(CURRENT_USER);
  }

  private final Map<String, SSHSession> sessionMap = Maps.newHashMap();
  private final String user;

  public SSHSessionManager(String user) {
    this.user = user;
  }

  public synchronized SSHSession getSession(String host) throws JSchException {
    String hostString = user + "@" + host;
    SSHSession session = sessionMap.get(hostString);
    // A dropped session is replaced rather than reconnected, so after shoutdown the next call for
    // that host builds a new SSHSession.
    if (session == null || !session.isConnected()) {
      session = new SSHSession(user, host);
      sessionMap.put(hostString, session);
    }
    return session;
  }

  /**
   * Connected sessions are disconnected but left in the map, and getSession later treats them as
   * stale.
   */
  public synchronized void shoutdown() {
    for (SSHSession session : sessionMap.values()) {
      if (session.isConnected()) {
        session.disconnect();
      }
    }
  }

  public static final synchronized SSHSessionManager getSessionManager(String user) {
    SSHSessionManager manager = sessionManagerMap.get(user);
    if (manager == null) {
      manager = new SSHSessionManager(user);
      sessionManagerMap.put(user, manager);
    }
    return manager;
  }

  /**
   * The default manager is never put in the registry, so getSessionManager with the same user name
   * returns a different instance with its own sessions.
   */
  public static SSHSessionManager getDefaultSessionManager() {
    return DEFAULT_SESSION_MANAGER;
  }
}
