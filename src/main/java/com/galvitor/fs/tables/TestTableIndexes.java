/*
 * Checks that external indexes declared on an external table replica are reported by the admin
 * API. Setup creates a table with column families f and g and writes a config.es file under a
 * directory built from the table's fid. It then registers a paused external replica whose
 * indexed-fields string defines the indexes. The test expects three index descriptors, in the
 * string's order. Cleanup removes the table and, only when it lies under the base path, the
 * replica directory. The static tableReplicaBasePath is set in setup and read in cleanup.
 */
package com.galvitor.fs.tables;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.galvitor.fs.FSTests;
import com.galvitor.fs.MapRFileStatus;
import com.galvitor.fs.PathBuilder;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.ClusterTest;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class TestTableIndexes extends BaseTest {

    private static final Logger _logger = LoggerFactory.getLogger(TestTableIndexes.class);

    /**
     * Separator for the key: value lines written into config.es.
     */
    private static final String YAML_SEP = ": ";

    private static final String FAMILY_F = "f";
    private static final String FAMILY_G = "g";

    static final Path TEST_TABLE_PATH_ALT = new org.apache.hadoop.fs.Path("/user/jdoe/employee_tab");
    static final Path TEST_TABLE_PATH = new Path(FSTests.getTestRoot(), "table-testGetTableIndexes");

    /**
     * Replica config lives at base/fid/cluster/index/type/config.es.
     */
    static final Path ES_REPLICA_BASE_PATH = new Path("/opt/external/elasticsearch/replicas");

    static final Path TEST_REPLICA1_PATH = new Path("/opt/external/elasticsearch/replicas");

    static final String ES_REPLICA_CLUSTER_NAME = "test-elastic-cluster";
    static final String ES_INDEX_NAME = "test-elastic-index";
    static final String ES_TYPE_NAME = "test-elastic-type";
    static final String REPLICA_INDEX_NAME = ES_INDEX_NAME + "/" + ES_TYPE_NAME;
    /**
     * Each attribute carries only the family name and is passed when its family is created.
     */
    static final Dbserver.ColumnFamilyAttr FAMILY_F_ATTR;
    static final Dbserver.ColumnFamilyAttr FAMILY_G_ATTR;

    static {
        FAMILY_F_ATTR = Dbserver
                .ColumnFamilyAttr.newBuilder().setSchFamily(Dbserver.SchemaFamily.newBuilder().setName(FAMILY_F)).build();
        FAMILY_G_ATTR = Dbserver
                .ColumnFamilyAttr.newBuilder().setSchFamily(Dbserver.SchemaFamily.newBuilder().setName(FAMILY_G)).build();
    }

    /**
     * Stays null if setup fails before the fid lookup assigns it.
     */
    private static Path tableReplicaBasePath;

    @BeforeClass
    public static void setupTestTableIndexes() throws IOException {
        final Dbserver.TableAttr.Builder tableAttrBuilder = Dbserver.TableAttr.getDefaultInstance().toBuilder();
        tableAttrBuilder.setJson(false);
        // The table must exist before its families are added and its fid and uuid are read.
        FSTests.maprfs().createTable(TEST_TABLE_PATH, null, false, false);
        FSTests.maprfs().createColumnFamily(TEST_TABLE_PATH, FAMILY_F, FAMILY_F_ATTR);
        FSTests.maprfs().createColumnFamily(TEST_TABLE_PATH, FAMILY_G, FAMILY_G_ATTR);

        MapRFileStatus fStatus = FSTests.maprfs().getMapRFileStatus(TEST_TABLE_PATH);

        final byte[] tableUUID = FSTests.maprfs().getTableProperties(TEST_TABLE_PATH).getUuid();

        // The fid string gives each table its own directory under the base path.
        tableReplicaBasePath = new Path(ES_REPLICA_BASE_PATH, fStatus.getFidStr());

        final Path replicaTableParent = new PathBuilder(tableReplicaBasePath).add(ES_REPLICA_CLUSTER_NAME)
                .add(ES_INDEX_NAME).add(ES_TYPE_NAME).build();

        // mkdirs runs only when the directory is missing, so a rerun reuses it.
        if (!FSTests.maprfs().exists(replicaTableParent)) {
            FSTests.maprfs().mkdirs(replicaTableParent);
        }

        final Path replicaTablePath = new Path(replicaTableParent, "config.es");

        // Overwrite is true, so a config.es left by an earlier run is replaced.
        try (FSDataOutputStream out = FSTests.maprfs().create(replicaTablePath, true)) {
            final StringBuilder sb = new StringBuilder();
            sb.append("sink.class.path").append(YAML_SEP).append("/tmp").append('\n');
            sb.append("es.target.name").append(YAML_SEP).append(ES_REPLICA_CLUSTER_NAME).append('\n');
            sb.append("es.index.name").append(YAML_SEP).append(ES_INDEX_NAME).append('\n');
            sb.append("es.index.type").append(YAML_SEP).append(ES_TYPE_NAME).append('\n');
            out.writeBytes(sb.toString());
        }

        // The replica is paused and external, tied to the source table by its uuid, with the
        // cluster name resolved from the replica config path.
        Dbserver.TableReplicaDesc.Builder replBuilder = Dbserver.TableReplicaDesc.newBuilder()
                .setIsPaused(true).setExternal(true).setEncryptonwire(false).setThrottle(false)
                .setTablePath(replicaTablePath.toString()).setTableUuid(ByteString.copyFrom(tableUUID))
                .setReplicaClassName("com.galvitor.fs.external.es.ESSink")
                .setIndexedFields("f:name, f:street;f:city;g,g:age; f")
                .setClusterName(FSTests.maprfs().getClusterNameUnchecked(replicaTablePath.toString()));

        FSTests.maprfs().addTableReplica(TEST_TABLE_PATH, replBuilder.build(), null);
    }

    @AfterClass
    public static void cleanupTestTableIndexes() throws IOException {
        if (FSTests.maprfs().exists(TEST_TABLE_PATH)) {
            FSTests.maprfs().delete(TEST_TABLE_PATH);
        }

        // Recursive deletion runs only when the directory exists and its path starts with the base
        // path.
        if (!FSTests.maprfs().exists(tableReplicaBasePath) || !tableReplicaBasePath.toString()
                .startsWith(TestTableIndexes.ES_REPLICA_BASE_PATH.toString())) {
            return;
        } else {
            FSTests.maprfs().delete(tableReplicaBasePath, true);
        }
    }

    @Test
    public void testGetTableIndexes() throws IllegalArgumentException, IOException {
        final Collection<IndexDesc> tableIndexes = FSTests.mapradmin()
                .getTableExternalIndexes(TestTableIndexes.TEST_TABLE_PATH, false);

        _logger.info(tableIndexes.toString());

        // One descriptor per comma group, consumed in the order the groups appear in the string.
        Assert.assertEquals(3, tableIndexes.size());

        Iterator<IndexDesc> indeItr = tableIndexes.iterator();

        // First group "f:name": one indexed field, and since no whole family is named, both f and
        // g are expected as covered fields.
        IndexDesc IndexDescDep = indeItr.next();

        List<IndexFieldDesc> indexedFields = IndexDescDep.getIndexedFields();


        Assert.assertEquals(1, indexedFields.size());

        IndexFieldDesc indexFieldDesc = indexedFields.get(0);


        Assert.assertEquals("f:name", indexFieldDesc.getFieldName());
        Assert.assertEquals(IndexFieldDesc.Order.Asc, indexFieldDesc.getSortOrder());
        Assert.assertEquals(false, indexFieldDesc.isFunctional());

        Collection<IndexFieldDesc> coveredFields = IndexDescDep.getCoveredFields();

        Assert.assertEquals(2, coveredFields.size());

        Set<String> expectedCoveredFields = ImmutableSet.of(FAMILY_F, FAMILY_G);
        Set<String> actualCoveredFields = Sets.newHashSet();

        for (IndexFieldDesc coveredField : coveredFields) {
            actualCoveredFields.add(coveredField.getFieldName());

            // Covered fields carry no sort order, unlike indexed fields, which default to Asc.
            Assert.assertEquals(IndexFieldDesc.Order.None, coveredField.getSortOrder());
            Assert.assertEquals(false, coveredField.isFunctional());
        }

        Assert.assertEquals(expectedCoveredFields, actualCoveredFields);

        // Disabled is expected true; the replica was added with setIsPaused(true).
        Assert.assertEquals(true, IndexDescDep.isDisabled());
        Assert.assertEquals(true, IndexDescDep.isExternal());
        Assert.assertEquals(false, IndexDescDep.isUnique());
        Assert.assertNull(IndexDescDep.getConnectionString());
        Assert.assertEquals("elastic", IndexDescDep.getSystem());

        // Cluster and index name are expected to equal the values written to config.es, the index
        // name joined as index/type.
        Assert.assertEquals(ES_REPLICA_CLUSTER_NAME, IndexDescDep.getCluster());
        Assert.assertEquals(REPLICA_INDEX_NAME, IndexDescDep.getIndexName());

        // Second group "f:street;f:city;g": three indexed fields in order, and because g is named
        // whole, only f remains covered.
        IndexDescDep = indeItr.next();

        indexedFields = IndexDescDep.getIndexedFields();

        Assert.assertEquals(3, indexedFields.size());


        indexFieldDesc = indexedFields.get(0);

        Assert.assertEquals("f:street", indexFieldDesc.getFieldName());
        Assert.assertEquals(IndexFieldDesc.Order.Asc, indexFieldDesc.getSortOrder());
        Assert.assertEquals(false, indexFieldDesc.isFunctional());

        indexFieldDesc = indexedFields.get(1);

        Assert.assertEquals("f:city", indexFieldDesc.getFieldName());
        Assert.assertEquals(IndexFieldDesc.Order.Asc, indexFieldDesc.getSortOrder());
        Assert.assertEquals(false, indexFieldDesc.isFunctional());

        indexFieldDesc = indexedFields.get(2);

        Assert.assertEquals(FAMILY_G, indexFieldDesc.getFieldName());
        Assert.assertEquals(IndexFieldDesc.Order.Asc, indexFieldDesc.getSortOrder());
        Assert.assertEquals(false, indexFieldDesc.isFunctional());

        coveredFields = IndexDescDep.getCoveredFields();

        Assert.assertEquals(1, coveredFields.size());

        IndexFieldDesc coveredField = coveredFields.iterator().next();

        Assert.assertEquals(FAMILY_F, coveredField.getFieldName());
        Assert.assertEquals(IndexFieldDesc.Order.None, coveredField.getSortOrder());
        Assert.assertEquals(false, coveredField.isFunctional());

        Assert.assertEquals(true, IndexDescDep.isDisabled());
        Assert.assertEquals(true, IndexDescDep.isExternal());
        Assert.assertEquals(false, IndexDescDep.isUnique());
        Assert.assertNull(IndexDescDep.getConnectionString());
        Assert.assertEquals("elastic", IndexDescDep.getSystem());

        Assert.assertEquals(ES_REPLICA_CLUSTER_NAME, IndexDescDep.getCluster());
        Assert.assertEquals(REPLICA_INDEX_NAME, IndexDescDep.getIndexName());

        // Third group "g:age; f": the leading space before f is expected trimmed, and with f named
        // whole only g is covered.
        IndexDescDep = indeItr.next();

        indexedFields = IndexDescDep.getIndexedFields();

        Assert.assertEquals(2, indexedFields.size());

        indexFieldDesc = indexedFields.get(0);

        Assert.assertEquals("g:age", indexFieldDesc.getFieldName());
        Assert.assertEquals(IndexFieldDesc.Order.Asc, indexFieldDesc.getSortOrder());
        Assert.assertEquals(false, indexFieldDesc.isFunctional());

        indexFieldDesc = indexedFields.get(1);

        Assert.assertEquals(FAMILY_F, indexFieldDesc.getFieldName());
        Assert.assertEquals(IndexFieldDesc.Order.Asc, indexFieldDesc.getSortOrder());
        Assert.assertEquals(false, indexFieldDesc.isFunctional());

        coveredFields = IndexDescDep.getCoveredFields();

        Assert.assertEquals(1, coveredFields.size());

        coveredField = coveredFields.iterator().next();

        Assert.assertEquals(FAMILY_G, coveredField.getFieldName());
        Assert.assertEquals(IndexFieldDesc.Order.None, coveredField.getSortOrder());
        Assert.assertEquals(false, coveredField.isFunctional());

        // The same replica-level flags, cluster and index name are expected on every descriptor.
        Assert.assertEquals(true, IndexDescDep.isDisabled());
        Assert.assertEquals(true, IndexDescDep.isExternal());
        Assert.assertEquals(false, IndexDescDep.isUnique());
        Assert.assertNull(IndexDescDep.getConnectionString());
        Assert.assertEquals("elastic", IndexDescDep.getSystem());

        Assert.assertEquals(ES_REPLICA_CLUSTER_NAME, IndexDescDep.getCluster());
        Assert.assertEquals(REPLICA_INDEX_NAME, IndexDescDep.getIndexName());
    }
}
