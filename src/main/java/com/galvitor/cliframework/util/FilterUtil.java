/*
 * Compiles filter expressions into CLIProto.Filter lists, evaluates them against Filterable items
 * and pages lists. compileFilter parses terms with TERM, resolves each field through a FieldInfo
 * table and types its operand. applyFilters walks the list as or-separated groups of and-ed
 * filters, where matches and test compare an item's single or multiple values with the operand.
 * getSubList and getReversedSubList cut a page out of a copy.
 */
package com.galvitor.cliframework.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.fs.cli.proto.CLIProto;

/**
 * List filters and paging.
 *
 * A filter expression is a chain of terms "[field op value]" joined by "and" or "or", e.g.
 * "[n==vol*]and[drf>=3]or[rp==/data]". field is a short or long name of a FieldInfo, op one of
 * == != >= <= > <, and value is read with the field's type. "and" binds tighter than "or".
 * Strings compare as text; in == and != a * in the value matches any run of characters and ?
 * any one character. Each term compiles to one CLIProto.Filter (field id, typed value, op, and
 * whether it is joined to the one before by or).
 */
public class FilterUtil {
  /**
   * Matches one term: group 1 is an optional and, or, && or || in any case, 2 the field name, 3
   * the operator and 4 the raw value up to the bracket. Surrounding whitespace belongs to the
   * match, so terms chain end to end.
   */
  private static final Pattern TERM = Pattern.compile(
      "\\s*(?:(and|or|&&|\\|\\|)\\s*)?\\[\\s*([^\\]=!<>\\s]+)\\s*(==|!=|>=|<=|>|<)([^\\]]*)\\]\\s*",
      Pattern.CASE_INSENSITIVE);

  /** Compiles the expressions; the terms of later strings are and-ed to those before. */
  public static <E> List<CLIProto.Filter> compileFilter(Map<E, FieldInfo> fieldTable,
      List<String> filterStrings) throws CLIProcessingException {
    List<CLIProto.Filter> out = new ArrayList<>();
    if (filterStrings == null) {
      return out;
    }
    for (String expr : filterStrings) {
      if (expr == null || expr.trim().isEmpty()) {
        continue;
      }
      Matcher m = TERM.matcher(expr);
      int pos = 0;
      boolean firstOfString = true;
      while (pos < expr.length()) {
        // find may skip ahead, so a match that does not start at pos means stray text, e.g.
        // "[n==a] x [n==b]" fails at "x".
        if (!m.find(pos) || m.start() != pos) {
          throw new CLIProcessingException("Invalid filter at \"" + expr.substring(pos) + "\" in " + expr);
        }
        String conj = m.group(1);
        // The first term of each string must lack a conjunction and every later one must have one,
        // so a later string's first term is and-ed onto the terms before it.
        if (conj == null && !firstOfString) {
          throw new CLIProcessingException("Missing and/or before \"" + m.group().trim() + "\" in " + expr);
        }
        if (conj != null && firstOfString) {
          throw new CLIProcessingException("Filter starts with " + conj + ": " + expr);
        }
        FieldInfo fi = findField(fieldTable, m.group(2));
        if (fi == null) {
          throw new CLIProcessingException("Unknown field " + m.group(2) + " in filter " + expr);
        }
        boolean or = conj != null && (conj.equalsIgnoreCase("or") || conj.equals("||"));
        out.add(CLIProto.Filter.newBuilder()
            .setFieldId(fi.getFieldId())
            .setOp(op(m.group(3)))
            .setOrWithPrevious(or && !out.isEmpty())
            .setFieldVal(value(fi, m.group(4).trim()))
            .build());
        firstOfString = false;
        pos = m.end();
      }
    }
    return out;
  }

  /**
   * Short names match exactly and long names ignore case; the first match in the map's iteration
   * order wins.
   */
  private static <E> FieldInfo findField(Map<E, FieldInfo> fieldTable, String name) {
    for (FieldInfo fi : fieldTable.values()) {
      if (name.equals(fi.getShortName()) || name.equalsIgnoreCase(fi.getLongName())) {
        return fi;
      }
    }
    return null;
  }

  private static CLIProto.FilterOp op(String s) {
    switch (s) {
      case "==": return CLIProto.FilterOp.EQ;
      case "!=": return CLIProto.FilterOp.NE;
      case ">=": return CLIProto.FilterOp.GE;
      case "<=": return CLIProto.FilterOp.LE;
      case ">": return CLIProto.FilterOp.GT;
      // TERM admits only six operators, so the default stands for "<".
      default: return CLIProto.FilterOp.LT;
    }
  }

  private static CLIProto.FieldVal value(FieldInfo fi, String v) throws CLIProcessingException {
    CLIProto.FieldVal.Builder b = CLIProto.FieldVal.newBuilder();
    Class<?> t = fi.getType();
    // A value that does not fit its type, e.g. "3000000000" for Integer or "yes" for Boolean,
    // becomes CLIProcessingException through this one catch.
    try {
      if (t == Integer.class) {
        b.setValSignedInteger32(Integer.parseInt(v));
      } else if (t == Long.class) {
        b.setValSignedInteger64(Long.parseLong(v));
      } else if (t == Boolean.class) {
        if (!v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false")) {
          throw new NumberFormatException(v);
        }
        b.setValBoolean(Boolean.parseBoolean(v));
      } else {
        b.setValString(v);
      }
    } catch (NumberFormatException e) {
      throw new CLIProcessingException("Bad value " + v + " for field " + fi.getLongName());
    }
    return b.build();
  }

  /**
   * Whether the item passes the filters: the or of the groups of and-ed filters. No filters
   * pass everything. A filter on a field the item does not have throws IllegalArgumentException.
   */
  public static boolean applyFilters(Filterable item, List<CLIProto.Filter> filters) {
    if (filters == null || filters.isEmpty()) {
      return true;
    }
    // group is the result of the current and-group. For A or B and C, a true A returns at once on
    // reaching B; a false A restarts the group as B and C.
    boolean group = true;
    for (int i = 0; i < filters.size(); i++) {
      CLIProto.Filter f = filters.get(i);
      if (i > 0 && f.getOrWithPrevious()) {
        if (group) {
          return true;
        }
        group = true;
      }
      // A group that is already false skips its remaining filters, so they are neither evaluated
      // nor able to throw.
      if (group) {
        group = matches(item, f);
      }
    }
    return group;
  }

  /** The items that pass the filters, in their order. */
  public static <T extends Filterable> List<T> applyFilters(List<T> items,
      List<CLIProto.Filter> filters, Object unusedContext) {
    List<T> out = new ArrayList<>();
    if (items == null) {
      return out;
    }
    for (T item : items) {
      if (applyFilters(item, filters)) {
        out.add(item);
      }
    }
    return out;
  }

  private static boolean matches(Filterable item, CLIProto.Filter f) {
    Object want = item.getValueInFilter(f);
    // An item without the field throws even when no data value would be compared.
    if (want == null) {
      throw new IllegalArgumentException("Field " + f.getFieldId() + " cannot be filtered on here");
    }
    Object have = item.getValueInData(f);
    CLIProto.FilterOp op = f.hasOp() ? f.getOp() : CLIProto.FilterOp.EQ;
    // A missing data value passes only !=.
    if (have == null) {
      return op == CLIProto.FilterOp.NE;
    }
    // For multiple values, any element passing the operator passes, but != passes only if no
    // element equals the operand (globs included). Null elements are skipped.
    if (have.getClass().isArray() || have instanceof Collection) {
      List<Object> values = new ArrayList<>();
      if (have instanceof Collection) {
        values.addAll((Collection<?>) have);
      } else {
        for (int i = 0; i < Array.getLength(have); i++) {
          values.add(Array.get(have, i));
        }
      }
      if (op == CLIProto.FilterOp.NE) {
        for (Object v : values) {
          if (v != null && test(v, want, CLIProto.FilterOp.EQ)) {
            return false;
          }
        }
        return true;
      }
      for (Object v : values) {
        if (v != null && test(v, want, op)) {
          return true;
        }
      }
      return false;
    }
    return test(have, want, op);
  }

  /**
   * Booleans become 1 or 0 and other text is parsed as a number; null means not numeric.
   */
  private static Double number(Object o) {
    if (o instanceof Number) {
      return ((Number) o).doubleValue();
    }
    if (o instanceof Boolean) {
      return ((Boolean) o) ? 1.0 : 0.0;
    }
    try {
      return Double.valueOf(o.toString().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static boolean test(Object have, Object want, CLIProto.FilterOp op) {
    int cmp;
    // Numbers win when either side is one: data "10" against Integer 9 gives 10.0 > 9.0, where
    // text order puts "10" first. A non-numeric side makes both compare as text.
    if (have instanceof Number || want instanceof Number) {
      Double h = number(have);
      Double w = number(want);
      if (h == null || w == null) {
        cmp = have.toString().compareTo(want.toString());
      } else if (have instanceof Number && want instanceof Number
          && !(have instanceof Double || have instanceof Float
               || want instanceof Double || want instanceof Float)) {
        // Whole numbers compare as long, keeping precision that doubles lose above 2^53.
        cmp = Long.compare(((Number) have).longValue(), ((Number) want).longValue());
      } else {
        cmp = Double.compare(h, w);
      }
    } else if (have instanceof Boolean || want instanceof Boolean) {
      // Both sides go through parseBoolean, so text "TRUE" equals true; ordering operators always
      // fail.
      cmp = Boolean.parseBoolean(have.toString()) == Boolean.parseBoolean(want.toString()) ? 0 : 1;
      if (op != CLIProto.FilterOp.EQ && op != CLIProto.FilterOp.NE) {
        return false;
      }
    } else {
      String h = have.toString();
      String w = want.toString();
      // Wildcards act only in == and !=; elsewhere * and ? are plain characters.
      if ((op == CLIProto.FilterOp.EQ || op == CLIProto.FilterOp.NE)
          && (w.indexOf('*') >= 0 || w.indexOf('?') >= 0)) {
        boolean m = glob(w).matcher(h).matches();
        return op == CLIProto.FilterOp.EQ ? m : !m;
      }
      cmp = h.compareTo(w);
    }
    switch (op) {
      case EQ: return cmp == 0;
      case NE: return cmp != 0;
      case LT: return cmp < 0;
      case LE: return cmp <= 0;
      case GT: return cmp > 0;
      default: return cmp >= 0;
    }
  }

  /**
   * Literal runs are quoted, so "vol*.log" becomes "vol", ".*", ".log" with the dot literal.
   * matches() needs the whole string, and DOTALL lets * cross line breaks.
   */
  private static Pattern glob(String g) {
    StringBuilder re = new StringBuilder();
    StringBuilder lit = new StringBuilder();
    for (char c : g.toCharArray()) {
      if (c == '*' || c == '?') {
        if (lit.length() > 0) {
          re.append(Pattern.quote(lit.toString()));
          lit.setLength(0);
        }
        re.append(c == '*' ? ".*" : ".");
      } else {
        lit.append(c);
      }
    }
    if (lit.length() > 0) {
      re.append(Pattern.quote(lit.toString()));
    }
    return Pattern.compile(re.toString(), Pattern.DOTALL);
  }

  /**
   * The page the limiter asks for: from its start (0-based), at most its limit items (all the
   * rest when it gives no limit). No limiter gives the whole list.
   */
  public static <T> List<T> getSubList(List<T> list, CLIProto.Limiter limiter) {
    // Every path returns a new list, so callers may change it without touching the input.
    if (list == null) {
      return new ArrayList<>();
    }
    if (limiter == null) {
      return new ArrayList<>(list);
    }
    int start = Math.max(0, limiter.getStart());
    if (start >= list.size()) {
      return new ArrayList<>();
    }
    int end = list.size();
    // A missing or negative limit means the rest; the sum is taken in long so a huge limit cannot
    // overflow. With 10 items, start 8 and limit 5, end is min(13, 10) = 10, giving items 8 and 9.
    if (limiter.hasLimit() && limiter.getLimit() >= 0) {
      end = (int) Math.min((long) start + limiter.getLimit(), list.size());
    }
    return new ArrayList<>(list.subList(start, end));
  }

  /** getSubList of the list in reverse order. */
  public static <T> List<T> getReversedSubList(List<T> list, CLIProto.Limiter limiter) {
    // [a, b, c, d] with start 1 and limit 2 reverses to [d, c, b, a] and yields [c, b].
    List<T> rev = (list == null) ? new ArrayList<>() : new ArrayList<>(list);
    Collections.reverse(rev);
    return getSubList(rev, limiter);
  }
}
