/*
 * Copies the cells of a source table into a destination table without MapReduce, fetching every
 * stored version. It runs one task per source region in a fixed thread pool, and each task writes
 * cells through a bulk-load record writer. run sets the file system and table implementations,
 * parses arguments and creates the destination table if it is absent. It then submits the tasks,
 * waits for the pool to terminate and finishes the bulk load only when no task set the shared
 * failed flag. copy runs the same tool as a named remote user and reports the result through a
 * static flag.
 */
package com.galvitor.fs.hbase.tools;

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
  Configuration conf;
  HTable srcTable;
  /**
   * Set by any task whose copy throws; run reads it only after the pool has terminated.
   */
  boolean failed = false;
  /**
   * Pool size; -numthreads overrides it, but the task count always equals the source region count.
   */
  int numThreads = 16;
  /**
   * Static, so it is shared by every instance and call; copy clears it before each run.
   */
  static boolean isSuccess = false;
 
  /**
   * Copies the rows of one region's key range; each task owns its scanner and writer, while
   * srcTable is shared by all tasks.
   */
  class LoaderThread implements Runnable {
    byte[] startKey;
    byte[] endKey;
    int myid;
    LoaderThread(int id, byte[] s, byte[] e) {
      myid = id;
      startKey = s;
      endKey = e;
    }
    
    @Override
    public void run() {
      ResultScanner scanner = null;
      RecordWriter<ImmutableBytesWritable, KeyValue> writer = null;
      try {
        writer = new BulkLoadRecordWriter<ImmutableBytesWritable, KeyValue>(conf, new Path(dstPath));
        // The stop key is exclusive, so adjacent regions never copy the same row.
        Scan scan = new Scan(startKey, endKey);
        // retrieve all versions
        scan.setMaxVersions();
        scanner = srcTable.getScanner(scan);
        for (Result r = scanner.next(); r != null; r = scanner.next()) {
          KeyValue[] kvList = r.raw();
          for (KeyValue kv : kvList) {
            // The key argument is null; each KeyValue already carries its own row, column and
            // timestamp.
            writer.write(null, kv);
          }
        }
        // The writer is closed here once the whole range has been written. On an exception it
        // is closed in the finally block and the task sets failed.
        if (writer != null) {
          RecordWriter<ImmutableBytesWritable, KeyValue> w = writer;
          // Clearing the field before closing keeps the finally block from closing the writer a
          // second time, even when this close throws.
          writer = null;
          w.close(null);
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Any exception, including one from the close above, makes run return 1 and skip the
        // bulk-load cleanup.
        failed = true;
    return;
  } finally {
        if (scanner != null)
          scanner.close();
        if (writer != null) {
          try {
            writer.close(null);
          } catch (Exception ce) {
            ce.printStackTrace();
          }
        }
  }
    }
  }


  private void Usage() {
    System.err.println("usage: CopyTableTest -src srcPath -dst dstPath " + 
                       "[-numthreads numThreads (default:"+numThreads+")]");
    System.exit(1);
  }
  
  private void ParseArgs(String[] args) throws Exception {
    // args[++i] consumes the flag's value, so a flag given as the last argument throws
    // ArrayIndexOutOfBoundsException, and a non-numeric thread count throws NumberFormatException.
    for (int i = 0; i < args.length; ++i) {
      if (args[i].equalsIgnoreCase("-src")) {
        srcPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-dst")) {
        dstPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-numthreads")) {
        numThreads = Integer.parseInt(args[++i]);
      } else {
        // An unknown flag prints usage and exits the JVM with status 1.
        Usage();
      }
    }
    
    if ((srcPath == null) || (dstPath == null)) {
      Usage();
    }
  }
  
  public int run(String[] args) throws Exception {
    conf = getConf();
    // These settings are made before arguments are parsed, so every table and path opened later
    // uses them.
    conf.set("fs.default.name", "maprfs:///");
    conf.set("fs.maprfs.impl","com.galvitor.fs.MapRFileSystem");
    conf.set("mapr.htable.impl","com.galvitor.fs.MapRHTable");
    ParseArgs(args);
    srcTable = new HTable(conf, srcPath.getBytes());
    // Region i spans startKeys[i] to endKeys[i], so the two arrays share one index and give one
    // task per region.
    byte[][] startKeys  = srcTable.getStartKeys();
    byte[][] endKeys = srcTable.getEndKeys();
    int numSplits = startKeys.length;

    HBaseAdmin hbaseAdmin = new HBaseAdmin(conf);
    try {
      if (!hbaseAdmin.tableExists(dstPath)) {
        BulkLoadHelper.createTableForCopy(conf, srcPath, dstPath);
      }
    } finally {
      hbaseAdmin.close();
    }

    long ts = System.currentTimeMillis();

    ExecutorService executor = Executors.newFixedThreadPool(numThreads);
    
    for (int i = 0; i < numSplits; ++i) {
      executor.execute(new LoaderThread(i, startKeys[i], endKeys[i]));
    }

    executor.shutdown();
    // wait until all loader threads have finished
    while (!executor.isTerminated());
    srcTable.close();

    if (failed) {
      return 1;
    }
    
    long te = System.currentTimeMillis();    
    System.out.println("Test completed in "+(te - ts)+" ms");
    
    // Reached only when all tasks succeeded.
    BulkLoadHelper.clearBulkLoad(conf, dstPath);    

    return 0;
  }

  public static boolean copy(final String[] args, String user) throws Exception {
    isSuccess = false;
    UserGroupInformation ugi = createUser(user);
    LOG.info("Running non-mapreduce copytable job as user: " + user);
    ugi.doAs(new PrivilegedExceptionAction<Void>() {
      @Override
      public Void run() throws Exception {
        try {
          System.out.println("No map-reduce");
          // Each call builds a fresh Configuration, and a status of 0 sets isSuccess.
          int status = ToolRunner.run(new Configuration(), new CopyTableTest(), args);
          if (status == 0) {
            CopyTableTest.setJobSuccessful();
          }
          return null;
        } catch (Exception e) {
          LOG.error("Exception while running non-mapreduce copytable job: " + e);
          // Rethrows with the message only, so the cause's type and stack trace are not carried
          // along.
          throw new Exception(e.getMessage());
        }
      }
    });
    // isSuccess is static. It is cleared at the start of each call and set to true only when this
    // run succeeds.
    return isSuccess;
  }

  public static void setJobSuccessful(){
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
    // Exits with the tool's status, or with 1 if the tool threw.
    System.exit(ret);
  }

  private static UserGroupInformation createUser(String user) throws IOException {
    return UserGroupInformation.createRemoteUser(user);
  }
}
