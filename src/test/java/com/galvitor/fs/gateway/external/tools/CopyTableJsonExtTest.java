/*
 * Runs CopyTableJsonExt as a Hadoop tool to copy a freshly made JSON table into the node's index,
 * then refreshes the index and fetches documents to check their fields. The first test also runs
 * CmpTablesJsonExt: 0 on the faithful copy, 1 after a document is rewritten. The second test
 * writes its own replica config file under the local file-system directory. It then addresses that
 * replica with -target, -index and -type instead of -dst.
 */
package com.galvitor.fs.gateway.external.tools;

import static org.junit.Assert.*;

import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.gateway.external.EsReplicaFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;
import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CopyTableJsonExt copies a JSON table of the client stand-in into a real Elasticsearch node
 * (map-only job, local job runner); CmpTablesJsonExt then finds both equal, and unequal once a
 * document changes in the table. Needs maprcli (stubs/bin) on the PATH.
 */
public class CopyTableJsonExtTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();
  /**
   * Elasticsearch node shared by both tests; each test uses a different table and document type,
   * so the tests stay independent.
   */
  private static Node node;

  @BeforeClass
  public static void start() throws Exception {
    // The Hadoop properties in the last argument run the copy and compare jobs in the local job
    // runner.
    node = EsReplicaFixture.start(dir, "jses", "j1", "docs", "doc",
        "<property><name>mapreduce.framework.name</name><value>local</value></property>"
            + "<property><name>hadoop.tmp.dir</name><value>/tmp</value></property>");
  }

  @AfterClass
  public static void stop() {
    EsReplicaFixture.stop(node);
  }

  @Test
  public void copiedTableMatchesUntilItChanges() throws Exception {
    Configuration conf = new Configuration();
    Table t = new AdminImpl(conf).createTable("/j1");
    // Buffered writes are turned off so the inserts are in the table before the copy job scans it.
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    for (int i = 0; i < 4; i++) {
      // Four documents d0..d3 with n=i and a nested m.s; d2, for example, is {n: 2, m: {s: "v2"}}.
      t.insertOrReplace("d" + i, MapRDBImpl.newDocument().set("n", i).set("m.s", "v" + i));
    }
    String[] args = {"-src", "/j1", "-dst", "/replicas/j1/config.es"};
    assertEquals(0, ToolRunner.run(new Configuration(conf), new CopyTableJsonExt(), args));
    node.client().admin().indices().prepareRefresh("docs").get();
    Map<String, Object> src = node.client().prepareGet("docs", "doc", "d2").get().getSourceAsMap();
    // The source map holds JSON integers as Integer, so this compares the boxed value 2 with an
    // Integer.
    assertEquals(2, src.get("n"));
    assertEquals("v2", ((Map<?, ?>) src.get("m")).get("s"));

    assertEquals(0, ToolRunner.run(new Configuration(conf), new CmpTablesJsonExt(), args));
    // The index still has d3 with n=3, so rewriting it with n=30 makes the second comparison
    // return 1.
    t.insertOrReplace("d3", MapRDBImpl.newDocument().set("n", 30).set("m.s", "v3"));
    t.close();
    assertEquals(1, ToolRunner.run(new Configuration(conf), new CmpTablesJsonExt(), args));
  }

  /** A second run in the same JVM names its replica by target, index and type instead of -dst. */
  @Test
  public void copiesAgainToTheReplicaNamedByTargetIndexAndType() throws Exception {
    Configuration conf = new Configuration();
    Table t = new AdminImpl(conf).createTable("/j2");
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    t.insertOrReplace("e1", MapRDBImpl.newDocument().set("n", 1));
    t.close();
    assertEquals(0, ToolRunner.run(new Configuration(conf), new CopyTableJsonExt(),
        new String[] {"-src", "/j2", "-dst", "/replicas/j1/config.es"}));
    MapRHTable h = new MapRHTable();
    h.init(conf, new Path("/j2"));
    // The table's attribute string names the directory that holds this table's replicas. The
    // config file goes to replicas/<that>/t1/docs/doc2/config.es under the local directory, the
    // path that -target t1 -index docs -type doc2 must resolve to.
    String fid = h.getMapRFS().openTable(new Path("/j2"), h).attrs().toString();
    h.close();
    File replica = new File(System.getProperty("maprfs.local.dir"),
        "opt/external/elasticsearch/replicas/" + fid + "/t1/docs/doc2/config.es");
    replica.getParentFile().mkdirs();
    // The file names the sink class path, then target t1, index docs and type doc2, matching the
    // flags of the run below; type doc2 keeps e1 apart from the first test's documents.
    Files.write(replica.toPath(), ("sink.class.path: /opt/mapr/lib/external\nes.target.name: t1\n"
        + "es.index.name: docs\nes.index.type: doc2\n").getBytes(StandardCharsets.UTF_8));
    assertEquals(0, ToolRunner.run(new Configuration(conf), new CopyTableJsonExt(),
        new String[] {"-src", "/j2", "-target", "t1", "-index", "docs", "-type", "doc2"}));
    node.client().admin().indices().prepareRefresh("docs").get();
    // Finding e1 under doc2 with n=1 shows that the run took its destination from the target,
    // index and type flags.
    assertEquals(1, node.client().prepareGet("docs", "doc2", "e1").get().getSourceAsMap().get("n"));
  }
}
