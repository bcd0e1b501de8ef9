package almeRel;

import vellavex.log.Log;
import vellavex.mmregistry.IMetamodelMetadata;
import vellavex.utilities.tests.TestRunInfo;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Service tracker for authority providers.
 */
public class AuthorityProviderTracker extends ServiceTracker<IAuthorityProvider<?, ?, ?>, IAuthorityProvider<?, ?, ?>>
{

   private ServiceTracker<IMetamodelMetadata, IMetamodelMetadata> metadataTracker;

   /**
    * Constructor. Calls super constructor.
    * 
    * @param context
    * @param filter
    * @param customizer
    */
   public AuthorityProviderTracker(BundleContext context, Filter filter,
         ServiceTrackerCustomizer<IAuthorityProvider<?, ?, ?>, IAuthorityProvider<?, ?, ?>> customizer)
   {
      super(context, filter, customizer);
   }

   /**
    * Returns the tracked authority provider.
    * 
    * @return the authority provider
    */
   public IAuthorityProvider<?, ?, ?> getAuthorityProvider()
   {
      // Calls the superclass directly, because the overridden getService delegates here and would
      // otherwise recurse.
      ServiceReference<IAuthorityProvider<?, ?, ?>> reference = findAuthorityProviderReference();
      if (reference != null)
      {
         return getService(reference);
      }
      return super.getService();
   }

   /**
    * Checks if the integration tests desire a filter for the authority provider.
    * If so, searches for the authority provider reference which matches
    * the filter and returns it.
    * @return the reference for the authority provider
    */
   private ServiceReference<IAuthorityProvider<?, ?, ?>> findAuthorityProviderReference()
   {
      // Returns null when no services are tracked, before any filter is read.
      ServiceReference<IAuthorityProvider<?, ?, ?>>[] earlierReferenceArray = getServiceReferences();
      if (earlierReferenceArray == null || earlierReferenceArray.length == 0)
      {
         // No reference available.
         return null;
      }
      Object mmIdObject = TestRunInfo.getAdditionalInformationForKey(IAuthorityProvider.class.getName());
      // The filter applies only when the test run supplies a String under the provider interface
      // name; in every other case the method returns null.
      if (mmIdObject instanceof String)
      {
         String filter = (String) mmIdObject;
         try
         {

            Filter mmIdFilter = context.createFilter(filter);
            for (ServiceReference<IAuthorityProvider<?, ?, ?>> reference : earlierReferenceArray)
            {
               // The first reference matching the filter wins; the order follows
               // getServiceReferences.
               if (mmIdFilter.match(reference))
               {
                  return reference;
               }
            }
            return null;
         }
         catch (InvalidSyntaxException e)
         {
            // The filter is invalid. Log an error
            Log.logException("", e);
            return null;
         }
      }
      
      return null;
   }

@Override
public IAuthorityProvider<?, ?, ?> getService()
{
	// Every caller of getService goes through getAuthorityProvider, which returns the matching
	// filtered provider if any, else the tracker's default service.
	return getAuthorityProvider();
}
}
