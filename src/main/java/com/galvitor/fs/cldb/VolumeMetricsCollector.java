/*
 * Samples cluster storage usage into an in-memory list and, once the wall-clock hour changes,
 * writes the averaged user and internal usage as a sequenced record into a key-value table keyed
 * by epoch minute. fetchUsgaeMetricDays and generateMetricUsageFile read those records back for a
 * time window. The single instance is reached through getInstance, and createAndOpenTables must
 * run first because every read and write goes through the static volMetricsTable that it assigns.
 * Each minute key holds a list of metrics, so writing to an existing key appends to the list
 * rather than replacing it. Sequence numbers continue from the largest stored one, which a full
 * table scan finds the first time.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.kvstore.Operation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VolumeMetricsCollector {
    private static final Logger LOG = LogManager.getLogger(VolumeMetricsCollector.class);

    /**
     * Names of internal volumes whose logical usage is summed as internal data; the static block
     * below fills it, and names missing from the active volume map are skipped.
     */
    private static Set<String> volumeSkipList = new HashSet<String>();

    // maintain in memory list
    private List<StorageUsages> intervalStorageList = new ArrayList<StorageUsages>();

    private static CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private static CLDBServer cldbserver = CLDBServerHolder.getInstance();
    /**
     * Static fields are initialized in textual order, so conf and cldbserver above are already
     * assigned when this constructor reads the TED server. tableStore and the skip-list entries
     * are not assigned yet, so the constructor must not use them.
     */
    private static VolumeMetricsCollector s_instance = new VolumeMetricsCollector();
    private ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
    /**
     * Time of the latest saveVolumeMetrics call, or of construction; getLastMetricCollectionTime
     * returns it.
     */
    private long lastCollectionTime;
    private long  lastDummyRecordTime;

    /**
     * Zero until the first dummy record is written; after that it is seeded from the stored
     * maximum and then raised by one for each dummy record.
     */
    private int dummySeqNum;
    private com.galvitor.baseutils.tedutils.TedServer tedSrv;

    /**
     * Hour of day (0 to 23) of the last hourly write; together with lastUpdateTime it decides when
     * the next write is due and which hour key it uses.
     */
    private int lastUpdateHour ;
    private long lastUpdateTime;

    static {
        volumeSkipList.add("mapr.hbase");
        volumeSkipList.add("mapr.apps");
        volumeSkipList.add("mapr.tmp");
        volumeSkipList.add("mapr.opt");
        volumeSkipList.add("mapr.var");
        volumeSkipList.add("mapr.metrics");

        volumeSkipList.add("mapr.configuration");
        volumeSkipList.add("mapr.monitoring");
        volumeSkipList.add("mapr.monitoring.metricstreams");
        volumeSkipList.add("mapr.pbs.composite");
        volumeSkipList.add("mapr.pbs.base");
        volumeSkipList.add("mapr.s3.server");
        volumeSkipList.add("mapr.s3.audit");
    }
    private static Table tableStore = Table.getInstance();
    /**
     * Assigned only by createAndOpenTables and null until then.
     */
    private static com.galvitor.kvstore.KvStore<Long> volMetricsTable;
    private final long updateIntervalHour = 1;
    public static final int METRIC_COLLECTION_TIMER = 5;
    /**
     * Sequence number of the last record this instance wrote successfully. The value 0 means none
     * yet, which makes the next hourly write scan the table for the stored maximum.
     */
    private int mSequenceNumber;

    private final long MsPerMin = (60L * 1000L);
    private final int HoursPerDay = 24;

    private enum DataType {
        USER_DATA,
        META_DATA

    }

    private VolumeMetricsCollector()
    {
       // The first window starts at construction, and lastUpdateTime is the start of the current
       // hour (10:37:12.500 becomes 10:00:00.000), so the first record is keyed by that hour.
       lastCollectionTime = System.currentTimeMillis();
       Calendar calendar = Calendar.getInstance();
       calendar.setTimeInMillis(lastCollectionTime);
       lastUpdateHour = calendar.get(Calendar.HOUR_OF_DAY);
       lastUpdateTime = getRoundedEpoch(lastCollectionTime);
       mSequenceNumber = 0;
       lastDummyRecordTime = 0;
       dummySeqNum = 0;
       tedSrv = cldbserver.getTedServer();
    }

    public static VolumeMetricsCollector getInstance()
    {
        return s_instance;
    }

    public void createAndOpenTables(boolean createTable) throws Exception
    {
        volMetricsTable = new com.galvitor.kvstore.KvStore<Long>(tableStore.getKVClient(), tableStore.getCldbCredentials());
        tableStore.createAndOpenTableBasedOnRole("VolumeUsageMetrics", volMetricsTable, Common.FSKeyType.LongKey.getNumber(), createTable);
        LOG.info("createAndOpenTables: finished. createTable:" + createTable);
    }

    /**
     * Logical size in MB over all volumes, taken from the active volume summary. Less the internal
     * usage, it is stored as the user-data part of a sample.
     */
    private long getPointInTimeStorageUsages() {
        long totalLogicalSizeMB = 0;
        CLDBProto.VolumeInfoSummary volumeInfoSummary = volumeMap.volumeSummary();
        totalLogicalSizeMB = volumeInfoSummary.getTotalLogicalSizeMB();

        LOG.debug("total logical data in MB :- {}", totalLogicalSizeMB);
        return  totalLogicalSizeMB;

    }

    /**
     * Sums the logical usage of each skip-list volume that exists. An id of -1 marks an absent
     * volume, which is skipped before any lookup. HashSet iteration order does not matter because
     * only a sum is formed.
     */
    private long getInternalDataUsages()
    {
        long total = 0;
        Iterator<String> it = volumeSkipList.iterator();
        while (it.hasNext()) {
            String volName = it.next();
            if (volumeMap.getVolumeIdFromName(volName) == -1)
                continue;
            VolumeInfoInMemory volumeInfo = volumeMap.getVolumeInfoInMemory(volumeMap.getVolumeIdFromName(volName));
            total += volumeInfo.getLogicalUsed();
        }
        LOG.debug("total internal data used is :- {}", total);
        return total;

    }
    private long getTotalDataUsages() {
        return (getInternalDataUsages() + getPointInTimeStorageUsages());
    }

    /**
     * Runs at most once per minute, and only while the TED server exists and reports event 1414
     * enabled. It writes the current averages of the pending samples under the current minute key,
     * but it neither clears the samples nor changes the hourly state.
     */
    public void addDummyVolumeMetrics()
    {
        long now = System.currentTimeMillis();
        long nowInMins;
        long userData = 0;
        long mData = 0;
        int currentMaxSequenceNumber = 0;
        if (now - lastDummyRecordTime > MsPerMin && tedSrv != null && tedSrv.eventEnabled(1414)) {
                long currentTime = System.currentTimeMillis();
                userData = getAverageData(DataType.USER_DATA);
                mData = getAverageData(DataType.META_DATA);
                nowInMins = now / MsPerMin;
                if (dummySeqNum == 0) {
                    // The first dummy sequence is the stored maximum times 50, plus the
                    // int-truncated current time modulo 10000, plus 10000. For example, a maximum
                    // of 4 and a remainder of 1234 give 200 + 1234 + 10000 = 11434.
                    dummySeqNum = getMaxSequenceNumber() * 50 + (((int ) now) % 10000) + 10000;
                } else {
                    dummySeqNum++;
                }
                // When the minute already has a record, the new metric is appended to its list
                // instead of replacing it; the hourly write follows the same rule.
                if (!volMetricsTable.exists(nowInMins)) {
                    addToKvStore(nowInMins, userData, mData, dummySeqNum);
                } else {
                    updateKvStore(nowInMins, userData, mData, dummySeqNum);
                }
                LOG.info("** Adding dummy usage record ** seq: " + dummySeqNum);
                lastDummyRecordTime = now;
        }
    }

    /**
     * Takes one sample on each call, where user data is the summary's logical total less the
     * internal volumes' usage. Once the wall-clock hour has changed since the last write, it
     * stores that hour's averages and starts a new window.
     */
    public void saveVolumeMetrics()
    {
        long internalUsed = getInternalDataUsages();
        long usedData = getPointInTimeStorageUsages() - internalUsed;
        StorageUsages su = new StorageUsages(usedData, internalUsed);
        intervalStorageList.add(su);

        long now = System.currentTimeMillis();
        long userData = 0;
        long mData = 0;
        long nowInMins = 0;
        int currentMaxSequenceNumber = 0;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);


        // This fires when the hour has advanced by at least updateIntervalHour, or when it has
        // wrapped past midnight: a last hour of 23 and a current hour of 0 pass only the second
        // test. The sample just added counts in the averages.
        if ( (currentHour >= (lastUpdateHour + updateIntervalHour)) || (lastUpdateHour > currentHour) ) {
              userData = getAverageData(DataType.USER_DATA);
              mData = getAverageData(DataType.META_DATA);

              // get rid of all collected data
              intervalStorageList.clear();

              // add to KV store
              nowInMins = getRoundedEpochInMins(lastUpdateTime);

              currentMaxSequenceNumber = 0;
              // After a successful write, mSequenceNumber holds the last sequence used, so only
              // the first write, or one that follows only failed writes, pays for a full scan. The
              // new record gets one more than the maximum. A failed write leaves mSequenceNumber
              // unchanged, so the next write reuses the same number.
              if(mSequenceNumber == 0) {
                  currentMaxSequenceNumber = getMaxSequenceNumber();
              } else {
                  currentMaxSequenceNumber = mSequenceNumber;
              }

              // add new record to the Kv store
             if(!volMetricsTable.exists(nowInMins))
                 addToKvStore(nowInMins, userData, mData, currentMaxSequenceNumber+1);
             else
                 updateKvStore(nowInMins, userData, mData, currentMaxSequenceNumber+1);

             // These are updated even when the write failed, and the samples are already cleared,
             // so a failed hour is not retried. The next record is keyed by the hour that contains
             // now.
             lastUpdateHour = currentHour;
             lastUpdateTime = now;
        }
        lastCollectionTime = now;

    }

    /**
     * Returns the integer mean of one field over the pending samples, rounded down, or 0 when
     * there are none. For example, user data of 100, 101 and 103 gives 304 / 3 = 101.
     */
    private long getAverageData(DataType type)
    {
        long data = 0;
        if(intervalStorageList.size() == 0 )
        {
            return 0;
        }
        for(StorageUsages suItem : intervalStorageList)
        {
            if(type == DataType.USER_DATA)
                data += suItem.userdata;
            if(type == DataType.META_DATA)
                data += suItem.metadata;
        }

        data = data/intervalStorageList.size();
        return  data;
    }

    /**
     * Truncates time to the start of its hour in the default time zone and returns whole minutes
     * since the epoch, which is the table's key unit. For example, 10:37:12.500 becomes
     * 10:00:00.000, and that instant is divided by 60000.
     */
    private long getRoundedEpochInMins(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        long rounded = time - (calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)) * 1000;
        rounded -= calendar.get(Calendar.MILLISECOND);

        return rounded/MsPerMin;
    }

    /**
     * Applies the same truncation to the start of the hour but keeps the result in milliseconds.
     */
    private long getRoundedEpoch(long time)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        long rounded = time - (calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)) * 1000;
        rounded -= calendar.get(Calendar.MILLISECOND);

        return rounded;
    }

    /**
     * Scans every key from 0 to Long.MAX_VALUE and returns the largest sequence across all stored
     * metrics, or 0 for an empty table. A record that fails to parse ends the scan with the
     * maximum found so far, and any other throwable returns that maximum too. The finally block
     * closes the scanner on every path.
     */
    private  int getMaxSequenceNumber() {
        int maxNumber = 0;
        Long startKey = 0L;
        Long endKey = Long.MAX_VALUE;
        com.galvitor.kvstore.Scanner scan = volMetricsTable.getScanner(startKey, endKey, false);
             try {
                 com.galvitor.fs.proto.Fileserver.KvMsg msg = scan.next();
                 while (msg != null) {
                     Long tsInMin = msg.getKey().getLongKey();
                     CLDBProto.MeteringUsageList mul;
                     try {
                         mul = CLDBProto.MeteringUsageList.parseFrom(msg.getValue());
                          List<CLDBProto.VolumeStorageMetric> list = mul.getVsmList();
                         for(CLDBProto.VolumeStorageMetric vsm: list) {
                               maxNumber = Math.max(maxNumber,vsm.getSequence());
                          }
                     } catch (InvalidProtocolBufferException ipex) {
                         String s = "Failed to parse VolumeStorageMetric";
                         LOG.error("Exception parsing VolumeStorageMetric", ipex);
                         break;
                     }
                     msg = scan.next();
                 }
             } catch (Throwable t) {
                 // any other scan failure yields the maximum found so far
                 return maxNumber;
             } finally {
                 scan.close();
             }

        return maxNumber;
    }

    public long getLastMetricCollectionTime(){return lastCollectionTime;}

    /**
     * Reads the existing record for the minute, appends the new metric to its list and writes the
     * whole list back with insert. The second and third arguments arrive as the averaged user and
     * internal data. If the stored bytes fail to parse, nothing is written and the sequence number
     * stays as it was.
     */
    private void updateKvStore(long  time, long totalUsed, long internalUsed, int currentMaxSequenceNumber)
    {
        byte[] data = volMetricsTable.lookup(time);
        try {
            CLDBProto.MeteringUsageList mul = CLDBProto.MeteringUsageList.parseFrom(data);
            List<CLDBProto.VolumeStorageMetric> list = mul.getVsmList();
            CLDBProto.VolumeStorageMetric vsm =  CLDBProto.VolumeStorageMetric.newBuilder()
                    .setTotalUsed(totalUsed)
                    .setInternalUsed(internalUsed)
                    .setSequence(currentMaxSequenceNumber)
                    .build();
            CLDBProto.MeteringUsageList mulBuilder = CLDBProto.MeteringUsageList.newBuilder().addAllVsm(list).addVsm(vsm).build();

            Operation op = tableStore.createOperation(false);
            op.insert(volMetricsTable, time, mulBuilder, false);
            int status = 0;
            status = op.apply();
            if (status == 0) {
                // Only a successful apply moves the sequence cursor that the next hourly write
                // starts from.
                mSequenceNumber = currentMaxSequenceNumber;
                LOG.debug("updateKvStore : time: {}, spaceUsed: {}", time, totalUsed);
            } else {
                LOG.error("updateKvStore : Failed to add time: {}, spaceUsed: {} to KvStore.", time, totalUsed);
            }
        } catch (InvalidProtocolBufferException ex) {
            LOG.error("Exception parsing MeteringUsageList", ex);
        }
    }

    /**
     * Writes a new record that holds a one-element list. It works like updateKvStore except that
     * it reads no existing record, and it too advances mSequenceNumber only on success.
     */
    private void addToKvStore(long  time, long totalUsed, long internalUsed, int currentMaxSequenceNumber) {
        CLDBProto.VolumeStorageMetric vsm =  CLDBProto.VolumeStorageMetric.newBuilder()
                .setTotalUsed(totalUsed)
                .setInternalUsed(internalUsed)
                .setSequence(currentMaxSequenceNumber)
                .build();
        CLDBProto.MeteringUsageList mul = CLDBProto.MeteringUsageList.newBuilder().addVsm(vsm).build();

        Operation op = tableStore.createOperation(false);
        op.insert(volMetricsTable, time, mul, false);
        int status = 0;
        status = op.apply();
        if (status == 0) {
            mSequenceNumber = currentMaxSequenceNumber;
            LOG.debug("addToKvStore : time: {}, spaceUsed: {}", time, totalUsed);
        } else {
            LOG.error("addToKvStore : Failed to add time: {}, spaceUsed: {} to KvStore.", time, totalUsed);
        }
    }

    /**
     * The window bounds are minute keys. When fromInMS is set, both bounds come from the request,
     * with milliseconds divided by 60000. Otherwise the window ends at the start of the current
     * hour and reaches back the configured number of days; for example, 30 days moves the start
     * back 720 hours.
     */
    public CLDBProto.VolumeMetricsListResponse fetchUsgaeMetricDays(CLDBProto.VolumeMetricsListRequest req){
        long firstDay = 0;
        long lastDay = 0;
        if (req.hasFromInMS()) {
            firstDay = (req.getFromInMS()/MsPerMin);
            lastDay = (req.getTillInMS()/MsPerMin);
        } else {
            int collectionTimeDays = conf.getUsageFileIntervalDays();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            // Milliseconds are not cleared here, but dividing by MsPerMin drops them, so lastDay
            // is exactly the start of the hour in minutes.
            lastDay = cal.getTime().getTime()/MsPerMin;
            cal.add(Calendar.HOUR, -collectionTimeDays * HoursPerDay);
            firstDay = cal.getTime().getTime()/MsPerMin;
        }

        CLDBProto.VolumeMetricsListResponse.Builder resp = CLDBProto.VolumeMetricsListResponse.newBuilder();
        com.galvitor.kvstore.Scanner scan = volMetricsTable.getScanner(firstDay, lastDay, false);
        try {
            com.galvitor.fs.proto.Fileserver.KvMsg msg = scan.next();
            while (msg != null) {
                Long tsInMin = msg.getKey().getLongKey();
                CLDBProto.MeteringUsageList mul =
                        CLDBProto.MeteringUsageList.parseFrom(msg.getValue());
                List<CLDBProto.VolumeStorageMetric> list = mul.getVsmList();
                for (CLDBProto.VolumeStorageMetric vsm : list) {
                    // Each stored metric becomes one stat: the key converted back to milliseconds,
                    // usage taken from totalUsed, and a total that adds the internal part to it.
                    CLDBProto.UsageStat stat =
                            CLDBProto.UsageStat.newBuilder().setTimestampInMS(tsInMin * MsPerMin).setUsageInMb(vsm.getTotalUsed())
                                    .setInternalUsagesInMb(vsm.getInternalUsed())
                                    .setTotalUsagesInMb(vsm.getTotalUsed() + vsm.getInternalUsed())
                                    .setSequence(vsm.getSequence())
                                    .build();
                    resp.addStats(stat);
                }
                msg = scan.next();
            }
        } catch (InvalidProtocolBufferException ipex) {
            String msg = "Failed to parse VolumeStorageMetric";
            LOG.error("Exception parsing VolumeStorageMetric", ipex);
            // A record that fails to parse stops the scan and returns status 22 with the message;
            // stats added before it remain in the response.
            return resp.setErrMsg(msg).setStatus(22).build();
        } finally {
            scan.close();
        }
        return resp.setStatus(0).build();
    }

    /**
     * Returns the stored usage records of the request's window (see fetchUsgaeMetricDays). When
     * the request asks for a file and records exist, the response also carries the usage file:
     * the cluster id and the records as one JSON object.
     */
    public CLDBProto.VolumeMetricsListResponse generateMetricUsageFile(CLDBProto.VolumeMetricsListRequest req,
                                                                       String clusterId) {
        CLDBProto.VolumeMetricsListResponse resp = fetchUsgaeMetricDays(req);
        if (resp.getStatus() != 0 || resp.getStatsCount() == 0 || !req.getGenerateFile()) {
            return resp;
        }
        // Each stat becomes a JSON object with the same five fields, kept in scan order.
        org.json.JSONArray records = new org.json.JSONArray();
        for (CLDBProto.UsageStat stat : resp.getStatsList()) {
            records.put(new org.json.JSONObject()
                    .put("timestampInMS", stat.getTimestampInMS())
                    .put("usageInMb", stat.getUsageInMb())
                    .put("internalUsagesInMb", stat.getInternalUsagesInMb())
                    .put("totalUsagesInMb", stat.getTotalUsagesInMb())
                    .put("sequence", stat.getSequence()));
        }
        String usageFile = new org.json.JSONObject()
                .put("clusterId", clusterId)
                .put("records", records).toString();
        // Protobuf messages are immutable, so the usage file is set on a builder copied from the
        // fetched response.
        return CLDBProto.VolumeMetricsListResponse.newBuilder(resp).setUsageFile(usageFile).build();
    }
}
