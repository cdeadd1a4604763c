/*
 * Covers storage labels and file filters. Label calls need TierJobs.enable called with the
 * label-support key first. A new label is then registered, found among the current labels and put
 * on the file server's storage pool, and finally the pool is set back to default. File filters go
 * through create, lookup, list and remove, with lookup by name done through the filter helper.
 */
package com.galvitor.fs.cldb;

import static com.galvitor.fs.cldb.CldbCluster.call;
import static com.galvitor.fs.cldb.CldbCluster.creds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import org.junit.Test;

/** Storage labels put on the file server's storage pool; file filters created, looked up, listed and removed. */
public class LabelJobs {
    /**
     * Neither the registration nor the label fetch carries credentials. The registration sets two
     * disks per instance and four active IOs per disk for the new label.
     */
    @Test
    public void registersALabelAndPutsItOnTheStoragePool() throws Exception {
        TierJobs.enable("cldb.lbs.support");
        CLDBProto.StorageLabelRegistrationResponse reg = CLDBProto.StorageLabelRegistrationResponse.parseFrom(call(
            CLDBProto.CLDBProg.StorageLabelRegistrationProc, CLDBProto.StorageLabelRegistrationRequest.newBuilder()
                .addNewLabels("jobs.label").setNumDisksPerInstance(2).setMaxActiveIOPerDisk(4).build()));
        System.out.println("LABELREG " + reg.getStatus() + " " + reg.getErrorMsg());
        assertEquals(reg.getErrorMsg(), 0, reg.getStatus());
        // The same RPC with setFetchCurrentLabels(true) returns the labels now known, and these
        // must include the new one.
        CLDBProto.StorageLabelRegistrationResponse labels = CLDBProto.StorageLabelRegistrationResponse.parseFrom(call(
            CLDBProto.CLDBProg.StorageLabelRegistrationProc,
            CLDBProto.StorageLabelRegistrationRequest.newBuilder().setFetchCurrentLabels(true).build()));
        System.out.println("LABELS " + labels.getCurrentLabelsList());
        assertTrue(labels.getCurrentLabelsList().stream().anyMatch(l -> l.getName().equals("jobs.label")));

        // Default is assigned last, so the pool does not keep jobs.label after this test.
        assertEquals(0, assign("jobs.label"));
        assertEquals(0, assign("default"));   // volumes of the other jobs go to default-labelled pools
    }

    /**
     * Puts the label on the file server's pool, replacing whatever label it holds, and returns the
     * status.
     */
    static int assign(String label) throws Exception {
        CLDBProto.StorageLabelAssignResponse r = CLDBProto.StorageLabelAssignResponse.parseFrom(call(
            CLDBProto.CLDBProg.StorageLabelAssignProc, CLDBProto.StorageLabelAssignRequest.newBuilder().setLabel(label)
                .setSpId(storagePool()).setOverrideCurrentLabel(true).build()));
        System.out.println("LABELASSIGN " + label + " " + r.getStatus() + " " + r.getErrorMsg());
        return r.getStatus();
    }

    static String storagePool() throws Exception {   // the file-server stand-in names its pool after the host id
        String hostid = new String(java.nio.file.Files.readAllBytes(new java.io.File(CldbCluster.run, "hostid").toPath())).trim();
        // Parses the hostid text as unsigned hex and writes it back in lower-case hex without
        // leading zeros, so 00AB12 gives SPab12. parseUnsignedLong also accepts ids above
        // Long.MAX_VALUE.
        return "SP" + Long.toHexString(Long.parseUnsignedLong(hostid, 16));
    }

    /**
     * The extensions go in as one comma-separated string, and lookup must return that string as
     * given.
     */
    @Test
    public void createsLooksUpListsAndRemovesAFileFilter() throws Exception {
        CLDBProto.FileFilterCreateResponse created = CLDBProto.FileFilterCreateResponse.parseFrom(call(
            CLDBProto.CLDBProg.FileFilterCreateProc, CLDBProto.FileFilterCreateRequest.newBuilder().setCreds(creds)
                .setProperties(Common.FileFilterProperties.newBuilder().setFilterName("jobs.filter").setFileExtensions("log,tmp")).build()));
        System.out.println("FILTERCREATE " + created.getStatus() + " " + created.getErrMsg());
        assertEquals(created.getErrMsg(), 0, created.getStatus());
        CLDBProto.FileFilterLookupResponse found = filter("jobs.filter");
        assertEquals(0, found.getStatus());
        assertEquals("log,tmp", found.getProperties().getFileExtensions());
        CLDBProto.FileFilterListResponse list = CLDBProto.FileFilterListResponse.parseFrom(call(
            CLDBProto.CLDBProg.FileFilterListProc, CLDBProto.FileFilterListRequest.newBuilder().setCreds(creds).build()));
        System.out.println("FILTERLIST " + list);
        assertTrue(list.getPropertiesList().stream().anyMatch(p -> p.getFilterName().equals("jobs.filter")));
        CLDBProto.FileFilterRemoveResponse removed = CLDBProto.FileFilterRemoveResponse.parseFrom(call(
            CLDBProto.CLDBProg.FileFilterRemoveProc, CLDBProto.FileFilterRemoveRequest.newBuilder().setCreds(creds)
                .setName("jobs.filter").build()));
        System.out.println("FILTERREMOVE " + removed.getStatus());
        assertEquals(0, removed.getStatus());
        // After removal, a lookup by the same name gives 2.
        assertEquals(2, filter("jobs.filter").getStatus());
    }

    /**
     * Looks up one filter by name with the shared creds.
     */
    static CLDBProto.FileFilterLookupResponse filter(String name) throws Exception {
        return CLDBProto.FileFilterLookupResponse.parseFrom(call(CLDBProto.CLDBProg.FileFilterLookupProc,
            CLDBProto.FileFilterLookupRequest.newBuilder().setCreds(creds).addFilterNames(name).build()));
    }
}
