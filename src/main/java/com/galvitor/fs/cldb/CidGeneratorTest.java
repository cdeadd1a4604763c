/*
 * Exercises a container-id generator end to end against an in-memory key-value store, and the
 * class is marked @Ignore. Before each test a fresh in-memory database becomes the factory. The
 * test wraps one snapcid table in a scan table, builds the generator over a freshly set-up config
 * table, asks it for one million ids, and writes one entry per returned range back into the
 * snapcid table. The config table must be initialized and opened before CIDGenerator.init and
 * createInstance, which the helper does in that order.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.SnapshotDB;
import com.galvitor.fs.cldb.table.ConfigTable;
import com.galvitor.kvstore.InMemoryKvDatabase;
import com.galvitor.kvstore.KvDatabaseFactory;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;

@Ignore
public class CidGeneratorTest {
  private KvDatabaseFactory kvFactory;
  private static Logger logger = LogManager.getLogger(CidGeneratorTest.class);
  /**
   * Snapshot id stored in every entry that insertCids writes.
   */
  private static final int SNAPSHOT_ID = 256001024;
  @Test
  public void allocCidsTest() throws Exception {
    int numCidsToAlloc = 1000000;
    int startSnapcid = 258000000;
    KvTable<Integer> snapcidsTable = kvFactory.create();
    // Double-brace initializers create anonymous subclasses; snapcidsTable is captured here, so it
    // must stay effectively final.
    IdScanTable scanTable = new IdScanTable(SnapshotDBLiteCidScanner.getInstance()) {
      {
        addTable(snapcidsTable);
      }
    };
    List<IdScanTable> scanTables = new ArrayList<IdScanTable>() {
      {
        add(scanTable);
      }
    };

    CIDGenerator cidGenerator = makeCidGenerator(startSnapcid, scanTables, kvFactory);
    // Each returned entry describes a contiguous range by its start id and count.
    List<CidEntry> cidEntries = cidGenerator.allocateIds(numCidsToAlloc);

    for (CidEntry cidEntry : cidEntries) {
      insertCids(snapcidsTable, SNAPSHOT_ID, cidEntry.startCid, cidEntry.numCids, cidEntry.generation);
    }

  }

  @Before
  public void init() {
    kvFactory = new InMemoryKvDatabase();
  }

  private CIDGenerator makeCidGenerator(int startCid, List<IdScanTable> scanTables, KvDatabaseFactory kvDatabaseFactory)
          throws Exception {
    // The singleton is bound to this test's database, then its table is set up and opened before
    // the generator reads it.
    ConfigTable configTable = ConfigTable.getInstance();
    configTable.init(kvDatabaseFactory);
    configTable.initTable();
    configTable.createAndOpenTable(true);

    CIDGenerator.init(configTable);
    CIDGenerator cidGenerator = CIDGenerator.createInstance(
            SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN + 1,  //min container
            SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX, //max container
            600*1024,   //per container ingest
            2 * 1024 * 1024, //max ingest/sec
            startCid,  // min snapcid
            "snapcidpool",
            1024,
            "cldb.cidgenerator.min.snap.containerid",
            scanTables);
    logger.info(cidGenerator.printAllStats());
    return cidGenerator;
  }

  private int insertCids(KvTable<Integer> table, int snapshotId, int startSnapcid, int count, int generationId) {

    logger.info("Inserting snapcid entry in tables. snapshotId: {} startSnapcid {} count {}", snapshotId, startSnapcid, count);

    SnapshotDB.SnapcidToSnapIdMapEntry snapcidBlockInfo = SnapshotDB.SnapcidToSnapIdMapEntry
            .newBuilder()
            .setSnapshotId(snapshotId)
            .setBlockCount(count)
            .build();

    KvDatabaseOp op = kvFactory.getOperator();
    // Keyed by the range's first snapcid, with the snapshot id and block count as the value;
    // apply's int result is returned to the caller.
    op.insert(table, startSnapcid, snapcidBlockInfo, false);
    return op.apply();
  }
}
