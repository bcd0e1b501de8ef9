/*
 * Checked exception whose message is built once, at construction. The constructors that take
 * arguments run the pattern through Log.formatString, and the fixed-arity ones only wrap their
 * arguments in an array and delegate. The constructors with a plain message keep the text as
 * given, braces included.
 */
package vellavex.log.exception;

import vellavex.log.Log;

/**
 * Checked base exception. The message is a {@link java.text.MessageFormat} pattern that is
 * formatted with the given arguments.
 */
public class GException extends Exception {

	private static final long serialVersionUID = 2946312857408317203L;

	public GException() {
		super();
	}

	public GException(String message) {
		super(message);
	}

	/**
	 * An Exception passed as the second argument selects this overload over the single Object one,
	 * so it becomes the cause and not a format argument.
	 */
	public GException(String message, Exception nested) {
		super(message, nested);
	}

	/**
	 * A null message gives an empty string, and no arguments or an invalid pattern leave the
	 * message unformatted. Example: "{0} in {1}" with A and B gives "A in B".
	 */
	public GException(String message, Object[] info) {
		super(Log.formatString(message, info));
	}

	public GException(String message, Object[] info, Exception nested) {
		super(Log.formatString(message, info), nested);
	}

	public GException(String message, Object obj1) {
		this(message, new Object[] { obj1 });
	}

	public GException(String message, Object obj1, Object obj2) {
		this(message, new Object[] { obj1, obj2 });
	}

	public GException(String message, Object obj1, Object obj2, Object obj3) {
		this(message, new Object[] { obj1, obj2, obj3 });
	}

	public GException(String message, Object obj1, Object obj2, Object obj3, Object obj4) {
		this(message, new Object[] { obj1, obj2, obj3, obj4 });
	}

	public GException(String message, Object obj1, Exception nested) {
		this(message, new Object[] { obj1 }, nested);
	}

	public GException(String message, Object obj1, Object obj2, Exception nested) {
		this(message, new Object[] { obj1, obj2 }, nested);
	}

	public GException(String message, Object obj1, Object obj2, Object obj3, Exception nested) {
		this(message, new Object[] { obj1, obj2, obj3 }, nested);
	}

	public GException(String message, Object obj1, Object obj2, Object obj3, Object obj4, Exception nested) {
		this(message, new Object[] { obj1, obj2, obj3, obj4 }, nested);
	}
}
