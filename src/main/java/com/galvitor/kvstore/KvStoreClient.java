package com.galvitor.kvstore;

import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.fsrpcutils.FSRpcUtils;
import com.galvitor.baseutils.fsrpcutils.GetMsgStatus;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Connection to the file server that holds the key-value store container. Every request of the
 * tables (KvStore, Operation, Scanner, KvStoreAdmin) goes to that one server, over one RPC binding
 * made at construction, as a call of the file server program.
 */
public class KvStoreClient extends FSRpcUtils implements KvClientInterface {
    private static final Logger LOG = LogManager.getLogger(KvStoreClient.class);

    private final String clusterName;
    private final int tableContainer;
    private final Security.CredentialsMsg creds;
    private final int ip;
    private final int port;
    public final long binding;
    private final Set<Integer> noDeleteCids = Collections.synchronizedSet(new HashSet<Integer>());

    public KvStoreClient(String clusterName, int tableContainer, CLDBRpcCommonUtils.IpAddr tableHost,
                         int tablePort, boolean isCldb, Security.CredentialsMsg creds, int numThreads,
                         int cldbPort, String coreSiteXmlPath) throws Exception {
        super(clusterName, creds, 8, Security.ServerKeyType.ServerKey, 40);
        this.clusterName = clusterName;
        this.tableContainer = tableContainer;
        this.creds = creds;
        this.ip = tableHost.toInt();
        this.port = tablePort;
        this.binding = Rpc.createBindingFor(ip, port, clusterName,
                                            Security.ServerKeyType.ServerKey.getNumber());
        LOG.info("KvStoreClient for cid {} on {}:{}", tableContainer, ip, port);
    }

    /**
     * The file server listens on every port of the list; the first one is used.
     */
    public KvStoreClient(String clusterName, int tableContainer, CLDBRpcCommonUtils.IpAddr tableHost,
                         List<Integer> tablePorts, boolean isCldb, Security.CredentialsMsg creds,
                         int numThreads, int cldbPort, String coreSiteXmlPath) throws Exception {
        this(clusterName, tableContainer, tableHost, tablePorts.get(0), isCldb, creds, numThreads,
             cldbPort, coreSiteXmlPath);
    }

    @Override
    public int getTableContainer() {
        return tableContainer;
    }

    @Override
    public Security.CredentialsMsg getCredentials() {
        return creds;
    }

    public String getClusterName() {
        return clusterName;
    }

    @Override
    public byte[] sendRequest(int procedureId, MessageLite request) throws Exception {
        return Rpc.sendRequest(binding, Common.MapRProgramId.FileServerProgramId.getNumber(),
                               procedureId, request);
    }

    /**
     * Every container this client reaches lives on its one file server, so the request goes
     * there whatever the cid; a server that does not hold the cid answers with an error status.
     * Returns 0 when a reply arrived and was handed to status, else an error number.
     */
    @Override
    public int SendRequestToCid(int cid, boolean retry, int programId, int procedureId,
                                MessageLite request, GetMsgStatus status) {
        try {
            byte[] reply = Rpc.sendRequest(binding, programId, procedureId, request);
            if (reply == null) {
                return 5; // EIO
            }
            status.init(reply);
            return 0;
        } catch (Exception e) {
            LOG.warn("Request {} to cid {} on the kvstore server failed: {}", procedureId, cid,
                     e.toString());
            return 5;
        }
    }

    /**
     * Marks a container the client must never delete.
     */
    public void setNoDelete(int cid, boolean noDelete) {
        if (noDelete) {
            noDeleteCids.add(cid);
        } else {
            noDeleteCids.remove(cid);
        }
    }

    /**
     * Asks the file server for the attributes of the store container's root: 0 when it answers
     * and holds the container, its status otherwise, -1 when it cannot be reached.
     */
    public int probe() {
        Common.FidMsg root = Common.FidMsg.newBuilder().setCid(tableContainer).setCinum(16)
            .setUniq(2).build();
        Fileserver.GetattrRequest req = Fileserver.GetattrRequest.newBuilder()
            .setNode(root).setCreds(creds).build();
        try {
            byte[] reply = sendRequest(Fileserver.FSProg.GetattrProc.getNumber(), req);
            return Fileserver.GetattrResponse.parseFrom(reply).getStatus();
        } catch (Exception e) {
            LOG.warn("probe of kvstore server failed: {}", e.toString());
            return -1;
        }
    }

    /**
     * Sets the level of the key-value client's loggers (this package and the store classes).
     */
    public static void setLogLevel(String level) {
        Level l = Level.toLevel(level, Level.INFO);
        Configurator.setLevel("com.galvitor.kvstore", l);
        Configurator.setLevel("com.galvitor.fs.cldbs3server.store", l);
    }
}
