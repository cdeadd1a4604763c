/*
 * Allocates RW container ids with generation numbers through a CIDGenerator. The constructor
 * builds the generator over the range from CONTAINER_ID_MIN + 1 to CONTAINER_ID_MAX, starts it at
 * the cid read from the configured min-cid tuple, and backs it with tables supplied by
 * RWContainerDB. A failed allocation, and any call to the seed-only initializeSeed, shuts the CLDB
 * down through shutdown.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RWCidReuseAllocator  implements RWCidAllocatorInterface {

    private final static Logger LOG =
            LogManager.getLogger(RWCidReuseAllocator.class);

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private CIDGenerator generator;
    private static RWCidAllocatorInterface s_instance = null;

    public static synchronized RWCidAllocatorInterface getInstance() {
        if (s_instance == null) {
            s_instance = new RWCidReuseAllocator();
        }
        return s_instance;
    }


    public RWCidReuseAllocator() {
        int startCid = getRwCidFromConf();
        // A configured start at or below CONTAINER_ID_MIN, including the 0 returned when no tuple
        // is set, is raised to CONTAINER_ID_MIN + 1.
        if (startCid <= Containers.CONTAINER_ID_MIN)
            startCid = Containers.CONTAINER_ID_MIN + 1;

        int minCid = Containers.CONTAINER_ID_MIN + 1;
        int maxCid = Containers.CONTAINER_ID_MAX;
        int cacheSize = 30 * 1024;
        int batchSize = 100 * 1024;
        generator =
                CIDGenerator.createInstance(minCid, maxCid, cacheSize, batchSize,
                        startCid, "rwcidpool", 64, "cldb.cidgenerator.min.containerid",
                        RWContainerDB.getInstance().getTablesForCidGenerator());
    }

    /**
     * Reads the cid part of a "cid.generation" tuple, so "1234.5" yields 1234 and the generation
     * is dropped. A tuple without a dot is used whole after an error log, and a missing tuple
     * yields 0. A non-numeric cid makes Integer.parseInt throw.
     */
    private int getRwCidFromConf() {
        int cidInConf = 0;
        String tuple = conf.cldbMinRwCidTuple();
        if (tuple != null) {
            int idx = tuple.indexOf('.');
            if (idx != -1) {
                return Integer.parseInt(tuple.substring(0, idx));
            } else {
                cidInConf = Integer.parseInt(tuple);
                LOG.error("value for key '{}' in kvstore is {}, is not in format cid{}generationNumber, using {}",
                        conf.CLDB_CIDGENERATOR_MIN_CONTAINERID, tuple,
                        '.', cidInConf);
            }
        }
        return cidInConf;
    }

    @Override
    public void initializeSeed(int seed) {
        shutdown("Cid reuse in effect. Use the other initializeSeed API", new Throwable());
    }

    @Override
    public synchronized int initializeSeed(int startCid, int generationId) {
        return generator.initContainerGeneratorCursor(startCid, generationId);
    }

    @Override
    public int getCurrentId() {
        return generator.getCurrentContainerId();
    }

    /**
     * Packs the generated entry's generation and start cid into one long via
     * Util.makeLongFromInts; on any exception the CLDB is shut down and -1 is returned.
     */
    @Override
    public long allocateId() throws Exception {
        try {
            CidEntry entry = generator.generateCID();
            return Util.makeLongFromInts(entry.generation, entry.startCid);
        } catch (Exception e) {
            String msg = "generateRwCid: Could not generate new container id";
            LOG.fatal(msg);
            shutdown(msg, e);
            return -1;
        }
    }

    @Override
    public CIDGenerator getGenerator() {
        return generator;
    }

    @Override public synchronized int getCurrentGenerationId() {
        return generator.getCurrentGenerationNumber();
    }

    private void shutdown(final String msg, final Throwable t) {
        CLDBServerHolder.getInstance().getCLDB().shutdown(msg, t);
    }
}
