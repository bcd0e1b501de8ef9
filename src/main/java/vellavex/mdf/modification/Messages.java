/*
 * Looks up text in a resource bundle named after this class and returns it; if the key is missing,
 * it logs a warning with the calling frame and returns the key itself, so callers always get a
 * non-null string for a non-null key.
 */
package vellavex.mdf.modification;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {
    private static final ResourceBundle resourceBundle;
    
    static {
        ResourceBundle resourcebundle;
        try {
            resourcebundle = ResourceBundle.getBundle(Messages.class.getName());
        } catch (final MissingResourceException e) {
            // This empty bundle returns null for every key, so each later lookup throws
            // MissingResourceException and returns the key.
            resourcebundle = new ResourceBundle() {
                @Override
                protected Object handleGetObject(String key) {
                    return null;
                }
                
                @Override
                public Enumeration<String> getKeys() {
                    return null;
                }
            };
            Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
        }
        resourceBundle = resourcebundle;
    }
    
    private Messages() {
        // utility class
    }
    
    public static String getString(String key) {
        try {
            return resourceBundle.getString(key);
        } catch (final MissingResourceException ex) {
            StackTraceElement caller = null;
            final StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
            if (stacktrace.length > 0) {
                // The loop starts at 1 to skip the getStackTrace frame and stops at the first
                // frame outside Messages.
                for (int i = 1; i < stacktrace.length; i++) {
                    caller = stacktrace[i];
                    if (!caller.getClassName().equals(Messages.class.getCanonicalName())) {
                        break;
                    }
                }
            }
            Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName() + "\n\t" + caller, new Object[0]);
            return key;
        }
    }
    
    public static String getString(String key, Object... arguments) {
        // When the key is missing, the key itself becomes the MessageFormat pattern.
        return MessageFormat.format(getString(key), arguments);
    }
}
