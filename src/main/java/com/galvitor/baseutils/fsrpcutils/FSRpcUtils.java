package com.galvitor.baseutils.fsrpcutils;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.google.protobuf.MessageLite;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends requests to the file server holding a container: asks the cluster's CLDB where the
 * container is (remembered until a call to it fails) and calls its master, or any copy.
 */
public class FSRpcUtils {
    private static final Logger LOG = LogManager.getLogger(FSRpcUtils.class);
    // Returned when the CLDB does not know the container, or no server of it answered.
    public static final int ENOENT = 2, ETIMEDOUT = 110;

    private final String clusterName;
    private final Security.CredentialsMsg creds;
    private final int retries;
    private final Security.ServerKeyType keyType;
    private final int timeoutSec;
    private final Map<Integer, CLDBProto.ContainerInfo> locations = new ConcurrentHashMap<>();
    private final Map<String, Long> bindings = new ConcurrentHashMap<>();

    public FSRpcUtils(String clusterName, Security.CredentialsMsg creds, int retries,
                      Security.ServerKeyType keyType, int timeoutSec) {
        this.clusterName = clusterName;
        this.creds = creds;
        this.retries = retries;
        this.keyType = keyType;
        this.timeoutSec = timeoutSec;
    }

    /**
     * Sends the request to the master of container cid (toMaster) or to its first copy that answers,
     * and hands the reply to status. Returns 0 when a reply came, ENOENT when the container cannot
     * be found, ETIMEDOUT when no server of it answered after the retries.
     */
    public int SendRequestToCid(int cid, boolean toMaster, int programId, int procId, MessageLite req,
                                GetMsgStatus status) throws Exception {
        byte[] data = req.toByteArray();
        for (int attempt = 0; attempt <= retries; attempt++) {
            CLDBProto.ContainerInfo info = locate(cid);
            if (info == null) {
                return ENOENT;
            }
            List<Common.Server> servers = info.getAServersList();
            if (toMaster && info.hasMServer()) {
                servers = List.of(info.getMServer());
            }
            for (Common.Server s : servers) {
                for (Common.IPAddress ip : s.getIpsList()) {
                    String key = ip.getHost() + ":" + ip.getPort();
                    long binding = bindings.computeIfAbsent(key, k ->
                        Rpc.createBindingFor(ip.getHost(), ip.getPort(), clusterName, keyType.getNumber()));
                    byte[] reply;
                    try {
                        reply = Rpc.sendRequest(binding, programId, procId, data, timeoutSec * 1000);
                    } catch (com.galvitor.fs.jni.RpcNative.RpcRejectedException e) {
                        throw e;
                    } catch (Exception e) {
                        LOG.debug("SendRequestToCid: cid {} server {} did not answer: {}", cid, key, e.toString());
                        continue;
                    }
                    status.init(reply);
                    return 0;
                }
            }
            locations.remove(cid);   // ask the CLDB again: the container may have moved
        }
        return ETIMEDOUT;
    }

    private CLDBProto.ContainerInfo locate(int cid) throws Exception {
        CLDBProto.ContainerInfo info = locations.get(cid);
        if (info != null) {
            return info;
        }
        CLDBProto.ContainerLookupRequest req = CLDBProto.ContainerLookupRequest.newBuilder()
            .addContainerId(cid).setCreds(creds).build();
        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(clusterName,
            Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.ContainerLookupProc.getNumber(),
            req, CLDBProto.ContainerLookupResponse.class, keyType, timeoutSec);
        if (data == null) {
            return null;
        }
        CLDBProto.ContainerLookupResponse resp = CLDBProto.ContainerLookupResponse.parseFrom(data);
        if (resp.getStatus() != 0 || resp.getContainersCount() == 0) {
            LOG.warn("SendRequestToCid: lookup of container {} failed, status {}", cid, resp.getStatus());
            return null;
        }
        info = resp.getContainers(0);
        locations.put(cid, info);
        return info;
    }
}
