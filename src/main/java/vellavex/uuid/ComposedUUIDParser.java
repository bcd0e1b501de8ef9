/*
 * Parses the text form from left to right: an optional context before the first '$', an optional
 * '!' root marker, the object UUID up to the first '@', '#' or '~', and then one part after each
 * of these separators. composeUUID hands its parts to ComposedUUID.compose, so writing and reading
 * share one format. Each extract method parses the whole text again and reads one field, so
 * extracting several fields from one text parses it once per call.
 */
package vellavex.uuid;

/**
 * Reads and writes the text form of a {@link ComposedUUID}. A null text gives null, and the
 * extract methods give null or -1 for it.
 */
public final class ComposedUUIDParser {

	private ComposedUUIDParser() {
	}

	public static ComposedUUID parseComposedUUID(String uuid) {
		if (uuid == null) {
			return null;
		}
		ComposedUUID result = new ComposedUUID();
		int start = 0;
		// The context is everything before the first '$'; for "C$!O@3" the context is "C" and
		// reading goes on at index 2.
		int contextEnd = uuid.indexOf(ComposedUUID.CONTEXT_SEPARATOR);
		if (contextEnd >= 0) {
			result.setContextUUID(uuid.substring(0, contextEnd));
			start = contextEnd + 1;
		}
		// The root marker counts only right at the start or right after the context; the length
		// check covers an empty text and one ending in '$'.
		if (start < uuid.length() && uuid.charAt(start) == ComposedUUID.ROOT_MARKER) {
			result.setRoot(true);
			start++;
		}
		int end = nextSeparator(uuid, start);
		// An empty object part, as in "C$@3", leaves the object UUID null, not an empty string.
		if (end > start) {
			result.setObjectUUID(uuid.substring(start, end));
		}
		// Each pass takes the separator at end and the part up to the next separator or the end of
		// text; for "O@r2#B~1" this gives revision "r2", branch "B" and sequence 1. Parts may come
		// in any order, and a later part of the same kind overwrites an earlier one.
		while (end < uuid.length()) {
			char separator = uuid.charAt(end);
			start = end + 1;
			end = nextSeparator(uuid, start);
			String part = uuid.substring(start, end);
			switch (separator) {
			case ComposedUUID.REVISION_SEPARATOR:
				result.setRevision(part);
				break;
			case ComposedUUID.BRANCH_SEPARATOR:
				result.setBranchUUID(part);
				break;
			// Only '~' reaches here, since nextSeparator stops at nothing else; Integer.parseInt
			// throws NumberFormatException for an empty or non-numeric part, as in "O~".
			default:
				result.setLocalReuseSequence(Integer.parseInt(part));
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the index of the next '@', '#' or '~' at or after start, or the text length if there
	 * is none; '$' and '!' are not separators here.
	 */
	private static int nextSeparator(String uuid, int start) {
		for (int i = start; i < uuid.length(); i++) {
			char c = uuid.charAt(i);
			if (c == ComposedUUID.REVISION_SEPARATOR || c == ComposedUUID.BRANCH_SEPARATOR || c == ComposedUUID.LRS_SEPARATOR) {
				return i;
			}
		}
		return uuid.length();
	}

	/**
	 * @param localReuseSequence
	 *            -1 for none
	 * @return the text form of the composed UUID of the given parts
	 */
	public static String composeUUID(String contextUUID, boolean root, String objectUUID, String revision, String branchUUID,
			int localReuseSequence) {
		return ComposedUUID.compose(contextUUID, root, objectUUID, revision, branchUUID, localReuseSequence);
	}

	public static String extractContextUUID(String uuid) {
		ComposedUUID composed = parseComposedUUID(uuid);
		return composed == null ? null : composed.getContextUUID();
	}

	public static String extractObjectUUID(String uuid) {
		ComposedUUID composed = parseComposedUUID(uuid);
		return composed == null ? null : composed.getObjectUUID();
	}

	public static String extractBranchUUID(String uuid) {
		ComposedUUID composed = parseComposedUUID(uuid);
		return composed == null ? null : composed.getBranchUUID();
	}

	public static String extractRevision(String uuid) {
		ComposedUUID composed = parseComposedUUID(uuid);
		return composed == null ? null : composed.getRevision();
	}

	/**
	 * Gives -1 both for a null text and for an unset or relative revision; an absolute revision
	 * that is not a number throws from Long.parseLong.
	 */
	public static long extractRevisionAsNumber(String uuid) {
		ComposedUUID composed = parseComposedUUID(uuid);
		return composed == null ? -1 : composed.getRevisionAsNumber();
	}

	public static int extractLocalReuseSequence(String uuid) {
		ComposedUUID composed = parseComposedUUID(uuid);
		return composed == null ? ComposedUUID.NO_LRS : composed.getLocalReuseSequence();
	}

	/**
	 * @see ComposedUUID#getVersionID()
	 */
	public static String extractVersionID(String uuid) {
		ComposedUUID composed = parseComposedUUID(uuid);
		return composed == null ? null : composed.getVersionID();
	}

	/**
	 * @return the text form without revision, branch and local reuse sequence
	 */
	public static String extractVersionLessUUIDWithoutLRS(String uuid) {
		ComposedUUID composed = parseComposedUUID(uuid);
		if (composed == null) {
			return null;
		}
		// Keeps the context and the root flag: "C$!O@3#B~2" gives "C$!O".
		return ComposedUUID.compose(composed.getContextUUID(), composed.isRoot(), composed.getObjectUUID(), null, null,
				ComposedUUID.NO_LRS);
	}
}
