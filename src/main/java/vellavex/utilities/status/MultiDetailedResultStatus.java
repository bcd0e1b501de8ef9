/*
 * Adds a details value to a multi-status that carries a result. Each of the three shorter
 * constructors hands on to the full one, which takes both children and result. When children are
 * not given they become an empty array, and when the result is not given it becomes null.
 */
package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;

/**
 * A {@link MultiResultStatus} that also carries details about what it refers to.
 */
public class MultiDetailedResultStatus<T_Result, T_Details> extends MultiResultStatus<T_Result> {

	/**
	 * Set once at construction and never changed; getDetails returns it as it was given.
	 */
	private final T_Details _details;

	public MultiDetailedResultStatus(String pluginId, int severity, IStatus[] children, String message, Throwable exception,
			T_Details details) {
		this(pluginId, severity, children, message, exception, null, details);
	}

	public MultiDetailedResultStatus(String pluginId, int severity, IStatus[] children, String message, Throwable exception,
			T_Result result, T_Details details) {
		super(pluginId, severity, children, message, exception, result);
		_details = details;
	}

	public MultiDetailedResultStatus(String pluginId, int severity, String message, Throwable exception, T_Details details) {
		// With no children, the severity given here is the only thing that can raise the status
		// above OK.
		this(pluginId, severity, new IStatus[0], message, exception, null, details);
	}

	public MultiDetailedResultStatus(String pluginId, int severity, String message, Throwable exception, T_Result result,
			T_Details details) {
		this(pluginId, severity, new IStatus[0], message, exception, result, details);
	}

	public T_Details getDetails() {
		return _details;
	}
}
