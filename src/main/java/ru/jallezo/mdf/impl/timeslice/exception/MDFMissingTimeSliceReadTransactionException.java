/*
 * Extends MDFRuntimeException with a single message-only constructor; it holds no state beyond
 * what the base class keeps.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

public class MDFMissingTimeSliceReadTransactionException extends MDFRuntimeException {

	private static final long serialVersionUID = -729424203554656266L;
	
	public MDFMissingTimeSliceReadTransactionException(final String msg){
		super(msg);
	}

}
