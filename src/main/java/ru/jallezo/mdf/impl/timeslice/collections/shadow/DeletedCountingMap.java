package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.HashMap;
import java.util.Map;

import almeRel.ObjectHolder;

/**
 * This is a counting HashMap with "deleted" entries
 * It automatically counts map entries containing a remove indicator object
 */
class DeletedCountingMap<K, V> extends HashMap<K, V> {

   private static final long serialVersionUID = 3448468892689560514L;

   /** a counter for <code>ObjectHolder</code> entries in a map */
   private int _removedEntryCount = 0;

   @SuppressWarnings("unchecked")
   @Override
   public V put(K key, V value) {
      V previousValue = super.put(key, value);
      // Removal markers are ObjectHolder values, and this count lets shadow collections subtract
      // them from their sizes.
      if (value instanceof ObjectHolder) {
         // a remove indicator replacing another one is not counted again
         if (!(previousValue instanceof ObjectHolder))
            _removedEntryCount++;
      } else if (previousValue instanceof ObjectHolder)
         _removedEntryCount--;
      // just never return a "removed" indicator as previous value
      if (previousValue instanceof ObjectHolder)
         return null;
      else
         return previousValue;
   }

   @Override
   public void putAll(Map<? extends K, ? extends V> t) {
      // Goes through put() so every entry updates the marker count.
      for (Map.Entry<? extends K, ? extends V> o : t.entrySet())
         put(o.getKey(), o.getValue());
   }

   @SuppressWarnings("unchecked")
   @Override
   public V remove(Object key) {
      V previousValue = super.remove(key);
      // counts it down for remove indicator entries
      if (previousValue instanceof ObjectHolder)
         _removedEntryCount--;
      return previousValue;
   }

   @Override
   public void clear() {
      super.clear();
      // Resets the count so it matches the now empty map.
      _removedEntryCount = 0;
   }

   public int getRemovedEntryCount() {
      return _removedEntryCount;
   }
}
