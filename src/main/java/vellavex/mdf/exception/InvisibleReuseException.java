package vellavex.mdf.exception;

import com.elredor.generalStore.model.GIllegalModelAccessException;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown by an operation on an artifact that the user may not carry out because its effect
 * reaches what the user cannot see. One of its reuses is invisible to the user.
 */
public class InvisibleReuseException extends GIllegalModelAccessException
{
	private static final long serialVersionUID = 1L;

	public InvisibleReuseException(MDFObject artifact)
	{
		// Unlike its sibling exceptions, the message names no operation, so it fits any refused
		// change.
		super("The artifact is reused where the user cannot see it.", artifact);
	}
}
