package com.galvitor.fs.gateway.external;

import static org.junit.Assert.*;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.external.es.EmbeddedESNode;
import com.galvitor.fs.jni.MapRResult;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GatewaySink hands a replicated row to the sink its class loader loads (the default ESSink with
 * DefaultESConverter), which writes it to a real Elasticsearch node. The sink's files live on the
 * cluster file system (the local-directory stand-in); maprcli (stubs/bin) must be on the PATH.
 */
public class GatewaySinkESTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();
  private static Node node;
  private static ClassLoader saved;

  private static void write(File root, String path, String text) throws Exception {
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
    node = EmbeddedESNode.start(dir.newFolder("es").getPath(), "gwes", port);
    File fsRoot = dir.newFolder("maprfs");
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", fsRoot.getPath());
    write(fsRoot, "opt/external/elasticsearch/clusters/t1/config/elasticsearch.yml", "cluster.name: gwes\n");
    write(fsRoot, "opt/external/elasticsearch/clusters/t1/config/transport.yml",
        "transport.client.initial_nodes:\n  - 127.0.0.1:" + port + "\n");
    write(fsRoot, "replicas/r1/config.es", "sink.class.path: /opt/mapr/lib/external\n"
        + "es.target.name: t1\nes.index.name: idx\nes.index.type: doc\n");
    // Hadoop reads core-site.xml through the thread's class loader: the cluster file system as default.
    File site = dir.newFolder("site");
    write(site, "core-site.xml", "<configuration>"
        + "<property><name>fs.defaultFS</name><value>maprfs:///</value></property>"
        + "<property><name>fs.maprfs.impl</name><value>" + MapRFileSystem.class.getName() + "</value></property>"
        + "</configuration>");
    saved = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {site.toURI().toURL()}, saved));
  }

  @AfterClass
  public static void stop() {
    Thread.currentThread().setContextClassLoader(saved);
    if (node != null) {
      node.close();
    }
  }

  /** A row in MapRResult's layout: one family, columns (name, value), one version each. */
  private static MapRResult row(String key, int familyId, String... cols) {
    ByteBuffer b = ByteBuffer.allocate(1024);
    b.putInt(1).putInt(familyId).putInt(cols.length / 2);
    for (int i = 0; i < cols.length; i += 2) {
      byte[] q = cols[i].getBytes(StandardCharsets.UTF_8);
      byte[] v = cols[i + 1].getBytes(StandardCharsets.UTF_8);
      b.putInt(q.length).put(q).putInt(1).putLong(1000L).put((byte) 0).putInt(v.length).put(v);
    }
    byte[] body = new byte[b.position()];
    b.flip();
    b.get(body);
    MapRResult r = new MapRResult();
    r.setRow(key.getBytes(StandardCharsets.UTF_8), body);
    return r;
  }

  @Test
  public void rowReachesElasticsearch() throws Exception {
    GatewaySink sink = new GatewaySink();
    assertEquals(0, sink.OpenStream("/replicas/r1/config.es", null, new int[] {7}, new String[] {"cf"}));
    assertEquals(0, sink.AppendStream(new MapRResult[] {row("row1", 7, "a", "x", "b", "y")}));
    assertEquals(0, sink.CloseStream());
    Map<String, Object> src = node.client().prepareGet("idx", "doc", "row1").get().getSourceAsMap();
    assertEquals("{a=x, b=y}", new java.util.TreeMap<String, Object>((Map<String, Object>) src.get("cf")).toString());
  }
}
