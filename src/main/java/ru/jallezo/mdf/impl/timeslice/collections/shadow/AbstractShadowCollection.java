package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import ru.jallezo.mdf.impl.timeslice.exception.MDFInvalidShadowObject;

/**
 * This is a shadow collection as part of the time slice transaction mechanism
 * It wraps an Collection that should be protected if this is converted into
 * a shadow collection
 * other shadow collections for different wrapped collections and operation modes
 * inherit from this one
 * implement own shadow storage, access methods and logics in addition
 * @param <T_Wrapped> is the type of the wrapped collection the shadow
 * collection has been based on
 * @param <E> is a type of collection entry
 */
public abstract class AbstractShadowCollection<T_Wrapped, E> implements
                                                            IShadowCollection {

   /**
    * Only read through getWrappedCollection(), so every access to the wrapped collection after
    * commit() throws MDFInvalidShadowObject.
    */
   private T_Wrapped wrapped;

   /** holds the shadow content for this collection */
   protected DeletedCountingMap<E, Object> _shadow;

   /** indicates that this collection is already in cleared state */
   protected boolean _cleared = false;

   /** indicates that the {@link #commit()} method has been called already
    * and this shadow copy shall not stay more accessible */
   protected boolean _commited = false;

   /**
    * This constructor shall be used for creating new instances of
    * Shadow objects
    * @param wrapped is the underlaying collection the shadow collection is
    * organized over
    */
   AbstractShadowCollection(T_Wrapped wrapped) {
      this.wrapped = wrapped;
      // Each shadow starts with its own empty map. ShadowSet's second constructor replaces it so
      // that a key set can share the map of a ShadowMap.
      _shadow = new DeletedCountingMap<E, Object>();
   }

   /**
    * Returns a collection that has been wrapped by this shadow
    * It allows easy access to the original methods
    * <p>This method is normally used by the implementations of shadow collections
    * in order to access methods of the underlying collections
    * with collection specific methods
    * <p>After {@link #commit()} has been called the shadow is invalid and
    * this method throws, so implementations call {@link #commit()} of this
    * class at the end of their own commit
    * @return a collection that is protected by this time slice shadow
    */
   protected T_Wrapped getWrappedCollection() {
      checkAccess();
      return wrapped;
   }

   /**
    * This is a security mechanism that disables each shadow that is
    * still queried by an application after a commit operation
    * @throws MDFInvalidShadowObject for every shadow accessed after
    * a previous commit operation
    */
   protected void checkAccess() {
      if (_commited) {
         throw new MDFInvalidShadowObject("TimeSlice has been commited - shadow is invalid");
      }
   }

   /**
    * This method is part of the implemented interface {@link IShadowCollection}
    * Execution of this method resets the internal shadow storage
    * @see IShadowCollection#rollback()
    */
   public void rollback() {
      // The map is replaced, not cleared. A ShadowSet that shares the old map through keySet()
      // keeps the old content.
      _shadow = new DeletedCountingMap<E, Object>();
   }

   /**
    * This method is part of the implemented interface {@link IShadowCollection} and
    * shall be overwritten by every inheriting class and called
    * in the end of the method body in combination with consecutive assignment
    * of all shadow elements into the wrapped collection
    * Execution of this method sets a commit indicator that disables each
    * further access attempt to the shadow collection
    * @see IShadowCollection#commit()
    */
   public void commit() {
      // Subclasses must call this last. Setting the flag before their write-back loop would make
      // getWrappedCollection() throw inside that loop.
      _commited = true;
   }
}
