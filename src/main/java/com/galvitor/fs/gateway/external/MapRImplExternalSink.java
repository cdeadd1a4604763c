package com.galvitor.fs.gateway.external;

import com.galvitor.fs.jni.MapRResult;

import java.util.Map;

/**
 * Interface for MapR native methods.
 */
public interface MapRImplExternalSink extends MapRExternalSink {

    /**
     * Establish a connection to the external Native MapR implementation database.
     */
    void connect(final String hashKey, final Map<Integer, String> schemaMap)
        throws MapRExternalSinkException;

    /**
     * Process and update record to the external database.
     */
    void update(final MapRResult res) throws MapRExternalSinkException;

    /**
     * Attribute to notify sink we use the MapRResult
     */
    boolean useMapRResult();
}
