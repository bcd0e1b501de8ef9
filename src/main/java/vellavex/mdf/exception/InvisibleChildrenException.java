package vellavex.mdf.exception;

import com.elredor.generalStore.model.GIllegalModelAccessException;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * Thrown by an operation on an artifact that the user may not carry out because its effect
 * reaches what the user cannot see. Some of its contents are invisible to the user.
 */
public class InvisibleChildrenException extends GIllegalModelAccessException
{
	private static final long serialVersionUID = 1L;

	public InvisibleChildrenException(MDFObject artifact)
	{
		super("The artifact cannot be deleted because it has contents the user cannot see.", artifact);
	}
}
