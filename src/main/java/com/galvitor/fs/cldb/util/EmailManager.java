/*
 * Sends test and alarm notification emails asynchronously. Callers build an EmailInfo and put it
 * on an in-memory queue, and a low-priority daemon thread, started when the manager is
 * constructed, takes entries off the queue and sends them through EmailUtil. Nothing is queued
 * unless the SMTP server property is set. For alarm emails the worker checks upgrade state, the
 * alarm's email configuration and a 15-minute resend window before mailing individual addresses,
 * an owner address chosen by alarm type and the alarm's groups, and it records the send time when
 * any recipient succeeds.
 */
package com.galvitor.fs.cldb.util;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.alarms.AlarmKey;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.mail.EmailException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailManager {
    /**
     * Indexed by EmailType ordinal, so the array order must follow the enum's declaration order:
     * TEST uses the first entry, ALARM_RAISED the second.
     */
    private static String[] emailDefaultSubject = {"Test email ", "Admin alert "};
    
    /**
     * Shared between the public send methods, which add, and the worker thread, which blocks on
     * take; the LinkedBlockingQueue is created without a capacity bound.
     */
    BlockingQueue<EmailInfo> emailQueue = new LinkedBlockingQueue<EmailManager.EmailInfo>();
    /**
     * Creating this field starts the worker thread, so each EmailManager instance gets its own
     * consumer.
     */
    EmailManagerThread emailThread = new EmailManagerThread();
    public static final Logger LOG = LogManager.getLogger(EmailManager.class);
    
    /**
     * Builds the subject from the default text, the cluster name and, for alarm emails, the entity
     * and alarm name; for example ALARM_RAISED on cluster c1 with alarm VOLUME_ALARM_X and entity
     * v1 gives "Admin alert for cluster: c1, volume: v1, alarm: VOLUME_ALARM_X".
     */
    private String buildSubject(EmailType emailType, String alarmId, String entity)
    {
        String cluster;
        String subj = emailDefaultSubject[emailType.ordinal()];
        
        cluster = CLDBServerHolder.getInstance().getClusterName();

        // Add cluster name to default subjects
        if (cluster != null && !cluster.isEmpty()) {
            subj = subj + "for cluster: " + cluster;
        }

        // append entity and alarm Id to default subject
        if (emailType == EmailType.ALARM_RAISED && alarmId != null) {
            if (entity != null && !entity.isEmpty()) {
                // The entity label is picked by the alarm name prefix; a name with none of the
                // three prefixes adds no entity, only the alarm name.
                if (alarmId.startsWith("NODE_ALARM_")) {
                    subj = subj + ", node: " + entity;
                } else if (alarmId.startsWith("VOLUME_ALARM_")) {
                    subj = subj + ", volume: " + entity;
                } else if (alarmId.startsWith("AE_ALARM_")) {
                    subj = subj + ", user/group: " + entity;
                }
            }
            subj = subj + ", alarm: " + alarmId;
        }
        return subj;
    }
    
    /**
     * Queues the email without blocking; if the queue reports no remaining capacity or add throws,
     * the email is dropped with a warning and not retried.
     */
    private void sendEmail(EmailInfo em)
    {
        boolean scheduled = false;
        if(emailQueue.remainingCapacity() != 0)
        {
            try {
                scheduled = emailQueue.add(em);
            } catch (IllegalStateException e) {
                scheduled = false;
            }
        }
        
        if(!scheduled)
        {
            if(em.getEmailType().equals(EmailType.TEST))
            {
                LOG.warn("EmailManager: email queue reached maximum capacity. Not sending Test email");
            }
            else if(em.getEmailType().equals(EmailType.ALARM_RAISED))
            {
                LOG.warn("EmailManager: email queue reached maximum capacity. Not sending email for " + em.getAlarmKey());
            }
        }
        else
        {
            if(em.getEmailType().equals(EmailType.TEST))
            {
                LOG.debug("EmailManager: Scheduling Test email");
            }
            else if(em.getEmailType().equals(EmailType.ALARM_RAISED))
            {
                LOG.debug("EmailManager: Scheduling email for {}", em.getAlarmKey());
            }
        }
    }
    
    public void sendTestEmail(Properties prop, String msg)
    {
        // Checks the Properties passed in, which are also the ones the worker later sends the test
        // email with.
        if(!isSmtpServerConfigured(prop))
        {
            LOG.debug("EmailManager: No SMTP server configured, unable to send Test email");
            return;
        }
        EmailInfo em = new EmailInfo(prop, EmailType.TEST, msg, null, null);
        sendEmail(em);
    }
    
    public void sendAlarmEmail(Alarms alarm, AlarmKey alarmId, String msg)
    {
        // Alarm emails use the configuration holder's current Properties for this check and the
        // EmailInfo; the worker rereads the holder's Properties when it sends.
        if(!isSmtpServerConfigured(CLDBConfigurationHolder.getInstance().getProperties()))
        {
            LOG.debug("EmailManager: No SMTP server configured, unable to send email for {}", alarmId);
            return;
        }
        EmailInfo em = new EmailInfo(CLDBConfigurationHolder.getInstance().getProperties(), EmailType.ALARM_RAISED, msg, alarm, alarmId);
        sendEmail(em);
    }
    
    /**
     * Configured means the mapr.smtp.server property is present and non-empty; no other property
     * affects the result.
     */
    private static boolean isSmtpServerConfigured(Properties prop)
    {
        CLDBConfigurationHolder.getInstance();
        String server = prop.getProperty("mapr.smtp.server");
        if (server != null && !server.isEmpty())
            return true;
        return false;
    }
    
    // An enumeration to define different email types the module can notify
    private static enum EmailType {
        TEST,
        ALARM_RAISED
    }
    
    // A class to store necessary properties for a given email message
    public class EmailInfo{
        EmailType emailType;
        String msg;
        Properties prop;
        Alarms alarm;
        AlarmKey alarmKey;
        
        public EmailInfo(Properties prop, EmailType emailType, String msg, Alarms alarm, AlarmKey alarmKey)
        {
            this.prop = prop;
            this.emailType = emailType;
            this.msg = msg;
            this.alarm = alarm;
            this.alarmKey = alarmKey;
        }
        
        public Properties getProperties()
        {
            return prop;
        }
        
        public EmailType getEmailType()
        {
            return emailType;
        }
        
        public String getMsg()
        {
            return msg;
        }

        public AlarmKey getAlarmKey() {
            return this.alarmKey;
        }

        public Alarms getAlarm() {
            return alarm;
        }
    }
    
    class EmailManagerThread implements Runnable{
        Thread thread;
        EmailUtil emailHandle;
        
        /**
         * If creating EmailUtil throws, the error is logged and the thread is neither created nor
         * started.
         */
        public EmailManagerThread()
        {
            try {
                this.emailHandle = new EmailUtil();
                thread = new Thread(this, "EmailManager");
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setDaemon(true);
                thread.start();
            } catch (Exception e) {
                LOG.error("EmailManager: Failed to create EmailHandle to send email, {}", e.getLocalizedMessage());
            }
        }
        
        /**
         * Compares ignoring case, so an owner address that differs from a listed individual
         * address only in letter case is not mailed twice.
         */
        private boolean checkDuplicateEmail(List<String> emailList, String baseEmail)
        {
            for(String email: emailList) 
            {
                if(email.equalsIgnoreCase(baseEmail))
                    return true;
            }
            
            return false;
        }
        
        @Override
        public void run() {
            
            for(;;)
            {
                EmailInfo emailInfo = null;
                try {
                    // take blocks until an entry arrives; each entry is handled fully, including
                    // every SMTP send, before the next is taken, so emails go out one at a time.
                    emailInfo = emailQueue.take();
                    
                    if(emailInfo.getEmailType().equals(EmailType.TEST))
                    {
                        //Simply Send an email for the test Email settings
                        emailHandle.sendEmail(emailInfo.getProperties(), null, emailInfo.getMsg(), buildSubject(EmailType.TEST, null, null));
                    }
                    else if(emailInfo.getEmailType().equals(EmailType.ALARM_RAISED))
                    {
                        Alarms alarm = emailInfo.getAlarm();
                        AlarmKey alarmKey = emailInfo.getAlarmKey();
                        try {
                            boolean emailSent = false;
                            
                            // Skip version mismatch alarms while an upgrade is in progress
                            if(alarmKey.getAlarmEnumId() == Common.AlarmId.NODE_ALARM_VERSION_MISMATCH)
                            {
                                // A version-mismatch alarm is dropped, not deferred, while the
                                // upgrade-in-progress cluster alarm is raised.
                                if(CLDBServerHolder.getInstance().getAlarmHandle().getAlarmState(Common.AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS, null))
                                {
                                    LOG.debug("EmailManager: Upgrade is in progress, not sending {}", alarmKey);
                                    continue;
                                }
                            }
                            
                            // The alarm's email configuration is read at send time, so changes
                            // made after queueing apply.
                            Common.AlarmConfigMsg config = CLDBServerHolder.getInstance().getAlarmsSummaryHandle().getAlarmConfig(alarmKey.getAlarmId());

                            // Send email only if atleast one of individual or Team notification is set.
                            if(config == null || (!config.getNeedIndividualEmail() && !config.getNeedAggregateEmail()))
                            {
                                LOG.debug("EmailManager: No recepient configured, unable to send email for {}", alarmKey);
                                continue;
                            }
                            
                            // Skip if an email for this alarm was sent within the last 15 minutes
                            int diff = (int)((System.currentTimeMillis() - alarm.getLastEmailSent(alarmKey))/60000);
                            // diff is whole minutes, truncated: 900000 ms gives 15 and is still
                            // skipped, 960000 ms gives 16 and is sent; a last-send time a minute
                            // or more in the future gives a negative diff and does not block
                            // sending.
                            if(diff >= 0 && diff <= 15)
                            {
                                LOG.debug("EmailManager: email was sent {} minutes ago, not scheduling email for {}", diff, alarmKey);
                                continue;
                            }
                            
                            String email = null, altEmail = null;
                            List<String> emailList = null;
                            String subj = null;
                            // If the user has configured the individual email notification
                            if(config.getNeedIndividualEmail())
                            {   
                                // If AlarmConfig has individual user's emailId then get it from config
                                if(config.hasEmail())
                                {
                                    email = config.getEmail();
                                    if(!email.isEmpty())
                                    {
                                        // Multiple user's emailId are seperated by SPACE, so check them
                                        emailList = Arrays.asList(email.split(" "));
                                        for(String individualEmail: emailList)
                                        {
                                            LOG.debug("EmailManager: Attempting email to {}, for {}", individualEmail, alarmKey);
                                            // The subject is the same for every recipient and
                                            // stays in subj so the owner email below can reuse it.
                                            subj = buildSubject(EmailType.ALARM_RAISED, alarmKey.getAlarmName(), alarm.getAlarmEntity());
                                            try {
                                                emailHandle.sendEmail(CLDBConfigurationHolder.getInstance().getProperties(), individualEmail, emailInfo.getMsg(), subj);
                                                emailSent = true;
                                            } catch (EmailException | IllegalStateException e) {
                                                // A failed address is logged and the loop moves on,
                                                // so one bad recipient does not stop the rest.
                                                LOG.error("EmailManager: Failed to send email to {}, for {}", individualEmail, alarmKey);
                                            }
                                        }                    
                                    }
                                }

                                // Pick an additional recipient based on the alarm type
                                Common.AlarmType alarmType = alarm.getAlarmType();
                                // Cluster and node alarms go to the super user's address, volume
                                // alarms to the address fetched for the volume's AeKey, and AE
                                // alarms to the address fetched for the alarm's sid; other alarm
                                // types get no extra recipient.
                                if((alarmType == Common.AlarmType.CLUSTER_ALARM) || (alarmType == Common.AlarmType.NODE_ALARM)) {
                                    altEmail = CLDBServerHolder.getInstance().fetchSuperUserEmail();
                                }
                                else if(alarmType == Common.AlarmType.VOLUME_ALARM) {
                                    CLDBProto.AeKey aeKey = CLDBServerHolder.getInstance().getVolumeMap().getVolumeProperties(alarm.getAlarmSid()).getVolumeAe();
                                    altEmail = CLDBServerHolder.getInstance().getAeMap().fetchAeEmail(aeKey);
                                }
                                else if(alarmType == Common.AlarmType.AE_ALARM) {
                                    altEmail = CLDBServerHolder.getInstance().getAeMap().fetchAeEmail(alarm.getAlarmSid());
                                }

                                // Send to the additional recipient unless it is already in the individual list
                                if(altEmail !=null && !altEmail.isEmpty())
                                {
                                    // emailList is null when no individual addresses were mailed,
                                    // in which case the non-empty owner address is sent to without
                                    // a duplicate check.
                                    if((emailList == null) || (checkDuplicateEmail(emailList, altEmail) == false))
                                    {
                                        LOG.debug("EmailManager: Attempting email to {}, for {}", altEmail, alarmKey);
                                        // subj is still null here when no individual address was
                                        // processed, so it is built now.
                                        if(subj == null)
                                            subj = buildSubject(EmailType.ALARM_RAISED, alarmKey.getAlarmName(), alarm.getAlarmEntity());
                                        try {
                                            emailHandle.sendEmail(CLDBConfigurationHolder.getInstance().getProperties(), altEmail, emailInfo.getMsg(), subj);
                                            emailSent = true;
                                        } catch (EmailException | IllegalStateException e) {
                                            LOG.error("EmailManager: Failed to send email to {}, for {}", altEmail, alarmKey);
                                        }                            
                                    }
                                }
                            }

                            // Group emails are sent first in this expression and regardless of the
                            // other sends; the last-sent time is updated when any single send
                            // succeeded, which opens the 15-minute window for this alarm key.
                            if(sendEmailToAlarmGroups(alarmKey, emailInfo) || emailSent)
                            	alarm.updateLastEmailSent(alarmKey, System.currentTimeMillis());
                            
                        } catch (Exception e) {
                            // Any failure while handling this alarm, including lookups that throw,
                            // is logged and the worker moves to the next entry.
                            LOG.error("EmailManager: Failed to send email for alarm: {}, Error:  {}", alarmKey, e.getLocalizedMessage());
                        }
                    }
                } catch (EmailException em) {
                    LOG.error("EmailManager: Failed to send email, Error: {}", em.getCause() != null ? em.getCause().getLocalizedMessage() : em.getLocalizedMessage());
                }catch (Throwable e){
                    LOG.error("EmailManager: Failed to send email, Error: {}", e.toString());
                }
            }
        }
        
        /**
         * Mails every address the alarm groups handle returns for this alarm id, without filtering
         * out individual or owner addresses already mailed, and returns whether at least one send
         * succeeded; an exception from the lookup itself propagates to the caller's catch.
         */
        private boolean sendEmailToAlarmGroups(AlarmKey alarmKey, EmailInfo emailInfo) throws Exception
        {
        	boolean emailSent = false;
        	Alarms alarm = emailInfo.getAlarm();
        	List<String> emailList = CLDBServerHolder.getInstance().getAlarmGroupsHandle().getEmailsForAlarm(alarmKey.getAlarmId());
            for(String individualEmail: emailList)
            {
                String subj = buildSubject(EmailType.ALARM_RAISED, alarmKey.getAlarmName(), alarm.getAlarmEntity());
                try {
                    emailHandle.sendEmail(CLDBConfigurationHolder.getInstance().getProperties(), individualEmail, emailInfo.getMsg(), subj);
                    emailSent = true;
                } catch (EmailException | IllegalStateException e) {
                    LOG.error("EmailManager: Failed to send email to {}, for {}", individualEmail, alarmKey);
                }
            }
            
            return emailSent;
        }
    }
}
