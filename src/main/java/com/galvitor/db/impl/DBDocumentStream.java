/*
 * Streams the rows of a table or index scan as documents, fetching them from the scanner in
 * batches of 64 and skipping every row the scan's condition rejects. The single iterator made by
 * documents() holds the read position, so iterator, streamTo and documentReaders all share it, and
 * iterator may be taken only once. Index rows are decoded with the index's field list, and table
 * rows with the table's family maps. close stops the scanner and ends any further iteration.
 */
package com.galvitor.db.impl;

import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.jni.MapRResult;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.ojai.Document;
import org.ojai.DocumentListener;
import org.ojai.DocumentReader;
import org.ojai.DocumentStream;
import org.ojai.FieldPath;
import org.ojai.exceptions.StreamInUseException;
import org.ojai.store.QueryCondition;

/**
 * The documents of a table scan, read row by row as the stream is walked; rows that do not meet
 * the scan's condition are passed over. A stream can be walked once: a table writing the stream
 * reads it through documents(), and the one iterator goes on with the documents it left.
 */
public class DBDocumentStream implements DocumentStream {
  private static final int ROWS_PER_CALL = 64;

  private final MapRResultScanner scanner;
  private final boolean excludeId;
  private final BaseJsonTable table;
  private final QueryCondition condition;
  private final String[] paths;
  /**
   * Set by iterator() only; documents() leaves it alone, so a caller of documents() resumes the
   * shared iterator even after iterator() was taken.
   */
  private boolean used;
  private boolean closed;
  private Iterator<Document> rows;

  public DBDocumentStream(MapRResultScanner scanner, boolean excludeId, BaseJsonTable table) {
    this(scanner, excludeId, table, null, null);
  }

  public DBDocumentStream(MapRResultScanner scanner, boolean excludeId, BaseJsonTable table,
                          Collection<FieldPath> condPaths, String[] paths) {
    this.scanner = scanner;
    this.excludeId = excludeId;
    this.table = table;
    // The condition is read from the scan itself, so rows are checked against the same condition
    // the scan was opened with.
    this.condition = scanner.getScan().condition;
    this.paths = paths;
  }

  @Override
  public synchronized Iterator<Document> iterator() {
    if (used) {
      throw new StreamInUseException("An iterator has already been returned for this stream");
    }
    used = true;
    return documents();
  }

  /** The documents from where reading stopped. */
  synchronized Iterator<Document> documents() {
    if (rows != null) {
      return rows;
    }
    return rows = new Iterator<Document>() {
      private final List<MapRResult> batch = new ArrayList<MapRResult>();
      private int pos;
      private boolean end;
      private Document next;

      public boolean hasNext() {
        // Loops because a row failing the condition decodes to null; it keeps decoding or
        // refilling until it finds a document, the scanner runs out, or the stream is closed.
        while (next == null && !closed && (pos < batch.size() || !end)) {
          if (pos == batch.size()) {
            fill();
            continue;
          }
          next = toDocument(batch.get(pos++));
        }
        return next != null;
      }

      private void fill() {
        batch.clear();
        pos = 0;
        try {
          // Asks for up to 64 rows; a result with null bufBytes marks the end, and rows before it
          // in the same call are still kept.
          for (MapRResult r : scanner.nextRows(ROWS_PER_CALL)) {
            if (r.bufBytes == null) {
              end = true;
              break;
            }
            batch.add(r);
          }
        } catch (IOException e) {
          throw new DBException("Scan of table " + table.getPath() + " failed", e);
        }
        // This is the stream's own close, so the scanner is released as soon as it is drained, and
        // hasNext returns false from then on.
        if (end && batch.isEmpty()) {
          close();
        }
      }

      public Document next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        Document d = next;
        next = null;
        return d;
      }

      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  /** The row as a document, or null when it does not meet the condition. */
  private Document toDocument(MapRResult r) {
    Map<Integer, ByteBuffer> fams = MapRDBTableImplHelper.familyBuffers(r);
    // The row key is the first keyLength bytes of the result buffer.
    byte[] key = new byte[r.keyLength];
    System.arraycopy(r.bufBytes, 0, key, 0, r.keyLength);
    if (table instanceof MapRDBIndexImpl) {
      MapRDBIndexImpl index = (MapRDBIndexImpl) table;
      DBDocumentImpl doc = RowcolCodec.decodeIndexData(fams, Constants.DEFAULT_FAMILY_MAP,
          Constants.DEFAULT_NAME_MAP, index.getFpIdxTofpMap(), ByteBuffer.wrap(key), false,
          index.getIndexedFieldList(), false, false, false, null, index, null);
      // The condition is tested on a decode that keeps _id, so a condition on _id still works when
      // excludeId is set; the index row is decoded again only when the id must be dropped.
      if (!DocumentServer.matches(condition, doc, key)) {
        return null;
      }
      if (excludeId) {
        doc = RowcolCodec.decodeIndexData(fams, Constants.DEFAULT_FAMILY_MAP,
            Constants.DEFAULT_NAME_MAP, index.getFpIdxTofpMap(), ByteBuffer.wrap(key), excludeId,
            index.getIndexedFieldList(), false, false, false, null, index, null);
      }
      return paths == null ? doc : project(doc, paths, excludeId);
    }
    if (condition == null) {
      return RowcolCodec.decode(fams, table.getJsonPathMap(), table.getIdToCFNameMap(),
          ByteBuffer.wrap(key), excludeId, false, false, false, paths, null);
    }
    // A full decode, with no projection and no id exclusion, lets the condition read fields the
    // caller did not ask for; a matching row is then decoded a second time for the caller.
    DBDocumentImpl full = RowcolCodec.decode(fams, table.getJsonPathMap(), table.getIdToCFNameMap(),
        ByteBuffer.wrap(key), false, false, false, false, null, null);
    if (!DocumentServer.matches(condition, full, key)) {
      return null;
    }
    return RowcolCodec.decode(fams, table.getJsonPathMap(), table.getIdToCFNameMap(),
        ByteBuffer.wrap(key), excludeId, false, false, false, paths, null);
  }

  /** The document with only the given paths (and its _id unless excluded). */
  static DBDocumentImpl project(DBDocumentImpl doc, String[] paths, boolean excludeId) {
    DBDocumentImpl out = new DBDocumentImpl();
    if (!excludeId && doc.getId() != null) {
      out.setId(doc.getId());
    }
    for (String p : paths) {
      FieldPath fp = FieldPath.parseFrom(p);
      // An empty path asks for the whole document, so the original is returned as is, with _id
      // kept even when excludeId is set.
      if (fp.equals(FieldPath.EMPTY)) {
        return doc;
      }
      // Missing paths are left out rather than set to null.
      if (doc.getValue(fp) != null) {
        out.set(fp, doc.getValue(fp));
      }
    }
    return out;
  }

  @Override
  public void streamTo(DocumentListener listener) {
    try {
      // Walking this calls iterator(), so the stream counts as used. A listener returning false
      // stops early but still gets eos; an exception goes to failed and eos is not sent. The
      // stream is closed in every case.
      for (Document d : this) {
        if (!listener.documentArrived(d)) {
          break;
        }
      }
    } catch (Exception e) {
      listener.failed(e);
      return;
    } finally {
      close();
    }
    listener.eos();
  }

  @Override
  public Iterable<DocumentReader> documentReaders() {
    // Taken at once, so the stream is used when this method is called, not when the Iterable is
    // walked; every iterator of the result reads the same underlying one.
    final Iterator<Document> it = iterator();
    return new Iterable<DocumentReader>() {
      public Iterator<DocumentReader> iterator() {
        return new Iterator<DocumentReader>() {
          public boolean hasNext() {
            return it.hasNext();
          }

          public DocumentReader next() {
            return it.next().asReader();
          }

          public void remove() {
            throw new UnsupportedOperationException();
          }
        };
      }
    };
  }

  @Override
  public synchronized void close() {
    // Idempotent: only the first call closes the scanner.
    if (!closed) {
      closed = true;
      scanner.close();
    }
  }
}
