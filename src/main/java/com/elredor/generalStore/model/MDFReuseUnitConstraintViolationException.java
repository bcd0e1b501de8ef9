package com.elredor.generalStore.model;

import vellavex.mdf.util.ErrorObjectInfo;

import javax.jmi.reflect.ConstraintViolationException;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFReuseUnit;

/**
 * Informs about a violation of the limitations on recursive reuse.
 * Information about the affected {@link MDFReuseUnit} is kept besides the
 * affected object.
 */
public class MDFReuseUnitConstraintViolationException extends ConstraintViolationException {

	private static final long serialVersionUID = -7098386712926296706L;

	/**
	 * Kept for the reuse unit alongside the affected object, but no getter for it is shown.
	 */
	private final ErrorObjectInfo _reuseUnit;

	public MDFReuseUnitConstraintViolationException(MDFReuseUnit reuseAffectedUnit, MDFObject affectedObject, String message) {
		super(affectedObject, message);
		// The unit is stored as an ErrorObjectInfo, not as a live model object.
		this._reuseUnit = ErrorObjectInfo.createFromRefObject(reuseAffectedUnit);
	}
}
