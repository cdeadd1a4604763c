/*
 * Static entry points that hand out new query conditions and new documents by delegating to the
 * implementation class; the class cannot be instantiated.
 */
package com.galvitor.db;

import com.galvitor.db.impl.MapRDBImpl;

import org.ojai.Document;
import org.ojai.store.QueryCondition;

/**
 * Public entry points of the document database.
 */
public class MapRDB {

  private MapRDB() {
  }

  public static QueryCondition newCondition() {
    return MapRDBImpl.newCondition();
  }

  public static Document newDocument() {
    return MapRDBImpl.newDocument();
  }
}
