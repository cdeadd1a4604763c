package com.galvitor.fs.cldb.table;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.alarms.ClearedAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.VirtualIPInfo;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmMsg;
import com.galvitor.fs.proto.Common.AlarmType;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.proto.Fileserver.KvMsg;
import com.galvitor.fs.proto.License.AddCRLRequest;
import com.galvitor.fs.proto.License.ClusterKey;
import com.galvitor.fs.proto.License.LicenseInfo;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;
import com.galvitor.volumemirror.CreatorContainerIdentifier;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Persists cluster, node, volume and AE alarms, NFS virtual IPs, the cluster key, licenses, CRLs
 * and mirror new-container maps in KvStore tables. Write methods return 0 on success, or the
 * status from Operation.apply().
 */
public class Table 
{
	private static final Logger LOG = LogManager.getLogger(Table.class);
	
	private static CLDBConfiguration conf;

    private CredentialsMsg cldbCredentials;

    private KvStoreClient kvClnt;    

    /**
     * Keyed by the alarm id alone, since there is one cluster.
     */
    KvStore<Integer> clusterAlarmsTable;
    // For volume alarms, the key is (volume id, alarm id). 
    KvStore<Long> volumeAlarmsTable;

    // For AE alarms, the key is (volume id, alarm id).
    KvStore<Long> aeAlarmsTable;
    
    /**
     * The key is the hostname followed by the decimal alarm id. For example, host "node1" with
     * alarm 23 gives "node123".
     */
    KvStore<String> nodeAlarmsTable;
   
    // For Read-Write volumes the key is (volume id, container id, uuidHi and uuidLo).
    KvStore<String> rwmirrorVolumesNewContainersMapTable;

    // For Read-Only volumes the key is of the form (volume id, container id).
    KvStore<Long> mirrorVolumesNewContainersMapTable;
    
    /**
     * Keyed by the virtual IP as a long; values are VirtualIPInfo protobufs.
     */
    private KvStore<Long> nfsVirtualIps;

    KvStore<String> clusterKeyTable;
    KvStore<String> licensesTable;
    KvStore<String> crlTable;
    
    /**
     * Returns -1 for an alarm type without a table and writes nothing. With offlineOp the
     * operation is queued on the KvStore writer and 0 is returned before anything is written.
     */
    public int updateAlarm(Integer sId, String alarmEntity, int alarmId, AlarmType alarmType, AlarmMsg msg, boolean offlineOp, AlarmMsg clearedAlarm) 
    {
    	LOG.debug("Table : Request to add/update alarm: {}", alarmId);
    	
    	// The group name is not stored; it is filled in from the alarm id on lookup.
    	msg = msg.toBuilder().clearGroupName().build();
    	
        Operation op = new Operation(kvClnt, this.cldbCredentials);
    	
        if (alarmType == AlarmType.CLUSTER_ALARM) {
        	op.insert(clusterAlarmsTable, alarmId, msg, false);
        } else if (alarmType == AlarmType.NODE_ALARM) {
        	// Must build the same key as removeAlarm and lookupAlarm, or the entry cannot be found
        	// again.
        	String key = alarmEntity + Integer.toString(alarmId);
        	op.insert(nodeAlarmsTable, key, msg);
        } else if (alarmType == AlarmType.VOLUME_ALARM) {
            // The volume id goes in the high int and the alarm id in the low int, so all alarms of
            // one volume sort together for loadAlarmsForVolume.
            Long key = Util.makeLongFromInts(sId, alarmId);
            op.insert(volumeAlarmsTable, key, msg, false);
        } else if (alarmType == AlarmType.AE_ALARM) {
            Long key = Util.makeLongFromInts(sId, alarmId);
            op.insert(aeAlarmsTable, key, msg, false);
        } else {
        	return -1;
        }
        
        // The cleared-alarm history entry joins the same operation, so it is applied or queued
        // together with the alarm change.
        if (clearedAlarm != null) {
            if (!CLDBConfigurationHolder.getInstance().isAlarmHistoryDisabled()) {
                ClearedAlarms.getInstance().updateAlarmInOp(clearedAlarm, op);
            }
        }
     
        int status = 0;
        
        if (offlineOp) {
        	CLDBServerHolder.getInstance().getKvStoreWriter().addOp(op);
        } else {        	
        	status = op.apply(); 
        }
        
        return status;
    }
	
    public int removeAlarm(Integer sId, String alarmEntity, AlarmId alarmId, AlarmType alarmType, boolean offlineOp) 
    {
        return removeAlarm(sId, alarmEntity, alarmId.getNumber(), alarmType, offlineOp);
    }
    
	public int removeAlarm(Integer sId,String alarmEntity, int alarmId, AlarmType alarmType, boolean offlineOp) 
    {
		return removeAlarm(sId, alarmEntity, alarmId, alarmType, offlineOp, null);
	}

    /**
     * A null clearedAlarm records no history entry. Unknown types return -1 before anything is
     * written.
     */
    public int removeAlarm(Integer sId, String alarmEntity, int alarmId, AlarmType alarmType, boolean offlineOp, AlarmMsg clearedAlarm) 
    {
    	LOG.debug("Table : Request to clear alarm: {}", alarmId);
        Operation op = new Operation(kvClnt, this.cldbCredentials);
    	
        if (alarmType == AlarmType.CLUSTER_ALARM) {
        	op.delete(clusterAlarmsTable, alarmId);
        } else if (alarmType == AlarmType.NODE_ALARM) {
        	String key = alarmEntity + Integer.toString(alarmId);
        	op.delete(nodeAlarmsTable, key);
        } else if (alarmType == AlarmType.VOLUME_ALARM) {
            Long key = Util.makeLongFromInts(sId, alarmId);
            op.delete(volumeAlarmsTable, key);
        } else if (alarmType == AlarmType.AE_ALARM) {
            Long key = Util.makeLongFromInts(sId, alarmId);
            op.delete(aeAlarmsTable, key);
        } else {
        	return -1;
        }
                
        int status = 0;        
        if (clearedAlarm != null) {
            if (!CLDBConfigurationHolder.getInstance().isAlarmHistoryDisabled()) {
                ClearedAlarms.getInstance().updateAlarmInOp(clearedAlarm, op);
            }
        } 
        if (offlineOp) {
        	CLDBServerHolder.getInstance().getKvStoreWriter().addOp(op);
        } else {        	
        	status = op.apply();
        }
        return status;
    }
    
    public AlarmMsg lookupAlarm(Integer sId, String alarmEntity, AlarmId alarmId, AlarmType alarmType) 
    {
        return lookupAlarm(sId, alarmEntity, alarmId.getNumber(), alarmType);
    }
    
    /**
     * Returns null when the type has no table, nothing is stored, or the value cannot be parsed.
     * The group name stripped on update is restored here.
     */
    public AlarmMsg lookupAlarm(Integer sId, String alarmEntity, int alarmId, AlarmType alarmType) 
    {
        AlarmMsg msg = null;
        
        try {
        	byte[] data = null;
        	if (alarmType == AlarmType.CLUSTER_ALARM) {
        		data = clusterAlarmsTable.lookup(alarmId);
        	} else if (alarmType == AlarmType.NODE_ALARM) {
        		data = nodeAlarmsTable.lookup(alarmEntity + Integer.toString(alarmId));
        	} else if (alarmType == AlarmType.VOLUME_ALARM) {
                Long key = Util.makeLongFromInts(sId, alarmId);
                data = volumeAlarmsTable.lookup(key);
        	} else if (alarmType == AlarmType.AE_ALARM) {
                Long key = Util.makeLongFromInts(sId, alarmId);
                data = aeAlarmsTable.lookup(key);        		
        	}
            if(data != null) {
                msg = AlarmMsg.parseFrom(data);
                msg = Alarms.initAlarmGroup(msg);
            }
        } catch (InvalidProtocolBufferException e) {
        	LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer for alarm type {}", alarmType.getNumber() + " and alarm id " + alarmId);
        }
        
        return msg;
    }
    
    /**
     * Returns only the number of alarms handed to alarms.initAlarm. Entries skipped for any reason
     * are not counted.
     */
    public int loadAlarmsForVolume(Alarms alarms, int volumeId) 
    {
    	// The range (volumeId, 0) to (volumeId, Integer.MAX_VALUE) covers every non-negative alarm
    	// id of this volume.
    	Long startKey = Util.makeLongFromInts(volumeId, 0);
    	Long endKey = Util.makeLongFromInts(volumeId, Integer.MAX_VALUE);
    	
    	Scanner scan = volumeAlarmsTable.getScanner(startKey, endKey, false);
    	KvMsg kv;
    	AlarmId alarmId = null;
    	AlarmMsg msg = null;
    	int numAlarms = 0;
    	
    	while((kv = scan.next()) != null) {
    		Long volumeKey = kv.getKey().getLongKey();
    		
            // The high int of the key must still equal this volume, otherwise the entry is
            // skipped.
            if (volumeId != Util.getHigherIntFromLong(volumeKey)) {
                LOG.warn("loadAlarmsForVolume: scanner gave me an alarm for volume {} while scanning for alarms for volume {}. Ignoring this alarm", 
                		Util.getHigherIntFromLong(volumeKey), volumeId);
                continue; 
            }
            
    		// A number with no AlarmId constant gives null, which the next check handles.
    		alarmId = AlarmId.valueOf(Util.getLowerIntFromLong(volumeKey));
    		
    		if(alarmId == null) {
    			LOG.warn("loadAlarmsForVolume: got an unknown alarm {}", 
    					Util.getLowerIntFromLong(volumeKey) + " for volume " + volumeId + 
    					". This is expected when an older CLDB loads alarms stored by a newer CLDB");
    			continue;
    		}
    		
            msg = null;
        	try {
        		msg = AlarmMsg.parseFrom(kv.getValue());
        	} catch (InvalidProtocolBufferException ipbe) {
        		LOG.warn("InvalidProtocolBufferException : Error while parsing alarm protobuf for volume {} and alarm id {}", volumeId, alarmId.getNumber());
        	}
        	
        	if(msg == null) {
        		LOG.warn("loadAlarmsForVolume: Unable to parse alarm msg for alarm {} for volume {}", alarmId.toString(), volumeId);
        		continue;
        	}
        	
        	alarms.initAlarm(alarmId, msg);     	
        	numAlarms++;
        }
    	
    	scan.close();
    	
    	return numAlarms;
    }

    /**
     * Only two-character suffixes are accepted, so node alarm ids must be 10 to 99.
     */
    private boolean isValidNodeAlarm(String strNodeAlarm)
    {
        // strNodeAlarm is 2 character string representing the node alarm id.
        if ( (strNodeAlarm.length() == 2) && (strNodeAlarm.charAt(0) != '0') ) {
            return true;
        } else {
            return false;
        }
    }
    
    public int loadAlarmsForNode(Alarms alarms, String hostname) 
    {
    	// The bounds take in every key of this host with a suffix of up to four digits. Keys of
    	// other hosts that share the prefix can fall in the range too and are filtered below.
    	String startKey = hostname + "0000";
    	String endKey = hostname + "9999";
    	Scanner scan = nodeAlarmsTable.getScanner(startKey, endKey, false);
    	KvMsg kv;
    	AlarmId alarmId = null;
    	AlarmMsg msg = null;
    	int numAlarms = 0;
    	
    	while((kv = scan.next()) != null) {
            String alarmKey = kv.getKey().getVarKey().toStringUtf8();
            boolean validAlarm = false;

            // A prefix match alone is not enough. While scanning "node1", a key from "node12"
            // leaves a three-character suffix and fails isValidNodeAlarm.
            if (!alarmKey.startsWith(hostname)) {
                LOG.warn("loadAlarmsForNode: Scanner returned alarm with key {} while scanning for node alarms for node {} Ignoring this alarm", 
                		alarmKey, hostname);
                continue; 
            } 

            try {
                String substr = alarmKey.substring(hostname.length());
                if ( isValidNodeAlarm(substr) ) {
                    final int tmp = Integer.parseInt(substr);
                    alarmId = AlarmId.valueOf(tmp);
                    validAlarm = (alarmId != null);
                } else {
                    LOG.debug("Scanner returned alarm with key {} while scanning for node alarms for node {}. Ignoring this alarm", 
                              alarmKey, hostname);
                }
            } catch (NumberFormatException nfe) {
                LOG.warn("Unable to determine alarmId for alarm key {}", alarmKey, nfe);
            }

            // This covers a malformed suffix and an id with no AlarmId constant.
            if (validAlarm != true) {
        			LOG.warn("Got an unknown alarm {} for node {}. This is expected when an older CLDB loads alarms stored by a newer CLDB", 
        					alarmKey, hostname);
        			continue;
        	}
        	
            msg = null;
        	try {
        		msg = AlarmMsg.parseFrom(kv.getValue());
        	} catch (InvalidProtocolBufferException ipbe) {
        		LOG.warn("Error while parsing alarm protobuf for node {} and alarm id {}", hostname, alarmId.getNumber());
        	}
        	
        	if(msg == null) {
        		LOG.warn("Unable to parse alarm msg for alarm {} for node {}", alarmId.toString(), hostname);
        		continue;
        	}
        	
        	// If no instance id was stored, add the default MFS port as the instance id.
        	if(msg.getInstanceIdsCount() == 0) {
        		msg = AlarmMsg.newBuilder(msg).addInstanceIds(conf.DEFAULT_MFS_PORT).build();
        	}
        	
        	alarms.initAlarm(alarmId, msg);        	
        	numAlarms++;
        }
    	
    	scan.close();
    	
    	return numAlarms;
    }    
    
    /**
     * Each scanned key is looked up again. A key whose lookup or parse fails is still put in the
     * map, with a null value.
     */
    public Map<Long, VirtualIPInfo> getVirtualIPs()
    {
    	TreeMap<Long, VirtualIPInfo> ips = new TreeMap<Long, VirtualIPInfo>();
    	
    	Scanner scan = nfsVirtualIps.getScanner(0L, Long.MAX_VALUE, true);
    	KvMsg msg;
    	
    	while((msg = scan.next()) != null) {
            Long vIp = msg.getKey().getLongKey();
            VirtualIPInfo v = fetchAndParsevIP(vIp, nfsVirtualIps);
            ips.put(vIp, v);
    	}
    	
    	scan.close();
    	
    	return ips;
    }
    
    private VirtualIPInfo fetchAndParsevIP(Long id, KvStore<Long> store) 
    {
    	VirtualIPInfo vIpInfo = null;
    	
        try {
            byte[] data = null;            

            data = store.lookup(id);
            
            if (data == null) {                
                LOG.warn("Table : Could not get VirtualIPs : {}", id);
                return null;
            }            
            
            vIpInfo = VirtualIPInfo.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("Error while parsing protobuf for vip {}", id, e);
        }
         
    	return vIpInfo;
    }

	public KvStore<Long> getNfsVipKvstore() {
		return nfsVirtualIps;
	}

	public int addVirtualIpConfig(Long vIpInt, VirtualIPInfo vIpInfo)
	{		
		Operation op = new Operation(kvClnt, this.cldbCredentials);
		op.insert(nfsVirtualIps, vIpInt, vIpInfo, false);		
		
		return op.apply();
	}
	
	public int removeVirtualIp(Long vIpInt)
	{
		Operation op = new Operation(kvClnt, this.cldbCredentials);
		op.delete(nfsVirtualIps, vIpInt);
		
		return op.apply();
	}

	public ClusterKey getClusterKey(boolean fromStale) {		
		ClusterKey ck = null;
		try {
			// The whole cluster key is stored under the single fixed key "ClusterKey". Returns
			// null if it is absent or cannot be parsed.
			byte[] data = clusterKeyTable.lookup("ClusterKey", fromStale);
			if (data != null) {
				ck = ClusterKey.parseFrom(data);
			}
		} catch (InvalidProtocolBufferException e) {
			LOG.warn("[clusterKeyTable lookup failure] key: {} fromStale: {}",
					"ClusterKey", fromStale, e);
		}
		return ck;
	}

	public int setClusterKey(ClusterKey ck)
	{
		Operation op = new Operation(kvClnt, this.cldbCredentials);		
		op.insert(clusterKeyTable, "ClusterKey", ck);

		return op.apply();
	}
	
	public Map<String, LicenseInfo> getLicenses(boolean fromStale)
	{
		Map<String, LicenseInfo> newLicenses = new TreeMap<String, LicenseInfo>();
			getLicensesFromTable(licensesTable, newLicenses, fromStale);

		return newLicenses;
	}
	
	/**
	 * Adds into the caller's map, replacing entries with the same key. Only keys sorting between
	 * "" and the 32-'z' bound are returned. A license that cannot be parsed is stored as null.
	 */
	public void getLicensesFromTable(KvStore<String> t, Map<String, LicenseInfo> licenses, boolean fromStale)
	{
		
		Scanner scan = t.getScanner("", "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz", false);
		KvMsg msg;
		LicenseInfo l;
		String hash;
		
    	while ((msg = scan.next()) != null) {
    		hash = msg.getKey().getVarKey().toStringUtf8();
    		l = getLicense(t, hash, fromStale);
    		licenses.put(hash, l);
    	}
    	
    	scan.close();
	}
	
	public LicenseInfo getLicense(String key) {
		return getLicense(licensesTable, key, false);
	}

	private LicenseInfo getLicense(KvStore<String> t, String key, boolean fromStale) {				
		LicenseInfo lInfo = null;
		try {
			byte[] data = t.lookup(key, fromStale);
			if (data != null) {
				lInfo = LicenseInfo.parseFrom(data);
			}
		} catch (InvalidProtocolBufferException ibe) {
			if (fromStale) {
				LOG.warn("InvalidProtocolBufferException: Error while parsing protobuf from stale container for license key {}", key);				
			} else {
				LOG.warn("InvalidProtocolBufferException: Error while parsing protobuf for license key {}", key);	
			}
		}
		return lInfo;
	}
	
	public int storeLicense(String key, LicenseInfo lic)
	{
		Operation op = new Operation(kvClnt, this.cldbCredentials);
		op.insert(licensesTable, key, lic);
		
		return op.apply();		
	}	
	
	public int removeLicense(String key) {
		Operation op = new Operation(kvClnt, this.cldbCredentials);
		op.delete(licensesTable, key);
		
		return op.apply();				
	}
	
	/**
	 * Appends one entry per scanned key, using the same bounds as the license scan. An entry is
	 * null when its request cannot be parsed.
	 */
	public void getCRLs(List<String> crls) 
	{		
		Scanner scan = crlTable.getScanner("", "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz", false);
		KvMsg msg;
		String hash;
		
    	while ((msg = scan.next()) != null) {
    		hash = msg.getKey().getVarKey().toStringUtf8();
    		crls.add(getCRL(hash));
		}
		
		scan.close();
    	
	}
	
	private String getCRL(String key) {
		String crl = null;
		try {			
			byte[] data = crlTable.lookup(key);
			AddCRLRequest req = AddCRLRequest.parseFrom(data);
			crl = req.getCrl();
		} catch (InvalidProtocolBufferException ibe) {
			LOG.warn("Error while parsing protobuf in getCRL: {}", key);					
		}
		return crl;
	}

	/**
	 * Reads the cluster key and licenses through a separate client on the KvStore container at the
	 * given address, using stale reads. Returns null if the client cannot be created, either table
	 * is missing, or no cluster key is found. In those cases the licenses map is left unchanged.
	 */
	public ClusterKey getLicDataFromStaleContainer(String clusterName, 
			CLDBConfiguration c, IPAddress kvStore, CredentialsMsg creds, Map<String, LicenseInfo> licenses)
			throws Exception {
        IpAddr tableHostIpAddr = new IpAddr();
	      // The host is taken from hostIpAddr when present, otherwise from the integer host field.
	      if (kvStore.hasHostIpAddr()) {
	            tableHostIpAddr.copyFrom(kvStore.getHostIpAddr());
	         } else {
	            tableHostIpAddr.copyFrom(Integer.valueOf(kvStore.getHost()));
	      }
        LOG.info("[getLicDataFromStaleContainer]: Kvstore IpAddr: " + tableHostIpAddr.toString());
        int tablePort = kvStore.getPort();
        int tableContainer = c.getKvStoreCID();
        
        KvStoreClient clnt = null;
        KvStore<String> tempClstKeyTable = null;
        KvStore<String> tempLicTable = null;
        
        try {
           int kvOpsRpcsServerIdx = conf.getNumRpcThreads();
           clnt = new KvStoreClient(clusterName, tableContainer, tableHostIpAddr, 
               tablePort, true, creds, kvOpsRpcsServerIdx, conf.getCLDBPort(), 
               conf.getCoreSiteXmlPath());
           // The client is marked not to delete the container it opens.
           clnt.setNoDelete(tableContainer, true);
        } catch (UnsatisfiedLinkError e) {
           LOG.error("CLDB HA Check: Unable to load MapRClient native library", e);
        } catch (Exception e) {
           LOG.error("CLDB HA Check: Unable to load MapRClient native library", e);
        }
        
        if (clnt == null) {
           return null;
        }
        
        tempClstKeyTable = new KvStore<String>(clnt, creds);
        tempLicTable = new KvStore<String>(clnt, creds);
        
        // Status 2 from openTable means the table does not exist.
        if (openTable("ClusterKeyTable", tempClstKeyTable) == 2) {
           return null;
        }
        
        if (openTable("LicenseTable", tempLicTable) == 2) {
                       LOG.warn("CLDB HA check: 0 licenses found");
                       return null;
                       }
        
        ClusterKey ck = null;
        try {
            byte[] data = tempClstKeyTable.lookup("ClusterKey", true);
            if (data != null) {
                ck = ClusterKey.parseFrom(data);
            }
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException: Error while parsing protobuf in getLicDataFromStaleContainer for {}", "ClusterKey");
        } 
        
        if (ck == null) {
           return null;
        }
        
		// Licenses are read only once a cluster key has been found.
		getLicensesFromTable(tempLicTable, licenses, true);
		
		return ck;
	}

	public int storeCRL(AddCRLRequest req)
	{
		Operation op = new Operation(kvClnt, cldbCredentials);
		op.insert(crlTable, req.getHash(), req);
		
		return op.apply();		
	}
	
	/**
	 * Deletes the (volume id, container id) entries in batches of 20. Each batch is applied on its
	 * own, so a failed batch returns its status and leaves earlier batches deleted. The loop ends
	 * only when a fetch from startCid returns no containers.
	 */
	public int removeNewMirrorContainersFromMap(int volId)
	{
		int cid = 0, status, startCid = 0, numEntries;
		int maxEntriesPerOperation = 20;
		List<CreatorContainerIdentifier> containers = null;
		Long key;
		Operation op;
		
		do {
            containers = getNewMirrorContainers(volId, startCid, Integer.MAX_VALUE);
			numEntries = 0;
			op = new Operation(kvClnt, cldbCredentials);
			
			for(int i = 0; i < containers.size(); i++) {
				cid = containers.get(i).getCid();
				key = Util.makeLongFromInts(volId, cid);
				op.delete(mirrorVolumesNewContainersMapTable, key);
				numEntries++;
				// The last element also triggers apply, so a final batch smaller than 20 is still
				// written.
				if (numEntries >= maxEntriesPerOperation || i == containers.size() - 1) {
					status = op.apply();
					if (status != 0) {
						LOG.warn("Table mirrorVolumesNewContainersMap: Remove entry table operation failed with status {}", status);
						return status;
					}
					// The next fetch starts one past the highest container of this list. This
					// prevents already-deleted entries from being fetched again.
					startCid = containers.get(containers.size() - 1).getCid() + 1;
					op = new Operation(kvClnt, cldbCredentials);
					numEntries = 0;
				}
			}
		} while (containers.size() > 0);
		
		return 0;
	}
	

	/**
	 * Same batching as removeNewMirrorContainersFromMap, but keyed by (volume id, container id,
	 * uuidHi, uuidLo). With useOldAndNewLists, the read-only map for the volume is cleared first,
	 * and its status is not checked.
	 */
	public int removeRwNewMirrorContainersFromMap(int volId, boolean useOldAndNewLists)
	{
		int cid, status, startCid = 0, numEntries;
		long uuidHi, uuidLo;
		int maxEntriesPerOperation = 20;
		List<CreatorContainerIdentifier> containers = null;
		String key;
		Operation op;
		
		if (useOldAndNewLists == true) {
		      removeNewMirrorContainersFromMap(volId);
		}
		
		do {
			containers = getRwNewMirrorContainers(volId, startCid, Integer.MAX_VALUE, false);
			numEntries = 0;
			op = new Operation(kvClnt, cldbCredentials);
			
			for(int i = 0; i < containers.size(); i++) {
				cid = containers.get(i).getCid();
				uuidHi = containers.get(i).getUuid().getId640();
				uuidLo = containers.get(i).getUuid().getId641();
				key = TableUtils.getRwMirrorNewContainersMapKey(volId, cid, uuidHi, uuidLo);
				op.delete(rwmirrorVolumesNewContainersMapTable, key);
				numEntries++;
				if (numEntries >= maxEntriesPerOperation || i == containers.size() - 1) {
					status = op.apply();
					if (status != 0) {
						LOG.warn("Table mirrorVolumesNewContainersMap: Remove entry table operation failed with status {}", status);
						return status;
					}
					startCid = containers.get(containers.size() - 1).getCid() + 1;
					op = new Operation(kvClnt, cldbCredentials);
					numEntries = 0;
				}
			}
		} while (containers.size() > 0);
		
		return 0;
	}
}
