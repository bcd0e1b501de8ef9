package com.elredor.generalStore.model;

/**
 * An exception that signals an explicit intent to cancel serialization. An instance of this
 * exception can be thrown, whenever an exception has occurred anywhere in the algorithm, which could be recovered.
 **/
public class MDFIncorrectSerializationException extends MDFException
{
    /**
	 * The serial version UID.
	 */
	private static final long serialVersionUID = -1208138490627668226L;

	/**
     * Creates a new exception.
     * 
     * @param aMessage description message for the exception.
     * @param aCause the root cause of the exception.
     */
    public MDFIncorrectSerializationException(String aMessage, Throwable aCause)
    {
        // A checked exception, so it must be declared or caught.
        super(aMessage, aCause);
    }
    
    /**
     * Creates a new exception.
     * 
     * @param aMessage description message for the exception.
     */
    public MDFIncorrectSerializationException(String aMessage)
    {
        super(aMessage);
    }
}
