/*
 * Checks the CLDB's billing, usage, usage-email, services-switch and dial-home procedures against
 * the test cluster. servicesEnabled reads the switch through ClusterServicesProc and is checked
 * after each step. The steps turn services off, try to turn them on with an unsigned key, and turn
 * them on again through BillingServicesProc, so the test leaves services enabled as it found them.
 * The dial-home test enables dial-home, acknowledges a day two days ahead and checks the
 * last-dialed date falls within the day ending there.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.proto.CLDBProto;

import org.junit.Test;

/** Billing, usage and keys (no paid billing here), the usage email, the kill switch and dial-home. */
public class BillingJobs {
    /**
     * Asserts status 0 before the flag is trusted, so a failed call cannot pass for a disabled
     * switch.
     */
    static boolean servicesEnabled() throws Exception {
        CLDBProto.ClusterServicesResponse r = CLDBProto.ClusterServicesResponse.parseFrom(call(CLDBProto.CLDBProg.ClusterServicesProc,
            CLDBProto.ClusterServicesRequest.newBuilder().setCreds(creds).build()));
        assertEquals(r.getErrMsg(), 0, r.getStatus());
        return r.getClusterServicesInfo().getServicesEnabled();
    }

    @Test
    public void billingAnswersUnpaidAndTheKillSwitchHoldsAgainstAWrongKey() throws Exception {
        CLDBProto.BillingConfigResponse billing = CLDBProto.BillingConfigResponse.parseFrom(call(CLDBProto.CLDBProg.BillingConfigProc,
            CLDBProto.BillingConfigRequest.newBuilder().setCreds(creds).setLoad(true).build()));
        assertEquals(95, billing.getStatus());
        // Sent with no credentials at all; any non-zero status passes.
        CLDBProto.UsageBillingResponse usage = CLDBProto.UsageBillingResponse.parseFrom(call(CLDBProto.CLDBProg.UsageBillingProc,
            CLDBProto.UsageBillingRequest.getDefaultInstance()));
        assertTrue(usage.getStatus() != 0);
        CLDBProto.KeysStatusResponse keys = CLDBProto.KeysStatusResponse.parseFrom(call(CLDBProto.CLDBProg.KeysStatusProc,
            CLDBProto.KeysStatusRequest.newBuilder().setCreds(creds).build()));
        assertEquals(0, keys.getStatus());
        // This test never uploads usage, so the upload count must be 0.
        assertEquals(0, keys.getKeysStatus().getNumUploads());   // no usage ever uploaded

        // A second call with only load set must give back the address this call stored.
        CLDBProto.UsageEmailResponse email = CLDBProto.UsageEmailResponse.parseFrom(call(CLDBProto.CLDBProg.UsageEmailProc,
            CLDBProto.UsageEmailRequest.newBuilder().setCreds(creds).setCustEmail("ops@example.com")
                .setEmailFreq(CLDBProto.UsageEmailFrequency.EmailNone).build()));
        assertEquals(email.getErrMsg(), 0, email.getStatus());
        assertEquals("ops@example.com", CLDBProto.UsageEmailResponse.parseFrom(call(CLDBProto.CLDBProg.UsageEmailProc,
            CLDBProto.UsageEmailRequest.newBuilder().setCreds(creds).setLoad(true).build()))
            .getInfo().getEmailUserSettings().getCustEmail());

        // Services must start out enabled for the off and on checks below to mean anything.
        assertTrue(servicesEnabled());
        CLDBProto.ClusterServicesResponse off = CLDBProto.ClusterServicesResponse.parseFrom(call(CLDBProto.CLDBProg.ClusterServicesProc,
            CLDBProto.ClusterServicesRequest.newBuilder().setCreds(creds).setEnableServices(false).build()));
        assertEquals(off.getErrMsg(), 0, off.getStatus());
        assertTrue(!servicesEnabled());
        // an activation key nobody signed does not bring the services back
        CLDBProto.ClusterServicesResponse on = CLDBProto.ClusterServicesResponse.parseFrom(call(CLDBProto.CLDBProg.ClusterServicesProc,
            CLDBProto.ClusterServicesRequest.newBuilder().setCreds(creds).setEnableServices(true)
                .setToken("{\"key\":\"made-up-activation-key\"}").build()));
        assertEquals(22, on.getStatus());
        assertTrue(!servicesEnabled());
        // the billing service restores them (its licence came back)
        CLDBProto.BillingServicesResponse restored = CLDBProto.BillingServicesResponse.parseFrom(call(CLDBProto.CLDBProg.BillingServicesProc,
            CLDBProto.BillingServicesRequest.newBuilder().setEnable(true).build()));
        assertEquals(restored.getErrMsg(), 0, restored.getStatus());
        assertTrue(servicesEnabled());
    }

    @Test
    public void dialHomeIsEnabledAndAcknowledged() throws Exception {
        // The failure reason serves as the assertion message.
        CLDBProto.DialHomeEnableResponse en = CLDBProto.DialHomeEnableResponse.parseFrom(call(CLDBProto.CLDBProg.DialHomeEnableRequestProc,
            CLDBProto.DialHomeEnableRequest.newBuilder().setCreds(creds).setEnable(true).build()));
        assertEquals(en.getFailureReason(), 0, en.getStatus());
        CLDBProto.DialHomeStatusResponse st = CLDBProto.DialHomeStatusResponse.parseFrom(call(CLDBProto.CLDBProg.DialHomeStatusRequestProc,
            CLDBProto.DialHomeStatusRequest.newBuilder().setCreds(creds).build()));
        assertEquals(CLDBProto.DialHomeStatus.ENABLED, st.getDialHomeStatus());
        // 2 * 86_400_000 ms is two days; for example, now = 1_000 ms gives day = 172_801_000.
        long day = System.currentTimeMillis() + 2 * 86_400_000L;   // a later day than the last one acknowledged
        CLDBProto.DialHomeSuccessfulAckResponse ack = CLDBProto.DialHomeSuccessfulAckResponse.parseFrom(call(
            CLDBProto.CLDBProg.DialHomeSuccessfulAckRequestProc,
            CLDBProto.DialHomeSuccessfulAckRequest.newBuilder().setCreds(creds).setForDay(day).build()));
        assertEquals(0, ack.getStatus());
        CLDBProto.DialHomeLastDialedResponse last = CLDBProto.DialHomeLastDialedResponse.parseFrom(call(
            CLDBProto.CLDBProg.DialHomeLastDialedRequestProc, CLDBProto.DialHomeLastDialedRequest.newBuilder().setCreds(creds).build()));
        assertEquals(0, last.getStatus());
        // The stored date must lie in (day - one day, day]: with day = 172_801_000 that is
        // 86_401_001 through 172_801_000.
        assertTrue(last.getLastDialedDate() > day - 86_400_000L && last.getLastDialedDate() <= day);   // that day's midnight
    }
}
