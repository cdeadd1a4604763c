/*
 * Decides, once per run, which scheduled jobs are due for a given list of volumes and hands each
 * due job to the scheduled snapshot thread pool. For every volume it checks the snapshot policy,
 * then the mirror policy, then either a retried tier operation or the offload and compaction
 * policies. Each policy is judged against the current time by matching its rules' date, hour,
 * minute and frequency. The verdict and latest retention end time are cached per policy id for the
 * run. After the loop the offloader and compactor run their own internal schedulers.
 */
package com.galvitor.fs.cldb.timer;

import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.CLDBThreadPools;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.VolumeUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.cldb.tier.Compactor;
import com.galvitor.fs.cldb.tier.Offloader;
import com.galvitor.fs.proto.Security;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runnable for a single scheduling pass; the policy cache lives on the instance, so each pass
 * needs a new instance to re-evaluate policies.
 */
public class SnapshotCreateTask implements Runnable {

  private static final Logger LOG = LogManager.getLogger(SnapshotCreateTask.class);

  /**
   * Volume ids to examine in this pass, visited in list order.
   */
  private List<Integer> volumeIds;

  // Caches the computed schedule info per policy id for this run.
  private Hashtable<Integer, PolicyIdScheduleInfo> policyIdMap;
  /**
   * Configuration and server singletons are looked up when the task is built, not when it runs.
   */
  private CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  private CLDBServer cldbServer = CLDBServerHolder.getInstance();
  private final Offloader offloader = Offloader.getInstance();
  private final Compactor compactor = Compactor.getInstance();

  /**
   * Result of evaluating one policy at the current time: whether any rule fired, and the furthest
   * retention end time among the rules that fired.
   */
  class PolicyIdScheduleInfo {
    boolean schedule;
    long maxExpiration; // Latest expiration time (epoch ms) over all matching rules.
  }
  public SnapshotCreateTask(Security.CredentialsMsg creds, List<Integer> volumeIds) {
    this.volumeIds = volumeIds;
    this.policyIdMap = new Hashtable<Integer, PolicyIdScheduleInfo>();
  }

  /**
   * Day numbers match Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7, so a rule's
   * weekday can be compared directly with the calendar field.
   */
  private enum WeekDays {
    sun(1, "SUNDAY"),
    mon(2, "MONDAY"),
    tue(3, "TUESDAY"),
    wed(4, "WEDNESDAY"),
    thu(5, "THURSDAY"),
    fri(6, "FRIDAY"),
    sat(7, "SATURDAY");

    private int dayOfTheWeek;
    private String dayDesc;

    WeekDays(int dayOfTheWeek, String dayDesc) {
      this.dayOfTheWeek = dayOfTheWeek;
      this.dayDesc = dayDesc;
    }

    public int getDayOfTheWeek() {
      return dayOfTheWeek;
    }

    public String getDayDesc() {
      return dayDesc;
    }
  }

  @Override
  public void run() {
    boolean tierTaskRetryEn = false;
    // Skips the whole pass while the cluster is restarting, before the thread-local caller is set,
    // so nothing needs undoing.
    if (conf.clusterRestartDetectionEnabled()) {
      if (cldbServer.getInClusterRestart()) {
        return;
      }
    }
    tierTaskRetryEn = conf.getParamTierTaskScheduleRetryEnabled();

    // Tags this thread as the snapshot-create caller; the finally block removes the tag even if
    // the loop throws.
    CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.SnapshotCreate);

    try {
      ActiveVolumeMap volumeMap = cldbServer.getVolumeMap();

      for (Integer volId : volumeIds) {
        CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(volId);
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
        // Stays null when the volume has no in-memory info; the retry branch below only runs when
        // volInfo is non-null.
        CLDBProto.VolumeTierOp pendingOp = volInfo != null ? volInfo.getPendingScheduledOp() : null;

        // A volume id with no properties, for example one removed since the list was built, is
        // silently skipped.
        if (volProps == null) {
          continue;
        } else {
          if (volProps.hasSchedulingPolicyId()) {
            PolicyIdScheduleInfo policyIdInfo = getPolicyIdScheduleInfo(volProps.getSchedulingPolicyId());

            if (policyIdInfo != null && policyIdInfo.schedule) {
              LOG.debug("Creating a snapshot task for volume {} id {} for schedule {}", volProps.getVolumeName(),
                  volProps.getVolumeId(), volProps.getSchedulingPolicyId());

              addSnapCreateTask(volProps, policyIdInfo.maxExpiration, CLDBProto.PolicyTypeEnum.snapshot);
            }
          }
          // Mirror policies are honoured only on mirror volumes, even if a mirror policy id is set
          // on another volume.
          if (volProps.getIsMirrorVol()
              && volProps.hasMirrorSchedulingPolicyId()) {
            PolicyIdScheduleInfo policyIdInfo = getPolicyIdScheduleInfo(volProps.getMirrorSchedulingPolicyId());

            if (policyIdInfo != null && policyIdInfo.schedule) {
              LOG.debug("Creating a mirror task for volume {} id {} for schedule {}", volProps.getVolumeName(),
                  volProps.getVolumeId(), volProps.getMirrorSchedulingPolicyId());

              addSnapCreateTask(volProps, policyIdInfo.maxExpiration, CLDBProto.PolicyTypeEnum.mirror);
            }
          }
          // With retry enabled, a pending tier operation takes priority over the volume's offload
          // and compaction schedules for this pass.
          if (tierTaskRetryEn && volInfo != null && pendingOp != CLDBProto.VolumeTierOp.TIEROP_NONE) {
            LOG.debug("pending op, volId: {}, op: {}", volProps.getVolumeId(), pendingOp.toString());
            if (volInfo.isTierTaskTerminal()) {
              LOG.info("scheduling pending op, volId: {}, op: {}", volProps.getVolumeId(), pendingOp.toString());
              if (pendingOp == CLDBProto.VolumeTierOp.OFFLOAD) {
                // Retried operations carry an expiration of 0 rather than a policy retention time.
                addSnapCreateTask(volProps, 0, CLDBProto.PolicyTypeEnum.offload);
              } else if (pendingOp == CLDBProto.VolumeTierOp.COMPACTION) {
                addSnapCreateTask(volProps, 0, CLDBProto.PolicyTypeEnum.compaction);
              }
              // Cleared only after the task is submitted, so the pending operation is retried once
              // the running task is terminal.
              volInfo.clearPendingScheduledOp();
              // Skips the regular offload and compaction checks so the same volume is not given a
              // second tier task in this pass.
              continue;
            } else {
              // Current task not complete, hence ignore scheduling task now.
              LOG.debug("waiting for curr op to complete, volId: {}, pending op: {}",
                  volProps.getVolumeId(), pendingOp.toString());
              continue;
            }
          }

          // A value of -1 or below means the volume has no offload schedule.
          int offloadSchedule = VolumeUtils.getOffloadScheduleId(volProps);
          if (offloadSchedule > -1) {
            PolicyIdScheduleInfo policyIdInfo = getPolicyIdScheduleInfo(offloadSchedule);
            if (policyIdInfo != null && policyIdInfo.schedule) {
              LOG.debug("Creating offload task volume: {} schedule: {}", volProps.getVolumeName(), offloadSchedule);
              addSnapCreateTask(volProps, policyIdInfo.maxExpiration, CLDBProto.PolicyTypeEnum.offload);
            }
          }
          int compactionSchedule = VolumeUtils.getCompactionScheduleId(volProps);
          if (compactionSchedule > -1) {
            PolicyIdScheduleInfo policyIdInfo = getPolicyIdScheduleInfo(compactionSchedule);
            if (policyIdInfo != null && policyIdInfo.schedule) {
              LOG.debug("Creating compaction task volume: {} schedule: {}", volProps.getVolumeName(), compactionSchedule);
              addSnapCreateTask(volProps, policyIdInfo.maxExpiration, CLDBProto.PolicyTypeEnum.compaction);
            }
          }
        }
      }
      // Runs after every listed volume is handled; an exception in the loop skips these calls.
      offloader.runOffloadInternalScheduler();
      compactor.runCompactionInternalScheduler();
    } catch (Exception ex) {
      // Any exception ends the pass for the remaining volumes; it is printed, not logged.
      ex.printStackTrace();
    } finally {
      cldbServer.removeLocalhostCaller();
    }
  }

  /**
   * Submits asynchronously, so run() does not wait for the snapshot, mirror or tier work to
   * finish.
   */
  private void addSnapCreateTask(CLDBProto.VolumeProperties volProps, long expirationTime,
      CLDBProto.PolicyTypeEnum policyType) {
    SnapshotCheckAndCreate snapCreatetask =
      new SnapshotCheckAndCreate(volProps, expirationTime, policyType);
    snapCreatetask.setVolAssignRetryParams(conf.getParamTierJobRetryForVolAssign(),
                                           conf.getParamTierJobWaitForVolAssign());
    CLDBThreadPools.getInstance().getScheduledSnapshotPool().submit(snapCreatetask);

  }

  private PolicyIdScheduleInfo getPolicyIdScheduleInfo(int policyId)
  {
    // Looked up before the cache check, so a missing policy returns null each time and is never
    // cached.
    CLDBProto.Policy policy = PoliciesTable.getInstance().getPolicyById(policyId);
    if (policy == null) {
      LOG.debug("Policy for ID: {} cannot be found.", policyId);
      return null;
    }
    // Volumes sharing a policy reuse its first verdict, so all of them agree even if the minute
    // changes during the loop.
    PolicyIdScheduleInfo scheduleInfo = policyIdMap.get(policyId);
    if (scheduleInfo != null) {
      return scheduleInfo;
    }
    // One calendar captures the current time, and every rule of this policy is tested against that
    // same instant.
    Calendar cl = new GregorianCalendar();
    List<CLDBProto.PolicyRule> rules = policy.getPolicyRulesList();
    scheduleInfo = new PolicyIdScheduleInfo();
    scheduleInfo.schedule = false;
    scheduleInfo.maxExpiration = 0;

    // Rules are OR-ed: any single matching rule sets schedule to true.
    for (CLDBProto.PolicyRule rule : rules) {
      CLDBProto.PolicyFrequencyEnum frequency = rule.getFrequency();
      // determine if the rule gets fired based on the date value and frequency
      // value
      Date myDate = null;

      if (rule.hasDate()) {
        String date = rule.getDate();
        try {
          // check if this rule should get fired based on the current date.
          myDate = parseOutDatePortion(date, frequency);
          if (myDate == null) {
            // current date did not match
            continue;
          }
        } catch (ParseException e) {
          LOG.debug("Parsing Exception while trying to parse out \"date\" portion of the rule: " + date, e);
          continue;
        }
      } else {
        // This means the date part is not needed
        myDate = new Date();
      }

      // match the cron rule with current time.
      // Check the hour portion of the rule
      if (rule.hasTime()) {
        int hour = rule.getTime();
        // HOUR_OF_DAY is 0 to 23, so a rule time of 14 matches only during 14:00 to 14:59, and the
        // frequency check narrows it further.
        if (cl.get(Calendar.HOUR_OF_DAY) != hour) {
          continue;
        }
      }
      // Check the minute portion of the rule
      if (rule.hasMinutes()) {
        int minute = rule.getMinutes();
        if (cl.get(Calendar.MINUTE) != minute) {
          continue;
        }
      }

      //Check the frequency
      boolean passFrequency = true;
      switch (frequency) {
        case once :
        case yearly :
        case monthly :
        case weekly :
        case daily :
        case hourly :
          // These frequencies fire only on the hour; for example, a daily rule with time 2 fires
          // only when the clock reads 02:00.
          if (cl.get(Calendar.MINUTE) != 0) {
            passFrequency = false;
          }
          break;
        case semihourly :
          if (cl.get(Calendar.MINUTE) % 30 != 0) {
            passFrequency = false;
          }
          break;
        case quarterhourly:
          if (cl.get(Calendar.MINUTE) % 15 != 0) {
            passFrequency = false;
          }
          break;
        case fiveminutes:
          if (cl.get(Calendar.MINUTE) % 5 != 0) {
            passFrequency = false;
          }
          break;
        case tenminutes:
          if (cl.get(Calendar.MINUTE) % 10 != 0) {
            passFrequency = false;
          }
          break;
        case twentyminutes:
          // Fires at minutes 0, 20 and 40.
          if (cl.get(Calendar.MINUTE) % 20 != 0) {
            passFrequency = false;
          }
          break;
        case twentyfiveminutes:
          // Fires at minutes 0, 25 and 50, then again at 0 of the next hour.
          if (cl.get(Calendar.MINUTE) % 25 != 0) {
            passFrequency = false;
          }
          break;
        case fortyfiveminutes:
          // Fires only at minutes 0 and 45.
          if (cl.get(Calendar.MINUTE) % 45 != 0) {
            passFrequency = false;
          }
          break;
        // Any other frequency is decided by the date, hour and minute checks alone.
        default :
          break;
      }

      if (!passFrequency) {
        // current time did not match the frequency
        continue;
      }
      // The rule is satisfied. The snapshot has to be taken
      scheduleInfo.schedule = true;

      CLDBProto.PolicyRule.RetainPeriod rPeriod = rule.getRetainTime();
      // An unknown retention unit yields -1, which never beats the initial 0, so such a rule can
      // fire with no expiration set.
      long snapShotEndTime = getSnapShotEndTime(rPeriod);
      // Getting the maximum time the snapshot should be kept.
      if (scheduleInfo.maxExpiration < snapShotEndTime) {
        scheduleInfo.maxExpiration = snapShotEndTime;
      }
    }
    // Negative verdicts are cached too, so a policy that did not fire is not re-checked later in
    // the same pass.
    policyIdMap.put(policyId, scheduleInfo);
    return scheduleInfo;
  }

  /**
   * Returns a non-null Date only when the rule's date text names today; null means "not today". A
   * malformed exact date throws ParseException, which the caller logs and treats as no match.
   */
  private Date parseOutDatePortion(String stringDate, CLDBProto.PolicyFrequencyEnum frequency) throws ParseException {
    if (stringDate == null) {
      return null;
    }
    Calendar cl = new GregorianCalendar();
    // Truncates to midnight so the equality checks compare against a date parsed with no time
    // part.
    cl.set(Calendar.HOUR_OF_DAY, 0);
    cl.set(Calendar.MINUTE, 0);
    cl.set(Calendar.SECOND, 0);
    cl.set(Calendar.MILLISECOND, 0);
    // Accepts month/day/year, month/day, a bare day of the month, or a weekday constant name;
    // anything else falls through to null.
    String[] dateTokens = stringDate.split("/");
    //its an exact date
    if (dateTokens.length > 1 && dateTokens.length <= 3) {
      if (dateTokens.length == 3) {
        // the date looks like month/day/year
        Date myDate = new SimpleDateFormat("MM/dd/yyyy").parse(stringDate);
        if (myDate.equals(cl.getTime()))
          return myDate;
        else
          return null;
      }else {
        // got month/ date add the year
        int year = cl.get(Calendar.YEAR);
        // For example, "7/4" becomes "7/4/" followed by the current year before parsing.
        stringDate = stringDate + "/" + year;
        Date myDate  = new SimpleDateFormat("MM/dd/yyyy").parse(stringDate);
        if (myDate.equals(cl.getTime()))
          return myDate;
        else
          return null;
      }
    }

    try {
      //string date contains just a date of the month
      Integer.valueOf(stringDate);
      // MONTH is zero-based, hence the +1; for example, "15" in the third month becomes "3/15/"
      // plus the year.
      stringDate = (cl.get(Calendar.MONTH) + 1) + "/" + stringDate + "/" + cl.get(Calendar.YEAR);
      Date myDate  = new SimpleDateFormat("MM/dd/yyyy").parse(stringDate);
      if (myDate.equals(cl.getTime()))
        return myDate;
      else
        return null;
    } catch (NumberFormatException nfe) {
      // Not an integer check for weekday
      int dayOfTheWeek = cl.get(Calendar.DAY_OF_WEEK);
      try {
        // valueOf matches the constant names such as "mon" exactly, not the descriptions such as
        // "MONDAY".
        WeekDays day = WeekDays.valueOf(stringDate);
        if (dayOfTheWeek != day.getDayOfTheWeek())
          return null;
        else
          return cl.getTime();
      } catch (IllegalArgumentException iax) {
        // An unrecognised day name is treated as "not today" rather than as an error.
        return null;
      }
    }
  }

  /**
   * Returns now plus the retention period in epoch milliseconds, or -1 for an unhandled unit.
   */
  private static long getSnapShotEndTime(CLDBProto.PolicyRule.RetainPeriod rPeriod) {
    Calendar cl = new GregorianCalendar();
    int numberOfUnits = rPeriod.getNumberOfUnits();
    CLDBProto.RetainTimeUnitsEnum timeEnum = rPeriod.getTimeUnitsEnum();
    switch (timeEnum) {
      case h:
        cl.add(Calendar.HOUR_OF_DAY, numberOfUnits);
        break;
      case d:
        cl.add(Calendar.DAY_OF_MONTH, numberOfUnits);
        break;
      case w:
        // Adding to WEEK_OF_MONTH moves by whole weeks, so 2 units ends 14 days from now, crossing
        // month ends as needed.
        cl.add(Calendar.WEEK_OF_MONTH, numberOfUnits);
        break;
      case m:
        cl.add(Calendar.MONTH, numberOfUnits);
        break;
      case y:
        cl.add(Calendar.YEAR, numberOfUnits);
        break;
      case mi:
        cl.add(Calendar.MINUTE, numberOfUnits);
        break;
      default :
        return -1;
    }
    return cl.getTimeInMillis();
  }
}
