/*
 * Routes every Map call either to the wrapped map or, within an active time slice, to a ShadowMap
 * registered with the thread's model sequence. Reads use read mode and see the wrapped map until a
 * write creates that shadow. Writes use write mode, which creates the shadow on first use.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import com.elredor.generalStore.utilities.IEstimatedSizeCollection;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class TimeSliceSensitiveMap <K,V>
               extends AbstractTimeSliceSensitiveCollection<Map<K,V>> 
               implements IEstimatedSizeCollection, Map<K, V> {

   public TimeSliceSensitiveMap(MDFOutermostPackageImpl outermost,
                                Map<K, V> collection) {
      super(outermost, collection);
   }

   @Override
   protected Map<K, V> createShadowCollection(Map<K, V> collectionToWrap) {
      // Called only on the first write of a transaction; the new shadow starts empty, so its reads
      // fall back to collectionToWrap.
      return new ShadowMap<K,V>(collectionToWrap);
   }

   public int size() {
      return getShadowCollection(false).size();
   }

   public boolean isEmpty() {
      return getShadowCollection(false).isEmpty();
   }

   public boolean containsKey(Object key) {
      return getShadowCollection(false).containsKey(key);
   }

   public boolean containsValue(Object value) {
      return getShadowCollection(false).containsValue(value);
   }

   public V get(Object key) {
      return getShadowCollection(false).get(key);
   }

   public V put(K key, V value) {
      return getShadowCollection(true).put(key, value);
   }

   public V remove(Object key) {
      return getShadowCollection(true).remove(key);
   }

   public void putAll(Map<? extends K, ? extends V> t) {
      getShadowCollection(true).putAll(t);
   }

   /**
    * With a shadow in use this reaches ShadowMap.clear, which throws
    * UnsupportedOperationException; without an active time slice it clears the wrapped map.
    */
   public void clear() {
      getShadowCollection(true).clear();
   }

   /**
    * The key set of a ShadowMap shares its shadow storage, so removing a key through it marks that
    * key removed in this map as well.
    */
   public Set<K> keySet() {
      // this operation does not modify the map itself but creates an
      // object that may be used to modify it, so the shadow is requested
      // in write mode whenever a write transaction is open
      return getShadowCollection(_outermost.hasOpenTimeSliceWriteTransaction()).keySet();
   }

   public Collection<V> values() {
      return getShadowCollection(_outermost.hasOpenTimeSliceWriteTransaction()).values();
   }

   public Set<java.util.Map.Entry<K, V>> entrySet() {
      return getShadowCollection(_outermost.hasOpenTimeSliceWriteTransaction()).entrySet();
   }

   /**
    * A ShadowMap does not implement IEstimatedSizeCollection, so with a shadow in use the exact
    * combined size is computed.
    */
   public int getEstimatedSize() {
      Map<K,V> map = getShadowCollection(false);
      if (map instanceof IEstimatedSizeCollection)
         return ((IEstimatedSizeCollection) map).getEstimatedSize();
      else
         return map.size();
   }

}
