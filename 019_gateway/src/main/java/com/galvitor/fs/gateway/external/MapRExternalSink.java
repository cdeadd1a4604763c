package com.galvitor.fs.gateway.external;

import java.util.Map;

import org.apache.hadoop.hbase.client.Result;

/******************************************************************************
 * Interface class to define methods needed to comprise an external database
 * implementation of sync.
 *****************************************************************************/
public interface MapRExternalSink extends AutoCloseable {

    /**
     * Load the (db-specific) config options from the give config file.
     * @param file A path to a file from which the sink should load configuration information.
     */
    void loadConfig(final String file) throws MapRExternalSinkException;

    /**
     * Verify that the loaded config is a valid configuration map for the external sink.
     */
    void verifyConfigMapSanity(final Map config) throws MapRExternalSinkException;

    /**
     * Return the name of the destination which we are connecting to.
     */
    String getDestinationName(final Map config) throws MapRExternalSinkException;

    /**
     * Return the type of the destination which we are connecting to.
     */
    String getDestinationType(final Map config) throws MapRExternalSinkException;

    /**
     * Establish a connection to the external database.
     */
    void connect(final String ring) throws MapRExternalSinkException;

    /**
     * Process and update record to the external database.
     */
    void update(final Result res) throws MapRExternalSinkException;

    /**
     * Process and N delete record(s) to the external database.
     */
    void delete(final String table) throws MapRExternalSinkException;

    /**
     * Compare the given record with the corresponding row in the external database.
     */
    boolean compare(final Result res) throws MapRExternalSinkException;

    /**
     * Delete a column family.
     */
    void deleteColumnFamily(final String table, final String colFam)
                    throws MapRExternalSinkException;

    /**
     * Delete a column.
     */
    void deleteColumn(final String table, final String colFam, final String col)
                     throws MapRExternalSinkException;

    /**
     * Flush any cached writes to the database.
     */
    void flush() throws MapRExternalSinkException;

    /**
     * Close connection to the external database.
     */
    @Override
    void close() throws MapRExternalSinkException;
}
