/*
 * Describes an index as read-only values: its ordered indexed fields, its covered fields, unique,
 * external and disabled flags, its name, and the system, cluster and connection string it belongs
 * to.
 */
package com.galvitor.fs.tables;

import java.util.Collection;
import java.util.List;

/*
 * Represents an index definition.
 * 
 * Can be constructed using IndexDescImpl.Builder
 */
@SuppressWarnings("unused")
public interface IndexDesc {
	public List<IndexFieldDesc> getIndexedFields();

	public Collection<IndexFieldDesc> getCoveredFields();

	public boolean isUnique();

	public boolean isExternal();

	public boolean isDisabled();

	public String getIndexName();

	public String getSystem();

	public String getCluster();

	public String getConnectionString();
}
