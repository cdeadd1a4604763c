package com.galvitor.security;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import com.galvitor.web.security.SslConfig;
import com.galvitor.web.security.WebSecurityConfig;

/**
 * Opens a connection to one of the cluster's web servers. For https the node's trust store
 * (ssl-server.xml) decides which servers are trusted.
 */
public class MaprHttpURL {

  public static URLConnection openConnection(URL url) throws IOException {
    URLConnection conn = url.openConnection();
    if (conn instanceof HttpsURLConnection) {
      try {
        SslConfig ssl = WebSecurityConfig.CONFIG.getSslConfig(SslConfig.SslConfigScope.SCOPE_ALL);
        ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getClientSocketFactory());
      } catch (IOException e) {
        throw e;
      } catch (Exception e) {
        throw new IOException("Cannot set up TLS for " + url, e);
      }
    }
    return conn;
  }
}
