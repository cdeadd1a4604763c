/*
 * Checks that the query service settings reported by the file system client match the values
 * stored in ZooKeeper on the test cluster. Setup runs shell commands on the cluster: it reads the
 * ZooKeeper connect string from cldb.conf, then reads each query service node with zkCli through
 * getNodeValue, which needs that connect string first. The static fields carry these expected
 * values from setup to the test, which compares them with the client's QueryServiceParam.
 */
package com.galvitor.fs.conf;

import com.google.common.base.Preconditions;
import com.galvitor.fs.FSTests;
import com.galvitor.fs.beans.QueryServiceParam;
import com.galvitor.fs.utils.ssh.RunCommand;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;

import java.io.IOException;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestQueryServiceParam extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestQueryServiceParam.class);
  /**
   * grep exits with 1 when no line matches, so both codes are listed; the setup still asserts 0,
   * so a match is required.
   */
  private static final int[] GREP_SUCCESS_CODES = new int[] {0, 1};

  private static String clusterZkConnect = null;
  private static String clusterId;
  private static String storagePlugin;
  private static String znode;
  private static Boolean enabled;

  @BeforeClass
  public static void setupTestQueryServiceParam() throws Exception {

    // Read the ZooKeeper connect string from /opt/mapr/conf/cldb.conf on the cluster
    RunCommand rc = TestCluster.runCommand(
        "grep '^[^#]*cldb.zookeeper.servers' /opt/mapr/conf/cldb.conf", GREP_SUCCESS_CODES);
    Assert.assertEquals(0, rc.getExitCode());
    String zk_line = rc.getStdOut();
    Assert.assertNotNull(zk_line);
    _logger.debug("Zookeeper connection property from cldb.conf: '{}'", zk_line);
    // The line must hold exactly one '=', e.g. "cldb.zookeeper.servers=h1:5181,h2:5181" yields
    // "h1:5181,h2:5181" after trimming.
    String[] parts = zk_line.split("=");
    Assert.assertEquals(2, parts.length);
    clusterZkConnect = parts[1].trim();

    String enabledStr = getNodeValue("/queryservice/enabled");
    // Boolean.valueOf(null) is false, so a missing enabled node means disabled, and the connection
    // fields below stay null.
    enabled = Boolean.valueOf(enabledStr);

    if (enabledStr != null) {
      clusterId = getNodeValue("/queryservice/connection/clusterid");
      storagePlugin = getNodeValue("/queryservice/connection/storageplugin");
      znode = getNodeValue("/queryservice/connection/znode");
    }
  }

  private static String getNodeValue(String nodeKey) throws Exception {
    // The setup must assign clusterZkConnect before any node is read.
    Preconditions.checkState(clusterZkConnect != null);
    // tail keeps only the last output line, which is taken as the node data; all whitespace is
    // stripped from it before it is returned.
    String cmd =  "/opt/mapr/zookeeper/zookeeper-3*/bin/zkCli.sh -server "
        + clusterZkConnect + " get " + nodeKey +" | tail -n 1";
    RunCommand rc = TestCluster.runCommand(cmd);
    Assert.assertEquals(0, rc.getExitCode());
    String err = rc.getStdErr().toLowerCase();
    if (err.contains("node does not exist"))
      return null;
    return rc.getStdOut().replaceAll("\\s+", "");
  }

  @Test
  public void testQueryServiceParam() throws IOException, InterruptedException {
    QueryServiceParam qsParam = FSTests.maprfs().getQueryServiceParam();
    _logger.debug("QueryServiceParam: {}", qsParam);
    Assert.assertEquals(enabled, qsParam.isEnabled());
    Assert.assertEquals(clusterZkConnect, qsParam.getZookeeperConnect());
    // Connection parameters are compared only when enabled; otherwise their expected values were
    // never read.
    if (enabled) {
      Map<String, String> qsConnect= qsParam.getConnectionParams();
      Assert.assertEquals(clusterId, qsConnect.get("clusterid"));
      Assert.assertEquals(storagePlugin, qsConnect.get("storageplugin"));
      Assert.assertEquals(znode, qsConnect.get("znode"));
    }
  }
}
