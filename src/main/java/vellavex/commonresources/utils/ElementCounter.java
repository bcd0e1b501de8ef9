package vellavex.commonresources.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each element was added.
 */
public class ElementCounter<T> {

	private final Map<T, Integer> _counts = new HashMap<T, Integer>();

	public void add(T element) {
		Integer count = _counts.get(element);
		// The first add of an element stores 1. A null element is counted like any other, as
		// HashMap allows.
		_counts.put(element, count == null ? 1 : count + 1);
	}
}
