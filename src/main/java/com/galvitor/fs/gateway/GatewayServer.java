/*
 * Wraps the native gateway in a Java thread. A static block loads the client and gateway shared
 * libraries from the install directory, taken from an environment variable or a fixed default, and
 * exits with status 1 if either load fails. Gateway obtains an instance and calls start, which
 * spawns a thread whose run first checks that the default Hadoop FileSystem can be opened and then
 * passes the configured values to GatewayNative.startGatewayJNI. main joins that thread, and stop
 * ends the whole JVM rather than just the thread.
 */
package com.galvitor.fs.gateway;

import com.galvitor.fs.gateway.conf.GatewayConfiguration;
import com.galvitor.fs.gateway.conf.GatewayConfigurationHolder;
import com.galvitor.fs.gateway.jni.GatewayNative;
import com.galvitor.log4j.LogFlusher;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.log4j.Logger;

public class GatewayServer implements Runnable {
    /**
     * Assigned only after the libraries load, so the load-failure path reports on stderr instead
     * of through the log.
     */
    private static final Log LOG;
    Gateway gateway;
    GatewayConfiguration conf;
    boolean shutdownInProg = false;
    Thread t;


    // Must load in this order to resolve dependencies
    static {
        try {
            String gatewayNativeLibPath = null;
            String maprHome = System.getenv("MAPR_HOME");
            if (maprHome == null) {
              maprHome = "/opt/mapr";
            }
            gatewayNativeLibPath = maprHome + "/lib/libGatewayNative.so";

            System.load(maprHome + "/lib/libMapRClient.so.1");
            System.load(gatewayNativeLibPath);
        } catch (Throwable throwable) {
            System.err.println("Unable to load libGatewayNative.so : " + throwable.getMessage());
            System.exit(1);
        }
        LOG = LogFactory.getLog(GatewayServer.class);
    }

    public GatewayConfiguration getConf() {
        return conf;
    }


    /**
     * Each call spawns a new thread and overwrites t, so join waits only for the latest one.
     */
    void start() throws Exception {
        t = new Thread(this);
        t.start();
    }

    /**
     * Ends the JVM with -1; registered shutdown hooks, including the log flush, still run.
     */
    void stop() {
        if (LOG.isInfoEnabled())
            LOG.info("Shutdown: Stopping Gateway");
        System.exit(-1);
    }

    /**
     * start must be called first, because t is null until then.
     */
    void join() {
        try {
            t.join();
        } catch (InterruptedException e) {
            System.err.println("ERROR: thread join failed");
        }
    }

    /**
     * Walks the root logger's appenders and flushes only those implementing LogFlusher. A
     * RuntimeException is reported on stderr and not rethrown, so the shutdown hook that calls
     * this does not fail.
     */
    public static void flushLogBuffer() {
        try {
            Enumeration allAppenders = Logger.getRootLogger().getAllAppenders();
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

    @Override
    public void run() {
        startGatewayJNI();
    }

    GatewayServer(Gateway gateway, int numWorkerThreads) throws Exception {
        this.gateway = gateway;
        // Reads the configuration the holder already built, so main must create it before the
        // server is obtained.
        conf = GatewayConfigurationHolder.getInstance();
    }

    private void startGatewayJNI() {
        try {
            // If the default FileSystem cannot be obtained, the native gateway never starts. The
            // process then exits with a failure status.
            FileSystem fs = FileSystem.get(new Configuration());
            // The instance serves only as a check and is closed before the native call.
            fs.close();
        } catch (IOException e){
               LOG.error("Exception " + e);
            System.exit(1);
            return;
        }

        if (LOG.isInfoEnabled())
            LOG.info("Starting Gateway JNI ");
        // The numeric settings passed here come from fields set once when the configuration was
        // built, so later setProperty calls do not change them.
        GatewayNative.startGatewayJNI(conf.getNumReceiveThreads(), conf.getPutMemMb(), conf.getGatewayPort(),
                                      conf.getMfsPortOffset(), conf.getNumFlushThreads(), conf.getLogSizeMb(),
                                      conf.getHostName(), conf.getLogFilePath(), conf.getLogLevel(), conf.getConfFileName(),
                                      conf.getMarlinLcTopicRefreshIntervalMs(), conf.getMarlinLcStatsUpdateIntervalMs(),
                                      conf.getMarlinLcPercentageTopicIncrease(), conf.getMarlinLcWaitUpperBoundMs());
    }

}
