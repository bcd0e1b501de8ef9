/*
 * Extends MDFRuntimeException with one message-only constructor and no other members apart from
 * the serialization version id.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

public class MDFMissingTimeSliceWriteTransactionException extends MDFRuntimeException {

	private static final long serialVersionUID = -7365649947418152781L;

	public MDFMissingTimeSliceWriteTransactionException(final String msg){
		super(msg);
	
	}
}
