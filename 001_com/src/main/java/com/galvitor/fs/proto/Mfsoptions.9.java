package com.galvitor.fs.proto;
import com.google.protobuf.GeneratedMessageV3;

// The MfsConfiguration message holds tuning and feature flags; its Builder has the accessors
// that set, clear and read each field.
public final class Mfsoptions {

    /**
     * Immutable configuration message. Each field has a value slot here and a presence bit in
     * bitField0_ or bitField1_, so a field set to false or 0 can be told apart from one never set.
     */
    public static final class MfsConfiguration extends GeneratedMessageV3 implements MfsConfigurationOrBuilder {
        /**
         * Presence bits for the first 32 fields. readVerifyCrc_ takes bit 14 (0x00004000) and each
         * later field takes the next bit, up to maxLogSize_ at bit 31 (0x80000000).
         */
        private int bitField0_;
        /**
         * Presence bits for the fields after maxLogSize_. Once bitField0_ is full, numbering
         * restarts at bit 0 (0x00000001) for numDBHelperThreads_ and runs to bit 13 (0x00002000)
         * for dbMaxConcurrentOps_.
         */
        private int bitField1_;
        /**
         * Boolean fields start at false, the value a getter returns when the field was never set.
         * Only the presence bit shows whether false was set on purpose.
         */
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
        /**
         * Int fields start at 0 for the same reason. A stored 0 and an unset field read the same
         * through the getter and differ only in their presence bit.
         */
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
        /**
         * Mutable builder. It keeps its own copies of every value and of both presence words, and
         * it uses the same bit for each field as the message.
         */
        public static final class Builder extends GeneratedMessageV3.Builder<Builder>
                implements MfsConfigurationOrBuilder {
            /**
             * Same layout as the message's bitField0_. Setters OR a field's bit in, clears AND it
             * out, and has* tests it.
             */
            private int bitField0_;
            /**
             * Same layout as the message's bitField1_, holding fields numDBHelperThreads_ through
             * dbMaxConcurrentOps_.
             */
            private int bitField1_;
            /**
             * Presence bit 14 of bitField0_ (0x00004000).
             */
            private boolean readVerifyCrc_;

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
             * Presence bit 15 of bitField0_ (0x00008000).
             */
            private boolean ignoreReaddirPattern_;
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
             * Presence bit 16 of bitField0_ (0x00010000).
             */
            private boolean daemonize_ ;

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
             * Presence bit 17 of bitField0_ (0x00020000).
             */
            private boolean disableThrottlingPuts_;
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
             * Presence bit 18 of bitField0_ (0x00040000).
             */
            private boolean bulkWriteEnabled_;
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
             * Presence bit 19 of bitField0_ (0x00080000).
             */
            private boolean avoidDirectIO_;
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
             * Presence bit 20 of bitField0_ (0x00100000).
             */
            private boolean periodicFlusherEnabled_;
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
             * Presence bit 21 of bitField0_ (0x00200000).
             */
            private boolean releaseFilePtrLockEarly_;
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
             * Presence bit 22 of bitField0_ (0x00400000).
             */
            private boolean isVM_;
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
             * Presence bit 23 of bitField0_ (0x00800000).
             */
            private boolean isTrimEnabled_ ;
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
             * Presence bit 24 of bitField0_ (0x01000000).
             */
            private boolean m7Configured_ ;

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
             * Presence bit 25 of bitField0_ (0x02000000).
             */
            private boolean dbValueCacheEnabled_ ;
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
             * Presence bit 26 of bitField0_ (0x04000000).
             */
            private boolean disableIOaffinity_ ;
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
             * Presence bit 27 of bitField0_ (0x08000000). This is the first int field, and its
             * default is 0.
             */
            private int port_ ;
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
             * Presence bit 28 of bitField0_ (0x10000000).
             */
            private int numCompressThreads_ ;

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
             * Presence bit 29 of bitField0_ (0x20000000). The field is an int, so the setter takes
             * any int value, not just 0 and 1.
             */
            private int memIsPercentValue_ ;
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
             * Presence bit 30 of bitField0_ (0x40000000).
             */
            private int memMb_ ;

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
             * Presence bit 31 of bitField0_ (0x80000000), the sign bit of a Java int. This is the
             * last field that fits in bitField0_.
             */
            private int maxLogSize_;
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
             * Presence bit 0 of bitField1_ (0x00000001). All 32 bits of bitField0_ are taken, so
             * from here on presence lives in bitField1_.
             */
            private int numDBHelperThreads_;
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
             * Presence bit 1 of bitField1_ (0x00000002).
             */
            private int maxOutstandingIOsPerDisk_ ;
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
             * Presence bit 2 of bitField1_ (0x00000004).
             */
            private int maxIOEvents_ ;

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
             * Presence bit 3 of bitField1_ (0x00000008). The value is stored unchecked, so 0 or a
             * negative count of seconds is kept as given.
             */
            private int slowDiskTimeoutSeconds_ ;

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
             * Presence bit 4 of bitField1_ (0x00000010).
             */
            private int maxDisks_ ;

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
             * Presence bit 5 of bitField1_ (0x00000020).
             */
            private int clientRpcTimeout_ ;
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
             * Presence bit 6 of bitField1_ (0x00000040).
             */
            private int maxActiveResyncCount_;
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
             * Presence bit 7 of bitField1_ (0x00000080).
             */
            private int maxActiveRestoreCount_;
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
             * Presence bit 8 of bitField1_ (0x00000100).
             */
            private int resyncDiskIOThrottleFactor_ ;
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
             * Presence bit 9 of bitField1_ (0x00000200).
             */
            private int resyncNetworkIOThrottleFactor_ ;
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
             * Presence bit 10 of bitField1_ (0x00000400).
             */
            private int maxContainerResyncWACount_;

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
             * Presence bit 11 of bitField1_ (0x00000800).
             */
            private int maxContainerRestoreWACount_;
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
             * Presence bit 12 of bitField1_ (0x00001000).
             */
            private int fullInodeResyncFreq_;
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
             * Presence bit 13 of bitField1_ (0x00002000), the highest bit these accessors use in
             * that word.
             */
            private int dbMaxConcurrentOps_;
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

        }
    }
}
