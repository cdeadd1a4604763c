/*
 * Supplies map tasks with record writers that send their documents to one GatewaySink, opened on
 * the destination named by PROP_EXT_DST_TABLE. setConf opens the sink and reads the compare flag,
 * so it must run before getRecordWriter. Each writer it returns shares that one sink.
 */
package com.galvitor.fs.gateway.external.tools;

import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.fs.gateway.external.GatewaySink;

import java.io.IOException;

import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.ojai.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ExternalJsonOutputFormat extends FileOutputFormat<ByteBufWritableComparable, Document> implements Configurable {
	static final Logger LOG = LoggerFactory.getLogger(ExternalJsonOutputFormat.class);

	public static final String PROP_EXT_DST_TABLE = "maprdb.external.outputtable";
	/**
	 * CopyTableJsonExt sets this key and setConf reads it through the same constant, so both sides
	 * always agree.
	 */
	public static final String PROP_IS_COMPARE = "maprdb.external.is_comapre";

	private Configuration conf;
	private GatewaySink sink;
	private boolean isCompare = false;

	@Override
	public RecordWriter<ByteBufWritableComparable, Document> getRecordWriter (TaskAttemptContext job)
		throws IOException {
		// The writer holds the sink opened in setConf, and closing the writer closes that sink.
		return new ExternalJsonRecordWriter(sink, isCompare);
	}

	@Override
	public Configuration getConf() {
		return conf;
	}

	@Override
	public void setConf(Configuration conf) {
		this.conf = conf;
		String dstTable = conf.get(PROP_EXT_DST_TABLE);
		sink = new GatewaySink();
		// setConf cannot throw a checked exception, so a failed open becomes a RuntimeException.
		if (sink.OpenStream(dstTable, true) != 0) {
			LOG.error("Failed to open GatewaySink to " + dstTable);
			throw new RuntimeException("Failed to open GatewaySink to " + dstTable);
		}
		isCompare = conf.getBoolean(PROP_IS_COMPARE, false);
	}


}
