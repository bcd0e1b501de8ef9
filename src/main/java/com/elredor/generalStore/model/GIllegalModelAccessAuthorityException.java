package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Should be thrown, if a client tries to access an object that he is not allowed to.
 * 
 * The access to the object itself would be allowed in some cases, but the value
 * of an attribute or the existence of an linked object should be hidden. For
 * example, an object should be searchable, but it's PatNum shall stay hidden.
 * 
 * The {@link #getMessage()} method does not contain any object information! 
 */
public class GIllegalModelAccessAuthorityException extends GIllegalModelAccessException {
	
	private static final long serialVersionUID = 7124267560606046751L;

	/**
	 * A copy of the plain message is kept so that getMessage can leave out the object information
	 * the base class adds.
	 */
	private String _message;
	
	public GIllegalModelAccessAuthorityException(String message, MDFObject object) {
		super(message, object);
		this._message = message;
	}
	
	public GIllegalModelAccessAuthorityException(String message, MDFObject object, Throwable cause){	
		super(message, object, cause);
		this._message = message;
	}
	
	/**
	 * Overrides the base version, so the text holds only the caller's message and no details of
	 * the object.
	 */
	@Override
	public String getMessage() {
		return _message;
	}
	
}
