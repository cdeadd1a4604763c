/*
 * Runs ZKDataRetrieval against a standalone in-process ZooKeeper server that is started once for
 * the class and shut down after it. One test builds a small /services and /servers tree and checks
 * the maps read at start. It then changes a master node and adds a service, polling until the
 * watches bring each change in. The other test checks that the constructor returns when nothing
 * listens at the given address.
 */
package com.galvitor.baseutils.zookeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ZKDataRetrievalTest {
  static ServerCnxnFactory factory;

  @BeforeClass
  public static void startZooKeeper() throws Exception {
    File dir = Files.createTempDirectory("zk").toFile();
    // 2000 is the server's tick time in milliseconds, and the temporary directory holds both
    // snapshots and logs.
    ZooKeeperServer server = new ZooKeeperServer(dir, dir, 2000);
    // Port 0 lets the system pick a free port, which getLocalPort reads back later; 10 caps the
    // client connections.
    factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
    factory.startup(server);
  }

  @AfterClass
  public static void stopZooKeeper() {
    factory.shutdown();
  }

  @Test
  public void followsServiceMastersThroughWatches() throws Exception {
    String connect = "127.0.0.1:" + factory.getLocalPort();
    ZKDataRetrieval retrieval = new ZKDataRetrieval(connect);
    ZooKeeper zk = retrieval.getZKObject();
    // Parents come before children in the array because a persistent create fails when the parent
    // node is missing.
    for (String p : new String[] {"/services", "/services/nfs", "/services/nfs/node1", "/servers", "/servers/s1"}) {
      zk.create(p, p.getBytes(), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }
    zk.create("/services/nfs/master", "node1".getBytes(), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

    // The data of the master node names the service's master, while getServicesMap lists the
    // service's other children without master.
    assertEquals("node1", retrieval.getServiceToMasterMap().get("nfs"));
    assertEquals(java.util.List.of("node1"), retrieval.getServicesMap().get("nfs"));
    assertEquals(java.util.List.of("/servers/s1"), retrieval.getServersInfo());

    zk.setData("/services/nfs/master", "node2".getBytes(), -1);
    // Watch events arrive asynchronously, so the test polls until a ten-second deadline instead of
    // asserting right after setData.
    long deadline = System.currentTimeMillis() + 10000;
    while (!"node2".equals(retrieval.getServiceToMasterMap().get("nfs")) && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    assertTrue("master change seen through the watch", "node2".equals(retrieval.getServiceToMasterMap().get("nfs")));

    // a new service under /services is added by its name; no entry is made for the root itself
    zk.create("/services/hbase", "h".getBytes(), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    zk.create("/services/hbase/master", "node3".getBytes(), Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    deadline = System.currentTimeMillis() + 10000;
    while (!retrieval.getServicesMap().containsKey("hbase") && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    // a later event seen means the one that added hbase is done
    zk.setData("/services/hbase/master", "node4".getBytes(), -1);
    // This poll reuses the deadline of the hbase wait, so one ten-second limit bounds both polls
    // together.
    while (!"node4".equals(retrieval.getServiceToMasterMap().get("hbase")) && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    assertEquals(new java.util.HashSet<>(java.util.List.of("nfs", "hbase")), retrieval.getServicesMap().keySet());
  }

  @Test(timeout = 60000)
  public void constructorReturnsWhenZooKeeperIsDown() {
    // Nothing normally listens on loopback port 1, so this checks that the constructor does not
    // block while connecting; the 60-second timeout catches a hang.
    ZKDataRetrieval retrieval = new ZKDataRetrieval("127.0.0.1:1");
    assertEquals("127.0.0.1:1", retrieval.getZKString());
  }
}
