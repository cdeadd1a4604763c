/*
 * Checked exception that adopts another exception's message and cause.
 */
package com.galvitor.fs.cldb;

public class InvalidFilterException extends Exception {
	public static final long serialVersionUID = 10L;

	public InvalidFilterException(Exception e) {
		// The cause chain skips e itself.
		super(e.getMessage(),  e.getCause());
	}
}
