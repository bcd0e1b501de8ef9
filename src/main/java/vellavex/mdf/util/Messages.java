/*
 * Looks up texts in the bundle named after this class; a missing key returns the key itself, and
 * the varargs form fills its {0}-style placeholders with MessageFormat.
 */
package vellavex.mdf.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {
	protected static ResourceBundle resourceBundle = ResourceBundle.getBundle(Messages.class.getName());

	public static String getString(String key) {
		try {
			return resourceBundle.getString(key);
		}
		catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getString(String key, Object... parameter) {
		return MessageFormat.format(getString(key), parameter);
	}
}
