package vellavex.utilities.string;

/**
 * Generates the sequences a, b, ..., z, aa, ab, ..., zz, aaa, ... one after the other.
 */
public class AlphabeticalCharacterSequenceGenerator {

	/**
	 * Starts at 0, so the first sequence is "a".
	 */
	private long _next;

	public String getNextSequence() {
		StringBuilder b = new StringBuilder();
		long n = _next++;
		do {
			b.append((char) ('a' + n % 26));
			// This is bijective base 26. For n = 25 this gives "z", n = 26 gives "aa", and n = 27
			// gives "ab" (digits are collected backwards, then reversed).
			n = n / 26 - 1;
		} while (n >= 0);
		return b.reverse().toString();
	}
}
