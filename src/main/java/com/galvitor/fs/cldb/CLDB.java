/*
 * Runs the CLDB process: main loads a properties file (or none), builds the static configuration
 * and metrics, then constructs a CLDB that sets up the server, its shared memory and one RPC
 * instance per configured RPC thread before starting the server. After construction, main
 * registers a JVM shutdown hook and blocks on the server's join. The static fields conf, metrics
 * and buildVersion are shared by all instances, and conf must be set before the Properties
 * constructor runs because that constructor reads it. Lifecycle is tracked in the volatile state
 * field, and most public getters delegate to CLDBServer or to singleton managers.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcExport;
import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.jni.CldbNative;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.NFSServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.maprbuildversion.MapRBuildVersion;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CLDB  {

	/**
	 * Server owning topology, volumes and RPC handling; it is created in a constructor through
	 * CLDBServerHolder and stays null until then, which shutdown and the hook check for.
	 */
	private CLDBServer cldbServer;

	/**
	 * Volatile so isRunning and getCLDBState, which take no lock, see the latest value written by
	 * the synchronized setCLDBState.
	 */
	volatile CLDBState state;
	static CLDBConfiguration conf;
    static CLDBMetrics metrics;
	
    static String buildVersion;
    public static final Logger LOG;
    

    static {
        // Runs once at class load, before LOG is assigned, so it happens ahead of any logging from
        // this class.
        ShimLoader.load();
        LOG = LogManager.getLogger(CLDB.class);
    }

    /**
     * Set only by main after the Properties constructor returns, so getInstance returns null
     * before then and for instances built with the other constructors.
     */
    private static CLDB cldb;

    /**
     * The Properties constructor sets INITIAZING and then WAIT_FOR_FILESERVERS; other states
     * arrive through setCLDBState, and isRunning is true only for RUNNING.
     */
    public static enum CLDBState {
		INITIAZING,
		WAIT_FOR_FILESERVERS,
		STANDBY,
		RESYNC,
		RUNNING,
                SHUTDOWN,
	}

	/**
	 * Constructors
	 */
	CLDB(Properties prop) throws Exception {

		LOG.info("CLDBInit: Initializing CLDB");
		this.state = CLDBState.INITIAZING;

		String clusterName = CLDBConfigurationHolder.getInstance().getClusterName();

                buildVersion = MapRBuildVersion.getMapRBuildVersion();
                if (buildVersion != null && !buildVersion.isEmpty()) {
                    LOG.info("MapR BuildVersion: {}", buildVersion);
                    LOG.info(MapRBuildVersion.getMapRBuildVersionId());
                } else {
                    LOG.warn("MapR BuildVersion not set");
                }
		
		LOG.info("CLDBInit: Start CLDBServer");

		// The worker thread count comes from the static conf, which main assigned before calling
		// this constructor.
		cldbServer = CLDBServerHolder.getInstance(this, cldb.conf.getNumWorkerThreads());
		cldbServer.initCLDBServer(clusterName);

                // Total extra shared memory for per-IP statistics, entry count times entry size;
                // for example, 1000 entries of 64 bytes give 64000 bytes, later split evenly
                // across RPC instances.
                int extraShmSize = conf.getNumIPStatEntries() * Rpc.getIPStatSize();

                if (LOG.isInfoEnabled()) { 
                    StringBuilder sb = new StringBuilder();
                    // Only -X JVM options (heap, GC and similar) are collected for the startup log
                    // line.
                    Iterator<String> argIter = ManagementFactory.getRuntimeMXBean().getInputArguments().iterator();
                    while (argIter.hasNext()) {
                        String argStr = argIter.next();
                        if (argStr.startsWith("-X")) {
                            sb.append(argStr).append(" ");
                        }
                    }

                    // maxMemory is in bytes; shifting right by 20 divides by 1048576, so
                    // 4294967296 bytes logs as 4096MB.
                    LOG.info("[Starting RPCServer] port: {} num threads: {} heap size: {}MB IPGutsShm {} startup options: {}", cldb.conf.getCLDBPort(),
                            cldb.conf.getNumWorkerThreads(), (Runtime.getRuntime().maxMemory() >> 20), 
                            extraShmSize, sb.toString());
                }

                // The shared memory address returned here is handed to Rpc.initializeGuts and to
                // each RPC instance.
                long shmAddr = cldbServer.createCldbGutsSharedMemory(cldb.conf.getCLDBPort(), extraShmSize, conf.getNumRpcThreads());

                initializeRpcInstances(cldb.conf.getCLDBPort(), shmAddr, extraShmSize);
                // Set only after every RPC instance initialized; any failure above throws out of
                // the constructor first.
                this.state = CLDBState.WAIT_FOR_FILESERVERS;

		LOG.info("CLDBInit: Starting HTTP Server");
		cldbServer.start();

	}

        CLDB() throws Exception {
                // nextInt(999) yields 0 to 998, so the port falls in 7000 to 7998.
                this(new Random().nextInt(999) + 7000);
        }

        CLDB(int port) throws Exception {
                this(port, 1);
        }

        CLDB(int port, int containerReplication) throws Exception {
            // Builds configuration from empty Properties and overwrites the shared static conf
            // seen by every instance.
            this.conf = CLDBConfigurationHolder.getInstance(new Properties());
            metrics = CLDBMetricsHolder.getInstance("cldbServer", conf.getHostName());
            
            System.out.println("Starting RPCServer on port " + port  + " with num workers " + cldb.conf.CLDB_RPC_NUM_WORKERS  + " Num Rpc Threads: " + conf.getNumRpcThreads());

            buildVersion = MapRBuildVersion.getMapRBuildVersion();
            if (buildVersion != null && !buildVersion.isEmpty()) {
                LOG.info("MapR BuildVersion: {}", buildVersion);
                LOG.info(MapRBuildVersion.getMapRBuildVersionId());
            } else {
                LOG.warn("MapR BuildVersion not set");
            }
            String clusterName = CLDBConfigurationHolder.getInstance().getClusterName();
            
            cldbServer = CLDBServerHolder.getInstance(this, cldb.conf.CLDB_RPC_NUM_WORKERS);
            int extraShmSize = conf.getNumIPStatEntries() * Rpc.getIPStatSize();
            long shmAddr = cldbServer.createCldbGutsSharedMemory(cldb.conf.getCLDBPort(), extraShmSize, conf.getNumRpcThreads());
            cldbServer.initCLDBServer(clusterName);
            initializeRpcInstances(port, shmAddr, extraShmSize);
            // Overrides root container replication after the RPC instances are up; CLDB(int port)
            // passes 1.
            conf.CLDB_MAPR_CLUSTER_ROOT_REPL = containerReplication;
        } 

	/**
	 * Scans every CLDBProg enum value and returns the largest protocol number, or 0 if none is
	 * above zero.
	 */
	private int getMaxCLDBProg() {
		
		int maxKey = 0;
		for (CLDBProto.CLDBProg key : CLDBProto.CLDBProg.values())
		{
			int keyVal = key.getNumber();
			if (maxKey < keyVal)
				maxKey = key.getNumber();
		}
		return maxKey;
	}

	//Initialize RPC
	private void initializeRpcInstances(int listenPort, long shmAddr, int extraShmSize) throws Exception {

		String clusterName = CLDBConfigurationHolder.getInstance().getClusterName();

              try {

                      // Initialize RPC Server
                      int numRpcThreads = conf.getNumRpcThreads();
                      LOG.info("Starting {} RPC Instances for CLDB", numRpcThreads);
                      
                      // A negative result is only logged; initialization continues to the
                      // per-thread RPC servers.
                      if(Rpc.initializeGuts(shmAddr) < 0) {
                          LOG.error("initializeRpcInstances: Exception in RPC guts init");
                      }

                      long ipStatAddr = cldbServer.getCLDBIPstats();
                      // With no IP-stat region the per-instance size is 0, so every instance gets
                      // the same address and no slice.
                      if (ipStatAddr == 0) {
                          extraShmSize = 0;
                      } else {
                          // Integer division splits the region per instance; 64000 bytes over 4
                          // threads gives 16000 each, and any remainder is left unused.
                          extraShmSize = extraShmSize / numRpcThreads;
                      }
                      
                      for(int i = 0; i < numRpcThreads; i++) {
                        RpcExport [] exports = new RpcExport[2];
                        // Both exported programs, 2345 and 2346, are served by the same cldbServer
                        // handler.
                        exports[0] = new RpcExport(2345, cldbServer);
                        exports[1] = new RpcExport(2346, cldbServer);
                        // Instance i listens on listenPort + i, so port 7222 with 3 threads uses
                        // 7222, 7223 and 7224.
                        if(Rpc.initializeRpcServer(new String("CLDB"), listenPort + i, conf.CLDB_RPC_NUM_WORKERS, clusterName, exports, cldbServer, i, ipStatAddr, extraShmSize) < 0) {
                                  LOG.error("Exception in RPC init");
                                  throw new IOException("Exception in RPC init");
                        }
                        LOG.info("Initialized RPC instance: {} on listenPort: {}", i, listenPort+i);
                        // Advances to the next instance's slice, so instance i starts at base + i
                        // * slice.
                        ipStatAddr = ipStatAddr + extraShmSize;
                      } 
                } catch(Exception rpc) {
                    LOG.error("Could not initialize RPC.. aborting");
                    // Every failure, including the IOException thrown above, is rewrapped here
                    // with the original exception's text appended.
                    throw new IOException("Could not intialize RPC " + rpc);
                  
                }
	}

	/**
	 * method to shutdown server
	 */
	public synchronized void shutdown(String msg, Throwable e) {

		LOG.fatal("CLDBShutdown: {}",msg);

		if (e != null) {
			LOG.fatal ("CLDB Exception", e);
		}

                // Dumps every live thread's stack to the log before stopping, so the state at
                // failure is recorded.
                Map < Thread, StackTraceElement[] > stacks = Thread.getAllStackTraces();
                try {
                    for (Thread t : stacks.keySet()) {
                        StackTraceElement [] stes = stacks.get(t);
                        LOG.error("Thread: {} ID: {}", t.getName(), t.getId());
                        for (StackTraceElement ste : stes) {
                            LOG.error(ste.toString());
                            
                        }
                    }
                } catch (Throwable e1) {
                    LOG.error("Exception while printing stacktrace", e1);
                }

		if (cldbServer != null) {
                        // Marks shutdown in progress before stop is called on the server.
                        cldbServer.setShutdownInProg();
			cldbServer.stop();
		}

                // Exiting runs the registered shutdown hook, which calls cldbServer.cleanup and
                // then the native exit.
                System.exit(-1);                
		
	}

	public String getCLDBState() {
		// While waiting for file servers, also report the minimum number required
                if (state ==  CLDBState.WAIT_FOR_FILESERVERS) {
			// For example, with a minimum of 3 file servers this returns "WAIT_FOR_FILESERVERS
			// (3)".
			return state.toString() + " (" + cldb.conf.cldbMinFileServers() + ")";
                    }
                return state.toString();
	}

           
        public static String getBuildVersion() {
            return buildVersion;
        } 

	public CLDBServer getCLDBServer() {
		return cldbServer;
	}

	public boolean kvstoreHasMaster() {
		return cldbServer.kvstoreHasMaster();
	}

	public List <FileServer> getFileServers() {
		return cldbServer.getFileServers();
	}

        public List <NFSServer> getNFSServers() {
                return cldbServer.getNFSServers();
        }

	public Collection <StoragePool> getAllStoragePools() {
		return StoragePoolManager.getInstance().getAllStoragePools();
	}

	public List <CLDBProto.ActiveContainerMove> getActiveContainerMoves() {
		return cldbServer.getActiveContainerMoves();
	}

	public long getClusterUsedMB() {
		return cldbServer.getClusterUsedMB();
	}

	public long getClusterAvailableMB() {
		return cldbServer.getClusterAvailableMB();
	}

	public long getClusterCapacityMB() {
		return cldbServer.getClusterCapacityMB();
	}

	public long getClusterUsedPercentage() {
		return cldbServer.getClusterUsedPercentage();
	}

	public List <CLDBProto.VolumeInfo> getVolumes() {
		return cldbServer.volumeMap.volumeList();
	}

	public List <CLDBProto.SnapshotInfo> getSnapshots() {
		return SnapshotDB.getInstance().getAllSnapshotInfoValues();
	}

	public List <CLDBProto.AeProperties> getAes() {
		return cldbServer.aeMap.getAeList();
	}

	public List <CLDBProto.ContainerInfo> getContainers(String volumeName) {
		return cldbServer.containerInfos(volumeName);
	}

	public List <CLDBProto.ContainerInfo> getSnapshotContainers() {
		return SnapshotDB.getInstance().getContainerInfoOfAllSnapshots();
	}

	public Topology getTopologyHandle() {
		return cldbServer.getTopologyHandle();
	}

	/**
	 * After these closes, anything written to System.out or System.err, including the
	 * printStackTrace calls in main, is not shown.
	 */
	static void daemonize() {

		System.out.close();
		System.err.close();
	}

	public boolean isRunning() {
		return (state == CLDBState.RUNNING);
	}

	/**
	 * Synchronized so concurrent transitions are applied and logged one at a time.
	 */
	public synchronized void setCLDBState(CLDBState state) {
		LOG.info("CLDBState: CLDB State change : {}", state);
		this.state = state;
	}

        /*
         *  Shutdown hook that cleans up the CLDB server when the JVM exits.
         */
        void addShutdownHook() { 
            // Registered by main only after construction succeeded, so the hook always sees a
            // non-null enclosing instance.
            Runtime.getRuntime().addShutdownHook(new ShutDownThread() );
        }


        private class ShutDownThread extends Thread { 
            @Override
            public void run() { 
                        LOG.info("CLDB ShutDown Hook called");
			if (CLDB.this.cldbServer != null) {
                                CLDB.this.cldbServer.cleanup();
			}
			LOG.info("CLDB shutdown _exit");
                        // Called after cleanup so the native layer exits last.
                        CldbNative.exitCLDBJNI();
                }
        }

        static void logCLDBInfo(Properties properties, String[] args) {
            if (LOG.isInfoEnabled()) {
                StringBuilder sb = new StringBuilder();
                Object key;
                Object value;
                for (Object k : properties.keySet()) {
                    key = k;
                    value = properties.get(key);
                    // The keystore password's value is replaced with "xxxxxx" before the
                    // properties are logged.
                    if (key.equals("cldb.web.https.keystore.password")) {
                        value = "xxxxxx";
                    }
                    sb.append(key.toString());
                    sb.append("=");
                    sb.append(value.toString());
                    sb.append(" ");
                }
                LOG.info("CLDB Properties from configuration file: " + sb.toString());
                // Empties the builder so it can be reused for the argument list.
                sb.delete(0, sb.length());

                // Arguments are logged only when at least one was given.
                if (args.length > 0) {
                    for (String arg : args) {
                        sb.append(arg);
                        sb.append(" ");
                    }
                    LOG.info("CLDB Command line args: " + sb.toString());
                }
            }
        }

        /**
         * The argument is the pause length in seconds, as reported by the caller.
         */
        public static void gcLogger(int i) {
            LOG.warn("GCMonitor detected a GC pause of " + i + " seconds.");
        }

        public static CLDB getInstance() {
            return cldb;
        }
        
	public static void main(String [] args) {
		Properties properties = new Properties();

                try {
                    CLDBRpcCommonUtils.getInstance().initInstanceForCldb();
                    // Get configuration file
                    if (args.length == 0) {
                        LOG.info("Initializing CLDB with default, no config file specified");
                        // With no arguments, configuration comes from empty Properties, so every
                        // setting takes its default.
                        cldb.conf = CLDBConfigurationHolder.getInstance(properties);
                        metrics = CLDBMetricsHolder.getInstance("cldbServer", cldb.conf.getHostName());
                    } else {
                            String confFile = args[0];
                            LOG.info("Loading properties file : {}", confFile);
                            // try-with-resources closes the stream; a read failure is rethrown
                            // with the file name and reaches the outer catch.
                            try (FileInputStream confIn = new FileInputStream(confFile)) {
                                    properties.load(confIn);
                            } catch (IOException e) {
                                    LOG.error(e.getLocalizedMessage());
                                    throw new IOException("CLDBInit: Could not load properties file : " + confFile);
                            }
                            cldb.conf = CLDBConfigurationHolder.getInstance(properties);
                            metrics = CLDBMetricsHolder.getInstance("cldbServer", cldb.conf.getHostName());
                            LOG.info("CLDBInit: Using hostname file {} and hostid file {}",
                                    cldb.conf.getMapRHostNameFile(), cldb.conf.getMapRHostId());

                    }

                    // Daemon mode closes System.out and System.err before the CLDB is constructed.
                    if (cldb.conf.getBooleanProperty("cldb.as.daemon", false))
                            daemonize();

                    logCLDBInfo(properties, args);
                    // Start CLDB
                    cldb = new CLDB(properties);

                    // cldb is assigned only after the constructor returns, so a constructor
                    // failure reaches the else branch in the catch.
                    cldb.addShutdownHook();

                } catch (Exception e) {
                    // Non-null here only if construction finished and a later step threw; shutdown
                    // then stops the server and exits.
                    if (cldb != null ) {
                        e.printStackTrace();
                        cldb.shutdown("CLDBInit: Error starting CLDB", e);
                    } else {
                        LOG.info("Shutting down CLDB", e);
                        e.printStackTrace();
                        System.exit(-1);
                    }
                }
                // Only wait on the server if the CLDB was created
                if (cldb != null) {
                    // Keeps main alive until the server finishes; it is reached only on success,
                    // because both failure paths exit the process.
                    cldb.cldbServer.join();
                }
	}
}
