/*
 * Ignored concurrency test that runs an adding thread and a dumping thread against one
 * ReplicationHandlerThread at the same time and waits until both finish.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;

import java.util.Properties;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class ReplicationHandlerThreadTest {
  ReplicationHandlerThread handler;

  @Test
  public void testQueues() {
    Thread addTask = new Thread(new AddTask(handler));
    Thread dumpTask = new Thread(new DumpTask(handler));
    addTask.start();
    dumpTask.start();
    try {
      // Joining both threads keeps the test running until both loops end; an interruption is only
      // printed.
      addTask.join();
      dumpTask.join();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  @Before
  public void initialize() {
    try {
      CLDBConfiguration conf = CLDBConfigurationHolder.getInstance(new Properties());
      Assert.assertEquals(conf.NET_TOPOLOGY_SCRIPT_FILE_NAME, "");
    } catch (Exception e) {
      e.printStackTrace();
    }
    // @Before runs ahead of each test, so every test gets a fresh handler.
    handler = new ReplicationHandlerThread(true, null);
  }
}
