package com.galvitor.baseutils.audit;

/**
 * Audit log of the mirroring operations, kept apart from the other management operations.
 */
public class MirrorAuditRecordLogger extends AuditRecordLogger {
  public static final String LOGGER_NAME = "com.galvitor.audit.mirror";

  private static final MirrorAuditRecordLogger instance = new MirrorAuditRecordLogger();

  private MirrorAuditRecordLogger() {
    super(LOGGER_NAME);
  }

  public static MirrorAuditRecordLogger getInstance() {
    return instance;
  }
}
