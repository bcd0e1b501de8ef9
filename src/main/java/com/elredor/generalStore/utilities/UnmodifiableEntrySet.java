/*
 * Read-only entry set whose iterator and both toArray variants wrap each delegate entry in a
 * ReadOnlyEntry before handing it out. contains also wraps the probe entry before asking the
 * delegate. equals compares by size and membership, and removal through the iterator is refused.
 */
package com.elredor.generalStore.utilities;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import almeRel.ReadOnlyEntry;

public class UnmodifiableEntrySet<T_Key, T_Value> extends
    UnmodifiableSet<java.util.Map.Entry<T_Key, T_Value>> {

  private static final long serialVersionUID = 4020610943428454442L;

  public UnmodifiableEntrySet(
      Set<? extends java.util.Map.Entry<? extends T_Key, ? extends T_Value>> set) {
    // The raw cast is needed because a set of wildcard-typed entries is not assignable to the
    // superclass's element type.
    super((Set) set);
  }

  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Iterator<java.util.Map.Entry<T_Key, T_Value>> iterator() {
    return new Iterator<java.util.Map.Entry<T_Key, T_Value>>() {
      private final Iterator<? extends Map.Entry<? extends T_Key, ? extends T_Value>> delegateIterator = _delegate
          .iterator();

      @Override
      public boolean hasNext() {
        return delegateIterator.hasNext();
      }

      @Override
      public java.util.Map.Entry<T_Key, T_Value> next() {
        return new ReadOnlyEntry<T_Key, T_Value>(
            (Map.Entry<T_Key,T_Value>) delegateIterator.next());
      }

      @Override
      public void remove() {
        // Refusing iterator removal closes the path the superclass cannot block.
        throw new UnsupportedOperationException();
      }
    };
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public Object[] toArray() {
    Object[] o = _delegate.toArray();
    for (int i = 0; i < o.length; i++) {
      o[i] = new ReadOnlyEntry((Map.Entry) o[i]);
    }
    return o;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public <T_Result> T_Result[] toArray(T_Result[] a) {
    @SuppressWarnings("unchecked")
    Object[] o = _delegate
        .toArray(a.length == 0 ? a : Arrays.<T_Result> copyOf(a, 0));

    for (int i = 0; i < o.length; i++) {
      o[i] = new ReadOnlyEntry((Map.Entry) o[i]);
    }
    // If the entries do not fit in a, the new array is returned. With a of length 5 and 3 entries,
    // the entries fill a[0..2] and a[3] is set to null.
    if (o.length > a.length) {
      @SuppressWarnings("unchecked")
      final T_Result[] r = (T_Result[]) o;
      return r;
    }
    System.arraycopy(o, 0, a, 0, o.length);
    if (a.length > o.length) {
      a[o.length] = null;
    }
    return a;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public boolean contains(Object o) {
    if (!(o instanceof Map.Entry)) {
      return false;
    }
    return _delegate.contains(new ReadOnlyEntry((Map.Entry) o));
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    for (Object o : c) {
      if (!contains(o)) {
        return false;
      }
    }

    return true;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof Set)) {
      return false;
    }
    Set<?> that = (Set<?>) o;

    // A size check first means containsAll only has to prove one direction.
    if (that.size() != _delegate.size()) {
      return false;
    }

    return containsAll(that);
  }

}
