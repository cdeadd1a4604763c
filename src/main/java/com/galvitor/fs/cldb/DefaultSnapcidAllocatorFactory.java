/*
 * Creates the snapshot container id reuse allocator. It builds a CIDGenerator over the snapshot
 * container id range, starting no lower than the id read from configuration, and passes it to the
 * shared SnapcidReuseAllocator. The factory itself is a single instance exposed through
 * getInstance.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultSnapcidAllocatorFactory implements SnapcidAllocatorFactory {
  private static final Logger logger = LogManager.getLogger(DefaultSnapcidAllocatorFactory.class);

  @Override
  public SnapcidReuseAllocator makeReuseAllocator() {
      final int chunkInUseParam = 0x1000 * 150;
      // 1 << 21 = 2,097,152 bytes per chunk.
      final int chunkSizeInBytesExp = 21; // 2 MB
      // never start below the first usable snapshot container id
      final int startCid = Math.max(getSnapCidFromConf(), SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN + 1);
      final List<IdScanTable> scanTables = SnapshotDB.getInstance().getTableForCidGenerator();
      CIDGenerator cidGenerator = CIDGenerator.createInstance(
              SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN + 1 /*min*/,
              SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX,
              chunkInUseParam,
              1 << chunkSizeInBytesExp,
              startCid,
              "snapcidpool",
              1024,
              "cldb.cidgenerator.min.snap.containerid",
              scanTables);
      // The same shared allocator is initialised again on every call with a freshly built
      // generator.
      SnapcidReuseAllocator reuseAllocator = SnapcidReuseAllocator.getInstance();
      reuseAllocator.init(cidGenerator);

      return reuseAllocator;
  }

  /**
   * Reads a "cid.generation" value and returns the part before the first '.'; for example,
   * "5000.7" gives 5000. A value without a dot is parsed whole and an error is logged, and no
   * value gives 0. Non-numeric text throws NumberFormatException.
   */
  private int getSnapCidFromConf() {
    int cidInConf = 0;
    final String tuple = CLDBConfigurationHolder.getInstance().cldbMinSnapCidTuple();
    if (tuple != null) {
      final int idx = tuple.indexOf('.');
      if (idx != -1) {
        return Integer.parseInt(tuple.substring(0, idx));
      }
      cidInConf = Integer.parseInt(tuple);
      logger.error("getSnapCidFromConf: value for key '{}' in kvstore is {}, is not in format cid{}generationNumber, using {}",
              "cldb.cidgenerator.min.snap.containerid", tuple, '.', cidInConf);
    }

    return cidInConf;
  }

  private static SnapcidAllocatorFactory s_instance = new DefaultSnapcidAllocatorFactory();

  public static SnapcidAllocatorFactory getInstance() {
    return s_instance;
  }
}
