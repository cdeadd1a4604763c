package com.galvitor.fs.cldb;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.baseutils.threadpool.GrowingThreadPool;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.NFSHandler;
import com.galvitor.fs.cldb.topology.S3ServerHandler;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.util.EmailManager;
import com.galvitor.fs.cldb.util.EmailUtil;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.volumemirror.VolumeMirror;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * Serves CLDB RPC programs. It is also a ZooKeeper Watcher, a health check and a thread pool
 * finder.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
    Topology topology;
    Table tableStore;
    Alarms alarms;
    CLDBConfiguration conf;

    private VolumeMirror volumeMirror;
    Security.CredentialsMsg cldbCreds;
    EmailManager emailManager;
    private BillingHandler billingHandler;
    private KeyServiceHandler keyServiceHandler;

    /**
     * These copies of config values are refreshed by updateConfiguration after a successful store.
     * The same change is then pushed to the nodes.
     */
    int hbTimeoutMultiple;
    int highMemoryAlarmThreshold;
    boolean disableMetricsCompression;
    boolean enableAuditAsStream;
    long dbMaxRowSize;
    int    dbVolumeARIntervalSecs;
    int    dbParallelCopyRegions;
    int    dbParallelCopyTables;
    int    dbParallelReplicaSetups;
    int    dbCopyNetworkIOThrottleFactor;
    int    dbEnableCopyOptimization;

    private static final Logger LOG;

    private SnapshotDB snapshotDb;

    private TierGatewayHandler tierGatewayHandler;

    private NFSHandler nfsHandler;
    private S3ServerHandler s3ServerHandler;

    private SnapcidAllocator snapcidAllocator;
    private RWCidAllocator rwCidAllocator;
    private CLDBThreadPools cldbThreadPools;

    // Loads, tests (SMTP) or modifies cluster configuration parameters. For a modify
    // request every parameter is validated first; only then are the values stored and
    // the affected components notified.
    private synchronized CLDBProto.CLDBConfigResponse updateConfiguration(RpcCallContext c, CLDBProto.CLDBConfigRequest req, Common.IPAddress requestFrom) throws Exception {
        // Every reply, including a refused one, carries the CLDB credentials.
        CLDBProto.CLDBConfigResponse.Builder resp = CLDBProto.CLDBConfigResponse.newBuilder()
            .setCreds(cldbCreds);

        // Load and test need only cluster read access. A modify needs full cluster control.
        int bitMask = SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK;
        if(req.getLoad() || req.getTest())
            bitMask = SecurityCommandHelper.CLUSTER_READ_MASK;


        Security.CredentialsMsg creds = getUserCreds(c, (req.hasCreds())? req.getCreds(): null);
        // The audit record gets its credentials, resource and operation before the permission
        // check. A refused request therefore still has them set.
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setResource("cluster");

        if(req.getLoad())
            auditRecord.setOp(AuditRecord.Op.configRead);
        else if(req.getTest())
            auditRecord.setOp(AuditRecord.Op.configTest);
        else
            auditRecord.setOp(AuditRecord.Op.configModify);

        // A request with no resolvable credentials is refused with status 1, the same as one
        // lacking the required rights.
        if (creds == null || !canPerformActionOnCluster(creds, bitMask))
            return resp.setStatus(1).build();

        LOG.debug("Audit S3 request received...... with parameters :- {}", req.getParams().getParamsList());
        if(req.getLoad()) {
            LOG.debug("Audit S3 request received...... with parameters :- {}", req.getParams().getParamsList());
            CLDBProto.CLDBConfigParams.Builder configBuilder = CLDBProto.CLDBConfigParams.newBuilder();
            // With no keys requested, every stored property name is returned, plus the superuser
            // key. Only explicitly requested keys get the audit record.
            if(!req.hasParams()) {
                Set<String> propKeys = conf.getProperties().stringPropertyNames();
                for(String strKey : propKeys)
                    addConfigParam(configBuilder, strKey, null);
                addConfigParam(configBuilder, "mapr.fs.permissions.superuser", null);
            } else {
                for (CLDBProto.CLDBConfigParams.CLDBConfigParam param : req.getParams().getParamsList()) {
                    addConfigParam(configBuilder, param.getKeys(), auditRecord);
                }
            }
            resp.setParams(configBuilder);
        } else if(req.getTest()) {
                Properties testprop = new Properties();
                for (CLDBProto.CLDBConfigParams.CLDBConfigParam param : req.getParams().getParamsList()) {
                  // Only SMTP password parameters take part in a test, and the break stops after
                  // the first one. Other parameters in a test request are ignored.
                  if( param.getKeys().equalsIgnoreCase("mapr.smtp.sender.password") || param.getKeys().equalsIgnoreCase("mapr.usage.smtp.password")) {
                    if ( !param.hasPconfig() ) {
                        String errorString = "SMTP configuration can not be saved/tested with older version of CLI/UI, try the same from upgraded node.";
                        LOG.error(errorString);
                        return resp.setStatus(22).setErrorString(errorString).build();
                    }
                    CLDBProto.PasswordConfiguration smtpcreds = param.getPconfig();
                    // A new 256-bit key is generated for each test. The password is decrypted with
                    // the client's key and re-encrypted with this key, and the key goes into
                    // testprop Base64-encoded.
                    SecretKey desKey = EmailUtil.getEncryptionKey(256);
                    String encryptedPassword= null;
                    String desKeyEncoded=null;
                    if(smtpcreds.getAlgoType() == CLDBProto.PasswordConfiguration.AlgorithmType.AES256 ) {
                      try {
                        String pass = EmailUtil.aesDecrypt(smtpcreds.getEncPass(), smtpcreds.getEncKey());
                        encryptedPassword = EmailUtil.aesEncrypt(pass, desKey);
                        desKeyEncoded = new Base64().encodeToString(desKey.getEncoded());
                      } catch (Exception e) {
                        String errorString = "config test: Failed to decode/encode smtp password.";
                        LOG.error(errorString, e);
                        LOG.error("Stack Trace: " + e.getStackTrace());
                        return resp.setStatus(10003).setErrorString(errorString).build();
                      }
                    } else {
                       String errorString = "Invalid algorithm " + smtpcreds.getAlgoType().name() +" used for encryption";
                       LOG.error(errorString);
                       return resp.setStatus(22).setErrorString(errorString).build();
                    }
                   if (param.getKeys().equalsIgnoreCase("mapr.usage.smtp.password")) {
                     testprop.setProperty("mapr.usage.smtp.encrypt.algo", smtpcreds.getAlgoType().name());
                     testprop.setProperty("mapr.usage.smtp.sender.maprkey",desKeyEncoded );
                     testprop.setProperty("mapr.usage.smtp.password",encryptedPassword);
                   } else if (param.getKeys().equalsIgnoreCase("mapr.smtp.sender.password") ) {
                     testprop.setProperty("mapr.smtp.encrypt.algo", smtpcreds.getAlgoType().name());
                     testprop.setProperty("mapr.smtp.sender.maprkey",desKeyEncoded );
                     testprop.setProperty("mapr.smtp.sender.password",encryptedPassword);
                   }
                 break;
                 }
                }
                // An empty testprop means the request held no SMTP password parameter.
                if (testprop.isEmpty() ) {
                  String errorString = "Invalid request, found no credentials in request.";
                  LOG.error(errorString);
                  return resp.setStatus(22).setErrorString(errorString).build();
                }
                try {
                emailManager.sendTestEmail(testprop,"This is a test mail to verify SMTP configuration in cluster: " + getClusterName());
                } catch (Exception e) {
                     LOG.error(e.getLocalizedMessage());
                     return resp.setStatus(10003).build();
                }
        } else {
            auditRecord.setOp(AuditRecord.Op.configModify);
            CLDBProto.CLDBConfigParams.Builder paramsTstore = CLDBProto.CLDBConfigParams.newBuilder();
            // The pattern used for mapr.targetversion below: three dot-separated numbers, then
            // anything.
            Pattern p = Pattern.compile("^[0-9]+\\.[0-9]+\\.[0-9]+.*");
            int status = 0;
            boolean enabledFeaturesChanged = false;
            boolean maprUserInfoChanged = false;
            boolean hbTimeoutIntervalChanged = false;
            boolean highMemoryAlarmThresholdChanged = false;
            boolean s3MaxPermKeysChanged = false;
            boolean dareEnforceChanged = false;
            boolean spOfflineOnCrcChanged = false;
            boolean paramSupportRdmaTransportChanged = false;
            boolean pbsAccessControlChanged = false;
            boolean pbsAuditOnlyPolicyCheckChanged = false;
            boolean pbsMaxSecurityPolicyChanged = false;
            boolean pbsMaxCompositeIdLimitChanged = false;
            boolean pbsCppIdThrottleTimeSecChanged = false;
            boolean policyServerRoleChanged = false;
            boolean pbsAuditorAceChanged = false;
            boolean disableMetricsCompressionChanged = false;
            boolean enableAuditAsStreamChanged = false;
            boolean containerModificationHistoryStatusChanged = false;
            boolean containerDeleteThrottleFactorChanged = false;
            boolean dBMaxRowSizeChanged = false;
            boolean dbVolumeARIntervalSecsChanged = false;
            boolean dbParallelCopyRegionsChanged = false;
            boolean dbParallelCopyTablesChanged = false;
            boolean dbParallelReplicaSetupsChanged = false;
            boolean dbCopyNetworkIOThrottleFactorChanged = false;
            boolean dbEnableCopyOptimizationChanged = false;
            boolean rootStateChanged = false;
            boolean nfsCidCacheRefreshSecsChanged = false;
            boolean nfsVolCacheRefreshSecsChanged = false;
            boolean posixClientHeartBeatIntervalChanged = false;
            boolean s3ServerHeartBeatIntervalChanged = false;
            boolean acrBacklogChanged = false;
            boolean minContainerIdChanged = false;
            boolean minSnapContainerIdChanged = false;
            boolean minSnapChanged = false;
            boolean auditDataChanged = false;
            boolean auditLogRetentionDaysChanged = false;
            boolean criticalResyncFactorChanged = false;
            boolean resyncDiskThrottleFactorChanged = false;
            boolean resyncNetworkThrottleFactorChanged = false;
            int newMinContainerId = 0;
            int newRwCid = 0;
            int newRwGenerationId = 0;
            int newMinSnapCid = 0;
            int newSnapGenerationId = 0;
            int newMinSnapId = 0;
            boolean rwCidTupleChanged = false;
            boolean snapCidTupleChanged = false;
            int newSquashRootValue = 0;
            int newRejectRootValue = 0;
            Set<String> subFeatures = new HashSet<String>();
            Boolean isFastFailoverMode = null;
            ContainerSpread[] newSpread = null;
            String volumeSpreadFormula = null;
            boolean mfsInstanceInfoUpdated = false;
            String smtpPass = "";
            String smtpEncKey = "";
            String smtpEncAlgo = "";
            CLDBProto.PasswordConfiguration smtpcreds = null;
            boolean isUsageSMTPConfigSaveRequest = false;
            boolean sslRequired = false;
            boolean tlsRequired = false;
            boolean sendParamDisableSharding = false;
            boolean s3ForceAuditEnableChanged = false;
            boolean s3AuditRetentionPeriodChanged = false;
            boolean s3AuditVolumeAlarmingSizeChanged = false;
            boolean allowVolMountOnRootChanged = false;
            // Validation pass. Nothing is written to conf or the kvstore here. Each accepted key
            // only sets a flag or a pending value, which is acted on after the store succeeds. The
            // first invalid parameter rejects the whole request.
            for (CLDBProto.CLDBConfigParams.CLDBConfigParam param : req.getParams().getParamsList()) {
                // With the engineering override, every parameter skips validation and goes
                // straight to the store pass. As a result, no flag or pending seed is set, the
                // SMTP password is not re-encrypted, and the store pass takes the cidgenerator
                // keys as plain properties.
                if (conf.ENGG_MANUAL_OVERRIDE) {
                    continue;
                }
                String optErrorMsg;
                String key = param.getKeys();
                Integer val;
                if(key.equals("mapr.usage.smtp.password"))
                  isUsageSMTPConfigSaveRequest=true;
                // Password keys must carry a PasswordConfiguration. Their plain value is not
                // range-checked, and the continue skips every other check for them.
                if( key.equals("mapr.smtp.sender.password") || key.equals("mapr.usage.smtp.password") ) {
                  if ( !param.hasPconfig() ) {
                        String errorString = "SMTP configuration can not be saved/tested with older version of CLI/UI, try the same from upgraded node.";
                        LOG.error(errorString);
                        return resp.setStatus(22).setErrorString(errorString).build();
                   }
                 smtpcreds = param.getPconfig();
                  continue;
                }
                // The algorithm and key entries are never accepted from a client. They are
                // produced on the server by the re-encryption of the password before being stored.
                if( key.equals("mapr.smtp.encrypt.algo") || key.equals("mapr.smtp.sender.maprkey")) {
                 String errorMsg = "Invalid to use key " + key + ". Upgrade node to set SMTP password.";
                 return resp.setStatus(22).setErrorString(errorMsg).build();
                }
                if (conf.isReservedKey(key)) {
                    String errorMsg = "Cannot modify value of reserved key " +
                        key;
                    return resp.setStatus(22).setErrorString(errorMsg).build();
                }
                // Unknown keys are refused only when they start with "cldb.". Any other unknown
                // key falls through to the remaining checks and is stored as a plain property.
                if (!conf.mutableConfigs.containsKey(key) && !conf.mutableConfigsStrings.containsKey(key)) {
                    if (key.startsWith("cldb.")) {
                      LOG.debug("Config set: unknown config param " + key);
                      return resp.setStatus(22).build();
                    }
                } else if(conf.mutableConfigs.containsKey(key)){

                    String value = param.getValues();
                    // Every integer-valued key must be a non-negative integer, except the topology
                    // trim index. That makes the later "val < 0" tests unreachable for these keys,
                    // so "val > 1" alone limits them to 0 or 1.
                    if (!Util.isNonNegativeInteger(value) && !key.equals("cldb.local.volume.topology.trim.index")) {
                        String errorMsg = "Invalid value " +
                            value + " specified for " + key +
                            ", expecting a non-negative integer.";
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    if (conf.isFeatureKey(key)) {
                        String errorMsg = "Command not supported for feature " +
                            key + ", use `maprcli cluster feature' command to enable" +
                            " features.";
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    // Only 0 or 1.
                    if(key.equalsIgnoreCase("cldb.snapshot.restore.on.volume.unmount.only") && (Integer.parseInt(value) != 0 && Integer.parseInt(value) != 1)) {
                        String errorMsg = "Invalid value " +
                            value + " specified for " + key +
                            ", expecting 0 or 1";
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    // At most 10 containers.
                    if(key.equalsIgnoreCase("cldb.containers.create.count") && Integer.parseInt(value) > 10) {
                        String errorMsg;
                        errorMsg = "Invalid value " +
                            value + " specified for " + key +
                            ", expecting a non-negative integer less than " +
                            10;
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    // The snapshot id seed may only move forward. With a current id of 500, 501 is
                    // accepted and 500 is refused. The seed is applied only after the store
                    // succeeds.
                    if ((key.equalsIgnoreCase("cldb.min.snapid"))) {
                        newMinSnapId = Integer.parseInt(value);
                        int curVal = snapshotDb.getCurrentSnapshotId();
                        if (newMinSnapId <= curVal) {
                            String errorMsg;
                            errorMsg = "The value of " + "cldb.min.snapid"
                                + " has to be greater than " + curVal;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        minSnapChanged = true;
                    }

                    // Each of these heartbeat thresholds must be at least 5.
                    if (key.equalsIgnoreCase("cldb.container.failure.threshold.heartbeats") ||
                        key.equalsIgnoreCase("cldb.vip.failure.threshold.heartbeats") ||
                        key.equalsIgnoreCase("cldb.gateway.threshold.heartbeats")) {
                        int intVal = 0;
                        try {
                            intVal = Integer.parseInt(value);
                        } catch (NumberFormatException nfe) {
                            return resp.setStatus(22).setErrorString("Config value " +
                                              value + " not an integer").build();
                        }
                        if (intVal < 5) {
                            return resp.setStatus(22).setErrorString("Config value " +
                                              value + " too small, minimum value is " +
                                              5).build();
                        }
                    }

                    if(key.equalsIgnoreCase("cldb.atime.threshold.for.recently.accessed.min")) {
                        long newVal = 0;
                        try {
                            newVal = Long.parseLong(value);
                        } catch (NumberFormatException nfe) {
                            return resp.setStatus(22).setErrorString("Config value " +
                                              value + " not a long").build();
                        }
                        // 24 * 60 * 30 = 43200 minutes, the 30-day upper bound.
                        long thirtyDaysInMin = 24 * 60 * 30;
                        if(newVal < 0 || newVal > thirtyDaysInMin) {
                            return resp.setStatus(22).setErrorString("Config value " +
                                              value + " should be in range 0 <= val <= 30 days(" +
                                                          thirtyDaysInMin + ")").build();
                        }
                    }

                    // Accepted range is 0 through 5.
                    if (key.equalsIgnoreCase("cldb.unknowncontainers.recount.delay.min")) {
                        int newSkipVal = 0;
                        try {
                            newSkipVal = Integer.parseInt(value);
                        } catch (NumberFormatException nfe) {
                            return resp.setStatus(22).setErrorString("Config value " +
                                              value + " not an integer, expecting a non-negative integer, " +
                                              "maximum value is " + 5).
                                              build();
                        }
                        String errorMsg = null;
                        if (newSkipVal > 5) {
                            errorMsg = "Invalid value " + value + " specified for " + key +
                                ", expecting a non-negative integer, maximum value is " +
                                5;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                    }
                    if ((key.equalsIgnoreCase("cldb.watermark.high.num.stalecontainers")) ||
                       (key.equalsIgnoreCase("cldb.watermark.high.stalereporting.servers"))) {
                        try {
                            Integer.parseInt(value);
                        } catch (NumberFormatException nfe) {
                            return resp.setStatus(22).setErrorString("Config value " +
                                              value + " not an integer, expecting a non-negative integer.").build();
                        }
                    }

                    if (key.equalsIgnoreCase("cldb.security.resolve.user")) {
                        val = Integer.parseInt(value);
                        if (val != 0 && val != 1) {
                            String errorMsg = "The value of " + "cldb.security.resolve.user"
                                + " has to be either 0 or 1, value passed: " + val;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                    }

                    if (key.equalsIgnoreCase("cldb.logarchiver.enabled")) {
                        val = Integer.parseInt(param.getValues());
                        if (val > 1) {
                            optErrorMsg = "cldb.logarchiver.enabled" + " can only be set to 0 or 1";
                            LOG.debug(optErrorMsg);
                            return resp.setStatus(22).setErrorString(optErrorMsg).build();
                        }
                    }

                    // At most 60 minutes.
                    if (key.equalsIgnoreCase("cldb.force.master.for.container.minutes") ||
                        key.equalsIgnoreCase("cldb.force.master.for.strongrepl.minutes")) {
                        val = Integer.parseInt(param.getValues());
                        if (val > 60) {
                            optErrorMsg = key +
                                          " can only be set max to 60";
                            LOG.debug(optErrorMsg);
                            return resp.setStatus(22).setErrorString(optErrorMsg).build();
                        }
                    }

                    // DARE enforcement can only be switched on, with value 1. The checks run in
                    // this order: the DARE feature is enabled, the master key exists, no cluster
                    // restart is in progress, enforcement is not already on, and every SP is
                    // encrypted. Once it is enforced, this key and cldb.enforce.old.volumes.dare
                    // are both refused.
                    if (key.equalsIgnoreCase("mfs.enforce.dare")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 1) {
                            String errMsg = key + " can only be set to 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        if (!conf.isFeatureEnabled("mfs.feature.dare")) {
                            String errMsg = key + " can not be set to 1 without enabling feature mfs.feature.dare";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        if (!conf.dareMasterKeyExist()) {
                            String errMsg = "Missing valid " + conf.getDareMasterKeyPath() + ". " +
                                            key + " can not be set to 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        if (getInClusterRestart()) {
                            String errMsg = "Cluster is restarting, can not set " + key + " to 1. Try after some time.";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        if (conf.isDareEnforced()) {
                            String errMsg = "Dare is already enforced on cluster.";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        if (!topology.isClusterDareReady()) {
                            String errMsg = "Cluster contains unencrypted SP(s). " + key + " can not be set to 1";
                            LOG.info(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        dareEnforceChanged = true;
                    }

                    // At least one permanent key must be allowed. The S3 servers are told after
                    // the store.
                    if (key.equalsIgnoreCase("cldb.s3.max.permanent.keys")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 1) {
                            String errMsg = key + " can not be set less than 1";
                            if (LOG.isDebugEnabled()) {
                                LOG.debug(errMsg);
                            }
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        s3MaxPermKeysChanged = true;
                    }

                    // Once DARE is enforced this key can no longer change.
                    if (key.equalsIgnoreCase("cldb.enforce.old.volumes.dare") &&
                                                                conf.isDareEnforced()) {
                        String errMsg = "Invalid to modify " + key + " when mfs.enforce.dare is set.";
                        LOG.info(errMsg);
                        return resp.setStatus(22).setErrorString(errMsg).build();
                    }

                    if (key.equalsIgnoreCase("mapr.volume.dare.default")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0 && val != 1) {
                            String errMsg = key + " can only be set to 0 or 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    // Only 0 passes validation. A value of 1 can be stored only under the
                    // engineering override, which bypasses this loop.
                    if (key.equalsIgnoreCase("skip.sp.offline.on.read.crc.error")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0) {
                            String errMsg = key + " can not be set to 1 in non engineering mode";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    if (key.equalsIgnoreCase("support.rdma.transport")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0 && val != 1) {
                            String errMsg = key + " can only be set to 0 or 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    // The mirror memory factor is handed to volumeMirror here, during validation,
                    // before later parameters are checked and before anything is stored.
                    if (key.equalsIgnoreCase("cldb.mirror.memory.factor")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 0 || val > 100) {
                            String errMsg = key + " can only be set in range of 0 to 100";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        volumeMirror.setCldbMirrorMemoryParam(val);
                    }

                    // Zero is allowed; only negative values are refused.
                    if (key.equalsIgnoreCase(CLDBConfiguration.AuditParamRetentionPeriod)) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 0) {
                            String errMsg = key + " should be greater than 0";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    if (key.equalsIgnoreCase(CLDBConfiguration.AuditParamAlarmingAuditVolumeSize)) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 0) {
                            String errMsg = key + " should be greater than 0";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    // Accepted range is 1 through 360.
                    if (key.equalsIgnoreCase("cldb.volume.storage.collection.timer")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 1 || val > 360) {
                            String errMsg = key + "can only be set in range of 1 to 360";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    if (key.equalsIgnoreCase("cldb.ignore.posix.only.hb.alarm")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0 && val != 1) {
                            String errMsg = key + " can only be set to 0 or 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    if (key.equalsIgnoreCase("cldb.max.snapshots.per.volume")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 1) {
                            String errMsg = key + " can not be set less than 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    // The bounds are 60000 and 3600000, one minute to one hour, with the value
                    // read as milliseconds as the one-hour message implies.
                    if (key.equalsIgnoreCase("cldb.cluster.services.check.timer")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 60000 || val > 3600000) {
                            String errMsg = key + " can not be set more than 1 Hr";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    if (key.equalsIgnoreCase("cldb.pbs.global.master")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0 && val != 1) {
                            String errMsg = key + " can only be set to 0 or 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        policyServerRoleChanged = true;
                    }

                    if (key.equalsIgnoreCase("cldb.pbs.access.control.enabled")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0 && val != 1) {
                            String errMsg = key + " can only be set to 0 or 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        pbsAccessControlChanged = true;
                    }

                    // No bound beyond non-negative. The flag only makes the policy server get the
                    // new value.
                    if (key.equalsIgnoreCase("cldb.pbs.max.security.policy")) {
                        pbsMaxSecurityPolicyChanged = true;
                    }

                    if (key.equalsIgnoreCase("cldb.pbs.max.unthrottled.compositeid")) {
                        pbsMaxCompositeIdLimitChanged = true;
                    }

                    if (key.equalsIgnoreCase("cldb.pbs.compositeid.throttle.sec")) {
                        pbsCppIdThrottleTimeSecChanged = true;
                    }

                    if (key.equalsIgnoreCase("cldb.pbs.audit.only.policy.check")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0 && val != 1) {
                            String errMsg = key + " can only be set to 0 or 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        pbsAuditOnlyPolicyCheckChanged = true;
                    }

                    if (key.equalsIgnoreCase("cldb.ssl.cert.expiring.alarm.days")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 1) {
                            String errMsg = key + " must be a positive integer";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    if (key.equalsIgnoreCase("cldb.enable.container.record.ctime")) {
                        val = Integer.parseInt(param.getValues());
                        if(val<0 || val>1) {
                            String errMsg = key + " must be a 0 or 1";
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    // Accepted range is 5 through 1000 volumes per batch.
                    if (key.equalsIgnoreCase("cldb.tier.gw.balance.num.vols.per.batch")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 5 ||
                            val >  1000) {
                            String errMsg = key + " must be in range " +
                                            5 + " <= val <= " +
                                            1000;
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    if (key.equalsIgnoreCase("cldb.role.assignment.disable.resync")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 0 ||
                            val >  1) {
                            String errMsg = key + " must be in range " +
                                            0 + " <= val <= " +
                                            1;
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    if (key.equalsIgnoreCase("cldb.role.assignment.disable.secondary.resync")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 0 ||
                            val >  1) {
                            String errMsg = key + " must be in range " +
                                            0 + " <= val <= " +
                                            1;
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                } else if(conf.mutableConfigsStrings.containsKey(key)){
                    LOG.info("S3 request arrived here... with key :- {}", key);
                    String value = param.getValues();
                    // values of password keys are not written to the log
                    LOG.info("S3 request arrived..... with value :- {}", key.indexOf("passwd") >= 0 ? "****" : value);
                    if (key.equalsIgnoreCase("cldb.default.volume.topology")) {
                        if (!topology.isValidTopology(value)) {
                            LOG.debug("Config set: Invalid topology " +
                                      value + " specified for config " + key);
                            return resp.setStatus(22).build();
                        }
                    }
                    // A proxy must be compatible with its key and be either a valid URL or blank.
                    // A blank value is allowed to pass.
                    if (key.equalsIgnoreCase("cldb.https.proxy") ||
                        key.equalsIgnoreCase("cldb.http.proxy")) {
                        if (isCompatibleProxy(key, value) == false) {
                            String errMsg = "Config set: Incompatible proxy " + value +
                                      " specified for config " + key;
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }

                        if (isValidURL(value) == false && value.trim().equals("") == false) {
                            String errMsg = "Config set: Invalid/Unreachable proxy " + value +
                                      " specified for config " + key;
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    // Only "true" or "false", in any case.
                    if (key.equalsIgnoreCase(CLDBConfiguration.AuditParamForceAuditEnable)) {
                       LOG.info("S3 parameter snity check starting....");
                       if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                          String errMsg = key + " can only be set to 0 or 1";
                          LOG.debug(errMsg);
                          return resp.setStatus(22).setErrorString(errMsg).build();
                       }
                       LOG.info("AuditParamForceAuditEnable Sanity Checks Passed successfully");
                    }

                    // The formula is parsed now, and the parsed limits are kept. They are applied
                    // to ActiveVolumeMap only after the store succeeds, and null means the formula
                    // was invalid.
                    if (key.equalsIgnoreCase("cldb.volume.spread.formula")) {
                        newSpread = ActiveVolumeMap.validateContainerSpreadLimits(value);
                        if (newSpread == null) {
                            LOG.debug("Config set: Invalid volume spread formula " +
                                      value + " specified for config " + key);
                            return resp.setStatus(22).build();
                        }
                        volumeSpreadFormula = value;
                    }
                    // The minimum RW container id is fixed while CID reuse is in effect. Otherwise
                    // it must be above the allocator's current id. The allocator is reseeded only
                    // after the store succeeds.
                    if ((key.equalsIgnoreCase("cldb.min.containerid"))) {
                        if (conf.isCidReuseInEffect()) {
                            String errorMsg = "Cannot change MinContainerID since CID Reuse is in effect";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        newMinContainerId = Integer.parseInt(value);
                        int curVal = rwCidAllocator.getCurrentId();
                        if (newMinContainerId <= curVal) {
                            String errorMsg;
                            errorMsg = "The value of " + "cldb.min.containerid"
                                + " has to be greater than " + curVal;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        minContainerIdChanged = true;
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Old RW Cid Cursor change to:" +
                                     newMinContainerId + " from old value:" + curVal);
                        }

                    }
                    // This follows the same rule for snapshot container ids, checked against the
                    // snapshot allocator.
                    if ((key.equalsIgnoreCase("cldb.min.snap.containerid"))) {
                        if (conf.isCidReuseInEffect()) {
                            String errorMsg = "Cannot change SnapMinContainerID since CID Reuse is in effect";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        newMinSnapCid = Integer.parseInt(value);
                        int curVal = snapcidAllocator.getCurrentId();
                        if (newMinSnapCid <= curVal) {
                            String errorMsg;
                            errorMsg = "The value of " + "cldb.min.snap.containerid"
                                + " has to be greater than " + curVal;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        minSnapContainerIdChanged = true;
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Old Snap Cid Cursor change to:" +
                                     newMinSnapCid + " from old value:" + curVal);
                        }
                    }

                    // Accepted forms are "cid", which keeps the current generation, or
                    // "cid.generation". The rules: the generation may not go backwards; the cid
                    // must lie in (CONTAINER_ID_MIN, CONTAINER_ID_MAX]; and within the same
                    // generation the cid must be above the current id. A higher generation allows
                    // a lower cid. Example with current id 5000 in generation 2: "6000" and
                    // "4000.3" pass, while "4000" and "6000.1" are rejected.
                    if (key.equalsIgnoreCase("cldb.cidgenerator.min.containerid")) {
                        if (!conf.isCidReuseFeatureEnabled() || !conf.isCidReuseInEffect()) {
                            String errorMsg = "Cannot change CIDGenerationMin without CID Reuse feature in effect";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }

                        int curCidGenNum = rwCidAllocator.getCurrentGenerationId();

                        // value is either "cid" or "cid.generationNumber"
                        int idx = value.indexOf('.');
                        if (idx == -1) {
                            try {
                                newRwCid = Integer.parseInt(value);
                                newRwGenerationId = curCidGenNum;
                            } catch (NumberFormatException nfe) {
                                String errorMsg = "key " + key + " has invalid value " + value +
                                                   ". Valid value shall be a tuple of form cid.generationNumber";
                                return resp.setStatus(22).setErrorString(errorMsg).build();
                            }
                        } else {
                            try {
                                newRwCid = Integer.parseInt(value.substring(0, idx));
                                newRwGenerationId = Integer.parseInt(value.substring(idx + 1));
                            } catch (NumberFormatException nfe) {
                                String errorMsg = "key " + key + " has invalid value " + value +
                                                   ". Valid value shall be a numeric tuple of form cid.generationNumber";
                                return resp.setStatus(22).setErrorString(errorMsg).build();
                            }
                        }

                        if (newRwGenerationId < curCidGenNum) {
                            String errorMsg = "Invalid generation id " + newRwGenerationId +
                                              " specified for " + "cldb.cidgenerator.min.containerid" +
                                              ". Valid value has to be greater than " + curCidGenNum;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        if (newRwCid < Containers.CONTAINER_ID_MIN +1 || newRwCid > Containers.CONTAINER_ID_MAX) {
                            String errorMsg = "Invalid cid " + newRwCid +
                                                 " specified for " + "cldb.cidgenerator.min.containerid" +
                                                 ". Valid range from " + (Containers.CONTAINER_ID_MIN +1) + " to " +
                                                   Containers.CONTAINER_ID_MAX;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }

                        if ((newRwCid <= rwCidAllocator.getCurrentId()) && (newRwGenerationId == curCidGenNum)) {
                            String errorMsg = "Invalid cid " + newRwCid +
                                                 " specified for " + "cldb.cidgenerator.min.containerid" +
                                                 ". Valid value has to be greater than " + rwCidAllocator.getCurrentId();
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }

                        if (LOG.isWarnEnabled()) {
                            LOG.warn("New RW Cid Cursor changed to:" +
                                     newRwCid + "." + newRwGenerationId + " from old value:" +
                                     rwCidAllocator.getCurrentId() + "." + curCidGenNum);
                        }
                        rwCidTupleChanged = true;
                    }

                    // Same rules as the RW tuple, but checked against the snapshot allocator and
                    // its range. newMinSnapCid is shared with cldb.min.snap.containerid. That key
                    // needs CID reuse not in effect and this one needs it in effect, so both can
                    // never pass in one request.
                    if (key.equalsIgnoreCase("cldb.cidgenerator.min.snap.containerid")) {
                        if (!conf.isCidReuseFeatureEnabled() || !conf.isCidReuseInEffect()) {
                            String errorMsg = "Cannot change CIDGenerationMinSnap without CID Reuse feature in effect";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }

                        int curCidGenNum = snapcidAllocator.getCurrentGenerationId();

                        int idx = value.indexOf('.');
                        if (idx == -1) {
                            try {
                                newMinSnapCid = Integer.parseInt(value);
                                newSnapGenerationId = curCidGenNum;
                            } catch (NumberFormatException nfe) {
                                String errorMsg = "key " + key + " has invalid value " + value +
                                                   ". Valid value shall be a tuple of form cid.generationNumber";
                                return resp.setStatus(22).setErrorString(errorMsg).build();
                            }
                        } else {
                            try {
                                newMinSnapCid = Integer.parseInt(value.substring(0, idx));
                                newSnapGenerationId = Integer.parseInt(value.substring(idx + 1));
                            } catch (NumberFormatException nfe) {
                                String errorMsg = "key " + key + " has invalid value " + value +
                                                   ". Valid value shall be a numeric tuple of form cid.generationNumber";
                                return resp.setStatus(22).setErrorString(errorMsg).build();
                            }
                        }

                        if (newSnapGenerationId < curCidGenNum) {
                            String errorMsg = "Invalid generation id " + newSnapGenerationId +
                                              " specified for cldb.cidgenerator.min.snap.containerid" +
                                              ". Valid value has to be greater than " + curCidGenNum;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        if (newMinSnapCid < SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN +1 ||
                            newMinSnapCid > SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX) {
                            String errorMsg = "Invalid cid " + newMinSnapCid +
                                                 " specified for cldb.cidgenerator.min.snap.containerid" +
                                                 ". Valid range from " + (SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN +1) + " to " +
                                                   SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }

                        if ((newMinSnapCid <= snapcidAllocator.getCurrentId()) && (newSnapGenerationId == curCidGenNum)) {
                            String errorMsg = "Invalid cid " + newMinSnapCid +
                                                 " specified for cldb.cidgenerator.min.snap.containerid" +
                                                 ". Valid value has to be greater than " + snapcidAllocator.getCurrentId();
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }

                        snapCidTupleChanged = true;
                    }

                    // The auditor ACE only has to convert to postfix; the result is discarded. The
                    // flag makes the policy servers get the new auditors after the store.
                    if (key.equalsIgnoreCase("cldb.pbs.auditors")) {
                        try {
                            AceHelper.toPostfix(value);
                            pbsAuditorAceChanged = true;
                        } catch (IOException ex) {
                            return resp.setStatus(22).build();
                        }
                    }

                }

                // Feature flags below are one-way: once enabled they cannot be set back to 0.
                // Prerequisites are checked against the features already enabled in conf, not
                // against other keys in the same request. Enabling DBAceSupport and
                // DBBulkLoadSupport together in one request therefore fails for the bulk load key.
                if (key.equalsIgnoreCase("mfs.feature.sealfile.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.sealFileFeatureEnabled() && val == 0) {
                        LOG.debug("Config set: cannot disable SealFile once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.devicefile.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.deviceFileFeatureEnabled() && val == 0) {
                        LOG.debug("Config set: cannot disable DeviceFile once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.fastacr.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.fastACRFeatureEnabled() && val == 0) {
                        LOG.debug("Config set: cannot disable FastACRSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.rwmirror.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.rwMirrorFeatureEnabled() && val == 0) {
                        LOG.debug("Config set: cannot disable RwMirrorSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.volume.upgrade")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.holeMapUpgradeFeatureEnabled() && val == 0) {
                        LOG.debug("Config set: cannot disable HoleMapUpgrade once enabled");
                        return resp.setStatus(22).build();
                    }
                    // The volume upgrade feature also needs RW mirror support already enabled.
                    if (!conf.rwMirrorFeatureEnabled() && (val == 1)) {
                        String errorMsg = "Invalid value " + val + ". " +
                                          "mfs.feature.rwmirror.support" +
                                          " should be enabled for this feature";
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.spillv2.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbSpillV2FeatureEnabled() && val == 0) {
                        LOG.debug("Config set: cannot disable DBSpillV2 once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.ace.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbAceSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable DBAceSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.filecipherbit.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.fileCipherBitSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable FileCipherBitSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }

                if (key.equalsIgnoreCase("mfs.feature.sercmd.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.serializedCmdEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable serialized command support once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.regionmerge.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbRegionMergeSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable DBRegionMergeSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.bulkload.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbBulkLoadSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable DBBulkLoadSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        if (!conf.dbAceSupportFeatureEnabled()) {
                            String errorMsg = "Cannot enable DBBulkLoadSupport without enabling DBAceSupport";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        enabledFeaturesChanged = true;
                    }
                }

                if (key.equalsIgnoreCase("mfs.feature.fileace.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.fileAceSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable FileAceSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.audit.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.auditSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable auditSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.repl.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbReplSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable DBReplSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        if (!conf.dbAceSupportFeatureEnabled()) {
                            String errorMsg = "Cannot enable DBReplSupport without enabling DBAceSupport";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.streams.v6.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbStreamsV6SupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable DBStreamsV6Support once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        if (!conf.dbReplSupportFeatureEnabled() ||
                                !conf.dbJsonSupportFeatureEnabled()) {
                            String errorMsg = "Cannot enable DBStreamsV6Support without enabling DBReplSupport and DBJsonSupport";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.streams.v6dot1.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbStreamsV6dot1SupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable DBStreamsV6dot1Support once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        if (!conf.dbStreamsV6SupportFeatureEnabled()) {
                            String errorMsg = "Cannot enable DBStreamsV6dot1Support without enabling DBStreamsV6Support";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.streams.connect.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.streamsConnectSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable StreamsConnectSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        if(!conf.dbJsonSupportFeatureEnabled()){
                            String errorMsg = "Cannot enable StreamsConnectSupport without enabling DBJsonSupport";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.json.support")) {
                    val = Integer.parseInt(param.getValues());
                    // Unlike the other feature keys, any value but 1 is refused once JSON support
                    // is on. Enabling it needs the v3 features and the ACE, bulk load and
                    // replication features to be on already.
                    if (conf.dbJsonSupportFeatureEnabled() && val != 1) {
                        LOG.debug("Config set: cannot disable DBJsonSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        if (!conf.v3FeaturesEnabled() ||
                                !conf.dbAceSupportFeatureEnabled() ||
                                !conf.dbBulkLoadSupportFeatureEnabled() ||
                                !conf.dbReplSupportFeatureEnabled()) {
                            String errorMsg = "Cannot enable DBJsonSupport without enabling the v3 features and DBAceSupport, " +
                                    "DBBulkLoadSupport and DBReplSupport.";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        enabledFeaturesChanged = true;
                    }
                }

                // Any value for a new-feature key marks the enabled list as changed. The key is
                // lowercased for the rest of this iteration. Collected sub-features are stored
                // with value 1 after the main parameters.
                if (conf.isNewFeature(key)) {
                    enabledFeaturesChanged = true;
                    key = key.toLowerCase();
                    val = Integer.parseInt(param.getValues());
                    if (conf.isV2FeatureString(key)) {
                        if (conf.v2FeaturesEnabled() && val == 0) {
                            LOG.debug("Config set: cannot disable v2 features once enabled");
                            return resp.setStatus(22).build();
                        }
                        if (val == 1) {
                            List<String> tmp = conf.getSubFeatures(key);
                            if(tmp != null) {
                                subFeatures.addAll(tmp);
                            }
                        }
                    }
                    if (conf.isV3FeatureString(key)) {
                        if (conf.v3FeaturesEnabled() && val == 0) {
                            LOG.debug("Config set: cannot disable v3 features once enabled");
                            return resp.setStatus(22).build();
                        }
                        if (!conf.v3FeaturesEnabled() && val == 1) {
                            // enabling v3 also enables all v2 features and the features listed below
                            List<String> tmp = conf.getSubFeatures(key);
                            if (tmp != null) {
                                subFeatures.addAll(tmp);
                            }
                            tmp = conf.getSubFeatures("cldb.v2.features.enabled");
                            subFeatures.addAll(tmp);
                            subFeatures.add("bulk.container.create.support");
                            subFeatures.add("mfs.feature.devicefile.support");
                            subFeatures.add("mfs.feature.fastacr.support");
                            subFeatures.add("mfs.feature.db.spillv2.support");
                            subFeatures.add("mfs.feature.db.ace.support");
                            subFeatures.add("mfs.feature.db.regionmerge.support");
                            subFeatures.add("mfs.feature.filecipherbit.support");
                            subFeatures.add("mfs.feature.sercmd.support");
                            subFeatures.add("mfs.feature.db.bulkload.support");
                            subFeatures.add("mfs.feature.db.repl.support");
                            subFeatures.add("mfs.feature.db.streams.v6.support");
                            subFeatures.add("mfs.feature.db.streams.v6dot1.support");
                            subFeatures.add("mfs.feature.fileace.support");
                            subFeatures.add("mfs.feature.db.json.support");
                        }
                    }
                }
                // validateDiskBalancerParameters reports a problem by setting a non-zero status on
                // resp, which is checked immediately.
                validateDiskBalancerParameters(key, param, resp);
                if(resp.getStatus() != 0) {
                    return resp.build();
                }

                if (conf.isMaprUserFeature(key)) {
                    maprUserInfoChanged = true;
                }

                // Audit keys are accepted only while the audit feature is enabled. Retention and
                // volume size must be positive.
                String auditErrorMsg = "Audit configuration can be set only if audit "
                    + " feature is enabled";
                // Audit parameters are accepted only when the audit feature is enabled
                if (key.equalsIgnoreCase("mapr.audit.data.access")) {
                    if (!conf.auditSupportFeatureEnabled()) {
                        LOG.debug(auditErrorMsg);
                        return resp.setStatus(22).setErrorString(auditErrorMsg).build();
                    }
                    auditDataChanged = true;
                }
                if (key.equalsIgnoreCase("mapr.audit.cluster.mgmt.ops")) {
                    if (!conf.auditSupportFeatureEnabled()) {
                        LOG.debug(auditErrorMsg);
                        return resp.setStatus(22).setErrorString(auditErrorMsg).build();
                    }
                    // Using this above param to decide whether to force audit although Audit for that operation is disabled
                    auditRecord.setForceAudit(true);
                }
                if (key.equalsIgnoreCase("mapr.audit.data.retention.days") ||
                    key.equalsIgnoreCase("mapr.audit.cluster.retention.days") ||
                    key.equalsIgnoreCase("mapr.audit.data.volume.size.mb") ||
                    key.equalsIgnoreCase("mapr.audit.cluster.volume.size.mb")) {
                    if (!conf.auditSupportFeatureEnabled()) {
                        LOG.debug(auditErrorMsg);
                        return resp.setStatus(22).setErrorString(auditErrorMsg).build();
                    }
                    val = Integer.parseInt(param.getValues());
                    if (val <= 0) {
                        LOG.debug("Invalid Audit configuration value " +  val );
                        return resp.setStatus(22).build();
                    }
                }
                if (key.equalsIgnoreCase("mapr.audit.data.retention.days")) {
                    auditLogRetentionDaysChanged = true;
                }

                if (key.equalsIgnoreCase("cldb.mfs.heartbeat.timeout.multiple")) {
                    hbTimeoutIntervalChanged = true;
                }
                // Accepted range is 108 through 130.
                if (key.equalsIgnoreCase("mfs.high.memory.alarm.threshold")) {
                    val = Integer.parseInt(param.getValues());
                    if (val > 130 || val < 108) {
                        optErrorMsg = "mfs.high.memory.alarm.threshold" +
                                " can only be set in the range of 108 to 130 ";
                        LOG.debug(optErrorMsg);
                        return resp.setStatus(22).setErrorString(optErrorMsg).build();
                    }
                    highMemoryAlarmThresholdChanged = true;
                }
                if (key.equalsIgnoreCase("cldb.mfs.allow.volmount.onroot")) {
                    val = Integer.parseInt(param.getValues());
                    if(val !=0 && val != 1) {
                        String errorMsg = "Invalid value " + val + ".  can only be set either 1 or 0";
                        LOG.debug(errorMsg);
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    allowVolMountOnRootChanged = true;
                }
                if (key.equalsIgnoreCase("mfs.disable.metrics.compression")) {
                    val = Integer.parseInt(param.getValues());
                    if (val != 0 && val != 1) {
                        String errorMsg = "Invalid value " + val + ".  can only be set either 1 or 0";
                        LOG.debug(errorMsg);
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    disableMetricsCompressionChanged = true;
                }
                if (key.equalsIgnoreCase("mfs.enable.audit.as.stream")) {
                    val = Integer.parseInt(param.getValues());
                    if (val != 0 && val != 1) {
                        String errorMsg = "Invalid value " + val + ".  can only be set either 1 or 0";
                        LOG.debug(errorMsg);
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    enableAuditAsStreamChanged = true;
                }
                if (key.equalsIgnoreCase("mfs.use.container.modification.history")) {
                    val = Integer.parseInt(param.getValues());
                    if (val != 0 && val != 1) {
                        LOG.debug("Invalid Container Modification History value " + val);
                        return resp.setStatus(22).build();
                    }
                    // The flag is raised only when the requested history setting differs from the
                    // current one, so re-sending the same value sends nothing to the nodes.
                    int curVal = conf.getCMHStatus() ? 1 : 0;
                    if (val != curVal) {
                        containerModificationHistoryStatusChanged = true;
                    }
                }

                // Accepted range is 0 through 9.
                if (key.equalsIgnoreCase("mfs.container.delete.throttle.factor")) {
                    val = Integer.parseInt(param.getValues());
                    if (val > 9 || val < 0) {
                        optErrorMsg = "mfs.container.delete.throttle.factor" +
                                " can only be set in the range of 0 to 9 ";
                        LOG.debug(optErrorMsg);
                        return resp.setStatus(22).setErrorString(optErrorMsg).build();
                    }
                    containerDeleteThrottleFactorChanged = true;
                }
                if (key.equalsIgnoreCase("mfs.critical.resync.factor")) {
                    val = Integer.parseInt(param.getValues());
                    if (val <= 0) {
                        String errMsg = "mfs.critical.resync.factor" +
                                " should be set to either 0 or 1";
                        LOG.debug(errMsg);
                        return resp.setStatus(22).setErrorString(errMsg).build();
                    }
                    criticalResyncFactorChanged = true;
                }
                if (key.equalsIgnoreCase("mfs.resync.disk.throttle.factor")) {
                    val = Integer.parseInt(param.getValues());
                    if (val <= 0) {
                        String errMsg = "mfs.resync.disk.throttle.factor" +
                                " should be greater than 0";
                        LOG.debug(errMsg);
                        return resp.setStatus(22).setErrorString(errMsg).build();
                    }
                    resyncDiskThrottleFactorChanged = true;
                }
                if (key.equalsIgnoreCase("mfs.resync.network.throttle.factor")) {
                    val = Integer.parseInt(param.getValues());
                    if (val <= 0) {
                        String errMsg = "mfs.resync.network.throttle.factor" +
                                " should be greater than 0";
                        LOG.debug(errMsg);
                        return resp.setStatus(22).setErrorString(errMsg).build();
                    }
                    resyncNetworkThrottleFactorChanged = true;
                }

                if (key.equalsIgnoreCase("mfs.db.max.rowsize.kb")) {
                    dBMaxRowSizeChanged=true;
                }
                if (key.equalsIgnoreCase("mfs.db.activityreport.interval.secs")) {
                    dbVolumeARIntervalSecsChanged=true;
                }
                if (key.equalsIgnoreCase("mfs.db.parallel.copyregions")) {
                    dbParallelCopyRegionsChanged=true;
                }
                if (key.equalsIgnoreCase("mfs.db.parallel.copytables")) {
                    dbParallelCopyTablesChanged=true;
                }
                if (key.equalsIgnoreCase("mfs.db.parallel.replicasetups")) {
                    dbParallelReplicaSetupsChanged=true;
                }
                if (key.equalsIgnoreCase("mfs.db.copy.networkio.throttlefactor")) {
                    dbCopyNetworkIOThrottleFactorChanged=true;
                }
                if (key.equalsIgnoreCase("mfs.db.enable.copy.optimization")) {
                    val = Integer.parseInt(param.getValues());
                    if (val > 1) {
                        optErrorMsg = "mfs.db.enable.copy.optimization" +
                                " can only be set to 0 or 1";
                        LOG.debug(optErrorMsg);
                        return resp.setStatus(22).setErrorString(optErrorMsg).build();
                    }
                    dbEnableCopyOptimizationChanged=true;
                }
                // The first squash or reject key seen starts from both current values. A request
                // setting only one of them is therefore still checked against the other's stored
                // value after the loop. Example: with reject already 1, setting squash to 1 is
                // refused.
                if (conf.isSquashRootFeature(key) || conf.isRejectRootFeature(key)) {
                    if (conf.isFeatureEnabled("cldb.feature.mapr.user.enabled") == false) {
                        LOG.debug("Config set: value for SquashRoot/RejectRoot " +
                                  "can be set only after MaprUser is enabled.");
                        return resp.setStatus(22).build();
                    }
                    if (!rootStateChanged) {
                        newSquashRootValue = conf.cldbSquashRoot();
                        newRejectRootValue = conf.cldbRejectRoot();
                        rootStateChanged = true;
                    }
                    if (conf.isSquashRootFeature(key)) {
                        newSquashRootValue = Integer.valueOf(param.getValues());
                    }
                    if (conf.isRejectRootFeature(key)) {
                        newRejectRootValue = Integer.valueOf(param.getValues());
                    }
                }
                // The cache refresh intervals must be positive and are sent to the NFS servers
                // after the store.
                if (key.equalsIgnoreCase("cldb.nfs.refresh.cidcache.secs")) {
                    val = Integer.parseInt(param.getValues());
                    if (val <= 0) {
                        LOG.debug("Config set: value for " + "cldb.nfs.refresh.cidcache.secs" + " should be > 0");
                        return resp.setStatus(22).build();
                    }
                    nfsCidCacheRefreshSecsChanged = true;
                } else if (key.equalsIgnoreCase("cldb.nfs.refresh.volcache.secs")) {
                    val = Integer.parseInt(param.getValues());
                    if (val <= 0) {
                        LOG.debug("Config set: value for " + "cldb.nfs.refresh.volcache.secs" + " should be > 0");
                        return resp.setStatus(22).build();
                    }
                    nfsVolCacheRefreshSecsChanged = true;
                } else if (key.equalsIgnoreCase("cldb.acr.threadpool.backlog")) {
                    acrBacklogChanged = true;
                }

                // One key drives two flags. The new interval is compared with both the POSIX
                // client and the S3 server heartbeat settings, and each peer is told only if its
                // own value differs. The minimum is 5 seconds.
                if (key.equalsIgnoreCase("cldb.posix.client.heartbeat.seconds")) {
                    try {
                        Integer newHbInterval = Integer.parseInt(param.getValues());
                        if (newHbInterval < 5) {
                            resp.setErrorString("Posix client Heartbeat can't be set to less than 5 seconds");
                            resp.setStatus(22);
                            return resp.build();
                        }
                        if (newHbInterval != conf.getParamPosixClientHeartbeatSeconds()) {
                            LOG.info("Posix client heartbeat interval changed to {} seconds", newHbInterval);
                            posixClientHeartBeatIntervalChanged = true;
                        }
                        if (newHbInterval != conf.getParamS3ServerHeartbeatSeconds()) {
                            LOG.info("s3 server heartbeat interval changed to {} seconds", newHbInterval);
                            s3ServerHeartBeatIntervalChanged = true;
                        }

                    }catch (NumberFormatException e){
                        LOG.error("Error parsking key: {}", key);
                        return resp.setStatus(22).build();
                    }
                }

                // Any value other than "1" turns fast failover off. The mode is applied to
                // topology only after the store.
                if (key.equalsIgnoreCase("mfs.feature.fastfailover")) {
                    isFastFailoverMode = new Boolean(param.getValues().equalsIgnoreCase("1"));
                }
                // These multi-MFS values have lower bounds only. Any accepted change refreshes the
                // MFS instance info after the store.
                if (key.equalsIgnoreCase("multimfs.numdisks.perinstance")) {
                    int numDisksPerInstance = Integer.parseInt(param.getValues());
                    if (numDisksPerInstance < 1) {
                        LOG.error("Invalid value specified for " +
                                  "multimfs.numdisks.perinstance" +
                                  ". Must be greater than or equal to 1");
                        return resp.setStatus(22).build();
                    }
                    mfsInstanceInfoUpdated = true;
                }
                if (key.equalsIgnoreCase("multimfs.numsps.perinstance")) {
                    int numSpsPerInstance = Integer.parseInt(param.getValues());
                    if (numSpsPerInstance < 0) {
                        LOG.error("Invalid value specified for " +
                                  "multimfs.numsps.perinstance" +
                                  ". Must be greater than or equal to 0");
                        return resp.setStatus(22).build();
                    }
                    mfsInstanceInfoUpdated = true;
                }
                if (key.equalsIgnoreCase("multimfs.numinstances.pernode")) {
                    int numInstancesPerNode = Integer.parseInt(param.getValues());
                    if (numInstancesPerNode < 0) {
                        LOG.error("Invalid value specified for " +
                                  "multimfs.numinstances.pernode" +
                                  " should not be less than 0");
                        return resp.setStatus(22).build();
                    }
                    mfsInstanceInfoUpdated = true;
                }
                if (key.equalsIgnoreCase("multimfs.memory.perinstance")) {
                    int memoryPerInstance = Integer.parseInt(param.getValues());
                    if (memoryPerInstance <= 0) {
                        LOG.error("Invalid value specified for " +
                                  "multimfs.memory.perinstance" +
                                  ". Must be greater than 0");
                        return resp.setStatus(22).build();
                    }
                    mfsInstanceInfoUpdated = true;
                }
                // Accepted range is 0 through Rpc.MAX_RPC_THREADS_PER_INSTANCE.
                if (key.equalsIgnoreCase("cldb.max.mfs.rpcport.in.lookup")) {
                    try {
                        int numMFSPorts = Integer.parseInt(param.getValues());
                        if ((numMFSPorts < 0) || (numMFSPorts > Rpc.MAX_RPC_THREADS_PER_INSTANCE)) {
                            LOG.error("Invalid value specified for " +
                                      "cldb.max.mfs.rpcport.in.lookup" +
                                      ". Must be a number from 0 through " +
                                      Rpc.MAX_RPC_THREADS_PER_INSTANCE);
                            return resp.setStatus(22).build();
                        }
                    } catch (NumberFormatException e) {
                        LOG.error("Invalid value specified for " + "cldb.max.mfs.rpcport.in.lookup" +
                                ". Must be a number from 0 through 4" +
                                 Rpc.MAX_RPC_THREADS_PER_INSTANCE);
                        return resp.setStatus(22).build();
                    }
                }
                if (key.equalsIgnoreCase("pernode.numcntrs.alarm.thr")) {
                    int numCntrsAlarmThreshold = Integer.parseInt(param.getValues());
                    if (numCntrsAlarmThreshold < 0) {
                        LOG.error("Invalid value specified for " +
                                  "pernode.numcntrs.alarm.thr" +
                                  ". Must be greater than or equal to 0");
                        return resp.setStatus(22).build();
                    }
                }

                // The ticket duration keys keep duration >= 60, duration <= max, duration <=
                // renew, max <= renew max and renew <= renew max. Each key is checked against the
                // values already in conf, not against other keys in the same request. Example:
                // with duration 3600, setting renew to 1800 fails.
                if (key.equalsIgnoreCase("cldb.security.user.ticket.duration.seconds")) {
                        int duration = Integer.parseInt(param.getValues());
                        int maxDuration = conf.securityUserTicketMaxDurationSeconds();
                        int renewDuration = conf.securityUserTicketRenewDurationSeconds();
                        if (duration < 60) {
                                String errMsg = "Default ticket duration cannot be less than 60 " +
                                                "seconds";
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                        if (duration > maxDuration) {
                                String errMsg = "Default ticket duration " + duration +
                                                " is greater than max ticket duration " + maxDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                        if (duration > renewDuration) {
                                String errMsg = "Default ticket duration " + duration +
                                                " is greater than default renew duration " + renewDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                }
                if (key.equalsIgnoreCase("cldb.security.user.ticket.max.duration.seconds")) {
                        int maxDuration = Integer.parseInt(param.getValues());
                        int duration = conf.securityUserTicketDurationSeconds();
                        if (duration > maxDuration) {
                                String errMsg = "Default ticket duration " + duration +
                                                " is greater than max ticket duration " + maxDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                        int renewMaxDuration = conf.securityUserTicketRenewMaxDurationSeconds();
                        if (maxDuration > renewMaxDuration) {
                                String errMsg = "Max ticket duration " + maxDuration +
                                                " is greater than max renew duration " + renewMaxDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                }
                if (key.equalsIgnoreCase("cldb.security.user.ticket.renew.duration.seconds")) {
                        int renewDuration = Integer.parseInt(param.getValues());
                        int renewMaxDuration = conf.securityUserTicketRenewMaxDurationSeconds();
                        int duration = conf.securityUserTicketDurationSeconds();
                        if (renewDuration > renewMaxDuration) {
                                String errMsg = "Default ticket renew duration " + renewDuration +
                                                " is greater than max ticket renew duration " + renewMaxDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                        if (duration > renewDuration) {
                                String errMsg = "Default ticket duration " + duration +
                                                " is greater than renew ticket duration " + renewDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                }
                if (key.equalsIgnoreCase("cldb.security.user.ticket.renew.max.duration.seconds")) {
                        int renewMaxDuration = Integer.parseInt(param.getValues());
                        int renewDuration = conf.securityUserTicketRenewDurationSeconds();
                        if (renewDuration > renewMaxDuration) {
                                String errMsg = "Default ticket renew duration " + renewDuration +
                                                " is greater than max ticket renew duration " + renewMaxDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                        int maxDuration = conf.securityUserTicketMaxDurationSeconds();
                        if (maxDuration > renewMaxDuration) {
                                String errMsg = "Max ticket duration " + maxDuration +
                                                " is greater than max renew duration " + renewMaxDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                }
                if (key.equalsIgnoreCase("cldb.assigncache.inactivity.threshold")) {
                        int value = Integer.parseInt(param.getValues());
                        if(value < 0){
                                return resp.setStatus(22).setErrorString("Invalid value for assign cache inactvitiy threshold. Specify a non-negative value in minutes").build();
                        }
                        LOG.debug("Updating cldb assignCache inactivity threhold to "+value+" minutes");
                }
                if (key.equalsIgnoreCase("cldb.fs.reregistration.wait.time")) {
                        int value = Integer.parseInt(param.getValues());
                        if(value < 0){
                                return resp.setStatus(22).setErrorString("Invalid value for wait time for fileservers re-registration. Specify a non-negative value in minutes").build();
                        }
                        LOG.debug("Updating wait time for fileservers re-registration to "+value+" minutes");
                }
                if (key.equalsIgnoreCase("mapr.smtp.sender.email")){
                        String email = param.getValues();
                        Pattern emailPattern = Pattern.compile(".+@.+\\.[a-z]+");
                        Matcher m = emailPattern.matcher(email);
                        if(!m.matches())
                                return resp.setStatus(22).setErrorString("Invalid email specified for mapr.smtp.sender.email").build();

                }
                if (key.equalsIgnoreCase("mapr.smtp.sslrequired")) {
                        sslRequired = param.getValues().equalsIgnoreCase("true");
                }
                if (key.equalsIgnoreCase("mapr.smtp.tlsrequired")) {
                        tlsRequired = param.getValues().equalsIgnoreCase("true");
                }
                // Only "true" or "false", in any case. The gateways are marked to receive the flag
                // after the store.
                if (key.equalsIgnoreCase("mastgateway.disable.sharding")) {
                        String disableShardingValue = param.getValues();
                        if(!disableShardingValue.equalsIgnoreCase("true") && !disableShardingValue.equalsIgnoreCase("false"))
                                return resp.setStatus(22).setErrorString("Invalid value specified for mastgateway.disable.sharding").build();
                        sendParamDisableSharding = true;
                }
                // The billing handler is notified during validation, before the new value reaches
                // conf or the kvstore. The proxy port key appears in both lists, so it triggers
                // both callbacks.
                if (key.equalsIgnoreCase("cldb.usage.report.socket.timeout.secs") ||
                        key.equalsIgnoreCase("cldb.usage.report.connect.timeout.secs")||
                        key.equalsIgnoreCase("cldb.usage.connect.request.timeout.secs") ||
                        key.equalsIgnoreCase("cldb.usage.report.proxy.port") ||
                        key.equalsIgnoreCase("cldb.usage.report.renewcreds.secs")) {
                        billingHandler.onHttpRequestTimersChanged();
                }
                if (key.equalsIgnoreCase("cldb.usage.report.retry.interval.secs") ||
                        key.equalsIgnoreCase("cldb.usage.report.retry.count")||
                        key.equalsIgnoreCase("cldb.usage.report.reattempt.interval.secs") ||
                        key.equalsIgnoreCase("cldb.usage.report.proxy.port")) {
                        billingHandler.onRetryConfigChanged();
                }
                // Accepted range is 0 through 45 inclusive, and a value that cannot be parsed gets
                // its own message. Both the billing and key service handlers are notified before
                // the value is stored.
                if (key.equalsIgnoreCase("cldb.license.grace.period")) {
                        try {
                                int value = Integer.parseInt(param.getValues());
                                if(value < 0 || value > 45)
                                        return resp.setStatus(22).setErrorString("Invalid value specified for cldb.license.grace.period" + "value should be in range (0,45]").build();
                        }
                        catch(Exception e) {
                                return resp.setStatus(22).setErrorString("Could not parse value for key cldb.license.grace.period").build();
                        }
                        billingHandler.onLicenseGracePeriodChanged();
                        keyServiceHandler.onLicenseGracePeriodChanged();
                }
                if (key.equalsIgnoreCase("cldb.keycloak.cache.expiry")) {
                        try {
                                int value = Integer.parseInt(param.getValues());
                                if(value < 0)
                                        return resp.setStatus(22).setErrorString("Invalid value specified for cldb.license.grace.period").build();
                        }
                        catch(Exception e) {
                                return resp.setStatus(22).setErrorString("Could not parse value for key cldb.license.grace.period").build();
                        }
                }

                if (key.equalsIgnoreCase("cldb.usage.export.email.hpeaddr")) {
                    billingHandler.onUsageExportHpeEmailAddrChanged();
                }

                if (key.equalsIgnoreCase("cldb.usage.report.uploadafterrenew.secs")||
                        key.equalsIgnoreCase("cldb.usage.report.upload.interval.secs")) {
                        billingHandler.onWaitTimesForConnModeChanged();
                }

                // The key service is told the new enable value during validation. No range check
                // is made on it here.
                if (key.equalsIgnoreCase("cldb.key.svc.enabled")) {
                    val = Integer.parseInt(param.getValues());
                    onKeyServiceEnableChanged(val);
                }

                if (key.equalsIgnoreCase("cldb.key.svc.socket.timeout.secs") ||
                        key.equalsIgnoreCase("cldb.key.svc.connect.timeout.secs")||
                        key.equalsIgnoreCase("cldb.usage.svc.connect.request.timeout.secs") ||
                        key.equalsIgnoreCase("cldb.key.svc.proxy.port") ||
                        key.equalsIgnoreCase("cldb.key.svc.renewcreds.secs")) {
                        keyServiceHandler.onHttpRequestTimersChanged();
                }
                if (key.equalsIgnoreCase("cldb.key.svc.retry.interval.secs") ||
                        key.equalsIgnoreCase("cldb.key.svc.retry.count")||
                        key.equalsIgnoreCase("cldb.key.svc.reattempt.interval.secs") ||
                        key.equalsIgnoreCase("cldb.key.svc.proxy.port")) {
                        keyServiceHandler.onRetryConfigChanged();
                }
                if (key.equalsIgnoreCase("cldb.mastgateway.kvscan.error.report.seconds") ||
                    key.equalsIgnoreCase("cldb.mastgateway.kvscan.error.retry.seconds"))     {
                    tierGatewayHandler.kvScanErrorTimersChanged();
                }
                if (key.equalsIgnoreCase("cldb.mastgateway.fcr.enabled") ||
                    key.equalsIgnoreCase("cldb.mastgateway.fcr.interval.secs")) {
                    tierGatewayHandler.fcrConfigChanged();
                }
                if (key.equalsIgnoreCase("cldb.mastgateway.num.vouchers.max") ||
                    key.equalsIgnoreCase("cldb.mastgateway.num.offload.vouchers") ||
                    key.equalsIgnoreCase("cldb.mastgateway.num.recall.vouchers")) {
                    tierGatewayHandler.shardVoucherConfigChanged();
                }
                if (key.equalsIgnoreCase("mastgateway.offload.opt.largenuminodes") ||
                    key.equalsIgnoreCase("mastgateway.offload.opt.largenuminodes.mindatamb") ||
                    key.equalsIgnoreCase("mastgateway.ctc.opt.largenuminodes.enabled") ||
                    key.equalsIgnoreCase("mastgateway.recallexp.opt.largenuminodes.enabled") ||
                    key.equalsIgnoreCase("mastgateway.ctc.opt.largenuminodes.threshmb") ||
                    key.equalsIgnoreCase("mastgateway.recallexp.opt.largenuminodes.minpurgemb") ||
                    key.equalsIgnoreCase("mastgateway.recallexp.opt.enabled") ||
                    key.equalsIgnoreCase("mastgateway.recallexp.opt.minpurgemb") ||
                    key.equalsIgnoreCase("mastgateway.ctc.opt.largenuminodes.skipqualifiedctrs.enabled")) {
                    tierGatewayHandler.largeNumInodesConfigChanged();
                }
                if (key.equalsIgnoreCase("cldb.tierop.failure.count.foralarm") &&
                    Integer.parseInt(param.getValues()) <= 0) {
                    return resp.setStatus(22).setErrorString("Invalid value specified for " + "cldb.tierop.failure.count.foralarm").build();
                }
            }
            // The SSL and TLS flags are compared after the loop because the two keys may arrive in
            // either order. Only values present in this request are seen here.
            if ((sslRequired && tlsRequired) ) {
                return resp.setStatus(22).setErrorString("mapr.smtp.sslrequired and mapr.smtp.tlsrequired can not be true together.").build();
            }

            // Squash root and reject root are mutually exclusive. This check uses the merged
            // request and stored values.
            if (rootStateChanged) {
                if (newSquashRootValue > 0 && newRejectRootValue > 0) {
                    LOG.debug("Config set: both SquashRoot and RejectRoot cannot be enabled.");
                    return resp.setStatus(22).build();
                }
            }
            // smtpEncAlgo becomes non-empty only after the password has been decrypted with the
            // client key and re-encrypted. The store pass uses that as the signal to write the
            // SMTP settings. A failure here returns status 11, not the 10003 of the test path.
            if (smtpcreds != null) {
              // re-encrypt the SMTP password with a freshly generated key before storing it
              if(smtpcreds.getAlgoType() == CLDBProto.PasswordConfiguration.AlgorithmType.AES256 ) {
                smtpEncAlgo = smtpcreds.getAlgoType().name();
                try {
                  String pass = EmailUtil.aesDecrypt(smtpcreds.getEncPass(), smtpcreds.getEncKey());
                  SecretKey secretKey = EmailUtil.getEncryptionKey(256);
                  smtpPass = EmailUtil.aesEncrypt(pass, secretKey);
                  smtpEncKey = new Base64().encodeToString(secretKey.getEncoded());
                 } catch (Exception e) {
                   LOG.error("config save: Failed to decode/encode smtp password.", e);
                   LOG.error("Stack Trace: " + e.getStackTrace());
                   return resp.setStatus(11).build();
                }
              } else {
                         String errorString = "Invalid algorithm " + smtpcreds.getAlgoType().name() +" used for encryption";
                         LOG.error(errorString);
                         return resp.setStatus(22).setErrorString(errorString).build();
              }
             }
            // Store pass. It runs only once every parameter has been validated. Values go into
            // conf in memory and are collected into paramsTstore, which is persisted as one batch
            // below.
            for (CLDBProto.CLDBConfigParams.CLDBConfigParam param : req.getParams().getParamsList()) {
                String key = param.getKeys();
                // These keys are never written through this path, even under the override.
                if (key.equalsIgnoreCase("mapr.fs.permissions.superuser") ||
                    key.equalsIgnoreCase("mapr.eula.user") ||
                    key.equalsIgnoreCase("mapr.eula.time")) {
                    continue;
                }
                // Without the override, the cidgenerator tuples are not stored as properties. They
                // take effect only through the allocator seeding after the store. Under the
                // override they are stored, and that seeding is skipped instead.
                if(!conf.ENGG_MANUAL_OVERRIDE &&
                   (key.equalsIgnoreCase("cldb.cidgenerator.min.containerid")||
                        key.equalsIgnoreCase("cldb.cidgenerator.min.snap.containerid"))) {
                    continue;
                }
                String value = param.getValues();
                // Under the override each change is logged with old and new values. Both are
                // masked for keys containing "passwd".
                if (conf.ENGG_MANUAL_OVERRIDE && LOG.isWarnEnabled()) {
                    String oldVal = null;
                    Integer iVal = conf.mutableConfigs.get(key);
                    if(iVal != null)
                        oldVal = Integer.toString(iVal);
                    else
                        oldVal = conf.mutableConfigsStrings.get(key);
                    boolean masked = key.indexOf("passwd") >= 0;
                    LOG.warn("Engineering override - " +
                             "key:" + key + ", " +
                             "old-value:" + (masked ? "****" : oldVal) + ", " +
                             "new-value:" + (masked ? "****" : value)
                             );
                }

                if (key.equalsIgnoreCase("skip.sp.offline.on.read.crc.error")) {
                    spOfflineOnCrcChanged=true;
                }

                // Integer-valued keys go through setIntegerValuedVariable, which also receives the
                // collected sub-features. String-valued keys are put in their map. Both are then
                // written as properties below.
                if(conf.mutableConfigs.containsKey(key)) {
                    setIntegerValuedVariable(key, value, param, subFeatures);
                }else if(conf.mutableConfigsStrings.containsKey(key)) {
                    conf.mutableConfigsStrings.put(key, value);
                }

                if (key.equalsIgnoreCase("support.rdma.transport")) {
                    paramSupportRdmaTransportChanged=true;
                }
                if (key.equalsIgnoreCase(CLDBConfiguration.AuditParamForceAuditEnable)) {
                  s3ForceAuditEnableChanged = true;
                }
                if (key.equalsIgnoreCase(CLDBConfiguration.AuditParamRetentionPeriod)) {
                  s3AuditRetentionPeriodChanged = true;
                }
                if (key.equalsIgnoreCase(CLDBConfiguration.AuditParamAlarmingAuditVolumeSize)) {
                   s3AuditVolumeAlarmingSizeChanged = true;
                }
                // This key is handled specially only when its value differs from the stored one.
                // updateNoCompression is called and the node list refresh is requested. The
                // continue keeps it out of conf.setProperty and paramsTstore. An unchanged value
                // falls through to the generic path.
                if (key.equalsIgnoreCase("mapr.fs.nocompression")) {
                    if (!value.equals(conf.getProperty("mapr.fs.nocompression"))) {
                        String oldVal = conf.getProperty("mapr.fs.nocompression");
                        status = updateNoCompression(value);

                        if (status != 0) {
                            return resp.setStatus(status).build();
                        }
                        topology.requestUpdateNoCompressList();
                        KeyValue keyValue = new KeyValue("mapr.fs.nocompression", oldVal,
                            value);
                        auditRecord.addKeyValue(keyValue);
                        continue;
                    }
                }
                if (key.equalsIgnoreCase("mapr.targetversion")) {

                    Matcher m = p.matcher(value);
                    if (!m.matches()) {
                        LOG.debug("Invalid targetVersion " + value);
                        return resp.setStatus(22).build();
                    }

                    String oldTargetVersion = conf.getProperty("mapr.targetversion");
                    status = updateTargetVersion(value, true);

                    if (status != 0) {
                        return resp.setStatus(status).build();
                    }
                    KeyValue keyValue = new KeyValue("mapr.targetversion", oldTargetVersion,
                        value);
                    auditRecord.addKeyValue(keyValue);
                    continue;
                }
                /*
                 * for passwd params, we mask the values
                 * in the audit to hide these passwords.
                 */
                KeyValue keyValue;
                // Audit entries hold the old and new values for other keys. Passwd keys are
                // recorded with empty values.
                if (key.indexOf("passwd") >= 0) {
                    keyValue = new KeyValue(key, "", "");
                } else {
                    keyValue = new KeyValue(key, conf.getProperty(key), value);
                }
                auditRecord.addKeyValue(keyValue);

                // The property is set in memory and the parameter is queued for the single kvstore
                // update after the loop.
                conf.setProperty(key, value);
                paramsTstore.addParams(param);
            }
            // Only one SMTP password is handled per request. If the usage password key was seen
            // anywhere in the request, the usage settings are written; otherwise the sender
            // settings are written and the password alarm is handled.
            if(!smtpEncAlgo.isEmpty()) {
              if(isUsageSMTPConfigSaveRequest)
                updateUsageSmtpConfig(paramsTstore, smtpPass , smtpEncKey, smtpEncAlgo);
              else {
                updateSmtpConfig(paramsTstore, smtpPass , smtpEncKey, smtpEncAlgo);
                handleSmtpPassowrdUpdateAlarm();
              }
            }
            // Sub-features collected while enabling v2 or v3 are set to 1 in the map, in the
            // properties and in the stored batch.
            for (String key : subFeatures) {
                conf.mutableConfigs.put(key, 1);
                conf.setIntegerProperty(key, 1);
                paramsTstore.addParams(CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys(key).setValues("1").build());
            }
            // The whole batch is persisted in one call. On failure conf has already been changed
            // in memory, and none of the notifications below are sent.
            status = tableStore.updateConfig(paramsTstore.build());
            if (status != 0) {
                LOG.error("Failed to update config in kvstore, error: " + status);
                return resp.setStatus(status).build();
            }
            // Nodes are told of feature changes only after the store. The new-features alarm is
            // cleared once v3 is on.
            if (enabledFeaturesChanged) {
                conf.updateEnabledFeaturesList();
                topology.requestSendEnabledFeatures();
                if (conf.v3FeaturesEnabled()) {
                    alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_NEW_FEATURES_DISABLED, null, null);
                }
            }
            if (maprUserInfoChanged) {
                topology.requestUpdateMaprUserInfo();
            }
            // Each cached field on this server is refreshed from conf before topology is asked to
            // push the new value to the nodes.
            if (hbTimeoutIntervalChanged) {
                hbTimeoutMultiple = conf.getHbTimeoutMultiple();
                topology.requestUpdateHbTimeoutMultiple();
            }
            if (highMemoryAlarmThresholdChanged) {
                highMemoryAlarmThreshold = conf.getHighMemoryAlarmThreshold();
                topology.requestUpdateHighMemoryAlarmThreshold();
            }
            if (allowVolMountOnRootChanged) {
                topology.requestUpdateAllowVolMountOnRoot();
            }
            // The DARE alarm is marked pending before it is handled.
            if (dareEnforceChanged) {
                topology.requestUpdateDareEnforce();
                conf.setDareAlarmPending(true);
                conf.handleDareEnforceAlarm();
            }
            if (spOfflineOnCrcChanged) {
                topology.requestUpdateSkipSPOfflineOnReadCrcError();
            }
            if (paramSupportRdmaTransportChanged) {
                topology.requestUpdateParamSupportRdmaTransport();
            }
            if (pbsAccessControlChanged) {
                topology.requestUpdatePbsAccessControl();
            }
            if (pbsAuditorAceChanged) {
                topology.requestUpdatePbsAuditorAce();
            }
            if (pbsAuditOnlyPolicyCheckChanged) {
                topology.requestUpdatePbsAuditOnlyPolicyCheck();
            }
            // Any of the four PBS settings causes the cluster info to be resent to the policy
            // server once.
            if (policyServerRoleChanged || pbsMaxSecurityPolicyChanged ||
                pbsMaxCompositeIdLimitChanged || pbsCppIdThrottleTimeSecChanged) {
                ActivePolicyMap.getInstance().sendClusterInfoToPolicyServer();
            }
            // The S3 servers get the cluster info when audit data settings or the permanent key
            // limit changed.
            if (auditDataChanged || s3MaxPermKeysChanged)
            {
                S3ServerManager.getInstance().sendClusterInfoToS3Server();
            }
            if (disableMetricsCompressionChanged) {
                disableMetricsCompression = conf.getDisableMetricsCompression();
                topology.requestUpdateDisableMetricsCompression();
            }
            if (enableAuditAsStreamChanged) {
                enableAuditAsStream = conf.getEnableAuditAsStream();
                topology.requestUpdateEnableAuditAsStream();
            }
            if (containerModificationHistoryStatusChanged) {
                topology.requestCMHStatusChange();
            }
            if (containerDeleteThrottleFactorChanged) {
                topology.requestContainerDeleteThrottleFactor();
            }
            if (dBMaxRowSizeChanged) {
                dbMaxRowSize = conf.getDBMaxRowSize();
                topology.requestUpdateDBMaxRowSize();
            }
            if (dbVolumeARIntervalSecsChanged) {
                dbVolumeARIntervalSecs = conf.getDBVolumeARIntervalSecs();
                topology.requestUpdateDBVolumeARIntervalSecs();
            }
            if (dbParallelCopyRegionsChanged) {
                dbParallelCopyRegions = conf.getDBParallelCopyRegions();
                topology.requestUpdateDBParallelCopyRegions();
            }
            if (dbParallelCopyTablesChanged) {
                dbParallelCopyTables = conf.getDBParallelCopyTables();
                topology.requestUpdateDBParallelCopyTables();
            }
            if (dbParallelReplicaSetupsChanged) {
                dbParallelReplicaSetups = conf.getDBParallelReplicaSetups();
                topology.requestUpdateDBParallelReplicaSetups();
            }
            if (dbCopyNetworkIOThrottleFactorChanged) {
                dbCopyNetworkIOThrottleFactor = conf.getDBCopyNetworkIOThrottleFactor();
                topology.requestUpdateDBCopyNetworkIOThrottleFactor();
            }
            if (dbEnableCopyOptimizationChanged) {
                dbEnableCopyOptimization = conf.getDBEnableCopyOptimization();
                topology.requestUpdateDBEnableCopyOptimization();
            }
            // A squash or reject root change goes both to the nodes and to the policy server.
            if (rootStateChanged) {
                topology.requestUpdateSquashOrRejectRoot();
                ActivePolicyMap.getInstance().sendClusterInfoToPolicyServer();
            }
            if (nfsCidCacheRefreshSecsChanged) {
                nfsHandler.requestSendNfsCidCacheRefreshSecs();
            }
            if (nfsVolCacheRefreshSecsChanged) {
                nfsHandler.requestSendNfsVolCacheRefreshSecs();
            }
            if (posixClientHeartBeatIntervalChanged) {
                nfsHandler.requestSendPosixClientHeartbeatInterval();
            }

            if (s3ServerHeartBeatIntervalChanged) {
                s3ServerHandler.sendHeartbeatInterval();
            }
            if(paramSupportRdmaTransportChanged) {
                s3ServerHandler.sendSupportRdmaTransport();
                nfsHandler.requestSendSupportRdmaTransport();
            }
            if (s3ForceAuditEnableChanged) {
              s3ServerHandler.sendS3ForceAuditEnable();
            }
            if (s3AuditRetentionPeriodChanged) {
               s3ServerHandler.sendS3AuditRetentionPeriod();
            }
            if (s3AuditVolumeAlarmingSizeChanged) {
               s3ServerHandler.sendS3AuditVolumeAlarmingSize();
            }
            // This cast assumes the ACR pool is a GrowingThreadPool.
            if (acrBacklogChanged) {
                ((GrowingThreadPool)cldbThreadPools.getAcrThreadPool()).setBacklog(conf.getAcrBacklog());
            }

            // The allocators and the snapshot id seed are reseeded only after the kvstore update
            // succeeded. The plain minimum keys seed by id only. The tuple keys also carry the
            // generation and are skipped under the override.
            if(minContainerIdChanged) {
                rwCidAllocator.initializeSeed(newMinContainerId);
            }
            if(minSnapContainerIdChanged) {
                snapcidAllocator.initializeSeed(Integer.valueOf(newMinSnapCid));
            }
            if (!conf.ENGG_MANUAL_OVERRIDE && rwCidTupleChanged) {
                rwCidAllocator.initializeSeed(newRwCid, newRwGenerationId);
            }
            if (!conf.ENGG_MANUAL_OVERRIDE && snapCidTupleChanged) {
                snapcidAllocator.initializeSeed(newMinSnapCid, newSnapGenerationId);
            }
            if (minSnapChanged) {
                snapshotDb.initSnapshotIdSeed(newMinSnapId);
            }
            if (auditDataChanged) {
                topology.requestUpdateAuditData();
            }
            // The spread limits and their formula string are applied together.
            if (newSpread != null) {
                ActiveVolumeMap.setContainerSpreadLimits(newSpread, volumeSpreadFormula);
            }
            if (auditLogRetentionDaysChanged) {
                topology.requestUpdateAuditLogRetentionDays();
            }
            if (criticalResyncFactorChanged) {
                topology.requestUpdateCriticalResyncFactor();
            }
            if (resyncDiskThrottleFactorChanged) {
                topology.requestUpdateResyncDiskThrottleFactor();
            }
            if (resyncNetworkThrottleFactorChanged) {
                topology.requestUpdateResyncNetworkThrottleFactor();
            }
            if (isFastFailoverMode != null) {
                LOG.debug("Setting the FastFailoverMode to " + isFastFailoverMode.toString());
                topology.setIsFastFailoverMode(isFastFailoverMode);
            }
            if (mfsInstanceInfoUpdated) {
                topology.updateMfsInstancesInfo();
            }
            if (sendParamDisableSharding) {
                tierGatewayHandler.markGatewaysForSendShardingFlag();
            }
        }
        // Load, test and a successful modify all end with status 0.
        resp.setStatus(0);
        return resp.build();
    }
}
