package com.elredor.generalStore.model;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * This is thrown whenever a client tries to access an object that he is not allowed to.
 * 
 * The message is enhanced with object information by {@link GIllegalModelAccessException#getMessage()}.
 * 
 */
public class GUnauthorizedModelAccessException extends GIllegalModelAccessException {

	private static final long serialVersionUID = 4527910799781726775L;
	
	/**
	 * Inherits getMessage, so the message always ends with the object information.
	 */
	public GUnauthorizedModelAccessException(String message, MDFObject object) {
		super(message, object);
	}
	
	
}
