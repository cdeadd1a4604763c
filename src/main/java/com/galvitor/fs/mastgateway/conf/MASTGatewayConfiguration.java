/*
 * Loads gateway settings at startup and keeps them in two forms: a fixed protobuf message built
 * once from the startup properties, and a mutable Properties layer that falls back to those same
 * startup properties. The constructor fixes the order: it builds the message, resolves the install
 * directory, then reads the host name and server id from files whose paths depend on that
 * directory. Path getters join the install directory with fixed names unless an environment
 * variable overrides them. Typed getters and setters touch only the mutable layer, so later
 * changes never reach the built message.
 */
package com.galvitor.fs.mastgateway.conf;

import com.galvitor.fs.proto.Mastgateway;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MASTGatewayConfiguration extends MASTGatewayConstants {

  /**
   * Lookups fall back to startupProps as defaults, while writes land only here, so setProperty
   * never changes the startup set.
   */
  Properties props;
  Properties startupProps;
  String  confFileName;

  /**
   * Both flags start false and, being atomic, can be set and read from different threads without
   * extra locking.
   */
  public AtomicBoolean updateFSProperties = new AtomicBoolean();
  public AtomicBoolean allowUpdates = new AtomicBoolean();
  String maprInstallDir = null;

  private static final Log LOG = LogFactory.getLog(MASTGatewayConfiguration.class);

  /**
   * Built once from startupProps in the constructor; later setProperty calls do not alter it.
   */
  public Mastgateway.MastgatewayConf gwConf;

  public MASTGatewayConfiguration(Properties startupProps) throws IOException {
    // An empty message is needed first because initImmutableProperties copies gwConf into its
    // builder.
    this.gwConf = Mastgateway.MastgatewayConf.newBuilder().build();

    // Wrapping startupProps as defaults makes any key not set at run time resolve to its startup
    // value.
    this.props = new Properties(startupProps);
    this.startupProps = startupProps;
    this.confFileName = null;
    this.updateFSProperties.set(false);
    this.allowUpdates.set(false);
    initImmutableProperties();
    // The install directory must be set before readHostNameAndIdFromFile, because the default host
    // name and id paths are built from it; otherwise those paths would begin with "null".
    this.setInstallDir();
    readHostNameAndIdFromFile();
  }

  /**
   * Resolves the base directory by precedence: the mapr.home.dir system property, then the
   * MAPR_HOME environment variable, then /opt/mapr.
   */
  private void setInstallDir() {
    maprInstallDir = System.getProperty("mapr.home.dir");
    if( maprInstallDir == null ) {
      maprInstallDir = System.getenv("MAPR_HOME");
      if( maprInstallDir == null ) {
        maprInstallDir = "/opt/mapr";
      }
    }
    return;
  }

  public String getMapRInstallDir() {
    return maprInstallDir;
  }

  /**
   * When the environment variable is set it replaces the whole path; otherwise, with the default
   * base, the result is /opt/mapr/conf/maprserverticket.
   */
  public String getServerTicketFileLocation() {
    String serverTicketFileLocation = System.getenv("MAPR_SERVER_TICKETFILE_LOCATION");
    if( serverTicketFileLocation != null ) {
      return serverTicketFileLocation;
    }
    return (maprInstallDir + PATH_SEP + "conf" + PATH_SEP + "maprserverticket");
  }

  /**
   * With the default base this gives /opt/mapr/logs/mastgateway.log.
   */
  public String getLogFilePath() {
    return(maprInstallDir + PATH_SEP + "logs" + PATH_SEP + "mastgateway.log");
  }

  public String getMapRClusterConfFile() {
    return(maprInstallDir + PATH_SEP + "conf" + PATH_SEP + "mapr-clusters.conf");
  }

  /**
   * When MAPR_HOSTNAME_FILE is set it names the file directly and the base directory is not used.
   */
  public String getMapRHostNameFile() {
    String hostNameFile = System.getenv("MAPR_HOSTNAME_FILE");
    if( hostNameFile == null ) {
      return(maprInstallDir + PATH_SEP + "hostname");
    } else {
      return(hostNameFile);
    }
  }

  /**
   * Returns the path of the host id file, not the id itself; MAPR_HOSTID_FILE, when set, replaces
   * the default path.
   */
  public String getMapRHostId() {
    String hostIdFile = System.getenv("MAPR_HOSTID_FILE");
    if( hostIdFile == null ) {
      return(maprInstallDir + PATH_SEP + "hostid");
    } else {
      return(hostIdFile);
    }
  }

  /**
   * Copies each startup setting into the message, using the matching MASTGatewayConstants value
   * when the key is absent. It reads startupProps directly, so keys added later with setProperty
   * are never seen here.
   */
  void initImmutableProperties() {
    Mastgateway.MastgatewayConf.Builder confBuilder = Mastgateway.MastgatewayConf.newBuilder(gwConf);
    String value = null;
    // Numeric options go through parseInt or parseLong, so a malformed value such as
    // mastgateway.port=abc throws NumberFormatException out of the constructor.
    confBuilder.setMastGatewayPort(Integer.parseInt(startupProps.getProperty("mastgateway.port", MASTGATEWAY_RPC_PORT)));
    confBuilder.setNumTranslatorThreads(Integer.parseInt(startupProps.getProperty("mastgateway.translator.numthreads", MASTGATEWAY_NUM_TRANSLATOR_THREADS)));
    confBuilder.setNumOffloaderThreads(Integer.parseInt(startupProps.getProperty("mastgateway.offloader.numthreads", MASTGATEWAY_NUM_OFFLOADER_THREADS)));
    confBuilder.setLogSizeMb(Integer.parseInt(startupProps.getProperty("mastgateway.logfile.size.mb", MASTGATEWAY_LOG_FILE_SIZE_MB)));
    confBuilder.setTedPutCount(Integer.parseInt(startupProps.getProperty("mastgateway.tedputs", MASTGATEWAY_TED_PUT_COUNT)));
    confBuilder.setTimeout(Integer.parseInt(startupProps.getProperty("mastgateway.curl.timeout", CURL_TIMEOUT_MS)));
    confBuilder.setConnectTimeout(Integer.parseInt(startupProps.getProperty("mastgateway.curl.connecttimeout", CURL_CONNECTTIMEOUT_MS)));
    confBuilder.setNoSignal(Integer.parseInt(startupProps.getProperty("mastgateway.curl.nosignal", CURL_NOSIGNAL)));
    confBuilder.setFollowLocation(Integer.parseInt(startupProps.getProperty("mastgateway.curl.followlocation", CURL_FOLLOWLOCATION)));
    // The two speed limits are parsed as long; every other numeric option is an int.
    confBuilder.setMaxSendSpeed(Long.parseLong(startupProps.getProperty("mastgateway.curl.maxsendspeed", CURL_MAX_SEND_SPEED_LARGE)));
    confBuilder.setMaxRecvSpeed(Long.parseLong(startupProps.getProperty("mastgateway.curl.maxrecvspeed", CURL_MAX_RECV_SPEED_LARGE)));
    confBuilder.setMaxConnects(Integer.parseInt(startupProps.getProperty("mastgateway.curl.maxconnects", CURL_MAXCONNECTS)));
    // String options default to null, and the field is set only when a value exists, so an unset
    // option keeps the message's default instead of being passed null.
    value = startupProps.getProperty("mastgateway.curl.dnsservers", CURL_DNS_SERVERS);
    if( value != null ) {
      confBuilder.setDnsServers(value);
    }
    value = startupProps.getProperty("mastgateway.curl.interface", CURL_INTERFACE);
    if( value != null ) {
      confBuilder.setInterface(value);
    }
    confBuilder.setVerifyPeer(Integer.parseInt(startupProps.getProperty("mastgateway.curl.verifypeer", CURL_SSL_VERIFYPEER)));
    confBuilder.setVerifyHost(Integer.parseInt(startupProps.getProperty("mastgateway.curl.verifyhost", CURL_SSL_VERIFYHOST)));
    value = startupProps.getProperty("mastgateway.curl.cainfo", CURL_CAINFO);
    if( value != null ) {
      confBuilder.setCaInfo(value);
    }
    value = startupProps.getProperty("mastgateway.curl.issuercert", CURL_ISSUERCERT);
    if( value != null ) {
      confBuilder.setIssuerCert(value);
    }
    value = startupProps.getProperty("mastgateway.curl.sslcert", CURL_SSLCERT);
    if( value != null ) {
      confBuilder.setSslCert(value);
    }
    value = startupProps.getProperty("mastgateway.curl.sslcerttype", CURL_SSLCERTTYPE);
    if( value != null ) {
      confBuilder.setSslCertType(value);
    }
    value = startupProps.getProperty("mastgateway.curl.sslkey", CURL_SSLKEY);
    if( value != null ) {
      confBuilder.setSslKey(value);
    }
    value = startupProps.getProperty("mastgateway.curl.sslkeytype", CURL_SSLKEYTYPE);
    if( value != null ) {
      confBuilder.setSslKeyType(value);
    }
    value = startupProps.getProperty("mastgateway.curl.sslkeypasswd", CURL_KEYPASSWD);
    if( value != null ) {
      confBuilder.setSslKeyPasswd(value);
    }
    value = startupProps.getProperty("mastgateway.curl.proxy", CURL_PROXY);
    if( value != null ) {
      confBuilder.setProxy(value);
    }
    value = startupProps.getProperty("mastgateway.curl.preproxy", CURL_PRE_PROXY);
    if( value != null ) {
      confBuilder.setPreProxy(value);
    }
    confBuilder.setProxyPort(Integer.parseInt(startupProps.getProperty("mastgateway.curl.proxyport", CURL_PROXYPORT)));
    confBuilder.setProxyType(Integer.parseInt(startupProps.getProperty("mastgateway.curl.proxytype", CURL_PROXYTYPE)));
    confBuilder.setHttpProxyTunnel(Integer.parseInt(startupProps.getProperty("mastgateway.curl.httpproxytunnel", CURL_HTTPPROXYTUNNEL)));
    value = startupProps.getProperty("mastgateway.curl.proxyuser", CURL_PROXYUSERNAME);
    if( value != null ) {
      confBuilder.setProxyUser(value);
    }
    value = startupProps.getProperty("mastgateway.curl.proxypasswd", CURL_PROXYPASSWORD);
    if( value != null ) {
      confBuilder.setProxyPasswd(value);
    }
    confBuilder.setProxyAuth(Integer.parseInt(startupProps.getProperty("mastgateway.curl.proxyauth", CURL_PROXYAUTH)));
    confBuilder.setProxyVerifyPeer(Integer.parseInt(startupProps.getProperty("mastgateway.curl.proxyverifypeer", CURL_PROXY_SSL_VERIFYPEER)));
    confBuilder.setProxyVerifyHost(Integer.parseInt(startupProps.getProperty("mastgateway.curl.proxyverifyhost", CURL_PROXY_SSL_VERIFYHOST)));
    value = startupProps.getProperty("mastgateway.curl.proxycainfo", CURL_PROXY_CAINFO);
    if( value != null ) {
      confBuilder.setProxyCaInfo(value);
    }
    value = startupProps.getProperty("mastgateway.curl.proxysslcert", CURL_PROXY_SSLCERT);
    if( value != null ) {
      confBuilder.setProxySslCert(value);
    }
    value = startupProps.getProperty("mastgateway.curl.proxysslcerttype", CURL_PROXY_SSLCERTTYPE);
    if( value != null ) {
      confBuilder.setProxySslCertType(value);
    }
    value = startupProps.getProperty("mastgateway.curl.proxysslkey", CURL_PROXY_SSLKEY);
    if( value != null ) {
      confBuilder.setProxySslKey(value);
    }
    value = startupProps.getProperty("mastgateway.curl.proxysslkeytype", CURL_PROXY_SSLKEYTYPE);
    if( value != null ) {
      confBuilder.setProxySslKeyType(value);
    }
    value = startupProps.getProperty("mastgateway.curl.proxysslkeypasswd", CURL_PROXY_KEYPASSWD);
    if( value != null ) {
      confBuilder.setProxySslKeyPasswd(value);
    }

    // This built message is what getGatewayConf and getMASTGatewayPort return.
    this.gwConf = confBuilder.build();
  }

  /**
   * Only records the name; nothing in this class opens that file.
   */
  public void setConfFile(String confFileName) {
    this.confFileName = confFileName;
  }

  public String getConfFileName() {
    return confFileName;
  }

  public String getProperty(String key) {
    return props.getProperty(key);
  }

  /**
   * Returns the live object, so a caller's changes are visible to every getter here.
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
   * Only a case-insensitive "true" yields true: "TRUE" gives true, while "yes" or "1" give false;
   * a missing key gives defaultValue.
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
   * The default is turned into text and parsed back, so a missing key returns defaultValue
   * unchanged, while a stored non-numeric value throws NumberFormatException.
   */
  public long getLongProperty(String key, long defaultValue) {
    String valueS = props.getProperty(key, String.valueOf(defaultValue));
    return Long.parseLong(valueS);
  }

  /**
   * Same scheme as getLongProperty; a stored value beyond int range, such as "3000000000", throws
   * NumberFormatException.
   */
  public int getIntegerProperty(String key, int defaultValue) {
    String valueS = props.getProperty(key, String.valueOf(defaultValue));
    return Integer.parseInt(valueS);
  }

  public void setIntegerProperty(String key, int value) {
    String valueS = String.valueOf(value);
    setProperty(key, valueS);
  }

  public int getMASTGatewayPort() {
    return this.gwConf.getMastGatewayPort();
  }

  public Mastgateway.MastgatewayConf getGatewayConf() {
    return this.gwConf;
  }

  /**
   * Returns the fixed offset of 1000 from MASTGatewayConstants; no property changes it.
   */
  public int getMfsPortOffset() {
    return MASTGATEWAY_ALTENATE_MFS_PORT_OFFSET;
  }

  /**
   * Properties.store writes only the entries held in props itself, not the startup defaults behind
   * it, so the output holds just the values set at run time.
   */
  public void store(FileOutputStream out, String comment) throws IOException {
    props.store(out, comment);
  }

  public String getServerId() {
    return serverId;
  }

  /**
   * Stores the id text exactly as read, without parsing it.
   */
  void setServerId(String nodeId) throws IOException {
    try {
      serverId = nodeId;
    } catch( NumberFormatException e ) {
      throw(new IOException("Invalid nodeID specified in " + getMapRHostNameFile() + e));
    }
    return;
  }

  public String getHostName() {
    return hostname;
  }

  public void setHostName(String hostName) {
    hostname = hostName;
  }

  /**
   * Only the first line of each file is used, and an empty or absent first line leaves the field
   * as it was, which is null initially. A missing file makes FileReader throw, so construction
   * fails.
   */
  public void readHostNameAndIdFromFile() throws IOException {

    FileReader fr;

    fr = new FileReader(getMapRHostNameFile());
    if(fr != null) {
        BufferedReader b = new BufferedReader(fr);
        String line = b.readLine();
        if (line != null && !line.isEmpty())
            setHostName(line);
    }
    fr.close();

    FileReader frID;
    frID = new FileReader(getMapRHostId());
    if(frID != null) {
        BufferedReader b = new BufferedReader(frID);
        String nodeId = b.readLine();
        if (nodeId != null && !nodeId.isEmpty())
            setServerId(nodeId);
    }
    frID.close();
  }

  /**
   * Example: a host file line "node1" and an id file line "123" give "ServerID: 123 HostName:
   * node1"; a value never read shows as "null".
   */
  public String getMASTGatewayIdentifierString() {
    return "ServerID: " + getServerId() + " HostName: " + getHostName();
  }
}
