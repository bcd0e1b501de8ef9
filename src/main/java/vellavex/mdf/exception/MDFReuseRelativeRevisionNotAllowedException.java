package vellavex.mdf.exception;

import com.elredor.generalStore.model.GIllegalReuseException;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown when an artifact with a relative revision is to be reused but the store does not allow
 * reuses of relative revisions.
 */
public class MDFReuseRelativeRevisionNotAllowedException extends GIllegalReuseException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Private, so instances come only from buildException, which puts the UUID of the artifact
	 * into the message.
	 */
	private MDFReuseRelativeRevisionNotAllowedException(String message, MDFObject artifact)
	{
		super(message, artifact);
	}

	/**
	 * @return the exception for the artifact that was to be reused
	 */
	public static MDFReuseRelativeRevisionNotAllowedException buildException(MDFObject artifact)
	{
		// The artifact must not be null, because its UUID is read for the message.
		return new MDFReuseRelativeRevisionNotAllowedException("Reusing an artifact with a relative revision ("
				+ artifact.getUUID() + ") is not allowed by the store.", artifact);
	}
}
