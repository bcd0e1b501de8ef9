/*
 * OSGi service-tracker customizer that decides which authority-provider services to track for one
 * metamodel. It returns the service object to track it, or null to skip it. The choice depends on
 * the metamodel's authority support, the service's "metamodel" and "authorityProviderID"
 * properties, and, during test runs, a test-supplied provider ID.
 */
package ru.jallezo.mdf.impl;

import vellavex.mdf.MDFActivator;
import vellavex.mdf.mmregistry.IMDFMetamodelMetadata;
import vellavex.mmregistry.IMetamodelIdentifier;
import vellavex.utilities.tests.TestRunInfo;

import com.elredor.generalStore.model.authority.IAuthorityProvider;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class AuthorityProviderFilter implements ServiceTrackerCustomizer<IAuthorityProvider, IAuthorityProvider>
{
    private IMetamodelIdentifier       metamodelIdentifier;
    private IMDFMetamodelMetadata      metamodelMetadata;

    public AuthorityProviderFilter(IMetamodelIdentifier metamodelIdentifier, IMDFMetamodelMetadata metamodelMetadata)
    {
        this.metamodelIdentifier = metamodelIdentifier;
        this.metamodelMetadata = metamodelMetadata;
    }

    @Override
    public IAuthorityProvider<?, ?, ?> addingService(ServiceReference<IAuthorityProvider> reference)
    {
        // Service properties that drive the choice below. Either may be null if the service did
        // not register it.
        Object metamodelObj = reference.getProperty("metamodel");
        Object authorityProviderId = reference.getProperty("authorityProviderID");

        // With authority support, the service is tracked when its metamodel property equals this
        // metamodel's ID, or, failing that, when a test run names its provider ID.
        if (metamodelMetadata != null && metamodelMetadata.supportsAuthority())
        {
            if (metamodelObj != null && metamodelObj.equals(metamodelIdentifier.getId()))
            {
                return MDFActivator.getDefault().getBundle().getBundleContext()
                        .getService(reference);
            }
            else
            {
                return getTestAuthorityProvider(reference, authorityProviderId);
            }
        }
        else if (metamodelMetadata == null || !metamodelMetadata.supportsAuthority())
        {
            IAuthorityProvider<?, ?, ?> testAuthorityProvider = getTestAuthorityProvider(reference, authorityProviderId);
            if (testAuthorityProvider != null)
                return testAuthorityProvider;

            // Without authority support, a test-named provider is preferred; otherwise only the
            // provider with ID "defaultAuthorityProvider" is tracked.
            if ("defaultAuthorityProvider".equals(authorityProviderId))
            {
                return MDFActivator.getDefault().getBundle().getBundleContext()
                        .getService(reference);
            }
        }
        return null;
    }

    private IAuthorityProvider<?, ?, ?> getTestAuthorityProvider(ServiceReference<IAuthorityProvider> reference,
            Object authorityProviderId)
    {
        // Only in a test-case run, and only when the test's "authorityProviderID" entry equals the
        // service's ID, is the service fetched.
        if (TestRunInfo.isTestCaseRun())
        {
            Object testAuthId = TestRunInfo.getAdditionalInformationForKey("authorityProviderID");
            if (testAuthId != null && testAuthId.equals(authorityProviderId))
            {
                return MDFActivator.getDefault().getBundle().getBundleContext()
                        .getService(reference);
            }
        }
        return null;
    }

    @Override
    public void modifiedService(ServiceReference<IAuthorityProvider> reference, IAuthorityProvider provider)
    {
    }

    @Override
    public void removedService(ServiceReference<IAuthorityProvider> reference, IAuthorityProvider provider)
    {
        // Releases the service obtained through getService in addingService when the tracker drops
        // it.
        MDFActivator.getDefault().getBundle().getBundleContext().ungetService(reference);
    }
}
