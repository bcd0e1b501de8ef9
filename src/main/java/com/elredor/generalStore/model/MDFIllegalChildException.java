/*
 * Signals a broken containment between a parent and a child object. Both are recorded when the
 * exception is constructed and are added to the message when it is read.
 */
package com.elredor.generalStore.model;

import vellavex.mdf.util.ErrorObjectInfo;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * This exception is raised when containements structures are violated.
 */
public class MDFIllegalChildException extends MDFRuntimeException {

	private static final long serialVersionUID = -1999043406833489694L;
    
	private ErrorObjectInfo _parent;
	private ErrorObjectInfo _child;

	public MDFIllegalChildException(String message, MDFObject parent, MDFObject child) {
		super(message);
		this._parent = ErrorObjectInfo.createFromRefObject(parent);
		this._child = ErrorObjectInfo.createFromRefObject(child);
	}
	
	@Override
	public String getMessage(){
		// The base text comes first, followed by the parent summary and then the child summary,
		// each after a " / " separator.
		String message = super.getMessage();
		message += " / Parent: " + _parent.toString();
		message += " / Child: " + _child.toString();
		return message;
	}
}
