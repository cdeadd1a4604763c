/*
 * Sends SMTP mail through Apache Commons Email and holds the AES and Base64 helpers used to store
 * SMTP passwords in encrypted form. Both sendEmail overloads read the server, port, security flags
 * and sender from a Properties object. When a user name and password are both set, they decrypt
 * the stored password with aesDecrypt, using the Base64 key held in a property. The static helpers
 * share one Base64 codec that is assigned only in the constructor, so an EmailUtil must be built
 * before any of them is called.
 */
package com.galvitor.fs.cldb.util;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.license.LicenseManager;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailUtil {
    private static final Logger LOG = LogManager.getLogger(EmailUtil.class);
    private static Base64 base64decoder;
    CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    /**
     * Time in milliseconds of the last logged "invalid SMTP configuration" error. It starts at 0
     * so the first such error logs at once, and it is kept per instance.
     */
    long lastLogTime;

    public EmailUtil() throws Exception {
        base64decoder = new Base64();
        lastLogTime = 0;
    }

    /**
     * Reverses aesEncrypt. Both arguments are Base64 text: the key decodes to raw AES key bytes
     * and pass to cipher text, and the plain text is read back as UTF-8. The bare "AES"
     * transformation uses the provider's default mode and padding, so both sides need the same
     * defaults.
     */
    public static String aesDecrypt(String pass, String key) throws Exception {
        // Convert base64 encoded encryption key to bytes
        byte[] keyBytes = base64decoder.decode(key);
        // re-create key from encoded key
        SecretKey secKey = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
        // decode the encrypted password
        byte[] encryptedPwdBytes = base64decoder.decode(pass);

        Cipher cipher = Cipher.getInstance("AES");

        // decrypt the password
        cipher.init(Cipher.DECRYPT_MODE, secKey);

        return new String(cipher.doFinal(encryptedPwdBytes), "UTF8");
    }

    /**
     * Returns the cipher text as Base64, the form aesDecrypt expects together with the Base64
     * encoding of the same key.
     */
    public static String aesEncrypt(String pass, SecretKey secKey) throws Exception {

        Cipher cipher = Cipher.getInstance("AES");

        // encrypt the password
        cipher.init(Cipher.ENCRYPT_MODE, secKey);

        return new String(base64decoder.encode(cipher.doFinal(pass.getBytes("UTF8"))));
    }

    /**
     * Produces a fresh random 256-bit AES key.
     */
    public static SecretKey getEncryptionKey(int len) throws Exception {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256);

        return keyGen.generateKey();
    }

    /* From base64 encoded key get the secret key required for decryption of encrypted password */
    public static SecretKey getSecretKey(String keyStr) {
        // Convert base64 encoded key to bytes
        byte[] decodedKey = base64decoder.decode(keyStr);
        // re-create key from encoded key
        return new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
    }

    /**
     * Repeats key until it is at least 32 characters long, keeps the first 32 and Base64-encodes
     * their bytes in the platform charset. For example, "abcdefghij" is appended four times to
     * make 40 characters and is cut to "abcdefghijabcdefghijabcdefghijab".
     */
    public static String generate32ByteKey(String key) {
        StringBuilder builder = new StringBuilder();
        builder.append(key);
        while (builder.length() < 32) {
            builder.append(key);
        }
        String res = builder.toString().substring(0, 32);
        byte[] bytesEncoded = base64decoder.encode(res.getBytes());
        return new String(bytesEncoded);
    }

    /**
     * Mails the usage file to hpeEmail and copies custEmail when it is given, using a subject that
     * is also the body. It returns quietly when no server is set, and lets failures from port
     * parsing, decryption or sending reach the caller.
     */
    public void sendEmail(Properties prop, String hpeEmail, String custEmail, String usageFilePath, String clusterName)
            throws Exception {
        String subject = "Usage Invoice for Cluster: " + clusterName + " ID: "
                + LicenseManager.getInstance().getClusterID().toString();
        int port = 0;
        EmailAttachment attach = new EmailAttachment();
        MultiPartEmail email = new MultiPartEmail();

        String server = prop.getProperty("mapr.usage.smtp.server");
        if (server == null || server.isEmpty()) {
            LOG.info("EmailUtil: Failed to send usage email, Invalid SMTP Server");
            return;
        }
        email.setHostName(server);

        String portStr = prop.getProperty("mapr.usage.smtp.port");
        LOG.debug("Port String: " + portStr);
        // A missing, empty or zero port keeps the library's default port, while a non-numeric port
        // makes parseInt throw.
        if (portStr != null && !portStr.isEmpty()) {
            port = Integer.parseInt(portStr);
            if (port != 0) {
                email.setSmtpPort(port);
            }
        }

        // SSL on connect and STARTTLS are set independently, so both may be on at once.
        if (prop.getProperty("mapr.usage.smtp.sslrequired", "false").equalsIgnoreCase("true")) {
            email.setSSLOnConnect(true);
        }

        if (prop.getProperty("mapr.usage.smtp.tlsrequired", "false").equalsIgnoreCase("true")) {
            email.setStartTLSEnabled(true);
        }

        String userName = prop.getProperty("mapr.usage.smtp.username");
        String passwd = prop.getProperty("mapr.usage.smtp.password");

        // The password property holds cipher text, decrypted with the key in the maprkey property.
        if ((userName != null && !userName.isEmpty()) && (passwd != null && !passwd.isEmpty())) {
            String desSecretKeyStr = prop.getProperty("mapr.usage.smtp.sender.maprkey");

            email.setAuthenticator(new DefaultAuthenticator(userName, aesDecrypt(passwd, desSecretKeyStr)));
        }
        email.setDebug(LOG.isDebugEnabled());

        LOG.debug(
                "Sending Email with following details \n" + "HPE Email: " + hpeEmail + "\nCust Email: " + custEmail
                        + "\nSMTP Server: " + server + "\nSMTP Port: " + portStr + "\nUsername: " + userName
                        + "\nPassword: ****" + "\nCluster Name: " + clusterName + "\nUsage File Name: " + usageFilePath
                        + "\nEmail Subject: " + subject);

        attach.setPath(usageFilePath);
        attach.setDisposition(EmailAttachment.ATTACHMENT);
        attach.setName(usageFilePath);

        // add the attachment
        email.attach(attach);

        email.setFrom(prop.getProperty("mapr.usage.smtp.sender"));

        // add a to recipient
        email.addTo(hpeEmail);

        if (custEmail != null && !custEmail.isEmpty()) {
            // add a cc recipient
            email.addCc(custEmail);
        }

        email.setSubject(subject);

        // set the message
        email.setMsg(subject);
        email.send();

        LOG.debug("EmailUtil: Sent email to {} {}", hpeEmail, custEmail);
    }

    /**
     * Sends a plain text message to toAddr, or to the sender address when toAddr is null. Each
     * configuration problem logs an error and returns without sending.
     */
    public void sendEmail(Properties prop, String toAddr, String msg, String subject) throws Exception {
        String algo = prop.getProperty("mapr.smtp.encrypt.algo");

        // This error is throttled per instance. With a threshold of 30 minutes, it repeats only
        // after 1,800,000 ms have passed since the last one.
        if (algo == null || algo.isEmpty()) {
            long curTime = System.currentTimeMillis();
            if (curTime >= (lastLogTime + (conf.getSmtpUpgradeLogThresholdMinutes() * 60 * 1000))) {
                LOG.error("Email could not be sent due to invalid SMTP Configuration, SMTP configuration needs "
                        + "to be reconfigure from upgraded node.");
                lastLogTime = curTime;
            }
            return;
        }

        String server = prop.getProperty("mapr.smtp.server");
        if (server == null || server.isEmpty()) {
            LOG.error("EmailUtil: Failed to send email, Invalid SMTP Server");
            return;
        }

        String portStr = prop.getProperty("mapr.smtp.port");
        if (portStr == null || portStr.isEmpty()) {
            LOG.error("EmailUtil: Failed to send email, Invalid SMTP Port");
            return;
        }

        int port = Integer.parseInt(portStr);
        if (port == 0) {
            LOG.error("EmailUtil: Failed to send email, Invalid SMTP Port");
            return;
        }

        String senderEmail = prop.getProperty("mapr.smtp.sender.email");
        // Only a null toAddr falls back to the sender; an empty toAddr is kept and rejected below.
        String rcpt = (toAddr != null) ? toAddr : senderEmail;
        if (rcpt == null || rcpt.isEmpty() || !validateEmail(rcpt)) {
            LOG.error("EmailUtil: Failed to send email, Invalid recipient");
            return;
        }

        String senderName = prop.getProperty("mapr.smtp.sender.fullname");

        Email email = new SimpleEmail();
        email.setHostName(server);
        email.setSmtpPort(port);

        // The port picks the security mode: 587 uses STARTTLS and 465 uses SSL. Port 25 honours
        // tlsrequired first and sslrequired only when TLS is not asked for, and any other port
        // sets neither.
        if (port == 587) {
            // 587 is standard for TLS connection
            email.setTLS(true);
        } else if (port == 465) {
            // 465 is standard for SSL connection, by applying setSSL() secure
            // port is implied .
            email.setSSL(true);
        } else if (port == 25) {
            // Use given tlsrequired config to set TLS else use sslrequired
            if (Boolean.parseBoolean(prop.getProperty("mapr.smtp.tlsrequired", "false"))) {
                email.setTLS(true);
            } else if (Boolean.parseBoolean(prop.getProperty("mapr.smtp.sslrequired", "false"))) {
                email.setSSL(true);
            }
        }

        String userName = prop.getProperty("mapr.smtp.sender.username");
        String passwd = prop.getProperty("mapr.smtp.sender.password");

        if ((userName != null && !userName.isEmpty()) && (passwd != null && !passwd.isEmpty())) {
            String desSecretKeyStr = prop.getProperty("mapr.smtp.sender.maprkey");
            email.setAuthenticator(new DefaultAuthenticator(userName, aesDecrypt(passwd, desSecretKeyStr)));
        }
        email.setDebug(LOG.isDebugEnabled());

        // A missing or invalid sender address is skipped rather than rejected, so the message is
        // sent without a From set here.
        if (senderEmail != null && !senderEmail.isEmpty() && validateEmail(senderEmail)) {
            email.setFrom(senderEmail, senderName);
        }
        email.addTo(rcpt);
        email.setSubject(subject);

        // set the message
        email.setMsg(msg);
        email.send();

        LOG.debug("EmailUtil: Sent email to {}", rcpt);
    }

    private boolean validateEmail(String email) {
        Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");
        Matcher m = p.matcher(email);
        return m.matches();
    }
}
