package vellavex.utilities.concurrent;

import java.util.concurrent.Callable;

/**
 * Adapts a {@link Callable} to an {@link ICallable}. Exceptions of the callable are passed on
 * unchanged.
 */
public class CallableWrapper<T_Result, T_Exception extends Exception> implements ICallable<T_Result, T_Exception> {

	private final Callable<T_Result> _callable;

	public CallableWrapper(Callable<T_Result> callable) {
		_callable = callable;
	}

	@SuppressWarnings("unchecked")
	@Override
	public T_Result call() throws T_Exception {
		try {
			return _callable.call();
		} catch (RuntimeException e) {
			// Caught first so unchecked exceptions are not cast.
			throw e;
		} catch (Exception e) {
			// The cast is erased, so any checked exception is rethrown as it is, whatever
			// T_Exception is.
			throw (T_Exception) e;
		}
	}
}
