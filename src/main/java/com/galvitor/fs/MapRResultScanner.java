/*
 * Reads rows from a scanner that is opened on a table's Inode and identified by a numeric id. Each
 * read preallocates the result objects that scanNext fills, and close unregisters from the
 * MapRHTable before closing the id on the Inode.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;

import java.io.Closeable;
import java.io.IOException;

public class MapRResultScanner implements Closeable {
  Inode inode_;
  MapRScan scan_;
  MapRHTable htable_;
  long scannerId_;

  public MapRResultScanner(MapRScan scan, Inode inode, MapRHTable htable, long id) {
    scan_ = scan;
    inode_ = inode;
    htable_ = htable;
    scannerId_ = id;
  }
  public MapRResultScanner(MapRScan scan, MapRHTable htable, long id) {
    this(scan, htable.table_, htable, id);
  }
  /**
   * Opens the scanner itself on the table's Inode, and any failure is rethrown unchecked.
   */
  public MapRResultScanner(MapRScan scan, MapRHTable htable) {
    scan_ = scan;
    htable_ = htable;
    inode_ = htable.table_;
    try {
      scannerId_ = inode_.getScanner(scan);
    } catch(Exception e){
      throw new RuntimeException(e);
    }
  }

  public MapRScan getScan() {
    return scan_;
  }

  public MapRResult nextRow() throws IOException {
    MapRResult res[] = new MapRResult[1];
    res[0] = new MapRResult();
    inode_.scanNext(scannerId_, 1, res);
    return res[0];
  }
  public MapRResult[] nextRows(int nbRows) throws IOException {
    // Exactly nbRows empty results are handed to scanNext to fill.
    MapRResult res[] = new MapRResult[nbRows];
    for (int i =0; i < nbRows; i++) {
      res[i] = new MapRResult();
    }
    inode_.scanNext(scannerId_, nbRows, res);
    return res;
  }
  public void releaseTempMemory() {
    inode_.scannerReleaseTempMemory(scannerId_);
  }
  @Override
  public void close() {
    // Unregisters from the table first; an IOException from closing the id is swallowed, so close
    // declares no exception.
    htable_.removeScanner(this);
    try {
      inode_.closeScanner(scannerId_);
    }catch(IOException ioe){
    }
  }
}
