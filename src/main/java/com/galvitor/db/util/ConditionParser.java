/*
 * Parses JSON condition text into a built QueryCondition by walking the parsed document
 * recursively. parseCondition creates an empty condition and hands the top-level object to addMap.
 * addMap opens an and block when an object holds several operators. addOperator handles $and, $or,
 * $exists and $notexists itself and passes every other tag, one field at a time, to
 * addFieldCondition, which maps the tag to a ConditionImpl call. On success each and() or or()
 * opened is closed in the same method, so the condition's block nesting follows the JSON nesting;
 * helpers such as entries, list and string accept Document, Value, Map or List forms and raise
 * IllegalArgumentException on the wrong shape.
 */
package com.galvitor.db.util;

import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.ojai.Document;
import org.ojai.Value;
import org.ojai.json.Json;
import org.ojai.store.QueryCondition;
import org.ojai.store.QueryCondition.Op;

/**
 * Builds a condition from its JSON form, for example {"$and":[{"$exists":"a.b"},{"$gt":{"c":5}}]}.
 * Operators are the tags of {@link QueryCondition} (case does not matter); an operator whose
 * operand names several fields applies to each of them (and-ed).
 */
public class ConditionParser {

  public ConditionParser() {
  }

  /**
   * Parses the JSON text into a built condition. Malformed input raises
   * IllegalArgumentException (or the OJAI decoding exception for bad JSON).
   */
  public QueryCondition parseCondition(String jsonCondition) {
    Document doc = Json.newDocument(jsonCondition);
    ConditionImpl condition = (ConditionImpl) MapRDBImpl.newCondition();
    // entries(doc) turns the top-level object into tag/operand pairs; build runs only after the
    // whole tree is added and every block is closed.
    addMap(condition, entries(doc));
    return condition.build();
  }

  private void addMap(ConditionImpl c, List<Map.Entry<String, Object>> operators) {
    if (operators.isEmpty()) {
      throw new IllegalArgumentException("Empty condition");
    }
    // A single operator needs no block; with two or more, e.g. {"$gt":{"a":1},"$lt":{"a":9}}, they
    // are and-ed inside one and()/close() pair.
    boolean block = operators.size() > 1;
    if (block) {
      c.and();
    }
    for (Map.Entry<String, Object> e : operators) {
      addOperator(c, e.getKey(), e.getValue());
    }
    if (block) {
      c.close();
    }
  }

  private void addOperator(ConditionImpl c, String tag, Object operand) {
    // Lower-casing with the ROOT locale makes "$GT" and "$gt" the same tag and keeps matching
    // independent of the default locale.
    String op = tag.toLowerCase(Locale.ROOT);
    switch (op) {
      case "$and":
      case "$or":
        if (op.equals("$and")) {
          c.and();
        } else {
          c.or();
        }
        // Each child of $and or $or must be an object and becomes its own sub-block through
        // addMap; the close after the loop ends the block opened above.
        for (Object child : list(tag, operand)) {
          addMap(c, entries(child));
        }
        c.close();
        return;
      case "$exists":
      case "$notexists": {
        // The operand is a path string or an array of paths; "a" becomes ["a"] so one loop serves
        // both, several paths are and-ed, and an empty array adds nothing.
        List<Object> paths = isArray(operand) ? list(tag, operand) : listOf(operand);
        boolean block = paths.size() > 1;
        if (block) {
          c.and();
        }
        for (Object path : paths) {
          if (op.equals("$exists")) {
            c.exists(string(tag, path));
          } else {
            c.notExists(string(tag, path));
          }
        }
        if (block) {
          c.close();
        }
        return;
      }
      default:
        break;
    }

    // Every remaining operator takes an object of path/operand pairs, e.g. {"$gt":{"c":5,"d":1}}
    // gives c > 5 and d > 1.
    List<Map.Entry<String, Object>> fields = entries(operand);
    if (fields.isEmpty()) {
      throw new IllegalArgumentException("No field given to " + tag);
    }
    boolean block = fields.size() > 1;
    if (block) {
      c.and();
    }
    for (Map.Entry<String, Object> f : fields) {
      addFieldCondition(c, tag, op, f.getKey(), f.getValue());
    }
    if (block) {
      c.close();
    }
  }

  /**
   * op is already lower-case and selects the case; tag keeps the caller's spelling for error
   * messages only.
   */
  private void addFieldCondition(ConditionImpl c, String tag, String op, String path, Object operand) {
    switch (op) {
      case "$lt":
        is(c, path, Op.LESS, operand);
        break;
      case "$le":
        is(c, path, Op.LESS_OR_EQUAL, operand);
        break;
      case "$eq":
        is(c, path, Op.EQUAL, operand);
        break;
      case "$ne":
        is(c, path, Op.NOT_EQUAL, operand);
        break;
      case "$ge":
        is(c, path, Op.GREATER_OR_EQUAL, operand);
        break;
      case "$gt":
        is(c, path, Op.GREATER, operand);
        break;
      case "$typeof":
        c.typeOf(path, type(tag, operand));
        break;
      case "$nottypeof":
        c.notTypeOf(path, type(tag, operand));
        break;
      case "$in":
        c.in(path, list(tag, operand));
        break;
      case "$notin":
        c.notIn(path, list(tag, operand));
        break;
      case "$matches":
        c.matches(path, string(tag, operand));
        break;
      case "$notmatches":
        c.notMatches(path, string(tag, operand));
        break;
      case "$like":
      case "$notlike": {
        // "pattern" or ["pattern", "escape character"]
        String pattern;
        // Stays null when only a pattern string is given, so like and notLike then receive no
        // escape character.
        Character escape = null;
        if (isArray(operand)) {
          List<Object> l = list(tag, operand);
          if (l.size() != 2) {
            throw new IllegalArgumentException(tag + " takes a pattern and an escape character");
          }
          pattern = string(tag, l.get(0));
          String esc = string(tag, l.get(1));
          if (esc.length() != 1) {
            throw new IllegalArgumentException("Invalid escape character for " + tag + ": " + esc);
          }
          escape = esc.charAt(0);
        } else {
          pattern = string(tag, operand);
        }
        if (op.equals("$like")) {
          c.like(path, pattern, escape);
        } else {
          c.notLike(path, pattern, escape);
        }
        break;
      }
      case "$sizeof": {
        // {"$sizeof": {"path": {"$gt": 3}}}
        for (Map.Entry<String, Object> e : entries(operand)) {
          // Each entry of the operand adds one sizeOf test, so {"$gt":3,"$lt":9} adds two on the
          // same path; the size must be a number and is taken as long, e.g. 3.7 becomes 3.
          Op sizeOp = compareOp(e.getKey());
          Value size = KeyValueBuilder.initFromObject(e.getValue());
          c.sizeOf(path, sizeOp, number(tag, size).longValue());
        }
        break;
      }
      case "$between": {
        List<Object> bounds = list(tag, operand);
        if (bounds.size() != 2) {
          throw new IllegalArgumentException(tag + " takes a lower and an upper bound");
        }
        // [lo, hi] becomes (path >= lo and path <= hi), inclusive at both ends, e.g. [1,5] matches
        // both 1 and 5.
        c.and();
        is(c, path, Op.GREATER_OR_EQUAL, bounds.get(0));
        is(c, path, Op.LESS_OR_EQUAL, bounds.get(1));
        c.close();
        break;
      }
      default:
        throw new IllegalArgumentException("Unknown condition operator: " + tag);
    }
  }

  /**
   * Used by $sizeof to turn each inner tag into an Op, in any case.
   */
  private static Op compareOp(String tag) {
    switch (tag.toLowerCase(Locale.ROOT)) {
      case "$lt":
        return Op.LESS;
      case "$le":
        return Op.LESS_OR_EQUAL;
      case "$eq":
        return Op.EQUAL;
      case "$ne":
        return Op.NOT_EQUAL;
      case "$ge":
        return Op.GREATER_OR_EQUAL;
      case "$gt":
        return Op.GREATER;
      default:
        throw new IllegalArgumentException("Not a comparison operator: " + tag);
    }
  }

  /**
   * Adds path op value, by the type of the value. A null value tests presence: (path = null) is
   * notExists, (path != null) is exists.
   */
  @SuppressWarnings("unchecked")
  private void is(ConditionImpl c, String path, Op op, Object operand) {
    // initFromObject gives a typed Value whatever form the operand arrives in, and the switch
    // picks the ConditionImpl overload for that type.
    Value v = KeyValueBuilder.initFromObject(operand);
    switch (v.getType()) {
      case NULL:
        if (op == Op.EQUAL) {
          c.notExists(path);
        } else if (op == Op.NOT_EQUAL) {
          c.exists(path);
        } else {
          throw new IllegalArgumentException("null can only be compared for equality: " + path);
        }
        break;
      case BOOLEAN:
        c.is(path, op, v.getBoolean());
        break;
      case STRING:
        c.is(path, op, v.getString());
        break;
      case BYTE:
        c.is(path, op, v.getByte());
        break;
      case SHORT:
        c.is(path, op, v.getShort());
        break;
      case INT:
        c.is(path, op, v.getInt());
        break;
      case LONG:
        c.is(path, op, v.getLong());
        break;
      case FLOAT:
        c.is(path, op, v.getFloat());
        break;
      case DOUBLE:
        c.is(path, op, v.getDouble());
        break;
      case DECIMAL:
        c.is(path, op, v.getDecimal());
        break;
      case DATE:
        c.is(path, op, v.getDate());
        break;
      case TIME:
        c.is(path, op, v.getTime());
        break;
      case TIMESTAMP:
        c.is(path, op, v.getTimestamp());
        break;
      case INTERVAL:
        c.is(path, op, v.getInterval());
        break;
      case BINARY:
        c.is(path, op, v.getBinary());
        break;
      case MAP:
        // Maps and arrays support only equality and inequality, done through equals and notEquals.
        if (op == Op.EQUAL) {
          c.equals(path, v.getMap());
        } else if (op == Op.NOT_EQUAL) {
          c.notEquals(path, v.getMap());
        } else {
          throw new IllegalArgumentException("A map can only be compared for equality: " + path);
        }
        break;
      case ARRAY:
        if (op == Op.EQUAL) {
          c.equals(path, v.getList());
        } else if (op == Op.NOT_EQUAL) {
          c.notEquals(path, v.getList());
        } else {
          throw new IllegalArgumentException("An array can only be compared for equality: " + path);
        }
        break;
      default:
        throw new IllegalArgumentException("Unsupported value type " + v.getType() + " for " + path);
    }
  }

  /**
   * Document and generic Map entries are copied into immutable entries with String keys, a Map key
   * converted with String.valueOf; anything that is not an object throws.
   */
  private static List<Map.Entry<String, Object>> entries(Object node) {
    List<Map.Entry<String, Object>> out = new ArrayList<>();
    if (node instanceof Document) {
      for (Map.Entry<String, Value> e : (Document) node) {
        out.add(new java.util.AbstractMap.SimpleImmutableEntry<String, Object>(e.getKey(), e.getValue()));
      }
    } else if (node instanceof Value && ((Value) node).getType() == Value.Type.MAP) {
      out.addAll(((Value) node).getMap().entrySet());
    } else if (node instanceof Map) {
      for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
        out.add(new java.util.AbstractMap.SimpleImmutableEntry<String, Object>(
            String.valueOf(e.getKey()), e.getValue()));
      }
    } else {
      throw new IllegalArgumentException("Expected a JSON object, found: " + node);
    }
    return out;
  }

  private static List<Object> list(String tag, Object operand) {
    // An OJAI array Value is returned through getList, while a plain List is copied into a new
    // ArrayList.
    if (operand instanceof Value && ((Value) operand).getType() == Value.Type.ARRAY) {
      return ((Value) operand).getList();
    } else if (operand instanceof List) {
      return new ArrayList<Object>((List<?>) operand);
    }
    throw new IllegalArgumentException(tag + " expects an array, found: " + operand);
  }

  private static boolean isArray(Object operand) {
    return operand instanceof List
        || (operand instanceof Value && ((Value) operand).getType() == Value.Type.ARRAY);
  }

  private static List<Object> listOf(Object o) {
    List<Object> l = new ArrayList<>(1);
    l.add(o);
    return l;
  }

  private static String string(String tag, Object operand) {
    // Wrapping as a Value lets both raw strings and string Values pass; any other type throws.
    Value v = KeyValueBuilder.initFromObject(operand);
    if (v.getType() != Value.Type.STRING) {
      throw new IllegalArgumentException(tag + " expects a string, found: " + operand);
    }
    return v.getString();
  }

  private static Number number(String tag, Value v) {
    // Checks that the object inside the Value is a Number, so a JSON 5 passes and the string "5"
    // throws.
    Object o = v.getObject();
    if (!(o instanceof Number)) {
      throw new IllegalArgumentException(tag + " expects a number, found: " + o);
    }
    return (Number) o;
  }

  private static Value.Type type(String tag, Object operand) {
    String name = string(tag, operand);
    try {
      // Upper-casing matches the Value.Type constant names, so "string" gives STRING; an unknown
      // name throws with the enum's exception as cause.
      return Value.Type.valueOf(name.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Unknown type for " + tag + ": " + name, e);
    }
  }
}
