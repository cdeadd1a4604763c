package com.galvitor.utils;

/**
 * Helpers for the regular expressions of pattern conditions.
 */
public class Regexes {
  private static final String META = ".[]()*+?{}^$|\\";

  /**
   * The literal text every string the whole regex matches starts with, "" when there is none.
   * A leading ^ is skipped; \ before a non-alphanumeric character makes it literal; the prefix
   * ends at the first other special character, and a character made optional by a following
   * *, ? or {n,m} is left out. A regex with a top-level | has no common prefix.
   */
  public static String getRegexPrefix(String regex) {
    if (regex == null) {
      return "";
    }
    StringBuilder prefix = new StringBuilder();
    int i = regex.startsWith("^") ? 1 : 0;
    int depth = 0;
    boolean inClass = false;
    for (int j = 0; j < regex.length(); j++) {
      char c = regex.charAt(j);
      if (c == '\\') {
        j++;
      } else if (inClass) {
        inClass = c != ']';
      } else if (c == '[') {
        inClass = true;
      } else if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
      } else if (c == '|' && depth <= 0) {
        return "";
      }
    }
    while (i < regex.length()) {
      char c = regex.charAt(i);
      int lastLen = prefix.length();
      if (c == '\\') {
        if (i + 1 >= regex.length() || Character.isLetterOrDigit(regex.charAt(i + 1))) {
          break;
        }
        prefix.append(regex.charAt(i + 1));
        i += 2;
      } else if (META.indexOf(c) >= 0) {
        break;
      } else {
        prefix.append(c);
        i++;
      }
      if (i < regex.length()) {
        char q = regex.charAt(i);
        if (q == '*' || q == '?' || q == '{') {
          prefix.setLength(lastLen);
          break;
        }
        if (q == '+') {
          break;
        }
      }
    }
    return prefix.toString();
  }
}
