package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * An exception that signals trying to access an object in a manner that should
 * be permitted but is currently not possible since the object itself or a related
 * object is checked out. This exception extends {@link GIllegalOppositeObjectAccessException}
 * by reference support for the object on "the other side".
 *
 */
public class GCheckOutViolationOfCommonParentException extends GIllegalOppositeObjectAccessException {

    /**
     * Both ends of the relation are kept as live model objects, unlike the protected object, which
     * the base class stores as an ErrorObjectInfo.
     */
    private MDFObject _oneEnd;
    private MDFObject _otherEnd;

    /**
     * The protected object goes to the base class for the message, and the two ends are only
     * exposed through the getters.
     */
    public GCheckOutViolationOfCommonParentException(String message, MDFObject protectedObject,
                                                       MDFObject oneEnd, MDFObject otherEnd) {
        super(message, protectedObject);
        _oneEnd = oneEnd;
        _otherEnd = otherEnd;
    }

    public MDFObject getOneEnd() {
        return _oneEnd;
    }

    public MDFObject getOtherEnd() {
        return _otherEnd;
    }

}
