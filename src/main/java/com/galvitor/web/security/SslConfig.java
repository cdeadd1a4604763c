package com.galvitor.web.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The TLS settings of this node's web servers and clients, read from a Hadoop-style
 * configuration file (conf/ssl-server.xml): ssl.server.keystore.{location,password,keypassword,
 * type} and ssl.server.truststore.{location,password,type}. A setting left out is null.
 */
public class SslConfig {

  /** Which settings a caller wants: SCOPE_ALL is the key store and the trust store. */
  public enum SslConfigScope {
    SCOPE_ALL
  }

  private final Map<String, String> props;

  SslConfig(File file) throws IOException, ParserConfigurationException, SAXException {
    props = new HashMap<>();
    if (!file.exists()) {
      return;
    }
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document doc;
    try (InputStream in = new FileInputStream(file)) {
      doc = f.newDocumentBuilder().parse(in);
    }
    NodeList list = doc.getElementsByTagName("property");
    for (int i = 0; i < list.getLength(); i++) {
      Element p = (Element) list.item(i);
      NodeList n = p.getElementsByTagName("name");
      NodeList v = p.getElementsByTagName("value");
      if (n.getLength() > 0 && v.getLength() > 0) {
        props.put(n.item(0).getTextContent().trim(), v.item(0).getTextContent().trim());
      }
    }
  }

  private String get(String key) {
    String v = props.get(key);
    return (v == null || v.isEmpty()) ? null : v;
  }

  private char[] chars(String key) {
    String v = props.get(key);
    return v == null ? null : v.toCharArray();
  }

  public String getServerKeystoreLocation() {
    return get("ssl.server.keystore.location");
  }

  public char[] getServerKeystorePassword() {
    return chars("ssl.server.keystore.password");
  }

  /** The key's own password; the key store password when none is given. */
  public char[] getServerKeyPassword() {
    char[] c = chars("ssl.server.keystore.keypassword");
    return c != null ? c : getServerKeystorePassword();
  }

  public String getServerKeystoreType() {
    return get("ssl.server.keystore.type");
  }

  public String getServerTruststoreLocation() {
    return get("ssl.server.truststore.location");
  }

  /**
   * Sockets for https clients that trust what the trust store holds, or the JVM's default
   * authorities when no trust store is set.
   */
  public SSLSocketFactory getClientSocketFactory() throws IOException, GeneralSecurityException {
    String loc = getServerTruststoreLocation();
    if (loc == null) {
      return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
    String type = get("ssl.server.truststore.type");
    KeyStore ts = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
    try (InputStream in = new FileInputStream(loc)) {
      ts.load(in, chars("ssl.server.truststore.password"));
    }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(ts);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(null, tmf.getTrustManagers(), null);
    return ctx.getSocketFactory();
  }
}
