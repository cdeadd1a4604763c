/*
 * Base for work done on one remote host over SSH. call() picks the session manager for the task's
 * user, or the default one when the user is null, fetches that host's session, names the thread
 * after it and passes the session to the subclass's run. ack and checkAck handle one-byte status
 * replies.
 */
package com.galvitor.fs.utils.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public abstract class NodeTask<T> implements Callable<T> {
  private static final int SSH_SUCCESS = 0;
  private static final int SSH_ERROR = 1;
  private static final int SSH_FATAL_ERROR = 2;

  private final String host;
  private final String user;

  protected NodeTask(String host) {
    this(null, host);
  }

  protected NodeTask(String user, String host) {
    this.user = user;
    this.host = host;
  }

  @Override
  public T call() throws Exception {
    SSHSessionManager mgr = (user == null) ? SSHSessionManager.getDefaultSessionManager() : SSHSessionManager
            .getSessionManager(user);
    SSHSession session = mgr.getSession(host);
    // The user@host thread name shows in logs which node a pool thread serves, and it stays set
    // after run returns.
    Thread.currentThread().setName(session.getUserName() + "@" + session.getHost());
    return run(session);
  }

  /**
   * Sends the zero status byte that checkAck treats as success, and flushes so it is not left
   * buffered.
   */
  protected void ack(OutputStream out) throws IOException {
    out.write(0);
    out.flush();
  }

  /**
   * Status 0 is returned, 1 or 2 become an IOException reading like "Error: 1. " plus the rest of
   * the line, and any other value, including -1 at end of stream, is returned for the caller to
   * judge.
   */
  protected int checkAck(InputStream in) throws IOException {
    int ack = in.read();
    switch (ack) {
      case SSH_SUCCESS:
        return ack;

      case SSH_ERROR:
      case SSH_FATAL_ERROR:
        StringBuilder sb = new StringBuilder();
        sb.append("Error: " + ack + ". ");
        int ch;
        // read the error message up to the end of the line
        while ((ch = in.read()) != '\n' && ch != -1) {
          sb.append((char) ch);
        }
        throw new IOException(sb.toString());
    }
    return ack;
  }

  protected abstract T run(SSHSession session) throws Exception;

  public String getHost() {
    return host;
  }
}
