package vellavex.mdf.exception;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * A dynamic load from the store failed; the status tells why.
 */
public class DynamicLoadException extends CoreException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The status carries the severity, the message and any cause of the failure.
	 */
	public DynamicLoadException(IStatus status)
	{
		super(status);
	}
}
