/*
 * Pushes key service settings to the CLDB server program over RPC whenever the related
 * configuration or the license changes. Callers and the license manager only raise per-area dirty
 * flags under confLock. Once the server reports a nonzero become-master time, the run loop calls
 * handleConfigChange every second. That method snapshots and clears the flags, copies the changed
 * values from the configuration into a KeysConfigUpdate builder and sends it through
 * sendKeyServiceConfigUpdate. Every flag starts true, so the first pass sends every section.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs as its own thread but is registered as a license listener from the constructor, so license
 * events can arrive before start() is called; they only set a flag that the loop later consumes.
 */
public class KeyServiceHandler extends Thread implements LicenseListener {
    private static final Logger LOG = LogManager.getLogger(KeyServiceHandler.class);

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private LicenseManager licenseMgr = LicenseManager.getInstance();
    private TedServer tedSrv;
    private Table tableStore;

    /**
     * Outside the constructor, each ConfigChanged flag is set by a callback thread and
     * read-and-cleared by handleConfigChange, in both cases while holding confLock; the conf
     * values beside them are written only by handleConfigChange.
     */
    private boolean licenseConfigChanged;
    private License.LicenseInfo consLicense;
    private String licenseFile;
    private String clusterId;

    private boolean retryConfigChanged;
    private int confRetryIntervalSecs;
    private int confMaxRetryCount;
    private int confReattemptIntervalSecs;

    private boolean timeoutConfigChanged;
    private int confSockTimeout;
    private int confConnTimeout;
    private int confReqTimeout;
    private int confProxyPort;
    private int confRenewCredsSecs;

    private boolean gracePeriodConfigChanged;
    private int licenseGracePeriodDays;

    private boolean waitTimesForConnModeConfigChanged;
    private int waitTimeForUploadAfterRenewSecs;
    private int waitTimeBetweenUploadSecs;

    private Object confLock;
    /**
     * Holds the message for the current pass; sendKeyServiceConfigUpdate builds from it, so
     * handleConfigChange must assign it before each send.
     */
    private CLDBProto.KeysConfigUpdate.Builder configUpdateBuilder;

    private boolean enabled;

    public KeyServiceHandler() {
        tableStore = Table.getInstance();
        tedSrv = CLDBServerHolder.getInstance().getTedServer();

        // Starting every flag as true makes the first handleConfigChange send all sections instead
        // of waiting for a change event.
        licenseConfigChanged = true;
        consLicense = null;
        clusterId = null;
        licenseFile = null;

        retryConfigChanged = true;
        confRetryIntervalSecs = 0;
        confMaxRetryCount = 0;
        confReattemptIntervalSecs = 0;

        timeoutConfigChanged = true;
        confSockTimeout = 0;
        confConnTimeout = 0;
        confReqTimeout = 0;
        confProxyPort = 0;
        confRenewCredsSecs = 0;

        gracePeriodConfigChanged = true;
        licenseGracePeriodDays = 0;

        waitTimesForConnModeConfigChanged = true;
        waitTimeForUploadAfterRenewSecs = 0;
        waitTimeBetweenUploadSecs = 0;

        confLock = new Object();
        configUpdateBuilder = null;

        // Registering hands out this before the constructor returns; licenseChanged only touches
        // confLock and a flag, and confLock is already assigned above.
        licenseMgr.addListener(this);

        enabled = false;
    }

    public boolean getEnabled() {
        return enabled;
    }
    public void setEnabled(boolean en) {
        enabled = en;
    }

    public void onRetryConfigChanged() {
        synchronized (confLock) {
            retryConfigChanged = true;
        }
    }

    public void onHttpRequestTimersChanged() {
        synchronized (confLock) {
            timeoutConfigChanged = true;
        }
    }

    public void onLicenseGracePeriodChanged() {
        synchronized (confLock) {
            gracePeriodConfigChanged = true;
        }
    }

    public void onWaitTimesForConnModeChanged() {
        synchronized (confLock) {
            waitTimesForConnModeConfigChanged = true;
        }
    }

    @Override
    public void licenseChanged(boolean requestReReg, List<License.Feature> expiredFeatures) {
        synchronized (confLock) {
            licenseConfigChanged = true;
        }
        LOG.info("KSH: licenseChanged, req: "+requestReReg);
    }

    /**
     * Returns at once when nothing is flagged. Otherwise only sections whose flag was set carry
     * values and a true changed marker, while the cluster id is set on every message.
     */
    public void handleConfigChange() {
        boolean retryChanged = false;
        boolean timeoutChanged = false;
        boolean licenseChanged = false;
        boolean gracePeriodChanged = false;
        boolean waitTimesForConnModeChanged = false;
        boolean clusteIdChanged = false;
        boolean needToNotify = false;

        // Reading and clearing the flags in one locked block means a callback that lands after
        // this block sets its flag again and is picked up on the next pass instead of being lost.
        synchronized(confLock) {
            retryChanged = retryConfigChanged;
            timeoutChanged = timeoutConfigChanged;
            licenseChanged = licenseConfigChanged;
            gracePeriodChanged = gracePeriodConfigChanged;
            waitTimesForConnModeChanged = waitTimesForConnModeConfigChanged;

            retryConfigChanged = false;
            timeoutConfigChanged = false;
            licenseConfigChanged = false;
            gracePeriodConfigChanged = false;
            waitTimesForConnModeConfigChanged = false;

            needToNotify = retryChanged || timeoutChanged ||
                licenseChanged || gracePeriodChanged || waitTimesForConnModeChanged;
        }
        if (!needToNotify) {
            return;
        }

        // A fresh builder per pass keeps fields from an earlier pass out of this message.
        configUpdateBuilder = CLDBProto.KeysConfigUpdate.newBuilder();

        if (retryChanged) {
            LOG.info("KSH: retry config updated");

            confRetryIntervalSecs = conf.getKeyServiceRetryIntervalSecs();
            confMaxRetryCount = conf.getKeyServiceRetryCount();
            confReattemptIntervalSecs = conf.getKeyServiceReAttemptIntervalSecs();

            configUpdateBuilder.setRetryConfigChanged(true);
            configUpdateBuilder.setRetryIntervalSecs(confRetryIntervalSecs);
            configUpdateBuilder.setMaxRetryCount(confMaxRetryCount);
            configUpdateBuilder.setReattemptIntervalSecs(confReattemptIntervalSecs);
        }

        if (timeoutChanged) {
            LOG.info("KSH: timeout config updated");

            confSockTimeout = conf.getKeyServiceSocketTimeoutSecs();
            confConnTimeout = conf.getKeyServiceConnectTimeoutSecs();
            confReqTimeout = conf.getKeyServiceConnectRequestTimeoutSecs();
            confProxyPort = conf.getKeyServiceProxyPort();
            confRenewCredsSecs = conf.getKeyServiceRenewCredsSecs();

            configUpdateBuilder.setTimeoutConfigChanged(true);
            configUpdateBuilder.setSockTimeoutSecs(confSockTimeout);
            configUpdateBuilder.setConnectTimeoutSecs(confConnTimeout);
            configUpdateBuilder.setReqTimeoutSecs(confReqTimeout);
            configUpdateBuilder.setProxyPort(confProxyPort);
            configUpdateBuilder.setRenewCredsSecs(confRenewCredsSecs);
        }

        // The cluster id is fetched from the license manager only while it is still null, then
        // reused for every later message.
        if (clusterId == null) {
            LOG.info("KSH: clusterid updated");
            clusterId = licenseMgr.getClusterID();
        }
        configUpdateBuilder.setClusterId(clusterId);

        if (gracePeriodChanged) {
            LOG.info("KSH: grace period config updated");
            licenseGracePeriodDays = conf.cldbLicenseGracePeriod();
            configUpdateBuilder.setGracePeriodChanged(true);
            configUpdateBuilder.setLicenseGracePeriodDays(licenseGracePeriodDays);
        }

        if (licenseChanged) {
            LOG.info("KSH: license config updated");
            consLicense = licenseMgr.getConsumptionBasedLicense();
            // licenseFile is refreshed only when a consumption-based license exists; with none,
            // the message carries licenseChanged but no license bytes or path.
            if (consLicense != null) {
                licenseFile = licenseMgr.getLicenseFilePath(consLicense);
            }
            configUpdateBuilder.setLicenseChanged(true);
            if (consLicense != null) {
                byte[] clBytes = consLicense.toByteArray();
                ByteString clByteStr = ByteString.copyFrom(clBytes);
                configUpdateBuilder.setConsLicense(clByteStr);
                configUpdateBuilder.setLicenseFilePath(licenseFile);
            }
        }

        {
            // Allows up to six send attempts: failures one to five each sleep 30 seconds before
            // retrying, and the sixth failure gives up about 150 seconds after the first try. The
            // flags were already cleared, so a dropped update is resent only when some flag is set
            // again.
            int nRetries = 0;

            while (!sendKeyServiceConfigUpdate()) {
                if (++nRetries > 5) {
                    LOG.error("Unable to send key service config update, will retry upon other config udpates.");
                    break;
                } else {
                    // An interrupt during the wait is swallowed and the retry goes ahead.
                    try {
                        Thread.sleep(30 * 1000);
                    } catch (Exception ex) {
                    }
                    LOG.info("Retrying key service config update, retry attempt no: " + nRetries);
                }
            }
        }
    }

    /**
     * Returns true only when the RPC returns bytes that parse as a KeysConfigUpdateResponse with
     * status 0; a send exception, a null reply, a parse failure or a nonzero status each return
     * false, which makes the caller retry.
     */
    private boolean sendKeyServiceConfigUpdate() {
        CLDBProto.KeysConfigUpdate configUpdate = configUpdateBuilder.build();

        byte[] data = null;
        try {
            LOG.debug("KSH: sending config update");
            data = CLDBRpcCommonUtils.getInstance().sendRequest(
                Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProto.CLDBProg.KeysConfigUpdateProc.getNumber(),
                configUpdate,
                CLDBProto.KeysConfigUpdateResponse.class);
        }
        catch (Exception e) {
            LOG.error("Got exception when sending billing config update: "+e);
            return false;
        }

        if (data == null) {
            return false;
        }

        CLDBProto.KeysConfigUpdateResponse configUpdateResp = null;
        try {
            configUpdateResp = CLDBProto.KeysConfigUpdateResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            LOG.error("Exception while parsing billing config update response: "+e);
            return false;
        }
        if (configUpdateResp.getStatus() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Polls once a second until the server reports a nonzero become-master time, then stays in the
     * per-second handling loop for the life of the thread.
     */
    public void run() {
        LOG.info("KSH: Starting KeyService Handler Thread");

        CLDBServer cldbServer = CLDBServerHolder.getInstance();
        try {
            while (true) {
                if (cldbServer.getBecomeMasterTime() == 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                } else {
                    break;
                }
            }

            LOG.info("KSH: Starting handling of key service");

            // Each iteration catches its own exceptions, so one failed pass is logged and the loop
            // goes on; the outer catch is reached only from the wait for the become-master time.
            while (true) {
                try {
                    Thread.sleep(1000);

                    handleConfigChange();

                } catch (Exception e) {
                    LOG.error("Got exception in KeyServiceHandler: "+e.toString());
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            LOG.error("Exiting due to exception, stopping billing handler");
            e.printStackTrace();
        }
    }
}
