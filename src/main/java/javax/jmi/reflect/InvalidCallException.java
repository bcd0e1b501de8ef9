package javax.jmi.reflect;

/**
 * InvalidCall exception
 */
public class InvalidCallException extends JmiException
{

	private static final long serialVersionUID = 4746316829662393741L;

	/**
     * Constructs a InvalidCallException.
	 * @param currentRefObject The failing object
     */
    public InvalidCallException(RefObject currentRefObject)
	{
    	// Without a message, getMessage() shows only the element in error, followed by "null" if
    	// one is known.
    	super(currentRefObject);
    }

	/**
     * Constructs a InvalidCallException with the specified detail message.
	 * @param currentRefObject The failing object
	 * @param msg Error Message
     */
    public InvalidCallException(RefObject currentRefObject, String msg)
	{
    	super(currentRefObject, msg);
    }
    

}
