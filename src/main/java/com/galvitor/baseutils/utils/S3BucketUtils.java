package com.galvitor.baseutils.utils;

import java.util.regex.Pattern;

/**
 * Bucket name rules of the S3 service: 3 to 63 characters of lower-case letters, digits, '.'
 * and '-', starting and ending with a letter or digit, no "..", and not shaped like an IPv4
 * address. Names starting with the internal prefix are reserved.
 */
public class S3BucketUtils {
  public static final int BUCKET_NAME_MIN_LEN = 3;
  public static final int BUCKET_NAME_MAX_LEN = 63;
  public static final String RESERVED_BUCKET_PREFIX = ".internal";
  private static final String VALID_CHARS = "a-z 0-9 . -";

  private static final Pattern VALID =
      Pattern.compile("[a-z0-9][a-z0-9.-]*[a-z0-9]");
  private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

  public static String getValidName() {
    return VALID_CHARS;
  }

  public static boolean isValidBucketName(String name) {
    if (name == null || name.length() < BUCKET_NAME_MIN_LEN
        || name.length() > BUCKET_NAME_MAX_LEN) {
      return false;
    }
    if (!VALID.matcher(name).matches() || name.contains("..")) {
      return false;
    }
    return !IPV4.matcher(name).matches();
  }

  public static boolean isReservedBucketName(String name) {
    return name != null && name.startsWith(RESERVED_BUCKET_PREFIX);
  }
}
