package almeRel;

/**
 * Generic class for object holding.
 */
public class ObjectHolder {

	/**
	 * The object which is to be returned by getValue().
	 */
	private Object value;


	/**
	 * Constructor. Initializes the object to be returned by getValue.
	 *
	 * @param theValue the object to hold
	 */
	public ObjectHolder(Object theValue) {
		// The value is fixed at construction; no setter exists.
		super();
		value = theValue;
	}

	/**
	 * Getter for the object to be returned.
	 *
	 * @return the object to be returned
	 */
	public Object getValue() {
		return value;
	}
}
