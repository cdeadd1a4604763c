/*
 * JUnit tests that register four file servers at topology paths in the shared TopoGraph singleton,
 * then check its node counts for one subtree, node count overall and rack count. Setup runs once,
 * linking the graph to the Topology singleton, adding the servers and refreshing node selectors
 * before any test reads a count.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;

import java.util.Properties;

import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * JUnit skips every test in this class while this annotation is present.
 */
@Disabled
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class NodeSelectorTest {
  private CLDBConfiguration conf;
  private Topology topology;
  private TopoGraph topoGraph;

  /**
   * The per-class lifecycle lets this non-static method run once and fill the instance fields all
   * tests share.
   */
  @BeforeAll
  void setUpBeforeClass() throws Exception {

    conf = CLDBConfigurationHolder.getInstance(new Properties());
    topology = Topology.getInstance();
    topoGraph = TopoGraph.getInstance();
    topoGraph.setOuterClass(topology);

    // Three servers sit at or under /a and one at /d, so the /a counts expect 3 and the total 4.
    FileServer fs = Util.allocFileServer(1, "/a", null);
    topoGraph.addFileServer(fs.getLocation(), fs);
    fs = Util.allocFileServer(2, "/a/b", null);
    topoGraph.addFileServer(fs.getLocation(), fs);
    fs = Util.allocFileServer(3, "/a/c", null);
    topoGraph.addFileServer(fs.getLocation(), fs);
    fs = Util.allocFileServer(4, "/d", null);
    topoGraph.addFileServer(fs.getLocation(), fs);

    topoGraph.refreshNodeSelectors();

  }

  @Test
  void testGetNumNodesInTopology() {
    Assertions.assertEquals(3, topoGraph.getNumNodesInTopology("/a"));
  }

  @Test
  void testGetNumNodes() {
    Assertions.assertEquals(4, topoGraph.getNumNodes());
  }

  @Test
  void testGetNumRacksInTopology() {
    // The three servers under /a sit at three distinct paths, /a, /a/b and /a/c, so the expected
    // rack count matches the node count.
    Assertions.assertEquals(3, topoGraph.getNumRacksInTopology("/a"));
  }
}
