package vellavex.utilities.uuid;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public final class UUIDUtility {

	private UUIDUtility() {
	}

	/**
	 * @return a UUID derived from the MD5 hash of the text, written as 32 uppercase hex digits: the
	 *         same text always gives the same UUID
	 */
	public static String createMD5HashUUID(String text) {
		// The text must not be null. Locale.ROOT keeps the hex letters A to F whatever the default
		// locale. The version and variant bits of the name UUID overwrite some hash bits.
		return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase(Locale.ROOT); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
