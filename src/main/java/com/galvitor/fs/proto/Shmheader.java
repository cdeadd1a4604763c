/*
 * Defines two Protocol Buffers message types as immutable message classes, each with a mutable
 * Builder and a shared PARSER: IPStatsInfo holds five optional uint32 fields, and ShmHeader holds
 * an optional version (default 1), an optional processName string and a repeated list of
 * IPStatsInfo. Parsing runs from a parseFrom overload through PARSER.parsePartialFrom into
 * Builder.mergeFrom(CodedInputStream), which reads tags into builder fields and presence bits;
 * buildPartial then copies the set fields into a new message. Writing goes the other way through
 * writeTo, and getSerializedSize computes the byte count and caches it. Each message and builder
 * tracks field presence in its own bitField0_. The outer static block builds the descriptors and
 * field accessor tables that every class here returns for reflection.
 */
package com.galvitor.fs.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Outer holder whose static fields and static initializer build the descriptor state that both
 * nested message classes and their builders read; the JVM runs that initializer before any nested
 * class can read those fields.
 */
public final class Shmheader {
    private Shmheader() {
    }

    /**
     * The schema defines no extensions, so there is nothing to add to the registry and the body is
     * empty.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        // The cast selects the ExtensionRegistryLite overload. ExtensionRegistry extends
        // ExtensionRegistryLite, so without the cast the call would resolve back to this same
        // method and recurse until the stack overflows.
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Protobuf interface {@code mapr.fs.IPStatsInfo}
     */
    public interface IPStatsInfoOrBuilder extends
            // @@protoc_insertion_point(interface_extends:mapr.fs.IPStatsInfo)
            MessageOrBuilder {

        /**
         * <code>optional uint32 base = 1;</code>
         *
         * @return Whether the base field is set.
         */
        boolean hasBase();

        /**
         * <code>optional uint32 base = 1;</code>
         *
         * @return The base.
         */
        int getBase();

        /**
         * <code>optional uint32 len = 2;</code>
         *
         * @return Whether the len field is set.
         */
        boolean hasLen();

        /**
         * <code>optional uint32 len = 2;</code>
         *
         * @return The len.
         */
        int getLen();

        /**
         * <code>optional uint32 port = 3;</code>
         *
         * @return Whether the port field is set.
         */
        boolean hasPort();

        /**
         * <code>optional uint32 port = 3;</code>
         *
         * @return The port.
         */
        int getPort();

        /**
         * <code>optional uint32 iid = 4;</code>
         *
         * @return Whether the iid field is set.
         */
        boolean hasIid();

        /**
         * <code>optional uint32 iid = 4;</code>
         *
         * @return The iid.
         */
        int getIid();

        /**
         * <code>optional uint32 moduleId = 5;</code>
         *
         * @return Whether the moduleId field is set.
         */
        boolean hasModuleId();

        /**
         * <code>optional uint32 moduleId = 5;</code>
         *
         * @return The moduleId.
         */
        int getModuleId();
    }

    /**
     * Protobuf type {@code mapr.fs.IPStatsInfo}
     */
    public static final class IPStatsInfo extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:mapr.fs.IPStatsInfo)
            IPStatsInfoOrBuilder {
        private static final long serialVersionUID = 0L;

        // Use IPStatsInfo.newBuilder() to construct.
        private IPStatsInfo(GeneratedMessageV3.Builder<?> builder) {
            // The base-class constructor takes over the builder's unknown fields; the declared
            // fields are filled in afterwards by the builder's buildPartial0, so at this point
            // every field still holds its initializer value of 0.
            super(builder);
        }

        /**
         * Used by newInstance and for DEFAULT_INSTANCE; all five fields stay 0 and bitField0_
         * stays 0, so every has-method reports false.
         */
        private IPStatsInfo() {
        }

        /**
         * Hook through which the GeneratedMessageV3 base creates a fresh empty message of this
         * type.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new IPStatsInfo();
        }

        /**
         * Returns the fields kept during parsing whose number or wire type was not recognized.
         * writeTo, getSerializedSize, equals and hashCode all include them, so unrecognized data
         * survives a parse and write round trip.
         */
        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Static accessor for this type's descriptor, which is held by the outer class. hashCode
         * mixes its hash in, so the message type itself feeds into the hash.
         */
        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return Shmheader.internal_static_mapr_fs_IPStatsInfo_descriptor;
        }

        /**
         * ensureFieldAccessorsInitialized binds the reflective accessors for this class and its
         * Builder on first use, using the camel-case names listed in the outer static block; later
         * calls return the table that is already bound.
         */
        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return Shmheader.internal_static_mapr_fs_IPStatsInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            IPStatsInfo.class, Builder.class);
        }

        /**
         * Presence bits for the optional fields, in field order: 0x01 base, 0x02 len, 0x04 port,
         * 0x08 iid, 0x10 moduleId. A field counts as set only when its bit is on, so an explicitly
         * set 0 is distinct from an absent field.
         */
        private int bitField0_;
        public static final int BASE_FIELD_NUMBER = 1;
        /**
         * uint32 values are stored in a Java int, so values from 2^31 to 2^32-1 read back as
         * negative numbers; for example 4294967295 is returned as -1. Integer.toUnsignedLong
         * recovers the unsigned value.
         */
        private int base_ = 0;

        /**
         * <code>optional uint32 base = 1;</code>
         *
         * @return Whether the base field is set.
         */
        @Override
        public boolean hasBase() {
            // Tests bit 0x01. getBase returns 0 when this is false, so call this first to tell an
            // explicit 0 from an absent field.
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>optional uint32 base = 1;</code>
         *
         * @return The base.
         */
        @Override
        public int getBase() {
            return base_;
        }

        public static final int LEN_FIELD_NUMBER = 2;
        private int len_ = 0;

        /**
         * <code>optional uint32 len = 2;</code>
         *
         * @return Whether the len field is set.
         */
        @Override
        public boolean hasLen() {
            // Bit 0x02 of bitField0_ marks len as present; getLen returns 0 when it is off.
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>optional uint32 len = 2;</code>
         *
         * @return The len.
         */
        @Override
        public int getLen() {
            return len_;
        }

        public static final int PORT_FIELD_NUMBER = 3;
        private int port_ = 0;

        /**
         * <code>optional uint32 port = 3;</code>
         *
         * @return Whether the port field is set.
         */
        @Override
        public boolean hasPort() {
            // Bit 0x04 marks port as present. The value is a uint32 like the others, so nothing
            // here limits it to any smaller range.
            return ((bitField0_ & 0x00000004) != 0);
        }

        /**
         * <code>optional uint32 port = 3;</code>
         *
         * @return The port.
         */
        @Override
        public int getPort() {
            return port_;
        }

        public static final int IID_FIELD_NUMBER = 4;
        private int iid_ = 0;

        /**
         * <code>optional uint32 iid = 4;</code>
         *
         * @return Whether the iid field is set.
         */
        @Override
        public boolean hasIid() {
            // Bit 0x08 marks iid as present.
            return ((bitField0_ & 0x00000008) != 0);
        }

        /**
         * <code>optional uint32 iid = 4;</code>
         *
         * @return The iid.
         */
        @Override
        public int getIid() {
            return iid_;
        }

        public static final int MODULEID_FIELD_NUMBER = 5;
        private int moduleId_ = 0;

        /**
         * <code>optional uint32 moduleId = 5;</code>
         *
         * @return Whether the moduleId field is set.
         */
        @Override
        public boolean hasModuleId() {
            // Bit 0x10 marks moduleId as present. This is the highest bit used, so bitField0_ of a
            // message never exceeds 0x1F.
            return ((bitField0_ & 0x00000010) != 0);
        }

        /**
         * <code>optional uint32 moduleId = 5;</code>
         *
         * @return The moduleId.
         */
        @Override
        public int getModuleId() {
            return moduleId_;
        }

        /**
         * Tri-state cache for isInitialized: -1 means not yet checked, 1 means initialized and 0
         * means not. This type has no required fields, so the check always ends by storing 1.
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

            // Nothing needs verifying because no field is required, so the result is cached as
            // true; this code never stores 0.
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes each set field in ascending field number as a tag followed by a varint, skips
         * unset fields entirely, and then appends the unknown fields. For example, base = 300
         * alone is written as tag byte 8 followed by the varint bytes 0xAC 0x02. Any change here
         * must be mirrored in getSerializedSize, which callers use to size buffers and length
         * prefixes.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeUInt32(1, base_);
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                output.writeUInt32(2, len_);
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                output.writeUInt32(3, port_);
            }
            if (((bitField0_ & 0x00000008) != 0)) {
                output.writeUInt32(4, iid_);
            }
            if (((bitField0_ & 0x00000010) != 0)) {
                output.writeUInt32(5, moduleId_);
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * Caches the byte count in memoizedSize, where -1 means not yet computed; caching is valid
         * because a built message never changes. Each set field costs one tag byte plus a 1- to
         * 5-byte varint: base = 300 adds 1 + 2 = 3 bytes, and a value that reads back negative
         * (2^31 or more unsigned) adds 1 + 5 = 6 bytes.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream
                        .computeUInt32Size(1, base_);
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += CodedOutputStream
                        .computeUInt32Size(2, len_);
            }
            if (((bitField0_ & 0x00000004) != 0)) {
                size += CodedOutputStream
                        .computeUInt32Size(3, port_);
            }
            if (((bitField0_ & 0x00000008) != 0)) {
                size += CodedOutputStream
                        .computeUInt32Size(4, iid_);
            }
            if (((bitField0_ & 0x00000010) != 0)) {
                size += CodedOutputStream
                        .computeUInt32Size(5, moduleId_);
            }
            // Unknown fields are counted too, matching their write at the end of writeTo.
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * Compares presence before value, so a message with base explicitly set to 0 is not equal
         * to one with base unset, even though both getters return 0. Objects of any other type
         * fall through to the superclass comparison. Unknown fields take part, so two messages
         * that differ only in unrecognized data are unequal.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof IPStatsInfo)) {
                return super.equals(obj);
            }
            IPStatsInfo other = (IPStatsInfo) obj;

            if (hasBase() != other.hasBase()) {
                return false;
            }
            if (hasBase()) {
                if (getBase()
                        != other.getBase()) {
                    return false;
                }
            }
            if (hasLen() != other.hasLen()) {
                return false;
            }
            if (hasLen()) {
                if (getLen()
                        != other.getLen()) {
                    return false;
                }
            }
            if (hasPort() != other.hasPort()) {
                return false;
            }
            if (hasPort()) {
                if (getPort()
                        != other.getPort()) {
                    return false;
                }
            }
            if (hasIid() != other.hasIid()) {
                return false;
            }
            if (hasIid()) {
                if (getIid()
                        != other.getIid()) {
                    return false;
                }
            }
            if (hasModuleId() != other.hasModuleId()) {
                return false;
            }
            if (hasModuleId()) {
                if (getModuleId()
                        != other.getModuleId()) {
                    return false;
                }
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        /**
         * Memoized in memoizedHashCode, where 0 means not yet computed; a hash that really comes
         * out as 0 is recomputed on each call but stays correct. Starting from 41, the descriptor
         * hash is mixed in with 19, and each set field adds its number with 37 and its value with
         * 53; unknown fields come last with 29. With only base = 5 set and h the value after the
         * descriptor step, h becomes 37h + 1 and then 53 times that plus 5.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasBase()) {
                hash = (37 * hash) + BASE_FIELD_NUMBER;
                hash = (53 * hash) + getBase();
            }
            if (hasLen()) {
                hash = (37 * hash) + LEN_FIELD_NUMBER;
                hash = (53 * hash) + getLen();
            }
            if (hasPort()) {
                hash = (37 * hash) + PORT_FIELD_NUMBER;
                hash = (53 * hash) + getPort();
            }
            if (hasIid()) {
                hash = (37 * hash) + IID_FIELD_NUMBER;
                hash = (53 * hash) + getIid();
            }
            if (hasModuleId()) {
                hash = (37 * hash) + MODULEID_FIELD_NUMBER;
                hash = (53 * hash) + getModuleId();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Every parseFrom overload delegates to PARSER, which reads the whole input as one message
         * and throws InvalidProtocolBufferException on malformed bytes. Absent fields simply stay
         * unset, so an empty input yields a message equal to the default instance.
         */
        public static IPStatsInfo parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static IPStatsInfo parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static IPStatsInfo parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static IPStatsInfo parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static IPStatsInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static IPStatsInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        /**
         * parseWithIOException rethrows an IOException raised by the stream itself instead of
         * leaving it wrapped in InvalidProtocolBufferException.
         */
        public static IPStatsInfo parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static IPStatsInfo parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix first and then exactly that many bytes as the message, so
         * several messages can follow one another on the same stream. The library returns null
         * when the stream is already at its end before the prefix.
         */
        public static IPStatsInfo parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static IPStatsInfo parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        /**
         * Consumes the caller's CodedInputStream up to its end or current limit, so a stream
         * holding more than this message must be limited first.
         */
        public static IPStatsInfo parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static IPStatsInfo parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Goes through toBuilder on the default instance, which takes the cheap path of creating a
         * plain Builder without any merge.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        /**
         * Starts from an empty builder and merges prototype, so the builder holds exactly the
         * prototype's set fields and unknown fields.
         */
        public static Builder newBuilder(IPStatsInfo prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * The default instance has nothing set, so merging it would be wasted work. Any other
         * message is copied into the new builder field by field through mergeFrom.
         */
        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        /**
         * The parent is notified through onChanged when this builder changes, which is how edits
         * to a nested builder mark the enclosing builder as modified.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code mapr.fs.IPStatsInfo}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:mapr.fs.IPStatsInfo)
                IPStatsInfoOrBuilder {
            /**
             * Same descriptor as the message class, exposed on the builder for reflection.
             */
            public static final com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
                return Shmheader.internal_static_mapr_fs_IPStatsInfo_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return Shmheader.internal_static_mapr_fs_IPStatsInfo_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                IPStatsInfo.class, Builder.class);
            }

            // Construct using com.galvitor.fs.proto.Shmheader.IPStatsInfo.newBuilder()
            private Builder() {

            }

            /**
             * Parent-aware constructor, reached only through newBuilderForType(BuilderParent).
             */
            private Builder(
                    BuilderParent parent) {
                super(parent);

            }

            /**
             * super.clear() discards unknown fields; the lines after it reset every declared field
             * to 0 and drop all presence bits, so building right after a clear yields a message
             * equal to the default instance.
             */
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                base_ = 0;
                len_ = 0;
                port_ = 0;
                iid_ = 0;
                moduleId_ = 0;
                return this;
            }

            @Override
            public com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
                return Shmheader.internal_static_mapr_fs_IPStatsInfo_descriptor;
            }

            @Override
            public IPStatsInfo getDefaultInstanceForType() {
                return IPStatsInfo.getDefaultInstance();
            }

            /**
             * isInitialized is always true for this type, so build never throws here and returns
             * the same thing buildPartial would.
             */
            @Override
            public IPStatsInfo build() {
                IPStatsInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Creates a fresh message on each call, so the builder can be edited and reused after
             * building without affecting earlier results. The copy step is skipped entirely when
             * no presence bit is set, which leaves every field of the result at 0.
             */
            @Override
            public IPStatsInfo buildPartial() {
                IPStatsInfo result = new IPStatsInfo(this);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * Copies only the fields whose presence bit is set, collects those bits in
             * to_bitField0_, and then ORs them into the result in one step. For example, with
             * bitField0_ = 0x05 only base and port are copied, and the result's bitField0_ becomes
             * 0x05, while len, iid and moduleId keep their default of 0.
             */
            private void buildPartial0(IPStatsInfo result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.base_ = base_;
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.len_ = len_;
                    to_bitField0_ |= 0x00000002;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.port_ = port_;
                    to_bitField0_ |= 0x00000004;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.iid_ = iid_;
                    to_bitField0_ |= 0x00000008;
                }
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.moduleId_ = moduleId_;
                    to_bitField0_ |= 0x00000010;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            /**
             * These reflective overrides only narrow the return type to Builder for chaining; the
             * base class does the work through the field accessor table.
             */
            @Override
            public Builder setField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    com.google.protobuf.Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    com.google.protobuf.Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            /**
             * Takes the typed fast path when other is an IPStatsInfo; any other Message goes
             * through the base class's descriptor-driven merge.
             */
            @Override
            public Builder mergeFrom(com.google.protobuf.Message other) {
                if (other instanceof IPStatsInfo) {
                    return mergeFrom((IPStatsInfo) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Each field set in other overwrites the same field here and turns its presence bit
             * on. Fields unset in other are left as they are, so merging never clears anything.
             * For example, merging {len = 7} into {base = 1, len = 2} gives {base = 1, len = 7}.
             * The default instance has nothing to merge and is skipped by identity.
             */
            public Builder mergeFrom(IPStatsInfo other) {
                if (other == IPStatsInfo.getDefaultInstance()) {
                    return this;
                }
                if (other.hasBase()) {
                    setBase(other.getBase());
                }
                if (other.hasLen()) {
                    setLen(other.getLen());
                }
                if (other.hasPort()) {
                    setPort(other.getPort());
                }
                if (other.hasIid()) {
                    setIid(other.getIid());
                }
                if (other.hasModuleId()) {
                    setModuleId(other.getModuleId());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            /**
             * Always true because the type declares no required fields; build relies on this.
             */
            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Reads one tag after another until readTag returns 0 at the end of the input, or
             * until an end-group tag stops the loop. A tag is (field number << 3) | wire type, so
             * the varint fields 1 to 5 arrive as 8, 16, 24, 32 and 40. A repeated occurrence of a
             * field overwrites the earlier value, so the last one wins. A known number with a
             * different wire type, such as 10 for field 1 as length-delimited, falls to default.
             */
            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected before any byte is read.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                base_ = input.readUInt32();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 8
                            case 16: {
                                len_ = input.readUInt32();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 16
                            case 24: {
                                port_ = input.readUInt32();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 24
                            case 32: {
                                iid_ = input.readUInt32();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 32
                            case 40: {
                                moduleId_ = input.readUInt32();
                                bitField0_ |= 0x00000010;
                                break;
                            } // case 40
                            default: {
                                // Anything not matched above is saved among this builder's unknown
                                // fields, so it survives a later writeTo.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // unwrapIOException surfaces the stream's own IOException if one was wrapped.
                    // Fields read before the failure remain in the builder.
                    throw e.unwrapIOException();
                } finally {
                    // Runs even when parsing fails, so a parent builder is told about the fields
                    // already applied.
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Builder-side presence bits with the same layout as the message's, 0x01 base through
             * 0x10 moduleId; buildPartial0 copies them across.
             */
            private int bitField0_;

            private int base_;

            /**
             * <code>optional uint32 base = 1;</code>
             *
             * @return Whether the base field is set.
             */
            @Override
            public boolean hasBase() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>optional uint32 base = 1;</code>
             *
             * @return The base.
             */
            @Override
            public int getBase() {
                return base_;
            }

            /**
             * <code>optional uint32 base = 1;</code>
             *
             * @param value The base to set.
             * @return This builder for chaining.
             */
            public Builder setBase(int value) {

                // Any int is accepted, including negatives that stand for uint32 values of 2^31
                // and above. The presence bit is set even for 0, so an explicit 0 is still
                // written.
                base_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>optional uint32 base = 1;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearBase() {
                // Drops the presence bit and resets the value to 0, so the field is left out of
                // the next built message and hasBase returns false.
                bitField0_ = (bitField0_ & ~0x00000001);
                base_ = 0;
                onChanged();
                return this;
            }

            private int len_;

            /**
             * <code>optional uint32 len = 2;</code>
             *
             * @return Whether the len field is set.
             */
            @Override
            public boolean hasLen() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            /**
             * <code>optional uint32 len = 2;</code>
             *
             * @return The len.
             */
            @Override
            public int getLen() {
                return len_;
            }

            /**
             * <code>optional uint32 len = 2;</code>
             *
             * @param value The len to set.
             * @return This builder for chaining.
             */
            public Builder setLen(int value) {

                // Same as setBase but for len and bit 0x02; setting 0 still marks the field
                // present.
                len_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>optional uint32 len = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearLen() {
                // Clears bit 0x02 and zeroes len, leaving the other fields untouched.
                bitField0_ = (bitField0_ & ~0x00000002);
                len_ = 0;
                onChanged();
                return this;
            }

            private int port_;

            /**
             * <code>optional uint32 port = 3;</code>
             *
             * @return Whether the port field is set.
             */
            @Override
            public boolean hasPort() {
                return ((bitField0_ & 0x00000004) != 0);
            }

            /**
             * <code>optional uint32 port = 3;</code>
             *
             * @return The port.
             */
            @Override
            public int getPort() {
                return port_;
            }

            /**
             * <code>optional uint32 port = 3;</code>
             *
             * @param value The port to set.
             * @return This builder for chaining.
             */
            public Builder setPort(int value) {

                // Marks port present with bit 0x04. No range check is applied, so any 32-bit value
                // is stored as given.
                port_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }

            /**
             * <code>optional uint32 port = 3;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearPort() {
                // Clears bit 0x04 and zeroes port.
                bitField0_ = (bitField0_ & ~0x00000004);
                port_ = 0;
                onChanged();
                return this;
            }

            private int iid_;

            /**
             * <code>optional uint32 iid = 4;</code>
             *
             * @return Whether the iid field is set.
             */
            @Override
            public boolean hasIid() {
                return ((bitField0_ & 0x00000008) != 0);
            }

            /**
             * <code>optional uint32 iid = 4;</code>
             *
             * @return The iid.
             */
            @Override
            public int getIid() {
                return iid_;
            }

            /**
             * <code>optional uint32 iid = 4;</code>
             *
             * @param value The iid to set.
             * @return This builder for chaining.
             */
            public Builder setIid(int value) {

                // Marks iid present with bit 0x08.
                iid_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            /**
             * <code>optional uint32 iid = 4;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearIid() {
                // Clears bit 0x08 and zeroes iid.
                bitField0_ = (bitField0_ & ~0x00000008);
                iid_ = 0;
                onChanged();
                return this;
            }

            private int moduleId_;

            /**
             * <code>optional uint32 moduleId = 5;</code>
             *
             * @return Whether the moduleId field is set.
             */
            @Override
            public boolean hasModuleId() {
                return ((bitField0_ & 0x00000010) != 0);
            }

            /**
             * <code>optional uint32 moduleId = 5;</code>
             *
             * @return The moduleId.
             */
            @Override
            public int getModuleId() {
                return moduleId_;
            }

            /**
             * <code>optional uint32 moduleId = 5;</code>
             *
             * @param value The moduleId to set.
             * @return This builder for chaining.
             */
            public Builder setModuleId(int value) {

                // Marks moduleId present with bit 0x10.
                moduleId_ = value;
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }

            /**
             * <code>optional uint32 moduleId = 5;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearModuleId() {
                // Clears bit 0x10 and zeroes moduleId; once all five clear methods have run,
                // bitField0_ is 0 again.
                bitField0_ = (bitField0_ & ~0x00000010);
                moduleId_ = 0;
                onChanged();
                return this;
            }

            /**
             * Unknown fields set or merged here reach the built message through the base
             * constructor that buildPartial calls.
             */
            @Override
            public final Builder setUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:mapr.fs.IPStatsInfo)
        }

        // @@protoc_insertion_point(class_scope:mapr.fs.IPStatsInfo)
        private static final IPStatsInfo DEFAULT_INSTANCE;

        static {
            // Built once at class initialization with every field unset. newBuilder, toBuilder and
            // mergeFrom compare against this single shared instance by identity.
            DEFAULT_INSTANCE = new IPStatsInfo();
        }

        public static IPStatsInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Marked deprecated; parser() and getParserForType return the same object.
         * parsePartialFrom fills a new builder and returns buildPartial. On any failure it
         * attaches whatever had been read so far as the unfinished message, so callers can inspect
         * partial data from the exception. A plain IOException is wrapped into
         * InvalidProtocolBufferException to fit this method's throws clause.
         */
        @Deprecated
        public static final Parser<IPStatsInfo>
                PARSER = new AbstractParser<IPStatsInfo>() {
            @Override
            public IPStatsInfo parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (com.google.protobuf.UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial rather than build, because the library's parseFrom methods run the
                // initialization check themselves after this returns.
                return builder.buildPartial();
            }
        };

        public static Parser<IPStatsInfo> parser() {
            return PARSER;
        }

        @Override
        public Parser<IPStatsInfo> getParserForType() {
            return PARSER;
        }

        @Override
        public IPStatsInfo getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only view shared by ShmHeader and its Builder, so code can read either through the same
     * methods. The statsInfo accessors expose elements either as IPStatsInfo or, where nested
     * builders may be involved, as IPStatsInfoOrBuilder.
     */
    public interface ShmHeaderOrBuilder extends
            // @@protoc_insertion_point(interface_extends:mapr.fs.ShmHeader)
            MessageOrBuilder {

        /**
         * <code>optional uint32 version = 1 [default = 1];</code>
         *
         * @return Whether the version field is set.
         */
        boolean hasVersion();

        /**
         * <code>optional uint32 version = 1 [default = 1];</code>
         *
         * @return The version.
         */
        int getVersion();

        /**
         * <code>optional string processName = 2;</code>
         *
         * @return Whether the processName field is set.
         */
        boolean hasProcessName();

        /**
         * <code>optional string processName = 2;</code>
         *
         * @return The processName.
         */
        String getProcessName();

        /**
         * <code>optional string processName = 2;</code>
         *
         * @return The bytes for processName.
         */
        ByteString
        getProcessNameBytes();

        /**
         * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
         */
        List<IPStatsInfo>
        getStatsInfoList();

        /**
         * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
         */
        IPStatsInfo getStatsInfo(int index);

        /**
         * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
         */
        int getStatsInfoCount();

        /**
         * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
         */
        List<? extends IPStatsInfoOrBuilder>
        getStatsInfoOrBuilderList();

        /**
         * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
         */
        IPStatsInfoOrBuilder getStatsInfoOrBuilder(
                int index);
    }

    /**
     * Protobuf type {@code mapr.fs.ShmHeader}
     */
    public static final class ShmHeader extends
            GeneratedMessageV3 implements
            // @@protoc_insertion_point(message_implements:mapr.fs.ShmHeader)
            ShmHeaderOrBuilder {
        private static final long serialVersionUID = 0L;

        // Use ShmHeader.newBuilder() to construct.
        private ShmHeader(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        /**
         * Sets the declared defaults: version 1, an empty processName and the shared immutable
         * empty list, with no presence bits. On the default instance getVersion therefore returns
         * 1 while hasVersion is false.
         */
        private ShmHeader() {
            version_ = 1;
            processName_ = "";
            statsInfo_ = java.util.Collections.emptyList();
        }

        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                GeneratedMessageV3.UnusedPrivateParameter unused) {
            return new ShmHeader();
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
            return Shmheader.internal_static_mapr_fs_ShmHeader_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
            return Shmheader.internal_static_mapr_fs_ShmHeader_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ShmHeader.class, Builder.class);
        }

        /**
         * The message uses only bits 0x01 for version and 0x02 for processName; the repeated
         * statsInfo has no presence bit and is simply empty when absent.
         */
        private int bitField0_;
        public static final int VERSION_FIELD_NUMBER = 1;
        /**
         * An unset version reads as 1, the schema default, not 0. The value is written to the wire
         * only when hasVersion is true, even if it equals 1.
         */
        private int version_ = 1;

        /**
         * <code>optional uint32 version = 1 [default = 1];</code>
         *
         * @return Whether the version field is set.
         */
        @Override
        public boolean hasVersion() {
            return ((bitField0_ & 0x00000001) != 0);
        }

        /**
         * <code>optional uint32 version = 1 [default = 1];</code>
         *
         * @return The version.
         */
        @Override
        public int getVersion() {
            return version_;
        }

        public static final int PROCESSNAME_FIELD_NUMBER = 2;
        /**
         * Holds either a String or the raw ByteString read from the wire. The getters swap it to
         * the other form on demand, which is why this field is volatile even though the rest of
         * the message never changes after building.
         */
        @SuppressWarnings("serial")
        private volatile Object processName_ = "";

        /**
         * <code>optional string processName = 2;</code>
         *
         * @return Whether the processName field is set.
         */
        @Override
        public boolean hasProcessName() {
            return ((bitField0_ & 0x00000002) != 0);
        }

        /**
         * <code>optional string processName = 2;</code>
         *
         * @return The processName.
         */
        @Override
        public String getProcessName() {
            // Decodes the bytes as UTF-8 on first use and caches the String only when the bytes
            // are valid UTF-8. Invalid bytes are decoded again on each call, with replacement
            // characters, while the original bytes stay in place, so writeTo still emits exactly
            // what was parsed.
            Object ref = processName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    processName_ = s;
                }
                return s;
            }
        }

        /**
         * <code>optional string processName = 2;</code>
         *
         * @return The bytes for processName.
         */
        @Override
        public ByteString
        getProcessNameBytes() {
            // Encodes a String once and caches the ByteString, so repeated serialization does not
            // encode it again; a ByteString that is already held is returned as is.
            Object ref = processName_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                processName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public static final int STATSINFO_FIELD_NUMBER = 3;
        /**
         * Built messages receive this list from the builder in read-only form: the shared empty
         * list, a list shared from another message, or a list the builder produced. The getters
         * return it directly without copying.
         */
        @SuppressWarnings("serial")
        private List<IPStatsInfo> statsInfo_;

        /**
         * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
         */
        @Override
        public List<IPStatsInfo> getStatsInfoList() {
            return statsInfo_;
        }

        /**
         * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
         */
        @Override
        public List<? extends IPStatsInfoOrBuilder>
        getStatsInfoOrBuilderList() {
            return statsInfo_;
        }

        /**
         * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
         */
        @Override
        public int getStatsInfoCount() {
            return statsInfo_.size();
        }

        /**
         * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
         */
        @Override
        public IPStatsInfo getStatsInfo(int index) {
            // An index outside 0 to getStatsInfoCount() - 1 throws IndexOutOfBoundsException from
            // the list.
            return statsInfo_.get(index);
        }

        /**
         * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
         */
        @Override
        public IPStatsInfoOrBuilder getStatsInfoOrBuilder(
                int index) {
            return statsInfo_.get(index);
        }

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

            // No required fields exist here or in IPStatsInfo, so nothing is checked in the
            // elements either, and the result is cached as true.
            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Version and processName are written only when set. Each statsInfo element follows as its
         * own tag 26 entry (field 3, length-delimited) in list order, and an empty list writes
         * nothing. writeString accepts either the String or the ByteString form of processName_.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeUInt32(1, version_);
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                GeneratedMessageV3.writeString(output, 2, processName_);
            }
            for (int i = 0; i < statsInfo_.size(); i++) {
                output.writeMessage(3, statsInfo_.get(i));
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * Mirrors writeTo. Each element costs one tag byte, a varint holding its length, and the
         * element's own size, so an element of 3 bytes (say base = 300 alone) adds 1 + 1 + 3 = 5
         * bytes. version = 1 adds 2 bytes, and processName adds its tag, a length varint and its
         * UTF-8 byte count.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) {
                return size;
            }

            size = 0;
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream
                        .computeUInt32Size(1, version_);
            }
            if (((bitField0_ & 0x00000002) != 0)) {
                size += GeneratedMessageV3.computeStringSize(2, processName_);
            }
            for (int i = 0; i < statsInfo_.size(); i++) {
                size += CodedOutputStream
                        .computeMessageSize(3, statsInfo_.get(i));
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSize = size;
            return size;
        }

        /**
         * processName is compared as decoded text, not as raw bytes. statsInfo is compared element
         * by element in order using IPStatsInfo.equals, so the same elements in a different order
         * are unequal.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ShmHeader)) {
                return super.equals(obj);
            }
            ShmHeader other = (ShmHeader) obj;

            if (hasVersion() != other.hasVersion()) {
                return false;
            }
            if (hasVersion()) {
                if (getVersion()
                        != other.getVersion()) {
                    return false;
                }
            }
            if (hasProcessName() != other.hasProcessName()) {
                return false;
            }
            if (hasProcessName()) {
                if (!getProcessName()
                        .equals(other.getProcessName())) {
                    return false;
                }
            }
            if (!getStatsInfoList()
                    .equals(other.getStatsInfoList())) {
                return false;
            }
            if (!getUnknownFields().equals(other.getUnknownFields())) {
                return false;
            }
            return true;
        }

        /**
         * Includes statsInfo only when it is non-empty. The list hash combines the elements' own
         * memoized hashes in order, matching the ordered comparison in equals.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            if (hasVersion()) {
                hash = (37 * hash) + VERSION_FIELD_NUMBER;
                hash = (53 * hash) + getVersion();
            }
            if (hasProcessName()) {
                hash = (37 * hash) + PROCESSNAME_FIELD_NUMBER;
                hash = (53 * hash) + getProcessName().hashCode();
            }
            if (getStatsInfoCount() > 0) {
                hash = (37 * hash) + STATSINFO_FIELD_NUMBER;
                hash = (53 * hash) + getStatsInfoList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Same parse entry points as IPStatsInfo. Nested statsInfo elements are parsed with
         * IPStatsInfo.PARSER inside the merge loop.
         */
        public static ShmHeader parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ShmHeader parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ShmHeader parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ShmHeader parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ShmHeader parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ShmHeader parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ShmHeader parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static ShmHeader parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ShmHeader parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }

        public static ShmHeader parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ShmHeader parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }

        public static ShmHeader parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(ShmHeader prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        @Override
        public Builder toBuilder() {
            // As with IPStatsInfo, the default instance yields a plain new Builder, and any other
            // header is merged in, which shares its statsInfo list rather than copying it.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code mapr.fs.ShmHeader}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                // @@protoc_insertion_point(builder_implements:mapr.fs.ShmHeader)
                ShmHeaderOrBuilder {
            public static final com.google.protobuf.Descriptors.Descriptor
            getDescriptor() {
                return Shmheader.internal_static_mapr_fs_ShmHeader_descriptor;
            }

            @Override
            protected GeneratedMessageV3.FieldAccessorTable
            internalGetFieldAccessorTable() {
                return Shmheader.internal_static_mapr_fs_ShmHeader_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                ShmHeader.class, Builder.class);
            }

            // Construct using com.galvitor.fs.proto.Shmheader.ShmHeader.newBuilder()
            private Builder() {

            }

            private Builder(
                    BuilderParent parent) {
                super(parent);

            }

            /**
             * Puts version back to its default of 1, not 0. If nested element builders are in use,
             * the field builder is cleared and kept, and statsInfo_ stays null as that mode
             * requires; otherwise the list returns to the shared empty list. Clearing bit 0x04
             * means the next edit copies into a fresh ArrayList.
             */
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                version_ = 1;
                processName_ = "";
                if (statsInfoBuilder_ == null) {
                    statsInfo_ = java.util.Collections.emptyList();
                } else {
                    statsInfo_ = null;
                    statsInfoBuilder_.clear();
                }
                bitField0_ = (bitField0_ & ~0x00000004);
                return this;
            }

            @Override
            public com.google.protobuf.Descriptors.Descriptor
            getDescriptorForType() {
                return Shmheader.internal_static_mapr_fs_ShmHeader_descriptor;
            }

            @Override
            public ShmHeader getDefaultInstanceForType() {
                return ShmHeader.getDefaultInstance();
            }

            /**
             * Never throws for this type, because isInitialized is always true.
             */
            @Override
            public ShmHeader build() {
                ShmHeader result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Repeated fields are handled first because buildPartialRepeatedFields may clear bit
             * 0x04; if that was the only bit set, the check that follows skips buildPartial0
             * entirely.
             */
            @Override
            public ShmHeader buildPartial() {
                ShmHeader result = new ShmHeader(this);
                buildPartialRepeatedFields(result);
                if (bitField0_ != 0) {
                    buildPartial0(result);
                }
                onBuilt();
                return result;
            }

            /**
             * In list mode, a list this builder owns (bit 0x04) is wrapped read-only and the bit
             * is dropped. The message and the builder then share one list, and the builder's next
             * change copies into a new ArrayList instead of altering the built message. A list the
             * builder does not own is already read-only and is passed on as is. In field-builder
             * mode, RepeatedFieldBuilderV3 produces the list.
             */
            private void buildPartialRepeatedFields(ShmHeader result) {
                if (statsInfoBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) != 0)) {
                        statsInfo_ = java.util.Collections.unmodifiableList(statsInfo_);
                        bitField0_ = (bitField0_ & ~0x00000004);
                    }
                    result.statsInfo_ = statsInfo_;
                } else {
                    result.statsInfo_ = statsInfoBuilder_.build();
                }
            }

            /**
             * Copies version and processName together with their bits; processName_ is handed over
             * in whichever form it holds, String or ByteString. Bit 0x04 is builder-only
             * bookkeeping and is never copied.
             */
            private void buildPartial0(ShmHeader result) {
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.version_ = version_;
                    to_bitField0_ |= 0x00000001;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.processName_ = processName_;
                    to_bitField0_ |= 0x00000002;
                }
                result.bitField0_ |= to_bitField0_;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }

            @Override
            public Builder setField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }

            @Override
            public Builder clearField(
                    com.google.protobuf.Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override
            public Builder clearOneof(
                    com.google.protobuf.Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override
            public Builder setRepeatedField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override
            public Builder addRepeatedField(
                    com.google.protobuf.Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }

            /**
             * Typed fast path for ShmHeader; any other Message is merged through the descriptor.
             */
            @Override
            public Builder mergeFrom(com.google.protobuf.Message other) {
                if (other instanceof ShmHeader) {
                    return mergeFrom((ShmHeader) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Scalar fields set in other overwrite this builder's, while statsInfo elements are
             * appended after the existing ones rather than replacing them. For example, merging a
             * header with 2 elements into a builder with 3 leaves 5, the original 3 first.
             */
            public Builder mergeFrom(ShmHeader other) {
                if (other == ShmHeader.getDefaultInstance()) {
                    return this;
                }
                if (other.hasVersion()) {
                    setVersion(other.getVersion());
                }
                if (other.hasProcessName()) {
                    // Copies the raw representation without decoding, so bytes that are not valid
                    // UTF-8 carry over unchanged.
                    processName_ = other.processName_;
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                if (statsInfoBuilder_ == null) {
                    if (!other.statsInfo_.isEmpty()) {
                        // When this builder has no elements, other's read-only list is shared
                        // instead of copied, and bit 0x04 is cleared so that the first later edit
                        // copies it through ensureStatsInfoIsMutable; other is never modified.
                        if (statsInfo_.isEmpty()) {
                            statsInfo_ = other.statsInfo_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                        } else {
                            ensureStatsInfoIsMutable();
                            statsInfo_.addAll(other.statsInfo_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.statsInfo_.isEmpty()) {
                        // An empty field builder is discarded and the builder falls back to list
                        // mode, sharing other's list. The field builder is recreated right away
                        // only when the library's alwaysUseFieldBuilders flag is set.
                        if (statsInfoBuilder_.isEmpty()) {
                            statsInfoBuilder_.dispose();
                            statsInfoBuilder_ = null;
                            statsInfo_ = other.statsInfo_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                            statsInfoBuilder_ =
                                    GeneratedMessageV3.alwaysUseFieldBuilders ?
                                            getStatsInfoFieldBuilder() : null;
                        } else {
                            // A non-empty field builder keeps its elements, and other's elements
                            // are appended after them.
                            statsInfoBuilder_.addAllMessages(other.statsInfo_);
                        }
                    }
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                return true;
            }

            /**
             * Same loop as in IPStatsInfo, with three known tags: 8 for version (field 1, varint),
             * 18 for processName (field 2, wire type 2) and 26 for each statsInfo element (field
             * 3, wire type 2). A later version or processName overwrites an earlier one, while
             * every tag 26 appends one more element, so two occurrences give a list of two.
             */
            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 8: {
                                version_ = input.readUInt32();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 8
                            case 18: {
                                // readBytes keeps the raw bytes without a UTF-8 check; their
                                // validity only matters when getProcessName decodes them.
                                processName_ = input.readBytes();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 26: {
                                // readMessage reads the length prefix and parses exactly that many
                                // bytes as a nested IPStatsInfo, using the same registry. The
                                // element then goes to the list or to the field builder, depending
                                // on the current mode.
                                IPStatsInfo m =
                                        input.readMessage(
                                                IPStatsInfo.PARSER,
                                                extensionRegistry);
                                if (statsInfoBuilder_ == null) {
                                    ensureStatsInfoIsMutable();
                                    statsInfo_.add(m);
                                } else {
                                    statsInfoBuilder_.addMessage(m);
                                }
                                break;
                            } // case 26
                            default: {
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    throw e.unwrapIOException();
                } finally {
                    onChanged();
                } // finally
                return this;
            }

            /**
             * Bits 0x01 version and 0x02 processName mark presence. Bit 0x04 is not presence: it
             * says statsInfo_ is an ArrayList owned by this builder.
             */
            private int bitField0_;

            /**
             * The builder's default is also 1, so a fresh builder's getVersion returns 1 while
             * hasVersion is false.
             */
            private int version_ = 1;

            /**
             * <code>optional uint32 version = 1 [default = 1];</code>
             *
             * @return Whether the version field is set.
             */
            @Override
            public boolean hasVersion() {
                return ((bitField0_ & 0x00000001) != 0);
            }

            /**
             * <code>optional uint32 version = 1 [default = 1];</code>
             *
             * @return The version.
             */
            @Override
            public int getVersion() {
                return version_;
            }

            /**
             * <code>optional uint32 version = 1 [default = 1];</code>
             *
             * @param value The version to set.
             * @return This builder for chaining.
             */
            public Builder setVersion(int value) {

                // Marks version present even when the value is the default 1, so it is then
                // written explicitly.
                version_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * <code>optional uint32 version = 1 [default = 1];</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearVersion() {
                // Resets to the default of 1, not 0, and drops the presence bit, so the value is
                // left off the wire.
                bitField0_ = (bitField0_ & ~0x00000001);
                version_ = 1;
                onChanged();
                return this;
            }

            private Object processName_ = "";

            /**
             * <code>optional string processName = 2;</code>
             *
             * @return Whether the processName field is set.
             */
            public boolean hasProcessName() {
                return ((bitField0_ & 0x00000002) != 0);
            }

            /**
             * <code>optional string processName = 2;</code>
             *
             * @return The processName.
             */
            public String getProcessName() {
                // Same lazy decoding as the message's getter: the String replaces the bytes only
                // when they are valid UTF-8.
                Object ref = processName_;
                if (!(ref instanceof String)) {
                    ByteString bs =
                            (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        processName_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            /**
             * <code>optional string processName = 2;</code>
             *
             * @return The bytes for processName.
             */
            public ByteString
            getProcessNameBytes() {
                // Caches the UTF-8 encoding, so a later build hands the message the ByteString
                // form.
                Object ref = processName_;
                if (ref instanceof String) {
                    ByteString b =
                            ByteString.copyFromUtf8(
                                    (String) ref);
                    processName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            /**
             * <code>optional string processName = 2;</code>
             *
             * @param value The processName to set.
             * @return This builder for chaining.
             */
            public Builder setProcessName(
                    String value) {
                // null is rejected. The empty string is accepted and still sets the presence bit,
                // so an empty processName is written as tag 18 followed by length 0.
                if (value == null) {
                    throw new NullPointerException();
                }
                processName_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * <code>optional string processName = 2;</code>
             *
             * @return This builder for chaining.
             */
            public Builder clearProcessName() {
                // Takes the default value, the empty string, from the default instance, and drops
                // the presence bit.
                processName_ = getDefaultInstance().getProcessName();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
                return this;
            }

            /**
             * <code>optional string processName = 2;</code>
             *
             * @param value The bytes for processName to set.
             * @return This builder for chaining.
             */
            public Builder setProcessNameBytes(
                    ByteString value) {
                // The bytes are stored as given, without a UTF-8 check; getProcessName later
                // decodes them with replacement characters if they are invalid.
                if (value == null) {
                    throw new NullPointerException();
                }
                processName_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * Storage for list mode. Bit 0x04 says whether this is an ArrayList owned by the
             * builder; without it, the list may be the shared empty list or another message's
             * read-only list and must not be changed in place. It becomes null once
             * getStatsInfoFieldBuilder switches to field-builder mode.
             */
            private List<IPStatsInfo> statsInfo_ =
                    java.util.Collections.emptyList();

            /**
             * Copy-on-write: the first change after a build, a share from mergeFrom or a clear
             * copies the current elements into a new ArrayList and marks it owned, and later
             * changes reuse that list. Every call is made in list mode, because statsInfo_ is null
             * in field-builder mode.
             */
            private void ensureStatsInfoIsMutable() {
                if (!((bitField0_ & 0x00000004) != 0)) {
                    statsInfo_ = new ArrayList<IPStatsInfo>(statsInfo_);
                    bitField0_ |= 0x00000004;
                }
            }

            /**
             * Null in list mode. Once getStatsInfoFieldBuilder creates it, it owns the elements,
             * and every statsInfo method here branches on it to choose between the list and this
             * builder.
             */
            private RepeatedFieldBuilderV3<
                    IPStatsInfo, IPStatsInfo.Builder, IPStatsInfoOrBuilder> statsInfoBuilder_;

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public List<IPStatsInfo> getStatsInfoList() {
                // In list mode this returns a read-only view, so callers cannot change the
                // elements behind the copy-on-write bookkeeping.
                if (statsInfoBuilder_ == null) {
                    return java.util.Collections.unmodifiableList(statsInfo_);
                } else {
                    return statsInfoBuilder_.getMessageList();
                }
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public int getStatsInfoCount() {
                if (statsInfoBuilder_ == null) {
                    return statsInfo_.size();
                } else {
                    return statsInfoBuilder_.getCount();
                }
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public IPStatsInfo getStatsInfo(int index) {
                if (statsInfoBuilder_ == null) {
                    return statsInfo_.get(index);
                } else {
                    return statsInfoBuilder_.getMessage(index);
                }
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public Builder setStatsInfo(
                    int index, IPStatsInfo value) {
                // Replaces the element at index, which must already exist; an index outside the
                // list throws IndexOutOfBoundsException. In list mode, null is rejected
                // explicitly.
                if (statsInfoBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureStatsInfoIsMutable();
                    statsInfo_.set(index, value);
                    onChanged();
                } else {
                    statsInfoBuilder_.setMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public Builder setStatsInfo(
                    int index, IPStatsInfo.Builder builderForValue) {
                // builderForValue is built at this point, so later edits to that builder do not
                // reach the stored element.
                if (statsInfoBuilder_ == null) {
                    ensureStatsInfoIsMutable();
                    statsInfo_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    statsInfoBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public Builder addStatsInfo(IPStatsInfo value) {
                // Appends at the end; in list mode null is rejected before the copy-on-write step,
                // so a rejected call leaves the list untouched.
                if (statsInfoBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureStatsInfoIsMutable();
                    statsInfo_.add(value);
                    onChanged();
                } else {
                    statsInfoBuilder_.addMessage(value);
                }
                return this;
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public Builder addStatsInfo(
                    int index, IPStatsInfo value) {
                // Inserts at index and shifts later elements right; index may equal the count,
                // which appends.
                if (statsInfoBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureStatsInfoIsMutable();
                    statsInfo_.add(index, value);
                    onChanged();
                } else {
                    statsInfoBuilder_.addMessage(index, value);
                }
                return this;
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public Builder addStatsInfo(
                    IPStatsInfo.Builder builderForValue) {
                // Builds builderForValue right away and appends the result, so the stored element
                // is fixed at this moment.
                if (statsInfoBuilder_ == null) {
                    ensureStatsInfoIsMutable();
                    statsInfo_.add(builderForValue.build());
                    onChanged();
                } else {
                    statsInfoBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public Builder addStatsInfo(
                    int index, IPStatsInfo.Builder builderForValue) {
                if (statsInfoBuilder_ == null) {
                    ensureStatsInfoIsMutable();
                    statsInfo_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    statsInfoBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public Builder addAllStatsInfo(
                    Iterable<? extends IPStatsInfo> values) {
                // AbstractMessageLite.Builder.addAll appends the values to the owned list in
                // iteration order.
                if (statsInfoBuilder_ == null) {
                    ensureStatsInfoIsMutable();
                    AbstractMessageLite.Builder.addAll(
                            values, statsInfo_);
                    onChanged();
                } else {
                    statsInfoBuilder_.addAllMessages(values);
                }
                return this;
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public Builder clearStatsInfo() {
                // In list mode, the shared empty list replaces the elements without any copying,
                // and bit 0x04 is dropped so the next add starts a new ArrayList.
                if (statsInfoBuilder_ == null) {
                    statsInfo_ = java.util.Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000004);
                    onChanged();
                } else {
                    statsInfoBuilder_.clear();
                }
                return this;
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public Builder removeStatsInfo(int index) {
                // Removes the element at index and shifts later ones left; an index out of range
                // throws IndexOutOfBoundsException.
                if (statsInfoBuilder_ == null) {
                    ensureStatsInfoIsMutable();
                    statsInfo_.remove(index);
                    onChanged();
                } else {
                    statsInfoBuilder_.remove(index);
                }
                return this;
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public IPStatsInfo.Builder getStatsInfoBuilder(
                    int index) {
                // Switches to field-builder mode if needed, then returns a builder for the element
                // at index; edits made through it show up in this builder's later builds.
                return getStatsInfoFieldBuilder().getBuilder(index);
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public IPStatsInfoOrBuilder getStatsInfoOrBuilder(
                    int index) {
                // Does not switch modes. In field-builder mode the result may be a live element
                // builder rather than a built message.
                if (statsInfoBuilder_ == null) {
                    return statsInfo_.get(index);
                } else {
                    return statsInfoBuilder_.getMessageOrBuilder(index);
                }
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public List<? extends IPStatsInfoOrBuilder>
            getStatsInfoOrBuilderList() {
                // Does not switch modes; in list mode this gives the same read-only view as
                // getStatsInfoList.
                if (statsInfoBuilder_ != null) {
                    return statsInfoBuilder_.getMessageOrBuilderList();
                } else {
                    return java.util.Collections.unmodifiableList(statsInfo_);
                }
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public IPStatsInfo.Builder addStatsInfoBuilder() {
                // Appends a new element that starts from the default instance and returns its
                // builder, switching to field-builder mode. The element is present even if left
                // empty, and it serializes as a zero-length entry of 2 bytes: tag 26 and length 0.
                return getStatsInfoFieldBuilder().addBuilder(
                        IPStatsInfo.getDefaultInstance());
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public IPStatsInfo.Builder addStatsInfoBuilder(
                    int index) {
                // Same as the overload without an index, but inserts at index, which may equal the
                // count.
                return getStatsInfoFieldBuilder().addBuilder(
                        index, IPStatsInfo.getDefaultInstance());
            }

            /**
             * <code>repeated .mapr.fs.IPStatsInfo statsInfo = 3;</code>
             */
            public List<IPStatsInfo.Builder>
            getStatsInfoBuilderList() {
                // Switches to field-builder mode and exposes a builder for every element.
                return getStatsInfoFieldBuilder().getBuilderList();
            }

            /**
             * Creates the field builder once. It receives the current elements, whether this
             * builder owns that list (bit 0x04), the parent for change notifications, and the
             * clean flag. statsInfo_ is then set to null so nothing reads the stale list, and
             * later calls return the same instance.
             */
            private RepeatedFieldBuilderV3<
                    IPStatsInfo, IPStatsInfo.Builder, IPStatsInfoOrBuilder>
            getStatsInfoFieldBuilder() {
                if (statsInfoBuilder_ == null) {
                    statsInfoBuilder_ = new RepeatedFieldBuilderV3<
                            IPStatsInfo, IPStatsInfo.Builder, IPStatsInfoOrBuilder>(
                            statsInfo_,
                            ((bitField0_ & 0x00000004) != 0),
                            getParentForChildren(),
                            isClean());
                    statsInfo_ = null;
                }
                return statsInfoBuilder_;
            }

            @Override
            public final Builder setUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final com.google.protobuf.UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }


            // @@protoc_insertion_point(builder_scope:mapr.fs.ShmHeader)
        }

        // @@protoc_insertion_point(class_scope:mapr.fs.ShmHeader)
        private static final ShmHeader DEFAULT_INSTANCE;

        static {
            // Built once at class initialization. getDefaultInstance, newBuilder, toBuilder and
            // mergeFrom all use this single instance and compare against it by identity.
            DEFAULT_INSTANCE = new ShmHeader();
        }

        public static ShmHeader getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Same partial-result reporting as IPStatsInfo.PARSER: on failure, the header read so far,
         * including statsInfo elements already appended, is attached to the exception.
         */
        @Deprecated
        public static final Parser<ShmHeader>
                PARSER = new AbstractParser<ShmHeader>() {
            @Override
            public ShmHeader parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (com.google.protobuf.UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        public static Parser<ShmHeader> parser() {
            return PARSER;
        }

        @Override
        public Parser<ShmHeader> getParserForType() {
            return PARSER;
        }

        @Override
        public ShmHeader getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Descriptors and accessor tables for both message types. They are set once by the static
     * initializer and read by each nested class's getDescriptor and internalGetFieldAccessorTable.
     */
    private static final com.google.protobuf.Descriptors.Descriptor
            internal_static_mapr_fs_IPStatsInfo_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_mapr_fs_IPStatsInfo_fieldAccessorTable;
    private static final com.google.protobuf.Descriptors.Descriptor
            internal_static_mapr_fs_ShmHeader_descriptor;
    private static final
    GeneratedMessageV3.FieldAccessorTable
            internal_static_mapr_fs_ShmHeader_fieldAccessorTable;

    /**
     * File-level descriptor through which reflection reaches both message types.
     */
    public static com.google.protobuf.Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    private static com.google.protobuf.Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized descriptor of the schema, split into concatenated string pieces. It must
        // agree with the tags, field numbers and defaults used in the code here: reflection goes
        // through it, while parsing and writing use the explicit code.
        String[] descriptorData = {
                "\n\017shmheader.proto\022\007mapr.fs\"U\n\013IPStatsIn" +
                        "fo\022\014\n\004base\030\001 \001(\r\022\013\n\003len\030\002 \001(\r\022\014\n\004port\030\003 " +
                        "\001(\r\022\013\n\003iid\030\004 \001(\r\022\020\n\010moduleId\030\005 \001(\r\"]\n\tSh" +
                        "mHeader\022\022\n\007version\030\001 \001(\r:\0011\022\023\n\013processNa" +
                        "me\030\002 \001(\t\022\'\n\tstatsInfo\030\003 \003(\0132\024.mapr.fs.IPS" +
                        "tatsInfoB\023\n\021com.mapr.fs.proto"
        };
        // Builds the FileDescriptor with an empty dependency array, since the schema's only
        // message reference, statsInfo to IPStatsInfo, stays within this file.
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new com.google.protobuf.Descriptors.FileDescriptor[]{
                        });
        // Message types are looked up by their position in the schema: index 0 is IPStatsInfo and
        // index 1 is ShmHeader. Reordering the schema without updating these indexes would bind
        // the wrong descriptor.
        internal_static_mapr_fs_IPStatsInfo_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The names are the camel-case stems of the accessor methods, in field order; the table
        // uses them to find getBase, hasBase, setBase and the rest by reflection, so renaming an
        // accessor requires renaming its entry.
        internal_static_mapr_fs_IPStatsInfo_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_mapr_fs_IPStatsInfo_descriptor,
                new String[]{"Base", "Len", "Port", "Iid", "ModuleId",});
        internal_static_mapr_fs_ShmHeader_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // Same for ShmHeader. StatsInfo resolves to the repeated-field accessors, such as
        // getStatsInfoList and addStatsInfo, rather than to has-methods, since a repeated field
        // has no presence bit.
        internal_static_mapr_fs_ShmHeader_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_mapr_fs_ShmHeader_descriptor,
                new String[]{"Version", "ProcessName", "StatsInfo",});
    }

    // @@protoc_insertion_point(outer_class_scope)
}
