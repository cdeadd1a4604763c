package com.galvitor.log4j;

/**
 * A log appender that buffers and can be told to write out what it holds, e.g. before the
 * process exits.
 */
public interface LogFlusher {
  void flush();
}
