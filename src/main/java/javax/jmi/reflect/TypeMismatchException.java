package javax.jmi.reflect;

/**
 * TypeMismatch exception
 */
public class TypeMismatchException extends JmiException
{

	private static final long serialVersionUID = 8941128208878518525L;
	
	/**
	 * May be null; getMessage() then leaves out the class part.
	 */
	private final Object _invalidValue;
	/**
	 * A null expected type is printed as "n/a".
	 */
	private final Class _expectedType;

	/**
     * Constructs a TypeMismatchException.
	 * @param invalidValue The invalid value supplied
	 * @param expectedType The object type that is expected
	 * @param currentRefObject The object that is being manipulated
     */
    public TypeMismatchException(Object invalidValue, Class expectedType, RefObject currentRefObject)
	{
        super(currentRefObject);
        this._invalidValue = invalidValue;
        this._expectedType = expectedType;
    }

	/**
     * Constructs a TypeMismatchException with the specified detail message.
	 * @param invalidValue The invalid value supplied
	 * @param expectedType The object type that is expected
	 * @param currentRefObject The object that is being manipulated
	 * @param msg Error Message
     */
    public TypeMismatchException(Object invalidValue, Class expectedType, RefObject currentRefObject, String msg)
	{
    	super(currentRefObject, msg);
        this._invalidValue = invalidValue;
        this._expectedType = expectedType;
    }

	/**
	 * Returns the invalid value
	 * @return the invalid value
	 */
	public Object getInvalidValue() {
		return _invalidValue;
	}

	/**
	 * Returns class that is expected
	 * @return the class
	 */
	public Class getExpectedType() {
		return _expectedType;
	}
	
	/**
	 * @see javax.jmi.reflect.JmiException#getMessage()
	 */
	@Override
	public String getMessage() {
		
		// Skipping getClass() avoids a NullPointerException, e.g. "expected type: n/a, invalid
		// value: null".
		if( _invalidValue == null) {
			return new StringBuilder()
			.append("expected type: ")
			.append(this._expectedType == null ? "n/a" : this._expectedType.getName())
			.append(", invalid value: ").append(this._invalidValue).toString();
		}
		
		// This override replaces the base message completely, so the element in error and any
		// detail message never appear.
		return new StringBuilder()
			.append("expected type: ")
			.append(this._expectedType == null ? "n/a" : this._expectedType.getName())
			.append(", invalid value: ").append(this._invalidValue)
			.append(", class: ").append(this._invalidValue.getClass().getName()).toString();
	}
    
}
