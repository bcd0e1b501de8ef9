package vellavex.linking.exception;

/**
 * A link to an artifact could not be created.
 */
public class CreateLinkException extends Exception {

	/**
	 * Keep unchanged while the serialized form stays compatible.
	 */
	private static final long serialVersionUID = -4087129561845390215L;
}
