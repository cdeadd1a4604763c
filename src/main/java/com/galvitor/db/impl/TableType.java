package com.galvitor.db.impl;

/**
 * The kinds of document tables: a table of documents, or the view of one of its secondary
 * indexes.
 */
public enum TableType {
  TABLE_JSON,
  TABLE_INDEX
}
