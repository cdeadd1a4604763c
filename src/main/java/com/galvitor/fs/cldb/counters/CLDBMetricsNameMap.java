/*
 * Builds, once when the class is initialized, a table from each metric code in
 * CLDBMetricsConstants to its display name, plus seven groupings of those codes. Eight static
 * initializer blocks run in textual order after the field initializers; the first fills the name
 * map and each of the others creates and fills one group. All of it is held in public static
 * fields that are not final, so every caller reads the same shared collection objects. A code can
 * belong to more than one group: NUM_ACR is in both gutsMetrics and rpcAttrs.
 */
package com.galvitor.fs.cldb.counters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class to hold the mapping between the metric code and metric name
 *
 */
public class CLDBMetricsNameMap {
  /**
   * These declarations must stay above the static blocks: Java runs static field initializers and
   * static blocks in textual order, so an "= null" initializer placed after a block would reset
   * the collection that block had built.
   */
  public static Map<String, String> cldbMetricsNames = null;
  /**
   * Insertion-ordered set of seven codes, starting with the file server, volume and container
   * counts.
   */
  public static Set<String> gutsMetrics = null;
  /**
   * Set of the seven heartbeat codes; as a HashSet, its iteration order is not tied to the order
   * of the adds below.
   */
  public static Set<String> hbMetrics = null;
  /**
   * Insertion-ordered set of twelve KV table codes, four operations for each of three tables.
   */
  public static Set<String> tableMetrics = null;
  /**
   * List of thirteen RPC codes; position follows the add order below.
   */
  public static List<String> rpcAttrs = null;
  /**
   * List of five storage pool and node codes.
   */
  public static List<String> alarmsAttrs = null;
  /**
   * List of sixteen container codes covering assignment, master and replica state, and batch
   * updates.
   */
  public static List<String> containerAttrs = null;
  /**
   * List of the two active volume property codes.
   */
  public static List<String> volAttrs = null;

  static {
    // Each code declared in CLDBMetricsConstants gets one put here; a code added there without a
    // matching put has no entry, and get returns null for it.
    cldbMetricsNames  = new HashMap<String, String>();
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_FILE_SERVERS, "Number of FileServers");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_VOLUMES, "Number of Volumes");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONTAINERS ,"Number of Containers");
    // Display names carry the units named in the constants: GB for the three disk codes and MB for
    // the two memory codes.
    cldbMetricsNames.put(CLDBMetricsConstants.CLUSTER_DISK_SPACE_USED_GB ,"Cluster Disk Space Used GB");
    cldbMetricsNames.put(CLDBMetricsConstants.CLUSTER_DISK_SPACE_AVAILABLE_GB ,"Cluster Disk Space Available GB");
    cldbMetricsNames.put(CLDBMetricsConstants.CLUSTER_DISK_CAPACITY_GB ,"Cluster Disk Capacity GB");
    cldbMetricsNames.put(CLDBMetricsConstants.CLUSTER_MEMORY_CAPACITY_MB ,"Cluster Memory Capacity MB");
    cldbMetricsNames.put(CLDBMetricsConstants.CLUSTER_MEMORY_USED_MB ,"Cluster Memory Used MB");
    // Example: CLUSER_CPU_BUSY_PERCENT has the value "ccu", so get("ccu") returns "Cluster Cpu
    // Busy %".
    cldbMetricsNames.put(CLDBMetricsConstants.CLUSER_CPU_BUSY_PERCENT ,"Cluster Cpu Busy %");
    cldbMetricsNames.put(CLDBMetricsConstants.CLUSTER_CPU_TOTAL ,"Cluster Cpu Total");
    // The order of these puts has no effect on lookups or on iteration, since the map is a
    // HashMap; they need not follow the declaration order in CLDBMetricsConstants, and NUM_ACR and
    // NUM_OF_FS_REGISTER are put here among the report counters.
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_FS_CONT_FAILURE_REPORTS ,"Number of FS Container Failure Reports");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_CLIENT_CONT_FAILURE_REPORTS, "Number of Client Container Failure Reports");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_FS_RW_CONT_REPORTS, "Number of FS RW Container Reports");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_ACR, "Number of Active Container Reports");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_FS_VOLUME_REPORTS ,"Number of FS Volume Reports");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_FS_REGISTER, "Number of FS Register");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_LOOKUPS, "Number of container lookups");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_ASSIGN, "Number of container assign");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_CORRUPT_REPORTS, "Number of container corrupt reports");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_RPC_FAILED, "Number of rpc failed");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_RPC_RECEIVED, "Number of rpc received");
    cldbMetricsNames.put(CLDBMetricsConstants.FS_WORK_RETRIVED_BYTES, "Size of the file server work retrieved");
    cldbMetricsNames.put(CLDBMetricsConstants.FS_WORK_RETRIEVAL_TIME, "Time Taken to retrieve FS Work from cache");
    cldbMetricsNames.put(CLDBMetricsConstants.MFS_HB_PROCESS_TIME, "MFS Heartbeat processing time");
    cldbMetricsNames.put(CLDBMetricsConstants.MFS_HB_PROCESSED, "Number of mfs hearbeats processed");
    cldbMetricsNames.put(CLDBMetricsConstants.MFS_BM_COMMAND, "Number of BM command sent in heartbeat");
    cldbMetricsNames.put(CLDBMetricsConstants.MFS_OTHERS_COMMAND, "Number of other (not BM) command sent in heartbeat");
    cldbMetricsNames.put(CLDBMetricsConstants.NFS_HB_PROCESS_TIME, "NFS Heartbeat processing time");
    cldbMetricsNames.put(CLDBMetricsConstants.NFS_HB_PROCESSED, "Number of nfs hearbeats processed");

    // These twelve table names line up one to one with the codes added to tableMetrics further
    // down.
    cldbMetricsNames.put(CLDBMetricsConstants.CONT_LOC_TAB_LOOKUP, "Container location table lookups");
    cldbMetricsNames.put(CLDBMetricsConstants.CONT_LOC_TAB_SCAN, "Container location table scan");
    cldbMetricsNames.put(CLDBMetricsConstants.CONT_LOC_TAB_UPDATE, "Container location table update");
    cldbMetricsNames.put(CLDBMetricsConstants.CONT_LOC_TAB_DELETE, "Container location table delete");
    cldbMetricsNames.put(CLDBMetricsConstants.CONT_SZ_TAB_LOOKUP, "Container size table lookup");
    cldbMetricsNames.put(CLDBMetricsConstants.CONT_SZ_TAB_SCAN, "Container size table scan");
    cldbMetricsNames.put(CLDBMetricsConstants.CONT_SZ_TAB_UPDATE, "Container size table update");
    cldbMetricsNames.put(CLDBMetricsConstants.CONT_SZ_TAB_DELETE, "Container size table delete");
    cldbMetricsNames.put(CLDBMetricsConstants.SP_TAB_LOOKUP, "Storage pool table lookup");
    cldbMetricsNames.put(CLDBMetricsConstants.SP_TAB_SCAN, "Storage pool table scan");
    cldbMetricsNames.put(CLDBMetricsConstants.SP_TAB_UPDATE, "Storage pool table update");
    cldbMetricsNames.put(CLDBMetricsConstants.SP_TAB_DELETE, "Storage pool table delete");
    //batch container stats
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_BATCH_CNTR_UPDATE_INVOCATION, "function Batch container update invocation");
    // The three batch names match the last three entries of containerAttrs.
    cldbMetricsNames.put(CLDBMetricsConstants.BATCH_CNTR_LOG_FLUSH, "Did Log Flush in Batch container update");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_SKIP_CNTR_UPDATE, "Did Skip kvstore update for container");

    // The snapcid cache hit and miss codes get names here but are added to no group.
    cldbMetricsNames.put(CLDBMetricsConstants.SNAPCID_MAP_CACHEMISS_COUNT, "Number of cache misses looking up snapcid to rwcid map");
    cldbMetricsNames.put(CLDBMetricsConstants.SNAPCID_MAP_CACHEHIT_COUNT, "Number of cache hits looking up snapcid to rwcid map");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_CREATED, "Number of Containers Created");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_ASSIGN_FOR_TABLET, "Number of container assign for tablet");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_CREATED_FOR_TABLET, "Number of Containers Created for tablet");

    // Container assign, master and replica names; four of these codes (tablet assign, tablet
    // create, requested-in-assign and all replicas) appear in no group, while the rest are in
    // containerAttrs.
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_IN_ASSIGN_REQ, "Number of Containers Requested in Assign");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_BECOME_MASTERS, "Number of Containers Becoming Master");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_WITH_MASTERS, "Number of Containers with valid Masters");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_RESYNCING, "Number of Containers Resyncing");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_WAITING_ROLE, "Number of Containers Waiting for a Role");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_UNUSABLE, "Number of Containers Unusable");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_VALID_REPLICAS, "Number of Valid Replicas of Containers in cluster");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_ALL_CONT_REPLICAS, "Total Number of all Containers Replicas including Masters");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_WITH_ONE_REPLICA, "Number of Containers with One valid Replica");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CONT_WITH_TWO_REPLICA, "Number of Containers with Two valid Replica");
    cldbMetricsNames.put(CLDBMetricsConstants.CONT_ASSIGN_SCAN, "Number of SP table scans in container assign");
    cldbMetricsNames.put(CLDBMetricsConstants.CONT_ASSIGN_PROCESS_TIME, "Total Time spent on container assign");
    cldbMetricsNames.put(CLDBMetricsConstants.TABLET_CONT_ASSIGN_PROCESS_TIME, "Total Time spent on container assign for tablet");
    // ACR names cover timing, timeouts, duplicates, response counts and thread pool figures; only
    // NUM_ACR, ACR_PROCESS_TIME and ACR_TIMEDOUT are also in rpcAttrs.
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_PROCESS_TIME, "Total Time Spent Processing Active Container Reports");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_TIMEDOUT, "Number of Active Container Reports Timedout");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_NUMDUPS, "Number of Duplicate ACR Requests");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_DUPSPROCESSED, "Number of Duplicate ACRs Processed");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_MASTER_RESPONSE_COUNT, "Number of Become Master Responses in ACR");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_RESYNC_RESPONSE_COUNT, "Number of Resync Responses in ACR");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_SUCCESSFUL_RESYNC_COUNT, "Number of successful resync response in ACR");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_STALE_CONTAINER_COUNT, "Number of Stale Containers in ACR");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_RECONNECT_CONTAINER_COUNT, "Number of Reconnect Containers in ACR");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_SKIPPED_MASTER_CONTAINER_COUNT, "Number of Skipped Masters in ACR Response");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_SKIPPED_RESYNC_CONTAINER_COUNT, "Number of Skipped Resync in ACR Response");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_SKIPPED_STALE_CONTAINER_COUNT, "Number of Skipped Containers in ACR Response");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_ACTIVE_THREADS_COUNT, "Number of Active Threads in ACR Threadpool");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_BACKLOG_LEN, "ACR Threadpool Backlog Lenght");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_THREADPOOL_PQ_LEN, "ACR Threadpool Queue Length");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_THREADPOOL_PQ_INSERTS, "ACR Threadpool Queue Inserts");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_THREADPOOL_PQ_REMOVES, "ACR Threadpool Queue Removes");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_THREADPOOL_FREE_SLOTS, "ACR Threadpool Free Slots");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_THREADPOOL_TOT_ACCEPTS, "ACR Threadpool Accepts");
    cldbMetricsNames.put(CLDBMetricsConstants.ACR_THREADPOOL_TOT_REJECTS, "ACR Threadpool Rejects");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_REJECT_QUEUED, "Number of reject rpc queued");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_RPC_REJECTED, "Number of rpc rejected");
    // The full container report names pair with the three FCR entries at positions 3 to 5 of
    // rpcAttrs.
    cldbMetricsNames.put(CLDBMetricsConstants.FCR_RECEIVED, "Total Number of Full Container Reports Received");
    cldbMetricsNames.put(CLDBMetricsConstants.FCR_PROCESS_TIME, "Total Time Spent Processing Full Container Reports");
    cldbMetricsNames.put(CLDBMetricsConstants.FCR_TIMEDOUT, "Number of Full Container Reports Timedout");
    // The client register names exist only in this map; no group lists these three codes.
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_CLIENT_REGISTER, "Total Number of client's registered");
    cldbMetricsNames.put(CLDBMetricsConstants.CLIENT_REGISTER_PROCESS_TIME, "Total client registration processing time");
    cldbMetricsNames.put(CLDBMetricsConstants.CLIENT_REGISTER_TIMEDOUT, "Total Number of Client registration request timed out");
    cldbMetricsNames.put(CLDBMetricsConstants.CLRPC_RECEIVED, "Total Number of Client RPCs received");
    cldbMetricsNames.put(CLDBMetricsConstants.CLRPC_PROCESS_TIME, "Total Time Spent Processing Client RPCs");
    cldbMetricsNames.put(CLDBMetricsConstants.CLRPC_TIMEDOUT, "Number of Client RPC Timedout");
    // The two root lookup codes are the last two entries of rpcAttrs.
    cldbMetricsNames.put(CLDBMetricsConstants.CLRPC_FROM_62_CLIENT, "Number of container root lookups from 6.2 clients");
    cldbMetricsNames.put(CLDBMetricsConstants.CLRPC_FROM_ATIME_UNSUPPORTED_CLIENT, "Number of container root lookups from clients not supporting atime");
    cldbMetricsNames.put(CLDBMetricsConstants.FS_REGISTER_PROCESS_TIME, "Total Time Spent Processing Fileserver Register Requests");
    cldbMetricsNames.put(CLDBMetricsConstants.FS_REGISTER_TIMEDOUT, "Number of Fileserver Register Requests Timedout");
    // These five storage pool and node names are the alarmsAttrs codes.
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_SP, "Number of Storages Pools in Cluster");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_NODES, "Number of Nodes in Cluster");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_SP_OFFLINE, "Number of Storage Pools Offline");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_SP_REREPLICATE, "Number of Storage Pools To Rereplicate");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_NODES_OFFLINE_ALARMS, "Number of Nodes Offline");
    // MFS_HB_DELAYED_PROCESSING is put apart from the other heartbeat names, which changes
    // nothing, since the map keeps no order.
    cldbMetricsNames.put(CLDBMetricsConstants.MFS_HB_DELAYED_PROCESSING, "Processing Delayed for these many MFS Heartbeats");

    //active volumes
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_ACTIVE_VOLPROPS_QUEUED, "Number of Volume Properties for Active Volumes Queued with fileservers");
    // The two active volume names match the two entries of volAttrs.
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_OF_ACTIVE_VOLPROPS_DEQUEUED, "Number of Volume Properties for Active Volumes dequeued from fileservers");
    //snaps removal
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_SNAP_REMOVAL_QUEUED, "Number of Background Snap Removal Queued in threadpool");
    // The snapshot removal and purge names are the only way these six codes are exposed here; no
    // group holds them.
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_SNAP_REMOVAL_ATTEMPTED, "Number of Background Snap Removal task Attempted");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_SNAP_REMOVAL_SUCCESSFUL, "Number of Background Snap Removal Background task Successful");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_SNAP_PURGE_QUEUED, "Number of Background Snap Purge Queued");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_SNAP_PURGE_ATTEMPTED, "Number of Background Snap Purge Attempted");
    cldbMetricsNames.put(CLDBMetricsConstants.NUM_SNAP_PURGE_SUCCESSFUL, "Number of Background Snap Purge Successful");
  }

  static {
    // The LinkedHashSet keeps add order, so iteration yields the file server, volume and container
    // counts first; adding a code already present changes neither contents nor order.
    gutsMetrics = new LinkedHashSet<String>();
    //guts stats
    gutsMetrics.add(CLDBMetricsConstants.NUM_OF_FILE_SERVERS);
    gutsMetrics.add(CLDBMetricsConstants.NUM_OF_VOLUMES);
    gutsMetrics.add(CLDBMetricsConstants.NUM_OF_CONTAINERS);
    // The RW report and ACR counts come before the two failure report counts, and iteration
    // follows this order.
    gutsMetrics.add(CLDBMetricsConstants.NUM_FS_RW_CONT_REPORTS);
    gutsMetrics.add(CLDBMetricsConstants.NUM_ACR);
    gutsMetrics.add(CLDBMetricsConstants.NUM_FS_CONT_FAILURE_REPORTS);
    gutsMetrics.add(CLDBMetricsConstants.NUM_CLIENT_CONT_FAILURE_REPORTS);
  }

  static {
    // A HashSet, unlike the other two sets, so code that needs these codes in a fixed order cannot
    // get it by iterating this set.
    hbMetrics = new HashSet<String>();
    //heartbeat related
    hbMetrics.add(CLDBMetricsConstants.MFS_HB_PROCESS_TIME);
    hbMetrics.add(CLDBMetricsConstants.MFS_HB_PROCESSED);
    hbMetrics.add(CLDBMetricsConstants.MFS_HB_DELAYED_PROCESSING);
    hbMetrics.add(CLDBMetricsConstants.MFS_BM_COMMAND);
    hbMetrics.add(CLDBMetricsConstants.MFS_OTHERS_COMMAND);
    hbMetrics.add(CLDBMetricsConstants.NFS_HB_PROCESS_TIME);
    hbMetrics.add(CLDBMetricsConstants.NFS_HB_PROCESSED);
  }

  static {
    // Insertion order here groups the codes table by table: location, then container size, then
    // storage pool, each as lookup, scan, update, delete.
    tableMetrics = new LinkedHashSet<String>();
    //location tbale
    tableMetrics.add(CLDBMetricsConstants.CONT_LOC_TAB_LOOKUP);
    tableMetrics.add(CLDBMetricsConstants.CONT_LOC_TAB_SCAN);
    tableMetrics.add(CLDBMetricsConstants.CONT_LOC_TAB_UPDATE);
    tableMetrics.add(CLDBMetricsConstants.CONT_LOC_TAB_DELETE);
    //Container size tbale
    tableMetrics.add(CLDBMetricsConstants.CONT_SZ_TAB_LOOKUP);
    tableMetrics.add(CLDBMetricsConstants.CONT_SZ_TAB_SCAN);
    tableMetrics.add(CLDBMetricsConstants.CONT_SZ_TAB_UPDATE);
    tableMetrics.add(CLDBMetricsConstants.CONT_SZ_TAB_DELETE);
    //storage pool tbale
    tableMetrics.add(CLDBMetricsConstants.SP_TAB_LOOKUP);
    tableMetrics.add(CLDBMetricsConstants.SP_TAB_SCAN);
    tableMetrics.add(CLDBMetricsConstants.SP_TAB_UPDATE);
    tableMetrics.add(CLDBMetricsConstants.SP_TAB_DELETE);
  }

  static {
    // ArrayList keeps add order and would keep a repeated add as a second entry; ACR codes sit at
    // indexes 0 to 2, FCR at 3 to 5, fileserver register at 6 and 7, and client RPC at 8 to 12.
    rpcAttrs = new ArrayList<String>();
    //ACR related
    rpcAttrs.add(CLDBMetricsConstants.NUM_ACR);
    rpcAttrs.add(CLDBMetricsConstants.ACR_PROCESS_TIME);
    rpcAttrs.add(CLDBMetricsConstants.ACR_TIMEDOUT);
    //FCR related
    rpcAttrs.add(CLDBMetricsConstants.FCR_RECEIVED);
    rpcAttrs.add(CLDBMetricsConstants.FCR_PROCESS_TIME);
    rpcAttrs.add(CLDBMetricsConstants.FCR_TIMEDOUT);
    //fileserver register related
    rpcAttrs.add(CLDBMetricsConstants.FS_REGISTER_PROCESS_TIME);
    // Only the time and timeout fileserver register codes are listed; the register count has a
    // display name but no slot here.
    rpcAttrs.add(CLDBMetricsConstants.FS_REGISTER_TIMEDOUT);
    //client Rpc related
    rpcAttrs.add(CLDBMetricsConstants.CLRPC_RECEIVED);
    rpcAttrs.add(CLDBMetricsConstants.CLRPC_PROCESS_TIME);
    rpcAttrs.add(CLDBMetricsConstants.CLRPC_TIMEDOUT);
    // The two root lookup counters end the list at indexes 11 and 12.
    rpcAttrs.add(CLDBMetricsConstants.CLRPC_FROM_62_CLIENT);
    rpcAttrs.add(CLDBMetricsConstants.CLRPC_FROM_ATIME_UNSUPPORTED_CLIENT);
  }

  static {
    // Sixteen entries: assign codes at 0 to 4 (NUM_OF_CONT_CREATED at 4), master and replica codes
    // at 5 to 12, batch codes at 13 to 15.
    containerAttrs = new ArrayList<String>();
    //Container assign related
    containerAttrs.add(CLDBMetricsConstants.NUM_OF_CONT_ASSIGN);
    containerAttrs.add(CLDBMetricsConstants.CONT_ASSIGN_SCAN);
    containerAttrs.add(CLDBMetricsConstants.CONT_ASSIGN_PROCESS_TIME);
    containerAttrs.add(CLDBMetricsConstants.TABLET_CONT_ASSIGN_PROCESS_TIME);
    //Container assign related
    containerAttrs.add(CLDBMetricsConstants.NUM_OF_CONT_CREATED);
    //Master/replica related
    containerAttrs.add(CLDBMetricsConstants.NUM_OF_CONT_BECOME_MASTERS);
    // Only the single- and two-replica counts are listed; NUM_OF_ALL_CONT_REPLICAS has a name but
    // no slot.
    containerAttrs.add(CLDBMetricsConstants.NUM_OF_CONT_WITH_MASTERS);
    containerAttrs.add(CLDBMetricsConstants.NUM_OF_CONT_WAITING_ROLE);
    containerAttrs.add(CLDBMetricsConstants.NUM_OF_CONT_RESYNCING);
    containerAttrs.add(CLDBMetricsConstants.NUM_OF_CONT_VALID_REPLICAS);
    containerAttrs.add(CLDBMetricsConstants.NUM_OF_CONT_UNUSABLE);
    containerAttrs.add(CLDBMetricsConstants.NUM_OF_CONT_WITH_ONE_REPLICA);
    containerAttrs.add(CLDBMetricsConstants.NUM_OF_CONT_WITH_TWO_REPLICA);
    //Batch processing of containers last line.
    containerAttrs.add(CLDBMetricsConstants.NUM_OF_BATCH_CNTR_UPDATE_INVOCATION);
    containerAttrs.add(CLDBMetricsConstants.BATCH_CNTR_LOG_FLUSH);
    containerAttrs.add(CLDBMetricsConstants.NUM_OF_SKIP_CNTR_UPDATE);
  }

  static {
    // Storage pool codes take indexes 0 to 2 and node codes 3 and 4, so the node total sits beside
    // its offline count.
    alarmsAttrs = new ArrayList<String>();
    //Storage pool offline alarms chealth
    alarmsAttrs.add(CLDBMetricsConstants.NUM_OF_SP);
    alarmsAttrs.add(CLDBMetricsConstants.NUM_OF_SP_OFFLINE);
    alarmsAttrs.add(CLDBMetricsConstants.NUM_OF_SP_REREPLICATE);
    //Node offline alarms chealth
    alarmsAttrs.add(CLDBMetricsConstants.NUM_OF_NODES);
    alarmsAttrs.add(CLDBMetricsConstants.NUM_OF_NODES_OFFLINE_ALARMS);
  }

  static {
    // Queued comes before dequeued, at indexes 0 and 1.
    volAttrs = new ArrayList<String>();
    volAttrs.add(CLDBMetricsConstants.NUM_OF_ACTIVE_VOLPROPS_QUEUED);
    volAttrs.add(CLDBMetricsConstants.NUM_OF_ACTIVE_VOLPROPS_DEQUEUED);
  }

}
