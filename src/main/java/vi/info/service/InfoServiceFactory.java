package vi.info.service;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Access to the info model, registered as OSGi service.
 */
public final class InfoServiceFactory {

	private InfoServiceFactory() {
	}

	/**
	 * @return the registered info model factory, null if there is none or no running framework
	 */
	public static IInfoModelFactory getInfoModelFactory() {
		// Null when the class is not loaded by an OSGi bundle, as in a plain JVM.
		Bundle bundle = FrameworkUtil.getBundle(InfoServiceFactory.class);
		// A bundle that is not started has no context.
		BundleContext context = bundle == null ? null : bundle.getBundleContext();
		if (context == null) {
			return null;
		}
		ServiceReference<IInfoModelFactory> reference = context.getServiceReference(IInfoModelFactory.class);
		// Null when no service is registered.
		return reference == null ? null : context.getService(reference);
	}
}
