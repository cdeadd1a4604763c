package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvTableScanner;
import com.galvitor.kvstore.Scanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a wrapper class for {@link RWContainerDB} which is introduced
 * to fetch all the non meta containers or all the meta containers of a volume
 * based on volumeIds and containerIds seek. 
 */
public class VolumeCidScanner implements ContainerDB {

    private static final Logger LOG = LogManager.getLogger(VolumeCidScanner.class);

    private static VolumeCidScanner s_instance = null;

    private CLDBConfiguration conf;
    private RWContainerDB rwContainerDB;

    private VolumeCidScanner() {}

    private void init() {
        this.conf = CLDBConfigurationHolder.getInstance();
        this.rwContainerDB = RWContainerDB.getInstance();
    }

    /**
     * Synchronized, so init() runs exactly once, on the call that creates the instance.
     */
    public static synchronized VolumeCidScanner getInstance() {
        if (s_instance == null) {
            s_instance = new VolumeCidScanner();
            s_instance.init();
        }
        return s_instance;
    }
    
    /**
     * Unlike getInstance, this does not call init(), so conf and rwContainerDB stay unset. A later
     * getInstance returns this same instance and does not init it.
     */
    public static VolumeCidScanner getTestInstance() {
        if (s_instance == null) {
            s_instance = new VolumeCidScanner();
        }
        return s_instance;
    }

    /**
     * Get the list of containerIds of meta and non meta containers for a volume.
     */
    public List<Integer> getContainersList(int volumeId) {
        // Non-meta ids are scanned keys-only from container 0. When meta ids exist, the TreeSet
        // union returns sorted ids with no duplicates; otherwise the non-meta list is returned in
        // scan order.
        List<Integer> containerIds = getNonMCOfVolume(volumeId, 0, true);
        List<Integer> mcList =  getAllMCOfVolume(volumeId);
        if (mcList != null && !mcList.isEmpty()) {
            Set<Integer> cntrSet = new TreeSet<>(containerIds);
            cntrSet.addAll(mcList);
            return new ArrayList<>(cntrSet);
        }

        return containerIds;
    }

    /** 
     * Get all containerIds of non meta containers for a volume. 
     */
    public List<Integer> getNonMCOfVolume(int volumeId, int startContainerId, boolean keysOnly) {
        List<Integer> containerIds = new ArrayList<>();
        KvTableScanner volumeContainers = this.rwContainerDB.getNonMetaCidScanner(volumeId, startContainerId, keysOnly);
        Fileserver.KvMsg msg;
        while ((msg = volumeContainers.next()) != null) {
            long volumeContainer = msg.getKey().getLongKey();
            // The container id is the lower int of the long key.
            int containerId = Util.getLowerIntFromLong(volumeContainer);
            containerIds.add(containerId);
        }
        volumeContainers.close();
        return containerIds;
    }

    /**
     * Get all containerIds of meta containers for a volume.
     */
    public List<Integer> getAllMCOfVolume(int volumeId) {

        // With the feature off, this returns an empty list and does not scan.
        if (!this.conf.isObjectStoreFeatureEnabled()) {
            return Collections.emptyList();
        }

        SortedMap<Long, CLDBProto.VolumeContainerMapEntry> metaContainerROMap = getAllMetaContainers(volumeId);
        if (metaContainerROMap.isEmpty()) {
            return Collections.emptyList();
        }

        List<Integer> mcList = new ArrayList<Integer>();
        for (Long key : metaContainerROMap.keySet()) {
            mcList.add(Util.getLowerIntFromLong(key));
        }
        return mcList;

    }

    public KvTableScanner getNonMetaCidScanner(int volumeId, int startContainerId, boolean keysOnly) {
        return this.rwContainerDB.getNonMetaCidScanner(volumeId, startContainerId, keysOnly);
    }

    public KvTableScanner getMetaCidScanner(int volumeId, int startContainerId, boolean keysOnly) {
        return this.rwContainerDB.getMetaCidScanner(volumeId, startContainerId, keysOnly);
    }

    private SortedMap<Long, CLDBProto.VolumeContainerMapEntry> getAllMetaContainers(int volumeId) {

        if (!this.conf.isObjectStoreFeatureEnabled()) {
            return new TreeMap<Long, CLDBProto.VolumeContainerMapEntry>(Collections.emptyMap());
        }

        SortedMap<Long, CLDBProto.VolumeContainerMapEntry> metaCntrMap = new TreeMap<Long, CLDBProto.VolumeContainerMapEntry>();
        KvTableScanner volumeContainersMapScanner = getMetaCidScanner(volumeId, 0, false);
        Fileserver.KvMsg msg;
        while ((msg = volumeContainersMapScanner.next()) != null) {
            long volumeContainer = msg.getKey().getLongKey();
            CLDBProto.VolumeContainerMapEntry vMapEntry;
            try {
                vMapEntry = CLDBProto.VolumeContainerMapEntry.parseFrom(msg.getValue());

            } catch (InvalidProtocolBufferException e) {
                int containerId = Util.getLowerIntFromLong(volumeContainer);
                LOG.error("Scan: Unable to parse value for metaMapKey {} containerId: {}", volumeId, containerId);
                continue;
            }

            metaCntrMap.put(volumeContainer, vMapEntry);
        }
        volumeContainersMapScanner.close();
        return metaCntrMap;
    }
    
    public KvTableScanner getAllCntrTypeCidScanner(int volumeId, int startContainerId, boolean keysOnly) {

        // With the feature off, no meta scan happens and the plain non-meta scanner is returned
        // unmerged.
        if (!this.conf.isObjectStoreFeatureEnabled()) {
            LOG.debug("getAllCntrTypeCidScanner: object store feature not enabled, volume volume: {}", volumeId);
            return this.rwContainerDB.getNonMetaCidScanner(volumeId, startContainerId, keysOnly);
        }

        KvTableScanner nonMetaScanner = getNonMetaCidScanner(volumeId,  startContainerId, keysOnly);
        KvTableScanner metaScanner = getMetaCidScanner(volumeId,  startContainerId, keysOnly);

        return new AllCntrTypeScanner(nonMetaScanner, metaScanner);
    }
    
    /**
     * A method to return a scanner for merging entry from two scanner 
     * 
     * @param nonMetaScanner - scanner for non-meta container KV Table 
     * @param metaScanner - scanner for meta container KV Table
     */
    public KvTableScanner getAllCntrTypeCidScanner(KvTableScanner nonMetaScanner, KvTableScanner metaScanner) {
        return new AllCntrTypeScanner(nonMetaScanner, metaScanner);
    }
    
    /**
     * This class is used to return all the KV entry of a volume from meta and non-meta 
     * container in an ordered fashion, ordered by key.
     *
     */
    private class AllCntrTypeScanner implements KvTableScanner {

      /**
       * Two-way merge of the two scanners by long key, assuming each yields ascending keys.
       * nextKvTableScanner is the scanner to advance next, and savedVal is the pending head of the
       * other one. savedVal becomes null once one side runs dry. Equal keys from both sides are
       * both returned, non-meta first on the first call.
       */
      private KvTableScanner nonMetaContainerScanner;
      private KvTableScanner metaContainerScanner;
      private KvTableScanner nextKvTableScanner;
      private Fileserver.KvMsg savedVal;
      private boolean noMoreValue; 
      
      /**
       * Merges the entries of both scanners.
       * 
       * @param nonMetaScanner - scanner for non-meta container KV Table
       * @param metaScanner - scanner for meta container KV Table
       */
      AllCntrTypeScanner(KvTableScanner nonMetaScanner, KvTableScanner metaScanner) {
        
        this.nonMetaContainerScanner = nonMetaScanner;
        this.metaContainerScanner = metaScanner;
        
        this.noMoreValue = false;
        this.savedVal = null;
        this.nextKvTableScanner = null;
        
      }
      
      @Override
      public Fileserver.KvMsg next() {
        
        // Once set, this stays true, and the scanners are never touched again.
        if (noMoreValue) {
            LOG.debug("No more value left to scan, ending");
            return null;
        }

        Fileserver.KvMsg val;
        // This is null only before the first call. If getFirstValue finds both scanners empty, it
        // sets noMoreValue, so this branch is not re-entered.
        if (nextKvTableScanner == null) {
            // first entry.
            //
            val = getFirstValue();
        } else if (savedVal == null) {
            // if savedValue is null, this means we have consumed all entry from one scanner and now rest of the 
            // entries will be from only one scandidate 
            LOG.debug("Only one scanner has remaining entries now");
            // since noMoreValue is not true, nextKvTableScanner would be running this is a safe check.
            //
            Fileserver.KvMsg nextVal = nextKvTableScanner.next();
            if (nextVal != null) {
                return nextVal;
            }

            noMoreValue = true;
            return null;
        } else {
            // both scanner has values, fetch lowest and do not forget to save the higher.
            //
            val = getNextMinValue();
        }

        return val;
      }
      
      /**
       * Fetch first entry, return lowest and save highest.
       */
      private Fileserver.KvMsg getFirstValue() {
        LOG.debug("Fetching First values from both scanners");

        Fileserver.KvMsg metaVal = metaContainerScanner.next();
        Fileserver.KvMsg nonMetaVal = nonMetaContainerScanner.next();

        boolean hasMoreMetaContainers = (metaVal != null);
        boolean hasMoreNonMetaContainers = (nonMetaVal != null);

        if (!hasMoreNonMetaContainers && !hasMoreMetaContainers) {
            LOG.debug("getFirstValue: neither scanner has any entry");
            noMoreValue = true;
            return null; 
        }
        
        if (!hasMoreNonMetaContainers) {
            LOG.debug("getFirstValue: non-meta scanner has no entry, only meta scanner has entry");
            
            //since non meta scaner has no entry, we need to fetch only meta now.
            nextKvTableScanner = metaContainerScanner;
            
            return metaVal;
        }
        
        if (!hasMoreMetaContainers) {
            LOG.debug("getFirstValue: meta scanner has no entry, only non-meta scanner has entry");

            nextKvTableScanner = nonMetaContainerScanner;
            return nonMetaVal;
        }

        LOG.debug("getFirstValue: both meta and non-meta scanner has entry");
        // With non-meta key 7 and meta key 5, meta 5 is returned, 7 is saved and the meta scanner
        // is advanced next. On a tie, non-meta is returned and meta is saved.
        boolean nonMetaIsHigher = (nonMetaVal.getKey().getLongKey() > metaVal.getKey().getLongKey());

        nextKvTableScanner = nonMetaIsHigher ? metaContainerScanner : nonMetaContainerScanner;
        savedVal = nonMetaIsHigher ? nonMetaVal : metaVal;

        return nonMetaIsHigher ? metaVal:nonMetaVal;

      }
      
      /**
       * Fetch new value from the scanner set in nextKvTableScanner and compare with top saved value
       */
      private Fileserver.KvMsg getNextMinValue() {
        Fileserver.KvMsg nextVal = nextKvTableScanner.next();    
        // Running scanner has no more value
        if (nextVal == null) {
            // Only the other scanner is left, and its next entry is savedVal, so return savedVal.
            //
            LOG.debug("getNextMinValue: previous lower value scanner has no more entry, left with only one");
            Fileserver.KvMsg retVal = savedVal;
            savedVal = null;
            // The running scanner is exhausted, so from here only the other scanner is read, and
            // savedVal stays null.
            nextKvTableScanner = (nextKvTableScanner == nonMetaContainerScanner) ? metaContainerScanner : nonMetaContainerScanner;

            return retVal;
        }

        // With saved key 7, a next key of 6 returns 6 and keeps 7. A next key of 9 returns 7,
        // saves 9 and switches to the other scanner. Equal keys take the else branch, so the saved
        // entry goes out first.
        boolean savedValIsHigher = (savedVal.getKey().getLongKey() > nextVal.getKey().getLongKey());

        if (savedValIsHigher) {
            LOG.debug("getNextMinValue: saved value is still higher, returning entry from running scanner");
            return nextVal;
        } else {
            LOG.debug("getNextMinValue: saved value is lower, returning saved value and swapping scanner");
            Fileserver.KvMsg retVal = savedVal;
            savedVal = nextVal;
            nextKvTableScanner = (nextKvTableScanner == nonMetaContainerScanner) ? metaContainerScanner : nonMetaContainerScanner;

            return retVal;
        }

      }
        
        
      
      /**
       * Closes the two wrapped scanners.
       */
      @Override
      public void close() {
        nonMetaContainerScanner.close();
        metaContainerScanner.close();
      }
        
    }

    /**
     * Get ContainerSizeInfo for a single container.
     */
    @Override
    public CLDBProto.ContainerSizeInfo getContainerSizeInfo(int containerId) {
        return rwContainerDB.getContainerSizeInfo(containerId);
    }

    @Override
    public CLDBProto.ContainerInfo getContainerInfoWithLocations(int containerId) {
      return rwContainerDB.getContainerInfoWithLocations(containerId);
    }
}
