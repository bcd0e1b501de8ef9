/*
 * Presents a Map whose values can hold several versions at once, keyed by model sequence numbers,
 * so readers see the version valid for the sequence provider's read number while writers stage
 * changes for the future number. When time slicing is inactive, most operations delegate straight
 * to the underlying DirtyReadHashMap holding plain values. When active, a write wraps the stored
 * plain value in a TimeSliceValueCollection holding the old and the new version, and later writes
 * insert further versions into it. Reads unwrap through resolveValue, which also stores a plain
 * value back, or removes the key, once only one version is left. Key, value and entry views all go
 * through AbstractTimeSliceIterator, which resolves each stored object as it walks the backing
 * map.
 */
package ru.jallezo.mdf.impl.timeslice.collections;

import com.elredor.generalStore.model.MDFRuntimeException;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.exception.MDFTimeSliceUnsupportedOperationException;

import vi.collections.concurrent.DirtyReadHashMap;

public class TimeSliceHashMap<K, V> implements Map<K, V>
{
  /**
   * Holds either a plain V or a TimeSliceValueCollection per key, hence the Object value type;
   * readers check for the collection with instanceof before casting.
   */
  private final DirtyReadHashMap<K, Object> dataMap;
  /**
   * Used to cast unwrapped values and, in put, to detect a stored object that is neither a plain
   * value nor a collection.
   */
  private final Class<V> valueClass;
  private final IModelSequenceProvider sequenceProvider;
  
  private static final int DEFAULT_INITIAL_CAPACITY = 16;
  private static final float DEFAULT_LOAD_FACTOR = 0.75f;
  
  private Class<K> keyClass;

  /**
   * Snapshot pair built by the iterators from a resolved value; it is detached from the backing
   * map, so setValue is refused rather than writing through.
   */
  public class TimeSliceEntry implements Entry<K, V>
  {
    private V value;
    private K key;

    public TimeSliceEntry(K key, V value)
    {
      this.key = key;
      this.value = value;
    }

    @Override
    public K getKey()
    {
      return key;
    }

    @Override
    public V getValue()
    {
      return value;
    }

    @Override
    public V setValue(V v)
    {
      throw new UnsupportedOperationException();
    }
  }

  public TimeSliceHashMap(IModelSequenceProvider sequenceProvider, Class<K> keyClass, Class<? super V> valueClass)
  {
    this(sequenceProvider, keyClass, valueClass, DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR);
  }

  public TimeSliceHashMap(IModelSequenceProvider sequenceProvider, Class<K> keyClass, Class<? super V> valueClass, int initialSize, float loadFactor)
  {
    this.sequenceProvider = sequenceProvider;
    // The unchecked cast widens the accepted class to V, so casts with it accept any subtype of
    // the class passed in; for example, Object.class accepts every value.
    this.valueClass = (Class<V>) valueClass;
    this.keyClass = keyClass;

    dataMap = new DirtyReadHashMap<>(initialSize, loadFactor, keyClass, Object.class);
  }

  @Override
  public int size()
  {
    if (!sequenceProvider.isTimeSliceActive())
    {
      return dataMap.size();
    }

    // With time slicing active the backing size also counts keys whose version for the read number
    // is null, so visible entries are counted by iteration, which also runs resolveValue's cleanup
    // on each wrapped entry.
    int size = 0;
    for (Entry<K, V> entry : entrySet())
    {
      size++;
    }
    return size;
  }

  @Override
  public boolean isEmpty()
  {
    if (!sequenceProvider.isTimeSliceActive())
    {
      return dataMap.isEmpty();
    }

    // Only the first visible entry matters; hasNext already skips wrapped entries whose current
    // version is null.
    Iterator<Map.Entry<K, V>> iterator = entrySet().iterator();
    return !iterator.hasNext();
  }

  @Override
  public boolean containsKey(Object key)
  {
    // No isTimeSliceActive check is made here: a wrapped value is always resolved against the read
    // sequence number, and a key whose resolved version is null counts as absent.
    Object value = dataMap.get(key);
    if (value instanceof TimeSliceValueCollection)
    {
      @SuppressWarnings("unchecked")
      V innerValue = resolveValue((TimeSliceValueCollection)value, keyClass.cast(key), true);
      if (innerValue != null)
      {
        return true;
      }
      return false;
    }

    if (value != null)
    {
      return true;
    }

    return false;
  }

  @Override
  public boolean containsValue(Object value)
  {
    if (!sequenceProvider.isTimeSliceActive())
    {
      return dataMap.containsValue(value);
    }

    // Scans the resolved values, so the check matches what get would return for the read sequence
    // number rather than the raw stored objects.
    return values().contains(value);
  }

  @Override
  public V get(Object key)
  {
    if (!sequenceProvider.isTimeSliceActive())
    {
      return valueClass.cast(dataMap.get(key));
    }

    // A plain stored value has a single version valid for every reader and is returned directly;
    // only a wrapped value needs resolving.
    Object value = dataMap.get(key);
    if (value instanceof TimeSliceValueCollection)
    {
      @SuppressWarnings("unchecked")
      V innerValue = resolveValue((TimeSliceValueCollection)value, keyClass.cast(key), true);
      return innerValue;
    }

    return valueClass.cast(value);
  }

  @Override
  public V put(K key, V value)
  {
    if (!sequenceProvider.isTimeSliceActive())
    {
      return valueClass.cast(dataMap.put(key, value));
    }

    // An already wrapped key gets a new version from the future number on; insert shortens the
    // version whose range encloses the new one so it ends at the future number, links the new
    // version after it and returns the shortened version's value.
    Object intervalCollection = dataMap.get(key);
    if (intervalCollection instanceof TimeSliceValueCollection)
    {
      @SuppressWarnings("unchecked")
      V oldValue = (V)((TimeSliceValueCollection) intervalCollection).insert(sequenceProvider.getFutureModelSequenceNumber(), Integer.MAX_VALUE, value);
      return oldValue;
    }

    // A stored object that is neither a collection nor an instance of the value class is an
    // unexpected state, so the write fails instead of wrapping it.
    if (intervalCollection != null)
    {
      if (!valueClass.isAssignableFrom(intervalCollection.getClass()))
      {
        throw new MDFRuntimeException("Undefined state in time slice map");
      }
    }

    // Wraps the current plain value, null when the key was absent, as the version valid up to the
    // future number and the new value as the version from there on. Example: future number 10 and
    // stored "a", putting "b" gives [0,10)="a" then [10,Long.MAX_VALUE)="b".
    V oldValue = valueClass.cast(intervalCollection);
    Object vc = wrapValue(value, oldValue);
    dataMap.put(key, vc);

    return null;
  }

  @Override
  public V remove(Object key)
  {
    if (!sequenceProvider.isTimeSliceActive())
    {
      return valueClass.cast(dataMap.remove(key));
    }

    // Removal while time slicing is a write of a null version from the future number on, so
    // readers before that number still see the old value; once only the null version remains,
    // resolveValue removes the key.
    Object intervalCollection = dataMap.get(key);
    if (intervalCollection instanceof TimeSliceValueCollection)
    {
      @SuppressWarnings("unchecked")
      V oldValue = (V)((TimeSliceValueCollection) intervalCollection).insert(sequenceProvider.getFutureModelSequenceNumber(), Integer.MAX_VALUE, null);
      return oldValue;
    }

    // An absent key needs no null version, so nothing is stored for it.
    if (intervalCollection != null && valueClass.isAssignableFrom(intervalCollection.getClass()))
    {
      V oldValue = valueClass.cast(intervalCollection);
      Object vc = wrapValue(null, oldValue);
      dataMap.put(keyClass.cast(key), vc);
    }

    return null;
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> m)
  {
    if (!sequenceProvider.isTimeSliceActive())
    {
      dataMap.putAll(m);
    }

    // Each entry goes through put, so the wrapping rules apply per key.
    for (Entry<? extends K, ? extends V> entry : m.entrySet())
    {
      put(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public void clear()
  {
    if (!sequenceProvider.isTimeSliceActive())
    {
      dataMap.clear();
      return;
    }

    // There is no versioned form of clear, so it is only allowed when time slicing is inactive.
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<K> keySet()
  {
    if (!sequenceProvider.isTimeSliceActive())
    {
      return dataMap.keySet();
    }

    // A live view whose iteration and contains resolve keys at the read sequence number current at
    // each call.
    return new TimeSliceKeySet();
  }

  @Override
  public Collection<V> values()
  {
    if (!sequenceProvider.isTimeSliceActive())
    {
      // TODO the cast is not valid
      @SuppressWarnings("unchecked")
      Collection<V> values = (Collection<V>)dataMap.values();
      return values;
    }

    return new TimeSliceValueSet();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Entry<K, V>> entrySet()
  {
    // Always the resolving view, even when time slicing is inactive; plain stored values pass
    // through and any remaining collections are resolved.
    return new TimeSliceEntrySet();
  }

  /**
   * @return whether this map has any Time Slice values
   */
  public boolean hasTimeSliceValues()
  {
    // Scans the raw stored objects without resolving, so a key counts while its collection is
    // still stored, even if only one version is left in it.
    Iterator<Map.Entry<K, Object>> entries = dataMap.entrySet().iterator();
    while (entries.hasNext())
    {
      Object value = entries.next().getValue();
      if (value instanceof TimeSliceValueCollection<?>)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * unwraps the TimeSliceValueCollection belonging to the key returning the value valid for the current read model number
   * and optionally cleans up wrapping of the value in a piped time slice value, if no further time slice versions exist
   * @param valueCollection the TimeSliceValueCollection to unwrap
   * @param key the key the collection is stored under
   * @param performCleanup whether or not time slice value cleanup should be performed
   * @return the value valid for the current read model sequence number
   */
  @SuppressWarnings("unchecked")
  private V resolveValue(TimeSliceValueCollection<?> valueCollection, K key, boolean performCleanup)
  {
    // first check if we have to dig in the interval collection, which can have several versions depending on the writeModelNumber
    long readModelSequenceNumber = sequenceProvider.getReadModelSequenceNumber();
    // getIntervalForStartingSequence returns the version whose range contains the read number and
    // throws if none does; the oldest reserved number lets it drop versions from the head that no
    // reader can still ask for.
    Object value = valueClass.cast(valueCollection.getIntervalForStartingSequence(readModelSequenceNumber, sequenceProvider.getOldestReservedModelSequenceNumber()).getValue());
    // if only one time slice value is left, the wrapping is no longer needed and the plain value is stored back in the map
    if (performCleanup && !valueCollection.isTimesliceWrappingStillNeeded())
    {
      // a null value means the entry has been deleted
      if (value == null)
      {
        dataMap.remove(key);
      }
      else
      {
        dataMap.put(key, value);
      }
    }
    
    return ((V)value);
  }
  
  /**
   * Builds a collection only when time slicing is active; otherwise the new value is returned
   * plainly and oldValue is discarded.
   */
  private Object wrapValue(V newValue, V oldValue)
  {
    if (sequenceProvider.isTimeSliceActive())
    {
      TimeSliceValueCollection<V> timeSliceValueCollection = new TimeSliceValueCollection<>();
      timeSliceValueCollection.initTimeSliceValueCollection(newValue, oldValue, sequenceProvider);      
      return timeSliceValueCollection;
    }
    else
    {
      return newValue;
    }
  }
  
  /**
   * Concrete form of AbstractTimeSliceIterator, used by TimeSliceEntrySet and through it by the
   * key and value views.
   */
  public final class EntrySetIterator extends AbstractTimeSliceIterator
  {
  }
  
  /**
   * Adapts an entry iterator to keys or values; in the views here it wraps the entry set iterator,
   * so the forwarded remove throws as that iterator's remove does.
   */
  public abstract class WrappedEntrySetIterator<T_Element> implements Iterator<T_Element>
  {
    protected Iterator<Entry<K, V>> _wrappedIterator;

    public WrappedEntrySetIterator(Iterator<Entry<K, V>> wrappedIterator)
    {
      _wrappedIterator = wrappedIterator;
    }
    
    @Override
    public boolean hasNext()
    {
      return _wrappedIterator.hasNext();
    }

    @Override
    public void remove()
    {
      _wrappedIterator.remove();
    }
  }
  
  public final class KeySetIterator extends WrappedEntrySetIterator<K>
  {
    public KeySetIterator(Iterator<Entry<K, V>> wrappedIterator)
    {
      super(wrappedIterator);
    }

    @Override
    public K next()
    {
      return _wrappedIterator.next().getKey();
    }
  }
  
  public final class ValueSetIterator extends WrappedEntrySetIterator<V>
  {
    public ValueSetIterator(Iterator<Entry<K, V>> wrappedIterator)
    {
      super(wrappedIterator);
    }

    @Override
    public V next()
    {
      return _wrappedIterator.next().getValue();
    }
  }

  public abstract class AbstractTimeSliceIterator implements Iterator<Map.Entry<K, V>>
  {
    /**
     * Walks the raw stored objects; entries are resolved lazily, one step ahead of the caller.
     */
    private final Iterator<Map.Entry<K, Object>> baseIterator;

    private Map.Entry<K, V> currentEntry;
    /**
     * Records that currentEntry already holds the lookahead, so hasNext followed by next resolves
     * each stored entry once; currentEntry null after a lookahead marks the end.
     */
    private boolean peeked = false;
    
    protected AbstractTimeSliceIterator()
    {
      baseIterator = dataMap.entrySet().iterator();
    }

    @Override
    public Entry<K, V> next()
    {
      if (!peeked)
      {
        moveToNext();
      }
      if (currentEntry == null)
      {
        throw new NoSuchElementException();
      }
      // Clearing the flag makes the following call fetch a fresh entry instead of returning this
      // one again.
      peeked = false;
      return currentEntry;
    }

    @Override
    public boolean hasNext()
    {
      if (!peeked)
      {
        moveToNext();
      }
      if (currentEntry != null)
      {
        return true;
      }
      return false;
    }

    @Override
    public void remove()
    {
      throw new MDFTimeSliceUnsupportedOperationException("Remove is not supported");
    }
    
    @SuppressWarnings("unchecked")
    protected void moveToNext()
    {
      peeked = true;
      
      while (baseIterator.hasNext())
      {
        Entry<K, Object> nextEntry = baseIterator.next();
        
        Object value = nextEntry.getValue();
        if (value instanceof TimeSliceValueCollection)
        {
          // Cleanup is requested here too, so a full iteration also collapses every collection
          // that has only one version left.
          Object returnValue = resolveValue((TimeSliceValueCollection)value, keyClass.cast(nextEntry.getKey()), true);
          // entries without a valid value for the current read sequence are skipped
          if (returnValue != null)
          {
            currentEntry = new TimeSliceEntry(nextEntry.getKey(), (V)returnValue);
            return;
          }
        }
        else
        {
          // A plain value is valid for every sequence number and is returned as is.
          currentEntry = new TimeSliceEntry(nextEntry.getKey(), valueClass.cast(nextEntry.getValue()));
          return;
        }
      }
      
      // Reaching the end leaves currentEntry null with peeked set, so repeated hasNext calls
      // return false without advancing.
      currentEntry = null;
    }
  }
  
  public abstract class AbstractTimeSliceEntrySet<T> extends AbstractSet<T>
  {
    protected AbstractTimeSliceEntrySet()
    {
    }

    @Override
    public int size()
    {
      // Delegates to the map, which counts by iterating the entry view when time slicing is
      // active, so size is then a full scan.
      return TimeSliceHashMap.this.size();
    }
  }

  public class TimeSliceEntrySet extends AbstractTimeSliceEntrySet<Map.Entry<K, V>>
  {
    protected TimeSliceEntrySet()
    {
      super();
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator()
    {
      return new EntrySetIterator();
    }
  }

  public class TimeSliceValueSet extends AbstractTimeSliceEntrySet<V>
  {
    protected TimeSliceValueSet()
    {
      super();
    }

    @Override
    public Iterator<V> iterator()
    {
      // Values come from the resolved entry iteration, so the inherited contains scans them one by
      // one.
      return new ValueSetIterator(TimeSliceHashMap.this.entrySet().iterator());
    }
  }

  public class TimeSliceKeySet extends AbstractTimeSliceEntrySet<K>
  {
    protected TimeSliceKeySet()
    {
      super();
    }

    @Override
    public Iterator<K> iterator()
    {
      return new KeySetIterator(TimeSliceHashMap.this.entrySet().iterator());
    }

    @Override
    public boolean contains(Object key)
    {
      // Key lookups use the map's direct resolution instead of the one-by-one scan the inherited
      // contains would do through the iterator.
      return TimeSliceHashMap.this.containsKey(key);
    }
    
    @Override
    public boolean containsAll(Collection<?> c)
    {
      for (Object k : c)
      {
        if (!TimeSliceHashMap.this.containsKey(k))
        {
          return false;
        }
      }
      
      return true;
    }
  }
}
