/*
 * Process-wide singleton that forwards every container id call to an inner allocator. The inner
 * allocator starts as a SimpleRWCidAllocator and can be switched to the reuse allocator singleton.
 * initReuseAllocator, getCurrentId, allocateId, getCurrentGenerationId and getGenerator
 * synchronize on this instance.
 */
package com.galvitor.fs.cldb;

public class RWCidAllocator implements RWCidAllocatorInterface {
    private RWCidAllocatorInterface allocator;

    private static RWCidAllocator s_instance = null;

    public static synchronized RWCidAllocator getInstance() {
        if (s_instance == null) {
            s_instance = new RWCidAllocator();
        }
        return s_instance;
    }

    private RWCidAllocator() {
        allocator = new SimpleRWCidAllocator();
    }

    @Override
    public void initializeSeed(int seed) {
        allocator.initializeSeed(seed);
    }

    @Override
    public int initializeSeed(int cid, int genId) {
        return allocator.initializeSeed(cid, genId);
    }

    @Override public synchronized int getCurrentId() {
        return allocator.getCurrentId();
    }

    @Override public synchronized long allocateId() throws Exception {
        return allocator.allocateId();
    }

    @Override public synchronized int getCurrentGenerationId() {
        return allocator.getCurrentGenerationId();
    }

    @Override
    public synchronized CIDGenerator getGenerator() {
        return allocator.getGenerator();
    }

    /**
     * After this switch, the single-argument initializeSeed shuts the CLDB down, so seeding must
     * use initializeSeed(cid, genId).
     */
    public synchronized void initReuseAllocator() {
        allocator = RWCidReuseAllocator.getInstance();
    }
}
