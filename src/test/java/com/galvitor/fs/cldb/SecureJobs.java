/*
 * Runs the tests that need the cluster in secure mode, after one restart in the class setup. The
 * ticket test swaps the ticket that later calls present and puts the CLDB-issued one back in a
 * finally block, so the other tests still authenticate as the administrator. The HTTPS tests build
 * a socket factory that trusts only the root CA certificate in the run directory's conf folder. A
 * login helper carries the session cookie from one request to the next. The cluster group and SSO
 * tests poll the group list until its status is no longer 11, because the group forms some time
 * after the CLDB becomes master.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.jni.RpcNative;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MutableInt;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs that need a secure cluster (keys, server ticket, root CA): the cluster restarted secure.
 * Calls present tickets; the cluster group starts with this cluster as its primary; SSO is set on it.
 */
public class SecureJobs {
    /**
     * Runs once before any test in the class, so every test sees the cluster as it is after
     * CldbCluster.restartSecure returns.
     */
    @BeforeClass
    public static void restartSecure() throws Exception {
        CldbCluster.restartSecure();
    }

    /**
     * Asks the CLDB for a user ticket for the shared creds. The answer depends on which ticket the
     * caller presents at that moment, and the first test relies on this by swapping tickets
     * between calls.
     */
    private static CLDBProto.GetMapRUserTicketResp userTicket() throws Exception {
        return CLDBProto.GetMapRUserTicketResp.parseFrom(call(CLDBProto.CLDBProg.GetMapRUserTicket,
            CLDBProto.GetMapRUserTicketReq.newBuilder().setCreds(creds).build()));
    }

    @Test
    public void aTicketTheCldbIssuesAuthenticatesItsUser() throws Exception {
        // Binds to the CLDB port under a cluster name that has no ticket set, so the request below
        // goes out with none.
        long noTicket = RpcNative.createBindingFor(0x7f000001, 7222, "no.ticket.here", -1);
        try {
            // Sends an empty ticket request. The test passes here only if the native layer throws
            // RpcRejectedException; any other exception leaves the test with an error.
            RpcNative.sendRequest(noTicket, Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProto.CLDBProg.GetMapRUserTicket.getNumber(), CLDBProto.GetMapRUserTicketReq.getDefaultInstance().toByteArray());
            fail("a call without a ticket was answered");
        } catch (RpcNative.RpcRejectedException e) {
            // refused
        }
        // Kept so the finally block can reinstall it. Without that, later calls would go on
        // presenting the generated ticket.
        CLDBProto.GetMapRUserTicketResp issued = userTicket();
        assertEquals(0, issued.getStatus());
        // The issued ticket names the same uid as the creds that asked for it.
        assertEquals(creds.getUid(), issued.getMaprUserTicketAndKey().getUserCreds().getUid());
        try {
            // another user's ticket, made with the cluster's keys as a login does: not an administrator,
            // whatever uid the request names
            String conf = new File(CldbCluster.run, "conf").getPath();
            // Loads the CLDB key from the run directory's conf folder. The load must report 0
            // before GetKey can return that key.
            assertEquals(0, com.galvitor.security.Security.SetKeyFile(Security.ServerKeyType.CldbKey, conf + "/cldb.key"));
            Security.Key cldbKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.CldbKey, null);
            // Derives a server key from the CLDB key and the current time, then installs it as the
            // ServerKey that the ticket below is generated with.
            com.galvitor.security.Security.SetKey(Security.ServerKeyType.ServerKey,
                com.galvitor.security.Security.GetServerKey(cldbKey, System.currentTimeMillis()));
            // Builds a ticket for the name nobody, with uid and gid 65534 and the maximum expiry.
            // setTicket installs it for the cluster name, so the next calls present it.
            setTicket(com.galvitor.security.Security.GenerateTicketAndKey(Security.ServerKeyType.ServerKey, "nobody",
                65534, new int[] {65534}, com.galvitor.security.Security.MAX_EXPIRY_TIME, 0L, null, new MutableInt()));
            // The call is answered, so the generated ticket authenticates. The request is still
            // refused with 1, even though its body carries the administrator's creds.
            assertEquals(1, userTicket().getStatus());
            // nor a server: no storage pool's or volume's key
            assertEquals(1, CLDBProto.GetDareKeyResponse.parseFrom(call(CLDBProto.CLDBProg.GetSPDareKeyProc,
                CLDBProto.GetDareKeyRequest.newBuilder().setGuidMsg(Common.GuidMsg.newBuilder().setId640(1).setId641(2)).build()))
                .getStatus());
            // Asks for the root volume's tier encryption key under the same ticket. It is refused
            // with 1, like the storage pool key above.
            assertEquals(1, CLDBProto.GetTierEncryptionKeyResponse.parseFrom(call(CLDBProto.CLDBProg.GetTierEncryptionKeyProc,
                CLDBProto.GetTierEncryptionKeyRequest.newBuilder().setVolumeId(
                    CldbCluster.lookup("mapr.cluster.root").getVolInfo().getVolumeId()).build())).getStatus());
        } finally {
            // Reinstalls the CLDB-issued ticket even when an assertion above fails.
            setTicket(issued.getMaprUserTicketAndKey());
        }
        // Shows the ticket was put back: the original ticket gets a user ticket again.
        assertEquals(0, userTicket().getStatus());
    }

    @Test
    public void thePageAnswersOverHttpsTrustingTheClusterRootCa() throws Exception {
        // The custom socket factory makes the TLS handshake depend on the cluster's own root CA.
        HttpsURLConnection page = (HttpsURLConnection) new URL("https://127.0.0.1:7443/cldb.jsp").openConnection();
        page.setSSLSocketFactory(trustingTheClusterRootCa());
        // not logged in: the login page, in place of the page
        assertEquals(200, page.getResponseCode());
    }

    /** Sockets that trust the cluster's root CA alone. */
    private static SSLSocketFactory trustingTheClusterRootCa() throws Exception {
        // Loading with a null stream creates an empty PKCS12 store. The cluster's root certificate
        // then becomes its single entry, so that certificate is the only one trusted.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        try (InputStream crt = new FileInputStream(new File(CldbCluster.run, "conf/ca/root-ca.crt"))) {
            trust.setCertificateEntry("root-ca", CertificateFactory.getInstance("X.509").generateCertificate(crt));
        }
        // The trust managers come from that one-entry store and use the platform's default
        // algorithm.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        // The context gets no key managers and no random source of its own; it gets only the trust
        // managers built above.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl.getSocketFactory();
    }

    /** The login page over https, in the session the cookie names (a new one when null): {cookie, page}. */
    private static String[] loginPage(String cookie, String form) throws Exception {
        // Each call opens a new connection and builds a new trust factory. A non-null form turns
        // the request into a POST with the form as its body.
        HttpsURLConnection page = (HttpsURLConnection) new URL("https://127.0.0.1:7443/login.jsp").openConnection();
        page.setSSLSocketFactory(trustingTheClusterRootCa());
        if (cookie != null) {
            page.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            page.setDoOutput(true);
            try (OutputStream o = page.getOutputStream()) {
                o.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        String body;
        // getInputStream throws on an error response, so a login page that answers with an error
        // fails the test at this point.
        try (InputStream in = page.getInputStream()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Keeps only the name=value part of a new Set-Cookie header; for example, "SID=abc;
        // Path=/" gives "SID=abc". When the server sets no cookie, the cookie passed in is
        // returned, so callers can chain requests in one session.
        String set = page.getHeaderField("Set-Cookie");
        return new String[] {set != null ? set.split(";")[0] : cookie, body};
    }

    @Test
    public void aLoginFormStaysValidWhenAnotherUserOpensTheLoginPage() throws Exception {
        // Opens a session and keeps its cookie and page. The form token posted later is read from
        // this page.
        String[] first = loginPage(null, null);
        // A second visitor with no cookie opens the page in between. The first session's form must
        // still be accepted after that.
        loginPage(null, null);
        // Pulls the value of the CSRFToken input out of the HTML; (?s) lets .* match across
        // newlines. If the field is missing, replaceAll leaves the whole page unchanged, and that
        // page is posted as the token.
        String token = first[1].replaceAll("(?s).*name=\"CSRFToken\" value=\"([^\"]*)\".*", "$1");
        // Posts in the first session, with the name of the user running the test and a wrong
        // password.
        String[] sent = loginPage(first[0], "Username=" + System.getProperty("user.name")
            + "&Password=not-the-password-7Qx&CSRFToken=" + token);
        // The whole reply page is the assertion message, so a failure shows what came back.
        assertTrue(sent[1], sent[1].contains("You do not have permissions"));
    }

    /**
     * Installs the ticket for the cluster name with the ServerKey type. Calls to that cluster use
     * it until the next setTicket.
     */
    private static void setTicket(Security.TicketAndKey tk) {
        com.galvitor.security.Security.SetTicketAndKey(Security.ServerKeyType.ServerKey, "my.cluster.com", tk);
    }

    /** The group comes up some time after the CLDB is read-write master. */
    private static CLDBProto.ClusterGroupListResponse awaitGroup() throws Exception {
        // Polls every 3 seconds for up to 120 seconds and stops at the first status other than 11.
        // The sleep sits in the loop's update part, so it runs only after a reply of 11. If time
        // runs out, the last reply, still 11, is returned, and the caller's status assertion fails
        // with its message.
        CLDBProto.ClusterGroupListResponse list = null;
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(3000)) {
            list = CLDBProto.ClusterGroupListResponse.parseFrom(call(CLDBProto.CLDBProg.ClusterGroupListProc,
                CLDBProto.ClusterGroupListRequest.newBuilder().setCreds(creds).build()));
            if (list.getStatus() != 11) {
                break;
            }
        }
        return list;
    }

    @Test
    public void theClusterGroupStartsWithThisClusterAsPrimary() throws Exception {
        CLDBProto.ClusterGroupListResponse list = awaitGroup();
        assertEquals(list.getErrMsg(), 0, list.getStatus());
        // A new group holds exactly one configuration: this cluster.
        assertEquals(1, list.getCcConfsCount());
        CLDBProto.ClusterGroupConf self = list.getCcConfs(0);
        assertEquals("my.cluster.com", self.getClusterName());
        assertTrue(self.getIsClusterGroupPrimary());
        // The root CA arrives as PEM text; only its header line is checked.
        assertTrue(self.getRootCaContent().startsWith("-----BEGIN CERTIFICATE-----"));
    }

    @Test
    public void ssoIsSetOnThePrimaryAndReadBack() throws Exception {
        // the SSO provider: its issuer answers 200, as the CLDB checks before it keeps the setting
        HttpServer issuer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request under the path gets a 200 with no body (-1 tells HttpServer there is
        // none). Closing the exchange ends the reply.
        issuer.createContext("/realms/jobs", x -> {
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        // The stub starts before the SSO call so that the CLDB's check of the issuer finds it. The
        // finally block stops it with no delay.
        issuer.start();
        try {
            // The group must be up before the volume and SSO calls.
            assertEquals(0, awaitGroup().getStatus());
            // the settings table lives in the mapr.var volume, which an install creates at /var/mapr
            assertEquals(0, CLDBProto.VolumeCreateResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeCreateProc,
                CLDBProto.VolumeCreateRequest.newBuilder().setCreds(creds)
                    .setVolProperties(CLDBProto.VolumeProperties.newBuilder().setVolumeName("mapr.var")).build())).getStatus());
            // The parent is the root volume, looked up by name for its id.
            assertEquals(0, CLDBProto.VolumeMountResponse.parseFrom(call(CLDBProto.CLDBProg.VolumeMountProc,
                CLDBProto.VolumeMountRequest.newBuilder().setVolumeName("mapr.var").setMountDir("/var/mapr").setCreds(creds)
                    .setParentVolumeId(CldbCluster.lookup("mapr.cluster.root").getVolInfo().getVolumeId()).build())).getStatus());
            // The issuer URL uses the port the system picked for the stub server, so no fixed port
            // has to be free.
            String url = "http://127.0.0.1:" + issuer.getAddress().getPort() + "/realms/jobs";
            CLDBProto.SsoSetConfigResponse set = CLDBProto.SsoSetConfigResponse.parseFrom(call(CLDBProto.CLDBProg.SsoSetConfigProc,
                CLDBProto.SsoSetConfigRequest.newBuilder().setCreds(creds).setSsoParams(CLDBProto.SsoConfigParams.newBuilder()
                    .setType("keycloak").setIssuer(url).setClientId("jobs")).build()));
            // The CLDB's error message is the assertion text, so a refused setting reports the
            // reason.
            assertEquals(set.getErrMsg(), 0, set.getStatus());
            CLDBProto.SsoGetConfigResponse got = CLDBProto.SsoGetConfigResponse.parseFrom(call(CLDBProto.CLDBProg.SsoGetConfigProc,
                CLDBProto.SsoGetConfigRequest.newBuilder().setCreds(creds).build()));
            assertEquals(0, got.getStatus());
            // Reading back checks that the stored issuer and client id are the ones that were
            // sent.
            assertEquals(url, got.getSsoParams().getIssuer());
            assertEquals("jobs", got.getSsoParams().getClientId());
        } finally {
            issuer.stop(0);
        }
    }
}
