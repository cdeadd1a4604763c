package com.galvitor.fs.proto;

/**
 * Outer holder class; it only namespaces the message types declared inside it.
 */
public final class Mfsoptions {

  /**
   * Message holding one configuration record. Every field is optional, with explicit presence
   * tracked in bitField0_ and bitField1_.
   */
  public static final class MfsConfiguration extends
      com.google.protobuf.GeneratedMessageV3 implements MfsConfigurationOrBuilder {
  
    /**
     * Presence bits for the first 32 fields in declaration order: 0x00000001 is cachePercentages_
     * (field 1) up to 0x80000000 for maxLogSize_ (field 34). A field is written only when its bit
     * is set, whatever its value, so a false or 0 with the bit set is still emitted.
     */
    private int bitField0_;
    /**
     * Presence bits for the remaining fields, starting again at 0x00000001 for numDBHelperThreads_
     * (field 35). Bit positions do not follow field numbers: 0x00000040 is field 51, not 41.
     */
    private int bitField1_;
    /**
     * String fields are typed Object so they can hold either a String or a ByteString. writeString
     * and computeStringSize accept both.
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
    /**
     * The defaults here are only the values returned when a field is unset. Presence comes from
     * the bit fields, not from comparing against these defaults.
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
    private volatile java.lang.Object coresDir_ = "";
    private int rdmaPort_ = 0;
    private boolean listenOnRdma_ = false;
    private int dbMaxConcurrentInternalOps_ = 0;
    private int containerDeleteThrottleFactor_ = 0;
  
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
  }


}
