package ru.jallezo.mdf.impl.timeslice.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;

/**
 * Set implementation which internally uses a TimeSliceHashMap and converts it to behave like a set 
 *
 * @param <T_Element> The type of elements to expect in the set
 */
public class TimeSliceHashSet<T_Element>
implements
  Set<T_Element>
{
  /**
   * Each element is stored as both key and value, so a present element never maps to null.
   */
  private final TimeSliceHashMap<T_Element, Object> _backingMap;
  
  /**
   * Instantiates a new time slice hash set.
   *
   * @param sequenceProvider the sequence provider
   * @param class1 the element class
   */
  public TimeSliceHashSet(IModelSequenceProvider sequenceProvider, Class<T_Element> class1)
  {
    // Values are typed Object, so the value check in put accepts any element.
    _backingMap = new TimeSliceHashMap<>(sequenceProvider, class1, Object.class); 
  }

  /**
   * Instantiates a new time slice hash set.
   *
   * @param ref the elements to add initially
   * @param sequenceProvider the sequence provider
   * @param class1 the element class
   */
  public TimeSliceHashSet(Collection<T_Element> ref, IModelSequenceProvider sequenceProvider, Class<T_Element> class1)
  {
    this(sequenceProvider, class1);
    for (Object e : ref)
    {
      add((T_Element)e);
    }
  }

  /* (non-Javadoc)
   * @see java.util.Collection#size()
   */
  @Override
  public int size()
  {
    return _backingMap.size();
  }

  /* (non-Javadoc)
   * @see java.util.Collection#isEmpty()
   */
  @Override
  public boolean isEmpty()
  {
    return _backingMap.isEmpty();
  }

  /* (non-Javadoc)
   * @see java.util.Collection#contains(java.lang.Object)
   */
  @Override
  public boolean contains(Object o)
  {
    // Uses get, so in time slice mode only an element with a version valid at the read sequence
    // counts as present.
    if (_backingMap.get(o) != null)
    {
      return true;
    }
    return false;
  }

  /* (non-Javadoc)
   * @see java.util.Collection#iterator()
   */
  @Override
  public Iterator<T_Element> iterator()
  {
    return _backingMap.keySet().iterator();
  }

  /* (non-Javadoc)
   * @see java.util.Collection#toArray()
   */
  @Override
  public Object[] toArray()
  {
    return _backingMap.keySet().toArray();
  }

  /* (non-Javadoc)
   * @see java.util.Collection#toArray(T[])
   */
  @Override
  public <T> T[] toArray(T[] a)
  {
    return _backingMap.keySet().toArray(a);
  }

  /* (non-Javadoc)
   * @see java.util.Collection#add(java.lang.Object)
   */
  @Override
  public boolean add(T_Element element)
  {
    _backingMap.put(element, element);
    // Always true, even when the element was already present.
    return true;
  }

  /* (non-Javadoc)
   * @see java.util.Collection#remove(java.lang.Object)
   */
  @Override
  public boolean remove(Object o)
  {
    // True only when the backing map returns a previous value.
    if (_backingMap.remove(o) != null)
    {
      return true;
    }
    return false;
  }

  /* (non-Javadoc)
   * @see java.util.Collection#containsAll(java.util.Collection)
   */
  @Override
  public boolean containsAll(Collection<?> c)
  {
    for (Object e : c)
    {
      if ( ! _backingMap.containsKey(e) )
      {
        return false;
      }
    }
    return true;
  }

  /* (non-Javadoc)
   * @see java.util.Collection#addAll(java.util.Collection)
   */
  @Override
  public boolean addAll(Collection<? extends T_Element> c)
  {
    boolean changed = false;
    
    for( T_Element e : c )
    {
      changed |= add(e);
    }
    return changed;
  }

  /* (non-Javadoc)
   * @see java.util.Collection#retainAll(java.util.Collection)
   */
  @Override
  public boolean retainAll(Collection<?> c)
  {
    // Not supported in any mode.
    throw new UnsupportedOperationException();
  }

  /* (non-Javadoc)
   * @see java.util.Collection#removeAll(java.util.Collection)
   */
  @Override
  public boolean removeAll(Collection<?> c)
  {
    boolean changed = false;
    for( Object e : c )
    {
      changed |= remove(e);
    }
    return changed;
  }

  /* (non-Javadoc)
   * @see java.util.Collection#clear()
   */
  @Override
  public void clear()
  {
    // Throws while time slicing is active, as the backing map does.
    _backingMap.clear();
  }
}
