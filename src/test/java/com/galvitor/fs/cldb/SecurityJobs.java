/*
 * Tests the CLDB's access-control RPCs over the wire: cluster ACEs, a volume ACL checked through
 * ACEs, the user blacklist, user and group id resolution, and ticket requests while security is
 * off. Most requests go through CldbCluster.call with the shared creds. Requests that must speak
 * for another user go through callAs, which uses a binding with the server key type so that the
 * CLDB takes the user from the request body. OTHER, with uid and gid 4321, is the user who holds
 * no role. The resolve test changes a CLDB setting and sets it back in a finally block.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.Accesscontrol;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.jni.RpcNative;
import com.google.protobuf.MessageLite;

import org.junit.Test;

/** Security over RPC: cluster ACEs, a volume's ACL as ACEs, tickets, the blacklist, the user id check. */
public class SecurityJobs {
    /**
     * A uid and gid with no cluster role. The ACL test derives a second stranger, uid 4322, from
     * it by changing only the uid.
     */
    static final Security.CredentialsMsg OTHER = Security.CredentialsMsg.newBuilder().setUid(4321).addGids(4321).build();
    /**
     * Binding handle for callAs. Zero means it has not been made yet; once made, every later
     * callAs reuses it.
     */
    static long asServer;

    /** A call from a holder of the server key (as the web server calls for its users): the CLDB takes the user from the request. */
    static byte[] callAs(CLDBProto.CLDBProg proc, MessageLite req) throws Exception {
        // The binding is made on first use rather than at class load, with the server key type.
        if (asServer == 0) {
            asServer = RpcNative.createBindingFor(0x7f000001, 7222, "my.cluster.com", Security.ServerKeyType.ServerKey_VALUE);
        }
        // Returns the raw reply bytes, which each caller parses into the matching response type.
        return Rpc.sendRequest(asServer, Common.MapRProgramId.CldbProgramId.getNumber(), proc.getNumber(), req);
    }

    /**
     * Asks whether who may perform the actions in volumeActions on the named volume. volumeActions
     * is a bit mask: 1 shifted left by a VolumeActions number. A nonzero status fails the test
     * with the CLDB's message, so a false return is an answered denial, not an error.
     */
    static boolean authorized(Security.CredentialsMsg who, String volume, int volumeActions) throws Exception {
        Accesscontrol.ClientAuthorizationResponse r = Accesscontrol.ClientAuthorizationResponse.parseFrom(
            call(CLDBProto.CLDBProg.ClientAuthorizationProc, Accesscontrol.ClientAuthorizationRequest.newBuilder()
                .setCreds(who).setVolumeName(volume).setVolumeActions(volumeActions).build()));
        assertEquals(r.getErrMsg(), 0, r.getStatus());
        return r.getIsAuthorized();
    }

    /**
     * Goes through callAs so that the creds in the request, not the caller's ticket, decide whose
     * ACEs come back.
     */
    static Accesscontrol.GetClusterAcesResponse clusterAces(Security.CredentialsMsg who) throws Exception {
        return Accesscontrol.GetClusterAcesResponse.parseFrom(callAs(CLDBProto.CLDBProg.GetClusterAcesProc,
            Accesscontrol.GetClusterAcesRequest.newBuilder().setCreds(who).build()));
    }

    @Test
    public void clusterAcesAndAVolumeAclDecideWhoMayAct() throws Exception {
        // a new cluster keeps its controls as ACEs: the owner (this user) holds every cluster action
        Accesscontrol.GetClusterAcesResponse aces = clusterAces(creds);
        assertEquals(aces.getErrorString(), 0, aces.getStatus());
        // Looks for a CLUSTER_ADMIN ACE whose expression mentions the owner. For example, uid 1000
        // must appear as u:1000 in the expression text.
        assertTrue(aces.getAces().getAcesList().stream().anyMatch(a ->
            a.getClusterAction() == CLDBProto.ClusterActions.CLUSTER_ADMIN && a.getExpr().toStringUtf8().contains("u:" + creds.getUid())));

        // a volume whose ACL gives uid 4321 the dump right only; its ACL is evaluated as ACEs
        int dump = 1 << Common.VolumeActions.VOLUME_DUMP_VALUE;
        // The owner's entry allows 0xfff, the low twelve action bits. Uid 4321 gets only the
        // single bit in dump.
        Security.AccessControlList acl = Security.AccessControlList.newBuilder()
            .addAcl(Security.AclEntry.newBuilder().setPrincipal(Security.SecurityPrincipal.newBuilder().setPrincId(creds.getUid()))
                .setAllow(0xfff))
            .addAcl(Security.AclEntry.newBuilder().setPrincipal(Security.SecurityPrincipal.newBuilder().setPrincId(4321))
                .setAllow(dump)).build();
        // The ACL goes in with the volume's properties when the volume is created.
        CLDBProto.VolumeCreateResponse created = CLDBProto.VolumeCreateResponse.parseFrom(
            call(CLDBProto.CLDBProg.VolumeCreateProc, CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds)
                .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName("sec.acl.vol").setAcl(acl)).build()));
        assertEquals(created.getErrMsg(), 0, created.getStatus());
        // 4321 holds the dump bit, so dump is allowed. Delete is a bit its entry lacks, so it is
        // denied.
        assertTrue(authorized(OTHER, "sec.acl.vol", dump));
        assertFalse(authorized(OTHER, "sec.acl.vol", 1 << Common.VolumeActions.VOLUME_DELETE_VALUE));
        // Uid 4322 appears in no entry, so even the dump bit is denied; this request differs from
        // OTHER's only in its uid.
        assertFalse(authorized(OTHER.toBuilder().setUid(4322).build(), "sec.acl.vol", dump));
    }

    @Test
    public void refusesClusterAcesToAUserWithoutARole() throws Exception {
        // OTHER holds no cluster role. The CLDB answers 22 with an empty ACE list instead of
        // failing the call.
        Accesscontrol.GetClusterAcesResponse aces = clusterAces(OTHER);
        assertEquals(22, aces.getStatus());
        assertEquals(0, aces.getAces().getAcesCount());
    }

    @Test
    public void blacklistsAUserAndChecksUserIds() throws Exception {
        // Blacklists a user by name. The list is then searched by numeric id, because its entries
        // carry ids.
        CLDBProto.BlacklistAddResponse added = CLDBProto.BlacklistAddResponse.parseFrom(call(CLDBProto.CLDBProg.BlacklistAddProc,
            CLDBProto.BlacklistAddRequest.newBuilder().setCreds(creds).setName("daemon").build()));
        assertEquals(added.getErrMsg(), 0, added.getStatus());
        CLDBProto.BlacklistListResponse list = CLDBProto.BlacklistListResponse.parseFrom(call(CLDBProto.CLDBProg.BlacklistListProc,
            CLDBProto.BlacklistListRequest.newBuilder().setCreds(creds).build()));
        assertEquals(0, list.getStatus());
        assertTrue(list.toString(), list.getBlacklistedAesList().stream().anyMatch(ae -> ae.getId() == 1));   // daemon's uid

        // A default request with no creds. The CLDB must answer 0 and report that all the file
        // server uids it compared matched.
        CLDBProto.VerifyMaprUserUidResponse uids = CLDBProto.VerifyMaprUserUidResponse.parseFrom(
            call(CLDBProto.CLDBProg.VerifyMaprUserUidProc, CLDBProto.VerifyMaprUserUidRequest.getDefaultInstance()));
        assertEquals(0, uids.getStatus());
        assertTrue(uids.getAllFsUidsMatched());
    }

    /**
     * Changes cldb.security.resolve.user through the config RPC with load set to false, and
     * returns the status. The test turns it on with "1" and off with "0".
     */
    static int resolveAtCldb(String value) throws Exception {
        return CLDBProto.CLDBConfigResponse.parseFrom(call(CLDBProto.CLDBProg.CLDBConfigProc,
            CLDBProto.CLDBConfigRequest.newBuilder().setLoad(false).setCreds(creds)
                .setParams(CLDBProto.CLDBConfigParams.newBuilder().addParams(CLDBProto.CLDBConfigParams.CLDBConfigParam
                    .newBuilder().setKeys("cldb.security.resolve.user").setValues(value))).build())).getStatus();
    }

    /**
     * Sends only the user name, with no creds.
     */
    static CLDBProto.ResolveUserResponse resolveUser(String name) throws Exception {
        return CLDBProto.ResolveUserResponse.parseFrom(call(CLDBProto.CLDBProg.ResolveUserProc,
            CLDBProto.ResolveUserRequest.newBuilder().setUserName(name).build()));
    }

    @Test
    public void resolvesUserIdsOnlyWhenTheSettingAllowsAndForRoot() throws Exception {
        assertEquals(95, resolveUser("daemon").getStatus());   // security off and resolving at the CLDB not asked for
        // Once the setting is "1", the same name that was refused with 95 resolves.
        assertEquals(0, resolveAtCldb("1"));
        try {
            CLDBProto.ResolveUserResponse user = resolveUser("daemon");
            assertEquals(0, user.getStatus());
            assertEquals(1, user.getCreds().getUid());
            // The builder is reused for two calls. Each setCreds replaces the creds before it, so
            // the second call differs only in who asks.
            CLDBProto.ResolveCredsRequest.Builder ids = CLDBProto.ResolveCredsRequest.newBuilder().setUserName("daemon").setGroupName("bin");
            CLDBProto.ResolveCredsResponse root = CLDBProto.ResolveCredsResponse.parseFrom(
                call(CLDBProto.CLDBProg.ResolveCredsProc, ids.setCreds(creds).build()));
            assertEquals(0, root.getStatus());
            assertEquals(1, root.getUid());
            assertEquals(2, root.getGid());
            // OTHER asking the same question is refused with 1; only the administrator's creds get
            // the ids.
            assertEquals(1, CLDBProto.ResolveCredsResponse.parseFrom(
                call(CLDBProto.CLDBProg.ResolveCredsProc, ids.setCreds(OTHER).build())).getStatus());
        } finally {
            // Turns resolution off again even when an assertion above fails, so other tests see
            // the setting off.
            assertEquals(0, resolveAtCldb("0"));
        }
    }

    @Test
    public void refusesBlacklistingToOthersAndInTheFuture() throws Exception {
        // Sent through the server binding so that the request can speak for OTHER; a user with no
        // role is refused with 1.
        CLDBProto.BlacklistAddResponse other = CLDBProto.BlacklistAddResponse.parseFrom(callAs(CLDBProto.CLDBProg.BlacklistAddProc,
            CLDBProto.BlacklistAddRequest.newBuilder().setCreds(OTHER).setName("bin").build()));
        assertEquals(1, other.getStatus());
        // Even the administrator's own request is refused with 22 when the blacklist time lies an
        // hour (3,600,000 ms) after now.
        CLDBProto.BlacklistAddResponse future = CLDBProto.BlacklistAddResponse.parseFrom(call(CLDBProto.CLDBProg.BlacklistAddProc,
            CLDBProto.BlacklistAddRequest.newBuilder().setCreds(creds).setName("bin")
                .setBlacklistTime(System.currentTimeMillis() + 3_600_000L).build()));
        assertEquals(22, future.getStatus());
    }

    @Test
    public void ticketsOnlyForTheAdministrator() throws Exception {
        // security is off in the started cluster: the CLDB holds no server or cluster key to seal tickets with
        CLDBProto.GetMapRUserTicketResp user = CLDBProto.GetMapRUserTicketResp.parseFrom(call(CLDBProto.CLDBProg.GetMapRUserTicket,
            CLDBProto.GetMapRUserTicketReq.newBuilder().setCreds(creds).build()));
        // The administrator's own creds also get 2, so the refusal does not depend on who asks.
        assertEquals(2, user.getStatus());
        // OTHER asks for a cluster ticket for daemon through the server binding, so the CLDB
        // judges OTHER from the request; the answer is 1.
        CLDBProto.GetClusterTicketResp refused = CLDBProto.GetClusterTicketResp.parseFrom(callAs(CLDBProto.CLDBProg.GetClusterTicketProc,
            CLDBProto.GetClusterTicketReq.newBuilder().setCreds(OTHER).setClusterUserName("daemon").build()));
        assertEquals(1, refused.getStatus());
    }
}
