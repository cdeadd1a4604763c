/*
 * Exercises the CLDB's telemetry endpoint table through list, add, update, info and remove RPCs,
 * all sent with creds. Both tests first wait while listing answers 16, then work on endpoint names
 * of their own and remove them at the end. The default endpoint is left in place, since removing
 * it is refused. The second test sends eight adds of one name in parallel and counts how many
 * succeed.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import org.junit.Test;

/** The telemetry collector endpoints: the default one and one added, updated and removed. */
public class OtelJobs {
    /**
     * Returns the response unchecked; callers read its status.
     */
    static CLDBProto.OtelEndPointListResponse list() throws Exception {
        return CLDBProto.OtelEndPointListResponse.parseFrom(call(CLDBProto.CLDBProg.OtelEndPointListProc,
            CLDBProto.OtelEndPointListRequest.newBuilder().setCreds(creds).build()));
    }

    @Test
    public void addsUpdatesAndRemovesAnEndPoint() throws Exception {
        CLDBProto.OtelEndPointListResponse all = list();
        // The update clause fetches the list again, so the answer asserted below is the last one
        // seen. That is either the first status other than 16, or 16 itself after 60 s, which then
        // fails with its errMsg.
        for (long end = System.currentTimeMillis() + 60_000; all.getStatus() == 16 && System.currentTimeMillis() < end; all = list()) {
            Thread.sleep(1000);   // storage not yet initialized
        }
        assertEquals(all.getErrMsg(), 0, all.getStatus());
        assertTrue(all.getEndPointsList().stream().anyMatch(e -> e.getName().equals("default")));

        CLDBProto.OtelEndPoint ep = CLDBProto.OtelEndPoint.newBuilder().setName("jobs.otel")
            .setAddr(Common.IPAddress.newBuilder().setHostname("http://127.0.0.1:4318")).build();
        CLDBProto.OtelEndPointAddResponse added = CLDBProto.OtelEndPointAddResponse.parseFrom(call(CLDBProto.CLDBProg.OtelEndPointAddProc,
            CLDBProto.OtelEndPointAddRequest.newBuilder().setCreds(creds).setEndPoint(ep).build()));
        assertEquals(added.getErrMsg(), 0, added.getStatus());
        // Adding the same endpoint a second time must answer 17 rather than replace the first.
        assertEquals(17, CLDBProto.OtelEndPointAddResponse.parseFrom(call(CLDBProto.CLDBProg.OtelEndPointAddProc,
            CLDBProto.OtelEndPointAddRequest.newBuilder().setCreds(creds).setEndPoint(ep).build())).getStatus());

        // Updates by name with only the address port changed, 4318 to 4317. The info lookup by
        // name then confirms the stored address changed.
        CLDBProto.OtelEndPointUpdateResponse upd = CLDBProto.OtelEndPointUpdateResponse.parseFrom(call(
            CLDBProto.CLDBProg.OtelEndPointUpdateProc, CLDBProto.OtelEndPointUpdateRequest.newBuilder().setCreds(creds)
                .setEndPoint(ep.toBuilder().setAddr(Common.IPAddress.newBuilder().setHostname("http://127.0.0.1:4317"))).build()));
        assertEquals(upd.getErrMsg(), 0, upd.getStatus());
        CLDBProto.OtelEndPointInfoResponse info = CLDBProto.OtelEndPointInfoResponse.parseFrom(call(
            CLDBProto.CLDBProg.OtelEndPointInfoProc,
            CLDBProto.OtelEndPointInfoRequest.newBuilder().setCreds(creds).setEndPointName("jobs.otel").build()));
        assertEquals(info.getErrMsg(), 0, info.getStatus());
        assertEquals("http://127.0.0.1:4317", info.getEndPoint().getAddr().getHostname());

        assertEquals(22, remove("default"));   // the default endpoint stays
        assertEquals(0, remove("jobs.otel"));
        assertTrue(list().getEndPointsList().stream().noneMatch(e -> e.getName().equals("jobs.otel")));
    }

    @Test
    public void addsANameOnceWhenAddedAtOnce() throws Exception {
        // Same wait as above, but the answer is not kept; the loop only delays.
        for (long end = System.currentTimeMillis() + 60_000; list().getStatus() == 16 && System.currentTimeMillis() < end; ) {
            Thread.sleep(1000);   // storage not yet initialized
        }
        java.util.List<java.util.concurrent.Future<Integer>> adds = new java.util.ArrayList<>();
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(8);
        // Eight adds of one name on different ports (i = 3 gives port 4323), each on its own pool
        // thread so they reach the CLDB together. ep is a new local on each pass, so each lambda
        // sends its own endpoint.
        for (int i = 0; i < 8; i++) {
            CLDBProto.OtelEndPoint ep = CLDBProto.OtelEndPoint.newBuilder().setName("jobs.otel.once")
                .setAddr(Common.IPAddress.newBuilder().setHostname("http://127.0.0.1:" + (4320 + i))).build();
            adds.add(pool.submit(() -> CLDBProto.OtelEndPointAddResponse.parseFrom(call(CLDBProto.CLDBProg.OtelEndPointAddProc,
                CLDBProto.OtelEndPointAddRequest.newBuilder().setCreds(creds).setEndPoint(ep).build())).getStatus()));
        }
        int added = 0;
        // get blocks for each add in turn and rethrows a failed call as ExecutionException. Only
        // status 0 counts as a win.
        for (java.util.concurrent.Future<Integer> a : adds) {
            added += a.get() == 0 ? 1 : 0;
        }
        pool.shutdown();
        // The removal is asserted before the count, so the name is gone before the test checks how
        // many adds won.
        assertEquals(0, remove("jobs.otel.once"));
        assertEquals(1, added);   // the others are told the name exists (17)
    }

    /**
     * Returns the status without asserting it, so callers can expect refusals such as 22.
     */
    static int remove(String name) throws Exception {
        return CLDBProto.OtelEndPointRemoveResponse.parseFrom(call(CLDBProto.CLDBProg.OtelEndPointRemoveProc,
            CLDBProto.OtelEndPointRemoveRequest.newBuilder().setCreds(creds).setEndPointName(name).build())).getStatus();
    }
}
