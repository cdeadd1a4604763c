/*
 * Implements the shared scan planning for a table's metadata view by delegating to a
 * BaseJsonTable. Methods called without a condition pass the sentinel TOKEN_CONDITION, which
 * getCondition turns into null before any table call. Scan ranges are split into chunk-sized
 * segments by TabletSegmentScanner when there are fewer than a threshold count of them. Scan
 * statistics come either from one server stats call or from tablet infos summed once per distinct
 * fid.
 */
package com.galvitor.db.impl;

import com.google.common.base.Preconditions;
import com.galvitor.db.MetaTable;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.impl.scan.ScanStatsImpl;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.scan.ScanStats;
import org.apache.hadoop.fs.FidInfo;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.ojai.store.QueryCondition;

public abstract class BaseMetaTable implements MetaTable {

   /**
    * Read once at class load from the system property
    * "com.galvitor.db.metatable.scanrange-count-threshold", default 500. A non-numeric value makes
    * Integer.parseInt throw during class initialization.
    */
   private static final int SCANRANGE_COUNT_THRESHOLD = Integer.parseInt(System.getProperty("com.galvitor.db.metatable" + "." +
                                                                                                   "scanrange-count-threshold", "500"));

   /**
    * Compared by identity (==), so a separate empty condition passed by a caller is not treated as
    * the no-condition case.
    */
   protected static final QueryCondition TOKEN_CONDITION = MapRDBImpl.newCondition();

   protected final BaseJsonTable baseJsonTable;
   protected boolean closed;

   public BaseMetaTable(BaseJsonTable baseJsonTable) {
        this.baseJsonTable = baseJsonTable;
        closed = false;
   }

   /**
    * Only sets the flag; getScanStats is the one method here that checks it.
    */
   public void close() throws IOException {
        if (!closed) {
            closed = true;
        }
   }

   public List<ScanRange> getScanRanges() throws DBException {
        return getScanRanges(TOKEN_CONDITION);
   }

   public List<ScanRange> getScanRanges(int chunkSizeMBs) throws DBException {
        return getScanRanges(TOKEN_CONDITION, chunkSizeMBs);
   }

   /**
    * Below the threshold, each outer range is fed to the segment scanner and replaced by its
    * chunked ranges; at or above it the ranges come back unsplit. With the default 500, 499 ranges
    * are split and 500 are not.
    */
   public List<ScanRange> getScanRanges(QueryCondition condition,
                                         int chunkSizeMBs) throws DBException {
        List<ScanRange> outerRanges = getScanRanges(condition);
        if (outerRanges.size() < SCANRANGE_COUNT_THRESHOLD) {
            TabletSegmentScanner segmentScanner =
                new TabletSegmentScanner(baseJsonTable, chunkSizeMBs);
            for (ScanRange scanRange : outerRanges) {
                // The cast requires each range returned by getScanRanges(condition) to be a
                // TabletInfoImpl, or a ClassCastException is thrown.
                segmentScanner.addTabletInfo((TabletInfoImpl)scanRange);
            }
            outerRanges = segmentScanner.getScanRanges();
        }
        return outerRanges;
    }

    public ScanStats getScanStats() throws DBException {
        return getScanStats(TOKEN_CONDITION);
    }

    public ScanStats getScanStats(QueryCondition condition) throws DBException {
        Preconditions.checkNotNull(condition);
        Preconditions.checkState(!closed);

        long totalSize = 0;
        long totalNumRows = 0;
        int tabletCount = 0;
        int partitionCount = 0;

        // Determine if any rowkey ranges were supplied by the condition
        List<ConditionNode.RowkeyRange> rowkeys = null;
        // rowkeys stays null for the sentinel, which sends the no-condition case to the
        // server-stats branch.
        if (condition != TOKEN_CONDITION) {
            rowkeys = baseJsonTable.getRowkeyRanges(getCondition(condition));
        }

        // Null or exactly one rowkey range uses a single server call; an empty list falls to the
        // tablet-info branch.
        if (rowkeys == null ||  rowkeys.size() == 1) {
            try {
                // No or a single rowkey range - fetch the scan range stats from the server
                Dbserver.TableBasicStats scrStats = baseJsonTable.getScanRangeStats(getCondition(condition));

                totalSize = scrStats.getSize();
                totalNumRows = scrStats.getNumRows();
                // Narrows the long tablet count to int; partitions are taken to equal tablets
                // here.
                tabletCount = (int)scrStats.getNumTablets();
                partitionCount = tabletCount;
            }
            catch (IOException e) {
                throw new DBException(e);
            }
        }
        else {
            // Each tablet info counts as one partition, but several can share a fid. Size and row
            // estimates are therefore added once per fid: three infos over two fids give
            // partitionCount 3 and tabletCount 2.
            TabletInfo[] ranges = baseJsonTable.getTabletInfos(getCondition(condition), true, true);
            partitionCount = ranges.length;

            HashSet<FidInfo> fidSet = new HashSet<>();
            for (TabletInfo scanRange : ranges) {
                TabletInfoImpl tabletInfoImpl = (TabletInfoImpl)scanRange;
                if (!fidSet.contains(tabletInfoImpl.getFid())) {
                    fidSet.add(tabletInfoImpl.getFid());
                    ++tabletCount;
                    totalSize += tabletInfoImpl.getInternalEstimatedSize();
                    totalNumRows += tabletInfoImpl.getInternalEstimatedNumRows();
                }
            }
        }

        // Argument order is tablets, partitions, rows, size.
        return new ScanStatsImpl(tabletCount, partitionCount, totalNumRows, totalSize);
    }

    public long getAverageRowSize() throws DBException {
        try {
            return baseJsonTable.getAverageRowSize();
        } catch (IOException e) {
            throw new DBException(e);
        }
    }

    protected QueryCondition getCondition(QueryCondition condition) {
        // Maps the sentinel to null so the table sees no condition.
        return condition == TOKEN_CONDITION ? null : condition;
    }
}
