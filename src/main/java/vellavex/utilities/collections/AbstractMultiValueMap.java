package vellavex.utilities.collections;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map from a key to a collection of values. A key is present as long as it has a value: the
 * collection of a key is created with its first value and dropped with its last one.
 */
public abstract class AbstractMultiValueMap<K, V, C extends Collection<V>> {

	/**
	 * Keys keep the order of their first value. A key dropped and added again moves to the end.
	 */
	private final Map<K, C> _map;

	protected AbstractMultiValueMap() {
		this(new LinkedHashMap<K, C>());
	}

	private AbstractMultiValueMap(Map<K, C> map) {
		_map = map;
	}

	/**
	 * @return a new, empty collection for the values of a key
	 */
	protected abstract C createCollection();

	/**
	 * @return a read-only view of the given collection of values
	 */
	protected abstract C unmodifiableCollection(C values);

	/**
	 * Adds the value to the values of the key.
	 * 
	 * @return true if the values of the key changed
	 */
	public boolean put(K key, V value) {
		C values = _map.get(key);
		if (values == null) {
			values = createCollection();
			_map.put(key, values);
		}
		return values.add(value);
	}

	/**
	 * Adds the values to the values of the key.
	 * 
	 * @return true if the values of the key changed
	 */
	public boolean putAll(K key, Collection<? extends V> values) {
		boolean changed = false;
		for (V value : values) {
			// Uses |= rather than ||, so every value is added even after the first change.
			changed |= put(key, value);
		}
		return changed;
	}

	/**
	 * @return the values of the key, null if it has none
	 */
	public C get(Object key) {
		// The collection itself is returned. Values removed through it don't drop the key, even
		// when it ends up empty.
		return _map.get(key);
	}

	public boolean containsKey(Object key) {
		return _map.containsKey(key);
	}

	public Set<K> keySet() {
		return _map.keySet();
	}

	public Set<Map.Entry<K, C>> entrySet() {
		return _map.entrySet();
	}

	/**
	 * Removes the key with all its values.
	 * 
	 * @return the values of the key, null if it had none
	 */
	public C remove(Object key) {
		return _map.remove(key);
	}

	/**
	 * Removes the value from the values of the key; the key is dropped with its last value.
	 * 
	 * @return true if the value was one of the key
	 */
	public boolean remove(K key, V value) {
		C values = _map.get(key);
		// The short-circuit skips remove when the key has no values.
		if (values == null || !values.remove(value)) {
			return false;
		}
		if (values.isEmpty()) {
			_map.remove(key);
		}
		return true;
	}

	public void clear() {
		_map.clear();
	}

	/**
	 * @return a read-only view of this map: it follows the changes of this map, and changing it
	 *         throws {@link UnsupportedOperationException}
	 */
	public AbstractMultiValueMap<K, V, C> toUnmodifiable() {
		final AbstractMultiValueMap<K, V, C> source = this;
		// Wraps the same _map, so the view follows later changes to this map.
		return new AbstractMultiValueMap<K, V, C>(Collections.unmodifiableMap(_map)) {

			@Override
			protected C createCollection() {
				return source.createCollection();
			}

			@Override
			protected C unmodifiableCollection(C values) {
				return source.unmodifiableCollection(values);
			}

			@Override
			public C get(Object key) {
				C values = super.get(key);
				// A new read-only wrapper is made on each call.
				return values == null ? null : unmodifiableCollection(values);
			}

			@Override
			public Set<Map.Entry<K, C>> entrySet() {
				// The entries are copied at call time, so this set doesn't follow later changes.
				// Each value is still a live read-only view.
				Set<Map.Entry<K, C>> entries = new LinkedHashSet<Map.Entry<K, C>>();
				for (Map.Entry<K, C> entry : super.entrySet()) {
					entries.add(new AbstractMap.SimpleImmutableEntry<K, C>(entry.getKey(), unmodifiableCollection(entry.getValue())));
				}
				return Collections.unmodifiableSet(entries);
			}

			@Override
			public boolean put(K key, V value) {
				// putAll goes through put and so throws as well. clear and remove(Object) reach
				// the unmodifiable map, which throws.
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(K key, V value) {
				throw new UnsupportedOperationException();
			}

			@Override
			public AbstractMultiValueMap<K, V, C> toUnmodifiable() {
				// Already read-only, so no second wrapper is needed.
				return this;
			}
		};
	}

	@Override
	public String toString() {
		return _map.toString();
	}
}
