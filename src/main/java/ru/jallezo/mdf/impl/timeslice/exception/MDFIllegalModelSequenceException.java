/*
 * Unchecked IllegalArgumentException subtype built from a message alone, so callers need not
 * declare it.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

public class MDFIllegalModelSequenceException extends IllegalArgumentException{

	private static final long serialVersionUID = -1849939531593140831L;

	public MDFIllegalModelSequenceException(final String s) {
		super(s);
	}
}
