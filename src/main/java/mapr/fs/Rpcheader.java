package mapr.fs;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;
import com.galvitor.fs.proto.Security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Rpcheader {
  private static final Descriptors.Descriptor internal_static_mapr_fs_RpcHeader_descriptor;
  private static final GeneratedMessageV3.FieldAccessorTable internal_static_mapr_fs_RpcHeader_fieldAccessorTable;
  private static Descriptors.FileDescriptor descriptor;

  static {
    String[] descriptorData = new String[]{"\n\u000frpcheader.proto\u0012\u0007mapr.fs\u001a\u000esecurity.proto\"\u0085\u0004\n\tRpcHeader\u0012\u0012\n\u0007version\u0018\u0001 \u0002(\r:\u00011\u0012\r\n\u0005epoch\u0018\u0002 \u0002(\u0007\u0012\u0014\n\fprogram_proc\u0018\u0003 \u0002(\u0007\u0012\u0010\n\bsequence\u0018\u0004 \u0002(\u0004\u0012\u000e\n\u0006callid\u0018\u0005 \u0002(\r\u0012\u000f\n\u0007request\u0018\u0006 \u0002(\b\u0012\f\n\u0004port\u0018\u0007 \u0001(\r\u0012\f\n\u0004auth\u0018\b \u0001(\r\u0012\u0011\n\tauth_data\u0018\t \u0001(\t\u0012\u000e\n\u0006ipaddr\u0018\n \u0003(\r\u0012\u001b\n\fdoNotTimeout\u0018\u000b \u0001(\b:\u0005false\u0012\u000e\n\u0006connid\u0018\f \u0001(\r\u0012 \n\nsessionKey\u0018\r \u0001(\u000b2\f.mapr.fs.Key\u0012$\n\u000enextSessionKey\u0018\u000e \u0001(\u000b2\f.mapr.fs.Key\u0012\u000e\n\u0006keyNum\u0018\u000f \u0001(\r\u0012\u000e\n\u0006server\u0018\u0010 \u0001(\b\u0012\f\n\u0004myId\u0018\u0011 \u0001(\u0004\u0012\r\n\u0005flags\u0018\u0012 \u0001(\r\u0012\u0018\n\u0010sessionkeyserver\u0018\u0013 \u0001(\b\u0012\u0014\n\fcapabilities\u0018\u0014 \u0001(\r\u0012\u0010\n\brdmaPort\u0018\u0015 \u0001(\r\u0012\u0016\n\u000erdmaAccessInfo\u0018\u0016 \u0001(\f\u0012\u001d\n\u000ehasRdmaPayload\u0018\u0017 \u0001(\b:\u0005false\u0012\u0010\n\u0004ipv6\u0018\u0018 \u0003(\u0004B\u0002\u0018\u0001\u0012\u0010\n\bipv6addr\u0018\u0019 \u0003(\f"};
    descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{Security.getDescriptor()});
    internal_static_mapr_fs_RpcHeader_descriptor = (Descriptors.Descriptor)getDescriptor().getMessageTypes().get(0);
    internal_static_mapr_fs_RpcHeader_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_mapr_fs_RpcHeader_descriptor, new String[]{"Version", "Epoch", "ProgramProc", "Sequence", "Callid", "Request", "Port", "Auth", "AuthData", "Ipaddr", "DoNotTimeout", "Connid", "SessionKey", "NextSessionKey", "KeyNum", "Server", "MyId", "Flags", "Sessionkeyserver", "Capabilities", "RdmaPort", "RdmaAccessInfo", "HasRdmaPayload", "Ipv6", "Ipv6Addr"});
    Security.getDescriptor();
  }

  public static void registerAllExtensions(ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(ExtensionRegistry registry) {
    registerAllExtensions((ExtensionRegistryLite)registry);
  }

  private Rpcheader() {
  }

  public interface RpcHeaderOrBuilder extends MessageOrBuilder {
    boolean hasVersion();

    int getVersion();

    boolean hasEpoch();

    int getEpoch();

    boolean hasProgramProc();

    int getProgramProc();

    boolean hasSequence();

    long getSequence();

    boolean hasCallid();

    int getCallid();

    boolean hasRequest();

    boolean getRequest();

    boolean hasPort();

    int getPort();

    boolean hasAuth();

    int getAuth();

    boolean hasAuthData();

    String getAuthData();

    ByteString getAuthDataBytes();

    List<Integer> getIpaddrList();

    int getIpaddrCount();

    int getIpaddr(int index);

    boolean hasDoNotTimeout();

    boolean getDoNotTimeout();

    boolean hasConnid();

    int getConnid();

    boolean hasSessionKey();

    Security.Key getSessionKey();

    Security.KeyOrBuilder getSessionKeyOrBuilder();

    boolean hasNextSessionKey();

    Security.Key getNextSessionKey();

    Security.KeyOrBuilder getNextSessionKeyOrBuilder();

    boolean hasKeyNum();

    int getKeyNum();

    boolean hasServer();

    boolean getServer();

    boolean hasMyId();

    long getMyId();

    boolean hasFlags();

    int getFlags();

    boolean hasSessionkeyserver();

    boolean getSessionkeyserver();

    boolean hasCapabilities();

    int getCapabilities();

    boolean hasRdmaPort();

    int getRdmaPort();

    boolean hasRdmaAccessInfo();

    ByteString getRdmaAccessInfo();

    boolean hasHasRdmaPayload();

    boolean getHasRdmaPayload();

    @Deprecated
    List<Long> getIpv6List();

    @Deprecated
    int getIpv6Count();

    @Deprecated
    long getIpv6(int index);

    List<ByteString> getIpv6AddrList();

    int getIpv6AddrCount();

    ByteString getIpv6Addr(int index);
  }

  public static final class RpcHeader extends GeneratedMessageV3 implements RpcHeaderOrBuilder {
    private int bitField0_;
    public static final int VERSION_FIELD_NUMBER = 1;
    private int version_;
    public static final int EPOCH_FIELD_NUMBER = 2;
    private int epoch_;
    public static final int PROGRAM_PROC_FIELD_NUMBER = 3;
    private int programProc_;
    public static final int SEQUENCE_FIELD_NUMBER = 4;
    private long sequence_;
    public static final int CALLID_FIELD_NUMBER = 5;
    private int callid_;
    public static final int REQUEST_FIELD_NUMBER = 6;
    private boolean request_;
    public static final int PORT_FIELD_NUMBER = 7;
    private int port_;
    public static final int AUTH_FIELD_NUMBER = 8;
    private int auth_;
    public static final int AUTH_DATA_FIELD_NUMBER = 9;
    private volatile Object authData_;
    public static final int IPADDR_FIELD_NUMBER = 10;
    private Internal.IntList ipaddr_;
    public static final int DONOTTIMEOUT_FIELD_NUMBER = 11;
    private boolean doNotTimeout_;
    public static final int CONNID_FIELD_NUMBER = 12;
    private int connid_;
    public static final int SESSIONKEY_FIELD_NUMBER = 13;
    private Security.Key sessionKey_;
    public static final int NEXTSESSIONKEY_FIELD_NUMBER = 14;
    private Security.Key nextSessionKey_;
    public static final int KEYNUM_FIELD_NUMBER = 15;
    private int keyNum_;
    public static final int SERVER_FIELD_NUMBER = 16;
    private boolean server_;
    public static final int MYID_FIELD_NUMBER = 17;
    private long myId_;
    public static final int FLAGS_FIELD_NUMBER = 18;
    private int flags_;
    public static final int SESSIONKEYSERVER_FIELD_NUMBER = 19;
    private boolean sessionkeyserver_;
    public static final int CAPABILITIES_FIELD_NUMBER = 20;
    private int capabilities_;
    public static final int RDMAPORT_FIELD_NUMBER = 21;
    private int rdmaPort_;
    public static final int RDMAACCESSINFO_FIELD_NUMBER = 22;
    private ByteString rdmaAccessInfo_;
    public static final int HASRDMAPAYLOAD_FIELD_NUMBER = 23;
    private boolean hasRdmaPayload_;
    public static final int IPV6_FIELD_NUMBER = 24;
    private Internal.LongList ipv6_;
    public static final int IPV6ADDR_FIELD_NUMBER = 25;
    private List<ByteString> ipv6Addr_;
    private byte memoizedIsInitialized;
    private static final long serialVersionUID = 0L;

    private RpcHeader(GeneratedMessageV3.Builder<?> builder) {
      super(builder);
      this.version_ = 1;
      this.authData_ = "";
      this.ipaddr_ = emptyIntList();
      this.rdmaAccessInfo_ = ByteString.EMPTY;
      this.ipv6_ = emptyLongList();
      this.ipv6Addr_ = Collections.emptyList();
      this.memoizedIsInitialized = -1;
    }

    private RpcHeader() {
      this.authData_ = "";
      this.ipaddr_ = emptyIntList();
      this.rdmaAccessInfo_ = ByteString.EMPTY;
      this.ipv6_ = emptyLongList();
      this.ipv6Addr_ = Collections.emptyList();
      this.memoizedIsInitialized = -1;
      this.version_ = 1;
      this.authData_ = "";
      this.ipaddr_ = emptyIntList();
      this.rdmaAccessInfo_ = ByteString.EMPTY;
      this.ipv6_ = emptyLongList();
      this.ipv6Addr_ = Collections.<ByteString>emptyList();
    }

    protected Object newInstance(GeneratedMessageV3.UnusedPrivateParameter unused) {
      return new RpcHeader();
    }

    public final  UnknownFieldSet getUnknownFields() {
      return unknownFields;
    }

    public static final Descriptors.Descriptor getDescriptor() {
      return Rpcheader.internal_static_mapr_fs_RpcHeader_descriptor;
    }

    protected  GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
      return Rpcheader.internal_static_mapr_fs_RpcHeader_fieldAccessorTable.ensureFieldAccessorsInitialized(RpcHeader.class, Builder.class);
    }

    public boolean hasVersion() {
      return (this.bitField0_ & 1) != 0;
    }

    public int getVersion() {
      return this.version_;
    }

    public boolean hasEpoch() {
      return (this.bitField0_ & 2) != 0;
    }

    public int getEpoch() {
      return this.epoch_;
    }

    public boolean hasProgramProc() {
      return (this.bitField0_ & 4) != 0;
    }

    public int getProgramProc() {
      return this.programProc_;
    }

    public boolean hasSequence() {
      return (this.bitField0_ & 8) != 0;
    }

    public long getSequence() {
      return this.sequence_;
    }

    public boolean hasCallid() {
      return (this.bitField0_ & 16) != 0;
    }

    public int getCallid() {
      return this.callid_;
    }

    public boolean hasRequest() {
      return (this.bitField0_ & 32) != 0;
    }

    public boolean getRequest() {
      return this.request_;
    }

    public boolean hasPort() {
      return (this.bitField0_ & 64) != 0;
    }

    public int getPort() {
      return this.port_;
    }

    public boolean hasAuth() {
      return (this.bitField0_ & 128) != 0;
    }

    public int getAuth() {
      return this.auth_;
    }

    public boolean hasAuthData() {
      return (this.bitField0_ & 256) != 0;
    }

    public String getAuthData() {
      Object ref = this.authData_;
      if (ref instanceof String) {
        return (String)ref;
      } else {
        ByteString bs = (ByteString)ref;
        String s = bs.toStringUtf8();
        if (bs.isValidUtf8()) {
          this.authData_ = s;
        }

        return s;
      }
    }

    public ByteString getAuthDataBytes() {
      Object ref = this.authData_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8((String)ref);
        this.authData_ = b;
        return b;
      } else {
        return (ByteString)ref;
      }
    }

    public List<Integer> getIpaddrList() {
      return this.ipaddr_;
    }

    public int getIpaddrCount() {
      return this.ipaddr_.size();
    }

    public int getIpaddr(int index) {
      return this.ipaddr_.getInt(index);
    }

    public boolean hasDoNotTimeout() {
      return (this.bitField0_ & 512) != 0;
    }

    public boolean getDoNotTimeout() {
      return this.doNotTimeout_;
    }

    public boolean hasConnid() {
      return (this.bitField0_ & 1024) != 0;
    }

    public int getConnid() {
      return this.connid_;
    }

    public boolean hasSessionKey() {
      return (this.bitField0_ & 2048) != 0;
    }

    public Security.Key getSessionKey() {
      return this.sessionKey_ == null ? Security.Key.getDefaultInstance() : this.sessionKey_;
    }

    public Security.KeyOrBuilder getSessionKeyOrBuilder() {
      return this.sessionKey_ == null ? Security.Key.getDefaultInstance() : this.sessionKey_;
    }

    public boolean hasNextSessionKey() {
      return (this.bitField0_ & 4096) != 0;
    }

    public Security.Key getNextSessionKey() {
      return this.nextSessionKey_ == null ? Security.Key.getDefaultInstance() : this.nextSessionKey_;
    }

    public Security.KeyOrBuilder getNextSessionKeyOrBuilder() {
      return this.nextSessionKey_ == null ? Security.Key.getDefaultInstance() : this.nextSessionKey_;
    }

    public boolean hasKeyNum() {
      return (this.bitField0_ & 8192) != 0;
    }

    public int getKeyNum() {
      return this.keyNum_;
    }

    public boolean hasServer() {
      return (this.bitField0_ & 16384) != 0;
    }

    public boolean getServer() {
      return this.server_;
    }

    public boolean hasMyId() {
      return (this.bitField0_ & '耀') != 0;
    }

    public long getMyId() {
      return this.myId_;
    }

    public boolean hasFlags() {
      return (this.bitField0_ & 65536) != 0;
    }

    public int getFlags() {
      return this.flags_;
    }

    public boolean hasSessionkeyserver() {
      return (this.bitField0_ & 131072) != 0;
    }

    public boolean getSessionkeyserver() {
      return this.sessionkeyserver_;
    }

    public boolean hasCapabilities() {
      return (this.bitField0_ & 262144) != 0;
    }

    public int getCapabilities() {
      return this.capabilities_;
    }

    public boolean hasRdmaPort() {
      return (this.bitField0_ & 524288) != 0;
    }

    public int getRdmaPort() {
      return this.rdmaPort_;
    }

    public boolean hasRdmaAccessInfo() {
      return (this.bitField0_ & 1048576) != 0;
    }

    public ByteString getRdmaAccessInfo() {
      return this.rdmaAccessInfo_;
    }

    public boolean hasHasRdmaPayload() {
      return (this.bitField0_ & 2097152) != 0;
    }

    public boolean getHasRdmaPayload() {
      return this.hasRdmaPayload_;
    }

    @Deprecated
    public List<Long> getIpv6List() {
      return this.ipv6_;
    }

    @Deprecated
    public int getIpv6Count() {
      return this.ipv6_.size();
    }

    @Deprecated
    public long getIpv6(int index) {
      return this.ipv6_.getLong(index);
    }

    public List<ByteString> getIpv6AddrList() {
      return this.ipv6Addr_;
    }

    public int getIpv6AddrCount() {
      return this.ipv6Addr_.size();
    }

    public ByteString getIpv6Addr(int index) {
      return this.ipv6Addr_.get(index);
    }

    public final boolean isInitialized() {
      byte isInitialized = this.memoizedIsInitialized;
      if (isInitialized == 1) {
        return true;
      } else if (isInitialized == 0) {
        return false;
      } else if (!this.hasVersion()) {
        this.memoizedIsInitialized = 0;
        return false;
      } else if (!this.hasEpoch()) {
        this.memoizedIsInitialized = 0;
        return false;
      } else if (!this.hasProgramProc()) {
        this.memoizedIsInitialized = 0;
        return false;
      } else if (!this.hasSequence()) {
        this.memoizedIsInitialized = 0;
        return false;
      } else if (!this.hasCallid()) {
        this.memoizedIsInitialized = 0;
        return false;
      } else if (!this.hasRequest()) {
        this.memoizedIsInitialized = 0;
        return false;
      } else {
        this.memoizedIsInitialized = 1;
        return true;
      }
    }

    public void writeTo(CodedOutputStream output) throws IOException {
      if ((this.bitField0_ & 1) != 0) {
        output.writeUInt32(1, this.version_);
      }

      if ((this.bitField0_ & 2) != 0) {
        output.writeFixed32(2, this.epoch_);
      }

      if ((this.bitField0_ & 4) != 0) {
        output.writeFixed32(3, this.programProc_);
      }

      if ((this.bitField0_ & 8) != 0) {
        output.writeUInt64(4, this.sequence_);
      }

      if ((this.bitField0_ & 16) != 0) {
        output.writeUInt32(5, this.callid_);
      }

      if ((this.bitField0_ & 32) != 0) {
        output.writeBool(6, this.request_);
      }

      if ((this.bitField0_ & 64) != 0) {
        output.writeUInt32(7, this.port_);
      }

      if ((this.bitField0_ & 128) != 0) {
        output.writeUInt32(8, this.auth_);
      }

      if ((this.bitField0_ & 256) != 0) {
        GeneratedMessageV3.writeString(output, 9, this.authData_);
      }

      int i;
      for(i = 0; i < this.ipaddr_.size(); ++i) {
        output.writeUInt32(10, this.ipaddr_.getInt(i));
      }

      if ((this.bitField0_ & 512) != 0) {
        output.writeBool(11, this.doNotTimeout_);
      }

      if ((this.bitField0_ & 1024) != 0) {
        output.writeUInt32(12, this.connid_);
      }

      if ((this.bitField0_ & 2048) != 0) {
        output.writeMessage(13, this.getSessionKey());
      }

      if ((this.bitField0_ & 4096) != 0) {
        output.writeMessage(14, this.getNextSessionKey());
      }

      if ((this.bitField0_ & 8192) != 0) {
        output.writeUInt32(15, this.keyNum_);
      }

      if ((this.bitField0_ & 16384) != 0) {
        output.writeBool(16, this.server_);
      }

      if ((this.bitField0_ & '耀') != 0) {
        output.writeUInt64(17, this.myId_);
      }

      if ((this.bitField0_ & 65536) != 0) {
        output.writeUInt32(18, this.flags_);
      }

      if ((this.bitField0_ & 131072) != 0) {
        output.writeBool(19, this.sessionkeyserver_);
      }

      if ((this.bitField0_ & 262144) != 0) {
        output.writeUInt32(20, this.capabilities_);
      }

      if ((this.bitField0_ & 524288) != 0) {
        output.writeUInt32(21, this.rdmaPort_);
      }

      if ((this.bitField0_ & 1048576) != 0) {
        output.writeBytes(22, this.rdmaAccessInfo_);
      }

      if ((this.bitField0_ & 2097152) != 0) {
        output.writeBool(23, this.hasRdmaPayload_);
      }

      for(i = 0; i < this.ipv6_.size(); ++i) {
        output.writeUInt64(24, this.ipv6_.getLong(i));
      }

      for(i = 0; i < this.ipv6Addr_.size(); ++i) {
        output.writeBytes(25, this.ipv6Addr_.get(i));
      }

      this.getUnknownFields().writeTo(output);
    }

    public int getSerializedSize() {
      int size = this.memoizedSize;
      if (size != -1) {
        return size;
      } else {
        size = 0;
        if ((this.bitField0_ & 1) != 0) {
          size += CodedOutputStream.computeUInt32Size(1, this.version_);
        }

        if ((this.bitField0_ & 2) != 0) {
          size += CodedOutputStream.computeFixed32Size(2, this.epoch_);
        }

        if ((this.bitField0_ & 4) != 0) {
          size += CodedOutputStream.computeFixed32Size(3, this.programProc_);
        }

        if ((this.bitField0_ & 8) != 0) {
          size += CodedOutputStream.computeUInt64Size(4, this.sequence_);
        }

        if ((this.bitField0_ & 16) != 0) {
          size += CodedOutputStream.computeUInt32Size(5, this.callid_);
        }

        if ((this.bitField0_ & 32) != 0) {
          size += CodedOutputStream.computeBoolSize(6, this.request_);
        }

        if ((this.bitField0_ & 64) != 0) {
          size += CodedOutputStream.computeUInt32Size(7, this.port_);
        }

        if ((this.bitField0_ & 128) != 0) {
          size += CodedOutputStream.computeUInt32Size(8, this.auth_);
        }

        if ((this.bitField0_ & 256) != 0) {
          size += GeneratedMessageV3.computeStringSize(9, this.authData_);
        }

        int dataSize;
        int i;
        for(dataSize = 0, i = 0; i < this.ipaddr_.size(); ++i) {
          dataSize += CodedOutputStream.computeUInt32SizeNoTag(this.ipaddr_.getInt(i));
        }

        size += dataSize;
        size += 1 * this.getIpaddrList().size();
        if ((this.bitField0_ & 512) != 0) {
          size += CodedOutputStream.computeBoolSize(11, this.doNotTimeout_);
        }

        if ((this.bitField0_ & 1024) != 0) {
          size += CodedOutputStream.computeUInt32Size(12, this.connid_);
        }

        if ((this.bitField0_ & 2048) != 0) {
          size += CodedOutputStream.computeMessageSize(13, this.getSessionKey());
        }

        if ((this.bitField0_ & 4096) != 0) {
          size += CodedOutputStream.computeMessageSize(14, this.getNextSessionKey());
        }

        if ((this.bitField0_ & 8192) != 0) {
          size += CodedOutputStream.computeUInt32Size(15, this.keyNum_);
        }

        if ((this.bitField0_ & 16384) != 0) {
          size += CodedOutputStream.computeBoolSize(16, this.server_);
        }

        if ((this.bitField0_ & '耀') != 0) {
          size += CodedOutputStream.computeUInt64Size(17, this.myId_);
        }

        if ((this.bitField0_ & 65536) != 0) {
          size += CodedOutputStream.computeUInt32Size(18, this.flags_);
        }

        if ((this.bitField0_ & 131072) != 0) {
          size += CodedOutputStream.computeBoolSize(19, this.sessionkeyserver_);
        }

        if ((this.bitField0_ & 262144) != 0) {
          size += CodedOutputStream.computeUInt32Size(20, this.capabilities_);
        }

        if ((this.bitField0_ & 524288) != 0) {
          size += CodedOutputStream.computeUInt32Size(21, this.rdmaPort_);
        }

        if ((this.bitField0_ & 1048576) != 0) {
          size += CodedOutputStream.computeBytesSize(22, this.rdmaAccessInfo_);
        }

        if ((this.bitField0_ & 2097152) != 0) {
          size += CodedOutputStream.computeBoolSize(23, this.hasRdmaPayload_);
        }

        for(dataSize = 0, i = 0; i < this.ipv6_.size(); ++i) {
          dataSize += CodedOutputStream.computeUInt64SizeNoTag(this.ipv6_.getLong(i));
        }

        size += dataSize;
        size += 2 * this.getIpv6List().size();

        for(dataSize = 0, i = 0; i < this.ipv6Addr_.size(); ++i) {
          dataSize += CodedOutputStream.computeBytesSizeNoTag(this.ipv6Addr_.get(i));
        }

        size += dataSize;
        size += 2 * this.getIpv6AddrList().size();
        size += this.getUnknownFields().getSerializedSize();
        this.memoizedSize = size;
        return size;
      }
    }

    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      } else if (!(obj instanceof RpcHeader)) {
        return super.equals(obj);
      } else {
        RpcHeader other = (RpcHeader)obj;
        if (this.hasVersion() != other.hasVersion()) {
          return false;
        } else if (this.hasVersion() && this.getVersion() != other.getVersion()) {
          return false;
        } else if (this.hasEpoch() != other.hasEpoch()) {
          return false;
        } else if (this.hasEpoch() && this.getEpoch() != other.getEpoch()) {
          return false;
        } else if (this.hasProgramProc() != other.hasProgramProc()) {
          return false;
        } else if (this.hasProgramProc() && this.getProgramProc() != other.getProgramProc()) {
          return false;
        } else if (this.hasSequence() != other.hasSequence()) {
          return false;
        } else if (this.hasSequence() && this.getSequence() != other.getSequence()) {
          return false;
        } else if (this.hasCallid() != other.hasCallid()) {
          return false;
        } else if (this.hasCallid() && this.getCallid() != other.getCallid()) {
          return false;
        } else if (this.hasRequest() != other.hasRequest()) {
          return false;
        } else if (this.hasRequest() && this.getRequest() != other.getRequest()) {
          return false;
        } else if (this.hasPort() != other.hasPort()) {
          return false;
        } else if (this.hasPort() && this.getPort() != other.getPort()) {
          return false;
        } else if (this.hasAuth() != other.hasAuth()) {
          return false;
        } else if (this.hasAuth() && this.getAuth() != other.getAuth()) {
          return false;
        } else if (this.hasAuthData() != other.hasAuthData()) {
          return false;
        } else if (this.hasAuthData() && !this.getAuthData().equals(other.getAuthData())) {
          return false;
        } else if (!this.getIpaddrList().equals(other.getIpaddrList())) {
          return false;
        } else if (this.hasDoNotTimeout() != other.hasDoNotTimeout()) {
          return false;
        } else if (this.hasDoNotTimeout() && this.getDoNotTimeout() != other.getDoNotTimeout()) {
          return false;
        } else if (this.hasConnid() != other.hasConnid()) {
          return false;
        } else if (this.hasConnid() && this.getConnid() != other.getConnid()) {
          return false;
        } else if (this.hasSessionKey() != other.hasSessionKey()) {
          return false;
        } else if (this.hasSessionKey() && !this.getSessionKey().equals(other.getSessionKey())) {
          return false;
        } else if (this.hasNextSessionKey() != other.hasNextSessionKey()) {
          return false;
        } else if (this.hasNextSessionKey() && !this.getNextSessionKey().equals(other.getNextSessionKey())) {
          return false;
        } else if (this.hasKeyNum() != other.hasKeyNum()) {
          return false;
        } else if (this.hasKeyNum() && this.getKeyNum() != other.getKeyNum()) {
          return false;
        } else if (this.hasServer() != other.hasServer()) {
          return false;
        } else if (this.hasServer() && this.getServer() != other.getServer()) {
          return false;
        } else if (this.hasMyId() != other.hasMyId()) {
          return false;
        } else if (this.hasMyId() && this.getMyId() != other.getMyId()) {
          return false;
        } else if (this.hasFlags() != other.hasFlags()) {
          return false;
        } else if (this.hasFlags() && this.getFlags() != other.getFlags()) {
          return false;
        } else if (this.hasSessionkeyserver() != other.hasSessionkeyserver()) {
          return false;
        } else if (this.hasSessionkeyserver() && this.getSessionkeyserver() != other.getSessionkeyserver()) {
          return false;
        } else if (this.hasCapabilities() != other.hasCapabilities()) {
          return false;
        } else if (this.hasCapabilities() && this.getCapabilities() != other.getCapabilities()) {
          return false;
        } else if (this.hasRdmaPort() != other.hasRdmaPort()) {
          return false;
        } else if (this.hasRdmaPort() && this.getRdmaPort() != other.getRdmaPort()) {
          return false;
        } else if (this.hasRdmaAccessInfo() != other.hasRdmaAccessInfo()) {
          return false;
        } else if (this.hasRdmaAccessInfo() && !this.getRdmaAccessInfo().equals(other.getRdmaAccessInfo())) {
          return false;
        } else if (this.hasHasRdmaPayload() != other.hasHasRdmaPayload()) {
          return false;
        } else if (this.hasHasRdmaPayload() && this.getHasRdmaPayload() != other.getHasRdmaPayload()) {
          return false;
        } else if (!this.getIpv6List().equals(other.getIpv6List())) {
          return false;
        } else if (!this.getIpv6AddrList().equals(other.getIpv6AddrList())) {
          return false;
        } else {
          return this.getUnknownFields().equals(other.getUnknownFields());
        }
      }
    }

    public int hashCode() {
      if (this.memoizedHashCode != 0) {
        return this.memoizedHashCode;
      } else {
        int hash = 41;
        hash = 19 * hash + getDescriptor().hashCode();
        if (this.hasVersion()) {
          hash = 37 * hash + 1;
          hash = 53 * hash + this.getVersion();
        }

        if (this.hasEpoch()) {
          hash = 37 * hash + 2;
          hash = 53 * hash + this.getEpoch();
        }

        if (this.hasProgramProc()) {
          hash = 37 * hash + 3;
          hash = 53 * hash + this.getProgramProc();
        }

        if (this.hasSequence()) {
          hash = 37 * hash + 4;
          hash = 53 * hash + Internal.hashLong(this.getSequence());
        }

        if (this.hasCallid()) {
          hash = 37 * hash + 5;
          hash = 53 * hash + this.getCallid();
        }

        if (this.hasRequest()) {
          hash = 37 * hash + 6;
          hash = 53 * hash + Internal.hashBoolean(this.getRequest());
        }

        if (this.hasPort()) {
          hash = 37 * hash + 7;
          hash = 53 * hash + this.getPort();
        }

        if (this.hasAuth()) {
          hash = 37 * hash + 8;
          hash = 53 * hash + this.getAuth();
        }

        if (this.hasAuthData()) {
          hash = 37 * hash + 9;
          hash = 53 * hash + this.getAuthData().hashCode();
        }

        if (this.getIpaddrCount() > 0) {
          hash = 37 * hash + 10;
          hash = 53 * hash + this.getIpaddrList().hashCode();
        }

        if (this.hasDoNotTimeout()) {
          hash = 37 * hash + 11;
          hash = 53 * hash + Internal.hashBoolean(this.getDoNotTimeout());
        }

        if (this.hasConnid()) {
          hash = 37 * hash + 12;
          hash = 53 * hash + this.getConnid();
        }

        if (this.hasSessionKey()) {
          hash = 37 * hash + 13;
          hash = 53 * hash + this.getSessionKey().hashCode();
        }

        if (this.hasNextSessionKey()) {
          hash = 37 * hash + 14;
          hash = 53 * hash + this.getNextSessionKey().hashCode();
        }

        if (this.hasKeyNum()) {
          hash = 37 * hash + 15;
          hash = 53 * hash + this.getKeyNum();
        }

        if (this.hasServer()) {
          hash = 37 * hash + 16;
          hash = 53 * hash + Internal.hashBoolean(this.getServer());
        }

        if (this.hasMyId()) {
          hash = 37 * hash + 17;
          hash = 53 * hash + Internal.hashLong(this.getMyId());
        }

        if (this.hasFlags()) {
          hash = 37 * hash + 18;
          hash = 53 * hash + this.getFlags();
        }

        if (this.hasSessionkeyserver()) {
          hash = 37 * hash + 19;
          hash = 53 * hash + Internal.hashBoolean(this.getSessionkeyserver());
        }

        if (this.hasCapabilities()) {
          hash = 37 * hash + 20;
          hash = 53 * hash + this.getCapabilities();
        }

        if (this.hasRdmaPort()) {
          hash = 37 * hash + 21;
          hash = 53 * hash + this.getRdmaPort();
        }

        if (this.hasRdmaAccessInfo()) {
          hash = 37 * hash + 22;
          hash = 53 * hash + this.getRdmaAccessInfo().hashCode();
        }

        if (this.hasHasRdmaPayload()) {
          hash = 37 * hash + 23;
          hash = 53 * hash + Internal.hashBoolean(this.getHasRdmaPayload());
        }

        if (this.getIpv6Count() > 0) {
          hash = 37 * hash + 24;
          hash = 53 * hash + this.getIpv6List().hashCode();
        }

        if (this.getIpv6AddrCount() > 0) {
          hash = 37 * hash + 25;
          hash = 53 * hash + this.getIpv6AddrList().hashCode();
        }

        hash = 29 * hash + this.getUnknownFields().hashCode();
        this.memoizedHashCode = hash;
        return hash;
      }
    }

    public static RpcHeader parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
      return (RpcHeader) PARSER.parseFrom(data);
    }

    public static RpcHeader parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (RpcHeader)PARSER.parseFrom(data, extensionRegistry);
    }

    public static RpcHeader parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return (RpcHeader)PARSER.parseFrom(data);
    }

    public static RpcHeader parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (RpcHeader)PARSER.parseFrom(data, extensionRegistry);
    }

    public static RpcHeader parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return (RpcHeader)PARSER.parseFrom(data);
    }

    public static RpcHeader parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
      return (RpcHeader)PARSER.parseFrom(data, extensionRegistry);
    }

    public static RpcHeader parseFrom(InputStream input) throws IOException {
      return (RpcHeader) GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static RpcHeader parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (RpcHeader)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static RpcHeader parseDelimitedFrom(InputStream input) throws IOException {
      return (RpcHeader)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static RpcHeader parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (RpcHeader)GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static RpcHeader parseFrom(CodedInputStream input) throws IOException {
      return (RpcHeader)GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static RpcHeader parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return (RpcHeader)GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public RpcHeader.Builder newBuilderForType() {
      return newBuilder();
    }

    public static RpcHeader.Builder newBuilder() {
      return DEFAULT_INSTANCE.toBuilder();
    }

    public static RpcHeader.Builder newBuilder(RpcHeader prototype) {
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    public RpcHeader.Builder toBuilder() {
      return this == DEFAULT_INSTANCE ? new RpcHeader.Builder() : (new RpcHeader.Builder()).mergeFrom(this);
    }

    protected RpcHeader.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
      RpcHeader.Builder builder = new RpcHeader.Builder(parent);
      return builder;
    }

    public static RpcHeader getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    public static Parser<RpcHeader> parser() {
      return PARSER;
    }

    public Parser<RpcHeader> getParserForType() {
      return PARSER;
    }

    public RpcHeader getDefaultInstanceForType() {
      return DEFAULT_INSTANCE;
    }

    public static final class Builder extends GeneratedMessageV3.Builder<RpcHeader.Builder> implements RpcHeaderOrBuilder {
      private int bitField0_;
      private int version_;
      private int epoch_;
      private int programProc_;
      private long sequence_;
      private int callid_;
      private boolean request_;
      private int port_;
      private int auth_;
      private Object authData_;
      private Internal.IntList ipaddr_;
      private boolean doNotTimeout_;
      private int connid_;
      private Security.Key sessionKey_;
      private SingleFieldBuilderV3<Security.Key, Security.Key.Builder, Security.KeyOrBuilder> sessionKeyBuilder_;
      private Security.Key nextSessionKey_;
      private SingleFieldBuilderV3<Security.Key, Security.Key.Builder, Security.KeyOrBuilder> nextSessionKeyBuilder_;
      private int keyNum_;
      private boolean server_;
      private long myId_;
      private int flags_;
      private boolean sessionkeyserver_;
      private int capabilities_;
      private int rdmaPort_;
      private ByteString rdmaAccessInfo_;
      private boolean hasRdmaPayload_;
      private Internal.LongList ipv6_;
      private List<ByteString> ipv6Addr_;

      public static final Descriptors.Descriptor getDescriptor() {
        return Rpcheader.internal_static_mapr_fs_RpcHeader_descriptor;
      }

      protected  GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return Rpcheader.internal_static_mapr_fs_RpcHeader_fieldAccessorTable.ensureFieldAccessorsInitialized(RpcHeader.class, Builder.class);
      }

      private Builder() {
        this.version_ = 1;
        this.authData_ = "";
        this.ipaddr_ = RpcHeader.emptyIntList();
        this.rdmaAccessInfo_ = ByteString.EMPTY;
        this.ipv6_ = RpcHeader.emptyLongList();
        this.ipv6Addr_ = Collections.emptyList();
        this.maybeForceBuilderInitialization();
      }

      private Builder(GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        this.version_ = 1;
        this.authData_ = "";
        this.ipaddr_ = RpcHeader.emptyIntList();
        this.rdmaAccessInfo_ = ByteString.EMPTY;
        this.ipv6_ = RpcHeader.emptyLongList();
        this.ipv6Addr_ = Collections.emptyList();
        this.maybeForceBuilderInitialization();
      }

      private void maybeForceBuilderInitialization() {
        if (RpcHeader.alwaysUseFieldBuilders) {
          this.getSessionKeyFieldBuilder();
          this.getNextSessionKeyFieldBuilder();
        }

      }

      public RpcHeader.Builder clear() {
        super.clear();
        this.bitField0_ = 0;
        this.version_ = 1;
        this.epoch_ = 0;
        this.programProc_ = 0;
        this.sequence_ = 0L;
        this.callid_ = 0;
        this.request_ = false;
        this.port_ = 0;
        this.auth_ = 0;
        this.authData_ = "";
        this.ipaddr_ = RpcHeader.emptyIntList();
        this.doNotTimeout_ = false;
        this.connid_ = 0;
        this.sessionKey_ = null;
        if (this.sessionKeyBuilder_ != null) {
          this.sessionKeyBuilder_.dispose();
          this.sessionKeyBuilder_ = null;
        }

        this.nextSessionKey_ = null;
        if (this.nextSessionKeyBuilder_ != null) {
          this.nextSessionKeyBuilder_.dispose();
          this.nextSessionKeyBuilder_ = null;
        }

        this.keyNum_ = 0;
        this.server_ = false;
        this.myId_ = 0L;
        this.flags_ = 0;
        this.sessionkeyserver_ = false;
        this.capabilities_ = 0;
        this.rdmaPort_ = 0;
        this.rdmaAccessInfo_ = ByteString.EMPTY;
        this.hasRdmaPayload_ = false;
        this.ipv6_ = RpcHeader.emptyLongList();
        this.ipv6Addr_ = Collections.emptyList();
        return this;
      }

      public Descriptors.Descriptor getDescriptorForType() {
        return Rpcheader.internal_static_mapr_fs_RpcHeader_descriptor;
      }

      public RpcHeader getDefaultInstanceForType() {
        return RpcHeader.getDefaultInstance();
      }

      public RpcHeader build() {
        RpcHeader result = this.buildPartial();
        if (!result.isInitialized()) {
          throw newUninitializedMessageException(result);
        } else {
          return result;
        }
      }

      public RpcHeader buildPartial() {
        RpcHeader result = new RpcHeader(this);
        this.buildPartialRepeatedFields(result);
        if (this.bitField0_ != 0) {
          this.buildPartial0(result);
        }

        this.onBuilt();
        return result;
      }

      private void buildPartialRepeatedFields(RpcHeader result) {
        if ((this.bitField0_ & 512) != 0) {
          this.ipaddr_.makeImmutable();
          this.bitField0_ &= -513;
        }

        result.ipaddr_ = this.ipaddr_;
        if ((this.bitField0_ & 8388608) != 0) {
          this.ipv6_.makeImmutable();
          this.bitField0_ &= -8388609;
        }

        result.ipv6_ = this.ipv6_;
        if ((this.bitField0_ & 16777216) != 0) {
          this.ipv6Addr_ = Collections.unmodifiableList(this.ipv6Addr_);
          this.bitField0_ &= -16777217;
        }

        result.ipv6Addr_ = this.ipv6Addr_;
      }

      // The builder keeps a mutability bit for ipaddr_ at 0x200, so every builder bit
      // above it sits one position higher than the matching message bit.
      private void buildPartial0(RpcHeader result) {
        int from_bitField0_ = this.bitField0_;
        int to_bitField0_ = 0;
        if ((from_bitField0_ & 1) != 0) {
          result.version_ = this.version_;
          to_bitField0_ |= 1;
        }

        if ((from_bitField0_ & 2) != 0) {
          result.epoch_ = this.epoch_;
          to_bitField0_ |= 2;
        }

        if ((from_bitField0_ & 4) != 0) {
          result.programProc_ = this.programProc_;
          to_bitField0_ |= 4;
        }

        if ((from_bitField0_ & 8) != 0) {
          result.sequence_ = this.sequence_;
          to_bitField0_ |= 8;
        }

        if ((from_bitField0_ & 16) != 0) {
          result.callid_ = this.callid_;
          to_bitField0_ |= 16;
        }

        if ((from_bitField0_ & 32) != 0) {
          result.request_ = this.request_;
          to_bitField0_ |= 32;
        }

        if ((from_bitField0_ & 64) != 0) {
          result.port_ = this.port_;
          to_bitField0_ |= 64;
        }

        if ((from_bitField0_ & 128) != 0) {
          result.auth_ = this.auth_;
          to_bitField0_ |= 128;
        }

        if ((from_bitField0_ & 256) != 0) {
          result.authData_ = this.authData_;
          to_bitField0_ |= 256;
        }

        if ((from_bitField0_ & 1024) != 0) {
          result.doNotTimeout_ = this.doNotTimeout_;
          to_bitField0_ |= 512;
        }

        if ((from_bitField0_ & 2048) != 0) {
          result.connid_ = this.connid_;
          to_bitField0_ |= 1024;
        }

        if ((from_bitField0_ & 4096) != 0) {
          result.sessionKey_ = this.sessionKeyBuilder_ == null ? this.sessionKey_ : (Security.Key)this.sessionKeyBuilder_.build();
          to_bitField0_ |= 2048;
        }

        if ((from_bitField0_ & 8192) != 0) {
          result.nextSessionKey_ = this.nextSessionKeyBuilder_ == null ? this.nextSessionKey_ : (Security.Key)this.nextSessionKeyBuilder_.build();
          to_bitField0_ |= 4096;
        }

        if ((from_bitField0_ & 16384) != 0) {
          result.keyNum_ = this.keyNum_;
          to_bitField0_ |= 8192;
        }

        if ((from_bitField0_ & 32768) != 0) {
          result.server_ = this.server_;
          to_bitField0_ |= 16384;
        }

        if ((from_bitField0_ & 65536) != 0) {
          result.myId_ = this.myId_;
          to_bitField0_ |= '耀';
        }

        if ((from_bitField0_ & 131072) != 0) {
          result.flags_ = this.flags_;
          to_bitField0_ |= 65536;
        }

        if ((from_bitField0_ & 262144) != 0) {
          result.sessionkeyserver_ = this.sessionkeyserver_;
          to_bitField0_ |= 131072;
        }

        if ((from_bitField0_ & 524288) != 0) {
          result.capabilities_ = this.capabilities_;
          to_bitField0_ |= 262144;
        }

        if ((from_bitField0_ & 1048576) != 0) {
          result.rdmaPort_ = this.rdmaPort_;
          to_bitField0_ |= 524288;
        }

        if ((from_bitField0_ & 2097152) != 0) {
          result.rdmaAccessInfo_ = this.rdmaAccessInfo_;
          to_bitField0_ |= 1048576;
        }

        if ((from_bitField0_ & 4194304) != 0) {
          result.hasRdmaPayload_ = this.hasRdmaPayload_;
          to_bitField0_ |= 2097152;
        }

        result.bitField0_ |= to_bitField0_;
      }

      public RpcHeader.Builder clone() {
        return (RpcHeader.Builder)super.clone();
      }

      public RpcHeader.Builder setField(Descriptors.FieldDescriptor field, Object value) {
        return (RpcHeader.Builder)super.setField(field, value);
      }

      public RpcHeader.Builder clearField(Descriptors.FieldDescriptor field) {
        return (RpcHeader.Builder)super.clearField(field);
      }

      public RpcHeader.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
        return (RpcHeader.Builder)super.clearOneof(oneof);
      }

      public RpcHeader.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
        return (RpcHeader.Builder)super.setRepeatedField(field, index, value);
      }

      public RpcHeader.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
        return (RpcHeader.Builder)super.addRepeatedField(field, value);
      }

      public RpcHeader.Builder mergeFrom(Message other) {
        if (other instanceof RpcHeader) {
          return this.mergeFrom((RpcHeader)other);
        } else {
          super.mergeFrom(other);
          return this;
        }
      }

      public RpcHeader.Builder mergeFrom(RpcHeader other) {
        if (other == RpcHeader.getDefaultInstance()) {
          return this;
        } else {
          if (other.hasVersion()) {
            this.setVersion(other.getVersion());
          }

          if (other.hasEpoch()) {
            this.setEpoch(other.getEpoch());
          }

          if (other.hasProgramProc()) {
            this.setProgramProc(other.getProgramProc());
          }

          if (other.hasSequence()) {
            this.setSequence(other.getSequence());
          }

          if (other.hasCallid()) {
            this.setCallid(other.getCallid());
          }

          if (other.hasRequest()) {
            this.setRequest(other.getRequest());
          }

          if (other.hasPort()) {
            this.setPort(other.getPort());
          }

          if (other.hasAuth()) {
            this.setAuth(other.getAuth());
          }

          if (other.hasAuthData()) {
            this.authData_ = other.authData_;
            this.bitField0_ |= 256;
            this.onChanged();
          }

          if (!other.ipaddr_.isEmpty()) {
            if (this.ipaddr_.isEmpty()) {
              this.ipaddr_ = other.ipaddr_;
              this.bitField0_ &= -513;
            } else {
              this.ensureIpaddrIsMutable();
              this.ipaddr_.addAll(other.ipaddr_);
            }

            this.onChanged();
          }

          if (other.hasDoNotTimeout()) {
            this.setDoNotTimeout(other.getDoNotTimeout());
          }

          if (other.hasConnid()) {
            this.setConnid(other.getConnid());
          }

          if (other.hasSessionKey()) {
            this.mergeSessionKey(other.getSessionKey());
          }

          if (other.hasNextSessionKey()) {
            this.mergeNextSessionKey(other.getNextSessionKey());
          }

          if (other.hasKeyNum()) {
            this.setKeyNum(other.getKeyNum());
          }

          if (other.hasServer()) {
            this.setServer(other.getServer());
          }

          if (other.hasMyId()) {
            this.setMyId(other.getMyId());
          }

          if (other.hasFlags()) {
            this.setFlags(other.getFlags());
          }

          if (other.hasSessionkeyserver()) {
            this.setSessionkeyserver(other.getSessionkeyserver());
          }

          if (other.hasCapabilities()) {
            this.setCapabilities(other.getCapabilities());
          }

          if (other.hasRdmaPort()) {
            this.setRdmaPort(other.getRdmaPort());
          }

          if (other.hasRdmaAccessInfo()) {
            this.setRdmaAccessInfo(other.getRdmaAccessInfo());
          }

          if (other.hasHasRdmaPayload()) {
            this.setHasRdmaPayload(other.getHasRdmaPayload());
          }

          if (!other.ipv6_.isEmpty()) {
            if (this.ipv6_.isEmpty()) {
              this.ipv6_ = other.ipv6_;
              this.bitField0_ &= -8388609;
            } else {
              this.ensureIpv6IsMutable();
              this.ipv6_.addAll(other.ipv6_);
            }

            this.onChanged();
          }

          if (!other.ipv6Addr_.isEmpty()) {
            if (this.ipv6Addr_.isEmpty()) {
              this.ipv6Addr_ = other.ipv6Addr_;
              this.bitField0_ &= -16777217;
            } else {
              this.ensureIpv6AddrIsMutable();
              this.ipv6Addr_.addAll(other.ipv6Addr_);
            }

            this.onChanged();
          }

          this.mergeUnknownFields(other.getUnknownFields());
          this.onChanged();
          return this;
        }
      }

      public final boolean isInitialized() {
        if (!this.hasVersion()) {
          return false;
        } else if (!this.hasEpoch()) {
          return false;
        } else if (!this.hasProgramProc()) {
          return false;
        } else if (!this.hasSequence()) {
          return false;
        } else if (!this.hasCallid()) {
          return false;
        } else {
          return this.hasRequest();
        }
      }

      public RpcHeader.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
        if (extensionRegistry == null) {
          throw new NullPointerException();
        } else {
          try {
            boolean done = false;

            while(!done) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                case 8:
                  this.version_ = input.readUInt32();
                  this.bitField0_ |= 1;
                  break;
                case 21:
                  this.epoch_ = input.readFixed32();
                  this.bitField0_ |= 2;
                  break;
                case 29:
                  this.programProc_ = input.readFixed32();
                  this.bitField0_ |= 4;
                  break;
                case 32:
                  this.sequence_ = input.readUInt64();
                  this.bitField0_ |= 8;
                  break;
                case 40:
                  this.callid_ = input.readUInt32();
                  this.bitField0_ |= 16;
                  break;
                case 48:
                  this.request_ = input.readBool();
                  this.bitField0_ |= 32;
                  break;
                case 56:
                  this.port_ = input.readUInt32();
                  this.bitField0_ |= 64;
                  break;
                case 64:
                  this.auth_ = input.readUInt32();
                  this.bitField0_ |= 128;
                  break;
                case 74:
                  this.authData_ = input.readBytes();
                  this.bitField0_ |= 256;
                  break;
                case 80: {
                  int v = input.readUInt32();
                  this.ensureIpaddrIsMutable();
                  this.ipaddr_.addInt(v);
                  break;
                }
                case 82: {
                  int length = input.readRawVarint32();
                  int limit = input.pushLimit(length);
                  this.ensureIpaddrIsMutable();

                  while(input.getBytesUntilLimit() > 0) {
                    this.ipaddr_.addInt(input.readUInt32());
                  }

                  input.popLimit(limit);
                  break;
                }
                case 88:
                  this.doNotTimeout_ = input.readBool();
                  this.bitField0_ |= 1024;
                  break;
                case 96:
                  this.connid_ = input.readUInt32();
                  this.bitField0_ |= 2048;
                  break;
                case 106:
                  input.readMessage(this.getSessionKeyFieldBuilder().getBuilder(), extensionRegistry);
                  this.bitField0_ |= 4096;
                  break;
                case 114:
                  input.readMessage(this.getNextSessionKeyFieldBuilder().getBuilder(), extensionRegistry);
                  this.bitField0_ |= 8192;
                  break;
                case 120:
                  this.keyNum_ = input.readUInt32();
                  this.bitField0_ |= 16384;
                  break;
                case 128:
                  this.server_ = input.readBool();
                  this.bitField0_ |= 32768;
                  break;
                case 136:
                  this.myId_ = input.readUInt64();
                  this.bitField0_ |= 65536;
                  break;
                case 144:
                  this.flags_ = input.readUInt32();
                  this.bitField0_ |= 131072;
                  break;
                case 152:
                  this.sessionkeyserver_ = input.readBool();
                  this.bitField0_ |= 262144;
                  break;
                case 160:
                  this.capabilities_ = input.readUInt32();
                  this.bitField0_ |= 524288;
                  break;
                case 168:
                  this.rdmaPort_ = input.readUInt32();
                  this.bitField0_ |= 1048576;
                  break;
                case 178:
                  this.rdmaAccessInfo_ = input.readBytes();
                  this.bitField0_ |= 2097152;
                  break;
                case 184:
                  this.hasRdmaPayload_ = input.readBool();
                  this.bitField0_ |= 4194304;
                  break;
                case 192: {
                  long v = input.readUInt64();
                  this.ensureIpv6IsMutable();
                  this.ipv6_.addLong(v);
                  break;
                }
                case 194: {
                  int length = input.readRawVarint32();
                  int limit = input.pushLimit(length);
                  this.ensureIpv6IsMutable();

                  while(input.getBytesUntilLimit() > 0) {
                    this.ipv6_.addLong(input.readUInt64());
                  }

                  input.popLimit(limit);
                  break;
                }
                case 202: {
                  ByteString v = input.readBytes();
                  this.ensureIpv6AddrIsMutable();
                  this.ipv6Addr_.add(v);
                  break;
                }
                default:
                  if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                    done = true;
                  }
              }
            }
          } catch (InvalidProtocolBufferException e) {
            throw e.unwrapIOException();
          } finally {
            this.onChanged();
          }

          return this;
        }
      }

      public boolean hasVersion() {
        return (this.bitField0_ & 1) != 0;
      }

      public int getVersion() {
        return this.version_;
      }

      public RpcHeader.Builder setVersion(int value) {
        this.version_ = value;
        this.bitField0_ |= 1;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearVersion() {
        this.bitField0_ &= -2;
        this.version_ = 1;
        this.onChanged();
        return this;
      }

      public boolean hasEpoch() {
        return (this.bitField0_ & 2) != 0;
      }

      public int getEpoch() {
        return this.epoch_;
      }

      public RpcHeader.Builder setEpoch(int value) {
        this.epoch_ = value;
        this.bitField0_ |= 2;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearEpoch() {
        this.bitField0_ &= -3;
        this.epoch_ = 0;
        this.onChanged();
        return this;
      }

      public boolean hasProgramProc() {
        return (this.bitField0_ & 4) != 0;
      }

      public int getProgramProc() {
        return this.programProc_;
      }

      public RpcHeader.Builder setProgramProc(int value) {
        this.programProc_ = value;
        this.bitField0_ |= 4;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearProgramProc() {
        this.bitField0_ &= -5;
        this.programProc_ = 0;
        this.onChanged();
        return this;
      }

      public boolean hasSequence() {
        return (this.bitField0_ & 8) != 0;
      }

      public long getSequence() {
        return this.sequence_;
      }

      public RpcHeader.Builder setSequence(long value) {
        this.sequence_ = value;
        this.bitField0_ |= 8;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearSequence() {
        this.bitField0_ &= -9;
        this.sequence_ = 0L;
        this.onChanged();
        return this;
      }

      public boolean hasCallid() {
        return (this.bitField0_ & 16) != 0;
      }

      public int getCallid() {
        return this.callid_;
      }

      public RpcHeader.Builder setCallid(int value) {
        this.callid_ = value;
        this.bitField0_ |= 16;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearCallid() {
        this.bitField0_ &= -17;
        this.callid_ = 0;
        this.onChanged();
        return this;
      }

      public boolean hasRequest() {
        return (this.bitField0_ & 32) != 0;
      }

      public boolean getRequest() {
        return this.request_;
      }

      public RpcHeader.Builder setRequest(boolean value) {
        this.request_ = value;
        this.bitField0_ |= 32;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearRequest() {
        this.bitField0_ &= -33;
        this.request_ = false;
        this.onChanged();
        return this;
      }

      public boolean hasPort() {
        return (this.bitField0_ & 64) != 0;
      }

      public int getPort() {
        return this.port_;
      }

      public RpcHeader.Builder setPort(int value) {
        this.port_ = value;
        this.bitField0_ |= 64;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearPort() {
        this.bitField0_ &= -65;
        this.port_ = 0;
        this.onChanged();
        return this;
      }

      public boolean hasAuth() {
        return (this.bitField0_ & 128) != 0;
      }

      public int getAuth() {
        return this.auth_;
      }

      public RpcHeader.Builder setAuth(int value) {
        this.auth_ = value;
        this.bitField0_ |= 128;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearAuth() {
        this.bitField0_ &= -129;
        this.auth_ = 0;
        this.onChanged();
        return this;
      }

      public boolean hasAuthData() {
        return (this.bitField0_ & 256) != 0;
      }

      public String getAuthData() {
        Object ref = this.authData_;
        if (!(ref instanceof String)) {
          ByteString bs = (ByteString)ref;
          String s = bs.toStringUtf8();
          if (bs.isValidUtf8()) {
            this.authData_ = s;
          }

          return s;
        } else {
          return (String)ref;
        }
      }

      public ByteString getAuthDataBytes() {
        Object ref = this.authData_;
        if (ref instanceof String) {
          ByteString b = ByteString.copyFromUtf8((String)ref);
          this.authData_ = b;
          return b;
        } else {
          return (ByteString)ref;
        }
      }

      public RpcHeader.Builder setAuthData(String value) {
        if (value == null) {
          throw new NullPointerException();
        } else {
          this.authData_ = value;
          this.bitField0_ |= 256;
          this.onChanged();
          return this;
        }
      }

      public RpcHeader.Builder clearAuthData() {
        this.authData_ = RpcHeader.getDefaultInstance().getAuthData();
        this.bitField0_ &= -257;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder setAuthDataBytes(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        } else {
          this.authData_ = value;
          this.bitField0_ |= 256;
          this.onChanged();
          return this;
        }
      }

      private void ensureIpaddrIsMutable() {
        if ((this.bitField0_ & 512) == 0) {
          this.ipaddr_ = RpcHeader.mutableCopy(this.ipaddr_);
          this.bitField0_ |= 512;
        }

      }

      public List<Integer> getIpaddrList() {
        return (this.bitField0_ & 512) != 0 ? Collections.unmodifiableList(this.ipaddr_) : this.ipaddr_;
      }

      public int getIpaddrCount() {
        return this.ipaddr_.size();
      }

      public int getIpaddr(int index) {
        return this.ipaddr_.getInt(index);
      }

      public RpcHeader.Builder setIpaddr(int index, int value) {
        this.ensureIpaddrIsMutable();
        this.ipaddr_.setInt(index, value);
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder addIpaddr(int value) {
        this.ensureIpaddrIsMutable();
        this.ipaddr_.addInt(value);
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder addAllIpaddr(Iterable<? extends Integer> values) {
        this.ensureIpaddrIsMutable();
        AbstractMessageLite.Builder.addAll(values, this.ipaddr_);
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearIpaddr() {
        this.ipaddr_ = RpcHeader.emptyIntList();
        this.bitField0_ &= -513;
        this.onChanged();
        return this;
      }

      public boolean hasDoNotTimeout() {
        return (this.bitField0_ & 1024) != 0;
      }

      public boolean getDoNotTimeout() {
        return this.doNotTimeout_;
      }

      public RpcHeader.Builder setDoNotTimeout(boolean value) {
        this.doNotTimeout_ = value;
        this.bitField0_ |= 1024;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearDoNotTimeout() {
        this.bitField0_ &= -1025;
        this.doNotTimeout_ = false;
        this.onChanged();
        return this;
      }

      public boolean hasConnid() {
        return (this.bitField0_ & 2048) != 0;
      }

      public int getConnid() {
        return this.connid_;
      }

      public RpcHeader.Builder setConnid(int value) {
        this.connid_ = value;
        this.bitField0_ |= 2048;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearConnid() {
        this.bitField0_ &= -2049;
        this.connid_ = 0;
        this.onChanged();
        return this;
      }

      public boolean hasSessionKey() {
        return (this.bitField0_ & 4096) != 0;
      }

      public Security.Key getSessionKey() {
        if (this.sessionKeyBuilder_ == null) {
          return this.sessionKey_ == null ? Security.Key.getDefaultInstance() : this.sessionKey_;
        } else {
          return (Security.Key)this.sessionKeyBuilder_.getMessage();
        }
      }

      public RpcHeader.Builder setSessionKey(Security.Key value) {
        if (this.sessionKeyBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }

          this.sessionKey_ = value;
        } else {
          this.sessionKeyBuilder_.setMessage(value);
        }

        this.bitField0_ |= 4096;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder setSessionKey(Security.Key.Builder builderForValue) {
        if (this.sessionKeyBuilder_ == null) {
          this.sessionKey_ = builderForValue.build();
        } else {
          this.sessionKeyBuilder_.setMessage(builderForValue.build());
        }

        this.bitField0_ |= 4096;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder mergeSessionKey(Security.Key value) {
        if (this.sessionKeyBuilder_ == null) {
          if ((this.bitField0_ & 4096) != 0 && this.sessionKey_ != null && this.sessionKey_ != Security.Key.getDefaultInstance()) {
            this.getSessionKeyBuilder().mergeFrom(value);
          } else {
            this.sessionKey_ = value;
          }
        } else {
          this.sessionKeyBuilder_.mergeFrom(value);
        }

        this.bitField0_ |= 4096;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearSessionKey() {
        this.bitField0_ &= -4097;
        this.sessionKey_ = null;
        if (this.sessionKeyBuilder_ != null) {
          this.sessionKeyBuilder_.dispose();
          this.sessionKeyBuilder_ = null;
        }

        this.onChanged();
        return this;
      }

      public Security.Key.Builder getSessionKeyBuilder() {
        this.bitField0_ |= 4096;
        this.onChanged();
        return (Security.Key.Builder)this.getSessionKeyFieldBuilder().getBuilder();
      }

      public Security.KeyOrBuilder getSessionKeyOrBuilder() {
        if (this.sessionKeyBuilder_ != null) {
          return (Security.KeyOrBuilder)this.sessionKeyBuilder_.getMessageOrBuilder();
        } else {
          return this.sessionKey_ == null ? Security.Key.getDefaultInstance() : this.sessionKey_;
        }
      }

      private SingleFieldBuilderV3<Security.Key, Security.Key.Builder, Security.KeyOrBuilder> getSessionKeyFieldBuilder() {
        if (this.sessionKeyBuilder_ == null) {
          this.sessionKeyBuilder_ = new SingleFieldBuilderV3(this.getSessionKey(), this.getParentForChildren(), this.isClean());
          this.sessionKey_ = null;
        }

        return this.sessionKeyBuilder_;
      }

      public boolean hasNextSessionKey() {
        return (this.bitField0_ & 8192) != 0;
      }

      public Security.Key getNextSessionKey() {
        if (this.nextSessionKeyBuilder_ == null) {
          return this.nextSessionKey_ == null ? Security.Key.getDefaultInstance() : this.nextSessionKey_;
        } else {
          return (Security.Key)this.nextSessionKeyBuilder_.getMessage();
        }
      }

      public RpcHeader.Builder setNextSessionKey(Security.Key value) {
        if (this.nextSessionKeyBuilder_ == null) {
          if (value == null) {
            throw new NullPointerException();
          }

          this.nextSessionKey_ = value;
        } else {
          this.nextSessionKeyBuilder_.setMessage(value);
        }

        this.bitField0_ |= 8192;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder setNextSessionKey(Security.Key.Builder builderForValue) {
        if (this.nextSessionKeyBuilder_ == null) {
          this.nextSessionKey_ = builderForValue.build();
        } else {
          this.nextSessionKeyBuilder_.setMessage(builderForValue.build());
        }

        this.bitField0_ |= 8192;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder mergeNextSessionKey(Security.Key value) {
        if (this.nextSessionKeyBuilder_ == null) {
          if ((this.bitField0_ & 8192) != 0 && this.nextSessionKey_ != null && this.nextSessionKey_ != Security.Key.getDefaultInstance()) {
            this.getNextSessionKeyBuilder().mergeFrom(value);
          } else {
            this.nextSessionKey_ = value;
          }
        } else {
          this.nextSessionKeyBuilder_.mergeFrom(value);
        }

        this.bitField0_ |= 8192;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearNextSessionKey() {
        this.bitField0_ &= -8193;
        this.nextSessionKey_ = null;
        if (this.nextSessionKeyBuilder_ != null) {
          this.nextSessionKeyBuilder_.dispose();
          this.nextSessionKeyBuilder_ = null;
        }

        this.onChanged();
        return this;
      }

      public Security.Key.Builder getNextSessionKeyBuilder() {
        this.bitField0_ |= 8192;
        this.onChanged();
        return (Security.Key.Builder)this.getNextSessionKeyFieldBuilder().getBuilder();
      }

      public Security.KeyOrBuilder getNextSessionKeyOrBuilder() {
        if (this.nextSessionKeyBuilder_ != null) {
          return (Security.KeyOrBuilder)this.nextSessionKeyBuilder_.getMessageOrBuilder();
        } else {
          return this.nextSessionKey_ == null ? Security.Key.getDefaultInstance() : this.nextSessionKey_;
        }
      }

      private SingleFieldBuilderV3<Security.Key, Security.Key.Builder, Security.KeyOrBuilder> getNextSessionKeyFieldBuilder() {
        if (this.nextSessionKeyBuilder_ == null) {
          this.nextSessionKeyBuilder_ = new SingleFieldBuilderV3(this.getNextSessionKey(), this.getParentForChildren(), this.isClean());
          this.nextSessionKey_ = null;
        }

        return this.nextSessionKeyBuilder_;
      }

      public boolean hasKeyNum() {
        return (this.bitField0_ & 16384) != 0;
      }

      public int getKeyNum() {
        return this.keyNum_;
      }

      public RpcHeader.Builder setKeyNum(int value) {
        this.keyNum_ = value;
        this.bitField0_ |= 16384;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearKeyNum() {
        this.bitField0_ &= -16385;
        this.keyNum_ = 0;
        this.onChanged();
        return this;
      }

      public boolean hasServer() {
        return (this.bitField0_ & '耀') != 0;
      }

      public boolean getServer() {
        return this.server_;
      }

      public RpcHeader.Builder setServer(boolean value) {
        this.server_ = value;
        this.bitField0_ |= '耀';
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearServer() {
        this.bitField0_ &= -32769;
        this.server_ = false;
        this.onChanged();
        return this;
      }

      public boolean hasMyId() {
        return (this.bitField0_ & 65536) != 0;
      }

      public long getMyId() {
        return this.myId_;
      }

      public RpcHeader.Builder setMyId(long value) {
        this.myId_ = value;
        this.bitField0_ |= 65536;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearMyId() {
        this.bitField0_ &= -65537;
        this.myId_ = 0L;
        this.onChanged();
        return this;
      }

      public boolean hasFlags() {
        return (this.bitField0_ & 131072) != 0;
      }

      public int getFlags() {
        return this.flags_;
      }

      public RpcHeader.Builder setFlags(int value) {
        this.flags_ = value;
        this.bitField0_ |= 131072;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearFlags() {
        this.bitField0_ &= -131073;
        this.flags_ = 0;
        this.onChanged();
        return this;
      }

      public boolean hasSessionkeyserver() {
        return (this.bitField0_ & 262144) != 0;
      }

      public boolean getSessionkeyserver() {
        return this.sessionkeyserver_;
      }

      public RpcHeader.Builder setSessionkeyserver(boolean value) {
        this.sessionkeyserver_ = value;
        this.bitField0_ |= 262144;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearSessionkeyserver() {
        this.bitField0_ &= -262145;
        this.sessionkeyserver_ = false;
        this.onChanged();
        return this;
      }

      public boolean hasCapabilities() {
        return (this.bitField0_ & 524288) != 0;
      }

      public int getCapabilities() {
        return this.capabilities_;
      }

      public RpcHeader.Builder setCapabilities(int value) {
        this.capabilities_ = value;
        this.bitField0_ |= 524288;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearCapabilities() {
        this.bitField0_ &= -524289;
        this.capabilities_ = 0;
        this.onChanged();
        return this;
      }

      public boolean hasRdmaPort() {
        return (this.bitField0_ & 1048576) != 0;
      }

      public int getRdmaPort() {
        return this.rdmaPort_;
      }

      public RpcHeader.Builder setRdmaPort(int value) {
        this.rdmaPort_ = value;
        this.bitField0_ |= 1048576;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearRdmaPort() {
        this.bitField0_ &= -1048577;
        this.rdmaPort_ = 0;
        this.onChanged();
        return this;
      }

      public boolean hasRdmaAccessInfo() {
        return (this.bitField0_ & 2097152) != 0;
      }

      public ByteString getRdmaAccessInfo() {
        return this.rdmaAccessInfo_;
      }

      public RpcHeader.Builder setRdmaAccessInfo(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        } else {
          this.rdmaAccessInfo_ = value;
          this.bitField0_ |= 2097152;
          this.onChanged();
          return this;
        }
      }

      public RpcHeader.Builder clearRdmaAccessInfo() {
        this.bitField0_ &= -2097153;
        this.rdmaAccessInfo_ = RpcHeader.getDefaultInstance().getRdmaAccessInfo();
        this.onChanged();
        return this;
      }

      public boolean hasHasRdmaPayload() {
        return (this.bitField0_ & 4194304) != 0;
      }

      public boolean getHasRdmaPayload() {
        return this.hasRdmaPayload_;
      }

      public RpcHeader.Builder setHasRdmaPayload(boolean value) {
        this.hasRdmaPayload_ = value;
        this.bitField0_ |= 4194304;
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearHasRdmaPayload() {
        this.bitField0_ &= -4194305;
        this.hasRdmaPayload_ = false;
        this.onChanged();
        return this;
      }

      private void ensureIpv6IsMutable() {
        if ((this.bitField0_ & 8388608) == 0) {
          this.ipv6_ = RpcHeader.mutableCopy(this.ipv6_);
          this.bitField0_ |= 8388608;
        }

      }

      @Deprecated
      public List<Long> getIpv6List() {
        return (this.bitField0_ & 8388608) != 0 ? Collections.unmodifiableList(this.ipv6_) : this.ipv6_;
      }

      @Deprecated
      public int getIpv6Count() {
        return this.ipv6_.size();
      }

      @Deprecated
      public long getIpv6(int index) {
        return this.ipv6_.getLong(index);
      }

      @Deprecated
      public RpcHeader.Builder setIpv6(int index, long value) {
        this.ensureIpv6IsMutable();
        this.ipv6_.setLong(index, value);
        this.onChanged();
        return this;
      }

      @Deprecated
      public RpcHeader.Builder addIpv6(long value) {
        this.ensureIpv6IsMutable();
        this.ipv6_.addLong(value);
        this.onChanged();
        return this;
      }

      @Deprecated
      public RpcHeader.Builder addAllIpv6(Iterable<? extends Long> values) {
        this.ensureIpv6IsMutable();
        AbstractMessageLite.Builder.addAll(values, this.ipv6_);
        this.onChanged();
        return this;
      }

      @Deprecated
      public RpcHeader.Builder clearIpv6() {
        this.ipv6_ = RpcHeader.emptyLongList();
        this.bitField0_ &= -8388609;
        this.onChanged();
        return this;
      }

      private void ensureIpv6AddrIsMutable() {
        if ((this.bitField0_ & 16777216) == 0) {
          this.ipv6Addr_ = new ArrayList<>(this.ipv6Addr_);
          this.bitField0_ |= 16777216;
        }

      }

      public List<ByteString> getIpv6AddrList() {
        return (this.bitField0_ & 16777216) != 0 ? Collections.unmodifiableList(this.ipv6Addr_) : this.ipv6Addr_;
      }

      public int getIpv6AddrCount() {
        return this.ipv6Addr_.size();
      }

      public ByteString getIpv6Addr(int index) {
        return this.ipv6Addr_.get(index);
      }

      public RpcHeader.Builder setIpv6Addr(int index, ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        } else {
          this.ensureIpv6AddrIsMutable();
          this.ipv6Addr_.set(index, value);
          this.onChanged();
          return this;
        }
      }

      public RpcHeader.Builder addIpv6Addr(ByteString value) {
        if (value == null) {
          throw new NullPointerException();
        } else {
          this.ensureIpv6AddrIsMutable();
          this.ipv6Addr_.add(value);
          this.onChanged();
          return this;
        }
      }

      public RpcHeader.Builder addAllIpv6Addr(Iterable<? extends ByteString> values) {
        this.ensureIpv6AddrIsMutable();
        AbstractMessageLite.Builder.addAll(values, this.ipv6Addr_);
        this.onChanged();
        return this;
      }

      public RpcHeader.Builder clearIpv6Addr() {
        this.ipv6Addr_ = Collections.emptyList();
        this.bitField0_ &= -16777217;
        this.onChanged();
        return this;
      }

      public final RpcHeader.Builder setUnknownFields(UnknownFieldSet unknownFields) {
        return (RpcHeader.Builder)super.setUnknownFields(unknownFields);
      }

      public final RpcHeader.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
        return (RpcHeader.Builder)super.mergeUnknownFields(unknownFields);
      }
    }

    private static final RpcHeader DEFAULT_INSTANCE = new RpcHeader();
    @Deprecated
    public static final Parser<RpcHeader> PARSER = new AbstractParser<RpcHeader>() {
      public RpcHeader  parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry
      ) throws InvalidProtocolBufferException {
        RpcHeader.Builder builder = RpcHeader.newBuilder();
        try {
          builder.mergeFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
          throw e.setUnfinishedMessage(builder.buildPartial());
        } catch (UninitializedMessageException e) {
          throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
        } catch (IOException e) {
          throw new InvalidProtocolBufferException(e)
              .setUnfinishedMessage(builder.buildPartial());
        }
        return builder.buildPartial();
      }
    };
  }

  public static Descriptors.FileDescriptor getDescriptor() {
    return descriptor;
  }
}
