package com.elredor.generalStore.model;

/**
 * This is the super checked exception of all MDF exceptions. 
 * <p>
 * All kinds of checked exceptions thrown in the persistence layer should be
 * directed to one of the subclasses of <code>MDFException</code>.
 * </p>
 * 
 *  
 */
public abstract class MDFException extends Exception {
	
	/**
	 * Creates a new exception
	 */
	public MDFException(Throwable aCause) {
		// Abstract, so callers throw one of its checked subclasses rather than this type.
		super(aCause);
	}
	
	/**
	 * Creates a new exception
	 * @param aMessage
	 * @param aCause
	 */
	public MDFException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}

	/**
	 * Creates a new exception
	 * @param aMessage
	 */
	public MDFException(String aMessage) {
		super(aMessage);
	}
}
