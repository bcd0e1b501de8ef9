/*
 * Drops shared-locked objects and passes all others through unchanged.
 */
package vellavex.mdf.util.filter;

import java.util.Set;

import javax.jmi.reflect.RefObject;

import almeRel.CheckedOutInDatabaseState;

/**
 * Filters all shared locked objects from the collection.
 * 
 */
public class SharedLockedFilter implements IFilterExtension {

    /**
     * {@inheritDoc}
     */
    @Override
    public RefObject filter(RefObject original, Set<RefObject> seenObjects) {
        // The cast needs each object to implement CheckedOutInDatabaseState; any other object
        // fails with a ClassCastException rather than being kept.
        if (((CheckedOutInDatabaseState)original).isSharedLocked()) {
            return null;
        }
    
        return original;
    }

}
