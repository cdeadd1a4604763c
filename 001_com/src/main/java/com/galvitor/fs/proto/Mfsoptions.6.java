package com.galvitor.fs.proto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Message;

public final class Mfsoptions {
  /**
   * Shared by the message and its Builder. Every reflective operation, such as setField or
   * clearField on the builder, resolves its field against this descriptor.
   */
  private static final Descriptors.Descriptor internal_static_mapr_fs_MfsConfiguration_descriptor;

  /**
   * Each optional field's presence is kept as one bit, separate from its value. The first 32
   * fields in declaration order use bitField0_ and the rest use bitField1_. A field holding false,
   * 0 or "" therefore counts as set only if its bit is on.
   */
  public static final class MfsConfiguration extends GeneratedMessageV3 implements MfsConfigurationOrBuilder {
    /**
     * Bit 0x00000001 is cachePercentages_ and bit 0x80000000 is maxLogSize_. All 32 bits of this
     * word are taken, so any new field has to go into bitField1_.
     */
    private int bitField0_;
    /**
     * Bit 0x00000001 is numDBHelperThreads_, which is the 33rd field overall. Bits up to
     * 0x04000000 (containerDeleteThrottleFactor_) are used.
     */
    private int bitField1_;
    /**
     * String fields are typed Object and start as the empty string. An unset string field reads as
     * "", with its presence bit off.
     */
    private volatile Object cachePercentages_ = "";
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
     * These initial values are what an unset field reads as, because buildPartial only overwrites
     * fields whose bit is set.
     */
    private boolean standAloneMode_ = false;
    private boolean ignoreCntrDeletes_ = false;
    private boolean trackMallocs_ = false;
    private boolean readVerifyCrc_ = false;
    private boolean ignoreReaddirPattern_ = false;
    private boolean daemonize_ = false;
    private boolean disableThrottlingPuts_ = false;
    private boolean bulkWriteEnabled_ = false;
    private boolean avoidDirectIO_ = false;
    private boolean periodicFlusherEnabled_ = false;
    private boolean releaseFilePtrLockEarly_ = false;
    private boolean isVM_ = false;
    private boolean isTrimEnabled_ = false;
    private boolean m7Configured_ = false;
    private boolean dbValueCacheEnabled_ = false;
    private boolean disableIOaffinity_ = false;
    private int port_ = 0;
    private int numCompressThreads_ = 0;
    private int memIsPercentValue_ = 0;
    private int memMb_ = 0;
    private int maxLogSize_ = 0;
    private int numDBHelperThreads_ = 0;
    private int maxOutstandingIOsPerDisk_ = 0;
    private int maxIOEvents_ = 0;
    private int slowDiskTimeoutSeconds_ = 0;
    private int maxDisks_ = 0;
    private int clientRpcTimeout_ = 0;
    private int maxActiveResyncCount_ = 0;
    private int maxActiveRestoreCount_ = 0;
    private int resyncDiskIOThrottleFactor_ = 0;
    private int resyncNetworkIOThrottleFactor_ = 0;
    private int maxContainerResyncWACount_ = 0;
    private int maxContainerRestoreWACount_ = 0;
    private int fullInodeResyncFreq_ = 0;
    private int dbMaxConcurrentOps_ = 0;
    private int mHighLatencyThreshMillis_ = 0;
    private int numRPCThreadsPerInstance_ = 0;
    private int cidTimeout_ = 0;
    private int minLenForDeserialization_ = 0;
    private int sitabletsizemb_ = 0;
    private boolean isDriveSSD_ = false;
    private boolean enableNat_ = false;
    private int kafkaPort_ = 0;
    /**
     * coresDir_ is a string but sits among the int fields. Bit order follows declaration order,
     * not type, so it takes bit 0x00400000 of bitField1_.
     */
    private volatile Object coresDir_ = "";
    private int rdmaPort_ = 0;
    private boolean listenOnRdma_ = false;
    private int dbMaxConcurrentInternalOps_ = 0;
    private int containerDeleteThrottleFactor_ = 0;

    /**
     * Builder keeps its own bitField0_/bitField1_ with exactly the same bit positions as the
     * message. buildPartial0/1 rely on that match to copy bits one to one.
     */
    public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements
        MfsConfigurationOrBuilder {
      private int bitField0_;
      private int bitField1_;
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
      private boolean standAloneMode_ ;
      private boolean ignoreCntrDeletes_ ;
      private boolean trackMallocs_ ;
      private boolean readVerifyCrc_ ;
      private boolean ignoreReaddirPattern_ ;
      private boolean daemonize_ ;
      private boolean disableThrottlingPuts_ ;
      private boolean bulkWriteEnabled_ ;
      private boolean avoidDirectIO_ ;
      private boolean periodicFlusherEnabled_ ;
      private boolean releaseFilePtrLockEarly_ ;
      private boolean isVM_ ;
      private boolean isTrimEnabled_ ;
      private boolean m7Configured_ ;
      private boolean dbValueCacheEnabled_ ;
      private boolean disableIOaffinity_ ;
      private int port_ ;
      private int numCompressThreads_ ;
      private int memIsPercentValue_ ;
      private int memMb_ ;
      private int maxLogSize_ ;
      private int numDBHelperThreads_ ;
      private int maxOutstandingIOsPerDisk_ ;
      private int maxIOEvents_ ;
      private int slowDiskTimeoutSeconds_ ;
      private int maxDisks_ ;
      private int clientRpcTimeout_ ;
      private int maxActiveResyncCount_ ;
      private int maxActiveRestoreCount_ ;
      private int resyncDiskIOThrottleFactor_ ;
      private int resyncNetworkIOThrottleFactor_ ;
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
    } // Builder
  }
}
