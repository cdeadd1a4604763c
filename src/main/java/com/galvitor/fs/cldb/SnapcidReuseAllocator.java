/*
 * Singleton snapcid allocator that hands every request to a CIDGenerator supplied through init.
 * The generator starts null, so init must run before any other call. allocateId packs the
 * generator's generation and start cid into one long. A generator failure goes to
 * SnapcidAllocator.shutdown, and so does the single-argument seed call, which is not supported
 * here.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;

import java.util.List;

/**
 * Snapcid allocator that hands out snapcids through a CIDGenerator,
 * which allows snapcids to be reused.
 *
 */

public class SnapcidReuseAllocator implements SnapcidAllocatorInterface


{
  private CIDGenerator generator;

  private static SnapcidReuseAllocator s_instance = null;

  public static synchronized SnapcidReuseAllocator getInstance() {
    if (s_instance == null) {
      s_instance = new SnapcidReuseAllocator();
    }
    return s_instance;
  }

  private SnapcidReuseAllocator() {
  }

  /**
     Not supported while cid reuse is in effect; shuts down.
   */
  @Override
  public synchronized void initializeSeed(Integer seed) {
    SnapcidAllocator.shutdown("Cid reuse in effect. Use the other initSnapcidSeed API", new Throwable());
  }

  @Override
  public synchronized int initializeSeed(int cid, int genId) {
    return generator.initContainerGeneratorCursor(cid, genId);
  }

  @Override
  public int getCurrentId() {
    return generator.getCurrentContainerId();
  }

  @Override
  public synchronized long allocateId() throws Exception {
    try {
      CidEntry entry = generator.generateCID();
      // Combines entry.generation and entry.startCid, in that argument order, into one long
      // through Util.makeLongFromInts.
      return Util.makeLongFromInts(entry.generation, entry.startCid);
    }
    catch (Exception e) {
      SnapcidAllocator.shutdown("Could not generate new snapcid", e);
    }
    // Reached only when shutdown returns after a failed generation; -1 then signals that no id was
    // allocated.
    return -1;
  }

  @Override
  public synchronized int getCurrentGenerationId() {
    return generator.getCurrentGenerationNumber();
  }

  @Override
  public CIDGenerator getCIDGenerator() {
    return generator;
  }

  /**
   * Unlike allocateId this is not synchronized, so any locking around bulk allocation is left to
   * the generator.
   */
  @Override
    public List<CidEntry> allocateIds(int numCids) throws Exception {
    return generator.allocateIds(numCids);
  }

  public void init(CIDGenerator cidGenerator) {
    this.generator = cidGenerator;
  }

}
