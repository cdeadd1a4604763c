/*
 * Stress-tests concurrent appends to a list field. Ten records each start with a three-element
 * list in F1. Ten workers, one per record, each apply 100 append mutations through their own table
 * handle. The test then checks that every list reached the expected length. The shared table is
 * created once before the tests with buffered writes turned off, and is closed and deleted after
 * them.
 */
package com.galvitor.db.tests.tableops;

import com.galvitor.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.tests.utils.DBTests;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.StressTest;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.ojai.store.DocumentMutation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(StressTest.class)
public class TestMapRDBWithClusterConcAppend extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestMapRDBWithCluster.class);
  private static final String TABLE_NAME = "testtable-"
      + TestMapRDBWithClusterConcAppend.class.getSimpleName();
  private static Table table;

  @BeforeClass
  public static void startupBeforeClass() throws IOException {
    table = DBTests.createOrReplaceTable(TABLE_NAME);
    // Turns off the table's buffered-write option before any test writes through this handle.
    table.setOption(Table.TableOption.BUFFERWRITE, false);
  }

  @AfterClass
  public static void cleanupAfterClass() throws IOException, Exception {
    if (table != null) {
      table.close();
    }
    DBTests.deleteTables(TABLE_NAME);
  }

  /**
   * Applies its mutations in array order to one record key through a handle it opens by table
   * name. The finally block closes that handle even when an update throws, and the exception then
   * surfaces through the worker's Future.
   */
  public class MutationCallableList implements Callable {
    String tableName;
    DocumentMutation[] mutations;
    String record;
    int tid;

    public MutationCallableList(String tableName, String record,
        DocumentMutation[] mutation, int i) {
      this.tableName = tableName;
      this.mutations = mutation;
      this.record = record;
      this.tid = i;
    }

    @Override
    public Object call() throws Exception {
      Table table = null;
      try {
        table = DBTests.getTable(tableName);
        for (DocumentMutation mutation : mutations) {
          table.update(record, mutation);
          // Flushes after every single update rather than once per batch.
          table.flush();
        }
        System.out.println("Thread " + tid + " done.");
      } finally {
        if (table != null) {
          table.close();
        }
      }
      return null;
    }
  }

  @Test
  public void concurrentWriteTest() throws Exception {
    int nthreads = 10;
    int r;

    // Seeds record0..record9 with F1 = [a, b, c], so every list starts with 3 elements.
    for (r = 0; r < nthreads; r++) {
      Document record = MapRDBImpl.newDocument();
      record.set("F1", Arrays.asList(new String[] { "a", "b", "c" }));
      table.insertOrReplace("record" + r, record);
      table.flush();
    }
    ExecutorService executor = Executors.newFixedThreadPool(nthreads);
    Future<?>[] futures = new Future<?>[nthreads];
    Callable<?>[] workers = new Callable<?>[nthreads];
    DocumentMutation[] mutations;
    int nops = 100;
    int j;
    for (r = 0; r < nthreads; r++) {
      mutations = new DocumentMutation[nops];
      for (j = 0; j < nops; j++) {
        // Each mutation appends four elements: "a", "b", "c" and the loop index j.
        mutations[j] = MapRDBImpl.newMutation().append("F1",
            Arrays.asList(new Serializable[] { "a", "b", "c", j }));
        // Sleeps 100 ms per mutation, so building 10 × 100 mutations takes about 100 seconds
        // before any worker is submitted.
        Thread.sleep(100);
      }
      // Worker r only touches "record" + r, so no two workers update the same record.
      workers[r] = new MutationCallableList(TABLE_NAME, "record" + r, mutations, r);
    }
    for (r = 0; r < nthreads; r++) {
      futures[r] = executor.submit(workers[r]);
    }
    // This will make the executor accept no new threads
    // and finish all existing threads in the queue
    executor.shutdown();
    // Wait until all threads are finish
    while (!executor.isTerminated()) {

    }
    for (r = 0; r < nthreads; r++) {
      // get() rethrows a worker's exception wrapped in ExecutionException, which fails the test.
      futures[r].get();
      _logger.info("validating record" + r);
      Document record = table.findById("record" + r);
      _logger.info("REC " + record);
      // 403 = 3 seeded elements + 100 appends × 4 elements each.
      assertEquals(403, record.getList("F1").size());
    }
  }
}
