/*
 * Holds shared, preallocated constants for reuse: empty lists and sets, default-built protobuf
 * messages, a ten-slot array filled with -1, and canned heartbeat and active-container-report
 * responses. The responses come in pairs that differ only in status, 3 or 0.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MemoryConstants {

  /**
   * The empty collections are ordinary mutable ArrayList and HashSet instances shared by every
   * user, so any element added to one would be visible everywhere.
   */
  public static final List<Common.Server> s_ServerList = new ArrayList<Common.Server>(0);

  public static final Common.Server s_Server = Common.Server.newBuilder().build();

  // invalid mirror cids
  public static final int [] s_invalidMirrorCids10 = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

  public static final List<CLDBProto.ContainerInfo> s_ContainerInfoEmptyList = new ArrayList<CLDBProto.ContainerInfo>(0);

  public static final CLDBProto.ContainerInfo s_ContainerInfo =
  CLDBProto.ContainerInfo.newBuilder().build();

  public static final CLDBProto.FileServerHeartbeatResponse  s_retryHbReq  =  CLDBProto.FileServerHeartbeatResponse.newBuilder().setStatus(3).build();

  public static final CLDBProto.FileServerHeartbeatResponse  s_emptyHbResp  =  CLDBProto.FileServerHeartbeatResponse.newBuilder().setStatus(0).build();

  public static final CLDBProto.FileServerActiveContainerReportResponse s_emptyAcrResp = CLDBProto.FileServerActiveContainerReportResponse.newBuilder().setStatus(0).build();
  public static final CLDBProto.FileServerActiveContainerReportResponse s_retryAcrResp = CLDBProto.FileServerActiveContainerReportResponse.newBuilder().setStatus(3).build();
  /**
   * Both sizes are non-final, so they can be changed at runtime. The limit is 60 KiB and the
   * cushion is 5 KiB.
   */
  public static int MaxHeartBeatResponseSize = 60*1024;
  public static int HeartBeatResponseCushionSize = (5*1024);
  public static final Set<String> s_StringSet = new HashSet<String>(0);
  public static final List<String> s_StringList = new ArrayList<String>(0);
}
