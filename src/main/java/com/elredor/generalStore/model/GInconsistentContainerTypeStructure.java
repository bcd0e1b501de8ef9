package com.elredor.generalStore.model;

import vellavex.core.mm.container.MContainerType;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when there is e.g. too short array in the data structure model.
 * 
 * Note, that structurally malformed byte[] arrays might be represented by a 
 * corresponding {@link MContainerType} object without a length attribute.
 */
public class GInconsistentContainerTypeStructure extends GIllegalModelAccessException {
	
	/**
	 * May be bound to an element of an array rather than the array itself, as the constructor
	 * documentation says.
	 */
	private MContainerType<?> _inconsistentContainerType;

	/**
	 * Creates a new exception.
	 * @param message description message for the exception. 
	 * @param protectedObject the accessed object, which is not allowed to access.
	 * @param containerType the {@link MContainerType} with the inconsistency.
	 *                      A container type may be bound to an element of e.g. an array
	 *                      instead of an actual array object, The container type element
	 *                      with the inconsistent structure..
	 */
	public GInconsistentContainerTypeStructure(String message, MDFObject protectedObject,
			                                   MContainerType<?> containerType) {
		// Delegates with no cause.
		this(message, protectedObject, containerType, null);
	}

	/**
	 * Creates a new exception.
	 * @param message description message for the exception. 
	 * @param cause the underlying root cause of the exception.
	 * @param protectedObject the accessed object, which is not allowed to access.
	 * @param containerType the {@link MContainerType} with the inconsistency.
	 *                      A container type may be bound to an element of e.g. an array
	 *                      instead of an actual array object, The container type element
	 *                      with the inconsistent structure..
	 */
	public GInconsistentContainerTypeStructure(String message, MDFObject protectedObject,
			                                   MContainerType<?> containerType, Throwable cause) {
		// The cause may be null, as the shorter constructor passes it that way.
		super(message, protectedObject, cause);
		this._inconsistentContainerType = containerType;
	}

	public MContainerType<?> getInconsistentContainerType() {
		return _inconsistentContainerType;
	}
}
