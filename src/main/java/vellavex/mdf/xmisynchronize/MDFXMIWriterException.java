/*
 * Writer-side failure exception built on GException, with a message and optionally the underlying
 * exception as its cause.
 */
package vellavex.mdf.xmisynchronize;

import vellavex.log.exception.GException;

public class MDFXMIWriterException extends GException {
	private static final long serialVersionUID = -6389662408297206097L;

	public MDFXMIWriterException(String message) {
		super(message);
	}

	public MDFXMIWriterException(String message, Exception exception) {
		super(message, exception);
	}
}
