package vellavex.utilities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most a given number of entries; when it is full, the entry used least recently is
 * dropped.
 */
public class SimpleCache<V> {

	private final Map<String, V> _entries;

	public SimpleCache(final int maxSize) {
		// With access order, get moves an entry to the end, so the eldest entry is the one used
		// least recently. With maxSize 0, every put is dropped at once.
		_entries = new LinkedHashMap<String, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	/**
	 * containsKey doesn't count as a use. Only get and put change the order.
	 */
	public synchronized boolean containsKey(String key) {
		return _entries.containsKey(key);
	}

	public synchronized V get(String key) {
		return _entries.get(key);
	}

	public synchronized void put(String key, V value) {
		_entries.put(key, value);
	}
}
