package vellavex.mdf;

import vellavex.mdf.filesupport.richtext.IRichTextTransferService;
import vellavex.mdf.util.MDFContextUtil;

import java.util.Collection;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

import ru.jallezo.mdf.ext.MDFOutermostPackage;

/**
 * The activator of the MDF runtime plug-in. {@link #getDefault()} is null until the OSGi host
 * starts the bundle, so code that also runs as plain Java checks it before using OSGi services.
 */
public class MDFActivator extends Plugin
{
	/**
	 * Set only by start and cleared only by stop. Plain Java callers read it through getDefault.
	 */
	private static MDFActivator plugin;

	@Override
	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		// Assigned after the base start, so if super.start throws, getDefault stays null.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception
	{
		// Cleared before the base stop, so callers stop seeing a started plug-in while it shuts
		// down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the started plug-in, null outside a running OSGi framework
	 */
	public static MDFActivator getDefault()
	{
		return plugin;
	}

	/**
	 * @return the registered rich-text transfer service, null if none is registered
	 */
	public IRichTextTransferService getRichTextTransferService()
	{
		BundleContext context = getBundle().getBundleContext();
		ServiceReference<IRichTextTransferService> reference = context.getServiceReference(IRichTextTransferService.class);
		// getServiceReference gives null when no such service is registered.
		return reference == null ? null : context.getService(reference);
	}

	/**
	 * Looks among the outermost packages registered as OSGi services for the one whose model
	 * context has the given id.
	 * 
	 * @return the outermost package, null if no registered package has that context
	 */
	public MDFOutermostPackage getOutermostPackageByService(String contextID)
	{
		BundleContext context = getBundle().getBundleContext();
		Collection<ServiceReference<MDFOutermostPackage>> references;
		try
		{
			// A null filter selects every registered outermost package. The typed lookup gives an
			// empty collection, not null, when there is none.
			references = context.getServiceReferences(MDFOutermostPackage.class, null);
		}
		catch (InvalidSyntaxException e)
		{
			// a null filter is always valid
			throw new IllegalStateException(e);
		}
		// Each package fetched here is held until it is ungotten. Only the returned one stays
		// held, and that use passes to the caller.
		for (ServiceReference<MDFOutermostPackage> reference : references)
		{
			MDFOutermostPackage outermostPackage = context.getService(reference);
			// getService may give null if the service was unregistered after the lookup. contextID
			// must not be null, or equals throws.
			if (outermostPackage != null && contextID.equals(MDFContextUtil.getContextID(outermostPackage)))
			{
				return outermostPackage;
			}
			// Releases each package that does not match, so the service use counts stay balanced.
			context.ungetService(reference);
		}
		return null;
	}
}
