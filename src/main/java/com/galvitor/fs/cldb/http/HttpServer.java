/*
 * Builds and runs the embedded Jetty server for the CLDB web pages: a plain HTTP connector is
 * always created, and an HTTPS connector is added only when the server holder reports security
 * enabled. The constructor assembles the connectors, the error handler and a WebAppContext serving
 * the "cldb" WAR with JSP support, but nothing listens until start() is called. The SSL factory
 * built from the web security config is kept in a field so reloadSSLCertificate() can re-read the
 * key store later. The two modified-time getters read the same config and let a caller spot key
 * store or trust store file changes.
 */
package com.galvitor.fs.cldb.http;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.security.FipsLoader;
import com.galvitor.web.security.SslConfig;
import com.galvitor.web.security.WebSecurityConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.xml.sax.SAXException;

public class HttpServer {

    private final Logger logger = LogManager.getLogger(HttpServer.class);

    private static final String DEFAULT_KEYSTORE_TYPE = "jks";
    private static final String BCFKS_FIPS_KEYSTORE_TYPE = "bcfks";

    /**
     * Read once when the class loads and shared by every instance; both connector ports come from
     * it.
     */
    private static final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    private final Server webServer;
    protected final WebAppContext webAppContext;

    /**
     * Stays null when security is disabled, which reloadSSLCertificate() treats as nothing to
     * reload.
     */
    private SslContextFactory.Server sslContextFactory;

    public HttpServer() throws IOException, ParserConfigurationException, SAXException, URISyntaxException {

        final List<Connector> connectors = new ArrayList<Connector>();

        webServer = new Server();

        HttpConfiguration httpConfig = new HttpConfiguration();
        // Set before httpsConfig copies it, so neither connector reports the Jetty version in
        // response headers.
        httpConfig.setSendServerVersion(false);

        // HTTP
        connectors.add(createHttpConnector(webServer, httpConfig));

        // HTTPS
        if (CLDBServerHolder.getInstance().isSecurityEnabled()) {
            // Runs before the factory is built, which for a bcfks key store names the BCJSSE
            // provider.
            FipsLoader.loadFipsProviders();
            // A copy, so the secure customizer added below applies to HTTPS requests only.
            HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
            sslContextFactory = newSslContextFactory();
            String disabledAlgorithms = System.getProperty("jdk.tls.disabledAlgorithms");
            logger.info("Disabled algorithms are : " + disabledAlgorithms);
            if(disabledAlgorithms != null) {
                // Each comma-separated entry becomes one exclusion, e.g. "a,b" gives ["a","b"];
                // when the property is unset the factory's own exclusions stay.
                String[] strArray = disabledAlgorithms.split(",");
                sslContextFactory.setExcludeCipherSuites(strArray);
            }
            // Allow to set disabled protocols from a system property. Its not set by default.
            String disabledProtocols = System.getProperty("cldb.https.exclude.protocols");
            logger.info("Disabled protocols are : " + disabledProtocols);
            if(disabledProtocols != null) {
                String[] strArray = disabledProtocols.split(",");
                sslContextFactory.setExcludeProtocols(strArray);
            }
            // Makes request.isSecure() return true on this connector and exposes the TLS session
            // details as request attributes.
            httpsConfig.addCustomizer(new SecureRequestCustomizer());
            // SSL Connector
            ServerConnector httpsConnector = new ServerConnector(webServer,
                new ConnectionFactory[]{new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                new HttpConnectionFactory(httpsConfig)});

            httpsConnector.setPort(conf.getCLDBWebHttpsPort());

            connectors.add(httpsConnector);
        }

        // Holds one connector, or two when security is enabled.
        webServer.setConnectors(connectors.toArray(new Connector[connectors.size()]));

        webServer.setErrorHandler(new ErrorHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                    throws IOException {
                // Dumps the current call stack to standard error before the normal error page is
                // written.
                new Exception().printStackTrace();
                doError(target, baseRequest, request, response);
            }
        });

        webAppContext = new WebAppContext();
        webAppContext.setContextPath("/");
        // The classpath URL of "webapps" with "/cldb" appended, so the WAR must sit in a cldb
        // folder under it.
        webAppContext.setWar(getWebAppsPath() + "/cldb");
        // The compiled JSP pages take their JspFactory and InstanceManager from the JSP container.
        webAppContext.setAttribute("org.eclipse.jetty.containerInitializers",
            List.of(new ContainerInitializer(new JettyJasperInitializer(), null)));
        // Jasper-compiled pages look up this InstanceManager under its class name when they create
        // tag handlers.
        webAppContext.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        // Passing true makes the context manage this bean, so the JSP initializer runs when the
        // context starts.
        webAppContext.addBean(new ServletContainerInitializersStarter(webAppContext), true);
        webServer.setHandler(webAppContext);
    }

    public void reloadSSLCertificate() {
        if (sslContextFactory == null) {
            return;
        }
        try {
            // Re-reads the key store and password into the running factory; the empty consumer
            // changes no other setting.
            sslContextFactory.reload(scf -> {});
            // init with null managers and random uses the JDK defaults, and the resulting factory
            // becomes the default for outgoing HttpsURLConnection calls.
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            // Failures are only logged, so the old certificate stays in use and the caller is not
            // told.
            logger.error("Exception Occured while trying to reload SslContextFactory", e);
        }
    }

    private Connector createHttpConnector(Server server, HttpConfiguration httpConfig) {
        ServerConnector httpConnector = new ServerConnector(server,
                new ConnectionFactory[]{new HttpConnectionFactory(httpConfig)});
        httpConnector.setPort(conf.getCLDBWebPort());

        return httpConnector;
    }

    /**
     * Throws FileNotFoundException when the key store location, store password or key password is
     * absent, which aborts the whole constructor.
     */
    private static SslContextFactory.Server newSslContextFactory() throws IOException, ParserConfigurationException, SAXException, URISyntaxException {
        SslConfig xmlSslConf = WebSecurityConfig.CONFIG.getSslConfig(SslConfig.SslConfigScope.SCOPE_ALL);

        String keyStore = xmlSslConf.getServerKeystoreLocation();
        if (keyStore == null) {
            throw new FileNotFoundException("Missing value for server key store location");
        }

        String keyStoreType = xmlSslConf.getServerKeystoreType();
        // A missing type falls back to "jks".
        if (keyStoreType == null) {
            keyStoreType = DEFAULT_KEYSTORE_TYPE;
        }

        char[] sslKeyStorePasswdChars = xmlSslConf.getServerKeystorePassword();
        if (sslKeyStorePasswdChars == null) {
            throw new FileNotFoundException("Missing value for server key store password");
        }

        String sslKeyStorePasswd;

        try {
            sslKeyStorePasswd = String.valueOf(sslKeyStorePasswdChars);
        } catch (Exception e) {
            throw new InvalidParameterException("Cannot convert server key store password to string");
        }

        char[] sslKeyStoreKeyPasswdChars = xmlSslConf.getServerKeyPassword();
        if (sslKeyStoreKeyPasswdChars == null) {
            throw new FileNotFoundException("Missing value for server key store key password");
        }

        String sslKeyStoreKeyPasswd;

        try {
            sslKeyStoreKeyPasswd = String.valueOf(sslKeyStoreKeyPasswdChars);
        } catch (Exception e) {
            throw new InvalidParameterException("Cannot convert server key store key password to string");
        }

        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();

        // Matches "bcfks" in any letter case and switches the key manager and provider to the FIPS
        // ones.
        if (keyStoreType.equalsIgnoreCase(BCFKS_FIPS_KEYSTORE_TYPE)) {
            sslContextFactory.setKeyManagerFactoryAlgorithm("PKIX");
            sslContextFactory.setProvider("BCJSSE");
            sslContextFactory.setKeyStoreType("BCFKS");
        }

        sslContextFactory.setKeyStoreResource(Resource.newResource(keyStore));
        // Runs for every type, so the configured string is the one finally set.
        sslContextFactory.setKeyStoreType(keyStoreType);
        sslContextFactory.setKeyStorePassword(sslKeyStorePasswd);
        sslContextFactory.setKeyManagerPassword(sslKeyStoreKeyPasswd);

        return sslContextFactory;
    }

    public void setAttribute(String name, Object value) {
        // Stored on the web app context, where servlets and JSPs read it as a context attribute.
        webAppContext.setAttribute(name, value);
    }

    public Object getAttribute(String name) {
        return webAppContext.getAttribute(name);
    }

    /**
     * Get the pathname to the <code>webapps</code> files.
     * @return the pathname as a URL
     * @throws IOException if 'webapps' directory cannot be found on CLASSPATH.
     */
    protected String getWebAppsPath() throws IOException {
        // May resolve to a file or jar URL; either form is returned as a string and used as a WAR
        // location.
        URL url = getClass().getClassLoader().getResource("webapps");
        if (url == null) {
            throw new IOException("webapps not found in CLASSPATH");
        }
        return url.toString();
    }

    public void start() throws Exception {
        // Opens the HTTP and, if present, HTTPS ports and starts the web app; it throws if a port
        // cannot be bound.
        webServer.start();
    }

    public void stop() throws Exception {
        webServer.stop();
    }

    public long getKeyStoreModifiedTime() {
        try {
            SslConfig xmlSslConf = WebSecurityConfig.CONFIG.getSslConfig(SslConfig.SslConfigScope.SCOPE_ALL);
            String keyStore = xmlSslConf.getServerKeystoreLocation();
            if (keyStore == null) {
                return 0;
            }

            File f = new File(keyStore);
            // File.lastModified() gives 0 when the file is missing or unreadable, so 0 also covers
            // an unset location or a config error.
            return f.lastModified();
        } catch (Exception e) {
            return 0;
        }
    }

    public long getTrustStoreModifiedTime() {
        try {
            SslConfig xmlSslConf = WebSecurityConfig.CONFIG.getSslConfig(SslConfig.SslConfigScope.SCOPE_ALL);
            // Same rules as getKeyStoreModifiedTime(), applied to the trust store path from the
            // same config.
            String trustStore = xmlSslConf.getServerTruststoreLocation();
            if (trustStore == null) {
                return 0;
            }

            File f = new File(trustStore);
            return f.lastModified();
        } catch (Exception e) {
            return 0;
        }
    }
}
