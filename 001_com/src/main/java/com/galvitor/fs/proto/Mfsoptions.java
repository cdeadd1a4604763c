package com.galvitor.fs.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.UnknownFieldSet;

public final class Mfsoptions {
  private static final Descriptors.Descriptor
    internal_static_mapr_fs_MfsConfiguration_descriptor;
  private static final GeneratedMessageV3.FieldAccessorTable
    internal_static_mapr_fs_MfsConfiguration_fieldAccessorTable;
  private static Descriptors.FileDescriptor
    descriptor;

  private Mfsoptions() {}
  static {
    // Serialized mfsoptions.proto descriptor
    String[] descriptorData = {"\n\u0010mfsoptions.proto\u0012\u0007mapr.fs\"\u00a6\f\n\u0010MfsConfiguration\u0012\u0018\n\u0010cachePercentages\u0018\u0001 \u0001(\t\u0012\u001a\n\u0012readAheadLatencies\u0018\u0002 \u0001(\t\u0012\u0015\n\rlogFilePrefix\u0018\u0003 \u0001(\t\u0012\u0015\n\rcacheFileName\u0018\u0004 \u0001(\t\u0012\u0013\n\u000bclusterConf\u0018\u0005 \u0001(\t\u0012\u0014\n\fhostNameFile\u0018\u0006 \u0001(\t\u0012\u0012\n\nhostIdFile\u0018\u0007 \u0001(\t\u0012\u001e\n\u0016defaultNetworkLocation\u0018\b \u0001(\t\u0012 \n\u0018serverTicketFileLocation\u0018\t \u0001(\t\u0012\u0018\n\u0010whitelistSubnets\u0018\n \u0001(\t\u0012\u0017\n\u000froleLibraryPath\u0018\u000b \u0001(\t\u0012\u0016\n\u000estandAloneMode\u0018\f \u0001(\b\u0012\u0019\n\u0011ignoreCntrDeletes\u0018\r \u0001(\b\u0012\u0014\n\ftrackMallocs\u0018\u000e \u0001(\b\u0012\u0015\n\rreadVerifyCrc\u0018\u000f \u0001(\b\u0012\u001c\n\u0014ignoreReaddirPattern\u0018\u0010 \u0001(\b\u0012\u0011\n\tdaemonize\u0018\u0011 \u0001(\b\u0012\u001d\n\u0015disableThrottlingPuts\u0018\u0012 \u0001(\b\u0012\u0018\n\u0010bulkWriteEnabled\u0018\u0013 \u0001(\b\u0012\u0015\n\ravoidDirectIO\u0018\u0014 \u0001(\b\u0012\u001e\n\u0016periodicFlusherEnabled\u0018\u0015 \u0001(\b\u0012\u001f\n\u0017releaseFilePtrLockEarly\u0018\u0016 \u0001(\b\u0012\f\n\u0004isVM\u0018\u0017 \u0001(\b\u0012\u0015\n\risTrimEnabled\u0018\u0018 \u0001(\b\u0012\u0014\n\fM7Configured\u0018\u0019 \u0001(\b\u0012\u001b\n\u0013dbValueCacheEnabled\u0018\u001a \u0001(\b\u0012\u0019\n\u0011disableIOaffinity\u0018\u001b \u0001(\b\u0012\f\n\u0004port\u0018\u001e \u0001(\u0005\u0012\u001a\n\u0012numCompressThreads\u0018\u001f \u0001(\u0005\u0012\u0019\n\u0011memIsPercentValue\u0018  \u0001(\u0005\u0012\r\n\u0005memMb\u0018! \u0001(\u0005\u0012\u0012\n\nmaxLogSize\u0018\" \u0001(\u0005\u0012\u001a\n\u0012numDBHelperThreads\u0018# \u0001(\u0005\u0012 \n\u0018maxOutstandingIOsPerDisk\u0018$ \u0001(\u0005\u0012\u0013\n\u000bmaxIOEvents\u0018% \u0001(\u0005\u0012\u001e\n\u0016slowDiskTimeoutSeconds\u0018& \u0001(\u0005\u0012\u0010\n\bmaxDisks\u0018' \u0001(\u0005\u0012\u0018\n\u0010clientRpcTimeout\u0018( \u0001(\u0005\u0012\u001c\n\u0014maxActiveResyncCount\u00183 \u0001(\u0005\u0012\u001d\n\u0015maxActiveRestoreCount\u00184 \u0001(\u0005\u0012\"\n\u001aresyncDiskIOThrottleFactor\u00185 \u0001(\u0005\u0012%\n\u001dresyncNetworkIOThrottleFactor\u00186 \u0001(\u0005\u0012!\n\u0019maxContainerResyncWACount\u00187 \u0001(\u0005\u0012\"\n\u001amaxContainerRestoreWACount\u00188 \u0001(\u0005\u0012\u001b\n\u0013fullInodeResyncFreq\u00189 \u0001(\u0005\u0012\u001a\n\u0012dbMaxConcurrentOps\u0018: \u0001(\u0005\u0012 \n\u0018mHighLatencyThreshMillis\u0018; \u0001(\u0005\u0012 \n\u0018numRPCThreadsPerInstance\u0018< \u0001(\u0005\u0012\u0012\n\ncidTimeout\u0018= \u0001(\u0005\u0012 \n\u0018minLenForDeserialization\u0018> \u0001(\u0005\u0012\u0016\n\u000esitabletsizemb\u0018? \u0001(\u0005\u0012\u0012\n\nisDriveSSD\u0018@ \u0001(\b\u0012\u0011\n\tenableNat\u0018A \u0001(\b\u0012\u0011\n\tkafkaPort\u0018B \u0001(\u0005\u0012\u0010\n\bcoresDir\u0018C \u0001(\t\u0012\u0010\n\brdmaPort\u0018D \u0001(\r\u0012\u001b\n\flistenOnRdma\u0018E \u0001(\b:\u0005false\u0012\"\n\u001adbMaxConcurrentInternalOps\u0018F \u0001(\u0005\u0012%\n\u001dcontainerDeleteThrottleFactor\u0018G \u0001(\u0005B\u0013\n\u0011com.mapr.fs.proto"};
    descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
      new Descriptors.FileDescriptor[] {
      });
    internal_static_mapr_fs_MfsConfiguration_descriptor =
      getDescriptor().getMessageTypes().get(0);
    internal_static_mapr_fs_MfsConfiguration_fieldAccessorTable = new
      GeneratedMessageV3.FieldAccessorTable(
        internal_static_mapr_fs_MfsConfiguration_descriptor,
        new String[] { "CachePercentages", "ReadAheadLatencies",
        "LogFilePrefix", "CacheFileName", "ClusterConf", "HostNameFile",
        "HostIdFile", "DefaultNetworkLocation", "ServerTicketFileLocation",
        "WhitelistSubnets", "RoleLibraryPath", "StandAloneMode",
        "IgnoreCntrDeletes", "TrackMallocs", "ReadVerifyCrc",
        "IgnoreReaddirPattern", "Daemonize", "DisableThrottlingPuts",
        "BulkWriteEnabled", "AvoidDirectIO", "PeriodicFlusherEnabled",
        "ReleaseFilePtrLockEarly", "IsVM", "IsTrimEnabled",
        "M7Configured", "DbValueCacheEnabled", "DisableIOaffinity",
        "Port", "NumCompressThreads", "MemIsPercentValue", "MemMb", "MaxLogSize",
        "NumDBHelperThreads", "MaxOutstandingIOsPerDisk", "MaxIOEvents",
        "SlowDiskTimeoutSeconds", "MaxDisks", "ClientRpcTimeout",
        "MaxActiveResyncCount", "MaxActiveRestoreCount",
        "ResyncDiskIOThrottleFactor", "ResyncNetworkIOThrottleFactor",
        "MaxContainerResyncWACount", "MaxContainerRestoreWACount",
        "FullInodeResyncFreq", "DbMaxConcurrentOps",
        "MHighLatencyThreshMillis", "NumRPCThreadsPerInstance", "CidTimeout",
        "MinLenForDeserialization", "Sitabletsizemb", "IsDriveSSD",
        "EnableNat", "KafkaPort", "CoresDir", "RdmaPort", "ListenOnRdma",
        "DbMaxConcurrentInternalOps", "ContainerDeleteThrottleFactor",
        });
  }

  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  public interface MfsConfigurationOrBuilder extends
      MessageOrBuilder {

    boolean hasCachePercentages();

    String getCachePercentages();

    com.google.protobuf.ByteString
        getCachePercentagesBytes();

    boolean hasReadAheadLatencies();

    String getReadAheadLatencies();

    com.google.protobuf.ByteString
        getReadAheadLatenciesBytes();

    boolean hasLogFilePrefix();

    String getLogFilePrefix();

    com.google.protobuf.ByteString
        getLogFilePrefixBytes();

    boolean hasCacheFileName();

    String getCacheFileName();

    com.google.protobuf.ByteString
        getCacheFileNameBytes();

    boolean hasClusterConf();

    String getClusterConf();

    com.google.protobuf.ByteString
        getClusterConfBytes();

    boolean hasHostNameFile();

    String getHostNameFile();

    com.google.protobuf.ByteString
        getHostNameFileBytes();

    boolean hasHostIdFile();

    String getHostIdFile();

    com.google.protobuf.ByteString
        getHostIdFileBytes();

    boolean hasDefaultNetworkLocation();

    String getDefaultNetworkLocation();

    com.google.protobuf.ByteString
        getDefaultNetworkLocationBytes();

    boolean hasServerTicketFileLocation();

    String getServerTicketFileLocation();

    com.google.protobuf.ByteString
        getServerTicketFileLocationBytes();

    boolean hasWhitelistSubnets();

    String getWhitelistSubnets();

    com.google.protobuf.ByteString
        getWhitelistSubnetsBytes();

    boolean hasRoleLibraryPath();

    String getRoleLibraryPath();

    com.google.protobuf.ByteString
        getRoleLibraryPathBytes();

    boolean hasStandAloneMode();

    boolean getStandAloneMode();

    boolean hasIgnoreCntrDeletes();

    boolean getIgnoreCntrDeletes();

    boolean hasTrackMallocs();

    boolean getTrackMallocs();

    boolean hasReadVerifyCrc();

    boolean getReadVerifyCrc();

    boolean hasIgnoreReaddirPattern();

    boolean getIgnoreReaddirPattern();

    boolean hasDaemonize();

    boolean getDaemonize();

    boolean hasDisableThrottlingPuts();

    boolean getDisableThrottlingPuts();

    boolean hasBulkWriteEnabled();

    boolean getBulkWriteEnabled();

    boolean hasAvoidDirectIO();

    boolean getAvoidDirectIO();

    boolean hasPeriodicFlusherEnabled();

    boolean getPeriodicFlusherEnabled();

    boolean hasReleaseFilePtrLockEarly();

    boolean getReleaseFilePtrLockEarly();

    boolean hasIsVM();

    boolean getIsVM();

    boolean hasIsTrimEnabled();

    boolean getIsTrimEnabled();

    boolean hasM7Configured();

    boolean getM7Configured();

    boolean hasDbValueCacheEnabled();

    boolean getDbValueCacheEnabled();

    boolean hasDisableIOaffinity();

    boolean getDisableIOaffinity();

    boolean hasPort();

    int getPort();

    boolean hasNumCompressThreads();

    int getNumCompressThreads();

    boolean hasMemIsPercentValue();

    int getMemIsPercentValue();

    boolean hasMemMb();

    int getMemMb();

    boolean hasMaxLogSize();

    int getMaxLogSize();

    boolean hasNumDBHelperThreads();

    int getNumDBHelperThreads();

    boolean hasMaxOutstandingIOsPerDisk();

    int getMaxOutstandingIOsPerDisk();

    boolean hasMaxIOEvents();

    int getMaxIOEvents();

    boolean hasSlowDiskTimeoutSeconds();

    int getSlowDiskTimeoutSeconds();

    boolean hasMaxDisks();

    int getMaxDisks();

    boolean hasClientRpcTimeout();

    int getClientRpcTimeout();

    boolean hasMaxActiveResyncCount();

    int getMaxActiveResyncCount();

    boolean hasMaxActiveRestoreCount();

    int getMaxActiveRestoreCount();

    boolean hasResyncDiskIOThrottleFactor();

    int getResyncDiskIOThrottleFactor();

    boolean hasResyncNetworkIOThrottleFactor();

    int getResyncNetworkIOThrottleFactor();

    boolean hasMaxContainerResyncWACount();

    int getMaxContainerResyncWACount();

    boolean hasMaxContainerRestoreWACount();

    int getMaxContainerRestoreWACount();

    boolean hasFullInodeResyncFreq();

    int getFullInodeResyncFreq();

    boolean hasDbMaxConcurrentOps();

    int getDbMaxConcurrentOps();

    boolean hasMHighLatencyThreshMillis();

    int getMHighLatencyThreshMillis();

    boolean hasNumRPCThreadsPerInstance();

    int getNumRPCThreadsPerInstance();

    boolean hasCidTimeout();

    int getCidTimeout();

    boolean hasMinLenForDeserialization();

    int getMinLenForDeserialization();

    boolean hasSitabletsizemb();

    int getSitabletsizemb();

    boolean hasIsDriveSSD();

    boolean getIsDriveSSD();

    boolean hasEnableNat();

    boolean getEnableNat();

    boolean hasKafkaPort();

    int getKafkaPort();

    boolean hasCoresDir();

    String getCoresDir();

    com.google.protobuf.ByteString
        getCoresDirBytes();

    boolean hasRdmaPort();

    int getRdmaPort();

    boolean hasListenOnRdma();

    boolean getListenOnRdma();

    boolean hasDbMaxConcurrentInternalOps();

    int getDbMaxConcurrentInternalOps();

    boolean hasContainerDeleteThrottleFactor();

    int getContainerDeleteThrottleFactor();
  }
  public static final class MfsConfiguration extends
      GeneratedMessageV3 implements
      MfsConfigurationOrBuilder {
    private volatile Object serverTicketFileLocation_ = "";
    private volatile Object whitelistSubnets_ = "";
    private volatile Object roleLibraryPath_ = "";
    private volatile Object coresDir_ = "";
    private static final long serialVersionUID = 0L;
    private int bitField0_;
    private int bitField1_;
    public static final int CACHEPERCENTAGES_FIELD_NUMBER = 1;

    private MfsConfiguration(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
    }

    private MfsConfiguration() {
      cachePercentages_ = "";
      readAheadLatencies_ = "";
      logFilePrefix_ = "";
      cacheFileName_ = "";
      clusterConf_ = "";
      hostNameFile_ = "";
      hostIdFile_ = "";
      defaultNetworkLocation_ = "";
      serverTicketFileLocation_ = "";
      whitelistSubnets_ = "";
      roleLibraryPath_ = "";
      coresDir_ = "";
    }

    @Override
    protected Object newInstance(
        GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new MfsConfiguration();
    }

    @Override
    public final UnknownFieldSet
        getUnknownFields() {
      return this.unknownFields;
    }

    public static final Descriptors.Descriptor
        getDescriptor() {
      return Mfsoptions.internal_static_mapr_fs_MfsConfiguration_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Mfsoptions.internal_static_mapr_fs_MfsConfiguration_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              MfsConfiguration.class, MfsConfiguration.Builder.class);
    }

    private volatile Object cachePercentages_ = "";
    public boolean hasCachePercentages() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    public String getCachePercentages() {
      Object ref = cachePercentages_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          cachePercentages_ = s;
        }
        return s;
      }
    }
    public ByteString
        getCachePercentagesBytes() {
      Object ref = cachePercentages_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        cachePercentages_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public static final int READAHEADLATENCIES_FIELD_NUMBER = 2;
    private volatile Object readAheadLatencies_ = "";
    public boolean hasReadAheadLatencies() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }
    public String getReadAheadLatencies() {
      Object ref = readAheadLatencies_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          readAheadLatencies_ = s;
        }
        return s;
      }
    }
    public ByteString
        getReadAheadLatenciesBytes() {
      Object ref = readAheadLatencies_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        readAheadLatencies_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public static final int LOGFILEPREFIX_FIELD_NUMBER = 3;
    private volatile Object logFilePrefix_ = "";
    public boolean hasLogFilePrefix() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }
    public String getLogFilePrefix() {
      Object ref = logFilePrefix_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          logFilePrefix_ = s;
        }
        return s;
      }
    }
    public ByteString
        getLogFilePrefixBytes() {
      Object ref = logFilePrefix_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        logFilePrefix_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public static final int CACHEFILENAME_FIELD_NUMBER = 4;
    private volatile Object cacheFileName_ = "";
    public boolean hasCacheFileName() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }
    public String getCacheFileName() {
      Object ref = cacheFileName_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          cacheFileName_ = s;
        }
        return s;
      }
    }
    public ByteString
        getCacheFileNameBytes() {
      Object ref = cacheFileName_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        cacheFileName_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public static final int CLUSTERCONF_FIELD_NUMBER = 5;
    private volatile Object clusterConf_ = "";
    public boolean hasClusterConf() {
      return ((bitField0_ & 0x00000010) == 0x00000010);
    }
    public String getClusterConf() {
      Object ref = clusterConf_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          clusterConf_ = s;
        }
        return s;
      }
    }
    public ByteString
        getClusterConfBytes() {
      Object ref = clusterConf_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        clusterConf_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public static final int HOSTNAMEFILE_FIELD_NUMBER = 6;
    private volatile Object hostNameFile_ = "";
    public boolean hasHostNameFile() {
      return ((bitField0_ & 0x00000020) == 0x00000020);
    }
    public String getHostNameFile() {
      Object ref = hostNameFile_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          hostNameFile_ = s;
        }
        return s;
      }
    }
    public ByteString
        getHostNameFileBytes() {
      Object ref = hostNameFile_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        hostNameFile_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public static final int HOSTIDFILE_FIELD_NUMBER = 7;
    private volatile Object hostIdFile_ = "";
    public boolean hasHostIdFile() {
      return ((bitField0_ & 0x00000040) == 0x00000040);
    }
    public String getHostIdFile() {
      Object ref = hostIdFile_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = 
            (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          hostIdFile_ = s;
        }
        return s;
      }
    }
    public ByteString
        getHostIdFileBytes() {
      Object ref = hostIdFile_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        hostIdFile_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public static final int DEFAULTNETWORKLOCATION_FIELD_NUMBER = 8;
    private volatile Object defaultNetworkLocation_ = "";
    public static final int SERVERTICKETFILELOCATION_FIELD_NUMBER = 9;
  }
}
