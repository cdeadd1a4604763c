package com.galvitor.fs.gateway.external.tools;

import static org.junit.Assert.*;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.external.es.EmbeddedESNode;
import com.galvitor.fs.gateway.external.GatewaySink;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.proto.Dbserver;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
  private static Node node;
  private static ClassLoader saved;
  private static Configuration conf;

  static void write(File root, String path, String text) throws Exception {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @BeforeClass
  public static void start() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    node = EmbeddedESNode.start(dir.newFolder("es").getPath(), "cmpes", port);
    File fsRoot = dir.newFolder("maprfs");
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", fsRoot.getPath());
    write(fsRoot, "opt/external/elasticsearch/clusters/t1/config/elasticsearch.yml", "cluster.name: cmpes\n");
    write(fsRoot, "opt/external/elasticsearch/clusters/t1/config/transport.yml",
        "transport.client.initial_nodes:\n  - 127.0.0.1:" + port + "\n");
    write(fsRoot, "replicas/r1/config.es", "sink.class.path: /opt/mapr/lib/external\n"
        + "es.target.name: t1\nes.index.name: bin\nes.index.type: row\n");
    File site = dir.newFolder("site");
    write(site, "core-site.xml", "<configuration>"
        + "<property><name>fs.defaultFS</name><value>maprfs:///</value></property>"
        + "<property><name>fs.maprfs.impl</name><value>" + MapRFileSystem.class.getName() + "</value></property>"
        + "<property><name>mapreduce.framework.name</name><value>local</value></property>"
        + "<property><name>hadoop.tmp.dir</name><value>/tmp</value></property>"
        + "</configuration>");
    saved = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {site.toURI().toURL()}, saved));
    conf = new Configuration();
  }

  @AfterClass
  public static void stop() {
    Thread.currentThread().setContextClassLoader(saved);
    if (node != null) {
      node.close();
    }
  }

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
    fs.createColumnFamily(t, "cf", Dbserver.SchemaFamily.newBuilder().setName("cf").build());
    MapRHTable table = new MapRHTable();
    table.init(conf, t);
    for (int i = 0; i < 3; i++) {
      put(table, "k" + i, "a", "x" + i);
      put(table, "k" + i, "b", "y" + i);
    }
    MapRResult[] rows = new MapRResult[3];
    for (int i = 0; i < 3; i++) {
      rows[i] = table.get(new MapRGet(Bytes.toBytes("k" + i)));
    }
    GatewaySink sink = new GatewaySink();
    assertEquals(0, sink.OpenStream("/replicas/r1/config.es", null, new int[] {table.getFamilyId("cf")}, new String[] {"cf"}));
    assertEquals(0, sink.AppendStream(rows));
    assertEquals(0, sink.CloseStream());
    node.client().admin().indices().prepareRefresh("bin").get();

    String[] args = {"-src", "/t1", "-dst", "/replicas/r1/config.es"};
    assertEquals(0, ToolRunner.run(new Configuration(conf), new CmpTablesExt(), args));
    put(table, "k1", "b", "changed");
    table.close();
    assertEquals(1, ToolRunner.run(new Configuration(conf), new CmpTablesExt(), args));
  }
}
