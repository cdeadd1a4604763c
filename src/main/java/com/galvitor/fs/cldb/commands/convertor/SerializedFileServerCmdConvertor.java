/*
 * Keeps file server commands in serialized form: getObject and getVolumePropsObject return
 * SerializedCmd objects, and commands go into the heartbeat response or storage pool master
 * command as raw bytes in their serialized-command lists. Sizes come from the stored byte array
 * length, so the expected size is exact instead of the parent's fixed 400. toCommand parses bytes
 * back into a command and asks the CLDB to shut down if parsing fails.
 */
package com.galvitor.fs.cldb.commands.convertor;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.commands.SerializedCmd;
import com.galvitor.fs.cldb.proto.CLDBProto;

public class SerializedFileServerCmdConvertor extends FileServerCmdConvertor {
    private static SerializedFileServerCmdConvertor s_instance = null;
    
    /**
     * This static method hides the parent's getInstance, so callers must name this class to get
     * the serialized convertor; it is created lazily under the class lock.
     */
    public static synchronized SerializedFileServerCmdConvertor getInstance() {
        if (s_instance == null) {
            s_instance = new SerializedFileServerCmdConvertor();
        }
        
        return s_instance;
    }
    
    @Override
    public Object getObject(CLDBProto.FileServerCommand cmd) {
        return new SerializedCmd(cmd);
    }

    @Override
    public Object getVolumePropsObject(byte[] props) {
        // Unlike the parent, the bytes are not parsed here, so malformed volume properties are not
        // detected at this point.
        return new SerializedCmd(CLDBProto.FileServerCommand.FileServerWork.VOLUME_PROPERTIES, props);
    }
    
    @Override
    public CLDBProto.FileServerCommand toCommand(Object obj) {
        byte[] cmd = (byte[]) obj;
        try {
            return CLDBProto.FileServerCommand.parseFrom(cmd);
        } catch (InvalidProtocolBufferException e) {
            String msg = "Unable to deserialize fileserver command. Exception message is " + e.getMessage() + " This is unexpected. Shutting down";
            if (LOG.isFatalEnabled()) {
                LOG.fatal(msg, e);
            }
            // After shutdown is requested the method falls through and returns null, so callers
            // receive null for bytes that fail to parse.
            CLDBServerHolder.getInstance().getCLDB().shutdown(msg, null);
        }
        return null;
    }

    @Override
    public CLDBProto.FileServerCommand.FileServerWork getWork(Object obj) {
        SerializedCmd cmd = (SerializedCmd) obj;
        return cmd.getWork();
    }
 
    @Override
    public int getSerializedSize(Object obj) {
        SerializedCmd cmd = (SerializedCmd) obj;
        return cmd.getSerCmd().length;
    }

    @Override
    public int getExpectedCmdSize(Object obj) {
        return getSerializedSize(obj);
    }

    /**
     * This overloads the parent's Object version rather than overriding it, so it is chosen only
     * when the argument's static type is byte[]. The same holds for the storage pool
     * addMasterCommand below.
     */
    public void addCommand(CLDBProto.FileServerHeartbeatResponse.Builder hbResp, byte[] obj) {
        hbResp.addSerCmds(ByteString.copyFrom(obj));
    }
    
    @Override
    public void addMasterCommand(CLDBProto.FileServerHeartbeatResponse.Builder hbResp, CLDBProto.FileServerCommand bmCmd) {
        // The master command is serialized at send time, not taken from a stored SerializedCmd.
        hbResp.addSerCmds(bmCmd.toByteString());
    }
    
    public void addMasterCommand(CLDBProto.FSMasterForContainerOnStoragePool.Builder mastersp, byte[] obj) {
        mastersp.addSerCmds(ByteString.copyFrom(obj));
    }
}
