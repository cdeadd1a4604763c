/*
 * Starts the gateway process. main loads optional properties from the file named in args[0], takes
 * an optional port from args[1] and an optional log file from args[2], and builds the shared
 * configuration. It then constructs MASTGateway, whose constructor chooses the port, logs the
 * build version and the JVM -X options, and starts the singleton server's thread. After that main
 * blocks on that thread. The static conf must be set before the constructor runs, because the
 * constructor reads it. Any startup exception logs a fatal message and ends the JVM with status
 * -1, through shutdown when the instance exists.
 */
package com.galvitor.fs.mastgateway;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.mastgateway.conf.MASTGatewayConfiguration;
import com.galvitor.fs.mastgateway.conf.MASTGatewayConfigurationHolder;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class starts the MASTGateway server, and shuts it down if any exception
 * is thrown during startup.
 */

public class MASTGateway {
  MASTGatewayServer server;
  /**
   * Set by main before any MASTGateway is built; the constructor and the daemon check both read
   * it.
   */
  static MASTGatewayConfiguration conf ;
  static String buildVersion;
  public static final Log LOG;

  static {
    ShimLoader.load();
    LOG = LogFactory.getLog(MASTGateway.class);
  }

  MASTGateway(Properties prop, int mastgatewayPort, String mastgatewayLogfile) throws Exception {

    // A nonzero port argument wins over the configured one. With args "gw.conf 7000" the port is
    // 7000, while "gw.conf" alone passes 0 and keeps the configured port.
    int port = conf.getMASTGatewayPort();
    if(mastgatewayPort != 0){
      port = mastgatewayPort;
    }

    // Read from the jar manifest's implementation version; it is null when the manifest has no
    // such entry.
    buildVersion = MASTGateway.class.getPackage().getImplementationVersion();
    if(buildVersion == null || buildVersion.isEmpty()) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("MapR BuildVersion not set");
      }
    } else {
      if (LOG.isInfoEnabled()) {
        LOG.info("MapR BuildVersion: " + buildVersion);
      }
    }
    // Start MASTGatewayServer
    server = MASTGatewayServerHolder.getInstance();
    server.setMastGatewayPort(port);
    server.setMastGatewayLogfile(mastgatewayLogfile); 

    if (LOG.isInfoEnabled()) {
      StringBuilder sb = new StringBuilder();
      RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
      List<String> arguments = runtimeMxBean.getInputArguments();
      for (Iterator<String> argIter = arguments.iterator(); argIter.hasNext();) {
        String argStr = argIter.next();
        if (argStr.startsWith("-X")) {
          // only log arguments starting with -X
          sb.append(argStr).append(" ");
        }
      }
      LOG.info("MASTGatewayInit: Starting MASTGatewayServer on port " + port + " and with startup options " + sb.toString());
    }
    // Returns at once, because the native gateway runs on the server's own thread, which main
    // later joins.
    server.start();
  }

  /**
   * Logs the reason and every thread's stack, then stops the server. server.stop() itself exits
   * the JVM, so the lines after it run only when server is null. Because the method is
   * synchronized, two callers cannot interleave their dumps.
   */
  public synchronized void shutdown(String msg, Throwable e) {

    if (LOG.isFatalEnabled()) {
      LOG.fatal("MASTGatewayShutdown: " + msg);
    }

    if (e != null && LOG.isFatalEnabled()) {
      LOG.fatal("MASTGateway Exception", e);
    }

    if (LOG.isErrorEnabled()) {
      // dump each thread stack trace.
      Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
      try {
        for (Thread t : stacks.keySet()) {
          StackTraceElement[] stes = stacks.get(t);
          LOG.error("Thread: " + t.getName() + " ID: " + t.getId());
          for (StackTraceElement ste : stes) {
            LOG.error(ste.toString());
          }
        }
      } catch (Throwable e1) {
        LOG.error("Exception while printing stacktrace", e1);
      }
    }
    if (server != null) {
      server.setShutdownInProg();
      server.stop();
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("Shutting down MASTGateway");
    }
    System.exit(-1);
  }

  public static String getBuildVersion() {
    return buildVersion;
  }
  
  public MASTGatewayServer getMASTGatewayServer(){
    return server; 
  }
  
  /**
   * Closes standard output and error, so later System.out or System.err writes, such as those in
   * join and flushLogBuffer, produce nothing.
   */
  static void daemonize() {
    System.out.close();
    System.err.close();
  }

  /**
   * Registered only after construction succeeds. The hook flushes buffered log appenders when the
   * JVM exits, including through the System.exit calls in shutdown and stop.
   */
  void addShutdownHook() {
    Runtime rt = Runtime.getRuntime();
    rt.addShutdownHook(new ShutDownThread());
  }

  private class ShutDownThread extends Thread {
    public void run() {
      if (LOG.isInfoEnabled()) {
        LOG.info("MASTGateway ShutDown Hook called");
      }
      if (LOG.isInfoEnabled()) {
        LOG.info("MASTGateway shutdown");
      }
      MASTGatewayServer.flushLogBuffer();
    }
  } // end ShutDownThread

  /**
   * Logs each key=value from the properties file, then the raw command-line args; args is empty
   * when no config file was given.
   */
  static void logMASTGatewayInfo(Properties properties, String[] args) {
    if (LOG.isInfoEnabled()) {
      Object[] keys = properties.keySet().toArray();
      StringBuilder sb = new StringBuilder();
      for (Object key : keys) {
        Object value = properties.get(key);
        sb.append(key.toString());
        sb.append("=");
        sb.append(value.toString());
      }
      LOG.info("MASTGateway Properties from configuration file: " + sb.toString());
      sb.delete(0, sb.length());

      if (args.length > 0) {
        for (String arg : args) {
          sb.append(arg);
          sb.append(" ");
        }
        LOG.info("MASTGateway Command line args: " + sb.toString());
      }
    }
  }

  public static void gcLogger(int pauseTimeSeconds) {
    if (LOG.isWarnEnabled()) {
      LOG.warn("GCMonitor detected a GC pause of " + pauseTimeSeconds + " seconds.");
    }
  }

  public static void main(String[] args) throws IOException {

    Properties properties = new Properties();
    MASTGateway mastgateway = null;
    int port = 0;
    try {
      String mastgatewayLogfile = null;
      CLDBRpcCommonUtils.getInstance();
      // With no arguments the configuration is built from an empty Properties, so every value is
      // its default.
      if (args.length == 0) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Initializing MASTGateway with default, no config file specified");
        }
        conf = MASTGatewayConfigurationHolder.getInstance(properties);
      } else {
        String configFileName = args[0];
        LOG.info("Starting mastgateway, args len : %d" + args.length);
	if (args.length > 1) {
	  // A non-numeric port throws NumberFormatException, which the outer catch turns into a fatal
	  // exit.
	  port = Integer.parseInt(args[1]);
	  mastgatewayLogfile = args.length > 2 ? args[2] : null;
	}
        if (LOG.isInfoEnabled()) {
          LOG.info("Loading properties file : " + configFileName);
        }
        try {
          try (FileInputStream fileStream = new FileInputStream(configFileName)) {
            properties.load(fileStream);
          }
        } catch (IOException e) {
          if (LOG.isErrorEnabled()) {
            LOG.error(e.getLocalizedMessage());
          }
          throw new IOException("MASTGatewayInit: Could not load properties file : " + configFileName);
        }
        conf = MASTGatewayConfigurationHolder.getInstance(properties);
        conf.setConfFile(configFileName);
        if (LOG.isInfoEnabled()) {
          LOG.info("MASTGatewayInit: Using hostname file " + conf.getMapRHostNameFile() + " and hostid file " + conf.getMapRHostId());
        }
      }

      // Daemon mode is opt-in through the mastgateway.as.daemon property, which defaults to false.
      if (conf.getBooleanProperty("mastgateway.as.daemon", false)) {
        daemonize();
      }

      logMASTGatewayInfo(properties, args);

      mastgateway = new MASTGateway(properties, port, mastgatewayLogfile);
      mastgateway.addShutdownHook();

    } catch (Exception e) {
      String msg = "MASTGatewayInit: Error starting MASTGateway";
      if (LOG.isFatalEnabled()) {
        LOG.fatal(msg, e);
      }
      // mastgateway is assigned only after its constructor returns, so a failure inside the
      // constructor takes the plain exit branch.
      if (mastgateway != null) {
        mastgateway.shutdown(msg, e);
      } else {
        if (LOG.isInfoEnabled()) {
          LOG.info("Shutting down MASTGateway");
        }
        System.exit(-1);
      }
    }
    // An instance reaches this line only after startup succeeded; join blocks until the native
    // call on the server thread returns.
    if (mastgateway != null) {
      mastgateway.server.join();
    }
  }
}
