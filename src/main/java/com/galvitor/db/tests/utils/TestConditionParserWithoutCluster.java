/*
 * Checks that JSON query conditions parsed by ConditionParser survive a round trip through their
 * serialized bytes and print as the expected infix text. Each test parses a JSON string into a
 * ConditionImpl and passes it, with the expected infix, to one shared helper. The helper
 * serializes the condition, rebuilds it from the bytes, and compares both copies before checking
 * the infix rendering.
 */
package com.galvitor.db.tests.utils;

import com.galvitor.db.impl.ConditionImpl;
import com.galvitor.db.tests.condition.TestCondition;
import com.galvitor.db.util.ConditionParser;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.nio.ByteBuffer;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.store.QueryCondition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(SimpleTest.class)
public class TestConditionParserWithoutCluster extends BaseTest {
  private static final Logger _logger = LoggerFactory.getLogger(TestCondition.class);

  /**
   * Fails if the rebuilt condition does not equal the original, or if the original's infix text
   * differs from the expected string.
   */
  private void serializeAndCompare(QueryCondition condition,
                                   String infix) {
    //get the string represention of the condition
    _logger.info("Serializing condition\n{}",((ConditionImpl)condition).asPrefix());

    //serialize the expression
    ByteBuffer serialized = ((ConditionImpl)condition).getDescriptor().getSerialized();

    //create a condition back from the serialized expression
    QueryCondition newCondition = ConditionImpl.parseFrom(serialized);

    //These two should be equal
    Assert.assertEquals(condition, newCondition);

    // The infix check runs on the original condition, so it tests the rendering rather than the
    // round trip.
    Assert.assertEquals(infix, ((ConditionImpl)condition).asInfix());
  }

  @Test
  public void testSimpleConditionParsing() {

    String jsonCondition = "{\"$gt\":{\"a.b\":\"yyyy\"}}";
    ConditionParser conditionParser = new ConditionParser();
    ConditionImpl condition = (ConditionImpl)conditionParser.parseCondition(jsonCondition);

    serializeAndCompare(condition, "(a.b > \"yyyy\")");
  }

  @Test
  public void testConditionWithExists() {

    String jsonCondition = "{\"$and\":[{\"$exists\":\"a.b\"},{\"$typeOf\":{\"a.x\":\"INT\"}}]}";
    ConditionParser conditionParser = new ConditionParser();
    ConditionImpl condition = (ConditionImpl)conditionParser.parseCondition(jsonCondition);

    // $exists renders as a not-null test and $typeOf as a TYPE_OF equality, joined by "and".
    serializeAndCompare(condition, "((a.b != null) and (TYPE_OF(a.x) = INT))");
  }

  @Test
  public void testConditionWithEqualsToMapAndArray() {

    String jsonCondition = "{\"$or\":[{\"$eq\":{\"a.b\":{\"c\":{\"$numberLong\":234567}}}}," +
    "{\"$eq\":{\"p.q\":[{\"$dateDay\":\"1994-05-27\"},\"Tobias\"]}}]}";

    ConditionParser conditionParser = new ConditionParser();
    ConditionImpl condition = (ConditionImpl)conditionParser.parseCondition(jsonCondition);

    // Map and array operands print as JSON, keeping extended types such as $numberLong and
    // $dateDay.
    serializeAndCompare(condition, "((a.b = {\"c\":{\"$numberLong\":234567}}) or " +
                        "(p.q = [{\"$dateDay\":\"1994-05-27\"},\"Tobias\"]))");
  }

  @Test
  public void testConditionWithInOperator() {

    String jsonCondition = "{\"$and\":[{\"$in\":{\"age\":[20,30]}},{\"$notmatches\":{\"a.x\":\".*SAN.*\"}}]}";
    ConditionParser conditionParser = new ConditionParser();
    ConditionImpl condition = (ConditionImpl)conditionParser.parseCondition(jsonCondition);

    // $in over [20,30] expands into an OR of two equalities, (age = 20) or (age = 30).
    serializeAndCompare(condition, "(((age = 20) or (age = 30)) and (a.x NOT_MATCHES \".*SAN.*\"))");
  }

  @Test
  public void testConditionWithBetweenOp() {

    String jsonCondition =
        "{\"$between\":" +
          "{\"a.b\":[{\"$numberLong\":10000},{\"$numberLong\":20000}]}" +
        "}";

    ConditionParser conditionParser = new ConditionParser();
    ConditionImpl condition = (ConditionImpl)conditionParser.parseCondition(jsonCondition);

    // $between expands into an inclusive pair, >= 10000 and <= 20000, with both bounds still shown
    // as $numberLong.
    serializeAndCompare(condition,
        "((a.b >= {\"$numberLong\":10000}) and (a.b <= {\"$numberLong\":20000}))");
  }

}
