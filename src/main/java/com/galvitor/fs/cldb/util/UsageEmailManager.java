/*
 * Runs a low-priority daemon thread that periodically builds a usage report file and emails it to
 * a configured customer address. Settings and send status are kept in the cluster table store
 * under a key made of a fixed prefix plus the cluster name. The public request handlers read and
 * write the same fields the background loop uses, with no synchronization. Each loop pass loads
 * settings lazily, checks whether a monthly or weekly interval has passed since the last send,
 * writes the report under /tmp, sends it, records success or failure back to the store, and sleeps
 * a whole number of hours.
 */
package com.galvitor.fs.cldb.util;

import com.galvitor.fs.billing.BillingServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.VolumeMetricsCollector;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Random;

import org.apache.commons.mail.EmailException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The constructor hands this instance to its own thread, whose run loop never returns, so every
 * field below is shared between that thread and callers of the public methods.
 */
public class UsageEmailManager implements Runnable {
    /**
     * Boxed unit constants feed the millisecond helpers; hoursInDay is also passed straight to
     * usageEmailSleep as a one-day wait.
     */
    private static final Long hoursInDay = 24L;
    private static final Long minutesInHour = 60L;
    private static final Long secondsInMinute = 60L;
    private static final Long millisecondsInSeconds = 1000L;
    /* private variables */
    private EmailUtil emailUtil;
    /**
     * The cluster name is the suffix of every table-store key; if it is still null, string
     * concatenation turns the key into the prefix followed by "null".
     */
    private String clusterName = null;
    private Table tableStore = null;
    private String usageFileName = null;
    /* this instance configuration will be used to store email settings
     * and email status.
     */
    private CLDBProto.UsageEmailFrequency emailFreq = CLDBProto.UsageEmailFrequency.EmailNone;
    /**
     * Current recipient and frequency, replaced either by the public setConfig or by a load from
     * the table store.
     */
    private CLDBProto.UsageEmailUserSettings emailSett = null;
    /**
     * Last send time and status code, starting at epoch 0; only the constructor and run assign it,
     * and loading from the table store leaves it unchanged.
     */
    private CLDBProto.UsageEmailStatus emailStatus = null;
    /**
     * Null means nothing is loaded or set yet, and that null is what triggers the lazy load in
     * getUsageEmailInfo and run.
     */
    private CLDBProto.UsageEmailInfo emailInfo = null;
    /**
     * The public setConfig sets this to true and the private setConfig clears it. A load copies it
     * from the stored flag, and run sleeps a day when it is false while emailInfo is still null.
     */
    private boolean isUserConfigChanged = false;
    Thread thread;
    /* Used as a key into the database to store and retrieve the user settings */
    public static String usageEmailUserSettingsKey = "usageEmailSettings.";

    private static final Logger LOG = LogManager.getLogger(UsageEmailManager.class);

    /**
     * Create an UsageEmailManager object and start its background email thread
     */
    public UsageEmailManager() {
        // Any exception is only logged, so a failure before the thread starts leaves an object
        // with partly set fields and no background sender.
        try {
            this.clusterName = CLDBServerHolder.getInstance().getClusterName();
            this.emailUtil = new EmailUtil();
            // Empty address with EmailNone, so until a user configures settings the loop's
            // frequency check just sleeps a day at a time.
            this.emailSett = buildEmailUserSettings("", CLDBProto.UsageEmailFrequency.EmailNone);
            // A last-send time of 0 makes the first monthly or weekly comparison measure from the
            // epoch date.
            this.emailStatus = buildEmailStatus(0L, 0, "");
            this.emailInfo = null;
            this.tableStore = Table.getInstance();

            thread = new Thread(this, "UsageEmailManager");
            // Minimum priority and daemon status keep this thread from competing with server work
            // or holding the JVM open at shutdown.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setDaemon(true);
            thread.start();

        } catch (Exception e) {
            LOG.error("UsageEmailManager: Failed to create UsageEmailManager, {}", e.getLocalizedMessage());
        }
    }

    /**
     * Returns usage email info, loading it from the table store if not yet loaded
     */
    public CLDBProto.UsageEmailInfo getUsageEmailInfo() {

        // When the store has no entry, emailInfo stays null, so each call queries the store again.
        if (this.emailInfo == null) {
            getUsageSettingsFromTableStore();
        }

        return emailInfo;
    }

    public CLDBProto.UsageEmailResponse getUsageEmailInfo(CLDBProto.UsageEmailRequest req) {
        CLDBProto.UsageEmailResponse.Builder resp = CLDBProto.UsageEmailResponse.newBuilder();
        CLDBProto.UsageEmailInfo emailInfo = getUsageEmailInfo();

        // Status is 0 even when nothing is stored; in that case the info field is simply left
        // unset.
        resp.setStatus(0);
        if (emailInfo != null) {
            resp.setInfo(emailInfo);
        }

        return resp.build();
    }

    /**
     * Configure Usage Email settings like Customer Email and Email Frequency
     *
     * @param req
     *            Usage Email request
     * @return Usage Email response
     */
    public CLDBProto.UsageEmailResponse setConfig(CLDBProto.UsageEmailRequest req) {
        CLDBProto.UsageEmailResponse.Builder resp = CLDBProto.UsageEmailResponse.newBuilder();
        boolean status;
        String msg;

        // Both fields are required, and a request missing either one returns status 22 without
        // touching the stored settings.
        if (!req.hasCustEmail() || !req.hasEmailFreq()) {
            LOG.error("setConfig cust email or email freq missing from request");
            msg = "cust email or email freq missing.";
            return resp.setErrMsg(msg).setStatus(22).build();
        }

        status = false;
        try {
            status = setConfig(req.getCustEmail(), req.getEmailFreq());
        } catch (Exception e) {
            LOG.error("setConfig failed with exception " + e);
            msg = "failed with exception " + e.getMessage();
            return resp.setErrMsg(msg).setStatus(5).build();
        }

        // A thrown exception and a false result both map to status 5 with a message; success
        // returns status 0 and no message.
        if (!status) {
            LOG.error("setConfig failed to save config.");
            msg = "failed to save config.";
            return resp.setErrMsg(msg).setStatus(5).build();

        } else {
            return resp.setStatus(0).build();
        }

    }

    private static CLDBProto.UsageEmailStatus buildEmailStatus(long time, int status, String failure) {
        return CLDBProto.UsageEmailStatus.newBuilder()
                .setLastEmailEpochTimeMillis(time)
                .setLastEmailStatus(status)
                .setLastEmailFailure(failure)
                .build();
    }

    /**
     * Multiplies as Long, so one day gives 1*24*60*60*1000 = 86,400,000 ms without int overflow.
     */
    private static Long millisecondsInDay(Long days) {
        return (days * hoursInDay * minutesInHour * secondsInMinute * millisecondsInSeconds);
    }

    /**
     * Hours to milliseconds; for example, 3 hours gives 3*60*60*1000 = 10,800,000 ms.
     */
    private static Long millisecondsInHour(Long hours) {
        return (hours * minutesInHour * secondsInMinute * millisecondsInSeconds);
    }

    /**
     * Takes hours, not milliseconds. An interrupt or any other failure is logged and the method
     * returns early, so the loop carries on with a shorter wait.
     */
    private static void usageEmailSleep(Long timeToSleep) {
        // Convert timeToSleep (hours) to milliseconds.
        try {
            Thread.sleep(millisecondsInHour(timeToSleep));
        } catch ( Exception e) {
            LOG.error("Failed to sleep for " + timeToSleep.toString() + " hours.");
        }
    }

    private static CLDBProto.UsageEmailUserSettings buildEmailUserSettings(String custEmail,
                                                                         CLDBProto.UsageEmailFrequency emailFreq) {
        return CLDBProto.UsageEmailUserSettings.newBuilder()
                .setCustEmail(custEmail)
                .setEmailFreq(emailFreq)
                .build();
    }

    /**
     * The boolean is the stored isUsageConfigSet flag that isConfigChanged and the settings load
     * read back.
     */
    private static CLDBProto.UsageEmailInfo buildEmailInfo(CLDBProto.UsageEmailUserSettings emailSett,
                                                            CLDBProto.UsageEmailStatus emailStatus,
                                                            boolean isUsageConfigSet) {
        return CLDBProto.UsageEmailInfo.newBuilder()
                .setEmailUserSettings(emailSett)
                .setEmailStatus(emailStatus)
                .setIsUsageConfigSet(isUsageConfigSet)
                .build();
    }

    /**
     * The stored ClusterProperties record carries only the usage email info.
     */
    private static CLDBProto.ClusterProperties buildClusterProperties(CLDBProto.UsageEmailInfo emailInfo) {
        return CLDBProto.ClusterProperties.newBuilder()
                                          .setUsageEmailInfo(emailInfo)
                                          .build();
    }


    /**
     * A null or empty path is a no-op. File.delete reports a missing file by returning false,
     * which here only logs a warning.
     */
    private static void deleteFile(String filePath) {

        if (filePath == null || filePath.isEmpty()) {
            return;
        }

        File file = new File(filePath);
        if (file.delete()) {
            LOG.info("Deleted file: " + filePath);
        } else {
            LOG.warn("Failed to delete file: " + filePath);
        }

    }

    /**
     * A nonzero store status is logged and not propagated, so both setConfig variants still return
     * true and callers see success.
     */
    private void saveConfig(CLDBProto.ClusterProperties cfg) {
        int status;
        String key = usageEmailUserSettingsKey + this.clusterName;

        status = this.tableStore.insertClusterProperties(cfg, key);
        if (status != 0) {
            LOG.error("Failed to update usage config");
            return;
        }

        LOG.debug("Saved usage config to db.");
    }

    /**
     * Saves the current email settings with the isUsageConfigSet flag set
     *
     * @return boolean
     */

    private boolean setConfig() throws Exception {

        // Rewrites the current settings with the stored flag set to true and clears
        // isUserConfigChanged; the load path calls it right after reading the store, reusing the
        // in-memory emailStatus.
        LOG.info("Updating usage user settings.");
        CLDBProto.UsageEmailUserSettings emailUserSett =
                buildEmailUserSettings(this.emailSett.getCustEmail(),
                                       this.emailSett.getEmailFreq());

        this.emailInfo = buildEmailInfo(emailUserSett, this.emailStatus, true);

        CLDBProto.ClusterProperties clusterConfig = buildClusterProperties(this.emailInfo);
        saveConfig(clusterConfig);
        this.isUserConfigChanged = false;

        return true;
    }

    /**
     * Saves EmailInfo received from REST call
     *
     * @param custEmail
     *            customer email
     * @param emailFreq
     *            email frequency
     * @return boolean
     */
    public boolean setConfig(String custEmail, CLDBProto.UsageEmailFrequency emailFreq) throws Exception {

        LOG.info("Updating usage user settings.");
        String key = usageEmailUserSettingsKey + this.clusterName;
        // Stores the new settings with the flag false and sets isUserConfigChanged. emailStatus
        // carries over, so the next send is still timed from the last recorded send.
        this.emailSett = buildEmailUserSettings(custEmail, emailFreq);
        this.emailInfo = buildEmailInfo(this.emailSett, this.emailStatus, false);
        CLDBProto.ClusterProperties clusterConfig = buildClusterProperties(this.emailInfo);

        saveConfig(clusterConfig);
        this.isUserConfigChanged = true;

        LOG.info("Successfully update usage email settings");

        return true;
    }

    /**
     * Generate usage file
     *
     * @return path of the generated file, or an empty string on failure
     */
    private String generateUsageFile() {
        // nextInt(100000) gives 0 to 99999; a draw of 42 yields /tmp/usageFile42.json.
        Random rand = new Random();
        Integer num = rand.nextInt(100000);
        String file = "/tmp/usageFile" + num.toString() + ".json";
        VolumeMetricsCollector.getInstance();
        CLDBProto.UsageFileRequest req =
                CLDBProto.UsageFileRequest.newBuilder()
                                          .setClearText(true)
                                          .build();
        // The report text comes from the billing server's usage reporter, requested in clear text.
        CLDBProto.UsageFileResponse resp =
                BillingServer.getInstance()
                             .getUsageReporter()
                             .generateMetricUsageFile(req);
        CharSequence usageString = resp.getUsageFile();
        Writer writer = null;
        try {
            // Writes as UTF-8; any failure replaces the path with an empty string, which run
            // treats as a failed generation.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
            writer.write(usageString.toString());
            writer.close();
        } catch (Exception e) {
            LOG.error("Exception occured while generating Usage file: {}", e.getLocalizedMessage());
            file = "";
        }

        return file;
    }

    private boolean isConfigChanged() {
        String key = usageEmailUserSettingsKey + this.clusterName;
        CLDBProto.ClusterProperties clsConfig = this.tableStore.getClusterProperty(key);
        // No stored entry counts as not set; otherwise the stored isUsageConfigSet flag is
        // returned.
        if (clsConfig == null) {
            return false;
        }

        return clsConfig.getUsageEmailInfo().getIsUsageConfigSet();
    }

    /**
     * Gets Usage settings from MapRDatabase and stores in private variable
     */
    private void getUsageSettingsFromTableStore() {
        String key = usageEmailUserSettingsKey + this.clusterName;

        CLDBProto.ClusterProperties clsConfig = this.tableStore.getClusterProperty(key);
        // With no entry, emailInfo stays null and the caller keeps retrying on its next pass or
        // call.
        if (clsConfig == null) {
            LOG.info("DB entry is empty. emailInfo is not set. returning...");
            return;
        }

        // Settings and the change flag come from the stored record; emailStatus is not restored
        // here and keeps its in-memory value.
        this.emailInfo = clsConfig.getUsageEmailInfo();
        this.emailSett = emailInfo.getEmailUserSettings();
        this.isUserConfigChanged = emailInfo.getIsUsageConfigSet();
        LOG.debug("Get Usage Config completed.");

        // Once Usage config is loaded set isUsageConfigSet to true and update the
        // config in MapRDatabase.
        try {
            // Re-saves the loaded settings with the stored flag turned to true.
            setConfig();
        } catch (Exception e) {
            LOG.warn("Failed to set isUsageConfigSet flag to false in table store.");
        }
    }

    private CLDBProto.UsageEmailFrequency getEmailFreq()
    {
        // Treats missing settings as EmailNone so the loop sleeps instead of dereferencing null.
        if (this.emailSett == null) {
            return CLDBProto.UsageEmailFrequency.EmailNone;
        }

        return this.emailSett.getEmailFreq();
    }

    /**
     * Method responsible for calculating time based on the email frequency, generating all
     * required usage data files and sending periodic usage email.
     */
    @Override
    public void run () {

        // Hours to sleep at the bottom of the loop; each success or failure path sets it before it
        // is used.
        Long timeToSleep = 1L;
        // Kept across passes, so a file whose send failed with EmailException is reused on the
        // retry instead of being regenerated.
        String usageFilePath = null;
        // Counts consecutive failed attempts and is reset to 0 after a success or after reaching
        // maxRetry.
        int retry = 0;

        do {
            // Retry settings are reread on every pass, so configuration changes apply without a
            // restart.
            CLDBConfiguration cldbConf = CLDBConfigurationHolder.getInstance();
            Integer maxRetry = cldbConf.getUsageSMTPEmailMaxRetry();
            Integer emailRetryIntervals = cldbConf.getUsageSMTPEmailRetryHours();

            try {
                if (this.emailInfo == null) {
                    getUsageSettingsFromTableStore();
                }

                // A continue in this do-while jumps to the always-true condition and skips the
                // bottom sleep, so each early exit must sleep on its own first.
                if (this.emailInfo == null && this.isUserConfigChanged == false) {
                    LOG.info("EmailFreq is not configured yet so sleeping for a day.");
                    usageEmailSleep(hoursInDay);

                    continue;
                }

                LOG.info("Starting Usage Email Thread...");
                // Check if the email frequency is configured or not
                CLDBProto.UsageEmailFrequency freq = getEmailFreq();
                // A configured address with EmailNone still produces no mail; the loop only wakes
                // daily to recheck.
                if (freq == CLDBProto.UsageEmailFrequency.EmailNone) {
                    LOG.debug("UsageEmailManager: Email freq not configured, sleeping for a day.");
                    usageEmailSleep(hoursInDay);

                    continue;
                }

                /*
                 * Email freq configured, we should check if user has already got the
                 * email reported for the given email freq. If so, sleep for another
                 * day.
                 */
                Long lastEmailEpochTime = emailStatus.getLastEmailEpochTimeMillis();
                Long curTime = System.currentTimeMillis();

                GregorianCalendar preEmailCal = (GregorianCalendar) GregorianCalendar.getInstance();
                preEmailCal.setTimeInMillis(lastEmailEpochTime);

                GregorianCalendar curEmailCal = (GregorianCalendar) GregorianCalendar.getInstance();
                curEmailCal.setTimeInMillis(curTime);

                // The last send plus one month must match today's month and day of month, and the
                // year is not compared. For example, a last send on 15 March sends on 15 April; a
                // check on 16 April sleeps.
                if(freq == CLDBProto.UsageEmailFrequency.EmailMonthly) {
                    preEmailCal.add(Calendar.MONTH, 1);
                    if (curEmailCal.get(Calendar.MONTH) != preEmailCal.get(Calendar.MONTH) ||
                        curEmailCal.get(Calendar.DAY_OF_MONTH) != preEmailCal.get(Calendar.DAY_OF_MONTH)) {
                        LOG.debug("Previous email sent on " + preEmailCal.getTime() +
                                  " configured email frequency: monthly, so sleeping for a day...");
                        usageEmailSleep(hoursInDay);

                        continue;
                    }
                } else if (freq == CLDBProto.UsageEmailFrequency.EmailWeekly) {
                    // The last send plus one week must match today's week of year and day of week.
                    // For example, a Tuesday send in week 10 is due on Tuesday of week 11.
                    preEmailCal.add(Calendar.WEEK_OF_YEAR, 1);
                    if (curEmailCal.get(Calendar.WEEK_OF_YEAR) != preEmailCal.get(Calendar.WEEK_OF_YEAR) ||
                        curEmailCal.get(Calendar.DAY_OF_WEEK) != preEmailCal.get(Calendar.DAY_OF_WEEK)) {
                        LOG.debug("Previous email sent on " + preEmailCal.getTime() +
                                  " configured email frequency: weekly, so sleeping for a day...");
                        usageEmailSleep(hoursInDay);

                        continue;
                    }
                }

                /*
                 * Create necessary Usage file consisting all the required usage
                 * details, unless one is still left from a previous attempt.
                 */
                if (usageFilePath == null || usageFilePath.isEmpty()) {
                    // A leftover file from a failed send is reused; a new file is generated only
                    // when none remains.
                    usageFilePath = generateUsageFile();
                }

                LOG.debug("Usage File Name: " + usageFilePath);
                // Generation failure waits 3 hours and does not touch the retry counter.
                if (usageFilePath == null || usageFilePath.isEmpty()) {
                    LOG.error("Failed to generate usage file."
                                  + "Sleeping for 3 hours.");
                    usageEmailSleep(3L);

                    continue;
                }

                // Send email using EmailUtil
                LOG.info("Sending Email");
                // The server properties supply mail settings; the recipients are the configured
                // export address and the customer address, with the report attached. Mail errors
                // arrive as EmailException.
                this.emailUtil.sendEmail(CLDBConfigurationHolder.getInstance().getProperties(),
                                         CLDBConfigurationHolder.getInstance().getUsageExportHpeEmailAddr(),
                                         this.emailSett.getCustEmail(),
                                         usageFilePath, this.clusterName);
                /*
                 * Mail is sent successfully so update the db entry with current timestamp,
                 * status and failure reason. Failure reason will be empty since this is a
                 * successful operation.
                 */
                this.emailStatus = buildEmailStatus(System.currentTimeMillis(), 0, "");

                // Success records the current time and status 0, stored with the flag false, which
                // becomes the base for the next frequency check.
                CLDBProto.ClusterProperties clsConfig = buildClusterProperties(buildEmailInfo(this.emailSett,
                                                                                              this.emailStatus,
                                                                                              false));
                saveConfig(clsConfig);

                // Delete file and reset the filename and config sleep time
                deleteFile(usageFilePath);

                // Clearing the path forces a fresh report next time, and the next pass runs after
                // one day.
                usageFilePath = null;
                timeToSleep = hoursInDay;
                retry = 0;

            } catch(EmailException e) {
                // A mail failure records status 11 with the error text but keeps the file for the
                // retry.
                LOG.error("Failed to send email: " + e.getLocalizedMessage() + " " + e.getCause() + " Retrying ...");
                this.emailStatus = buildEmailStatus(System.currentTimeMillis(),
                                                    11,
                                                    e.getLocalizedMessage());

                CLDBProto.ClusterProperties clsConfig = buildClusterProperties(buildEmailInfo(this.emailSett,
                                                                                              this.emailStatus,
                                                                                              false));
                saveConfig(clsConfig);

                // Retries wait the configured hours. With maxRetry 3 and 2-hour intervals,
                // failures at t, t+2 and t+4 hit the limit, drop the file, and switch back to a
                // one-day wait.
                timeToSleep = emailRetryIntervals.longValue();
                retry ++;
                if (retry >= maxRetry) {
                    LOG.error("Failed to send email after " + maxRetry.toString() + " attempts. Skipping ...");
                    deleteFile(usageFilePath);
                    usageFilePath = null;
                    retry = 0;
                    timeToSleep = hoursInDay;
                }
            } catch(Exception e) {
                // Any other failure deletes the file at once so the next attempt regenerates it;
                // the later deleteFile call then gets null, which is a no-op.
                LOG.error("UsageManager Failed: " + e.getMessage());
                deleteFile(usageFilePath);
                usageFilePath = null;
                timeToSleep = emailRetryIntervals.longValue();
                retry ++;
                if (retry >= maxRetry) {
                    LOG.error("Failed to send email after " + maxRetry.toString() + " attempts. Skipping ...");
                    deleteFile(usageFilePath);
                    usageFilePath = null;
                    retry = 0;
                    timeToSleep = hoursInDay;
                }
            }

            // Normal end of pass: sleeps the chosen number of hours before checking again.
            LOG.debug("UsageEmailManager: Sleeping for " + timeToSleep.toString() + " hours.");
            usageEmailSleep(timeToSleep);
        } while(true);


    }
}
