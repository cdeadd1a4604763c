/*
 * Skipped by JUnit through @Ignore. testContainerCreate starts a ClusterForTest, fetches its CLDB
 * server, sets up client RPC, then stops the cluster.
 */
package com.galvitor.fs.cldb;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Ignore;

/**
 * Unit test for containers.
 */
@Ignore
public class TestContainers
{
  public final static Logger LOG = LogManager.getLogger(TestContainers.class);

  public void testDummy()
  {

  }
  public void testContainerCreate()
  {
    ClusterForTest cluster = null;
    CLDBServer server = null;
    String volumePath = "/";
    String costCentreName = "CLDBDefaultCostCentre";
    java.util.Map<String,String> cclist = new HashMap<String,String>();
    boolean started = false;

    try {
        cluster = new ClusterForTest();
        cluster.start();
        started = true;
        server = cluster.getCLDBServer();
        cluster.initClientRPC();
    } catch (Exception e) {
        e.printStackTrace();
        System.out.println("Cluster start failed " + e);
        // The cluster is stopped only when start returned, so a failure in getCLDBServer or
        // initClientRPC does not leave it running.
        if (started) {
          cluster.stop();
        }
        // The failed assertion throws, so the stop below is reached only after setup succeeded.
        Assert.assertTrue(false);
    }

    System.out.print("Adding few servers");
    cluster.stop();
  }
}
