package vellavex.mdf.exception;

import com.elredor.generalStore.model.GIllegalModelAccessException;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown by an operation on an artifact that the user may not carry out because its effect
 * reaches what the user cannot see. One of its reuses lies in an invisible context.
 */
public class InvisibleContextReuseException extends GIllegalModelAccessException
{
	private static final long serialVersionUID = 1L;

	public InvisibleContextReuseException(MDFObject artifact)
	{
		// The fixed message speaks of deletion; the artifact is the one whose reuse lies in the
		// invisible context.
		super("The artifact cannot be deleted because it is reused in a context the user cannot see.", artifact);
	}
}
