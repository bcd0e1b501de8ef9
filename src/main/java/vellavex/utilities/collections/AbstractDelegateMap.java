/*
 * Implements Map by passing each call on to a map given at construction, so subclasses can add
 * methods while contents, views and iteration all come from that delegate. The key set, values and
 * entry set returned are the delegate's own views, so changes made through them reach it.
 */
package vellavex.utilities.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Base class of maps that forward every call to a delegate map; subclasses add methods of their
 * own.
 */
public abstract class AbstractDelegateMap<K, V> implements Map<K, V>, Serializable {

	private static final long serialVersionUID = -5213830394052284135L;

	/**
	 * Set once in the constructor; it is not checked for null.
	 */
	private final Map<K, V> _delegate;

	protected AbstractDelegateMap(Map<K, V> delegate) {
		_delegate = delegate;
	}

	@Override
	public int size() {
		return _delegate.size();
	}

	@Override
	public boolean isEmpty() {
		return _delegate.isEmpty();
	}

	@Override
	public boolean containsKey(Object key) {
		return _delegate.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return _delegate.containsValue(value);
	}

	@Override
	public V get(Object key) {
		return _delegate.get(key);
	}

	@Override
	public V put(K key, V value) {
		return _delegate.put(key, value);
	}

	@Override
	public V remove(Object key) {
		return _delegate.remove(key);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		_delegate.putAll(m);
	}

	@Override
	public void clear() {
		_delegate.clear();
	}

	@Override
	public Set<K> keySet() {
		return _delegate.keySet();
	}

	@Override
	public Collection<V> values() {
		return _delegate.values();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return _delegate.entrySet();
	}

	@Override
	public boolean equals(Object o) {
		// The identity check lets a wrapper equal itself without asking the delegate; otherwise
		// equality and hash code are the delegate's, so a wrapper equals any map with the same
		// entries.
		return o == this || _delegate.equals(o);
	}

	@Override
	public int hashCode() {
		return _delegate.hashCode();
	}

	@Override
	public String toString() {
		return _delegate.toString();
	}
}
