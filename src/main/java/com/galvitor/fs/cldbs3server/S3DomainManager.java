/*
 * Stores S3 domains in a DB table and mirrors them in an in-memory map keyed by domain name,
 * serving create, modify, info, delete and list requests. getInstance builds the singleton, and
 * init must run before any request method. init opens the table, loads every well-formed row into
 * the map, then adds the default domain owned by the cluster owner if it is absent. Writes go to
 * the table first and then to the map, so a Put that throws leaves the map unchanged. Lookups
 * attach live stats from the account manager to a copy of the cached props, never to the cached
 * message itself.
 */
package com.galvitor.fs.cldbs3server;

import static com.galvitor.baseutils.audit.AuditRecord.Op.s3CreateDomain;
import static com.galvitor.baseutils.audit.AuditRecord.Op.s3DeleteDomain;
import static com.galvitor.baseutils.audit.AuditRecord.Op.s3InfoDomain;
import static com.galvitor.baseutils.audit.AuditRecord.Op.s3ListDomain;
import static com.galvitor.baseutils.audit.AuditRecord.Op.s3ModifyDomain;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.cldbs3server.store.S3ServerDbScanner;
import com.galvitor.fs.cldbs3server.store.S3ServerDbStore;
import com.galvitor.fs.cli.proto.CLIProto.Limiter;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainCreateRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainCreateResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainDeleteRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainDeleteResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainInfoRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainInfoResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainListRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainListResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainModifyRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainModifyResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainProperties;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3DomainStats;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerDefaults;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.iamconstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3DomainManager {

  private static final Logger LOG = LogManager.getLogger(S3DomainManager.class);
  /**
   * The table name and both column names come from default instances of proto constant messages.
   * Root and ACL are the only columns convertToDomainProps maps; any other column is logged and
   * ignored.
   */
  static final String DOMAIN_TABLE_NAME = iamconstants.IAMDefaults.getDefaultInstance().getDomainTable();
  static final String DEFAULT_DOMAIN_NAME =
                   Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain();
  private static final String DOMAIN_TABLE_COLUMN_ROOT =
       iamconstants.DomainTableCols.getDefaultInstance().getRoot();
  private static final String DOMAIN_TABLE_COLUMN_ACL =
       iamconstants.DomainTableCols.getDefaultInstance().getAcl();

  private S3ServerConfiguration cldbS3ServerConf;
  private S3ServerDbStore dbStore;
  /**
   * volatile is what makes the double-checked locking in getInstance publish a fully constructed
   * manager to other threads.
   */
  private static volatile S3DomainManager s_instance = null;
  /**
   * Keys are exact domain names, so lookups are case-sensitive, while the default-name check in
   * deleteS3Domain ignores case.
   */
  private final Map<String, S3DomainInfo> s3Domains = new ConcurrentHashMap<>();
  private MapRDbUtils domainDb;
  /**
   * Only deleteS3Domain takes the write side. Readers take the read side through
   * lookupAndLockDomainRO, so a held read lock blocks deletion of any domain until it is released.
   */
  private ReentrantReadWriteLock domainLock = new ReentrantReadWriteLock();
  private S3AccountManager accountMgr;

  /**
   * Checks the instance once without locking and again under the class monitor, so concurrent
   * first calls construct only one manager.
   */
  public static S3DomainManager getInstance()
      throws Exception {
    if (s_instance == null) {
      synchronized (S3DomainManager.class) {
        if (s_instance == null) {
          s_instance = new S3DomainManager();
        }
      }
    }
    return s_instance;
  }

  /**
   * Fetches the configuration, DB store and account manager singletons, and propagates any
   * exception they throw out of getInstance.
   */
  private S3DomainManager()
      throws Exception {
    cldbS3ServerConf = S3ServerConfiguration.getInstance();
    dbStore = S3ServerDbStore.getInstance();
    accountMgr = S3AccountManager.getInstance();
  }

  /**
   * Order matters: the table must be opened before the scan, and the scan must fill the map before
   * the default-domain check, or the default domain would be re-created over an existing row.
   * Returns false, skipping default creation, if loading reports a nonzero result.
   */
  public synchronized boolean init(S3Server s3Server)
      throws Exception {
    this.initializeDbStore();

    if (populateS3DomainsIntoMemory() != 0) {
      return false;
    }
    checkAndCreateDefaultEntities(s3Server.getClusterOwner(), DEFAULT_DOMAIN_NAME);

    return true;
  }

  /**
   * The table path is volumes path, volume name and table name joined by slashes. For example,
   * "/v", "ent" and table T give "/v/ent/T".
   */
  private void initializeDbStore()
      throws Exception {
    String defaultCfName = S3ServerDefaults.getDefaultInstance().getDefaultCFName();
    String defaultColumnName = S3ServerDefaults.getDefaultInstance().getDefaultColumnName();

    domainDb = new MapRDbUtils();
    String domainDbPath =
        cldbS3ServerConf.getS3TableVolumesPath() + "/" +
            cldbS3ServerConf.getS3EnterpriseTablesVolumeName() + "/"
            + DOMAIN_TABLE_NAME;

    domainDb.Init(domainDbPath, defaultCfName, defaultColumnName);
  }

  /**
   * Both name and root are required, or the result is status 22. The audit record is written
   * before the existence check, so rejected duplicates are audited too. A duplicate name returns
   * status 17. Only root and ACL are stored as columns, because the name is the row key.
   */
  synchronized S3DomainCreateResponse createS3Domain(RpcCallContext c,
                                                     S3DomainCreateRequest request)
      throws Exception {

    if (request == null || !request.hasDomainProps()) {
      return S3DomainCreateResponse.newBuilder()
                                   .setStatus(22)
                                   .setErrString("invalid request")
                                   .build();
    }

    S3DomainProperties domainProps = request.getDomainProps();
    if (!domainProps.hasName() || !domainProps.hasRoot()) {
      return S3DomainCreateResponse.newBuilder()
                                   .setStatus(22)
                                   .setErrString("invalid request")
                                   .build();
    }
    String name = domainProps.getName();

    // Record audit record
    CredentialsMsg creds = S3Server.getUserCreds(c, request.hasCreds() ? request.getCreds(): null);
    S3Server.addAuditRecord(creds, s3CreateDomain, name);

    // Add root of custom domains to the custom field
    AuditRecord auditRecord = S3Server.getInstance().getAuditRecord();
    // Records the root as a decimal string with a null old value, since the domain did not exist
    // before.
    auditRecord.addKeyValue(new KeyValue("root", null, Integer.toString(domainProps.getRoot())));

    // This goes through lookupS3Domain, which also asks the account manager for stats, even though
    // only null versus non-null is used here.
    if (lookupS3Domain(name) != null) {
      LOG.error("s3 domain create failed, domain with name:{} already exist", name);
      return S3DomainCreateResponse.newBuilder()
                                   .setStatus(17)
                                   .setErrString("s3 domain already exists")
                                   .build();
    }

    LOG.info("adding new s3 domain, name:{}", name);
    Map<String, byte[]> valueMap = prepareDBPayload(domainProps);
    // The row key is the name's bytes in the platform default charset, matching the new
    // String(key) decode in populateS3DomainsIntoMemory.
    dbStore.Put(domainDb, name.getBytes(), valueMap);
    addToS3Domain(domainProps);

    return S3DomainCreateResponse.newBuilder()
                                 .setStatus(0)
                                 .setErrString("s3 domain created successfully")
                                 .build();
  }

  /**
   * Merges the request into the cached props: only root and ACL present in the request overwrite,
   * and every other field keeps its cached value. Stats are cleared from the copy because
   * lookupS3Domain adds them, and they must not reach the table or the cache. A missing name gives
   * status 22, and an unknown domain gives status 2.
   */
  synchronized S3DomainModifyResponse modifyS3Domain(RpcCallContext c,
                                                     S3DomainModifyRequest request)
      throws Exception {

    if (request == null || !request.hasDomainProps()) {
      return S3DomainModifyResponse.newBuilder()
                                   .setStatus(22)
                                   .setErrString("invalid request")
                                   .build();
    }

    S3DomainProperties inputProps = request.getDomainProps();
    if (!inputProps.hasName()) {
      return S3DomainModifyResponse.newBuilder()
                                   .setStatus(22)
                                   .setErrString("invalid request")
                                   .build();
    }
    String name = inputProps.getName();

    // Record audit record
    CredentialsMsg creds = S3Server.getUserCreds(c, request.hasCreds() ? request.getCreds(): null);
    S3Server.addAuditRecord(creds, s3ModifyDomain, name);

    // Returns a copy carrying the current stats when the account manager succeeds, which is why
    // the builder below clears them.
    S3DomainProperties domainProps = lookupS3Domain(name);
    if (domainProps == null) {
      LOG.error("s3 domain modify request failed, {} doesn't exist", name);
      return S3DomainModifyResponse.newBuilder()
                                   .setStatus(2)
                                   .setErrString("s3 domain doesn't exists")
                                   .build();
    }

    // Add root of custom domains to the custom field
    AuditRecord auditRecord = S3Server.getInstance().getAuditRecord();
    // When the request has no root, the proto getter yields its default value, so the audit logs
    // that default as the new root.
    auditRecord.addKeyValue(new KeyValue("root", domainProps.getRoot(), inputProps.getRoot()));

    LOG.info("modifying s3 domain, name:{}", name);
    // copy existing domain props
    S3DomainProperties.Builder newDomainProps =
        S3DomainProperties.newBuilder(domainProps).clearDomainStats();
    // modify with the new fields from input domain props
    addDomainPropsToBuilder(newDomainProps, inputProps);

    // The whole merged record is written, so both present columns are rewritten even if only one
    // changed.
    Map<String, byte[]> valueMap = new HashMap<String, byte[]>();
    addDomainPropsToDbPayload(valueMap, newDomainProps.build());
    dbStore.Put(domainDb, name.getBytes(), valueMap);
    // Replaces the cache entry with a fresh wrapper around the merged props, still without stats.
    addToS3Domain(newDomainProps.build());

    return S3DomainModifyResponse.newBuilder()
                                 .setStatus(0)
                                 .setErrString("s3 domain modified successfully")
                                 .build();
  }

  /**
   * Returns the props with stats attached if the account manager reports success, or the plain
   * cached props otherwise. A missing name gives status 22, and an unknown domain gives status 2.
   */
  synchronized S3DomainInfoResponse infoS3Domain(RpcCallContext c,
                                                 S3DomainInfoRequest request)
      throws Exception {

    if (request == null || !request.hasName()) {
      return S3DomainInfoResponse.newBuilder()
                                 .setStatus(22)
                                 .setErrString("invalid request")
                                 .build();
    }

    String name = request.getName();

    // Record audit record
    CredentialsMsg creds = S3Server.getUserCreds(c, request.hasCreds() ? request.getCreds(): null);
    S3Server.addAuditRecord(creds, s3InfoDomain, name);

    S3DomainProperties domainProps = lookupS3Domain(name);
    if (domainProps == null) {
      LOG.error("s3 domain lookup request failed, {} doesn't exist", name);
      return S3DomainInfoResponse.newBuilder()
                                 .setStatus(2)
                                 .setErrString("s3 domain doesn't exists")
                                 .build();
    }

    return S3DomainInfoResponse.newBuilder()
                               .setStatus(0)
                               .setDomainProps(domainProps)
                               .build();
  }

  /**
   * The default domain, in any casing, is refused with status 95 before the existence check, and
   * an unknown name gives status 2. The write lock covers both the row delete and the cache
   * removal, so no caller holding the read lock sees the domain vanish mid-use. Taking it waits
   * until every such reader releases, while this method also holds the instance monitor.
   */
  synchronized S3DomainDeleteResponse deleteS3Domain(RpcCallContext c,
                                                     S3DomainDeleteRequest request)
      throws Exception {

    if (request == null || !request.hasName()) {
      return S3DomainDeleteResponse.newBuilder()
                                   .setStatus(22)
                                   .setErrString("invalid request")
                                   .build();
    }

    String name = request.getName();

    // Record audit record
    CredentialsMsg creds = S3Server.getUserCreds(c, request.hasCreds() ? request.getCreds(): null);
    S3Server.addAuditRecord(creds, s3DeleteDomain, name);

    if (name.equalsIgnoreCase(DEFAULT_DOMAIN_NAME)) {
      String msg = "Removal of domain: " + name + " not supported";
      LOG.error("deleteS3Domain: {}", msg);
      return S3DomainDeleteResponse.newBuilder()
                                   .setStatus(95)
                                   .setErrString(msg)
                                   .build();
    }

    if (lookupS3Domain(name) == null) {
      LOG.error("deleteS3Domain: s3 domain lookup request failed, {} doesn't exist", name);
      return S3DomainDeleteResponse.newBuilder()
                                   .setStatus(2)
                                   .setErrString("s3 domain doesn't exists")
                                   .build();
    }

    domainLock.writeLock().lock();
    try {
      dbStore.Delete(domainDb, name.getBytes());
      removeS3DomainFromCache(name);
    } finally {
      domainLock.writeLock().unlock();
    }

    return S3DomainDeleteResponse.newBuilder()
                                 .setStatus(0)
                                 .setErrString("s3 domain deleted successfully")
                                 .build();
  }

  /**
   * Every cached domain is collected, then FilterUtil trims the list with the request's limiter,
   * or with null when none is set. Entries come from getS3DomainList, so they carry no stats, and
   * their order follows the map's iteration order.
   */
  synchronized S3DomainListResponse listS3Domain(RpcCallContext c,
                                                 S3DomainListRequest request)
      throws Exception {
    S3DomainListResponse.Builder resp = S3DomainListResponse.newBuilder();

    // Record audit record
    CredentialsMsg creds = S3Server.getUserCreds(c, request.hasCreds() ? request.getCreds(): null);
    S3Server.addAuditRecord(creds, s3ListDomain, null);

    Limiter limiter = request.hasLimiter() ? request.getLimiter(): null;
    List<S3DomainProperties> domainPropsList = getS3DomainList();
    List<S3DomainProperties> partialList = FilterUtil.getSubList(domainPropsList, limiter);
    if (partialList.size() > 0) {
      resp.addAllDomainProps(partialList);
    }

    return resp.setStatus(0).build();
  }

  /**
   * Fills root and ACL from matching columns and logs and skips unknown columns. Any exception,
   * such as a bad integer encoding or an unparsable ACL, stops the loop and returns 4, leaving the
   * builder partly filled. Otherwise it returns 0.
   */
  private int convertToDomainProps(S3DomainProperties.Builder domainProps, Map<String, byte[]> valueMap) {
    try {
      for (Map.Entry<String, byte[]> entry : valueMap.entrySet()) {
        String columnName = entry.getKey();
        byte[] value = entry.getValue();

        if (DOMAIN_TABLE_COLUMN_ROOT.equals(columnName)) {
          domainProps.setRoot(S3ServerDbStore.getIntegerFromBytes(value));
        } else if (DOMAIN_TABLE_COLUMN_ACL.equals(columnName)) {
          domainProps.setAcl(AccessControlList.parseFrom(value));
        } else {
          LOG.error("unknown column:{} from domain table", columnName);
        }
      }
    } catch (Exception e) {
      LOG.error("unable to convert domain properties from db table columns", e);
      return 4;
    }
    return 0;
  }

  /**
   * Only fields present in the input override the builder, so a request carrying just an ACL keeps
   * the existing root. If either argument is null, nothing happens.
   */
  private void addDomainPropsToBuilder(S3DomainProperties.Builder newDomainProps,
                                       S3DomainProperties inputProps) {
    if (newDomainProps == null || inputProps == null) {
      return;
    }

    if (inputProps.hasRoot()) {
      newDomainProps.setRoot(inputProps.getRoot());
    }

    if (inputProps.hasAcl()) {
      newDomainProps.setAcl(inputProps.getAcl());
    }
  }

  /**
   * Absent fields add no column. Props with neither root nor ACL produce an empty map.
   */
  private void addDomainPropsToDbPayload(Map<String, byte[]> valueMap, S3DomainProperties domainProps) {
    if (domainProps == null || valueMap == null) {
      return;
    }

    if (domainProps.hasRoot()) {
      valueMap.put(DOMAIN_TABLE_COLUMN_ROOT,
                   S3ServerDbStore.getBytesFromInteger(domainProps.getRoot()));
    }

    if (domainProps.hasAcl()) {
      valueMap.put(DOMAIN_TABLE_COLUMN_ACL, domainProps.getAcl().toByteArray());
    }
  }

  /**
   * A null input gives a null map; otherwise it returns a new map holding only the present
   * columns.
   */
  private Map<String, byte[]> prepareDBPayload(S3DomainProperties domainProps) {
    if (domainProps == null) {
      return null;
    }

    Map<String, byte[]> valueMap = new HashMap<>();
    addDomainPropsToDbPayload(valueMap, domainProps);

    return valueMap;
  }

  /**
   * Creates the default domain only when it is missing, with the cluster owner id as root and no
   * ACL. It is written to the table and then cached, the same path createS3Domain uses.
   */
  private void checkAndCreateDefaultEntities(int clusterOwnerId, String domainName)
      throws Exception {
    if (lookupS3Domain(domainName) == null) {
      LOG.info("adding new local domain, name:{}, root:{}", domainName, clusterOwnerId);
      S3DomainProperties domainProps = S3DomainProperties.newBuilder().setName(domainName)
                                                              .setRoot(clusterOwnerId)
                                                              .build();
      Map<String, byte[]> valueMap = prepareDBPayload(domainProps);
      dbStore.Put(domainDb, domainName.getBytes(), valueMap);
      addToS3Domain(domainProps);
    }
  }

  /**
   * Rebuilds the cache from scratch by clearing it before the scan. Rows with a null or empty
   * value map, or with columns that fail conversion, are logged and skipped. count includes only
   * rows actually cached. The result is 0 after the scan, however many rows were skipped.
   */
  private synchronized int populateS3DomainsIntoMemory()
      throws Exception {
    s3Domains.clear();
    S3ServerDbScanner dbScanner = dbStore.GetScanner(domainDb);
    MapRDbKeyValue result = new MapRDbKeyValue(true);
    int count = 0;

    while ((result = dbScanner.GetNext(false)) != null) {
      Map<String, byte[]> valueMap = result.getValueMap();

      if (valueMap == null) {
        LOG.error("error in scanning s3 domain table, null value map");
        continue;
      }

      if (valueMap.size() == 0) {
        LOG.error("error in scanning s3 domain table, empty value map");
        continue;
      }

      // Decodes the row key with the platform default charset, the inverse of the getBytes used
      // when rows are written.
      String name = new String(result.getKey());
      S3DomainProperties.Builder domainProps =
          S3DomainProperties.newBuilder().setName(name);

      int err = convertToDomainProps(domainProps, valueMap);
      if (err == 0) {
        ++count;
        // Each entry starts from a builder holding only the name, so cached props contain just the
        // name, root and ACL columns.
        s3Domains.put(name, new S3DomainInfo(domainProps.build()));
        LOG.debug("adding domain '{}' to cldb s3 server cache", name);
      } else {
        LOG.error("error in adding s3 domain '{}' into cache, err:{}", name, err);
      }
    }

    LOG.info("total {} domains to cldb s3 server cache", count);
    dbScanner.Close();
    return 0;
  }

  /**
   * put replaces any existing entry for the name, which is how modifyS3Domain updates the cache.
   */
  private synchronized void addToS3Domain(S3DomainProperties domainProps) {
    s3Domains.put(domainProps.getName(), new S3DomainInfo(domainProps));
  }

  private synchronized void removeS3DomainFromCache(String domainName) {
    s3Domains.remove(domainName);
  }

  /**
   * Returns null when the name is absent or its wrapper holds no props. Otherwise stats come from
   * the account manager through status. If status is nonzero, the cached message is returned
   * unchanged. If it is zero, a new message with stats is built and the cache is never touched.
   */
  private synchronized S3DomainProperties lookupS3Domain(String domainName) {

    S3DomainInfo dInfo = s3Domains.get(domainName);
    if (dInfo == null || dInfo.getDomainProps() == null) {
      return null;
    }

    // Add domain stats only in return response and not the real cache
    S3Status status = new S3Status();
    status.resetStatus();
    S3DomainStats domainStats = accountMgr.getDomainStats(domainName, status);
    if (status.getStatus() != 0) {
      return dInfo.getDomainProps();
    }
    S3DomainProperties tmpDomainProps = dInfo.getDomainProps();
    tmpDomainProps = S3DomainProperties.newBuilder(tmpDomainProps)
                                       .setDomainStats(domainStats)
                                       .build();
    return tmpDomainProps;
  }

  /**
   * Builds a snapshot list of the cached messages as stored, without stats. Later cache changes do
   * not alter the returned list.
   */
  private synchronized List<S3DomainProperties> getS3DomainList() {

    List<S3DomainProperties> domainProps = new ArrayList<>();
    for (S3DomainInfo domainInfo : s3Domains.values()) {
      domainProps.add(domainInfo.getDomainProps());
    }
    return domainProps;
  }

  public static String getDefaultDomainName() {
    return DEFAULT_DOMAIN_NAME;
  }

  /**
   * Reads the concurrent map directly, without the domain lock or the instance monitor, so the
   * answer can change right after it returns.
   */
  public boolean domainExist(String domainName) {
    return s3Domains.containsKey(domainName);
  }

  /**
   * On success it returns 0 with the read lock still held, and the caller must later call
   * releaseDomainLockRO. If the domain is absent, it releases the lock itself and returns 2, and
   * the caller must not release.
   */
  public int lookupAndLockDomainRO(String domainName) {
    domainLock.readLock().lock();
    if (!s3Domains.containsKey(domainName)) {
      domainLock.readLock().unlock();
      return 2;
    }
    return 0;
  }
  /**
   * Releases one hold of the read lock. This must pair with a successful lookupAndLockDomainRO on
   * the same thread, since ReentrantReadWriteLock throws IllegalMonitorStateException when a
   * thread releases a read lock it does not hold.
   */
  public void releaseDomainLockRO(String domainName) {
    domainLock.readLock().unlock();
  }
}
