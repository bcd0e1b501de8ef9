package vellavex.utilities.service;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import vellavex.mdf.MDFActivator;

/**
 * The short use of an OSGi service: the service is got from the framework on construction and
 * released on {@link #close()}. The bundle context is the one of the bundle of the calling class,
 * else of this bundle, else of the started {@link MDFActivator}; outside a running framework there is
 * none, and so no service.
 */
public abstract class OSGiServiceUse<T> implements IShortTermedServiceUse<T> {

	private final BundleContext _context;
	private final ServiceReference<T> _reference;
	private T _service;

	/**
	 * @param caller
	 *            the class using the service
	 * @param serviceClass
	 *            the class the service is registered under
	 * @param filter
	 *            an OSGi filter the service properties must match, or null
	 */
	protected OSGiServiceUse(Class<?> caller, Class<T> serviceClass, String filter) {
		_context = getBundleContext(caller);
		// Without a context there is no reference, and so no service.
		_reference = _context == null ? null : getReference(_context, serviceClass, filter);
		// The framework gives null if the service went away meanwhile, which counts as not
		// available.
		_service = _reference == null ? null : _context.getService(_reference);
	}

	private static BundleContext getBundleContext(Class<?> caller) {
		Bundle bundle = FrameworkUtil.getBundle(caller);
		// A bundle that is not started has no context, so this bundle is tried.
		if (bundle == null || bundle.getBundleContext() == null) {
			bundle = FrameworkUtil.getBundle(OSGiServiceUse.class);
		}
		// Tried only when this class is in no bundle either.
		if (bundle == null && MDFActivator.getDefault() != null) {
			bundle = MDFActivator.getDefault().getBundle();
		}
		return bundle == null ? null : bundle.getBundleContext();
	}

	private static <T> ServiceReference<T> getReference(BundleContext context, Class<T> serviceClass, String filter) {
		if (filter == null) {
			// Without a filter the framework picks the best reference itself.
			return context.getServiceReference(serviceClass);
		}
		return OSGIServiceUtil.getBestServiceReference(context, serviceClass, filter);
	}

	/**
	 * @return the service, null if it is not available
	 */
	protected T getServiceOrNull() {
		return _service;
	}

	@Override
	public void close() {
		if (_service != null) {
			// Cleared first, so a second close does nothing and getServiceOrNull gives null.
			_service = null;
			_context.ungetService(_reference);
		}
	}
}
