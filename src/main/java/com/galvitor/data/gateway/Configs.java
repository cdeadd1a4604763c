/*
 * Reads one setting at a time from the gateway's settings document. A missing document, a missing
 * key and a JSON null all give the caller's default, and text values are parsed into the requested
 * type.
 */
package com.galvitor.data.gateway;

import org.ojai.Document;
import org.ojai.Value;

/**
 * Typed reads of the gateway's settings document. Settings come from the command line either
 * typed (--port, --auth) or as text (--ssl, -Pkey=value), so text values are parsed.
 */
public final class Configs {
  private Configs() {
  }

  private static Value value(Document config, String key) {
    return config == null ? null : config.getValue(key);
  }

  public static boolean getBoolean(Document config, String key, boolean defaultValue) {
    Value v = value(config, key);
    if (v == null || v.getType() == Value.Type.NULL) {
      return defaultValue;
    }
    if (v.getType() == Value.Type.BOOLEAN) {
      return v.getBoolean();
    }
    // Text goes through parseBoolean, so only "true" in any case is true, and "yes" or "1" give
    // false.
    return Boolean.parseBoolean(v.getString().trim());
  }

  public static int getInt(Document config, String key, int defaultValue) {
    Value v = value(config, key);
    if (v == null || v.getType() == Value.Type.NULL) {
      return defaultValue;
    }
    if (v.getType() == Value.Type.STRING) {
      // Text that is not a whole number throws NumberFormatException instead of falling back to
      // the default.
      return Integer.parseInt(v.getString().trim());
    }
    return v.getInt();
  }

  public static long getLong(Document config, String key, long defaultValue) {
    Value v = value(config, key);
    if (v == null || v.getType() == Value.Type.NULL) {
      return defaultValue;
    }
    if (v.getType() == Value.Type.STRING) {
      return Long.parseLong(v.getString().trim());
    }
    return v.getLong();
  }

  public static String getString(Document config, String key, String defaultValue) {
    Value v = value(config, key);
    if (v == null || v.getType() == Value.Type.NULL) {
      return defaultValue;
    }
    // Non-text values come back as their JSON text.
    return v.getType() == Value.Type.STRING ? v.getString() : v.asJsonString();
  }
}
