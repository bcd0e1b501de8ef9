package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Exception thrown whenever a attempt to access an object becomes illegal due
 * to a relation. For example, when removing an object from the model, if it is 
 * still contained in a list, then the remove operation is illegal.
 * 
 * 
 */
public class GIllegalOppositeObjectAccessException extends GIllegalModelAccessException {
    
    private static final long serialVersionUID = -5473639807632612394L;

    /**
     * Creates a new exception.
     * 
     * @param protectedObject affected object that violates the constraint.
     *            Whenever possible, the "one end" of a relation should be
     *            given here, alhtough the initially invoked object has not to
     *            be the "one end".
     * @param message message description for this exception.
     */
    public GIllegalOppositeObjectAccessException(String message,
                                             MDFObject protectedObject) {
        // Passes both arguments on unchanged; the protected object must not be null, as the base
        // constructor requires.
        super(message, protectedObject);
    }

}
