package com.galvitor.fs.proto;
import com.google.protobuf.GeneratedMessageV3;

public final class Mfsoptions {


  /**
   * Protobuf message holding the file server's configuration options. Every field is optional, so
   * each one tracks whether it was set, apart from its value.
   */
  public static final class MfsConfiguration extends GeneratedMessageV3 implements MfsConfigurationOrBuilder {
    // Two configurations are equal when every field has the same presence and, where set,
    // the same value, and their unknown field sets match.
    @Override
    public boolean equals(final Object obj) {
      if (obj == this) {
       return true;
      }
      // Any other type, including null since instanceof is false for it, is handed to the protobuf
      // base class comparison instead of returning false here.
      if (!(obj instanceof MfsConfiguration)) {
        return super.equals(obj);
      }
      MfsConfiguration other = (MfsConfiguration) obj;

      // The flag only ever moves from true to false, and each && skips the remaining getters once
      // a mismatch is found. Any field added to this message needs its own presence and value pair
      // in this chain, or two configurations differing only in that field will compare equal.
      boolean result = true;
      // Presence is compared before value because an unset field still returns its default from
      // the getter. For example, one message with port never set and another with port set to that
      // same default value are unequal, even though getPort() gives the same number for both.
      result = result && (hasCachePercentages() == other.hasCachePercentages());
      // The value is checked only when this side has the field. The line above has already
      // required the other side to have it too.
      if (hasCachePercentages()) {
        // String and message fields are compared with equals(), because two equal values need not
        // be the same object.
        result = result && getCachePercentages()
            .equals(other.getCachePercentages());
      }
      result = result && (hasReadAheadLatencies() == other.hasReadAheadLatencies());
      if (hasReadAheadLatencies()) {
        result = result && getReadAheadLatencies()
            .equals(other.getReadAheadLatencies());
      }
      result = result && (hasLogFilePrefix() == other.hasLogFilePrefix());
      if (hasLogFilePrefix()) {
        result = result && getLogFilePrefix()
            .equals(other.getLogFilePrefix());
      }
      result = result && (hasCacheFileName() == other.hasCacheFileName());
      if (hasCacheFileName()) {
        result = result && getCacheFileName()
            .equals(other.getCacheFileName());
      }
      result = result && (hasClusterConf() == other.hasClusterConf());
      if (hasClusterConf()) {
        result = result && getClusterConf()
            .equals(other.getClusterConf());
      }
      result = result && (hasHostNameFile() == other.hasHostNameFile());
      if (hasHostNameFile()) {
        result = result && getHostNameFile()
            .equals(other.getHostNameFile());
      }
      result = result && (hasHostIdFile() == other.hasHostIdFile());
      if (hasHostIdFile()) {
        result = result && getHostIdFile()
            .equals(other.getHostIdFile());
      }
      result = result && (hasDefaultNetworkLocation() == other.hasDefaultNetworkLocation());
      if (hasDefaultNetworkLocation()) {
        result = result && getDefaultNetworkLocation()
            .equals(other.getDefaultNetworkLocation());
      }
      result = result && (hasServerTicketFileLocation() == other.hasServerTicketFileLocation());
      if (hasServerTicketFileLocation()) {
        result = result && getServerTicketFileLocation()
            .equals(other.getServerTicketFileLocation());
      }
      result = result && (hasWhitelistSubnets() == other.hasWhitelistSubnets());
      if (hasWhitelistSubnets()) {
        result = result && getWhitelistSubnets()
            .equals(other.getWhitelistSubnets());
      }
      result = result && (hasRoleLibraryPath() == other.hasRoleLibraryPath());
      if (hasRoleLibraryPath()) {
        result = result && getRoleLibraryPath()
            .equals(other.getRoleLibraryPath());
      }
      result = result && (hasStandAloneMode() == other.hasStandAloneMode());
      if (hasStandAloneMode()) {
        // Scalar fields such as booleans and numbers are compared with ==. The same
        // presence-then-value shape repeats for each of them below.
        result = result && (getStandAloneMode()
            == other.getStandAloneMode());
      }
      result = result && (hasIgnoreCntrDeletes() == other.hasIgnoreCntrDeletes());
      if (hasIgnoreCntrDeletes()) {
        result = result && (getIgnoreCntrDeletes()
            == other.getIgnoreCntrDeletes());
      }
      result = result && (hasTrackMallocs() == other.hasTrackMallocs());
      if (hasTrackMallocs()) {
        result = result && (getTrackMallocs()
            == other.getTrackMallocs());
      }
      result = result && (hasReadVerifyCrc() == other.hasReadVerifyCrc());
      if (hasReadVerifyCrc()) {
        result = result && (getReadVerifyCrc()
            == other.getReadVerifyCrc());
      }
      result = result && (hasIgnoreReaddirPattern() == other.hasIgnoreReaddirPattern());
      if (hasIgnoreReaddirPattern()) {
        result = result && (getIgnoreReaddirPattern()
            == other.getIgnoreReaddirPattern());
      }
      result = result && (hasDaemonize() == other.hasDaemonize());
      if (hasDaemonize()) {
        result = result && (getDaemonize()
            == other.getDaemonize());
      }
      result = result && (hasDisableThrottlingPuts() == other.hasDisableThrottlingPuts());
      if (hasDisableThrottlingPuts()) {
        result = result && (getDisableThrottlingPuts()
            == other.getDisableThrottlingPuts());
      }
      result = result && (hasBulkWriteEnabled() == other.hasBulkWriteEnabled());
      if (hasBulkWriteEnabled()) {
        result = result && (getBulkWriteEnabled()
            == other.getBulkWriteEnabled());
      }
      result = result && (hasAvoidDirectIO() == other.hasAvoidDirectIO());
      if (hasAvoidDirectIO()) {
        result = result && (getAvoidDirectIO()
            == other.getAvoidDirectIO());
      }
      result = result && (hasPeriodicFlusherEnabled() == other.hasPeriodicFlusherEnabled());
      if (hasPeriodicFlusherEnabled()) {
        result = result && (getPeriodicFlusherEnabled()
            == other.getPeriodicFlusherEnabled());
      }
      result = result && (hasReleaseFilePtrLockEarly() == other.hasReleaseFilePtrLockEarly());
      if (hasReleaseFilePtrLockEarly()) {
        result = result && (getReleaseFilePtrLockEarly()
            == other.getReleaseFilePtrLockEarly());
      }
      result = result && (hasIsVM() == other.hasIsVM());
      if (hasIsVM()) {
        result = result && (getIsVM()
            == other.getIsVM());
      }
      result = result && (hasIsTrimEnabled() == other.hasIsTrimEnabled());
      if (hasIsTrimEnabled()) {
        result = result && (getIsTrimEnabled()
            == other.getIsTrimEnabled());
      }
      result = result && (hasM7Configured() == other.hasM7Configured());
      if (hasM7Configured()) {
        result = result && (getM7Configured()
            == other.getM7Configured());
      }
      result = result && (hasDbValueCacheEnabled() == other.hasDbValueCacheEnabled());
      if (hasDbValueCacheEnabled()) {
        result = result && (getDbValueCacheEnabled()
            == other.getDbValueCacheEnabled());
      }
      result = result && (hasDisableIOaffinity() == other.hasDisableIOaffinity());
      if (hasDisableIOaffinity()) {
        result = result && (getDisableIOaffinity()
            == other.getDisableIOaffinity());
      }
      // Numeric settings start here. Each one still needs its presence check, since an explicit
      // zero and an absent value are distinct states.
      result = result && (hasPort() == other.hasPort());
      if (hasPort()) {
        result = result && (getPort()
            == other.getPort());
      }
      result = result && (hasNumCompressThreads() == other.hasNumCompressThreads());
      if (hasNumCompressThreads()) {
        result = result && (getNumCompressThreads()
            == other.getNumCompressThreads());
      }
      result = result && (hasMemIsPercentValue() == other.hasMemIsPercentValue());
      if (hasMemIsPercentValue()) {
        result = result && (getMemIsPercentValue()
            == other.getMemIsPercentValue());
      }
      result = result && (hasMemMb() == other.hasMemMb());
      if (hasMemMb()) {
        result = result && (getMemMb()
            == other.getMemMb());
      }
      result = result && (hasMaxLogSize() == other.hasMaxLogSize());
      if (hasMaxLogSize()) {
        result = result && (getMaxLogSize()
            == other.getMaxLogSize());
      }
      result = result && (hasNumDBHelperThreads() == other.hasNumDBHelperThreads());
      if (hasNumDBHelperThreads()) {
        result = result && (getNumDBHelperThreads()
            == other.getNumDBHelperThreads());
      }
      result = result && (hasMaxOutstandingIOsPerDisk() == other.hasMaxOutstandingIOsPerDisk());
      if (hasMaxOutstandingIOsPerDisk()) {
        result = result && (getMaxOutstandingIOsPerDisk()
            == other.getMaxOutstandingIOsPerDisk());
      }
      result = result && (hasMaxIOEvents() == other.hasMaxIOEvents());
      if (hasMaxIOEvents()) {
        result = result && (getMaxIOEvents()
            == other.getMaxIOEvents());
      }
      result = result && (hasSlowDiskTimeoutSeconds() == other.hasSlowDiskTimeoutSeconds());
      if (hasSlowDiskTimeoutSeconds()) {
        result = result && (getSlowDiskTimeoutSeconds()
            == other.getSlowDiskTimeoutSeconds());
      }
      result = result && (hasMaxDisks() == other.hasMaxDisks());
      if (hasMaxDisks()) {
        result = result && (getMaxDisks()
            == other.getMaxDisks());
      }
      result = result && (hasClientRpcTimeout() == other.hasClientRpcTimeout());
      if (hasClientRpcTimeout()) {
        result = result && (getClientRpcTimeout()
            == other.getClientRpcTimeout());
      }
      result = result && (hasMaxActiveResyncCount() == other.hasMaxActiveResyncCount());
      if (hasMaxActiveResyncCount()) {
        result = result && (getMaxActiveResyncCount()
            == other.getMaxActiveResyncCount());
      }
      result = result && (hasMaxActiveRestoreCount() == other.hasMaxActiveRestoreCount());
      if (hasMaxActiveRestoreCount()) {
        result = result && (getMaxActiveRestoreCount()
            == other.getMaxActiveRestoreCount());
      }
      result = result && (hasResyncDiskIOThrottleFactor() == other.hasResyncDiskIOThrottleFactor());
      if (hasResyncDiskIOThrottleFactor()) {
        result = result && (getResyncDiskIOThrottleFactor()
            == other.getResyncDiskIOThrottleFactor());
      }
      result = result && (hasResyncNetworkIOThrottleFactor() == other.hasResyncNetworkIOThrottleFactor());
      if (hasResyncNetworkIOThrottleFactor()) {
        result = result && (getResyncNetworkIOThrottleFactor()
            == other.getResyncNetworkIOThrottleFactor());
      }
      result = result && (hasMaxContainerResyncWACount() == other.hasMaxContainerResyncWACount());
      if (hasMaxContainerResyncWACount()) {
        result = result && (getMaxContainerResyncWACount()
            == other.getMaxContainerResyncWACount());
      }
      result = result && (hasMaxContainerRestoreWACount() == other.hasMaxContainerRestoreWACount());
      if (hasMaxContainerRestoreWACount()) {
        result = result && (getMaxContainerRestoreWACount()
            == other.getMaxContainerRestoreWACount());
      }
      result = result && (hasFullInodeResyncFreq() == other.hasFullInodeResyncFreq());
      if (hasFullInodeResyncFreq()) {
        result = result && (getFullInodeResyncFreq()
            == other.getFullInodeResyncFreq());
      }
      result = result && (hasDbMaxConcurrentOps() == other.hasDbMaxConcurrentOps());
      if (hasDbMaxConcurrentOps()) {
        result = result && (getDbMaxConcurrentOps()
            == other.getDbMaxConcurrentOps());
      }
      result = result && (hasMHighLatencyThreshMillis() == other.hasMHighLatencyThreshMillis());
      if (hasMHighLatencyThreshMillis()) {
        result = result && (getMHighLatencyThreshMillis()
            == other.getMHighLatencyThreshMillis());
      }
      result = result && (hasNumRPCThreadsPerInstance() == other.hasNumRPCThreadsPerInstance());
      if (hasNumRPCThreadsPerInstance()) {
        result = result && (getNumRPCThreadsPerInstance()
            == other.getNumRPCThreadsPerInstance());
      }
      result = result && (hasCidTimeout() == other.hasCidTimeout());
      if (hasCidTimeout()) {
        result = result && (getCidTimeout()
            == other.getCidTimeout());
      }
      result = result && (hasMinLenForDeserialization() == other.hasMinLenForDeserialization());
      if (hasMinLenForDeserialization()) {
        result = result && (getMinLenForDeserialization()
            == other.getMinLenForDeserialization());
      }
      result = result && (hasSitabletsizemb() == other.hasSitabletsizemb());
      if (hasSitabletsizemb()) {
        result = result && (getSitabletsizemb()
            == other.getSitabletsizemb());
      }
      result = result && (hasIsDriveSSD() == other.hasIsDriveSSD());
      if (hasIsDriveSSD()) {
        result = result && (getIsDriveSSD()
            == other.getIsDriveSSD());
      }
      result = result && (hasEnableNat() == other.hasEnableNat());
      if (hasEnableNat()) {
        result = result && (getEnableNat()
            == other.getEnableNat());
      }
      result = result && (hasKafkaPort() == other.hasKafkaPort());
      if (hasKafkaPort()) {
        result = result && (getKafkaPort()
            == other.getKafkaPort());
      }
      // This string field sits among the numeric ones, so it uses equals() rather than ==. Keep
      // that in mind if this block is reordered or copied.
      result = result && (hasCoresDir() == other.hasCoresDir());
      if (hasCoresDir()) {
        result = result && getCoresDir()
            .equals(other.getCoresDir());
      }
      result = result && (hasRdmaPort() == other.hasRdmaPort());
      if (hasRdmaPort()) {
        result = result && (getRdmaPort()
            == other.getRdmaPort());
      }
      result = result && (hasListenOnRdma() == other.hasListenOnRdma());
      if (hasListenOnRdma()) {
        result = result && (getListenOnRdma()
            == other.getListenOnRdma());
      }
      result = result && (hasDbMaxConcurrentInternalOps() == other.hasDbMaxConcurrentInternalOps());
      if (hasDbMaxConcurrentInternalOps()) {
        result = result && (getDbMaxConcurrentInternalOps()
            == other.getDbMaxConcurrentInternalOps());
      }
      result = result && (hasContainerDeleteThrottleFactor() == other.hasContainerDeleteThrottleFactor());
      if (hasContainerDeleteThrottleFactor()) {
        result = result && (getContainerDeleteThrottleFactor()
            == other.getContainerDeleteThrottleFactor());
      }
      // Unknown fields are compared only after every known field matches. Two messages parsed from
      // bytes that carry different unrecognised fields are therefore unequal, even when all
      // declared options agree.
      result = result && getUnknownFields().equals(other.getUnknownFields());
      return result;
    }


  }

}
