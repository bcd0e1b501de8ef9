package vellavex.mdf.mmregistry;

import vellavex.mdf.MDFActivator;
import vellavex.mmregistry.IMetamodelIdentifier;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Collects the additional national language texts that {@link IMetamodelNLSMetadata} services
 * offer for a metamodel.
 */
public class MetamodelNLSMetadataServiceHelper
{
	/**
	 * @return the texts of all services registered for the metamodel's id, later services
	 *         overriding earlier ones; null outside OSGi or if no service is registered
	 */
	public static Map<String, String> getAdditionalMetamodelNLSMetadata(IMetamodelIdentifier metamodelIdentifier)
	{
		if (MDFActivator.getDefault() == null)
		{
			return null;
		}
		BundleContext context = MDFActivator.getDefault().getBundle().getBundleContext();
		// The id goes into the filter as is, so characters special to LDAP filters change it.
		// Invalid syntax ends as IllegalArgumentException.
		String filter = MessageFormat.format("(metamodel={0})", metamodelIdentifier.getId());
		// Stays null until a service is found, so no services give null rather than an empty map.
		Map<String, String> result = null;
		try
		{
			for (ServiceReference<IMetamodelNLSMetadata> reference : context.getServiceReferences(
					IMetamodelNLSMetadata.class, filter))
			{
				IMetamodelNLSMetadata metadata = context.getService(reference);
				if (metadata != null)
				{
					if (result == null)
					{
						result = new HashMap<String, String>();
					}
					result.putAll(metadata.getNLSEntries());
					// Each service is released once its texts are copied.
					context.ungetService(reference);
				}
			}
		}
		catch (InvalidSyntaxException e)
		{
			throw new IllegalArgumentException(filter, e);
		}
		return result;
	}
}
