package com.galvitor.fs.cldb.table;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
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

public class Table {
    private static final Logger LOG = LogManager.getLogger (Table.class);

    // CLDB configuration
    private static CLDBConfiguration conf;

    // Class containing config param and time of addition
    class CLDBConfigEntry {
        String value;
        long addedTime = 0;

        String getValue() {
            return value;
        }

        void fillValue(String configValue, long now) {
            value = configValue;
            addedTime = now;
        }

        boolean isValid(long now) {
            // An entry is fresh for 60000 ms after fillValue, inclusive: one filled at 1000000 is
            // valid through 1060000. A new entry has addedTime 0, so against the current clock it
            // is never valid and the first read always goes to lookupConfig.
            return ((addedTime + 60000L) >= now);
        }
    }

    // Class containing tier id and time of addition
    class TierIdEntry {
        int id;
        long addedTime = 0;

        void fillCache(int tierId, long now) {
            id = tierId;
            addedTime = now;
        }

        boolean isValid(long now) {
            // Same 60000 ms window as the config cache. A cached id of -1 is also served for the
            // whole window.
            return ((addedTime + 60000L) >= now);
        }
    }

    /**
     * Slave-side cache of a tier's serialized properties. The raw bytes are kept and parsed again
     * on every hit.
     */
    class TierPropertiesEntry {
        byte[] data = null;
        long addedTime = 0;

        void fillCache(byte[] tierdata, long now) {
            data = tierdata;
            addedTime = now;
        }

        /**
         * Returns null whenever parsing throws, so a cached unparseable record reads as absent
         * until the entry expires.
         */
        CLDBProto.TierProperties getProperties() {
            try{
                return CLDBProto.TierProperties.parseFrom(data);
            }
            catch (Exception e) {
            }
            return null;
        }

        boolean isValid(long now) {
            return ((addedTime + 60000L) >= now);
        }
    }

    // Class containing ruleId and time of addition
    class OffloadRuleIdEntry {
        int id;
        long addedTime = 0;

        void fillCache(int ruleId, long now) {
            id = ruleId;
            addedTime = now;
        }

        boolean isValid(long now) {
            return ((addedTime + 60000L) >= now);
        }
    }

    class OffloadRulePropertiesEntry {
        byte[] data = null;
        long addedTime = 0;

        void fillCache(byte[] ruledata, long now) {
            data = ruledata;
            addedTime = now;
        }

        CLDBProto.OffloadRuleProperties getProperties() {
            try{
                return CLDBProto.OffloadRuleProperties.parseFrom(data);
            }
            catch (Exception e) {
            }
            return null;
        }

        boolean isValid(long now) {
            return ((addedTime + 60000L) >= now);
        }
    }

    private Security.CredentialsMsg cldbCredentials;
    private KvStoreClient kvClnt;
    private HashedStringHelper hashedStringHelper;
    private KvStore<Integer> tierPropertiesTable;
    KvStore<String> tierNameTable;
    KvTable<String> hashedTierNameTable;
    private KvStore<Integer> offloadRulePropsTable;
    private KvStore<String> offloadRuleNameTable;
    /**
     * Caches used only in SLAVE_READ_ONLY mode. An entry is created once per key and is never
     * removed here.
     */
    Map <String, CLDBConfigEntry> slaveConfigMap;
    Map <String, TierIdEntry> slaveTierNameToIdMap;
    Map <Integer, TierPropertiesEntry> slaveTierIdToPropsMap;
    Map <String, OffloadRuleIdEntry> slaveOffloadRuleNameToIdMap;
    Map <Integer, OffloadRulePropertiesEntry> slaveOffloadRuleIdToPropsMap;

    public int tierCreate(CLDBProto.TierProperties tierProps) {
         // - Add entry to TierPropsTable
        //getInput from tierProps
        int tierId = tierProps.getTierId();
        String tierName = tierProps.getTierName();
        // A tierId of 0 in the request asks for a new key. A 0 from getNextIntKey means none is
        // left, and 28 is returned with nothing written.
        if (tierId == 0) {
            tierId = getNextIntKey(tierPropertiesTable);
        }
        if (tierId == 0) {
            LOG.error("Table: Can not create more tier Max limit reached");
            return 28;
        }
        LOG.debug("Table : Request to create tier with name : {} with ID {}",
                  tierProps.getTierName(), tierId);

        Operation op = new Operation (this.kvClnt, this.cldbCredentials);
        // Update tier Props to have TierId
        CLDBProto.TierProperties newTierProps = CLDBProto.TierProperties.newBuilder (tierProps).setTierId (tierId).build ();
        try {
            op.insert (this.tierPropertiesTable, tierId, newTierProps);
            // Add to tier name table

            int status = hashedStringHelper.addInsertToOpForTier(op,tierNameTable,hashedTierNameTable,tierName,tierId,true);
            if (status != 0) {
                LOG.error("tierCreate: addInsertToOp failed for tier: {} tierId: {}",tierName,tierId);
                return status;
            }

            return op.apply();
        } finally {
          // Runs on every exit, including the early error return.
          op.cleanUpForHashedStringTables();
        }
    }

    public int tierRemove(int tierId) {

        Operation op = new Operation (this.kvClnt, this.cldbCredentials);
        // The tier must exist, because its name is needed to delete the name-table entry in the
        // same operation.
        CLDBProto.TierProperties props = tierPropertiesLookup(tierId);
        String tierName = props.getTierName();
        try {
            // remove from tier properties and tier name table.
            op.delete(this.tierPropertiesTable, tierId);

            int status = hashedStringHelper.addDeleteToOpForTier(op,tierNameTable,hashedTierNameTable,tierName);
            if (status != 0) {
                LOG.error("tierRemove: Removal for tier:{} tierId: {} failed",tierName,tierId);
                // Unlike tierCreate, the helper's status is not passed on; any failure is reported
                // as -1.
                return -1;
            }
            return op.apply();
        } finally {
            op.cleanUpForHashedStringTables();
        }
    }

    public int updateTierProperties(CLDBProto.TierProperties tierProps) {
        int tierId  = tierProps.getTierId();
        LOG.debug("Table : Updating tier : {} ID : {}", tierProps.getTierName(), tierId);
        // Overwrites the whole record under tierId. The name tables are not touched.
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(tierPropertiesTable, tierId, tierProps);
        return op.apply();
    }

    public CLDBProto.TierProperties tierPropertiesLookup(String tierName) {
        int tierId = tierIdFromName(tierName);
        // -1 is the not-found value of tierIdFromName.
        if (tierId == -1) {
            return null;
        }
        return tierPropertiesLookup(tierId);
    }

    /**
     * Returns null when the record is absent or cannot be parsed. In SLAVE_READ_ONLY mode the
     * answer may be up to 60 seconds old.
     */
    public CLDBProto.TierProperties tierPropertiesLookup(int tierId) {
        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            return tierPropertiesLookupOnSlave(tierId);
        }

        byte  data[] = null;
        CLDBProto.TierProperties tierProps = null;
        try {
            data = tierPropertiesTable.lookup(tierId);
            if (data == null) {
                LOG.debug("Table : Could not get tier properties for {}", tierId);
            } else {
                tierProps = CLDBProto.TierProperties.parseFrom(data);
            }
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer " +
                    "in tierLookup for tier {}", tierId);
        }
        return tierProps;
    }

    public CLDBProto.TierProperties tierPropertiesLookupOnSlave(int tierId) {
        long now = System.currentTimeMillis();
        TierPropertiesEntry tierEntry = slaveTierIdToPropsMap.get(tierId);
        if (tierEntry == null) {
           // Double-checked insert under the map lock, so concurrent callers share one entry per
           // tier id.
           synchronized(slaveTierIdToPropsMap) {
               tierEntry = slaveTierIdToPropsMap.get(tierId);
               if (tierEntry == null) {
                   tierEntry = new TierPropertiesEntry();
                   slaveTierIdToPropsMap.put(tierId, tierEntry);
               }
           }
        }

        byte  data[] = null;
        CLDBProto.TierProperties tierProps = null;

        // The per-entry lock lets one thread refresh a stale entry while others asking for the
        // same id wait, then take the refreshed value.
        synchronized (tierEntry) {
            if (tierEntry.isValid(now) == true) {
                return tierEntry.getProperties();
            }

            try {
                data = tierPropertiesTable.lookup(tierId);
                if (data == null) {
                    LOG.debug("Table : Could not get tier properties for {}", tierId);
                } else {
                    tierProps = CLDBProto.TierProperties.parseFrom(data);
                }
            } catch (InvalidProtocolBufferException ie) {
                LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer {}", tierId);
                data = null;
            }
            // Missing and unparseable records are cached as null data, so the table is not read
            // again for this id for 60 seconds.
            tierEntry.fillCache(data, now);
            return tierProps;
        }
    }

    /**
     * Returns -1 for a null or unknown name. In SLAVE_READ_ONLY mode the answer comes from a cache
     * and may be up to 60 seconds old, including a cached -1.
     */
    public int tierIdFromName(String tierName) {
        if (tierName == null) {
            return -1;
        }
        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            return tierIdFromNameOnSlave(tierName);
        }

        Integer lookedupId = hashedStringHelper.lookupTierId(tierNameTable,hashedTierNameTable,tierName);
        return lookedupId == null ? -1 : lookedupId;
    }

    private int tierIdFromNameOnSlave(String tierName) {
        TierIdEntry tierIdEntry = slaveTierNameToIdMap.get(tierName);
        if (tierIdEntry == null) {
            synchronized (slaveTierNameToIdMap) {
                tierIdEntry = slaveTierNameToIdMap.get(tierName);
                if (tierIdEntry == null) {
                    tierIdEntry = new TierIdEntry();
                    slaveTierNameToIdMap.put(tierName, tierIdEntry);
                }
            }
        }

        long now = System.currentTimeMillis();
        int tierId = -1;

        synchronized (tierIdEntry) {
            if (tierIdEntry.isValid(now) == true) {
                return tierIdEntry.id;
            }

            Integer lookedupId = hashedStringHelper.lookupTierId(tierNameTable, hashedTierNameTable, tierName);
            tierId = lookedupId == null ? -1 : lookedupId;
            // -1 is cached as well, so a tier created in the meantime stays unresolved on this
            // node until the entry expires.
            tierIdEntry.fillCache(tierId, now);
            return tierId;
        }
    }

    /**
     * A record that fails to parse is logged and left out instead of failing the whole list.
     */
    public List<CLDBProto.TierProperties> getTierList() {
        List<CLDBProto.TierProperties> tierList = new ArrayList<CLDBProto.TierProperties>();
        byte  data[] = null;

        Scanner tierScanner = tierPropertiesTable.getScanner (false);
        Fileserver.KvMsg msg;
        while ((msg = tierScanner.next()) != null) {
            try {
                data  = msg.getValue().toByteArray();
                if (data == null)
                {
                    LOG.debug("Table : Got null value for {}", msg.getKey().getIntKey());
                    continue;
                }
                CLDBProto.TierProperties tierProps = CLDBProto.TierProperties.parseFrom(data);
                tierList.add(tierProps);
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("InvalidProtocolBufferException : Protocol buffer exception during tierList for path");
            }
        }
        tierScanner.close ();
        return tierList;
    }

    public int offloadRuleCreate(CLDBProto.OffloadRuleProperties ruleProps) {
        int ruleId = ruleProps.getRuleId();
        String ruleName = ruleProps.getRuleName();
        // Same id rules as tierCreate: 0 asks for a new key, and a 0 key back means the limit is
        // reached.
        if (ruleId == 0) {
            ruleId = getNextIntKey(offloadRulePropsTable);
        }
        if (ruleId == 0) {
            LOG.error("Table: Can not create more rules Max limit reached");
            return 28;
        }
        LOG.debug("Table : Request to create offloadRule with name : {} with ID {}",
                  ruleProps.getRuleName(), ruleId);

        Operation op = new Operation (this.kvClnt, this.cldbCredentials);
        // The name table maps the rule name to an OffloadRuleTableId holding the id, not to the
        // properties.
        CLDBProto.OffloadRuleTableId tableId =
                           CLDBProto.OffloadRuleTableId.newBuilder().setRuleId(ruleId).build();
        // Update rule Props to have ruleId
        CLDBProto.OffloadRuleProperties newRuleProps = CLDBProto.OffloadRuleProperties.newBuilder (ruleProps).setRuleId (ruleId).build ();
        op.insert (this.offloadRulePropsTable, ruleId, newRuleProps);
        // Add to offloadRule name table
        op.insert (this.offloadRuleNameTable, ruleName, tableId);
        // Both inserts take effect together through the single apply.
        return op.apply();
    }

    public int offloadRuleRemove(int ruleId) {
        Operation op = new Operation (this.kvClnt, this.cldbCredentials);
        // The rule must exist, because its name is needed to delete the name-table entry.
        CLDBProto.OffloadRuleProperties props = offloadRulePropsLookup(ruleId);
        String ruleName = props.getRuleName();
        // remove from offload rule properties and rule name table.
        op.delete(this.offloadRulePropsTable, ruleId);
        op.delete(this.offloadRuleNameTable, ruleName);
        return op.apply();
    }

    public int updateOffloadRuleProperties(CLDBProto.OffloadRuleProperties ruleProps) {
        int ruleId  = ruleProps.getRuleId();
        LOG.debug("Table : Updating offloadRule : {} ID : {}", ruleProps.getRuleName(), ruleId);
        Operation op = new Operation(kvClnt, cldbCredentials);
        op.insert(offloadRulePropsTable, ruleId, ruleProps);
        return op.apply();
    }

    public CLDBProto.OffloadRuleProperties offloadRulePropsLookup(String ruleName) {
        int ruleId = offloadRuleIdFromName(ruleName);
        if (ruleId == -1) {
            return null;
        }
        return offloadRulePropsLookup(ruleId);
    }

    public CLDBProto.OffloadRuleProperties offloadRulePropsLookup(int ruleId) {
        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            return offloadRulePropsLookupOnSlave(ruleId);
        }

        byte  data[] = null;
        CLDBProto.OffloadRuleProperties ruleProps = null;
        try {
            data = offloadRulePropsTable.lookup(ruleId);
            if (data == null) {
                LOG.debug("Table : Could not get offloadRule properties for {}", ruleId);
            } else {
                ruleProps = CLDBProto.OffloadRuleProperties.parseFrom(data);
            }
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer " +
                    "in offloadRuleLookup for rule {}", ruleId);
        }
        return ruleProps;
    }

    public CLDBProto.OffloadRuleProperties offloadRulePropsLookupOnSlave(int ruleId) {
        long now = System.currentTimeMillis();
        OffloadRulePropertiesEntry ruleEntry = slaveOffloadRuleIdToPropsMap.get(ruleId);
        if (ruleEntry == null) {
            synchronized(slaveOffloadRuleIdToPropsMap) {
                ruleEntry = slaveOffloadRuleIdToPropsMap.get(ruleId);
                if (ruleEntry == null) {
                    ruleEntry = new OffloadRulePropertiesEntry();
                    slaveOffloadRuleIdToPropsMap.put(ruleId, ruleEntry);
                }
            }
        }

        byte  data[] = null;
        CLDBProto.OffloadRuleProperties ruleProps = null;

        // One thread refreshes a stale entry while others asking for the same rule id wait, then
        // take the refreshed value.
        synchronized (ruleEntry) {
            if (ruleEntry.isValid(now) == true) {
                return ruleEntry.getProperties();
            }

            try {
                data = offloadRulePropsTable.lookup(ruleId);
                if (data == null) {
                    LOG.debug("Table : Could not get offloadRule properties for {}", ruleId);
                    ruleEntry.fillCache(null, 0);
                } else {
                    ruleProps = CLDBProto.OffloadRuleProperties.parseFrom(data);
                }
            } catch (InvalidProtocolBufferException ie) {
                LOG.warn("InvalidProtocolBufferException : Error while  parsing protocol buffer {}", ruleId);
                data = null;
            }
            ruleEntry.fillCache(data, now);
            return ruleProps;
        }
    }

    public int offloadRuleIdFromName(String ruleName) {
        if (ruleName == null) {
            return -1;
        }
        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            return offloadRuleIdFromNameOnSlave(ruleName);
        }

        byte  data[] = null;
        int id = -1;
        // An absent name gives -1. A record that fails to parse also gives -1, since id keeps its
        // initial value.
        data = offloadRuleNameTable.lookup(ruleName);
        if (data == null) {
            return -1;
        }

        try {
            CLDBProto.OffloadRuleTableId ruleId = CLDBProto.OffloadRuleTableId.parseFrom(data);
            id = ruleId.getRuleId();
        } catch (InvalidProtocolBufferException e) {
            LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer {}", ruleName);
        }
        return id;
    }

    private int offloadRuleIdFromNameOnSlave(String ruleName) {
        long now = System.currentTimeMillis();
        OffloadRuleIdEntry ruleIdEntry = slaveOffloadRuleNameToIdMap.get(ruleName);
        if (ruleIdEntry == null) {
            synchronized(slaveOffloadRuleNameToIdMap) {
                ruleIdEntry = slaveOffloadRuleNameToIdMap.get(ruleName);
                if (ruleIdEntry == null) {
                    ruleIdEntry = new OffloadRuleIdEntry();
                    slaveOffloadRuleNameToIdMap.put(ruleName, ruleIdEntry);
                }
            }
        }

        byte  data[] = null;
        // initialize id to -1. This is cached and returned if the stored
        // entry can not be parsed.
        int ruleId = -1;

        synchronized (ruleIdEntry) {
            if (ruleIdEntry.isValid(now) == true) {
                return ruleIdEntry.id;
            }

            try {
                data = offloadRuleNameTable.lookup(ruleName);
                if (data == null) {
                    // A missing name returns without touching the cache, so it is looked up again
                    // on every call. Only found or unparseable entries are cached.
                    return -1;
                }

                CLDBProto.OffloadRuleTableId ruleTableId = CLDBProto.OffloadRuleTableId.parseFrom(data);
                ruleId = ruleTableId.getRuleId();
            } catch (InvalidProtocolBufferException ie) {
                LOG.warn("InvalidProtocolBufferException : Error while parsing protocol buffer {}", ruleName);
            }
            ruleIdEntry.fillCache(ruleId, now);
            return ruleId;
        }
    }

    public List<CLDBProto.OffloadRuleProperties> offloadRuleList() {
        List<CLDBProto.OffloadRuleProperties> ruleList =
                               new ArrayList<CLDBProto.OffloadRuleProperties>();
        byte  data[] = null;

        Scanner ruleScanner = offloadRulePropsTable.getScanner (false);
        Fileserver.KvMsg msg;
        while ((msg = ruleScanner.next()) != null) {
            try {
                data  = msg.getValue().toByteArray();
                if (data == null)
                {
                    LOG.debug("Table : Got null value for {}", msg.getKey().getIntKey());
                    continue;
                }
                CLDBProto.OffloadRuleProperties ruleProps =
                                CLDBProto.OffloadRuleProperties.parseFrom(data);
                ruleList.add(ruleProps);
            } catch (InvalidProtocolBufferException e) {
                LOG.warn("InvalidProtocolBufferException : Protocol buffer exception " +
                       "during ruleList for path");
            }
        }
        ruleScanner.close ();
        return ruleList;
    }

    /**
     * On a SLAVE_READ_ONLY node, values come through a 60-second cache. Otherwise they are read
     * directly from conf.
     */
    public String getConfigValue(String configParam) {
        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            return getConfigOnSlave(configParam);
        }
        return conf.getProperty(configParam);
    }

    private String getConfigOnSlave(String configParam) {
        long now = System.currentTimeMillis();
        CLDBConfigEntry configEntry = slaveConfigMap.get(configParam);
        if (configEntry == null) {
           synchronized(slaveConfigMap) {
               configEntry = slaveConfigMap.get(configParam);
               if (configEntry == null) {
                   configEntry = new CLDBConfigEntry();
                   slaveConfigMap.put(configParam, configEntry);
               }
           }
        }

        String configValue = null;

        synchronized (configEntry) {
            if (configEntry.isValid(now) == true) {
                return configEntry.getValue();
            }

            try {
                configValue = lookupConfig(configParam);
            } catch (Exception e) {
                LOG.error("Error in reading config parameter {}", configParam);
            }
            configEntry.fillValue(configValue, now);
            return configValue;
        }
    }

    /**
     * if the ACL has VOLUME_FULL_CONTROL enabled then turn on VOLUME_ADMIN
     */
    public Security.AccessControlList.Builder updateVolAdminAcls(Security.AccessControlList.Builder inputBuilder) {
        // A fresh builder is filled from the ACL entries only. No other field of inputBuilder is
        // copied, and inputBuilder itself is left unchanged.
        Security.AccessControlList.Builder outputBuilder = Security.AccessControlList.newBuilder();
        int fcMask = 1 << Common.VolumeActions.VOLUME_FULL_CONTROL.getNumber();
        int adminMask = 1 << Common.VolumeActions.VOLUME_ADMIN.getNumber();
        Security.AclEntry.Builder aclBuilder = null;
        for (Security.AclEntry entry : inputBuilder.getAclList()) {
            int allow = entry.getAllow();
            // Bit positions are the enum numbers. An entry with the full-control bit gains the
            // admin bit and keeps all its other bits. An entry without it is copied unchanged. For
            // example, an allow holding only fcMask becomes fcMask | adminMask.
            if ((allow & fcMask) != 0) {
                allow |= adminMask;
            }
            aclBuilder = Security.AclEntry.newBuilder(entry).setAllow(allow);
            outputBuilder.addAcl(aclBuilder.build());
        }
        return outputBuilder;
    }
}
