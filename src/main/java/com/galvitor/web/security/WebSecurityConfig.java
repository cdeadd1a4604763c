package com.galvitor.web.security;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Where this node's web security settings live: <install dir>/conf/ssl-server.xml (the install
 * dir is -Dmapr.home.dir, else MAPR_HOME, else /opt/mapr). Read afresh on each call, so a
 * replaced key store is picked up.
 */
public class WebSecurityConfig {
  public static final WebSecurityConfig CONFIG = new WebSecurityConfig();

  static String getInstallDir() {
    String dir = System.getProperty("mapr.home.dir");
    if (dir == null) {
      dir = System.getenv("MAPR_HOME");
    }
    return dir == null ? "/opt/mapr" : dir;
  }

  public SslConfig getSslConfig(SslConfig.SslConfigScope scope)
      throws IOException, ParserConfigurationException, SAXException {
    return new SslConfig(new File(getInstallDir(), "conf/ssl-server.xml"));
  }
}
