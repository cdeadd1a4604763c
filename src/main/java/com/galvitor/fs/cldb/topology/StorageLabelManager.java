/*
 * Keeps the registry of storage labels, where each lower-cased name maps to a StorageLabelInfo
 * holding an id and optional disk-count, active-I/O, SSD and trim attributes. Labels are stored in
 * a key-value table and mirrored in two in-memory maps, one by name and one by id. Setup runs in
 * order: initTables, createAndOpenTables, then bootstrap, which loads the rows and seeds the
 * built-in "anywhere" and "default" labels when the table is empty. The register and modify
 * handlers check the feature flag, fill an audit record and write the table before touching the
 * maps. Other helpers assign a label to a storage pool and tell the pool's file server, or work
 * out which label id a volume's container needs and whether a pool carries it.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.KvStoreFactory;
import com.galvitor.fs.cldb.Volumes;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvDatabaseFactory;
import com.galvitor.kvstore.KvDatabaseOp;
import com.galvitor.kvstore.KvTable;
import com.galvitor.kvstore.KvTableScanner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reached through getInstance; the register and modify paths are synchronized on this object,
 * while reads go straight to the concurrent maps.
 */
public class StorageLabelManager {

  private Logger LOG = LogManager.getLogger(StorageLabelManager.class);

  /**
   * Static, yet assigned in the constructor, so each new instance overwrites the value seen by all
   * of them.
   */
  private static CLDBConfiguration conf;
  private static final Topology topology = Topology.getInstance();
  private static final Table tableStore = Table.getInstance();
  private static final StoragePoolManager spManager = StoragePoolManager.getInstance();

  // The anywhere label represents a catch-all label that can be attached
  // to sps that can be used by any volume for data and namecontainer
  // containers.
  private static final int ANYWHERE_LABEL_ID = Integer.MAX_VALUE;
  /**
   * Also the starting value of currentMaxId, so the first label registered through a request gets
   * id 1; a pool on this id can be relabelled without the override flag.
   */
  public static final int DEFAULT_LABEL_ID = 0;
  private static final String ANYWHERE_LABEL = "anywhere";
  private static final String DEFAULT_LABEL = "default";
  // maxActiveIOPerDisk is only stored when it exceeds this value
  private static final int MIN_ACTIVE_IO_COUNT_PER_DISK = 10;
  // Table which stores all the information about labels.
  private static final String LABELS_TABLE = "storagelabels";
  // Database interface
  private KvDatabaseFactory dbFactory;


  // Maps label name to label info, and label id to label name.
  private Map<String, CLDBProto.StorageLabelInfo> labelMap;
  /**
   * Reverse of labelMap, written in the same steps so that an id resolves to the same name key.
   */
  private Map<Integer, String> labelIdMap;
  /**
   * Until true, registration and modification answer status 3 instead of writing.
   */
  private boolean bootstrapped = false;

  /**
   * Null until initTables runs; every read, scan and insert goes through this handle.
   */
  private KvTable<String> storageLabelTable;

  // Singleton instance
  private static StorageLabelManager INSTANCE = new StorageLabelManager();

  public static StorageLabelManager getInstance() {
    return INSTANCE;
  }
  /**
   * Public, so more instances can be built; each one starts with empty maps and not bootstrapped.
   */
  public StorageLabelManager() {
    conf = CLDBConfigurationHolder.getInstance();
    dbFactory = KvStoreFactory.getInstance();
    labelMap = new ConcurrentHashMap<String, CLDBProto.StorageLabelInfo>();
    labelIdMap = new ConcurrentHashMap<Integer, String>();
  }

  /**
   * Must be called before initTables, since the table handle and every later write operator come
   * from this factory.
   */
  public void inject(KvDatabaseFactory factory) {
    dbFactory = factory;
  }

  /**
   * Only creates the handle; createAndOpenTables must then open or create the underlying table.
   */
  public void initTables()
  {
    storageLabelTable = dbFactory.create();
  }

  /**
   * Opens the labels table with variable-length keys; the create flag is passed through unchanged.
   */
  public void createAndOpenTables(boolean create) throws Exception
  {
    dbFactory.createAndOpenTableBasedOnRole(LABELS_TABLE, storageLabelTable, Common.FSKeyType.VarKey.getNumber()
        , create);
  }

  public void bootstrap() throws Exception {
    // In ASCII '{' comes right after 'z', so this key range takes in names made of digits and
    // lowercase letters, which is how names are stored.
    final String START_KEY = "0";
    final String END_KEY = "{";
    KvTableScanner scanner = storageLabelTable.getScanner(START_KEY, END_KEY, false);

    // Throwing here leaves bootstrapped false, so later register and modify calls keep failing
    // with status 3.
    if (scanner == null) {
      throw new Exception("Unable to obtain scanner of labels table");
    }
    Fileserver.KvMsg msg;
    while ((msg = scanner.next()) != null) {
      String label = msg.getKey().getVarKey().toStringUtf8();
      CLDBProto.StorageLabelInfo value = CLDBProto.StorageLabelInfo.parseFrom(msg.getValue());
      labelMap.put(label, value);
      labelIdMap.put(value.getId(), label);
      // The anywhere id is Integer.MAX_VALUE and is left out; otherwise the limit check in
      // registerLabel would trip at once. Example: rows with ids 0, 1, 5 and MAX_VALUE leave
      // currentMaxId at 5, so the next label gets 6.
      if (value.getId() != ANYWHERE_LABEL_ID) {
        currentMaxId = Math.max(currentMaxId, value.getId());
      }
    }
    scanner.close();
    bootstrapped = true;
    // An empty table gets the built-in labels
    if (labelMap.size() == 0){
      final CLDBProto.StorageLabelRegistrationRequest req = CLDBProto.StorageLabelRegistrationRequest.getDefaultInstance();
      registerLabel(ANYWHERE_LABEL, req, ANYWHERE_LABEL_ID, null);
      registerLabel(DEFAULT_LABEL, req, DEFAULT_LABEL_ID, null);
    }
    // Gives the stats a record for every id loaded or seeded.
    for(Integer label: labelIdMap.keySet()) {
      LabelStats.getInstance().createLabelRecord(label);
    }
    LOG.info("List of registered labels at bootstrap: {}", String.join(",", labelMap.keySet()));
  }
  /**
   * Highest ordinary id given out so far; it is advanced only inside the synchronized
   * registerLabel, after a write succeeds.
   */
  private int currentMaxId = DEFAULT_LABEL_ID;

  /**
   * One LabelInfo per registered label, in the map's iteration order, not sorted by id.
   */
  public List<Common.LabelInfo> getLabelsList() {
    List<Common.LabelInfo> registeredLabels = new ArrayList<Common.LabelInfo>(labelMap.size());
    for (Map.Entry<String, CLDBProto.StorageLabelInfo> entry: labelMap.entrySet()) {
      registeredLabels.add(getLabelInfo(entry.getKey(), entry.getValue()));
    }
    return registeredLabels;
  }

  /**
   * Checks the preconditions and hands the next id to the writing overload. It returns -1 and
   * fills resp with status 3, 99, 22 or 1003 on failure, and 0 on success.
   */
  private synchronized int registerLabel(final String newLabel,
                            final CLDBProto.StorageLabelRegistrationRequest req,
                            final CLDBProto.StorageLabelRegistrationResponse.Builder resp,
                                         AuditRecord auditRecord) throws Exception {
    if (!bootstrapped) {
      resp.setStatus(3);
      resp.setErrorMsg("label manager has not been bootstrapped...retry after sometime");
      return -1;
    }
    // The next id must stay below Integer.MAX_VALUE, which the anywhere label holds; with
    // currentMaxId at MAX_VALUE - 1 the request is refused with status 99.
    if (currentMaxId + 1 == Integer.MAX_VALUE) {
      resp.setStatus(99);
      resp.setErrorMsg("internal error] reached the number of labels limit");
      return -1;
    }
    // Only negative values are rejected here; a zero passes and is simply not stored by the
    // writing overload.
    if (req.hasNumDisksPerInstance() && req.getNumDisksPerInstance() < 0) {
      resp.setStatus(22);
      resp.setErrorMsg("invalid value for numDisksPerInstance " + req.getNumDisksPerInstance() + "label " + newLabel);
      return -1;
    }
    if (req.hasMaxActiveIOPerDisk() && req.getMaxActiveIOPerDisk() < 0) {
      resp.setStatus(22);
      resp.setErrorMsg("invalid value for maxActiveIOPerDisk " + req.getMaxActiveIOPerDisk() + "label " + newLabel);
      return -1;
    }
    int retval = registerLabel(newLabel, req, currentMaxId+1, auditRecord);
    if (retval != 0) {
      resp.setStatus(1003);
      resp.setErrorMsg("internal error] unable to register label " + newLabel + "...check cldb log");
      return -1;
    }
    // Advanced only after the row is stored, so a failed insert does not use up an id.
    currentMaxId++;
    return 0;
  }

  /**
   * Builds the info from only the attributes the request carries. The audit gets the raw value
   * even when it is not stored: a disk count of 0 is dropped, and maxActiveIOPerDisk is kept only
   * above 10, so 8 is audited but dropped while 16 is stored.
   */
  private int registerLabel(String label,
                            final CLDBProto.StorageLabelRegistrationRequest req,
                            final int labelId,
                            AuditRecord auditRecord) throws Exception {
    // Names are lower-cased before storing, which is what makes the lookups case-insensitive.
    label = label.toLowerCase();
    //Insert new label into KvStore table
    KvDatabaseOp op = dbFactory.getOperator();
    CLDBProto.StorageLabelInfo.Builder sliBuilder = CLDBProto.StorageLabelInfo.newBuilder().setId(labelId);
    if (req.hasNumDisksPerInstance()) {
      if (auditRecord != null) {
        auditRecord.addKeyValue(new KeyValue(CLDBProto.StorageLabelFields.numDisksPerInstance.toString(),"",Integer.toString(req.getNumDisksPerInstance())));
      }
      if (req.getNumDisksPerInstance() > 0) {
        sliBuilder.setNumDisksPerInstance(req.getNumDisksPerInstance());
      }
    }
    if (req.hasMaxActiveIOPerDisk()) {
      if (auditRecord != null) {
        auditRecord.addKeyValue(new KeyValue(CLDBProto.StorageLabelFields.maxActiveIOPerDisk.toString(),"",Integer.toString(req.getMaxActiveIOPerDisk())));
      }
      if (req.getMaxActiveIOPerDisk() > MIN_ACTIVE_IO_COUNT_PER_DISK) {
        sliBuilder.setMaxActiveIOPerDisk(req.getMaxActiveIOPerDisk());
      }
    }
    if (req.hasIsSSD()) {
      if (auditRecord != null) {
        auditRecord.addKeyValue(new KeyValue(CLDBProto.StorageLabelFields.isSSD.toString(),"",Boolean.toString(req.getIsSSD())));
      }
      sliBuilder.setIsSSD(req.getIsSSD());
    }
    if (req.hasIsTrimEnabled()) {
      if (auditRecord != null) {
        auditRecord.addKeyValue(new KeyValue(CLDBProto.StorageLabelFields.isTrimEnabled.toString(),"",Boolean.toString(req.getIsTrimEnabled())));
      }
      sliBuilder.setIsTrimEnabled(req.getIsTrimEnabled());
    }
    CLDBProto.StorageLabelInfo sli = sliBuilder.build();
    // The table is written first; the maps change only when apply returns 0, so memory never holds
    // a label the store refused.
    op.insert(storageLabelTable, label, sli);
    int retval = op.apply();
    if (retval != 0) {
      LOG.error("Insertion of new label in KvStore failed with status {}", retval);
      return -1;
    }
    labelMap.put(label, sli);
    labelIdMap.put(labelId, label);
    LOG.info("Registered the label {} with id {} in KvStore total_entries: {}",
             label, labelId, storageLabelTable.getKeyCnt());

    // Each new id gets its stats record only after the label is stored.
    LabelStats.getInstance().createLabelRecord(labelId);
    return 0;
  }

  /**
   * Refuses the two built-in labels and unknown names, checks ranges as registration does, then
   * delegates the write. Only a successful write calls topology.updateMfsInstancesInfo.
   */
  private synchronized int modifyLabel(final String labelName,
                                         final CLDBProto.StorageLabelModifyRequest req,
                                         final CLDBProto.StorageLabelModifyResponse.Builder resp,
                                       AuditRecord auditRecord) throws Exception {
    if (!bootstrapped) {
      resp.setStatus(3);
      resp.setErrorMsg("label manager has not been bootstrapped...retry after sometime");
      return -1;
    }
    // An exact comparison, matching the caller's lower-cased name.
    if (labelName.equals(DEFAULT_LABEL) || labelName.equals(ANYWHERE_LABEL)) {
      resp.setStatus(22);
      resp.setErrorMsg("Label " + labelName + " cannot be modified");
      return -1;
    }
    CLDBProto.StorageLabelInfo sli = getLabelInfo(labelName);
    if (sli == null) {
      resp.setStatus(2);
      resp.setErrorMsg("No such label exists, label name " + labelName);
      return -1;
    }
    if (req.hasNumDisksPerInstance() && req.getNumDisksPerInstance() < 0) {
      resp.setStatus(22);
      resp.setErrorMsg("invalid value for numDisksPerInstance " + req.getNumDisksPerInstance() + "label " + labelName);
      return -1;
    }
    if (req.hasMaxActiveIOPerDisk() && req.getMaxActiveIOPerDisk() < 0) {
      resp.setStatus(22);
      resp.setErrorMsg("invalid value for maxActiveIOPerDisk " + req.getMaxActiveIOPerDisk() + "label " + labelName);
      return -1;
    }
    int retval = modifyLabel(labelName, sli, req, auditRecord);
    if (retval != 0) {
      resp.setStatus(1003);
      resp.setErrorMsg("internal error] unable to register label " + labelName + "...check cldb log");
      return -1;
    }
    topology.updateMfsInstancesInfo();
    return 0;
  }

  /**
   * Starts from the stored info, so attributes the request leaves out keep their values. A zero
   * clears the disk count or the I/O limit. An I/O value from 1 to 10 leaves the old one, so 20
   * stays 20 after a request of 5. A false SSD or trim flag clears the field instead of storing
   * false. The audit record is used directly here and cannot be null.
   */
  private synchronized int modifyLabel(String label,
                          final CLDBProto.StorageLabelInfo labelInfo,
                          final CLDBProto.StorageLabelModifyRequest req,
                          AuditRecord auditRecord) throws Exception {
    label = label.toLowerCase();
    //Insert modified label into KvStore table
    KvDatabaseOp op = dbFactory.getOperator();
    CLDBProto.StorageLabelInfo.Builder sliBuilder = CLDBProto.StorageLabelInfo.newBuilder(labelInfo);
    if (req.hasNumDisksPerInstance()) {
      LOG.debug("modifyLabel {} numDisk {}", label, req.getNumDisksPerInstance());
      auditRecord.addKeyValue(new KeyValue(CLDBProto.StorageLabelFields.numDisksPerInstance.toString(),labelInfo.getNumDisksPerInstance(), req.getNumDisksPerInstance()));
      if (req.getNumDisksPerInstance() == 0) {
        sliBuilder.clearNumDisksPerInstance();
      } else if (req.getNumDisksPerInstance() > 0) {
        sliBuilder.setNumDisksPerInstance(req.getNumDisksPerInstance());
      }
    }
    if (req.hasMaxActiveIOPerDisk()) {
      auditRecord.addKeyValue(new KeyValue(CLDBProto.StorageLabelFields.maxActiveIOPerDisk.toString(),labelInfo.getMaxActiveIOPerDisk(), req.getMaxActiveIOPerDisk()));
      LOG.debug("modifyLabel {} maxActiveIO {}", label, req.getMaxActiveIOPerDisk());
      if (req.getMaxActiveIOPerDisk() == 0) {
        sliBuilder.clearMaxActiveIOPerDisk();
      } else if (req.getMaxActiveIOPerDisk() > MIN_ACTIVE_IO_COUNT_PER_DISK) {
        sliBuilder.setMaxActiveIOPerDisk(req.getMaxActiveIOPerDisk());
      }
    }
    if (req.hasIsSSD()) {
      LOG.debug("modifyLabel {} isSSD {}", label, req.getIsSSD());
      auditRecord.addKeyValue(new KeyValue(CLDBProto.StorageLabelFields.isSSD.toString(),labelInfo.getIsSSD(), req.getIsSSD()));
      if (req.getIsSSD()) {
        sliBuilder.setIsSSD(req.getIsSSD());
      } else {
        sliBuilder.clearIsSSD();
      }
    }
    if (req.hasIsTrimEnabled()) {
      LOG.debug("modifyLabel {} isTrim {}", label, req.getIsTrimEnabled());
      auditRecord.addKeyValue(new KeyValue(CLDBProto.StorageLabelFields.isTrimEnabled.toString(),labelInfo.getIsTrimEnabled(), req.getIsTrimEnabled()));
      if (req.getIsTrimEnabled()) {
        sliBuilder.setIsTrimEnabled(req.getIsTrimEnabled());
      } else {
        sliBuilder.clearIsTrimEnabled();
      }
    }
    CLDBProto.StorageLabelInfo sli  = sliBuilder.build();
    op.insert(storageLabelTable, label, sli);
    int retval = op.apply();
    if (retval != 0) {
      LOG.error("Insertion of modified label in KvStore failed with status {}", retval);
      return -1;
    }
    // The id does not change, so labelIdMap needs no update.
    labelMap.put(label, sli);
    LOG.info("modified the label {} with id {} numDisks {} maxActiveIO {} ssd {} trim {} KvStore total_entries {}",
            label, sli.getId(), sli.getNumDisksPerInstance(), sli.getMaxActiveIOPerDisk(), sli.getIsSSD(), sli.getIsTrimEnabled(), storageLabelTable.getKeyCnt());
    return 0;
  }
  /**
   * Lower-cases the argument to match the stored keys; returns null for an unknown name.
   */
  public CLDBProto.StorageLabelInfo getLabelInfo(String label) {
    return labelMap.get(label.toLowerCase());
  }

  /**
   * Goes from id to name through labelIdMap, then looks up the info by name.
   */
  public CLDBProto.StorageLabelInfo getLabelInfo(int id) {
    return labelMap.get(getLabelName(id).toLowerCase());
  }

  /**
   * Null means the name is not registered, which callers use as an existence check.
   */
  public Integer getLabelId(String label) {
    CLDBProto.StorageLabelInfo sli = getLabelInfo(label);
    return (sli != null) ? Integer.valueOf(sli.getId()) : null;
  }

  public String getLabelName(int id) {
    return labelIdMap.get(id);
  }


  /**
   * Synchronized for the whole request. Status 13 is returned while the feature is off; otherwise
   * the label list is captured before any registration, so a label added by this call is not in
   * the returned list.
   */
  public synchronized CLDBProto.StorageLabelRegistrationResponse processRegRequest(RpcCallContext rpcCtx,
      final CLDBProto.StorageLabelRegistrationRequest req) throws Exception {
    CLDBProto.StorageLabelRegistrationResponse.Builder resp = CLDBProto.StorageLabelRegistrationResponse.newBuilder().setStatus(0);
    AuditRecord auditRecord = CLDBServerHolder.getInstance().getAuditRecord();
    auditRecord.setOp(AuditRecord.Op.labelManagementRequest);
    auditRecord.setCreds(CLDBServerHolder.getInstance().getCldbCreds());

    if(!conf.isLabelBasedStorageEnabled()) {
      resp.setStatus(13);
      resp.setErrorMsg("Label Based Storage feature has not been enabled yet");
      return resp.build();
    }

    if (req.getFetchCurrentLabels()) {
      resp.addAllCurrentLabels(getLabelsList());
    }

    if (req.getNewLabelsCount() != 0) {
      processRegistrationRequest(req, resp, auditRecord);
    }
    return resp.build();
  }

  private void processRegistrationRequest (final CLDBProto.StorageLabelRegistrationRequest req,
                                           final CLDBProto.StorageLabelRegistrationResponse.Builder resp,
                                           AuditRecord auditRecord)
      throws Exception {
    // Only the first label of the request is registered
    final String newLabel = req.getNewLabels(0);
    req.getNumDisksPerInstance();
    auditRecord.setResource(newLabel);

    // Fail the request if the label is already registered
    if (getLabelId(newLabel) != null) {
      resp.setStatus(17);
      resp.setErrorMsg("Label " + newLabel + " has already been registered");
      return;
    }
    // Success or failure reaches the caller only through resp; the return value is not read.
    registerLabel(newLabel, req, resp, auditRecord);
  }

  /**
   * Lower-cases the name before delegating, so the built-in label check and the lookup ignore
   * case; status 22 if the name is missing.
   */
  public synchronized CLDBProto.StorageLabelModifyResponse processModifyRequest(RpcCallContext rpcCtx,
                                                                                    final CLDBProto.StorageLabelModifyRequest req) throws Exception {
    CLDBProto.StorageLabelModifyResponse.Builder resp = CLDBProto.StorageLabelModifyResponse.newBuilder().setStatus(0);
    AuditRecord auditRecord = CLDBServerHolder.getInstance().getAuditRecord();
    auditRecord.setOp(AuditRecord.Op.labelManagementRequest);
    auditRecord.setCreds(CLDBServerHolder.getInstance().getCldbCreds());

    if(!conf.isLabelBasedStorageEnabled()) {
      resp.setStatus(13);
      resp.setErrorMsg("Label Based Storage feature has not been enabled yet");
      return resp.build();
    }

    if (!req.hasLabelName()) {
      resp.setStatus(22);
      resp.setErrorMsg("Label name is not set in modify request");
      return resp.build();
    }
    auditRecord.setResource(req.getLabelName());
    modifyLabel(req.getLabelName().toLowerCase(), req, resp, auditRecord);
    return resp.build();
  }

  /**
   * Not synchronized; it relies on the pool's own lock. The checks run in order: feature flag
   * (95), pool exists (19), current label is default or override is set (17), label registered
   * (22). Example: a pool on label 3 with no override returns 17 naming label 3's current name.
   */
  public CLDBProto.StorageLabelAssignResponse processAssignRequest (RpcCallContext rpcCtx,
                                                                    final CLDBProto.StorageLabelAssignRequest req) {

    CLDBProto.StorageLabelAssignResponse.Builder respBldr = CLDBProto.StorageLabelAssignResponse.newBuilder().setStatus(0);
    AuditRecord auditRecord = CLDBServerHolder.getInstance().getAuditRecord();
    auditRecord.setOp(AuditRecord.Op.spLabelAssignment);
    auditRecord.setCreds(CLDBServerHolder.getInstance().getCldbCreds());
    auditRecord.setResource("label: "+req.getLabel()+ " sp: " + req.getSpId());

    if(!conf.isLabelBasedStorageEnabled()) {
      return respBldr.setStatus(95).setErrorMsg("Label Based Storage feature has not yet been enabled").build();
    }
    final String label = req.getLabel();
    final String spId = req.getSpId();
    boolean override = req.getOverrideCurrentLabel();

    StoragePool sp = topology.getStoragePool(spId);
    if (sp == null) {
      return respBldr.setStatus(19).setErrorMsg("SP with spId " + spId +
                                                                    " does not exist").build();
    }
    if ((sp.getLabel() != DEFAULT_LABEL_ID) && !override) {
      String msg = "SP " + spId + " has label " + labelIdMap.get(sp.getLabel());
      msg += ". Specify -force option to override";
      return respBldr.setStatus(17).setErrorMsg(msg).build();
    }

    Integer labelId = getLabelId(label);
    if (labelId == null) {
      return respBldr.setStatus(22).setErrorMsg("Label " + label + " has not yet been registered with CLDB").build();
    }

    int retval = 0;
    // The lock covers both changing the pool's properties and storing them, and the finally block
    // releases it even if the update throws.
    sp.lock();
    try {
      CLDBProto.StoragePoolProperties.Builder propsBldr = sp.getMutableProperties();
      propsBldr.setLabelId(labelId);
      retval = tableStore.updateStoragePoolAttrs(sp.getIdx(), propsBldr.build(), false, false);
    } finally {
      sp.unlock();
    }
    // The response status is the storage update's own return code.
    respBldr.setStatus(retval);
    if (retval != 0) {
      respBldr.setErrorMsg("Failed to update label for SP " + spId);
    } else {
      // The in-memory label changes only after the new properties are stored, and only then is the
      // file server told.
      sp.setLabel(labelId);
      LOG.info("Updated the label of SP " + spId + " to " + label);
      addToUpdatedSpsList(sp);
    }
    return respBldr.build();
  }

  /**
   * A server id below 1 or one not found in the topology means no one is told; otherwise the pool
   * is queued on the server and the server is flagged to push instance info.
   */
  private void addToUpdatedSpsList(StoragePool sp) {
    long fsId = sp.getFileServerId();
    if (fsId < 1) {
      LOG.info("No FS associated with SP {}...not sending updated label info to anyone", sp.getSpId());
      return;
    }
    FileServer fs = topology.getFileServerFromId(fsId);
    if (fs == null) {
      LOG.info("No FS associated with SP {}...not sending updated label info to anyone", sp.getSpId());
      return;
    }
    fs.addToUpdatedSpsList(sp.getSpId());
    fs.setUpdateMfsInstancesInfo(true);
    return;
  }

  // Builds the label attributes of each accepted storage pool.
  public List<Common.StoragePoolAttrs> buildStoragePoolAttrs(Collection<String> acceptedSps) {
    // Returns null, not an empty list, when there are no pools.
    if ((acceptedSps == null) || acceptedSps.isEmpty()) {
      return null;
    }
    List<Common.StoragePoolAttrs> storagePoolAttrsList = new ArrayList<Common.StoragePoolAttrs>(acceptedSps.size());
    for (String spId : acceptedSps) {
      Common.StoragePoolAttrs.Builder attrsBuilder = Common.StoragePoolAttrs.newBuilder().setSpId(spId);
      // buildSpLabels returns null only for a null id, so each entry normally carries label info.
      Common.LabelInfo labelInfo = buildSpLabels(spId);
      if (labelInfo != null) {
        attrsBuilder.setLabel(labelInfo);
      }
      storagePoolAttrsList.add(attrsBuilder.build());
    }
    return storagePoolAttrsList;
  }

  /**
   * A pool that is not found falls back to the default id 0. An id not in labelIdMap gives the
   * name "None" with no attributes but keeps the id: a pool on unknown id 7 yields id 7 and name
   * "None".
   */
  private Common.LabelInfo buildSpLabels (final String spId) {
    if (spId == null) {
      return null;
    }
    int labelId = DEFAULT_LABEL_ID;
    CLDBProto.StorageLabelInfo sli = null;
    StoragePool sp = spManager.getStoragePool(spId);
    if (sp == null) {
      LOG.debug("[buildSpLabels] Missing SP object for spId {}", spId);
    } else {
      labelId = sp.getLabel();
    }
    String label = getLabelName(labelId);
    if (label == null) {
      label = "None";
    } else {
      sli = getLabelInfo(label);
    }
    return getLabelInfo(label, labelId, sli);
  }

  /**
   * Copies only the fields set in sli; a null sli yields just the id and name.
   */
  private static Common.LabelInfo getLabelInfo(final String labelName,
                                         final int labelId,
                                         final CLDBProto.StorageLabelInfo sli) {
    Common.LabelInfo.Builder labelBuilder = Common.LabelInfo.newBuilder().setId(labelId).setName(labelName);
    if (sli != null) {
      if (sli.hasNumDisksPerInstance()) {
        labelBuilder.setNumDisksPerInstance(sli.getNumDisksPerInstance());
      }
      if (sli.hasMaxActiveIOPerDisk()) {
        labelBuilder.setMaxActiveIOPerDisk(sli.getMaxActiveIOPerDisk());
      }
      if (sli.hasIsSSD()) {
        labelBuilder.setIsSSD(sli.getIsSSD());
      }
      if (sli.hasIsTrimEnabled()) {
        labelBuilder.setIsTrimEnabled(sli.getIsTrimEnabled());
      }
    }
    return labelBuilder.build();
  }

  /**
   * Takes the id from sli, so sli must not be null.
   */
  public static Common.LabelInfo getLabelInfo(String labelName,
                                       CLDBProto.StorageLabelInfo sli) {
    return getLabelInfo(labelName, sli.getId(), sli);
  }

  /**
   * Metadata and namespace containers read nameCntrLabelId; every other type reads labelId. When
   * the field is absent, local and system volumes get the anywhere id and the rest get 0. Example:
   * a system volume with neither field set yields Integer.MAX_VALUE for any container type.
   */
  public int getLabelId(CLDBProto.VolumeProperties volProps,
                           CLDBProto.ContainerType cntrType) {
    boolean needNameCntrLabelId = ((cntrType == CLDBProto.ContainerType.MetaDataContainer) ||
                                   (cntrType == CLDBProto.ContainerType.NameSpaceContainer));
    if (needNameCntrLabelId) {
      if (volProps.hasNameCntrLabelId()) {
        return volProps.getNameCntrLabelId();
      } else {
        return isLocalOrSystemVolume(volProps) ? ANYWHERE_LABEL_ID : DEFAULT_LABEL_ID;
      }
    }
    if (volProps.hasLabelId()) {
      return volProps.getLabelId();
    } else {
      return isLocalOrSystemVolume(volProps) ? ANYWHERE_LABEL_ID : DEFAULT_LABEL_ID;
    }
  }

  private boolean isLocalOrSystemVolume (CLDBProto.VolumeProperties volProps) {
    // A volume without an explicit label gets the anywhere label if it is a local
    // or system volume, and the default label otherwise.
    return (Volumes.isLocalVolume(volProps) || Volumes.isSystemVolume(volProps));
  }

  /**
   * Null when the resolved id has no registered name.
   */
  public String getLabelName(CLDBProto.VolumeProperties volProps,
                             CLDBProto.ContainerType cntrType) {
    int labelId = getLabelId(volProps, cntrType);
    return getLabelName(labelId);
  }

  /**
   * The anywhere label accepts any pool without a lookup, even an unknown id; otherwise an unknown
   * pool fails and a known one must carry the wanted label.
   */
  public boolean replicaHasDesiredLabel(CLDBProto.VolumeProperties volProps,
                                        CLDBProto.ContainerType cntrType,
                                        final String spId) {
    int desiredLabel = getLabelId(volProps, cntrType);
    if (desiredLabel == ANYWHERE_LABEL_ID) {
      return true;
    }
    StoragePool sp = spManager.getStoragePool(spId);
    if (sp == null) {
      return false;
    }
    return sp.hasLabel(desiredLabel);
  }
}
