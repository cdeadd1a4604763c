/*
 * Parses JSON conditions and checks several things about the result: the infix text, a round trip
 * through the serialized descriptor, case-insensitive operator names, and the row key ranges built
 * from _id bounds. An unknown operator, and an ordering comparison against a map, must both be
 * rejected with IllegalArgumentException.
 */
package com.galvitor.db.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.impl.ConditionNode;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;

import java.util.List;

import org.junit.Test;
import org.ojai.store.QueryCondition;

/**
 * Conditions parsed from JSON, printed, serialized and turned into row key ranges.
 */
public class ConditionParserTest {

  private static ConditionImpl parse(String json) {
    return (ConditionImpl) new ConditionParser().parseCondition(json);
  }

  @Test
  public void parsedConditionPrintsAndSurvivesSerialization() {
    ConditionImpl c = parse("{\"$or\":[{\"$lt\":{\"a\":{\"$numberLong\":5}}},"
        + "{\"$and\":[{\"$notexists\":\"b\"},{\"$sizeof\":{\"c\":{\"$ge\":2}}}]}]}");
    // $notexists prints as b = null and $sizeof as SIZE_OF(c). The plain 2 prints as $numberInt,
    // while a keeps its $numberLong.
    assertEquals("((a < {\"$numberLong\":5}) or ((b = null) and (SIZE_OF(c) >= {\"$numberInt\":2})))", c.asInfix());

    QueryCondition back = ConditionImpl.parseFrom(c.getDescriptor().getSerialized());
    assertEquals(c, back);
    // $LT in capitals parses the same as $lt.
    assertEquals("(a < {\"$numberLong\":5})",
        parse("{\"$LT\":{\"a\":{\"$numberLong\":5}}}").asInfix());
  }

  @Test
  public void idBoundsBecomeOneRowKeyRange() {
    // The ge and lt bounds on _id combine into one range: the encoded k1 is the start, and the
    // encoded k5 is the exclusive stop.
    ConditionImpl c = parse("{\"$and\":[{\"$ge\":{\"_id\":\"k1\"}},{\"$lt\":{\"_id\":\"k5\"}}]}");
    List<ConditionNode.RowkeyRange> ranges = c.getRowkeyRanges();
    assertEquals(1, ranges.size());
    assertArrayEquals(IdCodec.encodeAsBytes(KeyValueBuilder.initFrom("k1")), ranges.get(0).getStartRow());
    assertArrayEquals(IdCodec.encodeAsBytes(KeyValueBuilder.initFrom("k5")), ranges.get(0).getStopRow());

    // an equality on _id scans exactly that key: [key, key + 0x00)
    ConditionNode.RowkeyRange eq = parse("{\"$eq\":{\"_id\":\"k3\"}}").getRowkeyRanges().get(0);
    byte[] key = IdCodec.encodeAsBytes(KeyValueBuilder.initFrom("k3"));
    assertArrayEquals(key, eq.getStartRow());
    // Arrays.copyOf pads with one zero byte, which gives the smallest key that sorts after key.
    assertArrayEquals(java.util.Arrays.copyOf(key, key.length + 1), eq.getStopRow());
  }

  @Test(expected = IllegalArgumentException.class)
  public void unknownOperatorIsRejected() {
    parse("{\"$near\":{\"a\":1}}");
  }

  @Test(expected = IllegalArgumentException.class)
  public void orderingOnAMapIsRejected() {
    parse("{\"$gt\":{\"a\":{\"b\":1}}}");
  }
}
