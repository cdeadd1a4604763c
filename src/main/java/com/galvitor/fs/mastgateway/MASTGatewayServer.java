/*
 * Runs the native gateway on a dedicated thread. start spawns a thread whose run calls
 * startMASTGatewayJNI. That method fills in the port and log file from the shared configuration
 * when they are unset. It then passes them, with the serialized gateway configuration, to the
 * native entry point. The static block loads the native libraries first, so a failure there exits
 * with status 1 before the class can be used.
 */
package com.galvitor.fs.mastgateway;

import com.galvitor.fs.mastgateway.conf.MASTGatewayConfiguration;
import com.galvitor.fs.mastgateway.conf.MASTGatewayConfigurationHolder;
import com.galvitor.fs.mastgateway.jni.MASTGatewayNative;
import com.galvitor.log4j.LogFlusher;

import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

/**
 * This class <code>MASTGatewayServer</code> is the MASTGateway Server. It
 * starts and stops the server.
 */
public class MASTGatewayServer implements Runnable {
  private static final Log LOG;

  MASTGatewayConfiguration conf;
  boolean shutdownInProg = false;
  Thread t;
  int mastGatewayPort = 0;
  String mastGatewayLogfile = null;

  static {
    try {
      String mastgatewayNativeLibPath=null;
      // The library directory comes from an environment variable, or a fixed default when it is
      // unset.
      String maprHome = System.getenv("MAPR_HOME");

      if (maprHome == null) {
        maprHome = "/opt/mapr";
      }

      mastgatewayNativeLibPath = maprHome + "/lib/libMASTGatewayNative.so";
      // Both libraries are loaded by absolute path under the chosen directory, client library
      // first.
      System.load(maprHome + "/lib/libMapRClient.so.1");
      System.load(mastgatewayNativeLibPath);
    } catch (Throwable throwable) {
      System.err.println("Unable to load libMASTGatewayNative.so : " + throwable.getMessage());
      System.exit(1);
    }
    LOG = LogFactory.getLog(MASTGatewayServer.class);
  }

  public MASTGatewayConfiguration getConf() {
    return conf;
  }

  /**
   * Call the setters before start, because run reads the port and log file on the new thread.
   */
  void start() throws Exception {
    t = new Thread(this);
    t.start();
  }

  /**
   * Exits the JVM with status -1 at once; shutdown hooks still run.
   */
  void stop() {
    if (LOG.isInfoEnabled()) {
      LOG.info("Shutdown: Stopping MASTGateway");
    }
    System.exit(-1);
  }

  void join() {
    try {
      t.join();
    } catch (InterruptedException e) {
      System.err.println("ERROR: thread join failed");
    }
  }

  /**
   * Flushes only the root-logger appenders that implement LogFlusher and skips the rest. A runtime
   * error is reported on stderr instead of thrown.
   */
  public static void flushLogBuffer() {
    try {
      Logger rootLogger = Logger.getRootLogger();
      Enumeration<?> allAppenders = rootLogger.getAllAppenders();
      while (allAppenders.hasMoreElements()) {
        Object nextElement = allAppenders.nextElement();
        if (nextElement instanceof LogFlusher) {
          LogFlusher f = (LogFlusher) nextElement;
          f.flush();
        }
      }
    } catch (RuntimeException e) {
      System.err.println("ERROR: Failed flushing logs");
    }
  }

  public void setShutdownInProg() {
    shutdownInProg = true;
  }

  public void setMastGatewayPort(int port) {
    mastGatewayPort = port;
  }

  public void setMastGatewayLogfile(String logFile) {
    mastGatewayLogfile = logFile;
  }

  @Override
  public void run() {
    startMASTGatewayJNI();
  }

  /*
   * Constructor and initialization routine. Doesn't start the server.
   */
  MASTGatewayServer() throws Exception {
    conf = MASTGatewayConfigurationHolder.getInstance();
  }

  // Starts the native gateway; runs on the server thread.
  private void startMASTGatewayJNI() {

    if (LOG.isInfoEnabled()) {
      LOG.info("Starting MASTGateway JNI ");
    }
    // Zero and null mean unset: values supplied through the setters win, and otherwise the
    // configuration's values are used.
    if (mastGatewayPort == 0) {
      mastGatewayPort = conf.getMASTGatewayPort();
    }
    if (mastGatewayLogfile == null) {
      mastGatewayLogfile = conf.getLogFilePath();
    }

    byte[] serializedConf = (conf.getGatewayConf()).toByteArray();
    MASTGatewayNative.startMASTGatewayJNI(mastGatewayPort, mastGatewayLogfile, serializedConf);
  }
}
