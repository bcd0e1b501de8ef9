/*
 * Combines an Eclipse MultiStatus with a result that is fixed at construction, and takes a
 * severity that can only raise the one worked out from the children.
 */
package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;

/**
 * A {@link MultiStatus} with a result. Its severity is the highest of its own and its children's.
 */
public class MultiResultStatus<T_Result> extends MultiStatus implements IResultStatus<T_Result> {

	private final T_Result _result;

	public MultiResultStatus(String pluginId, int severity, IStatus[] children, String message, Throwable exception, T_Result result) {
		// IStatus.OK goes in as the status code, not as the severity, so the code is always that
		// value.
		super(pluginId, IStatus.OK, children, message, exception);
		_result = result;
		// The severity only goes up. A WARNING child with ERROR given ends as ERROR, and a WARNING
		// child with OK given stays WARNING.
		if (severity > getSeverity()) {
			setSeverity(severity);
		}
	}

	public MultiResultStatus(String pluginId, int severity, String message, Throwable exception, T_Result result) {
		this(pluginId, severity, new IStatus[0], message, exception, result);
	}

	@Override
	public T_Result getResult() {
		return _result;
	}

	public static <T> MultiResultStatus<T> create(String message, T result) {
		// The factories use the plug-in id of ResultStatus.
		return new MultiResultStatus<T>(ResultStatus.PLUGIN_ID, IStatus.OK, message, null, result);
	}

	public static <T> MultiResultStatus<T> createError(T result, String message, Throwable exception) {
		return new MultiResultStatus<T>(ResultStatus.PLUGIN_ID, IStatus.ERROR, message, exception, result);
	}
}
