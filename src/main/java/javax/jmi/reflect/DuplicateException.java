package javax.jmi.reflect;

import vellavex.mdf.util.ErrorObjectInfo;

import javax.jmi.model.ModelElement;

/**
 * Raised if a duplicate object or value was inserted into a container, such as an immutable list where duplicates are not allowed. Note that some container implementations, such as lists (which correspond to collections with duplicates allowed) or sets (which correspond to collections with duplicates not allowed) do not raise this exception.
 */
public class DuplicateException extends JmiException {

    /**
     * Null unless the value is a ModelElement or a RefObject.
     */
    private static final long serialVersionUID = 3497601484929282362L;
    
    private final ErrorObjectInfo _duplicatedElement;

    /**
     * Creates a new instance with specific parameters
     * @param value the duplicated value.
     * @param currentRefObject the current ref object.
     */
    public DuplicateException(
        Object value,
        RefObject currentRefObject) {
        this(value,currentRefObject,null);
    }

    /**
     * Creates a new instance with specific parameters
     * @param value the duplicated value.
     * @param currentRefObject the current ref object.
     * @param customMessage a message for the exception
     */
    public DuplicateException(
        Object value,
        RefObject currentRefObject,
        String customMessage) {
        // ModelElement is checked first, so a value that is both is described only by its name.
        super(currentRefObject, customMessage);
        if (value instanceof ModelElement) {
            final ModelElement element = (ModelElement) value;
            // Only the name is recorded for a model element; the first two fields are left null.
            this._duplicatedElement =new ErrorObjectInfo(null,null,element.getName());
        }
        else  if (value instanceof RefObject) {
            this._duplicatedElement = ErrorObjectInfo.createFromRefObject((RefObject) value);
        }
        else {
            // Other kinds of values, including null, leave nothing to report in the message.
            this._duplicatedElement = null;
        }
    }

    /**
     * @return get the duplicated element.
     */
    public Object getDuplicatedElement() {
        // The result is the ErrorObjectInfo description, not the value that was passed in.
        return this._duplicatedElement;
    }

    @Override
    public String getMessage() {
        String ret = super.getMessage();

        if (this._duplicatedElement != null) {
            final StringBuilder builder = new StringBuilder();
            builder.append("(Duplicate Element is ");
            builder.append(_duplicatedElement.toString());
            builder.append(")");
            
            // The suffix is attached without a separator, e.g. "Element in error=A / msg(Duplicate
            // Element is B)".
            ret = ret + builder.toString();
        }
        return ret;
    }
    

}
