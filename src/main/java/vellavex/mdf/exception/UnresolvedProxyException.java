package vellavex.mdf.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

/**
 * An object proxy that an operation needs could not be resolved to its object.
 */
public class UnresolvedProxyException extends MDFRuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message; the unresolved proxy itself is not kept.
	 */
	public UnresolvedProxyException(String message)
	{
		super(message);
	}
}
