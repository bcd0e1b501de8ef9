package vellavex.utilities.concurrent;

/**
 * A callable whose checked exception is a type parameter, so callers rethrow exactly what the
 * callable throws.
 */
public interface ICallable<T_Result, T_Exception extends Exception> {

	/**
	 * With RuntimeException as T_Exception, callers need no try block.
	 */
	T_Result call() throws T_Exception;
}
