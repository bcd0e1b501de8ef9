/*
 * Looks up texts in the resource bundle named after this class, giving back the key itself when it
 * is missing, and fills placeholders with MessageFormat in the variant taking arguments.
 */
package vellavex.mdf.filesupport;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {
	private static final ResourceBundle resourceBundle = ResourceBundle.getBundle(Messages.class.getName());

	private Messages() {
		// utility class
	}

	/**
	 * A key missing from the bundle returns the key itself.
	 */
	public static String getString(String key) {
		try {
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getString(String key, Object... arguments) {
		// A missing key is formatted as the pattern itself, so "{0} files" with 3 still gives "3
		// files".
		return MessageFormat.format(getString(key), arguments);
	}
}
