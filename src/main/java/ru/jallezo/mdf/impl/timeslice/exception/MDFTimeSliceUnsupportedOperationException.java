/*
 * Unchecked UnsupportedOperationException subtype taking only a message; the serialVersionUID
 * keeps its serialized form stable.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

public class MDFTimeSliceUnsupportedOperationException extends UnsupportedOperationException {

	public MDFTimeSliceUnsupportedOperationException(String s) {
		super(s);
	}
	
	private static final long serialVersionUID = 7610138929566335217L;

}
