package com.galvitor.fs.proto;

/**
 * Outer holder class for the messages in this package; it only nests MfsConfiguration here.
 */
public final class Mfsoptions {

  /**
   * Configuration message in protobuf proto2 style: each field keeps a has-bit, so an unset field
   * can be told apart from one set to its default.
   */
  public static final class MfsConfiguration extends
      com.google.protobuf.GeneratedMessageV3 implements
      MfsConfigurationOrBuilder {

    /**
     * Has-bits for the first 32 fields in declaration order. For example, 0x00000001 is
     * cachePercentages and 0x80000000 is maxLogSize.
     */
    private int bitField0_;
    /**
     * Has-bits for the fields after maxLogSize. This word starts over at bit 0 with
     * numDBHelperThreads.
     */
    private int bitField1_;
    /**
     * Declared as Object so it can hold either the String default or the raw bytes read from the
     * wire. Volatile makes a replaced value visible to other threads without locking.
     */
    private volatile java.lang.Object cachePercentages_ = "";

    private volatile java.lang.Object readAheadLatencies_ = "";

    private volatile java.lang.Object logFilePrefix_ = "";

    private volatile java.lang.Object cacheFileName_ = "";

    private volatile java.lang.Object clusterConf_ = "";

    private volatile java.lang.Object hostNameFile_ = "";

    private volatile java.lang.Object hostIdFile_ = "";

    private volatile java.lang.Object defaultNetworkLocation_ = "";

    private volatile java.lang.Object serverTicketFileLocation_ = "";

    private volatile java.lang.Object whitelistSubnets_ = "";

    private volatile java.lang.Object roleLibraryPath_ = "";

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

    private boolean isDriveSSD_ = false;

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

    private boolean enableNat_ = false;

    private int kafkaPort_ = 0;

    private volatile java.lang.Object coresDir_ = "";

    private int rdmaPort_ = 0;

    private boolean listenOnRdma_ = false;

    private int dbMaxConcurrentInternalOps_ = 0;

    private int containerDeleteThrottleFactor_ = 0;

    /**
     * Mutable builder for MfsConfiguration. Its has-bit layout matches the message's, so bits and
     * fields can be copied across one to one.
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        com.galvitor.fs.proto.Mfsoptions.MfsConfigurationOrBuilder {
      private int bitField0_;
      private int bitField1_;

      private java.lang.Object cachePercentages_ = "";
      private java.lang.Object readAheadLatencies_ = "";
      private java.lang.Object logFilePrefix_ = "";
      private java.lang.Object cacheFileName_ = "";
      private java.lang.Object clusterConf_ = "";
      private java.lang.Object hostNameFile_ = "";
      private java.lang.Object hostIdFile_ = "";
      private java.lang.Object defaultNetworkLocation_ = "";
      private java.lang.Object serverTicketFileLocation_ = "";
      private java.lang.Object whitelistSubnets_ = "";
      private java.lang.Object roleLibraryPath_ = "";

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
    }
  }
}
