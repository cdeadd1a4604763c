/*
 * Compares two HBase tables row by row with a map-only MapReduce job and writes the source cells
 * that the destination lacks or holds differently. main runs the tool twice, the second time with
 * the -src and -dst values swapped in the argument array, so both directions are covered and the
 * two exit codes are OR-ed. Command-line options are parsed into static fields, copied into
 * difftables.* configuration keys, and read back by each mapper. For each source row the mapper
 * reads the first destination row at or after that key under the same family, time-range and
 * version limits. On a mismatch it merges the two cell lists to find source-only cells, which go
 * to a named MultipleOutputs file under outputDir/<src>To<dst>.diff.
 */
package com.galvitor.fs.hbase.tools.mapreduce;

import com.galvitor.fs.hbase.BinaryTableInputFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.HConnectable;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Implements Tool so ToolRunner applies generic Hadoop options to the configuration before run is
 * called.
 */
public class DiffTables extends Configured implements Tool {
  /**
   * Selects SequenceFileOutputFormat or TextOutputFormat in createSubmittableJob; SEQUENCE is the
   * default.
   */
  enum OutputFormat {
    TEXT, SEQUENCE
  }

  private static final Log LOG = LogFactory.getLog(DiffTables.class);
  /**
   * Name of this 'program'.
   */
  public final static String NAME = "difftables";
  /**
   * The static option fields are filled by doCommandLine in the client; mappers read the matching
   * difftables.* configuration keys instead. The defaults 0 and Long.MAX_VALUE make the time range
   * cover every timestamp.
   */
  static long startTime = 0;
  static long endTime = Long.MAX_VALUE;
  static String srcTableName = null;
  static String destTableName = null;
  static boolean onlyCertainColumnFamilies = false;
  /**
   * Comma-separated family names, e.g. "a,b" adds families a and b to both scans; null scans all
   * families.
   */
  static String families = null;
  /**
   * Passed to setMaxVersions on both scans; Integer.MAX_VALUE compares every stored version.
   */
  static int maxVersions = Integer.MAX_VALUE;
  static OutputFormat outputFormat = OutputFormat.SEQUENCE;
  static String outputDir = "/difftablesOut";
  /**
   * Set by -first_exit. In a mapper it is reassigned from configuration when a difference is
   * found, and it selects the firstdiff- output prefix.
   */
  static boolean exitOnFirstDiff = false;
  /**
   * Once set in a task JVM, every later map call there returns at once, so no further rows are
   * compared.
   */
  static boolean exit = false;
  
  public static class DiffTableMapper extends
      TableMapper<ImmutableBytesWritable, Result> {
    /**
     * The destination scanner and table are opened and closed within each map call. The scanner is
     * nulled after closing so cleanup does not close it again.
     */
    private ResultScanner destResultScanner = null;
    private MultipleOutputs<ImmutableBytesWritable, Result> mos = null;
    /**
     * The destination row for the current source row; null when the destination has no row at or
     * after its key.
     */
    private Result destResult = null;
    private HTable destTable = null;
    /**
     * Read from difftables.isBinaryOutput on each map call; it selects the "sequence" or "text"
     * named output.
     */
    private boolean isBinary = true;
    
    public DiffTableMapper() {
    }

    @Override
    public void setup(Context context) throws IOException, InterruptedException {
      super.setup(context);
      // Created once per task; cleanup must close it or the named outputs are not flushed.
      if (mos == null) {
        mos = new MultipleOutputs<ImmutableBytesWritable, Result>(context);
      }
    }

    /**
     * Compares the row with the dest table.
     * 
     * If there is some difference, the cells missing in the dest table are
     * written out.
     */
    @Override
    public void map(ImmutableBytesWritable row, Result srcResult,
        Context context) throws IOException {
      if (exit) return;

      Configuration conf = context.getConfiguration();
      isBinary = conf.getBoolean("difftables.isBinaryOutput", true);

      // The destination scan mirrors the source scan's family, time-range and version limits, so
      // equal rows yield equal cell lists.
      Scan destScan = new Scan();

      long startTime = conf.getLong("difftables.startTime", 0);
      long endTime = conf.getLong("difftables.endTime", Long.MAX_VALUE);
      final String families = conf.get("difftables.families", null);
      if (families != null) {
        String[] fams = families.split(",");
        for (String fam : fams) {
          destScan.addFamily(Bytes.toBytes(fam));
        }
      }

      destScan.setTimeRange(startTime, endTime);
      destScan.setMaxVersions(conf.getInt("difftables.maxVersions",Integer.MAX_VALUE));

      // The connection is used only inside this callback. The table and scanner it opens stay in
      // fields so the following block can read from them and close them.
      HConnectionManager.execute(new HConnectable<Void>(conf) {
        public Void connect(HConnection conn) throws IOException {
          destTable = new HTable(
              this.conf, 
              this.conf.get("difftables.destTableName"));
          // Starting at the source key returns that row if it exists, else the next higher row,
          // which outputPatch detects by comparing keys.
          destScan.setStartRow(srcResult.getRow());
          destResultScanner = destTable.getScanner(destScan);
          return null;
        }
      });

      try {
        // Only the first row is needed. The finally block closes the scanner and table even when
        // next throws, so one table is opened and closed per source row.
        destResult = destResultScanner.next();
      } finally {
        destResultScanner.close();
        destResultScanner = null;
        destTable.close();
      }

      // compareResults throws when the rows differ
      try {
        LOG.info("srcResult: " + srcResult + "; destResult: " + destResult);
        Result.compareResults(srcResult, destResult);
      } catch (Exception e1) {
        // Taken from configuration, which is how the client's -first_exit reaches the task.
        exitOnFirstDiff = conf.getBoolean("difftables.exitOnFirstDiff", false);
        // With the flag on, exit stops this task's later map calls, but the current diff is still
        // written below.
        if (exit || exitOnFirstDiff) {
          LOG.info("A first difference was encountered."); 
          exit = true;
        }
        outputPatch(row, srcResult, destResult);
      }
    }

    /**
     * output the differencen between src and dst
     * 
     * @param srcRow
     * @param srcResult
     * @param destResult
     */
    protected void outputPatch(ImmutableBytesWritable srcRow, Result srcResult,
        Result destResult) {
      // The destination scan starts at the source key, so a lower comparison means the destination
      // row is a later one and the source row is absent. For example, source "r1" against
      // destination "r3" writes every source cell. A null destResult is handled the same way.
      if (destResult == null ||
          compareRowKey(srcResult.getRow(), destResult.getRow()) < 0) {
        // Totally different.
        LOG.debug("rowKeyResult < 0");
        // getAllKeyValues returns the cells reversed, matching the back-to-front order of the
        // merge below.
        ArrayList<KeyValue> srcToDestDiff = getAllKeyValues(srcResult);
        writeDiff(srcRow, srcToDestDiff);
        return;
      }

      // Write src-dest
      ArrayList<KeyValue> srcToDestDiff = new ArrayList<KeyValue>();
      try {
        int srcCount = 0;
        int destCount = 0;
        // raw() gives cells in KeyValue order: family and qualifier ascending, newest timestamp
        // first. Reading from the end therefore makes timestamps ascend, which is why the
        // timestamp branch records on the opposite sign to the family and qualifier branches.
        KeyValue[] srcKeyValues = srcResult.raw();
        KeyValue[] destKeyValues = destResult.raw();
        // Both cell arrays are walked from the last cell back to the first. On a family or
        // qualifier mismatch, which come in descending order, the source cell is recorded only when
        // it compares higher; a lower source cell advances the destination index instead. On a
        // timestamp or value mismatch, the source cell is recorded only when it compares lower; a
        // higher source cell advances the destination index instead. Cells equal
        // in all four advance both sides and are not written.
        while (srcCount < srcKeyValues.length
            && destCount < destKeyValues.length) {

          // Index length-1-count reads each array from the end; count 0 is the last cell.
          KeyValue srcKeyValue = srcKeyValues[srcKeyValues.length - 1
              - srcCount];
          KeyValue destKeyValue = destKeyValues[destKeyValues.length - 1
              - destCount];
          LOG.debug("srcKeyValue: " + srcKeyValue + "; destKeyValue: "
              + destKeyValue);
          // The candidate copy keeps the source row, family, qualifier, timestamp and value; only
          // the branches that record the source cell add it.
          KeyValue addToDestDiff = new KeyValue(srcResult.getRow(),
              srcKeyValue.getFamily(), srcKeyValue.getQualifier(),
              srcKeyValue.getTimestamp(), srcKeyValue.getValue());

          int cfResult = compareColumnFamily(srcKeyValue, destKeyValue);
          // For example, source family b against destination family a: reading in descending
          // order, the destination has nothing left above a, so b is missing there and is
          // recorded.
          if (cfResult > 0) {
            // Different cf
            LOG.debug("cfResult > 0");
            srcToDestDiff.add(addToDestDiff);
            ++srcCount;
            continue;
          } else if (cfResult < 0) {
            LOG.debug("cfResult < 0");
            ++destCount;
            continue;
          }

          LOG.debug("cfResult == 0");

          int quantifierResult = compareQuantifier(srcKeyValue, destKeyValue);
          if (quantifierResult > 0) {
            LOG.debug("quantifierResult > 0");
            // Different quantifier
            srcToDestDiff.add(addToDestDiff);
            ++srcCount;
            continue;
          } else if (quantifierResult < 0) {
            LOG.debug("quantifierResult < 0");
            ++destCount;
            continue;
          }

          LOG.debug("quantifierResult == 0");

          int timestampResult = compareTimestamp(srcKeyValue, destKeyValue);
          // Timestamps ascend in this walk, so a lower source timestamp, e.g. 3 against 5, has no
          // equal left in the destination and is recorded.
          if (timestampResult < 0) {
            LOG.debug("timestampResult < 0, addToDestDiff: " + addToDestDiff);
            // Different timestamp
            srcToDestDiff.add(addToDestDiff);
            ++srcCount;
            continue;
          } else if (timestampResult > 0) {
            LOG.debug("timestampResult > 0, addToDestDiff: " + addToDestDiff);
            ++destCount;
            continue;
          }

          LOG.debug("timestampResult == 0, addToDestDiff: " + addToDestDiff);

          int valueResult = compareValue(srcKeyValue, destKeyValue);
          // When family, qualifier and timestamp all match, the ByteBuffer order of the two values
          // decides which side advances.
          if (valueResult < 0) {
            LOG.debug("valueResult < 0");
            // Different value
            srcToDestDiff.add(addToDestDiff);
            ++srcCount;
            continue;
          } else if (valueResult > 0) {
            LOG.debug("valueResult > 0");
            ++destCount;
            continue;
          }
          LOG.debug("valueResult == 0");
          ++srcCount;
          ++destCount;
        }

        // Source cells left after the destination runs out have no counterpart and are all
        // recorded. Example: source (a:x@5, a:x@3) and destination (a:x@3) are read as [a:x@3,
        // a:x@5] and [a:x@3]; the first pair matches, the destination is exhausted, and this loop
        // writes a:x@5.
        while (srcCount < srcKeyValues.length) {
          // write rest cols
          KeyValue srcKeyValue = srcKeyValues[srcKeyValues.length - 1 
              - srcCount];
          KeyValue addToDestDiff = new KeyValue(srcResult.getRow(),
              srcKeyValue.getFamily(), srcKeyValue.getQualifier(),
              srcKeyValue.getTimestamp(), srcKeyValue.getValue());
          srcToDestDiff.add(addToDestDiff);
          ++srcCount;
        }

      } catch (Exception e) {
        LOG.error(e);
      }
      // Also reached after an exception in the merge, which is only logged, so the cells collected
      // up to that point are still written. Destination-only cells are never written here; main's
      // swapped second run covers that direction.
      writeDiff(srcRow, srcToDestDiff);
    }

    /**
     * Copies a result's cells in reverse order, last cell first; an empty result gives an empty
     * list.
     */
    private ArrayList<KeyValue> getAllKeyValues(Result result) {
      ArrayList<KeyValue> keyValueList = new ArrayList<KeyValue>();
      KeyValue[] keyValues = result.raw();
      for (int i = 0; i < keyValues.length; ++i) {
        keyValueList.add(keyValues[keyValues.length - 1 - i]);
      }
      return keyValueList;
    }

    protected void writeDiff(ImmutableBytesWritable srcRow,
        ArrayList<KeyValue> srcToDestDiff) {
      // The name passed to mos.write is the base output path under the job output directory, with
      // firstdiff- prepended when -first_exit is in effect.
      String prefix = exitOnFirstDiff ? "firstdiff-" : "";
      try {
        // A null or empty list writes nothing, so rows with no source-only cells add no record.
        if (srcToDestDiff != null && srcToDestDiff.size() > 0) {

          mos.write(srcRow, new Result(srcToDestDiff),  prefix + (isBinary ? "sequence" : "text"));
        }
      } catch (Exception e) {
        // Write failures are rethrown unchecked, which fails the map task.
        throw new RuntimeException(e);
      }
    }

    /**
     * Unsigned lexicographic byte order, the order HBase sorts row keys in.
     */
    protected int compareRowKey(byte[] srcRowKey, byte[] destRowKey) {
      return Bytes.compareTo(srcRowKey, destRowKey);
    }

    protected int compareColumnFamily(KeyValue srcKeyValue, KeyValue destKeyValue) {
      byte[] srcColumnFamily = srcKeyValue.getFamily();
      byte[] destColumnFamily = destKeyValue.getFamily();

      return Bytes.compareTo(srcColumnFamily, destColumnFamily);

    }

    /**
     * The same unsigned byte comparison as for families, applied to qualifiers.
     */
    protected int compareQuantifier(KeyValue srcKeyValue, KeyValue destKeyValue) {
      byte[] srcQuantifier = srcKeyValue.getQualifier();
      byte[] destQuantifier = destKeyValue.getQualifier();
      return Bytes.compareTo(srcQuantifier, destQuantifier);
    }

    /**
     * Negative when the source cell is older than the destination cell.
     */
    protected int compareTimestamp(KeyValue srcKeyValue, KeyValue destKeyValue) {
      Long srcTimestamp = srcKeyValue.getTimestamp();
      Long destTimestamp = destKeyValue.getTimestamp();

      return srcTimestamp.compareTo(destTimestamp);
    }

    /**
     * ByteBuffer.compareTo compares bytes as signed values, unlike the Bytes.compareTo calls
     * above.
     */
    protected int compareValue(KeyValue srcKeyValue, KeyValue destKeyValue) {
      byte[] srcValue = srcKeyValue.getValue();
      byte[] destValue = destKeyValue.getValue();
      return ByteBuffer.wrap(srcValue).compareTo(ByteBuffer.wrap(destValue));
    }

    /**
     * Closing mos flushes and closes every named output this task wrote to.
     */
    protected void cleanup(Context context) throws IOException,
        InterruptedException {
      if (destResultScanner != null) destResultScanner.close();
      mos.close();
    }
  }

  /**
   * Sets up the actual job.
   * 
   * @param conf
   * @param args
   * @return The newly created job.
   * @throws IOException
   *           When setting up the job fails.
   */
  @SuppressWarnings("deprecation")
  public static Job createSubmittableJob(Configuration conf, String[] args)
      throws IOException {
    // A null job tells run that the arguments were rejected, so nothing is submitted.
    if (!doCommandLine(args)) {
      return null;
    }
    // Options reach the mappers only through these keys. families is set only when -cf was given,
    // so mappers otherwise read null and scan all families.
    conf.setBoolean("difftables.exitOnFirstDiff", exitOnFirstDiff);
    conf.set("difftables.destTableName", destTableName);

    if (families != null) {
      conf.set("difftables.families", families);
    }
    conf.setLong("difftables.startTime", startTime);
    conf.setLong("difftables.endTime", endTime);
    conf.setInt("difftables.maxVersions", maxVersions);

    Job job = new Job(conf, NAME);
    job.setJarByClass(DiffTables.class);

    Scan srcScan = new Scan();

    srcScan.setTimeRange(startTime, endTime);

    if (families != null) {
      String[] fams = families.split(",");
      for (String fam : fams) {
        srcScan.addFamily(Bytes.toBytes(fam));
      }
    }
    srcScan.setMaxVersions(maxVersions);
    // The true argument ships dependency jars with the job, and BinaryTableInputFormat supplies
    // the source rows as map input.
    TableMapReduceUtil.initTableMapperJob(srcTableName, srcScan,
        DiffTableMapper.class, ImmutableBytesWritable.class, Result.class, job, true,
        BinaryTableInputFormat.class);
    // Map-only: mapper output goes straight to the output format with no reduce phase.
    job.setNumReduceTasks(0);
    job.setOutputKeyClass(ImmutableBytesWritable.class);
    job.setOutputValueClass(Result.class);
    // Slashes are removed from table names so each forms one path segment. For example, src ns/a
    // and dst b give /difftablesOut/nsaTob.diff by default.
    FileOutputFormat.setOutputPath(job, new Path(outputDir + "/" + srcTableName.replace("/" , "") + "To" + destTableName.replace("/" , "")+".diff"));

    // LazyOutputFormat creates the underlying output only when something is written, so tasks that
    // find no difference leave no empty part files.
    if (outputFormat == OutputFormat.SEQUENCE) LazyOutputFormat.setOutputFormatClass(job, SequenceFileOutputFormat.class);
    else {
      LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);

      // Makes the mappers write under the "text" output name.
      job.getConfiguration().setBoolean("difftables.isBinaryOutput", false);
    }
    return job;
  }

  /*
   * @param args
   * @return True if argument parsing was successful.
   */
  private static boolean doCommandLine(final String[] args) {
    // Fewer than four tokens cannot hold both -src name and -dst name.
    if (args.length < 4) {
      printUsage(null);
      return false;
    }
    try {
      // The index is not advanced past an option's value, so the value is seen again as a token;
      // it matches no option and falls through.
      for (int i = 0; i < args.length; i++) {
        String cmd = args[i];
        if (cmd.equals("-h") || cmd.startsWith("--h")) {
          printUsage(null);
          return false;
        }

        if (cmd.equals("-src")) {
          if (!checkNextArg(args, i)) {
            return false;
          }
          srcTableName = args[i + 1];
        } else if (cmd.equals("-dst")) {
          if (!checkNextArg(args, i)) {
            return false;
          }
          destTableName = args[i + 1];
        } else if (cmd.equals("-cf")) {
          if (!checkNextArg(args, i)) {
            return false;
          }
          onlyCertainColumnFamilies = true;
          families = args[i + 1];
        } else if (cmd.equals("-time_range")) {  
          if (!checkNextArg(args, i)) {
            return false;
          }

          // -time_range takes start,end. For example, "100,INF" gives startTime 100 and endTime
          // Long.MAX_VALUE, and "-INF,200" gives 0 and 200; extra comma fields are ignored.
          if (args[i + 1].split(",").length < 2) {
            printUsage(null);
            return false;
          }

          String startTimeString = args[i + 1].split(",")[0];
          String endTimeString = args[i + 1].split(",")[1];

          if (startTimeString.equals("-INF")) {
            startTime = 0;
          } else {
            // A non-numeric bound throws NumberFormatException, which is caught below and printed
            // as the usage error message.
            startTime = Long.parseLong(startTimeString);
          }
          if (endTimeString.equals("INF")) {
            endTime = Long.MAX_VALUE;
          } else {
            endTime = Long.parseLong(endTimeString);
          }
        } else if (cmd.equals("-output_format")) {
          if (!checkNextArg(args, i))
            return false;
          if (args[i + 1].equals("text")) {
            outputFormat = OutputFormat.TEXT;
          } else if (args[i + 1].equals("sequence")) {
            outputFormat = OutputFormat.SEQUENCE;
          } else {
            printUsage(null);
            return false;
          }
        } else if (cmd.equals("-outdir")) {
          if (!checkNextArg(args, i)) {
            return false;
          }
          outputDir = args[i + 1];
        } else if (cmd.equals("-first_exit")) {
          exitOnFirstDiff = true;
        } else if (cmd.equals("-maxVersions")) {
          if (!checkNextArg(args, i)) {
            return false;
          }
          maxVersions = Integer.parseInt(args[i + 1]);
        }
      }

      // Both table names are required; every other option keeps its default.
      if (srcTableName == null || destTableName == null) {
        printUsage(null);
        return false;
      } else {
        return true;
      }
    } catch (Exception e) {
      e.printStackTrace();
      printUsage("Can't start because " + e.getMessage());
      return false;
    }
  }

  /**
   * True when a value follows the option at index i; otherwise usage is printed.
   */
  private static boolean checkNextArg(String[] args, int i) {
    if (i + 1 >= args.length) {
      printUsage(null);
      return false;
    }
    return true;
  }

  /*
   * @param errorMsg Error message. Can be null.
   */
  private static void printUsage(final String errorMsg) {
    // Usage prints at most once per JVM, so when main's second pass parses the same bad arguments
    // it stays quiet.
    if (donePrintUsage) return;
    
    if (errorMsg != null && errorMsg.length() > 0) {
      System.err.println("ERROR: " + errorMsg);
    }
    System.err.println("Usage: hbase diffTables -src tableA -dst tableB [options]. ");
    System.err.println("Notes: the output directory will contain tableATotableB.diff and tableBTotableA.diff. \n " +
        " Please use hbase org.apache.hadoop.hbase.mapreduce.Import /path/to/tableBTotableA.diff to merge tableB into tableA \n " +
        " and hbase org.apache.hadoop.hbase.mapreduce.Import /path/to/tableATotableB.diff to merge tableA into tableB.");
    System.err.println("Options:");

    System.err.println("  [-first_exit] Job exits on the first difference with a non-zero status and it will it reports first diff for both src-dest and dest-src");

    System.err.println("  [-outdir output_seq_file_dir] Chooses directory for \tSequenceFile output. " + 
  "Internally creates two subdirectories which contain the src-dst and dst-src if there is no -auth specified");

    System.err
        .println("  [-cf cf1,cf2,...] Only inspects the listed subset of column families.");

    System.err
        .println("  [-time_range start,end] start & end are timestamps or dates in quotes. Only inspects rows & cols created during the given time interval. " + 
    "If end is " + " INF , then its all time after start. If start is "+" -INF , then its all time before end.");
   
    System.err.println("  [-output_format] Specify outputformat - text or sequence.");
    System.err.println("  [-maxVersions] Specify maxVersions to compare, by default it will compare all versions.");
    donePrintUsage = true;
  }

  @SuppressWarnings("deprecation")
  @Override
  public int run(String[] args) throws Exception {
    // ToolRunner has already applied generic options to this configuration.
    Configuration conf = this.getConf();
    Job job = createSubmittableJob(conf, args);
    int ret = 0;
    // A rejected command line leaves job null and returns 0; a failed job returns 1.
    if (job != null) {
      ret = job.waitForCompletion(true) ? 0 : 1;
    }
    return ret;
  }

  public static boolean donePrintUsage = false;

  /**
   * Main entry point.
   * 
   * @param args
   *          The command line parameters.
   * @throws Exception
   *           When running the job fails.
   */
  public static void main(String[] args) throws Exception {
    int ret = 0;
    Configuration conf;
    try {
      // Each pass gets a fresh configuration, so keys that createSubmittableJob sets for the first
      // job do not carry into the second.
      conf = HBaseConfiguration.create();
      ret = ToolRunner
          .run(conf, new DiffTables(), args);
      // Swaps the -src and -dst values in place, so the second run diffs the destination against
      // the source and writes to <dst>To<src>.diff.
      switchSrcAndDst(args);
      conf = HBaseConfiguration.create();
      // The OR of both exit codes is nonzero when either pass failed.
      ret |= ToolRunner
          .run(conf, new DiffTables(), args);
    } catch (Exception e) {
      ret = 1;
      e.printStackTrace();
    }
    System.exit(ret);
  }
  
  /**
   * Example: ["-src","A","-dst","B"] becomes ["-src","B","-dst","A"].
   */
  public static void switchSrcAndDst(String[] args) {
	  if (args.length < 4) {
		  return;
	  }
	  String srcTable = null;
	  String dstTable = null;
	  int srcIdx = -1;
	  int dstIdx = -1;
	  for (int i = 0; i < args.length; i++) {
	        String cmd = args[i];
	        if (cmd.equals("-src")) {
	          if (!checkNextArg(args, i)) {
	            return;
	          }
	          srcTable = args[i + 1];
	          srcIdx = i + 1;
	        } else if (cmd.equals("-dst")) {
	          if (!checkNextArg(args, i)) {
	            return;
	          }
	          dstTable = args[i + 1];
	          dstIdx = i + 1;
	        } else if (srcIdx != -1 && dstIdx != -1) {
	            break;
	        }
	  }
	  // If either option is missing, args is left unchanged and usage is printed.
	  if (srcIdx == -1 || dstIdx == -1) {
		  printUsage(null);
		  return;
	  }
	  args[srcIdx] = dstTable;
	  args[dstIdx] = srcTable;
  }
}
