package com.galvitor.fs;

/** A program exported through Rpc: handles each request that arrives for its program id. */
public interface RpcProgram {
    /** Handles one request; the program answers it with Rpc.sendReply or Rpc.rejectCall. */
    void requestArrived(RpcCallContext c, byte[] request);
}
