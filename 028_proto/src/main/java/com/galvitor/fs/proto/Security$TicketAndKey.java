/*
 * Holds one ticket record as an immutable protobuf-lite message, with an opaque encrypted ticket,
 * a user key, user credentials, three unsigned 64-bit time values, two booleans and three repeated
 * int32 lists, and converts it to and from the protobuf wire format. Data enters by parsing, where
 * the private stream constructor fills fields and presence bits, or through Builder, whose
 * buildPartial copies its fields and remapped presence bits into a new instance. Each instance
 * records which optional fields were present in bitField0_, and writeTo and getSerializedSize emit
 * only those fields plus every list element. A Builder and the messages it has built may share
 * list objects, so copy-on-write bits in the Builder guard those lists from later edits.
 */
package com.galvitor.fs.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Instances are never changed after construction or buildPartial returns, so size and
 * initialization results can be memoized; absent optional fields read as their defaults and the
 * has methods tell absent from explicitly set.
 */
final class TicketAndKey extends
        GeneratedMessageLite implements
        Security.TicketAndKeyOrBuilder {
    // Use TicketAndKey.newBuilder() to construct.
    private TicketAndKey(GeneratedMessageLite.Builder builder) {
        // Field values are not taken from the builder here; Builder.buildPartial assigns every
        // field and bitField0_ right after this call.
        super(builder);
    }
    /**
     * Used only by the static initializer to make the default instance, which then gets its values
     * from initFields rather than from a builder or a stream.
     */
    private TicketAndKey(boolean noInit) {}

    /**
     * Builder.mergeFrom and the merge helpers compare against this object by identity, so it must
     * stay the single shared default.
     */
    private static final TicketAndKey defaultInstance;
    public static TicketAndKey getDefaultInstance() {
        return defaultInstance;
    }

    @Override
    public TicketAndKey getDefaultInstanceForType() {
        return defaultInstance;
    }

    /**
     * Reads tag/value pairs until end of input, setting a presence bit for each optional field
     * seen and appending list elements in stream order; a field that repeats keeps the last scalar
     * value or merges message values.
     */
    private TicketAndKey(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Must run before the loop so that fields missing from the input hold their defaults
        // instead of null.
        initFields();
        // Tracks which of the three lists were freshly allocated in this call (0x80 ips, 0x100
        // uids, 0x200 gids); it is separate from bitField0_, where 0x80 means isTenant is present.
        int mutable_bitField0_ = 0;
        try {
            boolean done = false;
            while (!done) {
                // A tag is the field number shifted left three bits ORed with the wire type;
                // readTag returns 0 at end of input, which ends the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Tags not listed below go to parseUnknownField; when it returns false the
                        // loop stops, leaving the fields read so far in place.
                        if (!parseUnknownField(input, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    }
                    // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), a length-delimited byte
                    // string.
                    case 10: {
                        bitField0_ |= 0x00000001;
                        encryptedTicket_ = input.readBytes();
                        break;
                    }
                    case 18: {
                        // When userKey was already seen earlier in the same input, the new
                        // occurrence is merged over the old one, so fields set in either survive,
                        // with later values winning.
                        Security.Key.Builder subBuilder = null;
                        if (((bitField0_ & 0x00000002) == 0x00000002)) {
                            subBuilder = userKey_.toBuilder();
                        }
                        // The freshly read message replaces userKey_ first and is then merged onto
                        // a builder of the previous value, if there was one.
                        userKey_ = input.readMessage(Security.Key.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(userKey_);
                            userKey_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000002;
                        break;
                    }
                    case 26: {
                        // Same merge-on-repeat handling as userKey, for field 3 (tag 26 = 3 << 3 |
                        // 2).
                        Security.CredentialsMsg.Builder subBuilder = null;
                        if (((bitField0_ & 0x00000004) == 0x00000004)) {
                            subBuilder = userCreds_.toBuilder();
                        }
                        userCreds_ = input.readMessage(Security.CredentialsMsg.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(userCreds_);
                            userCreds_ = subBuilder.buildPartial();
                        }
                        bitField0_ |= 0x00000004;
                        break;
                    }
                    // Tag 32 is field 4 as a varint; readUInt64 returns a long, so values of 2^63
                    // or more read as negative numbers.
                    case 32: {
                        bitField0_ |= 0x00000008;
                        expiryTime_ = input.readUInt64();
                        break;
                    }
                    case 40: {
                        bitField0_ |= 0x00000010;
                        creationTimeSec_ = input.readUInt64();
                        break;
                    }
                    case 48: {
                        bitField0_ |= 0x00000020;
                        maxRenewalDurationSec_ = input.readUInt64();
                        break;
                    }
                    case 56: {
                        bitField0_ |= 0x00000040;
                        canUserImpersonate_ = input.readBool();
                        break;
                    }
                    // Tag 64 is field 8 in unpacked form (8 << 3 | 0), one varint per element; the
                    // list is allocated on first use so an absent field keeps the shared empty
                    // list.
                    case 64: {
                        if (!((mutable_bitField0_ & 0x00000080) == 0x00000080)) {
                            ips_ = new ArrayList<>();
                            mutable_bitField0_ |= 0x00000080;
                        }
                        ips_.add(input.readInt32());
                        break;
                    }
                    // Tag 66 is field 8 in packed form (8 << 3 | 2): a length, then back-to-back
                    // varints; for example bytes 66, 2, 1, 2 append 1 and 2, and packed and
                    // unpacked runs may mix, all appended in stream order.
                    case 66: {
                        int length = input.readRawVarint32();
                        // pushLimit confines the reads below to this field's bytes so
                        // getBytesUntilLimit reaches 0 exactly at the end of the packed run.
                        int limit = input.pushLimit(length);
                        // A zero-length packed run allocates nothing, so the list stays the shared
                        // empty one.
                        if (!((mutable_bitField0_ & 0x00000080) == 0x00000080) && input.getBytesUntilLimit() > 0) {
                            ips_ = new ArrayList<>();
                            mutable_bitField0_ |= 0x00000080;
                        }
                        while (input.getBytesUntilLimit() > 0) {
                            ips_.add(input.readInt32());
                        }
                        // Restores the outer limit so the loop resumes reading the rest of the
                        // message.
                        input.popLimit(limit);
                        break;
                    }
                    case 72: {
                        // Same unpacked/packed pair as ips, for field 9 (tags 72 and 74) with
                        // mutability bit 0x100.
                        if (!((mutable_bitField0_ & 0x00000100) == 0x00000100)) {
                            impersonatedUids_ = new ArrayList<>();
                            mutable_bitField0_ |= 0x00000100;
                        }
                        impersonatedUids_.add(input.readInt32());
                        break;
                    }
                    case 74: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        if (!((mutable_bitField0_ & 0x00000100) == 0x00000100) && input.getBytesUntilLimit() > 0) {
                            impersonatedUids_ = new ArrayList<>();
                            mutable_bitField0_ |= 0x00000100;
                        }
                        while (input.getBytesUntilLimit() > 0) {
                            impersonatedUids_.add(input.readInt32());
                        }
                        input.popLimit(limit);
                        break;
                    }
                    case 80: {
                        // Same unpacked/packed pair for field 10 (tags 80 and 82) with mutability
                        // bit 0x200.
                        if (!((mutable_bitField0_ & 0x00000200) == 0x00000200)) {
                            impersonatedGids_ = new ArrayList<>();
                            mutable_bitField0_ |= 0x00000200;
                        }
                        impersonatedGids_.add(input.readInt32());
                        break;
                    }
                    case 82: {
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        if (!((mutable_bitField0_ & 0x00000200) == 0x00000200) && input.getBytesUntilLimit() > 0) {
                            impersonatedGids_ = new ArrayList<>();
                            mutable_bitField0_ |= 0x00000200;
                        }
                        while (input.getBytesUntilLimit() > 0) {
                            impersonatedGids_.add(input.readInt32());
                        }
                        input.popLimit(limit);
                        break;
                    }
                    // Tag 88 is field 11; isTenant takes presence bit 0x80 here because the
                    // repeated fields have no presence bits in the message, unlike in Builder,
                    // where it uses 0x400.
                    case 88: {
                        bitField0_ |= 0x00000080;
                        isTenant_ = input.readBool();
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception so Builder.mergeFrom can still
            // merge what was read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Any other I/O failure is rethrown as InvalidProtocolBufferException carrying the
            // same partial message.
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure, so a partial message attached to an exception also
            // gets read-only lists.
            if (((mutable_bitField0_ & 0x00000080) == 0x00000080)) {
                ips_ = Collections.unmodifiableList(ips_);
            }
            if (((mutable_bitField0_ & 0x00000100) == 0x00000100)) {
                impersonatedUids_ = Collections.unmodifiableList(impersonatedUids_);
            }
            if (((mutable_bitField0_ & 0x00000200) == 0x00000200)) {
                impersonatedGids_ = Collections.unmodifiableList(impersonatedGids_);
            }
            makeExtensionsImmutable();
        }
    }

    /**
     * parsePartialFrom builds straight from the stream constructor; the static parseFrom and
     * parseDelimitedFrom methods all route through this object.
     */
    public static Parser<TicketAndKey> PARSER = new AbstractParser<TicketAndKey>() {
        public TicketAndKey parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return new TicketAndKey(input, extensionRegistry);
        }
    };

    @Override
    public Parser<TicketAndKey> getParserForType() {
        return PARSER;
    }

    /**
     * Presence bits for the optional fields: 0x01 to 0x40 for fields 1 to 7 and 0x80 for isTenant;
     * list fields have no bit and are judged by size.
     */
    private int bitField0_;
    // optional bytes encryptedTicket = 1;
    public static final int ENCRYPTEDTICKET_FIELD_NUMBER = 1;
    private ByteString encryptedTicket_;
    /**
     * Tells an explicitly sent empty byte string apart from an absent one, since
     * getEncryptedTicket returns an empty string in both cases.
     */
    public boolean hasEncryptedTicket() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    public ByteString getEncryptedTicket() {
        return encryptedTicket_;
    }

    // optional Key userKey = 2;
    public static final int USERKEY_FIELD_NUMBER = 2;
    private Security.Key userKey_;
    public boolean hasUserKey() {
        return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    /**
     * Returns the Key default instance, never null, when the field is absent; check hasUserKey to
     * tell the two apart.
     */
    public Security.Key getUserKey() {
        return userKey_;
    }

    // optional CredentialsMsg userCreds = 3;
    public static final int USERCREDS_FIELD_NUMBER = 3;
    private Security.CredentialsMsg userCreds_;
    public boolean hasUserCreds() {
        return ((bitField0_ & 0x00000004) == 0x00000004);
    }

    public Security.CredentialsMsg getUserCreds() {
        return userCreds_;
    }

    // optional uint64 expiryTime = 4;
    public static final int EXPIRYTIME_FIELD_NUMBER = 4;
    private long expiryTime_;
    public boolean hasExpiryTime() {
        return ((bitField0_ & 0x00000008) == 0x00000008);
    }

    /**
     * Returns 0 when absent, the same as an explicit 0, so hasExpiryTime is the only way to tell
     * the two cases apart.
     */
    public long getExpiryTime() {
        return expiryTime_;
    }

    // optional uint64 creationTimeSec = 5;
    public static final int CREATIONTIMESEC_FIELD_NUMBER = 5;
    private long creationTimeSec_;
    public boolean hasCreationTimeSec() {
        return ((bitField0_ & 0x00000010) == 0x00000010);
    }

    public long getCreationTimeSec() {
        return creationTimeSec_;
    }

    // optional uint64 maxRenewalDurationSec = 6;
    public static final int MAXRENEWALDURATIONSEC_FIELD_NUMBER = 6;
    private long maxRenewalDurationSec_;
    public boolean hasMaxRenewalDurationSec() {
        return ((bitField0_ & 0x00000020) == 0x00000020);
    }

    public long getMaxRenewalDurationSec() {
        return maxRenewalDurationSec_;
    }

    // optional bool canUserImpersonate = 7;
    public static final int CANUSERIMPERSONATE_FIELD_NUMBER = 7;
    private boolean canUserImpersonate_;
    public boolean hasCanUserImpersonate() {
        return ((bitField0_ & 0x00000040) == 0x00000040);
    }

    /**
     * Returns false when absent; hasCanUserImpersonate separates that from an explicit false.
     */
    public boolean getCanUserImpersonate() {
        return canUserImpersonate_;
    }

    // repeated int32 ips = 8;
    public static final int IPS_FIELD_NUMBER = 8;
    private List<Integer> ips_;
    /**
     * Returns the stored list itself; after parsing or buildPartial it is read-only or the shared
     * empty list, so callers cannot add to it.
     */
    public List<Integer> getIpsList() {
        return ips_;
    }

    public int getIpsCount() {
        return ips_.size();
    }

    /**
     * Unboxes the stored Integer; an index outside 0 to getIpsCount() - 1 throws
     * IndexOutOfBoundsException from the list.
     */
    public int getIps(int index) {
        return ips_.get(index);
    }

    // repeated int32 impersonatedUids = 9;
    public static final int IMPERSONATEDUIDS_FIELD_NUMBER = 9;
    private List<Integer> impersonatedUids_;
    public List<Integer> getImpersonatedUidsList() {
        return impersonatedUids_;
    }

    public int getImpersonatedUidsCount() {
        return impersonatedUids_.size();
    }

    public int getImpersonatedUids(int index) {
        return impersonatedUids_.get(index);
    }

    // repeated int32 impersonatedGids = 10;
    public static final int IMPERSONATEDGIDS_FIELD_NUMBER = 10;
    private List<Integer> impersonatedGids_;
    public List<Integer> getImpersonatedGidsList() {
        return impersonatedGids_;
    }

    public int getImpersonatedGidsCount() {
        return impersonatedGids_.size();
    }

    public int getImpersonatedGids(int index) {
        return impersonatedGids_.get(index);
    }

    // optional bool isTenant = 11;
    public static final int ISTENANT_FIELD_NUMBER = 11;
    private boolean isTenant_;
    public boolean hasIsTenant() {
        // Reads bit 0x80, which in this class belongs to isTenant, not to the ips list.
        return ((bitField0_ & 0x00000080) == 0x00000080);
    }

    public boolean getIsTenant() {
        return isTenant_;
    }

    /**
     * Sets every field to its protobuf default; reference fields get shared immutable defaults, so
     * no field is ever null after this.
     */
    private void initFields() {
        encryptedTicket_ = ByteString.EMPTY;
        userKey_ = Security.Key.getDefaultInstance();
        userCreds_ = Security.CredentialsMsg.getDefaultInstance();
        expiryTime_ = 0L;
        creationTimeSec_ = 0L;
        maxRenewalDurationSec_ = 0L;
        canUserImpersonate_ = false;
        ips_ = Collections.emptyList();
        impersonatedUids_ = Collections.emptyList();
        impersonatedGids_ = Collections.emptyList();
        isTenant_ = false;
    }
    /**
     * Caches the result as a byte: -1 not yet computed, 1 true, 0 false; no field is required
     * here, so the first call stores 1 and every call returns true.
     */
    private byte memoizedIsInitialized = -1;
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1) return isInitialized == 1;

        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes present optional fields and all list elements in field-number order; the output can
     * be read back by the stream constructor.
     */
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Called for its side effect of computing and caching sizes, including those of the nested
        // messages, which writeMessage needs for their length prefixes.
        getSerializedSize();
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            output.writeBytes(1, encryptedTicket_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            output.writeMessage(2, userKey_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            output.writeMessage(3, userCreds_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            output.writeUInt64(4, expiryTime_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            output.writeUInt64(5, creationTimeSec_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            output.writeUInt64(6, maxRenewalDurationSec_);
        }
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
            output.writeBool(7, canUserImpersonate_);
        }
        // Each list element is written with its own tag (unpacked), so a list that arrived packed
        // is written back unpacked; the parser accepts both forms.
        for (int i = 0; i < ips_.size(); i++) {
            output.writeInt32(8, ips_.get(i));
        }
        for (int i = 0; i < impersonatedUids_.size(); i++) {
            output.writeInt32(9, impersonatedUids_.get(i));
        }
        for (int i = 0; i < impersonatedGids_.size(); i++) {
            output.writeInt32(10, impersonatedGids_.get(i));
        }
        if (((bitField0_ & 0x00000080) == 0x00000080)) {
            output.writeBool(11, isTenant_);
        }
    }

    /**
     * -1 means not yet computed; caching is valid because the message does not change after
     * construction.
     */
    private int memoizedSerializedSize = -1;
    public int getSerializedSize() {
        int size = memoizedSerializedSize;
        if (size != -1) return size;

        size = 0;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            size += CodedOutputStream
                    .computeBytesSize(1, encryptedTicket_);
        }
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            size += CodedOutputStream
                    .computeMessageSize(2, userKey_);
        }
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            size += CodedOutputStream
                    .computeMessageSize(3, userCreds_);
        }
        if (((bitField0_ & 0x00000008) == 0x00000008)) {
            size += CodedOutputStream
                    .computeUInt64Size(4, expiryTime_);
        }
        if (((bitField0_ & 0x00000010) == 0x00000010)) {
            size += CodedOutputStream
                    .computeUInt64Size(5, creationTimeSec_);
        }
        if (((bitField0_ & 0x00000020) == 0x00000020)) {
            size += CodedOutputStream
                    .computeUInt64Size(6, maxRenewalDurationSec_);
        }
        if (((bitField0_ & 0x00000040) == 0x00000040)) {
            size += CodedOutputStream
                    .computeBoolSize(7, canUserImpersonate_);
        }
        {
            // Adds the varint length of each element; for ips [5, 300] that is 1 + 2 = 3 bytes,
            // and a negative int32 takes 10 bytes because it is sign-extended to 64 bits.
            int dataSize = 0;
            for (int i = 0; i < ips_.size(); i++) {
                dataSize += CodedOutputStream
                        .computeInt32SizeNoTag(ips_.get(i));
            }
            size += dataSize;
            // Each unpacked element also carries a one-byte tag, since tags 64, 72 and 80 fit in a
            // single varint byte; for ips [5, 300] the field totals 3 + 2 = 5 bytes.
            size += 1 * getIpsList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < impersonatedUids_.size(); i++) {
                dataSize += CodedOutputStream
                        .computeInt32SizeNoTag(impersonatedUids_.get(i));
            }
            size += dataSize;
            size += 1 * getImpersonatedUidsList().size();
        }
        {
            int dataSize = 0;
            for (int i = 0; i < impersonatedGids_.size(); i++) {
                dataSize += CodedOutputStream
                        .computeInt32SizeNoTag(impersonatedGids_.get(i));
            }
            size += dataSize;
            size += 1 * getImpersonatedGidsList().size();
        }
        if (((bitField0_ & 0x00000080) == 0x00000080)) {
            size += CodedOutputStream
                    .computeBoolSize(11, isTenant_);
        }
        // Must match writeTo exactly, because nested messages and delimited writes use this value
        // as a length prefix.
        memoizedSerializedSize = size;
        return size;
    }

    /**
     * Java serialization goes through writeReplace, so this class's field layout is not what gets
     * serialized.
     */
    private static final long serialVersionUID = 0L;
    @Override
    protected Object writeReplace()
            throws ObjectStreamException {
        // Defers to the superclass replacement object for Java serialization instead of writing
        // this class's fields directly.
        return super.writeReplace();
    }

    /**
     * Each parseFrom overload hands its input to PARSER, which throws
     * InvalidProtocolBufferException on malformed data.
     */
    public static TicketAndKey parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static TicketAndKey parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TicketAndKey parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }
    public static TicketAndKey parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }
    public static TicketAndKey parseFrom(InputStream input)
            throws IOException {
        return PARSER.parseFrom(input);
    }
    public static TicketAndKey parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return PARSER.parseFrom(input, extensionRegistry);
    }
    /**
     * Reads a varint length prefix first and then only that many bytes, so several messages can be
     * read one after another from one stream.
     */
    public static TicketAndKey parseDelimitedFrom(InputStream input)
            throws IOException {
        return PARSER.parseDelimitedFrom(input);
    }
    public static TicketAndKey parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return PARSER.parseDelimitedFrom(input, extensionRegistry);
    }
    public static TicketAndKey parseFrom(
            CodedInputStream input)
            throws IOException {
        return PARSER.parseFrom(input);
    }
    public static TicketAndKey parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return PARSER.parseFrom(input, extensionRegistry);
    }

    public static Builder newBuilder() {
        // Returns an empty builder whose fields all hold their defaults with no presence bits set.
        return Builder.create();
    }

    @Override
    public Builder newBuilderForType() {
        return newBuilder();
    }

    public static Builder newBuilder(TicketAndKey prototype) {
        // Starts from an empty builder and merges the prototype in, so only the prototype's
        // present fields and nonempty lists are carried over.
        return newBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The builder may share the lists of this message, but copies them before any change, so
        // this message is not altered.
        return newBuilder(this);
    }

    /**
     * Mutable counterpart that stages field values and hands them to a new message in
     * buildPartial; its bitField0_ uses a different layout from the message's.
     */
    public static final class Builder extends
            GeneratedMessageLite.Builder<
                    TicketAndKey, Builder>
            implements
            Security.TicketAndKeyOrBuilder {
        private Builder() {
            // Calls an empty hook, so construction only takes the field initializers below.
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
        }

        private static Builder create() {
            return new Builder();
        }

        /**
         * Resets every field to its default and clears every presence and list-mutability bit,
         * including 0x400 for isTenant.
         */
        @Override
        public Builder clear() {
            super.clear();
            encryptedTicket_ = ByteString.EMPTY;
            bitField0_ = (bitField0_ & ~0x00000001);
            userKey_ = Security.Key.getDefaultInstance();
            bitField0_ = (bitField0_ & ~0x00000002);
            userCreds_ = Security.CredentialsMsg.getDefaultInstance();
            bitField0_ = (bitField0_ & ~0x00000004);
            expiryTime_ = 0L;
            bitField0_ = (bitField0_ & ~0x00000008);
            creationTimeSec_ = 0L;
            bitField0_ = (bitField0_ & ~0x00000010);
            maxRenewalDurationSec_ = 0L;
            bitField0_ = (bitField0_ & ~0x00000020);
            canUserImpersonate_ = false;
            bitField0_ = (bitField0_ & ~0x00000040);
            ips_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000080);
            impersonatedUids_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000100);
            impersonatedGids_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000200);
            isTenant_ = false;
            bitField0_ = (bitField0_ & ~0x00000400);
            return this;
        }

        /**
         * Builds a snapshot with buildPartial and merges it into a new builder; afterwards both
         * builders share read-only lists and copy them on their next edit.
         */
        @Override
        public Builder clone() {
            return create().mergeFrom(buildPartial());
        }

        @Override
        public TicketAndKey getDefaultInstanceForType() {
            return TicketAndKey.getDefaultInstance();
        }

        /**
         * Checks initialization only after buildPartial; since isInitialized always returns true
         * for this message, this method never throws in practice.
         */
        @Override
        public TicketAndKey build() {
            TicketAndKey result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public TicketAndKey buildPartial() {
            TicketAndKey result = new TicketAndKey(this);
            // from_ snapshots the builder's bits before the list steps below clear some of them;
            // to_ collects the message's bits and starts at zero.
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                to_bitField0_ |= 0x00000001;
            }
            // Values are copied whether or not the bit is set, so an absent field still hands over
            // its default.
            result.encryptedTicket_ = encryptedTicket_;
            if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                to_bitField0_ |= 0x00000002;
            }
            result.userKey_ = userKey_;
            if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                to_bitField0_ |= 0x00000004;
            }
            result.userCreds_ = userCreds_;
            if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                to_bitField0_ |= 0x00000008;
            }
            result.expiryTime_ = expiryTime_;
            if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                to_bitField0_ |= 0x00000010;
            }
            result.creationTimeSec_ = creationTimeSec_;
            if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                to_bitField0_ |= 0x00000020;
            }
            result.maxRenewalDurationSec_ = maxRenewalDurationSec_;
            if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                to_bitField0_ |= 0x00000040;
            }
            result.canUserImpersonate_ = canUserImpersonate_;
            // Wrapping the list read-only and clearing the mutability bit makes a later builder
            // edit copy the list first, so the built message never sees that change.
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                ips_ = Collections.unmodifiableList(ips_);
                bitField0_ = (bitField0_ & ~0x00000080);
            }
            result.ips_ = ips_;
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                impersonatedUids_ = Collections.unmodifiableList(impersonatedUids_);
                bitField0_ = (bitField0_ & ~0x00000100);
            }
            result.impersonatedUids_ = impersonatedUids_;
            if (((bitField0_ & 0x00000200) == 0x00000200)) {
                impersonatedGids_ = Collections.unmodifiableList(impersonatedGids_);
                bitField0_ = (bitField0_ & ~0x00000200);
            }
            result.impersonatedGids_ = impersonatedGids_;
            // Builder bit 0x400 for isTenant becomes message bit 0x80; for example builder bits
            // 0x401 (encryptedTicket and isTenant set) give message bits 0x81.
            if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
                to_bitField0_ |= 0x00000080;
            }
            result.isTenant_ = isTenant_;
            result.bitField0_ = to_bitField0_;
            return result;
        }

        /**
         * Merge rule: present scalars and byte strings from other overwrite, present messages
         * merge field by field, and nonempty lists are appended after this builder's elements.
         */
        public Builder mergeFrom(TicketAndKey other) {
            // Merging the shared default adds nothing, so the identity test returns early.
            if (other == TicketAndKey.getDefaultInstance()) return this;
            if (other.hasEncryptedTicket()) {
                setEncryptedTicket(other.getEncryptedTicket());
            }
            if (other.hasUserKey()) {
                mergeUserKey(other.getUserKey());
            }
            if (other.hasUserCreds()) {
                mergeUserCreds(other.getUserCreds());
            }
            if (other.hasExpiryTime()) {
                setExpiryTime(other.getExpiryTime());
            }
            if (other.hasCreationTimeSec()) {
                setCreationTimeSec(other.getCreationTimeSec());
            }
            if (other.hasMaxRenewalDurationSec()) {
                setMaxRenewalDurationSec(other.getMaxRenewalDurationSec());
            }
            if (other.hasCanUserImpersonate()) {
                setCanUserImpersonate(other.getCanUserImpersonate());
            }
            if (!other.ips_.isEmpty()) {
                // When this builder's list is empty, it takes other's list object as it is, with
                // no copy.
                if (ips_.isEmpty()) {
                    ips_ = other.ips_;
                    // Clearing the mutability bit marks the list as borrowed, so the next add or
                    // set copies it instead of changing other's list.
                    bitField0_ = (bitField0_ & ~0x00000080);
                } else {
                    // Makes this builder own a private ArrayList before appending, for example [1]
                    // merged with [2, 3] gives [1, 2, 3].
                    ensureIpsIsMutable();
                    ips_.addAll(other.ips_);
                }

            }
            if (!other.impersonatedUids_.isEmpty()) {
                if (impersonatedUids_.isEmpty()) {
                    impersonatedUids_ = other.impersonatedUids_;
                    bitField0_ = (bitField0_ & ~0x00000100);
                } else {
                    ensureImpersonatedUidsIsMutable();
                    impersonatedUids_.addAll(other.impersonatedUids_);
                }

            }
            if (!other.impersonatedGids_.isEmpty()) {
                if (impersonatedGids_.isEmpty()) {
                    impersonatedGids_ = other.impersonatedGids_;
                    bitField0_ = (bitField0_ & ~0x00000200);
                } else {
                    ensureImpersonatedGidsIsMutable();
                    impersonatedGids_.addAll(other.impersonatedGids_);
                }

            }
            if (other.hasIsTenant()) {
                setIsTenant(other.getIsTenant());
            }
            return this;
        }

        /**
         * No field of this message is required, so a builder is always complete enough for build.
         */
        public final boolean isInitialized() {
            return true;
        }

        /**
         * Parses a whole message from the stream and merges it into this builder with the rules of
         * mergeFrom(TicketAndKey).
         */
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            TicketAndKey parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // Even on a parse error, the fields read before the failure are merged in the
                // finally block before the exception is rethrown.
                parsedMessage = (TicketAndKey) e.getUnfinishedMessage();
                throw e;
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * Builder bits: 0x01 to 0x40 are presence bits for fields 1 to 7, 0x80, 0x100 and 0x200
         * mark the three lists as privately owned and mutable, and 0x400 is isTenant presence.
         */
        private int bitField0_;

        // optional bytes encryptedTicket = 1;
        private ByteString encryptedTicket_ = ByteString.EMPTY;
        public boolean hasEncryptedTicket() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        public ByteString getEncryptedTicket() {
            return encryptedTicket_;
        }

        /**
         * A null value is rejected before the presence bit is set, so a failed call leaves the
         * builder unchanged.
         */
        public Builder setEncryptedTicket(ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            encryptedTicket_ = value;

            return this;
        }

        public Builder clearEncryptedTicket() {
            bitField0_ = (bitField0_ & ~0x00000001);
            // Resets to the default instance's value, which initFields sets to the empty byte
            // string.
            encryptedTicket_ = getDefaultInstance().getEncryptedTicket();
            return this;
        }

        // optional Key userKey = 2;
        private Security.Key userKey_ = Security.Key.getDefaultInstance();
        public boolean hasUserKey() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        public Security.Key getUserKey() {
            return userKey_;
        }

        /**
         * Replaces any earlier key outright, unlike mergeUserKey, which combines the two.
         */
        public Builder setUserKey(Security.Key value) {
            if (value == null) {
                throw new NullPointerException();
            }
            userKey_ = value;

            bitField0_ |= 0x00000002;
            return this;
        }

        public Builder setUserKey(
                Security.Key.Builder builderForValue) {
            // Builds the value immediately, so later edits to builderForValue do not reach this
            // builder.
            userKey_ = builderForValue.build();

            bitField0_ |= 0x00000002;
            return this;
        }

        /**
         * Combines value with a key set earlier; otherwise value is stored as given.
         */
        public Builder mergeUserKey(Security.Key value) {
            // Merging is skipped when no key was set or the stored key is the shared default,
            // because there is nothing to combine with.
            if (((bitField0_ & 0x00000002) == 0x00000002) &&
                    userKey_ != Security.Key.getDefaultInstance()) {
                userKey_ =
                        Security.Key.newBuilder(userKey_).mergeFrom(value).buildPartial();
            } else {
                userKey_ = value;
            }

            bitField0_ |= 0x00000002;
            return this;
        }

        /**
         * Restores the shared default key and clears bit 0x02 so the field is not written.
         */
        public Builder clearUserKey() {
            userKey_ = Security.Key.getDefaultInstance();

            bitField0_ = (bitField0_ & ~0x00000002);
            return this;
        }

        // optional CredentialsMsg userCreds = 3;
        private Security.CredentialsMsg userCreds_ = Security.CredentialsMsg.getDefaultInstance();
        public boolean hasUserCreds() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        public Security.CredentialsMsg getUserCreds() {
            return userCreds_;
        }

        public Builder setUserCreds(Security.CredentialsMsg value) {
            if (value == null) {
                throw new NullPointerException();
            }
            userCreds_ = value;

            bitField0_ |= 0x00000004;
            return this;
        }

        public Builder setUserCreds(
                Security.CredentialsMsg.Builder builderForValue) {
            userCreds_ = builderForValue.build();

            bitField0_ |= 0x00000004;
            return this;
        }

        /**
         * Same combine-or-replace rule as mergeUserKey, using presence bit 0x04.
         */
        public Builder mergeUserCreds(Security.CredentialsMsg value) {
            if (((bitField0_ & 0x00000004) == 0x00000004) &&
                    userCreds_ != Security.CredentialsMsg.getDefaultInstance()) {
                userCreds_ =
                        Security.CredentialsMsg.newBuilder(userCreds_).mergeFrom(value).buildPartial();
            } else {
                userCreds_ = value;
            }

            bitField0_ |= 0x00000004;
            return this;
        }

        public Builder clearUserCreds() {
            userCreds_ = Security.CredentialsMsg.getDefaultInstance();

            bitField0_ = (bitField0_ & ~0x00000004);
            return this;
        }

        // optional uint64 expiryTime = 4;
        private long expiryTime_;
        public boolean hasExpiryTime() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        public long getExpiryTime() {
            return expiryTime_;
        }

        /**
         * Any long is accepted; on the wire it is an unsigned 64-bit value, so a negative long is
         * written as a number of 2^63 or more.
         */
        public Builder setExpiryTime(long value) {
            bitField0_ |= 0x00000008;
            expiryTime_ = value;

            return this;
        }

        public Builder clearExpiryTime() {
            bitField0_ = (bitField0_ & ~0x00000008);
            expiryTime_ = 0L;
            return this;
        }

        // optional uint64 creationTimeSec = 5;
        private long creationTimeSec_;
        public boolean hasCreationTimeSec() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        public long getCreationTimeSec() {
            return creationTimeSec_;
        }

        public Builder setCreationTimeSec(long value) {
            bitField0_ |= 0x00000010;
            creationTimeSec_ = value;

            return this;
        }

        public Builder clearCreationTimeSec() {
            bitField0_ = (bitField0_ & ~0x00000010);
            creationTimeSec_ = 0L;
            return this;
        }

        // optional uint64 maxRenewalDurationSec = 6;
        private long maxRenewalDurationSec_;
        public boolean hasMaxRenewalDurationSec() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }

        public long getMaxRenewalDurationSec() {
            return maxRenewalDurationSec_;
        }

        public Builder setMaxRenewalDurationSec(long value) {
            bitField0_ |= 0x00000020;
            maxRenewalDurationSec_ = value;

            return this;
        }

        public Builder clearMaxRenewalDurationSec() {
            bitField0_ = (bitField0_ & ~0x00000020);
            maxRenewalDurationSec_ = 0L;
            return this;
        }

        // optional bool canUserImpersonate = 7;
        private boolean canUserImpersonate_;
        public boolean hasCanUserImpersonate() {
            return ((bitField0_ & 0x00000040) == 0x00000040);
        }

        public boolean getCanUserImpersonate() {
            return canUserImpersonate_;
        }

        public Builder setCanUserImpersonate(boolean value) {
            bitField0_ |= 0x00000040;
            canUserImpersonate_ = value;

            return this;
        }

        public Builder clearCanUserImpersonate() {
            bitField0_ = (bitField0_ & ~0x00000040);
            canUserImpersonate_ = false;
            return this;
        }

        // repeated int32 ips = 8;
        private List<Integer> ips_ = Collections.emptyList();
        /**
         * Copy-on-write: when bit 0x80 is clear, the current list may be the shared empty list or
         * a list shared with a message, so it is copied into a new ArrayList before the first
         * change.
         */
        private void ensureIpsIsMutable() {
            if (!((bitField0_ & 0x00000080) == 0x00000080)) {
                ips_ = new ArrayList<Integer>(ips_);
                bitField0_ |= 0x00000080;
            }
        }

        public List<Integer> getIpsList() {
            // Returns a read-only view, so callers must use the add and set methods, which keep
            // the mutability bit correct.
            return Collections.unmodifiableList(ips_);
        }

        public int getIpsCount() {
            return ips_.size();
        }

        public int getIps(int index) {
            return ips_.get(index);
        }

        /**
         * Replaces an existing element; index must be within 0 to getIpsCount() - 1, otherwise
         * ArrayList throws IndexOutOfBoundsException.
         */
        public Builder setIps(
                int index, int value) {
            ensureIpsIsMutable();
            ips_.set(index, value);

            return this;
        }

        public Builder addIps(int value) {
            ensureIpsIsMutable();
            ips_.add(value);

            return this;
        }

        /**
         * Makes the list mutable first, then appends every value through the inherited addAll
         * helper.
         */
        public Builder addAllIps(
                Iterable<? extends Integer> values) {
            ensureIpsIsMutable();
            super.addAll(values, ips_);

            return this;
        }

        public Builder clearIps() {
            // Dropping back to the shared empty list and clearing bit 0x80 means the next add
            // allocates a new list.
            ips_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000080);
            return this;
        }

        // repeated int32 impersonatedUids = 9;
        private List<Integer> impersonatedUids_ = Collections.emptyList();
        /**
         * Copy-on-write for impersonatedUids under bit 0x100, with the same reasoning as
         * ensureIpsIsMutable.
         */
        private void ensureImpersonatedUidsIsMutable() {
            if (!((bitField0_ & 0x00000100) == 0x00000100)) {
                impersonatedUids_ = new ArrayList<Integer>(impersonatedUids_);
                bitField0_ |= 0x00000100;
            }
        }

        public List<Integer> getImpersonatedUidsList() {
            return Collections.unmodifiableList(impersonatedUids_);
        }

        public int getImpersonatedUidsCount() {
            return impersonatedUids_.size();
        }

        public int getImpersonatedUids(int index) {
            return impersonatedUids_.get(index);
        }

        public Builder setImpersonatedUids(
                int index, int value) {
            ensureImpersonatedUidsIsMutable();
            impersonatedUids_.set(index, value);

            return this;
        }

        public Builder addImpersonatedUids(int value) {
            ensureImpersonatedUidsIsMutable();
            impersonatedUids_.add(value);

            return this;
        }

        public Builder addAllImpersonatedUids(
                Iterable<? extends Integer> values) {
            ensureImpersonatedUidsIsMutable();
            super.addAll(values, impersonatedUids_);

            return this;
        }

        public Builder clearImpersonatedUids() {
            impersonatedUids_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000100);
            return this;
        }

        // repeated int32 impersonatedGids = 10;
        private List<Integer> impersonatedGids_ = Collections.emptyList();
        /**
         * Copy-on-write for impersonatedGids under bit 0x200, with the same reasoning as
         * ensureIpsIsMutable.
         */
        private void ensureImpersonatedGidsIsMutable() {
            if (!((bitField0_ & 0x00000200) == 0x00000200)) {
                impersonatedGids_ = new ArrayList<Integer>(impersonatedGids_);
                bitField0_ |= 0x00000200;
            }
        }

        public List<Integer> getImpersonatedGidsList() {
            return Collections.unmodifiableList(impersonatedGids_);
        }

        public int getImpersonatedGidsCount() {
            return impersonatedGids_.size();
        }

        public int getImpersonatedGids(int index) {
            return impersonatedGids_.get(index);
        }

        public Builder setImpersonatedGids(
                int index, int value) {
            ensureImpersonatedGidsIsMutable();
            impersonatedGids_.set(index, value);

            return this;
        }

        public Builder addImpersonatedGids(int value) {
            ensureImpersonatedGidsIsMutable();
            impersonatedGids_.add(value);

            return this;
        }

        public Builder addAllImpersonatedGids(
                Iterable<? extends Integer> values) {
            ensureImpersonatedGidsIsMutable();
            super.addAll(values, impersonatedGids_);

            return this;
        }

        public Builder clearImpersonatedGids() {
            impersonatedGids_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000200);
            return this;
        }

        // optional bool isTenant = 11;
        private boolean isTenant_;
        public boolean hasIsTenant() {
            // Uses builder bit 0x400 because 0x80 in this builder marks the ips list as mutable;
            // buildPartial maps it to message bit 0x80.
            return ((bitField0_ & 0x00000400) == 0x00000400);
        }

        public boolean getIsTenant() {
            return isTenant_;
        }

        public Builder setIsTenant(boolean value) {
            // Sets bit 0x400 together with the value, so an explicit false still counts as present
            // and is written.
            bitField0_ |= 0x00000400;
            isTenant_ = value;

            return this;
        }

        public Builder clearIsTenant() {
            bitField0_ = (bitField0_ & ~0x00000400);
            isTenant_ = false;
            return this;
        }
    }

    static {
        // Runs after PARSER is assigned because static initializers run in textual order;
        // initFields gives the default instance empty lists and default nested messages.
        defaultInstance = new TicketAndKey(true);
        defaultInstance.initFields();
    }
}
