package vellavex.utilities.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public final class ThreadUtils {

	private ThreadUtils() {
	}

	/**
	 * Runs the callable in a new daemon thread.
	 * 
	 * @return the future of the callable's result
	 */
	public static <T> Future<T> executeInSeparateThread(Callable<T> callable) {
		FutureTask<T> task = new FutureTask<T>(callable);
		// The thread is named after the callable's class.
		Thread thread = new Thread(task, callable.getClass().getName());
		// As a daemon thread it doesn't keep the JVM alive, so the task may be cut off at exit.
		thread.setDaemon(true);
		thread.start();
		// An exception of the callable surfaces from get as ExecutionException.
		return task;
	}
}
