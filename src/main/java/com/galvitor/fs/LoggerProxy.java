package com.galvitor.fs;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The loggers handed to the client's objects.
 */
public class LoggerProxy {
  public static final Log InodeLogger = LogFactory.getLog(Inode.class);
}
