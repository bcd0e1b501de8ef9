package javax.jmi.reflect;

import vellavex.mdf.util.ErrorObjectInfo;

/**
 * ClosureViolation exception
 */
public class ClosureViolationException extends JmiException
{

    private static final long serialVersionUID = -8111727104762466690L;

    /**
     * Null when no violating object was given or it could not be described.
     */
    private final ErrorObjectInfo _violatingObject;

    /**
     * Constructs a ClosureViolationException.
     * 
     * @param yViolatingObject The object which violates the constraint
     * @param yCurrentRefObject The object on which the constraint has to be checked
     */
    public ClosureViolationException(RefObject yViolatingObject, RefObject yCurrentRefObject)
    {
        this(yViolatingObject, yCurrentRefObject, null);
    }

    /**
     * Constructs a ClosureViolationException with the specified detail message.
     * 
     * @param yViolatingObject The object which violates the constraint
     * @param yCurrentRefObject The object on which the constraint has to be checked
     * @param yMessage Error Message
     */
    public ClosureViolationException(RefObject yViolatingObject, RefObject yCurrentRefObject, String yMessage)
    {
        // The message and the element in error come from the object being checked; the violating
        // object is kept separately below.
        super(yCurrentRefObject, yMessage);
        _violatingObject = ErrorObjectInfo.createFromRefObject(yViolatingObject);
    }
        
    @Override
    public String getMessage() {
        String ret;

        // Without a violating object the message is exactly the one built by JmiException.
        if (_violatingObject != null) {
            StringBuilder msg = new StringBuilder(); 
            // Example result: "Violating object= X / Element in error=Y / msg", where the second
            // part comes from JmiException.getMessage().
            msg.append("Violating object= "); 
            msg.append(_violatingObject.toString());
            msg.append(" / "); 
            msg.append(super.getMessage());

            ret = msg.toString();
        } else {
                ret = super.getMessage();
        }            
        return ret;
    }    
}
