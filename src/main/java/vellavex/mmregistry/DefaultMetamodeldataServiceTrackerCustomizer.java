/*
 * Filters IMetamodelMetadata services for a ServiceTracker by the "metamodel" property, keeping
 * only those for the identifier's id. Matching services are got from, and later released to, the
 * bundle context of this class's bundle.
 */
package vellavex.mmregistry;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracks only the {@link IMetamodelMetadata} services registered for one metamodel (service
 * property "metamodel" equal to the identifier's id).
 */
public class DefaultMetamodeldataServiceTrackerCustomizer implements
		ServiceTrackerCustomizer<IMetamodelMetadata, IMetamodelMetadata>
{
	private final IMetamodelIdentifier metamodelIdentifier;

	public DefaultMetamodeldataServiceTrackerCustomizer(IMetamodelIdentifier metamodelIdentifier)
	{
		this.metamodelIdentifier = metamodelIdentifier;
	}

	@Override
	public IMetamodelMetadata addingService(ServiceReference<IMetamodelMetadata> reference)
	{
		// A reference without the property yields null, which never equals the id. Returning null
		// makes the tracker ignore that reference.
		if (!metamodelIdentifier.getId().equals(reference.getProperty("metamodel")))
		{
			return null;
		}
		return getContext().getService(reference);
	}

	@Override
	public void modifiedService(ServiceReference<IMetamodelMetadata> reference, IMetamodelMetadata service)
	{
	}

	@Override
	public void removedService(ServiceReference<IMetamodelMetadata> reference, IMetamodelMetadata service)
	{
		// Balances the getService call made in addingService.
		getContext().ungetService(reference);
	}

	private BundleContext getContext()
	{
		return FrameworkUtil.getBundle(getClass()).getBundleContext();
	}
}
