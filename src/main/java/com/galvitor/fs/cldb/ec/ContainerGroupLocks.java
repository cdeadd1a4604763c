/*
 * Holds one process-wide HashMapLocks that every caller of getInstance shares.
 */
package com.galvitor.fs.cldb.ec;

import com.galvitor.fs.cldb.util.HashMapLocks;

public class ContainerGroupLocks {

  private final static HashMapLocks INSTANCE = new HashMapLocks();

  static public HashMapLocks getInstance() {
    return INSTANCE;
  }
}
