/*
 * Holds, for one row update, the columns to write with their bytes and the column names to delete.
 * The constructor copies both inputs, so later changes to the caller's map or collection do not
 * show here. The getters return these internal copies.
 */
package com.galvitor.fs.cldbs3server.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class S3DBPayload {
  private Map<String, byte[]> putColumns;
  private List<String> deleteColumns;

  public S3DBPayload(Map<String, byte[]> putColumns, Collection<String> deleteColumns) {
    this.putColumns = new HashMap<>(putColumns);
    this.deleteColumns = new ArrayList<>(deleteColumns);
  }

  public Map<String, byte[]> getColumnsToPut() {
    return putColumns;
  }
  public List<String> getColumnsToDelete() {
    return deleteColumns;
  }
}
