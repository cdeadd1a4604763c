/*
 * Turns the CLDB addresses given as protobuf IPPort entries into the CLDB client's own IpPort list
 * and sends the request to the S3 identity service program through them with one sendRequestTo
 * call, which returns the reply bytes.
 */
package com.galvitor.baseutils.s3serverutils;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;

/** Sends requests to the S3 identity service program that a cluster's CLDBs export. */
public class S3ServerRpcCommonUtils {
    /**
     * Built eagerly once; the class keeps no fields of its own, so every caller can share it.
     */
    private static final S3ServerRpcCommonUtils instance = new S3ServerRpcCommonUtils();

    public static S3ServerRpcCommonUtils getInstance() {
        return instance;
    }

    /** Tries the given CLDB addresses of the cluster in turn; null when none answered. */
    public byte[] sendRequestToS3Server(String clusterName, int procId, MessageLite req,
            Security.ServerKeyType keyType, List<Common.IPPort> cldbIpPorts, Class<?> respClass) throws Exception {
        List<CLDBRpcCommonUtils.IpPort> servers = new ArrayList<>();
        for (Common.IPPort p : cldbIpPorts) {
            List<CLDBRpcCommonUtils.IpAddr> addrs = new ArrayList<>();
            // A CLDB entry may list its hosts both as plain int addresses and as IpAddrMsg
            // messages; both go into the same list, the int ones first.
            for (int host : p.getHostsList()) {
                CLDBRpcCommonUtils.IpAddr a = new CLDBRpcCommonUtils.IpAddr();
                a.copyFrom(host);
                addrs.add(a);
            }
            for (Security.IpAddrMsg m : p.getHostIpAddrsList()) {
                CLDBRpcCommonUtils.IpAddr a = new CLDBRpcCommonUtils.IpAddr();
                a.copyFrom(m);
                addrs.add(a);
            }
            // One IpPort per CLDB entry, with all of its addresses sharing that entry's port.
            servers.add(new CLDBRpcCommonUtils.IpPort(addrs, p.getPort()));
        }
        return CLDBRpcCommonUtils.getInstance().sendRequestTo(servers, clusterName,
            Common.MapRProgramId.CldbS3ServerProgramId.getNumber(), procId, req, respClass, keyType, 0, 0);
    }
}
