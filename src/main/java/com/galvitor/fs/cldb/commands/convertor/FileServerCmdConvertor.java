package com.galvitor.fs.cldb.commands.convertor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Standalone convertor: the stored object is the FileServerCommand itself, and each method casts
 * its Object back. The serialized subclass overrides these methods for SerializedCmd and byte[]
 * storage.
 */
public class FileServerCmdConvertor {
    public static final Logger LOG = LogManager.getLogger(FileServerCmdConvertor.class);
    
    private static FileServerCmdConvertor s_instance = null;
    /**
     * Lazily creates the instance; synchronized so concurrent first calls still create only one.
     * The subclass keeps its own separate s_instance.
     */
    public static synchronized FileServerCmdConvertor getInstance() {
        if (s_instance == null) {
            s_instance = new FileServerCmdConvertor();
        }
        
        return s_instance;
    }
    
    /**
     * Create the object that will be stored in the command store
     * @param cmd CLDBProto.FileServerCommand 
     * @return FileServerCommand object if standalone, SerializedCmd if serialized
     */
    public Object getObject(CLDBProto.FileServerCommand cmd) {
        return cmd;
    }

    /**
     * @param props bytes for VOLUME_PROPERTIES command array
     * @return Object FileServerCommand object if standalone, SerializedCmd if serialized
     */
    public Object getVolumePropsObject(byte[] props) {
        // Stays null if parsing fails. After shutdown is requested, null is still returned, so
        // callers must handle a null result.
        CLDBProto.FileServerCommand cmd = null;
        try{
            cmd = CLDBProto.FileServerCommand.parseFrom(props);
        } catch (InvalidProtocolBufferException e) {
            String msg = "Unable to deserialize volume properties message. Shutting down";
            if (LOG.isFatalEnabled()) {
                LOG.fatal(msg, e);
            }
            CLDBServerHolder.getInstance().getCLDB().shutdown(msg, null);
        }
        return cmd;
    }

    public CLDBProto.FileServerCommand toCommand(Object obj) {
        return (CLDBProto.FileServerCommand) obj;
    }

    public CLDBProto.FileServerCommand.FileServerWork getWork(Object obj) {
        CLDBProto.FileServerCommand cmd = (CLDBProto.FileServerCommand) obj;
        return cmd.getWork();
    }
    
    public int getSerializedSize(Object obj) {
        CLDBProto.FileServerCommand cmd = (CLDBProto.FileServerCommand) obj;
        return cmd.getSerializedSize();
    }

    /**
     * Expected size of a stored command.
     * Normal command - object, a fixed estimate is used
     * @param obj
     * @return 
     */
    public int getExpectedCmdSize(Object obj) {
        // Fixed estimate for every command, whatever its real size. The serialized subclass
        // returns the actual byte length instead.
        return 400;
    }
    
    /**
     * Add normal command to heartbeat response
     * @param hbResp heartbeat response to add to
     * @param obj FileServerCommand object from getObject()
     */
    public void addCommand(CLDBProto.FileServerHeartbeatResponse.Builder hbResp, Object obj) {
        CLDBProto.FileServerCommand cmd = (CLDBProto.FileServerCommand) obj;
        hbResp.addFileServerCmds(cmd);
    }

    /**
     * Add master command to heartbeat response
     * @param hbResp heartbeat response to add to
     * @param bmCmd master command to add
     */
    public void addMasterCommand(CLDBProto.FileServerHeartbeatResponse.Builder hbResp, CLDBProto.FileServerCommand bmCmd) {
        hbResp.addFileServerCmds(bmCmd);
    }

    /**
     * Add master command info to the storage pool master command
     * @param mastersp storage pool master command to add to
     * @param obj FileServerCommand object from getObject()
     */
    public void addMasterCommand(CLDBProto.FSMasterForContainerOnStoragePool.Builder mastersp, Object obj) {
        CLDBProto.FileServerCommand cmd = (CLDBProto.FileServerCommand) obj;
        CLDBProto.FSMasterForContainerInfo.Builder mastercinfo = CLDBProto.FSMasterForContainerInfo.newBuilder();
        // Optional fields are copied only when set, so unset ones stay unset in the info rather
        // than taking protobuf defaults.
        if (cmd.getMasterForContainer().hasEpochUpdated()) {
            mastercinfo.setEpochUpdated(cmd.getMasterForContainer().getEpochUpdated());
        }
        if (cmd.getMasterForContainer().hasIfClean()) {
            mastercinfo.setIfClean(cmd.getMasterForContainer().getIfClean());
        }
        if (cmd.getMasterForContainer().hasReplType()) {
            mastercinfo.setReplType(cmd.getMasterForContainer().getReplType());
        }
        // Always set. If the command has no master-for-container part, the protobuf getters yield
        // a cid of 0.
        mastercinfo.setCid(cmd.getMasterForContainer().getContainer().getCid());
        CLDBProto.FSMasterForContainerInfo mastercinfocmd = mastercinfo.build();
        mastersp.addContainerInfo(mastercinfocmd);
    }

    public boolean cmdExpectingReply(Object obj) {
        return isCmdExpectingReply(getWork(obj));
    }
    public boolean isResyncCmd(Object obj) {
        return (getWork(obj) == CLDBProto.FileServerCommand.FileServerWork.SERVER_RESYNC);
    }    
    
    /**
     * Only these four work types expect a reply from the file server; every other type returns
     * false.
     */
    private boolean isCmdExpectingReply(CLDBProto.FileServerCommand.FileServerWork work) {
        switch (work) {
            case CONTAINER_INVALID:
            case SERVER_RECONNECT:
            case SERVER_MASTER_FOR_CONTAINER:
            case SERVER_RESYNC:
                return true;
            default:
                return false;
        }
    }

}
