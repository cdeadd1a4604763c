/*
 * Singleton pass-through to MapRDbUtils row operations, plus static helpers that turn ints, longs,
 * ASCII strings and booleans into byte arrays and back. Put and Delete first check a test-event
 * switch in S3Server; when it is enabled they throw IOException without touching the table. Get,
 * MultiColumnGet, Exist and GetScanner call straight through. The numeric helpers use ByteBuffer's
 * default big-endian order.
 */
package com.galvitor.fs.cldbs3server.store;

import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldbs3server.S3Server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3ServerDbStore {
   private static final Logger LOG = LogManager.getLogger(S3ServerDbStore.class);
   private static S3ServerDbStore s_instance = null;

   /**
    * Creates the instance on the first call and returns that same instance afterwards.
    */
   public static S3ServerDbStore getInstance() throws Exception {
     if (s_instance == null) {
       s_instance = new S3ServerDbStore();
     }
     return s_instance;
   }

  private S3ServerDbStore() throws Exception {
  }

  public void init() {
  }

  public void Put(MapRDbUtils dbObj, byte[] key, Map<String, byte[]> valueMap) throws Exception {
    // All three Put overloads check event 1600. Throwing before dbObj.Put means the row is not
    // written when the event is on.
    if (S3Server.isTedEventEnabled(1600)) {
      LOG.debug("TED S3_FAIL_PUT_EVENT enabled, failing request.");
      throw new IOException("TED S3_FAIL_PUT_EVENT enabled, failing request.");
    }
    dbObj.Put(key, valueMap);
  }

  public void Put(MapRDbUtils dbObj, byte[] key, byte[] value) throws Exception {
    if (S3Server.isTedEventEnabled(1600)) {
      LOG.debug("TED S3_FAIL_PUT_EVENT enabled, failing request.");
      throw new IOException("TED S3_FAIL_PUT_EVENT enabled, failing request.");
    }
    dbObj.Put(key, value);
  }

  /**
   * Writes the inserted columns and removes the listed columns of the same row in one call.
   */
  public void Put(MapRDbUtils dbObj, byte[] key, 
       Map<String, byte[]> insValueMap, List<String> delColumns) throws Exception {
    if (S3Server.isTedEventEnabled(1600)) {
      LOG.debug("TED S3_FAIL_PUT_EVENT enabled, failing request.");
      throw new IOException("TED S3_FAIL_PUT_EVENT enabled, failing request.");
    }
    dbObj.Put(key, insValueMap, delColumns);
  }

  public byte[] Get(MapRDbUtils dbObj, byte[] key) throws Exception {
    return dbObj.Get(key);
  }

  public Map<String, byte[]> MultiColumnGet(MapRDbUtils dbObj, byte[] key) throws Exception {
    return dbObj.MultiColumnGet(key);
  }

  public void Delete(MapRDbUtils dbObj, byte[] key) throws Exception {
    // Deletes are guarded by a separate event number from Put, so each failure can be switched on
    // independently.
    if (S3Server.isTedEventEnabled(1617)) {
      LOG.debug("TED S3_FAIL_DEL_EVENT enabled, failing request.");
      throw new IOException("TED S3_FAIL_DEL_EVENT enabled, failing request.");
    }
    dbObj.Delete(key);
  }

  public boolean Exist(MapRDbUtils dbObj, byte[] key) throws Exception {
    return dbObj.Exist(key);
  }

  public S3ServerDbScanner GetScanner(MapRDbUtils dbObj) throws Exception {
    return new S3ServerDbScanner(dbObj);
  }

  /**
   * Always four bytes, big-endian; for example, 258 becomes {0, 0, 1, 2}.
   */
  public static byte[] getBytesFromInteger(int value) {
    return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
  }

  /**
   * Reads the first four bytes. A shorter array throws BufferUnderflowException, and any extra
   * bytes are ignored.
   */
  public static int getIntegerFromBytes(byte[] bytes) {
    return ByteBuffer.wrap(bytes).getInt();
  }

  /**
   * Always eight bytes, big-endian; for example, 1L becomes seven zero bytes followed by 1.
   */
  public static byte[] getBytesFromLong(long value) {
    return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
  }

  public static long getLongFromBytes(byte[] bytes) {
    return ByteBuffer.wrap(bytes).getLong();
  }

  /**
   * Characters outside ASCII are encoded as '?', so such strings do not round-trip.
   */
  public static byte[] getBytesFromAsciiString(String value) {
    return value.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
  }

  /**
   * Bytes above 127 decode to the Unicode replacement character.
   */
  public static String getAsciiStringFromBytes(byte[] bytes) {
    return new String(bytes, java.nio.charset.StandardCharsets.US_ASCII);
  }

  /**
   * A single byte: 1 for true, 0 for false.
   */
  public static byte[] getBytesFromBoolean(boolean value) {
    int iVal = 0;
    if (value) {
      iVal = 1;
    }
    return ByteBuffer.allocate(Byte.BYTES).put((byte) iVal).array();
  }

  public static boolean getBooleanFromBytes(byte[] bytes) {
    // Only the first byte is read, so any value other than 1 (for example 2) gives false. An empty
    // array throws BufferUnderflowException.
    byte b = ByteBuffer.wrap(bytes).get();
    return b == 1;
  }
}
