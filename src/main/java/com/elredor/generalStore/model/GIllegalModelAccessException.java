package com.elredor.generalStore.model;

import vellavex.mdf.util.ErrorObjectInfo;

import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * Thrown, when a client tries to access an object that he is not allowed to.
 * 
 * Derived exceptions extend this exceptions by a plain text message.
 * 
 */
public class GIllegalModelAccessException extends RuntimeException {

	private static final long serialVersionUID = -6564356686620595571L;
		
	private final ErrorObjectInfo _protectedObject;
	
	private final MDFOutermostPackage _outermostPackage;

	/**
	 * Creates a new exception.
	 * @param message message description for this exception. 
	 * @param protectedObject affected object that violates the constraint.
	 */
	public GIllegalModelAccessException(String message, MDFObject protectedObject) {
		super(message);  
		// protectedObject must not be null: the next line calls a method on it, and the
		// constructor throws NullPointerException.
		this._protectedObject = ErrorObjectInfo.createFromRefObject(protectedObject);
		this._outermostPackage = protectedObject.mdfGetOutermostPackage();
	}

	public GIllegalModelAccessException(String message,
			                                MDFObject protectedObject,
			                                Throwable cause) {
		super(message, cause);
		this._protectedObject = ErrorObjectInfo.createFromRefObject(protectedObject);
		this._outermostPackage = protectedObject.mdfGetOutermostPackage();
	}

	/**
	 * Appends the object information, or a fixed note when none exists, to every message;
	 * subclasses that must hide it override this method.
	 */
	@Override
	public String getMessage() {
		final String protectedObjectToString;
		if (_protectedObject != null) {
			protectedObjectToString = _protectedObject.toString();			
		} else {
			protectedObjectToString = "no information about the object which violates the constraint.";
		}
		return super.getMessage() + " " + protectedObjectToString;
	}

    /**
     * Disregards the information about the object violating the constraint,
     * as returned by {@link #getMessage()}.
     * @return the "pure" message string, without the object information appended.
     */
    protected String getMessageNoObjectInformation() {
        // Gives subclasses the message without the object information added by getMessage.
        return super.getMessage();
    }

	/**
	 * 
	 * @return object information about the object which violates the constraint.
	 */
	public ErrorObjectInfo getProtectedObjectInfo() {
		return _protectedObject;
	}

	/**
	 *
	 * @return the {@link MDFOutermostPackage} of the {@link MDFObject} raising this exception.
	 */
	public MDFOutermostPackage getOutermostPackage() {
		return _outermostPackage;
	}

}
