/*
 * Checks the licence RPCs: cluster id, show, add, and EULA accept and show. The show helper
 * asserts status 0 itself, while add returns the raw response so tests can expect a refusal. Both
 * tests offer a licence that must be refused with 22 and then confirm that show still lists none.
 * The second test signs its licence with a freshly generated RSA key and then expects a snapshot
 * request to fail with status 10010.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static com.galvitor.fs.cldb.CldbCluster.lookup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.License;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.junit.Test;

/** Licence and EULA over RPC: show, add (only a licence signed by the maker passes), the features it gates. */
public class LicenseJobs {
    /**
     * Licence messages use their own credentials type, filled from the shared creds' uid and gid
     * list.
     */
    static final License.LicenseCredentialsMsg LIC_CREDS = License.LicenseCredentialsMsg.newBuilder()
        .setUid(creds.getUid()).addAllGids(creds.getGidsList()).build();

    /**
     * Asks for all licences and fails right here on any nonzero status.
     */
    static License.ShowLicenseResponse show() throws Exception {
        License.ShowLicenseResponse shown = License.ShowLicenseResponse.parseFrom(call(CLDBProto.CLDBProg.ShowLicenseProc,
            License.ShowLicenseRequest.newBuilder().setAll(true).setCreds(LIC_CREDS).build()));
        assertEquals(shown.getMessage(), 0, shown.getStatus());
        return shown;
    }

    static License.AddLicenseResponse add(String licence) throws Exception {
        return License.AddLicenseResponse.parseFrom(call(CLDBProto.CLDBProg.AddLicenseProc,
            License.AddLicenseRequest.newBuilder().setCreds(LIC_CREDS).setLicense(licence).build()));
    }

    @Test
    public void showsTheClusterIdAcceptsTheEulaAndRefusesAnUnsignedLicence() throws Exception {
        License.LicenseIdResponse id = License.LicenseIdResponse.parseFrom(call(CLDBProto.CLDBProg.GetLicenseIdProc,
            License.LicenseIdRequest.newBuilder().setCreds(LIC_CREDS).build()));
        assertEquals(id.getMessage(), 0, id.getStatus());
        assertFalse(id.getClusterid().isEmpty());
        assertEquals(0, show().getLicenseInfoCount());

        // A signed-message header with no signature must be refused with 22 and leave the licence
        // count at zero.
        License.AddLicenseResponse unsigned = add("-----BEGIN SIGNED MESSAGE-----\nlicType: Enterprise\n");
        assertEquals(22, unsigned.getStatus());
        assertEquals(0, show().getLicenseInfoCount());

        // EULA accept takes only the user name. The show request reuses the accept message type
        // with no fields set.
        assertEquals(0, License.EulaAcceptResponse.parseFrom(call(CLDBProto.CLDBProg.EulaAcceptProc,
            License.EulaAcceptRequest.newBuilder().setAcceptedUser("jobs.user").build())).getStatus());
        License.EulaShowAcceptResponse eula = License.EulaShowAcceptResponse.parseFrom(
            call(CLDBProto.CLDBProg.EulaShowAcceptProc, License.EulaAcceptRequest.getDefaultInstance()));
        assertEquals(0, eula.getStatus());
        assertEquals("jobs.user", eula.getAcceptedUser());
        assertTrue(eula.getAcceptedTime() > 0);
    }

    @Test
    public void refusesASelfSignedLicenceAndKeepsSnapshotsUnlicensed() throws Exception {
        // The payload would grant the SNAPSHOT feature if the licence were accepted.
        String data = "licType: Enterprise\ncapabilities { feature: SNAPSHOT permission: ALLOW }\n";
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair pair = gen.generateKeyPair();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(pair.getPrivate());
        // The signature covers the payload with every whitespace character removed, using
        // SHA256withRSA and a new 2048-bit key.
        sig.update(data.replaceAll("\\s", "").getBytes(StandardCharsets.UTF_8));
        // The licence text wraps the payload and the Base64 signature between begin and end
        // markers.
        String signed = "-----BEGIN SIGNED MESSAGE-----\n-----BEGIN SIGNED MESSAGE-----\n" + data
            + "-----BEGIN SIGNATURE-----\n" + Base64.getEncoder().encodeToString(sig.sign()) + "\n-----END SIGNATURE-----\n";
        License.AddLicenseResponse added = add(signed);
        // The licence is refused with 22 even though it is signed, because the key is not the
        // maker's, and show still lists no licence.
        assertEquals(added.getMessage(), 22, added.getStatus());
        assertEquals(0, show().getLicenseInfoCount());

        // a snapshot needs the SNAPSHOT feature, which no licence grants here
        CLDBProto.SnapshotCreateInitResponse snap = CLDBProto.SnapshotCreateInitResponse.parseFrom(
            SecurityJobs.callAs(CLDBProto.CLDBProg.SnapshotCreateInitProc, CLDBProto.SnapshotCreateInitRequest.newBuilder()
                .setVolumeId(lookup("mapr.cluster.root").getVolInfo().getVolumeId()).setSnapshotName("jobs.lic.snap")
                .setCreds(creds).build()));
        // The snapshot create-init call goes through SecurityJobs.callAs and must fail with status
        // 10010.
        assertEquals(10010, snap.getStatus());
    }
}
