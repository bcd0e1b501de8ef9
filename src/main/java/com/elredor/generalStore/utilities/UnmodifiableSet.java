/*
 * Adds Set equality and hashing to UnmodifiableCollection by forwarding both to the wrapped set.
 */
package com.elredor.generalStore.utilities;

import java.io.Serializable;
import java.util.Set;

public class UnmodifiableSet<T_Element> extends
    UnmodifiableCollection<T_Element> implements Serializable, Set<T_Element> {
  private static final long serialVersionUID = -7429472572408519708L;

  public UnmodifiableSet(Set<? extends T_Element> s) {
    super(s);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }

    // The view equals any set with the same elements, as the Set contract requires.
    return _delegate.equals(o);
  }

  @Override
  public int hashCode() {
    return _delegate.hashCode();
  }
}
