package vellavex.utilities.service;

/**
 * The short use of an OSGi service that must be available.
 */
public class MandatoryOSGiServiceUse<T> extends OSGiServiceUse<T> {

	/**
	 * Kept only for the message.
	 */
	private final Class<T> _serviceClass;

	public MandatoryOSGiServiceUse(Class<?> caller, Class<T> serviceClass) {
		this(caller, serviceClass, null);
	}

	/**
	 * @param filter
	 *            an OSGi filter the service properties must match, or null
	 */
	public MandatoryOSGiServiceUse(Class<?> caller, Class<T> serviceClass, String filter) {
		super(caller, serviceClass, filter);
		_serviceClass = serviceClass;
	}

	/**
	 * @throws IllegalStateException
	 *             if the service is not available
	 */
	@Override
	public T getService() {
		// An unavailable service throws here on each call, not on construction. After close it
		// always throws.
		T service = getServiceOrNull();
		if (service == null) {
			throw new IllegalStateException("OSGi service not available: " + _serviceClass.getName()); //$NON-NLS-1$
		}
		return service;
	}
}
