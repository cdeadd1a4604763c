package com.galvitor.fs.gateway.external;

import static org.junit.Assert.*;

import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBList;
import com.galvitor.db.rowcol.InsertContext;
import com.galvitor.db.rowcol.KeyValue;
import com.galvitor.db.rowcol.SerializationContext;
import com.galvitor.db.rowcol.TimeDescriptor;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRResult;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.elasticsearch.node.Node;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ojai.FieldPath;

/**
 * JSON rows handed to GatewaySink (as the gateway hands them: the row of the table stand-in) reach
 * a real Elasticsearch node through ESSink and the JSON converter: a replaced document, then an
 * update that deletes a field (delete_fields script), appends to an array (add_to_arrays script)
 * and sets a value, then a row delete. Needs maprcli (stubs/bin) on the PATH.
 */
public class GatewaySinkJsonESTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();
  private static Node node;

  @BeforeClass
  public static void start() throws Exception {
    node = EsReplicaFixture.start(dir, "gwjs", "j1", "jidx", "doc", "");
  }

  @AfterClass
  public static void stop() {
    EsReplicaFixture.stop(node);
  }

  /** A row whose one whole-family cell (family 1) holds the document's rowcol bytes. */
  private static MapRResult row(String id, ByteBuffer rowcol) {
    byte[] v = new byte[rowcol.remaining()];
    rowcol.duplicate().get(v);
    ByteBuffer b = ByteBuffer.allocate(37 + v.length);
    b.putInt(1).putInt(1).putInt(1).putInt(0).putInt(1).putLong(1000L).put((byte) 0).putInt(v.length).put(v);
    MapRResult r = new MapRResult();
    r.setRow(key(id), b.array());
    return r;
  }

  private static byte[] key(String id) {
    ByteBuffer k = IdCodec.encode(id);
    byte[] key = new byte[k.remaining()];
    k.get(key);
    return key;
  }

  @Test
  public void replaceUpdateAndDeleteReachElasticsearch() throws Exception {
    Configuration conf = new Configuration();
    Table t = new AdminImpl(conf).createTable("/j1");
    t.setOption(Table.TableOption.BUFFERWRITE, false);
    t.insertOrReplace("j1", MapRDBImpl.newDocument().set("s", "v").set("a.x", 1).set("a.y", 2)
        .setArray("arr", new int[] {1, 2}));
    t.insertOrReplace("j2", MapRDBImpl.newDocument().set("s", "gone"));
    t.close();
    MapRHTable h = new MapRHTable();
    h.init(conf, new Path("/j1"));
    MapRResult j1 = h.get(new MapRGet(key("j1")));
    MapRResult j2 = h.get(new MapRGet(key("j2")));
    assertEquals(1, h.getFamilyId("default"));
    h.close();

    // the update: s set, a.y deleted, 3 appended to arr
    DBDocumentImpl u = (DBDocumentImpl) MapRDBImpl.newDocument().set("s", "w").set("a.y", (String) null)
        .setArray("arr", new int[] {3});
    TimeDescriptor.setUpdateTimeValid(u);
    TimeDescriptor.setUpdateTimeValid(u.getKeyValue("s"));
    TimeDescriptor.setUpdateTimeValid(u.getKeyValue("a"));
    TimeDescriptor.setDeleteTimeValid(u.getKeyValue(FieldPath.parseFrom("a.y")));
    TimeDescriptor.setUpdateTimeValid(u.getKeyValue("arr"));
    for (KeyValue e : ((DBList) u.getKeyValue("arr")).list) {
      e.opType = (byte) InsertContext.OpType.APPEND.ordinal();
    }
    Map<FieldPath, Integer> paths = Collections.singletonMap(FieldPath.EMPTY, 1);
    // encoded as a mutation is (not as a whole document)
    MapRResult update = row("j1", new SerializationContext().serializeFamilies(u, paths)
        .getSerializedBuffers()[0].getByteBuffer());

    GatewaySink sink = new GatewaySink();
    assertEquals(0, sink.OpenStream("/replicas/j1/config.es", null, new int[] {1}, new String[] {"default"},
        new String[] {""}, true));
    assertEquals(0, sink.AppendStream(new MapRResult[] {j1, j2, update}));
    assertEquals(0, sink.FlushStream());
    node.client().admin().indices().prepareRefresh("jidx").get();
    assertTrue(node.client().prepareGet("jidx", "doc", "j2").get().isExists());
    j2.setIsDelete(true);
    assertEquals(0, sink.AppendStream(new MapRResult[] {j2}));
    assertEquals(0, sink.CloseStream());

    assertFalse(node.client().prepareGet("jidx", "doc", "j2").get().isExists());
    Map<String, Object> src = node.client().prepareGet("jidx", "doc", "j1").get().getSourceAsMap();
    assertEquals("w", src.get("s"));
    assertEquals("{x=1}", src.get("a").toString());
    assertEquals("[1, 2, 3]", src.get("arr").toString());
  }
}
