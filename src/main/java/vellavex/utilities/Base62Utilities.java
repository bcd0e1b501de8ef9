package vellavex.utilities;

/**
 * Numbers in base 62, written with the digits 0-9, A-Z, a-z.
 */
public final class Base62Utilities {

	private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"; //$NON-NLS-1$

	private static final int BASE = DIGITS.length();

	private Base62Utilities() {
	}

	/**
	 * @param value
	 *            a value not below 0
	 */
	public static String toBase62(long value) {
		if (value < 0) {
			throw new IllegalArgumentException("negative value: " + value); //$NON-NLS-1$
		}
		StringBuilder b = new StringBuilder();
		// A do-while loop, so 0 still yields one digit, "0".
		do {
			// Digits come out least significant first, hence the reverse below. For example, 62
			// gives 0 and then 1, which reads as "10".
			b.append(DIGITS.charAt((int) (value % BASE)));
			value /= BASE;
		} while (value > 0);
		return b.reverse().toString();
	}

	/**
	 * @throws NumberFormatException
	 *             if the text is empty, holds a character that is no base-62 digit or is too large
	 *             for a long
	 */
	public static long parseBase62(String text) {
		if (text.isEmpty()) {
			throw new NumberFormatException("empty base-62 number"); //$NON-NLS-1$
		}
		long result = 0;
		for (int i = 0; i < text.length(); i++) {
			int digit = getBase62Digit(text.charAt(i));
			if (digit < 0) {
				throw new NumberFormatException("not a base-62 number: " + text); //$NON-NLS-1$
			}
			// Worked example: "1Z" is 1 * 62 + 35 = 97.
			result = Math.addExact(Math.multiplyExact(result, BASE), digit);
		}
		return result;
	}

	/**
	 * @return the value of the base-62 digit, -1 if the character is none
	 */
	public static int getBase62Digit(char c) {
		// indexOf gives -1 for any character outside DIGITS.
		return DIGITS.indexOf(c);
	}
}
