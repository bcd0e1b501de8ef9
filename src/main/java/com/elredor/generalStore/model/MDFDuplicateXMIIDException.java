package com.elredor.generalStore.model;

/**
 * Exception thrown when an existing XMI ID is specified for a new object.
 */
public class MDFDuplicateXMIIDException extends IllegalArgumentException
{

	/** Version of this class. */
    private static final long serialVersionUID = -2250475140295362983L;

    /**
     * Creates a new exception.
     *  
     * @param message description message for the exception. 
     */
    public MDFDuplicateXMIIDException(String message)
    {
        // Unchecked, like other invalid-argument errors.
        super(message);
    }

}
