/*
 * Buffers writes for a file Inode one 8192-byte page at a time. Each write finds the page holding
 * the current offset, asking the Inode for a new page when the offset leaves the held one. It then
 * copies bytes into the page's buffer and widens the page's valid range. A held page goes back to
 * the Inode through releaseDirty when the offset moves off it, on close and on sync, while flush
 * does nothing. The offset, the held page and the byte count are shared state, guarded by the
 * stream's monitor in write, seek and close.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.Page;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;

/** A MapR outputstream implementation that uses
 * KvFs's JNI interfaces.
 */
public class MapRFsOutStream extends OutputStream {
  public static final Log LOG = LogFactory.getLog(MapRFsOutStream.class);

  /**
   * Running count of bytes accepted by write; as an int it wraps negative past Integer.MAX_VALUE,
   * which size() clamps.
   */
  private int written_;
  private long curPos_;
  private Page curPage_;
  Inode inode_;
  private FileSystem.Statistics stats_;

  /**
   * Logs at error level, prefixed with the thread id and the file name; write uses it for the
   * unsupported-range case.
   */
  void pr(String s) {
    LOG.error(Thread.currentThread().getId() + " : " + inode_.filename() + s);
  }

  MapRFsOutStream(long clntPtr, long filePtr, String filename, FileSystem.Statistics stats)
                                                              throws IOException {
    inode_ = new Inode(clntPtr, filePtr, filename, this, LoggerProxy.InodeLogger);
    written_ = 0;
    curPos_  = 0;
    curPage_ = null;
    stats_ = stats;
  }

  private void checkClosed() throws IOException {
    // A null inode_ marks a stream closed by close(), so every method calling this then fails with
    // IOException.
    if (inode_ == null) {
      throw new IOException("stream closed");
    }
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

  public synchronized int size() {
    // Example: after 2^31 bytes written_ has wrapped to a negative value, and this reports
    // Integer.MAX_VALUE instead.
    if (written_ < 0) {
      written_ = Integer.MAX_VALUE; //error, overflow
    }
    return written_;
  }

  void dropCurrentPage() throws IOException {
    if (curPage_ != null) {
      Page p = curPage_;
      // curPage_ is cleared before releaseDirty so that, if the release throws, the stream does
      // not keep writing into a page already handed back.
      curPage_ = null;
      inode_.releaseDirty(p);
    }
  }

  @Override
  public synchronized void write(byte[] buffer, int bufOffset, int length) throws IOException {
    checkClosed();
    // Each pass fills at most the rest of one page. Example: curPos_ 20000 lies in page 2 (bytes
    // 16384..24575), so posInPage is 3616 and at most 4576 bytes go into this page.
    while (length > 0) {
      if (curPage_ == null || outsideCurrentPage()) {
        dropCurrentPage();
        curPage_ = inode_.allocatePage(curPos_);
      }
      Page p = curPage_;
      int posInPage = (int) (curPos_ % 8192L);
      int lenInPage = 8192 - posInPage;
      if (lenInPage > length) {
        lenInPage = length;
      }
      try {
        p.bbuf.position(posInPage);
        p.bbuf.put(buffer, bufOffset, lenInPage);
      } catch (Exception e) {
        LOG.error("*********** Exception: posInPage: "
                  + posInPage + ", curpos " + curPos_
                  + ", lenInPage " + lenInPage
                  + ", length " + length
                  + ", pagedId " + p.pageId
                  + ", validStart " + p.validStart
                  + ", validLen " + p.validLen
                  + ", bufOffset " + bufOffset
                  + ", written_ " + written_
                  + ", buf.size " + buffer.length
                  + "\nStack: ");
        e.printStackTrace();
        throw new IOException(e);
      }
      // update the valid len and valid start
      if (p.validLen == 0) {
        p.validStart = posInPage;
        p.validLen = lenInPage;
      } else {
        // A write starting before validStart or past the end of the valid range is logged, and the
        // range is left as it was.
        if (posInPage > (p.validStart + p.validLen) || posInPage < p.validStart) {
          pr(" writeManyhole: " +
             "****\n\t****NOT SUPPORTED NOW****\n");
        } else { // would happen in most of the cases
          // Example: valid bytes 100..149 (start 100, length 50) and a 20-byte write at 150 give
          // newEnd 170, which is past 150, so validLen becomes 70.
          int validEnd = p.validStart + p.validLen;
          int newEnd = posInPage+lenInPage;
          if (newEnd > validEnd) {
            p.validLen = newEnd - p.validStart;
          }
        }
      }
      // The four counters advance together, so the next pass continues where this one stopped;
      // stats_ may be null.
      curPos_ += lenInPage;
      length -= lenInPage;
      bufOffset += lenInPage;
      written_ += lenInPage;
      if (stats_ != null) {
        stats_.incrementBytesWritten(lenInPage);
      }
    }
  }

  @Override
  public synchronized void write(int v) throws IOException {
    checkClosed();
    if (curPage_ == null || outsideCurrentPage()) {
      dropCurrentPage();
      curPage_ = inode_.allocatePage(curPos_);
    }
    Page p = curPage_;
    int posInBuf = (int)(curPos_ % 8192L);
    // Keeps only the low 8 bits, as OutputStream.write(int) requires.
    v &= 0xff;
    // Absolute put, so the buffer's position does not move.
    p.bbuf.put(posInBuf,  (byte) v);
    ++curPos_;
    // update valid len and valid start
    if (p.validLen == 0) {
      p.validStart = posInBuf;
      p.validLen = 1;
    } else if (p.validStart > posInBuf) {
      LOG.error(inode_.filename() + " writehole: " +
                         "****\n\t****NOT SUPPORTED NOW****\n");
      p.validLen += (p.validStart - posInBuf);
      p.validStart = posInBuf;
    } else if (p.validStart + p.validLen <= posInBuf) { // would happen in most of the cases
      p.validLen = posInBuf - p.validStart + 1;
    }
    ++written_;
    if (stats_ != null) {
      stats_.incrementBytesWritten(1);
    }
  }


  @Override
  public synchronized void close() throws IOException {
    // A second close does nothing; the held page is released before the Inode is closed.
    if (inode_ != null) {
      dropCurrentPage();
      inode_.close();
      inode_ = null;
    }
  }

  /**
   * Page data reaches the Inode only on a page change, on close or on sync.
   */
  @Override
  public void flush() throws IOException {
    // do nothing
  }

  public void sync() throws IOException {
    Inode ino = null;
    long pos = 0;
    // The page release and the position snapshot happen under the lock, and syncUpto runs outside
    // it, so other synchronized calls on the stream are not held while it runs.
    synchronized (this) {
      if (inode_ != null) {
        dropCurrentPage();
        ino = inode_;
        pos = getPos();
      }
    }
    if (ino != null)
      ino.syncUpto(pos);
  }

  boolean outsideCurrentPage() {
    // Shifting left by 13 multiplies by 8192, giving the page's first byte; curPage_ must be
    // non-null.
    long pageOff = curPage_.pageId << 13;
    return (curPos_ < pageOff || curPos_ >= pageOff+8192L);
  }

  /**
   * Return the current offset from the start of the file
   */
  public long getPos() {
    return curPos_;
  }

  /**
   * Seek to given offset from start of the file.  The next write() will be at
   * this position in the file.
   */
  public synchronized void seek(long pos) throws IOException {
    // With no page held only the offset changes, and the next write allocates the page for it.
    if (curPage_ == null) {
      curPos_ = pos;
      return;
    }
    // This checks the old offset, so a page is dropped only if earlier writes had already run off
    // it; write checks again at the new offset before using the held page.
    if ( outsideCurrentPage() ) {
      dropCurrentPage();
    }
    curPos_ = pos;
    return;
  }

  synchronized void seekToEof() throws IOException {
    // Sets the offset to the Inode's end of file, so the next write appends.
    long eof = inode_.eof();
    seek(eof);
  }
}
