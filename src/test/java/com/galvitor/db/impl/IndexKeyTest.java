/*
 * Builds the index row key for a hashed index with three partitions over a field cast to INT, then
 * takes the key apart with IndexRowKeyDecoder. The checks cover the hash prefix, the cast
 * component and the primary key at the end. A value that cannot be cast produces a key whose
 * component carries an error id and whose partition short is -1.
 */
package com.galvitor.db.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.db.impl.index.IndexDescImpl;
import com.galvitor.db.impl.index.IndexFieldDescImpl;
import com.galvitor.db.indexrowkeyfmt.IndexRowKeyDecoder;
import com.galvitor.fs.proto.Dbserver;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.ojai.FieldPath;

/** The index row keys table writes make for a hashed index on $CAST(a@INT). */
public class IndexKeyTest {

  /**
   * A fresh decoder is built for each call, so each assertion decodes the key from the start.
   */
  private static IndexRowKeyDecoder decode(byte[] key) {
    IndexRowKeyDecoder d = new IndexRowKeyDecoder(true);
    d.init(new boolean[] {false});
    d.setRowKey(key);
    return d;
  }

  @Test
  public void castValueHashedKeyAndErrorKey() {
    Dbserver.SIndexInfo si = Dbserver.SIndexInfo.newBuilder().setHashed(true).setNumHashPartitions(3)
        .addIndexedFields(Dbserver.SIndexInfo.FieldInfo.newBuilder().setMapInfo(Dbserver.MapInfo.newBuilder()
            .setType(Dbserver.SIndexInfo.MappingType.CAST).setCastType("INT"))).build();
    IndexDescImpl desc = new IndexDescImpl.Builder().setHashed(true, 3).setSIndexInfo(si)
        .addIndexedField(new IndexFieldDescImpl(FieldPath.parseFrom("a"), 0, Dbserver.SIndexInfo.SIndexOrder.ASC, true, false))
        .build();
    byte[] pk = "k1".getBytes();

    // The string "1357" becomes the int component 1357, as the decoded value confirms.
    byte[] key = MapRDBTableImpl.indexKey(desc, pk, MapRDBImpl.newDocument().set("a", "1357"));
    // Byte 0 holds 15, and bytes 1 and 2 hold a big-endian short that must be below the partition
    // count of 3.
    assertEquals(15, key[0]);
    assertTrue(ByteBuffer.wrap(key, 1, 2).getShort() < 3);
    assertEquals(1357, decode(key).getComponent(0).getInt());
    assertArrayEquals(pk, decode(key).getPrimaryTableRowKey());

    // an array can't be cast: the key is an error key, hashed after all partitions
    byte[] err = MapRDBTableImpl.indexKey(desc, pk, MapRDBImpl.newDocument().set("a", Arrays.asList(1, 2)));
    assertEquals(-1, ByteBuffer.wrap(err, 1, 2).getShort());
    // The error component reports id 2 for the array, and the primary key is still appended after
    // it.
    assertEquals(2, decode(err).getComponent(0).getError().id);
    assertArrayEquals(pk, decode(err).getPrimaryTableRowKey());
  }
}
