/*
 * Starts the gateway process: main loads an optional properties file named by the first argument,
 * builds the shared configuration from it, optionally closes standard output and error, and logs
 * the settings. It then constructs a Gateway, whose constructor obtains the singleton
 * GatewayServer and starts its thread. main must set the static conf field before the constructor
 * runs, because the constructor reads the port, thread count and memory from it. Any exception
 * during startup is logged as fatal and ends the process with status -1, through shutdown when a
 * Gateway exists. On success main blocks by joining the server thread.
 */
package com.galvitor.fs.gateway;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.gateway.conf.GatewayConfiguration;
import com.galvitor.fs.gateway.conf.GatewayConfigurationHolder;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Gateway {

    /**
     * The singleton server obtained in the constructor; shutdown stops it and main joins its
     * thread.
     */
    GatewayServer server;
    /**
     * Shared by static and instance code; main assigns it before constructing a Gateway, since the
     * constructor dereferences it immediately.
     */
    static GatewayConfiguration conf;
    /**
     * Read from the jar manifest's implementation version in the constructor, so it stays null
     * until a Gateway exists and can stay null if the manifest lacks the entry.
     */
    static String  buildVersion;

    static {
        // Runs once at class initialization, before LOG is created and before main runs.
        ShimLoader.load();
    }

    static public final Log LOG = LogFactory.getLog(Gateway.class);
    /**
     * All settings come from the static conf rather than the Properties argument, so main must
     * assign conf first. The server is started on its own thread at the end, so the constructor
     * returns without waiting for it.
     */
    Gateway(Properties prop) throws Exception {

        int port = conf.getGatewayPort();
        int numWorkerThreads = conf.getNumReceiveThreads();
        long memory = conf.getPutMemMb();

        // Obtain gateway build version for logging
        buildVersion = Gateway.class.getPackage().getImplementationVersion();

        // An empty version string is treated like a missing one; either way startup continues
        // after the warning.
        if (buildVersion == null || buildVersion.isEmpty()) {
                if (LOG.isWarnEnabled())
                    LOG.warn("MapR BuildVersion not set");
        } else {
            if (LOG.isInfoEnabled())
                LOG.info("MapR BuildVersion: " + buildVersion);
        }
        /* Gateway Server is singleton */
        server = GatewayServerHolder.getInstance(this, numWorkerThreads);
        // Collects only the JVM arguments that begin with -X, each followed by a space, e.g.
        // "-Xmx4g -Xss1m ", so heap and stack options appear in the start-up log line.
        if (LOG.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            // obtain JVM startup options
            java.lang.management.RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
            List<String> inputArgs = runtimeMxBean.getInputArguments();
            Iterator<String> argIter = inputArgs.iterator();
            while (argIter.hasNext()) {
                String argStr = argIter.next();
                if (argStr.startsWith("-X")) {
                    sb.append(argStr).append(" ");
                }
            }
            LOG.info("GatewayInit: Starting GatewayServer on port " + port + " with num thread " + numWorkerThreads
                    + ", heap size of " + memory + " MB and with startup options " + sb.toString());
        }
        // Spawns the server thread that runs the native gateway; main later joins on it.
        server.start();
    }

    /**
     * Logs the reason and the cause as fatal, dumps every live thread's stack at error level, then
     * stops the server and exits with -1, so it never returns normally. Because it is
     * synchronized, concurrent callers run one at a time, and the first one to reach exit ends the
     * process.
     */
    public synchronized void shutdown(String msg, Throwable e) {
        if (LOG.isFatalEnabled())
            LOG.fatal("GatewayShutdown: " + msg);
        if (e != null) {
            if (LOG.isFatalEnabled())
                LOG.fatal("Gateway Exception", e);
        }
        // print stack trace for all threads
        if (LOG.isErrorEnabled()) {
            Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
            // A failure while formatting stacks is logged and swallowed so shutdown still reaches
            // the exit.
            try {
                for (Thread t : stacks.keySet()) {
                    StackTraceElement stes[] = stacks.get(t);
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
            LOG.info("Shutting down Gateway");
        }
        // Reached only when server is null, because server.stop() already exits the JVM with
        // status -1.
        System.exit(-1);
    }

    /**
     * Returns null until a Gateway has been constructed.
     */
    public static String getBuildVersion() {
        return buildVersion;
    }

    public GatewayServer getGatewayServer() {
        return server;
    }

    /**
     * After this, writes to System.out and System.err produce no output, including the messages
     * GatewayServer prints on stderr when it fails.
     */
    static void daemonize() {
        System.out.close();
        System.err.close();
    }

    /**
     * main calls this only after the constructor succeeds, so a startup failure exits without the
     * hook registered.
     */
    void addShutdownHook() {
        Runtime rt = Runtime.getRuntime();
        rt.addShutdownHook(new ShutDownThread());
    }

    /**
     * Runs at JVM exit, including exits through System.exit in shutdown and GatewayServer, and
     * flushes buffered log appenders so the final messages are written out.
     */
    private class ShutDownThread extends Thread {
        public void run() {
            if (LOG.isInfoEnabled()) {
                LOG.info("Gateway ShutDown Hook called");
            }
            if (LOG.isInfoEnabled()) {
                LOG.info("Gateway shutdown");
            }
            GatewayServer.flushLogBuffer();
        }
    }

    /**
     * Logs every key=value pair from the file back to back with no separator, e.g. a=1 and b=2
     * become "a=1b=2" in hash-table order. It then logs the command-line arguments,
     * space-separated, when any were given.
     */
    static void logGatewayInfo(Properties properties, String [] args) {
         if (LOG.isInfoEnabled()) {
             StringBuilder sb = new StringBuilder();
             for (Object key : properties.keySet()) {
                 Object value = properties.get(key);
                 sb.append(key.toString());  // Object may be String or Integer
                 sb.append("=");
                 sb.append(value.toString());
             }
             LOG.info("Gateway Properties from configuration file: "+sb.toString());
             sb.delete(0, sb.length());  // clean the buffer for laster use

             if (args.length > 0) {
                 for (String arg: args) {
                     sb.append(arg);
                     sb.append(" ");
                 }
                 LOG.info("Gateway Command line args: " + sb.toString());
             }
         }
    }

    /**
     * Only logs the given pause length as a warning and takes no other action.
     */
    public static void gcLogger(int msec) {
        if (LOG.isWarnEnabled()) {
            LOG.warn("GCMonitor detected a GC pause of " + msec + " seconds.");
        }
    }

    public static void main(String args[]) throws IOException {

        Properties properties = new Properties();
        Gateway gateway = null;

        try {
            // Initializes the shared instance before the configuration is built; the returned
            // object is not kept.
            CLDBRpcCommonUtils.getInstance();
            // With no arguments the configuration is built from an empty Properties, so every
            // setting takes its built-in default.
            if (args.length == 0) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Initializing Gateway with default, no config file specified");
                }
                conf = GatewayConfigurationHolder.getInstance(properties);
            } else {
                String confFile = args[0];
                if (LOG.isInfoEnabled()) {
                    LOG.info("Loading properties file : " + confFile);
                }
                // A missing or unreadable file is logged and rethrown as a new IOException, which
                // the outer catch turns into exit -1.
                try (FileInputStream confStream = new FileInputStream(confFile)) {
                    properties.load(confStream);
                } catch (IOException e) {
                    if (LOG.isErrorEnabled()) {
                        LOG.error(e.getLocalizedMessage());
                    }
                    throw new IOException("GatewayInit: Could not load properties file : " + confFile);
                }
                //get configuration instance
                conf = GatewayConfigurationHolder.getInstance(properties);
                // Recorded so that the path can later be passed to the native layer.
                conf.setConfFile(confFile);
                if (LOG.isInfoEnabled()) {
                    LOG.info("GatewayInit: Using hostname file " + conf.getMapRHostNameFile() + " and hostid file " + conf.getMapRHostId());
                }
            }

            // The match is case-insensitive, so "TRUE" also enables daemon mode.
            if (conf.getBooleanProperty("gateway.as.daemon", false)) {
                daemonize();
            }

            logGatewayInfo(properties, args);
            // If construction throws, gateway is still null, so the catch exits directly instead
            // of calling shutdown.
            gateway = new Gateway(properties);
            gateway.addShutdownHook();
        } catch (Exception e) {
            String msg = "GatewayInit: Error starting Gateway";
            if (LOG.isFatalEnabled())
                LOG.fatal(msg, e);
            if (gateway != null) {
                gateway.shutdown(msg, e);
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("Shutting down Gateway");
                }
                System.exit(-1);
            }
        }
        // Blocks main until the server thread ends; on failure paths the process has already
        // exited before reaching this line.
        if (gateway != null) gateway.server.join();
    }
}
