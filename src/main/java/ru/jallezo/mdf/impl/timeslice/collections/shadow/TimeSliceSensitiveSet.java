/*
 * Routes every Set call either to the wrapped set or, within an active time slice, to a ShadowSet
 * registered with the thread's model sequence. Queries and iteration use read mode and see the
 * wrapped set until a write creates the shadow.
 */
package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;

public class TimeSliceSensitiveSet<E> 
                   extends AbstractTimeSliceSensitiveCollection<Set<E>>
                   implements Set<E> {

   public TimeSliceSensitiveSet(MDFOutermostPackageImpl outermost,
                                Set<E> collection) {
      super(outermost, collection);
   }

   @Override
   protected Set<E> createShadowCollection(Set<E> collectionToWrap) {
      // The shadow starts empty, so it answers exactly as collectionToWrap does until it records
      // additions or removal markers.
      return new ShadowSet<E>(collectionToWrap);
   }

   public int size() {
      return getShadowCollection(false).size();
   }

   public boolean isEmpty() {
      return getShadowCollection(false).isEmpty();
   }

   public boolean contains(Object o) {
      return getShadowCollection(false).contains(o);
   }

   /**
    * An iterator taken before the transaction's first write walks the wrapped set itself, so it
    * does not see later shadow changes.
    */
   public Iterator<E> iterator() {
      return getShadowCollection(false).iterator();
   }

   public Object[] toArray() {
      return getShadowCollection(false).toArray();
   }

   public <T> T[] toArray(T[] a) {
      return getShadowCollection(false).toArray(a);
   }

   public boolean add(E e) {
      return getShadowCollection(true).add(e);
   }

   public boolean remove(Object o) {
      return getShadowCollection(true).remove(o);
   }

   public boolean containsAll(Collection<?> c) {
      return getShadowCollection(false).containsAll(c);
   }

   public boolean addAll(Collection<? extends E> c) {
      return getShadowCollection(true).addAll(c);
   }

   /**
    * With a shadow in use, ShadowSet rejects retainAll and clear with
    * UnsupportedOperationException.
    */
   public boolean retainAll(Collection<?> c) {
      return getShadowCollection(true).retainAll(c);
   }

   public boolean removeAll(Collection<?> c) {
      return getShadowCollection(true).removeAll(c);
   }

   public void clear() {
      getShadowCollection(true).clear();
   }

}
