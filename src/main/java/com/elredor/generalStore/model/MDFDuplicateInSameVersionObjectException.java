package com.elredor.generalStore.model;

/**
 * This exception indicates that the model element with the same UUID
 * and VersionID exists more than once within one database.
 */
public class MDFDuplicateInSameVersionObjectException extends MDFRuntimeException
{
    private static final long serialVersionUID = -5824798605011303675L;

    /**
     * Creates a new exception.
     */
    public MDFDuplicateInSameVersionObjectException(Throwable aCause)
    {
        // Used when a duplicate of the same UUID and version is found while handling another
        // failure.
        super(aCause);
    }

    /**
     * Creates a new exception.
     */
    public MDFDuplicateInSameVersionObjectException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }

    /**
     * Creates a new exception.
     */
    public MDFDuplicateInSameVersionObjectException(String aMessage)
    {
        super(aMessage);
    }
}
