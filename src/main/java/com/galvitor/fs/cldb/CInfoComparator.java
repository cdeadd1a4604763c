/*
 * Orders SortedConInfo objects by ascending cid, and treats identical or equal objects as tied.
 */
package com.galvitor.fs.cldb;

import java.util.Comparator;

class CInfoComparator<T> implements Comparator<SortedConInfo> {

	@Override
	public int compare(SortedConInfo c1, SortedConInfo c2) {
		int cmp = 0;
		if (c1 == c2) return 0;
		if (c1.equals(c2)) return 0;
		// A cid of 3 against 5 gives -2, which places c1 first.
		cmp = c1.cid - c2.cid;
		
		return cmp;
	}
}
