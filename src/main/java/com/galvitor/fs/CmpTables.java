/*
 * Checks that two tables hold the same rows by scanning both in parallel, with one task per region
 * of the source table. run sets the filesystem and table implementation classes, parses the
 * options, opens both tables and submits a LoaderThread for each source region to a fixed pool.
 * Each task scans the same key range on both tables and compares the rows pair by pair. Tasks
 * share the match counter and the failure flag, and run reads both only after every task has
 * ended.
 */
package com.galvitor.fs;

import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CmpTables extends Configured implements Tool {
  String srcPath;
  String dstPath;
  /**
   * Sets the pool size only, not the number of tasks: there is still one task per source region,
   * so with 40 regions and the default 16, the extra tasks wait in the pool's queue.
   */
  int numThreads = 16;
  HTable srcTable;
  HTable dstTable;
  /**
   * Shared by all tasks; incremented only after compareResults has accepted a row pair.
   */
  AtomicLong numRowsMatched;
  boolean misMatchOrError = false; // used to detect failure during compare
  /**
   * Comma-separated family names from -cfs; when null, no family is added and the scan reads every
   * family.
   */
  String cfStr;

  class LoaderThread implements Runnable {
    byte[] startKey;
    byte[] endKey;
    int myid;

    LoaderThread(int id, byte[] s, byte[] e) {
      this.myid = id;
      this.startKey = s;
      this.endKey = e;
    }

    public void run() {
      ResultScanner srcScanner = null;
      ResultScanner dstScanner = null;
      try {
        // One Scan object drives both scanners, so both tables are read over the same key range
        // and families. The range comes from the source table's regions only.
        Scan scan = new Scan(startKey, endKey);
        if (cfStr != null) {
          StringTokenizer st = new StringTokenizer(cfStr, ",");
          while (st.hasMoreTokens()) {
            scan.addFamily(st.nextToken().getBytes());
          }
        }
        // With no argument this asks for all versions, so every stored version of each cell takes
        // part in the comparison.
        scan.setMaxVersions();

        srcScanner = srcTable.getScanner(scan);
        dstScanner = dstTable.getScanner(scan);

        Result srcRes = srcScanner.next();
        Result dstRes = dstScanner.next();
        Result srcResPrev = null;
        Result dstResPrev = null;

        // stop compare as soon as we reach the end of either scanner
        // if the two tables do not match, compareResults() call below
        // will throw an exception and we terminate
        while (srcRes != null || dstRes != null) {
          // One scanner ended while the other still has rows, so the tables differ in row count.
          // For example, with 5 source rows and 6 destination rows, the 6th pass finds srcRes null
          // and throws.
          if (srcRes == null) {
            System.err.println("scanner on " + srcPath + " ended prematurely");
            if (srcResPrev != null) {
              System.err.println("last row on " + srcPath + ": " + srcResPrev);
            }
            throw (new Exception("table mismatch"));
          }

          if (dstRes == null) {
            System.err.println("scanner on " + dstPath + " ended prematurely");
            if (dstResPrev != null) {
              System.err.println("last row on " + dstPath + ": " + dstResPrev);
            }
            throw (new Exception("table mismatch"));
          }
          // Throws when the two rows differ; the catch below turns that into the shared failure
          // flag.
          Result.compareResults(srcRes, dstRes);
          srcResPrev = srcRes;
          dstResPrev = dstRes;
          srcRes = srcScanner.next();
          dstRes = dstScanner.next();
          numRowsMatched.getAndIncrement();
        }
      } catch (Exception e) {
        // Only marks the run as failed; the other tasks keep comparing their own ranges.
        misMatchOrError = true;
        e.printStackTrace();
      } finally {
        if (srcScanner != null) {
          srcScanner.close();
        }
        if (dstScanner != null) {
          dstScanner.close();
        }
      }
    }
  }

  private void Usage() {
    System.err.println("usage: CmpTables -src srcPath" +
                       " -dst dstPath" +
                       " [-numthreads num" +
                       " (default:" + numThreads + ")" +
                       " -cfs columnFamilies]");
    System.exit(1);
  }
  /**
   * Each option consumes the next argument through ++i, so an option given last with no value
   * throws ArrayIndexOutOfBoundsException. An unknown option ends the process with exit code 1
   * through Usage.
   */
  private void ParseArgs(String[] args) throws Exception {
    int i = 0;

    for (i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase("-src")) {
        srcPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-dst")) {
        dstPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-numthreads")) {
        numThreads = Integer.parseInt(args[++i]);
      } else if (args[i].equalsIgnoreCase("-cfs")) {
        cfStr = args[++i];
      } else {
        Usage();
      }
    }

    if (srcPath == null || dstPath == null) {
      Usage();
    }
  }

  public int run(String[] args) throws Exception {
    Configuration conf = getConf();
    conf.set("fs.default.name", "maprfs:///");
    conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
    conf.set("mapr.htable.impl", "com.galvitor.fs.MapRHTable");

    ParseArgs(args);

    srcTable = new HTable(conf, srcPath.getBytes());
    // The start and end key arrays are parallel, and index i in each describes the same source
    // region, so numSplits equals the region count.
    byte[][] startKeys = srcTable.getStartKeys();
    byte[][] endKeys = srcTable.getEndKeys();
    int numSplits = startKeys.length;

    dstTable = new HTable(conf, dstPath.getBytes());

    numRowsMatched = new AtomicLong();

    long ts = System.currentTimeMillis();
    ExecutorService executor = Executors.newFixedThreadPool(numThreads);
    for (int i = 0; i < numSplits; i++) {
      executor.execute(new LoaderThread(i, startKeys[i], endKeys[i]));
    }
    executor.shutdown();
    // Waits for every task to finish before closing the tables, because all tasks read through
    // these two shared instances.
    while (!executor.isTerminated()) {
    }
    srcTable.close();
    dstTable.close();

    // Any failed task makes the whole run return 1, and the summary is not printed.
    if (misMatchOrError) {
      return 1;
    } else {
      long te = System.currentTimeMillis();
      System.out.println("Test completed in " + (te - ts) + " ms");
      System.out.println("The tables match, compared " + numRowsMatched.get() +
                         " rows");
    }
    return 0;
  }

  public static void main(String[] args) throws Exception {
    int ret = 0;

    try {
      // The exit code is the value run returns, or 1 when run throws.
      ret = ToolRunner.run(new Configuration(), new CmpTables(), args);
    } catch (Exception e) {
      ret = 1;
      e.printStackTrace();
    }

    System.exit(ret);
  }
}
