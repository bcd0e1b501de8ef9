package ru.jallezo.mdf.impl;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Dieses Class repräsentiert alle lokalisierbaren Resourcen
 * 
 */

public class Messages {
	
	private static final ResourceBundle bundle;
	
	static {
		ResourceBundle tempForBlanc = null;
        try {
            // The bundle is looked up under this class's fully qualified name.
            tempForBlanc = ResourceBundle.getBundle(Messages.class.getName());
        } catch (MissingResourceException e) {
        	// Falls back to an empty bundle, so getString then returns the key itself instead of
        	// failing.
        	tempForBlanc = new ResourceBundle() {

				@Override
				protected Object handleGetObject( final String key ) {
					return null;
				}

				@Override
				public Enumeration<String> getKeys() {
					return null;
				}
        	};
        	Log.logException("unable to open resource bundle "+Messages.class.getName(), e, new Object[0]);
        }
        bundle = tempForBlanc;
    }
	
	/**
	 * private Constructor, so nobody can make instances of it
	 */
	private Messages() {
	}
	
	/**
	 * Returns the value that was defined for the given key.
	 * If no value was defined it returns the key itself.
	 */
	public static String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
        	// A missing key is logged and the key itself is returned, so callers never receive
        	// null.
        	Log.warning("missing entry for key \"" + key +
                           "\" in resource bundle " + Messages.class.getName(), new Object[0]);
        	return key;
        }
    }
	
	public static String getString(final String key, Object... objects) {
		String message = getString(key);
		// The text is formatted with MessageFormat, so placeholders like {0} are filled from
		// objects in order.
		return MessageFormat.format(message, objects);
	}
}
