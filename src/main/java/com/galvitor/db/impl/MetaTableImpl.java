package com.galvitor.db.impl;

import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.scan.ScanRange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ojai.store.QueryCondition;

/**
 * The layout facts of one table: its scan ranges are the tablets the condition touches.
 */
public class MetaTableImpl extends BaseMetaTable {

  public MetaTableImpl(BaseJsonTable baseJsonTable) {
    super(baseJsonTable);
  }

  @Override
  public List<ScanRange> getScanRanges(QueryCondition condition) throws DBException {
    return new ArrayList<ScanRange>(Arrays.asList(
        baseJsonTable.getTabletInfos(getCondition(condition), true, false)));
  }
}
