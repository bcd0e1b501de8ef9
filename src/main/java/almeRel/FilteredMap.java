/*
 * Stores entries in an inner map of keys to plain Object values and shows only the entries whose
 * value passes an ICollectionFilter; hidden entries stay stored. Reads such as get, containsKey,
 * size, isEmpty and iteration ask the filter again on every call, while writes go straight to the
 * inner map without filtering. Values are cast to valueType when read unless valueType is
 * Object.class. The kind of inner map is chosen from a JVM system property read once when the
 * class loads, and keySet and values return wrapper views over the inner map's keys and values.
 */
package almeRel;

import vellavex.log.Log;

import com.elredor.generalStore.utilities.ControllableHashMap;
import com.elredor.generalStore.utilities.ICollectionFilter;
import com.elredor.generalStore.utilities.IEstimatedSizeCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.impl.timeslice.IModelSequenceProvider;
import ru.jallezo.mdf.impl.timeslice.collections.TimeSliceHashMap;

/**
 * Small implementation of a Map which allows you to filter out the entries the user does not want.
 * Only entries whose values pass the collection filter are visible through the map.
 */
public class FilteredMap<T_Key, T_Value> implements IEstimatedSizeCollection, Map<T_Key, T_Value> {
    /**
     * Entry view whose iteration goes through EntryIterator and whose size comes from the outer
     * map, while its mutating methods write through to the inner map.
     */
    class EntrySet implements Set<Entry<T_Key, T_Value>> {
        public Iterator<Entry<T_Key, T_Value>> iterator() {
            return new EntryIterator(_map.entrySet().iterator());
        }

        public boolean contains(Object o) {
            if (!(o instanceof Map.Entry)) { return false; }

            Map.Entry entry = (Entry) o;

            // Uses the outer get, so an entry whose value the filter rejects, or whose value is
            // null, is never reported as contained; for example, (k, v) with v rejected gives
            // get(k) == null and so false.
            Object testValue = get(entry.getKey());

            if (testValue != null) { return testValue.equals(entry.getValue()); }

            return false;
        }

        public boolean remove(Object o) {
            if (!(o instanceof Map.Entry)) { return false; }

            Map.Entry entry = (Entry) o;

            // Removes by key only; the result is true only when a non-null value was stored under
            // that key.
            if (_map.remove(entry.getKey()) != null) { return true; }
            return false;
        }

        public int size() {
            return FilteredMap.this.size();
        }

        public void clear() {
            _map.clear();
        }

        public boolean isEmpty() {
            return _map.isEmpty();
        }

        public Object[] toArray() {
            // The raw inner size is only a capacity hint; the for-each loop over this view adds
            // filtered entries only.
            List tmpList = new ArrayList(_map.size());
            for (Object entry : this) {
                tmpList.add(entry);
            }
            return tmpList.toArray();
        }

        public <T> T[] toArray(T[] a) {
            List tmpList = new ArrayList(_map.size());
            for (Object entry : this) {
                tmpList.add(entry);
            }
            return (T[]) tmpList.toArray(a);
        }


        public boolean add(Entry<T_Key, T_Value> e) {
            // True only when a non-null value was replaced, so putting a brand-new key returns
            // false.
            if (_map.put(e.getKey(), e.getValue()) != null) { return true; }
            return false;
        }

        public boolean containsAll(Collection<?> c) {
            for (Object elem : c) {
                if (!contains(elem)) { return false; }
            }
            return true;
        }

        public boolean addAll(Collection<? extends Entry<T_Key, T_Value>> c) {
            boolean modified = false;
            for (Entry<T_Key, T_Value> entry : c) {
                boolean result = (_map.put(entry.getKey(), entry.getValue()) != null);
                modified |= result;
            }
            return modified;
        }

        public boolean retainAll(Collection<?> c) {
            boolean modified = false;
            // Removes through the iterator so that the removal reaches the inner map via the
            // wrapped iterator.
            for (Iterator<Entry<T_Key, T_Value>> it = iterator(); it.hasNext();) {
                boolean result = c.contains(it.next());
                if (!result) {
                    it.remove();
                    modified = true;
                }
            }
            return modified;
        }

        public boolean removeAll(Collection<?> c) {
            boolean modified = false;
            for (Object elem : c) {
                // Each element of c is used as a key of the inner map, not as an entry.
                boolean result = (_map.remove(elem) != null);
                modified |= result;
            }

            return modified;
        }
    }

    // Filtered entry iterator distributing only those entries whose filter passes.
    class EntryIterator implements Iterator<Entry<T_Key, T_Value>> {
        /**
         * Iterator over the inner map's entries; pendingEntry keeps an entry that hasNext found
         * but next has not yet returned, so repeated hasNext calls do not skip entries.
         */
        private final Iterator<Entry<T_Key, Object>> _wrappedIterator;
        private Entry<T_Key, T_Value> pendingEntry;

        public EntryIterator(Iterator<Entry<T_Key, Object>> wrappedIterator) {
            _wrappedIterator = wrappedIterator;
        }

        public boolean hasNext() {
            if (pendingEntry != null) return true;

            while (_wrappedIterator.hasNext()) {
                Entry<T_Key, Object> nextEntry = _wrappedIterator.next();
                if (!filter.passes(nextEntry.getValue())) continue;
                pendingEntry = castEntry(nextEntry);
                return true;
            }

            return false;
        }

        private Entry<T_Key, T_Value> castEntry(Entry<T_Key, Object> entry) {
            // Null values and maps typed to Object.class are not checked; any other value must be
            // an instance of valueType.
            if (entry.getValue() != null && !skipTypeCheck
                    && !valueType.isInstance(entry.getValue())) {
                throw new ClassCastException("unable to cast "
                        + entry.getValue().getClass().getCanonicalName() + " to "
                        + valueType.getCanonicalName());
            }
            return (Entry<T_Key, T_Value>) entry;
        }

        public Entry<T_Key, T_Value> next() {
            if (pendingEntry != null) {
                Entry<T_Key, T_Value> result = pendingEntry;
                pendingEntry = null;
                return result;
            }

            while (_wrappedIterator.hasNext()) {
                Entry<T_Key, Object> nextEntry = _wrappedIterator.next();
                if (!filter.passes(nextEntry.getValue())) continue;
                return castEntry(nextEntry);
            }

            return null;
        }

        public void remove() {
            _wrappedIterator.remove();
        }
    }

    /**
     * Name of the JVM system property that selects the inner map kind.
     */
    private static final String FLAG_NAME = "mdf.useControllableHashMap";

    private static final boolean useControllableMap;

    private Map<T_Key, Object>   _map;

    private final ICollectionFilter filter;

    private final Class<T_Value> valueType;

    private final Class<T_Key> keyType;

    private final boolean skipTypeCheck;

    static {
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case;
        // it is read once at class load, so later changes have no effect.
        useControllableMap = Boolean.getBoolean(FLAG_NAME);
    }
    
    /**
     * Creates a new empty instance of the filtered map.
     * 
     * @param keyType
     *            the class of the keys contained in the map.
     * @param valueType
     *            The actual class of the values contained in the map. (If you want to support
     *            every Object just use Object.class)
     * @param filter
     *            the collection filter to only display objects which the user allowed.
     * @param seqProvider
     *            the model sequence provider used for the time slice map.
     */
    public FilteredMap(Class<T_Key> keyType, Class<T_Value> valueType, ICollectionFilter filter, IModelSequenceProvider seqProvider) {
        if (useControllableMap) {
            // The controllable map is refused when the sequence provider reports an active time
            // slice.
            if (seqProvider.isTimeSliceActive()) throw new UnsupportedOperationException("Controllable HashMap not supported for time slice");
            // Both map kinds start with capacity 1024 and load factor 0.75.
            _map = new ControllableHashMap<T_Key, Object>(1024, 0.75F);
        } else {
            _map = new TimeSliceHashMap<T_Key, Object>(seqProvider, keyType, Object.class, 1024, 0.75F);
        }
        this.filter = filter;
        this.keyType = keyType;
        this.valueType = valueType;
        // With Object.class as value type, every value is acceptable, so the casts on read and
        // write are skipped.
        this.skipTypeCheck = (this.valueType == Object.class);
    }

    public void setControllableFlag(int mask, boolean flagState) {
        // The cast holds because the same static flag made the constructor create a
        // ControllableHashMap.
        if (useControllableMap) {
            ((ControllableHashMap<T_Key, Object>) _map).setFlag(mask, flagState);
        } else {
            Log.warning("The flag to use the ControllableHashMap is not activated! Flag: "
                            + FLAG_NAME, new Object[0]);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    public boolean containsKey(Object key) {
        Object value = _map.get(key);

        // The value is tested first; the containsKey call is still needed because a missing key
        // also yields null, which the filter may pass.
        if (filter.passes(value))
            return _map.containsKey(key);

        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    public boolean containsValue(Object value) {
        // A value the filter rejects is reported absent without searching the inner map.
        if (!filter.passes(value))
            return false;

        return _map.containsValue(value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#get(java.lang.Object)
     */
    public T_Value get(Object key) {
        Object value = _map.get(key);

        // For example, a stored String read from a map typed to Integer passes the filter but
        // fails valueType.cast with ClassCastException; a rejected value returns null.
        if (filter.passes(value))
            return (skipTypeCheck) ? (T_Value) value :  valueType.cast(value);
        else
            return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#isEmpty()
     */
    public boolean isEmpty() {
        // Returns false at the first value the filter passes; in the worst case every value is
        // tested.
        for (Object el : _map.values()) {
            if (filter.passes(el))
                return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#entrySet()
     */
    public Set<Map.Entry<T_Key, T_Value>> entrySet() {
        return new EntrySet();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#size()
     */
    public int size() {
        // Counts by walking every inner entry on each call, so the cost grows with the number of
        // stored entries, hidden ones included.
        int size = 0;
        for (Map.Entry entry : _map.entrySet()) {
            Object value = entry.getValue();
            if (filter.passes(value))
                size++;
        }
        return size;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#keySet()
     */
    public Set<T_Key> keySet() {
        // KeyFilter judges each key by the value stored under it.
        return new FilteredSet<T_Key, T_Key>(keyType, keyType,
                                                           _map.keySet(), new KeyFilter(filter));
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#values()
     */
    public Collection<T_Value> values() {
        return new FilteredValues<T_Value, Object>(valueType, Object.class, _map.values(), this.filter);
    }

    // a special filter to filter out the entries only on the values
    class KeyFilter implements ICollectionFilter {
        private final ICollectionFilter innerFilter;

        public KeyFilter(ICollectionFilter innerFilter) {
            this.innerFilter = innerFilter;
        }

        public boolean passes(Object element) {
            // Looks up the key's current value in the inner map and hands that value to the
            // wrapped filter.
            return this.innerFilter.passes(_map.get(element));
        }

        public void detachModelReferences() {
            if (this.innerFilter != null)
                this.innerFilter.detachModelReferences();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    public T_Value put(T_Key key, T_Value value) {
        // Stores without filtering and returns the previous value, cast as in get but without
        // asking the filter.
        return (skipTypeCheck) ? (T_Value) _map.put(key, value) : valueType.cast(_map.put(key, value));
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#remove(java.lang.Object)
     */
    public T_Value remove(Object key) {
        return (skipTypeCheck) ? (T_Value) _map.remove(key) : valueType.cast(_map.remove(key));
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#putAll(java.util.Map)
     */
    public void putAll(Map<? extends T_Key, ? extends T_Value> t) {
        // Copies the entries straight into the inner map without filtering or casting.
        _map.putAll(t);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.util.Map#clear()
     */
    public void clear() {
        _map.clear();
    }

    public void detachModelReferences() {
        // Clears the inner map reference, so this must be the last call on the map; any later call
        // that reads _map throws NullPointerException.
        this.filter.detachModelReferences();
        this._map = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elredor.generalStore.utilities.IEstimatedSizeCollection#getEstimatedSize()
     */
    public int getEstimatedSize() {
        // Prefers the inner map's own estimate; otherwise the raw size, which still counts entries
        // the filter hides.
        if (_map instanceof IEstimatedSizeCollection)
            return ((IEstimatedSizeCollection) _map).getEstimatedSize();
        else
            return _map.size();
    }
}
