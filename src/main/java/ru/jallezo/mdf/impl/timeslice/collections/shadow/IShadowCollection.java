package ru.jallezo.mdf.impl.timeslice.collections.shadow;

/**
 * Interface of shadow collections to the transaction manager
 */
public interface IShadowCollection {

   /**
    * This method shall be implemented by every shadow collection
    * to makes all shadow entries visible for the underlying object
    */
   public void commit();

   /**
    * This method shall be implemented by every shadow collection
    * to forget all information stored in the shadow
    */
   public void rollback();
}
