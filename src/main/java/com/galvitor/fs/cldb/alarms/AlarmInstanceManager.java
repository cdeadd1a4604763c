/*
 * Routes alarm-instance work (mute state, raised flags, deletion and listing) to one of two
 * singleton implementations, chosen from the alarm type that AlarmsUtil derives from an alarm
 * name. Node alarms go to NodeAlarmInstanceImpl, and volume, AE and cluster alarms go to
 * GeneralAlarmInstanceImpl. Table setup, config scanning and the list and expiry queries call both
 * implementations directly. Mute changes enter through updateAlarmInstance, which validates every
 * config before writing any of them in batches. handleMuteComplete gathers expired mutes from both
 * implementations, emails alarms that are still raised, and deletes the mute entries.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ErrorCodeAndDesc;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.kvstore.Operation;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmInstanceManager {
    private static org.apache.logging.log4j.Logger LOG = LogManager.getLogger(AlarmInstanceManager.class);
    private static final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    /**
     * The constructor is private so that getInstance returns the only instance, which is created
     * eagerly when the class loads.
     */
    private AlarmInstanceManager() {}

    private static final AlarmInstanceManager instance = new AlarmInstanceManager();

    public static AlarmInstanceManager getInstance() { return instance; }

    private AlarmInstanceInterface getAlarmInstImpl(CLDBProto.AlarmInstanceConfig aInstCfg) {
        return getAlarmInstImpl(aInstCfg.getAlarmname());
    }

    private AlarmInstanceInterface getAlarmInstImpl(String alarmname) {
        Common.AlarmType alarmtype = AlarmsUtil.getAlarmType(alarmname);
        return getAlarmInstImpl(alarmtype);
    }

    /**
     * Maps an alarm type to its implementation. A null type returns null without logging, while a
     * type outside the four handled cases is logged as an error and also returns null.
     */
    private AlarmInstanceInterface getAlarmInstImpl(Common.AlarmType alarmtype) {

        if (alarmtype == null) {
            return null;
        }

        switch (alarmtype) {
        case NODE_ALARM:                 return NodeAlarmInstanceImpl.getInstance();
        case VOLUME_ALARM:
        case AE_ALARM:
        case CLUSTER_ALARM:              return GeneralAlarmInstanceImpl.getInstance();
        default:
            LOG.error("getAlarmInstImpl: invalid alarm type {}", alarmtype);
        }

        return null;
    }

    /**
     * Both implementations are prepared with the same flag, the general one first. An exception
     * from the general one stops the node one from being attempted.
     */
    public void createAndOpenTables(boolean createTable) throws Exception {
        GeneralAlarmInstanceImpl.getInstance().createAndOpenTables(createTable);
        NodeAlarmInstanceImpl.getInstance().createAndOpenTables(createTable);
    }

    /**
     * Loads the stored instance configs of both implementations, general first, then node.
     */
    public void init() {
        GeneralAlarmInstanceImpl.getInstance().scanAlarmInstanceConfig();
        NodeAlarmInstanceImpl.getInstance().scanAlarmInstanceConfig();
    }

    /**
     * An alarm name whose type has no implementation is reported as not muted, so callers go on to
     * treat the alarm as active.
     */
    public boolean isAlarmInstanceMuted(String alarmname, String instancename) {
        AlarmInstanceInterface aii = getAlarmInstImpl(alarmname);
        if (aii == null) {
            return false;
        }
        return aii.isAlarmInstanceMuted(alarmname, instancename);
    }

    public boolean isAlarmInstanceMuted(CLDBProto.AlarmInstanceConfig aInstCfg) {
        AlarmInstanceInterface aii = getAlarmInstImpl(aInstCfg.getAlarmname());
        if (aii == null) {
            return false;
        }
        return aii.isAlarmInstanceMuted(aInstCfg);
    }

    private String printConfigMsg(CLDBProto.AlarmInstanceConfig aInstCfg) {
        AlarmInstanceInterface aii = getAlarmInstImpl(aInstCfg.getAlarmname());
        if (aii == null) {
            return "";
        }
        return aii.printConfigMsg(aInstCfg);
    }

    /**
     * Returns null both when the type is unknown and when the implementation has no muted entry,
     * so callers cannot tell these cases apart.
     */
    public CLDBProto.AlarmInstanceConfig getMutedAlarmInstance(String alarmname, String instancename) {
        AlarmInstanceInterface aii = getAlarmInstImpl(alarmname);
        if (aii == null) {
            return null;
        }
        return aii.getMutedAlarmInstance(alarmname, instancename);
    }

    /**
     * Records that the alarm fired for this instance. For an unknown type the call is silently
     * dropped.
     */
    public void setAlarmInstanceRaised(String alarmname, String instancename) {
        AlarmInstanceInterface aii = getAlarmInstImpl(alarmname);
        if (aii == null) {
            return;
        }
        aii.setAlarmInstanceRaised(alarmname, instancename);
    }

    /**
     * Counterpart of setAlarmInstanceRaised, and it also does nothing for an unknown alarm type.
     */
    public void clearAlarmInstanceRaised(String alarmname, String instancename) {
        AlarmInstanceInterface aii = getAlarmInstImpl(alarmname);
        if (aii == null) {
            return;
        }
        aii.clearAlarmInstanceRaised(alarmname, instancename);
    }

    /**
     * Writes mute changes in batches of up to 20. The Operation returned by each updateMuteState
     * call is passed into the next one so that the writes accumulate. Once a batch reaches 20, op
     * is reset so the next config starts a fresh Operation.
     */
    private void updateMuteForAlarms(List<CLDBProto.AlarmInstanceConfig> configList) {

        Operation op = null;
        int numOps = 0;
        int numProcessed = 0;

        for (CLDBProto.AlarmInstanceConfig aInstCfg : configList) {
            numOps++;
            numProcessed++;

            boolean skipLogFlush = true;
            // The log is flushed only on the last config of a batch or of the whole list. For
            // example, 45 configs flush at the 20th, 40th and 45th, so the last 5 are not left
            // unflushed.
            if ((numOps >= 20) ||
                    (numProcessed == configList.size())) {
                skipLogFlush = false;
            }
            op = getAlarmInstImpl(aInstCfg).updateMuteState(aInstCfg, op, skipLogFlush);
            if (numOps >= 20) { // max limit
                op = null;
                numOps = 0;
            }
        }
    }

    /**
     * Synchronized so that concurrent requests cannot interleave their batched mute writes.
     */
    public synchronized int updateAlarmInstance(CLDBProto.AlarmUpdateRequest req, CLDBProto.AlarmUpdateResponse.Builder resp) {

        ErrorCodeAndDesc ret = new ErrorCodeAndDesc();
        List<CLDBProto.AlarmInstanceConfig> configList = req.getInstanceUpdate().getInstanceConfigList();
        int status = 0;

        // Every config is validated before anything is written, so one invalid entry rejects the
        // whole request with its status and message, and none of the entries are applied.
        for (CLDBProto.AlarmInstanceConfig aInstCfg : configList) {
            AlarmInstanceInterface.validateAlarmInstances(aInstCfg, ret);
            if (ret.getStatus() != 0) {
                LOG.info("updateAlarmInstance: {}", ret.getDescription());
                resp.setErrMsg(ret.getDescription());
                return ret.getStatus();
            }
        }

        // UpdateMutePeriod is the only operation this method handles. Any other operation is
        // answered with an error message and a nonzero status.
        CLDBProto.AlarmInstanceConfigUpdateOperation oper = req.getInstanceUpdate().getOper();
        switch (oper) {
        case UpdateMutePeriod:
            updateMuteForAlarms(configList);
            break;
        default: {
            String msg = "unsupported operation on alarm instance " + oper;
            LOG.error("updateAlarmInstance: {}", msg);
            status = 22; // EINVAL;
            resp.setErrMsg(msg);
            break;
        }
        }

        return status;
    }

    /**
     * Clears a raised alarm in the background and describes it as muted. The alarm key is built
     * from the alarm name and the uniquifier of the handle found for the composed entity name.
     */
    private void clearAlarmInstance(CLDBProto.AlarmInstanceConfig aInstCfg) {
        String alarmname = aInstCfg.getAlarmname();
        String instancename = AlarmInstanceInterface.composeEntityName(aInstCfg);
        // The duration is the mute length in minutes, written as a plain number, and is used only
        // in the clear description.
        String duration = Integer.toString(aInstCfg.getMutedConfig().getMuteForMinutes());

        Common.AlarmType alarmtype = AlarmsUtil.getAlarmType(alarmname);
        Alarms alarmHandle = AlarmInstanceInterface.getAlarmHandle(alarmtype, instancename);
        if (alarmHandle == null) {
            String msg = "Got null handle for alarm " + alarmname + "@" + instancename;
            LOG.error("clearAlarmInstance: {}", msg);
            return;
        }

        AlarmKey alarmkey = null;
        try {
           // AlarmKey throws when the name resolves to no known alarm. In that case the clear is
           // abandoned after logging.
           alarmkey = new AlarmKey(alarmname, alarmHandle.getUniquifier());
        } catch (AlarmNotFound e) {
           String msg = "Invalid alarm " + alarmname + "@" + instancename;
           LOG.error("clearAlarmInstance: {}, uniquifier: {}", msg, alarmHandle.getUniquifier());
           return;
        }

        String desc = "Alarm muted for duration " + duration;
        alarmHandle.clearAlarmInBackGround(alarmkey, null, desc, desc);
    }

    public void unMuteAlarmInstance(String alarmname, String instancename) {
        // Unlike the mute queries, this dereferences the implementation directly, so the alarm
        // name must map to a handled type.
        getAlarmInstImpl(alarmname).unMuteAlarmInstance(alarmname, instancename);
    }

    // An entity may have alarms from multiple alarm types
    // So delete one type of alarms, without affecting the rest of the alarms for the same entity
    public void deleteAlarmsForEntity(String entityName, Common.AlarmType alarmtype) {
        getAlarmInstImpl(alarmtype).deleteAlarmsForEntity(entityName, alarmtype);
    }

    /**
     * Always goes to the general implementation, whatever alarmType is passed.
     */
    public void deleteAlarmsForEntityId(Integer entityId, Common.AlarmType alarmType) {
        GeneralAlarmInstanceImpl.getInstance().deleteAlarmsForEntityId(entityId, alarmType);
    }

    private void deleteAlarmEntity(CLDBProto.AlarmInstanceConfig aInstCfg) {
        Common.AlarmType alarmtype = AlarmsUtil.getAlarmType(aInstCfg.getAlarmname());
        getAlarmInstImpl(alarmtype).deleteAlarmEntity(aInstCfg);
    }

    /**
     * Builds the entity key as the name, a colon and a type digit. For example, name "x" with type
     * true gives "x:1", and with type false gives "x:0".
     */
    public String getAeEntityKey(CLDBProto.AeKey aekey) {
        String entityname = aekey.getName() + ":";

        if (aekey.getType()) {
            entityname += "1";
        } else {
            entityname += "0";
        }

        return entityname;
    }

    /**
     * The node entries come first and the general entries are appended, using addAll on the list
     * that the node implementation returns.
     */
    public List<CLDBProto.AlarmInstanceConfig> getList() {

        List<CLDBProto.AlarmInstanceConfig> msgList = NodeAlarmInstanceImpl.getInstance().getList();
        msgList.addAll(GeneralAlarmInstanceImpl.getInstance().getList());
        return msgList;
    }

    public List<CLDBProto.AlarmInstanceConfig> getList(Common.AlarmType alarmtype) {
        return getAlarmInstImpl(alarmtype).getAlarmsOfType(alarmtype);
    }

    public List<CLDBProto.AlarmInstanceConfig> getAlarmsForEntity(String entityName, Common.AlarmType alarmtype) {
        return getAlarmInstImpl(alarmtype).getAlarmsForEntity(entityName, alarmtype);
    }

    /**
     * Combines the expired mutes of both implementations in the same order as getList, node
     * entries first.
     */
    public List<CLDBProto.AlarmInstanceConfig> getMuteExpiredList() {
        List<CLDBProto.AlarmInstanceConfig> msgList = NodeAlarmInstanceImpl.getInstance().getMuteExpiredList();
        msgList.addAll(GeneralAlarmInstanceImpl.getInstance().getMuteExpiredList());
        return msgList;
    }

    public void handleMuteComplete() {
        List<CLDBProto.AlarmInstanceConfig> mutedAlarms = getMuteExpiredList();
        for (CLDBProto.AlarmInstanceConfig aInstCfg : mutedAlarms) {
            // We need to raise the alarm, if it has been raised during mute period
            if ((aInstCfg.getMutedConfig()).hasRaiseTimeStamp()) {
                postProcessAlarmRaise(aInstCfg);
            }
            // The mute entry is deleted whether or not an alarm email was sent, so each expired
            // mute is handled only once.
            deleteAlarmEntity(aInstCfg);
        }
    }

    /**
     * Re-announces an alarm that fired while it was muted. The email is sent only when a handle
     * and key can be resolved, the alarm is still in the raised state for this instance id, and a
     * stored alarm message exists. Otherwise the method returns quietly or after logging.
     */
    private void postProcessAlarmRaise(CLDBProto.AlarmInstanceConfig aInstCfg) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("postProcessAlarmRaise: AlarmInstanceConfig: {}", printConfigMsg(aInstCfg));
        }

        String alarmName = aInstCfg.getAlarmname();
        String entityName = aInstCfg.getEntityname();
        Common.AlarmType alarmtype = AlarmsUtil.getAlarmType(alarmName);

        Alarms alarmsHandle = AlarmInstanceInterface.getAlarmHandle(alarmtype, entityName);
        if (alarmsHandle == null) {
            LOG.error("postProcessAlarmRaise: could not postprocess mute expiry for {}", entityName);
            return;
        }
        AlarmKey alarmKey = null;

        try {
            alarmKey = new AlarmKey(alarmName, alarmsHandle.getUniquifier());
        } catch (AlarmNotFound e) {
            LOG.error("postProcessAlarmRaise: could not postprocess mute expiry for {}", entityName);
            return;
        }

        Integer instanceId = AlarmInstanceInterface.getInstanceId(aInstCfg);

        // An alarm that cleared during the mute period sends no email once the mute ends.
        if (alarmsHandle.getAlarmState(alarmKey , instanceId) == false) {
            return;
        }

        Common.AlarmMsg alarmMsg = alarmsHandle.getAlarmMsg(alarmKey);
        if (alarmMsg == null) {
            return;
        }

        String desc = alarmMsg.getAlarmDesc();
        String logMsg = alarmsHandle.getAlarmInstanceDesc(true, desc);
        String emailMsg = alarmsHandle.composeEmailMessage(alarmKey, instanceId, desc, logMsg);

        // The composed message uses "; " as a separator, and each one is turned into a line break
        // for the email body.
        CLDBServerHolder.getInstance().getEmailManager().sendAlarmEmail(alarmsHandle, alarmKey, emailMsg.replaceAll("; ", "\n"));
    }
}
