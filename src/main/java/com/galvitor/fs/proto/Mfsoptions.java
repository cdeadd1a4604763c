package com.galvitor.fs.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import com.google.protobuf.Message;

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

    /**
     * True only when the presence bit is set. getDefaultNetworkLocation alone returns "" both when
     * unset and when set to "".
     */
    @Override
    public boolean hasDefaultNetworkLocation() {
      return ((bitField0_ & 0x00000080) == 0x00000080);
    }
    @Override
    public String getDefaultNetworkLocation() {
      // Read the volatile field once into a local, so the type check and the cast see the same
      // object even if another thread swaps String for ByteString in between.
      Object ref = defaultNetworkLocation_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        // The decoded String is cached only for valid UTF-8. For invalid bytes the raw ByteString
        // stays in place, so getDefaultNetworkLocationBytes still returns the exact original
        // bytes, and each call here decodes again.
        if (bs.isValidUtf8()) {
          defaultNetworkLocation_ = s;
        }
        return s;
      }
    }
    @Override
    public ByteString getDefaultNetworkLocationBytes() {
      Object ref = defaultNetworkLocation_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8((String) ref);
        // The encoded form replaces the String, so a later getDefaultNetworkLocation decodes again
        // and switches the field back. Both forms carry the same value, so racing threads can only
        // repeat work.
        defaultNetworkLocation_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    @Override
    public boolean hasServerTicketFileLocation() {
      return ((bitField0_ & 0x00000100) == 0x00000100);
    }
    @Override
    public String getServerTicketFileLocation() {
      Object ref = serverTicketFileLocation_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          serverTicketFileLocation_ = s;
        }
        return s;
      }
    }
    @Override
    public ByteString getServerTicketFileLocationBytes() {
      Object ref = serverTicketFileLocation_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8((String) ref);
        serverTicketFileLocation_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * A field number is the wire tag and is independent of the presence bit. Field 10 uses bit
     * 0x00000200, which is bit 9.
     */
    public static final int WHITELISTSUBNETS_FIELD_NUMBER = 10;
    @Override
    public boolean hasWhitelistSubnets() {
      return ((bitField0_ & 0x00000200) == 0x00000200);
    }
    @Override
    public String getWhitelistSubnets() {
      Object ref = whitelistSubnets_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          whitelistSubnets_ = s;
        }
        return s;
      }
    }
    @Override
    public ByteString getWhitelistSubnetsBytes() {
      Object ref = whitelistSubnets_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8((String) ref);
        whitelistSubnets_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public static final int ROLELIBRARYPATH_FIELD_NUMBER = 11;
    @Override
    public boolean hasRoleLibraryPath() {
      return ((bitField0_ & 0x00000400) == 0x00000400);
    }
    @Override
    public String getRoleLibraryPath() {
      Object ref = roleLibraryPath_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          roleLibraryPath_ = s;
        }
        return s;
      }
    }
    @Override
    public ByteString getRoleLibraryPathBytes() {
      Object ref = roleLibraryPath_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8((String) ref);
        roleLibraryPath_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public static final int STANDALONEMODE_FIELD_NUMBER = 12;
    /**
     * Unset booleans read as false, so callers that care whether this was configured must check
     * hasStandAloneMode first.
     */
    private boolean standAloneMode_;
    @Override
    public boolean hasStandAloneMode() {
      return ((bitField0_ & 0x00000800) == 0x00000800);
    }
    @Override
    public boolean getStandAloneMode() {
      return standAloneMode_;
    }
    public static final int IGNORECNTRDELETES_FIELD_NUMBER = 13;
    private boolean ignoreCntrDeletes_;
    @Override
    public boolean hasIgnoreCntrDeletes() {
      return ((bitField0_ & 0x00001000) == 0x00001000);
    }
    @Override
    public boolean getIgnoreCntrDeletes() {
      return ignoreCntrDeletes_;
    }
    public static final int TRACKMALLOCS_FIELD_NUMBER = 14;
    private boolean trackMallocs_;
    @Override
    public boolean hasTrackMallocs() {
      return ((bitField0_ & 0x00002000) == 0x00002000);
    }
    @Override
    public boolean getTrackMallocs() {
      return trackMallocs_;
    }
    public static final int READVERIFYCRC_FIELD_NUMBER = 15;
    private boolean readVerifyCrc_;
    @Override
    public boolean hasReadVerifyCrc() {
      return ((bitField0_ & 0x00004000) == 0x00004000);
    }
    @Override
    public boolean getReadVerifyCrc() {
      return readVerifyCrc_;
    }
    public static final int IGNOREREADDIRPATTERN_FIELD_NUMBER = 16;
    private boolean ignoreReaddirPattern_;
    @Override
    public boolean hasIgnoreReaddirPattern() {
      return ((bitField0_ & 0x00008000) == 0x00008000);
    }
    @Override
    public boolean getIgnoreReaddirPattern() {
      return ignoreReaddirPattern_;
    }
    public static final int DAEMONIZE_FIELD_NUMBER = 17;
    private boolean daemonize_;
    @Override
    public boolean hasDaemonize() {
      return ((bitField0_ & 0x00010000) == 0x00010000);
    }
    @Override
    public boolean getDaemonize() {
      return daemonize_;
    }
    public static final int DISABLETHROTTLINGPUTS_FIELD_NUMBER = 18;
    private boolean disableThrottlingPuts_;
    @Override
    public boolean hasDisableThrottlingPuts() {
      return ((bitField0_ & 0x00020000) == 0x00020000);
    }
    @Override
    public boolean getDisableThrottlingPuts() {
      return disableThrottlingPuts_;
    }
    public static final int BULKWRITEENABLED_FIELD_NUMBER = 19;
    private boolean bulkWriteEnabled_;
    @Override
    public boolean hasBulkWriteEnabled() {
      return ((bitField0_ & 0x00040000) == 0x00040000);
    }
    @Override
    public boolean getBulkWriteEnabled() {
      return bulkWriteEnabled_;
    }
    public static final int AVOIDDIRECTIO_FIELD_NUMBER = 20;
    private boolean avoidDirectIO_;
    @Override
    public boolean hasAvoidDirectIO() {
      return ((bitField0_ & 0x00080000) == 0x00080000);
    }
    @Override
    public boolean getAvoidDirectIO() {
      return avoidDirectIO_;
    }
    public static final int PERIODICFLUSHERENABLED_FIELD_NUMBER = 21;
    private boolean periodicFlusherEnabled_;
    @Override
    public boolean hasPeriodicFlusherEnabled() {
      return ((bitField0_ & 0x00100000) == 0x00100000);
    }
    @Override
    public boolean getPeriodicFlusherEnabled() {
      return periodicFlusherEnabled_;
    }
    public static final int RELEASEFILEPTRLOCKEARLY_FIELD_NUMBER = 22;
    private boolean releaseFilePtrLockEarly_;
    @Override
    public boolean hasReleaseFilePtrLockEarly() {
      return ((bitField0_ & 0x00200000) == 0x00200000);
    }
    @Override
    public boolean getReleaseFilePtrLockEarly() {
      return releaseFilePtrLockEarly_;
    }
    public static final int ISVM_FIELD_NUMBER = 23;
    private boolean isVM_;
    @Override
    public boolean hasIsVM() {
      return ((bitField0_ & 0x00400000) == 0x00400000);
    }
    @Override
    public boolean getIsVM() {
      return isVM_;
    }
    public static final int ISTRIMENABLED_FIELD_NUMBER = 24;
    private boolean isTrimEnabled_;
    @Override
    public boolean hasIsTrimEnabled() {
      return ((bitField0_ & 0x00800000) == 0x00800000);
    }
    @Override
    public boolean getIsTrimEnabled() {
      return isTrimEnabled_;
    }
    public static final int M7CONFIGURED_FIELD_NUMBER = 25;
    private boolean m7Configured_;
    @Override
    public boolean hasM7Configured() {
      return ((bitField0_ & 0x01000000) == 0x01000000);
    }
    @Override
    public boolean getM7Configured() {
      return m7Configured_;
    }
    public static final int DBVALUECACHEENABLED_FIELD_NUMBER = 26;
    private boolean dbValueCacheEnabled_;
    @Override
    public boolean hasDbValueCacheEnabled() {
      return ((bitField0_ & 0x02000000) == 0x02000000);
    }
    @Override
    public boolean getDbValueCacheEnabled() {
      return dbValueCacheEnabled_;
    }
    public static final int DISABLEIOAFFINITY_FIELD_NUMBER = 27;
    private boolean disableIOaffinity_;
    @Override
    public boolean hasDisableIOaffinity() {
      return ((bitField0_ & 0x04000000) == 0x04000000);
    }
    @Override
    public boolean getDisableIOaffinity() {
      return disableIOaffinity_;
    }
    /**
     * Field numbers jump from 27 to 30, but the presence bit simply follows the previous one
     * (0x04000000 to 0x08000000). Gaps in tags never use up bits.
     */
    public static final int PORT_FIELD_NUMBER = 30;
    private int port_;
    @Override
    public boolean hasPort() {
      return ((bitField0_ & 0x08000000) == 0x08000000);
    }
    @Override
    public int getPort() {
      return port_;
    }
    public static final int NUMCOMPRESSTHREADS_FIELD_NUMBER = 31;
    private int numCompressThreads_;
    @Override
    public boolean hasNumCompressThreads() {
      return ((bitField0_ & 0x10000000) == 0x10000000);
    }
    @Override
    public int getNumCompressThreads() {
      return numCompressThreads_;
    }
    public static final int MEMISPERCENTVALUE_FIELD_NUMBER = 32;
    /**
     * Despite its name this is an int, not a boolean. An unset value reads as 0, the same as an
     * explicit 0.
     */
    private int memIsPercentValue_;
    @Override
    public boolean hasMemIsPercentValue() {
      return ((bitField0_ & 0x20000000) == 0x20000000);
    }
    @Override
    public int getMemIsPercentValue() {
      return memIsPercentValue_;
    }
    public static final int MEMMB_FIELD_NUMBER = 33;
    private int memMb_;
    @Override
    public boolean hasMemMb() {
      return ((bitField0_ & 0x40000000) == 0x40000000);
    }
    @Override
    public int getMemMb() {
      return memMb_;
    }
    public static final int MAXLOGSIZE_FIELD_NUMBER = 34;
    private int maxLogSize_;
    @Override
    public boolean hasMaxLogSize() {
      // 0x80000000 is the sign bit, Integer.MIN_VALUE. The equality test works for it; a test like
      // "> 0" would not, because the masked value is negative.
      return ((bitField0_ & 0x80000000) == 0x80000000);
    }
    @Override
    public int getMaxLogSize() {
      return maxLogSize_;
    }
    public static final int NUMDBHELPERTHREADS_FIELD_NUMBER = 35;
    private int numDBHelperThreads_;
    @Override
    public boolean hasNumDBHelperThreads() {
      // bitField0_ has no bits left at this point, so presence moves to bitField1_. Field 35 takes
      // its lowest bit.
      return ((bitField1_ & 0x00000001) == 0x00000001);
    }
    @Override
    public int getNumDBHelperThreads() {
      return numDBHelperThreads_;
    }
    public static final int MAXOUTSTANDINGIOSPERDISK_FIELD_NUMBER = 36;
    private int maxOutstandingIOsPerDisk_;
    @Override
    public boolean hasMaxOutstandingIOsPerDisk() {
      return ((bitField1_ & 0x00000002) == 0x00000002);
    }
    @Override
    public int getMaxOutstandingIOsPerDisk() {
      return maxOutstandingIOsPerDisk_;
    }
    public static final int MAXIOEVENTS_FIELD_NUMBER = 37;
    private int maxIOEvents_;
    @Override
    public boolean hasMaxIOEvents() {
      return ((bitField1_ & 0x00000004) == 0x00000004);
    }
    @Override
    public int getMaxIOEvents() {
      return maxIOEvents_;
    }
    public static final int SLOWDISKTIMEOUTSECONDS_FIELD_NUMBER = 38;
    private int slowDiskTimeoutSeconds_;
    @Override
    public boolean hasSlowDiskTimeoutSeconds() {
      return ((bitField1_ & 0x00000008) == 0x00000008);
    }
    @Override
    public int getSlowDiskTimeoutSeconds() {
      return slowDiskTimeoutSeconds_;
    }
    public static final int MAXDISKS_FIELD_NUMBER = 39;
    private int maxDisks_;
    @Override
    public boolean hasMaxDisks() {
      return ((bitField1_ & 0x00000010) == 0x00000010);
    }
    @Override
    public int getMaxDisks() {
      return maxDisks_;
    }
    public static final int CLIENTRPCTIMEOUT_FIELD_NUMBER = 40;
    private int clientRpcTimeout_;
    @Override
    public boolean hasClientRpcTimeout() {
      return ((bitField1_ & 0x00000020) == 0x00000020);
    }
    @Override
    public int getClientRpcTimeout() {
      return clientRpcTimeout_;
    }
    /**
     * Tags skip from 40 to 51 while bits continue from 0x00000020 to 0x00000040. Code that indexes
     * bits by field number would be wrong here.
     */
    public static final int MAXACTIVERESYNCCOUNT_FIELD_NUMBER = 51;
    private int maxActiveResyncCount_;
    @Override
    public boolean hasMaxActiveResyncCount() {
      return ((bitField1_ & 0x00000040) == 0x00000040);
    }
    @Override
    public int getMaxActiveResyncCount() {
      return maxActiveResyncCount_;
    }
    public static final int MAXACTIVERESTORECOUNT_FIELD_NUMBER = 52;
    private int maxActiveRestoreCount_;
    @Override
    public boolean hasMaxActiveRestoreCount() {
      return ((bitField1_ & 0x00000080) == 0x00000080);
    }
    @Override
    public int getMaxActiveRestoreCount() {
      return maxActiveRestoreCount_;
    }
    public static final int RESYNCDISKIOTHROTTLEFACTOR_FIELD_NUMBER = 53;
    private int resyncDiskIOThrottleFactor_;
    @Override
    public boolean hasResyncDiskIOThrottleFactor() {
      return ((bitField1_ & 0x00000100) == 0x00000100);
    }
    @Override
    public int getResyncDiskIOThrottleFactor() {
      return resyncDiskIOThrottleFactor_;
    }
    public static final int RESYNCNETWORKIOTHROTTLEFACTOR_FIELD_NUMBER = 54;
    private int resyncNetworkIOThrottleFactor_;
    @Override
    public boolean hasResyncNetworkIOThrottleFactor() {
      return ((bitField1_ & 0x00000200) == 0x00000200);
    }
    @Override
    public int getResyncNetworkIOThrottleFactor() {
      return resyncNetworkIOThrottleFactor_;
    }
    public static final int MAXCONTAINERRESYNCWACOUNT_FIELD_NUMBER = 55;
    private int maxContainerResyncWACount_;
    @Override
    public boolean hasMaxContainerResyncWACount() {
      return ((bitField1_ & 0x00000400) == 0x00000400);
    }
    @Override
    public int getMaxContainerResyncWACount() {
      return maxContainerResyncWACount_;
    }
    public static final int MAXCONTAINERRESTOREWACOUNT_FIELD_NUMBER = 56;
    private int maxContainerRestoreWACount_;
    @Override
    public boolean hasMaxContainerRestoreWACount() {
      return ((bitField1_ & 0x00000800) == 0x00000800);
    }
    @Override
    public int getMaxContainerRestoreWACount() {
      return maxContainerRestoreWACount_;
    }
    public static final int FULLINODERESYNCFREQ_FIELD_NUMBER = 57;
    private int fullInodeResyncFreq_;
    @Override
    public boolean hasFullInodeResyncFreq() {
      return ((bitField1_ & 0x00001000) == 0x00001000);
    }
    @Override
    public int getFullInodeResyncFreq() {
      return fullInodeResyncFreq_;
    }
    public static final int DBMAXCONCURRENTOPS_FIELD_NUMBER = 58;
    private int dbMaxConcurrentOps_;
    @Override
    public boolean hasDbMaxConcurrentOps() {
      return ((bitField1_ & 0x00002000) == 0x00002000);
    }
    @Override
    public int getDbMaxConcurrentOps() {
      return dbMaxConcurrentOps_;
    }
    public static final int MHIGHLATENCYTHRESHMILLIS_FIELD_NUMBER = 59;
    private int mHighLatencyThreshMillis_;
    @Override
    public boolean hasMHighLatencyThreshMillis() {
      return ((bitField1_ & 0x00004000) == 0x00004000);
    }
    @Override
    public int getMHighLatencyThreshMillis() {
      return mHighLatencyThreshMillis_;
    }
    public static final int NUMRPCTHREADSPERINSTANCE_FIELD_NUMBER = 60;
    private int numRPCThreadsPerInstance_;
    @Override
    public boolean hasNumRPCThreadsPerInstance() {
      return ((bitField1_ & 0x00008000) == 0x00008000);
    }
    @Override
    public int getNumRPCThreadsPerInstance() {
      return numRPCThreadsPerInstance_;
    }
    public static final int CIDTIMEOUT_FIELD_NUMBER = 61;
    private int cidTimeout_;
    @Override
    public boolean hasCidTimeout() {
      return ((bitField1_ & 0x00010000) == 0x00010000);
    }
    @Override
    public int getCidTimeout() {
      return cidTimeout_;
    }
    public static final int MINLENFORDESERIALIZATION_FIELD_NUMBER = 62;
    private int minLenForDeserialization_;
    @Override
    public boolean hasMinLenForDeserialization() {
      return ((bitField1_ & 0x00020000) == 0x00020000);
    }
    @Override
    public int getMinLenForDeserialization() {
      return minLenForDeserialization_;
    }
    public static final int SITABLETSIZEMB_FIELD_NUMBER = 63;
    private int sitabletsizemb_;
    @Override
    public boolean hasSitabletsizemb() {
      return ((bitField1_ & 0x00040000) == 0x00040000);
    }
    @Override
    public int getSitabletsizemb() {
      return sitabletsizemb_;
    }
    public static final int ISDRIVESSD_FIELD_NUMBER = 64;
    private boolean isDriveSSD_;
    @Override
    public boolean hasIsDriveSSD() {
      return ((bitField1_ & 0x00080000) == 0x00080000);
    }
    @Override
    public boolean getIsDriveSSD() {
      return isDriveSSD_;
    }
    public static final int ENABLENAT_FIELD_NUMBER = 65;
    private boolean enableNat_;
    @Override
    public boolean hasEnableNat() {
      return ((bitField1_ & 0x00100000) == 0x00100000);
    }
    @Override
    public boolean getEnableNat() {
      return enableNat_;
    }
    public static final int KAFKAPORT_FIELD_NUMBER = 66;
    private int kafkaPort_;
    @Override
    public boolean hasKafkaPort() {
      return ((bitField1_ & 0x00200000) == 0x00200000);
    }
    @Override
    public int getKafkaPort() {
      return kafkaPort_;
    }
    public static final int CORESDIR_FIELD_NUMBER = 67;
    @Override
    public boolean hasCoresDir() {
      return ((bitField1_ & 0x00400000) == 0x00400000);
    }
    @Override
    public String getCoresDir() {
      Object ref = coresDir_;
      if (ref instanceof String) {
        return (String) ref;
      } else {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          coresDir_ = s;
        }
        return s;
      }
    }
    @Override
    public ByteString getCoresDirBytes() {
      Object ref = coresDir_;
      if (ref instanceof String) {
        ByteString b =
            ByteString.copyFromUtf8((String) ref);
        coresDir_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    public static final int RDMAPORT_FIELD_NUMBER = 68;
    private int rdmaPort_;
    @Override
    public boolean hasRdmaPort() {
      return ((bitField1_ & 0x00800000) == 0x00800000);
    }
    @Override
    public int getRdmaPort() {
      return rdmaPort_;
    }
    public static final int LISTENONRDMA_FIELD_NUMBER = 69;
    private boolean listenOnRdma_;
    @Override
    public boolean hasListenOnRdma() {
      return ((bitField1_ & 0x01000000) == 0x01000000);
    }
    @Override
    public boolean getListenOnRdma() {
      return listenOnRdma_;
    }
    public static final int DBMAXCONCURRENTINTERNALOPS_FIELD_NUMBER = 70;
    private int dbMaxConcurrentInternalOps_;
    @Override
    public boolean hasDbMaxConcurrentInternalOps() {
      return ((bitField1_ & 0x02000000) == 0x02000000);
    }
    @Override
    public int getDbMaxConcurrentInternalOps() {
      return dbMaxConcurrentInternalOps_;
    }
    public static final int CONTAINERDELETETHROTTLEFACTOR_FIELD_NUMBER = 71;
    /**
     * This field uses the highest bit taken in bitField1_ (0x04000000). A field added after it
     * would take 0x08000000.
     */
    private int containerDeleteThrottleFactor_;
    @Override
    public boolean hasContainerDeleteThrottleFactor() {
      return ((bitField1_ & 0x04000000) == 0x04000000);
    }
    @Override
    public int getContainerDeleteThrottleFactor() {
      return containerDeleteThrottleFactor_;
    }
    /**
     * Cache with three states: -1 not yet computed, 0 known false, 1 known true.
     */
    private byte memoizedIsInitialized = -1;
    @Override
    public final boolean isInitialized() {
      byte isInitialized = memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      }
      if (isInitialized == 0) {
        return false;
      }

      // No check before this point can fail, so the first call records 1 and every later call
      // returns from the fast path above.
      memoizedIsInitialized = 1;
      return true;
    }

    /**
     * Emits set fields in ascending field-number order, then unknown fields. Each branch must use
     * the same bit, field number and wire type as the matching branch in getSerializedSize.
     * Otherwise the memoized size will not match the bytes written.
     */
    @java.lang.Override
    public void writeTo(com.google.protobuf.CodedOutputStream output)
                        throws java.io.IOException {
      if (((bitField0_ & 0x00000001) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 1, cachePercentages_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 2, readAheadLatencies_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 3, logFilePrefix_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 4, cacheFileName_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 5, clusterConf_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 6, hostNameFile_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 7, hostIdFile_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(
            output, 8, defaultNetworkLocation_);
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(
            output, 9, serverTicketFileLocation_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(
            output, 10, whitelistSubnets_);
      }
      if (((bitField0_ & 0x00000400) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 11, roleLibraryPath_);
      }
      if (((bitField0_ & 0x00000800) != 0)) {
        output.writeBool(12, standAloneMode_);
      }
      if (((bitField0_ & 0x00001000) != 0)) {
        output.writeBool(13, ignoreCntrDeletes_);
      }
      if (((bitField0_ & 0x00002000) != 0)) {
        output.writeBool(14, trackMallocs_);
      }
      if (((bitField0_ & 0x00004000) != 0)) {
        output.writeBool(15, readVerifyCrc_);
      }
      if (((bitField0_ & 0x00008000) != 0)) {
        output.writeBool(16, ignoreReaddirPattern_);
      }
      if (((bitField0_ & 0x00010000) != 0)) {
        output.writeBool(17, daemonize_);
      }
      if (((bitField0_ & 0x00020000) != 0)) {
        output.writeBool(18, disableThrottlingPuts_);
      }
      if (((bitField0_ & 0x00040000) != 0)) {
        output.writeBool(19, bulkWriteEnabled_);
      }
      if (((bitField0_ & 0x00080000) != 0)) {
        output.writeBool(20, avoidDirectIO_);
      }
      if (((bitField0_ & 0x00100000) != 0)) {
        output.writeBool(21, periodicFlusherEnabled_);
      }
      if (((bitField0_ & 0x00200000) != 0)) {
        output.writeBool(22, releaseFilePtrLockEarly_);
      }
      if (((bitField0_ & 0x00400000) != 0)) {
        output.writeBool(23, isVM_);
      }
      if (((bitField0_ & 0x00800000) != 0)) {
        output.writeBool(24, isTrimEnabled_);
      }
      if (((bitField0_ & 0x01000000) != 0)) {
        output.writeBool(25, m7Configured_);
      }
      if (((bitField0_ & 0x02000000) != 0)) {
        output.writeBool(26, dbValueCacheEnabled_);
      }
      if (((bitField0_ & 0x04000000) != 0)) {
        output.writeBool(27, disableIOaffinity_);
      }
      // Field numbers jump from 27 to 30 here, while the bit mask only moves on by one.
      if (((bitField0_ & 0x08000000) != 0)) {
        output.writeInt32(30, port_);
      }
      if (((bitField0_ & 0x10000000) != 0)) {
        output.writeInt32(31, numCompressThreads_);
      }
      if (((bitField0_ & 0x20000000) != 0)) {
        output.writeInt32(32, memIsPercentValue_);
      }
      if (((bitField0_ & 0x40000000) != 0)) {
        output.writeInt32(33, memMb_);
      }
      // 0x80000000 is the int sign bit, so a set bit makes the masked value negative. The test has
      // to stay "!= 0"; a "> 0" test would never write maxLogSize_.
      if (((bitField0_ & 0x80000000) != 0)) {
        output.writeInt32(34, maxLogSize_);
      }
      if (((bitField1_ & 0x00000001) != 0)) {
        output.writeInt32(35, numDBHelperThreads_);
      }
      if (((bitField1_ & 0x00000002) != 0)) {
        output.writeInt32(36, maxOutstandingIOsPerDisk_);
      }
      if (((bitField1_ & 0x00000004) != 0)) {
        output.writeInt32(37, maxIOEvents_);
      }
      if (((bitField1_ & 0x00000008) != 0)) {
        output.writeInt32(38, slowDiskTimeoutSeconds_);
      }
      if (((bitField1_ & 0x00000010) != 0)) {
        output.writeInt32(39, maxDisks_);
      }
      if (((bitField1_ & 0x00000020) != 0)) {
        output.writeInt32(40, clientRpcTimeout_);
      }
      // Field numbers jump from 40 to 51; the bit sequence in bitField1_ stays contiguous.
      if (((bitField1_ & 0x00000040) != 0)) {
        output.writeInt32(51, maxActiveResyncCount_);
      }
      if (((bitField1_ & 0x00000080) != 0)) {
        output.writeInt32(52, maxActiveRestoreCount_);
      }
      if (((bitField1_ & 0x00000100) != 0)) {
        output.writeInt32(53, resyncDiskIOThrottleFactor_);
      }
      if (((bitField1_ & 0x00000200) != 0)) {
        output.writeInt32(54, resyncNetworkIOThrottleFactor_);
      }
      if (((bitField1_ & 0x00000400) != 0)) {
        output.writeInt32(55, maxContainerResyncWACount_);
      }
      if (((bitField1_ & 0x00000800) != 0)) {
        output.writeInt32(56, maxContainerRestoreWACount_);
      }
      if (((bitField1_ & 0x00001000) != 0)) {
        output.writeInt32(57, fullInodeResyncFreq_);
      }
      if (((bitField1_ & 0x00002000) != 0)) {
        output.writeInt32(58, dbMaxConcurrentOps_);
      }
      if (((bitField1_ & 0x00004000) != 0)) {
        output.writeInt32(59, mHighLatencyThreshMillis_);
      }
      if (((bitField1_ & 0x00008000) != 0)) {
        output.writeInt32(60, numRPCThreadsPerInstance_);
      }
      if (((bitField1_ & 0x00010000) != 0)) {
        output.writeInt32(61, cidTimeout_);
      }
      if (((bitField1_ & 0x00020000) != 0)) {
        output.writeInt32(62, minLenForDeserialization_);
      }
      if (((bitField1_ & 0x00040000) != 0)) {
        output.writeInt32(63, sitabletsizemb_);
      }
      if (((bitField1_ & 0x00080000) != 0)) {
        output.writeBool(64, isDriveSSD_);
      }
      if (((bitField1_ & 0x00100000) != 0)) {
        output.writeBool(65, enableNat_);
      }
      if (((bitField1_ & 0x00200000) != 0)) {
        output.writeInt32(66, kafkaPort_);
      }
      if (((bitField1_ & 0x00400000) != 0)) {
        com.google.protobuf.GeneratedMessageV3.writeString(output, 67, coresDir_);
      }
      // This field is written as uint32, unlike the int32 fields around it. A negative rdmaPort_
      // such as -1 goes out as the 5-byte varint of 0xFFFFFFFF, where writeInt32 would sign-extend
      // it to 10 bytes.
      if (((bitField1_ & 0x00800000) != 0)) {
        output.writeUInt32(68, rdmaPort_);
      }
      if (((bitField1_ & 0x01000000) != 0)) {
        output.writeBool(69, listenOnRdma_);
      }
      if (((bitField1_ & 0x02000000) != 0)) {
        output.writeInt32(70, dbMaxConcurrentInternalOps_);
      }
      if (((bitField1_ & 0x04000000) != 0)) {
        output.writeInt32(71, containerDeleteThrottleFactor_);
      }
      // Unknown fields go out last, so fields this class has no member for survive a
      // parse-and-write round trip.
      getUnknownFields().writeTo(output);
    }
    /**
     * Byte count of exactly what writeTo would emit for this instance, cached in memoizedSize
     * after the first call.
     */
    @java.lang.Override
    public int getSerializedSize() {
      // The -1 check treats memoizedSize as "not yet computed"; any other value is returned as is,
      // so the size is worked out at most once per instance. That holds only while no field or
      // presence bit changes after the first call.
      int size = memoizedSize;
      if (size != -1) return size;
  
      // Each term is tag bytes plus value bytes. For example, cachePercentages_ = "abc" adds 1 tag
      // byte (1 << 3 | 2 = 10), 1 length byte and 3 data bytes, 5 in all.
      size = 0;
      if (((bitField0_ & 0x00000001) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(1, cachePercentages_);
      }
      if (((bitField0_ & 0x00000002) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(2, readAheadLatencies_);
      }
      if (((bitField0_ & 0x00000004) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(3, logFilePrefix_);
      }
      if (((bitField0_ & 0x00000008) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(4, cacheFileName_);
      }
      if (((bitField0_ & 0x00000010) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(5, clusterConf_);
      }
      if (((bitField0_ & 0x00000020) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(6, hostNameFile_);
      }
      if (((bitField0_ & 0x00000040) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(7, hostIdFile_);
      }
      if (((bitField0_ & 0x00000080) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(
            8, defaultNetworkLocation_);
      }
      if (((bitField0_ & 0x00000100) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(
            9, serverTicketFileLocation_);
      }
      if (((bitField0_ & 0x00000200) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(
            10, whitelistSubnets_);
      }
      if (((bitField0_ & 0x00000400) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(11, roleLibraryPath_);
      }
      // A bool costs 1 value byte. Fields 12 to 15 have a 1-byte tag (12 << 3 = 96), so each adds
      // 2 bytes.
      if (((bitField0_ & 0x00000800) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(12, standAloneMode_);
      }
      if (((bitField0_ & 0x00001000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(13, ignoreCntrDeletes_);
      }
      if (((bitField0_ & 0x00002000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(14, trackMallocs_);
      }
      if (((bitField0_ & 0x00004000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(15, readVerifyCrc_);
      }
      // From field 16 the tag needs 2 bytes (16 << 3 = 128 is at least 128), so each bool from
      // here on adds 3 bytes.
      if (((bitField0_ & 0x00008000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(16, ignoreReaddirPattern_);
      }
      if (((bitField0_ & 0x00010000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(17, daemonize_);
      }
      if (((bitField0_ & 0x00020000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(18, disableThrottlingPuts_);
      }
      if (((bitField0_ & 0x00040000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(19, bulkWriteEnabled_);
      }
      if (((bitField0_ & 0x00080000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(20, avoidDirectIO_);
      }
      if (((bitField0_ & 0x00100000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(21, periodicFlusherEnabled_);
      }
      if (((bitField0_ & 0x00200000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(22, releaseFilePtrLockEarly_);
      }
      if (((bitField0_ & 0x00400000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(23, isVM_);
      }
      if (((bitField0_ & 0x00800000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(24, isTrimEnabled_);
      }
      if (((bitField0_ & 0x01000000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(25, m7Configured_);
      }
      if (((bitField0_ & 0x02000000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(26, dbValueCacheEnabled_);
      }
      if (((bitField0_ & 0x04000000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(27, disableIOaffinity_);
      }
      // int32 values are varints, and negatives take 10 bytes. port_ = 8080 adds 2 tag bytes (30
      // << 3 = 240) plus 2 value bytes; port_ = -1 adds 2 + 10 = 12.
      if (((bitField0_ & 0x08000000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(30, port_);
      }
      if (((bitField0_ & 0x10000000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(31, numCompressThreads_);
      }
      if (((bitField0_ & 0x20000000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(32, memIsPercentValue_);
      }
      if (((bitField0_ & 0x40000000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(33, memMb_);
      }
      if (((bitField0_ & 0x80000000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(34, maxLogSize_);
      }
      if (((bitField1_ & 0x00000001) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(35, numDBHelperThreads_);
      }
      if (((bitField1_ & 0x00000002) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(36, maxOutstandingIOsPerDisk_);
      }
      if (((bitField1_ & 0x00000004) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(37, maxIOEvents_);
      }
      if (((bitField1_ & 0x00000008) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(38, slowDiskTimeoutSeconds_);
      }
      if (((bitField1_ & 0x00000010) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(39, maxDisks_);
      }
      if (((bitField1_ & 0x00000020) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(40, clientRpcTimeout_);
      }
      if (((bitField1_ & 0x00000040) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(51, maxActiveResyncCount_);
      }
      if (((bitField1_ & 0x00000080) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(52, maxActiveRestoreCount_);
      }
      if (((bitField1_ & 0x00000100) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(53, resyncDiskIOThrottleFactor_);
      }
      if (((bitField1_ & 0x00000200) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(54, resyncNetworkIOThrottleFactor_);
      }
      if (((bitField1_ & 0x00000400) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(55, maxContainerResyncWACount_);
      }
      if (((bitField1_ & 0x00000800) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(56, maxContainerRestoreWACount_);
      }
      if (((bitField1_ & 0x00001000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(57, fullInodeResyncFreq_);
      }
      if (((bitField1_ & 0x00002000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(58, dbMaxConcurrentOps_);
      }
      if (((bitField1_ & 0x00004000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(59, mHighLatencyThreshMillis_);
      }
      if (((bitField1_ & 0x00008000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(60, numRPCThreadsPerInstance_);
      }
      if (((bitField1_ & 0x00010000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(61, cidTimeout_);
      }
      if (((bitField1_ & 0x00020000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(62, minLenForDeserialization_);
      }
      if (((bitField1_ & 0x00040000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(63, sitabletsizemb_);
      }
      if (((bitField1_ & 0x00080000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(64, isDriveSSD_);
      }
      if (((bitField1_ & 0x00100000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(65, enableNat_);
      }
      if (((bitField1_ & 0x00200000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(66, kafkaPort_);
      }
      if (((bitField1_ & 0x00400000) != 0)) {
        size += com.google.protobuf.GeneratedMessageV3.computeStringSize(67, coresDir_);
      }
      // Must use computeUInt32Size to match writeUInt32 in writeTo. For rdmaPort_ = -1 that gives
      // 2 tag bytes (68 << 3 = 544) plus 5 value bytes, 7 in all.
      if (((bitField1_ & 0x00800000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeUInt32Size(68, rdmaPort_);
      }
      if (((bitField1_ & 0x01000000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeBoolSize(69, listenOnRdma_);
      }
      if (((bitField1_ & 0x02000000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(70, dbMaxConcurrentInternalOps_);
      }
      if (((bitField1_ & 0x04000000) != 0)) {
        size += com.google.protobuf.CodedOutputStream
          .computeInt32Size(71, containerDeleteThrottleFactor_);
      }
      // Unknown fields count toward the size too, to match the final write in writeTo.
      size += getUnknownFields().getSerializedSize();
      // Cached only after every term, including unknown fields, has been added; a partial value
      // here would be returned on every later call.
      memoizedSize = size;
      return size;
    }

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

        /**
         * Shared empty instance. newBuilder() and the toBuilder() shortcut both start from it, so
         * it must never be changed after construction.
         */
        private static final MfsConfiguration DEFAULT_INSTANCE = new MfsConfiguration();
        @Override
        public int hashCode() {
            // A zero cache means the hash has not been computed yet. If the mixed result happens
            // to be exactly 0, it is recomputed on every call, which costs time but gives the same
            // answer.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // Mixing in the descriptor keeps two message types with identical field values from
            // colliding.
            hash = 19 * hash + ((Object) getDescriptor()).hashCode();
            // Only fields marked present take part. A field explicitly set to its default, such as
            // port set to 0, hashes differently from the same field left unset. This keeps the
            // hash consistent with presence-aware equality.
            if (hasCachePercentages()) {
                // Each present field mixes in its field number before its value, so the same value
                // in two different fields gives different hashes. With hash = h and port = 9000,
                // the result is 53 * (37 * h + 30) + 9000, wrapping silently on int overflow.
                hash = 37 * hash + 1;
                hash = 53 * hash + getCachePercentages().hashCode();
            }
            if (hasReadAheadLatencies()) {
                hash = 37 * hash + 2;
                hash = 53 * hash + getReadAheadLatencies().hashCode();
            }
            if (hasLogFilePrefix()) {
                hash = 37 * hash + 3;
                hash = 53 * hash + getLogFilePrefix().hashCode();
            }
            if (hasCacheFileName()) {
                hash = 37 * hash + 4;
                hash = 53 * hash + getCacheFileName().hashCode();
            }
            if (hasClusterConf()) {
                hash = 37 * hash + 5;
                hash = 53 * hash + getClusterConf().hashCode();
            }
            if (hasHostNameFile()) {
                hash = 37 * hash + 6;
                hash = 53 * hash + getHostNameFile().hashCode();
            }
            if (hasHostIdFile()) {
                hash = 37 * hash + 7;
                hash = 53 * hash + getHostIdFile().hashCode();
            }
            if (hasDefaultNetworkLocation()) {
                hash = 37 * hash + 8;
                hash = 53 * hash + getDefaultNetworkLocation().hashCode();
            }
            if (hasServerTicketFileLocation()) {
                hash = 37 * hash + 9;
                hash = 53 * hash + getServerTicketFileLocation().hashCode();
            }
            if (hasWhitelistSubnets()) {
                hash = 37 * hash + 10;
                hash = 53 * hash + getWhitelistSubnets().hashCode();
            }
            if (hasRoleLibraryPath()) {
                hash = 37 * hash + 11;
                hash = 53 * hash + getRoleLibraryPath().hashCode();
            }
            if (hasStandAloneMode()) {
                hash = 37 * hash + 12;
                // Internal.hashBoolean maps true to 1231 and false to 1237, the same values as
                // Boolean.hashCode. A present false field therefore still changes the hash.
                hash = 53 * hash + Internal.hashBoolean(getStandAloneMode());
            }
            if (hasIgnoreCntrDeletes()) {
                hash = 37 * hash + 13;
                hash = 53 * hash + Internal.hashBoolean(getIgnoreCntrDeletes());
            }
            if (hasTrackMallocs()) {
                hash = 37 * hash + 14;
                hash = 53 * hash + Internal.hashBoolean(getTrackMallocs());
            }
            if (hasReadVerifyCrc()) {
                hash = 37 * hash + 15;
                hash = 53 * hash + Internal.hashBoolean(getReadVerifyCrc());
            }
            if (hasIgnoreReaddirPattern()) {
                hash = 37 * hash + 16;
                hash = 53 * hash + Internal.hashBoolean(getIgnoreReaddirPattern());
            }
            if (hasDaemonize()) {
                hash = 37 * hash + 17;
                hash = 53 * hash + Internal.hashBoolean(getDaemonize());
            }
            if (hasDisableThrottlingPuts()) {
                hash = 37 * hash + 18;
                hash = 53 * hash + Internal.hashBoolean(getDisableThrottlingPuts());
            }
            if (hasBulkWriteEnabled()) {
                hash = 37 * hash + 19;
                hash = 53 * hash + Internal.hashBoolean(getBulkWriteEnabled());
            }
            if (hasAvoidDirectIO()) {
                hash = 37 * hash + 20;
                hash = 53 * hash + Internal.hashBoolean(getAvoidDirectIO());
            }
            if (hasPeriodicFlusherEnabled()) {
                hash = 37 * hash + 21;
                hash = 53 * hash + Internal.hashBoolean(getPeriodicFlusherEnabled());
            }
            if (hasReleaseFilePtrLockEarly()) {
                hash = 37 * hash + 22;
                hash = 53 * hash + Internal.hashBoolean(getReleaseFilePtrLockEarly());
            }
            if (hasIsVM()) {
                hash = 37 * hash + 23;
                hash = 53 * hash + Internal.hashBoolean(getIsVM());
            }
            if (hasIsTrimEnabled()) {
                hash = 37 * hash + 24;
                hash = 53 * hash + Internal.hashBoolean(getIsTrimEnabled());
            }
            if (hasM7Configured()) {
                hash = 37 * hash + 25;
                hash = 53 * hash + Internal.hashBoolean(getM7Configured());
            }
            if (hasDbValueCacheEnabled()) {
                hash = 37 * hash + 26;
                hash = 53 * hash + Internal.hashBoolean(getDbValueCacheEnabled());
            }
            if (hasDisableIOaffinity()) {
                hash = 37 * hash + 27;
                hash = 53 * hash + Internal.hashBoolean(getDisableIOaffinity());
            }
            // The field numbers used here jump from 27 to 30 and from 40 to 51. The constants must
            // match the wire field numbers exactly, not the order of declaration.
            if (hasPort()) {
                hash = 37 * hash + 30;
                hash = 53 * hash + getPort();
            }
            if (hasNumCompressThreads()) {
                hash = 37 * hash + 31;
                hash = 53 * hash + getNumCompressThreads();
            }
            if (hasMemIsPercentValue()) {
                hash = 37 * hash + 32;
                hash = 53 * hash + getMemIsPercentValue();
            }
            if (hasMemMb()) {
                hash = 37 * hash + 33;
                hash = 53 * hash + getMemMb();
            }
            if (hasMaxLogSize()) {
                hash = 37 * hash + 34;
                hash = 53 * hash + getMaxLogSize();
            }
            if (hasNumDBHelperThreads()) {
                hash = 37 * hash + 35;
                hash = 53 * hash + getNumDBHelperThreads();
            }
            if (hasMaxOutstandingIOsPerDisk()) {
                hash = 37 * hash + 36;
                hash = 53 * hash + getMaxOutstandingIOsPerDisk();
            }
            if (hasMaxIOEvents()) {
                hash = 37 * hash + 37;
                hash = 53 * hash + getMaxIOEvents();
            }
            if (hasSlowDiskTimeoutSeconds()) {
                hash = 37 * hash + 38;
                hash = 53 * hash + getSlowDiskTimeoutSeconds();
            }
            if (hasMaxDisks()) {
                hash = 37 * hash + 39;
                hash = 53 * hash + getMaxDisks();
            }
            if (hasClientRpcTimeout()) {
                hash = 37 * hash + 40;
                hash = 53 * hash + getClientRpcTimeout();
            }
            if (hasMaxActiveResyncCount()) {
                hash = 37 * hash + 51;
                hash = 53 * hash + getMaxActiveResyncCount();
            }
            if (hasMaxActiveRestoreCount()) {
                hash = 37 * hash + 52;
                hash = 53 * hash + getMaxActiveRestoreCount();
            }
            if (hasResyncDiskIOThrottleFactor()) {
                hash = 37 * hash + 53;
                hash = 53 * hash + getResyncDiskIOThrottleFactor();
            }
            if (hasResyncNetworkIOThrottleFactor()) {
                hash = 37 * hash + 54;
                hash = 53 * hash + getResyncNetworkIOThrottleFactor();
            }
            if (hasMaxContainerResyncWACount()) {
                hash = 37 * hash + 55;
                hash = 53 * hash + getMaxContainerResyncWACount();
            }
            if (hasMaxContainerRestoreWACount()) {
                hash = 37 * hash + 56;
                hash = 53 * hash + getMaxContainerRestoreWACount();
            }
            if (hasFullInodeResyncFreq()) {
                hash = 37 * hash + 57;
                hash = 53 * hash + getFullInodeResyncFreq();
            }
            if (hasDbMaxConcurrentOps()) {
                hash = 37 * hash + 58;
                hash = 53 * hash + getDbMaxConcurrentOps();
            }
            if (hasMHighLatencyThreshMillis()) {
                hash = 37 * hash + 59;
                hash = 53 * hash + getMHighLatencyThreshMillis();
            }
            if (hasNumRPCThreadsPerInstance()) {
                hash = 37 * hash + 60;
                hash = 53 * hash + getNumRPCThreadsPerInstance();
            }
            if (hasCidTimeout()) {
                hash = 37 * hash + 61;
                hash = 53 * hash + getCidTimeout();
            }
            if (hasMinLenForDeserialization()) {
                hash = 37 * hash + 62;
                hash = 53 * hash + getMinLenForDeserialization();
            }
            if (hasSitabletsizemb()) {
                hash = 37 * hash + 63;
                hash = 53 * hash + getSitabletsizemb();
            }
            if (hasIsDriveSSD()) {
                hash = 37 * hash + 64;
                hash = 53 * hash + Internal.hashBoolean(getIsDriveSSD());
            }
            if (hasEnableNat()) {
                hash = 37 * hash + 65;
                hash = 53 * hash + Internal.hashBoolean(getEnableNat());
            }
            if (hasKafkaPort()) {
                hash = 37 * hash + 66;
                hash = 53 * hash + getKafkaPort();
            }
            if (hasCoresDir()) {
                hash = 37 * hash + 67;
                hash = 53 * hash + getCoresDir().hashCode();
            }
            if (hasRdmaPort()) {
                hash = 37 * hash + 68;
                hash = 53 * hash + getRdmaPort();
            }
            if (hasListenOnRdma()) {
                hash = 37 * hash + 69;
                hash = 53 * hash + Internal.hashBoolean(getListenOnRdma());
            }
            if (hasDbMaxConcurrentInternalOps()) {
                hash = 37 * hash + 70;
                hash = 53 * hash + getDbMaxConcurrentInternalOps();
            }
            if (hasContainerDeleteThrottleFactor()) {
                hash = 37 * hash + 71;
                hash = 53 * hash + getContainerDeleteThrottleFactor();
            }
            // Unknown fields are mixed in last, so two messages that differ only in unrecognised
            // wire data still hash differently. The result is stored so later calls return at
            // once.
            hash = 29 * hash + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }
        /**
         * Rejects malformed or truncated bytes with InvalidProtocolBufferException and never
         * returns a partial message. The variants that take an ExtensionRegistryLite resolve only
         * the extensions registered there.
         */
        public static MfsConfiguration parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return (MfsConfiguration) PARSER.parseFrom(data);
        }
        public static MfsConfiguration parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return (MfsConfiguration) PARSER.parseFrom(data, extensionRegistry);
        }
        public static MfsConfiguration parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (MfsConfiguration) PARSER.parseFrom(data);
        }
        public static MfsConfiguration parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return (MfsConfiguration) PARSER.parseFrom(data, extensionRegistry);
        }
        public static MfsConfiguration parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (MfsConfiguration) PARSER.parseFrom(data);
        }
        public static MfsConfiguration parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return (MfsConfiguration) PARSER.parseFrom(data, extensionRegistry);
        }
        public static MfsConfiguration parseFrom(InputStream input) throws IOException {
            // Malformed input still raises InvalidProtocolBufferException, a subclass of
            // IOException. Stream read failures come out as a plain IOException.
            return (MfsConfiguration) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static MfsConfiguration parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return (MfsConfiguration) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix, then exactly that many bytes. This lets several messages
         * share one stream. If the stream is already at its end, null is returned instead of an
         * exception.
         */
        public static MfsConfiguration parseDelimitedFrom(InputStream input) throws IOException {
            return (MfsConfiguration) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }
        public static MfsConfiguration parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return (MfsConfiguration) GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static MfsConfiguration parseFrom(CodedInputStream input) throws IOException {
            return (MfsConfiguration) GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static MfsConfiguration parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return (MfsConfiguration) GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        @Override
        public com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.Builder newBuilderForType() {
            return newBuilder();
        }
        public static com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.Builder newBuilder(
                com.galvitor.fs.proto.Mfsoptions.MfsConfiguration prototype) {
            // The builder starts empty, and the prototype is merged in. Every field the prototype
            // has set overwrites the builder's value.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.Builder toBuilder() {
            // The default instance has nothing to copy, so it skips mergeFrom and returns a fresh
            // empty builder.
            return this == DEFAULT_INSTANCE
                    ? new com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.Builder() :
                    new com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.Builder().mergeFrom(this);
        }
        /**
         * Used when this message is a field of an enclosing builder. The parent is told about
         * changes so it can mark itself dirty.
         */
        @Override
        protected com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.Builder newBuilderForType(
                GeneratedMessageV3.BuilderParent parent) {
            com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.Builder builder =
                    new com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.Builder(parent);
            return builder;
        }
        /**
         * Mutable counterpart of MfsConfiguration. The Object string slots here are not volatile,
         * because a builder is meant to be used from one thread.
         */
        public static final class Builder extends GeneratedMessageV3.Builder<com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.Builder>
                implements MfsConfigurationOrBuilder {

            private Object cachePercentages_ = "";

            private Object readAheadLatencies_ = "";

            private Object logFilePrefix_ = "";

            private Object cacheFileName_ = "";

            private Object clusterConf_ = "";

            private Object hostNameFile_ = "";

            private Object hostIdFile_ = "";

            private Object defaultNetworkLocation_ = "";

            private Object serverTicketFileLocation_ = "";

            private Object whitelistSubnets_ = "";

            private Object roleLibraryPath_ = "";
            private boolean standAloneMode_;
            private boolean ignoreCntrDeletes_;
            private boolean trackMallocs_;
            private boolean readVerifyCrc_;
            private boolean ignoreReaddirPattern_;
            private boolean daemonize_;
            private boolean disableThrottlingPuts_;
            private boolean bulkWriteEnabled_;
            private boolean avoidDirectIO_;
            private boolean periodicFlusherEnabled_;
            private boolean releaseFilePtrLockEarly_;
            private boolean isVM_;
            private boolean isTrimEnabled_;
            private boolean m7Configured_;
            private boolean dbValueCacheEnabled_;
            private boolean disableIOaffinity_;
            private int port_;
            private int numCompressThreads_;
            private int memIsPercentValue_;
            private int memMb_;
            private int maxLogSize_;
            private int numDBHelperThreads_;
            private int maxOutstandingIOsPerDisk_;
            private int maxIOEvents_;
            private int slowDiskTimeoutSeconds_;
            private int maxDisks_;
            private int clientRpcTimeout_;
            private int maxActiveResyncCount_;
            private int maxActiveRestoreCount_;
            private int resyncDiskIOThrottleFactor_;
            private int resyncNetworkIOThrottleFactor_;
            /**
             * Presence bits for the builder, mirroring the message's two words. clear() must reset
             * both of them, or has-state from earlier values would survive.
             */
            private int bitField0_;
            private int bitField1_;

            public static final Descriptors.Descriptor getDescriptor() {
                return com.galvitor.fs.proto.Mfsoptions.internal_static_mapr_fs_MfsConfiguration_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                // Reflection accessors are bound on first use rather than at class load, which
                // avoids circular initialisation between the message and builder classes.
                return com.galvitor.fs.proto.Mfsoptions.internal_static_mapr_fs_MfsConfiguration_fieldAccessorTable.ensureFieldAccessorsInitialized(com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.class, com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.Builder.class);
            }

            private Builder() {
            }

            /**
             * A builder created with a parent reports its modifications upward, so nested edits
             * reach the enclosing message when it is built.
             */
            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
            }

            @Override
            public com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.Builder clear() {
                // The base class is cleared first, then the local state. Clearing only the values
                // without both presence words would leave fields reporting as set with default
                // contents.
                super.clear();
                bitField0_ = 0;
                bitField1_ = 0;
                // String fields return to the empty string rather than null, so getters on a
                // cleared builder never yield null.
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
                standAloneMode_ = false;
                ignoreCntrDeletes_ = false;
                trackMallocs_ = false;
                readVerifyCrc_ = false;
                ignoreReaddirPattern_ = false;
                daemonize_ = false;
                disableThrottlingPuts_ = false;
                bulkWriteEnabled_ = false;
                avoidDirectIO_ = false;
                periodicFlusherEnabled_ = false;
                releaseFilePtrLockEarly_ = false;
                isVM_ = false;
                isTrimEnabled_ = false;
                m7Configured_ = false;
                dbValueCacheEnabled_ = false;
                disableIOaffinity_ = false;
                port_ = 0;
                numCompressThreads_ = 0;
                memIsPercentValue_ = 0;
                memMb_ = 0;
                maxLogSize_ = 0;
                numDBHelperThreads_ = 0;
                maxOutstandingIOsPerDisk_ = 0;
                maxIOEvents_ = 0;
                slowDiskTimeoutSeconds_ = 0;
                maxDisks_ = 0;
                clientRpcTimeout_ = 0;
                maxActiveResyncCount_ = 0;
                maxActiveRestoreCount_ = 0;
                resyncDiskIOThrottleFactor_ = 0;
                resyncNetworkIOThrottleFactor_ = 0;
                maxContainerResyncWACount_ = 0;
                maxContainerRestoreWACount_ = 0;
                fullInodeResyncFreq_ = 0;
                dbMaxConcurrentOps_ = 0;
                mHighLatencyThreshMillis_ = 0;
                numRPCThreadsPerInstance_ = 0;
                cidTimeout_ = 0;
                minLenForDeserialization_ = 0;
                sitabletsizemb_ = 0;
                isDriveSSD_ = false;
                enableNat_ = false;
                kafkaPort_ = 0;
                coresDir_ = "";
                rdmaPort_ = 0;
                listenOnRdma_ = false;
                dbMaxConcurrentInternalOps_ = 0;
                containerDeleteThrottleFactor_ = 0;
                return this;
            }

      private int maxContainerResyncWACount_ ;
      private int maxContainerRestoreWACount_ ;
      private int fullInodeResyncFreq_ ;
      private int dbMaxConcurrentOps_ ;
      private int cidTimeout_ ;
      public Descriptors.Descriptor getDescriptorForType() {
        return Mfsoptions.internal_static_mapr_fs_MfsConfiguration_descriptor;
      }
      public MfsConfiguration getDefaultInstanceForType() {
        return MfsConfiguration.getDefaultInstance();
      }
      /**
       * Unlike buildPartial, this throws if the result is not initialized. A caller that needs a
       * message even when fields are missing must use buildPartial.
       */
      public MfsConfiguration build() {
        MfsConfiguration result = buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        }
        return result;
      }
      /**
       * A copy helper runs only if its word has at least one bit set. For example, a builder with
       * only port_ set (bit 0x08000000 of bitField0_) runs buildPartial0 and skips buildPartial1
       * entirely.
       */
      public MfsConfiguration buildPartial() {
        MfsConfiguration result = new MfsConfiguration(this);
        if (bitField0_ != 0) { buildPartial0(result); }
        if (bitField1_ != 0) { buildPartial1(result); }
        // Called after the copy, so the builder is notified only once the result is fully
        // populated.
        onBuilt();
        return result;
      }
      /**
       * Copies each field whose presence bit is set and sets the same bit on the result. Unset
       * fields keep the message's initial defaults.
       */
      private void buildPartial0(MfsConfiguration result) {
        // The builder's word is read once into a local, so every test below sees the same
        // snapshot.
        int from_bitField0_ = bitField0_;
        // Bits are collected locally and published to the result in a single OR at the end.
        int to_bitField0_ = 0;
        if (((from_bitField0_ & 0x00000001) != 0)) {
          // The reference is copied as is, so the result and the builder share the same string
          // object.
          result.cachePercentages_ = cachePercentages_;
          to_bitField0_ |= 0x00000001;
        }
        if (((from_bitField0_ & 0x00000002) != 0)) {
          result.readAheadLatencies_ = readAheadLatencies_;
          to_bitField0_ |= 0x00000002;
        }
        if (((from_bitField0_ & 0x00000004) != 0)) {
          result.logFilePrefix_ = logFilePrefix_;
          to_bitField0_ |= 0x00000004;
        }
        if (((from_bitField0_ & 0x00000008) != 0)) {
          result.cacheFileName_ = cacheFileName_;
          to_bitField0_ |= 0x00000008;
        }
        if (((from_bitField0_ & 0x00000010) != 0)) {
          result.clusterConf_ = clusterConf_;
          to_bitField0_ |= 0x00000010;
        }
        if (((from_bitField0_ & 0x00000020) != 0)) {
          result.hostNameFile_ = hostNameFile_;
          to_bitField0_ |= 0x00000020;
        }
        if (((from_bitField0_ & 0x00000040) != 0)) {
          result.hostIdFile_ = hostIdFile_;
          to_bitField0_ |= 0x00000040;
        }
        if (((from_bitField0_ & 0x00000080) != 0)) {
          result.defaultNetworkLocation_ = defaultNetworkLocation_;
          to_bitField0_ |= 0x00000080;
        }
        if (((from_bitField0_ & 0x00000100) != 0)) {
          result.serverTicketFileLocation_ = serverTicketFileLocation_;
          to_bitField0_ |= 0x00000100;
        }
        if (((from_bitField0_ & 0x00000200) != 0)) {
          result.whitelistSubnets_ = whitelistSubnets_;
          to_bitField0_ |= 0x00000200;
        }
        if (((from_bitField0_ & 0x00000400) != 0)) {
          result.roleLibraryPath_ = roleLibraryPath_;
          to_bitField0_ |= 0x00000400;
        }
        if (((from_bitField0_ & 0x00000800) != 0)) {
          result.standAloneMode_ = standAloneMode_;
          to_bitField0_ |= 0x00000800;
        }
        if (((from_bitField0_ & 0x00001000) != 0)) {
          result.ignoreCntrDeletes_ = ignoreCntrDeletes_;
          to_bitField0_ |= 0x00001000;
        }
        if (((from_bitField0_ & 0x00002000) != 0)) {
          result.trackMallocs_ = trackMallocs_;
          to_bitField0_ |= 0x00002000;
        }
        if (((from_bitField0_ & 0x00004000) != 0)) {
          result.readVerifyCrc_ = readVerifyCrc_;
          to_bitField0_ |= 0x00004000;
        }
        if (((from_bitField0_ & 0x00008000) != 0)) {
          result.ignoreReaddirPattern_ = ignoreReaddirPattern_;
          to_bitField0_ |= 0x00008000;
        }
        if (((from_bitField0_ & 0x00010000) != 0)) {
          result.daemonize_ = daemonize_;
          to_bitField0_ |= 0x00010000;
        }
        if (((from_bitField0_ & 0x00020000) != 0)) {
          result.disableThrottlingPuts_ = disableThrottlingPuts_;
          to_bitField0_ |= 0x00020000;
        }
        if (((from_bitField0_ & 0x00040000) != 0)) {
          result.bulkWriteEnabled_ = bulkWriteEnabled_;
          to_bitField0_ |= 0x00040000;
        }
        if (((from_bitField0_ & 0x00080000) != 0)) {
          result.avoidDirectIO_ = avoidDirectIO_;
          to_bitField0_ |= 0x00080000;
        }
        if (((from_bitField0_ & 0x00100000) != 0)) {
          result.periodicFlusherEnabled_ = periodicFlusherEnabled_;
          to_bitField0_ |= 0x00100000;
        }
        if (((from_bitField0_ & 0x00200000) != 0)) {
          result.releaseFilePtrLockEarly_ = releaseFilePtrLockEarly_;
          to_bitField0_ |= 0x00200000;
        }
        if (((from_bitField0_ & 0x00400000) != 0)) {
          result.isVM_ = isVM_;
          to_bitField0_ |= 0x00400000;
        }
        if (((from_bitField0_ & 0x00800000) != 0)) {
          result.isTrimEnabled_ = isTrimEnabled_;
          to_bitField0_ |= 0x00800000;
        }
        if (((from_bitField0_ & 0x01000000) != 0)) {
          result.m7Configured_ = m7Configured_;
          to_bitField0_ |= 0x01000000;
        }
        if (((from_bitField0_ & 0x02000000) != 0)) {
          result.dbValueCacheEnabled_ = dbValueCacheEnabled_;
          to_bitField0_ |= 0x02000000;
        }
        if (((from_bitField0_ & 0x04000000) != 0)) {
          result.disableIOaffinity_ = disableIOaffinity_;
          to_bitField0_ |= 0x04000000;
        }
        if (((from_bitField0_ & 0x08000000) != 0)) {
          result.port_ = port_;
          to_bitField0_ |= 0x08000000;
        }
        if (((from_bitField0_ & 0x10000000) != 0)) {
          result.numCompressThreads_ = numCompressThreads_;
          to_bitField0_ |= 0x10000000;
        }
        if (((from_bitField0_ & 0x20000000) != 0)) {
          result.memIsPercentValue_ = memIsPercentValue_;
          to_bitField0_ |= 0x20000000;
        }
        if (((from_bitField0_ & 0x40000000) != 0)) {
          result.memMb_ = memMb_;
          to_bitField0_ |= 0x40000000;
        }
        // 0x80000000 is the int sign bit. The test compares against != 0, so it still works even
        // though the masked value is negative.
        if (((from_bitField0_ & 0x80000000) != 0)) {
          result.maxLogSize_ = maxLogSize_;
          to_bitField0_ |= 0x80000000;
        }
        // OR only adds bits. Any bit already on in result.bitField0_ stays on.
        result.bitField0_ |= to_bitField0_;
      }
      /**
       * Same pattern as buildPartial0, for fields 33 and up. Bit positions here restart at
       * 0x00000001.
       */
      private void buildPartial1(MfsConfiguration result) {
        int from_bitField1_ = bitField1_;
        int to_bitField1_ = 0;
        if (((from_bitField1_ & 0x00000001) != 0)) {
          result.numDBHelperThreads_ = numDBHelperThreads_;
          to_bitField1_ |= 0x00000001;
        }
        if (((from_bitField1_ & 0x00000002) != 0)) {
          result.maxOutstandingIOsPerDisk_ = maxOutstandingIOsPerDisk_;
          to_bitField1_ |= 0x00000002;
        }
        if (((from_bitField1_ & 0x00000004) != 0)) {
          result.maxIOEvents_ = maxIOEvents_;
          to_bitField1_ |= 0x00000004;
        }
        if (((from_bitField1_ & 0x00000008) != 0)) {
          result.slowDiskTimeoutSeconds_ = slowDiskTimeoutSeconds_;
          to_bitField1_ |= 0x00000008;
        }
        if (((from_bitField1_ & 0x00000010) != 0)) {
          result.maxDisks_ = maxDisks_;
          to_bitField1_ |= 0x00000010;
        }
        if (((from_bitField1_ & 0x00000020) != 0)) {
          result.clientRpcTimeout_ = clientRpcTimeout_;
          to_bitField1_ |= 0x00000020;
        }
        if (((from_bitField1_ & 0x00000040) != 0)) {
          result.maxActiveResyncCount_ = maxActiveResyncCount_;
          to_bitField1_ |= 0x00000040;
        }
        if (((from_bitField1_ & 0x00000080) != 0)) {
          result.maxActiveRestoreCount_ = maxActiveRestoreCount_;
          to_bitField1_ |= 0x00000080;
        }
        if (((from_bitField1_ & 0x00000100) != 0)) {
          result.resyncDiskIOThrottleFactor_ = resyncDiskIOThrottleFactor_;
          to_bitField1_ |= 0x00000100;
        }
        if (((from_bitField1_ & 0x00000200) != 0)) {
          result.resyncNetworkIOThrottleFactor_ = resyncNetworkIOThrottleFactor_;
          to_bitField1_ |= 0x00000200;
        }
        if (((from_bitField1_ & 0x00000400) != 0)) {
          result.maxContainerResyncWACount_ = maxContainerResyncWACount_;
          to_bitField1_ |= 0x00000400;
        }
        if (((from_bitField1_ & 0x00000800) != 0)) {
          result.maxContainerRestoreWACount_ = maxContainerRestoreWACount_;
          to_bitField1_ |= 0x00000800;
        }
        if (((from_bitField1_ & 0x00001000) != 0)) {
          result.fullInodeResyncFreq_ = fullInodeResyncFreq_;
          to_bitField1_ |= 0x00001000;
        }
        if (((from_bitField1_ & 0x00002000) != 0)) {
          result.dbMaxConcurrentOps_ = dbMaxConcurrentOps_;
          to_bitField1_ |= 0x00002000;
        }
        if (((from_bitField1_ & 0x00004000) != 0)) {
          result.mHighLatencyThreshMillis_ = mHighLatencyThreshMillis_;
          to_bitField1_ |= 0x00004000;
        }
        if (((from_bitField1_ & 0x00008000) != 0)) {
          result.numRPCThreadsPerInstance_ = numRPCThreadsPerInstance_;
          to_bitField1_ |= 0x00008000;
        }
        if (((from_bitField1_ & 0x00010000) != 0)) {
          result.cidTimeout_ = cidTimeout_;
          to_bitField1_ |= 0x00010000;
        }
        if (((from_bitField1_ & 0x00020000) != 0)) {
          result.minLenForDeserialization_ = minLenForDeserialization_;
          to_bitField1_ |= 0x00020000;
        }
        if (((from_bitField1_ & 0x00040000) != 0)) {
          result.sitabletsizemb_ = sitabletsizemb_;
          to_bitField1_ |= 0x00040000;
        }
        if (((from_bitField1_ & 0x00080000) != 0)) {
          result.isDriveSSD_ = isDriveSSD_;
          to_bitField1_ |= 0x00080000;
        }
        if (((from_bitField1_ & 0x00100000) != 0)) {
          result.enableNat_ = enableNat_;
          to_bitField1_ |= 0x00100000;
        }
        if (((from_bitField1_ & 0x00200000) != 0)) {
          result.kafkaPort_ = kafkaPort_;
          to_bitField1_ |= 0x00200000;
        }
        if (((from_bitField1_ & 0x00400000) != 0)) {
          result.coresDir_ = coresDir_;
          to_bitField1_ |= 0x00400000;
        }
        if (((from_bitField1_ & 0x00800000) != 0)) {
          result.rdmaPort_ = rdmaPort_;
          to_bitField1_ |= 0x00800000;
        }
        if (((from_bitField1_ & 0x01000000) != 0)) {
          result.listenOnRdma_ = listenOnRdma_;
          to_bitField1_ |= 0x01000000;
        }
        if (((from_bitField1_ & 0x02000000) != 0)) {
          result.dbMaxConcurrentInternalOps_ = dbMaxConcurrentInternalOps_;
          to_bitField1_ |= 0x02000000;
        }
        if (((from_bitField1_ & 0x04000000) != 0)) {
          result.containerDeleteThrottleFactor_ = containerDeleteThrottleFactor_;
          to_bitField1_ |= 0x04000000;
        }
        // OR only adds bits, so nothing already set on the result's second word is cleared.
        result.bitField1_ |= to_bitField1_;
      }
      /**
       * These overrides only narrow the return type to Builder, so chained calls keep the concrete
       * builder type.
       */
      @Override
      public Builder clone() {
        return super.clone();
      }
      @Override
      public Builder setField(Descriptors.FieldDescriptor field, Object value) {
        return super.setField(field, value);
      }
      @Override
      public Builder clearField(Descriptors.FieldDescriptor field) {
        return super.clearField(field);
      }
      @Override
      public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
        return super.clearOneof(oneof);
      }
      @Override
      public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
        return super.setRepeatedField(field, index, value);
      }
      @Override
      public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
        return super.addRepeatedField(field, value);
      }
      /**
       * An MfsConfiguration goes to the typed overload. Any other Message goes to the generic
       * superclass merge, which works through descriptors and rejects a message whose descriptor
       * type differs from this builder's.
       */
      public Builder mergeFrom(Message other) {
        if (other instanceof MfsConfiguration) {
          return mergeFrom((MfsConfiguration)other);
        } else {
          // The superclass call returns the base builder type, so this is returned explicitly to
          // keep the Builder return type.
          super.mergeFrom(other);
          return this;
        }
      }

      private int mHighLatencyThreshMillis_;
      private int numRPCThreadsPerInstance_;
      private java.lang.Object coresDir_ = "";
      /*
       * Copies every field that is set in other into this builder,
       * then merges its unknown fields.
       */
      public Builder mergeFrom(com.galvitor.fs.proto.Mfsoptions.MfsConfiguration other) {
        // The default instance has no field set, so merging it would change nothing; returning
        // early also skips the onChanged calls below.
        if (other == com.galvitor.fs.proto.Mfsoptions.MfsConfiguration.getDefaultInstance()) return this;
        // String fields copy the raw stored object, whether String or bytes, without converting
        // it. The has-bit is therefore set by hand to match.
        if (other.hasCachePercentages()) {
          bitField0_ |= 0x00000001;
          cachePercentages_ = other.cachePercentages_;
          onChanged();
        }
        if (other.hasReadAheadLatencies()) {
          bitField0_ |= 0x00000002;
          readAheadLatencies_ = other.readAheadLatencies_;
          onChanged();
        }
        if (other.hasLogFilePrefix()) {
          bitField0_ |= 0x00000004;
          logFilePrefix_ = other.logFilePrefix_;
          onChanged();
        }
        if (other.hasCacheFileName()) {
          bitField0_ |= 0x00000008;
          cacheFileName_ = other.cacheFileName_;
          onChanged();
        }
        if (other.hasClusterConf()) {
          bitField0_ |= 0x00000010;
          clusterConf_ = other.clusterConf_;
          onChanged();
        }
        if (other.hasHostNameFile()) {
          bitField0_ |= 0x00000020;
          hostNameFile_ = other.hostNameFile_;
          onChanged();
        }
        if (other.hasHostIdFile()) {
          bitField0_ |= 0x00000040;
          hostIdFile_ = other.hostIdFile_;
          onChanged();
        }
        if (other.hasDefaultNetworkLocation()) {
          bitField0_ |= 0x00000080;
          defaultNetworkLocation_ = other.defaultNetworkLocation_;
          onChanged();
        }
        if (other.hasServerTicketFileLocation()) {
          bitField0_ |= 0x00000100;
          serverTicketFileLocation_ = other.serverTicketFileLocation_;
          onChanged();
        }
        if (other.hasWhitelistSubnets()) {
          bitField0_ |= 0x00000200;
          whitelistSubnets_ = other.whitelistSubnets_;
          onChanged();
        }
        if (other.hasRoleLibraryPath()) {
          bitField0_ |= 0x00000400;
          roleLibraryPath_ = other.roleLibraryPath_;
          onChanged();
        }
        // Scalar fields go through their setters instead of direct assignment.
        if (other.hasStandAloneMode()) {
          setStandAloneMode(other.getStandAloneMode());
        }
        if (other.hasIgnoreCntrDeletes()) {
          setIgnoreCntrDeletes(other.getIgnoreCntrDeletes());
        }
        if (other.hasTrackMallocs()) {
          setTrackMallocs(other.getTrackMallocs());
        }
        if (other.hasReadVerifyCrc()) {
          setReadVerifyCrc(other.getReadVerifyCrc());
        }
        if (other.hasIgnoreReaddirPattern()) {
          setIgnoreReaddirPattern(other.getIgnoreReaddirPattern());
        }
        if (other.hasDaemonize()) {
          setDaemonize(other.getDaemonize());
        }
        if (other.hasDisableThrottlingPuts()) {
          setDisableThrottlingPuts(other.getDisableThrottlingPuts());
        }
        if (other.hasBulkWriteEnabled()) {
          setBulkWriteEnabled(other.getBulkWriteEnabled());
        }
        if (other.hasAvoidDirectIO()) {
          setAvoidDirectIO(other.getAvoidDirectIO());
        }
        if (other.hasPeriodicFlusherEnabled()) {
          setPeriodicFlusherEnabled(other.getPeriodicFlusherEnabled());
        }
        if (other.hasReleaseFilePtrLockEarly()) {
          setReleaseFilePtrLockEarly(other.getReleaseFilePtrLockEarly());
        }
        if (other.hasIsVM()) {
          setIsVM(other.getIsVM());
        }
        if (other.hasIsTrimEnabled()) {
          setIsTrimEnabled(other.getIsTrimEnabled());
        }
        if (other.hasM7Configured()) {
          setM7Configured(other.getM7Configured());
        }
        if (other.hasDbValueCacheEnabled()) {
          setDbValueCacheEnabled(other.getDbValueCacheEnabled());
        }
        if (other.hasDisableIOaffinity()) {
          setDisableIOaffinity(other.getDisableIOaffinity());
        }
        if (other.hasPort()) {
          setPort(other.getPort());
        }
        if (other.hasNumCompressThreads()) {
          setNumCompressThreads(other.getNumCompressThreads());
        }
        if (other.hasMemIsPercentValue()) {
          setMemIsPercentValue(other.getMemIsPercentValue());
        }
        if (other.hasMemMb()) {
          setMemMb(other.getMemMb());
        }
        if (other.hasMaxLogSize()) {
          setMaxLogSize(other.getMaxLogSize());
        }
        if (other.hasNumDBHelperThreads()) {
          setNumDBHelperThreads(other.getNumDBHelperThreads());
        }
        if (other.hasMaxOutstandingIOsPerDisk()) {
          setMaxOutstandingIOsPerDisk(other.getMaxOutstandingIOsPerDisk());
        }
        if (other.hasMaxIOEvents()) {
          setMaxIOEvents(other.getMaxIOEvents());
        }
        if (other.hasSlowDiskTimeoutSeconds()) {
          setSlowDiskTimeoutSeconds(other.getSlowDiskTimeoutSeconds());
        }
        if (other.hasMaxDisks()) {
          setMaxDisks(other.getMaxDisks());
        }
        if (other.hasClientRpcTimeout()) {
          setClientRpcTimeout(other.getClientRpcTimeout());
        }
        if (other.hasMaxActiveResyncCount()) {
          setMaxActiveResyncCount(other.getMaxActiveResyncCount());
        }
        if (other.hasMaxActiveRestoreCount()) {
          setMaxActiveRestoreCount(other.getMaxActiveRestoreCount());
        }
        if (other.hasResyncDiskIOThrottleFactor()) {
          setResyncDiskIOThrottleFactor(other.getResyncDiskIOThrottleFactor());
        }
        if (other.hasResyncNetworkIOThrottleFactor()) {
          setResyncNetworkIOThrottleFactor(other.getResyncNetworkIOThrottleFactor());
        }
        if (other.hasMaxContainerResyncWACount()) {
          setMaxContainerResyncWACount(other.getMaxContainerResyncWACount());
        }
        if (other.hasMaxContainerRestoreWACount()) {
          setMaxContainerRestoreWACount(other.getMaxContainerRestoreWACount());
        }
        if (other.hasFullInodeResyncFreq()) {
          setFullInodeResyncFreq(other.getFullInodeResyncFreq());
        }
        if (other.hasDbMaxConcurrentOps()) {
          setDbMaxConcurrentOps(other.getDbMaxConcurrentOps());
        }
        if (other.hasMHighLatencyThreshMillis()) {
          setMHighLatencyThreshMillis(other.getMHighLatencyThreshMillis());
        }
        if (other.hasNumRPCThreadsPerInstance()) {
          setNumRPCThreadsPerInstance(other.getNumRPCThreadsPerInstance());
        }
        if (other.hasCidTimeout()) {
          setCidTimeout(other.getCidTimeout());
        }
        if (other.hasMinLenForDeserialization()) {
          setMinLenForDeserialization(other.getMinLenForDeserialization());
        }
        if (other.hasSitabletsizemb()) {
          setSitabletsizemb(other.getSitabletsizemb());
        }
        if (other.hasIsDriveSSD()) {
          setIsDriveSSD(other.getIsDriveSSD());
        }
        if (other.hasEnableNat()) {
          setEnableNat(other.getEnableNat());
        }
        if (other.hasKafkaPort()) {
          setKafkaPort(other.getKafkaPort());
        }
        // coresDir is a string field tracked in bitField1_ at 0x00400000, the same bit the stream
        // parser sets for tag 538.
        if (other.hasCoresDir()) {
          bitField1_ |= 0x00400000;
          coresDir_ = other.coresDir_;
          onChanged();
        }
        if (other.hasRdmaPort()) {
          setRdmaPort(other.getRdmaPort());
        }
        if (other.hasListenOnRdma()) {
          setListenOnRdma(other.getListenOnRdma());
        }
        if (other.hasDbMaxConcurrentInternalOps()) {
          setDbMaxConcurrentInternalOps(other.getDbMaxConcurrentInternalOps());
        }
        if (other.hasContainerDeleteThrottleFactor()) {
          setContainerDeleteThrottleFactor(other.getContainerDeleteThrottleFactor());
        }
        // Unknown fields are merged after all known ones, so the known fields are already in place
        // when the builder is notified.
        this.mergeUnknownFields(other.getUnknownFields());
        onChanged();
        return this;
      }
      @java.lang.Override
      public final boolean isInitialized() {
        // Always true: this message has no required fields to check, so building never fails for a
        // missing field.
        return true;
      }
      /*
       * Reads fields from the stream until its end or an end-group tag;
       * tags that are not known are kept as unknown fields.
       */
      @java.lang.Override
      public Builder mergeFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws java.io.IOException {
        // A null registry is rejected before any byte is read, so the builder stays unchanged.
        if (extensionRegistry == null) {
          throw new java.lang.NullPointerException();
        }
        try {
          boolean done = false;
          while (!done) {
            // readTag returns 0 at the end of the input. Any other tag is (field number << 3) |
            // wire type.
            int tag = input.readTag();
            switch (tag) {
              case 0:
                done = true;
                break;
              // 10 = (1 << 3) | 2, which is field 1 with the length-delimited wire type. If the
              // same tag appears more than once, the last value wins.
              case 10: {
                // The has-bit is set before the read. If readBytes throws, the bit stays set and
                // the field keeps its previous value.
                bitField0_ |= 0x00000001;
                cachePercentages_ = input.readBytes();
                break;
              } // case 10
              case 18: {
                bitField0_ |= 0x00000002;
                readAheadLatencies_ = input.readBytes();
                break;
              } // case 18
              case 26: {
                bitField0_ |= 0x00000004;
                logFilePrefix_ = input.readBytes();
                break;
              } // case 26
              case 34: {
                bitField0_ |= 0x00000008;
                cacheFileName_ = input.readBytes();
                break;
              } // case 34
              case 42: {
                bitField0_ |= 0x00000010;
                clusterConf_ = input.readBytes();
                break;
              } // case 42
              case 50: {
                bitField0_ |= 0x00000020;
                hostNameFile_ = input.readBytes();
                break;
              } // case 50
              case 58: {
                bitField0_ |= 0x00000040;
                hostIdFile_ = input.readBytes();
                break;
              } // case 58
              case 66: {
                bitField0_ |= 0x00000080;
                defaultNetworkLocation_ = input.readBytes();
                break;
              } // case 66
              case 74: {
                bitField0_ |= 0x00000100;
                serverTicketFileLocation_ = input.readBytes();
                break;
              } // case 74
              case 82: {
                bitField0_ |= 0x00000200;
                whitelistSubnets_ = input.readBytes();
                break;
              } // case 82
              case 90: {
                bitField0_ |= 0x00000400;
                roleLibraryPath_ = input.readBytes();
                break;
              } // case 90
              // 96 = (12 << 3) | 0, which is field 12 as a varint. The bool fields follow in steps
              // of 8.
              case 96: {
                bitField0_ |= 0x00000800;
                standAloneMode_ = input.readBool();
                break;
              } // case 96
              case 104: {
                bitField0_ |= 0x00001000;
                ignoreCntrDeletes_ = input.readBool();
                break;
              } // case 104
              case 112: {
                bitField0_ |= 0x00002000;
                trackMallocs_ = input.readBool();
                break;
              } // case 112
              case 120: {
                bitField0_ |= 0x00004000;
                readVerifyCrc_ = input.readBool();
                break;
              } // case 120
              case 128: {
                bitField0_ |= 0x00008000;
                ignoreReaddirPattern_ = input.readBool();
                break;
              } // case 128
              case 136: {
                bitField0_ |= 0x00010000;
                daemonize_ = input.readBool();
                break;
              } // case 136
              case 144: {
                bitField0_ |= 0x00020000;
                disableThrottlingPuts_ = input.readBool();
                break;
              } // case 144
              case 152: {
                bitField0_ |= 0x00040000;
                bulkWriteEnabled_ = input.readBool();
                break;
              } // case 152
              case 160: {
                bitField0_ |= 0x00080000;
                avoidDirectIO_ = input.readBool();
                break;
              } // case 160
              case 168: {
                bitField0_ |= 0x00100000;
                periodicFlusherEnabled_ = input.readBool();
                break;
              } // case 168
              case 176: {
                bitField0_ |= 0x00200000;
                releaseFilePtrLockEarly_ = input.readBool();
                break;
              } // case 176
              case 184: {
                bitField0_ |= 0x00400000;
                isVM_ = input.readBool();
                break;
              } // case 184
              case 192: {
                bitField0_ |= 0x00800000;
                isTrimEnabled_ = input.readBool();
                break;
              } // case 192
              case 200: {
                bitField0_ |= 0x01000000;
                m7Configured_ = input.readBool();
                break;
              } // case 200
              case 208: {
                bitField0_ |= 0x02000000;
                dbValueCacheEnabled_ = input.readBool();
                break;
              } // case 208
              case 216: {
                bitField0_ |= 0x04000000;
                disableIOaffinity_ = input.readBool();
                break;
              } // case 216
              // 240 = (30 << 3) | 0, which is field 30. Field numbers 28 and 29 have no case and
              // fall to the default branch.
              case 240: {
                bitField0_ |= 0x08000000;
                port_ = input.readInt32();
                break;
              } // case 240
              case 248: {
                bitField0_ |= 0x10000000;
                numCompressThreads_ = input.readInt32();
                break;
              } // case 248
              case 256: {
                bitField0_ |= 0x20000000;
                memIsPercentValue_ = input.readInt32();
                break;
              } // case 256
              case 264: {
                bitField0_ |= 0x40000000;
                memMb_ = input.readInt32();
                break;
              } // case 264
              case 272: {
                // 0x80000000 is the int sign bit and the last free bit of bitField0_; later fields
                // go into bitField1_.
                bitField0_ |= 0x80000000;
                maxLogSize_ = input.readInt32();
                break;
              } // case 272
              case 280: {
                bitField1_ |= 0x00000001;
                numDBHelperThreads_ = input.readInt32();
                break;
              } // case 280
              case 288: {
                bitField1_ |= 0x00000002;
                maxOutstandingIOsPerDisk_ = input.readInt32();
                break;
              } // case 288
              case 296: {
                bitField1_ |= 0x00000004;
                maxIOEvents_ = input.readInt32();
                break;
              } // case 296
              case 304: {
                bitField1_ |= 0x00000008;
                slowDiskTimeoutSeconds_ = input.readInt32();
                break;
              } // case 304
              case 312: {
                bitField1_ |= 0x00000010;
                maxDisks_ = input.readInt32();
                break;
              } // case 312
              case 320: {
                bitField1_ |= 0x00000020;
                clientRpcTimeout_ = input.readInt32();
                break;
              } // case 320
              // 408 = (51 << 3) | 0, which is field 51. Fields 41 to 50 have no case and are kept
              // as unknown fields.
              case 408: {
                bitField1_ |= 0x00000040;
                maxActiveResyncCount_ = input.readInt32();
                break;
              } // case 408
              case 416: {
                bitField1_ |= 0x00000080;
                maxActiveRestoreCount_ = input.readInt32();
                break;
              } // case 416
              case 424: {
                bitField1_ |= 0x00000100;
                resyncDiskIOThrottleFactor_ = input.readInt32();
                break;
              } // case 424
              case 432: {
                bitField1_ |= 0x00000200;
                resyncNetworkIOThrottleFactor_ = input.readInt32();
                break;
              } // case 432
              case 440: {
                bitField1_ |= 0x00000400;
                maxContainerResyncWACount_ = input.readInt32();
                break;
              } // case 440
              case 448: {
                bitField1_ |= 0x00000800;
                maxContainerRestoreWACount_ = input.readInt32();
                break;
              } // case 448
              case 456: {
                bitField1_ |= 0x00001000;
                fullInodeResyncFreq_ = input.readInt32();
                break;
              } // case 456
              case 464: {
                bitField1_ |= 0x00002000;
                dbMaxConcurrentOps_ = input.readInt32();
                break;
              } // case 464
              case 472: {
                bitField1_ |= 0x00004000;
                mHighLatencyThreshMillis_ = input.readInt32();
                break;
              } // case 472
              case 480: {
                bitField1_ |= 0x00008000;
                numRPCThreadsPerInstance_ = input.readInt32();
                break;
              } // case 480
              case 488: {
                bitField1_ |= 0x00010000;
                cidTimeout_ = input.readInt32();
                break;
              } // case 488
              case 496: {
                bitField1_ |= 0x00020000;
                minLenForDeserialization_ = input.readInt32();
                break;
              } // case 496
              case 504: {
                bitField1_ |= 0x00040000;
                sitabletsizemb_ = input.readInt32();
                break;
              } // case 504
              case 512: {
                bitField1_ |= 0x00080000;
                isDriveSSD_ = input.readBool();
                break;
              } // case 512
              case 520: {
                bitField1_ |= 0x00100000;
                enableNat_ = input.readBool();
                break;
              } // case 520
              case 528: {
                bitField1_ |= 0x00200000;
                kafkaPort_ = input.readInt32();
                break;
              } // case 528
              // 538 = (67 << 3) | 2, which is field 67 as a length-delimited string.
              case 538: {
                bitField1_ |= 0x00400000;
                coresDir_ = input.readBytes();
                break;
              } // case 538
              case 544: {
                bitField1_ |= 0x00800000;
                // The value is read as unsigned 32-bit but stored in an int, so values above
                // 2147483647 come out negative. For example, 4294967295 is stored as -1.
                rdmaPort_ = input.readUInt32();
                break;
              } // case 544
              case 552: {
                bitField1_ |= 0x01000000;
                listenOnRdma_ = input.readBool();
                break;
              } // case 552
              case 560: {
                bitField1_ |= 0x02000000;
                dbMaxConcurrentInternalOps_ = input.readInt32();
                break;
              } // case 560
              case 568: {
                bitField1_ |= 0x04000000;
                containerDeleteThrottleFactor_ = input.readInt32();
                break;
              } // case 568
              // Unmatched tags are stored as unknown fields, so fields without a case survive a
              // parse and re-serialize.
              default: {
                // A false return means an end-group tag was read. Parsing stops there, and
                // checking that the group matches is left to the caller.
                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                  done = true; // was an endgroup tag
                }
                break;
              } // default:
            } // switch (tag)
          } // while (!done)
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          // Rethrows the underlying IOException when the parse error wraps one, so stream failures
          // reach the caller as plain I/O errors.
          throw e.unwrapIOException();
        } finally {
          // Runs even when parsing throws partway. Fields read before the failure stay in the
          // builder, and listeners are still told of the change.
          onChanged();
        }
        return this;
      }

      @Override
      public boolean hasCachePercentages() {
        // This only checks presence. getCachePercentages returns a value whether or not this bit
        // is set.
        return ((bitField0_ & 0x00000001) != 0);
      }
      @Override
      public String getCachePercentages() {
        // Read once into a local so the instanceof test and the cast act on the same reference,
        // even if the field is reassigned meanwhile.
        Object ref = cachePercentages_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          // Decoding always happens so the caller gets a String. Bytes that are not valid UTF-8
          // come back with replacement characters.
          String s = bs.toStringUtf8();
          // The decoded String is cached only when the bytes were valid UTF-8. Otherwise the
          // ByteString stays stored, so getCachePercentagesBytes and serialization still return
          // the exact original bytes, not a lossy re-encoding.
          if (bs.isValidUtf8()) {
            cachePercentages_ = s;
          }
          return s;
        }
        return (String) ref;
      }
      @Override
      public ByteString getCachePercentagesBytes() {
        Object ref = cachePercentages_;
        if (ref instanceof String) {
          // The encoded form is cached in place of the String so repeated byte access or
          // serialization doesn't re-encode. A later getCachePercentages call decodes again and,
          // since the bytes are valid UTF-8, switches the field back to a String.
          ByteString b = ByteString.copyFromUtf8((String) ref);
          cachePercentages_ = b;
          return b;
        }
        return (ByteString) ref;
      }
      public MfsConfiguration.Builder setCachePercentages(String value) {
        // Null is rejected rather than treated as "unset". Use clearCachePercentages to remove the
        // value.
        if (value == null) {
          throw new NullPointerException();
        }
        cachePercentages_ = value;
        // The bit is set even when the value equals the default, so after setting an empty value
        // hasCachePercentages() is still true.
        bitField0_ |= 0x00000001;
        // Lets a parent builder that holds this one as a nested field learn that its contents
        // changed.
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearCachePercentages() {
        // Resets to the default instance's value rather than a literal, so clearing always matches
        // what a never-set field would read. The presence bit is dropped as well, so
        // hasCachePercentages() becomes false.
        cachePercentages_ = MfsConfiguration.getDefaultInstance().getCachePercentages();
        bitField0_ &= ~0x00000001;
        onChanged();
        return this;
      }
      /**
       * The bytes are stored without a UTF-8 check. If they are invalid, getCachePercentages
       * decodes them lossily on each call and never replaces them with a String.
       */
      public MfsConfiguration.Builder setCachePercentagesBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        cachePercentages_ = value;
        bitField0_ |= 0x00000001;
        onChanged();
        return this;
      }
      @Override
      public boolean hasReadAheadLatencies() {
        // Bit 0x2, the second optional field. The getters, setters and clear for this field follow
        // the same String/ByteString caching and presence rules as cachePercentages.
        return ((bitField0_ & 0x00000002) != 0);
      }
      @Override
      public String getReadAheadLatencies() {
        Object ref = readAheadLatencies_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            readAheadLatencies_ = s;
          }
          return s;
        }
        return (String) ref;
      }
      @Override
      public ByteString getReadAheadLatenciesBytes() {
        Object ref = readAheadLatencies_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          readAheadLatencies_ = b;
          return b;
        }
        return (ByteString) ref;
      }
      public MfsConfiguration.Builder setReadAheadLatencies(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        readAheadLatencies_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearReadAheadLatencies() {
        // Uses the default instance's value, as the other clear methods do, and clears bit 0x2.
        readAheadLatencies_ = MfsConfiguration.getDefaultInstance().getReadAheadLatencies();
        bitField0_ &= ~0x00000002;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder setReadAheadLatenciesBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        readAheadLatencies_ = value;
        bitField0_ |= 0x00000002;
        onChanged();
        return this;
      }
      @Override
      public boolean hasLogFilePrefix() {
        // Bit 0x4. Each string field owns exactly one bit. Reusing a mask for two fields would
        // make setting one report the other as present.
        return ((bitField0_ & 0x00000004) != 0);
      }
      @Override
      public String getLogFilePrefix() {
        Object ref = logFilePrefix_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            logFilePrefix_ = s;
          }
          return s;
        }
        return (String) ref;
      }
      @Override
      public ByteString getLogFilePrefixBytes() {
        Object ref = logFilePrefix_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          logFilePrefix_ = b;
          return b;
        }
        return (ByteString) ref;
      }
      public MfsConfiguration.Builder setLogFilePrefix(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        logFilePrefix_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearLogFilePrefix() {
        logFilePrefix_ = MfsConfiguration.getDefaultInstance().getLogFilePrefix();
        bitField0_ &= ~0x00000004;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder setLogFilePrefixBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        logFilePrefix_ = value;
        bitField0_ |= 0x00000004;
        onChanged();
        return this;
      }
      @Override
      public boolean hasCacheFileName() {
        return ((bitField0_ & 0x00000008) != 0);
      }
      @Override
      public String getCacheFileName() {
        Object ref = cacheFileName_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            cacheFileName_ = s;
          }
          return s;
        }
        return (String) ref;
      }
      @Override
      public ByteString getCacheFileNameBytes() {
        Object ref = cacheFileName_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          cacheFileName_ = b;
          return b;
        }
        return (ByteString) ref;
      }
      public MfsConfiguration.Builder setCacheFileName(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        cacheFileName_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearCacheFileName() {
        cacheFileName_ = MfsConfiguration.getDefaultInstance().getCacheFileName();
        bitField0_ &= ~0x00000008;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder setCacheFileNameBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        cacheFileName_ = value;
        bitField0_ |= 0x00000008;
        onChanged();
        return this;
      }
      @Override
      public boolean hasClusterConf() {
        return ((bitField0_ & 0x00000010) != 0);
      }
      @Override
      public String getClusterConf() {
        Object ref = clusterConf_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            clusterConf_ = s;
          }
          return s;
        }
        return (String) ref;
      }
      @Override
      public ByteString getClusterConfBytes() {
        Object ref = clusterConf_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          clusterConf_ = b;
          return b;
        }
        return (ByteString) ref;
      }
      public MfsConfiguration.Builder setClusterConf(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        clusterConf_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearClusterConf() {
        clusterConf_ = MfsConfiguration.getDefaultInstance().getClusterConf();
        bitField0_ &= ~0x00000010;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder setClusterConfBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        clusterConf_ = value;
        bitField0_ |= 0x00000010;
        onChanged();
        return this;
      }
      @Override
      public boolean hasHostNameFile() {
        return ((bitField0_ & 0x00000020) != 0);
      }
      @Override
      public String getHostNameFile() {
        Object ref = hostNameFile_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            hostNameFile_ = s;
          }
          return s;
        }
        return (String) ref;
      }
      @Override
      public ByteString getHostNameFileBytes() {
        Object ref = hostNameFile_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          hostNameFile_ = b;
          return b;
        }
        return (ByteString) ref;
      }
      public MfsConfiguration.Builder setHostNameFile(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        hostNameFile_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearHostNameFile() {
        hostNameFile_ = MfsConfiguration.getDefaultInstance().getHostNameFile();
        bitField0_ &= ~0x00000020;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder setHostNameFileBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        hostNameFile_ = value;
        bitField0_ |= 0x00000020;
        onChanged();
        return this;
      }
      @Override
      public boolean hasHostIdFile() {
        return ((bitField0_ & 0x00000040) != 0);
      }
      @Override
      public String getHostIdFile() {
        Object ref = hostIdFile_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            hostIdFile_ = s;
          }
          return s;
        }
        return (String) ref;
      }
      @Override
      public ByteString getHostIdFileBytes() {
        Object ref = hostIdFile_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          hostIdFile_ = b;
          return b;
        }
        return (ByteString) ref;
      }
      public MfsConfiguration.Builder setHostIdFile(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        hostIdFile_ = value;
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearHostIdFile() {
        hostIdFile_ = MfsConfiguration.getDefaultInstance().getHostIdFile();
        bitField0_ &= ~0x00000040;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder setHostIdFileBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        hostIdFile_ = value;
        bitField0_ |= 0x00000040;
        onChanged();
        return this;
      }
      @Override
      public boolean hasDefaultNetworkLocation() {
        return ((bitField0_ & 0x00000080) != 0);
      }
      @Override
      public String getDefaultNetworkLocation() {
        Object ref = defaultNetworkLocation_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            defaultNetworkLocation_ = s;
          }
          return s;
        }
        return (String) ref;
      }
      @Override
      public ByteString getDefaultNetworkLocationBytes() {
        Object ref = defaultNetworkLocation_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          defaultNetworkLocation_ = b;
          return b;
        }
        return (ByteString) ref;
      }
      public MfsConfiguration.Builder setDefaultNetworkLocation(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        defaultNetworkLocation_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearDefaultNetworkLocation() {
        defaultNetworkLocation_ = MfsConfiguration.getDefaultInstance().getDefaultNetworkLocation();
        bitField0_ &= ~0x00000080;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder setDefaultNetworkLocationBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        defaultNetworkLocation_ = value;
        bitField0_ |= 0x00000080;
        onChanged();
        return this;
      }
      @Override
      public boolean hasServerTicketFileLocation() {
        return ((bitField0_ & 0x00000100) != 0);
      }
      @Override
      public String getServerTicketFileLocation() {
        Object ref = serverTicketFileLocation_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            serverTicketFileLocation_ = s;
          }
          return s;
        }
        return (String) ref;
      }
      @Override
      public ByteString getServerTicketFileLocationBytes() {
        Object ref = serverTicketFileLocation_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          serverTicketFileLocation_ = b;
          return b;
        }
        return (ByteString) ref;
      }
      public MfsConfiguration.Builder setServerTicketFileLocation(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        serverTicketFileLocation_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearServerTicketFileLocation() {
        serverTicketFileLocation_ = MfsConfiguration.getDefaultInstance().getServerTicketFileLocation();
        bitField0_ &= ~0x00000100;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder setServerTicketFileLocationBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        serverTicketFileLocation_ = value;
        bitField0_ |= 0x00000100;
        onChanged();
        return this;
      }
      @Override
      public boolean hasWhitelistSubnets() {
        return ((bitField0_ & 0x00000200) != 0);
      }
      @Override
      public String getWhitelistSubnets() {
        Object ref = whitelistSubnets_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            whitelistSubnets_ = s;
          }
          return s;
        }
        return (String) ref;
      }
      @Override
      public ByteString getWhitelistSubnetsBytes() {
        Object ref = whitelistSubnets_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          whitelistSubnets_ = b;
          return b;
        }
        return (ByteString) ref;
      }
      public MfsConfiguration.Builder setWhitelistSubnets(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        whitelistSubnets_ = value;
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearWhitelistSubnets() {
        whitelistSubnets_ = MfsConfiguration.getDefaultInstance().getWhitelistSubnets();
        bitField0_ &= ~0x00000200;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder setWhitelistSubnetsBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        whitelistSubnets_ = value;
        bitField0_ |= 0x00000200;
        onChanged();
        return this;
      }
      private int minLenForDeserialization_;
      private int sitabletsizemb_;
      private boolean isDriveSSD_;
      private boolean enableNat_;
      private int kafkaPort_;
      @Override
      public boolean hasRoleLibraryPath() {
        // Bit 0x400 is the last of the string fields. The boolean fields continue from 0x800.
        return ((bitField0_ & 0x00000400) != 0);
      }
      @Override
      public String getRoleLibraryPath() {
        Object ref = roleLibraryPath_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString) ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            roleLibraryPath_ = s;
          }
          return s;
        }
        return (String) ref;
      }
      @Override
      public ByteString getRoleLibraryPathBytes() {
        Object ref = roleLibraryPath_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String) ref);
          roleLibraryPath_ = b;
          return b;
        }
        return (ByteString) ref;
      }
      public MfsConfiguration.Builder setRoleLibraryPath(String value) {
        if (value == null) {
          throw new NullPointerException();
        }
        roleLibraryPath_ = value;
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearRoleLibraryPath() {
        roleLibraryPath_ = MfsConfiguration.getDefaultInstance().getRoleLibraryPath();
        bitField0_ &= ~0x00000400;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder setRoleLibraryPathBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        }
        roleLibraryPath_ = value;
        bitField0_ |= 0x00000400;
        onChanged();
        return this;
      }
      @Override
      public boolean hasStandAloneMode() {
        // 0x00000800 is 2048, which is 1 << 11, the twelfth presence bit and the first one for a
        // boolean field.
        return ((bitField0_ & 0x00000800) != 0);
      }
      @Override
      public boolean getStandAloneMode() {
        // Returns the stored value whether or not the presence bit is set. An unset field reads as
        // false.
        return standAloneMode_;
      }
      public MfsConfiguration.Builder setStandAloneMode(boolean value) {
        // Unlike the string setters there is no null check, because a primitive boolean cannot be
        // null.
        standAloneMode_ = value;
        bitField0_ |= 0x00000800;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearStandAloneMode() {
        // Both the bit and the value are reset, so afterwards hasStandAloneMode() is false and
        // getStandAloneMode() returns the default false. The order of the two assignments does not
        // matter within a single thread.
        bitField0_ &= ~0x00000800;
        standAloneMode_ = false;
        onChanged();
        return this;
      }
      @Override
      public boolean hasIgnoreCntrDeletes() {
        // Bit 0x1000 (1 << 12). The set and clear methods for this field keep the same pairing of
        // bit and value as standAloneMode.
        return ((bitField0_ & 0x00001000) != 0);
      }
      @Override
      public boolean getIgnoreCntrDeletes() {
        return ignoreCntrDeletes_;
      }
      public MfsConfiguration.Builder setIgnoreCntrDeletes(boolean value) {
        ignoreCntrDeletes_ = value;
        bitField0_ |= 0x00001000;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearIgnoreCntrDeletes() {
        bitField0_ &= ~0x00001000;
        ignoreCntrDeletes_ = false;
        onChanged();
        return this;
      }
      @Override
      public boolean hasTrackMallocs() {
        // Bit 0x2000 (1 << 13).
        return ((bitField0_ & 0x00002000) != 0);
      }
      @Override
      public boolean getTrackMallocs() {
        return trackMallocs_;
      }
      public MfsConfiguration.Builder setTrackMallocs(boolean value) {
        trackMallocs_ = value;
        bitField0_ |= 0x00002000;
        onChanged();
        return this;
      }
      public MfsConfiguration.Builder clearTrackMallocs() {
        bitField0_ &= ~0x00002000;
        trackMallocs_ = false;
        onChanged();
        return this;
      }
      @Override
      public boolean hasReadVerifyCrc() {
        // Bit 0x4000 (1 << 14). As with the other booleans, getReadVerifyCrc returns false both
        // when unset and when explicitly set to false.
        return ((bitField0_ & 0x00004000) != 0);
      }
      @Override
      public boolean getReadVerifyCrc() {
        return readVerifyCrc_;
      }

            /**
             * Marks the field present even when value is false, so hasReadVerifyCrc-style checks
             * see an explicit false rather than an unset field.
             */
            public Builder setReadVerifyCrc(boolean value) {
                // The bit is set before the value is stored, and both happen before onChanged(),
                // so any listener sees a consistent field.
                bitField0_ |= 0x00004000;
                readVerifyCrc_ = value;
                // Tells the builder machinery the content changed, so a parent builder that holds
                // this one is told to rebuild.
                onChanged();
                // Returning this lets setters be chained in one expression.
                return this;
            }
            /**
             * Clearing drops the presence bit and puts back the default, so the builder reads as
             * if the field had never been set.
             */
            public Builder clearReadVerifyCrc() {
                // ANDing with the inverted mask keeps every other field's bit. ~0x00004000 is
                // 0xFFFFBFFF, which clears bit 14 alone.
                bitField0_ = (bitField0_ & ~0x00004000);
                // Resetting to false keeps the getter's result equal to the message default once
                // the bit is gone.
                readVerifyCrc_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the ignoreReaddirPattern field is set.
             */
            @java.lang.Override
            public boolean hasIgnoreReaddirPattern() {
                // The test uses != 0 rather than > 0, which holds for every bit including the sign
                // bit used by maxLogSize.
                return ((bitField0_ & 0x00008000) != 0);
            }
            /**
             * @return The ignoreReaddirPattern.
             */
            @java.lang.Override
            public boolean getIgnoreReaddirPattern() {
                return ignoreReaddirPattern_;
            }
            /**
             * @param value The ignoreReaddirPattern to set.
             * @return This builder for chaining.
             */
            public Builder setIgnoreReaddirPattern(boolean value) {
                bitField0_ |= 0x00008000;
                ignoreReaddirPattern_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearIgnoreReaddirPattern() {
                bitField0_ = (bitField0_ & ~0x00008000);
                ignoreReaddirPattern_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the daemonize field is set.
             */
            @java.lang.Override
            public boolean hasDaemonize() {
                return ((bitField0_ & 0x00010000) != 0);
            }
            /**
             * @return The daemonize.
             */
            @java.lang.Override
            public boolean getDaemonize() {
                return daemonize_;
            }
            /**
             * @param value The daemonize to set.
             * @return This builder for chaining.
             */
            public Builder setDaemonize(boolean value) {
                bitField0_ |= 0x00010000;
                daemonize_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearDaemonize() {
                bitField0_ = (bitField0_ & ~0x00010000);
                daemonize_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the disableThrottlingPuts field is set.
             */
            @java.lang.Override
            public boolean hasDisableThrottlingPuts() {
                return ((bitField0_ & 0x00020000) != 0);
            }
            /**
             * @return The disableThrottlingPuts.
             */
            @java.lang.Override
            public boolean getDisableThrottlingPuts() {
                return disableThrottlingPuts_;
            }
            /**
             * @param value The disableThrottlingPuts to set.
             * @return This builder for chaining.
             */
            public Builder setDisableThrottlingPuts(boolean value) {
                bitField0_ |= 0x00020000;
                disableThrottlingPuts_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearDisableThrottlingPuts() {
                bitField0_ = (bitField0_ & ~0x00020000);
                disableThrottlingPuts_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the bulkWriteEnabled field is set.
             */
            @java.lang.Override
            public boolean hasBulkWriteEnabled() {
                return ((bitField0_ & 0x00040000) != 0);
            }
            /**
             * @return The bulkWriteEnabled.
             */
            @java.lang.Override
            public boolean getBulkWriteEnabled() {
                return bulkWriteEnabled_;
            }
            /**
             * @param value The bulkWriteEnabled to set.
             * @return This builder for chaining.
             */
            public Builder setBulkWriteEnabled(boolean value) {
                bitField0_ |= 0x00040000;
                bulkWriteEnabled_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearBulkWriteEnabled() {
                bitField0_ = (bitField0_ & ~0x00040000);
                bulkWriteEnabled_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the avoidDirectIO field is set.
             */
            @java.lang.Override
            public boolean hasAvoidDirectIO() {
                return ((bitField0_ & 0x00080000) != 0);
            }
            /**
             * @return The avoidDirectIO.
             */
            @java.lang.Override
            public boolean getAvoidDirectIO() {
                return avoidDirectIO_;
            }
            /**
             * @param value The avoidDirectIO to set.
             * @return This builder for chaining.
             */
            public Builder setAvoidDirectIO(boolean value) {
                bitField0_ |= 0x00080000;
                avoidDirectIO_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearAvoidDirectIO() {
                bitField0_ = (bitField0_ & ~0x00080000);
                avoidDirectIO_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the periodicFlusherEnabled field is set.
             */
            @java.lang.Override
            public boolean hasPeriodicFlusherEnabled() {
                return ((bitField0_ & 0x00100000) != 0);
            }
            /**
             * @return The periodicFlusherEnabled.
             */
            @java.lang.Override
            public boolean getPeriodicFlusherEnabled() {
                return periodicFlusherEnabled_;
            }
            /**
             * @param value The periodicFlusherEnabled to set.
             * @return This builder for chaining.
             */
            public Builder setPeriodicFlusherEnabled(boolean value) {
                bitField0_ |= 0x00100000;
                periodicFlusherEnabled_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearPeriodicFlusherEnabled() {
                bitField0_ = (bitField0_ & ~0x00100000);
                periodicFlusherEnabled_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the releaseFilePtrLockEarly field is set.
             */
            @java.lang.Override
            public boolean hasReleaseFilePtrLockEarly() {
                return ((bitField0_ & 0x00200000) != 0);
            }
            /**
             * @return The releaseFilePtrLockEarly.
             */
            @java.lang.Override
            public boolean getReleaseFilePtrLockEarly() {
                return releaseFilePtrLockEarly_;
            }
            /**
             * @param value The releaseFilePtrLockEarly to set.
             * @return This builder for chaining.
             */
            public Builder setReleaseFilePtrLockEarly(boolean value) {
                bitField0_ |= 0x00200000;
                releaseFilePtrLockEarly_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearReleaseFilePtrLockEarly() {
                bitField0_ = (bitField0_ & ~0x00200000);
                releaseFilePtrLockEarly_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the isVM field is set.
             */
            @java.lang.Override
            public boolean hasIsVM() {
                return ((bitField0_ & 0x00400000) != 0);
            }
            /**
             * @return The isVM.
             */
            @java.lang.Override
            public boolean getIsVM() {
                return isVM_;
            }
            /**
             * @param value The isVM to set.
             * @return This builder for chaining.
             */
            public Builder setIsVM(boolean value) {
                bitField0_ |= 0x00400000;
                isVM_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearIsVM() {
                bitField0_ = (bitField0_ & ~0x00400000);
                isVM_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the isTrimEnabled field is set.
             */
            @java.lang.Override
            public boolean hasIsTrimEnabled() {
                return ((bitField0_ & 0x00800000) != 0);
            }
            /**
             * @return The isTrimEnabled.
             */
            @java.lang.Override
            public boolean getIsTrimEnabled() {
                return isTrimEnabled_;
            }
            /**
             * @param value The isTrimEnabled to set.
             * @return This builder for chaining.
             */
            public Builder setIsTrimEnabled(boolean value) {
                bitField0_ |= 0x00800000;
                isTrimEnabled_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearIsTrimEnabled() {
                bitField0_ = (bitField0_ & ~0x00800000);
                isTrimEnabled_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the m7Configured field is set.
             */
            @java.lang.Override
            public boolean hasM7Configured() {
                return ((bitField0_ & 0x01000000) != 0);
            }
            /**
             * @return The m7Configured.
             */
            @java.lang.Override
            public boolean getM7Configured() {
                return m7Configured_;
            }
            /**
             * @param value The m7Configured to set.
             * @return This builder for chaining.
             */
            public Builder setM7Configured(boolean value) {
                bitField0_ |= 0x01000000;
                m7Configured_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearM7Configured() {
                bitField0_ = (bitField0_ & ~0x01000000);
                m7Configured_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the dbValueCacheEnabled field is set.
             */
            @java.lang.Override
            public boolean hasDbValueCacheEnabled() {
                return ((bitField0_ & 0x02000000) != 0);
            }
            /**
             * @return The dbValueCacheEnabled.
             */
            @java.lang.Override
            public boolean getDbValueCacheEnabled() {
                return dbValueCacheEnabled_;
            }
            /**
             * @param value The dbValueCacheEnabled to set.
             * @return This builder for chaining.
             */
            public Builder setDbValueCacheEnabled(boolean value) {
                bitField0_ |= 0x02000000;
                dbValueCacheEnabled_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearDbValueCacheEnabled() {
                bitField0_ = (bitField0_ & ~0x02000000);
                dbValueCacheEnabled_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the disableIOaffinity field is set.
             */
            @java.lang.Override
            public boolean hasDisableIOaffinity() {
                return ((bitField0_ & 0x04000000) != 0);
            }
            /**
             * @return The disableIOaffinity.
             */
            @java.lang.Override
            public boolean getDisableIOaffinity() {
                return disableIOaffinity_;
            }
            /**
             * @param value The disableIOaffinity to set.
             * @return This builder for chaining.
             */
            public Builder setDisableIOaffinity(boolean value) {
                bitField0_ |= 0x04000000;
                disableIOaffinity_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearDisableIOaffinity() {
                bitField0_ = (bitField0_ & ~0x04000000);
                disableIOaffinity_ = false;
                onChanged();
                return this;
            }
            /**
             * @return Whether the port field is set.
             */
            @java.lang.Override
            public boolean hasPort() {
                return ((bitField0_ & 0x08000000) != 0);
            }
            /**
             * @return The port.
             */
            @java.lang.Override
            public int getPort() {
                return port_;
            }
            /**
             * @param value The port to set.
             * @return This builder for chaining.
             */
            public Builder setPort(int value) {
                bitField0_ |= 0x08000000;
                port_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearPort() {
                bitField0_ = (bitField0_ & ~0x08000000);
                // Clearing resets to 0, the same value a never-set builder returns.
                port_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the numCompressThreads field is set.
             */
            @java.lang.Override
            public boolean hasNumCompressThreads() {
                return ((bitField0_ & 0x10000000) != 0);
            }
            /**
             * @return The numCompressThreads.
             */
            @java.lang.Override
            public int getNumCompressThreads() {
                return numCompressThreads_;
            }
            /**
             * @param value The numCompressThreads to set.
             * @return This builder for chaining.
             */
            public Builder setNumCompressThreads(int value) {
                bitField0_ |= 0x10000000;
                numCompressThreads_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearNumCompressThreads() {
                bitField0_ = (bitField0_ & ~0x10000000);
                numCompressThreads_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the memIsPercentValue field is set.
             */
            @java.lang.Override
            public boolean hasMemIsPercentValue() {
                return ((bitField0_ & 0x20000000) != 0);
            }
            /**
             * @return The memIsPercentValue.
             */
            @java.lang.Override
            public int getMemIsPercentValue() {
                return memIsPercentValue_;
            }
            /**
             * @param value The memIsPercentValue to set.
             * @return This builder for chaining.
             */
            public Builder setMemIsPercentValue(int value) {
                bitField0_ |= 0x20000000;
                memIsPercentValue_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearMemIsPercentValue() {
                bitField0_ = (bitField0_ & ~0x20000000);
                memIsPercentValue_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the memMb field is set.
             */
            @java.lang.Override
            public boolean hasMemMb() {
                return ((bitField0_ & 0x40000000) != 0);
            }
            /**
             * @return The memMb.
             */
            @java.lang.Override
            public int getMemMb() {
                return memMb_;
            }
            /**
             * @param value The memMb to set.
             * @return This builder for chaining.
             */
            public Builder setMemMb(int value) {
                bitField0_ |= 0x40000000;
                memMb_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearMemMb() {
                bitField0_ = (bitField0_ & ~0x40000000);
                memMb_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the maxLogSize field is set.
             */
            @java.lang.Override
            public boolean hasMaxLogSize() {
                // Once this bit is set, bitField0_ is negative. For example, 0x80000000 alone
                // reads as -2147483648, so the != 0 test is what keeps this check correct.
                return ((bitField0_ & 0x80000000) != 0);
            }
            /**
             * @return The maxLogSize.
             */
            @java.lang.Override
            public int getMaxLogSize() {
                return maxLogSize_;
            }
            /**
             * @param value The maxLogSize to set.
             * @return This builder for chaining.
             */
            public Builder setMaxLogSize(int value) {
                // ORing in the sign bit leaves the other 31 presence bits as they were.
                bitField0_ |= 0x80000000;
                maxLogSize_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearMaxLogSize() {
                // ~0x80000000 is 0x7FFFFFFF, which clears only the sign bit and keeps bits 0 to
                // 30.
                bitField0_ = (bitField0_ & ~0x80000000);
                maxLogSize_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the numDBHelperThreads field is set.
             */
            @java.lang.Override
            public boolean hasNumDBHelperThreads() {
                // This reads bitField1_, not bitField0_. Bit 0 here is a different field from bit
                // 0 of bitField0_.
                return ((bitField1_ & 0x00000001) != 0);
            }
            /**
             * @return The numDBHelperThreads.
             */
            @java.lang.Override
            public int getNumDBHelperThreads() {
                return numDBHelperThreads_;
            }
            /**
             * @param value The numDBHelperThreads to set.
             * @return This builder for chaining.
             */
            public Builder setNumDBHelperThreads(int value) {
                // Only bitField1_ changes, so setting this field never disturbs the presence of
                // any bitField0_ field.
                bitField1_ |= 0x00000001;
                numDBHelperThreads_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearNumDBHelperThreads() {
                // ~0x00000001 is 0xFFFFFFFE, which clears bit 0 of bitField1_ alone.
                bitField1_ = (bitField1_ & ~0x00000001);
                numDBHelperThreads_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the maxOutstandingIOsPerDisk field is set.
             */
            @java.lang.Override
            public boolean hasMaxOutstandingIOsPerDisk() {
                return ((bitField1_ & 0x00000002) != 0);
            }
            /**
             * @return The maxOutstandingIOsPerDisk.
             */
            @java.lang.Override
            public int getMaxOutstandingIOsPerDisk() {
                return maxOutstandingIOsPerDisk_;
            }
            /**
             * @param value The maxOutstandingIOsPerDisk to set.
             * @return This builder for chaining.
             */
            public Builder setMaxOutstandingIOsPerDisk(int value) {
                bitField1_ |= 0x00000002;
                maxOutstandingIOsPerDisk_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearMaxOutstandingIOsPerDisk() {
                bitField1_ = (bitField1_ & ~0x00000002);
                maxOutstandingIOsPerDisk_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the maxIOEvents field is set.
             */
            @java.lang.Override
            public boolean hasMaxIOEvents() {
                return ((bitField1_ & 0x00000004) != 0);
            }
            /**
             * @return The maxIOEvents.
             */
            @java.lang.Override
            public int getMaxIOEvents() {
                return maxIOEvents_;
            }
            /**
             * @param value The maxIOEvents to set.
             * @return This builder for chaining.
             */
            public Builder setMaxIOEvents(int value) {
                bitField1_ |= 0x00000004;
                maxIOEvents_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearMaxIOEvents() {
                bitField1_ = (bitField1_ & ~0x00000004);
                maxIOEvents_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the slowDiskTimeoutSeconds field is set.
             */
            @java.lang.Override
            public boolean hasSlowDiskTimeoutSeconds() {
                return ((bitField1_ & 0x00000008) != 0);
            }
            /**
             * @return The slowDiskTimeoutSeconds.
             */
            @java.lang.Override
            public int getSlowDiskTimeoutSeconds() {
                return slowDiskTimeoutSeconds_;
            }
            /**
             * @param value The slowDiskTimeoutSeconds to set.
             * @return This builder for chaining.
             */
            public Builder setSlowDiskTimeoutSeconds(int value) {
                bitField1_ |= 0x00000008;
                slowDiskTimeoutSeconds_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearSlowDiskTimeoutSeconds() {
                bitField1_ = (bitField1_ & ~0x00000008);
                slowDiskTimeoutSeconds_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the maxDisks field is set.
             */
            @java.lang.Override
            public boolean hasMaxDisks() {
                return ((bitField1_ & 0x00000010) != 0);
            }
            /**
             * @return The maxDisks.
             */
            @java.lang.Override
            public int getMaxDisks() {
                return maxDisks_;
            }
            /**
             * @param value The maxDisks to set.
             * @return This builder for chaining.
             */
            public Builder setMaxDisks(int value) {
                bitField1_ |= 0x00000010;
                maxDisks_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearMaxDisks() {
                bitField1_ = (bitField1_ & ~0x00000010);
                maxDisks_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the clientRpcTimeout field is set.
             */
            @java.lang.Override
            public boolean hasClientRpcTimeout() {
                return ((bitField1_ & 0x00000020) != 0);
            }
            /**
             * @return The clientRpcTimeout.
             */
            @java.lang.Override
            public int getClientRpcTimeout() {
                return clientRpcTimeout_;
            }
            /**
             * @param value The clientRpcTimeout to set.
             * @return This builder for chaining.
             */
            public Builder setClientRpcTimeout(int value) {
                bitField1_ |= 0x00000020;
                clientRpcTimeout_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearClientRpcTimeout() {
                bitField1_ = (bitField1_ & ~0x00000020);
                clientRpcTimeout_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the maxActiveResyncCount field is set.
             */
            @java.lang.Override
            public boolean hasMaxActiveResyncCount() {
                return ((bitField1_ & 0x00000040) != 0);
            }
            /**
             * @return The maxActiveResyncCount.
             */
            @java.lang.Override
            public int getMaxActiveResyncCount() {
                return maxActiveResyncCount_;
            }
            /**
             * @param value The maxActiveResyncCount to set.
             * @return This builder for chaining.
             */
            public Builder setMaxActiveResyncCount(int value) {
                bitField1_ |= 0x00000040;
                maxActiveResyncCount_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearMaxActiveResyncCount() {
                bitField1_ = (bitField1_ & ~0x00000040);
                maxActiveResyncCount_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the maxActiveRestoreCount field is set.
             */
            @java.lang.Override
            public boolean hasMaxActiveRestoreCount() {
                return ((bitField1_ & 0x00000080) != 0);
            }
            /**
             * @return The maxActiveRestoreCount.
             */
            @java.lang.Override
            public int getMaxActiveRestoreCount() {
                return maxActiveRestoreCount_;
            }
            /**
             * @param value The maxActiveRestoreCount to set.
             * @return This builder for chaining.
             */
            public Builder setMaxActiveRestoreCount(int value) {
                bitField1_ |= 0x00000080;
                maxActiveRestoreCount_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearMaxActiveRestoreCount() {
                bitField1_ = (bitField1_ & ~0x00000080);
                maxActiveRestoreCount_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the resyncDiskIOThrottleFactor field is set.
             */
            @java.lang.Override
            public boolean hasResyncDiskIOThrottleFactor() {
                return ((bitField1_ & 0x00000100) != 0);
            }
            /**
             * @return The resyncDiskIOThrottleFactor.
             */
            @java.lang.Override
            public int getResyncDiskIOThrottleFactor() {
                return resyncDiskIOThrottleFactor_;
            }
            /**
             * @param value The resyncDiskIOThrottleFactor to set.
             * @return This builder for chaining.
             */
            public Builder setResyncDiskIOThrottleFactor(int value) {
                bitField1_ |= 0x00000100;
                resyncDiskIOThrottleFactor_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearResyncDiskIOThrottleFactor() {
                bitField1_ = (bitField1_ & ~0x00000100);
                resyncDiskIOThrottleFactor_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the resyncNetworkIOThrottleFactor field is set.
             */
            @java.lang.Override
            public boolean hasResyncNetworkIOThrottleFactor() {
                return ((bitField1_ & 0x00000200) != 0);
            }
            /**
             * @return The resyncNetworkIOThrottleFactor.
             */
            @java.lang.Override
            public int getResyncNetworkIOThrottleFactor() {
                return resyncNetworkIOThrottleFactor_;
            }
            /**
             * @param value The resyncNetworkIOThrottleFactor to set.
             * @return This builder for chaining.
             */
            public Builder setResyncNetworkIOThrottleFactor(int value) {
                bitField1_ |= 0x00000200;
                resyncNetworkIOThrottleFactor_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearResyncNetworkIOThrottleFactor() {
                bitField1_ = (bitField1_ & ~0x00000200);
                resyncNetworkIOThrottleFactor_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the maxContainerResyncWACount field is set.
             */
            @java.lang.Override
            public boolean hasMaxContainerResyncWACount() {
                return ((bitField1_ & 0x00000400) != 0);
            }
            /**
             * @return The maxContainerResyncWACount.
             */
            @java.lang.Override
            public int getMaxContainerResyncWACount() {
                return maxContainerResyncWACount_;
            }
            /**
             * @param value The maxContainerResyncWACount to set.
             * @return This builder for chaining.
             */
            public Builder setMaxContainerResyncWACount(int value) {
                bitField1_ |= 0x00000400;
                maxContainerResyncWACount_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearMaxContainerResyncWACount() {
                bitField1_ = (bitField1_ & ~0x00000400);
                maxContainerResyncWACount_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the maxContainerRestoreWACount field is set.
             */
            @java.lang.Override
            public boolean hasMaxContainerRestoreWACount() {
                return ((bitField1_ & 0x00000800) != 0);
            }
            /**
             * @return The maxContainerRestoreWACount.
             */
            @java.lang.Override
            public int getMaxContainerRestoreWACount() {
                return maxContainerRestoreWACount_;
            }
            /**
             * @param value The maxContainerRestoreWACount to set.
             * @return This builder for chaining.
             */
            public Builder setMaxContainerRestoreWACount(int value) {
                bitField1_ |= 0x00000800;
                maxContainerRestoreWACount_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearMaxContainerRestoreWACount() {
                bitField1_ = (bitField1_ & ~0x00000800);
                maxContainerRestoreWACount_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the fullInodeResyncFreq field is set.
             */
            @java.lang.Override
            public boolean hasFullInodeResyncFreq() {
                return ((bitField1_ & 0x00001000) != 0);
            }
            /**
             * @return The fullInodeResyncFreq.
             */
            @java.lang.Override
            public int getFullInodeResyncFreq() {
                return fullInodeResyncFreq_;
            }
            /**
             * @param value The fullInodeResyncFreq to set.
             * @return This builder for chaining.
             */
            public Builder setFullInodeResyncFreq(int value) {
                bitField1_ |= 0x00001000;
                fullInodeResyncFreq_ = value;
                onChanged();
                return this;
            }
            /**
             * @return This builder for chaining.
             */
            public Builder clearFullInodeResyncFreq() {
                bitField1_ = (bitField1_ & ~0x00001000);
                fullInodeResyncFreq_ = 0;
                onChanged();
                return this;
            }
            /**
             * @return Whether the dbMaxConcurrentOps field is set.
             */
            @java.lang.Override
            public boolean hasDbMaxConcurrentOps() {
                // This returns false until bit 13 of bitField1_ is set.
                return ((bitField1_ & 0x00002000) != 0);
            }
            /**
             * @return The dbMaxConcurrentOps.
             */
            @java.lang.Override
            public int getDbMaxConcurrentOps() {
                // This returns 0 while the field is unset, so callers that need to tell 0 from
                // unset must check hasDbMaxConcurrentOps first.
                return dbMaxConcurrentOps_;
            }

      public Builder setDbMaxConcurrentOps(int value) {
        // Bit 0x00002000 (1 << 13) marks dbMaxConcurrentOps as set.
        bitField1_ |= 0x00002000;
        dbMaxConcurrentOps_ = value;
        // Every setter and clearer calls onChanged after storing, so a parent builder holding this
        // one sees the edit.
        onChanged();
        return this;
      }
      public Builder clearDbMaxConcurrentOps() {
        bitField1_ = (bitField1_ & ~0x00002000);
        dbMaxConcurrentOps_ = 0;
        onChanged();
        return this;
      }
      @java.lang.Override
      public boolean hasMHighLatencyThreshMillis() {
        return ((bitField1_ & 0x00004000) != 0);
      }
      @java.lang.Override
      public int getMHighLatencyThreshMillis() {
        return mHighLatencyThreshMillis_;
      }
      public Builder setMHighLatencyThreshMillis(int value) {
        bitField1_ |= 0x00004000;
        mHighLatencyThreshMillis_ = value;
        onChanged();
        return this;
      }
      public Builder clearMHighLatencyThreshMillis() {
        bitField1_ = (bitField1_ & ~0x00004000);
        mHighLatencyThreshMillis_ = 0;
        onChanged();
        return this;
      }
      @java.lang.Override
      public boolean hasNumRPCThreadsPerInstance() {
        return ((bitField1_ & 0x00008000) != 0);
      }
      @java.lang.Override
      public int getNumRPCThreadsPerInstance() {
        return numRPCThreadsPerInstance_;
      }
      public Builder setNumRPCThreadsPerInstance(int value) {
        bitField1_ |= 0x00008000;
        numRPCThreadsPerInstance_ = value;
        onChanged();
        return this;
      }
      public Builder clearNumRPCThreadsPerInstance() {
        bitField1_ = (bitField1_ & ~0x00008000);
        numRPCThreadsPerInstance_ = 0;
        onChanged();
        return this;
      }
      @java.lang.Override
      public boolean hasCidTimeout() {
        return ((bitField1_ & 0x00010000) != 0);
      }
      @java.lang.Override
      public int getCidTimeout() {
        return cidTimeout_;
      }
      public Builder setCidTimeout(int value) {
        bitField1_ |= 0x00010000;
        cidTimeout_ = value;
        onChanged();
        return this;
      }
      public Builder clearCidTimeout() {
        bitField1_ = (bitField1_ & ~0x00010000);
        cidTimeout_ = 0;
        onChanged();
        return this;
      }
      @java.lang.Override
      public boolean hasMinLenForDeserialization() {
        return ((bitField1_ & 0x00020000) != 0);
      }
      @java.lang.Override
      public int getMinLenForDeserialization() {
        return minLenForDeserialization_;
      }
      public Builder setMinLenForDeserialization(int value) {
        bitField1_ |= 0x00020000;
        minLenForDeserialization_ = value;
        onChanged();
        return this;
      }
      public Builder clearMinLenForDeserialization() {
        bitField1_ = (bitField1_ & ~0x00020000);
        minLenForDeserialization_ = 0;
        onChanged();
        return this;
      }
      @java.lang.Override
      public boolean hasSitabletsizemb() {
        return ((bitField1_ & 0x00040000) != 0);
      }
      @java.lang.Override
      public int getSitabletsizemb() {
        return sitabletsizemb_;
      }
      public Builder setSitabletsizemb(int value) {
        bitField1_ |= 0x00040000;
        sitabletsizemb_ = value;
        onChanged();
        return this;
      }
      public Builder clearSitabletsizemb() {
        bitField1_ = (bitField1_ & ~0x00040000);
        sitabletsizemb_ = 0;
        onChanged();
        return this;
      }
      @java.lang.Override
      public boolean hasIsDriveSSD() {
        return ((bitField1_ & 0x00080000) != 0);
      }
      @java.lang.Override
      public boolean getIsDriveSSD() {
        return isDriveSSD_;
      }
      public Builder setIsDriveSSD(boolean value) {
        bitField1_ |= 0x00080000;
        isDriveSSD_ = value;
        onChanged();
        return this;
      }
      public Builder clearIsDriveSSD() {
        bitField1_ = (bitField1_ & ~0x00080000);
        isDriveSSD_ = false;
        onChanged();
        return this;
      }
      @java.lang.Override
      public boolean hasEnableNat() {
        return ((bitField1_ & 0x00100000) != 0);
      }
      @java.lang.Override
      public boolean getEnableNat() {
        return enableNat_;
      }
      public Builder setEnableNat(boolean value) {
        bitField1_ |= 0x00100000;
        enableNat_ = value;
        onChanged();
        return this;
      }
      public Builder clearEnableNat() {
        bitField1_ = (bitField1_ & ~0x00100000);
        enableNat_ = false;
        onChanged();
        return this;
      }
      @java.lang.Override
      public boolean hasKafkaPort() {
        return ((bitField1_ & 0x00200000) != 0);
      }
      @java.lang.Override
      public int getKafkaPort() {
        return kafkaPort_;
      }
      public Builder setKafkaPort(int value) {
        bitField1_ |= 0x00200000;
        kafkaPort_ = value;
        onChanged();
        return this;
      }
      public Builder clearKafkaPort() {
        bitField1_ = (bitField1_ & ~0x00200000);
        kafkaPort_ = 0;
        onChanged();
        return this;
      }
      @java.lang.Override
      public boolean hasCoresDir() {
        return ((bitField1_ & 0x00400000) != 0);
      }
      @java.lang.Override
      public java.lang.String getCoresDir() {
        // coresDir_ holds either a String or a ByteString, and the getter converts on demand. It
        // caches the decoded String only when the bytes are valid UTF-8. Invalid bytes stay stored
        // as they arrived, so they are written back unchanged, while the caller still gets a
        // decoded String.
        java.lang.Object ref = coresDir_;
        if (!(ref instanceof java.lang.String)) {
          com.google.protobuf.ByteString bs =
              (com.google.protobuf.ByteString) ref;
          java.lang.String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            coresDir_ = s;
          }
          return s;
        } else {
          return (java.lang.String) ref;
        }
      }
      @java.lang.Override
      public com.google.protobuf.ByteString
          getCoresDirBytes() {
        // This is the reverse conversion. The String is encoded once and the field is replaced by
        // the ByteString, so repeated calls reuse the same bytes. A later getCoresDir decodes them
        // again and caches the String, because bytes from copyFromUtf8 are valid UTF-8.
        java.lang.Object ref = coresDir_;
        if (ref instanceof String) {
          com.google.protobuf.ByteString b = 
              com.google.protobuf.ByteString.copyFromUtf8(
                  (java.lang.String) ref);
          coresDir_ = b;
          return b;
        } else {
          return (com.google.protobuf.ByteString) ref;
        }
      }
      public Builder setCoresDir(
          java.lang.String value) {
        // Null is rejected before the presence bit is touched, so a failed call leaves the builder
        // unchanged. To unset the field, use clearCoresDir.
        if (value == null) {
    throw new NullPointerException();
  }
  bitField1_ |= 0x00400000;
        coresDir_ = value;
        onChanged();
        return this;
      }
      public Builder clearCoresDir() {
        // Resets to the default instance's value rather than null, keeping coresDir_ always a
        // String or ByteString.
        coresDir_ = getDefaultInstance().getCoresDir();
        bitField1_ = (bitField1_ & ~0x00400000);
        onChanged();
        return this;
      }
      public Builder setCoresDirBytes(
          com.google.protobuf.ByteString value) {
        if (value == null) {
    throw new NullPointerException();
  }
  bitField1_ |= 0x00400000;
        coresDir_ = value;
        onChanged();
        return this;
      }
      private int rdmaPort_;
      @java.lang.Override
      public boolean hasRdmaPort() {
        return ((bitField1_ & 0x00800000) != 0);
      }
      @java.lang.Override
      public int getRdmaPort() {
        return rdmaPort_;
      }
      public Builder setRdmaPort(int value) {
        bitField1_ |= 0x00800000;
        rdmaPort_ = value;
        onChanged();
        return this;
      }
      public Builder clearRdmaPort() {
        bitField1_ = (bitField1_ & ~0x00800000);
        rdmaPort_ = 0;
        onChanged();
        return this;
      }
      private boolean listenOnRdma_;
      @java.lang.Override
      public boolean hasListenOnRdma() {
        return ((bitField1_ & 0x01000000) != 0);
      }
      @java.lang.Override
      public boolean getListenOnRdma() {
        return listenOnRdma_;
      }
      public Builder setListenOnRdma(boolean value) {
        bitField1_ |= 0x01000000;
        listenOnRdma_ = value;
        onChanged();
        return this;
      }
      public Builder clearListenOnRdma() {
        bitField1_ = (bitField1_ & ~0x01000000);
        listenOnRdma_ = false;
        onChanged();
        return this;
      }
      private int dbMaxConcurrentInternalOps_;
      @java.lang.Override
      public boolean hasDbMaxConcurrentInternalOps() {
        return ((bitField1_ & 0x02000000) != 0);
      }
      @java.lang.Override
      public int getDbMaxConcurrentInternalOps() {
        return dbMaxConcurrentInternalOps_;
      }
      public Builder setDbMaxConcurrentInternalOps(int value) {
        bitField1_ |= 0x02000000;
        dbMaxConcurrentInternalOps_ = value;
        onChanged();
        return this;
      }
      public Builder clearDbMaxConcurrentInternalOps() {
        bitField1_ = (bitField1_ & ~0x02000000);
        dbMaxConcurrentInternalOps_ = 0;
        onChanged();
        return this;
      }
      private int containerDeleteThrottleFactor_;
      @java.lang.Override
      public boolean hasContainerDeleteThrottleFactor() {
        return ((bitField1_ & 0x04000000) != 0);
      }
      @java.lang.Override
      public int getContainerDeleteThrottleFactor() {
        return containerDeleteThrottleFactor_;
      }
      public Builder setContainerDeleteThrottleFactor(int value) {
        bitField1_ |= 0x04000000;
        containerDeleteThrottleFactor_ = value;
        onChanged();
        return this;
      }
      public Builder clearContainerDeleteThrottleFactor() {
        bitField1_ = (bitField1_ & ~0x04000000);
        containerDeleteThrottleFactor_ = 0;
        onChanged();
        return this;
      }
      /**
       * Overridden only to return Builder, so calls can be chained.
       */
      @java.lang.Override
      public final Builder setUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.setUnknownFields(unknownFields);
      }
      @java.lang.Override
      public final Builder mergeUnknownFields(
          final com.google.protobuf.UnknownFieldSet unknownFields) {
        return super.mergeUnknownFields(unknownFields);
      }
        }

    public static MfsConfiguration getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }
    /**
     * parser() and getParserForType return this same instance.
     */
    @java.lang.Deprecated public static final com.google.protobuf.Parser<MfsConfiguration>
        PARSER = new com.google.protobuf.AbstractParser<MfsConfiguration>() {
      @java.lang.Override
      public MfsConfiguration parsePartialFrom(
          com.google.protobuf.CodedInputStream input,
          com.google.protobuf.ExtensionRegistryLite extensionRegistry)
          throws com.google.protobuf.InvalidProtocolBufferException {
        Builder builder = newBuilder();
        // On any failure the thrown exception carries buildPartial() of whatever was merged before
        // the error, so callers can still read the fields parsed so far. Every failure is surfaced
        // as InvalidProtocolBufferException, and a plain IOException is wrapped.
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (com.google.protobuf.UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (java.io.IOException e) {
          throw new com.google.protobuf.InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        // buildPartial rather than build, so no initialization check is made here.
        return builder.buildPartial();
      }
    };
    public static com.google.protobuf.Parser<MfsConfiguration> parser() {
      return PARSER;
    }
    @java.lang.Override
    public com.google.protobuf.Parser<MfsConfiguration> getParserForType() {
      return PARSER;
    }
    @java.lang.Override
    public MfsConfiguration getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }
  }

  public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }
}
