package javax.jmi.reflect;

import vellavex.mdf.util.ErrorObjectInfo;

import com.elredor.generalStore.model.IModelBridge;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * JmiException
 */
public abstract class JmiException extends RuntimeException
{
	private static final long serialVersionUID = -7824669809650849017L;
	/**
	 * Null when no object was given or createFromRefObject yields none; getMessage() then returns
	 * the plain message.
	 */
	private ErrorObjectInfo _elementInError;

    /**
     * Constructs a JmiException with no cause and no detail message
     */
    public JmiException()
	{
        // Delegates with a null object, so only the plain, null, message remains.
        this(null);
    }

    /**
     * Constructs a JmiException with no cause and no detail message
     */
    public JmiException(RefObject currentRefObject)
	{
        this(currentRefObject, null);
    }
	        
    /**
     * Constructs a JmiException with the specified detail message.
     * A detail message is a String that describes this particular error.
     * @param message the detail message.
     */
    public JmiException(RefObject currentRefObject, String message)
	{
        super(message);
        // Set once in the constructor; subclasses add their own details only through getMessage()
        // overrides.
        this._elementInError = ErrorObjectInfo.createFromRefObject(currentRefObject);
    }

	
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		String ret;

		if(_elementInError == null) {
			ret = super.getMessage();
		}
		else {
			StringBuilder msg = new StringBuilder();
			msg.append("Element in error="); 
			msg.append(_elementInError.toString());
			msg.append(" / "); 
			// Appends "null" when no detail message was given.
			msg.append(super.getMessage());
			
			ret = msg.toString();
		}
		
		return ret;
	}

	/**
	 * Used for build meaningful string representations in the subclasses.
	 * @param msg prefix of the result
	 * @param currentRefObject the object to describe
	 * @return the prefix followed by the description of the object
	 */
  protected static String refObjectToString (String msg, final RefObject currentRefObject) {
    String yMessage = msg;
    
    // Builds "prefix" + UUID + "::" + XMIID + "::" + class name + "::", then adds the bridge name
    // if one exists.
    yMessage += currentRefObject.getUUID() + "::";
    yMessage += currentRefObject.getXMIID() + "::";
    // This cast throws ClassCastException for RefObjects that are not MDFObjects.
    final MDFObject mdfObject = (MDFObject) currentRefObject;
    yMessage += mdfObject.getClass().getName() + "::";
    final IModelBridge bridge = mdfObject.mdfGetOutermostPackage().getBridge();
    
    // Without a bridge the result ends at "::" with no element name.
    if (bridge != null) {
      yMessage += bridge.getNameOfElement(currentRefObject) +" ";
    }
    
    return yMessage;
  }
    

}
