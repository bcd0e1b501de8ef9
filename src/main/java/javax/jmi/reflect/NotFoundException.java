package javax.jmi.reflect;

/**
 * Raised if the requested object was not found
 *
 */
public class NotFoundException extends JmiException
{

	private static final long serialVersionUID = -6083186791780117707L;

    /**
     * Constructs a NotFoundException.
     * @param key The key that was used for the lookup (typically a variant of refQuery()). The
     * choice of Object rather than String allows for more flexibility in lookup keys, such as
     * looking up based on more than one characteristic of a given Object. Lookup by
     * java.util.Collection is encouraged.
     * @param currentRefObject The object that is being manipulated
     */
    public NotFoundException(Object key, RefObject currentRefObject)
	{
    	// The lookup key is not stored and does not appear in the message.
    	super(currentRefObject);
    }

	/**
     * Constructs a NotFoundException with the specified detail message.
     * @param key The key that was used for the lookup (typically a variant of refQuery()). The
     * choice of Object rather than String allows for more flexibility in lookup keys, such as
     * looking up based on more than one characteristic of a given Object. Lookup by
     * java.util.Collection is encouraged.
     * @param currentRefObject The object that is being manipulated
	 * @param msg Error Message
     */
    public NotFoundException(Object key, RefObject currentRefObject, String msg)
	{
    	// The key is dropped here as well; only the object and the message are kept.
    	super(currentRefObject, msg);
    }

}
