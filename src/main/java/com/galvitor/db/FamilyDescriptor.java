package com.galvitor.db;

import org.ojai.FieldPath;

/**
 * A column family of a document table: the sub-tree of the documents (JSON path) it stores and
 * its storage settings.
 */
public interface FamilyDescriptor {

  enum Compression {
    None, Off, LZ4, LZF, ZLIB
  }

  boolean hasName();

  String getName();

  FamilyDescriptor setName(String name);

  FieldPath getJsonFieldPath();

  FamilyDescriptor setJsonFieldPath(String fieldPath);

  FamilyDescriptor setJsonFieldPath(FieldPath fieldPath);

  boolean hasCompression();

  Compression getCompression();

  FamilyDescriptor setCompression(Compression compression);

  boolean isInMemory();

  FamilyDescriptor setInMemory(boolean inMemory);

  boolean hasTTL();

  long getTTL();

  /**
   * Seconds a value lives (0: forever).
   */
  FamilyDescriptor setTTL(long ttl);

  FamilyDescriptor clone();
}
