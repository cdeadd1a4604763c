/*
 * Runs shell commands over SSH on the first CLDB host of the first configured cluster and checks
 * their exit codes. One instance is created at class load and reads the cluster configuration
 * once. Each command is submitted to its cached thread pool as a RunCommand while the caller
 * blocks for the result. Failures are rewrapped as IOException, with a password-less SSH hint when
 * the cause is a JSchException.
 */
package com.galvitor.fs.utils.ssh;

import com.jcraft.jsch.JSchException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.ClusterConf;
import com.galvitor.fs.ShimLoader;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCluster {
  static {
    // Static initializers run in textual order, so this loading is done before the default
    // instance below is created.
    ShimLoader.load();
  }
  private static final Logger _logger = LoggerFactory.getLogger(TestCluster.class);
  /**
   * If the configuration cannot be read, the constructor's IllegalArgumentException surfaces as an
   * ExceptionInInitializerError the first time the class is used.
   */
  private static final TestCluster DEFAULT_TEST_CLUSTER = new TestCluster();
  private static final int[] DEFAULT_SUCCESS_CODE = { 0 };

  private final ExecutorService executor;
  private final ClusterConf clusterConf;
  private final ClusterConf.ClusterEntry defaultCluster;
  private final String firstCLDBHost;

  private TestCluster() {
    executor = Executors.newCachedThreadPool();
    try {
      this.clusterConf = new ClusterConf();
      List<ClusterConf.ClusterEntry> clusters = clusterConf.getClusterList();
      this.defaultCluster = clusters.get(0);
      // Only the first socket address of the first cluster is used. An empty list makes get(0)
      // throw, which the catch turns into IllegalArgumentException.
      this.firstCLDBHost = ((CLDBRpcCommonUtils.SocketAddr) defaultCluster.getSocketAddrsList()
          .get(0))
          .getIpAddr()
          .toString();
    } catch (Exception e) {
      throw new IllegalArgumentException("Unable to parse/initialize mapr-cluster.conf ", e);
    }
  }

  public RunCommand _runCommand(String command) throws IOException {
    // Every ${cldb} placeholder becomes the host address, so "ping ${cldb}" turns into "ping "
    // followed by that address.
    command = command.replace("${cldb}", this.firstCLDBHost);
    RunCommand cmd = new RunCommand(this.firstCLDBHost, command);
    try {
      _logger.debug("Running command [{}] on CLDB host {}", command, firstCLDBHost);
      return executor.submit(cmd).get();
    } catch (InterruptedException | ExecutionException e) {
      IOException ioe = null;
      if (e instanceof InterruptedException) {
        // Catching InterruptedException cleared the interrupt flag, so it is set again for callers
        // up the stack to see.
        Thread.currentThread().interrupt();
      }
      // For an ExecutionException the real failure is its cause, while an interrupt is wrapped as
      // it is.
      Throwable cause = e instanceof InterruptedException ? e : e.getCause();
      if (cause instanceof JSchException) {
        String msg = String
            .format("Remote command execution failed with SSH error. Ensure that password-less SSH is configured from this node to CLDB node (%s).",
                firstCLDBHost);
        ioe = new IOException(msg, cause);
      } else {
        ioe = new IOException(cause);
      }
      _logger.debug(ioe.getMessage(), ioe);
      throw ioe;
    }
  }

  public void shutdown() {
    this.executor.shutdown();
  }

  public static TestCluster getTestCluster() {
    return DEFAULT_TEST_CLUSTER;
  }

  public static RunCommand runCommand(String command) throws Exception {
    return runCommand(command, DEFAULT_SUCCESS_CODE);
  }

  public static RunCommand runCommand(String command, int[] sucessCodes) throws Exception {
    RunCommand rc = getTestCluster()._runCommand(command);
    // The result passes if its exit code equals any listed code. With {0, 1}, exit 1 returns
    // normally and exit 2 throws with the command's stderr. An empty array rejects every result.
    if (Arrays.stream(sucessCodes).noneMatch(code -> code == rc.getExitCode())) {
      throw new IOException("Command [" + rc.getCommand() + "] exited with " + rc.getExitCode() + ": "
          + rc.getStdErr());
    }
    return rc;
  }
}
