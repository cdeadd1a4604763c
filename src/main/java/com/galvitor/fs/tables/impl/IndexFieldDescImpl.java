/*
 * Stores one index field's name, sort order and functional flag in final fields. It renders them
 * as JSON-shaped text, which IndexDescImpl's toString embeds when its lists hold this type.
 */
package com.galvitor.fs.tables.impl;

import com.galvitor.fs.tables.IndexFieldDesc;
import com.galvitor.utils.JsonUtils;

public class IndexFieldDescImpl implements IndexFieldDesc {
	private final boolean isFunctional;
	private final Order sortOrder;
	private final String fieldName;

	/**
	 * Values are stored without checks.
	 */
	public IndexFieldDescImpl(String fieldName, Order sortOrder, boolean isFunctional) {
		this.fieldName = fieldName;
		this.sortOrder = sortOrder;
		this.isFunctional = isFunctional;
	}

	@Override
	@SuppressWarnings("unused")
	public String getFieldName() {
		return fieldName;
	}

	@Override
	@SuppressWarnings("unused")
	public Order getSortOrder() {
		return sortOrder;
	}

	@Override
	@SuppressWarnings("unused")
	public boolean isFunctional() {
		return isFunctional;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("{\"fieldName\":");
		builder.append(JsonUtils.toJsonValue(fieldName));
		builder.append(", \"sortOrder\":");
		// sortOrder must not be null here, because its toString() is called directly. The enum
		// constant's name, such as Asc or None, is what gets passed to JsonUtils.
		builder.append(JsonUtils.toJsonValue(sortOrder.toString()));
		builder.append(", \"isFunctional\":");
		builder.append(isFunctional);
		builder.append('}');
		return builder.toString();
	}
}
