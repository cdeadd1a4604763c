/*
 * Handles the CLDB side of alarm requests: raising and clearing alarms, looking them up, and
 * adding, editing, deleting or listing pluggable alarm definitions. Update requests are first
 * validated and then routed by alarm type to the cluster alarm handle or to the alarm handle of a
 * server, volume or AE, where each AlarmKey is built with that handle's uniquifier. Lookups either
 * build one summary message per alarm across every entity, take pre-sorted lists, or query single
 * entities. They then apply an optional time-frame filter and paging, in that order. All alarm
 * state is reached through the CLDBServerHolder singleton; the class itself keeps only a logger.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.AeMap;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ErrorCodeAndDesc;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.listsorter.AlarmsAndRaisedAlarmSorter;
import com.galvitor.fs.cldb.listsorter.AlarmsInstanceConfigSorter;
import com.galvitor.fs.cldb.listsorter.AlarmsSorter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmsUtil {

  private static final Logger LOG = LogManager.getLogger(AlarmsUtil.class);

  /**
   * Goes through the enum's string form, so an AlarmId such as NODE_ALARM_DISK_FAILURE resolves to
   * NODE_ALARM.
   */
  public static Common.AlarmType getAlarmType(Common.AlarmId alarmId) {
    return AlarmsUtil.getAlarmType(alarmId.toString());
  }

  public static Common.AlarmType getAlarmType(String alarmname) {
  // Splits into at most three parts, so only the first two underscore-separated words decide the
  // type. For example "volume_alarm_quota_exceeded" upper-cases to VOLUME_ALARM_QUOTA_EXCEEDED and
  // splits into VOLUME, ALARM and QUOTA_EXCEEDED, giving VOLUME_ALARM. Upper-casing first lets
  // lower-case names match. The name needs at least one underscore so that index 1 exists.
  String name[] = alarmname.toUpperCase().split("_", 3);
  String neededAlarmType = name[0] + "_" + name[1]; 
    for(Common.AlarmType at : Common.AlarmType.values()) {  
      if(at.name().equals(neededAlarmType)) {
        return at;
      }   
    }   
    // Reached when the two-word prefix matches no AlarmType constant, so callers must handle null.
    return null;
  }  
 
  /**
   * Applies one raise or clear message to a single alarm handle. The key is built with that
   * handle's uniquifier, so the same message can be replayed on many handles during bulk updates.
   * When the message names no specific alarm, every alarm on the handle is set to the requested
   * state. The returned status comes from raiseAlarm or clearAlarm; the all-alarms path always
   * returns true. AlarmNotFound from the handle propagates to the caller.
   */
  public static boolean updateAlarms(Alarms alarmObj, Common.AlarmMsg alarmMsg) throws AlarmNotFound {

    AlarmKey alarmKey = new AlarmKey(alarmMsg, alarmObj.getUniquifier());

    boolean status = true;
    if (alarmMsg.getAlarmState()) {
      if (alarmKey.hasAlarm()) {
        status = alarmObj.raiseAlarm(alarmKey, null, alarmMsg.getAlarmDesc(), null);
      } else {
        alarmObj.updateAllAlarms(true);
      }
    } else {
      if (alarmKey.hasAlarm()) {
        status = alarmObj.clearAlarm(alarmKey, null, null);
      } else {
        alarmObj.updateAllAlarms(false);
      }
    }
    return status;
  }

  // NB: setFlag, setDurationSec, rollupTimePeriodSec, setFsId, setVolId
  // are ignored
  public static CLDBProto.AlarmUpdateResponse.Builder updateAlarms(CLDBProto.AlarmUpdateRequest req) throws Exception {

    CLDBProto.AlarmUpdateResponse.Builder resp = CLDBProto.AlarmUpdateResponse.newBuilder();

    AlarmKey alarmKey = null;
    int err = 0;

    try {
      // Alarm instance updates ?
      if(req.hasInstanceUpdate()) {
        LOG.debug("Alarm inst updates count {}", req.getInstanceUpdate().getInstanceConfigCount());
        // The instance manager writes its own fields into resp; its return value becomes the
        // response status.
        err = AlarmInstanceManager.getInstance().updateAlarmInstance(req, resp);
      } else if (req.hasConfigUpdate() && req.getConfigUpdate()) {
        AlarmsSummary alarmsSummaryObj = CLDBServerHolder.getInstance().getAlarmsSummaryHandle();
        for (Common.AlarmMsg alarmMsg : req.getAlarmsList()) {
          // The key has no uniquifier because alarm config is kept per alarm in the summary, not
          // per entity.
          alarmsSummaryObj.updateAlarmConfig(new AlarmKey(alarmMsg, null), alarmMsg.getAlarmConfigMsg());
        }
      } else {
        // Standard alarm code

        if (req.getAlarmsCount() != 0) {
          // Shared by every validation call; isValidAlarmMsg resets it at the start, so it holds
          // only the first failing message's code and text.
          ErrorCodeAndDesc ret = new ErrorCodeAndDesc();
          // First we validate no fake alarms are there!
          for (Common.AlarmMsg alarmMsg : req.getAlarmsList()) {
            // Checks every message before any is applied, so a bad entity name rejects the whole
            // batch with no partial update. The early return skips the final setStatus and keeps
            // the validation status and error message.
            if (!AlarmsUtil.isValidAlarmMsg(alarmMsg, ret)) {
              resp.setStatus(ret.getStatus()).setErrMsg(ret.getDescription());
              return resp;
            }
          }
          // OK. All messages are valid. We are good to go
          for (Common.AlarmMsg alarmMsg : req.getAlarmsList()) {
            Common.AlarmType alarmType = alarmMsg.getAlarmType();

            if (alarmType == Common.AlarmType.CLUSTER_ALARM) {

              // Cluster alarms have one handle and ignore the entity field.
              updateAlarms(CLDBServerHolder.getInstance().getAlarmHandle(), alarmMsg);

            } else if (alarmType == Common.AlarmType.NODE_ALARM) {

              // A missing or empty entity means every server in the topology gets the update.
              if (!alarmMsg.hasAlarmEntity() || alarmMsg.getAlarmEntity().isEmpty()) {
                // bulk update
                for (Server s : CLDBServerHolder.getInstance().getTopologyHandle().getServers()) {
                  updateAlarms(s.getAlarmHandle(), alarmMsg);
                }
              } else {
                Server s = CLDBServerHolder.getInstance().getTopologyHandle().getServer(alarmMsg.getAlarmEntity());
                if (s != null) {
                  updateAlarms(s.getAlarmHandle(), alarmMsg);
                } else {
                  // Reached only if the server disappeared after validation; the loop still goes
                  // on with the remaining messages.
                  err = 2; // ENOENT
                }
              }


            } else if (alarmType == Common.AlarmType.VOLUME_ALARM) {

              // A missing or empty entity applies the update to every volume id in the volume map.
              // Ids whose in-memory info is gone are skipped.
              if (!alarmMsg.hasAlarmEntity() || alarmMsg.getAlarmEntity().isEmpty()) {
                // bulk update
                List<Integer> volIds = CLDBServerHolder.getInstance().getVolumeMap().getVolumeIds();
                for (Integer vId : volIds) {
                  VolumeInfoInMemory volInfo = CLDBServerHolder.getInstance().getVolumeMap().getVolumeInfoInMemory(vId);
                  if (volInfo == null) {
                    continue;
                  }
                  VolumeAlarms vAlarm = volInfo.getAlarmHandle();
                  updateAlarms(vAlarm, alarmMsg);
                }
              } else {
                VolumeInfoInMemory vm = null;
                String entity = alarmMsg.getAlarmEntity();
                // Entities of the form volID:<number> are looked up by id and anything else by
                // volume name. For example "volID:42" takes the text after the first colon, "42",
                // and looks up volume 42. "volID:abc" fails to parse, leaves vm null and records
                // error 2.
                if (entity.startsWith("volID:")) {
                  try {
                    String idStr = entity.substring(entity.indexOf(":") + 1);
                    int volID = Integer.parseInt(idStr);
                    vm = CLDBServerHolder.getInstance().getVolumeMap().getVolumeInfoInMemory(volID);
                  } catch (NumberFormatException e) {
                    // not a number: vm stays null
                  }
                } else {
                  vm = CLDBServerHolder.getInstance().getVolumeMap().getVolumeInfoInMemoryFromName(entity);
                }
                if (vm != null) {
                  updateAlarms(vm.getAlarmHandle(), alarmMsg);
                } else {
                  err = 2; // ENOENT
                }
              }

            }
            else if(alarmType == Common.AlarmType.AE_ALARM) {
              // With no entity, every AE in the AE map is updated. Keys whose in-memory info is
              // missing are skipped.
              if (!alarmMsg.hasAlarmEntity() || alarmMsg.getAlarmEntity().isEmpty()) {
                // bulk update
                for (CLDBProto.AeProperties aeProps : CLDBServerHolder.getInstance().getAeMap().getAeList()) {

                  CLDBProto.AeKey aeKey = aeProps.getAeKey();
                  AeMap.AeInfoInMemory aeInfo = CLDBServerHolder.getInstance().getAeMap().getAeInfoInMemory(aeKey);
                  if (aeInfo == null) {
                    continue;
                  }
                  AeAlarms aeAlarm = aeInfo.getAlarmHandle();
                  updateAlarms(aeAlarm, alarmMsg);
                }
              } else {
                // The entity is "name" or "name:type". For example "eng:g" gives name eng with
                // type true, while "eng" and "eng:u" both give type false. Validation has already
                // rejected other suffixes.
                String aeName = alarmMsg.getAlarmEntity();
                boolean aeType = false;
                String aeNameType[] = aeName.split(":");
                if(aeNameType.length == 2) {
                  aeName = aeNameType[0];
                  String aeTypeStr = aeNameType[1];
                  if(aeTypeStr.equals("g")) {
                    aeType = true;
                  }
                } 
                CLDBProto.AeKey aeKey = CLDBProto.AeKey.newBuilder().setName(aeName).setType(aeType).build();
                AeMap.AeInfoInMemory am = CLDBServerHolder.getInstance().getAeMap().getAeInfoInMemory(aeKey);
                if (am != null) {
                  updateAlarms(am.getAlarmHandle(), alarmMsg);
                }
                else {
                  err = 2; // ENOENT
                }
              }
            }
          }
        } else {
          // No alarm messages means a bulk state change: the cluster handle is updated first, then
          // every node, volume and AE listed in the alarms summary. Entities listed there but no
          // longer present in topology or maps are skipped.
          boolean alarmState = req.getBulkState();
          Alarms alarmsObj = CLDBServerHolder.getInstance().getAlarmHandle();
          alarmsObj.updateAllAlarms(alarmState);

          AlarmsSummary alarmsSummaryObj = CLDBServerHolder.getInstance().getAlarmsSummaryHandle();
          List<String> hostNames = alarmsSummaryObj.getNodeList();
          for (String host : hostNames) {
            Server s = CLDBServerHolder.getInstance().getTopologyHandle().getServer(host);
            if (s == null) {
              continue;
            }
            s.getAlarmHandle().updateAllAlarms(alarmState);
          }

          List<Integer> volumeIds = alarmsSummaryObj.getVolumeList();
          for (Integer vId : volumeIds) {
            VolumeInfoInMemory volInfo = CLDBServerHolder.getInstance().getVolumeMap().getVolumeInfoInMemory(vId);
            if (volInfo == null) {
              continue;
            }
            VolumeAlarms vAlarm = volInfo.getAlarmHandle();
            vAlarm.updateAllAlarms(alarmState);
          }

            List<CLDBProto.AeKey> aeKeys = alarmsSummaryObj.getAeList();
            for (CLDBProto.AeKey aeKey : aeKeys) {
              AeMap.AeInfoInMemory aeInfo = CLDBServerHolder.getInstance().getAeMap().getAeInfoInMemory(aeKey);
              if (aeInfo == null) {
                continue;
              }
              AeAlarms aeAlarm = aeInfo.getAlarmHandle();
              aeAlarm.updateAllAlarms(alarmState);
            }

        }
      }
    } catch (AlarmNotFound e) {
      // Mapped to EINVAL for the caller; any error recorded earlier in err is overwritten.
      err = 22; // EINVAL
    }
    resp.setStatus(err);
    return resp;
  }

  // returns true if the input alarm message is valid
  // if its not valid it returns false and sets a correct error code
  // and description in the input returnObj
  private static boolean isValidAlarmMsg(Common.AlarmMsg alarmMsg, ErrorCodeAndDesc returnObj) {
    // Cluster alarms and any other type fall to the default case and always pass; only node,
    // volume and AE entities are checked for existence.
    Common.AlarmType alarmType = alarmMsg.getAlarmType();
    // Reset first because the same object is reused across the messages of one request.
    returnObj.init();

    // validate that all the 
    // nodes/volumes/AEs are present in the system 
    switch(alarmType) {
      case NODE_ALARM:
	if(!alarmMsg.hasAlarmEntity() || alarmMsg.getAlarmEntity().isEmpty()) {
	  // legal. Its a bulk update
	  break;
	}
        Server s = CLDBServerHolder.getInstance().getTopologyHandle().getServer(alarmMsg.getAlarmEntity());
        if (s == null) {
	  // Error 2 stands for a missing entity, matching the ENOENT code used in updateAlarms.
	  returnObj.setValues(2, "file server " + alarmMsg.getAlarmEntity() + " not found");
        }
	break;

      case VOLUME_ALARM:
  	if(!alarmMsg.hasAlarmEntity() || alarmMsg.getAlarmEntity().isEmpty()) {
  	  // legal. Its a bulk update
  	  break;
  	}
	// Uses the same volID:<number> versus name rule as updateAlarms, so an entity that passes here
	// resolves the same way there.
	VolumeInfoInMemory vm = null;
	String entity = alarmMsg.getAlarmEntity();
	if (entity.startsWith("volID:")) {
	  try {
	    String idStr = entity.substring(entity.indexOf(":") + 1);
	    int volID = Integer.parseInt(idStr);
	    vm = CLDBServerHolder.getInstance().getVolumeMap().getVolumeInfoInMemory(volID);
	  } catch (NumberFormatException e) {
	    // not a number: vm stays null
	  }
	} else {
	  vm = CLDBServerHolder.getInstance().getVolumeMap().getVolumeInfoInMemoryFromName(entity);
	}
	if (vm == null) {
	  returnObj.setValues(2, "volume " + alarmMsg.getAlarmEntity() + " not found");
	}
	break;

      case AE_ALARM:
  	if(!alarmMsg.hasAlarmEntity() || alarmMsg.getAlarmEntity().isEmpty()) {
  	  // legal. Its a bulk update
  	  break;
  	}
	String aeName = alarmMsg.getAlarmEntity();
	// Defaults to user type when no ":type" suffix is given.
	String aeType = "u";
	String aeNameType[] = aeName.split(":");
	if(aeNameType.length > 2) {
	  // With more than two colon-separated parts the error is recorded, and the lookup below still
	  // runs with the full entity as the name and may overwrite this error with a not-found error.
	  returnObj.setValues(22, "invalid AE " + aeName + ". Expected format aename:aetype");
	}
	if(aeNameType.length == 2) {
	  aeName = aeNameType[0];
	  aeType = aeNameType[1];
	  if(aeType == null || (!aeType.equals("u") && !aeType.equals("g"))) {
	    returnObj.setValues(22, "invalid AE type " + aeType + " for ae " + aeName + ". Expected values u or g");
	  }
	}
	// Only "g" maps to the group flag; "u" and the default both map to false.
	CLDBProto.AeKey aeKey = CLDBProto.AeKey.newBuilder().setName(aeName).setType(aeType.equals("g") ? true : false).build();
	AeMap.AeInfoInMemory am = CLDBServerHolder.getInstance().getAeMap().getAeInfoInMemory(aeKey);
	if (am == null) {
	  returnObj.setValues(2, "ae " + alarmMsg.getAlarmEntity() + " not found");
	}
	break;

      default:
    }

    // Any setValues call above with a nonzero code makes the message invalid.
    return returnObj.getStatus() == 0;
  }

  /**
   * Builds one summary AlarmMsg for an alarm across all entities of its type, using the name,
   * group and config from the summary. The type is chosen by the key's string prefix. The caller's
   * alarmKey is re-initialised in place with each entity's uniquifier while looping, so it ends up
   * keyed to the last entity visited. A key whose string matches no prefix gets only name, group
   * and config, with no type or state.
   */
  private static Common.AlarmMsg lookupAlarmSummary(AlarmsSummary alarmsSummaryObj, AlarmKey alarmKey) {

    Common.AlarmMsg.Builder builder = Common.AlarmMsg.newBuilder();
    builder.setAlarmName(alarmKey.getAlarmName());
    String alarmGrp = AlarmGroups.getInstance().getGroupForAlarm(alarmKey.getAlarmId());
    if(alarmGrp != null) {
      builder.setGroupName(alarmGrp);
    }
    builder.setAlarmConfigMsg(alarmsSummaryObj.getAlarmConfig(alarmKey.getAlarmId()));

    String alarmStr = alarmKey.toString();
    if (alarmStr.startsWith("CLUSTER_")) {
      Alarms clusterAlarm = CLDBServerHolder.getInstance().getAlarmHandle();
      // Pluggable alarms have no enum id, so the key is rebuilt from the name; built-in alarms are
      // rebuilt from their enum id.
      if (alarmKey.getAlarmEnumId() == null) {
        alarmKey.reInit(alarmKey.getAlarmName(), clusterAlarm.getUniquifier());
      } else {
        alarmKey.reInit(alarmKey.getAlarmEnumId(), clusterAlarm.getUniquifier());
      }
      builder.setAlarmType(Common.AlarmType.CLUSTER_ALARM);
      Common.AlarmMsg alarmMsg = clusterAlarm.getAlarmMsg(alarmKey);
      // A missing message counts as not raised. Timestamp and description are copied only when
      // raised, because alarmMsg may be null otherwise.
      boolean state = alarmMsg != null ? alarmMsg.getAlarmState() : false;
      builder.setAlarmState(state);

      if (state) {
        builder.setAlarmTimeStamp(alarmMsg.getAlarmTimeStamp());
        builder.setAlarmDesc(alarmMsg.getAlarmDesc());
      }
    } 
    else if (alarmStr.startsWith("NODE_")) {
      // Counts nodes where the alarm is raised and a message exists, keeping the newest timestamp.
      // For example, raised on three nodes at 100, 250 and 180 gives state true, timestamp 250 and
      // "Raised on 3 node(s)". No raised node gives state false and no timestamp.
      builder.setAlarmType(Common.AlarmType.NODE_ALARM); 
      int count = 0;
      long timeStamp = 0;
      List<String> hostNames = alarmsSummaryObj.getNodeList();

      for (String host : hostNames) {
        Server s = CLDBServerHolder.getInstance().getTopologyHandle().getServer(host);
        if (s == null) {
          continue;
        }
        NodeAlarms nAlarm = s.getAlarmHandle();
        if (alarmKey.getAlarmEnumId() == null) {
          alarmKey.reInit(alarmKey.getAlarmName(), nAlarm.getUniquifier());
        } else {
          alarmKey.reInit(alarmKey.getAlarmEnumId(), nAlarm.getUniquifier());
        }
        if (nAlarm.getAlarmState(alarmKey, null)) {
          Common.AlarmMsg msg = nAlarm.getAlarmMsg(alarmKey);
          // A raised state without a stored message is not counted.
          if (msg == null) {
            continue;
          }
          count++;

          if (msg.getAlarmTimeStamp() > timeStamp) {
            timeStamp = msg.getAlarmTimeStamp();
          }
        }
      }
      if (count != 0) {
        builder.setAlarmState(true);
        builder.setAlarmTimeStamp(timeStamp);
        builder.setAlarmDesc("Raised on " + count + " node(s)"); 
      } else {
        builder.setAlarmState(false);
      }
    } 
    else if (alarmStr.startsWith("VOLUME_")) {
      // Same counting as for nodes, over the volume ids the summary lists; volumes missing from
      // the volume map are skipped.
      builder.setAlarmType(Common.AlarmType.VOLUME_ALARM); 
      int count = 0;
      long timeStamp = 0;
      List<Integer> volumeIds = alarmsSummaryObj.getVolumeList();
      for (Integer vId : volumeIds) {
        VolumeInfoInMemory volInfo = CLDBServerHolder.getInstance().getVolumeMap().getVolumeInfoInMemory(vId);
        if (volInfo == null) {
          continue;
        }
        VolumeAlarms vAlarm = volInfo.getAlarmHandle();
        if (alarmKey.getAlarmEnumId() == null) {
          alarmKey.reInit(alarmKey.getAlarmName(), vAlarm.getUniquifier());
        } else {
          alarmKey.reInit(alarmKey.getAlarmEnumId(), vAlarm.getUniquifier());
        }
        if (vAlarm.getAlarmState(alarmKey)) {
          Common.AlarmMsg msg = vAlarm.getAlarmMsg(alarmKey);
          if (msg == null) {
            continue;
          }
          count++;

          if (msg.getAlarmTimeStamp() > timeStamp) {
            timeStamp = msg.getAlarmTimeStamp();
          }
        }
      }
      if (count != 0) {
        builder.setAlarmState(true);
        builder.setAlarmTimeStamp(timeStamp);
        builder.setAlarmDesc("Raised on " + count + " volume(s)"); 
      } else {
        builder.setAlarmState(false);
      }
    }
    else if (alarmStr.startsWith("AE_")) {
      // Same counting over the AE keys listed in the summary; the description calls them
      // User/Group entries.
      builder.setAlarmType(Common.AlarmType.AE_ALARM); 
      int count = 0;
      long timeStamp = 0;
      List<CLDBProto.AeKey> aeKeys = alarmsSummaryObj.getAeList();
      for (CLDBProto.AeKey aeKey : aeKeys) {
        AeMap.AeInfoInMemory aeInfo = CLDBServerHolder.getInstance().getAeMap().getAeInfoInMemory(aeKey);
        if (aeInfo == null) {
          continue;
        }
        AeAlarms aeAlarm = aeInfo.getAlarmHandle();
        if (alarmKey.getAlarmEnumId() == null) {
          alarmKey.reInit(alarmKey.getAlarmName(), aeAlarm.getUniquifier());
        } else {
          alarmKey.reInit(alarmKey.getAlarmEnumId(), aeAlarm.getUniquifier());
        }
        if (aeAlarm.getAlarmState(alarmKey)) {
          Common.AlarmMsg msg = aeAlarm.getAlarmMsg(alarmKey);
          if (msg == null) {
            continue;
          }
          count++;

          if (msg.getAlarmTimeStamp() > timeStamp) {
            timeStamp = msg.getAlarmTimeStamp();
          }
        }
      }
      if (count != 0) {
        builder.setAlarmState(true);
        builder.setAlarmTimeStamp(timeStamp);
        builder.setAlarmDesc("Raised on " + count + " User/Group(s)");
      } else {
        builder.setAlarmState(false);
      }
    }
    return builder.build();
  }

  /**
   * Builds a single debug line listing only the request fields that are set; the caller runs it
   * only when debug logging is on, so the string is not built otherwise.
   */
  private static void printAlarmLookupRequest(CLDBProto.AlarmLookupRequest req)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("AlarmLookupRequest: ");
    if (req.getAlarmsCount() > 0) {
      sb.append("Input AlarmList Size: ");
      sb.append(req.getAlarmsCount());
    }
    if (req.hasSummary()) {
      sb.append("Summary: ");
      sb.append(req.getSummary());
    }
    if (req.hasLimiter()) {
      sb.append("Limiter : Start: ");
      sb.append(req.getLimiter().getStart());
      sb.append(" Limit: ");
      sb.append(req.getLimiter().getLimit());
    }
    if (req.hasSortKey()) {
      sb.append("SortKey: ");
      sb.append(req.getSortKey());
    }
    if (req.hasClearedAlarmsOnly()) {
      sb.append("ClearedAlarmsOnly: ");
      sb.append(req.getClearedAlarmsOnly());
    }
    if (req.hasMutedAlarmsOnly()) {
      sb.append("MutedAlarmsOnly: ");
      sb.append(req.getMutedAlarmsOnly());
    }
    if (req.hasSortDescending()) {
      sb.append("SortDescending: ");
      sb.append(req.getSortDescending());
    }
    if (req.hasMutedAndRaisedAlarms()) {
      sb.append("MutedAndRaisedAlarms: ");
      sb.append(req.getMutedAndRaisedAlarms());
    }
    if (req.hasNeedAlarmCount()) {
      sb.append("NeedAlarmCount: ");
      sb.append(req.getNeedAlarmCount());
    }
    if (req.hasSummaryEntitiesCount()) {
      sb.append("SummaryEntitiesCount: ");
      sb.append(req.getSummaryEntitiesCount());
    }

    LOG.debug(sb);
  }

  // NB: setFlag, setDurationSec, rollupTimePeriodSec, setFsId, setVolId
  // are ignored
  public static CLDBProto.AlarmLookupResponse.Builder lookupAlarms(CLDBProto.AlarmLookupRequest req) throws Exception {
    if (LOG.isDebugEnabled()) {
      printAlarmLookupRequest(req);
    }

    CLDBProto.AlarmLookupResponse.Builder resp = CLDBProto.AlarmLookupResponse.newBuilder();

    // Alarms are sorted by name unless the request gives a sort key.
    CLDBProto.ListSortKey sortByKey = CLDBProto.ListSortKey.AlarmName;
    if (req.hasSortKey()) {
      sortByKey = req.getSortKey();
    }

    // A null filter list means "no filtering", which lets each branch skip the filter step.
    List<CLIProto.Filter> filters = (req.getFilterCount() == 0? null : req.getFilterList());
    AlarmsFilterUtil filterWrapper = new AlarmsFilterUtil();
    
    try {
      // summary ?
      if (req.hasSummary() && req.getSummary()) {
        // When an entity count is given, the top-entities view replaces the per-alarm summary.
        if(req.hasSummaryEntitiesCount()) {
          Alarms.fillTopAlarmEntities(req, resp);
        } else {
          AlarmsSummary alarmsSummaryObj = CLDBServerHolder.getInstance().getAlarmsSummaryHandle();

          // One summary entry is built for every built-in AlarmId and then for every pluggable
          // alarm key, each kept only if it passes the filters.
          for (Common.AlarmId alarmId : Common.AlarmId.values()) {
            Common.AlarmMsg amsg = lookupAlarmSummary(alarmsSummaryObj, new AlarmKey(alarmId, null));
            if (filters == null || filterWrapper.applyAlarmMsgFilter(amsg, filters)) {
              resp.addAlarms(amsg);
            }
          }
          PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();

          for (String alarmId: pluggableAlarms.getAlarmKeys()) {
            Common.AlarmMsg amsg = lookupAlarmSummary(alarmsSummaryObj, new AlarmKey(alarmId, null));
            if (filters == null || filterWrapper.applyAlarmMsgFilter(amsg, filters)) {
              resp.addAlarms(amsg);  
            }
          }
        }
      } else if (req.getAlarmsCount() == 0) {
                List<Common.AlarmMsg> alarms;
                // List mode picks the first matching flag in this order: cleared only, muted only,
                // muted and raised, then plain raised alarms. When alarm history is disabled, the
                // cleared-only flag is ignored and the later flags decide.
                if (req.hasClearedAlarmsOnly() && req.getClearedAlarmsOnly() && !CLDBConfigurationHolder.getInstance().isAlarmHistoryDisabled()) {
                    alarms = ClearedAlarms.getInstance().getList();
                    if (filters != null) {
                        alarms = filterWrapper.filterAlarmMsg(alarms, filters);
                    }
                    // Cleared alarms are sorted after filtering. The other lists come pre-sorted
                    // from their sorters and are filtered afterwards, which keeps their order.
                    AlarmsSorter.getInstance().sortList(alarms, sortByKey);
                    resp.addAllAlarms(alarms);
                    if (req.hasNeedAlarmCount() && req.getNeedAlarmCount()) {
                        resp.setAlarmCount(alarms.size());
                    }
                } else if (req.hasMutedAlarmsOnly() && req.getMutedAlarmsOnly()) {
                    List<CLDBProto.AlarmInstanceConfig> cfgList = AlarmsInstanceConfigSorter.getInstance().getSortedList(sortByKey);
                    if (filters != null) {
                        cfgList = filterWrapper.filterAlarmInstanceConfig(cfgList, filters);
                    }
                    resp.addAllAlarmInstanceConfig(cfgList);
                    if (req.hasNeedAlarmCount() && req.getNeedAlarmCount()) {
                        resp.setAlarmCount(cfgList.size());
                    }
                } else if (req.hasMutedAndRaisedAlarms() && req.getMutedAndRaisedAlarms()) {
                    List<CLDBProto.MutedAndRaisedAlarmsConfig> mutedAndRaised =
                        AlarmsAndRaisedAlarmSorter.getInstance().getSortedList(sortByKey);
                    if (filters != null) {
                        mutedAndRaised = filterWrapper.filterMutedAndRaisedAlarms(mutedAndRaised, filters);
                    }
                    resp.addAllMutedAndRaisedAlarms(mutedAndRaised);
                    if (req.hasNeedAlarmCount() && req.getNeedAlarmCount()) {
                        resp.setAlarmCount(mutedAndRaised.size());
                    }
                } else {
                    List<Common.AlarmMsg> sortedAlarms = AlarmsSorter.getInstance().getSortedList(sortByKey);
                    if (filters != null) {
                        sortedAlarms = filterWrapper.filterAlarmMsg(sortedAlarms, filters);
                    }
                    resp.addAllAlarms(sortedAlarms);
                    if (req.hasNeedAlarmCount() && req.getNeedAlarmCount()) {
                        resp.setAlarmCount(sortedAlarms.size());
                    }
                }
            } else {
        for (Common.AlarmMsg alarmMsg : req.getAlarmsList()) {

          // Handle in memory questions here
          if (!AlarmsUtil.isAlarmEntityPresent(alarmMsg)) {
            if (alarmMsg.hasAlarmName()) {
              Alarms.fillAlarmLookupResponse(req, alarmMsg.getAlarmName(), resp);
            } else if (alarmMsg.hasAlarmType()) {
              Alarms.fillAlarmLookupResponse(req, alarmMsg.getAlarmType(), resp);
            }

            if (req.hasNeedAlarmCount() && req.getNeedAlarmCount()) {
              resp.setAlarmCount(getAlarmCount(req, resp));
            }
            continue;
          }

          // Handle questions in a context
          Common.AlarmType alarmType = alarmMsg.getAlarmType();

          if (alarmType == Common.AlarmType.CLUSTER_ALARM) {
            // A cluster alarm with an entity has no per-entity context, so the request ends with
            // status 22. Entries added for earlier messages remain in the response.
            throw new AlarmNotFound("Alarm not found.");

          } else if (alarmType == Common.AlarmType.NODE_ALARM) {
            // lookup for specific host
            if (alarmMsg.hasAlarmEntity()) {
              // An unknown host is skipped silently and adds nothing.
              Server fs = CLDBServerHolder.getInstance().getTopologyHandle().getServer(alarmMsg.getAlarmEntity());
              if (fs != null) {
                fillAlarmLookupResponse(req, fs.getAlarmHandle(), alarmMsg.getAlarmName(), resp);

                if (req.hasNeedAlarmCount() && req.getNeedAlarmCount()) {
                  resp.setAlarmCount(getAlarmCount(req, resp));
                }
              }
            }

          } else if (alarmType == Common.AlarmType.VOLUME_ALARM) {
            if (alarmMsg.hasAlarmEntity()) {
              String volName = alarmMsg.getAlarmEntity();

              // Here the entity is taken only as a volume name; the volID: form used in updates is
              // not parsed.
              VolumeInfoInMemory volInfo = CLDBServerHolder.getInstance().getVolumeMap().getVolumeInfoInMemoryFromName(volName);
              if (volInfo == null) {
                continue;
              }

              Alarms alarmObj = volInfo.getAlarmHandle();
              fillAlarmLookupResponse(req, alarmObj, alarmMsg.getAlarmName(), resp);

              if (req.hasNeedAlarmCount() && req.getNeedAlarmCount()) {
                resp.setAlarmCount(getAlarmCount(req, resp));
              }
            }
          }
          else if (alarmType == Common.AlarmType.AE_ALARM) {
	    // lookup for specific user/group
            if (AlarmsUtil.isAlarmEntityPresent(alarmMsg)) {
	      // The AE is found by object store account id when present, otherwise by name as a user
	      // entity.
	      AeMap.AeInfoInMemory aeInfo = getAlarmEntityAe(alarmMsg);
	      if (aeInfo == null) {
	        continue;
              }
	      AeAlarms alarmObj = aeInfo.getAlarmHandle();
	      fillAlarmLookupResponse(req, alarmObj, alarmMsg.getAlarmName(), resp);

              if (req.hasNeedAlarmCount() && req.getNeedAlarmCount()) {
                resp.setAlarmCount(getAlarmCount(req, resp));
              }
            }
          }


        }
      }
      // Set only when no AlarmNotFound was thrown; the catch below sets 22 instead.
      resp.setStatus(0);
    } catch (AlarmNotFound e) {
      resp.setStatus(22); // EINVAL
    }

    if(req.hasTimeFrame()) {
      applyTimeFrame(req.getTimeFrame(), resp);
    }

    // Descending order reverses the sorted list before the page is cut, so the page starts from
    // the other end.
    CLIProto.Limiter limiter = (req.hasLimiter()? req.getLimiter(): null);
    boolean sortDesc = (req.hasSortDescending() && req.getSortDescending());
    applyLimiter(limiter, resp, sortDesc);
    return resp;
  }

  /**
   * Returns true when either field is set, so an account id alone counts as an entity.
   */
  private static boolean isAlarmEntityPresent(Common.AlarmMsg alarmMsg) {
    if (!alarmMsg.hasAlarmEntity() && !alarmMsg.hasObjectStoreAccountId()) {
      return false;
    }
    return true;
  }

  /**
   * The account id takes precedence over the entity name. A name-based key always uses the user
   * type (false), so group AEs are not found this way.
   */
  private static AeMap.AeInfoInMemory getAlarmEntityAe(Common.AlarmMsg alarmMsg) {
    CLDBProto.AeKey aeKey = null;
    if (alarmMsg.hasObjectStoreAccountId()) {
      aeKey = CLDBProto.AeKey.newBuilder().setObjectStoreAccountId(alarmMsg.getObjectStoreAccountId()).build();
    } else {
      String aeName = alarmMsg.getAlarmEntity();
      boolean aeType = false;
      aeKey = CLDBProto.AeKey.newBuilder().setName(aeName).setType(aeType).build();
    }

    if (aeKey == null) {
      return null;
    }
    return CLDBServerHolder.getInstance().getAeMap().getAeInfoInMemory(aeKey);
  }

  /**
   * Example: with the muted flag set, 2 instance configs and 3 muted-and-raised entries give a
   * count of 5; otherwise only plain alarm messages are counted.
   */
  private static int getAlarmCount(CLDBProto.AlarmLookupRequest req, CLDBProto.AlarmLookupResponse.Builder resp) {
    // With both muted flags set, the per-entity lookup fills instance configs and the lookup by
    // name or type fills muted-and-raised entries, so both lists are counted.
    if ((req.hasMutedAlarmsOnly() && req.getMutedAlarmsOnly())
        || (req.hasMutedAndRaisedAlarms() && req.getMutedAndRaisedAlarms())) {
      return resp.getAlarmInstanceConfigCount() + resp.getMutedAndRaisedAlarmsCount();
    } else {
      return resp.getAlarmsCount();
    }
  }

  /**
   * Fills the response from one entity's alarm handle. A null handle adds nothing. A blank or
   * whitespace-only name is treated as no name, meaning every matching alarm on the handle. The
   * mode is chosen as muted only, then muted and raised, then raised alarms; unset flags read as
   * false. Keys are built with the handle's uniquifier so the name resolves to this entity's
   * instance.
   */
  private static void fillAlarmLookupResponse(CLDBProto.AlarmLookupRequest req, Alarms alarmsHandle, String alarmName,
      CLDBProto.AlarmLookupResponse.Builder resp) throws AlarmNotFound {
    if (alarmsHandle == null) {
      return;
    }

    if (alarmName != null) {
      alarmName = alarmName.trim();
      if (alarmName.isEmpty()) {
        alarmName = null;
      }
    }

    List<CLIProto.Filter> filters = (req.getFilterCount() == 0? null : req.getFilterList());
    AlarmsFilterUtil filterWrapper = new AlarmsFilterUtil();

    if (req.getMutedAlarmsOnly()) {
      if (alarmName == null) {
        List<CLDBProto.AlarmInstanceConfig> alarmInstanceConfigs = alarmsHandle.fetchMutedAlarmInstances();
        if (filters != null) {
          alarmInstanceConfigs = filterWrapper.filterAlarmInstanceConfig(alarmInstanceConfigs, filters);
        }
        resp.addAllAlarmInstanceConfig(alarmInstanceConfigs);
      } else {
        // A named lookup adds at most one entry, and only when that alarm is muted on this entity
        // and passes the filters.
        AlarmKey alarmKey = new AlarmKey(alarmName, alarmsHandle.getUniquifier());
        CLDBProto.AlarmInstanceConfig cfg = alarmsHandle.getMutedAlarmInstance(alarmKey);
        if (cfg != null) {
          if (filters == null || filterWrapper.applyAlarmInstanceConfigFilter(cfg, filters)) {
            resp.addAlarmInstanceConfig(cfg);
          }
        }
      }
    } else if (req.getMutedAndRaisedAlarms()) {
      if (alarmName == null) {
        List<CLDBProto.MutedAndRaisedAlarmsConfig> mutedAndRaisedAlarms = alarmsHandle.fetchMutedAndRaisedAlarms();
        if (filters != null) {
          mutedAndRaisedAlarms = filterWrapper.filterMutedAndRaisedAlarms(mutedAndRaisedAlarms, filters);
        }
        resp.addAllMutedAndRaisedAlarms(mutedAndRaisedAlarms);
      } else {
        AlarmKey alarmKey = new AlarmKey(alarmName, alarmsHandle.getUniquifier());
        CLDBProto.MutedAndRaisedAlarmsConfig cfg = alarmsHandle.fetchMutedAndRaisedAlarmInstance(alarmKey);
        if (cfg != null) {
          if (filters == null || filterWrapper.applyMutedAndRaisedAlarmsConfigFilter(cfg, filters)) {
            resp.addMutedAndRaisedAlarms(cfg);
          }
        }
      }
    } else {
      if (alarmName != null) {
        AlarmKey alarmKey = new AlarmKey(alarmName, alarmsHandle.getUniquifier());
        // Adds the alarm only when it is currently raised on this entity.
        Common.AlarmMsg msg = alarmsHandle.fetchAlarmIfRaised(alarmKey);
        if (msg != null) {
          if (filters == null || filterWrapper.applyAlarmMsgFilter(msg, filters)) {
           resp.addAlarms(msg);
          } 
        }
      } else {
        List<Common.AlarmMsg> alarms = alarmsHandle.fetchRaisedAlarms();
        if (filters != null) {
          alarms = filterWrapper.filterAlarmMsg(alarms, filters);
        }
        resp.addAllAlarms(alarms);
      }
    }
  }

  /**
   * Registers a new pluggable alarm. The status and description come from the ErrorCodeAndDesc
   * that addNewAlarms fills, and the error message is set only for a nonzero status.
   */
  public static CLDBProto.AlarmAddResponse.Builder  addAlarms(CLDBProto.AlarmAddRequest req) throws Exception {

    CLDBProto.AlarmAddResponse.Builder resp = CLDBProto.AlarmAddResponse.newBuilder();
    Common.PluggableAlarm alarm = req.getPluggableAlarm();
    ErrorCodeAndDesc ret = new ErrorCodeAndDesc();

    CLDBServerHolder.getInstance().getPluggableAlarmsHandle().addNewAlarms(alarm , ret);
    resp.setStatus(ret.getStatus());

    if(ret.getStatus() != 0) {
      resp.setErrMsg(ret.getDescription());
    }
    return resp;
  }

  /**
   * The response status is the code returned by the pluggable alarm store's delete.
   */
  public static CLDBProto.AlarmDeleteResponse.Builder deleteAlarm(CLDBProto.AlarmDeleteRequest req) {

    CLDBProto.AlarmDeleteResponse.Builder resp = CLDBProto.AlarmDeleteResponse.newBuilder();
    int code = 0;

    String alarmname = req.getAlarmname();

    CLDBServerHolder.getInstance().getAlarmHandle();

    PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();

    code = pluggableAlarms.deleteAlarm(alarmname);

    resp.setStatus(code);

    return resp;
  }

  /**
   * Replaces the definition of the named pluggable alarm; the store's return code becomes the
   * response status.
   */
  public static CLDBProto.AlarmEditResponse.Builder  editAlarm(CLDBProto.AlarmEditRequest req) {

    CLDBProto.AlarmEditResponse.Builder resp = CLDBProto.AlarmEditResponse.newBuilder();
    int code = 0;

    Common.PluggableAlarm alarm = req.getPluggableAlarm();
    String alarmname = req.getAlarmname();

    CLDBServerHolder.getInstance().getAlarmHandle();

    PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();

    code = pluggableAlarms.editAlarm(alarmname,alarm);

    resp.setStatus(code);

    return resp;
  }


  /**
   * Returns one page of pluggable alarm definitions using the limiter's start and limit. The
   * status is always 0, since store errors surface as exceptions.
   */
  public static CLDBProto.AlarmViewResponse.Builder getPluggableAlarms(CLDBProto.AlarmViewRequest req) throws Exception {

    CLDBProto.AlarmViewResponse.Builder resp = CLDBProto.AlarmViewResponse.newBuilder();

    int code = 0;

    CLIProto.Limiter limiter = req.getLimiter();

    String alarmname = req.getAlarmname();

    List<Common.PluggableAlarm> alarm = null;

    CLDBServerHolder.getInstance().getAlarmHandle();

    PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();

    alarm = pluggableAlarms.getPluggableAlarms(alarmname, limiter.getStart(), limiter.getLimit());

    resp.setStatus(code).addAllAlarms(alarm);
    return resp;
  }

  /**
   * Pages the three response lists independently with the same limiter. Each list is copied before
   * it is cleared, so the page is cut from the full list. Lists with no entries are left
   * untouched.
   */
  private static void applyLimiter(CLIProto.Limiter limiter, CLDBProto.AlarmLookupResponse.Builder resp, boolean sortDescending) {
    if (resp.getAlarmsCount() > 0) {
      List<Common.AlarmMsg> list = new ArrayList<Common.AlarmMsg>(resp.getAlarmsList());
      resp.clearAlarms();
      if (sortDescending) {
        resp.addAllAlarms(FilterUtil.getReversedSubList(list, limiter));
      } else {
        resp.addAllAlarms(FilterUtil.getSubList(list, limiter));
      }
    }
    if (resp.getAlarmInstanceConfigCount() > 0) {
      List<CLDBProto.AlarmInstanceConfig> list = new ArrayList<CLDBProto.AlarmInstanceConfig>(resp.getAlarmInstanceConfigList());
      resp.clearAlarmInstanceConfig();
      if (sortDescending) {
        resp.addAllAlarmInstanceConfig(FilterUtil.getReversedSubList(list, limiter));
      } else {
        resp.addAllAlarmInstanceConfig(FilterUtil.getSubList(list, limiter));
      }
    }
    if (resp.getMutedAndRaisedAlarmsCount() > 0) {
      List<CLDBProto.MutedAndRaisedAlarmsConfig> list = new ArrayList<CLDBProto.MutedAndRaisedAlarmsConfig>(resp.getMutedAndRaisedAlarmsList());
      resp.clearMutedAndRaisedAlarms();
      if (sortDescending) {
        resp.addAllMutedAndRaisedAlarms(FilterUtil.getReversedSubList(list, limiter));
      } else {
        resp.addAllMutedAndRaisedAlarms(FilterUtil.getSubList(list, limiter));
      }

    }
  }

  /**
   * Keeps only entries whose timestamp lies within the inclusive range [min, max]. A missing bound
   * defaults to 0 or Long.MAX_VALUE. For example, min 100 and max 200 keep timestamps 100, 150 and
   * 200 and drop 201. Alarm instance configs are not filtered.
   */
  private static void applyTimeFrame(CLIProto.ValueRange timeFrame, CLDBProto.AlarmLookupResponse.Builder resp) {

    long start = 0;
    if(timeFrame.hasMinValue()) {
      start = timeFrame.getMinValue();
    }
    long end = Long.MAX_VALUE;
    if(timeFrame.hasMaxValue()) {
      end = timeFrame.getMaxValue();
    }

    if(resp.getAlarmsCount() > 0) {
      List<Common.AlarmMsg> list = new ArrayList<Common.AlarmMsg>(resp.getAlarmsList());
      resp.clearAlarms();
      // With an inverted range the alarm list stays empty, and the method returns at once.
      if(start > end) {
        return;
      }
      for(Common.AlarmMsg alarm : list) {
        long ts = alarm.getAlarmTimeStamp();
        if(ts >= start && ts <= end) {
          resp.addAlarms(alarm);
        }
      }
    }
    if(resp.getMutedAndRaisedAlarmsCount() > 0) {
      List<CLDBProto.MutedAndRaisedAlarmsConfig> list = new ArrayList<CLDBProto.MutedAndRaisedAlarmsConfig>(resp.getMutedAndRaisedAlarmsList());
      resp.clearMutedAndRaisedAlarms();
      
      if(start > end) {
        return;
      }

      // Muted-and-raised entries are filtered by the timestamp of their embedded alarm message.
      for(CLDBProto.MutedAndRaisedAlarmsConfig  alarm : list) {
        long ts = alarm.getAlarmMsg().getAlarmTimeStamp();
        if(ts >= start && ts <= end) {
          resp.addMutedAndRaisedAlarms(alarm);
        }
      }

    }
  }

  /**
   * Convenience accessor for the shared summary held by the server singleton.
   */
  public static AlarmsSummary getAlarmsSummaryObj() {
    return CLDBServerHolder.getInstance().getAlarmsSummaryHandle();
  }
    
  // This method returns true if an alarm needs to be stored in persistent 
  // storage. Alarms without an enum id are always persisted.
  public static boolean persistAlarm(Common.AlarmType alarmType, AlarmKey alarmKey) {
    // Pluggable alarms carry no enum id and so are always persisted; built-in ones go through the
    // per-type list below.
    Common.AlarmId alarmEnumId = alarmKey.getAlarmEnumId();
    boolean ret;
    if(alarmEnumId != null) {
      ret = persistAlarm(alarmType, alarmEnumId);
    } else {
      ret = true;
    }
    return ret;
  }

  // this method returns true if the input AlarmId needs to be persisted in the Alarms Persistent
  // Storage.
  public static boolean persistAlarm(Common.AlarmType alarmType, Common.AlarmId alarmId) {
    // A null id is treated as persistent, matching the key-based overload.
    if(alarmId == null) {
      return true;
    }
    // An id is persisted only under its own type, so a cluster id passed with NODE_ALARM returns
    // false.
    if(alarmType.equals(Common.AlarmType.CLUSTER_ALARM)) {
      if(alarmId.equals(Common.AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS) 
	  || alarmId.equals(Common.AlarmId.CLUSTER_ALARM_DARE_COPY_MASTER_KEY)) {
	return true;
      }
    } else if (alarmType.equals(Common.AlarmType.NODE_ALARM)) {
      if(alarmId.equals(Common.AlarmId.NODE_ALARM_DISK_FAILURE) 
	  || alarmId.equals(Common.AlarmId.NODE_ALARM_PAM_MISCONFIGURED)
	  || alarmId.equals(Common.AlarmId.NODE_ALARM_TT_LOCALDIR_FULL)
	  || alarmId.equals(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT)
	  || alarmId.equals(Common.AlarmId.NODE_ALARM_MAPRUSER_MISMATCH)
	  || alarmId.toString().startsWith("NODE_ALARM_SERVICE_")) {
	return true;
      }
    } else if(alarmType.equals(Common.AlarmType.VOLUME_ALARM)) {
      if(alarmId.equals(Common.AlarmId.VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED)
	  || alarmId.equals(Common.AlarmId.VOLUME_ALARM_QUOTA_EXCEEDED)
	  || alarmId.equals(Common.AlarmId.VOLUME_ALARM_MIRROR_FAILURE)
	  || alarmId.equals(Common.AlarmId.VOLUME_ALARM_SNAPSHOT_FAILURE)) {
	return true;
      }
    } else if(alarmType.equals(Common.AlarmType.AE_ALARM)) {
      // Every AE alarm is persisted, whatever its id.
      return true;
    }
    return false;
  }
}
