/*
 * Looks up texts in a resource bundle named after this class, returning the key itself when it is
 * missing; the varargs form feeds that text to MessageFormat.
 */
package com.elredor.generalStore.model.authority;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

	protected static ResourceBundle resourceBundle = ResourceBundle.getBundle(Messages.class.getName());

	public static String getString(final String key) {
		try {
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key is shown as the key text instead of failing.
			return key;
		}
	}

	public static String getString(final String key, Object... objects) {
		return MessageFormat.format(getString(key), objects);
	}
}
