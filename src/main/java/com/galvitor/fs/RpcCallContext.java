package com.galvitor.fs;

/** One incoming call, as the transport hands it over with its request. */
public class RpcCallContext {
    /** Connection the call came on; replies go back on it and it can carry calls back to the peer. */
    public long binding;
    /** The call's id on that connection. */
    public long context;
    public int programId;
    public int procedureId;
    /** Sequence number of the call, for logs. */
    public long seqNum;
    /** Arrival time in milliseconds, set when the listener takes the request. */
    public long arrTime;
    /** Serialized Security.CredentialsMsg of the caller. */
    public byte[] credsArray;
    /** The caller is a server of this cluster, so credentials it passes in a request may be used. */
    public boolean allowsImpersonation;
    /** The caller belongs to another cluster. */
    public boolean isCrossClusterCall;
    /** The caller runs on this node. */
    public boolean isLocal;
    /** Caller's IPv4 address (host order) and port. */
    public int peerIp;
    public int peerPort;
    /** Index of the RPC server instance (listening port) the call arrived on. */
    public int serverIdx;
}
