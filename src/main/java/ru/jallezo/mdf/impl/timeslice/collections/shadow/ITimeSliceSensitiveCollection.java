package ru.jallezo.mdf.impl.timeslice.collections.shadow;

/**
 * This is a basic interface for time slice sensitive collection
 * @param <T_Collection> specifies a type of the collection that is
 * organized over a shadow collection and the application can not assume what
 * shadow collection will be returned - could be the wrapped collection itself
 */
public interface ITimeSliceSensitiveCollection <T_Collection> {

   /**
    * Returns the collection that has been wrapped by instances of this object.
    * It allows direct easy access to the original methods circumventing
    * the whole time slice mechanism in conditions when
    * application knows how and what to do with it
    * @return a collection that is protected by this time slice shadow
    */
   public T_Collection getWrappedCollection();
}
