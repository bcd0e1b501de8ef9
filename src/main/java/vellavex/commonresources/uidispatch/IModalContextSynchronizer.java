package vellavex.commonresources.uidispatch;

/**
 * Knows the threads that run modal contexts of the user interface, e.g. the work of a progress
 * dialog, while the thread that opened them waits.
 */
public interface IModalContextSynchronizer {

	/**
	 * @return true if the thread runs a modal context that executes the queue of synchronous
	 *         executions
	 */
	boolean isSyncExecModalContextThread(Thread thread);

	/**
	 * Executes the queued synchronous executions.
	 * 
	 * @return true if executions were done
	 */
	boolean executeSyncQueue();

	/**
	 * @return the thread that opened the modal context the thread runs, null if it runs none
	 */
	Thread getModalContextCallingThread(Thread thread);
}
