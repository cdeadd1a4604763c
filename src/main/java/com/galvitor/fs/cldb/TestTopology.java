package com.galvitor.fs.cldb;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Ignore;

/**
 * Simple testing for topolgy code in CLDB
 *
 * @see CLDB
 */
@Ignore
public class TestTopology
{
  public static final Logger LOG = LogManager.getLogger (TestTopology.class);
  
  /**
   * Construct a test case with the specified name.
   *
   * @param name name of the test case
   *
   */

  public TestTopology (String name)
  {
  }

  /**
   * Setup the test case.
   */
  protected void setUp ()
  {
  }

  /**
   * Shutdown the test case.
   */
  protected void tearDown ()
  {
  }

  /**
   * Creates a CLDB and fetches its server.
   */

  public void testAddRemoveFileServer ()
  {
    // Only construction of a CLDB and retrieval of its server are checked; an exception from
    // either fails the test, and no file servers are added or removed.
    CLDB cldb = null;
    CLDBServer server = null;
    
    try {
      cldb = new CLDB ();
      server = cldb.getCLDBServer();
    } catch (Exception e) {
      Assert.assertTrue (false);
    }
  }

  /**
   * Creates a CLDB and fetches its server.
   */

  public void testAddRemoveFileServerNoRacks ()
  {
    CLDB cldb = null;
    CLDBServer server = null;

    try {
      cldb = new CLDB();
      server = cldb.getCLDBServer();
    } catch (Exception e) {
      Assert.assertTrue (false);
    }

}

  

}
