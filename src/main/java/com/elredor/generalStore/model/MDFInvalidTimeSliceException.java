package com.elredor.generalStore.model;

/**
 * Exception thrown on setting an invalid TimeSlice.
 */

public class MDFInvalidTimeSliceException extends MDFRuntimeException
{
    private static final long serialVersionUID = -647429479930906817L;
    
    public MDFInvalidTimeSliceException(String aMessage)
    {
        // Unchecked, thrown when a time slice is set.
        super(aMessage);
    }

    /**
     * Creates a new exception.
     * 
     * @param aMessage
     *            message describing the reason of the exception
     * @param aCause
     *            the root cause of the exception
     */
    public MDFInvalidTimeSliceException(String aMessage, Throwable aCause)
    {
        super(aMessage, aCause);
    }
}
