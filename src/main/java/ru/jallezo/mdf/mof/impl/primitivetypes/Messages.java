/*
 * Looks up localized text by key in this package's own Messages bundle; a missing key is returned
 * wrapped in exclamation marks, so key "a" gives "!a!".
 */
package ru.jallezo.mdf.mof.impl.primitivetypes;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME =
		"ru.jallezo.mdf.mof.impl.primitivetypes.Messages"; //$NON-NLS-1$

	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException ex) {
			return '!' + key + '!';
		}
	}
}
