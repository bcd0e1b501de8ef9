package com.elredor.generalStore.model;

/**
 * Thrown an existing UUID is specified for a new object.
 * 
 *  
 */
public class MDFDuplicateUUIDException extends IllegalArgumentException {
	
	private static final long serialVersionUID = -6855248258986092847L;

	/**
	 * Creates a new exception.
	 * @param message description message for the exception. 
	 */
	public MDFDuplicateUUIDException(String message) {
		// As an IllegalArgumentException, it is caught by handlers for bad arguments as well.
		super(message);
	}

}
