package com.elredor.generalStore.utilities.mofmodel;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resolves texts for this package from a bundle named after this class.
 */
public final class Messages {

	/**
	 * Loaded when the class initialises; a missing bundle makes class initialisation fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(Messages.class.getName());

	private Messages() {
	}

	/**
	 * Formats the resolved text with MessageFormat; a missing key is used as the text itself.
	 */
	public static String getString(final String key, Object... arguments) {
		String text;
		try {
			// The bundle is resolved for the default locale when the class initialises.
			text = RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			text = key;
		}
		// Text taken from the key is formatted too. A literal single quote must be written as two,
		// and braces become placeholders.
		return MessageFormat.format(text, arguments);
	}
}
