package com.galvitor.fs;

import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.threadpool.TimeStampedRunnableTask;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.proto.Security;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Java side of the RPC layer: native code receives requests, and one listener thread hands each
 * one, by program id, to its registered program.
 */
public class Rpc extends RpcNative {

    private static int port_;
    // Exported programs, looked up by program id.
    private static RpcExport[] programTable;
    static private ThreadPoolFinder  threadPoolFinder;

    // Highest number of RPC server instances (listening ports) one process runs.
    public static final int MAX_RPC_THREADS_PER_INSTANCE = 16;

    static {
        ShimLoader.load();
        setCredentials(processCredentials().toByteArray());
    }

    // Credentials of the user this process runs as; the transport sends them with each call.
    private static Security.CredentialsMsg processCredentials() {
        com.sun.security.auth.module.UnixSystem u = new com.sun.security.auth.module.UnixSystem();
        Security.CredentialsMsg.Builder b = Security.CredentialsMsg.newBuilder()
            .setUserName(u.getUsername()).setUid((int) u.getUid()).addGids((int) u.getGid());
        for (long g : u.getGroups()) {
            if (g != u.getGid()) {
                b.addGids((int) g);
            }
        }
        return b.build();
    }

    /**
     * Records the arrival time when the listener takes the request, before it is queued, so the
     * time spent waiting for a pool thread is included.
     */
    static class RpcExecutor implements TimeStampedRunnableTask {
        private RpcProgram prog;
        private RpcCallContext ctx;
        private byte[] req;

        RpcExecutor(RpcProgram p, RpcCallContext c, byte[] r) {
            this.prog = p;
            this.ctx = c;
            this.req = r;
            this.ctx.arrTime = System.currentTimeMillis();
        }

        public long arrTime(){
            return this.ctx.arrTime;
        }

        public void run() {
            prog.requestArrived(ctx, req);
        }
    };

    // Wait for client requests forever. Process each request on a pool thread.
    static class RpcListenerThread extends Thread {
        private ExecutorService  threadPool;

        public void setThreadPool(ExecutorService  pool) {
            this.threadPool = pool;
        }

        // wait for clients to connect forever
        public void run() {
            // Runs for the life of the process; an ordinary exception is printed and the loop goes
            // on to the next request.
            while (true) {
                try {
                    RpcCallContext rpcContext = new RpcCallContext();
                    byte []req = waitForRequest(rpcContext);
                    // A request for a program id with no registered program is rejected.
                    RpcProgram rpcProgram = findProgram(rpcContext.programId);
                    if (rpcProgram != null) {
                        RpcExecutor task = new RpcExecutor(rpcProgram, rpcContext, req);
                        ExecutorService  pool = threadPool;
                        // A finder, when set, picks the pool per call and overrides the default
                        // pool; when initialize was given a finder, the default pool is null.
                        if ( threadPoolFinder != null ){
                            pool = threadPoolFinder.getThreadPool(rpcContext);
                        }
                        pool.execute(task);
                    } else {
                        rejectCall(rpcContext);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError oom) {
                    oom.printStackTrace();
                    System.exit(1);
                } catch (Throwable t) {
                    t.printStackTrace();
                    System.exit(1);
                }
            }
        }
    }

    // Call to initialize Rpc library. The library will use the specified
    // cluster name and port for incoming rpc.
    public static int initialize(int port, int numThreads, String clusterName) throws Exception {
        return initialize(port, numThreads, clusterName, null, null);
    }

    // Call to initialize Rpc library. The library will use the specified
    // cluster name and port for incoming rpc.
    public static int initialize(int port, int numThreads, String clusterName, RpcExport[] rpcPrograms, ThreadPoolFinder poolFinder) throws Exception {
        // Only the first successful call sets things up; later calls just return the stored port
        // and ignore their arguments.
        if (programTable == null) {
            int numPrograms = 0;
            if (rpcPrograms == null) {
                port_ = init(port, clusterName);
            } else {
                numPrograms = rpcPrograms.length;
                int [] programIds = new int[numPrograms];
                for (int i = 0; i < numPrograms; i++) {
                    programIds[i] = rpcPrograms[i].getProgramId();
                }
                port_ = initAndExport(port, clusterName, programIds);
            }
            // A negative port from native init is returned as is and leaves programTable null, so
            // a later call tries again.
            if (port_ < 0)
                return port_;

            // Initialize storage for programs, with room for 4 more exported later.
            programTable = new RpcExport[numPrograms + 4];
            // Entries are packed from index 0, e.g. 3 programs fill slots 0 to 2 of a 7-slot
            // table; findProgram stops at the first empty slot.
            if (rpcPrograms != null) {
                int i = 0;
                for(RpcExport e: rpcPrograms) {
                    programTable[i++] = new RpcExport(e.getProgramId(), e.getProgram());
                }
            }

            // Create a thread that listens to client requests and hands each
            // one to a thread pool.
            ExecutorService  threadPool = null;
            if ( poolFinder == null){
                // Initialize thread pool.
                threadPool = Executors.newCachedThreadPool();
            } else {
                setThreadPoolFinder(poolFinder);
            }
            RpcListenerThread t = new RpcListenerThread();
            t.setThreadPool(threadPool);
            // Daemon, so the listener does not keep the JVM alive on its own.
            t.setDaemon(true);
            t.start();
        }
        return port_;
    }

    public static void setThreadPoolFinder(ThreadPoolFinder finder){
        threadPoolFinder = finder;
    }

    // Lookup the program from the programTable by matching programId.
    static RpcProgram findProgram(int programId) {
        // Linear scan; the first null slot marks the end of the registered programs.
        for (RpcExport p: programTable) {
            if (p == null)
                return null;
            if (p.programId == programId)
                return p.program;
        }
        return null;
    }

    // Send out the request specified by the protocol buffer message to the peer
    // represented by the binding and return the reply.
    public static byte[] sendRequest(long binding, int programId, int procedureId, MessageLite request) throws Exception {
        byte[] serializedReq = request.toByteArray();
        return sendRequest(binding, programId, procedureId, serializedReq);
    }

    // Register this program under the specified Id.
    public static void exportProgram(int programId, RpcProgram program) throws Exception {
        // Takes the first free slot, keeping the table packed; initialize must have run first,
        // since programTable is null before that.
        for (int i = 0; i <= programTable.length; i++) {
            if (i == programTable.length) {
                programTable = java.util.Arrays.copyOf(programTable, programTable.length + 4);
            }
            if (programTable[i] == null) {
                programTable[i] = new RpcExport(programId, program);
                break;
            }
        }
        // Register with the native code as well.
        registerProgramId(programId);
    }

    // Serialize and send the specified PROTO object as the reply to the request
    // represented by the RpcCallContext.
    public static void sendReply(RpcCallContext c, MessageLite reply) throws Exception {
        byte []serReply = reply.toByteArray();
        sendReply(c.binding, c.context, serReply);
    }

    // Called by the server to reject the call represented by the call context.
    public static void rejectCall(RpcCallContext c) throws Exception {
        rejectCall(c.binding, c.context);
    }

    // Close the binding of the call context.
    public static void closeBinding(RpcCallContext c) throws Exception {
        closeBinding(c.binding);
    }

    // Starts RPC server instance serverIdx on its own port; the instances share one program table
    // and listener thread, set up by the first of them. Returns the port, or a negative value.
    public static synchronized int initializeRpcServer(String name, int port, int numThreads, String clusterName,
            RpcExport[] rpcPrograms, ThreadPoolFinder poolFinder, int serverIdx, long ipStatAddr, int ipStatSize)
            throws Exception {
        if (serverIdx < 0 || serverIdx >= MAX_RPC_THREADS_PER_INSTANCE)
            return -1;
        int [] programIds = new int[rpcPrograms.length];
        for (int i = 0; i < rpcPrograms.length; i++) {
            programIds[i] = rpcPrograms[i].getProgramId();
        }
        int p = initServer(serverIdx, port, clusterName, programIds);
        if (p < 0)
            return p;
        initIpStats(serverIdx, ipStatAddr, ipStatSize);
        if (programTable == null) {
            programTable = new RpcExport[rpcPrograms.length + 4];
            for (int i = 0; i < rpcPrograms.length; i++) {
                programTable[i] = new RpcExport(rpcPrograms[i].getProgramId(), rpcPrograms[i].getProgram());
            }
            RpcListenerThread t = new RpcListenerThread();
            t.setName(name + "-RpcListener");
            if (poolFinder == null) {
                t.setThreadPool(Executors.newCachedThreadPool());
            } else {
                setThreadPoolFinder(poolFinder);
            }
            t.setDaemon(true);
            t.start();
        }
        return p;
    }

    // Register this program under the specified Id for server instance serverIdx. The instances
    // share one program table, so a program already there is not entered again.
    public static synchronized void exportProgram(int programId, RpcProgram program, int serverIdx) throws Exception {
        if (findProgram(programId) != program) {
            exportProgram(programId, program);
        } else {
            registerProgramId(programId);
        }
    }

    // Like sendReply; with async set the transport sends the reply from its own thread.
    public static void sendReplyAsync(RpcCallContext c, MessageLite reply, boolean async) throws Exception {
        sendReplyAsync(c.binding, c.context, reply.toByteArray(), async);
    }

    // The ticket the caller authenticated with. The stand-in transport authenticates no tickets,
    // so there is none.
    public static Security.Ticket getAuthenticatedTicket(RpcCallContext c) {
        return null;
    }
}
