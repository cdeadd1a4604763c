/*
 * Holds the settings a table is created with: its path, the insertion-order, bulk-load and
 * auto-split flags, a split size, and its column families. Each setter returns the same object, so
 * calls can be chained. Families can be replaced all at once, added one at a time, or read back as
 * the live list, and clone gives a copy whose family list and families are separate from this one.
 */
package com.galvitor.db.impl;

import com.galvitor.db.FamilyDescriptor;
import com.galvitor.db.TableDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.fs.Path;

public class TableDescriptorImpl implements TableDescriptor, Cloneable {
  private Path path;
  /**
   * These defaults hold until a setter runs: insertion order on, bulk load off, auto split on, and
   * a split size of 4096 in the field's unit of MB.
   */
  private boolean insertionOrder = true;
  private boolean bulkLoad = false;
  private boolean autoSplit = true;
  private long splitSizeMB = 4096;
  private List<FamilyDescriptor> families = new ArrayList<>();

  public TableDescriptorImpl() {
  }

  public TableDescriptorImpl(Path path) {
    this.path = path;
  }

  @Override
  public Path getPath() {
    return path;
  }

  @Override
  public TableDescriptor setPath(String tablePath) {
    return setPath(new Path(tablePath));
  }

  @Override
  public TableDescriptor setPath(Path tablePath) {
    this.path = tablePath;
    return this;
  }

  @Override
  public boolean isInsertionOrder() {
    return insertionOrder;
  }

  @Override
  public TableDescriptor setInsertionOrder(boolean insertionOrder) {
    this.insertionOrder = insertionOrder;
    return this;
  }

  @Override
  public boolean isBulkLoad() {
    return bulkLoad;
  }

  @Override
  public TableDescriptor setBulkLoad(boolean bulkLoad) {
    this.bulkLoad = bulkLoad;
    return this;
  }

  @Override
  public boolean isAutoSplit() {
    return autoSplit;
  }

  @Override
  public TableDescriptor setAutoSplit(boolean autoSplit) {
    this.autoSplit = autoSplit;
    return this;
  }

  @Override
  public long getSplitSize() {
    return splitSizeMB;
  }

  @Override
  public TableDescriptor setSplitSize(long splitSizeMB) {
    this.splitSizeMB = splitSizeMB;
    return this;
  }

  @Override
  public int getFamilyCount() {
    return families.size();
  }

  @Override
  public List<FamilyDescriptor> getFamilies() {
    // The list itself is returned, so adding to it or removing from it changes this descriptor.
    return families;
  }

  @Override
  public TableDescriptor setFamilies(Collection<? extends FamilyDescriptor> families) {
    // The given collection is copied, so later changes to it do not reach this descriptor, and a
    // null collection throws.
    this.families = new ArrayList<>(families);
    return this;
  }

  @Override
  public TableDescriptor addFamily(FamilyDescriptor family) {
    families.add(family);
    return this;
  }

  @Override
  public TableDescriptorImpl clone() {
    try {
      // super.clone copies each field by reference, so the Path object stays shared; only the
      // family list is rebuilt, with each family cloned.
      TableDescriptorImpl c = (TableDescriptorImpl) super.clone();
      c.families = new ArrayList<>();
      for (FamilyDescriptor f : families) {
        c.families.add(f.clone());
      }
      return c;
    } catch (CloneNotSupportedException e) {
      // This cannot happen while the class implements Cloneable.
      throw new AssertionError(e);
    }
  }
}
