package com.galvitor.db.impl;

/**
 * Turns a SQL LIKE pattern into a Java regex matching the whole value: '%' is any run of
 * characters, '_' any one character, the escape character makes the next character literal, and
 * everything else matches itself.
 */
public class LikeToRegexConvertor {
  private final String likeExpression;
  private final Character escapeChar;
  private String regex;

  public LikeToRegexConvertor(String likeExpression) {
    this(likeExpression, null);
  }

  public LikeToRegexConvertor(String likeExpression, Character escapeChar) {
    this.likeExpression = likeExpression;
    this.escapeChar = escapeChar;
  }

  public LikeToRegexConvertor parse() {
    StringBuilder sb = new StringBuilder();
    StringBuilder literal = new StringBuilder();
    int n = likeExpression.length();
    for (int i = 0; i < n; i++) {
      char c = likeExpression.charAt(i);
      if (escapeChar != null && c == escapeChar) {
        if (i + 1 >= n) {
          throw new IllegalArgumentException("Escape character at the end of LIKE pattern '" + likeExpression + "'");
        }
        literal.append(likeExpression.charAt(++i));
      } else if (c == '%' || c == '_') {
        flush(sb, literal);
        sb.append(c == '%' ? ".*" : ".");
      } else {
        literal.append(c);
      }
    }
    flush(sb, literal);
    regex = sb.toString();
    return this;
  }

  private static void flush(StringBuilder sb, StringBuilder literal) {
    if (literal.length() > 0) {
      sb.append(java.util.regex.Pattern.quote(literal.toString()));
      literal.setLength(0);
    }
  }

  public String getRegexString() {
    return regex;
  }
}
