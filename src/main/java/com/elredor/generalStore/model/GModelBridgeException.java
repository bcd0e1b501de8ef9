package com.elredor.generalStore.model;

/**
 * Thrown by a model bridge when it cannot serve a request, e.g. when no class exists for a name.
 */
public class GModelBridgeException extends Exception {

	/**
	 * Serialized instances stay compatible only while this value is kept.
	 */
	private static final long serialVersionUID = -2270713468021950514L;

	public GModelBridgeException(String message, Throwable cause) {
		super(message, cause);
	}
}
