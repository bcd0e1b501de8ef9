package vellavex.mdf.mdfdeltamodel;

import vellavex.log.Log;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of this package from the resource bundle named after this class. Without the bundle or
 * the key, the key itself is returned.
 */
public final class Messages {
	/**
	 * Loaded once when the class is initialised. A missing bundle is logged and leaves this null,
	 * so every key is returned as itself.
	 */
	private static final ResourceBundle resourceBundle = loadBundle();

	private Messages() {
		// utility class
	}

	private static ResourceBundle loadBundle() {
		try {
			return ResourceBundle.getBundle(Messages.class.getName());
		} catch (MissingResourceException e) {
			Log.logException("unable to open resource bundle " + Messages.class.getName(), e); //$NON-NLS-1$
			return null;
		}
	}

	public static String getString(String key) {
		if (resourceBundle == null) {
			return key;
		}
		try {
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
