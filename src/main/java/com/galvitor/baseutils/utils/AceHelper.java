/*
 * Converts access control expressions between the written infix form and the stored postfix form.
 * toPostfix splits the text into tokens, checks each principal, and reorders them with an operator
 * stack, using precedence to decide when operators leave the stack. toInfix rebuilds text from a
 * stack of text and precedence pairs, adding parentheses only where precedence would otherwise
 * change the meaning. Both throw IOException on malformed input.
 */
package com.galvitor.baseutils.utils;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Access control expressions. The written (infix) form combines principals with '|' (or), '&'
 * (and), '!' (not) and parentheses, e.g. "u:1000 | g:20 & !u:7". A principal is "p" (public,
 * everyone), "u:<user>", "g:<group>" or "r:<role>". The stored (postfix) form lists the same
 * tokens in postfix order separated by single spaces, e.g. "u:1000 g:20 u:7 ! & |".
 * '!' binds tighter than '&', which binds tighter than '|'.
 */
public class AceHelper {

  private static boolean isOperator(String t) {
    return t.equals("|") || t.equals("&") || t.equals("!");
  }

  private static int precedence(String op) {
    switch (op) {
      case "!": return 3;
      case "&": return 2;
      default:  return 1;
    }
  }

  /**
   * Accepts "p" alone, or one of u, g, r followed by a colon and at least one more character, so
   * "u:" and "x:1" are rejected.
   */
  private static boolean isPrincipal(String t) {
    if (t.equals("p")) {
      return true;
    }
    return t.length() > 2 && t.charAt(1) == ':' && "ugr".indexOf(t.charAt(0)) >= 0;
  }

  private static List<String> tokenize(String expr) throws IOException {
    List<String> tokens = new ArrayList<String>();
    int i = 0;
    while (i < expr.length()) {
      char c = expr.charAt(i);
      if (Character.isWhitespace(c)) {
        i++;
      } else if ("|&!()".indexOf(c) >= 0) {
        tokens.add(String.valueOf(c));
        i++;
      } else {
        int start = i;
        // A principal runs until an operator, a parenthesis or whitespace, so "u:1|g:2" splits
        // into "u:1", "|", "g:2" without spaces.
        while (i < expr.length() && "|&!() \t\n\r".indexOf(expr.charAt(i)) < 0) {
          i++;
        }
        String t = expr.substring(start, i);
        if (!isPrincipal(t)) {
          throw new IOException("Invalid principal '" + t + "' in expression: " + expr);
        }
        tokens.add(t);
      }
    }
    return tokens;
  }

  /** Converts a written expression to its stored postfix form; IOException if malformed. */
  public static String toPostfix(String infix) throws IOException {
    if (infix == null || infix.trim().isEmpty()) {
      throw new IOException("Empty access control expression");
    }
    List<String> out = new ArrayList<String>();
    Deque<String> ops = new ArrayDeque<String>();
    // True while the next token must begin an operand (a principal, '!' or '('), false after one
    // is complete; this rejects "u:1 u:2", "| u:1" and a trailing "u:1 &".
    boolean expectOperand = true;
    for (String t : tokenize(infix)) {
      if (isPrincipal(t)) {
        if (!expectOperand) {
          throw new IOException("Missing operator before '" + t + "' in: " + infix);
        }
        out.add(t);
        expectOperand = false;
      } else if (t.equals("!")) {
        if (!expectOperand) {
          throw new IOException("Misplaced '!' in: " + infix);
        }
        // '!' pops nothing when pushed, so "!!u:1" gives "u:1 ! !", and a pending '!' leaves the
        // stack before any later '&' or '|'.
        ops.push(t);
      } else if (t.equals("(")) {
        if (!expectOperand) {
          throw new IOException("Misplaced '(' in: " + infix);
        }
        ops.push(t);
      } else if (t.equals(")")) {
        if (expectOperand) {
          throw new IOException("Misplaced ')' in: " + infix);
        }
        while (!ops.isEmpty() && !ops.peek().equals("(")) {
          out.add(ops.pop());
        }
        if (ops.isEmpty()) {
          throw new IOException("Unbalanced ')' in: " + infix);
        }
        ops.pop();
      } else {
        // binary operator; both are left-associative
        if (expectOperand) {
          throw new IOException("Misplaced '" + t + "' in: " + infix);
        }
        // Popping operators of equal or higher precedence makes the binary operators
        // left-associative: "u:1 | u:2 | u:3" gives "u:1 u:2 | u:3 |". The loop stops at '('
        // because isOperator is false for it.
        while (!ops.isEmpty() && isOperator(ops.peek())
               && precedence(ops.peek()) >= precedence(t)) {
          out.add(ops.pop());
        }
        ops.push(t);
        expectOperand = true;
      }
    }
    if (expectOperand) {
      throw new IOException("Expression ends with an operator: " + infix);
    }
    // Any '(' still on the stack here was never closed.
    while (!ops.isEmpty()) {
      String op = ops.pop();
      if (op.equals("(")) {
        throw new IOException("Unbalanced '(' in: " + infix);
      }
      out.add(op);
    }
    return String.join(" ", out);
  }

  /** Converts a stored postfix expression back to the written form, with the fewest parentheses. */
  public static String toInfix(String postfix) throws IOException {
    if (postfix == null || postfix.trim().isEmpty()) {
      throw new IOException("Empty access control expression");
    }
    // each stack item: text and precedence of its top operator (4 for a principal)
    Deque<Object[]> stack = new ArrayDeque<Object[]>();
    // Tokens are split only on whitespace, so stored operators must be separated from principals
    // by spaces.
    for (String t : postfix.trim().split("\\s+")) {
      if (isPrincipal(t)) {
        stack.push(new Object[] {t, 4});
      } else if (t.equals("!")) {
        if (stack.isEmpty()) {
          throw new IOException("Malformed postfix expression: " + postfix);
        }
        Object[] a = stack.pop();
        // The operand is wrapped when its top operator is '&' or '|': "u:1 u:2 & !" gives "!(u:1 &
        // u:2)".
        String s = ((Integer) a[1] < 3) ? "(" + a[0] + ")" : (String) a[0];
        stack.push(new Object[] {"!" + s, 3});
      } else if (t.equals("&") || t.equals("|")) {
        if (stack.size() < 2) {
          throw new IOException("Malformed postfix expression: " + postfix);
        }
        Object[] b = stack.pop();
        Object[] a = stack.pop();
        int p = precedence(t);
        String left = ((Integer) a[1] < p) ? "(" + a[0] + ")" : (String) a[0];
        // The right operand is also wrapped at equal precedence, keeping the grouping: "u:1 u:2
        // u:3 | |" gives "u:1 | (u:2 | u:3)", while "u:1 u:2 | u:3 |" gives "u:1 | u:2 | u:3".
        String right = ((Integer) b[1] <= p) && (Integer) b[1] != 4
            ? "(" + b[0] + ")" : (String) b[0];
        stack.push(new Object[] {left + " " + t + " " + right, p});
      } else {
        throw new IOException("Invalid token '" + t + "' in: " + postfix);
      }
    }
    // Exactly one item must remain; "u:1 u:2" leaves two and is rejected.
    if (stack.size() != 1) {
      throw new IOException("Malformed postfix expression: " + postfix);
    }
    return (String) stack.pop()[0];
  }
}
