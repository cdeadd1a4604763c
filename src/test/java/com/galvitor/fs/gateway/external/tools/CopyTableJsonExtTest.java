package com.galvitor.fs.gateway.external.tools;

import static org.junit.Assert.*;

import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.fs.gateway.external.EsReplicaFixture;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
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
  private static Node node;

  @BeforeClass
  public static void start() throws Exception {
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
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    for (int i = 0; i < 4; i++) {
      t.insertOrReplace("d" + i, MapRDBImpl.newDocument().set("n", i).set("m.s", "v" + i));
    }
    String[] args = {"-src", "/j1", "-dst", "/replicas/j1/config.es"};
    assertEquals(0, ToolRunner.run(new Configuration(conf), new CopyTableJsonExt(), args));
    node.client().admin().indices().prepareRefresh("docs").get();
    Map<String, Object> src = node.client().prepareGet("docs", "doc", "d2").get().getSourceAsMap();
    assertEquals(2, src.get("n"));
    assertEquals("v2", ((Map<?, ?>) src.get("m")).get("s"));

    assertEquals(0, ToolRunner.run(new Configuration(conf), new CmpTablesJsonExt(), args));
    t.insertOrReplace("d3", MapRDBImpl.newDocument().set("n", 30).set("m.s", "v3"));
    t.close();
    assertEquals(1, ToolRunner.run(new Configuration(conf), new CmpTablesJsonExt(), args));
  }
}
