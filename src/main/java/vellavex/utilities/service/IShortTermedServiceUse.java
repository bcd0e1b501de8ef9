package vellavex.utilities.service;

/**
 * The use of a service for a short time, e.g. within one try-with-resources block; closing it
 * releases the service.
 */
public interface IShortTermedServiceUse<T> extends AutoCloseable {

	/**
	 * @return the service
	 */
	T getService();

	/**
	 * Declared without throws, so try-with-resources needs no catch.
	 */
	@Override
	void close();
}
