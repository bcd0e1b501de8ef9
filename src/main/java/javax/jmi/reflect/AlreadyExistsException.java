/*
 * Exception whose element in error is the meta object of the given object, which must not be null.
 */
package javax.jmi.reflect;

public class AlreadyExistsException extends JmiException {

  private static final long serialVersionUID = 5797418637634353819L;

  public AlreadyExistsException(RefObject currentRefObject) {
    super(currentRefObject.refMetaObject());
  }

  public AlreadyExistsException(RefObject currentRefObject, String msg) {
    super(currentRefObject.refMetaObject(), msg);
  }
}
