/*
 * Runs a background thread that registers this cluster with a remote usage service and then keeps
 * obtaining fresh client credentials for it, saving progress in three cluster-property records so
 * a restart resumes where it stopped. Other threads change settings only by staging them under
 * confLock through setConfigClusterMode, onNewUrlsConfig and handleConfigUpdate. The loop in run
 * applies staged settings through handleConfigChange before each step of a small state machine:
 * WaitingForLicense, then Registration, then RenewCreds. Failed HTTP steps arm a retry timer in
 * onFailure, and success clears it in resetRetryParams. Readers get snapshots through getKeysCreds
 * and getKeysStatus, which copy shared data under keysCredsLock and smStateLock.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.Security;
import com.galvitor.util.MapRFSUtil;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Thread subclass, so start() runs the loop in run. The constructor reads the property table and
 * the CLDB server holder at once, so both must be ready before it is built.
 */
public class KeyService extends Thread {
    private static final Logger LOG = LogManager.getLogger(KeyService.class);
    /**
     * Zone and formatter that render an instant as year, month and day, then 'T', then hour,
     * minute and second, then 'Z', always in UTC and with US locale rules.
     */
    public static final ZoneId UTC = ZoneId.of("Z");
    public static final DateTimeFormatter AMZ_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.US).withZone(UTC);
    /**
     * Property-table keys for the three persisted records: credentials with the license hash,
     * status counters, and URL settings.
     */
    public static final String keysStateKey = "keysState";
    public static final String keysStatusKey = "keysStatus";
    public static final String keysUrlConfigKey = "keysUrlConfig";
    private TedServer tedSrv;
    private Table tableStore;
    /**
     * Last record read or written under each key; keysStatusClusterProps is also the in-memory
     * status that getKeysStatus returns.
     */
    private CLDBProto.ClusterProperties keysStateClusterProps;
    private CLDBProto.ClusterProperties keysStatusClusterProps;
    private CLDBProto.ClusterProperties urlConfigClusterProps;
    /**
     * smState mirrors currState as the protobuf enum, so status readers on other threads never
     * touch currState itself.
     */
    private Object smStateLock;
    private CLDBProto.KeysSmState smState;
    /**
     * Region and service defaults, set only in the constructor.
     */
    private String DefaultRegion;
    private String region;
    private String DefaultService;
    private String serviceName;
    private Object urlLock;
    /**
     * Set by onNewUrlsConfig and consumed by handleConfigChange, both under confLock; it tells the
     * loop to copy the conf* URLs into the active ones.
     */
    private boolean urlsConfigChanged;
    /**
     * conf* URLs are staged values written by config handlers; the unprefixed URLs below are the
     * ones HTTP requests and status reports actually use.
     */
    private String confRegisterUrl;
    private String confUploadUrl;
    private String confProxyUrl;
    private String confRenewCredsUrl;
    private String registerUrl;
    private String uploadUrl;
    private String proxyUrl;
    private String renewCredsUrl;
    /**
     * confLicense is the parsed staged license; opLicense is the one the state machine acts on,
     * swapped in only inside handleConfigChange.
     */
    private License.LicenseInfo confLicense;
    private String confLicenseFilePath;
    private License.LicenseInfo opLicense;
    private String clusterId;
    /**
     * Raw text of the license file, base64-encoded into the registration payload; null means it
     * must be read again from confLicenseFilePath.
     */
    private String licenseFile;
    /**
     * Retry settings copied from the staged update; retryCount, nextRetryTime and
     * nextReattemptTime are the live timer that onFailure advances.
     */
    private int confRetryIntervalSecs;
    private int confMaxRetryCount;
    private int confReattemptIntervalSecs;
    private int retryCount;
    private long nextRetryTime;
    private long nextReattemptTime;
    /**
     * Network, renewal and upload timing settings; they stay 0 until a staged update is applied by
     * handleConfigChange.
     */
    private long confSockTimeoutMs;
    private long confConnTimeoutMs;
    private long confReqTimeoutMs;
    private int confProxyPort;
    private int confRenewCredsSecs;
    private int confLicenseGracePeriodDays;
    private int confWaitTimeForUploadAfterRenewSecs;
    private int confWaitTimeBetweenUploadSecs;
    /**
     * Hash of the license that last registered successfully; when it equals the applied license's
     * hash, registration is skipped and the loop goes straight to renewing credentials.
     */
    private String licenseHashForReg;
    private String clientId;
    private String clientSecret;
    /**
     * Credentials published to callers of getKeysCreds; always read and written under
     * keysCredsLock except during construction.
     */
    private CLDBProto.KeysCreds.Builder keysCreds;
    private Object keysCredsLock;
    boolean sslInitError;
    private CloseableHttpClient httpClient;
    /**
     * Staging buffer for KeysConfigUpdate messages; each group has a changed flag that
     * handleConfigChange clears after copying that group.
     */
    private CLDBProto.KeysConfigUpdate.Builder iConf;
    private Base64.Encoder encoder;
    private Base64.Decoder decoder;
    /**
     * Guards all staged configuration, both cluster modes and the URL-change flag.
     */
    private Object confLock;
    private BillingHandler billingHandler;
    private final String jsonClientId;
    private final String jsonClientSecret;
    /**
     * HTTP status constants; isSuccess uses only HTTP_OK and HTTP_MULTI_CHOICE as the bounds of
     * the accepted range.
     */
    private int HTTP_OK;
    private int HTTP_CREATED;
    private int HTTP_MULTI_CHOICE;
    private int HTTP_MOVED;
    private int HTTP_BAD_REQUEST;
    private int HTTP_UNAUTHORIZED;
    private int HTTP_FORBIDDEN;
    private int HTTP_NOT_FOUND;
    private int HTTP_CONFLICT;
    private int HTTP_INTERNAL_ERROR;
    private int HTTP_UNAVAILABLE;
    private long secondsInADay;
    private long daysTillFirstBilling;
    /**
     * Fixed endpoint and marker strings, assigned once in the constructor.
     */
    private final String INVALID_ACCOUNT;
    private final String DefaultUploadUrl;
    private final String DevDefaultUploadUrl;
    private final String ProdUrl;
    private final String DevUrl;
    private final String DevDefaultCreateCredsUrl;
    private final String DevDefaultRenewCredsUrl;
    private final String DevDefaultRegisterUrl;
    private final String ProdDefaultCreateCredsUrl;
    private final String ProdDefaultRenewCredsUrl;
    private final String ProdDefaultRegisterUrl;
    private final String DefaultRenewCredsUrl;
    private final String DefaultRegisterUrl;
    /**
     * Current state of the machine; it is changed only by the constructor, handleConfigChange and
     * the steps that run calls, all on the loop thread after construction.
     */
    KsState currState;
    /**
     * Status counters and timestamps in epoch seconds, persisted as one KeysStatus record by
     * recordStatus and restored by fetchStatusFromKvstore.
     */
    private int numRegAttempts;
    private long lastRegAttemptEpochSecs;
    private long regTimeEpochSecs;
    private int numRenewAttempts;
    private long lastRenewAttemptEpochSecs;
    private long renewTimeEpochSecs;
    private int numRenews;
    private int numUploadAttempts;
    private long lastUploadAttemptEpochSecs;
    private long lastUploadTimeEpochSecs;
    private long lastUsageTimeReportedEpochSecs;
    private int numUploads;
    private long nextUploadTimeMs;
    private int lastHttpStatus;
    private String lastHttpReason;
    private long lastHttpErrTime;
    private int numConsFailures;
    /**
     * True only while registerCluster waits for an HTTP response, so a status read during that
     * time can show a request in flight.
     */
    private boolean httpReqInProgress;
    /**
     * Reported in getKeysStatus; the shown loop does not check it.
     */
    private boolean enabled;
    private LicenseManager licenseMgr;
    /**
     * configMode is the requested mode and opMode the applied one. modeInitialized records that
     * some mode has been set at least once; modeConfigChanged marks a later change that
     * handleConfigChange must act on.
     */
    private boolean modeConfigChanged;
    private boolean modeInitialized;
    private CLDBProto.ClusterUsageMode configMode;
    private CLDBProto.ClusterUsageMode opMode;
    private static final String DATE_TIME_OUTPUT_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";
    private static final String TIME_ZONE = "UTC";
    private final long MsPerHour;

    /**
     * Order matters here: keysCreds and keysCredsLock must exist before fetchStateFromKvstore,
     * which writes into the builder or calls clearState and updateKeysCreds. smStateLock must
     * exist before updateSmState runs below.
     */
    public KeyService() {
        this.DefaultRegion = "us-east-1";
        this.region = this.DefaultRegion;
        this.DefaultService = "lambda";
        this.serviceName = this.DefaultService;
        this.jsonClientId = "clientID";
        this.jsonClientSecret = "clientSecret";
        this.HTTP_OK = 200;
        this.HTTP_CREATED = 201;
        this.HTTP_MULTI_CHOICE = 300;
        this.HTTP_MOVED = 301;
        this.HTTP_BAD_REQUEST = 400;
        this.HTTP_UNAUTHORIZED = 401;
        this.HTTP_FORBIDDEN = 403;
        this.HTTP_NOT_FOUND = 404;
        this.HTTP_CONFLICT = 409;
        this.HTTP_INTERNAL_ERROR = 500;
        this.HTTP_UNAVAILABLE = 503;
        this.secondsInADay = 86400L;
        this.daysTillFirstBilling = 30L;
        this.INVALID_ACCOUNT = "invalid account status";
        this.DefaultUploadUrl = "ProdDefaultUploadHourlyUrl";
        this.DevDefaultUploadUrl = "TEMP";
        this.ProdUrl = "https://usage-portal.example";
        this.DevUrl = "https://dev.usage-portal.example";
        this.DevDefaultCreateCredsUrl = "https://dev.usage-portal.example/api/v1/credentials";
        this.DevDefaultRenewCredsUrl = "https://dev.usage-portal.example/api/v1/credentials";
        this.DevDefaultRegisterUrl = "https://dev.usage-portal.example/api/v1/register";
        this.ProdDefaultCreateCredsUrl = "https://usage-portal.example/api/v1/credentials";
        this.ProdDefaultRenewCredsUrl = "https://usage-portal.example/api/v1/credentials";
        this.ProdDefaultRegisterUrl = "https://usage-portal.example/api/v1/register";
        this.DefaultRenewCredsUrl = "https://usage-portal.example/api/v1/credentials";
        this.DefaultRegisterUrl = "https://usage-portal.example/api/v1/register";
        this.MsPerHour = 3600000L;
        this.tableStore = Table.getInstance();
        this.tedSrv = CLDBServerHolder.getInstance().getTedServer();
        this.keysCreds = CLDBProto.KeysCreds.newBuilder();
        this.keysCredsLock = new Object();
        // Restores saved credentials and license hash; billingHandler is still null here, so the
        // onKeysChanged call inside it does nothing.
        this.fetchStateFromKvstore();
        this.smState = CLDBProto.KeysSmState.KS_UNKNOWN;
        this.smStateLock = new Object();
        this.fetchStatusFromKvstore();
        this.urlLock = new Object();
        this.urlsConfigChanged = false;
        this.fetchUrlsFromKvstore();
        this.confLicense = null;
        this.confLicenseFilePath = null;
        this.opLicense = null;
        this.clusterId = null;
        this.licenseFile = null;
        this.confRetryIntervalSecs = 0;
        this.confMaxRetryCount = 0;
        this.confReattemptIntervalSecs = 0;
        // Starts with no pending retry, so the first loop step is never held back by the timer.
        this.resetRetryParams();
        this.confSockTimeoutMs = 0L;
        this.confConnTimeoutMs = 0L;
        this.confReqTimeoutMs = 0L;
        this.confProxyPort = 0;
        this.confRenewCredsSecs = 0;
        this.confLicenseGracePeriodDays = 0;
        this.confWaitTimeForUploadAfterRenewSecs = 0;
        this.confWaitTimeBetweenUploadSecs = 0;
        this.sslInitError = false;
        SSLConnectionSocketFactory sslsf = null;

        // Builds a TLS socket factory from the JVM default context with standard hostname
        // checking; any failure is logged and flagged in sslInitError instead of stopping
        // construction.
        try {
            SSLContext sslContext = SSLContexts.createSystemDefault();
            sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        } catch (Exception e) {
            LOG.error("Unable to setup SSL, exception: " + e);
            this.sslInitError = true;
        }

        LOG.info("KSS: setting new proxy");
        // With TLS ready the client also honours JVM system properties; without it the client is
        // built from plain builder defaults.
        if (sslsf != null) {
            this.httpClient = HttpClientBuilder.create().useSystemProperties().setSSLSocketFactory(sslsf).build();
        } else {
            this.httpClient = HttpClientBuilder.create().build();
        }

        this.encoder = Base64.getEncoder();
        this.decoder = Base64.getDecoder();
        // Starts waiting for a license, and updateSmState publishes KS_WAITING_FOR_LICENSE for
        // status readers.
        this.currState = KeyService.KsState.WaitingForLicense;
        this.updateSmState();
        this.confLock = new Object();
        this.iConf = CLDBProto.KeysConfigUpdate.newBuilder();
        this.enabled = false;
        this.licenseMgr = null;
        this.billingHandler = null;
        // Both modes begin air-gapped and modeInitialized is false, so run only idles until a mode
        // is set through setConfigClusterMode.
        this.configMode = CLDBProto.ClusterUsageMode.AirgappedCluster;
        this.opMode = CLDBProto.ClusterUsageMode.AirgappedCluster;
        this.modeConfigChanged = false;
        this.modeInitialized = false;
        LOG.info("KS: init cluster op mode: " + this.opMode);
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean en) {
        this.enabled = en;
    }

    public void setLicenseMgr(LicenseManager lm) {
        this.licenseMgr = lm;
    }

    /**
     * Pushes the current credentials to the new handler at once, so it starts with whatever was
     * loaded, null values included.
     */
    public void setBillingHandler(BillingHandler bh) {
        this.billingHandler = bh;
        this.onKeysChanged();
    }

    /**
     * Forwards the current client id and secret, which are both null after clearState; it does
     * nothing until a billing handler is set.
     */
    private void onKeysChanged() {
        if (this.billingHandler != null) {
            this.billingHandler.onKeysChanged(this.clientId, this.clientSecret);
        }

    }

    /**
     * Trims and lower-cases the mode, then accepts only "connected" or "airgapped". For example "
     * Connected " becomes "connected" and maps to ConnectedCluster. A null or any other value
     * returns status 22 with a message, and success returns status 0. The change is only staged;
     * run applies it on its next pass.
     */
    public CLDBProto.ClusterUsageExportModeResponse setConfigClusterMode(String mode) {
        CLDBProto.ClusterUsageExportModeResponse.Builder resp = CLDBProto.ClusterUsageExportModeResponse.newBuilder();
        if (mode == null) {
            String msg = "mode not provided, invalid usage mode.";
            return resp.setErrMsg(msg).setStatus(22).build();
        } else {
            mode = mode.trim().toLowerCase();
            if (!mode.equalsIgnoreCase("connected") && !mode.equalsIgnoreCase("airgapped")) {
                LOG.error("Invalid usage mode: " + mode + ", must be either airgapped or connected");
                String msg = "Invalid usage mode: " + mode + ", must be either airgapped or connected";
                return resp.setErrMsg(msg).setStatus(22).build();
            } else {
                // MaxMode is only a placeholder; both branches below replace it.
                CLDBProto.ClusterUsageMode m = CLDBProto.ClusterUsageMode.MaxMode;
                if (mode.equalsIgnoreCase("connected")) {
                    m = CLDBProto.ClusterUsageMode.ConnectedCluster;
                } else {
                    m = CLDBProto.ClusterUsageMode.AirgappedCluster;
                }

                this.setConfigClusterMode(m);
                return resp.setStatus(0).build();
            }
        }
    }

    private CLDBProto.ClusterUsageMode getOpClusterMode() {
        synchronized(this.confLock) {
            return this.opMode;
        }
    }

    /**
     * The first call only marks the mode as initialized, so setting the starting mode never clears
     * credentials. Every later call, even one with the same mode, sets modeConfigChanged, and
     * handleConfigChange then clears the credentials and handles the license again.
     */
    private void setConfigClusterMode(CLDBProto.ClusterUsageMode m) {
        synchronized(this.confLock) {
            this.configMode = m;
            if (this.modeInitialized) {
                this.modeConfigChanged = true;
            }

            this.modeInitialized = true;
        }

        LOG.info("KS: changed config mode to: " + m);
    }

    private CLDBProto.ClusterUsageMode getConfigClusterMode() {
        synchronized(this.confLock) {
            return this.configMode;
        }
    }

    /**
     * Loads client id, secret and license hash from the saved record and copies the id and secret
     * straight into keysCreds without the lock, which is only done from the constructor. If no
     * record exists, all three are cleared.
     */
    private void fetchStateFromKvstore() {
        this.keysStateClusterProps = this.tableStore.getClusterProperty(keysStateKey);
        if (this.keysStateClusterProps != null) {
            CLDBProto.KeysState urState = this.keysStateClusterProps.getKeysInfo();
            this.clientId = urState.getClientId();
            this.clientSecret = urState.getClientSecret();
            this.licenseHashForReg = urState.getLicenseHash();
            LOG.info("KS: got hash: " + this.licenseHashForReg);
            this.keysCreds.setClientId(this.clientId);
            this.keysCreds.setClientSecret(this.clientSecret);
            this.onKeysChanged();
        } else {
            this.clearState();
        }

    }

    /**
     * updateKeysCreds skips null fields, so the published keysCreds keeps its earlier id and
     * secret and only its creation time is refreshed.
     */
    private void clearState() {
        this.clientId = null;
        this.clientSecret = null;
        this.licenseHashForReg = null;
        this.updateKeysCreds();
        this.onKeysChanged();
    }

    /**
     * Restores counters only when the record has a KeysStatus part. httpReqInProgress and
     * nextUploadTimeMs are reset, because a request or upload schedule from before a restart no
     * longer applies. The restored renew time also becomes the published credential creation time.
     */
    private void fetchStatusFromKvstore() {
        this.keysStatusClusterProps = this.tableStore.getClusterProperty(keysStatusKey);
        if (this.keysStatusClusterProps != null && this.keysStatusClusterProps.hasKeysStatus()) {
            CLDBProto.KeysStatus repStatus = this.keysStatusClusterProps.getKeysStatus();
            this.numRegAttempts = repStatus.getNumRegAttempts();
            this.lastRegAttemptEpochSecs = repStatus.getLastRegAttemptEpochSecs();
            this.regTimeEpochSecs = repStatus.getRegTimeEpochSecs();
            this.numUploadAttempts = repStatus.getNumUploadAttempts();
            this.lastUploadAttemptEpochSecs = repStatus.getLastUploadAttemptEpochSecs();
            this.lastUploadTimeEpochSecs = repStatus.getLastUploadTimeEpochSecs();
            this.lastUsageTimeReportedEpochSecs = repStatus.getLastUsageTimeReportedEpochSecs();
            this.numUploads = repStatus.getNumUploads();
            this.lastHttpStatus = repStatus.getLastHttpStatus();
            this.lastHttpReason = repStatus.getLastHttpReason();
            this.lastHttpErrTime = repStatus.getLastHttpErrTime();
            this.numConsFailures = repStatus.getNumConsFailures();
            this.numRenewAttempts = repStatus.getNumRenewAttempts();
            this.lastRenewAttemptEpochSecs = repStatus.getLastRenewAttemptEpochSecs();
            this.renewTimeEpochSecs = repStatus.getLastRenewTimeEpochSecs();
            this.numRenews = repStatus.getNumRenews();
            this.httpReqInProgress = false;
            this.nextUploadTimeMs = 0L;
            this.keysCreds.setCredsCreateTime(this.renewTimeEpochSecs);
        } else {
            this.clearStatus();
        }

    }

    /**
     * Zeroes every counter and timestamp; lastHttpReason becomes an empty string rather than null
     * so recordStatus can store it.
     */
    private void clearStatus() {
        this.numRegAttempts = 0;
        this.lastRegAttemptEpochSecs = 0L;
        this.regTimeEpochSecs = 0L;
        this.numUploadAttempts = 0;
        this.lastUploadAttemptEpochSecs = 0L;
        this.lastUploadTimeEpochSecs = 0L;
        this.lastUsageTimeReportedEpochSecs = 0L;
        this.numUploads = 0;
        this.lastHttpStatus = 0;
        this.lastHttpReason = "";
        this.lastHttpErrTime = 0L;
        this.numConsFailures = 0;
        this.numRenewAttempts = 0;
        this.lastRenewAttemptEpochSecs = 0L;
        this.renewTimeEpochSecs = 0L;
        this.numRenews = 0;
        this.httpReqInProgress = false;
        this.nextUploadTimeMs = 0L;
    }

    /**
     * Starts from the built-in defaults with no proxy, then overrides each URL only when the
     * stored record has a non-blank value for it. Stored values take effect at once because the
     * active URLs are copied from the conf* URLs at the end.
     */
    private void fetchUrlsFromKvstore() {
        this.confRegisterUrl = "https://usage-portal.example/api/v1/register";
        this.confUploadUrl = "ProdDefaultUploadHourlyUrl";
        this.confRenewCredsUrl = "https://usage-portal.example/api/v1/credentials";
        this.confProxyUrl = null;
        this.urlConfigClusterProps = this.tableStore.getClusterProperty(keysUrlConfigKey);
        if (this.urlConfigClusterProps != null && this.urlConfigClusterProps.hasKeysUrlInfo()) {
            CLDBProto.KeysUrlInfo urlConfigProps = this.urlConfigClusterProps.getKeysUrlInfo();
            String rUrl = null;
            String uUrl = null;
            String pUrl = null;
            String rcUrl = null;
            if (urlConfigProps.hasRegisterUrl()) {
                rUrl = urlConfigProps.getRegisterUrl();
            }

            if (urlConfigProps.hasUploadUrl()) {
                uUrl = urlConfigProps.getUploadUrl();
            }

            if (urlConfigProps.hasProxyUrl()) {
                pUrl = urlConfigProps.getProxyUrl();
            }

            if (urlConfigProps.hasRenewCredsUrl()) {
                rcUrl = urlConfigProps.getRenewCredsUrl();
            }

            if (rUrl != null && !rUrl.trim().equals("")) {
                this.confRegisterUrl = rUrl;
                LOG.info("KS: URL: Init config reg url: " + rUrl);
            }

            if (uUrl != null && !uUrl.trim().equals("")) {
                this.confUploadUrl = uUrl;
                LOG.info("KS: URL: Init config upload url: " + uUrl);
            }

            if (pUrl != null && !pUrl.trim().equals("")) {
                this.confProxyUrl = pUrl;
                LOG.info("KS: URL: Init config proxy url: " + pUrl);
            }

            if (rcUrl != null && !rcUrl.trim().equals("")) {
                this.confRenewCredsUrl = rcUrl;
                LOG.info("KS: URL: Init config renew url: " + rcUrl);
            }
        }

        this.registerUrl = this.confRegisterUrl;
        this.uploadUrl = this.confUploadUrl;
        this.proxyUrl = this.confProxyUrl;
        this.renewCredsUrl = this.confRenewCredsUrl;
        LOG.info("KS: URL: Init reg url: " + this.registerUrl);
        LOG.info("KS: URL: Init upload url: " + this.uploadUrl);
        LOG.info("KS: URL: Init renew creds url: " + this.renewCredsUrl);
        if (this.proxyUrl != null) {
            LOG.info("KS: URL: Init proxy url: " + this.proxyUrl);
        } else {
            LOG.info("KS: URL: Init proxy url: NO PROXY");
        }

    }

    /**
     * Maps the internal state to the protobuf enum and publishes it under smStateLock; any state
     * without a mapping is published as KS_UNKNOWN.
     */
    private void updateSmState() {
        CLDBProto.KeysSmState newState = CLDBProto.KeysSmState.KS_UNKNOWN;
        switch(this.currState) {
            case WaitingForLicense:
                newState = CLDBProto.KeysSmState.KS_WAITING_FOR_LICENSE;
                break;
            case Registration:
                newState = CLDBProto.KeysSmState.KS_REGISTRATION;
                break;
            case UploadConsumption:
                newState = CLDBProto.KeysSmState.KS_UPLOAD_USAGE;
                break;
            case RenewCreds:
                newState = CLDBProto.KeysSmState.KS_RENEW_CREDS;
                break;
            default:
                break;
        }

        synchronized(this.smStateLock) {
            this.smState = newState;
        }
    }

    /**
     * Log labels only; note that RenewCreds is logged as "CreateCreds" and UploadConsumption as
     * "Upload".
     */
    private String stateStr(KeyService.KsState st) {
        switch(st) {
            case WaitingForLicense:
                return "WaitingForLicense";
            case Registration:
                return "Registration";
            case UploadConsumption:
                return "Upload";
            case RenewCreds:
                return "CreateCreds";
            default:
                return "**None**";
        }
    }

    private void resetRetryParams() {
        this.retryCount = 0;
        this.nextReattemptTime = 0L;
        this.nextRetryTime = 0L;
    }

    /**
     * Stages new URLs and saves them. An absent field leaves that URL as it was. A blank field
     * restores the default, except the proxy, where blank means no proxy and the stored proxy is
     * cleared. The new record starts from the saved one, so URLs not in this message keep their
     * saved values. Active URLs change only when handleConfigChange next runs, and that also
     * forces a new registration.
     */
    public void onNewUrlsConfig(CLDBProto.KeysUrlInfo urlInfo, Security.CredentialsMsg creds) {
        String inpRegUrl = null;
        String inpUploadUrl = null;
        String inpRcUrl = null;
        String inpProxyUrl = null;
        boolean devUrls = false;
        if (urlInfo.hasRegisterUrl()) {
            inpRegUrl = urlInfo.getRegisterUrl();
        }

        if (urlInfo.hasUploadUrl()) {
            inpUploadUrl = urlInfo.getUploadUrl();
        }

        if (urlInfo.hasRenewCredsUrl()) {
            inpRcUrl = urlInfo.getRenewCredsUrl();
        }

        if (urlInfo.hasProxyUrl()) {
            inpProxyUrl = urlInfo.getProxyUrl();
        }

        if (urlInfo.hasDevUrls()) {
            devUrls = urlInfo.getDevUrls();
        }

        CLDBProto.KeysUrlInfo.Builder newCfgB = CLDBProto.KeysUrlInfo.newBuilder();
        if (this.urlConfigClusterProps != null && this.urlConfigClusterProps.hasKeysUrlInfo()) {
            newCfgB.mergeFrom(this.urlConfigClusterProps.getKeysUrlInfo());
        }

        synchronized(this.confLock) {
            // The dev flag overrides the register, upload and renew URLs whatever the message
            // carried, but leaves the proxy as given.
            if (devUrls) {
                LOG.info("Picking dev/test URLs");
                inpRegUrl = "https://dev.usage-portal.example/api/v1/register";
                inpUploadUrl = "TEMP";
                inpRcUrl = "https://dev.usage-portal.example/api/v1/credentials";
            }

            if (inpRegUrl != null) {
                if (!inpRegUrl.trim().equals("")) {
                    this.confRegisterUrl = inpRegUrl;
                } else {
                    this.confRegisterUrl = "https://usage-portal.example/api/v1/register";
                }

                LOG.info("KS: URL: Got reg url config: " + this.confRegisterUrl);
                newCfgB.setRegisterUrl(this.confRegisterUrl);
            }

            if (inpUploadUrl != null) {
                if (!inpUploadUrl.trim().equals("")) {
                    this.confUploadUrl = inpUploadUrl;
                } else {
                    this.confUploadUrl = "ProdDefaultUploadHourlyUrl";
                }

                LOG.info("KS: URL: Got upload url config: " + this.confUploadUrl);
                newCfgB.setUploadUrl(this.confUploadUrl);
            }

            if (inpProxyUrl != null) {
                if (!inpProxyUrl.trim().equals("")) {
                    this.confProxyUrl = inpProxyUrl;
                    LOG.info("KS: URL: Got proxy url config: " + this.confProxyUrl);
                    newCfgB.setProxyUrl(this.confProxyUrl);
                } else {
                    this.confProxyUrl = null;
                    LOG.info("KS: URL: Got proxy url config: NO PROXY");
                    newCfgB.clearProxyUrl();
                }
            }

            if (inpRcUrl != null) {
                if (!inpRcUrl.trim().equals("")) {
                    this.confRenewCredsUrl = inpRcUrl;
                } else {
                    this.confRenewCredsUrl = "https://usage-portal.example/api/v1/credentials";
                }

                LOG.info("KS: URL: Got renew creds url config: " + this.confRenewCredsUrl);
                newCfgB.setRenewCredsUrl(this.confRenewCredsUrl);
            }

            // Set even when the message had no URL fields, so handleConfigChange still forgets the
            // license hash and registers again.
            this.urlsConfigChanged = true;
        }

        // Saved after the lock is released; the cached record is replaced so the next merge starts
        // from these values.
        CLDBProto.ClusterProperties.Builder newUrlConfig = CLDBProto.ClusterProperties.newBuilder();
        newUrlConfig.setKeysUrlInfo(newCfgB.build());
        this.tableStore.insertClusterProperties(newUrlConfig.build(), keysUrlConfigKey);
        this.urlConfigClusterProps = newUrlConfig.build();
    }

    /**
     * Stages each group of settings whose changed flag is set; if several updates arrive before
     * the loop applies them, the last values of each group win. A license change that carries no
     * license clears both the staged license bytes and its path. The reply is always status 0,
     * because validation and parsing happen later in handleConfigChange.
     */
    public CLDBProto.KeysConfigUpdateResponse handleConfigUpdate(CLDBProto.KeysConfigUpdate update) {
        LOG.debug("KS: got kcu");
        synchronized(this.confLock) {
            // A cluster id is staged on every update that has one, but handleConfigChange adopts
            // it only while clusterId is still null.
            if (update.hasClusterId()) {
                this.iConf.setClusterId(update.getClusterId());
                LOG.info("KS: got clusterId: " + update.getClusterId());
            }

            if (update.getRetryConfigChanged()) {
                this.iConf.setRetryConfigChanged(true);
                this.iConf.setRetryIntervalSecs(update.getRetryIntervalSecs());
                this.iConf.setMaxRetryCount(update.getMaxRetryCount());
                this.iConf.setReattemptIntervalSecs(update.getReattemptIntervalSecs());
                LOG.info("KS: got retry config:  retry interval: " + update.getRetryIntervalSecs() + ",  retry count: " + update.getMaxRetryCount() + ",  reattempt intervaal: " + update.getReattemptIntervalSecs());
            }

            if (update.getTimeoutConfigChanged()) {
                this.iConf.setTimeoutConfigChanged(true);
                this.iConf.setSockTimeoutSecs(update.getSockTimeoutSecs());
                this.iConf.setConnectTimeoutSecs(update.getConnectTimeoutSecs());
                this.iConf.setReqTimeoutSecs(update.getReqTimeoutSecs());
                this.iConf.setProxyPort(update.getProxyPort());
                this.iConf.setRenewCredsSecs(update.getRenewCredsSecs());
                LOG.info("KS: got timeout config:  sock timeout: " + update.getSockTimeoutSecs() + ", conn timeout: " + update.getConnectTimeoutSecs() + ", req timeout: " + update.getReqTimeoutSecs() + ", proxy port: " + update.getProxyPort() + ", renew creds: " + update.getRenewCredsSecs());
            }

            if (update.getGracePeriodChanged()) {
                this.iConf.setGracePeriodChanged(true);
                this.iConf.setLicenseGracePeriodDays(update.getLicenseGracePeriodDays());
                LOG.info("KS: got grace period: " + update.getLicenseGracePeriodDays());
            }

            if (update.getWaitTimesForConnModeChanged()) {
                this.iConf.setWaitTimesForConnModeChanged(true);
                this.iConf.setWaitTimeForUploadAfterRenewSecs(update.getWaitTimeForUploadAfterRenewSecs());
                this.iConf.setWaitTimeBetweenUploadSecs(update.getWaitTimeBetweenUploadSecs());
                LOG.info("KS: got wait time for conn mode: tt upload after renew: " + update.getWaitTimeForUploadAfterRenewSecs() + ", upload interval: " + update.getWaitTimeBetweenUploadSecs());
            }

            if (update.getLicenseChanged()) {
                this.iConf.setLicenseChanged(true);
                if (update.hasConsLicense()) {
                    this.iConf.setConsLicense(update.getConsLicense());
                    this.iConf.setLicenseFilePath(update.getLicenseFilePath());
                    LOG.info("KS: got new license, path: " + update.getLicenseFilePath());
                } else {
                    this.iConf.clearConsLicense();
                    this.iConf.clearLicenseFilePath();
                    LOG.info("KS: license cleared");
                }
            }
        }

        return CLDBProto.KeysConfigUpdateResponse.newBuilder().setStatus(0).build();
    }

    /**
     * Runs on the loop thread. Under confLock it copies staged settings into live fields and
     * clears their flags; after the lock it acts on what changed. A mode change clears
     * credentials, retry or timeout changes reset the retry timer, and a URL change forgets the
     * registered hash. Each of these except the retry and timeout changes leads into license
     * handling, which picks the next state.
     */
    public void handleConfigChange() {
        boolean retryChanged = false;
        boolean timeoutChanged = false;
        boolean urlsChanged = false;
        boolean licenseChanged = false;
        boolean modeChanged = false;
        synchronized(this.confLock) {
            urlsChanged = this.urlsConfigChanged;
            if (this.urlsConfigChanged) {
                this.registerUrl = this.confRegisterUrl;
                this.uploadUrl = this.confUploadUrl;
                this.proxyUrl = this.confProxyUrl;
                this.renewCredsUrl = this.confRenewCredsUrl;
                LOG.info("KS: URL: picked url config, reg: " + this.registerUrl + ", upload: " + this.uploadUrl + ", renew: " + this.renewCredsUrl);
                if (this.proxyUrl != null) {
                    LOG.info("KS: URL: picked proxy url config: " + this.proxyUrl);
                } else {
                    LOG.info("KS: URL: picked proxy url config: NO PROXY");
                }
            }

            this.urlsConfigChanged = false;
            if (this.iConf.getRetryConfigChanged()) {
                retryChanged = true;
                this.confRetryIntervalSecs = this.iConf.getRetryIntervalSecs();
                this.confMaxRetryCount = this.iConf.getMaxRetryCount();
                this.confReattemptIntervalSecs = this.iConf.getReattemptIntervalSecs();
                LOG.info("KS: picked retry config:  retry interval: " + this.confRetryIntervalSecs + ",  retry count: " + this.confMaxRetryCount + ",  reattempt intervaal: " + this.confReattemptIntervalSecs);
                this.iConf.setRetryConfigChanged(false);
            }

            // Network timeouts, proxy port and renewal period are copied as given from the staged
            // update; getRequestConfig and run read them from these fields.
            if (this.iConf.getTimeoutConfigChanged()) {
                timeoutChanged = true;
                this.confSockTimeoutMs = this.iConf.getSockTimeoutSecs();
                this.confConnTimeoutMs = this.iConf.getConnectTimeoutSecs();
                this.confReqTimeoutMs = this.iConf.getReqTimeoutSecs();
                this.confProxyPort = this.iConf.getProxyPort();
                this.confRenewCredsSecs = this.iConf.getRenewCredsSecs();
                this.iConf.setTimeoutConfigChanged(false);
                LOG.info("KS: got timeout config:  sock timeout: " + this.confSockTimeoutMs + ", conn timeout: " + this.confConnTimeoutMs + ", req timeout: " + this.confReqTimeoutMs + ", proxy port: " + this.confProxyPort + ", renew creds: " + this.confRenewCredsSecs);
            }

            if (this.iConf.getGracePeriodChanged()) {
                this.confLicenseGracePeriodDays = this.iConf.getLicenseGracePeriodDays();
                this.iConf.setGracePeriodChanged(false);
                LOG.info("KS: got grace period: " + this.confLicenseGracePeriodDays);
            }

            if (this.iConf.getWaitTimesForConnModeChanged()) {
                this.confWaitTimeForUploadAfterRenewSecs = this.iConf.getWaitTimeForUploadAfterRenewSecs();
                this.confWaitTimeBetweenUploadSecs = this.iConf.getWaitTimeBetweenUploadSecs();
                this.iConf.setWaitTimesForConnModeChanged(false);
                LOG.info("KS: got wait time for conn mode: tt upload after renew: " + this.confWaitTimeForUploadAfterRenewSecs + ", upload interval: " + this.confWaitTimeBetweenUploadSecs);
            }

            // A staged license that fails to parse leaves confLicense null, which the license
            // branch below treats as no license.
            if (this.iConf.getLicenseChanged()) {
                LOG.info("KS: picked license change");
                licenseChanged = true;
                if (this.iConf.hasConsLicense()) {
                    ByteString clByteStr = this.iConf.getConsLicense();
                    if (clByteStr != null) {
                        try {
                            License.LicenseInfo lic = License.LicenseInfo.parseFrom(clByteStr.toByteArray());
                            this.confLicense = lic;
                            LOG.info("KS: picked cons license, cluster id:" + lic.getClusterid());
                        } catch (InvalidProtocolBufferException e) {
                            LOG.error("Unable to parse the given license");
                            this.confLicense = null;
                        }
                    } else {
                        this.confLicense = null;
                    }
                } else {
                    this.confLicense = null;
                    LOG.info("KS: picked cons license: null");
                }

                if (this.iConf.hasLicenseFilePath()) {
                    this.confLicenseFilePath = this.iConf.getLicenseFilePath();
                    LOG.info("KS: picked cons license file path: " + this.confLicenseFilePath);
                } else {
                    this.confLicenseFilePath = null;
                    LOG.info("KS: picked cons license file path: null");
                }

                this.iConf.setLicenseChanged(false);
            }

            // The cluster id is adopted only once; a different id staged later is ignored for the
            // life of this object.
            if (this.clusterId == null && this.iConf.hasClusterId()) {
                String inpClusterId = this.iConf.getClusterId();
                if (inpClusterId != null && inpClusterId.length() != 0) {
                    this.clusterId = this.iConf.getClusterId();
                    LOG.info("KS: picked clusterId: " + this.clusterId);
                }
            }

            // opMode follows configMode on every call, so the first mode setting takes effect here
            // even though it raises no change flag.
            modeChanged = this.modeConfigChanged;
            this.opMode = this.configMode;
            this.modeConfigChanged = false;
        }

        if (modeChanged) {
            LOG.info("KS: handling mode change, new op mode: " + this.opMode);
            this.clearState();
            licenseChanged = true;
        }

        if (retryChanged) {
            this.resetRetryParams();
        }

        if (timeoutChanged) {
            this.resetRetryParams();
        }

        // Saves status with the new URLs, then drops the license hash so the license branch below
        // cannot skip registration against the new endpoints.
        if (urlsChanged) {
            this.recordStatus();
            this.licenseHashForReg = null;
            licenseChanged = true;
        }

        if (licenseChanged) {
            LOG.info("KS: handling license change");
            String oldLicenseFile = this.licenseFile;
            License.LicenseInfo oldLicense = this.opLicense;
            this.opLicense = this.confLicense;
            String licenseFilePath;
            String currHash;
            // Three outcomes. With a license whose hash matches the last registration, go straight
            // to renewing credentials. With a new or changed license, read its file and register.
            // With no license after an earlier registration, wipe and save all state, then wait
            // for a license.
            if (this.opLicense != null) {
                currHash = this.opLicense.getHash();
                if (this.licenseHashForReg != null && currHash.equals(this.licenseHashForReg)) {
                    this.logState("License hash in usage report matches hash of applied license.No need of registration, moving to renew creds directly. clientID: " + this.clientId);
                    this.currState = KeyService.KsState.RenewCreds;
                    this.updateSmState();
                    this.logState("Moving to state: " + this.stateStr(this.currState));
                } else {
                    licenseFilePath = this.confLicenseFilePath;
                    this.licenseFile = this.getLicenseString(licenseFilePath);
                    this.currState = KeyService.KsState.Registration;
                    this.updateSmState();
                    this.recordKeysState();
                    // Zeroing the renew time makes RenewCreds renew on the first loop pass after
                    // registration succeeds, because now minus 0 seconds exceeds any configured
                    // period.
                    this.renewTimeEpochSecs = 0L;
                    this.lastRenewAttemptEpochSecs = 0L;
                    this.logState("License file changed, moving to state:" + this.stateStr(this.currState));
                }
            } else if (this.licenseHashForReg != null) {
                this.clearStatus();
                this.clearState();
                this.resetRetryParams();
                this.recordStatus();
                this.recordKeysState();
                this.licenseFile = null;
                this.currState = KeyService.KsState.WaitingForLicense;
                this.updateSmState();
                this.logState("KS: License file removed, moving to state:" + this.stateStr(this.currState));
            } else {
                this.licenseFile = null;
                this.currState = KeyService.KsState.WaitingForLicense;
                this.updateSmState();
            }

            if (this.licenseFile != null) {
                LOG.info("KS: got license, len: " + this.licenseFile.length());
            } else {
                LOG.debug("KS: no license file");
            }
        }

    }

    /**
     * Accepts only 2xx codes: 200 and 201 pass, while 300, 301 and 404 fail.
     */
    private boolean isSuccess(int httpStatus) {
        return httpStatus >= this.HTTP_OK && httpStatus < this.HTTP_MULTI_CHOICE;
    }

    /**
     * Encodes the UTF-8 bytes of the string, so the license text goes out in standard base64.
     */
    private String encodeToBase64(String s) {
        String encodedStr = this.encoder.encodeToString(s.getBytes(StandardCharsets.UTF_8));
        return encodedStr;
    }

    /**
     * Decodes base64 and builds the string with the platform default charset.
     */
    private String decodeFromBase64(String s) {
        byte[] decodedBytes = this.decoder.decode(s);
        return new String(decodedBytes);
    }

    /**
     * Substitutes placeholder text when the protocol version or reason phrase is missing, so the
     * debug line always has all three parts.
     */
    private void logStatusLine(String reqStr, StatusLine sl) {
        int status = sl.getStatusCode();
        ProtocolVersion protVer = sl.getProtocolVersion();
        String protVerStr = "** NO PROT VER **";
        if (protVer != null) {
            protVerStr = protVer.toString();
        }

        String reasonStr = null;
        reasonStr = sl.getReasonPhrase();
        if (reasonStr == null) {
            reasonStr = "** NO REASON **";
        }

        LOG.debug("KS: RESP: " + reqStr + " status: " + status + ", protVer: " + protVerStr + ", reason: " + reasonStr);
    }

    /**
     * Logs the request line and every header at debug level only.
     */
    private void logHttpPost(String reqStr, HttpPost req) {
        LOG.debug("KS: REQ: " + reqStr + " request line: " + req.getRequestLine());
        for (Header hdr : req.getAllHeaders()) {
            LOG.debug("KS: REQ: " + reqStr + " name:" + hdr.getName() + ",val:" + hdr.getValue());
        }

    }

    /**
     * Logs at most the first 80 characters of the body. A 200-character body shows characters 0 to
     * 79, a 30-character body shows all of it, and null is logged as an empty body.
     */
    private void logHttpBody(String msg, String body) {
        if (body == null) {
            body = "";
        }

        int maxLen = 80;
        if (body.length() < maxLen) {
            maxLen = body.length();
        }

        LOG.error(msg + ", len: " + body.length() + ", resp: " + body.substring(0, maxLen));
    }

    /**
     * Only logs: debug level on success, error level otherwise. It does not store the message
     * anywhere.
     */
    private void setStatus(boolean success, String errMsg) {
        if (success) {
            LOG.debug(errMsg);
        } else {
            LOG.error(errMsg);
        }

    }

    /**
     * Builds the per-request settings from the configured values. The long timeouts are narrowed
     * to int, and HttpClient treats 0, the value until a timeout config arrives, as no limit. A
     * proxy is added only when proxyUrl is set, used as a host name with confProxyPort.
     */
    private RequestConfig getRequestConfig() {
        int sockTimeoutMs = 0;
        int connTimeoutMs = 0;
        int connReqTimeoutMs = 0;
        int proxyPort = 0;
        sockTimeoutMs = (int)this.confSockTimeoutMs;
        connTimeoutMs = (int)this.confConnTimeoutMs;
        connReqTimeoutMs = (int)this.confReqTimeoutMs;
        proxyPort = this.confProxyPort;
        RequestConfig.Builder reqConfig = RequestConfig.custom().setCookieSpec("standard").setSocketTimeout(sockTimeoutMs).setConnectTimeout(connTimeoutMs).setConnectionRequestTimeout(connReqTimeoutMs);
        LOG.debug("KS: http req config: sockTimeoutMs: " + sockTimeoutMs + ", connTimeoutMs: " + connTimeoutMs + ", connReqTimeoutMs: " + connReqTimeoutMs + ", proxyPort: " + proxyPort);
        if (this.proxyUrl != null) {
            LOG.debug("KS: http req config: setting proxy: " + this.proxyUrl + ", proxyPort: " + proxyPort);
            reqConfig.setProxy(new HttpHost(this.proxyUrl, proxyPort));
        }

        return reqConfig.build();
    }

    /**
     * Posts a JSON body with a fixed type, the base64 license text and the cluster id. In register
     * mode it uses registerUrl and succeeds on any 2xx reply with a body. In createCreds mode it
     * uses renewCredsUrl and succeeds only if the JSON reply holds both clientID and clientSecret,
     * which then replace the current keys and go to the billing handler. With no readable license
     * it returns false without sending anything.
     */
    private boolean registerCluster(boolean createCreds) {
        boolean renewCreds = false;
        String op = "register";
        String postUrl = this.registerUrl;
        if (createCreds) {
            op = "createCreds";
            postUrl = this.renewCredsUrl;
        }

        boolean success = false;
        // Reads the license file again on demand when the cached text is missing or blank, for
        // example after a restart left licenseFile null.
        if (this.licenseFile == null || this.licenseFile.trim().equals("")) {
            LOG.debug("KS: License file contents not available");
            String licenseFilePath = this.confLicenseFilePath;
            if (licenseFilePath != null) {
                this.licenseFile = this.getLicenseString(licenseFilePath);
                if (this.licenseFile != null) {
                    LOG.info("KS: Got license file, len: " + this.licenseFile.length());
                }
            }
        }

        if (this.licenseFile != null && !this.licenseFile.trim().equals("")) {
            String licenseBase64 = this.encodeToBase64(this.licenseFile);
            String regPayload = (new JSONObject()).put("type", "EzDF").put("license", licenseBase64).put("id", this.clusterId).toString();
            LOG.debug("KS: reg payload: " + regPayload);
            StringEntity se = new StringEntity(regPayload, ContentType.create("application/json", "UTF-8"));
            HttpPost req = new HttpPost(postUrl);
            CloseableHttpResponse resp = null;
            boolean gotKeys = false;
            String responseString = null;

            try {
                try {
                    req.setEntity(se);
                    RequestConfig reqConfig = this.getRequestConfig();
                    req.setConfig(reqConfig);
                    this.logHttpPost(op, req);
                    LOG.debug("KS: REQ: " + op + " Sending request");
                    // The in-progress flag is recorded in memory only, with no table write, before
                    // and after the call, so getKeysStatus can show a request in flight.
                    this.httpReqInProgress = true;
                    this.recordStatus(false);
                    resp = this.httpClient.execute(req);
                    LOG.debug("KS: REQ: " + op + " Got response");
                    this.httpReqInProgress = false;
                    this.recordStatus(false);
                    int status = 0;
                    String httpStatusReason = "** NO STATUS IN RESPONSE ***";
                    StatusLine statusLine = resp.getStatusLine();
                    if (statusLine != null) {
                        status = statusLine.getStatusCode();
                        httpStatusReason = statusLine.getReasonPhrase();
                        this.logStatusLine(op, statusLine);
                    }

                    // The last status, reason and time are recorded for every reply, successful
                    // ones included, and are saved by the caller's next recordStatus.
                    this.lastHttpStatus = status;
                    this.lastHttpReason = httpStatusReason;
                    this.lastHttpErrTime = System.currentTimeMillis() / 1000L;
                    // A non-2xx reply logs the status, the body length and all headers, then
                    // returns false; the finally block still closes the response.
                    if (!this.isSuccess(status)) {
                        String logMsg = "Unable to " + op + ", Response Status: " + status + ", Http Reason:" + httpStatusReason;
                        LOG.error(logMsg);
                        this.setStatus(false, logMsg);
                        HttpEntity entity = resp.getEntity();
                        if (entity != null) {
                            responseString = EntityUtils.toString(entity, "UTF-8");
                            LOG.debug("KS: GOT ERROR: " + responseString);
                            LOG.error("KS: GOT ERROR LEN: " + responseString.length());
                        } else {
                            LOG.error("KS: ERROR: No entity in response");
                        }

                        Header[] headers = resp.getAllHeaders();
                        for(int i = 0; i < headers.length; ++i) {
                            Header hdr = headers[i];
                            LOG.debug("KSS: hn:" + hdr.getName() + ",hv:" + hdr.getValue());
                        }

                        return false;
                    }

                    HttpEntity entity = resp.getEntity();
                    if (entity != null) {
                        responseString = EntityUtils.toString(entity, "UTF-8");
                    }

                    if (responseString == null) {
                        LOG.error("KS: RESP: " + op + " No payload in response to " + op + " request");
                        this.setStatus(false, "No payload in response to " + op);
                        return false;
                    }

                    // Registration needs no keys from the reply; any 2xx reply with a payload
                    // counts as success.
                    if (!createCreds) {
                        this.logState("Registration successful");
                        return true;
                    }

                    JSONObject jo = new JSONObject(responseString);
                    if (jo == null) {
                        success = false;
                        this.setStatus(success, "Json data expected in payload");
                        this.logHttpBody("Json data expected in payload, body:", responseString);
                        return success;
                    }

                    // optString returns null for a missing key. For example
                    // {"clientID":"a","clientSecret":"b"} stores both and notifies the billing
                    // handler, while {"clientID":"a"} alone stores nothing and keeps the existing
                    // keys.
                    String cid = jo.optString("clientID", null);
                    String cs = jo.optString("clientSecret", null);
                    if (cid != null && cs != null) {
                        gotKeys = true;
                        this.clientId = cid;
                        this.clientSecret = cs;
                        success = true;
                        this.onKeysChanged();
                    } else {
                        if (cid == null) {
                            cid = "**NULL**";
                        }

                        if (cs == null) {
                            cs = "**NULL**";
                        }
                    }

                    LOG.debug("KS: RESP: " + op + " Got clientId: " + cid);
                    if (!success) {
                        this.setStatus(false, "Did not receive keys during " + op);
                    } else if (renewCreds) {
                        LOG.debug("KS: Successful Renewal");
                    } else {
                        LOG.debug("KS: Successful registration");
                    }
                } catch (JSONException e) {
                    this.setStatus(false, "Json data expected in payload, exception");
                    this.logHttpBody("Json data expected in payload, exception:", responseString);
                    LOG.error("KS: exception: " + e);
                } catch (Exception e) {
                    LOG.error("KS: Got error in " + op + ", e: " + e + ", msg: " + e.getMessage());
                }
            } finally {
                try {
                    if (resp != null) {
                        resp.close();
                    }
                } catch (Exception e) {
                }

            }

            // In createCreds mode this is true only when both keys were found; in register mode
            // the method has already returned.
            return gotKeys;
        } else {
            LOG.info("KS: unable to fetch license file, can't " + op);
            return false;
        }
    }

    /**
     * Counts and saves the attempt before sending, so the attempt shows in stored status even if
     * the request hangs. On success it stamps the renew time, saves and publishes the new keys,
     * and schedules the next upload. currState is not changed, so run keeps renewing whenever
     * confRenewCredsSecs have passed since this renew time.
     */
    private boolean renewCreds() {
        ++this.numRenewAttempts;
        this.lastRenewAttemptEpochSecs = System.currentTimeMillis() / 1000L;
        this.recordStatus();
        boolean success = this.registerCluster(true);
        if (success && this.clientId != null) {
            this.numConsFailures = 0;
            this.renewTimeEpochSecs = System.currentTimeMillis() / 1000L;
            ++this.numRenews;
            this.logState("Renewal complete");
            this.logStateDebug("Renewal complete, clientID: " + this.clientId);
            this.recordKeysState();
            this.updateKeysCreds();
            this.logStateDebug("Recorded state, clientID: " + this.clientId);
            long currTime = System.currentTimeMillis();
            // The next upload is scheduled relative to now; for example a 60-second wait gives now
            // plus 60000 ms.
            this.nextUploadTimeMs = currTime + this.confWaitTimeForUploadAfterRenewSecs * 1000;
            this.updateSmState();
            this.resetRetryParams();
        } else {
            // Failure adds to the consecutive-failure count and arms the retry timer, which run
            // honours before trying again.
            this.logState("Renew Creds failed, will retry");
            ++this.numConsFailures;
            this.onFailure();
        }

        this.recordStatus();
        return success;
    }

    /**
     * A new SimpleDateFormat is made per call because instances are not thread-safe; it prints the
     * epoch-millisecond time in UTC with the class's output pattern.
     */
    private String getUTCFormattedTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(time);
    }

    /**
     * Reads the whole license file through the cluster file system, sizing the buffer from the
     * file's reported length and decoding with the platform charset. Returns null when the file is
     * missing, cannot be read, or the stream could not be opened.
     */
    private String getLicenseString(String licenseFilePath) {
        FileReader reader = null;
        MapRFileSystem fs = MapRFSUtil.getMapRFileSystem();
        Path p = new Path(licenseFilePath);
        FSDataInputStream fsDis = null;
        String content = null;

        try {
            fsDis = fs.open(p);
            if (fsDis != null) {
                long fileLength = fs.getFileStatus(p).getLen();
                byte[] buf = new byte[(int)fileLength];
                fsDis.read(buf, 0, (int)fileLength);
                content = new String(buf);
            } else {
                LOG.error("unable to read license file");
            }
        } catch (FileNotFoundException e) {
            // missing license file: return null
        } catch (IOException e) {
            // unreadable license file: return null
        } finally {
            try {
                if (fsDis != null) {
                    fsDis.close();
                }
            } catch (IOException e) {
            }

        }

        return content;
    }

    /**
     * State-transition messages go to info level with a "KSST:" prefix; logStateDebug uses the
     * same prefix at debug level.
     */
    private void logState(String msg) {
        this.logMsg("KSST", msg);
    }

    private void logStateDebug(String msg) {
        LOG.debug("KSST:" + msg);
    }

    private void logMsg(String prefix, String msg) {
        String lm = prefix + ":" + msg;
        LOG.info(lm);
    }

    /**
     * Leaves WaitingForLicense only when both the license text and the cluster id are non-blank;
     * otherwise it logs and stays, and is checked again on the next loop pass.
     */
    private void checkLicense() {
        if (this.licenseFile != null && this.clusterId != null && !this.licenseFile.trim().equals("") && !this.clusterId.trim().equals("")) {
            this.currState = KeyService.KsState.Registration;
            this.updateSmState();
            this.logState("Got license, moving to state:" + this.stateStr(this.currState));
        } else {
            this.logStateDebug("Waiting in state: " + this.stateStr(this.currState));
        }

    }

    /**
     * Each failure advances the timer. For example, with a 30-second interval and a maximum of 3,
     * failures 1 to 3 retry after 30 seconds, and the fourth and later failures wait the reattempt
     * interval instead. retryCount keeps rising until resetRetryParams clears it after a success
     * or a retry or timeout config change.
     */
    private void onFailure() {
        long currTimeMs = System.currentTimeMillis();
        ++this.retryCount;
        this.nextRetryTime = currTimeMs + this.confRetryIntervalSecs * 1000;
        if (this.retryCount > this.confMaxRetryCount) {
            this.nextRetryTime = currTimeMs + this.confReattemptIntervalSecs * 1000;
        }

        String timeStr = (new Date(this.nextRetryTime)).toString();
        this.logState("Failure noted, retry count: " + this.retryCount + ", next retry: " + timeStr);
    }

    /**
     * Counts and saves the attempt, then registers. On success it stores the applied license's
     * hash so a later matching license can skip registration, and moves to RenewCreds; the renew
     * time zeroed by handleConfigChange makes the first renewal happen on the next pass. It needs
     * opLicense to be non-null for the hash.
     */
    private void registerClusterAtService() {
        ++this.numRegAttempts;
        this.lastRegAttemptEpochSecs = System.currentTimeMillis() / 1000L;
        this.recordStatus();
        boolean success = this.registerCluster(false);
        if (success) {
            this.numConsFailures = 0;
            this.regTimeEpochSecs = System.currentTimeMillis() / 1000L;
            this.logState("Registration complete");
            this.logStateDebug("Registration complete");
            this.licenseHashForReg = this.opLicense.getHash();
            this.recordKeysState();
            this.logStateDebug("Recorded state");
            this.currState = KeyService.KsState.RenewCreds;
            this.updateSmState();
            this.resetRetryParams();
        } else {
            this.logState("Registration failed, will retry");
            ++this.numConsFailures;
            this.onFailure();
        }

        this.recordStatus();
    }

    /**
     * Publishes the live credentials under keysCredsLock; null id or secret fields are skipped, so
     * earlier published values stay in place.
     */
    public void updateKeysCreds() {
        synchronized(this.keysCredsLock) {
            if (this.clientId != null) {
                this.keysCreds.setClientId(this.clientId);
            }

            if (this.clientSecret != null) {
                this.keysCreds.setClientSecret(this.clientSecret);
            }

            this.keysCreds.setCredsCreateTime(this.renewTimeEpochSecs);
        }
    }

    /**
     * Returns a copy built under the lock, so callers never see a half-updated set of credentials.
     */
    public CLDBProto.KeysCreds getKeysCreds() {
        CLDBProto.KeysCreds.Builder cb = CLDBProto.KeysCreds.newBuilder();
        synchronized(this.keysCredsLock) {
            cb.mergeFrom(this.keysCreds.build());
        }
        return cb.build();
    }

    /**
     * If no status has been recorded yet, builds one in memory first. The live state, the enabled
     * flag and the applied mode are added on top, since these are not part of the stored record.
     */
    public CLDBProto.KeysStatus getKeysStatus() {
        CLDBProto.KeysStatus.Builder sb = CLDBProto.KeysStatus.newBuilder();
        if (this.keysStatusClusterProps == null || !this.keysStatusClusterProps.hasKeysStatus()) {
            this.recordStatus(false);
        }

        sb.mergeFrom(this.keysStatusClusterProps.getKeysStatus());
        CLDBProto.KeysSmState newState = CLDBProto.KeysSmState.KS_UNKNOWN;
        synchronized(this.smStateLock) {
            newState = this.smState;
        }

        sb.setSmState(newState);
        sb.setEnabled(this.enabled);
        sb.setUsageMode(this.opMode);
        return sb.build();
    }

    private void recordStatus() {
        this.recordStatus(true);
    }

    /**
     * Builds a full status snapshot from the live fields. Null URLs become empty strings, and the
     * proxy is shown as host:port, so host "px" with port 3128 gives "px:3128". The cached record
     * is always replaced; the table is written only when updateKvStore is true, which keeps the
     * frequent in-flight updates in memory only.
     */
    private void recordStatus(boolean updateKvStore) {
        CLDBProto.KeysStatus.Builder sb = CLDBProto.KeysStatus.newBuilder();
        if (this.registerUrl != null) {
            sb.setRegUrl(this.registerUrl);
        } else {
            sb.setRegUrl("");
        }

        if (this.uploadUrl != null) {
            sb.setUploadUrl(this.uploadUrl);
        } else {
            sb.setUploadUrl("");
        }

        if (this.proxyUrl != null) {
            sb.setProxyUrl(this.proxyUrl + ":" + this.confProxyPort);
        } else {
            sb.setProxyUrl("");
        }

        if (this.renewCredsUrl != null) {
            sb.setRenewUrl(this.renewCredsUrl);
        } else {
            sb.setRenewUrl("");
        }

        sb.setNumRegAttempts(this.numRegAttempts);
        sb.setLastRegAttemptEpochSecs(this.lastRegAttemptEpochSecs);
        sb.setRegTimeEpochSecs(this.regTimeEpochSecs);
        sb.setNumUploadAttempts(this.numUploadAttempts);
        sb.setLastUploadAttemptEpochSecs(this.lastUploadAttemptEpochSecs);
        sb.setLastUploadTimeEpochSecs(this.lastUploadTimeEpochSecs);
        sb.setLastUsageTimeReportedEpochSecs(this.lastUsageTimeReportedEpochSecs);
        sb.setNumUploads(this.numUploads);
        sb.setLastHttpStatus(this.lastHttpStatus);
        sb.setLastHttpReason(this.lastHttpReason);
        sb.setLastHttpErrTime(this.lastHttpErrTime);
        sb.setNumConsFailures(this.numConsFailures);
        sb.setNumRenewAttempts(this.numRenewAttempts);
        sb.setLastRenewAttemptEpochSecs(this.lastRenewAttemptEpochSecs);
        sb.setLastRenewTimeEpochSecs(this.renewTimeEpochSecs);
        sb.setNumRenews(this.numRenews);
        sb.setHttpRequestInProgress(this.httpReqInProgress);
        CLDBProto.ClusterProperties.Builder ucsb = CLDBProto.ClusterProperties.newBuilder();
        ucsb.setKeysStatus(sb.build());
        if (updateKvStore) {
            sb.setHttpRequestInProgress(false);
            this.tableStore.insertClusterProperties(ucsb.build(), keysStatusKey);
            this.logStateDebug("Recorded keys status in table");
        }

        this.keysStatusClusterProps = ucsb.build();
    }

    /**
     * Saves only the non-null values among license hash, client id and secret, so after clearState
     * an empty record replaces the old credentials. The secret is masked in the log line.
     */
    private void recordKeysState() {
        CLDBProto.KeysState.Builder urStateB = CLDBProto.KeysState.newBuilder();
        StringBuilder sb = new StringBuilder();
        if (this.licenseHashForReg != null) {
            urStateB.setLicenseHash(this.licenseHashForReg);
            sb.append("hash: " + this.licenseHashForReg);
        }

        if (this.clientId != null) {
            urStateB.setClientId(this.clientId);
            sb.append(", clientID: " + this.clientId);
        }

        if (this.clientSecret != null) {
            urStateB.setClientSecret(this.clientSecret);
            sb.append(", clientSecret: ****");
        }

        CLDBProto.ClusterProperties.Builder cpB = CLDBProto.ClusterProperties.newBuilder();
        cpB.setKeysInfo(urStateB.build());
        this.tableStore.insertClusterProperties(cpB.build(), keysStateKey);
        this.logStateDebug("Recorded state in table: " + sb.toString());
    }

    /**
     * Polls once a second until this server has become master, then runs a step every second. Each
     * pass waits for a mode to be set, applies staged config, idles in air-gapped mode, and
     * respects an armed retry timer in every state except WaitingForLicense. An exception in one
     * pass is logged and the loop continues; only an exception outside the loop ends the thread.
     */
    @Override
    public void run() {
        LOG.info("KS: Starting Key Service Thread");
        CLDBServer cldbServer = CLDBServerHolder.getInstance();

        try {
            while(cldbServer.getBecomeMasterTime() == 0L) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                }
            }

            LOG.info("KS: Starting Key Service");
            long sleepTime = 1000L;

            while(true) {
                try {
                    Thread.sleep(sleepTime);
                    if (!this.modeInitialized) {
                        LOG.debug("KS: waiting for mode");
                    } else {
                        this.handleConfigChange();
                        if (this.opMode == CLDBProto.ClusterUsageMode.AirgappedCluster) {
                            LOG.debug("KS: waiting in airgapped mode");
                        } else {
                            long currTime = System.currentTimeMillis();
                            // retryCount above 0 means a failure is pending, so no request is sent
                            // before nextRetryTime.
                            if (this.currState != KeyService.KsState.WaitingForLicense && this.retryCount > 0 && currTime < this.nextRetryTime) {
                                String timeStr = (new Date(this.nextRetryTime)).toString();
                                this.logStateDebug("Wait for retry timer expiry, retry count: " + this.retryCount + ", next retry: " + timeStr);
                            } else {
                                this.logStateDebug("CurrState: " + this.stateStr(this.currState));
                                switch(this.currState) {
                                    case WaitingForLicense:
                                        this.checkLicense();
                                        break;
                                    case Registration:
                                        this.registerClusterAtService();
                                        break;
                                    // UploadConsumption measures from the last renewal attempt and
                                    // RenewCreds from the last successful renewal. For example,
                                    // with a 3600-second period and a renewal at time T, the next
                                    // one runs once now minus T exceeds 3600, that is from T plus
                                    // 3601 seconds.
                                    case UploadConsumption:
                                        if (currTime / 1000L - this.lastRenewAttemptEpochSecs > this.confRenewCredsSecs) {
                                            this.renewCreds();
                                        }
                                        break;
                                    case RenewCreds:
                                        if (currTime / 1000L - this.renewTimeEpochSecs > this.confRenewCredsSecs) {
                                            this.renewCreds();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Got exception in usage reporter: " + e.toString());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            LOG.error("Exiting due to exception, stopping usage reporter");
            e.printStackTrace();
        }
    }

    /**
     * Cluster id fallback order: the adopted id, then the license manager's id, then "NA";
     * licenseMgr must be set whenever no id has been adopted.
     */
    public CLDBProto.KeysCredsResponse getKeysCreds(Security.CredentialsMsg icreds) {
        CLDBProto.KeysCredsResponse.Builder resp = CLDBProto.KeysCredsResponse.newBuilder();
        CLDBProto.KeysCreds creds = this.getKeysCreds();
        resp.setStatus(0).setKeysCreds(creds);
        if (this.clusterId != null) {
            resp.setClusterId(this.clusterId);
        } else if (this.licenseMgr.getClusterID() != null) {
            resp.setClusterId(this.licenseMgr.getClusterID());
        } else {
            resp.setClusterId("NA");
        }

        return resp.build();
    }

    /**
     * Uses the same cluster id fallback as getKeysCreds around the snapshot from getKeysStatus.
     */
    public CLDBProto.KeysStatusResponse getKeysStatus(Security.CredentialsMsg creds) {
        CLDBProto.KeysStatusResponse.Builder resp = CLDBProto.KeysStatusResponse.newBuilder();
        CLDBProto.KeysStatus reportStatus = this.getKeysStatus();
        resp.setStatus(0).setKeysStatus(reportStatus);
        if (this.clusterId != null) {
            resp.setClusterId(this.clusterId);
        } else if (this.licenseMgr.getClusterID() != null) {
            resp.setClusterId(this.licenseMgr.getClusterID());
        } else {
            resp.setClusterId("NA");
        }

        return resp.build();
    }

    /**
     * States of the machine driven by run; updateSmState maps each one to its protobuf value.
     */
    private enum KsState {
        WaitingForLicense,
        Registration,
        UploadConsumption,
        RenewCreds
    }

    /**
     * Three possible outcomes of a usage upload.
     */
    private enum UploadResult {
        NoDataToUpload,
        UploadFailure,
        UploadSuccess
    }
}
