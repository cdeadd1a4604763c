/*
 * Keeps its own lazily built FileServerWorkAllocator, separate from the volume allocator's, with
 * serialized commands allowed.
 */
package com.galvitor.fs.cldb;

public  class FSWorkAllocator {
  private static  FileServerWorkAllocator s_instance;
  public static synchronized FileServerWorkAllocator getInstance() {
      if(s_instance == null) {
        s_instance = new FileServerWorkAllocator(true);
      }
      return s_instance;
  }
}
