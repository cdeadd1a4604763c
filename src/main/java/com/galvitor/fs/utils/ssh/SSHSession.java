package com.galvitor.fs.utils.ssh;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;

/**
 * One SSH connection of a user to a host, authenticated by the user's key (~/.ssh/id_rsa,
 * id_ecdsa or id_ed25519) and checked against ~/.ssh/known_hosts.
 */
public class SSHSession {
  private static final int CONNECT_TIMEOUT_MS = 30000;

  private final String user;
  private final String host;
  private final Session session;

  public SSHSession(String user, String host) throws JSchException {
    this.user = user;
    this.host = host;
    JSch jsch = new JSch();
    File sshDir = new File(System.getProperty("user.home"), ".ssh");
    for (String key : new String[] {"id_rsa", "id_ecdsa", "id_ed25519", "id_dsa"}) {
      File f = new File(sshDir, key);
      if (f.isFile()) {
        jsch.addIdentity(f.getPath());
      }
    }
    File knownHosts = new File(sshDir, "known_hosts");
    if (knownHosts.isFile()) {
      jsch.setKnownHosts(knownHosts.getPath());
    }
    session = jsch.getSession(user, host, 22);
    session.connect(CONNECT_TIMEOUT_MS);
  }

  /** A new channel that runs the command on the host (not yet connected). */
  public ChannelExec openExecChannel(String command) throws JSchException {
    ChannelExec channel = (ChannelExec) session.openChannel("exec");
    channel.setCommand(command);
    return channel;
  }

  public boolean isConnected() {
    return session.isConnected();
  }

  public void disconnect() {
    session.disconnect();
  }

  public String getUserName() {
    return user;
  }

  public String getHost() {
    return host;
  }
}
