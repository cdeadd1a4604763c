/*
 * Holds one process-wide record of S3 server settings and lifecycle state. initConfiguration
 * copies the feature, audit, key-limit and cluster uid values out of the builder, records an
 * initializing state, and keeps the builder in a static field. The path, volume, credential, owner
 * and security getters read that stored builder on every call. initConfiguration must therefore
 * run before any of them, or they throw NullPointerException on the null builder.
 */
package com.galvitor.fs.cldbs3server;

import com.galvitor.fs.proto.Security;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3ServerConfiguration {

  private static final Logger LOG = LogManager.getLogger(S3ServerConfiguration.class);

  public final static String TABLE_PATH_SEP = "/";
  public final static String TABLE_ROOT_MOUNT_DIR = "/.kvstoretables";

  /**
   * Each state carries a fixed number from 1 to 5, exposed through getNumVal.
   */
  public enum S3ServerState {
    INITIALIZING_MASTER(1),
    S3_SERVER_MASTER(2),
    INITIALIZING_SLAVE(3),
    S3_SERVER_SLAVE(4),
    S3_SERVER_UNINITIALIZED(5);

    private int numVal;

    S3ServerState(int numVal) {
      this.numVal = numVal;
    }

    public int getNumVal() {
      return numVal;
    }
  }

  private static S3ServerConfiguration s_instance = null;
  /**
   * Starts uninitialized. initConfiguration moves it to an initializing state, and setState is
   * public so other callers can set the later states.
   */
  private S3ServerState state = S3ServerState.S3_SERVER_UNINITIALIZED;
  // whether S3 addon feature enabled
  private boolean isS3FeatureEnabled;
  private boolean isAuditEnabled;
  //  max number of permanent keys
  private int maxPermanentKeys;
  // fc uids of the cluster
  private List<Integer> fcUids;

  /**
   * Static, so the one builder stored by initConfiguration is what every delegating getter reads.
   */
  private static S3Server.Builder builder = null;

  /**
   * Creates the instance on the first call and returns that same object on every later call.
   */
  public static S3ServerConfiguration getInstance() {
    if (null == s_instance) {
      s_instance = new S3ServerConfiguration();
    }
    return s_instance;
  }

  private S3ServerConfiguration() { }

  public void setState(S3ServerState state) {
    this.state = state;
    LOG.info("S3Server state transitioned to '{}'", state);
  }

  public S3ServerState getState() {
    return this.state;
  }

  /**
   * Both branches copy the same four values from the builder. They differ only in which
   * initializing state is recorded and logged.
   */
  public void initConfiguration(S3Server.Builder builder) {
    if (builder.getIsSlave()) {
      initConfForSlave(builder);
    } else {
      initConfForMaster(builder);
    }
  }

  private void initConfForSlave(S3Server.Builder builder) {
    setState(S3ServerState.INITIALIZING_SLAVE);
    S3ServerConfiguration.builder = builder;

    setS3FeatureEnabled(builder.getIsS3FeatureEnabled());
    setAuditEnabled(builder.getIsAuditEnabled());
    setMaxPermanentKeys(builder.getMaxPermanentKeys());
    setFcUids(builder.getClusterFcUids());
  }

  private void initConfForMaster(S3Server.Builder builder) {
    setState(S3ServerState.INITIALIZING_MASTER);
    S3ServerConfiguration.builder = builder;

    setS3FeatureEnabled(builder.getIsS3FeatureEnabled());
    setAuditEnabled(builder.getIsAuditEnabled());
    setMaxPermanentKeys(builder.getMaxPermanentKeys());
    setFcUids(builder.getClusterFcUids());
  }

  /**
   * Each of these getters reads the builder live, so the values come from whichever builder
   * initConfiguration stored last.
   */
  public String getS3TableVolumesPath() {
    return builder.getS3TableVolumesPath();
  }

  public String getS3DomainsPath() {
    return builder.getS3DomainsPath();
  }

  public String getS3EnterpriseTablesVolumeName() {
    return builder.getS3EnterpriseTablesVolumeName();
  }
  public String getS3ClusterTablesVolumeName() {
    return builder.getS3ClusterTablesVolumeName();
  }

  public Security.CredentialsMsg getCreds() {
    return builder.getCreds();
  }

  public int getClusterOwner() {
    return builder.getOwnerId();
  }

  boolean isS3FeatureEnabled() {
    return isS3FeatureEnabled;
  }

  /**
   * A one-way latch. false to true stores the value and logs it, true to false only logs an error
   * and keeps true, and an unchanged value does nothing. For example, calls with true then false
   * leave the feature enabled.
   */
  void setS3FeatureEnabled(boolean isFeatureEnabled) {
    if (!isS3FeatureEnabled && isFeatureEnabled) {
      isS3FeatureEnabled = isFeatureEnabled;
      LOG.info("S3Server feature enabled changed to: {}", isS3FeatureEnabled);
    } else if  (isS3FeatureEnabled && !isFeatureEnabled) {
      //once enabled, not allowing a disable
      LOG.error("S3Server Feature once enabled, can't be disabled");
    }
  }

  boolean isAuditEnabled() {
    return isAuditEnabled;
  }

  /**
   * Returns early on an unchanged value, so the debug line is logged only on a real change.
   */
  void setAuditEnabled(boolean isAuditEnabled) {
    if (this.isAuditEnabled == isAuditEnabled) {
      return;
    }
    this.isAuditEnabled = isAuditEnabled;
    LOG.debug("S3Server isAuditEnabled changed to: {}", isAuditEnabled);
  }

  public int getMaxPermanentKeys() {
    return maxPermanentKeys;
  }

  void setMaxPermanentKeys(int maxPermanentKeys) {
    if (this.maxPermanentKeys == maxPermanentKeys) {
      return;
    }
    this.maxPermanentKeys = maxPermanentKeys;
    LOG.debug("S3Server maxPermanentKeys changed to {}", maxPermanentKeys);
  }

  public List<Integer> getFcUids() {
    return this.fcUids;
  }

  /**
   * Stores the list reference as given, and getFcUids returns that same reference.
   */
  void setFcUids(List<Integer> clusterFcUids) {
    this.fcUids = clusterFcUids;
  }

  public boolean isSecureCluster() {
    return builder.getIsSecureCluster();
  }
}
