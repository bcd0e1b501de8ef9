package com.elredor.generalStore.model;

/**
 * An exception informing about an ambiguous class name.
 * 
 *  
 */
public class MDFAmbiguousClassNameException extends MDFRuntimeException
{
    private static final long serialVersionUID = 7029726390550249345L;

    /**
     * Creates a new exception.
     * 
     * @param aMessage description message for exception.
     */
    public MDFAmbiguousClassNameException (String aMessage)
    {
        // The message should name the ambiguous class, since the exception stores no other fields.
        super(aMessage);
    }
}
