/*
 * Keeps a fixed set of object-store metadata tables replicated from the local cluster to the other
 * clusters of a group, and backs up, deletes and restores those tables. One instance is created
 * when the class loads. Its private constructor fills the table list, and initialize must then be
 * called once with the group's clusters to build a cache of per-cluster, per-table flags that
 * record whether replication is known to be in place. checkFixTableDownstream reads and updates
 * those flags and requires that cache. When a replica is missing, it asks the remote cluster over
 * RPC to delete its copy and then adds a direct-copy replica. checkFixTableUpstream,
 * removeUpstreams and removeDownstreams prune unwanted links, deleteTable renames a table to a
 * ".Old" backup, and handleCgTableRestore renames it back.
 */
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupCommandResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupRestoreTableResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.FileCompressionType;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Dbserver.TableReplAutoSetupInfo;
import com.galvitor.fs.proto.Dbserver.TableReplicaDesc;
import com.galvitor.fs.proto.Dbserver.TableReplicaListResponse;
import com.galvitor.fs.proto.Dbserver.TableReplicaState;
import com.galvitor.fs.proto.Dbserver.TableReplicaStatus;
import com.galvitor.fs.proto.Dbserver.TableUpstreamDesc;
import com.galvitor.fs.proto.Dbserver.TableUpstreamListResponse;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.util.MapRFSUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.fs.Path;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableReplicationHandler {

	public static final String MapRHomeDefault = "/opt/mapr/";
	public static final String ClusterConfDefault = "conf/cluster-group-table-replication.conf";
	public static final String MAPR_ENV_VAR = "MAPR_HOME";
	public static final String MAPR_PROPERTY_HOME = "mapr.home.dir";
	private static String BKUP_EXT = ".bak";

	private static final Logger LOG =  LogManager.getLogger(TableReplicationHandler.class);

	// static instance of this class
	private static TableReplicationHandler trh_instance = new TableReplicationHandler();

	/**
	 * Static fields initialise in declaration order, so trh_instance is constructed while conf,
	 * clustername and rootCreds are still null; the constructor only builds the table lists and
	 * must not read these fields.
	 */
	private static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
	/**
	 * Read once at class load and used as the source cluster in deleteDownstream, while the other
	 * methods call conf.getClusterName() on each use.
	 */
	private static final String clustername = conf.getClusterName();
	/**
	 * A root identity with uid 0 and gid 0, built once and attached to every cluster group command
	 * this class sends.
	 */
	private static final Security.CredentialsMsg rootCreds = buildRootCredentials();

	/**
	 * Holds the seven fixed metadata table paths; replicationTableList is a separate list with the
	 * same paths in the same order, and the cache and restore-all iterate that list.
	 */
	private final List<String> s3TablesList;
	/**
	 * Special-cased throughout: addRecoveryTable and recoverTable skip it, deleteDownstream never
	 * deletes it remotely, and checkFixTableDownstream replicates it reusing the existing remote
	 * replica.
	 */
	private final String UserCredsTable = "/var/objstore/s3ClusterTables/usercreds";
	private final List<String> replicationTableList;

	// Table replication status cache
	private TableReplInfoInMemory tableReplcaCache;
	private String replTableConfFile;

	// helper classes
	class TableReplicationInfo {

		/**
		 * One entry per table and remote cluster; true means checkFixTableDownstream has verified
		 * or set up replication, false means the next check must verify it again or rebuild it.
		 */
		String tablename;
		private boolean isReplicationSet;

		TableReplicationInfo(String table, boolean rel){
			tablename = table;
			isReplicationSet = rel;
		}

		String getTablename() {
			return tablename;
		}

		boolean getIsReplicationSet() {
			return isReplicationSet;
		}

		/**
		 * Flags are changed in place on the list the cache holds, so later lookups see the change
		 * without the list being stored again.
		 */
		void setIsReplicationSet(boolean val) {
			isReplicationSet = val;
		}

		@Override
		public String toString() {
			return "Table " + tablename + ", isReplicationSet " + isReplicationSet;
		}

	}

	/**
	 * Maps cluster name to one entry per table in replicationTableList. Entries are reset
	 * individually by removeTableReplicationInfo.
	 */
	class TableReplInfoInMemory {
		// cluster to table replication info
		private Map<String, List<TableReplicationInfo>> tableReplicationMap;

		/**
		 * Synchronized on the cache and guarded by the null check, so the map is built at most
		 * once; a second call only logs.
		 */
		public synchronized void initializeCache(List<String> cgClusters) {
			if(tableReplicationMap != null) {
				// we already have an instance, log an error
				LOG.error("TableReplInfoInMemory.initialize: called more than once. potential bug");
				return;
			}
			// Queries the file system once per table before any cluster is added, so each
			// cluster's flags are seeded from the replicas that exist right now.
			Map<String,List<String>> replicaClusterMap = getTableReplicaMap();
			// A concurrent map lets the unsynchronized addCluster and removeCluster run alongside
			// lookups; the per-cluster lists themselves are plain ArrayLists.
			tableReplicationMap = new ConcurrentHashMap<String,List<TableReplicationInfo>>();
			for(String cluster : cgClusters) {
				addCluster(cluster, replicaClusterMap);
			}
			LOG.info("initialize: tableReplicationMap size: {}", tableReplicationMap.size());
		}

		/**
		 * Replaces any existing entry for the cluster with a fresh list holding one flag per table
		 * in replicationTableList. With a null map, as checkFixTableDownstream passes, every flag
		 * starts false, so each table is checked against a replica listing on its next visit.
		 */
		public void addCluster(String cluster, Map<String,List<String>> replicaClusterMap) {
			if(tableReplicationMap == null) {
				LOG.error("addCluster: called without initialization.");
				return;
			}
			List<TableReplicationInfo> replInfos = new ArrayList<TableReplicationInfo>();
			for(String table : replicationTableList) {
				boolean replicationExists = false;
				if(replicaClusterMap != null) {
					//no entry for tablepath means replication is not set for it.
					List<String> clusters = replicaClusterMap.get(table);
					// Example: with the map {T: [B, C]}, cluster C gets true for T, while cluster
					// D gets false, as does any table that has no key in the map.
					replicationExists = (clusters != null && clusters.contains(cluster)) ;
				}
				replInfos.add(new TableReplicationInfo(table, replicationExists));
			}
			tableReplicationMap.put(cluster, replInfos);
			LOG.info("addCluster: successfully added {} tables for cluster{}", replInfos.size(), cluster);
			if(LOG.isDebugEnabled()) {
				LOG.debug("addCluster: table after adding {}", cluster);
				dumpTableReplicationMap();
			}
		}

		public void removeCluster(String cluster) {
			if(tableReplicationMap == null) {
				LOG.error("removeCluster: called without initialization.");
				return;
			}
			tableReplicationMap.remove(cluster);
			if(LOG.isDebugEnabled()) {
				LOG.debug("removeCluster: table after removing {}", cluster);
				dumpTableReplicationMap();
			}
		}

		/**
		 * Splits each cluster's tables into flagged and unflagged lists for one log line per
		 * cluster; it is only called after the map exists.
		 */
		public void dumpTableReplicationMap() {
			for(Map.Entry<String, List<TableReplicationInfo>> ent : tableReplicationMap.entrySet()) {
				String cluster= ent.getKey();
				List<String> success = new ArrayList<String>();
				List<String> fail = new ArrayList<String>();
				for(TableReplicationInfo replinfo : ent.getValue()) {
					if(replinfo.getIsReplicationSet()) {
						success.add(replinfo.getTablename());
					} else {
						fail.add(replinfo.getTablename());
					}
				}
				LOG.info("dumpTableReplicationMap: cluster{}: Repl Success: {}, Repl fail: {}", cluster, success, fail);
			}
		}

		/**
		 * Returns the live list stored in the map, not a copy; a null result for an unknown
		 * cluster is what checkFixTableDownstream treats as a newly added cluster.
		 */
		public List<TableReplicationInfo> getTableReplicationInfo(String cluster) {
			if(cluster == null) {
				LOG.error("getTableReplicationInfo: cluster is null");
				return null;
			}
			return tableReplicationMap.get(cluster);
		}

	}

	/**
	 * The single shared instance; every caller works on the same table list and cache.
	 */
	public static TableReplicationHandler getInstance() {
		return trh_instance;
	}

	/**
	 * A null or empty cluster list is rejected before the cache is created, so a bad call leaves
	 * the handler uninitialized and can be repeated; after one successful call, later calls are
	 * refused.
	 */
	public synchronized void initialize(List<String> clusters) {
		if(clusters == null || clusters.size() == 0 ) {
			LOG.error("initialize: called with invalid param");
			return;
		}
		if(tableReplcaCache != null) {
			// we already have an instance, log an error
			LOG.error("TableReplicationHandler.initialize: called more than once. potential bug");
			return;
		}
		// Initialize replication status in onmemory.
		tableReplcaCache =  new TableReplInfoInMemory();
		tableReplcaCache.initializeCache(clusters);
		LOG.info("initialize: successfully initialized ");
	}

	/**
	 * True once initialize has succeeded; checkFixTableDownstream must not be called before that.
	 */
	public boolean isTableReplcaCacheInitialized() {
		if(tableReplcaCache != null) {
			return true;
		}
		return false;
	}

	// constructor
	private TableReplicationHandler() {
		// Only builds the lists; the cache stays null until initialize runs.
		s3TablesList = getS3TableList();
		replicationTableList = new ArrayList<String>();
		replicationTableList.addAll(s3TablesList);
	}

	/**
	 * Returns the internal list itself, so a caller that modifies it changes what the cache and
	 * restore-all iterate.
	 */
	protected List<String> getReplicationTableList() {
		return replicationTableList;
	}

	/**
	 * Wraps the fixed-size Arrays.asList in an ArrayList so the result can be modified.
	 */
	private List<String> getS3TableList() {
		return new ArrayList<String>(
				Arrays.asList(
						UserCredsTable,
						"/var/objstore/domains/primary/accounts/0/meta/groupname_id",
						"/var/objstore/domains/primary/accounts/0/meta/groups",
						"/var/objstore/domains/primary/accounts/0/meta/policies",
						"/var/objstore/domains/primary/accounts/0/meta/policyname_id",
						"/var/objstore/domains/primary/accounts/0/meta/user",
						"/var/objstore/domains/primary/accounts/0/meta/username_id"));
	}

	/**
	 * Built once through the static field; uid 0 and a single gid 0 go with the user name "root".
	 */
	private static CredentialsMsg buildRootCredentials() {
		return Security.CredentialsMsg.newBuilder().setUserName("root").setUid(0).addGids(0).build();
	}

	/**
	 * Unlinks remoteCluster as an upstream of the local table. It returns false when remoteCluster
	 * is the local cluster, when the path is not a table, or when an IOException occurs, and
	 * returns true only after the file system call returns.
	 */
	private boolean removeTableUpstream(String tablePath, String remoteCluster) {

		Dbserver.TableUpstreamDesc.Builder upstreamBuilder = Dbserver.TableUpstreamDesc.newBuilder();

		//todo, pass mapr-fs instance from the caller.
		MapRFileSystem mfs = MapRFSUtil.getMapRFileSystem();

		try {
			upstreamBuilder.setClusterName(remoteCluster);
			upstreamBuilder.setTablePath(tablePath);
			TableUpstreamDesc upstreamDesc = upstreamBuilder.build();

			// Checked after the descriptor is built but before any file system call, so nothing is
			// changed for the local cluster.
			if (remoteCluster.equals(conf.getClusterName())){
				LOG.error("removeTableUpstream: remotecluster is local-cluster. table {}.", tablePath );
				return false;
			}
			Path path = new Path(tablePath);
			if (!mfs.isTable(path)) {
				LOG.error("removeTableUpstream: Table not found. " + tablePath);
				return false;
			}
			mfs.removeTableUpstream(path, upstreamDesc);
			LOG.info("removeTableUpstream: removed upstream {} @ {}", tablePath, remoteCluster);
			return true;
		} catch (IOException ioe) {
			// Debug level logs the full stack trace; otherwise only the message is logged at error
			// level, a pattern repeated in the methods below.
			if (LOG.isDebugEnabled()) {
				LOG.debug("removeTableUpstream: caught IOException: ", ioe);
			} else {
				LOG.error("removeTableUpstream: caught IOException: " + ioe.getMessage());
			}
		}
		return false;
	}

	/**
	 * Removes the replica link from the local table to remoteCluster and resets the cached flag
	 * for that pair. It returns false for the local cluster, a missing table or an IOException.
	 */
	private boolean removeTableReplica(String tablePath, String remoteCluster) {

		if (remoteCluster.equals(conf.getClusterName())){
			// not called for local cluster
			LOG.error("removeTableReplica: called for local cluster, ignored.");
			return false;
		}

		MapRFileSystem mfs = MapRFSUtil.getMapRFileSystem();

		try {
			// Carries only cluster and path, unlike the full descriptor from buildTableReplicaDesc
			// used by removeDownstream.
			TableReplicaDesc replDesc = TableReplicaDesc.newBuilder().setClusterName(remoteCluster).setTablePath(tablePath).build();
			if (!mfs.isTable(new Path(tablePath))) {
				LOG.error("removeTableReplica: Table not found. Path: " + tablePath);
				return false;
			}
			LOG.info("removeTableReplica: tablePath: " + tablePath + " replDesc: " + replDesc);
			mfs.removeTableReplica(new Path(tablePath), replDesc);
			// The cache entry is reset to unset, so the next checkFixTableDownstream for this
			// pair sets up replication again.
			removeTableReplicationInfo(remoteCluster, tablePath);
			return true;

		} catch (IOException ioe) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("removeTableReplica: caught IOException. ", ioe);
			} else {
				LOG.error("removeTableReplica: caught IOException. " + ioe.getMessage());
			}
		}
		return false;
	}

	/**
	 * Never returns null: a missing table or failed listing yields an empty list, the same as a
	 * table with no replicas, and getTableReplicaMap treats both alike.
	 */
	public List<String> getTableReplicas(String tablePath) {
		Dbserver.TableReplicaListResponse listResp = listTableReplicas(tablePath);
		if (listResp == null) {
			// bail out, error already logged
			LOG.error("getTableReplicas: received null TableReplicaListResponse, bailing out.");
			return new ArrayList<String>();
		}
		return getReplicaClusters(listResp.getReplicasList());
	}

	/**
	 * Keeps the listing's order and any duplicates, and skips null entries instead of failing.
	 */
	public List<String> getReplicaClusters(List<TableReplicaDesc> descs) {
		List<String> clusterList = new ArrayList<String>();
		for (TableReplicaDesc rd : descs) {
			if (rd == null) {
				// something went wrong.
				LOG.error("getReplicaClusters: encountered null TableReplicaDesc");
				continue;
			}
			// Collapses newlines in the text form of the message so each descriptor takes one log
			// line.
			LOG.debug("getReplicaClusters: Replica descriptor: {}", rd.toString().replaceAll("[\n]{1,}", " "));
			clusterList.add(rd.getClusterName());
		}
		return clusterList;
	}

	/**
	 * Returns null both when the path is not a table and when the listing throws; callers passing
	 * the result to checkFixTableDownstream must check for null first, because that method
	 * dereferences it.
	 */
	public TableReplicaListResponse listTableReplicas(String tablePath) {
		//todo, pass mapr-fs instance from the caller.
		MapRFileSystem mfs = MapRFSUtil.getMapRFileSystem();
		try {
			Path path = new Path(tablePath);
			if (!mfs.isTable(path)) {
				LOG.error("listTableReplicas: Table not found. Path: " + tablePath);
				return null;
			}

			return mfs.listTableReplicas(path, true, true, true);
		} catch (IOException ioe) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("listTableReplicas: exception fetching replica list.", ioe);
			} else {
				LOG.error("listTableReplicas: exception fetching replica list." + ioe);
			}

			LOG.info("listTableReplicas: no descriptoes for table " + tablePath);
			return null;
		}
	}

	/**
	 * Returns null when the path is not a table or on any exception, and an empty list when the
	 * table has no upstreams; checkFixTableUpstream relies on this difference.
	 */
	public List<String> getTableUpstream(String tablePath) {
		// returns the list of upstream clusters for a table.
		List<String> clusterList = new ArrayList<String>();
		try {

			//todo, pass mapr-fs instance from the caller.
			MapRFileSystem mfs = MapRFSUtil.getMapRFileSystem();
			Path path = new Path(tablePath);
			if (!mfs.isTable(path)) {
				LOG.error("getTableUpstream: Table not found. Path: " + tablePath);
				return null;
			}

			TableUpstreamListResponse listResp = mfs.listTableUpstreams(path);
			for (TableUpstreamDesc ud : listResp.getUpstreamsList()) {
				if(ud ==  null) {
					LOG.error("getTableUpstream: null TableUpstreamDesc in upstream list, table {}", tablePath);
					continue;
				} else {
					LOG.debug("getTableUpstream: Upstream descriptor: {}", ud.toString().replaceAll("[\n]{1,}", " "));
					clusterList.add(ud.getClusterName());
				}
			}

			return clusterList;

		} catch (Exception ioe) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("getTableUpstream: exception fteching upstream.", ioe);
			} else {
				LOG.error("getTableUpstream: exception fteching upstream." + ioe);
			}
			return null;
		}
	}

	/**
	 * Refuses paths that are not tables, so a plain file or directory at the path is never
	 * removed; otherwise it returns the delete result.
	 */
	private boolean deleteExistingTable(String tablePath) {
		try {
			MapRFileSystem mfs = MapRFSUtil.getMapRFileSystem();
			Path path = new Path(tablePath);
			if (!mfs.isTable(path)) {
				LOG.error("deleteExistingTable: failed, not MapR table. {}", tablePath);
				return false;
			}

			boolean result = mfs.delete(path);

			if (!result) {
				LOG.error("deleteExistingTable: failed to delete tablePath: " + tablePath);
				return false;
			}
			LOG.info("deleteExistingTable: Deleted table {}", tablePath);
			return true;
		} catch (IOException ioe) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("deleteExistingTable: failed. caught IOException: ", ioe);
			} else {
				LOG.error("deleteExistingTable: failed. caught IOException: " + ioe.getMessage());
			}
		}
		return false;
	}

	/**
	 * Returns false both for a missing table and on IOException, and logs at error level whenever
	 * the path is not a table, including probes of backup names.
	 */
	private boolean isTablePresent(String tablePath) {
		try {
			MapRFileSystem mfs = MapRFSUtil.getMapRFileSystem();
			if(mfs.isTable(new Path(tablePath))){
				return true;
			}
			else {
				LOG.error("isTablePresent: table not found. " + tablePath );
			}
		} catch (IOException ioe) {
			LOG.error("failed to get table info with error: " + ioe.getMessage());
		}
		return false;
	}

	/**
	 * Renames tablePath + ".Old" back to tablePath. Returns false when that backup is
	 * missing or the rename fails. The usercreds table is skipped because addRecoveryTable never backs it up.
	 */
	private boolean recoverTable(String tablePath) {
		if(tablePath.equals(UserCredsTable)){
			// nothing to do for usercreds.
			return true;
		}
		// Example: ".../meta/groups" is restored from ".../meta/groups.Old".
		String bkupTable = tablePath + ".Old";
		try {
			if (!isTablePresent(bkupTable)) {
				LOG.error("recoverTable: backup entry {} not found",  bkupTable);
				return false;
			}
			MapRFileSystem mfs = MapRFSUtil.getMapRFileSystem();
			// A failed rename returns false without an exception, so the boolean must be checked.
			if(!mfs.rename(new Path(bkupTable), new Path(tablePath))) {
				LOG.error("recoverTable: failed to rename {} --> {}", bkupTable, tablePath);
				return false;
			}
			LOG.info("recoverTable: recovered table: " + tablePath);
		} catch (IOException ioe) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("recoverTable: caught IOException ", ioe);
			} else {
				LOG.error("recoverTable: caught IOException " + ioe.getMessage());
			}
			return false;
		}
		return true;
	}

	//Add a recovery table for origTable and return a status
	private boolean addRecoveryTable(String origTable, StringBuilder errMsg){
		// Because usercreds is never renamed, deleteTable on it returns 0 and leaves the table in
		// place.
		if(origTable.equals(UserCredsTable)){
			// nothing to do for usercreds
			return true;
		}

		if(!isTablePresent(origTable)){
			String msg = "Table not found";
			errMsg.append(msg);
			LOG.info("addRecoveryTable: {} : table: {}", msg, origTable);
			return false;
		}
		// Two backup levels: T.Old is the current backup, and T.Old.Old holds the previous one
		// only while the rotation runs. Example: T becomes T.Old, and the earlier T.Old becomes
		// T.Old.Old and is then deleted.
		String bkupTable = origTable + ".Old";
		String bkupTable2 = bkupTable + ".Old";
		try {
			MapRFileSystem mfs = MapRFSUtil.getMapRFileSystem();

			// The existing backup is moved out of the way first, because the rename of the
			// original below needs T.Old to be free.
			if(isTablePresent(bkupTable)){
				// an older backup exists, move it one level down
				boolean status = mfs.rename(new Path(bkupTable), new Path(bkupTable2));
				if(!status){
					String msg = "Failed to backup recovery file";
					errMsg.append(msg);
					LOG.error("addRecoveryTable: {}. {} --> {}", msg, bkupTable ,bkupTable2);
					return false;
				}
				LOG.info("addRecoveryTable: backed up recovery table: {} --> {}", bkupTable ,bkupTable2);
			}

			// After this rename the original path no longer exists, which is how deleteTable
			// removes a table.
			boolean status = mfs.rename(new Path(origTable), new Path(bkupTable));
			if(!status){
				String msg = "Failed to create recovery file";
				errMsg.append(msg);
				LOG.error("addRecoveryTable: {}. {} --> {}", msg, origTable , bkupTable);
				// recoverTable(bkupTable) renames T.Old.Old back to T.Old, undoing the rotation
				// above; the failure is still reported.
				if(isTablePresent(bkupTable2)) {
					recoverTable(bkupTable);
				}
				return false;
			}
			LOG.info("addRecoveryTable: added recovery {} --> {}: ", origTable , bkupTable);
			// The older backup is deleted only after the new one is in place, so a failed rename
			// above moves it back where it was.
			if(isTablePresent(bkupTable2)) {
				// bacup is done. Remove the previous table
				deleteExistingTable(bkupTable2);
				LOG.info("addRecoveryTable: deleted backedup recovery table: {}", bkupTable2);
			}
		} catch (IOException ioe) {
			if(LOG.isDebugEnabled()) {
				LOG.debug("addRecoveryTable: failed to rename table with error: ",  ioe);
			} else {
				LOG.error("addRecoveryTable: failed to rename table with error: " + ioe.getMessage());
			}
			// The same undo on the exception path, so a rename that threw does not leave the only
			// earlier backup under T.Old.Old.
			if(isTablePresent(bkupTable2)) {
				recoverTable(bkupTable);
			}
			return false;
		}
		return true;
	}

	/**
	 * Delegates with directcopy false; used by removeDownstream.
	 */
	private TableReplicaDesc buildTableReplicaDesc(String cluster, String table){
		return buildTableReplicaDesc(cluster,table, false);
	}
	/**
	 * Sets fixed options: not paused, not throttled, no encryption on the wire and LZ4 compression
	 * on the wire. With directcopy, the replica state is also set to wait till bulk load.
	 */
	private  TableReplicaDesc buildTableReplicaDesc(String cluster, String table,
			boolean directcopy) {
		// Build a TableReplicaDesc for a cluster/table pair

		Dbserver.TableReplicaDesc.Builder replBuilder =  TableReplicaDesc.newBuilder()
				.setClusterName(cluster)
				.setTablePath(table)
				.setReplicaClassName("MapRDB")
				.setIsPaused(false)
				.setThrottle(false)
				.setEncryptonwire(false)
				.setCompressonwire(FileCompressionType.FCT_LZ4);
		if(directcopy) {
			replBuilder.setRstate(TableReplicaState.REPLICA_STATE_WAIT_TILL_BULKLOAD);
		}
		LOG.debug("buildTableReplicaDesc: {}", replBuilder.toString().replaceAll("[\n]{1,}", " "));
		return replBuilder.build();
	}

	/**
	 * Only multimaster and use-existing-replica vary; use-existing-topic and multiversion are
	 * always false.
	 */
	private  TableReplAutoSetupInfo buildAutoSetupInfo(boolean multimaster,
			boolean useexistingreplica){

		TableReplAutoSetupInfo autoSetupInfo = TableReplAutoSetupInfo.newBuilder()
				.setMultimaster(multimaster)
				.setUseExistingReplica(useexistingreplica)
				.setUseExistingTopic(false)
				.setMultiversion(false)
				.build();
		LOG.debug("buildAutoSetupInfo: {}", autoSetupInfo.toString().replaceAll("[\n]{1,}", " "));
		return autoSetupInfo;
	}

	//  removes table from the downstream by deleting it.
	private boolean deleteDownstream(String table, String secCluster) throws IOException{
		// Safety check: never delete the s3-usercreds table on the downstream.
		if(table.equals(UserCredsTable)){
			LOG.info("deleteDownstream: skipped table deletion on secondary. Table: {}", table);
			return true;
		}
		// Sends a DELETE_TABLE cluster group command to secCluster's CLDB, with root credentials
		// and this cluster's name as source.
		LOG.info("deleteDownstream: {} @ {}", table, secCluster );
		CLDBProto.ClusterGroupCommandRequest req =
				CLDBProto.ClusterGroupCommandRequest.newBuilder()
				.setCreds(rootCreds)
				.setSrcCluster(clustername)
				.setWork(CLDBProto.ClusterGroupWork.DELETE_TABLE)
				.setTable(table)
				.build();
		LOG.debug("deleteDownstream: req: {}", req.toString().replaceAll("[\n]{1,}", " "));
		try {
			byte[] data = null;
			data = CLDBRpcCommonUtils.getInstance().sendCGRequest(secCluster,
					Common.MapRProgramId.CldbProgramId.getNumber(),
					CLDBProg.ClusterGroupCommandProc.getNumber(), req,
					ClusterGroupCommandResponse.class, 
					Security.ServerKeyType.ClusterKey, 50);

			// A null reply means no response came back; it is logged as a connection failure and
			// returns false.
			if (data == null) {
				LOG.error("deleteDownstream: delete table {} @ {} failed. Couldn't connect to the CLDB service.", table, secCluster);
				return false;
			}
			ClusterGroupCommandResponse resp = ClusterGroupCommandResponse.parseFrom(data);

			// Any nonzero status from the remote side is a failure, logged together with the
			// remote error message.
			if(resp.getStatus() != 0) {
				LOG.error("deleteDownstream: delete table {} @ {} failed: status:{}, err:{}", table, secCluster, resp.getStatus(), resp.getErrMsg());
				return false;
			}
		} catch (Exception ex) {
			// Any exception from the RPC or from parsing the reply is caught here and becomes
			// false, so callers see failures only through the return value.
			LOG.error("deleteDownstream: delete table {} @ {} failed. Exception sending RPC. error:{}", table, secCluster, ex.getMessage());
			return false;
		}
		LOG.info("deleteDownstream: successfully deleted {} @ {}", table, secCluster );
		return true;
	}

	/**
	 * Removes the replica link using the full descriptor and resets the cached flag for the pair;
	 * unlike removeTableReplica, an IOException propagates to the caller.
	 */
	private boolean removeDownstream(MapRFileSystem mfs, String table, String cluster) throws IOException {
		Path path = new Path(table);
		if (!mfs.isTable(path)) {
			LOG.error("removeDownstream: Table not found. Path: " + table);
			return false;
		}

		TableReplicaDesc replDesc = buildTableReplicaDesc(cluster, table);
		mfs.removeTableReplica(path,replDesc);
		// update replication status cache
		removeTableReplicationInfo(cluster,table);
		return true;
	}

	/**
	 * Maps the three ReplicaConfig flags into the replica descriptor and the auto-setup info. It
	 * returns true once addTableReplica returns, and failures surface as IOException.
	 */
	private boolean addDownstream(MapRFileSystem mfs, String table, String cluster, ReplicaConfig replcfg) throws IOException {

		Path path = new Path(table);
		if (!mfs.isTable(path)) {
			LOG.error("addDownstream: Table " + table + " does not exist locally.");
			return false;
		}

		boolean directcopy = replcfg.isDirectCopy();
		boolean multimaster = replcfg.isMultiMaster();
		boolean useexistingreplica = replcfg.isUseExistingReplica();

		TableReplicaDesc replDesc = buildTableReplicaDesc(cluster, table,
				directcopy);
		TableReplAutoSetupInfo autoSetupInfo = buildAutoSetupInfo(multimaster,useexistingreplica);

		mfs.addTableReplica(path, replDesc, autoSetupInfo);

		return true;
	}

	/**
	 * Verifies or repairs replication of one table to one remote cluster. The steps are: find the
	 * cached flag, return early if it is set, look for the cluster in replListResp, and otherwise
	 * delete the remote copy, add a replica and set the flag. Every failure returns false with the
	 * flag still unset, so the next call tries again; replListResp must be non-null.
	 */
	protected boolean checkFixTableDownstream(String cluster, String table, TableReplicaListResponse replListResp) {
		// Check replication condition, Make repair if needed.

		String locCluster = conf.getClusterName();
		if(locCluster.equals(cluster)) {
			// no cross cluster replication.
			// not expected
			LOG.error("checkFixTableDownstream: invalid to call for same cluster.");
			return false;
		}

		// Requires initialize to have run, since an unknown cluster is added to the cache below.
		List<TableReplicationInfo> tableReplStatusList = getReplStatusOnCluster(cluster);
		if(tableReplStatusList == null) {
			// This is possible in case of a new cluster getting added to the cluster group.
			LOG.info("checkFixTableDownstream: cluster:{} not in cache, adding it", cluster);
			// The null map makes every flag for this cluster start false, so each table gets a
			// full check.
			tableReplcaCache.addCluster(cluster, null);
			tableReplStatusList = getReplStatusOnCluster(cluster);
			if(tableReplStatusList == null) {
				// could not add, something went wrong.
				// Potential bug
				LOG.error("checkFixTableDownstream: failed adding cluster:{} to cache, Potential bug.", cluster);
				return false;
			}
		}

		LOG.debug("checkFixTableDownstream: got {} TableReplicationInfo's {}",
				tableReplStatusList.size(), tableReplStatusList
				);

		TableReplicationInfo replInfo =
				findTableReplicationInfo(table, tableReplStatusList);
		if(replInfo == null) {
			// something wrong, not expected
			LOG.error("checkFixTableDownstream: failed to find in cache entry for {} @ {}. Potential bug", table, cluster);
			return false;
		}

		// Once a pair is flagged, this returns true without looking at replListResp, so later
		// changes on the remote side go unnoticed until the cache entry is reset.
		if(replInfo.getIsReplicationSet()){
			// nothing to do. Validation for this table and replica cluster is already done.
			LOG.debug("checkFixTableDownstream: replication already exists for {} @ {}", table, cluster);
			return true;
		}

		// dont have valid replication yet
		boolean status = checkReplicaExtendedErrors(cluster, replListResp);
		// The call above only logs extended errors; the decision comes from whether the cluster
		// appears among the replicas in the listing. Example: replicas [B] and cluster B only sets
		// the flag.
		List<String> downStreams = getReplicaClusters(replListResp.getReplicasList());
		if(downStreams != null && downStreams.contains(cluster)) {
			// replication already in place. nothing to do. update the cache
			LOG.info("checkFixTableDownstream: replication already exist for {} @ {}", table, cluster);
			replInfo.setIsReplicationSet(true);
			return true;
		}
		LOG.info("checkFixTableDownstream: trying to create replica {} @ {}", table, cluster);
		try {

			//todo, pass mapr-fs instance from the caller.
			MapRFileSystem mfs = MapRFSUtil.getMapRFileSystem();

			// The remote copy is removed first; for usercreds deleteDownstream returns true
			// without deleting, and the replica is then added with use-existing-replica so the
			// remote table is kept.
			status = deleteDownstream(table, cluster);
			if(!status) {
				// error logged
				LOG.error("checkFixTableDownstream: failed to delete table {} @ {}", table, cluster);
				return false;
			}
			LOG.info("checkFixTableDownstream: deleted downstream table {} @ {}", table, cluster);

			ReplicaConfig replCfg;
			// usercreds gets direct copy, master-slave and use-existing-replica; every other table
			// gets direct copy, master-slave and no existing replica.
			if(table.equals(UserCredsTable)){
				replCfg = retainedMasterSlaveReplication();
			} else{
				replCfg = emptyMasterSlaveReplication();
			}
			status = addDownstream(mfs, table, cluster, replCfg);
			if(!status) {
				// error logged
				LOG.error("checkFixTableDownstream: failed to add replica {} @ {}", table, cluster);
				return false;
			}
			LOG.info("checkFixTableDownstream: successfully added replica {} @ {}", table, cluster);

			// track the replication status in local cache
			replInfo.setIsReplicationSet(true);

		} catch (IOException ioe){
			// Passing the exception as the last argument also logs its stack trace at error level.
			LOG.error("checkFixTableDownstream: replica table setup failed for table {} @ {}. caught IOException.", table, cluster, ioe);
			LOG.debug("checkFixTableDownstream: caught IOException: ", ioe);
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when the status for this cluster's replica holds an extended error whose
	 * code is ErrNoError. An empty error list, a missing descriptor or a missing status returns
	 * false. Example: with errors [X, ErrNoError], X is logged at info level and true is returned
	 * at the second entry.
	 */
	private boolean checkReplicaExtendedErrors(String cluster, TableReplicaListResponse replListResp) {
		/*
		 * Evaluate the extended error section of a successful replica status and print
		 * out messages if there are some. Return true if all looks normal
		 */

		TableReplicaDesc replDesc = getClusterReplicaDesc(cluster, replListResp.getReplicasList());
		if(replDesc == null) {
			// unexpected, probably a bug in cldb.
			LOG.error("checkReplicaExtendedErrors: TableReplicaDesc not found for cluster: {}", cluster);
			return false;
		}

		String tpath = replDesc.getTablePath();
		// Status entries are matched to the descriptor by index, not by cluster name.
		TableReplicaStatus replStatus = getClusterReplicaStatus(replDesc,replListResp.getReplicaStatusList());
		if(replStatus == null) {
			// unexpected, probably a bug in cldb.
			LOG.error("checkReplicaExtendedErrors: TableReplicaStatus not found for {} @ {}", tpath, cluster);
			return false;
		}
		LOG.debug("checkReplicaExtendedErrors: {} @ {}, replicaStatus eerror size: {}",
				tpath, cluster, replStatus.getEerrorsCount());
		for(com.galvitor.fs.proto.Error.ExtendedError ee : replStatus.getEerrorsList()) {
			StringBuilder sb = new StringBuilder();
			if(ee.hasEcode()) {
				sb.append("ErrorCode: "+ee.getEcode().name()+", ");
			}

			if(ee.hasEhost()) {
				// Prefers the IP address field when the error has both it and the host field.
				CLDBRpcCommonUtils.IpAddr ipAddr=new CLDBRpcCommonUtils.IpAddr();
				if(ee.hasEhostIpAddr()) {
					ipAddr.copyFrom(ee.getEhostIpAddr());
				} else {
					ipAddr.copyFrom(ee.getEhost());
				}
				sb.append("Host: "+ipAddr.toString()+", ");
			}

			if(ee.hasEmsg()) {
				sb.append("Msg: "+ee.getEmsg());
			}

			// Errors before the first ErrNoError are logged at info level; anything after it is
			// not examined.
			if(ee.hasEcode() && ee.getEcode() == com.galvitor.fs.proto.Error.ErrorCode.ErrNoError) {
				LOG.debug("checkReplicaExtendedErrors: {} @ {} ExtendedError: {}", tpath, cluster, sb.toString());
				return true;
			} else {
				LOG.info("checkReplicaExtendedErrors: {} @ {} ExtendedError: {}", tpath, cluster, sb.toString());
			}
		}
		LOG.error("checkReplicaExtendedErrors: {} @ {} Reported some issues. Refer above logs.", tpath, cluster);
		return false;
	}

	/**
	 * Returns the first status whose replica index equals the descriptor's index, or null with an
	 * error log.
	 */
	private TableReplicaStatus getClusterReplicaStatus(TableReplicaDesc replDesc, List<TableReplicaStatus> replicaStatusList) {
		if(replDesc == null) {
			LOG.error("getClusterReplicaStatus: invalid param TableReplicaDesc");
			return null;
		}
		if(replicaStatusList == null) {
			LOG.error("getClusterReplicaStatus: invalid param TableReplicaStatus list");
			return null;
		}
		for(TableReplicaStatus replStatus : replicaStatusList) {
			if(replDesc.getIdx() == replStatus.getReplicaIdx()){
				// got a match
				return replStatus;
			}
		}
		LOG.error("getClusterReplicaStatus: TableReplicaStatus not found for {} @ {}", replDesc.getTablePath(), replDesc.getClusterName());
		return null;
	}

	/**
	 * Returns the first descriptor whose cluster name matches exactly, comparing with case.
	 */
	private TableReplicaDesc getClusterReplicaDesc(String cluster, List<TableReplicaDesc> replcaDescs) {
		if(cluster == null) {
			LOG.error("getClusterReplicaDesc: invalid param clustername");
			return null;
		}
		if(replcaDescs == null) {
			LOG.error("getClusterReplicaDesc: invalid param TableReplicaDesc list");
			return null;
		}

		for(TableReplicaDesc replcaDesc : replcaDescs) {
			if(cluster.equals(replcaDesc.getClusterName())) {
				// got a match
				return replcaDesc;
			}
		}

		LOG.error("getClusterReplicaDesc: TableReplicaDesc not found for cluster: {}", cluster);
		return null;
	}

	/**
	 * Tables with no replicas, or whose listing failed, get no key, and addCluster reads a missing
	 * key as not set. Example: T with replicas [B] maps to {T: [B]}.
	 */
	protected Map<String,List<String>> getTableReplicaMap() {
		// get downstream for all tables
		Map<String,List<String>> tblClusMap = new HashMap<String, List<String>>();
		for(String table : replicationTableList ) {
			List<String> downStreams = getTableReplicas(table);
			if(downStreams != null && !downStreams.isEmpty()){
				tblClusMap.put(table, downStreams);
				LOG.info("getTableReplicaMap: table{}, downstreams: {}", table, downStreams);
			}else{
				LOG.info("getTableReplicaMap found no downStreams for table {}", table);
			}
		}
		return tblClusMap;
	}

	/**
	 * Keeps only the primary as upstream. It returns early when the sole upstream is the primary.
	 * Every other upstream cluster is passed to removeTableUpstream, which refuses the local
	 * cluster.
	 */
	protected void checkFixTableUpstream(String table, String primary) {
		// Fix upstream setup for the table
		// return if there is only a single up-stream for the table and is from the primary

		List<String> upstreams =  getTableUpstream(table);


		// Both null and empty are logged as no upstreams, but only null stops the method below.
		if(upstreams == null || upstreams.isEmpty()) {
			LOG.error("checkFixTableUpstream: no upstreams found for table{}", table);
		} else {
			LOG.debug("checkFixTableUpstream: table {} has upstreams {}", table, upstreams);
		}

		// Example with primary P: upstreams [P] returns here; [P, Q] removes Q; [Q] removes Q and
		// leaves none; [] reaches the loop and does nothing.
		if(upstreams != null && upstreams.size() == 1 && upstreams.contains(primary)) {
			// We have a single upstream from correct primary. no need to do anything
			LOG.debug("checkFixTableUpstream: table has correct primary {} @ {}, upstreams:{}",table,primary, upstreams );
			return;
		}
		// Null means the lookup failed or the path is not a table, so nothing is removed.
		if(upstreams == null) {
			return;
		}

		try {
			//todo, pass mapr-fs instance from the caller.
			MapRFileSystem mfs = MapRFSUtil.getMapRFileSystem();
			Path path = new Path(table);
			// The path is checked again here, since the listing and the removals are separate file
			// system calls.
			if (!mfs.isTable(path)) {
				LOG.error("checkFixTableUpstream: Table " + table + " does not exist locally.");
				return;
			}
			for(String upstr : upstreams) {
				if(upstr.equals(primary)) {
					// skip this. correct primary
					LOG.info("checkFixTableUpstream: skipped upstream {} @ {}", table, upstr);
					continue;
				} else {
					// remove other upstreams
					this.removeTableUpstream(table, upstr);
					// Logged whatever removeTableUpstream returns; that method logs its own
					// refusals and failures.
					LOG.info("checkFixTableUpstream: removed upstream {} @ {}", table, upstr);
				}
			}
		} catch (IOException ioe){
			LOG.error("checkFixTableUpstream: table upstream setup failed for table {} @ {}. caught IOException.", table, primary, ioe);
			LOG.debug("checkFixTableUpstream: caught IOException: ", ioe);
		}
	}

	/**
	 * The map goes from table path to the clusters to unlink. Each pair is handled on its own, so
	 * one failure does not stop the rest, and each success also resets that pair's cached flag.
	 */
	public void removeDownstreams(Map<String, List<String>> invalidTableReplicas) {
		if(invalidTableReplicas == null || invalidTableReplicas.isEmpty()) {
			//nothing to remove;
			return;
		}
		LOG.info("removeDownstreams: found {} invalid replicas", invalidTableReplicas.size());
		for(Map.Entry<String, List<String>> ent : invalidTableReplicas.entrySet()) {
			String table = ent.getKey();
			List<String> clusters = ent.getValue();
			for(String cluster : clusters) {
				LOG.info("removeDownstreams: processing invalid replicas {} @ {}", table, cluster);
				removeTableReplica(table,cluster);
			}
		}
	}

	/**
	 * Same shape as removeDownstreams; pairs naming the local cluster are refused inside
	 * removeTableUpstream.
	 */
	public void removeUpstreams(Map<String, List<String>> invalidTableUpstreams) {
		if(invalidTableUpstreams == null || invalidTableUpstreams.isEmpty()) {
			//nothing to remove;
			return;
		}
		LOG.info("removeUpstreams: found {} invalid upstreams", invalidTableUpstreams.size());
		for(Map.Entry<String, List<String>> ent : invalidTableUpstreams.entrySet()) {
			String table = ent.getKey();
			List<String> clusters = ent.getValue();
			for(String cluster : clusters) {
				LOG.info("removeUpstreams: processing invalid upstreams {} @ {}", table, cluster);
				removeTableUpstream(table,cluster);
			}
		}
	}

	/**
	 * The arguments are in the order directCopy, multiMaster, useExistingReplica.
	 */
	private ReplicaConfig retainedMasterSlaveReplication(){
		// Direct copy, master-slave, using the existing replica.
		return new ReplicaConfig(true, false, true);
	}

	private ReplicaConfig emptyMasterSlaveReplication(){
		// Direct copy, master-slave, without an existing replica.

		return new ReplicaConfig(true, false, false);
	}
	// Helper methods for replication status cache

	private TableReplicationInfo findTableReplicationInfo(String table,
			List<TableReplicationInfo> replInfos) {

		// Linear search returning the first entry whose name matches exactly; null for a blank
		// table name, an empty list or no match.
		if(table == null || table.isEmpty()) {
			LOG.error("findTableReplicationInfo: invalid table:\"{}\"", table);
			return null;
		}
		if(replInfos == null || replInfos.isEmpty()){
			LOG.error("findTableReplicationInfo: invalid replInfos");
			return null;
		}
		for(TableReplicationInfo info : replInfos ){
			if(!table.equals(info.getTablename())) {
				LOG.debug("findTableReplicationInfo: skipped table {}",info.getTablename());
				continue;
			}
			return info;
		}
		return null;
	}

	private List<TableReplicationInfo> getReplStatusOnCluster(
			String cluster) {
		// A null cluster returns null without logging, while a missing cache is logged.
		if(cluster == null) {
			return null;
		}
		if(tableReplcaCache == null) {
			LOG.error("getReplStatusOnCluster: failed for cluster {}",  cluster);
			return null;
		}
		return tableReplcaCache.getTableReplicationInfo(cluster);
	}

	/**
	 * Drops the whole entry for the cluster, so a later checkFixTableDownstream re-adds it with
	 * every flag false.
	 */
	private void removeClusterTableReplicationInfo(String cluster) {
		tableReplcaCache.removeCluster(cluster);
	}

	/**
	 * Resets every entry with this table name to unset. An emptied cluster list is dropped from the cache
	 * so the next check re-adds the cluster from scratch.
	 */
	private void removeTableReplicationInfo(String cluster, String tablename) {
		List<TableReplicationInfo> replInfos = getReplStatusOnCluster(cluster);
		if(replInfos == null) {
			// nothing to do here
			return;
		}
		// Entries are not removed from the list; matching flags are flipped to false in place.
		Iterator<TableReplicationInfo> iter = replInfos.iterator();
		while(iter.hasNext()) {
			TableReplicationInfo info = iter.next();
			if(info.getTablename().equals(tablename)) {
				info.setIsReplicationSet(false);
			}
		}
		if(replInfos.size() == 0) {
			//removed the last element from this cluster
			// removed the cluster list
			tableReplcaCache.removeCluster(cluster);
		}

	}

	/**
	 * An immutable set of three flags read by addDownstream to build the replica descriptor and
	 * the auto-setup info.
	 */
	class ReplicaConfig {
		private boolean directCopy;
		private boolean multiMaster;
		private boolean useExistingReplica;

		ReplicaConfig(boolean dc, boolean mm, boolean useExisting) {
			directCopy = dc;
			multiMaster = mm;
			useExistingReplica = useExisting;
		}

		boolean isDirectCopy() {
			return directCopy;
		}

		boolean isMultiMaster(){
			return multiMaster;
		}

		boolean isUseExistingReplica() {
			return useExistingReplica;
		}

	};

	/**
	 * Returns 0 when the table was moved to its backup and 22 otherwise; the message from
	 * addRecoveryTable comes first in errMsg, with this one appended without a separator. Example:
	 * for a missing T, errMsg becomes "Table not foundFailed to delete/rename table T".
	 */
	public int deleteTable(String tname, StringBuilder errMsg){
		int status = 0;

		if(!addRecoveryTable(tname, errMsg)){
			String msg = "Failed to delete/rename table " + tname;
			errMsg.append(msg);
			status = 22;
			LOG.error("deleteTable: {}", msg);
		}
		return status;
	}

	/**
	 * Synchronized so that restores do not interleave. If the request has neither a table nor
	 * restore-all, the list stays empty and status 0 is returned. In single-table mode the first
	 * failure returns status 2, 17 or 22 with a message; in restore-all mode failures are logged
	 * and skipped, and the result is always 0.
	 */
	public synchronized ClusterGroupRestoreTableResponse handleCgTableRestore(CLDBProto.ClusterGroupRestoreTableRequest req) {
		LOG.debug("handleCgTableRestore: req: {}", req.toString().replaceAll("[\n]{1,}", " "));
		List<String> tables = new ArrayList<String>();

		if(req.hasTable()) {
			tables.add(req.getTable());
		}
		else if(req.hasRestoreAllTables()) {
			tables.addAll(getReplicationTableList());
		}

		// Without force, an existing original table blocks the restore; with force it is deleted
		// first.
		boolean force = req.getForce();

		for(String table : tables) {
			// addRecoveryTable never creates a backup for usercreds, so this check rejects
			// usercreds unless such a table exists by other means.
			if(!isTablePresent(table +".Old")) {
				// backup copy not present.
				String msg = "Failed to restore "+ table +". Backup table not found";
				if(!req.hasRestoreAllTables()) {
					LOG.error("handleCgTableRestore: " + msg);
					return ClusterGroupRestoreTableResponse.newBuilder().setStatus(2).setErrMsg(msg).build();
				}
				// ignore failure case for all tables.
				LOG.info("handleCgTableRestore: " + msg);
				continue;
			}
			if(!force && isTablePresent(table)) {
				String msg = "Original table "+ table + " exist. Use force to delete it and restore older version.";
				if(!req.hasRestoreAllTables()) {
					LOG.error("handleCgTableRestore: " + msg);
					return ClusterGroupRestoreTableResponse.newBuilder().setStatus(17).setErrMsg(msg).build();
				}
				// ignore failure case for all tables.
				LOG.info("handleCgTableRestore: {}", msg);
				continue;
			}
			// The result of deleteExistingTable is not checked; the rename in recoverTable decides
			// whether the restore succeeds.
			if(force && isTablePresent(table)) {
				//delete the table.
				deleteExistingTable(table);
			}
			// now recover the table
			if(!recoverTable(table)) {
				String msg = "Failed to restore "+ table;
				if(!req.hasRestoreAllTables()) {
					LOG.error("handleCgTableRestore: " + msg);
					return ClusterGroupRestoreTableResponse.newBuilder().setStatus(22).setErrMsg(msg).build();
				}
				// In restore-all mode a failed rename is only logged, and the loop moves on to the
				// next table.
				LOG.info("handleCgTableRestore: {}", msg);
			}
		}
		return ClusterGroupRestoreTableResponse.newBuilder().setStatus(0).build();
	}
}
