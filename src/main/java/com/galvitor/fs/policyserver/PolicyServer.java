package com.galvitor.fs.policyserver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.proto.PolicyServerProto;
import com.galvitor.fs.proto.Security;

/**
 * The security policy server inside the CLDB: one per process, built from its settings. Its
 * calls run on their own pools: lookups on the worker pool, the rest on the RPC pool.
 */
public class PolicyServer {
  private static PolicyServer instance;

  private final Builder conf;
  private final ExecutorService workerPool;
  private final ExecutorService rpcPool;
  private volatile boolean initialized;

  public static class Builder {
    private String clusterName;
    private Security.CredentialsMsg creds;
    private int numWorkerThreads = 1;
    private int numRpcThreads = 1;
    private int sortedListRefreshSeconds;
    private int ownerId;
    private boolean isTedEnabled;
    private PolicyServerProto.ClusterInfoForPolicyServer clusterInfo;
    private boolean isSlave;

    public Builder() {
    }

    public Builder setClusterName(String clusterName) {
      this.clusterName = clusterName;
      return this;
    }

    public Builder setCreds(Security.CredentialsMsg creds) {
      this.creds = creds;
      return this;
    }

    public Builder setNumWorkerThreads(int n) {
      this.numWorkerThreads = n;
      return this;
    }

    public Builder setNumRpcThreads(int n) {
      this.numRpcThreads = n;
      return this;
    }

    public Builder setSortedListRefreshSeconds(int secs) {
      this.sortedListRefreshSeconds = secs;
      return this;
    }

    public Builder setOwnerId(int ownerId) {
      this.ownerId = ownerId;
      return this;
    }

    public Builder setIsTedEnabled(boolean isTedEnabled) {
      this.isTedEnabled = isTedEnabled;
      return this;
    }

    public Builder setClusterInfo(PolicyServerProto.ClusterInfoForPolicyServer clusterInfo) {
      this.clusterInfo = clusterInfo;
      return this;
    }

    public Builder setIsSlave(boolean isSlave) {
      this.isSlave = isSlave;
      return this;
    }
  }

  private static ExecutorService pool(String name, int n) {
    AtomicInteger count = new AtomicInteger();
    return Executors.newFixedThreadPool(Math.max(1, n), r -> {
      Thread t = new Thread(r, name + "-" + count.incrementAndGet());
      t.setDaemon(true);
      return t;
    });
  }

  private PolicyServer(Builder b) {
    if (b.clusterName == null || b.creds == null) {
      throw new IllegalArgumentException("PolicyServer needs the cluster name and credentials");
    }
    this.conf = b;
    this.workerPool = pool("PolicyServerWorker", b.numWorkerThreads);
    this.rpcPool = pool("PolicyServerRpc", b.numRpcThreads);
    this.initialized = true;
  }

  /** The server of this process, built from b on the first call (or the first after a reset). */
  public static synchronized PolicyServer getInstance(Builder b) {
    if (instance == null) {
      instance = new PolicyServer(b);
    }
    return instance;
  }

  /** Stops the current server's pools; the next getInstance builds a new one. */
  public static synchronized void resetPolicyServer() {
    if (instance != null) {
      instance.initialized = false;
      instance.workerPool.shutdown();
      instance.rpcPool.shutdown();
      instance = null;
    }
  }

  public boolean isInitialized() {
    return initialized;
  }

  /** Lookup calls go to the worker pool, the others to the RPC pool. */
  public ExecutorService getThreadPool(RpcCallContext c) {
    if (c.procedureId == PolicyServerProto.SecurityPolicyProc.LookupSecurityPolicyProc.getNumber()
        || c.procedureId == PolicyServerProto.SecurityPolicyProc.GetCompositePolicyIdProc.getNumber()) {
      return workerPool;
    }
    return rpcPool;
  }
}
