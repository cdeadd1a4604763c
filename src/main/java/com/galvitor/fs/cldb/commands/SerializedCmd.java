/*
 * Wraps a file server command as its protobuf bytes, alongside its work type and a numeric
 * subtype, so the command can be kept and sized as a byte array. The first constructor computes
 * the subtype: gateway commands take the gateway work's enum number, master-for-container commands
 * get 0 after being rebuilt, and all others get 0. The second constructor stores bytes that are
 * already serialized and leaves the subtype at the int default of 0.
 */
package com.galvitor.fs.cldb.commands;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

public class SerializedCmd {
  private CLDBProto.FileServerCommand.FileServerWork work;
  private int FSWorkSubType;
  private byte[] serCmd;
    
  public SerializedCmd(CLDBProto.FileServerCommand cmd) {
    work = cmd.getWork();
    switch (work) {
      case SERVER_MASTER_FOR_CONTAINER:
        // Reassigning cmd here matters because the bytes made at the end of the constructor must
        // come from the rebuilt command, not the original.
        cmd = stripSpidFromMasterCommand(cmd);
        FSWorkSubType = 0;
        break;
      case GATEWAY_COMMAND:
        FSWorkSubType = cmd.getGwCmd().getWork().getNumber();
        break;
      default:
        FSWorkSubType = 0;
        break;
    }
    serCmd = cmd.toByteArray();
  }

  public SerializedCmd(CLDBProto.FileServerCommand.FileServerWork work, byte[] cmd) {
    this.work = work;
    // The array reference is stored as given, so later changes to the caller's array show up in
    // getSerCmd.
    serCmd = cmd;
  }

  public CLDBProto.FileServerCommand.FileServerWork getWork() {
    return work;
  }

  public int getFSWorkSubType() {
    return FSWorkSubType;
  }

  public byte[] getSerCmd() {
    return serCmd;
  }
  
  /**
   * Rebuilds the master command so that its container identity keeps only the cid.
   */
  private CLDBProto.FileServerCommand stripSpidFromMasterCommand(CLDBProto.FileServerCommand bmCmd) {
      // make sure we only take the cid
      int cid = bmCmd.getMasterForContainer().getContainer().getCid();
      // A fresh identity holding only the cid drops every other field the original container
      // identity carried.
      Common.ContainerIdentity cntr = Common.ContainerIdentity.newBuilder().
              setCid(cid).build();
      CLDBProto.FSMasterForContainer master =
              CLDBProto.FSMasterForContainer.newBuilder(bmCmd.getMasterForContainer())
              .clearContainer()
              .setContainer(cntr)
              .build();
      return CLDBProto.FileServerCommand.newBuilder(bmCmd)
              .clearMasterForContainer()
              .setMasterForContainer(master)
              .build();
  }

}
