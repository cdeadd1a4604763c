/*
 * Supplies the defaults that the subclass MASTGatewayConfiguration falls back to when a startup
 * key is absent, along with the host name and server id fields it fills in. The defaults are
 * strings so they can be passed straight to Properties.getProperty and parsed afterwards. A null
 * default leaves the matching option unset in the built message.
 */
package com.galvitor.fs.mastgateway.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Package-private, so code outside the package reaches these public fields only through
 * MASTGatewayConfiguration; they are instance fields, so each configuration object carries its own
 * copy.
 */
class MASTGatewayConstants {
    /**
     * Returned unchanged by getMfsPortOffset; no property overrides it.
     */
    public int MASTGATEWAY_ALTENATE_MFS_PORT_OFFSET     = 1000;
    public String MASTGATEWAY_RPC_PORT                  = "8660";
    public String MASTGATEWAY_NUM_TRANSLATOR_THREADS    = "16";
    public String MASTGATEWAY_NUM_OFFLOADER_THREADS     = "16";
    public String MASTGATEWAY_LOG_FILE_SIZE_MB          = "1024";
    public String MASTGATEWAY_TED_PUT_COUNT             = "0";
    public String CURL_TIMEOUT_MS                       = "300000";
    public String CURL_CONNECTTIMEOUT_MS                = "60000";
    public String CURL_NOSIGNAL                         = "0";
    /**
     * A null default means the option is set in the message only when a startup key supplies a
     * value.
     */
    public String CURL_INTERFACE                        = null;
    public String CURL_DNS_SERVERS                      = null;
    public String CURL_FOLLOWLOCATION                   = "0";
    public String CURL_MAX_SEND_SPEED_LARGE             = "0";
    public String CURL_MAX_RECV_SPEED_LARGE             = "0";
    public String CURL_MAXCONNECTS                      = "5";
    public String CURL_SSL_VERIFYPEER                   = "1";
    public String CURL_SSL_VERIFYHOST                   = "2";
    public String CURL_CAINFO                           = null;
    public String CURL_ISSUERCERT                       = null;
    public String CURL_SSLCERT                          = null;
    public String CURL_SSLCERTTYPE                      = null;
    public String CURL_SSLKEY                           = null;
    public String CURL_SSLKEYTYPE                       = null;
    public String CURL_KEYPASSWD                        = null;
    public String CURL_PROXY                            = null;
    public String CURL_PRE_PROXY                        = null;
    public String CURL_PROXYPORT                        = "0";
    public String CURL_PROXYTYPE                        = "0";
    public String CURL_HTTPPROXYTUNNEL                  = "0";
    public String CURL_PROXYUSERNAME                    = null;
    public String CURL_PROXYPASSWORD                    = null;
    public String CURL_PROXYAUTH                        = "1";
    public String CURL_PROXY_SSL_VERIFYPEER             = "1";
    public String CURL_PROXY_SSL_VERIFYHOST             = "2";
    public String CURL_PROXY_CAINFO                     = null;
    public String CURL_PROXY_SSLCERT                    = null;
    public String CURL_PROXY_SSLCERTTYPE                = null;
    public String CURL_PROXY_SSLKEY                     = null;
    public String CURL_PROXY_SSLKEYTYPE                 = null;
    public String CURL_PROXY_KEYPASSWD                  = null;
    /**
     * Key for the single entry that the constructor seeds into mutableConfigs.
     */
    public final String ParamJvmAcceptableDelay = "mastgateway.jvm.monitor.acceptabledelay.millis";

    /**
     * Filled from the first lines of the host name and id files by readHostNameAndIdFromFile;
     * stays null until then, or when those lines are empty.
     */
    public String hostname   = null;
    public String serverId = null;
    public final String PATH_SEP                   = "/";
    /**
     * A concurrent map, so entries can be changed and read from different threads; it starts with
     * exactly one entry.
     */
    public Map<String, Integer> mutableConfigs = new ConcurrentHashMap<String, Integer>();

    /**
     * Runs before the subclass constructor body, so mutableConfigs already holds the delay entry
     * with value 1000 by the time the configuration is built.
     */
    MASTGatewayConstants() {
        mutableConfigs.put(ParamJvmAcceptableDelay, 1000);
    }
}
