package com.elredor.generalStore.model;

import vellavex.mdf.util.ErrorObjectInfo;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when an unsupported reuse operation should be performed on an object.
 */
public class UnsupportedReuseException extends RuntimeException {

	private static final long serialVersionUID = -1192056955582940881L;
	
	private ErrorObjectInfo _object;
	
	/**
	 * Creates a new {@link UnsupportedReuseException}.
	 * 
	 * @param object - the object with unsupported reuse operation
	 */
	public UnsupportedReuseException(MDFObject object) {
		// No message is set, so getMessage returns null; the affected object is available through
		// the getter.
		super();
		_object = ErrorObjectInfo.createFromRefObject(object);
	}
	
	/**
	 * Returns the affected object.
	 */
	public ErrorObjectInfo getAffectedObjectInfo() {
		return _object;
	}

}
