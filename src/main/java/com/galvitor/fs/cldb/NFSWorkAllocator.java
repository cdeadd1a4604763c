/*
 * Hands out one lazily created, shared ServerCommandsQueue, built with false, under the class
 * lock.
 */
package com.galvitor.fs.cldb;

public class NFSWorkAllocator
{
  private static ServerCommandsQueue s_instance;

  public static synchronized ServerCommandsQueue getInstance()
  {
    if (s_instance == null) {
      s_instance = new ServerCommandsQueue(false);
    }

    return s_instance;
  }
}
