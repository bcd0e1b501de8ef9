package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;

/**
 * Thrown if an element with structure uplinks that are part of an outermost package
 * subsequently checked out is used in a recursive reuse operation.
 */
public class MDFReuseUnitCheckedOutException extends MDFReuseUnitConstraintViolationException {

	private static final long serialVersionUID = -3644849846467978061L;

	public MDFReuseUnitCheckedOutException(MDFReuseUnit reuseAffectedUnit, MDFObject affectedObject,
	        String message) {
		// Adds no state; it is the checked-out case of the reuse constraint violation.
		super(reuseAffectedUnit, affectedObject, message);
	}
}
