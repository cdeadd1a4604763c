package com.galvitor.db.index;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.galvitor.db.impl.index.IndexDescImpl;
import com.galvitor.fs.proto.Dbserver;

import java.util.Collection;
import java.util.List;

import org.ojai.JsonString;

/**
 * Index descriptor
 */
@JsonDeserialize(as = IndexDescImpl.class)
public interface IndexDesc extends JsonString {

  /**
   * Getter for list of fields involved in index
   */
  List<IndexFieldDesc> getIndexedFields();

  /**
   * @return field's values of which are included into index, but not affect rows order
   */
  Collection<IndexFieldDesc> getIncludedFields();

  /**
   * Returns true if index is hashed
   */
   boolean isHashed();

  /**
   * @return true if the index is unique
   */
   boolean isUnique();

  /**
   * @return true if the index is external
   */
   boolean isExternal();

  /**
   * @return true if the index is disabled
   */
   boolean isDisabled();

  /**
   * @return Primary table path(for both types of index)
   */
   String getPrimaryTablePath();


  /**
   * @return Fid of index
   */
   String getIndexFid();

  /**
   * @return Name of index
   */
   String getIndexName();

   String getSystem();

   String getCluster();


   String getConnectionString();

    int getNumHashPartitions();


    /**
     * Sets where index rows sort for documents that lack the field or hold null.
     * MissingAndNullFirst puts them before all other values of that field. MissingAndNullLast puts
     * them after.
     */
    enum MissingAndNullOrdering {
       /* specifies where missing and null values should be placed in sort order of index */
      MissingAndNullFirst,
      MissingAndNullLast
    }

    MissingAndNullOrdering getMissingAndNullOrdering();

    Dbserver.SIndexInfo getIndexInfo();

   /**
    * return flag if it is full index, or it creates over the condition
    */
    boolean isFullIndex();
}
