/*
 * Exercises the CLDB's S3 identity program over RPC, covering accounts, users and groups, access
 * keys, policies, buckets, domains and cluster info, plus object gateway registration and settings
 * on the CLDB program itself. The S3 calls go through one shared binding that waitForS3Master
 * opens before any test runs. The helpers s3 and server send a protobuf request to the S3 program
 * or the CLDB program on that binding and return the reply bytes, which each test parses into the
 * matching response type before asserting its status. Every test that adds the system user removes
 * it again before it returns, because a second add of that user is refused.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.creds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.CLDBS3ServerProto.*;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;

import org.junit.BeforeClass;
import org.junit.Test;

/** The S3 identity service the CLDB starts (object store on) and exports as its own program, over RPC. */
public class S3Jobs {
    /**
     * Every request names this domain and, where an account is needed, this account, which
     * listsAccounts... expects to be listed from the start.
     */
    static final String DOMAIN = "primary", ACCOUNT = "default";
    // the default account's users and groups are the system's: this user and its group
    static String USER = System.getProperty("user.name"), GROUP;
    /**
     * The process's group id from the JDK's Unix system module, sent together with GROUP when
     * addsAndRemovesUsersAndGroups adds the group.
     */
    static final int GID = (int) new com.sun.security.auth.module.UnixSystem().getGid();
    // a binding presenting the server key, so the CLDB takes the credentials a request carries (a caller's own)
    static long binding;

    /**
     * Sends req under the given procedure number to the S3 server program on the shared binding
     * and returns the raw reply for the caller to parse; binding is 0 until waitForS3Master sets
     * it, so this works only once that has run.
     */
    static byte[] s3(S3ServerProg proc, com.google.protobuf.MessageLite req) throws Exception {
        return Rpc.sendRequest(binding, Common.MapRProgramId.CldbS3ServerProgramId.getNumber(),
            proc.getNumber(), req);
    }

    /** A CLDB call as a server makes it (with the server key). */
    static byte[] server(CLDBProto.CLDBProg proc, com.google.protobuf.MessageLite req) throws Exception {
        // The same as s3, but addressed to the CLDB program, so proc is a CLDBProg procedure;
        // registersAndHeartbeatsAnObjectGateway uses it to speak as a server.
        return Rpc.sendRequest(binding, Common.MapRProgramId.CldbProgramId.getNumber(), proc.getNumber(), req);
    }

    /**
     * Runs once before all tests: it learns the group name, opens the binding, then polls the
     * account list until the reply status is anything but 3; after 90 seconds of polling it
     * returns without error, and the tests run against whatever state the service is in.
     */
    @BeforeClass
    public static void waitForS3Master() throws Exception {
        // A new temp file gets the process's group, so its group owner gives GROUP's name; the
        // file exists only to read that attribute and is deleted straight away.
        File f = File.createTempFile("s3jobs", null);
        GROUP = Files.readAttributes(f.toPath(), PosixFileAttributes.class).group().getName();
        f.delete();
        // Opens the shared binding with the server key type, which the field comment says makes
        // the CLDB accept the credentials each request carries; every s3 and server call reuses
        // it.
        binding = Rpc.createBindingFor(0x7f000001, 7222, "my.cluster.com", Security.ServerKeyType.ServerKey.getNumber());
        // ESRCH (3) while the service initializes, which it does once the S3 volumes are mounted
        for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; Thread.sleep(1000)) {
            try {
                // Any status other than 3 ends the wait, an error status included; only the
                // initializing status keeps the loop polling.
                if (accounts().getStatus() != 3) {
                    return;
                }
            } catch (java.io.IOException e) {
                // the program is exported once the CLDB is read-write master
            }
        }
    }

    /**
     * Lists DOMAIN's accounts with the shared creds; waitForS3Master uses it as the readiness
     * probe and listed uses it to check membership.
     */
    static S3AccountListResponse accounts() throws Exception {
        return S3AccountListResponse.parseFrom(s3(S3ServerProg.S3AccountListProc,
            S3AccountListRequest.newBuilder().setDomainName(DOMAIN).setCreds(creds).build()));
    }

    /**
     * Asserts the list call succeeded, showing the server's message on failure, then reports
     * whether any account has exactly this name.
     */
    static boolean listed(String account) throws Exception {
        S3AccountListResponse list = accounts();
        assertEquals(list.getErrMsg(), 0, list.getStatus());
        return list.getAccountsList().stream().anyMatch(a -> a.getName().equals(account));
    }

    @Test
    public void listsAccountsAndRefusesAnUnlicensedCreateAndAnUnknownRemove() throws Exception {
        // Only the default account is taken to exist; the rest checks that a refused create leaves
        // nothing behind and that removing an account that was never made is refused at both of
        // its steps.
        assertTrue(listed("default"));
        // an account's storage class needs the data-placement licence, which this cluster has not
        S3AccountCreateInitResponse init = S3AccountCreateInitResponse.parseFrom(s3(S3ServerProg.S3AccountCreateInitProc,
            S3AccountCreateInitRequest.newBuilder().setDomainName(DOMAIN).setAccountName("s3jobs-acct").setCreds(creds)
                .setAccountProps(S3AccountProperties.newBuilder().setStorageClassProps(
                    S3StorageClassProps.newBuilder().setMinRepl(1).setDesiredRepl(1))).build()));
        assertEquals(22, init.getStatus());
        assertTrue(init.getErrString(), init.getErrString().contains("Not licensed"));
        // The init step was refused, so the confirm has no pending create to finish; it must fail,
        // and the account must stay out of the list.
        S3AccountCreateConfirmResponse confirm = S3AccountCreateConfirmResponse.parseFrom(s3(
            S3ServerProg.S3AccountCreateConfirmProc, S3AccountCreateConfirmRequest.newBuilder().setDomainName(DOMAIN)
                .setAccountName("s3jobs-acct").setCreds(creds).build()));
        assertTrue(confirm.getStatus() != 0);
        assertTrue(!listed("s3jobs-acct"));

        // Removal also runs in two steps: the init for the never-created account gets 2, and the
        // confirm, which names an account id this test never obtained, gets a nonzero status.
        S3AccountRemoveInitResponse remove = S3AccountRemoveInitResponse.parseFrom(s3(S3ServerProg.S3AccountRemoveInitProc,
            S3AccountRemoveInitRequest.newBuilder().setDomainName(DOMAIN).setAccountName("s3jobs-acct").setCreds(creds)
                .build()));
        assertEquals(2, remove.getStatus());
        S3AccountRemoveConfirmResponse removed = S3AccountRemoveConfirmResponse.parseFrom(s3(
            S3ServerProg.S3AccountRemoveConfirmProc, S3AccountRemoveConfirmRequest.newBuilder().setAccountId(4321)
                .setCreds(creds).build()));
        assertTrue(removed.getStatus() != 0);
    }

    @Test
    public void addsAndRemovesUsersAndGroups() throws Exception {
        // Adds the group, then the user, and checks that a second add of the same user is refused
        // before removing both; a further removal of either gets 2, which shows the first removal
        // took effect.
        S3AddGroupResponse g = S3AddGroupResponse.parseFrom(s3(S3ServerProg.S3AddGroupProc, S3AddGroupRequest.newBuilder()
            .setDomainName(DOMAIN).setAccountName(ACCOUNT).setGroupName(GROUP).setGid(GID).setCreds(creds).build()));
        assertEquals(g.getErrString(), 0, g.getStatus());
        // addUser asserts success and returns the user's first access key, which goes back to
        // removeUser so the key is deleted before the user.
        String key = addUser();
        S3AddUserResponse again = S3AddUserResponse.parseFrom(s3(S3ServerProg.S3AddUserProc, S3AddUserRequest.newBuilder()
            .setDomainName(DOMAIN).setAccountName(ACCOUNT).setUserName(USER).setCreds(creds).build()));
        // A repeated add of a user the account already holds is refused with 17, the same status
        // other duplicate adds in this document get.
        assertEquals(17, again.getStatus());
        removeUser(key);
        S3RemoveGroupResponse rg = removeGroup();
        assertEquals(rg.getErrString(), 0, rg.getStatus());
        // removed, they are no longer in the account: another removal is refused
        assertEquals(2, S3RemoveUserResponse.parseFrom(s3(S3ServerProg.S3RemoveUserProc, S3RemoveUserRequest.newBuilder()
            .setDomainName(DOMAIN).setAccountName(ACCOUNT).setUserName(USER).setCreds(creds).build())).getStatus());
        // The removeGroup helper is reused here because it returns the whole reply; this time only
        // the status, 2, is checked.
        assertEquals(2, removeGroup().getStatus());
    }

    /**
     * Removes GROUP from the default account and returns the reply, so callers can expect 0 on the
     * first removal and 2 once the group is gone.
     */
    static S3RemoveGroupResponse removeGroup() throws Exception {
        return S3RemoveGroupResponse.parseFrom(s3(S3ServerProg.S3RemoveGroupProc, S3RemoveGroupRequest.newBuilder()
            .setDomainName(DOMAIN).setAccountName(ACCOUNT).setGroupName(GROUP).setCreds(creds).build()));
    }

    @Test
    public void createsListsDisablesAndRemovesAccessKeys() throws Exception {
        // The user starts with the key addUser returned and gets a second key from CreateKey; the
        // list must then hold exactly those two keys, and both are removed before the user.
        String first = addUser();
        S3CreateKeyResponse key = S3CreateKeyResponse.parseFrom(s3(S3ServerProg.S3CreateKeyProc, S3CreateKeyRequest.newBuilder()
            .setDomainName(DOMAIN).setAccountName(ACCOUNT).setUserName(USER).setCreds(creds).build()));
        assertEquals(key.getErrString(), 0, key.getStatus());
        assertTrue(!key.getAccessKey().isEmpty() && !key.getSecretKey().isEmpty());
        S3ListKeyResponse list = S3ListKeyResponse.parseFrom(s3(S3ServerProg.S3ListKeyProc, S3ListKeyRequest.newBuilder()
            .setDomainName(DOMAIN).setAccountName(ACCOUNT).setUserName(USER).setCreds(creds).build()));
        assertEquals(list.getErrString(), 0, list.getStatus());
        // Only the first key-info entry is read, and its keys are compared as a set, so the order
        // the server lists them in does not matter.
        assertEquals(java.util.Set.of(first, key.getAccessKey()), new java.util.HashSet<>(list.getKeyInfos(0).getAccessKeysList()));
        // The second key is disabled by its access key alone, with no domain or account named; a
        // temporary key with a validity period of 600 is then generated for the same user while
        // that key is inactive.
        S3SetAccessKeyStatusResponse off = S3SetAccessKeyStatusResponse.parseFrom(s3(S3ServerProg.S3SetAccessKeyStatusProc,
            S3SetAccessKeyStatusRequest.newBuilder().setAccessKey(key.getAccessKey()).setMarkIsActive(false).setCreds(creds)
                .build()));
        assertEquals(off.getErrString(), 0, off.getStatus());
        S3GenerateTempKeyResponse temp = S3GenerateTempKeyResponse.parseFrom(s3(S3ServerProg.S3GenerateTempKeyProc,
            S3GenerateTempKeyRequest.newBuilder().setDomainName(DOMAIN).setAccountName(ACCOUNT).setUserName(USER)
                .setValidityPeriod(600).setCreds(creds).build()));
        assertEquals(temp.getErrString(), 0, temp.getStatus());
        // Both permanent keys go to removeUser, the disabled one included, and each removal must
        // succeed.
        removeUser(first, key.getAccessKey());
    }

    @Test
    public void createsAttachesDetachesAndRemovesAPolicy() throws Exception {
        String key = addUser();
        // The policy is a JSON document, sent as UTF-8 bytes, that allows object reads on one
        // bucket's objects.
        byte[] doc = ("{\"Version\":\"2012-10-17\",\"Statement\":[{\"Effect\":\"Allow\",\"Action\":[\"s3:GetObject\"],"
            + "\"Resource\":[\"arn:aws:s3:::s3jobs/*\"]}]}").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        S3CreatePolicyResponse p = S3CreatePolicyResponse.parseFrom(s3(S3ServerProg.S3CreatePolicyProc,
            S3CreatePolicyRequest.newBuilder().setDomainName(DOMAIN).setAccountName(ACCOUNT).setPolicyName("s3jobs-pol")
                .setPolicyDoc(com.google.protobuf.ByteString.copyFrom(doc)).setCreds(creds).build()));
        assertEquals(p.getErrString(), 0, p.getStatus());
        S3AttachPolicyResponse a = S3AttachPolicyResponse.parseFrom(s3(S3ServerProg.S3AttachPolicyProc,
            S3AttachPolicyRequest.newBuilder().setDomainName(DOMAIN).setAccountName(ACCOUNT).setPolicyName("s3jobs-pol")
                .addUsers(USER).setCreds(creds).build()));
        assertEquals(a.getErrString(), 0, a.getStatus());
        // The detach names its principals by account and user inside a principals entry, whereas
        // the attach above names users directly; each step, and the removal after it, must return
        // 0.
        S3DetachPolicyResponse d = S3DetachPolicyResponse.parseFrom(s3(S3ServerProg.S3DetachPolicyProc,
            S3DetachPolicyRequest.newBuilder().setDomainName(DOMAIN).setAccountName(ACCOUNT).setPolicyName("s3jobs-pol")
                .addPrincipals(S3PolicyPrincipals.newBuilder().setPrincipalsAccount(ACCOUNT).addUsers(USER)).setCreds(creds).build()));
        assertEquals(d.getErrString(), 0, d.getStatus());
        S3RemovePolicyResponse r = S3RemovePolicyResponse.parseFrom(s3(S3ServerProg.S3RemovePolicyProc,
            S3RemovePolicyRequest.newBuilder().setDomainName(DOMAIN).setAccountName(ACCOUNT).setPolicyName("s3jobs-pol")
                .setCreds(creds).build()));
        assertEquals(r.getErrString(), 0, r.getStatus());
        removeUser(key);
    }

    @Test
    public void addsLooksUpRenamesAndPurgesABucket() throws Exception {
        // where the bucket goes: a bucket volume of the account, which the CLDB makes and mounts
        CLDBProto.GetBucketCreateLocationResponse loc = CLDBProto.GetBucketCreateLocationResponse.parseFrom(CldbCluster.call(
            CLDBProto.CLDBProg.GetBucketCreateLocationProc, CLDBProto.GetBucketCreateLocationRequest.newBuilder()
                .setAccountId(0).setDomainName(DOMAIN).setCreds(creds).build()));
        if (loc.getStatus() == 2) {   // none yet: the caller makes it, as named, with the account's properties, at the path
            // The volume is tied to account 0 through its AE key and may hold S3 buckets; its
            // replica counts come from the account properties in the location reply.
            CLDBProto.VolumeCreateResponse vol = CLDBProto.VolumeCreateResponse.parseFrom(CldbCluster.call(
                CLDBProto.CLDBProg.VolumeCreateProc, CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds)
                    .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName(loc.getVolumeName())
                        .setAllowS3Bucket(true).setVolumeAe(CLDBProto.AeKey.newBuilder().setObjectStoreAccountId(0))
                        .setReplicationPolicy(CLDBProto.ReplicationPolicy.newBuilder()
                            .setNumReplicas(loc.getAeProperties().getDesiredReplication())
                            .setGuaranteedMinReplicas(loc.getAeProperties().getMinReplication()))).build()));
            assertEquals(vol.getErrMsg(), 0, vol.getStatus());
            // Mounts at the path from the location reply, under the cluster root volume, whose id
            // is looked up by name.
            CLDBProto.VolumeMountResponse mount = CLDBProto.VolumeMountResponse.parseFrom(CldbCluster.call(
                CLDBProto.CLDBProg.VolumeMountProc, CLDBProto.VolumeMountRequest.newBuilder()
                    .setVolumeName(loc.getVolumeName()).setMountDir(loc.getVolumePath()).setCreds(creds)
                    .setParentVolumeId(CldbCluster.lookup("mapr.cluster.root").getVolInfo().getVolumeId()).build()));
            assertEquals(mount.getErrMsg(), 0, mount.getStatus());
        } else {
            assertEquals(loc.getErrMsg(), 0, loc.getStatus());
        }
        // The volume id is read back by name in either branch, so both paths leave the same volume
        // to put the bucket on.
        int volId = CldbCluster.lookup(loc.getVolumeName()).getVolInfo().getVolumeId();
        S3AddBucketResponse b = S3AddBucketResponse.parseFrom(s3(S3ServerProg.S3AddBucketProc, S3AddBucketRequest.newBuilder()
            .setDomainName(DOMAIN).setAccountName(ACCOUNT).setBucketName("s3jobs-bkt").setCreds(creds)
            .setBucketProps(Common.S3BucketProperties.newBuilder().setVolId(volId)).build()));
        assertEquals(b.getErrString(), 0, b.getStatus());
        // the desired name keeps to the rules a create keeps to; the bucket's own name is in use
        assertEquals(22, S3RenameBucketResponse.parseFrom(s3(S3ServerProg.S3RenameBucketProc,
            S3RenameBucketRequest.newBuilder().setDomainName(DOMAIN).setCurrentBucketName("s3jobs-bkt")
                .setDesiredBucketName("S3Jobs_Bkt").setCreds(creds).build())).getStatus());
        // The same-name rename is sent through Rpc.sendRequest directly, with the request already
        // serialized and an extra argument of 30_000, instead of through s3; it gets 17 because
        // the bucket already has that name.
        assertEquals(17, S3RenameBucketResponse.parseFrom(Rpc.sendRequest(binding,
            Common.MapRProgramId.CldbS3ServerProgramId.getNumber(), S3ServerProg.S3RenameBucketProc.getNumber(),
            S3RenameBucketRequest.newBuilder().setDomainName(DOMAIN).setCurrentBucketName("s3jobs-bkt")
                .setDesiredBucketName("s3jobs-bkt").setCreds(creds).build().toByteArray(), 30_000)).getStatus());
        // A lowercase new name is accepted, and the lookup below finds the bucket under it and
        // gives back the volume id the purge needs.
        S3RenameBucketResponse rn = S3RenameBucketResponse.parseFrom(s3(S3ServerProg.S3RenameBucketProc,
            S3RenameBucketRequest.newBuilder().setDomainName(DOMAIN).setCurrentBucketName("s3jobs-bkt")
                .setDesiredBucketName("s3jobs-bkt2").setCreds(creds).build()));
        assertEquals(rn.getErrString(), 0, rn.getStatus());
        S3LookupBucketResponse l = S3LookupBucketResponse.parseFrom(s3(S3ServerProg.S3LookupBucketProc,
            S3LookupBucketRequest.newBuilder().setDomainName(DOMAIN).setAccountName(ACCOUNT).setBucketName("s3jobs-bkt2")
                .setCreds(creds).build()));
        assertEquals(l.getErrString(), 0, l.getStatus());
        // a bucket volume's buckets are purged only once the volume is readied for removal
        assertEquals(13, S3PurgeBucketOfVolResponse.parseFrom(s3(S3ServerProg.S3PurgeBucketOfVolProc,
            S3PurgeBucketOfVolRequest.newBuilder().setAccountId(0).setVolId(l.getBucketProps().getVolId()).setCreds(creds)
                .build())).getStatus());
        // Readies the bucket's volume for removal through the CLDB program; this request carries
        // no creds. The same purge that just got 13 then succeeds, after which a lookup of the
        // bucket gets 2.
        assertEquals(0, CLDBProto.S3PrepareVolumeForDeleteResponse.parseFrom(CldbCluster.call(
            CLDBProto.CLDBProg.S3PrepareVolumeForDeleteProc, CLDBProto.S3PrepareVolumeForDeleteRequest.newBuilder()
                .setVolId(l.getBucketProps().getVolId()).build())).getStatus());
        S3PurgeBucketOfVolResponse pg = S3PurgeBucketOfVolResponse.parseFrom(s3(S3ServerProg.S3PurgeBucketOfVolProc,
            S3PurgeBucketOfVolRequest.newBuilder().setAccountId(0).setVolId(l.getBucketProps().getVolId()).setCreds(creds)
                .build()));
        assertEquals(pg.getErrMsg(), 0, pg.getStatus());
        assertEquals(2, S3LookupBucketResponse.parseFrom(s3(S3ServerProg.S3LookupBucketProc, S3LookupBucketRequest.newBuilder()
            .setDomainName(DOMAIN).setAccountName(ACCOUNT).setBucketName("s3jobs-bkt2").setCreds(creds).build())).getStatus());
    }

    @Test
    public void reportsAndListsDomains() throws Exception {
        // The domain's root must be the uid in the shared creds, and the list of all domains must
        // include DOMAIN.
        S3DomainInfoResponse info = S3DomainInfoResponse.parseFrom(s3(S3ServerProg.S3DomainInfoProc,
            S3DomainInfoRequest.newBuilder().setName(DOMAIN).setCreds(creds).build()));
        assertEquals(info.getErrString(), 0, info.getStatus());
        assertEquals(creds.getUid(), info.getDomainProps().getRoot());
        S3DomainListResponse list = S3DomainListResponse.parseFrom(s3(S3ServerProg.S3DomainListProc,
            S3DomainListRequest.newBuilder().setCreds(creds).build()));
        assertEquals(list.getErrString(), 0, list.getStatus());
        assertTrue(list.getDomainPropsList().stream().anyMatch(d -> d.getName().equals(DOMAIN)));
    }

    @Test
    public void refusesSsoRolesWithoutSso() throws Exception {
        // A token that is not a real SSO token gets 22 and an empty role list.
        S3GetSsoRolesResponse roles = S3GetSsoRolesResponse.parseFrom(s3(S3ServerProg.S3GetSsoRolesProc,
            S3GetSsoRolesRequest.newBuilder().setSsoToken("not.a.token").setCreds(creds).build()));
        assertEquals(22, roles.getStatus());
        assertEquals(0, roles.getRolesCount());
    }

    @Test
    public void clusterInfoUpdateSetsTheLimitOfPermanentKeys() throws Exception {
        // Caps permanent keys at 1, so once addUser's key exists a second CreateKey must fail and
        // return no access key. The finally block sets the cap back to 2 and removes the user
        // whatever happens, so createsListsDisablesAndRemovesAccessKeys, which needs two keys,
        // still works after this test.
        assertEquals(0, updateClusterInfo(1));
        String first = addUser();
        try {
            S3CreateKeyResponse key = S3CreateKeyResponse.parseFrom(s3(S3ServerProg.S3CreateKeyProc,
                S3CreateKeyRequest.newBuilder().setDomainName(DOMAIN).setAccountName(ACCOUNT).setUserName(USER)
                    .setCreds(creds).build()));
            assertTrue(key.getStatus() != 0 && key.getAccessKey().isEmpty());
        } finally {
            assertEquals(0, updateClusterInfo(2));   // the CLDB's own setting
            removeUser(first);
        }
    }

    /**
     * Every call also sets the S3 feature flag to enabled along with the key cap; only the reply's
     * status is returned.
     */
    static int updateClusterInfo(int maxPermanentKeys) throws Exception {
        return S3UpdateClusterInfoResponse.parseFrom(s3(S3ServerProg.S3UpdateClusterInfoProc,
            S3UpdateClusterInfoRequest.newBuilder().setCreds(creds).setClusterInfo(ClusterInfoForS3Server.newBuilder()
                .setIsS3FeatureEnabled(true).setMaxPermanentKeys(maxPermanentKeys)).build())).getStatus();
    }

    @Test
    public void registersAndHeartbeatsAnObjectGateway() throws Exception {
        // The second heartbeat below uses id + 1, an id this test never registers, with its own
        // uniq string.
        long id = 0x53A0B5L;
        CLDBProto.FileServerRegisterResponse reg = CLDBProto.FileServerRegisterResponse.parseFrom(server(
            CLDBProto.CLDBProg.FileServerRegisterProc, CLDBProto.FileServerRegisterRequest.newBuilder()
                .setServerType(CLDBProto.ServerType.S3_SERVER).setFileServerId(id).setMfsUniq("s3jobs-1")
                .setHostname("s3jobs-gw").addServerAddresses(Common.IPAddress.newBuilder().setHost(0x7f000001)
                    .setPort(9000).setHostname("s3jobs-gw")).addFeaturesEnabled("cldb.objectstore.support")
                .setCreds(creds).build()));
        assertEquals(0, reg.getStatus());
        // Registration, made with the server key, returns the cluster owner, which must be the uid
        // in the shared creds; a heartbeat from the registered id then succeeds and carries no
        // commands.
        assertEquals(creds.getUid(), reg.getClusterOwner().getUid());
        CLDBProto.FileServerHeartbeatResponse hb = CLDBProto.FileServerHeartbeatResponse.parseFrom(server(
            CLDBProto.CLDBProg.FileServerHeartbeatProc, CLDBProto.FileServerHeartbeatRequest.newBuilder()
                .setServerType(CLDBProto.ServerType.S3_SERVER).setFileServerId(id).setMfsUniq("s3jobs-1").setRequestNum(1)
                .setCreds(creds).build()));
        assertEquals(0, hb.getStatus());
        assertEquals(0, hb.getFileServerCmdsCount());
        // a server the CLDB does not know is told to register
        hb = CLDBProto.FileServerHeartbeatResponse.parseFrom(server(CLDBProto.CLDBProg.FileServerHeartbeatProc,
            CLDBProto.FileServerHeartbeatRequest.newBuilder().setServerType(CLDBProto.ServerType.S3_SERVER)
                .setFileServerId(id + 1).setMfsUniq("s3jobs-2").setRequestNum(1).setCreds(creds).build()));
        assertEquals(1, hb.getFileServerCmdsCount());
    }

    @Test
    public void addsShowsAndRemovesAnObjectGatewaySetting() throws Exception {
        // Adding the same gateway twice gives 0 and then 17; removal names the same properties,
        // and the show list is checked by hostname after each change.
        CLDBProto.S3ServerConfigProperties gw = CLDBProto.S3ServerConfigProperties.newBuilder().setHostname("s3jobs-conf")
            .setIpPort(Common.IPPort.newBuilder().addHosts(0x7f000001).setPort(9100)).build();
        CLDBProto.S3ServerConfigAddRequest add = CLDBProto.S3ServerConfigAddRequest.newBuilder().setS3Server(gw)
            .setCreds(creds).build();
        assertEquals(0, CLDBProto.S3ServerConfigAddResponse.parseFrom(
            CldbCluster.call(CLDBProto.CLDBProg.S3ServerConfigAddProc, add)).getStatus());
        assertEquals(17, CLDBProto.S3ServerConfigAddResponse.parseFrom(
            CldbCluster.call(CLDBProto.CLDBProg.S3ServerConfigAddProc, add)).getStatus());
        assertTrue(gateways().contains("s3jobs-conf"));
        assertEquals(0, CLDBProto.S3ServerConfigRemoveResponse.parseFrom(CldbCluster.call(
            CLDBProto.CLDBProg.S3ServerConfigRemoveProc, CLDBProto.S3ServerConfigRemoveRequest.newBuilder().setS3Server(gw)
                .setCreds(creds).build())).getStatus());
        assertTrue(!gateways().contains("s3jobs-conf"));
        // a set replaces them all and is refused empty
        assertEquals(22, CLDBProto.S3ServerConfigSetResponse.parseFrom(CldbCluster.call(
            CLDBProto.CLDBProg.S3ServerConfigSetProc, CLDBProto.S3ServerConfigSetRequest.newBuilder().setCreds(creds)
                .build())).getStatus());
    }

    /**
     * Fetches the configured gateway locations through the show procedure, asserts status 0 and
     * returns only their hostnames.
     */
    static java.util.List<String> gateways() throws Exception {
        CLDBProto.ClusterInfoResponse show = CLDBProto.ClusterInfoResponse.parseFrom(CldbCluster.call(
            CLDBProto.CLDBProg.S3ServerConfigShowProc, CLDBProto.ClusterInfoRequest.newBuilder().setCreds(creds).build()));
        assertEquals(0, show.getStatus());
        return show.getS3ServerLocationList().stream().map(CLDBProto.S3ServerConfigProperties::getHostname)
            .collect(java.util.stream.Collectors.toList());
    }

    /** Removes the user after its access keys. */
    static void removeUser(String... keys) throws Exception {
        // Each key must be removed with status 0 before the user is removed; with no keys passed,
        // only the user is removed.
        for (String key : keys) {
            S3RemoveKeyResponse rk = S3RemoveKeyResponse.parseFrom(s3(S3ServerProg.S3RemoveKeyProc,
                S3RemoveKeyRequest.newBuilder().setAccessKey(key).setCreds(creds).build()));
            assertEquals(rk.getErrString(), 0, rk.getStatus());
        }
        S3RemoveUserResponse ru = S3RemoveUserResponse.parseFrom(s3(S3ServerProg.S3RemoveUserProc,
            S3RemoveUserRequest.newBuilder().setDomainName(DOMAIN).setAccountName(ACCOUNT).setUserName(USER)
                .setCreds(creds).build()));
        assertEquals(ru.getErrString(), 0, ru.getStatus());
    }

    /** Adds the user; returns the access key it gets. */
    static String addUser() throws Exception {
        // Fails the test unless the add succeeds and the reply carries both an access key and a
        // secret key; callers keep the access key so they can delete it later.
        S3AddUserResponse u = S3AddUserResponse.parseFrom(s3(S3ServerProg.S3AddUserProc, S3AddUserRequest.newBuilder()
            .setDomainName(DOMAIN).setAccountName(ACCOUNT).setUserName(USER).setCreds(creds).build()));
        assertEquals(u.getErrString(), 0, u.getStatus());
        assertTrue(!u.getAccessKey().isEmpty() && !u.getSecretKey().isEmpty());
        return u.getAccessKey();
    }

    @Test
    public void refusesACallerWhoIsNotTheClusterOwner() throws Exception {
        // This caller's uid and single gid are the shared uid plus 4321, so it is not the uid the
        // shared creds carry; both its account create and its bucket add get status 1.
        Security.CredentialsMsg other = Security.CredentialsMsg.newBuilder().setUid(creds.getUid() + 4321)
            .addGids(creds.getUid() + 4321).build();
        S3AccountCreateInitResponse r = S3AccountCreateInitResponse.parseFrom(s3(S3ServerProg.S3AccountCreateInitProc,
            S3AccountCreateInitRequest.newBuilder().setDomainName(DOMAIN).setAccountName("s3jobs-other").setCreds(other)
                .build()));
        assertEquals(1, r.getStatus());
        S3AddBucketResponse b = S3AddBucketResponse.parseFrom(s3(S3ServerProg.S3AddBucketProc, S3AddBucketRequest.newBuilder()
            .setDomainName(DOMAIN).setAccountName(ACCOUNT).setBucketName("s3jobs-other").setCreds(other).build()));
        assertEquals(1, b.getStatus());
    }
}
