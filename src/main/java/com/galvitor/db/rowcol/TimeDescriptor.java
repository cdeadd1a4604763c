/*
 * Reads and writes the per-field time flags byte of the rowcol format, kept in a KeyValue's
 * timeDescriptor. serialize writes one byte and never sets HAS_TIMES, so no times follow it.
 * deserialize keeps the three valid bits on the KeyValue and, when HAS_TIMES is set, reads three
 * (long, int) pairs into the context's base or per-field arrays, chosen by isRoot.
 */
package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;

/**
 * Per-field time section of the rowcol format: one flags byte telling which of the create, update
 * and delete times are valid for the field; with HAS_TIMES set, the three times follow as
 * (long time, int uniq) each.
 */
public class TimeDescriptor {
  public static final byte CREATE_TIME_VALID = 0x1;
  public static final byte UPDATE_TIME_VALID = 0x2;
  public static final byte DELETE_TIME_VALID = 0x4;
  public static final byte HAS_TIMES = 0x8;

  public enum TimeStampState {
    NOT_SET, SET, INHERITED
  }

  public static boolean isCreateTimeValid(KeyValue kv) {
    return (kv.timeDescriptor & CREATE_TIME_VALID) != 0;
  }

  public static boolean isUpdateTimeValid(KeyValue kv) {
    return (kv.timeDescriptor & UPDATE_TIME_VALID) != 0;
  }

  public static boolean isDeleteTimeValid(KeyValue kv) {
    return (kv.timeDescriptor & DELETE_TIME_VALID) != 0;
  }

  public static void setCreateTimeValid(KeyValue kv) {
    kv.timeDescriptor |= CREATE_TIME_VALID;
  }

  public static void setUpdateTimeValid(KeyValue kv) {
    kv.timeDescriptor |= UPDATE_TIME_VALID;
  }

  public static void setDeleteTimeValid(KeyValue kv) {
    kv.timeDescriptor |= DELETE_TIME_VALID;
  }

  public static void serialize(KeyValue kv, ByteWriter w) {
    // HAS_TIMES is masked out, so the written section is always exactly one byte.
    w.put((byte) (kv.timeDescriptor & (CREATE_TIME_VALID | UPDATE_TIME_VALID | DELETE_TIME_VALID)));
  }

  public static void deserialize(KeyValue kv, ByteBuffer input, SerializationContext context) {
    deserialize(kv, input, context, false);
  }

  public static void deserialize(KeyValue kv, ByteBuffer input, SerializationContext context, boolean isRoot) {
    byte flags = input.get();
    if (kv != null) {
      // Example: flags 0x0B keeps 0x03 (create and update valid) and also means times follow.
      kv.timeDescriptor = (byte) (flags & (CREATE_TIME_VALID | UPDATE_TIME_VALID | DELETE_TIME_VALID));
    }
    if ((flags & HAS_TIMES) != 0) {
      TimeAndUniq[] times = isRoot ? context.getBaseCudTime() : context.getCudTime();
      TimeStampState[] states = isRoot ? context.getBaseCudTimeState() : context.getCudTimeState();
      // All three pairs, 36 bytes, are read even when they are not stored, so the buffer always
      // ends up past this section.
      for (int i = 0; i < 3; i++) {
        long time = input.getLong();
        int uniq = input.getInt();
        if (context.getDecodeTimestamp() && times != null) {
          times[i].setTime(time);
          times[i].setUniq(uniq);
          states[i] = TimeStampState.SET;
        }
      }
    }
  }
}
