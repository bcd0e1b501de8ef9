package com.elredor.generalStore.model;

/**
 * Represents a failure within a repository to reach the required consistency.
 */
public class MDFInvalidRepositoryRuntimeException extends MDFRuntimeException {

	private static final long serialVersionUID = -9027413579674071369L;

	/**
	 * Creates a new exception.
	 */
	public MDFInvalidRepositoryRuntimeException(Throwable aCause) {
		// Wraps the lower-level failure that left the repository inconsistent.
		super(aCause);
	}
		
	/**
	 * Creates a new exception.
	 */
	public MDFInvalidRepositoryRuntimeException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
	
	/**
     * Creates a new exception.
     * 
     * @param aMessage description message for the exception.
     */
    public MDFInvalidRepositoryRuntimeException(String aMessage) {
        super(aMessage);
    }

}
