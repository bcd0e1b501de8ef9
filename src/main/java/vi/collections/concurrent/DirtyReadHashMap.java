package vi.collections.concurrent;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A hash map that can be read and iterated while other threads, or the iterating thread itself,
 * change it: reads take no lock and may miss changes made at the same time (dirty reads), and
 * iterators never throw {@link java.util.ConcurrentModificationException}. Null keys and values
 * are allowed.
 */
public class DirtyReadHashMap<K, V> extends AbstractMap<K, V> {

	/** stands for null in the underlying map, which allows no null */
	private static final Object NULL = new Object();

	/**
	 * ConcurrentHashMap iterators are weakly consistent, which is why they never throw
	 * ConcurrentModificationException and may miss concurrent changes. It allows no null keys or
	 * values, hence the masking.
	 */
	private final ConcurrentHashMap<Object, Object> _map;
	private final Class<K> _keyClass;
	private final Class<V> _valueClass;

	public DirtyReadHashMap(int initialCapacity, float loadFactor, Class<K> keyClass, Class<V> valueClass) {
		_map = new ConcurrentHashMap<Object, Object>(initialCapacity, loadFactor);
		_keyClass = keyClass;
		_valueClass = valueClass;
	}

	/**
	 * @return the key as stored in the underlying map
	 */
	protected Object maskKey(Object key) {
		return key == null ? NULL : key;
	}

	/**
	 * @return the key stored as the given one in the underlying map
	 */
	protected K unmaskKey(Object maskedKey) {
		// A stored key not of the key class throws ClassCastException here.
		return maskedKey == NULL ? null : _keyClass.cast(maskedKey);
	}

	private static Object maskValue(Object value) {
		return value == null ? NULL : value;
	}

	private V unmaskValue(Object maskedValue) {
		// Null means absent and NULL means a stored null; both give null, so only containsKey
		// tells them apart.
		return maskedValue == null || maskedValue == NULL ? null : _valueClass.cast(maskedValue);
	}

	@Override
	public int size() {
		// Entries with a null key or value are counted too. Under concurrent changes the count may
		// be stale.
		return _map.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return _map.containsKey(maskKey(key));
	}

	@Override
	public boolean containsValue(Object value) {
		return _map.containsValue(maskValue(value));
	}

	@Override
	public V get(Object key) {
		return unmaskValue(_map.get(maskKey(key)));
	}

	@Override
	public V put(K key, V value) {
		// Null is returned both for a new key and for a key that held null.
		return unmaskValue(_map.put(maskKey(key), maskValue(value)));
	}

	@Override
	public V remove(Object key) {
		return unmaskValue(_map.remove(maskKey(key)));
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
				final Iterator<Map.Entry<Object, Object>> iterator = _map.entrySet().iterator();
				return new Iterator<Map.Entry<K, V>>() {
					// This holds the masked key, which is never null. Null means next was not
					// called or the entry was already removed.
					private Object _lastKey;

					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public Map.Entry<K, V> next() {
						Map.Entry<Object, Object> entry = iterator.next();
						_lastKey = entry.getKey();
						final K key = unmaskKey(_lastKey);
						return new SimpleEntry<K, V>(key, unmaskValue(entry.getValue())) {
							private static final long serialVersionUID = 1L;

							@Override
							public V setValue(V value) {
								super.setValue(value);
								// super.setValue updates this entry's copy, and put writes through
								// to the map. The value returned is the map's previous one, which
								// another thread may have changed.
								return put(key, value);
							}
						};
					}

					@Override
					public void remove() {
						if (_lastKey == null) {
							throw new IllegalStateException();
						}
						// This removes by the masked key as stored, so it also works for
						// subclasses that wrap keys.
						_map.remove(_lastKey);
						_lastKey = null;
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
