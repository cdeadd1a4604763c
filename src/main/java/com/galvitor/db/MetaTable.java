/*
 * Queries a table's layout: the ranges to scan it in, whole, cut to a chunk size or narrowed by a
 * condition, plus scan statistics and the average row size. Every method may throw DBException,
 * and the object is Closeable.
 */
package com.galvitor.db;

import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.db.scan.ScanStats;

import java.io.Closeable;
import java.util.List;

import org.ojai.store.QueryCondition;

/**
 * Facts about a table's layout: the ranges it can be scanned in and scan estimates.
 */
public interface MetaTable extends Closeable {
  List<ScanRange> getScanRanges() throws DBException;

  List<ScanRange> getScanRanges(int chunkSizeMBs) throws DBException;

  List<ScanRange> getScanRanges(QueryCondition condition) throws DBException;

  List<ScanRange> getScanRanges(QueryCondition condition, int chunkSizeMBs) throws DBException;

  ScanStats getScanStats() throws DBException;

  ScanStats getScanStats(QueryCondition condition) throws DBException;

  long getAverageRowSize() throws DBException;
}
