package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;

/**
 * A {@link ResultStatus} that also carries details about what it refers to.
 */
public class DetailedResultStatus<T_Result, T_Details> extends ResultStatus<T_Result> {

	/**
	 * Stored as given; may be null.
	 */
	private final T_Details _details;

	public DetailedResultStatus(IStatus status, T_Result result, T_Details details) {
		super(status, result);
		_details = details;
	}

	public T_Details getDetails() {
		return _details;
	}
}
