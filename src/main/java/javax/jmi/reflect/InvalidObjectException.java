package javax.jmi.reflect;

/**
 * InvalidObject exception
 */
public class InvalidObjectException extends JmiException
{

	private static final long serialVersionUID = 4949876443824782846L;

	/**
     * Constructs a InvalidObjectException.
	 * @param currentRefObject The object that is invalid
     */
    public InvalidObjectException(RefObject currentRefObject)
	{
        // Without a message, getMessage() shows only the element in error, followed by "null" if
        // one is known.
        super(currentRefObject);
    }

	/**
     * Constructs a InvalidObjectException with the specified detail message.
	 * @param currentRefObject The object that is invalid
	 * @param msg Error Message
     */
    public InvalidObjectException(RefObject currentRefObject, String msg)
	{
        // The message is appended after the description of the invalid object.
        super(currentRefObject, msg);
    }

}
