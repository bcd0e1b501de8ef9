/*
 * Marks an ownership violation on a protected object. It adds nothing to its base class, whose
 * message appends the object information.
 */
package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Base class for ownership violations.
 * 
 */
public class MDFOwnershipViolationException extends GIllegalModelAccessException {

	private static final long serialVersionUID = -8533755382008292681L;

	public MDFOwnershipViolationException(String message, MDFObject protectedObject) {
		super(message, protectedObject);
	}

}
