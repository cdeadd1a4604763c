/*
 * Builds one labelled group of columns for a text counter display, with values read from a single
 * MBean over a JMX connection. The constructor pairs each attribute key with a column name and a
 * display mode by position. getHeader, getColumn and getValues each return a row centred in a
 * shared displayWidth, so the three rows stay aligned. Column widths and displayWidth only ever
 * grow. The first getHeader call primes them and sets displayWidthSet, which gates when diff modes
 * store a reading in valueMap.
 */
package com.galvitor.fs.cldb.counters.guts;

import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class Metric {
  private static final Logger LOG = LogManager.getLogger(MBeanConnectionFactory.class);
  
  private final String displayName;
  /**
   * Grows to fit the widest row passed to center(String); never shrinks.
   */
  private int displayWidth;
  private boolean displayWidthSet;
  /**
   * Resolved attribute names already added, so a repeated attribute yields one column.
   */
  private Set<String> attrSet;
  private List<attrib> attrList;
  private Map<String, String> attrNameMap;
  /**
   * Caches each equation's tokens, so an equation string is parsed only once.
   */
  private Map<String, List<String>> equationAttributesMap;
  /**
   * Last stored reading per attribute name or equation, used as the baseline for the "d" and "d+"
   * modes.
   */
  private Map<String, Object> valueMap;
  private ObjectName mbeanName;
  private MBeanServerConnection mbsc;

  class attrib {
    String name;
    String colName;
    String dMode; //a-absolute, d-diff, %-percentage or d+-sum of diffs
    int wide; //once grown, it never shrinks
    attrib(String an, String cn, String dm) {
      name = an;
      colName = cn;
      dMode = dm;
      wide = 0;
    }
  }

  /**
   * Token i of each list belongs to attribute key i, so each list needs at least as many tokens as
   * there are keys. Modes split only on whitespace, while columns and keys also split on commas;
   * "nmj, nac" gives nmj and nac. A duplicate name is skipped but i still advances, so its column
   * and mode tokens are dropped.
   */
  public Metric(String dispName, String colString, String modeStr, String attrString, 
                                         MBeanConnection connection, Map<String, String> attrNameMap) {
    displayName = dispName;

    String delimiter = "\\s+"; //space
    String[] modeTokens = modeStr.split(delimiter);
    
    delimiter = "\\s+|,\\s*"; //space and/or , delimiters
    String[] colTokens = colString.split(delimiter);
    String[] attrTokens = attrString.split(delimiter);
    
    attrList = new ArrayList<attrib>();
    attrSet = new HashSet<String>();
    int i = 0;
    for (String k : attrTokens) {
      // Keys found in attrNameMap are translated to the MBean attribute name; other keys are used
      // as the attribute name itself.
      String name = attrNameMap.get(k);
      if (name != null) {
        if (attrSet.add(name))
          attrList.add(new attrib(name, colTokens[i], modeTokens[i]));
      } else {
        if (attrSet.add(k))
          attrList.add(new attrib(k, colTokens[i], modeTokens[i]));
      }
      ++i;
    }
    displayWidth = 0;
    displayWidthSet = false;
    this.attrNameMap = attrNameMap;
    equationAttributesMap = new HashMap<String, List<String> >();
    valueMap = new HashMap<String, Object>();

    mbeanName = connection.getName();
    mbsc = connection.getConnection();
  }

  private String center (String s) {
    int sLen = s.length();
    // From displayWidth 0, "mirror" (6 chars) sets it to 8.
    if (sLen >= displayWidth)
      displayWidth = sLen+2; //2space padding

    return center(s, displayWidth);
  }

  private String center (String s, int width) {
    int sLen = s.length();
    if (sLen >= width) { //no room for padding
      return s;
    }

    // Example: "ab" in width 7 gives buf 2; left-justifying to 4 gives "ab  ", and
    // right-justifying to 7 gives "   ab  ", so an odd spare space goes to the left.
    int buf = (width - sLen)/2;

    //left-justify within buf+sLen, then right-justify to the full width
    String newStr = String.format("%" + -(buf+sLen) + "s", s);
    return String.format("%" + width + "s", newStr);
  }

  public String getHeader() {
    // The priming reads only size the columns and are discarded. Because displayWidthSet is still
    // false, they store nothing in valueMap.
    if (!displayWidthSet) {
      this.getColumn();
      this.getValues();
      displayWidthSet = true;
    }

    return center(displayName);
  }

  public String getColumn() {
    String colName = "";
    for (attrib attribute : attrList) {
      if (attribute.wide < attribute.colName.length())
        attribute.wide = attribute.colName.length();
      // Each cell is its widest text so far plus two spaces, so a column widens only when its name
      // or a value outgrows it.
      colName += center(attribute.colName, attribute.wide + 2);
    }
    return center(colName);
  }

  public String getValues() {
    String values = "";
    String mode = "";
    String attr = "";
    String strVal = "";

    for (attrib attribute : attrList) {
      try {
        mode = attribute.dMode;
        attr = attribute.name;
        if (mode.equals("a")) { //absolute
          strVal = String.valueOf(mbsc.getAttribute(mbeanName, attr));
        } else if (mode.equals("d")) { //diff
          strVal = getDiffValue(attr);
        } else if (mode.equals("%")) { //percentage
          strVal = getPercentValue(attr);
        } else if (mode.equals("d+")) { //addition of diff attribute
          strVal = getDiffSumValue(attr);
        } else {
          System.err.println("Display mode " + mode + " not found.");
        }

        // Value lengths feed the same wide field as the header, so a long reading widens the
        // column in later column rows too.
        if (attribute.wide < strVal.length())
          attribute.wide = strVal.length();
        values += center(strVal, attribute.wide + 2);
      } catch (ConnectException e) {
        System.err.println("Connection refused by RMI Host, shutting down.");
        System.exit(1);
      } catch (Exception e) {
        LOG.error(e.toString(), e);
        System.err.println("Caught exception " + e.toString() + " See logs for details.");
      }
    }

    return center(values);
  }

  /**
   * Sums the attributes joined by '+' and returns the change in that sum since the last stored
   * sum, which starts at zero. With x=10 and y=5 against a stored 12, it returns "3".
   */
  private String getDiffSumValue(String equation) {

    long oVal = 0;
    long val = 0;
    long sum = 0;
    String tmp = "";
    String name = "";

    List<String> ops = equationAttributesMap.get(equation);
    if (ops == null) {
      initEquationAttributesMap(equation);
    }

    ops = equationAttributesMap.get(equation);
    if (ops == null) {
      return "-NA-";
    }

    for (String op : ops) {
      if (op.equals("+")) {
        continue;
      }

      try {
        tmp = "";
        val = 0;
        // Operands are looked up in attrNameMap here, unlike the "a" and "d" modes. Any key
        // missing from the map makes the whole cell "Err".
        name = attrNameMap.get(op);
        if (name != null) {
          tmp = String.valueOf(mbsc.getAttribute(mbeanName, name));
          val = Long.valueOf(tmp);
          sum += val;
        } else {
          return "Err";
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    Object obj = valueMap.get(equation);
    tmp = null;
    if (obj != null)
      tmp = String.valueOf(obj);
    if (tmp != null)
      oVal = Long.valueOf(tmp);

    long diff = sum - oVal;
    // The sum is stored only after priming and only when it changed, so an unchanged sum keeps the
    // same baseline.
    if (diff != 0L && displayWidthSet)
      valueMap.put(equation, sum);

    return Long.toString(diff);
  }

  /**
   * Operands before '/' are added into the numerator and those after it into the denominator; each
   * reading is parsed as a float and truncated to a long. For "a+b/c" with a=3, b=2 and c=20, it
   * gives 5*100/20, shown as "25.00%".
   */
  private String getPercentValue(String equation) {
    long val = 0;
    float nVal = 0;
    long dVal = 0;
    String tmp = "";
    String name = "";

    boolean denStarted = false;

    List<String> ops = equationAttributesMap.get(equation);
    if (ops == null) {
      initEquationAttributesMap(equation);
    }

    ops = equationAttributesMap.get(equation);
    if (ops == null) {
      return "-NA-";
    }

    for (String op : ops) {
      if (op.equals("+") || op.equals("/")) {
        if (op.equals("/")) {
          denStarted = true;
        }
        continue;
      }

      try {
        tmp = "";
        val = 0;
        name = attrNameMap.get(op);
        if (name != null) {
          tmp = String.valueOf(mbsc.getAttribute(mbeanName, name));
          val = Float.valueOf(tmp).longValue();
          if (denStarted) {
            dVal += val;
          } else {
            nVal += val;
          }
        } else {
          return "Err";
        }
      } catch (ConnectException e) {
        System.err.println("Connection refused by RMI Host, shutting down.");
        System.exit(1);
      } catch (Exception e) {
        e.printStackTrace();
        return "-NA-";
      }
    }

    // An empty or zero denominator is shown as "-DZ-" instead of dividing.
    if (dVal == 0) {
      return "-DZ-";
    }

    float percent = (nVal * 100) / dVal;
    return String.format("%.2f", percent) + "%";
  }

  /**
   * Splits an equation at each '+' or '/' and keeps each operator as its own token, so "a+b/c"
   * becomes [a, +, b, /, c]. The final pass at i == length emits the last operand. The list is
   * registered before parsing, so a parse that throws still leaves a cached list.
   */
  private void initEquationAttributesMap(String equation) {

    String tok = "";
    int oidx = 0;

    List<String> opsList = new ArrayList<String>();
    equationAttributesMap.put(equation, opsList);
    
    try {
      for (int i = 0; i <= equation.length(); i++) {
        if (i == equation.length()) {
          tok = equation.substring(oidx);
          opsList.add(tok);
          break;
        }
        if ((equation.charAt(i) == '+') || (equation.charAt(i) == '/')) {
          tok = equation.substring(oidx, i);
          opsList.add(tok);
          tok = equation.substring(i, i+1);
          opsList.add(tok);
          i++;
          oidx = i;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Returns the current reading minus the last stored one, with a baseline of 0. With 100 stored
   * and 130 read, it returns "30". If the read fails, val stays "" and Long.valueOf throws to
   * getValues, which logs it.
   */
  private String getDiffValue(String attr) {
    String val = "";

    try {
      val = String.valueOf(mbsc.getAttribute(mbeanName, attr));
    } catch (ConnectException e) {
      System.err.println("Connection refused by RMI Host, shutting down.");
      System.exit(1);
    } catch (Exception e) {
      e.printStackTrace();
    }

    long nVal = Long.valueOf(val);
    long oVal = 0;
    
    Object obj = valueMap.get(attr);
    String tmp = null;
    if (obj != null)
      tmp = String.valueOf(obj);
    if (tmp != null)
      oVal = Long.valueOf(tmp);

    long diff = nVal - oVal;
    // As with sums, a reading is stored only after priming and when it changed.
    if (diff != 0L) {
      if (displayWidthSet)
        valueMap.put(attr, nVal);
    }
    return Long.toString(diff);
  }
}
