package vellavex.utilities.service;

/**
 * The short use of an OSGi service that may be missing: {@link #getService()} then gives null.
 */
public class OptionalOSGiServiceUse<T> extends OSGiServiceUse<T> {

	public OptionalOSGiServiceUse(Class<?> caller, Class<T> serviceClass) {
		// No filter: the framework picks the best reference.
		super(caller, serviceClass, null);
	}

	/**
	 * @return the service, null if it is not available
	 */
	@Override
	public T getService() {
		// Also null after close.
		return getServiceOrNull();
	}
}
