/*
 * Command-line tool that samples counters over JMX and prints them as a table, one row per second.
 * main turns flags into settings on a CLDBGuts instance and option words into a set of Option
 * values. initStats then builds CLDBStats and MirrorStats from those settings and lets them append
 * Metric columns to metricList. runGuts prints header, column and value lines from each Metric
 * until the iteration count runs out. Settings must be applied before initStats, and metricList
 * must be filled before runGuts reads it.
 */
package com.galvitor.fs.cldb.counters.guts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CLDBGuts {

  private static final Logger LOG = LogManager.getLogger(CLDBGuts.class);

  /**
   * Each constant is a command-line word matched through Option.valueOf, so spelling must match
   * exactly. all overrides the rest, heartbeat covers mfsheartbeat and nfsheartbeat, and
   * containers covers containerrole.
   */
  private enum Option {
    acr,
    rpc,
    heartbeat,
    mfsheartbeat,
    nfsheartbeat,
    containers,
    containerrole,
    alarms,
    table,
    threadpool,
    vol,
    acr_dbg1,
    acr_dbg2,
    snapshots,
    mirror,
    all,
    /**
     * Parses like any other word but has no case in initStats, so it reaches default, which prints
     * usage and ends the process.
     */
    invalid
  }

  /**
   * Milliseconds slept between rows; no sleep follows the last row.
   */
  private final int SLEEP_INTERVAL = 1000;

  //Print table column headers every HEADER_INTERVAL_LINES iterations
  private final int HEADER_INTERVAL_LINES = 10;

  // iterationsToRun < 0 => run forever.
  private int iterationsToRun = -1;

  /**
   * Columns in print order; filled only by initStats and read on every iteration of runGuts.
   */
  private final List<Metric> metricList;

  /**
   * Used unless -p gives a parsable number; passed unchanged to both stats constructors.
   */
  private int jmxPort = 7220;

  /**
   * Set by -l and -L; like the port, these only matter if set before initStats creates the stats
   * objects.
   */
  private boolean useLocalhost = false;
  private boolean useLocalBinding = false;
  private CLDBStats cldbStats;
  private MirrorStats mirrorStats;

  CLDBGuts() {
    metricList = new ArrayList<>();
  }

  /**
   * A non-integer leaves the previous count, which defaults to -1 (run forever). A count of 0
   * still prints one row, because the exit check runs after printing.
   */
  void setIterations(String iterations) {
    try {
      iterationsToRun = Integer.parseInt(iterations);
    } catch (final NumberFormatException e) {
      printMessage("Could not set iterations, " + iterations + " .. ignored");
    }
  }

  /**
   * Same pattern as setIterations; an unparsable value keeps 7220 or the last valid port.
   */
  void setJmxPort(String jmxPort) {
    try {
      this.jmxPort = Integer.parseInt(jmxPort);
    } catch (final NumberFormatException e) {
      printMessage("Could not set iterations, " + jmxPort + " .. ignored");
    }
  }

  void enableLocalHost() {
    useLocalhost = true;
  }

  void enableLocalBinding() {
    useLocalBinding = true;
  }

  // current time as "yyyy-MM-dd HH:mm:ss,SSS", padded to 23 characters.
  private String GetCurrentTimeStamp() {
    final Date date = new Date();
    final String sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(date.getTime());
    return String.format("%-23s", sdf);
  }

  /**
   * Used when no option word is given: rpc, heartbeat, vol, containers and snapshots columns, in
   * that order.
   */
  private void addDefaultPack() {
    cldbStats.addRpcStats(metricList);
    cldbStats.addHeartbeatStats(metricList);
    cldbStats.addVolStats(metricList);
    cldbStats.addContainersStats(metricList);
    cldbStats.addSnapshotStats(metricList);
  }

  /**
   * Mutates the set in place. Example: {rpc, all} becomes {all}; {heartbeat, mfsheartbeat,
   * containerrole} becomes {heartbeat, containerrole}.
   */
  private void sanitizeOptSet(Set<Option> optSet) {
    // all has precedence over everything else.
    if (optSet.contains(Option.all)) {
      optSet.clear();
      optSet.add(Option.all);
      return;
    }

    //remove options if its super-set is already enabled
    if (optSet.contains(Option.heartbeat)){
      optSet.remove(Option.mfsheartbeat);
      optSet.remove(Option.nfsheartbeat);
    }

    if (optSet.contains(Option.containers)){
      optSet.remove(Option.containerrole);
    }
  }

  // initialize stats object and add metrics based on option given.
  private void initStats(Set<Option> optSet) {
    // Both objects are created even when mirror is not requested, and both get the same port and
    // flags.
    cldbStats = new CLDBStats(jmxPort, useLocalhost, useLocalBinding);
    mirrorStats = new MirrorStats(jmxPort, useLocalhost, useLocalBinding);

    // add default stat columns if nothing specified.
    if (optSet.isEmpty()) {
      // The set stays empty after this, so the loop below adds nothing more.
      addDefaultPack();
    }

    // Sanitizing first keeps a superset and its subset, such as heartbeat and mfsheartbeat, from
    // both adding columns.
    sanitizeOptSet(optSet);
    // Column order follows the HashSet's iteration order, not the order the words appeared on the
    // command line.
    for (final Option opt : optSet) {
      switch (opt) {
        case rpc:
          cldbStats.addRpcStats(metricList);
          break;
        case heartbeat:
          cldbStats.addHeartbeatStats(metricList);
          break;
        case mfsheartbeat:
          cldbStats.addMfsHeartbeatStats(metricList);
          break;
        case nfsheartbeat:
          cldbStats.addNfsHeartbeatStats(metricList);
          break;
        case containers:
          cldbStats.addContainersStats(metricList);
          break;
        case containerrole:
          cldbStats.addContainerRoleStats(metricList);
          break;
        case alarms:
          cldbStats.addAlarmStats(metricList);
          break;
        case table:
          cldbStats.addTableStats(metricList);
          break;
        case threadpool:
          cldbStats.addThreadpoolStats(metricList);
          break;
        case vol:
          cldbStats.addVolStats(metricList);
          break;
        case acr:
          cldbStats.addAcrStats(metricList);
          break;
        case acr_dbg1:
          cldbStats.addAcrDebugStats1(metricList);
          break;
        case acr_dbg2:
          cldbStats.addAcrDebugStats2(metricList);
          break;
        case snapshots:
          cldbStats.addSnapshotStats(metricList);
          break;
        case mirror:
          mirrorStats.addMirrorStats(metricList);
          break;
        // Adds every CLDB column plus the mirror columns, which is why sanitizeOptSet drops every
        // other option when all is present.
        case all:
          cldbStats.addAllStats(metricList);
          mirrorStats.addMirrorStats(metricList);
          break;
        // Reached for invalid; printUsage ends the process.
        default:
          System.err.printf("ERROR: Unknown option " + opt + " .. exiting.");
          printUsage();
      }
    }
  }

  /**
   * The flags -l, -L, -n count and -p port may mix with option words in any order, and every other
   * argument must name an Option constant. Settings are applied to cg before initStats hands them
   * to the stats constructors; runGuts then prints rows.
   */
  public static void main(String args[]) {
    final CLDBGuts cg = new CLDBGuts();

    // A set, so a repeated word adds its columns once.
    final Set<Option> optSet = new HashSet<Option>();
    for (int i = 0; i < args.length; i++) {
      final String arg = args[i];
      if (arg.equals("-l")) {
        cg.enableLocalHost();
      } else if (arg.equals("-L")) {
        cg.enableLocalBinding();
      } else if (arg.equals("-n")) {
        // -n consumes the next argument. If none is left, printUsage exits before args[i] is read
        // past the end.
        i++;
        if (i >= args.length) {
          printError("count expected after " + args[i - 1]);
          printUsage();
        }
        cg.setIterations(args[i]);
      } else if (arg.equals("-p")) {
        // Same consume-next pattern as -n.
        i++;
        if (i >= args.length) {
          printError("JMX port expected after " + args[i - 1]);
          printUsage();
        }
        cg.setJmxPort(args[i]);
      } else {
        try {
          optSet.add(Option.valueOf(args[i]));
        } catch (final IllegalArgumentException iae) {
          printError("Invalid guts option " + args[i]);
          printUsage();
        }
      }
    }
    cg.initStats(optSet);
    cg.runGuts();
  }
  /**
   * Prints one value row per iteration, with a timestamp, header and column line before rows 1,
   * 11, 21 and so on. Example with iterationsToRun 3: after each row the count drops to 2, 1, then
   * 0. The third check fails, so the loop ends after three rows with no final sleep.
   */
  void runGuts() {
    int counter = 0;
    boolean runFlag = true;

    while (runFlag) {
      String out = "";
      // True on the first pass and again each time counter reaches 10.
      if ((counter % HEADER_INTERVAL_LINES) == 0) {
        // print the header stuff
        final String ts = GetCurrentTimeStamp();
        out += "\n" + ts + "\n";
        // Resetting here keeps counter between 0 and 10 however long the loop runs.
        counter = 0;
        for (Metric m : metricList) {
          out += m.getHeader();
        }
        out += "\n";
        for (Metric m : metricList) {
          out += m.getColumn();
        }
        out += "\n";
      }
      counter++;
      for (Metric m : metricList) {
        out += m.getValues();
      }
      System.out.println(out);

      // --- decrementing run count & exit condition.
      // if iterationsToRun is negative, loop forever
      runFlag = (iterationsToRun < 0 || (--iterationsToRun) > 0);

      try {
        // With a negative count, the short-circuit in the check above skips the decrement, so
        // runFlag stays true and the count never moves.
        if (runFlag) {
          Thread.sleep(SLEEP_INTERVAL);
        }
      } catch (final InterruptedException ie) {
      }
    }
  }

  private static void printError(String msg) {
    LOG.error(msg);
    System.err.println(msg);
  }

  private static void printMessage(String msg) {
    LOG.info(msg);
    System.out.println(msg);
  }

  /**
   * Logs the usage line, writes it to stderr and ends the JVM, so no caller continues after it.
   */
  private static void printUsage() {
    final String usageString =
        "Usage : /opt/mapr/bin/cldbguts " +
            "[[rpc | heartbeat | containers | alarms | table | " +
            "snapshots | mirror | all] [-l] [-n iterations-count] [-p jmxport]]";
    printError(usageString);
    System.exit(0);
  }
}
