/*
 * Hadoop MapReduce output format that sends each HBase Result a job emits to a GatewaySink instead
 * of to files. The driver stores a destination table and a compare flag in the job configuration
 * through the static setters. Each task's record writer reads both values and opens the sink
 * stream on that table. It then either appends every record or checks each one against the
 * destination, and it closes the stream when the task ends.
 */
package com.galvitor.fs.gateway.external.tools;

import com.galvitor.fs.gateway.external.GatewaySink;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

class ExternalOutputFormat extends FileOutputFormat<ImmutableBytesWritable,Result> {
    private final static String PROP_EXT_DST_TABLE = "external.destination.table";
    private final static String PROP_IS_COMPARE = "external.is_comapre";

    class ExternalRecordWriter extends RecordWriter<ImmutableBytesWritable,Result> {
        private GatewaySink sink;
        private boolean isCompare = false;

        /**
         * The sink is opened once per writer, in the constructor, so a failed open stops the task
         * before any record is handled; any nonzero return code counts as failure.
         */
        public ExternalRecordWriter(final TaskAttemptContext job) throws IOException {
            isCompare = ExternalOutputFormat.getIsCompare(job);
            sink = new GatewaySink();
            if (sink.OpenStream(ExternalOutputFormat.getDestinationTable(job)) != 0) {
                throw new IOException("Failed to open GatewaySink");
            }
        }

        public void close(final TaskAttemptContext job) throws IOException {
            if (sink.CloseStream() != 0) {
                throw new IOException("Failed to close GatewaySink");
            }
        }

        @Override
        public void write(final ImmutableBytesWritable key, final Result value)
                        throws IOException {
            // In compare mode nothing is written. The first record that CompareStream reports as
            // different fails the task, and so does any exception it throws, which is rethrown as
            // an IOException carrying its message.
            if (isCompare) {
                boolean compareRet = false;
                try {
                    compareRet = sink.CompareStream(value);
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new IOException("Exception while comparing stream: " + e.getMessage());
                }
                if (!compareRet) {
                    throw new IOException("Tables do not match");
                }
            } else {
                // Append mode treats any nonzero return code from AppendStream as failure.
                if (sink.AppendStream(value) != 0) {
                    throw new IOException("Failed to append to GatewaySink stream");
                }
            }
        }
    }

    public static void setDestinationTable(Job job, final String dest) {
        job.getConfiguration().set(PROP_EXT_DST_TABLE, dest);
    }

    public static String getDestinationTable(final TaskAttemptContext job) {
        return job.getConfiguration().get(PROP_EXT_DST_TABLE);
    }

    public static void setIsCompare(final Job job, final boolean isCompare) {
        job.getConfiguration().setBoolean(PROP_IS_COMPARE, isCompare);
    }

    public static boolean getIsCompare(final TaskAttemptContext job) {
        // When the flag was never set, the writer appends instead of comparing.
        return job.getConfiguration().getBoolean(PROP_IS_COMPARE, false);
    }

    @Override
    public RecordWriter<ImmutableBytesWritable,Result> getRecordWriter(final TaskAttemptContext job)
                    throws IOException {
        return new ExternalRecordWriter(job);
    }
}
