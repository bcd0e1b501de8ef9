/*
 * Unchecked exception raised by the ModelUtil integrity checks when a reference, proxy or
 * container link disagrees with the loaded model; every constructor only passes its arguments to
 * RuntimeException.
 */
package vellavex.mdf.util;

public class ModelInconsistentException extends RuntimeException {

	private static final long serialVersionUID = 7734557402992880616L;

	public ModelInconsistentException() {
		super();
	}

	public ModelInconsistentException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

	public ModelInconsistentException(String message, Throwable cause) {
		super(message, cause);
	}

	public ModelInconsistentException(String message) {
		super(message);
	}

	public ModelInconsistentException(Throwable cause) {
		super(cause);
	}

}
