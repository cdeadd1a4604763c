/*
 * Runs end-to-end checks of a table client against the cluster named by the configuration, and
 * fails through JUnit assertions when results differ from what is expected. main builds the
 * configuration and runs only the CRUD sequence; the JSON-table and delete checks are separate
 * static methods. Each check first drops any existing table of its name, recreates it with fixed
 * column families through HBaseAdmin, and then opens an HTable on it. The CRUD sequence keeps
 * state across phases: each phase asserts on rows, columns and values left by the phases before
 * it, so its steps must stay in order.
 */
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Assert;

public class TableOps {

  /**
   * Writes NUM_PUT rows into each of NUM_CF families, then alternates deletes, re-puts, one
   * row-level mutation and single-cell atomic operations, checking after each with gets and full
   * scans. Every expected range is derived from the constants, and the index checks assume
   * 4*NUM_DEL does not exceed NUM_PUT, since result[i] is read up to that bound.
   */
  public static void TestBasicCRUD(Configuration config) throws Exception {
    int NUM_CF = 2;
    int NUM_PUT = 1500;
    int NUM_DEL = 15;
    String tableName = "/tblOp";
    HTable table = null;
    String[] cf = new String[NUM_CF];
    for(int i = 0; i < NUM_CF; i++) {
      // With NUM_CF of 2 the families are CF-0 and CF-1.
      cf[i] = "CF-" + i;
    }
    String cq = "cl-qualifier";
    String value = "Value";
    String row = "row";

    /*
     * Delete the table if it exists
     */
    HBaseAdmin admin = new HBaseAdmin(config);
    HTableDescriptor des = new HTableDescriptor(tableName.getBytes());
    des.setName(tableName.getBytes());
    // Removing any earlier table makes the row counts below start from zero.
    if (admin.tableExists(tableName)) {
      admin.deleteTable(tableName);
      System.out.println("deleted table " + tableName);
    }

    // Families must be on the descriptor before createTable, because every put below names one of
    // them.
    for(String cfmy : cf) {
      des.addFamily(new HColumnDescriptor(cfmy.getBytes()));
    }
    admin.createTable(des);
    admin.close();

    /*
     * "put" the data
     */
    table = new HTable(config, tableName);
    // Reused as the row count for each scan and reset to zero before each later scan.
    int numOfRowsAfterDelete = 0;
    int printper = 1000;
    List<Put> puts = new ArrayList<Put>(NUM_PUT);
    long start = System.currentTimeMillis();
    for (int j = 0; j < NUM_CF; j++) {
      System.out.print("CF " + j + " put iter ... ");
      for (int i = 0; i < NUM_PUT; i++ ) {
        // Row i gets two cells in family j: qualifier cq+i with the server timestamp, and
        // qualifier cq+i+i at fixed timestamp 222. String concatenation makes i=3 give
        // cl-qualifier3 and cl-qualifier33, both holding Value3.
        Put put = new Put((row+i).getBytes());
        put.add(cf[j].getBytes(), (cq+i).getBytes(), (value+i).getBytes());
        put.add(cf[j].getBytes(), (cq+i+i).getBytes(), 222, (value+i).getBytes());
        puts.add(put);
        if (i != 0 && (i % printper) == 0) {
          long end = System.currentTimeMillis();
          long diff = end - start;
          start = System.currentTimeMillis();
        }
        // The list is sent and cleared on every iteration, so it never holds more than one Put;
        // the second family's pass writes into the same rows as the first.
        table.put(puts);
        puts.clear();
      }
      System.out.println(" done.");
    }
    // Pushes any buffered puts to the table before the deletes, so the deletes act on stored rows.
    table.flushCommits();

    /*
     * "delete" some data
     */
    System.out.println("Mark "+NUM_DEL+" rows for delete");
    List<Delete> delList = new ArrayList<Delete>();
    Delete delete = null;
    // Whole-row deletes for row0 through row14 remove the cells of both families.
    for (int i = 0; i < NUM_DEL; i++) {
      delete = new Delete((row+i).getBytes());
      delList.add(delete);
    }
    table.delete(delList);
    delList.clear();
    table.flushCommits();

    /*
     * "get" every column qualifier for the row[NUM_DEL] to verify data deleted
     */
    List<Get> gList = new ArrayList<Get>();
    // One Get per row for family j and column cq+i, newest version only; table.get returns results
    // in list order, so result[i] belongs to row i.
    for (int j = 0; j < NUM_CF; j++) {
      System.out.print("CF " + j + " get iter  ... ");
      for (int i = 0; i < NUM_PUT; i++) {
        Get g = new Get((row+i).getBytes());
        g.setMaxVersions(1);
        g.addColumn(cf[j].getBytes(), (cq+i).getBytes());
        gList.add(g);
      }
      Result[] result = table.get(gList);
      if (NUM_PUT != 0) { Assert.assertEquals(NUM_PUT, result.length); }
      // Rows below NUM_DEL must come back empty; every later row must still hold Value+i.
      for (int i = 0; i < NUM_DEL; i++) {
        Assert.assertTrue(result[i].isEmpty());
      }
      for (int i = (NUM_DEL); i < (NUM_PUT != 0 ? result.length : NUM_PUT); i++) {
        Assert.assertFalse(result[i].isEmpty());
        Assert.assertEquals(new String(result[i].getValue(
              cf[j].getBytes(), (cq+i).getBytes())), value+i);
      }
      System.out.println(" done.");
      gList.clear();
    }

    /*
     * Scan the records
     */
    Scan scan = new Scan();
    // A default Scan covers every row; each batch of up to two Results adds its length until next
    // returns null. With the constants this expects 1500 - 15 = 1485 rows.
    ResultScanner scanner = table.getScanner(scan);
    Result[] rr;
    System.out.print("Start scanning...");
    while((rr = scanner.next(2)) != null) {
      numOfRowsAfterDelete += rr.length;
    }
    System.out.println(" done. Got " + numOfRowsAfterDelete + " rows.");
    scanner.close();
    if (NUM_PUT != 0) { Assert.assertEquals(NUM_PUT-NUM_DEL, numOfRowsAfterDelete); }

    // Add the deleted rowkeys back
    for (int j = 0; j < NUM_CF; j++) {
      for (int i = 0; i < NUM_DEL; i++) {
        Put put = new Put((row+i).getBytes());
        put.add(cf[j].getBytes(), (cq+i).getBytes(), (value+i).getBytes());
        table.put(put);
      }
    }
    table.flushCommits();
    System.out.println("Added the first " + NUM_DEL + " rowkey's back.");

    // This count is printed but not asserted; all NUM_PUT rows exist again at this point.
    System.out.print("Start scanning...");
    scanner = table.getScanner(scan);
    numOfRowsAfterDelete = 0;
    while((rr = scanner.next(2)) != null) {
      numOfRowsAfterDelete += rr.length;
    }
    scanner.close();
    System.out.println(" done. Got " + numOfRowsAfterDelete + " rows.");

    // delete next NUM_DEL
    for(int i = (NUM_DEL); i < (2*NUM_DEL); i++) {
      delete = new Delete((row+i).getBytes());
      delList.add(delete);
    }
    table.delete(delList);
    table.flushCommits();
    delList.clear();
    System.out.println("Deleted " + NUM_DEL + " to " + (2*NUM_DEL) + " rowkeys.");

    // Expects rows 15 to 29 empty, rows 0 to 14 restored with Value+i, and rows from 30 on
    // unchanged.
    for (int j = 0; j < NUM_CF; j++) {
      System.out.print("CF " + j + " get iter  ... ");
      for (int i = 0; i < NUM_PUT; i++) {
        Get g = new Get((row+i).getBytes());
        g.setMaxVersions(1);
        g.addColumn(cf[j].getBytes(), (cq+i).getBytes());
        gList.add(g);
      }
      Result[] result = table.get(gList);
      if (NUM_PUT != 0) { Assert.assertEquals(NUM_PUT, result.length); }
      for(int i = (NUM_DEL); i < (2*NUM_DEL); i++) {
        if (NUM_PUT != 0) Assert.assertTrue(result[i].isEmpty());
      }
      for(int i = 0; i < NUM_DEL; i++) {
        Assert.assertFalse(result[i].isEmpty());
        Assert.assertEquals(new String(result[i].getValue(
              cf[j].getBytes(), (cq+i).getBytes())), value+i);
      }
      for(int i = (2*NUM_DEL); i < (NUM_PUT != 0 ? result.length : NUM_PUT); i++) {
        Assert.assertFalse(result[i].isEmpty());
        Assert.assertEquals(new String(result[i].getValue(
              cf[j].getBytes(), (cq+i).getBytes())), value+i);
      }
      System.out.println(" done.");
      gList.clear();
    }

   /*
     * Scan the records
     */
    numOfRowsAfterDelete = 0;
    scan = new Scan();
    scanner = table.getScanner(scan);
    System.out.print("Start scanning...");
    // Still 1485 rows expected: 15 rows were restored and a different 15 removed.
    while((rr = scanner.next(26)) != null) {
      numOfRowsAfterDelete += rr.length;
    }
    System.out.println(" done. Got " + numOfRowsAfterDelete + " rows.");
    scanner.close();
    if (NUM_PUT != 0) Assert.assertEquals(NUM_PUT-NUM_DEL, numOfRowsAfterDelete);

    /*
    * RowMutations on a row + some deletes for row0
    */
    System.out.print("Start RowMut for row0 to 10x value and del some colQual ... ");
    int idx = 0;
    // Every Put and Delete added to mt targets row0, and mutateRow applies them as one row
    // operation. Each put rewrites column cq+i of row0 to value+i*10; multiplication binds before
    // concatenation, so i=2 stores Value20. The test then expects the deletes of cq30 to cq59 in
    // each family to leave those columns empty, even though the same mutation also puts them.
    RowMutations mt = new RowMutations((row+idx).getBytes());
    for (int j = 0; j < NUM_CF; j++) {
      for (int i = 0; i < NUM_PUT; i++) {
        Put p = new Put((row+idx).getBytes());
        p.add(cf[j].getBytes(), (cq+i).getBytes(), (value+i*10).getBytes());
        mt.add( p );
      }
      /*
       * Now delete all cf, col from 2*NUM_DEL to NUM_DEL*4 for Row 0 e.g.
       */
      for (int i = (2*NUM_DEL); i < (4*NUM_DEL); i++) {
        Delete d = new Delete((row+idx).getBytes());
        d.deleteColumn(cf[j].getBytes(), (cq+i).getBytes());
        mt.add(d);
      }
    }
    table.mutateRow(mt);
    System.out.println(" done.");

    /*
     * Scan the records again
     */
    numOfRowsAfterDelete = 0;
    // row0 already existed, so the mutation leaves the count at 1485.
    scan = new Scan();
    scanner = table.getScanner(scan);
    System.out.print("Start scanning...");
    while((rr = scanner.next(26)) != null) {
      numOfRowsAfterDelete += rr.length;
    }
    System.out.println(" done. Got " + numOfRowsAfterDelete + " rows.");
    scanner.close();
    if (NUM_PUT != 0) Assert.assertEquals(NUM_PUT-NUM_DEL, numOfRowsAfterDelete);


    /*
     * Get row 0 and verify the colQuals from 2*NUM_DEL to 4*NUM_DEL are deleted and the rest are 10x i.e. value+i*10
     */
    for (int j = 0; j < NUM_CF; j++) {
      System.out.print("CF " + j + " get iter ...");
      for (int i = 0; i < NUM_PUT; i++) {
        Get g = new Get((row+idx).getBytes());
        g.setMaxVersions(1);
        g.addColumn(cf[j].getBytes(), (cq+i).getBytes());
        gList.add(g);
      }
      Result[] result = table.get(gList);
      if (NUM_PUT != 0) Assert.assertEquals( NUM_PUT, result.length);
      /*
       * Test all columns from 2*NUM_DEL to 4*NUM_DEL to be deleted
       * Test the rest are 10x value and see if mutations applied
       */
      for(int i = (2*NUM_DEL); i < (4*NUM_DEL); i++) {
        Assert.assertTrue(result[i].isEmpty());
      }
      for(int i = 0; i < (2*NUM_DEL); i++) {
        Assert.assertEquals(new String(result[i].getValue(
                cf[j].getBytes(), (cq+i).getBytes())), value+i*10);
      }
      for(int i = (4*NUM_DEL); i < (NUM_PUT != 0 ? result.length : NUM_PUT); i++) {
        Assert.assertEquals(new String(result[i].getValue(
                cf[j].getBytes(), (cq+i).getBytes())), value+i*10);
      }
      System.out.println(" done");
      gList.clear();
    }

    // ------------------------------------- atomic increment test -------------------------------------//
    {
      // The row key is the bare string row, distinct from row0 to row1499, and the earlier scans
      // have already run. The cell holds the 8-byte long 1 produced by Bytes.toBytes, the encoding
      // that Increment adds to.
      Put put = new Put(row.getBytes());
      long initVal = 1l;
      put.add(cf[0].getBytes(), (cq + "0").getBytes(), Bytes.toBytes(initVal));
      table.put(put);
      //Increment Row with column 0, +5
      table.flushCommits();
      Increment incr = new Increment(row.getBytes());
      incr.addColumn(cf[0].getBytes(), (cq + "0").getBytes(), 5);
      // 1 + 5 = 6; the check decodes the stored 8 bytes with getLong.
      table.increment(incr);
      table.flushCommits();
      Get g = new Get(row.getBytes());
      g.addColumn(cf[0].getBytes(), (cq + "0").getBytes());
      Result result = table.get(g);
      ByteBuffer rbb = result.getValueAsByteBuffer(cf[0].getBytes(), (cq + "0").getBytes());
      Assert.assertEquals(rbb.getLong(), 6l);
      System.out.println("Increment test done.");
    }
    // ------------------------------------- atomic increment test ends ---------------------------------//
    // ------------------------------------- CheckAndPut test -------------------------------------------//
    {
      //  value is 6 in the previous test and if CheckAndPut succeeds, it should be +15 from initVal
      Put p1 = new Put(row.getBytes());
      long initVal = 1l;
      p1.add(cf[0].getBytes(), (cq + "0").getBytes(), Bytes.toBytes(initVal + 15l));
      // p1 is applied only if the cell currently equals the 8-byte encoding of 6, the value left
      // by the increment. On success the cell becomes 1 + 15 = 16 and the call returns true.
      boolean capRet = table.checkAndPut(row.getBytes(), cf[0].getBytes(), (cq + "0").getBytes(), Bytes.toBytes(6l), p1);
      Assert.assertEquals(capRet, true);
      Get g = new Get(row.getBytes());
      g.addColumn(cf[0].getBytes(), (cq + "0").getBytes());
      Result result = table.get(g);
      ByteBuffer rbb = result.getValueAsByteBuffer(cf[0].getBytes(), (cq + "0").getBytes());
      Assert.assertEquals(rbb.getLong(), 16l);
      System.out.println("CheckAndPut done.");
    }
    // --------------------------------------- CheckAndPut test ends ------------------------------------//
    // --------------------------------------- Append test -----------------------------------------------//
    {
      /*
       * The Append operation add the specified value to existing, or if non-existing,
       * simply add the value to HBase and return it
       */
      System.out.print("Appending... ");
      // Append places the byte of "v" after the stored eight bytes. getLong reads a long from the
      // start of the value, so the expected result stays 16.
      Append apnd = new Append(row.getBytes());
      apnd.add(cf[0].getBytes(), (cq + "0").getBytes(), "v".getBytes());
      table.append(apnd);
      table.flushCommits();
      Get g = new Get(row.getBytes());
      g.addColumn(cf[0].getBytes(), (cq + "0").getBytes());
      Result result = table.get(g);
      ByteBuffer rbb = result.getValueAsByteBuffer(cf[0].getBytes(), (cq + "0").getBytes());
      Assert.assertEquals(rbb.getLong(), 16l);
      System.out.println(" done.");
    }
    //------------------------------------------ Append test ends --------------------------------------//
  }
  
  /**
   * Creates a table with one family, default, and passes only if opening it with HTable throws
   * UnsupportedOperationException or IOException. If the constructor returns, Assert.fail throws
   * an AssertionError, which neither catch clause handles, so the method fails.
   */
  public static void JSONTest(Configuration config) throws Exception {
    String tableName = "/JSONtblOp";
    HTable table = null;
    
    HBaseAdmin admin = new HBaseAdmin(config);
    HTableDescriptor des = new HTableDescriptor(tableName.getBytes());
    des.addFamily(new HColumnDescriptor("default".getBytes()));
    if (admin.tableExists(tableName)) {
      admin.deleteTable(tableName);
      System.out.println("deleted table " + tableName);
    }
    admin.createTable(des);
    admin.close();
    /*
     * JSON table is not meant to be used by regular API
     */
    try {
      table = new HTable(config, tableName);
      Assert.fail("JSON table cannot be allowed to use HBase API's.");
    } catch (UnsupportedOperationException uoe) {
      // works as expected
      System.out.println("JSON table test to not use HBase API done.");
    } catch (IOException rte) {
      System.out.println("JSON table test to not use HBase API done.");
    }
  }

  /**
   * Writes one row with five timestamped columns in each of two families, then sends a series of
   * Delete shapes against it. Nothing is read back, so a run passes when none of the calls throws.
   * Any exception is printed and the JVM exits with status 1.
   */
  public static void TestDeletes(Configuration config) throws Exception {
    String cq = "cl-qualifier";
    String value = "Value";
    String row = "row";

    String tableName = "/t12731";
    String cf1 = "fam0";
    String cf2 = "fam1";
    HBaseAdmin admin = new HBaseAdmin(config);
    // Disables the table before deleting it.
    if (admin.tableExists(tableName)) {
      admin.disableTable(tableName);
      admin.deleteTable(tableName);
      System.out.println("deleted old table");
    }
    HTableDescriptor des = new HTableDescriptor(tableName.getBytes());
    for(int i = 0; i < 2; i++) {
      des.addFamily(new HColumnDescriptor("fam" + i));
    }

    HTable myTable = null;
    try {
      admin.createTable(des);
      System.out.println("created table");
      admin.close();
      myTable = new HTable(config, tableName);
      // With auto-flush on, each put and delete is sent as it is called.
      myTable.setAutoFlush(true);
      /*
       * Put some test rows
       */
      List<Put> pList = new ArrayList<Put>();
      // All five Puts target the same row: put i writes qualifier cq+i in both families at
      // timestamp 20+i, so cl-qualifier2 carries timestamp 22.
      for (int i = 0; i < 5 ; i++) {
        Put p = new Put(row.getBytes());
        p.add(cf1.getBytes(), new String(cq+i).getBytes(), 20+i, new String(
            cf1+value+i).getBytes());
        p.add(cf2.getBytes(), new String(cq+i).getBytes(), 20+i, new String(
            cf2+value+i).getBytes());
        pList.add(p);
      }
      myTable.put(pList);
      myTable.flushCommits();
      /*
       * Delete the CF, columns
       */
      Delete d = new Delete(row.getBytes());
      // Combines a family delete, a single-version column delete and an all-versions column delete
      // in one request.
      d.deleteFamily(cf1.getBytes());
      d.deleteColumn(cf1.getBytes(), new String(cq + "1").getBytes());
      d.deleteColumns(cf1.getBytes(), new String(cq+"0").getBytes());
      myTable.delete(d);
      System.out.println("Delete CF + specific column done");
      /*
       * Delete CF, specific versions of a col
       */
      d.deleteFamily(cf1.getBytes());
      d.deleteColumn(cf1.getBytes(), new String(cq+"0").getBytes(), 20);
      myTable.delete(d);
      System.out.println("Delete CF + specific column + ts done");
      /*
       * Delete CF with ts, col with ts greater than delete CF
       */
      d.deleteFamily(cf1.getBytes(), 20);
      d.deleteColumn(cf1.getBytes(), new String(cq+"0").getBytes(), 21);
      myTable.delete(d);
      System.out.println("Delete CF ts < specific column ts - done");
      /*
       * Delete CF with ts, and a few columns with ts
       */
      d.deleteFamily(cf1.getBytes(), 21);
      d.deleteColumn(cf1.getBytes(), new String(cq+"0").getBytes(), 22);
      d.deleteColumn(cf1.getBytes(), new String(cq+"1").getBytes(), 23);
      myTable.delete(d);
      System.out.println("Delete CF + multicolumn + ts done");
      /*
       * Delete CF at a few ts'
       */
      d.deleteFamily(cf1.getBytes(), 21);
      d.deleteFamily(cf1.getBytes(), 22);
      myTable.delete(d);
      System.out.println("Delete CF @ 2 ts done");
      /*
       *  Delete @ ts, CF and specific columns
       */
      d.deleteFamily(cf1.getBytes(), 21);
      d.deleteFamily(cf1.getBytes(), 22);
      d.deleteFamily(cf1.getBytes(), 20);
      d.deleteColumn(cf1.getBytes(), new String(cq+"0").getBytes());
      d.deleteColumn(cf1.getBytes(), new String(cq+"1").getBytes());
      d.deleteColumn(cf1.getBytes(), new String(cq+"3").getBytes(), 22);
      myTable.delete(d);
      System.out.println("Delete CF ts + delete CF + specific column done");
      /*
       * Delete 2 CF's
       */
      d = new Delete(row.getBytes());
      d.deleteFamily(cf2.getBytes(), 22);
      d.deleteColumn(cf2.getBytes(), new String(cq+"0").getBytes());
      myTable.delete(d);
      System.out.println("Delete 2 CF's done");
      /*
       * Delete 2 CF + specific column
       */
      d.deleteColumn(cf2.getBytes(), new String(cq+"0").getBytes());
      myTable.delete(d);
      System.out.println("Delete 2 CF + specific column done");
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    } finally {
      if (myTable != null) {
        myTable.close();
      }
    }
  }

  /**
   * Runs only TestBasicCRUD. A first argument of -debug sets the fs.mapr.trace key to debug. Any
   * exception is printed, and Assert.fail then rethrows it as an AssertionError carrying the
   * message.
   */
  public static void main(String[] args) throws Exception {

    try {
      Configuration config = HBaseConfiguration.create();
      if (args.length != 0 && args[0].equals("-debug")) {
        config.set("fs.mapr.trace", "debug");
      }
      TestBasicCRUD(config);
    } catch (Exception ie) {
      ie.printStackTrace();
      Assert.fail(ie.getMessage());
    }
  } // end main
} // end class
