package com.elredor.generalStore.model;

/**
 * This is the super runtime exception of all derived exceptions in the MDF core. 
 * <p>
 * All kinds of runtime exceptions thrown in the persistence layer should be
 * directed to one of the subclasses of this exceptions.
 * </p>
 * 
 *  
 */
public class MDFRuntimeException extends RuntimeException {
	/**
	 * Creates a new exception
	 */
	public MDFRuntimeException(Throwable aCause) {
		// Common unchecked base for MDF core errors.
		super(aCause);
	}
	
	/**
	 * Creates a new exception
	 * @param aMessage
	 * @param aCause
	 */
	public MDFRuntimeException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}

	/**
	 * Creates a new exception
	 * @param aMessage
	 */
	public MDFRuntimeException(String aMessage) {
		super(aMessage);
	}
}
