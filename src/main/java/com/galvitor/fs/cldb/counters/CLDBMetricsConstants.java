/*
 * Defines the short string codes under which CLDB metrics are keyed: each constant's value is the
 * key, and CLDBMetricsNameMap maps every code declared here to a display name and sorts many of
 * them into group sets and lists. The values are compile-time String constants, so the compiler
 * inlines them into any class that reads them, and changing one means recompiling those readers.
 * Each value must stay distinct from the others, because the name map is a HashMap keyed by these
 * strings and a repeated code would make the later put replace the earlier name.
 */
package com.galvitor.fs.cldb.counters;

/**
 * Constants used to refer to CLDB metrics.
 *
 */
public class CLDBMetricsConstants {
  //GUTS stats
  public static final String NUM_OF_FILE_SERVERS = "ns";
  /**
   * Together with the file server count above, these two codes are among the seven entries of the
   * ordered gutsMetrics set.
   */
  public static final String NUM_OF_VOLUMES = "nv";
  public static final String NUM_OF_CONTAINERS = "nc";
  //aggr of disk stats from fileservers
  public static final String CLUSTER_DISK_SPACE_USED_GB    = "cdu";
  /**
   * Like the used-space code above, these disk codes and the memory and CPU codes below have
   * display names but sit in no group; a lookup of "cdu" in the name map gives "Cluster Disk Space
   * Used GB".
   */
  public static final String CLUSTER_DISK_SPACE_AVAILABLE_GB  = "cda";
  public static final String CLUSTER_DISK_CAPACITY_GB = "cdc";
  //Aggregate resident memory in the cluster
  public static final String CLUSTER_MEMORY_CAPACITY_MB = "cmc";
  //Aggregate Used memory in the cluster
  public static final String CLUSTER_MEMORY_USED_MB = "cmu";
  //CPU busy percentage in the cluster
  public static final String CLUSER_CPU_BUSY_PERCENT = "ccu";
  //CPU Total in the cluster
  public static final String CLUSTER_CPU_TOTAL = "ccc";

  /**
   * These first three report counters are also in gutsMetrics; the volume report, lookup, corrupt
   * report and RPC counters from NUM_FS_VOLUME_REPORTS on are named but grouped nowhere.
   */
  public static final String NUM_FS_CONT_FAILURE_REPORTS = "nscf";
  public static final String NUM_CLIENT_CONT_FAILURE_REPORTS = "nccf";
  public static final String NUM_FS_RW_CONT_REPORTS = "nrwcr";
  public static final String NUM_FS_VOLUME_REPORTS = "nvr";
  public static final String NUM_OF_CONT_LOOKUPS = "ncl";
  public static final String NUM_OF_CONT_CORRUPT_REPORTS = "nccr";
  public static final String NUM_OF_RPC_FAILED = "nrf";
  public static final String NUM_OF_RPC_RECEIVED  = "nrr";

  //ACR related
  public static final String NUM_ACR = "acr";
  /**
   * NUM_ACR above, this process time and the timeout count are the first three entries of
   * rpcAttrs, and NUM_ACR is in gutsMetrics too; the two duplicate counters are named only.
   */
  public static final String ACR_PROCESS_TIME = "apt";
  public static final String ACR_TIMEDOUT = "ato";
  public static final String ACR_NUMDUPS = "andup";
  public static final String ACR_DUPSPROCESSED = "adp";

  //Stats around batch container updates
  public static final String NUM_OF_BATCH_CNTR_UPDATE_INVOCATION = "bcui";
  /**
   * The invocation code above, this flush code and the skip code below are the last three entries
   * of containerAttrs, in that order.
   */
  public static final String BATCH_CNTR_LOG_FLUSH = "bclf";
  //container has not changed in cldb
  public static final String NUM_OF_SKIP_CNTR_UPDATE = "scu";

  /**
   * The ACR response, skip, thread pool and reject codes from here down to NUM_OF_RPC_REJECTED
   * have display names only; none of them is in a group set or list.
   */
  public static final String ACR_MASTER_RESPONSE_COUNT = "masresp";
  public static final String ACR_RESYNC_RESPONSE_COUNT = "resynresp";
  public static final String ACR_SUCCESSFUL_RESYNC_COUNT = "resyncrespsuccess";
  public static final String ACR_STALE_CONTAINER_COUNT = "stalecont";
  public static final String ACR_RECONNECT_CONTAINER_COUNT = "reconnectcont";
  public static final String ACR_SKIPPED_MASTER_CONTAINER_COUNT = "skmasc";
  public static final String ACR_SKIPPED_RESYNC_CONTAINER_COUNT = "skresyc";
  public static final String ACR_SKIPPED_STALE_CONTAINER_COUNT ="skstalec";
  public static final String ACR_ACTIVE_THREADS_COUNT = "acractc";
  public static final String ACR_BACKLOG_LEN = "acrbllen";
  public static final String ACR_THREADPOOL_PQ_LEN = "acrpqlen";
  public static final String ACR_THREADPOOL_PQ_INSERTS= "acrpqins";
  public static final String ACR_THREADPOOL_PQ_REMOVES= "acrpqrem";
  public static final String ACR_THREADPOOL_FREE_SLOTS= "acrpqfree";
  public static final String ACR_THREADPOOL_TOT_ACCEPTS= "acrpqacpt";
  public static final String ACR_THREADPOOL_TOT_REJECTS= "acrpqrej";
  public static final String NUM_OF_REJECT_QUEUED =  "nrrjq";
  public static final String NUM_OF_RPC_REJECTED =  "nrrj";

  //full container stats
  public static final String FCR_RECEIVED = "fcr";
  /**
   * With FCR_RECEIVED above, these full container report codes follow the ACR codes in rpcAttrs.
   */
  public static final String FCR_PROCESS_TIME = "fpt";
  public static final String FCR_TIMEDOUT = "fto";

  //client register stats
  public static final String NUM_OF_CLIENT_REGISTER = "clnrreg";
  /**
   * The client register codes are named but not grouped; of the fileserver register codes below,
   * rpcAttrs holds only the time and timeout codes.
   */
  public static final String CLIENT_REGISTER_PROCESS_TIME = "clregpt";
  public static final String CLIENT_REGISTER_TIMEDOUT = "clregto";

  //client rpc stats
  public static final String CLRPC_RECEIVED = "clrpcnr";
  /**
   * With CLRPC_RECEIVED above, these client RPC codes, including the two container root lookup
   * counters, are the last five entries of rpcAttrs.
   */
  public static final String CLRPC_PROCESS_TIME = "clprpcpt";
  public static final String CLRPC_TIMEDOUT = "clrpcto";
  public static final String CLRPC_FROM_62_CLIENT = "crl62";
  public static final String CLRPC_FROM_ATIME_UNSUPPORTED_CLIENT = "crlatns";

  //fs register stats
  public static final String NUM_OF_FS_REGISTER = "nsr";
  public static final String FS_REGISTER_PROCESS_TIME = "rpt";
  public static final String FS_REGISTER_TIMEDOUT = "rto";



  /**
   * Both fileserver work codes have display names but belong to no group.
   */
  public static final String FS_WORK_RETRIVED_BYTES = "rfs";
  public static final String FS_WORK_RETRIEVAL_TIME = "swt";

  /**
   * Every heartbeat code from here to MFS_OTHERS_COMMAND is in hbMetrics, a HashSet, so the order
   * written here is not kept when that set is iterated.
   */
  public static final String NFS_HB_PROCESS_TIME = "nhbt";
  public static final String NFS_HB_PROCESSED = "nhb";

  public static final String MFS_HB_PROCESS_TIME = "mhbt";
  public static final String MFS_HB_PROCESSED = "mhb";
  //delayed processing for these many MFS HBs
  public static final String MFS_HB_DELAYED_PROCESSING = "mhbd";
  public static final String MFS_BM_COMMAND = "mhbbm";
  //other commands (besides BM) sent to mfs in heartbeats
  public static final String MFS_OTHERS_COMMAND = "mhbot";


  /**
   * Of the container codes below, NUM_OF_CONT_ASSIGN_FOR_TABLET, NUM_OF_CONT_CREATED_FOR_TABLET,
   * NUM_OF_CONT_IN_ASSIGN_REQ and NUM_OF_ALL_CONT_REPLICAS are named only; the rest are in
   * containerAttrs, assign codes first and replica codes after.
   */
  public static final String NUM_OF_CONT_ASSIGN = "nca";
  public static final String NUM_OF_CONT_CREATED = "ncc";
  public static final String NUM_OF_CONT_ASSIGN_FOR_TABLET = "ncat";
  public static final String NUM_OF_CONT_CREATED_FOR_TABLET = "ncct";
  public static final String NUM_OF_CONT_IN_ASSIGN_REQ = "ncar";
  public static final String CONT_ASSIGN_SCAN = "cas";
  public static final String CONT_ASSIGN_PROCESS_TIME = "capt";
  public static final String TABLET_CONT_ASSIGN_PROCESS_TIME = "tcapt";
  public static final String NUM_OF_CONT_BECOME_MASTERS = "bm";
  public static final String NUM_OF_CONT_WITH_MASTERS = "mas";
  public static final String NUM_OF_CONT_WAITING_ROLE = "wr";
  public static final String NUM_OF_CONT_RESYNCING = "nrs";
  public static final String NUM_OF_CONT_VALID_REPLICAS = "vr";
  public static final String NUM_OF_ALL_CONT_REPLICAS = "rep";
  public static final String NUM_OF_CONT_UNUSABLE = "nu";
  public static final String NUM_OF_CONT_WITH_ONE_REPLICA = "c1r";
  public static final String NUM_OF_CONT_WITH_TWO_REPLICA  = "c2r";

  //KV store stats
  public static final String CONT_LOC_TAB_LOOKUP = "cll";
  /**
   * With the lookup code above, these twelve location, size and storage pool table codes fill
   * tableMetrics, an insertion-ordered set, in the order written here.
   */
  public static final String CONT_LOC_TAB_SCAN = "cls";
  public static final String CONT_LOC_TAB_UPDATE = "clu";
  public static final String CONT_LOC_TAB_DELETE = "cld";

  public static final String CONT_SZ_TAB_LOOKUP = "csl";
  public static final String CONT_SZ_TAB_SCAN = "css";
  public static final String CONT_SZ_TAB_UPDATE = "csu";
  public static final String CONT_SZ_TAB_DELETE = "csd";

  public static final String SP_TAB_LOOKUP = "spl";
  public static final String SP_TAB_SCAN = "sps";
  public static final String SP_TAB_UPDATE = "spu";
  public static final String SP_TAB_DELETE = "spd";

  /**
   * The two snapcid map cache codes are named but not grouped.
   */
  public static final String SNAPCID_MAP_CACHEMISS_COUNT = "snpcidmiss";
  public static final String SNAPCID_MAP_CACHEHIT_COUNT = "snpcidhit";

  /**
   * These five codes make up alarmsAttrs, where the node count comes after the three storage pool
   * codes instead of second.
   */
  public static final String NUM_OF_SP = "nsp";
  public static final String NUM_OF_NODES = "nn";
  public static final String NUM_OF_SP_OFFLINE = "spo";
  public static final String NUM_OF_SP_REREPLICATE = "spr";
  public static final String NUM_OF_NODES_OFFLINE_ALARMS = "nno";

  //activeVolumes
  public static final String NUM_OF_ACTIVE_VOLPROPS_QUEUED = "navprq";
  /**
   * The queued code above and this dequeued code are the only two entries of volAttrs.
   */
  public static final String NUM_OF_ACTIVE_VOLPROPS_DEQUEUED = "navprdq";

  //snap removal
  public static final String NUM_SNAP_REMOVAL_QUEUED = "snrq";
  /**
   * The snapshot removal and purge codes, the queued code above included, are named but belong to
   * no group.
   */
  public static final String NUM_SNAP_REMOVAL_ATTEMPTED = "snra";
  public static final String NUM_SNAP_REMOVAL_SUCCESSFUL = "snrs";
  public static final String NUM_SNAP_PURGE_QUEUED = "snpq";
  public static final String NUM_SNAP_PURGE_ATTEMPTED = "snpa";
  public static final String NUM_SNAP_PURGE_SUCCESSFUL = "snps";
}
