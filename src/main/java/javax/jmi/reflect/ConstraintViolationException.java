package javax.jmi.reflect;

/**
 * ConstraintViolation exception
 */
public class ConstraintViolationException extends JmiException {

	private static final long serialVersionUID = 2435840276155410533L;

	/**
	 * Constructs a ConstraintViolationException.
	 * 
	 * @param currentRefObject
	 *            The object on which the constraint has to be checked
	 */
	public ConstraintViolationException(RefObject currentRefObject) {
		// Without a message, getMessage() shows only the element in error, followed by "null" if
		// one is known.
		super(currentRefObject);
	}

	/**
	 * Constructs a ConstraintViolationException with the specified detail message.
	 * 
	 * @param currentRefObject
	 *            The object on which the constraint has to be checked
	 * @param msg
	 *            Error Message
	 */
	public ConstraintViolationException(RefObject currentRefObject, String msg) {
		// The message is appended after the description of the element in error.
		super(currentRefObject, msg);
	}

}
