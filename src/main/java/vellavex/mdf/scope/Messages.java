/*
 * Looks up localized strings in a resource bundle named after this class. When no entry exists it
 * returns the key itself and logs a warning naming the first caller outside this class. The bundle
 * is loaded once in the static initializer; if it cannot be found, an empty fallback bundle is
 * used, so every later lookup takes the missing-key path.
 */
package vellavex.mdf.scope;

import vellavex.log.Log;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

	private static final ResourceBundle bundle;
	
	static {
		ResourceBundle temp;
		try {
			temp = ResourceBundle.getBundle(Messages.class.getName());
		} catch (MissingResourceException e) {
			// The fallback returns null for every key, which makes ResourceBundle.getString throw
			// MissingResourceException and so routes each call to the key-returning branch.
			temp = new ResourceBundle() {

				protected Object handleGetObject(String key) {
					return null;
				}

				public Enumeration<String> getKeys() {
					return null;
				}
			};
			Log.logException("unable to open resource bundle " + Messages.class.getName(), e);
		}
		bundle = temp;
	}

	private Messages() {
		// intentionally empty
	}

	public static String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			StackTraceElement caller = null;
			StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
			if(stackTrace.length > 0) {
				// Frame 0 is normally getStackTrace itself, so the scan starts at 1 and stops at
				// the first frame outside Messages; if none is found, caller is the last frame
				// scanned.
				L0: for(int i = 1; i < stackTrace.length; i++) {
					caller = stackTrace[i];
					if(! caller.getClassName().equals(Messages.class.getCanonicalName())) {
						break L0;
					}
				}
			}
			Log.warning("missing entry for key \"" + key + "\" in resource bundle " + Messages.class.getName() + "\n\t" + caller);
			return key;
		}
	}

	public static String getString(String key, Object... objects) {
		// For a missing key the key itself becomes the pattern, so any placeholders in it are
		// still filled.
		return MessageFormat.format(getString(key), objects);
	}
}
