package com.galvitor.fs.gateway.external;

import org.apache.hadoop.hbase.client.Result;

/**
 * Binary sinks. They receive HBase Results converted from MapR results unless the sink asks for
 * raw MapRResult.
 */
public interface MapRExternalSink extends MapRBaseExternalSink
{
	// Applies the changes in the result to the destination
	public void update(Result result)
      throws MapRExternalSinkException;

	// Compares the changes in the result and determines
	// if it needs to be replicated or not
	public boolean compare(Result result)
      throws MapRExternalSinkException;
}
