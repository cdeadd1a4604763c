package com.galvitor.fs.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;

public final class Mfsoptions {

  public static final class MfsConfiguration extends
      GeneratedMessageV3 implements
      MfsConfigurationOrBuilder {
    /**
     * Presence bits for the message's optional fields. A set bit means the field was given a
     * value, even if that value equals its default.
     */
    private int bitField0_;

    // String fields hold either a String or a ByteString until first accessed
    private volatile Object cachePercentages_ = "";

    /**
     * Volatile, like the other string fields, so that when the stored reference is swapped between
     * the String and ByteString forms, other threads reading a shared message see the new
     * reference.
     */
    private volatile Object readAheadLatencies_ = "";

    private volatile Object logFilePrefix_ = "";

    private volatile Object cacheFileName_ = "";

    private volatile Object clusterConf_ = "";

    private volatile Object hostNameFile_ = "";

    private volatile Object hostIdFile_ = "";

    private volatile Object defaultNetworkLocation_ = "";

    private volatile Object serverTicketFileLocation_ = "";

    private volatile Object whitelistSubnets_ = "";

    private volatile Object roleLibraryPath_ = "";

    /**
     * A scalar field that was never set and one explicitly set to false both read as false here.
     * Only the presence bit tells them apart.
     */
    private boolean standAloneMode_ = false;

    private boolean ignoreCntrDeletes_ = false;

    private boolean trackMallocs_ = false;

    private boolean readVerifyCrc_ = false;

    /**
     * Mutable builder for MfsConfiguration. Its fields are plain, not volatile, because protobuf
     * builders are meant to be used by one thread at a time. Each optional field has one bit in
     * bitField0_, assigned in declaration order: 0x1 is cachePercentages, 0x2 readAheadLatencies,
     * and so on up to 0x400 for roleLibraryPath, then 0x800 onward for the booleans.
     */
    public static final class Builder extends
        GeneratedMessageV3.Builder<MfsConfiguration.Builder> implements
        MfsConfigurationOrBuilder {
      private int bitField0_;

      private Object cachePercentages_ = "";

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

      private Object readAheadLatencies_ = "";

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

      private Object logFilePrefix_ = "";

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

      private Object cacheFileName_ = "";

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

      private Object clusterConf_ = "";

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

      private Object hostNameFile_ = "";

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

      private Object hostIdFile_ = "";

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

      private Object defaultNetworkLocation_ = "";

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

      private Object serverTicketFileLocation_ = "";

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

      private Object whitelistSubnets_ = "";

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

      private Object roleLibraryPath_ = "";
      /**
       * Builder-side scalar settings. Booleans start false and ints start 0. The value alone never
       * shows whether a field was set; presence is tracked only where a has method tests a bit in
       * bitField0_.
       */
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
      private int maxContainerResyncWACount_;
      private int maxContainerRestoreWACount_;
      private int fullInodeResyncFreq_;
      private int dbMaxConcurrentOps_;
      private int mHighLatencyThreshMillis_;
      private int numRPCThreadsPerInstance_;
      private int cidTimeout_;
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
    }
  }
}
