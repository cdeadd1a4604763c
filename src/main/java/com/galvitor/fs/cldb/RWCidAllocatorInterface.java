/*
 * Operations shared by the RW container id allocators: seeding, reading the current id and
 * generation, and allocating ids.
 */
package com.galvitor.fs.cldb;

public interface RWCidAllocatorInterface {
    void initializeSeed(int seed);

    int initializeSeed(int cid, int genId);

    int getCurrentId();

    long allocateId() throws Exception;

    int getCurrentGenerationId();

    CIDGenerator getGenerator();
}
