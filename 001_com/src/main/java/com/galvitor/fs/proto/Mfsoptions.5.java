package com.galvitor.fs.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Holds the descriptor and reflection accessor table for MfsConfiguration. Both are static final,
 * so every message and builder of this type shares one copy.
 */
public final class Mfsoptions {
    private static final Descriptors.Descriptor internal_static_mapr_fs_MfsConfiguration_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_mapr_fs_MfsConfiguration_fieldAccessorTable;

    public static final class MfsConfiguration extends GeneratedMessageV3 implements MfsConfigurationOrBuilder {
        /**
         * Presence bits for the optional fields. This message has 59 fields, more than one 32-bit
         * word can hold, so a second word is needed.
         */
        private int bitField0_;
        private int bitField1_;

        /**
         * Declared as Object so the slot can hold either form of the string value. Volatile makes
         * a replaced value visible to other threads without locking.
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

        private volatile Object coresDir_ = "";

        private int rdmaPort_ = 0;

        private boolean listenOnRdma_ = false;

        private int dbMaxConcurrentInternalOps_ = 0;

        private int containerDeleteThrottleFactor_ = 0;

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
        }
    }
}
