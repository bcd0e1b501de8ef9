/*
 * Read-only Map view over another map. Every read is forwarded, so later changes to the wrapped
 * map show through the view. All four mutators throw UnsupportedOperationException. Key, entry and
 * value views are wrapped in read-only classes on first request and cached.
 */
package com.elredor.generalStore.utilities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * wrapper for a modifiable map that cannot modified for the outer world.
 */
public class UnmodifableMap<T_Key, T_Value> implements
    IEstimatedSizeCollection, Serializable, Map<T_Key, T_Value> {
  private static final long serialVersionUID = -3326376012843446482L;

  /**
   * The wildcard type lets a Map<Sub, SubV> be exposed as a map of supertypes, since reads only
   * ever return T_Value.
   */
  private final Map<? extends T_Key, ? extends T_Value> _delegate;

  /**
   * create a new UnmodifiableMap.
   * 
   * @param m
   *          the map to wrap. Must not be null.
   */
  public UnmodifableMap(Map<? extends T_Key, ? extends T_Value> m) {
    if (m == null) {
      throw new NullPointerException("cannot wrap a null-map");
    }
    _delegate = m;
  }

  @Override
  public int getEstimatedSize() {
    // Uses the delegate's estimate if it offers one; otherwise the exact size.
    if (_delegate instanceof IEstimatedSizeCollection) {
      return ((IEstimatedSizeCollection) _delegate).getEstimatedSize();
    }
    return _delegate.size();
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
  public boolean containsKey(Object o) {
    return _delegate.containsKey(o);
  }

  @Override
  public boolean containsValue(Object o) {
    return _delegate.containsValue(o);
  }

  @Override
  public T_Value get(Object key) {
    return _delegate.get(key);
  }

  @Override
  public T_Value put(T_Key key, T_Value value) {
    // put, remove, putAll and clear all reject the call before touching the delegate, so the view
    // never alters it.
    throw new UnsupportedOperationException();
  }

  @Override
  public T_Value remove(Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void putAll(Map<? extends T_Key, ? extends T_Value> map) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  /**
   * Transient, so after deserialization they are null again and rebuilt on next access from the
   * restored delegate.
   */
  private transient Set<T_Key> keySetCache = null;
  private transient Set<Entry<T_Key, T_Value>> entrySetCache = null;
  private transient Collection<T_Value> valuesCache = null;

  @Override
  public Set<T_Key> keySet() {
    if (keySetCache == null) {
      keySetCache = new UnmodifiableSet<T_Key>(_delegate.keySet());
    }
    return keySetCache;
  }

  @Override
  public Set<java.util.Map.Entry<T_Key, T_Value>> entrySet() {
    if (entrySetCache == null) {
      entrySetCache = new UnmodifiableEntrySet<T_Key, T_Value>(
          _delegate.entrySet());
    }
    return entrySetCache;
  }

  @Override
  public Collection<T_Value> values() {
    if (valuesCache == null) {
      valuesCache = new UnmodifiableCollection<T_Value>(_delegate.values());
    }
    return valuesCache;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    // Delegating makes equality depend on map contents, so the view equals any map holding the
    // same mappings.
    return _delegate.equals(o);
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
