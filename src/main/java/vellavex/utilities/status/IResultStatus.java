package vellavex.utilities.status;

import org.eclipse.core.runtime.IStatus;

/**
 * A status that carries the result of the operation it describes.
 */
public interface IResultStatus<T_Result> extends IStatus {

	/**
	 * Carried on every severity. For example the unzip methods give the list of failed entries
	 * also with a warning.
	 */
	T_Result getResult();
}
