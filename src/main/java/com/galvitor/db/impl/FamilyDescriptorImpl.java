/*
 * Holds the settings of one column family, namely its name, JSON path, compression, in-memory flag
 * and TTL, as a mutable object whose setters return it for chaining.
 */
package com.galvitor.db.impl;

import com.galvitor.db.FamilyDescriptor;

import org.ojai.FieldPath;

public class FamilyDescriptorImpl implements FamilyDescriptor, Cloneable {
  private String name;
  /**
   * Defaults to the root path, which is the default family's path.
   */
  private FieldPath jsonPath = FieldPath.EMPTY;
  private Compression compression;
  private boolean inMemory = false;
  /**
   * Boxed so that unset (null, hasTTL false) differs from a TTL of 0; getTTL reports 0 for both.
   */
  private Long ttl;

  public FamilyDescriptorImpl() {
  }

  @Override
  public boolean hasName() {
    return name != null;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public FamilyDescriptor setName(String name) {
    this.name = name;
    return this;
  }

  @Override
  public FieldPath getJsonFieldPath() {
    return jsonPath;
  }

  @Override
  public FamilyDescriptor setJsonFieldPath(String fieldPath) {
    return setJsonFieldPath(FieldPath.parseFrom(fieldPath));
  }

  @Override
  public FamilyDescriptor setJsonFieldPath(FieldPath fieldPath) {
    this.jsonPath = fieldPath;
    return this;
  }

  @Override
  public boolean hasCompression() {
    return compression != null;
  }

  @Override
  public Compression getCompression() {
    return compression;
  }

  @Override
  public FamilyDescriptor setCompression(Compression compression) {
    this.compression = compression;
    return this;
  }

  @Override
  public boolean isInMemory() {
    return inMemory;
  }

  @Override
  public FamilyDescriptor setInMemory(boolean inMemory) {
    this.inMemory = inMemory;
    return this;
  }

  @Override
  public boolean hasTTL() {
    return ttl != null;
  }

  @Override
  public long getTTL() {
    return ttl == null ? 0 : ttl;
  }

  @Override
  public FamilyDescriptor setTTL(long ttl) {
    this.ttl = ttl;
    return this;
  }

  /**
   * Object.clone copies the fields, so the clone shares the same FieldPath and Compression
   * objects. The AssertionError cannot happen because the class is Cloneable.
   */
  @Override
  public FamilyDescriptorImpl clone() {
    try {
      return (FamilyDescriptorImpl) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public String toString() {
    // An unset name or compression prints as the text null inside the quotes.
    return "{\"name\": \"" + name + "\", \"path\": \"" + jsonPath.asPathString()
        + "\", \"compression\": \"" + compression + "\", \"inMemory\": " + inMemory
        + ", \"ttl\": " + getTTL() + "}";
  }
}
