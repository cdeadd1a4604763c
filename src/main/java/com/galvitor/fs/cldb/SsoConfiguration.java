/*
 * Keeps the cluster's single-sign-on settings (type, issuer, client id, client secret and an
 * optional certificate) in one process-wide instance. The settings are persisted as one serialized
 * SsoConfigParams row in a database table and mirrored in memory fields. At startup initSsoConf
 * starts a background thread that retries loadSsoConfTable until the row is read; isInited opens
 * the table lazily, once the volume holding it reports a master server. addSsoConfEntry checks
 * that the issuer answers before it writes, resetSsoConfEntry deletes the row, and
 * getSsoConfEntry, the getters and getValidator serve the in-memory copy. A given certificate is
 * also written into a shared truststore under one fixed alias.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.sso.JwtValidator;
import com.galvitor.baseutils.sso.providers.keycloak.KeyCloakJwtValidator;
import com.galvitor.baseutils.sso.providers.okta.OktaJwtValidator;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SsoConfigParams;
import com.galvitor.fs.cldb.proto.CLDBProto.SsoGetConfigResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SsoResetConfigResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SsoSetConfigResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeLookupResponse;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.KeyCloakUserGroupHelper;
import com.galvitor.security.MaprSecurityException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
  SSO Configurations and related handlers
*/
public class SsoConfiguration {
    private static final Logger LOG = LogManager.getLogger(SsoConfiguration.class);

    /**
     * Declared volatile so that the unlocked first check in getInstance sees a fully built
     * instance.
     */
    private static volatile SsoConfiguration s_instance = null; // singleton

    static Table tableStore = Table.getInstance();
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    /**
     * This shared helper is built with the configured cache expiry; getKeyCloakUserGroupHelper
     * overwrites its issuer and client credentials on each call.
     */
    private KeyCloakUserGroupHelper keyCloakUserInfo = KeyCloakUserGroupHelper.getInstance(conf.getKeyCloakCacheExpiry());

    private String type;
    private String issuer;
    private String clientId;
    private String clientSecret;
    private String cert; // To hold the plain certificate String

    // volume path to store sso table
    private String tablePath = "/var/mapr/ssoConf";
    private MapRDbUtils dbUtilObj;
    /**
     * Key of the only row: add overwrites it, reset deletes it and load reads it.
     */
    private String ssoConfKey = "1"; // only a single row will be stored
    /**
     * Alias under which the SSO certificate is added to the truststore and removed from it.
     */
    private String ssoCertName = "ssocert";
    /**
     * Once set to true it stays true; while it is false, each isInited call looks the volume up
     * again.
     */
    boolean inited; // only used for table create and Init
    /**
     * Set to true once a stored row is parsed or a new one is saved; this stops the loader thread
     * and gates getSsoConfEntry.
     */
    boolean isLoaded;

    // java truststore
    KeyStore truststore;

    private SsoConfiguration() {
        setType("");
        setIssuer("");
        setClientId("");
        setClientSecret("");
        setCert("");
        dbUtilObj = new MapRDbUtils();
        inited = false;
        isLoaded = false;
        try {
            // The PKCS12 keystore starts empty, and certificates enter it only through
            // Util.updatesTruststore. If getInstance throws, the error is only printed and
            // truststore stays null.
            truststore = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two racing threads from each building one.
     */
    public static SsoConfiguration getInstance() {
        if (s_instance == null) {
            synchronized (SsoConfiguration.class) {
                if (s_instance == null) {
                    s_instance = new SsoConfiguration();
                }
            }
        }
        return s_instance;
    }

    /**
     * Finds the root container of the named volume in two RPCs: a volume lookup gives the root
     * container id, then a container lookup on that id returns its info. Returns null if either
     * reply is missing or unparsable, if its status is non-zero, or if the volume is not mounted,
     * so callers treat null as not ready.
     */
    private ContainerInfo getNCInfo(String volumeName) {
        byte[] data = null;
        VolumeLookupRequest volumeInfo =
                VolumeLookupRequest.newBuilder()
                        .setVolumeName(volumeName)
                        .setCreds(CLDBServerHolder.getInstance().getCldbCreds())
                        .build();

        LOG.debug("Issuing volume lookup: {} ", volumeName);
        VolumeLookupResponse volLookupResp;
        try {
            data =
                    CLDBRpcCommonUtils.getInstance()
                            .sendRequest(
                                    CLDBRpcCommonUtils.getInstance().getCurrentClusterName(),
                                    Common.MapRProgramId.CldbProgramId.getNumber(),
                                    CLDBProg.VolumeLookupProc.getNumber(),
                                    volumeInfo,
                                    VolumeLookupResponse.class,
                                    Security.ServerKeyType.ServerKey);
            if (data == null) {
                LOG.warn("Volume {} doesn't exist", volumeName);
                return null;
            }

            volLookupResp = CLDBProto.VolumeLookupResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            // Check what we should return here.
            LOG.warn("VolumeLookup for {}: MaprSecurityException: {}", volumeName, e);
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            // Check what we should return here.
            LOG.warn("VolumeLookup for {}: Exception doing volume Lookup to CLDB: {} ", volumeName, e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
        if (volLookupResp.getStatus() != 0) {
            LOG.debug("VolumeLookup for {} failed with status: {} ", volumeName, volLookupResp.getStatus());
            return null;
        }

        VolumeInfo volInfo = volLookupResp.getVolInfo();
        if (!volInfo.getVolProperties().getMounted()) {
            LOG.warn("Volume not mounted yet");
            return null;
        }
        // Only the root container is queried; isInited inspects its info for a master server.
        int rootCid = volInfo.getRootContainer().getContainerId();

        LOG.debug("Issuing container lookup: {} ", rootCid);

        ContainerLookupRequest.Builder clReq =
                ContainerLookupRequest.newBuilder()
                        .addContainerId(rootCid)
                        .setCreds(CLDBServerHolder.getInstance().getCldbCreds());
        ContainerLookupResponse clResp;
        try {
            data =
                    CLDBRpcCommonUtils.getInstance()
                            .sendRequest(
                                    CLDBRpcCommonUtils.getInstance().getCurrentClusterName(),
                                    Common.MapRProgramId.CldbProgramId.getNumber(),
                                    CLDBProg.ContainerLookupProc.getNumber(),
                                    clReq.build(),
                                    ContainerLookupResponse.class,
                                    Security.ServerKeyType.ServerKey);

            if (data == null) {
                LOG.warn("ContainerLookup for nc {} of volume {} returned no data", rootCid, volumeName);
                return null;
            }

            clResp = CLDBProto.ContainerLookupResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            LOG.warn("ContainerLookup for nc {} of volume {} hit MaprSecurityException: {}", rootCid, volumeName, e);
            return null;
        } catch (Exception e) {
            LOG.warn("ContainerLookup for nc {} of volume {} hit Exception: {}", rootCid, volumeName, e);
            return null;
        }

        if (clResp.getStatus() != 0) {
            LOG.warn("ContainerLookup for nc {} of volume {} returned non-zero status: {}",
            rootCid, volumeName, clResp.getStatus());
            return null;
        }
        // The request carried a single id, so the first entry is that container.
        return clResp.getContainersList().get(0);
    }

    // init dbutils
    private boolean isInited() {
        if (inited) {
            return true;
        }
        // check if the volume is available.
        ContainerInfo gncInfo = getNCInfo("mapr.var");
        // The table is opened only when the root container of the volume has a master; otherwise
        // this returns false and the next call tries again. The default column family and column
        // names come from the default instance of the S3 defaults message.
        if (gncInfo != null && gncInfo.hasMServer()) {
            try {
                String defaultCfName = CLDBS3ServerProto.S3ServerDefaults.getDefaultInstance().getDefaultCFName();
                String defaultColumnName = CLDBS3ServerProto.S3ServerDefaults.getDefaultInstance().getDefaultColumnName();
                dbUtilObj.Init(tablePath, defaultCfName, defaultColumnName);
            } catch (Exception e) {
                LOG.error("Exception opening the table");
                inited = false;
                return false;
            }
            inited = true;
            return true;
        } else {
            LOG.error("sso tables/volume not ready");
            return false;
        }
    }

    // Thread to fetch sso entry from table
    class CachePopulator extends Thread {
        /**
         * Tries once a minute until loadSsoConfTable leaves isLoaded true. Exceptions from an
         * attempt, including an interrupt during the sleep, are swallowed, so the thread ends only
         * after a successful load.
         */
        public void run() {
            while (true) {
                try {
                    loadSsoConfTable();
                    if (isLoaded) {
                        return;
                    }
                    // to avoid busy loop
                    Thread.sleep(60 * 1000);
                } catch (Exception e) {

                }
            }
        }
    }

    public void initSsoConf() throws Exception {
        // Returns at once. Until the background load succeeds, the fields stay empty and
        // getSsoConfEntry answers status 11.
        new CachePopulator().start();
    }

    // load sso table entry from maprdb
    private synchronized void loadSsoConfTable() throws Exception {
        // Synchronized like add, reset and get, so a load never interleaves with a write; once
        // loaded, later calls return at once.
        if (isLoaded) {
          return;
        }

        if (!isInited()) {
          LOG.debug("loadSsoTable: Unable to get SSO entries from dbStore");
          isLoaded = false;
          return;
        }

        try {
            SsoConfigParams ssoConf = null;
            // The whole configuration is one serialized SsoConfigParams under ssoConfKey. A parse
            // failure leaves isLoaded false, so the populator retries.
            ssoConf = SsoConfigParams.parseFrom(dbUtilObj.Get(ssoConfKey.getBytes()));
        if (ssoConf != null) {
            setType(ssoConf.getType());
            setIssuer(ssoConf.getIssuer());
            // Optional fields absent from the stored message become empty strings, which match the
            // constructor's defaults.
            setClientId(ssoConf.hasClientId() ? ssoConf.getClientId() : "");
            setClientSecret(ssoConf.hasClientSecret() ? ssoConf.getClientSecret() : "");
            setCert(ssoConf.hasCertificate() ? new String(ssoConf.getCertificate().toByteArray()) : "");

          // Update the truststore with the stored certificate
          if (!cert.trim().isEmpty()) {
            // Adds the stored certificate back under ssoCertName; a certificate that is blank or
            // only whitespace leaves the truststore untouched.
            updates_truststore(cert);
          }
        }
            isLoaded = true;
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("loadSsoTable: Unable to parse sso entries from ssoTable");
        } catch(Exception e) {
            if (LOG.isDebugEnabled()) {
                e.printStackTrace();
            }
            LOG.debug("loadSsoTable: Unable to get SSO entries from dbStore");
        }
    }

    /**
     * Saves only when some field present in the request differs from the in-memory value; absent
     * fields are not compared. Example: a request that carries just the current issuer matches, so
     * nothing is checked or written and status 0 returns. Otherwise the issuer must pass the
     * connectivity check (status 113 if it fails) before the row is overwritten. Any exception,
     * such as a malformed issuer URL, gives status 4.
     */
    public synchronized CLDBProto.SsoSetConfigResponse addSsoConfEntry(CLDBProto.SsoConfigParams ssoConfParams) {
        // add the sso entry to table
        if (!isInited()) {
            return SsoSetConfigResponse.newBuilder().setStatus(11).setErrMsg("table not ready.").build();
        }

        if (ssoConfParams == null) {
            return SsoSetConfigResponse.newBuilder().setStatus(22).setErrMsg("Recieved null conf params").build();
        }

        if ((ssoConfParams.hasClientId() && !clientId.equals(ssoConfParams.getClientId())) ||
            (ssoConfParams.hasClientSecret() && !clientSecret.equals(ssoConfParams.getClientSecret())) ||
            (ssoConfParams.hasIssuer() && !issuer.equals(ssoConfParams.getIssuer())) ||
            (ssoConfParams.hasType() && !type.equals(ssoConfParams.getType())) ||
            (ssoConfParams.hasCertificate() && !cert.equals(new String(ssoConfParams.getCertificate().toByteArray()).trim()))) {

            try {
                // check connectivity first
                if (!isSSOReachable(ssoConfParams)) {
                    return SsoSetConfigResponse.newBuilder().setStatus(113).setErrMsg("Connectivity check failed").build();
                }
                // The row is written before memory changes, so a failed Put leaves the in-memory
                // values as they were and yields status 4.
                dbUtilObj.Put(ssoConfKey.getBytes(), ssoConfParams.toByteArray());
                // Fields absent from the request are cleared, not kept, so memory mirrors exactly
                // the row just written.
                clientId = ssoConfParams.hasClientId() ? ssoConfParams.getClientId() : "";
                clientSecret = ssoConfParams.hasClientSecret() ? ssoConfParams.getClientSecret() : "";
                issuer = ssoConfParams.hasIssuer() ? ssoConfParams.getIssuer() : "";
                type = ssoConfParams.hasType() ? ssoConfParams.getType() : "";
                cert = ssoConfParams.hasCertificate() ? new String(ssoConfParams.getCertificate().toByteArray()) : "";

                // Update the truststore with the certificate sent
                if (!cert.trim().isEmpty()) {
                    updates_truststore(cert);
                }
                // Marks the configuration loaded, so a running populator stops and getSsoConfEntry
                // serves these values.
                isLoaded = true;
            } catch (Exception e) {
                if (LOG.isDebugEnabled()) {
                    e.printStackTrace();
                }
                LOG.error("Could not validate/save sso configuration");
                return SsoSetConfigResponse.newBuilder().setStatus(4).setErrMsg("Internal Error.").build();
            }
        }
        return SsoSetConfigResponse.newBuilder().setStatus(0).build();
    }

    /**
     * Installs the candidate certificate and reloads the SSL certificate before contacting the
     * issuer, so an HTTPS issuer signed by it can be reached. Only a HEAD reply of 200 counts; any
     * other final code, such as 404, returns false, and connection errors propagate. The local
     * issuer and cert shadow the fields, so this.cert still refers to the configuration in force.
     */
    private boolean isSSOReachable(CLDBProto.SsoConfigParams ssoConfParams) throws FileNotFoundException, NoSuchAlgorithmException,
            CertificateException, KeyStoreException, IOException {
        // set the truststore here
        String issuer = ssoConfParams.hasIssuer() ? ssoConfParams.getIssuer() : "";
        String cert = ssoConfParams.hasCertificate() ? new String(ssoConfParams.getCertificate().toByteArray()) : "";
        if (!cert.trim().isEmpty()) {
            // update keystore with cert
            updates_truststore(cert);
            // reload the SSL certificate
            CLDBServerHolder.getInstance().reloadSSLCertificate();
        }

        // check
        HttpURLConnection connection = null;
        boolean reachable = false;
        try {
            // create the new connection
            URL u = new URL(issuer);
            connection = (HttpURLConnection) u.openConnection();
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            if (code == 200) {
                LOG.debug("connectivity passed");
                reachable = true;
                return true;
            }
            LOG.debug("SSO connectivity check failed with response code {}", code);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // If a candidate certificate was installed and the check did not pass, including by
            // exception, the truststore goes back to the previous certificate, or loses the alias
            // when there was none, and SSL is reloaded again. Without a candidate certificate
            // nothing changed, so nothing is restored.
            if (!reachable && !cert.trim().isEmpty()) {
                // restore the previously configured cert in truststore
                if (this.cert != null && !this.cert.trim().isEmpty()) {
                    updates_truststore(this.cert);
                } else {
                    // remove the cert from truststore
                    Util.delete_ssocert_in_truststore(truststore, ssoCertName);
                }
                // reload the SSL certificate
                CLDBServerHolder.getInstance().reloadSSLCertificate();
            }
        }
    }

    /**
     * Deletes the row first; memory is cleared only if the delete succeeds, and otherwise the
     * result is status 11. A failure to remove the truststore entry is only logged, and status 0
     * still returns. isLoaded is left unchanged, so a later get returns an empty issuer and type
     * rather than status 11.
     */
    public synchronized CLDBProto.SsoResetConfigResponse resetSsoConfEntry() {
        if (!isInited()) {
            return SsoResetConfigResponse.newBuilder().setStatus(11).
                    setErrMsg("SSO configuration not yet available on cluster").build();
        }
        try {
            dbUtilObj.Delete(ssoConfKey.getBytes());
            clientId = "";
            clientSecret = "";
            issuer = "";
            type = "";
            cert = "";
        } catch(Exception e) {
            if (LOG.isDebugEnabled()) {
                e.printStackTrace();
            }
            LOG.error("Could reset the ssoConf in dbStore");
            return SsoResetConfigResponse.newBuilder().setStatus(11).setErrMsg("table not ready.").build();
        }

        try {
            // try to delete the cert from truststore
            Util.delete_ssocert_in_truststore(truststore, ssoCertName);

        } catch(Exception e) {
            if (LOG.isDebugEnabled()) {
                e.printStackTrace();
            }
            LOG.warn("Could not delete the sso cert from keystore");
        }
        return SsoResetConfigResponse.newBuilder().setStatus(0).build();
    }

    /**
     * Every caller gets the issuer and type. Client id, secret and certificate (as UTF-8 bytes)
     * are added only for callers with admin credentials or callers that isCallerFC accepts.
     */
    public synchronized CLDBProto.SsoGetConfigResponse getSsoConfEntry(Security.CredentialsMsg creds) {
        if (!isInited() || !isLoaded) {
            return SsoGetConfigResponse.newBuilder().setStatus(11).
                    setErrMsg("SSO configuration not yet available on cluster").build();
        }
        // Send appropriate values to user depending on cred.
        SsoConfigParams.Builder ssoParamsB =
                SsoConfigParams.newBuilder().setIssuer(issuer).setType(type);
        if (CLDBServerHolder.getInstance().hasAdminCredentials(creds) || CLDBServerHolder.getInstance().isCallerFC(creds)) { // admin or FC caller
            ssoParamsB.setClientId(clientId).setClientSecret(clientSecret).setCertificate(ByteString.copyFromUtf8(cert));
        }
        return SsoGetConfigResponse.newBuilder().setSsoParams(ssoParamsB.build()).build();
    }

    /**
     * Pushes the current issuer, client id and secret into the shared helper before returning it,
     * so the helper matches the latest add, load or reset.
     */
    public synchronized KeyCloakUserGroupHelper getKeyCloakUserGroupHelper() {
        this.keyCloakUserInfo.setKeyCloakUrlandRealm(issuer);
        this.keyCloakUserInfo.setkeyCloakClientId(clientId);
        this.keyCloakUserInfo.setkeyCloakClientSecret(clientSecret);
        return this.keyCloakUserInfo;
    }


    public synchronized String getType() {
        return type;
    }

    private void setType(String type) {
        this.type = type;
    }

    public synchronized String getIssuer() {
        return issuer;
    }

    private void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public synchronized String getClientId() {
        return clientId;
    }

    private void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public synchronized String getClientSecret() {
        return clientSecret;
    }

    private void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    private void setCert(String cert) {
        this.cert = cert;
    }

    /**
     * Returns the trimmed certificate, or null when it is empty or only whitespace.
     */
    public synchronized String getCert() {
        String certStr = null;
        if (cert != null && !cert.trim().isEmpty()) {
            certStr = cert.trim();
        }
        return certStr;
    }


    /**
     * Every certificate write goes through the fixed alias, which is the same alias that
     * isSSOReachable and resetSsoConfEntry remove.
     */
    private void updates_truststore(String inCertificate) throws  FileNotFoundException, IOException, NoSuchAlgorithmException,CertificateException, KeyStoreException {
        Util.updatesTruststore(inCertificate, truststore, ssoCertName);
    }

    /**
     * Matches the type without regard to case, so a stored "Okta" selects the second validator;
     * both validators are built from the issuer. Any other type, including the empty type left
     * after a reset, logs an error and returns null, so callers must handle null.
     */
    public synchronized JwtValidator getValidator() {
    String issuers = getIssuer();
    String ssoType = getType();
    JwtValidator validator = null;
    if (ssoType.toLowerCase().equals("keycloak")) {
      validator = new KeyCloakJwtValidator(issuers);
    } else if (ssoType.toLowerCase().equals("okta")) {
      validator = new OktaJwtValidator(issuers);
    } else {
      String err = "SSO scheme of type " + ssoType +" is not suppoted";
      LOG.error(err);
    }
    return validator;
  }
}
