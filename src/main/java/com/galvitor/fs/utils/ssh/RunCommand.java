/*
 * Runs the command on an exec channel of the given session and reads its standard output to the
 * end while standard error collects in a buffer. It then waits for the channel to close before
 * taking the exit code. The task returns itself, so the getters give the outcome once run has
 * finished.
 */
package com.galvitor.fs.utils.ssh;

import com.jcraft.jsch.ChannelExec;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs one shell command on a host over SSH; the task's result is the command itself, holding
 * its exit code and its whole standard output and error.
 */
public class RunCommand extends NodeTask<RunCommand> {
  private final String command;
  /**
   * Stays -1 until run finishes, and also when run throws.
   */
  private int exitCode = -1;
  private String stdOut = "";
  private String stdErr = "";

  public RunCommand(String host, String command) {
    super(host);
    this.command = command;
  }

  public RunCommand(String user, String host, String command) {
    super(user, host);
    this.command = command;
  }

  @Override
  protected RunCommand run(SSHSession session) throws Exception {
    ChannelExec channel = session.openExecChannel(command);
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    channel.setErrStream(err);
    channel.setInputStream(null);
    // The stream is taken before connect so that no output is lost.
    InputStream in = channel.getInputStream();
    channel.connect();
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) != -1; ) {
        out.write(buf, 0, n);
      }
      // The end of the output does not mean the exit status is set; it is set only once the
      // channel has closed.
      while (!channel.isClosed()) {
        Thread.sleep(10);
      }
      exitCode = channel.getExitStatus();
      stdOut = new String(out.toByteArray(), StandardCharsets.UTF_8);
      stdErr = new String(err.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      channel.disconnect();
    }
    return this;
  }

  public String getCommand() {
    return command;
  }

  public int getExitCode() {
    return exitCode;
  }

  public String getStdOut() {
    return stdOut;
  }

  public String getStdErr() {
    return stdErr;
  }
}
