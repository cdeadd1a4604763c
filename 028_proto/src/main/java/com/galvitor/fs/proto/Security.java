/*
 * Defines an immutable protobuf-lite message holding two optional byte fields, an encrypted random
 * secret (field 1) and an encrypted ticket (field 2), along with the Builder that assembles it and
 * a read-only interface that both implement. Parsing runs through the static PARSER, which calls
 * the stream constructor to read tags until end of input. Serialization writes only the fields
 * whose presence bit is set. The Builder keeps its own field copies and presence bits and copies
 * them into a new message in buildPartial. A shared default instance with empty fields and no bits
 * set stands in for an empty message.
 */
package com.galvitor.fs.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class Security {
    private Security() {
    }

    /**
     * Each field has a has-method, which reports whether the field was set or read, and a
     * get-method, which returns an empty ByteString when the field is absent.
     */
    public static final class AuthenticationReqFull extends GeneratedMessageLite
            implements AuthenticationReqFullOrBuilder {
        private AuthenticationReqFull(GeneratedMessageLite.Builder builder) {
            super(builder);
        }

        /**
         * Builds an instance without setting fields, and only the static block uses it to make the
         * default instance.
         */
        private AuthenticationReqFull(boolean noInit) {
        }

        /**
         * Assigned once in the static block below. mergeFrom compares against it by identity to
         * skip merging an empty message.
         */
        private static final AuthenticationReqFull defaultInstance;

        public static AuthenticationReqFull getDefaultInstance() {
            return defaultInstance;
        }

        public AuthenticationReqFull getDefaultInstanceForType() {
            return defaultInstance;
        }

        /**
         * Each tag is the field number shifted left by three, ORed with the wire type. So field 1
         * as length-delimited bytes is 1<<3|2 = 10, and field 2 is 2<<3|2 = 18. Tag 0 marks the
         * end of the input. Any other tag goes to parseUnknownField, which skips it, and a false
         * return from that call also ends the loop.
         */
        private AuthenticationReqFull(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            int mutable_bitField0_ = 0;
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default:
                            if (!parseUnknownField(input, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        case 10:
                            this.bitField0_ |= 1;
                            this.encryptedRandomSecret_ = input.readBytes();
                            break;
                        case 18:
                            this.bitField0_ |= 2;
                            this.encryptedTicket_ = input.readBytes();
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaching the partly filled message lets Builder.mergeFrom keep the fields read
                // before the error.
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                // Any other I/O failure is rethrown as the protobuf exception so callers handle a
                // single exception type.
                throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
            } finally {
                makeExtensionsImmutable();
            }
        }

        /**
         * Every static parseFrom and parseDelimitedFrom overload below delegates to this parser.
         */
        public static Parser<AuthenticationReqFull> PARSER = new AbstractParser<AuthenticationReqFull>() {
            public Security.AuthenticationReqFull parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new Security.AuthenticationReqFull(input, extensionRegistry);
            }
        };

        public Parser<AuthenticationReqFull> getParserForType() {
            return PARSER;
        }

        /**
         * Presence bits: bit 0 (value 1) for encryptedRandomSecret_ and bit 1 (value 2) for
         * encryptedTicket_. With both fields set the value is 3.
         */
        private int bitField0_;
        public static final int ENCRYPTEDRANDOMSECRET_FIELD_NUMBER = 1;
        private ByteString encryptedRandomSecret_;

        public boolean hasEncryptedRandomSecret() {
            return (this.bitField0_ & 0x1) == 1;
        }

        public ByteString getEncryptedRandomSecret() {
            return this.encryptedRandomSecret_;
        }

        public static final int ENCRYPTEDTICKET_FIELD_NUMBER = 2;
        private ByteString encryptedTicket_;

        public boolean hasEncryptedTicket() {
            return (this.bitField0_ & 0x2) == 2;
        }

        public ByteString getEncryptedTicket() {
            return this.encryptedTicket_;
        }

        private void initFields() {
            this.encryptedRandomSecret_ = ByteString.EMPTY;
            this.encryptedTicket_ = ByteString.EMPTY;
        }

        /**
         * -1 means not yet computed and 1 means initialized. The message has no required fields,
         * so the answer is always true.
         */
        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            }
            this.memoizedIsInitialized = 1;
            return true;
        }

        /**
         * getSerializedSize is called first so the size is computed and cached before any bytes
         * are written. Fields are written in field-number order, and only when their presence bit
         * is set, so an empty message writes nothing.
         */
        public void writeTo(CodedOutputStream output)
                throws IOException {
            getSerializedSize();
            if ((this.bitField0_ & 0x1) == 1) {
                output.writeBytes(1, this.encryptedRandomSecret_);
            }
            if ((this.bitField0_ & 0x2) == 2) {
                output.writeBytes(2, this.encryptedTicket_);
            }
        }

        /**
         * -1 means the size has not been computed yet. Caching is valid because fields do not
         * change after the message is handed out.
         */
        private int memoizedSerializedSize = -1;
        private static final long serialVersionUID = 0L;

        static {
            // The default instance keeps bitField0_ at 0, so both has-methods return false and
            // both getters return ByteString.EMPTY.
            defaultInstance = new AuthenticationReqFull(true);
            defaultInstance.initFields();
        }

        /**
         * computeBytesSize counts the tag, the varint length prefix and the payload. A 16-byte
         * secret costs 1 + 1 + 16 = 18 bytes, and two 16-byte fields total 36.
         */
        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            }
            size = 0;
            if ((this.bitField0_ & 0x1) == 1) {
                size += CodedOutputStream.computeBytesSize(1, this.encryptedRandomSecret_);
            }
            if ((this.bitField0_ & 0x2) == 2) {
                size += CodedOutputStream.computeBytesSize(2, this.encryptedTicket_);
            }
            this.memoizedSerializedSize = size;
            return size;
        }

        /**
         * Hands Java serialization over to the base class's replacement object instead of writing
         * these fields directly.
         */
        protected Object writeReplace()
                throws ObjectStreamException {
            return super.writeReplace();
        }

        /**
         * Each parseFrom overload parses the whole input and then checks isInitialized, which
         * cannot fail here. Malformed bytes throw InvalidProtocolBufferException.
         */
        public static AuthenticationReqFull parseFrom(ByteString data)
                throws InvalidProtocolBufferException {
            return (AuthenticationReqFull) PARSER.parseFrom(data);
        }

        public static AuthenticationReqFull parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return (AuthenticationReqFull) PARSER.parseFrom(data, extensionRegistry);
        }

        public static AuthenticationReqFull parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return (AuthenticationReqFull) PARSER.parseFrom(data);
        }

        public static AuthenticationReqFull parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return (AuthenticationReqFull) PARSER.parseFrom(data, extensionRegistry);
        }

        public static AuthenticationReqFull parseFrom(InputStream input)
                throws IOException {
            return (AuthenticationReqFull) PARSER.parseFrom(input);
        }

        public static AuthenticationReqFull parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return (AuthenticationReqFull) PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Reads a varint length prefix and then exactly that many bytes, which lets several
         * messages share one stream. It returns null if the stream is already at its end.
         */
        public static AuthenticationReqFull parseDelimitedFrom(InputStream input)
                throws IOException {
            return (AuthenticationReqFull) PARSER.parseDelimitedFrom(input);
        }

        public static AuthenticationReqFull parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return (AuthenticationReqFull) PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static AuthenticationReqFull parseFrom(CodedInputStream input)
                throws IOException {
            return (AuthenticationReqFull) PARSER.parseFrom(input);
        }

        public static AuthenticationReqFull parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return (AuthenticationReqFull) PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        /**
         * Only the prototype's set fields are copied, so unset fields stay absent in the new
         * builder.
         */
        public static Builder newBuilder(AuthenticationReqFull prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        /**
         * Mutable counterpart of the message. Its presence bits use the same layout as the
         * message's bitField0_.
         */
        public static final class Builder extends GeneratedMessageLite.Builder<AuthenticationReqFull, Builder> implements Security.AuthenticationReqFullOrBuilder {
            private int bitField0_;

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * The mask 0xFFFFFFFE clears bit 0 and 0xFFFFFFFD clears bit 1, leaving every other
             * bit unchanged.
             */
            public Builder clear() {
                super.clear();
                this.encryptedRandomSecret_ = ByteString.EMPTY;
                this.bitField0_ &= 0xFFFFFFFE;
                this.encryptedTicket_ = ByteString.EMPTY;
                this.bitField0_ &= 0xFFFFFFFD;
                return this;
            }

            /**
             * Copies the state by building a partial message and merging it into a fresh builder,
             * so the clone shares no mutable state with this builder.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Security.AuthenticationReqFull getDefaultInstanceForType() {
                return Security.AuthenticationReqFull.getDefaultInstance();
            }

            /**
             * Since isInitialized always returns true, build never throws here and behaves like
             * buildPartial.
             */
            public Security.AuthenticationReqFull build() {
                Security.AuthenticationReqFull result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * The values are copied whether or not they are set, but only the set bits carry over.
             * An unset field therefore keeps its empty value and reports absent. ByteString is
             * immutable, so the message and builder can share the same instances, and the builder
             * stays usable afterwards.
             */
            public Security.AuthenticationReqFull buildPartial() {
                Security.AuthenticationReqFull result = new Security.AuthenticationReqFull(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 0x1) == 1) {
                    to_bitField0_ |= 0x1;
                }
                result.encryptedRandomSecret_ = this.encryptedRandomSecret_;
                if ((from_bitField0_ & 0x2) == 2) {
                    to_bitField0_ |= 0x2;
                }
                result.encryptedTicket_ = this.encryptedTicket_;
                result.bitField0_ = to_bitField0_;
                return result;
            }

            /**
             * Fields set in other overwrite this builder's values, and fields absent in other are
             * left alone.
             */
            public Builder mergeFrom(Security.AuthenticationReqFull other) {
                if (other == Security.AuthenticationReqFull.getDefaultInstance()) {
                    return this;
                }
                if (other.hasEncryptedRandomSecret()) {
                    setEncryptedRandomSecret(other.getEncryptedRandomSecret());
                }
                if (other.hasEncryptedTicket()) {
                    setEncryptedTicket(other.getEncryptedTicket());
                }
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * When parsing fails, the finally block still merges the partly read message before
             * the exception propagates. The builder therefore ends up holding every field decoded
             * before the error.
             */
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                Security.AuthenticationReqFull parsedMessage = null;
                try {
                    parsedMessage = (Security.AuthenticationReqFull) Security.AuthenticationReqFull.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (Security.AuthenticationReqFull) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            private ByteString encryptedRandomSecret_ = ByteString.EMPTY;

            public boolean hasEncryptedRandomSecret() {
                return (this.bitField0_ & 0x1) == 1;
            }

            public ByteString getEncryptedRandomSecret() {
                return this.encryptedRandomSecret_;
            }

            /**
             * Null is rejected so that getters never return null. Setting a value, even an empty
             * one, marks the field present.
             */
            public Builder setEncryptedRandomSecret(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 0x1;
                this.encryptedRandomSecret_ = value;
                return this;
            }

            /**
             * Resets the field to the default instance's value, which is empty, and clears its
             * presence bit, so the field is not written on serialization.
             */
            public Builder clearEncryptedRandomSecret() {
                this.bitField0_ &= 0xFFFFFFFE;
                this.encryptedRandomSecret_ = Security.AuthenticationReqFull.getDefaultInstance().getEncryptedRandomSecret();
                return this;
            }

            private ByteString encryptedTicket_ = ByteString.EMPTY;

            public boolean hasEncryptedTicket() {
                return (this.bitField0_ & 0x2) == 2;
            }

            public ByteString getEncryptedTicket() {
                return this.encryptedTicket_;
            }

            /**
             * Same rule as the secret: null throws, and any other value sets bit 1.
             */
            public Builder setEncryptedTicket(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 0x2;
                this.encryptedTicket_ = value;
                return this;
            }

            /**
             * Clears bit 1 and restores the empty default value.
             */
            public Builder clearEncryptedTicket() {
                this.bitField0_ &= 0xFFFFFFFD;
                this.encryptedTicket_ = Security.AuthenticationReqFull.getDefaultInstance().getEncryptedTicket();
                return this;
            }
        }
    }

    /**
     * Read-only view shared by the message and its Builder, so code that only reads fields can
     * take either one.
     */
    public static abstract interface AuthenticationReqFullOrBuilder
            extends MessageLiteOrBuilder {
        public abstract boolean hasEncryptedRandomSecret();

        public abstract ByteString getEncryptedRandomSecret();

        public abstract boolean hasEncryptedTicket();

        public abstract ByteString getEncryptedTicket();
    }
}
