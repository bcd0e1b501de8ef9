package almeRel;

/**
 * Bit operations on the object status flags. A flag argument may hold one bit or several.
 */
public final class ObjectFlagUtil {

	private ObjectFlagUtil() {
	}

	/**
	 * True if every bit of flag is set in flags.
	 */
	public static boolean hasFlag(int flags, int flag) {
		// All bits must be set: hasFlag(0b0110, 0b0010) is true, hasFlag(0b0010, 0b0110) is false.
		// A flag of 0 is always true.
		return (flags & flag) == flag;
	}

	/**
	 * Same test as {@link #hasFlag(int, int)}.
	 */
	public static boolean isFlagSet(int flags, int flag) {
		return hasFlag(flags, flag);
	}

	/**
	 * Returns flags with the bits of flag set.
	 */
	public static int setFlag(int flags, int flag) {
		return flags | flag;
	}

	/**
	 * Same as {@link #setFlag(int, int)}.
	 */
	public static int addFlag(int flags, int flag) {
		return setFlag(flags, flag);
	}

	/**
	 * Returns flags with the bits of flag cleared.
	 */
	public static int clearFlag(int flags, int flag) {
		// Example: clearFlag(0b0111, 0b0010) gives 0b0101.
		return flags & ~flag;
	}

	/**
	 * Returns the union of both flag sets.
	 */
	public static int combineFlags(int flags, int otherFlags) {
		return flags | otherFlags;
	}
}
