/*
 * Holds one write's offset, length and an int data value.
 */
package com.galvitor.fs;

class WriteParams {
	public long off;
	public long len;
	public int data;
}
