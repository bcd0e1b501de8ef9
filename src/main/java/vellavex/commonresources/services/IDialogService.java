package vellavex.commonresources.services;

/**
 * Shows dialogs to the user.
 */
public interface IDialogService {

	/**
	 * @return true if the user answered yes
	 */
	boolean openQuestionDialog(String title, String message);
}
