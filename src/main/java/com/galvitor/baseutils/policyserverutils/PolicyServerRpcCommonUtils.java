package com.galvitor.baseutils.policyserverutils;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.google.protobuf.MessageLite;

/** Sends requests to the security policy server program, which the CLDBs of this cluster export. */
public class PolicyServerRpcCommonUtils {
    private static final java.util.Map<Integer, PolicyServerRpcCommonUtils> instances = new java.util.HashMap<>();
    private final int port;

    private PolicyServerRpcCommonUtils(int port) {
        this.port = port;
    }

    /** Through each CLDB's own port. */
    public static PolicyServerRpcCommonUtils getInstance() {
        return getInstance(0);
    }

    /** Through the given port of each CLDB (0: the CLDB's own port). */
    public static synchronized PolicyServerRpcCommonUtils getInstance(int port) {
        return instances.computeIfAbsent(port, PolicyServerRpcCommonUtils::new);
    }

    public byte[] sendRequestToPolicyServer(int procId, MessageLite req, Class<?> respClass) throws Exception {
        CLDBRpcCommonUtils cldb = CLDBRpcCommonUtils.getInstance();
        return cldb.sendRequest(cldb.getCurrentClusterName(), Common.MapRProgramId.PolicyServerProgramId.getNumber(),
            procId, req, respClass, Security.ServerKeyType.ServerKey, 0, port);
    }
}
