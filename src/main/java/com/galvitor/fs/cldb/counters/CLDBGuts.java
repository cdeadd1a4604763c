/*
 * Polls one CLDB MBean over JMX and prints its counters as rows of fixed-width text tables. main
 * reads the arguments and, for each group option, registers one or more Head tables in headsList,
 * with headsSet preventing a group from being added twice. It then connects with retries, adds a
 * default set of groups if none was chosen, and runGuts prints one row per second. The connection
 * fields are static and shared by every Head, as is valueMap, which keeps the last reading for
 * each diff-mode attribute or equation. Each Head must have getHeader called before its first
 * displayed row, because that call sizes the columns with an unprinted pass.
 */
package com.galvitor.fs.cldb.counters;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.ConnectException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility to display CLDB jmx stats.
 */
public class CLDBGuts {
  /**
   * Set by getJmxConnection before any Head is read; every attribute read in Head goes through
   * mbsc and mbeanName.
   */
  private static JMXServiceURL url;
  private static JMXConnector jmxc;
  private static MBeanServerConnection mbsc;
  private static ObjectName mbeanName;

  /**
   * An argument is matched with Option.valueOf, so it must equal a constant's name exactly;
   * invalid is only the starting value before matching.
   */
  private enum Option {
    acr, rpc, heartbeat, mfsheartbeat, nfsheartbeat, containers, containerrole, alarms, table, threadpool, vol,
    acr_dbg1, acr_dbg2, all, invalid
  };

  /**
   * A negative value makes runGuts loop until killed; a positive value is the number of rows to
   * print.
   */
  private static int iterationsToRun = -1;  // forever
  /**
   * Only IOException failures count toward this limit; other connect errors retry with no limit.
   */
  private static int maxInitialReties = 30;
  private static int retrySleepInterval = 5000;  // retry interval in milli sec.
  /**
   * Filled by readMaprCredentials and sent as the JMX credentials pair when present.
   */
  private static String uname;
  private static String passwd;

  /**
   * Keyed by attribute name for "d" columns and by the raw equation text for "d+" columns, and
   * shared across all Heads, so a key used in two tables shares one stored value.
   */
  private static Map<String, Object> valueMap = new HashMap<String, Object>();

  /**
   * Holds group keys, not display names; "containers" and "containerrole" both reach
   * containerRoleStats, and the second call adds nothing.
   */
  private static Set<String> headsSet = new HashSet<String>();
  private static List<Head> headsList = new ArrayList<Head>();

  private final int SLEEP_INTERVAL = 1000;  // in milliseconds
  /**
   * runGuts prints the timestamp, header and column lines before the first row and again after
   * every 10 value rows.
   */
  private final int HEADER_INTERVAL_LINES = 10;  // number of stat lines after which to display table headers again and again

  /**
   * Default JMX port, replaced by -p.
   */
  private static int port = 7220;
  private static boolean uselocalhost = false;

  private static final Log LOG = LogFactory.getLog(CLDBGuts.class);

  CLDBGuts() {
  }

  /**
   * Looks in $CLDB_HOME/conf/jmxremote.password for a line whose first single-space-separated
   * field is "mapr" and which has a second field, and stores those two fields in uname and passwd.
   * It returns true only when such a line is found. A missing, empty or unreadable path, or a file
   * with no matching line, returns false, and the connection is then made without credentials.
   */
  private boolean readMaprCredentials() {
    String home = System.getenv("CLDB_HOME");
    if (home == null) {
      LOG.error("CLDB_HOME is not set in environment variables. Failed to locate credentials files.");
      printError("mapr home dir not set in environment.");
      return false;
    }
    if (home.length() == 0) {
      LOG.error("CLDB_HOME is not set in environment variables. Failed to locate credentials files.");
      printError("mapr home path not set");
      return false;
    }
    String passwdFile = home + "/conf/jmxremote.password";
    try (FileInputStream fstream = new FileInputStream(passwdFile);
        BufferedReader br = new BufferedReader(new InputStreamReader(fstream))) {
      String strLine;
      while ((strLine = br.readLine()) != null) {
        String[] pair = strLine.split(" ");
        // split always returns at least one element, so pair[0] is safe; the length check guards
        // pair[1].
        if ("mapr".equals(pair[0]) && pair.length > 1) {
          uname = pair[0];
          passwd = pair[1];
          return true;
        }
      }
    } catch (FileNotFoundException e) {
      LOG.error(passwdFile + " file do not exist, assuming cluster is non-secure.");
      printError(passwdFile + " file do not exist, assuming cluster is non-secure.");
      return false;
    } catch (SecurityException e) {
      LOG.error("access denied on file " + passwdFile);
      printError("access denied on file " + passwdFile);
      return false;
    } catch (IOException e) {
      LOG.error("IOException reading file " + passwdFile + e.getMessage());
      printError("IOException reading file " + passwdFile + e.getMessage());
      e.printStackTrace(System.err);
      return false;
    }
    // Reached when the file was read to the end with no matching line.
    return false;
  }

  /**
   * Loops until an MBeanServerConnection is obtained, sleeping retrySleepInterval between
   * attempts. After 30 IOExceptions the process exits with status 1.
   */
  private void getJmxConnection() {
    int retryCount = 0;
    mbsc = null;
    do {
      try {
        // The name and URL are rebuilt, and the credentials are re-read, on every attempt.
        mbeanName = new ObjectName("com.galvitor.cldb:service=CLDB,name=cldbServer");
        if (uselocalhost) {
          url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        } else {
          url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://:" + port + "/jmxrmi");
        }
        // A null environment means the connector is opened without credentials.
        Map env = null;
        if (readMaprCredentials()) {
          env = new HashMap();
          String[] creds = { uname, passwd };
          env.put("jmx.remote.credentials", creds);
        }
        jmxc = JMXConnectorFactory.connect(url, env);
        mbsc = jmxc.getMBeanServerConnection();
      } catch (IOException ioe) {
        // Only IOExceptions count toward the limit. After maxInitialReties failures (30, with 5 s
        // sleeps between) the program exits with status 1. Other exceptions retry without limit.
        if (maxInitialReties > 0) {
          retryCount++;
          if (retryCount >= maxInitialReties) {
            printError("Could not connect to CLDB. exiting.");
            LOG.error("Could not connect to CLDB. exiting.");
            System.exit(1);
          }
        }
        printError("Could not connect to CLDB. will retry after " + (retrySleepInterval / 1000) + " sec.");
        LOG.error("Could not connect to CLDB. will retry after " + (retrySleepInterval / 1000) + " sec.");
      } catch (SecurityException e) {
        LOG.error("SecurityException running cldbguts. " + e.getMessage(), e);
        printError("SecurityException running cldbguts. " + e.getMessage());
      } catch (Exception e) {
        LOG.error(e.getClass().getSimpleName() + " running cldbguts. " + e.getMessage(), e);
        printError(e.getClass().getSimpleName() + " running cldbguts. " + e.getMessage());
      }
      // The sleep happens only after a failed attempt; a success ends the loop at once.
      if (mbsc == null) {
        try {
          Thread.sleep(retrySleepInterval);
        } catch (InterruptedException e) {
          // no real action
        }
      }
    } while (mbsc == null);
  }

  // One display table; each attribute is shown as absolute (a), diff (d), percent (%) or diff of sum (d+).
  class Head {
    /**
     * It is also the header text that center() places over the table's full width.
     */
    private final String displayName;    // name of the display table header
    /**
     * Caches each "%" or "d+" equation's token list, filled on first use by
     * initEquationAttributesMap.
     */
    private Map<String, List<String>> equationAttributesMap;
    /**
     * Rejects a repeated attribute within this table; attrList keeps display order.
     */
    private Set<String> attrSet;
    private List<attrib> attrList;
    /**
     * Grows to fit the widest of the header, column and value lines, and never shrinks, so all
     * three lines of a table line up.
     */
    private int displayWidth;
    private boolean displayWidthSet;

    /**
     * Holds one column. name is the resolved metric name or the raw token, dMode is "a", "d", "%"
     * or "d+", and wide is the widest column-name or value text seen so far.
     */
    class attrib {
      String name;
      String colName;
      String dMode;
      int wide;

      attrib(final String an, final String cn, final String dm) {
        this.name = an;
        this.colName = cn;
        this.dMode = dm;
        wide = 0;
      }
    }

    /**
     * Modes are split on whitespace, and column names and attributes on whitespace or a comma,
     * then matched by position i. Each attribute therefore needs a column name and a mode at the
     * same index. For example, "acr, apt" with "nr, pt" and "d d" gives acr→nr in d mode and
     * apt→pt in d mode. Because whitespace splits tokens, an equation such as "mas+vr/rep" must
     * contain no spaces.
     */
    public Head(final String dispName, final String colString, final String modeStr, final String attrString) {
      displayName = dispName;

      String delimiter = "\\s+";
      String[] modeTokens = modeStr.split(delimiter);
      delimiter = "\\s+|,\\s*";
      String[] colTokens = colString.split(delimiter);
      String[] attrTokens = attrString.split(delimiter);
      attrList = new ArrayList<attrib>();
      attrSet = new HashSet<String>();
      int i = 0;
      for (String k : attrTokens) {
        // A token not found in the map is kept as written; this is how equations reach
        // getPercentValue and getDiffSumValue as their own attribute names.
        String name = CLDBMetricsNameMap.cldbMetricsNames.get(k);
        if (name != null) {
          if (attrSet.add(name)) {
            attrList.add(new attrib(name, colTokens[i], modeTokens[i]));
          }
        } else {
          if (attrSet.add(k)) {
            attrList.add(new attrib(k, colTokens[i], modeTokens[i]));
          }
        }
        // i advances even for a skipped duplicate, so later tokens stay aligned with their column
        // name and mode.
        i++;
      }
      displayWidth = 0;
      displayWidthSet = false;
      equationAttributesMap = new HashMap<String, List<String>>();
    }

    /**
     * Widens displayWidth to the string's length plus 2 when the string does not fit. If getColumn
     * yields 20 characters, displayWidth becomes 22, and a shorter header such as "acr" is then
     * padded to 22.
     */
    private String center(final String s) {
      int sLen = s.length();
      if (sLen >= displayWidth) {
        displayWidth = sLen + 2;
      }
      return center(s, displayWidth);
    }

    /**
     * Right-pads by buf = (width - len) / 2 and puts the rest on the left. For "nr" at width 5,
     * buf is 1: "%-3s" gives "nr " and "%5s" gives "  nr ".
     */
    private String center(final String s, final int width) {
      int sLen = s.length();
      if (sLen >= width) {
        return s;
      }
      int buf = (width - sLen) / 2;
      String newStr = String.format("%" + -(buf + sLen) + "s", s);
      return String.format("%" + width + "s", newStr);
    }

    /**
     * On the first call it runs getColumn and an unprinted getValues pass to set column and table
     * widths. Because displayWidthSet is still false during that pass, no diff value is stored, so
     * the first printed row shows each counter minus zero.
     */
    public String getHeader() {
      if (!displayWidthSet) {
        getColumn();
        getValues();  // for first round populate diff values, populate width and do not display.
        displayWidthSet = true;
      }
      return center(displayName);
    }

    /**
     * Each column is centred in wide + 2. Since wide also grows with value lengths in getValues, a
     * column never gets narrower across rows.
     */
    public String getColumn() {
      String colName = "";
      for (attrib a : attrList) {
        if (a.wide < a.colName.length()) {
          a.wide = a.colName.length();
        }
        colName += center(a.colName, a.wide + 2);
      }
      return center(colName);
    }

    /**
     * Reads each column by its mode. A java.rmi.ConnectException ends the process with status 1.
     * Any other exception is logged, and that column's text is left out of the row.
     */
    public String getValues() {
      String values = "";
      String mode = "";
      String attr = "";
      String strVal = "";

      for (attrib a : attrList) {
        try {
          mode = a.dMode;
          attr = a.name;
          if (mode.equals("a")) {
            strVal = String.valueOf(mbsc.getAttribute(mbeanName, attr));
          } else if (mode.equals("d")) {
            strVal = getDiffValue(attr);
          } else if (mode.equals("%")) {
            strVal = getPercentValue(attr);
          } else if (mode.equals("d+")) {
            strVal = getDiffSumValue(attr);
          } else {
            printError("Display mode " + mode + " not found.");
          }
          if (a.wide < strVal.length()) {
            a.wide = strVal.length();
          }
          values += center(strVal, a.wide + 2);
        } catch (java.rmi.ConnectException e) {
          printError("Connection refused by RMI Host, shutting down.");
          System.exit(1);
        } catch (Exception e) {
          LOG.error(e.toString(), e);
          printError("Cought exception " + e.toString() + " See logs for details.");
        }
      }
      return center(values);
    }

    /**
     * Sums every named term, skipping "+" tokens, and returns the change since the last stored
     * sum. As in getDiffValue, the sum is not stored during the priming pass. An unmapped term
     * yields "Err", and a term whose read fails counts as 0.
     */
    private String getDiffSumValue(final String equation) {
      long oVal = 0L;  // old sum value
      long val = 0L;
      long sum = 0L;
      String tmp = "";
      String name = "";

      // Equations are tokenized once per Head and reused from the cache.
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
          val = 0L;
          name = CLDBMetricsNameMap.cldbMetricsNames.get(op);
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
      if (obj != null) {
        tmp = String.valueOf(obj);
      }
      if (tmp != null) {
        oVal = Long.valueOf(tmp);
      }
      // For example, a stored sum of 120 and a current sum of 150 return "30"; with nothing
      // stored, the full sum is returned.
      long diff = sum - oVal;
      if (diff != 0 && displayWidthSet) {
        valueMap.put(equation, sum);
      }
      return Long.toString(diff);
    }

    /**
     * Adds the attributes before "/" into the numerator and those after it into the denominator,
     * so a "+" after "/" keeps adding to the denominator. These are current absolute readings, not
     * diffs. Each reading is parsed as a float and truncated to a long. With mas=40, vr=10 and
     * rep=200, "mas+vr/rep" gives 50*100/200 = "25.00%".
     */
    private String getPercentValue(final String equation) {
      long val = 0;
      float nVal = 0.0f;  // numerator values
      long dVal = 0;  // denominator values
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
          val = 0L;
          name = CLDBMetricsNameMap.cldbMetricsNames.get(op);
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
        } catch (java.rmi.ConnectException e) {
          printError("Connection refused by RMI Host, shutting down.");
          System.exit(1);
        } catch (Exception e) {
          e.printStackTrace();
          return "-NA-";
        }
      }
      // A zero denominator, including an equation with no "/", shows "-DZ-" instead of dividing.
      if (dVal == 0) {
        return "-DZ-";
      }
      float percent = (nVal * 100) / dVal;
      return String.format("%.2f", percent) + "%";
    }

    // convert equation into arrays for readily processing
    // cldb/cusc + mhb /mhb+sclp
    // Maintain invariant, attribute and equation operator will not be combined.
    private void initEquationAttributesMap(final String equation) {
      String tok = "";
      int oidx = 0;
      List<String> opsList = new ArrayList<String>();
      // The list is cached before parsing, so a failure part-way leaves the partial list in place
      // and it is never parsed again.
      equationAttributesMap.put(equation, opsList);
      dbg("initEquationAttributesMap: equation=" + equation);
      try {
        // Cuts the text at each '+' or '/' and keeps the operator as its own token. "mas+vr/rep"
        // becomes [mas, +, vr, /, rep], and text with no operator becomes a single token.
        for (int i = 0; i <= equation.length();) {
          if (i == equation.length()) {
            tok = equation.substring(oidx);
            dbg("initEquationAttributesMap: tok=" + tok);
            opsList.add(tok);
            break;  // done
          } else if (equation.charAt(i) == '+' || equation.charAt(i) == '/') {
            tok = equation.substring(oidx, i);
            dbg("initEquationAttributesMap: tok=" + tok);
            opsList.add(tok);
            tok = equation.substring(i, i + 1);
            dbg("initEquationAttributesMap: tok=" + tok);
            opsList.add(tok);  // Add operator to list, it determine when to start summing denominator values
            // After an operator, i moves past it and then past one more character, so the
            // character right after an operator is never tested as an operator.
            i += 1;
            oidx = i;
          }
         i++;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
   }

    /**
     * Returns the change in one attribute since the last stored reading. The attribute's string
     * form must parse as a long; if the read fails, val stays empty and Long.valueOf throws, which
     * getValues catches and logs.
     */
    private String getDiffValue(final String attr) {
      String val = "";
      try {
        val = String.valueOf(mbsc.getAttribute(mbeanName, attr));
      } catch (java.rmi.ConnectException e) {
        printError("Connection refused by RMI Host, shutting down.");
        System.exit(1);
      } catch (Exception e) {
        e.printStackTrace();
      }
      long nVal = Long.valueOf(val);  // new value
      long oVal = 0;  // old value
      Object obj = valueMap.get(attr);
      String tmp = null;
      if (obj != null) {
        tmp = String.valueOf(obj);
      }
      if (tmp != null) {
        oVal = Long.valueOf(tmp);
      }
      long diff = nVal - oVal;
      // Stores only after priming and only when the value changed; an unchanged value leaves the
      // same stored value in place anyway.
      if (diff != 0) {
        if (displayWidthSet) {
          valueMap.put(attr, nVal);
        }
      }
      return Long.toString(diff);
    }
  }

  /**
   * Each group method follows the same pattern: claim a headsSet key, then build Heads whose mode,
   * column and attribute strings line up by position.
   */
  public void acrStats() {
    Head h = null;
    if (!headsSet.add("acr")) {
      return;
    }
    String displayName = "acr";
    String dispType = "d  d  d  d  d";   // display mode, absolute or diff
    String attribNames = "acr, apt, ato, andup, adp";
    String colNames = "nr, pt, to, d, dp";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);
  }

  public void acrDebugStats1() {
    Head h = null;
    if (!headsSet.add("acr_dbg1")) {
      return;
    }
    String displayName = "acr_roles";
    String dispType = "a a a a";
    String attribNames = "masresp resynresp resyncrespsuccess stalecont";
    // Commas and spaces can be mixed, since the column names are split on either.
    String colNames = "mcT, rcT, rcST scT";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);
  }

  public void acrDebugStats2() {
    Head h = null;
    if (!headsSet.add("acr_dbg2")) {
      return;
    }
    String displayName = "acr_dbg2";
    String dispType = "d  d  d  d  d  d  a  a  a";
    String attribNames = "reconnectcont skmasc  skresyc  skstalec bcui bclf scu acractc  acrbllen";
    String colNames = "rec, sm, sr, ss, bcu, blf, scu, at, bl";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);
  }

  public void rpcStats() {
    Head h = null;
    if (!headsSet.add("rpc")) {
      return;
    }

    String displayName = "fcr";
    String dispType = "d  d  d";
    String attribNames = "fcr, fpt, fto";
    String colNames = "nr, pt, to";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);

    displayName = "clrpc";
    dispType = "d  d  d";
    attribNames = "clrpcnr, clprpcpt, clrpcto";
    colNames = "nr, pt, to";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);

    displayName = "regn";
    dispType = "d  d  d";
    attribNames = "nsr, rpt, rto";
    colNames = "nr, pt, to";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);
  }

  public void mfsHeartbeatStats() {
    Head h = null;
    // The key differs from the display name, so "heartbeat" and "mfsheartbeat" given together
    // register this table only once.
    if (!headsSet.add("MFS HB")) {
      return;
    }
    String displayName = "mfs hb";
    String dispType = "d  d  d  a  a";
    String attribNames = "mhb, mhbt, mhbd, mhbbm, mhbot";
    String colNames = "nr, pt, to, bmc, otc";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);
  }

  public void nfsHeartbeatStats() {
    Head h = null;
    if (!headsSet.add("NFS HB")) {
      return;
    }
    String displayName = "nfs hb";
    // The trailing space yields no extra mode token, because split drops trailing empty strings.
    String dispType = "d  d ";
    String attribNames = "nhb, nhbt";
    String colNames = "nr, pt";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);
  }

  public void containerCreateStats() {
    Head h = null;
    if (!headsSet.add("containerCreate")) {
      return;
    }
    String displayName = "assigns";
    String dispType = "d  d  d  d";
    String attribNames = "nca, ncc, ncat, ncct";
    String colNames = "nr, nc, nrt, nct";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);
  }

  public void containerRoleStats() {
    Head h = null;
    if (!headsSet.add("containerRole")) {
      return;
    }
    String displayName = "roles";
    String dispType = "a  a  a  a  a  a";
    String attribNames = "bm, mas, wr, nrs, vr, nu";
    String colNames = "bm, ms, wr, rs, vr, uu";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);

    displayName = "progress";
    // Columns 1 and 3 are ratios computed by getPercentValue from equations in attribName; they
    // are not metric names.
    dispType = "%  a  %  a";
    attribNames = "mas/nc, nc, mas+vr/rep, rep";
    colNames = "m% uc v% tr";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);

    displayName = "con-chain";
    dispType = "a  a  a";
    attribNames = "mas, c1r, c2r";
    colNames = "ms, 1r, 2r";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);
  }

  public void alarmStats() {
    Head h = null;
    if (!headsSet.add("alarms")) {
      return;
    }

    String displayName = "nodes";
    String dispType = "a  a  a  a";
    String attribNames = "nn, nno, nsp, spo";
    String colNames = "nn, of, sp, of";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);
  }

  public void threadpoolStats() {
    Head h = null;
    if (!headsSet.add("threadpools")) {
      return;
    }
    String displayName = "acrThrPool";
    String dispType = "a  a  a  a  a  a";
    String attribNames = "acrpqlen  acrpqins  acrpqrem  acrpqfree  acrpqacpt  acrpqrej";
    String colNames = "ql, in, rm, fr, ac, rj";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);

    displayName = "rejectThrPool";
    dispType = "d  d";
    attribNames = "nrrjq, nrrj";
    colNames = "rjq, rj";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);
  }

  public void volStats() {
    Head h = null;
    if (!headsSet.add("volPropsQ")) {
      return;
    }
    String displayName = "volCmdQ";
    String dispType = "d d";
    String attribNames = "navprq navprdq";
    String colNames = "qd, dqd";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);
  }

  public void tableStats() {
    Head h = null;
    if (!headsSet.add("table")) {
      return;
    }

    String displayName = "location";
    String dispType = "d  d  d  d";
    String attribNames = "cll, clu, cld, cls";
    String colNames = "lu, up, dl, sc";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);

    displayName = "size";
    dispType = "d  d  d  d";
    attribNames = "csl, csu, csd, css";
    colNames = "lu, up, dl, sc";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);

    displayName = "sptable";
    dispType = "d  d  d  d";
    attribNames = "spl, spu, spd, sps";
    colNames = "lu, up, dl, sc";
    h = new Head(displayName, colNames , dispType, attribNames);
    headsList.add(h);
  }

  /**
   * A value that does not parse leaves iterationsToRun as it was, forever by default. Zero yields
   * a single row, because runGuts decrements before testing.
   */
  private void setIterations(final String str) {
    try {
      iterationsToRun = Integer.parseInt(str);
    } catch (NumberFormatException e) {
      printMessage("Could not set iterations, " + str + " .. ignored");
    }
  }

  /**
   * The timestamp is padded to 23 characters so the header lines start at a fixed width.
   */
  public String GetCurrentTimeStamp() {
    Date date = new Date();
    String sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(date.getTime());
    return String.format("%-23s", sdf);
  }

  /**
   * Parses the options, connects to the CLDB JMX server and prints the selected stats.
   */
  public static void main(String[] args) {
    // Options are handled in order, so tables appear in the order their groups were given. -n and
    // -p take the next argument. A missing value or an unknown option calls printUsage, which
    // exits with status 0. The literal option "invalid" passes valueOf and reaches the default
    // case.
    CLDBGuts cg = new CLDBGuts();

    for (int i = 0; i < args.length; i++) {
      Option opt = Option.invalid;
      String arg = args[i];
      dbg("Option received: " + args[i]);
      if (arg.equals("-n")) {
        i++;
        if (i >= args.length) {
          printError("count expected after " + args[i-1]);
          printUsage();
        }
        cg.setIterations(args[i]);
      } else if (arg.equals("-l")) {
        uselocalhost = true;
      } else if (arg.equals("-p")) {
        i++;
        if (i >= args.length) {
          printError("JMX port expected after " + args[i-1]);
          printUsage();
        }
        try {
          port = Integer.parseInt(args[i]);
        } catch (NumberFormatException nfe) {
          printError("Invalid JMX port " + args[i]);
          printUsage();
        }
      } else {
        try {
          opt = Option.valueOf(args[i]);
        } catch (IllegalArgumentException iae) {
          printError("Invalid guts option " + args[i]);
          printUsage();
        }
        switch (opt) {
          case rpc:
            cg.rpcStats();
            break;
          case heartbeat:
            cg.heartbeatStats();
            break;
          case mfsheartbeat:
            cg.mfsHeartbeatStats();
            break;
          case nfsheartbeat:
            cg.nfsHeartbeatStats();
            break;
          case containers:
            cg.containersStats();
            break;
          case containerrole:
            cg.containerRoleStats();
            break;
          case alarms:
            cg.alarmStats();
            break;
          case table:
            cg.tableStats();
            break;
          case threadpool:
            cg.threadpoolStats();
            break;
          case vol:
            cg.volStats();
            break;
          case acr:
            cg.acrStats();
            break;
          case acr_dbg1:
            cg.acrDebugStats1();
            break;
          case acr_dbg2:
            cg.acrDebugStats2();
            break;
          case all:
            cg.getAll();
            break;
          default:
            System.err.printf("ERROR: Unknown option " + arg + " .. exiting.");
            printUsage();
            break;
        }
      }
    } // end of for.

    // The connection is made only after all arguments are parsed, so bad arguments exit before any
    // connection attempt.
    cg.getJmxConnection();
    // With no group chosen, rpc, heartbeat, vol and containers are shown.
    if (headsList.size() < 1) {
      cg.getDefaultPack();
    }
    cg.runGuts();
  }

  private void containersStats() {
    containerCreateStats();
    containerRoleStats();
  }

  public void heartbeatStats() {
    mfsHeartbeatStats();
    nfsHeartbeatStats();
  }

  /**
   * "all" does not add the acr, acr_dbg or threadpool groups.
   */
  private void getAll() {
    heartbeatStats();
    containersStats();
    tableStats();
    rpcStats();
    alarmStats();
    volStats();
  }

  private void getDefaultPack() {
    rpcStats();
    heartbeatStats();
    volStats();
    containersStats();
  }

  /**
   * Prints one row per pass and sleeps SLEEP_INTERVAL between rows but not after the last one.
   */
  void runGuts() {
    int counter = 0;
    boolean runFlag = true;

    while (runFlag) {
      String out = "";
      if (counter % HEADER_INTERVAL_LINES == 0) {
        String ts = GetCurrentTimeStamp();
        out = out + "\n" + ts + "\n";
        counter = 0;
        for (Head h : headsList) {
          out += h.getHeader();
        }
        out += "\n";
        for (Head h : headsList) {
          out += h.getColumn();
        }
        out += "\n";
      }
      counter++;
      for (Head h : headsList) {
        out += h.getValues();
      }
      System.out.println(out);
      // With iterationsToRun at 3, the decrements give 2, 1 and 0, so three rows are printed; a
      // negative value is never decremented.
      runFlag = (iterationsToRun < 0) ? true : (--iterationsToRun > 0 ? true : false);
      try {
        if (runFlag) {
          Thread.sleep(SLEEP_INTERVAL);
        }
      } catch (InterruptedException e) {
        /* No need to do anything here */
      }
    }
  }

  private static void printError(final String msg) {
    System.err.println(msg);
  }

  // debug output is disabled
  private static void dbg(final String msg) {
  }

  private static void printMessage(final String msg) {
    System.out.println(msg);
  }

  /**
   * Exits with status 0 even when it is called after an argument error.
   */
  private static void printUsage() {
    String usageString = "Usage : /opt/mapr/bin/cldbguts [[rpc | heartbeat | containers | alarms | table | all] [-l] [-n iterations-count] [-p jmxport ]]";
    printError(usageString);
    System.exit(0);
  }
}
