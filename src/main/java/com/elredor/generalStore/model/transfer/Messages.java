/*
 * Gets transfer texts from a resource bundle named after this class; missing keys come back
 * unchanged, and the varargs form fills placeholders through MessageFormat.
 */
package com.elredor.generalStore.model.transfer;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

	protected static ResourceBundle resourceBundle = ResourceBundle.getBundle(Messages.class.getName());

	public static String getString(final String key) {
		try {
			return resourceBundle.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * For example, text "{0} items" with argument 3 gives "3 items".
	 */
	public static String getString(final String key, Object... objects) {
		return MessageFormat.format(getString(key), objects);
	}
}
