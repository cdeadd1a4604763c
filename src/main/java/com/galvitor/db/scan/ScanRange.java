package com.galvitor.db.scan;

import org.ojai.store.QueryCondition;

/**
 * A part of a table that can be scanned on its own: the condition selecting its rows.
 */
public interface ScanRange {
  QueryCondition getCondition();
}
