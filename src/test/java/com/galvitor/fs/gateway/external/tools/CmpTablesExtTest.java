/*
 * Builds a one-family binary table with three two-column rows, reads them back and pushes them
 * through GatewaySink into the Elasticsearch index set up by EsReplicaFixture. It then runs
 * CmpTablesExt twice with the same -src and -dst: 0 means table and index agree, 1 that they
 * differ. The order matters: close the sink and refresh the index before the first comparison, and
 * make the changing put before the second.
 */
package com.galvitor.fs.gateway.external.tools;

import static org.junit.Assert.*;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.gateway.external.EsReplicaFixture;
import com.galvitor.fs.gateway.external.GatewaySink;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.proto.Dbserver;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A binary table in the client stand-in is replicated row by row through GatewaySink into a real
 * Elasticsearch node; CmpTablesExt (a map-only job in the local job runner) then finds the two equal,
 * and unequal once a cell changes in the table. Needs maprcli (stubs/bin) on the PATH.
 */
public class CmpTablesExtTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();
  /**
   * Elasticsearch node shared by the whole class; started once in start and stopped once in stop.
   */
  private static Node node;
  /**
   * Base configuration shared by start and the test; each ToolRunner run below gets its own copy,
   * so settings made during one run stay out of the next.
   */
  private static Configuration conf;

  @BeforeClass
  public static void start() throws Exception {
    // The last argument carries Hadoop properties that select the local job runner and a scratch
    // directory for the comparison job; "bin" is the index that is refreshed after replication.
    node = EsReplicaFixture.start(dir, "cmpes", "r1", "bin", "row",
        "<property><name>mapreduce.framework.name</name><value>local</value></property>"
            + "<property><name>hadoop.tmp.dir</name><value>/tmp</value></property>");
    conf = new Configuration();
  }

  @AfterClass
  public static void stop() {
    EsReplicaFixture.stop(node);
  }

  /**
   * Writes one cell of family cf in row key, at the default maximum stamp, as a whole-row put.
   */
  private static void put(MapRHTable t, String key, String col, String value) throws Exception {
    t.syncPut(new MapRPut(Bytes.toBytes(key), t.getFamilyId("cf"), new byte[][] {Bytes.toBytes(col)},
        new byte[][] {Bytes.toBytes(value)}, MapRConstants.RowConstants.DEFAULT_MAX_STAMP,
        MapRConstants.PutConstants.TYPE_PUT_ROW));
  }

  @Test
  public void replicatedTableMatchesUntilItChanges() throws Exception {
    MapRFileSystem fs = (MapRFileSystem) FileSystem.get(URI.create("maprfs:///"), conf);
    Path t = new Path("/t1");
    fs.createTable(t);
    // The family has to exist before the table handle is opened, since getFamilyId("cf") is
    // resolved through it.
    fs.createColumnFamily(t, "cf", Dbserver.SchemaFamily.newBuilder().setName("cf").build());
    MapRHTable table = new MapRHTable();
    table.init(conf, t);
    // Three rows k0..k2, each with a=x<i> and b=y<i>; for example k1 holds a=x1 and b=y1.
    for (int i = 0; i < 3; i++) {
      put(table, "k" + i, "a", "x" + i);
      put(table, "k" + i, "b", "y" + i);
    }
    // Rows are read back so the sink receives them in the result layout the table itself produces.
    MapRResult[] rows = new MapRResult[3];
    for (int i = 0; i < 3; i++) {
      rows[i] = table.get(new MapRGet(Bytes.toBytes("k" + i)));
    }
    GatewaySink sink = new GatewaySink();
    // The family id passed must be the table's id for cf, paired position by position with the
    // name "cf".
    assertEquals(0, sink.OpenStream("/replicas/r1/config.es", null, new int[] {table.getFamilyId("cf")}, new String[] {"cf"}));
    assertEquals(0, sink.AppendStream(rows));
    assertEquals(0, sink.CloseStream());
    // A refresh makes the newly indexed documents visible before CmpTablesExt reads the index.
    node.client().admin().indices().prepareRefresh("bin").get();

    String[] args = {"-src", "/t1", "-dst", "/replicas/r1/config.es"};
    assertEquals(0, ToolRunner.run(new Configuration(conf), new CmpTablesExt(), args));
    // Changing k1's b after replication leaves the index behind the table, so the second run must
    // return 1.
    put(table, "k1", "b", "changed");
    table.close();
    assertEquals(1, ToolRunner.run(new Configuration(conf), new CmpTablesExt(), args));
  }
}
