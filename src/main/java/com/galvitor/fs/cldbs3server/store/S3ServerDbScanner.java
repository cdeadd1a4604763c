/*
 * Wraps a result scanner that MapRDbUtils opens at construction with null bounds and a false flag.
 * GetNext returns the scanner's next key-value entry, and Close closes it.
 */
package com.galvitor.fs.cldbs3server.store;

import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.MapRDbResultScanner;
import com.galvitor.fs.MapRDbUtils;

import java.io.IOException;

public class S3ServerDbScanner {
  private MapRDbResultScanner scanner;

  public S3ServerDbScanner(MapRDbUtils maprDbUtil)  throws IOException  {
    scanner = maprDbUtil.getScanner(null, null, false);
  }

  public MapRDbKeyValue GetNext() throws IOException {
    // The no-argument form always passes true for defaultColumn.
    return GetNext(true);
  }

  public MapRDbKeyValue GetNext(boolean defaultColumn) throws IOException {
    return scanner.next(defaultColumn);
  }

  public void Close()  throws IOException {
    scanner.close();
  }
}
