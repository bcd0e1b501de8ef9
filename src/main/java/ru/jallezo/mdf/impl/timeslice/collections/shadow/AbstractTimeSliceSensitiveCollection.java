package ru.jallezo.mdf.impl.timeslice.collections.shadow;

import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.timeslice.IModelSequence;

/**
 * This implements a time slice sensitive collection, that means it can create
 * and return a shadow collection instead of the wrapped one, depending on the
 * current time slice transaction
 * Every time slicing method of the wrapped collection shall use
 * {@link #getShadowCollection(boolean)}
 * @param <T_Collection> specifies a type of the collection that is
 * organized over a shadow collection, in this context not known shadow collections
 * will be given as inheriting classes
 */
public abstract class AbstractTimeSliceSensitiveCollection <T_Collection>
      implements ITimeSliceSensitiveCollection <T_Collection> {

   /** a collection that shall be wrapped */
   private final T_Collection collection;

   /** the root object */
   protected final MDFOutermostPackageImpl _outermost;

   /**
    * The main constructor takes an existing collection object and returns a
    * shadow collection for it in methods being time slice dependent
    * @param outermost is the root object
    * @param collection existing instance
    */
   public AbstractTimeSliceSensitiveCollection(MDFOutermostPackageImpl outermost, T_Collection collection) {
      _outermost = outermost;
      this.collection = collection;
   }

   /**
    * This creates and/or returns a shadow collection that has been creates
    * in respect to an open time slice transaction and its operation mode
    * @param write indicates that the collection will be modified by the invoking method
    * @return a collection implementing time slice shadow access
    * @see #createShadowCollection(Object)
    * @see #_outermost
    */
   @SuppressWarnings("unchecked")
   protected T_Collection getShadowCollection(boolean write) {
      // no shadow around, just return the original collection
      if (!_outermost.isTimeSliceActive()) {
         // With no active time slice every call goes straight to the original collection, and no
         // shadow is ever created.
         return collection;
      }
      // arrived here so the thread current model sequence object must not be null
      _outermost.checkTimeSliceTransaction(write);
      // checkTimeSliceTransaction(write) above runs first, so a missing or unsuitable transaction
      // is reported before the sequence is used.
      IModelSequence seq = _outermost.getThreadAssociatedModelSequence();
      // a new shadow will be created for this collection if the one requested
      // by the slice request doesn't exist - bit it will be registered at
      // the transaction manager
      Object shadow = seq.getShadowCollection(this);
      if (shadow == null) {
         // create a shadow pointing here to the original object
         // but only if we are on write mode
         if (!write)
            return collection;
         shadow = createShadowCollection(collection);
         // Registration is what lets the sequence later call commit() or rollback() on this
         // shadow.
         seq.registerModifiedCollection(this, (IShadowCollection) shadow);
      }
      // Unchecked cast: it holds as long as every registered shadow comes from
      // createShadowCollection for this wrapper.
      return (T_Collection) shadow;
   }

   /**
    * Factory method this calls to generate new time slice shadow collection
    * Should be implemented by every class derived from this one
    * @param collectionToWrap is a collection for which a shadow will be created
    * @return a created shadow collection instance
    */
   protected abstract T_Collection createShadowCollection(T_Collection collectionToWrap);

   /**
    * Returns the wrapped collection object
    * @return whatever has been given in the main constructor
    * as argument
    */
   public T_Collection getWrappedCollection() {
      return collection;
   }

   @Override
   public String toString() {
      // If the wrapped collection is null this falls back to the identity string from Object.
      return (collection != null) ? collection.toString() : super
            .toString();
   }
}
