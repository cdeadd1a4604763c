/*
 * Describes a secondary index as an immutable value: the Builder gathers indexed and included
 * field descriptors, flags, naming strings and an optional protobuf SIndexInfo, and build() hands
 * them all to the private constructor in one call. The constructor derives the missing-and-null
 * ordering from SIndexInfo when one is given and leaves it null otherwise. Getters expose the
 * stored values, toString assembles a JSON-style text by hand, and asJsonString goes through
 * MapRDBImpl.newDocument. equals and hashCode cover the same thirteen fields, so instances can
 * serve as hash keys.
 */
package com.galvitor.db.impl.index;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.index.IndexDesc;
import com.galvitor.db.index.IndexFieldDesc;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.utils.JsonUtils;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.hadoop.fs.Path;
import org.ojai.json.JsonOptions;

@SuppressWarnings("unused")
public final class IndexDescImpl implements IndexDesc {
  /**
   * Mutable collector for the descriptor; every setter returns this for chaining, and any field
   * never set keeps its Java default (false, 0 or null) when build() runs.
   */
  public static final class Builder {
    /**
     * Insertion order is kept, and List.equals is order-sensitive, so two indexes that add the
     * same fields in different orders do not compare equal.
     */
    private ImmutableList.Builder<IndexFieldDesc> indexedFieldsBuilder = ImmutableList.builder();
    private ImmutableList.Builder<IndexFieldDesc> includedFieldsBuilder = ImmutableList.builder();

    private boolean isHashed;
    private boolean isFullIndex;
    private int numHashPartitions;
    private boolean isUnique;
    private boolean isExternal;
    private boolean isDisabled;
    private Path primaryTablePath;
    private String indexFid;
    private String indexName;
    private String systemName;
    private String clusterName;
    private String connectionString;
    private Dbserver.SIndexInfo siInfo;

    /**
     * Freezes the current contents of both field builders into immutable lists; adding more fields
     * and calling build() again yields a new descriptor with longer lists while earlier results
     * stay as they were.
     */
    public IndexDescImpl build() {
      return new IndexDescImpl(indexedFieldsBuilder.build(), includedFieldsBuilder.build(),
                               isHashed, isFullIndex, numHashPartitions, isUnique, isExternal, isDisabled,
                               primaryTablePath, indexFid, indexName, systemName,
                               clusterName, connectionString, siInfo);
    }

    public Builder addIndexedField(IndexFieldDesc desc) {
      indexedFieldsBuilder.add(desc);
      return this;
    }

    /**
     * Appends a single descriptor per call, keeping insertion order like the indexed fields.
     */
    public Builder addIncludedFields(IndexFieldDesc desc) {
      includedFieldsBuilder.add(desc);
      return this;
    }

    public Builder setUnique(boolean isUnique) {
      this.isUnique = isUnique;
      return this;
    }

    public Builder setExternal(boolean isExternal) {
      this.isExternal = isExternal;
      return this;
    }

    public Builder setDisabled(boolean isDisabled) {
      this.isDisabled = isDisabled;
      return this;
    }

    public Builder setPrimaryTablePath(Path primaryTablePath) {
      this.primaryTablePath = primaryTablePath;
      return this;
    }

    public Builder setIndexFid(String indexFid) {
      this.indexFid = indexFid;
      return this;
    }

    public Builder setIndexName(String indexName) {
      this.indexName = indexName;
      return this;
    }

    public Builder setSystemName(String systemName) {
      this.systemName = systemName;
      return this;
    }

    public Builder setClusterName(String clusterName) {
      this.clusterName = clusterName;
      return this;
    }

    public Builder setConnectionString(String connectionString) {
      this.connectionString = connectionString;
      return this;
    }

    /**
     * The partition count is kept only for a hashed index: setHashed(true, 8) stores 8, while
     * setHashed(false, 8) stores 0, so a non-hashed descriptor built here reports zero partitions
     * whatever count was passed.
     */
    public Builder setHashed(boolean isHashed, int numHashPartitions) {
      this.isHashed = isHashed;
      if (isHashed) {
        this.numHashPartitions = numHashPartitions;
      } else {
        this.numHashPartitions = 0;
      }

      return this;
    }

    /**
     * Only this value drives missingAndNullOrdering; leaving it unset makes the built descriptor
     * report a null ordering.
     */
    public Builder setSIndexInfo(Dbserver.SIndexInfo siInfo) {
      this.siInfo = siInfo;
      return this;
    }

    public Builder setFullIndex(boolean fullIndex) {
      this.isFullIndex = fullIndex;
      return this;
    }
  }

  private final List<IndexFieldDesc> indexedFields;
  private final Collection<IndexFieldDesc> includedFields;

  private final boolean hashed;
  /*
   * Indicates whether a secondary index contains all the rows from the primaryTable or not.
   *
   * +:- <b>false</b>, if it's a non-full index. In other words index contains only those rows for which
   *                   every indexed field has atleast one index term present in the index.
   *
   * +:- <b>true</b>, if it's a full index. In other words index contains all the rows of the primary table
   *                  regardless of if any indexed field has atleast one index term or not.
   *
   */
  private final boolean fullIndex;
  /**
   * Zero unless the Builder received hashed as true together with a count.
   */
  private final int numHashPartitions;

  private final boolean unique;
  private final boolean external;
  private final boolean disabled;
  private final Path primaryTablePath;
  private final String indexFid;
  private final String indexName;
  private final String system;
  private final String cluster;
  private final String connectionString;

  /**
   * Derived in the constructor from siInfo rather than supplied by the Builder.
   */
  private final MissingAndNullOrdering missingAndNullOrdering;
  private final Dbserver.SIndexInfo siInfo;

  private IndexDescImpl(List<IndexFieldDesc> indexedFields,
                        Collection<IndexFieldDesc> includedFields,
                        boolean isHashed,
                        boolean isFullIndex,
                        int numHashPartitions,
                        boolean isUnique,
                        boolean isExternal,
                        boolean isDisabled,
                        Path tablePath,
                        String indexFid,
                        String indexName,
                        String systemName,
                        String clusterName,
                        String connectionString,
                        Dbserver.SIndexInfo siInfo) {
    this.indexedFields = indexedFields;
    this.includedFields = includedFields;
    this.hashed = isHashed;
    this.fullIndex = isFullIndex;
    this.numHashPartitions = numHashPartitions;
    this.unique = isUnique;
    this.external = isExternal;
    this.disabled = isDisabled;
    this.primaryTablePath = tablePath;
    this.indexFid = indexFid;
    this.indexName = indexName;
    this.system = systemName;
    this.cluster = clusterName;
    this.connectionString = connectionString;
    this.siInfo = siInfo;
    // The ordering is decoded once here; a null siInfo skips the conversion, and an unrecognised
    // proto value makes construction fail with AssertionError.
    this.missingAndNullOrdering = (siInfo == null) ? null: missingAndNullOrderingFromProto(siInfo);
  }

  /**
   * Maps the two protobuf constants one-to-one onto this API's enum; any other constant falls to
   * default and throws.
   */
  private MissingAndNullOrdering missingAndNullOrderingFromProto(Dbserver.SIndexInfo siInfo) {
    switch (siInfo.getMissingAndNullOrdering()) {
    case MissingAndNullFirst:
      return MissingAndNullOrdering.MissingAndNullFirst;
    case MissingAndNullLast:
      return MissingAndNullOrdering.MissingAndNullLast;
    default:
      throw new AssertionError("Invalid null-ordering: " + siInfo.getMissingAndNullOrdering());
    }
  }

  public List<IndexFieldDesc> getIndexedFields() {
    return indexedFields;
  }

  public Collection<IndexFieldDesc> getIncludedFields() {
    return includedFields;
  }

  public boolean isHashed() {
    return hashed;
  }

  public int getNumHashPartitions() {
    return numHashPartitions;
  }

  public boolean isUnique() {
    return unique;
  }

  public boolean isExternal() {
    return external;
  }

  public boolean isDisabled() {
    return disabled;
  }

  /**
   * Requires a path to be set: a null primaryTablePath, as from the no-arg constructor or a
   * Builder without setPrimaryTablePath, throws NullPointerException here.
   */
  public String getPrimaryTablePath() {
    return primaryTablePath.toString();
  }

  public String getIndexFid() {
    return indexFid;
  }

  public String getIndexName() {
    return indexName;
  }

  public @JsonIgnore Dbserver.SIndexInfo getIndexInfo() {
    return siInfo;
  }

  public boolean isFullIndex() {
    return fullIndex;
  }

  public String getSystem() {
    return system;
  }

  public String getCluster() {
    return cluster;
  }

  public String getConnectionString() {
    return connectionString;
  }

  public MissingAndNullOrdering getMissingAndNullOrdering() {
    return missingAndNullOrdering;
  }

  @Override
  public String toString() {
    // Field descriptors are rendered by their own toString and the path by Path's, while strings
    // go through JsonUtils.toJsonValue for quoting; hashed, numHashPartitions, fullIndex and
    // indexFid do not appear in this text.
    return "{"
        + "\"indexedFields\":" + indexedFields + ", "
        + "\"includedFields\":" + includedFields + ", "
        + "\"isUnique\":" + unique + ", "
        + "\"isExternal\":" + external + ", "
        + "\"isDisabled\":" + disabled + ", "
        + "\"missingAndNullOrdering\":" + JsonUtils.toJsonValue(missingAndNullOrdering == null ? null : missingAndNullOrdering.toString()) + ", "
        + "\"primaryTablePath\":" + primaryTablePath + ", "
        + "\"indexName\":" + JsonUtils.toJsonValue(indexName) + ", "
            + "\"systemName\":" + JsonUtils.toJsonValue(system) + ", "
            + "\"clusterName\":" + JsonUtils.toJsonValue(cluster) + ", "
            + "\"connectionString\":" + JsonUtils.toJsonValue(connectionString)
        + "}";
  }

  /**
   * Output follows MapRDBImpl.newDocument's conversion of this object, not the hand-built text of
   * toString.
   */
  public String asJsonString() {
    return MapRDBImpl.newDocument(this).asJsonString();
  }

  public String asJsonString(JsonOptions options) {
    return MapRDBImpl.newDocument(this).asJsonString(options);
  }

  /**
   * Compares each field null-safely; fullIndex, siInfo and missingAndNullOrdering take no part, so
   * two descriptors differing only in those are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    IndexDescImpl other = (IndexDescImpl) obj;
    if (cluster == null) {
      if (other.cluster != null) {
        return false;
      }
    } else if (!cluster.equals(other.cluster)) {
      return false;
    }
    if (connectionString == null) {
      if (other.connectionString != null) {
        return false;
      }
    } else if (!connectionString.equals(other.connectionString)) {
      return false;
    }
    // For lists from the Builder this is ImmutableList equality, element by element in order.
    if (includedFields == null) {
      if (other.includedFields != null) {
        return false;
      }
    } else if (!includedFields.equals(other.includedFields)) {
      return false;
    }
    if (disabled != other.disabled) {
      return false;
    }
    if (external != other.external) {
      return false;
    }
    if (hashed != other.hashed) {
      return false;
    }
    if (indexFid == null) {
      if (other.indexFid != null) {
        return false;
      }
    } else if (!indexFid.equals(other.indexFid)) {
      return false;
    }
    if (indexName == null) {
      if (other.indexName != null) {
        return false;
      }
    } else if (!indexName.equals(other.indexName)) {
      return false;
    }
    if (indexedFields == null) {
      if (other.indexedFields != null) {
        return false;
      }
    } else if (!indexedFields.equals(other.indexedFields)) {
      return false;
    }
    // Through the Builder, non-hashed descriptors always carry 0 here, so this check only
    // separates hashed ones.
    if (numHashPartitions != other.numHashPartitions) {
      return false;
    }
    if (primaryTablePath == null) {
      if (other.primaryTablePath != null) {
        return false;
      }
    } else if (!primaryTablePath.equals(other.primaryTablePath)) {
      return false;
    }
    if (system == null) {
      if (other.system != null) {
        return false;
      }
    } else if (!system.equals(other.system)) {
      return false;
    }
    if (unique != other.unique) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Hashes exactly the thirteen fields that equals compares, so equal descriptors yield equal
    // hash codes.
    return Objects.hash(cluster, connectionString, includedFields, disabled, external, hashed,
        indexFid, indexName, indexedFields, numHashPartitions, primaryTablePath, system, unique);
  }

  /**
   * Produces null field lists and strings, every boolean true, zero partitions and no ordering;
   * getIndexedFields returns null and getPrimaryTablePath throws on such an instance.
   */
  public IndexDescImpl() {
    this(null /* indexedFields */,
            null /* includedFields */,
            true /* hashed */,
            true /* fullIndex */,
            0 /* numHashPartitions */,
            true /* unique */,
            true /* external */,
            true /* disabled */,
            null /* primaryTablePath */,
            null /* indexFid */,
            null /* indexName */,
            null /* systemName */,
            null /* clusterName */,
            null /* connectionString */,
            null /* siInfo */);
  }
}
