/*
 * Creates a notice that holds the current time in base 62. Checking a notice that decodes to more
 * than 24 hours ahead of the local clock logs an error code and ends the JVM with exit status -5.
 */
package vellavex.mdf.util;

import vellavex.log.Log;
import vellavex.utilities.Base62Utilities;

public class HeaderUtilities {

	public static final String createNotice() {
		long now = System.currentTimeMillis();
		return Base62Utilities.toBase62(now);
	}

	public static final void checkNotice(String notice) {
		long then;
		// A null notice counts as infinitely far ahead, so it always triggers the exit.
		if (notice == null)
			then = Long.MAX_VALUE;
		else
			then = Base62Utilities.parseBase62(notice);
		long now = System.currentTimeMillis();
		if (then > now + 86400000L) {
			Log.printInfoText(new String(new char[] { 'E', 'r', 'r', 'o', 'r', '-', 'C', 'o', 'd', 'e', ' ' }) + new String(new char[] { '5', '7', '7' }), new Object[0]);
			System.exit(-5);
		}
	}
}
