/*
 * Holds the gateway's settings in two layers. The first is a Properties object that falls back to
 * the start-up properties for defaults and serves the typed getters and setters. The second is a
 * set of fields parsed once at construction for the native layer. Construction parses those
 * fields, resolves the install directory and reads the host name and server id from files, so it
 * throws an IOException if either file is missing. File locations come from environment variables
 * when these are set, otherwise from paths under the install directory.
 */
package com.galvitor.fs.gateway.conf;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GatewayConfiguration extends GatewayConstants {

    /**
     * Writes go here; lookups fall back to startupProps, which setProperty never changes.
     */
    Properties props;
    Properties startupProps;
    String confFileName;

    /**
     * Both flags start false at construction.
     */
    public AtomicBoolean updateFSProperties = new AtomicBoolean();
    public AtomicBoolean allowUpdates = new AtomicBoolean();
    String maprInstallDir = null;
    private static final Log LOG = LogFactory.getLog(GatewayConfiguration.class);

    /**
     * The order matters: setInstallDir must run before readHostNameAndIdFromFile, whose default
     * file paths are built from the install directory.
     */
    public GatewayConfiguration(Properties startupProps) throws IOException {
        props = new Properties(startupProps);
        this.startupProps = startupProps;
        confFileName = null;

        updateFSProperties.set(false);
        allowUpdates.set(false);

        initImmutableProperties();
        setInstallDir();
        readHostNameAndIdFromFile();
    }

    /**
     * Resolution order is the system property, then the environment variable, then a fixed default
     * path; an empty string counts as set.
     */
    private void setInstallDir() {
        maprInstallDir = System.getProperty("mapr.home.dir");
        if (maprInstallDir == null) {
            maprInstallDir = System.getenv("MAPR_HOME");
            if (maprInstallDir == null) {
                maprInstallDir = "/opt/mapr";
            }
        }
    }

    public String getMapRInstallDir() {
        return maprInstallDir;
    }

    /**
     * The environment variable wins when set; otherwise the path lies in the install directory's
     * conf folder.
     */
    public String getServerTicketFileLocation() {
        String serverTicketFileLocation = System.getenv("MAPR_SERVER_TICKETFILE_LOCATION");
        if (serverTicketFileLocation != null) {
            return serverTicketFileLocation;
        }
        return maprInstallDir + "/conf/maprserverticket";
    }

    public String getLogFilePath() { return maprInstallDir + "/logs/gateway.log"; }

    public String getMapRClusterConfFile() {
        return maprInstallDir + "/conf/mapr-clusters.conf";
    }

    /**
     * As with the host id file below, an environment variable overrides the default file directly
     * under the install directory, and the environment is read again on every call.
     */
    public String getMapRHostNameFile() {
        String hostNameFile = System.getenv("MAPR_HOSTNAME_FILE");
        return (hostNameFile == null) ? maprInstallDir + "/hostname" : hostNameFile;
    }

    public String getMapRHostId() {
        String hostIdFile = System.getenv("MAPR_HOSTID_FILE");
        return (hostIdFile == null) ?  maprInstallDir + "/hostid" : hostIdFile;
    }

    /**
     * Values are parsed from startupProps only, so edits made through setProperty never reach
     * these fields. A non-numeric value, e.g. gateway.port=abc, throws NumberFormatException out
     * of the constructor. Missing keys fall back to the same defaults that GatewayConstants
     * assigns.
     */
    void initImmutableProperties() {

        // These elements do not change after initialization
        // since they are used by the JNI layer.

        GATEWAY_RPC_PORT = Integer.parseInt(startupProps.getProperty("gateway.port", "7660"));
        GATEWAY_NUM_RECEIVE_THREADS = Integer.parseInt(startupProps.getProperty("gateway.receive.numthreads", "128"));
        GATEWAY_NUM_FLUSH_THREADS = Integer.parseInt(startupProps.getProperty("gateway.flush.numthreads", "128"));
        GATEWAY_PUT_MEM_MB = Integer.parseInt(startupProps.getProperty("gateway.put.mem.mb", "128"));
        GATEWAY_LOG_FILE_SIZE_MB = Integer.parseInt(startupProps.getProperty("gateway.logfile.size.mb", "1024"));
        GATEWAY_LOG_LEVEL = startupProps.getProperty("gateway.log.level", "INFO");

        GATEWAY_MARLIN_LOG_COMPACTION_STATS_UPDATE_INTERVAL_MS = Long.parseLong(startupProps.getProperty("gateway.es.logcompaction.statsupdate.interval.ms", "3600000"));
        GATEWAY_MARLIN_LOG_COMPACTION_TOPIC_REFRESH_INTERVAL_MS = Long.parseLong(startupProps.getProperty("gateway.es.logcompaction.topicrefresh.interval.ms", "300000"));
        GATEWAY_MARLIN_LOG_COMPACTION_PERCENTAGE_TOPIC_INCREASE = Integer.parseInt(startupProps.getProperty("gateway.es.logcompaction.percentage.topic.increase", "30"));
        GATEWAY_MARLIN_LOG_COMPACTION_WAIT_UPPER_BOUND_MS = Long.parseLong(startupProps.getProperty("gateway.es.logcompaction.wait.upper.bound.ms", "86400000"));

    }

    public void setConfFile(String confFileName) {
        this.confFileName = confFileName;
    }

    public String getConfFileName() {
        return confFileName;
    }

    /**
     * Looks in props first, then in startupProps through the Properties default chain, and returns
     * null if neither has the key.
     */
    public String getProperty(String key) {
        return props.getProperty(key);
    }


    /**
     * Returns the live object, so changes made to it are seen by every getter. Its keySet and get
     * see only entries set directly, not the start-up defaults; only getProperty consults those.
     */
    public Properties getProperties() {
        return props;
    }

    public String getProperty(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        props.setProperty(key, value);
    }

    /**
     * Only a case-insensitive "true" yields true: "TRUE" gives true, while "yes" or "1" give
     * false. A missing key yields the default.
     */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String defaultValueS = defaultValue ? "true" : "false";
        String value = props.getProperty(key, defaultValueS);
        return value.equalsIgnoreCase("true");
    }

    public void setBooleanProperty(String key, boolean value) {
        String valueS = value ? "true" : "false";
        setProperty(key, valueS);
    }

    /**
     * A missing key yields the default; a value that is not a number, e.g. "10ms", throws
     * NumberFormatException, and getIntegerProperty below does the same.
     */
    public long getLongProperty(String key, long defaultValue) {
        String valueS = props.getProperty(key, String.valueOf(defaultValue));
        return Long.parseLong(valueS);
    }

    public int getIntegerProperty(String key, int defaultValue) {
        String valueS = props.getProperty(key, String.valueOf(defaultValue));
        return Integer.parseInt(valueS);
    }

    public void setIntegerProperty(String key, int value) {
        String valueS = String.valueOf(value);
        setProperty(key, valueS);
    }

    public int getGatewayPort() {
        return GATEWAY_RPC_PORT;
    }

    public int getMfsPortOffset() {
        return GATEWAY_ALTENATE_MFS_PORT_OFFSET;
    }

    public int getNumReceiveThreads() {
        return GATEWAY_NUM_RECEIVE_THREADS;
    }

    public int getNumFlushThreads() {
        return GATEWAY_NUM_FLUSH_THREADS;
    }

    public int getPutMemMb() {
        return GATEWAY_PUT_MEM_MB;
    }

    public int getLogSizeMb() {
        return GATEWAY_LOG_FILE_SIZE_MB;
    }

    public String getLogLevel() {
        return GATEWAY_LOG_LEVEL;
    }

    public long getMarlinLcTopicRefreshIntervalMs() {
        return GATEWAY_MARLIN_LOG_COMPACTION_TOPIC_REFRESH_INTERVAL_MS;
    }

    public long getMarlinLcStatsUpdateIntervalMs() {
        return GATEWAY_MARLIN_LOG_COMPACTION_STATS_UPDATE_INTERVAL_MS;
    }

    public int getMarlinLcPercentageTopicIncrease() {
        return GATEWAY_MARLIN_LOG_COMPACTION_PERCENTAGE_TOPIC_INCREASE;
    }

    public long getMarlinLcWaitUpperBoundMs() {
        return GATEWAY_MARLIN_LOG_COMPACTION_WAIT_UPPER_BOUND_MS;
    }

    /**
     * Writes only entries set directly in props; start-up defaults are not written.
     */
    public void store(FileOutputStream fileOutputStream, String comment)
            throws IOException {
        props.store(fileOutputStream, comment);
    }

    public String getServerId() {
        return serverId;
    }

    void setServerId(String nodeId) throws IOException {
        try {
            serverId = nodeId;
        } catch (NumberFormatException e) {
            throw new IOException("Invalid nodeID specified in " + getMapRHostNameFile() + e);
        }
    }

    public String getHostName() {
        return hostname;
    }

    public void setHostName(String hostName) {
        hostname = hostName;
    }

    /**
     * Reads only the first line of each file and keeps the current value when that line is missing
     * or empty. The host name file is read first, so if it is missing the FileReader constructor
     * throws FileNotFoundException and the id file is never read.
     */
    public void readHostNameAndIdFromFile() throws IOException {
        // Reading from MAPR_HOME by default.
        FileReader fr = new FileReader(getMapRHostNameFile());
        if (fr != null) {
            BufferedReader b = new BufferedReader(fr);
            String line = b.readLine();
            if (line != null && !line.isEmpty()) {
                setHostName(line);
            }
        }
        fr.close();

        FileReader frID = new FileReader(getMapRHostId());
        if (frID != null) {
            BufferedReader b = new BufferedReader(frID);
            String nodeId = b.readLine();
            if (nodeId != null && !nodeId.isEmpty()) {
                setServerId(nodeId);
            }
        }
        frID.close();
    }

    /**
     * A value whose file line was empty shows as null, e.g. "ServerID: null HostName: node1".
     */
    public String getGatewayIdentifierString() {
        return "ServerID: " + getServerId() + " HostName: " + getHostName();
    }
}
