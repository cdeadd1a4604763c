/*
 * Factory contract that builds the reuse strategy for snapshot container ids.
 */
package com.galvitor.fs.cldb;

public interface SnapcidAllocatorFactory {
  public SnapcidReuseAllocator makeReuseAllocator();
}
