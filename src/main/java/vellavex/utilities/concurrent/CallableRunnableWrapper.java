package vellavex.utilities.concurrent;

/**
 * Adapts a {@link Runnable} to an {@link ICallable}.
 */
public class CallableRunnableWrapper implements ICallable<Void, RuntimeException> {

	private final Runnable _runnable;

	public CallableRunnableWrapper(Runnable runnable) {
		_runnable = runnable;
	}

	@Override
	public Void call() {
		// run throws only unchecked exceptions, which pass on as they are. The result is always
		// null.
		_runnable.run();
		return null;
	}
}
