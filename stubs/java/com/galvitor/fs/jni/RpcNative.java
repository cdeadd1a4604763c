// Stand-in for the native RPC transport library: pure Java, TCP on the address a setting gives, length-prefixed frames.
package com.galvitor.fs.jni;

import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.Ticket;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.Security;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Transport of the RPC layer. Servers listen on the address of the rpc.listen.address property
 * (127.0.0.1 unless set). A binding is one TCP connection; calls go both ways on it, so a server can
 * call back on the binding of a call it received. Each frame is an int length followed by: kind
 * (call, reply, reject), call id, program id, procedure id, caller uid, caller key type, caller's
 * cluster name, credentials, ticket and payload (each of the last four an int length and bytes). A call
 * for a program nobody exported is rejected by the transport itself. A call presents the encrypted ticket
 * this process holds (Security) for the binding's cluster. A listener of a secure cluster (JNISecurity)
 * rejects a call whose ticket does not open with its keys; the ticket's user is then the caller.
 */
public class RpcNative {
    private static final byte CALL = 0, REPLY = 1, REJECT = 2;
    private static final int MAX_FRAME = 512 << 20, SMALL_BUF = 4096, IP_STAT_SIZE = 16, GUTS_REGION = 4096;
    private static final byte[] NONE = new byte[0];

    private static final Map<Long, Binding> bindings = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong();
    private static final Set<Integer> exported = ConcurrentHashMap.newKeySet();
    private static final BlockingQueue<Call> requests = new LinkedBlockingQueue<>();
    private static final ExecutorService replier = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "rpc-reply");
        t.setDaemon(true);
        return t;
    });
    private static final int uid = (int) new com.sun.security.auth.module.UnixSystem().getUid();
    private static volatile String clusterName = "";
    private static volatile byte[] credentials = NONE;
    private static final sun.misc.Unsafe unsafe = unsafe();
    private static volatile long gutsAddr;
    private static final long[][] ipStats = new long[64][];
    /** Binding count and receive-buffer bytes, as copyRpcSlabInfo last took them. */
    public static volatile long[] slabInfo = new long[2];

    /** Thrown to a caller whose call the peer rejected. */
    public static class RpcRejectedException extends IOException {
        public RpcRejectedException(String msg) {
            super(msg);
        }
    }

    private static final class Call {
        Binding binding; Socket socket; long callId; int programId, procedureId, uid, keyType; String cluster; byte[] creds, ticket, payload;
    }

    private static final class Binding {
        final long id;
        final InetSocketAddress peer;   // set on bindings this side opens; they reconnect when needed
        final int serverIdx, keyType;
        String cluster;   // of the server a binding this side opens calls
        boolean secure;   // accepted by a listener of a secure cluster
        final Map<Long, CompletableFuture<byte[]>> pending = new ConcurrentHashMap<>();
        volatile byte[] buf = new byte[SMALL_BUF];   // receive buffer ("slab"), grown to the largest frame
        Socket socket;
        DataOutputStream out;

        Binding(InetSocketAddress peer, int serverIdx, int keyType) {
            this.id = ids.incrementAndGet();
            this.peer = peer;
            this.serverIdx = serverIdx;
            this.keyType = keyType;
            bindings.put(id, this);
        }

        synchronized void start(Socket s) throws IOException {
            s.setTcpNoDelay(true);
            socket = s;
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            Thread t = new Thread(() -> read(s), "rpc-binding-" + id);
            t.setDaemon(true);
            t.start();
        }

        synchronized void send(byte kind, long callId, int prog, int proc, byte[] payload) throws IOException {
            if (out == null) {
                if (peer == null || !bindings.containsKey(id)) {
                    throw new IOException("RPC binding " + id + " is closed");
                }
                Socket s = new Socket();
                s.connect(peer, 10000);
                start(s);
            }
            byte[] cl = kind == CALL ? clusterName.getBytes(StandardCharsets.UTF_8) : NONE;
            byte[] cr = kind == CALL ? credentials : NONE;
            byte[] tk = kind == CALL ? ticket(cluster, keyType) : NONE;
            try {
                out.writeInt(1 + 8 + 4 * 4 + 16 + cl.length + cr.length + tk.length + payload.length);
                out.writeByte(kind);
                out.writeLong(callId);
                out.writeInt(prog);
                out.writeInt(proc);
                out.writeInt(uid);
                out.writeInt(keyType);
                for (byte[] b : new byte[][] {cl, cr, tk, payload}) {
                    out.writeInt(b.length);
                    out.write(b);
                }
                out.flush();
            } catch (IOException e) {
                disconnect(socket);
                throw e;
            }
        }

        void read(Socket s) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
                while (true) {
                    int len = in.readInt();
                    if (len < 41 || len > MAX_FRAME) {
                        throw new IOException("bad RPC frame length " + len);
                    }
                    byte[] b = buf;
                    if (b.length < len) {
                        buf = b = new byte[len];
                    }
                    in.readFully(b, 0, len);
                    ByteBuffer f = ByteBuffer.wrap(b, 0, len);
                    Call c = new Call();
                    byte kind = f.get();
                    c.binding = this;
                    c.socket = s;
                    c.callId = f.getLong();
                    c.programId = f.getInt();
                    c.procedureId = f.getInt();
                    c.uid = f.getInt();
                    c.keyType = f.getInt();
                    c.cluster = new String(bytes(f), StandardCharsets.UTF_8);
                    c.creds = bytes(f);
                    c.ticket = bytes(f);
                    c.payload = bytes(f);
                    if (kind == CALL) {
                        arrived(c);
                    } else {
                        CompletableFuture<byte[]> p = pending.remove(c.callId);
                        if (p != null && kind == REPLY) {
                            p.complete(c.payload);
                        } else if (p != null) {
                            p.completeExceptionally(new RpcRejectedException("rejected by " + s.getRemoteSocketAddress()));
                        }
                    }
                }
            } catch (IOException e) {
                // connection gone: pending calls fail below
            } finally {
                disconnect(s);
            }
        }

        void disconnect(Socket s) {
            synchronized (this) {
                if (socket != s) {
                    return;
                }
                socket = null;
                out = null;
            }
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
            if (peer == null) {
                bindings.remove(id);   // an accepted connection is not reopened from this side
            }
            for (Long callId : pending.keySet()) {
                CompletableFuture<byte[]> p = pending.remove(callId);
                if (p != null) {
                    p.completeExceptionally(new IOException("RPC connection to " + s.getRemoteSocketAddress() + " closed"));
                }
            }
        }
    }

    private static byte[] bytes(ByteBuffer f) throws IOException {
        int n = f.getInt();
        if (n < 0 || n > f.remaining()) {
            throw new IOException("bad RPC frame field length " + n);
        }
        byte[] b = new byte[n];
        f.get(b);
        return b;
    }

    // The ticket this process holds for the cluster: of the key type asked, else of any type.
    private static byte[] ticket(String cluster, int keyType) {
        TicketAndKey tk = null;
        for (int i = -1; cluster != null && tk == null && i < ServerKeyType.values().length; i++) {
            ServerKeyType t = ServerKeyType.forNumber(i < 0 ? keyType : i);
            tk = t == null ? null : Security.GetTicketAndKeyForCluster(t, cluster, null);
        }
        return tk == null ? NONE : tk.getEncryptedTicket().toByteArray();
    }

    // A call for an unexported program, or without a good ticket on a secure listener, is rejected
    // at once; others queue for waitForRequest.
    private static void arrived(Call c) throws IOException {
        int idx = Math.max(c.binding.serverIdx, 0);
        Ticket t = c.binding.secure ? Security.DecryptTicket(c.ticket, null) : null;
        if (t != null) {
            c.creds = t.getUserCreds().toByteArray();
            c.uid = t.getUserCreds().getUid();
        }
        if (!exported.contains(c.programId) || (c.binding.secure && t == null)) {
            count(idx, 2);
            c.binding.send(REJECT, c.callId, c.programId, c.procedureId, NONE);
            return;
        }
        count(idx, 0);
        countPeer(idx, peerIp(c.socket));
        requests.add(c);
    }

    /** Opens a listener (server instance 0) for this cluster; returns the port, or -1. */
    public static int init(int port, String cluster) {
        return initServer(0, port, cluster, new int[0]);
    }

    public static int initAndExport(int port, String cluster, int[] programIds) {
        return initServer(0, port, cluster, programIds);
    }

    /** Opens the listener of server instance serverIdx (port 0: any free port); returns the port, or -1. */
    public static int initServer(int serverIdx, int port, String cluster, int[] programIds) {
        try {
            ServerSocket ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(System.getProperty("rpc.listen.address", "127.0.0.1"), port));
            clusterName = cluster == null ? "" : cluster;
            boolean secure = JNISecurity.IsSecurityEnabled(clusterName);
            for (int p : programIds) {
                exported.add(p);
            }
            Thread t = new Thread(() -> {
                while (true) {
                    try {
                        Binding b = new Binding(null, serverIdx, -1);
                        b.secure = secure;
                        b.start(ss.accept());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, "rpc-listener-" + serverIdx + "-" + ss.getLocalPort());
            t.setDaemon(true);
            t.start();
            return ss.getLocalPort();
        } catch (IOException e) {
            System.err.println("RPC init on port " + port + " failed: " + e);
            return -1;
        }
    }

    public static void registerProgramId(int programId) {
        exported.add(programId);
    }

    /** Credentials (a serialized Security.CredentialsMsg) sent with every call this process makes. */
    public static void setCredentials(byte[] creds) {
        credentials = creds == null ? NONE : creds;
    }

    /**
     * A binding to the server at ip (IPv4, host order) and port; it connects on first use. keyType is
     * the server key the caller presents (a Security.ServerKeyType number, -1 for none).
     */
    public static long createBindingFor(int ip, int port, String cluster, int keyType) {
        byte[] a = ByteBuffer.allocate(4).putInt(ip).array();
        try {
            Binding b = new Binding(new InetSocketAddress(InetAddress.getByAddress(a), port), -1, keyType);
            b.cluster = cluster;
            return b.id;
        } catch (IOException e) {
            return -1;   // cannot happen for a 4-byte address
        }
    }

    public static void closeBinding(long binding) {
        Binding b = bindings.remove(binding);
        Socket s;
        if (b != null) {
            synchronized (b) {
                s = b.socket;
            }
            if (s != null) {
                b.disconnect(s);
            }
        }
    }

    private static Binding binding(long id) throws IOException {
        Binding b = bindings.get(id);
        if (b == null) {
            throw new IOException("no RPC binding " + id);
        }
        return b;
    }

    /** Blocks for the next call; fills the context and returns the request. */
    public static byte[] waitForRequest(RpcCallContext ctx) throws InterruptedException {
        Call c = requests.take();
        Socket s = c.socket;
        ctx.binding = c.binding.id;
        ctx.context = c.callId;
        ctx.seqNum = c.callId;
        ctx.programId = c.programId;
        ctx.procedureId = c.procedureId;
        ctx.credsArray = c.creds;
        ctx.allowsImpersonation = c.keyType >= 0 && (c.uid == uid || c.uid == 0);
        ctx.isCrossClusterCall = !c.cluster.isEmpty() && !c.cluster.equalsIgnoreCase(clusterName);
        ctx.peerIp = peerIp(s);
        ctx.peerPort = s.getPort();
        ctx.serverIdx = Math.max(c.binding.serverIdx, 0);
        try {
            ctx.isLocal = (s.getInetAddress().isLoopbackAddress()
                || NetworkInterface.getByInetAddress(s.getInetAddress()) != null);
        } catch (IOException e) {
            ctx.isLocal = false;
        }
        return c.payload;
    }

    private static int peerIp(Socket s) {
        byte[] a = s.getInetAddress().getAddress();
        return a.length != 4 ? 0 : ByteBuffer.wrap(a).getInt();
    }

    public static byte[] sendRequest(long binding, int programId, int procedureId, byte[] request) throws Exception {
        return sendRequest(binding, programId, procedureId, request, 0);
    }

    /** Sends a call and waits for its reply (timeoutMs 0: as long as the connection lasts). */
    public static byte[] sendRequest(long binding, int programId, int procedureId, byte[] request, int timeoutMs)
            throws Exception {
        Binding b = binding(binding);
        long callId = ids.incrementAndGet();
        CompletableFuture<byte[]> reply = new CompletableFuture<>();
        b.pending.put(callId, reply);
        try {
            b.send(CALL, callId, programId, procedureId, request);
            return timeoutMs > 0 ? reply.get(timeoutMs, TimeUnit.MILLISECONDS) : reply.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RpcRejectedException) {
                throw new RpcRejectedException("RPC call to program " + programId + " procedure " + procedureId
                    + " " + e.getCause().getMessage());
            }
            throw (Exception) e.getCause();
        } finally {
            b.pending.remove(callId);
        }
    }

    public static void sendReply(long binding, long context, byte[] reply) throws IOException {
        count(Math.max(binding(binding).serverIdx, 0), 1);
        binding(binding).send(REPLY, context, 0, 0, reply);
    }

    /** Hands the reply to a transport thread (async) or sends it in the calling thread. */
    public static void sendReplyAsync(long binding, long context, byte[] reply, boolean async) throws IOException {
        if (!async) {
            sendReply(binding, context, reply);
            return;
        }
        binding(binding);
        replier.execute(() -> {
            try {
                sendReply(binding, context, reply);
            } catch (IOException e) {
                System.err.println("RPC reply on binding " + binding + " failed: " + e);
            }
        });
    }

    public static void rejectCall(long binding, long context) throws IOException {
        count(Math.max(binding(binding).serverIdx, 0), 2);
        binding(binding).send(REJECT, context, 0, 0, NONE);
    }

    /** Size of one per-peer entry of the IP stats memory: IPv4 address, pad, call count. */
    public static int getIPStatSize() {
        return IP_STAT_SIZE;
    }

    /**
     * Guts memory (owned by the process, from the native CLDB library): after a header region, one
     * region per server instance holds its call, reply and reject counts.
     */
    public static int initializeGuts(long shmAddr) {
        gutsAddr = unsafe == null ? 0 : shmAddr;
        return gutsAddr == 0 ? -1 : 0;
    }

    /** The slice of the IP stats memory that server instance serverIdx counts its callers in. */
    public static void initIpStats(int serverIdx, long addr, int size) {
        ipStats[serverIdx] = addr == 0 || unsafe == null ? null : new long[] {addr, size / IP_STAT_SIZE};
    }

    private static void count(int serverIdx, int which) {
        long g = gutsAddr;
        if (g != 0) {
            unsafe.getAndAddLong(null, g + (long) GUTS_REGION * (1 + serverIdx) + 8L * which, 1);
        }
    }

    private static void countPeer(int serverIdx, int ip) {
        long[] r = ipStats[serverIdx];
        for (long i = 0; r != null && ip != 0 && i < r[1]; i++) {
            long e = r[0] + i * IP_STAT_SIZE;
            if (unsafe.getIntVolatile(null, e) == ip || unsafe.compareAndSwapInt(null, e, 0, ip)
                || unsafe.getIntVolatile(null, e) == ip) {
                unsafe.getAndAddLong(null, e + 8, 1);
                return;
            }
        }
    }

    /** Takes the count of bindings and the bytes their receive buffers hold into slabInfo. */
    public static void copyRpcSlabInfo() {
        long n = 0, bytes = 0;
        for (Binding b : bindings.values()) {
            n++;
            bytes += b.buf.length;
        }
        slabInfo = new long[] {n, bytes};
    }

    /** Lets grown receive buffers go, back to their small size. */
    public static void shrinkSlabs() {
        for (Binding b : bindings.values()) {
            if (b.buf.length > SMALL_BUF) {
                b.buf = new byte[SMALL_BUF];
            }
        }
    }

    private static sun.misc.Unsafe unsafe() {
        try {
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            return (sun.misc.Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
