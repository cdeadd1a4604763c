/*
 * Supplies default values for public, mutable instance fields that GatewayConfiguration inherits;
 * many of them are overwritten from the start-up properties during its construction, so each
 * configuration object holds its own copy.
 */
package com.galvitor.fs.gateway.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class GatewayConstants {
    public int GATEWAY_RPC_PORT = 7660;  // listen port
    public int GATEWAY_ALTENATE_MFS_PORT_OFFSET = 1000;
    public int GATEWAY_NUM_RECEIVE_THREADS = 128;
    public int GATEWAY_NUM_FLUSH_THREADS = 128;
    public int GATEWAY_PUT_MEM_MB = 128;
    public int GATEWAY_LOG_FILE_SIZE_MB = 1024;
    public long GATEWAY_MARLIN_LOG_COMPACTION_STATS_UPDATE_INTERVAL_MS = 3600000;  // 1 hour;
    public long GATEWAY_MARLIN_LOG_COMPACTION_TOPIC_REFRESH_INTERVAL_MS = 300000;  // 5 mins
    public int  GATEWAY_MARLIN_LOG_COMPACTION_PERCENTAGE_TOPIC_INCREASE = 30;       // 30%
    public long GATEWAY_MARLIN_LOG_COMPACTION_WAIT_UPPER_BOUND_MS = 86400000;       // 24 hours

    public String GATEWAY_LOG_LEVEL = "INFO";
    public final String ParamJvmAcceptableDelay = "gateway.jvm.monitor.acceptabledelay.millis";
    public String hostname = null;   //Hostname from the host's hostname file
    /**
     * Set from the first line of the host id file and kept as text with no numeric parsing.
     */
    public String serverId = null;
    public final String PATH_SEP = "/";
    /**
     * A concurrent map, so it can be read and updated from several threads; it rejects null keys
     * and values, and the constructor seeds the JVM acceptable-delay key with 1000.
     */
    public Map<String, Integer> mutableConfigs = new ConcurrentHashMap<String, Integer>();

    GatewayConstants() {
        mutableConfigs.put(ParamJvmAcceptableDelay, 1000);
    }
}
