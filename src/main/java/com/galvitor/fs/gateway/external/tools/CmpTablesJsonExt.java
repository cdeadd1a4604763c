/*
 * Compares a JSON table with an external Elasticsearch destination through a map-only MapReduce
 * job. run strips generic Hadoop options, then ParseArgs fills the static option fields and
 * resolves the destination the same way as CmpTablesExt. createSubmittableJob turns those fields
 * into configuration keys read by TableInputFormat, ExternalJsonTableMapper and
 * ExternalJsonOutputFormat, with the compare flag set. ParseArgs must run first, because the job
 * is built only from the fields it sets. A successful job gives exit status 0 and "Tables match".
 */
package com.galvitor.fs.gateway.external.tools;

import com.google.common.io.BaseEncoding;
import com.galvitor.db.mapreduce.TableInputFormat;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.mapreduce.impl.MapReduceUtilMethods;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.fs.gateway.external.GatewaySink;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Compares a MapRDB JSON table with an external ElasticSearch destination.
 */

public class CmpTablesJsonExt extends Configured implements Tool {

  private static final Logger LOG = LoggerFactory.getLogger(CmpTablesJsonExt.class);
  private static final String NAME = "CopyTableJsonExt";

  private static final String ES_REPLICAS = File.separator + "opt" + File.separator + "external"
      + File.separator + "elasticsearch" + File.separator + "replicas";

  private static final String ES_CONFIG_FILE = "config.es";

  private static final String EXT_ELASTICSEARCH = ".es";

  public static final String TABLE_NAME = "import.table.name";

  /**
   * These fields are static, so every instance in the JVM shares them and keeps values from an
   * earlier parse unless they are overwritten.
   */
  private static String srcPath;
  private static String dstPath;
  private static String columnSpec = null;
  private static String startRow = null;
  private static String stopRow = null;

  private Job createSubmittableJob(String[] otherArgs) throws IOException {
    Job job = new Job(getConf(), NAME + "_" + srcPath);
    job.setJarByClass(CmpTablesJsonExt.class);
    Configuration conf = job.getConfiguration();

    // Source, row range and field paths go into configuration keys rather than a Scan; the
    // destination is stored under both TABLE_NAME and the output-table key below.
    conf.set("maprdb.mapreduce.inputtable", srcPath);
    conf.setBoolean("BUFFERWRITE", false);
    conf.setBoolean("EXCLUDEID", true);

    if (startRow != null) {
      conf.set("maprdb.mapreduce.getall.startrow", startRow);
    }
    if (stopRow != null) {
      conf.set("maprdb.mapreduce.getall.stoprow", stopRow);
    }
    if (columnSpec != null) {
      conf.set("maprdb.mapreduce.fieldpath", columnSpec);
    }
    job.setInputFormatClass(TableInputFormat.class);

    conf.set(TABLE_NAME, dstPath);
    job.setMapperClass(ExternalJsonTableMapper.class);
    MapReduceUtilMethods.setStartStopRow(conf);
    job.setOutputKeyClass(ByteBufWritableComparable.class);
    job.setOutputValueClass(DBDocumentImpl.class);
    job.setOutputFormatClass(ExternalJsonOutputFormat.class);
    conf.set("maprdb.external.outputtable", dstPath);
    conf.setBoolean("maprdb.external.is_comapre", true);

    String uuid = UUID.randomUUID().toString();
    // Each run gets its own scratch directory under hadoop.tmp.dir, which run deletes after a
    // successful job.
    Path outputPath = new Path(conf.get("hadoop.tmp.dir"), "output_" + uuid);

    FileOutputFormat.setOutputPath(job, outputPath);

    TableMapReduceUtil.addDependencyJars(conf, Yaml.class, BaseEncoding.class, GatewaySink.class);

    job.setNumReduceTasks(0);
    // With a single map attempt a failed task is not retried, so any task failure fails the whole
    // job and is reported as a mismatch.
    job.setMaxMapAttempts(1);
    return job;
  }

  /**
   * Prints the optional error and the usage text, then exits with status 1, so no caller continues
   * past it.
   */
  private void Usage(final String errorMsg) {
    if (errorMsg != null) {
      System.err.println("ERROR: " + errorMsg);
    }
    String usage = "Usage: CopyTableJsonExt [Options] -src <source table path> -dst "
        + "<destination table path>\n" + "Options:\n" + "[-startRow <start key>]\n"
        + "[-stopRow <end key>]\n" + "[-columns cf1[:col1],...]\n"
        + "[-mapreduce <true|false> (default: true)]\n" + "[-numthreads <number of threads> (default: 16)";

    System.err.println(usage);
    System.exit(1);
  }

  /**
   * Joins the parts the same way as CmpTablesExt.getDestDir, reusing its getTableFid for the first
   * component.
   */
  private String getDestDir(String srcTableName, String targetName, String indexName, String typeName)
      throws IOException {
    String fid = CmpTablesExt.getTableFid(srcTableName);
    Path result = new Path(fid, targetName);
    result = new Path(result, indexName);
    result = new Path(result, typeName);
    return result.toString();
  }

  private void ParseArgs(String[] args) throws Exception {
    String esTarget = null;
    String esIndex = null;
    String esType = null;
    // Each flag consumes the next argument and matches case-insensitively; an unrecognized
    // argument prints usage and exits.
    for (int i = 0; i < args.length; i++) {
      if (args[i].equalsIgnoreCase("-src")) {
        srcPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-dst")) {
        dstPath = args[++i];
      } else if (args[i].equalsIgnoreCase("-target")) {
        esTarget = args[++i];
      } else if (args[i].equalsIgnoreCase("-index")) {
        esIndex = args[++i];
      } else if (args[i].equalsIgnoreCase("-type")) {
        esType = args[++i];
      } else if (args[i].equalsIgnoreCase("-columns")) {
        columnSpec = args[++i];
      } else if (args[i].equalsIgnoreCase("-startRow")) {
        startRow = args[++i];
      } else if (args[i].equalsIgnoreCase("-stopRow")) {
        stopRow = args[++i];
      } else {
        Usage(null);
      }
    }

    // Accepts either -dst alone or all of -target, -index and -type with -src; on Unix the
    // computed path for attrs string F is
    // "/opt/external/elasticsearch/replicas/F/t/i/d/config.es".
    if (dstPath == null) {
      if ((esTarget == null) || (esIndex == null) || (esType == null)) {
        Usage("No destination specified");
      }
      if (srcPath == null) {
        Usage("missing -src or -dst.");
      }

      Path dst = new Path(ES_REPLICAS, getDestDir(srcPath, esTarget, esIndex, esType));
      dstPath = new Path(dst, ES_CONFIG_FILE).toString();
    } else if ((esTarget != null) || (esIndex != null) || (esType != null)) {
      Usage("Cannot provide both dst and target/index/type");
    }

    if (srcPath == null || dstPath == null) {
      Usage("missing -src or -dst.");
    }
    // Keys are compared as strings, not numbers, so startRow "9" with stopRow "10" is rejected
    // because '9' sorts after '1'.
    if (startRow != null && stopRow != null) {
      if (startRow.compareTo(stopRow) > 0) {
        Usage("stopRow is smaller than startRow.");
      }
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    // GenericOptionsParser applies generic Hadoop options such as -D to the configuration and
    // returns the rest; fewer than two remaining arguments cannot contain even one flag with its
    // value.
    String[] otherArgs = new GenericOptionsParser(getConf(), args).getRemainingArgs();
    if (otherArgs.length < 2) {
      Usage("Wrong number of arguments: " + otherArgs.length);
      System.exit(-1);
    }

    ParseArgs(otherArgs);

    // Keeps the same ".es" restriction as CmpTablesExt.
    if (!dstPath.endsWith(EXT_ELASTICSEARCH)) {
      throw new IllegalArgumentException("Destination " + dstPath
          + " is not a supported external destination");
    }

    Job job = createSubmittableJob(otherArgs);

    if (!job.waitForCompletion(true)) {
      LOG.error("CopyTableJsonExt MapReduce job failed !!");
      return 1;
    }

    // The scratch directory is deleted only after a successful job; a failed job returns 1 earlier
    // and leaves it in place.
    Path outputPath = FileOutputFormat.getOutputPath(job);
    FileSystem fs = outputPath.getFileSystem(job.getConfiguration());
    fs.delete(outputPath, true);

    return 0;
  }

  public static void main(String[] args) throws Exception {
    int ret = 0;
    try {
      // A nonzero result is reported as a mismatch; an exception prints its message and stack
      // trace and sets exit status 1.
      ret = ToolRunner.run(new Configuration(), new CmpTablesJsonExt(), args);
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
