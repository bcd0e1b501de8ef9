package vellavex.mdf.exception;

import com.elredor.generalStore.model.MDFRuntimeException;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The repository lock of an outermost package could not be taken.
 */
public class RepositoryLockedException extends MDFRuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so it is not serialized; after deserialization getOutermostPackage returns null.
	 */
	private final transient MDFOutermostPackage outermostPackage;

	public RepositoryLockedException(String message, MDFOutermostPackage outermostPackage)
	{
		super(message);
		this.outermostPackage = outermostPackage;
	}

	/**
	 * The cause keeps the failure that stopped the lock from being taken.
	 */
	public RepositoryLockedException(String message, MDFOutermostPackage outermostPackage, Throwable cause)
	{
		super(message, cause);
		this.outermostPackage = outermostPackage;
	}

	/**
	 * @return the outermost package whose repository lock could not be taken
	 */
	public MDFOutermostPackage getOutermostPackage()
	{
		return outermostPackage;
	}
}
