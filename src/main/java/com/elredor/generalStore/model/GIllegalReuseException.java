package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * The limitations in {@link ru.jallezo.mdf.ext.MDFReuseUnit} restrict which elements may be recursively reused.
 * This exception is thrown if the conditions for recursive copying described there are not met.
 */
public class GIllegalReuseException extends GIllegalModelAccessException {

	private static final long serialVersionUID = 6585684784914192208L;
	/**
	 * The root object is still recorded in the base class, though getMessage below leaves it out.
	 */
	public GIllegalReuseException(String message, MDFObject painReuseExceptionEntityRoot) {
		super(message, painReuseExceptionEntityRoot);
	}

	/**
	 * Overrides {@link GIllegalModelAccessException#getMessage()} to disregard object information.
	 * @see GIllegalModelAccessException#getMessageNoObjectInformation()
	 */
	@Override
	public String getMessage() {
		// Returns only the caller's message, with no object information added.
		return this.getMessageNoObjectInformation();
	}
}
