/*
 * Keeps per-alarm configuration in memory, backed by a persistent Table, plus sets of the nodes,
 * volumes and AEs that currently have alarms. initConfig loads each known alarm's config from the
 * store, or writes a default, into alarmsConfigTable. getAlarmConfig and updateAlarmConfig then
 * read and change that cache. updateAlarmConfig only acts on ids already loaded, so initConfig
 * must run first. Each of the three sets is locked on itself, and its getter hands back a copy.
 */
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlarmsSummary {
	public static final Logger LOG = LogManager.getLogger(AlarmsSummary.class);
	
	//Set of nodes which
	//have one or more alarms raised for them.
	private Set<String> nodesWithAlarms = new HashSet<String>();
	
	//Set of volumes for which one or more alarms
	//are raised.
	private Set<Integer> volumesWithAlarms = new HashSet<Integer>(); 
	
	//Set of AEs for which one or more alarms
	//are raised.
	private Set<CLDBProto.AeKey> aesWithAlarms = new HashSet<CLDBProto.AeKey>();
	
	// This table maintains the config data for various alarms in memory.
	// This table is persisted in the kvstore.
	private Map<Integer, Common.AlarmConfigMsg> alarmsConfigTable = new Hashtable<Integer, Common.AlarmConfigMsg>();
	
	/**
	 * Returns null for an id not loaded by initConfig.
	 */
	public Common.AlarmConfigMsg getAlarmConfig(int alarmId) {
      return alarmsConfigTable.get(alarmId);
	}

	//A reference to the persistent store.
	private Table tableStore;
	
	public AlarmsSummary(Table tableStore) {
		this.tableStore = tableStore;
	}
	
	//This function iterates over the list
	//of all alarms known to the system and initializes all their
	//configurations.
	//Returns the first non-zero error status encountered, or 0.
	public int initConfig() {
	  // Built-in alarms are keyed with the alarm handle's uniquifier, and pluggable ones by their
	  // string key. The loops stop at the first failure, leaving later alarms unloaded.
	  Alarms alarms = CLDBServerHolder.getInstance().getAlarmHandle();
      for (Common.AlarmId alarmEnumId : Common.AlarmId.values()) {
	    int status = initConfig(new AlarmKey(alarmEnumId, alarms.getUniquifier()));
		if(status != 0) {
		  return status;
		}
	  }
      PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
      for (String alarm : pluggableAlarms.getAlarmKeys()) {
        try {
          int status = initConfig(new AlarmKey(alarm, null));
          if (status != 0) {
            return status;
          }
        } catch (AlarmNotFound e) {
          // An AlarmNotFound while building the key or loading its config ends initialization with
          // status 13.
          return 13;
        }
      }
      return 0;
	}

	public int initConfig(AlarmKey alarmKey) {
      // Loading is keyed by the numeric id that the AlarmKey resolves to.
      int status = initConfig(alarmKey.getAlarmId());
      if (status != 0) {
        LOG.error("initConfig failed for alarm {}, error: {}", alarmKey.toString(), status);
      }
      return status;
	}

	/**
	 * A stored config is cached as it is. A missing one is replaced by a default with individual
	 * emails on and aggregate email off; the default is persisted first and cached only if the
	 * store returns status 0.
	 */
	public int initConfig(int alarmid) {
	  Common.AlarmConfigMsg config = tableStore.fetchAlarmConfig(alarmid);
	  if(config != null) {
         alarmsConfigTable.put(alarmid, config);
      } else {
        /*
         * Key does not exist in tableStore. Create a default config
         * and persist it in the tableStore.
         */
        Common.AlarmConfigMsg cBuilder = Common.AlarmConfigMsg.newBuilder().setNeedAggregateEmail(false)
                .setNeedIndividualEmail(true).build();
          int status = tableStore.updateAlarmConfig(alarmid, cBuilder);
          if(status != 0) {
            LOG.error("Could not update config for alarm id {} in kvstore, error: {}", alarmid, status);
        	return status;
          }
          alarmsConfigTable.put(alarmid, cBuilder);
        }
        return 0;
	}
	
	public synchronized void updateAlarmConfig(Common.AlarmId alarmId, Common.AlarmConfigMsg alarmConfigMsg) {
	  updateAlarmConfig(new AlarmKey(alarmId, null), alarmConfigMsg);
	}

    /**
     * The request replaces all the email settings: email, needAggregateEmail and
     * needIndividualEmail are each copied if set and cleared if absent, while any other field of
     * the old config is kept. For example, a request with only email set clears both flags.
     */
    public synchronized void updateAlarmConfig(AlarmKey alarmKey, Common.AlarmConfigMsg alarmConfigMsg) {
        // Get the old config.
        Common.AlarmConfigMsg oldConfig = (alarmKey == null) ? null : alarmsConfigTable.get(alarmKey.getAlarmId());
        // A null key, or an id with no cached config, is logged and the update is dropped.
        if (oldConfig == null) {
            LOG.error("Could not update config for alarm {}", (alarmKey == null) ? " null key" : alarmKey.toString());
            return;
        }

        Common.AlarmConfigMsg.Builder nBuilder = Common.AlarmConfigMsg.newBuilder(oldConfig);
        if (alarmConfigMsg.hasEmail()) {
            nBuilder.setEmail(alarmConfigMsg.getEmail());
        } else {
            nBuilder.clearEmail();
        }
        if (alarmConfigMsg.hasNeedAggregateEmail()) {
            nBuilder.setNeedAggregateEmail(alarmConfigMsg.getNeedAggregateEmail());
        } else {
            nBuilder.clearNeedAggregateEmail();
        }

        if (alarmConfigMsg.hasNeedIndividualEmail()) {
            nBuilder.setNeedIndividualEmail(alarmConfigMsg.getNeedIndividualEmail());
        } else {
            nBuilder.clearNeedIndividualEmail();
        }

        Common.AlarmConfigMsg newConfig = nBuilder.build();
        // The store is written first and the cache second, so a failed write leaves the cached
        // config unchanged.
        int status = tableStore.updateAlarmConfig(alarmKey.getAlarmId(), newConfig);
        if(status != 0) {
            LOG.error("Could not update config for alarm {} in kvstore, error: {}", alarmKey.toString(), status);
            return;
        }
        alarmsConfigTable.put(alarmKey.getAlarmId(), newConfig);
    }
	
	/**
	 * Adding a hostname already present, or removing one that is absent, leaves the set unchanged.
	 */
	public void updateNodeList(boolean add, String hostname) {
		synchronized(nodesWithAlarms) {
		  	if (add) {
		  		nodesWithAlarms.add(hostname);
			} else {
				nodesWithAlarms.remove(hostname);
			}
		}
	}
	
	public List<String> getNodeList(){
		synchronized(nodesWithAlarms) {
			// Copied under the lock so callers can iterate without holding it; the order follows
			// the HashSet, not insertion.
			return new ArrayList<String>(nodesWithAlarms);
		}
	}
	
	public void updateVolumeList(boolean add, int volumeId) {
		Integer vId = volumeId;
		synchronized(volumesWithAlarms) {
			if (add) {
				volumesWithAlarms.add(vId);
			} else {
				volumesWithAlarms.remove(vId);
			}
		}
	}
	
	/**
	 * Same snapshot approach as getNodeList, for volume ids.
	 */
	public List<Integer> getVolumeList(){
		synchronized(volumesWithAlarms) {
			return new ArrayList<Integer>(volumesWithAlarms);
		}
	}
	
	public void updateAeList(boolean add, CLDBProto.AeKey key)
	{
		synchronized(aesWithAlarms) {
			if (add) {
				aesWithAlarms.add(key);
			} else {
				aesWithAlarms.remove(key);
			}
		}
	}
	
	/**
	 * Same snapshot approach, for AE keys; membership depends on AeKey equality.
	 */
	public List<CLDBProto.AeKey> getAeList() {
		synchronized(aesWithAlarms) {
			return new ArrayList<CLDBProto.AeKey>(aesWithAlarms);
		}
	}
	
}
