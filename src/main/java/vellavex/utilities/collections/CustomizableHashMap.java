/*
 * Implements a hash map whose key matching is set by three pluggable strategies. Each key is
 * wrapped in an inner Key whose hashCode, equals and toString go through the providers given at
 * construction, and a plain HashMap stores these wrappers. Lookups, puts and removals wrap their
 * argument first, so the providers decide which keys coincide. The entry set unwraps the keys
 * again while iterating, and writes through its entries and iterator reach the inner map.
 */
package vellavex.utilities.collections;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A hash map whose key equality, key hash code and key text are given by providers, e.g. identity
 * instead of equals.
 */
public class CustomizableHashMap<K, V> extends AbstractMap<K, V> {

	public interface IToStringProvider {
		String toString(Object o);
	}

	public interface IHashCodeProvider {
		int hashCode(Object o);
	}

	public interface IEqualsProvider {
		boolean equals(Object o1, Object o2);
	}

	public static final IToStringProvider DEFAULT_TOSTRING_PROVIDER = new IToStringProvider() {
		@Override
		public String toString(Object o) {
			return String.valueOf(o);
		}
	};

	/**
	 * Used together with IDENTITY_EQUALS_PROVIDER, two keys match only if they are the same
	 * object, even where their equals says they are equal.
	 */
	public static final IHashCodeProvider IDENTITY_HASHCODE_PROVIDER = new IHashCodeProvider() {
		@Override
		public int hashCode(Object o) {
			return System.identityHashCode(o);
		}
	};

	public static final IEqualsProvider IDENTITY_EQUALS_PROVIDER = new IEqualsProvider() {
		@Override
		public boolean equals(Object o1, Object o2) {
			return o1 == o2;
		}
	};

	private final IToStringProvider _toStringProvider;
	private final IHashCodeProvider _hashCodeProvider;
	private final IEqualsProvider _equalsProvider;

	/**
	 * Keys here are always Key wrappers, and the HashMap calls their hashCode and equals, which
	 * hand off to the providers.
	 */
	private final Map<Key, V> _map = new HashMap<Key, V>();

	public CustomizableHashMap(IToStringProvider toStringProvider, IHashCodeProvider hashCodeProvider, IEqualsProvider equalsProvider) {
		_toStringProvider = toStringProvider;
		_hashCodeProvider = hashCodeProvider;
		_equalsProvider = equalsProvider;
	}

	/** a key as seen through the providers */
	private final class Key {
		final K _key;

		Key(K key) {
			_key = key;
		}

		@Override
		public int hashCode() {
			return _hashCodeProvider.hashCode(_key);
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object obj) {
			// The providers must agree: keys that the equals provider calls equal need equal hash
			// codes, or the HashMap may never compare them.
			return obj instanceof CustomizableHashMap.Key && _equalsProvider.equals(_key, ((Key) obj)._key);
		}

		@Override
		public String toString() {
			return _toStringProvider.toString(_key);
		}
	}

	/**
	 * The unchecked cast lets lookups take any Object; a key of another type only reaches the
	 * providers, which receive it as Object.
	 */
	@SuppressWarnings("unchecked")
	private Key key(Object key) {
		return new Key((K) key);
	}

	@Override
	public int size() {
		return _map.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return _map.containsKey(key(key));
	}

	@Override
	public V get(Object key) {
		return _map.get(key(key));
	}

	@Override
	public V put(K key, V value) {
		return _map.put(new Key(key), value);
	}

	@Override
	public V remove(Object key) {
		return _map.remove(key(key));
	}

	@Override
	public void clear() {
		_map.clear();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new AbstractSet<Map.Entry<K, V>>() {

			@Override
			public Iterator<Map.Entry<K, V>> iterator() {
				final Iterator<Map.Entry<Key, V>> iterator = _map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {

					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public Map.Entry<K, V> next() {
						final Map.Entry<Key, V> entry = iterator.next();
						return new SimpleEntry<K, V>(entry.getKey()._key, entry.getValue()) {
							private static final long serialVersionUID = 1L;

							// Sets the value both on this copied entry and on the inner map's
							// entry, returning the inner entry's previous value.
							@Override
							public V setValue(V value) {
								super.setValue(value);
								return entry.setValue(value);
							}

							@Override
							public String toString() {
								return entry.getKey() + "=" + entry.getValue(); //$NON-NLS-1$
							}
						};
					}

					@Override
					public void remove() {
						iterator.remove();
					}
				};
			}

			@Override
			public int size() {
				return _map.size();
			}
		};
	}
}
