/*
 * Serves Hadoop reads of one file from a small cache of pages fetched through an Inode. read maps
 * the position to a page, fetches a run of pages starting there when that page is not cached, and
 * copies out its valid bytes. seek only moves the position, so pages already cached stay usable. A
 * null inode_ marks the stream as closed, whether after close or when it was built with a zero
 * file pointer and openAndRead has not yet run.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.InodeAttributes;
import com.galvitor.fs.jni.MapRClient;
import com.galvitor.fs.jni.MapRConstants.ErrorValue;
import com.galvitor.fs.jni.Page;

import java.io.EOFException;
import java.io.IOException;

import org.apache.hadoop.fs.FSInputStream;
import org.apache.hadoop.fs.FidInfo;
import org.apache.hadoop.fs.FileSystem;

/**
 * Reads a file through the native client page by page. With read buffering on (the default)
 * each fetch brings several pages ahead of the reader.
 */
public class MapRFsInStream extends FSInputStream {
  private static final int READ_AHEAD_PAGES = 8;

  Inode inode_;
  private final long clntPtr_;
  private final FileSystem.Statistics stats_;
  private long pos_;
  /**
   * Pages from the last fetch, in page order; cached() finds one by a linear scan.
   */
  private Page[] pages_ = new Page[0];

  public MapRFsInStream(long clntPtr, long filePtr, String filename, FileSystem.Statistics stats) {
    this(clntPtr, filePtr, filename, stats, null);
  }

  public MapRFsInStream(long clntPtr, long filePtr, String filename, FileSystem.Statistics stats,
                        InodeAttributes attrs) {
    clntPtr_ = clntPtr;
    stats_ = stats;
    inode_ = filePtr == 0 ? null : new Inode(clntPtr, filePtr, filename, this, LoggerProxy.InodeLogger, attrs);
  }

  /**
   * Opens the file named by pfid (with file, when given, as a name within that directory) and
   * reads its first length bytes ahead.
   */
  void openAndRead(FidInfo pfid, String file, int length) throws IOException {
    ErrorValue err = new ErrorValue();
    String fid = pfid.cid + "." + pfid.cinum + "." + pfid.uniq;
    InodeAttributes attr = Inode.openFid(clntPtr_, fid, file, pfid.ips, err);
    if (attr == null || attr.filePtr == 0) {
      throw new IOException("openFid failed for fid: " + fid + (file != null ? ", file: " + file : "")
          + ", error: " + com.galvitor.fs.jni.Errno.toString(err.error) + " (" + err.error + ")");
    }
    inode_ = new Inode(clntPtr_, attr.filePtr, file, this, LoggerProxy.InodeLogger, attr);
    if (length > 0) {
      // Rounds length up to whole pages: a length of one byte more than PageSize fetches two
      // pages.
      fetch(0, (length + MapRClient.PageSize - 1) / MapRClient.PageSize);
    }
  }

  private void checkClosed() throws IOException {
    if (inode_ == null) {
      throw new IOException("stream closed");
    }
  }

  private Page cached(long pageId) {
    for (Page p : pages_) {
      if (p.pageId == pageId) return p;
    }
    return null;
  }

  private void fetch(long firstPage, int n) throws IOException {
    Page[] pages = new Page[n];
    for (int i = 0; i < n; i++) {
      // Reuses the page objects of the previous fetch where there are enough, so the old cached
      // pages are overwritten rather than kept.
      pages[i] = i < pages_.length ? pages_[i] : new Page(0, true);
      pages[i].reset(firstPage + i);
    }
    // Empties the cache before the native read so that, if read throws, no page is left holding a
    // new id but old contents.
    pages_ = new Page[0];
    inode_.read(pages);
    pages_ = pages;
  }

  @Override
  public synchronized int read() throws IOException {
    byte[] b = new byte[1];
    int n = read(b, 0, 1);
    // Masks the byte to 0..255 so that only -1 means end of file.
    return n <= 0 ? -1 : b[0] & 0xff;
  }

  @Override
  public synchronized int read(byte[] buf, int off, int len) throws IOException {
    checkClosed();
    if (len == 0) return 0;
    int done = 0;
    while (done < len) {
      // Example: a position three pages plus ten bytes into the file gives page 3 here and, below,
      // offset 10 within it.
      long pageId = pos_ >> MapRClient.LogPageSize;
      Page p = cached(pageId);
      if (p == null) {
        fetch(pageId, MapRClientImpl.readBuffering() ? READ_AHEAD_PAGES : 1);
        p = cached(pageId);
      }
      int inPage = (int) (pos_ - (pageId << MapRClient.LogPageSize));
      // Bytes the page holds from that offset on; zero or less means there is nothing left to read
      // there.
      int avail = p.validStart + p.validLen - inPage;
      if (avail <= 0) break;
      int n = Math.min(avail, len - done);
      for (int i = 0; i < n; i++) buf[off + done + i] = p.bbuf.get(inPage + i);
      done += n;
      pos_ += n;
      // A page filled short of PageSize is treated as the end of the data, so the loop stops
      // instead of fetching past it.
      if (p.validStart + p.validLen < MapRClient.PageSize) break;
    }
    if (stats_ != null && done > 0) stats_.incrementBytesRead(done);
    // Returns -1 only when nothing was copied; a request for zero bytes already returned 0 above.
    return done == 0 ? -1 : done;
  }

  @Override
  public synchronized void seek(long pos) throws IOException {
    checkClosed();
    if (pos < 0) throw new EOFException("Cannot seek to negative offset " + pos);
    pos_ = pos;
  }

  @Override
  public synchronized long getPos() {
    return pos_;
  }

  @Override
  public boolean seekToNewSource(long targetPos) {
    return false;
  }

  @Override
  public synchronized int available() throws IOException {
    checkClosed();
    long left = inode_.eof() - pos_;
    // Clamps the bytes left before eof to 0 when the position is past it and to Integer.MAX_VALUE
    // when it does not fit an int.
    return left <= 0 ? 0 : left > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) left;
  }

  @Override
  public synchronized void close() throws IOException {
    if (inode_ != null) {
      inode_.close();
      // Nulling inode_ makes a second close do nothing and makes later calls fail in checkClosed.
      inode_ = null;
      pages_ = new Page[0];
    }
  }

  void adviseFile(int advice, long offset, long len) throws IOException {
    checkClosed();
    inode_.adviseFile(advice, offset, len);
  }

  public String getFidStr() throws IOException {
    checkClosed();
    return inode_.getFidStr();
  }

  public long[] getFidServers() throws IOException {
    checkClosed();
    return inode_.getFidServers();
  }

  public long getChunkSize() throws IOException {
    checkClosed();
    return inode_.getChunkSize();
  }
}
