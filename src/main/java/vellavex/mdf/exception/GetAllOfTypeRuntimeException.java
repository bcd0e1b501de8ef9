package vellavex.mdf.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

/**
 * Loading all instances of a type from the store failed.
 */
public class GetAllOfTypeRuntimeException extends MDFRuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The cause keeps the original store failure in the stack trace.
	 */
	public GetAllOfTypeRuntimeException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
