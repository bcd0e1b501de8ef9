/*
 * Gives read-only access to a live collection. Every query forwards to _delegate. Every mutator
 * throws UnsupportedOperationException, and so does remove() on the iterator. Serializing the view
 * also serializes the delegate, so it works only when the delegate is serializable.
 */
package com.elredor.generalStore.utilities;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * wrapper for a modifiable collection that cannot be modified by the outer world. Reads go
 * straight through, so later changes to the wrapped collection show here.
 */
public class UnmodifiableCollection<T_Element> implements Serializable, Collection<T_Element> {
  private static final long serialVersionUID = 2043375112632718713L;

  /**
   * The wildcard lets a collection of a subtype of T_Element be shown as a collection of
   * T_Element; subclasses can reach it because it is protected.
   */
  protected final Collection<? extends T_Element> _delegate;

  /**
   * @param c
   *          the collection to wrap. Must not be null.
   */
  public UnmodifiableCollection(Collection<? extends T_Element> c) {
    // Checking here makes a null fail at construction and not at the first later call.
    if (c == null) {
      throw new NullPointerException("cannot wrap a null-collection");
    }
    _delegate = c;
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
  public boolean contains(Object o) {
    return _delegate.contains(o);
  }

  @Override
  public Object[] toArray() {
    return _delegate.toArray();
  }

  @Override
  public <T> T[] toArray(T[] a) {
    return _delegate.toArray(a);
  }

  @Override
  public Iterator<T_Element> iterator() {
    // Wrapping the delegate's iterator keeps its remove() out of reach, since that remove() could
    // otherwise change the wrapped collection.
    return new Iterator<T_Element>() {
      // Each call to iterator() gets a fresh delegate iterator, so two iterations do not affect
      // each other.
      private final Iterator<? extends T_Element> delegateIterator = _delegate.iterator();

      @Override
      public boolean hasNext() {
        return delegateIterator.hasNext();
      }

      @Override
      public T_Element next() {
        return delegateIterator.next();
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }
    };
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    return _delegate.containsAll(c);
  }

  /**
   * Throws without looking at the argument, even for a call that would leave the collection
   * unchanged.
   */
  @Override
  public boolean add(T_Element e) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean remove(Object o) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean addAll(Collection<? extends T_Element> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    // Forwarding makes the view print the same as the wrapped collection.
    return _delegate.toString();
  }
}
