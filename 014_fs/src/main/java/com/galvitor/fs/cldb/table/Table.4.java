package com.galvitor.fs.cldb.table;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStore;
import com.galvitor.kvstore.KvStoreClient;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.Operation;
import com.galvitor.kvstore.Scanner;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds kv store Operations for the volume, cluster and mirror tables. In SLAVE_READ_ONLY mode,
 * name, property and mirror lookups go through one-minute per-key caches.
 */
public class Table {
	private static final Logger LOG = LogManager.getLogger(Table.class);

	/**
	 * Static, so every Table instance shares the same mode check.
	 */
	private static CLDBConfiguration conf;

	private Security.CredentialsMsg cldbCredentials;
	private KvStoreClient kvClnt;

	// This is used to interface with the hashed string helper
	private HashedStringHelper hashedStringHelper;
	
	CLDBMetrics metrics;
	
	/**
	 * Cache entry for one volume name. A new entry has addedTime 0, which reads as expired.
	 */
	class VolumeIdEntry {
		// Volume Id
		int id;
		// Time when this entry was added. Entry is valid for 1 minute from the added time.
		// Used on the slave CLDB to cache the volume id for a volume name, so that
		// the slave need not look it up in the kv store every time.
		long addedTime;
		
		VolumeIdEntry() {
			addedTime = 0L;
		}
		
		void fillCache(int volId, long now) {
			this.id = volId;
			this.addedTime = now;
		}
		
		boolean isValid(long now) {
			// The boundary is inclusive. An entry filled at now=1000 still counts as valid at
			// now=61000 and expires at 61001.
			long validTill = addedTime + 60000L;
			return validTill >= now;
		}
	}
	
	// This map is used as a cache on slave O_RDONLY CLDB
	// And entry in Map will be valid for 1 minute from the creation of entry
	Map<String, VolumeIdEntry> slaveVolNameToIdMap;
	KvStore<Integer> volumePropertiesTable;

	KvStore<Integer> volumeQuotaTable;

	KvStore<String> volumePathTable;
	KvTable<String> hashedVolumePathTable;
	KvStore<String> volumeNameTable;
	KvTable<String> hashedVolumeNameTable;

	KvStore<Integer> volumeAtimeTable;
	// Store service tier encryption keys
	private KvStore<Integer> tierEncryptionKeyTable;

	KvStore<Long> volumeUUIDTable; 

	private class VolumePropertiesEntry {
		// Cached VolumeProperties
		byte[] data;

		// Time when this entry was added. Entry is valid for 1 minute from the added time.
		// Used on the slave CLDB to cache the volume properties for a volume ID, so that
		// the slave need not look them up in the kv store every time.
		long addedTime;
		
		VolumePropertiesEntry() {
			data = null;
			addedTime = 0L;
		}
		
		void fillCache(byte[] voldata, long now) {
			this.data = voldata;
			this.addedTime = now;
		}
		
		CLDBProto.VolumeProperties getProperties() {
			try {
				// Parses again on every cache hit, so each caller gets its own message built from
				// the cached bytes.
				return CLDBProto.VolumeProperties.parseFrom(data);
			} catch(Exception e) {
				return null;
			}
		}
		
		boolean isValid(long now) {
			long validTill = addedTime + 60000L;
			return validTill >= now;
		}
	}
	// This map is used as a cache on slave O_RDONLY CLDB
	// And entry in Map will be valid for 1 minute from the creation of entry
	Map<Integer, VolumePropertiesEntry> slaveVolIdToPropsMap;

	KvStore<String> clusterPropertiesTable;

	// Maps a source volume and source cluster to the ids of its mirror volumes.
	KvStore<String> mirrorVolumesMapTable;

    private KvStore<Integer> volumeAceKvStore;

	CLDBProto.DummyProtobuf dummyProtoBuf = null;		

	class MirrorIdsEntry {
		List<Integer> ids;
		// Time when this entry was added. Entry is valid for 1 minute from the added time.
		// Used on the slave CLDB to cache the list of mirror volume ids for a given
		// source volume, so that the slave need not scan the kv store every time.
		long addedTime;
		
		MirrorIdsEntry() {
			ids = null;
			addedTime = 0L;
		}
		
		void fillCache(List<Integer> mirrorsIds, long now) {
			this.ids = mirrorsIds;
			this.addedTime = now;
		}
		
		boolean isValid(long now) {
			long validTill = addedTime + 60000L;
			return validTill >= now;
		}
	}

	// This map is used as a cache on slave O_RDONLY CLDB
	// And entry in Map will be valid for 1 minute from the creation of entry
	Map<String, MirrorIdsEntry> slaveMirrorIdsMap;

	public int updateContainerLocationInfo(CLDBProto.ContainerInfo newCInfo, 
			List<Common.Server> unUsedServers) {
		Operation op = new Operation(kvClnt, cldbCredentials);

		RWContainerDB containerDBHandle = getRWContainerDBHandle();

		containerDBHandle.insertContainerLocationInfo(op, newCInfo);	

		// remove the old spid<->container values for the servers which 
		// doesn't have any replicas of this container now
		for (Common.Server server : unUsedServers) {
			removeSPContainerKey(op, server.getSpInfo().getSpId(), 
					newCInfo.getContainerId(), newCInfo.getVolumeId());
		}

		// Incremented before apply, whatever status apply returns.
		metrics.storagePoolDelete.inc();

		return op.apply();
	}	

	public int clusterRemove(String name) {
		LOG.debug("Table : Request to remove cluster properties with key : {}", name);

		Operation op = new Operation(kvClnt, cldbCredentials);
		op.delete(clusterPropertiesTable, name);

		return op.apply();
	}

	public int insertClusterProperties(CLDBProto.ClusterProperties cluster) {
		return insertClusterProperties(cluster, cluster.getName());
	}

	public int insertClusterProperties(CLDBProto.ClusterProperties cluster, String key) {
		LOG.debug("Table : Request to update properties of cluster with key : {}", key);

		Operation op = new Operation(kvClnt, cldbCredentials);
		op.insert(clusterPropertiesTable, key, cluster);

		return op.apply();
	}

	public boolean volumeUUIDExists(long uuid) {
		byte[] data = null;
		data = volumeUUIDTable.lookup(uuid); 
		if(data == null)
			return false;
		else
			return true;
	}

	public int volumeCreate(CLDBProto.VolumeProperties volProps, Common.VolumeAces volumeAces, Security.Key tierKey) {
		int volumeId = volProps.getVolumeId();
		LOG.debug("Table : Request to create volume with name : {} with ID {} root container {}",volProps.getVolumeName(), volumeId, volProps.getRootContainerId());

		CLDBProto.VolumeQuotaInfo volumeQuota = CLDBProto.VolumeQuotaInfo.newBuilder().setVolumeQuotaSizeMB(volProps.getVolumeQuotaSizeMB()).setVolumeUsedSizeMB(0L).build();

		long aTime = System.currentTimeMillis();
		CLDBProto.VolumeTableAtime volAtime = CLDBProto.VolumeTableAtime.newBuilder().setAtime(aTime).build();

		Operation op = new Operation(kvClnt, cldbCredentials);
		int status;

		try {
			// Everything below goes into one Operation and is written only by op.apply. An early
			// return leaves nothing written, and the finally block still cleans up.
			op.insert(volumePropertiesTable, volumeId, volProps, false);
            status = hashedStringHelper.addVolumeNameAndMountToOp(
                    op, volProps.getVolumeName(),
                    volProps.hasMountDir() ? volProps.getMountDir() : null,
                    volumeId, true /*newVolume*/);
			if (status != 0) {
				LOG.error("volumeCreate: addVolumeNameAndMountToOp failed: {} volId: {}", volProps.getVolumeName(), volumeId);
				return status;
			} 
            
            op.insert(volumeAtimeTable, volumeId, volAtime, false);
			op.insert(volumeQuotaTable, volumeId, volumeQuota, false);
			// Only the key matters here, because volumeUUIDExists tests for presence alone.
			op.insert(volumeUUIDTable, volProps.getVolumeUUID(), dummyProtoBuf, false);
            if (volumeAces != null) {
                op.insert(volumeAceKvStore, volumeId, volumeAces, false);
            }

			if (tierKey != null) { 
				op.insert(tierEncryptionKeyTable, volumeId, tierKey);
			}

			if (volProps.getIsMirrorVol()) {
				CLDBProto.MirrorInfo mirrorInfo = volProps.getMirrorInfo();

				String volumeMirrorsMapKey = TableUtils.getMirrorVolumesMapKey(mirrorInfo.getSrcVolumeName(),
						mirrorInfo.getSrcClusterName(), volProps.getVolumeId());
				// The mirror id is part of the key, so a range scan over the source volume and
				// cluster finds every mirror.
				op.insert(mirrorVolumesMapTable, volumeMirrorsMapKey, dummyProtoBuf);
			}

			status = op.apply();
		}
		finally {
			op.cleanUpForHashedStringTables();
		}

		return status;
	}

	public List<Integer> volumeMirrorIdsForRwVolume(String volName, String srcClusterName) {
		if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return volumeMirrorIdsForRwVolumeOnSlave(volName, srcClusterName);
		}
		List<Integer> mirrorVolIds = new ArrayList<Integer>();
		// Fetch volume mirror ids for a source volume and source cluster name.
		// The start and end keys bound the range of mirror volume ids of the source volume.
		String startKey = TableUtils.getMirrorVolumesMapKey(volName,
				srcClusterName, 0);

		String endKey = TableUtils.getMirrorVolumesMapKey(volName,
				srcClusterName, Integer.MAX_VALUE);

		Scanner mirrorVolumes = mirrorVolumesMapTable.getScanner(startKey, endKey, true);

		Fileserver.KvMsg msg;
		while ((msg = mirrorVolumes.next()) != null) {
			String volumeMirrorKey = msg.getKey().getVarKey().toStringUtf8();
			String[] keyParts = TableUtils.getMirrorVolumesMapKeyParts(volumeMirrorKey);
			// The mirror volume id is carried only in the key, as the third part. The stored value
			// is just a placeholder.
			int mirrorVolId = Integer.parseInt(keyParts[2]);
			mirrorVolIds.add(mirrorVolId);
		}

		return mirrorVolIds;
	}

	// This API returns volume mirror ids for a source volume and source cluster name.
	// This API is used only on slave. It will use cached map.
	private List<Integer> volumeMirrorIdsForRwVolumeOnSlave(String volName, String srcClusterName) {
		long now = System.currentTimeMillis();

		// Fetch volume mirror ids for a source volume and source cluster name.
		// The start and end keys bound the range of mirror volume ids of the source volume.
		String startKey = TableUtils.getMirrorVolumesMapKey(volName,
				srcClusterName, 0);

		String endKey = TableUtils.getMirrorVolumesMapKey(volName,
				srcClusterName, Integer.MAX_VALUE);

		// The startKey (mirror id 0) stands for the whole source volume and cluster pair as the
		// cache key.
		MirrorIdsEntry mirrorIdsEntry = slaveMirrorIdsMap.get(startKey);
		if (mirrorIdsEntry == null) {
			synchronized(slaveMirrorIdsMap) {
				// Second lookup under the map lock, so racing callers end up sharing one entry
				// object. The per-entry lock below then serializes refreshes for this key.
				mirrorIdsEntry = slaveMirrorIdsMap.get(startKey);
				if(null==mirrorIdsEntry) {
					mirrorIdsEntry = new MirrorIdsEntry();
					slaveMirrorIdsMap.put(startKey, mirrorIdsEntry);
				}
			}
		}

		List<Integer> mirrorVolIds = new ArrayList<Integer>();
		synchronized(mirrorIdsEntry) {
			if (mirrorIdsEntry.isValid(now)) {
				// Returns the cached list instance itself, shared with every caller for up to a
				// minute. A caller that modifies it changes the cache.
				return mirrorIdsEntry.ids;
			}

			Scanner mirrorVolumes = mirrorVolumesMapTable.getScanner(startKey, endKey, true);

			Fileserver.KvMsg msg;
			while ((msg = mirrorVolumes.next()) != null) {
				String volumeMirrorKey = msg.getKey().getVarKey().toStringUtf8();
				String[] keyParts = TableUtils.getMirrorVolumesMapKeyParts(volumeMirrorKey);
				int mirrorVolId = Integer.parseInt(keyParts[2]);
				mirrorVolIds.add(mirrorVolId);
			}
			mirrorIdsEntry.fillCache(mirrorVolIds, now);
		}

		return mirrorVolIds;
	}

	public boolean volumeRemove(
            CLDBProto.VolumeProperties volProps, 
            CLDBProto.ContainerInfo rootContainer, 
            List<CLDBProto.VolumeProperties> backendVolsPropsList) {

		int volumeId = volProps.getVolumeId();
		LOG.info("volumeRemove: For volume: {} id: {} rootContainerNull: {}", volProps.getVolumeName(), volumeId, rootContainer==null);

		Operation op = new Operation(kvClnt, cldbCredentials);
		int status;

        // Removal only marks the properties as delete-in-progress, and clears TieringSuspendedBy
        // the first time. The properties and UUID rows stay until volumePurge.
        if (!volProps.getDeleteInProg()) {
            volProps = CLDBProto.VolumeProperties
                .newBuilder(volProps).setDeleteInProg(true).clearTieringSuspendedBy().build();
        }

		try {
			op.insert(volumePropertiesTable, volumeId, volProps, false);

            if(backendVolsPropsList != null) {
                for (CLDBProto.VolumeProperties backendVolProps: backendVolsPropsList) {
                    // Null entries in the backend list are skipped. Every other backend volume is
                    // marked delete-in-progress in the same batch.
                    if (backendVolProps == null) {
                        continue;
                    }
                    CLDBProto.VolumeProperties newBackVolProps = CLDBProto.VolumeProperties
                        .newBuilder(backendVolProps).setDeleteInProg(true).build();
                    op.insert(volumePropertiesTable, newBackVolProps.getVolumeId(), newBackVolProps, false);
                }
            }

            op.delete(volumeAtimeTable, volumeId);
			op.delete(volumeQuotaTable, volumeId);

			if (volProps.getIsMirrorVol()) {
				CLDBProto.MirrorInfo mirrorInfo = volProps.getMirrorInfo();

				String volumeMirrorsMapKey = TableUtils.getMirrorVolumesMapKey(mirrorInfo.getSrcVolumeName(),
						mirrorInfo.getSrcClusterName(), volProps.getVolumeId());
				op.delete(mirrorVolumesMapTable,  volumeMirrorsMapKey);

			}

			status = hashedStringHelper.addDeleteToOpForVol(op, volumeNameTable,
					hashedVolumeNameTable, volProps.getVolumeName());
			if (status != 0) {
				LOG.error("volumeRemove: Insert of volume: {} id: {} failed", volProps.getVolumeName(), volumeId);
				// Returning here skips op.apply, so none of the changes batched above are applied.
				return false;
			}

			if (volProps.hasMountDir()) {
				status = hashedStringHelper.addDeleteToOpForVol(op, volumePathTable,
						hashedVolumePathTable, volProps.getMountDir());	
				if (status != 0) {
					LOG.error("volumeRemove: Insert of volume Path: {} id: {} failed", volProps.getMountDir(), volumeId);
					return false;
				}
            }
            
			status = op.apply();
		} finally {
			op.cleanUpForHashedStringTables();
		}

		// By this point the batch has already been applied. A null rootContainer changes only the
		// return value, not what was written.
		if (!((status == 0) && (rootContainer != null))) {
			LOG.error("volumeRemove: volume: {} id: {} failed", volProps.getVolumeName(), volumeId);
			return false; 
		}

		return true;
	}

	/**
	 * Removal counts as complete once the name no longer resolves to an id.
	 */
	public boolean isVolumeRemoveCompleted(CLDBProto.VolumeProperties volProps) {
		Integer lookedupId = hashedStringHelper.lookupVolId(volumeNameTable, hashedVolumeNameTable,
				volProps.getVolumeName());
		return (lookedupId == null);
	}

	public int volumePurge(final CLDBProto.VolumeProperties volProps) {

		// The instance initializer queues both deletes while the Operation is being built.
		// volProps is final so the anonymous subclass can use it.
		Operation op = new Operation(kvClnt, cldbCredentials) {{
			delete(volumePropertiesTable, volProps.getVolumeId());
			delete(volumeUUIDTable, volProps.getVolumeUUID());

		}};

		return op.apply();

	}

    /**
     * Returns 0 without writing anything when the volume is not in the in-memory map.
     */
    public int updateVolumeMaxSize(int volumeId) {

        int status = 0;
		VolumeInfoInMemory volInfo =
			CLDBServerHolder.getInstance().getVolumeMap().getVolumeInfoInMemory(volumeId);

		if (volInfo != null) {
            status = volInfo.flushVolumeProperties();
		}

        return status;
    }
	
	public int updateVolumeProperties(CLDBProto.VolumeProperties volume) {

		int volumeId = volume.getVolumeId();
		LOG.debug("Updating VolumeProperties for volume: {} with id: {}", volume.getVolumeName(), volumeId);

		Operation op = new Operation(kvClnt, cldbCredentials);
		int status;

		try {
			op.insert(volumePropertiesTable, volumeId, volume, false);
            status = hashedStringHelper.addVolumeNameAndMountToOp(
                op, volume.getVolumeName(),
                volume.hasMountDir() ? volume.getMountDir() : null,
                volumeId);
                
			if (status != 0) {
				LOG.error("updateVolumeProperties: addVolumeNameAndMountToOp failed: {} volId: {}", volume.getVolumeName(), volumeId);
				return status;
			}
			status = op.apply();
		}
		finally {
			op.cleanUpForHashedStringTables();
		}

		return status;
	}

	// Updates only the volume properties table, without the name and path tables.
	public int updateVolumePropertiesTableOnly(final CLDBProto.VolumeProperties volProps) {

		int volumeId = volProps.getVolumeId();
		LOG.debug("Updating VolumeProperties only for volume: {} id: {}", volProps.getVolumeName(), volumeId);

		Operation op = new Operation(kvClnt, cldbCredentials);
		op.insert(volumePropertiesTable, volumeId, volProps);

		return op.apply();

	}	

	public int updateVolumeAtime(int volumeId, long aTime)
	{
		int status = 0;
		LOG.debug("Updating volume Atime for volume ID : {}", volumeId);
		CLDBProto.VolumeTableAtime volAtime = CLDBProto.VolumeTableAtime.newBuilder().setAtime(aTime).build();

		Operation op = new Operation(kvClnt, cldbCredentials);
		op.insert(volumeAtimeTable, volumeId, volAtime, false);
		// Frequent update, so skip the log flush for it.
		op.setSkipLogFlush(true);
		status = op.apply();
		return status;
	}	

	/**
	 * Returns -1 both for a null name and for a name that is not found.
	 */
	public int volumeIdFromName(String volName) {
		if(volName==null) {
			return -1;
		}
		if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return volumeIdFromNameOnSlave(volName);
		}
		Integer lookedupId = hashedStringHelper.lookupVolId(volumeNameTable,
				hashedVolumeNameTable, volName);
		return (lookedupId==null) ? -1 : lookedupId;
	}

	private int volumeIdFromNameOnSlave(String volName) {
		long now = System.currentTimeMillis();

		VolumeIdEntry volIdEntry = slaveVolNameToIdMap.get(volName);
		if (volIdEntry == null) {
			synchronized(slaveVolNameToIdMap) {
				volIdEntry = slaveVolNameToIdMap.get(volName);
				if(null==volIdEntry) {
					volIdEntry = new VolumeIdEntry();
					slaveVolNameToIdMap.put(volName, volIdEntry);
				}
			}
		}

		int volId = -1;
		Integer lookedupId;
		synchronized(volIdEntry) {
			if (volIdEntry.isValid(now)) {
				return volIdEntry.id;
			}
			lookedupId = hashedStringHelper.lookupVolId(volumeNameTable,
					hashedVolumeNameTable, volName);
			volId = (lookedupId==null) ? -1 : lookedupId;

			// dont cache in cases where volume is not found:
			// a negative cache would let one create a volume
			// and not operate on it for 1 minute.
			if (volId == -1) {
				// An addedTime of 0 makes isValid false for any current clock, so a missing volume
				// is looked up again on the next call instead of being cached.
				volIdEntry.fillCache(volId, 0);
				return volId;
			}
			volIdEntry.fillCache(volId, now);
		}
		return volId;	
	}

	/**
	 * Unlike name lookup, this has no slave cache and always reads the kv store.
	 */
	public int volumeIdFromPath(String volPath) {
		if(volPath==null) {
			return -1;
		}		
		Integer lookedupId = hashedStringHelper.lookupVolId(volumePathTable,
				hashedVolumePathTable, volPath);
		return (lookedupId==null) ? -1 : lookedupId;
	}

	public CLDBProto.VolumeProperties volumePropertiesLookup(String volName) {
		int volId = volumeIdFromName(volName);
		if(volId==-1) {
			return null;
		}
		return volumePropertiesLookup(volId);
	}

	public CLDBProto.VolumeProperties volumePropertiesLookup(int volumeId) {
		if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return volumePropertiesLookupOnSlave(volumeId);
		}
		byte [] data = null;
		CLDBProto.VolumeProperties volProperties = null;
		try {
			data = volumePropertiesTable.lookup(volumeId);
			if (data == null)
				LOG.debug("Table : Could not get volume properties for volumeID : {}", volumeId);
			else
				volProperties = CLDBProto.VolumeProperties.parseFrom(data);
		} catch (InvalidProtocolBufferException e) {
			LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer in volumeLookup for volume {}", volumeId);
		}
		return volProperties;
	}

	// This API returns volume properties for the volumeID passed by
	// cheking the local cache on slave O_RDONLY CLDB
	private CLDBProto.VolumeProperties volumePropertiesLookupOnSlave(int volumeId) {

		long now = System.currentTimeMillis();

		VolumePropertiesEntry volPropEntry;

		volPropEntry = slaveVolIdToPropsMap.get(volumeId);	
		if (volPropEntry == null) {
			synchronized(slaveVolIdToPropsMap) {
				volPropEntry = slaveVolIdToPropsMap.get(volumeId);
				if(null==volPropEntry) {
					volPropEntry = new VolumePropertiesEntry();
					slaveVolIdToPropsMap.put(volumeId, volPropEntry);
				}
			}
		}

		byte[] data = null;
		CLDBProto.VolumeProperties volProperties = null;
		synchronized(volPropEntry) {
			if (volPropEntry.isValid(now)) {
				return volPropEntry.getProperties();
			}

			try {
				data = volumePropertiesTable.lookup(volumeId);
				if (data == null) {
					LOG.debug("Table : Could not get volume properties for volumeID : {}", volumeId);
					// The not-found result is not cached, as in volumeIdFromNameOnSlave.
					volPropEntry.fillCache(null, 0);
					return null;
				}

				volProperties = CLDBProto.VolumeProperties.parseFrom(data);
                // Older ACLs are rewritten on the slave before caching. The master path in
                // volumePropertiesLookup(int) returns the stored ACL unchanged.
                if (volProperties != null && volProperties.hasAcl() && (!volProperties.hasNewAclFormat() || !volProperties.getNewAclFormat())) { 
                    volProperties = CLDBProto.VolumeProperties.newBuilder(volProperties).setAcl(updateVolAdminAcls(volProperties.getAcl().toBuilder())).setNewAclFormat(true).build();
                }
				data = volProperties.toByteArray(); 
			} catch (InvalidProtocolBufferException ie) {
				LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer in volumeLookup for volume {}", volumeId);
				// A record that fails to parse is cached as null data for a full minute.
				// getProperties then gets an exception from parseFrom on null, catches it, and
				// returns null until the entry expires.
				data = null;
			}
			volPropEntry.fillCache(data, now);
		}
		return volProperties;
	}

	/*
	 * Scan the table for the last key and return the first unused key after it.
	 */
	public int getNextIntKey(KvStore<Integer> table){
		// Scans every key to find the last one, so the cost grows with table size. Keys are taken
		// to come back in ascending order. An empty table starts from 0, so the first candidate is
		// 1.
		Scanner scanner = table.getScanner(0, false);
		Fileserver.KvMsg msg = null;
		Fileserver.KvMsg lastMsg = null;

		while ((msg = scanner.next()) != null) {
			lastMsg = msg; 
		}

		int startKey = 0;
		if (lastMsg != null) {
			startKey = lastMsg.getKey().getIntKey();
		}

		LOG.error("getNextIntKey start with key {}", startKey);

		int currentKey = startKey;
		byte[] data = null;

		// Loop till we find unused key.
		do {
			currentKey++;

			// Keep the intKey a non-negative number
			// so reset the intKey to 0 if it reaches the int limit MAX_VALUE.
			if (currentKey == Integer.MAX_VALUE) {
				currentKey = 0;
			}

			data = table.lookup(currentKey);

			if (data == null) {
				LOG.error("getNextIntKey return key {}", currentKey);
				return currentKey;
			}
		} while (currentKey != startKey);

		// We should never reach here. The data in the table must be in a bad state!
		return 0;
	}

	/**
	 * Returns null both when there is no key and when the stored key cannot be parsed.
	 */
	public Security.Key getTierEncryptionKey(int volumeId) {
		byte [] data = null;
		Security.Key key = null;
		try {
			data = tierEncryptionKeyTable.lookup(volumeId);
			if (data == null) {
				LOG.debug("Table : Could not get tier key for volume {}", volumeId);
			} else {
				key = Security.Key.parseFrom(data);
			}
		} catch (InvalidProtocolBufferException e) {
			LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer in getTierEncryptionKey for volume {}", volumeId);
		}
		return key;
	} 

}
