/*
 * Unit tests for LocalVolumeAuxService that replace its MapR file system with a Mockito mock, so
 * directory creation returns fixed identifier strings instead of touching a real volume. setup
 * stubs these calls on the mock: creating the root directory under the per-host mapred path,
 * creating its four subdirectories, and creating the fidservers file. It then hands the mock and a
 * configuration naming the root "nodeManager" to the service. The tests check the global metadata
 * after initMapReduceDirs and the per-job metadata after initializeApplication. Two tests use
 * threads coordinated through a shared monitor to check that initializeApplication waits while a
 * re-initialization of the directories is in progress, whether that re-initialization succeeds or
 * fails.
 */
package com.galvitor.hadoop.mapred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.galvitor.baseutils.BaseUtilsHelper;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRFsDataOutputStream;
import com.galvitor.fs.jni.IOExceptionWithErrorCode;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathId;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.server.api.ApplicationInitializationContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

public class LocalVolumeAuxServiceTest {

  /**
   * Host name installed by the static block; every mocked path and the expected mount path embed
   * it.
   */
  private static final String TEST_HOST_NAME = "testhost";
  /**
   * Directory identifiers handed out by the mocked file system; ROOT_FID_ALT is the root returned
   * when the locking tests re-initialize the directories.
   */
  private static final String ROOT_FID = "2068.32.131304";
  private static final String ROOT_FID_ALT = "2070.32.131304";
  private static final String OUTPUT_FID = "2068.34.131308";
  private static final String OUTPUT_U_FID = "2068.36.131312";
  private static final String SPILL_FID = "2068.33.131306";
  private static final String SPILL_U_FID = "2068.35.131310";
  /**
   * The _JOB values are the per-job subdirectories created under OUTPUT_FID, OUTPUT_U_FID,
   * SPILL_FID and SPILL_U_FID for one job id.
   */
  private static final String OUTPUT_FID_JOB = "2068.34.131309";
  private static final String OUTPUT_U_FID_JOB = "2068.36.131313";
  private static final String SPILL_FID_JOB = "2068.33.131307";
  private static final String SPILL_U_FID_JOB = "2068.35.131311";

  private static final Log LOG = LogFactory.getLog(LocalVolumeAuxServiceTest.class);
  /**
   * A fresh service and fresh mocks are built for each test in setup; tests read the service's
   * metaData and jobMetaData fields directly.
   */
  private LocalVolumeAuxService lvService;
  private MapRFileSystem fs;
  /**
   * Mock stream returned when the fidservers file is created; its fid server list and fid string
   * are stubbed in setup.
   */
  private MapRFsDataOutputStream fileId;
  private Configuration conf;

  static {
    // Runs at class load, before setup builds any path, so getMapRHostName returns testhost in
    // every stub and expectation.
    BaseUtilsHelper.setMapRHostName(TEST_HOST_NAME);
  }

  @Test
  public void testGetMapRedLocalVolumeMountPath() throws Exception {
    // Uses an unmocked service; only serviceInit and the mount path computation are exercised,
    // giving /var/mapr/local/testhost/mapred.
    LocalVolumeAuxService service = new LocalVolumeAuxService();
    Configuration conf = new Configuration();
    service.serviceInit(conf);
    assertEquals("/var/mapr/local/" + TEST_HOST_NAME + "/mapred",
        service.getMapRedLocalVolumeMountPath());
  }

  @Before
  public void setup() throws Exception {
    lvService = new LocalVolumeAuxService();
    fs = mock(MapRFileSystem.class);
    fileId = mock(MapRFsDataOutputStream.class);
    when(fileId.getFidServers()).thenReturn(new long[] { 123, 456, 789 });
    when(fileId.getFidStr()).thenReturn(ROOT_FID);
    // Mocks match Path arguments by equals, so the service must build exactly
    // /var/mapr/local/testhost/mapred/nodeManager for the root call to yield ROOT_FID; any other
    // path gets Mockito's default null.
    when(fs.mkdirsFid(new Path("/var/mapr/local/" + BaseUtilsHelper.getMapRHostName() +
        "/mapred/nodeManager")))
        .thenReturn(ROOT_FID);
    // Subdirectories are created from a parent identifier and a name; these four plus the root
    // correspond to the five entries the tests expect.
    when(fs.mkdirsFid(ROOT_FID, "output")).thenReturn(OUTPUT_FID);
    when(fs.mkdirsFid(ROOT_FID, "output.U")).thenReturn(OUTPUT_U_FID);
    when(fs.mkdirsFid(ROOT_FID, "spill")).thenReturn(SPILL_FID);
    when(fs.mkdirsFid(ROOT_FID, "spill.U")).thenReturn(SPILL_U_FID);
    when(fs.createFid(ROOT_FID, "fidservers", true)).thenReturn(fileId);
    when(fs.getFileStatus(new Path("/var/mapr/local/" + BaseUtilsHelper.getMapRHostName() +
        "/mapred"))).thenReturn(null);
    when(fs.getFileStatus(new Path("/var/mapr/local/" + BaseUtilsHelper.getMapRHostName() +
        "/mapred/nodeManager"))).thenReturn(null);
    lvService.setFS(fs);
    conf =new Configuration();
    // This name must match the last path segment stubbed above, otherwise the root mkdirs call
    // misses its stub.
    conf.set("mapr.mapred.localvolume.root.dir.name", "nodeManager");
    lvService.setConf(conf);
  }

  @After
  public void shutDown() throws Exception {
    this.lvService = null;
    // Clears stubbing added inside tests, including stubs made from worker threads.
    Mockito.reset(fs);
  }

  @Test(timeout=10000)
  public void testInitMapReduceDirsWithException() throws Exception {
    // Overrides the setup stub so that creating the fidservers file fails with a coded
    // IOExceptionWithErrorCode.
    when(fs.createFid(ROOT_FID, "fidservers", true))
        .thenThrow(new IOExceptionWithErrorCode("IOExceptionWithErrorCode", 13));
    // The fail call throws an AssertionError that the catch below also receives; because it is not
    // an IOException it is reported as unexpected, so only an IOException carrying the stubbed
    // message passes.
    try {
      lvService.initMapReduceDirs();
      fail("Should throw exception");
    } catch (Throwable t) {
      if (t instanceof IOException) {
        if (!"IOExceptionWithErrorCode".equalsIgnoreCase(t.getMessage())) {
          fail("Unexpected exception is thrown");
        }
      } else {
        fail("Unexpected exception is thrown");
      }
    }
  }

  @Test(timeout=10000)
  public void testInitMapReduceDirs() throws Exception {
    lvService.serviceInit(conf);
    lvService.initMapReduceDirs();
    MapRDirectShuffleMetaData metadata = lvService.metaData;
    Map<String, PathId> data = metadata.getMapReduceDirsPathIds();
    assertNotNull(data);
    // Five entries, matching the root under the key "." and the four subdirectories stubbed in
    // setup.
    assertEquals(5, data.size());
    PathId root = data.get(".");
    assertNotNull(root);
    assertEquals(ROOT_FID, root.getFid());
  }

  @Test(timeout=10000)
  public void testInitApplication() throws Exception {
    try {
      lvService.serviceInit(conf);
      lvService.initMapReduceDirs();
    } catch (Throwable t) {
      fail("Should not throw");
    }
    long appTimestamp = System.currentTimeMillis();
    ApplicationId appId = ApplicationId.newInstance(appTimestamp, 12345);
    ApplicationInitializationContext appContext =
        new ApplicationInitializationContext("myuser",
        appId, null );
    // The job id is built from the application id's cluster timestamp and sequence number; its
    // string form names the per-job subdirectories and keys jobMetaData.
    JobID jobId = new JobID(Long.toString(appId.getClusterTimestamp()),
        appId.getId());
    String jobIdStr = jobId.toString();
    // Each per-job directory is made under the matching global subdirectory; for example, the job
    // id under OUTPUT_FID yields OUTPUT_FID_JOB.
    when(fs.mkdirsFid(OUTPUT_FID, jobIdStr)).thenReturn(OUTPUT_FID_JOB);
    when(fs.mkdirsFid(OUTPUT_U_FID, jobIdStr)).thenReturn(OUTPUT_U_FID_JOB);
    when(fs.mkdirsFid(SPILL_FID, jobIdStr)).thenReturn(SPILL_FID_JOB);
    when(fs.mkdirsFid(SPILL_U_FID, jobIdStr)).thenReturn(SPILL_U_FID_JOB);
    // Ownership changes are stubbed as no-ops for the user named in the application context.
    doNothing().when(fs).setOwnerFid(OUTPUT_FID_JOB, "myuser", "myuser");
    doNothing().when(fs).setOwnerFid(OUTPUT_U_FID_JOB, "myuser", "myuser");
    doNothing().when(fs).setOwnerFid(SPILL_FID_JOB, "myuser", "myuser");
    doNothing().when(fs).setOwnerFid(SPILL_U_FID_JOB, "myuser", "myuser");
    lvService.initializeApplication(appContext);
    MapRDirectShuffleMetaData data = lvService.jobMetaData.get(jobIdStr);
    assertNotNull(data);
    assertEquals(5, data.getMapReduceDirsPathIds().size());
    // The job metadata keeps the global root, ROOT_FID, while its output entry points at the job
    // subdirectory, OUTPUT_FID_JOB.
    PathId root = data.getMapReduceDirsPathIds().get(".");
    assertNotNull(root);
    assertEquals(ROOT_FID, root.getFid());
    PathId output = data.getMapReduceDirsPathIds().get("output");
    assertNotNull(output);
    assertEquals(OUTPUT_FID_JOB, output.getFid());
  }

  @Test(timeout=30000)
  public void testLockingOnVolumeReInitNoException() throws Exception {
    // Single-element array so the anonymous classes can update the value; it also serves as the
    // monitor. 0 means the re-init has not yet reached createFid, 1 that it is inside the slow
    // answer, and 2 that the answer has finished.
    final int[] switchFlag = new int[1];
    switchFlag[0] = 0;
    lvService.serviceInit(conf);
    // Slows the re-initialization's fidservers creation to six seconds and signals when it starts
    // and ends, giving initializeApplication a window in which the directories are mid-update.
    when(fs.createFid(ROOT_FID_ALT, "fidservers", true)).thenAnswer(new Answer<MapRFsDataOutputStream>() {

      @Override
      public MapRFsDataOutputStream answer(InvocationOnMock invocation) throws Throwable {
        synchronized (switchFlag) {
          switchFlag[0] = 1;
          switchFlag.notifyAll();
        }
        Thread.sleep(6000);
        synchronized (switchFlag) {
          switchFlag[0] = 2;
          switchFlag.notifyAll();
        }
        return LocalVolumeAuxServiceTest.this.fileId;
      }
    });

    // Exceptions thrown in the worker threads do not reach JUnit, so each thread stores its
    // failure here for the main thread to check after join.
    final Throwable[] internalT = new Throwable[2];

    Thread maprDirsInit = new Thread(new Runnable() {
      public void run() {
        try {
          // Restubbing the root path makes this run return ROOT_FID_ALT, so createFid hits the
          // slow answer; the subdirectory identifiers stay the same as in setup.
          when(fs.mkdirsFid(new Path("/var/mapr/local/" + BaseUtilsHelper.getMapRHostName() +
              "/mapred/nodeManager")))
              .thenReturn(ROOT_FID_ALT);
          when(fs.mkdirsFid(ROOT_FID_ALT, "output")).thenReturn(OUTPUT_FID);
          when(fs.mkdirsFid(ROOT_FID_ALT, "output.U")).thenReturn(OUTPUT_U_FID);
          when(fs.mkdirsFid(ROOT_FID_ALT, "spill")).thenReturn(SPILL_FID);
          when(fs.mkdirsFid(ROOT_FID_ALT, "spill.U")).thenReturn(SPILL_U_FID);
          lvService.initMapReduceDirs();
        } catch (Throwable t) {
          LOG.error(t.getMessage(), t);
          internalT[0] = t;
          fail("Should not throw: " + t.getMessage());
        }
      }
    });
    Thread initApp = new Thread(new Runnable() {
      @SuppressWarnings("unchecked")
      public void run() {
        long appTimestamp = System.currentTimeMillis();
        ApplicationId appId = ApplicationId.newInstance(appTimestamp, 12345);
        ApplicationInitializationContext appContext =
            new ApplicationInitializationContext("myuser",
            appId, null );
        JobID jobId = new JobID(Long.toString(appId.getClusterTimestamp()),
            appId.getId());
        String jobIdStr = jobId.toString();
        try {
          when(fs.mkdirsFid(OUTPUT_FID, jobIdStr)).thenReturn(OUTPUT_FID_JOB);
          when(fs.mkdirsFid(OUTPUT_U_FID, jobIdStr)).thenReturn(OUTPUT_U_FID_JOB);
          when(fs.mkdirsFid(SPILL_FID, jobIdStr)).thenReturn(SPILL_FID_JOB);
          when(fs.mkdirsFid(SPILL_U_FID, jobIdStr)).thenReturn(SPILL_U_FID_JOB);
          doNothing().when(fs).setOwnerFid(OUTPUT_FID_JOB, "myuser", "myuser");
          doNothing().when(fs).setOwnerFid(OUTPUT_U_FID_JOB, "myuser", "myuser");
          doNothing().when(fs).setOwnerFid(SPILL_FID_JOB, "myuser", "myuser");
          doNothing().when(fs).setOwnerFid(SPILL_U_FID_JOB, "myuser", "myuser");
          synchronized (switchFlag) {
            // Waits until the re-init enters the slow answer; an interrupt breaks out with the
            // flag still at 0, and the assertion below then fails.
            while (switchFlag[0] == 0) {
              try {
                switchFlag.wait();
              } catch (InterruptedException e) {
                break;
              }
            }
            // A value of 2 would mean this thread woke only after the re-init finished, leaving no
            // overlap to test.
            assertEquals(1, switchFlag[0]);
          }
          long time = System.currentTimeMillis();
          lvService.initializeApplication(appContext);
          long timeDiff = System.currentTimeMillis() - time;
          LOG.info("TimeDiff: " + timeDiff);
          // The answer sleeps 6000 ms after setting the flag, so a call that waits for the re-init
          // lasts close to that; the 4000 ms threshold leaves about 2000 ms of margin for
          // scheduling.
          assertTrue(timeDiff > 4000);
          MapRDirectShuffleMetaData data
            = lvService.jobMetaData.get(jobIdStr);
          assertNotNull(data);
          assertEquals(5, data.getMapReduceDirsPathIds().size());
          LOG.info(data.getMapReduceDirsPathIds());
          PathId root = data.getMapReduceDirsPathIds().get(".");
          assertNotNull(root);
          // After a successful re-init the new root ROOT_FID_ALT is reported, showing that the job
          // saw the re-initialized state.
          assertEquals(ROOT_FID_ALT, root.getFid());
          PathId output = data.getMapReduceDirsPathIds().get("output");
          assertNotNull(output);
          assertEquals(OUTPUT_FID_JOB, output.getFid());
        } catch (Throwable t) {
          LOG.error(t.getMessage(), t);
          internalT[1] = t;
          fail("Should not throw" + t.getMessage());
        }
      }
    });
    // Daemon threads cannot keep the JVM alive if one hangs; the 30000 ms timeout covers the 1000
    // ms head start plus the 6000 ms answer.
    maprDirsInit.setDaemon(true);
    initApp.setDaemon(true);

    maprDirsInit.start();
    // Gives maprDirsInit a head start, though initApp's wait on switchFlag is what actually orders
    // the two threads.
    Thread.sleep(1000);
    initApp.start();
    maprDirsInit.join();
    initApp.join();

    if (internalT[0] != null) {
      fail("Exception Was thrown: " + internalT[0].getMessage());
    }
    if (internalT[1] != null) {
      fail("Exception Was thrown: " + internalT[1].getMessage());
    }
  }

  @Test(timeout=30000)
  public void testLockingOnVolumeReInitWithException() throws Exception {
    // Runs serviceInit and a successful initMapReduceDirs with ROOT_FID, so a good state exists
    // before the failing re-init.
    testInitMapReduceDirs(); // Init root directories first

    final int[] switchFlag = new int[1];
    switchFlag[0] = 0;
    lvService.serviceInit(conf);

    when(fs.createFid(ROOT_FID_ALT, "fidservers", true)).thenAnswer(new Answer<MapRFsDataOutputStream>() {

      @Override
      public MapRFsDataOutputStream answer(InvocationOnMock invocation) throws Throwable {
        synchronized (switchFlag) {
          switchFlag[0] = 1;
          switchFlag.notifyAll();
        }
        Thread.sleep(6000);
        synchronized (switchFlag) {
          switchFlag[0] = 2;
          switchFlag.notifyAll();
        }
        // The re-init fails after the same six-second delay, still signalling 1 and then 2.
        throw new IOExceptionWithErrorCode("IOExceptionWithErrorCode", 13);
      }
    });

    final Throwable[] internalT = new Throwable[2];

    Thread maprDirsInit = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          when(fs.mkdirsFid(new Path("/var/mapr/local/" + BaseUtilsHelper.getMapRHostName() +
              "/mapred/nodeManager")))
              .thenReturn(ROOT_FID_ALT);
          when(fs.mkdirsFid(ROOT_FID_ALT, "output")).thenReturn(OUTPUT_FID);
          when(fs.mkdirsFid(ROOT_FID_ALT, "output.U")).thenReturn(OUTPUT_U_FID);
          when(fs.mkdirsFid(ROOT_FID_ALT, "spill")).thenReturn(SPILL_FID);
          when(fs.mkdirsFid(ROOT_FID_ALT, "spill.U")).thenReturn(SPILL_U_FID);
          lvService.initMapReduceDirs();
          // This AssertionError is caught below and, not being an IOException, is recorded in
          // internalT[0].
          fail("Should not succeed");
        } catch (Throwable t) {
          // Only the stubbed IOException is an expected outcome, and it is swallowed without being
          // recorded.
          if (t instanceof IOException) {
            if (!"IOExceptionWithErrorCode".equalsIgnoreCase(t.getMessage())) {
              internalT[0] = t;
              LOG.error(t.getMessage(), t);
              fail("Unexpected exception is thrown");
            }
          } else {
            internalT[0] = t;
            LOG.error(t.getMessage(), t);
            fail("Unexpected exception is thrown");
          }
        }
      }
    });
    Thread initApp = new Thread(new Runnable() {
      @SuppressWarnings("unchecked")
      @Override
      public void run() {
        long appTimestamp = System.currentTimeMillis();
        ApplicationId appId = ApplicationId.newInstance(appTimestamp, 12345);
        ApplicationInitializationContext appContext =
            new ApplicationInitializationContext("myuser",
            appId, null );
        JobID jobId = new JobID(Long.toString(appId.getClusterTimestamp()),
            appId.getId());
        String jobIdStr = jobId.toString();
        try {
          when(fs.mkdirsFid(OUTPUT_FID, jobIdStr)).thenReturn(OUTPUT_FID_JOB);
          when(fs.mkdirsFid(OUTPUT_U_FID, jobIdStr)).thenReturn(OUTPUT_U_FID_JOB);
          when(fs.mkdirsFid(SPILL_FID, jobIdStr)).thenReturn(SPILL_FID_JOB);
          when(fs.mkdirsFid(SPILL_U_FID, jobIdStr)).thenReturn(SPILL_U_FID_JOB);
          doNothing().when(fs).setOwnerFid(OUTPUT_FID_JOB, "myuser", "myuser");
          doNothing().when(fs).setOwnerFid(OUTPUT_U_FID_JOB, "myuser", "myuser");
          doNothing().when(fs).setOwnerFid(SPILL_FID_JOB, "myuser", "myuser");
          doNothing().when(fs).setOwnerFid(SPILL_U_FID_JOB, "myuser", "myuser");
          synchronized (switchFlag) {
            while (switchFlag[0] == 0) {
              try {
                switchFlag.wait();
              } catch (InterruptedException e) {
                break;
              }
            }
            assertEquals(1, switchFlag[0]);
          }
          long time = System.currentTimeMillis();
          lvService.initializeApplication(appContext);
          long timeDiff = System.currentTimeMillis() - time;
          LOG.info("TimeDiff: " + timeDiff);
          assertTrue(timeDiff > 4000);
          MapRDirectShuffleMetaData data
            = lvService.jobMetaData.get(jobIdStr);
          assertNotNull(data);
          assertEquals(5, data.getMapReduceDirsPathIds().size());
          LOG.info(data.getMapReduceDirsPathIds());
          PathId root = data.getMapReduceDirsPathIds().get(".");
          assertNotNull(root);
          // The failed re-init leaves the earlier root ROOT_FID in place, while output still
          // resolves to OUTPUT_FID_JOB because both roots map output to OUTPUT_FID.
          assertEquals(ROOT_FID, root.getFid());
          PathId output = data.getMapReduceDirsPathIds().get("output");
          assertNotNull(output);
          assertEquals(OUTPUT_FID_JOB, output.getFid());
        } catch (Throwable t) {
          LOG.error(t.getMessage(), t);
          internalT[1] = t;
          fail("Should not throw" + t.getMessage());
        }
      }
    });
    maprDirsInit.setDaemon(true);
    initApp.setDaemon(true);

    maprDirsInit.start();
    Thread.sleep(1000);
    initApp.start();
    maprDirsInit.join();
    initApp.join();

    if (internalT[0] != null) {
      fail("Exception Was thrown: " + internalT[0].getMessage());
    }
    if (internalT[1] != null) {
      fail("Exception Was thrown: " + internalT[1].getMessage());
    }
  }
}
