/*
 * Tests SnapshotDBLite against an in-memory key-value store. One path inserts snapcid blocks for a
 * snapshot and pages them back with getNSnapshotContainers, checking order, counts, generation ids
 * and the more-results flag. Another path runs allocateCids twice from the same starting ids,
 * checking that the retry repeats the first snapcid. Setup in init routes
 * ActiveContainersMap.getInstance() to a spy, and the allocation path stubs getSortedRWList on a
 * SnapshotDBLite spy with a shared list of rw cids. Tables are initialised, then created and
 * opened, before any insert or lookup.
 */
package com.galvitor.fs.cldb;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.mockito.Matchers.anyInt;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerType;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateAllocCidsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotCreateAllocCidsResponse;
import com.galvitor.fs.cldb.proto.SnapshotDB.SnapIdToSnapcidMapEntry;
import com.galvitor.fs.cldb.proto.SnapshotDB.SnapcidToSnapIdMapEntry;
import com.galvitor.fs.cldb.table.ConfigTable;
import com.galvitor.kvstore.InMemoryKvDatabase;
import com.galvitor.kvstore.KvDatabaseFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * PowerMock prepares these classes so their statics, such as ActiveContainersMap.getInstance(),
 * can be stubbed in init.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({SnapshotDBLite.class, CLDBConfiguration.class, ActiveContainersMap.class})
@Ignore
public class SnapshotDBLiteTest {
  private static final Logger logger = LogManager.getLogger(SnapshotDBLiteTest.class);
  private CLDBConfiguration conf;
  private ActiveContainersMap containersMap;
  private SnapshotDBLite snapshotDBLite;
  private SnapcidAllocator snapcidAllocator;
  // Number of containers asked for in each allocateCids request.
  private final int SNAPCID_ALLOC_BATCH_SIZE = 512;
  // The getSortedRWList stub hands back this same list object, so edits made between allocateCids
  // calls are seen by the next call.
  private List<Long> mockedRwCids = new ArrayList<>();

  // Builds SnapshotDBLite and a snapcid allocator over one in-memory store and stubs 7680 rw cids,
  // 4096 through 11775, for volume 0. It then runs the allocate-and-retry check, expecting 7679 rw
  // cids across all pages.
  @Ignore
  public void allocSnapcidsTest() throws Exception {
    int START_RWCID = 4096;
    int NUM_RWCIDS = 7680;

    KvDatabaseFactory kvDatabaseFactory = new InMemoryKvDatabase();
    snapshotDBLite = PowerMockito.spy(SnapshotDBLite.getInstance());
    snapshotDBLite.init(kvDatabaseFactory);
    snapshotDBLite.initTables(null, null, 0);
    snapshotDBLite.createAndOpenTables(true, 0);

    //Set snapcid allocator
    ContainerInfo rwCInfo = ContainerInfo.newBuilder().build();
    // Any containerLookup on the spied map returns an empty ContainerInfo; this only reaches the
    // code under test because init routes ActiveContainersMap.getInstance() to that spy.
    PowerMockito.doReturn(rwCInfo).when(containersMap).containerLookup(anyInt());
    // The generator gets SnapshotDBLite's scan tables, and the config table below is opened on the
    // same kvDatabaseFactory.
    List<IdScanTable> scanTables = snapshotDBLite.getTableForCidGenerator();
    snapcidAllocator = SnapcidAllocator.getInstance();
    snapcidAllocator.initReuseAllocator(makeSnapcidReuseAllocator(scanTables, kvDatabaseFactory));

    //Mock rw cids
    Integer volumeId = 0;
    mockGetRwCidsByVolumeId(volumeId, START_RWCID, NUM_RWCIDS);

    //Test call with snapshot failover
    Integer snapshotId = 256001024;
    // 256001024 is also the generator's start id in makeSnapcidReuseAllocator.
    allocateCidsWithCldbFailover(volumeId, snapshotId, NUM_RWCIDS - 1);
  }

  // Fills mockedRwCids with one long per id, from startRwCid up to but not including startRwCid +
  // numCids, each made by Util.makeLongFromInts(0, rwCid). It then stubs getSortedRWList for that
  // volume to return this list.
  private void mockGetRwCidsByVolumeId(Integer volumeId, int startRwCid, int numCids) {
    // A fresh list is built before stubbing, so the stub holds this object and not an earlier one.
    mockedRwCids = new ArrayList<>();
    for (int rwCid = startRwCid; rwCid < startRwCid + numCids; rwCid++) {
      mockedRwCids.add(Util.makeLongFromInts(0, rwCid));
    }

    PowerMockito.doReturn(mockedRwCids).when(snapshotDBLite).getSortedRWList(volumeId);
  }


  // Registers a name container and requests snapcids starting from rw cid 0 once. It then repeats
  // from the same start ids and pages forward until a response leaves hasMoreContainers unset,
  // summing rw cids. The first snapcid must match across both passes, and the sum must equal
  // numRwCids.
  private void allocateCidsWithCldbFailover(Integer volumeId, Integer snapshotId, int numRwCids) throws Exception {
    //Insert name container
    long nameCid = snapcidAllocator.allocateId();
    // The allocated id's lower int is passed as the start snapcid and its higher int as the
    // generation id, registering one container for the snapshot.
    snapshotDBLite.insertCids(snapshotId, Util.getLowerIntFromLong(nameCid),
        1, Util.getHigherIntFromLong(nameCid), ContainerType.DataContainer);
    
    //Call allocate cids
    int startRwCid = 0, startSnapcid = 0;
    // Start ids of 0 ask for the first batch of up to 512 containers.
    SnapshotCreateAllocCidsRequest req = SnapshotCreateAllocCidsRequest.newBuilder()
        .setNumContainers(SNAPCID_ALLOC_BATCH_SIZE)
        .setVolumeId(volumeId).setSnapId(snapshotId).setStartContainerId(startRwCid).setStartSnapContainerId(startSnapcid)
        .build();
    SnapshotCreateAllocCidsResponse.Builder resp = SnapshotCreateAllocCidsResponse.newBuilder();

    //Add back name container id to mock removal of it
    Long rwNameCid = mockedRwCids.get(0);

    //Call allocate cids
    snapshotDBLite.allocateCids(req, resp, null);

    //Restore mocked rw cids
    mockedRwCids.add(0, rwNameCid);
    List<Integer> snapcids = resp.getSnapCidsList();
    Assert.assertNotNull(snapcids);
    Assert.assertThat(snapcids.size(), is(not(0)));
    // Protobuf hasHasMoreContainers reports whether the field was set on the builder, not its
    // boolean value.
    Assert.assertEquals(resp.hasHasMoreContainers(), true);
    Integer firstSnapcid = snapcids.get(0);

    /*
     * -- simulate failover -----------------------------------------
     * This test checks that the snapshot cids are correctly allocated on
     * fail over and there is no new allocation for rwcids that
     * already has container allocated.
     *
     * To simulate above steps we retry allocateCids without creating
     * new snapcid allocator.
     */
    List<Integer> readRwCids = new ArrayList<>();
    List<Integer> allocatedSnapcids = new ArrayList<>();
    resp = SnapshotCreateAllocCidsResponse.newBuilder();
    req = SnapshotCreateAllocCidsRequest.newBuilder()
        .setNumContainers(SNAPCID_ALLOC_BATCH_SIZE)
        .setVolumeId(volumeId).setSnapId(snapshotId).setStartContainerId(startRwCid).setStartSnapContainerId(startSnapcid)
        .build();

    //Call this function and check that the response is same as the first one
    snapshotDBLite.allocateCids(req, resp, null);
    // After each allocateCids call, the first rw cid is put back at the head of the list the stub
    // returns, so each call sees the same head.
    mockedRwCids.add(0, rwNameCid);
    readRwCids.addAll(resp.getRwCidsList());
    allocatedSnapcids.addAll(resp.getSnapCidsList());
    // The retry starts from the same ids as the first call, so an equal first snapcid shows the
    // earlier allocation was reused.
    Assert.assertEquals(firstSnapcid, resp.getSnapCidsList().get(0));
    // Each rw cid is paired with one snapcid, so both lists must have the same length.
    Assert.assertEquals(resp.getRwCidsCount(), resp.getSnapCidsCount());

    int totalRwCids = resp.getRwCidsCount();
    // Each page uses a fresh builder, so the loop stops at the first response that does not set
    // the field.
    while (resp.hasHasMoreContainers()) {
      // The next page starts one past the last rw cid and the last snapcid returned. For example,
      // a page ending at rw cid 4607 with snapcid S asks next from 4608 and S + 1; the snapcid
      // index uses the rw count, which the check below keeps equal.
      startRwCid = resp.getRwCids(resp.getRwCidsCount() - 1) + 1;
      startSnapcid = resp.getSnapCids(resp.getRwCidsCount() - 1) + 1;
      logger.info("startRwCid: {} startSnapcid: {}", startRwCid, startSnapcid);
      resp = SnapshotCreateAllocCidsResponse.newBuilder();
      req = SnapshotCreateAllocCidsRequest.newBuilder()
          .setNumContainers(SNAPCID_ALLOC_BATCH_SIZE)
          .setVolumeId(volumeId).setSnapId(snapshotId).setStartContainerId(startRwCid).setStartSnapContainerId(startSnapcid)
          .build();
      snapshotDBLite.allocateCids(req, resp, null);
      mockedRwCids.add(0, rwNameCid);

      Assert.assertEquals(resp.getRwCidsCount(), resp.getSnapCidsCount());
      totalRwCids += resp.getRwCidsCount();
      readRwCids.addAll(resp.getRwCidsList());
      allocatedSnapcids.addAll(resp.getSnapCidsList());
    }

    logger.info("RW cids: {}", Arrays.toString(readRwCids.toArray()));
    logger.info("Allocated Snapcids: {}", Arrays.toString(allocatedSnapcids.toArray()));
    // The total counts only the retry pass, not the first call.
    Assert.assertEquals(numRwCids, totalRwCids);
  }

  // Wraps a CIDGenerator starting at 256001024 in the SnapcidReuseAllocator singleton and returns
  // that singleton after init.
  private SnapcidReuseAllocator makeSnapcidReuseAllocator(List<IdScanTable> scanTables, KvDatabaseFactory kvDatabaseFactory)
      throws Exception {
    final int startCid = 256001024;
    CIDGenerator cidReuseGenerator = makeCidGenerator(startCid, scanTables, kvDatabaseFactory);

    SnapcidReuseAllocator snapcidReuseAllocator = SnapcidReuseAllocator.getInstance();
    snapcidReuseAllocator.init(cidReuseGenerator);
    return snapcidReuseAllocator;    
  }

  // Opens the ConfigTable singleton on the given factory and registers it with CIDGenerator.init.
  // It then creates a generator whose range runs from one above
  // SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN to SNAPSHOT_CONTAINER_ID_MAX, starting at startCid,
  // under the "snapcidpool" name and the given config key, with the snapshot scan tables.
  private CIDGenerator makeCidGenerator(int startCid, List<IdScanTable> scanTables, KvDatabaseFactory kvDatabaseFactory)
      throws Exception {
    //Create config table
    ConfigTable configTable = ConfigTable.getInstance();
    // Runs init, initTable, then createAndOpenTable, the same order used for SnapshotDBLite's
    // tables.
    configTable.init(kvDatabaseFactory);
    configTable.initTable();
    configTable.createAndOpenTable(true);

    //Create cid generator
    CIDGenerator.init(configTable);
    CIDGenerator cidGenerator = CIDGenerator.createInstance(
        SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN + 1, SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX,
        614400, 2097152,
        startCid, "snapcidpool", 1024,
        "cldb.cidgenerator.min.snap.containerid", scanTables); 

    logger.info(cidGenerator.printAllStats());
    return cidGenerator;
  }

  // The real singleton is spied before mockStatic, since after mockStatic getInstance yields a
  // default until stubbed. The stub then makes getInstance in prepared classes return the spy.
  // Configuration comes from an empty Properties.
  @Before
  public void init() throws Exception {
    conf = CLDBConfigurationHolder.getInstance(new Properties());
    containersMap = PowerMockito.spy(ActiveContainersMap.getInstance());
    PowerMockito.mockStatic(ActiveContainersMap.class);
    PowerMockito.when(ActiveContainersMap.getInstance()).thenReturn(containersMap);
  }
  // Uses SnapshotDBLiteLookup so container lookups resolve through the two snapcid maps; each
  // helper inserts blocks and pages them back.
  @Test
  public void testInvertedMap() throws Exception {
    KvDatabaseFactory kvDatabaseFactory = new InMemoryKvDatabase();
    snapshotDBLite = PowerMockito.spy(SnapshotDBLiteLookup.getInstance());
    snapshotDBLite.init(kvDatabaseFactory);
    snapshotDBLite.initTables(null, null, 0);
    snapshotDBLite.createAndOpenTables(true, 0);
    createAndTestSnapshot1(snapshotDBLite);
    snapshotTest2(snapshotDBLite);
  }
  
  // Inserts one block of 10 snapcids, 256000001 through 256000010, with generation 0. Starting at
  // 0 or at the block's first id returns all ten; starting at 256000003 returns the eight ids from
  // there on.
  private void createAndTestSnapshot1(SnapshotDBLite snapshotDBLite) throws Exception {
    int snapshotId = 256000001;
    int startSnapcid = 256000001;
    int numSnapcids = 10;

    int generationId = 0;

    int retval = snapshotDBLite.insertCids(snapshotId, startSnapcid, numSnapcids, generationId,
        ContainerType.DataContainer);
    // insertCids returns 0 on this success path.
    Assert.assertEquals(0, retval);

    List<ContainerInfo> cInfos = new ArrayList<>();
    boolean hasMore = snapshotDBLite.getNSnapshotContainers(snapshotId, 0, cInfos, numSnapcids);
    Assert.assertEquals(numSnapcids, cInfos.size());
    Assert.assertEquals(false, hasMore);
    Assert.assertEquals(snapshotId, cInfos.get(0).getSnapshotId());
    Assert.assertEquals(startSnapcid, cInfos.get(0).getContainerId());

    cInfos.clear();
    hasMore = snapshotDBLite.getNSnapshotContainers(snapshotId, startSnapcid, cInfos, numSnapcids);
    Assert.assertEquals(numSnapcids, cInfos.size());
    Assert.assertEquals(snapshotId, cInfos.get(0).getSnapshotId());
    Assert.assertEquals(startSnapcid, cInfos.get(0).getContainerId());

    cInfos.clear();
    hasMore = snapshotDBLite.getNSnapshotContainers(snapshotId, startSnapcid + 2, cInfos, numSnapcids);
    Assert.assertEquals(numSnapcids - 2, cInfos.size());
    Assert.assertEquals(snapshotId, cInfos.get(0).getSnapshotId());
  }

  // Inserts two blocks for one snapshot, higher ids first: 100 ids from 256011001 with generation
  // 1, then 411 ids from 256000501 to 256000911 with generation 2, 511 in all. The checks expect
  // results in insertion order, not numeric order.
  private void snapshotTest2(SnapshotDBLite snapshotDBLite) throws Exception {
    final int FIRST_BLOCK_START_SNAPCID = 256011001;
    final int SECOND_BLOCK_START_SNAPCID = 256000501;
    int snapshotId = 256000002;
    // First block, higher cids than the second block.
    // [256011001 - 256011100]
    int startSnapcid = 256011001;
    int numSnapcids = 100;
    int generationId = 1;
    int retval = snapshotDBLite.insertCids(snapshotId, startSnapcid, numSnapcids, generationId,
        ContainerType.DataContainer);
    Assert.assertEquals(0, retval);

    //Second block
    startSnapcid = SECOND_BLOCK_START_SNAPCID;
    generationId = 2;
    numSnapcids = 411;
    retval = snapshotDBLite.insertCids(snapshotId, startSnapcid, numSnapcids, generationId,
        ContainerType.DataContainer);
    Assert.assertEquals(0, retval);

    //Complete snaphot. [256011001 - 256000911]
    List<ContainerInfo> cInfos = new ArrayList<>();
    int numCidsToFetch = 4096;
    int totalCids = 511;
    boolean hasMore = snapshotDBLite.getNSnapshotContainers(snapshotId, 0, cInfos, numCidsToFetch);
    Assert.assertEquals(totalCids, cInfos.size());
    Assert.assertEquals(false, hasMore);
    Assert.assertEquals(snapshotId, cInfos.get(0).getSnapshotId());
    // 256000501 + 410 = 256000911, the last id of the second block.
    int lastCid = SECOND_BLOCK_START_SNAPCID + 410;
    Assert.assertEquals(lastCid, cInfos.get(cInfos.size() - 1).getContainerId());

    //Some cids from complete snapshot.
    // fetch 200 cids. Fetch will give [256011001 - 256011100], [256000501 - 256000600]
    cInfos.clear();
    numCidsToFetch = 200;
    hasMore = snapshotDBLite.getNSnapshotContainers(snapshotId, 0, cInfos, numCidsToFetch);
    Assert.assertEquals(numCidsToFetch, cInfos.size());
    Assert.assertEquals(true, hasMore);
    Assert.assertEquals(snapshotId, cInfos.get(0).getSnapshotId());
    Assert.assertEquals(256011001, cInfos.get(0).getContainerId());
    Assert.assertEquals(1, cInfos.get(0).getGenerationId());
    // Indexes 0 to 99 hold the first block, so index 110 is the eleventh id of the second block,
    // 256000511, and index 199 is 256000600.
    Assert.assertEquals(256000511, cInfos.get(110).getContainerId());
    Assert.assertEquals(2, cInfos.get(110).getGenerationId());
    Assert.assertEquals(256000600, cInfos.get(cInfos.size() - 1).getContainerId());
    Assert.assertEquals(2, cInfos.get(cInfos.size() - 1).getGenerationId());

    // Fetch 100 cids. this will give [256011001 - 256011100]
    cInfos.clear();
    hasMore = snapshotDBLite.getNSnapshotContainers(snapshotId, 0, cInfos, 100);
    // Index 99 is the first block's last id, 256011100.
    int currentHighestCid = cInfos.get(99).getContainerId();

    // Fetch next 100 cids. this will give [256000501 - 256000600]
    cInfos.clear();
    // Starting one past 256011100 moves to the second block's first id, 256000501, even though
    // that id is numerically lower.
    hasMore = snapshotDBLite.getNSnapshotContainers(snapshotId, currentHighestCid + 1, cInfos, 100);
    Assert.assertEquals(256000501, cInfos.get(0).getContainerId());
    Assert.assertEquals(2, cInfos.get(0).getGenerationId());
    Assert.assertEquals(true, hasMore);
    currentHighestCid = cInfos.get(99).getContainerId();

    // Fetch next 311 cids. this will give [256000601 - 256000911]
    cInfos.clear();
    // 311 ids from 256000601 end at 256000911, the last stored id, so hasMore is false.
    hasMore = snapshotDBLite.getNSnapshotContainers(snapshotId, currentHighestCid + 1, cInfos, 311);
    Assert.assertEquals(311, cInfos.size());
    Assert.assertEquals(256000601, cInfos.get(0).getContainerId());
    Assert.assertEquals(2, cInfos.get(0).getGenerationId());
    Assert.assertEquals(false, hasMore);
  }
  
  // Subclass with its own singleton, separate from SnapshotDBLite's, whose snapshotContainerLookup
  // answers from the snapcid maps.
  static class SnapshotDBLiteLookup extends SnapshotDBLite {
    private static SnapshotDBLite s_instance;
    public static synchronized SnapshotDBLite getInstance() {
      if (s_instance == null) {
        s_instance = new SnapshotDBLiteLookup();
      }
      return s_instance;
    }

    /**
     * Finds the snapshot id owning snapCid, then the block for that snapshot and id, and builds a
     * ContainerInfo holding only the container id, snapshot id and the block's generation id.
     * Returns null if either lookup finds nothing, logging only the second case.
     */
    @Override
    public ContainerInfo snapshotContainerLookup(int snapCid) {
      SnapcidToSnapIdMapEntry snapshotIdEntry = getSnapcidBlock(snapCid);
      if (snapshotIdEntry == null) {
        return null;
      }
      SnapIdToSnapcidMapEntry snapcidBlock = getSnapcidBlock(snapshotIdEntry.getSnapshotId(), snapCid);
      if (snapcidBlock == null) {
        logger.error("Unable to lookup snapcid block for snapCid {}", snapCid);
        return null;
      }
      return ContainerInfo.newBuilder().setContainerId(snapCid)
          .setSnapshotId(snapshotIdEntry.getSnapshotId())
          .setGenerationId(snapcidBlock.getGenerationId()).build();
    }

  }


}
