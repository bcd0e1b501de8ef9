package javax.jmi.reflect;

/**
 * Raised if a request is made beyond the bounds of a java.util.List's current size. Note values
 * for position are in the range 0 to size, inclusive.
 *
 */
public class OutOfBoundsException extends JmiException {

    private static final long serialVersionUID = -4336975204671793480L;

    /**
     * Valid positions run from 0 to size inclusive, as stated in the class description.
     */
    private final int _position;
    private final int _size;

    /**
     * Constructs a OutOfBoundsException.
     *
     * @param position
     *            The requested position
     * @param size
     *            Current size of the container
     * @param currentRefObject
     *            The object that caused the exception
     */
    public OutOfBoundsException(int position, int size, RefObject currentRefObject) {
        this(position, size, currentRefObject, null);
    }

    /**
     * Constructs a OutOfBoundsException with the specified detail message.
     *
     * @param position
     *            The requested position
     * @param size
     *            Current size of the container
     * @param currentRefObject
     *            The object that caused the exception
     * @param msg
     *            Error Message
     */
    public OutOfBoundsException(int position, int size, RefObject currentRefObject, String msg) {
        super(currentRefObject, msg);
        this._position = position;
        this._size = size;
    }

    public int getPosition() {
        return this._position;
    }

    public int getSize() {
        return this._size;
    }

    @Override
    public String getMessage() {

        // Always prefixes the index details, e.g. position 5 and size 3 give "tried index-access 5
        // of 3 / " followed by the base message.
        final StringBuilder msg = new StringBuilder();
        msg.append("tried index-access ");
        msg.append(this._position);
        msg.append(" of ");
        msg.append(this._size);
        msg.append(" / ");
        msg.append(super.getMessage());

        return msg.toString();
    }
}
