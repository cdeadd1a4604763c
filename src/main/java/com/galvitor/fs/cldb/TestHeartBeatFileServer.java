/*
 * Skipped by JUnit through @Ignore. atestHeartBeatFileServer builds a CLDB and takes its server,
 * failing the test on any exception; the other methods do nothing or assert true.
 */
package com.galvitor.fs.cldb;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Ignore;

@Ignore
public class TestHeartBeatFileServer
{
  public final static Logger LOG = LogManager.getLogger(TestHeartBeatFileServer.class);

  public TestHeartBeatFileServer(String name)
  {
  }


  protected void setUp()
  {
  }

  protected void tearDown()
  {
  }

  public void testDummy()
  {
    Assert.assertTrue(true);
  }
  public void atestHeartBeatFileServer()
  {
    CLDB cldb = null;
    CLDBServer server = null;
    try
    {
      cldb = new CLDB();
      server = cldb.getCLDBServer();
    }
    catch(Exception e)
    {
      Assert.assertTrue(false);
    }
  }

}
