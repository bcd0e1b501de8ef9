package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import almeRel.ObjectHolder;

/**
 * This set is doing a set of immaginary operations on each of the Set methods
 * and works on an own storage as on a storage with rollback functionality
 */
public class ShadowSet<E> extends AbstractShadowCollection<Set<E>, E> implements
                                                                      Set<E> {

   /**
    * This main constructor creates a new clean shadow arround an existing
    * set object
    * @param set is a set to be shadowed
    */
   ShadowSet(Set<E> set) {
      super(set);
   }

   /**
    * This constructor can create a new shadow set from a given wrapped set
    * a given deleted counting map
    * @param wrappedSet is a set to be shadowed by this shadow set
    * @param shadow is a deleted counting shadow map to be used in the new set
    */
   ShadowSet(Set<E> wrappedSet, DeletedCountingMap<E, Object> shadow) {
      super(wrappedSet);
      // Shared with the ShadowMap that created this set, so changes made here are visible there
      // and the other way round.
      _shadow = shadow;
   }

   public int size() {
      // A shadow shared with a ShadowMap also holds keys of the wrapped set, which count once.
      int size = getWrappedCollection().size() - _shadow.getRemovedEntryCount();
      for (Map.Entry<E, Object> entry : _shadow.entrySet())
         if (!(entry.getValue() instanceof ObjectHolder)
               && !getWrappedCollection().contains(entry.getKey()))
            size++;
      return size;
   }

   public boolean isEmpty() {
      return (size() == 0) ? true : false;
   }

   @SuppressWarnings("unchecked")
   public boolean contains(Object o) {
      Object value = _shadow.get(o);
      if (value instanceof ObjectHolder)
         return false;
      else if (value != null)
         return true;
      else
         // if no entry in shadow ask the original set for exactly this object
         return getWrappedCollection().contains(o);
   }

   public Iterator<E> iterator() {
      return new Iterator<E>() {

         /** the iterator of the wrapped Set object */
         Iterator<E> wrappedIterator;

         /** the iterator of the Shadow Map object */
         Iterator<Map.Entry<E, Object>> shadowIterator;

         /** next object to be returned */
         E nextElement = null;

         {
            wrappedIterator = getWrappedCollection().iterator();
            shadowIterator = _shadow.entrySet().iterator();
            // Computed eagerly; a null nextElement means the iteration has ended.
            calculateNext();
         }

         /**
          * This sets the element object that will be returned
          * by next call of the overwritten method {@link #next()}
          */
         @SuppressWarnings("unchecked")
         private void calculateNext() {
            // firstly walk the elements of the original set
            // and return one if it hasn't appeared in the shadow at all
            while (wrappedIterator.hasNext()) {
               nextElement = wrappedIterator.next();
               // Skips wrapped elements that the shadow marks as removed or holds itself.
               if (!_shadow.containsKey(nextElement)) {
                  // this one will be returned
                  return;
               }
            }
            // arrived here the end of the wrapped iterator has been reached
            // and the next object shall be taken from the shadow if has
            // an appropriate entry there
            while (shadowIterator.hasNext()) {
               Map.Entry<E, Object> entry = shadowIterator.next();
               if (!(entry.getValue() instanceof ObjectHolder)) {
                  // Shadow-only elements are returned by key. Their value is the element itself.
                  nextElement = entry.getKey();
                  // this one will be returned
                  return;
               }
            }
            // arrived here the end of the shadow has been reached too
            // and no more entries must be returned by the shadow-iterator
            nextElement = null;
         }

         public boolean hasNext() {
            if (nextElement != null)
               return true;
            else
               return false;
         }

         public E next() {
            E currentElement = nextElement;
            // An exhausted iterator throws NoSuchElementException.
            if (currentElement == null) throw new NoSuchElementException();
            // set next returning element
            calculateNext();
            // return the previously calculated element
            return currentElement;
         }

         public void remove() {
            throw new UnsupportedOperationException();
         }
      };
   }

   public Object[] toArray() {
      return toList().toArray();
   }

   public <T> T[] toArray(T[] a) {
      return toList().toArray(a);
   }

   /** The elements as the iterator gives them. */
   private List<E> toList() {
      List<E> elements = new ArrayList<E>(size());
      for (E e : this)
         elements.add(e);
      return elements;
   }

   public boolean add(E e) {
      // only elements not contained in the wrapped set are put into the shadow
      if (!getWrappedCollection().contains(e)) {
         // The element maps to itself, a non-null value that is not a marker and so counts as
         // present.
         Object previousObject = _shadow.put(e, e);
         if (previousObject == null)
            return true;
         else {
            // reset the previous entry configuration
            _shadow.put(e, previousObject);
            return false;
         }
      }
      else if (_shadow.get(e) instanceof ObjectHolder) {
         // adding back a removed element of the wrapped set drops its marker
         _shadow.remove(e);
         return true;
      }
      else
         return false;
   }

   public boolean remove(Object o) {
      // elements of the wrapped set are marked as removed in the shadow,
      // elements only added in the shadow are dropped from it
      if (getWrappedCollection().contains(o)) {
         // The marker keeps the element. Repeating the removal replaces the marker without
         // counting it twice.
         _shadow.put((E) o, new ObjectHolder(o));
         return true;
      }
      else if (_shadow.remove(o) != null)
         return true;
      else
         return false;
   }

   public boolean containsAll(Collection<?> c) {
      for (Object e : c)
         if (!contains(e)) return false;
      return true;
   }

   public boolean addAll(Collection<? extends E> c) {
      boolean result = false;
      for (E e : c)
         result |= add(e);
      return result;
   }

   public boolean retainAll(Collection<?> c) {
      throw new UnsupportedOperationException();
   }

   public boolean removeAll(Collection<?> c) {
      boolean result = false;
      // Tries every element; the result is true if at least one of them was removed.
      for (Object o : c)
         result |= remove(o);
      return result;
   }

   public void clear() {
      throw new UnsupportedOperationException();
   }

   public void commit() {
      // this walks the shadow and will add or remove set elements
      // because the shadow is an instance of DeletedCountingMap any entry
      // representing a "removed" value will contain an ObjectHolder object
      // as its value
      for (Map.Entry<E, Object> entry : _shadow.entrySet()) {
         // Markers become removals and all other entries become adds on the wrapped set.
         if (entry.getValue() instanceof ObjectHolder)
            getWrappedCollection().remove(entry.getKey());
         else
            getWrappedCollection().add(entry.getKey());
      }
      // Must stay after the loop, because getWrappedCollection() throws once the commit flag is
      // set.
      super.commit();
   }
}
