package com.elredor.generalStore.model;

/**
 * Thrown when the internal structure is violated.
 * 
 *  
 */
public class MDFIllegalAccessException extends MDFRuntimeException {
	
	private static final long serialVersionUID = 6307157358448730773L;

	/**
	 * Create a new exception
	 * @param aCause
	 */
	public MDFIllegalAccessException(Throwable aCause) {
		// A runtime exception, so methods need not declare it.
		super(aCause);
	}

	/**
	 * Create a new exception
	 * @param aMessage
	 * @param aCause
	 */
	public MDFIllegalAccessException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
	
	/**
	 * Create a new exception
	 * @param aMessage
	 */
	public MDFIllegalAccessException(String aMessage) {
		super(aMessage);
	}

}
