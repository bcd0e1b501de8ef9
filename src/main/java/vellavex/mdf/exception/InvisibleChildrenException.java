package vellavex.mdf.exception;

import java.util.Collection;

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
		// The fixed message speaks of deletion, whatever operation was refused.
		super("The artifact cannot be deleted because it has contents the user cannot see.", artifact);
	}

	/**
	 * @param artifacts the artifacts the user cannot see, not empty; the first one is reported
	 */
	public InvisibleChildrenException(Collection<MDFObject> artifacts)
	{
		// Only the first artifact is reported. An empty collection makes next() throw
		// NoSuchElementException.
		super("The changed artifacts contain artifacts the user cannot see.", artifacts.iterator().next());
	}
}
