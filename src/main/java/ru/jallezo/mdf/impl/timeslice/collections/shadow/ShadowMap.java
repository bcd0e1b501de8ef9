package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import almeRel.ObjectHolder;

/**
 * This map is doing a set of immaginary operations on each of the Map methods
 * and works on an own storage as on a storage with rollback functionality
 */
class ShadowMap<K, V> extends AbstractShadowCollection<Map<K, V>, K> implements
                                                                     Map<K, V> {

   /**
    * This main constructor creates a new clean shadow arround an existing
    * map object
    * @param wrappedMap map to be wrapped by this shadow
    */
   ShadowMap(Map<K, V> wrappedMap) {
      super(wrappedMap);
   }

   public int size() {
      // Wrapped size minus keys marked removed, plus non-marker shadow entries whose keys are not
      // in the wrapped map. For example, 5 wrapped entries and 3 shadow entries, one of them a
      // marker and two of them new keys, give 5 - 1 + 2 = 6.
      int size = getWrappedCollection().size() - _shadow.getRemovedEntryCount();
      for (Map.Entry<K, Object> entry : _shadow.entrySet())
         if (!(entry.getValue() instanceof ObjectHolder)
               && !getWrappedCollection().containsKey(entry.getKey()))
            size++;
      return size;
   }

   public boolean isEmpty() {
      return (size() == 0) ? true : false;
   }

   @SuppressWarnings("unchecked")
   public boolean containsKey(Object key) {
      // Three cases: a marker means absent, a non-null shadow value means present, and null falls
      // through to the wrapped map.
      Object value = _shadow.get(key);
      if (value instanceof ObjectHolder)
         return false;
      else if (value != null)
         return true;
      else
         // if no entry in shadow ask the original map for exactly this key
         return getWrappedCollection().containsKey(key);
   }

   public boolean containsValue(Object value) {
      // Asked of the combined values, so a wrapped value replaced in the shadow is not found.
      return values().contains(value);
   }

   @SuppressWarnings("unchecked")
   public V get(Object key) {
      Object value = _shadow.get(key);
      if (value instanceof ObjectHolder)
         return null;
      else if (value != null)
         return (V) value;
      else
         // if no entry in shadow ask the original map for exactly this key
         return getWrappedCollection().get(key);
   }

   public V put(K key, V value) {
      // Writes only touch the shadow. The wrapped map is unchanged until commit().
      V oldValue = get(key);
      _shadow.put(key, value);
      return oldValue;
   }

   @SuppressWarnings("unchecked")
   public V remove(Object key) {
      // A key present in the wrapped map gets a marker holding its old value. Any other key is
      // simply dropped from the shadow.
      Object oldObject = getWrappedCollection().get(key);
      if (oldObject != null) {
         _shadow.put((K) key, new ObjectHolder(oldObject));
         return (V) oldObject;
      }
      else
         return (V) _shadow.remove(key);
   }

   @SuppressWarnings("unchecked")
   public void putAll(Map<? extends K, ? extends V> t) {
      for (Map.Entry<? extends K, ? extends V> at : t.entrySet())
         put(at.getKey(), at.getValue());
   }

   public void clear() {
      throw new UnsupportedOperationException();
   }

   /**
    * This returns a shadow set over a wrapped map keys
    * @see ru.jallezo.mdf.impl.timeslice.collections.shadow.ShadowSet#ShadowSet(Set, DeletedCountingMap)
    */
   public Set<K> keySet() {
      // The returned set shares this _shadow map, so its add and remove act on the same shadow
      // storage as this map.
      return new ShadowSet<K>(getWrappedCollection().keySet(), _shadow);
   }

   /**
    * This returns a kind of shadow collection over a wrapped map values
    * A shadow collection will be created over
    * a special iterator that transforms the Map.Entry iterator values into
    * map values
    */
   public Collection<V> values() {
      return new AbstractSet<V>() {

         public Iterator<V> iterator() {
            // Values are taken from the combined entry iteration, so they follow the same order
            // and the same skipping of removed keys.
            return new ShadowMapValueIterator(new ShadowMapEntrySetIterator());
         }

         public int size() {
            return ShadowMap.this.size();
         }
      };
   }

   /**
    * This returns a kind of shadow collection over a wrapped map entries
    * A shadow collection will be created over
    * a special iterator class that implements the shadow specific
    * access to the map entries
    * It caused that all methods inherited from the {@link AbstractSet}
    * will correctly work on it
    */
   public Set<Map.Entry<K, V>> entrySet() {
      return new AbstractSet<Map.Entry<K, V>>() {

         public Iterator<Map.Entry<K, V>> iterator() {
            return new ShadowMapEntrySetIterator();
         }

         public int size() {
            return ShadowMap.this.size();
         }
      };
   }

   public void commit() {
      // this walks the shadow and will set or remove map entries
      // because the shadow is an instance of DeletedCountingMap any entry
      // representing a "removed" value will contain an ObjectHolder object
      // as its value
      for (Map.Entry<K, Object> entry : _shadow.entrySet()) {
         // Markers become removals and all other entries become puts on the wrapped map.
         if (entry.getValue() instanceof ObjectHolder)
            getWrappedCollection().remove(entry.getKey());
         else
            getWrappedCollection().put(entry.getKey(), (V) entry.getValue());
      }
      // Must stay after the loop, because getWrappedCollection() throws once the commit flag is
      // set.
      super.commit();
   }

   public abstract class AbstractShadowMapEntrySetIterator implements Iterator<Map.Entry<K, V>> {

      /** the Map.Entry Iterator of the wrapped Map object */
      Iterator<Map.Entry<K, V>> wrappedIterator;

      /** the Map.Entry Iterator of the Shadow Map object */
      Iterator<Map.Entry<K, Object>> shadowIterator;

      Map.Entry<K, V> nextEntry = null;

      public AbstractShadowMapEntrySetIterator() {
         // Iteration order is wrapped entries first, then shadow entries.
         wrappedIterator = getWrappedCollection().entrySet().iterator();
         shadowIterator = _shadow.entrySet().iterator();
         // Computed eagerly, so hasNext() only has to test nextEntry for null.
         calculateNext();
      }

      /**
       * This sets the Map.Entry that will be returned
       * by next call of the overwritten method {@link #next()}
       */
      @SuppressWarnings("unchecked")
      private void calculateNext() {
         // firstly walk the entry object over the original map
         // and return it if it hasn't appeared in the shadow at all
         while (wrappedIterator.hasNext()) {
            nextEntry = wrappedIterator.next();
            // Skips wrapped keys that the shadow marks as removed or holds a new value for.
            if (!_shadow.containsKey(nextEntry.getKey())) {
               // this one will be returned
               return;
            }
         }
         // arrived here the end of the wrapped iterator has been reached
         // and the next object shall be taken from the shadow if has
         // an appropriate entry there
         while (shadowIterator.hasNext()) {
            Map.Entry<K, Object> entry = shadowIterator.next();
            // Marker entries in the shadow are never returned.
            if (!(entry.getValue() instanceof ObjectHolder)) {
               nextEntry = (Map.Entry<K, V>) entry;
               // this one will be returned
               return;
            }
         }
         // arrived here the end of the shadow has been reached too
         // and no more entries must be returned by the shadow-iterator
         nextEntry = null;
      }

      public boolean hasNext() {
         if (nextEntry != null)
            return true;
         else
            return false;
      }

      public Map.Entry<K, V> getNext() {
         Map.Entry<K, V> currentEntry = nextEntry;
         // An exhausted iterator throws NoSuchElementException, as the Iterator contract requires.
         if (currentEntry == null) throw new NoSuchElementException();
         // set next returning entry
         calculateNext();
         // return the previously calculated Map.Entry object
         return currentEntry;
      }

      public void remove() {
         // Removing through the iterator is not supported. Changes go through the map methods.
         throw new UnsupportedOperationException();
      }

   }

   /**
    * Implements the Iterator interface for the entrySet of this combined Map
    * of original and shadow data
    */
   public class ShadowMapEntrySetIterator extends AbstractShadowMapEntrySetIterator {

      public Map.Entry<K, V> next() {
         // just redirect
         return getNext();
      }
   }

   /**
    * Implements the iterator interface for the values map of this combined Map
    * of original and shadow data
    */
   public class ShadowMapValueIterator implements Iterator<V> {

      /** the Map.Entry Iterator over this combined Map object */
      private final ShadowMapEntrySetIterator entryIterator;

      public ShadowMapValueIterator(ShadowMapEntrySetIterator entryIterator) {
         this.entryIterator = entryIterator;
      }

      public boolean hasNext() {
         return entryIterator.hasNext();
      }

      public V next() {
         return entryIterator.next().getValue();
      }

      public void remove() {
         throw new UnsupportedOperationException();
      }
   }
}
