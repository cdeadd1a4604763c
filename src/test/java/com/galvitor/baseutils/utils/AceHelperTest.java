package com.galvitor.baseutils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class AceHelperTest {

  @Test
  public void precedenceAndRoundTrip() throws Exception {
    // '!' binds tighter than '&', which binds tighter than '|'
    assertEquals("u:1 g:2 u:3 ! & |", AceHelper.toPostfix("u:1 | g:2 & !u:3"));
    assertEquals("u:1 g:2 | u:3 &", AceHelper.toPostfix("(u:1|g:2)&u:3"));
    assertEquals("p", AceHelper.toPostfix("p"));
    assertEquals("(u:1 | g:2) & u:3", AceHelper.toInfix("u:1 g:2 | u:3 &"));
    assertEquals("u:1 | g:2 & !u:3", AceHelper.toInfix(AceHelper.toPostfix("u:1 | g:2 & !u:3")));
    assertEquals("!(u:1 | u:2)", AceHelper.toInfix(AceHelper.toPostfix("!(u:1|u:2)")));
  }

  @Test
  public void malformedExpressionsAreRefused() {
    String[] bad = {"", "u:1 |", "u:1 g:2", "(u:1", "u:1)", "x:1", "| u:1", "u:"};
    for (String expr : bad) {
      try {
        AceHelper.toPostfix(expr);
        fail("accepted: " + expr);
      } catch (IOException expected) {
      }
    }
    try {
      AceHelper.toInfix("u:1 &");
      fail("accepted a dangling operator");
    } catch (IOException expected) {
    }
  }
}
