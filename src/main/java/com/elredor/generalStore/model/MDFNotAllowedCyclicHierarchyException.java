package com.elredor.generalStore.model;

/**
 * Cyclic hierarchies, for example in an owner hierarchy, are forbidden.
 * 
 */
public class MDFNotAllowedCyclicHierarchyException extends MDFRuntimeException {

	private static final long serialVersionUID = -4416144333439729279L;

	/**
	 * Creates a new exception.
	 */
	public MDFNotAllowedCyclicHierarchyException(Throwable aCause) {
		// Wraps the lower-level error found while walking the hierarchy.
		super(aCause);
	}
		
	/**
	 * Creates a new exception.
	 */
	public MDFNotAllowedCyclicHierarchyException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
	
	/**
     * Creates a new exception.
     * 
     * @param aMessage description message for the exception.
     */
    public MDFNotAllowedCyclicHierarchyException(String aMessage) {
        super(aMessage);
    }

}
