/*
 * Lazily builds one shared FileServerWorkAllocator with serialized commands allowed, creating it
 * under the class lock.
 */
package com.galvitor.fs.cldb;

public  class FSVolumeWorkAllocator {
  private static  FileServerWorkAllocator s_instance;
  public static synchronized FileServerWorkAllocator getInstance() {
      if(s_instance == null) {
        s_instance = new FileServerWorkAllocator(true);
      }
      return s_instance;
  }
}
