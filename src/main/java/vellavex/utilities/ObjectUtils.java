package vellavex.utilities;

/**
 * Null-safe object comparisons.
 */
public final class ObjectUtils {

	private ObjectUtils() {
	}

	/**
	 * @return true if both are null or o1 equals o2
	 */
	public static boolean equalsSafely(Object o1, Object o2) {
		// This also covers both being null.
		if (o1 == o2) {
			return true;
		}
		if (o1 == null || o2 == null) {
			return false;
		}
		return o1.equals(o2);
	}

	/**
	 * Compares both values, where null stands for the given default value.
	 */
	public static boolean equalsWithDefaultValue(Object o1, Object o2, Object defaultValue) {
		// For example, equalsWithDefaultValue(null, "x", "x") is true.
		return equalsSafely(o1 == null ? defaultValue : o1, o2 == null ? defaultValue : o2);
	}
}
