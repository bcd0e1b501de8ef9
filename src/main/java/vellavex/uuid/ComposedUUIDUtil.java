package vellavex.uuid;

import java.util.Objects;

/**
 * Comparisons and adaptions of composed UUIDs.
 */
public final class ComposedUUIDUtil {

	private ComposedUUIDUtil() {
	}

	/**
	 * Sets the branch UUID; without a branch UUID given the object becomes the root of its own
	 * branch, i.e. its object UUID is taken as branch UUID.
	 */
	public static void adaptComposedUUIDForBranchSupport(ComposedUUID uuid, String branchUUID) {
		// For object "a1" with no branch given, the branch UUID becomes "a1".
		uuid.setBranchUUID(branchUUID == null ? uuid.getObjectUUID() : branchUUID);
	}

	public static boolean isLRSSet(String uuid) {
		// A null UUID gives -1 and so false.
		return ComposedUUIDParser.extractLocalReuseSequence(uuid) != ComposedUUID.NO_LRS;
	}

	public static boolean isRelativeRevision(String uuid) {
		ComposedUUID composed = ComposedUUIDParser.parseComposedUUID(uuid);
		// A null UUID gives false.
		return composed != null && composed.isRelativeRevision();
	}

	public static boolean isObjectUUIDChanged(String uuid1, String uuid2) {
		// Two null or object-less UUIDs count as unchanged.
		return !Objects.equals(ComposedUUIDParser.extractObjectUUID(uuid1), ComposedUUIDParser.extractObjectUUID(uuid2));
	}

	public static boolean isSameBranch(String uuid1, String uuid2) {
		return Objects.equals(ComposedUUIDParser.extractBranchUUID(uuid1), ComposedUUIDParser.extractBranchUUID(uuid2));
	}

	/**
	 * @return true if the root flag of the two UUIDs differs
	 */
	public static boolean isRootChanged(String uuid1, String uuid2) {
		// Neither UUID may be null, since parsing null gives null.
		return ComposedUUIDParser.parseComposedUUID(uuid1).isRoot() != ComposedUUIDParser.parseComposedUUID(uuid2).isRoot();
	}

	/**
	 * @return true if the two UUIDs differ in their local reuse sequence only
	 */
	public static boolean isJustLRSDiffers(ComposedUUID uuid1, ComposedUUID uuid2) {
		// The version ID leaves out context and sequence, so the context is compared on its own.
		// Everything except the sequence must be equal.
		return uuid1.getLocalReuseSequence() != uuid2.getLocalReuseSequence()
				&& Objects.equals(uuid1.getContextUUID(), uuid2.getContextUUID())
				&& Objects.equals(uuid1.getVersionID(), uuid2.getVersionID());
	}
}
