package com.galvitor.db;

import java.util.List;

import org.apache.hadoop.fs.Path;

/**
 * The settings of a document table and its column families.
 */
public interface TableDescriptor {

  Path getPath();

  TableDescriptor setPath(String tablePath);

  TableDescriptor setPath(Path tablePath);

  boolean isInsertionOrder();

  TableDescriptor setInsertionOrder(boolean insertionOrder);

  boolean isBulkLoad();

  TableDescriptor setBulkLoad(boolean bulkLoad);

  boolean isAutoSplit();

  TableDescriptor setAutoSplit(boolean autoSplit);

  /**
   * Tablet size in MB at which a tablet is split.
   */
  long getSplitSize();

  TableDescriptor setSplitSize(long splitSizeMB);

  int getFamilyCount();

  List<FamilyDescriptor> getFamilies();

  TableDescriptor setFamilies(java.util.Collection<? extends FamilyDescriptor> families);

  TableDescriptor addFamily(FamilyDescriptor family);

  TableDescriptor clone();
}
