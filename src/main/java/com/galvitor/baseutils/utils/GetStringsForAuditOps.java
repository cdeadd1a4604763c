package com.galvitor.baseutils.utils;

import com.galvitor.fs.proto.Common.FSAuditOperations;

/**
 * Text of a volume's disabled file-system audit operations. The mask has bit n set for the
 * operation numbered n; all bits set (Long.MAX_VALUE) means every operation.
 */
public class GetStringsForAuditOps {

  public static String getDisabledOps(long disabledOps) {
    if (disabledOps == Long.MAX_VALUE) {
      return FSAuditOperations.AuditAll.name();
    }
    StringBuilder sb = new StringBuilder();
    for (FSAuditOperations op : FSAuditOperations.values()) {
      if (op == FSAuditOperations.AuditAll || op.getNumber() >= 64) {
        continue;
      }
      if ((disabledOps & (1L << op.getNumber())) != 0) {
        if (sb.length() > 0) {
          sb.append(",");
        }
        sb.append(op.name());
      }
    }
    return sb.toString();
  }
}
