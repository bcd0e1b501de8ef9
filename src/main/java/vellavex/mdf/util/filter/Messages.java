package vellavex.mdf.util.filter;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

    /**
     * The resource bundle holding the messages of this package.
     */
    protected static ResourceBundle resourceBundle = java.util.ResourceBundle.getBundle(Messages.class.getName());

    /**
     * Returns an internationalized string for the given key from the resource bundle.
     * 
     * @param key
     *            The key of which the string is to get returned.
     * @return An internationalized message, or the key itself if it is missing.
     */
    public static String getString(String key) {
        // A missing key returns the key itself, so callers always get a non-null string.
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * Returns an internationalized string for the given key from the resource bundle replacing
     * all placeholders in the string with the given values.
     * 
     * @param key
     *            The key of which the string is to get returned.
     * @param arguments
     *            The Object array which holds all values that will be inserted in the placeholders.
     * @return An internationalized message.
     */
    public static String getString(String key, Object... arguments) {
        // The format pattern is the looked-up text or the key, so MessageFormat quoting rules
        // apply to it, for example a single quote.
        return MessageFormat.format(getString(key), arguments);
    }
}
