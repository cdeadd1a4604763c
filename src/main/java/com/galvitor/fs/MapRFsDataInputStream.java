package com.galvitor.fs;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;

/**
 * The FSDataInputStream of a maprfs file, with access to the file's read advice.
 */
public class MapRFsDataInputStream extends FSDataInputStream {

  /** Advice on how a range of the file will be read. */
  public enum FadviseType {
    FILE_DONTNEED, FILE_RANDOM, FILE_SEQUENTIAL
  }

  private final MapRFsInStream is;

  public MapRFsDataInputStream(MapRFsInStream in) throws IOException {
    super(in);
    this.is = in;
  }

  /** Passes the advice for [offset, offset + len) on to the file; len 0 means to its end. */
  public void adviseFile(FadviseType type, long offset, long len) throws IOException {
    is.adviseFile(type.ordinal(), offset, len);
  }

  public String getFidStr() throws IOException {
    return is.getFidStr();
  }

  public long[] getFidServers() throws IOException {
    return is.getFidServers();
  }

  public long getChunkSize() throws IOException {
    return is.getChunkSize();
  }
}
