/*
 * Pins fnvHash64 to fixed outputs for the inputs 0 and 1. It also checks getRegexPrefix, which
 * returns the literal text a regex must begin with.
 */
package com.galvitor.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CryptoRegexesTest {
  @Test
  public void fnvHash64IsFnv1aOfTheLowBytesFirst() {
    assertEquals(6284781860667377211L, Crypto.fnvHash64(0L));
    assertEquals(8517097267634966620L, Crypto.fnvHash64(1L));
  }

  @Test
  public void regexPrefixStopsAtOptionalOrSpecialParts() {
    assertEquals("abc", Regexes.getRegexPrefix("^abc.*"));
    // c? is optional, so the prefix stops before c; an escaped dot counts as a literal, \d ends
    // the prefix, and an alternation gives an empty prefix.
    assertEquals("ab", Regexes.getRegexPrefix("abc?d"));
    assertEquals("a.b", Regexes.getRegexPrefix("a\\.b\\d"));
    assertEquals("", Regexes.getRegexPrefix("abc|abd"));
  }
}
