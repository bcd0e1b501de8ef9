/*
 * Looks up strings in the resource bundle named after this class, falls back to the key itself,
 * and can format the result with MessageFormat.
 */
package vellavex.core.mm.container;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {
	/**
	 * Loaded once when the class initializes; getBundle throws if no bundle of this name can be
	 * found.
	 */
	protected static ResourceBundle resourceBundle = ResourceBundle.getBundle(Messages.class.getName());

	/**
	 * A missing key returns the key itself.
	 */
	public static String getString(String key) {
		try {
			return resourceBundle.getString(key);
		}
		catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getString(String key, Object... parameter) {
		// Formats whatever getString returns, so a missing key is formatted too.
		return MessageFormat.format(getString(key), parameter);
	}
}
