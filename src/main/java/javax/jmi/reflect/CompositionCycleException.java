package javax.jmi.reflect;

/**
 * CompositionCycle exception
 */
public class CompositionCycleException extends JmiException {

	private static final long serialVersionUID = 3526430215960926582L;

	/**
	 * Constructs a CompositionCycleException.
	 * 
	 * @param cycleElement
	 *            the object that caused the cycle
	 * 
	 * @param currentRefObject
	 *            The object that is being manipulated
	 */
	public CompositionCycleException(RefObject cycleElement, RefObject currentRefObject) {
		// The cycle element is not stored and does not appear in the message.
		super(currentRefObject);
	}

	/**
	 * Constructs a CompositionCycleException with the specified detail message.
	 * 
	 * @param cycleElement
	 *            The object that caused the cycle
	 * @param currentRefObject
	 *            The object that is being manipulated
	 * @param msg
	 *            Error Message
	 */
	public CompositionCycleException(RefObject cycleElement, RefObject currentRefObject, String msg) {
		// Same as the two-argument form plus a detail message; cycleElement is still dropped.
		super(currentRefObject, msg);
	}

}
