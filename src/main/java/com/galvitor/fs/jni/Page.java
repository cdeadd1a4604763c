package com.galvitor.fs.jni;

import java.nio.ByteBuffer;

/**
 * One page (MapRClient.PageSize bytes) of a file: page n covers the bytes from n * PageSize.
 * validStart and validLen mark the bytes of bbuf that hold data.
 */
public class Page {
  public ByteBuffer bbuf;
  public long pageId;
  public int validStart;
  public int validLen;

  public Page(long pageId, boolean direct) {
    this.pageId = pageId;
    bbuf = direct ? ByteBuffer.allocateDirect(MapRClient.PageSize)
                  : ByteBuffer.allocate(MapRClient.PageSize);
  }

  /** Reuses the page for another offset; its data no longer counts. */
  public void reset(long pageId) {
    this.pageId = pageId;
    validStart = 0;
    validLen = 0;
    bbuf.clear();
  }
}
