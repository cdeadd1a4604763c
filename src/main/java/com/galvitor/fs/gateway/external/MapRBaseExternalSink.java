package com.galvitor.fs.gateway.external;

import java.util.List;
import java.util.Map;

/**
 * Contract for sinks loaded by GatewaySink through GatewayClassLoader. Implementations need a
 * public no-arg constructor because they are created with newInstance. Config maps come from
 * SafeConstructor YAML. If deleteFields throws UnsupportedOperationException, GatewaySink calls
 * deleteColumnFamily once per dotted field path instead.
 */
public interface MapRBaseExternalSink extends AutoCloseable {

	// Loads the configuration file for the sink
	public void loadConfig(String configFile)
    throws MapRExternalSinkException;

	// Verifies the sanity of the config information in the
	// replica config map
	public void verifyConfigMapSanity(Map configMap)
    throws MapRExternalSinkException;

	// Gets the name of destination cluster/destination address
	// to which the data gets forwarded
	public String getDestinationName(Map configMap)
    throws MapRExternalSinkException;

	// Gets the destination type, for display purposes
	public String getDestinationType(Map configMap)
    throws MapRExternalSinkException;

	// Connect to the destination cluster/address. Connectivity
	// errors should be thrown from here
	public void connect(String configFile)
    throws MapRExternalSinkException;

	// Deletes the entire key from the destination. This will be called
	// in case of a full row delete in MapR table
	public void delete(String key)
    throws MapRExternalSinkException;

	// Deletes the entire column family from the destination
	public void deleteColumnFamily(String key, String family)
    throws MapRExternalSinkException;

	// Delete a column from the destination
	public void deleteColumn(String key, String family, String column)
      throws MapRExternalSinkException;

	// Deletes field(s) from the destination address
	public void deleteFields(String key, List<String> fields)
      throws MapRExternalSinkException, UnsupportedOperationException;

	// Flush is called after the updates are done. Pending writes to
	// the destination should happen here and any issues there
	// should be thrown from this call
	public void flush()
    throws MapRExternalSinkException;

	// Close should clean up all resources, including the
	// destination connections
	public void close()
    throws MapRExternalSinkException;
}
