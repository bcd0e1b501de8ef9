package vellavex.mdf;

import java.util.Collection;

import ru.jallezo.mdf.ext.MDFObject;

/**
 * OSGi service that shows messages of model operations in an info view.
 */
public interface IMDFInfoService
{
	/**
	 * The conflicts collection is untyped, so its elements may be of any type.
	 */
	void postConflictToInfoView(String message, Collection<?> conflicts);

	void postDeleteToInfoView(String title, String message, MDFObject artifact);
}
