package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Exception thrown when a list view grows too big because the number of elements
 * would exceed the (possibly virtual as in an overriding relation) upper multiplicity
 * of the collection.
 */
public class GOutOfBoundsException extends GIllegalModelAccessException {

	private static final long serialVersionUID = 7055104678104976069L;
	
	/**
	 * Stored boxed as an Integer; callers get it back typed as Object.
	 */
	private Object _upperMultiplicity;

	/**
     * Creates a new exception. 
	 * @param message description message for the exception.
     * @param protectedObject the object accessed illegally.
     * @param upperMultiplicity the maximum amount of elements a list is allowed to hold.
     */
	public GOutOfBoundsException(String message, MDFObject protectedObject, int upperMultiplicity) {
		super(message, protectedObject);
		// The int limit is stored as an Integer, for example 5 becomes Integer.valueOf(5).
		this._upperMultiplicity = Integer.valueOf(upperMultiplicity);
	}

    /**
     * Returns the maximum amount of elements a list is allowed to hold.
     * @return maximum amount of elements a list is allowed to hold. 
     */
	public Object getUpperMultiplicity() {
		return _upperMultiplicity;
	}

}
