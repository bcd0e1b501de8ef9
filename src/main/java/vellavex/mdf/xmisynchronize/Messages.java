/*
 * Looks up strings in the resource bundle named after this class and returns the key itself when
 * it is missing. The second overload formats the result with MessageFormat arguments.
 */
package vellavex.mdf.xmisynchronize;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {
	protected static ResourceBundle resourceBundle = ResourceBundle.getBundle(Messages.class.getName());

	public static String getString(String key) {
		try {
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getString(String key, Object... variables) {
		return MessageFormat.format(getString(key), variables);
	}
}
