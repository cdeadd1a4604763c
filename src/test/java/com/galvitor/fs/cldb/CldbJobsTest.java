package com.galvitor.fs.cldb;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** The CLDB's jobs over RPC, each group in its class, against one cluster started for them all (fixed ports). */
@RunWith(Suite.class)
@Suite.SuiteClasses({
    CldbStartJobs.class,
    AlarmJobs.class,
    ContainerJobs.class,
    QuotaJobs.class,
    TierJobs.class,
    NfsJobs.class,
    LabelJobs.class,
    GatewayConfigJobs.class,
    AdminJobs.class,
    BillingJobs.class,
    OtelJobs.class,
    SnapshotJobs.class,
    MirrorJobs.class,
    SecurityJobs.class,
    LicenseJobs.class,
    ScheduleJobs.class,
    S3Jobs.class,
    ReplicationJobs.class,
    SecureJobs.class,
})
public class CldbJobsTest {
    @BeforeClass
    public static void start() throws Exception {
        CldbCluster.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        CldbCluster.stop();
    }
}
