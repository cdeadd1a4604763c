// Stand-in for the server's $CAST of a functional index field: the value an index row holds for a field cast to a type.
package com.galvitor.db.impl;

import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.ojai.Value;
import org.ojai.types.ODate;
import org.ojai.types.OTime;
import org.ojai.types.OTimestamp;

/**
 * Casts a document value to the type of a "$CAST(field@TYPE)" index field: INT, LONG, FLOAT,
 * DOUBLE, STRING or STRING(n) (cut to n characters), BOOLEAN, DATE, TIME, TIMESTAMP. Numbers
 * narrow as Java casts do; strings and binary text are parsed; times count milliseconds since the
 * epoch (a time of day, a date whole UTC days). A NULL stays NULL.
 */
public final class IndexCast {
  private static final long DAY = 86400000L;
  private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

  private IndexCast() {
  }

  /** The cast value; IllegalArgumentException when the value can't be cast (maps, arrays, bad text). */
  public static Value cast(Value v, String type) {
    if (v.getType() == Value.Type.NULL) {
      return v;
    }
    String t = type.trim().toUpperCase();
    switch (t.replaceAll("\\(.*", "")) {
    case "INT": return KeyValueBuilder.initFrom(number(v).intValue());
    case "LONG": return KeyValueBuilder.initFrom(number(v).longValue());
    case "FLOAT": return KeyValueBuilder.initFrom(number(v).floatValue());
    case "DOUBLE": return KeyValueBuilder.initFrom(number(v).doubleValue());
    case "STRING":
      String s = string(v);
      int n = t.contains("(") ? Integer.parseInt(t.replaceAll(".*\\((\\d+)\\)?", "$1")) : s.length();
      return KeyValueBuilder.initFrom(s.substring(0, Math.min(n, s.length())));
    case "BOOLEAN": return KeyValueBuilder.initFrom(bool(v));
    case "TIMESTAMP": return KeyValueBuilder.initFrom(new OTimestamp(millis(v)));
    case "DATE": return KeyValueBuilder.initFrom(v.getType() == Value.Type.DATE ? v.getDate()
        : isText(v) ? ODate.parse(text(v).trim()) : ODate.fromDaysSinceEpoch((int) Math.floorDiv(millis(v), DAY)));
    case "TIME": return KeyValueBuilder.initFrom(v.getType() == Value.Type.TIME ? v.getTime()
        : isText(v) ? OTime.parse(text(v).trim()) : OTime.fromMillisOfDay((int) Math.floorMod(millis(v), DAY)));
    default: throw new IllegalArgumentException("no cast to " + type);
    }
  }

  private static boolean isNumber(Value v) {
    switch (v.getType()) {
    case BYTE: case SHORT: case INT: case LONG: case FLOAT: case DOUBLE: case DECIMAL: return true;
    default: return false;
    }
  }

  private static boolean isText(Value v) {
    return v.getType() == Value.Type.STRING || v.getType() == Value.Type.BINARY;
  }

  private static String text(Value v) {
    if (v.getType() == Value.Type.STRING) {
      return v.getString();
    }
    if (v.getType() == Value.Type.BINARY) {
      return StandardCharsets.UTF_8.decode(v.getBinary().duplicate()).toString();
    }
    throw new IllegalArgumentException("cannot cast a " + v.getType());
  }

  /** A number as is, a boolean as 1 or 0, or the number a text holds. */
  private static Number number(Value v) {
    if (isNumber(v)) {
      return (Number) v.getObject();
    }
    if (v.getType() == Value.Type.BOOLEAN) {
      return v.getBoolean() ? 1 : 0;
    }
    return new BigDecimal(text(v).trim());
  }

  private static boolean bool(Value v) {
    if (v.getType() == Value.Type.BOOLEAN) {
      return v.getBoolean();
    }
    if (isNumber(v)) {
      return number(v).doubleValue() != 0;
    }
    switch (text(v).trim().toLowerCase()) {
    case "true": case "yes": case "on": case "y": case "t": case "1": return true;
    case "false": case "no": case "off": case "n": case "f": case "0": return false;
    default: throw new IllegalArgumentException("not a boolean: " + text(v));
    }
  }

  /** Milliseconds since the epoch: a number as is, a date at UTC midnight, a text parsed as UTC unless it names a zone. */
  private static long millis(Value v) {
    switch (v.getType()) {
    case TIMESTAMP: return v.getTimestampAsLong();
    case DATE: return v.getDateAsInt() * DAY;
    case TIME: return v.getTimeAsInt();
    default:
      if (isNumber(v)) {
        return number(v).longValue();
      }
      String s = text(v).trim().replace(' ', 'T');
      try {
        return OffsetDateTime.parse(s).toInstant().toEpochMilli();
      } catch (DateTimeParseException e) {
        return s.contains("T") ? LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli()
            : LocalDate.parse(s).toEpochDay() * DAY;
      }
    }
  }

  /** The JSON text of a value; a timestamp's seconds and milliseconds are the quotient and remainder of its epoch milliseconds. */
  private static String string(Value v) {
    switch (v.getType()) {
    case FLOAT: return Float.toString(v.getFloat()).replace("E-", "e-").replace("E", "e+");
    case DOUBLE: return Double.toString(v.getDouble()).replace("E-", "e-").replace("E", "e+");
    case BOOLEAN: case BYTE: case SHORT: case INT: case LONG: case DECIMAL: return String.valueOf(v.getObject());
    case DATE: return LocalDate.ofEpochDay(v.getDateAsInt()).toString();
    case TIME: return LocalDateTime.ofInstant(Instant.ofEpochMilli(v.getTimeAsInt()), ZoneOffset.UTC)
        .format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
    case TIMESTAMP:
      long ms = v.getTimestampAsLong();
      return LocalDateTime.ofEpochSecond(ms / 1000, 0, ZoneOffset.UTC).format(SECONDS)
          + "." + String.format("%03d", ms % 1000) + "Z";
    default: return text(v);
    }
  }
}
