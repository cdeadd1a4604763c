/*
 * Checks that the scanner returned by VolumeCidScanner.getAllCntrTypeCidScanner merges a
 * data-container table and a meta-container table into one stream holding every key of both, in
 * ascending order. Each test builds two sets of container ids and hands them to testVolCidScanner.
 * That method writes each id as a long key into its table, collects all keys into one list and
 * sorts it. It then matches the merged output one key at a time against the head of that list.
 * prepareKv gives each test a new in-memory database and two tables before it runs, and cleanup
 * closes both tables afterwards.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.InMemoryKvDatabase;
import com.galvitor.kvstore.KvDatabaseFactory;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.KvTableScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

@Disabled
public class VolumeCidScannerTest {

    private static final Logger logger = LogManager
            .getLogger(VolumeCidScannerTest.class);

    private KvDatabaseFactory kvFactory = null;
    private KvTable<Long> dcKvTable = null;
    private KvDatabaseOp dcOp;

    private KvTable<Long> mcKvTable = null;
    private KvDatabaseOp mcOp;
    /**
     * Static counter appended to table names, bumped twice per setup, so successive tests get
     * dataContainerKv0 and metaContainerKv1, then dataContainerKv2 and metaContainerKv3.
     */
    private static int i = 0;


    @BeforeClass
    public static void init() throws Exception {
    }

    @AfterClass
    public static void finalCleanup() {
    }

    @BeforeEach
    public void prepareKv() throws Exception {
        Random random = new Random();

        kvFactory = new InMemoryKvDatabase(false);

        // Both tables are opened with the long key type, matching the long keys that
        // testVolCidScanner inserts.
        dcKvTable = kvFactory.create();
        kvFactory.createAndOpenTable("dataContainerKv" + i++, dcKvTable,
                Common.FSKeyType.LongKey.getNumber(), false);

        dcOp = kvFactory.getOperator();

        mcKvTable = kvFactory.create();
        kvFactory.createAndOpenTable("metaContainerKv" + i++, mcKvTable,
                Common.FSKeyType.LongKey.getNumber(), false);

        mcOp = kvFactory.getOperator();
    }

    @AfterEach
    public void cleanup() {
        dcKvTable.close();
        mcKvTable.close();
        kvFactory = null;
        dcOp = null;
    }

    @Test
    public void verifyVolCidScannerTestA() {
        /*
         * mc tab: mc1, mc4, mc5 , mc7 dc tab: dc2, dc3, dc6
         */
        Integer[] arr = { 1, 4, 5, 7 };
        Integer[] arr1 = { 2, 3, 6 };

        Set<Integer> mcSet = new HashSet<Integer>(Arrays.asList(arr));
        Set<Integer> dcSet = new HashSet<Integer>(Arrays.asList(arr1));

        testVolCidScanner(mcSet, dcSet);
    }

    @Test
    public void verifyVolCidScannerTestB() {
        /* mc tab and dc tab: random 10K container items each */
        Set<Integer> mcSet = new TreeSet<Integer>();
        Set<Integer> dcSet = new TreeSet<Integer>();

        Random rand = new Random();
        for (int i = 0; i < 10000; i++) {
            mcSet.add(rand.nextInt(Integer.MAX_VALUE));
        }

        for (int i = 0; i < 10000; i++) {
            dcSet.add(rand.nextInt(Integer.MAX_VALUE));
        }
        testVolCidScanner(mcSet, dcSet);
    }

    @Test
    public void verifyVolCidScannerTestC() {
        /* mc tab: mc1, mc4, mc5 , mc7, dc tab: empty */

        Integer[] arr = { 1, 4, 5, 7 };

        Set<Integer> mcSet = new HashSet<Integer>(Arrays.asList(arr));
        Set<Integer> dcSet = new HashSet<Integer>();
        testVolCidScanner(mcSet, dcSet);
    }

    @Test
    public void verifyVolCidScannerTestD() {
        /* mc tab: empty, dc tab: dc1, dc4, dc5, dc7, */

        Integer[] arr = { 1, 4, 5, 7 };

        Set<Integer> mcSet = new HashSet<Integer>();
        Set<Integer> dcSet = new HashSet<Integer>(Arrays.asList(arr));
        testVolCidScanner(mcSet, dcSet);
    }

    @Test
    public void verifyVolCidScannerTestE() {
        /*
         * mc tab: mc1, mc4, mc5 , mc7 dc tab: dc11, dc14, dc15, dc17
         */

        Integer[] arr = { 1, 4, 5, 7 };
        // The dc ids all lie above the mc ids, so the two id ranges do not interleave.
        Integer[] arr1 = { 11, 14, 15, 17 };

        Set<Integer> mcSet = new HashSet<Integer>(Arrays.asList(arr));
        Set<Integer> dcSet = new HashSet<Integer>(Arrays.asList(arr1));
        testVolCidScanner(mcSet, dcSet);
    }

    @Test
    public void verifyVolCidScannerTestF() {
        /* mc tab: mc1, mc4, mc5 , mc7 dc tab: dc2 */

        Integer[] arr = { 1, 4, 5, 7 };
        // A single dc id that falls between mc ids 1 and 4.
        Integer[] arr1 = { 2 };

        Set<Integer> mcSet = new HashSet<Integer>(Arrays.asList(arr));
        Set<Integer> dcSet = new HashSet<Integer>(Arrays.asList(arr1));
        testVolCidScanner(mcSet, dcSet);
    }

    @Test
    public void verifyVolCidScannerTestG() {
        /* mc tab: mc1, dc tab: dc2, dc3, dc4 */
        Integer[] arr = { 1 };
        // A single mc id that lies below every dc id.
        Integer[] arr1 = { 2, 3, 4 };

        Set<Integer> mcSet = new HashSet<Integer>(Arrays.asList(arr));
        Set<Integer> dcSet = new HashSet<Integer>(Arrays.asList(arr1));
        testVolCidScanner(mcSet, dcSet);
    }

    private void testVolCidScanner(Set<Integer> mcSet, Set<Integer> dcSet) {

        List<Long> volContainerKey = new ArrayList<Long>();

        for (int i : mcSet) {
            // Keys from both loops are built by the same call and gathered into one list, so the
            // list holds exactly what the two tables should yield together.
            long key = com.galvitor.fs.cldb.util.Util.makeLongFromInts(0L, i);
            mcOp.insert(mcKvTable, key, CLDBProto.VolumeContainerMapEntry
                    .getDefaultInstance(), false);
            volContainerKey.add(key);
        }

        for (int i : dcSet) {
            long key = com.galvitor.fs.cldb.util.Util.makeLongFromInts(0L, i);
            dcOp.insert(dcKvTable, key, CLDBProto.VolumeContainerMapEntry
                    .getDefaultInstance(), false);
            volContainerKey.add(key);
        }

        dcOp.apply();

        // Sorts the longs ascending, the order the merged scanner's output is checked against.
        Collections.sort(volContainerKey);

        // The scanners are opened only after all inserts, so both tables are fully populated when
        // the merge reads them.
        KvTableScanner mcScanner = mcKvTable.getScanner(false);
        KvTableScanner dcScanner = dcKvTable.getScanner(false);

        KvTableScanner completeScanner = VolumeCidScanner
                .getTestInstance().getAllCntrTypeCidScanner(dcScanner, mcScanner);

        Fileserver.KvMsg msg;

        // The merged scanner must return every key from both tables in sorted order
        while ((msg = completeScanner.next()) != null) {
            long key = msg.getKey().getLongKey();

            // Each returned key must equal the smallest remaining expected key, and a match
            // removes it. Any out-of-order, extra or repeated key therefore reaches the failing
            // branch.
            if (key == volContainerKey.get(0).longValue()) {
                volContainerKey.remove(0);
            } else {
                // assertNotNull(null) always throws, serving as an unconditional failure.
                Assert.assertNotNull(null);
            }
        }
        
        // Keys left over mean the merge ended early. In test C, for example, all four mc keys must
        // come out even though the dc table is empty.
        if (!volContainerKey.isEmpty()) {
            Assert.assertNotNull(null);
        }
    }
}
