package vi.info.service;

import org.eclipse.core.runtime.IStatus;

/**
 * Creates the entries of the info model, the messages shown to the user.
 */
public interface IInfoModelFactory {

	/**
	 * Creates an entry for the status.
	 * 
	 * @param message
	 *            the text of the entry
	 * @param log
	 *            true to write the entry to the log as well
	 * @param show
	 *            true to show the entry to the user
	 * @param activate
	 *            true to bring the view of the entries to the front
	 */
	void createStatusEntry(String message, IStatus status, boolean log, boolean show, boolean activate);
}
