/*
 * Skipped by JUnit through @Ignore. initCLDB builds a CLDB and stores its server in the fields,
 * and atestActiveVolume calls it before creating a ContainerUpdateRequest builder.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Ignore;

@Ignore
public class TestActiveVolume
{
  CLDB cldb = null;
  CLDBServer server = null;
  public final static Logger LOG = LogManager.getLogger(TestActiveVolume.class);

  public TestActiveVolume(String name)
  {
  }


  protected void initCLDB()
  {
    System.out.println("setUp called");
    try
    {
      cldb = new CLDB();
      server = cldb.getCLDBServer();
    }
    catch(Exception e)
    {
      System.out.println("Exception during cldb init " + e);
      // Any exception while building the CLDB fails the test at once.
      Assert.assertTrue(false);
    }
  }

  protected void setUp()
  {
  }

  protected void tearDown()
  {
  }

  public void testdummy()
  {
    Assert.assertTrue(true);
  }
  public void atestActiveVolume()
  {
    long volSize = 0;
    long volQuota = 0;
    initCLDB();
    CLDBProto.ContainerUpdateRequest.newBuilder();
  }

}
