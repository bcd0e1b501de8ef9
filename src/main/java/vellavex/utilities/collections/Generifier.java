package vellavex.utilities.collections;

import java.util.List;

/**
 * Views raw lists, e.g. of the JMI interfaces, as typed lists.
 */
public final class Generifier {

	private Generifier() {
	}

	/**
	 * @return the list itself, typed without a check of its elements
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> cast(List<?> list) {
		// No copy is made. Elements added later through either reference are not checked.
		return (List<T>) list;
	}

	/**
	 * @return the list itself, typed after each element was checked to be of the type
	 * @throws ClassCastException
	 *             if an element is not of the type
	 */
	public static <T> List<T> cast(Class<T> type, List<?> list) {
		for (Object element : list) {
			// The cast result is dropped, since the call only checks. An empty list always passes.
			type.cast(element);
		}
		return cast(list);
	}
}
