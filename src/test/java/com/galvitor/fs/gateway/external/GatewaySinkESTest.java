package com.galvitor.fs.gateway.external;

import static org.junit.Assert.*;

import com.galvitor.fs.jni.MapRResult;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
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

  @BeforeClass
  public static void start() throws Exception {
    node = EsReplicaFixture.start(dir, "gwes", "r1", "idx", "doc", "");
  }

  @AfterClass
  public static void stop() {
    EsReplicaFixture.stop(node);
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

  /** Two sink classes from one sink jar path: each call gets the class it names. */
  @Test
  public void loadsEachClassNamedForOneJarPath() throws Exception {
    GatewayClassLoader cl = new GatewayClassLoader(GatewaySink.class.getClassLoader());
    String path = "/opt/mapr/lib/external";
    assertEquals("com.galvitor.fs.external.es.ESSink",
        cl.loadClass(path, "com.galvitor.fs.external.es.ESSink").getName());
    assertEquals("com.galvitor.fs.external.es.DefaultESConverter",
        cl.loadClass(path, "com.galvitor.fs.external.es.DefaultESConverter").getName());
  }
}
