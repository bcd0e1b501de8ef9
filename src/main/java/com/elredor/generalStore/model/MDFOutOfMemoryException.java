package com.elredor.generalStore.model;

import ru.jallezo.mdf.impl.memory.IOutOfMemoryException;

/**
 * Signals a low-level out of memory problem somewhere in the model.
 */
public class MDFOutOfMemoryException extends MDFRuntimeException implements IOutOfMemoryException {

	/**
	 * Also implements IOutOfMemoryException, so handlers for that interface catch this exception
	 * as well.
	 */
	private static final long serialVersionUID = -2196336878122914854L;

	public MDFOutOfMemoryException(String message) {
		super(message);
	}

}
