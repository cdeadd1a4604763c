/*
 * Tests FilterUtil's compiling of filter expressions against a table of three fields and applying
 * them to a small Filterable item. A field can be named by its short or its long name. The item
 * returns its own value and the filter's value according to the field id, reading the replica
 * count as a signed 32-bit integer and every other value as a string.
 */
package com.galvitor.cliframework.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.fs.cli.proto.CLIProto;

public class FilterUtilTest {
  enum F { name, repl, hosts }

  static final Map<F, FieldInfo> TABLE = new LinkedHashMap<>();
  static {
    // The first number is the field id that getValueInData and getValueInFilter switch on. hosts,
    // with id 2, falls to the default branch.
    TABLE.put(F.name, new FieldInfo(0, "n", "volumename", String.class));
    TABLE.put(F.repl, new FieldInfo(1, "drf", "numreplicas", Integer.class));
    TABLE.put(F.hosts, new FieldInfo(2, "h", "hostname", String.class));
  }

  static class Item implements Filterable {
    final String name;
    final int repl;
    final String[] hosts;

    Item(String name, int repl, String... hosts) {
      this.name = name;
      this.repl = repl;
      this.hosts = hosts;
    }

    /**
     * For hosts the whole array is returned, and a match on any element passes, as the [h==node2]
     * case shows.
     */
    public Object getValueInData(CLIProto.Filter f) {
      switch (f.getFieldId()) {
        case 0: return name;
        case 1: return repl;
        default: return hosts;
      }
    }

    public Object getValueInFilter(CLIProto.Filter f) {
      return f.getFieldId() == 1 ? (Object) f.getFieldVal().getValSignedInteger32()
                                 : f.getFieldVal().getValString();
    }
  }

  private static boolean pass(Item i, String expr) throws CLIProcessingException {
    return FilterUtil.applyFilters(i, FilterUtil.compileFilter(TABLE, Collections.singletonList(expr)));
  }

  @Test
  public void expressionsCompareGlobAndBindAndBeforeOr() throws Exception {
    Item v = new Item("vol.users", 3, "node1", "node2");
    // vol.* is a glob that matches any tail after vol., so only the replica comparison decides
    // between the two lines.
    assertTrue(pass(v, "[n==vol.*]and[drf>=3]"));
    assertFalse(pass(v, "[n==vol.*]and[drf>3]"));
    // and binds tighter than or: (false and false) or true gives true. If or bound tighter, the
    // result would be false. numreplicas is the long name of drf.
    assertTrue(pass(v, "[drf<2]and[n==x]or[numreplicas==3]"));
    assertFalse(pass(v, "[drf==3]and[n==x]or[drf!=3]"));
    assertTrue(pass(v, "[h==node2]"));
    assertFalse(pass(v, "[h!=node2]"));
    // ? matches exactly one character, so the trailing 2 beyond the name makes the match fail.
    assertFalse(pass(v, "[n==vol?users2]"));
  }

  @Test
  public void badExpressionsAreRejected() {
    // The rejected expressions are an unknown field, a non-integer for an integer field, two terms
    // with no joining operator, a leading operator, and a single = sign.
    for (String bad : Arrays.asList("[zz==1]", "[drf==three]", "[n==a][n==b]", "and[n==a]", "[n=a]")) {
      try {
        FilterUtil.compileFilter(TABLE, Collections.singletonList(bad));
        fail(bad);
      } catch (CLIProcessingException expected) {
      }
    }
  }
}
