package com.galvitor.baseutils.audit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes audit records, one JSON line each, to the audit logger of the cluster management
 * operations. The log configuration routes that logger to the audit file.
 */
public class AuditRecordLogger {
  public static final String LOGGER_NAME = "com.galvitor.audit.cldb";

  private static final AuditRecordLogger instance = new AuditRecordLogger(LOGGER_NAME);

  private final Logger auditLog;

  protected AuditRecordLogger(String loggerName) {
    auditLog = LogManager.getLogger(loggerName);
  }

  public static AuditRecordLogger getInstance() {
    return instance;
  }

  public void logAuditRecord(AuditRecord record) {
    if (record == null) {
      return;
    }
    auditLog.info(record.toJson());
  }
}
