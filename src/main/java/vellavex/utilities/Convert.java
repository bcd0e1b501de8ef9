package vellavex.utilities;

public final class Convert {

	private Convert() {
	}

	/**
	 * @return the text of the object, null for null
	 */
	public static String toString(Object o) {
		// Unlike String.valueOf, null gives null and not the text "null".
		return o == null ? null : o.toString();
	}
}
