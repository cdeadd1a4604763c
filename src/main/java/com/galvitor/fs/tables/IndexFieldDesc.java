/*
 * Describes one index field: its name, sort order and functional flag.
 */
package com.galvitor.fs.tables;

public interface IndexFieldDesc {
	public enum Order {
		None, Asc, Desc
	}

	public String getFieldName();

	public Order getSortOrder();

	public boolean isFunctional();
}
