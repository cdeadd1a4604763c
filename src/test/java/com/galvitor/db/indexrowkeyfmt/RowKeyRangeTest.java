/*
 * Checks the row key ranges that the index row key encoder builds for EQUAL, GREATER and
 * LESS_OR_EQUAL on one component. Each range must hold exactly the expected encoded keys, in both
 * ascending and descending order. Keys for 5, 7 and 9 are encoded with the same primary key. Each
 * key is then tested against each range with an unsigned byte compare.
 */
package com.galvitor.db.indexrowkeyfmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.rowcol.DBValueBuilderImpl;
import com.galvitor.fs.proto.Dbfilters.CompareOpProto;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RowKeyRangeTest {

  private static byte[] key(IndexRowKeyEncoder enc, int v) {
    // Resetting the components first lets one encoder be reused across calls. The buffer is sized
    // by the estimate and trimmed to the length that getRowKey returns.
    enc.resetComponents();
    enc.setComponent(0, v);
    enc.setPrimaryKey("k");
    byte[] buf = new byte[enc.getEstimatedEncodingSize()];
    return Arrays.copyOf(buf, enc.getRowKey(buf));
  }

  private static int cmp(byte[] a, byte[] b) {
    for (int i = 0; i < Math.min(a.length, b.length); i++) {
      if (a[i] != b[i]) {
        // Masking with 0xff compares unsigned, so 0x80 sorts after 0x7f; if one key is a prefix of
        // the other, the shorter one sorts first.
        return (a[i] & 0xff) - (b[i] & 0xff);
      }
    }
    return a.length - b.length;
  }

  private static boolean inRange(ConditionNode.RowkeyRange r, byte[] k) {
    // The start row is inclusive and the stop row exclusive; an empty stop row means no upper
    // bound.
    return cmp(r.getStartRow(), k) <= 0 && (r.getStopRow().length == 0 || cmp(k, r.getStopRow()) < 0);
  }

  @Test
  public void testScanRangesSelectTheMatchingKeys() {
    for (boolean desc : new boolean[] {false, true}) {
      IndexRowKeyEncoder enc = new IndexRowKeyEncoder(new boolean[] {desc});
      byte[] k5 = key(enc, 5), k7 = key(enc, 7), k9 = key(enc, 9);
      List<ConditionNode.RowkeyRange> eq = enc.getRowKeyRange(CompareOpProto.EQUAL,
          DBValueBuilderImpl.KeyValueBuilder.initFrom(7), 0);
      assertEquals(1, eq.size());
      assertTrue(inRange(eq.get(0), k7) && !inRange(eq.get(0), k5) && !inRange(eq.get(0), k9));
      ConditionNode.RowkeyRange gt = enc.getRowKeyRange(CompareOpProto.GREATER,
          DBValueBuilderImpl.KeyValueBuilder.initFrom(7), 0).get(0);
      assertTrue(inRange(gt, k9) && !inRange(gt, k7) && !inRange(gt, k5));
      ConditionNode.RowkeyRange le = enc.getRowKeyRange(CompareOpProto.LESS_OR_EQUAL,
          DBValueBuilderImpl.KeyValueBuilder.initFrom(7), 0).get(0);
      assertTrue(inRange(le, k5) && inRange(le, k7) && !inRange(le, k9));
    }
  }
}
