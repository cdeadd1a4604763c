/*
 * Copies every cell of a source table into a destination table through bulk-load record writers,
 * running one task per source region in a fixed pool. run parses the options, opens the source
 * table, creates the destination through BulkLoadHelper if it does not exist yet and starts the
 * tasks. Each task scans its key range with all versions and writes each cell through a writer it
 * owns. Any task error sets the shared failed flag, and clearBulkLoad is called on the destination
 * only after a run without errors. copy runs the whole tool as a named remote user and reports the
 * outcome through the static isSuccess.
 */
package com.galvitor.fs;

import com.galvitor.fs.hbase.BulkLoadHelper;
import com.galvitor.fs.hbase.BulkLoadRecordWriter;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class CopyTableTest extends Configured implements Tool {

  private static final Log LOG = LogFactory.getLog(CopyTableTest.class);
  String srcPath;
  String dstPath;
  /**
   * Kept in a field so that each task can build its own writer from the same configuration.
   */
  Configuration conf;
  HTable srcTable;
  /**
   * Shared by all tasks and set by any scan, write or close error.
   */
  boolean failed = false;
  int numThreads = 16;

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
      ResultScanner scanner = null;
      RecordWriter<ImmutableBytesWritable, KeyValue> writer = null;
      try {
        // Each task opens its own writer on the destination path, so writers are never shared
        // between threads.
        writer = new BulkLoadRecordWriter(conf, new Path(dstPath));
        Scan scan = new Scan(startKey, endKey);
        scan.setMaxVersions();
        scanner = srcTable.getScanner(scan);
        Result r = scanner.next();

        while (r != null) {
          // raw gives every cell of the row, including all versions because of setMaxVersions, and
          // each cell is written with a null key.
          KeyValue[] kvList = r.raw();

          for (KeyValue kv : kvList) {
            writer.write(null, kv);
          }
          r = scanner.next();
        }
      } catch (Exception e) {
        e.printStackTrace();
        failed = true;
      } finally {
        if (scanner != null)
          scanner.close();
        if (writer != null) {
          try {
            // A failure while closing the writer also marks the run as failed, so it still counts
            // as a failed copy.
            writer.close(null);
          } catch (Exception e) {
            e.printStackTrace();
            failed = true;
          }
        }
      }
    }

  }

  private void Usage() {
    System.err.println("usage: CopyTableTest -src srcPath" + " -dst dstPath"
        + " [-numthreads numThreads" + " (default:" + numThreads + ")]");
    System.exit(1);
  }

  /**
   * Same parsing as in CmpTables but without -cfs: each option takes the next argument, and an
   * unknown option exits with code 1 through Usage.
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
      } else {
        Usage();
      }
    }

    if (srcPath == null || dstPath == null) {
      Usage();
    }
  }

  public int run(String[] args) throws Exception {
    conf = getConf();
    conf.set("fs.default.name", "maprfs:///");
    conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
    conf.set("mapr.htable.impl", "com.galvitor.fs.MapRHTable");

    ParseArgs(args);

    srcTable = new HTable(conf, srcPath.getBytes());
    byte[][] startKeys = srcTable.getStartKeys();
    byte[][] endKeys = srcTable.getEndKeys();
    int numSplits = startKeys.length;

    HBaseAdmin hbaseAdmin = new HBaseAdmin(conf);
    try {
      // An existing destination table is reused as it is, with no check that its layout matches
      // the source.
      if (!hbaseAdmin.tableExists(dstPath)) {
        BulkLoadHelper.createTableForCopy(conf, srcPath, dstPath);
      }
    } finally {
      hbaseAdmin.close();
    }

    long ts = System.currentTimeMillis();
    ExecutorService executor = Executors.newFixedThreadPool(numThreads);

    for (int i = 0; i < numSplits; i++) {
      executor.execute(new LoaderThread(i, startKeys[i], endKeys[i]));
    }

    executor.shutdown();
    // Waits until every region task has ended before closing the shared source table.
    while (!executor.isTerminated()) {
    }
    srcTable.close();

    // On failure the method returns 1 without calling clearBulkLoad on the destination.
    if (failed)
      return 1;
    else {
      long te = System.currentTimeMillis();
      System.out.println("Test completed in " + (te - ts) + " ms");
      BulkLoadHelper.clearBulkLoad(conf, dstPath);
    }
    return 0;
  }

  /**
   * Static, so shared by all calls in the JVM; copy resets it and setJobSuccessful sets it.
   */
  static boolean isSuccess = false;

  /**
   * Resets isSuccess, runs the tool inside doAs so all table access happens as the given user, and
   * returns true only when the tool's exit status was 0.
   */
  public static boolean copy(String[] args, String user)
      throws Exception {
    final String[] finalArgs = args;
    isSuccess = false;
    UserGroupInformation ugi = createUser(user);
    LOG.info("Running non-mapreduce copytable job as user: " + user);

    ugi
        .doAs(new PrivilegedExceptionAction<Void>() {
          @Override
          public Void run() throws Exception {
            try {
              System.out.println("No map-reduce");
              int status = ToolRunner.run(new Configuration(),
                  new CopyTableTest(), finalArgs);
              if (status == 0) {
                setJobSuccessful();
              }
            } catch (Exception e) {
              LOG.error("Exception while running non-mapreduce copytable job: "
                  + e);
              // Rethrows with only the message, so callers lose the original exception type and
              // stack trace.
              throw new Exception(e.getMessage());
            }
            return null;
          }
        });
    return isSuccess;
  }

  public static void setJobSuccessful() {
    isSuccess = true;
  }

  public static void main(String[] args) throws Exception {
    int ret = 0;

    try {
      ret = ToolRunner.run(new Configuration(), new CopyTableTest(), args);
    } catch (Exception e) {
      ret = 1;
      e.printStackTrace();
    }

    System.exit(ret);
  }

  private static UserGroupInformation createUser(String user)
      throws IOException {
    // Builds the identity from the user name alone.
    return UserGroupInformation.createRemoteUser(user);
  }

}
