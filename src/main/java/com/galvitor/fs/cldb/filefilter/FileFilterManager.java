/*
 * Manages file filters with two in-memory caches, one from name to id and one from id to
 * properties, loaded from the filter table at startup. It serves create, lookup, update, list and
 * remove requests against those caches. Each write request goes to the table first and changes the
 * caches only after the table reports status 0. New ids come from a shared counter that init seeds
 * with the highest id on disk, so init must run before the first create. Volume-to-filter links
 * live in FileFilterVolumeMapping: an update re-queues the properties of tagged volumes, and
 * removal is refused while any volume is tagged.
 */
package com.galvitor.fs.cldb.filefilter;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.VolumeManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.FileFilterTable;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvTableScanner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileFilterManager {
  private static FileFilterManager s_instance;
  private Topology topology = Topology.getInstance();
  private final FileFilterTable tableStore;
  private final ActiveVolumeMap volumeMap ;
  /**
   * Id value meaning no filter. fileFilterLookup returns it for a null or unknown name, and
   * createVolume records nothing for any id at or below it.
   */
  public static final int FILE_FILTER_INVALID = 0;
  private FileFilterVolumeMapping fileFilterVolumeMapping;
  private static final Logger LOG =
      LogManager.getLogger(FileFilterManager.class);
  /**
   * The caches and counter are static but are reset in the constructor; getInstance builds the
   * instance only once under its lock, so they are set up a single time.
   */
  private static ConcurrentHashMap<String, Integer> nameToIdCache;
  private static ConcurrentHashMap<Integer, Common.FileFilterProperties> idToFilterPropCache;
  /**
   * Highest filter id handed out so far. filterCreate increments it before writing, so on an empty
   * table the first id is 1.
   */
  private static AtomicInteger maxOnDiskFilterId = new AtomicInteger();
  private final CLDBServer cldbServer = CLDBServerHolder.getInstance();

  private FileFilterManager() {
    tableStore = FileFilterTable.getInstance();
    nameToIdCache = new ConcurrentHashMap<String, Integer>();
    idToFilterPropCache = new ConcurrentHashMap<Integer, Common.FileFilterProperties>();
    maxOnDiskFilterId.set(0);
    fileFilterVolumeMapping = FileFilterVolumeMapping.getInstance();
    volumeMap = cldbServer.getVolumeMap();
  }

  public static synchronized FileFilterManager getInstance() {
    if (s_instance == null)
      s_instance = new FileFilterManager();
    return s_instance;
  }

  /**
   * Scans the properties table and fills both caches. Each entry's id is taken from the row key,
   * not from the stored message, and is written into the cached copy.
   */
  public void init() {
    KvTableScanner scanner = tableStore.getFileFilterPropertiesTableScanner();
    if(scanner == null) {
      LOG.warn("I/O Error getting scanner for filterProperties kvstore");
      return;
    }
    Fileserver.KvMsg msg = null;
    Common.FileFilterProperties filterProp = null;
    int maxOnDiskFilterIdVal = 0;
    while((msg = scanner.next()) != null) {
      try {
        filterProp = Common.FileFilterProperties.parseFrom(msg.getValue());
      } catch (InvalidProtocolBufferException ipbe) {
        LOG.warn("IPBE Exception while scanning FileFilterPropertiesTable");
        if (maxOnDiskFilterIdVal < msg.getKey().getIntKey()) {
          maxOnDiskFilterIdVal = msg.getKey().getIntKey();
        }
        break;
      }
      if (filterProp == null) {
        continue;
      }
      Common.FileFilterProperties fPropWithId = Common.FileFilterProperties.newBuilder(filterProp)
          .setFilterId(msg.getKey().getIntKey())
          .build();
      idToFilterPropCache.put(fPropWithId.getFilterId(), fPropWithId);
      nameToIdCache.put(fPropWithId.getFilterName(), fPropWithId.getFilterId());
      if(maxOnDiskFilterIdVal < fPropWithId.getFilterId()) {
        maxOnDiskFilterIdVal = fPropWithId.getFilterId();
      }
    }
    // With an empty table the counter stays at 0, so the first create gets id 1.
    if(maxOnDiskFilterIdVal > 0){
      maxOnDiskFilterId.set(maxOnDiskFilterIdVal);
    }
  }

  public synchronized CLDBProto.FileFilterCreateResponse filterCreate(RpcCallContext c,
      CLDBProto.FileFilterCreateRequest req) throws Exception {
    Common.FileFilterProperties filterProps = req.getProperties();
    if(filterProps == null) {
      return CLDBProto.FileFilterCreateResponse.newBuilder()
      .setErrMsg("Missing FileFilterProperties in the request to create the filter")
      .setStatus(22)
      .build();
    }

    // Names must be unique: a second create with a cached name returns status 17 and writes
    // nothing.
    if(nameToIdCache.containsKey(filterProps.getFilterName())) {
      return CLDBProto.FileFilterCreateResponse.newBuilder()
          .setErrMsg("this filter name already exisit")
          .setStatus(17).build();
    }

    Common.FileFilterProperties.Builder fpPropsB = Common.FileFilterProperties.newBuilder(filterProps);
    // The counter advances before the table write, so a failed write leaves that id unused. For
    // example, with a maximum of 4 the new filter gets 5, and after a failure the next create gets
    // 6.
    int maxOnDiskFilterIdVal = maxOnDiskFilterId.incrementAndGet();
    fpPropsB.setFilterId(maxOnDiskFilterIdVal);

    CLDBProto.FileFilterCreateResponse.Builder respB = CLDBProto.FileFilterCreateResponse.newBuilder();
    Common.FileFilterProperties filterPropsToWrite =  fpPropsB.build();
    int status = tableStore.filterCreate(filterPropsToWrite);
    if (status != 0){
      LOG.error("Filter creation failed");
      return respB.setErrMsg("Filter Creation Failed: I/O error.").setStatus(status).build();
    }
    LOG.info("Filter {} created successfully with id {}",
             filterPropsToWrite.getFilterName(), maxOnDiskFilterId.get());

    // update the nameToIdCache for the newly created filter
    nameToIdCache.put(filterProps.getFilterName(), maxOnDiskFilterIdVal);

    //update idToFilterPropCache
    idToFilterPropCache.put(maxOnDiskFilterIdVal, filterPropsToWrite);
    return respB.setStatus(0).build();
  }

  /*
   * Validate file filter name
   */
  public boolean isValidFileFilter(String name) {
    if (name == null) {
      return (false);
    }
    if (!nameToIdCache.containsKey(name)){
      return (false);
    }
    return true;
  }

  /*
   * Validate file filter id
   */
  public boolean isValidFileFilter(int id) {
    if (!idToFilterPropCache.containsKey(id)){
      return (false);
    }
    return true;
  }
  /**
   * Only the first name and the first id in the request are used; when both are given, the id wins
   * and the name is ignored. An unknown name or id gives status 2 with no properties.
   */
  public synchronized CLDBProto.FileFilterLookupResponse filterLookup(RpcCallContext c,
      CLDBProto.FileFilterLookupRequest req) throws Exception {
    String name = null;
    Integer id = null;
    if(req.getFilterNamesCount() > 0) {
      name = req.getFilterNames(0);
    }
    if(req.getFilterIdsCount() > 0) {
      id = req.getFilterIds(0);
    }


    if (name == null && id == null) {
      return CLDBProto.FileFilterLookupResponse.newBuilder()
          .setErrMsg("Missing FilterKey in the request to lookup the filter")
          .setStatus(22)
          .build();
    }

    CLDBProto.FileFilterLookupResponse.Builder respB = CLDBProto.FileFilterLookupResponse.newBuilder();
    Common.FileFilterProperties prop = null;
    if (id == null) {
      id = nameToIdCache.get(name);
    }
    if((id != null) && ((prop =idToFilterPropCache.get(id)) != null)) {
      respB.setProperties(prop);
      respB.setStatus(0);
    }
    else {
      respB.setStatus(2);
    }
    return respB.build();
  }

  /**
   * Maps a name to its id and returns FILE_FILTER_INVALID (0) instead of null when the name is
   * null or not cached.
   */
  public synchronized int fileFilterLookup(String filterName) {
    if (filterName == null) {
      return FILE_FILTER_INVALID;
    }
    Integer id = nameToIdCache.get(filterName);
    if (id != null) {
      return (id.intValue());
    }
    return FILE_FILTER_INVALID;
  }

  public synchronized CLDBProto.FileFilterUpdateResponse filterUpdate(
      RpcCallContext c, CLDBProto.FileFilterUpdateRequest req) throws Exception {
    Common.FileFilterProperties filterProps = req.getProperties();

    if(filterProps == null){
      return CLDBProto.FileFilterUpdateResponse.newBuilder()
          .setErrMsg("Missing FileFilterProperties in the request to update the filter")
          .setStatus(22)
          .build();
    }

    System.currentTimeMillis();
    // The filter is found by its name, so the name itself cannot be changed here; the stored id is
    // kept on the rebuilt properties.
    Integer filterId =  nameToIdCache.get(filterProps.getFilterName());
    if (filterId == null)
      return  CLDBProto.FileFilterUpdateResponse.newBuilder()
          .setErrMsg("Filter Updation Failed: Name not found..")
          .setStatus(2)
          .build();

    Common.FileFilterProperties exisitingProperties = idToFilterPropCache.get(filterId);
    Common.FileFilterProperties.Builder fpPropsB = Common.FileFilterProperties.newBuilder(exisitingProperties);
    fpPropsB.setFilterId(filterId);

    boolean isModified = false;
    // Only description and file extensions are merged, and each counts as a change only when it
    // differs from the stored value. Sending the same values returns status 0 with the message
    // "nothing to modify" and writes nothing.
    if (filterProps.hasDescription()) {
      if (!exisitingProperties.hasDescription()) {
        fpPropsB.setDescription(filterProps.getDescription());
        isModified = true;
      }
      else if (!filterProps.getDescription().equals(exisitingProperties.getDescription())) {
        fpPropsB.setDescription(filterProps.getDescription());
        isModified = true;
      }
    }
    if (filterProps.hasFileExtensions() && !filterProps.getFileExtensions().equals(exisitingProperties.getFileExtensions())){
      fpPropsB.setFileExtensions(filterProps.getFileExtensions());
      isModified = true;
    }

    if (!isModified) {
      //nothing to modify
      return CLDBProto.FileFilterUpdateResponse.newBuilder().setErrMsg("nothing to modify").setStatus(0).build();
    }

    CLDBProto.FileFilterUpdateResponse.Builder respB = CLDBProto.FileFilterUpdateResponse.newBuilder();
    Common.FileFilterProperties filterPropsToWrite = fpPropsB.build();
    int status = tableStore.filterUpdate(filterPropsToWrite);
    if(status != 0) {
      LOG.error("Filter Updation failed");
      return respB.setErrMsg("Filter Updation Failed: I/O error.").setStatus(status).build();
    }

    // No need to update nameToIdCache

    //update idToFilterPropCache
    idToFilterPropCache.put(filterId, filterPropsToWrite);

    // Inform volumeManager about the updated filter
    queueVolumeProperties(filterId);
    // These notifications run only after a successful table write and cache update, so a failed
    // update leaves tagged volumes and the topology untouched.
    topology.requestUpdateFileFilter(filterPropsToWrite);
    LOG.info("Filter {} updated successfully", filterProps.getFilterName());
    return respB.setStatus(0).build();
  }

  /**
   * Queues a volume-properties message for each volume tagged with the filter. It walks a copy of
   * the volume set. Tagged volumes missing from volumeMap are skipped, and the walk continues.
   * A failure to queue one volume is logged, and the walk continues.
   */
  private void queueVolumeProperties(int filterId) {
    Set<Integer> volIdsTagged = fileFilterVolumeMapping.getVolumeIDs(filterId);
    Iterator<Integer> itr = volIdsTagged.iterator();
    while(itr.hasNext()) {
      int id = itr.next();
      VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory((id));
      if(volInfo == null) {
        continue;
      } else {
        try {
          VolumeManager.getInstance().queueVolumePropertiesMessage(volInfo);
        } catch (Exception e) {
          LOG.error("Error: while queuing volumeproperties");
        }
      }
    }
  }

  private Integer getFilterIdFromName(String name) {
    return nameToIdCache.get(name);
  }


  /**
   * Names with no cached id are dropped silently, so the result can be smaller than the input; for
   * example, {a, b} with only a known yields one id.
   */
  public Set<Integer> getFilterIds(Set<String> filterNames) {
    Set<Integer> filterIds = new HashSet<Integer>();
    for (String name: filterNames) {
      Integer id = getFilterIdFromName(name);
      if (id !=  null)
        filterIds.add(id);
    }
    return filterIds;
  }

  public synchronized CLDBProto.FileFilterListResponse filterList(RpcCallContext c, CLDBProto.FileFilterListRequest req) throws Exception {
    CLDBProto.FileFilterListResponse.Builder respB = CLDBProto.FileFilterListResponse.newBuilder();
    List<Common.FileFilterProperties> filterList = new ArrayList<Common.FileFilterProperties>();
    // An empty cache returns status 0 with no properties, skipping filtering, sorting and the
    // limiter.
    if (idToFilterPropCache == null || idToFilterPropCache.size() == 0) {
      return respB.addAllProperties(filterList).setStatus(0).build();
    }

    List<CLIProto.Filter> filtersToApply = req.getFilterList();
    CLIProto.Limiter limiter = (req.hasLimiter()) ? req.getLimiter() : null;
    // Each cached filter is wrapped so the request's filters can read its fields. Only matches are
    // kept, in the map's iteration order until they are sorted.
    for (Common.FileFilterProperties fp : idToFilterPropCache.values()) {
      FileFilterInfoInMemory fpInMem = new FileFilterInfoInMemory(fp);
      if (FilterUtil.applyFilters(fpInMem, filtersToApply)) {
        filterList.add(fp);
      }
    }

    if (req.hasSortKey()) {
      FileFilterListSorter.getInstance().sortList(filterList, req.getSortKey());
    }
    LOG.debug("Number of entries after filtering {}", filterList.size());
    // Sorting is always ascending; descending order is produced by reversing the list when the
    // limiter's window is taken.
    if ((req.hasSortDescending()) && (req.getSortDescending())) {
      filterList = FilterUtil.getReversedSubList(filterList, limiter);
    }
    else {
      filterList = FilterUtil.getSubList(filterList, limiter);
    }
    LOG.debug("Setting total number of security policies to {}", filterList.size());
    if (filterList.size() > 0) {
      respB.addAllProperties(filterList);
    }
    return respB.setStatus(0).build();
  }

  /**
   * Removal needs an existing name and no tagged volumes. The table row is removed first, and both
   * cache entries are dropped only after that succeeds; the id entry goes before the name entry
   * because its key is read from the name cache.
   */
  public synchronized CLDBProto.FileFilterRemoveResponse filterRemove(RpcCallContext c, CLDBProto.FileFilterRemoveRequest req) throws Exception {
    String name = req.getName();
    if (name == null) {
      return CLDBProto.FileFilterRemoveResponse.newBuilder()
          .setErrMsg("Missing FileFilterProperties in the request to remove the filter")
          .setStatus(22).build();
    }

    CLDBProto.FileFilterRemoveResponse.Builder respB = CLDBProto.FileFilterRemoveResponse.newBuilder();
    Integer id = nameToIdCache.get(name);
    if (id == null) {
      LOG.error("Filter removal failed: non-existent filter.");
      return respB.setErrMsg("Filter removal failed: non-existent filter.")
                  .setStatus(2)
                  .build();
    }

    // Refuse removal while any volume still references this filter

    int status = 0;
    if (id != null){
      Set<Integer> volIdsTagged = fileFilterVolumeMapping.getVolumeIDs(id);
      if(volIdsTagged != null && volIdsTagged.size() > 0){
        return CLDBProto.FileFilterRemoveResponse.newBuilder()
                .setErrMsg("remove failed: found tagged volumes with this filter")
                .setStatus(16).build();
      }
      status = tableStore.filterRemove(getFilterIdFromName(name));

    }
    if(status != 0) {
      LOG.error("Filter removal failed: I/O error");
      return respB.setErrMsg("Filter removal failed: I/O error.").setStatus(status).build();
    }
    LOG.info("Filter {} with id  {} removed successfully", name, id);
    // Mark the filterProperties removed in cache
    idToFilterPropCache.remove(nameToIdCache.get(name));
    nameToIdCache.remove(name);
    return respB.setStatus(status).build();
  }

  /**
   * Builds a copy holding only the id and file extensions, dropping name and description; the id
   * must be present in the cache.
   */
  public Common.FileFilterProperties getFsFileFilterProps(int filterId) {
    Common.FileFilterProperties filter = idToFilterPropCache.get(filterId);
    return Common.FileFilterProperties.newBuilder().clear()
        .setFilterId(filter.getFilterId())
        .setFileExtensions(filter.getFileExtensions())
        .build();
  }

  /**
   * Records that a volume uses a filter; an id of 0 or below means the volume has no filter, so
   * nothing is recorded.
   */
  public synchronized void createVolume(int volumeId, int filterId) {
    if(filterId <= 0)
      return ;
    fileFilterVolumeMapping.put(filterId, volumeId);
  }

  /**
   * Moves a volume from one filter to another, and a 0 on either side skips that half. For
   * example, (volume 9, 0, 4) only adds 9 under filter 4, and (volume 9, 4, 0) only removes it.
   */
  public synchronized void updateVolume(int volumeId, int filterIdToRemove, int filterIdToAdd) {
    if(filterIdToRemove != 0) {
      removeVolume(volumeId, filterIdToRemove);
    }
    createVolume(volumeId, filterIdToAdd);
  }

  /**
   * Removing a pair that is not recorded changes nothing.
   */
  public synchronized void removeVolume(int volumeId, int filterId) {
    fileFilterVolumeMapping.remove(filterId, volumeId);
  }
}
