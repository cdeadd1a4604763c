/*
 * Assembles a DBDocumentImpl from nested open, fill and close calls. Each open container sits on a
 * stack, and values go into the top one. Closing a container pops it and places it into the
 * container below, under the name it was opened with. The first map opened when nothing is open
 * becomes the root, and getDocument returns it only once every container is closed.
 */
package com.galvitor.db.ojai;

import com.galvitor.db.rowcol.DBDocumentImpl;
import com.galvitor.db.rowcol.DBValueBuilderImpl.KeyValueBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.ojai.Document;

/**
 * Builds a document in order: maps and arrays are opened, filled (put by field name in a map,
 * add in an array) and closed. A field name is taken as it is, not as a path.
 */
public class DBDocumentBuilder {
  /** An open map (DBDocumentImpl) or array (List), with the name it goes under. */
  private static final class Open {
    final Object container;
    final String name;
    Open(Object container, String name) {
      this.container = container;
      this.name = name;
    }
  }

  /**
   * The innermost open container is on top; the root stays at the bottom until it is closed.
   */
  private final Deque<Open> open = new ArrayDeque<Open>();
  private DBDocumentImpl root;

  public DBDocumentBuilder() {
  }

  /**
   * The name is quoted in backticks, with inner backticks escaped, so path parsing reads it as one
   * segment rather than splitting it.
   */
  private void place(String name, Object value) {
    if (open.isEmpty()) {
      throw new IllegalStateException("No map or array is open");
    }
    Object c = open.peek().container;
    if (c instanceof DBDocumentImpl) {
      if (name == null) {
        throw new IllegalStateException("A map takes named fields (put)");
      }
      ((DBDocumentImpl) c).set("`" + name.replace("`", "\\`") + "`", KeyValueBuilder.initFromObject(value));
    } else {
      if (name != null) {
        throw new IllegalStateException("An array takes values (add)");
      }
      @SuppressWarnings("unchecked")
      List<Object> l = (List<Object>) c;
      l.add(value);
    }
  }

  public DBDocumentBuilder put(String field, Object value) {
    place(field, value);
    return this;
  }

  public DBDocumentBuilder add(Object value) {
    place(null, value);
    return this;
  }

  public DBDocumentBuilder addNewMap() {
    // A map becomes the root only when nothing is open and there is no root yet; any other map is
    // nested and is placed when it is closed.
    if (open.isEmpty() && root == null) {
      root = new DBDocumentImpl();
      open.push(new Open(root, null));
    } else {
      open.push(new Open(new DBDocumentImpl(), null));
    }
    return this;
  }

  /**
   * The parent's kind is not checked here: a named map opened inside an array fails only at
   * endMap, when place rejects the name.
   */
  public DBDocumentBuilder putNewMap(String field) {
    open.push(new Open(new DBDocumentImpl(), field));
    return this;
  }

  public DBDocumentBuilder putNewArray(String field) {
    open.push(new Open(new ArrayList<Object>(), field));
    return this;
  }

  public DBDocumentBuilder addNewArray() {
    open.push(new Open(new ArrayList<Object>(), null));
    return this;
  }

  /**
   * Fails unless the innermost open container is of the kind being closed, for example endArray
   * while a map is open. The root is not placed anywhere; it stays as the result.
   */
  private DBDocumentBuilder end(Class<?> kind) {
    if (open.isEmpty() || !kind.isInstance(open.peek().container)) {
      throw new IllegalStateException("No " + kind.getSimpleName() + " is open");
    }
    Open o = open.pop();
    if (o.container != root) {
      place(o.name, o.container);
    }
    return this;
  }

  public DBDocumentBuilder endMap() {
    return end(DBDocumentImpl.class);
  }

  public DBDocumentBuilder endArray() {
    return end(List.class);
  }

  public Document getDocument() {
    if (root == null || !open.isEmpty()) {
      throw new IllegalStateException("The document is not complete");
    }
    return root;
  }
}
