package vellavex.mdf.exception;

import com.elredor.generalStore.model.MDFException;

/**
 * A paste of copied model elements into a target is not allowed.
 */
public class GIllegalCopyTransferException extends MDFException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only a message; no target or copied element is kept.
	 */
	public GIllegalCopyTransferException(String message)
	{
		super(message);
	}
}
