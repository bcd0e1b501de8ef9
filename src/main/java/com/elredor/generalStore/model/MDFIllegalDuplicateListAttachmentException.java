package com.elredor.generalStore.model;

/**
 * Thrown when an element would be attached to a list more than once.
 */
public class MDFIllegalDuplicateListAttachmentException extends MDFRuntimeException {

	private static final long serialVersionUID = -4173238720412470323L;

	/**
	 * Creates a new exception.
	 */
	public MDFIllegalDuplicateListAttachmentException(Throwable aCause) {
		// Wraps a lower-level failure from attaching the same element to one list twice.
		super(aCause);
	}
		
	/**
	 * Creates a new exception.
	 */
	public MDFIllegalDuplicateListAttachmentException(String aMessage, Throwable aCause) {
		super(aMessage, aCause);
	}
	
	/**
     * Creates a new exception.
     * 
     * @param aMessage description message for the exception.
     */
    public MDFIllegalDuplicateListAttachmentException(String aMessage) {
        super(aMessage);
    }

}
