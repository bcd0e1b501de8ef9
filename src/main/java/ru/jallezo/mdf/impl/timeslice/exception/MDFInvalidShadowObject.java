/*
 * Extends MDFRuntimeException with a message-only constructor and adds no fields or behaviour of
 * its own.
 */
package ru.jallezo.mdf.impl.timeslice.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

public class MDFInvalidShadowObject extends MDFRuntimeException{

	private static final long serialVersionUID = 103687671814370362L;

	public MDFInvalidShadowObject(final String msg){
		super(msg);
	}
}
