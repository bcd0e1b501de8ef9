/*
 * Looks up text in a resource bundle named after this class and can format it with MessageFormat
 * arguments. A missing key logs a warning and returns the key itself, so callers always get a
 * string.
 */
package ru.jallezo.mdf.ext;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
    private static final ResourceBundle bundle;
    static {
        ResourceBundle tmp = null;
        try {
            tmp = ResourceBundle.getBundle(Messages.class.getName());
        } catch (MissingResourceException e) {
            // If the bundle cannot be loaded, an anonymous bundle with no entries is used instead,
            // so every lookup throws MissingResourceException and getString returns the key
            // unchanged.
            tmp = new ResourceBundle() {
                protected Object handleGetObject(String key) {
                    return null;
                }

                public Enumeration<String> getKeys() {
                    return null;
                }
            };
            Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
        }
        bundle = tmp;
    }

    private Messages() {}

    public static String getString(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName());
            return key;
        }
    }

    public static String getString(String key, Object... arguments) {
        return MessageFormat.format(getString(key), arguments);
    }
}
