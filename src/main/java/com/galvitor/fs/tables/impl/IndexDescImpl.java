/*
 * Holds an index definition in final fields, assembled through the nested Builder. Builder
 * collects indexed and covered fields in Guava list builders and keeps flags and names in plain
 * fields, and build() hands everything to the private constructor. The getters return what was
 * stored. toString writes all of it as JSON-shaped text and leaves the field lists to their
 * elements' own toString.
 */
package com.galvitor.fs.tables.impl;

import com.google.common.collect.ImmutableList;
import com.galvitor.fs.tables.IndexDesc;
import com.galvitor.fs.tables.IndexFieldDesc;
import com.galvitor.utils.JsonUtils;

import java.util.Collection;
import java.util.List;

public final class IndexDescImpl implements IndexDesc {
	private final List<IndexFieldDesc> indexedFields;
	private final Collection<IndexFieldDesc> coveredFields;
	private final boolean isUnique;
	private final boolean isExternal;
	private final boolean isDisabled;
	private final String indexName;
	private final String systemName;
	private final String clusterName;
	private final String connectionString;

	/**
	 * Flags left unset stay false and names stay null. build() may be called repeatedly; the list
	 * builders are never cleared, so each call captures everything added so far.
	 */
	public static final class Builder {
		@SuppressWarnings("unused")
		private ImmutableList.Builder<IndexFieldDesc> indexedFieldsBuilder = ImmutableList.builder();
		@SuppressWarnings("unused")
		private ImmutableList.Builder<IndexFieldDesc> coveredFieldsBuilder = ImmutableList.builder();
		@SuppressWarnings("unused")
		private boolean isUnique;
		@SuppressWarnings("unused")
		private boolean isExternal;
		@SuppressWarnings("unused")
		private boolean isDisabled;
		@SuppressWarnings("unused")
		private String indexName;
		@SuppressWarnings("unused")
		private String systemName;
		@SuppressWarnings("unused")
		private String clusterName;
		@SuppressWarnings("unused")
		private String connectionString;

		public IndexDescImpl build() {
			// Each call makes fresh immutable lists, so adding fields to this builder later does
			// not change an IndexDescImpl that was already built.
			return new IndexDescImpl(indexedFieldsBuilder.build(), coveredFieldsBuilder.build(), isUnique, isExternal,
					isDisabled, indexName, systemName, clusterName, connectionString);
		}

		public Builder addIndexedField(IndexFieldDesc desc) {
			// Indexed fields keep insertion order, and duplicates are kept. Guava's list builder
			// rejects a null desc with a NullPointerException.
			indexedFieldsBuilder.add(desc);
			return this;
		}

		public Builder addCoveredFields(IndexFieldDesc desc) {
			// Adds a single covered field per call. Covered fields also keep insertion order and
			// are stored as an immutable list behind the Collection type.
			coveredFieldsBuilder.add(desc);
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
	}

	/**
	 * Private, so instances come only from Builder.build(). The collections are stored as passed;
	 * the builder passes immutable lists.
	 */
	private IndexDescImpl(List<IndexFieldDesc> indexedFields, Collection<IndexFieldDesc> coveredFields,
			boolean isUnique, boolean isExternal, boolean isDisabled, String indexName, String systemName,
			String clusterName, String connectionString) {
		this.indexedFields = indexedFields;
		this.coveredFields = coveredFields;
		this.isUnique = isUnique;
		this.isExternal = isExternal;
		this.isDisabled = isDisabled;
		this.indexName = indexName;
		this.systemName = systemName;
		this.clusterName = clusterName;
		this.connectionString = connectionString;
	}

	@Override
	@SuppressWarnings("unused")
	public List<IndexFieldDesc> getIndexedFields() {
		return indexedFields;
	}

	@Override
	@SuppressWarnings("unused")
	public Collection<IndexFieldDesc> getCoveredFields() {
		return coveredFields;
	}

	@Override
	@SuppressWarnings("unused")
	public boolean isUnique() {
		return isUnique;
	}

	@Override
	@SuppressWarnings("unused")
	public boolean isExternal() {
		return isExternal;
	}

	@Override
	@SuppressWarnings("unused")
	public boolean isDisabled() {
		return isDisabled;
	}

	@Override
	@SuppressWarnings("unused")
	public String getIndexName() {
		return indexName;
	}

	@Override
	@SuppressWarnings("unused")
	public String getSystem() {
		return systemName;
	}

	@Override
	@SuppressWarnings("unused")
	public String getCluster() {
		return clusterName;
	}

	@Override
	@SuppressWarnings("unused")
	public String getConnectionString() {
		return connectionString;
	}

	@Override
	public String toString() {
		// With one Asc indexed field, this yields text shaped like
		// {"indexedFields":[{"fieldName":..., "sortOrder":..., "isFunctional":false}],
		// "coveredFields":[], "isUnique":false, ...}, where the brackets and the commas between
		// elements come from the list's toString.
		StringBuilder builder = new StringBuilder();
		builder.append("{\"indexedFields\":");
		// The lists go through their own toString, so each element's text depends on its
		// IndexFieldDesc implementation, not on JsonUtils.
		builder.append(indexedFields);
		builder.append(", \"coveredFields\":");
		builder.append(coveredFields);
		builder.append(", \"isUnique\":");
		builder.append(isUnique);
		builder.append(", \"isExternal\":");
		builder.append(isExternal);
		builder.append(", \"isDisabled\":");
		builder.append(isDisabled);
		builder.append(", \"indexName\":");
		// String values pass through JsonUtils.toJsonValue, while the booleans are appended bare
		// as true or false.
		builder.append(JsonUtils.toJsonValue(indexName));
		builder.append(", \"systemName\":");
		builder.append(JsonUtils.toJsonValue(systemName));
		builder.append(", \"clusterName\":");
		builder.append(JsonUtils.toJsonValue(clusterName));
		builder.append(", \"connectionString\":");
		builder.append(JsonUtils.toJsonValue(connectionString));
		builder.append('}');
		return builder.toString();
	}
}
