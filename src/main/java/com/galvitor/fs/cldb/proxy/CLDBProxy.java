/*
 * Runs a standalone RPC server process. main loads an optional properties file and builds the
 * cluster configuration from it. It then constructs the proxy, whose constructor registers one
 * ProxyServer under two export ids on the configured CLDB port with 20 worker threads. The static
 * block runs ShimLoader.load() when the class is initialized, before main starts. After setup the
 * main thread waits on the proxy's monitor, and any startup failure prints a stack trace and exits
 * with -1.
 */
package com.galvitor.fs.cldb.proxy;

import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcExport;
import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;

import java.io.FileInputStream;
import java.util.Properties;

public class CLDBProxy  {

  CLDBProxy(Properties props, CLDBConfiguration conf) throws Exception {
        ProxyServer pServer = null;

        int port;
        int numWorkerThreads;

        String clusterName = conf.getClusterName();

        port = conf.getCLDBPort();
        numWorkerThreads = 20;

        pServer = new ProxyServer(clusterName);
        
        // A negative return from Rpc.initialize means setup failed; the same ProxyServer instance
        // serves both export ids 2345 and 2346.
        if (Rpc.initialize(port, numWorkerThreads, clusterName,
                           new RpcExport[] {
                  new RpcExport(2345, pServer),
                  new RpcExport(2346, pServer)
                 },
                null) < 0) {
            throw new Exception("Could not initialize RPC");
        }
    }

    static {
        ShimLoader.load();
    }

  public static void main(String[] args) throws Exception {
    String confFile;
    Properties props = new Properties();
    
    try {
       // if there is no configuration file, the defaults are used
       if (args.length != 0) {
         confFile = args[0];
         try (FileInputStream confIn = new FileInputStream(confFile)) {
           props.load(confIn);
         }
       }

       CLDBConfiguration conf = CLDBConfigurationHolder.getInstance(props);

       boolean asDaemon = conf.getBooleanProperty("cldb.as.daemon", false);
       if (asDaemon) {
          // Once these streams are closed in daemon mode, later prints, including the stack trace
          // in the catch below, produce no output.
          System.out.close();
          System.err.close();
       }

       CLDBProxy proxy = new CLDBProxy(props, conf);

       synchronized (proxy) {
         // Parks the main thread until some code calls notify on this proxy instance.
         proxy.wait();
       }
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(-1);
    }
  }
   
}
