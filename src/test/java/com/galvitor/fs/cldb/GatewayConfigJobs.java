/*
 * Runs one gateway config, for cluster name jobs.remote, through set, get, list and delete, each
 * sent through CldbCluster.call with the shared creds. After the delete, the get helper must
 * report status 2.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.proto.CLDBProto;

import org.junit.Test;

/** The table replication gateways a cluster names for another: set, got, listed and deleted. */
public class GatewayConfigJobs {
    /**
     * The value set is a host:port string, and get must return it unchanged.
     */
    @Test
    public void setsGetsListsAndDeletesAGatewayConfig() throws Exception {
        CLDBProto.DBReplGatewayConfigSetResponse set = CLDBProto.DBReplGatewayConfigSetResponse.parseFrom(call(
            CLDBProto.CLDBProg.DBReplGatewayConfigSetProc, CLDBProto.DBReplGatewayConfigSetRequest.newBuilder().setCreds(creds)
                .setClusterName("jobs.remote").setGatewayConfig("127.0.0.1:7660").build()));
        System.out.println("GWSET " + set.getStatus());
        assertEquals(0, set.getStatus());
        assertEquals("127.0.0.1:7660", get("jobs.remote").getGatewayConfig());
        CLDBProto.DBReplGatewayConfigListResponse list = CLDBProto.DBReplGatewayConfigListResponse.parseFrom(call(
            CLDBProto.CLDBProg.DBReplGatewayConfigListProc, CLDBProto.DBReplGatewayConfigListRequest.newBuilder().setCreds(creds).build()));
        System.out.println("GWLIST " + list);
        // Requires only that jobs.remote is among the listed configs.
        assertTrue(list.getGatewayConfigsList().stream().anyMatch(g -> g.getClusterName().equals("jobs.remote")));
        CLDBProto.DBReplGatewayConfigDeleteResponse deleted = CLDBProto.DBReplGatewayConfigDeleteResponse.parseFrom(call(
            CLDBProto.CLDBProg.DBReplGatewayConfigDeleteProc, CLDBProto.DBReplGatewayConfigDeleteRequest.newBuilder().setCreds(creds)
                .setClusterName("jobs.remote").build()));
        System.out.println("GWDELETE " + deleted.getStatus());
        assertEquals(0, deleted.getStatus());
        assertEquals(2, get("jobs.remote").getStatus());
    }

    /**
     * Fetches one cluster's gateway config and returns the whole response, so callers can check
     * either the config or the status.
     */
    static CLDBProto.DBReplGatewayConfigGetResponse get(String cluster) throws Exception {
        return CLDBProto.DBReplGatewayConfigGetResponse.parseFrom(call(CLDBProto.CLDBProg.DBReplGatewayConfigGetProc,
            CLDBProto.DBReplGatewayConfigGetRequest.newBuilder().setCreds(creds).setClusterName(cluster).build()));
    }
}
