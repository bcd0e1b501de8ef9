package vellavex.mmregistry;

import java.text.MessageFormat;
import java.util.Collection;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

/**
 * Finds the {@link IMetamodelMetadata} service of a metamodel.
 */
public class MetamodelMetadataServiceHelper
{
	/**
	 * @return the reference of the metadata service registered for the metamodel's id (service
	 *         property "metamodel"), or null if there is none
	 */
	public static ServiceReference<IMetamodelMetadata> getServiceReference(BundleContext context,
			IMetamodelIdentifier metamodelIdentifier)
	{
		// Only the id goes into the filter, so the version of the identifier plays no part in the
		// lookup.
		String filter = MessageFormat.format("(metamodel={0})", metamodelIdentifier.getId());
		try
		{
			Collection<ServiceReference<IMetamodelMetadata>> references = context.getServiceReferences(
					IMetamodelMetadata.class, filter);
			// With several registrations the first of the returned collection is taken; no ranking
			// is applied here.
			return references.isEmpty() ? null : references.iterator().next();
		}
		catch (InvalidSyntaxException e)
		{
			// A filter that does not parse becomes an unchecked exception carrying the filter
			// text.
			throw new IllegalArgumentException(filter, e);
		}
	}
}
