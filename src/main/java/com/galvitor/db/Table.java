/*
 * Declares every operation on one document table. It covers reads by id in String, ByteBuffer or
 * Value form, scans with an optional condition and field projection, plain and conditional writes,
 * numeric increments, and per-object options, flushing and closing. Most calls throw DBException,
 * while those taking a DocumentStream throw MultiOpException. The listener forms of findById
 * return nothing and declare no checked exception.
 */
package com.galvitor.db;

import com.galvitor.db.exceptions.DBException;

import java.io.Closeable;
import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.Path;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.Value;
import org.ojai.store.DocumentMutation;
import org.ojai.store.OpListener;
import org.ojai.store.QueryCondition;
import org.ojai.store.exceptions.MultiOpException;

/**
 * A document table: documents stored under their _id, read by id or by scans with a condition,
 * written by insert, replace, update (mutations) and delete.
 */
public interface Table extends Closeable {

  /**
   * Options are switched with setOption and read back, as a Value, with getOption.
   */
  enum TableOption {
    /** Leave the _id field out of returned documents. */
    EXCLUDEID,
    /** Buffer writes on the client until flush() (or the buffer fills). */
    BUFFERWRITE
  }

  String getName();

  Path getPath();

  MetaTable getMetaTable() throws DBException;

  TabletInfo[] getTabletInfos() throws DBException;

  TabletInfo[] getTabletInfos(QueryCondition condition) throws DBException;

  /**
   * Returns a Table so option calls can be chained, e.g. setOption(TableOption.EXCLUDEID,
   * true).setOption(TableOption.BUFFERWRITE, true).
   */
  Table setOption(TableOption option, boolean value);

  Value getOption(TableOption option);

  /**
   * Pairs with BUFFERWRITE: call it wherever buffered writes must reach the table.
   */
  void flush() throws DBException;

  /**
   * Overrides Closeable.close and narrows its thrown type from IOException to DBException, so
   * callers need not catch IOException.
   */
  @Override
  void close() throws DBException;

  /**
   * Scans: with no condition every document is returned, and with paths only the listed fields of
   * each; results come back as a DocumentStream.
   */
  DocumentStream find() throws DBException;

  DocumentStream find(String... paths) throws DBException;

  DocumentStream find(FieldPath... paths) throws DBException;

  DocumentStream find(QueryCondition condition) throws DBException;

  DocumentStream find(QueryCondition condition, String... paths) throws DBException;

  DocumentStream find(QueryCondition condition, FieldPath... paths) throws DBException;

  /**
   * Point reads by _id, with the id as a String, ByteBuffer or Value, each optionally with a
   * condition, a field projection, or both.
   */
  Document findById(String id) throws DBException;
  Document findById(ByteBuffer id) throws DBException;
  Document findById(Value id) throws DBException;
  Document findById(ByteBuffer id, FieldPath... fields) throws DBException;
  Document findById(ByteBuffer id, QueryCondition c) throws DBException;
  Document findById(ByteBuffer id, QueryCondition c, FieldPath... fields) throws DBException;
  Document findById(ByteBuffer id, QueryCondition c, String... paths) throws DBException;
  Document findById(ByteBuffer id, String... paths) throws DBException;
  Document findById(String id, FieldPath... fields) throws DBException;
  Document findById(String id, QueryCondition c) throws DBException;
  Document findById(String id, QueryCondition c, FieldPath... fields) throws DBException;
  Document findById(String id, QueryCondition c, String... paths) throws DBException;
  Document findById(String id, String... paths) throws DBException;
  Document findById(Value id, FieldPath... fields) throws DBException;
  Document findById(Value id, QueryCondition c) throws DBException;
  Document findById(Value id, QueryCondition c, FieldPath... fields) throws DBException;
  Document findById(Value id, QueryCondition c, String... paths) throws DBException;
  Document findById(Value id, String... paths) throws DBException;
  /**
   * Conditional writes return a boolean telling whether the delete, mutation or replace was
   * applied under the condition.
   */
  boolean checkAndDelete(ByteBuffer id, QueryCondition condition) throws DBException;
  boolean checkAndDelete(String id, QueryCondition condition) throws DBException;
  boolean checkAndMutate(ByteBuffer id, QueryCondition condition, DocumentMutation m) throws DBException;
  boolean checkAndMutate(String id, QueryCondition condition, DocumentMutation m) throws DBException;
  boolean checkAndReplace(ByteBuffer id, QueryCondition condition, Document r) throws DBException;
  boolean checkAndReplace(String id, QueryCondition condition, Document r) throws DBException;
  /**
   * Deletes by id or by the key taken from a given document. The DocumentStream forms delete many
   * documents and report their failures together as a MultiOpException.
   */
  void delete(ByteBuffer id) throws DBException;
  void delete(Document r) throws DBException;
  void delete(Document r, FieldPath fieldAsKey) throws DBException;
  void delete(Document r, String fieldAsKey) throws DBException;
  void delete(DocumentStream rs) throws MultiOpException;
  void delete(DocumentStream rs, FieldPath fieldAsKey) throws MultiOpException;
  void delete(DocumentStream rs, String fieldAsKey) throws MultiOpException;
  void delete(String id) throws DBException;
  /**
   * Asynchronous point reads: they return void and declare no checked exception, so the result or
   * the failure can only arrive through the OpListener.
   */
  void findById(OpListener listener, ByteBuffer id);
  void findById(OpListener listener, ByteBuffer id, FieldPath... fields);
  void findById(OpListener listener, ByteBuffer id, QueryCondition c);
  void findById(OpListener listener, ByteBuffer id, QueryCondition c, FieldPath... fields);
  void findById(OpListener listener, ByteBuffer id, QueryCondition c, String... paths);
  void findById(OpListener listener, ByteBuffer id, String... paths);
  void findById(OpListener listener, String id);
  void findById(OpListener listener, String id, FieldPath... fields);
  void findById(OpListener listener, String id, QueryCondition c);
  void findById(OpListener listener, String id, QueryCondition c, FieldPath... fields);
  void findById(OpListener listener, String id, QueryCondition c, String... paths);
  void findById(OpListener listener, String id, String... paths);
  /**
   * Adds inc to the numeric field named field of the document with that id; there is one overload
   * for each numeric type, from byte to BigDecimal.
   */
  void increment(ByteBuffer id, String field, BigDecimal inc) throws DBException;
  void increment(ByteBuffer id, String field, byte inc) throws DBException;
  void increment(ByteBuffer id, String field, double inc) throws DBException;
  void increment(ByteBuffer id, String field, float inc) throws DBException;
  void increment(ByteBuffer id, String field, int inc) throws DBException;
  void increment(ByteBuffer id, String field, long inc) throws DBException;
  void increment(ByteBuffer id, String field, short inc) throws DBException;
  void increment(String id, String field, BigDecimal inc) throws DBException;
  void increment(String id, String field, byte inc) throws DBException;
  void increment(String id, String field, double inc) throws DBException;
  void increment(String id, String field, float inc) throws DBException;
  void increment(String id, String field, int inc) throws DBException;
  void increment(String id, String field, long inc) throws DBException;
  void increment(String id, String field, short inc) throws DBException;
  /**
   * insert writes a new document. The fieldAsKey forms name the field that holds its key, and the
   * stream forms do this for each document of the stream.
   */
  void insert(ByteBuffer id, Document r) throws DBException;
  void insert(Document r) throws DBException;
  void insert(Document r, FieldPath fieldAsKey) throws DBException;
  void insert(Document r, String fieldAsKey) throws DBException;
  void insert(DocumentStream rs) throws MultiOpException;
  void insert(DocumentStream rs, FieldPath fieldAsKey) throws MultiOpException;
  void insert(DocumentStream rs, String fieldAsKey) throws MultiOpException;
  void insert(String id, Document r) throws DBException;
  /**
   * insertOrReplace writes the document whether or not one with the same key is already stored.
   */
  void insertOrReplace(ByteBuffer id, Document r) throws DBException;
  void insertOrReplace(Document r) throws DBException;
  void insertOrReplace(Document r, FieldPath fieldAsKey) throws DBException;
  void insertOrReplace(Document r, String fieldAsKey) throws DBException;
  void insertOrReplace(DocumentStream rs) throws MultiOpException;
  void insertOrReplace(DocumentStream rs, FieldPath fieldAsKey) throws MultiOpException;
  void insertOrReplace(DocumentStream rs, String fieldAsKey) throws MultiOpException;
  void insertOrReplace(String id, Document r) throws DBException;
  /**
   * replace overwrites the document stored under the key, with the same id, fieldAsKey and stream
   * forms as insert.
   */
  void replace(ByteBuffer id, Document r) throws DBException;
  void replace(Document r) throws DBException;
  void replace(Document r, FieldPath fieldAsKey) throws DBException;
  void replace(Document r, String fieldAsKey) throws DBException;
  void replace(DocumentStream rs) throws MultiOpException;
  void replace(DocumentStream rs, FieldPath fieldAsKey) throws MultiOpException;
  void replace(DocumentStream rs, String fieldAsKey) throws MultiOpException;
  void replace(String id, Document r) throws DBException;
  /**
   * update applies the operations of a DocumentMutation to the document with that id.
   */
  void update(ByteBuffer id, DocumentMutation m) throws DBException;
  void update(String id, DocumentMutation m) throws DBException;
}
