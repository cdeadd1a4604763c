/*
 * Hands out read-write container ids from a single counter that only grows, starting at
 * Containers.CONTAINER_ID_MIN or at a seed. Each id is placed in a long through
 * Util.makeLongFromInts with 0 as the first int. The calls that belong to the reuse allocator (the
 * two-int seed and the generation id) shut down the CLDB instead of answering.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleRWCidAllocator implements RWCidAllocatorInterface {

    private static final Logger LOG = LogManager.getLogger(RWCidReuseAllocator.class);
    private final AtomicInteger curContainerId = new AtomicInteger();

    public SimpleRWCidAllocator() {
        curContainerId.set(Containers.CONTAINER_ID_MIN);
    }

    /**
     * Stores nextCid and then increments, so the counter holds nextCid + 1 and the first
     * allocateId after a seed of 100 returns 102.
     */
    public synchronized void initializeSeed(int nextCid) {
        curContainerId.set(nextCid);
        curContainerId.incrementAndGet();
    }

    public int initializeSeed(int nextCid, int nextGenId) { //initCidSeed is not applicable in this case
        shutdown("Cid reuse NOT in effect. Use the other initSnapcidSeed API", new Throwable()); //log & shutdown cldb
        return 0;
    }

    public int getCurrentId() {
        return curContainerId.get();
    }

    /**
     * Refuses once the counter has reached CONTAINER_ID_MAX; because the check precedes the
     * increment, the largest id handed out is CONTAINER_ID_MAX itself. Synchronized so the check
     * and the increment act as one step.
     */
    public synchronized long allocateId() throws Exception {
        if(curContainerId.get() >= Containers.CONTAINER_ID_MAX) {
            if(LOG.isErrorEnabled()) {
                LOG.error("Unable to assign rw container id. Terminating.");
            }
            throw new Exception( "Unable to assign rw container id.");
        }
        return Util.makeLongFromInts(0, curContainerId.incrementAndGet());
    }

    public int getCurrentGenerationId() {
        shutdown("Unsupported call...cid reuse allocator NOT in effect", new Throwable()); //log & shutdown cldb
        return 0;
    }

    public CIDGenerator getGenerator() {
        return null;
    }

    private void shutdown(String msg, Throwable t) {
        CLDBServerHolder.getInstance().getCLDB().shutdown(msg, t);
    }
}
