/*
 * Compares a binary table with an external Elasticsearch replica by running a map-only MapReduce
 * job whose output format performs the comparison. run first calls parseArgs to fill the option
 * fields and resolve the destination, and rejects any destination not ending in ".es". It then
 * scans the source table with the configured columns, version limit and time range, and passes
 * each row through ExternalTableMapper to ExternalOutputFormat in compare mode. The job's success
 * decides the exit status and whether main prints "Tables match".
 */
package com.galvitor.fs.gateway.external.tools;

import com.galvitor.fs.Inode;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.hbase.BinaryTableInputFormat;
import com.galvitor.fs.gateway.external.GatewaySink;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.yaml.snakeyaml.Yaml;

/**
 * Compare a table and an external table
 * 
 * One of dstTableName or {esTarget, esIndex, esType} must be provided.
 * 
 * If dstTableName is provided, it must be a valid destination.
 * 
 * If {esTarget, esIndex, esType} is provided, then a destination is computed.
 * 
 * The computed destination is
 * ES_REPLICAS + "/" + <fid of srcTableName> + "/" + esTarget + "/" + esIndex + "/" + esType + "/" + config.es
 */

public class CmpTablesExt extends Configured implements Tool {

  private static final Log LOG = LogFactory.getLog(CmpTablesExt.class);
  private static final String EXT_ELASTICSEARCH = ".es";

  private static final String ES_REPLICAS = File.separator + "opt" + File.separator + "external"
      + File.separator + "elasticsearch" + File.separator + "replicas";

  private static final String ES_CONFIG_FILE = "config.es";

  final static String NAME = "CmpTablesExt";
  String srcTableName;
  String dstTableName;
  String columnSpec;
  /**
   * Defaults mean all versions and the whole time range, [0, Long.MAX_VALUE), when the matching
   * options are absent.
   */
  int maxVersions = Integer.MAX_VALUE;
  long startTime = 0L;
  long endTime = Long.MAX_VALUE;

  /**
   * Exits the JVM with status 1, so the caller never continues past this call; parseArgs relies on
   * that to abandon invalid input.
   */
  private void usage() {
    System.err
        .println("Usage: CmpTablesExt -src srcTable -dst dstTable | -target esTarget -index esIndex -type esType "
            + "[-columns <cf1[:col1],...>] [-maxversions <max number of versions to compare>] "
            + "[-starttime <time>]  [-endtime <time>] ");
    System.exit(1);
  }

  static String getTableFid(String tableName) throws IOException {
    Configuration conf = new Configuration();
    conf.set("fs.defaultFS", "maprfs:///");
    conf.set("fs.mapr.disable.namecache", "true");
    MapRFileSystem mfs;
    try {
      mfs = new MapRFileSystem();
      URI uri = new URI(conf.get("fs.defaultFS"));
      mfs.initialize(uri, conf);
    } catch (Exception e) {
      throw new IOException("Failed to initialize MapRFileSystem " + e);
    }

    try {
      MapRHTable htable = new MapRHTable();
      htable.init(mfs.getConf(), new Path(tableName));
      try {
        Inode table = mfs.openTable(new Path(tableName), htable);
        table.close();
        return table.attrs().toString();
      } finally {
        htable.close();
      }
    } finally {
      mfs.close();
    }
  }

  /**
   * Joins the parts with Hadoop Path, so an attrs string F, target t, index i and type d give
   * "F/t/i/d".
   */
  private String getDestDir(String srcTableName, String targetName, String indexName, String typeName)
      throws IOException {
    String fid = getTableFid(srcTableName);
    Path result = new Path(fid, targetName);
    result = new Path(result, indexName);
    result = new Path(result, typeName);
    return result.toString();
  }

  private void parseArgs(String[] args) throws Exception {
    String esTarget = null;
    String esIndex = null;
    String esType = null;
    // Each flag consumes the following argument by pre-incrementing i, so a value is never re-read
    // as a flag; flags match case-insensitively and a repeated flag overwrites the earlier value.
    for (int i = 0; i < args.length; i++) {

      if (args[i].equalsIgnoreCase("-src")) {
        srcTableName = args[++i];
      } else if (args[i].equalsIgnoreCase("-dst")) {
        dstTableName = args[++i];
      } else if (args[i].equalsIgnoreCase("-target")) {
        esTarget = args[++i];
      } else if (args[i].equalsIgnoreCase("-index")) {
        esIndex = args[++i];
      } else if (args[i].equalsIgnoreCase("-type")) {
        esType = args[++i];
      } else if (args[i].equalsIgnoreCase("-columns")) {
        columnSpec = args[++i];
      } else if (args[i].equalsIgnoreCase("-maxversions")) {
        maxVersions = Integer.parseInt(args[++i]);
      } else if (args[i].equalsIgnoreCase("-starttime")) {
        String startTimeStr = args[++i];
        // "-INF" and "INF" are the open-ended bounds, mapping to 0 and Long.MAX_VALUE; any other
        // value must parse as a long or NumberFormatException propagates.
        startTime = startTimeStr.equals("-INF") ? 0 : Long.parseLong(startTimeStr);
      } else if (args[i].equalsIgnoreCase("-endtime")) {
        String endTimeStr = args[++i];
        endTime = endTimeStr.equals("INF") ? Long.MAX_VALUE : Long.parseLong(endTimeStr);
      } else {
        System.out.println("Unrecognized argument: " + args[i]);
        usage();
      }
    }

    // Exactly one destination form is accepted: an explicit -dst, or -target, -index and -type
    // together with -src. On Unix, with attrs string F, target t, index i and type d, the result
    // is "/opt/external/elasticsearch/replicas/F/t/i/d/config.es", which ends in ".es" and so
    // passes the check in run.
    if (dstTableName == null) {
      if ((esTarget == null) || (esIndex == null) || (esType == null) || (srcTableName == null)) {
        usage();
      }
      Path dstPath = new Path(ES_REPLICAS, getDestDir(srcTableName, esTarget, esIndex, esType));
      dstTableName = new Path(dstPath, ES_CONFIG_FILE).toString();
    } else if ((esTarget != null) || (esIndex != null) || (esType != null)) {
      usage();
    }

    if ((srcTableName == null) || (dstTableName == null)) {
      usage();
    }
  }

  /**
   * A spec such as "cf1:col1,cf2" adds column col1 of family cf1 and the whole family cf2; with no
   * spec the scan returns all columns.
   */
  private void setScanColumns(Scan scan) {
    if (columnSpec != null) {
      String[] cols = columnSpec.split(",");
      for (String col : cols) {
        if (col.contains(":")) {
          String[] names = col.split(":");
          scan.addColumn(Bytes.toBytes(names[0]), Bytes.toBytes(names[1]));
        } else {
          scan.addFamily(Bytes.toBytes(col));
        }
      }
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    parseArgs(args);

    // Only Elasticsearch destinations are supported, so an explicit -dst must name a path ending
    // in ".es".
    if (!dstTableName.endsWith(EXT_ELASTICSEARCH)) {
      throw new IllegalArgumentException("Destination " + dstTableName
          + " is not a supported external destination");
    }

    Job job = new Job(getConf(), NAME + "_" + dstTableName);
    Configuration conf = job.getConfiguration();

    job.setJarByClass(CmpTablesExt.class);
    Scan scan = new Scan();

    scan.setMaxVersions();
    setScanColumns(scan);

    // Overrides the preceding setMaxVersions() with the requested limit, which is
    // Integer.MAX_VALUE by default.
    scan.setMaxVersions(maxVersions);
    scan.setTimeRange(startTime, endTime);

    // BinaryTableInputFormat reads the source table and hands each row to ExternalTableMapper as a
    // key and Result; the true argument adds the dependency jars.
    TableMapReduceUtil.initTableMapperJob(srcTableName, scan, ExternalTableMapper.class,
        ImmutableBytesWritable.class, Result.class, job, true, BinaryTableInputFormat.class);

    String uuid = UUID.randomUUID().toString();
    // With no reducers, mapper output goes straight to ExternalOutputFormat, which receives the
    // destination and the compare flag set below.
    job.setNumReduceTasks(0);
    TableMapReduceUtil.addDependencyJars(conf, Yaml.class, GatewaySink.class);

    // A random UUID gives each run its own scratch directory under hadoop.tmp.dir, so concurrent
    // comparisons do not collide.
    Path outputPath = new Path(conf.get("hadoop.tmp.dir"), "output_" + uuid);
    FileOutputFormat.setOutputPath(job, outputPath);

    job.setOutputKeyClass(ImmutableBytesWritable.class);
    job.setOutputValueClass(Result.class);

    job.setOutputFormatClass(ExternalOutputFormat.class);

    ExternalOutputFormat.setDestinationTable(job, dstTableName);
    ExternalOutputFormat.setIsCompare(job, true);
    // Submitting first makes the job id available to print before waitForCompletion blocks and
    // reports progress.
    job.submit();

    System.out.println("job_id: " + job.getJobID().toString());

    int ret = (job.waitForCompletion(true)) ? 0 : 1;
    // The scratch directory is removed only after success; after a failure it stays in place.
    if (ret == 0) {
      FileSystem fs = outputPath.getFileSystem(conf);
      fs.delete(outputPath, true);
    }

    return ret;
  }

  public static void main(String[] args) throws Exception {
    int ret = 0;
    try {
      // Any nonzero result, including a failed job, is reported as a mismatch; an exception prints
      // its message and stack trace and also yields exit status 1.
      ret = ToolRunner.run(new Configuration(), new CmpTablesExt(), args);
      if (ret == 0) {
        System.out.println("Tables match");
      } else {
        System.out.println("Tables do not match");
      }
    } catch (Exception e) {
      System.out.println("Exception occurred during table comparison: " + e.getMessage());
      ret = 1;
      e.printStackTrace();
    }

    System.exit(ret);
  }
}
