/*
 * Combines an Eclipse Status with a result. Every constructor except the copying one ends in the
 * five-argument constructor, which always sets the status code to IStatus.OK. The static factories
 * build statuses under this plug-in's id with OK, CANCEL, ERROR or WARNING severity. A status
 * copied from another keeps that status's own code instead.
 */
package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A {@link Status} with a result.
 */
public class ResultStatus<T_Result> extends Status implements IResultStatus<T_Result> {

	/**
	 * The one plug-in id used by every factory here and in MultiResultStatus.
	 */
	static final String PLUGIN_ID = "vellavex.utilities"; //$NON-NLS-1$

	private final T_Result _result;

	public ResultStatus(int severity, String pluginId, String message) {
		this(severity, pluginId, message, null, null);
	}

	public ResultStatus(int severity, String pluginId, T_Result result) {
		// With a result but no message given, the message is an empty string.
		this(severity, pluginId, "", null, result); //$NON-NLS-1$
	}

	public ResultStatus(int severity, String pluginId, String message, T_Result result) {
		this(severity, pluginId, message, null, result);
	}

	public ResultStatus(int severity, String pluginId, String message, Throwable exception, T_Result result) {
		// IStatus.OK goes in the code position, so all these statuses share that code whatever
		// their severity.
		super(severity, pluginId, IStatus.OK, message, exception);
		_result = result;
	}

	/**
	 * Takes severity, plug-in, code, message and exception of the given status.
	 */
	public ResultStatus(IStatus status, T_Result result) {
		// Only these five values are taken, so a result or child statuses that the given status
		// may hold are not carried over.
		super(status.getSeverity(), status.getPlugin(), status.getCode(), status.getMessage(), status.getException());
		_result = result;
	}

	@Override
	public T_Result getResult() {
		return _result;
	}

	public static <T> ResultStatus<T> createResultStatus(IStatus status) {
		// The result is null.
		return new ResultStatus<T>(status, null);
	}

	public static <T> ResultStatus<T> createResultStatus(IStatus status, T result) {
		return new ResultStatus<T>(status, result);
	}

	public static <T> ResultStatus<T> createOK() {
		return new ResultStatus<T>(IStatus.OK, PLUGIN_ID, "", null, null); //$NON-NLS-1$
	}

	public static <T> ResultStatus<T> createOK(T result) {
		return new ResultStatus<T>(IStatus.OK, PLUGIN_ID, "", null, result); //$NON-NLS-1$
	}

	public static <T> ResultStatus<T> createCancel(String message) {
		return new ResultStatus<T>(IStatus.CANCEL, PLUGIN_ID, message, null, null);
	}

	public static <T> ResultStatus<T> createError() {
		return new ResultStatus<T>(IStatus.ERROR, PLUGIN_ID, "", null, null); //$NON-NLS-1$
	}

	public static <T> ResultStatus<T> createError(String message) {
		return new ResultStatus<T>(IStatus.ERROR, PLUGIN_ID, message, null, null);
	}

	public static <T> ResultStatus<T> createError(Throwable exception) {
		// The message comes from the exception, so the exception must not be null.
		return new ResultStatus<T>(IStatus.ERROR, PLUGIN_ID, exception.getMessage(), exception, null);
	}

	public static <T> ResultStatus<T> createError(String message, Throwable exception) {
		return new ResultStatus<T>(IStatus.ERROR, PLUGIN_ID, message, exception, null);
	}

	/**
	 * The result comes before the message here, in the opposite order from the constructors.
	 */
	public static <T> ResultStatus<T> createError(T result, String message) {
		return new ResultStatus<T>(IStatus.ERROR, PLUGIN_ID, message, null, result);
	}

	public static <T> ResultStatus<T> createWarning(String message) {
		return new ResultStatus<T>(IStatus.WARNING, PLUGIN_ID, message, null, null);
	}

	public static <T> ResultStatus<T> createWarning(T result, String message) {
		return new ResultStatus<T>(IStatus.WARNING, PLUGIN_ID, message, null, result);
	}
}
