package com.elredor.generalStore.utilities;

/**
 * filter for collections.
 */
public interface ICollectionFilter {
  
  /**
   * Returns true if obj is kept by the filter.
   */
  boolean passes(Object obj);
  
  /**
   * Clean up all references to the model so we don't lock the model forever.
   */
  void detachModelReferences();
}
