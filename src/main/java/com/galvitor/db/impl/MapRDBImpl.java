/*
 * A static factory for the document database API. Conditions, documents, mutations and table and
 * family descriptors are built in memory, while tables, indexes and admin operations go through
 * objects made over a Hadoop Configuration. Calls that take no Configuration share one default
 * instance, created on first use. The create, delete and exists helpers each build a fresh admin
 * for their one call.
 */
package com.galvitor.db.impl;

import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.Table;
import com.galvitor.db.TableDescriptor;
import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;
import com.galvitor.db.rowcol.MutationImpl;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.FieldPath;
import org.ojai.json.Json;
import org.ojai.store.DocumentMutation;
import org.ojai.store.QueryCondition;

/**
 * Entry points of the document database: new conditions, documents and mutations (built here,
 * in memory), and tables, indexes and the admin (over the file system client).
 */
public class MapRDBImpl {

  /**
   * Volatile, so the double-checked locking in getConf publishes a fully built Configuration to
   * other threads.
   */
  private static volatile Configuration defaultConf;

  /**
   * Private, and not called anywhere in the class, so it is never instantiated; only the static
   * members are used.
   */
  private MapRDBImpl() {
  }

  /**
   * The outer check skips locking once the value is set; the inner check, under the lock, makes
   * sure two threads racing on first use create only one Configuration.
   */
  static Configuration getConf() {
    if (defaultConf == null) {
      synchronized (MapRDBImpl.class) {
        if (defaultConf == null) {
          defaultConf = new Configuration();
        }
      }
    }
    return defaultConf;
  }

  // ---- in-memory objects

  public static QueryCondition newCondition() {
    return new ConditionImpl();
  }

  public static Document newDocument() {
    return new DBDocumentImpl();
  }

  /**
   * A document from its JSON text (extended types such as $numberLong are kept).
   */
  public static Document newDocument(String jsonString) {
    // Parsed by the OJAI Json library, then converted to this package's document type.
    return toDBDocument(Json.newDocument(jsonString));
  }

  public static Document newDocument(Map<String, ? extends Object> map) {
    // The map is converted through KeyValueBuilder and the result cast to DBDocumentImpl.
    return (DBDocumentImpl) KeyValueBuilder.initFrom(map);
  }

  /**
   * A document of a Java bean's properties.
   */
  public static Document newDocument(Object bean) {
    // A String is taken as JSON text and an existing Document is converted. Both are checked in
    // that order before falling back to reading the bean's properties.
    if (bean instanceof String) {
      return newDocument((String) bean);
    }
    if (bean instanceof Document) {
      return toDBDocument((Document) bean);
    }
    return toDBDocument(Json.newDocument(bean));
  }

  private static DBDocumentImpl toDBDocument(Document doc) {
    // toDBDocument is shared by the JSON, Document and bean paths, so all of them return
    // DBDocumentImpl.
    return (DBDocumentImpl) KeyValueBuilder.initFrom(doc);
  }

  public static DocumentMutation newMutation() {
    return new MutationImpl();
  }

  public static TableDescriptor newTableDescriptor() {
    return new TableDescriptorImpl();
  }

  public static TableDescriptor newTableDescriptor(Path tablePath) {
    return new TableDescriptorImpl(tablePath);
  }

  public static TableDescriptor newTableDescriptor(String tablePath) {
    // The string is wrapped in a Hadoop Path exactly as given.
    return new TableDescriptorImpl(new Path(tablePath));
  }

  public static FamilyDescriptor newFamilyDescriptor() {
    return new FamilyDescriptorImpl();
  }

  public static FamilyDescriptor newFamilyDescriptor(String familyName, String jsonPath) {
    return new FamilyDescriptorImpl().setName(familyName).setJsonFieldPath(jsonPath);
  }

  public static FamilyDescriptor newFamilyDescriptor(String familyName, FieldPath jsonPath) {
    return new FamilyDescriptorImpl().setName(familyName).setJsonFieldPath(jsonPath);
  }

  /**
   * The default family holds the whole document (path "").
   */
  public static FamilyDescriptor newDefaultFamilyDescriptor() {
    return new FamilyDescriptorImpl().setName(Constants.DEFAULT_FAMILY)
        .setJsonFieldPath(FieldPath.EMPTY);
  }

  // ---- tables

  public static AdminImpl newAdmin() throws DBException {
    // Uses the shared default Configuration.
    return newAdmin(getConf());
  }

  public static AdminImpl newAdmin(Configuration conf) throws DBException {
    return new AdminImpl(conf);
  }

  public static Table getTable(String tablePath) throws DBException {
    return getTable(new Path(tablePath));
  }

  public static Table getTable(Path tablePath) throws DBException {
    return getTable(getConf(), tablePath);
  }

  public static Table getTable(Configuration conf, Path tablePath) throws DBException {
    // Each call constructs a new table object; nothing is cached here.
    return new MapRDBTableImpl(conf, tablePath);
  }

  public static Table getIndexTable(IndexDesc indexDesc) throws DBException {
    // Index views always use the default Configuration.
    return new MapRDBIndexImpl(getConf(), indexDesc);
  }

  public static Table createTable(String tablePath) throws DBException {
    // Each of these helpers makes a new admin on the default Configuration for this one call.
    return newAdmin().createTable(tablePath);
  }

  public static void deleteTable(String tablePath) throws DBException {
    newAdmin().deleteTable(tablePath);
  }

  public static boolean tableExists(String tablePath) throws DBException {
    return newAdmin().tableExists(tablePath);
  }
}
