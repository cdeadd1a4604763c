/*
 * Builds keys and random field values for test data. The two shorter buildKey overloads pass fixed
 * defaults to the three-argument form, which hashes the number unless ordered inserts are asked
 * for. buildValues fills each field with random bytes from one generator shared by all calls and
 * seeded with the clock.
 */
package com.galvitor.db.tests.utils;

import com.galvitor.utils.Crypto;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class DataUtil {
  private static final Random rand = new Random(System.currentTimeMillis());

  public static String buildKey(long keynum) {
    return buildKey(keynum, "user", false);
  }

  public static String buildKey(long keynum, String keyPrefix) {
    return buildKey(keynum, keyPrefix, false);
  }

  public static String buildKey(long keynum, String keyPrefix,
      boolean orderedinserts) {

    // With orderedinserts true the key is only prefix plus number, for example buildKey(7, "user",
    // true) gives "user7", so keys keep numeric order.
    if (!orderedinserts) {
      // This forces keys to have a standard hashed distribution
      keynum = Crypto.fnvHash64(keynum);
    }
    return keyPrefix + keynum;
  }

  public static Map<String, ByteBuffer> buildValues(int fieldcount,
      int fieldlength) {
    Map<String, ByteBuffer> values = new HashMap<String, ByteBuffer>();

    for (int i = 0; i < fieldcount; i++) {
      String fieldkey = "field" + i;
      ByteBuffer data = ByteBuffer.allocate(fieldlength);
      // The array backs the buffer, so filling it leaves position at zero and all fieldlength
      // bytes readable.
      rand.nextBytes(data.array());
      values.put(fieldkey, data);
    }

    return values;
  }
}
