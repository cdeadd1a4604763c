package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static org.junit.Assert.assertEquals;

import com.galvitor.fs.cldb.proto.CLDBProto;

import org.junit.Test;

/**
 * The cluster group. Its table starts with this cluster's own entry, which carries cross-cluster
 * and server tickets made with the cluster and CLDB keys: a cluster without security has no keys,
 * so its group never comes up and the group's procedures say so.
 */
public class ClusterGroupJobs {
    @Test
    public void aClusterWithoutSecurityHasNoClusterGroup() throws Exception {
        CLDBProto.ClusterGroupListResponse list = CLDBProto.ClusterGroupListResponse.parseFrom(call(
            CLDBProto.CLDBProg.ClusterGroupListProc, CLDBProto.ClusterGroupListRequest.newBuilder().setCreds(creds).build()));
        assertEquals(11, list.getStatus());
        assertEquals("ClusterGroup is not initialized.", list.getErrMsg());
        CLDBProto.ClusterGroupSyncResponse sync = CLDBProto.ClusterGroupSyncResponse.parseFrom(
            call(CLDBProto.CLDBProg.ClusterGroupSyncProc, CLDBProto.ClusterGroupSyncRequest.newBuilder().setCreds(creds)
                .setFetchCgConf(true).setCgversion(1).build()));
        assertEquals(11, sync.getStatus());
        // SSO is configured on the group's primary only
        CLDBProto.SsoSetConfigResponse sso = CLDBProto.SsoSetConfigResponse.parseFrom(
            call(CLDBProto.CLDBProg.SsoSetConfigProc, CLDBProto.SsoSetConfigRequest.newBuilder().setCreds(creds)
                .setSsoParams(CLDBProto.SsoConfigParams.newBuilder().setType("keycloak").setIssuer("http://127.0.0.1:1/realms/jobs"))
                .build()));
        assertEquals(11, sso.getStatus());
    }
}
