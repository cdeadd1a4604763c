package com.galvitor.db.rowcol;

/**
 * Makes the KeyValue objects a decoder fills.
 */
public interface DBValueBuilder {
  KeyValue newDBValue();
}
