/*
 * Checks that the admin row count of a pre-split table matches the rows written. Setup reads the
 * first document from a JSON resource and creates a table split at five keys. It then writes 130
 * copies of that document, spread across all key ranges, flushes, and waits ten seconds before the
 * single test reads the count by table path.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.Table;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.json.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestMapRTabletScanner extends BaseTest {
  private final static Logger _logger = LoggerFactory.getLogger(TestMapRTabletScanner.class);

  private static final String AAAA  = "aaaaa";
  private static final String BBBB  = "bbbbb";
  private static final String CCCC  = "ccccc";
  private static final String DDDD  = "ddddd";
  private static final String EEEE  = "eeeee";
  private static final String FFFF  = "fffff";

  /**
   * Five split keys give six key ranges; rows prefixed "aaaaa" fall below the first split, so
   * every range receives rows.
   */
  private static final String[] SLPITS_KEYS = {BBBB, CCCC, DDDD, EEEE, FFFF};

  private static final String TABLE_NAME = "testtable-" + TestMapRTabletScanner.class.getSimpleName();

  private static Table table;
  private static Path tablePath;
  private static Document document;

  @BeforeClass
  public static void setup_TestMapRTabletScanner() throws IOException{
    // The stream is closed in finally only when the resource was found.
    InputStream testJson = TestMapRTabletScanner.class.getClassLoader().getResourceAsStream("com/galvitor/db/tests/json/complex.json");
    try (DocumentStream stream = Json.newDocumentStream(testJson)) {
      // Only the first document in the stream is kept, and it is written under every row key.
      document = stream.iterator().next();
    } finally {
      if (testJson != null) {
        testJson.close();
      }
    }
    table = DBTests.createOrReplaceTable(TABLE_NAME, SLPITS_KEYS).setOption(Table.TableOption.BUFFERWRITE, false);
    tablePath = table.getPath();
    // 10 + 20 + 30 + 40 + 20 + 10 = 130 rows, the count the test asserts.
    insertRows(table, AAAA, 10);
    insertRows(table, BBBB, 20);
    insertRows(table, CCCC, 30);
    insertRows(table, DDDD, 40);
    insertRows(table, EEEE, 20);
    insertRows(table, FFFF, 10);
    table.flush();

    // Pause before the row count is checked
    try {
      // The ten-second pause gives the row count time to settle; an interrupt is swallowed and
      // setup continues.
      Thread.sleep(10000L);
    } catch (InterruptedException e) {}
  }

  private static void insertRows(Table table, String prefix, long rowCount) {
    for (int i = 0; i < rowCount; ++i) {
      // The index is zero-padded to ten digits, so prefix "ccccc" and i = 7 give
      // "ccccc0000000007". Each key sorts inside the range that starts at its prefix.
      String rowNum = prefix + String.format("%010d", i);
      table.insertOrReplace(rowNum, document);
    }
  }

  @AfterClass
  public static void cleanup_TestMapRTabletScanner() throws IOException{
    if (table != null) {
      table.close();
      DBTests.deleteTables(TABLE_NAME);
    }
  }

  @Test
  public void testMapRTabletScanner() throws IOException {
    long numRows = DBTests.mapradmin().getNumRows(tablePath);
    Assert.assertEquals(130, numRows);
  }
}
