package com.galvitor.fs.cldb;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Ignore;

/**
 * Simple testing RPC 
 *
 * @see ClusterForTest
 */
@Ignore
public class TestRPC
{
  public static final Logger LOG = LogManager.getLogger (TestHeartBeatFileServer.class);

  /**
   * Starts a test cluster, adds a test server, makes the CLDB
   * read-write and stops the cluster.
   *
   */

  public void testRPC ()
  {
    ClusterForTest cluster = null;
    CLDBServer server = null;

    try {
      cluster = new ClusterForTest ();
      cluster.start ();
      server = cluster.getCLDBServer ();
      cluster.initClientRPC ();
    } catch (Exception e) {
      System.out.println ("Cluster start failed");
      Assert.assertTrue (false);
    }

    System.out.print ("Adding few servers");

    /*
     * Setup virtual file servers
     */
    try {
      Assert.assertTrue (cluster.addTestServer ());

      // The test passes if startup, adding one test server and the switch to read-write all finish
      // with no exception or failed assertion.
      server.becomeReadWrite (cluster.getKvStoreIPAddress ());
    } finally {
      cluster.stop ();
    }
  }
  
}
