/*
 * Runs a background worker that waits until this node has become master and the cluster is in
 * connected mode. It then registers the consumption license with a remote usage service over
 * HTTPS, renews the returned credentials on a timer, and uploads usage data in requests signed
 * with AWS Signature Version 4. Other threads change the mode, URLs, retry and timeout settings,
 * or signal license changes, by setting flags under confLock. At the start of each one-second pass
 * the worker copies those flags into its working fields in handleConfigChange, then runs the
 * handler for its current state: WaitingForLicense, Registration, UploadConsumption or RenewCreds.
 * Failures push nextRetryTime forward through onFailure, and run skips every handler until that
 * time passes. Credentials, the usage cursor and the registered license hash are kept in the table
 * store under usageReportKey, counters under usageStatusKey; the class also verifies and stores
 * the air-gapped activation key and the billing parameters.
 */
package com.galvitor.fs.cldb;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.common.io.BaseEncoding;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterServicesRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterServicesResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterUsageExportModeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.InfoSigningKey;
import com.galvitor.fs.cldb.proto.CLDBProto.RegisterKeyResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.UsageBillingInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.UsageBillingRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.UsageBillingResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.UsageExportUrlInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.UsageReportSmState;
import com.galvitor.fs.cldb.proto.CLDBProto.UsageReportState;
import com.galvitor.fs.cldb.proto.CLDBProto.UsageReportStatus;
import com.galvitor.fs.cldb.proto.CLDBProto.UsageStat;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMetricsListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMetricsListResponse;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.util.AwsV4Signer;
import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.License.Feature;
import com.galvitor.fs.proto.License.LicenseInfo;
import com.galvitor.util.MapRFSUtil;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.SSLContext;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// this class invokes the lambda api to upload the usage data to,
// and handles any other functions such as registration, retries etc
//
public class UsageReporter extends Thread implements LicenseListener {
    private static final Logger LOG = LogManager.getLogger(UsageReporter.class);
    /**
     * Zone id "Z" is UTC, so AMZ_DATE_FORMAT renders the signing timestamp in UTC whatever the JVM
     * default zone is.
     */
    public static final java.time.ZoneId UTC = ZoneId.of("Z");
    /**
     * Basic form with a literal T and a trailing Z, used for the x-amz-date header in addHeaders;
     * Locale.US keeps the digits ASCII.
     */
    public static final DateTimeFormatter AMZ_DATE_FORMAT =
        DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.US).withZone(UTC);

    /**
     * Table store key for the persisted UsageReportState. recordUsageState writes it and
     * fetchStateFromKvstore reads it; it holds the credentials, license hash and last usage time.
     */
    public static final String usageReportKey = "usageReport";
    /**
     * Table store key for the persisted UsageReportStatus counters; recordStatus(true) writes it
     * and fetchStatusFromKvstore reads it at startup.
     */
    public static final String usageStatusKey = "usageStatus";
    /**
     * Table store key for the URL overrides; onNewUrlsConfig writes it and fetchUrlsFromKvstore
     * reads it.
     */
    public static final String urlConfigKey = "usageUrlConfig";
    //Specifies the key for getting and setting the billing params
    public static final String billingInfoKey = "billingInfo";
    //Specifies the key to identify the usage mode
    public static final String clusterUsageModeKey = "clusterUsageExportMode";
    /**
     * Retry, timeout, renewal and upload intervals are read from here only when the matching
     * changed flag is set, or at the moment they are used.
     */
    private final CLDBConfiguration conf;

    /**
     * The constructor registers this object with the license manager, so licenseChanged fires on
     * license updates.
     */
    private LicenseManager licenseMgr;
    private TedServer tedSrv;
    // data store to record usage status
    private Table tableStore;

    // usage data in the kv store
    private ClusterProperties clusterPropsUsage;
    // usage status in the kv store
    private ClusterProperties usageStatusClusterProps;
    // url config in the kv store
    private ClusterProperties urlConfigClusterProps;

    // copy of usage report sm state readable by other threads
    // sm state is updated by usage reporter thread, other threads
    // may want to read it, hence it is protected
    private Object smStateLock;
    /**
     * Written only through updateSmState and read by getReportStatus, both under smStateLock, so
     * other threads see a whole enum value.
     */
    private UsageReportSmState smState;

    // AWS region
    private String DefaultRegion = "us-east-1";
    /**
     * Region and service name are passed to the V4 signer; addHeaders puts the defaults back if
     * either is null or empty.
     */
    private String region = DefaultRegion;
    // AWS service name
    private String DefaultService = "lambda";
    private String serviceName = DefaultService;

    // different urls, that we will use for various API calls
    // url config change lock
    private Object urlLock;
    // indicates that url config has been updated, updates the url config and clears flag
    private boolean urlsConfigChanged;
    // configured urls
    private String confRegisterUrl;
    /**
     * The conf* URLs are written by onNewUrlsConfig under confLock. They reach the working URLs
     * below only in handleConfigChange and the constructor, so the worker switches URLs between
     * requests, not during one.
     */
    private String confUploadUrl;
    private String confProxyUrl;
    private String confRenewCredsUrl;
    // urls we are using
    private String registerUrl;
    /**
     * Working URLs, read by the worker for requests and by recordStatus for display; a null
     * proxyUrl sends requests without an explicit proxy.
     */
    private String uploadUrl;
    private String proxyUrl;
    private String renewCredsUrl;

    // is there a license for which we need to be uploading...
    private boolean licenseConfigChanged;
    /**
     * Consumption license from the license manager, or null when there is none; its hash is
     * compared with licenseHashForReg to decide whether registration is needed.
     */
    private LicenseInfo consLicense;
    /**
     * Fetched from the license manager by the first handleConfigChange that finds it null, then
     * sent in both the registration and upload payloads.
     */
    private String clusterId;
    /**
     * Raw license file text read from the file system; it is base64-encoded into the registration
     * payload.
     */
    private String licenseFile;

    // retry parameteres
    // indicates retry params changed, so we need to refetch them
    private boolean retryConfigChanged;
    /**
     * After each failure the next attempt waits confRetryIntervalSecs; once retryCount exceeds
     * confMaxRetryCount, it waits confReattemptIntervalSecs instead.
     */
    private int confRetryIntervalSecs;
    private int confMaxRetryCount;
    private int confReattemptIntervalSecs;
    /**
     * Failures since the last success or config change; while it is zero, run applies no retry
     * wait.
     */
    private int retryCount;
    /**
     * Epoch ms before which run skips the state handlers while retryCount is positive.
     */
    private long nextRetryTime;
    private long nextReattemptTime;

    // socket and other timeout parameters
    // indicates timeout params changed, so we need to refetch them
    private boolean timeoutConfigChanged;
    /**
     * Timeouts in ms, made from second-valued config by multiplying by 1000 in handleConfigChange;
     * they stay zero until the first config pass.
     */
    private long confSockTimeoutMs;
    private long confConnTimeoutMs;
    private long confReqTimeoutMs;
    /**
     * Port paired with proxyUrl when building the HttpHost proxy, and shown after a colon in the
     * status proxy string.
     */
    private int confProxyPort;
    /**
     * Seconds after the last renewal attempt at which the upload state calls renewCreds.
     */
    private int confRenewCredsSecs;

    // license hash used for the last registration
    private String licenseHashForReg;
    // secure client credentials
    private String accessKey;
    /**
     * Returned by the service: the access and secret keys feed the V4 signature. signingKey is
     * base64 text that recordsInUploadFormat decodes into a PKCS8 RSA private key.
     */
    private String secretKey;
    private String signingKey;
    // last time when we reported the usage data
    private long lastUsageRecordTimeMs = 0;
    /**
     * Activation key record for air-gapped mode; getAirGappedSignKey reads it and
     * setAirGappedSignKey replaces it, both under confLock.
     */
    private InfoSigningKey  airGappedSignKey;

    // https
    boolean sslInitError;
    /**
     * One client, built in the constructor; each request sets its own timeouts and proxy through
     * getRequestConfig.
     */
    private CloseableHttpClient httpClient;

    private Base64.Encoder encoder;
    private Base64.Decoder decoder;

    /**
     * Changed only on the worker path; updateSmState mirrors it into smState for other threads
     * after each change.
     */
    UrState currState;
    /**
     * Guards the changed flags, the conf* URLs, confConnected and the air-gapped key shared
     * between caller threads and the worker.
     */
    private Object confLock;

    // cfg related consts
    private final String jsonAccessKey = "aws-access-key-id";
    /**
     * Field names read from the registration or renewal JSON response; all three must be present
     * for registerCluster to accept the credentials.
     */
    private final String jsonSecretKey = "aws-secret-access-key";
    private final String jsonSigningKey = "signing-key";


    // these are http status conditions we have seen
    private int HTTP_OK = 200;
    private int HTTP_CREATED = 201;
    /**
     * Exclusive upper bound in isSuccess, so every 2xx status counts as success and 3xx does not.
     */
    private int HTTP_MULTI_CHOICE = 300;
    private int HTTP_MOVED = 301;
    private int HTTP_BAD_REQUEST = 400;
    private int HTTP_UNAUTHORIZED = 401;
    /**
     * A 403 whose body contains INVALID_ACCOUNT makes checkForKillSwitch disable cluster services.
     */
    private int HTTP_FORBIDDEN = 403;
    private int HTTP_NOT_FOUND = 404;
    private int HTTP_CONFLICT = 409;
    private int HTTP_INTERNAL_ERROR = 500;
    private int HTTP_UNAVAILABLE = 503;

    /**
     * Turns day counts into seconds for the activation key end date. With a grace value of 15:
     * start + (15 + 30) * 86400 = start + 3,888,000 seconds.
     */
    private long secondsInADay = 86400;
    private long daysTillFirstBilling = 30;
    /**
     * Substring looked for in the body of a 403 response by checkForKillSwitch.
     */
    private final String INVALID_ACCOUNT = "invalid account status";


    // default service urls
    private final String DefaultRegisterUrl = "https://register.usage-service.example/";
    private final String DefaultUploadUrl = "https://upload.usage-service.example/";
    private final String DefaultRenewCredsUrl = "https://renew.usage-service.example/";

    // Status related variables.
    // this is what we track in our status as well
    //
    private int numRegAttempts;
    /**
     * Counters and epoch-second timestamps that recordStatus copies into UsageReportStatus and
     * fetchStatusFromKvstore reloads.
     */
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

    // next time when we can report
    private long nextUploadTimeMs;
    // these record the last status
    private int lastHttpStatus;
    private String lastHttpReason;
    private long lastHttpErrTime;

    // how many times have consecutive uploads failed
    private int numConsFailures;
    // indicates whether an http request is in progress
    private boolean httpReqInProgress;

    //Keep track of the mode changes
    private boolean confModeChanged;
    /**
     * confConnected is the mode callers asked for, and opConnected is the mode the worker acts on.
     * handleConfigChange copies one into the other, so a switch takes effect at the start of a
     * loop pass.
     */
    private boolean confConnected;
    private boolean opConnected;

    /**
     * Worker states, mapped one to one onto UsageReportSmState by updateSmState.
     */
    private enum UrState {
        WaitingForLicense,
        Registration,
        UploadConsumption,
        RenewCreds,
    }
    /**
     * Result of uploadConsData; NoDataToUpload is not a failure and does not count toward retries
     * or status writes.
     */
    private enum UploadResult {
        NoDataToUpload,
        UploadFailure,
        UploadSuccess,
    }


    /**
     * Loads the persisted state, air-gapped key, mode, status and URLs before raising the changed
     * flags, so the first handleConfigChange starts from stored values. It then builds the HTTP
     * client and, last of all, registers as a license listener.
     */
    public UsageReporter() {
        this.conf  = CLDBConfigurationHolder.getInstance();

        // initialize member vars
        licenseMgr = LicenseManager.getInstance();
        tableStore = Table.getInstance();
        tedSrv = CLDBServerHolder.getInstance().getTedServer();

        // Loads the credentials and usage cursor. The mode-change pass in the first
        // handleConfigChange clears them again through clearState.
        fetchStateFromKvstore();
        fetchAirGappedSigningKey();
        fetchModeFromKvstore();
        // initialize state machine state
        smState = UsageReportSmState.UNKNOWN;
        // Created before updateSmState below, which synchronizes on it.
        smStateLock = new Object();

        // status info
        fetchStatusFromKvstore();

        // urls from config
        urlLock = new Object();
        // indicate that urls have changed so that the workthread can pick
        // them up
        urlsConfigChanged = true;
        // Loads the stored or default conf URLs and copies them into the working ones right away,
        // so the status written later shows real URLs.
        fetchUrlsFromKvstore();

        // check if any config params have changed
        // force read first one
        licenseConfigChanged = true;
        // With licenseConfigChanged set, the first worker pass loads the license and picks the
        // starting state from it.
        consLicense = null;
        clusterId = null;
        licenseFile = null;

        // set defaults then update them from config
        retryConfigChanged = true;
        // Placeholders; because retryConfigChanged is true, handleConfigChange reads these from
        // conf on its first pass.
        confRetryIntervalSecs = 0;
        confMaxRetryCount = 0;
        confReattemptIntervalSecs = 0;
        resetRetryParams();

        // set defaults then update them from config
        timeoutConfigChanged = true;
        // Placeholders; timeoutConfigChanged being true makes the first pass load the timeouts,
        // proxy port and renewal interval.
        confSockTimeoutMs = 0;
        confConnTimeoutMs = 0;
        confReqTimeoutMs = 0;
        confProxyPort = 0;
        confRenewCredsSecs = 0;

        // https setup
        sslInitError = false;

        // If building the SSL factory throws, sslInitError is set and the client is built from the
        // plain builder, without useSystemProperties.
        SSLConnectionSocketFactory sslsf = null;
        try {
            SSLContext sslContext = SSLContexts.createSystemDefault();

            sslsf = new SSLConnectionSocketFactory(sslContext);
        } catch (Exception e) {
            LOG.error("Unable to setup SSL, exception: " + e);
            sslInitError = true;
        }
        LOG.info("URS: setting new proxy");
        if (null != sslsf) {
            // useSystemProperties lets the standard JVM proxy and TLS system properties apply to
            // this client.
            httpClient = HttpClientBuilder
                    .create()
                    .useSystemProperties()
                    .setSSLSocketFactory(sslsf)
                    .build();
        } else {
            httpClient = HttpClientBuilder
                    .create()
                    .build();
        }


        // base64 encode/decode object
        encoder = Base64.getEncoder();
        decoder = Base64.getDecoder();

        // set state
        currState = UrState.WaitingForLicense;
        // Publishes WAITING_FOR_LICENSE before the thread starts, so getReportStatus has a state
        // to show.
        updateSmState();
        confLock = new Object();

        // Registered after confLock exists, because licenseChanged synchronizes on it.
        licenseMgr.addListener(this);
    }

    // Method to update the usage mode
    public int updateUsageMode(String mode) {
        // Returns 22 for a null or unknown mode. The value is trimmed and lowercased before
        // storing, so " Connected " is stored as "connected".
        if (mode == null) {
            LOG.error("mode not provided, invalid usage mode");
            return 22;
        }
        mode = mode.trim().toLowerCase();
        if (!(mode.equalsIgnoreCase("airgapped") ||
              mode.equalsIgnoreCase("connected"))) {
            LOG.error("Invalid usage mode: " + mode + ", must be either airgapped or connected");
            return 22;
        }
        ClusterUsageExportModeInfo.Builder exportMode = ClusterUsageExportModeInfo.newBuilder();
        ClusterProperties.Builder clusterProperties = ClusterProperties.newBuilder();
        exportMode.setMode(mode);
        clusterProperties.setClusterUsageExportModeInfo(exportMode.build());
        // Persisted first; the in-memory flag changes only if the store write returns 0, and the
        // worker applies it on its next handleConfigChange.
        int status = tableStore.insertClusterProperties(clusterProperties.build(), clusterUsageModeKey);
        if (status != 0) {
            LOG.error("updateClusterUsageExportMode: failed to modify the cluster export mode.");
            return status;
        }
        synchronized (confLock) {
            if (mode.equalsIgnoreCase("connected")) {
                confConnected = true;
            } else {
                confConnected = false;
            }
            confModeChanged = true;
        }
        LOG.info("UR: mode changed, new connected: "+confConnected);
        return status;
    }

    /**
     * Reports the requested mode (confConnected), which can run ahead of the mode the worker uses
     * until its next handleConfigChange.
     */
    public String getUsageMode() {
        String s;
        synchronized (confLock) {
            s = confConnected? "connected" : "airgapped";
        }
        return s;
    }

    public boolean isAirgapped() {
        boolean z;
        synchronized (confLock) {
            z = !confConnected;
        }
        return z;
    }


    // checks the current mode and updates the internal vars accordingly
    private void fetchModeFromKvstore() {
        ClusterUsageExportModeInfo.Builder exportMode = ClusterUsageExportModeInfo.newBuilder();
        ClusterProperties clusterProperties = tableStore.getClusterProperty(clusterUsageModeKey);
        String clusterMode;
        // A missing record defaults to airgapped, and any stored value other than "connected" (in
        // any case) is also treated as airgapped.
        if ((clusterProperties != null) && clusterProperties.getClusterUsageExportModeInfo() != null) {
            clusterMode = clusterProperties.getClusterUsageExportModeInfo().getMode();
        } else {
            // no mode, initialize to "airgapped"
            clusterMode = "airgapped";
        }
        // Both copies are set directly because the worker has not started. confModeChanged still
        // makes the first handleConfigChange run its mode branch, which clears the credentials
        // loaded earlier and reloads the license.
        if (clusterMode.equalsIgnoreCase("connected")) {
            opConnected = true;
            confConnected = true;
        } else {
            opConnected = false;
            confConnected = false;
        }
        // need to perform the initial mode config actions
        confModeChanged = true;
    }

    // checks current state in table store and resumes
    private void fetchStateFromKvstore() {
        // Loads the persisted credentials, usage cursor and license hash; with no record,
        // everything is cleared.
        clusterPropsUsage = tableStore.getClusterProperty(usageReportKey);
        if (clusterPropsUsage != null) {
            UsageReportState urState = clusterPropsUsage.getUsageReportInfo();
            accessKey = urState.getAccessKey();
            secretKey = urState.getSecretKey();
            signingKey = urState.getSigningKey();
            lastUsageRecordTimeMs = urState.getLastUsageEpochMs();
            licenseHashForReg = urState.getLicenseHash();
            LOG.info("UR: got last usage ts from kvstore: "+lastUsageRecordTimeMs);
            LOG.info("UR: got hash: "+licenseHashForReg);
        } else {
            // clear our state
            clearState();
        }
    }

    /**
     * Reads the table store on each call instead of the worker's fields, so it returns what was
     * last persisted.
     */
    public UsageReportState getUsageReportState() {
        UsageReportState urState = null;
        ClusterProperties clusterPropsUsage = tableStore.getClusterProperty(usageReportKey);
        if (clusterPropsUsage != null) {
            urState = clusterPropsUsage.getUsageReportInfo();
        }
        return urState;
    }

    /**
     * Returned under confLock; the value is an immutable protobuf message, so callers cannot
     * change the held key through it.
     */
    public InfoSigningKey getAirGappedSignKey() {
        synchronized (confLock) {
            return airGappedSignKey;
        }
    }

    /**
     * Stores a rebuilt copy and always returns 0; setAndInsertSigningKey returns this value as its
     * success status.
     */
    public int setAirGappedSignKey(InfoSigningKey signingKey) {
        synchronized (confLock) {
            airGappedSignKey = signingKey.toBuilder().build();
        }
        return 0;
    }

    /**
     * Returns 0 when no key is held, so the Math.max in registerKey keeps the new key's own end
     * date.
     */
    public long getEndDateForAirGappedSignKey() {
        if (airGappedSignKey == null) {
            return 0;
        }
        return airGappedSignKey.getEndDate();
    }

    /**
     * Forgets the credentials, usage cursor and registration hash in memory only; callers persist
     * the result with recordUsageState when needed.
     */
    private void clearState() {
        accessKey = null;
        secretKey = null;
        signingKey = null;
        lastUsageRecordTimeMs = 0;
        licenseHashForReg = null;
    }

    // checks current status in table store and initializes
    private void fetchStatusFromKvstore() {
        // keep a reference to the cluster props for the usage status
        usageStatusClusterProps = tableStore.getClusterProperty(usageStatusKey);
        // Counters resume from the stored record. httpReqInProgress and nextUploadTimeMs are reset
        // because they describe only this process.
        if ((usageStatusClusterProps != null) &&
            usageStatusClusterProps.hasUsageReportStatus()) {

            // update status from saved props
            UsageReportStatus repStatus = usageStatusClusterProps.getUsageReportStatus();
            numRegAttempts = repStatus.getNumRegAttempts();
            lastRegAttemptEpochSecs = repStatus.getLastRegAttemptEpochSecs();
            regTimeEpochSecs = repStatus.getRegTimeEpochSecs();
            numUploadAttempts = repStatus.getNumUploadAttempts();
            lastUploadAttemptEpochSecs = repStatus.getLastUploadAttemptEpochSecs();
            lastUploadTimeEpochSecs = repStatus.getLastUploadTimeEpochSecs();
            lastUsageTimeReportedEpochSecs = repStatus.getLastUsageTimeReportedEpochSecs();
            numUploads = repStatus.getNumUploads();
            lastHttpStatus = repStatus.getLastHttpStatus();
            lastHttpReason = repStatus.getLastHttpReason();
            lastHttpErrTime = repStatus.getLastHttpErrTime();
            numConsFailures = repStatus.getNumConsFailures();
            numRenewAttempts = repStatus.getNumRenewAttempts();
            lastRenewAttemptEpochSecs = repStatus.getLastRenewAttemptEpochSecs();
            renewTimeEpochSecs = repStatus.getLastRenewTimeEpochSecs();
            numRenews = repStatus.getNumRenews();
            httpReqInProgress = false;
            nextUploadTimeMs = 0;

        } else {
            // clear status
            clearStatus();
        }
    }

    /**
     * Zeroes every counter; lastHttpReason becomes an empty string, not null, so recordStatus can
     * set it on the protobuf builder.
     */
    private void clearStatus() {
        numRegAttempts = 0;
        lastRegAttemptEpochSecs = 0;
        regTimeEpochSecs = 0;
        numUploadAttempts = 0;
        lastUploadAttemptEpochSecs = 0;
        lastUploadTimeEpochSecs = 0;
        lastUsageTimeReportedEpochSecs = 0;
        numUploads = 0;
        lastHttpStatus = 0;
        lastHttpReason = "";
        lastHttpErrTime = 0;
        numConsFailures = 0;
        numRenewAttempts = 0;
        lastRenewAttemptEpochSecs = 0;
        renewTimeEpochSecs = 0;
        numRenews = 0;
        httpReqInProgress = false;
        nextUploadTimeMs = 0;
    }

    /**
     * Starts from the built-in defaults and overrides each URL only when the stored value is
     * present and not blank; the proxy has no default, so null means no explicit proxy.
     */
    private void fetchUrlsFromKvstore() {
        // set to defaults, if nothing in kv store
        confRegisterUrl = DefaultRegisterUrl;
        confUploadUrl = DefaultUploadUrl;
        confRenewCredsUrl = DefaultRenewCredsUrl;
        confProxyUrl = null;


        // keep a reference to the cluster props for the url config
        urlConfigClusterProps = tableStore.getClusterProperty(urlConfigKey);
         if ((urlConfigClusterProps != null) &&
             urlConfigClusterProps.hasUsageExportUrlInfo()) {

            // update status from saved props
            UsageExportUrlInfo urlConfigProps = urlConfigClusterProps.getUsageExportUrlInfo();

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

            // overwrite the defaults
            if ((rUrl != null) && !rUrl.trim().equals("")) {
                confRegisterUrl = rUrl;
                LOG.info("UR: URL: Init config reg url: " + rUrl);
            }
            if ((uUrl != null) && !uUrl.trim().equals("")) {
                confUploadUrl = uUrl;
                LOG.info("UR: URL: Init config upload url: " + uUrl);
            }
            if ((pUrl != null) && !pUrl.trim().equals("")) {
                confProxyUrl = pUrl;
                LOG.info("UR: URL: Init config proxy url: " + pUrl);
            }
            if ((rcUrl != null) && !rcUrl.trim().equals("")) {
                confRenewCredsUrl = rcUrl;
                LOG.info("UR: URL: Init config renew url: " + rcUrl);
            }
        }

        // use the config urls
        registerUrl = confRegisterUrl;
        // The working URLs are set directly here; the first handleConfigChange copies the same
        // values again because urlsConfigChanged is set.
        uploadUrl = confUploadUrl;
        proxyUrl = confProxyUrl;
        renewCredsUrl = confRenewCredsUrl;

        // announce init configs
        LOG.info("UR: URL: Init reg url: " + registerUrl);
        LOG.info("UR: URL: Init upload url: " + uploadUrl);
        LOG.info("UR: URL: Init renew creds url: " + renewCredsUrl);
        if (null != proxyUrl) {
            LOG.info("UR: URL: Init proxy url: "+proxyUrl);
        } else {
            LOG.info("UR: URL: Init proxy url: NO PROXY");
        }
    }

    // update the state machine state in the var, for propagation elsewhere
    // according to our current state
    private void updateSmState() {
        // A currState that no case matches keeps UNKNOWN.
        UsageReportSmState newState = UsageReportSmState.UNKNOWN;

        switch(currState) {

        case WaitingForLicense:
            newState = UsageReportSmState.WAITING_FOR_LICENSE;
            break;

        case Registration:
            newState = UsageReportSmState.REGISTRATION;
            break;

        case UploadConsumption:
            newState = UsageReportSmState.UPLOAD_USAGE;
            break;

        case RenewCreds:
            newState = UsageReportSmState.RENEW_CREDS;
            break;

        default:
            break;

        }

        // update the sm state
        synchronized (smStateLock) {
            smState = newState;
        }
    }
    /**
     * Short names used only in log text; an unmatched state gives "**None**".
     */
    private String stateStr(UrState st) {
        switch(st) {

        case WaitingForLicense:
            return "WaitingForLicense";

        case Registration:
            return "Registration";

        case UploadConsumption:
            return "Upload";

        case RenewCreds:
            return "RenewCreds";

        }
        return "**None**";
    }

    /**
     * Clears the retry counter and both timers, so the next loop pass runs the state handler
     * without waiting.
     */
    private void resetRetryParams() {
        retryCount = 0;
        nextReattemptTime = 0;
        nextRetryTime = 0;
    }

    /**
     * Only raises a flag; the worker re-reads the values in handleConfigChange and resets the
     * retry state there.
     */
    public void onRetryConfigChanged() {
        synchronized (confLock) {
            retryConfigChanged = true;
        }
    }

    /**
     * Only raises a flag; the new timeouts and proxy port apply from the next worker pass, so a
     * request already running keeps its old settings.
     */
    public void onHttpRequestTimersChanged() {
        synchronized(confLock) {
            timeoutConfigChanged = true;
        }
    }

    /**
     * A null argument leaves that URL unchanged. An empty or blank one restores the default, or
     * removes the proxy, and anything else replaces it. The merged set is persisted, and the
     * worker picks it up through urlsConfigChanged.
     */
    public void onNewUrlsConfig(String inpRegUrl, String inpUploadUrl, String inpProxyUrl, String inpRcUrl) {
        // Starts from the stored record, so URLs not passed here keep their persisted values.
        UsageExportUrlInfo.Builder newCfgB = UsageExportUrlInfo.newBuilder();

        // get the current config
        if ((urlConfigClusterProps != null) &&
            urlConfigClusterProps.hasUsageExportUrlInfo()) {

            // supply the current config
            newCfgB.mergeFrom(urlConfigClusterProps.getUsageExportUrlInfo());
        }

        synchronized (confLock) {
            if (inpRegUrl != null) {
                if (!inpRegUrl.trim().equals("")) {
                    confRegisterUrl = inpRegUrl;
                } else {
                    confRegisterUrl = DefaultRegisterUrl;
                }
                LOG.info("UR: URL: Got reg url config: " + confRegisterUrl);
                newCfgB.setRegisterUrl(confRegisterUrl);
            }

            if (inpUploadUrl != null) {
                if (!inpUploadUrl.trim().equals("")) {
                    confUploadUrl = inpUploadUrl;
                } else {
                    confUploadUrl = DefaultUploadUrl;
                }
                LOG.info("UR: URL: Got upload url config: " + confUploadUrl);
                newCfgB.setUploadUrl(confUploadUrl);
            }

            if (inpProxyUrl != null) {
                if (!inpProxyUrl.trim().equals("")) {
                    confProxyUrl = inpProxyUrl;
                    LOG.info("UR: URL: Got proxy url config: " + confProxyUrl);
                    newCfgB.setProxyUrl(confProxyUrl);
                } else {
                    confProxyUrl = null;
                    LOG.info("UR: URL: Got proxy url config: NO PROXY");
                    newCfgB.clearProxyUrl();
                }
            }

            if (inpRcUrl != null) {
                if (!inpRcUrl.trim().equals("")) {
                    confRenewCredsUrl = inpRcUrl;
                } else {
                    confRenewCredsUrl = DefaultRenewCredsUrl;
                }
                LOG.info("UR: URL: Got renew creds url config: " + confRenewCredsUrl);
                newCfgB.setRenewCredsUrl(confRenewCredsUrl);
            }

            // Raised inside the lock after every conf URL is set, so handleConfigChange copies a
            // complete set.
            urlsConfigChanged = true;
        }

        // write to kvstore
        ClusterProperties.Builder newUrlConfig = ClusterProperties.newBuilder();
        newUrlConfig.setUsageExportUrlInfo(newCfgB.build());

        // The in-memory record is replaced whatever the insert returns, so the next call merges
        // from these values.
        tableStore.insertClusterProperties(newUrlConfig.build(), urlConfigKey);
        // update current cluster props
        urlConfigClusterProps = newUrlConfig.build();
    }

    // handling license changes, set up to handle them on next wakeup
    @Override
    public void licenseChanged(boolean requestReReg, List<Feature> expiredFeatures) {
        // Both arguments are only logged; any license change makes the worker reload the license
        // on its next pass.
        synchronized (confLock) {
            licenseConfigChanged = true;
        }
        LOG.info("UR: licenseChanged, req: "+requestReReg);
    }

    // flag a license change, picked up on the next config check
    public void licenseChangedInternal() {
        // Called from checkLicense on every waiting pass, so handleConfigChange asks the license
        // manager again on each of those passes.
        synchronized (confLock) {
            licenseConfigChanged = true;
        }
        LOG.debug("UR: licenseChangedInternal");
    }

    // handle configuration changes
    public void handleConfigChange() {
        // Takes a snapshot of every changed flag and clears them all under confLock, then acts on
        // the snapshot outside the lock, so table writes run without holding it. A flag a caller
        // raises after the snapshot stays set and is handled on the next pass.
        boolean retryChanged = false;
        boolean timeoutChanged = false;
        boolean licenseChanged = false;
        boolean urlsChanged = false;
        boolean modeChanged = false;

        synchronized (confLock) {
            // for the values needed nearby
            retryChanged = retryConfigChanged;
            timeoutChanged = timeoutConfigChanged;
            licenseChanged = licenseConfigChanged;
            urlsChanged = urlsConfigChanged;
            modeChanged = confModeChanged;

            // Working URLs are replaced here, at the top of a worker pass, not during a request.
            if (urlsConfigChanged) {
                registerUrl = confRegisterUrl;
                uploadUrl = confUploadUrl;
                proxyUrl = confProxyUrl;
                renewCredsUrl = confRenewCredsUrl;
                LOG.info("UR: URL: picked url config, reg: " + registerUrl + ", upload: " + uploadUrl+", renew: "+renewCredsUrl);
                if (null != proxyUrl) {
                    LOG.info("UR: URL: picked proxy url config: " + proxyUrl);
                } else {
                    LOG.info("UR: URL: picked proxy url config: NO PROXY");
                }
            }

            if (modeChanged) {
                opConnected = confConnected;
                LOG.info("UR: picked mode config, new connected: "+opConnected);
            }

            // reset the changed flags
            retryConfigChanged = false;
            timeoutConfigChanged = false;
            licenseConfigChanged = false;
            urlsConfigChanged = false;
            confModeChanged = false;
        }

        // handle mode changes first, as others can be reset here
        if (modeChanged) {
            // Switching to connected expires the stored activation key (end date 0). Either
            // direction then drops the credentials and forces a license reload, which re-enters
            // Registration when a license exists, because licenseHashForReg is now null.
            if (opConnected) {
                // force an expired activation key
                updateActivationKeyEndDate(0L);
            }
            clearState();
            licenseChanged = true;
        }

        // New retry settings apply only to later failures; the counter starts again from zero.
        if (retryChanged) {
            // read and refresh the configs
            confRetryIntervalSecs = conf.getUsageReportRetryIntervalSecs();
            confMaxRetryCount = conf.getUsageReportRetryCount();
            confReattemptIntervalSecs = conf.getUsageReportReAttemptIntervalSecs();

            // since config changed, reset state
            resetRetryParams();
        }

        // Converts seconds to ms: a socket timeout of 30 gives 30000 ms, which getRequestConfig
        // later casts to int.
        if (timeoutChanged) {
            // retrieve the change params
            confSockTimeoutMs = conf.getUsageReportSocketTimeoutSecs() * 1000;
            confConnTimeoutMs = conf.getUsageReportConnectTimeoutSecs() * 1000;
            confReqTimeoutMs = conf.getUsageReportConnectRequestTimeoutSecs() * 1000;
            confProxyPort = conf.getUsageReportProxyPort();
            confRenewCredsSecs = conf.getUsageReportRenewCredsSecs();

            // since config changed, reset state
            resetRetryParams();
        }

        if (urlsChanged) {
            recordStatus(); // update for new urls for display in status
        }

        // get the cluster id and initial license data for registration
        if (clusterId == null) {
            // Stays null until the license manager returns a value; registration and upload send
            // whatever value is held.
            clusterId = licenseMgr.getClusterID();
        }

        // Four outcomes. A license whose hash matches the last registered one goes straight to
        // upload, and a new or different license re-reads the file and registers. No license after
        // a registration undoes everything and restores cluster services, and no license otherwise
        // just keeps waiting.
        if (licenseChanged) {
            LOG.debug("UR: handling license change");

            // change in license info, note the previous values
            String oldLicenseFile = licenseFile;
            LicenseInfo oldLicense = consLicense;

            // retrieve the current license info
            consLicense = licenseMgr.getConsumptionBasedLicense();
            if (null != consLicense) {
                String currHash = consLicense.getHash();
                // if we have a hash and it doesnt match, then we need to register
                if ((licenseHashForReg != null) && currHash.equals(licenseHashForReg)) {
                    // license hash in usage report matches hash in the applied license, so we
                    // skip registration and go directly to upload.
                    String timeStr = new Date(lastUsageRecordTimeMs).toString();
                    logState("License hash in usage report matches hash of applied license." +
                             "No need of registration, moving to upload directly. ak: "+
                             accessKey+", lastUsageRecordTimeMs: "+lastUsageRecordTimeMs+ ", last usage record time "+timeStr);
                    // The held credentials and usage cursor are kept, so uploads continue from the
                    // last reported point.
                    currState = UrState.UploadConsumption;
                    updateSmState();
                    logState("Moving to state: "+stateStr(currState));
                } else {
                    // A different hash, or no recorded hash, means the service must receive the
                    // new license before uploads resume.
                    String licenseFilePath = licenseMgr.getLicenseFilePath(consLicense);
                    licenseFile = getLicenseString(licenseFilePath);

                    // enable usage reporting
                    currState = UrState.Registration;
                    updateSmState();

                    // set the activation key end date past the grace period and the first billing days
                    if (!opConnected) {
                        LOG.debug("Updating ak end date due to lic change, currHash: "+currHash);
                        // In air-gapped mode the activation key end date moves to license start
                        // plus grace period plus first-billing days, for example start + (15 + 30)
                        // * 86400 seconds for a grace value of 15. recordUsageState then persists
                        // the new license hash.
                        updateActivationKeyEndDate(consLicense.getStartDate() +
                                (conf.cldbLicenseGracePeriod() + daysTillFirstBilling) * secondsInADay);
                        recordUsageState();
                    }
                    // set last usage record time to now
                    lastUsageRecordTimeMs = System.currentTimeMillis();
                    // set next renew from now, so we don't go for it again immediately after registration
                    lastRenewAttemptEpochSecs = renewTimeEpochSecs = System.currentTimeMillis()/1000;
                    // The cursor set just above means only usage from this moment on is reported
                    // for the new license. Setting the renewal times to now stops renewal from
                    // running right after registration.
                    String timeStr = new Date(lastUsageRecordTimeMs).toString();
                    logState("License file changed, moving to state:" + stateStr(currState) +
                            ", report start time ms (curr time): "+lastUsageRecordTimeMs + ", report start time date: "+timeStr);
                }
            } else if (licenseHashForReg != null) {
                // a registered license was removed

                // remove any state kept previously
                clearStatus();
                // A registered license has been removed. Counters, credentials and retry state are
                // wiped and persisted, the activation key is expired, and cluster services are
                // re-enabled through the server holder.
                clearState();
                resetRetryParams();
                recordStatus();
                recordUsageState();
                updateActivationKeyEndDate(0L); //forcing the expired key
                licenseFile = null;
                currState = UrState.WaitingForLicense;
                updateSmState();

                logState("UR: License file removed, moving to state:" + stateStr(currState));
                // restore the cluster services
                ClusterServicesResponse resp =
                        CLDBServerHolder.getInstance().clusterEnableServices(null, true);
                // A null response is ignored, and a nonzero status is only logged, so the state
                // still moves to WaitingForLicense.
                if (resp != null) {
                    String errMsg = "No msg";
                    if (resp.hasErrMsg()) {
                        errMsg = resp.getErrMsg();
                    }
                    if (resp.getStatus() == 0) {
                        LOG.info("Restored cluster services due to license removal");
                    } else {
                        int status = resp.getStatus();
                        LOG.error("Unable to restore cluster services due to license removal, err:"+status);
                    }
                }
            } else {
                // No license and nothing registered: keep waiting without touching stored state.
                currState = UrState.WaitingForLicense;
                updateSmState();
            }

            if (null != licenseFile) {
                LOG.info("UR: got license, len: "+licenseFile.length());
            } else {
                LOG.debug("UR: no license file");
            }
        }
    }

    // checks for a 2xx http status
    private boolean isSuccess(int httpStatus) {
        // For example 204 passes (200 <= 204 < 300), while 301 and the 0 used for a missing status
        // line fail.
        return httpStatus >= HTTP_OK && httpStatus < HTTP_MULTI_CHOICE;
    }

    /**
     * Encodes the UTF-8 bytes with the standard base64 alphabet and padding, as Base64.getEncoder
     * does.
     */
    private String encodeToBase64(String s) {
        String encodedStr = encoder.encodeToString(s.getBytes(StandardCharsets.UTF_8));
        return encodedStr;
    }

    /**
     * Decodes the bytes with the platform default charset.
     */
    private String decodeFromBase64(String s) {
        byte[] decodedBytes = decoder.decode(s);
        return new String(decodedBytes);
    }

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
        LOG.debug("UR: RESP: "+reqStr+" status: " + status + ", protVer: " + protVerStr + ", reason: " + reasonStr);
    }

    private void logHttpPost(String reqStr, HttpPost req) {

        LOG.debug("UR: REQ: "+reqStr+" request line: " + req.getRequestLine());
        for (Header hdr : req.getAllHeaders()) {
            LOG.debug("UR: REQ: "+reqStr+" name:" + hdr.getName() + ",val:" + hdr.getValue());
        }

    }
    /**
     * Logs at most the first 80 characters: a 500-character HTML page logs len 500 and its first
     * 80 characters. A null body logs as empty.
     */
    private void logHttpBody(String msg, String body) {

        if (body == null) {
            body = "";
        }
        int maxLen = 80;
        if (body.length() < maxLen) {
            maxLen = body.length();
        }
        LOG.error(msg + ", len: "+body.length()+", resp: " + body.substring(0, maxLen));
    }

    /**
     * The status text goes only to the log, at info for success and error for failure.
     */
    private void setStatus(boolean success, String errMsg) {
        if (success) {
            LOG.info(errMsg);
        } else {
            LOG.error(errMsg);
        }
    }

    /**
     * Builds per-request timeouts and the proxy from the worker's current values. The long ms
     * values are narrowed to int, which holds up to about 24 days.
     */
    private RequestConfig getRequestConfig() {
        int sockTimeoutMs = 0;
        int connTimeoutMs = 0;
        int connReqTimeoutMs = 0;
        int proxyPort = 0;

        // setup our socket and connect timeouts
        //    retrieve from the current conf values from config params
        //    config params are long, this takes the lower integer bits
        //    so long as they dont cross int boundary, not important for
        //    the usage we have
        sockTimeoutMs = (int)confSockTimeoutMs;
        connTimeoutMs = (int)confConnTimeoutMs;
        connReqTimeoutMs = (int)confReqTimeoutMs;
        proxyPort = confProxyPort;
        RequestConfig.Builder reqConfig =
                RequestConfig.custom()
                        .setSocketTimeout(sockTimeoutMs)
                        .setConnectTimeout(connTimeoutMs)
                        .setConnectionRequestTimeout(connReqTimeoutMs);
        LOG.debug("UR: http req config: sockTimeoutMs: "+sockTimeoutMs+", connTimeoutMs: "+connTimeoutMs
            +", connReqTimeoutMs: "+connReqTimeoutMs+", proxyPort: "+proxyPort);
        // The proxy string is passed as the HttpHost host name, with confProxyPort as its port;
        // with no proxy, the client's own routing applies.
        if (null != proxyUrl) {
            LOG.debug("UR: http req config: setting proxy: "+proxyUrl+", proxyPort: "+proxyPort);
            reqConfig.setProxy(new HttpHost(proxyUrl, proxyPort));
        }



        return reqConfig.build();
    }

    /**
     * Only a 403 whose body contains INVALID_ACCOUNT disables cluster services; other errors leave
     * them running. The status is checked first, so the body is read only on a 403.
     */
    private void checkForKillSwitch(int status, String responsePayload) {
        CLDBServer cldbServer = CLDBServerHolder.getInstance();
        if((status == HTTP_FORBIDDEN) && responsePayload.contains(INVALID_ACCOUNT)) {
            LOG.info("UR: Invalid account, triggering kill switch");
            ClusterServicesRequest req = ClusterServicesRequest.newBuilder().build();

            ClusterServicesResponse resp = cldbServer.clusterDisableServices(req, true);

            if (null != resp) {
                if (resp.getStatus() == 0) {
                    LOG.info("Account invalid.  Triggering kill switch.  Please provide a new activation key from ExampleVendor.");
                } else {
                    LOG.error("Unable to trigger kill switch, err: " + resp.getStatus());
                }
            } else {
                LOG.error("Unable to trigger kill switch");
            }
        }
    }

    // return if success
    private boolean registerCluster(boolean renewCreds) {
        // Shared by registration and renewal. It posts the cluster type, base64 license and
        // cluster id as JSON to registerUrl, or, when renewCreds is set, to renewCredsUrl with a
        // V4 signature from the current keys. It returns true only when a 2xx response carries all
        // three credential fields, which then replace the held keys. Any failure leaves the old
        // keys in place.
        String op = "register"; // for status reporting
        if (renewCreds) {
            op = "renew";
        }
        boolean success = false;

        // Re-reads the license file when it was not loaded earlier, for example when the
        // hash-match path skipped reading it.
        if (licenseFile == null || licenseFile.trim().equals("")) {
            LOG.info("UR: License file contents not available");
            String licenseFilePath = licenseMgr.getLicenseFilePath(consLicense);
            if (null != licenseFilePath) {
                licenseFile = getLicenseString(licenseFilePath);
                if (null != licenseFile) {
                    LOG.info("UR: Got license file, len: "+licenseFile.length());
                }
            }
        }

        // finally, if we have a valid license, register
        if (((licenseFile != null) && !licenseFile.trim().equals(""))) {

            // The full license text is base64-encoded from UTF-8 so it travels as a single JSON
            // string.
            String licenseBase64 = encodeToBase64(licenseFile);
            String regPayload = new JSONObject()
                    .put("clusterType", "EzDF")
                    .put("licenseKey", licenseBase64)
                    .put("clusterId", clusterId).toString();

            LOG.debug("UR: reg payload: " + regPayload);
            // The declared content type is form-urlencoded with UTF-8, while the body is the JSON
            // text itself.
            StringEntity se = new StringEntity(regPayload,
                    ContentType.create("application/x-www-form-urlencoded", "UTF-8"));
            String postUrl = registerUrl;
            if (renewCreds) {
                postUrl = renewCredsUrl;
            }
            HttpPost req = new HttpPost(postUrl);
            CloseableHttpResponse resp = null;
            boolean gotKeys = false;
            String responseString = null;


            try {
                req.setEntity(se);

                RequestConfig reqConfig = getRequestConfig();
                req.setConfig(reqConfig);

                // Initial registration is sent without any x-amz or Authorization headers. Only
                // renewal signs with the held keys, and a signing failure returns before any
                // request is sent.
                if (renewCreds) {
                    LOG.debug("URS: updating renewCreds signature");
                    if (!addHeaders(req, true)) {
                        LOG.error("Unable to setup request for renewCreds");
                        return false;
                    } else {
                        LOG.debug("URS: done updating renewCreds signature");
                    }
                }

                logHttpPost(op, req);

                LOG.debug("UR: REQ: "+op+" Sending request");
                // record the in progress
                httpReqInProgress = true;
                // recordStatus(false) refreshes only the in-memory status, so getReportStatus
                // shows the request as in progress without a table write.
                recordStatus(false);
                // Blocks the worker for up to the configured connect and socket timeouts; config
                // pickup and the other states wait meanwhile.
                resp = httpClient.execute(req);
                LOG.debug("UR: REQ: "+op+" Got response");
                httpReqInProgress = false;
                recordStatus(false);

                // Stays 0 when the response has no status line, and isSuccess rejects 0.
                int status = 0;
                String httpStatusReason = "** NO STATUS IN RESPONSE ***";
                StatusLine statusLine = resp.getStatusLine();
                if (null != statusLine) {
                    status = statusLine.getStatusCode();
                    httpStatusReason = statusLine.getReasonPhrase();

                    logStatusLine(op, statusLine);
                }

                // record the status
                lastHttpStatus = status;
                lastHttpReason = httpStatusReason;
                lastHttpErrTime = System.currentTimeMillis()/1000;

                // Every non-2xx status counts as a failure here, redirects included; the reason
                // phrase is kept for the status record.
                if (!isSuccess(status)) {

                    String logMsg = "Unable to "+op+","
                    +" Response Status: " + status
                    +", Http Reason:" + httpStatusReason;
                    LOG.error(logMsg);
                    setStatus(false, logMsg);

                    // try to get entity if present
                    HttpEntity entity = resp.getEntity();
                    if (null != entity) {
                        // The error body is read as text so it can be logged and, for renewal,
                        // searched for the invalid-account text.
                        responseString = EntityUtils.toString(entity, "UTF-8");
                        LOG.error("UR: GOT ERROR: " + responseString);
                    } else {
                        LOG.error("UR: ERROR: No entity in response");
                    }
                    // Only renewal responses can trigger the kill switch; a failed first
                    // registration only fails.
                    if (renewCreds) {
                        checkForKillSwitch(status, responseString);
                    }
                    return false;
                }

                // if we got here, the status is 200s
                HttpEntity entity = resp.getEntity();
                if (null != entity) {
                    // get the contents
                    responseString = EntityUtils.toString(entity, "UTF-8");
                }
                if (responseString == null) {
                    // we expect a payload in the response
                    LOG.error("UR: RESP: "+op+" No payload in response to "+op+" request");
                    setStatus(false, "No payload in response to "+op);
                    return false;
                }

                // parse the payload json data to extract access key etc
                JSONObject jo = new JSONObject(responseString);

                // get values from json reponse
                if (jo == null) {
                    success = false;
                    setStatus(success, "Json data expected in payload");
                    logHttpBody("Json data expected in payload, body:", responseString);
                    return success;
                }

                // optString with a null default gives null for a missing field, which the
                // all-three check below relies on.
                String ak = jo.optString(jsonAccessKey, null);
                String sk = jo.optString(jsonSecretKey, null);
                String signk = jo.optString(jsonSigningKey, null);

                if (ak != null && sk != null && signk != null) {
                    // got all the credentials
                    gotKeys = true;
                    accessKey = ak;
                    secretKey = sk;
                    signingKey = signk;
                    success = true;
                } else {
                    // The placeholders only feed the debug log line below; the held keys are not
                    // touched.
                    if (ak == null) {
                        ak = "**NULL**";
                    }
                    if (sk == null) {
                        sk = "**NULL**";
                    }
                    if (signk == null) {
                        signk = "**NULL**";
                    }
                }
                LOG.debug("UR: RESP: "+op+" Got access key: "+ak);
                if (!success) {
                    setStatus(false, "Did not receive keys during "+op);
                } else {
                    if (renewCreds) {
                        setStatus(true, "Successful Renewal");
                    } else {
                        setStatus(true, "Successful registration");
                    }
                }
            } catch (JSONException e) {
                // specifically catch the json error, since we can get html response instead
                setStatus(false, "Json data expected in payload, exception");
                logHttpBody("Json data expected in payload, exception:", responseString);
                LOG.error("UR: exception: " + e);
            } catch (Exception e) {
                // Network, timeout and signing errors end up here; gotKeys stays false, so the
                // caller sees a failure.
                LOG.error("UR: Got error in "+op+", e: "+e+", msg: "+e.getMessage());
            } finally {
                try {
                    if (null != resp) {
                        resp.close();
                    }
                } catch (Exception e) {
                    // TODO: Not sure what we want to do in such a case
                }
            }
            return gotKeys;
        }

        // we get here if we couldn't get the license file
        LOG.info("UR: unable to fetch license file, can't "+op);
        return false;
    }

    /**
     * Adds x-amz-date and x-amz-content-sha256 to req; with addAwsSign it also adds an
     * Authorization header from AwsV4Signer, computed over an okhttp copy of the request. The
     * entity is read to hash it, which works because a StringEntity is repeatable. It returns
     * false when hashing, a key or signing fails, and headers added before that point stay on req.
     */
    private boolean addHeaders(HttpPost req, boolean addAwsSign) {
        boolean success = true;
        String host = null;
        int port = 0;
        String dt = null;
        String uri = null;
        Header[] headers = null;
        String contentSha256 = null;
        String reqString = null;
        byte[] body = null;
        int reqLen = 0;
        String sign = null;
        byte[] EMPTY_BODY = new byte[0];

        try {
        if (null == req) {
            LOG.error("Cant add headers, Null post request");
            return false;
        }
        HttpEntity entity = req.getEntity();
        if (null != entity) {
            reqString = EntityUtils.toString(entity, "UTF-8");

            if (null != reqString) {
                int payloadlen = reqString.length();
                reqLen = payloadlen;
                // Re-encoded to UTF-8, so the hash covers the same bytes the StringEntity was
                // built from.
                body = reqString.getBytes(StandardCharsets.UTF_8);
                LOG.debug("URS: reqLen:" + reqLen);
                LOG.debug("URS: reqstr:" + reqString);
            } else {
                LOG.debug("URS: reqstr: null");
            }
        }
        // A missing entity or text is hashed as a zero-length body.
        if (body == null) {
            body = EMPTY_BODY;
            reqLen = 0;
        }

        LOG.debug("URS: starting sha digest");
        MessageDigest sha256Digest = null;
        try {
            sha256Digest = MessageDigest.getInstance("SHA-256");
            if (null == sha256Digest) {
                LOG.error("Sha256 algorithm not found");
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            LOG.error("Exception, Sha256 algorithm not found");
            return false;
        }
        sha256Digest.update(body, 0, body.length);
        // Lowercase hex, 64 characters for SHA-256, as the content-hash header carries it.
        contentSha256 = BaseEncoding.base16().encode(sha256Digest.digest()).toLowerCase(Locale.US);
        if (null != contentSha256) {
            LOG.debug("URS: done sha digest: " + contentSha256);
        } else {
            LOG.error("URS: unable to determine sha digest");
            if (addAwsSign) {
                LOG.error("Can't add aws4 header, Unable to determine sha256 signature of payload");
                return false;
            }
        }

        // host header value from the post uri
        URI postUri = req.getURI();
        // The Host value includes the port only when the URI names one; URI.getPort returns -1
        // otherwise.
        if (postUri != null) {
            host = postUri.getHost();
            port = postUri.getPort();
            if (port > 0) {
                host = postUri.getHost()+":"+port;
            }
        }

        // The date header is added before signing, so the same value is among the headers copied
        // into the signed request.
        dt = ZonedDateTime.now().format(AMZ_DATE_FORMAT);
        req.addHeader("x-amz-date", dt);
        if (contentSha256 != null) {
            req.addHeader("x-amz-content-sha256", contentSha256);
        }
        if (!addAwsSign) {
            // done with this part of the headers - return
            return true;
        }

        // Both keys must be present and not blank; if either is missing, the method returns false
        // without an Authorization header.
        if ((accessKey != null) && !accessKey.trim().equals("")) {
            if ((secretKey != null) && !secretKey.trim().equals("")) {

                // add the signature
                if (null == req.getRequestLine()) {
                    LOG.error("Cant add aws4 signature, post request with no request line");
                    return false;
                }
                // The request line carries the full URI given to HttpPost, so the okhttp copy gets
                // the same scheme, host, path and query.
                uri = req.getRequestLine().getUri();

                headers = req.getAllHeaders();

                // the signer works on an okhttp request, so build one
                // with the same url and headers and a dummy post body
                Request.Builder rb = new Request.Builder();
                // Host is added by hand because req has only the headers added above; the payload
                // hash reaches the signer through contentSha256, not through the empty body.
                rb.url(uri);
                LOG.debug("URS: uri: " + uri);
                RequestBody rbody = RequestBody.create(
                        MediaType.get("application/json; charset=utf-8"), "");
                rb.post(rbody);
                // copy in existing headers
                for (int i = 0; i < headers.length; i ++) {
                    Header hdr = headers[i];
                    rb.header(hdr.getName(), hdr.getValue());
                    LOG.debug("URS: hn:" + hdr.getName() + ",hv:" + hdr.getValue());
                }
                // add in the host header
                rb.header("Host", host);
                LOG.debug("URS: hn:x-amz-date,2,hv:" + dt);

                // build the request
                Request newReq = rb.build();

                Headers hdrs = newReq.headers();
                Set<String> names = null;
                if (null != hdrs) {
                    names = hdrs.names();
                }

                // for debug
                for (String name : names) {
                    String value = hdrs.get(name);
                    if (null == value) {
                        LOG.debug("URSH: name:"+name+",value:null");
                    } else {
                        LOG.debug("URSH: name:"+name+",value:"+value);

                    }
                }
                // make up the default values
                if ((null == region) || region.equals("")) {
                    region = DefaultRegion;
                }

                if ((null == serviceName) || serviceName.equals("")) {
                    serviceName = DefaultService;
                }
                LOG.debug("URS: req date hdr:" + newReq.header("x-amz-date"));
                LOG.debug("URS: access key:" + accessKey);
                LOG.debug("URS: region:" + region);
                LOG.debug("URS: serviceName:" + serviceName);
                LOG.debug("URS: contentSha256:" + contentSha256);
                // this adds in the sign portion...
                newReq = AwsV4Signer.signV4Service(serviceName,
                        newReq,
                        region,
                        accessKey,
                        secretKey,
                        contentSha256);
                LOG.debug("URS: finished computing aws4 sign");

                if (newReq == null) {
                    LOG.error("URS: null req, unable to determine aws4 signature");
                    return false;
                }

                // Only the Authorization header is copied back; the x-amz headers are already on
                // req with the values that were signed.
                sign = newReq.header("Authorization");
                if (null != sign) {
                    LOG.debug("URS: adding aws4 Authorization hdr: " + sign);
                    // add the header
                    String authContents = sign;
                    req.addHeader("Authorization", authContents);
                } else {
                    LOG.error("URS: no aws4 signature after calculation");
                    success = false;
                }
            } else {
                LOG.error("Secret key not setup for aws4 signature");
                return false;
            }
        } else {
            LOG.error("Access key not setup for aws4 signature");
            return false;
        }
        } catch (Exception e) {
            LOG.error("URS: unable to add signature, exception:"+e.toString());
            success = false;
        }

        return success;
    }

    /**
     * Counts the attempt and persists the status before calling registerCluster(true), so a failed
     * call still shows in the status. On success it persists the new keys, delays the next upload
     * and sets UploadConsumption with retries cleared. On failure it increments numConsFailures
     * and schedules a retry through onFailure, leaving the state unchanged.
     */
    private boolean renewCreds() {
        numRenewAttempts++;
        lastRenewAttemptEpochSecs = System.currentTimeMillis()/1000;
        recordStatus(); // need to record in case the register fails
        boolean success = registerCluster(true);

        if (success && accessKey != null) {
            // success, update usage record time, next retry time check as part of cond bel
            numConsFailures = 0;
            // renewTimeEpochSecs marks the last success; run schedules renewal from
            // lastRenewAttemptEpochSecs, not from this.
            renewTimeEpochSecs = System.currentTimeMillis()/1000;
            numRenews++;

            logState("Renewal complete");
            logStateDebug("Renewal complete, ak: "+accessKey);

            // record the current state with accesskey, last usage reporting time etc in kv store
            recordUsageState();
            String timeStr = new Date(lastUsageRecordTimeMs).toString();
            logStateDebug("Recorded state, ak: "+accessKey+", time ms: "+lastUsageRecordTimeMs+", time date: "+timeStr);
            //Adding the delay for the first upload after renewal
            long currTime = System.currentTimeMillis();
            // An after-renew interval of 300 puts the next upload 300000 ms after now, and
            // uploadConsumption returns early until then.
            nextUploadTimeMs = currTime + conf.getUsageReportUploadAFterRenewIntervalSecs()*1000;

            currState = UrState.UploadConsumption;
            updateSmState();

            // done with retries, clear out the retry state
            resetRetryParams();

        } else {

            logState("Renew Creds failed, will retry");
            numConsFailures++;
            onFailure();
        }
        recordStatus();
        return success;
    }

    // decodes a PKCS8 encoded RSA private key
    public RSAPrivateKey decodePrivKey(byte[] key) throws Exception {
        RSAPrivateKey privKey = null;
        try {
            // get PKCS8 spec of the private key
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);

            // get the key factory for algo - we need to handle exceptions here
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            if (null == keySpec) {
                LOG.error("UR: Keyspec not available to determine key");
                return null;
            }
            if (null == keyFactory) {
                LOG.error("UR: keyfactory not available to determine key");
                return null;
            }

            privKey = (RSAPrivateKey) keyFactory.generatePrivate(keySpec);

            if (null == privKey) {
                LOG.error("UR: No key key for signing the records");
            } else {
                LOG.debug("UR: Got VALID private key, algo: " + privKey.getAlgorithm());
            }
        } catch (Exception e) {
            LOG.error("Got exception while determining key: " + e.toString());

        }
        return privKey;
    }

    // signs the records with the signing key, header sig type RS256,
    // returns the serialized jws object
    private String recordsInUploadFormat(String brimJson) {
        // Produces compact JWS serialization, header.payload.signature, each part base64url. It
        // returns null if the key cannot be decoded or signing throws, including when signingKey
        // is null.
        String base64JwsData = null;
        try {
            // signingKey holds standard base64 text, and decoding it gives the PKCS8 bytes.
            RSAPrivateKey privKey = decodePrivKey(decoder.decode(signingKey));
            if (null == privKey) {
                LOG.error("UR: No key available to sign the records");
                return null;
            }
            JWSHeader header = new JWSHeader(JWSAlgorithm.RS256);
            Payload payload = new Payload(brimJson);
            JWSObject jwsObject = new JWSObject(header, payload);
            JWSSigner signer = new RSASSASigner(privKey);
            jwsObject.sign(signer);
            base64JwsData = jwsObject.serialize();
            if (null != base64JwsData) {
                LOG.debug("UR: got base64jws data: " + base64JwsData);
            } else {
                LOG.debug("UR: signed records not available for export");
            }
        } catch (Exception e) {
            LOG.error("UR: Got exception in determining signed records, e: " + e.toString());
        }
        return base64JwsData;
    }



    // we try to upload the records and update next retry time etc
    // return upload success/failure
    private UploadResult uploadConsData() {
        // Asks the metrics collector for usage from the cursor up to now. If records and a usage
        // file come back, it posts {clusterId, encBrimRecords:[file]} signed with the current
        // keys. The cursor moves only on a 2xx response; a failure leaves it where it was, so the
        // same window is requested again.
        UploadResult res = UploadResult.NoDataToUpload;
        long currTime = System.currentTimeMillis();
        // retrieve the records through metrics collector, write to file name

        VolumeMetricsCollector vmc = VolumeMetricsCollector.getInstance();
        // Right after registration the cursor equals the registration time, so only later usage is
        // requested.
        VolumeMetricsListRequest vmcreq = VolumeMetricsListRequest.newBuilder()
                .setFromInMS(lastUsageRecordTimeMs)
                .setTillInMS(currTime)
                .setGenerateFile(true)
                .build();
        // A null response is treated as no data, not as a failure, so no retry is scheduled.
        VolumeMetricsListResponse vmcresp = vmc.generateMetricUsageFile(vmcreq, clusterId);

        if (null == vmcresp) {
            // this is a common case, and will run chatty in non debug mode
            LOG.debug("UR: no data to report, lastTimeMs: "+lastUsageRecordTimeMs+", currTimeMs: "+currTime);
            return res;
        }

        int numStatRecords = vmcresp.getStatsCount();
        if (numStatRecords == 0) {
            String errMsg = "no err msg";
            if (vmcresp.hasErrMsg()) {
                errMsg = vmcresp.getErrMsg();
            }
            LOG.debug("UR: no records to report, lastTimeMs: "+lastUsageRecordTimeMs+", currTimeMs: "+currTime
                    +", errMsg: "+errMsg);
            return res;
        }

        // the next report starts a minute past the last reported stat
        long usageRecordTimeForNextReport = lastUsageRecordTimeMs;
        // The cursor moves to one minute past the last record: a last stat at 1,000,000 ms moves
        // it to 1,060,000 ms. If that stat has no timestamp, the cursor stays where it was even
        // after a successful upload.
        UsageStat lastStat = vmcresp.getStats(numStatRecords - 1);
        if (lastStat.hasTimestampInMS()) {
            LOG.debug("UR: last stat ts: "+lastStat.getTimestampInMS());
            usageRecordTimeForNextReport = lastStat.getTimestampInMS() + 60000L;
        }

        if (!vmcresp.hasUsageFile()) {
            String errMsg = "no err msg";
            if (vmcresp.hasErrMsg()) {
                errMsg = vmcresp.getErrMsg();
            }
            LOG.debug("UR: no json to report, lastTimeMs: "+lastUsageRecordTimeMs+", currTimeMs: "+currTime
                    +", errMsg: "+errMsg+", numRecords: "+numStatRecords);
            return res;
        }

        // signed records json needs to be extracted
        String signedUsagePayload = vmcresp.getUsageFile();

        // upload format: {"clusterId": ..., "encBrimRecords": [...]}
        JSONArray ar = new JSONArray();
        // The usage file is placed as the single array element, exactly as the collector returned
        // it.
        ar.put(signedUsagePayload);
        String uploadPayload = new JSONObject()
                .put("clusterId", clusterId)
                .put("encBrimRecords", ar).toString();

        // Attempts are counted only when there is something to send.
        numUploadAttempts++;
        lastUploadAttemptEpochSecs = System.currentTimeMillis()/1000;
        recordStatus(); // need to record in case upload fails
        LOG.debug("URJ: json upload 3 brim data len: " + uploadPayload.length() + ", data:"+uploadPayload);
        StringEntity se = new StringEntity(uploadPayload,
                ContentType.create("application/x-www-form-urlencoded", "UTF-8"));
        HttpPost req = new HttpPost(uploadUrl);
        CloseableHttpResponse resp = null;
        String responseString = null;

        try {
            req.setEntity(se);
            RequestConfig reqConfig = getRequestConfig();
            req.setConfig(reqConfig);

            LOG.debug("URS: updating upload signature");
            // Uploads always go as signed requests; a signing failure returns before any network
            // call and counts as an upload failure.
            if (!addHeaders(req, true)) {
                LOG.error("Unable to setup request for uploading cons");
                return UploadResult.UploadFailure;
            } else {
                LOG.debug("URS: done updating upload signature");
            }

            logHttpPost("upload", req);

            LOG.debug("UR: REQ: upload Sending request");
            // record the in progress
            httpReqInProgress = true;
            recordStatus(false);
            // Blocks the worker for up to the configured timeouts; the in-memory status shows the
            // request as in progress meanwhile.
            resp = httpClient.execute(req);
            LOG.debug("UR: REQ: upload Got response");
            httpReqInProgress = false;
            recordStatus(false);

            int status = 0;
            StatusLine statusLine = resp.getStatusLine();
            String httpStatusReason = "** NO STATUS IN RESPONSE ***";
            if (null != statusLine) {
                status = statusLine.getStatusCode();

                httpStatusReason = statusLine.getReasonPhrase();

                logStatusLine("upload", statusLine);
            }

            // record the status
            lastHttpStatus = status;
            lastHttpReason = httpStatusReason;
            lastHttpErrTime = System.currentTimeMillis()/1000;
            if (!isSuccess(status)) {

                String logMsg = "Unable to upload data,"
                +" Response Status: " + status
                +", Http Reason:" + httpStatusReason;
                LOG.error(logMsg);
                setStatus(false, logMsg);

                // try to get entity if present
                HttpEntity entity = resp.getEntity();
                if (null != entity) {
                    responseString = EntityUtils.toString(entity, "UTF-8");
                    LOG.error("UR: GOT ERROR: " + responseString);
                } else {
                    LOG.error("UR: ERROR: No entity in response");
                }
                return UploadResult.UploadFailure;
            }

            // if we got here, the status is 200s
            HttpEntity entity = resp.getEntity();
            if (null != entity) {
                // get the contents
                responseString = EntityUtils.toString(entity, "UTF-8");
            }
            if (responseString == null) {
                LOG.debug("UR: No payload in upload response");
            } else {
                LOG.debug("UR: got payload in upload response");
            }
            // set the last record upload time
            lastUsageRecordTimeMs = usageRecordTimeForNextReport;
        } catch (Exception e) {
            LOG.error("UR: Got error in upload, e: "+e);
            return UploadResult.UploadFailure;
        } finally {

            try {
                if (null != resp) {
                resp.close();
                }
            } catch (Exception e) {
                // TODO: Not sure what we want to do in such a case
            }
        }
        return UploadResult.UploadSuccess;
    }
    // returns the content of the license file in string form, you probably
    // want to do base64 encoding afterwards
    private String getLicenseString(String licenseFilePath) {
        // Reads the whole file into a buffer sized from the file length and decodes it with the
        // platform default charset. Returns null when the file is missing or cannot be read.
        FileReader reader = null;
        MapRFileSystem fs = MapRFSUtil.getMapRFileSystem();
        Path p = new Path(licenseFilePath);
        FSDataInputStream fsDis = null;
        String content = null;
        try {
            fsDis = fs.open(p);
            if (fsDis != null) {

                long fileLength = fsDis.getFileLength();
                // The length is cast to int, so the file must fit in one array.
                byte[] buf = new byte[(int)fileLength];
                fsDis.read(buf, 0, (int)fileLength);
                content = new String(buf);
            } else {
                LOG.error("PJ: unable to read license file");
            }

        } catch (FileNotFoundException e) {
            // fall through and return null
        } catch (IOException e) {
            // fall through and return null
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

    // state logging, for basic states
    private void logState(String msg) {
        logMsg("URST", msg);
    }
    private void logStateDebug(String msg) {
        LOG.debug("URST:"+msg);
    }

    private void logMsg(String prefix, String msg) {
        String lm = prefix + ":" + msg;
        LOG.info(lm);
    }

    // handlers for each type of state - one per state
    private void checkLicense() {
        // check if we have a license file .. apply for new one
        if (null != licenseFile && clusterId != null
            && !licenseFile.trim().equals("") && !clusterId.trim().equals("")) {
            // Moves on only with non-blank license text and a non-blank cluster id; otherwise it
            // logs at debug and stays.
            currState = UrState.Registration;
            updateSmState();
            logState("Got license, moving to state:" + stateStr(currState));
        } else {
            logStateDebug("Waiting in state: " + stateStr(currState));
        }
        // Raised on every waiting pass, so the next handleConfigChange reloads the license and can
        // override the state chosen here.
        licenseChangedInternal();
    }

    /**
     * With interval 60, max 3 and reattempt 3600, failures one to three each wait 60 s, and the
     * fourth and later wait 3600 s, until a success or config change resets retryCount.
     */
    private void onFailure() {
        long currTimeMs = System.currentTimeMillis();
        retryCount++;
        nextRetryTime = currTimeMs + confRetryIntervalSecs*1000;

        if (retryCount > confMaxRetryCount) {
            nextRetryTime = currTimeMs + confReattemptIntervalSecs*1000;
        }
        String timeStr = new Date(nextRetryTime).toString();
        logState("Failure noted, retry count: "+retryCount+", next retry: "+timeStr);
    }
    /**
     * Counts the attempt and persists the status before calling registerCluster(false). Success
     * records the license hash used, persists the credentials and cursor, and moves to
     * UploadConsumption with retries cleared. Failure only schedules the next retry, staying in
     * Registration.
     */
    private void registerClusterAtService() {
        numRegAttempts++;

        lastRegAttemptEpochSecs = System.currentTimeMillis()/1000;
        recordStatus(); // need to record in case the register fails
        boolean success = registerCluster(false);

        if (success && accessKey != null) {
            // success, update usage record time, next retry time check as part of cond bel
            numConsFailures = 0;
            // Remembering consLicense's hash below lets a later license change with the same hash
            // skip registration.
            regTimeEpochSecs = System.currentTimeMillis()/1000;

            logState("Registration complete");
            logStateDebug("Registration complete, ak: "+accessKey);

            // remember the license hash used for registration
            licenseHashForReg = consLicense.getHash();

            // record the current state with accesskey, last usage reporting time etc in kv store
            recordUsageState();
            String timeStr = new Date(lastUsageRecordTimeMs).toString();
            logStateDebug("Recorded state, ak: "+accessKey+", time ms: "+lastUsageRecordTimeMs+", time date: "+timeStr);

            currState = UrState.UploadConsumption;
            updateSmState();

            // done with retries, clear out the retry state
            resetRetryParams();
        } else {
            logState("Registration failed, will retry");
            // try again after the retry interval
            numConsFailures++;
            onFailure();
        }
        recordStatus(); // update retry etc counts
    }
    /**
     * Runs at most one upload per upload interval. Success and no-data both schedule the next
     * attempt one interval ahead: an interval of 3600 gives now + 3600000 ms. Failure leaves
     * nextUploadTimeMs as it is and relies on the retry timer in run.
     */
    private void uploadConsumption() {

        long currTimeMs = System.currentTimeMillis();
        // Zero means nothing is scheduled yet, so the first pass uploads right away.
        if ((0!=nextUploadTimeMs) && (currTimeMs < nextUploadTimeMs)) {
            LOG.debug("waiting for next upload, next: "+nextUploadTimeMs+", curr: "+currTimeMs);
            return;
        }

        UploadResult res = uploadConsData();
        logStateDebug("Upload attempted, result: "+res);
        if (res == UploadResult.UploadSuccess) {
            // lastUsageTimeReportedEpochSecs reflects the cursor, one minute past the last
            // uploaded record, not the upload time.
            lastUploadTimeEpochSecs = currTimeMs / 1000;
            lastUsageTimeReportedEpochSecs = lastUsageRecordTimeMs / 1000;
            // set next upload time
            nextUploadTimeMs = currTimeMs + conf.getUsgeReportUploadIntervalSecs() * 1000;
            numUploads++;
            numConsFailures = 0;
            // record the current state with accesskey, last usage reporting time etc in kv store
            recordUsageState();
            String timeStr = new Date(lastUsageRecordTimeMs).toString();
            logStateDebug("Recorded state, ak: "+accessKey+", time ms: "+lastUsageRecordTimeMs+", time date: "+timeStr);
            // done with retries, clear out the retry state
            resetRetryParams();
        } else if (res == UploadResult.UploadFailure) {

            logState("Upload failed, will retry");
            onFailure();
            numConsFailures++;
        } else {
            // no data to upload, set to sleep for upload interval
            nextUploadTimeMs = currTimeMs + conf.getUsgeReportUploadIntervalSecs() * 1000;
        }
        if (res != UploadResult.NoDataToUpload) {
            // if we tried to upload something either we succeeded (failure counts, last upload time)
            // or failed... in either case, update the counts
            // no point writing out status of we didn't upload anything
            recordStatus();
        }
    }

    // return current status
    public UsageReportStatus getReportStatus() {

        // start from the last recorded status
        UsageReportStatus.Builder sb = UsageReportStatus.newBuilder();
        // Starts from the last recorded status, which lives in memory and may include an
        // in-progress flag not yet written to the table.
        if (usageStatusClusterProps != null && usageStatusClusterProps.hasUsageReportStatus()) {
            sb.mergeFrom(usageStatusClusterProps.getUsageReportStatus());
        }
        // sm state is not persisted, so update as we return
        UsageReportSmState newState = UsageReportSmState.UNKNOWN;
        synchronized(smStateLock) {
            newState = smState;
        }
        sb.setSmState(newState);

        return sb.build();
    }

    // record our status - this is a bit of an overkill having datamembers twice
    //  as state and again as status, but at least it doesn't need conversions..
    //  but does allow persisting as readable format
    private void recordStatus() {
        recordStatus(true);
    }
    // record our status - but will write it to kvstore only if requested
    private void recordStatus(boolean updateKvStore) {
        // Builds the full status from the worker's fields. With updateKvStore false it only
        // refreshes usageStatusClusterProps, so getReportStatus sees the change without a table
        // write.
        UsageReportStatus.Builder sb = UsageReportStatus.newBuilder();

        // fill in the status fields
        if (null != registerUrl) {
            sb.setRegUrl(registerUrl);
        } else {
            sb.setRegUrl("");
        }

        if (null != uploadUrl) {
            sb.setUploadUrl(uploadUrl);
        } else {
            sb.setUploadUrl("");
        }

        if (null != proxyUrl) {
            // Shown as the proxy value, a colon, then confProxyPort; empty when no proxy is set.
            sb.setProxyUrl(proxyUrl+":"+confProxyPort);
        } else {
            sb.setProxyUrl("");
        }
        if (null != renewCredsUrl) {
            sb.setRenewUrl(renewCredsUrl);
        } else {
            sb.setRenewUrl("");
        }
        sb.setNumRegAttempts(numRegAttempts);
        sb.setLastRegAttemptEpochSecs(lastRegAttemptEpochSecs);
        sb.setRegTimeEpochSecs(regTimeEpochSecs);
        sb.setNumUploadAttempts(numUploadAttempts);
        sb.setLastUploadAttemptEpochSecs(lastUploadAttemptEpochSecs);
        sb.setLastUploadTimeEpochSecs(lastUploadTimeEpochSecs);
        sb.setLastUsageTimeReportedEpochSecs(lastUsageTimeReportedEpochSecs);
        sb.setNumUploads(numUploads);
        sb.setLastHttpStatus(lastHttpStatus);
        sb.setLastHttpReason(lastHttpReason);
        sb.setLastHttpErrTime(lastHttpErrTime);
        sb.setNumConsFailures(numConsFailures);
        sb.setNumRenewAttempts(numRenewAttempts);
        sb.setLastRenewAttemptEpochSecs(lastRenewAttemptEpochSecs);
        sb.setLastRenewTimeEpochSecs(renewTimeEpochSecs);
        sb.setNumRenews(numRenews);
        sb.setHttpRequestInProgress(httpReqInProgress);
        // The persisted copy never carries the in-progress flag, which describes only this
        // process's live request.
        if (updateKvStore) {
            sb.setHttpRequestInProgress(false);
        }

        ClusterProperties.Builder ucsb = ClusterProperties.newBuilder();
        ucsb.setUsageReportStatus(sb.build());
        if (updateKvStore) {
            // Written under usageStatusKey, the record fetchStatusFromKvstore reads at startup.
            tableStore.insertClusterProperties(ucsb.build(), usageStatusKey);
            logStateDebug("Recorded usage status in table");
        }

        // in-memory copy is updated
        usageStatusClusterProps = ucsb.build();
    }

    // record our current state
    private void recordUsageState() {

        // record the current state with accesskey, last usage reporting time etc in kv store
        UsageReportState.Builder urStateB = UsageReportState.newBuilder();

        // Only non-null credentials and hash are set, because protobuf setters reject null.
        StringBuilder sb = new StringBuilder();
        if (null != consLicense) {
            urStateB.setLicenseHash(consLicense.getHash());
            sb.append("hash: "+consLicense.getHash());
        }
        if (null != accessKey) {
            urStateB.setAccessKey(accessKey);
            sb.append(", ak: "+accessKey);
        }
        if (null != secretKey) {
            urStateB.setSecretKey(secretKey);
        }
        if (null != signingKey) {
            urStateB.setSigningKey(signingKey);
        }
        // The cursor is written on every call, unlike the optional fields above.
        urStateB.setLastUsageEpochMs(lastUsageRecordTimeMs);
        sb.append(", lastusage ms: "+lastUsageRecordTimeMs);
        String timeStr = new Date(lastUsageRecordTimeMs).toString();
        sb.append(", lastusage date: "+timeStr);
        ClusterProperties.Builder cpB = ClusterProperties.newBuilder();
        cpB.setUsageReportInfo(urStateB.build());
        tableStore.insertClusterProperties(cpB.build(), usageReportKey);
        logStateDebug("Recorded state in table: "+sb.toString());
    }

    /**
     * Idles until this node has a become-master time, then loops: apply config changes, skip
     * everything in air-gapped mode, honour the retry timer, and run the handler for the current
     * state. An exception inside a pass is logged and the loop continues; only one escaping the
     * inner try ends the thread.
     */
    @Override
    public void run() {
        LOG.info("UR: Starting Usage Reporter Thread");

        // A fixed one-second pause at the top of every pass, including passes that end early
        // through continue.
        long sleepTime = 1000; // in ms

        CLDBServer cldbServer = CLDBServerHolder.getInstance();

        try {
            // we are not required until we become the master
            // wait till we get a time to become a master
            while (cldbServer.getBecomeMasterTime() == 0) {
                // Interrupts during this wait are ignored, and the wait goes on.
                try {
                    Thread.sleep(1000);
                } catch (java.lang.InterruptedException e) {
                }
            }
            LOG.info("UR: Starting to report usage data");

            // we are the master - run our state machine
            for(;;) {
                try {
                Thread.sleep(sleepTime);

                // check if config changes, and propagate them to internal vars
                // if something important changes, we will reset to defaults, and retry
                handleConfigChange();

                // if we are airgapped, then we don't do anything here
                if (!opConnected) {
                    logStateDebug("Waiting in airgap mode");
                    continue;
                }

                // While a retry is pending, no state handler runs; WaitingForLicense is exempt,
                // and its check makes no network call.
                long currTime = System.currentTimeMillis();
                // wait for the retry timer if a retry is pending
                if ((currState != UrState.WaitingForLicense) &&
                        ((retryCount > 0) && (currTime < nextRetryTime))) {
                    String timeStr = new Date(nextRetryTime).toString();
                    logStateDebug("Wait for retry timer expiry, retry count: " + retryCount+", next retry: "+timeStr);
                    continue;
                }

                // handle each state
                switch (currState) {

                case WaitingForLicense:
                    // check if we have a license file .. apply for new one
                    checkLicense();
                    break;

                case Registration:
                    // try to register if that is our mandate, go to next state
                    //  if we have some
                    registerClusterAtService();
                    break;

                case UploadConsumption:
                    // upload usage data if that is our mandate
                    // Check if renew is due
                    if (((currTime / 1000) - lastRenewAttemptEpochSecs) > confRenewCredsSecs) {
                        // Renewal fires once more than confRenewCredsSecs seconds have passed
                        // since the last attempt; with 86400 and a last attempt at 1000 s, the
                        // next is after 87400 s. Upload runs in the same pass, with the old keys
                        // if renewal failed.
                        renewCreds();
                    }
                    uploadConsumption();
                    break;

                case RenewCreds:
                    renewCreds();
                    break;
                }


                } catch (Exception e) {
                    LOG.error("Got exception in usage reporter: "+e.toString());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            LOG.error("Exiting due to exception, stopping usage reporter");
            e.printStackTrace();
            return;
        }
    }

    /**
     * Loads the stored activation key, if any, under the key name given by the server holder. It
     * runs in the constructor before confLock exists, so it assigns the field without locking.
     */
    private void fetchAirGappedSigningKey() {
        ClusterProperties clusterProperties = tableStore.getClusterProperty(
                CLDBServerHolder.getInstance().getInfoSigningKey());
        if (clusterProperties != null) {
            airGappedSignKey = clusterProperties.getInfoSigningKey();
        }
    }


    // Registers the activation key with the cluster
    // On successful registration returns the expiry date else returns error
    public RegisterKeyResponse registerKey(String inputKey, boolean toRegister) {
        // Parses inputKey as JSON holding activation_key, a JWT, and a keys JWK set. It rejects
        // tokens that cannot be decoded or have expired, then tries each key in turn and accepts
        // the first whose RSA signature verifies. Errors return 22 with a message, and a failed
        // store write returns 5.
        RegisterKeyResponse.Builder resp = RegisterKeyResponse.newBuilder();
        try {
            // Input that is not JSON lands in the outer catch and returns 22 with the parser's
            // message.
            JSONObject jsonObject = new JSONObject(inputKey);

            // decode the activation key claims
            String activationKey = jsonObject.getString("activation_key");
            long start = 0;
            long end = 0;
            String keyToSign = "";
            try {
                // JWT.decode reads the claims without checking the signature; verification happens
                // below against the supplied keys.
                DecodedJWT jwt = JWT.decode(activationKey);
                start = jwt.getClaim("start").asLong();
                end = jwt.getClaim("exp").asLong();
                keyToSign = jwt.getClaim("signing-key").asString();

            } catch (Exception e) {
                LOG.error(" Exception while decoding JWT " + e.getMessage());
                resp.setStatus(22);
                resp.setError(e.getMessage());
                return resp.build();
            }
            // reject an expired activation key
            if (end*1000 <= System.currentTimeMillis()) {
                resp.setStatus(22);
                resp.setError("Activation key has expired");
                return resp.build();
            }

            // if verification is successful, register the key
            try {

                JSONArray keys = jsonObject.getJSONArray("keys");
                JWSObject jws = JWSObject.parse(activationKey);
                JWKSet jwkSet = JWKSet.parse(inputKey);

                // Loops over the length of the keys array but indexes the parsed JWK set; both
                // come from the same inputKey.
                for (int i = 0; i < keys.length(); i++) {
                    // The cast requires RSA keys; a key of another type throws, and the method
                    // returns 22.
                    RSAKey rsaKey = (RSAKey) jwkSet.getKeys().get(i);
                    RSAPublicKey publicKey = rsaKey.toRSAPublicKey();

                    JWSVerifier verifier = new RSASSAVerifier(publicKey);

                    boolean isVerified = jws.verify(verifier);
                    if (isVerified) {
                        if (toRegister) {
                            InfoSigningKey.Builder signingKey = InfoSigningKey.newBuilder();
                            ClusterProperties.Builder clusterProperties = ClusterProperties.newBuilder();
                            signingKey.setKey(keyToSign);
                            signingKey.setStartDate(start);
                            // A new exp of 500 with a held end date of 900 keeps 900, so
                            // registering again with an earlier-expiring key does not shorten the
                            // held end date.
                            end = Math.max(end, getEndDateForAirGappedSignKey());
                            // When tedSrv reports that event enabled, the end date becomes ten
                            // minutes from now, replacing the value computed above.
                            if (tedSrv != null && tedSrv.eventEnabled(1415)) {
                                end = System.currentTimeMillis() / 1000 + 600L;
                            }
                            signingKey.setEndDate(end);
                            clusterProperties.setInfoSigningKey(signingKey.build());
                            // Persists and then caches the key; status 0 means both steps
                            // succeeded.
                            int status = setAndInsertSigningKey(clusterProperties.build(), signingKey.build());
                            if (status != 0) {
                                LOG.error("Failed to activate Key");
                                String msg = "Failed to activate Key";
                                return resp.setError(msg).setStatus(5).build();
                            }
                        }
                        resp.setStatus(0);
                        resp.setExpiryDate(end);
                        LOG.info("Send sucessFUlly");
                        return resp.build();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                LOG.error("Got Exception " + e.getMessage());
                resp.setStatus(22);
                resp.setError(e.getMessage());
                return resp.build();

            }
        } catch (Exception e) {
            resp.setStatus(22);
            resp.setError(e.getMessage());
            return resp.build();
        }
        // Reached when no key in the set verifies the token, including when the keys array is
        // empty.
        resp.setStatus(22);
        resp.setError("Key cannot be verified");
        return resp.build();
    }

    // Gets the billing params from the table store
    public UsageBillingResponse getBillingParams() {
        // Returns empty strings for all three values when nothing is stored; the status is 0
        // either way.
        UsageBillingResponse.Builder resp = UsageBillingResponse.newBuilder();
        UsageBillingInfo.Builder billingInfo = UsageBillingInfo.newBuilder();

        ClusterProperties clusterProperties =
                tableStore.getClusterProperty(billingInfoKey);

        String commitAmountGb = "";
        String commitRate = "";
        String onDemandRate = "";
        if (clusterProperties != null) {
            commitAmountGb = clusterProperties.getBillingInfo().getCommitAmountGb();
            commitRate = clusterProperties.getBillingInfo().getCommitRate();
            onDemandRate = clusterProperties.getBillingInfo().getDemandRate();
        }

        billingInfo.setCommitAmountGb(commitAmountGb);
        billingInfo.setCommitRate(commitRate);
        billingInfo.setDemandRate(onDemandRate);

        return resp.setStatus(0).setBillingInfo(billingInfo.build()).build();
    }


    // Modifies the billing params and updates in database
    public UsageBillingResponse setBillingParams(UsageBillingRequest req) {
        // All three billing fields must be present in the request, or the call returns 22; a
        // failed write returns 5. The values are stored as given, without parsing.
        UsageBillingResponse.Builder resp = UsageBillingResponse.newBuilder();
        UsageBillingInfo.Builder billingInfo = UsageBillingInfo.newBuilder();
        ClusterProperties.Builder clusterProperties = ClusterProperties.newBuilder();
        UsageBillingInfo reqBillingInfo = req.hasBillingInfo() ? req.getBillingInfo() : null;
        if (reqBillingInfo == null || !reqBillingInfo.hasCommitAmountGb() ||
              !reqBillingInfo.hasCommitRate() || !reqBillingInfo.hasDemandRate()) {
            LOG.error("billing parameters missing");
            String msg = "billing parameters missing";
            return resp.setErrMsg(msg).setStatus(22).build();
        }
        billingInfo.setCommitAmountGb(reqBillingInfo.getCommitAmountGb());
        billingInfo.setCommitRate(reqBillingInfo.getCommitRate());
        billingInfo.setDemandRate(reqBillingInfo.getDemandRate());
        clusterProperties.setBillingInfo(billingInfo.build());

        int status = tableStore.insertClusterProperties(clusterProperties.build(), billingInfoKey);
        if (status != 0) {
            LOG.error("Failed to update billing parameters");
            String msg = "Failed to update billing parameters";
            return resp.setErrMsg(msg).setStatus(5).build();
        }

        return resp.setStatus(0).build();
    }

    // Updates the end date of the stored activation key
    public void updateActivationKeyEndDate(long endDate) {
        // Creates a key record holding only an end date when none is stored; otherwise it keeps
        // the stored key and start date and replaces just the end date. Passing 0 expires the
        // activation key, as the mode switch to connected and license removal do.
        LOG.info("updating activation key end date: "+ endDate);
        ClusterProperties clusterProps = tableStore.getClusterProperty(
                                           CLDBServerHolder.getInstance().getInfoSigningKey());
        if (clusterProps == null) {
            InfoSigningKey.Builder signingKey = InfoSigningKey.newBuilder();
            ClusterProperties.Builder clusterProperties = ClusterProperties.newBuilder();
            signingKey.setEndDate(endDate);
            clusterProperties.setInfoSigningKey(signingKey.build());
            setAndInsertSigningKey(clusterProperties.build(), signingKey.build());
        } else {
            InfoSigningKey signinKey = clusterProps.getInfoSigningKey();
            // A new message is built because protobuf messages are immutable; the key text and
            // start date are carried over.
            InfoSigningKey updatedSigningKey = signinKey.toBuilder().setEndDate(endDate).build();
            ClusterProperties updatedClusterProps = clusterProps.toBuilder().setInfoSigningKey(updatedSigningKey).build();
            setAndInsertSigningKey(updatedClusterProps, updatedSigningKey);
        }
    }

    // Stores the signing key in the table store and keeps a copy
    private synchronized int setAndInsertSigningKey(ClusterProperties clusterProps, InfoSigningKey signingKey) {
        int status = tableStore.insertClusterProperties(clusterProps, CLDBServerHolder.getInstance().getInfoSigningKey());
        if (status != 0) {
            LOG.error("Could not update the end date");
            return 22;
        }
        return setAirGappedSignKey(signingKey);
    }
}
