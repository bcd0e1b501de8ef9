package javax.jmi.reflect;

/**
 * Raised if the size of the argument collection does not match the size of the receiving collection during a generic
 * composite generic set operation.
 *
 */
public class WrongSizeException extends JmiException {

    private static final long serialVersionUID = 1312848727591233953L;

    /**
     * Constructs a WrongSizeException.
     *
     * @param currentRefObject The object that is being manipulated.
     */
    public WrongSizeException(RefObject currentRefObject) {
        // Without a message, getMessage() shows only the element in error, followed by "null" if
        // one is known.
        super(currentRefObject);
    }

    /**
     * Constructs a WrongSizeException.
     *
     * @param currentRefObject The object that is being manipulated.
     * @param msg
     *            Error Message
     */
    public WrongSizeException(RefObject currentRefObject, String msg) {
        // The message is appended after the description of the element in error.
        super(currentRefObject, msg);
    }

}
