package com.galvitor.fs.proto;

public final class Mfsoptions {

  private static com.google.protobuf.Descriptors.FileDescriptor descriptor;
  public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }

  public  static final class MfsConfiguration extends
      com.google.protobuf.GeneratedMessageV3 implements
      MfsConfigurationOrBuilder {

    /**
     * One presence bit per optional field. For example 0x00004000 is 1 << 14 for
     * mHighLatencyThreshMillis, and 0x04000000 is 1 << 26 for containerDeleteThrottleFactor. Each
     * mask must stay the same in the message and its Builder.
     */
    private int bitField1_;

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
     * volatile so that a converted value cached by one reader is seen whole by other threads.
     */
    private volatile java.lang.Object coresDir_ = "";

    private int rdmaPort_ = 0;

    private boolean listenOnRdma_ = false;

    private int dbMaxConcurrentInternalOps_ = 0;

    private int containerDeleteThrottleFactor_ = 0;

    public static final class Builder extends
        com.google.protobuf.GeneratedMessageV3.Builder<Builder> implements
        MfsConfigurationOrBuilder {

      /**
       * has* tests only the presence bit, never the value. A field set explicitly to 0 or false
       * still reports present. clear* drops the bit and resets the value, so has* is false again.
       */
      private int bitField1_;

      private int dbMaxConcurrentOps_;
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

      private int mHighLatencyThreshMillis_;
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

      private int numRPCThreadsPerInstance_;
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

      private int cidTimeout_;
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

      private int minLenForDeserialization_;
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

      private int sitabletsizemb_;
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

      private boolean isDriveSSD_;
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

      private boolean enableNat_;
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

      private int kafkaPort_;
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

      private java.lang.Object coresDir_ = "";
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

    /**
     * Built once at class load with every field at its default and no presence bits set.
     * getDefaultInstance and getDefaultInstanceForType return this same shared object.
     */
    private static final MfsConfiguration DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new MfsConfiguration();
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

}
