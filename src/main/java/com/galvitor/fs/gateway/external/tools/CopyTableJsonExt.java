/*
 * Copies documents from a source table into a GatewaySink destination whose path must end in
 * ".es". It runs either as a map-only MapReduce job or, with -mapreduce false, as a local thread
 * pool in which each task reads one tablet. run first parses the remaining command-line arguments
 * into static fields, and both copy paths read those fields afterwards, so parsing must come
 * first. When no -dst is given, the destination is built from -target, -index and -type under a
 * replicas directory and ends in the config file name. copy runs the tool as a named remote user
 * and reports the outcome through the static isSuccess flag, which the tablet threads also set.
 */
package com.galvitor.fs.gateway.external.tools;

import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.impl.MapRDBTableImpl;
import com.galvitor.db.mapreduce.TableInputFormat;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.mapreduce.impl.MapReduceUtilMethods;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.fs.gateway.external.GatewaySink;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class CopyTableJsonExt extends Configured implements Tool {
    private final static Logger LOG = LoggerFactory.getLogger(CopyTableJsonExt.class);

    private final static String NAME = "CopyTableJsonExt";
    /**
     * With a '/' separator this is "/opt/external/elasticsearch/replicas", the parent of every
     * destination that ParseArgs derives from target, index and type.
     */
    private final static String ES_REPLICAS = File.separator + "opt" + File.separator + "external"
            + File.separator + "elasticsearch" + File.separator + "replicas";
    /**
     * Appended as the last path element of a derived destination, so a derived path always passes
     * the ".es" suffix check in run.
     */
    private final static String ES_CONFIG_FILE = "config.es";
    /**
     * run rejects any destination, explicit or derived, whose path does not end with this suffix.
     */
    private final static String EXT_ELASTICSEARCH = ".es";
    /**
     * createSubmittableJob stores the destination path in the job configuration under this key.
     */
    public final static String TABLE_NAME = "import.table.name";

    /**
     * The options below are static, so the loader threads and the job setup read the values the
     * last ParseArgs call left in them.
     */
    private static String srcPath;
    private static String dstPath;
    private static boolean mapreduce = true;
    /**
     * copy clears it at the start of each call, and a local run with a failed tablet clears it.
     */
    private static boolean isSuccess = false;
    /**
     * No option changes this, so both copy paths always ask the table layer to keep timestamps.
     */
    private static boolean preserveTimestamps = true;
    /**
     * Comma-separated field paths. The local path splits it on commas, while the MapReduce path
     * passes it whole in the job configuration.
     */
    private static String columnSpec = null;
    private static String startRow = null;
    private static String stopRow = null;
    /**
     * Size of the local thread pool, set by -numthreads.
     */
    private int numThreads = 16;
    /**
     * Volatile so that the thread waiting in run_NoMR sees a failure written by any pool thread.
     */
    private volatile boolean tabletFailed = false;

    /**
     * Holds the tablet, its index and the configuration for one local copy task.
     */
    abstract class BaseLoaderThread implements Runnable {
        protected TabletInfo tabletInfo;
        protected int myid;
        protected Configuration config;

        protected BaseLoaderThread(int id, TabletInfo t, Configuration config) {
            myid = id;
            tabletInfo = t;
            this.config = config;
        }
    }

    /**
     * Copies a single tablet into a GatewaySink of its own; each thread opens its own sink and
     * source table handle.
     */
    class LoaderThread extends BaseLoaderThread {

        LoaderThread(int id, TabletInfo t, Configuration config) {
            super(id, t, config);
        }

        public void run() {
            // find uses the tablet's condition, so each task reads only the documents of its own
            // tablet.
            QueryCondition condition = tabletInfo.getCondition();
            GatewaySink sink = null;
            MapRDBTableImpl srcTable = null;
            DocumentStream documentStream = null;
            try {
                sink = new GatewaySink();
                // GatewaySink reports failure through a nonzero return code rather than an
                // exception, so every call is checked and turned into an IOException.
                int rc = sink.OpenStream(dstPath, true);
                if (rc != 0) {
                    throw new IOException("Failed to open GatewaySink");
                }
                srcTable = (MapRDBTableImpl) MapRDBImpl.getTable(config, new Path(srcPath));
                if (columnSpec != null) {
                    // For example, "a,b.c" projects only the fields "a" and "b.c".
                    documentStream = srcTable.find(condition, columnSpec.split(","));
                } else {
                    documentStream = srcTable.find(condition);
                }
                for (Document doc : documentStream) {
                    // The first failed append aborts this tablet, so the documents after it are
                    // not written.
                    rc = sink.AppendStream(doc);
                    if (rc != 0) {
                        throw new IOException("Failed to append to GatewaySink stream");
                    }
                }
                // The flush must succeed before the tablet counts as finished.
                rc = sink.FlushStream();
                if (rc != 0) {
                    throw new IOException("Failed to flush GatewaySink stream");
                }
                // A finished tablet sets the shared success flag; a failing tablet marks the run
                // as failed.
                setJobSuccessful();
            } catch (Exception e) {
                // Any failure in this tablet makes run_NoMR return 1, even when every other tablet
                // copied fully.
                tabletFailed = true;
                LOG.error("CopyTableJsonExt encountered an exception: " + e.getMessage());
                e.printStackTrace();
            } finally {
                try {
                    // Resources close in reverse order of opening. Each is skipped if it was never
                    // created, and the sink is closed even when opening it failed, because the
                    // object exists by then.
                    if (documentStream != null) {
                        documentStream.close();
                    }
                    if (srcTable != null) {
                        srcTable.close();
                    }
                    if ((sink != null) && (sink.CloseStream() != 0)) {
                        // A close failure is only logged and does not mark the tablet as failed.
                        LOG.error("CopyTableJsonExt failed to close GatewaySink");
                    }
                } catch (Exception e) {
                    LOG.error("CopyTableJsonExt encountered an exception: " + e.getMessage());
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Sets up the actual job.
     * 
     * @param otherArgs The remaining command line parameters.
     * @return The newly created job.
     * @throws IOException When setting up the job fails.
     */
    private Job createSubmittableJob(String[] otherArgs) throws IOException {
        // For source "/t/src", the job name is "CopyTableJsonExt_/t/src".
        Job job = new Job(getConf(), NAME+"_"+srcPath);
        job.setJarByClass(CopyTableJsonExt.class);
        Configuration conf = job.getConfiguration();
        // Tells TableInputFormat which table to scan and asks it to skip deleted rows.
        conf.set("maprdb.mapreduce.inputtable", srcPath);
        conf.setBoolean("maprdb.table.impl.preserve_timestamps", preserveTimestamps);
        conf.setBoolean("maprdb.table.impl.get_deletes", false);
        conf.setBoolean("BUFFERWRITE", false);
        // Row bounds are passed on only when given, so by default the whole table is scanned.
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

        // The destination goes under two keys; ExternalJsonOutputFormat reads the
        // PROP_EXT_DST_TABLE one when it opens its sink.
        conf.set(TABLE_NAME, dstPath);

        job.setMapperClass(ExternalJsonTableMapper.class);
        MapReduceUtilMethods.setStartStopRow(conf);

        // Map output is a key and document pair, which the output format hands to
        // ExternalJsonRecordWriter.
        job.setOutputKeyClass(ByteBufWritableComparable.class);
        job.setOutputValueClass(DBDocumentImpl.class);

        job.setOutputFormatClass(ExternalJsonOutputFormat.class);

        conf.set(ExternalJsonOutputFormat.PROP_EXT_DST_TABLE, dstPath);
        conf.setBoolean(ExternalJsonOutputFormat.PROP_IS_COMPARE, false);

        String uuidString = UUID.randomUUID().toString();
        // FileOutputFormat needs an output path even though the record writer sends documents only
        // to the sink; a random UUID keeps the directories of separate runs apart.
        Path tmpDir = new Path(conf.get("hadoop.tmp.dir"), "output_" + uuidString);
        FileOutputFormat.setOutputPath(job, tmpDir);
        // Ships the jars holding Yaml and GatewaySink with the job so that map tasks can load
        // them.
        TableMapReduceUtil.addDependencyJars(conf, Yaml.class, GatewaySink.class);

        // With no reducers, each mapper's output goes straight to the output format.
        job.setNumReduceTasks(0);
        return job;
    }

    /**
     * Prints the error message, if any, and the usage to stderr, then exits.
     * 
     * @param errMsg The message
     */
    private void Usage(String errMsg) {
        // A null message prints only the usage text, as happens for an unknown option.
        if (errMsg != null)
            System.err.println("ERROR: " + errMsg);

        System.err.println("Usage: CopyTableJsonExt [Options] -src <source table path> -dst <destination table path>\n"
                + "Options:\n"
                + "[-startRow <start key>]\n"
                + "[-stopRow <end key>]\n"
                + "[-columns cf1[:col1],...]\n"
                + "[-mapreduce <true|false> (default: true)]\n"
                + "[-numthreads <number of threads> (default: 16)");
        // Ends the whole process with status 1, so no caller continues after Usage.
        System.exit(1);
    }

    /**
     * Builds "<fid>/<target>/<index>/<type>" from the fid that CmpTablesExt.getTableFid returns
     * for the source table; for target t1, index i1 and type doc this gives "<fid>/t1/i1/doc".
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
        int i;
        String esTarget = null;
        String esIndex = null;
        String esType = null;
        // Reset on every parse so that the destination checks below see only this call's
        // arguments.
        dstPath = null;

        // Options match case-insensitively, and each one takes the following argument as its value
        // through ++i; an option given last, with no value, throws ArrayIndexOutOfBoundsException.
        for (i = 0; i < args.length; i++) {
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
            } else if (args[i].equalsIgnoreCase("-mapreduce")) {
                // Boolean.valueOf yields true only for "true" in any case, so any other value
                // selects the local thread pool.
                mapreduce = Boolean.valueOf(args[++i]);
            } else if (args[i].equalsIgnoreCase("-numthreads")) {
                // A value that is not a number throws NumberFormatException out of run.
                numThreads = Integer.parseInt(args[++i]);
            } else
                Usage(null);
        }

        // A destination is derived only when -dst is absent and all three of -target, -index and
        // -type are present. It becomes "<replicas>/<fid>/<target>/<index>/<type>/config.es".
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

        if ((startRow != null) && (stopRow != null)) {
            // Keys compare as strings, so start "b" with stop "a" is rejected, and equal keys are
            // allowed.
            if (startRow.compareTo(stopRow) > 0) {
                Usage("stopRow is smaller than startRow.");
            }
        }
    }

    /**
     * Each tablet becomes one task on a pool of numThreads threads, 16 by default. Returns 0 when
     * at least one task set the success flag and no task failed.
     */
    private int run_NoMR(String[] args) throws IOException, Exception {
        Configuration config = getConf();
        // Applies the same timestamp and buffering settings that createSubmittableJob applies to
        // the MapReduce job.
        config.setBoolean("maprdb.table.impl.preserve_timestamps", preserveTimestamps);
        config.setBoolean("BUFFERWRITE", false);
        // The source table is opened only to list its tablets and is closed before the tasks open
        // their own handles.
        Table srcTable = MapRDBImpl.getTable(srcPath);
        TabletInfo[] tabletInfos = srcTable.getTabletInfos();
        srcTable.close();
        int numSplits = tabletInfos.length;
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        // One task per tablet: with 40 tablets and 16 threads, at most 16 run at once and the rest
        // wait in the executor's queue.
        for (int i = 0; i < numSplits; i++) {
            executor.execute(new LoaderThread(i, tabletInfos[i], config));
        }

        // shutdown accepts no new tasks but lets queued ones finish; the loop then spins until
        // every task has ended.
        executor.shutdown();
        // Wait until all threads are done
        while (!executor.isTerminated()) {
        }

        // A table with zero tablets starts no task, so nothing sets the flag and the result is 1;
        // clearing the flag makes copy return false for any failure.
        if (!isSuccess || tabletFailed) {
            isSuccess = false;
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        // GenericOptionsParser moves Hadoop generic options such as -D into the configuration, and
        // only the rest reach ParseArgs.
        String[] otherArgs = new GenericOptionsParser(getConf(), args).getRemainingArgs();
        if (otherArgs.length < 2) {
            Usage("Wrong number of arguments: " + otherArgs.length);
            System.exit(-1);
        }
        ParseArgs(otherArgs);
        // The suffix is checked after parsing so that derived destinations are checked too.
        if (!dstPath.endsWith(EXT_ELASTICSEARCH)) {
            throw new IllegalArgumentException("Destination " + dstPath + " is not a supported external destination");
        }
        if (!mapreduce) {
            return run_NoMR(otherArgs);
        }

        Job job = createSubmittableJob(otherArgs);
        // Blocks until the job ends, printing its progress.
        if (!job.waitForCompletion(true)) {
            LOG.error("CopyTableJsonExt MapReduce job failed !!");
            return 1;
        }
        return 0;

    }

    /**
     * Runs the tool with args as the given user and returns whether it succeeded. Exit status 0
     * from either copy path sets the flag, and isMapReduce affects only the console message.
     */
    public static boolean copy(final String args[], String user, boolean isMapReduce) throws Exception {
        isSuccess = false;
        // createRemoteUser builds an identity from the user name alone, with no credentials.
        UserGroupInformation ugi = createUser(user);
        LOG.info("Running copytable job " + mapreduce + " as user: " + user);
        if (isMapReduce == false) {
            System.out.println("No map-reduce");
        }

        ugi.doAs(new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                try {
                    // Each call gets a fresh Configuration and tool instance, but the option
                    // fields are static and shared.
                    int status = ToolRunner.run(new Configuration(), new CopyTableJsonExt(), args);
                    if (status == 0) {
                        setJobSuccessful();
                    }

                } catch (Exception e) {
                    LOG.error("Exception while running copytable job: " + e);
                    // Only the message of the original exception is carried into the rethrown one.
                    throw new Exception(e.getMessage());
                }
                return null;
            }
        });
        return isSuccess;
    }

    /**
     * Static, so the tablet threads and copy both write the same flag.
     */
    public static void setJobSuccessful() {
        isSuccess = true;
    }

    public static void main(String[] args) throws Exception {
        int ret = 0;
        try {
            // The process exits with the tool's status, or 1 if the tool throws.
            ret = ToolRunner.run(new Configuration(), new CopyTableJsonExt(), args);
        } catch (Exception e) {
            ret = 1;
            e.printStackTrace();
        }
        System.exit(ret);
    }

    private static UserGroupInformation createUser(String user) throws IOException {
        return UserGroupInformation.createRemoteUser(user);
    }

}
