/*
 * Round-trips one sample document through the row codec, both as a single buffer and split over
 * two column families. The sample holds each scalar kind, nested paths, an array containing a
 * null, and an explicit null. The decoded document must equal the sample, and the id comes back
 * only when a row key is passed to decode. A projection must return just the named paths. The
 * numeric getters are also checked for converting between number types.
 */
package com.galvitor.db.rowcol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.galvitor.db.impl.IdCodec;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.exceptions.TypeException;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

public class RowcolCodecTest {

  private static DBDocumentImpl sample() {
    DBDocumentImpl doc = new DBDocumentImpl();
    doc.setId("row1");
    // -1L << 40 is -1099511627776, a long outside int range.
    doc.set("s", "text").set("i", 7).set("l", -1L << 40).set("d", 2.5).set("b", true)
       .set("bin", new byte[] {1, 2, 3}).set("dec", new BigDecimal("-12.345"))
       .set("date", ODate.parse("1994-05-27")).set("time", OTime.parse("12:34:56.789"))
       .set("ts", new OTimestamp(1234567890123L)).set("a.b.c", "deep").set("a.n", (short) 3)
       .set("arr", Arrays.asList(1, "two", null));
    doc.setNull("nul");
    return doc;
  }

  @Test
  public void testEncodeDecodeRoundTrip() {
    DBDocumentImpl doc = sample();
    ByteBuffer buf = RowcolCodec.encode(doc);
    Document back = RowcolCodec.decode(buf, IdCodec.encode("row1"), false, false, true);
    assertEquals(doc, back);
    // the id travels in the row key only
    assertNull(RowcolCodec.decode(buf).getId());
  }

  @Test
  public void testNumericGettersConvert() {
    DBDocumentImpl doc = sample();
    // getInt on 2.5 gives 2, dropping the fraction.
    assertEquals(2, doc.getInt("d"));
    assertEquals(7L, doc.getLong("i"));
    assertEquals(-12.345, doc.getDouble("dec"), 0);
    try {
      doc.getInt("s");
      fail("a string is not a number");
    } catch (TypeException e) {
      // expected
    }
  }

  @Test
  public void testTwoFamiliesAndProjection() {
    DBDocumentImpl doc = sample();
    Map<FieldPath, Integer> families = new LinkedHashMap<>();
    // FieldPath.EMPTY is assigned family 0 and a.b family 1; each family the encoder returns must
    // carry the SET action.
    families.put(FieldPath.EMPTY, 0);
    families.put(FieldPath.parseFrom("a.b"), 1);
    Map<Integer, String> names = new HashMap<>();
    names.put(0, "default");
    names.put(1, "cf1");

    SerializedFamilyInfo[] infos = RowcolCodec.encode(doc, families);
    Map<Integer, ByteBuffer> bufs = new HashMap<>();
    for (SerializedFamilyInfo info : infos) {
      assertEquals(SerializationAction.SET, info.getAction());
      bufs.put(info.getFamilyId(), info.getByteBuffer());
    }
    DBDocumentImpl back = RowcolCodec.decode(bufs, families, names, IdCodec.encode("row1"),
        false, false, false, false, null, null);
    assertEquals(doc, back);

    DBDocumentImpl projected = RowcolCodec.decode(bufs, families, names, IdCodec.encode("row1"),
        true, false, false, false, new String[] {"a.b.c", "i"}, null);
    assertEquals("deep", projected.getString("a.b.c"));
    assertEquals(7, projected.getInt("i"));
    assertFalse(projected.keySet().contains("s"));
  }
}
