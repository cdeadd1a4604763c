package com.galvitor.fs.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;

/**
 * Outer holder class for the protobuf messages; here it holds only MfsConfiguration.
 */
public final class Mfsoptions {

  /**
   * Configuration message. Every field is optional. Its getter returns the default (empty string,
   * false or 0) when the field is unset, so only the matching has* method can tell "unset" apart
   * from "set to the default".
   */
  public static final class MfsConfiguration extends GeneratedMessageV3 implements MfsConfigurationOrBuilder {

    // Presence bits for the optional fields, split across two words.
    private int bitField0_;
    /**
     * Bits are handed out in field order. bitField0_ runs from 0x00000080 up to 0x80000000, then
     * numbering continues at 0x00000001 in this word. A bit's position is not derived from the
     * field number.
     */
    private int bitField1_;

    // String fields hold either a String or a ByteString and are converted lazily on access.
    private volatile Object defaultNetworkLocation_ = "";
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

    /**
     * Same lazy String/ByteString handling as defaultNetworkLocation_, with presence bit
     * 0x00000100.
     */
    private volatile Object serverTicketFileLocation_ = "";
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
    private volatile Object whitelistSubnets_ = "";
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
    private volatile Object roleLibraryPath_ = "";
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
    /**
     * Same lazy String/ByteString handling as the strings above, but its presence bit (0x00400000)
     * lives in bitField1_.
     */
    private volatile Object coresDir_ = "";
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
  }
}
