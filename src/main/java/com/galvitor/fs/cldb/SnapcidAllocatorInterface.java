/*
 * Contract shared by the snapshot container id allocators: seeding, current id and generation, and
 * single or batch allocation.
 */
package com.galvitor.fs.cldb;

import java.util.List;

public interface SnapcidAllocatorInterface {
  public void initializeSeed(Integer nextCidId);
  public int initializeSeed(int nextCid, final int nextGenId);
  public int getCurrentId();
  public long allocateId() throws Exception;
  public List<CidEntry> allocateIds(int count) throws Exception;
  public int getCurrentGenerationId();
  public CIDGenerator getCIDGenerator() ;
}
