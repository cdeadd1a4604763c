/*
 * Pairs a set of file server ids with a create-copy flag.
 */
package com.galvitor.fs.cldb.replication;

import java.util.Set;

public class ContainerMasterCopy {
  public Set<Long> fsIds;
  public boolean createCopy;
}
