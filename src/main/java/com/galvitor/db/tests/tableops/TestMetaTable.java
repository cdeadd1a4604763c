/*
 * Checks that a table's meta-table reports plausible tablet ranges, size and row estimates and
 * average row sizes for a loaded primary table and its two secondary indexes, and that tablet
 * counts follow a region merge and a reload. The class setup loads one shared table and builds
 * both indexes, then waits until row counts settle so every test reads stable statistics from the
 * static fields; cleanup deletes it and restores the stats interval. Three tests only read that
 * shared state, with and without query conditions, while the tablet-map test builds and drops its
 * own table.
 */
package com.galvitor.db.tests.tableops;

import com.google.monitoring.runtime.instrumentation.common.com.google.common.collect.Lists;
import com.galvitor.db.MetaTable;
import com.galvitor.db.Table;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.BaseJsonTable;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.TabletInfoImpl;
import com.galvitor.db.impl.scan.ScanStatsImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.scan.ScanStats;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.fs.util.Fids;
import com.galvitor.fs.utils.ssh.RunCommand;
import com.galvitor.fs.utils.ssh.TestCluster;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentConstants;
import org.ojai.DocumentStream;
import org.ojai.json.Json;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestMetaTable extends BaseTest {

  /**
   * Ranges on the age index and the setup row counts below are the numbers the assertions rely on.
   */
  private static final Logger _logger = LoggerFactory.getLogger(TestMetaTable.class);
  private static final String TABLE_NAME = "testtable-" + TestMetaTable.class.getSimpleName();
  private static final String INDEX1_NAME = "idx_age"; //large index with >1 included fields
  private static final String INDEX2_NAME = "idx_state_age";  //small index with no included fields
  private static final int NUM_USERS = 100000;
  private static final int NUM_ADMINS = 1000;   //1% of users
  private static Table table;
  private static Path tablePath;
  private static Collection<IndexDesc> tableIndexColl;
  private static BaseJsonTable keyOnlyIndexTable;
  private static BaseJsonTable keyValueIndexTable;

  /**
   * Never fails the test: any non-blank trimmed output, even on stdout, is only printed to stderr
   * with its stream label, so a failed external command surfaces through the later tablet-count
   * assertions instead.
   */
  private static void checkResult(String streamName, String output) {
    String local = output;
    if (local != null) {
      local = local.trim();
      if (local.length() > 0) System.err.println("error on " + streamName + ": " + local);
    }
  }
  private static void checkResult(RunCommand runCommand) {
    checkResult("stdout", runCommand.getStdOut());
    checkResult("stderr", runCommand.getStdErr());
  }

  @BeforeClass
  public static void setup_TestMetaTable() throws Exception {
    try (InputStream testJson = TestMetaTable.class.getClassLoader()
        .getResourceAsStream("com/galvitor/db/tests/json/for_metatable.json");
         DocumentStream stream = Json.newDocumentStream(testJson)) {
      List<Document> docList = Lists.newArrayList();
      for (final Document document : stream) {
        docList.add(document);
      }
      // Lowered for the duration of the class so scan statistics are reported quickly; cleanup
      // sets it back to 5.
      DBTests.setTableStatsSendInterval(1);
      table = DBTests.createOrReplaceTable(TABLE_NAME, "m")
          .setOption(Table.TableOption.BUFFERWRITE, true);
      tablePath = table.getPath();
      long rowCount = 0;
      // A fixed seed makes the choice of sample document for each row the same on every run, so
      // sizes and age ranges are repeatable.
      Random rnd = new Random(0);
      //create admins
      for (int i=0; i < NUM_ADMINS; i++) {
        // Keys run admin00000 to admin00999 and, below, user00000 to user99999, so every admin key
        // sorts before every user key; the id-condition test depends on that split.
        String rowId = String.format("admin%05d", i);
        table.insertOrReplace(rowId, docList.get(rnd.nextInt(docList.size())));
      }
      rowCount += NUM_ADMINS;
      //create users
      for (int i=0; i < NUM_USERS; i++) {
        String rowId = String.format("user%05d", i);
        table.insertOrReplace(rowId, docList.get(rnd.nextInt(docList.size())));
      }
      rowCount += NUM_USERS;
      // Buffered writes must be flushed before the indexes are built and before row counts can
      // reach the expected 101000.
      table.flush();
      DBTests.createIndex(TABLE_NAME, INDEX1_NAME, new String[]{"age"},
                                     new String[]{"name.first", "name.last", "state"});
      DBTests.createIndex(TABLE_NAME, INDEX2_NAME, new String[] {"state", "age"});
      // Waits on the index flush, the primary row count and the per-index row counts so the
      // meta-table estimates are not read while data is still arriving.
      DBTests.waitForIndexFlush(TABLE_NAME);
      DBTests.waitForRowCount(TABLE_NAME, rowCount);
      DBTests.waitForRowCountFromNC(tablePath, rowCount, 75000);
      tableIndexColl = DBTests.admin().getTableIndexes(tablePath, false);
      Assert.assertEquals(2L, tableIndexColl.size());
      // Relies on the index iteration order: the first index must have one indexed field (the age
      // index with included fields) and the second two, otherwise the size assertions fail here.
      Iterator<IndexDesc> indexItr = tableIndexColl.iterator();
      IndexDesc indexTableDesc = indexItr.next();
      Assert.assertEquals(1L, indexTableDesc.getIndexedFields().size());
      DBTests.waitForRowCount(TABLE_NAME, indexTableDesc.getIndexFid(), rowCount);
      // The age index carries included fields, so it is the key-value index; the two-field
      // state/age index with nothing included becomes the key-only one.
      keyValueIndexTable = (BaseJsonTable) MapRDBImpl.getIndexTable(indexTableDesc);
      indexTableDesc = indexItr.next();
      Assert.assertEquals(2L, indexTableDesc.getIndexedFields().size());
      DBTests.waitForRowCount(TABLE_NAME, indexTableDesc.getIndexFid(), rowCount);
      keyOnlyIndexTable = (BaseJsonTable) MapRDBImpl.getIndexTable(indexTableDesc);
    }
  }

  @AfterClass
  public static void cleanup_TestMetaTable() throws Exception {
    if (table != null) {
      table.close();
      DBTests.deleteTables(TABLE_NAME);
    }
    DBTests.setTableStatsSendInterval(5);
  }

  @Test
  public void test_MetaTable() throws DBException, IOException {
    // Nested try-with-resources closes all three meta-tables in reverse order even when an
    // assertion fails.
    try (MetaTable metaTable0 = table.getMetaTable()) {
      try (MetaTable keyOnlyIndexMetaTable = keyOnlyIndexTable.getMetaTable()) {
        try (MetaTable keyValueIndexMetaTable = keyValueIndexTable.getMetaTable()) {
          ScanStats scanStats0 = metaTable0.getScanStats();
          _logger.info("Primary table scan stats {}.", scanStats0);
          List<ScanRange> scanRanges0 = metaTable0.getScanRanges();
          Assert.assertEquals("Primary table was created with 2 tablets", 2L, scanRanges0.size());
          long avgRowSize0 = metaTable0.getAverageRowSize();
          Assert.assertTrue("Average row size of primary table should be greater than zero", avgRowSize0 > 0);

          ScanStats scanStats1 = keyOnlyIndexMetaTable.getScanStats();
          _logger.info("Small index table scan stats {}.", scanStats1);
          List<ScanRange> scanRanges1 = keyOnlyIndexMetaTable.getScanRanges();
          Assert.assertEquals("Index tables (non-hashed) are created with 1 tablet", 1L, scanRanges1.size());
          // Estimated size must be strictly smaller for each index, while the estimated row count
          // must equal the primary's because every row is indexed once.
          Assert.assertTrue("Primary table should always be bigger than index table",
              scanStats0.getEstimatedSize() > scanStats1.getEstimatedSize());
          Assert.assertEquals("Primary table should have same number of rows as index table",
              scanStats0.getEstimatedNumRows(), scanStats1.getEstimatedNumRows());
          long avgRowSize1 = keyOnlyIndexMetaTable.getAverageRowSize();
          Assert.assertTrue("Average row size of small index table should be greater than zero", avgRowSize1 > 0);

          ScanStats scanStats2 = keyValueIndexMetaTable.getScanStats();
          _logger.info("Large index table scan stats {}.", scanStats2);
          List<ScanRange> scanRanges2 = keyValueIndexMetaTable.getScanRanges();
          Assert.assertEquals("Index tables (non-hashed) are created with 1 tablet", 1L, scanRanges2.size());
          Assert.assertTrue("Primary table should always be bigger than index table",
              scanStats0.getEstimatedSize() > scanStats2.getEstimatedSize());
          Assert.assertEquals("Primary table should have same number of rows as index table",
              scanStats0.getEstimatedNumRows(), scanStats2.getEstimatedNumRows());
          // The included name and state fields are expected to make the key-value index strictly
          // larger than the key-only one.
          Assert.assertTrue("Index table with more fields should always be bigger than the index table with less fields",
              scanStats2.getEstimatedSize() > scanStats1.getEstimatedSize());
          long avgRowSize2 = keyValueIndexMetaTable.getAverageRowSize();
          Assert.assertTrue("Average row size of large index table should be greater than zero", avgRowSize2 > 0);
        }
      }
    }
  }

  @Test
  public void test_MetaTableWithConditionOnNonId() throws DBException, IOException {
    try (MetaTable keyValueIndexMetaTable = keyValueIndexTable.getMetaTable()) {
      // The OR of age < 10 and age > 30 gives two disjoint ranges on the age index; both lie in
      // its one tablet, so the stats report 2 partitions but only 1 tablet.
      QueryCondition cond = MapRDBImpl.newCondition().or()
          .is("age", QueryCondition.Op.LESS, 10)
          .is("age", QueryCondition.Op.GREATER, 30)
          .close().build();
      List<ScanRange> scanRanges = keyValueIndexMetaTable.getScanRanges(cond);
      Assert.assertEquals("Condition should return 2 scan ranges", 2L, scanRanges.size());
      // The cast gives access to partition and tablet counts, which the test reads beyond the
      // ScanStats accessors.
      ScanStatsImpl scanStats = (ScanStatsImpl) keyValueIndexMetaTable.getScanStats(cond);
      _logger.info("scan stats is {}.", scanStats);
      Assert.assertEquals("Condition should return 2 partitions for 2 scan ranges", 2L, scanStats.getPartitionCount());
      Assert.assertEquals("Condition should return 1 tablet since both scan ranges are part of the same tablet",
          1L, scanStats.getTabletCount());
    }
  }

  @Test
  public void test_MetaTableWithConditionOnId() throws DBException, IOException {
    try (MetaTable metaTable0 = table.getMetaTable()) {
      try (MetaTable keyOnlyIndexMetaTable = keyOnlyIndexTable.getMetaTable()) {
        try (MetaTable keyValueIndexMetaTable = keyValueIndexTable.getMetaTable()) {
          // Every user key is at or above "user" and every admin key below it, so on the primary
          // table the condition keeps only user rows, which the assertion expects to fall in a
          // single tablet.
          QueryCondition condtionOnIdField = MapRDBImpl.newCondition()
              .is(DocumentConstants.ID_FIELD, QueryCondition.Op.GREATER_OR_EQUAL, "user").build();
          ScanStats scanStats0 = metaTable0.getScanStats(condtionOnIdField);
          _logger.info("Primary table scan stats {}.", scanStats0);
          List<ScanRange> scanRanges0 = metaTable0.getScanRanges(condtionOnIdField);
          Assert.assertEquals("Condition should prune the scan range to one tablet.", 1L, scanRanges0.size());

          ScanStats scanStats1 = keyOnlyIndexMetaTable.getScanStats(condtionOnIdField);
          _logger.info("Small index table scan stats {}.", scanStats1);
          List<ScanRange> scanRanges1 = keyOnlyIndexMetaTable.getScanRanges(condtionOnIdField);
          Assert.assertEquals("Index tables (non-hashed) are created with 1 tablet", 1L, scanRanges1.size());
          Assert.assertTrue("Primary table should always be bigger than index table",
              scanStats0.getEstimatedSize() > scanStats1.getEstimatedSize());
          // The index tables are keyed by indexed fields, not by id, so the id condition is
          // expected not to shrink their estimates; their row counts must exceed the pruned
          // primary count.
          Assert.assertTrue("Primary table should have lesser number of rows as index table",
              scanStats0.getEstimatedNumRows() < scanStats1.getEstimatedNumRows());

          ScanStats scanStats2 = keyValueIndexMetaTable.getScanStats(condtionOnIdField);
          _logger.info("Large index table scan stats {}.", scanStats2);
          List<ScanRange> scanRanges2 = keyValueIndexMetaTable.getScanRanges(condtionOnIdField);
          Assert.assertEquals("Index tables (non-hashed) are created with 1 tablet", 1L, scanRanges2.size());
          Assert.assertTrue("Primary table should always be bigger than index table",
              scanStats0.getEstimatedSize() * 2 > scanStats2.getEstimatedSize());
          Assert.assertTrue("Primary table should have lesser number of rows as index table",
              scanStats0.getEstimatedNumRows() < scanStats2.getEstimatedNumRows());
          Assert.assertTrue("Index table with more fields should always be bigger than the index table with less fields",
              scanStats2.getEstimatedSize() > scanStats1.getEstimatedSize());
        }
      }
    }
  }

  @Test
  public void test_MetaTableTabletMapVersion() throws Exception {
    // A separate table, hiding the static field, so merging and splitting tablets does not disturb
    // the shared table used by the other tests.
    Table table = DBTests.createOrReplaceTable("testtable-table1", "m")
        .setOption(Table.TableOption.BUFFERWRITE, true);
    try {
    Path tablePath = table.getPath();
    MetaTable metaTable0 = table.getMetaTable();

    List<ScanRange> scanRanges0 = metaTable0.getScanRanges();
    // A freshly created table is expected to start with two tablets; the first one's identifier
    // drives the merge below.
    Assert.assertEquals("Primary table does not have 2 tablets", 2L, scanRanges0.size());

    DBTests.waitForSchemaUpdate();

    //call maprcli table region merge
    ScanRange range0 = scanRanges0.get(0);
    // Each range from getScanRanges is cast to TabletInfoImpl to obtain the tablet fid that the
    // merge command needs.
    TabletInfoImpl tInfo = (TabletInfoImpl) range0;
    String cmd = "maprcli table region merge -path " + tablePath +
        " -fid " + Fids.fidToString(tInfo.getFid());
    _logger.info(cmd);
    RunCommand rc = TestCluster.runCommand(cmd);
    checkResult(rc);
    // The meta-table and table are closed and the table is opened again by path, so the next
    // tablet list is read through a new handle after the merge.
    metaTable0.close();
    table.close();
    table = MapRDBImpl.getTable(tablePath);
    MetaTable metaTable1 = table.getMetaTable();

    List<ScanRange> scanRanges1 = metaTable1.getScanRanges();
    metaTable1.close();
    Assert.assertEquals("Primary table does not have 1 tablet after merge", 1L, scanRanges1.size());

    DBTests.waitForSchemaUpdate();
    //call loadtest utility
    String cmd2 = "/opt/mapr/server/tools/" + "loadtest -isjson true -keysize 128 -valsize 3072 " +
        "-numrows 100000 " + "-table " + tablePath;
    _logger.info(cmd2);
    RunCommand rc2 = TestCluster.runCommand(cmd2);
    checkResult(rc2);

    table.close();
    table = MapRDBImpl.getTable(tablePath);
    MetaTable metaTable2 = table.getMetaTable();
    List<ScanRange> scanRanges2 = metaTable2.getScanRanges();
    metaTable2.close();
    Assert.assertEquals("Primary table does not have 2 tablets after split", 2L, scanRanges2.size());

    } finally {
      // Runs on success and failure alike, so the separate table is always closed and deleted.
      table.close();
      DBTests.deleteTables("testtable-table1");
    }
  }
}
