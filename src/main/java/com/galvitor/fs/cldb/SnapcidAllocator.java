/*
 * Process-wide singleton for snapshot container ids that forwards every call to a replaceable
 * strategy. It starts with a SimpleSnapcidAllocator, and initReuseAllocator swaps in a
 * SnapcidReuseAllocator, after which all later calls reach the new one. The id range bounds come
 * from the cluster defaults message.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.proto.Common;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnapcidAllocator implements SnapcidAllocatorInterface {
  private static final Logger logger = LogManager.getLogger(SnapcidAllocator.class);
  public static final int SNAPSHOT_CONTAINER_ID_MIN = Common.MapRClusterDefaults.getDefaultInstance().getSnapContainerMin();
  public static final int SNAPSHOT_CONTAINER_ID_MAX = (int)Common.MapRClusterDefaults.getDefaultInstance().getSnapContainerMax();

  /**
   * Delegate for every interface method; it is replaced only by initReuseAllocator.
   */
  private SnapcidAllocatorInterface allocator = new SimpleSnapcidAllocator();
  private static SnapcidAllocator s_instance;

  /**
   * Created lazily under the class lock, so all callers share one instance.
   */
  public static synchronized SnapcidAllocator getInstance() {
    if (null == s_instance) {
      s_instance = new SnapcidAllocator();
    }
    return s_instance;
  }

  @Override
  public void initializeSeed(Integer nextSnapcid) {
    allocator.initializeSeed(nextSnapcid);
  }

  @Override
  public int initializeSeed(int nextSnapcid, int nextGenId) {
    return allocator.initializeSeed(nextSnapcid, nextGenId);
  }

  @Override
  public int getCurrentId() {
    return allocator.getCurrentId();
  }

  @Override
  public long allocateId() throws Exception {
    return allocator.allocateId();
  }

  @Override
  public List<CidEntry> allocateIds(int count) throws Exception {
    return allocator.allocateIds(count);
  }

  @Override
  public int getCurrentGenerationId() {
    return allocator.getCurrentGenerationId();
  }

  @Override
  public CIDGenerator getCIDGenerator() {
    return allocator.getCIDGenerator();
  }

  /**
   * Hook to enable the cid allocator algorithm to change
   * @param reuseAllocator The SnapcidReuseAllocator instance
   */
  public void initReuseAllocator(SnapcidReuseAllocator reuseAllocator) {
    logger.info("Setting the allocator to SnapcidReuseAllocator strategy");
    // Only calls made after this point reach the reuse allocator; state kept in the simple
    // allocator is not carried over.
    allocator = reuseAllocator;
  }

  static void shutdown(String msg, Throwable t) {
    CLDBServerHolder.getInstance().getCLDB().shutdown(msg, t);
  }

}
