/*
 * A single shared logger whose private constructor passes its own logger name to the base class,
 * keeping these records apart from the other audit logs.
 */
package com.galvitor.baseutils.audit;

/**
 * Audit log of the S3 identity service's operations.
 */
public class S3ServerAuditRecordLogger extends AuditRecordLogger {
  public static final String LOGGER_NAME = "com.galvitor.audit.s3server";

  private static final S3ServerAuditRecordLogger instance = new S3ServerAuditRecordLogger();

  private S3ServerAuditRecordLogger() {
    super(LOGGER_NAME);
  }

  public static S3ServerAuditRecordLogger getInstance() {
    return instance;
  }
}
