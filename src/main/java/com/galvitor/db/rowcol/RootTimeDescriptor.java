package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

/**
 * Root time section of a rowcol buffer: a flag byte; when 1, the row's base time follows as
 * (long time, int uniq). The row time is written only when the context stores it (bulk load).
 */
public class RootTimeDescriptor {

  public static void serialize(ByteWriter w, SerializationContext context) {
    if (context.storeRowTS()) {
      TimeAndUniq t = context.getBaseTime();
      if (t == null) {
        t = new TimeAndUniq(System.currentTimeMillis(), 0);
      }
      w.put((byte) 1).putLong(t.getTime()).putInt(t.getUniq());
    } else {
      w.put((byte) 0);
    }
  }

  public static void deserialize(ByteBuffer input, SerializationContext context) {
    if (input.get() != 0) {
      long time = input.getLong();
      int uniq = input.getInt();
      context.setBaseTime(time, uniq);
    }
  }
}
